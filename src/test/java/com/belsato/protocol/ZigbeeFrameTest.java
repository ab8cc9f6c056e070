/*
 * Checks the module's UART framing from both sides. CommandFrame must produce exact byte
 * sequences. Frame.parse with ResponseDecoder must join a frame split over two reads, drop a frame
 * with a wrong checksum and route the rest to ResponseHandler methods, which a dynamic proxy
 * records by name.
 */
package com.belsato.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belsato.protocol.command.CommandFrame;
import com.belsato.protocol.response.ResponseDecoder;
import com.belsato.protocol.response.ResponseHandler;
import com.belsato.protocol.response.StatusResponse;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Zigbee module's UART frames: FE, length, type, id, data, xor checksum. */
@RunWith(RobolectricTestRunner.class)
public class ZigbeeFrameTest {

    @Test
    public void dataRequestIsBuiltAsAFrame() {
        byte[] bytes = new CommandFrame((short) 0x1234, (byte) 5, (byte) 0, (short) 0, (byte) 9,
                (byte) 0, (byte) 0, new byte[] {1, 2, 3}).toBytes();
        // Worked checksum: 0x0D, 0x24, 0x01 and the 13 data bytes xor to 0x1B. The address 0x1234
        // goes low byte first, as 0x34 0x12.
        assertArrayEquals(bytes(0xFE, 0x0D, 0x24, 0x01, 0x34, 0x12, 0x05, 0x08, 0x14, 0x06, 0x09,
                0, 0, 3, 1, 2, 3, 0x1B), bytes);
        // The same rule on a frame with one data byte: 01 xor 41 xor 00 xor 00 is 40.
        assertArrayEquals(bytes(0xFE, 1, 0x41, 0, 0, 0x40), new CommandFrame((byte) 0).toBytes());
    }

    @Test
    public void responsesAreParsedAcrossChunksAndDispatched() {
        List<String> calls = new ArrayList<>();
        ResponseHandler handler = (ResponseHandler) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {ResponseHandler.class}, (p, m, args) -> {
                    String call = m.getName();
                    if (args != null && args[0] instanceof StatusResponse) {
                        StatusResponse s = (StatusResponse) args[0];
                        call += " " + s.getCounter() + " " + s.getByteA() + " " + s.getPayload().length;
                    }
                    calls.add(call);
                    return null;
                });
        ResponseDecoder decoder = new ResponseDecoder(() -> handler);

        // Data 0x22 0x11 is source 0x1122 (4386), 7 is the endpoint, and 2 is the payload length
        // ahead of AA BB. The first 9 bytes alone parse to null, and the rest completes the frame.
        byte[] status = frame(0x44, 0x81, 0, 0, 0, 0, 0x22, 0x11, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0xAA, 0xBB);
        assertNull(Frame.parse(java.util.Arrays.copyOf(status, 9)));
        decoder.dispatch(Frame.parse(java.util.Arrays.copyOfRange(status, 9, status.length)));

        byte[] bad = frame(0x41, 0x80);
        // Flipping the checksum's low bit makes the frame unparseable.
        bad[bad.length - 1] ^= 1;
        assertNull(Frame.parse(bad));
        decoder.dispatch(Frame.parse(frame(0x64, 0x00)));
        decoder.dispatch(Frame.parse(frame(0x41, 0x80)));
        decoder.dispatch(Frame.parse(frame(0x64, 0x01)));
        decoder.dispatch(Frame.parse(frame(0x12, 0x34, 5)));

        // Four frames are dispatched after the status frame but only three calls are recorded, so
        // one of them reaches no handler method.
        assertEquals(List.of("onStatusResponse 4386 7 2", "onReady", "onAck", "onFrame"), calls);
    }

    private static byte[] frame(int type, int id, int... data) {
        // Five bytes surround the data: start, length, type, id and checksum.
        int[] f = new int[data.length + 5];
        f[0] = 0xFE;
        f[1] = data.length;
        f[2] = type;
        f[3] = id;
        System.arraycopy(data, 0, f, 4, data.length);
        // The checksum covers the length byte through the last data byte; the last slot starts at
        // 0 so it can accumulate the xor.
        for (int i = 1; i < f.length - 1; i++) f[f.length - 1] ^= f[i];
        return bytes(f);
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
        return b;
    }
}
