// Stand-in for a Vitalograph peak flow meter in remote mode, the classic Bluetooth device the hub
// polls as a slave. It speaks the packet protocol of com.belsato.vitalograph.protocol: packets
// STX (02), sequence, 'V', a two-letter command, payload, ETX (03), then the XOR of all bytes
// before it; single-byte ACK (06) / NAK (15). Each request is acknowledged; DI is answered with the
// model identifier, GB with the battery level, ID with the device id, VM with the memory packets
// it is given (for a model that reads past the first packet, an end packet follows, whose bytes
// from index 15 to the third-last are '*'), ST and XR with the ACK alone. A reply the hub NAKs is sent again.
package com.belsato.host.classic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class PeakFlowMeter extends ClassicDevice {

    private final char model;
    private final byte[][] memory;
    public String battery = "3";
    public String deviceId = "0042";
    /** Replies sent with a wrong checksum before the right one. */
    public int badReplies = 0;
    /** The set-time payload the hub sent last, or null. */
    public volatile String timeSet;

    /** model: 'D' (one memory packet), 'C' or 'F' (memory packets then an end packet). */
    public PeakFlowMeter(char model, byte[]... memory) {
        this.model = model;
        this.memory = memory;
    }

    @Override
    protected void serve() throws IOException {
        while (true) {
            byte[] request = readPacket();
            String command = new String(request, 3, 2, "US-ASCII");
            send(bytes(0x06));
            switch (command) {
                case "DI":
                    reply(command, new byte[]{(byte) model});
                    break;
                case "GB":
                    reply(command, battery.getBytes("US-ASCII"));
                    break;
                case "ID":
                    reply(command, deviceId.getBytes("US-ASCII"));
                    break;
                case "VM":
                    for (byte[] m : memory) {
                        reply(command, m);
                    }
                    if (model != 'D') {
                        reply(command, "0000000000******".getBytes("US-ASCII"));
                    }
                    break;
                case "ST":
                    timeSet = new String(request, 5, request.length - 7, "US-ASCII");
                    break;
                default:
                    break;
            }
        }
    }

    private byte[] readPacket() throws IOException {
        while ((read(1)[0] & 0xff) != 0x02) {
            // skip to STX
        }
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(0x02);
        p.write(readUntil(0x03));
        p.write(read(1));
        return p.toByteArray();
    }

    private void reply(String command, byte[] payload) throws IOException {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(bytes(0x02, 0x01, 'V', command.charAt(0), command.charAt(1)));
        p.write(payload);
        p.write(0x03);
        byte x = 0;
        for (byte b : p.toByteArray()) {
            x ^= b;
        }
        p.write(x);
        byte[] packet = p.toByteArray();
        while (true) {
            if (badReplies > 0) {
                badReplies--;
                packet[packet.length - 1] ^= 0x55;
                send(packet);
                packet[packet.length - 1] ^= 0x55;
            } else {
                send(packet);
            }
            if ((read(1)[0] & 0xff) == 0x06) {
                return;
            }
        }
    }
}
