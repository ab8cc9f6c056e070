/*
 * Implements the Bluetooth-socket adapter contract for a family of meters. connect sends the
 * device four bytes packed from the current time. readData identifies the model and then, for each
 * user, asks for a record count and pulls records one at a time through that model's reader. close
 * sends a power-off request and closes both streams. A static table, filled once, maps two bytes
 * of the model response to a ForaComm entry. Per-user sync state is kept in SharedPreferences so
 * later reads can skip records already delivered, and disconnectDevice erases that state.
 */
package com.belsato.vh.device.fora;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;

import com.belsato.vh.content.ContextAwareAdapter;
import com.belsato.vh.content.DeviceAdapter;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.decoder.Decoder;
import com.belsato.vh.decoder.DeviceType;
import com.belsato.vh.codec.ListCodec2.ListDecoder;
import com.belsato.vh.device.model.ActionResult;
import com.belsato.vh.device.model.CommandResponse;
import com.belsato.vh.utility.ConversionUtil;
import com.belsato.vh.utility.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

public class ForaDiscreteReadingsAdapter implements ContextAwareAdapter, DeviceAdapter {

    /**
     * Shared by all instances and filled only by the static block below; findModel searches it and
     * maxUserCount reads its timeout values.
     */
    private static final HashSet<ForaComm> models = new HashSet<ForaComm>();

