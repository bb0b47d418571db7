/*
 * Holds process-wide state for the media player: connection flags, the downloaded playlist, device
 * info, the foreground and player activities, and in-memory copies of the settings. The
 * constructor records the single instance and gives a Downloader and a RestGateway a
 * back-reference to it. setContext must run before the directory paths are read.
 * setPrefsOkhttpClientTimeout rebuilds the shared HTTP client on each call. The server URLs are
 * built from the stored address and port each time they are asked for, so they follow the latest
 * setter calls.
 */
package com.ralvavia.mediaplayer.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.interceptors.HttpLoggingInterceptor;
import com.ralvavia.mediaplayer.PlayerActivity;
import com.ralvavia.mediaplayer.domain.DeviceInfo;
import com.ralvavia.mediaplayer.network.Downloader;
import com.ralvavia.mediaplayer.network.RestGateway;
import com.ralvavia.mediaplayer.object.PlayList;
import com.ralvavia.mediaplayer.util.MainUtil;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**********************************************************************************************************************/
public class App extends Application {
    // Constants
    public static final String TAG                                   = "VideoServiceProject";
    public static final String BASE_ENDPOINT_URL_DEVICE              = "device";
    public static final String BASE_ENDPOINT_URL_PLAYLIST            = "playlist";
    public static final String BASE_ENDPOINT_URL_AUDIT               = "audit";
    public static final String BASE_ENDPOINT_URL_DOWNLOADS           = "downloads";
    public static final String BASE_ENDPOINT_URL_USER                = "user";
    /**
     * Last path segment of the websocket URL that getPrefsWsServerEndpoint builds.
     */
    private static final String WEBSOCKET_ENDPOINT_PATH              = "websocket";
    /**
     * Fallback file name that getImageOverlay returns when no overlay has been set or the stored
     * value is empty.
     */
    public static final String ASSET_DEFAULT_OVERLAY_IMAGE           = "overlay.png";
    public static final String PATH_DOWNLOAD_FILES                   = "files";
    public static final String PAYLOAD_JSON_FILE_NAME                = "playlist.json";
    /**
     * Passed to OkHttp's pingInterval in milliseconds by configureOkHttpClient, so 1000 sends a
     * ping about once a second on open websockets.
     */
    public static final long   WEBSOCKET_PING_INTERVAL               = 1000;    // Interval to send a ping message to remain connected to the websocket
    public static final String SIMPLE_DATE_TIME_FORMAT               = "yyyy-MM-dd HH:mm:ss";
    public static final String SIMPLE_TIME_FORMAT                    = "HH:mm:ss";
    public static final String MOKE_USER_DEMO_PASSWORD               = "DEMO_PASSWORD_PLACEHOLDER";

    // Configurations Parameter constants
    public static final boolean SHOW_TOASTS                          = false;
    public static final boolean SHOW_LOG_ON_PLAYER_EVENT_LISTENER    = true;
    /**
     * Read by setContext to choose the media directory: the public external directory when true,
     * the app data directory when false.
     */
    public static final boolean USE_EXTERNAL_STORAGE                 = true;

    public static final String INTENT_REMINDER_TYPE_KEY              = "reminderType";


    /**
     * Name of the public external storage directory that holds media files when
     * USE_EXTERNAL_STORAGE is true.
     */
    public static final String EXTERNAL_PATH_DIRECTORY               = "RalvaVia";
    public static final String VIDEO_WILDCARD                        = ".mp4";
    /**
     * Joins a name with the ".mp4" suffix; formatting with "abc" gives "abc.mp4".
     */
    public static final String VIDEO_FORMAT_FILENAME                 = "%s" + VIDEO_WILDCARD;

    public static final Priority                OKHTTP_CLIENT_DEFAULT_PRIORITY  = Priority.MEDIUM;
    /**
     * Applied through AndroidNetworking.enableLogging each time configureOkHttpClient rebuilds the
     * client.
     */
    private static final HttpLoggingInterceptor.Level OKHTTP_CLIENT_LOGGING_LEVEL   = HttpLoggingInterceptor.Level.BASIC;

