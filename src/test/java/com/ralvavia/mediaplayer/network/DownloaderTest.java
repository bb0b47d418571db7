/*
 * Checks that a download whose content is corrupt is retried. The retry must show in the progress
 * dialog, and the stored file must match the source clip by MD5.
 */
package com.ralvavia.mediaplayer.network;

import android.app.ProgressDialog;

import com.ralvavia.mediaplayer.PlayerTestBase;
import com.ralvavia.mediaplayer.util.MainUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.mockwebserver.MockResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloaderTest extends PlayerTestBase {

    @Test
    public void corruptDownloadIsDiscardedAndRetried() {
        AtomicBoolean corrupted = new AtomicBoolean();
        // compareAndSet succeeds only for the first request of clip1. That request gets "corrupt"
        // as its body, and every later one gets the real file.
        server.fault = request -> request.getPath().equals("/downloads/clip1.mp4") && corrupted.compareAndSet(false, true)
                ? new MockResponse().setBody("corrupt") : null;
        launch();

        pumpUntil(() -> ShadowAlertDialog.getLatestDialog() != null
                && String.valueOf(shadowOf((ProgressDialog) ShadowAlertDialog.getLatestDialog()).getMessage()).endsWith(".mp4\nRetry #2"));
        pumpUntil(() -> app.isPlayListDownloaded());

        // Two requests: the corrupt one and the retry.
        assertEquals(2, server.count("GET /downloads/clip1.mp4"));
        String clip1 = app.getPlayList().getItems().get(0).getFilePath();
        assertTrue(MainUtil.fileToMD5(new File(media, "clip1.mp4").getPath()).equals(MainUtil.fileToMD5(clip1)));
    }
}
