/*
 * Builds the byte commands sent to the device and checks its replies. The fixed two-byte commands
 * start with 27 and are written as they are by the GATT clients. Device records are scanned at two
 * slots, offsets 6 and 14. Each slot is keyed by the three bytes just before its offset and used
 * to build signature, beacon and demand requests. buildTimeSyncCommand compares the device clock
 * with the configured timezone's clock, the framing methods wrap payloads between the two marks,
 * and validateChecksum checks 124-byte blocks. Keys move as six-hex-character strings, joined with
 * "7C" by appendDateKey and split again by parseDateKeySet.
 */
package com.belsato.vh.md.triomotion;

import com.belsato.vh.content.MedicalDevice;
import com.belsato.vh.utility.ConversionUtil;
import com.belsato.vh.utility.Logger;
import com.belsato.vh.utility.TimezoneConfig;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Encodes and decodes device packets.
 */

public class TrioMotionPacketCodec {
    private static final String LOG_TAG = TrioMotionPacketCodec.class.getSimpleName();

    // Commands below start with 27 (0x1B), the ASCII escape character
    private static final byte NO_DATA_BYTES[] = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

    static final byte[] USER_SETTING_COMMAND = {27, 19};
    static final byte[] DEVICE_INFO_COMMAND = {27, 23};
    static final byte[] TALLIES_COMMAND = {27, 93};
    static final byte[] DEVICE_SETTING_COMMAND = {27, 25};
    static final byte[] GOAL_STATUS_COMMAND = {27, 34};
    static final byte[] PROCESS_COMMAND = {27, 39};

    /**
     * Copied as the first two bytes of every 5-byte signature request.
     */
    private static byte SIGNATURE_REQUEST_PREFIX[] = {27, 38};
    private static final byte BEACON_REQUEST_PREFIX[] = {27, 36};
    private static final byte DEMAND_REQUEST_PREFIX[] = {27, 37};
    private static final byte TIME_SYNC_PREFIX[] = {27, 22};
    private static final byte PREFIX_MARK[] = {(byte) 0x23, (byte) 0x44, (byte) 0x45, (byte) 0x4c, (byte) 0x49, (byte) 0x4d, (byte) 0x23}; // '#DELIM#'
    private static final byte SUFFIX_MARK[] = {(byte) 0x2A, (byte) 0x44, (byte) 0x45, (byte) 0x4c, (byte) 0x49, (byte) 0x4d, (byte) 0x2A}; // '*DELIM*'

    /**
     * Remove the first packet from a queue and return it.
     *
     * @param queue the queue of byte[] packets
     * @return the packet data
     */
    static byte[] removeFirstPacket(ArrayList queue) {
        // The queue must not be empty: ArrayList.get(0) throws IndexOutOfBoundsException
        // otherwise.
        byte[] nextPacket = (byte[]) queue.get(0);
        queue.remove(0);
        return nextPacket;
    }

    /**
     * Each record can hold two slots, at offsets 6 and 14. A slot counts only when the byte four
     * past its offset (index 10 or 18) is 0x01, and its key is the three bytes before the offset.
     * Keys already in keys are skipped, but keys is not updated, so the same key in two records
     * gives two requests. keys must be non-null once a flagged slot is found.
     */
    static ArrayList buildSignatureRequests(ArrayList time, HashSet keys) {
        ArrayList requests = new ArrayList();

        if (time != null && time.size() > 0) {
            Iterator i = time.iterator();

            while (i.hasNext()) {
                byte[] packetData = (byte[]) i.next();

                // A length of 11 is the minimum that makes index 10 readable; the second slot
                // needs 19.
                if (packetData.length >= 11) {
                    if (packetData[10] == 0x01) {
                            addSignatureRequest(packetData, 6, requests, keys);
                    }
                }

                if (packetData.length >= 19) {
                    if (packetData[18] == 0x01) {
                            addSignatureRequest(packetData, 14, requests, keys);
                    }
                }
            }
        }

        Logger.i(LOG_TAG, "generateSignatureDataRequestDateList Size = " + requests.size());
        return requests;
    }

