package com.belsato.vh.usb;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;

import com.belsato.vh.codec.SecureRequestAdapter;
import com.belsato.vh.content.BroadcastNotifier;
import com.belsato.vh.content.DeviceAdapterFactory;
import com.belsato.vh.content.DeviceManager;
import com.belsato.vh.content.MedicalDevice;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.content.VirtualHubPreferences;
import com.belsato.vh.service.NetworkService;
import com.belsato.vh.utility.Logger;
import com.belsato.vh.utility.PersistenceUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.spec.SecretKeySpec;

/**
 * Service class that is used to manage USB mass storage devices once they are
 * mounted.
 * 
 * This class uses the {@link MassStorageAdapter} of the matching medical device
 * to read from it.
 */
@TargetApi(12)
public class MassStorageService extends UsbService {

    /**
     * adapter cache. 
     */
    private Hashtable<MedicalDevice, MassStorageAdapter> adapterCache = 
            new Hashtable<MedicalDevice, MassStorageAdapter>();

    /**
     * Sessions are keyed by the mount path. Mount creates the session before queuing its task, and
     * unmount tears it down and removes any still-queued task. Early exits return
     * START_NOT_STICKY; the normal path returns START_REDELIVER_INTENT.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // UsbService's gates (USB support, hub active) hold for media actions too.
        if (super.onStartCommand(intent, flags, startId) == START_NOT_STICKY) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();

        if ("com.belsato.vh.usb.action.MEDIA_MOUNTED".equalsIgnoreCase(action)) {
            // mounted
            if (!VirtualHubPreferences.isHubStarted(mContext)) {
                Logger.i(LOG_TAG, "Hub is in stopped state");
                // With the hub stopped, the mount is ignored and the service stops itself without
                // asking for redelivery.
                stopSelf();
                return START_NOT_STICKY;
            }

            Uri uri = intent.getData();
            if (uri == null) {
                Logger.w(LOG_TAG, "uri is null");
                return START_NOT_STICKY;
            }

            Logger.i(LOG_TAG, " mounted on " + uri.getPath());

            // create a usb session for this device
            UsbSession session = new UsbSession(this, uri.getPath(), new CountDownLatch(1));
            // A second mount at the same path replaces the earlier session in the table.
            mUsbSessionsTable.put(uri.getPath(), session);

            // The session is put in the table first, so the task finds it when it runs and an
            // unmount before then can still find it.
            mExecutor.execute(new MountTask(mContext, uri));

        }
        else if ("com.belsato.vh.usb.action.MEDIA_UNMOUNTED".equalsIgnoreCase(action)) {
            // unmounted
            Uri uri = intent.getData();
            if (uri == null) {
                Logger.w(LOG_TAG, "uri is null");
                return START_NOT_STICKY;
            }

            Logger.i(LOG_TAG, " unmounted from " + uri.getPath());

            UsbSession session = mUsbSessionsTable.get(uri.getPath());
            if (session == null) {
                Logger.i(LOG_TAG, "no active session was found for device " + uri.getPath());
                return START_NOT_STICKY;
            }
            else {
                // signal current session that the mass storage device is no
                // longer mounted
                session.polling = false;

                // remove this device from scheduler queue
                for (Runnable runnable : mExecutor.getQueue()) {
                    // Only the first queued MountTask with the same path, ignoring case, is
                    // removed, so it never runs.
                    if (runnable instanceof MountTask) {
                        MountTask task = (MountTask) runnable;
                        if (task.uri.getPath().equalsIgnoreCase(uri.getPath())) {
                            boolean removed = mExecutor.getQueue().remove(task);
                            Logger.i(
                                    LOG_TAG,
                                    String.format("removed usb device %s from scheduler's queue (%s)",
                                            uri.getPath(), removed));
                            break;
                        }
                    }
                }

                // close the active connections of the session
                session = mUsbSessionsTable.get(uri.getPath());
                // The reading thread removes the session when it finishes, so it may already be
                // gone by now.
                if (session != null) {
                    if (session.registeredDevice != null) {

                        // close device adapter
                        MassStorageAdapter adapter = getAdapter(session.registeredDevice);
                        if (adapter != null) {
                            adapter.close();
                        }

                        // broadcast disconnected state for the medical device
                        BroadcastNotifier.broadcastConnectionState(mContext,
                                session.registeredDevice.getAddress(), BroadcastNotifier.DISCONNECTED);
                    }

                    // This interrupts the latch wait in readMountedDevice, which in turn
                    // interrupts the reader thread.
                    if (session.ownerThread != null) {
                        session.ownerThread.interrupt();
                    }
                    mUsbSessionsTable.remove(uri.getPath());
                }
                else {
                    Logger.w(LOG_TAG, "no active session was found for detached device");
                }

                stopUsbService(false);
            }
        }

        // If the process is killed, the system restarts the service and delivers this intent
        // again.
        return START_REDELIVER_INTENT;
    }

    private MedicalDevice findDevice(Set<MedicalDevice> registeredDevices, Uri uri) {

        MedicalDevice matchedDevice = null;
        String matchedId = null;

        for (MedicalDevice device : registeredDevices) {

            // get the adapter associated with the device
            MassStorageAdapter adapter = getAdapter(device);
            // Devices whose adapter cannot be created or is not a MassStorageAdapter are skipped.
            if (adapter == null) {
                continue;
            }

            // An exception from one adapter is logged and the loop goes on to the next device.
            matchedId = null;
            try {
                // ask adapter to match the device
                matchedId = adapter.matchDevice(uri);
            }
            catch (Exception e) {
                Logger.w(LOG_TAG, "Exception occured in adapter", e);
            }

            // check if expected id is returned
            if (matchedId != null && !matchedId.isEmpty()
                    && matchedId.length() > defaultAddressPrefix.length()) {
                // check if the returned id is registered
                if (isDeviceRegistered(registeredDevices, matchedId, device
                        .getDiscreteAdapterClassName())) {

                    // The first device in set iteration order wins. Its id must be longer than
                    // defaultAddressPrefix and be registered for the same adapter class. With no
                    // match, null is returned.
                    matchedDevice = device;
                    break;

                }
            }
        }

        return matchedDevice;
    }

    /**
     * Adapters are created lazily and cached per MedicalDevice. The same instance serves matching,
     * reading and the close on unmount. A failed creation caches nothing, so it is tried again on
     * the next call.
     */
    private MassStorageAdapter getAdapter(MedicalDevice device) {

        MassStorageAdapter adapter = adapterCache.get(device);
        if (adapter == null) {

            String adapterClassName = device.getDiscreteAdapterClassName();
            // create instance of device adapter
            Object adapterObject = DeviceAdapterFactory.create(mContext).createAdapter(adapterClassName);
            if (adapterObject instanceof MassStorageAdapter) {
                adapter = (MassStorageAdapter) adapterObject;
                adapterCache.put(device, adapter);
            }
        }

        return adapter;
    }

