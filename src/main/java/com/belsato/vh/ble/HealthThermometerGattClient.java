/*
 * Reads health-thermometer measurements over BLE. onServicesReady turns on indications for uuidF
 * in service uuidE. onDataRead checks each uuidF value for a 13-byte length and a nonzero
 * temperature field, subject to the filter settings. It then packs the value, optionally decodes
 * it and sends it encrypted. A send sets readingReady, and on disconnect onConnectionStateChange
 * starts the network service only if that flag is set. The CommandsAdapter methods do nothing.
 * decodeStringTable builds log text and map keys from keyTable.
 */
package com.belsato.vh.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanFilter;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Base64;

import com.belsato.vh.device.model.CommandResponse;
import com.belsato.vh.content.CommandsAdapter;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.decoder.Decoder;
import com.belsato.vh.decoder.DeviceType;
import com.belsato.vh.utility.ConversionUtil;
import com.belsato.vh.utility.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.AbstractMap.SimpleEntry;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
@SuppressWarnings("FieldCanBeLocal")
public class HealthThermometerGattClient extends BaseGattClient implements CommandsAdapter {
    @Override
    protected final boolean handleValue(byte[] value) {
        // Exactly 13 bytes. onDataRead repeats this test inline rather than calling this method.
        return value.length == 13;
    }

