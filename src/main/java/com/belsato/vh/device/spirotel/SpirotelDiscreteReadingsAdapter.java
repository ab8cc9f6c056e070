/*
 * Runs a request-and-acknowledge exchange with a spirometer over an Android Bluetooth socket.
 * connect sends the current date and time, sendCommandViaSocket sends raw bytes, and each reads
 * back a single ACK or NACK byte. readData sends a one-object request and reads a header and then
 * objects until a terminator object. It checks the trailing 16-bit sum, replies ACK or NACK, and
 * returns the joined bytes as one TimedData. Every received chunk goes into the shared frames
 * list, which only readData clears. Outgoing packets use the same object-plus-terminator-plus-sum
 * layout, built by buildPacket.
 */
package com.belsato.vh.device.spirotel;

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

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Device adapter whose read, connect and command methods all block on the given socket's streams.
 * Instances hold per-exchange state in fields, so one instance should not serve two exchanges at
 * once.
 */
public class SpirotelDiscreteReadingsAdapter implements DeviceAdapter {

    /**
     * Table that decodeText reads its per-character deltas from; every log tag, log message and
     * failure description in this class is rebuilt from it at call time.
     */
    private static final byte[] encoded = {};

    /**
     * List returned by readData; it is cleared at the start of the next readData, so a caller
     * holding the previous result sees it emptied.
     */
    private ArrayList<TimedData> results = new ArrayList<TimedData>();
    /**
     * Raw chunks in arrival order, joined by concatBytes into the stored packet; connect,
     * sendCommandViaSocket and readResponse also append here, and only readData clears it.
     */
    private ArrayList<byte[]> frames = new ArrayList<byte[]>();

    //  \x06 - ACK
    //  \x15 - NACK

    final static byte[] ACK = new byte[]{0x06};
    final static byte[] NACK = new byte[]{0x15};



    /**
     * Does nothing; the socket's lifetime is left to the caller.
     */
    @Override
    public void disconnectDevice(String label) {

    }

