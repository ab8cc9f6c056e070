/*
 * Runs ZigbeeService against a ZigbeeModule reached through ShadowUARTJni, with an InhalerAgent
 * joined under short address 0x1A2B. Tests either register the hub with RegisteredHub so uploads
 * reach the server, or apply a config locally and start the service with no server key. Progress
 * is observed in the APDUs the agent received, in connection-state broadcasts for ADDRESS and in
 * reading rows. Teardown stops the service and clears the shadow's module so no radio carries over
 * to the next test.
 */
package com.belsato.vh.zigbee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.belsato.host.usb.ServerConfig;
import com.belsato.host.zigbee.InhalerAgent;
import com.belsato.host.zigbee.ShadowUARTJni;
import com.belsato.host.zigbee.ZigbeeModule;
import com.belsato.vh.content.VirtualHubProvider;
import com.belsato.vh.device.model.DeviceData;
import com.belsato.vh.host.HubHost;
import com.belsato.vh.service.ActivationService;
import com.belsato.vh.usb.RegisteredHub;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The Zigbee radio service, its coordinator and the inhaler's PM-store upload. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lorriren.uartjni", shadows = ShadowUARTJni.class)
public class ZigbeeServiceTest {
    /**
     * The agent's short address. Its hex digits also end ADDRESS, the sensor address the configs
     * use.
     */
    private static final short INHALER = 0x1A2B;
    private static final String ADDRESS = "15a2:0300:1A2B";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ZigbeeModule module = new ZigbeeModule();
    /**
     * Each array has two entries, one per stored dose, which is why uploads below expect two
     * blobs.
     */
    private final InhalerAgent inhaler = new InhalerAgent(INHALER, 5_000_000L, new long[] { 2_000_000L, 3_000_000L },
            new byte[][] { { 1, 2, 3, 4, 5, 6, 7, 8 }, { 8, 7, 6, 5, 4, 3, 2, 1 } });
    private HubHost host;

    @Before
    public void joinInhaler() {
        // a new process: an earlier test's activation left the flag set in this sandbox's class
        ReflectionHelpers.setStaticField(ActivationService.class, "hubActive", false);
        host = new HubHost(app);
        // The module goes into the shadow's static field before any service opens the UART, and
        // the join makes the module route frames to the agent.
        ShadowUARTJni.module = module;
        module.join(INHALER, inhaler);
    }

    /** The service as activation starts it, on a hub that was never registered (no server key). */
    private void startUnregistered() throws Exception {
        ServerConfig.applyActive(app, ServerConfig.usbSensor(5, ADDRESS, "Novartis-Breezhaler_Zigbee"));
        host.settle();
        ZigbeeService.startIfNotRunning(app);
        awaitRadio();
    }

    /** The coordinator opens the UART 2 s after the service starts. */
    private void awaitRadio() throws Exception {
        // Runs the host loop for 2.5 s, past the 2 s delay, then waits on the other threads for
        // the module to see the registration.
        host.run(2500);
        RegisteredHub.await(module::isRegistered);
    }

    @After
    public void stopService() {
        ZigbeeService.stop(app);
        host.settle();
        ShadowUARTJni.module = null;
    }

    @Test
    public void activationStartsTheRadioAndStoredDosesOfAJoinedInhalerBecomeReadingsAndUploads() throws Exception {
        try (RegisteredHub hub = new RegisteredHub(host, "5|" + ADDRESS + "|Novartis-Breezhaler_Zigbee|USB", 5)) {
            awaitRadio();
            inhaler.associate(module);
            // Uploads are counted only after the agent has received an APDU whose first two bytes
            // are 0xE400.
            RegisteredHub.await(() -> received(0xE400));
            hub.waitFor(() -> hub.uploads(5) == 1);

            DeviceData upload = hub.uploaded(5).get(0);
            // Two blobs, one per dose, and an encryption key are present because the hub is
            // registered.
            assertEquals(2, upload.getBlobs().size());
            assertNotNull(upload.getEncryptionKey()); // the readings' key, wrapped with the server's key
            // For this address exactly the states 1 then 2 were broadcast.
            assertEquals(List.of(1, 2), RegisteredHub.connectionStates(app, ADDRESS));
        }
    }

