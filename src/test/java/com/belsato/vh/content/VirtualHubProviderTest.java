/*
 * Drives the content provider only through a ContentResolver, on both authorities the booted
 * application registers: the package name and the package name plus ".diagnostics". One test runs
 * an insert, query, update and delete round trip on each table. The others check the join from
 * device rows to seeded device classes and the one-shot in-memory decoded reading. They also cover
 * streaming a reading's bytes through a pipe and the diagnostic summary and extended views over
 * seeded event types.
 */
package com.belsato.vh.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.belsato.vh.content.diagnostics.DiagnosticRequestProvider;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The provider as the manifest registers it, on both of its authorities. */
@RunWith(RobolectricTestRunner.class)
public class VirtualHubProviderTest {

    private final Application app = ContentHost.app();
    private final ContentResolver resolver = app.getContentResolver();

    private Uri uri(String authority, String path) {
        return Uri.parse("content://" + authority + "/" + path);
    }

    /**
     * Returns the first row's column as a string, or null when nothing matches; null is what the
     * round trip expects after a row is deleted.
     */
    private String one(Uri uri, String column) {
        Cursor c = resolver.query(uri, new String[]{column}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void everyTableInsertsQueriesUpdatesAndDeletesOnItsAuthority() {
        String main = app.getPackageName();
        String diag = main + ".diagnostics";
        // Each row holds an authority, a table path and a column that is written as a string, so
        // every table must accept a text value in that column.
        String[][] tables = {
                {main, "readings", "address"}, {main, "commands", "sensorId"},
                {main, "commandResponses", "description"}, {main, "wifiConfig", "ssid"},
                {main, "buzzerConfig", "enabled"}, {main, "updaterConfig", "update_check_interval"},
                {main, "deviceClasses", "deviceClassName"}, {diag, "diagnosticRequests", "requestDescription"}};
        for (String[] t : tables) {
            ContentValues values = new ContentValues();
            values.put(t[2], "7");
            Uri item = resolver.insert(uri(t[0], t[1]), values);
            // The table path is passed as the assertion message, so a failure names the table it
            // happened on.
            assertEquals(t[1], "7", one(item, t[2]));
            values.put(t[2], "8");
            // update and then delete on the item Uri must each touch exactly one row; after the
            // delete the same query finds nothing.
            assertEquals(t[1], 1, resolver.update(item, values, null, null));
            assertEquals(t[1], "8", one(item, t[2]));
            assertEquals(t[1], 1, resolver.delete(item, null, null));
            assertEquals(t[1], null, one(item, t[2]));
        }
    }

    @Test
    public void deviceRowsJoinTheirSeededClassAlsoByItemUri() {
        ContentValues values = new ContentValues();
        values.put("address", "00:11:22:33:44:55");
        values.put("deviceClassName", "Nonin-9560BT_Slave");
        // Only the address and class name are inserted; the adapter column read back comes from
        // the joined seeded class row, so the item Uri must serve the join as well as the table
        // Uri.
        Uri item = resolver.insert(VirtualHubProvider.getDevicesUri(app), values);
        assertEquals("com.belsato.vh.md.nonin.NoninDiscreteReadingsAdapter", one(item, "deviceAdapter"));

        Cursor classes = resolver.query(VirtualHubProvider.getDeviceClassesUri(app), null, null, null, null);
        // This is the number of seeded device class rows; adding or removing a seeded class
        // changes it.
        assertEquals(47, classes.getCount());
        classes.close();
    }

    @Test
    public void decodedReadingIsKeptInMemoryAndConsumedByItsFirstQuery() {
        ContentValues values = new ContentValues();
        values.put("address", "AA");
        values.put("data", "{\"bpm\":60}");
        values.put("dateCreated", System.currentTimeMillis());
        Uri item = resolver.insert(VirtualHubProvider.getDecodedReadingsUri(app), values);
        // The first query returns the stored JSON text and the second returns nothing, so a
        // decoded reading can be read only once.
        assertEquals("{\"bpm\":60}", one(item, "data"));
        assertEquals(null, one(item, "data"));
    }

    @Test
    public void readingItemIsStreamedThroughAPipe() throws Exception {
        ContentValues values = new ContentValues();
        values.put("address", "AA");
        values.put("data", new byte[] {1, 2, 3});
        // Robolectric's pipe is a file that a read doesn't wait on: the writer runs before the read
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Uri item = resolver.insert(VirtualHubProvider.getReadingsUri(app), values);
        // Opening the item with the readings item MIME type gives a descriptor whose stream must
        // yield the inserted bytes 1, 2, 3; try-with-resources closes the stream.
        try (InputStream in = resolver.openTypedAssetFileDescriptor(item, VirtualHubProvider.MIME_TYPE_READINGS_ITEM, null)
                .createInputStream()) {
            assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
        }
    }

    @Test
    public void diagnosticsJoinSeededEventTypesInSummaryAndExtendedViews() {
        Cursor types = resolver.query(uri(app.getPackageName() + ".diagnostics", "diagnosticEventTypes"), null, null, null, null);
        // This is the number of seeded diagnostic event types the provider returns.
        assertEquals(16, types.getCount());
        types.close();
        // Two identical ADB_IS_ON requests are inserted so that the summary must fold them into a
        // single row with a total of 2.
        for (int i = 0; i < 2; i++) {
            ContentValues values = new ContentValues();
            values.put("eventType", "ADB_IS_ON");
            values.put("requestStatus", 3);
            resolver.insert(DiagnosticRequestProvider.RequestsUri.uri, values);
        }
        Cursor summary = resolver.query(DiagnosticRequestProvider.SummaryUri.uri,
                new String[]{"eventType", "eventSeverity", "eventTotal"}, null, null, null);
        assertTrue(summary.moveToFirst());
        // The severity comes from the seeded event type, since the inserted rows set only the type
        // and status.
        assertEquals("CRITICAL", summary.getString(1));
        assertEquals(2, summary.getInt(2));
        summary.close();

        // The extended view applies a selection with arguments, returns both inserted rows and
        // joins a non-null description onto each.
        Cursor extended = resolver.query(DiagnosticRequestProvider.ExtendedRequestsUri.uri,
                new String[]{"_id", "eventDescription"}, "eventType=?", new String[]{"ADB_IS_ON"}, null);
        assertEquals(2, extended.getCount());
        assertTrue(extended.moveToFirst());
        assertNotNull(extended.getString(1));
        // Appending a row id to the extended view Uri narrows the result to that single row.
        Cursor one = resolver.query(ContentUris.withAppendedId(DiagnosticRequestProvider.ExtendedRequestsUri.uri,
                extended.getLong(0)), null, null, null, null);
        assertEquals(1, one.getCount());
        one.close();
        extended.close();
    }
}
