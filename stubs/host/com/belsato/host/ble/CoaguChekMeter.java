package com.belsato.host.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for a Roche CoaguChek meter: one service with the command, status, control and
 * sequence characteristics (all notifying; control and sequence writable). Results are numbered
 * from 1. Once the hub has subscribed to all four, the meter notifies its newest result number
 * (two bytes, little-endian) on the sequence characteristic. For each result number the hub writes
 * there it notifies status 1 and the result in two parts (number and INR x 10; then the time), or
 * status 6 when there is no such result. The control write (ack) ends the session: the meter drops
 * the link and goes out of range until its next result. UUIDs are the hub's own
 * (RocheCoaguChekGattClient's fields).
 */
public class CoaguChekMeter extends GattDevice {

    private static final String CLIENT = "com.belsato.vh.md.roche.RocheCoaguChekGattClient";

    private final List<byte[][]> results = new ArrayList<>();

    public CoaguChekMeter(String address) {
        super(address);
    }

    /** Stores a result (INR, e.g. 2.5) taken at the given time; the meter comes in range. */
    public synchronized void measure(double inr, Calendar time) {
        int n = results.size() + 1;
        int year = time.get(Calendar.YEAR);
        results.add(new byte[][] {
                {(byte) n, (byte) (n >> 8), (byte) Math.round(inr * 10)},
                {(byte) year, (byte) (year >> 8), (byte) (time.get(Calendar.MONTH) + 1), (byte) time.get(Calendar.DAY_OF_MONTH),
                        (byte) time.get(Calendar.HOUR_OF_DAY), (byte) time.get(Calendar.MINUTE)}});
        setInRange(true);
    }

    /** Clears the meter's memory: its next result is number 1 again. */
    public synchronized void clearMemory() {
        results.clear();
    }

    private static UUID uuid(String field) {
        return GattDevice.uuid(CLIENT, field);
    }

    @Override
    protected List<BluetoothGattService> services() {
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        return Arrays.asList(service(uuid("serviceUuid"),
                characteristic(uuid("commandUuid"), notify, null),
                characteristic(uuid("statusUuid"), notify, null),
                characteristic(uuid("controlUuid"), notify | write, null),
                characteristic(uuid("seqUuid"), notify | write, null)));
    }

    @Override
    protected synchronized void onSubscribed(UUID characteristic) {
        if (characteristic.equals(uuid("seqUuid"))) {
            send(characteristic, new byte[] {(byte) results.size(), (byte) (results.size() >> 8)});
        }
    }

    @Override
    protected synchronized void onWrite(UUID characteristic, byte[] value) {
        if (characteristic.equals(uuid("seqUuid"))) {
            int n = (value[0] & 0xFF) | (value[1] & 0xFF) << 8;
            if (n < 1 || n > results.size()) {
                send(uuid("statusUuid"), new byte[] {6});
                return;
            }
            send(uuid("statusUuid"), new byte[] {1});
            send(uuid("commandUuid"), results.get(n - 1)[0]);
            send(uuid("commandUuid"), results.get(n - 1)[1]);
        } else if (characteristic.equals(uuid("controlUuid"))) {
            setInRange(false);
            disconnect();
        }
    }
}
