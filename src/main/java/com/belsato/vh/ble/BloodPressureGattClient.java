/*
 * Receives blood-pressure readings over BLE through BaseGattClient callbacks and sends them in
 * bulk when the link drops. After service discovery, onServicesReady turns on indications for
 * uuidC in service uuidB. When shouldSetTime allows it, it also writes the phone's clock to uuidN,
 * and it reads uuidD, whose first value onCharacteristicRead keeps in cachedValue. onDataRead
 * filters each uuidC value and hands accepted ones to the subclass's onPacketReceived. On
 * disconnect, onConnectionStateChange packs every entry of pendingReadings with the cached uuidD
 * value and sends each one encrypted. It then clears the queue.
 */
package com.belsato.vh.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Base64;

import com.belsato.vh.content.TimedData;
import com.belsato.vh.decoder.Decoder;
import com.belsato.vh.decoder.DeviceType;
import com.belsato.vh.utility.Logger;

import java.util.AbstractMap.SimpleEntry;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
abstract public class BloodPressureGattClient extends BaseGattClient {
    private static final String TAG = BloodPressureGattClient.class.getSimpleName();

    /**
     * Holds readings waiting for the next disconnect. Each entry becomes its own packed record,
     * and the list is emptied once all have been sent.
     */
    protected LinkedList<SimpleEntry<UUID, byte[]>> pendingReadings = new LinkedList<SimpleEntry<UUID, byte[]>>();

    /**
     * Value from the first uuidD read, kept as the same array without a copy. While it stays null,
     * packed readings carry no uuidD entry.
     */
    private byte[] cachedValue = null;
    private boolean pendingSend = false;
    private boolean flushing = false;
    private BluetoothGatt connectedGatt = null;

    protected int packetCount = 0;
    protected int maxPackets = 0;
    protected UUID primaryUuid = null;
    protected UUID secondaryUuid = null;
    protected String deviceName = "";
    /**
     * Passed straight to Decoder.decode on disconnect. It stays null unless something assigns it.
     */
    protected DeviceType decoderType = null;

    /**
     * Called only for uuidC values that passed the filtering in onDataRead.
     */
    abstract protected void onPacketReceived(UUID primaryUuid, byte[] value);

    abstract protected void prepareKey();
    abstract protected void initCharacteristics();
    abstract protected void initHandlers();
    abstract protected void initUuids();

    /**
     * The hooks run inside the superclass constructor. Subclass fields with declaration
     * initializers are not yet assigned when these calls execute, so a hook that sets such a field
     * has its value overwritten afterwards.
     */
    public BloodPressureGattClient() {
        prepareKey();
        initCharacteristics();
        initHandlers();
        initUuids();
    }

    @Override
    public final void onDataRead(BluetoothGatt gatt, UUID primaryUuid, byte[] value, int status, int length, List<BluetoothGattDescriptor> retrieved) {
        // Only uuidC values are handled, and nothing is handled if uuidC equals uuidL.
        if (!primaryUuid.equals(uuidL) && primaryUuid.equals(uuidC)) {
            boolean validData = false;

            // Acceptance rules: a value that handleValue accepts is delivered if validateData
            // passes or the data filter is off. A value that handleValue rejects is logged and
            // delivered only when the frame filter is off. For example, with the frame filter off,
            // a malformed frame still reaches onPacketReceived.
            if (handleValue(value)) {
                if (validateData(value)) {
                    validData = true;
                } else if (!getMedicalDevice().isDataFilterEnabled()) {
                    validData = true;
                } else {
                    Logger.w(TAG, decodeStringTable(103, -scrambleTable[108], 25));
                }
            } else {
                Logger.w(TAG, decodeStringTable(156, -scrambleTable[196], scrambleTable[14]));
                if (!getMedicalDevice().isFrameFilterEnabled()) {
                    validData = true;
                }
            }

            if (validData) {
                onPacketReceived(primaryUuid, value);
            }
        }
    }

    @SuppressWarnings("unused")
    @Override
    public final void onNotify(BluetoothGatt gatt, UUID uuid, byte[] value, int status, UUID primaryUuid, int successfulNotifications) {
        super.onNotify(gatt, uuid, value, status, primaryUuid, successfulNotifications);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);

