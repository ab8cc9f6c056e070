/*
 * Wraps one alert as a network task. createMessage builds an ALERT request carrying the alert, and
 * the constructor swaps the inherited listener for one that records the outcome in delivered
 * before passing it to defaultListener. alertId is kept only for callers; it is not put into the
 * message.
 */
package com.belsato.vh.messaging;

import android.content.Context;

import com.belsato.vh.content.DeviceInterface;
import com.belsato.vh.device.model.Alert;
import com.belsato.vh.device.model.Message2;
import com.belsato.vh.device.model.MessageType2;
import com.belsato.vh.service.NetworkService;
import com.belsato.vh.utility.ReadingParser;

public final class AlertSender extends NetworkTask {


    private Alert alert;

    private int alertId;
    /**
     * Starts false and is set on every callback, so it reflects only the most recently reported
     * result.
     */
    private boolean delivered = false;

    public AlertSender(Context context, NetworkService service, Alert alert, int alertId) {
        super(context, service);
        this.alert = alert;
        // record the delivery result before passing it on
        listener = new DeviceInterface() {
            @Override
            public void onSuccess() {
                AlertSender.this.setDelivered(true);
                AlertSender.this.defaultListener.onSuccess();
            }

            @Override
            public void onFailure(int resultCode, String comments) {
                AlertSender.this.setDelivered(false);
                AlertSender.this.defaultListener.onFailure(resultCode, comments);
            }
        };
        this.alertId = alertId;
    }

    @Override
    public Message2 createMessage(Context context) {
        Message2 message = ReadingParser.newRequest(MessageType2.ALERT);
        message.setAlert(this.alert);

        return message;
    }

    public int getAlertId() {
        return alertId;
    }

    public boolean getDelivered() {
        return delivered;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }
}