    // Variables
    private static App                       instance;
    /**
     * Set only by setContext, together with the two directory paths; all three stay null until
     * then.
     */
    private Context                          context;
    private String                           dataDirPath;
    private String                           mediaFilesDirPath;
    /**
     * Tracks the screen in the foreground. Screens set it on resume. PreferencesActivity clears it
     * only while it still holds itself, so a screen that resumed in between keeps its entry.
     */
    private Activity                         currentActivity;
    /**
     * Set through setActivity. The preferences screen checks it for null before it reloads
     * settings or requests the playlist.
     */
    private PlayerActivity                   playerActivity;
    private Downloader                       downloader;
    private RestGateway                      restGateway;
    /**
     * Package-private, so classes in this package can reach it without the setter. It may be null:
     * the preferences fragment checks for that before reading the client id or setting the name or
     * description.
     */
    DeviceInfo                               deviceInfo;
    /**
     * Starts false in the constructor and changes only through setPlayListDownloaded.
     */
    private boolean                          playListDownloaded;
    PlayList                                 playList;
    private String imageOverlay;

    /**
     * The connection flags start false and change only through their setters. After an address or
     * port change the preferences screen calls NetworkUtil.setConnectedToServer and then reads
     * isConnectedToServer.
     */
    private boolean connectedToInternet                     = false;
    private boolean connectedToServer                       = false;
    private boolean alreadyConnectedFirstTimeToServerWs     = false;

    private String  prefsServerAddress;
    /**
     * Kept as an int. The preferences screen parses the text entry and calls the setter only when
     * the text parses.
     */
    private int     prefsServerPort;
    private String  prefsServerAuthUsername;
    private String  prefsServerAuthPassword;
    private boolean prefsServerCredentialsValid;
    private boolean prefsAppStartPlaying;
    private boolean prefsAppShuffleMode;
    private boolean prefsAppOfflineMode;
    private boolean prefsAppStartOnBoot;
    private boolean prefsAppDebugMode;
    private boolean prefsAppDeleteNonUsedTracks;
    private boolean prefsAppSynchronizePlaylistOnLastTrack;
    /**
     * The schedule time and the activity period bounds are longs. The preferences screen reads
     * period 1 start from SharedPreferences with getLong.
     */
    private boolean  prefsScheduleTimeEnabled;
    private long     prefsScheduleTime;
    /**
     * Three activity periods. On the preferences screen, any change to period 1's enabled box
     * unchecks periods 2 and 3, and any change to period 2's unchecks period 3.
     */
    private boolean  prefsActivityPeriod1Enabled;
    private long     prefsActivityPeriod1Start;
    private long     prefsActivityPeriod1Stop;
    private boolean  prefsActivityPeriod2Enabled;
    private long     prefsActivityPeriod2Start;
    private long     prefsActivityPeriod2Stop;
    private boolean  prefsActivityPeriod3Enabled;
    private long     prefsActivityPeriod3Start;
    private long     prefsActivityPeriod3Stop;
    /**
     * Treated as milliseconds. configureOkHttpClient applies it with TimeUnit.MILLISECONDS to the
     * connect, read and write timeouts.
     */
    private int      prefsOkhttpClientTimeout;
    private String   prefsDeviceName;
    private String   prefsDeviceDescription;
    private boolean  prefsScheduleRebootDevice;
    private boolean  prefsScheduleDeleteUnusedTracks;
    /**
     * The preferences screen checks that this setting's text parses as a number and puts the
     * default back if it does not.
     */
    private int      prefsScheduleDeleteUnusedTracksOlderThanDays;
    private boolean  prefsScheduleReloadPlaylist;

    /**
     * Creates the downloader and the REST gateway and gives each a back-reference to this App. The
     * context and paths are not set here; they wait for setContext.
     */
    public App()
    {
        instance = this;
        playListDownloaded  = false;

        // Initialize the process Downloads service
        downloader              = new Downloader();
        restGateway             = new RestGateway();

        downloader.setApp(this);
        restGateway.setApp(this);
    } // end constructor

