/*
 * Runs a Bluetooth LE session with one device model. After connecting it enables notifications,
 * optionally writes the current time, and then answers each notification by matching it against
 * fixed byte patterns and writing the next command frame to a single write characteristic.
 * Notification bytes after a start marker go into a primary buffer, and those after an end marker
 * go into a secondary buffer. A notification ending in 0xFF 0xFF either sends the finish frame or,
 * in the secondary phase, schedules EndOfDataTask 300 ms later. That task calls prepareKey, which
 * joins both buffers with inherited characteristic values and publishes them as TimedData, and
 * then replays the sensor list one write at a time, each write completed by the next notification.
 */
package com.belsato.vh.md.idt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelUuid;

import com.belsato.vh.codec.RecordCodec2.RecordDecoder;
import com.belsato.vh.codec2.ReflectiveLogger;
import com.belsato.vh.device.model.SensorConfig;
import com.belsato.vh.ble.BaseGattClient;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.decoder.Decoder;
import com.belsato.vh.decoder.DeviceType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Extends BaseGattClient, which delivers the GATT callbacks overridden here. The API-level
 * annotation only affects lint checks, and createScanFilter guards its newer API with a runtime
 * check.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class PE128GattClient extends BaseGattClient {
    static final String TAG = PE128GattClient.class.getSimpleName();

    /**
     * Filled once in the static block through deviceUuidFromString. Every lookup of the service
     * and its two characteristics uses these values, and a malformed result would make
     * UUID.fromString throw during class initialization.
     */
    private static UUID SERVICE_UUID;
    private static UUID WRITE_CHARACTERISTIC_UUID;
    private static UUID NOTIFY_CHARACTERISTIC_UUID;


    /**
     * Set only when the version reply takes the config-frame path. After that, a 0xFF 0xFF
     * terminator seen during primary capture is answered with finishPacket.
     */
    private boolean configSent = false;
    /**
     * Defaults for the two data bytes of buildConfigPacket. They are replaced per device by sensor
     * configs whose keys equal configKeyA or configKeyB.
     */
    private static byte configByteA;
    private static byte configByteB;
    private static String configKeyA;
    private static String configKeyB;

    /**
     * Fixed command frames written to the write characteristic, or patterns compared against
     * incoming notifications. Each is assigned once in the static block and never modified
     * afterwards.
     */
    private static byte[] startPacket;
    private static byte[] statusRequestPattern;
    private static byte[] ackPattern;
    private static byte[] idlePacket;
    private static byte[] versionPattern;
    private static byte[] statusPacket;
    private static byte[] finishPacket;

    /**
     * Six repeated bytes. A notification matching one of them switches capture to the primary or
     * secondary buffer.
     */
    private static byte[] startMarkerPattern;
    private static byte[] endMarkerPattern;

    /**
     * Capture buffers. Each is created lazily on the first captured notification of its phase and
     * set back to null by prepareKey once both have been consumed.
     */
    private ByteArrayOutputStream primaryStream = null;
    private ByteArrayOutputStream secondaryStream = null;
    /**
     * At most one flag is true after any marker, because each marker branch sets one and clears
     * the other. Both stay false until the first marker arrives.
     */
    private boolean primaryActive = false;
    private boolean secondaryActive = false;

    /**
     * Switches onDataRead from the handshake and capture protocol to the sensor-list replay. It is
     * set by sendNextPacket and cleared when the list runs out or a new connection starts.
     */
    private boolean writePending = false;
    /**
     * List of SensorRecord objects taken from getSensorList when capture ends. The head element is
     * the record whose write is currently outstanding.
     */
    private ArrayList pendingWrites;
    /**
     * Bound to the looper of the thread that delivered the connection callback, so EndOfDataTask
     * runs on that thread.
     */
    private Handler handler;
    private EndOfDataTask endOfDataTask;
    /**
     * Pairs of characteristic UUID and bytes that prepareKey hands to decodeValues. The list is
     * filled and cleared within a single prepareKey call.
     */
    private LinkedList<AbstractMap.SimpleEntry<UUID, byte[]>> recordEntries = new LinkedList<>();

    /**
     * Source bytes for decodeStringTable. Each call reads a run of consecutive entries; elsewhere
     * single entries only serve as call arguments.
     */
    private static final byte[] encodedTable = {42, -113, -77, -59, 12, 45, -44, -2, -6, 8, 51, -4, -39, -11, 53, -41, 46, 1,
            -54, 5, 3, 47, 2, 3, 3, 0, -47, 47, 0, 5, 1, 1, 28, 9, 4, -6, 0, -67, 85, -4, -78, 83, -12, -3, 4, -67, 69,
            -2, 20, -18, 13, -2, 1, -6, -1, 18, -83, 80, 0, -64, 56, 2, 9, -11, 14, -9, -67, 69, -2, 20, -18, -38, -25,
            86, -6, -12, 2, 11, -6, -68, 85, -4, -78, 69, 2, -1, 13, -10, 2, 1, -4, 9, 4, -6, 0, -67, 85, -4, -78, 88,
            -4, -8, 12, -14, -68, 68, 13, -1, 1, -11, 14, -9, -67, 14, -12, 46, 1, -2, 4, -81, 88, -14, 2, 4, -6, -68,
            88, -4, -8, 12, -10, 6, -6, -70, 85, -11, -2, -68, 69, 2, 18, -12, -5, 3, -68, 68, 13, -1, 1, -11, 14, -9,
            -66, 0, 9, -2, 64, -58, 1, -48, 2, -1, 1, 1, 1, 1, 2, 8, -6, 0, -2, 4, 1, 1, 1, -2, 5, 0, 1, 1, -2, 12, -7,
            1, 1, -2, 4, 1, 9, -7, 6, 50, -44, 42, -46, 2, 51, -3, 1, 1, 0, 39, 28, 9, 4, -6, 0, -67, 85, -4, -78, 81,
            -14, 18, 2, -13, -68, 69, 2, 18, -12, -5, 3, -68, 69, -2, 20, -18, -64, 2, 1, 1, 1, -20, 12, 10, -15, -68,
            80, -8, -69, 70, 5, 12, -11, -2, 14, -81, 67, 4, -3, 3, 13, 0, -77, 74, 6, 7, -14, 14, 5, -20, 12, -75, 80,
            4, -81, 69, 18, -2, -16, 20, -10, 7, 0, -77, 74, 11, -82, 79, 2, 6, -83, 74, 6, -77, 70, 20, -7, -10, -1,
            18, -14, 0, -67, 71, 10, 4, -4, -11, 20, -70, 3, 18, -10, 14, -12, 12, 6, 13, 7, -8, -7, 11, -70, 78, -83,
            71, 4, 6, -9, -67, 79, -12, 20, -10, 14, -16, -68, 69, 2, -1, 13, -10, 2, 14, -68, 2, -2, 4, 1, 1, 37, 12,
            -11, -2, 14, -81, 66, 3, 18, -10, 14, -12, 12, 6, -88, 80, 4, -81, 84, -6, -6, 1, 12, -79, 69, -2, 20, -18,
            -64, 74, 11, -82, 79, 2, 6, -83, 66, 22, -20, 9, 4, -10, 2, 11, -6, -56, -11, 79, 2, 6, -83, 81, 3, -2, -11,
            3, 15, 1, -9, 6, -6, -6, -6, 1, 12, 4, -3, 3, 13, 0, 18, -21, 6, 7, -14, 14, 5, -20, 12, 1, -53, 9, 20, -1,
            3, 5, 14, -16, 0, -67, 79, 2, 6, -10, -2, 4, -5, -1, 20, -10, 7, 0, -77, 80, 0, -77, 86, -6, -2, 4, 2, 9,
            -8, -77, 68, 6, -6, 18, -16, 3, 18, -14, 14, -8, 11, 2, -10, -5, -66, 4, -3, 3, 13, 0, 18, -26, 18, -2, -16,
            20, -10, 7, 0, 1, -53, 3, 1, -53, 2};
    /**
     * Combined with shifts and masks to form decodeStringTable arguments. For example, tableOffset
     * >>> 2 is 55, and 55 & 89 is 17.
     */
    private static int tableOffset = 222;

    static {
        {
            // The three UUIDs share the first two decode arguments and differ only in the position
            // argument. Each is therefore a different run of the table, wrapped by
            // deviceUuidFromString.
            SERVICE_UUID = deviceUuidFromString(
                    decodeStringTable(encodedTable[22], encodedTable[22] | 0x11, encodedTable[25]));

        }

        {
            WRITE_CHARACTERISTIC_UUID = deviceUuidFromString(
                    decodeStringTable(encodedTable[22], encodedTable[22] | 0x11, encodedTable[20])
            );

        }

        {
            NOTIFY_CHARACTERISTIC_UUID = deviceUuidFromString(
                    decodeStringTable(encodedTable[22], encodedTable[22] | 0x11, encodedTable[248])
            );

        }
        configByteA = 0x0F;
        configByteB = 0x3C;
        // Keys compared with SensorConfig.getKey() in buildConfigPacket. The second key's position
        // argument works out to 17.
        configKeyA = decodeStringTable(encodedTable[50], tableOffset >>> 2, encodedTable[211]);
        configKeyB = decodeStringTable(encodedTable[50], tableOffset >>> 2, tableOffset >>> 2 & 89);
        // startPacket, statusPacket and finishPacket differ only at index 7 (0x06, 0x07, 0x08). In
        // the config frame and the time frame, that same index holds 0x09 and 0x01.
        startPacket = new byte[]{(byte) 0xAA, 0x50, (byte) 0xF1, 0x00, 0x04, 0x02, 0x01, 0x06, 0x01, 0x55};
        // statusRequestPattern and ackPattern are nine-byte patterns that differ at index 4 and
        // index 7. versionPattern has seven bytes and is matched with the incoming value as the
        // first argument.
        statusRequestPattern = new byte[]{(byte) 0xAA, 0x42, 0x10, 0x00, 0x07, 0x02, 0x00, 0x09, 0x01};
        ackPattern = new byte[]{(byte) 0xAA, 0x42, 0x10, 0x00, 0x0B, 0x02, 0x00, 0x01, 0x01};
        idlePacket = new byte[]{(byte) 0xAA, 0x50, (byte) 0xF1, 0x00, 0x03, 0x01, 0x03, 0x01, 0x55};
        versionPattern = new byte[]{(byte) 0xAA, 0x42, 0x10, 0x00, 0x03, 0x01, 0x03};
        statusPacket = new byte[]{(byte) 0xAA, 0x50, (byte) 0xF1, 0x00, 0x04, 0x02, 0x01, 0x07, 0x01, 0x55};
        finishPacket = new byte[]{(byte) 0xAA, 0x50, (byte) 0xF1, 0x00, 0x04, 0x02, 0x01, 0x08, 0x01, 0x55};
        startMarkerPattern = new byte[]{0x6D, 0x6D, 0x6D, 0x6D, 0x6D, 0x6D};
        endMarkerPattern = new byte[]{0x6E, 0x6E, 0x6E, 0x6E, 0x6E, 0x6E};
    }

    /**
     * Builds the config frame from the two defaults, overridden by matching sensor configs. Each
     * value goes through Integer.valueOf and is cast to byte, which keeps only the low eight bits,
     * so a configured 300 (0x12C) is sent as 0x2C.
     */
    private byte[] buildConfigPacket() {
        int byteA = PE128GattClient.configByteA;
        int byteB = PE128GattClient.configByteB;

        try {

            HashSet<SensorConfig> configs;
            // A null config set leaves both defaults in place.
            if ((configs = getMedicalDevice().getSensorConfig()) != null) {
                Iterator<SensorConfig> configIterator = configs.iterator();

                while (configIterator.hasNext()) {
                    SensorConfig config = configIterator.next();
                    if (configKeyA.equals(config.getKey())) {
                        byteA = Integer.valueOf(config.getValueAsString());
                    } else if (configKeyB.equals(config.getKey())) {
                        byteB = Integer.valueOf(config.getValueAsString());
                    }
                }
            }
        } catch (NumberFormatException exception) {
            // A non-numeric value ends the loop at that entry. A byte already parsed is kept,
            // later configs are not examined, and the frame is still returned.
            ReflectiveLogger.warn(TAG, decodeStringTable(encodedTable[105],
                    encodedTable[20], encodedTable[20] | 0xfc) + exception.getLocalizedMessage());
        }

        // Thirteen bytes, with the two config bytes at indices 9 and 10.
        return new byte[]{(byte) 0xAA, 0x50, (byte) 0xF0, 0x00, 0x07, 0x02, 0x01, 0x09, 0x01,
                (byte) byteA, (byte) byteB, 0x01, 0x55};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final boolean handleValue(byte[] value) {
        // Only a null value is rejected; every non-null array, including an empty one, is
        // accepted.
        if (value == null) return false;

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final boolean validateData(byte[] value) {
        // Same rule as handleValue: any non-null value passes, whatever its length or content.
        if (value == null) {
            return false;
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        // 2 and 0 are the values of BluetoothProfile.STATE_CONNECTED and STATE_DISCONNECTED.
        if (newState == 2) {
            // The cast requires this callback to arrive on a HandlerThread; on any other thread it
            // throws ClassCastException.
            HandlerThread workerThread = (HandlerThread) Thread.currentThread();
            Looper workerLooper = workerThread.getLooper();
            this.handler = new Handler(workerLooper);
            // A new task per connection captures this gatt, so the delayed end-of-data work uses
            // the current connection. statusValue and writePending are reset so the session starts
            // in handshake mode.
            this.endOfDataTask = new EndOfDataTask(gatt);
            this.statusValue = null;
            this.writePending = false;
        } else if (newState == 0) {
            // A disconnect flushes whatever was captured. If EndOfDataTask already consumed both
            // buffers, prepareKey finds them null and only logs a warning.
            this.prepareKey();
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onServicesReady(BluetoothGatt gatt) {
        BluetoothGattService service;
        // Without the service nothing is written and the exchange never starts.
        if ((service = gatt.getService(SERVICE_UUID)) != null) {
            // Notifications are requested before the first frame is written, since every later
            // step is driven by notifications arriving in onDataRead.
            this.enableNotification(gatt, service.getCharacteristic(NOTIFY_CHARACTERISTIC_UUID));
            // When shouldSetTime is false, the session opens with idlePacket instead of the time
            // frame.
            if (this.shouldSetTime()) {
                BluetoothGattService service1;
                BluetoothGattCharacteristic chrTime;
                if ((service1 = gatt.getService(SERVICE_UUID)) != null && (chrTime = service1.getCharacteristic(WRITE_CHARACTERISTIC_UUID)) != null) {
                    // A single Calendar snapshot feeds all seven fields, so they describe the same
                    // instant even if the clock ticks between format calls.
                    Calendar calendar = Calendar.getInstance();
                    // Each field is the snapshot formatted with a pattern, parsed back to int and
                    // cast to byte, keeping the low eight bits. Non-numeric pattern output would
                    // make parseInt throw NumberFormatException, which is not caught in this
                    // method.
                    byte firstTimeField = (byte) Integer.parseInt(new SimpleDateFormat(
                            decodeStringTable(encodedTable[25], encodedTable[25], (encodedTable[25] | 399)),
                            Locale.getDefault()).format(calendar.getTime()));


                    byte secondTimeField = (byte) Integer.parseInt(new SimpleDateFormat(
                            decodeStringTable(encodedTable[25], -encodedTable[6], 147),
                            Locale.getDefault()).format(calendar.getTime()));


                    byte thirdTimeField = (byte) Integer.parseInt(new SimpleDateFormat(
                            decodeStringTable(encodedTable[25], -encodedTable[413], 330),
                            Locale.getDefault()).format(calendar.getTime()));


                    byte fourthTimeField = (byte) Integer.parseInt(new SimpleDateFormat(
                            decodeStringTable(encodedTable[25], encodedTable[25] | 0x31, 457),
                            Locale.getDefault()).format(calendar.getTime()));


                    byte fifthTimeField = (byte) Integer.parseInt(new SimpleDateFormat(
                            decodeStringTable(encodedTable[25], encodedTable[4], tableOffset & 949),
                            Locale.getDefault()).format(calendar.getTime()));


                    byte sixthTimeField = (byte) Integer.parseInt(new SimpleDateFormat(
                            decodeStringTable(encodedTable[25], encodedTable[131], 256),
                            Locale.getDefault()).format(calendar.getTime()));


                    byte seventhTimeField = (byte) Integer.parseInt(new SimpleDateFormat(
                            decodeStringTable(encodedTable[25], encodedTable[22], encodedTable[22] | 0x144),
                            Locale.getDefault()).format(calendar.getTime()));

                    // A seventeen-byte frame: the seven time bytes sit at indices 9 to 15, between
                    // the common header layout and the closing 0x55.
                    byte[] timePacket = new byte[]{(byte) 0xAA, 0x50, (byte) 0xF0, 0x00, 0x0B, 0x02,
                            0x01, 0x01, 0x01, firstTimeField, secondTimeField, thirdTimeField, fourthTimeField,
                            fifthTimeField, sixthTimeField, seventhTimeField, 0x55};
                    // The frame is set as the characteristic value before the characteristic is
                    // passed to enableNotifyCharacteristic. Every frame this class sends follows
                    // this two-step pattern.
                    chrTime.setValue(timePacket);
                    enableNotifyCharacteristic(gatt, chrTime);

                }

            } else {
                sendIdlePacket(gatt);
            }
        }

    }


    /**
     * {@inheritDoc}
     */
    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, UUID uuid, byte[] bytes, int offset, int count, List<BluetoothGattDescriptor> descriptors, int status) {
        SensorRecord record;
        // Write results for any other characteristic are only logged.
        if (!uuid.equals(WRITE_CHARACTERISTIC_UUID)) {
            ReflectiveLogger.error(TAG, decodeStringTable(encodedTable[16], encodedTable[201], encodedTable[156]) + uuid);
        } else if (this.writePending) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // On failure, the head record is reported through sendFailure with the status
                // formatted into the message, then dropped. The replay continues with the next
                // record, or disconnects when none remain.
                record = (SensorRecord) this.pendingWrites.get(0);
                this.sendFailure(String.format(Locale.US, decodeStringTable(encodedTable[0], encodedTable[14] - 1, (encodedTable[14] - 1) | 0x141), status), record.getInfo());
                this.pendingWrites.remove(0);
                if (this.pendingWrites.size() != 0) {
                    this.sendNextPacket(gatt);
                } else {
                    this.writePending = false;
                    this.handleDisconnect(gatt);
                }
            }
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public final void onDataRead(BluetoothGatt gatt, UUID uuid, byte[] values, int offset, int count, List<BluetoothGattDescriptor> descriptors) {
        BluetoothGattCharacteristic characteristic;
        // Notifications from other characteristics are only logged.
        if (!uuid.equals(NOTIFY_CHARACTERISTIC_UUID)) {
            ReflectiveLogger.error(TAG, decodeStringTable(encodedTable[16], encodedTable[201], encodedTable[156]) + uuid);
        } else if (this.writePending) {
            if (this.writePending) {
                SensorRecord record;
                // The record is removed before the next write starts, so the following
                // notification pairs with the following record.
                if ((record = (SensorRecord) this.pendingWrites.remove(0)) != null) {
                    this.sendSuccess(values, record.getInfo());
                }

                if (this.pendingWrites.size() != 0) {
                    this.sendNextPacket(gatt);

                } else {
                    // Clearing writePending before handleDisconnect sends any late notification to
                    // the handshake branch instead of to remove(0) on an empty list.
                    this.writePending = false;
                    this.handleDisconnect(gatt);
                }
            }

        } else {
            BluetoothGattService service;
            // Handshake mode: the first matching pattern decides the reply. The capture and
            // terminator checks below then run on the same bytes, whichever branch matched.
            if (RecordDecoder.regionEquals(ackPattern, 0, values, ackPattern.length)) {
                // An acknowledgement is answered with idlePacket.
                sendIdlePacket(gatt);

            } else if (values.length > 7 && RecordDecoder.regionEquals(values, 0, versionPattern, versionPattern.length)) {
                // The length test before the match keeps values[7] in range. That byte becomes
                // statusValue, which prepareKey later adds to the record.
                this.statusValue = new byte[]{values[7]};
                // The inherited charValue2 picks the branch. A match with the decoded string sends
                // startPacket; anything else sends the config frame and sets configSent.
                if ((new String(charValue2)).equals(decodeStringTable(encodedTable[22], encodedTable[255] - 1, 151))) {
                    service = gatt.getService(SERVICE_UUID);
                    if (service != null && (characteristic = service.getCharacteristic(WRITE_CHARACTERISTIC_UUID)) != null) {
                        characteristic.setValue(startPacket);
                        enableNotifyCharacteristic(gatt, characteristic);
                    }
                } else {
                    this.configSent = true;
                    BluetoothGattService service1;
                    if ((service1 = gatt.getService(SERVICE_UUID)) != null && (characteristic = service1.getCharacteristic(WRITE_CHARACTERISTIC_UUID)) != null) {
                        characteristic.setValue(this.buildConfigPacket());
                        enableNotifyCharacteristic(gatt, characteristic);
                    }
                }


            } else if (RecordDecoder.regionEquals(statusRequestPattern, 0, values, statusRequestPattern.length)) {
                // A status request is answered with statusPacket.
                if ((service = gatt.getService(SERVICE_UUID)) != null && (characteristic = service.getCharacteristic(WRITE_CHARACTERISTIC_UUID)) != null) {
                    characteristic.setValue(statusPacket);
                    enableNotifyCharacteristic(gatt, characteristic);
                }

            } else if (RecordDecoder.regionEquals(startMarkerPattern, 0, values, startMarkerPattern.length)) {
                // The flags are set before the capture step below, so the marker notification
                // itself becomes the first bytes of the new buffer.
                this.primaryActive = true;
                this.secondaryActive = false;
            } else if (RecordDecoder.regionEquals(endMarkerPattern, 0, values, endMarkerPattern.length)) {
                this.secondaryActive = true;
                this.primaryActive = false;
            }


            // While a flag is set, every notification is appended, including handshake replies and
            // the terminator frame. The buffers therefore hold the raw stream from their marker
            // onward.
            if (this.primaryActive || this.secondaryActive) {
                ByteArrayOutputStream outputStream;
                if (this.primaryActive && this.secondaryActive || !this.primaryActive && !this.secondaryActive) {
                    ReflectiveLogger.warn(TAG, decodeStringTable(-encodedTable[71], encodedTable[379], encodedTable[379] | 0x1a0));
                } else {
                    if (this.primaryActive) {
                        if (this.primaryStream == null) {
                            this.primaryStream = new ByteArrayOutputStream();
                        }

                        outputStream = this.primaryStream;
                    } else {
                        if (this.secondaryStream == null) {
                            this.secondaryStream = new ByteArrayOutputStream();
                        }

                        outputStream = this.secondaryStream;
                    }

                    try {
                        // The IOException handled below is declared by OutputStream.write(byte[]);
                        // the buffer grows as needed.
                        outputStream.write(values);
                    } catch (IOException exception) {

                        ReflectiveLogger.errorWithCause(TAG, decodeStringTable(encodedTable[50], encodedTable[10], 456) + (this.primaryActive ? decodeStringTable(encodedTable[131], (encodedTable[131] << 2), ((encodedTable[131] << 2) | 162)) : decodeStringTable(encodedTable[20], encodedTable[131], encodedTable[38])) + decodeStringTable(encodedTable[20], encodedTable[99] + 1, 442), exception);


                    }
                }
            }

            // The length check guards the two index reads; for example, a one-byte notification
            // never counts as a terminator.
            if (values.length >= 2 && values[values.length - 1] == -1 && values[values.length - 2] == -1) {
                if (this.secondaryActive) {
                    // Removing before posting turns the task into a debounce. Each further
                    // terminator within 300 ms pushes the run back, so prepareKey fires once, 300
                    // ms after the last terminator.
                    this.handler.removeCallbacks(this.endOfDataTask);
                    this.handler.postDelayed(this.endOfDataTask, 300L);
                } else if (this.primaryActive && this.configSent) {
                    if ((service = gatt.getService(SERVICE_UUID)) != null && (characteristic = service.getCharacteristic(WRITE_CHARACTERISTIC_UUID)) != null) {
                        characteristic.setValue(finishPacket);
                        enableNotifyCharacteristic(gatt, characteristic);
                    }
                }
            }

        }
    }

    /**
     * Does nothing but log unless both buffers exist. A secondary phase without a primary one, or
     * a second call after the buffers were consumed, publishes no data.
     */
    final void prepareKey() {
        if (this.primaryStream != null && this.secondaryStream != null) {
            try {
                // Both arrays are copied out before the streams are closed, and closing does not
                // change the copies.
                byte[] primaryKeyBytes = this.primaryStream.toByteArray();
                byte[] secondaryKeyBytes = this.secondaryStream.toByteArray();
                this.primaryStream.close();
                this.secondaryStream.close();

                try {
                    ByteArrayOutputStream keyOutputStream = new ByteArrayOutputStream();
                    keyOutputStream.write(primaryKeyBytes);
                    keyOutputStream.write(secondaryKeyBytes);
                    // The joined primary and secondary bytes form the first entry, keyed by the
                    // notify characteristic UUID. For example, 40 primary and 25 secondary bytes
                    // give one 65-byte value.
                    this.recordEntries.add(new AbstractMap.SimpleEntry(NOTIFY_CHARACTERISTIC_UUID, keyOutputStream.toByteArray()));

                    // Five inherited characteristic values follow in fixed order. The loop runs
                    // six times but index 5 matches no case, so exactly six entries reach
                    // decodeValues.
                    for (int i = 0; i < 6; i++) {
                        switch (i) {
                            case 0:
                                recordEntries.add(new AbstractMap.SimpleEntry(dataCharUuid1, dataValue1));
                                break;
                            case 1:
                                recordEntries.add(new AbstractMap.SimpleEntry(charUuid1, charValue1));
                                break;
                            case 2:
                                recordEntries.add(new AbstractMap.SimpleEntry(charUuid2, charValue2));
                                break;
                            case 3:
                                recordEntries.add(new AbstractMap.SimpleEntry(charUuid3, charValue3));
                                break;
                            case 4:
                                recordEntries.add(new AbstractMap.SimpleEntry(statusCharUuid, statusValue));
                                break;
                        }
                    }


                    byte[] data = decodeValues(recordEntries);

                    String decodedData = "";

                    // Text decoding is optional. When it is disabled, or the native decoder cannot
                    // be linked (UnsatisfiedLinkError), decodedData stays empty and the raw bytes
                    // are still sent.
                    if (isDecodeDataEnabled()) {
                        try {
                            decodedData = Decoder.decode(data, DeviceType.IDT_PE128_BLE);
                        } catch (UnsatisfiedLinkError error) {
                            ReflectiveLogger.error(TAG, decodeStringTable(encodedTable[32]
                                    - 1, encodedTable[379], 179) + error.getMessage());
                        }
                    }

                    // The timestamp is taken at publish time, after the end-of-data delay, not
                    // when the bytes arrived.
                    this.sendData(new TimedData(System.currentTimeMillis(), data, decodedData));

                } catch (Exception exception) {
                    // Any failure while joining, decoding or sending is logged and swallowed, so
                    // the entry list is still cleared below.
                    ReflectiveLogger.warnWithCause(TAG, decodeStringTable(0x21, encodedTable[99], 290), exception);

                }

                // Clearing here keeps entries from one capture out of the next prepareKey call.
                this.recordEntries.clear();

            } catch (IOException e) {
                // Reached if closing a stream throws. The buffers are set to null below either
                // way.
                e.printStackTrace();
            }

            // With both buffers null, the next marker begins a fresh capture and a repeated call
            // takes the warning branch.
            this.primaryStream = null;
            this.secondaryStream = null;
        } else {
            ReflectiveLogger.warn(TAG, decodeStringTable(0x3C, 0x34, tableOffset & 947));
        }

    }

    /**
     * Writes idlePacket when the service and write characteristic exist, and otherwise does
     * nothing.
     */
    private static void sendIdlePacket(BluetoothGatt gatt) {
        BluetoothGattService service;
        BluetoothGattCharacteristic characteristic;
        if ((service = gatt.getService(SERVICE_UUID)) != null && (characteristic = service.getCharacteristic(WRITE_CHARACTERISTIC_UUID)) != null) {
            characteristic.setValue(idlePacket);
            enableNotifyCharacteristic(gatt, characteristic);
        }

    }

    /**
     * Issues at most one write per call: it returns after handing the head record's payload to the
     * characteristic, and onDataRead or onCharacteristicWrite handles the completion. Records
     * whose payload or write throws are failed and removed, and the loop tries the next one. A
     * null head stops the loop without sending.
     */
    private void sendNextPacket(BluetoothGatt gatt) {
        while (this.pendingWrites.size() != 0) {
            SensorRecord record;
            if ((record = (SensorRecord) this.pendingWrites.get(0)) == null) {
                return;
            }
            // Set before the write so the device's reply is routed to the replay branch of
            // onDataRead.
            this.writePending = true;

            try {
                byte[] data = record.getPayload();
                BluetoothGattService service;
                if ((service = gatt.getService(SERVICE_UUID)) != null) {
                    BluetoothGattCharacteristic chrWrite;
                    if ((chrWrite = service.getCharacteristic(WRITE_CHARACTERISTIC_UUID)) != null) {
                        chrWrite.setValue(data);
                        enableNotifyCharacteristic(gatt, chrWrite);
                    }
                }
                return;
            } catch (Exception exception) {
                // drop the failing record and try the next one
                String message;
                ReflectiveLogger.error(TAG, message = (decodeStringTable((tableOffset & 0x38), ((tableOffset & 0x38) - 5), 0x18E) + exception.getMessage()));
                this.sendFailure(message, record.getInfo());
                this.pendingWrites.remove(0);
            }
        }


    }

    /**
     * The decoded prefix, the given value and the decoded suffix are concatenated and must form a
     * standard UUID string. Otherwise UUID.fromString throws IllegalArgumentException, which
     * inside the static block fails class initialization.
     */
    private static UUID deviceUuidFromString(String value) {
        return UUID.fromString(decodeStringTable(encodedTable[22], encodedTable[379], 329) + value + decodeStringTable(-encodedTable[477], tableOffset & 0x16D, 484));

    }

    /**
     * {@inheritDoc}
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected final ScanFilter createScanFilter() {
        // Below API level 21, no filter is built and null is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(
                    decodeStringTable(34, encodedTable[255] - 1, 325)
            )).build();
        }

        return null;
    }

    // Decodes a string of length + 2 characters from the encoded table, starting at 488 - position.
    private static String decodeStringTable(int length, int seed, int position) {
        // Position counts back from 488: position 484 starts reading at table index 4, and
        // position 488 at index 0.
        int index = 488 - position;
        // The first output byte is 121 - seed; for example, seed 21 gives 100.
        int value = 121 - seed;
        byte[] result = new byte[length + 2];
        int last = length + 1;
        for (int pos = 0; ; pos++) {
            // Stores the low eight bits of the running int value.
            result[pos] = (byte) value;
            if (pos == last) {
                // The hibyte constructor maps each byte straight to a char with high byte 0, so
                // negative bytes become chars 128 to 255 instead of being charset-decoded.
                return new String(result, 0);
            }
            // Each later byte is the previous one plus the current table entry minus one, so an
            // entry of 3 raises it by 2. The loop reads length + 1 entries, and index has to stay
            // inside the table.
            value = value + encodedTable[index] - 1;
            index++;
        }
    }

    /**
     * Runs on the connection's handler once 300 ms pass without another terminator in the
     * secondary phase. It first publishes the captured data, then starts the sensor-list replay.
     */
    final class EndOfDataTask implements Runnable {
        private PE128GattClient owner;
        private BluetoothGatt gatt;

        public EndOfDataTask(BluetoothGatt gatt) {
            // owner is the enclosing client; gatt is the connection that was current when the task
            // was created.
            this.owner = PE128GattClient.this;
            this.gatt = gatt;
        }

        @Override
        public final void run() {
            ReflectiveLogger.info(TAG, "end of data");
            this.owner.prepareKey();
            // getSensorList supplies the replay queue. An empty list disconnects at once;
            // otherwise sendNextPacket writes the first record, and the rest follow one
            // notification at a time.
            this.owner.pendingWrites = this.owner.getSensorList();
            if (this.owner.pendingWrites.size() != 0) {
                this.owner.sendNextPacket(this.gatt);
            } else {
                this.owner.handleDisconnect(this.gatt);
            }
        }
    }
}
