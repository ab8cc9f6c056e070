/*
 * Uploads a batch of readings and updates the local readings table to match the outcome, using the
 * set of row ids the batch was built from. On success those rows are deleted and the pending count
 * is refreshed. On status code 3 the batch is flagged for retry and rescheduled up to three times
 * through the shared NetworkService attempt counter, after which the rows are marked as out of
 * attempts. Any other failure just ends the task. Task listeners are notified whenever the task
 * ends, but not when a retry is scheduled.
 */
package com.belsato.vh.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.belsato.vh.content.DeviceInterface;
import com.belsato.vh.content.VirtualHubProvider;
import com.belsato.vh.device.model.DataUpload;
import com.belsato.vh.device.model.DeviceData;
import com.belsato.vh.device.model.Message2;
import com.belsato.vh.device.model.MessageType2;
import com.belsato.vh.service.NetworkService;
import com.belsato.vh.utility.Logger;
import com.belsato.vh.utility.PersistenceUtil;
import com.belsato.vh.utility.ReadingParser;

import java.util.HashSet;

public final class DataUploadTask extends NetworkTask {

    DataUpload dataUpload;

    /**
     * Holds the ids of the reading rows in this upload; they must be Strings, because they are
     * copied into a String[] as query arguments.
     */
    HashSet readingIds;

    @Override
    public final Message2 createMessage(Context context) {
        Message2 msg = ReadingParser.newRequest(MessageType2.DATA_UPLOAD);
        msg.setDataUpload(dataUpload);
        return msg;
    }

    private final DeviceInterface uploadListener = new DeviceInterface() {

        @Override
        public final void onSuccess() {
            Logger.v("DataUploader", String.format("%s with message id #%d completed successfully",
                message.getMessageType(), message.getId()));

            StringBuffer idBuf = new StringBuffer();
            idBuf.append("_id=?");

            // Builds one placeholder per id: three ids give "_id=? OR _id=? OR _id=?", which
            // matches the three-element argument array below.
            for (int i = 1; i < readingIds.size(); i++) {
                idBuf.append(" OR _id=?");
            }

            String whereClause = idBuf.toString();
            String[] readingIdsArray = new String[readingIds.size()];
            readingIds.toArray(readingIdsArray);

            Uri readingsUri = VirtualHubProvider.getReadingsUri(context);
            int deletedRows = context.getContentResolver().delete(readingsUri, whereClause, readingIdsArray);
            Logger.v("DataUploader", "# of readings deleted: "+deletedRows);

            // Called after the delete, so it runs against the table without the uploaded rows.
            PersistenceUtil.updatePendingReadingsCount(context);

            notifyListeners();
        }

        @Override
        public final void onFailure(int statusCode, String error) {


    		// Only code 3 leads to a retry; any other failure code resets the shared counter and
    		// ends the task.
    		boolean containsBadReadings = statusCode == 3;

    		if (!containsBadReadings) {
                Logger.e("DataUploader", String.format("%s with message id #%d failed (%d)", message.getMessageType(), message.getId(), statusCode));
    			NetworkService.NUMBER_OF_ATTEMPTS = 0;

                notifyListeners();
    		} else {

				// The counter is static and shared by all tasks: starting from 0, failures seen at
				// counts 0, 1 and 2 retry and raise it to 3; the next failure gives up and resets
				// it to 0.
				if (NetworkService.NUMBER_OF_ATTEMPTS < 3) {
                    NetworkService.NUMBER_OF_ATTEMPTS++;
                    Logger.e("DataUploader", String.format("%s with message id #%d failed (%d). retry attempt: (%d)",
                        message.getMessageType(), message.getId(), statusCode, NetworkService.NUMBER_OF_ATTEMPTS));

					// Flags every device entry in the batch as a retry before the service is
					// restarted; task listeners hear nothing on this path.
					for (Object d : dataUpload.getDeviceDatas()) ((DeviceData) d).setRetry(true);
                    scheduleRetry();
                } else {
                    Logger.e("DataUploader", String.format("maximum retries attempt reached for message id #%d , giving up.", message.getId()));
                    NetworkService.NUMBER_OF_ATTEMPTS = 0;

                    // mark the readings as having used up their upload attempts
                    StringBuffer idBuf = new StringBuffer();
                    idBuf.append("_id=?");

                    for (int i = 1; i < readingIds.size(); i++) {
                        idBuf.append(" OR _id=?");
                    }

                    String whereClause = idBuf.toString();
                    String[] readingIdsArray = new String[readingIds.size()];
                    readingIds.toArray(readingIdsArray);

                    // The readings URI gets a notify=false query parameter, and the rows have
                    // their attempt count set to 3 instead of being deleted.
                    Uri readingsUri = VirtualHubProvider.getReadingsUri(context).buildUpon()
                        .appendQueryParameter("notify", "false")
                        .build();

                    ContentValues updates = new ContentValues();
                    //update maxed out attemps without queueing a ContentResolver notification
                    updates.put("uploadAttemtps", 3);

                    int updatedRows = context.getContentResolver().update(readingsUri, updates, whereClause, readingIdsArray);
                    Logger.v("DataUploader", "# of readings updated: "+updatedRows);

                    notifyListeners();
                }
    		}
        }
    };

    public DataUploadTask(Context context, NetworkService networkService, DataUpload uploadData, HashSet readingIds) {
        super(context, networkService);

        this.listener = uploadListener;
        dataUpload = uploadData;
        this.readingIds = readingIds;
    }

    @Override
    protected final void notifyListeners() {
        super.notifyListeners();
    }
}
