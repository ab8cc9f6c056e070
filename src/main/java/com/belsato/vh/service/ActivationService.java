/*
 * Turns the hub on and off from alarms. The static schedule() reads activation start and end
 * times, in seconds, from ConfigManager and a certificate expiry from NetworkService. It sets
 * AlarmManager wake-up alarms whose intents come back to this IntentService. onHandleIntent routes
 * each intent by its action to one of four jobs: activate, deactivate, stop for good on expiry, or
 * stop only device communication, which stopHub() enqueues. The static flags hubActive and
 * hubStopped carry state between intents and into schedule(), and most strings come from
 * decodeString().
 */
package com.belsato.vh.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.belsato.vh.ble.BleService;
import com.belsato.vh.codec.SecureRequestAdapter;
import com.belsato.vh.content.BroadcastNotifier;
import com.belsato.vh.content.CommandsManager;
import com.belsato.vh.content.ConfigManager;
import com.belsato.vh.content.DeviceManager;
import com.belsato.vh.content.VirtualHubPreferences;
import com.belsato.vh.content.diagnostics.DiagnosticEventType;
import com.belsato.vh.receiver.BtBroadcastReceiver;
import com.belsato.vh.usb.UsbService;
import com.belsato.vh.utility.Logger;
import com.belsato.vh.utility.PersistenceUtil;
import com.belsato.vh.zigbee.ZigbeeService;

import java.util.Date;
import java.util.Set;

/**
 * This service is responsible for automatically enabling and disabling the hub
 * based on the activation start and end dates of the configuration. It also stops
 * the hub altogether once the expiry date reported by the network service is reached.
 */
public class ActivationService extends IntentService {

    /**
     * Global configuration manager
     */
    private ConfigManager configManager = null;

    /**
     * Whether the hub is currently active on the device
     */
    private static boolean hubActive = false;

    /**
     * Whether the hub has been stopped because the expiry date was reached
     */
    static boolean hubStopped = false;

    private final int maxRetries = 15;

    /** table of encoded strings, see decodeString() **/
    private static final byte[] stringTable = { 9, 35, -74, 32, -57, 12, -12, 87, -64, -9, 0, 16, 72,
        -70, -7, 86, -80, 2, 8, 2, 3, 14, 4, 59, 15, -75, 2, -2, 87, -80, 2,
        22, -14, 1, 14, -2, 10, 2, 7, 1, -14, 14, -10, 24, -16, 18, 32, -42,
        22, 2, 8, 2, 3, 10, -2, 10, 74, -15, -57, 12, -12, 87, -32, -41, 0,
        16, -17, 6, 72, -69, -10, 22, 69, -69, 10, -15, 86, -63, 0, 3, -6,
        81, -65, 2, 59, -49, 1, -14, 14, -10, 24, -16, 18, 4, 71, -75, 2, -5,
        2, 22, -14, 1, 14, -2, 10, 74, -63, -7, -6, 19, -12, 8, 3, -2, 15,
        75, -80, 17, -10, -1, 16, 9, 1, -11, -31, -14, 14, -10, 24, -16, 14,
        -3, 4, 30, -15, -10, -1, 16, 9, 1, 16, 5, 1, -1, -10, 20, 4, 45, 29,
        6, -76, 12, 73, -63, -7, 10, 72, -65, 2, -14, 16, 9, 1, -11, 86, 6,
        -76, 12, 73, -63, -10, 4, 13, -2, -2, 10, 74, -65, 2, -14, 16, 9, 1,
        -11, 86, 1, -10, 1, 87, -66, -16, 11, 10, -6, 16, 4, 59, 15, -80, 2,
        8, 2, 3, 10, -2, 10, 74, -69, -10, 22, 6, -76, 12, 73, -50, -27, 20,
        69, -65, 2, -14, 16, 9, 1, -11, 86, 2, 22, -14, 1, 14, -2, 10, 74,
        -15, -57, 12, -12, 87, -32, -41, 0, 16, -57, 12, -12, 87, -70, -7,
        86, -75, 2, -2, 87, -62, -17, 4, 15, 6, -6, -3, 14, 9, 5, -16, 18, 4,
        1, -14, 14, -10, 24, -16, 18, 32, -42, 22, 10, -10, 13, -5, 10, 37,
        -31, -10, 1, 50, -48, 11, 10, -6, 20, -16, 14, -3, 4, 2, 8, 2, 3, 10,
        -2, 10, 74, -63, -7, -6, 19, -12, 8, 3, -2, 15, 75, -80, 17, -10, -1,
        16, 9, 1, -11, 6, -76, 12, 73, -80, 10, 14, -18, 20, 72, -65, 2, -14,
        16, 9, 1, -11, 86, 2, 8, 2, 3, 10, -2, 10, 74, -87, 20, 5, 8, 0, 3,
        72, -80, 17, -10, -1, 16, 9, 1, 2, 8, 2, 47, -30, -14, 16, 9, 1, 37,
        -41, 5, 3, -5, 10, 8, -2, 14, 5, -16, 14, -3, 4, 2, 7, 1, -14, 14,
        -10, 24, -16, 14, -2, 10, 74, -69, -10, 22, 6, -76, 12, 73, -74, 15,
        -15, 2, 18, -10, 85, -65, 2, -14, 16, 9, 1, -11, 86, -8, 14, -14, 8,
        6, -76, 12, 73, -87, 20, 5, 8, 0, 3, 72, -65, 2, -14, 16, 9, 1, -11,
        86 };
    /** offset used when decoding some entries of the string table **/
    private static int keyOffset = 144;

