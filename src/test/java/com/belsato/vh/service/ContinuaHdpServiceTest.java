/*
 * Tests ContinuaHdpService, which accepts 11073 agents over Bluetooth HDP, turns their
 * measurements into readings, broadcasts them as JSON and uploads them. HdpAgent objects connect
 * to the service's HDP adapter, exchange APDUs with it and keep every APDU they receive in
 * received. The service is started in two ways: registeredHub(), where a RegisteredHub's server
 * sends a CONFIG message naming the sensors, and startUnregistered(), which writes a config and
 * starts the service itself. Results are checked in the readings content provider, the reading
 * broadcasts and the hub's uploads.
 */
package com.belsato.vh.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.Cursor;

import com.belsato.host.continua.HdpAgent;
import com.belsato.host.usb.ServerConfig;
import com.belsato.vh.content.BroadcastNotifier;
import com.belsato.vh.content.VirtualHubProvider;
import com.belsato.vh.device.model.Message2;
import com.belsato.vh.device.model.MessageType2;
import com.belsato.vh.device.model.Sensor;
import com.belsato.vh.device.model.SensorInterfaceType;
import com.belsato.vh.device.model.TimeSetType;
import com.belsato.vh.host.HubHost;
import com.belsato.vh.usb.RegisteredHub;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/** The Continua HDP service on the 11073 manager library stand-in, with agent stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ContinuaHdpServiceTest {
    private static final String BPM = "00:11:22:33:44:55";
    private static final String SCALE = "00:11:22:33:44:66";
    private static final int[] TIME = { 2007, 12, 6, 12, 10, 0 };

    private final Application app = RuntimeEnvironment.getApplication();
    private HubHost host;

    @Before
    public void bond() {
        // a new process: an earlier test's activation left the flag set in this sandbox's class
        ReflectionHelpers.setStaticField(ActivationService.class, "hubActive", false);
        host = new HubHost(app);
        // Only these two addresses are bonded, so an agent at any other address is refused.
        Set<BluetoothDevice> bonded = new HashSet<>();
        bonded.add(ShadowBluetoothDevice.newInstance(BPM));
        bonded.add(ShadowBluetoothDevice.newInstance(SCALE));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
    }

    /** The agents' sensors; the names the service matches to specializations come from its own string table. */
    private static Sensor[] sensors() throws Exception {
        // Sensor 21 for the blood-pressure meter and 22 for the scale, each typed with a name
        // built from the service's table.
        return new Sensor[] { sensor(21, BPM, hiddenName(29, -427, 243, false)), sensor(22, SCALE, hiddenName(96, 4, 4, true)) };
    }

    /** The service as activation starts it, on a hub that was never registered (no server key). */
    private void startUnregistered() throws Exception {
        // Seconds since the epoch; the window runs from an hour before now to an hour after, so
        // the hub is inside it.
        long now = System.currentTimeMillis() / 1000;
        ServerConfig.apply(app, now - 3600, now + 3600, sensors());
        host.settle();
        ContinuaHdpService.startIfNotRunning(app);
        // Settling before and after the start lets the config apply and the service come up before
        // an agent connects.
        host.settle();
    }

    /**
     * The hub registers, then the server sends a config naming the agents' sensors with their
     * device types; activation, run again for it, starts the service.
     */
    private RegisteredHub registeredHub() throws Exception {
        // An empty sensor string: the sensors come only from the CONFIG message below.
        RegisteredHub hub = new RegisteredHub(host, "");
        Message2 config = hub.server.message(MessageType2.CONFIG);
        for (Sensor sensor : sensors()) {
            config.getConfig().addSensor(sensor);
        }
        hub.server.send(config);
        // Returns only once the service is running, so the tests can take its HDP adapter.
        hub.waitFor(() -> host.runningServices().contains(ContinuaHdpService.class.getName()));
        host.settle();
        return hub;
    }

    @After
    public void stop() {
        // Stopping the service after each test and settling keeps it from serving the next test's
        // agents.
        ContinuaHdpService.stop(app);
        host.settle();
    }

    @Test
    public void activationStartsTheServiceAndABloodPressureMeasurementBecomesAReadingAndAnUpload() throws Exception {
        try (RegisteredHub hub = registeredHub()) {
            HdpAgent agent = HdpAgent.bloodPressure(BPM, 120, 80, 100, 72, TIME);
            assertTrue(agent.connect(ContinuaHdpService.getHdpAdapter()));
            // Waits for both the upload for sensor 21 and the agent's receipt of an APDU of choice
            // 0xE500.
            hub.waitFor(() -> hub.uploads(21) == 1 && received(agent, 0xE500));

            assertNotNull(hub.uploaded(21).get(0).getEncryptionKey()); // wrapped with the server's key
            JSONObject reading = readingBroadcast(BPM);
            assertEquals("bpm", reading.getJSONObject("deviceOptions").getString("type"));
            // measurements() formats each one as type=value, in the order the reading lists them.
            assertEquals("[systolic=120.0, diastolic=80.0, meanArterialPressure=100.0, pulseRate=72.0]",
                    measurements(reading).toString());
            assertEquals(List.of(1, 2), RegisteredHub.connectionStates(app, BPM));
        }
    }

    @Test
    public void activationStartsTheServiceAndAWeightScaleMeasurementBecomesAReadingAndAnUpload() throws Exception {
        try (RegisteredHub hub = registeredHub()) {
            HdpAgent agent = HdpAgent.weightScale(SCALE, 735, TIME);
            assertTrue(agent.connect(ContinuaHdpService.getHdpAdapter()));
            hub.waitFor(() -> hub.uploads(22) == 1);

            assertNotNull(hub.uploaded(22).get(0).getEncryptionKey());
            JSONObject reading = readingBroadcast(SCALE);
            assertEquals("scale", reading.getJSONObject("deviceOptions").getString("type"));
            // The 735 given to the agent arrives as 73.5, a tenth of it.
            assertEquals("[weight=73.5]", measurements(reading).toString());
        }
    }

    @Test
    public void configurationKeptFromTheFirstAssociationIsNotAskedForAgain() throws Exception {
        startUnregistered();
        HdpAgent first = HdpAgent.weightScale(SCALE, 735, TIME);
        assertTrue(first.connect(ContinuaHdpService.getHdpAdapter()));
        // await polls until the first agent has received that APDU, so the second agent connects
        // only after it.
        RegisteredHub.await(() -> received(first, 0xE500));
        HdpAgent second = HdpAgent.weightScale(SCALE, 741, TIME);
        assertTrue(second.connect(ContinuaHdpService.getHdpAdapter()));
        RegisteredHub.await(() -> received(second, 0xE500));

        assertEquals(3, first.received.get(0)[5]); // accepted, configuration unknown
        assertEquals(0, second.received.get(0)[5]); // accepted
        // Both sessions stored a reading under the scale's address.
        assertEquals(List.of(SCALE, SCALE), readings());
    }

    @Test
    public void agentThatIsNotBondedIsRefused() throws Exception {
        startUnregistered();
        HdpAgent stranger = HdpAgent.bloodPressure("00:AA:BB:CC:DD:EE", 120, 80, 100, 72, TIME);
        assertFalse(stranger.connect(ContinuaHdpService.getHdpAdapter()));
        // Sleeps 300 ms so a late reading or state change has time to appear before the checks
        // that none did.
        Thread.sleep(300);
        assertTrue(readings().isEmpty());
        assertTrue(RegisteredHub.connectionStates(app, "00:AA:BB:CC:DD:EE").isEmpty());
    }

    @Test
    public void droppedAssociationStillStoresTheMeasurementTaken() throws Exception {
        startUnregistered();
        HdpAgent agent = HdpAgent.bloodPressure(BPM, 130, 85, 100, 70, TIME);
        // The agent drops the association once its measurement is sent.
        agent.dropAfterMeasurement = true;
        assertTrue(agent.connect(ContinuaHdpService.getHdpAdapter()));
        RegisteredHub.await(() -> readings().contains(BPM));
        assertEquals(List.of(1, 2), RegisteredHub.connectionStates(app, BPM));
        // With the link dropped the agent never received the 0xE500 APDU, yet the reading was
        // stored.
        assertFalse(received(agent, 0xE500));
    }

    private static Sensor sensor(int id, String address, String type) {
        Sensor sensor = new Sensor();
        sensor.setId(id);
        sensor.setAddress(address);
        sensor.setSerialNumber(address);
        sensor.setDeviceClassName("Continua_Generic");
        sensor.setSensorInterfaceType(SensorInterfaceType.BLUETOOTH);
        sensor.setType(type);
        sensor.setTimeSetType(TimeSetType.NEVER);
        return sensor;
    }

    /** A specialization name as loadSpecializations builds it (decode with entries of its table). */
    private static String hiddenName(int a, int b, int c, boolean orC) throws Exception {
        // Reads the service's static byte table and its three-int decode method by reflection;
        // get(null) works because the field is static.
        Field field = ContinuaHdpService.class.getDeclaredField("encodedStrings");
        field.setAccessible(true);
        byte[] table = (byte[]) field.get(null);
        Method decode = ContinuaHdpService.class.getDeclaredMethod("decode", int.class, int.class, int.class);
        decode.setAccessible(true);
        // A negative b picks entry -b and negates it; the table's bytes are signed, so an entry
        // can itself be negative.
        int second = b < 0 ? -table[-b] : table[b];
        // With orC the third argument is entry c ORed with 0x241; otherwise c is passed as it is.
        int third = orC ? table[c] | 0x241 : c;
        // The first argument is always entry a; each entry widens from byte to int keeping its
        // sign.
        return (String) decode.invoke(null, (int) table[a], second, third);
    }

    private static boolean received(HdpAgent agent, int choice) {
        for (byte[] apdu : agent.received) {
            // Joins the first two bytes big-endian: bytes 0xE5 and 0x00 give 0xE500. The & 0xFF
            // stops sign extension, since 0xE5 is -27 as a byte.
            if (((apdu[0] & 0xFF) << 8 | (apdu[1] & 0xFF)) == choice) {
                return true;
            }
        }
        return false;
    }

    private List<String> readings() {
        List<String> rows = new ArrayList<>();
        // Every row of the readings provider, with no filter; try-with-resources closes the
        // cursor.
        try (Cursor c = app.getContentResolver().query(VirtualHubProvider.getReadingsUri(app), null, null, null, null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndex("address")));
            }
        }
        return rows;
    }

    private JSONObject readingBroadcast(String address) throws Exception {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Returns the first matching broadcast, so a later reading from the same address is
            // never looked at.
            if (BroadcastNotifier.ACTION_READING_RECEIVED.equals(i.getAction())
                    && address.equals(i.getStringExtra(BroadcastNotifier.EXTRA_ADDRESS))) {
                // EXTRA_DATA holds the reading as UTF-8 JSON bytes.
                return new JSONObject(new String(i.getByteArrayExtra(BroadcastNotifier.EXTRA_DATA), "UTF-8"));
            }
        }
        // Failing here, rather than returning null, names the address whose broadcast is missing.
        throw new AssertionError("no reading broadcast for " + address);
    }

    private static List<String> measurements(JSONObject reading) throws Exception {
        List<String> list = new ArrayList<>();
        JSONArray array = reading.getJSONArray("measurements");
        for (int i = 0; i < array.length(); i++) {
            JSONObject m = array.getJSONObject(i);
            // getDouble gives values such as 73.5 or 120.0, so whole numbers carry a .0 in the
            // expected strings.
            list.add(m.getString("measurementType") + "=" + m.getDouble("measurementValue"));
        }
        return list;
    }


}
