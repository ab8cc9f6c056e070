package com.belsato.host.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for a Propeller inhaler sensor: one service with a count characteristic (notify) and
 * a data characteristic (read, write). It notifies how many events it holds (two bytes,
 * big-endian); the hub reads the oldest event (14 bytes: event number, time in seconds since 2000,
 * duration in ms, all big-endian, zero padded) and writes it back, which removes it, and the
 * sensor notifies the new count, down to 0. It is in range while it holds events. UUIDs are the
 * hub's own (PropellerGenericGattClient's fields).
 */
public class PropellerSensor extends GattDevice {

    private static final String CLIENT = "com.belsato.vh.md.propellerhealth.PropellerGenericGattClient";
    private static final String SQUID = "com.belsato.vh.md.propellerhealth.PropellerSquidSunfishGattClient";

    private final List<byte[]> events = new ArrayList<>();
    private final boolean squid;
    private int number;

    public PropellerSensor(String address) {
        this(address, false);
    }

    /**
     * A Squid or Sunfish sensor also serves an ack characteristic (read, 8 bytes) beside the data,
     * and a second service with a write characteristic; it drops the link once it is empty.
     */
    public PropellerSensor(String address, boolean squid) {
        super(address);
        this.squid = squid;
    }

    /** An actuation at the given time (seconds since 2000) lasting the given ms. */
    public synchronized void actuate(int secondsSince2000, int durationMs) {
        number++;
        events.add(new byte[] {(byte) (number >> 8), (byte) number,
                (byte) (secondsSince2000 >> 24), (byte) (secondsSince2000 >> 16), (byte) (secondsSince2000 >> 8), (byte) secondsSince2000,
                (byte) (durationMs >> 8), (byte) durationMs, 0, 0, 0, 0, 0, 0});
        setInRange(true);
    }

    private static UUID uuid(String field) {
        return GattDevice.uuid(CLIENT, field);
    }

    @Override
    protected List<BluetoothGattService> services() {
        BluetoothGattService service = service(uuid("serviceUuid"),
                characteristic(uuid("countUuid"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, null),
                characteristic(uuid("dataUuid"), BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                        new byte[14]));
        if (!squid) {
            return Arrays.asList(service);
        }
        service.addCharacteristic(characteristic(GattDevice.uuid(SQUID, "ACK_CHARACTERISTIC_UUID"),
                BluetoothGattCharacteristic.PROPERTY_READ, new byte[] {1, 0, 0, 0, 0, 0, 0, 0}));
        return Arrays.asList(service, service(GattDevice.uuid(SQUID, "SERVICE_UUID"),
                characteristic(GattDevice.uuid(SQUID, "WRITE_CHARACTERISTIC_UUID"), BluetoothGattCharacteristic.PROPERTY_WRITE, null)));
    }

    private void count() {
        if (!events.isEmpty()) {
            setValue(uuid("dataUuid"), events.get(0));
        }
        send(uuid("countUuid"), new byte[] {(byte) (events.size() >> 8), (byte) events.size()});
        if (squid && events.isEmpty()) {
            disconnect();
        }
    }

    @Override
    protected synchronized void onSubscribed(UUID characteristic) {
        if (characteristic.equals(uuid("countUuid"))) {
            count();
        }
    }

    @Override
    protected synchronized void onWrite(UUID characteristic, byte[] value) {
        if (characteristic.equals(uuid("dataUuid")) && !events.isEmpty() && Arrays.equals(value, events.get(0))) {
            events.remove(0);
            count();
        }
    }

    @Override
    protected synchronized void onDisconnected() {
        setInRange(!events.isEmpty());
    }
}
