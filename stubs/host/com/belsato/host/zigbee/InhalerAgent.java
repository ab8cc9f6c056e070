// Stand-in for the Zigbee inhaler: an IEEE 11073-20601 agent with a PM-store that holds stored
// doses. It associates, answers the manager's GETs and PM-store actions, sends its one segment
// (one 16-byte entry per dose: 8-byte relative time in microseconds, 8 bytes of dose data) and
// answers the release. abortAfterAssociation makes it abort instead of answering the first GET;
// segmentPerDose puts each dose in a segment of its own, and entryHeader is the entry map's
// header flag (0x8000: the 8 time bytes are an absolute time).
package com.belsato.host.zigbee;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class InhalerAgent implements ZigbeeModule.Device {
    private final short address;
    private final long deviceTimeMicros;
    private final long[] doseTimesMicros;
    private final byte[][] doses;
    public boolean abortAfterAssociation;
    public boolean segmentPerDose;
    public int entryHeader = 0x2000;
    /** Every APDU the manager sent, in order. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();

    /** doseTimesMicros[i] is when doses[i] (8 bytes) was taken, on the device's clock. */
    public InhalerAgent(short address, long deviceTimeMicros, long[] doseTimesMicros, byte[][] doses) {
        this.address = address;
        this.deviceTimeMicros = deviceTimeMicros;
        this.doseTimesMicros = doseTimesMicros;
        this.doses = doses;
    }

    /** AARQ: 20601 protocol, MDER, agent, system id, configuration 0x4000. */
    public void associate(ZigbeeModule module) {
        module.send(address, aarq());
    }

    public static byte[] aarq() {
        return apdu(0xE200, w -> {
            w.writeInt(0x80000000); // association version
            w.writeShort(1);
            w.writeShort(42);
            w.writeShort(0x5079);
            w.writeShort(38);
            w.writeInt(0x80000000); // protocol version
            w.writeShort(0xA000); // MDER and others
            w.writeInt(0x80000000); // nomenclature version
            w.writeInt(0); // functional units
            w.writeInt(0x00800000); // agent
            w.writeShort(8);
            w.writeLong(0x1122334455667788L);
            w.writeShort(0x4000); // extended configuration
            w.writeInt(0x00010100); // data request mode
            w.writeInt(0); // options
        });
    }

    @Override
    public void onApdu(ZigbeeModule module, byte[] apdu) {
        received.add(apdu);
        int choice = u16(apdu, 0);
        if (choice == 0xE400) {
            module.send(address, new byte[] { (byte) 0xE5, 0, 0, 2, 0, 0 });
            return;
        }
        if (choice != 0xE700) {
            return;
        }
        int invokeId = u16(apdu, 6);
        int dataChoice = u16(apdu, 8);
        int handle = u16(apdu, 12);
        if (abortAfterAssociation) {
            module.send(address, new byte[] { (byte) 0xE6, 0, 0, 2, 0, 0 });
        } else if (dataChoice == 0x0103 && handle == 0) {
            // MDS: system id, relative time (hi-res), battery
            module.send(address, data(invokeId, 0x0203, w -> {
                w.writeShort(0);
                attributes(w, new int[] { 0x0984, 0x09E8, 0x099C },
                        new byte[][] { longBytes(0x1122334455667788L), longBytes(deviceTimeMicros), { 0, 80 } });
            }));
        } else if (dataChoice == 0x0103) {
            // PM-store: one segment
            module.send(address, data(invokeId, 0x0203, w -> {
                w.writeShort(handle);
                attributes(w, new int[] { 0x0951 }, new byte[][] { { 0, 1 } });
            }));
        } else if (dataChoice == 0x0107 && u16(apdu, 14) == 0x0C0D) {
            module.send(address, data(invokeId, 0x0207, w -> {
                w.writeShort(handle);
                w.writeShort(0x0C0D);
                w.write(octets(s -> {
                    ByteArrayOutputStream infos = new ByteArrayOutputStream();
                    int segments = segmentPerDose ? doses.length : 1;
                    for (int n = 0; n < segments; n++) {
                        infos.write(segmentInfo(n));
                    }
                    s.writeShort(segments);
                    s.write(lengthOf(infos.toByteArray()));
                    s.write(infos.toByteArray());
                }));
            }));
        } else if (dataChoice == 0x0107 && u16(apdu, 14) == 0x0C1C) {
            int segment = u16(apdu, 18);
            int first = segmentPerDose ? segment : 0;
            int count = segmentPerDose ? 1 : doses.length;
            module.send(address, data(invokeId, 0x0207, w -> {
                w.writeShort(handle);
                w.writeShort(0x0C1C);
                w.writeShort(4);
                w.writeShort(segment);
                w.writeShort(0); // transfer started
            }));
            module.send(address, data(0x0042, 0x0101, w -> {
                w.writeShort(handle);
                w.writeInt(0xFFFFFFFF);
                w.writeShort(0x0D21);
                w.write(octets(e -> {
                    e.writeShort(segment);
                    e.writeInt(0); // first entry
                    e.writeInt(count);
                    e.writeShort(0xC000); // first and last part
                    e.writeShort(count * 16);
                    for (int i = first; i < first + count; i++) {
                        e.writeLong(doseTimesMicros[i]);
                        e.write(doses[i]);
                    }
                }));
            }));
        }
    }

    /** A segment: its instance count, entry map (8-byte time + one 8-byte value) and id. */
    private byte[] segmentInfo(int segment) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream w = new DataOutputStream(b);
        w.writeShort(segment); // segment instance
        byte[] map = octets(m -> {
            m.writeShort(entryHeader); // the time in each entry
            m.writeShort(1);
            m.writeShort(16);
            m.writeShort(6); // numeric metric
            m.writeShort(2); // SCADA
            m.writeShort(0x4A04);
            m.writeShort(1); // handle
            m.writeShort(1);
            m.writeShort(4);
            m.writeShort(0x0A56);
            m.writeShort(8);
        });
        attributes(w, new int[] { 0x0922, 0x0A4E, 0x097B },
                new byte[][] { { 0, 1 }, java.util.Arrays.copyOfRange(map, 2, map.length), { 0, 0, 0, 1 } });
        return b.toByteArray();
    }

    interface Body {
        void write(DataOutputStream w) throws IOException;
    }

    private static void attributes(DataOutputStream w, int[] ids, byte[][] values) throws IOException {
        int length = 0;
        for (byte[] v : values) length += 4 + v.length;
        w.writeShort(ids.length);
        w.writeShort(length);
        for (int i = 0; i < ids.length; i++) {
            w.writeShort(ids[i]);
            w.writeShort(values[i].length);
            w.write(values[i]);
        }
    }

    /** A length-prefixed octet string. */
    private static byte[] octets(Body body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        body.write(new DataOutputStream(b));
        byte[] content = b.toByteArray();
        byte[] out = new byte[2 + content.length];
        out[0] = (byte) (content.length >> 8);
        out[1] = (byte) content.length;
        System.arraycopy(content, 0, out, 2, content.length);
        return out;
    }

    private static byte[] lengthOf(byte[] b) {
        return new byte[] { (byte) (b.length >> 8), (byte) b.length };
    }

    /** A presentation APDU holding one data APDU. */
    static byte[] data(int invokeId, int choice, Body body) {
        return apdu(0xE700, w -> w.write(octets(d -> {
            d.writeShort(invokeId);
            d.writeShort(choice);
            d.write(octets(body));
        })));
    }

    static byte[] apdu(int choice, Body body) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream w = new DataOutputStream(b);
            w.writeShort(choice);
            w.write(octets(body));
            return b.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] longBytes(long v) {
        return java.nio.ByteBuffer.allocate(8).putLong(v).array();
    }

    static int u16(byte[] b, int at) {
        return b.length < at + 2 ? -1 : (b[at] & 0xFF) << 8 | (b[at + 1] & 0xFF);
    }
}
