/*
 * Runs an Android service that finds registered BLE devices, keeps GATT connections to them and
 * passes their events to device-specific adapters. On startup it loads the devices into the static
 * deviceStates map, which is keyed by address. It then scans for devices that must be seen first
 * and opens background connects. A repeating alarm direct-connects always-on devices, each attempt
 * bounded by a 45 s timeout and limited by a retry budget. Each connection's ProxyGattClient
 * forwards callbacks to an adapter on its own handler thread and posts close, reconnect or retry
 * work to the main handler. Queued reads and writes run one at a time on a dispatcher thread.
 */
package com.belsato.vh.ble;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;

import com.belsato.vh.ble.gatt.GattServerManager;
import com.belsato.vh.content.BroadcastNotifier;
import com.belsato.vh.content.ConfigManager;
import com.belsato.vh.content.DeviceAdapterFactory;
import com.belsato.vh.content.DeviceManager;
import com.belsato.vh.content.MedicalDevice;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.content.VirtualHubPreferences;
import com.belsato.vh.content.VirtualHubProvider;
import com.belsato.vh.device.model.SensorState;
import com.belsato.vh.service.NetworkService;
import com.belsato.vh.utility.Logger;
import com.belsato.vh.utility.PersistenceUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.spec.SecretKeySpec;

/**
 * Most state is static so that the static entry points (stop, startIfNotRunning, onReadingReceived
 * and the read and write helpers) and the nested classes can reach it without an instance. A
 * service instance created by a later start reuses the same deviceStates map, and its
 * initialization clears it.
 */
@SuppressWarnings("deprecation")
/*
 * A service, managing Gatt connections and commands for BLE devices
 */
@TargetApi(18)
public class BleService extends Service {
    /**
     * This intent tells the service to connect to the device when it's discovered.
     */
    public static final String ACTION_CONNECT_ON_DISCOVERY =
            "com.belsato.vh.ble.ACTION_CONNECT_ON_DISCOVERY";


	/**
	 * Read only by the ACTION_CONNECT_ON_DISCOVERY branch of onStartCommand. The address must
	 * match a device in devices, or the intent does nothing.
	 */
	public static final String EXTRA_DEVICE_ADDRESS =
			"com.belsato.vh.service.bluetooth.extra.DEVICE_ADDRESS";
	

	/**
	 * True between startLeScan and stopLeScan. startDiscovery and stopDiscovery check it, so a
	 * second start or a second stop does nothing. isScanning and setScanning synchronize on the
	 * service, while startDiscovery and stopDiscovery read and write the field directly.
	 */
	private boolean scanning = false;
	
	/**
	 * since a discovery may result in several devices being discovered,
	 * this flag is set to true as soon as one of them is discovered such that
	 * gatt connection will be done upon discovery completion and not
	 * per device discovery scan.
	 */
	private boolean connectOnDiscovery = false;

	/**
	 * Delay from the end of one scan to the start of the next, used by scheduleDiscovery while
	 * some device still needs discovery. Together with the 5 s timeout, a scan that runs its full
	 * length starts about every 30 s.
	 */
	static long discoveryInterval = 25000; // 25 seconds
	/**
	 * Longest a single LE scan runs: startDiscovery posts stopDiscovery this long after starting.
	 * The scan ends sooner when the scan callback finds that no device still needs discovery.
	 */
	static long discoveryTimeout = 5000; // 5 seconds
	
	/* indicates whether service was started */
	protected static boolean sStarted = false;
	

    /**
     * Looked up in initializeOnMainThread only while it is null, so a value from an earlier
     * service instance is kept across restarts.
     */
    private static BluetoothManager            bluetoothManager;
	/**
	 * Fetched lazily in the same way as bluetoothManager. Scanning, connecting and
	 * connectAlwaysOnDevices all use it, so they assume initialization has reached this point.
	 */
	static BluetoothAdapter              bluetoothAdapter;
    /**
     * The one thread that runs all queued characteristic and descriptor operations. onCreate
     * creates it and onDestroy shuts it down and sets it to null, so the static read and write
     * helpers need a live service.
     */
    static GattRequestDispatcher gattDispatcher;


    /**
     * Handler on a dedicated worker thread. It runs the scan timeout, the rescheduled scans and
     * the devices content observer.
     */
    protected Handler mWorkerHandler;
    /**
     * BLE devices loaded by initializeOnMainThread, each with an entry in deviceStates under its
     * address. findDeviceByAddress, discoveryRequired, startConnect and connectAlwaysOnDevices
     * iterate it, so they depend on initialization having run.
     */
    static Set<MedicalDevice> devices;

	/**
	 * Created in onCreate on the thread that calls it. getHandler returns it, and the close,
	 * reconnect and connect-timeout work is posted here.
	 */
	protected Handler mMainHandler;
    /**
     * Connection state per address, shared by the service, the GATT callbacks and the static stop
     * helpers. Most writers synchronize on the map itself. Lookups assume the address was
     * registered by initializeOnMainThread.
     */
    static HashMap<String, DeviceState> deviceStates = new HashMap<>();

	/**
	 * Set by DevicesObserver when a device change arrives while a session is open. DelayedStopTask
	 * runs on this handler, which uses the observer's thread.
	 */
	private Handler     delayedStopHandler;
	private DelayedStopTask delayedStopTask;
    /**
     * Registered on the devices content URI in onCreate and unregistered in onDestroy.
     */
    private DevicesObserver devicesObserver;

    /**
     * Receives every advertisement seen during a scan. Only addresses already in deviceStates are
     * marked discovered. Each match sets connectOnDiscovery, so stopDiscovery starts the connects
     * once, after the scan ends.
     */
    private BluetoothAdapter.LeScanCallback
			leScanCallback = new BluetoothAdapter.LeScanCallback() {
		
		@Override
		public final void onLeScan(final BluetoothDevice device,
								   final int rssi, 
								   final byte[] scanRecord) {
			DeviceState state; 
					   
			// Advertisements from unknown addresses are ignored. A known address is marked
			// discovered, and both discoveryRequired and the connect checks read that flag.
			if ((state = deviceStates.get(device.getAddress())) != null) {
				state.discovered = true;
				connectOnDiscovery = true;
																	
			}
			// Ends the scan early once nothing is left to find. For example, with two devices that
			// need discovery, the scan stops on the advertisement of the second one instead of
			// running the full 5 s.
			if (!discoveryRequired()) {
				Logger.i ("BleService", "discovered all sensors");
				stopDiscovery();
			}
		}
	};
		
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Bound to the looper of the thread calling onCreate. Every later post made through
		// getHandler runs there.
		mMainHandler = new Handler();

		Logger.i("BleService", "Starting Gatt dispatcher...");
        GattRequestDispatcher dispatcher =
                new GattRequestDispatcher("BleService.GattRequestDispatcher", 100);

        dispatcher.start();
        // Published statically so that writeCharacteristic, the other static helpers and every
        // ProxyGattClient created later all use this instance.
        BleService.gattDispatcher = dispatcher;

        HandlerThread workerThread = new HandlerThread("BleService.WorkerThread", 0);
        workerThread.start();
        // Worker looper shared by the scan timers and the devices observer. onDestroy quits it.
        mWorkerHandler = new Handler(workerThread.getLooper());

		// Because the observer is built on the worker handler, its onChange runs on the worker
		// HandlerThread. DevicesObserver relies on this when it casts the current thread.
		devicesObserver = new DevicesObserver(mWorkerHandler);
		final Uri devices = VirtualHubProvider.getDevicesUri(this);

