/*
 * Runs a command-and-reply exchange over a GATT control characteristic: once services are ready it
 * sends a set-time command, then a battery query, then record requests for user 0 and user 1.
 * Every reply arrives through onDataRead from the measurement characteristic and is parsed
 * according to the shared state field, which each sender assigns before writing. Record frames are
 * collected per user and compared by SHA digest with the last stored hash. Records ahead of that
 * match are queued, then flushed as sensor data together with the battery byte and session key. A
 * failed write or a rejected reply jumps straight to the user 0 request. Outgoing and incoming
 * frames carry an XOR checksum from checksum.
 */
package com.belsato.vh.md.walgreens;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.belsato.vh.content.TimedData;
import com.belsato.vh.codec.ListCodec2;
import com.belsato.vh.codec.RecordCodec2.RecordDecoder;
import com.belsato.vh.codec2.ReflectiveLogger;
import com.belsato.vh.device.model.SensorState;
import com.belsato.vh.decoder.Decoder;
import com.belsato.vh.decoder.DeviceType;
import com.belsato.vh.utility.ConversionUtil;

import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

@TargetApi(value=18)
public class WgnBPM9xxBTGattClient extends WgnBPMGenericGattClient {
	private static String TAG = WgnBPM9xxBTGattClient.class
			.getSimpleName();
	
	/**
	 * Control characteristic that every command is written to; it is set in onServicesReady and
	 * used by each later sender.
	 */
	private BluetoothGattCharacteristic writeCharacteristic;

	/**
	 * Leading bytes expected in each reply type; onDataRead matches the start of a reply against
	 * one of these before reading any field after it.
	 */
	private static final byte[] TIME_PREFIX = new byte[] { 0x33, 0x53, 0x04, 0x00 };
	private static final byte[] BATTERY_PREFIX = new byte[] { 0x33, (byte) 0xa3, 0x01 };
	private static final byte[] USER_0_PREFIX = new byte[] { 0x33, 0x37, 0x02 };
	private static final byte[] USER_1_PREFIX = new byte[] { 0x33, 0x38, 0x09 };

	/**
	 * Firmware version bytes from the set-time reply; versionMajor is later overwritten by byte 3
	 * of a user header frame.
	 */
	private byte versionMajor;
	private byte versionMinor;
	/**
	 * Battery byte from the battery reply, appended as its own measurement entry to every record
	 * flushPending sends; it keeps its default 0 until a battery reply passes its checks.
	 */
	private byte batteryLevel;
	private byte recordIndex;
	
	/**
	 * Record count announced by the latest user header; when receivedCount2 reaches it, that
	 * user's pass is finished.
	 */
	private byte userCount;
	/**
	 * Copies of each accepted 13-byte record frame per user, kept in arrival order;
	 * matchUserRecords scans them from index 0.
	 */
	private ArrayList<byte[]> user0Records = new ArrayList<byte[]>();
	private ArrayList<byte[]> user1Records = new ArrayList<byte[]>();
	
	private int receivedCount2 = 0;
	
	enum SyncState {
		SET_TIME, READ_BATTERY, READ_USER_0, READ_USER_1, DONE
	};

	/**
	 * Tells onDataRead how to parse the next reply; each sender assigns it before writing its
	 * command, so the reply lands in the matching case.
	 */
	private SyncState state;

	@Override
	protected final void onServicesReady(final BluetoothGatt gatt){
		BluetoothGattService mSVC;
		mSVC = gatt.getService(SERVICE_UUID);		
		// Without SERVICE_UUID nothing is enabled or written, so the exchange never starts.
		if (mSVC != null) {
			BluetoothGattCharacteristic mCHAR;

			mCHAR = mSVC
					.getCharacteristic(MEASUREMENT_UUID);
			if (mCHAR != null) {
				enableNotification(gatt, mCHAR);				
			}
		
			this.writeCharacteristic = mSVC
					.getCharacteristic(CONTROL_UUID);

			// Each command is sent by setting the control value and then passing the
			// characteristic to enableNotifyCharacteristic; state is set first so that the first
			// reply is parsed as a set-time answer.
			state = SyncState.SET_TIME;
			byte[] cmd = encodeSetTime();
			writeCharacteristic.setValue(cmd);		
			enableNotifyCharacteristic(gatt,
					writeCharacteristic);	
		}
	}

