package com.belsato.protocol.response;

import com.belsato.protocol.Frame;

/**
 * Class represents frame with byte data
 *
 */
public final class ByteResponse extends Frame {

    ByteResponse(final Frame frame) {
        super(frame);
    }

    /**
     * Returns the FirstByte of the response
     * @return Byte Response First Byte
     */
    public final Byte getFirstByte() {
        // Each getter returns null when the frame has no byte at that index, so callers must check
        // every result.
        return getByte(0);
    }

    /**
     * Returns the SecondByte of the response
     * @return Byte Response Second Byte
     */
    public final Byte getSecondByte() {
        return getByte(1);
    }

    /**
     * Returns the ThirdByte of the response
     * @return Byte Response Third Byte
     */
    public final Byte getThirdByte() {
        return getByte(2);
    }

}
