package com.belsato.vh.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belsato.host.ble.BloodPressureCuff;
import com.belsato.vh.content.BroadcastNotifier;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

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

    /**
     * Then the parent app resets the hub while the cuff, gone after its readings, has the hub's
     * background reconnect waiting for it: the BLE service stops and the hub is deactivated.
     */
    @Test
    public void cuffReadingsAreStoredOnePerMeasurementAndAResetStillDeactivates() {
        BloodPressureCuff cuff = new BloodPressureCuff("00:11:22:33:44:55");
        cuff.attach(hub.app);
        cuff.measure(120, 80, 70, Calendar.getInstance());
        cuff.measure(135, 85, 64, Calendar.getInstance());

        hub.configure(7, "00:11:22:33:44:55", "Omron-HEM-9200T_BLE_Server");
        hub.startAndRun(30_000);

        assertEquals(Arrays.asList(7L, 7L), hub.readings());

        // Delivered while the cuff is gone and a reconnect is still pending.
        hub.host.broadcast("RESET_AUTHENTICATION");
        hub.run(5_000);
        List<String> events = hub.host.events();
        assertTrue(events.contains("destroy com.belsato.vh.ble.EnhancedBleService"));
        // lastIndexOf against indexOf: an ActivationService destroy from before the reset does not
        // count.
        assertTrue(events.lastIndexOf("destroy com.belsato.vh.service.ActivationService")
                > events.indexOf("deliver com.belsato.vh.action.RESET_AUTHENTICATION"));
        Intent state = null;
        // Keeps the last activation-state broadcast, since earlier ones reported the hub active.
        for (Intent sent : shadowOf(hub.app).getBroadcastIntents()) {
            if (BroadcastNotifier.ACTION_ACTIVATION_STATE_CHANGED.equals(sent.getAction())) state = sent;
        }
        // The default true makes a missing extra fail too.
        assertFalse(state.getBooleanExtra(BroadcastNotifier.EXTRA_IS_ACTIVE, true));
    }
}
