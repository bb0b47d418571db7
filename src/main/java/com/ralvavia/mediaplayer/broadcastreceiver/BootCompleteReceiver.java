/*
 * Launches the player screen after the device finishes booting, but only when the start-on-boot
 * preference is on.
 */
package com.ralvavia.mediaplayer.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralvavia.mediaplayer.PlayerActivity;
import com.ralvavia.mediaplayer.R;

public class BootCompleteReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
            Log.d("VideoServiceProject", "BootCompleteReceiver onReceive");

            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				// When the preference was never saved, the default comes from a string resource;
				// parseBoolean yields false for anything other than "true" in any case.
				if (sp.getBoolean(
						context.getString(R.string.prefs_app_start_on_boot_key),
						Boolean.parseBoolean(context
								.getString(R.string.prefs_app_start_on_boot_default_value)))) {
					Intent newIntent = new Intent(context, PlayerActivity.class);
					// A receiver context is not an activity, so a new task is required to start
					// the player screen.
					newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(newIntent);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("VideoServiceProject", String.format("BootCompleteReceiver Exception: [%s]", e));
        }
	}
}
