/*
 * Routes log messages through a level gate and then to Android's log and to LoggingService, and
 * builds multi-line reports of hub identity, activation state and per-sensor health. One static
 * level, INFO by default, is shared by all callers and compared against the android.util.Log
 * priority of each message. Error, warning and info calls write to Log with a "2net " prefix and
 * also forward to LoggingService when the ro.qm8009.version system property is null or empty.
 * Debug and verbose calls only forward to LoggingService. logTwoNetState and logTwoNetHealth emit
 * through the info path, so they print nothing when the level is above INFO.
 */
package com.belsato.vh.utility;

import android.content.Context;
import android.util.Log;

import com.belsato.vh.codec.SecureRequestAdapter;
import com.belsato.vh.device.model.HealthInfo;
import com.belsato.vh.device.model.UploadReason;
import com.belsato.vh.device.model.SensorHealthData;
import com.belsato.vh.messaging.HealthInfoUploader;
import com.belsato.vh.content.ConfigManager;
import com.belsato.vh.content.DeviceManager;
import com.belsato.vh.content.MedicalDevice;
import com.belsato.vh.content.VirtualHubPreferences;
import com.belsato.vh.service.LoggingService;
import com.belsato.vh.service.VirtualHub;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A wrapper class which hides 2Net Logging service.
 * By default, VERBOSE logging is disabled.
 *
 */
public class Logger {

	/**
	 * Process-wide threshold holding an android.util.Log priority, where a higher number means
	 * more severe (VERBOSE 2 up to ERROR 6); a message passes when its priority is at least this
	 * value.
	 */
	private static int logLevel;	
	
	static {
		logLevel = Log.INFO;
	}
	
	/**
	 * Any Log priority is accepted. For example, after setLogLevel(Log.WARN) a call to i is
	 * dropped because 5 <= 4 is false, while w still passes because 5 <= 5.
	 */
	public static void setLogLevel(int level) {
		logLevel = level;
	}
	
	public static void e(String tag, String msg) {
		// Passes for every standard level from VERBOSE to ERROR, so errors are only suppressed
		// when the level is set above ERROR, such as ASSERT.
		if(logLevel <= Log.ERROR) {
			Log.e("2net " +tag, msg);
			// messages go to the logging service only when the ro.qm8009.version property is unset
			String qm8009v = SecureRequestAdapter.RequestReader.getSystemProperty("ro.qm8009.version");
			if (qm8009v == null || qm8009v.isEmpty()) {
				LoggingService.e(tag, msg);
			}
		}
	}
	
	public static void e(String tag, String msg, Throwable e) {
		if(logLevel <= Log.ERROR) {
			Log.e("2net " +tag, msg, e);
			String qm8009v = SecureRequestAdapter.RequestReader.getSystemProperty("ro.qm8009.version");
			if (qm8009v == null || qm8009v.isEmpty()) {
				LoggingService.e(tag, msg, e);
			}
		}
	}
	
	public static void w(String tag, String msg) {
		if(logLevel <= Log.WARN) {			
			Log.w("2net " +tag, msg);
			String qm8009v = SecureRequestAdapter.RequestReader.getSystemProperty("ro.qm8009.version");
			if (qm8009v == null || qm8009v.isEmpty()) {
				LoggingService.w(tag, msg);
			}
		}
	}
	
	public static void w(String tag, String msg, Throwable e) {
		if(logLevel <= Log.WARN) {			
			Log.w("2net " +tag, msg, e);
			String qm8009v = SecureRequestAdapter.RequestReader.getSystemProperty("ro.qm8009.version");
			if (qm8009v == null || qm8009v.isEmpty()) {
				LoggingService.w(tag, msg, e);
			}
		}
	}
	
	public static void i(String tag, String msg) {
		if(logLevel <= Log.INFO) {			
			Log.i("2net " +tag, msg);
			String qm8009v = SecureRequestAdapter.RequestReader.getSystemProperty("ro.qm8009.version");
			if (qm8009v == null || qm8009v.isEmpty()) {
				LoggingService.i(tag, msg);
			}
		}
	}
	
