/*
 * Runs one sync session with a wearable over Bluetooth LE, driven entirely by GATT callbacks from
 * BaseGattClient. A connect arms a watchdog; a notification on NOTIFY_UUID starts a command chain
 * in which dispatchCommand sends a request and records it in `state`, and onDataRead accepts only
 * replies whose packet type matches that state before dispatching the next step. The chain reads
 * device info, optionally sets the clock, captures one streaming packet, reads dated files one day
 * at a time from a name remembered in SharedPreferences, then reads and acknowledges each activity
 * slot. Multi-packet replies are reassembled into byte streams, and outgoing file requests are
 * split into 20-byte writes paced by onCharacteristicWrite. On disconnect the collected streams
 * are concatenated into one record, optionally decoded, and passed to sendDataEncrypted.
 */
package com.belsato.vh.md.striiv;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelUuid;

import com.belsato.vh.device.model.CommandResponse;
import com.belsato.vh.codec.ListCodec2;
import com.belsato.vh.ble.BaseGattClient;
import com.belsato.vh.content.CommandsAdapter;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.decoder.Decoder;
import com.belsato.vh.decoder.DeviceType;
import com.belsato.vh.utility.ConversionUtil;
import com.belsato.vh.utility.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Work happens through the GATT callback overrides; sendCommand and sendCommandViaSocket return
 * null for every input. All reply parsing, state changes and uploads share the instance fields
 * below, so callbacks are expected to arrive one at a time on the same thread.
 */
@TargetApi(18)
public class StriivTouchGattClient extends BaseGattClient implements CommandsAdapter {

    /**
     * Besides tagging log lines, TAG is concatenated with the device address and hashed with MD5
     * to form the per-device SharedPreferences key, so changing the class name changes every
     * stored key.
     */
    private static final String TAG = StriivTouchGattClient.class.getSimpleName();

    // Must be initialized before any decoded string is used
    private static final byte[] LOOKUP_TABLE = {94, -30, -95, 29, -9, -6, 83, -85, 4, 10, 2, -25, 81, -77, 82, -66, -3, -18, 10,
            -14, 12, -12, -6, 88, -84, -3, 7, -1, 11, -18, -8, -3, -9, -4, -2, -9, 10, 6, 0, -4, -7, 7, -10, -7, 83,
            -68, -13, 1, -4, 3, 6, -16, 14, 0, 12, -13, -5, 15, -15, -2, 10, -6, 6, 70, -69, 2, -20, 18, 64, -71, -10,
            -4, 81, 2, -22, 18, -8, -9, 16, -18, 19, -6, -18, 16, -4, 7, -8, 0, -1, 1, 3, -12, -2, -11, 17, 3, -23, 17,
            -7, -15, 18, -5, -13, 16, -20, 17, -1, -17, -34, -18, 12, 5, -3, 68, -74, -6, 7, -10, 78, -74, -11, 82, -79,
            -2, -6, 83, -66, -22, 20, -9, -4, 10, -2, -11, 6, 56, 11, -79, -2, -6, 83, -81, -3, 2, 11, -3, -15, -1, 9,
            -6, 6, -12, 0, 8, 68, -83, 12, 3, -4, -6, -6, 6, 70, -66, -12, -1, 75, -71, -4, -4, 6, -15, 12, 3, -4, 67,
            -71, -4, -4, 6, 68, -6, -79, 82, -84, 9, -18, 20, 39, 23, -64, -6, -11, 17, -2, -11, 6, 0, 67, -84, -2, 1,
            12, 3, -13, 3, -6, 6, -3, -9, -4, -2, -9, 10, 6, 0, -4, -3, -6, 6, 70, -74, -6, 9, -2, -20, 87, -10, 12, -2,
            -11, 6, 0, 67, -84, -2, 1, 12, 3, -13, 3, -6, 6, -70, 7, 6, -36, -4, 6, 68, -83, 12, 3, -4, 67, -83, 12,
            -15, -3, 8, -9, 57, 25, -7, -8, 1, 1, 44, 1, -71, -10, -4, 81, -2, -18, 12, 5, -3, 68, -71, -18, 86, -87,
            16, -14, -2, 9, -7, 0, 77, -74, -11, 82, -79, -2, -6, 83, -84, -3, 4, -1, 0, -4, -3, 14, 0, 12, 3, -4, 67,
            -86, 6, -7, 10, -4, 75, -6, -2, -11, 11, -2, -16, 0, 23, -6, -5, -1, -13, 20, -8, 3, -7, -14, 21, -22, -3,
            15, 3, 2, -6, -4, 1, -5, -3, 4, 3, -3, -17, 12, -4, -13, -4, -6, 4, -11, 10, 2, 0, 67, -77, -4, 13, -4, -6,
            -6, 6, 70, -71, -4, -4, 6, 68, -77, 2, -11, -2, -9, -6, 83, -68, -19, 2, -1, 12, -10, -7, 83, -66, -3, -18,
            10, -14, 12, -12, -6, 88, -71, -10, -4, 81, -6, -64, -12, -3, -39, 12, -15, 13, -16, 54, 23, -64, 55, 11,
            -69, -6, -11, 7, 36, -42, -4, 4, 11, -20, 54, 23, -64, 55, 11, -84, -7, 10, 10, 14, -22, -5, 7, 39, 23, -64,
            55, 11, -84, -2, 1, 12, 3, -13, 3, -6, 6, 41, 23, -64, 67, -67, 0, -20, -1, 14, -14, -8, 59, 23, -64, 62,
            -1, -35, -18, 10, -14, 12, -12, -6, 88, -69, 2, -20, 18, 64, -74, -11, 82, -79, -2, -6, 83, -66, -22, 20,
            -9, -4, 10, -2, -11, 6, 15, -3, -12, -5, 0, 18, -2, 5, -6, -20, 18, -18, 21, -8, 0, -1, 0, 4, -22, 16, -17,
            15, 3, -12, 3, -3, -16, 19, -5, -17, 11, -14, 3, 10, 1, -36, -4, 6, 68, -66, -3, -9, 74, -83, 12, -15, -3,
            8, -9, 57, 25, -2, 1, 8, -1, -14, 22, -22, 4, -7, 17, -6, 8, -14, 10, -19, -2, 20, -20, 12, 3, -4, 4, -6, 2,
            -20, 14, 5, 0, 16, -63, 12, -13, -5, 15, -15, -2, 10, -6, 6, 70, -74, -6, 9, -2, -20, 87, -13, -7, 8, 7,
            -11, 70, -78, 83, -71, -4, -6, 9, 67, -79, 12, -20, 10, -14, 16, 68, -69, -2, 1, -13, 10, -2, -14, 68, -2,
            -6, 10, 2, -4, 5, 1, -20, 10, -7, 0, -6, 82, -70, -10, 12, -2, -11, 6, 0, -1, 56, -52, -1, 50, -15, -1, 13,
            -43, 41, -20, 18, -64, -1, -1, -1, -34, 78, -79, 8, -19, 86, -69, 2, -20, 18, 64, -71, -4, -4, 6, 15, -3,
            -12, -5, 0, 20, -2, 3, -6, -20, 18, -18, 21, -8, 0, -1, 0, 4, -22, 16, -17, 15, 3, -12, 3, -3, -16, 19, -5,
            -17, 11, -14, 3, 10, 1, -4, -4, 6, 68, -68, -13, -7, 8, 7, 67, -79, -2, -6, 83, -67, -4, 68, -83, 12, 3, -4,
            67, -69, -18, 15, 68, -85, 4, 78, -1, -1, 0, -52, -34, 1, 12, 3, -13, 3, -6, 6, 70, -69, 2, -20, 18, 64,
            -68, 1, -14, 77, -79, -2, -6, 83, -67, -4, 68, -79, -8, 8, -1, 75, -2, -1, -1, -2, 78, -79, 8, -19, 86, -69,
            2, -20, 18, 64, -71, -10, -4, 81, -85, 4, 10, 2, -25, -1, -12, 10, -1, -1, -4, -6, 4, -11, 10, 2, 0, 67,
            -83, 12, 3, -4, -6, -6, 6, 70, -69, -2, -18, 12, 5, -3, 68, -74, -6, 7, -10, -4, 4, 11, -20, 10, -7, 0, 12,
            1, -3, -5, -14, 16, 0, 67, -51, 12, -3, -3, -11, -2, 14, -14, 49, -74, -6, 77, -86, 6, 8, -20, 7, 10, 1,
            -18, 14, 0, 67, -84, -2, 18, -20, 14, -1, 25, 17, -19, -6, 12, 3, -4, -6, -6, 6, 70, -85, 4, 10, 2, -25, 81,
            -77, 82, -66, -3, -18, 10, -14, 12, -12, -6, 6, 8, -20, 7, 10, 1, -18, 14, 0, 67, -78, -7, 11, 70, -85, -6,
            8, 10, 68, 10, -5, 7, 68, -74, -11, 82, -84, 13, -16, -4, -6, 4, -11, 10, 2, 0, 67, -83, 12, 3, -4, -6, -6,
            6, 70, -71, -4, -4, 6, 68, -31, -8, -2, -4, 12, 0, 67, -78, 7, -15, -1, 17, -7, 1, 68, -85, -6, 8, 10, 42,
            25, -34, 1, 8, -1, -14, 33, -28, -7, 17, -6, 20, -34, 18, -20, 14};
    /**
     * Combined with other values to form offsets for decodeStringTable; for example 193 | 0x116
     * gives 471 and 193 >>> 2 gives 48. It is read but never written.
     */
    private static int STRING_KEY = 193;

