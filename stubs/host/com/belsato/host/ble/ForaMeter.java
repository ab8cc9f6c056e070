package com.belsato.host.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for a Fora meter with a record memory (IR20 thermometer, Test-N-Go glucose meter and
 * scale): one service with one characteristic (notify, write) for 8-byte frames 0x51, command,
 * four data bytes, end byte (0xA3 from the hub, 0xA5 from the meter), checksum (sum of the bytes
 * before). Once subscribed the meter announces itself (0x01 0x00); it answers the serial number
 * halves (0x27, 0x28), the model (0x24), the record count (0x2B), each record's time (0x25) and
 * value (0x26), newest first, or the whole record in 34 bytes for the scale's 7-byte request
 * (0x71: 0x51 0x71, time, value, zeros, 0xA5, checksum, in two notifications), echoes a time
 * setting (0x33) and acknowledges power-off (0x50). It is in range from a new record until the
 * link drops. UUIDs are the hub's own (the client's fields).
 */
public class ForaMeter extends GattDevice {

    private final String client;
    private final int model;
    private final List<byte[][]> records = new ArrayList<>();

    public ForaMeter(String address, String client, int model) {
        super(address);
        this.client = client;
        this.model = model;
    }

    /** A record: its time (minutes since 2000) and its value (e.g. 0.1 °C or mg/dL). */
    public synchronized void record(int minutesSince2000, int value) {
        records.add(0, new byte[][] {
                {(byte) minutesSince2000, (byte) (minutesSince2000 >> 8), (byte) (minutesSince2000 >> 16), (byte) (minutesSince2000 >> 24)},
                {(byte) value, (byte) (value >> 8), 0, 0}});
        setInRange(true);
    }

    private UUID characteristic() {
        return GattDevice.uuid(client, "characteristicUuid");
    }

    @Override
    protected List<BluetoothGattService> services() {
        return Arrays.asList(service(GattDevice.uuid(client, "serviceUuid"), characteristic(characteristic(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE, null)));
    }

    private void reply(int command, byte[] data) {
        byte[] frame = {0x51, (byte) command, data[0], data[1], data[2], data[3], (byte) 0xA5, 0};
        for (int i = 0; i < 7; i++) {
            frame[7] += frame[i];
        }
        send(characteristic(), frame);
    }

    @Override
    protected void onSubscribed(UUID characteristic) {
        send(characteristic, new byte[] {1, 0, 0, 0, 0, 0, 0, 0});
    }

    @Override
    protected synchronized void onWrite(UUID characteristic, byte[] value) {
        if (value.length == 7 && value[0] == 0x51 && value[1] == 0x71) {
            byte[][] record = records.get((value[3] & 0xFF) | (value[4] & 0xFF) << 8);
            byte[] whole = new byte[34];
            whole[0] = 0x51;
            whole[1] = 0x71;
            System.arraycopy(record[0], 0, whole, 2, 4);
            System.arraycopy(record[1], 0, whole, 6, 4);
            whole[32] = (byte) 0xA5;
            for (int i = 0; i < 33; i++) {
                whole[33] += whole[i];
            }
            send(characteristic(), Arrays.copyOfRange(whole, 0, 20));
            send(characteristic(), Arrays.copyOfRange(whole, 20, 34));
            return;
        }
        if (value.length != 8 || value[0] != 0x51) {
            return;
        }
        int index = (value[2] & 0xFF) | (value[3] & 0xFF) << 8;
        switch (value[1]) {
            case 0x27:
            case 0x28:
                reply(value[1], new byte[] {0x12, 0x34, 0x56, 0x78});
                break;
            case 0x24:
                reply(value[1], new byte[] {(byte) model, (byte) (model >> 8), 0, 0});
                break;
            case 0x2B:
                reply(value[1], new byte[] {(byte) records.size(), (byte) (records.size() >> 8), 0, 0});
                break;
            case 0x25:
            case 0x26:
                reply(value[1], records.get(index)[value[1] == 0x25 ? 0 : 1]);
                break;
            case 0x33:
                reply(value[1], Arrays.copyOfRange(value, 2, 6));
                break;
            case 0x50:
                reply(value[1], new byte[4]);
                setInRange(false);
                break;
            default:
                break;
        }
    }
}
