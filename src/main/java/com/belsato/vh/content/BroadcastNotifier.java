/*
 * Sends this app's broadcasts for sensor readings, auth results, connection state, server
 * communication status, certificate expiry, activation state and time-service state. Each method
 * builds an Intent with an action and extras, then sends it. Most sends are limited to a
 * permission made by appending a suffix to the app's package name: readings use the readings
 * suffix and the other events use the control-events suffix. The auth result is instead limited to
 * this package with setPackage. When a reading's payload is too large to go in the intent, it is
 * written to a private preferences file before the broadcast is sent.
 */
package com.belsato.vh.content;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import com.belsato.vh.service.ActivationService;

/**
 * Lint is told the class targets API 12, which added FLAG_INCLUDE_STOPPED_PACKAGES; each use of
 * the flag is still guarded by an SDK_INT check.
 */
@TargetApi(12)
public final class BroadcastNotifier {
	// constants
	public static final String ACTION_READING_RECEIVED = "com.belsato.vh.action.READING_RECEIVED";
	public static final String ACTION_AUTH_RESULT_RECEIVED = "com.belsato.vh.action.AUTH_RESULT_RECEIVED";
	public static final String ACTION_CONNECTION_STATE_CHANGED = "com.belsato.vh.action.CONNECTION_STATE_CHANGED";
	public static final String ACTION_CERTIFICATE_EXPIRED = "com.belsato.vh.action.CERTIFICATE_EXPIRED";
	public static final String ACTION_ACTIVATION_STATE_CHANGED = "com.belsato.vh.action.ACTIVATION_STATE_CHANGED";
	public static final String ACTION_SERVER_COMM_STATUS_RECEIVED = "com.belsato.vh.action.SERVER_COMM_STATUS_RECEIVED";
	
	// broadcast param keys
	public static final String EXTRA_SERVER_COMM_STATUS = "com.belsato.vh.extra.SERVER_COMM_STATUS";
	public static final String EXTRA_AUTH_RESULT = "com.belsato.vh.extra.AUTH_STATUS";
	public static final String EXTRA_ADDRESS = "com.belsato.vh.extra.ADDRESS";
	public static final String EXTRA_DATA = "com.belsato.vh.extra.DATA";
	public static final String EXTRA_DECODED_DATA = "com.belsato.vh.extra.DECODED_DATA";
	public static final String EXTRA_TIME = "com.belsato.vh.extra.TIME";
	public static final String EXTRA_CONNECTION_STATE = "com.belsato.vh.extra.CONNECTION_STATE";
	
	// connection state values
	public static final int CONNECTED = 1;
	/**
	 * These are the values broadcastConnectionState puts under EXTRA_CONNECTION_STATE.
	 */
	public static final int DISCONNECTED = 2;

	public static final String EXTRA_IS_ACTIVE = "com.belsato.vh.extra.IS_ACTIVE";
	/**
	 * This key and the next carry the long values returned by ConfigManager's activation getters,
	 * which the hub compares against the current time in seconds.
	 */
	public static String EXTRA_ACTIVATION_STARTS = "com.belsato.vh.extra.ACTIVATION_STARTS_AT";
	public static String EXTRA_ACTIVATION_ENDS = "com.belsato.vh.extra.ACTIVATION_ENDS_AT";
	
	// permission suffixes
	public static final String PERMISSION_RECEIVE_READINGS_SUFFIX = ".vh.permission.RECEIVE_SENSOR_READINGS";
	/**
	 * Both suffixes are appended to the package name, so a package named p needs
	 * p.vh.permission.RECEIVE_CONTROL_EVENTS to receive control events.
	 */
	public static final String PERMISSION_RECEIVE_CONTROL_EVENTS_SUFFIX = ".vh.permission.RECEIVE_CONTROL_EVENTS";
	/**
	 * Private preferences file that holds an oversized reading payload; receivers read it after
	 * getting the broadcast.
	 */
	public static final String LAST_READING_PREFERENCES_NAME = "last_readings";
	