    @Override
    public ArrayList readData(BluetoothSocket socket, boolean asHex, boolean decode) throws IOException {
        // Returns null on any protocol failure, and the result list only after a terminator object
        // with a matching checksum; IOExceptions are logged and rethrown.
        try {
            Logger.d(decodeText(encoded[194], encoded[492], 668), decodeText(-encoded[335], encoded[161], 177));

            frames.clear();
            results.clear();
            OutputStream output = socket.getOutputStream();
            InputStream is = socket.getInputStream();
            // The request is a full packet holding one object of type 0xc1, with a terminator and
            // sum appended by buildPacket.
            byte[] data = buildPacket(new SpirotelObject[]{new SpirotelObject((byte) 0xc1)});
            output.write(data);
            output.flush();

            Logger.d(decodeText(encoded[194], encoded[492], 668), decodeText(encoded[90] - 1, encoded[135], encoded[72]));

            // If no reply arrives in time, the method gives up without sending NACK.
            boolean success = BluetoothCodec.BluetoothReader.waitForBytes(is, 5, 600);
            if (!success) {
                Logger.d(decodeText(encoded[194], encoded[492], 668), decodeText(encoded[17], -encoded[701], 688));
                return null;
            }

            // Two bytes hold the 0x55 marker and the byte after it; together they become the first
            // chunk of the stored packet.
            byte[] response = new byte[2];
            SpirotelReader.readFully(is, response, 0, 1);
            // A bare ACK or NACK in place of data means the device sent no readings, so nothing is
            // collected.
            if (response[0] == 6) {
                //  ACK ricevuto
                Logger.d(decodeText(encoded[194], encoded[492], 668), decodeText(encoded[672] - 1, -encoded[183], 118));

                return null;
            }

            if (response[0] == 21) {
                //  NACK
                Logger.d(decodeText(encoded[194], encoded[492], 668), decodeText(encoded[34] + 1, -encoded[701], 808));

                return null;
            }

            if (response[0] != 85) {
                Logger.d(decodeText(encoded[194], encoded[492], 668), decodeText(encoded[527] - 1, encoded[416], 640));
                return null;
            }

            success = BluetoothCodec.BluetoothReader.waitForBytes(is, 5, 600);
            if (!success) {
                Logger.d(decodeText(encoded[194], encoded[492], 668), decodeText(encoded[672], encoded[398], 62));

                return null;
            }

            // The second header byte must be 0x00; otherwise pending input is drained before the
            // NACK so the next exchange does not start mid-stream.
            SpirotelReader.readFully(is, response, 1, 1);
            if (response[0] != 85 || response[1] != 0) {
                readResponse(is);

                output.write(NACK);
                output.flush();

                return null;
            }

            frames.add(response);
            Logger.d(decodeText(encoded[194], encoded[492], 668), decodeText(encoded[59], encoded[492], 710));

            SpirotelObject object;

            // Loops until a terminator object arrives or the stream throws; each object is stored
            // whatever its type.
            do {
                object = new SpirotelObject(is);
                frames.add(object.data);
                // A type byte of 0xff at index 2 marks the terminator, which the device follows
                // with two checksum bytes.
                if (object.data[2] == (byte) 0xff) {
                    Logger.d(decodeText(encoded[194], encoded[492], 668), decodeText(encoded[13], encoded[398], encoded[538] - 1));
                    byte[] checksumBytes = new byte[2];
                    SpirotelReader.readFully(is, checksumBytes, 0, 2);
                    frames.add(checksumBytes);

                    byte[] packet = concatBytes(frames);
                    int checksum = 0;

                    if (packet == null) {
                        //  Checksum fallito
                        Logger.d(decodeText(encoded[194], encoded[492], 668), decodeText(encoded[5], encoded[398], 412));
                        checksum = 0;
                    } else {
                        // These are the two bytes just read, taken from the joined packet.
                        checksumBytes = Arrays.copyOfRange(packet, packet.length - 2, packet.length);
                        // Sum of all bytes except the first one and the two trailing checksum bytes
                        int pktSum = 0;
                        // Index 0 is the 0x55 marker, so the sum covers the 0x00 header byte,
                        // every object and the terminator.
                        for (int i = 1; i < packet.length - 2; i++) {
                            pktSum += packet[i] & 0xFF;
                        }
                        // Big-endian: checksum bytes 0x12 and 0x34 give 0x1200 | 0x34 = 0x1234.
                        checksum = ((checksumBytes[0] << 8) & 0xFF00) | (checksumBytes[1] & 0x00FF);
                        // Keeps only 16 bits, so a running sum of 0x10005 compares as 0x0005.
                        pktSum &= 0xFFFF;
                        if (pktSum != checksum) {
                            String format = decodeText(encoded[89] - 1, encoded[122], encoded[122] | 0x204);
                            Logger.w(decodeText(encoded[194], encoded[492], 668), String.format(format, pktSum >>> 8 & 0xFF, pktSum & 0xFF, pktSum, checksumBytes[0] & 0xFF, checksumBytes[1] & 0x00FF, checksum));
                            checksum = 0;
                        } else {
                            String format = decodeText(encoded[17], encoded[122], 618);
                            Logger.d(decodeText(encoded[194], encoded[492], 668), String.format(format, checksumBytes[0] & 0xFF, checksumBytes[1] & 0xFF));
                            checksum = 1;
                        }
                    }

                    boolean completed = checksum == 1;
                    if (completed) {
                        //  Se il checksum è andato a buon fine, invio ACK al device
                        output.write(ACK);
                        output.flush();
                    } else {
                        //  Altrimenti ignoro tutti i dati raccolti fino a ora e invio NACK al device
                        readResponse(is);

                        output.write(NACK);
                        output.flush();
                        // A fresh list, so a list returned by an earlier call is not touched here.
                        this.results = new ArrayList<TimedData>();
                        Logger.d(decodeText(encoded[194], encoded[492], 668), decodeText(encoded[11], encoded[122], tag | 0x274));
                        return null;
                    }

                    // Leaves the loop only after the ACK is sent, so the packet is built from a
                    // verified exchange.
                    break;
                }

                // Types 1, 2 and 3 are only logged; other types pass silently.
                if (object.data[2] == (byte) 0x01) {
                    Logger.d(decodeText(encoded[194], encoded[492], 668), decodeText(encoded[82], encoded[2], 386));
                } else if (object.data[2] == (byte) 0x02) {
                    Logger.d(decodeText(encoded[194], encoded[492], 668), decodeText(encoded[90], encoded[2], 457));
                } else if (object.data[2] == (byte) 0x03) {
                    Logger.d(decodeText(encoded[194], encoded[492], 668), decodeText(encoded[90] - 1, encoded[2], 214));
                }
            } while (true);
        } catch (IOException ex) {
            Logger.d(decodeText(encoded[194], encoded[492], 668), decodeText(encoded[25], encoded[2], 509) + ex.getLocalizedMessage());
            // Rethrown after logging; frames keeps the partial data until the next readData clears
            // it.
            throw ex;
        }

        // Joined packet: header, every object including the terminator, then the two checksum
        // bytes.
        byte[] packet = concatBytes(frames);
        String decodedStr = null;
        if (decode) {
            try {
                // Decoding is optional and native; if the native code cannot be linked, the error
                // is logged and the entry is kept with a null decoded string.
                decodedStr = Decoder.decode(packet, DeviceType.MIR_SPIROTEL_BT);
            } catch (UnsatisfiedLinkError ex) {
                Logger.e(decodeText(encoded[194], encoded[492], 668), decodeText(encoded[527] - 1, encoded[81], 149) + ex.getMessage());
            }
        }

        // The timestamp is taken on the phone when the exchange ends, not read from the device.
        TimedData timedData = new TimedData(System.currentTimeMillis(), packet, decodedStr);
        results.add(timedData);
        Logger.d(decodeText(encoded[194], encoded[492], 668), decodeText(encoded[399], -encoded[88], -encoded[88] | 0x288));
        // The list holds exactly one entry for this exchange.
        return results;
    }