    @SuppressWarnings("unused")
    @Override
    protected final boolean validateData(byte[] value) {
        Map<String, Integer> options = new HashMap<String, Integer>();
        ByteBuffer bb = ByteBuffer.wrap(value);
        // Flag byte: bit 0 picks where the temperature short is read, bit 1 marks a 7-byte
        // timestamp, and bit 2 marks a type/location byte.
        byte flag = bb.get();
        int isFahrenheit  = flag & 0x01;
        int hasTimestamp  = (flag >>> 1) & 0x01;
        int hasTypeAndLoc = (flag >>> 2) & 0x01;
        int index = 0;
        short intValue;

        // index ends at 5 on either branch. With a timestamp it becomes 12, the last byte of a
        // 13-byte value.
        if (isFahrenheit == 0) {
            ++index;
            intValue = bb.getShort(1);
            index += 4;
        }
        else {
            index += 3;
            intValue = bb.getShort(3);
            index += 2;
        }

        // ByteBuffer reads big-endian by default, so reverseBytes flips the short. For example,
        // bytes 0x2C 0x01 read as 0x2C01 and become 0x012C = 300. This key must stay identical to
        // the one looked up below.
        options.put(decodeStringTable(keyTable[47] + 1, keyTable[7] - 1, (keyTable[7] - 1) | 0x2e), (int) (Short.reverseBytes(intValue)));
        options.put(decodeStringTable(keyTable[133], keyTable[170], keyTable[28]), isFahrenheit);

        if (hasTimestamp == 1) {
            index += 7;
        }

        if (hasTypeAndLoc == 1) {
            byte typeAndLoc = bb.get(index);
            options.put(decodeStringTable(keyTable[133], keyTable[7] - 1, keyTable[2]), hasTypeAndLoc);
        }

        // Dividing by 10 doesn't change the zero test. Only a raw value of exactly 0 fails, while
        // a raw 1 gives 0.1 and passes.
        if (((float) options.get(decodeStringTable(keyTable[47] + 1, keyTable[7] - 1, (keyTable[7] - 1) | 0x2e))) / 10.0f == 0) {
            return false;
        }

        return true;
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);

        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // readingReady is set by onDataRead after a measurement has been sent.
            if (readingReady) {
                startNetworkService();
            }
        }
    }

    @Override
    protected final void onServicesReady(BluetoothGatt gatt) {
        // The getService result is used directly, without a null check.
        BluetoothGattCharacteristic health_thermometer_measurement = gatt.getService(uuidE).getCharacteristic(uuidF);

        if (health_thermometer_measurement != null) {
            gatt.setCharacteristicNotification(health_thermometer_measurement, true);

            BluetoothGattDescriptor descriptor = health_thermometer_measurement.getDescriptor(descriptorUuid);
            // Indications, not notifications, are enabled by this descriptor value.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            BleService.writeDescriptor(gatt, descriptor);
        } else {
            Logger.e(TAG, decodeStringTable(keyTable[7] - 1, keyTable[2], keyTable[2] | 0x18));
        }
    }

    @Override
    public final void onDataRead(BluetoothGatt gatt, UUID uuid, byte[] value, int status, int length, List<BluetoothGattDescriptor> retrieved) {
        if (uuid.equals(uuidF)) {
            Logger.d(TAG, decodeStringTable(keyTable[264], keyTable[2], keyTable[2] | 0x8b) + ConversionUtil.bytesToHex(value));

            // Same 13-byte rule as handleValue.
            boolean isDataValid = (value.length == 13);
            boolean validData = false;

            // if len is 13, then handle
            if (isDataValid) {
                // Same acceptance rules as the blood-pressure client: data-filter failures pass
                // only when the data filter is off, and length failures pass only when the frame
                // filter is off.
                if (validateData(value)) {
                    validData = true;
                } else if (!getMedicalDevice().isDataFilterEnabled()) {
                    validData = true;
                } else {
                    Logger.w(TAG, decodeStringTable(23, keyTable[29] - 1, offsetBase - 1));
                }
            } else {
                Logger.w(TAG, decodeStringTable(keyTable[40], keyTable[133], keyTable[133] | 0xc5));
                if (!getMedicalDevice().isFrameFilterEnabled()) {
                    validData = true;
                }
            }

            if (validData) {
                // addPendingValues entries come first, then the measurement. packReadings empties
                // this list.
                LinkedList<SimpleEntry<UUID, byte[]>> pendingValues = new LinkedList<SimpleEntry<UUID, byte[]>>();

                addPendingValues(pendingValues);
                pendingValues.add(new SimpleEntry<UUID, byte[]>(uuidF, value));
                // packReadings returns Base64, so this turns it back into the raw packed bytes.
                byte[] packedData = Base64.decode(PacketAssembler.packReadings(pendingValues), Base64.NO_WRAP);

                String decoded = null;
                if (isDecodeDataEnabled()) {
                    decoded = decodeData(packedData);
                }

                TimedData data = new TimedData(System.currentTimeMillis(), packedData, decoded);
                sendDataEncrypted(data);

                // Set only after a measurement has been sent.
                readingReady = true;
            }
        }
    }

    /**
     * Always decodes with the same fixed DeviceType. On a native-linkage failure it logs and
     * returns null, and the caller still sends the raw bytes.
     */
    private static String decodeData(byte[] data) {
        String decodedData = null;

        try {
            decodedData = Decoder.decode(data, DeviceType.FORA_BLE);
        } catch (UnsatisfiedLinkError e) {
            Logger.e(TAG, decodeStringTable((keyTable[174] - 1), keyTable[6], 133) + e.getMessage());
        }

        return decodedData;
    }

    /**
     * Command support is a no-op: disconnectDevice ignores its argument and both send methods return null.
     */
    @Override
    public final void disconnectDevice(String name) {
    }

    @Override
    public final CommandResponse sendCommand(byte[] command, String name) throws Exception {
        return null;
    }

    @Override
    public final CommandResponse sendCommandViaSocket(BluetoothSocket socket, byte[] command, String queueItemId) throws IOException {
        return null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected final ScanFilter createScanFilter() {
        ScanFilter scanFilter = null;

        // Below Lollipop this returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();

            // Add the GATT service UUID which will be used as a filter.
            scanFilterBuilder.setServiceUuid(new ParcelUuid(uuidE));

            scanFilter = scanFilterBuilder.build();
        }

        return scanFilter;
    }

    private final static byte[] keyTable = {112, -98, 32, -88, 19, -2, 17, 1, -8, 25, -3, 3, 1, 8, -9, -8, -4, 18, 2, -3, -13,
            8, -8, 9, 6, -31, 25, -5, 11, 49, -5, 3, -7, 11, 28, 17, -15, 8, 3, -11, 13, -17, 19, 1, -3, -13, -17, 37,
            -9, -11, -15, 8, 3, -11, 13, -17, 19, 1, -3, -13, 17, 8, 3, -11, 13, -17, 19, 1, -3, -13, -69, 77, -8, -4,
            18, 2, -3, -13, 8, -8, 9, 6, -84, 67, 5, -7, 17, -17, 2, 17, -15, 13, -9, 10, 1, -11, -6, -67, 78, 1, 5,
            -84, 70, 9, 6, -7, -10, -67, 37, 10, -16, -2, 17, -14, 5, 5, -7, -71, 73, 5, 8, -21, 11, -3, -5, -68, 82,
            -13, -4, 3, 5, 5, -7, 34, 6, -1, -12, 12, 6, -9, -8, 10, -71, 77, -84, 70, 3, 5, -10, -68, 78, -13, 19, -11,
            13, -17, -69, 68, 1, -2, 12, -11, 1, 13, -69, 37, -12, 3, -15, 13, 7, -8, 45, -11, 21, 17, 8, 3, -11, 13,
            -17, 19, 1, -3, -13, -69, 77, -8, -4, 18, 2, -3, -13, 8, -8, 9, 6, -84, 82, -13, -2, 2, 4, 13, -17, -1, -42,
            -26, 26, 18, 1, -2, -3, -66, 28, 37, 6, -15, 14, 1, -11, 5, -13, 11, -76, 52, 30, -17, 2, 17, 35, 5, -7, -2,
            13, 19, -2, 2, 4, 13, -17, -1, -68, 73, 5, 8, -21, 11, -3, -5, -68, 82, -13, -4, 3, 5, 5, -7, -71, 80, -15,
            2, 8, -6, 15, -84, 83, -10, 17, -21, 27, -10};

    /**
     * Used as offsetBase - 1, which is 104, in the data-filter warning.
     */
    private static int offsetBase = 105;

    private static final String TAG = HealthThermometerGattClient.class.getSimpleName();

    /**
     * Defaults to false until the first accepted measurement.
     */
    private boolean readingReady;

    // Decodes an obfuscated string from the key table.
    private static String decodeStringTable(int lengthKey, int valueKey, int offset) {
        // Builds a string of 49 - lengthKey bytes. The first byte is 116 - valueKey, and each next
        // byte adds table[offset], with offset starting at the given offset + 4. For example,
        // lengthKey 47 yields 2 characters.
        int current = 116 - valueKey;
        int length = 49 - lengthKey;
        offset += 4;
        int index = 0;
        byte[] table = keyTable;
        byte[] decodedTable = new byte[length];
        int last = length - 1;
        while (true) {
            decodedTable[index] = (byte) current;
            if (index == last) {
                // The hibyte constructor maps each byte to the char (byte & 0xff).
                return new String(decodedTable, 0);
            }
            index++;
            current = current + table[offset];
            offset++;
        }
    }
}
