/*
 * Drives a Bluetooth LE blood-glucose meter session on top of BloodGlucoseGattClient. Once
 * notifications are enabled on the record access control point, it finds a service and its control
 * characteristic, enables notifications there, and then writes a one-byte command: 11 when the
 * clock should be set and 1 otherwise. onDataRead parses replies on that characteristic and,
 * depending on the reply, sends the current time, moves on to command 1, or stores the feature
 * packet and calls readFeature. Any nonzero notify or write status, and any call to requestNext,
 * ends in handleDisconnect. The three UUIDs and all log texts are built at run time by
 * decodeStringTable from lookupTable.
 */
package com.belsato.vh.md.nipro;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.belsato.vh.codec2.ReflectiveLogger;
import com.belsato.vh.ble.BloodGlucoseGattClient;
import com.belsato.vh.decoder.Decoder;
import com.belsato.vh.decoder.DeviceType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.AbstractMap;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

@TargetApi(18)
public class NiproBGMGattClient extends BloodGlucoseGattClient {
	private static String TAG = NiproBGMGattClient.class.getSimpleName();

	/**
	 * Set in onNotify once the service and characteristic are found. Every later write in onNotify
	 * and onDataRead uses it, so that lookup must succeed first.
	 */
	private BluetoothGattCharacteristic controlCharacteristic;

	private static UUID serviceUuid;

	private static UUID characteristicUuid;
	
	private static UUID responseUuid;

	@Override
	public final void onNotify(BluetoothGatt gatt, UUID uuid,byte[] valueB, 
            int status, UUID notifType, int value) {
    super.onNotify(gatt, uuid, valueB, status, notifType, value);

    // Status 5 only logs a warning and keeps the connection; any other nonzero status disconnects.
    if (value == 5) {
        ReflectiveLogger.warn(TAG, decodeStringTable(lookupTable[4], -lookupTable[287], 395) + notifType
                + decodeStringTable(lookupTable[129], 92, 363) + value);
        return;
    }

    if (value != 0) {
        handleDisconnect(gatt);
        return;
    }

    	BluetoothGattService service;
    	
        if (uuid.equals(descriptorUuid)) {
            if (notifType.equals(recordAccessControlPointUuid)) {
                ReflectiveLogger.debug(TAG, decodeStringTable(49, lookupTable[10], lookupTable[10] | 0x144));
                service = gatt.getService(serviceUuid);

                if (service != null) {
                    controlCharacteristic = service
                            .getCharacteristic(characteristicUuid);

                    if (controlCharacteristic != null) {
                        enableNotification(gatt, controlCharacteristic);
                    }
                }
            } else if (notifType.equals(characteristicUuid)) {
            	// Reached after notifications on the control characteristic are enabled.
            	// onDataRead handles replies whose second byte is 11 or 1.
            	if(shouldSetTime()) {
            		byte[] commandValue = new byte[]{11};
            		controlCharacteristic.setValue(commandValue);
            		gatt.writeCharacteristic(controlCharacteristic);
            	}
            	else {
            		byte[] commandValue = new byte[]{1};
            		controlCharacteristic.setValue(commandValue);
            		gatt.writeCharacteristic(controlCharacteristic);
            	}
            }
        }
	}

	@Override
	protected final void requestNext(BluetoothGatt gatt) {
		// Ends the session instead of issuing a further request, so each call from the base class
		// drops the connection.
		handleDisconnect(gatt);
	}

