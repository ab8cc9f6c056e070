/*
 * Drives the hub's broadcast receivers through HubHost: each test sends the broadcasts Android
 * would send (boot, start and stop, time and package changes, Bluetooth on and off, connectivity,
 * pairing and bonding) and checks what followed. Effects are read from three places: Robolectric's
 * record of sent broadcasts, the alarms still scheduled in the shadow AlarmManager, and HubHost's
 * event log of service creation, stops and alarms. DeviceManager stores the sensors the receivers
 * look up by address.
 */
package com.belsato.vh.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.belsato.vh.content.BroadcastNotifier;
import com.belsato.vh.content.DeviceManager;
import com.belsato.vh.content.VirtualHubPreferences;
import com.belsato.vh.device.model.Sensor;
import com.belsato.vh.device.model.SensorInterfaceType;
import com.belsato.vh.device.model.TimeSetType;
import com.belsato.vh.host.HubHost;
import com.belsato.vh.service.TimeService;
import com.belsato.vh.utility.PersistenceUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The hub's jobs as Android starts them: each from the broadcast that starts it, run by the host. */
@RunWith(RobolectricTestRunner.class)
public class HubBroadcastsTest {

    private static final String SLAVE = "00:00:00:00:00:01";
    private static final String MASTER = "00:00:00:00:00:02";

    private final Application app = RuntimeEnvironment.getApplication();
    private final HubHost host = new HubHost(app);
    /**
     * Uses the app's own storage, so sensors added here are the ones the receivers find and
     * update.
     */
    private final DeviceManager deviceManager = new DeviceManager(app);

