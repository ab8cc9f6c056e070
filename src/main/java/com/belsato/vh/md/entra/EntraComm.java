/*
 * Exchanges fixed-format frames with a meter over a pair of byte streams. A frame is 0x80, a
 * length byte, that length subtracted from 0xFF, the payload, and two XOR checksum bytes.
 * sendCommand builds a frame, transact writes it and retries until a reply echoes the request, and
 * checkReply validates that reply. writeCommand drains stale input before each write. readResponse
 * collects the reply byte by byte, then discardUntilMatch swallows repeated copies of it.
 */
package com.belsato.vh.md.entra;

import com.belsato.vh.utility.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class EntraComm {

    /**
     * Frames the payload, expects a 12-byte reply and returns its 7 payload bytes, or null after
     * logging any failure. For a 7-byte payload the frame is 12 bytes with header 0x80, 0x07,
     * 0xF8.
     */
    static byte[] sendCommand(OutputStream os, InputStream is, byte[] payload) {
        try {
            byte[] bytes2 = new byte[payload.length + 5];
            bytes2[0] = (byte) 0x80; //starting signature
            bytes2[1] = (byte) (payload.length);
            bytes2[2] = (byte) (0xFF - bytes2[1]);
            System.arraycopy(payload, 0, bytes2, 3, payload.length);
            appendChecksum(bytes2);
            byte[] inBuf2 = transact(os, is, bytes2, 12);
            checkReply(inBuf2, 12);

            // only return the payload
            byte[] res = new byte[12 - 5];//remove the first 3 bytes and the trailing 2 checksum bytes
            System.arraycopy(inBuf2, 3, res, 0, 12 - 5);
            return res;
        } catch (Exception ex) {
            Logger.e("EntraComm", "Failed to send command to sensor", ex);
        }
        return null;
    }

    /**
     * Throws unless the reply's header announces readLength - 5 payload bytes, for example 8 for
     * a 13-byte frame, and its trailing two checksum bytes match the rest. The checksum is
     * recomputed on a copy, so the reply is not altered.
     */
    static void checkReply(byte[] reply, int readLength) throws IOException {
        if (reply[0] != (byte) 0x80
                || reply[1] != (readLength - 5)
                || reply[2] != (byte) (0xFF - reply[1])) {
            throw new IOException("Invalid response header");
        }
        byte[] copy = reply.clone();
        appendChecksum(copy);
        if (!Arrays.equals(copy, reply)) {
            throw new IOException("Invalid response checksum");
        }
    }

    /**
     * Makes at most three send-and-read rounds. A round succeeds when the reply's byte 3, the
     * first payload byte, equals the request's byte 3. A mismatched reply waits 300 ms and a
     * missing one 100 ms before resending. A failed write throws at once instead of using up a
     * round, and three unsuccessful rounds throw, so a returned buffer is always an accepted
     * reply.
     */
    static byte[] transact(OutputStream os, InputStream is, byte[] bytes, int readLength) throws Exception {

        boolean success = false;
        byte[] inBuf = null;
        int triesTransmit = 3;
        for (int i = 0; !success && i < triesTransmit ; ++i) {
            if (writeCommand(os, is, bytes)) {
                inBuf = readResponse(is, readLength, bytes);
                if (inBuf != null) {
                    if (inBuf[3] == bytes[3]) {
                        success = true;
                        break;
                    } else {
                        // wrong packet, give it more time
                        Thread.sleep(300);
                    }
                } else {
                    // null packet? give it time too
                    Thread.sleep(100);
                }
            } else {
                throw new IOException("Unable to write into device");
            }
        }

        if (!success) {
            throw new IOException("Wrong or No response from device");
        }
        return inBuf;
    }

    /**
     * Returns true as soon as any reply byte is available, not when the whole reply has arrived.
     * Each write is followed by up to 50 polls 100 ms apart, and the frame is rewritten up to five
     * times, so a silent device blocks about 25 seconds before false. Exceptions are logged and
     * also give false.
     */
    private static boolean writeCommand(OutputStream os, InputStream is, byte[] bytes) {
        try {
            if (os == null || is == null) {
                Logger.e("EntraComm", "Can not write to meter");
                return false;
            }
            // Leftover bytes from an earlier exchange are dropped so they cannot be taken for this
            // reply.
            if (is.available() > 0) {
                Logger.e("EntraComm", "There are " + is.available() + " bytes in input stream, skip it");
                is.skip(is.available());
            }
            int triesWrite = 5;
            for (int t = 0; t < triesWrite; t++) {
                os.write(bytes);
                int triesRead = 50;
                for (int i = 0; i < triesRead; ++i) {
                    if (is.available() > 0) {
                        return true;
                    }
                    Thread.sleep(100);
                }
            }
        } catch (Exception ex) {
            Logger.e("EntraComm", "Error while write to meter: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Waits up to 50 × 50 ms for each byte. With a fixed length, a reply that stops early still
     * comes back at full length with zeros at the end. With -1 the bytes received so far are
     * returned, trimmed. A closed stream or any exception gives null.
     */
    private static byte[] readResponse(InputStream is, int readLen, byte[] request) {
        // -1 means read whatever arrives, up to 100 bytes
        int bufferLen = readLen;
        if (readLen == -1) {
            bufferLen = 100;
        }

        try {

            byte[] data = new byte[bufferLen];
            int indexData = 0;

            while (indexData < bufferLen) {
                int counter = 0;
                triesRead: {
                    for (counter = 0; counter < 50 && !(is.available() > 0); ++counter) {
                        Thread.sleep(50);
                    }
                }

                // no more bytes in the stream
                if (is.available() == 0) {
                    break;
                }

                int read = is.read();
                if (read == -1) {
                    throw new IOException();
                }
                data[indexData] = (byte) read;
                ++indexData;
            }

            if (readLen == -1) {
                byte[] resized = new byte[indexData];
                System.arraycopy(data, 0, resized, 0, indexData);
                return resized;
            }

            if (readLen > 0) {
                discardUntilMatch(is, readLen, request);
            }
            return data;
        } catch (Exception ex) {
            Logger.e("EntraComm", "Error while reading from meter: " + ex.getMessage());
        }

        return null;
    }

    /**
     * Reads further readLen-byte frames, waiting at most 500 ms per byte, and returns once the
     * stream goes quiet. Frames whose byte 3 matches the request are dropped as repeats. The first
     * frame with a different byte 3 ends the loop and is consumed too.
     */
    private static void discardUntilMatch(InputStream is, int readLen, byte[] request) {
        byte[] data = new byte[readLen];
        boolean keepDiscarding = true;
        try {
            while(keepDiscarding) {

                for (int indexData = 0; indexData < readLen; ++indexData) {
                        for (int counter = 0; counter < 10 && !(is.available() > 0); ++counter) {
                            Thread.sleep(50);
                        }
                    //no more bytes in the stream
                    if (is.available() == 0) {
                        return;
                    }

                    int read = is.read();
                    if (read == -1) {
                        keepDiscarding = false;
                        break;
                    }
                    data[indexData ] = (byte) read;
                }
                if (data[3] != request[3]) {
                    keepDiscarding = false;
                    break;
                }
            }
        } catch (Exception _ex) {
            // stop discarding on read errors
        }
    }

    /**
     * Each of the last two bytes is 0xFF minus an XOR: of the even-indexed bytes before them, and
     * of the odd-indexed ones. For 80 01 FE 00 these XORs are 7E and 01, giving checksum 81 FE.
     */
    static private void appendChecksum(byte[] bytes) {
        //append remainder
        byte chkA = 0, chkB = 0;
        for (int i = 0; i < bytes.length - 2; ++i) {
            if ((i % 2) == 0) {
                chkA ^= bytes[i];
            } else {
                chkB ^= bytes[i];
            }
        }
        bytes[bytes.length - 2] = (byte) (0xFF - chkA);
        bytes[bytes.length - 1] = (byte) (0xFF - chkB);
    }
}
