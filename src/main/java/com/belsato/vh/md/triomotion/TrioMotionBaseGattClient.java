/*
 * Collects a device's stored records over a Bluetooth LE GATT link through a state machine and, on
 * disconnect, packs everything it gathered into one byte stream for upload. On connection it
 * resets its collection buffers, starts a 5-second watchdog and leaves the first requests to the
 * subclass's requestNextStep. Each reply arriving in onDataRead is filed according to the current
 * OperationState, and requestDemandData, requestSignatureData and advanceWriteSequence send the
 * next write and set the next state. When the write sequence runs out, CommandLoader fetches
 * queued device commands after 15 seconds and sends them one at a time, reporting each with
 * sendSuccess or sendFailure. Callbacks must arrive on a HandlerThread, because its looper backs
 * the handler.
 */
package com.belsato.vh.md.triomotion;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.os.Handler;
import android.os.HandlerThread;

import com.belsato.vh.ble.BaseGattClient;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.utility.ConversionUtil;
import com.belsato.vh.utility.Logger;

import java.io.ByteArrayOutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Subclasses implement requestNextStep; this class calls it after each of the first four single
 * reads, on a notification from the notify characteristic, and before the time sync when
 * shouldSetTime is true.
 */
@TargetApi(18)
public abstract class TrioMotionBaseGattClient extends BaseGattClient
{
	private static final String TAG;

	/**
	 * The three UUIDs are built in the static block from strings read out of encodedStrings.
	 */
	protected static final UUID SERVICE_UUID;
	protected static final UUID WRITE_CHAR_UUID;
	protected static final UUID NOTIFY_CHAR_UUID;

	/**
	 * Every log text, the charset name and the UUID strings come from this table through
	 * decodeStringTable, and some entries also serve as length and seed arguments, so changing one
	 * byte can alter several strings.
	 */
	private static final byte[] encodedStrings;
	/**
	 * Not final; it is OR-ed into two positions, for example 34 | 85 = 119, so a different value
	 * shifts those lookups.
	 */
	private static int decodeKey = 85;

	/**
	 * onDataRead reads this to decide where each reply goes; the helpers here, and code in the
	 * same package, set it before each write.
	 */
	OperationState state;

	/**
	 * Framed demand-hour and current-hour replies, each already carrying its request, written raw
	 * into the upload.
	 */
	private LinkedList<byte[]> dataPackets;
	/**
	 * Framed signature replies; any entry here switches the upload to sendDataWithState.
	 */
	private LinkedList<byte[]> signaturePackets;
	private boolean hasSignaturePackets;

	/**
	 * One flag command per complete demand-hour reply; advanceWriteSequence writes the head, and
	 * the reply in WRITE_DEMAND_AND_BEACON_DATA_FLAG removes it.
	 */
	private ArrayList demandFlags;
	/**
	 * Raw demand-table packets collected until one has byte 2 equal to 0.
	 */
	private ArrayList demandTableChunks;
	
	/**
	 * Reply streams for a multi-packet response; each is set back to null once its reply is
	 * complete so the next one starts empty.
	 */
	private ByteArrayOutputStream demandDataStream;
	private ByteArrayOutputStream currentHourStream;
	private ByteArrayOutputStream signatureStream;
	private ByteArrayOutputStream talliesStream;
	/**
	 * Framed flag-write replies, appended to the end of the upload.
	 */
	private ByteArrayOutputStream writeStream;

	private byte[] deviceSettingBytes;
	private byte[] userSettingBytes;
	private byte[] goalStatusBytes;

	/**
	 * The request currently awaiting its reply; the reply is framed together with it.
	 */
	private byte[] demandChunk;
	private byte[] signatureChunk;
	private byte[] timeBytes;
	/**
	 * Built only when signature requests exist, and passed to updateSensorValue when the session
	 * uploads.
	 */
	private byte[] demandBytes;
	private byte[] timeSettingBytes;

	private ByteArrayOutputStream outputStream;

	/**
	 * Pending request lists; each step takes the head through removeFirstPacket until the list is
	 * empty.
	 */
	private ArrayList demandTableBytes;
	private ArrayList signatureTableBytes;
	private ArrayList commandQueue;
	/**
	 * Set by processCommandQueue; from then on onDataRead treats every notify reply as the answer
	 * to the head command instead of session data.
	 */
	private boolean commandInFlight;

	/**
	 * Refreshed on connect and on every onDataRead; ConnectionWatchdog compares it with the clock.
	 */
	long lastActivityTime;
	private ConnectionWatchdog watchdog;
	private Handler handler;
	private long connectTime;

