package com.belsato.host.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for a TrioMotion pedometer: one service with a write characteristic and a notify
 * characteristic (both notifying). Each two-byte request (0x1B, command) written by the hub is
 * answered on the notify characteristic: device info (0x17), tallies (0x5D, one last packet),
 * device and user settings (0x19, 0x13), the demand table (0x22, one chunk with no beacon slot),
 * the current hour (0x27: a 124-byte block holding the step count, big-endian, the block's 16-bit
 * byte sum, big-endian, as TrioMotionPacketCodec.validateChecksum reads it, then the FF FF FF FF
 * end marker), and any other command (a server's) with its command byte and 0, unless told to
 * reject it. It advertises; it is in range from a walk until the link drops. UUIDs are the hub's
 * own (TrioMotionBaseGattClient's fields).
 */
public class TrioPedometer extends GattDevice {

    private static final String CLIENT = "com.belsato.vh.md.triomotion.TrioMotionBaseGattClient";

    private final byte[] deviceInfo;
    private volatile int stepsThisHour;
    private final List<byte[]> rejected = new java.util.concurrent.CopyOnWriteArrayList<>();

    public TrioPedometer(String address, byte[] deviceInfo) {
        super(address);
        this.deviceInfo = deviceInfo;
    }

    /** Steps taken; the wearer comes near the hub. */
    public void walk(int steps) {
        stepsThisHour += steps;
        setInRange(true);
    }

    @Override
    protected void onDisconnected() {
        setInRange(false);
    }

    @Override
    protected List<BluetoothGattService> services() {
        return Arrays.asList(service(GattDevice.uuid(CLIENT, "SERVICE_UUID"),
                characteristic(GattDevice.uuid(CLIENT, "WRITE_CHAR_UUID"),
                        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, null),
                characteristic(GattDevice.uuid(CLIENT, "NOTIFY_CHAR_UUID"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, null)));
    }

    /** Commands the pedometer rejects (GATT write not permitted). */
    public void reject(byte[] command) {
        rejected.add(command);
    }

    @Override
    protected int writeStatus(UUID characteristic, byte[] value) {
        for (byte[] command : rejected) {
            if (Arrays.equals(command, value)) {
                return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
            }
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        if (value.length < 2 || value[0] != 0x1B) {
            return;
        }
        byte[] reply;
        switch (value[1]) {
            case 0x17:
                reply = deviceInfo;
                break;
            case 0x5D:
                reply = new byte[] {0x5D, 1, 0, 0};
                break;
            case 0x19:
                reply = new byte[] {0x19, 1, 1, 70, (byte) 175};
                break;
            case 0x13:
                reply = new byte[] {0x13, 1, 0x27, 0x10};
                break;
            case 0x22:
                reply = new byte[] {0x22, 1, 0};
                break;
            case 0x27:
                reply = new byte[130];
                reply[0] = 0x27;
                reply[1] = 1;
                reply[2] = (byte) (stepsThisHour >> 8);
                reply[3] = (byte) stepsThisHour;
                int sum = 0;
                for (int i = 0; i < 124; i++) {
                    sum += reply[i] & 0xFF;
                }
                reply[124] = (byte) (sum >> 8);
                reply[125] = (byte) sum;
                Arrays.fill(reply, 126, 130, (byte) -1);
                break;
            default:
                reply = new byte[] {value[1], 0}; // a server command: acknowledged
                break;
        }
        send(GattDevice.uuid(CLIENT, "NOTIFY_CHAR_UUID"), reply);
    }
}
