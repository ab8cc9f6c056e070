package com.belsato.vh.meter.and;

import com.belsato.vh.codec2.StreamParser;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Reads line-terminated frames from the data stream.  The checksum digits are found in the
 * frame carrying the END marker.
 */
public class EndTerminatedFrameReader extends FrameReader {

    /**
     * The <code>EndTerminatedFrameReader.Frame</code> class holds the data pertaining to a single frame.
     */
    public final class Frame extends FrameReader.Frame {
        
        /** Set when the frame was closed by a line break. */
        private boolean terminal = false;
        private boolean marked = false;
        
        public Frame() {
        }
        
        public boolean isTerminal() {
            return terminal;
        }
        
        public void markTerminal() {
            this.terminal = true;
        }

        /**
         * Markers that can be set on the Frame for use in the local implementation.
         */
        public void mark() {
            this.marked = true;
        }
        
        public boolean isMarked() {
            return this.marked;
        }

    }
    
    /**
     * The <code>EndTerminatedFrameReader.FrameIterator</code> reads a single frame from the data stream.
     */
    final class FrameIterator implements Iterator {
        /** The associated <code>FrameReader</code> wrapping the data stream. */
        private EndTerminatedFrameReader rdr;
        private int position;
        private boolean previousTerminal;
        
        /**
         * Creates an iterator over a data stream.
         * 
         * @param documentReader The reader wrapping the data stream.
         */
        public FrameIterator(EndTerminatedFrameReader documentReader) {
            this.rdr = documentReader;
            this.position = 62;
            this.previousTerminal = false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean hasNext() {
            if (position != 1 && position < this.rdr.data.length - 1) {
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
            EndTerminatedFrameReader.Frame frame = null;
            byte[] data = this.rdr.data;
            int startPos = position;
            boolean wasTerminal = previousTerminal;
            
            boolean crFound = false;
            boolean checkNext = false;
            for (int index = startPos; index < data.length; index++) {

                int cc = data[index] & 0xff; // Unsigned value of the byte
                
                if (cc == '\r' && (crFound == false)) {
                    crFound = true;
                } else if ((cc == '\n') && (checkNext == false) && (index != (data.length - 1))) {
                    checkNext = true;
                } else if ((checkNext == true) && (wasTerminal == false) &&
                           (cc != '\n') && (cc != '\r')) {
                    byte[] buffer = Arrays.copyOfRange(data, startPos, index);
                    frame = new EndTerminatedFrameReader.Frame();
                    frame.setData(buffer);
                    frame.endIndex = index - 1;
                    break;
                } else if (cc == '\r' && checkNext == true) {
                    byte[] buffer = Arrays.copyOfRange(data, startPos, index+2);
                    frame = new EndTerminatedFrameReader.Frame();
                    frame.setData(buffer);
                    frame.endIndex = index + 1;
                    frame.markTerminal();
                    break;
                } else if (cc == '\n' && checkNext == true) {
                    byte[] buffer = Arrays.copyOfRange(data, startPos, index+1);
                    frame = new EndTerminatedFrameReader.Frame();
                    frame.setData(buffer);
                    frame.endIndex = index;
                    frame.markTerminal();
                    break;
                } else if ((checkNext == true) && (wasTerminal == true) && (cc != '\n') && (cc != '\r')) {

                    byte[] buffer = Arrays.copyOfRange(data, startPos, index);
                    frame = new EndTerminatedFrameReader.Frame();
                    frame.setData(buffer);
                    frame.endIndex = index - 1;
                    frame.markTerminal();
                    frame.mark();
                    break;
                } else if ((cc == '\n') && (index == (data.length - 1))) {
                    byte[] buffer = Arrays.copyOfRange(data, startPos, index);
                    frame = new EndTerminatedFrameReader.Frame();
                    frame.setData(buffer);
                    frame.endIndex = 0;
                    break;
                }
            } // for
            
            if (frame != null && frame instanceof EndTerminatedFrameReader.Frame) {
                this.position = frame.endIndex + 1;
                this.previousTerminal = frame.isTerminal();
            }
            
            return frame;
        }

    }
    
    /** For logging. */
    private static final String TAG = EndTerminatedFrameReader.class.getSimpleName();
    
    /**
     * Running checksum of the document, starting from a fixed seed.
     */
    private int cs = 23;
    
    private int recordCount = 0;

    /**
     * Frame counter, incremented by the caller.
     */
    private int frameCount = 0;

    
    /**
     * Constructor for <code>EndTerminatedFrameReader</code>.
     */
    public EndTerminatedFrameReader() {
        super();
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public final int calculateChecksum(FrameReader.Frame frame) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Cannot calculate checksum from Frame");
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public final int parseChecksum(FrameReader.Frame frame) throws UnsupportedOperationException {
        int c0 = 0;
        int c1 = 0;
        int c2 = 0;
        int c3 = 0;
        
        String cses = bytesToAscii(frame.data);
        
        // The checksum digits are located before the END marker.
        int pos = cses.indexOf("END");

        if (pos == -1) {
            StreamParser.error(TAG, "There is not checksum found in the frame");          
        }
        
        cses = cses.substring(0, pos);
        
        char ch0 = cses.charAt(2);
        if (ch0 == ' ') {
            c0 = 0;
        } else {
            c0 = Character.getNumericValue(ch0);
        }
        
        char ch1 = cses.charAt(3);
        if (ch1 == ' ') {
            if (ch0 == ' ')
                c1 = 0;
            else
                return -1;
        } else {
            c1 = Character.getNumericValue(ch1);
        }

        char ch2 = cses.charAt(4);
        if (ch2 == ' ') {
            if (ch1 == ' ') {
                if (ch0 == ' ') {
                    c2 = 0;
                } else {
                    return -1;
                }
            } else {
                return -1;
            }
        } else {
            c2 = Character.getNumericValue(ch2);
        }
        
        char ch3 = cses.charAt(5);
        if (ch3 == ' ') {
            if (ch2 == ' ') {
                if (ch1 == ' ') {
                    if (ch0 == ' ') {
                        c3 = 0;
                    } else {
                        return -1;
                    }                    
                } else {
                    return -1;
                }
            } else {
                return -1;
            }
        } else {
            c3 = Character.getNumericValue(ch3);
        }
        
        c3 = (c0 << 4 << 4 << 4) + (c1 << 4 << 4) + (c2 << 4) + c3;
        return c3;
    }

    public static boolean hasEndMarker(FrameReader.Frame frame) {
        String chunk = bytesToAscii(frame.data);

        int pos = chunk.indexOf("END");

        if (pos != -1) {
            return true;
        } else {
            return false;
        }
    }
    
    
    /*
     * {@inheritDoc}
     */
    @Override
    public final boolean isValid() {
        return true;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public final long getLength() {
        return (long)0;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public final Iterator<FrameReader.Frame> iterator() {
        return new EndTerminatedFrameReader.FrameIterator(this);
    }
    
    private static String bytesToAscii(byte[] buffer) {
        StringBuffer dst = new StringBuffer();
        byte cc;
        int ccAsInt;

        int index;
        for (index = 0; index <= buffer.length - 1; index++) {
          cc = buffer[index];
          ccAsInt = cc & 0xff;

          if (ccAsInt < 32 || ccAsInt >= 127) {
            break;
          } else {
            dst.append((char) ccAsInt);
          }
        }

        String outputStr = dst.toString();
        dst.delete(0, dst.length());

        return outputStr;
    }

    
    /**
     * Adds the bytes of every frame in the stream to the running checksum.
     * <p>
     * Frames containing the END marker do not contribute to the total.
     * <p>
     * The result (int) is bit-wise AND'd with 0xFFFF to keep the lower two bytes.
     * 
     * @return The checksum for the complete file.
     * @throws UnsupportedOperationException
     */
    public final int computeChecksum() throws UnsupportedOperationException {
        for (Iterator<?> itIt = new EndTerminatedFrameReader.FrameIterator(this); itIt.hasNext();) {
            Object o = itIt.next();
            if (o == null) {
                break;
            } else if (o instanceof EndTerminatedFrameReader.Frame) {
                
                EndTerminatedFrameReader.Frame frame = (EndTerminatedFrameReader.Frame)o;
                /*
                 * Byte buffer must not contain the final frame with the END marker. (Last frame is a special case.)
                 */
                String chunk = bytesToAscii(frame.data);
                int pos = chunk.indexOf("END");

                if (pos == -1) {
                    if ((frame != null) && (frame.getData() != null)) {
                        byte[] buffer = frame.getData();
                        for (int index = 0; index < buffer.length; index++) {
                            this.cs += buffer[index];
                        }
                    }
                }
                
            }
        }
        
        return (this.cs & 0xFFFF);
    }
    
    /*
     * Getter and Setters
     */
    
    public final int getRecordCount() {
        return this.recordCount;
    }

    public final void incrementFrameCount() {
        this.frameCount += 1;
    }
    
    public final int getFrameCount() {
        return this.frameCount;
    }
    
    /**
     * Parses the number of records from the ASCII content of the frame.
     * 
     * @param frame
     */
    public final void readRecordCount(Frame frame) {
        String recordString = null;

        recordString = bytesToAscii(frame.getData());
        if (recordString != null) {
            try {
                this.recordCount = Integer.parseInt(recordString);                
            } catch (NumberFormatException nfe) {
                this.recordCount = -1;
                StreamParser.error(TAG, "Could not parse number of records");
            }
        }
    }
        
}
