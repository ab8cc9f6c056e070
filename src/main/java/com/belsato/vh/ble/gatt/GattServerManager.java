package com.belsato.vh.ble.gatt;

import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

/*
 * The hub's local GATT server (peripheral role), opened when BleService starts and closed when it
 * stops. getInstance returns null on a device without Bluetooth LE.
 */
public final class GattServerManager {

    private static GattServerManager instance;

    private final Context context;
    private BluetoothGattServer server;

    private GattServerManager(Context context) {
        this.context = context;
    }

    public static synchronized GattServerManager getInstance(Context context) {
        if (instance == null) {
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
                return null;
            instance = new GattServerManager(context.getApplicationContext());
        }
        return instance;
    }

    /** Opens the server once. False when the stack gives no server. */
    public synchronized boolean startServer(BluetoothManager bluetoothManager) {
        if (server == null && bluetoothManager != null)
            server = bluetoothManager.openGattServer(context, new BluetoothGattServerCallback() {
            });
        return server != null;
    }

    public synchronized void stopServer() {
        if (server != null) {
            server.close();
            server = null;
        }
    }
}
