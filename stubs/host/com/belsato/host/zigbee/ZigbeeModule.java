// Stand-in for the Zigbee radio module on the SD/IO card: speaks its serial frame protocol
// (FE, length, command type, command id, data, XOR check) with the hub, and carries the 11073
// APDUs of the devices that joined it (5-byte header: 0x11, sequence, 0, length LE).
package com.belsato.host.zigbee;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class ZigbeeModule {

    /** A device on the air. */
    public interface Device {
        void onApdu(ZigbeeModule module, byte[] apdu);
    }

    private final BlockingQueue<byte[]> toHub = new LinkedBlockingQueue<>();
    private final Map<Short, Device> devices = new ConcurrentHashMap<>();
    private volatile boolean registered;
    private byte sequence;

    public void join(short address, Device device) {
        devices.put(address, device);
    }

    /** True once the hub has registered its endpoint. */
    public boolean isRegistered() {
        return registered;
    }

    /** A device's APDU to the hub, as an incoming-message frame. */
    public void send(short from, byte[] apdu) {
        sendRaw(incoming(from, apdu));
    }

    public byte[] incoming(short from, byte[] apdu) {
        byte[] payload = new byte[5 + apdu.length];
        payload[0] = 0x11;
        payload[1] = sequence++;
        payload[3] = (byte) apdu.length;
        payload[4] = (byte) (apdu.length >> 8);
        System.arraycopy(apdu, 0, payload, 5, apdu.length);
        byte[] data = new byte[17 + payload.length];
        data[2] = 0x14; // cluster 0x0614
        data[3] = 0x06;
        data[4] = (byte) from;
        data[5] = (byte) (from >> 8);
        data[6] = 8; // source endpoint
        data[7] = 8; // destination endpoint
        data[16] = (byte) payload.length;
        System.arraycopy(payload, 0, data, 17, payload.length);
        return frame(0x44, 0x81, data);
    }

    /** Bytes to the hub as they are. */
    public void sendRaw(byte[] bytes) {
        toHub.add(bytes);
    }

    /** A frame from the hub (one per UART write). */
    void fromHub(byte[] bytes) {
        if (bytes.length < 5 || (bytes[0] & 0xFF) != 0xFE) {
            return;
        }
        int type = bytes[2] & 0xFF;
        int id = bytes[3] & 0xFF;
        byte[] data = Arrays.copyOfRange(bytes, 4, 4 + (bytes[1] & 0xFF));
        if (type == 0x24 && id == 0x00) {
            registered = true;
            sendRaw(frame(0x64, 0x00, new byte[] { 0 }));
        } else if (type == 0x24 && id == 0x01) {
            sendRaw(frame(0x64, 0x01, new byte[] { 0 }));
            sendRaw(frame(0x44, 0x80, new byte[] { 0, data[2], data[6] }));
            short destination = (short) ((data[0] & 0xFF) | (data[1] & 0xFF) << 8);
            byte[] payload = Arrays.copyOfRange(data, 10, 10 + (data[9] & 0xFF));
            Device device = devices.get(destination);
            if (device != null && payload.length >= 5) {
                device.onApdu(this, Arrays.copyOfRange(payload, 5, payload.length));
            }
        }
    }

    /** What the hub reads in one poll (waits a little when there is nothing). */
    byte[] toHub(int max) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] first = toHub.poll(10, TimeUnit.MILLISECONDS);
            if (first != null) {
                out.write(first, 0, first.length);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return out.toByteArray().length <= max ? out.toByteArray() : Arrays.copyOf(out.toByteArray(), max);
    }

    static byte[] frame(int type, int id, byte[] data) {
        byte[] f = new byte[5 + data.length];
        f[0] = (byte) 0xFE;
        f[1] = (byte) data.length;
        f[2] = (byte) type;
        f[3] = (byte) id;
        System.arraycopy(data, 0, f, 4, data.length);
        int check = f[1] ^ f[2] ^ f[3];
        for (byte b : data) {
            check ^= b;
        }
        f[f.length - 1] = (byte) check;
        return f;
    }
}