    /**
     * Builds a new OkHttp client whose connect, read and write timeouts all equal
     * prefsOkhttpClientTimeout, adds the websocket ping, and installs it as AndroidNetworking's
     * client. With a timeout of 10000, each phase gives up after 10 seconds; in OkHttp a value of
     * 0 means no timeout.
     */
    private void configureOkHttpClient()
    {
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(prefsOkhttpClientTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(prefsOkhttpClientTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(prefsOkhttpClientTimeout, TimeUnit.MILLISECONDS)
                .pingInterval(WEBSOCKET_PING_INTERVAL, TimeUnit.MILLISECONDS)
                .build();

        // Uses the application context, so the networking library holds no reference to any
        // activity.
        AndroidNetworking.initialize(getApplicationContext(), okHttpClient);

        AndroidNetworking.enableLogging(OKHTTP_CLIENT_LOGGING_LEVEL);
    }

    /* Getters: */
    public static App getInstance() {return instance;}
    public Context getContext() {return context;}
    public Activity getCurrentActivity() {return currentActivity;}
    public String getDataDirPath() {return dataDirPath;}
    public DeviceInfo getDeviceInfo() {return deviceInfo;}
    public Downloader getDownloader() {return downloader;}
    /**
     * Encodes the stored username and password through MainUtil.encodeBasicAuth on each call, so
     * it reflects the latest setter values.
     */
    public String getEncodeBasicAuth()
    {
        return MainUtil.encodeBasicAuth(prefsServerAuthUsername, prefsServerAuthPassword);
    }
    /**
     * A null or "" overlay falls back to "overlay.png"; any other value is returned unchanged.
     */
    public String getImageOverlay() {
        return (imageOverlay != null && !imageOverlay.equals("")) ? imageOverlay : ASSET_DEFAULT_OVERLAY_IMAGE;
    }
    public String getMediaFilesDirPath() {return mediaFilesDirPath;}
    public PlayList getPlayList() {return playList;}
    public PlayerActivity getPlayerActivity() {return playerActivity;}
    public long getPrefsActivityPeriod1Start() {
        return prefsActivityPeriod1Start;
    }
    public long getPrefsActivityPeriod1Stop() {
        return prefsActivityPeriod1Stop;
    }
    public long getPrefsActivityPeriod2Start() {
        return prefsActivityPeriod2Start;
    }
    public long getPrefsActivityPeriod2Stop() {
        return prefsActivityPeriod2Stop;
    }
    public long getPrefsActivityPeriod3Start() {
        return prefsActivityPeriod3Start;
    }
    public long getPrefsActivityPeriod3Stop() {
        return prefsActivityPeriod3Stop;
    }
    public String getPrefsDeviceDescription() {return prefsDeviceDescription;}
    public String getPrefsDeviceName() {return prefsDeviceName;}
    public int getPrefsOkhttpClientTimeout() {return prefsOkhttpClientTimeout;}
    public int getPrefsScheduleDeleteUnusedTracksOlderThanDays() {
        return prefsScheduleDeleteUnusedTracksOlderThanDays;
    }
    public long getPrefsScheduleTime() {
        return prefsScheduleTime;
    }
    public String getPrefsServerAuthPassword() {return prefsServerAuthPassword;}
    public String getPrefsServerAuthUsername() {return prefsServerAuthUsername;}
    public String getPrefsServerEndpoint() {
        return String.format("%s/api", getPrefsServerUrl());
    }
    /**
     * Joins the address and port with a colon. Before setPrefsServerPort runs, the port is 0.
     */
    public String getPrefsServerUrl() {
        return String.format("%s:%s", prefsServerAddress, prefsServerPort);
    }
    public String getPrefsWsServerEndpoint() {
        return String.format("%s:%s/%s", prefsServerAddress.replace("http://", "ws://").replace("https://", "wss://"), prefsServerPort, WEBSOCKET_ENDPOINT_PATH);
    }
    public RestGateway getRestGateway() {return restGateway;}
    public boolean isAlreadyConnectedFirstTimeToServerWs() {return alreadyConnectedFirstTimeToServerWs;}
    public boolean isConnectedToInternet() {
        return connectedToInternet;
    }
    public boolean isConnectedToServer() {return connectedToServer;}
    public boolean isPlayListDownloaded() {return playListDownloaded;}
    public boolean isPrefsActivityPeriod1Enabled() {
        return prefsActivityPeriod1Enabled;
    }
    public boolean isPrefsActivityPeriod2Enabled() {
        return prefsActivityPeriod2Enabled;
    }
    public boolean isPrefsActivityPeriod3Enabled() {
        return prefsActivityPeriod3Enabled;
    }
    public boolean isPrefsAppDebugMode() {return prefsAppDebugMode;}
    public boolean isPrefsAppDeleteNonUsedTracks() {return prefsAppDeleteNonUsedTracks;}
    public boolean isPrefsAppOfflineMode() {return prefsAppOfflineMode;}
    public boolean isPrefsAppShuffleMode() {return prefsAppShuffleMode;}
    public boolean isPrefsAppStartOnBoot() {return prefsAppStartOnBoot;}
    public boolean isPrefsAppStartPlaying() {return prefsAppStartPlaying;}
    public boolean isPrefsAppSynchronizePlaylistOnLastTrack() {return prefsAppSynchronizePlaylistOnLastTrack;}
    public boolean isPrefsScheduleDeleteUnusedTracks() {return prefsScheduleDeleteUnusedTracks;}
    public boolean isPrefsScheduleRebootDevice() {return prefsScheduleRebootDevice;}
    public boolean isPrefsScheduleReloadPlaylist() {return prefsScheduleReloadPlaylist;}
    public boolean isPrefsScheduleTimeEnabled() {
        return prefsScheduleTimeEnabled;
    }
    public boolean isPrefsServerCredentialsValid() {return prefsServerCredentialsValid;}


    /* Setters: */
    public void setActivity(PlayerActivity playerActivity)
    {
        // Also passes the same activity to the downloader as its context, so both refer to the
        // current player screen.
        this.playerActivity = playerActivity;

        this.downloader.setContext(playerActivity);
    }
    public void setAlreadyConnectedFirstTimeToServerWs(boolean alreadyConnectedFirstTimeToServerWs) {
        this.alreadyConnectedFirstTimeToServerWs = alreadyConnectedFirstTimeToServerWs;
    }
    public void setConnectedToInternet(boolean connectedToInternet) {
        this.connectedToInternet = connectedToInternet;
    }
    public void setConnectedToServer(boolean connectedToServer) {
        this.connectedToServer = connectedToServer;
    }
    /**
     * dataDirPath is always the app data directory plus "/files"; a data directory
     * "/data/data/pkg" gives "/data/data/pkg/files". The media directory is the public external
     * "RalvaVia" directory when USE_EXTERNAL_STORAGE is true, which it is here, and otherwise the
     * same path as dataDirPath.
     */
    public void setContext(Context context) {
        this.context            = context;
        this.dataDirPath        = String.format("%s/%s", context.getApplicationInfo().dataDir, PATH_DOWNLOAD_FILES);
        if (USE_EXTERNAL_STORAGE)
            mediaFilesDirPath     = Environment.getExternalStoragePublicDirectory(EXTERNAL_PATH_DIRECTORY).getAbsolutePath();
        else
            mediaFilesDirPath     = String.format("%s/%s", context.getApplicationInfo().dataDir, PATH_DOWNLOAD_FILES);

        Log.d(TAG, String.format("mediaFilesDirPath: %s", mediaFilesDirPath));

    }
    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
    public void setImageOverlay(String imageOverlay) {
        this.imageOverlay = imageOverlay;
    }
    public void setPlayList(PlayList playList) {this.playList = playList;}
    public void setPlayListDownloaded(boolean playListDownloaded) {this.playListDownloaded = playListDownloaded;}
    public void setPrefsActivityPeriod1Enabled(boolean prefsActivityPeriod1Enabled) {
        this.prefsActivityPeriod1Enabled = prefsActivityPeriod1Enabled;
    }
    public void setPrefsActivityPeriod1Start(long prefsActivityPeriod1Start) {
        this.prefsActivityPeriod1Start = prefsActivityPeriod1Start;
    }
    public void setPrefsActivityPeriod1Stop(long prefsActivityPeriod1Stop) {
        this.prefsActivityPeriod1Stop = prefsActivityPeriod1Stop;
    }
    public void setPrefsActivityPeriod2Enabled(boolean prefsActivityPeriod2Enabled) {
        this.prefsActivityPeriod2Enabled = prefsActivityPeriod2Enabled;
    }
    public void setPrefsActivityPeriod2Start(long prefsActivityPeriod2Start) {
        this.prefsActivityPeriod2Start = prefsActivityPeriod2Start;
    }
    public void setPrefsActivityPeriod2Stop(long prefsActivityPeriod2Stop) {
        this.prefsActivityPeriod2Stop = prefsActivityPeriod2Stop;
    }
    public void setPrefsActivityPeriod3Enabled(boolean prefsActivityPeriod3Enabled) {
        this.prefsActivityPeriod3Enabled = prefsActivityPeriod3Enabled;
    }
    public void setPrefsActivityPeriod3Start(long prefsActivityPeriod3Start) {
        this.prefsActivityPeriod3Start = prefsActivityPeriod3Start;
    }
    public void setPrefsActivityPeriod3Stop(long prefsActivityPeriod3Stop) {
        this.prefsActivityPeriod3Stop = prefsActivityPeriod3Stop;
    }
    public void setPrefsAppDebugMode(boolean prefsAppDebugMode) {
        this.prefsAppDebugMode = prefsAppDebugMode;
    }
    public void setPrefsAppDeleteNonUsedTracks(boolean prefsAppDeleteNonUsedTracks) {
        this.prefsAppDeleteNonUsedTracks = prefsAppDeleteNonUsedTracks;
    }
    public void setPrefsAppOfflineMode(boolean prefsAppOfflineMode) {
        this.prefsAppOfflineMode = prefsAppOfflineMode;
    }
    public void setPrefsAppShuffleMode(boolean prefsAppShuffleMode) {
        this.prefsAppShuffleMode = prefsAppShuffleMode;
    }
    public void setPrefsAppStartOnBoot(boolean prefsAppStartOnBoot) {
        this.prefsAppStartOnBoot = prefsAppStartOnBoot;
    }
    public void setPrefsAppStartPlaying(boolean prefsAppStartPlaying) {
        this.prefsAppStartPlaying = prefsAppStartPlaying;
    }
    public void setPrefsAppSynchronizePlaylistOnLastTrack(boolean prefsAppSynchronizePlaylistOnLastTrack) {
        this.prefsAppSynchronizePlaylistOnLastTrack = prefsAppSynchronizePlaylistOnLastTrack;
    }
    public void setPrefsDeviceDescription(String prefsDeviceDescription) {
        this.prefsDeviceDescription = prefsDeviceDescription;
    }
    public void setPrefsDeviceName(String prefsDeviceName) {
        this.prefsDeviceName = prefsDeviceName;
    }
    /**
     * Each call rebuilds and reinstalls the networking client, so the new timeout applies to
     * requests made after the call.
     */
    public void setPrefsOkhttpClientTimeout(int prefsOkhttpClientTimeout) {
        this.prefsOkhttpClientTimeout = prefsOkhttpClientTimeout;

        // Update the AndroidNetworking okhttpClient timeout parameter
        configureOkHttpClient();
    }
    public void setPrefsScheduleDeleteUnusedTracks(boolean prefsScheduleDeleteUnusedTracks) {
        this.prefsScheduleDeleteUnusedTracks = prefsScheduleDeleteUnusedTracks;
    }
    public void setPrefsScheduleDeleteUnusedTracksOlderThanDays(int prefsScheduleDeleteUnusedTracksOlderThanDays) {
        this.prefsScheduleDeleteUnusedTracksOlderThanDays = prefsScheduleDeleteUnusedTracksOlderThanDays;
    }
    public void setPrefsScheduleRebootDevice(boolean prefsScheduleRebootDevice) {
        this.prefsScheduleRebootDevice = prefsScheduleRebootDevice;
    }
    public void setPrefsScheduleReloadPlaylist(boolean prefsScheduleReloadPlaylist) {
        this.prefsScheduleReloadPlaylist = prefsScheduleReloadPlaylist;
    }
    public void setPrefsScheduleTime(long prefsScheduleTime) {
        this.prefsScheduleTime = prefsScheduleTime;
    }
    public void setPrefsScheduleTimeEnabled(boolean prefsScheduleTimeEnabled) {
        this.prefsScheduleTimeEnabled = prefsScheduleTimeEnabled;
    }
    /**
     * Only stores the value. The preferences screen then calls NetworkUtil.setConnectedToServer to
     * refresh the connection flag.
     */
    public void setPrefsServerAddress(String prefsServerAddress) {
        this.prefsServerAddress = prefsServerAddress;
    }
    public void setPrefsServerAuthPassword(String prefsServerAuthPassword) {
        this.prefsServerAuthPassword = prefsServerAuthPassword;
    }
    public void setPrefsServerAuthUsername(String prefsServerAuthUsername) {
        this.prefsServerAuthUsername = prefsServerAuthUsername;
    }
    public void setPrefsServerCredentialsValid(boolean prefsServerCredentialsValid) {this.prefsServerCredentialsValid = prefsServerCredentialsValid;}
    /**
     * The preferences screen passes only a value that parsed with Integer.parseInt. A bad entry is
     * replaced by the default text, and the listener fires again with it.
     */
    public void setPrefsServerPort(int prefsServerPort) {
        this.prefsServerPort = prefsServerPort;
    } // end setPrefsServerPort

} // end App Class
/**********************************************************************************************************************/
