package com.belsato.vh.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Build;

import com.belsato.vh.content.DeviceAdapterFactory;
import com.belsato.vh.content.MedicalDevice;
import com.belsato.vh.utility.Logger;

import java.util.ArrayList;
import java.util.List;

/*
 * The BleService started on API 21 and later (see getBleServiceIntent). Discovery uses the LE
 * scanner with one ScanFilter per device still to be discovered, each built by that device's GATT
 * client. A device found is connected through ACTION_CONNECT_ON_DISCOVERY.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class EnhancedBleService extends BleService {

    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            DeviceState state = deviceStates.get(device.getAddress());

            // Addresses without a state are ignored. Each device is connected once per discovery.
            if (state != null && !state.discovered) {
                state.discovered = true;

                Intent intent = new Intent(ACTION_CONNECT_ON_DISCOVERY, null, EnhancedBleService.this, EnhancedBleService.class);
                intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
                startService(intent);
            }

            if (!discoveryRequired()) {
                Logger.i("EnhancedBleService", "discovered all sensors");
                stopDiscovery();
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Logger.e("EnhancedBleService", "LE scan failed: " + errorCode);
            setScanning(false);
        }
    };

    @Override
    protected void startDiscovery() {
        if (isScanning())
            return;

        List<ScanFilter> filters = new ArrayList<>();

        for (MedicalDevice device : devices) {
            if (device.requiresDiscovery() && device.getLastSeenTime() == 0) {
                Object client = DeviceAdapterFactory.create(this).createAdapter(device.getDiscreteAdapterClassName());
                ScanFilter filter = client instanceof BaseGattClient ? ((BaseGattClient) client).createScanFilter() : null;

                // A device its client cannot filter for is found only by an unfiltered scan.
                if (filter == null) {
                    filters = null;
                    break;
                }
                filters.add(filter);
            }
        }

        scanner = bluetoothAdapter.getBluetoothLeScanner();

        if (scanner == null) {
            Logger.w("EnhancedBleService", "LE scanner not available");
            return;
        }

        scanner.startScan(filters, new ScanSettings.Builder().build(), scanCallback);
        setScanning(true);

        mWorkerHandler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                stopDiscovery();
            }
        }, discoveryTimeout);
    }

    @Override
    protected void stopDiscovery() {
        if (!isScanning())
            return;

        scanner.stopScan(scanCallback);
        setScanning(false);

        // After onDestroy the scan is only stopped, with no new scan.
        if (!sStarted)
            return;

        if (discoveryRequired())
            scheduleDiscovery();
    }
}
