/*
 * Uploads pending diagnostic requests from the diagnostics content provider and updates their rows
 * as each delivery finishes. uploadPendingEvents reads the rows to send: status-3 rows with the
 * real-time critical severity by id, then one row per critical summary type not yet recorded in
 * preferences. uploadEvent loads a single row, sets it to status 4 and records its type, and
 * uploadRequest sends it as a log upload or an alert. The sender then reports back through
 * onFinished, which deletes the row on delivery or resets it to status 3. The two static mappers
 * are shared with HealthInfoUploader's alert summaries.
 */
package com.belsato.vh.messaging;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.belsato.vh.content.VirtualHubPreferences;
import com.belsato.vh.content.diagnostics.DiagnosticEventType;
import com.belsato.vh.content.diagnostics.DiagnosticRequestProvider;
import com.belsato.vh.content.diagnostics.Severity;
import com.belsato.vh.codec.EventAdapter;
import com.belsato.vh.codec.EventRequestCodec;
import com.belsato.vh.device.model.Alert;
import com.belsato.vh.device.model.Compression;
import com.belsato.vh.device.model.ErrorCode;
import com.belsato.vh.device.model.LogUpload;
import com.belsato.vh.codec2.ReflectiveLogger;
import com.belsato.vh.codec2.TimeOffset;
import com.belsato.vh.diagnostics.request.DiagnosticRequest;
import com.belsato.vh.diagnostics.request.ExtendedDiagnosticRequest;
import com.belsato.vh.service.NetworkService;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Each sender created in uploadRequest registers this instance as its listener, so every delivery
 * outcome comes back to this instance's onFinished.
 */
public final class DiagnosticEventUploader implements NetworkTask.TaskListener {
    private final static String TAG = "DiagnosticEventUploader";

    /**
     * Maps a stored event type to the report's ErrorCode through the enum's numeric code; it never
     * returns null.
     */
    public static ErrorCode toReportAlertType(DiagnosticEventType alertType) {
        // NOTE: the code mappings are implemented on the DiagnosticEventType enum.
        ErrorCode errorCode = ErrorCode.fromCode(alertType.getCode());
        // fromCode gives null for a code with no ErrorCode, so the value is reported as OTHER and
        // logged rather than dropped.
        if (errorCode == null) {
            // Does not correspond to a known code
            errorCode = ErrorCode.OTHER;
            ReflectiveLogger.error(TAG, "Unknown alert type " + alertType + " in the database. Will be reported as " + ErrorCode.OTHER.toString());
        }
        return errorCode;
    }

    /**
     * Only CRITICAL, MAJOR and MINOR have explicit cases; any other constant, such as
     * CRITICAL_RT_REPORT, keeps the MINOR default.
     */
    public static com.belsato.vh.device.model.Severity toReportSeverity(Severity severity) {
        com.belsato.vh.device.model.Severity reportSeverity = com.belsato.vh.device.model.Severity.MINOR;

        // Switching on a null enum throws NullPointerException, so the severity argument must be
        // non-null.
        switch (severity) {
            case CRITICAL: {
                reportSeverity = com.belsato.vh.device.model.Severity.CRITICAL;
                break;
            }
            case MAJOR: {
                reportSeverity = com.belsato.vh.device.model.Severity.MAJOR;
                break;
            }
            case MINOR: {
                reportSeverity = com.belsato.vh.device.model.Severity.MINOR;
                break;
            }
        }

        return reportSeverity;
    }

