/*
 * Tests the mass-storage reading path. A CardFolder in a temporary dir is mounted by delivering
 * ACTION_MEDIA_MOUNTED for its file URI to the HubHost. Results are read as DATA_UPLOAD counts at
 * a RegisteredHub's server, as connection-state broadcasts, or as reading rows. The card's address
 * comes from the device adapter's matchDevice on that URI, and every sensor config in these tests
 * carries that same address so the hub links the card to sensor 9.
 */
package com.belsato.vh.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.belsato.host.usb.CardFolder;
import com.belsato.host.usb.ServerConfig;
import com.belsato.vh.content.BroadcastNotifier;
import com.belsato.vh.content.ContentHost;
import com.belsato.vh.content.VirtualHubProvider;
import com.belsato.vh.host.HubHost;
import com.belsato.vh.md.resmed.ResMedMassStorageDeviceAdapter;
import com.belsato.vh.service.ActivationService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MassStorageServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = ContentHost.app();
    private HubHost host;
    private CardFolder card;

    @Before
    public void setUp() throws Exception {
        // a new process: an earlier test's activation left the flag set in this sandbox's class
        ReflectionHelpers.setStaticField(ActivationService.class, "hubActive", false);
        host = new HubHost(app);
        // Each test gets a fresh folder from the TemporaryFolder rule, holding one 300-byte file.
        // Tests add files to change the card's content.
        card = new CardFolder(tmp.newFolder("card"), "23151234567_therapy");
        card.addFile("day1.dat", new byte[300]);
    }

    private String cardAddress() {
        // The address sensor configs must carry for this card to be matched.
        return new ResMedMassStorageDeviceAdapter().matchDevice(Uri.fromFile(card.root));
    }

    private void mount() {
        host.deliver(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card.root)));
    }

    /** The connection states broadcast for the card so far. */
    private List<Integer> connectionStates() {
        // Collects every connection-state broadcast so far, in order and for any address. A
        // missing extra is recorded as -1.
        List<Integer> states = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (BroadcastNotifier.ACTION_CONNECTION_STATE_CHANGED.equals(i.getAction())) {
                states.add(i.getIntExtra(BroadcastNotifier.EXTRA_CONNECTION_STATE, -1));
            }
        }
        return states;
    }

    @Test
    public void mountedCardIsUploadedOnceUntilItChangesOrIsRegisteredAgain() throws Exception {
        // The sensor string has the form id|address|deviceClassName|interfaceType. The constructor
        // returns only when sensor 9 is registered and the hub is active.
        try (RegisteredHub hub = new RegisteredHub(host, "9|" + cardAddress() + "|ResMed-MassStorage_Usb|USB", 9)) {
            mount();
            hub.waitFor(() -> hub.uploads(9) == 1);
            // Unmount and remount an unchanged card. After a further second of wall time and a
            // settle, the upload count must still be 1.
            host.deliver(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(card.root)));
            mount();
            Thread.sleep(1000);
            host.settle();
            assertEquals(1, hub.uploads(9));

            // Adding a file changes the card, so the next mount must produce a second upload.
            card.addFile("day2.dat", new byte[400]);
            mount();
            hub.waitFor(() -> hub.uploads(9) == 2);

            // a config without the card forgets what was sent (PathCallback.onPath); once it is
            // registered again the same card is sent in full
            ServerConfig.applyActive(app);
            ServerConfig.applyActive(app, ServerConfig.usbSensor(9, cardAddress(), "ResMed-MassStorage_Usb"));
            host.settle();
            mount();
            hub.waitFor(() -> hub.uploads(9) == 3);
        }
    }

    /** Two files of one name make one archive entry twice: the card is not reported as sent. */
    @Test
    public void cardThatCannotBeArchivedWholeIsNotUploaded() throws Exception {
        card.addFile("a/day2.dat", new byte[10]);
        card.addFile("b/day2.dat", new byte[20]);
        try (RegisteredHub hub = new RegisteredHub(host, "9|" + cardAddress() + "|ResMed-MassStorage_Usb|USB", 9)) {
            mount();
            // Three seconds of wall time give the reader's threads time to try the archive before
            // the zero upload count is checked.
            Thread.sleep(3000);
            host.settle();
            assertEquals(0, hub.uploads(9));
        }
    }

    /** An unregistered hub has no server key to wrap the reading key with: the read ends at once. */
    @Test
    public void mountOnAHubWithoutServerKeyEndsWithoutReading() throws Exception {
        // No RegisteredHub here, only a locally applied config, so the hub has no server key.
        ServerConfig.applyActive(app, ServerConfig.usbSensor(9, cardAddress(), "ResMed-MassStorage_Usb"));
        host.settle();
        mount();
        Thread.sleep(300);
        host.settle();
        // Exactly the states 1 then 2 are broadcast, no reading row is stored, and the service is
        // no longer running.
        assertEquals(List.of(1, 2), connectionStates());
        assertEquals(0, UsbServiceTest.count(app, VirtualHubProvider.getReadingsUri(app)));
        assertFalse(host.runningServices().contains(MassStorageService.class.getName()));
    }

    @Test
    public void inactiveOrStoppedHubDoesNotReadAMountedCard() throws Exception {
        // Seconds since the epoch. Both times passed to apply lie in the past, 7200 s and 3600 s
        // ago, and the test name calls this an inactive hub. The mount must broadcast no
        // connection state.
        long now = System.currentTimeMillis() / 1000;
        ServerConfig.apply(app, now - 7200, now - 3600, ServerConfig.usbSensor(9, cardAddress(), "ResMed-MassStorage_Usb"));
        host.settle();
        mount();
        Thread.sleep(300);
        host.settle();
        assertEquals(List.of(), connectionStates());

        // An active config is applied and then STOP_SERVICES is broadcast, and the mount after
        // that must still broadcast nothing.
        ServerConfig.applyActive(app, ServerConfig.usbSensor(9, cardAddress(), "ResMed-MassStorage_Usb"));
        host.broadcast("STOP_SERVICES");
        mount();
        Thread.sleep(300);
        host.settle();
        assertEquals(List.of(), connectionStates());
    }
}
