/*
 * Stand-in for the Fast Android Networking library, which no registry here serves: a small
 * replacement on OkHttp with only the members this app calls.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.ParsedRequestListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One request, run on OkHttp's threads; every listener is called on the main thread.
 */
public class ANRequest {

    private static final Gson      GSON = new Gson();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final Request request;
    private final String  dirPath;
    private final String  fileName;
    private DownloadProgressListener downloadProgressListener;

    private interface Parser<T> {
        T parse(String body) throws Exception;
    }

    public static class Builder {
        private final Request.Builder request = new Request.Builder();
        private final String method;
        private final String dirPath;
        private final String fileName;
        private RequestBody body;

        public Builder(String method, String url, String dirPath, String fileName) {
            this.method   = method;
            this.dirPath  = dirPath;
            this.fileName = fileName;
            request.url(url);
        }

        public Builder addHeaders(String name, String value) {
            request.addHeader(name, value);
            return this;
        }

        public Builder addApplicationJsonBody(Object object) {
            body = RequestBody.create(GSON.toJson(object), JSON);
            return this;
        }

        /**
         * Priority is ignored in this stub, while the library uses it to order the requests
         * waiting in its queue.
         */
        public Builder setPriority(Priority priority) {
            return this;
        }

        public Builder setTag(Object tag) {
            request.tag(tag);
            return this;
        }

        public ANRequest build() {
            if (body == null && method.equals("POST")) body = RequestBody.create(new byte[0]);
            return new ANRequest(request.method(method, body).build(), dirPath, fileName);
        }
    }

    private ANRequest(Request request, String dirPath, String fileName) {
        this.request  = request;
        this.dirPath  = dirPath;
        this.fileName = fileName;
    }

    private static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static void deliverError(ParsedRequestListener<?> listener, ANError error) {
        onMainThread(() -> listener.onError(error));
    }

    /**
     * Reads the whole reply: an error status, an unreachable server or an unreadable body go to
     * onError, anything else is parsed and handed to onResponse.
     */
    private <T> void execute(final Parser<T> parser, final ParsedRequestListener<T> listener) {
        AndroidNetworking.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(listener, new ANError(ANError.CONNECTION_ERROR, 0, null, e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                String text;
                try (ResponseBody body = response.body()) {
                    text = body.string();
                } catch (IOException e) {
                    deliverError(listener, new ANError(ANError.CONNECTION_ERROR, response.code(), null, e));
                    return;
                }
                if (!response.isSuccessful()) {
                    deliverError(listener, new ANError(ANError.RESPONSE_FROM_SERVER_ERROR, response.code(), text, null));
                    return;
                }
                final T result;
                try {
                    result = parser.parse(text);
                } catch (Exception e) {
                    deliverError(listener, new ANError(ANError.PARSE_ERROR, response.code(), null, e));
                    return;
                }
                onMainThread(() -> listener.onResponse(result));
            }
        });
    }

    public <T> void getAsObject(final Class<T> objectClass, ParsedRequestListener<T> listener) {
        execute(body -> GSON.fromJson(body, objectClass), listener);
    }

    public <T> void getAsObjectList(final Class<T> objectClass, ParsedRequestListener<List<T>> listener) {
        execute(body -> GSON.<List<T>>fromJson(body, TypeToken.getParameterized(List.class, objectClass).getType()), listener);
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        execute(JSONObject::new, new ParsedRequestListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                listener.onResponse(response);
            }

            @Override
            public void onError(ANError anError) {
                listener.onError(anError);
            }
        });
    }

    public ANRequest setDownloadProgressListener(DownloadProgressListener listener) {
        downloadProgressListener = listener;
        return this;
    }

    /**
     * Writes the reply to a part file of its own beside the target, then renames it over the
     * target, so the file only appears whole.
     */
    public void startDownload(final DownloadListener listener) {
        AndroidNetworking.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onMainThread(() -> listener.onError(new ANError(ANError.CONNECTION_ERROR, 0, null, e)));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        ANError error = new ANError(ANError.RESPONSE_FROM_SERVER_ERROR, response.code(), body.string(), null);
                        onMainThread(() -> listener.onError(error));
                        return;
                    }
                    File dir  = new File(dirPath);
                    File file = new File(dir, fileName);
                    dir.mkdirs();
                    File part = File.createTempFile(fileName, ".part", dir);
                    final long total = body.contentLength();
                    long done = 0;
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            done += read;
                            final long bytes = done;
                            if (downloadProgressListener != null) {
                                onMainThread(() -> downloadProgressListener.onProgress(bytes, total));
                            }
                        }
                    }
                    if (!part.renameTo(file)) throw new IOException("Can't write " + file);
                    onMainThread(listener::onDownloadComplete);
                } catch (IOException e) {
                    onMainThread(() -> listener.onError(new ANError(ANError.CONNECTION_ERROR, response.code(), null, e)));
                }
            }
        });
    }
}
