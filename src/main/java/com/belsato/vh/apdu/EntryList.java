/*
 * Decodes a counted list of segment information responses. The ApduHeader superclass reads the
 * count, and then each SegmentInfoResponse is read in turn from the same stream.
 */
package com.belsato.vh.apdu;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public final class EntryList extends ApduHeader {

    SegmentInfoResponse[] entries;

    public EntryList(ByteArrayInputStream bufIn) throws IOException {
        super(bufIn);

        // The count read by the superclass sizes the array; a count of 0 gives an empty array, and
        // each entry consumes its own bytes before the next one begins.
        this.entries = new SegmentInfoResponse[this.length.value];

        for (int ndx = 0; ndx < this.length.value; ++ndx) {
            this.entries[ndx] = new SegmentInfoResponse(bufIn);
        }
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("{count=%s ", this.length));
        for (int ndx = 0; ndx < this.length.value; ++ndx) {
            sb.append(String.format("\n     [%d]=%s", ndx, this.entries[ndx]));
            sb.append("}");
        }
        return sb.toString();
    }

}
