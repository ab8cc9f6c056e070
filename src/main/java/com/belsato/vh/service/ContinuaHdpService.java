/*
 * Runs a Bluetooth Health Device Profile manager as a started IntentService. It accepts
 * connections only from bonded devices that DeviceManager lists as Continua devices, and turns
 * their data into encrypted, persisted readings. onCreate registers a content observer, derives
 * the specializations to advertise, and prepares an AES key plus an RSA-wrapped copy of it.
 * onHandleIntent then starts the HDP adapter, registers HdpConnectionAccepter and blocks on the
 * shared lock until DeviceChangeObserver or stop() notifies it. Static fields hold the adapter,
 * device set, specialization list and running flag shared across these paths.
 */
package com.belsato.vh.service;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.crypto.util.CryptoUtil;
import com.lampreynetworks.ahd.oxp.Asn;
import com.lampreynetworks.ahd.oxp.MetricData;
import com.lampreynetworks.ahd.oxp.Nomenclature;
import com.lampreynetworks.ahd.oxp.manager.Manager;
import com.lampreynetworks.ahd.oxp.transport.Nexus;
import com.lampreynetworks.ahd.oxp.transport.androidhdp.AndroidHdpAdapter;
import com.lampreynetworks.ahd.pcd.PatientInformation;
import com.lampreynetworks.ahd.pcd.document.ExtendedCompositeID;
import com.lampreynetworks.ahd.pcd.document.ExtendedPersonName;
import com.lampreynetworks.ahd.pcd.document.PanToPcdTranslator;
import com.lampreynetworks.ahd.pcd.translator.AHDObxFields;
import com.belsato.vh.content.ConfigManager;
import com.belsato.vh.content.DeviceManager;
import com.belsato.vh.content.MedicalDevice;
import com.belsato.vh.content.VirtualHubProvider;
import com.belsato.vh.utility.Logger;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The worker thread stays inside onHandleIntent for the whole session, so later intents queue
 * behind the blocking wait. Instance fields initialize in declaration order at construction, and
 * the collaborators built below only store the reference to this instance.
 */
@TargetApi(11)
public class ContinuaHdpService extends IntentService {
    static final String LOG_TAG = ContinuaHdpService.class.getSimpleName();
    /**
     * Replaced on each onHandleIntent run that gets past the device and support checks, and null
     * before that. stop(), DeviceChangeObserver and getHdpAdapter() all act on whichever adapter
     * it holds.
     */
    private static AndroidHdpAdapter hdpAdapter = null;
    /**
     * Set true only by startIfNotRunning and cleared by stop() and onDestroy. The wait loop in
     * onHandleIntent runs only while it is true.
     */
    private static boolean running;

    /**
     * Assigned to this in onCreate, so it is null until then. Collaborators and DeviceTimeUpdater
     * use it as their Context.
     */
    ContinuaHdpService context = null;
    /**
     * The last DeviceTimeUpdater posted to handler. The accepter and the document receiver remove
     * it from the handler before posting a replacement.
     */
    DeviceTimeUpdater pendingUpdate = null;
    /**
     * Bound to the HandlerThread created in onHandleIntent; DeviceTimeUpdater tasks run on that
     * thread.
     */
    Handler handler = null;

    /**
     * The authorizer, connection accepter, update receiver and configuration store are all handed
     * this instance during field initialization, before onCreate runs.
     */
    private HdpAgentAuthorizer agentAuthorizer = new HdpAgentAuthorizer(this);

    private HdpConnectionAccepter connectionAccepter = new HdpConnectionAccepter(this);

    private final HdpAgentUpdateReceiver agentUpdateReceiver = new HdpAgentUpdateReceiver(this);

    private final HdpConfigurationStore configStore = new HdpConfigurationStore(this);

    /**
     * patientId is built from serviceName and serviceRole, so both must stay declared above it.
     */
    private String serviceName = decode(encodedStrings[14], encodedStrings[62], 467);
    private String serviceRole = decode(encodedStrings[6], encodedStrings[659], encodedStrings[659] | 0x203);
    private final ExtendedCompositeID patientId = new ExtendedCompositeID(serviceName, new String[]{serviceRole});
    /**
     * Six decoded name parts. The last position is computed from seed, which as a static field is
     * already set when instance fields initialize.
     */
    private final ExtendedPersonName patientName = new ExtendedPersonName(
            decode(encodedStrings[3], encodedStrings[192], 619),
            decode(encodedStrings[7], -encodedStrings[738], 591),
            decode(encodedStrings[25], encodedStrings[192], encodedStrings[192] | 0x50),
            decode(encodedStrings[41], -encodedStrings[185], 537),
            decode(encodedStrings[41], -encodedStrings[33], 234),
            decode(encodedStrings[41], encodedStrings[12], seed & 0x39f));
    /**
     * The single patient identity that HdpPatientDatabase returns for every lookup, so all
     * documents carry it.
     */
    final PatientInformation patientInfo = new PatientInformation(patientId, patientName);