    /**
     * SERVICE_UUID is used by the scan filter and to find the service, WRITE_UUID carries every
     * outgoing command, and NOTIFY_UUID is the characteristic whose notification starts the chain.
     * NOTIFY_UUID and RESPONSE_UUID also serve as keys for the two entries placed in
     * pendingPackets on disconnect.
     */
    private static UUID SERVICE_UUID = UUID.fromString(decodeStringTable(651, 27, -LOOKUP_TABLE[69]));
    private static UUID WRITE_UUID = UUID.fromString(decodeStringTable(894, 27, LOOKUP_TABLE[63]));
    private static UUID NOTIFY_UUID = UUID.fromString(decodeStringTable(STRING_KEY | 0x116, 27, -LOOKUP_TABLE[643]));
    private static UUID RESPONSE_UUID = UUID.fromString(decodeStringTable(295, 27, -LOOKUP_TABLE[643]));

    /**
     * Every command is one 20-byte write. The first byte carries the command code with its high
     * bit set, marking a first packet, and the second byte is a small sequence code. These arrays
     * are static, so the in-place edits made to SET_TIME_CMD, READ_ACTIVITY_CMD and
     * ACK_ACTIVITY_CMD are seen by every instance.
     */
    private static byte[] ENABLE_STREAMING_CMD = {(byte) 0x81, (byte) 0x80, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0};

