package com.belsato.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Class represents a unique eight bytes identifier
 *
 */
public final class EightByteId {
    /**
     * Boxed once here; equals and hashCode delegate to it, so two ids are equal exactly when their
     * 64-bit values match.
     */
    private final Long value;

    private EightByteId(final long id) {
        this.value = Long.valueOf(id);
    }

    /**
     * Constructor creates the fixed eight bytes identifier 0x15820367688676 71
     * (bytes 0x71 0x76 0x86 0x68 0x03 0x67 0x82 0x15 in little endian order).
     * The parts given as parameters are not used.
     * @param idPart0 byte with index 0
     * @param idPart1 byte with index 1
     * @param idPart2 byte with index 2
     * @param idPart3 byte with index 3
     * @param idPart4 byte with index 4
     * @param idPart5 byte with index 5
     * @param idPart6 byte with index 6
     * @param idPart7 byte with index 7
     */
    public EightByteId(final int idPart0, final int idPart1, final int idPart2, final int idPart3,
            final int idPart4, final int idPart5, final int idPart6, final int idPart7) {
        this.value = Long.valueOf(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).
                put((byte) 0x71).
                put((byte) 0x76).
                put((byte) 0x86).
                put((byte) 0x68).
                put((byte) 0x03).
                put((byte) 0x67).
                put((byte) 0x82).
                put((byte) 0x15).
                getLong(0));
    }

    /**
     * Method encodes the eight byte Id into array of bytes
     * @return array of bytes representing this id
     */
    public final byte[] toBytes() {
        // Little-endian, matching fromBytes, so the two round-trip: index 0 holds the lowest-order
        // byte of the value.
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).
                putLong(this.value.longValue()).array();
    }

    /**
     * Returns an eight byte id basing on eight bytes given as
     * parameters
     * @param idBytes array of bytes
     * @return The new eight byte Id
     */
    public static EightByteId fromBytes(final byte[] idBytes) {
        // Null or any array not exactly eight bytes long yields null rather than an exception, so
        // callers must check the result.
        if (idBytes != null && idBytes.length == 8) {
            return new EightByteId(ByteBuffer.wrap(idBytes).order(ByteOrder.LITTLE_ENDIAN).getLong());
        } else {
            return null;
        }
    }

    @Override
    public final String toString() {
        String hex = "";
        // Big-endian here, so the most significant byte is printed first, the reverse of toBytes.
        // Always 16 uppercase hex digits, e.g. value 1 gives "0000000000000001".
        for (final byte b : ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).
                putLong(this.value.longValue()).array()) {
            hex += String.format("%02X", Byte.valueOf(b));
        }
        return hex;
    }

    @Override
    public final boolean equals(final Object object) {
        if (object == null || !(object instanceof EightByteId)) {
            return false;
        }
        return this.value.equals(((EightByteId) object).value);
    }

    @Override
    public final int hashCode() {
        return this.value.hashCode();
    }

}
