/*
 * Checks CurPbWriter.buildCurFile, which turns protobuf-encoded Striiv records into a cur.pb byte
 * file. The helpers build records with CodedOutputStream, writing field numbers directly so that
 * no generated classes are needed. The expected files start with the ASCII text "cur.pb" and a day
 * count. Any day block is followed by a four-byte length and an accel block. The tests cover
 * entries split across repeated fields and a truncated record.
 */
package com.belsato.vh.md.striiv;

import static org.junit.Assert.assertArrayEquals;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** cur.pb from Striiv Record files, written field by field as the generated parsers read them. */
public class CurPbWriterTest {

    /**
     * Lets each message be written by a lambda that receives the stream.
     */
    interface Fields { void write(CodedOutputStream out) throws IOException; }

    private static byte[] message(Fields fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        fields.write(out);
        // CodedOutputStream buffers its output, so without this flush the byte array could come
        // back short.
        out.flush();
        return bytes.toByteArray();
    }

    // Record{3 deviceId, 8 timestampBase 1600000000 = 2020-09-13 12:26:40 UTC, 6 entries}:
    // EntryData{1 offset 90, 3 activity{11..15}} and EntryData{1 offset 100, 9 accel{2 samples, 3 data, 4 trim}}.
    private static byte[] record() throws IOException {
        byte[] activity = message(o -> { o.writeInt32(11, 1); o.writeInt32(12, 72); o.writeInt32(13, 3);
            o.writeInt32(14, 4); o.writeInt32(15, 300); });
        byte[] accel = message(o -> { o.writeInt32(2, 2); o.writeBytes(3, ByteString.copyFrom(new byte[] {1, 2, 3}));
            o.writeInt32(4, 5); });
        byte[] entry1 = message(o -> { o.writeInt32(1, 90); o.writeByteArray(3, activity); });
        byte[] entry2 = message(o -> { o.writeInt32(1, 100); o.writeByteArray(9, accel); });
        // Field 6 is repeated, one occurrence per entry; field 8 is the base that the entry
        // offsets are added to.
        return message(o -> { o.writeByteArray(3, new byte[] {7}); o.writeUInt32(8, 1600000000);
            o.writeByteArray(6, entry1); o.writeByteArray(6, entry2); });
    }

    private static byte[] cur(byte[]... records) {
        // The varargs records are passed as a new ArrayList, in the order given.
        return CurPbWriter.buildCurFile(new ArrayList<>(Arrays.asList(records)));
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    @Test
    public void activityAndAccelEntriesBecomeDayAndAccelBlocks() throws IOException {
        // Worked example: base + 90 s is 12:28:10, and 60 s earlier is 12:27:10. The fields follow
        // as 1, 72, 3, 4, then 300 & 0xFF = 44. The accel block is stamped at base + 100 =
        // 12:28:20, followed by trim 5, samples 2 as two bytes, data length 3 as two bytes and the
        // 3 data bytes, 15 bytes in all.
        byte[] expected = concat("cur.pb".getBytes(),
                new byte[] {1, 0},                                   // one day
                new byte[] {13, 9, (byte) 0xE4, 0x07, 8, 0},         // 13.9.2020, 8 bytes
                new byte[] {12, 27, 10, 1, 72, 3, 4, 44},            // 60 s earlier; 300 steps keep low 8 bits
                new byte[] {15, 0, 0, 0},                            // accel block length
                new byte[] {(byte) 0xE4, 0x07, 9, 13, 12, 28, 20, 5, 2, 0, 3, 0, 1, 2, 3});
        assertArrayEquals(expected, cur(record()));
    }

    @Test
    public void activityInTwoPartsKeepsStepsAndHeartRate() throws IOException {
        // The first activity part sets only field 15 (5) and the second only field 12 (77). The
        // merged activity keeps both, and the unset fields 11, 13 and 14 become 0.
        byte[] entry = message(o -> { o.writeInt32(1, 90); o.writeByteArray(3, message(a -> a.writeInt32(15, 5)));
            o.writeByteArray(3, message(a -> a.writeInt32(12, 77))); });
        byte[] expected = concat("cur.pb".getBytes(), new byte[] {1, 0, 13, 9, (byte) 0xE4, 0x07, 8, 0},
                new byte[] {12, 27, 10, 0, 77, 0, 0, 5});            // both parts merged into one activity
        assertArrayEquals(expected, cur(message(o -> { o.writeByteArray(3, new byte[] {7}); o.writeUInt32(8, 1600000000);
            o.writeByteArray(6, entry); })));
    }

    @Test
    public void accelOnlyRecordKeepsAccelBlock() throws IOException {
        // With no activity entry, the day count is 0 and no day block is written, yet the accel
        // block is still written.
        byte[] accel = message(o -> { o.writeInt32(2, 2); o.writeBytes(3, ByteString.copyFrom(new byte[] {1, 2, 3}));
            o.writeInt32(4, 5); });
        byte[] entry = message(o -> { o.writeInt32(1, 100); o.writeByteArray(9, accel); });
        byte[] expected = concat("cur.pb".getBytes(), new byte[] {0, 0},   // no day
                new byte[] {15, 0, 0, 0},                                    // accel block length
                new byte[] {(byte) 0xE4, 0x07, 9, 13, 12, 28, 20, 5, 2, 0, 3, 0, 1, 2, 3});
        assertArrayEquals(expected, cur(message(o -> { o.writeByteArray(3, new byte[] {7}); o.writeUInt32(8, 1600000000);
            o.writeByteArray(6, entry); })));
    }

    @Test
    public void accelInTwoPartsKeepsTrimLength() throws IOException {
        // Trim comes in the first field-9 part, and samples and data come in the second; the
        // expected block matches the one-part case.
        byte[] entry = message(o -> { o.writeInt32(1, 100); o.writeByteArray(9, message(a -> a.writeInt32(4, 5)));
            o.writeByteArray(9, message(a -> { a.writeInt32(2, 2); a.writeBytes(3, ByteString.copyFrom(new byte[] {1, 2, 3})); })); });
        byte[] expected = concat("cur.pb".getBytes(), new byte[] {0, 0}, new byte[] {15, 0, 0, 0},
                new byte[] {(byte) 0xE4, 0x07, 9, 13, 12, 28, 20, 5, 2, 0, 3, 0, 1, 2, 3});   // trim 5 from the first part
        assertArrayEquals(expected, cur(message(o -> { o.writeByteArray(3, new byte[] {7}); o.writeUInt32(8, 1600000000);
            o.writeByteArray(6, entry); })));
    }

    @Test
    public void truncatedRecordIsSkipped() throws IOException {
        byte[] good = record();
        // Cutting 3 bytes off the end breaks the record, so it must add nothing, whether alone or
        // before a good one.
        byte[] truncated = Arrays.copyOf(good, good.length - 3);
        assertArrayEquals(cur(good), cur(truncated, good));
        assertArrayEquals(concat("cur.pb".getBytes(), new byte[] {0, 0}), cur(truncated));
    }
}
