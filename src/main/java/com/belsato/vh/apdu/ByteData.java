/*
 * Represents a length-prefixed byte string: a 16-bit big-endian length followed by that many raw
 * bytes. It can be built from an array, taking that array's length, or read from a stream. toBytes
 * writes the same prefix-and-payload layout back.
 */
package com.belsato.vh.apdu;

import com.belsato.vh.utility.ConversionUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Locale;

public final class ByteData implements Encodable {

    private UInt16 length;

    byte[] data;


    public ByteData(byte[] data) {
        // The prefix is written as a short, so an array longer than 65535 bytes keeps only the low
        // 16 bits of its length in the encoded form.
        this.length = new UInt16(data.length);
        this.data = data;
    }

    public ByteData(InputStream bufIn) throws IOException {
        this.length = new UInt16(bufIn);
        this.data = new byte[this.length.value];
        // readFully blocks until every byte has arrived and throws EOFException if the stream ends
        // first, so a short stream never yields a partly filled array.
        new DataInputStream(bufIn).readFully(this.data, 0, this.length.value);
    }

    @Override
    public final String toString() {
        // %02d pads lengths below 10 to two digits; a length of 5 prints as 05.
        return String.format(Locale.US, "{len=%02d  data=%s}",
                this.length.value, ConversionUtil.bytesToHex(this.data));
    }

    @Override
    public final byte[] toBytes()
            throws IOException {
        final ByteArrayOutputStream bufOut = new ByteArrayOutputStream();

        byte[] tmpBytes;

        final UInt16 length = this.length;
        ByteBuffer bb = ByteBuffer.wrap(new byte[2]);
        bb.putShort((short) length.value);
        tmpBytes = bb.array();
        bufOut.write(tmpBytes);

        bufOut.write(this.data);

        return bufOut.toByteArray();
    }

}
