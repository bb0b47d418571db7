/*
 * Reacts to ExoPlayer events for one playlist: most callbacks only log, while track changes drive
 * auditing and playlist refresh. On each track change it reads the player's current period index
 * and uses it as a position in the app's playlist, reporting that item when the app is online. A
 * loop counter, raised each time index 0 starts, lets a background reload run only on the last
 * track of every second pass. When the app's items then differ from the ones held here, a flag
 * makes the next start of index 0 rebuild the player through the player activity.
 */
package com.ralvavia.mediaplayer.listener;

import android.util.Log;

import com.ralvavia.mediaplayer.app.App;
import com.ralvavia.mediaplayer.enumerable.AuditType;
import com.ralvavia.mediaplayer.object.PlayList;
import com.ralvavia.mediaplayer.util.AuditUtil;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/**
 * Keeps the list the player was built with apart from the app's current list, so the two can be
 * compared after a reload.
 */
public class PlayerEventListener implements Player.EventListener {

    /**
     * Media Player PlayList Loop Counter
     */
    private int mPlayListLoopCounter = 0;

    /**
     * playListChanged property.
     */
    private boolean mPlayListChanged = false;

    /**
     * App Class.
     */
    private App mApp;

    /**
     * Simple Exo Media Player.
     */
    private SimpleExoPlayer mPlayer;

    /**
     * PlayList Object
     */
    private PlayList mPlayList;

    /**
     * Constructor utilizado para instaciar os setters.
     */
    public PlayerEventListener(App app, SimpleExoPlayer player, PlayList playList) {
        this.mApp = app;
        this.mPlayer = player;
        // mPlayList is replaced only when a changed playlist is applied at the start of a pass.
        this.mPlayList = playList;
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Log.d("VideoServiceProject", String.format("onPlaybackParametersChanged: playbackParameters:[%s]", playbackParameters));
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Log.e("VideoServiceProject", String.format("onPlayerError: error:[%s]", error));
    }

    /**
     * Maps each of the four known playback states to a log message; any other value returns before
     * logging.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        String msgPlaybackState = "";

        switch(playbackState) {
            case SimpleExoPlayer.STATE_IDLE:
                msgPlaybackState = "onPlayerStateChanged: IDLE state";
                break;
            case SimpleExoPlayer.STATE_BUFFERING:
                msgPlaybackState = "onPlayerStateChanged: BUFFERING state";
                break;
            case SimpleExoPlayer.STATE_READY:
                msgPlaybackState = "onPlayerStateChanged: READY state";
                break;
            case SimpleExoPlayer.STATE_ENDED:
                msgPlaybackState = "onPlayerStateChanged: ENDED state";
                break;
            default:
                return;
        }
        Log.e("VideoServiceProject", msgPlaybackState);

    }

    @Override
    public void onPositionDiscontinuity(@Player.DiscontinuityReason int reason) {
        Log.d("VideoServiceProject", String.format("onPositionDiscontinuity: reason:[%s]", reason));
    }

    @Override
    public void onRepeatModeChanged(@Player.RepeatMode int repeatMode) {
        Log.d("VideoServiceProject", "onRepeatModeChanged");
    }

    @Override
    public void onSeekProcessed() {
        Log.d("VideoServiceProject", "onSeekProcessed");
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        Log.d("VideoServiceProject", String.format("onShuffleModeEnabledChanged: shuffleModeEnabled:[%s]", shuffleModeEnabled));
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {}

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        // Guards every index lookup below: nothing runs while the app has no playlist or an empty
        // one.
        if (mApp.getPlayList() != null && mApp.getPlayList().getItems() != null && !mApp.getPlayList().getItems().isEmpty()) {
            // Stays 0 if reading the index throws, so that case is handled as a playlist start.
            int period = 0;
            try {
                // Get Player Period
                period = mPlayer.getCurrentPeriodIndex();

                // Get Playing Track
                String track = mApp.getPlayList().getItems().get(period).getFileName();
                Log.d("VideoServiceProject", String.format("onTracksChanged Playing Track #%d: [%s]", period, track));
                // The track is audited only when connected with offline mode off; the
                // playlist-start audit below uses the same test.
                if (mApp.isConnectedToServer() && !mApp.isPrefsAppOfflineMode()) {
                    AuditUtil.clientStartPlayTrack(mApp.getRestGateway(), mApp.getDeviceInfo(),
                            mApp.getPlayList().getItems().get(period));
                }
            } catch (Exception exception) {
                // A failed lookup, such as an index past the app's item count, is printed and the
                // method goes on with the period read so far.
                exception.printStackTrace();
            }

            // Look for PlayList Start
            if (period == 0) {

                // Increment Loop Counter
                ++mPlayListLoopCounter;


                // Audit PlayList Start
                if (mApp.isConnectedToServer() && !mApp.isPrefsAppOfflineMode())    {
                    AuditUtil.clientSharedAudit(mApp.getRestGateway(), mApp.getDeviceInfo(), AuditType.CLIENT_START_PLAYLIST);
                }
            }

            // On each start of index 0, a change flagged during the previous pass is applied: the
            // flag is cleared, mPlayList takes the app's list and the player activity rebuilds the
            // player with it.
            if (period == 0) {
                // Look for Changed Playlist
                if (mPlayListChanged) {

                    // Reset Playlist Changed
                    mPlayListChanged = false;

                    // Refresh New Playlist
                    mPlayList = mApp.getPlayList();

                    // InitializePlayer
                    mApp.getPlayerActivity().initializePlayer(mPlayList);

                }
            }

            // Reload latest PlayList in BackGround
            if (
                    mApp.isPrefsAppSynchronizePlaylistOnLastTrack() && !mApp.isPrefsAppOfflineMode() &&
                    period == mApp.getPlayList().getItems().size() - 1 && mPlayListLoopCounter > 1
                ) {
                // Reset Loop Counter
                mPlayListLoopCounter = 0;

                // Reload PlayList
                Log.d("VideoServiceProject", "onTracksChanged: Reload PlayList in BackGround");
                // Reached only on the last index with sync-on-last-track on, offline mode off and
                // the counter above 1. With 3 items, pass one counts 1 and skips, pass two counts
                // 2, reloads at index 2 and resets to 0, and pass three counts 1 again. A one-item
                // list meets index 0 as both first and last.
                mApp.getRestGateway().getPlayList();

                // Look for Track list Changes
                if (!mPlayList.getItems().equals(mApp.getPlayList().getItems())) {

                    // Items are compared with List equals, so order and each item's equals decide
                    // whether a change is flagged.
                    Log.d("VideoServiceProject", "onTracksChanged playList Changed Detected: [%s]");

                    // Set PlayList Changed
                    mPlayListChanged = true;

                }
            }
        }
    }
}
