package com.belsato.host.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for a Walgreens BPA755/BPW760 blood pressure monitor: the same service as the 9xx
 * models (measurement notify, control write), but a memory of 60 slots of 8 bytes per user
 * (systolic, diastolic, pulse, year - 2000, month, day, hour, minute; empty slots 0xFF). Each
 * request written on a link is answered in turn, framed by the start and end acknowledgements:
 * the first with the 16-byte configuration (byte 7 and byte 4: the last slot written for user 0
 * and user 1, byte 6: their wrap flags, byte 14: 0x04 for 60 slots), the second with user 0's
 * slots, the third with user 1's. Every record is user 0's; past 60 records the newest overwrite
 * the oldest from slot 1 on, and user 0's wrap flag is set. It is in range from a new record
 * until the link drops. UUIDs are the hub's own (WgnBPMGenericGattClient's fields).
 */
public class WalgreensGenericMonitor extends GattDevice {

    private static final String CLIENT = "com.belsato.vh.md.walgreens.WgnBPMGenericGattClient";
    private static final byte[] START = {-6, 0x5a, -15, -14, -6, 0x5a, -13, -12};
    private static final byte[] END = {-11, -91, -11, -10, -11, -91, -9, -8};

    private final List<byte[]> records = new ArrayList<>();
    private int requests;

    public WalgreensGenericMonitor(String address) {
        super(address);
    }

    public synchronized void measure(int systolic, int diastolic, int pulse, Calendar time) {
        records.add(new byte[] {(byte) systolic, (byte) diastolic, (byte) pulse, (byte) (time.get(Calendar.YEAR) - 2000),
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

    @Override
    protected synchronized void onConnected() {
        requests = 0;
    }

    @Override
    protected synchronized void onWrite(UUID characteristic, byte[] value) {
        UUID measurement = GattDevice.uuid(CLIENT, "MEASUREMENT_UUID");
        send(measurement, START);
        if (requests == 0) {
            byte[] config = new byte[16];
            config[7] = (byte) (records.size() > 60 ? (records.size() - 1) % 60 + 1 : records.size());
            config[6] = (byte) (records.size() > 60 ? 1 : 0);
            config[14] = 0x04;
            send(measurement, config);
        } else {
            for (int slot = 0; slot < 60; slot++) {
                byte[] empty = new byte[8];
                Arrays.fill(empty, (byte) -1);
                int newest = records.size() - 1;
                send(measurement, requests == 1 && slot <= newest ? records.get(slot + 60 * ((newest - slot) / 60)) : empty);
            }
        }
        send(measurement, END);
        requests++;
    }

    @Override
    protected void onDisconnected() {
        setInRange(false);
    }
}
