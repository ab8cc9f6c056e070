/*
 * Handles system broadcasts. On boot it initializes logging, validates the time and starts
 * services, then starts networking. On devices reporting a qm8009 version, it files a diagnostic
 * when the ADB log property is on. On clock or timezone changes it reschedules activation with a
 * fresh ConfigManager.
 */
package com.belsato.vh.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belsato.vh.codec.SecureRequestAdapter;
import com.belsato.vh.content.ConfigManager;
import com.belsato.vh.content.diagnostics.DiagnosticEventType;
import com.belsato.vh.service.ActivationService;
import com.belsato.vh.service.DiagnosticService;
import com.belsato.vh.service.LoggingService;
import com.belsato.vh.service.NetworkService;
import com.belsato.vh.service.TimeService;
import com.belsato.vh.utility.Logger;

public class GenericBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String intentAction = intent.getAction();
		if(Intent.ACTION_BOOT_COMPLETED.equals(intentAction)) {
			// Passes the application context, which outlives the short-lived context handed to
			// this receiver.
			LoggingService.init(context.getApplicationContext());
			TimeService.validateTimeAndStartServices(context, new ConfigManager(context));

			NetworkService.start(context);
			// The ADB check only applies to devices that report a qm8009 version property
			String qmVersion = SecureRequestAdapter.RequestReader.getSystemProperty("ro.qm8009.version");
			// A null or an empty property both skip the ADB check.
			boolean qmInfo = !(qmVersion == null || qmVersion.isEmpty());
			if (qmInfo) {
				// Only "1", compared ignoring case, counts as on; calling equalsIgnoreCase on the
				// constant makes a null property yield false instead of throwing.
				boolean isAdbOn = ("1".equalsIgnoreCase(SecureRequestAdapter.RequestReader.getSystemProperty("persist.radio.adb_log_on")));
				Logger.i("SecurityUtil", "isAdbOn " + SecureRequestAdapter.RequestReader.getSystemProperty("persist.radio.adb_log_on"));
				if (isAdbOn)
					DiagnosticService.addDiagnosticRequest(context, DiagnosticEventType.ADB_IS_ON, "ADB is turned on for the device ");
			}
		}else if(Intent.ACTION_TIME_CHANGED.equals(intentAction) || Intent.ACTION_TIMEZONE_CHANGED.equals(intentAction)) {
			// Both time and timezone changes take this same path.
			ConfigManager manager = new ConfigManager(context);
			ActivationService.schedule(context,manager);
		}
	}
}
