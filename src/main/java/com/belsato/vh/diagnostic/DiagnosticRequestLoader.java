/*
 * Loads the request rows whose status is 1 and, when each load completes, claims every row by
 * setting its status to 2 through the provider. The rows claimed are then passed to a
 * LogCollectTask on the thread pool. The loader is registered as its own completion listener, so
 * every reload repeats this claim-then-collect step.
 */
package com.belsato.vh.diagnostic;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;

import com.belsato.vh.codec.EventAdapter;
import com.belsato.vh.content.diagnostics.DiagnosticRequestProvider;
import com.belsato.vh.diagnostics.request.DiagnosticRequest;
import com.belsato.vh.service.DiagnosticService;
import com.belsato.vh.utility.Logger;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DiagnosticRequestLoader extends CursorLoader
        implements Loader.OnLoadCompleteListener<Cursor> {

    private static final String tag = DiagnosticRequestLoader.class.getSimpleName();

    private static final String [] projection = new String[]
            {
                    "_id",
                    "eventType",
                    "requestCreatedOn",
                    "requestStatus",
                    "logStartDateReq",
                    "logEndDateReq",
            };


    // Only requests with status 1 are loaded
    private static final String [] selectionArgs =
            new String[] {Integer.toString(1)};

    private DiagnosticService service = null;


    /**
     * The selection "requestStatus =?" with argument "1" limits the cursor to waiting requests. No
     * sort order is given.
     */
    public DiagnosticRequestLoader(DiagnosticService service) {
        super(service, DiagnosticRequestProvider.RequestsUri.uri, projection,
                "requestStatus =?" , selectionArgs, null);
        this.service = service;
        // Listener id 1 sends this loader's own results to onLoadComplete below.
        registerListener(1, this);

    }

    @Override
    public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
        List<DiagnosticRequest> requests = EventAdapter.fromCursor(cursor);

        // A null or empty list ends the call, and no task is started.
        if(requests == null || requests.size() <= 0)return;


        ArrayList<DiagnosticRequest> requestsComplete = new ArrayList<DiagnosticRequest>();
        for(DiagnosticRequest request:requests) {
            // The status is checked again per row, even though the query already filters on 1.
            if(request.getStatus() != 1) {
                continue;
            }

            int reqId = request.getRequestId();
            ContentValues cv = new ContentValues();
            cv.put("requestStatus", 2);

            // Each claim must change exactly one row. On any other count the loop stops, and only
            // the requests claimed before that point are collected. With three rows and a failed
            // second update, only the first is collected, and the third keeps status 1.
            if(service.getContentResolver().update(
                    ContentUris.withAppendedId(DiagnosticRequestProvider.RequestsUri.uri, reqId), cv, null, null) == 1)
            {
                requestsComplete.add(request);
            }
            else
            {
                //
                // Couldn't update the status for some reason. Skip processing the rest
                // of the results.
                //
                Logger.e(tag,
                        "Could not update Diagnostic request ID " + request.getRequestId());
                break;
            }

        }

        if(requestsComplete.size() > 0) {
            LogCollectTask logsTask = new LogCollectTask(service);
            DiagnosticRequest[] dReqsCompleted = new DiagnosticRequest[requestsComplete.size()];
            dReqsCompleted = requestsComplete.toArray(dReqsCompleted);
            // executeOnExecutor needs API 11, which is why the class is marked HONEYCOMB.
            logsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dReqsCompleted);
        }

    }

}