    /**
     * Uses the same flagged slots as buildSignatureRequests but does not filter by known keys.
     * Each key's hex goes into one string followed by "7C", so keys 010203 and 040506 give
     * "0102037C0405067C". The string is passed to ConversionUtil.hexToBytes. Returns null when no
     * slot is flagged.
     */
    static byte[] buildSignatureDataPayload(ArrayList time) {
        StringBuffer keyListString = new StringBuffer("");

        if (time != null && time.size() > 0) {
            Iterator i = time.iterator();

            while (i.hasNext()) {
                byte[] packetData = (byte[]) i.next();

                if (packetData.length >= 11) {
                    if (packetData[10] == 0x01) {
                        appendDateKey(packetData, 6, keyListString);
                    }
                }

                if (packetData.length >= 19) {
                    if (packetData[18] ==  0x01) {
                        appendDateKey(packetData, 14, keyListString);
                    }
                }
            }
        }

        if (keyListString.length() > 0) {
            return ConversionUtil.hexToBytes(keyListString.toString());
        }

        return null;
    }

    private static void appendDateKey(byte[] packetData, int offset, StringBuffer frontBackAfterBuffer) {
        byte[] signatureKeyBytes = new byte[3];
        // The key is the three bytes just before the slot offset, for example indices 3 to 5 for
        // offset 6.
        System.arraycopy(packetData, offset - 3, signatureKeyBytes, 0, 3);
        final String signatureKey = ConversionUtil.bytesToHex(signatureKeyBytes);
        // build the key list
        frontBackAfterBuffer.append(signatureKey).append("7C");
    }

    /**
     * Splits a hex string in the form built by appendDateKey back into keys. For example,
     * "0102037C0405067C" gives {"010203", "040506"}. Null or empty input gives an empty set.
     */
    static HashSet parseDateKeySet(String keyData) {

        HashSet keySet = new HashSet();

        // A trailing fragment shorter than six characters is dropped: for "0102037C04" only
        // "010203" is added. Separators are not checked, and repeated keys collapse in the set.
        if (keyData != null && keyData.length() > 0) {
            // Each entry is 6 hex key characters followed by the 2-character separator.
            for (int pos = 0; pos + 6 <= keyData.length(); pos += 8) {
                keySet.add(keyData.substring(pos, pos + 6));
            }
        }
        return keySet;
    }

    /**
     * Builds the 5-byte packet 27, 38 followed by the three key bytes, but only when the key's hex
     * form is not already in the set.
     */
    private static void addSignatureRequest(byte[] packetData, int offset, ArrayList list, HashSet backGroundAfterKeySet) {
        byte[] signatureKeyBytes = new byte[3];
        System.arraycopy(packetData, offset - 3, signatureKeyBytes, 0, 3);
        final String signatureKey = ConversionUtil.bytesToHex(signatureKeyBytes);
        if (false == backGroundAfterKeySet.contains(signatureKey)) {
            byte[] signatureRequestPacket = new byte[5];
            System.arraycopy(SIGNATURE_REQUEST_PREFIX, 0, signatureRequestPacket, 0, 2);
            System.arraycopy(signatureKeyBytes, 0, signatureRequestPacket, 2, 3);
            list.add(signatureRequestPacket);
        }
    }

    /**
     * Unlike the signature scan, there is no flag check. The length limits of 10 and 18 come from
     * addBeaconEntry reading up to offset + 3.
     */
    static ArrayList buildBeaconRequests(ArrayList time) {
        ArrayList requests = new ArrayList();

        if (time != null && time.size() > 0) {
            Iterator i = time.iterator();

            while (i.hasNext()) {
                byte[] packetData = (byte[]) i.next();

                if (packetData.length >= 10) {
                    addBeaconEntry(packetData, 6, requests);
                }

                if (packetData.length >= 18) {
                    addBeaconEntry(packetData, 14, requests);
                }
            }
        }

        return requests;
    }