    /**
     * Byte table read by decodeString; many call sites also take their seed, length or offset from
     * entries here, so changing any byte changes the text of log messages, error descriptions,
     * preference names and date patterns.
     */
    private static final byte[] ENCODED = {
        22, 15, 109, -35, -34, 13, -17, 13, -6, -6, 2, 83, -83, -1, 19, -19, 15, 69,
        -77, 12, -17, 7, 6, -13, 82, -70, -9, -6, 7, 10, 68, -65, -19, 84, -82, 13, 2, -12, -3, 14, 68, -3, -41, -3,
        17, 65, -36, 16, 4, -50, 0, -25, -18, 11, 43, 5, -8, -3, 7, 1, 68, -84, 5, 79, -83, 14, -15, 84, -84, 11,
        -4, 8, 69, -13, 13, -87, 5, 3, 1, 7, 71, -79, -3, 82, -78, -1, 79, -82, 13, -14, 3, 1, 1, -5, 14, 69, -70,
        -12, 3, 2, 77, -51, -18, -9, -5, 4, -3, 68, 14, -52, -30, -7, 16, -5, 7, 71, -65, -6, 6, -8, -5, 78, -65,
        -5, -14, 15, -13, 82, -21, 5, 0, 16, -77, -6, 69, 0, 0, -41, -3, 17, 14, -33, 19, -19, 15, 0, 2, -15, 34,
        -19, 4, -3, -5, -5, 7, -12, 75, -1, -17, -11, -51, 21, -2, -11, -4, 11, -6, 1, 78, -73, -5, 78, -71, 2, -15,
        34, -19, 4, -3, -5, -5, 7, 63, -1, 9, -39, 8, 11, -3, -13, 82, -79, 9, 70, -82, 13, 2, -12, -3, 14, -15, 83,
        -70, -9, -3, 82, -85, 2, 14, -13, 82, -3, -2, -63, 42, 26, -5, -63, 0, -33, -17, 13, 6, -2, 69, -35, -44, 2,
        0, 12, -13, 10, 68, -73, -10, 83, -73, -5, -8, 21, -11, 3, 5, -1, -7, 7, -15, 11, -5, 7, 71, -68, -1, -17,
        13, 6, -2, 69, -41, -3, 17, 65, -41, -9, 32, 2, -50, -1, -17, 13, 6, -2, 69, -77, -2, 11, -1, -7, 76, -67,
        -12, -6, 9, 8, -10, 71, -77, 84, -66, -3, 69, -82, 13, 4, -3, 68, -65, -13, 10, 68, -73, -10, 83, -78, -7,
        9, 0, 62, -41, -3, 17, 65, -39, 20, 2, -49, 14, -15, 84, -83, 14, -9, -5, 4, -3, 82, -84, 11, -4, 8, -1, 79,
        -78, 9, -18, 87, -82, 13, 2, -12, -3, 14, 68, -87, 22, -18, 83, -70, -9, -6, 7, 10, 68, -70, -9, -3, 82,
        -85, 2, 14, -13, 82, 13, 2, -2, -4, -13, 17, 1, 68, -83, 14, -9, -5, 4, -3, 82, -67, -12, 2, 0, 12, -13, 10,
        42, 26, -70, -9, -3, 82, -33, -17, 13, 6, -2, 69, -77, -2, 11, -1, -7, 76, -73, -10, 83, -83, -2, 5, 0, 1,
        -3, -2, 15, 1, 42, 26, -27, -8, -3, 7, 1, 68, -84, 5, 79, -82, 13, 4, -3, 68, -82, 13, 4, -3, -5, -5, 7, 71,
        -85, 59, 21, -63, 68, -3, -2, -63, 54, 14, -51, -24, 2, -7, 0, 7, -5, 7, 71, -82, 13, -14, -1, -7, 8, 14,
        -19, 13, 2, -12, -3, 14, -15, 20, -12, -6, 9, 8, -10, 71, -77, 84, -70, -3, -5, 10, 68, -78, 13, -19, 11,
        -13, 17, 69, -68, -1, 2, -12, 11, -1, -13, 69, -9, 10, 68, -83, 14, -14, 0, 10, -6, 1, 0, 2, -15, 34, -19,
        4, -3, -5, -5, 7, -12, 75, -1, -17, -11, -51, 21, -2, -11, -4, 11, -6, 1, 78, 5, -8, -3, 7, 1, 68, -84, 5,
        79, -83, 14, -15, 84, -84, 11, -4, 8, -33, -17, 13, 6, -2, 69, -77, -2, 11, -1, -7, 76, -73, -10, 83, -46,
        -1, -5, 52, -83, -2, 5, 0, 1, -3, -2, 15, 1, 42, 26, -41, -3, 17, 65, -55, 36, 2, 1, -41, -3, 17, 32, -35,
        3, -15, -4, 15, -13, 7, -18, 11, 9, -16, 9, 7, -7, -3, -9, -1, -1, 21, -19, 13, 2, -12, -3, 14, 5, -2, 13,
        -17, 35, -33, 19, -19, 15, 43, 26, -87, 22, -18, 83, 0, -27, -5, 19, -11, 76, -78, -7, 8, 11, -3, -13, 82,
        -79, 9, 70, -82, 13, 2, -12, -3, 14, -15, 83, -70, -9, -3, 82, -85, 2, 14, -13, 82, -27, -8, -3, 7, 1, 68,
        -84, 5, 79, -83, 18, -21, 17, 69, -78, 9, -18, 87, -82, 13, 4, -3, -5, -5, 7, -12, 83, -70, -9, -3, 82, -85,
        2, 14, -13, 82, -33, 79, -68, 3, -19, 19, 65, -84, 5, 79, -82, 13, 4, -3, 68, -8, -8, 16, -82, 13, 2, -12,
        -3, 14, -15, 83, -65, -21, 21, -8, -3, 11, -1, -10, 7, 60, 9, -70, -9, -3, 82, -85, 2, 14, -13, 82, -3, -27,
        -8, -3, 7, 1, 68, -84, 5, 79, -83, 14, -9, 10, 68, -67, -12, 2, 0, 12, -13, 10, 68, -13, 13, -7, 8, 14, -19,
        13, 4, -3, 5, -19, 13, 2, -12, -3, 14, -15, 20, 13, 2, -2, -4, -13, 17, 1, 68, -36, 3, 33, -67, -12, 2, 0,
        12, -13, 10, 42, 26, 12, -66, -19, 1, 84, -84, 12, 3, 69, -78, -7, 8, 11, -3, -13, 82, -79, 9, 70, -82, 13,
        2, -12, -3, 14, -15, 83, -82, 13, 4, -3, 68, -87, 22, -18, 83, -41, -3, 17, 65, -48, 30, 2, -50, 14, -36,
        -37, -10, 16, 2, -17, 14, -5, -5, 7, 57, 0
    };

