/*
 * Handles GATT notifications for a blood glucose meter client: a failing discovery status drops
 * the connection, and a successful one reads the feature characteristic once the control point,
 * measurement and subscription flags are all set. Received data goes to a native-backed Decoder to
 * become a string, and requestNext ends the session by disconnecting. Every log text is rebuilt at
 * run time from the static byte table by decodeStringTable.
 */
package com.belsato.vh.md.roche;

import android.bluetooth.BluetoothGatt;

import com.belsato.vh.ble.BloodGlucoseGattClient;
import com.belsato.vh.decoder.Decoder;
import com.belsato.vh.decoder.DeviceType;
import com.belsato.vh.utility.Logger;

import java.util.UUID;

/**
 * Blood glucose GATT client for Roche Accu-Chek meters.
 * 
 * @see BloodGlucoseGattClient
 * 
 */
public class RocheBgmGattClient extends BloodGlucoseGattClient {
	private static final String logTag = RocheBgmGattClient.class.getSimpleName();

	/**
	 * Read only by decodeStringTable and by call sites that pass single entries as arguments, so
	 * changing any value or its order changes the log texts.
	 */
	private final static byte[] encodedTable = { 0x60, (byte) 0xB3, 0x40, 0x09, (byte) 0xD9, (byte) 0xF5, 0x10,
			(byte) 0xF2, (byte) 0xFA, 0x0C, 0x43, (byte) 0xB8, (byte) 0xFF, 0x02, (byte) 0xEB, (byte) 0xFD, 0x01,
			0x0B, 0x43, (byte) 0xA9, 0x05, 0x0B, (byte) 0xE9, 0x13, (byte) 0xF6, (byte) 0xFB, 0x09, (byte) 0xFD,
			(byte) 0xF4, 0x05, (byte) 0xB9, (byte) 0xF1, (byte) 0xFE, 0x50, (byte) 0xF2, (byte) 0xF8, 0x07, 0x06,
			(byte) 0xF4, 0x45, (byte) 0xB1, 0x52, (byte) 0xB8, (byte) 0xFB, (byte) 0xF9, 0x08, 0x42, (byte) 0xB0, 0x0B,
			(byte) 0xEB, 0x09, (byte) 0xF1, 0x0F, 0x43, (byte) 0xBA, (byte) 0xFD, 0x00, (byte) 0xF2, 0x09, (byte) 0xFD,
			(byte) 0xF1, 0x43, (byte) 0xEB, 0x02, (byte) 0xFB, (byte) 0xF9, (byte) 0xF9, 0x05, 0x45, (byte) 0xB7,
			(byte) 0xF9, (byte) 0xF5, 0x10, (byte) 0xF2, (byte) 0xFA, 0x0C, 0x43, (byte) 0xAB, 0x0C, (byte) 0xF1,
			(byte) 0xFA, 0x0B, 0x04, (byte) 0xFC, (byte) 0xD3, (byte) 0xFE, 0x4A, (byte) 0xBB, (byte) 0xF9, 0x05,
			(byte) 0xED, 0x0F, (byte) 0xFC, (byte) 0xED, 0x0D, (byte) 0xF1, 0x07, (byte) 0xF4, (byte) 0xFD, 0x09,
			0x04, (byte) 0xEE, 0x51, (byte) 0xBD, (byte) 0xED, 0x0B, 0x43, (byte) 0xB9, (byte) 0xF5, 0x0B, (byte) 0xFD,
			(byte) 0xF4, 0x05, (byte) 0xFF, 0x34, 0x0C, (byte) 0xCA, (byte) 0xE0, (byte) 0xF7, 0x57, (byte) 0xAA, 0x03,
			0x4D, (byte) 0xAC, 0x0B, 0x02, (byte) 0xFB, 0x42, (byte) 0xB7, (byte) 0xF9, (byte) 0xF5, 0x10,
			(byte) 0xF2, (byte) 0xFA, 0x0C, 0x43, (byte) 0xAB, 0x0C, (byte) 0xF1, (byte) 0xFA, 0x0B, 0x04, (byte) 0xFC,
			0x03, (byte) 0xF6, (byte) 0xFB, 0x05, (byte) 0xFF, 0x42, (byte) 0xAA, 0x03, 0x4D, (byte) 0xB9,
			(byte) 0xF5, 0x0B, (byte) 0xFD, (byte) 0xF4, 0x05, 0x43, (byte) 0xB0, (byte) 0xFD, (byte) 0xF9, 0x09,
			0x01, (byte) 0xFB, 0x04, 0x00, (byte) 0xEB, 0x09, (byte) 0xF8, (byte) 0xFF, 0x4C, (byte) 0xAF, (byte) 0xFF,
			0x4C };

