/*
 * Wraps a segment entry description for sending. Encoding is delegated entirely to that
 * SegmentEntryInfo, so the result's bytes are exactly its fields.
 */
package com.belsato.vh.apdu;

import java.io.IOException;

public final class SegmentDataResult implements Encodable {
    private SegmentEntryInfo eventDescr;


    public SegmentDataResult(
            final SegmentEntryInfo _eventDescr) {
        this.eventDescr = _eventDescr;
    }

    @Override
    public final byte[] toBytes()
            throws IOException {

        return this.eventDescr.toBytes();
    }

    @Override
    public final String toString() {
        return String.format("SegmentDataResult={eventDescr=%s}", this.eventDescr);
    }
}