    private static void addBeaconEntry(byte[] packetData, int offset, ArrayList list) {
        // Only the low six bits are the count, so 0xD8 gives 24 and the two high bits are ignored.
        byte curHourProcessCount = (byte) ((packetData[offset] & 0x3F));
        if (curHourProcessCount > 0) {
            // A slot whose three following bytes are all 0xFF produces no request.
            if (!(packetData[offset + 1] == (byte) 0xFF &&
                    packetData[offset + 2] == (byte) 0xFF &&
                    packetData[offset + 3] == (byte) 0xFF)) {
                // Layout: prefix, three key bytes, start byte, end byte; both range bytes carry
                // 0xC0 in their high bits.
                byte[] beaconRequestPacket = new byte[7];
                System.arraycopy(BEACON_REQUEST_PREFIX, 0, beaconRequestPacket, 0, 2);
                System.arraycopy(packetData, offset - 3, beaconRequestPacket, 2, 3);

                // One plus the number of leading set bits. For FF F0 00 that is 1 + 8 + 4 = 13,
                // the first unset position counting from 1.
                byte minExerciseTime = countLeadingOneBits(packetData, offset + 1);
                if (curHourProcessCount == 0x18) {
                    // a count of 24 ends the requested range at 0xD8
                    beaconRequestPacket[5] = (byte) (0xc0 | minExerciseTime);
                    beaconRequestPacket[6] = (byte) 0xd8;
                    list.add(beaconRequestPacket);
                } else if (curHourProcessCount >= minExerciseTime) {
                    // range from the first free slot up to the current count
                    beaconRequestPacket[5] = (byte) (0xc0 | minExerciseTime);
                    beaconRequestPacket[6] = (byte) (0xc0 | curHourProcessCount);
                    list.add(beaconRequestPacket);
                }
            }
        }
    }

    /**
     * Counts the leading "on" bits of up to three bytes, reading from the most significant bit.
     *
     * @param packetData bytes to examine
     * @param offset     the first byte index to look at
     * @return one plus the number of leading on bits
     */
    private static byte countLeadingOneBits(byte[] packetData, int offset) {
        byte res = (byte) 1;

        // A zero first byte returns 1 at once. Otherwise 0xFF bytes add 8 each, and the first
        // other byte adds its leading ones and stops the scan. Three 0xFF bytes give 25.
        if (packetData[offset] == (byte) 0) {
            return res;
        }

        for (int i = 0; i < 3; i++) {
            if (packetData[offset + i] == (byte) 0xff) {
                res += 8;
            } else {
                byte curByte = packetData[offset + i];
                // Padding to eight characters keeps leading zero bits, so 0x3F becomes "00111111"
                // and adds nothing.
                String byteString = (String.format("%8s", Integer.toBinaryString(curByte & 0xFF)).replace(' ', '0'));
                int j = 0;
                while (j < byteString.length() && '1' == byteString.charAt(j)) {
                    res++;
                    j++;
                }
                break;
            }
        }

        return res;
    }

    /**
     * Builds prefix 27, 37, then the first three bytes of packetData, then a 3-byte bit mask. time
     * is expected to be a 7-byte beacon request whose last byte holds the count.
     */
    static byte[] buildDemandPacket(byte[] packetData, byte[] time) {
        // prefix + 3 time bytes + 3 demand bytes
        byte[] demandPacket = new byte[8];
        System.arraycopy(DEMAND_REQUEST_PREFIX, 0, demandPacket, 0, 2);
        System.arraycopy(packetData, 0, demandPacket, 2, 3);
        if (time == null || time.length != 7 || time[6] == (byte) 0xD8) {
            // no bounded range: request everything with three 0xFF bytes
            System.arraycopy(NO_DATA_BYTES, 0, demandPacket, 5, 3);
        } else {
            // The low six bits give the number of leading ones. For an end byte of 0xD4, that is
            // 20 ones and 4 zeros, mask FF FF F0; 0xC0 gives 00 00 00.
            byte numRequested = (byte) (time[6] & 0x3F);
            StringBuffer sb = new StringBuffer("");
            for (int i = 0; i < numRequested; i++) {
                sb.append("1");
            }
            int numZeros = 24 - numRequested;
            while (numZeros-- > 0) {
                sb.append("0");
            }
            // BigInteger.toByteArray adds a leading sign byte when the top bit is set (00 FF FF
            // F0), and the loop keeps the last three bytes. A count above 24 makes numZeros
            // negative, so the string grows past 24 ones and the kept bytes are FF FF FF.
            BigInteger bi = new BigInteger(sb.toString(), 2);
            byte[] demand = bi.toByteArray();

            // keep the three least significant bytes of the bit mask
            final byte[] leastSignificantBytes = {(byte) 0x00, (byte) 0x00, (byte) 0x00};
            for (int demandIndex = demand.length - 1, sigByteIndex = leastSignificantBytes.length - 1;
                     demandIndex >= 0 && sigByteIndex >= 0;
                     --demandIndex, --sigByteIndex) {
                leastSignificantBytes[sigByteIndex] = demand[demandIndex];
            }
            System.arraycopy(leastSignificantBytes, 0, demandPacket, 5, 3);
        }
        return demandPacket;
    }