        // Every pending reading is packed with the addPendingValues entries first, then the cached
        // uuidD value if any, then the reading itself. A new list is built each time because
        // packReadings clears the list it is given.
        if (newState == BluetoothProfile.STATE_DISCONNECTED) { // ON BLE DISCONNECT
            if (!pendingReadings.isEmpty()) {
                for (SimpleEntry<UUID, byte[]> pendingValue : pendingReadings) {
                    LinkedList<SimpleEntry<UUID, byte[]>> lst = new LinkedList<SimpleEntry<UUID, byte[]>>();
                    addPendingValues(lst);

                    if (cachedValue != null) {
                        lst.add(new SimpleEntry<UUID, byte[]>(uuidD, cachedValue));
                    }

                    lst.add(pendingValue);

                    // packReadings returns Base64, so this turns it back into the raw packed
                    // bytes.
                    byte[] packedData = Base64.decode(PacketAssembler.packReadings(lst), Base64.NO_WRAP);
                    String decoded = null;
                    // A native-linkage failure only logs. decoded stays null and the raw packed
                    // bytes are still sent.
                    if (isDecodeDataEnabled()) {
                        try {
                            decoded = Decoder.decode(packedData, decoderType);
                        } catch (UnsatisfiedLinkError e) {
                            Logger.e(TAG, decodeStringTable(seed & 0x3c0, -scrambleTable[153], scrambleTable[18]) + e.getMessage());
                        }
                    }

                    TimedData data = new TimedData(System.currentTimeMillis(), packedData, decoded);
                    sendDataEncrypted(data);

                    // Runs once per queued reading, so three queued readings start the network
                    // service three times.
                    startNetworkService();
                }

                // Clearing waits until after the loop, because removing entries inside the
                // for-each would make the LinkedList iterator throw
                // ConcurrentModificationException.
                pendingReadings.clear();
            }

            // Reset on every disconnect, whether or not any readings were queued.
            pendingSend = false;
            flushing = false;
        } else if (newState == BluetoothProfile.STATE_CONNECTED) { // ON BLE CONNECTED
            connectedGatt = gatt;
        }
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, UUID uuid, byte[] value, int status, int failedReads, List<BluetoothGattDescriptor> descriptors, int startingRead) {
        super.onCharacteristicRead(gatt, uuid, value, status, failedReads, descriptors, startingRead);

        // Only the read with startingRead 0 is cached. Later uuidD reads don't replace the value.
        if ((startingRead == 0) && (uuid.equals(uuidD))) {
            cachedValue = value;
        }
    }

    @Override
    protected void onServicesReady(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(uuidB);

        // If service uuidB is missing, nothing is set up, including the uuidD read below.
        if (service != null) {
            BluetoothGattCharacteristic gattCharacteristic = service.getCharacteristic(uuidC);

            if (gattCharacteristic != null) {
                gatt.setCharacteristicNotification(gattCharacteristic, true);

                BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(descriptorUuid);
                // Indications need the descriptor write. Enabling notification locally alone does
                // not make the device send values.
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                BleService.writeDescriptor(gatt, descriptor);

                if (shouldSetTime()) {
                    BluetoothGattService timeService = gatt.getService(uuidM);

                    if (timeService != null) {
                        Calendar cal = Calendar.getInstance();
                        int year = cal.get(Calendar.YEAR);
                        // Calendar.MONTH is zero-based, so January's 0 becomes 1.
                        int month = cal.get(Calendar.MONTH) + 1;
                        int day = cal.get(Calendar.DAY_OF_MONTH);
                        int hour = cal.get(Calendar.HOUR_OF_DAY);
                        int minute = cal.get(Calendar.MINUTE);
                        int second = cal.get(Calendar.SECOND);

                        // The year goes high byte first, followed by one byte each for month, day,
                        // hour, minute and second, 7 bytes in all.
                        byte[] buffer = {
                                (byte) (year >>> 8), (byte) year,
                                (byte) month,        (byte) day,
                                (byte) hour,         (byte) minute,
                                (byte) second};

                        BluetoothGattCharacteristic timeCharacteristic = timeService.getCharacteristic(uuidN);
                        if (timeCharacteristic != null) {
                            // If setValue fails, no write is queued and the failure is only
                            // logged.
                            if (timeCharacteristic.setValue(buffer)) {
                                BleService.writeCharacteristic(gatt, timeCharacteristic);
                            } else {
                                byte offset = scrambleTable[45];
                                Logger.e(TAG, decodeStringTable(offset, offset & 0x26, scrambleTable[51]));
                            }
                        } else {
                            Logger.e(TAG, decodeStringTable(scrambleTable[0], 38, scrambleTable[38]));
                        }
                    }
                }
            } else {
                // A missing uuidC is logged with deviceName. The uuidD read below still runs.
                Logger.e(TAG, decodeStringTable(90, 35, 37) + deviceName + decodeStringTable(seed | 0xe, scrambleTable[51], scrambleTable[144]));
            }

            // Runs whenever service uuidB exists, even if uuidC was missing. cachedValue is filled
            // in onCharacteristicRead.
            gattCharacteristic = service.getCharacteristic(uuidD);
            if (gattCharacteristic != null) {
                BleService.readCharacteristic(gatt, gattCharacteristic);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected final ScanFilter createScanFilter() {
        ScanFilter scanFilter = null;

        // Below Lollipop this returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();

            // Add the GATT service UUID which will be used as a filter.
            scanFilterBuilder.setServiceUuid(new ParcelUuid(uuidB));

            scanFilter = scanFilterBuilder.build();
        }

        return scanFilter;
    }

    // Decodes an obfuscated string from the scramble table.
    private static String decodeStringTable(int offset, int value, int lengthKey) {
        // Builds a string of 51 - lengthKey bytes. The first byte is value + 32, and each next
        // byte is the previous one minus table[offset] plus 1, with offset starting at the given
        // offset + 5. For example, lengthKey 49 yields a 2-character string.
        byte[] table = scrambleTable;
        offset += 4;
        int length = 51 - lengthKey;
        value += 32;
        byte[] decoded = new byte[length];
        int last = length - 1;
        int index = 0;
        while (true) {
            offset++;
            decoded[index] = (byte) value;
            if (index++ == last) {
                // The hibyte constructor maps each byte to the char (byte & 0xff).
                return new String(decoded, 0);
            }
            value = value - table[offset] + 1;
        }
    }

    private static final byte[] scrambleTable = {49, 82, -27, 79, -26, -7, -2, 8, 2, 69, -83, 6, 80, -82, 15, -14, 85, -85, 22,
            -10, -8, 17, 70, -69, -8, -2, 83, -66, -17, 4, 1, 14, -8, -5, 85, -83, 12, -3, 9, 70, -66, -4, 8, -16, 18,
            -1, -16, 16, -12, 10, -9, 0, 12, 7, -26, -7, -2, 8, 2, 69, -83, 6, 80, -70, 3, -14, 85, 1, -66, -17, 4, 1,
            14, -8, -5, 85, -83, 12, -3, 9, 70, -66, -4, 8, -16, 18, -1, -16, 16, -12, 10, -9, 0, 12, 7, -29, -12, 72,
            -76, 85, -70, 3, -14, 85, -83, 13, 4, 70, -36, -9, 17, 3, -16, 15, -4, -4, 8, 72, -72, -4, -7, 22, -10, 4,
            6, 69, -81, 14, 5, -2, -4, -4, 8, -11, -5, 10, 9, -9, 72, -76, 85, -69, -2, -4, 11, 69, -77, 14, -18, 12,
            -12, 18, 70, -67, 0, 3, -11, 12, 0, -12, 70, -18, 3, -1, -3, -12, 18, 2, 69, -72, -4, -7, 22, -10, 4, 6, 69,
            -81, 14, 5, -2, -4, -4, 8, 72, -79, 16, -1, -7, 7, -14, 85, -82, 11, -16, 22, -50, -32, 20, -12, 11, 4, -16,
            15, 69, -33, -13, 4, 46, -44, -23, 5, -17, -1, 4, 14, -7, 9, -8, -5, 85, -66, -4, 8, -16, 18, -1, -16, 16,
            -12, 10, -9, 0, 12, 7};

    /**
     * 177, so seed & 0x3c0 is 128 and seed | 0xe is 191 where it is used as an argument.
     */
    private static int seed = 85 * 2 + 7;
}
