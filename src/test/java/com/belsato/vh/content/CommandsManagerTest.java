/*
 * Exercises CommandsManager's per-sensor storage of commands and command responses on a booted
 * application. Sensor 9 is added through DeviceManager first, because the saved command is
 * expected to carry that sensor's device class name, which addCommand never receives as an
 * argument. The test then deletes the stored command by id and stores responses for two sensors,
 * checking the per-sensor query against the unfiltered one.
 */
package com.belsato.vh.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.belsato.vh.device.model.ActionResult;
import com.belsato.vh.device.model.Sensor;
import com.belsato.vh.device.model.SensorInterfaceType;
import com.belsato.vh.device.model.TimeSetType;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandsManagerTest {

    private final Application app = ContentHost.app();

    @Test
    public void commandsAndResponsesAreKeptPerSensor() {
        Sensor sensor = new Sensor();
        sensor.setId(9);
        sensor.setAddress("00:00:00:00:00:09");
        sensor.setDeviceClassName("Roche-CCXS_BLE_Server");
        sensor.setSensorInterfaceType(SensorInterfaceType.BLUETOOTHLE);
        sensor.setTimeSetType(TimeSetType.NEVER);
        new DeviceManager(app).addSensor(sensor);

        CommandsManager commands = new CommandsManager(app);
        commands.addCommand(new byte[]{1, 2}, 100, 9);
        commands.addCommand(new byte[]{3}, 100, 9);   // same message id replaces the first
        // This command is stored under sensor 8, so getCommands(9) must leave it out.
        commands.addCommand(new byte[]{4}, 101, 8);
        Set<SavedCommand> saved = commands.getCommands(9);
        assertEquals(1, saved.size());
        SavedCommand command = saved.iterator().next();
        assertArrayEquals(new byte[]{3}, command.getCommand().getCommand());
        assertEquals(100, command.getMessageId());
        assertEquals("Roche-CCXS_BLE_Server", command.getCommand().getDeviceClassName());
        // deleteCommand returns the number of rows removed, here 1 for the single id.
        assertEquals(1, commands.deleteCommand(command.getId()));
        assertEquals(0, commands.getCommands(9).size());

        commands.addCommandResponse(ActionResult.SUCCESS, new byte[]{7}, "done", 9, 100);
        // A failed response with null bytes and a null description is accepted. It belongs to
        // sensor 8, so the per-sensor query for 9 returns one response while the unfiltered
        // getCommandResponses returns both.
        commands.addCommandResponse(ActionResult.FAILED, null, null, 8, 101);
        Set<SavedCommandResponse> responses = commands.getCommandResponsesForSensor(9);
        assertEquals(1, responses.size());
        SavedCommandResponse response = responses.iterator().next();
        assertEquals(ActionResult.SUCCESS, response.getResponse().getResponseType());
        assertEquals("done", response.getResponse().getDescription());
        assertEquals(2, commands.getCommandResponses().size());
    }
}
