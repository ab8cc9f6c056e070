/*
 * Drives Bluetooth bonding for the devices DeviceManager marks for explicit bonding, through an
 * inexact repeating alarm that fires this IntentService. scheduleRepeating arms the alarm once per
 * process and cancelRepeating disarms it, and both build the same PendingIntent so a cancel
 * matches the armed alarm. Each delivery checks that the hub is active, that devices remain, that
 * the app is in front or a version property is set, and that Bluetooth is on. It then requests
 * bonds for unbonded devices and stops the alarm once every device is bonded. Log text, the action
 * name and the alarm service name all come from decodeString over the shared DATA table.
 */
package com.belsato.vh.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.belsato.vh.codec.BluetoothCodec;
import com.belsato.vh.codec.SecureRequestAdapter;
import com.belsato.vh.content.ConfigManager;
import com.belsato.vh.content.DeviceManager;
import com.belsato.vh.content.MedicalDevice;
import com.belsato.vh.utility.Logger;

import java.util.List;
import java.util.Set;

public class BondingService extends IntentService {
	public static final String TAG = "BondingService";
	public static final String ACTION_START_BONDING = "startBonding";
	
	private static final byte[] DATA = {
		112,-2,-120,121,-3,79,-9,-70,68,1,17,-13,-6,2,14,-83,84,-12,-7,19,
		-84,82,-13,12,4,-12,9,-13,-69,69,19,-8,-4,-3,-6,6,11,-84,66,13,
		-1,-10,5,5,-7,-45,-26,30,13,-11,2,7,-3,5,-7,-71,66,13,-1,-10,
		5,5,-7,-71,83,-16,5,-3,-1,17,-9,-7,-55,0,0,1,-19,17,2,-50,
		45,-1,-10,5,5,-7,45,-19,-66,73,10,-83,78,1,5,-84,65,2,17,
		-11,13,-17,45,-1,-10,5,5,-7,-20,18,13,4,-13,-6,2,20,1,10,
		-83,77,2,-13,7,3,-7,-69,68,1,17,-13,-6,2,-69,68,11,-10,14,
		-83,78,1,5,-84,83,2,-5,0,-1,3,2,-84,34,42,9,-16,15,-5,
		0,5,-12,33,-19,17,2,-11,5,-7,-71,66,13,-1,-10,5,5,-7,
		-71,83,-16,5,-3,-1,17,-9,-7,-55,0,0,42,9,-16,15,-5,
		0,5,-12,-72,73,10,-83,79,-9,0,-70,79,-1,-78,84,-12,-3,-69,
		77,2,-13,7,3,-7,-69,68,1,17,-13,-6,2,-55,11,-11,17,
		-5,33,-79,78,-9,0,-1,-68,84,-5,-79,82,3,-7,-78,34,45,
		-1,-10,5,5,-7,-20,18,13,4,-13,-6,2,-55 };
	
	/**
	 * A fixed value mixed into several decodeString arguments through OR and shifts, so changing
	 * it changes those strings.
	 */
	private static int key = 10;
	
    /**
     * Static, so it lives per process. After a process restart it is false again even if the alarm
     * is still armed, and scheduleRepeating then cancels and rearms it.
     */
    private static boolean scheduled;
    private DeviceManager deviceManager;

    static {
        scheduled = false;
    }
    
