/*
 * Runs device polling when an alarm-fired intent arrives, reading Bluetooth sensors and saving
 * their readings and command replies. onHandleIntent checks that the hub is active and started and
 * that slave devices exist, then puts one ReadRequest per device on a bounded queue and blocks on
 * a CountDownLatch. Two PollingThread workers, started in the static initializer, take requests
 * and call pollDevice, counting the latch down after each. Readings are encrypted with an AES key
 * made in onCreate, stored alongside a copy of that key wrapped with an RSA public key. A
 * DeviceObserver on its own HandlerThread refreshes the cached slave set under the
 * PollingService.class lock and restarts the alarm when devices appear.
 */
package com.belsato.vh.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;

import com.crypto.util.CryptoUtil;
import com.belsato.vh.content.BroadcastNotifier;
import com.belsato.vh.content.CommandsManager;
import com.belsato.vh.content.ConfigManager;
import com.belsato.vh.content.DeviceAdapter;
import com.belsato.vh.content.DeviceAdapterFactory;
import com.belsato.vh.content.DeviceManager;
import com.belsato.vh.content.MedicalDevice;
import com.belsato.vh.content.SavedCommand;
import com.belsato.vh.content.SavedCommandResponse;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.content.VirtualHubPreferences;
import com.belsato.vh.content.VirtualHubProvider;
import com.belsato.vh.content.diagnostics.DiagnosticEventType;
import com.belsato.vh.device.model.ActionResult;
import com.belsato.vh.device.model.CommandResponse;
import com.belsato.vh.utility.Logger;
import com.belsato.vh.utility.PersistenceUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PollingService extends IntentService {
	public PollingService() {
		// The name given to IntentService names its worker thread, on which onHandleIntent handles
		// one intent at a time.
		super(decode(stringTable[27], stringTable[52] - 1, 90));
	}

	public static final String TAG = "PollingService";

	/**
	 * Shared between onHandleIntent, which puts requests, and the two PollingThreads, which take
	 * them; cancelRepeating empties it.
	 */
	private static ArrayBlockingQueue pollQueue;

	// this thread listens for devices to be added to the database
	private static HandlerThread handlerThread;

	private static DeviceObserver deviceObserver;

	/**
	 * Replaced on every onCreate and read by polling threads in pollDevice; either field is null
	 * if creating or wrapping the key failed.
	 */
	private static SecretKeySpec cipherKey;
	private static byte[] encryptedKey;

	/**
	 * Guarded by the PollingService.class lock; null until first loaded by getSlaveDevices or the
	 * observer.
	 */
	private static Set<MedicalDevice> slaveDevices;

	/**
	 * Set in onCreate so onDestroy can log how long this instance lived.
	 */
	private long startTime;

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.d(decode(stringTable[55], stringTable[52] - 1, 198), decode(stringTable[13], stringTable[36], 97));

		startTime = System.currentTimeMillis();

		// The key must exist before encryptKey wraps it; a null key makes getEncoded throw, which
		// encryptKey catches, leaving encryptedKey null.
		cipherKey = createCipherKey();
		encryptedKey = encryptKey(this, cipherKey);

		// The fields are static, so the observer thread and its registration are set up once per
		// process even though the service is created again for later alarms.
		if (handlerThread == null) {
			handlerThread = new HandlerThread(decode(stringTable[406], stringTable[52] - 1, 560), Process.THREAD_PRIORITY_BACKGROUND);
			handlerThread.start();
			Handler handler = new Handler(handlerThread.getLooper());

			// watch the devices table for any new devices added and update the
			// list
			deviceObserver = new DeviceObserver(handler, this.getApplicationContext());
			// The observer keeps the application context, not the service, because it lives on in
			// a static field after this instance is destroyed.
			Uri devicesUri = VirtualHubProvider.getDevicesUri(this);
			// Passing true also reports changes to URIs beneath the devices URI.
			getContentResolver().registerContentObserver(devicesUri, true, deviceObserver);
		}
	}

	private static SecretKeySpec createCipherKey() {
		SecretKeySpec cipherKey = null;

		try {
			cipherKey = CryptoUtil.AesKeys.createKey();
		} catch (GeneralSecurityException e) {
			Logger.e(decode(stringTable[55], stringTable[52] - 1, 198), decode(stringTable[336], stringTable[19], 228) + e.getLocalizedMessage());
		}

		return cipherKey;
	}

	/**
	 * Wraps the AES key's encoded bytes with RSA/OAEP under the public key from NetworkService;
	 * any exception is logged and yields null.
	 */
	private static byte[] encryptKey(PollingService context, SecretKeySpec key) {
		byte[] encryptedKey = null;

		try {
			PublicKey pubKey = NetworkService.getPublicKey(context);

			Cipher c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
			c.init(Cipher.ENCRYPT_MODE, pubKey);

			encryptedKey = c.doFinal(key.getEncoded());
		} catch (Exception e) {
			Logger.e(decode(stringTable[55], stringTable[52] - 1, 198), decode(stringTable[4], stringTable[19], 131) + e.getLocalizedMessage());
		}

		return encryptedKey;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.d(decode(stringTable[55], stringTable[52] - 1, 198),
				decode(stringTable[169], stringTable[73], 491) + (System.currentTimeMillis() - startTime)
						+ decode(stringTable[20], stringTable[312], 230));
	}

	/**
	 * Runs onChange on the background HandlerThread's looper, so database reloads stay off the
	 * main thread.
	 */
	static final class DeviceObserver extends ContentObserver {
		public DeviceObserver(Handler handler, Context context) {
			super(handler);
			this.context = context;
		}

		private Context context;

		@Override
		public final void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Logger.d(decode(-strings[10], strings[24], strings[29]), decode(strings[24], strings[31], strings[22]));

			// whenever something is added to the devices table, update our list
			// of devices
			synchronized (PollingService.class) {
				// oldCount stays 0 when the set was never loaded or was empty, which covers the
				// case where onHandleIntent cancelled the alarm for lack of devices.
				int oldCount = 0;
				if (slaveDevices != null) {
					oldCount = slaveDevices.size();
				}

				DeviceManager deviceManager = new DeviceManager(context);
				slaveDevices = deviceManager.findSlaves();
				Logger.d(decode(-strings[10], strings[24], strings[29]), decode(-strings[18], strings[52], strings[24]) + slaveDevices.size());

				// new devices were added and the polling was turned off, turn
				// it back on
				if (oldCount == 0 && slaveDevices.size() > 0) {
					// Only the change from zero to some devices restarts polling: 0 then 2 devices
					// reschedules; 2 then 3 does not, since the alarm is still running.
					long interval = PersistenceUtil.getPollingServiceInterval(context);
					PollingService.scheduleRepeating(context, interval);
				}
			}
		}

		private static final byte[] strings = { 109, -76, 80, -13, -3, 79, -9, -70, 83, -7, -11, 21, -17, -69, 68, 1, 17, -13, -6, 2, 14, -83, 31, -3, 0, -3, 5, -7, -20, 18, 13, 4, -13, -6, 2, 29, 19, -19, 1,
				-1, 18, -14, -69, 67, 5, -7, 13, -7, -2, -69, 68, 1, 15, -15, -2, 17, -15, -1, -67 };

		// rebuilds an obfuscated string from the table
		private static String decode(int lengthOffset, int start, int offset) {
			// Builds a string of 25 - lengthOffset bytes: the first byte is 80 - 3 * start, and
			// each further byte adds the next entry of strings, read from offset + 4 onwards.
			offset += 4;
			byte chars[] = new byte[25 - lengthOffset];
			int pos = 0;
			byte value = (byte) (80 - start * 3);
			do {
				chars[pos++] = value;
				if (pos == chars.length) {
					return new String(chars, 0);
				}
				value += strings[offset++];
			} while (true);
		}
	}

	/**
	 * Carries the latch of the onHandleIntent call that queued it, so the worker can release that
	 * caller once the device is done.
	 */
	static final class ReadRequest {
		Context context;
		MedicalDevice device;
		CountDownLatch latch;

		ReadRequest(Context context, MedicalDevice device, CountDownLatch latch) {
			this.context = context;
			this.device = device;
			this.latch = latch;
		}
	}

	/**
	 * Two of these run for the life of the process, so at most two devices are polled at once.
	 */
	static final class PollingThread extends Thread {
		public PollingThread(String name) {
			super(name);
		}

		@Override
		public final void run() {
			// The loop never ends; an interrupt while waiting is swallowed and the thread goes
			// back to waiting.
			while (true) {
				try {
					Logger.d(getName(), decode(strings[16] - 1, strings[57], strings[40]));
					// take blocks until onHandleIntent puts a request.
					ReadRequest readRequest = (ReadRequest) pollQueue.take();
					long startTime = System.currentTimeMillis();

					BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

					Logger.d(getName(), decode(-strings[10], -strings[10] - 3, -strings[23]));
					// The default adapter is fetched per request, so a null or disabled adapter is
					// reported inside pollDevice, which returns early.
					pollDevice(readRequest.context, readRequest.device, bluetoothAdapter);
					// pollDevice catches any Throwable from its body, so failures reach this
					// countDown too.
					readRequest.latch.countDown();

					Logger.d(getName(), decode(strings[40] - 1, -strings[10], strings[38]) + (System.currentTimeMillis() - startTime)
							+ decode(strings[57], strings[40], strings[36]));
				} catch (InterruptedException ex) {
				}

			}
		}

		private static final byte[] strings = { 58, -122, 90, -27, -41, 10, 68, -68, -11, 43, -37, -10, 16, -15, 13, -15, 15, 69, -8, -10, -8, -11, 11, -5, 7, 71, -70, -9, -3, 82, -78, 9, -19, 4, 84, -84,
				19, -18, 8, 61, 0, 0, -35, -2, -2, -5, 78, -68, -11, 43, -37, -10, 16, -15, 13, -15, 15, 55, 0, 0, -77, -6, 74, 9 };

		// rebuilds an obfuscated string from the table
		private static String decode(int offset, int start, int lengthOffset) {
			// Builds 24 - lengthOffset bytes: the first is 32 + start, and each further byte
			// subtracts the next entry of strings, starting at index offset + 5.
			byte chars[] = new byte[24 - lengthOffset];
			int pos = 0;
			int value = 32 + start;
			int index = 4 + offset;
			do {
				index++;
				chars[pos++] = (byte) value;
				if (pos == chars.length) {
					return new String(chars, 0);
				}
				value = value - strings[index];
			} while (true);
		}
	}

	/**
	 * Reached only by intents whose action matches the one scheduleRepeating puts on its alarm
	 * intent; any other action does nothing.
	 */
	protected void onHandleIntent(Intent intent) {
		long startTime = System.currentTimeMillis();

		if (decode(stringTable[36], stringTable[82], seed << 1).equals(intent.getAction())) {
			Context context = getApplicationContext();

			ConfigManager configManager = new ConfigManager(context);
			// Each of these three guards cancels the alarm and returns, so polling stays off until
			// scheduleRepeating runs again, for example from DeviceObserver.
			if (configManager.isHubActive() == false) {
				Logger.d(decode(stringTable[55], stringTable[52] - 1, 198), decode(stringTable[12], stringTable[96], 336));
				// get rid of it
				cancelRepeating(this);
				return;
			}

			boolean hubIsStopped = !VirtualHubPreferences.isHubStarted(context);
			if (hubIsStopped) {
				Logger.d(decode(stringTable[55], stringTable[52] - 1, 198), decode(stringTable[55], stringTable[96], stringTable[190]));

				// get rid of it
				cancelRepeating(this);
				return;
			}

			// Returns the cached shared set, so a device added after loading is seen only once the
			// observer reloads it.
			Set<MedicalDevice> targets = getSlaveDevices();
			if (targets.size() == 0) {
				Logger.d(decode(stringTable[55], stringTable[52] - 1, 198), decode(stringTable[23], -stringTable[492], 389));

				// get rid of it
				cancelRepeating(this);
				return;
			}

			// Sized to the number of targets: with 3 devices, await returns after three countDown
			// calls, one per finished request.
			CountDownLatch latch = new CountDownLatch(targets.size());
			for (MedicalDevice targetDevice : targets) {
				try {
					// The queue holds 4 requests, so put waits whenever four are pending and
					// neither worker has taken one yet.
					pollQueue.put(new ReadRequest(context, targetDevice, latch));
				} catch (Exception e) {
					Logger.e(decode(stringTable[55], stringTable[52] - 1, 198), decode(stringTable[244] - 1, stringTable[244] - 1,
							stringTable[244] - 1 | 256), e);
				}
			}

			try {
				// Blocking here holds the IntentService worker, so a later alarm intent waits
				// until every device in this round has been polled.
				latch.await();
				Logger.d(decode(stringTable[55], stringTable[52] - 1, 198), decode(stringTable[11], stringTable[19], 512)
						+ (System.currentTimeMillis() - startTime) + decode(stringTable[20], stringTable[312], 230));
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Loads the slave set from DeviceManager on first use and caches it in the static field under
	 * the class lock shared with DeviceObserver.
	 */
	private Set<MedicalDevice> getSlaveDevices() {
		Set<MedicalDevice> devices = null;

		synchronized (PollingService.class) {
			if (slaveDevices != null) {
				devices = slaveDevices;
			} else {
				DeviceManager deviceManager = new DeviceManager(this);
				devices = slaveDevices = deviceManager.findSlaves();
			}
		}

		return devices;
	}

	/**
	 * instanceof is false for null, so a factory result that is null or of another type both give
	 * null.
	 */
	static DeviceAdapter getDeviceAdapter(Context context, MedicalDevice targetDevice) {
		String adapterClassName = targetDevice.getDiscreteAdapterClassName();
		Object obj = DeviceAdapterFactory.create(context).createAdapter(adapterClassName);
		if (obj instanceof DeviceAdapter) {
			return (DeviceAdapter) obj;
		}
		return null;
	}

	/**
	 * Does one full session with a sensor: timing check, RFCOMM connect, reading, saving, command
	 * exchange, and optional clock set. Any Throwable only ends this session, and the finally
	 * block closes the socket.
	 */
	static void pollDevice(Context context, MedicalDevice targetDevice, BluetoothAdapter adapter) {
		BluetoothSocket socket = null;
		DeviceAdapter targetAdapter = null;
		boolean successfulConnect = false;

		try {
			// Each of these early returns happens before the socket exists, so the finally block
			// has nothing to close.
			if (adapter == null) {
				Logger.e(decode(stringTable[55], stringTable[52] - 1, 198), decode(stringTable[169], stringTable[73] + 1, seed | 8));
				return;
			}

			if (!adapter.isEnabled()) {
				Logger.e(decode(stringTable[55], stringTable[52] - 1, 198), decode(stringTable[190], stringTable[73] + 1, 468));
				return;
			}

			if (adapter.isDiscovering()) {
				Logger.w(decode(stringTable[55], stringTable[52] - 1, 198), decode(stringTable[187] + 1, stringTable[187] + 1 | 8,
						377));
				return;
			}

			long now = System.currentTimeMillis();

			// The device is skipped while now + configuredInterval < lastConnect + deviceInterval.
			// With 60000 and 300000 ms, a last attempt 200000 ms ago gives now+60000 < now+100000,
			// skip; 250000 ms ago gives now+60000 < now+50000, false, so it polls.
			long configuredInterval = PersistenceUtil.getPollingServiceInterval(context);
			long deviceInterval = targetDevice.getPollingInterval();

			long lastConnect = targetDevice.getLastConnectAttemptTime();
			// A stored time in the future is treated as never attempted, so the check above cannot
			// hold the device back indefinitely.
			if (lastConnect > now) {
				lastConnect = 0;
			}

			// insure that it's time to connect to the device now
			if (now + configuredInterval < lastConnect + deviceInterval) {
				return;
			}

			DeviceManager deviceManager = new DeviceManager(context);
			// Recorded before connecting, so a failed connection also counts as an attempt and
			// delays the next try.
			deviceManager.updateLastConnectAttemptTime(targetDevice, now);

			// connect to the sensor now
			BluetoothDevice device = adapter.getRemoteDevice(targetDevice.getAddress());
			// The device's insecure flag chooses between the insecure and the standard RFCOMM
			// socket for its service UUID.
			if (targetDevice.isInsecure()) {
				socket = device.createInsecureRfcommSocketToServiceRecord(targetDevice.getUuid());
			} else {
				socket = device.createRfcommSocketToServiceRecord(targetDevice.getUuid());
			}

			// connect blocks until connected or throws; CONNECTED is broadcast only after it
			// succeeds.
			socket.connect();
			successfulConnect = true;
			BroadcastNotifier.broadcastConnectionState(context, targetDevice.getAddress(), BroadcastNotifier.CONNECTED);
			deviceManager.updateLastSeenTime(targetDevice, System.currentTimeMillis(), false);

			CommandsManager cmdManager = new CommandsManager(context);

			// check for commands for this device
			Set<SavedCommand> commands = cmdManager.getCommands(targetDevice.getSensorId());
			int commandCount = commands.size();

			// Passed to readData as true when commands are waiting or the sensor clock is due to
			// be set.
			boolean readAlarmDateTime = commandCount > 0;

			// check whether the sensor's clock is due to be set
			if (!readAlarmDateTime) {
				readAlarmDateTime = targetDevice.shouldSetTime(System.currentTimeMillis());
			}

			targetAdapter = getDeviceAdapter(context, targetDevice);

			if (targetAdapter == null) {
				Logger.e(decode(stringTable[55], stringTable[52] - 1, 198), decode(stringTable[52] - 1, 50, 453)
						+ targetDevice.getDiscreteAdapterClassName());
				return;
			}

			String deviceAddress = targetDevice.getAddress();

			List<TimedData> readings;
			ArrayList<SavedCommandResponse> responses;

			// A null or empty result is only logged; commands are still sent below.
			readings = targetAdapter.readData(socket, readAlarmDateTime, targetDevice.isDecodeDataEnabled());

			if (readings == null || readings.size() == 0) {
				Logger.w(decode(stringTable[55], stringTable[52] - 1, 198), decode(stringTable[18], -stringTable[492], seed | 108)
						+ targetDevice.getName());
			} else {
				// save all this data to the database
				for (TimedData reading : readings) {
					// Each reading is saved encrypted with the shared AES key and its wrapped
					// copy, then broadcast with the result of saving an unencrypted decoded copy.
					PersistenceUtil.encryptAndSaveReading(context, cipherKey, encryptedKey, targetDevice.getSensorId(), deviceAddress, reading, null,
							reading.timestamp, targetDevice.isUploadDecodedDataEnabled());

					BroadcastNotifier.broadcastReading(context, deviceAddress, reading,
							PersistenceUtil.saveUnencryptedDecodedReading(context, targetDevice.getAddress(), reading.label, reading.timestamp));
				}
				// update the last read time
				deviceManager.updateLastReadingTime(targetDevice, System.currentTimeMillis(), false);
			}

			// send the pending commands to the sensor and collect its responses
			responses = readSensors(targetAdapter, cmdManager, socket, targetDevice);

			// Stores every reply against the sensor id and the message id of the command it
			// answers.
			Iterator<SavedCommandResponse> i = responses.iterator();
			while (i.hasNext()) {
				SavedCommandResponse savedCommand = i.next();

				CommandResponse response = savedCommand.getResponse();
				cmdManager.addCommandResponse(response.getResponseType(), response.getResponse(), response.getDescription(), targetDevice.getSensorId(),
						savedCommand.getMessageId());
			}

			// if we received data or responses, signal the network service that
			// it may have some work to do now, start it if it's not running
			if (((readings != null && readings.size() > 0) || (responses != null && responses.size() > 0))) {
				// NetworkService is started only when this session produced readings or command
				// replies.
				NetworkService.start(context);
			}

			// Checked again after the command exchange, using the current time.
			if (targetDevice.shouldSetTime(System.currentTimeMillis())) {
				setSensorTime(context, targetAdapter, deviceManager, socket, targetDevice);
			}
		} catch (Throwable e) {
			// any failure only ends this poll of the device
			Logger.e(decode(stringTable[55], stringTable[52] - 1, 198), "Polling device failed: " + targetDevice.getAddress() + " " + e);
		} finally {
			// The adapter's close runs before the socket itself is closed.
			if (targetAdapter != null && socket != null) {
				targetAdapter.close(socket);
			}
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					Logger.e(decode(stringTable[55], stringTable[52] - 1, 198), decode(stringTable[308], stringTable[33], 531));
				}
				// DISCONNECTED is broadcast only when CONNECTED was, so listeners always see the
				// two as a pair.
				if (successfulConnect) {
					BroadcastNotifier.broadcastConnectionState(context, targetDevice.getAddress(), BroadcastNotifier.DISCONNECTED);
				}
			}
		}
	}

	/**
	 * Treats the adapter's connect result as whether the time was set: success records the time,
	 * failure queues a diagnostic event with the device address.
	 */
	static void setSensorTime(Context context, DeviceAdapter targetAdapter, DeviceManager deviceManager, BluetoothSocket socket,
			MedicalDevice targetDevice) {
		boolean result = targetAdapter.connect(socket);
		if (result) {
			deviceManager.updateLastSetDateTime(targetDevice, System.currentTimeMillis());
		} else {
			DiagnosticService.addDiagnosticRequest(context, DiagnosticEventType.TIME_SET_ON_SENSOR_FAILED, decode(stringTable[2] - 1,
					stringTable[20], stringTable[349]) + targetDevice.getAddress(), -1L, -1L, -1);
		}
	}

	/**
	 * Every command sent gets a response entry, and a null reply from the sensor is recorded as
	 * FAILED. A sent command is deleted whatever its reply, so it is never sent twice. If sending
	 * throws, the responses so far are returned and unsent commands stay pending.
	 */
	static ArrayList readSensors(DeviceAdapter targetAdapter, CommandsManager cmdManager, BluetoothSocket socket, MedicalDevice device)
			throws Exception {
		ArrayList responses = new ArrayList();

		// Commands are loaded again here rather than reusing the set pollDevice read earlier, so
		// this reflects the database at the moment of sending.
		Set<SavedCommand> commands = cmdManager.getCommands(device.getSensorId());

		if (commands.size() == 0) {
			return responses;
		}

		Logger.v(decode(stringTable[55], stringTable[52] - 1, 198),
				String.format(decode(-stringTable[168], stringTable[108], 185), device.getAddress(), commands.size()));

		Iterator<SavedCommand> iter = commands.iterator();
		while (iter.hasNext()) {
			SavedCommand command = iter.next();
			CommandResponse sensorResponse;
			try {
				sensorResponse = targetAdapter.sendCommandViaSocket(socket, command.getCommand().getCommand(), device.getAddress());
			} catch (Exception e) {
				Logger.e(decode(stringTable[55], stringTable[52] - 1, 198), "Sending command failed: " + e);
				break;
			}

			CommandResponse response = new CommandResponse();
			if (sensorResponse == null) {
				response.setResponseType(ActionResult.FAILED);
				response.setDescription(decode(-stringTable[168], stringTable[4], stringTable[20]));
			} else {
				response.setResponseType(sensorResponse.getResponseType());
				response.setResponse(sensorResponse.getResponse());
			}

			responses.add(new SavedCommandResponse(response, command.getMessageId(), -1L));

			// Deletion comes after the response entry is added to the list, and a send that throws
			// breaks out before this line, so that command stays pending.
			cmdManager.deleteCommand(command.getId());
		}

		return responses;
	}

	/**
	 * Schedule the polling alarm.
	 */
	public static void scheduleRepeating(Context context, long interval) {
		Logger.v(decode(stringTable[55], stringTable[52] - 1, 198), decode(stringTable[2], stringTable[4], stringTable[4] | 12));

		// manager.cancel removes any earlier alarm for the same PendingIntent, so calling this
		// again replaces the interval instead of adding a second alarm.
		AlarmManager manager = (AlarmManager) context.getSystemService(decode(stringTable[81], stringTable[27], stringTable[308]));
		Intent intent = new Intent(decode(stringTable[36], stringTable[82], seed << 1));
		intent.setClass(context, PollingService.class);
		// Request code 0 and an intent with the same action and class give the same PendingIntent
		// as cancelRepeating, so either method can cancel the other's alarm.
		PendingIntent pending = PendingIntent.getService(context, 0, intent, 0);
		manager.cancel(pending);
		// The first trigger time is the current elapsed time, so the first poll comes at once;
		// ELAPSED_REALTIME_WAKEUP wakes the device for it.
		manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), interval, pending);
	}

	/**
	 * Stops future alarms and drops requests still waiting in the queue; requests already taken by
	 * a worker finish normally.
	 */
	public static void cancelRepeating(Context context) {
		Logger.v(decode(stringTable[55], stringTable[52] - 1, 198), decode(stringTable[278], stringTable[73], 320));
		AlarmManager manager = (AlarmManager) context.getSystemService(decode(stringTable[81], stringTable[27], stringTable[308]));
		Intent intent = new Intent(decode(stringTable[36], stringTable[82], seed << 1));
		intent.setClass(context, PollingService.class);
		manager.cancel(PendingIntent.getService(context, 0, intent, 0));
		pollQueue.clear();
	}

	/**
	 * Read by decode below; indexes into this table are also passed as decode arguments throughout
	 * the class.
	 */
	private static final byte stringTable[] = { 104, -109, 25, 34, 32, -2, 1, -2, 6, -6, -19, 19, 14, 5, -12, -5, 3, -54, 22, 45, 0, 7, -14, 10, 7,
			-36, 20, 18, -13, 14, 5, -16, 14, 46, 1, -2, 4, -81, 68, 10, 4, 5, -9, 6, -6, -70, 84, -3, -11, 9, -5, 16, 36, 6, -4, 11, -10, -2, 0, -67,
			74, 12, -14, 14, -16, 20, -10, 7, 0, -77, 74, 6, -77, 48, -12, -3, 20, -14, 0, -54, 56, 2, 15, 2, -1, -2, 11, -19, 0, -67, 85, -10, 5, -7,
			-42, -25, 43, 10, -15, 16, -4, 1, 6, -11, -71, 74, 11, -82, 80, -8, 1, 36, -2, 16, 5, -14, 14, -81, 68, 10, -10, 19, 1, -82, 68, -1, 14,
			1, 2, 6, -83, 67, 4, -68, 74, 6, 6, 2, -18, 14, 7, -10, -7, 20, -14, 0, -41, -25, 32, -2, 1, -2, 6, -6, -19, 19, 14, 5, -12, -5, 3, -54, 42,
			25, 4, -6, -5, 14, -29, 21, 11, -12, -3, 4, -64, 34, 6, -11, 2, 6, -6, -70, 85, -4, -78, 69, 12, 38, 11, -15, 13, 8, -16, 14, 8, -88, 74,
			11, -82, 66, 3, 18, -10, 14, -16, -56, -11, 88, -13, 4, 1, -75, 85, -1, 8, -88, 66, 7, -5, 9, 6, -77, 77, -10, 20, -14, 14, -67, 46, -18,
			-65, 74, 11, -82, 79, 2, 6, -83, 66, 3, 18, -10, 14, -16, 31, 14, -10, 3, 8, -2, 6, -6, -70, 81, 0, -2, 1, -2, 6, -6, -70, 84, -15, 6, -2, 0,
			18, -8, -6, -54, 1, 1, 12, -15, 18, 0, -2, 1, 26, -12, 2, 11, -6, -68, 85, -4, -78, 66, 4, 1, -67, 69, 2, 18, -12, -5, 3, -68, 85, -4,
			-78, 85, -11, -2, -68, 82, 5, -15, 17, -15, 34, -78, 83, -12, -3, 4, 6, 6, -6, -70, 66, 22, -20, 9, 4, -10, 2, 11, -6, -68, 71, 10, 4, -81,
			78, 7, 28, 9, 4, -6, 0, -67, 85, -4, -78, 72, -1, 16, -83, 70, 10, -10, 16, 8, -8, 5, -10, 7, 0, -77, 76, -5, 21, -88, 14, -12, 32, -2, 1,
			-2, 6, -6, -19, 19, 14, 5, -12, -5, 3, -2, 80, -8, -69, 84, -13, 10, 6, -3, 4, -81, 68, 13, -1, 1, -11, 14, -9, 16, -82, 71, 10, 4, -81, 6,
			79, -82, 27, -25, 6, 64, 43, 10, -15, 16, -4, 1, 6, -11, -71, 74, 11, -82, 86, -6, 6, 3, -4, 1, 0, 4, 3, -14, 0, 28, 9, 4, -6, 0, -67, 85,
			-4, -78, 81, 3, -2, -11, 3, 15, 1, -82, 70, 10, -10, 16, 8, -8, 5, -10, 7, 0, -77, 76, -5, 21, -88, 14, -12, 0, -42, 48, -12, -3, 20, -14,
			32, -2, 1, -2, 6, -6, -19, 19, 14, 5, -12, -5, 3, -54, 22, 45, 0, -10, -37, -10, -13, 16, -83, 85, -10, 5, -7, -68, 71, -4, 9, 4, -6, 0, -67,
			71, 10, 4, -81, 52, 19, 10, 6, -3, 4, -81, 34, -18, 18, 3, -10, 6, -6, -70, 81, 0, -2, 1, -2, 6, -6, -70, 84, -15, 6, -2, 0, 18, -8, -6,
			-54, 1, 1, 12, -10, 18, -4, 46, -18, -65, 74, 11, -82, 84, 2, -4, 2, 1, -10, 0, 19, 10, 6, -3, 4, -81, 68, 13, -1, 1, -11, 14, -9, -67, 74,
			11, -82, 79, 2, 6, -83, 84, 3, -4, 1, 0, 4, 3, -14, 0, -53 };

	// rebuilds an obfuscated string from the table
	private static String decode(int length, int start, int offset) {
		// Builds length + 3 bytes: the first is 115 - start, and each further byte adds the next
		// table entry minus 1, starting at index 564 - offset.
		byte chars[] = new byte[length + 3];
		int pos = 0;
		int value = 115 - start;
		int index = 564 - offset;
		do {
			chars[pos] = (byte) value;
			if (pos == chars.length - 1) {
				return new String(chars, 0);
			}
			pos++;
			value = value + stringTable[index++] - 1;
		} while (true);
	}

	/**
	 * Used only in arguments to decode.
	 */
	private static int seed = 146;

	static {
		// Runs once per process when the class loads: creates the 4-slot queue and starts both
		// workers, which then wait in take until onHandleIntent puts requests.
		pollQueue = new ArrayBlockingQueue(4);
		for (int i = 0; i < 2; i++) {
			(new PollingThread(decode(stringTable[2], stringTable[52] - 1, 416) + i)).start();
		}
	}
}