    /**
     * Reassigned by onHandleIntent, loadSpecializations and DeviceChangeObserver.
     * HdpConnectionAccepter checks incoming addresses against whichever set is current at that
     * moment.
     */
    static Set<MedicalDevice> continuaDevices;

    HdpPatientDatabase patientDatabase = new HdpPatientDatabase(this);

    private final HdpDocumentReceiver documentReceiver = new HdpDocumentReceiver(this);

    /**
     * Builds the PCD document when HdpDocumentReceiver handles a closed document, using that
     * receiver and the patient database.
     */
    final PanToPcdTranslator pcdTranslator = new PanToPcdTranslator(documentReceiver, patientDatabase);
    /**
     * Device configurations kept in memory by HdpConfigurationStore, keyed by the agent id text
     * followed by the configuration id. They are lost with this instance.
     */
    final HashMap<String, byte[]> storedData = new HashMap<>();

    /**
     * Protocol manager wired to the update receiver, configuration store and authorizer.
     * HdpConnectionAccepter hands it each accepted nexus, and HdpDocumentReceiver reads agent
     * system ids from it.
     */
    final Manager<?> manager = new Manager<>(5000777, 78187493520L,
            decode(encodedStrings[14], encodedStrings[62], 309), agentUpdateReceiver, configStore, agentAuthorizer);
    /**
     * Monitor shared by the onHandleIntent wait loop, stop() and DeviceChangeObserver.onChange. A
     * notify on it wakes the worker so it rereads the device list.
     */
    static Object lock = new Object();
    private DeviceChangeObserver deviceObserver;
    /**
     * Maps each accepted nexus to its bonded Bluetooth address. HdpConnectionAccepter fills it
     * under the table's monitor, and HdpDocumentReceiver reads it to find the sending device.
     */
    Hashtable<Nexus, String> nexusAddresses;

    /**
     * AES key created once in onCreate and used to encrypt every document. encryptedKey is the
     * same key wrapped with the network public key and saved beside each reading; either is null
     * if its creation failed.
     */
    SecretKeySpec secretKey;
    byte[] encryptedKey;

    /**
     * All five profiles are declared as certified device types in onCreate, whichever devices are
     * paired. loadedSpecializations holds only the subset matching paired device names.
     */
    private static List<Asn.OIdType> specializationTypes = Arrays.asList(new Asn.OIdType[]{
            Nomenclature.MDC_DEV_SPEC_PROFILE_PULS_OXIM,
            Nomenclature.MDC_DEV_SPEC_PROFILE_BP,
            Nomenclature.MDC_DEV_SPEC_PROFILE_SCALE,
            Nomenclature.MDC_DEV_SPEC_PROFILE_BCA,
            Nomenclature.MDC_DEV_SPEC_PROFILE_HF_CARDIO});

    /**
     * Profiles derived from paired device names by loadSpecializations and handed to the HDP
     * adapter. If it is empty, onHandleIntent stops before starting Bluetooth health.
     */
    private static ArrayList loadedSpecializations = new ArrayList<>();