	public static void i(String tag, String msg, Throwable e) {
		if(logLevel <= Log.INFO) {
			Log.i("2net " +tag, msg, e);
			String qm8009v = SecureRequestAdapter.RequestReader.getSystemProperty("ro.qm8009.version");
			if (qm8009v == null || qm8009v.isEmpty()) {
				LoggingService.i(tag, msg, e);
			}
		}
	}
	
	/**
	 * Unlike e, w and i, debug output is not written to android.util.Log here. It goes only to
	 * LoggingService, and only when the level is DEBUG or VERBOSE, which the default INFO
	 * excludes.
	 */
	public static void d(String tag, String msg) {
		if(logLevel <= Log.DEBUG) {
			String qm8009v = SecureRequestAdapter.RequestReader.getSystemProperty("ro.qm8009.version");
			if (qm8009v == null || qm8009v.isEmpty()) {
				LoggingService.d(tag, msg);
			}
		}
	}
	
	public static void d(String tag, String msg, Throwable e) {
		if(logLevel <= Log.DEBUG) {
			String qm8009v = SecureRequestAdapter.RequestReader.getSystemProperty("ro.qm8009.version");
			if (qm8009v == null || qm8009v.isEmpty()) {
				LoggingService.d(tag, msg, e);
			}
		}
	}
	
	public static void v(String tag, String msg) {
		// Reached only after setLogLevel(Log.VERBOSE) or a lower value. Like d, it skips
		// android.util.Log.
		if(logLevel <= Log.VERBOSE) {
			String qm8009v = SecureRequestAdapter.RequestReader.getSystemProperty("ro.qm8009.version");
			if (qm8009v == null || qm8009v.isEmpty()) {
				LoggingService.v(tag, msg);
			}
		}
	}
	
	public static void v(String tag, String msg, Throwable e) {
		if(logLevel <= Log.VERBOSE) {
			String qm8009v = SecureRequestAdapter.RequestReader.getSystemProperty("ro.qm8009.version");
			if (qm8009v == null || qm8009v.isEmpty()) {
				LoggingService.v(tag, msg, e);
			}
		}
	}
	
	/**
	 * The version and its separator lines go out at INFO, so they disappear once the level is
	 * raised to WARN or ERROR.
	 */
	public static void logVhVersion() {
		i("VirtualHub", "---------------------------------------------------------------");
		i("VirtualHub", "2net Core version: " + VirtualHub.getVersion());
		i("VirtualHub", "---------------------------------------------------------------");
	}
	
	/**
	 * Builds one brace-wrapped line from build fields, the stored MCD id and the hub id, which is
	 * null before one is stored. The line goes through i and then straight to LoggingService, so
	 * the service gets it even when the level or the system property blocks i, and gets it twice
	 * when neither does.
	 */
	public static void logVirtualHubDetails(Context context, String tag) {
		String details = "{Device: " + android.os.Build.DEVICE
				+ ", Model: " + android.os.Build.MODEL
				+ ", Android API level: " + android.os.Build.VERSION.SDK_INT
				+ ", MCD Id: " + VirtualHubPreferences.getMcdId(context)
				+ ", Hub id: " + PersistenceUtil.getVhId(context)
				+ "}";
		i(tag, details);
		LoggingService.i(tag, details);
	}
	