	static
	{
		// The table must be assigned before the UUID lines below, since decodeStringTable reads
		// it.
		encodedStrings = new byte[]{37, -2, 75, -10, 42, -12, 2, 11, -6, -68, 84, -15, 6, -2, 0, 18, -8, -6, -25, 27,
				1, 12, -46, 44, -2, 14, -16, -54, 6, -2, -1, 9, 9, 3, -7, -76, 39, 28, 9, 4, -6, 0, -67, 71, 10, 4, -81, 51,
				-12, -3, 4, 28, -27, 19, -2, 1, -12, 10, 7, 12, -22, 8, 7, -2, 14, -25, 20, -18, 27, -26, -2, 20, -18, 31,
				-27, 13, -1, 1, -11, 14, -9, 4, 1, -67, 37, 34, 18, -12, -5, 3, -68, 51, 20, -3, 4, 6, 6, -6, 13, -82, 30,
				-28, 87, -20, 12, 10, -15, -68, 30, -28, 34, -78, 83, -12, -3, 4, 6, 6, -6, 13, -82, 85, -4, -78, 86, -4,
				-3, 4, -13, 4, 47, 1, -41, 48, 1, -53, 8, -9, 55, -48, 5, 44, -51, 8, 48, 2, -49, -4, 53, 4, -50, 51, -53,
				12, 44, 4, -51, 8, 44, -45, 3, 0, -2, 51, -49, 34, 6, -83, 84, -13, 10, -9, 6, 6, -6, -70, 69, -2, 20, -18,
				-64, 66, 19, -82, 37, 30, 20, -18, -26, 36, 4, 9, -14, 14, -44, 42, -12, 2, 11, -6, 0, 6, -2, -1, 9, 9, 3,
				-7, -76, 39, 28, 9, 4, -6, 0, -67, 71, 10, 4, -81, 73, 8, 7, -2, -81, 83, -16, 14, -6, -1, -68, 68, 13, -1,
				1, -11, 14, -9, -67, 30, -28, 0, -41, 34, 15, -15, 16, -8, 8, 5, -4, 4, -26, 28, -8, 12, -14, -68, 69, 2,
				15, -15, 16, -8, 8, 5, -4, 4, -28, 33, -11, -4, -67, 30, -28, 47, 1, -41, 48, 1, -53, 9, -10, 55, -48, 5,
				44, -51, 8, 48, 2, -49, -4, 53, 4, -50, 51, -53, 12, 44, 4, -51, 8, 44, -45, 3, 0, -2, 51, -49, 36, 45, -1,
				4, -3, -6, 16, -14, 0, -67, 69, -2, 20, -18, -64, 83, -12, -3, 4, -67, 71, 10, 4, -81, 69, -2, 25, -88, 30,
				-28, 36, 45, -1, 4, -3, -6, 16, -14, 0, -67, 84, -9, -1, 8, -12, 20, 2, -2, -12, -68, 69, -2, 20, -18, -64,
				83, -12, -3, 4, -67, 71, 10, 4, -81, 69, -2, 25, -88, 30, -28, 15, 1, -9, 16, 1, -21, 2, -3, 23, -16, 5, 12,
				-19, 8, 16, 2, -17, -4, 21, 4, -18, 19, -21, 12, 12, 4, -19, 8, 12, -13, 3, 0, -2, 19, -17, 84, -13, 10, -9,
				-67, 71, 10, 4, -81, 69, 2, 18, -12, -5, 3, -68, 68, 13, -1, 1, -11, 14, -9, -67, 68, -1, 12, 1, -2, 6, -6,
				-70, 1, 77, 4, -13, 4, -31, 34, 18, -12, -5, 3, -33, 45, -1, 1, -11, 14, -9, -67, 78, -7, 16, -11, 8, -10,
				-1, -8, 7, 17, -17, 3, 6, -10, 7, 0, 18, -11, -9, -1, 8, -12, 20, 2, -2, -12, 27, -26, -2, 20, -18, 31, -19,
				-5, 21, 2, 6, -10, -2, 4, -5, -1, 20, -10, 7, 0, 6, -67, 59, 6, -9, 6, -5, -1, 20, -10, 7, 0, -77, 70, 10,
				-12, 2, 11, -6, 0, 44, 0, -8, -68, 88, -13, 12, -11, -71, 69, -2, 20, -18, -64, 83, -12, -3, 4, -55, -11,
				68, -1, 12, 1, -2, 6, -6, -70, 1, 77, 4, -13, 4, -31, 34, 18, -12, -5, 3, -33, 45, -1, 1, -11, 14, -9, -67,
				78, -7, 16, -11, 8, -10, -9, -1, 8, -12, 20, 2, -2, -12, -17, 19, 10, 6, -3, 4, -30, 34, -18, 20, -14, -14,
				12, 12, 10, -15, -68, 86, -4, -11, -2, 20, -14, 0, -67, 30, -28, 0, -13, -24, 12, 68, 6, -6, 18, -16, 3, 18,
				-14, 14, -8, 11, 2, -10, -5, -13, 33, -11, -4, -67, 30, -28, -4, 9, 4, -6, 0, -67, 85, -4, -78, 88, -4, -8,
				12, -14, -68, 68, 13, -1, 1, -11, 14, -9, -67, 14, -12, 46, 1, -2, 4, -81, 88, -14, 2, 4, -6, -68, 88, -4,
				-8, 12, -10, 6, -6, -70, 85, -11, -2, -68, 69, 2, 18, -12, -5, 3, -68, 68, 13, -1, 1, -11, 14, -9, -66, 0,
				9, -2, 64, -58, 45, 0, 1, -8, -1, 18, -10, 6, -6, -70, 85, -4, -78, 84, -13, 10, 6, -3, 4, -81, 20, -1, 3,
				5, 14, -16, 0, -67, 79, 2, 6, -10, -2, 4, -5, -1, 20, -10, 7, 0, -77, 80, 0, -77, 86, -6, -2, 4, 2, 9, -8,
				-77, 68, 6, -6, 18, -16, 3, 18, -14, 14, -8, 11, 2, -10, -5, -66, 84, 2, -18, 20, 2, -1, -82, 30, -28, 52,
				-4, -45, 14, -12};

		TAG = TrioMotionBaseGattClient.class.getSimpleName();
		SERVICE_UUID = UUID.fromString(decodeStringTable(409, encodedStrings[73], encodedStrings[711]));
		WRITE_CHAR_UUID = UUID.fromString(decodeStringTable(659, encodedStrings[73], encodedStrings[711]));
		NOTIFY_CHAR_UUID = UUID.fromString(decodeStringTable(514, encodedStrings[73], encodedStrings[711]));
	}

