/*
 * Downloads a playlist's media files one at a time, checks each against its expected MD5, and
 * starts the player once all are in place. downloadPlayList saves the playlist in the app, queues
 * only items whose local checksum differs, and starts the first download. Each completion callback
 * advances the index and starts the next file, so the queue is walked by chained callbacks, not a
 * loop. Failed or mismatched downloads are retried after ten seconds while a progress dialog shows
 * the attempt number. A static helper fetches a single overlay image without checks.
 */
package com.ralvavia.mediaplayer.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.ralvavia.mediaplayer.R;
import com.ralvavia.mediaplayer.app.App;
import com.ralvavia.mediaplayer.domain.PlayListItem;
import com.ralvavia.mediaplayer.object.PlayList;
import com.ralvavia.mediaplayer.util.MainUtil;

import java.io.File;

/**
 * State shared across callbacks: mDownloadPlayList is the queue, mCurrentFile its zero-based
 * position, mRetryCurrentFile the attempt shown, and mDialog one dialog reused by every file and
 * retry.
 */
public class Downloader {

    /* Reference to the application object */
    App mApp;
    private Activity mActivity;
    private ProgressDialog mDialog;
    private final boolean FORCE_DOWNLOAD = false;
    /**
     * Starts at 1 from the initializer block; 1 means no retry yet, and it is set back to 1 after
     * each accepted file.
     */
    int mRetryCurrentFile;
    int mCurrentFile = 0;
    PlayList mDownloadPlayList;

    /* ******************* */
    /* Constructor Methods */
    /* ******************* */

    {
        // Initialize Object
        mRetryCurrentFile = 1;
    }

    /**
     * Lowercases both checksums before comparing, so case alone never causes a mismatch; a null
     * expected value always gives false.
     */
    final boolean checkMd5(String fileName, String orgMd5) {

        String newMd5 = MainUtil.fileToMD5(fileName).toLowerCase();
        boolean validMd5 = (orgMd5 != null && newMd5.equals(orgMd5.toLowerCase()));
        Log.d("VideoServiceProject", validMd5?
                String.format("Valid Md5: [%s]", newMd5):
                String.format("Invalid Md5: [%s]<>[%s]", newMd5, orgMd5 != null? orgMd5.toLowerCase() : null)
        );
        return validMd5;
    }