    /**
     * Source table for decode(): the first character of each string comes from the arguments and
     * each following one from successive entries here. Several call sites also take their decode
     * arguments from entries of this table.
     */
    private static final byte[] encodedStrings = {26, 23, 98, 7, 34, -18, 18, 3, -10, 6, -6, -70, 41, -3, 13, -47, 84, -13, 14,
            5, -12, -5, 3, -68, 80, 0, -77, 84, -14, 8, -74, 6, 64, -53, -13, 74, 11, -82, 83, 4, -6, 1, -4, 6, -6, -39,
            -30, 6, 79, 29, 13, -28, 19, 14, 5, -12, -5, 3, -68, 74, 11, -82, 71, 4, 6, -4, 11, -10, -2, 0, 1, 1, 1, 78,
            -11, 14, -12, 7, -1, 14, -81, 83, -12, -1, 2, -67, 66, 20, -57, -25, 1, 3, 18, -10, 14, -12, 12, 6, 7, -17,
            3, 0, -4, 12, -4, 4, 43, 10, -15, 16, -4, 1, 6, -11, -71, 74, 11, -82, 70, 5, 12, -11, -2, 14, -81, 80, -8,
            1, -69, 80, 4, -81, 79, 2, 6, -83, 84, 3, -4, 1, 0, 4, 3, -14, 0, -53, -13, 52, 34, -4, 2, 1, -6, 6, -6, 52,
            -20, 3, 11, 2, 5, -10, 7, 0, -77, 88, -14, 2, 4, -6, -68, 36, 42, 4, 5, -9, 6, -6, -70, 41, 30, -3, 12, 9,
            -11, -38, 36, -2, 16, 5, -14, 14, 45, 0, 7, -10, 6, 8, -19, -24, 29, 13, -28, 19, 14, 5, -12, -5, 3, -54,
            23, 34, 18, -12, -5, 3, -16, 21, 11, -12, -3, 4, 22, 14, -9, 16, 2, -1, -2, -1, -17, 5, -1, 2, 2, 6, -6, 25,
            -11, -15, -1, 12, -6, 10, -14, 5, -7, 16, -14, 14, 41, 4, -16, 14, -2, 4, 9, -10, 9, -7, 5, 3, -5, 4, 0, 10,
            -10, 7, -1, -3, 4, -2, 6, 36, -13, 4, 6, 6, -6, -70, 83, -12, 13, 5, -11, 10, -12, 0, -16, 30, -10, -1, 7,
            -7, 12, -2, 18, -24, 20, -10, 7, 0, 6, -82, 32, -67, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 43, 10, -15, 16, -4, 1, 6, -11, -71, 41, -3, 13, -47, 74, 11, -82, 79, 2, 6, -83,
            84, 3, -4, 1, 0, 4, 3, -14, 0, -53, -13, 52, 34, -4, 2, 1, -6, 6, -6, -56, 1, 1, 7, 45, -2, -48, 1, 3, 5,
            45, 2, -46, -1, 3, 5, -3, 29, 13, -28, 19, 14, 5, -12, -5, 3, -68, 84, 2, -18, 18, 3, -14, 0, 34, -78, 41,
            29, 13, -79, 69, 2, 18, -12, -5, 3, -68, 88, -21, 19, -82, 71, 10, 7, -6, -9, -55, -11, 84, 2, -4, 2, 1, -6,
            6, -6, -56, 1, 1, 20, 18, -13, 14, 5, -20, 20, -10, 7, 0, -12, 12, -75, 69, -2, 20, -18, -64, 83, -12, -1,
            3, 5, 14, -16, 0, -67, 71, 13, -2, -1, -76, 66, 7, -1, 10, 7, -82, 0, 52, 29, 7, -2, -14, 3, -68, 73, -6,
            14, -9, 9, -6, -68, 74, 11, -56, -25, 1, 1, 1, 52, 29, 7, -2, -14, 3, -68, 73, -6, 14, -9, 9, -6, -42, -25,
            45, 0, 7, -10, 6, 8, -19, -24, 29, 13, -28, 19, 14, 5, -12, -5, 3, 61, -8, 16, -83, 46, 35, -12, 8, 4, -6,
            -68, 34, 8, -3, 43, 10, -15, 16, -4, 1, 6, -11, -71, 41, -3, 13, -47, 81, 3, -2, -8, 4, 4, -6, 15, -82, 66,
            18, -12, -68, 79, 2, 6, -83, 84, 3, -4, 1, 0, 4, 3, -14, 0, -53, -13, 52, 34, -4, 2, 1, -6, 6, -6, -56, 1,
            1, 15, 16, -17, 3, 0, -4, 12, -4, 4, 47, -67, 1, 1, 1, 78, -11, 14, -12, 7, -1, 14, -81, 78, -11, 14, 8,
            -14, -69, 74, -4, -41, -25, 1, 1, 1, 1, 66, 7, -1, 10, 7, -83, 84, -13, 10, 7, -83, 66, 20, -57, -25, 1, 28,
            9, 4, -6, 0, -67, 85, -4, -78, 72, -1, 16, -83, 69, -2, 20, -18, -64, 70, 10, -10, 16, 8, -8, 5, -10, 7, 0,
            -77, 76, -5, 21, -87, 1, 1, 25, -35, 46, -18, -65, 74, 11, -82, 79, 2, 6, -83, 66, 3, 18, -10, 14, -16, -56,
            -11, 84, 2, -4, 2, 1, -6, 6, -6, -56, 1, 1, -29, 1, 1, 1, 78, -11, 14, -12, 7, -1, 14, -81, 48, 7, -11, -14,
            -25, 1, -6, 3, -8, 16, -50, 69, -2, 20, -18, -64, 83, -12, -1, 3, 5, 14, -16, 0, -67, 71, 13, -2, -1, -76,
            66, 7, -1, 10, 7, -82, 0, 52, 29, 7, -2, -14, 3, -68, 73, -6, 14, -9, 9, -6, -68, 74, 11, -56, -25, 1, 1, 1,
            -75, 33, 1, -31, 56, 1, -67, 41, 1, -26, 65, 1, -63, 71, 1, 29, 13, -28, 19, 14, 5, -12, -5, 3, -68, 74, 11,
            -82, 83, 4, -6, 1, -4, 6, -6, -56, -13, 4, -2, 80, -8, -69, 41, 29, 13, -79, 69, 2, 18, -12, -5, 3, 15, -56,
            -25, 28, 9, 4, -6, 0, -67, 85, -4, -78, 70, 10, -10, 16, 8, -8, 5, -83, 69, -2, 20, -18, -64, 70, 10, -10,
            16, 8, -8, 5, -10, 7, 0, -77, 76, -5, 21, -88, 14, -12};
    /**
     * Combined with bit masks to form some decode positions.
     */
    private static int seed = 252;

