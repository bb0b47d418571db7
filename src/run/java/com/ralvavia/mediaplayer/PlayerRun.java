/*
 * Reads its flags from system properties, with defaults of src/test/media, 60 seconds, no push and
 * a running server. The order of steps matters: the server starts first so its port is known when
 * the settings are written. The settings are written before the activity is built. The run ends by
 * printing the player, overlay and audit state, then tears down the activity before stopping the
 * server.
 */
package com.ralvavia.mediaplayer;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;

import contentserver.ContentServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the player as its user does, in Robolectric: the content-server stand-in over a folder of
 * .mp4 files, the server settings typed in, PlayerActivity launched from the manifest and the
 * storage prompt answered, then the main looper run for -Dseconds of the app's time.
 * Flags: -Dmedia=DIR, -Dseconds=N, -Dpush=S (push reload-playlist after S seconds),
 * -DserverStopped=true (start with the server down).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerRun {

    /** The server settings, as a user types them in the settings screen. */
    public static void enterServerSettings(Application app, int port) {
        // commit writes synchronously, so the values are stored before the activity that reads
        // them is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.prefs_server_address_key), "http://localhost")
                .putString(app.getString(R.string.prefs_server_port_key), String.valueOf(port))
                .putString(app.getString(R.string.prefs_server_auth_username_key), "player")
                .putString(app.getString(R.string.prefs_server_auth_password_key), "secret")
                .commit();
    }

    @Test
    public void run() throws Exception {
        // Sends Robolectric's log output to stdout, so the app's logs appear in the run.
        ShadowLog.stream = System.out;
        // The device plays its notification sound (AlarmReceiver rings it).
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
        File media = new File(System.getProperty("media", "src/test/media"));
        long seconds = Long.parseLong(System.getProperty("seconds", "60"));
        // -1 means no push; any value of 0 or more counts seconds from the start of the loop.
        long push = Long.parseLong(System.getProperty("push", "-1"));
        // Boolean.getBoolean reads a system property and is true only when it equals "true".
        boolean serverStopped = Boolean.getBoolean("serverStopped");

        ContentServer server = new ContentServer(media, "player", "secret");
        // Started on port 0 and read back through getPort, so the settings use whatever port the
        // server reports.
        server.start(0);
        // Stopped right after starting, so the port is still known for the settings while nothing
        // answers on it.
        if (serverStopped) server.stop();

        Application app = RuntimeEnvironment.getApplication();
        enterServerSettings(app, server.getPort());

        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        PlayerActivity activity = controller.get();
        // Null when the app requested no permission.
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        if (prompt != null) {
            System.out.println("PlayerRun: storage permission asked; granting it");
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The grant is fed back by hand with the activity's own request code, because
            // Robolectric does not answer a permission prompt itself.
            activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
        }

        long start = SystemClock.uptimeMillis();
        // Each idleFor moves the app's clock by 10 ms, so e.g. 60 seconds takes 6000 steps.
        while (SystemClock.uptimeMillis() - start < seconds * 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // A short real sleep lets the server and OkHttp threads run between steps of app time.
            Thread.sleep(2);
            if (push >= 0 && SystemClock.uptimeMillis() - start >= push * 1000) {
                server.pushReloadPlaylist();
                // Set to -1 so the push happens only once.
                push = -1;
            }
        }
        // getPlayer is null when no player was ever made, and the print handles that case.
        Player player = ((PlayerView) activity.findViewById(R.id.video_view)).getPlayer();
        ImageView overlay = activity.findViewById(R.id.imageOverlay);
        System.out.println("PlayerRun: " + (player == null ? "no player" : String.format("playing: %s, track %d of %d",
                player.isPlaying(), player.getCurrentWindowIndex() + 1, player.getCurrentTimeline().getWindowCount())));
        System.out.println("PlayerRun: overlay shown: " + (overlay.getDrawable() != null && overlay.isShown()));
        System.out.println("PlayerRun: audits received by the server: " + server.audits.size());
        // The activity goes first; the server is stopped here only if it was not already stopped
        // at the start.
        controller.pause().stop().destroy();
        if (!serverStopped) server.stop();
    }
}
