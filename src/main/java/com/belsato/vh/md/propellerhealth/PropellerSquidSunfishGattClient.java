/*
 * Runs one sensor session over Bluetooth GATT as a chain of callbacks. Values read from the data
 * and acknowledgement characteristics are collected in pendingEntries. When the count
 * characteristic reports no entries left, the batch is flushed as one TimedData, and the client
 * may then write the device time and a protect key. Each write's callback starts the next step.
 * EndOfDataTask then loads the queued SensorRecord commands, and writeNextCommand sends them one
 * at a time; onCharacteristicWrite reports each result and sends the next until the queue is empty
 * and handleDisconnect is called. The handler and end task are created in onConnectionStateChange,
 * so a connected state must arrive before any data callback uses them.
 */
package com.belsato.vh.md.propellerhealth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.belsato.vh.device.model.CommandResponse;
import com.belsato.vh.device.model.SensorConfig;
import com.belsato.vh.ble.BaseGattClient;
import com.belsato.vh.content.MedicalDevice;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.decoder.Decoder;
import com.belsato.vh.decoder.DeviceType;
import com.belsato.vh.utility.ConversionUtil;
import com.belsato.vh.utility.Logger;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * GATT client for Propeller sensors: reads the queued entries, optionally sets
 * the device time and protect key, then writes the pending commands.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class PropellerSquidSunfishGattClient extends PropellerGenericGattClient {
    // Must be initialized before any decodeStringTable call below
    private static final byte[] DATA_TABLE = {69, 105, -100, 110, -8, 6, -5, 7, 71, -84, 5, 79, -83, 14, -9, 10, 33, -44, 2, 0, 12, -13, 10, -15, -11, -11, -9, 16,
            69, -79, 9, 70, -51, -38, 6, -1, 15, -8, 77, -71, 2, -15, 39, -28, -3, 0, 3, -10, 83, -29, 29, -34, 3, -1, 11, -7, 0, 7, -13, 43, -30, -9,
            9, -13, 9, 6, 28, -26, -19, 0, 49, -41, 3, 4, -9, -6, -69, -17, 17, -9, -6, 84, -67, -12, -6, 7, -6, 58, 26, -55, 5, 15, -14, 83, -65, -5,
            -14, 15, -13, 82, -50, -19, -17, 17, -13, -1, 10, -5, 7, 71, -29, 29, -45, 0, 3, -3, 82, -87, 15, -1, -3, 7, 69, -87, 5, 9, -11, 11, -5,
            7, 71, -84, 12, 3, 69, -68, -1, -17, 13, 6, -2, 69, -67, -12, 2, 0, 12, -13, 10, 67, 1, -8, 3, -63, 59, -8, -5, 84, -73, -5, 10, -5, 6, 2,
            -19, 11, -6, 1, 52, 26, 5, -8, -3, 7, 1, 68, -84, 5, 79, -87, 5, 9, -11, 15, 69, -67, -12, 2, 0, 12, -13, 10, 68, -13, 13, -9, -6, 7, 10,
            68, -5, -63, 68, -78, 9, -18, 87, -69, -17, 17, -9, -6, 1, -19, -8, 4, -5, 10, -1, -13, 82, -72, 7, -18, 83, -66, -3, 0, -9, 78, -68, -11,
            1, 9, 69, -83, -2, 18, 0, -2, -14, 0, 13, -15, 9, 0, -13, -19, 2, -2, -4, -13, 17, 1, 68, -37, -49, 17, -9, -6, 84, -50, -19, 2, -12, -3,
            14, 68, -37, -51, 4, 15, -9, 10, -1, 1, 68, -51, -33, 19, -19, -1, 2, 54, 0, 42, -47, 53, -48, 45, -5, 12, -6, -51, 0, 0, 57, -7, -46, 43,
            -42, 52, -53, 46, -46, 44, 9, -4, -8, 8, -50, -2, 4, -4, 44, 5, -5, 9, -53, -6, 0, -46, 46, -42, 41, -41, 53, -56, 47, -47, 45, 11, -7, 2,
            -6, -42, 53, -52, -2, 46, -2, 10, -55, 1, 46, 5, -51, 0, 47, 2, -49, -1, 49, -1, -19, -8, 4, -5, 10, -1, -13, 6, -19, 0, 52, -68, -5, -10,
            16, -12, 1, 0, 9, 2, -17, 15, 1, 68, -59, 46, 5, -6, 4, -49, 51, -6, 11, -23, 20, -49, 41, 11, -7, -45, -5, 1, 56, -11, 8, 0, -7, 10, -3,
            -3, 1, -47, 49, -50, 42, -44, 43, 1, 2, -3, 1, 43, -37, 7, -17, 17, -2, -17, 15, -13, 9, -10, -1, 11, 6, 32, -37, 7, -13, 7, 2, 1, 68,
            -39, -40, 6, -5, 7, 71, -84, 5, 79, -82, 13, 4, -3, 68, -37, -49, 17, -9, -6, 84, -50, -19, 2, -12, -3, 14, 68, -69, -19, 4, 15, -9, 10, -1,
            1, 68, -83, -1, 19, -19, -1, 2, -12, -6, 9, 8, -10, 71, -77, 84, -70, -3, -5, 10, 68, -78, 13, -19, 11, -13, 17, 69, -68, -1, 2, -12, 11,
            -1, -13, 69, -21, -4, 8, 18, -18, -15, 84, -72, 7, -18, 83, -66, -3, 0, -9, 78, -68, -11, 1, 9, 69, -83, -2, 18, 0, -2, -14, 0, 13, -15, 9,
            0, -13, -55, 5, 15, -14, 83, -66, -3, -1, -9, -3, 13, 69, -50, -19, -17, 17, -13, -1, 10, -5, 7, 71, -29, 29, -5, 6, 7, -11, 11, -19, 11, -6,
            1, -31, 28, -19, 4, -3, 68, -39, -40, 6, -5, 7, 71, -84, 5, 79, -50, -19, 4, -3, 68, -37, -49, 17, -9, -6, 84, -50, -19, 2, -12, -3, 14, -5,
            -10, 16, 2, -17, 14, -1, 1, 68, -82, 13, 4, -3, -5, -5, 7, 59, 12, -76, 7, -9, 7, -13, 12, 72, -73, -5, -8, 21, -11, 3, 5, 56, 12, -5, -63,
            7, 3, -3, -1, -8, 9, -19, 2, -2, -4, -13, 17, 1, 68, -37, -49, 17, -9, -6, 84, -50, -19, 2, -12, -3, 14, 39, -1, 79, -78, 9, -18, 87, -69,
            -17, 17, -9, -6, 84, -87, 22, -18, 83, -82, 13, 4, -3, -44, 2, 0, 12, -13, 10, 68, -72, 7, -18, 83, -66, -3, 0, -9, 78, -83, 14, -15, 84,
            -83, -2, 18, 0, -2, -14, 0, 13, -15, 9, 0, -13, 3, 4, -17, -2, 18, -3, 4, -19, -40, 6, -5, 7, 71, -84, 5, 79, -55, -27, 9, -11, 15, 69, -37,
            -49, 17, -9, -6, 84, -50, -19, 2, -12, -3, 14, -8, 6, -5, 7, 71, -84, 5, 79, -83, 14, -15, 84, -50, -19, -8, 4, -5, 10, -1, -13, 1, 43,
            -37, 7, -17, 17, -2, -17, 15, -13, 9, -10, -1, 11, 6, 32, -37, 7, -13, 7, 2, 1, 68, -39, -40, 6, -5, 7, 71, -84, 5, 79, -82, 13, 4, -3, 68,
            -37, -49, 17, -9, -6, 84, -50, -19, 2, -12, -3, 14, -44, 2, 0, 12, -13, 10, 68, -48, -34, 3, 12, -2, -14, 0, 14, 1, 68, -51, -34, 18, 0, -2,
            -14, 0, 13, -15, 9, 0, -13};
    /**
     * Not final, and read only as part of a table index in onCharacteristicWrite.
     */
    private static int BASE_OFFSET = 201;

    /**
     * Static initializers run in textual order, so this works only because DATA_TABLE is declared
     * above it.
     */
    private static final String TAG = decodeStringTable(DATA_TABLE[303], -DATA_TABLE[288], DATA_TABLE[88] - 1);

    /**
     * Each UUID text is decoded as 36 characters (length 35 plus one), the standard UUID string
     * length. Malformed text would make UUID.fromString throw during class initialization.
     */
    private static UUID SERVICE_UUID = UUID
            .fromString(decodeStringTable(314, DATA_TABLE[237], 35));

    private static UUID ACK_CHARACTERISTIC_UUID = UUID
            .fromString(decodeStringTable(374, DATA_TABLE[0], 35));
    private static UUID WRITE_CHARACTERISTIC_UUID = UUID
            .fromString(decodeStringTable(279, -DATA_TABLE[94], 35));

    /**
     * Holds BaseGattClient.SensorRecord items with the command in flight at index 0. EndOfDataTask
     * replaces it; the write callbacks remove from its head.
     */
    private ArrayList commandQueue;

    /**
     * Set when a command write starts; onCharacteristicWrite ignores plain write results while it
     * is false.
     */
    private boolean commandInFlight = false;

    /**
     * Created per connection with the connected gatt, so a posted run always acts on that
     * connection.
     */
    private EndOfDataTask dataEndTask;

    private Handler handler;

    /**
     * Runs on the handler's looper after reading, and after any time or key write, has finished.
     * It reloads the command list, then either starts the first write or ends the session when
     * nothing is queued.
     */
    final class EndOfDataTask implements Runnable {
        @Override
        public final void run() {
            Logger.i("PropellerGenericGattClient", "end of data");
            commandQueue = getSensorList();

            Logger.i("PropellerGenericGattClient", "command size =" + commandQueue.size());

            if (commandQueue.size() != 0) {
                writeNextCommand(gatt);
            } else {
                handleDisconnect(gatt);
            }
        }

        public EndOfDataTask(BluetoothGatt gatt) {
            this.gatt = gatt;
        }

        private BluetoothGatt gatt;
    }

    /**
     * True from the time write until its success callback. While true, every write callback is
     * handled as the time step.
     */
    private boolean timeSyncPending = false;

    /**
     * True from the protect key write until its success callback. It is checked only after the
     * time step is done.
     */
    private boolean keyWritePending = false;

    /**
     * Returns the value of the sensor config entry whose key matches the decoded name. If several
     * match, the last one the HashSet iteration visits wins. Returns null when there is no config
     * or no match, and the caller then skips the key write.
     */
    private byte[] prepareKey() {
        byte[] key = null;
        MedicalDevice medicalDevice = getMedicalDevice();

        HashSet config = medicalDevice.getSensorConfig();
        if (config != null) {
            for (SensorConfig sensorConfig : (HashSet<SensorConfig>) config) {
                if (decodeStringTable(349, -DATA_TABLE[100], DATA_TABLE[7]).equals(sensorConfig.getKey())) {
                    key = sensorConfig.getValue();
                }
            }
        }

        return key;
    }

    /**
     * Starts at most one write per call; the loop exists only to skip commands that throw. For
     * example, if the head throws, it is reported with sendFailure and removed, and the next head
     * is tried. A null head stops the loop without removing it.
     */
    private void writeNextCommand(BluetoothGatt gatt) {
        while (commandQueue.size() != 0) {
            BaseGattClient.SensorRecord sensorRecord = (BaseGattClient.SensorRecord) commandQueue.get(0);
            if (sensorRecord == null) {
                return;
            }
            commandInFlight = true;
            try {
                byte[] buf = sensorRecord.getPayload();

                BluetoothGattService service;
                if ((service = gatt.getService(SERVICE_UUID)) != null) {
                    BluetoothGattCharacteristic characteristic;
                    if ((characteristic = service.getCharacteristic(WRITE_CHARACTERISTIC_UUID)) != null) {
                        characteristic.setValue(buf);
                        enableNotifyCharacteristic(gatt, characteristic);
                    }
                }
                // Leaving after the first started write keeps one command on the wire.
                // onCharacteristicWrite removes it and calls back in for the next.
                break;
            } catch (Exception e) {
                String errorMessage = decodeStringTable(165, DATA_TABLE[31], DATA_TABLE[88] - 1) + e.getMessage();
                Logger.e(TAG, errorMessage);
                sendFailure(errorMessage, sensorRecord.getInfo());
                commandQueue.remove(0);
            }
        }
    }

    /**
     * Always returns null; commands for this client go over GATT, not a socket.
     */
    @Override
    public final CommandResponse sendCommandViaSocket(BluetoothSocket socket, byte[] command, String info)
            throws IOException {
        return null;
    }

    /**
     * Handles the count value: reads the next entry while entries remain,
     * otherwise sets the time if needed and flushes the collected entries.
     */
    @Override
    public final void onDataRead(BluetoothGatt gatt, UUID characteristicUUID, byte[] value,
                                 int status, final int count, List<BluetoothGattDescriptor> descriptors) {

        // Only the count characteristic drives this method; other UUIDs are ignored.
        if (characteristicUUID.equals(countUuid)) {
            // Reads the first two bytes as a big-endian signed short, so the value needs at least
            // two bytes. For example, {0x00, 0x05} gives 5, and {0xFF, 0xFF} gives -1, which takes
            // the else branch.
            short bcount = ByteBuffer.wrap(value).getShort();
            Logger.i(TAG, decodeStringTable(150, DATA_TABLE[8], DATA_TABLE[36]) + ConversionUtil.bytesToHex(value)
                    + decodeStringTable(DATA_TABLE[8], DATA_TABLE[19], DATA_TABLE[138]) + bcount);
            if (bcount > 0) {
                BluetoothGattService service = gatt.getService(serviceUuid);
                // Uses the acknowledgement characteristic when the service has one, otherwise the
                // data characteristic. The matching read is handled in onCharacteristicRead.
                BluetoothGattCharacteristic characteristic = service
                        .getCharacteristic(ACK_CHARACTERISTIC_UUID);
                if (characteristic == null) {
                    characteristic = service.getCharacteristic(dataUuid);
                    Logger.i(TAG, decodeStringTable(769, DATA_TABLE[11], DATA_TABLE[70]));
                } else {
                    Logger.i(TAG, decodeStringTable(409, DATA_TABLE[11], -DATA_TABLE[94]));
                }
                disableNotifyCharacteristic(gatt, characteristic);
            } else {
                // A count of zero or less means reading is over. Either the time write starts, and
                // its callback chains to the key and the end task, or the end task is posted now.
                if (shouldSetTime()) {
                    timeSyncPending = true;
                    BluetoothGattService service;
                    if ((service = gatt.getService(SERVICE_UUID)) != null) {
                        BluetoothGattCharacteristic characteristic;
                        if ((characteristic = service
                                .getCharacteristic(WRITE_CHARACTERISTIC_UUID)) != null) {
                            long cur_millis = System.currentTimeMillis();
                            // Integer division drops the milliseconds, so the device gets whole
                            // seconds.
                            long sec = cur_millis / 1000;
                            Logger.d(TAG, decodeStringTable(DATA_TABLE[279], DATA_TABLE[283], -DATA_TABLE[737])
                                    + sec);

                            // Parsing the hex text gives a non-negative BigInteger. Its
                            // toByteArray is big-endian and minimal, with an extra leading 0x00
                            // when the top bit is set. For example, 0x12345678 gives {12 34 56
                            // 78}, while 0x80000000 gives {00 80 00 00 00}.
                            BigInteger bigInt = new BigInteger(Long.toHexString(sec), 16);
                            byte[] mpi = bigInt.toByteArray();

                            Logger.d(TAG, decodeStringTable(535, -DATA_TABLE[51], 24)
                                    + ConversionUtil.bytesToHex(mpi));

                            // Reversal makes the value little-endian, so {12 34 56 78} becomes {78
                            // 56 34 12}. The written value is then {FE 78 56 34 12}: the 0xFE
                            // prefix byte followed by the reversed seconds.
                            byte[] reversed = reverseBytes(mpi);
                            Logger.d(TAG, decodeStringTable(DATA_TABLE[81], -DATA_TABLE[51], -DATA_TABLE[387])
                                    + ConversionUtil.bytesToHex(reversed));

                            characteristic.setValue(concatBytes(new byte[][]{{(byte) 0xfe}, reversed}));
                            enableNotifyCharacteristic(gatt, characteristic);

                        }
                    }
                } else {
                    // Removing any queued run first keeps at most one end task waiting on the
                    // handler.
                    handler.removeCallbacks(dataEndTask);
                    handler.post(dataEndTask);
                }
                // This runs whether or not the time is set. The posted end task executes later on
                // the handler's looper, not inside this call.
                flushPendingEntries();
            }
        }

    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, UUID characteristicUUID,
                                            byte[] value, int status, int count, List<BluetoothGattDescriptor> descriptors,
                                            final int status2) {
        // The superclass sees every write result before the phase checks below.
        super.onCharacteristicWrite(gatt, characteristicUUID, value, status,
                count, descriptors, status2);
        // Phases are checked in order: time, then key, then commands. A non-success status here
        // leaves timeSyncPending set and returns, so the next write result is handled as the time
        // step again.
        if (timeSyncPending) {
            if (status2 == BluetoothGatt.GATT_SUCCESS) {
                Logger.i(TAG, decodeStringTable(502, DATA_TABLE[168], DATA_TABLE[16]));
                timeSyncPending = false;
                byte[] protectKey = prepareKey();
                if (null != protectKey) {
                    keyWritePending = true;
                    Logger.i(TAG, decodeStringTable(BASE_OFFSET | 0x224, DATA_TABLE[8], DATA_TABLE[388]));
                    BluetoothGattService service;
                    if ((service = gatt.getService(SERVICE_UUID)) != null) {
                        BluetoothGattCharacteristic characteristic;
                        if ((characteristic = service
                                .getCharacteristic(WRITE_CHARACTERISTIC_UUID)) != null) {
                            // prepareKey is called again here and scans the config a second time
                            // rather than reusing protectKey.
                            characteristic.setValue(prepareKey());
                            enableNotifyCharacteristic(gatt, characteristic);
                        }
                    }
                } else {
                    Logger.i(TAG, decodeStringTable(DATA_TABLE[35], DATA_TABLE[8], DATA_TABLE[388]));
                    handler.removeCallbacks(dataEndTask);
                    handler.post(dataEndTask);
                    // With no key to write, the session goes straight to the command phase.
                    keyWritePending = false;
                }
            }

            return;
        }

        if (keyWritePending) {
            if (status2 == BluetoothGatt.GATT_SUCCESS) {
                Logger.i(TAG, decodeStringTable(208, -DATA_TABLE[100], -DATA_TABLE[51]));
                Logger.i(TAG, decodeStringTable(DATA_TABLE[35], DATA_TABLE[8], DATA_TABLE[388]));
                handler.removeCallbacks(dataEndTask);
                handler.post(dataEndTask);
                // Clears both phase flags so the following write results reach the command
                // handling.
                timeSyncPending = false;
                keyWritePending = false;
            }

            return;
        }

        if (!commandInFlight) {
            return;
        }

        // A failed write reports the head command with the GATT status in the message, then drops
        // it and moves on, so one failure does not stop the rest of the queue.
        if (status2 != BluetoothGatt.GATT_SUCCESS) {
            BaseGattClient.SensorRecord entry = (BaseGattClient.SensorRecord) commandQueue.get(0);
            String errorMessage = String.format(Locale.US, decodeStringTable(107, -DATA_TABLE[255], DATA_TABLE[59]), status2);
            sendFailure(errorMessage, entry.getInfo());
            commandQueue.remove(0); // remove the failed command and continue

            if (commandQueue.size() != 0) {
                writeNextCommand(gatt);
            } else {
                handleDisconnect(gatt);
            }
        } else {
            Logger.i(TAG, decodeStringTable(683, 35, DATA_TABLE[429]));
            // Every successful command reports this same fixed payload, built from the decoded
            // text's bytes in the platform default charset.
            byte[] payload = decodeStringTable(818, 35, DATA_TABLE[50]).getBytes();
            if (commandInFlight) {
                // remove(0) returns the command that was just written, so the queue head is
                // consumed and reported in one step.
                BaseGattClient.SensorRecord entry = (BaseGattClient.SensorRecord) commandQueue.remove(0);
                if (entry != null) {
                    sendSuccess(payload, entry.getInfo());
                }
                if (commandQueue.size() != 0) {
                    writeNextCommand(gatt);
                } else {
                    handleDisconnect(gatt);
                }

            }
        }

    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt,
                                           UUID characteristicUUID, byte[] value, int status,
                                           final int count, List<BluetoothGattDescriptor> descriptors,
                                           final int status2) {
        super.onCharacteristicRead(gatt, characteristicUUID, value, status,
                count, descriptors, status2);

        BluetoothGattCharacteristic characteristic;
        BluetoothGattService service = gatt.getService(serviceUuid);
        if (characteristicUUID.equals(dataUuid)) {

            Logger.i(TAG, decodeStringTable(642, -DATA_TABLE[100], DATA_TABLE[633]) + ConversionUtil.bytesToHex(value));
            characteristic = service.getCharacteristic(dataUuid);

            // Only data reads count as packets; acknowledgement reads are stored but not counted.
            // flushPendingEntries sends nothing while packetCount is 0 or less.
            packetCount++;
            //Store the values into a queue
            addValueEntry(value);

            Logger.i(TAG, decodeStringTable(723, DATA_TABLE[42], DATA_TABLE[88]));
            // After each data packet the client asks for more by re-enabling notification on the
            // data characteristic.
            enableNotifyCharacteristic(gatt, characteristic);
        } else if (characteristicUUID.equals(ACK_CHARACTERISTIC_UUID)) {
            Logger.i(TAG, decodeStringTable(242, -DATA_TABLE[100], -DATA_TABLE[255]) + ConversionUtil.bytesToHex(value));
            addValueEntry(value);

            characteristic = service.getCharacteristic(dataUuid);
            Logger.i(TAG, decodeStringTable(568, DATA_TABLE[328], DATA_TABLE[429]));
            // An acknowledgement value is handled as the final read, so notification on the data
            // characteristic is turned off.
            disableNotifyCharacteristic(gatt, characteristic);
        }

    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Requires the callback thread to be a HandlerThread; on any other thread this cast
            // throws ClassCastException. The end task is then posted to the same looper.
            HandlerThread currentThread = (HandlerThread) Thread.currentThread();
            handler = new Handler(
                    currentThread.getLooper());
            dataEndTask = new EndOfDataTask(gatt);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Logger.d(TAG, decodeStringTable(356, DATA_TABLE[42], DATA_TABLE[237])
                    + gatt.getDevice() + decodeStringTable(349, 61, DATA_TABLE[19]));
            // Flush whatever was collected before the disconnect
            if (!pendingEntries.isEmpty()) {
                // Sends a partial batch on disconnect, but only if at least one data packet was
                // counted.
                flushPendingEntries();
            }
        }
    }

    /**
     * Classifies a value by its size. For example, 14 bytes is stored as a data entry and 8 bytes
     * as an acknowledgement entry; any other size is logged and dropped.
     */
    private void addValueEntry(byte[] val) {
        if (val.length == 14) {
            pendingEntries.add(new AbstractMap.SimpleEntry(dataUuid, val));
        } else if (val.length == 8) {
            pendingEntries.add(new AbstractMap.SimpleEntry(ACK_CHARACTERISTIC_UUID, val));
        } else {
            Logger.e(TAG, String.format(decodeStringTable(600, DATA_TABLE[175], 36), val.length));
        }
    }

    private void flushPendingEntries() {
        // A packet count of 0 or the reset value -1 means nothing is flushed and pendingEntries is
        // kept.
        if (packetCount > 0) {
            Logger.i(TAG, String.format(decodeStringTable(190, DATA_TABLE[31], DATA_TABLE[237]), packetCount));
            // The stored inherited values are appended after the read entries in a fixed order: 2,
            // 3, data 1, 5, 4. Values that are null are skipped.
            if (charValue2 != null) {
                pendingEntries.add(new AbstractMap.SimpleEntry(charUuid2, charValue2));
            }
            if (charValue3 != null) {
                pendingEntries.add(new AbstractMap.SimpleEntry(charUuid3, charValue3));
            }

            if (dataValue1 != null) {
                pendingEntries.add(new AbstractMap.SimpleEntry(dataCharUuid1, dataValue1));
            }

            if (charValue5 != null) {
                pendingEntries.add(new AbstractMap.SimpleEntry(charUuid5, charValue5));
            }

            if (charValue4 != null) {
                pendingEntries.add(new AbstractMap.SimpleEntry(charUuid4, charValue4));
            }
            ByteBuffer buffer = ByteBuffer.allocate(2);
            // The cast keeps the low 16 bits, written big-endian. For example, 3 packets give {00
            // 03}.
            buffer.putShort((short) packetCount);

            pendingEntries.add(new AbstractMap.SimpleEntry(countUuid, buffer.array()));

            // The whole list, including the count entry added last, becomes one byte array.
            byte[] data = decodeValues(pendingEntries);
            String decoded = null;
            if (isDecodeDataEnabled()) {
                try {
                    // Decoding is optional. If the native decoder library cannot be linked, the
                    // error is logged and decoded stays null, but the raw data is still sent.
                    decoded = Decoder.decode(data, DeviceType.PROPELLER_BLE);
                } catch (UnsatisfiedLinkError e) {
                    Logger.e(TAG, decodeStringTable(474, DATA_TABLE[149], DATA_TABLE[66]) + e.getMessage());
                }
            }

            TimedData timedData = new TimedData(System.currentTimeMillis(), data, decoded);

            sendData(timedData);

            //Now clear pendingEntries
            pendingEntries.clear();
            // Resets the batch so a repeated flush, such as from a later disconnect, sends nothing
            // twice.
            packetCount = -1;
        } else {
            Logger.i(TAG, decodeStringTable(663, DATA_TABLE[229], DATA_TABLE[388]));
        }
    }

    /**
     * Sums all lengths first, then copies each array in argument order. For example, {FE} and {78
     * 56} give {FE 78 56}.
     */
    private static byte[] concatBytes(byte[]... arrays) {
        int totalSize = 0;
        for (int i = 0; i < arrays.length; i++) {
            totalSize += arrays[i].length;
        }

        byte[] result = new byte[totalSize];
        int currPos = 0;
        for (int i = 0; i < arrays.length; i++) {
            System.arraycopy(arrays[i], 0, result, currPos, arrays[i].length);
            currPos += arrays[i].length;
        }
        return result;
    }

    /**
     * Returns a new array and leaves the input unchanged.
     */
    private static byte[] reverseBytes(final byte[] bytes) {
        byte[] reversed = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            reversed[i] = bytes[bytes.length - 1 - i];
        }
        return reversed;
    }

    // Each character is the previous one minus the next table entry
    private static String decodeStringTable(int start, int value, int length) {
        byte[] table = DATA_TABLE;
        // The first character is value + 32. The result has length + 1 characters, and table
        // reading starts at start + 5, because start is raised by 4 here and by 1 more before the
        // first read.
        value += 32;
        int count = 0;
        length++;
        start += 4;
        byte[] decodeBuff = new byte[length];
        int minuend = 0;
        int subtrahend = 0;
        boolean emit;
        if (table == null) {
            minuend = start;
            subtrahend = value;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                // Each emitted byte is the previous one minus the next table entry, with byte
                // overflow wrapping. String(byte[], 0) then turns each byte into a char with a
                // zero high byte.
                decodeBuff[count++] = (byte) value;
                start++;
                if (count == length) {
                    return new String(decodeBuff, 0);
                }
                minuend = value;
                subtrahend = table[start];
                emit = false;
                continue;
            }
            value = minuend - subtrahend;
            emit = true;
        }
    }


}
