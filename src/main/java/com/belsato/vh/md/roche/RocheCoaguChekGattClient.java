/*
 * Syncs stored results from a Bluetooth LE device by walking its record sequence numbers over GATT
 * and forwarding each complete record. onServicesReady and onNotify enable notifications one
 * characteristic at a time (command, status, control, then seq), and each step is started by the
 * previous step's callback. onDataRead compares the device's newest number with the last number
 * saved in SharedPreferences for this device address, then requests numbers one at a time through
 * sendLocalSeq. Status bytes switch seqState between searching and found; in found state, two
 * command values form one record, which is sent and its number saved before the next request, and
 * sendControlWrite ends the exchange.
 */
package com.belsato.vh.md.roche;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.belsato.vh.codec.ListCodec2;
import com.belsato.vh.codec2.ReflectiveLogger;
import com.belsato.vh.device.model.CommandResponse;
import com.belsato.vh.ble.BaseGattClient;
import com.belsato.vh.content.CommandsAdapter;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.service.VirtualHub;
import com.belsato.vh.utility.ConversionUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class RocheCoaguChekGattClient extends BaseGattClient implements CommandsAdapter {

	/**
	 * Every UUID, name and log text in this class is built from this table by decodeStringTable,
	 * so it must stay declared above the static fields that read it, because static initializers
	 * run top to bottom.
	 */
	private static final byte[] scrambledBytes = new byte[] { 112, -98, 32, -88, 37, -10, 5, -6, 2, 14, -57, -26, 84,
			-19, 17, -11, -2, 15, -55, -24, 63, -68, 76, -11, 18, 1, -55, -24, 63, -68, 67, 18, -3, 0, -13, 9, 6, -55,
			-24, 63, 27, 8, 3, -7, -1, -68, 84, -5, -79, 67, 9, 3, 4, -14, -69, 68, -3, 19, -19, -65, 83, 1, -2, -13,
			-4, 12, 0, 21, -5, 0, -16, -17, 29, 19, -19, -65, 73, 10, -83, 78, 1, 5, -84, 65, 21, -21, 8, 3, -11, 1, 10,
			-7, -57, -12, 78, 1, 5, -84, 80, 2, -3, -12, 2, 14, 0, -10, 5, -7, 19, -2, 2, 2, 0, 0, 0, -25, 8, -4, 6, 2,
			-12, 23, -3, 0, -12, -8, 12, 8, -8, 0, -12, 4, 19, 1, -16, 13, 4, -15, 1, 9, -14, 3, 15, -1, -14, -25, 11,
			-3, -12, 5, -3, -6, 4, 12, -14, 6, 14, -22, 4, 5, -3, 6, -12, 13, -11, 18, 1, -21, 19, -13, -4, 3, -5, 10,
			5, -10, 1, 19, -25, 19, -2, 2, 2, 0, -22, 2, -5, 8, -4, 6, 2, -12, 23, -3, 0, -12, -8, 12, 8, -8, 0, -12,
			4, 19, 1, -16, 13, 4, -15, 1, 9, -14, 3, 15, 27, 8, 3, -7, -1, -68, 84, -5, -79, 87, -5, -9, 11, -15, -69,
			19, -2, 2, 2, 0, -22, 4, -7, 8, -4, 6, 2, -12, 23, -3, 0, -12, -8, 12, 8, -8, 0, -12, 4, 19, 1, -16, 13, 4,
			-15, 1, 9, -14, 3, 15, 11, -1, -9, -69, 82, -13, -4, 3, 5, 5, -7, -71, 65, 11, 0, -76, 68, -3, 19, -19, -53,
			-12, 68, 5, 10, -16, 12, -1, 0, -9, -2, 17, -11, 5, -7, -57, 0, 0, -11, 18, 1, -84, 82, -13, -4, 3, -68, 73,
			5, -10, 1, 19, -62, -26, 27, -4, 3, -14, 3, 5, 5, -7, -71, 68, -3, 19, -19, -13, 12, 4, -16, 14, 1, -11, 5,
			-7, -71, 73, 5, -10, 1, 19, -88, 5, 63, -53, -10, 63, 3, 5, -5, 10, -11, -3, -1, -68, 82, -13, -4, 3, 5, 5,
			-7, -71, 68, 1, 17, -13, -6, 2, -69, 73, 5, -8, 9, -67, -12, 69, 9, -13, 1, 10, -3, 5, -7, -71, 78, 1, 5,
			-11, -3, 3, -6, -2, 19, -11, 6, -1, -78, 79, -1, -78, 35, 12, -14, 6, -39, 50, -13, -4, 3, 5, 5, -7, 19, -2,
			2, 2, 0, -22, 1, -4, 8, -4, 6, 2, -12, 23, -3, 0, -12, -8, 12, 8, -8, 0, -12, 4, 19, 1, -16, 13, 4, -15, 1,
			9, -14, 3, 15, 29, -12, 5, -3, -34, 44, -14, 6, 14, -50, 37, -3, 6, -36, 26, 19, 0, -49, 41, -3, -4, 9, 6,
			19, -2, 2, 2, 0, -22, 0, -3, 8, -4, 6, 2, -12, 23, -3, 0, -12, -8, 12, 8, -8, 0, -12, 4, 19, 1, -16, 13, 4,
			-15, 1, 9, -14, 3, 15, 19, -2, 2, 2, 0, -22, 3, -6, 8, -4, 6, 2, -12, 23, -3, 0, -12, -8, 12, 8, -8, 0, -12,
			4, 19, 1, -16, 13, 4, -15, 1, 9, -14, 3, 15, 29, -12, 5, -3, -34, 44, -14, 6, 14, -50, 37, -3, 6, -24, 33,
			-19, 19, -15, -18, -69, 65, 17, -13, -69, 68, 11, -1, -9 };
	private static int logTagSeed = 45;

	/**
	 * All six UUIDs use the same length and start-value arguments and differ only in offset, so
	 * each one reads a different run of the table.
	 */
	private static UUID serviceUuid = UUID.fromString(decodeStringTable(scrambledBytes[2] - 1, -scrambledBytes[3], scrambledBytes[33]));
	private static UUID commandUuid = UUID.fromString(decodeStringTable(scrambledBytes[2] - 1, 146, scrambledBytes[33]));
	private static UUID seqUuid = UUID.fromString(decodeStringTable(scrambledBytes[2] - 1, 385, scrambledBytes[33]));
	private static UUID statusUuid = UUID.fromString(decodeStringTable(scrambledBytes[2] - 1, -scrambledBytes[284], scrambledBytes[33]));
	private static UUID controlUuid = UUID.fromString(decodeStringTable(scrambledBytes[2] - 1, 335, scrambledBytes[33]));
	private static UUID versionUuid = UUID.fromString(decodeStringTable(scrambledBytes[2] - 1, 456, scrambledBytes[33]));
	/**
	 * Values of the first status byte: A or B mark a record as found while searching, and
	 * endMarker closes the current step.
	 */
	private static int statusCodeA = 1;
	private static int statusCodeB = 3;
	private static int endMarker = 6;

	private final String seqKeyPrefix = decodeStringTable(scrambledBytes[72] - 1, 417, scrambledBytes[83]);
	private final String prefsName = decodeStringTable(scrambledBytes[9], scrambledBytes[24], scrambledBytes[560]);
	private final byte[] ackValue = new byte[] { 1 };
	/**
	 * Holds one record's entries in order (first part, second part, version) and is cleared after
	 * each send.
	 */
	private LinkedList<AbstractMap.SimpleEntry<UUID, byte[]>> pendingEntries = new LinkedList<AbstractMap.SimpleEntry<UUID, byte[]>>();
	/**
	 * remoteSeq is the device's newest number as read from the seq characteristic, and localSeq is
	 * the number currently requested.
	 */
	private int remoteSeq;
	private int localSeq = 0;
	/**
	 * Shares the SyncState enum with readPhase but only ever holds the two search values, while
	 * readPhase only holds the two part values.
	 */
	private SyncState seqState = SyncState.FIND_NEWEST_RESULT_SEQ_NUM;
	/**
	 * Created lazily by storePart and set back to null after a record is sent, so each record
	 * starts with empty buffers.
	 */
	private ByteArrayOutputStream firstPartBuffer;
	private ByteArrayOutputStream secondPartBuffer;
	private SyncState readPhase = SyncState.FIRST_PART_OF_READING_PENDING;
	/**
	 * Set once the first complete record has been sent, and checked on disconnect to decide
	 * whether to call startNetworkService.
	 */
	private Boolean hasData = Boolean.valueOf(false);

	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected final ScanFilter createScanFilter() {
		// The ScanFilter API needs API 21, so older systems get null from this method.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return new ScanFilter.Builder().setDeviceName(decodeStringTable(scrambledBytes[8], scrambledBytes[8] | 496, scrambledBytes[24])).build();
		}
		return null;
	}

	@Override
	public final void onNotify(BluetoothGatt gatt, UUID serviceUuid, byte[] data, int index, UUID charUuid, int status) {
		super.onNotify(gatt, serviceUuid, data, index, charUuid, status);
		// A non-zero status returns early, which stops the chain, so characteristics later in the
		// order never get notifications enabled.
		if (status != 0)
			return;
		BluetoothGattService rService = gatt.getService(this.serviceUuid);
		if (rService == null)
			return;

		// Each successful enable triggers the next one, in the order command, status, control,
		// seq, which keeps only one GATT operation in flight at a time.
		if (charUuid.equals(commandUuid)) {
			BluetoothGattCharacteristic records = rService.getCharacteristic(statusUuid);
			if (records != null) {
				enableNotification(gatt, records);
			}
		}
		else if (charUuid.equals(statusUuid)) {
			BluetoothGattCharacteristic wChar = rService.getCharacteristic(controlUuid);
			if (wChar != null) {
				enableNotification(gatt, wChar);
			}
		}
		else if (charUuid.equals(controlUuid)) {
			BluetoothGattCharacteristic rChar = rService.getCharacteristic(seqUuid);
			if (rChar != null) {
				enableNotification(gatt, rChar);
			}
		}
	}

	private void sendLocalSeq(BluetoothGatt gatt){
		ReflectiveLogger.info(decodeStringTable(scrambledBytes[57], logTagSeed | 66, scrambledBytes[560]),
			String.format(decodeStringTable(scrambledBytes[14], 233, scrambledBytes[83]), this.localSeq, this.remoteSeq));
		// The value is truncated to 16 bits and written little-endian, so 258 becomes {2, 1}, and
		// 65537 is sent as 1.
		short shortSeq = (short) this.localSeq;
		ByteBuffer b = ByteBuffer.allocate(2);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.putShort(shortSeq);
		byte[] encoded = b.array();
		BluetoothGattService rService = gatt.getService(this.serviceUuid);
		if (rService != null) {
			BluetoothGattCharacteristic wChar = rService.getCharacteristic(seqUuid);
			if (wChar != null) {
				wChar.setValue(encoded);
				// Only the value is set here; the characteristic is then handed to the base
				// class's enableNotifyCharacteristic.
				enableNotifyCharacteristic(gatt, wChar);
			}
		}
	}

	@Override
	public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		super.onConnectionStateChange(gatt, status, newState);
		switch (newState){
			case BluetoothProfile.STATE_DISCONNECTED:
				// No break follows this case, so control falls through to the default case, which
				// does nothing.
				if (this.hasData){
					ReflectiveLogger.info(decodeStringTable(scrambledBytes[57], logTagSeed | 66, scrambledBytes[560]), decodeStringTable(scrambledBytes[35], 246, -scrambledBytes[466]));
					startNetworkService();
				}
			default:
				break;
		}
	}

	@Override
	protected final void onServicesReady(BluetoothGatt gatt) {
		ReflectiveLogger
				.info(decodeStringTable(scrambledBytes[57], logTagSeed | 66, scrambledBytes[560]), decodeStringTable(-scrambledBytes[316], 212, -scrambledBytes[284]));
		BluetoothGattService rService = gatt.getService(this.serviceUuid);
		if (rService == null)
			return;
		// Starts the notification chain that onNotify continues.
		BluetoothGattCharacteristic rChar = rService.getCharacteristic(commandUuid);
		if (rChar != null) {
			enableNotification(gatt, rChar);
		}
	}

	@Override
	public final void onDataRead(BluetoothGatt gatt, UUID serviceUuid, byte[] data, int index, int status,
			List<BluetoothGattDescriptor> extraDescriptorsToWrite) {

		// Despite its name, the uuid argument is matched against characteristic UUIDs here.
		if (serviceUuid.equals(seqUuid)) {
			remoteSeq = ConversionUtil.bytesToInt(data, 0, 2, false);
			// The saved number is keyed by a hash of the device address and defaults to 0 for a
			// device that has never synced.
			int seq = getPrefs().getInt(getSeqKey(), 0);
			ReflectiveLogger.info(decodeStringTable(scrambledBytes[57], logTagSeed | 66, scrambledBytes[560]),
					decodeStringTable(scrambledBytes[65], 262, 59) + seq);
			// The device has nothing newer than the saved number, so the exchange is closed
			// straight away.
			if (remoteSeq == seq) {
				sendControlWrite(gatt);
				return;
			}
			// The gap is capped at 300 records. For example, remote 500 and saved 100 give
			// localSeq 201, and the device is searched from there.
			if (remoteSeq - seq >= 300) {
				this.localSeq = (remoteSeq - 300) + 1;
				if (this.localSeq < 0) {
					this.localSeq = 1;
				}
				this.seqState = SyncState.FIND_NEWEST_RESULT_SEQ_NUM;
			}
			else {
				// With remote 10 and saved 7, this gives localSeq 8 in found state. With saved 0,
				// it gives localSeq 1 but starts in search state.
				this.localSeq = seq + 1;
				if (seq > 0) {
					this.seqState = SyncState.FOUND_NEWEST_RESULT_SEQ_NUM;
				}
				else {
					this.seqState = SyncState.FIND_NEWEST_RESULT_SEQ_NUM;
				}
			}
			ReflectiveLogger
					.info(decodeStringTable(scrambledBytes[57], logTagSeed | 66, scrambledBytes[560]),
							String.format(decodeStringTable(scrambledBytes[2], scrambledBytes[2] | 528, -scrambledBytes[19]), this.remoteSeq, seq, this.localSeq));
			sendLocalSeq(gatt);
			return;
		}

		if (serviceUuid.equals(statusUuid)) {
			// Reads only the first byte, so the value must hold at least one byte.
			int status2 = data[0];
			// While searching, endMarker means no record exists at localSeq, so the next number is
			// tried, or the exchange ends once remoteSeq is reached.
			if (status2 == endMarker && this.seqState == SyncState.FIND_NEWEST_RESULT_SEQ_NUM) {
				if (this.localSeq >= this.remoteSeq) {
					sendControlWrite(gatt);
					return;
				}
				this.localSeq++;
				sendLocalSeq(gatt);
				return;
			}

			// After a record, endMarker moves on to the next number and goes back to searching.
			if ((status2 == endMarker) && this.seqState == SyncState.FOUND_NEWEST_RESULT_SEQ_NUM) {
				if (this.localSeq >= this.remoteSeq) {
					sendControlWrite(gatt);
					return;
				}
				this.localSeq++;
				this.seqState = SyncState.FIND_NEWEST_RESULT_SEQ_NUM;
				sendLocalSeq(gatt);
				return;
			}

			if ((status2 == statusCodeA || status2 == statusCodeB)
					&& this.seqState == SyncState.FIND_NEWEST_RESULT_SEQ_NUM) {
				// A record exists at localSeq, so the following command values are collected as
				// its parts.
				this.seqState = SyncState.FOUND_NEWEST_RESULT_SEQ_NUM;
				return;
			}
			return;
		}
		else if (serviceUuid.equals(commandUuid)) {
			// Command values are ignored unless a record was found. The first value arrives as
			// part one and the second completes it.
			if (this.seqState == SyncState.FOUND_NEWEST_RESULT_SEQ_NUM) {
				if (this.readPhase == SyncState.FIRST_PART_OF_READING_PENDING) {
					storePart(data, 1);
					this.readPhase = SyncState.SECOND_PART_OF_READING_PENDING;
					return;
				}
				else if (this.readPhase == SyncState.SECOND_PART_OF_READING_PENDING) {
					storePart(data, 2);
					// If either buffer is missing, only a warning is logged. The number is still
					// saved below, so it is not requested again.
					if (firstPartBuffer == null || secondPartBuffer == null) {
						ReflectiveLogger.warn(decodeStringTable(scrambledBytes[57], logTagSeed | 66, scrambledBytes[560]), decodeStringTable(scrambledBytes[2], scrambledBytes[2] | 460, scrambledBytes[57]));
					}
					else {
						if (!hasData){
							hasData = true;
						}
						pendingEntries.add(new AbstractMap.SimpleEntry<UUID, byte[]>(commandUuid, firstPartBuffer.toByteArray()));
						pendingEntries.add(new AbstractMap.SimpleEntry<UUID, byte[]>(commandUuid, secondPartBuffer.toByteArray()));
						byte[] version = VirtualHub.getVersion().getBytes(Charset.forName(decodeStringTable(scrambledBytes[33],
								(scrambledBytes[33] | 421), -scrambledBytes[466])));
						pendingEntries.add(new AbstractMap.SimpleEntry<UUID, byte[]>(versionUuid, version));
						// The three entries are passed to decodeValues, and the result is stamped
						// with the current time before sendDataEncrypted.
						byte[] decodeBuffer = decodeValues(pendingEntries);
						TimedData td = new TimedData(System.currentTimeMillis(), decodeBuffer, null);
						sendDataEncrypted(td);
						try {
							firstPartBuffer.close();
						}
						catch (Exception e) {
							ReflectiveLogger.warnWithCause(decodeStringTable(scrambledBytes[57], logTagSeed | 66, scrambledBytes[560]), decodeStringTable(-scrambledBytes[157], 524, scrambledBytes[67]), e);
						}
						try {
							secondPartBuffer.close();
						}
						catch (Exception e) {
							ReflectiveLogger.warnWithCause(decodeStringTable(scrambledBytes[57], logTagSeed | 66, scrambledBytes[560]), decodeStringTable(-scrambledBytes[157], 524, scrambledBytes[67]), e);
						}
						pendingEntries.clear();
						firstPartBuffer = null;
						secondPartBuffer = null;
					}
					SharedPreferences prefs = getPrefs();
					String sumKey = getSeqKey();
					// commit writes synchronously, so the saved number is in place before the next
					// request goes out.
					prefs.edit().putInt(sumKey, this.localSeq).commit();
					this.readPhase = SyncState.FIRST_PART_OF_READING_PENDING;
					// For example, with localSeq 8 and remoteSeq 10, number 9 is requested next;
					// at 10, the exchange is closed.
					if (remoteSeq > localSeq) {
						localSeq++;
						this.sendLocalSeq(gatt);
					}
					else {
						ReflectiveLogger.info(decodeStringTable(scrambledBytes[57], logTagSeed | 66, scrambledBytes[560]), decodeStringTable(-scrambledBytes[457], 300, scrambledBytes[411] + 1));
						sendControlWrite(gatt);
					}
				}
			}
		}
	}

	private void sendControlWrite(BluetoothGatt gatt) {
		ReflectiveLogger.info(decodeStringTable(scrambledBytes[57], logTagSeed | 66, scrambledBytes[560]),
				decodeStringTable(scrambledBytes[36], scrambledBytes[33], scrambledBytes[33] | 70));
		BluetoothGattService rService = gatt.getService(serviceUuid);
		if (rService != null) {
			BluetoothGattCharacteristic wChar = rService.getCharacteristic(controlUuid);
			if (wChar != null) {
				// Writes the single byte 1 to the control characteristic, which every path uses to
				// close an exchange.
				wChar.setValue(this.ackValue);
				enableNotifyCharacteristic(gatt, wChar);
			}
		}
	}

	/**
	 * Appends data to the buffer for part 1 or part 2, creating it if needed; any other part
	 * number is ignored. Repeated calls for the same part concatenate.
	 */
	private void storePart(byte[] data, int part) {
		if (part == 1) {
			if (firstPartBuffer == null) {
				firstPartBuffer = new ByteArrayOutputStream(data.length);
			}
			try {
				firstPartBuffer.write(data);
			}
			catch (IOException e) {
				ReflectiveLogger.errorWithCause(decodeStringTable(scrambledBytes[57], logTagSeed | 66, scrambledBytes[560]), decodeStringTable(scrambledBytes[146], 350, scrambledBytes[67]), e);
			}
		}
		if (part == 2) {
			if (secondPartBuffer == null) {
				secondPartBuffer = new ByteArrayOutputStream(data.length);
			}
			try {
				secondPartBuffer.write(data);
			}
			catch (IOException e) {
				ReflectiveLogger.errorWithCause(decodeStringTable(scrambledBytes[57], logTagSeed | 66, scrambledBytes[560]), decodeStringTable(scrambledBytes[146], 350, scrambledBytes[67]), e);
			}
		}
	}

	private SharedPreferences getPrefs() {
		// Every lookup opens the same private preferences file, whose name comes from the table.
		return context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
	}

	private String getSeqKey() {
		// Keys are the table prefix plus the hashed address, so each device has its own saved
		// number.
		return this.seqKeyPrefix + hashAddress(getMedicalDevice().getAddress());
	}

	private static String hashAddress(String address) {
		// Passes the algorithm name MD5 and the bytes of the table string followed by the address
		// to ListCodec2.ListDecoder.hexDigest, so the raw address is not part of the key.
		return ListCodec2.ListDecoder.hexDigest("MD5", (decodeStringTable(scrambledBytes[57], logTagSeed | 66, scrambledBytes[560]) + address).getBytes());
	}

	@Override
	protected final boolean handleValue(byte[] readBytes) {
		// Always returns false; records arrive through onDataRead instead. validateData below
		// returns false as well.
		return false;
	}

	@Override
	protected final boolean validateData(byte[] readBytes) {
		return false;
	}

	@Override
	public final void disconnectDevice(String macAddress) {
		// Removing the saved number makes the next sync with this address start from 0, so it
		// begins at number 1 unless the 300-record cap applies.
		String key = seqKeyPrefix + hashAddress(macAddress);
		SharedPreferences prefs = getPrefs();
		prefs.edit().remove(key).commit();
	}

	@Override
	public final CommandResponse sendCommand(byte[] command, String macAddress) throws Exception {
		// Both command methods return null without using their arguments.
		return null;
	}

	@Override
	public final CommandResponse sendCommandViaSocket(BluetoothSocket socket, byte[] command, String macAddress) throws IOException {
		return null;
	}

	// Each output byte is the running sum of the table entries following the start offset.
	private static String decodeStringTable(int length, int offset, int value) {
		byte[] table = scrambledBytes;
		// Starts from table position 563 minus offset. The first output byte is value plus 49, and
		// the result has length plus 5 bytes.
		int index = 563 - offset;
		value += 49;
		int pos = 0;
		length += 5;
		byte[] out = new byte[length];
		int previous = 0;
		int delta = 0;
		boolean emit;
		// The table is a static field set before any caller runs, so emit starts true and this
		// branch is not taken.
		if (table == null) {
			previous = length;
			delta = value;
			emit = false;
		}
		else {
			emit = true;
		}
		while (true) {
			if (emit) {
				int current = pos;
				index++;
				pos++;
				out[current] = (byte) value;
				if (pos == length) {
					// The two-argument byte constructor maps each byte to a char with a zero high
					// byte, so no charset is involved.
					return new String(out, 0);
				}
				previous = value;
				delta = table[index];
				emit = false;
				continue;
			}
			value = previous + delta;
			emit = true;
		}
	}

	/**
	 * Holds two pairs of states: the search pair used by seqState and the part pair used by
	 * readPhase.
	 */
	enum SyncState {
		FIND_NEWEST_RESULT_SEQ_NUM, FOUND_NEWEST_RESULT_SEQ_NUM, FIRST_PART_OF_READING_PENDING, SECOND_PART_OF_READING_PENDING;
	}
}
