package com.belsato.vh.content;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Every driver the seeded device classes name is found by its name, unless the tree has no such
 * class at all. Found, not initialised: drivers whose string tables are empty fail in their static
 * initialiser, which is theirs to report.
 */
@RunWith(RobolectricTestRunner.class)
public class SeededDriverMappingTest {

    @Test
    public void everySeededDriverWithASourceLoads() {
        Application app = ContentHost.app();
        Cursor c = app.getContentResolver().query(VirtualHubProvider.getDeviceClassesUri(app),
                new String[]{"deviceClassName", "deviceAdapter"}, "deviceAdapter IS NOT NULL", null, "_id");
        List<String> unloadable = new ArrayList<String>();
        List<String> withoutSource = new ArrayList<String>();
        while (c.moveToNext()) {
            String driver = c.getString(1);
            if (!new File("src/main/java/" + driver.replace('.', '/') + ".java").exists()) {
                withoutSource.add(c.getString(0));
                continue;
            }
            try {
                Class.forName(driver, false, getClass().getClassLoader());
            } catch (Throwable e) {
                unloadable.add(driver + ": " + e);
            }
        }
        c.close();
        assertEquals("[]", unloadable.toString());
        assertEquals(Arrays.asList("ChoiceMMed-OX200_BLE_Server", "iMPakHealth-DayPak_BLE_Server",
                "JnJ-PingMeter_Usb", "JnJ-PingPump_Usb", "JnJ-AnimasVibe_Usb"), withoutSource);
    }
}
