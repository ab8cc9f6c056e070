/*
 * Collects raw record byte arrays in memory, packs them into one gzip payload behind
 * caller-supplied metadata, and tracks per-device state in Android SharedPreferences. The
 * constructor picks a per-device preferences file and a device key from a colon-separated key.
 * persistDeviceRecord folds a pending value into the device's stored value and stamps the last
 * device and time in the shared "JNJRecords" file. isCoolOffPeriodExpired reads that stamp to hold
 * off the same device for 15 minutes. The global preferences handle is static and is set by every
 * constructor call.
 */
package com.belsato.vh.md.pump;

import android.content.Context;
import android.content.SharedPreferences;

import com.belsato.vh.utility.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Class for buffering the records in the memory and temporary storage of records in local storage.
 */
public class RecordBuffer {

    private static String logTag = RecordBuffer.class.getSimpleName();

    /**
     * Holds byte[] readings in arrival order, and gzipPayload concatenates them in that order.
     */
    private ArrayList         readings        = null;

    private static SharedPreferences globalPrefs;
    private SharedPreferences devicePrefs;

    /**
     * When false, gzipPayload clears the buffered readings before its size check and returns null.
     */
    boolean                   accumulating    = true;

    /**
     * Appended to the device key to name the preference holding the value that persistDeviceRecord
     * folds into the main one.
     */
    private static String     pendingSuffix   = "temporaray";

    private String            deviceKey;

    public RecordBuffer(Context context, String key, String prefix, boolean accumulate) {
        readings = new ArrayList();

        // Mode 0 is private mode, and this static field is reassigned by every construction.
        globalPrefs = context.getSharedPreferences("JNJRecords", 0);

        String[] splitKeys;

        // For example, key "a:b:c" with prefix "p" opens file "a_b_p" with device key "c". Any
        // other number of parts opens a file named by the whole key and leaves deviceKey null.
        if ((splitKeys = key.split(":")).length == 3) {
            deviceKey = splitKeys[2];
            devicePrefs = context.getSharedPreferences(splitKeys[0] + "_" + splitKeys[1]
                    + "_" + prefix, 0);
        } else {
            devicePrefs = context.getSharedPreferences(key, 0);
        }

        accumulating = accumulate;
    }

    /**
     * Appends in order and always returns true.
     */
    public final boolean storeData(byte[] reading) {
        readings.add(reading);

        Logger.v(logTag, "storeData mReading size " + readings.size());

        return true;
    }

    /**
     * The buffer becomes the caller's list itself, so later storeData calls add to that list. Its
     * elements must be byte[] for gzipPayload.
     */
    public final boolean replaceBuffer(ArrayList list) {
        readings = list;
        return true;
    }

    /**
     * Every element must be a byte[], or the cast throws.
     */
    private static int sumLengths(Object[] data) {
        int sum = 0;
        for (int i = 0; i < data.length; i++)
            sum += ((byte[]) data[i]).length;
        return sum;
    }

    /**
     * Returns null when no readings are buffered, so metadata is never sent alone. For example,
     * readings of 3 and 5 bytes give an 8-byte merged array with the second copied at offset 3,
     * written after the metadata into one gzip stream.
     */
    public final byte[] gzipPayload(byte[] metadata) throws IOException{
        Logger.i(logTag, "send to hub is =" + accumulating);

        if (!accumulating) {
            readings.clear();
        }

        // This is the same list, not a copy.
        List mReadingsCopy = readings;
        if (mReadingsCopy.size() > 0) {
            byte[] mergeReadings = new byte[sumLengths(mReadingsCopy
                    .toArray(new Object[mReadingsCopy.size()]))];
            for (int i = 0, start = 0; i < mReadingsCopy.size(); i++) {
                byte[] readingData;
                if ((readingData = (byte[]) mReadingsCopy.get(i)) != null) {
                    int dataLength;
                    if ((dataLength = readingData.length) > 0) {
                        System.arraycopy(readingData, 0, mergeReadings, start, dataLength);
                        start += dataLength;
                    }
                }
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            GZIPOutputStream gos = new GZIPOutputStream(baos);

            gos.write(metadata);
            gos.write(mergeReadings);
            // finish writes the gzip trailer before the bytes are taken from baos.
            gos.finish();
            gos.close();

            return baos.toByteArray();
        }

        return null;
    }

    /**
     * For example, a stored "A" and a pending "B" become "A|B" and the pending value resets to "",
     * so each call appends one "|"-separated segment.
     */
    public final void persistDeviceRecord() {

        globalPrefs.edit().putString("lastDeviceCommunicated", deviceKey).commit();
        globalPrefs.edit().putLong("lastDeviceCommTime",
                System.currentTimeMillis()).commit();

        // Seeding "" keeps the first append from starting with the text "null" that concatenating
        // a null String would give.
        if (null == devicePrefs.getString(deviceKey, null)) {
            Logger.d(logTag, "Persisted Hash Maps has null Value currently");
            devicePrefs.edit().putString(deviceKey, "").commit();
        }

        String persistedValue = devicePrefs.getString(deviceKey, null) +
                "|" +
                devicePrefs.getString(deviceKey + pendingSuffix, null);

        devicePrefs.edit().putString(deviceKey, persistedValue).commit();
        devicePrefs.edit().putString(deviceKey + pendingSuffix, "").commit();
    }

    /**
     * Returns false only when the last recorded device matches this device key ignoring case and
     * its time stamp is at most 15 minutes (900000 ms) old. For example, the same device stamped
     * 10 minutes ago gives false, while another device or a missing stamp gives true.
     */
    public final boolean isCoolOffPeriodExpired() {

        Logger.d(logTag,
                "hasCoolOffPeriodExpired "
                        + globalPrefs.getString("lastDeviceCommunicated", null));

        Logger.d(
                logTag,
                "LAST_DEVICE_COMMUNICATION_TIME "
                        + globalPrefs.getLong("lastDeviceCommTime", -1L));

        boolean timeElapsed = true;
        String lastDeviceCommitted;

        if ((null != (lastDeviceCommitted = globalPrefs.getString(
                "lastDeviceCommunicated", null)))
                && deviceKey.equalsIgnoreCase(lastDeviceCommitted)) {

            Logger.d(logTag, "*******");

            Long time;

            // Cool-off period is 15 minutes for the same device
            if (!((-1L) == (time = globalPrefs.getLong("lastDeviceCommTime",
                    -1L))) && (System.currentTimeMillis() - time) <= (15 * 60 * 1000)) {
                timeElapsed = false;
                Logger.d(logTag, "******* false");
            }
        }

        Logger.d(logTag, "***" + timeElapsed);

        return timeElapsed;
    }

    /**
     * This method is static, so it uses whichever globalPrefs the latest constructor set and needs
     * one instance to have been built.
     */
    public static void clearLastDeviceCommunicated() {
        globalPrefs.edit().putString("lastDeviceCommunicated", null).commit();

    }

    /**
     * Handles only a three-part name, whose third part is the key cleared. The pending entry for
     * that key is left in place.
     */
    public final void clearRecord(String deviceName) {
        String[] splitKeys;

        if ((splitKeys = deviceName.split(":")).length == 3) {
            String key = splitKeys[2];
            devicePrefs.edit().putString(key, null).commit();
        }
    }

    /**
     * Removes every key in this device's file, pending entries included.
     */
    public final void clearAll() {
        devicePrefs.edit().clear().commit();
    }

}