	/**
	 * The address, timestamp and row Uri always go in the intent; only where the payload goes
	 * depends on its size.
	 */
	public static void broadcastReading(Context context, String address, TimedData timedData, Uri readingRowUri) {
		// Each oversized reading overwrites the value under this key, so only the latest large
		// payload is kept.
		String Data = "data_receive";
		SharedPreferences preferences = context.getSharedPreferences(LAST_READING_PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		final String permission = context.getPackageName() + PERMISSION_RECEIVE_READINGS_SUFFIX;
		Intent intent = new Intent(ACTION_READING_RECEIVED);
		intent.putExtra(EXTRA_ADDRESS, address);
		// large payloads are kept out of the intent and written to preferences instead
		if(timedData.data.length < 270260)
		{
			// A payload shorter than 270260 bytes goes in the intent; one of exactly 270260 bytes
			// takes the preferences path.
			intent.putExtra(EXTRA_DATA, timedData.data);
		}
		else
		{
			// The extra is still present but null, so receivers must then read the payload,
			// Base64-encoded, from the "last_readings" preferences under "data_receive".
			intent.putExtra(EXTRA_DATA, (String) null);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(Data, Base64.encodeToString(timedData.data, Base64.DEFAULT));
			// commit writes synchronously, so the payload is stored before sendBroadcast below and
			// a receiver reading preferences on arrival finds it.
			editor.commit();
		}
		intent.putExtra(EXTRA_TIME, timedData.timestamp);
		// Despite the key's name, this extra holds the Uri of the stored reading row, not the
		// payload bytes.
		intent.putExtra(EXTRA_DECODED_DATA, readingRowUri);

		// setFlags replaces any flags already on the intent; including stopped packages lets
		// receivers in apps that have not been launched still get the event.
		if (Build.VERSION.SDK_INT >= 12) {
			intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		}

		context.sendBroadcast(intent, permission);
	}

	/**
	 * No permission is applied here; setPackage alone keeps the broadcast inside this app.
	 */
	public static void broadcastAuthResult(Context context, int status) {
		Intent intent = new Intent(ACTION_AUTH_RESULT_RECEIVED);
		intent.putExtra(EXTRA_AUTH_RESULT, status);
		intent.setPackage(context.getPackageName());
		
		context.sendBroadcast(intent);
	}

	public static void broadcastConnectionState(Context context, String address, int state) {
		final String permission = context.getPackageName() + PERMISSION_RECEIVE_CONTROL_EVENTS_SUFFIX;
		Intent intent = new Intent(ACTION_CONNECTION_STATE_CHANGED);
		intent.putExtra(EXTRA_ADDRESS, address);
		intent.putExtra(EXTRA_CONNECTION_STATE, state);

		if (Build.VERSION.SDK_INT >= 12) {
			intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		}

		context.sendBroadcast(intent, permission);
	}

	/**
	 * The status is sent as a boolean extra, unlike the int codes used for auth results and
	 * connection state.
	 */
	public static void broadcastServerCommStatus(Context context, boolean status) {
		final String permission = context.getPackageName() + PERMISSION_RECEIVE_CONTROL_EVENTS_SUFFIX;
		Intent intent = new Intent(ACTION_SERVER_COMM_STATUS_RECEIVED);
		intent.putExtra(EXTRA_SERVER_COMM_STATUS, status);

		if (Build.VERSION.SDK_INT >= 12) {
			intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		}

		context.sendBroadcast(intent, permission);
	}
	
	/**
	 * The broadcast carries no extras and no stopped-packages flag, so stopped apps do not receive
	 * it.
	 */
	public static void broadcastCertificateExpired(ActivationService context) {
		final String permission = context.getPackageName() + PERMISSION_RECEIVE_CONTROL_EVENTS_SUFFIX;
		Intent intent = new Intent(ACTION_CERTIFICATE_EXPIRED);
		
		context.sendBroadcast(intent, permission);
	}
	
	/**
	 * The start and end dates are read from configManager when the broadcast is sent, so they
	 * reflect whatever was last committed.
	 */
	public static void broadcastActivationState(Context context, boolean active, ConfigManager configManager) {
		final String permission = context.getPackageName() + PERMISSION_RECEIVE_CONTROL_EVENTS_SUFFIX;
		Intent intent = new Intent(ACTION_ACTIVATION_STATE_CHANGED);
		intent.putExtra(EXTRA_IS_ACTIVE, active);
		intent.putExtra(EXTRA_ACTIVATION_STARTS, configManager.getActivationStartDate());
		intent.putExtra(EXTRA_ACTIVATION_ENDS, configManager.getActivationEndDate());

		if (Build.VERSION.SDK_INT >= 12) {
			intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		}

		context.sendBroadcast(intent, permission);
	}
	
	/**
	 * The action and extra strings are separate from the constants above, and no stopped-packages
	 * flag is set.
	 */
	public static void broadcastTimeServiceState(Context context, int state){
		final String permission = context.getPackageName() + PERMISSION_RECEIVE_CONTROL_EVENTS_SUFFIX;
		Intent intent = new Intent("com.belsato.vh.timeservice.action.STATE_CHANGED");
		intent.putExtra("com.belsato.vh.timeservice.EXTRA_STATE", state);
		
		context.sendBroadcast(intent, permission);
	}
}