    @Override
    public void close(BluetoothSocket socket) {
    }

    /**
     * Reads at most 100 bytes one at a time until the wait reports nothing more or the buffer
     * fills. The whole 100-byte buffer, including its zero tail, is appended to frames and
     * returned.
     */
    private byte[] readResponse(InputStream is) throws IOException {
        int size = 100;
        byte[] result = new byte[size];
        int idx = 0;
        boolean success = false;
        while (true) {
            success = BluetoothCodec.BluetoothReader.waitForBytes(is, 5, 600);
            if (!success)
                break;

            if (idx >= size)
                break;

            SpirotelReader.readFully(is, result, idx, 1);
            idx++;
        }

        frames.add(result);
        return result;
    }

    /**
     * Port-based sending is not supported by this adapter and always yields null.
     */
    @Override
    public CommandResponse sendCommand(byte[] command, String port) throws Exception {
        return null;
    }

    @Override
    public CommandResponse sendCommandViaSocket(BluetoothSocket socket, byte[] commandBytes, String description) throws IOException {
        String hex = ConversionUtil.bytesToHex(commandBytes);
        Logger.d(decodeText(encoded[194], encoded[492], 668), decodeText(encoded[90], -encoded[88], -encoded[88] | 0xc) + hex + decodeText(encoded[37], encoded[72], encoded[72] | 0x2ac) + description);

        // A null or empty command is rejected before anything is written.
        if (commandBytes == null || commandBytes.length == 0) {
            CommandResponse commandResponse = new CommandResponse();
            commandResponse.setResponseType(ActionResult.FAILED);
            commandResponse.setDescription(decodeText(encoded[90], encoded[282], 527));
            return commandResponse;
        }

        CommandResponse commandResponse = new CommandResponse();
        try {
            OutputStream output = socket.getOutputStream();
            output.write(commandBytes);
            output.flush();

            int bytesAvailable = 5;

            boolean success = BluetoothCodec.BluetoothReader.waitForBytes(socket.getInputStream(), bytesAvailable, 600);
            // If the wait fails, the response is returned without a response type or description
            // being set here.
            if (success) {
                byte[] response = new byte[1];
                SpirotelReader.readFully(socket.getInputStream(), response, 0, 1);
                frames.add(response);
                // Only an ACK byte counts as success; NACK and any other byte both give FAILED.
                if (response[0] == 6) {
                    Logger.i(decodeText(encoded[194], encoded[492], 668), decodeText(-encoded[701], -encoded[183], -encoded[183] | 0x104));
                    commandResponse.setResponseType(ActionResult.SUCCESS);
                    commandResponse.setResponse(response);
                } else {
                    if (response[0] == 21) {
                        commandResponse.setResponseType(ActionResult.FAILED);
                        commandResponse.setDescription(decodeText(encoded[90], encoded[406], encoded[406] | 0xc9) + (String) null);
                    } else {
                        commandResponse.setResponseType(ActionResult.FAILED);
                        commandResponse.setDescription(decodeText(encoded[90], encoded[406], encoded[406] | 0xc9) + (String) null);
                    }
                }
            }
        } catch (Exception ex) {
            commandResponse.setResponseType(ActionResult.FAILED);
            commandResponse.setDescription(ex.getLocalizedMessage());
        }

        return commandResponse;
    }

