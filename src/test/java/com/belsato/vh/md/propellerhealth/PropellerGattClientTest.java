package com.belsato.vh.md.propellerhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belsato.host.ble.PropellerSensor;
import com.belsato.vh.ble.BleHub;
import com.belsato.vh.content.CommandsManager;
import com.belsato.vh.device.model.ActionResult;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PropellerGattClientTest {

    private final BleHub hub = new BleHub();

    @After
    public void stopHub() {
        hub.close();
    }

    /** All events held are read and acknowledged, and stored together as one reading. */
    @Test
    public void eventsAreReadAndStoredAsOneReading() {
        PropellerSensor sensor = new PropellerSensor("00:11:22:33:44:DD");
        sensor.attach(hub.app);
        sensor.actuate(600000000, 1200);
        sensor.actuate(600003600, 900);

        hub.configure(17, "00:11:22:33:44:DD", "PropellerHealth_BLE_Server");
        hub.startAndRun(20_000);

        assertEquals(Arrays.asList(17L), hub.readings());
    }

    /** A Squid's events are each read with their ack record; the sensor then drops the link. */
    @Test
    public void squidEventsAreStoredAsOneReading() {
        PropellerSensor sensor = new PropellerSensor("00:11:22:33:44:DE", true);
        sensor.attach(hub.app);
        sensor.actuate(600000000, 1100);
        sensor.actuate(600007200, 1300);

        hub.configure(21, "00:11:22:33:44:DE", "Propeller-Squid_BLE_Server");
        hub.startAndRun(20_000);

        assertEquals(Arrays.asList(21L), hub.readings());
    }

    /** Once a Squid's events are read, a saved server command is written to it and answered. */
    @Test
    public void squidSavedCommandIsSentAfterTheEvents() {
        PropellerSensor sensor = new PropellerSensor("00:11:22:33:44:DF", true);
        sensor.attach(hub.app);
        hub.configure(22, "00:11:22:33:44:DF", "Propeller-Squid_BLE_Server");
        byte[] command = {0x01, 0x02, 0x03};
        new CommandsManager(hub.app).addCommand(command, 43, 22);
        sensor.actuate(600000000, 1200);

        hub.startAndRun(20_000);

        assertEquals(Arrays.asList(22L), hub.readings());
        assertTrue(sensor.written().stream().anyMatch(w -> Arrays.equals(w, command)));
        assertEquals(Arrays.asList(ActionResult.SUCCESS), hub.commandResults(22));
    }
}
