/*
 * Round-trips every protocol model through the codec registry held by a ProtobufClient. fill gives
 * an object a distinct value in every instance field, write and read pass it through the
 * registry's writer and reader for its class, and dump renders both as text for comparison.
 * envelope wraps a filled payload in a Message2 by setting the field named for it. The counter
 * next is shared by envelope and value, so ids and field values within a test all differ. Further
 * tests cover unknown fixed-width fields, truncated input, non-ASCII text and socket framing.
 */
package com.belsato.vh.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.belsato.vh.device.model.*;
import com.belsato.vh.protobuf.TypeRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Every message of the protocol is written by the codec ProtobufClient registers for it and read
 * back by the same registry; the reader has to give back every field the writer was handed.
 */
@RunWith(RobolectricTestRunner.class)
public class WireCodecTest {

    // element types of the raw lists in the model
    private static final Map<String, Class<?>> LISTS = Map.of("sensors", Sensor.class,
            "wifiConfigs", WifiConfig.class, "deviceDatas", DeviceData.class, "blobs", Blob.class,
            "keyValues", KeyValue.class, "sensorConfigs", SensorConfig.class,
            "sensorHealthDatas", SensorHealthData.class, "alertSummaries", AlertSummary.class,
            "installedPackages", AndroidPackage.class, "fileSystemInfo", FileSystemInfo.class);

    /**
     * Taken from ProtobufClient's own serializers field, so the tests exercise exactly the codecs
     * the client registers.
     */
    private final TypeRegistry registry = registryOf(new ProtobufClient());
    /**
     * Starts at 1 for each test, since JUnit makes a new instance per test.
     */
    private int next = 1;

    @Test
    public void handshakeMessagesRoundTrip() throws Exception {
        for (Class<?> type : new Class<?>[] {Version.class, Authentication.class, InitMessage.class,
                VersionResponse.class, AuthenticationResponse.class, InitResponse.class, ErrorMessage.class}) {
            roundTrip(fill(type));
        }
    }

    @Test
    public void hubMessagesRoundTrip() throws Exception {
        roundTrip(envelope(MessageType2.DATA_UPLOAD, "dataUpload"));
        Message2 health = envelope(MessageType2.HEALTH_INFO, "healthInfo");
        // Cleared because the wire has no field for os; a filled value would be lost and the dumps
        // would differ.
        health.getHealthInfo().getHealthData().setOs(null); // os has no field on the wire
        roundTrip(health);                                   // HealthData numbering
        roundTrip(envelope(MessageType2.DEVICE_CONNECT, "deviceConnect")); // envelope field 16
        roundTrip(envelope(MessageType2.LOG_UPLOAD, "logUpload"));
        roundTrip(envelope(MessageType2.ALERT, "alert"));
        roundTrip(envelope(MessageType2.COMMAND_RESPONSE, "commandResponse"));
        roundTrip(envelope(MessageType2.CERTIFICATE_RENEWAL_RESPONSE, "certificateRenewalResponse"));
        roundTrip(envelope(MessageType2.NACK, "nack"));
        // ACK and CONFIG_REQUEST carry only id and type.
        roundTrip(envelope(MessageType2.ACK, null));
        roundTrip(envelope(MessageType2.CONFIG_REQUEST, null));
    }

    @Test
    public void serverMessagesRoundTrip() throws Exception {
        roundTrip(envelope(MessageType2.CONFIG, "config"));   // config field 10 = appPollInterval
        roundTrip(envelope(MessageType2.COMMAND, "command"));
        roundTrip(envelope(MessageType2.LOG_REQUEST, "logRequest"));
        roundTrip(envelope(MessageType2.CERTIFICATE_RENEWAL, "certificateRenewal"));
        roundTrip(envelope(MessageType2.HEALTH_INFO_REQUEST, null));
    }

    @Test
    public void textIsReadBackAsTheWriterEncodedIt() throws Exception {
        Nack nack = new Nack();
        nack.setType(NackType.OTHER);
        // Characters outside ASCII: if writer and reader disagreed on the character encoding, a
        // different string would come back.
        nack.setDescription("Zürich – 東京");
        roundTrip(nack);
    }

    @Test
    public void unknownFixedWidthFieldsAreSkipped() throws Exception {
        Message2 sent = envelope(MessageType2.DEVICE_CONNECT, "deviceConnect");
        byte[] known = write(sent);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The tag is (field << 3) | wire type as a varint: 30 << 3 | 1 = 241 does not fit in 7
        // bits, so it is 0xF1 then 1 (113 + 128 = 241), followed by eight data bytes. Likewise 31
        // << 3 | 5 = 253 becomes 0xFD, 1, then four bytes.
        out.write(new byte[] {(byte) (30 << 3 | 1), 1, 1, 2, 3, 4, 5, 6, 7, 8}); // field 30, FIXED64
        out.write(new byte[] {(byte) (31 << 3 | 5), 1, 1, 2, 3, 4});             // field 31, FIXED32
        out.write(known);
        // The unknown fields come first, so the reader must skip exactly 8 and 4 bytes or every
        // known field after them is misread.
        assertEquals(dump(sent), dump(read(Message2.class, out.toByteArray())));
    }

