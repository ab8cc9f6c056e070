/*
 * Network task whose message is a DEVICE_CONNECT request carrying the DeviceConnect passed to the
 * constructor.
 */
package com.belsato.vh.messaging;

import android.content.Context;

import com.belsato.vh.device.model.DeviceConnect;
import com.belsato.vh.device.model.Message2;
import com.belsato.vh.device.model.MessageType2;
import com.belsato.vh.service.NetworkService;
import com.belsato.vh.utility.ReadingParser;

/**
 * Sends a device connect message.
 */
public final class DeviceConnectMessage extends NetworkTask {

    /**
     * Set once in the constructor and attached unchanged to every message createMessage builds.
     */
    private DeviceConnect request;

    public DeviceConnectMessage(DeviceConnect request, Context context, NetworkService service) {
        super(context, service);
        this.request = request;
    }

    @Override
    public Message2 createMessage(Context context) {
        Message2 message = ReadingParser.newRequest(MessageType2.DEVICE_CONNECT);
        message.setDeviceConnect(request);

        return message;
    }
}
