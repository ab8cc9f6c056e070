package com.belsato.vh.service;

import android.content.Context;
import android.os.Build;

import com.belsato.vh.content.BroadcastNotifier;
import com.belsato.vh.content.ConfigManager;
import com.belsato.vh.utility.Logger;

/**
 * Validates the device clock before the services that depend on it are started. The clock is
 * valid when it does not read earlier than the date this build was made: a clock reset to its
 * epoch reads earlier. With a valid clock the activation alarms are scheduled; with an invalid one
 * nothing is scheduled, and the TIME_SET broadcast (GenericBroadcastReceiver) schedules them once
 * the clock is set. Either state is reported with BroadcastNotifier.broadcastTimeServiceState.
 */
public final class TimeService {
	public static final String TAG = TimeService.class.getSimpleName();

	// time service states
	public static final int TIME_INVALID = 0;
	public static final int TIME_VALID = 1;

	private TimeService() {
	}

	public static void validateTimeAndStartServices(Context context, ConfigManager configManager) {
		long now = System.currentTimeMillis();
		if (now < Build.TIME) {
			Logger.w(TAG, "Device time " + now + " is before the build time " + Build.TIME + ", services wait for the time to be set");
			BroadcastNotifier.broadcastTimeServiceState(context, TIME_INVALID);
			return;
		}

		BroadcastNotifier.broadcastTimeServiceState(context, TIME_VALID);
		ActivationService.schedule(context, configManager);
	}
}
