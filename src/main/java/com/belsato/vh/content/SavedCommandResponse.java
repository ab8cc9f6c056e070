/*
 * Pairs a CommandResponse with its message ID and stored row _id, as built by CommandsManager from
 * one command-responses row. It keeps no sensor ID.
 */
package com.belsato.vh.content;

import com.belsato.vh.device.model.CommandResponse;

/**
 * POJO around CommandResponse (with ID)
 */
public final class SavedCommandResponse {
    private CommandResponse response;
    private int messageId;
    private long id;

    public SavedCommandResponse(CommandResponse response, int messageId, long id) {
        this.response = response;
        this.messageId = messageId;
        this.id = id;
    }

    public final CommandResponse getResponse() {
        return response;
    }

    public final int getMessageId() {
        return messageId;
    }

    public final long getId() {
        return id;
    }

    @Override
    public final String toString() {
        // Prints the row id, the message ID and the response's own toString.
        return "SavedCommandResponse{" +
                "_id=" + id +
                ", messageId='" + messageId +
                ", response=" + response +
                '}';
    }
}
