/*
 * Holds a byte array as a packet and turns packets into log text. A packet gets its bytes in one
 * of three ways: a constructor wraps a given array, reads one byte from a stream, or joins a list
 * of packets through totalLength and then copyInto. Subclasses can instead fill the bytes later
 * through setBytes. A null array is replaced by an empty one, so bytes is never null once
 * constructed. The static logFormat is shared by every packet and decides how toString renders
 * each byte through formatByte.
 */
package com.belsato.vitalograph.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;

public class DataPacket {

    /**
     * Shared by all packets; changing it through setLogFormat affects every later toString and the
     * two-argument formatBytes.
     */
    private static ByteLogFormat logFormat = ByteLogFormat.DEC;
    /**
     * Never null after construction; it is the caller's array itself, not a copy, and getBytes
     * hands out that same array.
     */
    private byte[] bytes;

    /**
     * Starts empty so that subclasses which set their bytes later still have a non-null array
     * until setBytes runs.
     */
    protected DataPacket() {
        bytes = new byte[0];
    }

    public DataPacket(byte... bytes) {
        if (bytes == null) {
            this.bytes = new byte[0];
        } else {
            this.bytes = bytes;
        }
    }

    /**
     * Joins the packets in order and skips nulls; for example, packets holding {1, 2} and {3} give
     * {1, 2, 3}. When the total is zero the copy is skipped and the packet is empty.
     */
    private DataPacket(DataPacket... packets) {
        byte[] bytes = new byte[totalLength(packets)];
        if (bytes.length > 0) {
            copyInto(bytes, 0, packets);
        }

        this.bytes = bytes;
    }

    /**
     * A null list passes a null array on, which totalLength counts as zero bytes, so the packet
     * ends up empty.
     */
    public DataPacket(LinkedList<? extends DataPacket> packets) {
        this(
                packets == null
                    ? null
                    : packets.toArray(new DataPacket[packets.size()]));
    }

    /**
     * Reads exactly one byte through StreamUtils.readExactly, which throws IOException if that
     * byte does not arrive.
     */
    public DataPacket(InputStream inputSteam, int timeoutMillis) throws IOException {

        byte[] bytes = new byte[1];
        StreamUtils.readExactly(inputSteam, bytes, 0, bytes.length);

        this.bytes = bytes;
    }

    /**
     * Sums the lengths of the non-null packets; a null array gives 0.
     */
    private static int totalLength(DataPacket... packets) {

        int totalLength = 0;
        if (packets == null) {
            return totalLength;
        }
        for (DataPacket packet: packets) {
            if (packet != null) {
                int packetLength = packet.bytes.length;
                totalLength += packetLength;
            }
        }

        return totalLength;
    }

    /**
     * Copies the bytes of each non-null packet one after another, starting at position, and
     * returns the index just past the last copied byte. The caller must size output from
     * totalLength, or arraycopy throws when the bytes do not fit.
     */
    private static int copyInto(
            byte[] output, int position, DataPacket... packets) {
        if (output == null) {
            throw new IllegalArgumentException("Bytes output array can't be null");
        }
        if (position > output.length) {
            throw new IllegalArgumentException("Pos > output array length");
        }
        for (DataPacket packet: packets) {
            if (packet == null) {
                continue;
            }
            int packetLength = packet.bytes.length;
            if (packetLength > 0) {
                System.arraycopy(packet.bytes, 0, output, position, packetLength);
                position += packetLength;
            }
        }

        return position;
    }
    /**
     * Null becomes an empty array, which keeps bytes non-null for equals, hashCode and toString.
     */
    protected final void setBytes(byte[] bytes) {
        if (bytes == null) {
            this.bytes = new byte[0];
        } else {
            this.bytes = bytes;
        }
    }

    /**
     * Returns the internal array, so a caller writing into it changes this packet.
     */
    public final byte[] getBytes() {
        return bytes;
    }