    /**
     * Synchronized, so two calls on the same instance cannot build and send their batches at the
     * same time. Phase one sends each matching row by its id. Phase two sends at most one row per
     * critical summary type.
     */
    public final synchronized void uploadPendingEvents(final Context context, final NetworkService networkService) {
        ReflectiveLogger.info(TAG, "Checking for diagnostic events to upload..");
        // First, the requests in status 3 with a real-time critical severity
        Severity[] severities = {Severity.CRITICAL_RT_REPORT};
        // The IN clause below is built from enum strings placed directly in the SQL text, while
        // the status value stays a bound argument.
        String[] projection = {"_id", "eventSeverity", "eventType", "requestStatus", "eventDescription", "logEndDateReq",
                "logStartDateReq", "requestCreatedOn"};
        String selection = "(requestStatus=?)";
        String[] selectionArgs = {Integer.toString(3)};
        if (severities.length > 0) {
            StringBuilder builder = new StringBuilder();
            // Each value is quoted, with ", " between values but not after the last one. Two
            // severities A and B give 'A', 'B'.
            for (int i = 0; i < severities.length; i++) {
                builder.append("'");
                builder.append(severities[i].toString());
                builder.append("'");
                if (i < severities.length - 1) {
                    builder.append(", ");
                }
            }
            // With the single severity here, the selection becomes (requestStatus=?) AND
            // eventSeverity IN ('x'), where x is CRITICAL_RT_REPORT.toString().
            selection = selection + " AND eventSeverity IN (" + builder.toString() + ")";
        }
        Cursor requests = context.getContentResolver()
                .query(DiagnosticRequestProvider.ExtendedRequestsUri.uri, projection, selection, selectionArgs, null);
        // The rows are converted into objects before the cursor is closed. Only the request ids
        // from them are used below.
        List<DiagnosticRequest> values = EventAdapter.fromCursor(requests);
        if (requests != null) {
            requests.close();
        }
        if (values != null && values.size() > 0) {
            for (DiagnosticRequest r : values) {
                uploadEvent(context, networkService, r.getRequestId(), null);
            }
        }

        // Now, consider critical summaries that are pending upload
        List<DiagnosticEventType> toUpload = new ArrayList<DiagnosticEventType>();
        String[] summaryProjection = {"_id", "eventType", "eventTotal"};
        // Summary rows are matched on status 3 and the plain CRITICAL severity, not the real-time
        // one from phase one.
        String summarySelection = "(requestStatus=?) AND eventSeverity=?";
        String[] summaryArgs = {Integer.toString(3), Severity.CRITICAL.toString()};
        Cursor summary = context.getContentResolver()
                .query(DiagnosticRequestProvider.SummaryUri.uri, summaryProjection, summarySelection, summaryArgs, null);
        if (summary != null) {
            // An empty cursor skips the loop but is still closed below.
            if (summary.getCount() > 0) {
                // Iterate over the list of pending summaries
                summary.moveToFirst();
                while (!summary.isAfterLast()) {
                    // For each of them, check if the event type has been uploaded already
                    String eventType = summary.getString(summary.getColumnIndex("eventType"));
                    DiagnosticEventType type = null;
                    if (eventType != null) {
                        try {
                            // valueOf throws IllegalArgumentException for a name that no constant
                            // has; the error is caught and logged, and the row is skipped with
                            // type left null.
                            type = DiagnosticEventType.valueOf(eventType);
                        } catch (Exception e) {
                            ReflectiveLogger.error(TAG, "Unrecognized event Type " + eventType);
                        }
                    }
                    if (type != null) {
                        // A type is queued once, even if several summary rows share it, and only
                        // if preferences do not yet hold it. The check uses the raw column string
                        // as the key.
                        if (!VirtualHubPreferences.isEventUploaded(context, eventType) && !toUpload.contains(type)) {
                            toUpload.add(type);
                        }
                    }
                    summary.moveToNext();
                }
            }
            summary.close();
        }

        if (toUpload.size() > 0) {
            for (DiagnosticEventType type : toUpload) {
                // An id of -1 makes uploadEvent search the whole table by type and take the oldest
                // status-3 row.
                uploadEvent(context, networkService, -1, type);
            }
        } else {
            ReflectiveLogger.debug(TAG, "No critical events to upload as of now");
        }
    }