    /**
     * IntentService uses the decoded name for its worker thread; the same decoded value is the log
     * tag in every Logger call of this class.
     */
    public ActivationService() {
        super(decodeString(stringTable[5], stringTable[133], 299));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
         // Intents are handled one at a time on the IntentService worker thread, so the branches
         // below never run at the same time within one service.
         Logger.i(decodeString(stringTable[5], stringTable[133], 299), decodeString(stringTable[141], stringTable[141] | 0x4a, 283) +
                 action);

        // Activation branch, reached from the start-date alarm set in schedule().
        if (decodeString(stringTable[67], -stringTable[254], keyOffset | 0xc).equals(action)) {

            // The MCD id is copied from NetworkService only while no preference value exists, so
            // an id stored earlier is never overwritten.
            if (VirtualHubPreferences.getMcdId(this) == null) {
                VirtualHubPreferences.setMcdId(this, NetworkService.getMcdId(this));
            }

            ConfigManager configManager = getConfigManager(this);
            // Services are started on every activation intent while the configuration reports the
            // hub active, but the state broadcast goes out only on the change from inactive to
            // active, so a repeated alarm sends no second broadcast.
            if (configManager.isHubActive()) {
                startHubServices(this, new DeviceManager(this));
                if (!hubActive) {
                    BroadcastNotifier.broadcastActivationState(this, true, configManager);
                }
                hubActive = true;
            }
        }
        else if (decodeString(stringTable[18], -stringTable[82], 386).equals(action)) {

            // hubActive is a static field, so it survives between service instances but resets to
            // false in a new process; a deactivation intent then does nothing here.
            if (hubActive) {
                Logger.i(decodeString(stringTable[5], stringTable[133], 299), decodeString(stringTable[191], -stringTable[82], stringTable[282] + 1));

                NetworkService.start(this);

                CommandsManager cm = new CommandsManager(this);
                // Sensor commands are deleted before the services that would run them are stopped.
                cm.deleteSensorCommands();
                stopHubServices(this);

                ConfigManager configManager = getConfigManager(this);
                if (hubActive) {
                    BroadcastNotifier.broadcastActivationState(this, false, configManager);
                }

                // A HUB_INACTIVE diagnostic request is recorded with a decoded detail string
                // before the flag is cleared.
                DiagnosticService.addDiagnosticRequest(this, DiagnosticEventType.HUB_INACTIVE, decodeString(stringTable[148]-1, -stringTable[85], 357));
                hubActive = false;
            }
        }
        else if (decodeString(stringTable[24], stringTable[72], keyOffset + 2).equals(action)) {
            // Expiry branch; within this class hubStopped is only ever set to true, so the stop
            // and the certificate-expired broadcast happen at most once per process.
            if (!hubStopped) {
                Logger.i(decodeString(stringTable[5], stringTable[133], 299), decodeString(stringTable[31]-1, -stringTable[8], -stringTable[8] | 0xae));
                stopHubServices(this);

                if (!hubStopped) {
                    BroadcastNotifier.broadcastCertificateExpired(this);
                }
                hubStopped = true;
            }
        }
        else if (decodeString(stringTable[109], -stringTable[16], 61).equals(action)) {
            // Stops device communication only; network and diagnostic services keep running.
            stopDeviceCommunicationServices(this);
        }
    }

