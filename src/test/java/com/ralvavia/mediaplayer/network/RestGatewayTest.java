/*
 * Checks the messages and actions shown for each outcome of a playlist request. An unparsable
 * reply and a stopped server each give an alert, an unchanged playlist reloads without
 * downloading, and an empty one gives a toast and opens settings.
 */
package com.ralvavia.mediaplayer.network;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.ralvavia.mediaplayer.PlayerActivity;
import com.ralvavia.mediaplayer.PlayerTestBase;
import com.ralvavia.mediaplayer.PreferencesActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import okhttp3.mockwebserver.MockResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RestGatewayTest extends PlayerTestBase {

    private String dialogMessage() {
        // ProgressDialog is an AlertDialog too, so it is skipped in order to wait for the actual
        // alert.
        pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void unreadableReplyIsReportedAsParseError() {
        // Only replies under /api/playlist/ are replaced; downloads and other calls stay normal.
        server.fault = request -> request.getPath().startsWith("/api/playlist/") ? new MockResponse().setBody("not json") : null;
        launch();
        assertEquals("The server could not be reached: parseError. Try again?", dialogMessage());
    }

    @Test
    public void serverGoneDownIsReportedByItsCause() throws Exception {
        PlayerActivity activity = launchPlaying();
        server.stop();
        activity.getPlayList();
        String message = dialogMessage();
        // The connection failure's own text is part of the message.
        assertTrue(message, message.startsWith("The server could not be reached: Failed to connect to localhost"));
    }

    @Test
    public void unchangedPlaylistRestartsThePlayerWithoutDownloading() {
        PlayerActivity activity = launchPlaying();
        activity.getPlayList();
        // The test waits for the second reload audit, the one that follows the explicit
        // getPlayList.
        pumpUntil(() -> server.audits("CLIENT_RELOADED_PLAYLIST") == 2);
        // Extra looper time, so that a late download would have happened before the count is
        // taken.
        pump(500);
        // The prefix covers both clips, so two requests means neither clip was fetched again after
        // launch.
        assertEquals(2, server.count("GET /downloads/clip"));
        assertTrue(player(activity).isPlaying());
    }

    @Test
    public void emptyPlaylistWarnsAndOpensSettings() {
        // Every clip is deleted before launch, so the server has nothing to list.
        for (File file : media.listFiles()) assertTrue(file.delete());
        PlayerActivity activity = launch();
        pumpUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The playlist of user player is empty or invalid.", ShadowToast.getTextOfLatestToast());
        // Settings must be the next activity started.
        assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