	/**
	 * State stays UNKNOWN until a connection starts the sequence.
	 */
	public TrioMotionBaseGattClient()
	{
		commandInFlight = false;
		state = TrioMotionBaseGattClient.OperationState.UNKNOWN;
		connectTime = 0L;
		hasSignaturePackets = false;
	}

	/**
	 * Provides no ScanFilter for this device type.
	 */
	@Override
	@TargetApi(21)
	protected final ScanFilter createScanFilter() {
		return null;
	}

	@Override
	public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
	{
		// The base class handles the state change before this class resets or uploads.
		super.onConnectionStateChange(gatt, status, newState);

		if (newState == BluetoothProfile.STATE_CONNECTED)
		{
			String msg = decodeStringTable(-encodedStrings[35], encodedStrings[246], encodedStrings[133]) + getMedicalDevice().getAddress() + decodeStringTable(encodedStrings[14], encodedStrings[20], encodedStrings[112]) + getMedicalDevice().getSerialNumber();
			Logger.i(TAG, msg);
			this.goalStatusBytes = null;
			// Fresh lists and nulled buffers keep replies from an earlier connection out of this
			// session's upload.
			this.dataPackets = new LinkedList();
			this.signaturePackets = new LinkedList();
			this.deviceSettingBytes = null;
			this.talliesStream = null;
			this.userSettingBytes = null;
			this.demandTableChunks = new ArrayList();

			this.outputStream = null;
			this.demandDataStream = null;
			this.signatureStream = null;
			this.currentHourStream = null;

			this.demandChunk = null;
			this.signatureChunk = null;
			this.timeSettingBytes = null;
			this.timeBytes = null;
			this.writeStream = null;
			this.connectTime = System.currentTimeMillis();
			this.demandFlags = new ArrayList();
			this.demandBytes = null;
			this.hasSignaturePackets = false;
			// The callback thread must be a HandlerThread or this cast throws ClassCastException;
			// the watchdog and CommandLoader run on its looper.
			this.handler = new Handler(((HandlerThread)Thread.currentThread()).getLooper());
			startServiceWithTime(getMedicalDevice().getSensorId());
			// The timestamp is set before the watchdog is scheduled so its first check sees a
			// fresh value.
			this.lastActivityTime = System.currentTimeMillis();
			this.watchdog = new ConnectionWatchdog(gatt);
			this.scheduleWatchdog();
			msg = decodeStringTable(785, encodedStrings[66], encodedStrings[670]);
			Logger.i(TAG, msg);
		}
		else if (newState == BluetoothProfile.STATE_DISCONNECTED)
		{
			// Cancels the pending watchdog, then assembles and sends whatever was collected.
			this.handler.removeCallbacks(this.watchdog);
			if (this.outputStream == null)
			{
				this.outputStream = new ByteArrayOutputStream();
			}

			LinkedList pendingValues = new LinkedList();
			// The base class fills the list first; the assembled bytes are then appended under
			// NOTIFY_CHAR_UUID and decodeValues turns the list into one payload.
			this.addPendingValues(pendingValues);
			this.buildOutputStream();
			String hexToUTF8 = decodeStringTable(708, encodedStrings[475], encodedStrings[15]);
			String valueString = ConversionUtil.bytesToHex(this.outputStream.toByteArray());
			Logger.i(TAG, hexToUTF8 + valueString);
			byte[] outputBytes = this.outputStream.toByteArray();
			// An empty assembly is only logged: nothing is sent and the network service is not
			// started.
			if (outputBytes != null && outputBytes.length > 0)
			{
				pendingValues.add(new AbstractMap.SimpleEntry(NOTIFY_CHAR_UUID, outputBytes));
				if (pendingValues.size() > 0)
				{
					byte[] resultBytes = decodeValues(pendingValues);
					// hasSignaturePackets is set inside buildOutputStream, so that call must come
					// before this check.
					if(this.hasSignaturePackets){
						sendDataWithState(new TimedData(System.currentTimeMillis(), resultBytes), this.updateSensorValue(decodeStringTable(317, encodedStrings[336], encodedStrings[73]), this.demandBytes));
					}else{
						sendDataEncrypted(new TimedData(System.currentTimeMillis(), resultBytes));
					}
					startNetworkService();
				}
			}else{
				Logger.i(TAG, decodeStringTable(679, encodedStrings[246], encodedStrings[0]));
			}
			return;
		}
	}