    /**
     * Passes the worker thread name, decoded from the table, to IntentService.
     */
    public ContinuaHdpService() {
        super(decode(encodedStrings[109], -encodedStrings[209], 326));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before the observer below is built, because the observer keeps this
        // reference.
        this.context = this;

        // new Handler() binds to the looper of the thread running onCreate, the main thread.
        // onChange callbacks therefore arrive there and not on the worker blocked in
        // onHandleIntent, which lets them notify it.
        deviceObserver = new DeviceChangeObserver(new Handler(), context);
        Uri uri = VirtualHubProvider.getDevicesUri(context);
        // Passing true also reports changes to URIs below the devices URI.
        getContentResolver().registerContentObserver(uri, true, deviceObserver);
        // Fills loadedSpecializations now so onHandleIntent can check it before starting Bluetooth
        // health.
        loadSpecializations(context);


        nexusAddresses = new Hashtable<>();


        // encryptKey runs after loadSecretKey. If no key was created, getEncoded throws inside
        // encryptKey's catch-all and encryptedKey ends up null.
        secretKey = loadSecretKey();
        encryptedKey = encryptKey(context, secretKey);


        // These AHDObxFields calls set static library values, so they apply to every document the
        // translator builds in this process.
        AHDObxFields.continuaVersion = decode(encodedStrings[41], -encodedStrings[23], 107);
        AHDObxFields.setTimeSyncProtocol(Nomenclature.MDC_TIME_SYNC_NTPV4);

        for (Asn.OIdType specialization : specializationTypes) {
            AHDObxFields.addCertifiedDeviceType(2, specialization);
        }

        AHDObxFields.setRegulatorySettings(32768);
        AHDObxFields.addCertifiedWanType(0);
    }

