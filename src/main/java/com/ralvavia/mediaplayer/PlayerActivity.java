/*
 * Runs a full-screen player that loops a playlist of local media files and keeps it in step with a
 * server. On create, settings are copied from shared preferences into the App object and device
 * info is sent when the server is reachable. A granted storage permission then leads to
 * getPlayList, which either asks the REST gateway for a fresh list or loads the cached
 * playlist.json and hands it to initializePlayer. initializePlayer builds the ExoPlayer,
 * concatenates the existing files into one source and uses the activity-period result from
 * loadSettings to decide whether playback starts. A 30-second handler loop refreshes connectivity,
 * opens the WebSocket once and shows the network status, while remote keys map onto skip, pause
 * and settings actions; the player is created and released in onStart/onStop or onResume/onPause
 * depending on SDK level, with its position saved across each release.
 */
package com.ralvavia.mediaplayer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvavia.mediaplayer.app.App;
import com.ralvavia.mediaplayer.background.SynchronousHandler;
import com.ralvavia.mediaplayer.broadcastreceiver.AlarmReceiver;
import com.ralvavia.mediaplayer.broadcastreceiver.NetworkChangeReceiver;
import com.ralvavia.mediaplayer.domain.PlayListItem;
import com.ralvavia.mediaplayer.enumerable.AuditType;
import com.ralvavia.mediaplayer.listener.PlayerEventListener;
import com.ralvavia.mediaplayer.network.WebSocketClient;
import com.ralvavia.mediaplayer.object.PlayList;
import com.ralvavia.mediaplayer.util.AlarmUtil;
import com.ralvavia.mediaplayer.util.AuditUtil;
import com.ralvavia.mediaplayer.util.MainUtil;
import com.ralvavia.mediaplayer.util.NetworkUtil;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity hands itself to App through setActivity and setCurrentActivity, but getPlayList
 * reaches a player through mApp.getPlayerActivity(), which need not be this instance.
 */
@SuppressWarnings("Convert2Lambda")

public class PlayerActivity extends AppCompatActivity {

    /**
     * Static, so every instance of this activity passes the same bandwidth meter to the player
     * builder in initializePlayer.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * Applied on every initializePlayer call, so the concatenated playlist starts over after its
     * last item.
     */
    private static final int             PLAYER_REPEAT_MODE       = Player.REPEAT_MODE_ALL;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult loads the playlist
     * only when this code comes back granted.
     */
    private static final int             STORAGE_PERMISSION_CODE  = 100;
    /**
     * Period of the status loop in milliseconds; 30000 ms means the first check runs 30 s after
     * onCreate, not at once.
     */
    private static final long            HANDLER_TIME_INTERVAL    = 30000;
    /**
     * In previousTrack a position up to 3000 ms counts as the start of an item, so a press at 2500
     * ms goes to the previous item while a press at 4000 ms restarts the current one.
     */
    private static final long            MAX_POSITION_FOR_SEEK_TO_PREVIOUS = 3000;

    /**
     * Scratch window reused by nextTrack and previousTrack; Timeline.getWindow fills it in place,
     * so nothing is allocated per key press and its contents are valid only right after that call.
     */
    private Timeline.Window currentTimelineWindow = new Timeline.Window();
    private PlayerView      mPlayerView;
    private SimpleExoPlayer mPlayer;
    private Handler         mHandler;
    private Runnable        mRunnable;
    private TextView        mTextViewNetworkStatus;
    private ImageView       mImageOverlay;

    /**
     * Created together with each new player from the playlist given at that moment; a later
     * playlist passed to initializePlayer while the player exists does not replace it.
     */
    private PlayerEventListener mPlayerEventListener;

    /**
     * Saved by releasePlayer and passed to seekTo when initializePlayer creates the next player,
     * so playback resumes at the same item and offset after a stop and start; both are 0 before
     * any release.
     */
    private long    mPlaybackPosition;
    private int     mCurrentWindowIndex;
    /**
     * Starts true; releasePlayer overwrites it with the player's own flag, and loadSettings sets
     * it back to true whenever playback is allowed now.
     */
    private boolean mPlayWhenReady = true;
    /**
     * Holds the result of AlarmUtil.createPreferencesReminders stored by loadSettings; while it is
     * false a newly created player stays paused with no media prepared.
     */
    private boolean mStartPlayerAfterCreateReminders = false;

    private App mApp;

    /**
     * Handles the app-internal status broadcast registered in registerReceiver(), while
     * mConnectivityChangeReceiver below takes the system connectivity action registered in
     * onCreate.
     */
    InternalNetworkChangeReceiver mNetworkChangeReceiver = new InternalNetworkChangeReceiver();
    private NetworkChangeReceiver mConnectivityChangeReceiver = new NetworkChangeReceiver();

    /**
     * Copies the "status" string extra of each broadcast into the network status text view; the
     * null check leaves the broadcast ignored when that view is not set.
     */
    private class InternalNetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (mTextViewNetworkStatus != null) {