    @Test
    public void noiseAndAFrameWithABadCheckAreDroppedAndTheNextFrameIsRead() throws Exception {
        startUnregistered();
        // The frame the module delivers for the agent's association request. XOR with 0x55 changes
        // its last byte so its check fails.
        byte[] frame = module.incoming(INHALER, InhalerAgent.aarq());
        frame[frame.length - 1] ^= 0x55;
        // Two bytes of noise, 0x13 and 0, come before the damaged frame.
        byte[] noisy = new byte[frame.length + 2];
        noisy[0] = 0x13;
        System.arraycopy(frame, 0, noisy, 2, frame.length);
        module.sendRaw(noisy);
        Thread.sleep(500);
        // The agent must have received no reply. The proper association after it must still be
        // answered with 0xE300, so the reader keeps going after bad input.
        assertTrue(inhaler.received.isEmpty());

        inhaler.associate(module);
        RegisteredHub.await(() -> received(0xE300));
    }

    @Test
    public void dataFromAnUnregisteredAddressGetsNoDevice() throws Exception {
        startUnregistered();
        // A second agent at 0x0C0D, joined to the module but absent from every config.
        InhalerAgent stranger = new InhalerAgent((short) 0x0C0D, 5_000_000L, new long[] { 2_000_000L },
                new byte[][] { new byte[8] });
        module.join((short) 0x0C0D, stranger);
        stranger.associate(module);
        Thread.sleep(1000);
        assertTrue(stranger.received.isEmpty());
        assertEquals(0, readings().size());
    }

    @Test
    public void agentThatAbortsEndsTheSessionWithoutAReading() throws Exception {
        startUnregistered();
        // The agent aborts right after association. The test waits for state 2, then checks that
        // the agent's first received APDU starts with 0xE3 0x00.
        inhaler.abortAfterAssociation = true;
        inhaler.associate(module);
        RegisteredHub.await(() -> RegisteredHub.connectionStates(app, ADDRESS).contains(2));
        assertArrayEquals(new byte[] { (byte) 0xE3, 0 }, java.util.Arrays.copyOf(inhaler.received.get(0), 2));
        assertEquals(List.of(1, 2), RegisteredHub.connectionStates(app, ADDRESS));
        assertEquals(0, readings().size());
    }

    @Test
    public void dosesInTwoAbsoluteTimeSegmentsAreBothUploaded() throws Exception {
        // Each dose goes in its own segment, and both must still arrive in one upload with two
        // blobs.
        inhaler.segmentPerDose = true;
        inhaler.entryHeader = 0x8000;
        try (RegisteredHub hub = new RegisteredHub(host, "5|" + ADDRESS + "|Novartis-Breezhaler_Zigbee|USB", 5)) {
            awaitRadio();
            inhaler.associate(module);
            RegisteredHub.await(() -> received(0xE400));
            hub.waitFor(() -> hub.uploads(5) == 1);
            assertEquals(2, hub.uploaded(5).get(0).getBlobs().size());
        }
    }

    @Test
    public void aRestartWithinTwoSecondsLeavesNoUartRunningAfterStop() throws Exception {
        // Start, stop, then start again, with the first start's 2 s delay still pending. After the
        // final stop, no thread named UARTThread may remain.
        ServerConfig.applyActive(app, ServerConfig.usbSensor(5, ADDRESS, "Novartis-Breezhaler_Zigbee"));
        host.settle();
        ZigbeeService.startIfNotRunning(app);
        host.settle();
        ZigbeeService.stop(app);
        host.settle();
        ZigbeeService.startIfNotRunning(app);
        awaitRadio();
        ZigbeeService.stop(app);
        host.settle();
        RegisteredHub.await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("UARTThread")));
    }

    private boolean received(int choice) {
        for (byte[] apdu : inhaler.received) {
            // Joins the first two bytes big-endian, so {0xE4, 0x00, …} gives 0xE400. Masking with
            // 0xFF stops negative bytes from sign-extending.
            if (((apdu[0] & 0xFF) << 8 | (apdu[1] & 0xFF)) == choice) {
                return true;
            }
        }
        return false;
    }

    /** The address of each reading row. */
    private List<String> readings() {
        List<String> rows = new ArrayList<>();
        // Reads the address column of every reading row. The try-with-resources closes the cursor.
        try (Cursor c = app.getContentResolver().query(VirtualHubProvider.getReadingsUri(app), null, null, null, null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndex("address")));
            }
        }
        return rows;
    }


}
