package com.belsato.vh.device.fora;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.belsato.host.classic.ShadowRfcomm;
import com.belsato.host.classic.ForaMeter;
import com.belsato.vh.content.CommandsManager;
import com.belsato.vh.content.ContentHost;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.device.model.ActionResult;
import com.belsato.vh.device.model.CommandResponse;
import com.belsato.vh.device.model.MessageType2;
import com.belsato.vh.host.HubHost;
import com.belsato.vh.usb.RegisteredHub;

import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcomm.class)
public class ForaDiscreteReadingsAdapterTest {

    private final Application app = ContentHost.app();
    private final BluetoothDevice device = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
            .getAdapter().getRemoteDevice("00:12:A1:00:00:04");
    private final int[] newer = {5, 49, 30, 10, 110, 0, 0, 0};
    private final int[] older = {4, 49, 15, 9, 95, 0, 0, 0};

    /**
     * The polling alarm reads the meter and its readings are uploaded; the sensor command the
     * server sent at session start is stored, run on the open link after the reading, and its
     * answer uploaded. (One hub per test class: a registered hub's services keep process-wide
     * state.)
     */
    @Test
    public void pollingReadsAndUploadsAndRunsTheServerCommandOnTheLink() throws Exception {
        ShadowRfcomm.inRange(device.getAddress(), () -> new ForaMeter(newer, older));
        Properties server = new Properties();
        server.setProperty("hub.server.send", "COMMAND");
        server.setProperty("hub.server.command", "SENSOR|2||512400000000A318");
        try (RegisteredHub hub = new RegisteredHub(new HubHost(app), "2|" + device.getAddress() + "|Fora_Generic|BLUETOOTH", server, 2)) {
            hub.waitFor(() -> hub.uploads(2) == 1 && !hub.received(MessageType2.COMMAND_RESPONSE).isEmpty());
            CommandResponse answer = hub.received(MessageType2.COMMAND_RESPONSE).get(0).getCommandResponse();
            assertEquals(ActionResult.SUCCESS, answer.getResponseType());
            assertEquals(0x24, answer.getResponse()[1]);
            assertEquals(0, new CommandsManager(app).getCommands(2).size());
        }
    }

    /** A link that drops mid-sync delivers nothing and leaves the sync state, so the next sync reads all. */
    @Test
    public void droppedSyncDeliversNothingAndTheNextSyncReadsEverything() throws Exception {
        ForaDiscreteReadingsAdapter adapter = new ForaDiscreteReadingsAdapter();
        adapter.setContext(app);
        try (ForaMeter meter = new ForaMeter(newer, older)) {
            meter.dropAfter = 1;
            assertEquals(0, adapter.readData(meter.connectedLink(device), false, false).size());
        }
        try (ForaMeter meter = new ForaMeter(newer, older)) {
            List<TimedData> all = adapter.readData(meter.connectedLink(device), false, false);
            assertEquals(2, all.size());
            assertEquals(16 + 8, all.get(0).data.length);
            assertEquals(110, all.get(0).data[8 + 8 + 2]);
        }
    }
}
