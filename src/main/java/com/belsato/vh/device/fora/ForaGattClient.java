package com.belsato.vh.device.fora;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;

import com.belsato.vh.codec.ListCodec2;
import com.belsato.vh.device.model.CommandResponse;
import com.belsato.vh.ble.BaseGattClient;
import com.belsato.vh.content.CommandsAdapter;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.utility.ConversionUtil;
import com.belsato.vh.utility.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * A derivative of {@link com.belsato.vh.ble.BaseGattClient}, this class
 * provides several helper methods.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class ForaGattClient extends BaseGattClient implements
        CommandsAdapter {
    private static final String logTag;

    static {
        logTag = ForaGattClient.class.getSimpleName();
    }

    /**
     * The sync runs through these states in order: UNKNOWN_STATE, both serial number parts,
     * READING_DEVICE_MODEL, READING_NUM_OF_RECORDS, record reading, then SETTING_TIME or
     * TURNING_OFF_DEVICE.
     */
    public enum SyncState {
        UNKNOWN_STATE,
        READING_DEVICE_MODEL,
        READING_NUM_OF_RECORDS,
        READING_SERIAL_NUM_PART_1,
        READING_SERIAL_NUM_PART_2,
        READING_DATA,
        READING_DATA_TIME,
        READING_DATA_RESULT,
        SETTING_TIME,
        TURNING_OFF_DEVICE
    }

    /**
     * UUID of the monitor's {@link android.bluetooth.BluetoothGattService}
     */
    private final UUID serviceUuid =
            UUID.fromString(decodeStringTable(keyBase | 0x205, stringTable3[104], stringTable3[15]));

    /**
     * UUID of the {@link android.bluetooth.BluetoothGattCharacteristic}
     * used for commands and responses
     */
    private final UUID characteristicUuid =
            UUID.fromString(decodeStringTable(644, stringTable3[104], stringTable3[15]));

    /**
     * The {@link android.bluetooth.BluetoothGattCharacteristic}.
     */
    private BluetoothGattCharacteristic characteristic;

    /**
     * A list of unsaved records.
     */
    private LinkedList<byte[]> pendingRecords;

    /**
     * Flag used to signal pendingRecords are waiting to become saved records
     */
    private boolean hasPendingRecords;

    /**
     * The response expected from the monitor in the SETTING_TIME state
     */
    private byte[] sentTime;

    /**
     * The monitor's Serial number
     */
    private byte[] serialNumber;

    /**
     * The device model response, prepended to each record
     */
    private byte[] lastPacket;

    /**
     * The pending command after a successful read
     */
    private byte[] pendingCommand;

    /**
     * The current record in process to be fetched
     */
    private short recordIndex;

    /**
     * The number of records available from the monitor
     */
    private int recordCount;

    /**
     * Checksum of the first record read; saved for further reference after syncing
     */
    private String firstChecksum;

    /**
     * The current state of sync
     */
    private SyncState state;

    /**
     * A record's buffer
     */
    private ByteBuffer buffer;

    /**
     * Accepts every value from the monitor.
     * @param value response from monitor
     * @return true if the response is acceptable
     */
    @Override
    protected final boolean handleValue(byte[] value) {
        return true;
    }

    /**
     * Validation of a response from the monitor object
     * @param value response from monitor
     * @return true if the response is acceptable
     */
    @Override
    protected final boolean validateData(byte[] value) {
        return true;
    }

    /**
     * Prepare internal state for operation
     * @param gatt the {@link android.bluetooth.BluetoothGatt} associated with
     *             the remote device.
     * @param status operation status
     * @param newState new connection state
     */
    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Every per-connection field is reset on each connect, so nothing from an earlier link
        // carries over, including the cached characteristic.
        super.onConnectionStateChange(gatt, status, newState);

        if (newState == BluetoothGatt.STATE_CONNECTED) {
            pendingRecords = new LinkedList<>();
            characteristic = null;
            hasPendingRecords = false;
            sentTime = null;
            // The serial number is filled in two four-byte halves by the two serial states.
            serialNumber = new byte[8];
            lastPacket = null;
            pendingCommand = null;
            recordIndex = 0;
            recordCount = 0;
            firstChecksum = null;
            state = SyncState.UNKNOWN_STATE;
            // Holds exactly one record in READING_DATA; a record is complete when position reaches
            // 34.
            buffer = ByteBuffer.allocate(34);
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            // A link that drops mid-sync still stores whatever records were read before the drop.
            finishReading();
        }
    }

    /**
     * Enable notification from the {@link android.bluetooth.BluetoothGattCharacteristic}.
     * @param gatt the {@link android.bluetooth.BluetoothGatt} associated with
     *             the remote device.
     */
    @Override
    protected final void onServicesReady(BluetoothGatt gatt) {
        BluetoothGattCharacteristic c;
        // If the characteristic is not found, notifications are never enabled. The state machine
        // only leaves UNKNOWN_STATE when a value starting 0x01 0x00 arrives.
        if ((c = getCharacteristic(gatt)) != null) {
            enableNotification(gatt, c);
        }
    }

    /**
     * Retrieve a record, either the number of records, the record, or the
     * monitor's current state and alter the current state accordingly for
     * finishing connecting or reading a record.
     *
     * <p>
     * In the READING_DATA state, fragments are collected in the buffer
     * until a full record has arrived.
     * </p>
     * <p>
     * If pendingCommand has data afterwards, it is sent to the monitor.
     * </p>
     * @param gatt the {@link android.bluetooth.BluetoothGatt} associated with
     *                 the remote device.
     * @param characteristic UUID of the characteristic that was changed.
     * @param newValue new value of the characteristic
     */
    @Override
    public void onDataRead(BluetoothGatt gatt,
                            UUID characteristic,
                            byte[] newValue,
                            int status,
                            int dateTicks,
                            List<BluetoothGattDescriptor> pendingWrites) {
        // Each branch checks both the current state and the command the value answers, so a stray
        // response is not taken for the wrong step.
        if (characteristic.equals(characteristicUuid)) {
            if (state == SyncState.READING_DATA_TIME && ForaComm.isResponseTo(newValue, (byte) 37)) {
                Logger.d(logTag, decodeStringTable(keyBase | 0x104, stringTable3[12], stringTable3[12]) + recordIndex + decodeStringTable(459, stringTable3[15], stringTable3[56]) + ConversionUtil.bytesToHex(newValue));
                // deliverRecord gets only this first response. The full record is assembled after
                // the second response arrives.
                deliverRecord(newValue);
                buffer.clear();
                buffer.put(newValue);
                state = ForaGattClient.SyncState.READING_DATA_RESULT;
                pendingCommand = ForaComm.buildFrame((byte) 38, recordIndex);
            } else if (state == ForaGattClient.SyncState.READING_DATA_RESULT && ForaComm.isResponseTo(newValue, (byte) 38)) {
                Logger.d(logTag, decodeStringTable(460, stringTable3[51], stringTable3[12]) + recordIndex + decodeStringTable(459, stringTable3[15], stringTable3[56]) + ConversionUtil.bytesToHex(newValue));
                buffer.put(newValue);

                // The device model response is prepended, so the same record bytes from a
                // different model give a different digest.
                byte[] valueData = concatPacket(buffer.array());
                Logger.d(logTag, decodeStringTable(416, stringTable3[255], stringTable3[51]) + ConversionUtil.bytesToHex(valueData));

                /*
                 * A record matching the checksum saved on an earlier sync
                 * has already been read.
                 */
                String digest = ListCodec2.ListDecoder.hexDigest("SHA", valueData);
                String savedSum = loadChecksum();
                // A match with the checksum saved on the last stored sync means this record and
                // everything after it were stored before, so reading stops here.
                boolean hasChecksum = !digest.equalsIgnoreCase(savedSum);

                if (hasChecksum) {
                    // push adds at the head, so pendingRecords ends up in the reverse of read
                    // order, and storeRecords stores them that way.
                    pendingRecords.push(valueData);
                    hasPendingRecords = true;

                    // Only the first record of a sync is remembered. Reading stops at the first
                    // duplicate, so whenever anything is pending, index 0 was pushed and
                    // firstChecksum is set.
                    if (recordIndex == 0) {
                        digest = ListCodec2.ListDecoder.hexDigest("SHA", valueData);
                        Logger.v(logTag, decodeStringTable(keyBase | 0x14c, stringTable3[228], stringTable3[282]) + digest);
                        firstChecksum = digest;
                    }

                    recordIndex++;

                    if (recordIndex < recordCount) {
                        state = SyncState.READING_DATA_TIME;
                        pendingCommand = ForaComm.buildFrame((byte) 37, recordIndex);
                    } else {
                        Logger.d(logTag, decodeStringTable(548, stringTable3[661], stringTable3[12]));
                        beginTimeSync(gatt);
                        // beginTimeSync sends its own command, so clearing here keeps the final
                        // check from sending another frame.
                        pendingCommand = null;
                    }
                } else {
                    Logger.d(logTag, decodeStringTable(stringTable3[12], stringTable3[265], stringTable3[51]));
                    beginTimeSync(gatt);
                    pendingCommand = null;
                }

            } else if (state == SyncState.READING_DATA) {
                // A fragment alone queues nothing; the next request goes out only once a full
                // record has arrived.
                pendingCommand = null;
                buffer.put(newValue);

                if (buffer.position() == 34) {
                    // position is 34 here, so the backing array holds exactly the assembled
                    // record.
                    byte[] fullPacket = buffer.array();

                    Logger.d(logTag, decodeStringTable(keyBase | 0x104, stringTable3[12], stringTable3[12]) + recordIndex + decodeStringTable(459, stringTable3[15], stringTable3[56]) + ConversionUtil.bytesToHex(newValue));
                    deliverRecord(fullPacket);

                    Logger.d(logTag, decodeStringTable(460, stringTable3[51], stringTable3[12]) + recordIndex + decodeStringTable(459, stringTable3[15], stringTable3[56]) + ConversionUtil.bytesToHex(fullPacket));
                    byte[] valueData = concatPacket(fullPacket);
                    Logger.d(logTag, decodeStringTable(416, stringTable3[255], stringTable3[51]) + ConversionUtil.bytesToHex(valueData));

                    /*
                     * A record matching the checksum saved on an earlier sync
                     * has already been read.
                     */
                    String digest = ListCodec2.ListDecoder.hexDigest("SHA", valueData);
                    String savedSum = loadChecksum();
                    boolean hasChecksum = !digest.equalsIgnoreCase(savedSum);
                    if (hasChecksum) {
                        pendingRecords.push(valueData);
                        hasPendingRecords = true;

                        if (recordIndex == 0) {
                            digest = ListCodec2.ListDecoder.hexDigest("SHA", valueData);
                            Logger.v(logTag, decodeStringTable(keyBase | 0x14c, stringTable3[228], stringTable3[282]) + digest);
                            firstChecksum = digest;
                        }

                        recordIndex++;

                        if (recordIndex < recordCount) {
                            buffer.clear();
                            // The one-argument frame is the request used in READING_DATA, as
                            // opposed to the command 37 frame used by the two-step path.
                            pendingCommand = ForaComm.buildFrame(recordIndex);
                        } else {
                            Logger.d(logTag, decodeStringTable(548, stringTable3[661], stringTable3[12]));
                            beginTimeSync(gatt);
                        }
                    } else {
                        Logger.d(logTag, decodeStringTable(stringTable3[12], stringTable3[265], stringTable3[51]));
                        beginTimeSync(gatt);
                    }
                } else if (buffer.position() > 34) {
                    Logger.e(logTag, decodeStringTable(152, -stringTable3[665], stringTable3[104]) + buffer.position());
                    beginTimeSync(gatt);
                }
            } else if (state == SyncState.READING_NUM_OF_RECORDS && ForaComm.isResponseTo(newValue, (byte) 43)) {
                // The count is bytes 2 and 3, low byte first. For example, 0x05 0x01 gives 0x0105,
                // which is 261.
                ByteBuffer wrapped = ByteBuffer.wrap(newValue, 0x2, 0x2);
                wrapped.order(ByteOrder.LITTLE_ENDIAN);
                recordCount = wrapped.getShort();
                Logger.d(logTag, decodeStringTable(753, -stringTable3[665], stringTable3[282]) + recordCount);

                // A zero or negative count skips reading and goes straight to the turn-off
                // command; nothing is stored.
                if (recordCount > 0) {
                    recordIndex = 0;
                    // getInitialState picks between the two-step fetch (commands 37 then 38) and
                    // the single 34-byte record read.
                    state = getInitialState();
                    if (state == SyncState.READING_DATA_TIME) {
                        pendingCommand = ForaComm.buildFrame((byte) 37, recordIndex);
                    } else if (state == SyncState.READING_DATA) {
                        buffer.clear();
                        pendingCommand = ForaComm.buildFrame(recordIndex);
                    }
                } else {
                    Logger.d(logTag, decodeStringTable(391, stringTable3[514], stringTable3[282]));
                    state = SyncState.TURNING_OFF_DEVICE;
                    pendingCommand = ForaComm.buildFrame((byte) 80);
                }
            } else if (state == SyncState.READING_DEVICE_MODEL && ForaComm.isResponseTo(newValue, (byte) 36)) {
                Logger.v(logTag, decodeStringTable(stringTable3[1] - 1, stringTable3[223], stringTable3[12]) + ConversionUtil.bytesToHex(newValue));
                // The whole response is kept and prepended to every record of this connection; the
                // model number below is only logged.
                lastPacket = newValue;
                ByteBuffer wrapped = ByteBuffer.wrap(newValue, 0x2, 0x2);
                wrapped.order(ByteOrder.LITTLE_ENDIAN);
                short model = wrapped.getShort();
                Logger.d(logTag, String.format(decodeStringTable(125, stringTable3[487], stringTable3[12]), model));
                state = SyncState.READING_NUM_OF_RECORDS;
                pendingCommand = ForaComm.buildFrame((byte) 43);
            } else if (state == SyncState.READING_SERIAL_NUM_PART_1 && ForaComm.isResponseTo(newValue, (byte) 39)) {
                Logger.v(logTag, decodeStringTable(-stringTable3[63], stringTable3[514], stringTable3[111]) + ConversionUtil.bytesToHex(newValue));
                // Needs a response of at least six bytes. Bytes 2 to 5 become serial bytes 0 to 3.
                serialNumber[0x0] = newValue[0x2];
                serialNumber[0x1] = newValue[0x3];
                serialNumber[0x2] = newValue[0x4];
                serialNumber[0x3] = newValue[0x5];
                Logger.d(logTag, decodeStringTable(54, stringTable3[12], stringTable3[111]) + ConversionUtil.bytesToHex(serialNumber));
                state = SyncState.READING_SERIAL_NUM_PART_2;
                pendingCommand = ForaComm.buildFrame((byte) 40);
            } else if (state == SyncState.READING_SERIAL_NUM_PART_2 && ForaComm.isResponseTo(newValue, (byte) 40)) {
                Logger.v(logTag, decodeStringTable(keyBase - 2, stringTable3[514], stringTable3[111]) + ConversionUtil.bytesToHex(newValue));
                // Bytes 2 to 5 of this response become serial bytes 4 to 7.
                serialNumber[0x4] = newValue[0x2];
                serialNumber[0x5] = newValue[0x3];
                serialNumber[0x6] = newValue[0x4];
                serialNumber[0x7] = newValue[0x5];
                Logger.d(logTag, decodeStringTable(368, stringTable3[51], stringTable3[58]) + ConversionUtil.bytesToHex(serialNumber));
                state = SyncState.READING_DEVICE_MODEL;
                pendingCommand = ForaComm.buildFrame((byte) 36);
            } else if (state == SyncState.SETTING_TIME && ForaComm.isResponseTo(newValue, (byte) 51)) {
                // The echo must match sentTime byte for byte, including its changed byte 6 and
                // checksum.
                if (Arrays.equals(newValue, sentTime)) {
                    Logger.w(logTag, decodeStringTable(202, stringTable3[260], stringTable3[12]));
                    state = SyncState.TURNING_OFF_DEVICE;
                    pendingCommand = ForaComm.buildFrame((byte) 80);
                    // Records are stored now rather than on disconnect. finishReading clears
                    // hasPendingRecords, so the later disconnect callback does not store them
                    // again.
                    finishReading();
                } else {
                    // On a mismatch, state and pendingCommand stay as they were.
                    Logger.w(logTag, decodeStringTable(483, stringTable3[487], stringTable3[226]));
                }
            } else if (state == SyncState.TURNING_OFF_DEVICE && ForaComm.isResponseTo(newValue, (byte) 80)) {
                Logger.i(logTag, decodeStringTable(607, stringTable3[226] - 1, stringTable3[12]));
                pendingCommand = null;
                handleDisconnect(gatt);
            } else if (state == SyncState.UNKNOWN_STATE && newValue[0] == 0x1 && newValue[1] == 0x0) {
                Logger.d(logTag, decodeStringTable(325, stringTable3[24], -stringTable3[665]));
                state = SyncState.READING_SERIAL_NUM_PART_1;
                pendingCommand = ForaComm.buildFrame((byte) 39);
            } else if (ForaComm.isResponseTo(newValue, (byte) 70)) {
                Logger.w(logTag, decodeStringTable(stringTable3[15], stringTable3[58], stringTable3[58]));
            }

            // pendingCommand is not cleared before the branches. A value that matches no branch
            // therefore sends the previous command again.
            if (pendingCommand != null) {
                sendCommand(pendingCommand, gatt);
            }
        }
    }

    /**
     * Called after a write to a {@link android.bluetooth.BluetoothGattCharacteristic}
     * @param gatt the {@link android.bluetooth.BluetoothGatt} associated with
     *             the remote device.
     * @param characteristic UUID of the characteristic that was written.
     * @param value value sent to the monitor
     */
    @Override
    public final void onCharacteristicWrite(
            BluetoothGatt gatt,
            UUID characteristic,
            byte[] value,
            int newWeight,
            int delivered,
            List<BluetoothGattDescriptor> cookies,
            int queued) {
        super.onCharacteristicWrite(gatt, characteristic, value, newWeight, delivered, cookies, queued);
        characteristic.equals(characteristicUuid);
    }

    /**
     * Retrieve the {@link android.bluetooth.BluetoothGattCharacteristic}
     * that will be changed
     * @param gatt the {@link android.bluetooth.BluetoothGatt} associated with
     *             the remote device.
     * @return the {@link android.bluetooth.BluetoothGattCharacteristic}
     */
    private final BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt) {
        // Looked up once per connection and cached; onConnectionStateChange clears the cache on
        // each connect.
        if (characteristic == null) {
            characteristic = gatt.
                    getService(serviceUuid).
                    getCharacteristic(characteristicUuid);
        }
        return characteristic;
    }

    /**
     * Set the device's date and time if configurable by the application
     * environment, otherwise turn the device off.
     * @param gatt the {@link android.bluetooth.BluetoothGatt} associated with
     *             the remote device.
     */
    private final void beginTimeSync(BluetoothGatt gatt) {
        // shouldSetTime decides whether the device gets the phone's time before it is turned off.
        if (shouldSetTime()) {
            state = SyncState.SETTING_TIME;
            sendTime(gatt);
        } else {
            state = SyncState.TURNING_OFF_DEVICE;
            pendingCommand = ForaComm.buildFrame((byte) 80, (short) 0x0);
            // Sent directly, because this is also reached from paths that do not send
            // pendingCommand afterwards.
            sendCommand(pendingCommand, gatt);
            // Records are stored as soon as reading ends, without waiting for the device to
            // disconnect.
            finishReading();
        }
    }

    /**
     * Concatenated incoming byte array with data saved from a previous packet
     * @param newData new packet inbound from the monitor
     * @return a fully formed data packet
     */
    private final byte[] concatPacket(byte[] newData) {
        ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
        try {
            // If lastPacket is null, the first write throws, newData is never written and an empty
            // array is returned.
            outBuffer.write(lastPacket);
            outBuffer.write(newData);
        } catch (IOException e) {
            Logger.w(logTag, decodeStringTable(292, stringTable3[265], stringTable3[51]));
        } catch (NullPointerException e) {
            Logger.e(logTag, decodeStringTable(keyBase | 0x48, stringTable3[487], stringTable3[58]));
            Logger.e(logTag, decodeStringTable(594, stringTable3[228], stringTable3[12]) + lastPacket);
            Logger.e(logTag, decodeStringTable(278, stringTable3[142], stringTable3[12]) + newData);
        }
        return outBuffer.toByteArray();
    }

    /**
     * Store any remaining (non-duplicate) records after a sync to disk.
     * <p>
     * If connection or reading of data failed midway, it is possible
     * some data has not yet been saved. If that is the case, this
     * method will store the remaining data (Usually initiated by
     * the event {@link android.bluetooth.BluetoothProfile#STATE_DISCONNECTED})
     * </p>
     */
    private final void finishReading() {
        // The flag makes this safe to call twice in one connection: after a sync end and again on
        // disconnect.
        if (hasPendingRecords) {
            storeRecords();
            // Saved only after storing, so a failure while storing does not leave a checksum that
            // would skip those records next time.
            saveChecksum();
            hasPendingRecords = false;
        } else {
            Logger.d(logTag, decodeStringTable(574, stringTable3[58], stringTable3[282]));
        }
    }

    /**
     * Send a single command to the monitor
     * @param commandFrame array of bytes representing a command
     *                     to send to the monitor
     * @param gatt the {@link android.bluetooth.BluetoothGatt} associated
     *             with the remote device.
     */
    private final void sendCommand(byte[] commandFrame, BluetoothGatt gatt) {
        Logger.d(logTag, decodeStringTable(679, stringTable3[289], stringTable3[111]) + ConversionUtil.bytesToHex(commandFrame));
        BluetoothGattCharacteristic c;
        if ((c = getCharacteristic(gatt)) != null) {
            // The frame is set on the cached characteristic and goes out through
            // enableNotifyCharacteristic. With no characteristic, the frame is dropped and the
            // state machine waits.
            c.setValue(commandFrame);
            enableNotifyCharacteristic(gatt, c);
        } else {
            Logger.w(logTag, decodeStringTable(523, stringTable3[514], stringTable3[58]));
        }
    }

    /**
     * Send the device the current time in its supported format
     * @param gatt the {@link android.bluetooth.BluetoothGatt} associated
     *             with the remote device.
     */
    private final void sendTime(BluetoothGatt gatt) {
        BluetoothGattCharacteristic c;
        if ((c = getCharacteristic(gatt)) != null) {
            c.setValue(buildTimePacket());
            enableNotifyCharacteristic(gatt, c);
        } else {
            Logger.w(logTag, decodeStringTable(730, stringTable3[51], stringTable3[58]));
        }
    }

    /**
     * Build the command to send the current system time to the monitor
     * @return command packet
     */
    private final byte[] buildTimePacket() {
        final Calendar date = Calendar.getInstance();
        date.setTimeInMillis(System.currentTimeMillis());

        byte year =
                (byte) Integer.parseInt(
                        ForaDiscreteReadingsAdapter.formatDate(decodeStringTable(201, stringTable3[15], stringTable3[334])));

        byte month =
                (byte) Integer.parseInt(
                        ForaDiscreteReadingsAdapter.formatDate(decodeStringTable(606, stringTable3[15], stringTable3[15] | 0x1d)));

        byte day =
                (byte) Integer.parseInt(
                        ForaDiscreteReadingsAdapter.formatDate(decodeStringTable(277, stringTable3[15], stringTable3[272])));

        byte hours =
                (byte) Integer.parseInt(
                        ForaDiscreteReadingsAdapter.formatDate(decodeStringTable(stringTable3[272] + 1, stringTable3[15], stringTable3[514])));

        byte minutes =
                (byte) Integer.parseInt(
                        ForaDiscreteReadingsAdapter.formatDate(decodeStringTable(522, stringTable3[15], -stringTable3[41])));

        // Bytes 0 and 1, 6 and 7 are fixed frame bytes; the last byte is filled in by
        // ForaComm.setChecksum.
        byte[] sendTime = new byte[] {
                (byte) 0x51,
                (byte) 0x33,
                /* <pre>
                byte [2]  = MMMD DDDD  (day in bits 0..4, low month bits in 5..7)
                byte [3]  = YYYY YYYM  (year in bits 1..7, high month bit in 0)
                </pre>
                 */

                (byte) ((day & 0x1f) + ((month & 0x7) << 5)),
                (byte) (((year & 0x7f) << 1) + ((month & 0x8) >> 3)),
                minutes,
                hours,
                (byte) 0xa3,
                (byte) 0x00
        };

        // The expected echo is a copy with byte 6 changed. Its checksum is set after that change,
        // because byte 6 is part of what the checksum covers.
        sentTime = Arrays.copyOf(sendTime, sendTime.length);
        sentTime[0x6] = (byte) 0xa5;
        ForaComm.setChecksum(sentTime);

        ForaComm.setChecksum(sendTime);

        return sendTime;
    }

    /**
     * The checksum of the first record read is saved so there is a
     * way to reference its value later in order to apply duplicate
     * record validation
     */
    private final void saveChecksum() {
        // The key is prepareKey() followed by a hash of the device address; loadChecksum and
        // disconnectDevice must build the same key.
        String hash = ForaDiscreteReadingsAdapter.hashKey(deviceAddress);
        context.
                getSharedPreferences(
                        decodeStringTable(117, stringTable3[14], stringTable3[51]),
                        Context.MODE_PRIVATE).
                edit()
                .putString(
                        prepareKey() + hash, firstChecksum)
                .commit();
    }

    /**
     * Retrieve the checksum saved for the monitor.
     * <p>
     * If there is no checksum saved, an empty string shall be returned
     * </p>
     * @return value of the first checksum if exists
     */
    private final String loadChecksum() {
        // Returns an empty string when no checksum is saved for this device.
        String hash = ForaDiscreteReadingsAdapter.hashKey(deviceAddress);
        return
                context.
                        getSharedPreferences(decodeStringTable(117, stringTable3[14], stringTable3[51]), Context.MODE_PRIVATE).
                        getString(prepareKey() + hash, "");
    }

    /**
     * Add a series of records to be stored to the system.
     */
    private final void storeRecords() {
        for (byte[] newValue : pendingRecords) {
            // Each record gets a fresh list: the base class's pending values first, then the
            // record under the command characteristic's UUID.
            LinkedList list = new LinkedList<>();
            addPendingValues(list);
            list.add(new AbstractMap.SimpleEntry(characteristicUuid, newValue));

            byte[] decoded = decodeValues(list);

            String formatted = null;
            if (isDecodeDataEnabled()) {
                formatted = formatRecord(decoded);
            }

            sendDataEncrypted(
                    new TimedData(
                            System.currentTimeMillis(),
                            decoded,
                            formatted));
        }

        // Called once after all records have been handed over.
        startNetworkService();
    }

    /**
     * The retrieved byte array is parsed a suitable format and display
     * @param newValue value sent from monitor
     */
    protected abstract String formatRecord(byte[] newValue);

    /**
     * The retrieved byte array is available and is queued to be displayed
     * on the screen
     * @param newValue value sent from monitor
     */
    protected abstract void deliverRecord(byte[] newValue);

    /**
     * Remove the saved checksum from storage. This enables the ability to
     * retrieve all records from the monitor again.
     */
    @Override
    public final void disconnectDevice(String user) {
        firstChecksum = null;

        // Removal only hits the stored entry when user is the same string getDevice().getAddress()
        // gave when it was saved.
        String hash = ForaDiscreteReadingsAdapter.hashKey(user);
        context.getSharedPreferences(decodeStringTable(117, stringTable3[14], stringTable3[51]), Context.MODE_PRIVATE).
                        edit().
                        remove(prepareKey() + hash).
                        commit();
    }

    /**
     * Generate the key values used to reference a monitor's checksum if
     * acquired. Subsequent syncing of records can then be validated
     */
    public abstract String prepareKey();

    /**
     * Get the initial {@link com.belsato.vh.device.fora.ForaGattClient.SyncState}
     * should be when starting the sync process
     * @return current state
     */
    protected SyncState getInitialState() {
        // Default is the two-step fetch: command 37, then command 38, for each record.
        return SyncState.READING_DATA_TIME;
    }

    /**
     * Functionality unsupported
     * @param writeBuffer buffer array
     * @param tag transaction request
     * @return state of command sent
     * @throws Exception
     */
    @Override
    public final CommandResponse sendCommand(byte[] writeBuffer, String tag) throws Exception {
        return null;
    }

    /**
     * Functionality unsupported
     * @param socket socket
     * @param writeBuffer buffer array
     * @param tag transaction request
     * @return state of command sent
     * @throws IOException
     */
    @Override
    public final CommandResponse sendCommandViaSocket(BluetoothSocket socket, byte[] writeBuffer, String tag) throws IOException {
        return null;
    }

    private static final byte[] stringTable3 = {
        14, 101, 63, -45, 45, -1, 1, 9, -6, -4, -5, -1, 20, -10, 7, 0, -77, 84, 2, -18,
        12, 1, -6, 0, 42, 7, -6, -9, -67, 66, -64, 83, -12, -3, 4, 6, 6, -6, -70, 88, -17, -61, 80, -16, -68, 66,
        12, 7, -12, -3, 4, 22, -88, 84, -13, 1, 10, 1, 19, 14, -8, -7, 12, -75, 79, 8, -7, -10, 4, 14, -81, 81, -14,
        18, 3, -83, 18, 10, -25, 19, 14, -8, -7, 12, -75, 79, 8, -7, -10, 4, 14, -81, 81, -14, 18, 3, -83, 18, -16,
        66, 3, 9, -48, -25, 34, 18, -12, -5, 3, -68, 46, 35, -10, 2, 8, -75, 66, 3, 9, -48, -25, 42, 4, -16, -13,
        34, -18, 20, -14, 34, 18, -12, -5, 3, -68, 78, 3, -10, 2, 8, -75, 71, 13, -2, -1, -76, 69, 2, 18, -12, -5,
        3, -42, -25, 6, 84, 20, -3, 4, -67, 78, 3, 4, -12, -68, 85, -11, -6, 14, -77, 70, 20, -7, -10, -1, 18, -14,
        0, -66, 0, 19, 14, -8, -7, 12, -75, 79, 8, -7, -10, 4, 14, -81, 81, -14, 18, 3, -83, 19, -17, 66, 3, 9, -48,
        -25, 1, 34, 18, -12, -5, 3, -68, 85, -10, 5, -7, -68, 88, -21, 19, -82, 84, -13, 16, -69, -13, 37, 38, 11,
        -15, 13, 0, 1, -8, -1, 18, -83, 66, 14, -9, -67, 85, 2, -2, -3, -77, 80, -8, 1, -69, 79, 2, 9, -72, 31, 21,
        -13, 2, 13, -83, 47, 40, -8, 1, -27, 32, -5, 6, 7, -14, 14, -44, 52, -20, 3, 12, 5, -10, 7, 0, -76, 1, 30,
        20, -18, -64, 9, 43, 20, 15, 3, -8, 9, -74, 18, -25, 28, 9, 4, -6, 0, -67, 85, -4, -78, 68, 13, -1, 4, -6,
        4, -6, -68, 71, 16, -8, 1, -75, 69, -2, 20, -18, -64, 83, -12, -1, 13, 4, -13, 41, 6, -83, 92, -74, 73, -71,
        2, -4, -11, 17, 73, -71, 1, 78, -92, 14, -12, 84, 2, -18, 18, 3, -83, 69, 2, 18, -12, -5, 3, -68, 83, -12,
        -3, 4, 6, 6, -6, -70, 71, 7, 4, 9, 45, -1, 4, -3, -6, 16, -14, -68, 84, -13, 14, -8, -7, 12, -75, 79, 8, -7,
        -10, 4, 14, -55, -25, 34, -78, 83, -12, -1, 13, 4, -13, 16, -82, 71, 10, 7, -6, -9, -67, 80, 0, -77, 69, 2,
        18, -12, -5, 3, 48, -8, 1, -75, 68, 13, -1, 4, -6, 4, -6, 0, -67, 83, -12, -3, 4, 6, 6, -6, -44, -25, 30,
        20, -18, -64, 9, 45, 22, 5, -7, -59, -8, 71, 10, 4, -81, 42, 38, -9, 2, 20, -87, -25, 30, 20, -18, -64, 9,
        43, 20, 15, 3, -8, 9, -74, -8, 71, 10, 4, -81, 42, 38, -9, 2, 20, -87, 26, -8, 20, -7, -10, -1, 18, -14, 0,
        -67, 84, -13, 16, -83, 85, -10, 5, -7, -68, 83, -12, 15, -2, 0, 0, 6, -13, 24, 19, -17, 15, 2, -83, 73, -6,
        19, -10, -45, -25, 1, 31, 14, 1, 2, 6, -83, 71, 4, 6, -9, -67, 68, 6, -6, 18, -16, 3, 18, -14, 14, -8, 11,
        2, -10, -5, 44, 0, -8, -68, 83, -12, -3, 4, 6, 6, -6, -70, 84, 2, -4, 4, -12, 0, -67, 83, -12, -1, 13, 4,
        -13, 16, 34, -78, 83, -12, -3, 4, 6, 6, -6, 13, -82, 85, -4, -78, 86, -4, -3, 4, -13, 4, 34, 18, -12, -5, 3,
        -68, 78, 3, -10, 2, 8, -49, 1, 34, 18, -12, -5, 3, -68, 88, -21, 19, -82, 85, 2, -2, -3, -8, 0, -67, 80, -8,
        1, -68, 0, 37, 38, 11, -15, 13, 0, 1, -8, -1, 18, -10, 6, -6, -56, 1, 1, 1, 1, 2, 5, -2, 3, -6, 5, 2, 0, 2,
        -4, 25, 2, -1, 2, -23, 5, 5, -2, 2, -5, 11, 2, -2, 18, 0, -3, 2, 2, 2, -18, 2, 2, 19, 10, -9, 6, 6, -6, -70,
        68, 13, -1, 1, -11, 14, -9, -41, -25, 1, 1, 1, 2, 5, -2, 2, -5, 5, 2, 0, 2, -4, 25, 2, -1, 2, -23, 5, 5, -2,
        2, -5, 11, 2, -2, 18, 0, -3, 2, 2, 2, -18, 2, 2, 38, -6, 18, -16, 3, 18, -14, 14, -8, 11, 2, -10, -5, -66,
        79, 2, 6, -83, 71, 10, 7, -6, -9, 40, -7, -10, 4, 14, -81, 80, -8, -69, 83, -12, -1, 13, 4, -13, 16, -82,
        71, 10, 7, -6, -9, -41, -25
    };

    /**
     * Decodes an entry of the string table: the first character is derived
     * from the key, each following one is the previous character plus a delta
     * from the table.
     */
    private static String decodeStringTable(int offset, int length, int key) {
        // The result has length + 2 characters. The first comes from key + 48; each following one
        // is the previous value plus stringTable3[offset] - 1, starting at offset + 4.
        length += 2;
        offset += 4;
        key += 48;
        byte[] buf = new byte[length];
        int i = 0;
        buf[i] = (byte) key;
        while (i != length - 1) {
            key = key + stringTable3[offset] - 1;
            offset++;
            buf[++i] = (byte) key;
        }

        // This String constructor turns each byte into a char with a zero high byte, so negative
        // bytes become chars 0x80 to 0xFF.
        return new String(buf, 0);
    }

    /**
     * Static, so it is set when the class is initialized, before any instance field initializer
     * that uses it runs.
     */
    private static int keyBase = 186-8;
}