                mTextViewNetworkStatus.setText(
                        intent.getStringExtra("status")
                );
            }
        }
    }

    /**
     * Turns the playlist into one concatenated source of local files, in playlist order. Each path
     * that exists on disk becomes a ProgressiveMediaSource over a file URI, while missing files
     * are logged and skipped. For example, items with paths a, null and b where only a exists give
     * a single child source; if none remain, the player gets an empty timeline and nextTrack and
     * previousTrack return early.
     */
    private MediaSource buildMediaSource(PlayList mediaFiles) {

        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // The user-agent string only matters for network requests; every URI built below is a file
        // URI.
        DataSource.Factory       dataSourceFactory = new DefaultDataSourceFactory(this, "user-agent");

        // This is the MediaSource representing the media to be played. Items without a file are
        // left out, since the concatenating source takes no empty slot.
        ArrayList<MediaSource> sources = new ArrayList<>();

        for (PlayListItem item : mediaFiles.getItems()) {

            if (null == item.getFilePath()) continue;

            if (new File(item.getFilePath()).exists()) {

                Uri uri = Uri.fromFile(new File(item.getFilePath()));

                sources.add(new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                        .createMediaSource(uri));
            } else {

                Log.e("VideoServiceProject", String.format("buildMediaSource: Missing file: [%s]", item.getFilePath()));
            }
        }

        // toArray with a zero-length array lets the list size the result array itself.
        return new ConcatenatingMediaSource(sources.toArray(new MediaSource[0]));
    }

    /**
     * When storage permission is already granted the playlist loads right away; otherwise, from
     * API 23 on, the system dialog is shown and onRequestPermissionsResult continues with
     * getPlayList once the permission is granted.
     */
    private void checkStoragePermission() {

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (Build.VERSION.SDK_INT >= 23) {

                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
            }

        } else {

            getPlayList();
        }
    }

    /**
     * Clears App's current activity only while it still points at this instance, so a newer
     * activity that has registered itself in onResume is not unset. Called from onPause and
     * onDestroy.
     */
    private void clearReferences() {

        // Clear activity reference from interface.
        if (this.equals(mApp.getCurrentActivity())) {

            mApp.setCurrentActivity(null);
        }
    }

    /**
     * InlinedApi is suppressed for these View flag constants. Combined, they hide the status and
     * navigation bars and lay out as if the bars were absent, and IMMERSIVE_STICKY brings the bars
     * back only briefly after a swipe.
     */
    @SuppressLint("InlinedApi")
    private void hideSystemUi() {
        mPlayerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Builds and connects the WebSocket client with basic-auth and clientId headers and a ping
     * interval, then wires its events. The status loop calls it only while App reports that the
     * first WebSocket connection has not been made yet.
     */
    private void initWebSocketClient() {

        // Create Service WebSocketClient.
        final WebSocketClient webSocketClient = WebSocketClient.Builder.with(mApp.getPrefsWsServerEndpoint())
                .addHeader("Authorization", mApp.getEncodeBasicAuth())
                .addHeader("clientId", mApp.getDeviceInfo().getClientId())
                .setPingInterval(App.WEBSOCKET_PING_INTERVAL, TimeUnit.MILLISECONDS)
                .build()
                .connect();

        // Set right after connect() rather than on the open event, so the next 30 s tick does not
        // build a second client even while the first handshake is pending or has failed.
        mApp.setAlreadyConnectedFirstTimeToServerWs(true);

        // Each close calls connect() on the same client, so that instance keeps being reused
        // instead of a new one being built.
        webSocketClient.onEvent("closed", new WebSocketClient.OnEventListener() {

            @Override
            public void onMessage(String message) {

                Log.d("VideoServiceProject", String.format("WebSocketClient.EVENT_CLOSED onMessage: %s", message));

                // Reconnect when the connection gets closed.
                webSocketClient.connect();
            }
        });

        webSocketClient.onEvent("open", new WebSocketClient.OnEventListener() {

            @Override
            public void onMessage(String message) {

                Log.d("VideoServiceProject", String.format("WebSocketClient.EVENT_OPEN onMessage: %s", message));
            }
        });

        webSocketClient.onEvent("reconnecting", new WebSocketClient.OnEventListener() {

            @Override
            public void onMessage(String message) {

                Log.d("VideoServiceProject", String.format("WebSocketClient.EVENT_RECONNECT_ATTEMPT onMessage: %s", message));
            }
        });

        // The payload is parsed only to log its clientId, so the reload also runs when data is not
        // a JSON object with that key.
        webSocketClient.onEventResponse("reload-playlist", new WebSocketClient.OnEventResponseListener() {

            @Override
            public void onMessage(String message, String data) {

                Log.d("VideoServiceProject", String.format("WebSocketClient.EVENT_RELOAD_PLAYLIST onMessage: %s, data: %s", message, data));

                try {
                    JSONObject jsonObject = new JSONObject(data);
                    Log.d("VideoServiceProject", String.format("clientId: %s ", jsonObject.get("clientId")));
                } catch (JSONException e) {

                    e.printStackTrace();
                }

                // A reload request from the server reruns the online or offline playlist path,
                // depending on the connectivity and offline-mode flags at that moment.
                getPlayList();
            }
        });

        webSocketClient.send("send", "{\"action\":\"Payload in JSON format\"}");
        webSocketClient.sendOnOpen("sendOnOpen", "{\"action\":\"Payload in JSON format\"}");
    }

    /**
     * Skips to the next playlist item by seeking to that item's default position. On the last item
     * it seeks again only when the window is dynamic, and otherwise leaves playback as it is. With
     * an empty timeline, such as after an empty media source or stopPlayer(true), nothing happens.
     */
    private void nextTrack() {

        if (null == mPlayer) return; // No player to skip on.

        Timeline timeline = mPlayer.getCurrentTimeline();

        if (timeline.isEmpty()) {

            // Abort skipping.
            return;
        }

        // Timeline is not empty.
        int windowIndex = mPlayer.getCurrentWindowIndex();

        // With 4 windows, indexes 0 to 2 move forward, and index 3 takes the last-window branch.
        if (windowIndex < timeline.getWindowCount() - 1) {

            // Current window is not last window, so skip to next window.
            mPlayer.seekTo(windowIndex + 1, C.TIME_UNSET);

        } else {

            // We are on last window of the timeline.
            timeline.getWindow(windowIndex, currentTimelineWindow, false);

            if (currentTimelineWindow.isDynamic) {

                // Current window is last window and dynamic, so seek to its default position.
                mPlayer.seekTo(windowIndex, C.TIME_UNSET);
            }
        }
    }

    /**
     * Works like a usual previous button: early in an item it goes to the previous item, otherwise
     * it restarts the current one; a dynamic window that cannot be seeked always goes back.
     */
    private void previousTrack() {

        if (null == mPlayer) return; // No player to skip on.

        Timeline timeline = mPlayer.getCurrentTimeline();

        if (timeline.isEmpty()) {

            // Abort skipping.
            return;
        }

        // Timeline is not empty.
        int windowIndex = mPlayer.getCurrentWindowIndex();

        timeline.getWindow(windowIndex, currentTimelineWindow);

        // On the first item there is no previous window, so every press falls through to
        // seekTo(0).
        if (windowIndex > 0) {

            // Current window is not the first window, so we need to check the current position and
            // the dynamic and seekable properties of the window before we skip to the previous window.

            if (mPlayer.getCurrentPosition() <= MAX_POSITION_FOR_SEEK_TO_PREVIOUS
                    || (currentTimelineWindow.isDynamic && !currentTimelineWindow.isSeekable)) {

                // Current position is still within initial seconds of window playback, or dynamic
                // window is not seekable, so skip to previous window.
                mPlayer.seekTo(windowIndex - 1, C.TIME_UNSET);

                // Without this return the seekTo(0) below would follow and override the
                // default-position seek just made.
                return;
            }
        }
        // Seek to start of current window.
        mPlayer.seekTo(0);
    }

    /**
     * Registers the internal status receiver for the app's own action string. Failures are printed
     * and otherwise ignored, and onDestroy wraps its unregister calls for the same case.
     */
    private void registerReceiver() {

        try {

            IntentFilter intentFilterNetworkChangeReceiver = new IntentFilter();

            intentFilterNetworkChangeReceiver.addAction("com.ralvavia.mediaplayer.broadcastreceive.NetworkChangeReceiver");

            registerReceiver(mNetworkChangeReceiver, intentFilterNetworkChangeReceiver);

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Shows the image file as a bitmap when it exists and makes the view invisible when it is
     * missing. An existing file does not change the view's visibility here;
     * changeOverLaysVisibility sets it from initializePlayer.
     */
    public void applyImageOverLay(ImageView imageView, String fileName) {

        boolean imageFileExists = (new File(fileName)).exists();

        if (imageFileExists) {

            Bitmap bitmap = BitmapFactory.decodeFile(fileName);

            imageView.setImageBitmap(bitmap);

        } else {

            imageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Both overlays change together, which needs onCreate to have found both views first.
     */
    public void changeOverLaysVisibility(int visibility) {

        mTextViewNetworkStatus.setVisibility(visibility);
        mImageOverlay.setVisibility(visibility);
    }

    /**
     * finish() ends this activity, and moveTaskToBack(true) sends the whole task behind other apps
     * even when this activity is not the task root.
     */
    public void closeApplication() {

        finish();

        moveTaskToBack(true);
    }

    /**
     * Turns on offline mode both in shared preferences and in App, so the next getPlayList takes
     * the cached-playlist branch without rereading settings. commit() writes synchronously and
     * returns only after the value is stored.
     */
    public void enableOfflineMode() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mApp.getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(mApp.getApplicationContext().getString(R.string.prefs_app_offline_mode_key), true);
        editor.commit();    // the change is saved now
        mApp.setPrefsAppOfflineMode(true);

        if (mApp.isPrefsAppDebugMode()) {

            MainUtil.showToast(
                    getApplicationContext(),
                    this,
                    R.string.message_enabled_offline_mode
            );
        }
    }

    public ImageView getImageOverlay() {
        return mImageOverlay;
    }

    /**
     * When App reports the server reachable and offline mode is off, device info is sent and the
     * REST gateway is asked to download the playlist; this method does not start the player on
     * that path. Otherwise the overlay image and the cached playlist.json are loaded from local
     * storage. The else-if condition is the exact negation of the first, so exactly one branch
     * runs.
     */
    public void getPlayList() {

        String path = String.format("%s/%s", mApp.getPrefsServerEndpoint(), "playlist");

        // If mApp is connected to server (server is online and can access internet)
        if (mApp.isConnectedToServer() && ! mApp.isPrefsAppOfflineMode()) {

            // Send device information to server.
            SynchronousHandler synchronousHandler = new SynchronousHandler();

            synchronousHandler.postAndWait(
                    new Handler(),
                    () -> {

                        App app = App.getInstance();

                        app.getRestGateway()
                                .sendDeviceInfo(app.getDeviceInfo());
                    }
            );

            // Download playlist file.
            mApp.getRestGateway().getPlayList();

        } else if (! mApp.isConnectedToServer() || mApp.isPrefsAppOfflineMode()) {

            // The overlay image is applied only on the offline path.
            String imageOverlayFileName = String.format("%s/%s", mApp.getMediaFilesDirPath(), "overlay.png");

            applyImageOverLay(mImageOverlay, imageOverlayFileName);

            File playListFile = new File(String.format("%s/%s", mApp.getDataDirPath(), "playlist.json"));

            if (playListFile.exists()) {

                // Null means the file exists but could not be read as a playlist, and that case
                // shows a toast only in debug mode.
                PlayList playList = PlayList.loadFromFile(mApp.getApplicationContext(), "playlist.json");

                // The reload goes through App's player activity reference, which need not be this
                // instance, and App then keeps the same playlist for later lifecycle calls.
                if (null != playList) { // PlayList exists on device.

                    // Reload PlayList on Player.
                    mApp.getPlayerActivity().initializePlayer(playList);

                    // Update/Persists PlayList on mApp.
                    mApp.setPlayList(playList);

                    // Reached only when the server is unreachable while offline mode is off, so
                    // the cache is being used as a fallback.
                    if (! mApp.isConnectedToServer() && ! mApp.isPrefsAppOfflineMode()) {

                        MainUtil.showToast(
                                getApplicationContext(),
                                this,
                                R.string.message_playlist_ignored_reload_server_offline
                        );
                    }

                    // Reached when offline mode was chosen, and shown only in debug mode.
                    if (mApp.isPrefsAppOfflineMode() && mApp.isPrefsAppDebugMode()) {

                        MainUtil.showToast(
                                getApplicationContext(),
                                this,
                                R.string.message_playlist_loaded_from_cache_initializing_player
                        );
                    }

                } else if (mApp.isPrefsAppDebugMode()){ // Error reading playlist file.

                    // Notify error.
                    MainUtil.showToast(
                            mApp.getBaseContext(),
                            this,
                            mApp.getApplicationContext().getResources().getString(R.string.error_cant_find_offline_playlist_file)
                    );
                }

            } else { // No PlayList file on Device.

                Log.d("VideoServiceProject", String.format("Invalid/Missing offline PlayList file! : %s", playListFile));

                if (mApp.isPrefsAppDebugMode()) {

                    // Notify error.
                    MainUtil.showToast(
                            mApp.getBaseContext(),
                            this,
                            mApp.getApplicationContext().getResources().getString(R.string.error_cant_find_offline_playlist_file)
                    );
                }

                // With no cached playlist nothing can play, so the settings screen opens;
                // showSettingsActivity also stops any existing player with a reset.
                showSettingsActivity();
            }
        }
    }

    /**
     * Overload used by the lifecycle methods and offline loading; it never forces playback and
     * leaves the choice to the activity-period flag from loadSettings.
     */
    public void initializePlayer(PlayList playList) {

        initializePlayer(playList, false);
    }

    /**
     * Creates and configures the player on the first call, then applies repeat and shuffle
     * settings on every call. A null playlist returns at once, so mPlayer can stay null and the
     * key and control methods then do nothing. A new player starts playing only when
     * startPlaybackAfterReloading or the activity-period flag is true; otherwise the surface and
     * overlays are hidden and a toast tells the user.
     */
    public void initializePlayer(PlayList playList, boolean startPlaybackAfterReloading) {

        if (null == playList) return; // No valid playlist to initialize player!

        // An existing player is reused, so its PlayerEventListener keeps the playlist it was
        // created with.
        if (mPlayer == null) {

            // 1. Create a default TrackSelector
            ExoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
            TrackSelector          trackSelector              = new DefaultTrackSelector(videoTrackSelectionFactory);

            // 2. Create the mPlayer
            mPlayer = new SimpleExoPlayer.Builder(this, new DefaultRenderersFactory(this)).setTrackSelector(trackSelector)
                    .setLoadControl(new DefaultLoadControl()).setBandwidthMeter(BANDWIDTH_METER).build();

            // 3. Bind mPlayer to PlayerView
            mPlayerView.setPlayer(mPlayer);

            // 4. Configure PlayerEventListener for the mPlayer
            mPlayerEventListener = new PlayerEventListener(mApp, mPlayer, playList);
            mPlayer.addListener(mPlayerEventListener);

            // Check activity period or boot immediately.
            if (startPlaybackAfterReloading || mStartPlayerAfterCreateReminders) {

                // Uses the flag restored by releasePlayer, which loadSettings sets to true when
                // playback is allowed now.
                mPlayer.setPlayWhenReady(mPlayWhenReady);

                // The surface may still be invisible from an earlier paused start.
                if (! mPlayerView.getVideoSurfaceView().isShown()) {

                    mPlayerView.getVideoSurfaceView().setVisibility(View.VISIBLE);
                }

                // 5. Create Playlist
                MediaSource mediaSource = buildMediaSource(playList);

                // 6. Prepare PlayList to be played.
                mPlayer.prepare(mediaSource, true, false);

                // Show overlays (overlay image if exists and network status message if enabled).
                changeOverLaysVisibility(View.VISIBLE);

            } else {

                // Do not start playback now! Just create PlayList!
                mPlayer.setPlayWhenReady(false);

                // Hidden so the paused player shows nothing; startPlayer makes it visible again.
                if (mPlayerView.getVideoSurfaceView().isShown()) {

                    mPlayerView.getVideoSurfaceView().setVisibility(View.INVISIBLE);
                }

                // Notify that the player was not started.
                MainUtil.showToast(
                        mApp.getBaseContext(),
                        this,
                        mApp.getApplicationContext().getResources().getString(R.string.message_player_not_started_at_app_boot)
                );

                // The overlays stay hidden while the player waits for an activity period.
                changeOverLaysVisibility(View.INVISIBLE);
            }

            // Restore last playback position.
            mPlayer.seekTo(mCurrentWindowIndex, mPlaybackPosition);
        }

        // This prepares the source again even when the branch above has just prepared it for a new
        // player. prepare is called with resetPosition true, so the current playlist replaces any
        // previous timeline, also one that stopPlayer(true) dropped before a requested reload.
        if (startPlaybackAfterReloading || mStartPlayerAfterCreateReminders) {

            // 5. Create Playlist
            MediaSource mediaSource = buildMediaSource(playList);

            // 6. Prepare PlayList to be played.
            mPlayer.prepare(mediaSource, true, false);
        }

        // 7. Activate Player "Repeat Mode".
        mPlayer.setRepeatMode(PLAYER_REPEAT_MODE);

        // Set player shuffle mode.
        mPlayer.setShuffleModeEnabled(mApp.isPrefsAppShuffleMode());

        // Hide system UI contents.
        hideSystemUi();

        // The controller is hidden so the full-screen video has no on-screen controls after each
        // initialization.
        mPlayerView.hideController();
    }

    /**
     * Copies every setting from the default shared preferences into App, falling back to defaults
     * kept as string resources; boolean and long defaults are parsed from those strings. Port,
     * HTTP timeout and day count are stored as text and parsed with Integer.parseInt, so a
     * non-numeric stored value throws NumberFormatException. The method then builds the alarm
     * reminders and updates the status view, so onCreate must have found mTextViewNetworkStatus
     * before calling it.
     */
    public void loadSettings() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        mApp.setPrefsServerCredentialsValid(
                sharedPreferences.getBoolean(
                        getApplicationContext().getString(R.string.prefs_server_credentials_valid_key),
                        Boolean.parseBoolean(getApplicationContext().getString(R.string.prefs_server_credentials_valid_default_value))
                )
        );

        mApp.setPrefsServerAddress(
                sharedPreferences.getString(
                        getApplicationContext().getString(R.string.prefs_server_address_key),
                        getApplicationContext().getString(R.string.prefs_server_address_default_value)
                )
        );

        // Stored as text, so for example "8080" becomes 8080, while an empty string throws.
        mApp.setPrefsServerPort(
                Integer.parseInt(
                        sharedPreferences.getString(
                                getApplicationContext().getString(R.string.prefs_server_port_key),
                                getApplicationContext().getString(R.string.prefs_server_port_default_value)
                        )
                )
        );

        mApp.setPrefsOkhttpClientTimeout(
                Integer.parseInt(
                        sharedPreferences.getString(
                                getApplicationContext().getString(R.string.prefs_okhttp_client_timeout_key),
                                getApplicationContext().getString(R.string.prefs_okhttp_client_timeout_default_value)
                        )
                )
        );


        mApp.setPrefsDeviceName(
                sharedPreferences.getString(
                        getApplicationContext().getString(R.string.prefs_device_name_key),
                        getApplicationContext().getString(R.string.prefs_device_name_default_value)
                )
        );

        mApp.setPrefsDeviceDescription(
                sharedPreferences.getString(
                        getApplicationContext().getString(R.string.prefs_device_description_key),
                        getApplicationContext().getString(R.string.prefs_device_description_default_value)
                )
        );

        mApp.setPrefsServerAuthUsername(
                sharedPreferences.getString(
                        getApplicationContext().getString(R.string.prefs_server_auth_username_key),
                        getApplicationContext().getString(R.string.prefs_server_auth_username_default_value)
                )
        );

        mApp.setPrefsServerAuthPassword(
                sharedPreferences.getString(
                        getApplicationContext().getString(R.string.prefs_server_auth_password_key),
                        getApplicationContext().getString(R.string.prefs_server_auth_password_default_value)
                )
        );

        mApp.setPrefsAppShuffleMode(
                sharedPreferences.getBoolean(
                        getApplicationContext().getString(R.string.prefs_app_shuffle_mode_key),
                        Boolean.parseBoolean(getApplicationContext().getString(R.string.prefs_app_shuffle_mode_default_value))
                )
        );

        mApp.setPrefsAppStartOnBoot(
                sharedPreferences.getBoolean(
                        getApplicationContext().getString(R.string.prefs_app_start_on_boot_key),
                        Boolean.parseBoolean(getApplicationContext().getString(R.string.prefs_app_start_on_boot_default_value))
                )
        );

        mApp.setPrefsAppStartPlaying(
                sharedPreferences.getBoolean(
                        getApplicationContext().getString(R.string.prefs_app_start_playing_key),
                        Boolean.parseBoolean(getApplicationContext().getString(R.string.prefs_app_start_playing_default_value))
                )
        );

        mApp.setPrefsAppOfflineMode(
                sharedPreferences.getBoolean(
                        getApplicationContext().getString(R.string.prefs_app_offline_mode_key),
                        Boolean.parseBoolean(getApplicationContext().getString(R.string.prefs_app_offline_mode_default_value))
                )
        );

        mApp.setPrefsAppSynchronizePlaylistOnLastTrack(
                sharedPreferences.getBoolean(
                        getApplicationContext().getString(R.string.prefs_app_synchronize_playlist_on_last_track_key),
                        Boolean.parseBoolean(getApplicationContext().getString(R.string.prefs_app_synchronize_playlist_on_last_track_default_value))
                )
        );

        mApp.setPrefsAppDeleteNonUsedTracks(
                sharedPreferences.getBoolean(
                        getApplicationContext().getString(R.string.prefs_app_delete_non_used_tracks_key),
                        Boolean.parseBoolean(getApplicationContext().getString(R.string.prefs_app_delete_non_used_tracks_default_value))
                )
        );

        mApp.setPrefsAppDebugMode(
                sharedPreferences.getBoolean(
                        getApplicationContext().getString(R.string.prefs_app_debug_mode_key),
                        Boolean.parseBoolean(getApplicationContext().getString(R.string.prefs_app_debug_mode_default_value))
                )
        );

        mApp.setPrefsScheduleTimeEnabled(
                sharedPreferences.getBoolean(
                        getApplicationContext().getString(R.string.prefs_schedule_enabled_key),
                        Boolean.parseBoolean(getApplicationContext().getString(R.string.prefs_schedule_enabled_default_value))
                )
        );

        // Schedule time and activity-period bounds are stored as longs, and their resource
        // defaults go through Long.parseLong.
        mApp.setPrefsScheduleTime(
                sharedPreferences.getLong(
                        getApplicationContext().getString(R.string.prefs_schedule_time_key),
                        Long.parseLong(getApplicationContext().getString(R.string.prefs_schedule_time_default_value))
                )
        );

        mApp.setPrefsScheduleReloadPlaylist(
                sharedPreferences.getBoolean(
                        getApplicationContext().getString(R.string.prefs_schedule_reload_playlist_key),
                        Boolean.parseBoolean(getApplicationContext().getString(R.string.prefs_schedule_reload_playlist_default_value))
                )
        );

        mApp.setPrefsScheduleRebootDevice(
                sharedPreferences.getBoolean(
                        getApplicationContext().getString(R.string.prefs_schedule_reboot_device_key),
                        Boolean.parseBoolean(getApplicationContext().getString(R.string.prefs_schedule_reboot_device_default_value))
                )
        );

        mApp.setPrefsScheduleDeleteUnusedTracks(
                sharedPreferences.getBoolean(
                        getApplicationContext().getString(R.string.prefs_schedule_delete_unused_tracks_key),
                        Boolean.parseBoolean(getApplicationContext().getString(R.string.prefs_schedule_delete_unused_tracks_default_value))
                )
        );

        mApp.setPrefsScheduleDeleteUnusedTracksOlderThanDays(
                Integer.parseInt(
                        sharedPreferences.getString(
                                getApplicationContext().getString(R.string.prefs_delete_unused_tracks_older_than_days_key),
                                getApplicationContext().getString(R.string.prefs_delete_unused_tracks_older_than_days_default_value)
                        )
                )
        );

        // Activity Period 1
        mApp.setPrefsActivityPeriod1Enabled(
                sharedPreferences.getBoolean(
                        getApplicationContext().getString(R.string.prefs_activity_period1_enabled_key),
                        Boolean.parseBoolean(getApplicationContext().getString(R.string.prefs_activity_period1_enabled_default_value))
                )
        );

        mApp.setPrefsActivityPeriod1Start(
                sharedPreferences.getLong(
                        getApplicationContext().getString(R.string.prefs_activity_period1_start_key),
                        Long.parseLong(getApplicationContext().getString(R.string.prefs_activity_period1_start_default_value))
                )
        );

        mApp.setPrefsActivityPeriod1Stop(
                sharedPreferences.getLong(
                        getApplicationContext().getString(R.string.prefs_activity_period1_stop_key),
                        Long.parseLong(getApplicationContext().getString(R.string.prefs_activity_period1_stop_default_value))
                )
        );

        // Activity Period 2
        mApp.setPrefsActivityPeriod2Enabled(
                sharedPreferences.getBoolean(
                        getApplicationContext().getString(R.string.prefs_activity_period2_enabled_key),
                        Boolean.parseBoolean(getApplicationContext().getString(R.string.prefs_activity_period2_enabled_default_value))
                )
        );

        mApp.setPrefsActivityPeriod2Start(
                sharedPreferences.getLong(
                        getApplicationContext().getString(R.string.prefs_activity_period2_start_key),
                        Long.parseLong(getApplicationContext().getString(R.string.prefs_activity_period2_start_default_value))
                )
        );

        mApp.setPrefsActivityPeriod2Stop(
                sharedPreferences.getLong(
                        getApplicationContext().getString(R.string.prefs_activity_period2_stop_key),
                        Long.parseLong(getApplicationContext().getString(R.string.prefs_activity_period2_stop_default_value))
                )
        );

        // Activity Period 3
        mApp.setPrefsActivityPeriod3Enabled(
                sharedPreferences.getBoolean(
                        getApplicationContext().getString(R.string.prefs_activity_period3_enabled_key),
                        Boolean.parseBoolean(getApplicationContext().getString(R.string.prefs_activity_period3_enabled_default_value))
                )
        );

        mApp.setPrefsActivityPeriod3Start(
                sharedPreferences.getLong(
                        getApplicationContext().getString(R.string.prefs_activity_period3_start_key),
                        Long.parseLong(getApplicationContext().getString(R.string.prefs_activity_period3_start_default_value))
                )
        );

        mApp.setPrefsActivityPeriod3Stop(
                sharedPreferences.getLong(
                        getApplicationContext().getString(R.string.prefs_activity_period3_stop_key),
                        Long.parseLong(getApplicationContext().getString(R.string.prefs_activity_period3_stop_default_value))
                )
        );

        // The password is changed only in App's in-memory settings, before anything reads them;
        // the stored preference keeps the value that was typed.
        if (mApp.getPrefsServerAuthUsername().equals("demo") && mApp.getPrefsServerAuthPassword().equals("password")) {

            // Substitute the password of the example credentials.
            mApp.setPrefsServerAuthPassword("$28#password#28$");
        }

        // The value returned here is true when no activity period is enabled or the current time
        // is inside an enabled one. initializePlayer uses it to decide whether to auto-start and
        // prepare the playlist.
        mStartPlayerAfterCreateReminders = AlarmUtil.createPreferencesReminders(this, AlarmReceiver.class, mApp, false, false);

        if (mApp.isPrefsAppDebugMode() && mStartPlayerAfterCreateReminders) {

            // Show the textView always => [debugMode && atLeastOnePeriodIsEnabled].
            mTextViewNetworkStatus.setVisibility(View.VISIBLE);

        } else {

            mTextViewNetworkStatus.setVisibility(View.INVISIBLE);
        }

        // If at least one of the Activity Period is Enabled mark player to start/resume playing after PlayList Reloading.
        if (mStartPlayerAfterCreateReminders) {

            // Only ever set to true here; when no period allows playback, the value restored by
            // releasePlayer stays.
            mPlayWhenReady = true;
        }
    }

    /**
     * Sets up views, App state and settings in the order later steps need them, then starts the
     * permission check, the status loop and both receivers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player);

        // The views are found before loadSettings because it changes the status view's visibility.
        mTextViewNetworkStatus = findViewById(R.id.networkChangeStatus);
        mImageOverlay          = findViewById(R.id.imageOverlay);

        // permitAll removes the StrictMode thread checks for this thread, so disk and network
        // calls made from onCreate and the handler loop are not reported.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

        StrictMode.setThreadPolicy(policy);
        mPlayerView = findViewById(R.id.video_view);

        // Must come before loadSettings, which writes every setting into mApp.
        mApp = (App) getApplication();

        mApp.setActivity(this);
        mApp.setContext(getApplicationContext());
        loadSettings();
        // Device info is built after the settings are loaded, and its clientId is used just below.
        mApp.setDeviceInfo(MainUtil.getDeviceInfo(this));

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String deviceNameKey     = getResources().getString(R.string.prefs_device_name_key);
        String savedDeviceName = sharedPreferences.getString(deviceNameKey, null);
        String clientId          = mApp.getDeviceInfo().getClientId();

        // On first run no name is saved, so the in-memory device name becomes the clientId, while
        // the preference stores a friendly name derived from it for later starts.
        if (savedDeviceName == null || savedDeviceName.equals("")) {

            mApp.getDeviceInfo().setName(mApp.getDeviceInfo().getClientId());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(deviceNameKey, MainUtil.getDeviceFriendlyName(this, clientId));
            editor.apply();
            // the change is saved now
        }

        // Refreshes App's server-reachability flag before it is read below and in getPlayList.
        NetworkUtil.setConnectedToServer(mApp);

        // If mApp is connected to server (server is online and can access internet).
        if (mApp.isConnectedToServer() && ! mApp.isPrefsAppOfflineMode()) {

            // Send device information to server.
            SynchronousHandler synchronousHandler = new SynchronousHandler();

            // Sends device info and logs the app-start audit; device info is sent again in
            // getPlayList's online branch.
            synchronousHandler.postAndWait(
                    new Handler(),
                    () -> {

                        App app = App.getInstance();
                        app
                                .getRestGateway()
                                .sendDeviceInfo(app.getDeviceInfo());

                        // Log client start application.
                        AuditUtil.clientSharedAudit(app.getRestGateway(), app.getDeviceInfo(), AuditType.CLIENT_START_APP);
                    }
            );

        }

        // The playlist loads from here only when storage permission is already granted.
        checkStoragePermission();

        mHandler = new Handler();

        // Reschedules itself at the end of each run, giving a check every 30 s until onDestroy
        // removes the callback.
        mRunnable = new Runnable() {

            @Override
            public void run() {

                NetworkUtil.setConnectedToServer(mApp);

                // Opens the WebSocket at most once, because initWebSocketClient sets the flag that
                // blocks later attempts.
                if (mApp.isConnectedToServer() && ! mApp.isAlreadyConnectedFirstTimeToServerWs()) {

                    initWebSocketClient();
                }

                if (mApp.isConnectedToInternet()) {

                    // The server-reachability flag is passed as the format argument of the
                    // connected-status text.
                    mTextViewNetworkStatus.setText(
                            String.format(
                                    getResources().getString(R.string.global_network_status_connected_to_internet_connected_to_server),
                                    mApp.isConnectedToServer()
                            )
                    );

                } else {

                    mTextViewNetworkStatus.setText(
                            getResources().getString(R.string.global_network_status_not_connected_to_internet)
                    );
                }

                mHandler.postDelayed(this, HANDLER_TIME_INTERVAL);
            }
        };

        mHandler.postDelayed(mRunnable, HANDLER_TIME_INTERVAL);

        // System connectivity broadcasts go to NetworkChangeReceiver, and the internal status
        // broadcast is registered separately by registerReceiver().
        IntentFilter connectionIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        // Both receivers are unregistered in onDestroy.
        registerReceiver(mConnectivityChangeReceiver, connectionIntentFilter);

        registerReceiver();
    }

    @Override
    protected void onDestroy() {

        // Releases App's current-activity reference first; the player itself is released in onStop
        // or onPause, not here.
        clearReferences();

        // The 30 s status loop ends with the activity.
        mHandler.removeCallbacks(mRunnable);

        // Unregistering throws IllegalArgumentException if registration never succeeded, so the
        // calls are wrapped to keep onDestroy going.
        try {

            unregisterReceiver(mConnectivityChangeReceiver);
            unregisterReceiver(mNetworkChangeReceiver);

        } catch (Exception e) {

            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Maps remote-control and D-pad keys on release. Handled keys return true so the event is
     * consumed, while other keys are logged and passed to the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        switch (keyCode) {

            case KeyEvent.KEYCODE_MENU:
            // Centre and menu both open settings, which stops and resets any player.
            case KeyEvent.KEYCODE_DPAD_CENTER:

                showSettingsActivity();

                return true;

            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:

                previousTrack();

                return true;

            case KeyEvent.KEYCODE_MEDIA_NEXT:

                Log.d("VideoServiceProject", "KEYCODE_MEDIA_NEXT");

                nextTrack();

                return true;

            case KeyEvent.KEYCODE_MEDIA_PLAY:

                // Resumes without reloading the playlist, and does nothing when no player exists.
                startPlayer(false);

                return true;

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:

                // Like pausePlayer and startPlayer, this does nothing without a player.
                if (null != mPlayer) mPlayer.setPlayWhenReady(! mPlayer.getPlayWhenReady());

                return true;

            case KeyEvent.KEYCODE_MEDIA_PAUSE:

                pausePlayer();

                return true;

            default:

                Log.d("VideoServiceProject", String.format("KEYCODE : %s", keyCode));

                return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Clears the current-activity reference. Up to API 23 the player is released here to pair with
     * creation in onResume; from API 24 on, onStop does it, because an activity can stay visible
     * while paused in multi-window mode.
     */
    @Override
    public void onPause() {

        clearReferences();

        super.onPause();

        if (Util.SDK_INT <= 23) {

            releasePlayer();
        }
    }

    /**
     * Only the first result is checked, since a single permission is requested. A denial or
     * another request code shows a toast in debug mode only, and no playlist is loaded.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Check the request code and whether the permission is granted.
        if (requestCode == STORAGE_PERMISSION_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            getPlayList();

        } else if (mApp.isPrefsAppDebugMode()) {

            // Notify error
            MainUtil.showToast(
                    mApp.getBaseContext(),
                    this,
                    mApp.getApplicationContext().getResources().getString(R.string.permission_not_enabled)
            );
        }
    }

    /**
     * Up to API 23 the player is created here, pairing with the release in onPause, but only when
     * the playlist has been downloaded or the server is unreachable.
     */
    @Override
    public void onResume() {

        super.onResume();

        mApp.setCurrentActivity(this);

        if (Util.SDK_INT <= 23) {

            if (mApp.isPlayListDownloaded() || ! mApp.isConnectedToServer()) {

                initializePlayer(mApp.getPlayList());
            }
        }
    }

    /**
     * From API 24 on the player is created in onStart, pairing with the release in onStop, under
     * the same playlist condition as onResume.
     */
    @Override
    public void onStart() {

        super.onStart();

        if (Util.SDK_INT > 23) {

            if (mApp.isPlayListDownloaded() || ! mApp.isConnectedToServer()) {

                initializePlayer(mApp.getPlayList());
            }
        }
    }

    @Override
    public void onStop() {

        super.onStop();

        if (Util.SDK_INT > 23) {

            releasePlayer();
        }
    }

    /**
     * Pauses by clearing play-when-ready; the source and position stay, so startPlayer resumes
     * where playback stopped.
     */
    public void pausePlayer() {

        if (null != mPlayer) {

            mPlayer.setPlayWhenReady(false);
            mPlayer.getPlaybackState();
        }
    }

    /**
     * Saves item index, position and play flag before releasing, then sets mPlayer to null so that
     * initializePlayer builds a fresh player and the key handlers do nothing in between.
     */
    public void releasePlayer() {

        if (null != mPlayer) {

            mPlaybackPosition = mPlayer.getCurrentPosition();
            mCurrentWindowIndex = mPlayer.getCurrentWindowIndex();
            mPlayWhenReady = mPlayer.getPlayWhenReady();
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Replaces the view used for binding and UI calls; a player already bound to the old view is
     * not moved to the new one.
     */
    public void setPlayerView(PlayerView playerView) {
        mPlayerView = playerView;
    }

    /**
     * Stops the player with a reset before leaving, so it holds no media until a later
     * initializePlayer with auto-start prepares it again.
     */
    public void showSettingsActivity() {

        if (null != this.mPlayer) {

            stopPlayer(true);
        }

        Intent intent = new Intent(this, PreferencesActivity.class);

        startActivity(intent);
    }

    /**
     * Variant with a View parameter, matching the signature Android uses for click handlers
     * declared in layouts.
     */
    public void showSettingsActivity(View view) {

        // Call default implementation.
        showSettingsActivity();
    }

    /**
     * Shows the invalid-playlist message with the configured username inserted, through App's
     * player activity.
     */
    public void showSharedToastInvalidPlayList() {

        String message = mApp.getApplicationContext().getResources().getString(R.string.message_empty_or_invalid_playlist_for_user, mApp.getPrefsServerAuthUsername());

        MainUtil.showToast(
                mApp.getApplicationContext(),
                mApp.getPlayerActivity(),
                message);
    }

    /**
     * Has no effect without a player. With reloadPlayList true, App's playlist is rebuilt and
     * prepared again before playback resumes, and the video surface is shown again in case a
     * paused start hid it.
     */
    public void startPlayer(boolean reloadPlayList) {

        if (null != mPlayer) {

            // Check and initialize play-list requirement.
            if (reloadPlayList) {

                initializePlayer(mApp.getPlayList(), true);
            }

            mPlayer.setPlayWhenReady(true);
            mPlayer.getPlaybackState();

            mPlayerView.hideController();

            if (! mPlayerView.getVideoSurfaceView().isShown()) {

                mPlayerView.getVideoSurfaceView().setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * With reset true the player drops its media and timeline, and with false it keeps them.
     * Either way it ends paused at position 0 of the current item with the controller hidden.
     */
    public void stopPlayer(boolean reset) {

        if (null != mPlayer) {

            mPlayer.setPlayWhenReady(false);
            mPlayer.stop(reset);
            mPlayer.seekTo(0);
            mPlayer.getPlaybackState();

            mPlayerView.hideController();
        }
    }
}
