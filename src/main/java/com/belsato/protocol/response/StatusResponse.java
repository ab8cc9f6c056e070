package com.belsato.protocol.response;

import com.belsato.protocol.Frame;

/**
 * Class represents response frame with status data
 *
 */
public final class StatusResponse extends Frame {

    StatusResponse(final Frame frame) {
        super(frame);
    }

    /**
     * Returns the short value at index 2
     *
     * @return Status Response Value
     */
    public final Short getValue() {
        // The short is read low byte first, so this is null unless data holds at least 4 bytes.
        return getShort(2);
    }

    /**
     * Returns the Counter
     * @return Status Response Counter
     */
    public final Short getCounter() {
        return getShort(4);
    }

    /**
     * Returns byte A of the status response
     *
     * @return Status Response Byte A
     */
    public final Byte getByteA() {
        return getByte(6);
    }

    /**
     * Returns byte B of the status response
     *
     * @return Status Response Byte B
     */
    public final Byte getByteB() {
        return getByte(7);
    }

    /**
     * Returns the response payload
     *
     * @return Status Response Payload
     */
    public final byte[] getPayload() {
        // The byte at index 16 is the unsigned payload length and the payload starts at 17. Null
        // when the data is shorter than that.
        final Byte b = getByte(16);
        if (b != null) {
            return getBytes(17, 0xFF & b.byteValue());
        } else {
            return null;
        }
    }

}
