package com.belsato.protocol;

import java.util.Arrays;

/**
 * Class represents a frame with data
 *
 */
public class Frame {
    protected Integer dataLength;
    private Byte cmdType;
    private Byte cmdId;
    protected byte[] data;

    /**
     * Parser state is static and shared by all callers: the partly read frame and the unconsumed
     * bytes survive between calls, so only one byte stream may be fed to parse.
     */
    private static Frame pending;
    private static byte[] buffer;

    /**
     * Default frame constructor
     */
    protected Frame() {
        this.dataLength = null;
        this.cmdType = null;
        this.cmdId = null;
        this.data = null;
    }

    /**
     * Copy constructor
     *
     * @param frame
     *            frame to be copied
     */
    protected Frame(final Frame frame) {
        this.dataLength = frame.dataLength;
        this.cmdType = frame.cmdType;
        this.cmdId = frame.cmdId;
        this.data = frame.data;
    }

    /**
     * Calculates checksum for the frame
     *
     * @return checksum
     */
    private final byte checksum() {
        // XOR of length, command type, command id and every data byte, keeping the low eight bits.
        // Length 1, type 0x41, id 0x00, data 0x00 gives 0x40.
        int cs = this.dataLength.intValue() ^ this.cmdType.byteValue()
                ^ this.cmdId.byteValue();
        if (this.data != null) {
            for (final byte b : this.data) {
                cs = cs ^ b;
            }
        }
        return (byte) cs;
    }

    /**
     * Initialize command header
     *
     * @param c
     *            command type
     * @param i
     *            id of command in group
     */
    protected final void setHeader(final int c, final int i) {
        this.cmdType = (byte) c;
        this.cmdId = (byte) i;
    }

    /**
     * Encodes the frame to array of bytes
     *
     * @return array of bytes representing the frame
     */
    public final byte[] toBytes() {
        // Layout is 0xFE, length, type, id, data, checksum, so the frame is five bytes longer than
        // its data: 3 data bytes give 8.
        final byte[] frameBuffer = new byte[5 + this.dataLength.intValue()];

        frameBuffer[0] = (byte) 0xFE;
        // The length goes out as a single byte, and parse drops any frame whose length is above
        // 250.
        frameBuffer[1] = (byte) this.dataLength.intValue();
        frameBuffer[2] = this.cmdType.byteValue();
        frameBuffer[3] = this.cmdId.byteValue();
        if (this.dataLength.intValue() > 0) {
            // When dataLength is positive, data must already hold at least that many bytes.
            System.arraycopy(this.data, 0, frameBuffer, 4, this.dataLength);
        }
        frameBuffer[4 + this.dataLength.intValue()] = checksum();

        return frameBuffer;
    }

