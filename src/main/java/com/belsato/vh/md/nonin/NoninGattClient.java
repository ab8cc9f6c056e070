/*
 * Runs a BLE GATT session with one device and turns its first accepted notified reading into a
 * TimedData record. Once services are found, onServicesReady enables notifications on the control
 * and notify characteristics and stores INIT_COMMAND in the control characteristic's value.
 * onDataRead then checks the control reply. For a well-formed notify packet it bundles the packet
 * with the base class's saved characteristic values, optionally decodes it, sends it, and ends the
 * session. The done flag and the pending queue are instance state shared across callbacks; the
 * UUIDs are built once from the byte table when the class loads.
 */
package com.belsato.vh.md.nonin;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.os.Build;
import android.os.ParcelUuid;

import com.belsato.vh.codec2.ReflectiveLogger;
import com.belsato.vh.ble.BaseGattClient;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.decoder.Decoder;
import com.belsato.vh.decoder.DeviceType;

import java.nio.ByteBuffer;
import java.util.AbstractMap.SimpleEntry;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NoninGattClient extends BaseGattClient {

	/**
	 * The three UUIDs are assigned only in the static block below, from decodeStringTable output;
	 * INIT_COMMAND is the two-byte payload that onServicesReady stores in the control
	 * characteristic.
	 */
	private static UUID CONTROL_UUID;
	private static byte[] INIT_COMMAND;
	private static UUID SERVICE_UUID;
	private static UUID NOTIFY_UUID;

	// Encoded string data, read by decodeStringTable
	private final static byte[] table = {81, -64, -84, -104, -31, 31, 27, -10, 24, -7, -65, 66, -82, -7, 7, -9, 12, 67, -7,
			-65, 66, -68, -16, 1, -35, -1, 3, -7, 76, -79, 6, 2, -22, 1, 11, -10, 6, -11, -8, 82, -69, -7, 5, -19, 15,
			-4, -19, 13, -15, 7, -12, -3, 9, 4, 65, -75, -12, 81, -48, -9, 7, -2, -29, -10, -5, 5, -1, 66, -86, 3, 77,
			-85, 12, -17, 82, -85, -8, 9, 9, 65, -70, -19, 1, 15, -21, 9, -8, -1, -35, -1, 3, -7, 37, -28, -21, -2, 47,
			-43, 1, 2, -11, -8, -29, -10, -5, 5, -1, 66, -86, 3, 77, -73, 0, -17, 82, -84, 11, 2, -5, -7, -7, 5, 69,
			-85, -3, 17, -21, -3, 0, 81, -15, 11, -29, -10, -5, 5, -1, 66, -86, 3, 77, -85, 14, -7, 1, -1, -19, 7, 5,
			67, -85, -8, 9, 9, 65, -70, -19, 1, 15, -21, 9, -8, -1, 76, -81, -3, 9, -15, 15, -21, 9, -8, -1, -35, -1, 3,
			-7, 76, -49, -43, 13, -6, 6, -17, 0, -9, 87, -85, 12, -15, -6, 11, 4, -4, 67, -75, -12, 81, -48, -9, 7, -2,
			-4, -13, 6, 0, 5, -23, 19, 1, -5, -22, 13, -19, 23, -6, -2, -22, 17, 3, -13, -12, 11, -18, 22, -5, -2, -2,
			-4, -17, 10, -17, 13, -16, 12, 2, -19, -19, -2, -5, 11, -16, 2, 15, 1, -5, -22, 12, 4, 1, -6, -2, -22, 17,
			3, -13, -15, 16, -18, 20, -5, -2, -2, -4, -17, 10, -17, 13, -16, 12, 2, -19, -28, 10, -19, -4, 34, -33, 4,
			-7, -8, 82, -38, -39, -12, 1, 2, 9, -26, 87, -53, -40, 9, 9, 65, -50, -36, 1, 10, -4, -1, -19, 1, 11, 67,
			-48, -3, -7, 50, -67, -4, -2, -4, -13, -6, 13, -1, 52, 12, -70, -7, -12, 14, -14, -1, -2, 7, 0, -19, 9, -7,
			5, 55, -2, -2, -14, -8, 7, 6, -12, 69, -79, 82, -72, -5, -7, 8, 66, -80, 11, -21, 9, -15, 15, 67, -70, -3,
			0, -14, 9, -3, -15, 67, -7, -12, 14, 0, -19, 12, -3, -1, 66, -84, 11, 2, -5, -7, -7, 5, 57, 10, -78, 5, -11,
			5, -15, 10, 70, -86, 3, -2, 77, -85, 9, -9, -5, -4, 82, -81, -5, 80, -75, -7, -10, 19, -13, 1, 3, 54, 10,
			-84, 11, -13, -1, -5, -4, 13, -1, 66, -7, -65, 66, -67, -4, -19, -3, 18, -13, 74, -7, -65, -5, -2, -5, -12,
			-7, 12, 6, 1, -5, -22, 12, 4, 1, -6, -2, -22, 17, 3, -13, -2, -12, 10, 7, -5, -2, -2, -4, -17, 10, -17, 13,
			-16, 12, 2, -19, -35, -1, 3, -7, 76, -69, -14, -1, -8, 0, 1, 1, 74, -82, -1, 4, -7, -8, 82, -69, -7, 5, -19,
			15, -4, -19, 13, -15, 7, -12, -3, 9, 4, 65, -75, -12, 81, -48, -9, 7, -2, -28, 10, -19, -4, 34, -33, 4, -7,
			-8, 82, -38, -39, -12, 1, 2, 9, -26, 87, -53, -40, 9, 9, 65, -50, -36, 1, 10, -4, -1, -19, 1, 11, 67, -35,
			-4, -2, -4, -13, -6, 13, -1};

	/**
	 * Two of the UUID lookups combine this value with a constant. Static initializers run in
	 * source order, so this field and table must stay above the static block: a block placed
	 * earlier would see 0 here and a null table.
	 */
	private static int seed = 160;

	static {
        INIT_COMMAND = new byte[] { 0x61, 0x19 };

		// Each UUID string is rebuilt by decodeStringTable. The second argument fixes the string
		// length and the third picks where in table the deltas start, so editing any of these
		// expressions changes the string. UUID.fromString throws if the result is not in UUID
		// format.
		CONTROL_UUID = UUID
				.fromString(decodeStringTable(table[23], -table[84], seed | 0x10b));
		
		NOTIFY_UUID = UUID
				.fromString(decodeStringTable(table[112], -table[84], seed | 0x49));
		
		SERVICE_UUID = UUID
				.fromString(decodeStringTable(table[53], -table[84], 198));
	}

    /**
     * Holds (characteristic UUID, value) pairs for one reading in the order decodeValues should
     * see them; it is filled and cleared within a single onDataRead call.
     */
    private LinkedList<SimpleEntry<UUID, byte[]>> pending = new LinkedList<SimpleEntry<UUID, byte[]>>();

    private int retries = 0;
    /**
     * Set after an accepted notify packet has been sent and the session torn down; later notify
     * callbacks return at once.
     */
    private boolean done = false;

	@Override
	protected final boolean handleValue(byte[] values) {
		// Only non-null arrays shorter than 12 bytes give true; null and anything of 12 bytes or
		// more give false.
		if (values != null && values.length < 12) {
			return true;
		}
		return false;
	}

	@Override
	protected final boolean validateData(byte[] values) {
        try {
    		// Reading values[1] throws on null or on arrays shorter than 2 bytes; the catch turns
    		// that into a logged warning and false. Bits 0x15 must all be set: 0x17 & 0x15 = 0x15
    		// passes, while 0x14 & 0x15 = 0x14 fails.
    		byte flags = values[1];
            if ((flags & 0x15) != 0x15) {
                return false;
            }
            return true;
        } catch (Exception e) {
            ReflectiveLogger.warn(decodeStringTable(table[5] - 1, table[112], -table[2]), decodeStringTable(table[224], table[257], 98) + e);
            return false;
        }
	}

	@Override
	public final void onDataRead(BluetoothGatt gatt, UUID uuid, byte[] values, int packetno, int handle, List<BluetoothGattDescriptor> descriptors) {
		if (uuid.equals(NOTIFY_UUID)) {
            if(done) {
                return;
            }
			
            if (values == null || values.length < 2) {
                return;
            }

            // Byte 0 must equal the array's own length and be at least 10. A 12-byte array
            // starting with 12 passes; one starting with 9, or 12 on an 11-byte array, is logged
            // and dropped. Because size is a signed byte, lengths of 128 or more can never match.
            byte size = values[0];
            int flags = values[1];
            if (size < 10 || size != values.length) {
                ReflectiveLogger.error(decodeStringTable(table[5] - 1, table[112], -table[2]), String.format(decodeStringTable(table[317], table[408], 359), size, values.length));
                return;
            }

            // Same flag rule as validateData. A failing packet is dropped without logging and done
            // stays false, so a later packet can still be accepted.
            if ((flags & 0x15) != 0x15) {
                return;
            }
			int status = values[7];
            // Bytes 8 and 9 form a big-endian signed short, ByteBuffer's default order. For
            // example, 0x01 0x2C gives 300. It is widened to int only for the log line.
            short measureId = ByteBuffer.wrap(new byte[] {values[8], values[9]}).getShort();
            ReflectiveLogger.info(decodeStringTable(table[5] - 1, table[112], -table[2]),
            		String.format(decodeStringTable(-table[24], table[30], table[112]), status, (int) measureId));

            // The three base-class values are queued in the order 2, 3, 1, each only if non-null,
            // and the notify packet goes last; decodeValues receives them in that order.
            if (charValue2 != null) {
                pending.add(new SimpleEntry<UUID, byte[]>(BaseGattClient.charUuid2, charValue2));
            }

            if (charValue3 != null) {
                pending.add(new SimpleEntry<UUID, byte[]>(BaseGattClient.charUuid3, charValue3));
            }

            if (charValue1 != null) {
                pending.add(new SimpleEntry<UUID, byte[]>(BaseGattClient.charUuid1, charValue1));
            }

			pending.add(new SimpleEntry<UUID, byte[]>(NOTIFY_UUID, values));                	
			byte[] data = BaseGattClient.decodeValues(pending);
	        String decoded = null;
	        // Decoding is optional. If the native decoder is not linked, UnsatisfiedLinkError is
	        // logged and the reading is still sent with a null decoded string.
	        if(isDecodeDataEnabled()) {
	        	try {
	        		decoded = Decoder.decode(data, DeviceType.NONIN_3230_BLE);	
	        	} catch(UnsatisfiedLinkError e) {
	                ReflectiveLogger.error(decodeStringTable(table[5] - 1, table[112], -table[2]), decodeStringTable(table[317] - 1, table[142], 331) + e.getMessage());
	        	}
	        }
	        
			TimedData td = new TimedData(System.currentTimeMillis(), data, decoded);
			sendData(td);
			
			// Clearing here keeps one reading's entries out of the next call.
			pending.clear();

            // After delivery, notifications on both characteristics are disabled and the
            // connection goes to handleDisconnect; done is then set so any notification still
            // arriving is ignored.
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            
            BluetoothGattCharacteristic control = service.getCharacteristic(CONTROL_UUID);
            BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
            
			disableNotification(gatt, control);
			disableNotification(gatt, notify);
			
			handleDisconnect(gatt);
			done = true;
			
		} else if (uuid.equals(CONTROL_UUID)) {
	        // Only a reply starting 0xE1 0x00 is logged at info level. Any other control reply is
	        // logged as an error and ends the connection.
	        if (values.length >= 2 && values[0] == (byte) 0xE1 && values[1] == 0x00) {
                ReflectiveLogger.info(decodeStringTable(table[5] - 1, table[112], -table[2]), decodeStringTable(-table[24], table[6], seed | 0x157));
	        } else {
                ReflectiveLogger.error(decodeStringTable(table[5] - 1, table[112], -table[2]), decodeStringTable(-table[24], -table[178], 268));
	            handleDisconnect(gatt);
	        }
		}
	}
	
	@Override
	protected final void onServicesReady(BluetoothGatt gatt) {
        // A missing service logs one error and skips all setup. A missing control characteristic
        // is logged, but the notify characteristic is still set up.
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        if (service != null) {
            BluetoothGattCharacteristic control = service.getCharacteristic(CONTROL_UUID);
            if (control != null) { 
                	
                // Notifications on control are enabled before INIT_COMMAND is stored, so the
                // device's reply can reach the control branch of onDataRead.
                // enableNotifyCharacteristic runs only when setValue accepted the bytes.
                enableNotification(gatt, control);

                boolean success = control.setValue(INIT_COMMAND);
                if (success) {
                    boolean r = enableNotifyCharacteristic(gatt, control);
                    if (!r) {
                        ReflectiveLogger.error(decodeStringTable(table[5] - 1, table[112], -table[2]), decodeStringTable(table[224], table[6], seed & 0x3c0));
                    }
                } else {
                    ReflectiveLogger.error(decodeStringTable(table[5] - 1, table[112], -table[2]), decodeStringTable(table[224], table[16], table[379] + 1));
                }
            } else {
                ReflectiveLogger.error(decodeStringTable(table[5] - 1, table[112], -table[2]), decodeStringTable(table[5] - 1, table[6], 462));
            }

            BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
            if (notify != null) {
                enableNotification(gatt, notify);
            } else {
                ReflectiveLogger.error(decodeStringTable(table[5] - 1, table[112], -table[2]), decodeStringTable(table[5] - 1, table[8], table[259]));
            }
        } else {
            ReflectiveLogger.error(decodeStringTable(table[5] - 1, table[112], -table[2]), decodeStringTable(table[5] - 1, table[44], seed | 9));
        }
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected final ScanFilter createScanFilter() {
		// ScanFilter exists only from API 21, so on older platforms null is returned instead of a
		// filter.
		if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {
			ScanFilter filter = new ScanFilter.Builder().setServiceUuid( new ParcelUuid(SERVICE_UUID) ) .build();
			return filter;
		}
		
		return null;
	}

	// Decodes a string from the table: each next character is the previous one minus a table delta minus 2
	private static String decodeStringTable(int current, int last, int index) {
		// The output has last + 15 bytes. The first byte is current + 48, and each later byte is
		// the previous value minus the next table entry minus 2, reading table from index + 4
		// onward. With current 0 and last -14, one byte is produced and the string "0" (code 48)
		// is returned.
		current += 48;
		byte[] source = table;
		index += 4;
		int pos = 0;
		last += 15;
		byte[] newStr = new byte[last];
		last--;
		int previous = 0;
		int delta = 0;
		int emit;
		if (source == null) {
			previous = current;
			delta = last;
			emit = 0;
		} else {
			emit = 1;
		}
		for (;;) {
			if (emit != 0) {
				newStr[pos] = (byte) current;
				if (pos == last) {
					// new String(bytes, 0) is the high-byte constructor: each byte becomes a char
					// with high byte 0, so bytes map to 0–255 without charset decoding. A byte of
					// -1 becomes U+00FF.
					return new String(newStr, 0);
				}
				previous = current;
				pos++;
				delta = source[index];
				emit = 0;
				continue;
			}
			index++;
			// previous holds the untruncated int, and only the store into newStr cuts it to 8
			// bits. For example, previous 100 and delta 5 give 93.
			current = previous - delta - 2;
			emit = 1;
		}
	}
}
