package com.belsato.host.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for a Walgreens BPA960/BPW930 blood pressure monitor: one service with a measurement
 * (notify) and a control (write) characteristic. Commands start with 'l' and end with an XOR
 * check byte; each reply starts with 0x33, repeats the command byte and ends with the XOR of the
 * bytes before it: set time (0x53) is answered with the firmware version, battery (0xA3) with the
 * level, and a user's records (0x37, user byte) with a header holding the count, then one 13-byte
 * frame per record, newest first (record: systolic, diastolic, pulse, year - 2000, month, day,
 * hour, minute). Every record is user 0's. After user 1's (empty) list the monitor drops the link;
 * it is in range from a new record until then. UUIDs are the hub's own (WgnBPMGenericGattClient's
 * fields).
 */
public class WalgreensMonitor extends GattDevice {

    private static final String CLIENT = "com.belsato.vh.md.walgreens.WgnBPMGenericGattClient";

    private final List<byte[]> records = new ArrayList<>();

    public WalgreensMonitor(String address) {
        super(address);
    }

    public synchronized void measure(int systolic, int diastolic, int pulse, Calendar time) {
        records.add(0, new byte[] {(byte) systolic, (byte) diastolic, (byte) pulse, (byte) (time.get(Calendar.YEAR) - 2000),
                (byte) (time.get(Calendar.MONTH) + 1), (byte) time.get(Calendar.DAY_OF_MONTH),
                (byte) time.get(Calendar.HOUR_OF_DAY), (byte) time.get(Calendar.MINUTE)});
        setInRange(true);
    }

    @Override
    protected List<BluetoothGattService> services() {
        return Arrays.asList(service(GattDevice.uuid(CLIENT, "SERVICE_UUID"),
                characteristic(GattDevice.uuid(CLIENT, "MEASUREMENT_UUID"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, null),
                characteristic(GattDevice.uuid(CLIENT, "CONTROL_UUID"), BluetoothGattCharacteristic.PROPERTY_WRITE, null)));
    }

    private void reply(byte... bytes) {
        byte x = 0;
        for (int i = 0; i < bytes.length - 1; i++) {
            x ^= bytes[i];
        }
        bytes[bytes.length - 1] = x;
        send(GattDevice.uuid(CLIENT, "MEASUREMENT_UUID"), bytes);
    }

    @Override
    protected synchronized void onWrite(UUID characteristic, byte[] value) {
        if (value.length < 3 || value[0] != 'l') {
            return;
        }
        switch (value[1] & 0xFF) {
            case 0x53:
                reply((byte) 0x33, (byte) 0x53, (byte) 0x04, (byte) 0x00, (byte) 0x01, (byte) 2, (byte) 1, (byte) 0);
                break;
            case 0xA3:
                reply((byte) 0x33, (byte) 0xA3, (byte) 0x01, (byte) 87, (byte) 0);
                break;
            case 0x37:
                List<byte[]> list = value[3] == 0 ? records : new ArrayList<>();
                reply((byte) 0x33, (byte) 0x37, (byte) 0x02, (byte) 1, (byte) list.size(), (byte) 0);
                for (int i = 0; i < list.size(); i++) {
                    byte[] frame = new byte[13];
                    frame[0] = 0x33;
                    frame[1] = 0x38;
                    frame[2] = 0x09;
                    frame[3] = (byte) i;
                    System.arraycopy(list.get(i), 0, frame, 4, 8);
                    reply(frame);
                }
                if (value[3] == 1) {
                    setInRange(false);
                    disconnect();
                }
                break;
            default:
                break;
        }
    }
}
