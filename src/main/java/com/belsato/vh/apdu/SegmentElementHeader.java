/*
 * Reads a 16-bit flags word from a segment element header and prints the time-related flags that
 * are set.
 */
package com.belsato.vh.apdu;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public final class SegmentElementHeader {
    UInt16 flags;

    /**
     * Only the top three bits are tested, and any other set bits are ignored in the text.
     */
    final static int SEG_ELEM_HDR_ABSOLUTE_TIME = 0x8000;
    final static int SEG_ELEM_HDR_RELATIVE_TIME = 0x4000;
    final static int SEG_ELEM_HDR_HIRES_RELATIVE_TIME = 0x2000;

    public SegmentElementHeader(ByteArrayInputStream in) throws IOException {
        flags = new UInt16(in);
    }

    /**
     * Each set flag is appended with a trailing bar. For example, flags 0xC000 give
     * "SEG_ELEM_HDR_ABSOLUTE_TIME|SEG_ELEM_HDR_RELATIVE_TIME|", and flags 0 give an empty string.
     */
    public final String toString(){
        StringBuilder sb = new StringBuilder();

        if ((flags.value & SEG_ELEM_HDR_ABSOLUTE_TIME) != 0)
            sb.append("SEG_ELEM_HDR_ABSOLUTE_TIME|");

        if ((flags.value & SEG_ELEM_HDR_RELATIVE_TIME) != 0)
            sb.append("SEG_ELEM_HDR_RELATIVE_TIME|");

        if ((flags.value & SEG_ELEM_HDR_HIRES_RELATIVE_TIME) != 0)
            sb.append("SEG_ELEM_HDR_HIRES_RELATIVE_TIME|");

        return sb.toString();

    }
}