	@Override
	public final void onDataRead(BluetoothGatt gatt, UUID uuid, byte[] value1,
			int valueB, int value, List<BluetoothGattDescriptor> btDesc) {
		super.onDataRead(gatt, uuid, value1, valueB, value, btDesc);
		if(uuid.equals(characteristicUuid)) {
			byte length=value1[0];
			// The first byte must be 7. Any other value is logged and the packet is ignored, with
			// no reply written.
			if(length != 7) {
				ReflectiveLogger.error(TAG, String.format(
						decodeStringTable(lookupTable[10], lookupTable[10] | 0x3a, 165), length));
				return;
			}

			int byte2UsedForAndroid=value1[1];

			switch (byte2UsedForAndroid) {
			case 0:
				byte status=value1[2];
				// Status 7 with a zero fourth byte counts as success and records the set time;
				// anything else is only logged.
				if(status==7) {
					if(value1[3]==00) {
						ReflectiveLogger.info(TAG, decodeStringTable(lookupTable[20], lookupTable[39], 103));
						updateLastSetDateTime();
					}
					else {
						ReflectiveLogger.error(TAG, decodeStringTable(lookupTable[4], 72, 127));
					}
				}
				else {
					ReflectiveLogger.error(TAG,
							decodeStringTable(lookupTable[10], -lookupTable[287], lookupTable[0]) + status);
				}

				// Runs whether or not the time was accepted, so a failed clock set still continues
				// with command 1.
				controlCharacteristic.setValue(new byte[]{1});
				gatt.writeCharacteristic(controlCharacteristic);
				break;
			case 1:
				// Reads bytes 2 and 3 as a little-endian short; for example, bytes 0x34 then 0x12
				// give 0x1234.
				ByteBuffer buffer = ByteBuffer.wrap(value1, 2, 2);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				short featureBit=buffer.getShort();
				ReflectiveLogger.info(TAG, String.format(
						decodeStringTable(lookupTable[9], lookupTable[39], lookupTable[154]), featureBit));
				// The whole raw packet is kept, keyed by characteristicUuid, before the feature
				// read starts.
				extraEntries.add(new AbstractMap.SimpleEntry<UUID, byte[]>(characteristicUuid, value1));
				readFeature(gatt);
				break;

			case 11:
				byte success=value1[2];
				if(success==01) {
					GregorianCalendar calendar = new GregorianCalendar();
	            	// Built to pass the length rule above: byte 0 is 7, then year minus 2000, the
	            	// month moved from Calendar's zero-based value to 1–12, day, 24-hour hour,
	            	// minute and second, each cast to a byte.
	            	byte[] dateTime=new byte[7];
	            	dateTime[0]=7;
	            	dateTime[1]=(byte) (calendar.get(calendar.YEAR) - 2000);
	            	dateTime[2]=(byte) (calendar.get(calendar.MONTH) + 1);
	            	dateTime[3]=(byte) calendar.get(calendar.DAY_OF_MONTH);
	            	dateTime[4]=(byte) calendar.get(calendar.HOUR_OF_DAY);
	            	dateTime[5]=(byte) calendar.get(calendar.MINUTE);
	            	dateTime[6]=(byte) calendar.get(calendar.SECOND);
					controlCharacteristic.setValue(dateTime);
					gatt.writeCharacteristic(controlCharacteristic);
				}
				else {
					// Any value other than 1 returns without a write, so the sequence does not
					// continue from this reply.
					ReflectiveLogger.warn(TAG,
							decodeStringTable(lookupTable[10], lookupTable[10] | 0x32, lookupTable[10]));
					return;
				}

				break;

			default:
				ReflectiveLogger.warn(TAG, decodeStringTable(lookupTable[10], -lookupTable[218], 422));
				break;
			}
			
			return;
		}
		if(uuid.equals(responseUuid)) {

		}
	}

	@Override
	public final void onCharacteristicWrite(BluetoothGatt gatt, UUID uuid,
			byte[] value, int valueB, int value1, List<BluetoothGattDescriptor> btDesc, int writeStatus) {
		// Only failures act here; a successful write takes no action in this method.
		if(writeStatus != 0) {
			handleDisconnect(gatt);
		}
	}

	
	@Override
	protected final String encodeValue(byte[] value) {
		String valuePretty = null;
		try {
			// UnsatisfiedLinkError, thrown when a native method has no loaded library, is logged
			// and leaves the result null, so callers must accept null.
			valuePretty = Decoder.decode(value, DeviceType.NIPRO_BLE);
		} catch (UnsatisfiedLinkError e) {
			ReflectiveLogger.error(TAG, decodeStringTable(lookupTable[241], lookupTable[46], lookupTable[46] | 0xa0)
					+ e.getMessage());
		}
		return valuePretty;
	}

