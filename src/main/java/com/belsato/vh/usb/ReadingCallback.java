package com.belsato.vh.usb;

import com.belsato.vh.content.TimedData;

import java.util.ArrayList;

/**
 * Interface definition that allows mass storage device adapter to provide
 * callback to the MassStorageService once a reading is polled from the device.
 */
public interface ReadingCallback {

    /**
     * Callback for providing readings.
     * 
     * Note: USB device adapter implementations must always call this method and
     * pass null or empty list in case no readings are found and allow
     * MassStorageService to advance to next session.
     */
    public void onReadings(ArrayList<TimedData> readings);

}
