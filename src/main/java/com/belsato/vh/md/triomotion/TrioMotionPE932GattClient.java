/*
 * Runs the read sequence for PE932 devices over GATT. After service discovery it enables
 * notifications on both characteristics of the service. Each later call to requestNextStep writes
 * one fixed command from TrioMotionPacketCodec and moves the inherited state field to the next
 * step. The order is device info, device setting, user setting, then goal status, which leaves
 * state at READ_DEMAND_AND_BEACON_TABLE. The current-hour and signature states send device info
 * again and move to READ_DEVICE_TIME_SETTING; any other state only logs an error.
 */
package com.belsato.vh.md.triomotion;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import com.belsato.vh.codec2.ReflectiveLogger;

/**
 * GATT client for PE932 devices.
 */

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class TrioMotionPE932GattClient extends TrioMotionBaseGattClient {
    private static final String LOG_TAG = TrioMotionPE932GattClient.class.getSimpleName();
    /**
     * Byte table read by decodeStringTable: entry 18 supplies all three of its arguments, and the
     * entries from index 4 on are added one by one to build the log text.
     */
    private static final byte[] ENCODED_DATA = {40, 36, -114, 49, -7, -3, 3, 1, 8, -55, 78, -9, 19, -4, -84, 67, 12, -2, 0, -12, 13, -10, -68, 70, 9, 3, -82, 83, 1, -19, 19, -15, -69, 29, -29};

    @Override
    protected final void onServicesReady(BluetoothGatt gatt) {
        BluetoothGattService gattService;
        // If the service is absent, no notification is enabled and nothing is reported.
        if ((gattService = gatt.getService(SERVICE_UUID)) != null) {
            enableNotification(gatt, gattService.getCharacteristic(WRITE_CHAR_UUID));
            enableNotification(gatt, gattService.getCharacteristic(NOTIFY_CHAR_UUID));
        }
    }

    @Override
    final void requestNextStep(BluetoothGatt gatt) {
        // The write is issued before state is advanced, so each call sends exactly one command and
        // the next call picks the following one.
        switch (state) {
            case UNKNOWN:
                writeCharacteristic(gatt, TrioMotionPacketCodec.DEVICE_INFO_COMMAND);
                state = OperationState.READ_DEVICE_SETTING;
                break;
            case READ_DEVICE_SETTING:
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
                // Unlisted states write nothing, so the sequence stops here until something else
                // changes state.
                ReflectiveLogger.error(LOG_TAG, TrioMotionPE932GattClient.decodeStringTable(ENCODED_DATA[18], ENCODED_DATA[18], ENCODED_DATA[18]) + state);
        }
    }

    /**
     * Builds a string of 32 + 3*encodedOffset bytes, starting at 85 - 4*encodedLength. Each
     * further byte is the previous byte plus ENCODED_DATA[k], where k starts one past 3 -
     * 4*encodedValue and rises by one per byte. String(bytes, 0) keeps each byte's low 8 bits as a
     * char with a zero high byte.
     */
    private static String decodeStringTable(int encodedOffset, int encodedLength, int encodedValue) {
        byte[] encodedData = ENCODED_DATA;
        int encodedTotalLength = 32 + (encodedOffset * 3);
        int j = 85 - (encodedLength * 4);
        int k = 3 - (encodedValue * 4);
        int i = 0;
        byte[] decodedData = new byte[encodedTotalLength];
        int m = encodedTotalLength - 1;
        int tmpChar = 0;
        int n = 0;
        boolean p;
        if (encodedData == null) {
            tmpChar = k;
            n = m;
            p = false;
        } else {
            p = true;
        }
        // each decoded byte is the previous one plus the next table entry
        while (true) {
            // k is advanced before the store, so the first table index read is the starting k plus
            // one. The loop ends once the last slot (index m) is filled.
            if (p) {
                k++;
                decodedData[i] = (byte) j;
                if (i == m) {
                    return new String(decodedData, 0);
                }
                tmpChar = j;
                i++;
                n = encodedData[k];
                p = false;
                continue;
            }
            j = tmpChar + n;
            p = true;
        }
    }
}
