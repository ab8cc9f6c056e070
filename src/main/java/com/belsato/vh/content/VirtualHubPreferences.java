/*
 * Reads and writes the hub's small persistent settings in one private SharedPreferences file: a
 * pending readings count, whether the hub is started, an ID string, an environment name and a set
 * of event names already uploaded. Every method takes a Context and opens the file by name itself,
 * so the class holds no state beyond its key constants and one default. Writes use commit, which
 * saves synchronously before returning.
 */
package com.belsato.vh.content;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

public class VirtualHubPreferences {
    public static String PREFERENCES_NAME = "vhapp_prefs";

    public static String KEY_PENDING_READINGS_COUNT = "pending_readings_count";

    public static String KEY_HUB_STARTED = "hub_started";

    public static String KEY_MCD_ID = "mcd_id";

    public static String KEY_ENVIRONMENT = "environment";

    public static String KEY_DIAGNOSTIC_EVENTS_UPLOADED_SET = "diagnostic_events_uploaded";

    /**
     * Used when hub_started was never written, so a fresh install reads as started.
     */
    private static boolean defaultHubStarted = true;

    /**
     * defaultValue is returned when no count has been stored.
     */
    public static int getPendingReadingsCount(Context context, int defaultValue) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_PENDING_READINGS_COUNT, defaultValue);
    }

    /**
     * The count is stored as given, and nothing here adds to it or checks its range.
     */
    public static void setPendingReadingsCount(Context context, int value) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_PENDING_READINGS_COUNT, value)
                .commit();
    }

    public static void setHubStartedState(Context context, boolean started) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_HUB_STARTED, started)
                .commit();
    }

    public static boolean isHubStarted(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_HUB_STARTED, defaultHubStarted);
    }

    public static void setMcdId(Context context, String mcdId) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_MCD_ID, mcdId)
                .commit();
    }

    /**
     * Returns null until setMcdId has been called.
     */
    public static String getMcdId(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(KEY_MCD_ID, null);
    }

    public static void setEnvironment(Context context, String environment) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_ENVIRONMENT, environment)
                .commit();
    }

    public static String getEnvironment(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(KEY_ENVIRONMENT, null);
    }

    /**
     * Does nothing below Honeycomb, where string sets are not available. The stored set is copied
     * before adding, since a set returned by getStringSet must not be modified in place. Adding a
     * name that is already present leaves the set unchanged but still writes it.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void addEventUploaded(Context context, String eventName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Set<String> existingSet = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                existingSet = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getStringSet(KEY_DIAGNOSTIC_EVENTS_UPLOADED_SET, null);
            }

            Set<String> newSet = null;

            if (existingSet == null)
                newSet = new HashSet<String>();
            else
                newSet = (HashSet<String>) ((HashSet<String>) existingSet).clone();

            newSet.add(eventName);
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putStringSet(KEY_DIAGNOSTIC_EVENTS_UPLOADED_SET, newSet)
                    .commit();

        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static boolean isEventUploaded(Context context, String eventName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // A plain membership check on the stored set. When no set is stored, or the platform
            // is below Honeycomb, no event counts as uploaded.
            Set<String> existingSet = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getStringSet(KEY_DIAGNOSTIC_EVENTS_UPLOADED_SET, null);

            if (existingSet != null) {
                if (existingSet.contains(eventName))
                    return true;
                else
                    return false;
            } else
                return false; // No events uploaded
        } else {
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void clearEventsUploaded(Context context) {
        // Removes the whole set, after which isEventUploaded is false for every name until
        // addEventUploaded runs again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .remove(KEY_DIAGNOSTIC_EVENTS_UPLOADED_SET)
                    .commit();
    }
}
