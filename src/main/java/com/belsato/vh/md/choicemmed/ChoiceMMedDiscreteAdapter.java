/*
 * Reads a Bluetooth byte stream and splits it into frames. Each frame starts with 0x55 0xAA, and
 * its third byte sets its length: 58 after 0xF6, otherwise 37. Only 37-byte frames are checked by
 * checksum. Those whose error field is zero are kept as TimedData, optionally with decoded text.
 * Each checked frame is then handled by its address field, which can write a reply or log
 * warnings. The connect method packs the current time into a bit field, sends two commands and
 * then a start command. sendCommandViaSocket returns the last 37-byte frame that follows a
 * command. Every log text is built by decodeText from the static table.
 */
package com.belsato.vh.md.choicemmed;

import android.bluetooth.BluetoothSocket;

import com.belsato.vh.content.DeviceAdapter;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.decoder.Decoder;
import com.belsato.vh.decoder.DeviceType;
import com.belsato.vh.codec.BluetoothCodec;
import com.belsato.vh.device.model.ActionResult;
import com.belsato.vh.device.model.CommandResponse;
import com.belsato.vh.utility.ConversionUtil;
import com.belsato.vh.utility.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.util.ByteArrayBuffer;

public class ChoiceMMedDiscreteAdapter implements DeviceAdapter {
    /**
     * Table that decodeText reads its character steps from; the rest of the class indexes it to
     * get decodeText's arguments.
     */
    private final static byte[] emptyBytes = {};

    /**
     * Used as a number mixed into decodeText arguments at two log sites.
     */
    private static int frameFlags = 0xf1;

    /**
     * Delegates to readFrames, passing decodeFrames as the format flag; the socket is not closed
     * here.
     */
    @Override
    public final ArrayList<TimedData> readData(BluetoothSocket socket,
                                               boolean keepOpen, boolean decodeFrames)
            throws IOException
    {
        return readFrames(socket, decodeFrames);
    }

    @Override
    public final void disconnectDevice(String desc) {
    }