	@Override
	public final void onNotify(BluetoothGatt gatt, UUID address, byte[] payload, int sensorType, UUID sensorId, int channel)
	{
		// Only notifications from the notify characteristic move the session forward.
		super.onNotify(gatt, address, payload, sensorType, sensorId, channel);
		Logger.i(TAG, decodeStringTable(548, encodedStrings[100], encodedStrings[39]) + address + decodeStringTable(165, encodedStrings[475], encodedStrings[112]) + sensorId + decodeStringTable(687, encodedStrings[39], encodedStrings[112]) + ConversionUtil.bytesToHex(payload) + decodeStringTable(encodedStrings[31], encodedStrings[140], encodedStrings[112]) + channel);
		if (NOTIFY_CHAR_UUID.equals(sensorId))
		{
			Logger.i(TAG, decodeStringTable(288, encodedStrings[19], encodedStrings[140]));
			requestNextStep(gatt);
		}

	}

	@Override
	protected final boolean validateData(byte[] bytes)
	{
		// Returns false for every input; replies are handled in onDataRead.
		return false;
	}

	@Override
	protected final boolean handleValue(byte[] data)
	{
		return false;
	}

	@Override
	public final void onCharacteristicWrite(BluetoothGatt bluetoothGatt, UUID writeCharUuid, byte[] payload, int valueLength, int featureSet, List<BluetoothGattDescriptor> descriptors, int status) {
		// Acts only for queued device commands: a successful write waits for its answer in
		// onDataRead, while a failed one reports failure, drops the head and moves to the next
		// command or disconnects. Example: with two queued commands, a failed first write sends
		// its failure and the second is written.
		super.onCharacteristicWrite(bluetoothGatt, writeCharUuid, payload, valueLength, featureSet, descriptors, status);
		if (writeCharUuid.equals(WRITE_CHAR_UUID))
		{
			if (!this.commandInFlight)
			{
				return;
			}

			if (status != BluetoothGatt.GATT_SUCCESS)
			{
				String errorMsg = String.format(Locale.US, decodeStringTable(34 | decodeKey, encodedStrings[36], encodedStrings[670]), status);
				BaseGattClient.SensorRecord record = (BaseGattClient.SensorRecord)this.commandQueue.get(0);
				sendFailure(errorMsg, record.getInfo());
				this.commandQueue.remove(0);
				if (this.commandQueue.size() > 0)
				{
					this.processCommandQueue(bluetoothGatt);
				}
				else
				{
					this.handleDisconnect(bluetoothGatt);
				}
			}

		}
		else
		{
			// Writes to any other characteristic are only logged as errors.
			Logger.e(TAG, decodeStringTable(encodedStrings[138] + 1, encodedStrings[23] - 1, encodedStrings[269]) + writeCharUuid);
		}

	}

	/**
	 * Appends, in fixed order, the four single reads each framed under a codec command, the joined
	 * demand table, the data packets, the signature packets and the flag-write replies; null or
	 * empty parts are skipped. Relies on outputStream and both packet lists being non-null, which
	 * the connect and disconnect paths ensure.
	 */
	private void buildOutputStream(){
		if(deviceSettingBytes != null && deviceSettingBytes.length > 0)
			outputStream = TrioMotionPacketCodec.appendFramedPayload(outputStream, TrioMotionPacketCodec.DEVICE_INFO_COMMAND, deviceSettingBytes);

		if(talliesStream != null && talliesStream.size() > 0)
			outputStream = TrioMotionPacketCodec.appendFramedPayload(outputStream, TrioMotionPacketCodec.TALLIES_COMMAND, talliesStream.toByteArray());

		if(userSettingBytes != null && userSettingBytes.length > 0)
			outputStream = TrioMotionPacketCodec.appendFramedPayload(outputStream, TrioMotionPacketCodec.DEVICE_SETTING_COMMAND, userSettingBytes);

		if(goalStatusBytes != null && goalStatusBytes.length > 0)
			outputStream = TrioMotionPacketCodec.appendFramedPayload(outputStream, TrioMotionPacketCodec.USER_SETTING_COMMAND, goalStatusBytes);

		// All table chunks are joined and framed once as a single payload, not chunk by chunk.
		if(demandTableChunks != null && demandTableChunks.size() > 0){
			ByteArrayOutputStream tableStream = new ByteArrayOutputStream();
			for(Object table : demandTableChunks)
			{
				byte[] tableArray = (byte[]) table;
				tableStream.write(tableArray, 0, tableArray.length);
			}
			outputStream = TrioMotionPacketCodec.appendFramedPayload(outputStream, TrioMotionPacketCodec.GOAL_STATUS_COMMAND, tableStream.toByteArray());
		}

		for (Object packet : dataPackets) {
			byte[] packetArray = (byte[]) packet;
			outputStream.write(packetArray, 0, packetArray.length);
		}

		// Marks the upload as signed whenever at least one signature reply was kept.
		if(signaturePackets.size() > 0)
			hasSignaturePackets = true;
		for(Object packet : signaturePackets) {
			byte[] packetArray = (byte[]) packet;
			outputStream.write(packetArray, 0, packetArray.length);
		}


		if(writeStream != null && writeStream.size() > 0)
			outputStream.write(writeStream.toByteArray(), 0, writeStream.size());
	}

