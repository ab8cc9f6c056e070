package com.belsato.vh.meter.and;

import com.belsato.vh.codec2.StreamParser;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Reads length-prefixed records from the data stream.  The record length is stored at offset 1
 * and each record ends with a two-byte little-endian checksum.
 */
public class RecordFrameReader extends FrameReader {

    /**
     * The <code>RecordFrameReader.RecordFrame</code> holds the data pertaining to a single record.
     */
    public final class RecordFrame extends Frame {

        /** Set when the record type byte is 0x0F. */
        private boolean flagged = false;

        public RecordFrame() {
            super();
        }
        
        /**
         * Flags this record.
         */
        public void markFlagged() {
            this.flagged = true;
        }

        /**
         * Returns <code>true</code> if this record has been flagged, <code>false</code> otherwise.
         * 
         * @return <code>true</code> if this record has been flagged, <code>false</code> otherwise.
         */
        public boolean isFlagged() {
            return this.flagged;
        }
        
    }

    /**
     * The <code>RecordFrameReader.RecordIterator</code> reads a single record frame from the data stream.
     */
    final class RecordIterator implements Iterator {
        /** The associated <code>FrameReader</code> wrapping the data stream. */
        private RecordFrameReader rdr;
        private int position;
        
        /**
         * Creates an iterator over a data stream.
         * 
         * @param documentReader The reader wrapping the data stream.
         */
        public RecordIterator(RecordFrameReader documentReader) {
            this.rdr = documentReader;
            this.position = 60;
        }

        /*
         * @see java.util.Iterator#hasNext()
         */
        @Override
        public boolean hasNext() {
            if (position < this.rdr.data.length - 1) {
                return true;
            }
            
            return false;
        }

        /*
         * @see java.util.Iterator#remove()
         */
        @Override
        public void remove() {
            throw new UnsupportedOperationException("Cannot remove the frames");
        }

        /*
         * @see java.util.Iterator#next()
         */
        @Override
        public Object next() {
            FrameReader.Frame frame = null;

            if ((frame = this.rdr.readRecord(position)) != null) {
                this.position = frame.endIndex + 1;
            } else {
                this.position = this.rdr.data.length;
            }
            
            return frame;
        }

    }

    /** For logging. */
    private static final String TAG = RecordFrameReader.class.getSimpleName();
    
    /** Cached value read from the flagged record; negative until read. */
    private int cachedLength = -1;

    /**
     * Constructor for <code>RecordFrameReader</code>.
     */
    public RecordFrameReader() {
        super();
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public final int calculateChecksum(Frame frame) throws UnsupportedOperationException {
        int crc = 0xffff;

        if (frame == null) {
            return -1;
        }

        byte[] data = frame.data;
        for (int i = 0; i < data.length - 2; i++) {
            int b = (data[i] & 0xff); // Unsigned value of the byte
            crc = ((crc << 8) & 0xffff) | (crc >>> 8 & 0xff) & 0xffff;
            crc ^= b & 0xffff;
            crc ^= (crc & 0xff) >>> 4 & 0xffff;
            crc ^= (crc << 8 & 0xffff) << 4 & 0xffff;
            crc ^= ((crc & 0xff) << 4 & 0xffff) << 1 & 0xffff;
        }
        
        return crc & 0xffff;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public final int parseChecksum(Frame frame) throws UnsupportedOperationException {
        int checksum = -1;

        try {
            byte[] buffer = frame.data;
            if ((buffer == null) || (buffer.length < 2)) {
                throw new IllegalArgumentException();
            }
            
            int len = buffer[1] & 0xff;
            
            if (len != buffer.length) {
                throw new IllegalArgumentException();
            }
            
            byte[] src = Arrays.copyOfRange(buffer, len - 2, len);
            ByteBuffer bb = ByteBuffer.wrap(src);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            checksum = bb.getShort() & 0xffff;
        } catch (Exception ex) {
            StreamParser.debug(TAG, "Could not get checksum from frame");
        }
        
        return checksum;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public final boolean isValid() {
        boolean rtnval = false;
        long len = 0;
        
        if (((len = getLength()) > -1)) {
            rtnval = (len == data.length);
        }
        
        return rtnval;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public final long getLength() {
        if (cachedLength < 0) {
            
            RecordFrame frame = null;
            for (Iterator<?> itIt = new RecordFrameReader.RecordIterator(this); itIt.hasNext();) {
                Object o = itIt.next();
                if (o == null) {
                    break;
                } else if (o instanceof RecordFrame) {
                    frame = (RecordFrame)o;
                    if (frame.isFlagged()) {
                        ByteBuffer bb = ByteBuffer.wrap(Arrays.copyOfRange(frame.data, 5, 7));
                        bb.order(ByteOrder.LITTLE_ENDIAN);
                        this.cachedLength = bb.getShort();
                        break;
                    }
                }
            }
            
        }

        long len = 0;
        if (this.cachedLength >= 0) {
            len = (this.cachedLength << 4) + 89 + 60;            
        } else {
            len = -1;
        }
        
        return len;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Iterator<FrameReader.Frame> iterator() {
        return new RecordFrameReader.RecordIterator(this);
    }

    /*
     * Private helper methods
     */

    /**
     * Reads a single record starting at the indicated location in the data stream.
     * 
     * @param start The location in the data stream where the record begins.
     * @return A <code>RecordFrame</code> instance with the record's data.
     */
    private RecordFrame readRecord(int start) {
        RecordFrame frame = null;
        int len = data[start + 1] & 0xff;
        
        try {
            byte[] src = Arrays.copyOfRange(data, start, start + len);
            frame = new RecordFrame();
            frame.setData(src);
            frame.endIndex = start + len - 1;
            if (src[4] == 0x0F) {
                frame.markFlagged();
            }
        } catch (Exception ex) {
            StreamParser.error(TAG, "Error.  Record length error.");
            frame = null;
        }
        
        return frame;
    }
    
}
