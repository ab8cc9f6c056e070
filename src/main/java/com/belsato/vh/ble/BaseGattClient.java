/*
 * Base for Bluetooth LE GATT clients that read a fixed set of characteristics after connecting and
 * pass the resulting readings and command replies on to storage and the network service.
 * onConnectionStateChange starts service discovery and records the device address. onConnected,
 * given a success status, reads a status characteristic first; onCharacteristicRead then starts
 * reads on the main service. Each read result is cached in a field and queued in pendingValues,
 * and onServicesReady runs once the result for pendingUuid arrives. Subclasses send readings
 * through the send* methods, which wrap a lazily created AES key with RSA. The cached
 * MedicalDevice and SensorState are looked up by deviceAddress, so context and address must be set
 * before those helpers run.
 */
package com.belsato.vh.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import com.crypto.util.CryptoUtil;
import com.belsato.vh.content.CommandsManager;
import com.belsato.vh.content.ContextAwareAdapter;
import com.belsato.vh.content.DeviceManager;
import com.belsato.vh.content.MedicalDevice;
import com.belsato.vh.content.SavedCommand;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.device.model.KeyValue;
import com.belsato.vh.device.model.CommandResponse;
import com.belsato.vh.device.model.ActionResult;
import com.belsato.vh.device.model.SensorState;
import com.belsato.vh.service.NetworkService;
import com.belsato.vh.utility.ConversionUtil;
import com.belsato.vh.utility.Logger;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base class implementing common GATT client logic.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class BaseGattClient implements ContextAwareAdapter {
    /**
     * AES key created by prepareKey and reused for every reading this client sends; null until
     * generation and wrapping both succeed.
     */
    private SecretKeySpec aesKey = null;
    /**
     * The same AES key encrypted with the network service's RSA public key; always passed to
     * BleService together with aesKey.
     */
    private byte[] encryptedKey = null;
    private BleService bleService;
    /**
     * Each successful read in onCharacteristicRead appends its UUID and value here in arrival
     * order. This class never clears it, so reading a characteristic again adds a second entry.
     */
    protected LinkedList<AbstractMap.SimpleEntry<UUID, byte[]>> pendingValues = new LinkedList<>();
    protected Context context;
    /**
     * Descriptor UUID that the notification and indication helpers look up on a characteristic
     * before writing an enable or disable value to it.
     */
    public static final UUID descriptorUuid;
    private com.belsato.vh.ble.BaseGattClient.BaseGattClientBtEventsReceiver btEventsReceiver = null;
    protected String deviceAddress;
    protected static final UUID secondaryServiceUuid;
    protected static final UUID uuidA;
    protected static final UUID uuidB;
    protected static final UUID uuidC;
    protected static final UUID mainServiceUuid;
    public static final UUID dataCharUuid1;
    /**
     * The charValue, dataValue1 and statusValue fields each hold the latest successful read of one
     * characteristic and stay null until that read succeeds; addPendingValues emits only the
     * non-null ones.
     */
    protected byte[] charValue1;
    protected static final UUID charUuid1;
    protected byte[] charValue2;
    protected static final UUID charUuid2;
    protected byte[] charValue4;
    protected static final UUID charUuid3;
    protected static final UUID charUuid4;
    protected byte[] charValue3;
    protected static final UUID charUuid5;
    protected byte[] dataValue1;
    protected static final UUID uuidD;
    protected static final UUID uuidE;
    protected static final UUID uuidF;
    protected static final UUID uuidG;
    protected static final UUID measurementContextUuid;
    private MedicalDevice medicalDevice;
    protected static final UUID glucoseServiceUuid;
    protected static final UUID measurementUuid;
    protected static final UUID featureUuid;
    protected static final UUID recordAccessControlPointUuid;
    protected static final UUID configServiceUuid;
    public static final UUID statusCharUuid;
    protected byte[] charValue5;
    protected static final UUID uuidL;
    protected static final UUID uuidN;
    protected static final UUID uuidM;
    protected static final UUID uuidQ;
    protected byte[] statusValue;
    private SensorState sensorState;
    /**
     * UUID of the last characteristic read that was started. Its result is the signal to call
     * onServicesReady, so it is reassigned each time a further read starts.
     */
    private UUID pendingUuid;
    /**
     * Delta table read by decodeStringTable. The UUID strings and most log tags and messages in
     * this class are rebuilt from it, so changing any byte changes those strings.
     */
    private static final byte[] stringTable = {34, 117, -59, 1, 48, -45, 5, 32, 19, -13, -29, 27, 20, 1, -48, 42, -2, -3, 10, 7,
            48, -45, 3, 48, -45, 2, 8, -7, 18, 28, 9, 4, -6, 0, -67, 85, -4, -78, 74, 6, -4, 12, -10, -7, 20, -14, -68,
            78, 3, -10, 2, 8, -75, 79, 8, -7, -10, 4, 14, -81, 83, -12, -3, 4, 6, 6, -6, 13, -1, -62, 68, -13, 10, -61,
            73, -13, -57, 52, 3, 18, -10, 7, 0, -63, 20, 3, 18, -10, 7, 0, 18, -26, 2, 18, -12, -5, 3, 27, -27, 13, 0,
            1, -8, -1, 18, 12, -25, 18, -16, 10, 7, 0, 6, 11, -15, 13, 0, 1, -8, -1, 18, -10, 6, -6, 28, 9, 4, -6, 0,
            -67, 85, -4, -78, 74, 6, -4, 12, -10, -7, 20, -14, -68, 71, 18, -86, 87, -16, 14, 2, -9, 7, 0, -77, 83, -12,
            -3, 4, 6, 6, -6, 48, -46, 49, 8, -7, 10, 4, 1, 1, 1, -2, 5, 0, 1, 1, -2, 12, -7, 1, 1, -2, 4, 1, 9, -7, 6,
            50, -44, 42, -46, 2, 51, -3, 28, 9, 4, -6, 0, -67, 85, -4, -78, 74, 6, -4, 12, -10, -7, 20, -14, -68, 84, 5,
            -86, 87, -16, 14, 2, -9, 7, 0, -77, 83, -12, -3, 4, 6, 6, -6, 8, -7, 9, 8, -7, 6, 48, -47, 51, 8, -7, 2, 28,
            9, 4, -6, 0, -67, 85, -4, -78, 74, 6, -4, 12, -10, -7, 20, -14, -68, 67, 0, 20, 1, -14, 14, 8, -88, 77, -6,
            18, -16, 8, -75, 83, -12, -3, 4, 6, 6, -6, 13, -1, -62, 68, -13, 10, -61, 73, -13, -57, 70, -13, 14, 5, -12,
            -5, 3, -54, 65, -8, 16, 4, -7, 4, -6, -60, 56, 20, -3, -1, -16, -50, 24, 20, -3, -1, -16, 31, -11, -13, 10,
            6, -3, 4, 14, -21, -4, 8, -7, 1, 48, -43, -2, 48, -47, 8, -5, 20, 1, -51, 69, 6, 11, -15, 13, 0, 1, -8, -1,
            18, -14, 0, -67, 60, 48, -47, 9, 48, -43, -3, -5, 20, 1, -51, 68, 13, 0, 1, -8, -1, 18, -14, 0, -67, 60, 28,
            9, 4, -6, 0, -67, 85, -4, -78, 74, 6, -4, 12, -10, -7, 20, -14, -68, 78, -11, 14, 8, -14, -4, 3, 18, 2, -2,
            -12, 14, -74, 77, -82, 79, -12, 13, -7, -68, 83, -12, -3, 4, 6, 6, -6, 8, -8, 3, 48, -44, 6, 1, 1, 1, 28, 9,
            4, -6, 0, -67, 85, -4, -78, 72, -1, 16, -83, 70, 10, -10, 16, 8, -8, 5, -10, 7, 0, -77, 76, -5, 21, -88, 14,
            -12, 8, -7, 53, 8, -7, 55, 28, 9, 4, -6, 0, -67, 85, -4, -78, 83, -12, -3, 4, -67, 68, 6, -6, 18, -16, 3,
            18, -14, 14, -8, 11, 2, -10, -5, -40, -25, 8, -6, 0, 38, 11, -15, 13, 8, -16, 14, -81, 84, -13, 14, 5, -12,
            -5, 3, 15, -82, 71, -4, 9, 4, -6, 0, -53, 1, 55, 6, 11, -15, 13, 0, 1, -8, -1, 18, -10, 6, -6, -70, -4, 9,
            4, -6, 0, -67, 85, -4, -78, 74, 6, -4, 12, -10, -7, 20, -14, 0, -67, 73, 16, -86, 83, -12, 18, -12, 11, -9,
            7, 0, 48, -46, 8, 48, -46, 6, 48, -46, 7, -4, 9, 4, -6, 0, -67, 85, -4, -78, 86, -4, -11, -2, 20, -14, -68,
            84, -13, 10, 6, -3, 4, -81, 84, 2, -18, 20, -14, -68, 71, 10, 4, -81, 48, -46, 4, 48, -48, 9, 48, -46, 5,
            28, 9, 4, -6, 0, -67, 85, -4, -78, 74, 6, -4, 12, -10, -7, 20, -14, -68, 84, -13, 14, -8, -7, 12, -75, 79,
            8, -7, -10, 4, 14, -81, 83, -12, -3, 4, 6, 6, -6, 28, 9, 4, -6, 0, -67, 85, -4, -78, 81, 3, -2, -11, 3, 15,
            1, -82, 70, 10, -10, 16, 8, -8, 5, -10, 7, 0, -77, 76, -5, 21, -88, 14, -12, 48, -46, 3};
    /**
     * Mutable offset base that feeds into some decodeStringTable offsets, both here and in
     * subscribeCharacteristics; assigning it another value moves where those strings are read
     * from.
     */
    private static int baseValue = 50;

    /**
     * Runs after stringTable and baseValue are set, because static initializers run in textual
     * order. Moving this block above them would index a null table. Each UUID is built from a
     * decoded middle part passed to uuidFromString.
     */
    static
    {
        descriptorUuid = uuidFromString(decodeStringTable(stringTable[22], 416, stringTable[6]));
        secondaryServiceUuid = uuidFromString(decodeStringTable(stringTable[22], stringTable[22] | 0x140, stringTable[31]));
        uuidA = uuidFromString(decodeStringTable(stringTable[22], 234, stringTable[31]));
        mainServiceUuid = uuidFromString(decodeStringTable(stringTable[22], stringTable[455] + 1, stringTable[31]));
        dataCharUuid1 = uuidFromString(decodeStringTable(stringTable[22], stringTable[22] | 0x2ac, stringTable[6]));
        charUuid1 = uuidFromString(decodeStringTable(stringTable[22], 605, stringTable[6]));
        charUuid2 = uuidFromString(decodeStringTable(stringTable[22], stringTable[22] | 0x260, stringTable[6]));
        // The offset is taken from baseValue, so it holds only while baseValue keeps its initial
        // value.
        charUuid3 = uuidFromString(decodeStringTable(stringTable[22], baseValue | 0x204, stringTable[6]));
        charUuid4 = uuidFromString(decodeStringTable(stringTable[22], 569, stringTable[6]));
        charUuid5 = uuidFromString(decodeStringTable(stringTable[22], stringTable[22] | 0x230, stringTable[6]));
        uuidB = uuidFromString(decodeStringTable(stringTable[22], stringTable[22] | 0x1c4, stringTable[31]));
        uuidC = uuidFromString(decodeStringTable(stringTable[22], stringTable[33], stringTable[6]));
        uuidD = uuidFromString(decodeStringTable(stringTable[22], stringTable[22] | 0x1e8, stringTable[31]));
        uuidE = uuidFromString(decodeStringTable(stringTable[22], stringTable[300], stringTable[6]));
        uuidF = uuidFromString(decodeStringTable(stringTable[22], stringTable[22] | 0x1a0, stringTable[6]));
        uuidG = uuidFromString(decodeStringTable(stringTable[22], stringTable[22] | 0x9c, stringTable[31]));
        measurementContextUuid = uuidFromString(decodeStringTable(stringTable[22], stringTable[22] | 0xe4, stringTable[6]));
        glucoseServiceUuid = uuidFromString(decodeStringTable(stringTable[22], 225, stringTable[31]));
        measurementUuid = uuidFromString(decodeStringTable(stringTable[22], 329, stringTable[6]));
        featureUuid = uuidFromString(decodeStringTable(stringTable[22], stringTable[8], stringTable[6]));
        recordAccessControlPointUuid = uuidFromString(decodeStringTable(stringTable[22], 353, stringTable[6]));
        uuidL = uuidFromString(decodeStringTable(stringTable[22], 326, stringTable[6]));
        configServiceUuid = uuidFromString(decodeStringTable(stringTable[22], 458, stringTable[31]));
        statusCharUuid = uuidFromString(decodeStringTable(stringTable[22], 350, stringTable[6]));
        uuidN = uuidFromString(decodeStringTable(stringTable[22], 608, stringTable[6]));
        uuidM = uuidFromString(decodeStringTable(stringTable[22], 228, stringTable[31]));
        uuidQ = uuidFromString(decodeStringTable(stringTable[22], 156, stringTable[6]));
    }

    /**
     * Package-private injection point; handleDisconnect depends on it, so it must be set before
     * any disconnect is handled.
     */
    final void setBleService(BleService bleService) {
        this.bleService = bleService;
    }

    /**
     * Abstract; nothing in this class calls it.
     */
    protected abstract ScanFilter createScanFilter();

    public abstract void onDataRead(BluetoothGatt gatt, UUID serviceUuid, byte[] value, int reason, int status, List<BluetoothGattDescriptor> descriptors);

    /**
     * Caches a read result in the field that matches its UUID and queues it. The status read is
     * handled in a special way: its result triggers the main service reads. Only the result for
     * pendingUuid calls onServicesReady.
     */
    public void onCharacteristicRead(BluetoothGatt gatt, UUID uuid, byte[] value, int startIndex, int descriptorsSize, List<BluetoothGattDescriptor> descriptors, int status) {
        // On a failed read the method returns before caching or the pendingUuid check, so a
        // failure on the awaited characteristic does not call onServicesReady.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Logger.e(decodeStringTable(stringTable[67], stringTable[22], stringTable[455]), decodeStringTable(stringTable[317] - 1, 461, -stringTable[106]) + status);
            return;
        }

        // Only the UUIDs listed here are cached; any other UUID skips caching but still reaches
        // the pendingUuid check below.
        if (uuid.equals(charUuid1)) {
            charValue1 = value;
            pendingValues.add(new AbstractMap.SimpleEntry<>(charUuid1, charValue1));
        } else if (uuid.equals(charUuid2)) {
            charValue2 = value;
            pendingValues.add(new AbstractMap.SimpleEntry<>(charUuid2, charValue2));
        } else if (uuid.equals(charUuid4)) {
            charValue4 = value;
            pendingValues.add(new AbstractMap.SimpleEntry<>(charUuid4, charValue4));
        } else if (uuid.equals(charUuid3)) {
            charValue3 = value;
            pendingValues.add(new AbstractMap.SimpleEntry<>(charUuid3, charValue3));
        } else if (uuid.equals(charUuid5)) {
            charValue5 = value;
            pendingValues.add(new AbstractMap.SimpleEntry<>(charUuid5, charValue5));
        } else if (uuid.equals(dataCharUuid1)) {
            dataValue1 = value;
            pendingValues.add(new AbstractMap.SimpleEntry<>(dataCharUuid1, dataValue1));
        } else if (uuid.equals(statusCharUuid)) {
            statusValue = value;
            pendingValues.add(new AbstractMap.SimpleEntry<>(statusCharUuid, statusValue));
            // The status read comes first. Only after its result are the main service reads
            // started, and they move pendingUuid to the last of them. When none can be started,
            // the subclass is told right away, and only once.
            if (!subscribeCharacteristics(gatt)) {
                onServicesReady(gatt);
                return;
            }
        }

        // After the status branch has started main reads, pendingUuid names the last of them, so
        // the status result itself no longer matches here.
        if (uuid.equals(pendingUuid)) {
            onServicesReady(gatt);
        }
    }

    /**
     * Does nothing by default; subclasses override it to react to writes.
     */
    public void onCharacteristicWrite(BluetoothGatt gatt, UUID characteristicUUID, byte[] charValue, int startIndex, int descriptorsSize, List<BluetoothGattDescriptor> descriptors, int status) {
        // do nothing
    }

    /**
     * Does nothing by default; subclasses override it to handle notifications.
     */
    public void onNotify(BluetoothGatt bluetoothGatt, UUID serviceUUID, byte[] charValue, int startIndex, UUID characteristicUUID, int descriptorsSize) {
        // do nothing
    }

    /**
     * Called once the initial characteristic reads have finished, or when none could be started.
     *
     * @param gatt updated gatt object
     */
    protected abstract void onServicesReady(BluetoothGatt gatt);

    protected abstract boolean handleValue(byte[] value);

    protected abstract boolean validateData(byte[] value);

    /**
     * Starts the read chain. The config service's status characteristic is tried first; when it is
     * absent or cannot be read, the main service reads start directly. When neither starts,
     * onServicesReady runs at once.
     */
    public final void onConnected(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            boolean readStarted = false;
            // getService returns null when discovery did not find the service, which counts the
            // same as a failed read.
            BluetoothGattService service = gatt.getService(configServiceUuid);
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(statusCharUuid);
                if (characteristic != null) {
                    if (BleService.readCharacteristic(gatt, characteristic)) {
                        // The status result arrives in onCharacteristicRead, which then starts the
                        // main service reads.
                        pendingUuid = statusCharUuid;
                        readStarted = true;
                    } else {
                        Logger.e(decodeStringTable(stringTable[67], stringTable[22], stringTable[455]), decodeStringTable(stringTable[498] + 1, 237, -stringTable[106]));
                    }
                }
            }
            // The short-circuit keeps the main reads from starting here when the status read is
            // already pending.
            if (!readStarted && !subscribeCharacteristics(gatt)) {
                onServicesReady(gatt);
            }
        } else {
            // Any non-success status is handled as a disconnect.
            handleDisconnect(gatt);
        }
    }

    /**
     * Disconnects through BleService on the main thread and then records the disconnect time for
     * the device. The device is looked up by deviceAddress when it is not cached yet.
     */
    protected final void handleDisconnect(BluetoothGatt gatt) {
        Logger.i(decodeStringTable(stringTable[67], stringTable[22], stringTable[455]), decodeStringTable(stringTable[41], stringTable[41] | 0x60, stringTable[464]));
        bleService.disconnectGattOnMainThread(context, gatt);

        DeviceManager deviceManager = new DeviceManager(context);
        if (medicalDevice == null) {
            medicalDevice = BleService.findDeviceByAddress(deviceAddress);
        }
        // The current wall-clock time in milliseconds is stored, with false as the final flag.
        deviceManager.updateLastSuccessfulDisconnectTime(medicalDevice, System.currentTimeMillis(), false);
    }

    /**
     * Default handler for connection state change
     *
     * @param gatt     of affected device
     * @param status   see BluetoothGatt#GATT_* constants
     * @param newState see BluetoothProfile#STATE_* constants
     */
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Only newState decides what happens; the status argument is not examined.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Logger.d(decodeStringTable(stringTable[67], stringTable[22], stringTable[455]), decodeStringTable(stringTable[513], 356, -stringTable[91]) + gatt.getDevice() + decodeStringTable(stringTable[33], stringTable[33] | 0xed, stringTable[4]));
            // discoverServices returns false when discovery cannot be started, and that is handled
            // as a disconnect.
            if (!gatt.discoverServices()) {
                Logger.e(decodeStringTable(stringTable[67], stringTable[22], stringTable[455]), decodeStringTable(stringTable[498] + 1, 494, stringTable[312] - 1) + gatt.getDevice().getAddress());
                handleDisconnect(gatt);
            } else {
                // The address is recorded only when discovery started, and later lookups of the
                // MedicalDevice and SensorState use it.
                deviceAddress = gatt.getDevice().getAddress();
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Logger.d(decodeStringTable(stringTable[67], stringTable[22], stringTable[455]), decodeStringTable(stringTable[28], 332, -stringTable[91]) + gatt.getDevice() + decodeStringTable(stringTable[33], stringTable[33] | 0xed, stringTable[4]));
        }
    }

    /**
     * The context is used by DeviceManager, CommandsManager, NetworkService and key wrapping, so
     * it must be set before any of them run.
     */
    @Override
    public final void setContext(Context context) {
            this.context = context;
    }

   /**
    * Copies the seven bytes starting at offset and converts them to hex. ByteBuffer throws when
    * the offset lies past the end or fewer than seven bytes remain.
    */
   protected static void parseTimestamp(byte[] data, int offset) {
        ByteBuffer bb = ByteBuffer.wrap(data);
        byte[] timestamp_arr = new byte[7];
        bb.position(offset);
        for (int i = 0; i < 7; i++) {
            timestamp_arr[i] = bb.get();
        }
        ConversionUtil.bytesToHex(timestamp_arr);
    }

    /**
     * Enables local callbacks first, then writes the enable-notification value to the descriptor.
     * Returns true only when all three steps succeed.
     */
    public static boolean enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (gatt.setCharacteristicNotification(characteristic, true)) {
            BluetoothGattDescriptor cccd = characteristic.getDescriptor(descriptorUuid);
            if (cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                return BleService.writeDescriptor(gatt, cccd);
            }
        }
        return false;
    }

    /**
     * Same steps as enableNotification in reverse: callbacks are switched off and the disable
     * value is written to the descriptor.
     */
    public static boolean disableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (gatt.setCharacteristicNotification(characteristic, false)) {
            BluetoothGattDescriptor cccd = characteristic.getDescriptor(descriptorUuid);
            if (cccd.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                return BleService.writeDescriptor(gatt, cccd);
            }
        }
        return false;
    }

    /**
     * Writes the characteristic with whatever value the caller already set on it and returns
     * BleService's result.
     */
    public static boolean enableNotifyCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        return BleService.writeCharacteristic(gatt, characteristic);
    }

    public static boolean disableNotifyCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        return BleService.readCharacteristic(gatt, characteristic);
    }

    /**
     * Same three steps as enableNotification with the indication value, but each result is
     * ignored, every step runs regardless, and the caller gets no status.
     */
    public static void enableIndication(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor cccd = characteristic.getDescriptor(descriptorUuid);
        cccd.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        BleService.writeDescriptor(gatt, cccd);
    }

    /**
     * Wraps the short part between a decoded prefix and suffix. UUID.fromString throws
     * IllegalArgumentException on a malformed result, which inside the static block would fail
     * class initialization.
     */
    public static UUID uuidFromString(String s) {
        return UUID.fromString(decodeStringTable(stringTable[22], 422, stringTable[22]) + s + decodeStringTable(stringTable[11], 162, stringTable[33]));
    }

    /**
     * Appends the cached values in a fixed order: dataCharUuid1 first, then the five char values
     * and the status. This order differs from the read order used for pendingValues.
     */
    protected final void addPendingValues(LinkedList<AbstractMap.SimpleEntry<UUID, byte[]>> additionalValues) {
        if (dataValue1 != null) {
            additionalValues.add(new AbstractMap.SimpleEntry<>(dataCharUuid1, dataValue1));
        }
        if (charValue1 != null) {
            additionalValues.add(new AbstractMap.SimpleEntry<>(charUuid1, charValue1));
        }
        if (charValue2 != null) {
            additionalValues.add(new AbstractMap.SimpleEntry<>(charUuid2, charValue2));
        }
        if (charValue3 != null) {
            additionalValues.add(new AbstractMap.SimpleEntry<>(charUuid3, charValue3));
        }
        if (charValue4 != null) {
            additionalValues.add(new AbstractMap.SimpleEntry<>(charUuid4, charValue4));
        }
        if (charValue5 != null) {
            additionalValues.add(new AbstractMap.SimpleEntry<>(charUuid5, charValue5));
        }
        if (statusValue != null) {
            additionalValues.add(new AbstractMap.SimpleEntry<UUID, byte[]>(statusCharUuid, statusValue));
        }
    }

    /**
     * Packs the readings with PacketAssembler into a Base64 string and returns its decoded raw
     * bytes.
     */
    public static byte[] decodeValues(LinkedList values) {
        new PacketAssembler();
        String base64 = PacketAssembler.packReadings(values);
        return Base64.decode(base64, Base64.NO_WRAP);
    }

    /**
     * Same as sendDataEncrypted except that it passes true as the last flag to BleService.
     */
    @Deprecated
    protected final void sendData(TimedData decodedValue) {
        prepareKey();
        SensorState sensorState = getSensorState();
        BleService.onReadingReceived(context, deviceAddress, decodedValue, aesKey, encryptedKey, sensorState, true);
    }

    /**
     * Sends the reading with the cached sensor state and the current AES key and its wrapped form.
     * If key preparation failed, both are null.
     */
    protected final void sendDataEncrypted(TimedData decodedValue) {
        SensorState sensorState = getSensorState();
        prepareKey();
        BleService.onReadingReceived(context, deviceAddress, decodedValue, aesKey, encryptedKey, sensorState, false);
    }

    /**
     * Uses the caller's sensor state instead of the cached one; the cache is left unchanged.
     */
    protected final void sendDataWithState(TimedData decodedValue, SensorState sensorState) {
        prepareKey();
        BleService.onReadingReceived(context, deviceAddress, decodedValue, aesKey, encryptedKey, sensorState, false);
    }

    protected final void startNetworkService() {
        NetworkService.start(context);
    }

    /**
     * The AES key and its wrapped form are made once per client and reused by every later send. A
     * failed generation or wrapping leaves aesKey null, so the next call tries again. encryptedKey
     * is only computed together with a new aesKey.
     */
    private SecretKeySpec prepareKey() {
        if (aesKey == null) {
            try {
                aesKey = CryptoUtil.AesKeys.createKey();
                encryptedKey = encryptKey(context, aesKey);
                if (encryptedKey == null) {
                    aesKey = null;
                }
            } catch (GeneralSecurityException e) {
                Logger.e(decodeStringTable(stringTable[67], stringTable[22], stringTable[455]), decodeStringTable(stringTable[317] - 1, 425, -stringTable[106]) + e.getLocalizedMessage());
            }
        }
        return aesKey;
    }

    /**
     * Encrypts the raw AES key bytes with the public key from NetworkService. With RSA-OAEP the
     * output is as long as the modulus, for example 256 bytes for a 2048-bit key.
     */
    private static byte[] encryptKey(Context context, SecretKeySpec key) {
        byte[] encryptedData = null;
        try {
            PublicKey pubKey = NetworkService.getPublicKey(context);
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            encryptedData = cipher.doFinal(key.getEncoded());
        } catch (Exception e) {
            Logger.e(decodeStringTable(stringTable[67], stringTable[22], stringTable[455]), decodeStringTable(stringTable[0], 653, -stringTable[106]) + e.getLocalizedMessage());
        }
        return encryptedData;
    }

    /**
     * Starts reads of the main service's characteristics.
     *
     * @return true when at least one read was started
     */
    private boolean subscribeCharacteristics(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic;
        boolean readOk = false;

        // Without the main service no read starts and the caller receives false.
        BluetoothGattService service = gatt.getService(mainServiceUuid);
        if (service == null) {
            return readOk;
        }


        // Each block below follows the same pattern: a characteristic that is present and whose
        // read starts becomes the new pendingUuid. The last one started therefore decides when
        // onServicesReady fires.
        characteristic = service.getCharacteristic(charUuid1);
        if (characteristic != null) {
            if (!BleService.readCharacteristic(gatt, characteristic)) {
                Logger.e(decodeStringTable(stringTable[67], stringTable[22], stringTable[455]), decodeStringTable(stringTable[498] + 1, 614, -stringTable[106]));
            } else {
                readOk = true;
                pendingUuid = charUuid1;
            }
        }

        characteristic = service.getCharacteristic(charUuid2);
        if (characteristic != null) {
            if (!BleService.readCharacteristic(gatt, characteristic)) {
                Logger.e(decodeStringTable(stringTable[67], stringTable[22], stringTable[455]), decodeStringTable(36, 120, -stringTable[106]));
            } else {
                readOk = true;
                pendingUuid = charUuid2;
            }
        }

        characteristic = service.getCharacteristic(charUuid4);
        if (characteristic != null) {
            if (!BleService.readCharacteristic(gatt, characteristic)) {
                Logger.e(decodeStringTable(stringTable[67], stringTable[22], stringTable[455]), decodeStringTable(36, 189, -stringTable[106]));
            } else {
                readOk = true;
                pendingUuid = charUuid4;
            }
        }

        characteristic = service.getCharacteristic(charUuid3);
        if (characteristic != null) {
            if (!BleService.readCharacteristic(gatt, characteristic)) {
                Logger.e(decodeStringTable(stringTable[67], stringTable[22], stringTable[455]), decodeStringTable(stringTable[317] - 1, 533, -stringTable[76]));
            } else {
                readOk = true;
                pendingUuid = charUuid3;
            }
        }

        characteristic = service.getCharacteristic(charUuid5);
        if (characteristic != null) {
            if (!BleService.readCharacteristic(gatt, characteristic)) {
                Logger.e(decodeStringTable(stringTable[67], stringTable[22], stringTable[455]), decodeStringTable(-stringTable[5], baseValue | 0x141, -stringTable[106]));
            } else {
                readOk = true;
                pendingUuid = charUuid5;
            }
        }


        // dataCharUuid1 is tried last, so when its read starts it is the one awaited.
        characteristic = service.getCharacteristic(dataCharUuid1);
        if (characteristic != null) {
            if (!BleService.readCharacteristic(gatt, characteristic)) {
                Logger.e(decodeStringTable(stringTable[67], stringTable[22], stringTable[455]), decodeStringTable(stringTable[498], -stringTable[106], -stringTable[106]));
            } else {
                readOk = true;
                pendingUuid = dataCharUuid1;
            }
        }

        // False only when none of the six reads started, including the case where none of the
        // characteristics exists.
        return readOk;
    }

    /**
     * Looks up the device by address on first use and caches it. A null result is not cached, so
     * the lookup runs again on the next call.
     */
    protected final MedicalDevice getMedicalDevice() {
        if (medicalDevice == null) {
            medicalDevice = BleService.findDeviceByAddress(deviceAddress);
        }
        return medicalDevice;
    }

    /**
     * Turns each saved command for this device's sensor id into a SensorRecord that pairs the
     * command bytes with its command id and message id, which the send helpers later need to
     * answer it. Order follows the set returned by CommandsManager.
     */
    protected final ArrayList getSensorList() {
        ArrayList arr = new ArrayList();

        CommandsManager commandsManager = new CommandsManager(context);
        if (medicalDevice == null) {
            medicalDevice = BleService.findDeviceByAddress(deviceAddress);
        }
        LinkedHashSet<SavedCommand> commands = commandsManager.getCommands(medicalDevice.getSensorId());
        for (SavedCommand command : commands) {
            CommandInfo info = new CommandInfo(command.getId(), command.getMessageId());
            SensorRecord rec = new SensorRecord(command.getCommand().getCommand(), info);
            arr.add(rec);
        }
        return arr;
    }

    /**
     * Loads the state for deviceAddress once and returns the same object afterwards, so changes
     * made by updateSensorValue are visible to later calls.
     */
    private SensorState getSensorState() {
        if (sensorState == null) {
            DeviceManager deviceManager = new DeviceManager(context);
            sensorState = deviceManager.getSensorState(deviceAddress);
        }
        return sensorState;
    }

    /**
     * Persists the given state for deviceAddress and logs a warning when the update fails; the
     * cached sensorState field is not replaced.
     */
    protected final void saveSensorState(SensorState sensorState) {
        DeviceManager deviceManager = new DeviceManager(context);
        boolean ok = deviceManager.updateSensorState(deviceAddress, sensorState);
        if (!ok) {
            Logger.w(decodeStringTable(stringTable[67], stringTable[22], stringTable[455]), decodeStringTable(stringTable[0] - 1, 572, -stringTable[76]) + deviceAddress);
        }
    }

    /**
     * Builds a success response carrying the raw bytes and hands it to dispatchResponse.
     */
    protected final void sendSuccess(byte[] data, CommandInfo info) {
        CommandResponse cmdResp = new CommandResponse();
        cmdResp.setResponseType(ActionResult.SUCCESS);
        cmdResp.setResponse(data);
        dispatchResponse(cmdResp, info);
    }

    /**
     * Builds a failed response whose description is the given text; no response bytes are set.
     */
    protected final void sendFailure(String data, CommandInfo info) {
        CommandResponse cmdResp = new CommandResponse();
        cmdResp.setResponseType(ActionResult.FAILED);
        cmdResp.setDescription(data);
        dispatchResponse(cmdResp, info);
    }

    /**
     * Like sendSuccess, but also sets the description to the given name.
     */
    protected final void sendSuccessWithName(byte[] data, CommandInfo info, String name) {
        CommandResponse cmdResp = new CommandResponse();
        cmdResp.setResponseType(ActionResult.SUCCESS);
        cmdResp.setDescription(name);
        cmdResp.setResponse(data);
        dispatchResponse(cmdResp, info);
    }

    /**
     * Stores the response under the device's sensor id and the command's message id, deletes the
     * answered command by its id, then starts NetworkService.
     */
    private void dispatchResponse(CommandResponse cmdResp, CommandInfo info) {
        CommandsManager commandsManager = new CommandsManager(context);
        ActionResult responseType = cmdResp.getResponseType();
        byte[] response = cmdResp.getResponse();
        String description = cmdResp.getDescription();
        if (medicalDevice == null) {
            medicalDevice = BleService.findDeviceByAddress(deviceAddress);
        }
        // The response is stored before the command row is removed.
        commandsManager.addCommandResponse(responseType, response, description, medicalDevice.getSensorId(), info.msgId);
        commandsManager.deleteCommand(info.cmdId);
        NetworkService.start(context);
    }

    /**
     * Answers from the cached MedicalDevice, looking it up by address first if needed.
     */
    protected final boolean isDecodeDataEnabled() {
        if (medicalDevice == null) {
            medicalDevice = BleService.findDeviceByAddress(deviceAddress);
        }
        return medicalDevice.isDecodeDataEnabled();
    }

    /**
     * Passes the current time in milliseconds to the device, which decides whether its clock
     * should be set.
     */
    protected final boolean shouldSetTime() {
        if (medicalDevice == null) {
            medicalDevice = BleService.findDeviceByAddress(deviceAddress);
        }
        return medicalDevice.shouldSetTime(System.currentTimeMillis());
    }

    /**
     * Records the current time in milliseconds as the device's last set time and returns
     * DeviceManager's result.
     */
    protected final boolean updateLastSetDateTime() {
        if (medicalDevice == null) {
            medicalDevice = BleService.findDeviceByAddress(deviceAddress);
        }
        DeviceManager dm = new DeviceManager(context);
        return dm.updateLastSetDateTime(medicalDevice, System.currentTimeMillis());
    }

    /**
     * Updates the first entry with a matching key in place, or appends a new entry when none
     * matches or the list is null. The cached state is changed but not saved; saveSensorState must
     * be called to persist it.
     */
    protected final SensorState updateSensorValue(String key, byte[] value) {
        SensorState sensorState = getSensorState();
        boolean isNewKey = true;
        List<KeyValue> keyValues = sensorState.getKeyValues();
        if (keyValues != null) {
            for (KeyValue kv : keyValues) {
                if (key.equals(kv.getKey())) {
                    isNewKey = false;
                    kv.setValue(value);
                    break;
                }
            }
        }
        if (isNewKey) {
            KeyValue kv = new KeyValue();
            kv.setKey(key);
            kv.setValue(value);
            sensorState.addKeyValue(kv);
        }
        // The timestamp is in whole seconds: 12,345 ms becomes 12.
        sensorState.setTimestamp(System.currentTimeMillis() / 1000);
        return sensorState;
    }

    /**
     * Returns the value of the first entry whose key matches, or null when the key is absent or
     * the state has no entry list.
     */
    protected final byte[] getSensorValue(String key) {
        SensorState sensorState = getSensorState();
        List<KeyValue> l = sensorState.getKeyValues();
        if (l != null) {
            for (KeyValue kv : l) {
                if (key.equals(kv.getKey())) {
                    return kv.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Starts NetworkService with a decoded action and a Bundle that holds the given time under a
     * decoded key.
     */
    protected final void startServiceWithTime(long time) {
        Bundle data = new Bundle();
        data.putLong(decodeStringTable(-stringTable[236], 276, -stringTable[297]), time);
        NetworkService.start(context, decodeStringTable(-stringTable[5], -stringTable[83], -stringTable[297]), data);
    }

    // Rebuilds a string of len + 1 characters from the deltas stored in stringTable
    private static String decodeStringTable(int len, int off, int first) {
        // The table offset starts four past the given one and the first character is first + 45;
        // len is raised by one only to size the array.
        off += 4;
        int index = -1;
        byte[] table = stringTable;
        first += 45;
        len++;
        byte[] chars = new byte[len];
        len--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        // table is always the static stringTable, so the first pass always takes the emit branch.
        if (table == null) {
            previous = off;
            delta = len;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                index++;
                // Each character after the first equals the previous one plus the next table byte
                // minus one. For example, 100 followed by a delta of 3 gives 102.
                chars[index] = (byte) first;
                // Returns once index reaches the original len, so len + 1 characters are written.
                if (index == len) {
                    return new String(chars, 0);
                }
                previous = first;
                delta = table[off];
                emit = false;
                continue;
            }
            off++;
            // off moves forward by one table byte for each character produced.
            first = previous + delta - 1;
            emit = true;
        }
    }

    /**
     * Holds one saved command's payload together with the CommandInfo needed to answer it;
     * getSensorList creates these.
     */
    public final class SensorRecord {
        private byte[] payload;
        private CommandInfo info;
        private static String authority;

        public SensorRecord(byte[] pl, CommandInfo inf) {
            payload = pl;
            info = inf;
        }

        public SensorRecord() {
        }

        public final byte[] getPayload() {
            return payload;
        }

        public final CommandInfo getInfo() {
            return info;
        }

        /**
         * authority is static and shared by all instances; until it is set, getUpdaterConfigUri
         * builds its URI with the text null as the authority.
         */
        public static void setAuthority(String authority) {
            SensorRecord.authority = authority;
        }

        public static Uri getUpdaterConfigUri() {
            return Uri.parse("content://" + authority + "/updaterConfig");
        }
    }

    /**
     * Identifies a saved command: cmdId is the row that dispatchResponse deletes, and msgId tags
     * the stored response.
     */
    public final class CommandInfo {
        long cmdId;
        int msgId;

        public CommandInfo(long cId, int mId) {
            cmdId = cId;
            msgId = mId;
        }

        @Override
        public final String toString() {
            return "cmdID = " + cmdId + " msgid = " + msgId;
        }
    }

    /**
     * Receives bond-state broadcasts and logs the old and new state only for the device this
     * client is connected to.
     */
    public class BaseGattClientBtEventsReceiver extends BroadcastReceiver {
        private final String tag = BaseGattClientBtEventsReceiver.class.getSimpleName();

        protected BaseGattClientBtEventsReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action is compared ignoring case; every other action is ignored.
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equalsIgnoreCase(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Missing state extras are read as 0.
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);
                int prevBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, 0);
                if (device.getAddress().equals(deviceAddress)) {
                    Logger.i(tag, "Bond state changed from: " + prevBondState + " to: " + bondState);
                }
            }
        }
    }
}