    @Override
    public boolean connect(BluetoothSocket socket) {
        Logger.i(decodeText(encoded[194], encoded[492], 668), decodeText(encoded[13], encoded[135], 196));

        // Calendar.MONTH counts from zero, so one is added: a value of 0 is sent as 1.
        Calendar now = Calendar.getInstance();
        int day = now.get(Calendar.DAY_OF_MONTH);
        int month = now.get(Calendar.MONTH) + 1;
        int year = now.get(Calendar.YEAR);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        int second = now.get(Calendar.SECOND);
        // The year goes out big-endian across two bytes; each byte cast keeps the low 8 bits, so a
        // value of 0x0102 is sent as 0x01 then 0x02.
        byte[] date = new byte[]{3, 1, (byte) day, (byte) month, (byte) (year >>> 8), (byte) year, (byte) hour, (byte) minute, (byte) second, 0, 2};

        SpirotelObject dateObj = new SpirotelObject((byte) 0x96, date);
        byte[] packet = buildPacket(dateObj);

        try {
            OutputStream os = socket.getOutputStream();
            os.write(packet);
            os.flush();

            // Returns false if no reply comes; only an ACK byte makes the connection succeed.
            boolean success = BluetoothCodec.BluetoothReader.waitForBytes(socket.getInputStream(), 5, 600);
            if (!success) {
                return false;
            }

            byte[] response = new byte[1];
            SpirotelReader.readFully(socket.getInputStream(), response, 0, 1);
            frames.add(response);
            if (response[0] == 6) {
                Logger.i(decodeText(encoded[194], encoded[492], 668), decodeText(encoded[48] + 1, -encoded[183], 341));
                return true;
            } else if (response[0] == 21) {
                Logger.i(decodeText(encoded[194], encoded[492], 668), decodeText(encoded[243], -encoded[701], 263));
                return false;
            } else {
                Logger.i(decodeText(encoded[194], encoded[492], 668), decodeText(encoded[194], encoded[122], encoded[672]));
                return false;
            }
        } catch (IOException ex) {
            Logger.e(decodeText(encoded[194], encoded[492], 668), decodeText(encoded[243], encoded[416], 424) + ex.getLocalizedMessage());
        }

        return false;
    }

    /**
     * Lays out the objects, then a 0xff terminator object, then a 16-bit big-endian sum of all
     * their bytes; null objects are skipped.
     */
    private static byte[] buildPacket(SpirotelObject... objects) {
        ArrayList<byte[]> output = new ArrayList<byte[]>();
        int sum = 0;

        // The leading chunk is empty and summed from index 1, so it adds nothing to the sum or the
        // packet.
        output.add(new byte[]{});
        sum += sumBytes(1, output.get(0));

        for (SpirotelObject o : objects) {
            if (o != null) {
                output.add(o.data);
                sum += sumBytes(0, o.data);
            }
        }

        SpirotelObject checksum = new SpirotelObject((byte) 0xff);
        output.add(checksum.data);
        sum += sumBytes(0, checksum.data);

        // The casts keep bits 8 to 15 and 0 to 7, so a sum of 0x01A3 gives 0x01 and 0xA3; bits
        // above 16 are dropped.
        byte[] checksumBytes = new byte[]{(byte) (sum >>> 8), (byte) sum};
        output.add(checksumBytes);

        byte[] packet = concatBytes(output);
        return packet;
    }

    /**
     * Sizes the result from all chunk lengths, then copies the chunks in list order; empty chunks
     * add nothing.
     */
    private static byte[] concatBytes(ArrayList<byte[]> packets) {
        Object[] arr = packets.toArray(new Object[packets.size()]);
        int size = 0;
        for (int i = 0; i < arr.length; i++) {
            size += ((byte[]) arr[i]).length;
        }

        byte[] result = new byte[size];
        int idx = 0;
        for (byte[] b : packets) {
            if (b != null) {
                int length = b.length;
                if (length > 0) {
                    System.arraycopy(b, 0, result, idx, length);
                    idx += length;
                }
            }
        }

        return result;
    }

    /**
     * Adds bytes as unsigned values from index start; {0x55, 0xFF, 0x01} with start 1 gives 256,
     * and a start at or past the end gives 0.
     */
    private static int sumBytes(int start, byte... arr) {
        int result = 0;

        for (int i = start; i < arr.length; i++) {
            result += arr[i] & 0xFF;
        }

        return result;
    }

    /**
     * Used only as an operand of one decodeText length argument in readData.
     */
    private static int tag = 138;

    // Rebuilds an obfuscated string: each character is the previous one plus a delta taken from the table
    private static String decodeText(int start, int offset, int length) {
        // The three arguments are shifted before use: offset by 32 as the first character, length
        // by 4 as the first table index, start by 3 as the number of characters produced.
        offset += 32;
        length += 4;
        int i = 0;
        byte[] buffer = encoded;
        start += 3;
        byte[] b = new byte[start];
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (buffer == null) {
            previous = offset;
            delta = length;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                b[i++] = (byte) offset;
                if (i == start)
                    return new String(b, 0);
                previous = offset;
                delta = buffer[length];
                emit = false;
                continue;
            }
            // The delta is reduced by one, so a table entry of 1 repeats the previous character.
            offset = previous + delta - 1;
            length++;
            emit = true;
        }
    }
}
