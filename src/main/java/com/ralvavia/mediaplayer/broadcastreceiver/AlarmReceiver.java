/*
 * Reacts to scheduled alarms by reading a reminder type from the intent extras and acting on the
 * running player screen and app settings. Activity-period start alarms resume the player and show
 * its overlays, and stop alarms halt it and hide them. The schedule alarm can reload the playlist,
 * prune old media files and reboot the device, each gated by its own preference. Audits reach the
 * server only when the app is connected and not in offline mode, and every alarm ends by playing
 * the default notification sound.
 */
package com.ralvavia.mediaplayer.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.ralvavia.mediaplayer.app.App;
import com.ralvavia.mediaplayer.enumerable.AlarmReminderType;
import com.ralvavia.mediaplayer.enumerable.AuditType;
import com.ralvavia.mediaplayer.util.AuditUtil;
import com.ralvavia.mediaplayer.util.MainUtil;
import com.ralvavia.mediaplayer.util.NetworkUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        App app = (App)context.getApplicationContext();

        // The extra must hold the exact name of an AlarmReminderType constant; a missing or
        // unknown name makes this line throw, and nothing here catches it, so no action or sound
        // follows.
        AlarmReminderType reminderType = AlarmReminderType.valueOf(intent.getExtras().getString("reminderType"));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Log.d("VideoServiceProject", String.format("debugReminders AlarmReceiver [%s] at [%s]", reminderType.toString(), sdf.format(new Date())));

        switch (reminderType) {
            case ACTIVITY_PERIOD_1_START:
            case ACTIVITY_PERIOD_2_START:
            case ACTIVITY_PERIOD_3_START:
                // The player screen is fetched through the App and may be null when none exists;
                // then only the audit below can run.
                if (app.getPlayerActivity() != null) {
                    app.getPlayerActivity().startPlayer(true);
                    app.getPlayerActivity().changeOverLaysVisibility(View.VISIBLE);
                }
                // The audit needs both conditions: the app must think the server is connected and
                // the user must not have chosen offline mode.
                if (app.isConnectedToServer() && ! app.isPrefsAppOfflineMode())
                    AuditUtil.clientSharedAudit(app.getRestGateway(), app.getDeviceInfo(), AuditType.CLIENT_START_ACTIVITY_PERIOD);

                break;

            case ACTIVITY_PERIOD_1_STOP:
            case ACTIVITY_PERIOD_2_STOP:
            case ACTIVITY_PERIOD_3_STOP:
                if (app.getPlayerActivity() != null) {
                    app.getPlayerActivity().stopPlayer(true);
                    app.getPlayerActivity().changeOverLaysVisibility(View.INVISIBLE);
                }
                if (app.isConnectedToServer() && ! app.isPrefsAppOfflineMode())
                    AuditUtil.clientSharedAudit(app.getRestGateway(), app.getDeviceInfo(), AuditType.CLIENT_STOP_ACTIVITY_PERIOD);

                break;

            case SCHEDULE_TIME:
                if (app.isConnectedToServer() && ! app.isPrefsAppOfflineMode())
                    AuditUtil.clientSharedAudit(app.getRestGateway(), app.getDeviceInfo(), AuditType.CLIENT_START_SCHEDULED_TASK);

                // The three scheduled tasks are independent and run in this order, so the reboot
                // comes last, after reload and cleanup have been started.
                if (app.isPrefsScheduleReloadPlaylist()) {
                    Log.d("VideoServiceProject", String.format("AlarmReceiver launch ScheduleReloadPlaylist at %s", new Date().toString()));

                    // As in the activity-period cases, the player screen may not exist.
                    if (app.getPlayerActivity() != null && NetworkUtil.isNetworkAvailable(app.getApplicationContext()) && NetworkUtil.isServerReachable(app, app.getPrefsServerEndpoint())) {
                        app.getPlayerActivity().getPlayList();
                    }
                }

                if (app.isPrefsScheduleDeleteUnusedTracks()) {
                    Log.d("VideoServiceProject", String.format("AlarmReceiver launch ScheduleDeleteUnusedTracks at %s", new Date().toString()));
                    // Passes the current playlist and the day threshold from preferences, limited
                    // to files ending in ".mp4" inside the app's media directory.
                    MainUtil.removeUnusedPlaylistFilesOlderThanDays(app.getMediaFilesDirPath(), ".mp4", app.getPlayList(), app.getPrefsScheduleDeleteUnusedTracksOlderThanDays());
                }

                if (app.isPrefsScheduleRebootDevice()) {
                    MainUtil.rebootDevice(app.getApplicationContext());
                }

                break;
        }

        // Reached for every reminder type, including any type the switch does not list, so each
        // alarm is audible.
        Uri notification = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Ringtone r = RingtoneManager.getRingtone(app.getApplicationContext(), notification);
        r.play();
    }
}