    /**
     * Initializes diagnostics first, then device communication, then schedules the health upload
     * with the interval from the configuration; the DiagnosticService itself starts only when the
     * QM8009 system property is non-empty.
     */
    protected void startHubServices(Context context, DeviceManager deviceManager) {
        Logger.i(decodeString(stringTable[5], stringTable[133], 299), decodeString(stringTable[172], -stringTable[16], 111 + 86));
        startDiagnosticService(context);
        startDeviceCommunicationServices(context, deviceManager);

        ConfigManager configManager = getConfigManager(context);
        NetworkService.scheduleHealthUpload(context, configManager.getHubHealthUploadInterval());

        // only start the diagnostic service on devices that report a QM8009 version
        String qmVersion = SecureRequestAdapter.RequestReader.getSystemProperty("ro.qm8009.version");
        if (qmVersion != null && !qmVersion.isEmpty()) {
            DiagnosticService.start(context);
        }
    }

    public void startDiagnosticService(Context context) {
        DiagnosticService.initialize(context);
    }

    public void startDeviceCommunicationServices(Context context, DeviceManager deviceManager) {

        // When the hub-started preference is false, nothing is enabled, neither the Bluetooth
        // receiver nor the USB, ZigBee or Bluetooth services.
        if (!VirtualHubPreferences.isHubStarted(context)) {
            Logger.i(decodeString(stringTable[5], stringTable[133], 299), decodeString(stringTable[148], stringTable[24], 419));
            return;
        }

        // The Bluetooth broadcast receiver is enabled even when Bluetooth is off, while
        // startBluetoothServices returns early in that case.
        BtBroadcastReceiver.enable(context);
        startBluetoothServices(context, deviceManager);
        startUsbService(context, deviceManager);
        startZigbeeService(context, deviceManager);
    }

    public void startZigbeeService(Context context, DeviceManager deviceManager) {
        // ZigBee starts only when at least one ZigBee device is known; an empty set only logs a
        // count of zero.
        Set<?> zigbeeDevices = ZigbeeService.getZigBeeDevices(context);
        Logger.i(decodeString(stringTable[5], stringTable[133], 299), decodeString(stringTable[24], stringTable[10], stringTable[10]) + zigbeeDevices.size());

        if (zigbeeDevices.size() > 0) {
            ZigbeeService.startIfNotRunning(context);
        }
    }

    public void startBluetoothServices(Context context, DeviceManager deviceManager) {

        // With no adapter or a disabled one, none of the BLE, Continua, listening, polling or
        // bonding services start.
        if (!isBluetoothEnabled()) {
            return;
        }

        Logger.i(decodeString(stringTable[5], stringTable[133], 299), decodeString(stringTable[31], -stringTable[16], 325));

        // Each service below starts only when DeviceManager finds at least one device of its kind,
        // so a hub with no masters, for example, never starts ListeningService.
        int bleDeviceCount = deviceManager.findAllBleDevices().size();
        Logger.i(decodeString(stringTable[5], stringTable[133], 299), decodeString(stringTable[5], stringTable[10], stringTable[10] | 0x112) + bleDeviceCount);
        if (bleDeviceCount > 0) {
            BleService.startIfNotRunning(context);
        }

        int continuaDeviceCount = deviceManager.findContinuaDevices().size();
        if (continuaDeviceCount > 0) {
            ContinuaHdpService.startIfNotRunning(context);
        }

        int masterDeviceCount = deviceManager.findMasters().size();
        Logger.i(decodeString(stringTable[5], stringTable[133], 299), decodeString(stringTable[24], stringTable[10], stringTable[10] | 0x17) + masterDeviceCount);
        if (masterDeviceCount > 0) {
            ListeningService.startIfNotRunning(context);
        }

        // One polling interval is read once and shared by the polling and bonding schedules.
        long pollingInterval = PersistenceUtil.getPollingServiceInterval(context);

        int slaveDeviceCount = deviceManager.findSlaves().size();
        Logger.i(decodeString(stringTable[5], stringTable[133], 299), decodeString(stringTable[21], stringTable[10], stringTable[10] | 0x65) + slaveDeviceCount);
        if (slaveDeviceCount > 0) {
            PollingService.scheduleRepeating(context, pollingInterval);
        }

        int pairedDevicesCount = deviceManager.findExplicitBondingDevices().size();
        Logger.i(decodeString(stringTable[5], stringTable[133], 299), decodeString(stringTable[11], stringTable[10], stringTable[10] | 0x102) + pairedDevicesCount);
        if (pairedDevicesCount > 0) {
            BondingService.scheduleRepeating(context, pollingInterval);
        }
    }

