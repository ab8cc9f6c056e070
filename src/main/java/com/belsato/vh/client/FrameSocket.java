/*
 * Sends and receives length-prefixed frames over a plain Socket. Each frame goes on the wire as
 * one type byte, a four-byte big-endian length, and then that many data bytes. Reads and writes
 * lock on separate objects, so one thread can block in readFrame while another writes. Each
 * completed read or write records a timestamp, and getLastActivity reports the later of the two. A
 * null socket turns writes into no-ops and makes reads sleep for the read timeout.
 */
package com.belsato.vh.client;

import com.belsato.vh.device.model.Frame;
import com.belsato.vh.device.model.MessageType;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Provide support for reading and writing packet-level messages to a socket via
 * #readFrame and #writeFrame respectively.
 */
public final class FrameSocket {
    /**
     * Two locks let a blocking read and a write run at the same time while still keeping
     * concurrent frames from interleaving.
     */
    private final Object readLock = new Object();
    private final Object writeLock = new Object();

    private Socket socket;
    /**
     * These are volatile because they are written under the read or write lock but read by
     * getLastActivity and toString, which do not take those locks.
     */
    private volatile long lastReadTime;
    private volatile long lastWriteTime;

    public FrameSocket(
        Socket socket ) throws IOException {
        this.socket = socket;
        // Both start at construction time, so an idle socket counts as active from the moment it
        // is created.
        lastReadTime = lastWriteTime = System.currentTimeMillis();
    }

    public final synchronized long getLastActivity() {
        return Math.max(
            lastReadTime,
            lastWriteTime);
    }

    public final void writeFrame(Frame packet) throws IOException {
        synchronized (writeLock) {
            if (socket != null) {
                // A new buffered stream is wrapped around the socket stream on every call; the
                // flush below is what actually pushes the frame's bytes out.
                DataOutputStream outputStream =
                    new DataOutputStream(
                        new BufferedOutputStream(
                            socket.getOutputStream()));
                outputStream.write(
                    packet.getFrameType().getValue());
                // The length field is taken from packet.getLength() and is not derived from the
                // data array.
                outputStream.writeInt(
                    packet.getLength().intValue());
                outputStream.write(
                    packet.getData());
                outputStream.flush();
                lastWriteTime = System.currentTimeMillis();
            }
        }
    }

    public final Frame readFrame() throws IOException {
        synchronized (readLock) {
            Frame frame = null;
            if (socket != null) {
                // A timeout before any byte of a frame returns an empty frame; a timeout after
                // part of a frame was consumed is rethrown.
                boolean started = false;
                try {
                    // The 15-second timeout applies only while this read runs; the finally block
                    // below restores it.
                    socket.setSoTimeout(15 * 1000);
                    DataInputStream inputStream =
                        new DataInputStream(
                            socket.getInputStream());
                    frame = new Frame();
                    frame.setFrameType(
                        MessageType.fromValue(
                            inputStream.read()));
                    started = true;
                    int length = inputStream.readInt();
                    // A negative length is rejected here so that readBytes is never asked for a
                    // negative count.
                    if (length < 0) {
                        throw new IOException("invalid frame length: " + length);
                    }
                    frame.setLength(
                        Long.valueOf(length));
                    byte[] bytes = readBytes(inputStream, length);
                    frame.setData(bytes);
                    lastReadTime = System.currentTimeMillis();
                } catch (SocketTimeoutException ste) {
                    if (started) {
                        throw ste;
                    }
                } finally {
                    // Zero means an infinite timeout, so any later read on this socket outside
                    // readFrame blocks with no limit.
                    socket.setSoTimeout(0);
                }
            } else {
                // sleep for read timeout, then return null
                try {
                    Thread.sleep(15 * 1000L);
                } catch (InterruptedException ie) {
                    // An interrupt during the idle wait is reported to the caller as an
                    // IOException.
                    throw new IOException("timeout");
                }
            }
            return frame;
        }
    }

    /**
     * Reads exactly length bytes in chunks of up to 8192. For example, 20000 bytes take at least
     * three reads (8192, 8192, 3616), and short reads loop until nothing remains. The output
     * buffer starts at min(length, 8192), so a large length read from the wire does not trigger a
     * large up-front allocation. A length of 0 returns an empty array, and end of stream before
     * length bytes throws EOFException.
     */
    private static byte[] readBytes(DataInputStream in, int length) throws IOException {
        byte[] buffer = new byte[8192];
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, buffer.length));
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(buffer, 0, Math.min(buffer.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(buffer, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    @Override
    public final String toString() {
        return "FrameSocket{" + "socket=" + socket + ", lastRead=" + lastReadTime + ", lastWrite=" + lastWriteTime + '}';
    }

}
