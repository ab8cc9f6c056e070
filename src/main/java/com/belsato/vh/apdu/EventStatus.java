/*
 * Reads a 16-bit event-status word and prints each set flag bit as a name followed by '|'. For
 * example, 0xC000 prints as SEVTSTA_FIRST_ENTRY|SEVTSTA_LAST_ENTRY|. Bits outside the five checked
 * masks are ignored, and 0 prints as an empty string.
 */
package com.belsato.vh.apdu;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public final class  EventStatus extends UInt16 {
    public EventStatus(ByteArrayInputStream bufIn)  throws IOException {
        super(bufIn);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        if ((this.value & 0x8000) != 0) {
            sb.append("SEVTSTA_FIRST_ENTRY|");
        }
        if ((this.value & 0x4000) != 0) {
            sb.append("SEVTSTA_LAST_ENTRY|");
        }
        if ((this.value & 0x0800) != 0) {
            sb.append("SEVTSTA_AGENT_ABORT|");
        }
        if ((this.value & 0x0080) != 0) {
            sb.append("SEVTSTA_MANAGER_CONFIRM|");
        }
        if ((this.value & 0x0008) != 0) {
            sb.append("SEVTSTA_MANAGER_ABORT|");
        }

        return sb.toString();
    }
}