	@Override
	public final void onCharacteristicWrite(BluetoothGatt gatt, UUID type, byte[] data, int module, int property,
			List<BluetoothGattDescriptor> values, int status) {
		super.onCharacteristicWrite(gatt, type, data, module, property, values, status);
		// A failed write at any step skips the remaining steps and moves to the user 0 request,
		// which resets state to READ_USER_0.
		if(status != BluetoothGatt.GATT_SUCCESS) {
			ReflectiveLogger.error(TAG, decodeStringTable(-encodedStrings[3], 534, 46) + status);
			this.requestUserRecords(gatt, 0);
			return;
		}		
	}

	// Each command byte 3..8 is one two-digit field of the current time.
	private byte[] encodeSetTime(){
		Calendar now = Calendar.getInstance();
		byte cmdByte3 = (byte) Integer
				.parseInt(new SimpleDateFormat(decodeStringTable(encodedStrings[2] - 1, 581, encodedStrings[29]), Locale.getDefault())
				.format(now.getTime()));
		byte cmdByte4 = (byte) Integer
				.parseInt(new SimpleDateFormat(decodeStringTable(encodedStrings[40], 219, encodedStrings[29]), Locale.getDefault())
						.format(now.getTime()));
		byte cmdByte5 = (byte) Integer
				.parseInt(new SimpleDateFormat(decodeStringTable(28, 342, encodedStrings[29]), Locale.getDefault())
						.format(now.getTime()));
		byte cmdByte6 = (byte) Integer
				.parseInt(new SimpleDateFormat(decodeStringTable(encodedStrings[29], encodedStrings[29] | 0x186, encodedStrings[29]), Locale.getDefault())
						.format(now.getTime()));
		byte cmdByte7 = (byte) Integer
				.parseInt(new SimpleDateFormat(decodeStringTable(37, 351, encodedStrings[29]), Locale.getDefault())
						.format(now.getTime()));
		byte cmdByte8 = (byte) Integer
				.parseInt(new SimpleDateFormat(decodeStringTable(-encodedStrings[392], 407, encodedStrings[29]), Locale.getDefault())
						.format(now.getTime()));
		
		// The frame is 'l', 'S', 0x06, then six time fields; the XOR of indices 0..8 goes into
		// index 9.
		byte[] cmdBytes = new byte[] { 'l', 'S', (byte) 0x06,
				cmdByte3, cmdByte4, cmdByte5, cmdByte6, cmdByte7, cmdByte8, 0x00 };

		cmdBytes[9] = (byte) checksum(cmdBytes, 9);
		return cmdBytes;
	}

	private byte[] encodeReadBatteryCmd() {
		// A four-byte query whose checksum covers bytes 0..2, so 0x6C ^ 0xA3 ^ 0x00 = 0xCF is
		// stored in byte 3.
		byte[] cmdBytes = new byte[] { 'l', (byte) 0xa3, 0x00, 0x00 };
		cmdBytes[3] = (byte) checksum(cmdBytes, 3);
		return cmdBytes;
	}

