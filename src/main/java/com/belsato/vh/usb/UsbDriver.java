package com.belsato.vh.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/**
 * Interface definition any USB device drivers must implement to allow them to
 * be used for reading measurements by {@link UsbService}.
 */
public interface UsbDriver {

    /**
     * Open a USB device connection and report to the given usb callback.
     */
    public void open(ReadingCallback listener, String mountPoint);

    /**
     * Called by UsbService to stop reading from the current device and close any
     * open connections.
     */
    public void release();
    
    /**
     * Called by UsbService to identify the device with the driver.
     * 
     * @return id of the device
     */
    public String probe(UsbDeviceConnection connection, UsbDevice usbDevice);
}
