/*
 * Runs an Android service that handles USB attach, detach, check and stop requests, matches each
 * attached device against registered medical devices, and polls matched devices for readings. Each
 * attach creates a session in a shared table keyed by device name and queues a task on a
 * four-thread pool. That task asks for permission and waits on a latch that the broadcast receiver
 * releases. It then opens the device and probes candidate drivers for a registered match. After
 * that it keeps starting a reader thread and waiting on the reader's latch until polling is
 * cleared or the task is interrupted. The reader stores readings encrypted and decoded, broadcasts
 * them and starts the network service. Detach and stop close sessions, the main-thread handler
 * stops the service once the pool is idle, and a content observer rescans two seconds after
 * registered devices change.
 */
package com.belsato.vh.usb;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

import com.belsato.vh.codec.SecureRequestAdapter;
import com.belsato.vh.content.BroadcastNotifier;
import com.belsato.vh.content.ConfigManager;
import com.belsato.vh.content.DeviceAdapterFactory;
import com.belsato.vh.content.DeviceManager;
import com.belsato.vh.content.MedicalDevice;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.content.VirtualHubPreferences;
import com.belsato.vh.content.VirtualHubProvider;
import com.belsato.vh.service.NetworkService;
import com.belsato.vh.utility.Logger;
import com.belsato.vh.utility.PersistenceUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.spec.SecretKeySpec;

/**
 * Service that reads registered medical devices attached over USB.
 */
@TargetApi(12)
public class UsbService extends Service implements Handler.Callback {
	static final String LOG_TAG = UsbService.class.getSimpleName();

    /**
     * Appended after the first ten characters of a probed address (its vendor and product part) to
     * build the wildcard prefix that isDeviceRegistered compares registered addresses against.
     */
    public static final String TWONET_WILDCARD_SERIAL_NUMBER_PREFIX = "2netSN_";

    /**
     * Seconds the attach task sleeps between reading cycles; multiplied by 1000 before
     * Thread.sleep, so 5 gives 5000 ms.
     */
    protected static final long POLLING_INTERVAL_IN_SEC = 5; //default polling rate to poll the device
    /**
     * Minutes the attach task waits on a reader thread's latch before it moves on, even if the
     * driver has not reported readings.
     */
    protected static final int ADAPTER_READ_TIMEOUT_MIN = 15;

	/**
	 * Set to the service itself in onCreate; used as the context for managers, broadcasts and
	 * persistence calls made from worker threads.
	 */
	protected Context mContext;
	/**
	 * Bound to the thread that runs onCreate, which is the main thread for a service, so
	 * handleMessage runs there when attach tasks post completion.
	 */
	protected Handler mMainHandler;

	/**
	 * Fixed pool of four threads, so at most four devices are read at once. Further attach tasks
	 * wait in its queue, which disconnectDevice and stopUsbService inspect.
	 */
	protected ThreadPoolExecutor mExecutor;
    /**
     * One session per attached device, keyed by the USB device name. An entry exists from the
     * attach request until the attach task or closeSession removes it. While it exists, repeated
     * attach intents for the same device return early.
     */
    protected Hashtable<String/*deviceName*/, UsbSession> mUsbSessionsTable = new Hashtable<String, UsbSession>();

    /**
     * Caches one driver per registered device so that probing, reading and release all use the
     * same instance; lookups rely on MedicalDevice's equals and hashCode.
     */
    private Hashtable<MedicalDevice, UsbDriver> adaptersByDevice = new Hashtable<MedicalDevice, UsbDriver>();

    /**
     * Message code each finished attach task posts to trigger a non-forced stop check.
     */
    protected static final int DEVICE_READING_COMPLETED = 1;

    /**
     * Raised first in onDestroy so that later stopUsbService calls, for example from the observer
     * or the handler, do nothing.
     */
    private boolean destroyed;

    private DatabaseObserver contentObserver;

    /**
     * The observer gets its own background looper thread, so database change callbacks do not run
     * on the main thread.
     */
    private HandlerThread contentObserverThread;

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = this;
        destroyed = false;

        mMainHandler = new Handler(this);

        // The receiver must be registered before any attach task calls requestPermission, because
        // it is the only code that releases a session's permission latch before the timeout.
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        this.registerReceiver(permissionReceiver, filter);

        mExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(4, 
                new UsbThreadFactory());

        // Created and started here and quit in onDestroy; start must come before getLooper because
        // the observer's Handler needs that looper.
        contentObserverThread = new HandlerThread("UsbService.ContentObserver", Process.THREAD_PRIORITY_BACKGROUND);
        contentObserverThread.start();
        Handler handler = new Handler(contentObserverThread.getLooper());

