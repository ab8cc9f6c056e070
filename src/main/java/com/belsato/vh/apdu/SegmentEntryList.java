/*
 * Decodes a counted list of data protocol ids, with the count read by the parent header.
 */
package com.belsato.vh.apdu;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/* struct SegmentEntryList {
 uint16 count
 DataProtocolId [0] dpid
 DataProtocolId [1] dpid
 ...
 }
 */
public final class SegmentEntryList extends ApduHeader {

    private DataProtocolId[] entries;

    public SegmentEntryList(ByteArrayInputStream in) throws IOException {
        super(in);
        // Rejects a negative count, or a count above the bytes still available, before the array
        // is allocated. For example, a count of 3 with 2 bytes left throws.
        if (length.value < 0 || length.value > in.available()) {
            throw new IOException("entry count exceeds remaining data: " + length.value);
        }
        entries = new DataProtocolId[length.value];
        for (int i=0; i<length.value;i++) {
            // Entries are read in order, each consuming its own bytes from the stream.
            entries[i] = new DataProtocolId(in);
        }
    }

}