	@Override
	public final void onNotify(BluetoothGatt gatt, UUID serviceUUID, byte[] status, int notificationStatus,
			UUID characteristicUUID, int serviceDiscoveryStatus) {
		// Superclass handling runs first, so its state updates happen before the status checks
		// below.
		super.onNotify(gatt, serviceUUID, status, notificationStatus, characteristicUUID, serviceDiscoveryStatus);

		// Status 5 is only logged and returns early, so it neither disconnects nor reads the
		// feature.
		if (serviceDiscoveryStatus == 5) {
			Logger.w(logTag, decodeStringTable(27, encodedTable[56], encodedTable[56]) + characteristicUUID
					+ decodeStringTable(55, 113, -encodedTable[54]) + serviceDiscoveryStatus);
			return;
		}

		if (serviceDiscoveryStatus != BluetoothGatt.GATT_SUCCESS) {
			handleDisconnect(gatt);
		} else {
			// All three flags must be true; otherwise a successful notify does nothing more here.
			if (controlPointSubscribed && measurementSubscribed && subscriptionDone) {
				Logger.d(logTag, decodeStringTable(encodedTable[56], encodedTable[56] | 0x3b, 37));
				if (featureCharacteristic != null) {
					Logger.d(logTag, decodeStringTable(37, encodedTable[102], encodedTable[102] >>> 2));
					readFeature(gatt);
				} else {
					Logger.w(logTag, decodeStringTable(33, 139, 31));
					handleDisconnect(gatt);
				}
			}
		}
	}

	@Override
	protected final String encodeValue(byte[] data) {
		String decoded = null;
		try {
			// UnsatisfiedLinkError is raised when a native library or method cannot be linked; it
			// is logged and null is returned instead.
			decoded = Decoder.decode(data, DeviceType.ROCHE_ACCU_CHEK_BLE);
		} catch (final UnsatisfiedLinkError e) {
			Logger.e(logTag,decodeStringTable(31, 109, encodedTable[121]) + e.getMessage());
		}
		return decoded;
	}

	@Override
	protected final void requestNext(BluetoothGatt bluetoothGatt) {
		// Disconnects instead of requesting more data, so the session ends here.
		handleDisconnect(bluetoothGatt);
	}

	// Each output byte is the previous one minus the next table entry minus 2.
	private static String decodeStringTable(int increment, int startIndex, int startValue) {

		// Arguments are mirrored: position 142 - startIndex, first byte 102 - startValue, length
		// 60 - increment; for example increment 27 gives 33 bytes.
		startIndex = 142 - startIndex;
		startValue = 102 - startValue;
		int retStrLen = 60 - increment;
		byte[] table = encodedTable;
		int cIndex = 0;
		byte[] retString = new byte[retStrLen];
		int prev = 0;
		int next = 0;
		boolean trigger;
		if (table == null) {
			prev = startIndex;
			next = retStrLen;
			trigger = false;
		} else {
			trigger = true;
		}

		while (true) {
			if (trigger) {
				// Each pass stores one byte, then reads the entry one past the previous position,
				// so the first table read is at 143 minus the original startIndex.
				retString[cIndex] = (byte) startValue;
				startIndex++;
				cIndex++;
				if (cIndex == retStrLen) {
					// The hibyte 0 constructor turns each byte into a char with a zero high byte,
					// giving chars from 0x00 to 0xFF.
					return new String(retString, 0);
				}
				prev = startValue;
				next = table[startIndex];
				trigger = false;
				continue;
			}
			// Computed as an int and cut to its low 8 bits when stored, so the result wraps modulo
			// 256.
			startValue = prev - next - 2;
			trigger = true;
		}
	}

}
