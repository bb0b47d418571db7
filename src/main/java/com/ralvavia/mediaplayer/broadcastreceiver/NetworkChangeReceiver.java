/*
 * Tracks connectivity changes: on each broadcast it checks the active network, stores internet and
 * server reachability on the App, and rebroadcasts a human-readable status under
 * NETWORK_CHANGE_ACTION for other components. When online, server reachability is refreshed
 * through NetworkUtil before the message is formatted; when offline, both flags are cleared.
 */
package com.ralvavia.mediaplayer.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralvavia.mediaplayer.R;
import com.ralvavia.mediaplayer.app.App;
import com.ralvavia.mediaplayer.util.NetworkUtil;

public class NetworkChangeReceiver extends BroadcastReceiver {
	public static final String NETWORK_CHANGE_ACTION = "com.ralvavia.mediaplayer.broadcastreceive.NetworkChangeReceiver";
	
	/**
	 * Sends an implicit broadcast carrying only the action and a "status" extra; failures are
	 * printed and ignored.
	 */
	private void sendInternalBroadcast(Context context, String status){
		try {
			Intent statusIntent = new Intent();
			statusIntent.putExtra("status", status);
	    	statusIntent.setAction(NETWORK_CHANGE_ACTION);
	        context.sendBroadcast(statusIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns false when there is no active network, when it is not connected, or when any
	 * exception occurs.
	 */
	public boolean isOnline(Context context) {
	    boolean connected = false;
	    
	    try {
	    	ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

	        connected = networkInfo != null && networkInfo.isConnected();
	        return connected;
		} catch (Exception e) {
			e.printStackTrace();
		}
	    return connected;
	}
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
    	App app = (App) context.getApplicationContext();

        if (isOnline(context)) {
            app.setConnectedToInternet(true);
            // Must run before the format below, because the message embeds the freshly updated
            // isConnectedToServer value.
            NetworkUtil.setConnectedToServer(app);

            sendInternalBroadcast(context, String.format(app.getResources().getString(R.string.global_network_status_connected_to_internet_connected_to_server), app.isConnectedToServer()));
        } else {
            // The broadcast goes out before the flags are cleared, so a listener reading the App
            // at that instant may still see the old values.
            sendInternalBroadcast(context, app.getResources().getString(R.string.global_network_status_not_connected_to_internet));
            app.setConnectedToInternet(false);
            app.setConnectedToServer(false);
        }
    }
}
