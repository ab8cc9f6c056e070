/*
 * Builds and parses framed packets. A frame is STX (2), a sequence byte, 'V', a two-letter command
 * identifier, an optional payload, ETX (3) and an XOR checksum of the bytes before it. One
 * constructor assembles such a frame for sending; another reads one from a stream byte by byte up
 * to ETX plus the checksum byte. Static helpers pull the sequence, the identifier and the first
 * payload byte back out of raw bytes, and getCommand maps the identifier to a Command through
 * commandsById.
 */
package com.belsato.vitalograph.protocol;

import com.belsato.vh.utility.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public final class VitalographPacket extends DataPacket implements Serializable {

    /**
     * Evaluates to 500 ms, the larger of the 100 ms poll interval and 500 ms; it is used only to
     * wait for trailing bytes when describing an invalid packet.
     */
    private static final long packetTimeoutMillis = Math.max(StreamUtils.pollIntervalMillis, TimeUnit.MILLISECONDS.toMillis(500 ));
    /**
     * Filled by the static block below from every Command, keyed by its two-letter identifier.
     */
    private static HashMap commandsById = new HashMap<String, Command>();

    public static enum Command {
        DeviceIdentification("DI", Multiplicity.Single),
        ClearMemory("CM", Multiplicity.No),
        SetZones("SZ", Multiplicity.No),
        GetZones("GZ", Multiplicity.Single),
        GetBatteryLevel("GB", Multiplicity.Single),
        ResetDefaults("RD", Multiplicity.No),
        GetTime("GT", Multiplicity.Single),
        GetID("ID", Multiplicity.Single),
        GetPersonalBest("PB", Multiplicity.Single),
        SetPersonalBest("SP", Multiplicity.No),
        SetTime("ST", Multiplicity.No),
        ViewMemory("VM", Multiplicity.Multiple),
        ExitRemote("XR", Multiplicity.No);

        private final String identifier;

        private final Multiplicity multiplicity;

        /**
         * A null identifier is allowed; any other must be exactly two characters, and this is
         * checked when the enum class loads.
         */
        Command(String cmdId, Multiplicity cmdMultiplicity) {

            if ((cmdId != null) && (cmdId.length() != 2)) {
                throw new IllegalArgumentException("Message identifier shall have 2 characters.");
            }

            identifier = cmdId;
            multiplicity = cmdMultiplicity;
        }
    }

    static {

        // All thirteen identifiers are distinct, so each Command gets its own entry.
        for (Command command: Command.values()) { commandsById.put(command.identifier, command); }
    }


    public enum Multiplicity {
        No,
        Single,
        Multiple
    }

    /**
     * Builds a command packet with no payload, seven bytes in total.
     */
    public VitalographPacket(byte sequence, byte serialNumberP, Command command) {

        this(sequence, (byte) 86, command, null);
    }

    /**
     * Reads one frame: the first byte must be STX, then single bytes up to and including ETX, then
     * one checksum byte. Only those bytes are kept. A read failure, a missing STX or 5000 bytes
     * without ETX becomes an IOException whose message lists the bytes read so far and any that
     * follow shortly after.
     */
    public VitalographPacket(InputStream inputSteam) throws IOException {

        byte[] buffer = new byte[5000];
        int length = 0;

        try {
            int singleByteLength;

            int START = 1;
            length += StreamUtils.readExactly(inputSteam, buffer, 0, START);

            // STX
            if (buffer[0] != 2) {
                throw new IOException("STX not found at the beginning of the packet");
            }

            while (true) {

                // Checked before each read so that the next byte always has room in the 5000-byte
                // buffer.
                if (length >= buffer.length) {
                    throw new IOException("Buffer overflow, read " + buffer.length + " bytes, but ETX was not found");
                } else {
                    // Reading one byte at a time stops exactly at ETX and the checksum, which
                    // leaves any later frame in the stream.
                    singleByteLength = StreamUtils.readExactly(inputSteam, buffer, length, 1);
                    length += singleByteLength;
                    // ETX
                    if (buffer[length - 1] == 3) break;
                }
            }
            int CHK = 1;
            singleByteLength = StreamUtils.readExactly(inputSteam, buffer, length, CHK);
            length += singleByteLength;

            // Copies only the used part of the buffer.
            super.setBytes(Arrays.copyOfRange(buffer, 0, length));

        }catch (IOException e) {
            throw new IOException("Cannot read packet: " + e.getMessage()
                    + describeInvalidBytes(inputSteam, buffer, length));

        }

    }

    /**
     * Formats the first min(length, 100) bytes already read. If that is under 100, it waits up to
     * packetTimeoutMillis, reads up to 100 more bytes into the start of the same buffer and
     * formats those too. It returns an empty string when nothing was read at all and appends "
     * ..." once 100 or more bytes were described. Errors while reading the extra bytes are only
     * logged.
     */
    private static String describeInvalidBytes(InputStream inputSteam, byte[] bytes, int length) {

        int maxDescribeInvalidBytesLength = Math.min(length, 100);

        StringBuilder sb = new StringBuilder();
        sb.append(" invalid bytes: ");
        sb.append(formatBytes(bytes, maxDescribeInvalidBytesLength));

        if (maxDescribeInvalidBytesLength < 100) {
            int readBytesLength = 0;
            try {
                if (StreamUtils.isAvailableWithin(inputSteam, packetTimeoutMillis)) {
                    readBytesLength = StreamUtils.readAvailable(inputSteam, bytes, 0, 100);
                }
                if (maxDescribeInvalidBytesLength > 0) {
                    sb.append(' ');
                }
                sb.append(formatBytes(bytes, readBytesLength));

                maxDescribeInvalidBytesLength += readBytesLength;
            } catch (Throwable ignore) {
                Logger.d(VitalographProtocol.TAG, "Error while reading invalid bytes: " + ignore.getMessage());
            }
        }

        if (maxDescribeInvalidBytesLength <= 0) {
            return "";
        }

        if (maxDescribeInvalidBytesLength >= 100) {
            sb.append(" ...");
        }

        return sb.toString();
    }

    /**
     * For example, sequence 1 with GetBatteryLevel and no payload gives 02 01 'V' 'G' 'B' 03 and
     * then the checksum 0x02^0x01^0x56^0x47^0x42^0x03 = 0x53.
     */
    public VitalographPacket(byte sequence, byte serialNumberP, Command command, byte[] payload) {

        // STX
        byte start = 2;

        // ETX
        byte end = 3;

        int length = 0;
        if (payload != null) {
            length = payload.length;
        }

        int pos = 0;

        // 5 header bytes, ETX and checksum around the payload
        byte[] bufferForSend = new byte[length + 5 + 2];

        bufferForSend[pos++] = start;
        bufferForSend[pos++] = sequence;

        bufferForSend[pos++] = 'V';

        bufferForSend[pos++] = (byte)command.identifier.charAt(0);
        bufferForSend[pos++] = (byte)command.identifier.charAt(1);

        if (payload != null) {
            System.arraycopy(payload, 0, bufferForSend, pos, length);
        }
        // pos moves past the payload even when it is null, because length is then 0.
        pos += length;

        bufferForSend[pos++] = end;

        // The checksum slot still holds 0 and checksum skips the last byte, so only the bytes
        // before it count.
        bufferForSend[pos] = checksum(bufferForSend);

        super.setBytes(bufferForSend);

    }

    /**
     * Needs at least 5 bytes; each byte becomes a char directly, so the identifier reads as its
     * two ASCII letters.
     */
    public static String getIdentifier(byte[] packetBytes) {

        if (packetBytes == null || packetBytes.length <= 4) return null;

        char[] buffer = new char[2];
        buffer[0] = (char) packetBytes[3];
        buffer[1] = (char) packetBytes[4];

        String identifier = String.valueOf(buffer);

        return identifier;
    }

    /**
     * Returns byte 1, the sequence, or null for a null array or one of 2 bytes or fewer.
     */
    public static Byte getSequence(byte[] packetBytes) {

        if (packetBytes == null || packetBytes.length <= 2) return null;

        byte sequence = packetBytes[1];

        return sequence;
    }

    public static Byte getPayloadValue(byte[] packetBytes) {

        // The first payload byte follows STX, sequence, 'V' and the two-letter identifier; null
        // for packets of 5 bytes or fewer.
        if (packetBytes == null || packetBytes.length <= 5) return null;

        return packetBytes[5];
    }

    // XOR of all bytes except the last one
    static byte checksum(byte[] bytes) {
        byte checksum = 0;

        // Null or empty input gives 0, and a one-byte array returns that byte because the loop
        // never runs; for example, {2, 1, 9} gives 2 ^ 1 = 3.
        if (bytes != null && bytes.length > 0) {
            checksum = bytes[0];
            for (int i = 1; i < bytes.length - 1; ++i) {
                checksum = (byte)(checksum ^ bytes[i]);
            }
        }

        return checksum;
    }

    /**
     * Returns null when the packet is shorter than 5 bytes or its identifier matches no Command.
     */
    public final Command getCommand() {

        String identifier = getIdentifier(getBytes());
        Command command = (Command) commandsById.get(identifier);

        return command;
    }
}