	@Override
	public final void onDataRead(BluetoothGatt gatt, UUID type, byte[] data, int module, int property,
			List<BluetoothGattDescriptor> values) {
		// Notifications from any other characteristic are ignored and leave state unchanged.
		if (!type
				.equals(MEASUREMENT_UUID)) {
			return;
		}
		boolean success;
		byte[] cmd;
		switch (this.state) {
		case SET_TIME:
			// A valid set-time reply starts with TIME_PREFIX and carries the XOR of bytes 0..6 at
			// index 7, so it is read up to index 7.
			if (RecordDecoder.regionEquals(data, 0,
					TIME_PREFIX, 4)) {
				int checksum = checksum(data, 7);
				if (checksum == data[7]) {

					versionMajor = data[5];
					versionMinor = data[6];
					ReflectiveLogger.info(TAG, String.format(decodeStringTable(27, 289, -encodedStrings[3]), versionMajor, versionMinor));
					
					// The session key is bytes 3 through 6 of the reply, a range that includes
					// both version bytes.
					sessionKey = Arrays.copyOfRange(data, 3, 7);
					success = true;
				} else {
					ReflectiveLogger.warn(TAG, decodeStringTable(-encodedStrings[392], 582, 37));
					success = false;
				}
			} else {
				ReflectiveLogger.warn(TAG, decodeStringTable(29, 220, -encodedStrings[392]) + ConversionUtil.bytesToHex(data));
				success = false;
			}
			
			// A wrong prefix or a bad checksum skips the battery query and goes straight to user 0
			// records.
			if (success) {
				state = SyncState.READ_BATTERY;
				cmd = encodeReadBatteryCmd();
				this.writeCharacteristic.setValue(cmd);
				enableNotifyCharacteristic(gatt,
						this.writeCharacteristic);
			} else {
				this.requestUserRecords(gatt, 0);
			}
			
			break;
		case READ_BATTERY:
			// Battery reply layout: BATTERY_PREFIX, the level in byte 3, and the XOR of bytes 0..3
			// in byte 4.
			if (RecordDecoder.regionEquals(data, 0,
					BATTERY_PREFIX, 3)) {
				int checksum = checksum(data, 4);
				if (checksum == data[4]) {
					this.batteryLevel = data[3];
					ReflectiveLogger.info(TAG, String.format(decodeStringTable(-encodedStrings[57], 470, 35), this.batteryLevel));
					success = true;
				} else {
					ReflectiveLogger.warn(TAG, decodeStringTable(-encodedStrings[57], 320, -encodedStrings[322]));
					success = false;
				}
			} else {
				ReflectiveLogger.warn(TAG, decodeStringTable(29, encodedStrings[36], 39) + ConversionUtil.bytesToHex(data));
				success = false;
			}
			
			// Both outcomes continue with user 0 records; success only decides whether
			// batteryLevel was updated.
			if (success) {
				requestUserRecords(gatt, 0);
			} else {
				this.requestUserRecords(gatt, 0);
			}
			break;
		case READ_USER_0:
		case READ_USER_1:
			// Header and record frames share this case and are told apart by their first two
			// bytes, 0x33 0x37 versus 0x33 0x38; the call passes a length of 2.
			if (RecordDecoder.regionEquals(data, 0,
					USER_0_PREFIX, 2)) {
				// A header must be exactly 6 bytes: the user count in byte 4 and the XOR of bytes
				// 0..4 in byte 5. A checksum mismatch is only logged, and the fields are still
				// read.
				if(data.length != 6) {
					ReflectiveLogger.error(TAG, String.format(decodeStringTable(37, 408, encodedStrings[505]), data.length));
					return;
				}
					
				int checksum = checksum(data, 5);
				if (checksum != data[5]) {
					ReflectiveLogger.error(TAG, decodeStringTable(37, seed & 0x3f, -encodedStrings[392]));
				}
				versionMajor = data[3];
				userCount = data[4];
				
				// One counter serves both users, so it restarts at each header.
				receivedCount2 = 0;

				ReflectiveLogger.info(TAG, String.format(decodeStringTable(seed & 0x2f, 391, encodedStrings[129]), userCount));
				
			} else if (RecordDecoder.regionEquals(data, 0,
					USER_1_PREFIX, 2)) {
				// A record frame must be exactly 13 bytes: the index in byte 3, an 8-byte payload
				// in bytes 4..11 and the XOR of bytes 0..11 in byte 12.
				if(data.length != 13) {
					ReflectiveLogger.error(TAG, String.format(decodeStringTable(37, seed & 0x16b, encodedStrings[139] - 1), data.length));
					return;
				}
				
				int checksum = checksum(data, 12);
				if (checksum == data[12]) {	
					recordIndex = data[3];
					
					// The current state, not the frame itself, decides which user's list receives
					// the copy.
					if(state == SyncState.READ_USER_0) {
						user0Records.add(Arrays.copyOf(data, data.length));
					}							
					if(state == SyncState.READ_USER_1 && user1Records != null) {
						user1Records.add(Arrays.copyOf(data, data.length));
					}					
					
					// Only frames with a good checksum are counted. After a header announcing 0,
					// an increment never equals userCount, so the block below is not reached from
					// here.
					receivedCount2++;
					
					// Once userCount frames have arrived, new records are queued against the
					// stored hash and flushed, and after user 0 the user 1 request follows; after
					// user 1 nothing further is written.
					if(receivedCount2 == userCount) {
						if(state == SyncState.READ_USER_0) {							
							// The key arguments here match the recordKey that flushPending passes
							// to buildRecord for the same user.
							String lastHash = getSensorValueHex(decodeStringTable(seed & 0x28, 347, encodedStrings[6]));
							matchUserRecords(user0Records, 0, lastHash);
						} else if(state == SyncState.READ_USER_1) {
							String lastHash = getSensorValueHex(decodeStringTable(seed & 0x28, 343, encodedStrings[6]));
							matchUserRecords(user1Records, 1, lastHash);
						}	
						
						if(state == SyncState.READ_USER_0) {
							ReflectiveLogger.info(TAG, String.format(decodeStringTable(40, 161, 28), user0Pending.size()));
							flushPending(0);
						} else if(state == SyncState.READ_USER_1) {
							ReflectiveLogger.info(TAG, String.format(decodeStringTable(40, 190, 28), user1Pending.size()));
							flushPending(1);
						}
						
						if(state == SyncState.READ_USER_0) {
							requestUserRecords(gatt, 1);
						}
					}
					
				} else {
					ReflectiveLogger.error(TAG, decodeStringTable(37, 620, -encodedStrings[392]));
				}	
			} else {
				ReflectiveLogger.warn(TAG, decodeStringTable(29, 664, 39) + ConversionUtil.bytesToHex(data));
			}
			
			
			break;
		
		default:
			ReflectiveLogger.warn(TAG, decodeStringTable(encodedStrings[55], 264, -encodedStrings[1]));
		}
		
	}

