/*
 * Parses blood pressure readings for one meter. It names the service and characteristic the base
 * class connects to, accepts any frame longer than seven bytes, and decodes the flag byte and the
 * little-endian fields into a map from name to value. validateData returns false when any of four
 * fields holds 2047, and frames the base class keeps are queued here for it to deliver. A scan
 * filter on the same service is built only on Lollipop and later.
 */
package com.belsato.vh.meter.and;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanFilter;
import android.os.Build;
import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.UUID;

public class AndBpmGattClient extends AndBaseGattClient {

    /*
     * String data for this client.
     */
    private static final byte[] stringData2 = new byte[] {
        
    };
    
    @Override
    protected final void prepareKey() {
        // The base class reads these two UUIDs when services become ready and when data arrives;
        // its constructor calls this method so they are set before any connection.
        serviceUuid = uuidB;
        characteristicUuid = uuidC;
    }

    @Override
    protected final void initLengths() {
        expectedLength = 18;
        alternateLength = 11;
    }

    @Override
    protected final boolean handleValue(byte[] value) {
        
        /*
         * Verify that the data we got is not null and that it's long enough.
         */
        if (value == null) {
            return false;
        }
        
        // A frame needs the flags byte plus three 16-bit values, so an 8-byte frame passes and a
        // 7-byte frame fails.
        if (value.length > 7) {
            return true;
        }
        
        return false;
    }
    
    @Override
    protected final boolean validateData(byte[] value) {
        HashMap<String, Integer> fields = decodeFields(value);
        
        // Each lookup unboxes the Integer returned by decodeFields, so the keys here must match
        // the ones put there, or unboxing a null throws NullPointerException.
        int systolic = fields.get(decodeStringTable(stringData2[21], 35, stringData2[9]));
        int diastolic = fields.get(decodeStringTable(stringData2[9], stringData2[9] | 0x13, stringData2[26]));
        int meanArterialPressure = fields.get(decodeStringTable(-stringData2[23], stringData2[9], -stringData2[18]));
        int hsr = fields.get(decodeStringTable(-stringData2[39], 27, stringData2[26]));

        // A value of 2047 in any one field is enough to return false; for example, a pulse of 2047
        // with valid pressures still fails.
        if ((systolic == 2047) || (diastolic == 2047) || (meanArterialPressure == 2047) || (hsr == 2047)) {
            /*
             * The value from the sensor wasn't valid.
             */
            return false;
        }
        return true;
    }

    @Override
    protected final void queueData(UUID uuid, byte[] value) {
        // Values for any other characteristic are dropped, so only the main characteristic's
        // readings reach pendingEntries.
        if (uuid.equals(characteristicUuid)) {
            pendingEntries.add(new AbstractMap.SimpleEntry<UUID, byte[]>(characteristicUuid, value));
        }
    }
    
    @Override
    protected final HashMap<String, Integer> decodeFields(byte[] value) {
        HashMap<String, Integer> fields = new HashMap<String, Integer>();
        
        final ByteBuffer bb = ByteBuffer.wrap(value);
        int flags = 0;
        // The flags byte sits at index 0; bits 0 to 4 select unit, timestamp, pulse, user and
        // body-movement fields, and masking each bit makes the byte's sign extension harmless.
        flags = bb.get();
    
        int unitFlag = flags & 1;
        int dateFlag = (flags >>> 1) & 1;
        int pulseFlag = (flags >>> 2) & 1;
        int userFlag = (flags >>> 3) & 1;
        int bodyMovementFlag = (flags >>> 4) & 1;
    
        short systolic = 0;
        short diastolic = 0;
        short meanArterialPressure = 0;
        // When the pulse flag is clear, this -1 is what gets stored in the map.
        short pulseRate = (short) -1;
        
 
        if (unitFlag == 0) {
            // ByteBuffer reads big-endian, so reverseBytes gives the little-endian value; bytes
            // 0x78 0x00 at index 1 yield 0x0078, which is 120.
            systolic = Short.reverseBytes(bb.getShort(1));
            diastolic = Short.reverseBytes(bb.getShort(3));
            meanArterialPressure = Short.reverseBytes(bb.getShort(5));
        } else {
            systolic = Short.reverseBytes(bb.getShort(1));
            diastolic = Short.reverseBytes(bb.getShort(3));
            meanArterialPressure = Short.reverseBytes(bb.getShort(5));
        }

        fields.put(decodeStringTable(stringData2[21], 35, stringData2[9]), (int) systolic);
        fields.put(decodeStringTable(stringData2[9], stringData2[9] | 0x13, stringData2[26]), (int) diastolic);
        fields.put(decodeStringTable(-stringData2[23], stringData2[9], -stringData2[18]), (int) meanArterialPressure);
        
        // Optional fields follow the pressures from index 7 in flag order, and each one present
        // moves offset by its size; flags 0x06 put the pulse at 14, after a 7-byte timestamp.
        int offset = 7;
        if (dateFlag == 1) {
            parseTimestamp(value, offset);
            offset += 7;
        }
        
        if (pulseFlag == 1) {
            pulseRate = Short.reverseBytes(bb.getShort(offset));
            offset += 2;
            
        }
        fields.put(decodeStringTable(-stringData2[39], 27, stringData2[26]), (int) pulseRate);
        
        if (userFlag == 1) {
            // The user and body-movement bytes are read but not stored, and an absolute get past
            // the end of a short frame throws IndexOutOfBoundsException.
            bb.get(offset);
            offset++;
            
        }
        
        if (bodyMovementFlag == 1) {
            bb.get(offset);
        }
        return fields;
    }
    
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected final ScanFilter createScanFilter() {
        ScanFilter btsf = null;
        // Below Lollipop the method returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            btsf = new ScanFilter.Builder()
                    .setServiceUuid(new ParcelUuid(uuidB))
                    .build();
        }
        return btsf;
    }
    
    /**
     * Builds a string of techSupport + 8 bytes: the first is 100 + 3 * seed, and each next one is
     * the previous one minus table[entries + 4 + k] plus two, for k counting from zero.
     */
    private static String decodeStringTable(int seed, int entries, int techSupport) {
        
        /*
         * The offset in the string table.
         */
        int baseline = entries + 4;
        
        /*
         * The table for the search string data.
         */
        byte[] table = stringData2;

        /*
         * The total length of the string.
         */
        int stringLength = techSupport + 8;
        
        /*
         * The ASCII value of the first letter.
         */
        int letter = 100 + 3 * seed;
        
        /*
         * An index to write to bucket.
         */
        int index = 0;
        
        /*
         * Temporary vector where the ASCII values are placed.
         */
        byte[] bucket = new byte[stringLength];
        
        /*
         * The index of the last letter.
         */
        int distance = stringLength - 1;
        
        int previous = 0;
        int acker = 0;
        boolean store;
        
        if (table == null) {
            previous = distance;
            acker = baseline;
            store = false;
        } else {
            store = true;
        }

        /*
         * Each letter is the previous one minus the next table entry plus two.
         */
        while (true) {
            if (store) {
                bucket[index] = (byte) letter;
                
                // The post-increment compares before adding one, so the loop returns right after
                // writing the last slot, at index stringLength - 1.
                if (index++ == distance) {
                    // The String(byte[], int) constructor with a high byte of 0 maps each byte to
                    // one char.
                    return new String(bucket, 0);
                }
                
                previous = letter;
                acker = table[baseline];
                store = false;
                continue;
            }
            
            ++baseline;
            letter = previous - acker + 2;
            store = true;
        }
    }
}
