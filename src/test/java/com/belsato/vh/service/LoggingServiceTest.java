/*
 * Exercises LoggingService. A log call queues a start of the intent service, which writes the
 * message into a file in the app's files dir. Repeated 100000-character messages roll files over
 * and leave four files. The reflective codec logger passes an error and its exception to
 * android.util.Log under a prefixed tag.
 */
package com.belsato.vh.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.belsato.vh.codec2.ReflectiveLogger;
import com.belsato.vh.host.HubHost;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggingServiceTest {

    @Test
    public void logCallIsWrittenToTheLogFileByTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LoggingService.init(app);
        LoggingService.i("HubTag", "hub message one");
        // The log call only queues an intent. Building the IntentService and calling handleIntent
        // runs the write on the test thread.
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(LoggingService.class, intent).create().handleIntent();

        String[] files = app.fileList();
        // One log call yields exactly one file.
        assertEquals(1, files.length);
        String text = new String(Files.readAllBytes(new File(app.getFilesDir(), files[0]).toPath()));
        assertTrue(text, text.contains("HubTag") && text.contains("hub message one"));
    }

    @Test
    public void fullLogFilesRollOverAndOnlyTheNewestAreKept() {
        Application app = RuntimeEnvironment.getApplication();
        HubHost host = new HubHost(app);
        LoggingService.init(app);
        // A 100000-character run of 'x', made by replacing the NUL characters of a fresh char
        // array.
        String message = new String(new char[100000]).replace('\0', 'x');
        // 500000 bytes fill a file: every fifth message rolls it over, 25 messages roll four times
        for (int i = 0; i < 25; i++) {
            LoggingService.i("HubTag", message);
        }
        // settle runs the host loop so every queued log intent is handled before the files are
        // counted.
        host.settle();

        assertEquals(4, app.fileList().length);
        for (String name : app.fileList()) {
            long length = new File(app.getFilesDir(), name).length();
            // Each remaining file holds five messages plus their line prefixes, so its size must
            // lie strictly between 500000 and 600000 bytes.
            assertTrue(name + " " + length, length > 5 * 100000 && length < 6 * 100000);
        }
    }

    @Test
    public void codecErrorWithItsExceptionReachesTheLog() {
        ReflectiveLogger.errorWithCause("CodecTag", "codec failed", new IOException("stream ended"));
        // The entry is looked up under the prefixed tag, and exactly one is expected for the error
        // with its cause.
        assertEquals(1, ShadowLog.getLogsForTag("2net CodecTag").size());
    }
}