    /**
     * Marks the DiagnosticRequest with database identifier id as sent.
     *
     * @param context    application context
     * @param databaseId DiagnosticRequest id
     * @return {@code true} if the operation succeeded, {@code false} otherwise.
     */
    private static boolean markRequestAsSent(Context context, int databaseId) {
        // Sets requestStatus to 4 on the single row addressed by id. The result is true only when
        // the provider reports exactly one row changed, so 0 rows (a missing id) or more than one
        // both give false.
        ContentValues values = new ContentValues();
        values.put("requestStatus", 4);

        boolean result =
                context.getContentResolver().update(
                        ContentUris.withAppendedId(DiagnosticRequestProvider.RequestsUri.uri, databaseId),
                        values,
                        null /* no where clause */,
                        null /* no arguments */) == 1;
        return result;
    }

    /**
     * Sends one loaded request through a new sender. A null request does nothing, and the sender's
     * outcome arrives later in onFinished.
     */
    private void uploadRequest(Context context,
                               NetworkService service,
                               ExtendedDiagnosticRequest request) {
        if (request != null) {
            // Fill the logs payload
            LogUpload logUpload = new LogUpload();
            logUpload.setChunk(request.getLogSnippet());
            logUpload.setEncodingType(Compression.GZIP);
            // A null event type throws NullPointerException at this switch. The two log-request
            // types go out as a LogUpload message, and every other type goes out as an Alert.
            switch (request.getEventType()) {
                case ALL_LOGS_REQ:
                case TIME_BASED_LOGS_REQ:
                    // Activity logs
                {
                    // The sequence number becomes the message id and the database id is kept, so
                    // onFinished can find the row to delete or reset.
                    final LogUploadRequest reqSender
                            = new LogUploadRequest(context, service, logUpload, request.getSequenceNumber(), request.getRequestId());
                    reqSender.addListener(this);
                    reqSender.send();
                }
                break;

                default:
                    // Alerts
                {
                    if (request.getEventType() != null) {
                        Alert alert = new Alert();
                        alert.setAlertSeverityType(toReportSeverity(request.getSource()));
                        alert.setAlertType(toReportAlertType(request.getEventType()));
                        // The log file name is preferred as the description, and the tag is used
                        // only when the name is null.
                        alert.setDescription(request.getLogFilename() != null
                                ? request.getLogFilename() : request.getTag());
                        alert.setLogUpload(logUpload);

                        TimeOffset time = new TimeOffset();
                        time.setOffset(NetworkService.getGmtOffsetInMinutes());
                        // The stored time is in milliseconds and the report takes seconds, so 5500
                        // ms is sent as 5.
                        time.setTime(request.getRequestTime() / 1000);
                        alert.setTime(time);
                        // nextInt(0xFFFF) returns 0 to 65534, so adding one gives an id from 1 to
                        // 65535 and never 0.
                        alert.setAlertId(new Random().nextInt(0xFFFF) + 1);

                        final AlertSender sender = new AlertSender(context, service, alert, request.getRequestId());
                        sender.addListener(this);
                        sender.send();
                    }
                }
            }
        }
    }


