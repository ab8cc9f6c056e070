/*
 * Handles one Bluetooth bond-state change on its own thread, using the new and previous states
 * passed in at construction. The device is looked up by address and ignored if the manager does
 * not know it. A new bond, or a lost one, updates the stored bond status. A lost bond may also
 * restart bonding, and a failed first pairing is logged and sent as a diagnostic. Any other state,
 * such as bonding in progress, does nothing.
 */
package com.belsato.vh.receiver;

import java.util.Set;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.belsato.vh.content.DeviceManager;
import com.belsato.vh.content.MedicalDevice;
import com.belsato.vh.content.diagnostics.DiagnosticEventType;
import com.belsato.vh.service.BondingService;
import com.belsato.vh.service.DiagnosticService;
import com.belsato.vh.utility.Logger;
import com.belsato.vh.utility.PersistenceUtil;

final class BondStateThread extends Thread {
	private BtBroadcastReceiver receiver;
	
	private DeviceManager manager;	private BluetoothDevice device;
	private int bondState;	private int previousBondState;
	private Context context;

	BondStateThread(BtBroadcastReceiver btbroadcastreceiver, DeviceManager deviceManager, final BluetoothDevice device, int bondState, int previousBondState, Context context) {
		receiver = btbroadcastreceiver;
		manager = deviceManager;
		this.device = device;
		this.bondState = bondState;
		this.previousBondState = previousBondState;
		this.context = context;
	}

	@Override
	public final void run() {
		MedicalDevice md = manager.findByAddress(device.getAddress());
		if (md == null) {
			return;
		}
		
		if (bondState == BluetoothDevice.BOND_BONDED) {
			manager.updateBondStatus(md, true, false);
			
		} else if (bondState == BluetoothDevice.BOND_NONE && previousBondState == BluetoothDevice.BOND_BONDED) {
			manager.updateBondStatus(md, false, true);
			
			// Restart bonding if necessary
			Set<MedicalDevice> lmd = manager.findExplicitBondingDevices();
			// Bonding is rescheduled only when some device is still marked for explicit bonding,
			// repeating at the polling interval.
			if (lmd.size() > 0) {
				// start repeating bond task
				long interval = PersistenceUtil.getPollingServiceInterval(context);
				BondingService.scheduleRepeating(context, interval);
			}
			
		} else if (bondState == BluetoothDevice.BOND_NONE && !md.isBonded()) {
			// Reached when the state becomes none without a previous bond and the stored device is
			// not bonded.
			Logger.e(BtBroadcastReceiver.TAG, "BT pairing failure detected for " + md.getAddress());
			DiagnosticService.addDiagnosticRequest(context, DiagnosticEventType.BT_PAIRING_FAILURE, "BT pairing failure detected for " + md.getAddress());
		}
	}
	
}
