package com.belsato.vh.ble;

import static org.junit.Assert.assertEquals;

import com.belsato.host.ble.BloodPressureCuff;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BloodPressureGattClientTest {

    private final BleHub hub = new BleHub();

    @After
    public void stopHub() {
        hub.close();
    }

    @Test
    public void cuffReadingsAreStoredOnePerMeasurement() {
        BloodPressureCuff cuff = new BloodPressureCuff("00:11:22:33:44:55");
        cuff.attach(hub.app);
        cuff.measure(120, 80, 70, Calendar.getInstance());
        cuff.measure(135, 85, 64, Calendar.getInstance());

        hub.configure(7, "00:11:22:33:44:55", "Omron-HEM-9200T_BLE_Server");
        hub.startAndRun(30_000);

        assertEquals(Arrays.asList(7L, 7L), hub.readings());
    }
}