    /**
     * With a positive requestId, queries that single row. Otherwise it queries the whole table
     * filtered by eventType and status 3. Only the first row returned is uploaded.
     */
    private void uploadEvent(Context context,
                             NetworkService service,
                             int requestId,
                             DiagnosticEventType eventType) {
        // Columns read by buildEventLogs; logSnippet supplies the chunk for both the log upload
        // and the alert.
        final String[] COL_PROJECTION = new String[]{
                "_id",
                "eventType",
                "logSnippet",
                "eventUploadMsgId",
                "eventSeverity",
                "requestCreatedOn",
                "requestDescription",
                "eventDescription"
        };

        String cond = null;
        String[] cond_args = null;
        String sort_order = null;
        // Without a type there is no filter or sort, so a positive id selects that one row
        // whatever its status.
        if (eventType != null) {
            cond = "eventType=? AND requestStatus=?";
            cond_args = new String[]{eventType.toString(), Integer.toString(3)};
            // The LIMIT rides on the sort order string, so the provider's query returns only the
            // oldest matching row.
            sort_order = "requestCreatedOn ASC LIMIT 1";
        }
        // Ids of 0 or below address the whole table, so the type filter must narrow the result.
        Uri requestUri = requestId > 0 ? ContentUris.withAppendedId(DiagnosticRequestProvider.ExtendedRequestsUri.uri, requestId) : DiagnosticRequestProvider.ExtendedRequestsUri.uri;
        final Cursor cursor = context.getContentResolver()
                .query(requestUri, COL_PROJECTION, cond, cond_args, sort_order);
        if (cursor != null) {
            // The cursor is fully read into the list before it is closed, so the objects stay
            // valid afterwards.
            List<ExtendedDiagnosticRequest> requests = EventRequestCodec.EventRequestReader.buildEventLogs(cursor);
            cursor.close();
            if (requests != null && requests.size() > 0) {
                ReflectiveLogger.info(TAG, "Uploading event " + requests.get(0).getRequestId());
                // The row is moved to status 4 just before handing it to the sender and the type is
                // recorded right after, whatever the delivery outcome. A failed delivery resets the
                // row to 3 but does not clear the recorded type.
                if (!markRequestAsSent(context, requests.get(0).getRequestId())) {
                    ReflectiveLogger.error(TAG, "Could not update status to 4 for ID " + requests.get(0).getRequestId());
                }
                uploadRequest(context, service, requests.get(0));
                // Mark the summary as uploaded
                VirtualHubPreferences.addEventUploaded(context, requests.get(0).getEventType().toString());
            }
        }
    }

    /**
     * Handles only LogUploadRequest and AlertSender tasks; any other task type falls through and
     * leaves the database untouched.
     */
    @Override
    public final void onFinished(final NetworkTask task) {
        boolean delivered = false;
        int requestId = -1;

        // At most one of the two casts is non-null, and that one decides where the delivered flag
        // and the row id come from.
        LogUploadRequest logUploadRequest = task instanceof LogUploadRequest ? (LogUploadRequest) task : null;
        AlertSender alertSender = task instanceof AlertSender ? (AlertSender) task : null;

        if (logUploadRequest != null || alertSender != null) {
            // Get the delivered status of the activity log or alert
            delivered = logUploadRequest != null ? logUploadRequest.isSucceeded() : alertSender != null ? alertSender.getDelivered() : false;

            // Obtain the id of the event that was sent
            requestId = logUploadRequest != null ? logUploadRequest.getDatabaseId() : alertSender != null ? alertSender.getAlertId() : -1;

            // An undelivered row goes back to status 3, so a later uploadPendingEvents call can
            // select it again. A delivered row is deleted, which removes its snippet. Either way,
            // a count other than one is only logged.
            if (!delivered) {
                // Not sent, update the status to 3
                ContentValues values = new ContentValues();
                values.put("requestStatus", 3);

                if (task.context.getContentResolver().update(
                        ContentUris.withAppendedId(DiagnosticRequestProvider.RequestsUri.uri, requestId),
                        values,
                        null /* no where clause */,
                        null /* no arguments */) != 1) {
                    ReflectiveLogger.error(TAG, "Could not update the status for databaseId " + requestId + " to 3. It will not be retried");
                }
            } else {
                // Delete the log snippet/alert from the database
                if (task.context.getContentResolver().delete(ContentUris.withAppendedId(DiagnosticRequestProvider.RequestsUri.uri, requestId), null /* no where clause */, null /* no arguments */) != 1) {
                    ReflectiveLogger.error(TAG, "Diagnostic request ID " + requestId + " could not be deleted.");
                }
            }
        }
    }
}