    static {
        // Each entry is found later through its commandType and subtype fields by findModel. Its
        // timeout field (1 or 4 among these entries) sets how many user numbers readUserRecords
        // walks, and its reader fetches single records.
        models.add(new ForaComm(decodeString(-ENCODED[101], ENCODED[71], ENCODED[71] | 0x127), (byte) 86, (byte) 66, 1, new DualRecordReader()));
        models.add(new ForaComm(decodeString(-ENCODED[101], ENCODED[184], ENCODED[184] | 0xf4), (byte) 97, (byte) 18, 1, new DualRecordReader()));
        models.add(new ForaComm(decodeString(-ENCODED[101], ENCODED[71], 576), (byte) 81, (byte) 37, 1, new CommandResponseReader()));
        models.add(new ForaComm(decodeString(-ENCODED[101], ENCODED[71], ENCODED[71] | 0x340), (byte) 50, (byte) 49, 4, new HeaderedDualRecordReader()));
        models.add(new ForaComm(decodeString(-ENCODED[101], ENCODED[71], -ENCODED[855]), (byte) 97, (byte) 50, 4, new HeaderedDualRecordReader()));
    }

    /**
     * Dereferenced by readUserRecords and clearUserRecords for SharedPreferences, so setContext
     * must run before readData or disconnectDevice.
     */
    private Context context;

    /**
     * Sync state for one user: total is the record count the device reported, readCount is how
     * many records were accounted for, and hash is the SHA digest of record 0 from that sync.
     */
    static final class SyncRecord {
        int total;
        int readCount;
        String hash;

        @Override
        public final String toString() {
            // Locale.US keeps the numbers in ASCII digits whatever the device locale, so log lines
            // stay comparable.
            return String.format(Locale.US, "[h=%s, r=%d, t=%d]", hash, readCount,
                    total);
        }
    }

    @Override
    public final ArrayList readData(BluetoothSocket socket, boolean discard, boolean decode) throws IOException {
        // The discard flag is not used; every call goes through the same sync-aware read.
        return readUserRecords(socket, decode);
    }

    /**
     * Mixed with masks into decodeString offsets for the preference file name and one date
     * pattern, so changing it changes those strings.
     */
    private static int prefSeed = 0xac;