    @Test
    public void truncatedPayloadKeepsNoPartOfIt() throws Exception {
        byte[] whole = write(envelope(MessageType2.DATA_UPLOAD, "dataUpload"));
        // Dropping the last 3 bytes cuts into the payload: the type still reads back, but the
        // payload must come back null, not partly filled.
        Message2 read = (Message2) read(Message2.class, java.util.Arrays.copyOf(whole, whole.length - 3));
        assertEquals(MessageType2.DATA_UPLOAD, read.getMessageType());
        assertNull(read.getDataUpload());
    }

    @Test
    public void frameSocketWritesAndReadsFrames() throws Exception {
        // Port 0 takes any free port on loopback; backlog 1 is enough for the one client.
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
             Socket hub = new Socket(server.getInetAddress(), server.getLocalPort());
             Socket peer = server.accept()) {
            byte[] payload = write(envelope(MessageType2.HEALTH_INFO, "healthInfo"));
            new FrameSocket(hub).writeFrame(new Frame(MessageType.CLIENT_MESSAGE, payload));
            Frame frame = new FrameSocket(peer).readFrame();
            assertEquals(MessageType.CLIENT_MESSAGE, frame.getFrameType());
            assertArrayEquals(payload, frame.getData());

            // on the wire: type byte, 4-byte big-endian length, payload; cut short -> EOF
            hub.getOutputStream().write(new byte[] {100, 0, 0, 1, 0, 1, 2, 3});
            hub.shutdownOutput();
            try {
                new FrameSocket(peer).readFrame();
                fail("a frame cut short must not be returned");
            } catch (EOFException expected) {
            }
        }
    }

    static TypeRegistry registryOf(ProtobufClient client) {
        try {
            // Read by reflection because the field is private; a failure becomes an AssertionError
            // so the calling test fails.
            Field f = ProtobufClient.class.getDeclaredField("serializers");
            f.setAccessible(true);
            return (TypeRegistry) f.get(client);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void roundTrip(Object sent) throws Exception {
        // dump covers every field, nested ones included, so any field lost or altered on the way
        // changes the text.
        assertEquals(dump(sent), dump(read(sent.getClass(), write(sent))));
    }

    private byte[] write(Object o) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        registry.getWriter(o.getClass()).write(out, o);
        return out.toByteArray();
    }

    private Object read(Class<?> type, byte[] data) throws Exception {
        return registry.getReader(type).read(new ByteArrayInputStream(data));
    }

    private Message2 envelope(MessageType2 type, String payload) throws Exception {
        Message2 m = new Message2();
        m.setId(next++);
        m.setMessageType(type);
        if (payload != null) {
            // payload names the Message2 field; its declared type is the class that gets filled.
            Field f = Message2.class.getDeclaredField(payload);
            f.setAccessible(true);
            f.set(m, fill(f.getType()));
        }
        return m;
    }

    /** A model object with every field set to a distinct value. */
    private Object fill(Class<?> type) throws Exception {
        // Needs a no-argument constructor; every declared instance field is then set, nested
        // objects included.
        Object o = type.getDeclaredConstructor().newInstance();
        for (Field f : type.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            f.set(o, value(f));
        }
        return o;
    }

    private Object value(Field f) throws Exception {
        Class<?> t = f.getType();
        // Each field takes the next counter value: with n = 5 a field gets "s5", 5, 5000L, false
        // or {5, 7}, depending on its type.
        int n = next++;
        if (t == String.class) return "s" + n;
        if (t == Integer.class) return n;
        if (t == Long.class) return 1000L * n;
        if (t == Boolean.class) return n % 2 == 0;
        if (t == byte[].class) return new byte[] {(byte) n, 7};
        // The last constant, so a reader falling back to a first or default constant would not
        // match.
        if (t.isEnum()) return t.getEnumConstants()[t.getEnumConstants().length - 1];
        if (t == ArrayList.class) {
            ArrayList<Object> list = new ArrayList<>();
            // LISTS supplies the element type, which a raw ArrayList does not carry at run time;
            // two elements check that lists of more than one item survive.
            list.add(fill(LISTS.get(f.getName())));
            list.add(fill(LISTS.get(f.getName())));
            return list;
        }
        // Any other type is treated as a model class and filled recursively.
        return fill(t); // nested model or TimeOffset
    }

    /** Every field, nested ones included, as text. */
    static String dump(Object o) throws Exception {
        // Leaf values print as text; null prints "null", so a field set on one side only shows up.
        if (o == null || o instanceof Number || o instanceof String || o instanceof Boolean
                || o instanceof Enum) return String.valueOf(o);
        // Arrays print by content, not by identity.
        if (o instanceof byte[]) return java.util.Arrays.toString((byte[]) o);
        StringBuilder b = new StringBuilder();
        if (o instanceof List) {
            for (Object e : (List<?>) o) b.append(dump(e)).append(", ");
            return "[" + b + "]";
        }
        // Class name, then each instance field in declared order, so both sides of a round trip
        // list their fields alike.
        b.append(o.getClass().getSimpleName()).append('{');
        for (Field f : o.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            b.append(f.getName()).append('=').append(dump(f.get(o))).append(' ');
        }
        return b.append('}').toString();
    }
}
