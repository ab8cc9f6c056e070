package com.belsato.host.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for a Striiv activity tracker (Touch or Savvy): one service with a notify and a write
 * characteristic. It answers the device info request (0x86) with its info in packets of 20 bytes
 * (first 0x86 with the three-byte total length and 15 bytes, then 0x06 with 16 bytes each),
 * "enable streaming" (0x81 0x80) with a streaming packet (0x07, today's steps as four big-endian
 * bytes, padded to 19), and drops the link when the hub turns streaming off (0x81 0x00 0x00 0x80).
 * It stays in range. UUIDs are the hub's own (the client class's fields, named by the caller).
 */
public class StriivBand extends GattDevice {

    private final String client;
    private final String notifyField;
    private final String writeField;
    private final byte[] info;
    private volatile int stepsToday;

    public StriivBand(String address, String client, String notifyField, String writeField, byte[] info) {
        super(address);
        this.client = client;
        this.notifyField = notifyField;
        this.writeField = writeField;
        this.info = info;
        setInRange(true);
    }

    public void walk(int steps) {
        stepsToday += steps;
    }

    @Override
    protected List<BluetoothGattService> services() {
        return Arrays.asList(service(GattDevice.uuid(client, "SERVICE_UUID"),
                characteristic(GattDevice.uuid(client, notifyField), BluetoothGattCharacteristic.PROPERTY_NOTIFY, null),
                characteristic(GattDevice.uuid(client, writeField), BluetoothGattCharacteristic.PROPERTY_WRITE, null)));
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        UUID notify = GattDevice.uuid(client, notifyField);
        if ((value[0] & 0xFF) == 0x86) {
            for (int sent = 0; sent < info.length; ) {
                byte[] packet = new byte[20];
                int header = sent == 0 ? 5 : 4;
                packet[0] = (byte) (sent == 0 ? 0x86 : 0x06);
                if (sent == 0) {
                    packet[2] = (byte) (info.length >> 16);
                    packet[3] = (byte) (info.length >> 8);
                    packet[4] = (byte) info.length;
                }
                int n = Math.min(20 - header, info.length - sent);
                System.arraycopy(info, sent, packet, header, n);
                sent += n;
                send(notify, packet);
            }
        } else if ((value[0] & 0xFF) == 0x81 && (value[1] & 0xFF) == 0x80) {
            byte[] streaming = new byte[20];
            streaming[0] = 0x07;
            streaming[1] = (byte) (stepsToday >> 24);
            streaming[2] = (byte) (stepsToday >> 16);
            streaming[3] = (byte) (stepsToday >> 8);
            streaming[4] = (byte) stepsToday;
            send(notify, streaming);
        } else if ((value[0] & 0xFF) == 0x81 && (value[3] & 0xFF) == 0x80) {
            disconnect();
        }
    }
}
