/*
 * Extends BloodPressureGattClient with device-specific settings: the device name, decoder type and
 * packet limits. Values from the uuidC characteristic are queued into pendingReadings as UUID/data
 * pairs, and handleValue accepts only non-null payloads longer than seven bytes. Connection
 * changes are first handled by the superclass, then logged; connecting records the device address,
 * and disconnecting clears the pending GATT request fields. The name and the log texts are rebuilt
 * at run time from the static byte table by decodeStringTable.
 */
package com.belsato.vh.md.omron;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import com.belsato.vh.codec2.ReflectiveLogger;
import com.belsato.vh.ble.BloodPressureGattClient;
import com.belsato.vh.decoder.DeviceType;

import java.util.AbstractMap;
import java.util.UUID;

@TargetApi(18)
public class OmronBPMGattClient extends BloodPressureGattClient {

	private static String tag = OmronBPMGattClient.class.getSimpleName();
	private static final byte encodedTable[] = {
		112, -98, 32, -88, 35, 10, 2, 4, -73, 39, 19, 2, -1, 24, 5, -47, 73, 10, 15, -11,
		17, 4, 5, -4, 3, 22, -10, 4, -63, 64, -1, 24, 5, -47, 72, 17, 4, 5, -4, 3, 22, -10,
		4, -63, 64
	};
	private static int key = 0x3A;

	// Per-connection state, cleared by prepareKey and on disconnect.
	private java.util.List<byte[]> cachedReadings;
	private java.util.List<Long> cachedTimestamps;
	private BluetoothGatt pendingGatt;
	private byte[] pendingData;
	private UUID pendingSensor;
	private Runnable pendingCallback;
	
	@Override
	protected final void onPacketReceived(UUID characteristicUuid, byte[] data) {

		// Only values from uuidC are queued; packets from any other characteristic are ignored
		// here.
		if (characteristicUuid.equals(uuidC)) {
			pendingReadings.add(new AbstractMap.SimpleEntry<UUID, byte[]>(uuidC, data));
		}
	}

	@Override
	protected final boolean handleValue(byte[] data) {
		
		if (data != null) {
			
			// A payload needs at least eight bytes to pass; for example, a 7-byte array returns
			// false, as does null.
			if (data.length > 7) {
				return true;
			}
			else return false;
		}
		else return false;
	}

	@Override
	protected final void initHandlers() {
		// With key 0x3A, key & 0xC is 8, so this call is decodeStringTable(8, 13, 7).
		deviceName = decodeStringTable(key & 0xC, (key & 0xC) + 5, 7);
	}

	@Override
	protected final void initUuids() {
		decoderType = DeviceType.BLOOD_PRESSURE_BLE;
	}

	@Override
	protected final boolean validateData(byte[] data) {
		return true;
	}

	@Override
	protected final void prepareKey() {
		// Only the two caches are reset here; the pending request fields are cleared in the
		// disconnect branch instead.
		cachedReadings = null;
		cachedTimestamps = null;
	}

	@Override
	protected final void onServicesReady(BluetoothGatt gatt) {
		super.onServicesReady(gatt);
	}

	@Override
	protected final void initCharacteristics() {
		maxPackets = 19;
		packetCount = 11;
	}

	@Override
	public final void onConnectionStateChange(BluetoothGatt gatt, int status,
			int newState) {
		super.onConnectionStateChange(gatt, status, newState);
		
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			
			ReflectiveLogger.debug(
					tag, 
					decodeStringTable(encodedTable[18], encodedTable[12] + 1, -encodedTable[19])
					+ gatt.getDevice()
					+ decodeStringTable(encodedTable[12] + 1, encodedTable[12] + 1 | 9, encodedTable[12] + 1)
			);
			
			// The address is taken only on STATE_CONNECTED; any other state leaves deviceAddress
			// as it was.
			deviceAddress = gatt.getDevice().getAddress();
		}
		
		else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			
			ReflectiveLogger.debug(
					tag, 
					decodeStringTable(key & 0x57, (key & 0x57) >>> 1, -encodedTable[19])
					+ gatt.getDevice()
					+ decodeStringTable(encodedTable[12] + 1, encodedTable[12] + 1 | 9, encodedTable[12] + 1)
			);
			
			// Dropping these on disconnect keeps a request from the closed link from carrying over
			// to the next connection.
			this.pendingGatt           = null;
			this.pendingData           = null;
			this.pendingSensor         = null;
			this.pendingCallback       = null;
		}
	}
	
	/** Decodes a string from the encoded table; each byte adds a delta to the previous character. */
	private static String decodeStringTable(int lastIndex, int offsetCode, int startCode) {
		// The result holds lastIndex + 1 characters, and the first is 93 - 2 * startCode. Table
		// bytes are read starting at index 30 - 2 * offsetCode.
		lastIndex++;
		int index = 29 - 2 * offsetCode;
		int position = -1;
		byte[] table = encodedTable;
		int current = 93 - 2 * startCode;
		byte[] result = new byte[lastIndex];
		lastIndex--;
		int previous = 0;
		int delta = 0;
		boolean emit;
		if (table == null) {
			previous = lastIndex;
			delta = index;
			emit = false;
		}
		else {
			emit = true;
		}
		while (true) {
			if (emit) {
				index++;
				position++;
				result[position] = (byte) current;
				if (position == lastIndex) {
					// The String(byte[], int) constructor uses each byte as the low eight bits of
					// a char, with a zero high byte.
					return new String(result, 0);
				}
				previous = current;
				delta = table[index];
				emit = false;
				continue;
			}
			// Each following character is the previous one plus the next table byte minus 5. For
			// example, 100 and a byte of 10 give 105, which is cut to a byte when stored.
			current = previous + delta - 5;
			emit = true;
		}
	}
}
