/*
 * Waits for a connectivity change and, once a network is available, starts NetworkService and
 * disables itself, so later changes are not delivered until enable is called again.
 */
package com.belsato.vh.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.belsato.vh.service.NetworkService;
import com.belsato.vh.utility.Logger;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The connectivity action is matched without regard to case, and any other action does
		// nothing.
		if (ConnectivityManager.CONNECTIVITY_ACTION.equalsIgnoreCase(action)) {
			
			Logger.d("ConnectivityChangeReceiver", "Connectivity status changed!");
			if (NetworkService.isNetworkAvailable(context)) {
				NetworkService.start(context);
				// Disabling comes after the start, so it happens only on the broadcast that found
				// a network, and broadcasts without one leave the receiver enabled to try again.
				disable(context);
			}
		}
	}
		
	public static void disable(Context context) {
		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(new ComponentName(context, ConnectivityChangeReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}
	
	public static void enable(Context context) {
		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(new ComponentName(context, ConnectivityChangeReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}	
}
