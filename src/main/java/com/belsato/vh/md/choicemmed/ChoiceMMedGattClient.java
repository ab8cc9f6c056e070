/*
 * Runs a Bluetooth LE GATT client on top of BaseGattClient for one kind of device. A successful
 * connection starts service discovery and arms a 15-second poll timer. When services are ready,
 * the client finds its service by the upper UUID bits, enables notifications on the read
 * characteristic and hands an init frame to the write characteristic. Each notification is checked
 * against fixed response frames and logged, and every packet re-arms the timer. If no data arrives
 * before the timer fires, PollTask may write commands and re-arm, or else disconnects. The handler
 * and pollTask fields are shared between these callbacks, so a connect must come before any data
 * or disconnect callback.
 */
package com.belsato.vh.md.choicemmed;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import com.belsato.vh.codec2.ReflectiveLogger;
import com.belsato.vh.ble.BaseGattClient;
import com.belsato.vh.utility.ConversionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ChoiceMMedGattClient extends BaseGattClient {
	/**
	 * Delay in milliseconds for Handler.postDelayed, so 15000 means 15 seconds without data before
	 * PollTask runs.
	 */
	private static final int POLL_DELAY = 15000;
	/**
	 * PollTask.run checks retryCount against this cap; at 0 the check retryCount < 0 fails on the
	 * first run, so run goes straight to handleDisconnect.
	 */
	private static final int MAX_RETRIES = 0;
	private static final byte[] stringTable = {};

	/**
	 * Only the most significant 64 bits are kept, and onServicesReady matches services on these
	 * bits alone before storing the full UUID in serviceUuid.
	 */
	private static long serviceMsb;
	private static UUID readCharUuid;
	private static UUID writeCharUuid;
	/**
	 * headerA starts outgoing frames and headerB starts expected responses; they hold the same two
	 * bytes in swapped order.
	 */
	private static byte[] headerA;
	private static byte[] headerB;
	private static byte[] responseOk;
	private static byte[] responseFail;
	private static byte[] responseError;
	private static byte[] initCommand;
	/**
	 * createScanFilter shifts this right by one, so 90 >>> 1 gives 45 as the start argument.
	 */
	private static int serviceMask = 90;

	private UUID serviceUuid;
	private Handler handler;
	private PollTask pollTask;

	static {
		serviceMsb = UUID.fromString(decodeStringTable(stringTable[215] - 1, stringTable[211], 164))
				.getMostSignificantBits();

		readCharUuid = uuidFromString(decodeStringTable(stringTable[78], stringTable[32], stringTable[32] | 225));
		writeCharUuid = uuidFromString(decodeStringTable(stringTable[78], stringTable[32], stringTable[32] | 27));
		headerA = new byte[] { -86, 85 };
		headerB = new byte[] { 85, -86 };
		// The result is discarded; for reference, payload {-80,-78} yields headerA, then length 2,
		// then the payload, five bytes in all.
		buildFrameA(new byte[] { -80, -78 });
		// An empty payload gives headerB followed by a length byte of 0, the three bytes
		// {85,-86,0}.
		responseOk = buildFrameB(new byte[] {});
		buildFrameB(new byte[] {});
		buildFrameB(new byte[] {});
		initCommand = buildFrameA(new byte[] {});
		responseFail = buildFrameB(new byte[] {});
		responseError = buildFrameB(new byte[] {});
	}

	@Override
	protected final boolean handleValue(byte[] value) {
		// Returns true for any non-null array, whatever its contents.
		return value != null;
	}

	@Override
	protected final boolean validateData(byte[] data) {
		return data != null;
	}

	@Override
	public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		super.onConnectionStateChange(gatt, status, newState);

		// A non-success status is only logged, and the timer is left as it was.
		if (status == BluetoothGatt.GATT_SUCCESS) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				gatt.discoverServices();

				// A Handler built with no Looper binds to the calling thread's Looper, so this
				// callback's thread must have one; each connect replaces both handler and
				// pollTask.
				handler = new Handler();
				pollTask = new PollTask(gatt);
				handler.removeCallbacks(pollTask);
				handler.postDelayed(pollTask, POLL_DELAY);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Relies on the handler created by an earlier connect; with no prior connect,
				// handler is still null here.
				handler.removeCallbacks(pollTask);
			}
		} else {
			Log.e(decodeStringTable(48, stringTable[78], 197),
					decodeStringTable(stringTable[16], stringTable[150] - 1, 134) + status
					+ decodeStringTable(83, stringTable[26], 216) + newState);
		}
	}

	@Override
	protected final void onServicesReady(BluetoothGatt gatt) {
		ReflectiveLogger.info(decodeStringTable(48, stringTable[78], 197),
				decodeStringTable(stringTable[10], stringTable[179] - 1, stringTable[24]));

		// Takes the first service whose upper bits match; if none matches, serviceUuid keeps its
		// earlier value.
		for (BluetoothGattService service : gatt.getServices()) {
			if (service.getUuid().getMostSignificantBits() == serviceMsb) {
				serviceUuid = service.getUuid();
				break;
			}
		}

		BluetoothGattService svc = gatt.getService(serviceUuid);

		if (svc != null) {
			BluetoothGattCharacteristic readChar = svc.getCharacteristic(readCharUuid);

			if (readChar != null) {
				// Notifications are enabled before the init frame is sent, so replies to it can
				// reach onDataRead.
				enableNotification(gatt, readChar);

				byte[] value = initCommand;

				ReflectiveLogger.verbose(decodeStringTable(48, stringTable[78], 197),
						decodeStringTable(stringTable[32], stringTable[72], 65) + ConversionUtil.bytesToHex(value));

				svc = gatt.getService(serviceUuid);

				if (svc != null) {
					BluetoothGattCharacteristic writeChar = svc
						.getCharacteristic(writeCharUuid);
					// The frame is staged with setValue and then passed to
					// enableNotifyCharacteristic, the same pattern writeQueuedCommands uses.
					writeChar.setValue(value);
					enableNotifyCharacteristic(gatt, writeChar);
				}
			}
		}
	}

	@Override
	public final void onCharacteristicRead(BluetoothGatt gatt, UUID serviceUuid, byte[] data, int status, int property,
			List<BluetoothGattDescriptor> descriptors, int byteOrder) {
	}

	@Override
	public final void onDataRead(BluetoothGatt gatt, UUID charUuid, byte[] data, int status, int property,
			List<BluetoothGattDescriptor> descriptors) {
		// Reads data[0] and data[1] without a length check, so a packet shorter than two bytes
		// throws ArrayIndexOutOfBoundsException.
		boolean isValid = data[0] == headerB[0] && data[1] == headerB[1];

		if (isValid) {
			if (charUuid.equals(readCharUuid)) {
				// The whole array must equal a response frame byte for byte, and the checks run in
				// the order Ok, Fail, Error.
				if (Arrays.equals(responseOk, data)) {
					ReflectiveLogger.info(decodeStringTable(48, stringTable[78], 197),
							decodeStringTable(stringTable[155], stringTable[179], 228));
				} else if (Arrays.equals(responseFail, data)) {
					ReflectiveLogger.info(decodeStringTable(48, stringTable[78], 197),
							decodeStringTable(stringTable[155], stringTable[150], 103));
				} else if (Arrays.equals(responseError, data)) {
					ReflectiveLogger.error(decodeStringTable(48, stringTable[78], 197),
							decodeStringTable(stringTable[155], stringTable[207], stringTable[106]));
				}
			}
		}

		// Every packet, matched or not, pushes the poll back by another POLL_DELAY, so the timer
		// acts as an inactivity watchdog.
		handler.removeCallbacks(pollTask);
		handler.postDelayed(pollTask, POLL_DELAY);
	}

	// Frame layout: header, payload length, payload.
	private static byte[] buildFrameA(byte[] data) {
		byte[] output = new byte[headerA.length + data.length + 1];

		System.arraycopy(headerA, 0, output, 0, headerA.length);

		// The length is cast to byte, so a payload of 200 bytes is stored as -56.
		output[headerA.length] = (byte) data.length;

		System.arraycopy(data, 0, output, headerA.length + 1, data.length);

		return output;
	}

	private static byte[] buildFrameB(byte[] data) {
		byte[] output = new byte[headerB.length + data.length + 1];
		System.arraycopy(headerB, 0, output, 0, headerB.length);
		output[headerB.length] = (byte) data.length;
		System.arraycopy(data, 0, output, headerB.length + 1, data.length);

		return output;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected final ScanFilter createScanFilter() {
		// ScanFilter exists only from Lollipop on; older versions get null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The second ParcelUuid is the mask for setServiceUuid, so only UUID bits set in the
			// mask must match.
			ScanFilter clientFilter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(
						decodeStringTable(stringTable[215] - 1, stringTable[211], 164)),
					ParcelUuid.fromString(decodeStringTable(serviceMask >>> 1, -stringTable[151], stringTable[211])))
				.build();

			return clientFilter;
		} else {
			return null;
		}
	}

	/**
	 * Returns false if the service or the write characteristic is missing; otherwise it stages and
	 * hands over each command in list order and returns true.
	 */
	private boolean writeQueuedCommands(BluetoothGatt gatt) {
		BluetoothGattService svc = gatt.getService(serviceUuid);

		if (svc == null) {
			return false;
		}

		BluetoothGattCharacteristic writeChar = svc.getCharacteristic(writeCharUuid);

		if (writeChar == null) {
			return false;
		}

		List<byte[]> commands = new ArrayList<byte[]>();

		commands.add(new byte[] {});

		if (commands.size() == 0) {
			return false;
		}

		for (byte[] command : commands) {
			writeChar.setValue(command);
			enableNotifyCharacteristic(gatt, writeChar);
		}

		return true;
	}
	
	final class PollTask implements Runnable {
		private ChoiceMMedGattClient owner = ChoiceMMedGattClient.this;
		/**
		 * Kept per PollTask instance, so retries count across runs but reset when a new connection
		 * creates a new task.
		 */
		private int retryCount = 0;
		private int phase = 0;
		private BluetoothGatt gatt;

		public PollTask(BluetoothGatt gatt) {
			this.gatt = gatt;
		}

		@Override
		public final void run() {
			// Because of short-circuit evaluation, commands are written only while retryCount is
			// below the cap; on success the task re-posts itself.
			if (retryCount < MAX_RETRIES && owner.writeQueuedCommands(gatt)) {
				owner.handler.removeCallbacks(owner.pollTask);
				owner.handler.postDelayed(owner.pollTask, POLL_DELAY);
				retryCount += 1;
				return;
			}
			owner.handleDisconnect(gatt);
		}

	}
	
	// Decodes a string from the encoded string table.
	private static String decodeStringTable(int start, int len, int pos) {
		// The first output byte is 115 - start; after that, each byte equals the previous byte
		// minus the next table entry plus one.
		int c = 115 - start;
		len += 4;
		byte[] table = stringTable;
		pos += 4;
		int idx = 0;
		byte[] result = new byte[len];
		int prev = 0;
		int delta = 0;
		boolean active;

		// With no table, the loop starts in the compute step using prev = pos and delta = len, so
		// the first byte is pos - len + 1.
		if (table == null) {
			prev = pos;
			delta = len;
			active = false;
		} else {
			active = true;
		}

		while (true) {
			if (active) {
				result[idx] = (byte) c;
				idx += 1;

				if (idx == len) {
					break;
				}

				prev = c;
				pos += 1;
				// Table entries are read from the original pos + 5 onward, one entry for each
				// output byte after the first; len + 4 bytes are produced in all.
				delta = table[pos];
				active = false;
			} else {
				c = prev - delta + 1;
				active = true;
			}
		}

		// The hibyte constructor with 0 maps each byte b to the char (b & 0xff).
		return new String(result, 0);
	}
}
