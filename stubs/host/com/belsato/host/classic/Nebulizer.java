// Stand-in for the PARI eFlow nebulizer, a classic Bluetooth device that connects to the hub
// (master) and sends one therapy record. As PariEflowDiscreteReadingsAdapter reads it: 31 (record
// follows), then 3B, the record text it is given (9 or 10 characters), ETX 03, the CRC-16 (A001,
// from 0) of 01 31 and everything up to the ETX as five decimal digits, and EOT 04. The hub
// answers ACK or NAK (06/15 01 30 04); the nebulizer replies with three bytes and takes the time
// frame the hub then sends (01 35 02, time text, 03, CRC text, 04).
package com.belsato.host.classic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class Nebulizer extends ClassicDevice {

    private final String record;
    public boolean badCrc;
    /** The hub's answer to the record (06 or 15), 0 before it came. */
    public volatile int answer;
    /** The time frame the hub sent, or null. */
    public volatile byte[] timeFrame;

    public Nebulizer(String record) {
        this.record = record;
    }

    @Override
    protected void serve() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(0x3B);
        body.write(record.getBytes("US-ASCII"));
        body.write(0x03);
        ByteArrayOutputStream crcd = new ByteArrayOutputStream();
        crcd.write(bytes(0x01, 0x31));
        crcd.write(body.toByteArray());
        String crc = String.valueOf(crc(crcd.toByteArray()));
        if (crc.length() != 5) {
            throw new IllegalArgumentException("record text whose CRC has five digits needed: " + record);
        }
        byte[] text = crc.getBytes("US-ASCII");
        if (badCrc) {
            text[4] = (byte) (text[4] == '0' ? '1' : '0');
        }
        body.write(text);
        body.write(0x04);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x31);
        out.write(body.toByteArray());
        send(out.toByteArray());
        answer = read(4)[0] & 0xff;
        send(bytes(0x06, 0x01, 0x04));
        timeFrame = readUntil(0x04);
    }

    /** The adapter's CRC: polynomial A001 from 0, bits taken from each (signed) byte shifted right. */
    static int crc(byte[] data) {
        int crc = 0;
        for (byte value : data) {
            byte b = value;
            for (int bit = 0; bit < 8; bit++) {
                if (((b ^ (byte) crc) & 1) != 0) {
                    crc = crc >> 1 ^ 0xA001;
                } else {
                    crc >>= 1;
                }
                b >>= 1;
            }
        }
        return crc;
    }
}
