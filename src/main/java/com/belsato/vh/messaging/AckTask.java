/*
 * Builds an ACK message that carries the id of a message already received, and hands it to the
 * base task for sending; no listener is assigned, so the outcome goes through the base default
 * listener.
 */
package com.belsato.vh.messaging;

import android.content.Context;

import com.belsato.vh.device.model.Message2;
import com.belsato.vh.device.model.MessageType2;
import com.belsato.vh.service.NetworkService;
import com.belsato.vh.utility.ReadingParser;

public final class AckTask extends NetworkTask {

    private Message2 acknowledgedMessage;

    public AckTask(Message2 message, Context context, NetworkService ns) {
        super(context, ns);
        this.acknowledgedMessage = message;
    }

    @Override
    public final Message2 createMessage(Context context) {
        return ReadingParser.newRequestWithId(MessageType2.ACK, acknowledgedMessage.getId());
    }
}
