/*
 * Each test drives the app with real intents, key events, broadcasts or preference edits. It then
 * advances the main looper with pump or pumpUntil until the server's request and audit counts show
 * that the job ran. Assertions cover what the server received, what the screen shows and the state
 * of the player. The controller is kept in a field so that a test can tear the activity down and
 * build a new one, as the cached-playlist tests do.
 */
package com.ralvavia.mediaplayer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.ralvavia.mediaplayer.broadcastreceiver.AlarmReceiver;
import com.ralvavia.mediaplayer.broadcastreceiver.NetworkChangeReceiver;
import com.ralvavia.mediaplayer.util.MainUtil;
import com.ralvavia.mediaplayer.util.NetworkUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test a job, each started as its user starts it. */
public class PlayerJobsTest extends PlayerTestBase {

    @Test
    public void startRegistersTheDeviceAndRequestsThePlaylist() {
        // The launcher intent must resolve to PlayerActivity, so the manifest entry is checked
        // before launching.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(PlayerActivity.class.getName(), launcher.getComponent().getClassName());

        PlayerActivity activity = launch();
        // Waits for exactly one playlist request and one start audit; a second of either would
        // mean the start ran twice.
        pumpUntil(() -> server.count("GET /api/playlist/") == 1 && server.audits("CLIENT_START_APP") == 1);

        assertTrue(app.isConnectedToServer());
        String deviceName = PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.prefs_device_name_key), "");
        // The default device name is "Player-" plus the first six characters of the client id,
        // e.g. an id beginning "a1b2c3d4" gives "Player-a1b2c3".
        assertEquals("Player-" + app.getDeviceInfo().getClientId().substring(0, 6), deviceName);
        // At least one registration request; more are allowed.
        assertTrue(server.count("POST /api/device") >= 1);
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(r -> r.broadcastReceiver instanceof NetworkChangeReceiver));

        // The status text is read only after 30000 ms of pumping.
        pump(30000);
        assertEquals("Connected to the internet. Connected to the server: true",
                ((TextView) activity.findViewById(R.id.networkChangeStatus)).getText().toString());
    }

    @Test
    public void androidTvLauncherAsksForStorageThenPlays() {
        Intent leanback = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage(app.getPackageName());
        // The leanback launcher intent must resolve to the TV activity, which is built below and
        // used as a PlayerActivity.
        assertEquals(PlayerActivityATV.class.getName(), app.getPackageManager().resolveActivity(leanback, 0).activityInfo.name);

        controller = Robolectric.buildActivity(PlayerActivityATV.class, leanback).setup();
        PlayerActivity activity = controller.get();
        pump(500);
        // No playlist is requested before storage access is granted, even after 500 ms.
        assertEquals(0, server.count("GET /api/playlist/"));

        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Answers the prompt by hand with the request code the activity used.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        pumpUntil(() -> player(activity) != null && player(activity).isPlaying());
    }

    @Test
    public void playlistSyncDownloadsCheckedFilesAndStartsThePlayer() throws Exception {
        PlayerActivity activity = launchPlaying();

        assertTrue(app.getFileStreamPath("playlist.json").exists());
        assertEquals(1, server.audits("CLIENT_RELOADED_PLAYLIST"));
        for (String clip : new String[] {"clip1.mp4", "clip2.mp4"}) {
            // Clips are matched by MD5 rather than by name, so each served clip must be in the
            // playlist with identical contents.
            String md5 = MainUtil.fileToMD5(new File(media, clip).getPath());
            assertTrue(app.getPlayList().getItems().stream().anyMatch(item -> md5.equalsIgnoreCase(MainUtil.fileToMD5(item.getFilePath()))));
        }
        ProgressDialog dialog = (ProgressDialog) ShadowAlertDialog.getLatestDialog();
        // The last progress title names file 2 of 2, so both downloads ran, and the dialog must be
        // dismissed afterwards.
        assertEquals("Downloading file 2 of 2", shadowOf(dialog).getTitle().toString());
        assertFalse(dialog.isShowing());
        assertEquals(2, player(activity).getCurrentTimeline().getWindowCount());
        assertTrue(player(activity).getPlayWhenReady());
    }

    @Test
    public void offlineServerFallsBackToTheCachedPlaylist() throws Exception {
        launchPlaying();
        // The first launch leaves playlist.json and the clips on the device; destroying the
        // activity and stopping the server leaves the second launch only that cache.
        controller.pause().stop().destroy();
        server.stop();

        controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        PlayerActivity activity = controller.get();
        // Checked right after setup, before any pumping: the offline state is already known at
        // that point.
        assertFalse(app.isConnectedToServer());
        pumpUntil(() -> player(activity) != null && player(activity).isPlaying());
        assertEquals("The server is offline: playing the saved playlist.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cachedPlaylistPlaysTheFilesStillOnTheDevice() throws Exception {
        launchPlaying();
        controller.pause().stop().destroy();
        server.stop();
        // Deleting the first file leaves one of the two playable, so the timeline must hold a
        // single window.
        assertTrue(new File(app.getPlayList().getItems().get(0).getFilePath()).delete());

        controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        PlayerActivity activity = controller.get();
        pumpUntil(() -> player(activity) != null && player(activity).isPlaying());
        assertEquals(1, player(activity).getCurrentTimeline().getWindowCount());
    }

    @Test
    public void withoutServerOrCachedPlaylistTheSettingsOpen() throws Exception {
        // The server is down before the first launch, so no playlist was ever saved.
        server.stop();
        PlayerActivity activity = launch();
        // The video view still exists, so the activity laid out its screen before handing off to
        // settings.
        assertNotNull(activity.findViewById(R.id.video_view));
        assertFalse(app.isConnectedToServer());
        assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deviceRegistrationDownloadsAndShowsTheOverlay() {
        PlayerActivity activity = launch();
        ImageView overlay = activity.findViewById(R.id.imageOverlay);
        // The overlay image is awaited first; the file must be overlay.png in the media folder.
        pumpUntil(() -> overlay.getDrawable() != null);

        assertTrue(new File(app.getMediaFilesDirPath(), "overlay.png").exists());
        pumpUntil(() -> player(activity) != null && player(activity).isPlaying());
        // The overlay stays visible once playback has started.
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }

    @Test
    public void playerLoopsAndFollowsRemoteKeys() {
        PlayerActivity activity = launchPlaying();
        Player player = player(activity);
        // Waiting for index 1 and then index 0 shows that playback wraps from the last clip back
        // to the first.
        pumpUntil(() -> player.getCurrentWindowIndex() == 1);
        pumpUntil(() -> player.getCurrentWindowIndex() == 0);

        // onKeyUp is called directly with a null event, so the activity must act on the key code
        // alone; each key takes effect without pumping.
        activity.onKeyUp(KeyEvent.KEYCODE_MEDIA_NEXT, null);
        assertEquals(1, player.getCurrentWindowIndex());
        activity.onKeyUp(KeyEvent.KEYCODE_MEDIA_PREVIOUS, null);
        assertEquals(0, player.getCurrentWindowIndex());
        activity.onKeyUp(KeyEvent.KEYCODE_MEDIA_PAUSE, null);
        assertFalse(player.getPlayWhenReady());
        activity.onKeyUp(KeyEvent.KEYCODE_MEDIA_PLAY, null);
        assertTrue(player.getPlayWhenReady());
        activity.onKeyUp(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, null);
        assertFalse(player.getPlayWhenReady());

        // A tap on the video view opens the settings screen.
        activity.findViewById(R.id.video_view).performClick();
        assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void remoteKeysBeforeAnyPlayerExistsDoNothing() {
        controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        PlayerActivity activity = controller.get();
        for (int key : new int[] {KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE}) {
            // Each media key is consumed, returning true, even with no player, and none of them
            // creates a player.
            assertTrue(activity.onKeyUp(key, null));
        }
        assertNull(player(activity));
    }

    @Test
    public void playbackAuditsEachTrackAndLoopAndResyncsOnTheLastTrack() {
        launchPlaying();
        // Two playlist starts and two playlist requests show that the last track both loops the
        // list and fetches the playlist again.
        pumpUntil(() -> server.audits("CLIENT_START_PLAYLIST") >= 2 && server.count("GET /api/playlist/") >= 2);

        // At least three track starts: two on the first pass and one after the loop.
        assertTrue(server.audits("CLIENT_START_PLAY_TRACK") >= 3);
        // Synchronized on the list while streaming over it, since the server may still be adding
        // audits.
        synchronized (server.audits) {
            assertTrue(server.audits.stream().anyMatch(a -> a.contains("\"description\":\"clip2.mp4\"")));
        }
    }

    @Test
    public void settingsScreenShowsSummariesAndReloadsOnBack() {
        launchPlaying();
        // Baseline count, so the later wait sees only the reload that leaving settings causes.
        long requests = server.count("GET /api/playlist/");
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        PreferencesActivity.AppPreferencesFragment fragment = (PreferencesActivity.AppPreferencesFragment)
                settings.getFragmentManager().findFragmentById(android.R.id.content);

        // The address and password summaries are masked as six asterisks, while the port is shown
        // in full.
        assertEquals("******", fragment.findPreference(app.getString(R.string.prefs_server_address_key)).getSummary());
        assertEquals("******", fragment.findPreference(app.getString(R.string.prefs_server_auth_password_key)).getSummary());
        assertEquals(String.valueOf(server.getPort()), fragment.findPreference(app.getString(R.string.prefs_server_port_key)).getSummary());
        assertEquals("Client ID: [" + app.getDeviceInfo().getClientId() + "]",
                fragment.findPreference(app.getString(R.string.prefs_device_name_key)).getSummary());
        assertTrue(fragment.findPreference(app.getString(R.string.prefs_device_name_key)).getTitle().toString().startsWith("Player-"));

        // The preference is written directly; onBackPressed must read it back and reload the
        // playlist.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.prefs_app_shuffle_mode_key), true).commit();
        settings.onBackPressed();
        assertTrue(app.isPrefsAppShuffleMode());
        pumpUntil(() -> server.count("GET /api/playlist/") > requests);
    }

    @Test
    public void networkChangeUpdatesFlagsAndStatusText() {
        PlayerActivity activity = launch();
        TextView status = activity.findViewById(R.id.networkChangeStatus);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);

        // A null active network plus a connectivity broadcast stand for losing the network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        pump(100);
        assertFalse(app.isConnectedToInternet());
        // The server flag drops along with the internet flag, and no server request is needed for
        // that.
        assertFalse(app.isConnectedToServer());
        assertEquals("Not connected to the internet", status.getText().toString());
    }

    @Test
    public void serverPushReloadsThePlaylistOnce() {
        launchPlaying();
        // Waits for the single socket handshake, then 500 ms more so that the socket is open
        // before the push.
        pumpUntil(() -> server.count("GET /websocket") == 1);
        pump(500);
        long requests = server.count("GET /api/playlist/");

        server.pushReloadPlaylist();
        pumpUntil(() -> server.count("GET /api/playlist/") == requests + 1);
        // 31 more seconds must bring no second handshake, so the push did not cause a reconnect.
        pump(31000);
        assertEquals(1, server.count("GET /websocket"));
    }

    @Test
    public void alarmsStopAndStartThePlayerAndRunTheScheduledTask() throws Exception {
        PlayerActivity activity = launchPlaying();
        File unused = new File(app.getMediaFilesDirPath(), "unused.mp4");
        assertTrue(unused.createNewFile());
        // A file not in the playlist, last changed 40 days ago: 40L makes 40*24*60*60*1000 =
        // 3456000000 ms a long, since that value overflows int.
        assertTrue(unused.setLastModified(System.currentTimeMillis() - 40L * 24 * 60 * 60 * 1000));

        // Alarms are sent as broadcasts to AlarmReceiver, with a reminderType extra naming the
        // action.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("reminderType", "ACTIVITY_PERIOD_1_STOP"));
        pumpUntil(() -> server.audits("CLIENT_STOP_ACTIVITY_PERIOD") == 1);
        assertFalse(player(activity).getPlayWhenReady());
        // Stopping a period pauses playback and hides the overlay.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageOverlay).getVisibility());

        app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("reminderType", "ACTIVITY_PERIOD_1_START"));
        pumpUntil(() -> server.audits("CLIENT_START_ACTIVITY_PERIOD") == 1 && player(activity).isPlaying());

        long requests = server.count("GET /api/playlist/");
        app.setPrefsScheduleRebootDevice(true);
        // The reboot request shows up only on System.err, so stderr is captured and is restored in
        // finally even when the wait fails.
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(errors, true));
        try {
            app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("reminderType", "SCHEDULE_TIME"));
            pumpUntil(() -> server.audits("CLIENT_START_SCHEDULED_TASK") == 1 && server.count("GET /api/playlist/") > requests);
        } finally {
            System.setErr(stderr);
        }
        assertTrue("reboot asked of su", errors.toString().contains("/system/bin/su"));
        // The scheduled task removes the 40-day-old file and keeps both playlist files.
        assertFalse(unused.exists());
        assertEquals(2, app.getPlayList().getItems().stream().filter(item -> new File(item.getFilePath()).exists()).count());
    }

    @Test
    public void activityPeriodStartPlaysAPlayerCreatedOutsideThePeriod() {
        // The current time in its 1970 form, as the period preferences store it; a start one hour
        // ahead and a stop two hours ahead keep the launch outside the period.
        long now = MainUtil.getCurrentTimeIn1970().getTime();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.prefs_activity_period1_enabled_key), true)
                .putLong(app.getString(R.string.prefs_activity_period1_start_key), now + 60 * 60 * 1000)
                .putLong(app.getString(R.string.prefs_activity_period1_stop_key), now + 2 * 60 * 60 * 1000)
                .commit();
        PlayerActivity activity = launch();
        pumpUntil(() -> app.isPlayListDownloaded() && player(activity) != null);
        // Outside the period the player is built but not set to play.
        assertFalse(player(activity).getPlayWhenReady());

        app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("reminderType", "ACTIVITY_PERIOD_1_START"));
        pumpUntil(() -> player(activity).isPlaying());
        // The start alarm plays the player built earlier, with both clips.
        assertEquals(2, player(activity).getCurrentTimeline().getWindowCount());
    }

    @Test
    public void bootCompletedStartsThePlayer() {
        // The boot broadcast must start PlayerActivity with FLAG_ACTIVITY_NEW_TASK, which Android
        // requires when starting an activity from outside an activity.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        pump(10);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void serverErrorAsksToRetryQuitOrOpenSettings() {
        // Only playlist requests get the 500 response, and its body "broken" must appear in the
        // dialog message.
        server.fault = request -> request.getPath().startsWith("/api/playlist/") ? new okhttp3.mockwebserver.MockResponse().setResponseCode(500).setBody("broken") : null;
        PlayerActivity activity = launch();
        pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The server could not be reached: broken. Try again?", shadowOf(dialog).getMessage().toString());

        // Retry sends a second playlist request, which fails again and brings up a new dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pumpUntil(() -> server.count("GET /api/playlist/") == 2 && ShadowAlertDialog.getLatestAlertDialog() != dialog);
        // Neutral opens the settings screen; negative, pressed next, finishes the activity. Both
        // buttons are taken from the latest dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        pump(10);
        assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        pump(10);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void userLookUpFetchesUsersFromTheServer() {
        launch();
        app.getRestGateway().getUser("player");
        app.getRestGateway().getUsers();
        // The role line marks the user details arriving; "userName: [player]" must be logged at
        // least twice across the two lookups.
        pumpUntil(() -> ShadowLog.getLogsForTag("VideoServiceProject").stream().anyMatch(l -> l.msg.equals("  Role(s): [ROLE_PLAYER]")));
        assertTrue(ShadowLog.getLogsForTag("VideoServiceProject").stream().filter(l -> l.msg.equals("userName: [player]")).count() >= 2);
    }
}
