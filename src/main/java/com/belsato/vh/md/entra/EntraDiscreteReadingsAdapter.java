/*
 * Reads stored records from a meter over a Bluetooth socket and remembers, per device, how far it
 * got. connect sends command 0x04 with six fields taken from the current time. readData asks for
 * the record count with command 0x00 and fetches each record by index with command 0x01. It hashes
 * each record with SHA and uses a stride kept in SharedPreferences to skip records delivered
 * before. setContext must run before readData or disconnectDevice, which need the context for
 * those preferences. Log texts, preference names and date patterns are all built at run time by
 * decodeString.
 */
package com.belsato.vh.md.entra;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;

import com.belsato.vh.codec.ListCodec2;
import com.belsato.vh.device.model.ActionResult;
import com.belsato.vh.device.model.CommandResponse;
import com.belsato.vh.content.ContextAwareAdapter;
import com.belsato.vh.content.DeviceAdapter;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.decoder.Decoder;
import com.belsato.vh.decoder.DeviceType;
import com.belsato.vh.utility.ConversionUtil;
import com.belsato.vh.utility.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class EntraDiscreteReadingsAdapter implements ContextAwareAdapter, DeviceAdapter {

    /**
     * Set only by setContext; null until then.
     */
    private Context context;

    /**
     * Step table read by decodeString: each entry is the step from one generated character to the
     * next. Some entries are also passed as decodeString arguments.
     */
    private static final byte[] obfuscatedStrings = {76, -79, -82, -15, 33, -14, 16, -14, 5, 5, -3, -84, 82, 0, -20, 18, -16, -70,
            76, -13, 16, -8, -7, 12, -83, 69, 8, 5, -8, -11, -69, 64, 18, -85, 81, -14, -3, 11, 2, -15, -69, 2, -1, 6,
            -9, -12, 2, 12, -33, 18, -3, 15, -34, 18, -5, 2, -6, 6, -9, -12, 2, 12, -36, 22, -21, 18, -3, 15, -21, -1,
            26, 7, 2, -8, -2, -69, 83, -6, -80, 81, -14, -5, 2, -69, 81, -14, -3, 11, 2, -15, -69, 2, -1, 32, 16, -14,
            -7, 1, -70, 34, 43, -3, -1, -13, 12, -11, -69, 72, 9, -84, 72, 4, 7, -22, 10, -4, -6, 0, 6, -8, 14, -12, 4,
            -8, -72, 67, 0, 16, -14, -7, 1, -70, -15, 14, -85, 82, -15, 8, 4, -5, 2, -83, 83, -12, 3, -9, 23, -3, 6, -1,
            -8, 4, -8, -72, 83, -6, -80, 81, -14, -3, 11, 2, -15, -69, 2, -1, 69, 8, 2, -83, -27, 11, 5, -10, -9, 9,
            -72, 76, -85, 69, 2, 4, -11, -69, 77, -14, 18, -12, 12, -18, -70, 67, 0, -3, 11, -12, 0, 12, -70, 8, -11,
            -69, 82, -15, 13, -1, -11, 5, -2, 38, -9, -12, 2, 12, -83, 78, -10, -71, 81, -14, -3, 11, 2, -15, 14, -58,
            -27, 40, 5, -3, -18, -15, 32, -20, 18, -16, -1, -6, 7, 2, -8, -2, -69, 83, -6, -80, 82, -15, 14, -85, 83,
            -12, 3, -9, 18, -5, 2, 4, 4, -8, -72, 81, -14, -3, 11, 2, -15, -69, 2, -1, 26, 7, 2, -8, -2, -69, 83, -6,
            -80, 82, -15, 8, -11, -69, 66, 11, -3, -1, -13, 12, -11, -69, 83, -6, -80, 82, -15, 8, 4, -5, 2, 1, -14, 16,
            -36, 32, -20, 18, -16, -44, -27, 58, 12, -44, -25, 77, -72, -13, 81, -54, -25, 62, -57, -13, 83, -56, -25,
            62, -8, 2, 8, 0, 0, -35, 18, -3, -28, 24, 17, -12, -10, 40, 5, -3, -18, -33, 34, -4, 14, 3, -16, 12, 26, 7,
            2, -8, -2, -69, 83, -6, -80, 82, -15, 8, -11, -69, 66, 11, -3, -1, -13, 12, -11, -69, 12, -14, -14, -3, 1,
            3, 12, -18, -2, -69, 35, -4, -34, 66, 11, -3, -1, -13, 12, -11, -43, -27, -6, 7, 2, -8, -2, -69, 83, -6,
            -80, 82, -15, 14, -85, 83, -12, 3, -9, -70, 12, -14, 86, -6, -4, -2, -8, -72, 78, 2, -83, 77, 0, -80, 81,
            -14, 13, -4, -2, -2, 4, -15, -70, 69, 11, -4, -3, -78, 50, 17, 8, 4, -5, 2};
    /**
     * Not final and mixed into many decodeString index and key arguments by OR or addition, so
     * changing it changes every string those calls produce.
     */
    private static int keyBase = 64;

    /**
     * Builds a string of length + 2 characters from the delta table, starting at the given table index.
     */
    private static String decodeString(int length, int index, final int key) {
        length += 2;
        // The first character is 121 minus the key. Each later character is the previous one plus
        // the next table entry plus one, cut to a byte.
        int value = 121 - key;
        int pos = 0;
        // Together with the increment before each read, the first entry used is at index + 5.
        index += 4;
        byte[] bytes = obfuscatedStrings;
        byte[] result = new byte[length];
        int previous = 0;
        int delta = 0;
        int state;
        if (bytes == null) {
            previous = index;
            delta = length;
            state = 0;
        } else {
            state = 1;
        }

        while (true) {
            if (state != 0) {
                index++;
                result[pos++] = (byte) value;
                if (pos == length) {
                    // This String constructor turns each byte into a char in 0..255, one char per
                    // byte, with no charset decoding.
                    return new String(result, 0);
                }
                previous = value;
                delta = bytes[index];
                state = 0;
                continue;
            }
            value = previous + delta + 1;
            state = 1;
        }
    }

	/**
	 * Returns the records not delivered before, in device index order. It returns null when the
	 * count request fails, or when a record read fails and the device's count differs from the
	 * saved one. State is saved only for a nonzero count, so an empty device gives an empty list
	 * and the preferences stay unchanged.
	 */
	@Override
	public ArrayList readData(BluetoothSocket socket,
			boolean firstTimeSynced, boolean needDecrypt) throws IOException {

		byte[] inBuf;

        InputStream is = socket.getInputStream();
        OutputStream os = socket.getOutputStream();

        // request the number of stored records
        inBuf = exchangeFrame(os, is, new byte[] { (byte) (0x00) }, 7);

        if (inBuf == null) {
            return null;
        }

        // get total record count
        int count = inBuf[1];
        // The count is the second payload byte, masked so it ranges 0..255 instead of going
        // negative.
        count = count & 0xFF;
        Logger.d(decodeString(obfuscatedStrings[114], keyBase | 0x110, 52),
                decodeString(obfuscatedStrings[338], keyBase | 0x8c, obfuscatedStrings[100]) + count);

        String serial = socket.getRemoteDevice().getAddress();

        // get previous storage values, and parse
        SharedPreferences prefs = context.getSharedPreferences(
                decodeString(obfuscatedStrings[26], obfuscatedStrings[26] | 0xd6, 52), Context.MODE_PRIVATE);
        // Defaults apply the first time a device is read; each key is a fixed prefix plus prefKey
        // of the address.
        StoredState storedState = new StoredState();
        storedState.count = prefs.getInt(
                decodeString(obfuscatedStrings[37], 52, obfuscatedStrings[37]) + prefKey(serial), 0);
        storedState.lastHash = prefs.getString(
                decodeString(obfuscatedStrings[37], keyBase | 0x104, obfuscatedStrings[15] + 1) + prefKey(serial), "");
        storedState.stride = prefs.getInt(
                decodeString(obfuscatedStrings[204], obfuscatedStrings[209], obfuscatedStrings[37]) + prefKey(serial), 0);
        Logger.d(decodeString(obfuscatedStrings[114], keyBase | 0x110, 52),
                     String.format(decodeString(-obfuscatedStrings[170], 296, obfuscatedStrings[108]),
                             storedState.lastHash, storedState.stride, storedState.count));

        // new storage values
        StoredState currentState = new StoredState();
        currentState.count = count;
        // Counts the records this run treats as covered, whether read now or skipped as already
        // known.
        currentState.stride = 0;

        ArrayList<TimedData> records = new ArrayList<>();
        
        if (count > 0) {
            int i = 0;
            while (i < count) {
                // read record number i
                byte[] bytes = { 0x01, (byte)i };
                inBuf = exchangeFrame(os, is, bytes, 13);
                if (inBuf == null || inBuf.length != 8) {
                    // failed
                    Logger.e(decodeString(obfuscatedStrings[114], keyBase | 0x110, 52),
                            decodeString(-obfuscatedStrings[64], keyBase + 1, obfuscatedStrings[442] + 1) + i);
                    // the count differs from the stored one -> drop old state
                    if (storedState.count != 0 && storedState.count != count) {
                        return null;
                    }
                    break;
                }

                // works
                Logger.d(decodeString(obfuscatedStrings[114], keyBase | 0x110, 52),
                        decodeString(obfuscatedStrings[120], keyBase | 0xb9, obfuscatedStrings[227] - 1) + i
                                + decodeString(obfuscatedStrings[13], obfuscatedStrings[13] | 0xa5, keyBase - 1)
                                + ConversionUtil.bytesToHex(inBuf));

                // hash bytes 2..7 of the record to recognise entries read before
                byte[] hashData = new byte[6];
                // Payload bytes 2..7 serve both as the hash input and as the record data handed
                // on.
                System.arraycopy(inBuf, 2, hashData, 0, 6);
                String sha1 = ListCodec2.ListDecoder.hexDigest("SHA", hashData);

                // store the latest entry's hash
                if (i == 0) {
                    // Index 0 is the newest record, so its hash becomes the marker for the next
                    // run.
                    currentState.lastHash = sha1;
                }

                // Example: saved stride 5, and now count 7 with two new records. Indexes 0 and 1
                // are read, making stride 2, then index 2 matches. i becomes min(2 + 5, 7) - 1 =
                // 6, the increment below makes it 7, and the loop ends with stride min(2 + 5, 7) =
                // 7.
                if (sha1.equals(storedState.lastHash)) {
                    Logger.d(decodeString(obfuscatedStrings[114], keyBase | 0x110, 52),
                            decodeString(obfuscatedStrings[209] - 1, obfuscatedStrings[42], obfuscatedStrings[42] & 0x29) + i);
                    // calculate records to skip
                    // go to the end but subtract 1 so the loop will iterate to the next entry
                    i = Math.min(i + storedState.stride, count) - 1;

                    currentState.stride = Math.min(currentState.stride + storedState.stride, count);
                    Logger.d(decodeString(obfuscatedStrings[114], keyBase | 0x110, 52),
                            decodeString(obfuscatedStrings[15], 141, obfuscatedStrings[209]) + (i + 1));
                } else {
                    // parse if desired
                    String parsed = null;
                    // If Decoder.decode throws UnsatisfiedLinkError, it is logged and parsed stays
                    // null, but the record is still added.
                    if (needDecrypt) {
                        try {
                            parsed = Decoder.decode(hashData, DeviceType.ENTRA_MGH_BT);
                        } catch (UnsatisfiedLinkError ex) {
                            Logger.e(decodeString(obfuscatedStrings[114], keyBase | 0x110, 52),
                                    decodeString(-obfuscatedStrings[170], 166, obfuscatedStrings[63]) + ex.getMessage());
                        }
                    }
                    // The timestamp is the time of reading, not a time taken from the record.
                    records.add(new TimedData(System.currentTimeMillis(), hashData, parsed));

                    currentState.stride++;
                }

                i++;
            }

            //store state into sharedPreferences
            SharedPreferences.Editor edits = context.getSharedPreferences(
                    decodeString(obfuscatedStrings[26], obfuscatedStrings[26] | 0xd6, 52), Context.MODE_PRIVATE).edit();
            edits.putInt(decodeString(obfuscatedStrings[37], 52, obfuscatedStrings[37]) + prefKey(serial),
                    currentState.count);
            edits.putInt(decodeString(obfuscatedStrings[204], obfuscatedStrings[209], obfuscatedStrings[37])
                    + prefKey(serial), currentState.stride);
            edits.putString(decodeString(obfuscatedStrings[37], keyBase | 0x104, obfuscatedStrings[15] + 1)
                    + prefKey(serial), currentState.lastHash);
            // commit writes synchronously, so the new state is stored before the records are
            // returned.
            edits.commit();
            return records;
        }

		return records;
	}

    /**
     * Exchange responder. Validates structure of returned bytes
     *
     * @param os output stream
     * @param is input stream
     * @param bytes bytes that send to device
     * @param readLength length of the response frame read from device
     * @return the payload of the response, or null on failure
     */
    private static byte[] exchangeFrame(OutputStream os, InputStream is, byte[] bytes, int readLength) {
        byte[] res = null;

        try {

            // Same framing as EntraComm.sendCommand, but the reply length comes from the caller: 7
            // gives a 2-byte payload and 13 an 8-byte payload.
            byte[] bytes2 = new byte[bytes.length + 5];
            bytes2[0] = (byte) 0x80; //starting signature
            bytes2[1] = (byte) (bytes.length);
            bytes2[2] = (byte) (0xFF - bytes2[1]);
            System.arraycopy(bytes, 0, bytes2, 3, bytes.length);
            appendChecksum(bytes2);

            byte[] inBuf2 = EntraComm.transact(os, is, bytes2, readLength);

            //perform checks
            EntraComm.checkReply(inBuf2, readLength);

            res = new byte[readLength - 5];//remove the first 3 bytes and the trailing 2 checksum bytes
            System.arraycopy(inBuf2, 3, res, 0, readLength - 5);
        } catch (Exception e) {
            Logger.e(decodeString(obfuscatedStrings[114], keyBase | 0x110, 52),
                    decodeString(30, 265, obfuscatedStrings[442] + 1), e);
        }

        return res;
    }

    /**
     * Must give the same bytes as EntraComm.appendChecksum, because requests framed here get
     * replies that checkReply validates with that version.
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

    /**
     * Hashes a device address with MD5 for use in preference keys.
     */
    static private String prefKey(String key) {
        // The address is prefixed and hashed, so preference keys hold only a hex digest, and each
        // device gets its own three entries.
        return ListCodec2.ListDecoder.hexDigest("MD5",
                (decodeString(obfuscatedStrings[114], keyBase | 0x110, 52) + key).getBytes());
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    /*
	 * Removes the stored reading state for the given device.
	 * */
    @Override
    public void disconnectDevice(String deviceKey) {
        Logger.i(decodeString(obfuscatedStrings[114], keyBase | 0x110, 52),
                decodeString(obfuscatedStrings[120], keyBase | 0x30, -obfuscatedStrings[64]) + "");

        // deviceKey must be the address string readData took from the socket's remote device, or
        // the derived keys will not match.
        String serial = deviceKey;
        SharedPreferences.Editor edits = context.getSharedPreferences(
                decodeString(obfuscatedStrings[26], obfuscatedStrings[26] | 0xd6, 52), Context.MODE_PRIVATE).edit();
        edits.remove(decodeString(obfuscatedStrings[37], 52, obfuscatedStrings[37]) + prefKey(serial));
        edits.remove(decodeString(obfuscatedStrings[204], obfuscatedStrings[209], obfuscatedStrings[37])
                + prefKey(serial));
        edits.remove(decodeString(obfuscatedStrings[37], keyBase | 0x104, obfuscatedStrings[15] + 1)
                + prefKey(serial));
        edits.commit();
    }


    /**
     * Only logs the command bytes and key; nothing is sent and callers receive null.
     */
    @Override
    public CommandResponse sendCommand(byte[] cmd, String key) throws Exception {

        String payload = ConversionUtil.bytesToHex(cmd);

        Logger.w(decodeString(obfuscatedStrings[114], keyBase | 0x110, 52),
                decodeString(obfuscatedStrings[15] + 1, (obfuscatedStrings[15] + 1) | 0x160, obfuscatedStrings[71])
                        + payload + decodeString(obfuscatedStrings[144], 161, keyBase | 0x19) + key);

        return null;
    }

    @Override
    public CommandResponse sendCommandViaSocket(BluetoothSocket socket, byte[] command, String serial) throws IOException {

        ConversionUtil.bytesToHex(command);
        String errorMessage = null;
        byte[] inBuf = null;

        // A null or empty command is rejected without touching the socket.
        if (command == null || command.length== 0) {
            CommandResponse response = new CommandResponse();
            response.setResponseType(ActionResult.FAILED);
            response.setDescription(decodeString(obfuscatedStrings[146], keyBase | 0x18, 53));
            return response;
        }

        try {
            InputStream is = socket.getInputStream();
            OutputStream os = socket.getOutputStream();
            // The command goes out unchanged, so the caller must supply a complete frame. Length
            // -1 collects whatever arrives, up to 100 bytes, and transact still requires byte 3 of
            // the reply to equal byte 3 of the command.
            inBuf = EntraComm.transact(os, is, command, -1);
        } catch (Exception e) {
            errorMessage = e.getLocalizedMessage();
        }

        CommandResponse response = new CommandResponse();
        // inBuf stays null only when an exception was caught, so the failure branch always carries
        // that exception's message.
        if (inBuf != null) {
            response.setResponseType(ActionResult.SUCCESS);
            response.setResponse(inBuf);
        } else {
            response.setResponseType(ActionResult.FAILED);
            response.setDescription(decodeString(obfuscatedStrings[146], keyBase | 0x11b, obfuscatedStrings[442] + 1)
                    + errorMessage);
            Logger.e(decodeString(obfuscatedStrings[114], keyBase | 0x110, 52),
                    decodeString(obfuscatedStrings[146], keyBase | 0x11b, obfuscatedStrings[442] + 1) + errorMessage);
        }
        return response;
    }

    /**
     * Returns true when the device answers the time command with a 12-byte reply that passes
     * checkReply.
     */
    @Override
    public boolean connect(BluetoothSocket bluetoothSocket)  {
        Logger.d(decodeString(obfuscatedStrings[114], keyBase | 0x110, 52),
                decodeString(obfuscatedStrings[204], obfuscatedStrings[204] | 0x72, obfuscatedStrings[43]));
        boolean success = false;
        // command 0x04 followed by six fields formatted from the current time
        byte[] cmd = new byte[7];
        cmd[0] = 0x04;
        Calendar now = Calendar.getInstance();
        // Each field is a number formatted from the same instant with its own pattern, then cast
        // to byte. Values above 127 become negative and values above 255 lose their high bits.
        cmd[1] = (byte) Integer.parseInt(new SimpleDateFormat(
                decodeString(obfuscatedStrings[13], keyBase, obfuscatedStrings[13]),
                Locale.getDefault()).format(now.getTime()));
        cmd[2] = (byte) Integer.parseInt(new SimpleDateFormat(
                decodeString(obfuscatedStrings[13], obfuscatedStrings[13] | 0x108, -obfuscatedStrings[309]),
                Locale.getDefault()).format(now.getTime()));
        cmd[3] = (byte) Integer.parseInt(new SimpleDateFormat(
                decodeString(obfuscatedStrings[13], obfuscatedStrings[13] | 0x57, -obfuscatedStrings[64]),
                Locale.getDefault()).format(now.getTime()));
        cmd[4] = (byte) Integer.parseInt(new SimpleDateFormat(
                decodeString(obfuscatedStrings[13], obfuscatedStrings[13] | 0x25, obfuscatedStrings[442] - 1),
                Locale.getDefault()).format(now.getTime()));
        cmd[5] = (byte) Integer.parseInt(new SimpleDateFormat(
                decodeString(obfuscatedStrings[13], obfuscatedStrings[13] | 0xe7, obfuscatedStrings[23]),
                Locale.getDefault()).format(now.getTime()));
        cmd[6] = (byte) Integer.parseInt(new SimpleDateFormat(
                decodeString(obfuscatedStrings[13], obfuscatedStrings[13] | 0xa0, obfuscatedStrings[43]),
                Locale.getDefault()).format(now.getTime()));

        // Catches exceptions from getting the socket streams; EntraComm.sendCommand catches its
        // own and returns null.
        try {
            InputStream is = bluetoothSocket.getInputStream();
            OutputStream os = bluetoothSocket.getOutputStream();
            byte[] inBuf = EntraComm.sendCommand(os, is, cmd);
            if (inBuf != null) {
                success = true;
            } else {
                Logger.e(decodeString(obfuscatedStrings[114], keyBase | 0x110, 52),
                        decodeString(obfuscatedStrings[442] + 1, 391, obfuscatedStrings[15] + 1));
            }
        } catch (Exception ex) {
            Logger.e(decodeString(obfuscatedStrings[114], keyBase | 0x110, 52),
                    decodeString(obfuscatedStrings[6], keyBase | 0xa8, obfuscatedStrings[15] + 1), ex);
        }

        return success;
    }

    /**
     * Only logs; the socket itself is not closed here.
     */
    @Override
    public void close(BluetoothSocket bluetoothSocket) {
        Logger.d(decodeString(obfuscatedStrings[114], keyBase | 0x110, 52),
                decodeString(obfuscatedStrings[108], keyBase | 0x82, -obfuscatedStrings[14]));
    }


    /**
     * Per-device progress saved between reads: the record count, how many records from index 0
     * were covered, and the hash of record 0's data.
     */
    static final class StoredState {
        int count;
        int stride;
        String lastHash;
    }
}
