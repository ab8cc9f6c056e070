/*
 * Describes a run of segment entries: an instance handle, a 32-bit entry index, a 32-bit entry
 * count and an event-status word. The stream constructor reads these in that order. toBytes writes
 * them back in the same order and widths, 2 + 4 + 4 + 2 = 12 bytes in all.
 */
package com.belsato.vh.apdu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class SegmentEntryInfo implements Encodable {
    private Handle instance;
    private HexInt entryIndex;
    private HexInt entryCount;

    EventStatus eventStatus;

    public SegmentEntryInfo(ByteArrayInputStream bufIn)
            throws IOException {

        this.instance = new Handle(bufIn);
        this.entryIndex = new HexInt(bufIn);
        this.entryCount = new HexInt(bufIn);
        // The event status is read last, matching its place at the end of the encoded form.
        this.eventStatus = new EventStatus(bufIn);
    }

    @Override
    public final String toString() {
        return String.format("{instance=%s, entryIndex=%s, entryCount=%s, eventStatus=%s}",
                instance, entryIndex, entryCount, eventStatus);
    }

    @Override
    public final byte[] toBytes() throws IOException {
        final ByteArrayOutputStream bufOut = new ByteArrayOutputStream();

        byte[] tmpBytes;
        ByteBuffer buffer2;

        // The handle and the event status are written through their UInt16 view as two bytes each,
        // with the casts keeping only the low 16 bits.
        final UInt16 instance = this.instance;
        buffer2 = ByteBuffer.wrap(new byte[2]);
        buffer2.putShort((short) instance.value);
        tmpBytes = buffer2.array();
        bufOut.write(tmpBytes);
        final HexInt entryIndex = this.entryIndex;
        // The index and the count use putInt and take four bytes each; index 1, for example,
        // becomes 00 00 00 01.
        buffer2 = ByteBuffer.wrap(new byte[4]);
        buffer2.putInt(entryIndex.value);
        tmpBytes = buffer2.array();
        bufOut.write(tmpBytes);
        final HexInt entryCount = this.entryCount;
        buffer2 = ByteBuffer.wrap(new byte[4]);
        buffer2.putInt(entryCount.value);
        tmpBytes = buffer2.array();
        bufOut.write(tmpBytes);
        final UInt16 eventStatus = this.eventStatus;
        buffer2 = ByteBuffer.wrap(new byte[2]);
        buffer2.putShort((short) eventStatus.value);
        tmpBytes = buffer2.array();
        bufOut.write(tmpBytes);


        return bufOut.toByteArray();
    }

}