	@Override
	public final void onCharacteristicRead(BluetoothGatt bluetoothGatt, UUID readCharUuid, byte[] payload, int valueLength, int sensorTag, List<BluetoothGattDescriptor> descriptors, int status)
	{
		// Plain reads add nothing here; device replies arrive through onDataRead.
		super.onCharacteristicRead(bluetoothGatt, readCharUuid, payload, valueLength, sensorTag, descriptors, status);
	}

	@Override
	public final void onDataRead(BluetoothGatt bluetoothGatt, UUID readCharUuid, byte[] payload, int index, int valueLength, List<BluetoothGattDescriptor> descriptors)
	{
		// Any incoming data, even from another characteristic, counts as activity for the
		// watchdog.
		this.lastActivityTime = System.currentTimeMillis();
		if (readCharUuid.equals(NOTIFY_CHAR_UUID))
		{
			if (!this.commandInFlight)
			{
				if (this.state == TrioMotionBaseGattClient.OperationState.READ_DEVICE_SETTING)
				{
					this.deviceSettingBytes = payload;
					this.requestNextStep(bluetoothGatt);
				}
				else if (this.state == TrioMotionBaseGattClient.OperationState.READ_TALLIES)
				{
					if (this.talliesStream == null)
					{
						this.talliesStream = new ByteArrayOutputStream();
					}

					this.talliesStream.write(payload, 0, payload.length);
					// A tallies packet with byte 2 equal to 0 ends the transfer; every packet is
					// assumed to be at least 3 bytes long.
					if (payload[2] == 0)
					{
						this.requestNextStep(bluetoothGatt);
					}
				}
				else if (this.state == OperationState.READ_USER_SETTING)
				{
					this.userSettingBytes = payload;
					this.requestNextStep(bluetoothGatt);
				}
				else if (this.state == TrioMotionBaseGattClient.OperationState.READ_DEVICE_GOAL_STATUS)
				{
					this.goalStatusBytes = payload;
					this.requestNextStep(bluetoothGatt);
				}
				else
				{
					if (this.state == OperationState.READ_DEMAND_AND_BEACON_TABLE)
					{
						this.demandTableChunks.add(payload);
						if (payload[2] == 0)
						{
							// Once the table is complete, demand requests are built from all
							// chunks, and signature requests from the chunks together with the key
							// set parsed from the stored sensor value.
							this.demandTableBytes = TrioMotionPacketCodec.buildBeaconRequests(this.demandTableChunks);
							String demandKeys = ConversionUtil.bytesToHex(this.getSensorValue(decodeStringTable(317, encodedStrings[336], encodedStrings[73])));
							HashSet<String> keyPairs = TrioMotionPacketCodec.parseDateKeySet(demandKeys);
							this.signatureTableBytes = TrioMotionPacketCodec.buildSignatureRequests(this.demandTableChunks, keyPairs);
							if (this.signatureTableBytes.size() > 0)
							{
								this.demandBytes = TrioMotionPacketCodec.buildSignatureDataPayload(this.demandTableChunks);
								String log = decodeStringTable(204, encodedStrings[73], encodedStrings[14]) + ConversionUtil.bytesToHex(this.demandBytes);
								Logger.i(TAG, log);
							}

							this.requestDemandData(bluetoothGatt);
						}
					}
					else if (this.state == TrioMotionBaseGattClient.OperationState.READ_DEMAND_AND_BEACON_DATA_BY_HOUR_RANGE)
					{
						// The first packet of a reply that is exactly 3 bytes with byte 2 nonzero
						// counts as a complete reply by itself. Example: a first packet of length
						// 3 whose byte 2 is 5 ends the reply at once with an empty stream; 3-byte
						// packets are never stored.
						boolean MismatchEncoding = false;
						String msg;
						if (this.demandDataStream == null)
						{
							this.demandDataStream = new ByteArrayOutputStream();
							MismatchEncoding = payload.length == 3 && payload[2] != 0;
						}

						if (payload.length != 3)
						{
							this.demandDataStream.write(payload, 0, payload.length);
						}

						// Otherwise packets keep accumulating until one ends with the four-byte
						// end marker.
						if (!isEndMarker(payload) && !MismatchEncoding)
						{
							return;
						}

						// Only full replies produce a flag: their first 3 bytes, combined with the
						// request chunk, become a flag command queued for advanceWriteSequence.
						if (!MismatchEncoding && this.demandDataStream.size() >= 3)
						{
							byte[] dateBytes = Arrays.copyOfRange(this.demandDataStream.toByteArray(), 0, 3);
							msg = decodeStringTable(decodeKey | 0x18a, -encodedStrings[69], encodedStrings[112]) + ConversionUtil.bytesToHex(dateBytes);
							Logger.i(TAG, msg);
							byte[] flag = TrioMotionPacketCodec.buildDemandPacket(dateBytes, this.demandChunk);
							this.demandFlags.add(flag);
						}

						// A reply failing its checksum is kept only when the device's data filter
						// is off; otherwise it is dropped with a warning.
						if (!TrioMotionPacketCodec.validateChecksum(this.demandDataStream.toByteArray()))
						{
							msg = decodeStringTable(588, encodedStrings[189], encodedStrings[246]) + ConversionUtil.bytesToHex(this.demandChunk);
							Logger.e(TAG, msg);
							if(!getMedicalDevice().isDataFilterEnabled())
							{
								byte[] packet = TrioMotionPacketCodec.frameMessage(this.demandChunk, this.demandDataStream.toByteArray());
								this.dataPackets.add(packet);
							}else{
								Logger.w(TAG, decodeStringTable(624, 32, encodedStrings[0]));
							}

						}
						else
						{
							byte[] packet = TrioMotionPacketCodec.frameMessage(this.demandChunk, this.demandDataStream.toByteArray());
							this.dataPackets.add(packet);
						}

						// Clearing the stream before the next request lets the next reply start
						// its short-reply check afresh.
						this.demandDataStream = null;
						this.requestDemandData(bluetoothGatt);
					}
					else if (this.state == TrioMotionBaseGattClient.OperationState.READ_CURRENT_HOUR_EXE_DATA)
					{
						if (this.currentHourStream == null)
						{
							this.currentHourStream = new ByteArrayOutputStream();
						}

						// Current-hour data is read in a single request after the demand requests
						// run out, and is framed with PROCESS_COMMAND as its request.
						this.currentHourStream.write(payload, 0, payload.length);
						if (isEndMarker(payload))
						{
							if (!TrioMotionPacketCodec.validateChecksum(this.currentHourStream.toByteArray()))
							{
								String msg = decodeStringTable(761, -encodedStrings[146], encodedStrings[246]);
								Logger.e(TAG, msg);
								if(!getMedicalDevice().isDataFilterEnabled()) {
									byte[] packet = TrioMotionPacketCodec.frameMessage(TrioMotionPacketCodec.PROCESS_COMMAND, this.currentHourStream.toByteArray());
									this.dataPackets.add(packet);
								}else{
									Logger.w(TAG, decodeStringTable(624, 32, encodedStrings[0]));
								}

							}
							else
							{
								byte[] packet = TrioMotionPacketCodec.frameMessage(TrioMotionPacketCodec.PROCESS_COMMAND, this.currentHourStream.toByteArray());
								this.dataPackets.add(packet);
							}

							this.currentHourStream = null;
							// The signature phase follows, whatever the checksum result.
							this.requestSignatureData(bluetoothGatt);
						}
					}
					else if (this.state == TrioMotionBaseGattClient.OperationState.READ_SIGNATURE_DATA)
					{
						// A first packet of exactly 3 bytes is a complete short reply; unlike the
						// demand case it is still written to the stream and uploaded.
						boolean shortResponse = false;
						if (this.signatureStream == null)
						{
							this.signatureStream = new ByteArrayOutputStream();
							shortResponse = payload.length == 3;
						}

						this.signatureStream.write(payload, 0, payload.length);
						if (!shortResponse && !isEndMarker(payload))
						{
							return;
						}

						if (!shortResponse)
						{
							// A full reply carries its date in bytes 3 to 5, which are only
							// logged.
							byte[] dateBytes = Arrays.copyOfRange(this.signatureStream.toByteArray(), 3, 6);
							String msg = decodeStringTable(449, encodedStrings[189], encodedStrings[112]) + ConversionUtil.bytesToHex(dateBytes);
							Logger.i(TAG, msg);
						}

						byte[] packet = TrioMotionPacketCodec.frameMessage(this.signatureChunk, this.signatureStream.toByteArray());
						this.signaturePackets.add(packet);
						this.signatureStream = null;
						this.requestSignatureData(bluetoothGatt);
					}
					else if (this.state == TrioMotionBaseGattClient.OperationState.READ_DEVICE_TIME_SETTING)
					{
						this.timeSettingBytes = TrioMotionPacketCodec.buildTimeSyncCommand(payload, this.getMedicalDevice());
						// A null time command skips the time write and goes straight to the flag
						// writes.
						if (this.timeSettingBytes == null)
						{
							String msg = decodeStringTable(374, encodedStrings[148], encodedStrings[112]);
							Logger.i(TAG, msg);
							this.advanceWriteSequence(bluetoothGatt);
						}
						else
						{
							writeCharacteristic(bluetoothGatt, this.timeSettingBytes);
							// The state changes after the write so the device's answer lands in
							// the WRITE_TIME branch.
							this.state = TrioMotionBaseGattClient.OperationState.WRITE_TIME;
						}
					}
					else if (this.state == TrioMotionBaseGattClient.OperationState.WRITE_TIME)
					{
						this.timeBytes = TrioMotionPacketCodec.frameMessage(this.timeSettingBytes, payload);
						this.updateLastSetDateTime();
						this.advanceWriteSequence(bluetoothGatt);
					}
					else if (this.state == TrioMotionBaseGattClient.OperationState.WRITE_DEMAND_AND_BEACON_DATA_FLAG)
					{
						if (this.writeStream == null)
						{
							this.writeStream = new ByteArrayOutputStream();
						}

						// remove(0) pairs this reply with the flag advanceWriteSequence wrote by
						// get(0), so each reply consumes exactly one flag in write order.
						byte[] demandFlag = (byte[]) this.demandFlags.remove(0);
						this.writeStream = TrioMotionPacketCodec.appendFramedPayload(this.writeStream, demandFlag, payload);
						this.advanceWriteSequence(bluetoothGatt);
					}
				}
			}
			else
			{
				BluetoothGatt conn = bluetoothGatt;
				if (this.commandInFlight)
				{
					// The head command is removed and its answer reported with the raw payload,
					// then the next command is sent or the session ends.
					SensorRecord cmdRecord = (BaseGattClient.SensorRecord)this.commandQueue.remove(0);
					if (cmdRecord != null)
					{
						this.sendSuccess(payload, cmdRecord.getInfo());
					}

					if (this.commandQueue.size() > 0)
					{
						this.processCommandQueue(conn);
					}
					else
					{
						this.handleDisconnect(conn);
					}
				}
			}

		}
		else
		{
			// Data from any other characteristic is only logged as an error.
			Logger.e(TAG, decodeStringTable(encodedStrings[138] + 1, encodedStrings[23] - 1, encodedStrings[269]) + readCharUuid);
		}

	}

