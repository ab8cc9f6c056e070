/*
 * Represents an event report body: a handle, a 32-bit current time, a 16-bit event type and a
 * length-prefixed event payload. It is either read field by field from a stream or built for
 * sending. toBytes writes the four fields back in the same order, big-endian, so a decoded report
 * re-encodes to the same layout.
 */
package com.belsato.vh.apdu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class EventReport extends InvokeApdu.ApduBody implements Encodable {

    private Handle handle;
    private HexInt currTime;
    private TimeUnit2 eventType;

    private ByteData eventData;

    /**
     * The outgoing form sets the handle to 16 and the time to -1, which toBytes writes as FF FF FF
     * FF; the event type and payload are taken from the arguments.
     */
    public EventReport(
            final int ssizeIn,
            final int sizeOutNdx,
            final TimeUnit2 eventType,
            final ByteData eventData) {
        this.handle = new Handle(16);
        this.currTime = new HexInt(-1);
        this.eventType = eventType;
        this.eventData = eventData;
    }

    public EventReport(InputStream bufIn) throws IOException {
        // The fields are read in wire order: handle, time, type, payload.
        this.handle = new Handle(bufIn);

        this.currTime = new HexInt(bufIn);
        this.eventType = new TimeUnit2(bufIn);
        this.eventData = new ByteData(bufIn);
    }


    @Override
    public final byte[] toBytes()
            throws IOException {
        final ByteArrayOutputStream bufOut = new ByteArrayOutputStream();

        byte[] tmpBytes;
        ByteBuffer buffer2;

        // The handle is read through its UInt16 view, and the short cast keeps the low 16 bits, so
        // 16 becomes bytes 00 10.
        final UInt16 handle = this.handle;
        buffer2 = ByteBuffer.wrap(new byte[2]);
        buffer2.putShort((short) handle.value);
        tmpBytes = buffer2.array();
        bufOut.write(tmpBytes);
        final HexInt currTime = this.currTime;
        // The time takes four bytes through putInt, unlike the two-byte fields around it.
        buffer2 = ByteBuffer.wrap(new byte[4]);
        buffer2.putInt(currTime.value);
        tmpBytes = buffer2.array();
        bufOut.write(tmpBytes);
        final UInt16 eventType = this.eventType;
        buffer2 = ByteBuffer.wrap(new byte[2]);
        buffer2.putShort((short) eventType.value);
        tmpBytes = buffer2.array();
        bufOut.write(tmpBytes);
        final ByteData eventData = this.eventData;
        // ByteData writes its own two-byte length before the payload, so the payload's size needs
        // no separate field here.
        tmpBytes = eventData.toBytes();
        bufOut.write(tmpBytes);

        return bufOut.toByteArray();
    }

    @Override
    public final String toString() {
        // The payload is left out of the text form.
        return String.format("handle=%s, currTime=%s, eventType=%s",
                this.handle, this.currTime, this.eventType);
    }
}
