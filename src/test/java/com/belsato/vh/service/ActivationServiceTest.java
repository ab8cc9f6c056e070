/*
 * Tests ActivationService end to end: a HubServer attaches to the HubHost, the hub registers, and
 * the server's config, set through the host's input properties, drives the alarms. Each test edits
 * input before register(), lets the host's clock run with run(ms), and reads the outcome from the
 * host's event log and the activation-state broadcasts. The static flags reset in setUp and the
 * Build.TIME restored after its test keep one test's changes out of the next.
 */
package com.belsato.vh.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;

import com.belsato.host.server.HubServer;
import com.belsato.vh.content.BroadcastNotifier;
import com.belsato.vh.content.ConfigManager;
import com.belsato.vh.host.HubHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * ActivationService's alarms for a hub registered with the server stand-in: activation at the
 * start of the window the server's config gives, deactivation at its end, the stop at the client
 * certificate's expiry, and their rescheduling when the clock changes.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HubHost host;
    private HubServer server;
    private Properties input;

    @Before
    public void setUp() {
        // a new process: the flags an earlier test left in this sandbox's classes are cleared
        ReflectionHelpers.setStaticField(ActivationService.class, "hubActive", false);
        ActivationService.hubStopped = false;
        host = new HubHost(app);
        // The properties the server answers from; every test that changes them does so before
        // register().
        input = host.input();
        // no session polls while the clock runs
        input.setProperty("hub.server.pollInterval", "864000");
        // 864000 s is ten days, longer than the longest clock run in these tests, 86401 s.
        input.setProperty("hub.server.appPollInterval", "864000");
    }

    @After
    public void tearDown() throws Exception {
        // The host shuts down first; server is null only if register() was never reached.
        host.shutdown();
        if (server != null) {
            server.close();
        }
    }

    /** The parent app registers the hub; its first session brings the server's config. */
    private void register() throws Exception {
        server = new HubServer();
        server.attach(host);
        // Settles up to 50 times until the hub has its config, then once more for the work that
        // step queued.
        for (int i = 0; i < 50 && !new ConfigManager(app).isHubInitialized(); i++) {
            host.settle();
        }
        host.settle();
    }

    private List<Intent> activations() {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (BroadcastNotifier.ACTION_ACTIVATION_STATE_CHANGED.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private boolean happened(String prefix, String service) {
        // The service only has to appear somewhere in the event, so an empty string matches every
        // event with the prefix.
        return host.events().stream().anyMatch(e -> e.startsWith(prefix) && e.contains(service));
    }

    @Test
    public void theWindowsStartActivatesTheHubAndStartsItsDeviceServices() throws Exception {
        input.setProperty("hub.server.sensors", "3|00:11:22:AA:BB:CC|Nonin-9560BT_Slave|BLUETOOTH");
        register();

        assertTrue(happened("alarm fires", "ActivationService"));
        // The last activation broadcast, not the first, shows the state the hub ended in.
        assertTrue(activations().get(activations().size() - 1).getBooleanExtra(BroadcastNotifier.EXTRA_IS_ACTIVE, false));
        assertTrue(happened("alarm set", "PollingService"));
        // the health upload alarm (interval 86400 s) next to the poll alarm
        assertTrue(host.events().stream().anyMatch(e -> e.startsWith("alarm set") && e.contains("every 86400 s: NetworkService")));
    }

    @Test
    public void bondingBondsTheExplicitBondingDevicesOfAnActiveHubThenStops() throws Exception {
        input.setProperty("hub.server.sensors", "4|00:11:22:AA:BB:DD|PARI-eFlow_Master|BLUETOOTH");
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:AA:BB:DD");
        // Makes Robolectric's createBond succeed for this device, so bonding can finish.
        shadowOf(device).setCreatedBond(true);
        register();

        assertTrue(happened("create", "BondingService"));
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
        // 15 s later the bonding alarm, with its device already bonded, is cancelled.
        host.run(15000);
        assertTrue(happened("alarm cancelled", "BondingService"));
    }

    @Test
    public void aClockChangeReschedulesTheWindowAndExpiryAlarms() throws Exception {
        register();
        // Clearing the log leaves only the alarms the clock change sets.
        host.events().clear();
        host.broadcast("TIME_SET");
        // start (already past: it fires again), end and certificate expiry
        assertEquals(3, host.events().stream().filter(e -> e.startsWith("alarm set") && e.contains("ActivationService")).count());
    }

    @Test
    public void aClockBeforeTheBuildDateSchedulesNothingUntilTheTimeIsSet() throws Exception {
        register();
        long buildTime = Build.TIME;
        // A build time one day ahead puts the clock before it, which the time service reports as
        // invalid.
        ReflectionHelpers.setStaticField(Build.class, "TIME", System.currentTimeMillis() + 86400000L);
        try {
            host.events().clear();
            host.broadcast("START_SERVICES");
            assertTrue(host.events().contains("app broadcast com.belsato.vh.timeservice.action.STATE_CHANGED EXTRA_STATE="
                    + TimeService.TIME_INVALID));
            assertFalse(happened("alarm set", "ActivationService"));

            host.broadcast("TIME_SET");
            // Setting the time schedules the alarms even though the clock is still before
            // Build.TIME.
            assertTrue(happened("alarm set", "ActivationService"));
        } finally {
            // Restored in finally, so a failed assert does not leave later tests in this sandbox
            // with the changed value.
            ReflectionHelpers.setStaticField(Build.class, "TIME", buildTime);
        }
    }

    @Test
    public void theWindowsEndDeactivatesTheHub() throws Exception {
        input.setProperty("hub.server.activation", "-3600,7200");
        register();
        host.events().clear();

        // Running 7200 s, the second value of the window, reaches its end.
        host.run(7200 * 1000L);

        assertFalse(activations().get(activations().size() - 1).getBooleanExtra(BroadcastNotifier.EXTRA_IS_ACTIVE, true));
        assertTrue(happened("stopService", "NetworkService"));
    }

    @Test
    public void certificateExpiryStopsTheHubAndTellsTheParentApp() throws Exception {
        input.setProperty("hub.server.certDays", "1");
        register();
        host.events().clear();

        // One day, for certDays of 1, plus one second to pass the expiry.
        host.run(86400 * 1000L + 1000L);

        assertTrue(happened("alarm fires", "ActivationService"));
        assertTrue(happened("app broadcast " + BroadcastNotifier.ACTION_CERTIFICATE_EXPIRED, ""));
        assertTrue(happened("stopService", "NetworkService"));
    }
}
