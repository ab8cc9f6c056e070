/*
 * Runs a Bluetooth LE session with a wearable device and packages what it collects for upload. The
 * class works as a state machine: currentCommand records the step in progress, and onDataRead
 * matches each reply's opcode against it to choose the next request. The steps run from device
 * info, through a streaming record, the file list, file reads and acknowledgements, an optional
 * clock set and queued sensor command writes, to disconnect. Multi-packet replies are rebuilt
 * through the shared expectedLength and per-kind streams, and outgoing file requests through
 * payload, payloadOffset and packetSeq. Delayed tasks posted on the callback thread's looper
 * recover stalled steps, and on disconnect the collected streams are assembled and sent encrypted.
 */
package com.belsato.vh.md.striiv;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelUuid;

import com.belsato.vh.codec.SessionCodec;
import com.belsato.vh.ble.BaseGattClient;
import com.belsato.vh.content.MedicalDevice;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.decoder.Decoder;
import com.belsato.vh.decoder.DeviceType;
import com.belsato.vh.utility.ConversionUtil;
import com.belsato.vh.utility.Logger;
import com.belsato.vh.utility.TimezoneConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Handles Striiv BLE data recording.<br/>
 * Handles multiple steps command + response while connected to BLE.
 */

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class StriivSavvyGattClient extends BaseGattClient {

    /**
     * Delta table read by decodeStringTable. At run time it rebuilds the service and
     * characteristic UUID texts, charset names, time zone IDs, format patterns, split separators,
     * file-name filters and most log texts. Some entries are also passed back as arguments at call
     * sites, sometimes negated or OR-ed with a constant, so reordering or editing any entry
     * changes strings elsewhere in the class.
     */
    private static final byte[] STRINGS = {94, -30, -95, 29, -80, -2, 3, 9, -3, -3, 7, 34, -44, 1, -6, 15, -9, -6, 84, -29,
            29, -70, -3, -3, 7, 34, -44, 1, -6, 15, -9, -6, 33, -22, -17, 21, 69, -29, 29, -12, 1, -5, -1, 2, -3, 18,
            -17, 46, -35, -3, 7, 19, -19, 4, -3, 21, -35, 49, -34, -8, 25, -19, -12, -4, 16, -14, -1, 84, -82, 13, -15,
            -1, 3, 4, 78, -78, -7, 9, 0, -1, 5, -3, 13, 34, -50, 8, -8, 9, 11, -19, 11, -13, 17, 31, -35, -3, 7, 33,
            -29, -19, 19, 27, -41, -3, 29, -27, 4, -3, 14, -3, 68, -2, 13, -11, 15, -17, 13, 23, -23, -19, 4, 46, -35,
            -3, 7, 19, -19, 4, -3, 68, -50, -19, -8, -2, -7, 13, -5, 7, 71, -38, -35, -3, 7, 23, -19, -12, 8, 43, 26,
            -18, -15, 0, 11, -5, 7, 71, -84, 11, -4, 8, -19, 8, 11, 2, -17, 15, 1, 68, -67, -15, 15, 67, -29, 29, -41,
            13, -1, -10, 7, 69, -83, 16, -5, 3, 1, -17, 9, 7, 26, -26, 0, -11, 47, -43, 3, -13, 17, 55, -77, 4, -5, -7,
            1, 15, -14, 83, -15, 13, 4, -19, 11, -5, 7, 71, -36, -33, -17, 13, 6, -2, 34, -44, 2, 0, 12, -13, 10, 68,
            -26, 21, -11, 3, 5, 3, -19, 15, 36, -45, 10, 13, -27, 9, -11, 15, 33, -33, -17, 13, 6, -2, 34, -42, 9, 68,
            -33, -17, 13, 6, -2, 69, -67, -12, 2, 0, 12, -13, 10, 68, -38, -27, -8, -3, 7, 1, 68, -13, 13, -38, -27, -8,
            -3, 7, 1, 68, -35, -15, 15, 35, -67, -5, 3, 2, -8, 37, -25, -13, 10, -8, 7, -13, 82, -29, 0, 29, -78, -7, 9,
            0, -24, -14, 0, 18, -6, 2, 69, -84, -5, 9, 11, 43, 26, -38, -35, -3, 7, 69, -82, 13, 4, -3, 68, -13, 13,
            -67, -12, 1, -6, 11, -5, -7, 20, -19, 11, -6, 1, 78, -80, 5, -9, -80, 11, -13, 5, 4, -10, 0, 10, -6, 1, -5,
            54, 29, -84, 11, -4, 8, 18, -18, 2, 67, -29, 29, 13, -12, -4, 16, -14, -1, 11, -5, 7, 71, -68, -1, -17, 13,
            6, -2, 69, -73, -5, 8, -9, -83, 14, 2, -12, 1, 10, -15, 69, 14, -85, 5, 4, -3, 14, -3, -5, -5, 7, 71, -65,
            -2, -17, 11, -13, 13, -11, -5, 89, -68, 3, -19, 19, -24, -14, 0, 18, -6, 2, 69, -84, -5, 9, 11, 43, 26, -33,
            -34, -17, 11, -13, 13, -11, -5, 89, -83, -1, 2, 13, 4, -12, 4, -5, 7, 22, -8, -11, 11, -5, 7, 71, -70, -9,
            -3, 82, -5, -63, 68, -77, -6, 83, -66, -3, -1, -9, -3, 13, 69, -80, -2, 3, 12, -2, 0, 1, -5, -5, 7, -72, -7,
            -6, 3, -1, 83, 14, -13, 9, 8, -11, 76, -78, -7, 8, 77, -8, -74, 17, -22, 78, -17, 26, 15, -2, -8, 10, -6,
            -2, -5, 7, 71, -65, -2, -17, 11, -13, 13, -11, -5, 89, -68, 3, -19, 19, 39, 26, -5, 78, -67, -12, 3, 0, 7,
            2, -17, 51, -34, -17, 11, -13, 13, -11, -5, 38, -33, 2, 13, 4, -12, 4, -5, 7, 35, -29, -19, 19, 5, 3, -5,
            15, 69, -5, -63, 53, 10, -63, 68, -66, -23, 5, 15, -14, -65, -13, 10, 68, -68, -1, -17, 13, 6, -2, 17, -21,
            -4, 8, 18, -18, 2, 67, -29, 29, -83, -1, 19, -19, -1, 2, 54, 29, -1, -17, 13, 6, -2, 69, -84, 11, -4, 8, 69,
            -5, -11, -2, -50, 53, 10, -11, -2, -50, 53, 10, -11, -2, -50, 68, -65, -19, 84, -5, -11, -2, -50, 42, 21,
            -11, -2, -50, 68, -8, -76, -6, 90, -5, -78, 83, -77, 4, -5, -5, 74, 14, -13, 9, 8, -11, 76, -78, -7, 8, 77,
            -8, -72, -2, 3, 12, -2, -14, 0, 14, 1, 59, -17, 26, -3, -5, 5, -10, 11, 3, 1, 68, -76, -3, 14, -3, -5, -5,
            7, 71, -70, -3, -3, 7, 69, -76, 3, -10, -1, 84, -73, -5, 78, -67, -12, 2, 0, 12, -13, 10, 68, -77, -2, 11,
            -1, -35, -5, 5, -10, 11, 3, 1, 68, -50, -19, 4, -3, -5, -5, 7, 71, -14, -66, 14, 66, -70, -3, -3, 7, -14,
            83, -77, -2, -7, 17, 69, -84, 5, 79, 0, -38, -3, -3, 7, -26, 30, -2, -8, -20, 13, 13, -12, 14, -9, 10, 22,
            -23, -19, 4, 36, -17, -2, -8, 6, -15, 46, -35, -3, 7, 36, -34, -8, 25, -19, -12, -4, 16, -14, -1, 84, 2,
            -11, 9, -18, 9, 11, -19, 15, 34, -15, 15, 35, -29, 29, -37, 5, 68, -78, -1, -5, 84, -50, -19, 2, -2, -4,
            -13, 17, 69, -36, -33, -17, 13, 6, -2, 69, -67, -12, 2, 0, 12, -13, 10, 61, -76, 83, -82, 13, -14, 3, 1, 1,
            -5, 14, 69, -77, 12, -17, 7, 2, -5, 7, 71, -65, -18, 83, -70, 5, -8, -3, -9, 3, 13, 69, 1, 43, -44, 1, 0, 9,
            2, -17, 11, -6, 1, 27, -33, 19, -19, 15, 34, -37, 7, -13, 7, 2, 69, -71, 6, -19, 0, 84, -34, -42, -9, 16,
            -15, 5, 0, -5, 12, 39, -35, 3, -15, -4, 15, -13, 68, -37, -1, 19, -19, 15, -26, 27, -5, -10, 16, -12, 1, 0,
            9, 2, -17, 15, 1, -2, 3, 9, -3, -3, 7, 69, -67, -12, 1, -6, 15, -9, -6, 84, -83, 10, -17, 21, 43, 26, -12,
            3, 0, 7, 2, -17, 46, -35, -3, 7, 25, -29, -10, -1, 34, -19, -14, -2, 9, -8, 1, 83, -86, 21, -11, -9, 16, 69,
            -29, 29, -33, 79, -84, 11, -4, 8, 69, -67, -5, 7, -13, 7, 2, 69, -78, 9, 0, 1, -1, 1, 3, -21, 19, -7, -8,
            17, -17, 20, -5, -17, 17, -3, 8, -7, 1, 0, 2, 4, -11, -1, -10, 18, 4, -22, 18, -6, -14, 19, -4, -12, 17,
            -19, 18, 0, -16, -33, -17, 13, 6, -2, 69, -73, -5, 8, -9, 79, -73, -10, 83, -78, -1, -5, 84, -65, -21, 21,
            -8, -3, 11, -1, -10, 7, 57, 12, -78, -1, -5, 84, -80, -2, 3, 12, -2, -14, 0, 10, -5, 7, 1, 43, -37, 7, -17,
            17, -2, -17, 15, -13, 9, -10, -1, 11, 6, 12, -27, 9, -11, 15, 69, -71, 6, -19, 0, 84, -29, 29, -15, 15, 67,
            -79, 9, 70, -70, -3, -3, 7, 43, 26, -35, -3, 7, 69, -46, -19, -12, 8, 69, -26, 26, -33, -17, 13, 6, -2, 69,
            -67, -12, 2, 0, 12, -13, 10, 68, -73, -10, 83, -38, -35, -3, 7, 69, -55, -27, 9, -11, 15, 69, -67, -12, 2,
            0, 12, -13, 10, 68, -65, -3, 0, 68, -84, 12, 3, 69, -38, -35, -3, 7, 69, -36, -33, -7, 7, -15, 15, 69, -35,
            -44, 2, 0, 12, -13, 10, 68, -66, -3, -1, -9, -3, 13, 69, -87, 5, 9, -11, 15, -5, -10, 18, -1, -10, 7, 1, 68,
            -83, -1, 2, 13, 4, -12, 4, -5, 7, -19, 2, -2, -4, -13, 17, 1, 68, -45, 8, -14, 0, 18, -6, 2, -26, 11, -5, 9,
            11, -26, 25, -3, -3, 7, -26, 11, 2, 17, -13, -5, 13, 1, -13, -13, 13, 13, 4, -3, -21, -2, 3, 9, -3, -3, 7,
            55, -70, -4, 4, -9, 13, -1, -10, 7, 1, 68, -83, -1, 2, 13, 4, -12, 4, -5, 7, -5, 3, 2, -8, 23, -21, -4, 8,
            33, -46, 9, 3, -14, 84, -66, -3, -15, -3, 18, 0, -9, 78, -45, 9, 36, -65, -13, 10, 68, -84, 12, 3, 69, -54,
            14, 1, 43, -44, 1, 0, 9, 2, -17, 11, -6, 1, 27, -33, 19, -19, 15, 34, -37, 7, -13, 7, 2, 69, -71, 6, -19, 0,
            84, -34, -42, -9, 16, -15, 5, 0, -5, 12, 39, -35, 3, -15, -4, 15, -13, 68, -37, -1, 19, -19, 15, -26, 28,
            -12, 1, 0, 9, 2, -17, 15, 1, 5, 11, 3, -24, 82, -76, 83, -67, -18, 8, -8, 9, 11, -19, 11, -13, 17, 69, -66,
            -10, -3, 12, -8, -8, 83, -33, -17, 13, 6, -2, 69, -67, -12, 2, 0, 12, -13, 10, 68, -73, -10, 83, -76, -3, 1,
            7, 2, -13, 82, -84, 12, 7, -13, 78, -18, 2, 16, -66, -23, 5, 15, -14, 83, -78, 9, 0, 1, 68, -84, 5, 79, -66,
            -16, 13, 4, -10, 75, -68, -11, -8, 9, 78, -77, -8, 9, -8, 11, -7, 15, -2, -8, 6, -15, 84, -67, -12, 2, 0,
            12, -13, 10, -52, -21, -4, 8, -21, 11, 1, 9, 69, -68, -5, 5, 68, -78, -1, -5, 84, -77, 12, -19, 17, -5, 72,
            -87, 14, -11, 12, 72, -65, -13, 10, -14, 3, 6, 5, 68, -84, 11, -4, 8, -21, 11, 1, 9, 69, -41, 5, 24, 12,
            -35, -44, 1, 8, -3, 2, -14, 3, 13, 1, 68, -52, -21, -4, 8, -21, 11, 1, 9, 69, -41, 5, 36, -29, 29, -6, -7,
            7, -17, 14, -19, 22, -17, 13, 69, -82, 13, -17, 13, -10, 10, -6, 1, 52, 26, 0, -83, 14, -15, 32, -21, -4, 8,
            69, -29, 29, -15, 13, 4, -19, 11, -5, 7, 71, -70, -3, -3, 7, 69, -82, 13, 4, -3, 68, -82, 13, -12, -4, 16,
            -14, -1, 84, -70, -9, -3, 82, -15, 13, 4, -19, 11, -5, 7, 71, -70, -3, -3, 7, 69, -82, 13, 4, -3, 68, -15,
            15, -65, -2, -8, 75, -78, 13, -12, 8, 69, -70, -9, -3, 82, -1, -17, 13, 6, -2, 69, -70, -17, 87, -86, 17,
            -13, -1, 10, -6, 1, 78, -73, -10, 83, -78, -1, -5, 84, -83, -2, 5, 0, 1, -3, -2, 15, 1, 10, -17, 21, 69,
            -79, 9, 70, -44, -29, -10, -1, 84, -70, -3, -3, 7, -14, 83, -29, 29, 0, 5, 9, -11, 15, 34, -37, 7, -17, 17,
            -2, -17, 15, -13, 9, -10, -1, 11, 6, 67, -67, -5, 7, -17, 17, -2, -17, 15, -13, 9, -10, -1, 11, 6, 13, -11,
            -11, -9, 16, 69, -29, 29, -5, -1, -10, 12, -1, -15, 1, 24, -5, -4, 0, -12, 21, -7, 4, -6, -13, 22, -21, -2,
            16, 4, 3, -5, -3, 2, -4, -2, 5, 4, -2, -16, 13, -3, -12, -1, -17, 13, 6, -2, 34, -44, 2, 0, 12, -13, 10, 68,
            -29, 29, 0, -67, -15, 15, 32, -37, 3, 2, -8, 27, -17, -18, 0, 83, -25, -5, -2, 5, 0, 1, -3, -2, 15, 1, 31,
            -41, 11, -12, 11, -5, -5, 7, 34, -51, 21, -2, -11, -4, 11, -6, 1, 78, -70, -9, -3, 82, -38, -35, -3, 7, 69,
            -6, 12, 71, -70, -3, -3, 7, 43, 26, 14, -9, 10, 22, -23, -19, 4, 36, -17, -2, -8, 6, -15, 46, -35, -3, 7,
            36, -34, -8, 25, -19, -12, -4, 16, -14, -1, 84, -68, -11, 1, 9, 69, -87, 14, -11, 12, 72, -38, -35, -3, 7,
            69, -36, -33, -7, 7, -15, 15, 69, -66, 14, -5, -10, 18, -1, -10, 3, -5, 7, 71, -83, -1, 2, 13, 4, -12, 4,
            -5, 7, -89, 20, 4, -17, 82, -15, 15, 35, -38, -27, -8, -3, 7, 1, 68, -70, -9, -3, 82, -70, -3, -3, 7, 69,
            -7, 8, 11, -3, -13, 82, -79, 9, 70, -70, -3, -3, 7, -14, 57, 26, -3, -5, 5, -10, 11, 3, 1, 68, -76, -3, 14,
            -3, -5, -5, 7, 71, -70, -3, -3, 7, 69, -76, 3, -10, -1, -2, 3, 9, -3, -3, 7, 69, -67, -5, 3, 2, -8, -8, -2,
            8, 77, -29, 29, -19, 2, -2, -4, -13, 17, 1, 68, -45, 8, -14, 0, 18, -6, 2, -26, 11, -5, 9, 11, -26, 25, -3,
            -3, 7, -26, 8, 5, 9, -11, 15, -26, 12, -2, 18, 0, -2, -14, 0, -33, -17, 13, 6, -2, 69, -67, -12, 2, 0, 12,
            -13, 10, 68, -16, 16, -29, 29, -11, -2, -38, 0, 0, 0, -82, 13, 2, -1, 68, -5, -63, 53, 10, -63, 13, -14, 14,
            -15, 55, 24, -63, 56, 12, -68, -5, -10, 8, 37, -41, -3, 5, 12, -19, 55, 24, -63, 56, 12, -83, -6, 11, 11,
            15, -21, -4, 8, 40, 24, -63, 56, 12, -83, -1, 2, 13, 4, -12, 4, -5, 7, 42, 24, -63, 68, -66, 1, -19, 0, 15,
            -13, -7, 60, 24, -63, 63, 0, -2, -7, 17, 17, -27, 28, -33, 19, -19, 15, 69, -83, -1, 19, -19, 15, 69, -29,
            29, -79, 1, 43, -37, 7, -17, 17, -2, -17, 15, -13, 9, -10, -1, 11, 6, 12, -27, 9, -11, 15, 69, -36, -33, -7,
            7, -15, 15, 69, -80, -2, 3, 9, -3, -3, 7, 69, -87, 5, 9, -11, 0, 15, -9, 2, -11, 9, -18, 9, 11, -19, 15, 1,
            21, -23, 0, -13, 14, -15, 84, -29, 29, -51, 21, -2, -11, -4, 11, -6, 1, 78, -83, 16, -5, 3, 1, -17, 9, 7,
            26, -26, 0, -11, 47, -43, 3, -13, 17, -3, -3, 7, -26, 30, -2, -8, -20, 13, 13, -12, 49, -77, -8, 9, -8, 11,
            60, -67, 15, -2, -8, 6, -15, 84, -77, 8, -14, 0, 18, -6, 2, 69, -83, 14, -9, 10, 22, -23, -19, 4, 36, -17,
            -2, -8, 6, -15, 46, -35, -3, 7, 36, -34, -8, 25, -19, -12, -4, 16, -14, -1, 16, -2, -11, -4, 1, 19, -1, 6,
            -5, -19, 19, -17, 22, -7, 1, 0, 1, 5, -21, 17, -16, 16, 4, -11, 4, -2, -15, 20, -4, -16, 12, -13, 4, 11, 2,
            -3, -5, 5, -10, 11, 3, 1, 68, -76, -3, 14, -3, -5, -5, 7, 71, -70, -3, -3, 7, 69, -76, 3, -10, -1, 84, -70,
            -9, -3, 82, -38, -3, -3, 7, -26, 8, 5, 9, -11, 15, -26, 13, 13, -14, 3, -65, -13, 10, 68, -67, -15, 15, 67,
            -79, 9, 70, -80, -2, 3, 9, -3, -3, 7, 55, -70, -4, 4, 84, -70, -3, -3, 7, 43, 26, 1, 17, -62, -12, -6, 9, 8,
            -10, 71, -77, 84, -70, -3, -5, 10, 68, -78, 13, -19, 11, -13, 17, 69, -68, -1, 2, -12, 11, -1, -13, 69, 12,
            -1, -10, 83, -83, 14, -14, 0, 10, -6, 1, 78, -84, 5, 0, 4, 75, 1, 14, 25, -11, -68, 3, -24, 6, 83, -19, 4,
            -3, 68, -78, 9, -19, 4, 84, -70, -3, -3, 7, 69, -87, 14, -11, 12, 72, -14, -66, 14, 66, 14, -9, 10, 22, -23,
            -19, 4, 36, -17, -2, -8, 6, -15, 46, -35, -3, 7, 19, -19, 4, -3, 18, -19, -12, -4, 16, -14, -1, 84, -1, -5,
            11, 3, -3, 6, 2, -19, 11, -6, 1, -5, 83, -69, -9, 13, -1, -10, 7, 1, -15, 13, 4, -19, 11, -5, 7, 71, -70,
            -3, -3, 7, 69, -82, 13, 4, -3, 68, -15, 15, -65, -2, -8, 75, -67, -12, 1, -6, 11, -5, -7, 20, -19, 11, -6,
            1, 78, -78, 13, -12, 8, 69, -70, -9, -3, 82, 0, 57, -51, 0, 51, -14, 0, 14, -42, 42, -19, 19, -63, 0, 0, 0,
            -33, 79, -78, 9, -18, 87, -68, 3, -19, 19, 65, -70, -3, -3, 7, -83, 14, 2, -12, 1, 10, -15, 83, -15, 15, 29,
            -35, -3, 7, 34, -44, 1, -6, 15, -9, -6, 84, -29, 29, -6, 12, 19, -37, 9, 11, 69, -45, 8, -14, 0, 18, -6, 2,
            -26, 11, -5, 9, 11, -26, 13, 13, -2, -2, -10, -1, 15, -13, -13, 13, 13, 4, -3, -52, -21, -4, 8, -21, 11, 1,
            9, 69, -83, 14, -15, 0, 11, -5, 7, 71, -65, -17, 13, 69, -78, -1, -5, 84, -65, -21, 21, -8, -3, 11, -1, -10,
            7, 69, -70, -9, -3, 82, -84, 12, -1, -10, 83, -68, -1, -17, 13, 6, -2, 16, -2, -11, -4, 1, 21, -1, 4, -5,
            -19, 19, -17, 22, -7, 1, 0, 1, 5, -21, 17, -16, 16, 4, -11, 4, -2, -15, 20, -4, -16, 12, -13, 4, 11, 2, -21,
            21, -8, -3, 11, -1, -10, 7, 69, -70, -13, 54, 24, -63, 68, -66, -23, 5, 15, -14, 71, 12, 0, -70, -3, -3, 7,
            69, -87, 5, 9, -11, 15, -14, 54, 24, -63, 68, -82, 13, -14, 14, -15, 84, -67, -12, -6, 7, -6, 55, 24, -63,
            56, 12, -83, 16, -15, 13, 0, -9, 78, -79, 1, 78, -67, -12, -6, 7, -6, 55, 24, -63, -2, 13, -11, 15, -17, 13,
            23, -23, -19, 4, 46, -35, -3, 7, 19, -19, 4, -3, 68, -38, -35, -3, 7, 23, -19, -12, 8, 43, 26, 14, -9, 10,
            22, -23, -19, 4, 36, -17, -2, -8, 6, -15, 46, -35, -3, 7, 36, -34, -8, 25, -19, -12, -4, 16, -14, -1, 84,
            -77, 42, -50, 3, 0, 13, -9, -6, 46, -35, -3, 7, 69, -29, 29, -33, -17, 13, 6, -2, 69, -52, -21, -4, 8, 69,
            -29, 29, -52, -21, -4, 8, 11, -21, 1, 9, 28, -27, 68, -68, -1, -14, 16, -15, 9, -7, -4, 5, -3, -1, 83, -29,
            29, 5, 9, -11, 11, -5, 7, 71, -68, -1, -17, 13, 6, -2, 69, -67, -12, 2, 0, 12, -13, 10, 68, -13, 13, -31,
            -19, 0, 15, -13, -7, 89, -76, 7, -17, 17, -7, 50, 26, 0, -65, -13, 10, 68, -67, -15, 15, 13, -11, -11, 76,
            -29, 29, -80, -2, 3, 9, -3, -3, 7, 34, -42, 9, 33, -47, 15, 67, -29, 29, -9, 13, -1, -10, 3, -5, 7, 71, -83,
            -1, 2, 13, 4, -12, 4, -5, 7, 0, 0, 1, -51, -33, 2, 13, 4, -12, 4, -5, 7, 71, -68, 3, -19, 19, 65, -67, 2,
            -13, 78, -78, -1, -5, 84, -66, -3, 69, -78, -7, 9, 0, 76, -1, 0, 0, -33, -45, 10, -14, 3, 6, 5, 68, -82, 13,
            -15, -1, 3, 4, 9, 1, 68, -52, -21, -4, 8, -21, 11, 1, 9, 69, -41, 5, 36, -73, -10, 83, -29, 29, 1, 43, -37,
            7, -17, 17, -2, -17, 15, -13, 9, -10, -1, 11, 6, 32, -37, 7, -13, 7, 2, 1, 0, -11, 11, 0, 0, -45, 0, 3, -3,
            82, -52, -21, -4, 8, 69, -58, -21, 1, 9, 69, -67, -12, 1, 8, -3, 2, -3, -5, 5, -10, 11, 3, 1, 68, -82, 13,
            4, -3, -5, -5, 7, 71, -68, -1, -17, 13, 6, -2, 69, -73, -5, 8, -9, -3, 5, 12, -19, 11, -6, 1, 13, 2, -2, -4,
            -13, 17, 1, 68, -50, 13, -2, -2, -10, -1, 15, -13, 50, -73, -5, 78, -85, 7, 9, -19, 8, 11, 2, -17, 15, 1,
            68, -83, -1, 19, -19, 15, -19, 2, -2, -4, -13, 17, 1, 68, -36, -33, -17, 13, 6, -2, 69, -67, -12, 2, 0, 12,
            -13, 10, 61, -76, 83, -82, 13, -14, 3, 1, 1, -5, 14, 43, 26, -3, -5, 5, -10, 11, 3, 1, 68, -80, -2, 3, 12,
            -2, -14, 0, 10, -5, 7, 71, -68, -1, -17, 13, 6, -2, 69, -73, -5, 8, -9, -3, 5, 12, -19, 11, -6, 1, 78, -67,
            -12, 2, -3, 15, -17, 13, 17, -21, -4, 8, 3, -79, 9, 70, -80, 11, -9, 10, -5, -5, 7, 71, -67, -12, 2, 0, 12,
            -13, 10, -15, 57, 26, 13, -12, -4, 16, -14, -1, 11, -5, 7, 71, -70, -3, -3, 7, 69, -76, 3, -10, -1, 84, -83,
            -6, 11, 11, 29, -38, 11, -6, 71, -26, 26, 5, -8, -3, 7, 1, 68, -84, 5, 79, -87, 5, 9, -11, 15, 69, -67, -12,
            2, 0, 12, -13, 10, 68, -13, 13, -10, 47, -33, -17, 13, 6, -2, 15, -15, -13, -1, 10, -6, 1, 27, -34, 5, 0, 1,
            -3, -2, 15, 1, 68, -82, 13, -15, -1, 3, 4, 78, -84, 2, -3, 16, 0, 26, 18, -18, -5, -48, 3, 4, 6, -9, 78,
            -68, -11, -8, 9, 78, -67, -12, 1, -8, 17, -13, -2, 15, 1, 68, -36, -33, -17, 13, 6, -2, 69, -67, -12, 2, 0,
            12, -13, 10, 68, -26, -15, 13, 4, -19, 11, -5, 7, 71, -70, -3, -3, 7, 69, -65, -2, -8, 75, -82, 13, -12, -4,
            16, -14, -1, 84, -70, -9, -3, 82, -80, -2, 3, -1, 11, -13, -2, 11, 4, -14, 54, 29, -24, -14, 0, 18, -6, 2,
            69, -84, -5, 9, 11, 43, 26, -38, -35, -3, 7, 69, -82, 13, 4, -3, 68, -13, 13, -70, -3, -9, -1, -1, 84, -80,
            5, -9, -33, 79, -68, -1, -17, 19, -6, 6, -2, 69, -67, -12, 2, 0, 12, -13, 10, -15, 83, -65, -21, 21, -8, -3,
            11, -1, -10, 7, -2, 3, 12, -2, -14, 0, 47, -33, -17, 13, 6, -2, 28, -37, 8, -9, 79, 7, 9, -19, 8, 11, 2,
            -17, 15, 1, 68, -77, -6, 12, 71, -84, -5, 9, 11, 69, -35, -3, 7, 69, -50, -19, 4, -3, 53, -18, -2, -8, 43,
            -50, -19, -12, -4, 16, -14, -1, 84, -8, 3, -63, 59, -17, 26, -5, -78, -5, 3, 2, -8, -8, -2, 8, 8, -11, 15,
            -18, 0, 83, -29, 29, 22, -8, -11, 11, -5, 7, 71, -70, -9, -3, 82, -5, -63, 68, -77, -6, 83, -66, -3, -1, -9,
            -3, 13, 69, -80, -2, 3, 12, -2, 0, 1, -5, -5, 7, 71, -52, -21, -4, 8, 69, -51, -18, -15, -6, 12, 8, 13, 2,
            -2, -4, -13, 17, 1, 68, -77, -6, 12, 42, 24, -63, 68, -73, -5, 78, -83, -1, 19, -19, 15, 40, 24, -78, 83,
            -5, -78, -3, -5, 5, -10, 11, 3, 1, 68, -82, 13, 4, -3, -5, -5, 7, 71, -70, -3, -3, 7, 55, -33, -17, 13, 6,
            -2, 69, -35, -44, 2, 0, 12, -13, 10, 68, -38, -27, -8, -3, 7, 1, 68, -13, 13, -41, -37, -8, 21, -11, 3, 5,
            68, -48, -34, 3, 9, -3, -3, 7, 69, -35, -44, 2, 0, 12, -13, 10, 68, -40, -29, 4, -3, -1, -13, -33, -17, 13,
            6, -2, 69, -67, -12, 2, 0, 12, -13, 10, 68, -87, 22, -18, 83, -83, -2, 18, 0, -2, -14, 0, 13, -15, 9, 0,
            -13, 89, -87, 5, 9, -11, 0, 15, -9, -30, -11, 9, -18, 9, 11, -19, 15, 1, 68, -35, -50, 3, 0, 13, -9, -6, 84,
            -52, -21, -4, 8, 69, -29, 29, -52, -21, -4, 8, 11, -21, 1, 9, 28, -27, 68, -65, -13, 10, 68, -67, 2, -11, 9,
            -18, 9, 11, -19, 15, 1, 68, -67, -5, 3, 2, -8, -8, -2, 8, 77, -29, 29, -34, -17, 11, -13, 13, -11, -5, 89,
            -68, 3, -19, 19, 65, -79, -3, 82, -68, -1, -17, 13, 6, -2, 69, -73, -5, 8, -9, 79, -73, -10, 83, -78, -1,
            -5, 84, -65, -21, 21, -8, -3, 11, -1, -10, 7, -33, -17, 13, 6, -2, 69, -35, -44, 2, 0, 12, -13, 10, 68, -38,
            -27, -8, -3, 7, 1, 68, -13, 13, -35, -37, 3, 2, -8, -8, -2, 8, 77, -38, -27, -8, -3, 7, 1, -86, 21, -11, -9,
            16, 69, -29, 11, -4, 8, 69, -73, -10, 83, -83, 14, -15, -85, 0, 12, 5, 68, -29, -35, -9, 5, -10, 22, -17,
            13, 69, -82, 13, -17, 13, -10, 10, -6, 1, 52, 26, 0, -33, 2, 13, 4, -12, 4, -5, 7, 45, 26, -84, 5, -5, 19,
            -11, 47, 24, -63, 68, -8, -79, 22, -11, 1, 46, 24, -63, 68, -82, -3, 7, 49, 24, -63, 68, -83, -1, 19, -8,
            -9, -1, 54, 24, -63, 59, 9, -68, -17, 3, 17, -19, 11, -6, 1, 49, 24, -11, -2, -50, 68, -77, 4, -5, -5, 83,
            -68, -5, -10, -1, 55, 24, -11, -6, -46, -30, -7, -1, -3, 13, 1, 68, -77, 8, -14, 0, 18, -6, 2, 69, -84, -5,
            9, 11, 43, 26, -77, -2, 1, -6, 12, 72, -3, -3, 7, 23, -19, -12, 8, 18, -22, -17, 21, 69, -29, 29, -77, 26,
            -33, 19, -19, 15, 69, -29, 29, 41, -33, -17, 13, 6, -2, 17, -21, -4, 8, 11, -21, 1, 9, 69, -29, 29};
    /**
     * Not final. Its only read masks it with 0x3de to form the offset of one failure message in
     * sendQueue, so changing it changes which table entries that message is rebuilt from.
     */
    private static int stringsKey = 237;

    /**
     * Built from the table when the class loads. UUID.fromString throws IllegalArgumentException
     * on malformed text, and that would surface as a class initialization error. The service UUID
     * is also used by the scan filter and by the service lookups in sendBytes, sendBytesRaw and
     * onServicesReady.
     */
    private static final UUID SERVICE_UUID = UUID.fromString(decodeStringTable(STRINGS[45], STRINGS[287], 2398));
    private static final UUID WRITE_CHAR_UUID = UUID.fromString(decodeStringTable(STRINGS[51], STRINGS[287], 3145));
    /**
     * NOTIFY_CHAR_UUID and READ_CHAR_UUID share their first two arguments and differ only in
     * offset. On disconnect both also serve as keys in pendingPackets, tagging the assembled
     * session bytes and the device info bytes respectively.
     */
    private static final UUID NOTIFY_CHAR_UUID = UUID.fromString(decodeStringTable(STRINGS[293], STRINGS[287], 1832));
    private static final UUID READ_CHAR_UUID = UUID.fromString(decodeStringTable(STRINGS[293], STRINGS[287], 1410));
    /**
     * Outgoing commands are fixed 20-byte packets. The low seven bits of byte 0 form the opcode:
     * 0x81 here gives 1, ACK_CMD's 0x82 gives 2 and DEVICE_INFO_CMD's 0x86 gives 6, matching the
     * reply code onDataRead expects for device info. The streaming on and off commands differ only
     * in where the 0x80 byte sits, index 1 or index 3.
     */
    private static final byte[] STREAM_ON_CMD = new byte[]{-127, -128, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final byte[] STREAM_OFF_CMD = new byte[]{-127, 0, 0, -128, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * sendSessionInit chooses between ACK_CMD and ACK_CMD_ALT. The first opens a file list fetch
     * before reads and during write verification; the second is sent when writes finish. Both are
     * answered by an opcode-2 list reply.
     */
    private static final byte[] ACK_CMD = new byte[]{-126, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final byte[] ACK_CMD_ALT = new byte[]{-126, 10, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final byte[] DEVICE_INFO_CMD = new byte[]{-122, 3, 0, 0, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * sendNextPacket sends this ahead of a queued 0x84 command, in place of that command's first
     * packet. onCharacteristicWrite spots its echo by comparing hex text, sets profileSent and
     * then sends the held packet. Byte 5 is 12, and the rest fills the 20-byte frame.
     */
    private static final byte[] PROFILE_FILE_NAME = new byte[]{-123, 9, 0, 0, 1, 12, 112, 114, 111, 102, 105, 108, 101, 46, 116, 120, 116, 0, 0, 0};
    /**
     * Two-byte request headers used by buildRequest. The first byte carries the 0x80 flag on the
     * opening packet of a request and lacks it on continuations: 0x83 and 0x03 for command 3, 0x85
     * and 0x05 for command 5.
     */
    private static final byte[] FILE_LOAD_PREFIX = new byte[]{-125, 7};
    private static final byte[] FILE_READ_PREFIX = new byte[]{3, 7};
    private static final String TAG = StriivSavvyGattClient.class.getSimpleName();
    private static final byte[] FILE_WRITE_PREFIX = new byte[]{-123, 9};
    private static final byte[] FILE_ACK_PREFIX = new byte[]{5, 9};
    /**
     * TimeSyncTask overwrites bytes 4 to 19 in place before each send. This static array therefore
     * holds the last values written, and all instances share it.
     */
    private static final byte[] TIME_SET_CMD = new byte[]{-127, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Pairs are added only while handling a disconnect and cleared once the encrypted data is
     * sent. Their order is the order passed to decodeValues.
     */
    private LinkedList<AbstractMap.SimpleEntry<UUID, byte[]>> pendingPackets = new LinkedList<AbstractMap.SimpleEntry<UUID, byte[]>>();
    private BluetoothGatt gatt;
    /**
     * The step the exchange is at. It is set just before, or as, a request goes out, so that the
     * matching reply in onDataRead and the write confirmation in onCharacteristicWrite can be
     * routed; the same opcode leads to different actions under different values.
     */
    private StriivSavvyGattClient.Command currentCommand;
    private int receivedCount = 0;
    /**
     * Per-kind reassembly buffers. infoStream holds the device info reply, headerStream the
     * 22-byte streaming header, fileStream the file being read, listStream the latest file list,
     * and dataStream the file built on disconnect. recordStream is only ever set to null.
     */
    private ByteArrayOutputStream recordStream;
    private ByteArrayOutputStream dataStream;
    private ByteArrayOutputStream infoStream;
    private ByteArrayOutputStream headerStream;
    private ByteArrayOutputStream fileStream;
    private ByteArrayOutputStream listStream;
    private String deviceSerial;
    private byte[] modelNumber;
    private byte[] manufacturerId;
    private byte[] firmwareVersion;
    private byte[] currentFileName;
    /**
     * State of the outgoing multi-packet request built by buildRequest. payload is the whole body,
     * payloadOffset counts the bytes already placed in packets, and packetSeq is the number of the
     * next packet. packetSeq returns to 0 when a request completes and on connect.
     */
    private int payloadLength = 0;
    private byte[] payload = null;
    private short packetSeq = 0;
    private int payloadOffset = 0;
    /**
     * Total byte count announced by the first packet of a reply. The info, file and list
     * reassembly all share it, so only one multi-packet reply may be in progress at a time.
     */
    private int expectedLength;
    private Handler handler;
    private ConnectionWatchdog watchdog;
    /**
     * Package-private. It is set on connect and on every onDataRead call, and ConnectionWatchdog
     * reads it to decide whether the session has gone quiet.
     */
    long lastActivityMillis;
    private long connectStartMillis;
    /**
     * Clock fields unpacked from the device info reply. timeZoneOffset counts quarter hours.
     * second holds the low six bits of the packed value, and the drift check applies it to
     * Calendar.MINUTE.
     */
    private int timeZoneOffset;
    private int year;
    private int month;
    private int day;
    private int hour;
    private int second;
    /**
     * Untyped list of byte[] packets for the command being written. sendNextPacket sends the head,
     * and onCharacteristicWrite removes it only after the write is confirmed, so index 0 is the
     * packet in flight or the next one to go. It becomes null if sending throws.
     */
    private ArrayList packetQueue;
    /**
     * fileWriteActive is set on entering FILE_WRITE and cleared on FILE_WRITE_RESP; it gates
     * completePending and the write-phase branches of onDataRead. responseReceived records whether
     * an opcode-24 reply arrived after the last window of writes, which PendingWriteTimeout
     * checks.
     */
    private boolean fileWriteActive = false;
    private boolean responseReceived = false;
    private Handler timeoutHandler;
    private StriivSavvyGattClient.FileWriteTimeout fileWriteTimeout;
    private StriivSavvyGattClient.PendingWriteTimeout pendingWriteTimeout;
    private StriivSavvyGattClient.TimeSyncTask timeSyncTask;
    /**
     * File bookkeeping. receivedFiles holds contents whose CRC matched. fileList holds names still
     * to read, readFileList names to acknowledge, and fileChecksums the expected CRC per name from
     * the list. fileList, readFileList and fileChecksums are created lazily and are not reset
     * between list fetches.
     */
    private ArrayList receivedFiles;
    private ArrayList fileList;
    private ArrayList readFileList;
    private HashMap fileChecksums;
    /**
     * Whether the last completed file matched its listed checksum. It is reset on every incoming
     * file packet, so it only means something right after appendFileData reports completion.
     */
    private boolean fileFound = false;
    private boolean timeNeedsSync = false;
    private TimezoneConfig deviceTimeInfo;
    /**
     * CRC-16 of the data section of the command being written, or -1 when none validated.
     * hasPendingFile compares it with two-byte list checksums, which range from 0 to 65535, so -1
     * never matches.
     */
    private int expectedChecksum = -1;
    /**
     * Counts packets written since the device last answered with opcode 24. Writing pauses when it
     * reaches 8.
     */
    private int fileWriteCount;
    private BaseGattClient.SensorRecord currentPacket;
    private ArrayList deviceCommandList;
    /**
     * The opcode-24 reply that ended a command's transfer, later passed to sendSuccessWithName.
     */
    private byte[] pendingFileData;
    /**
     * Whether PROFILE_FILE_NAME has already gone out ahead of the current command. sendQueue
     * clears it, and sendNextPacket and onCharacteristicWrite set it.
     */
    private boolean profileSent = false;

    /**
     * Always returns false; this client takes its data from onDataRead instead.
     */
    @Override
    protected final boolean handleValue(byte[] bytes) {
        return false;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected final ScanFilter createScanFilter() {
        // From API 21 scans are filtered by the service UUID. Below that the method returns null,
        // so no service filter is built here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new ScanFilter.Builder()
                    .setServiceUuid(new ParcelUuid(SERVICE_UUID))
                    .build();
        } else {
            return null;
        }
    }

    /**
     * Always returns false.
     */
    @Override
    protected final boolean validateData(byte[] bytes) {
        return false;
    }

    /**
     * Handles the connection lifecycle. On connect it resets session counters, binds a handler to
     * the callback thread's looper and starts the watchdog. On disconnect it packs whatever info,
     * streaming header and files were collected into one payload and hands it off, whether or not
     * the exchange finished.
     */
    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);

        if (newState == BluetoothGatt.STATE_CONNECTED) {
            Logger.i(TAG, decodeStringTable(STRINGS[759], STRINGS[2149], 2822));
            connectStartMillis = System.currentTimeMillis();
            lastActivityMillis = System.currentTimeMillis();
            packetSeq = 0;
            receivedCount = 0;
            // The cast throws ClassCastException unless this callback runs on a HandlerThread. The
            // timeout handlers created later use the same cast, so all delayed tasks run on that
            // thread's looper.
            HandlerThread thread = (HandlerThread) Thread.currentThread();
            handler = new Handler(thread.getLooper());
            watchdog = new StriivSavvyGattClient.ConnectionWatchdog(gatt);
            this.gatt = gatt;
            // A fresh list for each connection, so files verified in an earlier session are not
            // packaged again.
            receivedFiles = new ArrayList<byte[]>();
            scheduleWatchdog();

            Logger.i(TAG, decodeStringTable(STRINGS[293], STRINGS[1540], 3980));
            long sensorId = getMedicalDevice().getSensorId();
            // The sensor ID comes from the MedicalDevice supplied by the base class.
            startServiceWithTime(sensorId);
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            Logger.i(TAG, decodeStringTable(STRINGS[759], STRINGS[2152], 3279));
            // Elapsed time is in seconds with a fractional part, measured from connectStartMillis
            // set on connect; it is only logged.
            double elapsedSeconds = (System.currentTimeMillis() - connectStartMillis) / 1000.0;
            DecimalFormat df = new DecimalFormat(decodeStringTable(STRINGS[6], STRINGS[80], STRINGS[80] | 0x3f2));
            String elapsed = df.format(elapsedSeconds);
            Logger.d(TAG, decodeStringTable(STRINGS[18], STRINGS[92], 1692) + elapsed
                    + decodeStringTable(STRINGS[78], STRINGS[1591], STRINGS[1591] | 0xe91));
            // Relies on a prior connect having set handler; this stops the watchdog so it cannot
            // fire after the link is gone.
            handler.removeCallbacks(watchdog);

            byte[] curBytes;

            final StriivSavvyGattClient client = StriivSavvyGattClient.this;

            Logger.i(TAG, decodeStringTable(STRINGS[205], STRINGS[1591], STRINGS[1591] | 0xfcb));
            // dataStream is made non-null here, so the combined check below reduces to whether a
            // device info reply was received.
            if (client.dataStream == null) {
                client.dataStream = new ByteArrayOutputStream();
            }

            if (client.receivedFiles != null && client.receivedFiles.size() > 0) {
                Logger.i(TAG, decodeStringTable(STRINGS[205], STRINGS[35], 2460) + client.receivedFiles.size());

                // Only files whose CRC matched reach receivedFiles, so the built file contains
                // verified contents only. A null result adds nothing.
                curBytes = CurPbWriter.buildCurFile(client.receivedFiles);
                if (curBytes != null) {
                    client.dataStream.write(curBytes, 0, curBytes.length);
                }
            }

            final StriivSavvyGattClient client1 = StriivSavvyGattClient.this;

            // Assembly needs infoStream, because its bytes become the second packet entry. Without
            // it nothing is sent, but startNetworkService still runs.
            if ((client1.headerStream != null || client1.dataStream != null) && client1.infoStream != null) {
                // build one to send out
                ByteArrayOutputStream toSend = new ByteArrayOutputStream();

                byte[] temp;

                // Payload layout: marker byte 0x01, the 22-byte header when present, one length
                // byte, then the built file bytes. dataSize is fixed at 0 and write(int) keeps
                // only its low byte, so the length byte is always 0.
                toSend.write(0x01);

                if (client1.headerStream != null) {
                    temp = client1.headerStream.toByteArray();
                    toSend.write(temp, 0, temp.length);
                } else {
                    Logger.w(TAG, decodeStringTable(STRINGS[13], STRINGS[293], 1108));
                }
                int dataSize = 0;
                Logger.i(TAG, decodeStringTable(STRINGS[18], STRINGS[60], 2762) + dataSize);
                toSend.write(dataSize);

                if (client1.dataStream != null) {
                    temp = client1.dataStream.toByteArray();
                    toSend.write(temp, 0, temp.length);
                }

                Logger.v(TAG, decodeStringTable(-STRINGS[4], STRINGS[1540], STRINGS[1540] | 0xe21)
                        + ConversionUtil.bytesToHex(toSend.toByteArray()));

                // The assembled bytes go under NOTIFY_CHAR_UUID and the raw device info under
                // READ_CHAR_UUID, and decodeValues turns the pair list into the bytes that are
                // sent.
                client1.pendingPackets.add(new AbstractMap.SimpleEntry<UUID, byte[]>(NOTIFY_CHAR_UUID, toSend.toByteArray()));
                client1.pendingPackets.add(new AbstractMap.SimpleEntry<UUID, byte[]>(READ_CHAR_UUID, client1.infoStream.toByteArray()));

                byte[] encryptedBytes = decodeValues(client1.pendingPackets);
                String decoded = null;

                // Decoder is reached through native code. UnsatisfiedLinkError is caught so a
                // missing library only leaves decoded as null; the encrypted bytes are still sent.
                if (isDecodeDataEnabled()) {
                    try {
                        decoded = Decoder.decode(encryptedBytes, DeviceType.STRIIV_BLE);
                    } catch (UnsatisfiedLinkError e) {
                        Logger.e(TAG, decodeStringTable(STRINGS[171], STRINGS[1383], 1720) + e.getMessage());
                    }
                }

                TimedData timedData = new TimedData(System.currentTimeMillis(), encryptedBytes, decoded);
                client1.sendDataEncrypted(timedData);

                // reset data
                client1.pendingPackets.clear();
                // The chained assignment nulls all four streams. A later disconnect without new
                // device info then takes the warning branch.
                client1.headerStream = client1.recordStream = client1.dataStream = client1.infoStream = null;

            } else {
                Logger.w(TAG, decodeStringTable(STRINGS[32], -STRINGS[12], 248));
            }
            startNetworkService();
        }
    }

    /**
     * Advances multi-packet sends after each confirmed write. The profile echo releases the held
     * command packet. In FILE_READ_REQ and FILE_ACK_REQ the next request packet goes out. In
     * FILE_WRITE the confirmed packet is dropped from the queue, and the next one is sent until a
     * window of 8 is reached.
     */
    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, UUID charId, byte[] value, int status, int count, List<BluetoothGattDescriptor> listDescriptor, int rcvdDataLength) {

        final StriivSavvyGattClient client = StriivSavvyGattClient.this;

        Logger.i(TAG, decodeStringTable(STRINGS[759], STRINGS[1383], 3067) + gatt + decodeStringTable(STRINGS[78], STRINGS[218], 149) + charId
                + decodeStringTable(STRINGS[78], STRINGS[10], 166) + ConversionUtil.bytesToHex(value)
                + decodeStringTable(STRINGS[78], STRINGS[224], 651) + status
                + decodeStringTable(STRINGS[78], STRINGS[69], STRINGS[69] | 0xed0) + count
                + decodeStringTable(STRINGS[78], STRINGS[108], 1207) + listDescriptor
                + decodeStringTable(STRINGS[78], STRINGS[85], STRINGS[85] | 0xdd7) + rcvdDataLength
                + decodeStringTable(STRINGS[78], STRINGS[7], STRINGS[7]) + client.currentCommand);

        super.onCharacteristicWrite(gatt, charId, value, status, count, listDescriptor, rcvdDataLength);

        // Comparing hex text amounts to comparing the bytes. This branch comes first, so the
        // profile write neither increments fileWriteCount nor removes a queued packet.
        if (ConversionUtil.bytesToHex(value).equalsIgnoreCase(ConversionUtil.bytesToHex(PROFILE_FILE_NAME))) {
            Logger.i(TAG, decodeStringTable(STRINGS[78], -STRINGS[12], -STRINGS[12] | 0x791));
            profileSent = true;

            if (client.packetQueue.size() != 0) {
                sendNextPacket(gatt);
            }
        } else if (client.currentCommand == Command.FILE_READ_REQ) {
            // buildRequest returns null after the last packet of the request, and requestFileRead
            // then switches to FILE_READ_RESP to wait for the file.
            requestFileRead(gatt);
        } else if (client.currentCommand == Command.FILE_ACK_REQ) {
            requestFileAck(gatt);
        } else if (client.currentCommand == Command.FILE_WRITE) {
            // Example with 20 queued packets: packets 1 to 8 go out back to back. After the
            // eighth, the client waits for opcode 24 or the 2-second timeout, then sends 9 to 16,
            // then 17 to 20. The final opcode 24, arriving with an empty queue, ends the command.
            client.fileWriteCount += 1;

            if (client.packetQueue != null && client.packetQueue.size() > 0) {
                client.packetQueue.remove(0);
            }

            Logger.i(TAG, decodeStringTable(STRINGS[554], STRINGS[844], 1893) + fileWriteCount);
            if (fileWriteCount < 8) {
                if (client.packetQueue.size() != 0) {
                    sendNextPacket(gatt);
                }
            } else {
                // wait for the device response, the timeout sends a failure if none arrives
                if (timeoutHandler != null && pendingWriteTimeout != null) {
                    timeoutHandler.removeCallbacks(pendingWriteTimeout);
                }
                responseReceived = false;
                pendingWriteTimeout = new PendingWriteTimeout(gatt);
                Logger.v(TAG, String.format(decodeStringTable(STRINGS[1669], STRINGS[11], STRINGS[11] | 0xe50), 2000L));
                HandlerThread thread = (HandlerThread) Thread.currentThread();
                timeoutHandler = new Handler(thread.getLooper());
                timeoutHandler.removeCallbacks(pendingWriteTimeout);
                timeoutHandler.postDelayed(pendingWriteTimeout, 2000L);
            }
        }
    }

    /**
     * The chain starts here. Once the callback's tag equals the notify characteristic, device info
     * is requested.
     */
    @Override
    public final void onNotify(BluetoothGatt gatt, UUID charId, byte[] newBytes, int notificationValue, UUID tag, int bytesValue) {
        super.onNotify(gatt, charId, newBytes, notificationValue, tag, bytesValue);

        if (NOTIFY_CHAR_UUID.equals(tag)) {
            Logger.i(TAG, decodeStringTable(STRINGS[74], STRINGS[340], 1614));
            sendCommand(gatt, Command.DEVICE_INFO);
        }
    }

    /**
     * Receives every device reply and advances the exchange. The branch is chosen by opcode
     * together with currentCommand and fileWriteActive, and the order of the branches matters,
     * since several share an opcode. Each branch either gathers reply data or sends the next
     * request.
     */
    public final void onDataRead(BluetoothGatt gatt, UUID charId, byte[] newBytes, int something, int rcvdBytes, List<BluetoothGattDescriptor> commandValues) {
        final StriivSavvyGattClient client = StriivSavvyGattClient.this;

        Logger.i(TAG, decodeStringTable(STRINGS[759], STRINGS[456], 1037) + ConversionUtil.bytesToHex(newBytes));

        lastActivityMillis = System.currentTimeMillis();

        // Bit 7 of byte 0 marks the first packet of a multi-packet reply, and the low seven bits
        // give the reply type.
        int response = (newBytes[0] & 0x7F);
        Logger.v(TAG, String.format(decodeStringTable(STRINGS[300], STRINGS[3], 451), response, client.currentCommand, ConversionUtil.bytesToHex(newBytes)));

        if (response == 6 && client.currentCommand == Command.DEVICE_INFO) {
            // The first packet carries a 3-byte length at offset 2 and up to 15 payload bytes from
            // offset 5; continuations carry up to 16 from offset 4. For a length of 40: 15 bytes,
            // then 16, then 9. A continuation depends on a first packet having created infoStream.
            boolean hasSize = (newBytes[0] & 0x80) == 0x80;
            if (hasSize) {
                client.expectedLength = ConversionUtil.bytesToInt(newBytes, 2, 3, true);
                client.infoStream = new ByteArrayOutputStream(client.expectedLength);

                int firstPayloadAllowed = 15;
                int firstPayloadLen = client.expectedLength < firstPayloadAllowed ? client.expectedLength : firstPayloadAllowed;
                client.infoStream.write(newBytes, 5, firstPayloadLen);
            } else {
                int allowed = 16;
                int leftSize = client.expectedLength - client.infoStream.size();
                int toCopy = leftSize < allowed ? leftSize : allowed;
                client.infoStream.write(newBytes, 4, toCopy);
            }

            boolean gotLastChunk = client.infoStream.size() >= client.expectedLength;

            Logger.v(TAG, String.format(decodeStringTable(STRINGS[78], STRINGS[69], 2075), (client.infoStream.size()), client.expectedLength));

            if (gotLastChunk) {
                Logger.i(TAG, decodeStringTable(STRINGS[1120], STRINGS[11], 989));

                Logger.v(TAG, decodeStringTable(-STRINGS[4], STRINGS[92], 577));
                if (client.infoStream == null) {
                    Logger.w(TAG, decodeStringTable(STRINGS[236], STRINGS[147], 3110));
                } else {
                    try {
                        byte[] info = client.infoStream.toByteArray();
                        client.infoStream.close();
                        // Fixed offsets in the info reply: byte 0 manufacturer, byte 2 model,
                        // bytes 3 to 4 firmware, bytes 29 to 44 the serial source, bytes 61 to 64
                        // the packed clock and byte 65 the zone.
                        client.modelNumber = new byte[]{info[2]};
                        Logger.v(TAG, decodeStringTable(STRINGS[11], STRINGS[15], 1169) + ConversionUtil.bytesToHex(client.modelNumber));
                        client.manufacturerId = new byte[]{info[0]};
                        Logger.v(TAG, decodeStringTable(STRINGS[1515], STRINGS[51], 2585) + ConversionUtil.bytesToHex(client.manufacturerId));
                        client.firmwareVersion = new byte[]{info[3], info[4]};
                        Logger.v(TAG, decodeStringTable(STRINGS[554], STRINGS[51], 143) + ConversionUtil.bytesToHex(client.firmwareVersion));

                        byte[] device = new byte[16];
                        // The 16 bytes go through checksumString, which reads only the first 15.
                        System.arraycopy(info, 29, device, 0, 16);
                        Logger.v(TAG, decodeStringTable(STRINGS[205], STRINGS[92], 3658) + ConversionUtil.bytesToHex(device));
                        client.deviceSerial = checksumString(device);
                        Logger.v(TAG, decodeStringTable(STRINGS[205], STRINGS[117], 3492) + client.deviceSerial);

                        byte[] dateBytes = new byte[4];
                        System.arraycopy(info, 61, dateBytes, 0, 4);
                        // ByteBuffer reads big-endian by default. Example: a packed value of 0x283
                        // gives hour (0x280 >> 6) = 10 and low bits 3. The year shift is signed,
                        // so a set top bit gives a negative year.
                        int packedTime = ByteBuffer.wrap(dateBytes).getInt();
                        client.year = (packedTime & 0xFFF00000) >> 20;
                        client.month = (packedTime & 0x000F0000) >> 16;
                        client.day = (packedTime & 0x0000F800) >> 11;
                        client.hour = (packedTime & 0x000007C0) >> 6;
                        client.second = packedTime & 0x0000003F;
                        // A signed byte of quarter hours, so negative offsets are kept. The reply
                        // must reach byte 65; a shorter one throws ArrayIndexOutOfBoundsException,
                        // which the IOException handler does not catch, and closing a
                        // ByteArrayOutputStream has no effect.
                        client.timeZoneOffset = info[65];

                        Logger.v(TAG, String.format(decodeStringTable(STRINGS[110], STRINGS[546], 3543), client.year, client.month, client.day, client.hour, client.second, client.timeZoneOffset * 15));
                        Logger.v(TAG, String.format(decodeStringTable(STRINGS[2632], STRINGS[1515], STRINGS[1515] | 0x517),
                                ConversionUtil.bytesToInt(info, 5, 4, true),
                                ConversionUtil.bytesToInt(info, 9, 2, true),
                                ConversionUtil.bytesToInt(info, 49, 4, false),
                                ConversionUtil.bytesToInt(info, 53, 4, false)));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                Logger.i(TAG, decodeStringTable(STRINGS[1120], STRINGS[57], 884));

                MedicalDevice medicalDevice = getMedicalDevice();
                // The zone and allowed drift come from the device's configuration. A drift of -1
                // or a missing zone skips the check and leaves the clock alone.
                deviceTimeInfo = TimezoneConfig.fromDevice(medicalDevice);

                if (deviceTimeInfo.getTimezone() != null && deviceTimeInfo.getAllowedTimeDrift() != -1) {

                    // Determine if the time on the device needs to be updated
                    Calendar calDevice = Calendar.getInstance(TimeZone.getTimeZone(deviceTimeInfo.getTimezone()), Locale.US);
                    TimeZone tz = calDevice.getTimeZone();

                    // TimeZone.getTimeZone falls back to GMT for an unknown ID, so a mismatch here
                    // means the configured zone is not recognised; no sync is done then.
                    if (tz.getID().equals(deviceTimeInfo.getTimezone())) {

                        Logger.i(TAG, decodeStringTable(STRINGS[171], STRINGS[287], 2857));
                        TimeZone deviceTimeZone = TimeZone.getTimeZone(deviceTimeInfo.getTimezone());

                        Date currentDate = new Date();
                        // Offsets are compared in quarter hours. For example, +5:30 is 330
                        // minutes, and 330 / 15 gives 22; a device reporting 20 triggers a sync.
                        // Integer division drops any remainder below 15 minutes.
                        long timeZoneQuantity = TimeUnit.MILLISECONDS.toMinutes(deviceTimeZone.getOffset(currentDate.getTime())) / 15;
                        Logger.i(TAG, decodeStringTable(STRINGS[171], STRINGS[45], 1937) + timeZoneQuantity);
                        Logger.i(TAG, decodeStringTable(STRINGS[505], STRINGS[92], STRINGS[78]) + timeZoneOffset);
                        if (timeZoneQuantity != timeZoneOffset) {
                            timeNeedsSync = true;
                        } else {
                            // deviceCal holds the current clock time. Its fields are taken only
                            // for logging; the comparison uses its millisecond value.
                            Calendar deviceCal = Calendar.getInstance(TimeZone.getTimeZone(decodeStringTable(STRINGS[535], STRINGS[43], STRINGS[43] | 0xa19)));
                            byte sBF = (byte) deviceCal.get(Calendar.SECOND);
                            byte minBF = (byte) deviceCal.get(Calendar.MINUTE);
                            byte hoursBF = (byte) deviceCal.get(Calendar.HOUR_OF_DAY);
                            byte monthBF = (byte) deviceCal.get(Calendar.DAY_OF_MONTH);
                            byte monthBF2 = (byte) deviceCal.get(Calendar.MONTH);
                            short yearBF = (short) deviceCal.get(Calendar.YEAR);
                            Logger.i(TAG, decodeStringTable(STRINGS[287], STRINGS[236], STRINGS[236] | 0x112) + deviceCal.getTimeZone().getID()
                                    + decodeStringTable(STRINGS[78], STRINGS[85], STRINGS[85] | 0x5e5) + sBF
                                    + decodeStringTable(STRINGS[78], STRINGS[85], 3956) + minBF
                                    + decodeStringTable(STRINGS[78], STRINGS[218], 3664) + hoursBF
                                    + decodeStringTable(STRINGS[78], STRINGS[80], STRINGS[80] | 0x682) + monthBF
                                    + decodeStringTable(STRINGS[78], STRINGS[218], STRINGS[3]) + monthBF2
                                    + decodeStringTable(STRINGS[78], STRINGS[80], 2218) + yearBF);

                            // phoneCal starts from the current time and has its year, month, day,
                            // hour and minute replaced with the device values, so its seconds and
                            // milliseconds stay from now. Calendar is lenient, so a device month
                            // of 0 rolls back into the previous year.
                            Calendar phoneCal = Calendar.getInstance(TimeZone.getTimeZone(decodeStringTable(STRINGS[535], STRINGS[43], STRINGS[43] | 0xa19)));
                            phoneCal.set(Calendar.YEAR, year);
                            // month is 0 based
                            phoneCal.set(Calendar.MONTH, month - 1);
                            phoneCal.set(Calendar.DAY_OF_MONTH, day);
                            phoneCal.set(Calendar.HOUR_OF_DAY, hour);
                            phoneCal.set(Calendar.MINUTE, second);
                            Logger.i(TAG, decodeStringTable(STRINGS[236], STRINGS[1540], 1231) + phoneCal.getTimeZone().getID()
                                    + decodeStringTable(STRINGS[78], STRINGS[85], STRINGS[85] | 0x5e5) + phoneCal.get(Calendar.SECOND)
                                    + decodeStringTable(STRINGS[78], STRINGS[85], 3956) + phoneCal.get(Calendar.MINUTE)
                                    + decodeStringTable(STRINGS[78], STRINGS[218], 3664) + phoneCal.get(Calendar.HOUR)
                                    + decodeStringTable(STRINGS[78], STRINGS[80], STRINGS[80] | 0x682) + phoneCal.get(Calendar.DATE)
                                    + decodeStringTable(STRINGS[78], STRINGS[218], STRINGS[3]) + phoneCal.get(Calendar.MONTH)
                                    + decodeStringTable(STRINGS[78], STRINGS[80], 2218) + phoneCal.get(Calendar.YEAR));

                            long deviceSeconds = deviceCal.getTimeInMillis() / 1000;
                            long phoneSeconds = phoneCal.getTimeInMillis() / 1000;
                            Logger.i(TAG, decodeStringTable(STRINGS[78], STRINGS[226], 3792) + deviceSeconds
                                    + decodeStringTable(STRINGS[78], STRINGS[340], 3571) + phoneSeconds);

                            // Both calendars use the same zone, so the difference is device clock
                            // drift in seconds. Example: with an allowed drift of 60, a 90-second
                            // gap sets timeNeedsSync.
                            if (Math.abs(deviceSeconds - phoneSeconds) > deviceTimeInfo.getAllowedTimeDrift()) {
                                timeNeedsSync = true;
                            }
                        }

                        Logger.i(TAG, decodeStringTable(STRINGS[78], STRINGS[226], 2566) + timeNeedsSync);

                    } else {
                        Logger.e(TAG, decodeStringTable(STRINGS[78], STRINGS[661], 2661) + deviceTimeInfo.getTimezone()
                                + decodeStringTable(STRINGS[78], STRINGS[11], STRINGS[11] | 0x40d) + calDevice.getTimeZone().getID());
                        timeNeedsSync = false;
                    }

                } else {
                    Logger.w(TAG, decodeStringTable(STRINGS[78], STRINGS[2997], 1460));
                    timeNeedsSync = false;
                }

                Logger.i(TAG, decodeStringTable(-STRINGS[389], STRINGS[287], 757));
                if (client.infoStream != null) {
                    // Streaming is requested next; its opcode-7 reply builds the header.
                    sendCommand(gatt, Command.ENABLE_STREAMING);
                } else {
                    Logger.w(TAG, decodeStringTable(STRINGS[110], STRINGS[32], STRINGS[32] | 0x99c));
                    handleDisconnect(gatt);
                }
            }
        } else if (client.fileWriteActive && response == 24 && client.packetQueue.size() == 0) {
            Logger.i(TAG, decodeStringTable(STRINGS[2997], STRINGS[535], 2135));
            client.fileWriteCount = 0;
            pendingFileData = newBytes;
            responseReceived = true;
            if (deviceCommandList != null && deviceCommandList.size() > 0) {
                deviceCommandList.remove(0);
            }
            sendCommand(gatt, Command.FILE_LOAD_LIST);
        } else if (client.fileWriteActive && response == 24 && client.fileWriteCount == 8) {

            Logger.i(TAG, decodeStringTable(STRINGS[2997], STRINGS[2124], STRINGS[2124] | 0xb43));
            responseReceived = true;
            client.fileWriteCount = 0;
            if (client.packetQueue.size() != 0) {
                sendNextPacket(gatt);
            }
        } else if (client.fileWriteActive && response == 2 && client.currentCommand == Command.FILE_LOAD_LIST) {
            if (appendListData(newBytes)) {
                Logger.i(TAG, decodeStringTable(STRINGS[1120], STRINGS[4154], 3469));

                // The message depends on whether the listed checksum matched expectedChecksum.
                // sendQueue then carries on with the remaining commands.
                if (hasPendingFile()) {
                    completePending(pendingFileData, decodeStringTable(STRINGS[236], STRINGS[554], 348));
                } else {
                    completePending(pendingFileData, decodeStringTable(STRINGS[236], STRINGS[535], 3900));
                }
                sendQueue(deviceCommandList, gatt);
            }
        } else if (response == 0) {
            Logger.i(TAG, decodeStringTable(STRINGS[505], STRINGS[32], 1493));
            byte nack = newBytes[2];
            int protocolVersion = nack & 0x01;
            int packetizationDir = (nack >> 3) & 0x01;
            int nackPacketType = (nack >> 4) & 0x01;
            int batteryLevel = (nack >> 7) & 0x01;
            int ackNumber = newBytes[8];
            Logger.v(TAG, String.format(decodeStringTable(STRINGS[300], -STRINGS[2433], 2062), protocolVersion, packetizationDir, nackPacketType, batteryLevel, ackNumber));
            if (client.currentCommand == Command.SET_TIME) {
                Logger.i(TAG, decodeStringTable(STRINGS[18], STRINGS[226], STRINGS[226] | 0x95));
                sendCommand(gatt, Command.FILE_WRITE);
            } else if (client.currentCommand == Command.DISABLE_STREAMING) {
                Logger.i(TAG, decodeStringTable(STRINGS[110], STRINGS[92], 2940));
                sendCommand(gatt, Command.FILE_LOAD_LIST);
            } else if (client.currentCommand == Command.ENABLE_STREAMING) {
                Logger.i(TAG, decodeStringTable(STRINGS[36], STRINGS[64], STRINGS[64] | 0xb29));
            } else {
                Logger.w(TAG, decodeStringTable(STRINGS[300], STRINGS[236], 955));
            }
        } else if (response == 7 && client.currentCommand == Command.ENABLE_STREAMING) {
            // The record fields are read at fixed offsets and only logged. The record bytes
            // themselves are copied unparsed.
            Logger.i(TAG, decodeStringTable(STRINGS[4038], STRINGS[93], 3729));
            byte[] record = newBytes;
            Logger.v(TAG, decodeStringTable(-STRINGS[389], STRINGS[766], 3617));
            client.headerStream = new ByteArrayOutputStream();

            int index = ConversionUtil.bytesToInt(record, 1, 3, true);
            int seriesSize = ConversionUtil.bytesToInt(record, 4, 3, true);
            int maxCount = ConversionUtil.bytesToInt(record, 7, 2, true);
            int sampleSize = ConversionUtil.bytesToInt(record, 9, 2, true);
            int dataRate = ConversionUtil.bytesToInt(record, 11, 3, true);
            Logger.i(TAG, String.format(decodeStringTable(STRINGS[546], STRINGS[661], 124), index + seriesSize + maxCount, index, seriesSize, maxCount, sampleSize, dataRate));

            // The first three numbers of the formatted current time, one byte each, are written
            // ahead of record bytes 1 to 19, giving a 22-byte header. parseByteString must yield
            // at least three parts, or the write throws IndexOutOfBoundsException.
            SimpleDateFormat sdfPhone = new SimpleDateFormat(decodeStringTable(STRINGS[420], STRINGS[80], 722), Locale.US);
            sdfPhone.setTimeZone(TimeZone.getTimeZone(decodeStringTable(STRINGS[574], STRINGS[43], STRINGS[43] | 0x6b9)));
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone(decodeStringTable(STRINGS[535], STRINGS[43], STRINGS[43] | 0xa19)), Locale.US);

            String formattedDate = sdfPhone.format(c.getTime());

            client.headerStream.write(parseByteString(formattedDate), 0, 3);
            client.headerStream.write(record, 1, 19);

            sendCommand(gatt, Command.DISABLE_STREAMING);
        } else if (response == 2 && client.currentCommand == Command.FILE_LOAD_LIST) {
            // parse files
            if (appendListData(newBytes)) {
                Logger.i(TAG, decodeStringTable(STRINGS[1120], STRINGS[60], 2178));
                // parseFileList appends to fileList. If nothing is left to read, the exchange
                // skips straight to the clock or write stage.
                parseFileList();

                if (fileList != null && fileList.size() > 0) {
                    sendCommand(gatt, Command.FILE_READ_REQ);

                } else {
                    Logger.i(TAG, decodeStringTable(STRINGS[47], STRINGS[15], 1532));
                    if (timeNeedsSync && shouldSetTime()) {
                        sendCommand(gatt, Command.SET_TIME);
                    } else {
                        Logger.i(TAG, decodeStringTable(STRINGS[47], STRINGS[340], STRINGS[340] | 0xc49));
                        sendCommand(gatt, Command.FILE_WRITE);
                    }
                }
            }
        } else if (response == 2 && client.currentCommand == Command.FILE_WRITE_RESP) {
            // The list returned after all writes only needs to be complete; the session is then
            // closed.
            if (appendListData(newBytes)) {
                Logger.i(TAG, decodeStringTable(STRINGS[1120], STRINGS[4038], 1797));

                handleDisconnect(gatt);
            }
        } else if (response == 3 && client.currentCommand == Command.FILE_READ_RESP) {
            // A file is finished only when appendFileData reports its last chunk. Its name leaves
            // fileList either way, but only a CRC match queues it for acknowledgement.
            if (appendFileData(newBytes)) {
                Logger.i(TAG, decodeStringTable(STRINGS[1120], STRINGS[35], 422));

                try {
                    String name = new String(client.currentFileName, decodeStringTable(STRINGS[574], STRINGS[53], 1675));
                    if (client.readFileList == null) {
                        client.readFileList = new ArrayList<String>();
                    }

                    Logger.v(TAG, decodeStringTable(-STRINGS[4], STRINGS[3], 1303) + name);
                    if (client.fileList.contains(name)) {
                        client.fileList.remove(name);
                        if (client.fileFound) {
                            client.readFileList.add(name);
                        }
                        Logger.v(TAG, decodeStringTable(-STRINGS[4], STRINGS[554], 4043) + name
                                + decodeStringTable(STRINGS[78], STRINGS[69], 2347) + client.fileFound);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Requests the next file, or starts acknowledgements once fileList is empty.
                sendCommand(gatt, Command.FILE_READ_REQ);
            }
        } else {
            // Replies with no matching branch are logged and otherwise ignored.
            Logger.v(TAG, decodeStringTable(STRINGS[4154], STRINGS[35], STRINGS[2997]) + (newBytes[0] & 0x7F));
        }
    }

    /**
     * The bytes are stored on the write characteristic and passed to the base class's
     * enableNotifyCharacteristic. If the service or characteristic is missing, nothing happens and
     * no error is raised; the exchange then stalls until the watchdog sees 30 seconds without
     * data.
     */
    private static void sendBytes(BluetoothGatt gatt, byte[] bytes) {
        Logger.i(TAG, decodeStringTable(STRINGS[1669], STRINGS[4154], 2439) + ConversionUtil.bytesToHex(bytes));
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        if (service != null) {
            BluetoothGattCharacteristic rx = service.getCharacteristic(WRITE_CHAR_UUID);

            if (rx != null) {
                rx.setValue(bytes);
                enableNotifyCharacteristic(gatt, rx);
            }
        }
    }

    /**
     * Send COMMAND over GATT service.
     *
     * @param gatt    service
     * @param command to execute
     */
    private void sendCommand(BluetoothGatt gatt, Command command) {
        Logger.i(TAG, decodeStringTable(STRINGS[505], STRINGS[51], 2000) + command.toString());

        // Some commands set currentCommand here; for others the called request method does it, or
        // the delayed task does it when it runs.
        if (command == Command.SET_TIME) {

            // The clock set is deferred by 500 ms and built inside TimeSyncTask.
            timeSyncTask = new TimeSyncTask(gatt);
            scheduleTimeSync();

        } else if (command == Command.DEVICE_INFO) {
            requestDeviceInfo(gatt);
        } else if (command == Command.DISABLE_STREAMING) {
            requestDisableStreaming(gatt);
        } else if (command == Command.ENABLE_STREAMING) {
            requestStreamOn(gatt);
        } else if (command == Command.FILE_LOAD_LIST) {
            currentCommand = Command.FILE_LOAD_LIST;
            // The plain session init asks for the file list; its opcode-2 reply lands in one of
            // the FILE_LOAD_LIST branches.
            sendSessionInit(gatt, false);
        } else if (command == Command.FILE_READ_REQ) {
            requestNextFileRead(gatt);
        } else if (command == Command.FILE_READ_RESP) {
            // Only the state changes here; the device is expected to send the file in opcode-3
            // packets.
            currentCommand = Command.FILE_READ_RESP;
        } else if (command == Command.FILE_ACK_REQ) {
            requestFileAck(gatt);
        } else if (command == Command.FILE_WRITE) {
            currentCommand = Command.FILE_WRITE;
            fileWriteActive = true;

            // If no commands are queued, the write is retried once after 3 seconds through
            // FileWriteTimeout.
            deviceCommandList = getSensorList();
            if (deviceCommandList != null && deviceCommandList.size() > 0) {
                sendQueue(deviceCommandList, gatt);
            } else {
                fileWriteTimeout = new FileWriteTimeout(gatt);
                scheduleFileWriteTimeout();
            }

        } else if (command == Command.FILE_WRITE_RESP) {
            currentCommand = Command.FILE_WRITE_RESP;
            // Clearing fileWriteActive makes later completePending calls no-ops and sends
            // opcode-24 replies back to the non-write branches.
            currentFileName = null;
            fileWriteActive = false;

            sendSessionInit(gatt, true);
        }
    }

    /**
     * Walks the sensor command list from the front. Records that are not 0x84 commands, or that
     * fail the embedded checksum, are reported as failures and dropped. The first valid one is
     * split into packets and its first packet sent, which ends the loop. When the list empties,
     * the write phase finishes.
     */
    private void sendQueue(List<BaseGattClient.SensorRecord> deviceCommandList, BluetoothGatt gatt) {

        Logger.v(TAG, String.format(decodeStringTable(-STRINGS[981], STRINGS[60], 3925) + deviceCommandList.size()));

        boolean sendNext = true;
        profileSent = false;
        currentCommand = Command.FILE_WRITE;
        while (deviceCommandList.size() > 0 && sendNext) {
            currentPacket = deviceCommandList.get(0);
            byte[] bytes = null;

            try {
                // Each record's payload is hex text. It is decoded with a charset named by the
                // table and then converted to bytes.
                bytes = ConversionUtil.hexToBytes(new String(currentPacket.getPayload(), decodeStringTable(STRINGS[574], STRINGS[53], 1675)));
                Logger.v(TAG, String.format(decodeStringTable(STRINGS[110], STRINGS[64], STRINGS[64] | 0x92b) + ConversionUtil.bytesToHex(bytes)));

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            Logger.v(TAG, decodeStringTable(STRINGS[236], STRINGS[45], 2096) + bytes[0]);

            if (bytes[0] == -124) {
                expectedChecksum = -1;

                boolean valid = false;
                int payloadLength = 0;
                int dataLength = 0;
                int dataOffset = 0;
                // The reassembled body holds a 4-byte big-endian data length, a byte h, then data
                // from offset h+5, then a 4-byte sum. Example: a data length of 100 and h 10 give
                // payloadLength 115 and data at 15 to 114, with the sum at 115 to 118, so at least
                // 119 bytes are needed.
                byte[] prevPayload = reassemblePackets(bytes);

                byte[] lenBuffer = new byte[4];
                if (prevPayload.length > 4) {
                    System.arraycopy(prevPayload, 0, lenBuffer, 0, 4);
                    dataLength = ByteBuffer.wrap(lenBuffer).getInt();
                    Logger.d(TAG, decodeStringTable(-STRINGS[4], STRINGS[35], 3216) + dataLength);

                    int prevDataLenHeader = prevPayload[4] & 0xFF;
                    Logger.d(TAG, decodeStringTable(STRINGS[1120], STRINGS[108], STRINGS[117]) + prevDataLenHeader);
                    payloadLength = dataLength + (prevDataLenHeader + 5);
                    dataOffset = prevDataLenHeader + 5;
                }
                Logger.i(TAG, decodeStringTable(STRINGS[78], STRINGS[45], 4133) + payloadLength);
                byte[] decrypteBuffer = new byte[payloadLength];
                byte[] data = new byte[dataLength];

                if (prevPayload.length >= payloadLength + 4) {
                    System.arraycopy(prevPayload, 0, decrypteBuffer, 0, payloadLength);
                    int decLen = SessionCodec.SessionDecoder.byteSum(decrypteBuffer);

                    System.arraycopy(prevPayload, dataOffset, data, 0, dataLength);
                    Logger.d(TAG, decodeStringTable(STRINGS[171], STRINGS[64], 1509) + ConversionUtil.bytesToHex(data));

                    byte[] checksumBuff = new byte[4];
                    System.arraycopy(prevPayload, payloadLength, checksumBuff, 0, 4);

                    int checksumDecr = ByteBuffer.wrap(checksumBuff).getInt();
                    Logger.d(TAG, decodeStringTable(-STRINGS[4], STRINGS[45], 2153) + checksumDecr
                            + decodeStringTable(STRINGS[78], STRINGS[148], 274) + decLen);

                    // The stored sum must equal byteSum over the first payloadLength bytes. Only
                    // then is the data's CRC-16 kept for later comparison with the device's file
                    // list.
                    if (checksumDecr == decLen) {
                        valid = true;
                        expectedChecksum = SessionCodec.SessionDecoder.crc16(data);
                    }

                    Logger.d(TAG, decodeStringTable(STRINGS[78], STRINGS[64], STRINGS[64] | 0x465) + expectedChecksum);
                }
                Logger.d(TAG, decodeStringTable(STRINGS[171], STRINGS[15], 512) + valid);

                if (!valid) {
                    // immediately fail and process next command
                    completePending(null, decodeStringTable(STRINGS[236], STRINGS[554], stringsKey & 0x3de));
                    deviceCommandList.remove(0);
                    currentPacket = null;
                    continue;
                }

                // Stops the loop. The record stays at index 0 until its transfer ends or times
                // out, so the size check below does not finish the phase.
                sendNext = false;
                splitIntoPackets(bytes);
                sendNextPacket(gatt);
            } else {
                // immediately fail and process next command
                completePending(null, decodeStringTable(STRINGS[236], STRINGS[574], 401));
                deviceCommandList.remove(0);
                currentPacket = null;
            }
        }

        // Reached when every record has been dropped, either here or in an earlier call.
        if (deviceCommandList.size() == 0) {
            sendCommand(gatt, Command.FILE_WRITE_RESP);
        }
    }

    /**
     * Each call makes a new Handler on the current thread's looper and replaces any earlier
     * pending run of the same task.
     */
    private void scheduleFileWriteTimeout() {
        Logger.v(TAG, String.format(decodeStringTable(STRINGS[1669], STRINGS[11], STRINGS[11] | 0xe50), 3000L));
        HandlerThread thread = (HandlerThread) Thread.currentThread();
        timeoutHandler = new Handler(thread.getLooper());
        timeoutHandler.removeCallbacks(fileWriteTimeout);
        timeoutHandler.postDelayed(fileWriteTimeout, 3000L);
    }

    private void scheduleTimeSync() {
        Logger.v(TAG, String.format(decodeStringTable(STRINGS[1669], STRINGS[147], 497), 500L));
        HandlerThread thread = (HandlerThread) Thread.currentThread();
        timeoutHandler = new Handler(thread.getLooper());
        timeoutHandler.removeCallbacks(timeSyncTask);
        timeoutHandler.postDelayed(timeSyncTask, 500L);
    }

    /**
     * Reports the outcome for currentPacket at most once, because it is nulled after reporting. A
     * null payload, or no opcode-24 reply, counts as failure. Outside the write phase nothing
     * happens.
     */
    private void completePending(byte[] payload, String message) {
        if (!fileWriteActive) {
            return;
        }

        if (!responseReceived || payload == null) {
            Logger.i(TAG, decodeStringTable(STRINGS[236], STRINGS[2149], 3339));
            if (currentPacket != null) {
                sendFailure(message, currentPacket.getInfo());
                currentPacket = null;
            }
        } else {
            Logger.i(TAG, decodeStringTable(STRINGS[2997], STRINGS[287], 919) + ConversionUtil.bytesToHex(payload));

            if (currentPacket != null) {
                sendSuccessWithName(payload, currentPacket.getInfo(), message);
                currentPacket = null;
            }
        }
    }

    /**
     * Sends the head of the queue without removing it; removal waits for the write confirmation in
     * onCharacteristicWrite.
     */
    private void sendNextPacket(BluetoothGatt gatt) {
        Logger.i(TAG, decodeStringTable(STRINGS[6], STRINGS[456], 835) + packetQueue.size());
        if (packetQueue.size() == 0) {
            return;
        }

        byte[] toSend = (byte[]) packetQueue.get(0);
        if (toSend == null) {
            return;
        }
        try {
            // The first 0x84 packet after sendQueue is held back while PROFILE_FILE_NAME goes out.
            // Once that write is confirmed profileSent is true, and the same head packet is sent.
            if (toSend[0] == -124 && profileSent == false) {
                Logger.i(TAG, decodeStringTable(STRINGS[236], STRINGS[501], 3016) + toSend);
                profileSent = true;

                sendBytesRaw(gatt, PROFILE_FILE_NAME);

            } else {
                sendBytesRaw(gatt, toSend);
            }

        } catch (Exception e) {
            String errorMessage = decodeStringTable(STRINGS[1120], STRINGS[60], 782) + e.getMessage();
            Logger.e(TAG, errorMessage);
            sendFailure(errorMessage, currentPacket.getInfo());
            currentPacket = null;
            packetQueue = null;
            sendCommand(gatt, Command.FILE_WRITE_RESP);
        }
    }

    /**
     * Works the same way as sendBytes; it is used for the packets of queued commands and for the
     * profile name.
     */
    private static void sendBytesRaw(BluetoothGatt gatt, byte[] bytes) {
        Logger.i(TAG, decodeStringTable(STRINGS[1669], STRINGS[1540], 1193) + ConversionUtil.bytesToHex(bytes));
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        if (service != null) {
            BluetoothGattCharacteristic rx = service.getCharacteristic(WRITE_CHAR_UUID);

            if (rx != null) {
                rx.setValue(bytes);
                enableNotifyCharacteristic(gatt, rx);
            }
        }
    }

    /**
     * Generate request for next file, or respond with FILE_ACK_REQ as last command in chain.
     *
     * @param gatt of current connection
     */
    private void requestNextFileRead(BluetoothGatt gatt) {
        Logger.i(TAG, decodeStringTable(STRINGS[2997], STRINGS[117], 1666));

        // set next file name or request file ack if no more files
        if (fileList != null && fileList.size() > 0) {
            // The name is encoded with the platform's default charset, while names are decoded
            // elsewhere with a charset named by the table; the two must agree for ASCII names to
            // round-trip.
            currentFileName = ((String) fileList.get(0)).getBytes();
            requestFileRead(gatt);
        } else {
            Logger.i(TAG, decodeStringTable(STRINGS[554], STRINGS[192], 3428));
            sendCommand(gatt, Command.FILE_ACK_REQ);
        }
    }

    /**
     * Sends the acknowledgement for currentFileName one packet per confirmed write. When
     * buildRequest signals the request is done, the name is removed and the next one in
     * readFileList is acknowledged. Once none remain, the exchange moves to the clock set or to
     * writes.
     */
    private void requestFileAck(BluetoothGatt gatt) {
        Logger.i(TAG, decodeStringTable(STRINGS[205], STRINGS[1383], 3381));
        byte[] fileAck = buildAckRequest();
        if (fileAck != null) {
            currentCommand = Command.FILE_ACK_REQ;
            sendBytes(gatt, fileAck);
        } else {
            if (readFileList != null && readFileList.size() > 0) {
                try {
                    // Acknowledgements start from whatever name currentFileName holds, which after
                    // reading is the last file read.
                    readFileList.remove(new String(currentFileName, decodeStringTable(STRINGS[574], STRINGS[53], 1675)));
                    if (readFileList.size() > 0) {
                        currentFileName = ((String) readFileList.get(0)).getBytes();
                        Logger.i(TAG, decodeStringTable(STRINGS[205], STRINGS[147], 1274)
                                + new String(currentFileName, decodeStringTable(STRINGS[574], STRINGS[53], 1675)));
                        requestFileAck(gatt);
                    } else {
                        Logger.i(TAG, decodeStringTable(STRINGS[205], STRINGS[2997], 2288));
                        if (timeNeedsSync && shouldSetTime()) {
                            sendCommand(gatt, Command.SET_TIME);
                        } else {
                            Logger.i(TAG, decodeStringTable(STRINGS[47], STRINGS[340], STRINGS[340] | 0xc49));
                            sendCommand(gatt, Command.FILE_WRITE);
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else if (timeNeedsSync && shouldSetTime()) {
                sendCommand(gatt, Command.SET_TIME);
            } else {
                sendCommand(gatt, Command.FILE_WRITE);
            }
        }
    }

    private void requestFileRead(BluetoothGatt gatt) {
        Logger.i(TAG, decodeStringTable(STRINGS[205], STRINGS[3], 1643));
        byte[] fileRead = buildReadRequest();
        // A null result means every packet of the read request has gone out.
        if (fileRead != null) {
            currentCommand = Command.FILE_READ_REQ;
            sendBytes(gatt, fileRead);
        } else {
            sendCommand(gatt, Command.FILE_READ_RESP);
        }
    }

    private byte[] buildAckRequest() {
        Logger.v(TAG, decodeStringTable(STRINGS[171], STRINGS[3], 680) + new String(currentFileName));

        // Command 5 picks the 0x85/0x05 headers.
        return buildRequest(5);
    }

    /**
     * Cuts an outgoing command into 20-byte packets, replacing the previous queue. Example: 45
     * bytes become packets of 20, 20 and 5; exactly 40 gives two full packets; 20 bytes or fewer
     * are queued as one array.
     */
    private void splitIntoPackets(byte[] head) {
        Logger.v(TAG, decodeStringTable(STRINGS[171], STRINGS[117], 3948) + head);
        packetQueue = new ArrayList();
        if (head != null) {
            int chunkSize = 20;
            if (head.length > chunkSize) {
                int start = 0;
                int headSize = head.length;
                Logger.v(TAG, decodeStringTable(STRINGS[236], STRINGS[501], 2737) + head);
                for (int chunk = 0; chunk < headSize / chunkSize; chunk++) {

                    byte[] toSend = new byte[20];
                    System.arraycopy(head, start, toSend, 0, 20);
                    Logger.v(TAG, decodeStringTable(STRINGS[11], STRINGS[293], 717) + ConversionUtil.bytesToHex(toSend));
                    packetQueue.add(toSend);
                    start += 20;
                }
                if (start < headSize) {
                    byte[] toSend = new byte[headSize - start];
                    System.arraycopy(head, start, toSend, 0, headSize - start);
                    packetQueue.add(toSend);
                }
            } else {
                packetQueue.add(head);
            }
        } else {
            Logger.w(TAG, decodeStringTable(STRINGS[47], STRINGS[1383], STRINGS[1383] | 0x241));
        }
    }

    private byte[] buildReadRequest() {
        Logger.v(TAG, decodeStringTable(STRINGS[171], STRINGS[766], 2556) + new String(currentFileName));
        // Command 3 picks the 0x83/0x03 headers.
        return buildRequest(3);
    }

    /**
     * Builds one 20-byte request packet per call. The first packet has a 2-byte header, a 3-byte
     * length and 15 payload bytes; later ones have a 2-byte header, a 2-byte sequence number and
     * 16 bytes. Example: a 20-byte name gives payloadLength 22, so packet 0 carries 15 bytes,
     * packet 1 carries 7, and the third call returns null and resets packetSeq.
     */
    private byte[] buildRequest(int command) {
        byte[] fileBytes = new byte[20];

        int pointer = 0;
        if (packetSeq == 0) {
            payloadLength = currentFileName.length + 2;
            payload = new byte[payloadLength];
            payloadOffset = 0;
            Logger.v(TAG, decodeStringTable(STRINGS[171], STRINGS[32], 2526) + new String(currentFileName));

            // The body is a length byte equal to the name length plus one, then the name, then a
            // zero byte.
            payload[0] = (byte) (currentFileName.length + 1);
            System.arraycopy(currentFileName, 0, payload, 1, currentFileName.length);
            payload[payloadLength - 1] = 0;

            if (command == 3) {
                System.arraycopy(FILE_LOAD_PREFIX, 0, fileBytes, pointer, FILE_LOAD_PREFIX.length);
                pointer += FILE_LOAD_PREFIX.length;
            } else if (command == 5) {
                System.arraycopy(FILE_WRITE_PREFIX, 0, fileBytes, pointer, FILE_WRITE_PREFIX.length);
                pointer += FILE_WRITE_PREFIX.length;
            } else {
                Logger.w(TAG, decodeStringTable(-STRINGS[402], STRINGS[51], 560) + command);
                return null;
            }

            ByteBuffer b = ByteBuffer.allocate(4);
            b.order(ByteOrder.BIG_ENDIAN);
            b.putInt(payloadLength);

            // Only the low three bytes of the big-endian int are copied, so lengths must stay
            // below 2^24.
            System.arraycopy(b.array(), 1, fileBytes, pointer, 3);
            pointer += 3;
        } else {
            Logger.v(TAG, decodeStringTable(STRINGS[171], STRINGS[47], 1594) + new String(currentFileName));

            // Returning null tells requestFileRead and requestFileAck that the request is
            // complete. Resetting packetSeq makes the next call start a new request.
            if (payloadOffset >= payloadLength) {
                packetSeq = 0;
                Logger.v(TAG, decodeStringTable(STRINGS[171], STRINGS[2124], 4115));
                return null;
            }

            if (command == 3) {
                System.arraycopy(FILE_READ_PREFIX, 0, fileBytes, pointer, FILE_READ_PREFIX.length);
                pointer += FILE_READ_PREFIX.length;
            } else if (command == 5) {
                System.arraycopy(FILE_ACK_PREFIX, 0, fileBytes, pointer, FILE_ACK_PREFIX.length);
                pointer += FILE_ACK_PREFIX.length;
            } else {
                Logger.w(TAG, decodeStringTable(-STRINGS[402], STRINGS[51], 560) + command);
                return null;
            }

            ByteBuffer b = ByteBuffer.allocate(2);
            b.order(ByteOrder.BIG_ENDIAN);
            b.putShort(packetSeq);

            System.arraycopy(b.array(), 0, fileBytes, pointer, 2);
            pointer += 2;

            Logger.v(TAG, String.format(decodeStringTable(STRINGS[1669], STRINGS[64], 3587), payloadOffset, payloadLength));
            Logger.v(TAG, String.format(decodeStringTable(STRINGS[554], STRINGS[3], STRINGS[3] | 0x200), packetSeq, ConversionUtil.bytesToHex(fileBytes)));
        }

        // Unused bytes at the end of a short final packet stay 0.
        int left = payloadLength - payloadOffset;
        int maxLength = fileBytes.length - pointer;
        if (maxLength < left) {
            left = maxLength;
        }

        int positionInPayload = payloadOffset;
        System.arraycopy(payload, positionInPayload, fileBytes, pointer, left);
        payloadOffset += left;

        Logger.v(TAG, String.format(decodeStringTable(STRINGS[1669], STRINGS[64], 3587), payloadOffset, payloadLength));
        Logger.v(TAG, String.format(decodeStringTable(STRINGS[554], STRINGS[3], STRINGS[3] | 0x200), packetSeq, ConversionUtil.bytesToHex(fileBytes)));
        packetSeq += 1;

        return fileBytes;
    }

    /**
     * currentCommand is set before sending so that the opcode-6 reply is recognised.
     */
    private void requestDeviceInfo(BluetoothGatt gatt) {
        Logger.v(TAG, decodeStringTable(STRINGS[300], STRINGS[35], 3782));
        currentCommand = Command.DEVICE_INFO;

        sendBytes(gatt, DEVICE_INFO_CMD);
    }

    /**
     * Enable streaming data from device.
     *
     * @param gatt
     */
    private void requestStreamOn(BluetoothGatt gatt) {
        // The state is set first, so that both the opcode-0 acknowledgement and the opcode-7
        // record match this step.
        Logger.v(TAG, decodeStringTable(STRINGS[36], STRINGS[92], 1125));
        currentCommand = Command.ENABLE_STREAMING;

        sendBytes(gatt, STREAM_ON_CMD);
    }

    private void requestDisableStreaming(BluetoothGatt gatt) {
        Logger.v(TAG, decodeStringTable(STRINGS[110], STRINGS[45], 2236));
        // The acknowledgement of this command leads to the file list fetch.
        currentCommand = Command.DISABLE_STREAMING;

        sendBytes(gatt, STREAM_OFF_CMD);
    }

    private static void sendSessionInit(BluetoothGatt gatt, boolean skipCounter) {
        Logger.v(TAG, decodeStringTable(STRINGS[300], STRINGS[93], 813) + skipCounter);
        if (skipCounter) {
            sendBytes(gatt, ACK_CMD_ALT);
        } else {
            sendBytes(gatt, ACK_CMD);
        }
    }

    /**
     * Rebuilds a file from opcode-3 packets in the same way as the info reply. On the last chunk
     * its CRC-16 is checked against the checksum listed for currentFileName, and only a matching
     * file is stored. The name must have an entry in fileChecksums, since unboxing a missing value
     * throws NullPointerException.
     */
    private boolean appendFileData(byte[] newBytes) {

        fileFound = false;
        if ((newBytes[0] & 0x80) == 0x80) {
            Logger.i(TAG, decodeStringTable(STRINGS[4038], STRINGS[11], STRINGS[11] | 0x25d));
            // first packet
            expectedLength = ConversionUtil.bytesToInt(newBytes, 2, 3, true);
            fileStream = new ByteArrayOutputStream(expectedLength);
            int firstPayloadAllowed = 15;
            int firstPayloadLen = expectedLength < firstPayloadAllowed ? expectedLength : firstPayloadAllowed;
            fileStream.write(newBytes, 5, firstPayloadLen);
        } else {
            Logger.v(TAG, decodeStringTable(STRINGS[4038], STRINGS[4154], 3846));
            int allowed = 16;
            int leftSize = expectedLength - fileStream.size();
            int toCopy = leftSize < allowed ? leftSize : allowed;
            fileStream.write(newBytes, 4, toCopy);
        }

        boolean gotLastChunk = fileStream.size() >= expectedLength;

        if (fileStream != null && receivedFiles != null) {
            if (gotLastChunk) {
                int actualCheckSum = SessionCodec.SessionDecoder.crc16(fileStream.toByteArray());
                String fileName = null;
                try {
                    fileName = new String(currentFileName, decodeStringTable(STRINGS[574], STRINGS[53], 1675));
                } catch (UnsupportedEncodingException e) {
                    Logger.e(TAG, decodeStringTable(STRINGS[574], STRINGS[293], 2334), e);
                }
                if (fileName != null) {
                    int expectedCheckSum = (Integer) fileChecksums.get(fileName);
                    Logger.i(TAG, decodeStringTable(STRINGS[171], STRINGS[108], 3353) + actualCheckSum
                            + decodeStringTable(STRINGS[78], STRINGS[69], 1154) + expectedCheckSum);
                    if (expectedCheckSum == actualCheckSum) {
                        fileFound = true;
                    } else {
                        Logger.e(TAG, decodeStringTable(STRINGS[287], STRINGS[51], 2213) + fileName);
                    }
                }
                if (fileFound) {
                    receivedFiles.add(fileStream.toByteArray());
                }

            }
        }

        return gotLastChunk;
    }

    /**
     * Same reassembly as for files, into listStream. Returns true once the announced length has
     * arrived.
     */
    private boolean appendListData(byte[] newBytes) {
        Logger.v(TAG, decodeStringTable(STRINGS[171], STRINGS[766], 3195) + newBytes);
        if ((newBytes[0] & 0x80) == 0x80) {
            // first packet
            expectedLength = ConversionUtil.bytesToInt(newBytes, 2, 3, true);
            listStream = new ByteArrayOutputStream(expectedLength);
            int firstPayloadAllowed = 15;
            int firstPayloadLen = expectedLength < firstPayloadAllowed ? expectedLength : firstPayloadAllowed;
            listStream.write(newBytes, 5, firstPayloadLen);
        } else {
            int allowed = 16;
            int leftSize = expectedLength - listStream.size();
            int toCopy = leftSize < allowed ? leftSize : allowed;
            listStream.write(newBytes, 4, toCopy);
        }

        boolean gotLastChunk = listStream.size() >= expectedLength;
        Logger.v(TAG, String.format(decodeStringTable(STRINGS[78], STRINGS[69], 2075), (listStream.size()), expectedLength));

        return gotLastChunk;
    }

    /**
     * Build serial string of the device, ending with the sum of bytes 9 to 14.
     */
    private static String checksumString(byte[] k) {
        // Uses k[0] to k[14]. Byte 0 and bytes 1 to 8 are formatted with two table patterns. Each
        // of bytes 9 to 14 is formatted with the second pattern and read back as base 16, and the
        // results are added into a short, which wraps above 32767.
        StringBuffer serialBuilder = new StringBuffer();

        serialBuilder.append(String.format(decodeStringTable(STRINGS[80], STRINGS[13], STRINGS[13] | 0x6b8), k[0]));

        for (int i = 1; i <= 8; i++) {
            serialBuilder.append(String.format(decodeStringTable(STRINGS[80], STRINGS[6], 2078), k[i]));
        }

        short checksum = 0;
        for (int i = 9; i <= 14; i++) {
            short val = Short.parseShort(String.format(decodeStringTable(STRINGS[80], STRINGS[6], 2078), k[i]), 16);
            checksum += val;
        }

        serialBuilder.append(String.format(decodeStringTable(STRINGS[80], STRINGS[6], 2078), checksum));

        return serialBuilder.toString();
    }

    /**
     * List layout: bytes 0 to 1 hold a big-endian entry count. Entries start at offset 8 as a
     * name-length byte followed by the name. Each entry's 2-byte checksum sits just before its
     * length byte, and the next length byte lies nameLength + 7 further on. Example: a 10-byte
     * name at 8 has its checksum at 6 to 7 and its name at 9 to 18, and the next entry starts at
     * 25.
     */
    private void parseFileList() {
        byte[] allFiles = listStream.toByteArray();
        if (allFiles.length < 2) {
            return;
        }

        byte[] num = new byte[2];
        System.arraycopy(allFiles, 0, num, 0, 2);
        short filesCount = ByteBuffer.wrap(num).getShort();

        Logger.v(TAG, decodeStringTable(STRINGS[74], STRINGS[64], STRINGS[64] | 0x882) + filesCount);

        // parse bundle
        int localOffset = 8;
        int messageOffset = localOffset + 1;

        for (int i = 0; i < filesCount; i++) {
            if (localOffset >= allFiles.length) {
                break;
            }
            byte nameLength = allFiles[localOffset];
            // Parsing stops early on a truncated list, or on a name length above 127, which reads
            // as negative.
            if (nameLength < 0 || messageOffset + nameLength > allFiles.length) {
                break;
            }
            byte[] fileName = new byte[nameLength];
            System.arraycopy(allFiles, messageOffset, fileName, 0, nameLength);
            String name = new String(fileName);
            Logger.v(TAG, decodeStringTable(STRINGS[554], STRINGS[88], 3027) + name);
            // Names matching the first filter are queued for reading together with their checksum,
            // and duplicates are skipped. Names matching the second filter go straight into
            // readFileList for acknowledgement.
            if (name.contains(decodeStringTable(STRINGS[108], STRINGS[43], STRINGS[43] | 0x8bc))) {
                if (fileChecksums == null) {
                    fileChecksums = new HashMap<String, Integer>();
                }
                if (fileList == null) {
                    fileList = new ArrayList<String>();
                }
                if (fileList.contains(name) == false) {
                    fileList.add(name);
                    byte[] chkSumBytes = new byte[2];
                    int pointer = localOffset - 2;
                    System.arraycopy(allFiles, pointer, chkSumBytes, 0, 2);
                    int chkSum = bytesToInt(chkSumBytes);
                    Logger.v(TAG, decodeStringTable(STRINGS[171], STRINGS[224], STRINGS[224] | 0xbd3) + chkSum);
                    fileChecksums.put(name, bytesToInt(chkSumBytes));
                }
            } else if (name.contains(decodeStringTable(STRINGS[505], STRINGS[6], 454))) {
                if (readFileList == null) {
                    readFileList = new ArrayList<String>();
                }
                Logger.v(TAG, decodeStringTable(STRINGS[505], STRINGS[7], STRINGS[7] | 0x8f0) + name);

                readFileList.add(name);
            }
            localOffset += nameLength + 7;
            messageOffset = localOffset + 1;
        }
    }

    /**
     * Folds bytes as unsigned big-endian. For example {0x12, 0xAB} gives 18 × 256 + 171 = 4779. It
     * is used here only for 2-byte checksums, so results range from 0 to 65535.
     */
    private static int bytesToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) + (b & 0xFF);
        }
        return value;
    }

    /**
     * Each part must be a decimal number, or NumberFormatException is thrown; values above 127
     * wrap when cast to byte.
     */
    private static byte[] parseByteString(String s) {
        String[] conv = s.split(decodeStringTable(STRINGS[2152], STRINGS[78], STRINGS[78] | 0xa19));
        byte[] result = new byte[conv.length];
        for (int i = 0; i < conv.length; i++) {
            result[i] = (byte) Integer.parseInt(conv[i]);
        }
        return result;
    }

    /**
     * Runs the watchdog every 5 seconds. Removing it first keeps at most one run pending.
     */
    private void scheduleWatchdog() {
        if (handler != null) {
            try {
                handler.removeCallbacks(watchdog);
                handler.postDelayed(watchdog, 5000L);
            } catch (IllegalStateException e) {
                Logger.e(TAG, decodeStringTable(STRINGS[293], STRINGS[148], STRINGS[148] | 0x765), e);
            }
        } else {
            Logger.e(TAG, decodeStringTable(STRINGS[505], STRINGS[15], 3861));
        }
    }

    /**
     * Only notifications are enabled here. The notify callback then starts the command chain
     * through onNotify.
     */
    @Override
    protected final void onServicesReady(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        if (service != null) {
            BluetoothGattCharacteristic tx = service.getCharacteristic(NOTIFY_CHAR_UUID);
            enableNotification(gatt, tx);
        }
    }

    /**
     * Joins the payloads of the 20-byte packets of a record into one array.
     *
     * @param record
     * @return
     */
    private static byte[] reassemblePackets(byte[] record) {
        // The record must be at least 20 bytes. Example: 45 bytes make 3 packets. Bytes 5 to 19
        // give 15, bytes 24 to 39 give 16, and byte 44 gives 1, for 32 in all. Each later packet's
        // first 4 header bytes are skipped by stepping offset by 20.
        int headerSize = 5;
        int recordPayloadSize = 16;

        int packetCount = record.length % 20 == 0 ? record.length / 20 : (record.length / 20) + 1;

        ByteArrayOutputStream headerData = new ByteArrayOutputStream();
        int head = 1;
        int offset = headerSize;
        headerData.write(record, offset, 15);
        // skip to the payload of the second packet
        offset += 19;

        int pointer = recordPayloadSize;

        for (; head < packetCount && record.length > offset; offset += 20) {
            head++;

            if (record.length < offset + 20) {
                pointer = record.length - offset;
            }
            headerData.write(record, offset, pointer);
        }

        Logger.d(TAG, decodeStringTable(STRINGS[78], STRINGS[92], 4150) + ConversionUtil.bytesToHex(headerData.toByteArray()));
        return headerData.toByteArray();
    }

    /**
     * Walks the list in the same way as parseFileList. Returns true if any entry matching the
     * filter has a checksum equal to expectedChecksum, which picks the success message in
     * onDataRead.
     */
    private boolean hasPendingFile() {
        boolean result = false;

        byte[] allFiles = listStream.toByteArray();
        if (allFiles.length < 2) {
            return result;
        }

        byte[] num = new byte[2];
        System.arraycopy(allFiles, 0, num, 0, 2);
        short filesCount = ByteBuffer.wrap(num).getShort();

        Logger.v(TAG, decodeStringTable(STRINGS[74], STRINGS[64], STRINGS[64] | 0x882) + filesCount);

        // parse bundle
        int localOffset = 8;
        int messageOffset = localOffset + 1;

        for (int i = 0; i < filesCount; i++) {
            if (localOffset >= allFiles.length) {
                break;
            }
            byte nameLength = allFiles[localOffset];
            if (nameLength < 0 || messageOffset + nameLength > allFiles.length) {
                break;
            }
            byte[] fileName = new byte[nameLength];
            System.arraycopy(allFiles, messageOffset, fileName, 0, nameLength);
            String name = new String(fileName);
            Logger.v(TAG, decodeStringTable(STRINGS[554], STRINGS[88], 3027) + name);
            if (name.contains(decodeStringTable(-STRINGS[4], STRINGS[226], 2883))) {
                byte[] chkSumBytes = new byte[2];
                int pointer = localOffset - 2;
                System.arraycopy(allFiles, pointer, chkSumBytes, 0, 2);
                int chkSum = bytesToInt(chkSumBytes);

                Logger.i(TAG, decodeStringTable(STRINGS[36], STRINGS[108], 3994) + expectedChecksum
                        + decodeStringTable(STRINGS[78], STRINGS[3], 1752) + chkSum);

                if (expectedChecksum == chkSum) {
                    result = true;
                }
            }
            localOffset += nameLength + 7;
            messageOffset = localOffset + 1;
        }

        return result;
    }

    /**
     * The steps of the exchange. currentCommand holds one of them, and sendCommand dispatches on
     * it.
     */
    enum Command {
        DEVICE_INFO,
        SET_TIME,
        ENABLE_STREAMING,
        DISABLE_STREAMING,
        FILE_LOAD_LIST,
        FILE_READ_REQ,
        FILE_READ_RESP,
        FILE_ACK_REQ,
        FILE_DELETE,
        FILE_WRITE,
        FILE_WRITE_RESP
    }

    /**
     * Fires 2 seconds after the eighth write of a window. If no opcode-24 reply arrived, the
     * current record is reported failed and dropped, and sendQueue goes on with the rest; if the
     * list is empty, the write phase ends.
     */
    final class PendingWriteTimeout implements Runnable {
        private BluetoothGatt gatt;

        public PendingWriteTimeout(BluetoothGatt gatt) {
            this.gatt = gatt;
        }

        @Override
        public final void run() {
            Logger.v(TAG, "check pending command Response :" + responseReceived);
            if (!responseReceived) {
                // notify failure and go on with the next command
                Logger.w(TAG, "Looks like connection was stuck. No Valid response recieved... Send Failure");
                String message = "Error while writing the device command! File Transfer Ready message was not received for file write command. The profile.txt file may not have been written to device.";
                completePending(null, message);
                Logger.w(TAG, "Sent Failure Response");
                if (deviceCommandList.size() > 0) {
                    Logger.w(TAG, "Before Remove deviceCommandList.size = " + deviceCommandList.size());
                    deviceCommandList.remove(0);
                    Logger.w(TAG, "After Remove deviceCommandList.size = " + deviceCommandList.size());
                    currentPacket = null;
                    // sendQueue re-splits the next record, replacing packetQueue, so packets left
                    // from the failed command are discarded.
                    sendQueue(deviceCommandList, gatt);

                } else {
                    sendCommand(gatt, Command.FILE_WRITE_RESP);
                }
            }
        }
    }

    /**
     * Builds and sends the clock-set command after the 500 ms delay. currentCommand becomes
     * SET_TIME even when timeNeedsSync is false, and in that case nothing is sent.
     */
    final class TimeSyncTask implements Runnable {
        private BluetoothGatt gatt;

        public TimeSyncTask(BluetoothGatt gatt) {
            this.gatt = gatt;
        }

        @Override
        public final void run() {
            Logger.i(TAG, decodeStringTable(STRINGS[546], STRINGS[88], 4005));
            currentCommand = Command.SET_TIME;

            if (timeNeedsSync) {
                Logger.i(TAG, decodeStringTable(STRINGS[546], STRINGS[88], 4005));
                Date now = new Date();

                SimpleDateFormat timeFormat = new SimpleDateFormat(decodeStringTable(STRINGS[205], STRINGS[64], 1548), Locale.US);
                timeFormat.setTimeZone(TimeZone.getTimeZone(decodeStringTable(STRINGS[535], STRINGS[43], STRINGS[43] | 0xa19)));

                // Body layout: bytes 0 to 1 and 3 to 5 are parts of the formatted time, byte 2 the
                // zone in quarter hours, bytes 6 to 7 the year, bytes 8 to 11 epoch seconds and
                // bytes 12 to 15 a sum. The split must yield at least six parts.
                byte[] timeResult = new byte[16];

                String value = timeFormat.format(now);
                String[] timeData = value.split(decodeStringTable(STRINGS[148], STRINGS[78], STRINGS[78] | 0xbc8));

                if (deviceTimeInfo == null) {
                    Logger.e(TAG, decodeStringTable(STRINGS[293], STRINGS[35], 1010));
                    return;
                }

                TimeZone tz = TimeZone.getTimeZone(deviceTimeInfo.getTimezone());
                // Minutes here, divided by 15 below. Example: +90 minutes gives 6; -300 gives -20,
                // stored as a signed byte.
                long timeZoneQuantity = TimeUnit.MILLISECONDS.toMinutes(tz.getOffset(now.getTime()));
                long seconds = System.currentTimeMillis() / 1000;

                timeResult[0] = (byte) Integer.parseInt(timeData[0]);
                timeResult[1] = (byte) Integer.parseInt(timeData[1]);
                timeResult[2] = (byte) (timeZoneQuantity / 15);

                timeResult[3] = (byte) Integer.parseInt(timeData[2]);
                timeResult[4] = (byte) Integer.parseInt(timeData[3]);
                timeResult[5] = (byte) (Integer.parseInt(timeData[4]));

                short year = (short) Integer.parseInt(timeData[5]);
                ByteBuffer b2 = ByteBuffer.allocate(2);
                b2.order(ByteOrder.BIG_ENDIAN);
                b2.putShort(year);

                System.arraycopy(b2.array(), 0, timeResult, 6, 2);

                // Epoch seconds are narrowed to a signed 32-bit value, which wraps after 2^31
                // seconds.
                int seconds32bit = (int) seconds;
                ByteBuffer b4 = ByteBuffer.allocate(4);
                b4.order(ByteOrder.BIG_ENDIAN);
                b4.putInt(seconds32bit);

                System.arraycopy(b4.array(), 0, timeResult, 8, 4);

                // Sums bytes 0 to 11 as unsigned values; bytes 12 to 15 are still 0 at this point.
                // Example: twelve bytes of 1 give 12, written as 0, 0, 0, 12.
                int checksum = 0;
                for (byte b : timeResult) {
                    checksum += (b & 0xFF);
                }

                ByteBuffer b5 = ByteBuffer.allocate(4);
                b5.order(ByteOrder.BIG_ENDIAN);
                b5.putInt(checksum);
                System.arraycopy(b5.array(), 0, timeResult, 12, 4);

                // The 16-byte body fills bytes 4 to 19 of the command, after its 4 fixed header
                // bytes.
                System.arraycopy(timeResult, 0, TIME_SET_CMD, 4, 16);
                sendBytes(gatt, TIME_SET_CMD);
            }
        }
    }

    /**
     * Fires 3 seconds after FILE_WRITE found no commands. It asks once more, then either writes
     * them or ends the write phase.
     */
    final class FileWriteTimeout implements Runnable {
        private BluetoothGatt gatt;

        public FileWriteTimeout(BluetoothGatt gatt) {
            this.gatt = gatt;
        }

        @Override
        public final void run() {
            deviceCommandList = getSensorList();
            if (deviceCommandList != null && deviceCommandList.size() > 0) {
                sendQueue(deviceCommandList, gatt);
            } else {
                sendCommand(gatt, Command.FILE_WRITE_RESP);
            }
        }
    }

    /**
     * Closes a stalled session. Because it checks every 5 seconds against a 30-second limit, a
     * disconnect happens between 30 and 35 seconds after the last reply. Example: 31 seconds
     * without data leads to handleDisconnect.
     */
    final class ConnectionWatchdog implements Runnable {
        private BluetoothGatt gatt;

        public ConnectionWatchdog(BluetoothGatt gatt) {
            this.gatt = gatt;
        }

        @Override
        public final void run() {
            boolean recentlyActive = System.currentTimeMillis() - lastActivityMillis < 30000L;
            if (recentlyActive) {
                Logger.v(TAG, "Session is active, keeping it alive");
                scheduleWatchdog();
            } else {
                // not active, means we are stuck in bad state
                Logger.w(TAG, "Looks like connection was stuck. disconnecting...");
                handleDisconnect(gatt);
            }
        }
    }

    // Decodes a string from the delta-encoded STRINGS table.
    private static String decodeStringTable(int first, int length, int offset) {
        // Builds length + 1 bytes. The first byte is first + 32, and each next byte is the
        // previous one minus the next table entry, starting at STRINGS[4154 - offset]. The entries
        // read must stay within the table.
        int pointer = 4153 - offset;
        int current = first + 32;
        int count = length + 1;
        byte[] bytes = new byte[count];
        int index = 0;
        while (true) {
            pointer++;
            bytes[index] = (byte) current;
            if (++index == count) {
                // The deprecated String(byte[], int) constructor with a high byte of 0 maps each
                // byte to the character with the same unsigned value, 0 to 255.
                return new String(bytes, 0);
            }
            current = current - STRINGS[pointer];
        }
    }
}