	/**
	 * Does nothing if the service or write characteristic is missing; no reply then arrives, and
	 * the watchdog ends the session after about 30 seconds of silence.
	 */
	static void writeCharacteristic(BluetoothGatt conn, byte[] command)
	{
		BluetoothGattService service = conn.getService(SERVICE_UUID);
		if (service != null)
		{
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(WRITE_CHAR_UUID);
			if (characteristic != null)
			{
				characteristic.setValue(command);
				enableNotifyCharacteristic(conn, characteristic);
			}
		}
	}

	/**
	 * Sends signature requests one per reply; when none remain, the time sync through
	 * requestNextStep comes next if shouldSetTime is true, otherwise the flag writes.
	 */
	private void requestSignatureData(BluetoothGatt conn)
	{
		if (this.signatureTableBytes.size() > 0)
		{
			this.signatureChunk = TrioMotionPacketCodec.removeFirstPacket(this.signatureTableBytes);
			writeCharacteristic(conn, this.signatureChunk);
			this.state = TrioMotionBaseGattClient.OperationState.READ_SIGNATURE_DATA;
		}
		else
		{
			this.signatureChunk = null;
			if (this.shouldSetTime())
			{
				this.requestNextStep(conn);
			}
			else
			{
				this.advanceWriteSequence(conn);
			}
		}

	}