	private void requestUserRecords(BluetoothGatt gatt, int mode) {
		// Modes other than 0 and 1 are logged and ignored without changing state.
		if(mode != 0 && mode != 1) {
			ReflectiveLogger.warn(TAG, decodeStringTable(42, 352, 37) + mode);
			return;
		}
		
		// The frame is 'l', 0x37, 0x01, user, checksum; for user 0 the checksum is 0x6C ^ 0x37 ^
		// 0x01 ^ 0x00 = 0x5A, and for user 1 it is 0x5B.
		byte[] cmd = new byte[] { 'l', (byte) 0x37, 0x01, 0x00, 0x00 };
		cmd[3] = (byte) mode;
		cmd[4] = (byte) checksum(cmd, 4);

		if(mode == 0) {
			state = SyncState.READ_USER_0;
		} else if(mode == 1) {
			state = SyncState.READ_USER_1;
		}
		
		this.writeCharacteristic.setValue(cmd);
		enableNotifyCharacteristic(gatt,
				this.writeCharacteristic);
	}

	private void flushPending(int user) {
		LinkedList<AbstractMap.SimpleEntry<byte[], String>> cache;
		String recordKey;
		if(user == 0){
			cache = user0Pending;
			recordKey = decodeStringTable(seed & 0x28, 347, encodedStrings[6]);
		} else if(user == 1) {
			cache = user1Pending;
			recordKey = decodeStringTable(seed & 0x28, 343, encodedStrings[6]);
		} else {
			ReflectiveLogger.warn(TAG, decodeStringTable(45, encodedStrings[29], encodedStrings[31]));
			return;
		}
		
		// Each pending entry holds an 8-byte record payload as its key and that payload's digest
		// as its value. The entry list is built in a fixed order: pending values, session key
		// entry, user byte, payload, battery byte. decodeValues then joins it into one byte array.
		for (AbstractMap.SimpleEntry<byte[], String> value : cache) {
			LinkedList<AbstractMap.SimpleEntry<UUID, byte[]>> updated = new LinkedList<AbstractMap.SimpleEntry<UUID, byte[]>>();
			addPendingValues(updated);
			addSessionKeyEntry(updated);															
			updated.add(new AbstractMap.SimpleEntry<UUID, byte[]>(TYPE_UUID, new byte[] { (byte) user }));
			updated.add(new AbstractMap.SimpleEntry<UUID, byte[]>(MEASUREMENT_UUID, value.getKey()));						
			updated.add(new AbstractMap.SimpleEntry<UUID, byte[]>(MEASUREMENT_UUID, new byte[] { this.batteryLevel }));
			byte[] newData = decodeValues(updated);

			String decodedValues = null;
			// Decoding is optional; if the native decoder cannot be linked, the
			// UnsatisfiedLinkError is logged, decodedValues stays null and the raw data is still
			// sent.
			if(isDecodeDataEnabled()) {
				try {
					decodedValues = Decoder.decode(newData, DeviceType.HOMEDICS_BLE);
				} catch (UnsatisfiedLinkError ex) {
					ReflectiveLogger.error(TAG, decodeStringTable(27, 506, 27) + ex.getMessage());
				}
			}			
			// This local SensorState named state shadows the SyncState field inside the loop;
			// buildRecord receives the per-user key and this entry's digest.
			SensorState state = buildRecord(recordKey, value.getValue());
			sendDataWithState(new TimedData(System.currentTimeMillis(), newData,
					decodedValues), state);
			saveSensorState(state);
			this.dirty = true;
		}

		// Clearing after the loop prevents a later pass from sending the same entries again.
		cache.clear();
	}
	
