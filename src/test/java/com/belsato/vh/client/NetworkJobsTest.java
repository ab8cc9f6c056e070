package com.belsato.vh.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.telephony.TelephonyManager;

import com.belsato.host.server.HubServer;
import com.belsato.host.server.ParentApp;
import com.belsato.vh.codec.SecureRequestAdapter;
import com.belsato.vh.content.BroadcastNotifier;
import com.belsato.vh.content.CommandsManager;
import com.belsato.vh.content.ConfigManager;
import com.belsato.vh.content.DeviceManager;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.content.VirtualHubProvider;
import com.belsato.vh.content.diagnostics.DiagnosticEventType;
import com.belsato.vh.device.model.ActionResult;
import com.belsato.vh.device.model.DeviceData;
import com.belsato.vh.device.model.ErrorCode;
import com.belsato.vh.device.model.HealthInfo;
import com.belsato.vh.device.model.Message2;
import com.belsato.vh.device.model.MessageType2;
import com.belsato.vh.device.model.ResultCode;
import com.belsato.vh.device.model.UploadReason;
import com.belsato.vh.host.HubHost;
import com.belsato.vh.receiver.ConnectivityChangeReceiver;
import com.belsato.vh.service.ActivationService;
import com.belsato.vh.service.DiagnosticService;
import com.belsato.vh.service.DiagnosticServiceTest;
import com.belsato.vh.service.NetworkService;
import com.belsato.vh.utility.PersistenceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * NetworkService's jobs against the server stand-in: the hub registers as the parent app asks it
 * to, then each session starts with the handshake and a CONFIG_REQUEST.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {

    private static final String SENSOR = "3|00:11:22:AA:BB:CC|Nonin-9560BT_Slave|BLUETOOTH";

    private final Properties input = new Properties();
    private Application app;
    private HubHost host;
    private HubServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        // a fresh process: end the reader and writer threads an earlier test's service left, and
        // clear its hub's activation flags
        Robolectric.buildService(NetworkService.class).create().destroy();
        ReflectionHelpers.setStaticField(ActivationService.class, "hubActive", false);
        ReflectionHelpers.setStaticField(ActivationService.class, "hubStopped", false);
        host = new HubHost(app);
        input.setProperty("hub.server.sensors", SENSOR);
    }

    @After
    public void tearDown() throws Exception {
        NetworkService.stop(app); // its reader and writer threads are static: end them with the test
        host.settle();
        if (server != null) server.close();
    }

    /**
     * One hub's network life, in the order it happens; the hub keeps process-wide state (its
     * reader and writer threads, its activation flag), so the jobs run in one registration.
     */
    @Test
    public void aRegisteredHubRunsItsNetworkJobs() throws Exception {
        // registration: keystore and hub id stored, activation scheduled, result broadcast
        register();
        assertEquals("1001", PersistenceUtil.getVhId(app));
        assertTrue(NetworkService.isCertificateValid(app));
        assertEquals(0, authResult().getIntExtra(BroadcastNotifier.EXTRA_AUTH_RESULT, -1));
        assertTrue(host.events().stream().anyMatch(e -> e.startsWith("alarm set") && e.contains("ActivationService")));
        // session: handshake, CONFIG_REQUEST, the config applied
        waitFor(() -> new DeviceManager(app).findBySensorId(3) != null && new ConfigManager(app).isHubActive());
        assertNotNull(new DeviceManager(app).findBySensorId(3));
        assertTrue(new ConfigManager(app).isHubActive());
        waitFor(() -> host.events().contains("create com.belsato.vh.service.PollingService"));
        assertTrue(host.events().contains("create com.belsato.vh.service.PollingService")); // its device service
        // health info on schedule: the activated hub's health alarm
        waitFor(() -> health(UploadReason.SCHEDULED) != null);
        assertNotNull(health(UploadReason.SCHEDULED));

        // reading upload: sent for its sensor, deleted on ACK
        storeReading();
        NetworkService.start(app);
        waitFor(() -> readings() == 0);
        assertEquals(0, readings());
        assertEquals(Long.valueOf(3), ((DeviceData) received(MessageType2.DATA_UPLOAD).get(0).getDataUpload().getDeviceDatas().get(0)).getSensorId());

        // server requests: health info, a sensor command (stored), a command for the device
        // adapter (answered FAILED: this sensor's adapter takes none) and a certificate renewal
        input.setProperty("hub.server.command", "SENSOR|3||0A0B");
        server.send(server.message(MessageType2.COMMAND));
        input.setProperty("hub.server.command", "DA|3||0102");
        Message2 command = server.message(MessageType2.COMMAND);
        server.send(command);
        server.send(server.message(MessageType2.HEALTH_INFO_REQUEST));
        input.setProperty("hub.server.certDays", "30");
        int renewal = host.events().size();
        server.send(server.message(MessageType2.CERTIFICATE_RENEWAL));
        waitFor(() -> health(UploadReason.SERVER_REQUEST) != null && !received(MessageType2.COMMAND_RESPONSE).isEmpty()
                && !received(MessageType2.CERTIFICATE_RENEWAL_RESPONSE).isEmpty());
        assertEquals(1, new CommandsManager(app).getCommands(3).size());
        Message2 response = received(MessageType2.COMMAND_RESPONSE).get(0);
        assertEquals(command.getId(), response.getId());
        assertEquals(ActionResult.FAILED, response.getCommandResponse().getResponseType());
        assertEquals(3, health(UploadReason.SERVER_REQUEST).getHealthData().getSensorHealthDatas().get(0).getId().intValue());
        assertEquals(ResultCode.SUCCESS, received(MessageType2.CERTIFICATE_RENEWAL_RESPONSE).get(0)
                .getCertificateRenewalResponse().getType());
        assertEquals(server.hubs.get("1001").getNotAfter(), expiry());
        assertTrue(host.events().subList(renewal, host.events().size()).stream()
                .anyMatch(e -> e.startsWith("alarm set") && e.contains("ActivationService"))); // expiry rescheduled

        // device connect: a sensor's client reports it (sensor 3) through NetworkService
        app.startService(deviceConnect(3));
        waitFor(() -> !received(MessageType2.DEVICE_CONNECT).isEmpty());
        assertEquals(Long.valueOf(3), received(MessageType2.DEVICE_CONNECT).get(0).getDeviceConnect().getSensorId());

        // log requests, for all logs and for the last hour (begun before the log's oldest line):
        // each comes back as a LOG_UPLOAD under the request's id, with the hub's log
        DiagnosticServiceTest.writeLog(app, "VHMessages.log", System.currentTimeMillis() - 60000L, "line");
        Message2 logRequest = server.message(MessageType2.LOG_REQUEST);
        server.send(logRequest);
        waitFor(() -> !received(MessageType2.LOG_UPLOAD).isEmpty());
        input.setProperty("hub.server.logRequest", "-3600,0");
        server.send(server.message(MessageType2.LOG_REQUEST));
        waitFor(() -> received(MessageType2.LOG_UPLOAD).size() == 2);
        assertEquals(logRequest.getId(), received(MessageType2.LOG_UPLOAD).get(0).getId());
        for (Message2 logs : received(MessageType2.LOG_UPLOAD)) {
            assertTrue(DiagnosticServiceTest.gunzip(logs.getLogUpload().getChunk()).contains("I/Hub: line 60\n"));
        }

        // a critical diagnostic event goes up as an ALERT
        DiagnosticService.addDiagnosticRequest(app, DiagnosticEventType.ADB_IS_ON, "adb turned on");
        waitFor(() -> !received(MessageType2.ALERT).isEmpty());
        assertEquals(ErrorCode.ADB_IS_ON, received(MessageType2.ALERT).get(0).getAlert().getAlertType());

        // a NACKed upload keeps its readings and retries later
        input.setProperty("hub.server.nack", "DATA_UPLOAD");
        storeReading();
        NetworkService.start(app);
        waitFor(() -> received(MessageType2.DATA_UPLOAD).size() == 2);
        host.settle();
        waitFor(() -> retried(0));
        assertEquals(1, readings());
        assertTrue(retried(0));

        // a message the server leaves unanswered times out (15 s) and is retried later
        input.remove("hub.server.nack");
        input.setProperty("hub.server.silent", "HEALTH_INFO");
        NetworkService.start(app);
        waitFor(() -> readings() == 0); // the kept reading goes up with the next session
        int healthInfos = received(MessageType2.HEALTH_INFO).size();
        server.send(server.message(MessageType2.HEALTH_INFO_REQUEST));
        waitFor(() -> received(MessageType2.HEALTH_INFO).size() > healthInfos);
        int mark = host.events().size();
        host.run(16000);
        waitFor(() -> retried(mark));
        assertTrue(retried(mark));
    }

    @Test
    public void anUnregisteredOrExpiredHubGetsNoSession() throws Exception {
        server = new HubServer(input);
        server.pointHub(app);
        NetworkService.start(app);
        host.settle();
        assertTrue(server.received.isEmpty());

        input.setProperty("hub.server.certDays", "-1");
        register();
        assertEquals("1001", PersistenceUtil.getVhId(app));
        int before = server.received.size();
        NetworkService.start(app);
        host.settle();
        assertEquals(before, server.received.size());
    }

    /**
     * A service stopped from outside leaves its reader in a read for up to 15 s; when that reader
     * ends and reports, the service started since goes on answering the server.
     */
    @Test
    public void aStoppedServicesReaderLeavesTheNextServiceRunning() throws Exception {
        register();
        waitFor(() -> new ConfigManager(app).isHubActive());
        NetworkService.stop(app);
        host.settle();
        storeReading();
        NetworkService.start(app);
        waitFor(() -> readings() == 0);
        Thread.sleep(16000); // the stopped service's read times out, and its reader reports
        server.send(server.message(MessageType2.HEALTH_INFO_REQUEST));
        waitFor(() -> health(UploadReason.SERVER_REQUEST) != null);
        assertNotNull(health(UploadReason.SERVER_REQUEST));
    }

    @Test
    public void withoutANetworkItWaitsForConnectivity() {
        ComponentName receiver = new ComponentName(app, ConnectivityChangeReceiver.class);
        host.setNetwork(false);
        NetworkService.start(app);
        host.settle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
        host.broadcast("CONNECTIVITY_CHANGE");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
    }

    // ---- helpers ----------------------------------------------------------------------------

    private void register() throws Exception {
        server = new HubServer(input);
        server.pointHub(app);
        app.startService(ParentApp.authenticate(app, "app", "code", server.address()));
        waitFor(() -> authResult() != null);
    }

    private void storeReading() {
        SecretKeySpec key = SecureRequestAdapter.RequestReader.getSecretKey();
        byte[] wrapped = SecureRequestAdapter.RequestReader.wrapKey(app, key);
        assertNotNull(PersistenceUtil.encryptAndSaveReading(app, key, wrapped, 3, "00:11:22:AA:BB:CC",
                new TimedData(System.currentTimeMillis(), new byte[] {1, 2, 3}), null, System.currentTimeMillis(), false));
        assertEquals(1, readings());
    }

    /**
     * The intent a device client sends for a connect (BaseGattClient.startServiceWithTime); its
     * action and keys are hidden strings, taken from the decode calls NetworkService reads them with.
     */
    private Intent deviceConnect(long sensorId) throws Exception {
        Class<?> handler = Class.forName(NetworkService.class.getName() + "$ServiceHandler");
        byte[] t = (byte[]) field(NetworkService.class, "lookupTable");
        byte[] m = (byte[]) field(handler, "messageTable");
        android.os.Bundle data = new android.os.Bundle();
        data.putLong(decode(handler, m[440], 244, m[22]), sensorId);
        return new Intent(decode(NetworkService.class, 92, t[36], t[7])).setClass(app, NetworkService.class)
                .putExtra(decode(NetworkService.class, 2974, t[2306], t[7]), data);
    }

    private static Object field(Class<?> type, String name) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static String decode(Class<?> type, int a, int b, int c) throws Exception {
        java.lang.reflect.Method d = type.getDeclaredMethod("deobfuscateString", int.class, int.class, int.class);
        d.setAccessible(true);
        return (String) d.invoke(null, a, b, c);
    }

    private int readings() {
        try (Cursor c = app.getContentResolver().query(VirtualHubProvider.getReadingsUri(app), null, null, null, null)) {
            return c.getCount();
        }
    }

    private java.util.Date expiry() {
        try {
            java.lang.reflect.Method m = NetworkService.class.getDeclaredMethod("getCertificateExpiry", Context.class);
            m.setAccessible(true);
            return (java.util.Date) m.invoke(null, app);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private List<Message2> received(MessageType2 type) {
        List<Message2> list = new ArrayList<>();
        synchronized (server.received) {
            for (Object o : server.received) {
                if (o instanceof Message2 && ((Message2) o).getMessageType() == type) list.add((Message2) o);
            }
        }
        return list;
    }

    private HealthInfo health(UploadReason reason) {
        for (Message2 m : received(MessageType2.HEALTH_INFO)) {
            if (m.getHealthInfo().getType() == reason) return m.getHealthInfo();
        }
        return null;
    }

    private boolean retried(int from) {
        return host.events().subList(from, host.events().size()).stream().anyMatch(
                e -> e.startsWith("alarm set: type " + AlarmManager.RTC_WAKEUP) && e.contains("NetworkService"));
    }

    private Intent authResult() {
        for (Intent i : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if (BroadcastNotifier.ACTION_AUTH_RESULT_RECEIVED.equals(i.getAction())) return i;
        }
        return null;
    }

    private void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            host.settle();
        }
    }
}