    /**
     * Equality compares the bytes, so a Byte, a byte[] or another packet with the same bytes as
     * this packet counts as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        byte[] bytesToCompare;
        // A Byte is wrapped into a one-element array so that every case ends in the same
        // Arrays.equals comparison.
        if (obj instanceof Byte) {
            byte byteValue = (byte) obj;
            bytesToCompare = new byte[] { byteValue };
        } else if (obj instanceof byte[]) {
            bytesToCompare = (byte[]) obj;
        } else if (obj instanceof DataPacket) {
            DataPacket packet = (DataPacket) obj;
            bytesToCompare = packet.bytes;
        } else {
            return false;
        }

        return Arrays.equals(bytes, bytesToCompare);
    }

    @Override
    public int hashCode() {
        // Built from the same bytes that equals compares, so packets with equal bytes get equal
        // hashes.
        return Arrays.hashCode(bytes);
    }

    /**
     * Shows printable ASCII (33 to 126) as the character itself and anything else, space included,
     * as a number in failSafeFormat. For instance, 65 gives "A" and 10 gives "010" under DEC. The
     * fallback must be a numeric format, so both CHAR formats are rejected.
     */
    private static String formatFailSafe(byte byteValue, ByteLogFormat failSafeFormat) {
        if (failSafeFormat == ByteLogFormat.CHAR_DEC
                || failSafeFormat == ByteLogFormat.CHAR_HEX) {
            throw new IllegalArgumentException("Illegal failSafeFormat provided.");
        }

        // Masking with 0xFF turns negative bytes into 128 to 255, so they take the numeric branch.
        int byteToInt = byteValue & 0xFF;
        if ((byteToInt < 33) || (byteToInt > 126)) {
            return formatByte(byteValue, failSafeFormat);
        }

        return String.format("%c", (char)byteValue);
    }

    public static void setLogFormat(ByteLogFormat format) {
        logFormat = format;
    }

    public static ByteLogFormat getLogFormat() {
        return logFormat;
    }

    @Override
    public String toString() {

        return toString(logFormat);
    }

    /**
     * Writes the byte count in parentheses, then each formatted byte followed by a space, for
     * example "(3) 001 002 255" under DEC. The trailing space is dropped at the end.
     */
    private String toString(ByteLogFormat format) {

        if (bytes.length == 0) {
            return "Empty packet";
        }

        DataPacket packet = this;

        int posToMark = -1;

        if (posToMark >= packet.bytes.length) {
            posToMark = packet.bytes.length - 1;
        }

        if (posToMark < -1) {
            posToMark = -1;
        }

        StringBuilder sb = new StringBuilder();
        sb.append('(');
        sb.append(packet.bytes.length);
        sb.append(')');
        sb.append(' ');

        int pos = 0;
        for (byte b : packet.bytes) {
            if (pos == -1) {
                sb.append('[');
            }
            sb.append(formatByte(b, format));
            if (pos == posToMark) {
                sb.append(']');
            }
            sb.append(' ');

            ++pos;
        }
        // The empty case returned earlier, so the builder always ends with a space to remove here.
        sb.deleteCharAt(sb.length() - 1);

        return sb.toString();
    }

    public enum ByteLogFormat {
        DEC,
        HEX,
        CHAR_DEC,
        CHAR_HEX
    }

    /**
     * Formats bytes as unsigned values. DEC pads to three digits and HEX to two upper-case digits,
     * so byte -1 gives "255" or "FF". CHAR_DEC and CHAR_HEX show printable characters as
     * themselves and fall back to DEC or HEX for the rest.
     */
    public static String formatByte(byte b, ByteLogFormat format) {
        switch (format) {
            case DEC:
                return String.format("%03d", b & 0xFF);
            case HEX:
                return String.format("%02X", b & 0xFF);
            case CHAR_DEC:
                return formatFailSafe(b, ByteLogFormat.DEC);
            case CHAR_HEX:
                return formatFailSafe(b, ByteLogFormat.HEX);
            default:
                throw new RuntimeException("Unimplemented ByteLogFormat type.");
        }
    }

    /**
     * Uses the shared logFormat.
     */
    public static String formatBytes(byte[] bytes, int lengthToFormat) {
        return formatBytes(bytes, lengthToFormat, logFormat);
    }

    /**
     * Formats at most lengthToFormat bytes and never reads past the end of the array. Bytes are
     * separated by spaces with no trailing space; a length of 0 or less yields an empty string.
     */
    private static String formatBytes(byte[] bytes, int lengthToFormat, ByteLogFormat format) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; (i < lengthToFormat) && (i < bytes.length); ++i) {
            sb.append(formatByte(bytes[i], format));
            sb.append(' ');
        }
        if (sb.length() > 1) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }
}
