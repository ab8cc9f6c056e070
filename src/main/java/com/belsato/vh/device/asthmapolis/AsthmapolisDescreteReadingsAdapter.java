/*
 * Reads event frames from a Bluetooth socket and runs named commands against a device address.
 * readData passes the socket to receiveFrames, which waits for data, reads up to 32 bytes at a
 * time and checks each read with parseProto (version, length, CRC16). For each accepted event it
 * stores the bytes with the current time and writes an acknowledgement back. sendCommand finds a
 * handler in the static handler set by case-insensitive name, runs it, and turns its reply string
 * into a success or failure response. Log tags and messages come from decodeString at run time.
 */
package com.belsato.vh.device.asthmapolis;

import android.bluetooth.BluetoothSocket;

import com.belsato.vh.content.DeviceAdapter;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.codec.BluetoothCodec;
import com.belsato.vh.codec.SessionCodec;
import com.belsato.vh.device.model.ActionResult;
import com.belsato.vh.device.model.CommandResponse;
import com.belsato.vh.utility.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class AsthmapolisDescreteReadingsAdapter implements DeviceAdapter
{
    /**
     * Filled once by the static initializer below and afterwards only read by findHandler.
     */
    private static HashSet handlers = null;

    private static final byte[] encodedTable = {77, 121, 37, -1, -14, 16, 36, -34, -36, 4, 3, -7, 76, -49, -18, 3, -5, -12, 18,
            2, 69, -52, -24, -4, -1, 6, 1, 2, -2, -1, 85, -36, -48, 18, -8, -5, 85, -13, 1, 15, -83, 13, 0, -9, 84, -72,
            -9, 84, -77, 0, -4, 85, -71, 8, -12, 11, -7, 8, 2, -24, 4, -2, 0, -7, 10, 79, -68, -16, 18, -8, -5, 15, -14,
            85, -82, 15, -8, -4, 5, -2, 83, -83, 12, -3, 9, 1, 1, 1, 1, 1, 1, 1, 1, -59, -4, -7, 22, -10, 4, 6, 69, -76,
            9, -13, 1, 19, -5, 3, 70, -50, -32, 20, -16, -1, 72, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, -49, 0, 13, -4, 13, -14,
            2, 4, 4, -9, 51, -34, 4, -14, -3, 16, -12, -8, 11, 69, -82, 15, -13, 1, 11, -5, 2, -44, 20, 67, -84, 8, 13,
            -12, -5, 8, 11, 0, 2, 69, -86, 15, -10, 13, 73, -67, 0, -16, 14, 7, -1, 70, -82, -1, 19, 1, -1, -13, 1, 14,
            -14, 10, 1, -12, -11, 3, 1, 13, -12, 11, 69, -72, -9, 84, -77, 0, -4, 85, -82, -1, 6, 1, 2, -2, -1, 16, 2,
            69, -12, 14, -18, 5, -2, -4, -4, 8, 72, -69, 6, -7, -2, 8, 2, 43, 27, 1, 1, 1, 1, 1, 1, 1, 1, -59, -4, -7,
            22, -10, 4, 6, 69, -76, 9, -13, 1, 19, -5, 3, 57, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, -63,
            9, -13, 1, 19, -5, 3, 70, -43, -24, -8, 8, -12, 13, 73, -72, -9, 84, -70, -10, 14, 5, -18, 16, -12, 83, -83,
            13, 4, -8, 79, -67, 4, -18, 20, 66, -81, 14, 3, -1, -3, -12, 18, 2, 56, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    private static int base = 33;

    /**
     * Decodes a string from the table: the first character is seed + 45, each
     * following one is the previous minus the next table entry plus one.
     */
    private static String decodeString(int sizeKey, int offset, int seed)
    {
        byte[] table = encodedTable;
        int value = seed + 45;
        int position = offset + 4;

        // The output length is 64 - sizeKey. For example, sizeKey 60 gives 4 bytes: the first
        // comes from the seed, and the other three come from table[offset+5] through
        // table[offset+7].
        byte[] out = new byte[(64 - sizeKey)];
        int last = out.length - 1;
        for (int i = 0; ; i++) {
            position++;
            // value is an int and can leave the byte range; the cast keeps only its low 8 bits.
            out[i] = (byte) value;
            if (i == last) {
                // The hibyte constructor with 0 makes each char equal its byte read as 0 to 255,
                // so no charset is involved.
                return new String(out, 0);
            }
            value = value - table[position] + 1;
        }
    }   
    
    static {
        // REMOVE_BOND is the only command registered, so it is the only name sendCommand can
        // resolve.
        handlers = new HashSet();
        handlers.add(new RemoveBondCommand());

    }

    @Override
    public final ArrayList readData(BluetoothSocket socket, boolean markEventsAsRead, boolean compressTimerBasedEvents) throws IOException {
        // Everything received is collected by receiveFrames.
        return receiveFrames(socket);
    }

    @Override
    public final CommandResponse sendCommandViaSocket(BluetoothSocket socket, byte[] command, String deviceAddress) throws IOException {
                return null;
    }

    @Override
    public final CommandResponse sendCommand(byte[] command, String deviceAddress) throws Exception {
        // The bytes are decoded with the platform default charset and then compared, ignoring
        // case, with each handler's name.
        String commandString = new String(command);
        CommandResponse responseObject = null;
        Command commandHandler = findHandler(commandString);
        if (commandHandler == null) {
            // An unknown command returns null rather than a FAILED response, so callers must check
            // for null.
            Logger.e(decodeString(46, encodedTable[1] - 1, encodedTable[111]), decodeString(encodedTable[2], 184, 54) + commandString);
            return null;
        } else {
            responseObject = new CommandResponse();
            // The handler receives the device address, not the command text.
            String responseString = commandHandler.execute(deviceAddress);
            // Only a case-insensitive match with this one reply string counts as SUCCESS. Every
            // other reply is FAILED, and the reply text is kept as the description either way.
            if (responseString.equalsIgnoreCase(decodeString(encodedTable[229] - 1, 147, encodedTable[229]))) {
                responseObject.setResponseType(ActionResult.SUCCESS);
            } else {
                responseObject.setResponseType(ActionResult.FAILED);
            }
            responseObject.setDescription(responseString);
            return responseObject;
        }
    }

    @Override
    public final boolean connect(BluetoothSocket defaultDevice) {
        // Logs a warning and reports failure without using the socket.
        Logger.w(decodeString(46, encodedTable[1] - 1, encodedTable[111]), decodeString(-encodedTable[13], encodedTable[307], encodedTable[108]));
        return false;
    }

    private static ArrayList<TimedData> receiveFrames(BluetoothSocket socket) throws IOException {
        String TAG = decodeString(46, encodedTable[1] - 1, encodedTable[111]);
        ArrayList<TimedData> logs = null;
        InputStream inp = null;
        OutputStream output = null;
        // This is the wait passed to waitForData before each read. When it returns false the loop
        // ends with whatever has been collected.
        final long READ_TIMEOUT_MS = 5000;
        int bytesRead = 0;
        byte[] protocolMessage = null;

        logs = new ArrayList<TimedData>();
        try{
            // Both streams are fetched once before the loop and are closed in the finally block on
            // every exit.
            output = socket.getOutputStream();
            inp = socket.getInputStream();


            while (BluetoothCodec.BluetoothReader.waitForData(inp, READ_TIMEOUT_MS)) {
                // Each read is handled as exactly one frame of at most 32 bytes. If the declared
                // length is more than was read, parseProto rejects the frame.
                byte[] data = new byte[32];

                bytesRead = inp.read(data);
                if (bytesRead < 0) {
                    //End of stream
                    break;
                }
                // This trimmed copy is what gets stored and echoed in the acknowledgement.
                // parseProto receives the whole 32-byte buffer, where bytes past bytesRead stay
                // zero.
                protocolMessage = new byte[bytesRead];
                System.arraycopy(data, 0, protocolMessage, 0, bytesRead);

                ParsedFrame frame = parseProto(data, bytesRead);

                if (frame == null) {
                    //Came across a corrupt or unhandled frame
                    continue;
                }

                //Let's take the appropriate action
                if (frame.type == ParsedFrame.EVENT) {
                    if (bytesRead < 22) {
                        //Too short to carry the event identifier echoed in the acknowledgement
                        continue;
                    }
                    logs.add(new TimedData(System.currentTimeMillis(), protocolMessage));
                    //An event has been logged, acknowledge it
                    byte[] ackBuffer = new byte[bytesRead - 2];
                    // The ack is two bytes shorter than the event. For a 22-byte event it is 20
                    // bytes long: byte 1 holds 20, bytes 4-19 echo the event's bytes 4-19, byte 17
                    // is then set to 0, and bytes 18-19 hold the CRC of bytes 0-17. For a 32-byte
                    // read, bytes 20-26 stay zero.
                    ackBuffer[0] = 0x01;
                    ackBuffer[1] = (byte) ackBuffer.length;
                    ackBuffer[2] = 0x01;
                    ackBuffer[3] = 0x00;
                    System.arraycopy(protocolMessage, 4, ackBuffer, 4, 16);
                    ackBuffer[ackBuffer.length - 3] = 0x00;
                    // The CRC is written low byte first, the same order parseProto expects.
                    int checksum = SessionCodec.SessionDecoder.crc16(ackBuffer, ackBuffer.length - 2);
                    ackBuffer[ackBuffer.length - 2] = (byte) checksum;
                    ackBuffer[ackBuffer.length - 1] = (byte) (checksum >>> 8);
                    output.write(ackBuffer);
                    output.flush();

                    // While the event reports more pending events, reading goes on. After the last
                    // one the loop breaks.
                    if (frame.packet.remainingEvents > 0) {
                        continue;
                    }
                } else if (frame.type == ParsedFrame.MARKER || frame.type == ParsedFrame.COMPACT_EVENT) {
                    // Markers are not acknowledged or stored. They only keep the loop reading.
                    continue;
                }
                //We are done receiving
                break;
            }
        } catch (IOException e) {
            // The failure is logged and rethrown, so events gathered in this call are not
            // returned.
            Logger.d(TAG, decodeString(-encodedTable[32], 210, encodedTable[2]) + e.getLocalizedMessage());
            throw e;
        } finally {
            // Errors while closing are swallowed so the original result or exception still reaches
            // the caller.
            if (null != output) {
                try {
                    output.close();
                } catch (IOException e) {
                }
            }
            if (null != inp) {
                try {
                    inp.close();
                } catch (IOException e) {
                }
            }
        }

        // The list is empty, not null, when nothing valid arrived before the wait ran out.
        return logs;
    }

    private static Command findHandler(String output) {
        // This is a linear scan, and the first handler whose name matches is returned. It returns
        // null when none matches.
        Iterator iter = handlers.iterator();
        Command command;
        while (iter.hasNext()) {
            command = (Command) iter.next();
            if (command.name.equalsIgnoreCase(output)) {
                return command;
            }
        }
        return null;
    }

    private static ParsedFrame parseProto(byte[] data, int length) throws IOException {
        String TAG = decodeString(46, encodedTable[1] - 1, encodedTable[111]);

        // A frame needs at least 7 bytes to hold its header and the 2-byte checksum.
        if (length < 7) {
            //Too short to be a valid frame
            Logger.w(TAG, decodeString(base - 4, base | 0xC0, encodedTable[42]));
            return null; //Eat up the data
        }

        // The first byte must equal PROTO_VER (1).
        if (data[0] != ParsedFrame.PROTO_VER) {
            //Bad data. We will eat up all the data
            Logger.w(TAG, decodeString(encodedTable[96] + 1, encodedTable[65] + 1, encodedTable[42]));
            return null;
        }

        // The declared length in byte 1 is read unsigned (0-255). It must be at least 7 and no
        // more than the bytes actually read.
        final int MESSAGE_LEN = data[1] & 0xFF;

        if (MESSAGE_LEN < 7 || MESSAGE_LEN > length) {
            //Data is corrupt
            Logger.w(TAG, decodeString(encodedTable[42], encodedTable[42] | 0x103, encodedTable[42]));

            return null;
        }

        final int MESSAGE_TYPE = data[4] & 0xFF;

        //The checksum is in the last two bytes of the frame, little endian
        int frameCheckSum = ((data[MESSAGE_LEN - 2] & 0xFF) | ((data[MESSAGE_LEN - 1] & 0xFF) << 8));

        // For example, with MESSAGE_LEN 22 the CRC covers bytes 0-19 and is compared with byte 20
        // | byte 21 << 8. Bytes past MESSAGE_LEN are ignored.
        int localCheckSum = SessionCodec.SessionDecoder.crc16(data, MESSAGE_LEN - 2);

        if (localCheckSum != frameCheckSum) {
            Logger.e(TAG, decodeString(encodedTable[53], encodedTable[3], encodedTable[96]));
            return null;
        }

        // Type byte 4 equal to 1 or 2 makes an event, built from offset 4 with length data.length
        // - 4 (28 for the 32-byte buffer) rather than MESSAGE_LEN. Only when byte 4 is anything
        // else does byte 2 equal to 3 make a marker.
        if ((MESSAGE_TYPE == 1) || (MESSAGE_TYPE == 2)) {
            //An event detected
            return new ParsedFrame(new AsthmapolisEvent(data, 4, data.length - 4));
        } else if (3 == (data[2] & 0xFF)) {
            byte[] innerData = new byte[4];
            System.arraycopy(data, 4, innerData, 0, innerData.length);
            return new ParsedFrame(new Marker());
        } else {
            // Other types are logged and dropped, and the caller skips the frame.
            Logger.d(TAG, decodeString(encodedTable[135], encodedTable[135] + 3, 40) + MESSAGE_TYPE);
            //We do not have a handler for it
            return null;
        }
    }

    @Override
    public final void disconnectDevice(String device) {

    }

    @Override
    public final void close(BluetoothSocket connection) {
        // This only logs; the socket passed in is left as it is.
        Logger.d(decodeString(46, encodedTable[1] - 1, encodedTable[111]), decodeString(base | 0x14, 137, encodedTable[316]));
        
    }

}
