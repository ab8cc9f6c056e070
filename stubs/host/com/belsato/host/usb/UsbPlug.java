// Stand-in for a USB device plugged into the hub's host port: builds the UsbDevice the system
// would report (one interface of the given class with a bulk IN and a bulk OUT endpoint), adds it
// to Robolectric's UsbManager with the user's permission already given, and sends the system's
// attach and detach broadcasts for it.
package com.belsato.host.usb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.belsato.vh.host.HubHost;

public final class UsbPlug {

    public final UsbDevice device;
    private final Context context;

    public UsbPlug(Context context, String name, int vendorId, int productId, final String serial,
                   int interfaceClass) {
        this.context = context;
        UsbInterface usbInterface = new UsbInterface(0, 0, "if0", interfaceClass, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "c1", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "maker", "product",
                "1.0", new UsbConfiguration[]{configuration}, serial, false, false, false, false,
                false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    /** Plugs the device in: the system lists it, the user lets the hub use it, attach broadcast. */
    public void attach(HubHost host) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        host.deliver(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public void detach(HubHost host) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).removeUsbDevice(device);
        host.deliver(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
    }
}
