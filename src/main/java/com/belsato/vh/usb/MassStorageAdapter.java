package com.belsato.vh.usb;

import android.net.Uri;

/**
 * Interface definition any USB mass storage devices must implement to allow
 * them to be used for reading measurements by {@link MassStorageService}.
 * 
 */
public interface MassStorageAdapter {

    /**
     * Perform mounted path specific device identification and return the unique
     * id associated with the device.
     * 
     * @param path
     *            - path where the USB device is mounted
     * @return - unique id for the device, null if path is not a match
     */
    public String matchDevice(Uri path);

    /**
     * Read device using the given path and provide the readings to
     * {@link MassStorageService.DeviceReaderThread} using its
     * onReadings method.
     * 
     * @param thread
     *            - reader thread to be called with the device readings
     * @param path
     *            - path where the USB device is mounted
     */
    public void readDevice(MassStorageService.DeviceReaderThread thread, Uri path);

    /**
     * Close any file handles or stop any active threads.
     */
    public void close();
}