    /**
     * Used for overlay images: no dialog, checksum or retry, and a failure is only logged; on
     * success the player activity applies the image at dirPath/fileName.
     */
    public static void downloadFile(App app, ImageView imageView, String url, String dirPath, String fileName) {
        String filePath = String.format("%s/%s", dirPath, fileName);
        AndroidNetworking.download(url, dirPath, fileName)
                .setTag("downloadTest")
                .setPriority(App.OKHTTP_CLIENT_DEFAULT_PRIORITY)
                .addHeaders("Authorization", app.getEncodeBasicAuth())
                .build()
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        app.getPlayerActivity().applyImageOverLay(imageView,filePath);
                    }
                    @Override
                    public void onError(ANError anError) {
                        String errorDetail = anError.getErrorDetail();
                        // When a cause is present, its message replaces the error detail in the
                        // log.
                        if (anError.getCause() != null) {
                            errorDetail = anError.getCause().getLocalizedMessage();
                        }
                        Log.e("VideoServiceProject", String.format("onError: ErrorCode: [%s], errorMessage: [%s]", anError.getErrorCode(), errorDetail));
                    }
                });
    }

    /**
     * showDialog is true only for the first file of a run; later files and retries pass false and
     * reuse the dialog already open.
     */
    private void downloadFile(final String url, final String dirPath, final String fileName, final String md5, final boolean showDialog) {

        // Define Full File Path
        final String filePath = String.format("%s/%s", dirPath, fileName);

        // Check Show Dialog property
        if (showDialog) {

            // Show Downloading Dialog
            showDialog(fileName);

        }

        // Start Downloading
        AndroidNetworking.download(url, dirPath, fileName)
                .setTag("downloadTest")
                .setPriority(App.OKHTTP_CLIENT_DEFAULT_PRIORITY)
                .addHeaders("Authorization", mApp.getEncodeBasicAuth())
                .build()
                .setDownloadProgressListener(new DownloadProgressListener() {
                    // Percent is bytes so far times 100 over the total, so 512 of 2048 bytes gives
                    // 25.
                    @Override
                    public void onProgress(long bytesDownloaded, long totalBytes) {
                        // Convert Percent
                        long percent = (bytesDownloaded*100/totalBytes);

                        // Set Dialog Progress
                        mDialog.setProgress((int) percent);
                    }
                })

                .startDownload(new DownloadListener() {
                    // A mismatch against a known MD5 deletes the file and schedules the same file
                    // again; with a null MD5 the file is accepted unchecked, since checkMd5
                    // returns false but the null test fails.
                    @Override
                    public void onDownloadComplete() {

                        // Validate Downloaded File MD5
                        if (!checkMd5(filePath, md5) && md5 != null) {

                            // Discard Downloaded File
                            new File(filePath).delete();

                            // Increase Retry Count
                            ++mRetryCurrentFile;

                            // Update Dialog Message
                            updateDialogMessage(fileName);

                            // Retry Download after Secounds
                            new Handler().postDelayed(
                                    new Runnable() {
                                        // Retries pass showDialog false so the dialog from the
                                        // first file stays open.
                                        public void run() {
                                            downloadFile(url, dirPath, fileName, md5, false);
                                        }
                                    },
                                    10000);
                            // Returning here keeps mCurrentFile on the file being retried.
                            return;
                        }

                        // Reset retry Current File Variables
                        ++mCurrentFile;
                        // Advancing before the size test makes the index a count of finished
                        // files: with 3 queued, the third success makes it 3 and ends the run with
                        // the app's playlist.
                        mRetryCurrentFile = 1;

                        // Check if has other files to download
                        if (mCurrentFile == mDownloadPlayList.getItems().size()) {

                            // Hide Download Dialog
                            hideDialog();

                            // Synchronized Status
                            mApp.setPlayListDownloaded(true);

                            // Check Debug Mode
                            if (mApp.isPrefsAppDebugMode()) {
                                // Show Information Message
                                MainUtil.showToast(mApp.getApplicationContext(), mApp.getPlayerActivity(), R.string.message_playlist_synchronized_initializing_player);
                            }

                            // Finalizar Download e Iniciar ReprodutorActivity
                            mApp.getPlayerActivity().initializePlayer(mApp.getPlayList());

                        } else {

                            // Process next file

                            // Define Next File Name
                            String nextFileName = String.format("%s.mp4", mDownloadPlayList.getItems().get(mCurrentFile).getFileUuid());

                            // Start Download
                            downloadFile(mDownloadPlayList.getItems().get(mCurrentFile).getUrl(), dirPath, nextFileName, mDownloadPlayList.getItems().get(mCurrentFile).getMd5(), false);

                            // Update Dialog Message
                            updateDialogMessage(mDownloadPlayList.getItems().get(mCurrentFile).getFileName());
                        }
                    }

                    // Network errors also retry the same file after 10 seconds; no count in this
                    // class stops the retries.
                    @Override
                    public void onError(ANError anError) {
                        String errorDetail = anError.getErrorDetail();
                        if (anError.getCause() != null) {
                            errorDetail = anError.getCause().getLocalizedMessage();
                        }
                        Log.e("VideoServiceProject", String.format("onError: ErrorCode: [%s], errorMessage: [%s]", anError.getErrorCode(), errorDetail));

                        // Increase Retry Count
                        ++mRetryCurrentFile;

                        // Update Dialog Message
                        updateDialogMessage(fileName);

                        // Retry Download after Secounds
                        new Handler().postDelayed(
                                new Runnable() {
                                    public void run() {
                                        downloadFile(url, dirPath, fileName, md5, false);
                                    }
                                },
                                10000);
                    }
                });
    }

    /**
     * Relies on showDialog having created mDialog earlier in the run.
     */
    final void hideDialog() {
        // Hide Download Dialog
        mDialog.dismiss();
    }

    /**
     * The dialog cannot be cancelled and uses a horizontal bar that onProgress fills.
     */
    private void showDialog(String fileName) {

        // Show Downloading Dialog
        mDialog = new ProgressDialog(mActivity);
        mDialog.setCancelable(false); // Dialog can't be cancelled by the user
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        updateDialogMessage(fileName);
        mDialog.show();
    }

    /**
     * The title shows the one-based file number over the queue size, and the message adds the
     * attempt after the first: the second of four files on attempt 3 gives title arguments 2 and 4
     * and the name followed by the retry text and #3.
     */
    final void updateDialogMessage(String fileName) {
        String message = mRetryCurrentFile == 1?
                fileName :
                String.format("%s\n%s #%d", fileName, mApp.getResources().getString(R.string.global_retry), mRetryCurrentFile);
        mDialog.setTitle(mApp.getResources().getString(R.string.dialog_downloader_title, mCurrentFile+1, mDownloadPlayList.getItems().size()));
        mDialog.setMessage(message);
    }

    /**
     * Cleanup runs before setPlayList, so unused files are judged against the previously saved
     * playlist, with an age of 0 days. With nothing queued the player starts at once with the
     * given playlist; otherwise it starts from the last completion callback.
     */
    public void downloadPlayList(PlayList playList, String dirPath) {

        // Delete Old Files
        if (mApp.isPrefsAppDeleteNonUsedTracks()) {
            MainUtil.removeUnusedPlaylistFilesOlderThanDays(mApp.getMediaFilesDirPath(), ".mp4", mApp.getPlayList(), 0);
        }

        // Save PlayList
        mApp.setPlayList(playList);

        // Create Download FilesList
        mDownloadPlayList = new PlayList();

        // Start Download Process
        for (PlayListItem item : playList.getItems()) {

            // Define Right filename
            final String fileName = String.format("%s.mp4", item.getFileUuid());

            // Check See If File Exists
            String oldMd5 = (new File(item.getFilePath()).exists())? MainUtil.fileToMD5(item.getFilePath()).toLowerCase() : "";
            // The file at the item's own path is hashed and lowercased, then compared exactly with
            // the item's MD5; a match skips the item and anything else is queued, while a missing
            // file is not hashed and is compared as an empty string.
            if (oldMd5.equals(item.getMd5())) {

                // FileInfo
                Log.d("VideoServiceProject", String.format("downloadPlayList: Skipped [%s] already exists with valid md5", fileName));

            } else {

                // Add file to download list
                mDownloadPlayList.getItems().add(item);
            }
        }

        // Start Download All files
        if (!mDownloadPlayList.getItems().isEmpty()) {

            // Reset Download Index
            mCurrentFile = 0;

            // Define First File Name
            String firstFileName = String.format("%s.mp4", mDownloadPlayList.getItems().get(mCurrentFile).getFileUuid());

            // Start Download
            downloadFile(mDownloadPlayList.getItems().get(mCurrentFile).getUrl(), dirPath, firstFileName, mDownloadPlayList.getItems().get(mCurrentFile).getMd5(), true);

        } else {

            // Synchronized Status
            mApp.setPlayListDownloaded(true);

            // Check Debug Mode
            if (mApp.isPrefsAppDebugMode()) {
                // Show Information Message
                MainUtil.showToast(mApp.getApplicationContext(), mApp.getPlayerActivity(), R.string.message_playlist_synchronized_initializing_player);
            }

            // Finalizar Download e Iniciar ReprodutorActivity
            mApp.getPlayerActivity().initializePlayer(playList);

        }
    }

    /**
     * Must be set before downloadPlayList, which reads preferences, paths, credentials and the
     * saved playlist from it.
     */
    public void setApp(App app) {
        this.mApp = app;
    }

    /**
     * Hosts the progress dialog, so it must be set before any run that queues at least one file.
     */
    public void setContext(Activity activity) {
        this.mActivity = activity;
    }
}
