/*
 * Checks the PE128 GATT client end to end through a BleHub. A simulated Pe128Device is attached
 * and advertised under the client's class name, then given a capture of two byte arrays. The hub
 * is configured and run for 20 s of device time. The second test also queues a server command
 * through CommandsManager and checks that the command reaches the device, that its result is
 * recorded and that it leaves the queue.
 */
package com.belsato.vh.md.idt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belsato.host.ble.Pe128Device;
import com.belsato.vh.ble.BleHub;
import com.belsato.vh.content.CommandsManager;
import com.belsato.vh.device.model.ActionResult;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PE128GattClientTest {

    private final BleHub hub = new BleHub();

    @After
    public void stopHub() {
        hub.close();
    }

    /** Found by its scan filter; the two-phase capture becomes one reading. */
    @Test
    public void captureEndsInOneReading() {
        Pe128Device device = new Pe128Device("00:11:22:33:44:99");
        device.attach(hub.app);
        device.advertise(hub.app, PE128GattClient.class.getName());
        // The two arrays are the two phases of the capture, and both must end up in a single
        // stored reading.
        device.capture(new byte[] {1, 2, 3, 4}, new byte[] {5, 6, 7, 8});

        hub.configure(13, "00:11:22:33:44:99", "IDT-PE128_BLE_Server");
        hub.startAndRun(20_000);

        assertEquals(Arrays.asList(13L), hub.readings());
    }

    /** A saved server command goes to the device after the capture; its answer is stored. */
    @Test
    public void savedCommandIsSentAfterTheCaptureAndAnswered() {
        Pe128Device device = new Pe128Device("00:11:22:33:44:9A");
        device.attach(hub.app);
        device.advertise(hub.app, PE128GattClient.class.getName());
        device.capture(new byte[] {1, 2, 3, 4}, new byte[] {5, 6, 7, 8});
        hub.configure(20, "00:11:22:33:44:9A", "IDT-PE128_BLE_Server");
        // The command bytes are passed through as they stand; the test only checks that this exact
        // array is written to the device.
        byte[] command = {(byte) 0xAA, 0x50, (byte) 0xF0, 0x00, 0x04, 0x02, 0x01, 0x07, 0x55};
        // The last argument, 20, matches the sensor id configured above, so the command is queued
        // for this device.
        new CommandsManager(hub.app).addCommand(command, 41, 20);

        hub.startAndRun(20_000);

        assertEquals(Arrays.asList(20L), hub.readings());
        assertTrue(device.written().stream().anyMatch(w -> Arrays.equals(w, command)));
        assertEquals(Arrays.asList(ActionResult.SUCCESS), hub.commandResults(20));
        // A fresh CommandsManager reads the stored queue, and it must be empty once the command
        // has been answered.
        assertTrue(new CommandsManager(hub.app).getCommands(20).isEmpty());
    }
}
