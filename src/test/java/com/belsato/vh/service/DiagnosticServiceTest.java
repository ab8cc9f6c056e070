/*
 * Drives the diagnostic service under Robolectric. A test starts it as a hub would, queues a
 * request through DiagnosticService.addDiagnosticRequest and writes stamped log files into the
 * app's files dir. It then polls the request row in DiagnosticRequestProvider until its status
 * reaches 3 and gunzips the logSnippet blob to check which lines were collected. Status 1 is the
 * queued state, asserted right after a request is added. The first test also drains
 * started-service intents to check that a NetworkService start follows the collected log.
 */
package com.belsato.vh.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.belsato.vh.content.diagnostics.DiagnosticEventType;
import com.belsato.vh.content.diagnostics.DiagnosticRequestProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticServiceTest {

    /**
     * The application shared through ContentHost; its content resolver answers the requests URI
     * queried below.
     */
    private final Application app = com.belsato.vh.content.ContentHost.app();

    /** Starts the service the way ActivationService does on a hub that reports its version. */
    private void startService() {
        // start only queues an intent in the shadow application. The loop skips other queued
        // services until it reaches the DiagnosticService intent, and it dereferences every intent
        // it pulls, so that intent must be in the queue.
        DiagnosticService.initialize(app);
        DiagnosticService.start(app);
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!DiagnosticService.class.getName().equals(started.getComponent().getClassName()));
        // The shadow does not run the service by itself, so a built instance is created and given
        // the intent through startCommand with flags 0 and start id 1.
        Robolectric.buildService(DiagnosticService.class, started).create().startCommand(0, 1);
    }

    /**
     * Columns come back in projection order: 0 requestCreatedOn, 1 requestStatus, 2 logSnippet,
     * and callers read them by these indices. The assertion fails the test when no row has the
     * type. The caller closes the cursor, which is left on the first row.
     */
    private Cursor request(DiagnosticEventType type) {
        Cursor c = app.getContentResolver().query(DiagnosticRequestProvider.RequestsUri.uri,
                new String[]{"requestCreatedOn", "requestStatus", "logSnippet"}, "eventType=?",
                new String[]{type.toString()}, null);
        assertTrue(c.moveToFirst());
        return c;
    }

    /** Runs the main looper and the background tasks until the request has its log (status 3). */
    private String collectedLog(DiagnosticEventType type) throws Exception {
        // Runs at most 250 rounds. Each round idles the main looper so posted work runs, sleeps 20
        // ms for background threads, then re-reads the status. It stops early at status 3, and the
        // assertion fails if the limit ran out first.
        int status = 1;
        for (int i = 0; i < 250 && status != 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            Cursor c = request(type);
            status = c.getInt(1);
            c.close();
        }
        assertEquals(3, status);
        // The polling cursors are already closed, so a fresh query reads the finished snippet.
        Cursor ready = request(type);
        byte[] snippet = ready.getBlob(2);
        ready.close();
        return gunzip(snippet);
    }

    /** The text of a gzip'd log snippet, as the server unpacks a LOG_UPLOAD. */
    public static String gunzip(byte[] gzip) throws IOException {
        // Copies in 4096-byte chunks until read returns no bytes. The text is decoded with the
        // platform default charset.
        GZIPInputStream snippet = new GZIPInputStream(new ByteArrayInputStream(gzip));
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = snippet.read(buffer)) > 0; ) {
            text.write(buffer, 0, n);
        }
        return text.toString();
    }

    /** A hub log file as LoggingService names and stamps it, one line a second from the time. */
    public static void writeLog(Context app, String name, long from, String text) throws IOException {
        SimpleDateFormat stamp = new SimpleDateFormat(LoggingService.LOG_TIMESTAMP_FORMAT, Locale.US);
        FileWriter log = new FileWriter(new File(app.getFilesDir(), name));
        for (int i = 0; i <= 60; i++) {
            log.write(stamp.format(new Date(from + i * 1000L)) + " I/Hub: " + text + " " + i + "\n");
        }
        log.close();
    }

    @Test
    public void eventGetsTheHubLogFromItsTimeOnAndIsHandedToTheUploader() throws Exception {
        startService();
        // The row is read back at once for its creation time and to confirm status 1 before any
        // log file exists.
        DiagnosticService.addDiagnosticRequest(app, DiagnosticEventType.ADB_IS_ON, "adb on");
        Cursor queued = request(DiagnosticEventType.ADB_IS_ON);
        long created = queued.getLong(0);
        assertEquals(1, queued.getInt(1));
        queued.close();
        writeLog(app, "VHMessages.log", created - 30000L, "line");

        assertTrue(collectedLog(DiagnosticEventType.ADB_IS_ON).contains("I/Hub: line 30\n"));
        // After the log is ready, up to 50 rounds idle the looper and drain every started-service
        // intent, looking for one naming NetworkService.
        boolean uploadStarted = false;
        for (int i = 0; i < 50 && !uploadStarted; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                uploadStarted |= NetworkService.class.getName().equals(next.getComponent().getClassName());
            }
            Thread.sleep(20);
        }
        assertTrue(uploadStarted);
    }

    @Test
    public void serverLogRequestsGetTheirTimeRangeOrEveryLogFile() throws Exception {
        long old = 1577836800000L;   // 2020-01-01, in the rotated file
        // The rotated file covers the day of old, and the current file starts 86400000 ms (one
        // day) later, so the two files never share a second.
        writeLog(app, "VHMessages-1.log", old, "old");
        writeLog(app, "VHMessages.log", old + 86400000L, "new");
        startService();
        DiagnosticService.addDiagnosticRequest(app, DiagnosticEventType.TIME_BASED_LOGS_REQ, "log request",
                old + 10000L, old + 20000L, 7);
        // Both bounds are -1 here, and the result must hold the first line of the rotated file and
        // the last line of the current one.
        DiagnosticService.addDiagnosticRequest(app, DiagnosticEventType.ALL_LOGS_REQ, "log request", -1L, -1L, 8);

        String range = collectedLog(DiagnosticEventType.TIME_BASED_LOGS_REQ);
        assertTrue(range.contains("I/Hub: old 10\n"));
        assertFalse(range.contains("I/Hub: new"));
        String all = collectedLog(DiagnosticEventType.ALL_LOGS_REQ);
        assertTrue(all.contains("I/Hub: old 0\n") && all.contains("I/Hub: new 60\n"));
    }

    @Test
    public void allLogsRequestGetsALogOfASingleDatedLine() throws Exception {
        // The file holds only this single stamped line, with no neighbours, and the collected text
        // must contain it whole, newline included.
        String line = new SimpleDateFormat(LoggingService.LOG_TIMESTAMP_FORMAT, Locale.US)
                .format(new Date(1577836800000L)) + " I/Hub: only line\n";
        FileWriter log = new FileWriter(new File(app.getFilesDir(), "VHMessages.log"));
        log.write(line);
        log.close();
        startService();
        DiagnosticService.addDiagnosticRequest(app, DiagnosticEventType.ALL_LOGS_REQ, "log request", -1L, -1L, 8);

        assertTrue(collectedLog(DiagnosticEventType.ALL_LOGS_REQ).contains(line));
    }
}
