/*
 * After this app's own package is replaced, sets up logging and, if a Bluetooth adapter exists and
 * is enabled, validates time and starts services the same way AppActionsReceiver's start action
 * does.
 */
package com.belsato.vh.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belsato.vh.content.ConfigManager;
import com.belsato.vh.service.LoggingService;
import com.belsato.vh.service.TimeService;
import com.belsato.vh.utility.Logger;

public class UpgradeReceiver extends BroadcastReceiver {
	private static String TAG = UpgradeReceiver.class.getSimpleName();
	
	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {
		// Check what action came in
		String action = intent.getAction();
		if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
			return;
		}
				
		LoggingService.init(context.getApplicationContext());
		Logger.i(TAG, "2net app package was upgraded.");
		
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		// A device without Bluetooth yields a null default adapter, and both that case and a
		// disabled adapter end the upgrade handling here.
		if (btAdapter == null || !btAdapter.isEnabled()) {
			return;
		}
		
		TimeService.validateTimeAndStartServices(context, new ConfigManager(context));		
	}

}
