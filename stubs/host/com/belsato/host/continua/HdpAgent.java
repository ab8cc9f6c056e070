// Stand-in for a Continua (IEEE 11073-20601) agent on a Bluetooth HDP channel: a blood-pressure
// monitor or a weight scale that associates with configuration 0x4000 (sending its configuration
// when the manager does not know it), sends one confirmed fixed scan report with the values it is
// given, then releases (or drops the channel, with dropAfterMeasurement).
package com.belsato.host.continua;

import com.lampreynetworks.ahd.oxp.transport.androidhdp.AndroidHdpAdapter;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HdpAgent {
    private final String address;
    private final int dataType;
    private final byte[] config;
    private final byte[] measurement;
    public boolean dropAfterMeasurement;
    /** Every APDU the manager sent, in order. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();
    private OutputStream toManager;

    private HdpAgent(String address, int dataType, byte[] config, byte[] measurement) {
        this.address = address;
        this.dataType = dataType;
        this.config = config;
        this.measurement = measurement;
    }

    /** Systolic, diastolic, mean (mmHg) and pulse (bpm) at time (BCD yyyy mm dd hh mm ss). */
    public static HdpAgent bloodPressure(String address, int sys, int dia, int mean, int pulse, int[] time) {
        byte[] config = bytes(w -> {
            w.writeShort(0x4000);
            w.writeShort(2);
            w.write(length(bytes(o -> {
                metric(o, 1, 0x4A04, 0x0F20, new int[] { 0x0A75, 10, 0x0990, 8 });
                metric(o, 2, 0x482A, 0x0AA0, new int[] { 0x0A4C, 2, 0x0990, 8 });
            })));
        });
        byte[] report = scan(bytes(o -> {
            o.writeShort(1);
            o.writeShort(18);
            o.writeShort(3);
            o.writeShort(6);
            o.writeShort(sys);
            o.writeShort(dia);
            o.writeShort(mean);
            time(o, time);
            o.writeShort(2);
            o.writeShort(10);
            o.writeShort(pulse);
            time(o, time);
        }), 2);
        return new HdpAgent(address, 0x1007, config, report);
    }

    /** Body weight in tenths of a kilogram at time. */
    public static HdpAgent weightScale(String address, int decigrams, int[] time) {
        byte[] config = bytes(w -> {
            w.writeShort(0x4000);
            w.writeShort(1);
            w.write(length(bytes(o -> metric(o, 1, 0xE140, 0x06C3, new int[] { 0x0A56, 4, 0x0990, 8 }))));
        });
        byte[] report = scan(bytes(o -> {
            o.writeShort(1);
            o.writeShort(12);
            o.writeInt(0xFF000000 | decigrams); // FLOAT, exponent -1
            time(o, time);
        }), 1);
        return new HdpAgent(address, 0x100F, config, report);
    }

    /** Opens the agent's data channel at the manager's HDP sink; false when the sink refuses it. */
    public boolean connect(AndroidHdpAdapter sink) throws IOException {
        Pipe up = Pipe.open();
        Pipe down = Pipe.open();
        toManager = Channels.newOutputStream(up.sink());
        final DataInputStream fromManager = new DataInputStream(Channels.newInputStream(down.source()));
        final OutputStream managerOut = Channels.newOutputStream(down.sink());
        if (!sink.connectChannel(address, dataType, Channels.newInputStream(up.source()), managerOut)) {
            return false;
        }
        new Thread("agent " + address) {
            @Override
            public void run() {
                try {
                    while (true) {
                        int choice = fromManager.readUnsignedShort();
                        byte[] body = new byte[fromManager.readUnsignedShort()];
                        fromManager.readFully(body);
                        byte[] apdu = bytes(w -> {
                            w.writeShort(choice);
                            w.write(length(body));
                        });
                        received.add(apdu);
                        onApdu(choice, apdu);
                    }
                } catch (IOException e) {
                    // channel closed
                }
            }
        }.start();
        send(bytes(w -> {
            w.writeShort(0xE200);
            w.write(length(bytes(a -> {
                a.writeInt(0x80000000);
                a.writeShort(1);
                a.writeShort(42);
                a.writeShort(0x5079);
                a.writeShort(38);
                a.writeInt(0x80000000);
                a.writeShort(0xA000);
                a.writeInt(0x80000000);
                a.writeInt(0);
                a.writeInt(0x00800000);
                a.writeShort(8);
                // The system id is a fixed value plus the data type, where an IEEE 11073-20601
                // agent reports its own EUI-64.
                a.writeLong(0x0011223344556677L + dataType);
                a.writeShort(0x4000);
                a.writeInt(0x00010100);
                a.writeInt(0);
            })));
        }));
        return true;
    }

    private void onApdu(int choice, byte[] apdu) throws IOException {
        // Only association responses, confirmed event report responses (invoke choice 0x0201),
        // release responses and aborts are acted on. Unlike an IEEE 11073-20601 agent, which must
        // answer both, this stub gives a manager's release request (E4 00) no release response and
        // leaves data requests, such as a Get of the MDS attributes, unanswered.
        if (choice == 0xE300) {
            int result = u16(apdu, 4);
            if (result == 3) {
                send(data(0x1235, 0x0101, 0x0D1C, config));
            } else if (result == 0) {
                send(measurement);
            }
        } else if (choice == 0xE700 && u16(apdu, 8) == 0x0201) {
            int event = u16(apdu, 18);
            if (event == 0x0D1C && u16(apdu, 24) == 0) {
                send(measurement);
            } else if (event == 0x0D1D && dropAfterMeasurement) {
                toManager.close();
            } else if (event == 0x0D1D) {
                send(new byte[] { (byte) 0xE4, 0, 0, 2, 0, 0 });
            }
        } else if (choice == 0xE500 || choice == 0xE600) {
            toManager.close();
        }
    }

    private synchronized void send(byte[] apdu) throws IOException {
        toManager.write(apdu);
        toManager.flush();
    }

    private static byte[] scan(byte[] observations, int count) {
        return data(0x1236, 0x0101, 0x0D1D, bytes(w -> {
            w.writeShort(0xF000);
            w.writeShort(0);
            w.writeShort(count);
            w.write(length(observations));
        }));
    }

    /** A confirmed event report from the MDS (handle 0). */
    private static byte[] data(int invokeId, int choice, int event, byte[] info) {
        byte[] report = bytes(r -> {
            r.writeShort(0);
            r.writeInt(0xFFFFFFFF);
            r.writeShort(event);
            r.write(length(info));
        });
        byte[] dataApdu = bytes(d -> {
            d.writeShort(invokeId);
            d.writeShort(choice);
            d.write(length(report));
        });
        return bytes(p -> {
            p.writeShort(0xE700);
            p.write(length(length(dataApdu)));
        });
    }

    /** A numeric metric: type (SCADA), unit, and its attribute value map (id, length pairs). */
    private static void metric(DataOutputStream o, int handle, int type, int unit, int[] valueMap) throws IOException {
        o.writeShort(6);
        o.writeShort(handle);
        byte[] map = bytes(m -> {
            m.writeShort(valueMap.length / 2);
            m.writeShort(valueMap.length * 2);
            for (int v : valueMap) m.writeShort(v);
        });
        boolean compound = valueMap[0] == 0x0A75;
        o.writeShort(compound ? 6 : 4);
        ByteArrayOutputStream a = new ByteArrayOutputStream();
        DataOutputStream w = new DataOutputStream(a);
        attribute(w, 0x092F, new byte[] { 0, 2, (byte) (type >> 8), (byte) type });
        attribute(w, 0x0A46, new byte[] { (byte) 0xF0, 0x40 });
        attribute(w, 0x0996, new byte[] { (byte) (unit >> 8), (byte) unit });
        attribute(w, 0x0A55, map);
        if (compound) {
            attribute(w, 0x0A73, new byte[] { 3, 3 });
            attribute(w, 0x0A76, new byte[] { 0, 3, 0, 6, 0x4A, 0x05, 0x4A, 0x06, 0x4A, 0x07 });
        }
        o.write(length(a.toByteArray()));
    }

    private static void attribute(DataOutputStream w, int id, byte[] value) throws IOException {
        w.writeShort(id);
        w.write(length(value));
    }

    private static void time(DataOutputStream o, int[] t) throws IOException {
        int[] f = { t[0] / 100, t[0] % 100, t[1], t[2], t[3], t[4], t[5], 0 };
        for (int v : f) o.writeByte((v / 10) << 4 | v % 10);
    }

    interface Writer {
        void write(DataOutputStream w) throws IOException;
    }

    private static byte[] bytes(Writer writer) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            writer.write(new DataOutputStream(b));
            return b.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The bytes with a 16-bit length in front. */
    private static byte[] length(byte[] b) {
        byte[] out = new byte[b.length + 2];
        out[0] = (byte) (b.length >> 8);
        out[1] = (byte) b.length;
        System.arraycopy(b, 0, out, 2, b.length);
        return out;
    }

    private static int u16(byte[] b, int at) {
        return b.length < at + 2 ? -1 : (b[at] & 0xFF) << 8 | (b[at + 1] & 0xFF);
    }
}
