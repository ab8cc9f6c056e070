/*
 * Splits a byte stream into checksummed text frames and checks the stream's declared length.
 * Iteration begins at offset 60. Each call to next scans forward from the saved position through
 * STX, a body ending in CR, an ETB or ETX, two checksum characters, CR and LF, returns that span
 * as a Frame and moves the position past it. Framing errors are logged through StreamParser but do
 * not stop the scan. calculateChecksum and parseChecksum work on one returned frame, while isValid
 * and getLength read a length field at offsets 2 to 4 of the whole stream, so setData must be
 * called before any of them.
 */
package com.belsato.vh.meter.and;

import com.belsato.vh.codec2.StreamParser;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Reads frames that start with STX, contain a CR followed by ETB or ETX, two checksum
 * characters, CR and LF.
 */
public class ChecksumFrameReader extends FrameReader {

    /**
     * The <code>ChecksumFrameReader.FrameIterator</code> reads a single frame from the data stream.
     */
    final class FrameIterator implements Iterator {
        /** The associated <code>FrameReader</code> wrapping the data stream. */
        private ChecksumFrameReader rdr;
        /**
         * Offset where the next frame's STX is expected; it starts after the first 60 bytes and
         * moves to one past each returned frame's last byte.
         */
        private int position;
        
        /**
         * Creates an iterator over a data stream.
         * 
         * @param documentReader The reader wrapping the data stream.
         */
        public FrameIterator(ChecksumFrameReader documentReader) {
            this.rdr = documentReader;
            // The first 60 bytes are never scanned; isValid likewise leaves them out when
            // comparing the length field with the stream size.
            this.position = 60;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean hasNext() {
            // At least two unread bytes must remain; when next finds no complete frame it sets
            // position to the data length, which ends iteration here.
            if (position < this.rdr.data.length - 1) {
                return true;
            }
            
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void remove() {
            throw new UnsupportedOperationException("Cannot remove frames from data");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object next() {
            FrameReader.Frame frame = null;
            byte[] data = this.rdr.data;
            int startPos = position;
            
            boolean controlCodeFound = false;
            boolean requireECS = false;
            int ecsCount = 0;
            boolean requireEOT = false;
            // The first CR sets controlCodeFound, the byte after it gets the ETB/ETX check,
            // requireECS then counts two checksum characters, and requireEOT checks CR and LF
            // while ecsCount is 2 and then 3.
            for (int index = startPos; index < data.length; index++) {

                int cc = data[index] & 0xff; // Unsigned value of the byte
                if (index == startPos) {
                    if (cc == 0x02) {
                        // do nothing.  We expect here to find STX
                    } else {
                        StreamParser.error(TAG, "Error.  Frame doesn't start with " + String.format("%02X", data[startPos]));
                    }
                } else if ((cc == '\r') && (controlCodeFound == false) && (requireEOT == false)) {
                    controlCodeFound = true;
                } else if (controlCodeFound == true) {
                    // ETB (0x17) is expected, ETX (0x03) at the end of the stream
                    if ((cc != 0x17) && (index != data.length - 5)) {
                        StreamParser.error(TAG, "Error:  Frame doesn't have ETB: " + String.format("%02X", data[index]));
                    } else if ((cc != 0x03) && (index == data.length - 5)) {
                        StreamParser.error(TAG, "Error:  Frame doesn't have ETX : " + String.format("%02X", data[index]));
                    }
                    controlCodeFound = false;
                    requireECS = true;
                } else if (requireECS == true) {
                    ecsCount++;
                    if (ecsCount == 2) {
                        requireECS = false;
                        requireEOT = true;
                    }
                } else if (requireEOT == true) {
                    // Add check for CR after CheckSum
                    if ((cc != '\r') && (ecsCount == 2)) {
                        StreamParser.error(TAG, "Error.  Frame doesn't have CR after Checksum : " + String.format("%02X", data[index]));
                    }
                    if (ecsCount == 3) {
                        if (cc == '\n') {
                            // do nothing.  We expect here to find LF
                        } else {
                            StreamParser.error(TAG, "Error.  Frame doesn't end with LF: " + String.format("%02X", data[index]));
                        }
                        // Copies STX through LF inclusive; endIndex lets the iterator move its
                        // position to the next frame's first byte.
                        byte[] buffer = Arrays.copyOfRange(data, startPos, index + 1);
                        frame = new FrameReader.Frame();
                        frame.setData(buffer);
                        frame.endIndex = index;
                        break;
                    }
                    ecsCount++;
                }

            } // for
            
            if (frame != null) {
                this.position = frame.endIndex + 1;
            } else {
                // No complete frame remained, so null is returned and hasNext turns false.
                this.position = data.length;
            }

            return frame;
        }

    }

    /** For logging. */
    private static final String TAG = ChecksumFrameReader.class.getSimpleName();
    
    /**
     * Constructor for <code>ChecksumFrameReader</code>.
     */
    public ChecksumFrameReader() {
        super();
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public final int calculateChecksum(Frame frame) {
        // Sums bytes from index 1 (after STX) up to and including the first ETB or ETX that
        // follows a CR, adding them as signed Java bytes, then reduces modulo 256; for example STX
        // 'A' CR ETB gives 0x41 + 0x0D + 0x17 = 101.
        int checksum = 0;
        boolean controlCodeFound = false;
        byte[] data = frame.getData();

        for (int i = 0; i <= data.length - 1; i++) {

            int cn = data[i] & 0xff;
            if (i != 0) {
                if (cn == '\r') {
                    controlCodeFound = true;
                } else if ((controlCodeFound == true) && (cn == 0x17 || cn == 0x03)) {
                    // The terminator is added here and the loop stops, so the checksum characters
                    // and the trailing CR LF are never summed.
                    checksum += data[i];
                    break;
                }

                checksum += data[i];
            }
        }

        return ((checksum % 256) & 0xFFFF);

    }

    /*
     * {@inheritDoc}
     */
    @Override
    public final int parseChecksum(Frame frame) {
        // Collects the first two characters after the ETB or ETX and reads them as hex digits, the
        // first as the high nibble: "65" gives 6 * 16 + 5 = 101, matching the calculateChecksum
        // example.
        String chkSum = null;
        byte[] data = frame.getData();
        int checksum = 0;
        int dataCnt = 0;
        boolean controlCodeFound = false;
        boolean checksumCompleted = false;
        StringBuffer dst = new StringBuffer();

        // The two checksum characters follow the ETB or ETX after a CR
        for (int i = 0; i <= data.length - 1; i++) {

            int cn = data[i] & 0xff;
            if (i != 0) {
                if (cn == '\r') {
                    controlCodeFound = true;
                } else if ((controlCodeFound == true) && (cn == 0x17 || cn == 0x03)) {
                    checksumCompleted = true;
                } else if (checksumCompleted == true) {
                    if (dataCnt < 2) {
                        dst.append((char) cn);
                        dataCnt++;
                    } else {
                        break;
                    }

                }
            }
        }
        
        String outputStr = dst.toString();
        dst.delete(0, dst.length());

        chkSum = outputStr;
        // A frame with no characters after the terminator throws here; a frame with only one
        // character instead fails at charAt(1) with StringIndexOutOfBoundsException.
        if (chkSum == null || chkSum.length() == 0) {
            throw new UnsupportedOperationException("There is not checksum found in the frame");
        }

        // Character.getNumericValue maps 'A' to 'F' in either case to 10 to 15, so both uppercase
        // and lowercase hex digits parse.
        checksum = Character.getNumericValue(chkSum.charAt(0)) << 4;
        checksum += Character.getNumericValue(chkSum.charAt(1));
        
        return checksum;        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isValid() {
      long size = 0;
      // Reads offsets 2 to 4 as a little-endian 24-bit count, taking offset 4 first as the high
      // byte; bytes 0x10 0x00 0x00 give 16, so a 76-byte stream passes.
      for (int index = 4; index >= 2; index--) {
        size = (size << 8) + (0xff & data[index]);
      }

      if (size == (data.length - 60))
        return true;

      return false;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public final long getLength() {
        long size = 0;

        // Same little-endian decoding as isValid, returned without the comparison.
        for (int index = 4; index >= 2; index--) {
          size = (size << 8) + (0xff & data[index]);
        }

        return size;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Iterator<FrameReader.Frame> iterator() {
        // Each call yields a new iterator that starts again at offset 60.
        return new ChecksumFrameReader.FrameIterator(this);
    }

}
