package com.belsato.vh.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.belsato.vh.content.diagnostics.DiagnosticEventType;
import com.belsato.vh.content.diagnostics.DiagnosticRequestProvider;
import com.belsato.vh.diagnostic.DiagnosticRequestLoader;
import com.belsato.vh.diagnostic.FlushCheckTask;
import com.belsato.vh.diagnostics.logreader.AppLogMetadataReader;
import com.belsato.vh.diagnostics.logreader.LogMetadataReader;
import com.belsato.vh.diagnostics.logreader.MainLogMetadataReader;
import com.belsato.vh.utility.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Queues diagnostic requests in the diagnostics provider (status 1) and, while running, collects
 * the log snippet of each: DiagnosticRequestLoader claims new requests (status 2), FlushCheckTask
 * picks up claimed ones left from an earlier run, and LogCollectTask attaches the logs (status 3),
 * ready for upload.
 */
public class DiagnosticService extends Service {

    private static final String tag = DiagnosticService.class.getSimpleName();

    private DiagnosticRequestLoader loader;
    private LogMetadataReader appLogReader;
    private LogMetadataReader mainLogReader;
    private final ArrayList<LogMetadataEntry> logMetadataCache = new ArrayList<LogMetadataEntry>();

    /** One log file: its name, the span of its time stamps and which reader understands it. */
    public static class LogMetadataEntry {
        public enum LOG_TYPE {APP_ONLY, MAIN}

        private String logFilename;
        private long startDate = -1;
        private long endDate = -1;
        private boolean currentLogFile;
        private LOG_TYPE logType;

        public String getLogFilename() {
            return logFilename;
        }

        public void setLogFilename(String logFilename) {
            this.logFilename = logFilename;
        }

        public long getStartDate() {
            return startDate;
        }

        public void setStartDate(long startDate) {
            this.startDate = startDate;
        }

        public long getEndDate() {
            return endDate;
        }

        public void setEndDate(long endDate) {
            this.endDate = endDate;
        }

        public boolean isCurrentLogFile() {
            return currentLogFile;
        }

        public void setCurrentLogFile(boolean currentLogFile) {
            this.currentLogFile = currentLogFile;
        }

        public LOG_TYPE getLogType() {
            return logType;
        }

        public void setLogType(LOG_TYPE logType) {
            this.logType = logType;
        }
    }

    public static void addDiagnosticRequest(Context context, DiagnosticEventType type, String description) {
        addDiagnosticRequest(context, type, description, -1L, -1L, -1);
    }

    /**
     * Queues a request with status 1. Times are epoch milliseconds, -1 meaning unbounded; the
     * message id is the server's log request it answers, -1 for none.
     */
    public static void addDiagnosticRequest(Context context, DiagnosticEventType type, String description,
                                            long logStartDate, long logEndDate, int uploadMsgId) {
        ContentValues cv = new ContentValues();
        cv.put("eventType", type.toString());
        cv.put("requestStatus", 1);
        cv.put("requestCreatedOn", System.currentTimeMillis());
        cv.put("requestDescription", description);
        cv.put("logStartDateReq", logStartDate);
        cv.put("logEndDateReq", logEndDate);
        cv.put("eventUploadMsgId", uploadMsgId);
        if (context.getContentResolver().insert(DiagnosticRequestProvider.RequestsUri.uri, cv) == null) {
            Logger.e(tag, "Could not queue diagnostic request " + type);
        }
    }

    /**
     * Points the request URIs at this package's diagnostics authority, as the provider does, so
     * requests can be queued on every hub, whether or not the service runs.
     */
    public static void initialize(Context context) {
        DiagnosticRequestProvider.setAuthority(context.getPackageName() + ".diagnostics");
    }

    public static void start(Context context) {
        context.startService(new Intent(context, DiagnosticService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, DiagnosticService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appLogReader = new AppLogMetadataReader(this);
        mainLogReader = new MainLogMetadataReader();
        // Collects requests claimed but not finished earlier, then starts the loader.
        new FlushCheckTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (loader != null) {
            loader.unregisterListener(loader);
            loader.reset();
            loader = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Starts watching for new requests (status 1); the loader reloads when the table changes. */
    public void startDbDataLoader() {
        if (loader == null) {
            loader = new DiagnosticRequestLoader(this);
            loader.startLoading();
        }
    }

    /** Once logs are attached (status 3), the network service uploads the events. */
    public void notifyLogUpdated(boolean updated) {
        Logger.i(tag, updated ? "Diagnostic logs collected, ready for upload" : "No diagnostic logs collected");
        if (updated) {
            NetworkService.uploadDiagnosticEvents(this);
        }
    }

    public synchronized void refreshLogMetadaCache() {
        logMetadataCache.clear();
        logMetadataCache.addAll(appLogReader.getLogMetadataEntries());
        logMetadataCache.addAll(mainLogReader.getLogMetadataEntries());
    }

    /** Every cached log file, gzip'd, one gzip member per kind of log. */
    public synchronized byte[] getAllLogs() {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        try {
            for (LogMetadataEntry.LOG_TYPE type : LogMetadataEntry.LOG_TYPE.values()) {
                ArrayList<String> files = new ArrayList<String>();
                for (LogMetadataEntry entry : logMetadataCache) {
                    if (entry.getLogType() == type) {
                        files.add(entry.getLogFilename());
                    }
                }
                byte[] compressed = readerFor(type).compressLogFiles(files.toArray(new String[0]));
                if (compressed != null) {
                    all.write(compressed);
                }
            }
        } catch (IOException e) {
            Logger.e(tag, "Could not compress the log files", e);
            return null;
        }
        return all.size() > 0 ? all.toByteArray() : null;
    }

    /**
     * At most maxBytes of the log file covering the range's end (now, for a range open at its
     * end), as the readers take the request's end time; all logs for no range.
     */
    public byte[] getLogSnippet(long startDate, long endDate, int maxBytes) {
        if (startDate <= 0 && endDate <= 0) {
            return getAllLogs();
        }
        return getLogSnippet(endDate > 0 ? endDate : System.currentTimeMillis(), maxBytes);
    }

    /** At most maxBytes of the first cached log file covering the time, gzip'd; null if none does. */
    public synchronized byte[] getLogSnippet(long time, int maxBytes) {
        for (LogMetadataEntry entry : logMetadataCache) {
            if (LogMetadataReader.entryCoversTime(entry, time)) {
                try {
                    return readerFor(entry.getLogType()).readLogSnippet(entry.getLogFilename(), time, maxBytes);
                } catch (IOException e) {
                    Logger.e(tag, "Could not read " + entry.getLogFilename(), e);
                }
            }
        }
        return null;
    }

    private LogMetadataReader readerFor(LogMetadataEntry.LOG_TYPE type) {
        return type == LogMetadataEntry.LOG_TYPE.MAIN ? mainLogReader : appLogReader;
    }
}