	/**
	 * Sends demand requests one per reply; when none remain, PROCESS_COMMAND asks for the current
	 * hour's data.
	 */
	private void requestDemandData(BluetoothGatt conn)
	{
		if (this.demandTableBytes.size() > 0)
		{
			this.demandChunk = TrioMotionPacketCodec.removeFirstPacket(this.demandTableBytes);
			writeCharacteristic(conn, this.demandChunk);
			this.state = TrioMotionBaseGattClient.OperationState.READ_DEMAND_AND_BEACON_DATA_BY_HOUR_RANGE;
		}
		else
		{
			this.demandChunk = null;
			writeCharacteristic(conn, TrioMotionPacketCodec.PROCESS_COMMAND);
			this.state = TrioMotionBaseGattClient.OperationState.READ_CURRENT_HOUR_EXE_DATA;
		}

	}

	/**
	 * Writes the head flag without removing it; once no flags remain, CommandLoader is posted to
	 * run 15000 ms later.
	 */
	private void advanceWriteSequence(BluetoothGatt conn)
	{
		if (this.demandFlags.size() > 0)
		{
			writeCharacteristic(conn, (byte[])this.demandFlags.get(0));
			this.state = TrioMotionBaseGattClient.OperationState.WRITE_DEMAND_AND_BEACON_DATA_FLAG;
		}
		else
		{
			String msg = decodeStringTable(257, -encodedStrings[146], encodedStrings[130]);
			Logger.i(TAG, msg);
			TrioMotionBaseGattClient.CommandLoader runnable = new TrioMotionBaseGattClient.CommandLoader(conn);
			this.handler.removeCallbacks(runnable);
			this.handler.postDelayed(runnable, 15000L);
		}

	}

	abstract void requestNextStep(BluetoothGatt gatt);


	// A transfer ends with a packet whose last four bytes are 0xFF
	private static boolean isEndMarker(byte[] payload)
	{
		// The length must exceed 4, so a packet of exactly four 0xFF bytes is not an end marker,
		// while five bytes ending in four 0xFF bytes are.
		int length = payload.length;
		return length > 4 && payload[length - 1] == -1 && payload[length - 2] == -1 && payload[length - 3] == -1 && payload[length - 4] == -1;
	}