	public static void logTwoNetState(Context context, String tag) {
		ConfigManager configManager = new ConfigManager(context);
		// Activation dates are held in seconds. Multiplying by 1000 gives the milliseconds Date
		// expects, and a stored 0 stays 0 and prints as unknown.
		long start = configManager.getActivationStartDate() * 1000L;
		long end = configManager.getActivationEndDate() * 1000L;

		String state = null;
		String status = null;
		i(tag, "hub id: " + PersistenceUtil.getVhId(context));
		// Without a stored hub id the hub is reported as stopped and unauthenticated, and neither
		// the activity flag nor the started flag is consulted.
		if (PersistenceUtil.getVhId(context) == null) {
			state = "stopped";
			status = "unauthenticated";
		} else {
			status = configManager.isHubActive() ? "active" : "inactive";
			if (VirtualHubPreferences.isHubStarted(context)) {
				state = "running";
			} else {
				state = "stopped";
			}
		}
		i(tag, "state: " + state);
		i(tag, String.format("status: %s", status));
		i(tag, "    activation starts at: " + (start == 0 ? "unknown" : 
			new SimpleDateFormat("MM-dd-yyyy HH:mm:ss (ZZZZ)", Locale.getDefault()).format(new Date(start))));
		i(tag, "    activation ends at: " + (end == 0 ? "unknown" : 
			new SimpleDateFormat("MM-dd-yyyy HH:mm:ss (ZZZZ)", Locale.getDefault()).format(new Date(end))));

		// Intervals are held in seconds, and integer division truncates them: 90 seconds prints as
		// 1 minute and 59 seconds as 0.
		i(tag, String.format("    call home interval: %d minutes ", configManager.getConfigPollInterval() / 60L));
		i(tag, String.format("    health upload interval: %d minutes", configManager.getHubHealthUploadInterval() / 60L));
	}

	public static void logTwoNetHealth(Context context, String tag) {
		Set<MedicalDevice> medicalDevices = new DeviceManager(context).findAll();
		// The HealthInfoUploader is built with null for every argument but the context and is used
		// here only to assemble the health report.
		HealthInfoUploader uploader = new HealthInfoUploader(null, context, null, null);
		UploadReason reason = UploadReason.OTHER;
		HealthInfo healthInfo = uploader.buildHealthReport(context);
		i(tag, "2net devices:\n");
		List<SensorHealthData> sensorHealthDataList = healthInfo.getHealthData().getSensorHealthDatas();
		// Sorts the report's own list in place, with the most recently seen sensor first.
		Collections.sort(sensorHealthDataList, new LastSeenComparator());
		for (SensorHealthData health : sensorHealthDataList) {
			// Both times are treated as seconds and scaled to milliseconds. A value of 0 prints as
			// never.
			long millis = health.getLastSeenTime().getTime() * 1000L;
			long dataMillis = health.getLastReadTime().getTime() * 1000L;
			i(tag, "-----------------------------------------");
			String address = null;
			// Matches a stored device by sensor id. When no device matches, address and name stay
			// null and String.format prints them as the text null.
			for (MedicalDevice medicalDevice : medicalDevices) {
				if (medicalDevice.getSensorId() == health.getId()) {
					address = medicalDevice.getAddress();
					break;
				}
			}
			String name = null;
			for (MedicalDevice medicalDevice : medicalDevices) {
				if (medicalDevice.getSensorId() == health.getId()) {
					name = medicalDevice.getName();
					break;
				}
			}
			i(tag, String.format(" %s %s (%d)", address, name, health.getId()));
			i(tag, "    last seen at " + (millis == 0 ? "never" : 
				new SimpleDateFormat("MM-dd-yyyy HH:mm:ss (ZZZZ)", 
					Locale.getDefault()).format(new Date(millis))));
			i(tag, "    last read at " + (dataMillis == 0 ? "never" : 
				new SimpleDateFormat("MM-dd-yyyy HH:mm:ss (ZZZZ)", 
					Locale.getDefault()).format(new Date(dataMillis))));
			i(tag, "    is paired? " + health.getPaired());
			i(tag, String.format("    # of pending readings %d commands %d responses %d", health.getPendingReadings(),
					health.getPendingCommands(), health.getPendingCommandResponses()));
		}
	}

	/**
	 * Raw Comparator that casts both arguments to SensorHealthData, so it only works on lists of
	 * that type. It returns h2 minus h1. For last-seen times 100 and 200, compare(100, 200) gives
	 * 100, a positive result, so the entry with 200 sorts first.
	 */
	static final class LastSeenComparator implements Comparator {
		private LastSeenComparator() {}

		@Override
		public final int compare(Object o1, Object o2) {
			SensorHealthData h1 = (SensorHealthData)o1;
			SensorHealthData h2 = (SensorHealthData)o2;
			return (int)(h2.getLastSeenTime().getTime() - h1.getLastSeenTime().getTime());
		}
	}
}
