/*
 * Plays the served playlist and checks how it advances. A clip added on the server after launch is
 * downloaded once and played as a third item. In offline mode the cached items play through
 * without any request reaching the server.
 */
package com.ralvavia.mediaplayer.listener;

import com.ralvavia.mediaplayer.PlayerActivity;
import com.ralvavia.mediaplayer.PlayerTestBase;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

public class PlayerEventListenerTest extends PlayerTestBase {

    @Test
    public void changedPlaylistIsFetchedOnTheLastTrackAndPlayed() throws Exception {
        PlayerActivity activity = launchPlaying();
        // clip3 has the same content as clip1 but a new name, so only the playlist change makes it
        // new.
        Files.copy(new File(media, "clip1.mp4").toPath(), new File(media, "clip3.mp4").toPath());

        pumpUntil(() -> player(activity).getCurrentTimeline().getWindowCount() == 3 && player(activity).isPlaying());
        assertEquals(1, server.count("GET /downloads/clip3.mp4"));
        pumpUntil(() -> server.audits("CLIENT_START_PLAY_TRACK") > 0 && player(activity).getCurrentWindowIndex() == 2);
    }

    @Test
    public void offlineModePlaysTheCacheAndSendsNoAudits() {
        PlayerActivity activity = launchPlaying();
        activity.enableOfflineMode();
        // Baseline count; every request after this, audits included, would raise it.
        long requests = server.requests.size();

        activity.getPlayList();
        pumpUntil(() -> player(activity).getCurrentWindowIndex() == 1);
        // Reaching item 1 and then item 0 again shows that the playlist wrapped around while
        // offline.
        pumpUntil(() -> player(activity).getCurrentWindowIndex() == 0);
        assertEquals(requests, server.requests.size());
    }
}
