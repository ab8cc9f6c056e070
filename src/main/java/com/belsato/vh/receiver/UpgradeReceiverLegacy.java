/*
 * Follows the same steps as UpgradeReceiver: logging setup, an own-package check, a
 * Bluetooth-enabled check, then time validation and service start.
 */
package com.belsato.vh.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.belsato.vh.content.ConfigManager;
import com.belsato.vh.service.LoggingService;
import com.belsato.vh.service.TimeService;
import com.belsato.vh.utility.Logger;

/**
 * Listens to PACKAGE_REPLACED instead of MY_PACKAGE_REPLACED and
 * 	only reacts when the replaced package is this app's own package.
 */
public class UpgradeReceiverLegacy extends BroadcastReceiver {
	private static String TAG = UpgradeReceiverLegacy.class.getSimpleName();
	
	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {
		// Check what action came in
		String action = intent.getAction();
		if (!Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
			return;
		}
				
		// Logging is set up before the data check, so it runs even when another app's package was
		// replaced.
		LoggingService.init(context.getApplicationContext());
		
		Uri data = intent.getData();
		if (data == null) {
			return;
		}
		
		// The data URI has the form package:<name>, and getSchemeSpecificPart returns the part
		// after the colon, so package:com.example.app gives com.example.app, which must equal this
		// app's package name.
		if (!context.getPackageName().equals(data.getSchemeSpecificPart())) {
			Logger.d(TAG, "Not our package: " + data);
			return;
		}
		
		Logger.i(TAG, "2net app package was upgraded.");
				
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter == null || !btAdapter.isEnabled()) {
			return;
		}
		
		TimeService.validateTimeAndStartServices(context, new ConfigManager(context));		
	}

}
