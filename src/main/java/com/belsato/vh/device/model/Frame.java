/*
 * Carries a typed block of bytes together with its length. The two-argument constructor derives
 * the length from the array, while the no-argument one leaves all three fields null for the
 * setters to fill.
 */
package com.belsato.vh.device.model;

public final class Frame {
    private MessageType frameType;
    private Long length;
    private byte[] data;

    public Frame() {
    }

    public Frame(final MessageType frameType, final byte[] data) {
        this.frameType = frameType;
        this.data = data;
        // The length is taken once here, and a null data array throws NullPointerException. Later
        // setData or setLength calls do not keep the two values in step.
        this.length = (long) data.length;
    }

    public final MessageType getFrameType() {
        return this.frameType;
    }

    public final void setFrameType(MessageType frameType) {
        this.frameType = frameType;
    }

    public final Long getLength() {
        return this.length;
    }

    public final void setLength(Long length) {
        this.length = length;
    }

    public final byte[] getData() {
        return this.data;
    }

    public final void setData(byte[] value) {
        this.data = value;
    }

    @Override
    public final String toString() {
        // Arrays.toString lists every byte, for example [1, 2, 3], or prints null when data is
        // unset.
        return "Frame{" +
                "frameType=" + this.frameType +
                ", length=" + this.length +
                ", data=" + java.util.Arrays.toString(this.data) +
                '}';
    }
}
