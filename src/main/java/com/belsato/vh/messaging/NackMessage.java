package com.belsato.vh.messaging;

import android.content.Context;

import com.belsato.vh.device.model.Message2;
import com.belsato.vh.device.model.Nack;
import com.belsato.vh.device.model.NackType;
import com.belsato.vh.device.model.MessageType2;
import com.belsato.vh.service.NetworkService;
import com.belsato.vh.utility.ReadingParser;

/**
 * Replies to a received message with a NACK of the given type.
 */
public final class NackMessage extends NetworkTask {
    
    private Message2 message2;
    private NackType config;

    public NackMessage(Context context, Message2 message, NackType config, NetworkService service) {
        super(context, service);
        this.message2 = message;
        this.config = config;
    }

    @Override
    public Message2 createMessage(Context context) {
    	
    	Nack nack = new Nack();
    	nack.setType(config);
    	
    	// The NACK reuses the received message's id instead of taking a fresh one, which ties it
    	// to the message being rejected.
    	Message2 message = ReadingParser.newRequestWithId(MessageType2.NACK, message2.getId());
    	message.setNack(nack);
    	
        return message;
    }
}
