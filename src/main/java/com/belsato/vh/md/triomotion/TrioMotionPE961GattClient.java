/*
 * Runs the read sequence for PE961 devices over GATT. Compared with the other device clients, it
 * adds a tallies read between device info and device setting. After service discovery it enables
 * notifications on both characteristics. Each requestNextStep call writes one command and advances
 * the shared state: device info, tallies (state READ_TALLIES), device setting, user setting, then
 * goal status, leaving READ_DEMAND_AND_BEACON_TABLE. The current-hour and signature states resend
 * device info and move to READ_DEVICE_TIME_SETTING; anything else logs an error.
 */
package com.belsato.vh.md.triomotion;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import com.belsato.vh.codec2.ReflectiveLogger;

/**
 * GATT client for PE961 devices.
 */

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class TrioMotionPE961GattClient extends TrioMotionBaseGattClient {
    private static final String LOG_TAG = TrioMotionPE961GattClient.class.getSimpleName();
    /**
     * Byte table for decodeStringTable: index 18 gives its arguments and later entries are
     * subtracted step by step.
     */
    private static final byte[] ENCODED_DATA = {21, -81, -75, -38, 7, 3, -3, -1, -8, 55, -78, 9, -19, 4, 84, -67, -12, 2, 0, 12, -13, 10, 68, -70, -9, -3, 82, -83, -1, 19, -19, 15, 69, -29, 29};

    @Override
    protected final void onServicesReady(BluetoothGatt gatt) {
        BluetoothGattService gattService;
        // A missing service leaves notifications off with no error.
        if ((gattService = gatt.getService(SERVICE_UUID)) != null) {
            enableNotification(gatt, gattService.getCharacteristic(WRITE_CHAR_UUID));
            enableNotification(gatt, gattService.getCharacteristic(NOTIFY_CHAR_UUID));
        }
    }

    @Override
    final void requestNextStep(BluetoothGatt gatt) {
        // Here READ_DEVICE_SETTING sends the tallies command, and READ_TALLIES then sends the
        // device setting command. That inserts one extra round into the sequence.
        switch (state) {
            case UNKNOWN:
                writeCharacteristic(gatt, TrioMotionPacketCodec.DEVICE_INFO_COMMAND);
                state = OperationState.READ_DEVICE_SETTING;
                break;
            case READ_DEVICE_SETTING:
                writeCharacteristic(gatt, TrioMotionPacketCodec.TALLIES_COMMAND);
                state = OperationState.READ_TALLIES;
                break;
            case READ_TALLIES:
                writeCharacteristic(gatt, TrioMotionPacketCodec.DEVICE_SETTING_COMMAND);
                state = OperationState.READ_USER_SETTING;
                break;
            case READ_USER_SETTING:
                writeCharacteristic(gatt, TrioMotionPacketCodec.USER_SETTING_COMMAND);
                state = OperationState.READ_DEVICE_GOAL_STATUS;
                break;
            case READ_DEVICE_GOAL_STATUS:
                writeCharacteristic(gatt, TrioMotionPacketCodec.GOAL_STATUS_COMMAND);
                state = OperationState.READ_DEMAND_AND_BEACON_TABLE;
                break;
            case READ_CURRENT_HOUR_EXE_DATA:
            case READ_SIGNATURE_DATA:
                writeCharacteristic(gatt, TrioMotionPacketCodec.DEVICE_INFO_COMMAND);
                state = OperationState.READ_DEVICE_TIME_SETTING;
                break;
            default:
                // This branch writes nothing, so the session does not advance from an unexpected
                // state.
                ReflectiveLogger.error(LOG_TAG, TrioMotionPE961GattClient.decodeStringTable(ENCODED_DATA[18], ENCODED_DATA[18], ENCODED_DATA[18]) + state);
        }
    }

    /**
     * Output length is 32 + 3*encodedValue and the first byte is 2*encodedOffset + 85. Each later
     * byte is the previous one minus ENCODED_DATA[j], with j starting at 4*encodedLength + 4. The
     * roles of the three arguments differ from the other device clients' decoders, so the same
     * index-18 value gives a different start and length.
     */
    private static String decodeStringTable(int encodedOffset, int encodedLength, int encodedValue) {
        int j = 4 * encodedLength + 4;
        byte[] encodedData = ENCODED_DATA;
        int k = 2 * encodedOffset + 85;
        int encodedTotalLength = 32 + encodedValue * 3;
        int i = 0;
        byte[] decodedData = new byte[encodedTotalLength];
        int tmpChar = 0;
        int n = 0;
        boolean p;
        if (encodedData == null) {
            tmpChar = k;
            n = encodedTotalLength;
            p = false;
        } else {
            p = true;
        }
        // each decoded byte is the previous one minus the next table entry
        while (true) {
            if (p) {
                // The post-increment is checked against the length straight away, so the final
                // byte ends the loop before any further table read.
                decodedData[i++] = (byte) k;
                if (i == encodedTotalLength) {
                    return new String(decodedData, 0);
                }
                tmpChar = k;
                n = encodedData[j];
                p = false;
                continue;
            }
            // j is incremented after the read, so the first table entry used is the starting j.
            j++;
            k = tmpChar - n;
            p = true;
        }
    }
}
