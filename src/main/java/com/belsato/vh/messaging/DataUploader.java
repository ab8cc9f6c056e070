/*
 * Uploads stored sensor readings one message at a time. uploadReadings collects the sensors with
 * readings, builds DataUploadTask objects for each with buildUploads, then sends them in order,
 * blocking on a fresh latch until onFinished releases it. buildUploads packs a sensor's readings
 * into messages of at most 100 and groups readings that share a key under one DeviceData.
 */
package com.belsato.vh.messaging;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.belsato.vh.device.model.Blob;
import com.belsato.vh.device.model.DataUpload;
import com.belsato.vh.device.model.DeviceData;
import com.belsato.vh.device.model.EncryptionType;
import com.belsato.vh.device.model.PaddingType;
import com.belsato.vh.device.model.SensorState;
import com.belsato.vh.codec2.TimeOffset;
import com.belsato.vh.content.VirtualHubProvider;
import com.belsato.vh.service.NetworkService;
import com.belsato.vh.utility.ConversionUtil;
import com.belsato.vh.utility.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

public final class DataUploader implements NetworkTask.TaskListener {

    /**
     * Replaced before each send and released by onFinished; it is the only link between the
     * sending loop and the task callback.
     */
    private CountDownLatch latch;
    /**
     * Counts messages sent in the current call; only used in log lines.
     */
    private int uploadedCount;

    /**
     * Holds this object's monitor for the whole upload, including every wait, so a second call
     * blocks until the first has finished.
     */
    public synchronized void uploadReadings(Context context, NetworkService service) {
        final List<DataUploadTask> uploads = new ArrayList<DataUploadTask>();
        final LinkedHashSet<Long> sensorIds = getSensorIds(context);

        final List<Long> listIds = new ArrayList<Long>(sensorIds);
        // getSensorIds orders sensors by their newest reading, newest first; reversing puts the
        // sensor whose latest reading is oldest first. E.g. rows B@30, A@20, B@10 give [B, A],
        // then [A, B].
        Collections.reverse(listIds);
        Logger.i("DataUploader", String.format("sensors with readings: %s", listIds));

        // Build upload tasks for each sensor
        for (long sensorId : listIds) {
            ArrayList<DataUploadTask> uploadTaskList = buildUploads(context, service, sensorId);
            if (uploadTaskList != null && uploadTaskList.size() > 0) {
                uploads.addAll(uploadTaskList);
            }
        }

        if (uploads.size() == 0) {
        	return;
        }
        
        uploadedCount = 0;
        try {
            for (DataUploadTask u : uploads) {
            	// The latch is created before the listener is added and send is called, so a
            	// callback that arrives early counts down this task's latch and not the previous
            	// one.
            	latch = new CountDownLatch(1);
                u.addListener(this);
                u.send();
                uploadedCount++;
                Logger.i("DataUploader", String.format("data upload message %d sent", uploadedCount));
                // Waits until onFinished is called for this task before sending the next one.
                latch.await();
                Logger.i("DataUploader", String.format("data upload message %d finished", uploadedCount));
            }
        } catch (InterruptedException e) {
        	Logger.e("DataUploader", "InterruptedException while sending readings", e);
        }
    }

    private static LinkedHashSet<Long> getSensorIds(Context context) {
        final LinkedHashSet<Long> sensorIds = new LinkedHashSet<Long>();
        final String[] projection = {"sensorId"};
        final Uri uri = VirtualHubProvider.getReadingsUri(context);
        // Newest first, so the set's insertion order follows each sensor's latest reading; a null
        // cursor yields an empty set.
        final Cursor cursor = context.getContentResolver().query(uri, projection, null, null, "dateCreated DESC");
        if (cursor == null) {
            return sensorIds;
        }

        while (cursor.moveToNext()) {
            sensorIds.add(cursor.getLong(cursor.getColumnIndex("sensorId")));
        }

        cursor.close();

        return sensorIds;
    }