    /**
     * Reads until the device goes quiet, then returns the records gathered so far; an IOException
     * from the socket propagates to the caller.
     */
    private static ArrayList<TimedData> readFrames(BluetoothSocket socket, boolean format)
            throws IOException
    {

        final int KEY1_LENGTH = 37;
        final int KEY2_LENGTH = 58;
        // ByteArrayBuffer grows as needed; it is cleared after each complete frame, so it holds at
        // most one frame.
        ByteArrayBuffer frameBuffer = new ByteArrayBuffer(256);
        ArrayList<TimedData> frames = new ArrayList<>();

        try
        {
            long TIMEOUT_MSEC = 2000;

            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            byte[] abcd = {};
            out.write(abcd);
            out.flush();
            try {
                // Pauses 300 ms after the initial write; an interrupt is swallowed and reading
                // starts anyway.
                Thread.sleep(300);
            } catch (InterruptedException ignored) { }

            Integer frameLength = null;
            // Stops when no byte arrives within 2000 ms or the stream ends.
            while (BluetoothCodec.BluetoothReader.waitForData(in, TIMEOUT_MSEC)) {
                int inChar = in.read();
                if (inChar == -1)  {
                    break;
                }
                // Header sync covers the first three bytes. Bytes before a 0x55 are skipped, and a
                // bad second byte restarts the search.
                if (frameBuffer.length() < 3) {
                    //waiting for proper frame start
                    if (frameBuffer.length() == 0) {
                        if (inChar != 0x55) { continue; }       //start byte 0x55
                    } else if (frameBuffer.length() == 1) {
                        if (inChar != 0xAA) {                   //wrong second byte
                            // The rejected byte itself is dropped even if it is 0x55, so sync
                            // resumes with the next byte.
                            frameBuffer.clear();
                            continue;
                        }
                    } else {
                        // The third byte is appended like any other, so the counted length
                        // includes the header.
                        if (inChar == 0xF6) {
                            frameLength = KEY2_LENGTH;
                        } else {
                            frameLength = KEY1_LENGTH;
                        }
                    }
                }

                frameBuffer.append(inChar);
                if (frameLength != null) {
                    // The buffer is cleared on reaching frameLength, so a frame here is exactly 37
                    // or 58 bytes; 58-byte frames skip all checks below and are discarded.
                    if (frameBuffer.length() >= frameLength) {
                        byte[] frame = frameBuffer.toByteArray();
                        if (frameLength == KEY1_LENGTH) {
                            if (isValidFrame(frame)) {
                                // Big-endian 16-bit value from bytes 3–4; the mask removes sign
                                // extension, so bytes FF FF give -256 | 255 = -1, masked to 65535.
                                int errorCode = (frame[3] << 8 | frame[4] & 0xFF) & 0xFFFF;
                                if (errorCode == 0) {
                                    String formatted = null;
                                    if (format) {
                                        try {
                                            formatted = Decoder.decode(
                                                    frame, DeviceType.CHOICEMMED_BT);
                                        } catch (UnsatisfiedLinkError e) {
                                            // If decoding throws UnsatisfiedLinkError, the error
                                            // is logged and the frame is still stored with null
                                            // formatted text.
                                            String str1 = decodeText(emptyBytes[61], -emptyBytes[223],
                                                    emptyBytes[160]);
                                            byte linkKey = emptyBytes[449];
                                            int linkMask = linkKey & 0x74;
                                            String decodeText =
                                                    decodeText(linkKey, linkMask, linkMask | 0xcb);
                                            Logger.e(str1, decodeText + e.getMessage());
                                        }
                                    }
                                    // Timestamped with the phone's clock at the time of receipt,
                                    // not a time from the frame.
                                    final TimedData inputRecord = new TimedData
                                            (System.currentTimeMillis(), frame, formatted);
                                    frames.add(inputRecord);
                                }
                                if (frame.length == 37) {
                                    // Dispatch runs for every valid frame, including those with a
                                    // nonzero error field that were not recorded.
                                    if (isValidFrame(frame)) {
                                        int command = frame[2] & 0xFF;
                                        int address = (frame[3] << 8 | frame[4] & 0xFF) & 0xFFFF;
                                        // Bytes 5–6 are read the same way as the address; for
                                        // address 0 this is the byte count handed to sendBlocks.
                                        int data = (frame[5] << 8 | frame[6] & 0xFF) & 0xFFFF;
                                        switch (address) {
                                            case 0:
                                                // With data 24, for example, sendBlocks checks
                                                // blocks 0, 1 and 2 and then writes its reply.
                                                sendBlocks(frame, data, out);
                                                break;
                                            // These addresses are accepted silently.
                                            case 65521:
                                            case 65527:
                                            case 65528:
                                            case 65529:
                                            case 65530:
                                                break;
                                            case 65535:
                                                // Fewer than 20 is logged, and the field checks
                                                // below are skipped for this frame.
                                                if (data < 20) {
                                                    String str1 = decodeText(emptyBytes[61],
                                                            -emptyBytes[223], emptyBytes[160]);
                                                    byte lengthKey = emptyBytes[414];
                                                    String decodeText =
                                                            decodeText(lengthKey, lengthKey + 4, 386);
                                                    Logger.w(str1, decodeText + data);
                                                    break;
                                                }
                                                // A type other than 0x10 is only logged; checking
                                                // continues.
                                                int type = (frame[7] << 8 | frame[8] & 0xFF) & 0xFFFF;
                                                if (type != 0x10) {
                                                    String str1 = decodeText(emptyBytes[61],
                                                            -emptyBytes[223], emptyBytes[160]);
                                                    byte warnKey = emptyBytes[56];
                                                    String decodeText =
                                                            decodeText(warnKey, warnKey | 6, 172);
                                                    String decodeText2 =
                                                            decodeText(emptyBytes[6], emptyBytes[237], 355);
                                                    Logger.w(str1,
                                                            decodeText + String.format(
                                                                    decodeText2, type));
                                                }

                                                // 24-bit big-endian value from bytes 17–19; 65536
                                                // corresponds to bytes 01 00 00, and any other value
                                                // is logged.
                                                int time = ((frame[17] & 255) << 16) | ((frame[18] & 255) << 8) | (frame[19] & 255);
                                                if (time != 65536) {
                                                    String str1 = decodeText(emptyBytes[61],
                                                            -emptyBytes[223], emptyBytes[160]);
                                                    byte warnKey = emptyBytes[56];
                                                    String decodeText =
                                                            decodeText(warnKey, warnKey | 6, 330);
                                                    String decodeText2 =
                                                            decodeText(emptyBytes[55], emptyBytes[237], 468);
                                                    Logger.w(str1,
                                                            decodeText + String.format(
                                                                    decodeText2, time));
                                                }

                                                // Same check as time, on bytes 20–22.
                                                int breath = ((frame[20] & 255) << 16) | ((frame[21] & 255) << 8) | (frame[22] & 255);
                                                if (breath != 65536) {
                                                    String str1 = decodeText(emptyBytes[61],
                                                            -emptyBytes[223], emptyBytes[160]);
                                                    byte warnKey = emptyBytes[56];
                                                    String decodeText =
                                                            decodeText(warnKey, warnKey | 6, 469);
                                                    String decodeText2 =
                                                            decodeText(emptyBytes[55], emptyBytes[237], 468);
                                                    Logger.w(str1,
                                                            decodeText + String.format(
                                                                    decodeText2, breath));
                                                }
                                                break;
                                            default: {
                                                // Any other address is logged with its command,
                                                // address and data values.
                                                String str1 = decodeText(emptyBytes[61], -emptyBytes[223],
                                                        emptyBytes[160]);
                                                String decodeText =
                                                        decodeText(emptyBytes[8], emptyBytes[400] + 1, 430);
                                                byte formatStart = emptyBytes[59];
                                                byte formatKey = emptyBytes[55];
                                                String decodeText2 =
                                                        decodeText(formatStart, formatKey, formatKey | 0x63);
                                                Logger.w(str1, decodeText
                                                        + String.format(decodeText2, command, address, data));
                                                break;
                                            }
                                        }
                                    }
                                } else if (frame.length != KEY2_LENGTH) {
                                    throw new IllegalArgumentException(
                                            decodeText(emptyBytes[399], emptyBytes[153], emptyBytes[10])
                                                    + frame.length);
                                }
                            }
                        }

                        //clear the buffer and loop around
                        frameBuffer.clear();
                        // Resetting both fields makes the next byte start a new header search.
                        frameLength = null;
                    }
                }
            }
        } catch (IOException ex) {
            throw ex;
        }

        return frames;
    }

