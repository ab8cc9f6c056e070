package com.belsato.host.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.belsato.vh.host.HubHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for a Bluetooth LE blood pressure monitor (Blood Pressure profile). It serves the
 * blood pressure service with the measurement characteristic (indicate) and the feature
 * characteristic (read), and the current time service. When the hub subscribes to measurements,
 * the cuff indicates each stored reading (flags, systolic, diastolic and mean pressure as SFLOAT
 * mmHg, time stamp, pulse rate) and then drops the link. It is in range only while it holds
 * readings. UUIDs are the hub's own (BloodPressureGattClient's fields).
 * <p>
 * As a {@link HubHost.Part}: hub.ble.cuff.address, hub.ble.cuff.readings
 * ("systolic/diastolic/pulse,...").
 */
public class BloodPressureCuff extends GattDevice implements HubHost.Part {

    private static final String CLIENT = "com.belsato.vh.ble.BloodPressureGattClient";

    private final List<byte[]> readings = new ArrayList<>();

    public BloodPressureCuff() {
        this("00:11:22:33:44:55");
    }

    public BloodPressureCuff(String address) {
        super(address);
    }

    @Override
    public void attach(HubHost host) {
        BloodPressureCuff cuff = new BloodPressureCuff(host.input().getProperty("hub.ble.cuff.address", address));
        cuff.attach(host.app());
        for (String reading : host.input().getProperty("hub.ble.cuff.readings", "").split(",")) {
            if (!reading.trim().isEmpty()) {
                int[] v = Arrays.stream(reading.trim().split("/")).mapToInt(Integer::parseInt).toArray();
                cuff.measure(v[0], v[1], v[2], Calendar.getInstance());
            }
        }
    }

    /** Stores a reading taken at the given time; the cuff then comes in range. */
    public synchronized void measure(int systolic, int diastolic, int pulse, Calendar time) {
        int mean = diastolic + (systolic - diastolic) / 3;
        int year = time.get(Calendar.YEAR);
        readings.add(new byte[] {
                0x06, // mmHg, time stamp present, pulse rate present
                (byte) systolic, (byte) (systolic >> 8), (byte) diastolic, (byte) (diastolic >> 8),
                (byte) mean, (byte) (mean >> 8),
                (byte) year, (byte) (year >> 8), (byte) (time.get(Calendar.MONTH) + 1),
                (byte) time.get(Calendar.DAY_OF_MONTH), (byte) time.get(Calendar.HOUR_OF_DAY),
                (byte) time.get(Calendar.MINUTE), (byte) time.get(Calendar.SECOND),
                (byte) pulse, (byte) (pulse >> 8)});
        setInRange(true);
    }

    @Override
    protected List<BluetoothGattService> services() {
        return Arrays.asList(
                service(GattDevice.uuid(CLIENT, "uuidB"),
                        characteristic(GattDevice.uuid(CLIENT, "uuidC"), BluetoothGattCharacteristic.PROPERTY_INDICATE, null),
                        characteristic(GattDevice.uuid(CLIENT, "uuidD"), BluetoothGattCharacteristic.PROPERTY_READ, new byte[] {0, 0})),
                service(GattDevice.uuid(CLIENT, "uuidM"),
                        characteristic(GattDevice.uuid(CLIENT, "uuidN"), BluetoothGattCharacteristic.PROPERTY_WRITE, null)));
    }

    @Override
    protected synchronized void onSubscribed(UUID characteristic) {
        if (characteristic.equals(GattDevice.uuid(CLIENT, "uuidC"))) {
            for (byte[] reading : readings) {
                send(characteristic, reading);
            }
            readings.clear();
            setInRange(false);
            disconnect();
        }
    }
}
