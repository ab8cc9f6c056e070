/*
 * Finds requests left at status 2, which were claimed but never given status 3, and passes them to
 * a LogCollectTask. The query runs in doInBackground. The hand-off and the call to
 * service.startDbDataLoader run in onPostExecute, so the service's loader is started only after
 * this check has finished.
 */
package com.belsato.vh.diagnostic;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;

import com.belsato.vh.codec.EventAdapter;
import com.belsato.vh.codec2.ReflectiveLogger;
import com.belsato.vh.content.diagnostics.DiagnosticRequestProvider;
import com.belsato.vh.diagnostics.request.DiagnosticRequest;
import com.belsato.vh.service.DiagnosticService;

import java.util.ArrayList;

public class FlushCheckTask extends AsyncTask<Void, Void, ArrayList<DiagnosticRequest>> {

    private static final String tag = FlushCheckTask.class.getSimpleName();

    private DiagnosticService service = null;

    public FlushCheckTask(DiagnosticService service) {
        this.service = service;
    }


    @Override
    protected void onPostExecute(ArrayList<DiagnosticRequest> diagnosticRequests) {
        //
        // Found pending requests in the database. Now collect their logs
        //
        if(diagnosticRequests.size() > 0) {
            LogCollectTask logsTask = new LogCollectTask(service);
            DiagnosticRequest [] dReqsCompleted  = new DiagnosticRequest[diagnosticRequests.size()];
            dReqsCompleted = diagnosticRequests.toArray(dReqsCompleted);

            // Before Honeycomb, executeOnExecutor does not exist, so plain execute is used there.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                logsTask.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, dReqsCompleted);
            else
                logsTask.execute(dReqsCompleted);

        }
        // This runs whether or not any stale requests were found.
        service.startDbDataLoader();
    }

    @Override
    protected ArrayList<DiagnosticRequest> doInBackground(Void... params) {

        final String [] projection = new String[]
        {
                "_id",
                "requestCreatedOn",
                "eventType",
                "requestStatus",
                "logStartDateReq",
                "logEndDateReq"
        };

        // Status 2 marks rows that DiagnosticRequestLoader claimed but LogCollectTask has not yet
        // finished.
        String selection =  "requestStatus=?";
        String [] selectionArgs= new String [] {Integer.toString(2)};

        ReflectiveLogger.info(tag, "Checking for events to flush..");

        Cursor cursor = service.getContentResolver().query(
                DiagnosticRequestProvider.RequestsUri.uri,
                projection, selection, selectionArgs, null
        );

        ArrayList<DiagnosticRequest> diagnosticRequests =
                EventAdapter.fromCursor(cursor);

        // The cursor is closed only after fromCursor has copied its rows into the list.
        if(cursor != null) {
            cursor.close();
        }
        return diagnosticRequests;
    }

}
