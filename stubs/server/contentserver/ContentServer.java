/*
 * Stand-in for the content server, which commands the players and is not rebuilt here: it serves
 * this app's REST calls, files and WebSocket on localhost from a folder of .mp4 files.
 */
package contentserver;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.Credentials;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Answers, with Basic auth (401 otherwise): GET /api (reachability), POST /api/device (the overlay
 * image's name), GET /api/playlist/{clientId} (the folder's .mp4 files), POST /api/audit (kept in
 * audits), GET /api/user and /api/user/{name}, GET /downloads/{file} and the WebSocket /websocket
 * (what players send there kept in messages).
 */
public class ContentServer extends Dispatcher {

    public static final String OVERLAY_IMAGE = "overlay.png";

    private static final Gson GSON = new Gson();

    public final List<String> audits = Collections.synchronizedList(new ArrayList<>());
    public final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private final Map<WebSocket, String> sockets = Collections.synchronizedMap(new HashMap<>());
    private final MockWebServer server = new MockWebServer();
    private final File mediaDir;
    private final String user;
    private final String credentials;

    public ContentServer(File mediaDir, String user, String password) {
        this.mediaDir = mediaDir;
        this.user = user;
        this.credentials = Credentials.basic(user, password);
        server.setDispatcher(this);
    }

    /** Starts on a free port of localhost, or on the given one. */
    public void start(int port) throws IOException {
        server.start(port);
        log("listening on port %d, serving %s", server.getPort(), mediaDir.getAbsolutePath());
    }

    public int getPort() {
        return server.getPort();
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** Tells every connected player to reload its playlist. */
    public void pushReloadPlaylist() {
        synchronized (sockets) {
            for (Map.Entry<WebSocket, String> socket : sockets.entrySet()) {
                String data = GSON.toJson(Collections.singletonMap("clientId", socket.getValue()));
                socket.getKey().send(GSON.toJson(Map.of("event", "reload-playlist", "data", data)));
                log("pushed reload-playlist to %s", socket.getValue());
            }
        }
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        if (!credentials.equals(request.getHeader("Authorization"))) {
            log("%s %s: 401", request.getMethod(), path);
            return new MockResponse().setResponseCode(401).setBody("{\"error\":\"Unauthorized\"}");
        }
        try {
            if (path.equals("/websocket")) {
                return new MockResponse().withWebSocketUpgrade(new Socket(request.getHeader("clientId")));
            } else if (path.equals("/api") || path.equals("/api/")) {
                return json("{\"status\":\"up\"}");
            } else if (path.equals("/api/device")) {
                log("device: %s", request.getBody().readUtf8());
                return json(GSON.toJson(Collections.singletonMap("imageOverlay", OVERLAY_IMAGE)));
            } else if (path.startsWith("/api/playlist/")) {
                return json(GSON.toJson(playList(request)));
            } else if (path.equals("/api/audit")) {
                String audit = request.getBody().readUtf8();
                audits.add(audit);
                log("audit: %s", audit);
                return json(audit);
            } else if (path.equals("/api/user")) {
                return json(GSON.toJson(Collections.singletonList(userOf())));
            } else if (path.equals("/api/user/" + user)) {
                return json(GSON.toJson(userOf()));
            } else if (path.startsWith("/downloads/")) {
                return download(path.substring("/downloads/".length()));
            }
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
        return new MockResponse().setResponseCode(404);
    }

    private List<Map<String, Object>> playList(RecordedRequest request) throws IOException {
        File[] files = mediaDir.listFiles((dir, name) -> name.endsWith(".mp4"));
        List<Map<String, Object>> items = new ArrayList<>();
        if (files == null) return items;
        Arrays.sort(files);
        for (File file : files) {
            Map<String, Object> item = new HashMap<>();
            item.put("ord", items.size() + 1);
            item.put("fileUuid", UUID.nameUUIDFromBytes(file.getName().getBytes()).toString());
            item.put("fileName", file.getName());
            item.put("mimeType", "video/mp4");
            item.put("md5", md5(Files.readAllBytes(file.toPath())));
            item.put("url", request.getRequestUrl().resolve("/downloads/" + file.getName()).toString());
            items.add(item);
        }
        log("playlist for %s: %d files", request.getRequestUrl().pathSegments().get(2), items.size());
        return items;
    }

    private Map<String, Object> userOf() {
        return Map.of("uuid", UUID.nameUUIDFromBytes(user.getBytes()).toString(), "username", user,
                "roles", List.of(Map.of("uuid", "1", "authority", "ROLE_PLAYER")));
    }

    private MockResponse download(String name) throws IOException {
        File file = new File(mediaDir, name);
        byte[] bytes;
        if (file.isFile() && file.getParentFile().equals(mediaDir)) {
            bytes = Files.readAllBytes(file.toPath());
        } else if (name.equals(OVERLAY_IMAGE)) {
            try (InputStream in = ContentServer.class.getResourceAsStream("/" + OVERLAY_IMAGE)) {
                bytes = in.readAllBytes();
            }
        } else {
            return new MockResponse().setResponseCode(404);
        }
        log("download %s: %d bytes", name, bytes.length);
        return new MockResponse().setBody(new Buffer().write(bytes));
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void log(String format, Object... args) {
        System.out.println("ContentServer: " + String.format(format, args));
    }

    private class Socket extends WebSocketListener {
        private final String clientId;

        Socket(String clientId) {
            this.clientId = clientId;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            sockets.put(webSocket, clientId);
            log("websocket open: %s", clientId);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            messages.add(text);
            log("websocket message from %s: %s", clientId, text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, reason);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            sockets.remove(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            sockets.remove(webSocket);
        }
    }
}
