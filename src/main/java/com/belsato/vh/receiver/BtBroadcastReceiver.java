/*
 * Reacts to system Bluetooth broadcasts for pairing requests, bond state changes and adapter
 * on/off transitions. PIN pairing goes to PinEntryService, while the other listed pairing variants
 * are confirmed only for devices that DeviceManager finds by address. Bond changes are processed
 * on a separate BondStateThread, and adapter transitions start or stop the Bluetooth services
 * through a fresh ActivationService. The static enable and disable helpers switch this receiver's
 * manifest component on or off without killing the app.
 */
package com.belsato.vh.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.belsato.vh.codec.BluetoothCodec;
import com.belsato.vh.content.DeviceManager;
import com.belsato.vh.content.VirtualHubPreferences;
import com.belsato.vh.service.ActivationService;
import com.belsato.vh.service.PinEntryService;
import com.belsato.vh.utility.Logger;

public class BtBroadcastReceiver extends BroadcastReceiver {
	static final String TAG = BtBroadcastReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		// Pairing request
		if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// BluetoothDevice.ERROR is the default when the extra is absent, and it matches
			// neither branch below, so such a request is left alone.
			int type = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);
			
			if (type == BluetoothDevice.PAIRING_VARIANT_PIN) {
				// With legacy pairing, the user must type in the device PIN
				Intent serviceIntent = new Intent("com.belsato.vh.action.PIN_ENTRY");
				serviceIntent.setClass(context, PinEntryService.class);
				// The device is passed on to PinEntryService under the same EXTRA_DEVICE key the
				// broadcast used.
				serviceIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
				context.startService(serviceIntent);
			} else if (type == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION ||
					   type == 3 ||
					   type == 4) {
				// passkey confirmation, consent or display-passkey variants,
				// accepted only for devices known to the hub
				if (device == null) {
					// A missing device extra is dropped quietly, because the address lookup below
					// needs a device.
					return;
				}
				DeviceManager dm = new DeviceManager(context);
				// A null result from findByAddress means the address is unknown, so the request is
				// logged and never confirmed.
				if (dm.findByAddress(device.getAddress()) == null) {
					Logger.i(TAG, "Ignoring pairing request from unknown device " + device.getAddress());
					return;
				}
				BluetoothCodec.BluetoothReader.setPairingConfirmation(device);
			}
		// Bond state change
		} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
			
			DeviceManager dm = new DeviceManager(context);
			
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Both bond states default to -1 when absent, and they are handed to the thread
			// unchanged.
			int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
			int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);

			if (device != null) {
				// Bond handling runs on its own thread rather than inside onReceive, with the
				// receiver, manager, device, both states and context passed in.
				new BondStateThread(this, dm, device, bondState, previousBondState, context).start();
			} 
		// BT adapter state change
		} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			
			int adapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			if (adapterState == BluetoothAdapter.STATE_ON) {				
				// STATE_ON starts services only when the started flag that AppActionsReceiver
				// writes is set. STATE_TURNING_OFF stops them with no such check, and every other
				// state is ignored.
				if (!VirtualHubPreferences.isHubStarted(context)) {
					Logger.i(TAG, "2net core is stopped, not starting");
					return;
				}
				
				startBluetoothServices(context);
			} else if (adapterState == BluetoothAdapter.STATE_TURNING_OFF) {
				stopBluetoothServices(context);
			}
		}
	}

	protected void stopBluetoothServices(Context context) {
		ActivationService activation = new ActivationService();
		activation.stopBluetoothServices(context);		
	}

	protected void startBluetoothServices(Context context) {
		DeviceManager dm = new DeviceManager(context);
		
		ActivationService activation = new ActivationService();
		activation.startBluetoothServices(context, dm);
	}
	
	// Convenience methods
	public static void disable(Context context) {
		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(new ComponentName(context, BtBroadcastReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}
	
	public static void enable(Context context) {
		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(new ComponentName(context, BtBroadcastReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}
	
}