    /**
     * A frame passes only if it is exactly 37 bytes and its checksum byte matches.
     */
    private static boolean isValidFrame(final byte[] frame)
    {
        if (frame.length != 37) {
            Logger.e(decodeText(emptyBytes[61], -emptyBytes[223], emptyBytes[160]),
                    decodeText(41, -emptyBytes[381], 288) + frame.length);
            return false;
        }
        byte checkSum = 0;

        // Sums bytes 2–35 in byte arithmetic, so the sum wraps modulo 256; a true sum of 300, for
        // example, becomes 44 and must equal byte 36.
        for (int i = 2; i < 36; i++)  {
            checkSum += frame[i];
        }

        if (checkSum != frame[36])  {
            String str = decodeText(emptyBytes[61], -emptyBytes[223], emptyBytes[160]);
            String decodeText = decodeText(-emptyBytes[23], -emptyBytes[223], 197);
            String decodeText2 = decodeText(emptyBytes[13], emptyBytes[220], 135);
            Logger.e(str, decodeText + frame[36] + decodeText2 + checkSum);
            return false;
        }
        return true;
    }

    /**
     * The length must be a multiple of 8. For example, 20 is logged and nothing is sent, while 16
     * checks blocks 0 and 1 before writing.
     */
    private static void sendBlocks(byte[] frame, int length, OutputStream out) {
        int blocks = length / 8;
        if (length % 8 != 0) {
            String str1 = decodeText(emptyBytes[61], -emptyBytes[223], emptyBytes[160]);
            String decodeText = decodeText(31, -emptyBytes[381], emptyBytes[142]);
            Logger.w(str1, decodeText + length);
            return;
        }
        if (blocks > 0) {
            for (int cnt = 0; cnt < blocks; cnt++) {
                checkBlockEmpty(frame, cnt);
            }
        }

        byte[] command = {};
        // A write failure is logged and not rethrown, so readFrames carries on reading.
        try {
            out.write(command);
            out.flush();
        } catch (IOException e) {
            String str1 = decodeText(emptyBytes[61], -emptyBytes[223], emptyBytes[160]);
            String decodeText = decodeText(emptyBytes[119], emptyBytes[153], 415);
            Logger.e(str1, decodeText + e.getLocalizedMessage());
            return;
        }
    }

