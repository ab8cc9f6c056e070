/*
 * Sends one LogUpload as a LOG_UPLOAD message tagged with a log id, and keeps the diagnostic row
 * id and the delivery outcome. DiagnosticEventUploader.onFinished reads that outcome through
 * isSucceeded and the row id through getDatabaseId.
 */
package com.belsato.vh.messaging;

import android.content.Context;

import com.belsato.vh.device.model.LogUpload;
import com.belsato.vh.device.model.Message2;
import com.belsato.vh.device.model.MessageType2;
import com.belsato.vh.content.DeviceInterface;
import com.belsato.vh.service.NetworkService;
import com.belsato.vh.utility.ReadingParser;

public final class LogUploadRequest extends NetworkTask {
    /**
     * The id placed on the outgoing message; DiagnosticEventUploader passes the request's sequence
     * number here.
     */
    private int logId;
    private LogUpload requestBody;
    /**
     * The row id used after sending to delete the row or reset its status.
     */
    private int databaseId;
    private boolean succeeded = false;

    public LogUploadRequest(Context context,
                            NetworkService service,
                            LogUpload logUpload,
                            int logId,
                            int databaseId) {
        super(context, service);
        this.requestBody = logUpload;
        this.logId = logId;
        // succeeded stays false until onSuccess() is called. onFailure(int, String) sets it back to
        // false. onFinished reads it through isSucceeded().
        this.listener = new DeviceInterface() {
            @Override
            public final void onSuccess() {
                LogUploadRequest.this.setSucceeded(true);
                LogUploadRequest.this.defaultListener.onSuccess();
            }

            @Override
            public final void onFailure(int eventId, String description) {
                LogUploadRequest.this.setSucceeded(false);
                LogUploadRequest.this.defaultListener.onFailure(eventId, description);
            }
        };
        this.databaseId = databaseId;
    }

    @Override
    public final Message2 createMessage(Context context) {
        // newRequestWithId carries logId, unlike the plain newRequest that HealthInfoUploader
        // uses.
        Message2 m = ReadingParser.newRequestWithId(MessageType2.LOG_UPLOAD, this.logId);
        m.setLogUpload(this.requestBody);
        return m;
    }

    public final int getDatabaseId() {
        return this.databaseId;
    }

    public final boolean isSucceeded() {
        return this.succeeded;
    }

    public final void setSucceeded(boolean succeeded) {
        this.succeeded = succeeded;
    }
}