    public void startUsbService(Context context, DeviceManager deviceManager) {
        // Only asks UsbService to check for attached devices when USB devices are known; otherwise
        // it only logs the count.
        int attachedDeviceCount = deviceManager.findAllUsbDevices().size();

        Logger.i(decodeString(stringTable[5], stringTable[133], 299), decodeString(stringTable[5], stringTable[10], stringTable[10] | 0xd5) + attachedDeviceCount);
        if (attachedDeviceCount > 0) {
            UsbService.checkForAttachedDevices(context);
        }
    }

    public void stopDeviceCommunicationServices(Context context) {
        Logger.i(decodeString(stringTable[5], stringTable[133], 299), decodeString(stringTable[172], -stringTable[16], -stringTable[16] | 0x126));
        // Stopping is unconditional, unlike starting, which depends on device counts and the
        // hub-started preference.
        BtBroadcastReceiver.disable(context);
        stopBluetoothServices(context);
        UsbService.stop(context);
        stopZigbeeService(context);
    }

    public void stopZigbeeService(Context context) {
        Logger.i(decodeString(stringTable[5], stringTable[133], 299), decodeString(stringTable[45], -stringTable[16], -stringTable[16] + 3));
        ZigbeeService.stop(context);
    }

    public void stopBluetoothServices(Context context) {
        Logger.i(decodeString(stringTable[5], stringTable[133], 299), decodeString(stringTable[31], -stringTable[16], -stringTable[16] | 0x2f));
        PollingService.cancelRepeating(context);
        BondingService.cancelRepeating(context);
        ListeningService.stop(context);
        BleService.stop(context);
        // Continua is stopped only when Continua devices exist, which takes a fresh DeviceManager
        // query.
        if (new DeviceManager(context).findContinuaDevices().size() > 0) {
            ContinuaHdpService.stop(context);
        }
    }

    /**
     * Unlike stopDeviceCommunicationServices, this also stops NetworkService and, on QM8009
     * devices, DiagnosticService; the deactivation and expiry branches use it.
     */
    protected void stopHubServices(Context context) {
        stopDeviceCommunicationServices(context);
        NetworkService.stop(context);
        // stop the diagnostic service
        String qmVersion = SecureRequestAdapter.RequestReader.getSystemProperty("ro.qm8009.version");
        if (qmVersion != null && !qmVersion.isEmpty()) {
            DiagnosticService.stop(context);
        }
    }

