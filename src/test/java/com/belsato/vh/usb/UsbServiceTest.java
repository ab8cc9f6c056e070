/*
 * Attaches a USB meter through UsbPlug to a hub whose config names it as sensor 7. It checks that
 * UsbService keeps running while no reading row is stored, and that detaching stops the service
 * through stopSelf. The count helper is package-visible for other tests.
 */
package com.belsato.vh.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.belsato.host.usb.ServerConfig;
import com.belsato.host.usb.UsbPlug;
import com.belsato.vh.content.ContentHost;
import com.belsato.vh.content.VirtualHubProvider;
import com.belsato.vh.host.HubHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsbServiceTest {

    private final Application app = ContentHost.app();

    /**
     * Row count at any content URI. The try-with-resources closes the cursor.
     */
    static int count(Application app, android.net.Uri uri) {
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * The meter drivers in the tree have empty string tables, so their probe throws: the device
     * stays attached, is polled, nothing is stored, and the detach ends the polling and the service.
     */
    @Test
    public void meterWhoseDriverFailsItsProbeStoresNothingAndDetachEndsTheService() throws Exception {
        HubHost host = new HubHost(app);
        // The sensor address is vendor id, product id and serial joined by colons in hex. It
        // matches the plug below: 0x0b1c, 0x0d2e and "SN100".
        ServerConfig.applyActive(app, ServerConfig.usbSensor(7, "0b1c:0d2e:SN100", "JnJ-UltraMini_Usb"));
        host.settle();
        UsbPlug plug = new UsbPlug(app, "/dev/bus/usb/001/002", 0x0b1c, 0x0d2e, "SN100", 0xFF);
        plug.attach(host);
        // Half a second of wall time lets the service's own threads probe and poll the device
        // before the host loop settles.
        Thread.sleep(500);
        host.settle();
        assertTrue(host.runningServices().contains(UsbService.class.getName()));
        assertEquals(0, count(app, VirtualHubProvider.getReadingsUri(app)));

        plug.detach(host);
        // Checked right after detach, with no further settle.
        assertFalse(host.runningServices().contains(UsbService.class.getName()));
        assertTrue(host.events().contains("stopSelf " + UsbService.class.getName()));
    }
}
