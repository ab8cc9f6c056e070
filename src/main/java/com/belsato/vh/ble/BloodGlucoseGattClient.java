/*
 * Downloads stored glucose records from a Bluetooth LE glucose service and forwards each one as a
 * packed payload. onServicesReady enables measurement notifications, and onNotify chains each
 * confirmed subscription to the next: measurement context, then record access control point
 * indications. When the feature characteristic is read, onCharacteristicRead resets the buffers,
 * finds the last sequence already handled and writes a record request to the control point.
 * onDataRead buffers measurements and contexts by sequence number and sends each record once it is
 * complete, saving its sequence so a later session asks only for newer records.
 */
package com.belsato.vh.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Base64;

import com.belsato.vh.codec.ListCodec2;
import com.belsato.vh.device.model.SensorState;
import com.belsato.vh.codec2.ReflectiveLogger;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.utility.ConversionUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Subclasses supply encodeValue and requestNext and may add entries to extraEntries; the
 * connection, subscription and record handling here is final.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class BloodGlucoseGattClient extends BaseGattClient {

    private final static String logTag = BloodGlucoseGattClient.class.getSimpleName();

    /**
     * Set only by enableIndication; onCharacteristicRead writes to it, so indications must be
     * enabled before the feature read completes.
     */
    private BluetoothGattCharacteristic controlPoint;

    /**
     * Counts every measurement notification, including ones skipped as already handled.
     */
    private int notifyCount = 0;
    /**
     * Highest sequence handled in an earlier session; measurements and contexts at or below it,
     * compared as signed shorts, are ignored.
     */
    private short lastSequence;
    private int recordCount;
    private long startTime;
    protected BluetoothGattCharacteristic featureCharacteristic;
    /**
     * Measurement packets keyed by sequence; recreated on each feature read.
     */
    private Hashtable<Short, byte[]> records;
    private Hashtable<Short, byte[]> contexts;
    /**
     * Sequences whose measurement set flag bit 0x10 and so must wait for a matching context before
     * being sent.
     */
    private HashSet<Short> contextSequences;

    private final static byte[] ENCODED_STRINGS = new byte[]{22, 15, 109, -35, 5, -8, -3, 7, 1, 68, -84, 5, 79, -82, 13, 4, -3, 68, -77, 8, 4,
            -18, -2, 3, 13, -8, 8, -9, -6, 1, -1, 79, -78, 9, -18, 87, -77, 8, 4, -18, -2, 3, 13, -8, 8, -9, -6, 1, 83,
            -70, -9, -6, 7, 10, 68, -8, -5, 84, -82, 13, -14, 3, 1, 1, -5, 14, 69, -79, 1, 78, -50, 17, -2, -13, 48, -1,
            11, -13, 17, -19, 11, -6, 1, 78, -84, 5, 79, -82, 13, 4, -3, 68, -77, 8, 4, -18, -2, 3, 13, -8, 8, -9, -6,
            1, 83, -67, -12, 2, -3, 4, 7, -15, 15, 1, 68, -83, -2, 18, 0, -2, -14, 0, 13, -15, 9, 0, -13, -37, -9, 18,
            -12, -4, 14, 21, -34, 3, 9, -3, -3, 7, 18, -33, 19, -19, 15, 6, -19, 0, 52, -68, -5, -10, 16, -12, 1, 0, 9,
            2, -17, 15, 1, 68, -59, -8, -5, 84, -85, 7, 3, -3, -1, -8, 9, 78, -82, 13, -14, 3, 1, 1, -5, 14, 11, -18,
            -1, 21, -12, -3, -1, -8, 9, 15, -20, 14, -12, -4, 16, -9, 11, -2, 6, -15, -7, 8, 11, -3, -13, 19, -37, -9,
            18, -12, -4, 14, 69, -83, 14, -13, -4, 13, 6, -2, 69, -78, -1, -5, 84, -70, -9, -6, 7, 10, -9, 13, -1, -10,
            3, -5, 7, 71, -78, -1, -5, 11, 3, -3, 6, 2, -19, 11, -6, 1, 78, -79, 1, 78, -5, -78, 83, -70, 5, -8, -3, 7,
            1, 68, -87, 14, -11, 12, 72, -69, -13, 0, 3, -3, 82, -5, -63, 13, 4, -3, 68, -5, -63, 68, -78, 9, -18, 87,
            -77, 8, 4, -18, -2, 3, 5, 8, -9, -6, 1, 14, -12, -4, 16, -9, 11, -2, 23, -39, 8, 15, -2, -8, 2, -5, 7, 71,
            -77, 8, 4, -18, -2, 3, 13, -8, 8, -9, -6, 84, -87, 14, -11, 12, 72, -83, 14, -12, -4, 16, -9, 11, -2, 69,
            -3, -2, -63};
    /**
     * Mixed into the decodeStringTable arguments; it is static and not final, so changing it
     * changes those arguments.
     */
    private static int offsetBase = 152;

    /**
     * Always false and final: records are handled through onDataRead instead of the base value
     * path.
     */
    @Override
    protected final boolean handleValue(byte[] data) {
        return false;
    }

    /**
     * Always false and final, for the same reason as handleValue.
     */
    @Override
    protected final boolean validateData(byte[] data) {
        return false;
    }

    /**
     * Turns the packed raw payload into a readable string; called only when isDecodeDataEnabled()
     * is true, otherwise the decoded value sent is null.
     */
    protected abstract String encodeValue(byte[] rawData);

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // The base class handles the state change first; the extra work below runs only on
        // disconnect.
        super.onConnectionStateChange(gatt, status, newState);
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            ReflectiveLogger.debug(logTag, decodeStringTable(44, ENCODED_STRINGS[117], 166) + gatt.getDevice()
                    + decodeStringTable(ENCODED_STRINGS[0], ENCODED_STRINGS[118], ENCODED_STRINGS[118] | 0xa6));
            ReflectiveLogger.info(logTag, String.format(decodeStringTable(ENCODED_STRINGS[8], ENCODED_STRINGS[0], 32), recordCount));
            // pendingReport is set once a record has been sent in onDataRead, so the network
            // service starts only if this connection produced data.
            if (pendingReport) {
                startNetworkService();
            }
        }
    }

    @Override
    protected final void onServicesReady(BluetoothGatt gatt) {
        // Without the glucose service nothing is subscribed and the transfer never starts.
        BluetoothGattService service = gatt.getService(glucoseServiceUuid);
        if (service == null) {
            ReflectiveLogger.warn(logTag, decodeStringTable(44, offsetBase & 0x7e, 103));
            return;
        }

        featureCharacteristic = service.getCharacteristic(featureUuid);

        service = gatt.getService(glucoseServiceUuid);
        if (service != null) {
            BluetoothGattCharacteristic bluetoothGattCharacteristic = service.getCharacteristic(measurementUuid);
            if (bluetoothGattCharacteristic != null) {
                // Starts the subscription chain; the rest continues in onNotify once this
                // descriptor write is confirmed.
                enableNotification(gatt, bluetoothGattCharacteristic);
            }
        }
    }

    /**
     * Last step of the subscription chain, called from onNotify; if the service or characteristic
     * is missing it returns and controlPoint keeps its previous value.
     */
    private void enableIndication(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(glucoseServiceUuid);
        if (service == null) return;

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(recordAccessControlPointUuid);
        if (characteristic == null) return;

        // Local notification is turned on before the remote descriptor write, so indications are
        // delivered as soon as the peer enables them.
        gatt.setCharacteristicNotification(characteristic, true);

        // Enable remote indications
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BaseGattClient.descriptorUuid);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);

        BleService.writeDescriptor(gatt, descriptor);
        controlPoint = characteristic;
    }

    /**
     * Copy of the feature value; it is appended last to every payload built in onDataRead.
     */
    private byte[] initialValue;

    @Override
    public final void onCharacteristicRead(final BluetoothGatt gatt, final UUID characteristicId, final byte[] value, final int offset, final int result, final List<BluetoothGattDescriptor> descriptors, final int state) {
        super.onCharacteristicRead(gatt, characteristicId, value, offset, result, descriptors, state);

        // Only feature reads start a transfer; other reads go just to the base class.
        if (characteristicId.equals(featureUuid)) {
            initialValue = Arrays.copyOf(value, value.length);
            records = new Hashtable<Short, byte[]>();
            contexts = new Hashtable<Short, byte[]>();
            contextSequences = new HashSet<Short>();

            notifyCount = 0;
            recordCount = 0;
            startTime = System.currentTimeMillis();

            // The key suffix is the MD5 hex of the log tag plus device address, so each device
            // keeps its own stored sequence.
            String md5 = ListCodec2.ListDecoder.hexDigest("MD5", (logTag + deviceAddress).getBytes());
            SharedPreferences preferences = context.getSharedPreferences(decodeStringTable(44, ENCODED_STRINGS[117], BloodGlucoseGattClient.offsetBase | 32), 0);
            // The stored int is cast to short, matching the 16-bit sequence numbers from the
            // device.
            lastSequence = (short) preferences.getInt(decodeStringTable(ENCODED_STRINGS[7], 26, 129) + md5, 0);
            // When preferences hold no sequence, the one saved in sensor state by buildRequest is
            // used; it needs at least two bytes, read little-endian.
            if (lastSequence == 0) {
                byte[] lastBytes = getSensorValue(decodeStringTable(ENCODED_STRINGS[118], ENCODED_STRINGS[53], ENCODED_STRINGS[53]));
                ByteBuffer buffer;
                if (lastBytes == null) {
                    buffer = null;
                } else {
                    buffer = ByteBuffer.wrap(lastBytes);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                }
                lastSequence = buffer == null ? 0 : buffer.getShort();
            } else {
                // A sequence found in preferences is moved into sensor state and the preference
                // key is removed, so later sessions read it through the branch above.
                saveSensorState(buildRequest(lastSequence));
                String md5dig2 = ListCodec2.ListDecoder.hexDigest("MD5", (logTag + deviceAddress).getBytes());
                context.getSharedPreferences(decodeStringTable(44, ENCODED_STRINGS[117], BloodGlucoseGattClient.offsetBase | 32), 0).edit().remove(decodeStringTable(ENCODED_STRINGS[7], 26, 129) + md5dig2).commit();
            }

            // Record access control point request: op code 1 reports stored records; operator 1
            // asks for all of them.
            if (lastSequence == 0) {
                // request all stored records
                controlPoint.setValue(new byte[]{1, 1});
                BleService.writeCharacteristic(gatt, controlPoint);
            } else {
                // Operator 3 with filter type 1 asks for records with sequence greater than or
                // equal to the value. Example: lastSequence 41 gives 42, written as bytes 0x2A
                // 0x00. Past 32767 the cast wraps to a negative short.
                int nextSequence = lastSequence + 1;
                ByteBuffer buffer = ByteBuffer.allocate(2);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                buffer.putShort((short) nextSequence);
                byte[] bytes = buffer.array();
                controlPoint.setValue(new byte[]{1, 3, 1, bytes[0], bytes[1]});
                BleService.writeCharacteristic(gatt, controlPoint);
            }
        }
    }

    /**
     * Handles control point responses, measurements and contexts; after each, it checks whether
     * the sequence just parsed now has a complete record to send.
     */
    @Override
    public void onDataRead(BluetoothGatt gatt, UUID characteristicId, byte[] data, int size, int leSize, List<BluetoothGattDescriptor> descriptors) {
        // Zero means no sequence was parsed, so control point responses never trigger sending.
        short sequence = 0;
        if (characteristicId.equals(recordAccessControlPointUuid)) {
            ReflectiveLogger.info(logTag, decodeStringTable(ENCODED_STRINGS[269], -ENCODED_STRINGS[192], 256) + ConversionUtil.bytesToHex(data));
            // Op code 6 is a response code; byte 2 echoes the request op code (1, report records)
            // and byte 3 is the result, 1 for success or 6 for no records found. Every response,
            // including unknown ones, leads to requestNext.
            if (data[0] == 6) {
                if (data[2] == 1) {
                    if (data[3] == 1) {
                        ReflectiveLogger.info(logTag, decodeStringTable(ENCODED_STRINGS[15], ENCODED_STRINGS[148], 236));
                    } else if (data[3] == 6) {
                        ReflectiveLogger.info(logTag, decodeStringTable(ENCODED_STRINGS[4], 25, 281));
                    } else {
                        ReflectiveLogger.error(logTag, decodeStringTable(ENCODED_STRINGS[14], ENCODED_STRINGS[14] << 1, 307));
                    }
                }
                requestNext(gatt);
            } else {
                ReflectiveLogger.warn(logTag, decodeStringTable(ENCODED_STRINGS[269], ENCODED_STRINGS[142], offsetBase - 4));
                requestNext(gatt);
            }
        } else if (characteristicId.equals(measurementUuid)) {
            // Byte 0 holds flags; bytes 1 and 2 hold the sequence, little-endian. Example: {0x10,
            // 0x2A, 0x00, ...} gives sequence 42 with a context expected.
            ByteBuffer buffer = ByteBuffer.wrap(data, 1, 2);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            sequence = buffer.getShort();

            notifyCount++;
            if (sequence > lastSequence) {
                records.put(sequence, Arrays.copyOf(data, data.length));
                // flag bit 0x10: a context record follows for this sequence
                if ((data[0] & 16) == 16) {
                    contextSequences.add(sequence);
                }
                recordCount++;
            }
        } else if (characteristicId.equals(measurementContextUuid)) {
            ByteBuffer buffer = ByteBuffer.wrap(data, 1, 2);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            sequence = buffer.getShort();

            if (sequence > lastSequence)
                contexts.put(sequence, Arrays.copyOf(data, data.length));
        }

        if (sequence != 0 && records.containsKey(sequence)) {
            // A record is sent when it needs no context, or its context has arrived; either
            // arrival order ends up here.
            if (!contextSequences.contains(sequence) || contextSequences.contains(sequence) && contexts.containsKey(sequence)) {
                SensorState request = buildRequest(sequence);
                ReflectiveLogger.info(logTag, String.format(decodeStringTable(ENCODED_STRINGS[23], 36, ENCODED_STRINGS[118]), sequence));
                // Payload order: pending values, subclass extra entries, measurement, context if
                // present, then the feature value.
                LinkedList<AbstractMap.SimpleEntry<UUID, byte[]>> items = new LinkedList<AbstractMap.SimpleEntry<UUID, byte[]>>();
                addPendingValues(items);
                addExtraEntries(items);
                items.add(new AbstractMap.SimpleEntry<UUID, byte[]>(measurementUuid, records.get(sequence)));

                if (contexts.containsKey(sequence)) {
                    items.add(new AbstractMap.SimpleEntry<UUID, byte[]>(measurementContextUuid, contexts.get(sequence)));
                }
                items.add(new AbstractMap.SimpleEntry<UUID, byte[]>(featureUuid, initialValue));
                // packReadings returns Base64 text, which is decoded back into the raw bytes sent.
                byte[] rawData = Base64.decode(new PacketAssembler().packReadings(items), Base64.NO_WRAP);
                String decodedValue = null;
                if (isDecodeDataEnabled()) {
                    decodedValue = encodeValue(rawData);
                }
                sendDataWithState(new TimedData(System.currentTimeMillis(), rawData, decodedValue), request);
                pendingReport = true;
                // Saving this sequence lets the next session's feature read request only later
                // records.
                saveSensorState(request);
            }
        }
    }

    /**
     * Receives descriptor write results and drives the subscription chain: measurement, then
     * context if the device has it, then control point indications. A non-zero status logs and
     * stops the chain.
     */
    @Override
    public void onNotify(BluetoothGatt gatt, UUID descriptorId, byte[] uniqueId, int instanceId, UUID characteristicId, int status) {
        if (descriptorId.equals(descriptorUuid)) {
            if (status != 0) {
                ReflectiveLogger.error(logTag, String.format(decodeStringTable(ENCODED_STRINGS[65], ENCODED_STRINGS[65] | 33, ENCODED_STRINGS[12]), characteristicId, status));
                return;
            }

            if (characteristicId.equals(recordAccessControlPointUuid)) {
                controlPointSubscribed = true;
                return;
            }

            if (characteristicId.equals(measurementUuid)) {
                measurementSubscribed = true;

                boolean missingCharacteristic = true;
                BluetoothGattService service = gatt.getService(glucoseServiceUuid);
                if (service != null) {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(measurementContextUuid);
                    if (characteristic != null) {
                        enableNotification(gatt, characteristic);
                        missingCharacteristic = false;
                    }
                }

                if (missingCharacteristic) {
                    // Without a context characteristic the chain skips straight to control point
                    // indications.
                    subscriptionDone = true;
                    enableIndication(gatt);
                }
                return;
            }

            if (characteristicId.equals(measurementContextUuid)) {
                subscriptionDone = true;
                enableIndication(gatt);
                return;
            }
        }
    }

    /**
     * Subscription progress flags set only in onNotify; subclasses can read them to know when the
     * control point is ready.
     */
    protected boolean controlPointSubscribed;
    protected boolean measurementSubscribed;
    protected boolean subscriptionDone;

    private boolean pendingReport = false;

    /**
     * The read result arrives in onCharacteristicRead, which writes to controlPoint, so call this
     * only after indications are enabled.
     */
    protected final void readFeature(BluetoothGatt gatt) {
        gatt.readCharacteristic(featureCharacteristic);
    }

    /**
     * Entries a subclass wants in every payload; they are added in this order after pending values
     * and before the measurement.
     */
    protected LinkedList<AbstractMap.SimpleEntry<UUID, byte[]>> extraEntries = new LinkedList<AbstractMap.SimpleEntry<UUID, byte[]>>();

    private void addExtraEntries(LinkedList<AbstractMap.SimpleEntry<UUID, byte[]>> items) {
        for (AbstractMap.SimpleEntry<UUID, byte[]> item : extraEntries) {
            items.add(item);
        }
    }

    /**
     * Called after every control point response, whether it succeeded or not.
     */
    protected abstract void requestNext(BluetoothGatt gatt);

    /**
     * Stores the sequence as two little-endian bytes under the same key that onCharacteristicRead
     * reads back; the returned state goes with the sent data.
     */
    private SensorState buildRequest(short sequence) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort(sequence);
        return updateSensorValue(decodeStringTable(ENCODED_STRINGS[118], ENCODED_STRINGS[53], ENCODED_STRINGS[53]), buffer.array());
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected final ScanFilter createScanFilter() {
        // Before Lollipop no filter is built and null is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ParcelUuid uuid = new ParcelUuid(glucoseServiceUuid);
            return new ScanFilter.Builder().setServiceUuid(uuid).build();
        }
        return null;
    }

    // Decodes an entry of the encoded string table: each following byte is subtracted from the running value
    private static String decodeStringTable(int seed, int lastIndex, int offset) {
        // Output length is lastIndex + 1. The first byte is 115 - seed, and reading starts at
        // table index 311 - offset. For lastIndex 2 the output is v, v - table[p], v - table[p] -
        // table[p+1]. The String constructor with high byte 0 maps each byte to a char from 0 to
        // 255.
        byte[] table = ENCODED_STRINGS;
        byte[] out = new byte[lastIndex + 1];
        int value = 115 - seed;
        int position = 311 - offset;
        int index = 0;
        while (true) {
            out[index] = (byte) value;
            if (index == lastIndex) {
                return new String(out, 0);
            }
            value -= table[position];
            position++;
            index++;
        }
    }
}
