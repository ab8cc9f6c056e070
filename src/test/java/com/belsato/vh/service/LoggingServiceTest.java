package com.belsato.vh.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoggingServiceTest {

    @Test
    public void logCallIsWrittenToTheLogFileByTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LoggingService.init(app);
        LoggingService.i("HubTag", "hub message one");
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(LoggingService.class, intent).create().handleIntent();

        String[] files = app.fileList();
        assertEquals(1, files.length);
        String text = new String(Files.readAllBytes(new File(app.getFilesDir(), files[0]).toPath()));
        assertTrue(text, text.contains("HubTag") && text.contains("hub message one"));
    }
}