    /**
     * Block n spans bytes 7+8n through 14+8n; block 1, for example, is bytes 15–22. Block numbers
     * above 2 are only logged, because block 3 would run past the 37-byte frame.
     */
    private static void checkBlockEmpty(final byte[] frame, int blockNumber) {
        if (blockNumber > 2) {
            String str = decodeText(emptyBytes[61], -emptyBytes[223], emptyBytes[160]);
            String decodeText = decodeText(-emptyBytes[218], emptyBytes[391], 546);
            Logger.w(str, decodeText);
            return;
        }

        int basePos = 7 + (8 * blockNumber);
        long fourChannels = 0;
        for (int i = 0; i < 8; i++) {
            // The shift i*7+i equals 8*i, so the eight bytes are packed little-endian into one
            // long. The long is zero only when all eight bytes are zero.
            fourChannels |= ((long) (frame[basePos + i] & 0xFF)) << (i * 7 + i);
        }
        boolean isEmpty = fourChannels == 0;
        if (isEmpty) {
            String str = decodeText(emptyBytes[61], -emptyBytes[223], emptyBytes[160]);
            String decodeText = decodeText(emptyBytes[225], emptyBytes[153], frameFlags >>> 2);
            String decodeText2 = decodeText(emptyBytes[50], emptyBytes[220], emptyBytes[399]);
            // Block numbers are logged counting from one.
            Logger.w(str, decodeText
                    + (blockNumber + 1) + decodeText2);
        }
    }

    /**
     * Returns null; commands here go through sendCommandViaSocket.
     */
    @Override
    public final CommandResponse sendCommand(byte[] command, String secret) throws Exception {
        return null;
    }



    @Override
    public final CommandResponse sendCommandViaSocket(BluetoothSocket socket, byte[] command, String secret)
            throws IOException
    {
        ConversionUtil.bytesToHex(command);

        // An empty or null command fails at once, before anything is written to the socket.
        if ((command == null) || command.length == 0) {
            final CommandResponse response = new CommandResponse();
            response.setResponseType(ActionResult.FAILED);
            response.setDescription(decodeText(-emptyBytes[329], 47, 148));
            return response;
        }

        byte[] knownAnswer =  null;
        String knownFailed = null;

        try {
            final InputStream in = socket.getInputStream();
            final OutputStream out = socket.getOutputStream();
            out.write(command);
            out.flush();

            // keep the last frame received before the device stops sending
            byte[] lastFrame = null;
            // Reads whole 37-byte frames while data keeps arriving within 2000 ms, keeping only
            // the last one. readFully blocks until all 37 bytes arrive or the stream ends.
            while (BluetoothCodec.BluetoothReader.waitForData(in, 2000)) {
                lastFrame =  new byte[37];
                new DataInputStream(in).readFully(lastFrame);
            }
            // The assignment comes after the loop, so an exception midway leaves knownAnswer null
            // even if earlier frames were read.
            knownAnswer = lastFrame;
        } catch (Exception e) {
            knownFailed = e.getLocalizedMessage();
        }


        // The result is SUCCESS exactly when a frame was captured; otherwise the exception
        // message, or null, is added to the description.
        final CommandResponse response = new CommandResponse();

        if (knownAnswer != null) {
            response.setResponseType(ActionResult.SUCCESS);
            response.setResponse(knownAnswer);
        }
        else {
            response.setResponseType(ActionResult.FAILED);

            String failText = decodeText(-emptyBytes[329], -emptyBytes[102], 444) + knownFailed;
            response.setDescription(failText);
            Logger.e(decodeText(emptyBytes[61], -emptyBytes[223], emptyBytes[160]), failText);
        }

        return response;
    }