    private void addDevice(int id, String address, String deviceClassName) {
        Sensor sensor = new Sensor();
        sensor.setId(id);
        sensor.setAddress(address);
        sensor.setDeviceClassName(deviceClassName);
        sensor.setSensorInterfaceType(SensorInterfaceType.BLUETOOTH);
        sensor.setTimeSetType(TimeSetType.NEVER);
        // A null result from addSensor fails the test before any broadcast is sent.
        assertNotNull(deviceManager.addSensor(sensor));
    }

    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        // Robolectric keeps every broadcast the app sent, in order, so index 0 of the result is
        // the first one with this action.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private int timeStates() {
        // Counts the time service's state-change broadcasts sent so far in the test.
        return sent("com.belsato.vh.timeservice.action.STATE_CHANGED").size();
    }

    /** Simple names of the services the alarms now set would start. */
    private List<String> alarmTargets() {
        List<String> names = new ArrayList<>();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Each alarm's PendingIntent keeps the Intent it wraps; that Intent's component names
            // the service the alarm would start.
            String name = shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
            // Keeps the part after the last dot, so com.belsato.vh.service.NetworkService becomes
            // NetworkService; a name with no dot is kept whole, since lastIndexOf then gives -1.
            names.add(name.substring(name.lastIndexOf('.') + 1));
        }
        return names;
    }

    private boolean happened(String event) {
        return host.events().contains(event);
    }

    private boolean alarmWasSet(String service) {
        // The ': ' before the name and the space after it require the name whole, so a service
        // name that only appears inside a longer one does not count.
        return host.events().stream().anyMatch(e -> e.startsWith("alarm set") && e.contains(": " + service + " "));
    }

    private int enabledState(Class<?> receiver) {
        // The receiver's current enabled setting; the tests watch it change as the hub runs.
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, receiver));
    }

    @Test
    public void bootLogsValidatesTheClockAndStartsTheNetworkServiceWhichStopsAnUnregisteredHub() {
        host.broadcast("BOOT_COMPLETED");

        Intent state = sent("com.belsato.vh.timeservice.action.STATE_CHANGED").get(0);
        // The first state broadcast from boot reports a valid clock; -1 is returned if the extra
        // is missing, which fails the assert.
        assertEquals(TimeService.TIME_VALID, state.getIntExtra("com.belsato.vh.timeservice.EXTRA_STATE", -1));
        // Boot leaves at least one file in the app's files directory.
        assertTrue(app.fileList().length > 0);
        assertTrue(happened("create com.belsato.vh.service.NetworkService"));
        // With no hub registered, the network service stops itself straight after it is created.
        assertTrue(happened("stopSelf com.belsato.vh.service.NetworkService"));
        assertTrue(sent(BroadcastNotifier.ACTION_SERVER_COMM_STATUS_RECEIVED).get(0)
                .getBooleanExtra(BroadcastNotifier.EXTRA_SERVER_COMM_STATUS, false));
        // onDestroy re-arms the poll alarm, which brings the service back after 1800 s
        assertEquals(List.of("NetworkService"), alarmTargets());
        // Running the clock 1800 s reaches the poll alarm, which creates the service a second
        // time.
        host.run(1800 * 1000L);
        assertEquals(2, host.events().stream().filter(e -> e.equals("create com.belsato.vh.service.NetworkService")).count());
    }

    @Test
    public void anUnregisteredHubGetsNoActivationAlarmsFromAnyStart() {
        for (String name : new String[] {"START_SERVICES", "TIME_SET", "TIMEZONE_CHANGED", "MY_PACKAGE_REPLACED"}) {
            host.broadcast(name);
        }
        // Four starts give only two time-state broadcasts, so not every one of them checks the
        // clock.
        assertEquals(2, timeStates());
        assertTrue(alarmTargets().isEmpty());
    }

    @Test
    public void startAndStopServicesSetTheHubStateAndStopDeviceCommunication() {
        host.broadcast("STOP_SERVICES");
        assertFalse(VirtualHubPreferences.isHubStarted(app));
        assertTrue(happened("create com.belsato.vh.service.ActivationService"));
        // A disabled receiver no longer gets the Bluetooth broadcasts declared for it.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledState(BtBroadcastReceiver.class));
        assertTrue(happened("stopService ListeningService"));

        host.broadcast("START_SERVICES");
        assertTrue(VirtualHubPreferences.isHubStarted(app));
        // The count covers both broadcasts, so STOP_SERVICES sent no time-state broadcast and
        // START_SERVICES sent one.
        assertEquals(1, timeStates());
    }

    @Test
    public void resetAuthenticationForgetsTheHubAndItsDevicesAndDeactivatesAtOnce() {
        PersistenceUtil.setVhId(app, "hub-1");
        addDevice(1, SLAVE, "Nonin-9560BT_Slave");
        // Stored as stopped first, so the assert after the reset shows that the reset itself
        // marked the hub started.
        VirtualHubPreferences.setHubStartedState(app, false);

        host.broadcast("RESET_AUTHENTICATION");

        assertNull(PersistenceUtil.getVhId(app));
        assertTrue(deviceManager.findAll().isEmpty());
        assertTrue(VirtualHubPreferences.isHubStarted(app));
        // The alarm fires during the broadcast itself, with no clock run in between.
        assertTrue(happened("alarm fires: ActivationService (action 1)"));
        assertTrue(happened("create com.belsato.vh.service.ActivationService"));
    }

    @Test
    public void packageReplacedRestartsTheHubOnlyForThisPackageWithBluetoothOn() {
        host.broadcast("MY_PACKAGE_REPLACED");
        host.broadcast("PACKAGE_REPLACED");
        // Two time-state broadcasts from this pair.
        assertEquals(2, timeStates());

        // A replacement of another package, named by its package: Uri, must not restart the hub.
        host.deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, android.net.Uri.parse("package:other.app")));
        host.setBluetooth(false);
        host.broadcast("MY_PACKAGE_REPLACED");
        host.broadcast("PACKAGE_REPLACED");
        // Still two: neither the other package's broadcast nor the pair sent with Bluetooth off
        // added one.
        assertEquals(2, timeStates());
    }

    @Test
    public void connectivityRegainedRestartsTheNetworkService() {
        // disabled in the manifest until the network service finds no network
        host.broadcast("CONNECTIVITY_CHANGE");
        assertFalse(happened("create com.belsato.vh.service.NetworkService"));
        host.setNetwork(false);
        // Boot with no network: the network service, finding none, enables the connectivity
        // receiver.
        host.broadcast("BOOT_COMPLETED");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledState(ConnectivityChangeReceiver.class));
        // Clearing the log lets the next checks see only what the second connectivity broadcast
        // did.
        host.events().clear();

        host.broadcast("CONNECTIVITY_CHANGE");
        assertTrue(happened("create com.belsato.vh.service.NetworkService"));
        // The receiver is switched off again once it has restarted the service.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledState(ConnectivityChangeReceiver.class));
    }

    @Test
    public void bluetoothOnSchedulesPollingAndBondingWhichTheInactiveHubCancelsAndOffStopsThem() {
        addDevice(1, SLAVE, "Nonin-9560BT_Slave");
        addDevice(2, MASTER, "PARI-eFlow_Master");
        host.setBluetooth(false);

        host.broadcast("BT_ON");
        // With these two sensors stored, Bluetooth on sets both the polling alarm and the bonding
        // alarm.
        assertTrue(alarmWasSet("PollingService") && alarmWasSet("BondingService"));
        // outside the activation window: no listening, and each alarm cancels itself when it runs
        assertFalse(happened("create com.belsato.vh.service.ListeningService"));
        assertTrue(happened("create com.belsato.vh.service.PollingService"));
        assertTrue(happened("create com.belsato.vh.service.BondingService"));
        assertTrue(alarmTargets().isEmpty());

        host.broadcast("BT_ON");
        host.broadcast("BT_OFF");
        assertTrue(alarmTargets().isEmpty());
        assertTrue(happened("stopService ListeningService"));
    }

    @Test
    public void bluetoothOnStartsNothingWhenTheHubIsStopped() {
        addDevice(1, SLAVE, "Nonin-9560BT_Slave");
        VirtualHubPreferences.setHubStartedState(app, false);
        host.setBluetooth(false);
        host.broadcast("BT_ON");
        assertTrue(alarmTargets().isEmpty());
    }

    @Test
    public void pairingRequestsAnswerOnlyStoredDevices() {
        addDevice(2, MASTER, "PARI-eFlow_Master");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice stored = adapter.getRemoteDevice(MASTER);
        // An address never added to the DeviceManager.
        BluetoothDevice unknown = adapter.getRemoteDevice("00:00:00:00:00:09");

        host.deliver(pairing(unknown, BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION));
        host.deliver(pairing(stored, BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION));
        // Null means no pairing confirmation was ever set for the unknown device, while the stored
        // one was confirmed with true.
        assertNull(shadowOf(unknown).getPairingConfirmation());
        assertEquals(Boolean.TRUE, shadowOf(stored).getPairingConfirmation());

        host.deliver(pairing(stored, BluetoothDevice.PAIRING_VARIANT_PIN));
        assertTrue(happened("create com.belsato.vh.service.PinEntryService"));
    }

    private static Intent pairing(BluetoothDevice device, int variant) {
        // The intent Android sends for a pairing request, with the device and the pairing variant
        // as extras.
        return new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, variant);
    }

    @Test
    public void bondChangesAreRecordedAndALostBondSchedulesBonding() {
        addDevice(2, MASTER, "PARI-eFlow_Master");
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MASTER);

        host.deliver(bond(device, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING));
        // findByAddress reads the sensor back from storage, so this checks that the receiver wrote
        // the bonded flag.
        assertTrue(deviceManager.findByAddress(MASTER).isBonded());

        host.deliver(bond(device, BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDED));
        assertFalse(deviceManager.findByAddress(MASTER).isBonded());
        // Losing a bond, from bonded to none, both clears the flag and sets the bonding alarm so
        // the device is bonded again.
        assertTrue(alarmWasSet("BondingService"));
    }

    private static Intent bond(BluetoothDevice device, int state, int previous) {
        // The intent for a bond change carries the new state and the one before it, as Android
        // reports them.
        return new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous);
    }
}
