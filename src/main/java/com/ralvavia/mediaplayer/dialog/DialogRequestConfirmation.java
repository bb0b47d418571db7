/*
 * Shows a yes/no style confirmation whose buttons depend on the hosting activity: from the
 * preferences screen it offers Yes, No and Quit, elsewhere Yes, Quit and Preferences. The shared
 * click listener reads the activity and flag that show stores, so show must run before any click.
 * Yes always asks the REST gateway for the playlist.
 */
package com.ralvavia.mediaplayer.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ralvavia.mediaplayer.PreferencesActivity;
import com.ralvavia.mediaplayer.R;
import com.ralvavia.mediaplayer.app.App;

public class DialogRequestConfirmation {
	private App mApp;
	private Activity mActivity;
    private boolean mInPreferences;
	
	public DialogRequestConfirmation(App app) {
		mApp = app;
	}

    /**
     * One listener serves all three buttons; what the negative and neutral buttons mean depends on
     * mInPreferences set in show.
     */
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    mApp.getRestGateway().getPlayList();
                    break;

                // In preferences this button is "No" and only closes the dialog; elsewhere it is
                // "Quit", finishing the activity and moving the task to the back.
                case DialogInterface.BUTTON_NEGATIVE:
                    if (mInPreferences)
                        break;
                    mActivity.finish();
                    mActivity.moveTaskToBack(true);
                    break;

                case DialogInterface.BUTTON_NEUTRAL:
                    // Outside preferences the neutral button opens settings through the player
                    // activity, which must then exist; inside preferences it is "Quit".
                    if (! mInPreferences) {
                        mApp.getPlayerActivity().showSettingsActivity();
                        break;
                    }
                    mActivity.finish();
                    mActivity.moveTaskToBack(true);
                    break;
            }
        }
    };
	
	public void show(Activity activity, String message) {
		mActivity = activity;
        // An exact class match, so a subclass of PreferencesActivity is treated as not being in
        // preferences.
        mInPreferences = mActivity.getClass().equals(PreferencesActivity.class);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message).setPositiveButton(
				activity.getResources().getString(R.string.global_yes), clickListener);

        String neutralButtonLabel;
        if (! mInPreferences) { // show Preferences and Quit options
            builder.setNegativeButton(activity.getResources().getString(R.string.global_quit), clickListener);
            neutralButtonLabel = activity.getResources().getString(R.string.preferences_activity_name);
        // show only Quit options
        } else {
            builder.setNegativeButton(activity.getResources().getString(R.string.global_no), clickListener);
            neutralButtonLabel = activity.getResources().getString(R.string.global_quit);
        }

        builder.setNeutralButton(neutralButtonLabel, clickListener);
		builder.show();
	}
}
