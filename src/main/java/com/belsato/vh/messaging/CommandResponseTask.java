/*
 * Sends a stored command response and, once the service reports success, deletes the stored row at
 * the given content URI before notifying task listeners. Failures go to the base default listener,
 * so they follow the same retry rules as other tasks, and the row stays in place until a send
 * succeeds.
 */
package com.belsato.vh.messaging;

import android.content.Context;
import android.net.Uri;

import com.belsato.vh.content.DeviceInterface;
import com.belsato.vh.device.model.CommandResponse;
import com.belsato.vh.device.model.Message2;
import com.belsato.vh.device.model.MessageType2;
import com.belsato.vh.service.NetworkService;
import com.belsato.vh.utility.Logger;
import com.belsato.vh.utility.ReadingParser;

public final class CommandResponseTask extends NetworkTask {

    private CommandResponse command;

    private int responseId;

    private Uri responseUri;

    public CommandResponseTask(Context c, CommandResponse command, int responseId, Uri uri,
            NetworkService ns) {
        super(c, ns);

        this.command = command;
        this.responseId = responseId;
        responseUri = uri;

        // Field initializers run after the base constructor and before this body, so
        // commandListener is already built here; the assignment has to follow super because the
        // base constructor sets listener to null.
        listener = commandListener;
    }

    @Override
    protected final void notifyListeners() {
        super.notifyListeners();
    }

    private final DeviceInterface commandListener = new DeviceInterface() {

        @Override
        public final void onSuccess() {
            int deleted = context.getContentResolver().delete(responseUri, null, null);
            if (deleted > 0) {
                Logger.i(tag, "deleted cmd response: " + responseUri);
            } else {
                Logger.e(tag, "failed to delete cmd response: " + responseUri);
            }

            // Listeners are notified whether or not the delete removed a row.
            notifyListeners();
        }

        @Override
        public final void onFailure(int statusCode, String error) {
            defaultListener.onFailure(statusCode, error);
        }
    };

    @Override
    public final Message2 createMessage(Context context) {
        Message2 response = ReadingParser.newRequestWithId(MessageType2.COMMAND_RESPONSE, responseId);
        response.setCommandResponse(command);
        return response;
    }

    final Uri getResponseUri() {
        return responseUri;
    }
}
