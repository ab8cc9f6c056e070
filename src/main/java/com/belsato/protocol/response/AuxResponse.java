package com.belsato.protocol.response;

import com.belsato.protocol.Frame;

/**
 * Class represents response frame with auxiliary data
 *
 */
public final class AuxResponse extends Frame {

    AuxResponse(final Frame frame) {
        super(frame);
    }

    /**
     * Returns the data bytes starting at index 2, their count is given by the byte at index 1
     * @return byte array holding the data
     */
    public final byte[] getData() {
        // The byte at index 1 is the unsigned count. Null when fewer than 2 + count data bytes are
        // present.
        final Byte b1 = getByte(1);
        if (b1 != null) {
            return getBytes(2, 0xFF & b1.byteValue());
        } else {
            return null;
        }
    }

}