    private static byte[] DISABLE_STREAMING_CMD = {(byte) 0x81, 0, 0, (byte) 0x80, 0, 0,
            0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Bytes 4 to 19 are overwritten by sendSetTime with the date, offset, epoch seconds and
     * checksum just before each send.
     */
    private static byte[] SET_TIME_CMD = {(byte) 0x81, 0x10, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0};

    private static byte[] FILE_LOAD_LIST_CMD = {(byte) 0x82, 0x2, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0};

    private static byte[] DEVICE_INFO_CMD = {(byte) 0x86, 0x3, 0, 0, 1, 2,
            0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0};

    private static byte[] LOAD_ACTIVITY_LIST_CMD = {(byte) 0x95, 0x4, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Byte 5 holds the activity slot index; requestActivity writes it just before sending.
     * ACK_ACTIVITY_CMD below uses the same byte the same way in requestAckActivity.
     */
    private static byte[] READ_ACTIVITY_CMD = {(byte) 0x96, 0x5, 0, 0, 1, 0,
            0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0};

    private static byte[] ACK_ACTIVITY_CMD = {(byte) 0x97, 0x6, 0, 0, 1, 0,
            0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * The first packet of a file read or ack request starts with a HEADER pair, and every later
     * packet with the matching CONT pair. The pairs differ only in the 0x80 bit of the first byte,
     * the same first-packet marker that incoming replies use.
     */
    private static byte[] FILE_REQ_HEADER = {(byte) 0x83, (byte) 0x7};
    private static byte[] FILE_REQ_CONT = {(byte) 0x3, (byte) 0x7};
    private static byte[] FILE_ACK_HEADER = {(byte) 0x85, (byte) 0x8};
    private static byte[] FILE_ACK_CONT = {(byte) 0x5, (byte) 0x8};

    /**
     * Both are created on each STATE_CONNECTED event, using the looper of the thread that
     * delivered it. The watchdog reposts itself on this handler every five seconds.
     */
    private ConnectionWatchdog watchdog;
    private Handler handler;
    /**
     * The last command sent or awaited. onDataRead ignores any packet whose type does not fit this
     * state, which keeps the shared reassembly buffers from mixing replies.
     */
    private Command state;

    /**
     * Written as a single byte into the upload record, so only its low 8 bits survive.
     */
    private int activityCount = 0;
    /**
     * headerStream, activityStream and fileStream collect upload data until disconnect and are
     * nulled afterwards. The other four streams are per-reply reassembly buffers. fileListStream
     * is also reused by appendFileChunk for file status replies once the list itself has been
     * parsed.
     */
    private ByteArrayOutputStream headerStream;
    private ByteArrayOutputStream activityStream;
    private ByteArrayOutputStream fileStream;
    private ByteArrayOutputStream deviceInfoStream;
    private ByteArrayOutputStream activityDataStream;
    private ByteArrayOutputStream fileDataStream;
    private ByteArrayOutputStream fileListStream;
    /**
     * The head element is the slot being read or acknowledged. The whole list is replaced from
     * each list or ack reply rather than having its head removed.
     */
    private ArrayList<Integer> activityIndexes;
    private LinkedList<AbstractMap.SimpleEntry<UUID, byte[]>> pendingPackets = new LinkedList<>();
    private boolean active = false;
    private String serialNumber;
    private byte[] hardwareVersion;
    private byte[] deviceModel;
    private byte[] firmwareVersion;
    /**
     * The path bytes for the current file request. buildPacket rebuilds `payload` from it on every
     * first packet, so a file ack resends the same path that was read.
     */
    private byte[] requestPayload;
    private String fileName;
    private int payloadLength = 0;
    private byte[] payload = null;
    /**
     * Position in the current multi-packet send. It is 0 before the first packet and is reset to 0
     * on connect and when buildPacket runs out of payload, so a new request always starts with a
     * header packet.
     */
    private short chunkIndex = 0;
    private int payloadOffset = 0;
    /**
     * Total length announced by the first packet of the reply being reassembled. A single field
     * serves all reassembly paths, which works because `state` admits only one kind of reply at a
     * time.
     */
    private int expectedLength;
    /**
     * The current date string, taken at connect in the same pattern addOneDay produces. File
     * reading stops when the next file name equals this value.
     */
    private String sessionStamp;

    private String fileKeyPrefix = decodeStringTable(420, -LOOKUP_TABLE[467], LOOKUP_TABLE[37]);

    /**
     * States ending in REQ are held while request packets are still being written; states ending
     * in RESP only wait for a reply and send nothing themselves.
     */
    enum Command {DEVICE_INFO, SET_TIME, ENABLE_STREAMING, DISABLE_STREAMING,
        FILE_LOAD_LIST, FILE_READ_REQ, FILE_READ_RESP, FILE_ACK_REQ, FILE_ACK_RESP,
        LOAD_ACTIVITY_LIST, READ_ACTIVITY, ACK_ACTIVITY, ACK_ACTIVITY_RESP,
        FILE_DELETE, FILE_WRITE, FILE_WRITE_RESP
    }

    private String prefsName = decodeStringTable(LOOKUP_TABLE[38], LOOKUP_TABLE[38] | 0x2f,
            (LOOKUP_TABLE[38] | 0x2f) & 0xf6);
    /**
     * Packet type codes are compared with the low 7 bits of a reply's first byte. STATUS_OK is
     * compared with the first byte of a reassembled file status reply.
     */
    private int STATUS_PACKET = 0;
    private int STATUS_OK_CODE = 1;
    private int FILE_LIST_PACKET = 2;
    private int FILE_READ_PACKET = 3;
    private int FILE_PACKET_4 = 4;
    private int FILE_ACK_PACKET = 5;
    private int DEVICE_INFO_PACKET = 6;
    private int ACK_PACKET_CODE = 5;
    private int STREAMING_PACKET = 7;
    private int FILE_RESP_PACKET = 30;
    private int ACTIVITY_LIST_PACKET = 21;
    private int ACTIVITY_READ_PACKET = 22;
    private int STATUS_OK = 1;
    private int RETRY_LIMIT = 8;
    private int PROTOCOL_VERSION = 28;
    private int HEADER_SIZE = 8;
    /**
     * Package-private so ConnectionWatchdog can read it. Every onDataRead call refreshes it, and
     * the watchdog disconnects once 30 seconds pass without one.
     */
    long lastActivityTime;
    private long connectStartTime;

    /**
     * Produces a string of 63 - count characters. The first character is 121 - initial, and each
     * next one is the previous value minus the table entry at 967 - offset + k, minus 1, kept as a
     * byte. For example, count 60 gives three characters built from two table entries. count must
     * be below 63, or the array is empty or negative and the first store fails, and the indexes
     * read must stay inside LOOKUP_TABLE. The String(byte[], int) constructor takes each byte as a
     * character's low 8 bits with 0 as its high bits.
     */
    private static String decodeStringTable(int offset, int count, int initial) {
        byte[] table = LOOKUP_TABLE;
        int index = 967 - offset;
        int remaining = 63 - count;
        byte[] result = new byte[remaining];
        int position = 0;
        int mask = 121 - initial;
        while (true) {
            result[position] = (byte) mask;
            if (position++ == (remaining - 1)) return new String(result, 0);
            mask = mask - table[index] - 1;
            index++;
        }
    }

    /**
     * Returns false for every input; reply handling lives in onDataRead instead.
     */
    @Override
    protected final boolean validateData(byte[] headerData) {
        return false;
    }

    @Override
    protected final boolean handleValue(byte[] values) {
        return false;
    }

    /**
     * Matches only devices that advertise SERVICE_UUID. Below API 21 no ScanFilter class exists,
     * so null is returned and no filter is applied.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected final ScanFilter createScanFilter() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new ScanFilter.Builder()
                    .setServiceUuid(new ParcelUuid(SERVICE_UUID))
                    .build();
        }
        return null;
    }

    /**
     * On connect, the per-session counters are reset and the watchdog is armed. On disconnect,
     * whatever was collected is packed into one record, handed off, and the fields are cleared for
     * the next session. In both cases super runs first.
     */
    @Override
    public final void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            connectStartTime = System.currentTimeMillis();
            lastActivityTime = System.currentTimeMillis();
            chunkIndex = 0;
            activityCount = 0;
            sessionStamp = currentTimestamp();
            Logger.i(TAG, decodeStringTable(661, -LOOKUP_TABLE[643], LOOKUP_TABLE[26]) + sessionStamp);
            // The cast requires the callback to run on a HandlerThread; any other thread raises
            // ClassCastException here.
            HandlerThread handlerThread = (HandlerThread) Thread.currentThread();
            handler = new Handler(handlerThread.getLooper());
            watchdog = new ConnectionWatchdog(gatt);
            handler.removeCallbacks(watchdog);
            // The first idle check runs five seconds after connect, and the watchdog reschedules
            // itself from then on.
            handler.postDelayed(watchdog, 5000L);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            new DecimalFormat(decodeStringTable(174, LOOKUP_TABLE[261], LOOKUP_TABLE[281]))
                    .format((System.currentTimeMillis() - connectStartTime) / 1000.0);
            handler.removeCallbacks(watchdog);
            // When no header, activity or file data was captured, nothing is uploaded, but the
            // network service is still started.
            if (headerStream == null && activityStream == null && fileStream == null) {
                Logger.w(TAG, decodeStringTable(500, LOOKUP_TABLE[972], LOOKUP_TABLE[135]));
                startNetworkService();
                return;
            }
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // The record layout is: the byte 1, then the 22-byte header (three date bytes plus 19
            // streaming bytes), then one activity count byte, then the raw activity data, then the
            // file records. A decoder reading this record depends on that order.
            outputStream.write(1);
            if (headerStream != null) {
                byte[] tmp = headerStream.toByteArray();
                outputStream.write(tmp, 0, tmp.length);
            } else {
                Logger.w(TAG, decodeStringTable(STRING_KEY | 0x26, LOOKUP_TABLE[262], LOOKUP_TABLE[23]));
            }
            outputStream.write(activityCount);

            if (activityStream != null) {
                byte[] tmp = activityStream.toByteArray();
                outputStream.write(tmp, 0, tmp.length);
            }
            if (fileStream != null) {
                byte[] tmp = fileStream.toByteArray();
                outputStream.write(tmp, 0, tmp.length);
            }
            // The main record goes first under NOTIFY_UUID, and the device info bytes second under
            // RESPONSE_UUID. decodeValues then turns the list into one byte array.
            pendingPackets.add(new AbstractMap.SimpleEntry<>(NOTIFY_UUID, outputStream.toByteArray()));
            pendingPackets.add(new AbstractMap.SimpleEntry<>(RESPONSE_UUID, deviceInfoStream.toByteArray()));
            byte[] packets = decodeValues(pendingPackets);
            String decoded = null;
            // Decoding is optional. An UnsatisfiedLinkError from the native Decoder is only
            // logged, so the raw packets are still sent, with a null decoded string.
            if (isDecodeDataEnabled()) try {
                decoded = Decoder.decode(packets, DeviceType.STRIIV_BLE);
            } catch (UnsatisfiedLinkError eUnsatisfiedLink) {
                Logger.e(TAG, decodeStringTable(374, -LOOKUP_TABLE[108], LOOKUP_TABLE[552]) + eUnsatisfiedLink.getMessage());
            }
            sendDataEncrypted(new TimedData(System.currentTimeMillis(), packets, decoded));
            // Clearing these fields ensures a reconnect cannot resend or append to the previous
            // session's data.
            pendingPackets.clear();
            headerStream = null;
            activityStream = null;
            fileStream = null;
            deviceInfoStream = null;
            startNetworkService();
        }
    }

    /**
     * Notifications are enabled only when the service exists. Without it the chain never starts,
     * and the watchdog ends the session after 30 seconds without data.
     */
    @Override
    protected final void onServicesReady(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        if (service != null) {
            BluetoothGattCharacteristic notifyChar = service.getCharacteristic(NOTIFY_UUID);
            enableNotification(gatt, notifyChar);
        }
    }

    /**
     * Called after each write. It paces multi-packet requests by sending the next file read or ack
     * packet only once the previous write has finished. After an activity ack is written, it
     * switches to waiting for the ack reply.
     */
    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, UUID service,
                                      final byte[] data, int status, int vendor,
                                      List<BluetoothGattDescriptor> characteristics, int version) {
        super.onCharacteristicWrite(gatt, service, data, status, vendor, characteristics, version);
        if (state == Command.FILE_READ_REQ) {
            sendFileReadRequest(gatt);
        } else if (state == Command.FILE_ACK_REQ) {
            sendFileAckRequest(gatt);
        } else if (state == Command.ACK_ACTIVITY) {
            dispatchCommand(gatt, Command.ACK_ACTIVITY_RESP);
        }
    }