    /**
     * Reads the mass storage device mounted at the given uri if it matches a
     * registered medical device.
     */
    private void readMountedDevice(Uri uri) {

        // The session is missing if the unmount was handled before this task ran.
        UsbSession session = mUsbSessionsTable.get(uri.getPath());
        if (session == null) {
            Logger.w(LOG_TAG, "no session was found for device id " + uri.getPath());
            return;
        }

        // set the owner thread
        session.ownerThread = Thread.currentThread();

        // ownerThread was set first so an unmount can interrupt the wait below.
        try {
            // check if any possible set of devices is returned
            Set<MedicalDevice> possibleDevices = findUsbDevices();

            Logger.d(LOG_TAG, "possible device matches for mass storage: "
                    + possibleDevices.size());

            if (possibleDevices.size() == 0) {
                // the session stays in the table until the device is unmounted
                Logger.i(LOG_TAG,
                        "Mass storage device is not registered with 2net");
                session.ownerThread = null;
                return;
            }

            // match the mounted device with the possible devices
            MedicalDevice device = findDevice(possibleDevices, uri);
            if (device != null) {
                Logger.i(LOG_TAG, String.format("attached device is registered as %s (%s), start reading...",
                        device.getName(), device.getAddress()));

                // set medical device on USB session
                session.registeredDevice = device;

                // broadcast connected state for the medical device
                BroadcastNotifier.broadcastConnectionState(mContext,
                        device.getAddress(), BroadcastNotifier.CONNECTED);

                // read the device on its own thread
                CountDownLatch latch = new CountDownLatch(1);
                // The latch is counted down by onReadings, or by run when readDevice throws.
                DeviceReaderThread readerThread = new DeviceReaderThread(device, uri,
                        latch);
                readerThread.start();

                // block this thread until the reader thread job is finished
                try {
                    // The wait lasts at most 15 minutes. Its result is not checked, so on timeout
                    // this thread moves on while the reader thread keeps running.
                    latch.await(ADAPTER_READ_TIMEOUT_MIN, TimeUnit.MINUTES);
                    Logger.d(LOG_TAG, "done reading device " + device);
                }
                catch (InterruptedException e) {
                    Logger.w(LOG_TAG, "thread was interrupted while reading");
                    readerThread.interrupt();
                }

                // broadcast disconnected state for the medical device
                BroadcastNotifier.broadcastConnectionState(mContext,
                        device.getAddress(), BroadcastNotifier.DISCONNECTED);
            }

            Logger.d(LOG_TAG, String.format("done with device %s", uri.getPath()));
        }
        catch (Exception e) {
            // Exceptions are logged and control falls through to the session removal below.
            Logger.e(LOG_TAG, "exception occured", e);
        }

        // remove the usb device from session table
        mUsbSessionsTable.remove(uri.getPath());
    }