    /**
     * Rebuilds loadedSpecializations from device names. Each name is tested against four decoded
     * substrings in order, and only the first match counts; the third match adds both SCALE and
     * BCA, and the contains() checks keep each profile once. For example, one device matching the
     * second substring and one matching the third give [BP, SCALE, BCA] when iterated in that
     * order. An empty device set leaves the list empty.
     */
    private static void loadSpecializations(ContinuaHdpService context) {
        loadedSpecializations.clear();

        // Also replaces the shared continuaDevices set as a side effect.
        continuaDevices = new DeviceManager(context).findContinuaDevices();

        if (continuaDevices.size() == 0) {
            return;
        }

        for (MedicalDevice iDevice : continuaDevices) {
            if (iDevice.getName().contains(decode(encodedStrings[9], encodedStrings[172], 598))) {
                if (!loadedSpecializations.contains(Nomenclature.MDC_DEV_SPEC_PROFILE_PULS_OXIM)) {
                    loadedSpecializations.add(Nomenclature.MDC_DEV_SPEC_PROFILE_PULS_OXIM);
                }
            } else if (iDevice.getName().contains(decode(encodedStrings[29], -encodedStrings[427], 243))) {
                if (!loadedSpecializations.contains(Nomenclature.MDC_DEV_SPEC_PROFILE_BP)) {
                    loadedSpecializations.add(Nomenclature.MDC_DEV_SPEC_PROFILE_BP);
                }
            } else if (iDevice.getName().contains(decode(encodedStrings[96], encodedStrings[4], encodedStrings[4] | 0x241))) {
                if (!loadedSpecializations.contains(Nomenclature.MDC_DEV_SPEC_PROFILE_SCALE)) {
                    loadedSpecializations.add(Nomenclature.MDC_DEV_SPEC_PROFILE_SCALE);
                }
                if (!loadedSpecializations.contains(Nomenclature.MDC_DEV_SPEC_PROFILE_BCA)) {
                    loadedSpecializations.add(Nomenclature.MDC_DEV_SPEC_PROFILE_BCA);
                }
            } else if (iDevice.getName().contains(decode(encodedStrings[18], encodedStrings[790], 750))) {
                if (!loadedSpecializations.contains(Nomenclature.MDC_DEV_SPEC_PROFILE_HF_CARDIO)) {
                    loadedSpecializations.add(Nomenclature.MDC_DEV_SPEC_PROFILE_HF_CARDIO);
                }
            }
        }
    }

    /**
     * Calls stop() first, so the adapter is closed and a worker still waiting on lock is woken.
     */
    @Override
    public void onDestroy() {
        stop(this);

        super.onDestroy();

        // The handler's looper is quit and the handler cleared only when an update is also
        // pending.
        if (handler != null && pendingUpdate != null) {
            handler.removeCallbacks(pendingUpdate);
            handler.getLooper().quit();
            handler = null;
        }

        if (deviceObserver != null) {
            getContentResolver().unregisterContentObserver(deviceObserver);
        }

        this.stopSelf();
        // Cleared again after stop() so that a later startIfNotRunning starts a fresh instance.
        running = false;
    }


    /**
     * Session body, run on the IntentService worker thread. It returns early when the hub is
     * inactive, there are no Continua devices, Bluetooth is unsupported, no profile could be
     * derived, or Bluetooth health fails to start. Otherwise it stays in the wait loop until the
     * session ends and then releases the adapter.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Context applicationContext = getApplicationContext();

        ConfigManager manager = new ConfigManager(applicationContext);

        if (!manager.isHubActive()) {
            Logger.d(LOG_TAG, decode(encodedStrings[650], encodedStrings[728] + 1, 154));
            return;
        }

        // A handler left by an earlier intent has its looper quit before a new HandlerThread
        // replaces it.
        if (handler != null) {
            handler.getLooper().quit();
            handler = null;
        }


        // The handler must exist before the accepter is registered, because accepted connections
        // post DeviceTimeUpdater tasks to it.
        HandlerThread handlerThread = new HandlerThread(decode(encodedStrings[49], -encodedStrings[209], 649));
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());


        DeviceManager deviceManager = new DeviceManager(applicationContext);

        continuaDevices = deviceManager.findContinuaDevices();

        if (continuaDevices.size() == 0) {
            Logger.d(LOG_TAG, decode(encodedStrings[4], encodedStrings[106], 436));
            return;
        }

        // Turns off the library's own log printing for the process.
        Manager.log.setPrintLog(false);

        // Stored in the static field, so stop() and the observer act on this new adapter.
        hdpAdapter = new AndroidHdpAdapter(this);

        if (!hdpAdapter.checkForBluetoothSupport()) {
            Logger.e(LOG_TAG, decode(encodedStrings[728], -encodedStrings[427], 735));
            return;
        }

        // Reached, for example, when devices exist but none of their names contains a
        // specialization substring.
        if (loadedSpecializations == null || loadedSpecializations.size() <= 0) {
            Logger.e(LOG_TAG, decode(encodedStrings[147] - 1, -encodedStrings[427], 295));
            return;
        }

        Logger.d(LOG_TAG, decode(encodedStrings[180], encodedStrings[192], 568) + loadedSpecializations);

        // Profiles are loaded into the adapter before Bluetooth health starts.
        hdpAdapter.loadSpecializations(loadedSpecializations);
        if (hdpAdapter.startBluetoothHealth()) {
            int base = encodedStrings[109];
            Logger.i(LOG_TAG, decode(base, base | 0x21, 453));
        } else {
            Logger.e(LOG_TAG, decode(encodedStrings[12], -encodedStrings[427], seed | 0x101));
            return;
        }

        // Registered last, after the handler exists and health has started, so each incoming nexus
        // goes through HdpConnectionAccepter.
        hdpAdapter.registerAccepter(connectionAccepter);


        // Waits until the device list changes or the service is stopped; ends when no devices remain.
        while (running) {
            // The worker waits inside the monitor, and stop() and DeviceChangeObserver take the
            // same monitor to notify. After each wake the device list is reread, and
            // while(running) is checked again only when the list is non-empty. For that reason
            // stop() clears running before notifying.
            synchronized (lock) {
                try {
                    Logger.i(LOG_TAG, decode(-encodedStrings[45], encodedStrings[728] + 1, seed & 0x2a)
                            + continuaDevices.size());
                    lock.wait();

                    continuaDevices = deviceManager.findContinuaDevices();
                    if (continuaDevices.size() == 0) {
                        break;
                    }

                } catch (InterruptedException e) {
                    // An interrupt while waiting also ends the session.
                    break;
                }
            }
        }

        // Teardown after the loop. When stop() ended the loop, the adapter has already been
        // cleared and closed once there.
        Logger.i(LOG_TAG, decode(encodedStrings[87], encodedStrings[728] + 1, 792));
        hdpAdapter.clearRegistrations();

        try {
            hdpAdapter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Not bindable; the service is only started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Null until an onHandleIntent run creates the adapter.
     */
    public static AndroidHdpAdapter getHdpAdapter() {
        return hdpAdapter;
    }