    /**
     * Tries to Parse response from given data
     *
     * @param newData
     *            new piece of data
     * @return a new response or null in not recognized
     */
    public static Frame parse(final byte[] newData) {
        // The first chunk becomes the buffer. Later non-empty chunks are appended after whatever
        // earlier calls left unread.
        if (buffer == null) {
            buffer = newData;
        } else if (newData != null && newData.length > 0) {
            final int oldPos = buffer.length;
            buffer = Arrays.copyOf(buffer, buffer.length + newData.length);
            System.arraycopy(newData, 0, buffer, oldPos, newData.length);
        }
        if (buffer == null) {
            return null;
        }
        int i = 0;
        if (pending == null) {
            // Seek frame beginning
            for (i = 0; i < buffer.length; i++) {
                if (buffer[i] == (byte) 0xFE) {
                    break;
                }
            }
            if (i == buffer.length) {
                buffer = null;
                return null;
            } else {
                pending = new Frame();
                i++;
            }
        }
        // Each header field is read only while it is still null, so a frame split across chunks
        // resumes where the previous chunk ended.
        if (pending.dataLength == null) {
            if (i >= buffer.length) {
                buffer = null;
                return null;
            }
            pending.dataLength = 0xFF & (int) buffer[i++];
            // A length above 250 abandons the frame. Bytes after the length byte are kept and
            // scanned on the next call, which may pass null.
            if (pending.dataLength.intValue() > 250) {
                pending = null; // incorrect data length - ignore the data
                if (i != 0) {
                    if (i < buffer.length) {
                        buffer = Arrays.copyOfRange(buffer, i, buffer.length);
                    } else {
                        buffer = null;
                    }
                }
                return null;
            }
        }
        if (pending.cmdType == null) {
            if (i >= buffer.length) {
                buffer = null;
                return null;
            }
            pending.cmdType = buffer[i++];
        }
        if (pending.cmdId == null) {
            if (i >= buffer.length) {
                buffer = null;
                return null;
            }
            pending.cmdId = buffer[i++];
        }
        if (pending.dataLength.intValue() > 0 && pending.data == null) {
            // data
            if (pending.dataLength.intValue() > (buffer.length - i)) {
                if (i != 0) {
                    if (i < buffer.length) {
                        buffer = Arrays.copyOfRange(buffer, i, buffer.length);
                    } else {
                        buffer = null;
                    }
                }
                return null;
            }
            pending.data = Arrays.copyOfRange(buffer, i, i + pending.dataLength.intValue());
            i += pending.dataLength.intValue();
        }
        // Checksum byte present, so the frame is complete. A mismatch discards the frame, but its
        // bytes are still consumed.
        if (i < buffer.length) {
            final byte checksum = buffer[i++];
            if (checksum != pending.checksum()) {
                pending = null;
            }
            if (i != 0) {
                if (i < buffer.length) {
                    buffer = Arrays.copyOfRange(buffer, i, buffer.length);
                } else {
                    buffer = null;
                }
            }
            // At most one frame per call. Bytes left in the buffer need another call to be parsed,
            // which may pass null.
            if (pending != null) {
                final Frame r = pending;
                pending = null;
                return r;
            } else {
                return null;
            }
        } else {
            // Everything has been consumed and the checksum has not arrived yet; pending keeps the
            // fields read so far.
            buffer = null;
            return null;
        }
    }

    /**
     * Writes byte to frame
     * @param pos position in frame at which byte should be written
     * @param value byte value
     * @return position immediately after byte written
     */
    protected final int writeByte(int pos, final byte value) {
        // The write methods return the next position. data must be sized beforehand, and writing
        // past it throws ArrayIndexOutOfBoundsException.
        this.data[pos++] = value;
        return pos;
    }

    /**
     * Writes byte value to frame
     * @param pos position in frame at which byte should be written
     * @param value byte value
     * @return position immediately after byte written
     */
    protected final int writeByteValue(int pos, final int value) {
        this.data[pos++] = (byte) value;
        return pos;
    }

    /**
     * Writes short value to frame
     * @param pos position in frame at which short value should be written
     * @param value short value
     * @return position immediately after value written
     */
    protected final int writeShort(int pos, final short value) {
        // Low byte first: 0x0614 is stored as 0x14, 0x06.
        this.data[pos++] = (byte) value;
        this.data[pos++] = (byte) (value >> 8);
        return pos;
    }

    /**
     * Extracts a byte from frame data on given position
     * @param pos
     * @return byte or null if position not correct
     */
    protected final Byte getByte(final int pos) {
        if (this.data == null || pos < 0 || pos >= this.data.length) {
            return null;
        }
        return this.data[pos];
    }

    /**
     * Extracts a short from frame data on given position
     * @param pos
     * @return extract short or null in position not correct
     */
    protected final Short getShort(final int pos) {
        // Needs two bytes at pos and reads the low byte first, matching writeShort.
        if (this.data == null || pos < 0 || pos + 1 >= this.data.length) {
            return null;
        }
        int p = pos;
        return Short.valueOf(
                (short) (((0xFF & (int) this.data[p++]) | (0xFF00 & ((int) this.data[p] << 8)))));

    }

    /**
     * Extracts array of bytes from frame data starting on given position
     * @param pos position of first byte
     * @param len number of bytes to be taken
     * @return array of bytes
     */
    protected final byte[] getBytes(final int pos, final int len) {
        if (this.data == null || pos < 0 || len < 0 || pos + len > this.data.length) {
            return null;
        }
        return Arrays.copyOfRange(this.data, pos, pos + len);
    }

    @Override
    public int hashCode() {
        // Type in the high byte, id in the low byte: type 0x44, id 0x81 gives 0x4481.
        // ResponseDecoder relies on this matching DecoderKey.hashCode.
        return ((0xFF00 & (this.cmdType.byteValue() << 8))
                | (0xFF & (this.cmdId.byteValue())));
    }

}