	/**
	 * Sends the head command and stops after one successful write; the answer then arrives in
	 * onDataRead or onCharacteristicWrite. Returns without sending when the queue is empty or its
	 * head is null. Example: with queue [bad, good], a payload that fails conversion reports
	 * failure, is removed, and good is written.
	 */
	private void processCommandQueue(BluetoothGatt conn)
	{
		while(true)
		{
			if (this.commandQueue.size() != 0)
			{
				BaseGattClient.SensorRecord cmdRecord = (BaseGattClient.SensorRecord)this.commandQueue.get(0);
				if (cmdRecord != null)
				{
					this.commandInFlight = true;

					String failureMsg;
					try
					{
						// The stored payload is text in a charset named from the table, holding
						// the command as hex digits.
						String hexStr = new String(cmdRecord.getPayload(), decodeStringTable(169, encodedStrings[14], encodedStrings[100]));
						byte[] command = ConversionUtil.hexToBytes(hexStr);
						BluetoothGattService service = conn.getService(SERVICE_UUID);
						if (service != null)
						{
							BluetoothGattCharacteristic characteristic = service.getCharacteristic(WRITE_CHAR_UUID);
							if (characteristic != null)
							{
								characteristic.setValue(command);
								enableNotifyCharacteristic(conn, characteristic);
							}
						}
						break;
					}
					catch (Exception e)
					{
						failureMsg = decodeStringTable(144, encodedStrings[398], encodedStrings[75]) + e.getMessage();
						Logger.e(TAG, failureMsg);
						this.sendFailure(failureMsg, cmdRecord.getInfo());
						this.commandQueue.remove(0);
						continue;
					}
				}
			}
			return;
		}

	}

	private void scheduleWatchdog()
	{
		// Removing any pending copy before posting keeps at most one watchdog check queued, 5000
		// ms ahead.
		if (this.handler != null)
		{
			try
			{
				this.handler.removeCallbacks(this.watchdog);
				this.handler.postDelayed(this.watchdog, 5000L);
			}
			catch (IllegalStateException e)
			{
				;
			}

		}
	}

	// Decodes a string from the encoded table as running sums of its bytes
	private static String decodeStringTable(int position, int length, int seed)
	{
		// The result holds length + 5 bytes: the first is 115 - seed, and each later byte is the
		// previous byte plus the next table entry minus 1, with entries read from index 789 -
		// position onward, so the arguments must keep that window inside the table. Example with
		// made-up values: seed 15 gives a first byte of 100, and a following entry of 3 gives 102.
		int current = 115 - seed;
		byte[] table = encodedStrings;
		length += 5;
		int written = 0;
		int offset = 788 - position;
		byte[] result = new byte[length];
		int last = length - 1;
		int previous = 0;
		int delta = 0;
		boolean emit;
		if (table == null)
		{
			previous = last;
			delta = current;
			emit = false;
		}
		else
		{
			emit = true;
		}
		while (true)
		{
			if (emit)
			{
				offset++;
				result[written] = (byte) current;
				if (written++ == last)
				{
					// With a high byte of 0, each character's value is the unsigned value of its
					// byte.
					return new String(result, 0);
				}
				previous = current;
				delta = table[offset];
				emit = false;
				continue;
			}
			current = previous + delta - 1;
			emit = true;
		}
	}

	/**
	 * States checked by the dispatcher in onDataRead; a reply arriving in UNKNOWN matches no
	 * branch and is dropped.
	 */
	enum OperationState
	{
		UNKNOWN,
		READ_DEVICE_SETTING,
		READ_TALLIES,
		READ_USER_SETTING,
		READ_DEVICE_GOAL_STATUS,
		READ_DEMAND_AND_BEACON_TABLE,
		READ_DEMAND_AND_BEACON_DATA_BY_HOUR_RANGE,
		WRITE_DEMAND_AND_BEACON_DATA_FLAG,
		READ_CURRENT_HOUR_EXE_DATA,
		READ_SIGNATURE_DATA,
		READ_DEVICE_TIME_SETTING,
		WRITE_TIME
	}

	/**
	 * On run, replaces commandQueue with the list from getSensorList and either starts sending or
	 * disconnects when it is empty.
	 */
	final class CommandLoader implements Runnable
	{
		private BluetoothGatt gatt;
		private TrioMotionBaseGattClient owner;

		public CommandLoader(BluetoothGatt gatt)
		{
			owner = TrioMotionBaseGattClient.this;
			this.gatt = gatt;
		}

		@Override
		public final void run()
		{
			owner.commandQueue = owner.getSensorList();
			int commandCount = owner.commandQueue.size();
			String msg = new StringBuilder("Number of device commands received  = ").append(commandCount).toString();
			Logger.i(TAG, msg);
			if (commandCount > 0)
			{
				owner.processCommandQueue(this.gatt);
			}
			else
			{
				owner.handleDisconnect(this.gatt);
			}

		}
	}

	/**
	 * Each run, 5 seconds after scheduling, reposts itself while the last activity is under 30000
	 * ms old and otherwise disconnects without reposting. Example: 12 s since the last data
	 * reschedules the check; 31 s calls handleDisconnect.
	 */
	final class ConnectionWatchdog implements Runnable {
		private BluetoothGatt gatt;
		private TrioMotionBaseGattClient owner;

		public ConnectionWatchdog(BluetoothGatt gatt)
		{
			owner = TrioMotionBaseGattClient.this;
			this.gatt = gatt;
		}

		@Override
		public final void run()
		{
			long timeSinceLastActivity = System.currentTimeMillis() - owner.lastActivityTime;
			if (timeSinceLastActivity < 30000L)
			{

				Logger.v(TAG, "Session is active, keeping it alive");
				owner.scheduleWatchdog();
			}
			else
			{
				Logger.w(TAG, "Looks like connection was stuck. disconnecting...");
				owner.handleDisconnect(this.gatt);
			}

		}
	}


}
