/*
 * Listener that settles diagnostic requests in status 4 once a HealthInfoUploader task finishes.
 */
package com.belsato.vh.messaging;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.belsato.vh.content.VirtualHubPreferences;
import com.belsato.vh.content.diagnostics.DiagnosticRequestProvider;

public final class EventUploadCallback implements NetworkTask.TaskListener {

    @Override
    public void onFinished(NetworkTask task) {
        HealthInfoUploader upload = null;
        if(task instanceof HealthInfoUploader){
            upload = (HealthInfoUploader) task;
        }

        // upload stays null for any other task type, and the method then does nothing.
        if(upload != null){
            // isUploading selects between the two outcomes; both act on every row with
            // requestStatus 4 at once through the selection argument.
            if(!upload.isUploading()){
                // set requests with status 4 back to status 3
                ContentValues status = new ContentValues();
                status.put("requestStatus", Integer.valueOf(3));
                String where = "requestStatus=?";
                String[] whereArgs = new String[]{Integer.toString(4)};

                ContentResolver res = task.context.getContentResolver();
                res.update(DiagnosticRequestProvider.RequestsUri.uri, status, where, whereArgs);
            }else {
                // delete all requests with status 4
                String where = "requestStatus=?";
                String[] whereArgs = new String[]{Integer.toString(4)};

                ContentResolver res = task.context.getContentResolver();
                res.delete(DiagnosticRequestProvider.RequestsUri.uri, where, whereArgs);

                // Cleared only on the delete path, after the rows are removed.
                VirtualHubPreferences.clearEventsUploaded(task.context);
            }
        }
    }
}