	/**
	 * decodeStringTable uses this table in two ways: single entries are passed as its arguments,
	 * and runs of entries give the step between consecutive characters.
	 */
	private static final byte[] lookupTable = { 85, -85, 61, -30, 12, 1, -3, -5, -14, 16, 0, 67, -86, 6, 8, -20,
			7, 10, 1, -18, 14, 0, 67, -83, 12, -15, 2, 0, 0, -6, 13, 4, -9, -4, 6, 0, 67, -85, 4, 78, -70, -10, 12,
			-2, -11, 6, 68, -79, -2, -6, 10, 2, -4, 5, 1, -20, 10, -7, 0, 77, -80, 0, 77, -70, -14, -1, 81, 13, -15,
			14, -1, -1, -2, -13, 20, -23, -4, 1, 18, 3, -8, -16, 13, -15, 21, -13, -14, 0, 1, 21, -8, 2, -7, -13, -4,
			21, -3, -2, -15, 10, -14, 1, -44, -1, 75, -84, -2, 18, -14, 9, 2, -18, 13, 67, -68, -6, 6, -18, 16, -3,
			-18, 14, -14, 8, -11, -2, 10, 5, -17, 82, -66, -18, 12, 68, -79, -2, -6, 10, 2, -4, 5, 1, -20, 10, -7, 0,
			77, -70, -10, 12, -2, -11, 6, 0, 53, 13, -38, -42, 12, -2, -11, 6, 68, -74, -6, 9, -6, 5, 1, -20, 10, -7,
			0, 77, -80, 0, 77, -78, 7, -16, 14, -14, 81, -68, -13, 0, -7, 1, 2, 2, 75, -68, -13, 1, -1, 11, -14, 9,
			-13, -7, 8, 7, -11, 70, -78, 83, -71, -4, -6, 9, 67, -79, 12, -20, 10, -14, 16, 68, -69, -2, 1, -13, 10,
			-2, -14, 68, -1, -18, 14, 0, -5, -14, -3, 22, -13, -10, 17, -3, 4, -8, -18, 15, -13, 19, -13, -9, 10, 0,
			7, -13, 0, -15, 20, 0, -10, 3, -18, 17, -4, 1, -1, 12, 1, -3, -5, -14, 16, 0, 67, -74, -6, -9, 20, -12, 2,
			4, 67, -83, 12, -15, 2, 0, 0, -6, 13, 68, -6, -64, 67, -85, 4, 78, -68, -13, 1, -1, 11, -14, 9, 4, -9, -4,
			6, 0, 67, -85, 4, 78, -84, 13, -16, 83, -69, -2, -18, 12, 5, -3, 68, -85, 10, -5, 7, -2, -18, 12, 5, -3,
			68, -85, 10, -5, 7, 68, -88, 21, -19, 82, -84, 13, -16, 12, 1, -3, -5, -14, 16, 0, 67, -74, -6, -9, 20,
			-12, 2, 4, 67, -83, 12, -15, 2, 0, 0, -6, 13, 68, -80, -2, 12, -13, 10, -2, 68, 0, -20, -1, 14, -14, 5,
			-14, 88, -77, 6, -18, 16, -8, 75, -6, -64, 62, -1, -1, -5, -10, -6, 19, -19, 11, 10, -7, -4, -12, 14, 4,
			-8, 1, -16, 15, 3, -12, 1, -13, 12, 7, -26, 16, 3, -2, 1, -8, -13, 15, -4, -2, 0, 5, 12, 1, -3, -5, -14,
			16, 0, 67, -74, -6, -9, 20, -12, 2, 4, 67, -87, 20, -12, -10, 15, 68, -71, -10, -4, 81, -68, -13, 0, 7,
			-4, 1, -15, 2, 16, -20, 10, -7, 0, 77, -86, 4, 11, 2, -20, 14 };

	static {
		// Must stay below lookupTable, because static initializers run in source order and the
		// table would otherwise still be null here.
		serviceUuid = UUID.fromString(decodeStringTable(-lookupTable[130], lookupTable[2], 200));
		responseUuid = UUID.fromString(decodeStringTable(46, lookupTable[2], 359));
		characteristicUuid = UUID.fromString(decodeStringTable(lookupTable[389], lookupTable[2], 35));
	}

	// Rebuilds an obfuscated string from the lookup table.
	private static String decodeStringTable(int scrambleHigh, int scrambleLow,
			int key) {
		byte[] byteString = null;
		String decoded = null;
		// The result has 97 - scrambleLow characters, the first being 114 - scrambleHigh, read
		// from start index 425 - key. A scrambleLow of 97 leaves no slot for the first store and
		// throws; a larger one gives a negative array size.
		byteString = new byte[97 - scrambleLow];
		boolean firstTime = true;
		int output = 114 - scrambleHigh;
		int terminal = byteString.length - 1;
		int counter = -1;
		key = 425 - key;

		// The firstTime flag splits each round into two passes: one stores the current character
		// and advances counter and key, and the next subtracts lookupTable[key] + 1. For example,
		// scrambleHigh 10, scrambleLow 94 and entries 2 and 3 at the indices reached give the
		// characters 104, 101 and 97.
		for (;;) {
			if (firstTime) {
				firstTime = false;
			} else {
				output = output - lookupTable[key] - 1;
				firstTime = true;
				continue;
			}

			++counter;
			++key;
			byteString[counter] = (byte) output;

			if (counter == terminal) {
				// This String constructor with high byte 0 turns each byte, read as unsigned, into
				// one char in the range 0–255.
				decoded = new String(byteString, 0);
				break;
			}
			
			firstTime = false;
		}

		return decoded;
	}
}
