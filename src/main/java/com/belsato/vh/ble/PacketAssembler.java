package com.belsato.vh.ble;

import android.util.Base64;

import com.belsato.vh.utility.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.AbstractMap.SimpleEntry;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

/**
 * Serialises UUID/value pairs into one stream of packets. Each packet is a 3-byte header, a 7-bit
 * length and the value bytes.
 */
public final class PacketAssembler {

    enum HeaderType {
        UUID_BASED,
        CUSTOM,
    }

    private static final UUID BASE_UUID = UUID.fromString("00000000-0000-1000-8000-00805f9b34fb");
    /**
     * The mask clears bits 16-31, so a UUID of the form 0000xxxx-0000-1000-8000-00805f9b34fb
     * matches BASE_UUID after masking.
     */
    private static final UUID UUID_MASK = UUID.fromString("ffff0000-ffff-ffff-ffff-ffffffffffff");


    /**
     * Packs up the values in the UUID/Byte Array list as
     * Base64-encoded data in the order of the list.
     *
     * @return - Packed data in Base64 encoding
     */
    static String packReadings(LinkedList<SimpleEntry<UUID, byte[]>> readingsWithUuids) {
        String packedReadings = "";

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Packets keep list order. An entry whose packet is null (for example a null value) is
        // skipped without stopping the rest.
        for (Map.Entry<UUID, byte[]> reading : readingsWithUuids) {
            byte[] assembledPacket = assemblePacket(HeaderType.UUID_BASED, reading.getKey(), reading.getValue());

            if (assembledPacket != null) {
                try {
                    baos.write(assembledPacket);
                } catch (IOException e) {
                    Logger.e("GattClientPackager", "****packReadings() - failed while packing up", e);
                }
            }
        }

        // An empty list, or one where every packet failed, yields an empty string.
        if (baos.size() > 0) {
            byte[] bytes = baos.toByteArray();
            packedReadings = Base64.encodeToString(bytes, Base64.NO_WRAP);
        }

        // empty the queue, since we have finished packaging up the readings.
        readingsWithUuids.clear();

        return(packedReadings);
    }

    private static byte[] assemblePacket(HeaderType headerType, UUID uuid, byte[] reading) {
        byte[] packet = null;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            switch (headerType) {
            case CUSTOM:
                Logger.e("GattClientPackager", "****getCustomPacketHeader() must be overriden");
                Logger.e("GattClientPackager", "****getValidatedCustomPacketHeader() - Invalid Custom Packet Header for " + ((uuid != null) ? uuid.toString() : "<null UUID>"));
                // packReadings always passes UUID_BASED, so it never reaches this branch.
                baos.write(new byte[]{-113, 0, 0});
                break;
            default:
                // Header: 0x02 for a UUID on the Bluetooth base UUID, otherwise 0x12,
                // followed by bytes 2 and 3 of the UUID.

                UUID maskedUuid = new UUID(uuid.getMostSignificantBits() & UUID_MASK.getMostSignificantBits(), uuid.getLeastSignificantBits() & UUID_MASK.getLeastSignificantBits());

                if (BASE_UUID.equals(maskedUuid)) {
                    byte[] uuidArray = uuidToBytes(uuid);

                    // Bytes 2 and 3 of the UUID hold its 16-bit short form, most significant
                    // first. For 00002a35-0000-1000-8000-00805f9b34fb they are 0x2A, 0x35.
                    baos.write(new byte[]{2, uuidArray[2], uuidArray[3]});
                } else {
                    byte[] uuidArray = uuidToBytes(uuid);

                    baos.write(new byte[]{18, uuidArray[2], uuidArray[3]});
                }

                break;
            }

            baos.write(encodeLength(reading.length));
            baos.write(reading);

            packet = baos.toByteArray();
        } catch (Exception e) {
            Logger.e("GattClientPackager", "assembleReadingPacket() - failed to assemble packet for " + ((uuid != null) ? uuid.toString() : "<null UUID>"), e);
        }

        return (packet);
    }

    private static final byte[] uuidToBytes(UUID uuid) {
        long mostSig = uuid.getMostSignificantBits();
        long leastSig = uuid.getLeastSignificantBits();

        byte[] uuidBytes = new byte[16];

        for (int i=7; i>=0; --i) {
            uuidBytes[i] = (byte)(mostSig & 0xff);
            mostSig >>>= 8;
        }

        for (int i=15; i>=8; --i) {
            uuidBytes[i] = (byte)(leastSig & 0xff);
            leastSig >>>= 8;
        }

        return(uuidBytes);
    }

    private static final byte[] encodeLength(int length) {
        // Uses 7 bits per byte. Example: 300 has 23 leading zeros, so (31 - 23) / 7 + 1 = 2 bytes.
        // Zero gives (31 - 32) / 7 + 1 = 1 byte.
        int bytes_in_encoding = (31 - Integer.numberOfLeadingZeros(length)) / 7 + 1;
        byte[] encodedBytes = new byte[bytes_in_encoding];

        // Fill in the bytes from least significant to most significant
        for (int i=0; i<bytes_in_encoding; i++) {
            // Least significant group first, with the high bit meaning more bytes follow. Example:
            // 300 is encoded as 0xAC 0x02.
            encodedBytes[i] = (byte)(length & 0x7F | 0x80); // Take the 7 least significant bits, then set the high bit
            length >>>= 7; // Shift off 7 used bits
        }
        encodedBytes[encodedBytes.length - 1] &= 127; // Turn off MSB in last byte

        return(encodedBytes);
    }

}
