/*
 * Singleton that builds a DeviceConnect for one sensor id, wraps it in a DeviceConnectMessage and
 * sends it with itself as listener. onFinished only logs when such a message completes; no result
 * is stored.
 */
package com.belsato.vh.messaging;

import android.content.Context;

import com.belsato.vh.device.model.DeviceConnect;
import com.belsato.vh.service.NetworkService;
import com.belsato.vh.utility.Logger;

/**
 * Sends device connect messages for a sensor.
 */
public final class DeviceConnectSender implements NetworkTask.TaskListener {

    private static DeviceConnectSender instance;

    private DeviceConnectSender(){}

    public synchronized static DeviceConnectSender getInstance(){
        if(instance == null){
            instance = new DeviceConnectSender();
        }

        return instance;
    }

    /**
     * A new message is created per call, so repeated calls for the same sensor each send again.
     */
    public synchronized void send(Context context, NetworkService service, long sensorId){
        DeviceConnect connect = new DeviceConnect();
        connect.setSensorId(sensorId);

        DeviceConnectMessage msg = new DeviceConnectMessage(connect, context, service);
        msg.addListener(this);
        msg.send();
    }

    @Override
    public void onFinished(NetworkTask task) {
        if(task instanceof DeviceConnectMessage) {
            Logger.i("DeviceConnectSender", "command response completed for DeviceConnectMessage");
        }
    }
}