        contentObserver = new DatabaseObserver(handler);
        Uri uri = VirtualHubProvider.getDevicesUri(this);
        // Passing true also reports changes to URIs below the devices URI.
        getContentResolver().registerContentObserver(uri, true, contentObserver);
    }

    @Override
    public void onDestroy() {
        // The flag is raised before teardown so that a stop request arriving during or after
        // destruction is ignored.
        destroyed = true;

        super.onDestroy();

        try {
            // Wrapped because unregistering a receiver that is not registered throws; the failure
            // is only logged.
            unregisterReceiver(permissionReceiver);
        }
        catch(Exception ex) {
            Logger.w(LOG_TAG, ex.getLocalizedMessage());
        }

        getContentResolver().unregisterContentObserver(contentObserver);

        contentObserverThread.quit();

        // Interrupts running attach tasks, which makes their sleep or latch waits throw and ends
        // their polling loops.
        mExecutor.shutdownNow();
    }

    @Override
    @TargetApi(21)
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // USB host APIs start at API level 12 (HONEYCOMB_MR1). On older systems the service stops
        // itself and asks not to be restarted.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
            Logger.w(LOG_TAG, "device version does not support USB");
            stopSelf();
            return START_NOT_STICKY;
        }

        // Every request is rejected unless the hub is active; attach and check requests also
        // require the hub to be started.
        ConfigManager configManager = new ConfigManager(mContext);
        if (!configManager.isHubActive()) {
            Logger.i(LOG_TAG, "Hub is not active. Not starting usb service");
            stopSelf();
            return START_NOT_STICKY;
        }

        // Only requests that pass the gates reach here. The action selects one of four branches,
        // and any other action falls through to the final return.
        String action = intent.getAction();

        if (ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            if (!VirtualHubPreferences.isHubStarted(this)) {
                Logger.i(LOG_TAG, "Hub is in stopped state"); 
                stopSelf();
                return START_NOT_STICKY;
            }

            UsbDevice device = intent.getParcelableExtra(EXTRA_DEVICE);

            String serialNumber=null;

            // The serial number is read here only for the log line; the attach task reads it
            // again.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                //this is only available on API level 21+
                serialNumber = device.getSerialNumber();
            }

            Logger.i(LOG_TAG, String.format("usb device attached (id=%d  vid:pid:serial=%04x:%04x:%s, name=%s)", 
                    device.getDeviceId(), device.getVendorId(), device.getProductId(), serialNumber, 
                    device.getDeviceName()));

            // Duplicate guard: a device that already has a session, whether it is queued, waiting
            // for permission or polling, is not given a second task.
            UsbSession session = mUsbSessionsTable.get(device.getDeviceName());
            if (session != null){
                Logger.w(LOG_TAG, "Session with this device is already pending.");
                return START_NOT_STICKY;
            }

            // Count of one. The permission receiver counts it down once the result arrives, which
            // releases the attach task's 30-second wait.
            CountDownLatch latch = new CountDownLatch(1);
            session = new UsbSession(this, device, latch);

            // The session must be in the table before the task is queued, because the task looks
            // it up by device name and returns early if it is absent.
            mUsbSessionsTable.put(device.getDeviceName(), session);

            mExecutor.execute(new UsbAttachTask(mContext, device));

        } else if (ACTION_USB_DEVICE_DETACHED.equals(action)) {
            UsbDevice device = intent.getParcelableExtra(EXTRA_DEVICE);

            Logger.i(LOG_TAG, "usb device is detached " + device.getDeviceId());

            // A detach for a device with no session, such as one that was never matched or has
            // already finished, is only logged.
            UsbSession session = mUsbSessionsTable.get(device.getDeviceName());
            if (session == null) {
                Logger.i(LOG_TAG, "no active session was found for device id " + device.getDeviceId());
                return START_NOT_STICKY;
            }

            disconnectDevice(device, session);
        }
        else if ( ACTION_USB_CHECK_ATTACHED_DEVICES.equalsIgnoreCase(action) )
        {
            if (!VirtualHubPreferences.isHubStarted(mContext)) {
                Logger.i(LOG_TAG, "Hub is in stopped state"); 
                stopSelf();

                return START_NOT_STICKY;
            }

            UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            if (usbManager != null){
                // getDeviceList returns the devices attached now. Each is replayed as an attach
                // intent through startService, so the normal attach path, including its duplicate
                // guard, handles it.
                for (UsbDevice device : usbManager.getDeviceList().values()) {
                    //ignore mass storage devices
                    if (hasMassStorageInterface(device)){
                        continue;
                    }

                    //simulate an attach event for each device that is already attached;
                    //devices that already have a session are skipped by the attach handling
                    Intent deviceAttachedIntent = new Intent(this, UsbService.class);
                    deviceAttachedIntent.putExtra(EXTRA_DEVICE, device);
                    deviceAttachedIntent.setAction(ACTION_USB_DEVICE_ATTACHED);
                    startService(deviceAttachedIntent);
                }
            }
        }
        else if (ACTION_USB_STOP_SERVICE.equalsIgnoreCase(action) )
        {
            // Each session has polling cleared and is closed before the forced stop, so attach
            // tasks leave their loops and connections are released.
            Enumeration<UsbSession> sessions = mUsbSessionsTable.elements();
            while (sessions.hasMoreElements())
            {
                UsbSession session = sessions.nextElement();
                if (session != null){
                    session.polling = false;
                    closeSession(session.device);

                }
            }

            stopUsbService(true);
        }

        // START_REDELIVER_INTENT makes the system redeliver the last intent if the process is
        // killed; the early exits above return START_NOT_STICKY instead.
        return START_REDELIVER_INTENT;
    }


    /**
     * Expects an address of at least ten characters, because the wildcard is built from its first
     * ten; findRegisteredDevice only passes longer ones. Example: the probed address 1a86:7523:ABC
     * becomes 1a86:7523:abc, and its wildcard is 1a86:7523:2netsn_. A registered entry with the
     * same adapter class matches exactly if its address is 1a86:7523:abc, and by prefix if it is
     * 1A86:7523:2netSN_01.
     */
    protected boolean isDeviceRegistered(Set<MedicalDevice> deviceList, String address, String adapterClassName) {

        address = address.toLowerCase(Locale.US);
        String twoNetWildCardAddress = address.substring(0, UsbService.defaultAddressPrefix.length()) 
                + UsbService.TWONET_WILDCARD_SERIAL_NUMBER_PREFIX.toLowerCase(Locale.US);

        Iterator<MedicalDevice> it = deviceList.iterator();
        while (it.hasNext()) {
            MedicalDevice device = it.next();
            String deviceAddress = device.getAddress().toLowerCase(Locale.US);

            // Only entries that use the same adapter class as the probing driver can match, but
            // the whole list is scanned, not only the candidate that probed.
            if ( device.getDiscreteAdapterClassName().equalsIgnoreCase(adapterClassName) ) {
                if ( deviceAddress.equals(address) ){  //matched 
                    Logger.i(LOG_TAG, "matched exact " + device.getAddress() ); 
                    return true;
                } else if ( deviceAddress.startsWith(twoNetWildCardAddress) ){
                    Logger.i(LOG_TAG, "matched wild card " + device.getAddress()); 
                    return true;
                }
            }
        }

        return false;
    }

    public void disconnectDevice(UsbDevice device, UsbSession session) {
        session.polling = false;  // stops the polling loop of the device's task

        //attempt to remove this device from the scheduler's queue  b/c a device could be waiting in the scheduler's queue
        BlockingQueue<Runnable> tasks = mExecutor.getQueue();
        // The queue holds attach tasks that have not started yet. Such a task has no running
        // thread to notice the polling flag, so it is removed by matching the USB device id. Only
        // the first matching task is removed.
        for (Runnable curTaskObj : tasks) {
            if ((curTaskObj instanceof UsbAttachTask) 
                    && ((UsbAttachTask)curTaskObj).device.getDeviceId() == device.getDeviceId()) {
                boolean removed = tasks.remove(curTaskObj);
                Logger.i(LOG_TAG, String.format("removed usb device %d from scheduler's queue (%s)", device.getDeviceId(), removed));
                break; //found the device; stop looking for more
            }
        }

        // closeSession handles a task that is already running by closing its connection and
        // interrupting its thread.
        closeSession(device);

        // Non-forced: the service stops only if no other attach task is queued or running.
        stopUsbService(false);
    }

    public IBinder onBind(Intent intent) {
        return null; //not bindable
    }

    /**
     * Applies the same API level, active and started gates as onStartCommand before starting the
     * service, so a rejected request never starts it; onStartCommand checks again when the intent
     * arrives.
     */
    public static void checkForAttachedDevices(Context context) {
        Logger.v(LOG_TAG, "recd request to check attached devices");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            Logger.w(LOG_TAG, String.format("device version (%d) does not support USB", Build.VERSION.SDK_INT));
            return;
        } 

        ConfigManager configManager = new ConfigManager(context);
        if (!configManager.isHubActive()) {
            Logger.i(LOG_TAG, "Hub is not active. Not starting usb service.");
            return;
        }

        if (!VirtualHubPreferences.isHubStarted(context)) {
            Logger.i(LOG_TAG, "Hub is not started. Not starting usb service."); 
            return;
        }

        Logger.i(LOG_TAG, "Starting usb service...");
        Intent checkAttachedDevices = new Intent(context, UsbService.class);
        checkAttachedDevices.setAction(ACTION_USB_CHECK_ATTACHED_DEVICES);
        context.startService(checkAttachedDevices);
    }

    /**
     * Sends STOP_SERVICE, which onStartCommand handles by closing every session and forcing the
     * service down.
     */
    public static void stop(Context context) {
        Logger.i(LOG_TAG, "Stopping usb service...");
        Intent in = new Intent(context, UsbService.class);
        in.setAction(ACTION_USB_STOP_SERVICE);
        context.startService(in);
    }

    /**
     * Returns true if any interface of the device is of the mass storage class.
     */
    static boolean hasMassStorageInterface(UsbDevice device) {
        // Stops at the first mass storage interface; a device with no interfaces yields false.
        boolean result = false;

        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);

            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Handles two cases. With an open connection, it releases the driver and, if a registration
     * was matched, broadcasts a disconnected state. It then closes the connection and interrupts
     * the owning attach task, which removes the table entry itself. Without a connection, meaning
     * permission is pending or the device is not opened yet, the entry is dropped here.
     */
    private void closeSession(UsbDevice device) {
        UsbSession session = mUsbSessionsTable.get(device.getDeviceName());
        if (session == null){
            Logger.w(LOG_TAG, "no active session was found for detached device");
            return;
        }

        if (session.connection != null)
        {
            if (session.registeredDevice != null) {
                UsbDriver adapter = getAdapter(session.registeredDevice);
                if ( adapter != null )  adapter.release();

                BroadcastNotifier.broadcastConnectionState
                (mContext, session.registeredDevice.getAddress(), BroadcastNotifier.DISCONNECTED);
            } 

            // Closing the connection and then interrupting the owner thread wakes a task blocked
            // in sleep or a latch wait, and that task then leaves its loop.
            session.connection.close();
            session.ownerThread.interrupt();

        } else {
            mUsbSessionsTable.remove(device.getDeviceName());  //no connection was opened; so done 
        }
    }

    //placeholder vendor and product ID part of an address
	static String defaultAddressPrefix = "vvvv:pppp:";

	/**
	 * Builds vendor:product:serial from four-digit lowercase hex ids. For example, vendor 0x1a86,
	 * product 0x7523 and serial ABC give 1a86:7523:ABC, whose first ten characters are the id part
	 * the matching code slices off. A null serial gives null.
	 */
	public static String getAddress(int vendorId, int productId, String serialNumber) {
		if (serialNumber == null) {
            return null;
        } else {
			StringBuilder sb = new StringBuilder();
			sb.append(String.format("%04x", vendorId)).append(":")
			.append(String.format("%04x", productId)).append(":").append(serialNumber);

			return sb.toString();			
		} 
	}

	/**
	 * Actions handled by onStartCommand; attach and detach are compared exactly, while check and
	 * stop are compared ignoring case.
	 */
	private static final String ACTION_USB_DEVICE_ATTACHED = "com.belsato.vh.usb.action.DEVICE_ATTACHED";
	private static final String ACTION_USB_DEVICE_DETACHED = "com.belsato.vh.usb.action.DEVICE_DETACHED";

	private static final String ACTION_USB_CHECK_ATTACHED_DEVICES = "com.belsato.vh.usb.action.CHECK_ATTACHED_DEVICES";
	private static final String ACTION_USB_STOP_SERVICE = "com.belsato.vh.usb.action.STOP_SERVICE";

	/**
	 * Action of the permission result broadcast; the same string builds the attach task's
	 * PendingIntent and the receiver's filter.
	 */
	private static final String ACTION_USB_PERMISSION = "com.belsato.hub.USB_PERMISSION";

	/**
	 * Extra carrying the UsbDevice in the attach intents this service builds and in the detach
	 * intents it reads.
	 */
	private static final String EXTRA_DEVICE = "com.belsato.vh.usb.extra.DEVICE";

	/**
	 * Shared by all factories and incremented per thread, which names threads UsbPollingThread.1,
	 * UsbPollingThread.2 and so on.
	 */
	static int threadCounter = 1;

	final class UsbThreadFactory implements ThreadFactory {

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "UsbPollingThread." + threadCounter++);
		}
	}

	/**
	 * Runs on the observer thread's looper. Any change force-stops the service. An alarm then
	 * sends CHECK_ATTACHED_DEVICES 2 × 1000 = 2000 ms of elapsed realtime later, waking the device
	 * if it is asleep, so attached devices are matched against the updated registrations.
	 */
	final class DatabaseObserver extends ContentObserver {
        private UsbService usbService;

        public DatabaseObserver(Handler handler) {
            super(handler);

            this.usbService = UsbService.this;
        }

        @Override
        public final void onChange(boolean selfChange) {
            super.onChange(selfChange);

            Logger.d(LOG_TAG, "Database change detected!");

            usbService.stopUsbService(true);

            long delayInSeconds = 2;
            Logger.i(LOG_TAG, String.format("Scheduling Usb service in %s seconds...", delayInSeconds));

            AlarmManager alarmManager = (AlarmManager)usbService.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(ACTION_USB_CHECK_ATTACHED_DEVICES, null, usbService.mContext, UsbService.class);
            // Request code 0 with FLAG_UPDATE_CURRENT yields an equal PendingIntent each time.
            // Setting an alarm with an equal PendingIntent replaces the earlier alarm, so a burst
            // of changes leads to one rescan.
            PendingIntent pendingIntent = PendingIntent.getService(usbService, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
                    SystemClock.elapsedRealtime() + delayInSeconds * 1000, pendingIntent);
        }

    };

	/**
	 * Runs on a pool thread for one attached device and owns that device's session for the whole
	 * read. When done, whatever the outcome, it posts DEVICE_READING_COMPLETED so the main thread
	 * can stop the service if nothing else is pending.
	 */
	final class UsbAttachTask implements Runnable {
		private Context context;

		/**
		 * Package-visible so that disconnectDevice can match queued tasks by device id.
		 */
		UsbDevice device;
        private UsbService service;

		public UsbAttachTask(Context context, UsbDevice device) {
            this.service = UsbService.this;
			this.context = context;
			this.device = device;
		}

		@Override
		public void run() {
			readAttachedDevice();

			Message message = service.mMainHandler.obtainMessage(DEVICE_READING_COMPLETED, this.device.getDeviceName());
			service.mMainHandler.sendMessage(message);
		}

		/**
		 * Steps: take ownership of the session, get permission, open the device and gather
		 * candidate registrations. It then loops: probe for a match, read through a
		 * DeviceReaderThread and sleep, until polling is cleared or the thread is interrupted.
		 */
		private void readAttachedDevice() {
			String serialNumber = null;

			UsbSession session = service.mUsbSessionsTable.get(device.getDeviceName());
			// The session may be gone if the device was detached or the service stopped while this
			// task waited in the queue.
			if (session == null){
                Logger.w(LOG_TAG, "no session was found for device id " + device.getDeviceId());
                return;
            }

			// Recorded so that closeSession can interrupt this thread to end its waits.
			session.ownerThread = Thread.currentThread();

			UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

			session.hasPermission = usbManager.hasPermission(device);
			if (!session.hasPermission) {
				// The request code is the device id, so each device gets its own PendingIntent and
				// one device's request does not overwrite another's.
				PendingIntent pi = PendingIntent.getBroadcast(service, session.device.getDeviceId(), 
                        new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_UPDATE_CURRENT);

				try { 
					usbManager.requestPermission(session.device, pi);

				} catch (SecurityException ex) {
					Logger.e(LOG_TAG, "failed to acquire permission", ex);
				}

				try {
					// Waits until the receiver releases the latch or 30 seconds pass. The outcome
					// of the wait is ignored because permission is read again from UsbManager
					// below.
					session.permissionLatch.await(30, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Logger.e(LOG_TAG, "Interrupted while waiting for permission", e);
				}


				session.hasPermission = usbManager.hasPermission(device);
			}


			try {

				// Without permission the session is dropped, so a later attach can try again.
				if (!session.hasPermission) {
					Logger.e(LOG_TAG, "permission is not granted");
					service.mUsbSessionsTable.remove(device.getDeviceName());
					return;
				}

				Logger.i(LOG_TAG, "permission granted: " + device.getDeviceId());


				UsbDeviceConnection connection = usbManager.openDevice(device);
				session.connection = connection;

				// lets find matching device launch a separate thread to start
				int vendorId = device.getVendorId();
				int productId = device.getProductId();


				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					//this is only available on API level 21+
					serialNumber = device.getSerialNumber();
				}

				Logger.i(LOG_TAG, "device hw serial number: " + serialNumber);

                // Candidates are the registrations for this vendor and product id plus the
                // registrations for each interface class the device reports; the set merges them.
                Set<MedicalDevice> possibleMatchs = new LinkedHashSet<MedicalDevice>();
                possibleMatchs = new DeviceManager(service.mContext).findUsbDevicesByVidPid(vendorId, productId);

                //add devices registered for each interface class of the device
                int interfaceCnt = device.getInterfaceCount();
                for(int i=0; i < interfaceCnt; i++) {
                    UsbInterface iface = device.getInterface(i);

                    int interfaceClass = iface.getInterfaceClass();
                    possibleMatchs.addAll(new DeviceManager(service.mContext).findUsbDevicesByInterfaceClass(interfaceClass));
                }

                Logger.d(LOG_TAG, "possible device matches: " + possibleMatchs.size());
                // With no candidates there is nothing to probe, so the connection is closed and
                // the session dropped.
                if (possibleMatchs.size() == 0){
                    Logger.d(LOG_TAG, "device is not registered with 2net " + device.getDeviceId());						
                    connection.close();
                    service.mUsbSessionsTable.remove(device.getDeviceName());
                    return;
                }

                do{
                    // When no candidate matches, the loop still sleeps and probes again on the
                    // next pass as long as polling stays true.
                    DeviceMatch deviceMatch = service.findRegisteredDevice(possibleMatchs, device, connection);
                    if (deviceMatch != null && deviceMatch.device != null) {
                        MedicalDevice registeredDevice = deviceMatch.device;

                        Logger.i(LOG_TAG, String.format(
                                "attached device is registered as %s (%s), start reading...", 
                                registeredDevice.getName(), registeredDevice.getAddress()));

                        session.registeredDevice = registeredDevice;

                        BroadcastNotifier.broadcastConnectionState
                        (service.mContext, registeredDevice.getAddress(), BroadcastNotifier.CONNECTED);

                        CountDownLatch latch = new CountDownLatch(1);
                        // The probed address, not the registered one, becomes the reader's device
                        // name and its thread name suffix.
                        Thread deviceReaderThread = service.new DeviceReaderThread(registeredDevice, deviceMatch.address, latch);
                        deviceReaderThread.start();

                        try {
                            //wait for up to 15 minutes for the reader to finish
                            latch.await(UsbService.ADAPTER_READ_TIMEOUT_MIN, TimeUnit.MINUTES);

                            Logger.d(LOG_TAG, "done reading device " + registeredDevice);
                        } catch (InterruptedException e) {
                            Logger.w(LOG_TAG, "thread was interrupted while reading");
                            // The interrupt comes from closeSession or from the pool shutdown. The
                            // reader thread is interrupted too, and polling ends without the
                            // disconnected broadcast below.
                            deviceReaderThread.interrupt();
                            break;
                        }

                        BroadcastNotifier.broadcastConnectionState
                        (service.mContext, registeredDevice.getAddress(), BroadcastNotifier.DISCONNECTED);
                    }

                    try{
                        Thread.sleep(POLLING_INTERVAL_IN_SEC * 1000);  //sleep for a bit and check again untill disconnect occurs
                    }catch(InterruptedException ex){
                        Logger.w(LOG_TAG, "polling thread was interrupted");
                        break;
                    }

                } while(session.polling);

                Logger.d(LOG_TAG, String.format("done with device %d", device.getDeviceId()));						
                connection.close();
			}
			catch(Exception ex)
			{
				// A failure after permission is logged only; the session entry is still removed
				// below.
				Logger.e(LOG_TAG, "exception occured", ex);
			}

			// Reached after a normal finish or an exception; removing the entry lets a new attach
			// intent for this device start a fresh session.
			service.mUsbSessionsTable.remove(device.getDeviceName());
		}
	}

    /**
     * Probes each candidate's driver on the open connection and returns the first candidate whose
     * reported address is registered for that driver's adapter class, or null. A candidate is
     * skipped when it has no driver, its probe throws, or the address is null, empty or no longer
     * than the ten-character vendor:product part, meaning it carries no serial.
     */
    private DeviceMatch findRegisteredDevice(Set<MedicalDevice> deviceList, UsbDevice device, UsbDeviceConnection connection)
    {
        DeviceMatch deviceMatch = null;

        String address = null;
        for (MedicalDevice currDevice : deviceList) {

            UsbDriver adapter = getAdapter( currDevice);
            if (adapter == null) {
                continue;
            }

            try {
                address = adapter.probe(connection, device);
                Logger.i(LOG_TAG, String.format("adapter returned address %s", address ));
            } catch (Exception e) {
                Logger.w(LOG_TAG, "Exception occured in adapter", e);
                address = null;
            }

            if (address == null || address.isEmpty())
                continue;

            if (address.length() <= UsbService.defaultAddressPrefix.length()) { //nothing beyond vendor and product ID is available
                continue;
            }

            if (isDeviceRegistered(deviceList, address, currDevice.getDiscreteAdapterClassName()) ){
                deviceMatch = new DeviceMatch();

                deviceMatch.device = currDevice;
                deviceMatch.address = address;

                break;
            }
        }

        return deviceMatch;
    }

    /**
     * Creates a driver on first use and caches it. An object that is not a UsbDriver is not cached
     * and null is returned, so the factory is asked again on the next call.
     */
    private UsbDriver getAdapter(MedicalDevice registeredDevice) {
        UsbDriver adapter = adaptersByDevice.get(registeredDevice);
        if (adapter == null) {
            String discreteAdapterClass = registeredDevice.getDiscreteAdapterClassName();

            DeviceAdapterFactory adapterFactory = DeviceAdapterFactory.create(mContext);
            Object adapterObj = adapterFactory.createAdapter(discreteAdapterClass); 
            if (adapterObj instanceof UsbDriver) {
                adapter = (UsbDriver) adapterObj;
                adaptersByDevice.put(registeredDevice,adapter);                		
            }
        }

        return adapter;
    }

    /**
     * Reads one registered device on its own thread. run prepares a data key and opens the driver
     * with this object as the callback. The attach task blocks on the latch until onReadings or a
     * setup failure counts it down.
     */
    public final class DeviceReaderThread  extends Thread implements ReadingCallback {
		private SecretKeySpec secretKey;
		private byte[] wrappedKey;
		private boolean savedAnyReading;
		private MedicalDevice device;
		private CountDownLatch latch;
		private DeviceManager deviceManager;
		private String deviceName;
        private UsbService usbService;

		public DeviceReaderThread(MedicalDevice device, String deviceName, CountDownLatch latch) {
            super("UsbDeviceThread." + deviceName);

            this.usbService = UsbService.this;
			this.deviceName = deviceName;
			this.device = device;
			this.latch = latch;
			this.deviceManager = new DeviceManager(mContext);
			savedAnyReading = false;
		}

		@Override
		public void run() {
			// A fresh secret key and its wrapped form are made for each reader, and both are
			// passed with every reading saved in onReadings. If either step fails, the latch is
			// released at once so the attach task does not wait out the full timeout.
			secretKey = SecureRequestAdapter.RequestReader.getSecretKey();
			if (secretKey == null) {
				Logger.e(LOG_TAG, "Failed to generate data security key");
				latch.countDown();
				return;
			}

			wrappedKey = SecureRequestAdapter.RequestReader.wrapKey(usbService.mContext, secretKey);
			if (wrappedKey == null) {
				Logger.e(LOG_TAG, "Failed to encrypt data security key");
				latch.countDown();
				return;
			}

			UsbDriver adapter = usbService.getAdapter(device);

			// Any exception from open, including one caused by a missing driver, releases the
			// latch. On success the latch stays held until the driver calls onReadings.
			try {
                boolean uploadDecodedData = device.isDecodeDataEnabled();
				adapter.open(this, deviceName);
            } catch (Exception e) {
                Logger.e(LOG_TAG, "Exception occured in device adapter", e);
                latch.countDown();
            }
		}

		@Override
		public void onReadings(ArrayList<TimedData> readings) {
			if (readings != null && readings.size() > 0) {
				Logger.i(LOG_TAG, String.format("got %d readings from %s", readings.size(), deviceName));

				Iterator<TimedData> readingIter = readings.iterator();
				while (readingIter.hasNext()) {
					TimedData currTimedData = readingIter.next();

                    PersistenceUtil.encryptAndSaveReading ( usbService.mContext, 
                            secretKey, wrappedKey,
                            device.getSensorId(), device.getAddress(), 
                            currTimedData, 
                            null,
                            currTimedData.timestamp,
                            device.isUploadDecodedDataEnabled() );

                    Uri uri = PersistenceUtil.saveUnencryptedDecodedReading ( usbService.mContext, 
                            device.getAddress(), 
                            currTimedData.label,
                            currTimedData.timestamp );

					//broadcast to intent receivers
					BroadcastNotifier.broadcastReading(usbService.mContext, device.getAddress(), currTimedData, uri );
					savedAnyReading = true;
				}
			} else {
				Logger.w(LOG_TAG, "No reading available for " + device.getAddress());
			}

            long lastReadingTime = System.currentTimeMillis();
            deviceManager.updateLastReadingTime(device, lastReadingTime, false);

            // The network service starts only when this reader has saved at least one reading.
            if (savedAnyReading) {
				NetworkService.start(usbService.mContext);
			}

            latch.countDown();
		}
	}

	/**
	 * State shared by onStartCommand, the attach task, the permission receiver and closeSession.
	 * It holds the permission state and latch, the open connection, the matched registration, the
	 * task's thread and the polling flag that ends the loop.
	 */
	final class UsbSession {
        private UsbService service;

        UsbSession(UsbService service, UsbDevice device, CountDownLatch permissionLatch){
            this.service = service;

			hasPermission = false;
			this.device = device;
			this.permissionLatch = permissionLatch;
			this.polling = true;
		}
        /**
         * Alternative constructor keyed by a device name string instead of a UsbDevice; it leaves
         * device null.
         */
        UsbSession(MassStorageService service, String deviceName, CountDownLatch permissionLatch){
            this.service = service;

			hasPermission = false;
			this.deviceName = deviceName;
			this.permissionLatch = permissionLatch;
			this.polling = true;
		}

		private String deviceName;
		UsbDevice device;

		boolean hasPermission;

		CountDownLatch permissionLatch;

		MedicalDevice registeredDevice;

		Thread ownerThread;

		UsbDeviceConnection connection;

		/**
		 * Starts true. disconnectDevice and the stop action clear it, so the attach task ends
		 * after its current cycle.
		 */
		boolean polling;
	}

	/**
	 * Result of findRegisteredDevice: the matched registration and the address its driver probed.
	 */
	public final class DeviceMatch {
        private UsbService service;

        protected DeviceMatch() {
            this.service = UsbService.this;
        }

        MedicalDevice device;
		String address;
	}

    /**
     * Returns the registered devices that use the USB mass storage interface class.
     */
    final Set<MedicalDevice> findUsbDevices() {
        DeviceManager deviceManager = new DeviceManager(mContext);
        return deviceManager.findUsbDevicesByInterfaceClass(UsbConstants.USB_CLASS_MASS_STORAGE);
    }

    //BroadcastReceiver to handle USB permission results
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {

        // Runs on the main thread. The grant extra sets hasPermission, and the latch is released
        // either way so the attach task stops waiting at once. Broadcasts for devices with no
        // session are only logged.
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (device != null) {
                        UsbSession session = mUsbSessionsTable.get(device.getDeviceName());

                        if (session != null) {
                            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true)) {
                                Logger.d(LOG_TAG, "permission granted for device " + device.getDeviceId());
                                session.hasPermission = true;
                            } else {
                                Logger.d(LOG_TAG,"permission denied for device " + device.getDeviceId());
                                session.hasPermission = false;
                            }

                            session.permissionLatch.countDown();
                        }
                        else{
                            Logger.w(LOG_TAG,"no active session was found for device: " + device.getDeviceId());
                        }
                    }
                }
            }
        }
    };

    /**
     * A forced call stops at once; an unforced call stops only when the pool has no queued and no
     * running tasks. shutdownNow interrupts running attach tasks before stopSelf.
     */
    protected void stopUsbService(boolean force) {
        if (destroyed) {
            return;
        }

        Logger.d(LOG_TAG, String.format("recd request to stop service, forced? %s, active %d queued %d", 
                force, mExecutor.getActiveCount(), mExecutor.getQueue().size()));

        if (force || (mExecutor.getQueue().size() == 0 && mExecutor.getActiveCount() == 0)) {
            Logger.d(LOG_TAG, "stopping service...");

            mExecutor.shutdownNow();
            stopSelf();
        }

    }

    /**
     * Returning false lets the Handler's own handleMessage run as well.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch(msg.what) {
        case DEVICE_READING_COMPLETED:
            String deviceName = (String) msg.obj;
            Logger.d(LOG_TAG, "finished reading device " + deviceName);

            stopUsbService(false);
            break;
        }

        return false;
    }

}
