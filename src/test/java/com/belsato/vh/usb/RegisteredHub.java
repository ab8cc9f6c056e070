package com.belsato.vh.usb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.belsato.host.server.HubServer;
import com.belsato.host.server.ParentApp;
import com.belsato.vh.content.BroadcastNotifier;
import com.belsato.vh.content.ConfigManager;
import com.belsato.vh.content.DeviceManager;
import com.belsato.vh.device.model.DeviceData;
import com.belsato.vh.device.model.Message2;
import com.belsato.vh.device.model.MessageType2;
import com.belsato.vh.host.HubHost;

import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * A hub run by the host loop and registered with the server stand-in the way the parent app asks
 * for it; the server's config names the given sensors ("id|address|deviceClassName|interfaceType"
 * separated by ';'), so they are registered and the hub is active when this returns.
 */
public final class RegisteredHub implements AutoCloseable {

    public final HubHost host;
    public final HubServer server;

    public RegisteredHub(HubHost host, String sensors, int... sensorIds) throws Exception {
        this(host, sensors, new Properties(), sensorIds);
    }

    /** serverInput: further input for the server stand-in (see HubServer). */
    public RegisteredHub(HubHost host, String sensors, Properties serverInput, int... sensorIds) throws Exception {
        this.host = host;
        Application app = host.app();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        Properties input = new Properties();
        input.putAll(serverInput);
        input.setProperty("hub.server.sensors", sensors);
        server = new HubServer(input);
        server.pointHub(app);
        app.startService(ParentApp.authenticate(app, "app", "code", server.address()));
        waitFor(() -> {
            if (!new ConfigManager(app).isHubActive()) {
                return false;
            }
            for (int id : sensorIds) {
                if (new DeviceManager(app).findBySensorId(id) == null) {
                    return false;
                }
            }
            return true;
        });
    }

    /** The connection states (BroadcastNotifier) the app broadcast for the address, in order. */
    public static java.util.List<Integer> connectionStates(Application app, String address) {
        java.util.List<Integer> states = new java.util.ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (BroadcastNotifier.ACTION_CONNECTION_STATE_CHANGED.equals(i.getAction())
                    && address.equals(i.getStringExtra(BroadcastNotifier.EXTRA_ADDRESS))) {
                states.add(i.getIntExtra(BroadcastNotifier.EXTRA_CONNECTION_STATE, 0));
            }
        }
        return states;
    }

    /** Waits (at most 15 s) for a condition other threads make true, without running the host. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    /** Runs the host loop until done holds (at most 20 s), then checks it. */
    public void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            host.settle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The envelopes of the type the server got. */
    public java.util.List<Message2> received(MessageType2 type) {
        java.util.List<Message2> list = new java.util.ArrayList<>();
        synchronized (server.received) {
            for (Object o : server.received) {
                if (o instanceof Message2 && ((Message2) o).getMessageType() == type) {
                    list.add((Message2) o);
                }
            }
        }
        return list;
    }

    /** How many DATA_UPLOAD envelopes the server got with readings of the sensor. */
    public int uploads(long sensorId) {
        int n = 0;
        synchronized (server.received) {
            for (Object o : server.received) {
                if (o instanceof Message2 && ((Message2) o).getMessageType() == MessageType2.DATA_UPLOAD) {
                    for (Object d : ((Message2) o).getDataUpload().getDeviceDatas()) {
                        if (((DeviceData) d).getSensorId() == sensorId) {
                            n++;
                            break;
                        }
                    }
                }
            }
        }
        return n;
    }

    /** The sensor's device datas (a wrapped key and its readings) in the DATA_UPLOAD envelopes the server got. */
    public java.util.List<DeviceData> uploaded(long sensorId) {
        java.util.List<DeviceData> list = new java.util.ArrayList<>();
        for (Message2 m : received(MessageType2.DATA_UPLOAD)) {
            for (Object d : m.getDataUpload().getDeviceDatas()) {
                if (((DeviceData) d).getSensorId() == sensorId) {
                    list.add((DeviceData) d);
                }
            }
        }
        return list;
    }

    /** Stops the services still running (so their threads end with the test), then the server. */
    @Override
    public void close() throws Exception {
        for (String name : host.runningServices()) {
            host.app().stopService(new Intent().setClassName(host.app(), name));
        }
        host.settle();
        server.close();
    }
}
