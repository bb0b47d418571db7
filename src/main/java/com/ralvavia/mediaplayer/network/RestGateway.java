/*
 * Issues authenticated REST calls to a configured server through the AndroidNetworking library and
 * acts on the replies through the shared App object. Each request builds its URL from the server
 * endpoint preference, sends the Basic Authorization value from App, and uses the same tag and
 * priority. The playlist fetch saves the list to a file and then starts a download, restarts the
 * player with the current playlist, or sends the user to settings when the list is empty. The
 * device-info post reads an overlay image name from the reply and downloads that image. setApp
 * must run before any request, because each method reads mApp.
 */
package com.ralvavia.mediaplayer.network;

import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.ParsedRequestListener;
import com.ralvavia.mediaplayer.R;
import com.ralvavia.mediaplayer.app.App;
import com.ralvavia.mediaplayer.dialog.DialogRequestConfirmation;
import com.ralvavia.mediaplayer.domain.Audit;
import com.ralvavia.mediaplayer.domain.DeviceInfo;
import com.ralvavia.mediaplayer.domain.PlayListItem;
import com.ralvavia.mediaplayer.domain.Role;
import com.ralvavia.mediaplayer.domain.User;
import com.ralvavia.mediaplayer.enumerable.AuditType;
import com.ralvavia.mediaplayer.object.PlayList;
import com.ralvavia.mediaplayer.util.AuditUtil;
import com.ralvavia.mediaplayer.util.MainUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RestGateway {

    /**
     * Supplies preferences, paths, device info, the downloader and the activities. It stays null
     * until setApp is called, so a request made earlier throws NullPointerException.
     */
    private App mApp;

    /**
     * Sends a GET to endpoint/playlist/clientId and parses the JSON array into PlayListItem
     * objects. For example, with endpoint E and client id C the URL is E/playlist/C. The listener
     * runs asynchronously, so this method returns before any playlist work is done.
     */
    public void getPlayList() {

        AndroidNetworking.get(
                String.format(
                        "%s/%s/%s",
                        mApp.getPrefsServerEndpoint(),
                        "playlist",
                        mApp.getDeviceInfo().getClientId()))
                .addHeaders("Authorization", mApp.getEncodeBasicAuth())
                .setTag("VideoServiceProject")
                .setPriority(App.OKHTTP_CLIENT_DEFAULT_PRIORITY)
                .build()
                .getAsObjectList(PlayListItem.class, new ParsedRequestListener<List<PlayListItem>>() {
                    @Override
                    public void onResponse(List<PlayListItem> items) {
                        if (items != null) {
                            // The list is written to playlist.json before any comparison. The file
                            // therefore matches the server reply even when the reply is empty or
                            // unchanged.
                            PlayList playList = new PlayList(items, mApp.getMediaFilesDirPath());
                            playList.saveToFile(mApp.getApplicationContext(), "playlist.json");

                            // The audit is sent only while connected and not in offline mode.
                            if (mApp.isConnectedToServer() && !mApp.isPrefsAppOfflineMode()) {
                                AuditUtil.clientSharedAudit(mApp.getRestGateway(), mApp.getDeviceInfo(), AuditType.CLIENT_RELOADED_PLAYLIST);
                            }

                            // A missing current playlist counts as modified. Otherwise List.equals
                            // compares the items in order, using PlayListItem's own equals.
                            boolean isPlaylistModified =
                                    mApp.getPlayList() == null ||
                                            !mApp.getPlayList().getItems().equals(playList.getItems());

                            if (!items.isEmpty()) {
                                if (isPlaylistModified) {
                                    // A changed, non-empty list goes to the downloader. This
                                    // branch does not call setPlayList itself.
                                    mApp.getDownloader().downloadPlayList(playList, mApp.getMediaFilesDirPath());

                                } else {
                                    // The toast appears only in debug mode, but the player is
                                    // restarted either way.
                                    String message = mApp.getApplicationContext().getResources().getString(R.string.message_playlist_synchronized_but_not_changed);
                                    if (mApp.isPrefsAppDebugMode()) {
                                        MainUtil.showToast(mApp.getApplicationContext(), mApp.getPlayerActivity(), message);
                                    }

                                    // Playback restarts with the playlist already held by App, not
                                    // with the newly parsed object, which holds equal items.
                                    mApp.getPlayerActivity().initializePlayer(mApp.getPlayList());
                                }
                            } else {
                                // The empty list is stored first, so the next fetch compares
                                // against an empty list instead of a stale one.
                                mApp.setPlayList(playList);
                                sharedEmptyPlayList();
                            }

                        } else {
                            // A null reply is ignored while a playlist is already downloaded, so
                            // playback continues. Without one, it is treated like an empty list.
                            if (mApp.isPlayListDownloaded()) {
                                return;
                            }

                            sharedEmptyPlayList();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        String errorDetailMessage;

                        // A parse failure is reported by its detail text. Otherwise the server's
                        // error body is preferred, then the message of the cause, then the detail.
                        if (anError.getErrorDetail().equals("parseError")) {
                            errorDetailMessage = anError.getErrorDetail();

                        } else if (anError.getErrorBody() != null) {
                            errorDetailMessage = anError.getErrorBody();

                        } else {
                            errorDetailMessage = (anError.getCause() != null) ? anError.getCause().getLocalizedMessage() : anError.getErrorDetail();
                        }

                        // Newlines are removed so the whole error fits on one log line. The same
                        // text is also shown to the user in a dialog on the current activity.
                        Log.e("VideoServiceProject", String.format("onError: [%s]", errorDetailMessage.replace("\n", "").trim()));

                        String message = String.format(mApp.getApplicationContext().getString(R.string.error_rest_gateway_communication_error), errorDetailMessage.replace("\n", ""));
                        new DialogRequestConfirmation(mApp).show(mApp.getCurrentActivity(), message);
                    }

                    // Shared by the empty-list case and the null-reply case when nothing is
                    // downloaded. It tells the user the playlist is invalid and opens the settings
                    // screen.
                    private void sharedEmptyPlayList() {
                        Log.d("VideoServiceProject", "Empty PlayList Detected!");

                        mApp.getPlayerActivity().showSharedToastInvalidPlayList();
                        mApp.getPlayerActivity().showSettingsActivity();
                    }
                });
    }

    /**
     * Sends a GET to endpoint/user/userName and parses the reply into a User. The result is only
     * logged and is not stored.
     */
    public void getUser(final String userName) {

        AndroidNetworking.get(
                String.format(
                        "%s/%s/%s",
                        mApp.getPrefsServerEndpoint(),
                        "user",
                        userName))
                .addHeaders("Authorization", mApp.getEncodeBasicAuth())
                .setTag("VideoServiceProject")
                .setPriority(App.OKHTTP_CLIENT_DEFAULT_PRIORITY)
                .build()
                .getAsObject(User.class, new ParsedRequestListener<User>() {
                    @Override
                    public void onResponse(User user) {
                        if (user != null) {
                            Log.d("VideoServiceProject", String.format("className: [%s]", user.getClass().getName()));
                            Log.d("VideoServiceProject", String.format("userName: [%s]", user.getUsername()));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Only the error detail is logged; no dialog is shown, unlike the playlist
                        // failure.
                        Log.e("VideoServiceProject", String.format("onError: [%s]", anError.getErrorDetail()));
                    }
                });
    }

    /**
     * Sends a GET to endpoint/user and parses a list of User objects. Only the first user's name
     * and role authorities are logged.
     */
    public void getUsers() {

        AndroidNetworking.get(
                String.format(
                        "%s/%s",
                        mApp.getPrefsServerEndpoint(),
                        "user"))
                .addHeaders("Authorization", mApp.getEncodeBasicAuth())
                .setTag("VideoServiceProject")
                .setPriority(App.OKHTTP_CLIENT_DEFAULT_PRIORITY)
                .build()
                .getAsObjectList(User.class, new ParsedRequestListener<List<User>>() {
                    @Override
                    public void onResponse(List<User> users) {
                        if (users != null) {
                            Log.d("VideoServiceProject", String.format("className: [%s]", users.getClass().getName()));

                            // Reads element 0, so an empty list throws IndexOutOfBoundsException
                            // inside the callback.
                            User user = users.get(0);
                            Log.d("VideoServiceProject", String.format("userName: [%s]", user.getUsername()));

                            for (Role role : user.getRoles()) {
                                Log.d("VideoServiceProject", String.format("  Role(s): [%s]", role.getAuthority()));
                            }

                            user = users.get(0);
                            Log.d("VideoServiceProject", String.format("userName: [%s]", user.getUsername()));

                            for (Role role : user.getRoles()) {
                                Log.d("VideoServiceProject", String.format("  Role(s): [%s]", role.getAuthority()));
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.e("VideoServiceProject", String.format("onError: [%s]", anError.getErrorDetail()));
                    }
                });
    }

    /**
     * Serializes the audit as the JSON body of a POST to endpoint/audit. The reply is only logged,
     * and a failure is logged without a retry.
     */
    public void sendAudit(Audit audit) {

        AndroidNetworking.post(
                String.format(
                        "%s/%s",
                        mApp.getPrefsServerEndpoint(),
                        "audit"))
                .addHeaders("Authorization", mApp.getEncodeBasicAuth())
                .addApplicationJsonBody(audit)
                .setTag("VideoServiceProject")
                .setPriority(App.OKHTTP_CLIENT_DEFAULT_PRIORITY)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            Log.d("VideoServiceProject", String.format("sendAudit response: [%s]", response));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.e("VideoServiceProject", String.format("sendAudit onError: [%s]", anError.getErrorDetail()));
                    }
                });
    }

    /**
     * POSTs the device info as JSON to endpoint/device. The reply's imageOverlay field chooses
     * which overlay image is downloaded afterwards.
     */
    public void sendDeviceInfo(DeviceInfo deviceInfo) {

        AndroidNetworking.post(String.format("%s/%s", mApp.getPrefsServerEndpoint(), "device"))
                .addHeaders("Authorization", mApp.getEncodeBasicAuth())
                .addApplicationJsonBody(deviceInfo)
                .setTag("VideoServiceProject")
                .setPriority(App.OKHTTP_CLIENT_DEFAULT_PRIORITY)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            Log.d("VideoServiceProject", String.format("sendDeviceInfo response: [%s]", response));

                            try {
                                // A missing key, a JSON null, an empty string, and the literal
                                // text "null" all fall back to overlay.png. The literal check
                                // matters because org.json's getString returns "null" for a JSON
                                // null value.
                                if (response.isNull("imageOverlay") ||
                                        response.getString("imageOverlay") == null ||
                                        response.getString("imageOverlay").equals("") ||
                                        response.getString("imageOverlay").equals("null")) {

                                    mApp.setImageOverlay("overlay.png");

                                } else {
                                    mApp.setImageOverlay(response.getString("imageOverlay"));
                                }

                                // The download URL uses the server URL preference, not the
                                // endpoint preference. For example, with server URL S and overlay
                                // name logo.png, the file is fetched from S/downloads/logo.png.
                                String remoteFilePath = String.format("%s/%s/%s", mApp.getPrefsServerUrl(), "downloads", mApp.getImageOverlay());

                                // Whatever the remote name is, the file is saved locally as
                                // overlay.png in the media directory. The player activity's
                                // overlay target is passed in, presumably so it can show the
                                // image.
                                Downloader.downloadFile(mApp, mApp.getPlayerActivity().getImageOverlay(), remoteFilePath, mApp.getMediaFilesDirPath(), "overlay.png");

                            } catch (JSONException ex) { ex.printStackTrace(); }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.e("VideoServiceProject", String.format("onError: [%s]", anError.getErrorDetail()));
                    }
                });
    }

    /**
     * Must be called once, before any request method, because each request reads mApp.
     */
    public void setApp(App app) {

        mApp = app;
    }
}
