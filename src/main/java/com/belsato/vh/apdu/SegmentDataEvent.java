/*
 * Decodes a segment data event: an entry descriptor followed by length-prefixed entry data. Both
 * parts are read in sequence from one stream.
 */
package com.belsato.vh.apdu;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Locale;

/* struct SegmentDataEvent {
 SegmentEntryInfo eventDesc
 ByteData eventEntries
 }
 */

public final class SegmentDataEvent {
    SegmentEntryInfo eventDesc;
    LengthPrefixedData eventEntries;

    public SegmentDataEvent(ByteArrayInputStream in) throws IOException {
        eventDesc = new SegmentEntryInfo(in);
        // This must follow the descriptor read, since the entries start where the descriptor's
        // bytes end.
        eventEntries = new LengthPrefixedData(in);
    }

    public final String toString(){
        return String.format(Locale.US, "SegmentDataEvent={eventDesc=%s eventEntries=%s", eventDesc, eventEntries);
    }


}
