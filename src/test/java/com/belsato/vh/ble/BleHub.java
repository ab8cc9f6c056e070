package com.belsato.vh.ble;

import android.app.Application;
import android.database.Cursor;

import com.belsato.host.server.HubServer;
import com.belsato.vh.content.CommandsManager;
import com.belsato.vh.content.ConfigManager;
import com.belsato.vh.content.SavedCommandResponse;
import com.belsato.vh.content.VirtualHubProvider;
import com.belsato.vh.device.model.ActionResult;
import com.belsato.vh.device.model.DeviceData;
import com.belsato.vh.device.model.Message2;
import com.belsato.vh.device.model.MessageType2;
import com.belsato.vh.host.HubHost;
import com.belsato.vh.service.ActivationService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The hub side of the BLE tests: a hub registered with the server stand-in and activated by its
 * configuration, which starts the BLE service as on a device.
 */
public final class BleHub {

    public final Application app = RuntimeEnvironment.getApplication();
    public final HubHost host;
    private HubServer server;

    public BleHub() {
        // Leftovers of an earlier test in the same sandbox.
        BleService.sStarted = false;
        BleService.bluetoothAdapter = null;
        BleService.deviceStates.clear();
        ReflectionHelpers.setStaticField(ActivationService.class, "hubActive", false);
        ReflectionHelpers.setStaticField(ActivationService.class, "hubStopped", false);
        host = new HubHost(app);
    }

    /**
     * The parent app registers the hub with the server stand-in, whose configuration (activation
     * window, this BLE sensor) activates it; ActivationService then starts the BLE service.
     */
    public void configure(int sensorId, String address, String deviceClassName) {
        host.input().setProperty("hub.server.sensors", sensorId + "|" + address + "|" + deviceClassName + "|BLUETOOTHLE");
        // no further server sessions while the clock runs
        host.input().setProperty("hub.server.pollInterval", "864000");
        host.input().setProperty("hub.server.appPollInterval", "864000");
        try {
            server = new HubServer();
            server.attach(host);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        for (int i = 0; i < 50 && !new ConfigManager(app).isHubInitialized(); i++) {
            host.settle();
        }
        host.settle();
    }

    /** Runs the hub (activated, with the BLE service started) for the given device time. */
    public void startAndRun(long ms) {
        run(ms);
    }

    /**
     * Runs the hub for the given device time in steps of 5 s, each settled in real time, so a GATT
     * session (on real threads) ends before the hub's timeouts fall due.
     */
    public void run(long ms) {
        for (long t = 0; t < ms; t += 5000) {
            host.run(Math.min(5000, ms - t));
        }
    }

    /** Ends the hub's services and the server stand-in. */
    public void close() {
        host.shutdown();
        if (server != null) {
            try {
                server.close();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Sensor ids of the readings uploaded to the server (one per blob), then of those still stored. */
    public List<Long> readings() {
        host.settle();
        List<Long> ids = new ArrayList<>();
        synchronized (server.received) {
            for (Object o : server.received) {
                if (o instanceof Message2 && ((Message2) o).getMessageType() == MessageType2.DATA_UPLOAD) {
                    for (Object data : ((Message2) o).getDataUpload().getDeviceDatas()) {
                        for (Object blob : ((DeviceData) data).getBlobs()) {
                            ids.add(((DeviceData) data).getSensorId());
                        }
                    }
                }
            }
        }
        try (Cursor c = app.getContentResolver().query(VirtualHubProvider.getReadingsUri(app), null, null, null, null)) {
            while (c.moveToNext()) {
                ids.add(c.getLong(c.getColumnIndexOrThrow("sensorId")));
            }
        }
        return ids;
    }

    /** Results of the command responses sent to the server, then of those still stored. */
    public List<ActionResult> commandResults(long sensorId) {
        host.settle();
        List<ActionResult> results = new ArrayList<>();
        synchronized (server.received) {
            for (Object o : server.received) {
                if (o instanceof Message2 && ((Message2) o).getMessageType() == MessageType2.COMMAND_RESPONSE) {
                    results.add(((Message2) o).getCommandResponse().getResponseType());
                }
            }
        }
        for (Object response : new CommandsManager(app).getCommandResponsesForSensor(sensorId)) {
            results.add(((SavedCommandResponse) response).getResponse().getResponseType());
        }
        return results;
    }
}
