/*
 * For each request, picks log bytes from the service by event type and writes them into the
 * request row with status 3. When the task ends or is cancelled, the service is told the outcome
 * through notifyLogUpdated. A null result counts as false.
 */
package com.belsato.vh.diagnostic;

import android.content.ContentValues;
import android.os.AsyncTask;

import com.belsato.vh.codec2.ReflectiveLogger;
import com.belsato.vh.content.ConfigManager;
import com.belsato.vh.content.diagnostics.DiagnosticRequestProvider;
import com.belsato.vh.diagnostics.request.DiagnosticRequest;
import com.belsato.vh.service.DiagnosticService;

public class LogCollectTask extends AsyncTask<DiagnosticRequest, Void, Boolean> {

    private static final String tag = LogCollectTask.class.getSimpleName();

    private DiagnosticService service = null;
    private ConfigManager configManager = null;

    public LogCollectTask(DiagnosticService service) {
        this.service = service;
    }

    @Override
    protected void onCancelled(Boolean result) {
        //
        // Even if the task was cancelled midway, the DiagnosticService is still notified.
        //
        if (service != null) {
            service.notifyLogUpdated(result != null? result.booleanValue(): false);
        }
    }

    @Override
    protected void onPostExecute(Boolean updated) {
        if (service != null) {
            service.notifyLogUpdated(updated != null? updated.booleanValue(): false);
        }
    }

    @Override
    protected Boolean doInBackground(DiagnosticRequest... requests) {
        // The cache is refreshed once, before any logs are read.
        service.refreshLogMetadaCache();

        ReflectiveLogger.info(tag, "Collecting logs for " + requests.length + " requests");

        for (DiagnosticRequest request : requests) {

            byte[] logBytes = null;

            // Cancellation is checked only at the top of each request. Rows already written keep
            // status 3, and the rest stay at status 2, where FlushCheckTask finds them again.
            if (isCancelled()) {
                //
                // Only the requests that have been completed will be uploaded to SP
                //
                ReflectiveLogger.info(tag, "Log Loader task cancelled midway. Only the " +
                        "requests that have been completed will be uploaded to SP");
                break;
            }

            // A single ConfigManager is created lazily and reused for later requests.
            if(configManager == null) {
                configManager = new ConfigManager(service);
            }

            // A configured value of 0 falls back to 20480. The int cast below keeps only the low
            // 32 bits of larger values.
            long maxLogSize =  configManager.getMaxLogSize();
            if(maxLogSize == 0) {
                // Default max log size when none is configured
                maxLogSize = 20480;
            }

            ReflectiveLogger.info(tag, "Max Log size is " + maxLogSize);

            // ALL_LOGS_REQ ignores the size limit. TIME_BASED_LOGS_REQ uses the request's start
            // and end dates. Every other type gets a snippet based on the request time.
            switch (request.getEventType()) {
                case ALL_LOGS_REQ: {
                    logBytes = service.getAllLogs();
                }
                break;

                case TIME_BASED_LOGS_REQ:
                    logBytes = service.getLogSnippet(request.getLogStartDate(), request.getLogEndDate(), (int) maxLogSize);
                    break;
                default: {
                    logBytes = service.getLogSnippet(request.getRequestTime(),(int)maxLogSize);
                }
                break;
            }

            // Missing logs become the text "No logs found", in the platform default charset, so
            // the row still gets a snippet and status 3.
            if (logBytes == null) {
                ReflectiveLogger.error(tag, "Could not extract any logs for " + (request != null ? request.getEventType().toString() : "(Invalid request)"));
                String logUnavailableMsg = "No logs found";
                logBytes = logUnavailableMsg.getBytes();
            }


            ContentValues cv = new ContentValues();
            cv.put("requestStatus", 3);
            cv.put("logSnippet",
                    logBytes);

            // The update by _id is expected to touch one row. Any other count is only logged, and
            // the loop moves on.
            if (service.getContentResolver().update(
                    DiagnosticRequestProvider.RequestsUri.uri, cv,
                    "_id=?",
                    new String[]{Integer.toString(request.getRequestId())}) != 1) {
                ReflectiveLogger.error(tag, "This should not happen!! The log update to the " +
                        "diagnostic request id " + request.getRequestId() + " failed!!!");
            }
        }

        // The result is true whenever the loop ends, including after a break or a failed update.
        return true;
    }
}