    /**
     * Needs a registered hub and otherwise only logs a warning; each date of zero or less skips
     * its alarm.
     */
    public static void schedule(Context context, ConfigManager configManager) {

        LoggingService.init(context.getApplicationContext());
        new NetworkService();
        if (!NetworkService.isRegistered(context)) {
            Logger.w(decodeString(stringTable[5], stringTable[133], 299), decodeString(stringTable[145], stringTable[24], keyOffset | 0x24));
            return;
        }

        long startDate = configManager.getActivationStartDate();
        long endDate = configManager.getActivationEndDate();

        if (startDate > 0) {
            Intent activationIntent = new Intent(decodeString(stringTable[67], -stringTable[254], keyOffset | 0xc));
            activationIntent.setClass(context, ActivationService.class);
            // Request code 0 and flags 0; intents that are equal by Intent.filterEquals share one
            // PendingIntent, and AlarmManager.set replaces an existing alarm for the same
            // PendingIntent, so calling schedule again moves the alarm instead of adding one.
            PendingIntent pi = PendingIntent.getService(context, 0, activationIntent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(decodeString(stringTable[10], -stringTable[254], stringTable[22]));

            // long in seconds but we need in millis
            long startTimeMs = (startDate * 1000);

            // RTC_WAKEUP uses wall-clock time and wakes the device; a time already past fires at
            // once.
            alarmManager.set(AlarmManager.RTC_WAKEUP, startTimeMs, pi);
        }

        if (endDate > 0) {
            scheduleDeactivation(context, endDate);
        }

        Date expiry = NetworkService.getCertificateExpiry(context);
        if (expiry != null) {

            // expiry in whole seconds
            long expiryTime = expiry.getTime() / 1000L;
            if (expiryTime > 0) {
                Intent expiredIntent = new Intent(decodeString(stringTable[24], stringTable[72], keyOffset + 2));
                expiredIntent.setClass(context, ActivationService.class);
                PendingIntent pi = PendingIntent.getService(context, 0, expiredIntent, 0);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(decodeString(stringTable[10], -stringTable[254], stringTable[22]));
                expiryTime = expiryTime * 1000L;

                alarmManager.set(AlarmManager.RTC_WAKEUP, expiryTime, pi);
            }
        }

        // If the hub has already been activated and now has been disabled,
        // schedule it to be deactivated immediately.
        long currentDate = System.currentTimeMillis() / 1000L;
        // Example: an end date of 2000 s with the time now at 1500 s moves the deactivation alarm
        // from 2,000,000 ms to 1,500,000 ms, replacing the one set just above. With an end date of
        // 0, currentDate < endDate is false and no immediate deactivation is scheduled.
        if (hubActive && !configManager.isHubActive() && currentDate < endDate) {
            scheduleDeactivation(context, currentDate);
        }
    }

    /**
     * endDate is in seconds; the alarm sends the deactivation intent to this service.
     */
    public static void scheduleDeactivation(Context context, long endDate) {
        Intent deactivationIntent = new Intent(decodeString(stringTable[18], -stringTable[82], 386));
        deactivationIntent.setClass(context, ActivationService.class);
        PendingIntent pi = PendingIntent.getService(context, 0, deactivationIntent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(decodeString(stringTable[10], -stringTable[254], stringTable[22]));

        // long in seconds but we need in millis
        long endTimeMs = (endDate * 1000L);

        alarmManager.set(AlarmManager.RTC_WAKEUP, endTimeMs, pi);
    }

    public static void stopHub(Context context) {
        // This doesn't directly stop the services. This enqueues an intent which is
        // then executed on a separate thread and will call stopDeviceCommunicationServices()
        Intent stopIntent = new Intent(decodeString(stringTable[109], -stringTable[16], 61));
        stopIntent.setClass(context, ActivationService.class);
        // Stopping is asynchronous: the call returns before the worker thread runs the stop branch
        // of onHandleIntent.
        context.startService(stopIntent);
    }

    protected ConfigManager getConfigManager(Context context) {
        // The ConfigManager is created lazily once per service instance and reused by later
        // intents on that instance.
        if (configManager == null) {
            configManager = new ConfigManager(context);
        }

        return configManager;
    }

    protected boolean isBluetoothEnabled() {
        // getDefaultAdapter returns null on devices without Bluetooth, which counts as disabled.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return (adapter != null && adapter.isEnabled());
    }

    /**
     * Decodes a string from the string table.
     * @param length string length minus 5
     * @param value first character minus 35
     * @param offset position in the string table, counted back from 422
     * @return the decoded string
     */
    private static String decodeString(int length, int value, int offset) {
        // The first character is value + 35 and is not read from the table; table entries for the
        // rest start at 423 - offset, one after index, since index is advanced before each read.
        int index = 422 - offset;
        byte[] table = stringTable;
        int written = 0;
        // The result has length + 5 characters, so length must be at least -5; a smaller value
        // makes the array size negative and throws.
        length += 5;
        value += 35;
        byte[] decoded = new byte[length];
        int previous = 0;
        int delta = 0;
        boolean emit;
        // stringTable is initialized statically, so the first pass normally takes the else branch
        // and writes the starting character at once.
        if (table == null) {
            previous = index;
            delta = value;
            emit = false;
        } else {
            emit = true;
        }

        while (true) {
            if (emit) {
                // Only the low 8 bits of value are kept; new String(bytes, 0) then maps each byte
                // to the char with that unsigned value.
                decoded[written++] = (byte) value;
                index++;
                if (written == length) {
                    return new String(decoded, 0);
                }
                previous = value;
                // The next table entry becomes the delta for the next character.
                delta = table[index];
                emit = false;
                continue;
            }
            // each character is derived from the previous one and the next table entry
            value = previous - delta + 3;
            emit = true;
        }
    }
}