    /**
     * @param payload    time bytes reported by the device
     * @param deviceInfo the device whose timezone settings are used
     * @return the time sync command, or null when no sync is needed or possible
     */
    static byte[] buildTimeSyncCommand(byte[] payload, MedicalDevice deviceInfo) {
        // The payload must hold at least nine bytes, indices 2 to 8. Null is returned when the
        // timezone or drift setting is missing, the timezone ID does not round-trip, or the clocks
        // differ by no more than the allowed drift.
        byte[] deviceTimebytes = payload;
        byte[] time = null;

        TimezoneConfig timezoneConfig = TimezoneConfig.fromDevice(deviceInfo);

        if (timezoneConfig.getTimezone() != null && timezoneConfig.getAllowedTimeDrift() != -1) {

            final String timeZoneId = timezoneConfig.getTimezone();
            Calendar currentTime = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId), Locale.US);

            final String calTimeZone = currentTime.getTimeZone().getID();

            // TimeZone.getTimeZone falls back to GMT for unknown IDs, so a mismatch means the
            // configured ID was not recognised.
            if (!calTimeZone.equals(timeZoneId)) {
                Logger.e(LOG_TAG, " Timezone did not match with android timezone ID, Configured Timezone ID = " + timezoneConfig.getTimezone() + " Android returned Timezone ID is = " + currentTime.getTimeZone().getID());
                return time;
            }

            byte seconds = (byte) currentTime.get(Calendar.SECOND);
            byte minutes = (byte) currentTime.get(Calendar.MINUTE);
            // Calendar.HOUR runs 0 to 11, and adding 12 for PM gives a 0 to 23 hour; the device
            // hour is treated the same way using bit 0 of byte 5.
            byte hours = (byte) currentTime.get(Calendar.HOUR);
            byte days = (byte) currentTime.get(Calendar.DAY_OF_MONTH);
            byte months = (byte) (currentTime.get(Calendar.MONTH) + 1);
            short year = (short) currentTime.get(Calendar.YEAR);
            // AM_PM format: 1 for PM, and 0 for AM
            int amPmFormat = currentTime.get(Calendar.AM_PM);
            if (amPmFormat == Calendar.PM) {
                hours += 12;
            }
            Logger.i(LOG_TAG, "Calcualted Time = " + "TimeZoneId " + currentTime.getTimeZone().getID() + " seconds " + seconds + " minutes " + minutes + " hours " + hours + " days " + days + " month " + months + " year " + year + " AM_PMFormat " + amPmFormat);

            byte dSeconds = deviceTimebytes[4];
            byte dMinutes = deviceTimebytes[3];
            byte dHours = (byte) (deviceTimebytes[2] & 0x3F);
            byte dDays = (byte) (deviceTimebytes[8] & 0x3F);
            byte dMonth = (byte) (deviceTimebytes[7] & 0x3F);
            short dYear = (short) (2000 + (short) (deviceTimebytes[6] & 0x3F));
            boolean dAM_PMFormat = ((deviceTimebytes[5] & 0x01) == 0x01);
            if (dAM_PMFormat) {
                dHours += 12;
            }

            Logger.i(LOG_TAG, " Device reported time dSeconds " + dSeconds + " dMinutes " + dMinutes + " dHours " + dHours + " dDays " + dDays + " dMonth " + dMonth + " dYear " + dYear + " AM_PMFormat " + dAM_PMFormat);

