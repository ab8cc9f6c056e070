/*
 * Pairs a Command with its original message ID and its stored row _id. CommandsManager.getCommands
 * fills in the _id, and deleteCommand takes it back to remove the row.
 */
package com.belsato.vh.content;

import com.belsato.vh.device.model.Command;

/**
 * POJO around Command (with ID)
 */
public final class SavedCommand {
    private long id;
    private Command command;
    private int messageId;

    public SavedCommand(Command command, int messageId, long id) {
        super();
        this.command = command;
        this.messageId = messageId;
        this.id = id;
    }

    public final Command getCommand() {
        return command;
    }

    public final int getMessageId() {
        return messageId;
    }

    public final long getId() {
        return id;
    }
}
