/*
 * Reads one batch of blood-glucose-meter bytes from a Bluetooth socket, checks it, answers the
 * meter, and returns the bytes with a timestamp and, optionally, decoded JSON. connect runs a
 * time-configuration exchange over the socket's streams. readData gathers bytes until a wait for
 * more data fails, then judges the batch by total length and, when frame filtering is on for the
 * device's address, by per-frame checks using a reader picked from the detected meter model. It
 * then writes one of three replies. setContext has to run before readData, which builds a
 * DeviceManager from the stored context. Every log text and reply is built by decodeString from
 * the shared lookupTable.
 */
package com.belsato.vh.meter.and;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.belsato.vh.codec.BluetoothCodec;
import com.belsato.vh.device.model.CommandResponse;
import com.belsato.vh.codec2.StreamParser;
import com.belsato.vh.content.ContextAwareAdapter;
import com.belsato.vh.content.DeviceAdapter;
import com.belsato.vh.content.DeviceManager;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.decoder.Decoder;
import com.belsato.vh.decoder.DeviceType;
import com.belsato.vh.utility.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class AndDiscreteReadingsAdapter implements ContextAwareAdapter, DeviceAdapter {

    /**
     * Read only once, OR-ed with 0x10 to form the index argument of one debug message in readData;
     * nothing in this class assigns it.
     */
    private static int seed = 101;

    /**
     * Assigned by setContext and passed to DeviceManager in readData to look up per-device
     * settings by Bluetooth address.
     */
    private Context context;

    /**
     * Entries from a start index onward give the step between successive characters in
     * decodeString; callers also pass single entries, sometimes negated, as its arguments.
     */
    private static final byte[] lookupTable = {96, -77, 64, 9, -66, -4, 4, 3, -7, -7, -1, 9, 78, -85, 18, -12, 10, 4, -2, 7, 3, -18, 12, -5, 2, 79, -69, 6, -7, -2, 8, 2, 55, -43, 14, 1, -13, 0, -4, 14, 8, 70, -66, -4, 4, 3, -7, -7, -1, 9, 78, -85, 18, -12, 10, 4, -2, 7, 3, -18, 12, -5, 2, 79, -69, 6, -7, -2, 8, 2, 13, -64, -12, 11, 69, -83, 13, 4, 70, -66, -4, 4, 3, -7, -7, -1, 9, 78, -81, 14, -10, 2, -2, -1, 16, 2, 69, -72, -4, 79, -67, 4, -18, 20, 66, -72, -9, 84, -32, 80, -33, -30, -23, 21, -12, 71, 13, -52, -22, -7, 3, 18, 66, -78, -2, 83, -37, -43, 14, 1, -13, 0, -4, 14, 8, 70, -67, 4, -18, 20, 66, -69, -8, -5, 8, 11, 68, 15, -14, 85, -82, 15, -8, -4, 5, -2, 83, -83, 12, -3, 9, -19, 4, 70, -81, 14, 5, -2, -4, -4, 8, 72, -86, 15, -2, 1, 77, -65, -2, 70, -69, -2, -2, -7, 16, -12, 14, 2, 69, -82, 11, -4, 12, -1, 70, -83, 13, 4, 70, -66, -4, 4, 3, -7, -7, -1, 9, 78, -67, -10, 11, -13, 84, -77, 0, -4, 85, -76, 13, -18, 18, -4, 59, 15, -51, -19, 4, 70, -66, 3, -10, 10, -17, 10, 12, -18, 16, 2, 69, -66, -4, 4, 3, -7, -7, -1, 9, 78, -72, -9, 84, -38, 9, 12, -2, -12, 83, -78, 10, 71, -70, -4, -8, 19, -11, -3, 15, 70, -81, 14, 3, -11, -2, 15, -14, 84, -81, 14, 5, -2, 69, -67, -10, 11, -13, 84, -77, 0, -4, 85, -76, 13, -18, 18, -4, 73, -83, 13, 4, 70, -81, 14, -10, 2, -2, -1, 16, 2, 69, -77, -6, 9, 12, -2, -12, 83, -78, 10, 71, -81, 14, 3, -11, -2, 15, -14, 70, -11, -5, 10, 9, -9, 72, -76, 85, -69, -2, -4, 11, 69, -77, 14, -18, 12, -12, 18, 70, -67, 0, 3, -11, 12, 0, -12, 70, -8, 11, 69, -82, 15, -13, 1, 11, -5, 2, 6, -7, -2, 8, 2, 69, -83, 6, 80, -82, 15, -14, 85, -83, 12, -3, 9, -18, 5, -2, 69, -65, -22, 6, 16, -13, 84, -64, -16, 14, 70, -77, -6, 10, 1, -44, 1, 4, -2, 83, -86, 16, 0, -2, 8, 70, -81, 14, 5, -2, -4, -4, 8, 72, -67, 4, -18, 20, 66, -69, -11, 4, 3, 78, -81, 14, -7, -1, -4, 16, 70, -67, 0, -16, 14, 7, -1, -44, 43, 4, -34, 4, -14, -3, 16, -12, -6, 23, 18, -19, 4, 70, -81, 14, 5, -2, -4, -4, 8, 72, -86, 15, -2, 1, 77, -65, -2, 70, -69, -2, -2, -7, 16, -12, 14, 2, 69, -82, 11, -4, 12, -1, 70, -83, 13, 4, 70, -79, 16, -1, -7, 7, -14, 85, -72, -9, 84, -72, -4, 12, -11, 3, -2, 5, 8, -14, 16, 70, -12, 14, -36, -50, 9, 12, 3, -16, 16, 2, 69, -75, 8, -8, 8, -12, 13, 73, -6, 23, 17, -43, 14, 1, -13, 0, -4, 14, 8, 70, -67, 4, -18, 20, 66, -67, -4, 6, 69, -77, 0, -4, 85, -71, 8, -20, 18, 70, -64, 66, -66, -4, 4, 3, -7, -7, -1, 9, -6, 23, 16};

    /**
     * Both command methods return null without using the command, the tagline or the socket.
     */
    @Override
    public final CommandResponse sendCommand(byte[] command, String tagline) throws Exception {
        return null;
    }

    @Override
    public final CommandResponse sendCommandViaSocket(BluetoothSocket socket, byte[] command, String tagline) throws IOException {
        return null;
    }

    @Override
    public final boolean connect(BluetoothSocket socket) {
        // getInputStream, getOutputStream and applyTimeConfig all run inside the try, so any
        // exception they throw is logged and connect returns false.
        Logger.d(decodeString(-lookupTable[516], -lookupTable[88], 129), decodeString(lookupTable[37], -lookupTable[217], 424));
        boolean success = false;
        try {
            success = DeviceTimeSync.applyTimeConfig(socket.getInputStream(), socket.getOutputStream());
        } catch (Exception ex) {
            Logger.e(decodeString(-lookupTable[516], -lookupTable[88], 129), decodeString(lookupTable[70], lookupTable[295], 206), ex);
        }
        return success;
    }

    @Override
    public final void close(BluetoothSocket socket) {
        // Only logs; the socket is neither read, written nor closed here.
        Logger.d(decodeString(-lookupTable[516], -lookupTable[88], 129), decodeString(lookupTable[34], lookupTable[109], lookupTable[109] | 0x88));
    }

    @Override
    public final void setContext(Context context) {
        this.context = context;
    }

    @Override
    public final void disconnectDevice(String tag) {

    }

    @Override
    public final ArrayList readData(BluetoothSocket socket, boolean maySkipAck, boolean tryDecode) throws IOException {
        DeviceManager devman = new DeviceManager(context);
        // The frame-filter flag comes from the settings stored for this remote address and decides
        // whether per-frame checks run further down.
        boolean filterFrames = devman.findByAddress(socket.getRemoteDevice().getAddress()).isFrameFilterEnabled();

        byte[] buffer = null;
        byte[] tmp;
        InputStream inStream;
        OutputStream outStream;
        int read;

        boolean valid = true;

        try {
            inStream = socket.getInputStream();
            outStream = socket.getOutputStream();

            while (true) {
                // A fresh 1024-byte array on each pass, so one read takes at most 1024 bytes and
                // larger batches arrive over several passes.
                tmp = new byte[1024];
                Thread.sleep(200);

                // The loop's normal exit: once waitForBytes returns false, the bytes gathered so
                // far count as the whole transfer.
                if (!BluetoothCodec.BluetoothReader.waitForBytes(inStream, 5, 200)) {
                    break;
                }

                read = inStream.read(tmp);

                if (read > 0) {
                    if (buffer == null) {
                        buffer = Arrays.copyOf(tmp, read);
                    } else {
                        // Grows the buffer by exactly the bytes read, e.g. 40 held plus 30 read
                        // gives 70, with tmp[0..29] copied into positions 40..69.
                        int initLen = buffer.length;
                        buffer = Arrays.copyOf(buffer, initLen + read);
                        System.arraycopy(tmp, 0, buffer, initLen, read);
                    }
                } else {
                    // A read of 0 or -1 (end of stream) ends the loop with an error log but keeps
                    // what was already gathered.
                    Logger.e(decodeString(-lookupTable[516], -lookupTable[88], 129), decodeString(-lookupTable[110], lookupTable[171], 189));
                    break;
                }
            }

            int len = 0;

            if (buffer != null) {
                len = buffer.length;
            }

            // From here only the length rules can set valid back to true: 70 or 74 bytes pass
            // outright; more than 60 pass and are rechecked when filtering is on; 60 or fewer,
            // including nothing at all, fail.
            valid = false;

            if (len == 74 || len == 70) {
                valid = true;
            } else if (len > 60) {
                valid = true;

                if (filterFrames) {
                    byte[] data = buffer;

                    if (data != null) {
                        // Models missing from the switch leave frameReader null, so such a batch
                        // skips the frame checks and keeps valid true.
                        MeterModel.MeterModelType model = MeterModel.detectModel(data);
                        FrameReader frameReader = null;

                        switch (model) {
                            case UltraMini:
                                frameReader = new RecordFrameReader();
                                break;

                            case Freestyle:
                                frameReader = new EndTerminatedFrameReader();
                                break;

                            case Bayer:
                                frameReader = new ChecksumFrameReader();
                                break;

                            case Ultra:
                            case Ultra2:
                            case Select:
                                frameReader = new UltraDatalogReader();
                                break;
                        }

                        if (frameReader != null) {
                            frameReader.setData(data);

                            if (frameReader.isValid()) {
                                // checksum (-1) and foundChecksum are filled in only on the
                                // end-terminated path.
                                int i = -1;

                                boolean foundChecksum = false;
                                int checksum = i;

                                for (Iterator itr = frameReader.iterator(); itr.hasNext(); ) {
                                    FrameReader.Frame frame = (FrameReader.Frame) itr.next();
                                    int expectedChecksum;
                                    int actualChecksum;

                                    // These readers check each frame on its own. The first frame
                                    // whose parsed checksum differs from the computed one, e.g. 58
                                    // against 59, stops iterating with valid false.
                                    if (frameReader instanceof ChecksumFrameReader || frameReader instanceof RecordFrameReader ||
                                            frameReader instanceof UltraDatalogReader) {

                                        expectedChecksum = frameReader.parseChecksum(frame);
                                        actualChecksum = frameReader.calculateChecksum(frame);
                                        valid = (expectedChecksum == actualChecksum);

                                        if (!valid) {
                                            StreamParser.debug(decodeString(-lookupTable[516], -lookupTable[88], 129), decodeString(31, lookupTable[37], lookupTable[37] | 0x19a) + actualChecksum + decodeString(lookupTable[115], -lookupTable[117], -lookupTable[117] | 0x1c1) + expectedChecksum);
                                            StreamParser.error(decodeString(-lookupTable[516], -lookupTable[88], 129), model + decodeString(lookupTable[125], 61, 567));
                                            break;
                                        }
                                    } else if (frameReader instanceof EndTerminatedFrameReader) {
                                        // Frames before the end marker build state: terminal
                                        // unmarked frames feed the running checksum and marked
                                        // frames raise the frame count. At the marker the frame
                                        // count must equal the record count, and the expected
                                        // checksum is read from it. The loop does not break here.
                                        EndTerminatedFrameReader r = (EndTerminatedFrameReader) frameReader;

                                        if (EndTerminatedFrameReader.hasEndMarker(frame)) {
                                            valid = r.getFrameCount() == r.getRecordCount();

                                            if (valid) {
                                                checksum = r.parseChecksum(frame);
                                                foundChecksum = true;
                                            } else {
                                                Logger.e(decodeString(-lookupTable[516], -lookupTable[88], 129), decodeString(-lookupTable[126], lookupTable[34], 320));
                                            }
                                        } else {
                                            EndTerminatedFrameReader.Frame f = (EndTerminatedFrameReader.Frame) frame;

                                            if (f.isTerminal() && !f.isMarked()) {
                                                r.calculateChecksum(f);
                                            } else if (f.isMarked()) {
                                                r.incrementFrameCount();
                                            }
                                        }
                                    } else {
                                        // Any other reader type stops iterating and leaves valid
                                        // unchanged.
                                        StreamParser.error(decodeString(-lookupTable[516], -lookupTable[88], 129), decodeString(-lookupTable[126], -lookupTable[224], 463));
                                        break;
                                    }
                                }

                                // After all frames, the accumulated checksum must equal the one
                                // read at the end marker. Without a marker the batch fails.
                                if (frameReader instanceof EndTerminatedFrameReader && valid) {
                                    if (foundChecksum) {
                                        EndTerminatedFrameReader r = (EndTerminatedFrameReader) frameReader;
                                        int cs = r.computeChecksum();

                                        valid = cs == checksum;

                                        if (!valid) {
                                            StreamParser.error(decodeString(-lookupTable[516], -lookupTable[88], 129), decodeString(45, 53, 538));
                                        }
                                    } else {
                                        StreamParser.error(decodeString(-lookupTable[516], -lookupTable[88], 129), decodeString(45, 53, -lookupTable[126]));
                                        valid = false;
                                    }
                                }
                            } else {
                                // A reader whose isValid is false fails the batch, and its length
                                // is logged.
                                StreamParser.debug(decodeString(-lookupTable[516], -lookupTable[88], 129), decodeString(31, lookupTable[70], seed | 0x10) + frameReader.getLength());
                                valid = false;
                            }
                        }
                    } else {
                        valid = false;
                    }
                }
            }

            // A reply is sent only if some bytes arrived. After a 250 ms pause the meter gets one
            // of three answers: rejection, the answer used when maySkipAck is set, or the standard
            // one.
            if (len > 0) {
                Thread.sleep(250);

                if (!valid) {
                    outStream.write(decodeString(35, 87, 120).getBytes());
                    // rejected transfer yields no readings
                    buffer = null;
                } else if (maySkipAck) {
                    outStream.write(decodeString(35, 87, lookupTable[37]).getBytes());
                } else {
                    outStream.write(decodeString(35, 87, 40).getBytes());
                }
            }
        } catch (Exception ex) {
            // Every failure in the block, including an interrupted sleep or a missing device
            // record, is logged and rethrown wrapped in IOException.
            Logger.e(decodeString(-lookupTable[516], -lookupTable[88], 129), decodeString(46, 48, 171), ex);
            throw new IOException(ex);
        }

        // Holds one TimedData, or none when nothing arrived or the batch was rejected.
        ArrayList<TimedData> buffers = new ArrayList<TimedData>();
        String json = null;

        if (buffer != null) {
            if (tryDecode) {
                try {
                    // The length picks the decoder type: 70 or 74 bytes decode as AND_BT, others
                    // as POLYMAP_BT. If the native library is missing, UnsatisfiedLinkError is
                    // logged, json stays null and the raw bytes are still returned.
                    if (buffer.length == 70 || buffer.length == 74) {
                        json = Decoder.decode(buffer, DeviceType.AND_BT);
                    } else {
                        json = Decoder.decode(buffer, DeviceType.POLYMAP_BT);
                    }
                } catch (UnsatisfiedLinkError ex) {
                    Logger.e(decodeString(-lookupTable[516], -lookupTable[88], 129), decodeString(lookupTable[94], lookupTable[94] | 0x2e, 244) + ex.getMessage());
                }
            }

            // The timestamp is the moment readData builds its result, not a time taken from the
            // meter data.
            buffers.add(new TimedData(System.currentTimeMillis(), buffer, json));
        }

        return buffers;
    }

    // Rebuilds a string from the lookup table: each next character is derived from the previous one.
    private static String decodeString(int charBase, int lengthBase, int indexBase) {
        // The first code is 115 - charBase, the length is 91 - lengthBase and reading starts at
        // table index 571 - indexBase. For example, lengthBase 88 gives a 3-byte result that reads
        // two table entries.
        int current = 115 - charBase;
        int index = 571 - indexBase;
        byte[] data = new byte[91 - lengthBase];
        int last = data.length - 1;
        int pos = 0;

        while (true) {
            // The cast keeps the low 8 bits. The String(byte[], int) constructor with hibyte 0
            // maps each byte to a char from 0 to 255, so the result has exactly data.length
            // characters.
            data[pos] = (byte) current;

            // Returns after filling the last slot. A lengthBase of 91 gives an empty array, so the
            // first store throws ArrayIndexOutOfBoundsException.
            if (pos == last) {
                return new String(data, 0);
            }

            pos++;
            // Each step subtracts one table entry and adds 1. For example, a previous code of 100
            // and an entry of -4 give 105. An n-character string reads n-1 consecutive entries,
            // and going past the table's end throws.
            current = current - lookupTable[index] + 1;
            index++;
        }
    }
}