            Calendar deviceTime = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId), Locale.US);
            // Device months are 1-based and Calendar months 0-based, hence the minus one.
            deviceTime.set(dYear, dMonth - 1, dDays, dHours, dMinutes, dSeconds);

            long timeInSecond = currentTime.getTimeInMillis() / 1000;
            long deviceTimeInSecond = deviceTime.getTimeInMillis() / 1000;

            Logger.i(LOG_TAG, " timeSec = " + timeInSecond + " and deviceTimeSec = " + deviceTimeInSecond);

            // The comparison is strict: with an allowed drift of 60, a 60-second gap gives no sync
            // and 61 seconds does.
            boolean timeDrift = (Math.abs(timeInSecond - deviceTimeInSecond) > timezoneConfig.getAllowedTimeDrift());

            if (timeDrift) {
                time = new byte[9];
                time[0] = TIME_SYNC_PREFIX[0];
                time[1] = TIME_SYNC_PREFIX[1];
                time[2] = (byte) (hours | 0xC0);
                time[3] = minutes;
                time[4] = seconds;
                // Byte 5 is copied unchanged from the device payload; the time fields get 0xC0 in
                // their high bits as in the request packets.
                time[5] = payload[5];
                time[6] = (byte) (((byte) (year - 2000)) | 0xC0);
                time[7] = (byte) (months | 0xC0);
                time[8] = (byte) (days | 0xC0);
            }
        } else {
            Logger.w(LOG_TAG, " Timezone setting are not avialable for this device");
        }
        return time;
    }

    /**
     * @param ms       the buffer to append
     * @param head     bytes written before the start mark
     * @param tail     bytes written between the start and end marks
     * @return ByteArrayOutputStream
     */
    static ByteArrayOutputStream appendFramedPayload(ByteArrayOutputStream ms, byte[] head, byte[] tail) {
        // Writes head, start mark, tail, end mark into the given stream and returns the same
        // stream so calls can be chained.
        ms.write(head, 0, head.length);
        ms.write(PREFIX_MARK, 0, PREFIX_MARK.length);
        ms.write(tail, 0, tail.length);
        ms.write(SUFFIX_MARK, 0, SUFFIX_MARK.length);
        return ms;
    }

    /**
     * @param cmd      command
     * @param payload: message to wrap
     * @return byte[]: the command followed by the payload between the delimiter marks
     */
    static byte[] frameMessage(byte[] cmd, byte[] payload) {
        // For a 2-byte command and a 3-byte payload the result is 2 + 7 + 3 + 7 = 19 bytes.
        ByteArrayOutputStream ms = new ByteArrayOutputStream();
        ms.write(cmd, 0, cmd.length);
        ms.write(PREFIX_MARK, 0, PREFIX_MARK.length);
        ms.write(payload, 0, payload.length);
        ms.write(SUFFIX_MARK, 0, SUFFIX_MARK.length);
        return ms.toByteArray();
    }

    static boolean validateChecksum(byte[] payload) {
        int PAYLOAD_LENGTH = 124;
        int CHECKSUM_LENGTH = 2;
        // Rounds the length down to a multiple of 124, so 254 bytes give 248 data bytes. The two
        // bytes after that are the checksum, and bytes 250 to 253 are ignored. Fewer than 124
        // bytes, or exactly 124, fail because the checksum bytes are missing.
        int fullPayloadLength = payload.length / PAYLOAD_LENGTH * PAYLOAD_LENGTH;
        if (fullPayloadLength > 0 && payload.length >= (fullPayloadLength + 2)) {
            byte[] checkSumBytes = new byte[CHECKSUM_LENGTH];
            byte[] payloadBytes = new byte[fullPayloadLength];

            System.arraycopy(payload, fullPayloadLength, checkSumBytes, 0, 2);
            System.arraycopy(payload, 0, payloadBytes, 0, fullPayloadLength);
            ByteBuffer shortBuf = ByteBuffer.wrap(checkSumBytes);
            // ByteBuffer reads big-endian by default, so the first checksum byte is the high byte.
            short expectedCheckSum = shortBuf.getShort();
            int checksumVal = 0;
            for (byte b : payloadBytes) checksumVal += b & 0xFF;
            // The sum of unsigned bytes is kept modulo 65536 to match the 16-bit checksum.
            checksumVal &= 0x00FFFF;
            Logger.i(LOG_TAG, "validateChecksum calculated checksumVal = " + checksumVal + "  expectedChecksum = " + expectedCheckSum);
            return (expectedCheckSum & 0xFFFF) == checksumVal;
        } else {
            // the length isn't right, there is not the correct amount of bytes for the packet
            return false;
        }
    }
}