	// Queues records until one matches the last known hash.
	private void matchUserRecords(ArrayList<byte[]> recordsCache, int user, String lastHash) {
		// Scans from index 0 and stops at the first record whose digest equals lastHash, so only
		// records before that match are queued; with no match, or a null lastHash, every record is
		// queued.
		for (int pos = 0; pos < recordsCache.size(); pos++) {
			byte[] userData = recordsCache.get(pos);
			// Only bytes 4..11 are hashed, so the index and checksum bytes do not affect whether
			// two records count as equal.
			byte[] user_record = Arrays.copyOfRange(userData, 4, 12);
			String hash = ListCodec2.ListDecoder.hexDigest("SHA", user_record);
			
			if (hash.equalsIgnoreCase(lastHash)) {
				break;
			}
			
			addPending(user, user_record, hash);
		}
	}
	
	// XOR of the first length bytes.
	private static int checksum(byte[] buffer,
			int length) {
		// Bytes are sign-extended before the XOR, but the sign bits combine the same way, so the
		// result stays in -128..127 and can be compared directly with a byte, as onDataRead does;
		// a length of 0 gives 0.
		int checksum = 0;
		for (int i = 0; i < length; i++) {
			if (i == 0) {
				checksum = buffer[0];
			} else {
				checksum ^= buffer[i];
			}
		}
		return checksum;
	}