    /**
     * Never throws: any failure is logged and the records gathered so far are returned. A user's
     * records are added to the result only after that user's loop finishes with every record
     * accounted for.
     */
    private ArrayList readUserRecords(BluetoothSocket socket, boolean decode) {
        ArrayList timedData = new ArrayList();
        try {
            OutputStream os = socket.getOutputStream();
            InputStream is = socket.getInputStream();
            // The model query gets a single retry after a 1 s pause when the first attempt returns
            // null.
            byte[] model = ForaComm.sendRequest(os, is);
            if (model == null) {
                Logger.d("ForaComm", "Model is null. Trying again after 1 s...");
                Thread.sleep(1000);
                model = ForaComm.sendRequest(os, is);
            }
            // A usable model response must echo 0x24 in byte 1; anything else is treated like no
            // response.
            if (model != null && model[1] == 0x24) {
                Logger.d("ForaComm", "Device model response is valid");
            } else {
                Logger.w("ForaComm", "Device model response is either null or not valid");
                model = null;
            }
            if (model == null) {
                // Thrown only to reach the catch(Exception) below, which logs it, so the caller
                // gets an empty list.
                throw new RuntimeException(decodeString(ENCODED[161], -ENCODED[42], 262));
            }
            // Bytes 2 and 3 of the model response select the table entry.
            ForaComm comm = findModel(model[2], model[3]);
            if (comm == null) {
                Logger.e(decodeString(-ENCODED[101], ENCODED[29], 584),
                        decodeString(ENCODED[446] - 1, ENCODED[850], 546) + ConversionUtil.bytesToHex(model));
                // For an unknown model, the raw model response is returned as the only TimedData,
                // so the caller still receives what the device sent.
                timedData.add(new TimedData(System.currentTimeMillis(), model));
                return timedData;
            }
            Logger.d(decodeString(-ENCODED[101], ENCODED[29], 584), decodeString(ENCODED[446] - 1, ENCODED[215], 385) + comm.deviceName);

            // The entry's timeout field is used as the number of user numbers to query. With
            // timeout 1 the number is forced to 0, and the break at the end of the body stops the
            // loop after one pass.
            for (int userNumber = 1; userNumber <= comm.timeout; userNumber++) {
                ArrayList userData = new ArrayList();
                if (comm.timeout == 1) userNumber = 0;
                Logger.v("ForaComm", "getting number of records for user #" + userNumber);
                byte[] result = ForaComm.sendCustomRequest(os, is, (byte) 0x2b, (byte) userNumber,
                        (byte) 0, (byte) 0, (byte) 0);

                int userRecordCount = 0;
                if (result != null && result[1] == 0x2b) {
                    // Little-endian 16-bit count. For example, byte 2 = 0x2C and byte 3 = 0x01
                    // give 256 + 44 = 300. A failed or mismatched reply leaves the count at 0.
                    userRecordCount = ((result[3] << 8) & 0xFFFF) + (result[2] & 0xFF);
                } else Logger.e("ForaComm", "Request to get number of records returned null");
                if (userRecordCount == 0) {
                    Logger.d(decodeString(-ENCODED[101], ENCODED[29], 584), decodeString(ENCODED[54], ENCODED[54] + 4, 697) + userNumber);
                    // Single-user models have nothing more to query, so the list is returned at
                    // once; multi-user models move on to the next user.
                    if (comm.timeout == 1) return timedData;
                    continue;
                }

                Logger.d(decodeString(-ENCODED[101], ENCODED[29], 584), String.format(decodeString(ENCODED[54], ENCODED[799], 180), userNumber, userRecordCount));

                // The key depends on the remote Bluetooth address and the user number, so each
                // user of each meter keeps separate sync state.
                String userKey = buildUserKey(socket.getRemoteDevice().getAddress(), userNumber);
                //get the last sync hash to compare
                String hashKey = hashKey(userKey);
                SharedPreferences preferences = context.getSharedPreferences(
                        decodeString(-ENCODED[101], ENCODED[71], prefSeed & 0x3d7), Context.MODE_PRIVATE);
                SyncRecord previous = new SyncRecord();
                // The defaults 0, empty hash and 0 describe a first sync, in which no stored hash
                // exists to match and every record is read.
                previous.total = preferences.getInt(decodeString(ENCODED[53], ENCODED[53], 456) + hashKey, 0);
                previous.hash = preferences.getString(decodeString(ENCODED[44], ENCODED[313], 594) + hashKey, "");
                previous.readCount = preferences.getInt(decodeString(ENCODED[53], ENCODED[47], 768) + hashKey, 0);
                Logger.d(decodeString(-ENCODED[101], ENCODED[29], 584), decodeString(ENCODED[184], ENCODED[29], 614) + previous.toString());
                SyncRecord latest = new SyncRecord();
                latest.total = userRecordCount;
                latest.readCount = 0;
                // Records are requested by index from 0 up to the reported count.
                for (int recordIndex = 0; recordIndex < userRecordCount; recordIndex++) {
                    byte[] reading = comm.listener.readReading(recordIndex, os, is, userNumber);
                    if (reading != null) {
                        // Each reading is prefixed with the first 8 bytes of the model response,
                        // so an 8-byte reading becomes 16 bytes. This assumes the model response
                        // has at least 8 bytes; a shorter one throws and is caught below.
                        byte[] reading1 = new byte[8 + reading.length];
                        System.arraycopy(model, 0, reading1, 0, 8);
                        System.arraycopy(reading, 0, reading1, 8, reading.length);
                        reading = reading1;
                    }
                    // A missing record ends this user's loop early. readCount then stays below the
                    // total, so the else branch below logs the shortfall and neither returns nor
                    // saves this user's records.
                    if (reading == null) {
                        Logger.e(decodeString(-ENCODED[101], ENCODED[29], 584), String.format(decodeString(-ENCODED[101], 45, 411), userNumber, recordIndex));
                        break;
                    }
                    // The digest covers the prefixed bytes, so it depends on the model bytes as
                    // well as on the record.
                    String hash = ListDecoder.hexDigest("SHA", reading);
                    Logger.d(decodeString(-ENCODED[101], ENCODED[29], 584), decodeString(-ENCODED[315], ENCODED[48], -ENCODED[566]) + hash);
                    if (recordIndex == 0) latest.hash = hash;
                    // A match with the stored first-record hash means the records already counted
                    // last time start here. For example, with recordIndex 2, previous.readCount 5
                    // and count 10, recordIndex becomes min(7, 10) − 1 = 6 so the loop's increment
                    // resumes at 7, and latest.readCount goes from 2 to 7.
                    if (hash.equals(previous.hash)) {
                        Logger.d(decodeString(-ENCODED[101], ENCODED[29], 584), decodeString(-ENCODED[42], -ENCODED[42] - 3, ENCODED[13]) + recordIndex);
                        recordIndex = Math.min(recordIndex + previous.readCount, userRecordCount) - 1;
                        latest.readCount = Math.min(latest.readCount + previous.readCount, userRecordCount);
                        continue;
                    }
                    latest.readCount++;
                    String decoded = null;
                    if (decode) {
                        try {
                            // If the native decoder cannot be linked, UnsatisfiedLinkError is
                            // caught, and the raw reading is still kept with a null decoded value.
                            decoded = Decoder.decode(reading, DeviceType.FORA_BT);
                        } catch (UnsatisfiedLinkError e) {
                            Logger.e(decodeString(-ENCODED[101], ENCODED[29], 584), decodeString(ENCODED[0], 28, 467) + e.getMessage());
                        }
                    }
                    // The timestamp is the time of reading on the phone, not a time taken from the
                    // record.
                    userData.add(new TimedData(System.currentTimeMillis(), reading, decoded));
                }
                // State is saved only when every record was accounted for and at least one new
                // record was read, so a partial or empty pass leaves the previous state for the
                // next sync.
                if (latest.readCount == userRecordCount) {
                    if (userData.size() == 0) {
                        Logger.v(decodeString(-ENCODED[101], ENCODED[29], 584), decodeString(ENCODED[53], ENCODED[264], 325) + userNumber);
                    } else {
                        if (timedData.addAll(userData)) {
                            SharedPreferences.Editor editor = context.getSharedPreferences(
                                    decodeString(-ENCODED[101], ENCODED[71], prefSeed & 0x3d7), Context.MODE_PRIVATE).edit();
                            editor.putInt(decodeString(ENCODED[53], ENCODED[53], 456) + hashKey, latest.total)
                                    .putInt(decodeString(ENCODED[53], ENCODED[47], 768) + hashKey, latest.readCount)
                                    .putString(decodeString(ENCODED[44], ENCODED[313], 594) + hashKey, latest.hash)
                                    .commit();
                        } else
                            Logger.e(decodeString(-ENCODED[101], ENCODED[29], 584), decodeString(-ENCODED[101], ENCODED[586], 661) + userNumber);
                    }
                } else {
                    Logger.e(decodeString(-ENCODED[101], ENCODED[29], 584), decodeString(-ENCODED[855], ENCODED[264], ENCODED[264] | 0x255) + userNumber
                            + decodeString(89, ENCODED[48], 624) + userRecordCount
                            + decodeString(ENCODED[100], ENCODED[586], ENCODED[586] | 0x300) + latest.readCount
                            + decodeString(ENCODED[156], ENCODED[5], 848));
                }
                // Single-user models stop after their one pass, user number 0.
                if (comm.timeout == 1) break;
            }

        } catch (IOException e) {
            // I/O errors log only their message, while other exceptions log with the throwable.
            Logger.e(decodeString(-ENCODED[101], ENCODED[29], 584), decodeString(ENCODED[676], -ENCODED[185], 141) + e.getMessage());
        } catch (Exception e) {
            Logger.e(decodeString(-ENCODED[101], ENCODED[29], 584), decodeString(ENCODED[676], ENCODED[676] + 5, 506), e);
        }
        return timedData;
    }