		// Passing true also reports changes to descendant URIs, so any change below the devices
		// URI triggers onChange.
		getContentResolver().registerContentObserver(devices, true, devicesObserver);
	}
	
	@Override
	public int onStartCommand (Intent intent, 
							   int flags,
			                   int startId) {
		super.onStartCommand(intent, flags, startId);

        // A sticky restart delivers a null intent. The action is then null, and only the
        // first-start branch can act on it.
        String action = intent != null ? intent.getAction() : null;

		// The first start command only runs initialization and ignores the action; later commands
		// dispatch on the action. sStarted is set before the posted initialization has run. If
		// initialization fails, it calls stopSelf and onDestroy clears the flag again.
		if (!sStarted) {
			initializeOnMainThread();
			sStarted = true;
		} else {
			// Sent by the repeating alarm armed in startConnect. The always-on devices are
			// connected on the main handler.
			if ("com.belsato.vh.ble.ACTION_DIRECT_CONNECT".equals(action)) {
	            getHandler().post(new Runnable() {
	                @Override
	                public void run() {
	                    BleService.this.connectAlwaysOnDevices();
	                }
	            });
	        }

			if (ACTION_CONNECT_ON_DISCOVERY.equals(action)) {
	            Logger.i("BleService", "ACTION_CONNECT_ON_DISCOVERY Received");

				// An address that does not match any loaded device leaves device null, and nothing
				// else happens.
				final String address = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
                final MedicalDevice device;

	            if ((device = BleService.findDeviceByAddress(address)) != null) {
	            	Logger.d("BleService", "found 2net device " + address);
	                                        
	                // A short-lived thread runs the connect work. The quitSafely call below lets
	                // the posted task finish before the looper exits.
	                HandlerThread thread = new HandlerThread(
	                        "BleService.DeviceThread." + address);
	                thread.start();
	                Handler handler = new Handler(thread.getLooper());

                    final DeviceManager deviceManager = new DeviceManager(getApplicationContext());

					handler.post(new Runnable() {
                        @Override
                        public void run() {
                            long now = 0;

		                    // Resets the device's last successful disconnect time to 0 before
		                    // connecting.
		                    deviceManager.updateLastSuccessfulDisconnectTime(device, 0, false);

                            BleService.DeviceState deviceState = deviceStates.get(device.getAddress());
                            // Read before autoConnectGatt, which creates a session when none
                            // exists. The earlier value tells whether this call joined a connect
                            // that was already pending.
                            boolean pending = deviceState.session != null;
                            BluetoothGatt gatt = autoConnectGatt(getApplicationContext(), device.getAddress(), device);

                            if (pending) {
                                // A connect is already pending, only refresh its timeout
                                cancelConnectTimeout(device);
                                deviceState.session.timeoutTask = scheduleConnectTimeout(getApplicationContext(), gatt, device);
                            } else {
                                // autoConnectGatt has just stored a session with no timeout task.
                                // It is replaced by a session for the same gatt that carries a 45
                                // s timeout, and cleanUpGatt runs that timeout unless a connect
                                // cancels it first.
                                Runnable task = scheduleConnectTimeout(getApplicationContext(), gatt, device);
                                deviceState.session = new GattSession(gatt, task);

                                // Only a new attempt records the connect attempt time; refreshing
                                // a pending attempt leaves it unchanged.
                                now = System.currentTimeMillis();
                                deviceManager.updateLastConnectAttemptTime(device, now);
                            }
                        }
                    });
                    // quitSafely lets the runnable already posted run first, then ends the thread.
                    thread.quitSafely();
				}
			}
		}
		

		// START_STICKY asks the system to recreate the service after it has been killed, and the
		// restart delivers a null intent.
		return (START_STICKY);
	}

    /**
     * Posted to the main handler. The checks run inside a do/while(false) block: each break skips
     * the remaining checks, leaves canStart false and leads to stopSelf.
     */
    protected void initializeOnMainThread() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                boolean canStart = false;

                do {
                    // The manager and the adapter are fetched only while they are still null, so
                    // values from an earlier instance are reused.
                    if (bluetoothManager == null &&
                            (bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)) == null) {
                        Logger.e("BleService", "Bluetooth Manager not available");
                        break;
                    }

                    if (bluetoothAdapter == null && (bluetoothAdapter =  bluetoothManager.getAdapter()) == null) {
                        Logger.e("BleService", "Bluetooth Adapter not available");
                        break;
                    }

                    // When Bluetooth is off, initialization ends and the service stops instead of
                    // waiting for Bluetooth to come on.
                    if (!bluetoothAdapter.isEnabled()) {
                        Logger.w("BleService", "Bluetooth is OFF");
                        break;
                    }

                    if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                        Logger.e("BleService", "Bluetooth LE is not supported");
                        break;
                    }

                    Context ctx = getApplicationContext();
                    ConfigManager cm = new ConfigManager(ctx);

                    // The hub must be configured active and its stored started preference must
                    // also be set. Either one failing stops the service.
                    if (!cm.isHubActive()) {
                        Logger.i("BleService", "Hub is not active");
                        break;
                    }

                    if (!VirtualHubPreferences.isHubStarted(ctx)) {
                        Logger.i("BleService", "Hub is in stopped state");
                        break;
                    }

                    // The device list is reloaded on every initialization. A null or empty result
                    // stops the service.
                    devices = new DeviceManager(BleService.this).findAllBleDevices();

                    if (devices == null || devices.size() == 0) {
                        Logger.i("BleService", "No Ble device was found. stopping...");
                        break;
                    }

                    // Clearing drops any sessions left from an earlier run. Each loaded device
                    // then gets a fresh state: not discovered, no session, and retryCount at its
                    // field initializer of 0.
                    deviceStates.clear();

                    for (MedicalDevice device : devices) {
                        DeviceState state = new DeviceState(0, null);

                        deviceStates.put(device.getAddress(), state);
                    }

                    canStart = true;
                } while (false);

                // A GATT server that fails to start is only logged; discovery and the connects
                // still go ahead.
                if (canStart) {
                    GattServerManager gsm = GattServerManager.getInstance(getApplicationContext());

                    if (gsm != null) {
                        if (!gsm.startServer((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE))) {
                            Logger.e("BleService", "Gatt Server could not be initialized");
                        }
                    } else
                        Logger.e("BleService", "BLE Central role is not supported on this device");

                    // Scanning starts only if some device that needs discovery has never been
                    // seen. startConnect runs straight away for the rest.
                    if (discoveryRequired())
                        startDiscovery();

                    startConnect();
                } else {
                    stopSelf();
                }
            }
        });
    }

	/**
	 * Resets connectOnDiscovery for the new scan and posts a stopDiscovery after discoveryTimeout
	 * on the worker thread. If the scan has already ended early, that posted stop finds scanning
	 * false and returns.
	 */
	protected void startDiscovery() {
		if (scanning)
			return;
		
		connectOnDiscovery = false;
		bluetoothAdapter.startLeScan(leScanCallback);
		scanning = true;
		
		mWorkerHandler.postDelayed(
				new Runnable() {
			
			@Override
			public final void run() {
				stopDiscovery();
			}
		}, 
		BleService.discoveryTimeout);
	}
	
	/**
	 * After stopping the scan, it posts startConnect on the main handler if the scan found any
	 * known device. It schedules another scan while discovery is still needed.
	 */
	protected void stopDiscovery() {
		if (!scanning)
			return;
	
		bluetoothAdapter.stopLeScan(leScanCallback);
		scanning = false;

        // onDestroy calls this after clearing sStarted, so once the service is stopped it only
        // stops the scan, with no connects and no new scans.
        if (!sStarted)
            return;

        if (connectOnDiscovery)
			getHandler().post(new Runnable() {
				
				@Override
				public final void run() {
					startConnect();					
				}
			});
		
		if (discoveryRequired()) {
			scheduleDiscovery();
		} else {
			Logger.i("BleService", "discovered all sensors");
		}
	}
	
	/**
	 * Synchronized accessors for the scanning flag.
	 */
	public synchronized boolean isScanning() {
		return scanning;
	}

	public synchronized void setScanning(boolean scanning) {
		this.scanning = scanning;
	}

	/**
	 * True while some device that requires discovery has a last seen time of 0 and has not yet
	 * been discovered in this run. For example, device A needs discovery, has never been seen and
	 * is not discovered, and device B needs no discovery: the result is true. Once A is
	 * discovered, or if A had been seen before, the result is false.
	 */
	protected boolean discoveryRequired() {
		for (MedicalDevice device : devices) {
			if (device.requiresDiscovery() &&
					device.getLastSeenTime() == 0) {
                DeviceState state = deviceStates.get(device.getAddress());
                if (!state.discovered)
                    return true;
            }
		}

		return false;
	}
	
	/**
	 * The next scan runs after discoveryInterval on the worker thread. Clearing the worker handler
	 * in onDestroy drops it.
	 */
	protected void scheduleDiscovery() {
		mWorkerHandler.postDelayed(
				new Runnable() {
			
			@Override
			public final void run() {
				// perform another discovery scan
				startDiscovery();
			}
		}, 
		BleService.discoveryInterval);
	}

    /**
     * Starts background (autoConnect) GATT connects for the devices that are not always-on, then
     * arms a repeating alarm for the always-on ones.
     */
    protected void startConnect() {
        if (!sStarted) {
            Logger.i("BleService", "Core is stopped - not connecting");
            return;
        }

        Context context = getApplicationContext();

        // autoConnectGatt takes the same lock again while it is held here. Java monitors are
        // reentrant, so the nested lock does not block.
        synchronized (deviceStates) {
            for (MedicalDevice device : devices) {
                // A device qualifies when it is not always-on, has no session, and either needs no
                // discovery, has been seen before, or was discovered in this run.
                DeviceState state = deviceStates.get(device.getAddress());

                // Check if we need to connect to this device
                if (!device.isAlwaysOn() &&
                        (!device.requiresDiscovery() || device.getLastSeenTime() != 0 || state.discovered) &&
                        state.session == null ) { // Gatt connection needs to be created
                    autoConnectGatt(context, device.getAddress(), device);
                }
            }
        }

        // Timer for connecting to devices
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Request code 0 with FLAG_UPDATE_CURRENT matches the same PendingIntent on every call, so
        // a repeated startConnect replaces the alarm rather than adding one. onDestroy builds an
        // identical intent to cancel it.
        PendingIntent pi = PendingIntent.getService(
                this, 0, new Intent("com.belsato.vh.ble.ACTION_DIRECT_CONNECT", null, this, getClass()),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The first delivery is due immediately and later ones about every 300000 ms (5 minutes),
        // waking the device. Each delivery reaches onStartCommand as ACTION_DIRECT_CONNECT.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
                300000L, pi);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();

        // Cleared first, so any work that checks sStarted (stopDiscovery, startConnect,
        // autoConnectGatt and the reconnect after cleanup) stops acting.
        sStarted = false;

		// Drops pending main-handler tasks, including connect timeouts and delayed reconnects.
		getHandler().removeCallbacksAndMessages(null);
		mWorkerHandler.removeCallbacksAndMessages(null);
        mWorkerHandler.getLooper().quitSafely();

        getContentResolver().unregisterContentObserver(devicesObserver);

        GattServerManager gsm = GattServerManager.getInstance(getApplicationContext());

        if (gsm != null)
            gsm.stopServer();

        // sStarted is already false, so this only stops an active scan.
        stopDiscovery();

        // Closes every remaining session directly. No reconnect follows, because that work would
        // need the main handler that was just cleared.
        stopAllConnectedGattClients();

		long threadId = Thread.currentThread().getId();

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getService(
                this, 0, new Intent("com.belsato.vh.ble.ACTION_DIRECT_CONNECT", null, this, getClass()),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancels the repeating ACTION_DIRECT_CONNECT alarm armed by startConnect.
        am.cancel(pi);

        // Shutting down clears the shared queue and ends the dispatcher loop.
        if (gattDispatcher != null)
            gattDispatcher.shutdown();

        gattDispatcher = null;
	}

    /**
     * Opens a background GATT connection (autoConnect true) unless the address already has a
     * session; in that case the pending gatt is returned. Returns null once the service is
     * stopped. A new connect sets shouldReconnect, copies the device's cool off time, clears
     * timedOut and stores a session with no timeout task.
     */
    final BluetoothGatt autoConnectGatt(final Context context,
									 final String address,
									 final MedicalDevice device) {
        if (!sStarted) {
            Logger.i("BleService", "Core is stopped -- not connecting");

            return (null);
        }

        synchronized (deviceStates) {
            DeviceState state = deviceStates.get(address);

            if (state.session != null) {
                Logger.i("BleService", "auto connect is already pending for " + address);
                return state.session.gatt;
            }

            ProxyGattClient gattClient = createProxyGattClient(context, device);

            BluetoothDevice bd = bluetoothAdapter.getRemoteDevice(address);
            // With autoConnect true, the stack waits for the device with no time limit.
            // connectGatt returns before any callback arrives.
            BluetoothGatt gatt = bd.connectGatt(context, true, gattClient);

            // Marks this connection for re-establishing after cleanup, whereas connectDevice
            // clears the flag.
            state.shouldReconnect = true;
            state.coolOffTime = device.getCoolOffTime();
            state.timedOut = false;
            state.session = new GattSession(gatt, null);

            return (gatt);
        }
    }

    /**
     * Overridable factory. Each connect gets its own ProxyGattClient, sharing the current
     * dispatcher.
     */
    protected ProxyGattClient createProxyGattClient(Context context, MedicalDevice device) {
        return new ProxyGattClient(context, device, gattDispatcher);
    }

    /**
     * Closes without disconnecting, for a link that is already down. The close path can then
     * schedule a reconnect.
     */
    public void closeOnMainThread(final Context context, final BluetoothGatt gatt) {
        Runnable task = new Runnable() {

            @Override
            public final void run() {
                cleanUpGattClient(context, gatt, false, true);
            }
        };

        getHandler().post(task);
    }

    /**
     * Either reconnects this GATT connection, keeping its session, or closes it
     * and clears the session, depending on whether the device should reconnect.
     */
    final void closeOrReconnectGatt(final BluetoothGatt gatt) {
        Runnable task = new Runnable() {

            @Override
            public final void run() {
                synchronized (deviceStates) {
                    // Runs on the main handler. The device's address must be in deviceStates.
                    final DeviceState state = deviceStates.get(gatt.getDevice().getAddress());

                    // Cleared only when closing. A reconnecting gatt stays held in
                    // deviceStates.
                    if (state.shouldReconnect) {
                        // Waiting for the device again, so stop() closes it
                        if (state.session != null)
                            state.session.linkUp = false;
                        // Reuses the same gatt object; the session and any timeout task in it stay
                        // as they are.
                        gatt.connect();
                    } else {
                        // A close made here skips cleanUpGattClient, so the queue purge and the
                        // delayed reconnect do not happen.
                        gatt.close();
                        state.session = null;
                    }

                }
            }
        };

        getHandler().post(task);
    }

    /**
     * Disconnect and close on the main handler, used after a repeated connect failure.
     */
    final void closeGattOnMainThread(final Context context, final BluetoothGatt gatt) {
        Runnable task = new Runnable() {

            @Override
            public final void run() {
                cleanUpGattClient(context, gatt, true, true);
            }
        };

        getHandler().post(task);
    }

    /**
     * Disconnects only. The close is left to the disconnect callback, which for any status other
     * than 133 posts closeOnMainThread.
     */
    final void disconnectGattOnMainThread(final Context context, final BluetoothGatt gatt) {
        Runnable task = new Runnable() {

            @Override
            public final void run() {
                cleanUpGattClient(context, gatt, true, false);
            }
        };

        getHandler().post(task);
    }

    /**
     * This method will disconnect and close a GATT connection
     */
    final void cleanUpGatt(final Context context, final BluetoothGatt gatt) {
        // Runs synchronously on the caller's thread; the connect timeout calls it on the main
        // handler.
        cleanUpGattClient(context, gatt, true, true);
    }

    /**
     * This method will disconnect and/or close a GATT connection.
     * After a close, the device is reconnected after its cool off time if it should reconnect.
     */
    protected void cleanUpGattClient(final Context context, BluetoothGatt gatt, boolean disconnect, boolean close) {
        BluetoothDevice device = gatt.getDevice();
        final String address = device.getAddress();
        long threadId = Thread.currentThread().getId();

        // Only the disconnect and close calls depend on the flags; with neither set, nothing
        // happens.
        if (disconnect)
            gatt.disconnect();

        // This can be called directly or following GATT disconnect
        if (close) {
            // After the close, queued operations for this gatt are removed so the dispatcher does
            // not issue them on a closed object.
            gatt.close();

            // The purge is skipped once onDestroy has set the dispatcher to null.
            if (gattDispatcher != null)
                GattRequestDispatcher.removeOperationsFor(gatt);

            DeviceState state;

            synchronized (deviceStates) {
                // The session is cleared under the lock, so autoConnectGatt and the connect checks
                // see the device as free.
                state = deviceStates.get(address);

                state.session = null;
            }

            // Only connections flagged shouldReconnect come back (autoConnectGatt sets the flag,
            // connectDevice clears it), and only while the service is running.
            if (state.shouldReconnect && sStarted) {

                if (!isReconnectAfterCleanupNeeded())
                    return;

                // Delayed by the cool off time copied when the connect was made. The device is
                // looked up again by address through DeviceManager when the task runs, and
                // autoConnectGatt rechecks sStarted and any existing session.
                getHandler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                autoConnectGatt(context, address, new DeviceManager(context).findByAddress(address));
                            }
                        },
                        state.coolOffTime);
            }
        }
    }

    /**
     * Subclass hook. Here every cleanup of a reconnecting device goes on to schedule the
     * reconnect.
     */
    protected boolean isReconnectAfterCleanupNeeded() {
        return true;
    }

    /**
     * This method will go through all connected devices and will issue a disconnect/close request
     * DO NOT CALL THIS METHOD WITHOUT GOOD REASON
     */
    protected void stopAllConnectedGattClients() {
        // The tag carries the current thread's name and id, so log lines from different callers
        // can be told apart.
        String tag = "BleService." +
                Thread.currentThread().getName() +
                "_" +
                Thread.currentThread().getId();


        // Iterates without the deviceStates lock. Each session is disconnected and closed
        // directly, and it is cleared whether or not the close succeeded.
        for (Map.Entry<String, DeviceState> e : deviceStates.entrySet()) {
            DeviceState state = e.getValue();

            if (state.session != null) {

                try {
                    if (state.session.gatt != null) {
                        state.session.gatt.disconnect();
                        state.session.gatt.close();
                        // No disconnect callback follows the close, so the link's handler thread is quit here.
                        if (state.callbackHandler != null)
                            state.callbackHandler.getLooper().quitSafely();
                    } else {
                        Logger.w (tag, "session was found but no Gatt client, possible Gatt client leak.");
                    }
                } catch (Exception ex) {
                    Logger.w(tag, "failed to close Gatt for " + state.session.gatt.getDevice().getAddress(), ex);

                }
            } else {
                Logger.i(tag, "no active session was found for " + e.getKey());
            }

            // Terminate this session
            state.session = null;
        }
    }

	/**
	 * Reruns every 15 s while any session is open on an enabled adapter. Once none remains, it
	 * stops the service and sets a one-shot alarm that restarts it 2 s later. When the adapter is
	 * missing or off, sessions are torn down first, so the stop happens in the same run.
	 */
	final class DelayedStopTask implements Runnable {

		private BleService service;

		public DelayedStopTask() {
			this.service = BleService.this;
		}

		@Override
		public final void run() {
			boolean hasSession = false;

			BluetoothAdapter bla;

			if ((bla = BluetoothAdapter.getDefaultAdapter()) == null) {
				// disconnectAll clears every session at once. Later loop iterations therefore find
				// no session and skip it.
				for (DeviceState state : deviceStates.values()) {
					if (state.session != null) {
						disconnectAll(service.getApplicationContext());
					}
				}

			} else {
				if (!bla.isEnabled()) {
					for (DeviceState state : deviceStates.values()) {
						if (state.session != null)
							disconnectAll(service.getApplicationContext());
					}
				} else {
					for (DeviceState state : deviceStates.values()) {
						if (state.session != null) {
							hasSession = true;
							break;
						}
					}
				}
			}

			if (hasSession) {
				if (service.delayedStopHandler != null) {
					try {
						Logger.i("BleService", "scheduleDelayedStop");

						// Removing before posting keeps at most one pending run of the current
						// task on this handler.
						service.delayedStopHandler.removeCallbacks(service.delayedStopTask);
						service.delayedStopHandler.postDelayed(
								service.delayedStopTask,
								15000L);
					} catch (IllegalStateException isex) {
						Logger.e("BleService", "Exception scheduleDelayedStop", isex);
					}
				} else {
					Logger.e("BleService", "mHandler == null");
				}

			} else {
				// Stops everything and reschedules

				BleService.stop(service.getApplicationContext());

				Logger.i("BleService", "Scheduling Ble service...");
				AlarmManager am = (AlarmManager) service.getSystemService(
						Context.ALARM_SERVICE);
				// getBleServiceIntent picks the service class by SDK level, so the restart targets
				// the same class that stop stopped.
				Intent pollIntent = BleService.getBleServiceIntent(service.getApplicationContext());
				PendingIntent pi = PendingIntent.getService(
						service,
						0,
						pollIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				// A one-shot alarm for 2000 ms after now. Its start command runs the first-start
				// initialization, which reloads the devices.
				am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						SystemClock.elapsedRealtime() +
								2000L,
						pi);
			}
		}
	}

	/**
	 * Reacts to any change in the stored device records. When sessions are open on an enabled
	 * adapter, it defers the stop through DelayedStopTask. Otherwise it stops the service at once
	 * and schedules a restart 2 s later, which rebuilds devices and deviceStates from storage.
	 */
	final class DevicesObserver extends ContentObserver {
        private BleService service;

		public DevicesObserver(Handler handler) {
			super(handler);

			service = BleService.this;
		}

		@Override
		public final void onChange(boolean selfChange) {
			super.onChange(selfChange);
			boolean hasSession = false;

			BluetoothAdapter bla;

			if ((bla = BluetoothAdapter.getDefaultAdapter()) == null) {
				for (DeviceState state : deviceStates.values()) {
					if (state.session != null) {
                        disconnectAll(service.getApplicationContext());
                    }
				}

			} else {
				if (!bla.isEnabled()) {
					for (DeviceState state : deviceStates.values()) {
						if (state.session != null)
                            disconnectAll(service.getApplicationContext());
					}
				} else {
					for (DeviceState state : deviceStates.values()) {
						if (state.session != null) {
							hasSession = true;
							break;
						}
					}
				}
			}

			if (hasSession) {
				// The cast holds because the observer was built on mWorkerHandler, so the delayed
				// stop runs on the worker looper.
				HandlerThread thread = (HandlerThread) Thread.currentThread();

				service.delayedStopHandler = new Handler(thread.getLooper());

				// A new task instance is stored on every change that finds open sessions;
				// DelayedStopTask later reposts whichever instance is stored.
				service.delayedStopTask = new DelayedStopTask();

				if (service.delayedStopHandler != null) {
					try {
						Logger.i("BleService", "scheduleDelayedStop");

						service.delayedStopHandler.removeCallbacks(service.delayedStopTask);
						service.delayedStopHandler.postDelayed(
								service.delayedStopTask,
								15000L);
					} catch (IllegalStateException isex) {
						Logger.e("BleService", "Exception scheduleDelayedStop", isex);
					}
				} else {
					Logger.e("BleService", "mHandler == null");
				}

			} else {
				// Stops everything and reschedules

				BleService.stop(service.getApplicationContext());

				Logger.i("BleService", "Scheduling Ble service...");
				AlarmManager am = (AlarmManager) service.getSystemService(
						Context.ALARM_SERVICE);
				Intent pollIntent = BleService.getBleServiceIntent(service.getApplicationContext());
				PendingIntent pi = PendingIntent.getService(
						service,
						0,
						pollIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						SystemClock.elapsedRealtime() +
								2000L,
						pi);
			}
		}
	}

    /**
     * Runs GATT operations one at a time. A single thread takes operations from a bounded queue,
     * issues each one, and waits up to 3 s for its callback to count the latch down before issuing
     * the next. At most one queued operation is therefore in flight across all connections.
     */
    static final class GattRequestDispatcher extends Thread {
        /**
         * Cleared by shutdown. The loop checks it after each operation or interrupt.
         */
        private boolean running = true;
        /**
         * Static and shared by every dispatcher instance. It holds at most 100 operations; put
         * blocks the caller while it is full.
         */
        private static ArrayBlockingQueue queue =
                new ArrayBlockingQueue(100);

        /**
         * Replaced for each operation. It is volatile so the callback thread sees the latch of the
         * current operation.
         */
        private volatile CountDownLatch latch;

        public GattRequestDispatcher(String name, int priority) {
            super(name);
        }

        /**
         * Drops queued operations, releases a wait in progress, stops the loop and interrupts a
         * blocking take.
         */
        public final void shutdown() {
            queue.clear();

            if (latch != null)
                latch.countDown();


            running = false;

            interrupt();
        }

        @Override
        public final void run() {
            while (running) {
                try {
                    Logger.d(getName(), "Waiting for next task...");

                    // Blocks until an operation is queued, or until shutdown interrupts the
                    // thread.
                    GattOperation data = (GattOperation) queue.take();

                    // Created before the operation is issued, so its callback always finds it.
                    latch = new CountDownLatch(1);

                    BluetoothGatt gatt = data.gatt;

                    // The call only issues the request; its result arrives later in a
                    // ProxyGattClient callback, which calls onOperationComplete.
                    switch (data.type) {
                        case READ_CHAR:
                            gatt.readCharacteristic(data.characteristic);

                            break;

                        case READ_DESC:
                            gatt.readDescriptor(data.descriptor);
                            break;

                        case WRITE_CHAR:
                            gatt.writeCharacteristic(data.characteristic);
                            break;

                        case WRITE_DESC:
                            gatt.writeDescriptor(data.descriptor);
                            break;
                        default:
                            Logger.w("BleService", "Invalid operation");
                            break;
                    }

                    // Wait for the operation's callback, at most 3 seconds
                    // Blocks until a read or write callback counts the latch down, or 3 s pass,
                    // before the next operation is taken.
                    latch.await(3, TimeUnit.SECONDS);

                } catch (InterruptedException e) {
                }
            }

            // Reached only after shutdown has cleared running.
            Logger.i(getName(), "dispatcher thread exited");
        }

        /**
         * Queues a characteristic write. Returns true once it is queued, and false only if the
         * caller is interrupted while waiting for room.
         */
        final synchronized boolean enqueueWrite(BluetoothGatt gatt,
                                                BluetoothGattCharacteristic characteristic) {
            try {
                queue.put(
                        new GattOperation(
                                GattOperation.OperationType.WRITE_CHAR,
                                gatt,
                                characteristic));
                return (true);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                return (false);
            }
        }

        /**
         * Same contract as enqueueWrite, for a characteristic read.
         */
        final synchronized boolean enqueueRead(BluetoothGatt gatt,
                                               BluetoothGattCharacteristic characteristic) {
            try {
                queue.put(new GattOperation(
                        GattOperation.OperationType.READ_CHAR,
                        gatt,
                        characteristic));
                return (true);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                return (false);
            }
        }

        /**
         * Same contract as enqueueWrite, for a descriptor write.
         */
        final synchronized boolean enqueueDescriptorWrite(BluetoothGatt gatt,
                                                          BluetoothGattDescriptor descriptor) {
            try {
                queue.put(new GattOperation(
                        GattOperation.OperationType.WRITE_DESC,
                        gatt,
                        descriptor));
                return (true);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                return (false);
            }
        }

        /**
         * Removes every queued operation whose gatt equals the given one. An operation the
         * dispatcher thread has already taken is not affected.
         */
        static void removeOperationsFor(BluetoothGatt gatt) {
            Iterator iterator = queue.iterator();
            GattOperation operation;

            while (iterator.hasNext()) {
                operation = (GattOperation) iterator.next();

                if (operation.gatt.equals(gatt))
                    iterator.remove();
            }
        }

        /**
         * Releases the dispatcher's wait, so the next operation starts without waiting out the 3 s
         * limit.
         */
        final synchronized void onOperationComplete() {
            latch.countDown();
        }
    }

    /**
     * One queued request: the gatt, the operation type, and either a characteristic or a
     * descriptor, with the other left null.
     */
    final static class GattOperation {

        enum OperationType {
            READ_DESC,
            WRITE_DESC,
            READ_CHAR,
            WRITE_CHAR
        }

        BluetoothGatt gatt;
        BluetoothGattCharacteristic characteristic;
        BluetoothGattDescriptor descriptor;
        OperationType type;

        GattOperation(OperationType type, BluetoothGatt gatt,
                      BluetoothGattCharacteristic characteristic) {

            // Characteristic types require a characteristic. A null one is rejected with
            // ExceptionInInitializerError, an Error subclass, so catch blocks for Exception do not
            // catch it.
            if ((type == OperationType.READ_CHAR || type == OperationType.WRITE_CHAR) && characteristic == null){
                throw new ExceptionInInitializerError("characteristic is NULL");
            }

            this.gatt = gatt;
            this.characteristic = characteristic;
            this.descriptor = null;
            this.type = type;
        }

        GattOperation(OperationType type, BluetoothGatt gatt,
                      BluetoothGattDescriptor descriptor) {

            // Descriptor types require a descriptor, rejected in the same way.
            if ((type == OperationType.WRITE_DESC || type == OperationType.READ_DESC) && descriptor == null){
                throw new ExceptionInInitializerError("descriptor is NULL");
            }

            this.gatt = gatt;
            this.characteristic = null;
            this.descriptor = descriptor;
            this.type = type;
        }

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();

            sb.append ("[" + gatt.getDevice().getAddress() + "]");
            sb.append(" ");
            sb.append(type);
            sb.append(" ");

            if (type == OperationType.WRITE_CHAR || type == OperationType.READ_CHAR)
                sb.append (characteristic.getUuid() + " ");

            if (type == OperationType.WRITE_DESC || type == OperationType.READ_DESC)
                sb.append (descriptor.getUuid() + " ");

            return (sb.toString());
        }
    }


    /**
     * The callback passed to each connectGatt call. It handles the connection bookkeeping itself
     * (deviceStates, timeouts, timestamps and broadcasts) and forwards events to a device-specific
     * BaseGattClient on a per-link handler thread, so adapter code runs off the Bluetooth callback
     * thread. Its read and write callbacks also release the dispatcher.
     */
    @TargetApi(18)
    class ProxyGattClient extends BluetoothGattCallback {

        /**
         * The adapter created on each successful connect from the device's adapter class name.
         */
        BaseGattClient gattClient;
        private GattRequestDispatcher dispatcher;
        DeviceManager    deviceManager;
        Context          context;
        MedicalDevice    device;

        private HashMap<String, BluetoothGattCallback> callbacks = new HashMap<String, BluetoothGattCallback>();
        /**
         * Handler of the thread created for the current link. It is null before the first connect
         * and after a disconnect.
         */
        private Handler callbackHandler;

        /**
         * Set once a disconnect leads to a close. A later connected callback for this gatt is then
         * ignored.
         */
        boolean closing = false;

        public ProxyGattClient(Context context, MedicalDevice device,
                               GattRequestDispatcher dispatcher) {
            this.context       = context;
            this.device        = device;
            this.dispatcher    = dispatcher;

            this.deviceManager = new DeviceManager(context);
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            Logger.i("ProxyGattClient", "onConnectionStateChange [" + gatt.getDevice() + "] status: " + status + " state: " + newState);

            super.onConnectionStateChange(gatt, status, newState);

            // Taken once, so every timestamp written for this event uses the same time.
            final long now = System.currentTimeMillis();

            // Only a successful connect sets up forwarding. Every other combination falls through
            // to the checks below.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothGatt.STATE_CONNECTED) {
                if (closing) {
                    Logger.w ("ProxyGattClient", "!!! Some sort of reconnect is happening while we are already closing. Ignore... !!!");
                    return;
                }

                synchronized (BleService.deviceStates) {
                    final DeviceState state = BleService.deviceStates.get(device.getAddress());
                    // A successful connect resets the retry budget. Setting linkUp makes stop wait
                    // for this session instead of closing it at once.
                    state.retryCount = 0;
                    if (state.session != null)
                        state.session.linkUp = true;
                }

                // Stops the 45 s connect timeout, which would otherwise tear down a working link.
                cancelConnectTimeout(device);

                // A thread left from an earlier connect of this proxy is quit before a new one is
                // created.
                if (callbackHandler != null) {
                    callbackHandler.getLooper().quitSafely();

                    callbackHandler = null;
                }

                // A fresh adapter for each link. createAdapterClient returns null when the factory
                // result is not a BaseGattClient.
                gattClient = createAdapterClient(context, device);

                final String address = gatt.getDevice().getAddress();


                HandlerThread thread = new HandlerThread(
                        "BleService.DeviceThread." + address);
                thread.start();
                callbackHandler = new Handler(thread.getLooper());
                // Stored in deviceStates so that stopAllConnectedGattClients and disconnectAll can
                // quit it, since a direct close gets no disconnect callback here.
                BleService.deviceStates.get(address).callbackHandler = callbackHandler;

                // The two tasks run in order on one thread, so the adapter sees the connect before
                // the last seen time is written.
                callbackHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        gattClient.onConnectionStateChange(gatt, status, newState);
                    }
                });

                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deviceManager.updateLastSeenTime(device, now, false);
                    }
                });

                BroadcastNotifier.broadcastConnectionState(context, gatt.getDevice().getAddress(), BroadcastNotifier.CONNECTED);
                return;
            }

            // A disconnect is forwarded only if this proxy saw a connect; without one, only the
            // error handling below runs.
            if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                if (callbackHandler != null) {
                    callbackHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            gattClient.onConnectionStateChange(gatt, status, newState);
                        }
                    });

                    // A disconnect with GATT_SUCCESS is recorded as a successful disconnect; any
                    // other status is recorded as unsuccessful.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        callbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                deviceManager.updateLastSuccessfulDisconnectTime(device, now, false);
                            }
                        });
                    } else {
                        callbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                deviceManager.updateLastUnsuccessfulDisconnectTime(device, now, false);
                            }
                        });
                    }

                    // quitSafely lets the tasks just posted run before the thread ends.
                    callbackHandler.getLooper().quitSafely();

                    callbackHandler = null;

                    BroadcastNotifier.broadcastConnectionState(context, gatt.getDevice().getAddress(), BroadcastNotifier.DISCONNECTED);
                } else {
                    Logger.w("ProxyGattClient", "!!!GATT disconnected without being connected. !!![" + gatt.getDevice() + "]");
                }

                handleConnectionError(gatt, status, newState);
                return;
            }

            // Other states, including a failed connect, go to the same handling.
            handleConnectionError(gatt, status, newState);
        }

        /**
         * Decides between retrying and closing. A disconnect with status 133, or a non-disconnect
         * event with an error status, counts as a failed connect. Any other disconnect marks this
         * proxy closing and closes the gatt. A success status without a disconnect does nothing.
         * For example, status 133 with STATE_DISCONNECTED goes to handleConnectFailure, while any
         * other status with STATE_DISCONNECTED goes to closeOnMainThread.
         */
        protected void handleConnectionError(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                // Status 133 (GATT_ERROR) is handled as a failed connect attempt
                if (status == 133) {
                    handleConnectFailure(gatt);
                } else {
                    closing = true;
                    BleService.this.closeOnMainThread (context, gatt);
                }
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                handleConnectFailure(gatt);
                // A failed connect that is not a disconnect is also broadcast as DISCONNECTED, so
                // listeners do not wait for a link.
                BroadcastNotifier.broadcastConnectionState(context, gatt.getDevice().getAddress(), BroadcastNotifier.DISCONNECTED);
            }
        }

        /**
         * Counts the failure against retryCount and cancels the connect timeout. The first failure
         * since autoConnectGatt last cleared timedOut sets the flag, then reconnects or closes the
         * same gatt depending on shouldReconnect. A later failure disconnects and closes, and
         * cleanUpGattClient may still schedule a delayed reconnect.
         */
        private void handleConnectFailure(BluetoothGatt gatt) {
            synchronized (BleService.deviceStates) {
                DeviceState state = BleService.deviceStates.get(device.getAddress());

                // Lowers the budget that shouldConnectNow checks. For example, 4 after a
                // qualifying check becomes 3, and the alarm keeps retrying until it reaches 0.
                state.retryCount--;

                cancelConnectTimeout(device);

                // On the first failure the same gatt is reconnected or closed. A second failure,
                // before autoConnectGatt clears timedOut, does a full disconnect and close.
                if (state.timedOut) {
                    Logger.i("ProxyGattClient", "GATT connect attempt failed, disconnecting and closing");

                    BleService.this.closeGattOnMainThread(context, gatt);
                } else {
                    Logger.i("ProxyGattClient", "GATT direct connect timed out, " + (state.shouldReconnect ? "reconnecting" : "closing"));

                    state.timedOut = true;
                    BleService.this.closeOrReconnectGatt(gatt);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The characteristic's fields are read on the callback thread and passed to the
            // adapter, which receives notifications through onDataRead. callbackHandler is only
            // set once the link has connected.
            super.onCharacteristicChanged(gatt, characteristic);

            final UUID uuid = characteristic.getUuid();
            final byte[] value = characteristic.getValue();
            final int properties = characteristic.getProperties();
            final int permissions = characteristic.getPermissions();
            final List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();

            callbackHandler.post(new Runnable() {
                @Override
                public final void run() {
                    gattClient.onDataRead (gatt, uuid, value, properties, permissions, descriptors);
                }
            });
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            final UUID uuid = characteristic.getUuid();
            final byte[] value = characteristic.getValue();
            final int properties = characteristic.getProperties();
            final int permissions = characteristic.getPermissions();
            final List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();

            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    gattClient.onCharacteristicRead(gatt, uuid, value, properties, permissions, descriptors, status);
                }
            });

            // Enqueue next pending request
            this.dispatcher.onOperationComplete();
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            final UUID uuid = characteristic.getUuid();
            final byte[] value = characteristic.getValue();
            final int properties = characteristic.getProperties();
            final int permissions = characteristic.getPermissions();
            final List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();

            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    gattClient.onCharacteristicWrite(gatt, uuid, value, properties, permissions, descriptors, status);
                }
            });

            // Enqueue next pending request
            this.dispatcher.onOperationComplete();
        }

        @Override
        public void onDescriptorRead(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            super.onDescriptorRead(gatt, descriptor, status);

            final UUID uuid = descriptor.getUuid();
            final byte[] value = descriptor.getValue();
            final int permissions = descriptor.getPermissions();
            final UUID cuuid = descriptor.getCharacteristic().getUuid();

            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                }
            });

            // Enqueue next pending request
            this.dispatcher.onOperationComplete();
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            final UUID uuid = descriptor.getUuid();
            final byte[] value = descriptor.getValue();
            final int permissions = descriptor.getPermissions();
            final UUID cuuid = descriptor.getCharacteristic().getUuid();

            callbackHandler.post(new Runnable() {
                @Override
                public final void run() {
                    gattClient.onNotify(gatt, uuid, value, permissions, cuuid, status);
                }
            });

            // Enqueue next pending request
            this.dispatcher.onOperationComplete();
        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);

            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);

            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            super.onServicesDiscovered(gatt, status);

            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    gattClient.onConnected(gatt, status);
                }
            });
        }
    }

	/**
	 * Runs for each ACTION_DIRECT_CONNECT alarm on the main handler. The round is skipped while
	 * Bluetooth is off, while the adapter is in classic discovery, or while the service is
	 * stopped. Otherwise each always-on device without a session, and eligible under the same
	 * discovery rule as startConnect, goes to connectDevice.
	 */
	final void connectAlwaysOnDevices() {
		if (!bluetoothAdapter.isEnabled()) { // If BT is off, bail
			Logger.w("BleService", "Bluetooth is OFF -- not connecting");
			return;
		} else if (bluetoothAdapter.isDiscovering()) { // if discovering then we are not ready
			Logger.w("BleService", "Bluetooth is DISCOVERING -- not connecting");
			return;
		} else if (!sStarted) {
			Logger.i("BleService", "Core is stopped -- not connecting");
			return;
		}

        synchronized (deviceStates) {
            for (MedicalDevice device : devices) {
                DeviceState state = deviceStates.get(device.getAddress());

                if (device.isAlwaysOn() && // This device will be connected periodically
                        (!device.requiresDiscovery() || device.getLastSeenTime() != 0 || state.discovered) &&
                        state.session == null) { // Gatt connection needs to be created
                    connectDevice(device);
                }
            }
        }
    }

	/**
	 * Direct connect for an always-on device, gated by shouldConnectNow. It clears shouldReconnect
	 * so cleanup does not reconnect the device, closes any leftover session, connects, and stores
	 * a session with a 45 s timeout. The attempt time is recorded only when connectGatt returned a
	 * gatt.
	 */
	private synchronized void connectDevice(final MedicalDevice device) {
		String iTag = "BleService." + Thread.currentThread().getName() +
				"_" + Thread.currentThread().getId();

        BluetoothGatt gatt;
        Context context = getApplicationContext();
		long now = System.currentTimeMillis();

        // Returns without connecting when neither the polling interval, the heartbeat interval nor
        // the remaining retries allow an attempt.
        if (!shouldConnectNow(device, now)) {
            return;
        }

        DeviceState state;
        GattSession session;

        synchronized (deviceStates) {
            state = deviceStates.get(device.getAddress());
            // Cleared before any cleanup, so a leftover session closed below gets no delayed
            // reconnect.
            state.shouldReconnect = false;
            session = state.session;
        }

        // connectAlwaysOnDevices only passes devices without a session, so this handles a session
        // left by another path.
        if (session != null) {
            Logger.w(iTag, String.format("!!! Uncleaned Gatt instance %s found. THIS IS NOT EXPECTED !!!", session.gatt));

            // Cancel timeout handler
            cancelConnectTimeout(device);

            // Since we will override the GATT instance, close it right now
            cleanUpGattClient (context, state.session.gatt, true, true);
        }

        ProxyGattClient gattClient = createProxyGattClient(context, device);
        BluetoothDevice d = bluetoothAdapter.getRemoteDevice (device.getAddress());
        // Direct connect (autoConnect false), so it is bounded by the 45 s timeout scheduled
        // below. Unlike autoConnectGatt, this is not a background connect.
        gatt = d.connectGatt(this, false, gattClient);

        // No session is stored and no attempt time recorded, so the device stays free for the next
        // alarm.
        if (gatt == null) {
            Logger.w(iTag, "failed to connect with " + device.getAddress());
            return;
        }

        Runnable task = scheduleConnectTimeout (context, gatt, device);

        // The session holds the timeout task so that cancelConnectTimeout can remove it once the
        // device connects or fails.
        state.session = new GattSession(gatt, task);

        DeviceManager manager = new DeviceManager(context);
		manager.updateLastConnectAttemptTime(device, now);
	}

    /**
     * Schedules a cleanup of the GATT connection after 45 seconds on the main handler.
     *
     * @return a runnable representing the timeout timer
     */
    protected Runnable scheduleConnectTimeout(final Context context, final BluetoothGatt gatt, MedicalDevice device) {

        long threadId = Thread.currentThread().getId();

        // Runs cleanUpGatt, which disconnects and closes. When shouldReconnect is set, that
        // schedules a background reconnect after the cool off time.
        Runnable timeoutTask = new Runnable() {

            @Override
            public final void run() {
                cleanUpGatt (context, gatt);
            }
        };

        // The returned runnable is the one cancelConnectTimeout removes through the session, so
        // callers store it there.
        getHandler().postDelayed (timeoutTask, 45000);
        return timeoutTask;
    }

    /**
     * Removes the current session's timeout task from the main handler. Only that session's own
     * task is targeted, and nothing happens without a state or a session.
     */
    final void cancelConnectTimeout(MedicalDevice device) {

        long threadId = Thread.currentThread().getId();

        synchronized (deviceStates) {
            DeviceState state = deviceStates.get(device.getAddress());

            if (state != null && state.session != null) {
                // Cancel timeout handler
                getHandler().removeCallbacks(state.session.timeoutTask);
            }
        }
    }

    /**
     * Decides whether an always-on device gets a connect attempt now. A full retry budget of 4 is
     * granted when the polling interval, less a 300000 ms slack equal to the alarm period, has
     * passed since the last attempt, or when the heartbeat interval has passed since the last
     * reading. Otherwise the device may connect only while retries remain.
     */
    private static boolean shouldConnectNow(MedicalDevice device, long now) {
        long threadId = Thread.currentThread().getId();

        long lastConnectTime = device.getLastConnectAttemptTime();

        // A last connect attempt in the future is treated as no attempt at all
        if (lastConnectTime > now)
            lastConnectTime = 0;

        synchronized (deviceStates) {
            DeviceState state = deviceStates.get(device.getAddress());

            // For example, with a polling interval of 3600000 and a last attempt at T, a check at
            // T+3300000 gives T+3600000 >= T+3600000 and connects; a check at T+1000000 does not.
            if (now + 300000L >= lastConnectTime + device.getPollingInterval()) {
                state.retryCount = 4;
                return (true);
            } else {
                // Check if the heartbeat interval has passed since the last reading
                if (device.getHeartBeatInterval() > 0 &&
                        now >= device.getLastReadingTime() + device.getHeartBeatInterval()) {
                    state.retryCount = 4;
                    return (true);
                } else {
                    // handleConnectFailure lowers the count and a successful connect zeroes it, so
                    // between intervals only failed attempts are retried, up to the remaining
                    // count.
                    return (state.retryCount > 0);
                }
            }
        }
    }

    /**
     * Handles one decoded reading for an address. It broadcasts the reading with the result of
     * saving an unencrypted copy, stores an encrypted copy, records the reading time through
     * DeviceManager, and starts the network service when doUpload is true. Readings for addresses
     * not in devices are dropped.
     */
    static void onReadingReceived (final Context context, String address,
                                           TimedData value,
                                           SecretKeySpec secretKey,
                                           byte[] sealedKey,
                                           SensorState state,
                                           boolean doUpload) {

        MedicalDevice device = findDeviceByAddress(address);

        if (device == null)
            return;

        // Update list and broadcast immediately
        BroadcastNotifier.broadcastReading(context, address, value,
                PersistenceUtil.saveUnencryptedDecodedReading(context, address,
                        value.label, value.timestamp));

        PersistenceUtil.encryptAndSaveReading(
                context,
                secretKey,
                sealedKey,
                device.getSensorId(),
                address,
                value,
                state,
                value.timestamp,
                device.isUploadDecodedDataEnabled());

        DeviceManager manager = new DeviceManager(context);
        // The stored reading time is the current clock, not the reading's own timestamp.
        manager.updateLastReadingTime(device, System.currentTimeMillis(), false);

        if (doUpload)
            NetworkService.start(context);
    }

    protected void purgeQueuedTasks(BluetoothGatt gatt) {
        // Drops every queued operation for this gatt from the shared dispatcher queue.
        GattRequestDispatcher.removeOperationsFor(gatt);
    }

    static boolean writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Static entry point for adapters. It uses whichever dispatcher onCreate created, so the
        // service must be alive.
        return (gattDispatcher.enqueueWrite (gatt, characteristic));
    }

    static synchronized boolean readCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        return (gattDispatcher.enqueueRead (gatt, characteristic));
    }

    static synchronized boolean writeDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        return (gattDispatcher.enqueueDescriptorWrite(gatt, descriptor));
    }


    /**
     * Overridable. Every post to the main thread in this class goes through it.
     */
    protected Handler getHandler () {
        return (mMainHandler);
    }

    /**
     * Mutable connection state for one device address, kept in deviceStates. Most reads and writes
     * happen under the map's lock.
     */
    static final class DeviceState {
        // How many re-connect attempt shall we keep trying
        int retryCount = 0;

        // True if the GATT connection should be reconnected after it has been cleaned up
        boolean shouldReconnect = false;

        // This is the time to wait before calling connect again
        long coolOffTime;

        // True once the device has been seen in a discovery scan
        boolean discovered = false;

        /**
         * Non-null from the moment a connect is issued until cleanup. The connect checks treat a
         * non-null session as busy, and stop waits for it to clear.
         */
        GattSession session = null;

        // Handler thread of the latest connection's callbacks
        Handler callbackHandler;

        // True once a connect attempt has failed or timed out
        boolean timedOut = false;

        public DeviceState(int retryCount, GattSession session) {
        }
    }

    /**
     * Builds the device's adapter through DeviceAdapterFactory from its class name and gives it
     * this service. Returns null when the result is not a BaseGattClient.
     */
    final BaseGattClient createAdapterClient(Context context, MedicalDevice device) {
        String pai = device.getDiscreteAdapterClassName();
        Object result = DeviceAdapterFactory.create (context).createAdapter(pai);

        if (result instanceof BaseGattClient) {
            BaseGattClient gattClient = (BaseGattClient) result;

            gattClient.setBleService(this);
            return ((BaseGattClient) result);
        }

        return (null);
    }

    static MedicalDevice findDeviceByAddress(String address) {
        // Linear search over devices by exact address string. Returns null when no device matches,
        // including when address is null.
        for (MedicalDevice device : devices) {
            if (device.getAddress().equals(address))
                return (device);
        }

        return (null);
    }

    /**
     * A pending or live GATT connection, together with the connect timeout posted for it, if any.
     */
    static final class GattSession {
        BluetoothGatt gatt;
        Runnable timeoutTask;
        // True once the device connected; until then the session is a connect waiting for it
        boolean linkUp;

        public GattSession(BluetoothGatt gatt, Runnable timeoutTask) {
            this.gatt = gatt;
            this.timeoutTask = timeoutTask;
        }
    }

	
	/**
	 * API 21 and later use EnhancedBleService, older releases use this class, so the start, stop
	 * and restart intents all target the same class.
	 */
	protected static Intent getBleServiceIntent(Context context) {
        Intent intent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent = new Intent (context, EnhancedBleService.class);
        } else {
            intent = new Intent(context, BleService.class);
        }

        return (intent);
	}

	/**
	 * Requires API 18 (JELLY_BEAN_MR2), the first level with the LE APIs used here, and does
	 * nothing while sStarted is set.
	 */
	public static synchronized void startIfNotRunning(Context context) {

        Logger.i("BleService", String.format(Locale.US, "Starting Ble service on sdk %d. is running? %s",
                Build.VERSION.SDK_INT, sStarted));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                !sStarted) {
			context.startService(getBleServiceIntent(context));
		}
	}

	public static synchronized void startPolling(Context context) {
	}


	/**
	 * With no adapter, or with Bluetooth off, every session is torn down at once. Otherwise
	 * background connects without a link are closed straight away, and the caller blocks, checking
	 * every 3 s, until each linked session is cleared by its own disconnect handling; only then is
	 * the service stopped. The wait needs the main handler free, so this must not run on that
	 * handler's thread.
	 */
	public static synchronized void stop(Context context) {
		BluetoothAdapter bla;

		if ((bla = BluetoothAdapter.getDefaultAdapter()) == null) {
			disconnectAll(context);
		} else {
			if (!bla.isEnabled()) {
				disconnectAll(context);
			} else {
				// A connect still waiting for its device (the background reconnect after a
				// session) is closed, as onDestroy would close it: only links are waited for
				synchronized (deviceStates) {
					for (DeviceState state : deviceStates.values()) {
						if (state.session != null && !state.session.linkUp) {
							state.session.gatt.close();
							state.session = null;
						}
					}
				}
				// Wait until every pending session has ended
				for (DeviceState state : deviceStates.values()) {
					// Reads the session without the lock, sleeping 3 s between checks. An
					// interrupt is logged and the wait continues.
					while (state.session != null) {
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		// Stopping the service runs onDestroy, which closes whatever sessions remain and cancels
		// the alarm.
		context.stopService(getBleServiceIntent(context));
	}

	/**
	 * Tears down every session directly. For each one it disconnects and closes, quits the link's
	 * callback thread, drops queued operations and broadcasts DISCONNECTED for the address. Unlike
	 * cleanUpGattClient, no delayed reconnect is scheduled.
	 */
	private static void disconnectAll(Context context) {
		for (DeviceState state : deviceStates.values()) {
			if (state.session != null) {
				state.session.gatt.disconnect();
				state.session.gatt.close();
				if (state.callbackHandler != null)
					state.callbackHandler.getLooper().quitSafely();
				if (gattDispatcher != null)
					GattRequestDispatcher.removeOperationsFor(state.session.gatt);
				BroadcastNotifier.broadcastConnectionState(context,
						state.session.gatt.getDevice().getAddress(),
						BroadcastNotifier.DISCONNECTED);

				synchronized (deviceStates) {
					state.session = null;

				}
			}
		}
	}

}