    /**
     * Each notification on NOTIFY_UUID restarts the chain from DEVICE_INFO, whatever the current
     * state.
     */
    @Override
    public final void onNotify(BluetoothGatt gatt, UUID service,
                         byte[] data, int status, UUID characteristic, int size) {
        super.onNotify(gatt, service, data, status, characteristic, size);
        if (NOTIFY_UUID.equals(characteristic)) {
            Logger.i(TAG, decodeStringTable(346, LOOKUP_TABLE[965], LOOKUP_TABLE[28]));
            dispatchCommand(gatt, Command.DEVICE_INFO);
        }
    }

    /**
     * Routes each reply by its packet type (the low 7 bits of byte 0) together with `state`. A set
     * high bit marks the first packet of a multi-packet reply: bytes 2 to 4 give the total length
     * and data starts at byte 5, up to 15 bytes. Continuation packets carry data from byte 4, up
     * to 16 bytes, capped by what is still missing. For a 40-byte reply, packets add 15, 16 and
     * then min(9, 16) = 9 bytes, and the reply completes at 40.
     */
    @Override
    public final void onDataRead(BluetoothGatt gatt, UUID service,
                           final byte[] incoming, int status, int length,
                           List<BluetoothGattDescriptor> descriptor) {
        lastActivityTime = System.currentTimeMillis();
        // Empty or null packets are dropped after the activity time update, so they still keep the
        // watchdog from firing.
        if (incoming == null || incoming.length == 0) return;
        int packetType = incoming[0] & 0x7F;
        if ((packetType == DEVICE_INFO_PACKET) && state == Command.DEVICE_INFO) {
            if ((incoming[0] & 0x80) == 0x80) {
                if (incoming.length < 5) return;
                expectedLength = ConversionUtil.bytesToInt(incoming, 2, 3, true);
                deviceInfoStream = new ByteArrayOutputStream(Math.max(expectedLength, 0));
                writeChunk(deviceInfoStream, incoming, 5, expectedLength < 15 ? expectedLength : 15);
            } else {
                if (deviceInfoStream == null) return;
                // The status parameter is reused here to hold the count of bytes still missing.
                status = expectedLength - deviceInfoStream.size();
                writeChunk(deviceInfoStream, incoming, 4, status < 16 ? status : 16);
            }
            boolean flag_5 = deviceInfoStream.size() >= expectedLength;
            if (flag_5) {
                Logger.i(TAG, decodeStringTable(169, -LOOKUP_TABLE[973], LOOKUP_TABLE[80]));
                if (deviceInfoStream != null) try {
                    byte[] streamBytes = deviceInfoStream.toByteArray();
                    deviceInfoStream.close();
                    // At least 45 bytes are needed because the serial region is bytes 29 to 44.
                    // Byte 0 becomes the model, byte 2 the hardware version, and bytes 3 and 4 the
                    // firmware version. Shorter replies leave these fields unchanged.
                    if (streamBytes.length >= 45) {
                        hardwareVersion = new byte[]{streamBytes[2]};
                        deviceModel = new byte[]{streamBytes[0]};
                        firmwareVersion = new byte[]{streamBytes[3], streamBytes[4]};
                        byte[] regionBytes = new byte[16];
                        System.arraycopy(streamBytes, 29, regionBytes, 0, 16);
                        serialNumber = formatDeviceInfo(regionBytes);
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                } else {
                    Logger.w(TAG, decodeStringTable(859, LOOKUP_TABLE[80], LOOKUP_TABLE[409] - 1));
                }
                // When shouldSetTime is true, the clock is set first, and the status reply to
                // SET_TIME then moves on to ENABLE_STREAMING.
                if (shouldSetTime()) {
                    dispatchCommand(gatt, Command.SET_TIME);
                } else {
                    dispatchCommand(gatt, Command.ENABLE_STREAMING);
                }
                return;
            }
            return;
        }
        // Needs at least 9 bytes. Bits 0, 3, 4 and 7 of byte 2 and the battery value in byte 8 are
        // only logged. The packet also serves as the acknowledgement for SET_TIME and
        // DISABLE_STREAMING.
        if (packetType == STATUS_PACKET) {
            if (incoming.length < 9) return;
            byte statusFlags = incoming[2];
            int battery = incoming[8];
            Logger.v(TAG, String.format(decodeStringTable(562, LOOKUP_TABLE[38], LOOKUP_TABLE[26]), statusFlags & 0x1,
                    (statusFlags >> 3) & 0x1, (statusFlags >> 4) & 0x1, (statusFlags >> 7) & 0x1,
                    battery));
            if (state == Command.SET_TIME) {
                int messageOffset = -LOOKUP_TABLE[643];
                Logger.i(TAG, decodeStringTable(messageOffset, messageOffset, LOOKUP_TABLE[111]));
                dispatchCommand(gatt, Command.ENABLE_STREAMING);
            } else if (state == Command.DISABLE_STREAMING) {
                Logger.i(TAG, decodeStringTable(776, LOOKUP_TABLE[267] + 1, LOOKUP_TABLE[333]));
                BluetoothGatt bluetoothGatt = gatt;
                StriivTouchGattClient striivTouchGattClient = this;
                BluetoothDevice bluetoothDevice = gatt.getDevice();
                String formatString = bluetoothDevice.getAddress();
                // The per-device key is fileKeyPrefix plus the MD5 of TAG and the device address.
                // The same key is built when a file is stored and in disconnectDevice, so the three
                // must stay in step.
                String digest = ListCodec2.ListDecoder.hexDigest("MD5", (TAG + formatString).getBytes());
                Context context = striivTouchGattClient.context;
                SharedPreferences sharedPreferences = context.getSharedPreferences(striivTouchGattClient.prefsName, 0);
                // The stored value is the name of the last file read from this device. With none
                // stored, the file list is fetched to find a starting name.
                String currentStamp = sharedPreferences.getString(striivTouchGattClient.fileKeyPrefix + digest, null);
                if (currentStamp == null) {
                    dispatchCommand(bluetoothGatt, Command.FILE_LOAD_LIST);
                    return;
                }
                striivTouchGattClient.fileName = addOneDay(currentStamp,
                        TimeZone.getTimeZone(decodeStringTable(704, LOOKUP_TABLE[462] + 1, LOOKUP_TABLE[645])));
                // The next day after the stored name is requested unless it equals today's
                // sessionStamp or could not be parsed (null). For example, a name stored yesterday
                // advances to today, and the code goes straight to the activity list.
                boolean requestNeedsUpdate = (striivTouchGattClient.fileName == null || striivTouchGattClient.fileName.equals(striivTouchGattClient.sessionStamp)) == false;
                if (requestNeedsUpdate) {
                    dispatchCommand(bluetoothGatt, Command.FILE_READ_REQ);
                } else {
                    Logger.i(TAG, decodeStringTable(816, LOOKUP_TABLE[451], LOOKUP_TABLE[333]));
                    dispatchCommand(bluetoothGatt, Command.LOAD_ACTIVITY_LIST);
                }
            } else if (state == Command.ENABLE_STREAMING) {
                Logger.i(TAG, decodeStringTable(740, 46, LOOKUP_TABLE[128]));
            } else {
                Logger.w(TAG, decodeStringTable(135, LOOKUP_TABLE[262] + 1, LOOKUP_TABLE[26]));
            }
        } else if (packetType == STREAMING_PACKET && state == Command.ENABLE_STREAMING) {
            headerStream = new ByteArrayOutputStream();
            headerStream.write(parseByteList(currentTimestamp()), 0, 3);
            writeChunk(headerStream, incoming, 1, 19);
            dispatchCommand(gatt, Command.DISABLE_STREAMING);
        } else if (((packetType == FILE_LIST_PACKET) && (state == Command.FILE_LOAD_LIST))) {
            if ((incoming[0] & 0x80) == 0x80) {
                if (incoming.length < 5) return;
                expectedLength = ConversionUtil.bytesToInt(incoming, 2, 3, true);
                fileListStream = new ByteArrayOutputStream(Math.max(expectedLength, 0));
                writeChunk(fileListStream, incoming, 5, expectedLength < 15 ? expectedLength : 15);
            } else {
                if (fileListStream == null) return;
                status = expectedLength - fileListStream.size();
                writeChunk(fileListStream, incoming, 4, status < 16 ? status : 16);
            }
            boolean flag_0 = fileListStream.size() >= expectedLength;
            if (flag_0) {
                Logger.i(TAG, decodeStringTable(616, LOOKUP_TABLE[418] + 1, LOOKUP_TABLE[80]));
                fileName = parseFileName();
                boolean flag_1 = fileName != null && !fileName.equals(sessionStamp);
                if (flag_1) {
                    dispatchCommand(gatt, Command.FILE_READ_REQ);
                } else {
                    Logger.i(TAG, decodeStringTable(310, 47, -LOOKUP_TABLE[649]));
                    dispatchCommand(gatt, Command.LOAD_ACTIVITY_LIST);
                }
            }
        } else if (((packetType == FILE_READ_PACKET) && (state == Command.FILE_READ_RESP))) {
            if ((incoming[0] & 0x80) == 0x80) {
                if (incoming.length < 5) return;
                expectedLength = ConversionUtil.bytesToInt(incoming, 2, 3, true);
                fileDataStream = new ByteArrayOutputStream(Math.max(expectedLength, 0));
                writeChunk(fileDataStream, incoming, 5, expectedLength < 15 ? expectedLength : 15);
            } else {
                if (fileDataStream == null) return;
                status = expectedLength - fileDataStream.size();
                writeChunk(fileDataStream, incoming, 4, status < 16 ? status : 16);
            }
            boolean flag_1 = fileDataStream.size() >= expectedLength;
            if (flag_1) {
                Logger.i(TAG, decodeStringTable(LOOKUP_TABLE[965], LOOKUP_TABLE[451], LOOKUP_TABLE[80]) + fileName);
            }
        } else if ((packetType == FILE_RESP_PACKET) && state == Command.FILE_READ_RESP) {
            boolean flag_2 = appendFileChunk(incoming);
            if (flag_2 && fileListStream.size() >= 2) {
                byte[] packetStream = fileListStream.toByteArray();
                int packetCode = packetStream[0];
                int valueLen = Math.max(0, Math.min(packetStream[1], packetStream.length - 2));
                byte[] bytesValue = new byte[valueLen];
                System.arraycopy(packetStream, 2, bytesValue, 0, valueLen);
                Logger.i(TAG, decodeStringTable(STRING_KEY | 0x210, LOOKUP_TABLE[267] + 1, -LOOKUP_TABLE[840]) + packetCode
                        + decodeStringTable(698, 58, LOOKUP_TABLE[23] + 1) + new String(bytesValue));
                if (packetCode == STATUS_OK) {
                    dispatchCommand(gatt, Command.LOAD_ACTIVITY_LIST);
                } else {
                    if (fileDataStream != null) {
                        Logger.i(TAG, String.format(decodeStringTable(795, -LOOKUP_TABLE[649], LOOKUP_TABLE[26]), fileName,
                                fileDataStream.size()));
                        if (fileStream == null) {
                            fileStream = new ByteArrayOutputStream();
                        }
                        // Each file record is three bytes from the file name's numeric fields,
                        // then the data size as a little-endian 16-bit value (the cast keeps only
                        // the low 16 bits), then the data itself.
                        ByteBuffer sizeBytes = ByteBuffer.allocate(2);
                        sizeBytes.order(ByteOrder.LITTLE_ENDIAN);
                        sizeBytes.putShort((short) fileDataStream.size());
                        fileStream.write(parseByteList(fileName), 0, 3);
                        fileStream.write(sizeBytes.array(), 0, 2);
                        fileStream.write(fileDataStream.toByteArray(), 0, fileDataStream.size());
                        fileDataStream = null;
                    } else {
                        Logger.w(TAG, decodeStringTable(260, LOOKUP_TABLE[972], LOOKUP_TABLE[80]) + packetCode);
                    }
                    BluetoothDevice device = gatt.getDevice();
                    String address = device.getAddress();
                    String addressMd5 = ListCodec2.ListDecoder.hexDigest("MD5", (TAG + address).getBytes());
                    SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                    // The name is saved before the ack is sent, so the next session resumes from
                    // the day after it even if this session ends early. commit writes
                    // synchronously.
                    prefs.edit().putString(fileKeyPrefix + addressMd5, fileName).commit();
                    dispatchCommand(gatt, Command.FILE_ACK_REQ);
                }
            }
        } else if ((packetType == FILE_RESP_PACKET) && state == Command.FILE_ACK_RESP) {
            boolean flag_3 = appendFileChunk(incoming);
            if (flag_3 && fileListStream.size() >= 2) {
                byte[] packetStream = fileListStream.toByteArray();
                int packetCode = packetStream[0];
                int valueLen = Math.max(0, Math.min(packetStream[1], packetStream.length - 2));
                byte[] bytesValue = new byte[valueLen];
                System.arraycopy(packetStream, 2, bytesValue, 0, valueLen);
                Logger.d(TAG, decodeStringTable(436, 46, -LOOKUP_TABLE[840]) + packetCode
                        + decodeStringTable(698, 58, LOOKUP_TABLE[23] + 1) + new String(bytesValue));
                fileName = addOneDay(fileName,
                        TimeZone.getTimeZone(decodeStringTable(704, LOOKUP_TABLE[462] + 1, LOOKUP_TABLE[645])));
                boolean flag_4 = fileName != null && !fileName.equals(sessionStamp);
                if (flag_4) {
                    dispatchCommand(gatt, Command.FILE_READ_REQ);
                } else {
                    dispatchCommand(gatt, Command.LOAD_ACTIVITY_LIST);
                }
            }
        } else {
            // Bytes 5 to 10 are a 48-slot availability bitmap; anything shorter than 11 bytes is
            // dropped.
            if (((packetType == ACTIVITY_LIST_PACKET) && state == Command.LOAD_ACTIVITY_LIST)) {
                Logger.i(TAG, decodeStringTable(STRING_KEY | 0x302, -LOOKUP_TABLE[467], LOOKUP_TABLE[67]));
                if (incoming.length < 11) return;
                byte[] bT = new byte[6];
                System.arraycopy(incoming, 5, bT, 0, 6);
                activityIndexes = parseActivityIndexes(bT);
                nextActivityOrDisconnect(gatt);
            } else if (((packetType == ACTIVITY_READ_PACKET) && state == Command.READ_ACTIVITY)) {
                if ((incoming[0] & 0x80) == 0x80) {
                    if (incoming.length < 5) return;
                    expectedLength = ConversionUtil.bytesToInt(incoming, 2, 3, true);
                    activityDataStream = new ByteArrayOutputStream(Math.max(expectedLength, 0));
                    writeChunk(activityDataStream, incoming, 5, expectedLength < 15 ? expectedLength : 15);
                } else {
                    if (activityDataStream == null) return;
                    status = expectedLength - activityDataStream.size();
                    writeChunk(activityDataStream, incoming, 4, status < 16 ? status : 16);
                }
                boolean flag_6 = activityDataStream.size() >= expectedLength;
                if (flag_6) {
                    // The head index is the slot that was requested, and the same index is
                    // acknowledged next.
                    int activityIndex = activityIndexes.get(0);
                    byte[] bT = activityDataStream.toByteArray();
                    Logger.i(TAG, String.format(decodeStringTable(591, LOOKUP_TABLE[418], LOOKUP_TABLE[67]), activityIndex));
                    if (activityStream == null) {
                        activityStream = new ByteArrayOutputStream();
                    }
                    activityStream.write(bT, 0, bT.length);
                    activityCount += 1;
                    dispatchCommand(gatt, Command.ACK_ACTIVITY);
                }
            } else {
                // The ack reply reuses the list packet type and carries a fresh bitmap, so the
                // next slot read is the lowest one the device now reports.
                if (((packetType == ACTIVITY_LIST_PACKET) && state == Command.ACK_ACTIVITY_RESP)) {
                    Logger.i(TAG, decodeStringTable(936, LOOKUP_TABLE[188], LOOKUP_TABLE[262] - 1));
                    if (incoming.length < 11) return;
                    byte[] bT = new byte[6];
                    System.arraycopy(incoming, 5, bT, 0, 6);
                    activityIndexes = parseActivityIndexes(bT);
                    nextActivityOrDisconnect(gatt);
                } else {
                    packetType = (incoming[0] & 0x7F);
                    Logger.v(TAG, decodeStringTable(LOOKUP_TABLE[333], LOOKUP_TABLE[451], STRING_KEY >>> 2) + packetType);
                }
            }
        }
    }

    /**
     * Ends the session through handleDisconnect once no slots remain. The upload then happens in
     * onConnectionStateChange.
     */
    private void nextActivityOrDisconnect(final BluetoothGatt gatt) {
        if (activityIndexes.size() > 0) {
            dispatchCommand(gatt, Command.READ_ACTIVITY);
        } else {
            Logger.i(TAG, decodeStringTable(STRING_KEY + 1, LOOKUP_TABLE[965], LOOKUP_TABLE[28]));
            handleDisconnect(gatt);
        }
    }

    /**
     * Puts the bytes on the write characteristic and hands it to the base class. If the service or
     * characteristic is missing, nothing is sent and no write callback follows, so only the
     * watchdog ends the session.
     */
    private static void sendPacket(final BluetoothGatt gatt, final byte[] outgoing) {
        BluetoothGattService characteristicService = gatt.getService(SERVICE_UUID);
        if (characteristicService != null) {
            BluetoothGattCharacteristic toGatt = characteristicService.getCharacteristic(WRITE_UUID);
            if (toGatt != null) {
                toGatt.setValue(outgoing);
                enableNotifyCharacteristic(gatt, toGatt);
            }
        }
    }

    /**
     * Some branches set `state` themselves, while others leave it to the send method they call.
     * The three RESP targets only change state and send nothing. READ_ACTIVITY and ACK_ACTIVITY
     * read the head of activityIndexes, so they must only be reached with a non-empty list.
     */
    private void dispatchCommand(final BluetoothGatt gatt, Command nextCommand) {
        if (nextCommand == Command.SET_TIME) {
            sendSetTime(gatt);
        } else if (nextCommand == Command.DEVICE_INFO) {
            state = Command.DEVICE_INFO;
            sendPacket(gatt, DEVICE_INFO_CMD);
        } else if (nextCommand == Command.DISABLE_STREAMING) {
            state = Command.DISABLE_STREAMING;
            sendPacket(gatt, DISABLE_STREAMING_CMD);
        } else if (nextCommand == Command.ENABLE_STREAMING) {
            state = Command.ENABLE_STREAMING;
            sendPacket(gatt, ENABLE_STREAMING_CMD);
        } else if (nextCommand == Command.FILE_LOAD_LIST) {
            state = Command.FILE_LOAD_LIST;
            sendPacket(gatt, FILE_LOAD_LIST_CMD);
        } else if (nextCommand == Command.FILE_READ_REQ) {
            sendFileRequest(gatt, fileName);
        } else if (nextCommand == Command.FILE_READ_RESP) {
            state = Command.FILE_READ_RESP;
        } else if (nextCommand == Command.FILE_ACK_REQ) {
            sendFileAckRequest(gatt);
        } else if (nextCommand == Command.FILE_ACK_RESP) {
            state = Command.FILE_ACK_RESP;
        } else if (nextCommand == Command.LOAD_ACTIVITY_LIST) {
            loadActivityList(gatt);
        } else if (nextCommand == Command.READ_ACTIVITY) {
            int sIndex = activityIndexes.get(0);
            requestActivity(gatt, sIndex);
        } else if (nextCommand == Command.ACK_ACTIVITY) {
            int sIndex = activityIndexes.get(0);
            requestAckActivity(gatt, sIndex);
        } else if (nextCommand == Command.ACK_ACTIVITY_RESP) {
            state = Command.ACK_ACTIVITY_RESP;
        }
    }

    /**
     * Index 47 is the last of the 48 bitmap slots (6 bytes × 8 bits). An out-of-range index
     * returns without changing state or sending, leaving the session to the watchdog.
     */
    private void requestActivity(BluetoothGatt gatt, int index) {
        Logger.d(TAG, decodeStringTable(390, 46, LOOKUP_TABLE[26]) + index);
        if ((index < 0) || (index > 47)) return;
        state = Command.READ_ACTIVITY;
        READ_ACTIVITY_CMD[5] = ((byte) index);
        sendPacket(gatt, READ_ACTIVITY_CMD);
    }

    /**
     * The same range rule as requestActivity applies, and byte 5 of the shared static ACK command
     * is overwritten for each ack.
     */
    private void requestAckActivity(BluetoothGatt gatt, int index) {
        Logger.d(TAG, decodeStringTable(STRING_KEY | 0x236, -LOOKUP_TABLE[649], LOOKUP_TABLE[262] - 1) + index);
        if ((index < 0) || (index > 47)) return;
        state = Command.ACK_ACTIVITY;
        ACK_ACTIVITY_CMD[5] = ((byte) index);
        sendPacket(gatt, ACK_ACTIVITY_CMD);
    }

    // Each set bit of the 6-byte bitmap marks an available activity slot
    private static ArrayList<Integer> parseActivityIndexes(byte[] signature) {
        ArrayList<Integer> cIndex = new ArrayList<>();
        for (int chrIndex = 0; chrIndex < 6; chrIndex++) {
            int bitSet = chrIndex << 3;
            byte charCode = signature[chrIndex];
            int sugFlag = 0xFF & charCode;
            do {
                boolean isEndOfActivities = (sugFlag > 0);
                if (isEndOfActivities) {
                    if ((sugFlag & 0x1) == 1) {
                        cIndex.add(bitSet);
                    }
                    sugFlag = (byte) (sugFlag >>> 1);
                    bitSet += 1;
                } else {
                    break;
                }
            } while (true);
        }
        return cIndex;
    }

    private void loadActivityList(BluetoothGatt gatt) {
        Logger.i(TAG, decodeStringTable(LOOKUP_TABLE[0], LOOKUP_TABLE[188], LOOKUP_TABLE[26]));
        state = Command.LOAD_ACTIVITY_LIST;
        sendPacket(gatt, LOAD_ACTIVITY_LIST_CMD);
    }

    /**
     * Wraps the name between a leading and trailing fragment. The leading fragment is the same one
     * parseFileName searches for, so names taken from the list are sent back with that same
     * prefix.
     */
    private static String formatFilePath(String fileName) {
        return decodeStringTable(702, 58, LOOKUP_TABLE[552]) + fileName
                + decodeStringTable(724, LOOKUP_TABLE[462], LOOKUP_TABLE[166]);
    }


    /**
     * The path is set before the first packet is built; buildPacket relies on chunkIndex being 0
     * here to start a new payload.
     */
    private void sendFileRequest(BluetoothGatt gatt, String fileName) {
        Logger.i(TAG, decodeStringTable(913, -LOOKUP_TABLE[649], LOOKUP_TABLE[26]) + fileName);
        String filePath = formatFilePath(fileName);
        requestPayload = filePath.getBytes();
        sendFileReadRequest(gatt);
    }

    /**
     * Reuses requestPayload, so the ack names the same path as the read. When no packet remains,
     * the state changes to FILE_ACK_RESP to wait for the reply.
     */
    private void sendFileAckRequest(BluetoothGatt gatt) {
        byte[] packet = buildPacket(FILE_ACK_PACKET);
        if (packet != null) {
            state = Command.FILE_ACK_REQ;
            sendPacket(gatt, packet);
        } else {
            dispatchCommand(gatt, Command.FILE_ACK_RESP);
        }
    }

    /**
     * Called once for the first packet, then again from onCharacteristicWrite after each write. A
     * null packet means the request is fully sent, and the state switches to FILE_READ_RESP.
     */
    private void sendFileReadRequest(BluetoothGatt gatt) {
        byte[] packet = buildPacket(FILE_READ_PACKET);
        if (packet != null) {
            state = Command.FILE_READ_REQ;
            sendPacket(gatt, packet);
        } else dispatchCommand(gatt, Command.FILE_READ_RESP);
    }

    // Splits the request payload into 20-byte packets; returns null once everything has been sent
    private byte[] buildPacket(int previousIdentifier) {
        byte[] newPacket = new byte[20];
        int previousLength = 0;
        if (chunkIndex == 0) {
            payloadLength = requestPayload.length + 2;
            payload = new byte[payloadLength];
            payloadOffset = 0;
            payload[0] = (byte) (requestPayload.length + 1);
            System.arraycopy(requestPayload, 0, payload, 1, requestPayload.length);
            payload[payloadLength - 1] = 0x0;
            if (previousIdentifier == FILE_READ_PACKET) {
                System.arraycopy(FILE_REQ_HEADER, 0, newPacket, 0, FILE_REQ_HEADER.length);
                previousLength += FILE_REQ_HEADER.length;
            } else if (previousIdentifier == FILE_ACK_PACKET) {
                System.arraycopy(FILE_ACK_HEADER, 0, newPacket, 0, FILE_REQ_HEADER.length);
                previousLength += FILE_ACK_HEADER.length;
            } else {
                Logger.w(TAG, decodeStringTable(-LOOKUP_TABLE[69], -LOOKUP_TABLE[649], LOOKUP_TABLE[8]) + previousIdentifier);
                // This early return leaves chunkIndex unchanged; only the exhausted-payload path
                // below resets it.
                return null;
            }
            ByteBuffer bufferPayload = ByteBuffer.allocate(4);
            bufferPayload.order(ByteOrder.BIG_ENDIAN);
            bufferPayload.putInt(payloadLength);
            System.arraycopy(bufferPayload.array(), 1, newPacket, previousLength, 3);
            previousLength += 3;
        } else {
            if (payloadOffset >= payloadLength) {
                chunkIndex = 0;
                return null;
            }
            if (previousIdentifier == FILE_READ_PACKET) {
                System.arraycopy(FILE_REQ_CONT, 0, newPacket, 0, FILE_REQ_CONT.length);
                previousLength += FILE_REQ_CONT.length;
            } else if (previousIdentifier == FILE_ACK_PACKET) {
                System.arraycopy(FILE_ACK_CONT, 0, newPacket, 0, FILE_ACK_CONT.length);
                previousLength += FILE_ACK_CONT.length;
            } else {
                Logger.w(TAG, decodeStringTable(-LOOKUP_TABLE[69], -LOOKUP_TABLE[649], LOOKUP_TABLE[8]) + previousIdentifier);
                return null;
            }
            ByteBuffer wrappedBuffer = ByteBuffer.allocate(2);
            wrappedBuffer.order(ByteOrder.BIG_ENDIAN);
            wrappedBuffer.putShort(chunkIndex);
            System.arraycopy(wrappedBuffer.array(), 0, newPacket, previousLength, 2);
            previousLength += 2;
        }

        int payloadRemaining = payloadLength - payloadOffset;
        int remainingSpace = 20 - previousLength;
        int usedSpace = (remainingSpace < payloadRemaining ? remainingSpace : payloadRemaining);
        System.arraycopy(payload, payloadOffset, newPacket, previousLength, usedSpace);
        payloadOffset += usedSpace;
        chunkIndex++;
        return newPacket;
    }

    /**
     * Builds a 16-byte body. Bytes 0, 1, 3, 4 and 5 and the 2-byte year at 6 come from the
     * formatted date fields. Byte 2 is the local offset in 15-minute units, so +5:30 gives 330 /
     * 15 = 22 and −8:00 gives −32. Bytes 8 to 11 hold the epoch seconds, and bytes 12 to 15 the
     * checksum.
     */
    private void sendSetTime(final BluetoothGatt gatt) {
        state = Command.SET_TIME;
        Date eventDate = new Date();
        SimpleDateFormat dateFormatter = new SimpleDateFormat(decodeStringTable(326, 46, LOOKUP_TABLE[37]), Locale.US);
        TimeZone utcZone = TimeZone.getTimeZone(decodeStringTable(704, LOOKUP_TABLE[462] + 1, LOOKUP_TABLE[645]));
        dateFormatter.setTimeZone(utcZone);
        byte[] dataPacket = new byte[16];
        // The formatted date must split into at least six numeric parts, or indexing cal[5] fails.
        String[] cal = dateFormatter.format(eventDate).split(decodeStringTable(795, LOOKUP_TABLE[465], -LOOKUP_TABLE[576]));
        Calendar calendar = Calendar.getInstance();
        TimeZone timeZone = calendar.getTimeZone();
        long gmtOffset = TimeUnit.MILLISECONDS.toMinutes(timeZone.getOffset(eventDate.getTime()));
        long currentTimeSeconds = (System.currentTimeMillis() / 1000);
        dataPacket[0] = ((byte) Integer.parseInt(cal[0]));
        dataPacket[1] = ((byte) Integer.parseInt(cal[1]));
        dataPacket[2] = ((byte) (gmtOffset / 15));
        dataPacket[3] = ((byte) Integer.parseInt(cal[2]));
        dataPacket[4] = ((byte) Integer.parseInt(cal[3]));
        dataPacket[5] = ((byte) Integer.parseInt(cal[4]));
        short yearCode = (short) Integer.parseInt(cal[5]);
        ByteBuffer shortBuffer = ByteBuffer.allocate(2);
        shortBuffer.order(ByteOrder.BIG_ENDIAN);
        shortBuffer.putShort(yearCode);
        System.arraycopy(shortBuffer.array(), 0, dataPacket, 6, 2);
        int timeNoMs = (int) currentTimeSeconds;
        ByteBuffer localBytes = ByteBuffer.allocate(4);
        localBytes.order(ByteOrder.BIG_ENDIAN);
        localBytes.putInt(timeNoMs);
        System.arraycopy(localBytes.array(), 0, dataPacket, 8, 4);
        // The sum runs while bytes 12 to 15 are still zero, so it covers bytes 0 to 11 only. Each
        // byte is added as unsigned: a sum of 600 is stored as 00 00 02 58.
        int checksumVal = 0;
        for (byte dataByte : dataPacket) {
            checksumVal += (0xFF & dataByte);
        }
        ByteBuffer checksumBuf = ByteBuffer.allocate(4);
        checksumBuf.order(ByteOrder.BIG_ENDIAN);
        checksumBuf.putInt(checksumVal);
        System.arraycopy(checksumBuf.array(), 0, dataPacket, 12, 4);
        System.arraycopy(dataPacket, 0, SET_TIME_CMD, 4, 16);
        sendPacket(gatt, SET_TIME_CMD);
    }

    /**
     * Copies at most what the source holds past offset, and nothing when the count is zero or
     * negative. For a 12-byte source with offset 5 and count 15, 7 bytes are written.
     */
    private static void writeChunk(ByteArrayOutputStream stream, byte[] source, int offset, int count) {
        int length = Math.min(count, source.length - offset);
        if (length > 0) {
            stream.write(source, offset, length);
        }
    }

    /**
     * Applies the same first and continuation packet rules as onDataRead, but into fileListStream.
     * It returns true only once expectedLength bytes are held, and false for a short first packet
     * or a continuation with no first packet. Replacing fileListStream is harmless here because
     * the file list was already parsed.
     */
    private boolean appendFileChunk(byte[] newLocation) {
        int packetCode = newLocation[0];
        if ((packetCode & 0x80) == 0x80) {
            if (newLocation.length < 5) return false;
            expectedLength = ConversionUtil.bytesToInt(newLocation, 2, 3, true);
            fileListStream = new ByteArrayOutputStream(Math.max(expectedLength, 0));
            writeChunk(fileListStream, newLocation, 5, expectedLength < 15 ? expectedLength : 15);
        } else {
            if (fileListStream == null) return false;
            int remainingCapacity = expectedLength - fileListStream.size();
            writeChunk(fileListStream, newLocation, 4, remainingCapacity < 16 ? remainingCapacity : 16);
        }
        boolean savePacketCode = fileListStream.size() >= expectedLength;
        return savePacketCode;
    }

    /**
     * Expects at least 15 bytes. Byte 0 and bytes 1 to 8 are formatted directly. Bytes 9 to 14 are
     * each formatted with the same pattern, parsed in base 16, and summed into a short, which is
     * appended as the last field.
     */
    private static String formatDeviceInfo(byte[] deviceRecord) {

        StringBuffer deviceBuffer = new StringBuffer();
        deviceBuffer.append(String.format(decodeStringTable(391, LOOKUP_TABLE[465] - 1, -LOOKUP_TABLE[24]), deviceRecord[0]));
        for (int i = 1; i <= 8; i++)
            deviceBuffer.append(String.format(decodeStringTable(565, LOOKUP_TABLE[462], -LOOKUP_TABLE[24]), deviceRecord[i]));
        short dataCheck = 0;
        for (int i = 9; i <= 14; i++)
            dataCheck += Short.parseShort(String.format(decodeStringTable(565, LOOKUP_TABLE[462], -LOOKUP_TABLE[24]), deviceRecord[i]), 16);
        deviceBuffer.append(String.format(decodeStringTable(565, LOOKUP_TABLE[462], -LOOKUP_TABLE[24]), dataCheck));
        return deviceBuffer.toString();
    }

    /**
     * The first two bytes are a big-endian entry count. The first entry's length byte is at 8 with
     * its name from 9, and each later entry starts at the previous length byte + length + 7. For a
     * 12-byte first name, the next length byte is at 27 and its name starts at 28. The loop stops
     * at the count, at the end of the data, or on a negative or overrunning length.
     */
    private String parseFileName() {
        String entryName = null;
        byte[] entryBytes = fileListStream.toByteArray();
        if (entryBytes.length < 2) return null;
        byte[] lengthBytes = new byte[2];
        int dataOffset = 8;
        int lengthOffset = 9;
        System.arraycopy(entryBytes, 0, lengthBytes, 0, 2);
        ByteBuffer lengthMarker = ByteBuffer.wrap(lengthBytes);
        short estimatedCount = lengthMarker.getShort();
        for (int countCheck = 0; countCheck < estimatedCount; countCheck++) {
            if (dataOffset >= entryBytes.length) break;
            int dataLength = entryBytes[dataOffset];
            if (dataLength < 0 || lengthOffset + dataLength > entryBytes.length) break;
            byte[] fileNameBytes = new byte[dataLength];
            System.arraycopy(entryBytes, lengthOffset, fileNameBytes, 0, dataLength);
            String fileNameString = new String(fileNameBytes);
            boolean isCorrectName = fileNameString.contains(decodeStringTable(702, 58, LOOKUP_TABLE[552]));
            // Only the first entry containing the prefix is used. The name is the text from the
            // prefix's length up to the last occurrence of the suffix, and an entry whose suffix
            // falls before that point yields nothing.
            if (isCorrectName && entryName == null) {
                String noteCode = decodeStringTable(702, 58, LOOKUP_TABLE[552]);
                int nameEnd = fileNameString.lastIndexOf(decodeStringTable(894, LOOKUP_TABLE[465], LOOKUP_TABLE[166]));
                if (nameEnd >= noteCode.length()) {
                    entryName = fileNameString.substring(noteCode.length(), nameEnd);
                }
            }
            dataOffset += dataLength + 7;
            lengthOffset = dataOffset + 1;
        }
        return entryName;
    }

    /**
     * The calendar's zone does not change the result, since getTime returns an instant. The output
     * zone is the formatter's, and the pattern is the same one addOneDay uses, so the two strings
     * compare directly.
     */
    private static String currentTimestamp() {
        SimpleDateFormat out = new SimpleDateFormat(decodeStringTable(99, LOOKUP_TABLE[261], LOOKUP_TABLE[38]), Locale.US);
        out.setTimeZone(TimeZone.getTimeZone(decodeStringTable(393, LOOKUP_TABLE[462] + 1, LOOKUP_TABLE[418])));
        Calendar calendar = Calendar.getInstance(
                TimeZone.getTimeZone(decodeStringTable(704, LOOKUP_TABLE[462] + 1, LOOKUP_TABLE[645])), Locale.US);
        return out.format(calendar.getTime());
    }

    /**
     * The string is parsed and formatted in the formatter's default zone, while the day is added
     * in the given zone. An empty string starts from the current time. A parse failure returns
     * null, which callers treat as the end of file reading.
     */
    private static String addOneDay(String startTime, TimeZone timeZon) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(decodeStringTable(99, LOOKUP_TABLE[261], LOOKUP_TABLE[38]), Locale.US);
        Calendar calendar = Calendar.getInstance(timeZon, Locale.US);
        try {
            if (!startTime.isEmpty()) {
                calendar.setTime(simpleDateFormat.parse(startTime));
            }
            calendar.add(Calendar.DATE, 1);
            return simpleDateFormat.format(calendar.getTime());
        } catch (ParseException parseException) {
            parseException.printStackTrace();
        }
        return null;
    }