    /**
     * The worker thread name given to IntentService is decoded with the same arguments as the log
     * tag used throughout.
     */
    public BondingService() {
        super(decodeString(98, 49, DATA[26]));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        deviceManager = new DeviceManager(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // Only this decoded action is handled. scheduleRepeating and cancelRepeating build their
        // intents with the same decode arguments, so alarm deliveries match.
        if (decodeString(-DATA[55], DATA[73], DATA[51]).equals(action)) {
            ConfigManager configManager = new ConfigManager(this);
            // An inactive hub stops the alarm instead of retrying.
            if (!configManager.isHubActive()) {
                Logger.i(decodeString(98, 49, DATA[26]), decodeString(DATA[21], key | 0x21, DATA[23]));
                cancelRepeating(this);
                return;
            }

            Set<MedicalDevice> devices = deviceManager.findExplicitBondingDevices();
            int bondingDeviceCount = devices.size();
            if (bondingDeviceCount <= 0) {
                Logger.i(decodeString(98, 49, DATA[26]), decodeString(key | 0xd5, 37, 25));
                cancelRepeating(this);
                return;
            }

            Logger.i(decodeString(98, 49, DATA[26]), decodeString(DATA[73], DATA[73] | 0x50, 39) + bondingDeviceCount);

            String model = SecureRequestAdapter.RequestReader.getSystemProperty("ro.qm8009.version");
            // A non-empty value for this system property skips the foreground check below.
            boolean isValidTarget = (model != null) && !model.isEmpty();

            if (!isValidTarget) {
                Context context = getApplicationContext();
                ActivityManager activityManager = (ActivityManager) context
                        .getSystemService(Context.ACTIVITY_SERVICE);
                // Asks only for the single top task; the check passes when that task's top
                // activity belongs to this app's own package.
                List<RunningTaskInfo> task = activityManager.getRunningTasks(1);
                if (task != null && task.size() > 0) {
                    ComponentName componentName = task.get(0).topActivity;
                    String pack = componentName.getPackageName();
                    isValidTarget = pack.equals(context.getPackageName());
                }
            }
            // This return and the two Bluetooth returns below leave the alarm armed, so the next
            // firing tries again.
            if (!isValidTarget) return;

            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                Logger.e(decodeString(98, 49, DATA[26]), decodeString(key | 0x65, key | 0x15, key << 2));
                return;
            }
            if (!adapter.isEnabled()) {
                Logger.e(decodeString(98, 49, DATA[26]), decodeString(182, 49, DATA[159]));
                return;
            }
            
            int bondedCount = 0;
            // Take three devices: one bonded, one bonding and one unbonded. That gives bondedCount
            // 1 and a bond request for the third, and the alarm stays armed. Once all three report
            // bonded on a later run, bondedCount equals 3 and the alarm is cancelled.
            for (MedicalDevice device : devices) {
                BluetoothDevice bluetoothDevice = adapter.getRemoteDevice(device.getAddress());
                int bondState = bluetoothDevice.getBondState();
                switch (bondState) {
                    case BluetoothDevice.BOND_BONDED:
                        bondedCount++;
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        // A bond already in progress is neither counted nor requested again.
                        break;
                    case BluetoothDevice.BOND_NONE:
                        BluetoothCodec.BluetoothReader.createBond(bluetoothDevice);
                        break;
                    default:
                        break;
                }
            }
            if (bondedCount == bondingDeviceCount) cancelRepeating(this);
        }
    }

    public static void scheduleRepeating(Context context, long interval) {
        if (scheduled) return;

        Logger.v(decodeString(98, 49, DATA[26]), decodeString(key | 0x91, DATA[159] - 1, 23));
        
        Intent intent = new Intent(decodeString(-DATA[55], DATA[73], DATA[51]));
        intent.setClass(context, BondingService.class);
        // Request code 0 and flags 0 with the same action and class let cancelRepeating rebuild a
        // matching PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);

        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(decodeString(key | 0xd1, DATA[109], DATA[73]));
        // Cancelling first keeps a single alarm when the flag was reset while an earlier alarm
        // survived.
        alarmManager.cancel(pendingIntent);
        // The first firing is due at once, then roughly every interval milliseconds, waking the
        // device if needed; the system may shift the times to batch them.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
                interval, pendingIntent);

        scheduled = true;
    }

    public static void cancelRepeating(Context context) {
    	Logger.i(decodeString(98, 49, DATA[26]), decodeString(key | 0x21, (key | 0x21) + 5, ((key | 0x21) + 5) >>> 1));
        Intent intent = new Intent(decodeString(-DATA[55], DATA[73], DATA[51]));
        intent.setClass(context, BondingService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(decodeString(key | 0xd1, DATA[109], DATA[73]));
        alarmManager.cancel(pendingIntent);

        scheduled = false;
    }
    
    // Builds a string of length + 5 chars: the first is 115 - decodeKey, each next one
    // adds the following DATA entry (starting at dataOffset + 4) to the previous value.
    private static String decodeString(int dataOffset, int decodeKey, int length) {
    	// The buffer holds length + 5 bytes, so for example length 3 yields an 8-character string.
    	byte[] decodeData = new byte[length+5];
    	int start = dataOffset + 4;
    	int previousKey = 115 - decodeKey;
    	// Reads length + 4 entries of DATA from dataOffset + 4 on, so that range must lie inside
    	// DATA or an ArrayIndexOutOfBoundsException is thrown.
    	for(int i=0;;) {
    		decodeData[i++] = (byte) previousKey;
    		// The break follows the store, so the last sum is written but no further DATA entry is
    		// read.
    		if (i == decodeData.length) break;
    		// The running sum is an int and is cut down to a byte only when stored.
    		previousKey = previousKey + DATA[start++];
    	}
    	// The hibyte constructor with 0 turns each byte into a char from 0 to 255, taken from its
    	// unsigned value.
    	return new String(decodeData, 0);
    }

}
