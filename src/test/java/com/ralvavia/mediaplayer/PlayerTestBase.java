/*
 * Sets up each Robolectric test against a local content server. It copies the two test clips into
 * a temporary media folder, starts a RecordingServer over that folder and enters its port into the
 * app's server settings, all before any activity exists. Subclasses then call launch or
 * launchPlaying to build PlayerActivity, step the main looper with pumpUntil or pump, and assert
 * on what the server recorded; a test can replace any reply through fault. After each test the
 * activity, if one was built, is taken down before the server stops.
 */
package com.ralvavia.mediaplayer;

import android.Manifest;
import android.os.Looper;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.ralvavia.mediaplayer.app.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import contentserver.ContentServer;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The content-server stand-in over a copy of the test clips, the server settings as a user types
 * them, and the player launched from the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerTestBase {

    /**
     * JUnit deletes this folder after each test, so tests that add or delete clips never touch
     * src/test/media.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected File media;
    protected RecordingServer server;
    protected App app;
    /**
     * Stays null until launch is called, which is why stopServer checks it before tearing the
     * activity down.
     */
    protected ActivityController<? extends PlayerActivity> controller;

    /** Records each request, and answers with fault instead where it gives a response. */
    protected static class RecordingServer extends ContentServer {
        /**
         * Requests are added on the server's threads while the test thread reads them, hence the
         * synchronized list; streaming over it still needs the explicit lock taken in count.
         */
        public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
        /**
         * The default returns null for every request, so each one falls through to the normal
         * content-server reply. It is volatile so that a function set by the test thread is seen
         * by the server threads.
         */
        public volatile Function<RecordedRequest, MockResponse> fault = request -> null;

        public RecordingServer(File media) {
            super(media, "player", "secret");
        }

        @Override
        public MockResponse dispatch(RecordedRequest request) {
            // Recorded as method and path, e.g. "GET /downloads/clip1.mp4", before fault is
            // consulted, so faulted requests are counted too.
            requests.add(request.getMethod() + " " + request.getPath());
            MockResponse response = fault.apply(request);
            return response != null ? response : super.dispatch(request);
        }

        /**
         * Matches by prefix, so count("GET /downloads/clip") counts the requests for both clips
         * together.
         */
        public long count(String request) {
            synchronized (requests) {
                return requests.stream().filter(r -> r.startsWith(request)).count();
            }
        }

        /**
         * Locks the inherited audits collection while streaming it, and matches entries holding
         * "auditType":"<type>" with both quotes. For example, "CLIENT_START" would not match an
         * entry of type "CLIENT_START_PLAY_TRACK".
         */
        public long audits(String auditType) {
            synchronized (audits) {
                return audits.stream().filter(a -> a.contains("\"auditType\":\"" + auditType + "\"")).count();
            }
        }
    }

    @Before
    public void startServer() throws Exception {
        // The device plays its notification sound (AlarmReceiver rings it).
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
        media = folder.newFolder("media");
        for (String clip : new String[] {"clip1.mp4", "clip2.mp4"}) {
            // The path is relative to the working directory, so tests must run from the module
            // root.
            Files.copy(new File("src/test/media", clip).toPath(), new File(media, clip).toPath());
        }
        server = new RecordingServer(media);
        // Port 0 lets the server pick a port; getPort then reads back the one actually used.
        server.start(0);
        app = (App) RuntimeEnvironment.getApplication();
        // Done before launch, so the activity's first reads of the settings already point at this
        // server.
        PlayerRun.enterServerSettings(app, server.getPort());
    }

    @After
    public void stopServer() throws Exception {
        // The lifecycle is unwound in order (pause, then stop, then destroy) before the server
        // goes away.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    protected PlayerActivity launch() {
        // Granted before setup, so the permission check made while the activity is created finds
        // it granted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        return controller.get();
    }

    /** Launches and waits for the playlist to be downloaded and playing. */
    protected PlayerActivity launchPlaying() {
        PlayerActivity activity = launch();
        // The player is checked for null first because the PlayerView may not have one attached
        // yet.
        pumpUntil(() -> app.isPlayListDownloaded() && player(activity) != null
                && player(activity).getPlaybackState() == Player.STATE_READY);
        return activity;
    }

    protected static Player player(PlayerActivity activity) {
        return ((PlayerView) activity.findViewById(R.id.video_view)).getPlayer();
    }

    /** Runs the main looper in small steps, with the app's clock, until the condition holds. */
    public static void pumpUntil(BooleanSupplier condition) {
        // The deadline is real time, 15 seconds, not looper time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // This fails the test once the deadline has passed. Each loop runs 10 ms of looper
            // time.
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            pump(10);
        }
    }

    public static void pump(long millis) {
        // Time runs in 10 ms steps, rounded up. pump(25) runs steps 0, 10 and 20, which is 30 ms,
        // and pump(0) runs nothing.
        for (long step = 0; step < millis; step += 10) {
            // Moves the paused main looper's clock on 10 ms and runs the tasks that are due by
            // then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // The short real sleep gives OkHttp and server threads time to finish and post
                // their results to the looper.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