	/**
	 * Delta table read by decodeStringTable; several call arguments in this class are themselves
	 * taken from entries here, so editing entries changes more than one string.
	 */
	private static final byte[] encodedStrings = new byte[] {
			84, -24, 50, -30, -7, -3, 3, 1, 8, -9, -78, 80, 2, -3, -9, 3, 3, -7, 19, -8, -11,
			-2, 17, -15, -1, -68, 66, -1, 19, 0, -15, 13, 7, -89, 82, -13, 14, -3, -1, -1, 5, -14, -57, -12, 66, 19, -1,
			-84, 71, 8, 5, -84, 84, -12, 1, 10, -57, -26, -8, -4, 18, 2, -3, -13, 8, -8, 9, 6, -84, 73, 5, -8, 9, -79,
			70, -5, 8, 3, -7, -1, -68, 67, 5, -3, -2, 8, 8, 2, -8, -77, 86, -17, 13, -9, -3, 3, -6, -2, 19, -11, 6, -1,
			-8, -4, 18, 2, -3, -13, 8, -8, 9, 6, -84, 68, -3, 19, -19, -65, 73, 10, -83, 73, 5, -11, 12, -2, 3, -4, -7,
			15, -15, -55, -14, 50, 19, -2, 1, -68, 5, 63, -68, 66, 23, -5, -15, 14, -71, -12, 69, 19, -8, -11, -2, 17,
			-15, -1, -68, 17, 2, -19, 66, 23, -5, -15, 14, -15, 2, 8, -2, 5, -7, -71, 5, 63, -68, 82, -13, -4, 3, 5, 5,
			-7, 12, -83, 70, 9, 3, -82, 85, -2, -14, 13, -82, 16, -15, 2, 8, -2, 5, -7, -71, 5, 63, -68, 82, -13, -4, 3,
			5, 5, -7, 12, -83, 70, 9, 3, -82, 85, -2, -14, 13, -82, 17, 0, 19, -8, -11, -2, 17, -15, -1, -68, 83, 6, -6,
			1, -15, 8, -77, 67, 12, -1, -8, 3, -2, 14, -3, -17, 19, -11, 6, -1, -66, -12, 66, 19, -1, -84, 71, 8, 5,
			-84, 84, -12, 1, 10, -57, -26, 19, -2, 1, -68, 68, -3, 19, -19, -65, 73, 5, -78, 85, -7, -3, 3, 1, 8, -9,
			-78, 83, 1, -19, 19, -15, 18, -3, 0, -13, 9, 6, -84, 85, -2, -14, 13, -56, -26, 5, 63, -68, 73, 5, -5, 11,
			-11, -8, 11, -76, 89, -20, -4, 17, -56, -21, 63, -1, 19, 0, -15, 13, 7, -89, 67, 5, -3, -2, 8, 8, 2, -8,
			-77, 70, -5, 8, 3, -7, -1, 0, -7, 18, -11, -55, -7, 18, -11, -56, 0, -13, 12, 4, -16, 14, 1, -11, 5, -7,
			-71, 68, -3, 19, -19, -65, 70, 9, 3, -82, 73, 5, -11, 12, 3, 0, -13, -2, 17, -84, 80, 2, -3, -9, 3, 3, -7,
			-43, -26, 0, 7, -8, -77, 79, -9, -70, 82, -13, -2, 12, 3, -14, 15, -57, -21, 63, 0, -8, -4, 18, 2, -3, -13,
			8, -8, 9, 6, -84, 73, 5, -8, 9, -79, 73, 10, -83, 73, 5, -11, 12, -2, 3, -4, -7, 15, -15, -55, -14, 50, 19,
			-2, 1, -68, 5, 63, -68, 66, 23, -5, -15, 14, -71, -12, 69, 19, -8, -11, -2, 17, -15, -1, -68, 22, -22, 66,
			23, -5, -15, 14, -1, 19, 0, -15, 13, 7, -89, 83, 1, -19, 19, 1, -2, -57, -26, 5, 63, -68, 8, 8, 10, 52, 1,
			3, -5, -12, 11, -64, -12, 17, 9, 61, -18, -4, 10, -66, 12, 6, -9, -8, 10, -71, 77, -84, 70, 3, 5, -10, -68,
			78, -13, 19, -11, 13, -17, -69, 68, 1, -2, 12, -11, 1, 13, -69, -5, 8, 3, -7, -1, -68, 84, -5, -79, 87, -5,
			-9, 11, -15, -69, 67, 12, -2, 0, -12, 13, -10, -68, 79, -1, -78, 87, -5, -9, 11, -15, -69, 72, -7, 17, -17,
			2, 17, -15, 13, -9, 10, 1, -11, -6, -41, -26, 0, 6, -6, -83, 67, 12, -1, -8, 3, -2, -71, 70, -5, 8, 3, -7,
			-1, -68, 67, 5, -3, -2, 8, 8, 2, -8, -77, 86, -17, 13, -9, -3, 3, -6, -2, 19, -11, 6, -1, -8, -4, 18, 2, -3,
			-13, 8, -8, 9, 6, -84, 68, -3, 19, -19, -65, 70, -5, 8, 3, -7, -1, -68, 67, 5, -3, -2, 8, 8, 2, -8, -77, 86,
			-17, 13, -9, -3, 3, -6, -2, 19, -11, 6, -1, 19, -8, -11, -2, 17, -15, -1, -68, 77, -8, -4, 18, 2, -3, -13,
			8, -8, 9, 6, -84, 68, -3, 19, -19, -53, -12, 66, 19, -1, -84, 71, 8, 5, -84, 84, -12, 1, 10, -57, -26};

	/**
	 * A mutable static used only to compute decodeStringTable arguments, such as seed & 0x28 for
	 * the record keys; changing it changes those keys.
	 */
	private static int seed = 0xf6;

	// Rebuilds a string from the table: each next character is the previous one plus a stored delta.
	private static String decodeStringTable(int value, int offset, int length) {
		int pos = 0;
		// The result has the original length + 2 characters. The first is value + 72, and each
		// later one adds a delta read from table[offset + 4] onward; for example, length 3 gives 5
		// characters from 4 deltas.
		length += 2;
		offset += 4;
		value += 72;
		byte[] table = encodedStrings;
		byte[] chars = new byte[length];
		length--;
		int prev = 0;
		int delta = 0;
		boolean emit;
		if (table == null) {
			prev = offset;
			delta = length;
			emit = false;
		} else {
			emit = true;
		}
		while (true) {
			if (emit) {
				chars[pos] = (byte) value;
				if (pos == length) {
					// new String(bytes, 0) maps each byte to a char with a zero high byte, so
					// negative sums become chars 128..255.
					return new String(chars, 0);
				}
				pos++;
				prev = value;
				delta = table[offset];
				emit = false;
				continue;
			}
			offset++;
			value = prev + delta;
			emit = true;
		}
	}
}