    /**
     * Synchronized on the class together with stop(). It starts the service only on SDK 14 or
     * later and only when not already flagged running. The flag is set right after the start
     * request, so repeat calls do nothing.
     */
    public synchronized static void startIfNotRunning(Context context) {
        Logger.i(LOG_TAG, String.format(Locale.US, decode(seed & 0x2f, -encodedStrings[185], 837),
                Build.VERSION.SDK_INT, running));
        if (Build.VERSION.SDK_INT >= 14 && !running) {
            context.startService(new Intent(context, ContinuaHdpService.class));
            running = true;
        }
    }

    /**
     * Clears running first so the woken worker leaves its loop, then releases the adapter if one
     * exists, then notifies lock. A close failure is logged and does not prevent the notify.
     */
    public synchronized static void stop(Context context) {
        running = false;

        if (hdpAdapter != null) {
            hdpAdapter.clearRegistrations();
            try {
                hdpAdapter.close();
            } catch (IOException e) {
                Logger.e(LOG_TAG, decode(encodedStrings[171], encodedStrings[147], 686), e);
            }
        }

        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Returns null after logging when key creation throws.
     */
    private static SecretKeySpec loadSecretKey() {
        SecretKeySpec key = null;
        try {
            key = CryptoUtil.AesKeys.createKey();
        } catch (GeneralSecurityException e) {
            int base = encodedStrings[4];
            int first = base | 0x11;
            Logger.e(LOG_TAG, decode(base, first, first | 0x8c), e);
        }

        return key;
    }

    /**
     * Wraps the AES key bytes with RSA using OAEP with SHA-1, under the public key from
     * NetworkService. Any exception, including one from a null key, is logged and null is
     * returned.
     */
    private static byte[] encryptKey(ContinuaHdpService context, SecretKeySpec key) {
        byte[] result = null;

        try {

            PublicKey publicKey = NetworkService.getPublicKey(context);

            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            result = cipher.doFinal(key.getEncoded());

        } catch (Exception ignored) {
            Logger.e(LOG_TAG, decode(-encodedStrings[185], encodedStrings[147] - 1, encodedStrings[25])
                    + ignored.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Both timestamps use the same decoded SimpleDateFormat pattern in the US locale. The first
     * log line differs for GET responses and other reports; the verbose lines that follow list the
     * source handle, both times, the manager OUI and the manufacturer id.
     */
    static void logMetricData(MetricData data) {
        Calendar recieved_date = data.getTimeReceived();
        int length = -encodedStrings[99];
        int first = encodedStrings[25];
        SimpleDateFormat sdf = new SimpleDateFormat(decode(length, first, first | 0x3a), Locale.US);
        String RecievedTimestamp = sdf.format(recieved_date.getTime());

        SimpleDateFormat sdf2 = new SimpleDateFormat(decode(length, first, first | 0x3a), Locale.US);
        String AgentTime = sdf2.format(data.getAgentTime().value);

        if (data.isGetResponse()) {
            int base = encodedStrings[536];
            Logger.i(LOG_TAG, decode(base, base - 2, 105) + data.getSourceHandle());
        } else {
            Logger.i(LOG_TAG, decode(encodedStrings[790], encodedStrings[172], 401) + data.getSourceHandle());
        }

        Logger.v(LOG_TAG, decode(encodedStrings[237], encodedStrings[679], 535));
        Logger.v(LOG_TAG, decode(length, length | 0x48, 344) + data.getSourceHandle());
        Logger.v(LOG_TAG, decode(encodedStrings[6], encodedStrings[165] + 1, 210) + AgentTime);
        Logger.v(LOG_TAG, decode(encodedStrings[87], encodedStrings[165] + 1, 771) + RecievedTimestamp);
        int base = encodedStrings[109];
        Logger.v(LOG_TAG, decode(base, base | 0x49, seed & 0x17f) + data.getManagerOUI());
        Logger.v(LOG_TAG, decode(encodedStrings[217], encodedStrings[165] + 1, seed & 0x3ea)
                + data.getManagerManufacturerID());
        Logger.v(LOG_TAG, decode(encodedStrings[237], encodedStrings[679], 535));
    }

    // Returns the address of the bonded Bluetooth device that the nexus refers to, or null.
    static String findBondedAddress(Nexus nexus) {
        // Matches by substring of the nexus text, so the first bonded device whose address appears
        // in it is returned.
        Set<BluetoothDevice> bondedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        for (BluetoothDevice iDevice : bondedDevices) {
            if (nexus.toString().contains(iDevice.getAddress())) {
                return iDevice.getAddress();
            }
        }
        return null;
    }

    // Decodes a string stored as successive differences in the table.
    private static String decode(int length, int first, int position) {
        // The result has length + 2 characters: out gets length + 2 slots and the loop returns
        // after writing slot length + 1, so length 3 yields 5 characters. The first character code
        // is 121 - first. Each later code is the previous one plus the next table entry minus 1,
        // reading upward from index 841 - position.
        int value = 121 - first;
        byte[] data = encodedStrings;
        int index = 841 - position;
        int count = 0;
        length += 2;
        byte[] out = new byte[length];
        length--;
        int previous = 0;
        int delta = 0;
        int step;
        if (data == null) {
            previous = index;
            delta = value;
            step = 0;
        } else {
            step = 1;
        }
        while (true) {
            if (step != 0) {
                out[count] = (byte) value;
                if (count++ == length) {
                    // new String(bytes, 0) maps each byte to the char with high byte 0, with no
                    // charset decoding.
                    return new String(out, 0);
                }
                previous = value;
                delta = data[index];
                step = 0;
                continue;
            }
            value = previous + delta - 1;
            index++;
            step = 1;
        }
    }

    /**
     * Posted to the service's handler after a connection or a finished document. When run, it
     * looks up the device by address and records the current time through one of two DeviceManager
     * updates, chosen by which decoded action string it carries. Any other action leaves the
     * device untouched. Its own encodedStrings and decode shadow the outer ones.
     */
    final class DeviceTimeUpdater implements Runnable {
        private String address;
        private String action;
        private ContinuaHdpService context;
        private static final byte[] encodedStrings = {14, 10, -20, 81, -5, -12, -3, 19, -11, 5, -7, -71, 76, -11, 18, 1,
                -84, 83, -14, 0, 9, -78, 84, -11, 4, -8, -59, 0, 0, 0, 0, 0, 0, 0, -11, 18, 1, -34, 19, -4, 3, -11, 18,
                1, -33, 18, 0, 9, -5, -12, -3, 19, -11, 5, -7, -71, 76, -11, 18, 1, -84, 82, -13, -4, 3, -68, 84, -11, 4,
                -8, -59, 0, 0, 0, 0, 0, 0, 0};

        DeviceTimeUpdater(String address, String action) {
            this.context = ContinuaHdpService.this;
            this.address = address;
            this.action = action;
        }

        @Override
        public final void run() {
            // context.context is the outer service instance assigned in onCreate.
            DeviceManager deviceManager = new DeviceManager(context.context);
            MedicalDevice medicalDevice = deviceManager.findByAddress(address);

            // Action matching ignores case.
            if (action.equalsIgnoreCase(decode(encodedStrings[15], -encodedStrings[10], encodedStrings[15]))) {
                int base = encodedStrings[19];
                Logger.d(LOG_TAG, decode(base, base | 0x2c, encodedStrings[19]));
                deviceManager.updateLastSeenTime(medicalDevice, System.currentTimeMillis(), false);
            } else if (action.equalsIgnoreCase(decode(encodedStrings[15], encodedStrings[0], encodedStrings[15]))) {
                int base = encodedStrings[19];
                Logger.d(LOG_TAG, decode(base, base, base));
                deviceManager.updateLastReadingTime(medicalDevice, System.currentTimeMillis(), false);
            }
        }

        // Decodes a string stored as successive differences in the table.
        private static String decode(int first, int second, int third) {
            byte[] data = encodedStrings;
            int length = 31 - first * 23;
            int count = 0;
            int value = 117 - third * 9;
            int index = 47 - second;
            byte[] out = new byte[length];
            int previous = 0;
            int delta = 0;
            int step;
            if (data == null) {
                previous = value;
                delta = index;
                step = 0;
            } else {
                step = 1;
            }
            while (true) {
                if (step != 0) {
                    out[count++] = (byte) value;
                    index++;
                    if (count == length) {
                        return new String(out, 0);
                    }
                    previous = value;
                    delta = data[index];
                    step = 0;
                    continue;
                }
                value = previous + delta;
                step = 1;
            }
        }

    }

    /**
     * Reacts to changes under the devices URI. Under lock it rebuilds the specializations and
     * device set, re-registers the adapter with the new profiles when any device remains, and
     * always notifies the waiting worker so it rereads the list.
     */
    static final class DeviceChangeObserver extends ContentObserver {
        private ContinuaHdpService context;
        private static final byte[] encodedStrings = {116, -126, -110, -28, -31, 81, -38, -26, -10, 82, -66, 1, -15, 15,
                8, 0, 71, -85, 24, -16, 85, -68, -7, -4, 9, 12, 58, 14, -81, 1, 7, 1, 2, 9, -3, 9, 59, 2, 2, -26, -10,
                82, -66, 1, -15, 15, 8, 0, 71, -71, -8, 85, -68, -7, -4, 9, 12, 58, 14, -65, -7, 9, 6, -15, 11, -3, 9,
                73, -80, 15, 0, 0, -8, 1, 4, 19, -17, 13, -4, 3, -3, 71, 2, 2};

        public DeviceChangeObserver(Handler handler, ContinuaHdpService context) {
            super(handler);
            this.context = context;
        }

        @Override
        public final void onChange(boolean selfChange) {
            // The one-argument callback forwards here, so both callback forms share the same
            // handling.
            this.onChange(selfChange, null);
        }

        public final void onChange(boolean selfChange, Uri uri) {
            synchronized (lock) {
                loadSpecializations(context);

                continuaDevices = new DeviceManager(context).findContinuaDevices();

                if (continuaDevices.size() == 0) {
                    int base = encodedStrings[11];
                    Logger.d(LOG_TAG, decode(base, base, base));
                } else {
                    int base = encodedStrings[15];
                    Logger.d(LOG_TAG, decode(base, base, base));
                    // Existing registrations are cleared before the rebuilt profile list is
                    // loaded.
                    hdpAdapter.clearRegistrations();
                    hdpAdapter.loadSpecializations(loadedSpecializations);
                }

                // Notifying while still holding lock means the worker resumes only after this
                // update is complete.
                lock.notify();
            }
        }

        // Decodes a string stored as successive differences in the table.
        private static String decode(int first, int second, int third) {
            int count = 0;
            byte[] data = encodedStrings;
            int value = first * 6;
            value += 72;
            int length = 46 - third * 10;
            int index = 39 - second * 35;
            byte[] out = new byte[length];
            length--;
            int previous = 0;
            int delta = 0;
            int step;
            if (data == null) {
                previous = value;
                delta = length;
                step = 0;
            } else {
                step = 1;
            }
            while (true) {
                if (step != 0) {
                    out[count] = (byte) value;
                    if (count++ == length) {
                        return new String(out, 0);
                    }
                    previous = value;
                    delta = data[index];
                    step = 0;
                    continue;
                }
                index++;
                value = previous + -delta + 2;
                step = 1;
            }
        }
    }
}
