package com.belsato.vh.md.triomotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.belsato.host.ble.TrioPedometer;
import com.belsato.vh.ble.BleHub;
import com.belsato.vh.content.CommandsManager;
import com.belsato.vh.device.model.ActionResult;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TrioMotionGattClientTest {

    private final BleHub hub = new BleHub();

    @After
    public void stopHub() {
        hub.close();
    }

    /** Found by the LE scan, read step by step, one reading per session: a second walk, a second session. */
    @Test
    public void pe961SessionEndsInOneReadingAndTheNextWalkInAnother() {
        TrioPedometer pedometer = new TrioPedometer("00:11:22:33:44:77", new byte[] {0x17, 1, 9, 6, 1});
        pedometer.attach(hub.app);
        pedometer.advertise(hub.app, TrioMotionPE961GattClient.class.getName());
        pedometer.walk(1234);

        hub.configure(10, "00:11:22:33:44:77", "TrioMotion-PE961_BLE_Server");
        hub.startAndRun(40_000);

        assertEquals(Arrays.asList(10L), hub.readings());
        assertTrue(pedometer.written().stream().anyMatch(w -> Arrays.equals(w, new byte[] {0x1B, 0x27})));
        // the current hour's checksum holds: the client logs no error (its failure branch does)
        assertTrue(ShadowLog.getLogsForTag("2net " + TrioMotionBaseGattClient.class.getSimpleName()).stream().noneMatch(l -> l.type == Log.ERROR));

        // a second walk is read in a second session, on the device's second link
        pedometer.walk(135);
        hub.run(90_000);
        assertEquals(Arrays.asList(10L, 10L), hub.readings());
        assertEquals(2, pedometer.links());
    }

    /** Saved server commands go out after the reads; one the device rejects is answered FAILED. */
    @Test
    public void savedCommandsAreSentAndARejectedOneFails() {
        TrioPedometer pedometer = new TrioPedometer("00:11:22:33:44:78", new byte[] {0x17, 1, 9, 6, 1});
        pedometer.attach(hub.app);
        pedometer.advertise(hub.app, TrioMotionPE939GattClient.class.getName());
        pedometer.walk(20);
        pedometer.reject(new byte[] {0x1B, 0x31});
        hub.configure(23, "00:11:22:33:44:78", "TrioMotion-PE939_BLE_Server");
        CommandsManager commands = new CommandsManager(hub.app);
        commands.addCommand("1B31".getBytes(StandardCharsets.US_ASCII), 51, 23);
        commands.addCommand("1B32".getBytes(StandardCharsets.US_ASCII), 52, 23);

        hub.startAndRun(40_000);

        assertEquals(Arrays.asList(23L), hub.readings());
        assertEquals(Arrays.asList(ActionResult.FAILED, ActionResult.SUCCESS), hub.commandResults(23));
    }
}
