/*
 * Plugs the device into the generic adapter interfaces. connect sets the device clock, readData
 * runs a reading session and wraps its bytes with a timestamp and optional decoded XML, and close
 * makes the device leave remote mode. Each of these builds a new ReadingSession on the given
 * socket. The only state kept between calls is therefore the context and the SharedPreferences
 * file named by preferencesName, whose per-device entries disconnectDevice removes. Log texts and
 * that file name are rebuilt at run time by decodeString from the encodedStrings table.
 */
package com.belsato.vitalograph.protocol;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;

import com.belsato.vh.content.ContextAwareAdapter;
import com.belsato.vh.content.DeviceAdapter;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.decoder.Decoder;
import com.belsato.vh.decoder.DeviceType;
import com.belsato.vh.device.model.CommandResponse;
import com.belsato.vh.utility.Logger;

import java.io.IOException;
import java.util.ArrayList;

public class VitalographDiscreteReadingAdapter implements ContextAwareAdapter, DeviceAdapter {

    private String tag = VitalographDiscreteReadingAdapter.class.getSimpleName();
    /**
     * Set by setContext; readData and disconnectDevice need it to be non-null.
     */
    private Context context = null;

    // Delta-encoded table from which the adapter's strings are decoded
    private static final byte[] encodedStrings = new byte[]{68, -61, -17, 93, 68, 8, -11, 4, 4, -8, -72, 82, -15, 13,
            -1, -11, 5, -2, -79, -1, 69, 8, 2, -83, 85, -14, 10, -9, 2, -9, 10, -18, 14, -9, -73, -5, -13, 7, -7, 14,
            -85, 72, 9, -84, 77, 6, -10, -1, 82, -15, 14, -85, 82, -15, 8, 4, -5, 2, -83, 83, -12, 3, -9, -70, 68, 18,
            -22, 1, 10, 3, -12, 5, -2, -79, 0, -20, 16, 1, -85, 83, -6, -80, 70, -3, 14, -35, 18, -5, 2, 4, 4, -8, 11,
            -84, 69, 8, 2, -83, 85, -14, 10, -9, 2, -9, 10, -18, 14, -9, -73, 67, 0, 16, -14, -7, 1, -70, 11, 5, -10,
            -9, 9, -72, 76, -85, 69, 2, 4, -11, -69, 77, -14, 18, -12, 12, -18, -70, 67, 0, -3, 11, -12, 0, 12, -70,
            82, -15, 14, -34, 17, 8, 4, -5, 2, -31, 20, 3, -9, -70, 69, 8, 2, -83, 85, -14, 10, -9, 2, -9, 10, -18,
            14, -9, -73, -14, 10, -9, 2, -9, 10, -18, 14, -9, -5, -3};

    /**
     * ReadingSession stores its per-device reading hashes in the file with this name.
     */
    static String preferencesName = decodeString(encodedStrings[24] + 1, encodedStrings[74], -encodedStrings[153]);

    /**
     * Removes the stored hashes under key; when key is a device address, that device's next read
     * returns every memory reading again.
     */
    @Override
    public final void disconnectDevice(String key) {
        if(key!=null) {
            SharedPreferences preferences = context.getSharedPreferences(preferencesName, 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(key);
            editor.commit();
        }
    }

    /**
     * Returns null for any command.
     */
    @Override
    public final CommandResponse sendCommand(byte[] buffer, String commandId) throws Exception {
        return null;
    }

    /**
     * Returns null without using the socket.
     */
    @Override
    public final CommandResponse sendCommandViaSocket(BluetoothSocket socket, byte[] buffer, String commandId) throws IOException {
        return null;
    }

    @Override
    public final void setContext(Context context) {
        this.context=context;
    }

    /**
     * Returns a one-element list holding the session's bytes, stamped with the current time. It
     * returns null when the socket is null or the session yields no bytes, and decoding runs only
     * when decode is true.
     */
    @Override
    public final ArrayList readData(BluetoothSocket socket,boolean acknowledgeReceivedData,boolean decode) throws IOException {
        Logger.i(tag, decodeString(encodedStrings[59], 99, encodedStrings[74]));
        if(socket!=null) {
            ReadingSession session = new ReadingSession(socket,context);
            byte[] bytes = session.readData();
            if(bytes!=null) {
                ArrayList<TimedData> timedData = new ArrayList<>();
                String xml = null;
                if (decode) {
                    // If the native decoder library cannot be linked, the UnsatisfiedLinkError is
                    // logged and the reading is kept with null XML.
                    try {
                        xml = Decoder.decode(bytes, DeviceType.VITALOGRAPH_BT);
                    } catch (UnsatisfiedLinkError e) {
                        Logger.e(tag, decodeString(encodedStrings[109], 57, encodedStrings[32]) + e.getMessage());
                    }
                }
                TimedData reading =  new TimedData(System.currentTimeMillis(),bytes,xml);
                timedData.add(reading);
                return timedData;
            }else{
                return null;
            }
        }else{
            Logger.i(tag,decodeString(encodedStrings[59], 138, 29));
        }
        return null;
    }

    /**
     * Returns the result of setting the device time; a null socket or an IOException gives false.
     */
    @Override
    public final boolean connect(BluetoothSocket socket) {
        Logger.i(tag, decodeString(encodedStrings[74], encodedStrings[74] | 0x1d, encodedStrings[13]));
        try {
            if(socket!=null) {
                ReadingSession session = new ReadingSession(socket,context);
                return session.setDateTime();
            }else{
                return false;
            }
        }catch(IOException e){
            Logger.e(tag,decodeString(encodedStrings[74], encodedStrings[74] | 0x7d, encodedStrings[76])
                    +e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Sends exit-remote through a new session; ReadingSession only logs a failure.
     */
    @Override
    public final void close(BluetoothSocket socket) {
        Logger.i(tag,decodeString(encodedStrings[74], encodedStrings[74] | 0xa9, encodedStrings[92]));
        if(socket!=null) {
            ReadingSession session = new ReadingSession(socket,context);
            session.exitRemoteProcedure();
        }
    }

    // Rebuilds a string by accumulating deltas from the encoded table
    private static String decodeString(int value, int indexKey, int lengthKey){
        // The first character is value + 32, the result has 43 - lengthKey characters, and table
        // entries are read from index 173 - indexKey onward. Each later character is the previous
        // one plus the delta plus 1, cut to a byte.
        value += 32;
        int length = 43 - lengthKey;
        int index = 172 - indexKey;
        byte[] table = encodedStrings;
        int position = 0;
        byte[] result = new byte[length];
        int lastPosition = length - 1;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (table == null) {
            previous = lastPosition;
            delta = value;
            emit = false;
        } else {
            emit = true;
        }
        // Alternates two steps: emit stores the current value and loads the next delta, and the
        // other step computes the next value from them.
        while (true) {
            if (emit) {
                index++;
                result[position] = (byte) value;
                if (position++ == lastPosition) {
                    // new String(result, 0) maps each byte to a char whose high byte is 0, so byte
                    // values 0 to 255 become those code points.
                    return new String(result, 0);
                }
                previous = value;
                delta = table[index];
                emit = false;
                continue;
            }
            value = previous + delta + 1;
            emit = true;
        }
    }

}
