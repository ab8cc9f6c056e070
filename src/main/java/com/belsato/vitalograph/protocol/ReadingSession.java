/*
 * Runs one read of a device over a Bluetooth socket and returns the data as a single byte array.
 * readData first asks the connection to identify the device, and only then collects the battery
 * level, the device information and the memory contents. The first two packets are kept as they
 * are, while the memory packets pass through filterDuplicates. Duplicates are found through hashes
 * stored per device address in the adapter's SharedPreferences file, so readings returned in an
 * earlier session are left out. The other methods set the device clock and leave remote mode
 * through the same connection.
 */
package com.belsato.vitalograph.protocol;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.belsato.vh.utility.Logger;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class ReadingSession {

    private String tag = ReadingSession.class.getSimpleName();
    /**
     * Bluetooth address of the remote device; recordReading uses it as the SharedPreferences key
     * for that device's hashes.
     */
    private String address;
    private VitalographProtocol connection;
    private LinkedList pendingReadings = new LinkedList<>();
    /**
     * recordReading needs this to open SharedPreferences, so it must be non-null before readData
     * filters any readings.
     */
    private Context context = null;

    /**
     * Takes the device address from the socket and wraps the socket in a new protocol connection;
     * the adapter creates a fresh session for each call.
     */
    ReadingSession(BluetoothSocket socket, Context context){

        this.address = socket.getRemoteDevice().getAddress();
        this.connection = new VitalographProtocol(socket);
        this.context=context;
    }

    /**
     * An IOException from exitRemote is only logged, so callers never see a failure here.
     */
    public final void exitRemoteProcedure() {

        try {

            Logger.i(tag," exitRemoteProdure...");
            connection.exitRemote();

        } catch (IOException e) {
            Logger.i(tag," exitRemoteProdure exception "+e.getLocalizedMessage());
        }
    }

    /**
     * Returns null when the device does not identify, when nothing was read, or when any Throwable
     * is thrown, so callers must treat null as no data. On success the result is the joined bytes
     * of the battery packet, the device information packet and the new memory packets, in that
     * order.
     */
    final byte[] readData(){

        try {
            Logger.d(tag, "Start reading data from device " + this.address);

            List<VitalographPacket> readings = null;

            if(connection.identifyDevice()) {
                List<VitalographPacket> viewedItems = new LinkedList<>();
                viewedItems.add(connection.getBatteryLevel());
                viewedItems.add(connection.getDeviceInfo());
                viewedItems.addAll(connection.viewMemory());
                readings = viewedItems;
            }else{
                Logger.i(tag, "Device not in 'Remote Mode'. Start reading couldn't be performed.");
            }

            // After a successful identification the list always holds at least the two packets
            // added first, so subList(0, 2) is in range.
            if (readings != null && !readings.isEmpty()) {
                // The first two packets are always sent; only memory readings are filtered
                LinkedList<VitalographPacket> packets = new LinkedList<VitalographPacket>(readings.subList(0, 2));
                packets.addAll(filterDuplicates(readings.subList(2, readings.size()),address));

                // The list constructor of DataPacket joins the bytes of all packets into one
                // array.
                byte[] toReturn =  new DataPacket(packets).getBytes();

                return toReturn;
            }else{
                Logger.i(tag, "No device reading found for device " + address);
                return null;
            }

        } catch(Throwable t){
            Logger.e(tag, "Error while performing start reading: " + t.getMessage());
            return null;
        }
    }

    /**
     * IOException propagates to the caller; the adapter's connect turns it into false.
     */
    protected final boolean setDateTime() throws IOException {

        Logger.i(tag, "Setting time on the device");

        return connection.setDateTime();
    }

    // Returns true if the reading was not yet stored for the device, and stores its hash
    private boolean recordReading(byte[] reading, String s) {

        // Readings are compared by the String hash of their Base64 text, so two readings whose
        // texts hash alike count as the same reading.
        int readingHash = Base64.encodeToString(reading, Base64.NO_WRAP).hashCode();

        SharedPreferences prefs = context.getSharedPreferences(VitalographDiscreteReadingAdapter.preferencesName, 0);
        // The hashes for a device are kept as one string, each followed by '|', for example
        // "123|-45|". split drops the trailing empty element, so every value parses as an int.
        String readingsList = prefs.getString(s, null);
        if (readingsList != null) {
            String[] values = readingsList.split("\\|");
            for (String value: values) {
                if (value != null && Integer.parseInt(value) == readingHash) {
                    return false;
                }
            }
        } else {
            readingsList = "";
        }

        // Appends the new hash; with hash 67, "123|-45|" becomes "123|-45|67|".
        readingsList += String.valueOf(readingHash)+"|";

        SharedPreferences preferences = context.getSharedPreferences(VitalographDiscreteReadingAdapter.preferencesName, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(s, readingsList);
        // After commit the next recordReading call sees this hash, so repeats within one memory
        // dump are dropped as well.
        editor.commit();

        return true;
    }

    /**
     * Keeps, in order, only the readings whose hash was not yet stored under key s, and records
     * each new one as it goes. If the full list ends in an end packet but the filtered list does
     * not, for instance because that packet's hash was stored before, the last original packet is
     * added back.
     */
    private LinkedList filterDuplicates(List readings, String s) {

        LinkedList filteredReadings = new LinkedList<VitalographPacket>();

        // A null list yields an empty list without touching the preferences.
        if (readings == null) {
            return filteredReadings;
        }

        for (Object reading: readings) {
            VitalographPacket vpReading = (VitalographPacket) reading;

            if (recordReading(vpReading.getBytes() ,s)) {
                filteredReadings.add(vpReading);
            }
        }

        if (VitalographProtocol.isEndPacket(readings)

                && !VitalographProtocol.isEndPacket((List) filteredReadings)) {

            filteredReadings.add((VitalographPacket) readings.get(readings.size() - 1));
        }

        Logger.i(tag, "Filtered duplicated readings, "
                + VitalographProtocol.countReadings(filteredReadings)
                + " new readings will be send to the Hub");

        return filteredReadings;
    }

}