    final class MountTask implements Runnable {

        /**
         * Package-visible so the unmount handler can match queued tasks by path.
         */
        Uri uri;
        private Context context;

        public MountTask(Context context, Uri uri) {
            super();
            this.context = context;
            this.uri = uri;
        }

        @Override
        public final void run() {

            // This blocks until reading ends, times out or is interrupted. Only then is message 1
            // with the mount path posted.
            readMountedDevice(uri);

            // notify main thread that this session is done
            Message msg = mMainHandler.obtainMessage(DEVICE_READING_COMPLETED,
                    uri.getPath());
            mMainHandler.sendMessage(msg);
        }
    }

    /**
     * Runs the adapter off the mount task's thread so that thread can bound its wait with the
     * latch. It also receives the adapter's readings.
     */
    public final class DeviceReaderThread extends Thread implements ReadingCallback {

        private MedicalDevice device;

        private Uri uri;

        private CountDownLatch latch;

        private DeviceManager deviceManager;

        private boolean hasReadings;

        private SecretKeySpec secretKey;

        private byte[] encryptedKey;

        public DeviceReaderThread(MedicalDevice device, Uri uri, CountDownLatch latch) {
            // Each thread is named after its mount path.
            super("UsbDeviceThread." + uri.getPath());
            this.uri = uri;
            this.device = device;
            this.latch = latch;
            this.deviceManager = new DeviceManager(mContext);
            this.hasReadings = false;
        }

        @Override
        public final void run() {

            // One key per read. The wrapped form is saved with every reading so that reading can
            // be decrypted later.
            secretKey = SecureRequestAdapter.RequestReader.getSecretKey();
            if (secretKey == null) {
                Logger.e(LOG_TAG, "Failed to generate data security key");
                latch.countDown();
                return;
            }
            // encrypt the secret key, so it can be stored
            encryptedKey = SecureRequestAdapter.RequestReader.wrapKey(
                    mContext, secretKey);
            if (encryptedKey == null) {
                Logger.e(LOG_TAG, "Failed to encrypt data security key");
                latch.countDown();
                return;
            }

            // get the adapter from cache and read from device
            MassStorageAdapter adapter = getAdapter(device);
            try {
                device.getAddress();
                device.isDecodeDataEnabled();
                // make a call to adapter with file path and medical device
                adapter.readDevice(this, uri);
            }
            catch (Exception e) {
                Logger.e(LOG_TAG, "Exception occured in device adapter", e);
                latch.countDown(); // lets mount task move on to the next session
            }
        }

        /**
         * Each reading is saved encrypted and as a decoded copy, then broadcast. The last reading
         * time is updated even with no readings. NetworkService starts only if some reading
         * arrived. The latch is released last, so the mount task waits until saving is done.
         */
        @Override
        public void onReadings(ArrayList<TimedData> readings) {

            // process the possible readings received
            if (readings != null && readings.size() > 0) {

                Logger.i(LOG_TAG,
                        String.format("got %d readings from %s", readings.size(),
                                device.getAddress()));

                Uri decodedUri;
                for (TimedData data : readings) {

                    // write data received as files so we can upload it
                    // encrypt raw data before saving as file
                    PersistenceUtil.encryptAndSaveReading(mContext, secretKey, encryptedKey,
                            device.getSensorId(), device.getAddress(), data,
                            null, data.timestamp, device.isUploadDecodedDataEnabled());
                    decodedUri = PersistenceUtil.saveUnencryptedDecodedReading(mContext,
                            device.getAddress(), data.label, data.timestamp);

                    // broadcast the reading
                    BroadcastNotifier.broadcastReading(mContext,
                            device.getAddress(), data, decodedUri);

                    hasReadings = true;
                }
            }
            else {
                Logger.w(LOG_TAG, "No reading available for " + device.getAddress());
            }

            // update last reading time for the device
            deviceManager.updateLastReadingTime(device, System.currentTimeMillis(), false);

            if (hasReadings) {
                // start NetworkService to upload the data
                NetworkService.start(mContext);
            }

            // now move on to next usb session
            this.latch.countDown();
        }
    }
}
