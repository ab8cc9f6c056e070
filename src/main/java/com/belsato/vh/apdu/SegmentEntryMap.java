/*
 * Reads a segment element header and then a counted attribute list, in that order, from the same
 * stream. It has no encoder and is used for decoding and printing.
 */
package com.belsato.vh.apdu;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public final class SegmentEntryMap {
    SegmentElementHeader entryHeader;
    AttributeList elementList;

    public SegmentEntryMap(ByteArrayInputStream bufIn) throws IOException {
        this.entryHeader = new SegmentElementHeader(bufIn);
        this.elementList = new AttributeList(bufIn);
    }

    @Override
    public final String toString() {
        return String.format("PmSegmentEntryMap={entryHeader=%s elementList=%s}",
                this.entryHeader, this.elementList);
    }
}
