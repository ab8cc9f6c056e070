/*
 * Handles three app-defined broadcast actions that start, stop or reset the hub. Each branch first
 * records the hub's started flag in preferences and then hands off to a service: start validates
 * time and starts services through TimeService, stop calls ActivationService.stopHub, and reset
 * wipes the stored id, config and auth table before scheduling a deactivation.
 */
package com.belsato.vh.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belsato.vh.content.ConfigManager;
import com.belsato.vh.content.VirtualHubPreferences;
import com.belsato.vh.content.VirtualHubProvider;
import com.belsato.vh.service.ActivationService;
import com.belsato.vh.service.LoggingService;
import com.belsato.vh.service.TimeService;
import com.belsato.vh.utility.Logger;
import com.belsato.vh.utility.PersistenceUtil;

public class AppActionsReceiver extends BroadcastReceiver {
	public static final String TAG = AppActionsReceiver.class.getSimpleName();
	
	public static final String ACTION_START_SERVICES = "com.belsato.vh.action.START_SERVICES";
	public static final String ACTION_STOP_SERVICES = "com.belsato.vh.action.STOP_SERVICES";
	
	public static final String ACTION_RESET_AUTHENTICATION = "com.belsato.vh.action.RESET_AUTHENTICATION";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Runs on every broadcast, ahead of each branch and its Logger calls, even for an action
		// that matches none of them.
		LoggingService.init(context);

		// A null action fails each equals check below, so the receiver then does nothing beyond
		// the logging setup.
		String action = intent.getAction();
		// Start 2net services
		if (ACTION_START_SERVICES.equals(action)) {
			Logger.i(TAG, "Starting 2net core");

			// Record the fact that 2net core has been started.
			VirtualHubPreferences.setHubStartedState(context, true);
			
			TimeService.validateTimeAndStartServices(context, new ConfigManager(context));
			
			return;
		} 
		
		// Stop 2net services
		if (ACTION_STOP_SERVICES.equals(action)) {			
			Logger.i(TAG, "Stopping 2net core");
			
			// Record the fact that 2net core has been stopped.
			VirtualHubPreferences.setHubStartedState(context, false);
			
			ActivationService.stopHub(context);
			return;
			
		} 
		
		// Reset Authentication info
		if (ACTION_RESET_AUTHENTICATION.equalsIgnoreCase(action)) {			
			Logger.i(TAG, "RESET_AUTHENTICATE 2net core");
			
			// remove id and config
			PersistenceUtil.setVhId(context, null);
			ConfigManager configManager = new ConfigManager(context);
			configManager.clearConfig();
			
			// clear authentication info
			VirtualHubProvider.resetAuthTable(context);
			
			// record the fact that core has been started.
			VirtualHubPreferences.setHubStartedState(context, true);
			
			// Deactivation is scheduled in whole seconds, because milliseconds are integer-divided
			// by 1000, so 5,999 ms becomes 5.
			long now = System.currentTimeMillis();					
			ActivationService.scheduleDeactivation(context, now/1000);
		}
	}

}
