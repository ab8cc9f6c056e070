/*
 * Checks that BroadcastNotifier's static senders put their extras on intents that reach receivers
 * registered with the matching permission, and that a reading too big for an intent is written to
 * shared preferences instead. Each test builds a booted application through ContentHost and
 * registers receivers through listen, so every delivered intent is added to the shared received
 * list. It then calls the senders and idles the main looper, because a registered receiver only
 * runs once the queued broadcast is dispatched on that looper.
 */
package com.belsato.vh.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BroadcastNotifierTest {

    private final Application app = ContentHost.app();
    /**
     * JUnit creates a new instance of the class for each test, so this list starts empty in every
     * test.
     */
    private final List<Intent> received = new ArrayList<Intent>();

    /**
     * Registers a receiver for one action that requires the sender to hold the permission named by
     * the package name plus the suffix, e.g. package "p" and suffix ".X" give "p.X". With a null
     * handler, onReceive runs on the main looper.
     */
    private void listen(String action, String permissionSuffix) {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action), app.getPackageName() + permissionSuffix, null);
    }

    @Test
    public void readingReachesHoldersOfTheReadingsPermission() {
        listen(BroadcastNotifier.ACTION_READING_RECEIVED, BroadcastNotifier.PERMISSION_RECEIVE_READINGS_SUFFIX);
        Uri decodedRow = Uri.parse("content://" + app.getPackageName() + "/decodedReadings/1");
        BroadcastNotifier.broadcastReading(app, "AA", new TimedData(55L, new byte[]{1, 2, 3}), decodedRow);
        // Without this idle the broadcast stays queued and received would still be empty when the
        // assertions run.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        Intent intent = received.get(0);
        assertEquals("AA", intent.getStringExtra(BroadcastNotifier.EXTRA_ADDRESS));
        assertArrayEquals(new byte[]{1, 2, 3}, intent.getByteArrayExtra(BroadcastNotifier.EXTRA_DATA));
        assertEquals(55L, intent.getLongExtra(BroadcastNotifier.EXTRA_TIME, 0));
        // The decoded row Uri travels as a parcelable extra and must come back equal to the one
        // passed in.
        assertEquals(decodedRow, intent.getParcelableExtra(BroadcastNotifier.EXTRA_DECODED_DATA));
    }

    @Test
    public void readingOverTheSizeLimitIsLeftInPreferences() {
        // Only the first and last bytes are set, so the Base64 round trip below checks both ends
        // of the array.
        byte[] big = new byte[270260];
        big[0] = 5;
        big[big.length - 1] = 6;
        // No receiver is registered here, so the intent is read from the shadow's record of sent
        // broadcasts instead of by idling the looper; the decoded Uri may be null.
        BroadcastNotifier.broadcastReading(app, "AA", new TimedData(55L, big), null);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last sent intent must carry no data extra when the bytes go to preferences instead.
        assertNull(sent.get(sent.size() - 1).getByteArrayExtra(BroadcastNotifier.EXTRA_DATA));
        // The bytes are stored Base64-encoded under the key data_receive, so decoding the string
        // must give back the original array.
        String stored = app.getSharedPreferences(BroadcastNotifier.LAST_READING_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString("data_receive", null);
        assertArrayEquals(big, Base64.decode(stored, Base64.DEFAULT));
    }

    @Test
    public void controlEventsReachHoldersOfTheControlPermission() {
        listen(BroadcastNotifier.ACTION_CONNECTION_STATE_CHANGED, BroadcastNotifier.PERMISSION_RECEIVE_CONTROL_EVENTS_SUFFIX);
        listen(BroadcastNotifier.ACTION_ACTIVATION_STATE_CHANGED, BroadcastNotifier.PERMISSION_RECEIVE_CONTROL_EVENTS_SUFFIX);
        listen(BroadcastNotifier.ACTION_SERVER_COMM_STATUS_RECEIVED, BroadcastNotifier.PERMISSION_RECEIVE_CONTROL_EVENTS_SUFFIX);
        // The assertions index received in call order: 0 for connection state, 1 for activation
        // and 2 for server comm status.
        BroadcastNotifier.broadcastConnectionState(app, "AA", BroadcastNotifier.CONNECTED);
        BroadcastNotifier.broadcastActivationState(app, false, new ConfigManager(app));
        BroadcastNotifier.broadcastServerCommStatus(app, true);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, received.size());
        assertEquals(BroadcastNotifier.CONNECTED, received.get(0).getIntExtra(BroadcastNotifier.EXTRA_CONNECTION_STATE, 0));
        // A fresh ConfigManager with no config applied must give an activation start extra of
        // Long.MAX_VALUE / 1000.
        assertEquals(Long.MAX_VALUE / 1000, received.get(1).getLongExtra(BroadcastNotifier.EXTRA_ACTIVATION_STARTS, 0));
        assertEquals(true, received.get(2).getBooleanExtra(BroadcastNotifier.EXTRA_SERVER_COMM_STATUS, false));
    }
}
