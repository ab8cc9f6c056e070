package com.belsato.host.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for a Bluetooth LE blood glucose meter (Glucose profile): the glucose service with
 * the measurement (notify), record access control point (write, indicate) and feature (read)
 * characteristics. The meter numbers its records from 1. On "report stored records" (all, or
 * sequence number at least n) it notifies the matching records (sequence number, base time,
 * concentration in kg/L as SFLOAT, capillary whole blood) and then indicates the response code
 * (success, or no records found). It is in range from a new record until the link drops. UUIDs are
 * the hub's own (BaseGattClient's fields).
 */
public class GlucoseMeter extends GattDevice {

    private static final String CLIENT = "com.belsato.vh.ble.BloodGlucoseGattClient";

    private final List<byte[]> records = new ArrayList<>();
    private final List<GattDevice.Extra> extras = new ArrayList<>();
    private boolean dropAfterRecord;
    private boolean interrupted;

    public GlucoseMeter(String address) {
        super(address);
    }

    /** The link drops after the next record sent (the meter leaves mid-transfer, and stays near). */
    public synchronized void dropAfterNextRecord() {
        dropAfterRecord = true;
    }

    /** A further service the meter serves (a maker's own). */
    public GlucoseMeter serve(GattDevice.Extra extra) {
        extras.add(extra);
        return this;
    }

    /** Stores a record of the given concentration (mg/dL) taken at the given time. */
    public synchronized void measure(int mgPerDl, Calendar time) {
        int seq = records.size() + 1;
        int year = time.get(Calendar.YEAR);
        records.add(new byte[] {
                0x02, // concentration and type-sample location present, kg/L
                (byte) seq, (byte) (seq >> 8),
                (byte) year, (byte) (year >> 8), (byte) (time.get(Calendar.MONTH) + 1),
                (byte) time.get(Calendar.DAY_OF_MONTH), (byte) time.get(Calendar.HOUR_OF_DAY),
                (byte) time.get(Calendar.MINUTE), (byte) time.get(Calendar.SECOND),
                (byte) mgPerDl, (byte) (0xB0 | ((mgPerDl >> 8) & 0x0F)), // mantissa mg/dL, exponent -5: kg/L
                0x11}); // capillary whole blood, finger
        setInRange(true);
    }

    @Override
    protected List<BluetoothGattService> services() {
        List<BluetoothGattService> services = new ArrayList<>(Arrays.asList(service(GattDevice.uuid(CLIENT, "glucoseServiceUuid"),
                characteristic(GattDevice.uuid(CLIENT, "measurementUuid"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, null),
                characteristic(GattDevice.uuid(CLIENT, "recordAccessControlPointUuid"),
                        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE, null),
                characteristic(GattDevice.uuid(CLIENT, "featureUuid"), BluetoothGattCharacteristic.PROPERTY_READ, new byte[] {0, 0}))));
        for (GattDevice.Extra extra : extras) {
            services.add(extra.service());
        }
        return services;
    }

    @Override
    protected synchronized void onWrite(UUID characteristic, byte[] value) {
        for (GattDevice.Extra extra : extras) {
            extra.onWrite(this, characteristic, value);
        }
        UUID racp = GattDevice.uuid(CLIENT, "recordAccessControlPointUuid");
        if (!characteristic.equals(racp) || value[0] != 1) {
            return;
        }
        // operator 1: all records; operator 3 with filter 1: sequence number at least n
        int from = value[1] == 3 ? (value[3] & 0xFF) | (value[4] & 0xFF) << 8 : 1;
        boolean any = false;
        for (byte[] record : records) {
            if (((record[1] & 0xFF) | (record[2] & 0xFF) << 8) >= from) {
                send(GattDevice.uuid(CLIENT, "measurementUuid"), record);
                any = true;
                if (dropAfterRecord) {
                    dropAfterRecord = false;
                    interrupted = true;
                    disconnect();
                    return;
                }
            }
        }
        send(racp, new byte[] {6, 0, 1, (byte) (any ? 1 : 6)});
        interrupted = false;
    }

    @Override
    protected void onSubscribed(UUID characteristic) {
        for (GattDevice.Extra extra : extras) {
            extra.onSubscribed(this, characteristic);
        }
    }

    @Override
    protected synchronized void onDisconnected() {
        setInRange(interrupted);
    }
}