    /**
     * Returns null only when the query gives no cursor; a sensor with no rows gives an empty list.
     */
    private static ArrayList<DataUploadTask> buildUploads(Context context, NetworkService service, Long sensorId) {
        final Cursor cursor = queryReadings(context, sensorId);
        if (cursor == null) {
            return null;
        }

        Logger.d("DataUploader", String.format("found %d readings for sensor: %d", cursor.getCount(), sensorId));

        // Number of readings per upload message
        final int TOTAL_READING_COUNT = 100;

        int readingCount = 0;
        int uploadCount = 0;
        int ddCount = 0;

        ArrayList<DataUploadTask> uploadTasks = new ArrayList<DataUploadTask>();

        byte[] previousKey = null;
        HashSet<String> tableRowIds = null;
        DeviceData device = null;
        DataUpload upload = null;

        while (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            cursor.getLong(cursor.getColumnIndex("sensorId"));
            long created = cursor.getLong(cursor.getColumnIndex("dateCreated"));
            byte[] data = cursor.getBlob(cursor.getColumnIndex("data"));
            byte[] clearData = cursor.getBlob(cursor.getColumnIndex("dataDecoded"));
            byte[] key = cursor.getBlob(cursor.getColumnIndex("key"));
            byte[] iv = cursor.getBlob(cursor.getColumnIndex("iv"));
            int attempts = cursor.getInt(cursor.getColumnIndex("uploadAttemtps"));
            SensorState state = ConversionUtil.readSensorState(cursor);

            // Readings 0, 100, 200 and so on each start a new message with its own row-id set and
            // a first DeviceData for the current key; e.g. 250 readings give three tasks of 100,
            // 100 and 50. The task is created before upload and tableRowIds receive any reading.
            if ((readingCount % TOTAL_READING_COUNT) == 0) {
                upload = new DataUpload();
                uploadCount++;
                tableRowIds = new HashSet<String>();
                uploadTasks.add(new DataUploadTask(context, service, upload, tableRowIds));

                device = new DeviceData();
                device.setSensorId(sensorId);
                device.setEncryptionKey(key);
                device.setRsaPaddingType(PaddingType.RSA_ECB_OAEPWithSHA_1AndMGF1Padding);
                device.setEncryptionType(EncryptionType.AES128);
                ddCount++;
                upload.addDeviceData(device);
                previousKey = key;
            }

            // Arrays.equals compares key contents and treats two null keys as equal, so only a
            // real key change inside a message adds another DeviceData.
            if (!Arrays.equals(key, previousKey)) {
                // new key, need to start a new set of device data
                Logger.v("DataUploader","Creating new device data set for sensor " + sensorId + " due to new key");

                device = new DeviceData();
                device.setSensorId(sensorId);
                device.setEncryptionKey(key);
                device.setRsaPaddingType(PaddingType.RSA_ECB_OAEPWithSHA_1AndMGF1Padding);
                device.setEncryptionType(EncryptionType.AES128);
                ddCount++;
                upload.addDeviceData(device);
                previousKey = key;
            }

            tableRowIds.add(Long.toString(id));
            
            // Add Reading
            final long readingTime = created / 1000L; // we need it in seconds
            // The zone offset is taken for the current moment, not the reading's time; e.g.
            // 3,600,000 ms becomes 60 minutes.
            final int offset = TimeZone.getDefault().getOffset(new Date().getTime()); 
    		final int offsetMin = offset / 60 / 1000;
    		
    		TimeOffset timeOffset = new TimeOffset();
    		timeOffset.setTime(readingTime);
    		timeOffset.setOffset(offsetMin);
    		
            Blob reading = new Blob();
            reading.setReceiveTime(timeOffset);
            reading.setData(data);
            reading.setId(id);
            reading.setIv(iv);
            reading.setQclJson(clearData);
            device.addBlob(reading);
            // Set on every reading, so a DeviceData ends up with the retry flag and sensor state
            // of its last reading in sort order.
            device.setRetry(attempts > 0);
            device.setSensorState(state);

            readingCount++;
        }

        Logger.i("DataUploader", String.format("sensor=%d #du=%d, #dd=%d", sensorId, uploadCount, ddCount));

        cursor.close();
        return uploadTasks;
    }

    /**
     * Returns a cursor containing readings ordered first by oldest to newest
     * then by key second.
     */
    static Cursor queryReadings(Context context, Long sensorId) {

        final String[] projection = {
                "_id",
                "sensorId",
                "data",
                "key",
                "iv",
                "sensorState",
                "sensorStateTime",
                "dateCreated",
                "uploadAttemtps",
                "dataDecoded"};
        final String selection = "sensorId=?";
        final String[] selectionArgs = {sensorId.toString()};
        final Uri uri = VirtualHubProvider.getReadingsUri(context);
        final String sortOrder = "dateCreated ASC, key ASC";
        return context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
    }

	@Override
	public void onFinished(NetworkTask task) {
		// Releases whichever latch uploadReadings created last, letting it send the next task.
		latch.countDown();
	}
}