    /**
     * Each part after splitting is parsed as a decimal int and kept as its low 8 bits. Callers
     * write the first three bytes, so the string needs at least three numeric parts, and a
     * non-numeric part throws NumberFormatException.
     */
    private static byte[] parseByteList(String byteList) {
        byte separatorKey = LOOKUP_TABLE[465];
        String[] byteSplit = byteList.split(decodeStringTable(698, separatorKey, separatorKey & 0x5b));
        byte[] byteArr = new byte[byteSplit.length];
        int countIndex = 0;
        for (String str : byteSplit) byteArr[countIndex++] = (byte) Integer.parseInt(str);
        return byteArr;
    }

    /**
     * Removes the device's stored file name using the same key formula as onDataRead, so the next
     * session starts again from the file list.
     */
    @Override
    public final void disconnectDevice(String deviceAddress) {
        String buffAddress = TAG + deviceAddress;
        String addrDigest = ListCodec2.ListDecoder.hexDigest("MD5", buffAddress.getBytes());
        Context ctx = context;
        SharedPreferences prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        prefs.edit().remove(fileKeyPrefix + addrDigest).commit();
    }

    @Override
    public final CommandResponse sendCommand(byte[] command, String deviceAddress) throws Exception {
        return null;
    }

    @Override
    public final CommandResponse sendCommandViaSocket(BluetoothSocket socket, byte[] command, String deviceAddress) throws IOException {
        return null;
    }

    /**
     * Runs on the session handler every five seconds. While data arrived within the last 30
     * seconds, it reposts itself; otherwise it calls handleDisconnect and stops reposting. With
     * the last data at t = 0 and checks every five seconds, the disconnect comes between 30 and 35
     * seconds later.
     */
    final class ConnectionWatchdog implements Runnable {

        private BluetoothGatt gatt;
        private StriivTouchGattClient owner;

        public ConnectionWatchdog(BluetoothGatt bluetoothGatt) {
            owner = StriivTouchGattClient.this;
            gatt = bluetoothGatt;
        }

        @Override
        public final void run() {
            boolean sessionActive = (System.currentTimeMillis() - owner.lastActivityTime) < 30 * 1000L;
            if (sessionActive) {
                Logger.v(TAG, "Session is active, keeping it alive");
                // Removing before reposting keeps at most one pending watchdog run on the handler.
                owner.handler.removeCallbacks(owner.watchdog);
                owner.handler.postDelayed(owner.watchdog, 5000L);
            } else {
                Logger.w(TAG, "Looks like connection was stuck. disconnecting...");
                owner.handleDisconnect(gatt);
            }
        }
    }

}
