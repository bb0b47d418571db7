/*
 * Runs the WebSocket client against ContentServer directly, serving src/test/media itself. It
 * checks that a message queued with sendOnOpen is sent once the socket opens, that a pushed
 * reload-playlist event reaches its handler, and that stopping the server reports closing and then
 * reconnecting.
 */
package com.ralvavia.mediaplayer.network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import contentserver.ContentServer;
import okhttp3.Credentials;

import static com.ralvavia.mediaplayer.PlayerTestBase.pumpUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WebSocketClientTest {

    @Test
    public void deliversPushedEventsSendsHeldMessagesAndReportsClosing() throws Exception {
        ContentServer server = new ContentServer(new File("src/test/media"), "player", "secret");
        server.start(0);
        List<String> events = new ArrayList<>();
        // Basic credentials and a clientId header go on the upgrade request, with a ping every
        // second.
        WebSocketClient client = WebSocketClient.Builder.with("ws://localhost:" + server.getPort() + "/websocket")
                .addHeader("Authorization", Credentials.basic("player", "secret"))
                .addHeader("clientId", "abc123")
                .setPingInterval(1000, TimeUnit.MILLISECONDS)
                .build()
                .connect();
        client.onEvent("open", message -> events.add("open"));
        client.onEvent("closed", message -> events.add("closed"));
        client.onEvent("reconnecting", message -> events.add("reconnecting"));
        client.onEventResponse("reload-playlist", (event, data) -> events.add(event + " " + data));
        // The message is queued now and sent after open, and exactly one such message must reach
        // the server.
        client.sendOnOpen("hello", "{\"a\":1}");

        pumpUntil(() -> events.contains("open") && server.messages.size() == 1);
        // The data is sent as an escaped JSON string inside the envelope, not as a nested object.
        assertEquals("{\"event\":\"hello\",\"data\":\"{\\\"a\\\":1}\"}", server.messages.get(0));

        server.pushReloadPlaylist();
        // The event's data carries back the clientId sent in the header.
        pumpUntil(() -> events.contains("reload-playlist {\"clientId\":\"abc123\"}"));

        server.stop();
        pumpUntil(() -> events.contains("closed"));
        client.connect();
        // Asserted without pumping, so connecting again on a closed client reports reconnecting at
        // once.
        assertTrue(events.contains("reconnecting"));
    }
}
