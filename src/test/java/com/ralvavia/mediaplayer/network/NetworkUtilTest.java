/*
 * Checks that NetworkUtil treats a server that answers as reachable even when the credentials are
 * wrong, and that stopping it clears the server flag but not the internet flag.
 */
package com.ralvavia.mediaplayer.network;

import com.ralvavia.mediaplayer.PlayerTestBase;
import com.ralvavia.mediaplayer.util.NetworkUtil;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NetworkUtilTest extends PlayerTestBase {

    @Test
    public void serverIsReachableWhileItAnswersEvenUnauthorised() throws Exception {
        launch();
        NetworkUtil.setConnectedToServer(app);
        assertTrue(app.isConnectedToInternet() && app.isConnectedToServer());

        // Only the password changes; the server still answers, so it still counts as reachable.
        app.setPrefsServerAuthPassword("wrong");
        assertTrue(NetworkUtil.isServerReachable(app, app.getPrefsServerEndpoint()));

        server.stop();
        // The flags are recomputed after the stop, and only the server one changes.
        NetworkUtil.setConnectedToServer(app);
        assertTrue(app.isConnectedToInternet());
        assertFalse(app.isConnectedToServer());
    }
}