    private static String buildUserKey(String address, int userNumber) {
        // Joins the address, a decoded separator and the user number; disconnectDevice relies on
        // rebuilding the same key.
        return address + decodeString(ENCODED[215], ENCODED[50], ENCODED[50] | 0x181) + userNumber;
    }

    private static ForaComm findModel(byte commType, byte modelNumber) {
        for (ForaComm comm : models) {
            // The first entry matching both bytes wins, in HashSet iteration order; null means the
            // model is not in the table.
            if (comm.commandType == commType && comm.subtype == modelNumber) return comm;
        }
        return null;
    }

    @Override
    public final void setContext(Context context) {
        this.context = context;
    }

    private void clearUserRecords(String userKey) {
        // The key names match those read and written in readUserRecords, so this removes all three
        // stored fields for one user.
        String hashKey = hashKey(userKey);
        SharedPreferences preferences = context.getSharedPreferences(
                decodeString(-ENCODED[101], ENCODED[71], prefSeed & 0x3d7), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(decodeString(ENCODED[53], ENCODED[53], 456) + hashKey)
                .remove(decodeString(ENCODED[53], ENCODED[47], 768) + hashKey)
                .remove(decodeString(ENCODED[44], ENCODED[313], 594) + hashKey)
                .commit();
    }

    static String hashKey(String userKey) {
        // MD5 hex of a decoded prefix plus the user key; getBytes uses the platform default
        // charset.
        return ListDecoder.hexDigest("MD5", (decodeString(-ENCODED[101], ENCODED[29], 584) + userKey).getBytes());
    }

    @Override
    public final void disconnectDevice(String address) {
        Logger.i(decodeString(-ENCODED[101], ENCODED[29], 584), decodeString(ENCODED[161], ENCODED[1], prefSeed | 0x42) + "");
        int maxCount = maxUserCount();
        // User numbers 0 through the largest timeout are cleared, covering 0 for single-user
        // models and 1 to N for multi-user ones; with the current table that is 0 to 4.
        for (int i = 0; i <= maxCount; i++) {
            clearUserRecords(buildUserKey(address, i));
        }
    }

    private static int maxUserCount() {
        int count = 0;
        for (ForaComm comm : models) {
            // Yields the largest timeout in the table, which is 4 for the current entries.
            if (comm.timeout > count) count = comm.timeout;
        }
        return count;
    }

    /**
     * Not supported without a socket; only logs the command.
     *
     * @param bytes  the command in byte array format
     * @param device the ID of the device
     * @return always returns null
     * @throws Exception
     */
    @Override
    public final CommandResponse sendCommand(byte[] bytes, String device) throws Exception {
        String hex = ConversionUtil.bytesToHex(bytes);
        Logger.w(decodeString(-ENCODED[101], ENCODED[29], 584), decodeString(ENCODED[21], ENCODED[313], 784) + hex
                + decodeString(89, ENCODED[48], ENCODED[48] | 0x179) + device);
        // No I/O happens here; callers needing a reply must use sendCommandViaSocket.
        return null;
    }

    /**
     * Sends the specified command to the device and returns the response.
     * This is a synchronous operation
     *
     * @param socket   the socket connected to the device
     * @param bytes    the command in byte array format
     * @param deviceID the ID of the device
     * @return CommandResponse the response from the device
     * @throws IOException
     */
    @Override
    public final CommandResponse sendCommandViaSocket(BluetoothSocket socket, byte[] bytes, String deviceID)
            throws IOException {
        String hex = ConversionUtil.bytesToHex(bytes);
        Logger.d(decodeString(-ENCODED[101], ENCODED[29], 584), decodeString(ENCODED[21], -ENCODED[449], 357) + hex
                + decodeString(89, ENCODED[48], ENCODED[48] | 0x179) + deviceID);
        // A null or empty command fails at once with a fixed description and no I/O.
        if (bytes != null && bytes.length != 0) {
            String error = null;
            byte[] result = null;
            try {
                InputStream is = socket.getInputStream();
                OutputStream os = socket.getOutputStream();
                result = ForaComm.sendAndReceive(bytes, os, is);
            } catch (Exception e) {
                // Only the message is kept. If sendAndReceive returns null without throwing, error
                // stays null and the description ends in "null".
                error = e.getLocalizedMessage();
            }
            CommandResponse response = new CommandResponse();
            if (result != null) {
                response.setResponseType(ActionResult.SUCCESS);
                response.setResponse(result);
            } else {
                response.setResponseType(ActionResult.FAILED);
                response.setDescription(decodeString(-ENCODED[101], -ENCODED[449], 744) + error);
                Logger.e(decodeString(-ENCODED[101], ENCODED[29], 584), decodeString(-ENCODED[101], -ENCODED[449], 744) + error);
            }
            return response;
        } else {
            CommandResponse response = new CommandResponse();
            response.setResponseType(ActionResult.FAILED);
            response.setDescription(decodeString(ENCODED[446] - 1, -ENCODED[449], 214));
            return response;
        }
    }

    /**
     * Sends the current date and time to the device, retrying once after 500 ms.
     *
     * @param socket the socket connected to the device
     * @return TRUE if the device answered; FALSE, otherwise
     */
    @Override
    public final boolean connect(BluetoothSocket socket) {
        Logger.d(decodeString(-ENCODED[101], ENCODED[29], 584), decodeString(ENCODED[22], ENCODED[39], 311));

        boolean success = false;
        // The time fields below come from formatDate, which reads its own Calendar, not from this
        // instance.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        // Each field is formatted with a decoded pattern and parsed as a decimal number, then cast
        // to a byte.
        byte year = (byte) Integer.parseInt(formatDate(decodeString(ENCODED[50], ENCODED[59], prefSeed & 0x3df)));
        byte month = (byte) Integer.parseInt(formatDate(decodeString(-ENCODED[226], ENCODED[59], 628)));
        byte day = (byte) Integer.parseInt(formatDate(decodeString(ENCODED[161], ENCODED[59], ENCODED[59] | 0xd4)));
        byte minute = (byte) Integer.parseInt(formatDate(decodeString(-ENCODED[315], ENCODED[59], ENCODED[59] | 0x2c)));
        byte seconds = (byte) Integer.parseInt(formatDate(decodeString(ENCODED[19], ENCODED[59], ENCODED[59] | 0x1f8)));
        // Packs day into bits 0–4 of byte 0, the low 3 month bits into bits 5–7, the year's low 7
        // bits into bits 1–7 of byte 1, and month bit 3 into bit 0. For example, day 15, month 11
        // and year 24 give byte 0 = 15 + (3 << 5) = 111 and byte 1 = (24 << 1) + 1 = 49.
        byte[] timeBytes = {
                (byte) ((day & 0x1f) + ((month & 7) << 5)),
                (byte) (((year & 0x7f) << 1) + ((month & 8) >> 3)),
                seconds,
                minute
        };
        try {
            InputStream is = socket.getInputStream();
            OutputStream os = socket.getOutputStream();
            byte[] result = ForaComm.sendCustomRequest(os, is, (byte) 0x33, timeBytes[0], timeBytes[1],
                    timeBytes[2], timeBytes[3]);
            // One retry after 500 ms; success means only that some reply came back, since its
            // content is not checked.
            if (result == null) {
                Logger.e(decodeString(-ENCODED[101], ENCODED[29], 584), decodeString(ENCODED[14], ENCODED[24], -ENCODED[49]));
                Thread.sleep(500);
                result = ForaComm.sendCustomRequest(os, is, (byte) 0x33, timeBytes[0], timeBytes[1],
                        timeBytes[2], timeBytes[3]);
            }
            if (result != null) {
                success = true;
            }
        } catch (Exception e) {
            // Any exception, including a failed parse or an interrupted sleep, is logged and
            // connect returns false.
            Logger.e(decodeString(-ENCODED[101], ENCODED[29], 584), decodeString(ENCODED[14], ENCODED[44], ENCODED[44] | 0x200), e);
        }

        return success;
    }

    static String formatDate(String what) {
        Calendar c = Calendar.getInstance();
        // Uses the default locale and the current time at each call.
        return (new SimpleDateFormat(what, Locale.getDefault()).format(c.getTime()));
    }

    /**
     * Turns the device off and closes the socket streams.
     *
     * @param socket the socket connected to the device
     */
    @Override
    public final void close(BluetoothSocket socket) {
        Logger.d(decodeString(-ENCODED[101], ENCODED[29], 584), decodeString(ENCODED[313], ENCODED[29], ENCODED[29] | 0x1e5));

        OutputStream out = null;
        InputStream in = null;
        try {
            out = socket.getOutputStream();
            in = socket.getInputStream();
            Logger.d("ForaComm", "Turning device off...");
            // The reply is ignored; failures in this request are swallowed so that both streams
            // are still closed.
            ForaComm.sendCustomRequest(out, in, (byte) 0x50, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        } catch (Exception e) {
            // ignored; the streams are closed below
        } finally {
            // Each stream is closed in its own try, so failing to close the output does not stop
            // the input from being closed.
            if (out != null) try {
                out.close();
            } catch (IOException e) {
            }
            if (in != null) try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Rebuilds an obfuscated string from ENCODED: the first character is 121 - seed,
     * each following one is the previous minus the next table byte after offset + 4.
     */
    private static String decodeString(int seed, int lastIndex, int offset) {
        // The output holds lastIndex + 1 characters; callers must keep offset + 4 + lastIndex
        // inside ENCODED or the read throws.
        byte[] out = new byte[lastIndex + 1];
        int current = 121 - seed;
        // With offset o, the table bytes consumed are ENCODED[o + 5] through ENCODED[o + 4 +
        // lastIndex], one per character after the first.
        offset += 4;
        byte[] data = ENCODED;
        int position = 0;
        if (data == null) {
            current -= offset;
        }
        while (true) {
            // The cast keeps only the low 8 bits, so current may run below zero or past 255 and
            // wrap.
            out[position] = (byte) current;
            offset++;
            if (position++ == lastIndex) {
                // The String(byte[], int) constructor with hibyte 0 maps each byte to the
                // character 0–255 of the same unsigned value, with no charset involved.
                return new String(out, 0);
            }
            // Each next character is the previous value minus the next table byte; for lastIndex 2
            // the characters are 121 − seed, then that minus ENCODED[o + 5], then that minus
            // ENCODED[o + 6].
            current -= data[offset];
        }
    }

}
