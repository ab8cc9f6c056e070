/*
 * Stores a reading with PersistenceUtil.encryptAndSaveReading and reads the row back. It checks
 * that the data column decrypts with the given AES key and the row's IV under
 * AES/CBC/PKCS5Padding, that the wrapped key, raw bytes and sensor id come back as given, and that
 * the pending-readings count is 1. It then saves the reading's label as an unencrypted decoded
 * row.
 */
package com.belsato.vh.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import com.belsato.vh.content.TimedData;
import com.belsato.vh.content.VirtualHubPreferences;
import com.crypto.util.CryptoUtil;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PersistenceUtilTest {

    private final Application app = com.belsato.vh.content.ContentHost.app();

    @Test
    public void readingIsStoredEncryptedWithItsWrappedKeyAndItsDecodedRow() throws Exception {
        SecretKeySpec key = CryptoUtil.AesKeys.createKey();
        byte[] wrappedKey = {9, 8, 7};
        TimedData reading = new TimedData(1234L, "raw reading".getBytes(), "{\"pulse\":61}");

        // Of the remaining arguments, only sensor id 3 is checked, against the sensorId column.
        Uri row = PersistenceUtil.encryptAndSaveReading(app, key, wrappedKey, 3, "AA", reading, null, 1234L, true);
        // Projection order gives index 0 data, 1 key, 2 iv, 3 dataDecoded, 4 sensorId.
        Cursor c = app.getContentResolver().query(row, new String[]{"data", "key", "iv", "dataDecoded", "sensorId"}, null, null, null);
        assertTrue(c.moveToFirst());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is taken from the stored row, so decryption depends on the row keeping its own
        // IV.
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(c.getBlob(2)));
        assertArrayEquals("raw reading".getBytes(), cipher.doFinal(c.getBlob(0)));
        assertArrayEquals(wrappedKey, c.getBlob(1));
        // The dataDecoded column holds the raw reading bytes, not the JSON label.
        assertArrayEquals("raw reading".getBytes(), c.getBlob(3));
        assertEquals(3, c.getInt(4));
        c.close();
        assertEquals(1, VirtualHubPreferences.getPendingReadingsCount(app, -1));

        // The JSON label is stored as plain text in the data column of a separate row, keyed by
        // the same address and timestamp.
        Uri decoded = PersistenceUtil.saveUnencryptedDecodedReading(app, "AA", reading.label, reading.timestamp);
        Cursor d = app.getContentResolver().query(decoded, new String[]{"data", "address"}, null, null, null);
        assertTrue(d.moveToFirst());
        assertEquals("{\"pulse\":61}", d.getString(d.getColumnIndex("data")));
        d.close();
    }
}
