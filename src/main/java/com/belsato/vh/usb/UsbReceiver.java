/*
 * Routes USB and media broadcasts from the system to the app's two USB services, and does nothing
 * below API 12. Attach and detach events for devices without a mass storage interface go to
 * UsbService, with the UsbDevice passed along as an extra. Mount, unmount and removal events for
 * file-scheme media go to MassStorageService, with the volume uri set as the intent data. Each
 * path swaps the system action for the app's own action string, which is what the services test
 * for.
 */
package com.belsato.vh.usb;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;

import com.belsato.vh.utility.Logger;

/**
 * Receiver that listens to USB related system broadcasts and starts
 * UsbService or MassStorageService as needed.
 * 
 */
@TargetApi(12)
public class UsbReceiver extends BroadcastReceiver {

    private static String TAG = UsbReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // HONEYCOMB_MR1 is API level 12, the same level as the TargetApi annotation on this class.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            Logger.w(TAG, "device version does not support USB");
            return;
        }

        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)
                || UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {

            // device attached/detached
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            Logger.v(TAG, "device name " + usbDevice.getDeviceName());

            // mass storage devices are handled through the media broadcasts
            if (!UsbService.hasMassStorageInterface(usbDevice)) {

                // UsbService gets the UsbDevice itself, so it can identify and open the device
                // later.
                Intent intentToService = new Intent(context, UsbService.class);
                intentToService.putExtra("com.belsato.vh.usb.extra.DEVICE", usbDevice);

                // Only the attached and detached actions reach this branch, so the else case
                // always means detached.
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    intentToService.setAction("com.belsato.vh.usb.action.DEVICE_ATTACHED");
                }
                else {
                    intentToService.setAction("com.belsato.vh.usb.action.DEVICE_DETACHED");
                }

                context.startService(intentToService);
            }
        }
        else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            // mounted
            Uri uri = intent.getData();
            // MassStorageService keys its sessions on uri.getPath(), so the mount and the later
            // unmount of one volume must carry the same path.
            if (uri != null && uri.getScheme().equals("file")) {
                // start usb service to handle the device
                Intent intentToService = new Intent(context, MassStorageService.class);
                // On this action MassStorageService creates a session for the path and queues a
                // task that matches and reads the device.
                intentToService.setAction("com.belsato.vh.usb.action.MEDIA_MOUNTED");
                intentToService.setData(uri);
                context.startService(intentToService);
            }
        }
        else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
            Uri uri = intent.getData();
            if (uri != null && uri.getScheme().equals("file")) {
                // start usb service to handle the device
                Intent intentToService = new Intent(context, MassStorageService.class);
                // On this action MassStorageService stops the session's polling, removes any
                // queued task for the path, closes the adapter and interrupts the owner thread.
                intentToService.setAction("com.belsato.vh.usb.action.MEDIA_UNMOUNTED");
                intentToService.setData(uri);
                context.startService(intentToService);
            }
        }
        else if (Intent.ACTION_MEDIA_REMOVED.equals(action)) {
            Uri uri = intent.getData();
            if (uri != null && uri.getScheme().equals("file")) {
                // start usb service to handle the device
                Intent intentToService = new Intent(context, MassStorageService.class);
                intentToService.setAction("com.belsato.vh.usb.action.MEDIA_REMOVED");
                intentToService.setData(uri);
                context.startService(intentToService);
            }
        }
    }
}
