/*
 * Runs as an Android service that starts only on API 18 or later with at least one registered USB
 * device. Once started, it waits two seconds on a shared background thread, then replaces any
 * existing ZigbeeCoordinator with a fresh one and starts its UART; onDestroy stops it. Registered
 * devices are kept in a static set that the static helpers search by address, so getMedicalDevice
 * and storeReading rely on onStartCommand having run. storeReading saves a plain copy, broadcasts
 * it, saves an encrypted copy and updates the last reading time, in that order.
 */
package com.belsato.vh.zigbee;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;

import com.belsato.vh.codec2.ReflectiveLogger;
import com.belsato.vh.content.BroadcastNotifier;
import com.belsato.vh.content.ConfigManager;
import com.belsato.vh.content.DeviceAdapterFactory;
import com.belsato.vh.content.DeviceManager;
import com.belsato.vh.content.MedicalDevice;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.utility.PersistenceUtil;

import java.util.Set;

import javax.crypto.spec.SecretKeySpec;

@TargetApi(18)
public class ZigbeeService extends Service {
    public static final String TAG = ZigbeeService.class.getSimpleName();
    /**
     * Set by startIfNotRunning and cleared by stop and onDestroy; it keeps startIfNotRunning from
     * issuing repeated startService calls.
     */
    private static boolean running;
    private static HandlerThread controllerThread;
    private static Set<MedicalDevice> registeredDevices;

    ZigbeeCoordinator controller;
    private boolean destroyed;

    @Override
    public void onCreate() {
        super.onCreate();
        // Static and not quit in onDestroy, so one thread serves every service instance in the
        // process.
        if (controllerThread == null) { // lazily create thread
            controllerThread = new HandlerThread("ZigbeeController", Process.THREAD_PRIORITY_BACKGROUND);
            controllerThread.start();
        }
    }

    @Override
    @TargetApi(18)
    public void onDestroy() {
        super.onDestroy();
        running = false;
        // destroyed is set under the same lock the delayed runnable takes, so a runnable firing
        // after destroy returns without making a coordinator.
        synchronized (this) {
            destroyed = true;
            if (controller != null) {
                controller.stopUart();
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (Build.VERSION.SDK_INT < 18) {
            ReflectiveLogger.warn(TAG, "device version does not support USB");
            stopSelf();
            return START_NOT_STICKY;
        }
        // Replaces the static set on every start; this is the set getMedicalDevice searches.
        registeredDevices = getZigBeeDevices(this);

        if (registeredDevices.size() == 0) {
            // cannot receive commands without any registered devices
            ReflectiveLogger.info(TAG, "there is no registered zigbee device");
            stopSelf();
            return START_NOT_STICKY;
        }

        ReflectiveLogger.info(TAG, "number of registered zigbee devices " + registeredDevices.size());
        for (MedicalDevice registeredDevice : registeredDevices) {
        }
        // Every start posts its own runnable, and each one stops the previous coordinator before
        // creating another, so only the last one keeps running.
        new Handler(controllerThread.getLooper()).postDelayed(new Runnable() {

            public final void run() {
                synchronized (ZigbeeService.this) {
                    if (destroyed) return;
                    if (controller != null) {
                        controller.stopUart();
                    }
                    controller = new ZigbeeCoordinator(ZigbeeService.this);
                    controller.initUart(ZigbeeService.this);
                    controller.startUart();
                }
            }
        }, 2000); // 2 seconds

        // Not sticky: the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    public static synchronized void startIfNotRunning(Context context) {
        if (running) return;
        // Nothing starts while the hub is inactive, and running is only set once startService has
        // been requested.
        if (!new ConfigManager(context).isHubActive()) return;
        context.startService(new Intent(context, ZigbeeService.class));
        running = true;
    }

    public static synchronized void stop(Context context) {
        context.stopService(new Intent(context, ZigbeeService.class));
        running = false;
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    static void storeReading(Context context, String deviceAddress,
                             TimedData healthData, SecretKeySpec key, byte[] encryptedKey) {

        MedicalDevice medicalDevice = getMedicalDevice(deviceAddress);
        if(medicalDevice == null ){
            ReflectiveLogger.warn(TAG, "device is not registered" + deviceAddress);
            return;
        }

        // The unencrypted copy is saved first because its Uri goes into the broadcast; the
        // encrypted copy, with the device's upload flag, follows.
        Uri dataUri = PersistenceUtil.saveUnencryptedDecodedReading(context, medicalDevice.getAddress(),
                healthData.label, healthData.timestamp);

        BroadcastNotifier.broadcastReading(context, medicalDevice.getAddress(), healthData, dataUri);
        PersistenceUtil.encryptAndSaveReading(context, key, encryptedKey, medicalDevice.getSensorId(),
                medicalDevice.getAddress(), healthData, null, healthData.timestamp, medicalDevice.isUploadDecodedDataEnabled());

        new DeviceManager(context).updateLastReadingTime(medicalDevice, System.currentTimeMillis(), false);
    }

    public static MedicalDevice getMedicalDevice(String zigbeeAddress) {
        // Registered addresses carry the fixed prefix 15a2:0300:, so "00124B" is looked up as
        // "15a2:0300:00124B" and matched ignoring case; registeredDevices must already be loaded.
        String usbAddress = String.format("%s:%s:%s", "15a2", "0300", zigbeeAddress);
        for (MedicalDevice medicalDevice : registeredDevices) {
            if(medicalDevice.getAddress().equalsIgnoreCase(usbAddress)){
               return medicalDevice;
            }
        }
        return null;
    }

    public static Set<MedicalDevice> getZigBeeDevices(Context context) {
        return new DeviceManager(context).findAllUsbDevices();
    }

    static ZigbeeDevice findZigbeeDevice(Context context, MedicalDevice medicalDevice) {
        String className = medicalDevice.getDiscreteAdapterClassName();
        Object adapter = DeviceAdapterFactory.create(context).createAdapter(className);

        // A null adapter also fails instanceof and yields null.
        if (!(adapter instanceof ZigbeeDevice)) return null;
        return (ZigbeeDevice) adapter;
    }
}