    @Override
    public final boolean connect(BluetoothSocket socket) {
        // The connect steps are: log the local time, pack it into a bit field, send two commands
        // and wait for each reply, then send a start command.
        Calendar cal = Calendar.getInstance();
        String str = decodeText(emptyBytes[61], -emptyBytes[223], emptyBytes[160]);
        int textLength = -emptyBytes[329];
        byte textStart = emptyBytes[59];
        String decodeText = decodeText(textLength, textStart, textStart | 0xd4);
        String decodeText2 = decodeText(emptyBytes[449], emptyBytes[237], 358);
        Logger.i(str, decodeText + String.format(decodeText2, cal.get(Calendar.YEAR),
                (cal.get(Calendar.MONTH) + 1), cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND)));
        long value = 0L;
        // Bit layout: years since 2000 in bits 0–5, month (1–12) in 6–9, day in 10–14, hour in
        // 15–19, minute in 20–25 and second in 26–31; a month of 3, for example, contributes 3 <<
        // 6 = 192.
        value = ((cal.get(Calendar.YEAR) - 2000) & 0x3F)
                | (((cal.get(Calendar.MONTH) + 1) & 0x0F) << 6)
                | ((cal.get(Calendar.DAY_OF_MONTH) & 0x1F) << 10)
                | ((cal.get(Calendar.HOUR_OF_DAY) & 0x1F) << 15)
                | ((cal.get(Calendar.MINUTE) & 0x3F) << 20)
                | ((cal.get(Calendar.SECOND) & 0x3F) << 26);
        // Byte sums wrap to 8 bits; for low bytes 0x10 and 0x20, dh = 0x30 - 9 = 0x27.
        byte dh = (byte) ((byte) ((value) & 0xFF) + (byte) ((value >> 8) & 0xFF) - 9);
        byte dl = (byte) ((byte) ((value >> 16) & 0xFF) + (byte) ((value >> 24) & 0xFF) - 8);
        byte[] bleCommand48 = {};
        byte[] bleCommand47 = {};
        boolean returnValue = false;
        try {
            final InputStream in = socket.getInputStream();
            final OutputStream out = socket.getOutputStream();
            out.write(bleCommand48);
            out.flush();
            byte[] resp1 = readLastFrame(in);
            out.write(bleCommand47);
            out.flush();
            byte[] resp2 = readLastFrame(in);
            // Returns true only if both commands drew at least one reply within the timeout.
            if ((resp1 != null) && (resp2 != null)) {
                returnValue = true;
            } else {
                String str1 = decodeText(emptyBytes[61], -emptyBytes[223], emptyBytes[160]);
                String decodeText3 = decodeText(emptyBytes[545], emptyBytes[8], 494);
                Logger.e(str1, decodeText3);
            }
            // The start command is sent even when a reply was missing; only an exception skips it.
            byte[] start = {};
            out.write(start);
            out.flush();
        } catch (Exception e) {
            String str1 = decodeText(emptyBytes[61], -emptyBytes[223], emptyBytes[160]);
            int flagsMask = frameFlags & 0x1c;
            byte errorStart = emptyBytes[8];
            String decodeText3 = decodeText(flagsMask, errorStart, errorStart | 0x102);
            Logger.e(str1, decodeText3, e);
        }
        return returnValue;
    }

    /**
     * Returns the last buffer filled before the stream goes quiet for 2000 ms, or null if nothing
     * arrives. A single read may fill fewer than 37 bytes, leaving the rest zero.
     */
    private static byte[] readLastFrame(InputStream inputStream) throws IOException {
        byte[] response =  null;

        final long TIMEOUT_MSEC = 2000;
        while (BluetoothCodec.BluetoothReader.waitForData(inputStream, TIMEOUT_MSEC)) {
            response =  new byte[37];
            inputStream.read(response);
        }
        return response;
    }

    /**
     * Empty: the socket is not closed here.
     */
    @Override
    public final void close(BluetoothSocket socket) {
    }

    /**
     * Builds a string of len+2 characters. The first is 115 - current, and each one after it is
     * the previous character plus the next table entry, starting at index key+5. The values wrap
     * as bytes.
     */
    private static String decodeText(int len, int current, int key) {
        len += 2;
        key += 4;
        int index = -1;
        byte[] table = emptyBytes;
        int value = 115 - current;
        byte[] text = new byte[len];
        len--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        // With a non-null table, emit starts true, so the first character is stored before any
        // table entry is read.
        if (table == null) {
            previous = value;
            delta = len;
            emit = false;
        } else {
            emit = true;
        }
        // each character is the previous one plus the next table entry
        while (true) {
            if (emit) {
                index++;
                text[index] = (byte) value;
                if (index == len) {
                    // This String constructor uses each byte as the low eight bits of its char,
                    // with a high byte of zero.
                    return new String(text, 0);
                }
                previous = value;
                key++;
                delta = table[key];
                emit = false;
                continue;
            }
            value = previous + delta;
            emit = true;
        }
    }
}
