/*
 * Network task that answers a received server message with a NACK of the given type, building the
 * reply with newRequestWithId so it reuses the received message's id.
 */
package com.belsato.vh.messaging;

import android.content.Context;

import com.belsato.vh.device.model.Message2;
import com.belsato.vh.device.model.Nack;
import com.belsato.vh.device.model.NackType;
import com.belsato.vh.device.model.MessageType2;
import com.belsato.vh.service.NetworkService;
import com.belsato.vh.utility.ReadingParser;

public final class NackMessage extends NetworkTask {
    
    /**
     * Only its id is read, when createMessage runs.
     */
    private Message2 receivedMessage;
    private NackType nackType;

    public NackMessage(Context context, Message2 message, NackType nackType, NetworkService service) {
        super(context, service);
        this.receivedMessage = message;
        this.nackType = nackType;
    }

    @Override
    public Message2 createMessage(Context context) {
    	
    	Nack nack = new Nack();
    	nack.setType(nackType);
    	
    	Message2 message = ReadingParser.newRequestWithId(MessageType2.NACK, receivedMessage.getId());
    	message.setNack(nack);
    	
        return message;
    }
}
