/*
 * Stores and reads sensor commands and their responses through the app's content provider, using
 * the commands and command-responses URIs from VirtualHubProvider. A new command gets the sensor's
 * device class name, looked up from the devices table. Commands are read back per sensor, oldest
 * first, as SavedCommand objects, and are deleted by row _id or all at once by type. Responses are
 * written with a result code and an optional payload and text. They are read back as
 * SavedCommandResponse objects, either for all sensors or for one.
 */
package com.belsato.vh.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.belsato.vh.device.model.ActionResult;
import com.belsato.vh.device.model.ClientType;
import com.belsato.vh.device.model.Command;
import com.belsato.vh.device.model.CommandResponse;
import com.belsato.vh.utility.Logger;

import java.util.LinkedHashSet;

public final class CommandsManager {
    private Context context;

    public CommandsManager(Context context) {
        super();
        this.context = context;
    }

    /**
     * Add a new command to the stored commands
     *
     * @param command
     * @param messageId - ID of original message
     * @param sensorId  - sensor ID
     */
    public final Uri addCommand(byte[] command, int messageId, int sensorId) {
        ContentValues values;
        (values = new ContentValues()).put("command", command);
        values.put("commandType", ClientType.SENSOR.getValue());
        values.put("messageId", messageId);
        values.put("sensorId", sensorId);
        // getCommands reads the class name back, so it is taken from the sensor's device row.
        Cursor device = context.getContentResolver().query(VirtualHubProvider.getDevicesUri(context),
                new String[]{"devices.deviceClassName"}, "sensorId=?", new String[]{Integer.toString(sensorId)}, null);
        // If the sensor has no device row, or the query returns null, the command is still
        // inserted, only without deviceClassName.
        if (device != null) {
            if (device.moveToFirst()) {
                values.put("deviceClassName", device.getString(0));
            }
            device.close();
        }

        Uri commandsUri = VirtualHubProvider.getCommandsUri(context);
        return context.getContentResolver().insert(commandsUri, values);
    }

    public final int deleteCommand(long id) {
        // Deletes one stored command by its row _id, as given by SavedCommand.getId, and returns 0
        // if no row matches.
        String where = "_id=?";
        String[] whereArgs = new String[]{Long.toString(id)};
        Uri commandsUri = VirtualHubProvider.getCommandsUri(this.context);
        int deleted = context.getContentResolver().delete(commandsUri, where, whereArgs);

        Logger.v("CommandsManager", "# of commands deleted " + deleted);
        return deleted;
    }

    /**
     * Delete all sensor commands
     */
    public final int deleteSensorCommands() {
        // Removes every SENSOR-type command for all sensors at once, not for one sensor.
        String where = "commandType=?";
        String[] whereArgs = new String[]{Integer.toString(ClientType.SENSOR.getValue())};
        Uri commandsUri = VirtualHubProvider.getCommandsUri(this.context);
        int deleted = context.getContentResolver().delete(commandsUri, where, whereArgs);

        Logger.v("CommandsManager", "# of commands deleted " + deleted);
        return deleted;
    }

    public final LinkedHashSet getCommands(long sensorId) {
        // Returns only SENSOR-type commands for the sensor, ordered by _id so the oldest stored
        // command comes first, and LinkedHashSet keeps that order. SavedCommand does not override
        // equals, so two rows with equal content are both kept. A null cursor yields an empty set.
        LinkedHashSet commands = new LinkedHashSet();
        String where = "sensorId=? AND commandType=?";
        String[] whereArgs = new String[]{Long.toString(sensorId), Integer.toString(ClientType.SENSOR.getValue())};

        Uri commandsUri = VirtualHubProvider.getCommandsUri(this.context);
        Cursor cursor;
        if ((cursor = context.getContentResolver().query(commandsUri, null, where, whereArgs, "_id ASC")) == null) {
            return commands;
        }

        if (cursor.moveToFirst()) {
            do {
                byte[] cmd = cursor.getBlob(cursor.getColumnIndex("command"));
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                int sId = cursor.getInt(cursor.getColumnIndex("sensorId"));
                int mId = cursor.getInt(cursor.getColumnIndex("messageId"));
                String deviceClassName = cursor.getString(cursor.getColumnIndex("deviceClassName"));
                // commandType is read back from the row, although the where clause already limits
                // it to SENSOR.
                ClientType ct = ClientType.fromValue(cursor.getInt(cursor.getColumnIndex("commandType")));

                Command command = new Command();
                command.setCommand(cmd);
                command.setCommandType(ct);
                command.setSensorId(sId);
                command.setDeviceClassName(deviceClassName);

                // The row _id travels with the command so the caller can later pass it to
                // deleteCommand.
                SavedCommand sCommand = new SavedCommand(command, mId, id);
                commands.add(sCommand);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return commands;
    }

    /**
     * Return all stored command responses
     */
    public final LinkedHashSet getCommandResponses() {
        // Reads every stored response for every sensor, oldest first by _id, and returns an empty
        // set on a null cursor.
        LinkedHashSet responses = new LinkedHashSet();
        Uri commandResponsesUri = VirtualHubProvider.getCommandResponsesUri(this.context);
        Cursor cursor;
        if ((cursor = context.getContentResolver().query(commandResponsesUri, null, null, null, "_id ASC")) == null) {
            return responses;
        }

        if (cursor.moveToFirst()) {
            do {
                SavedCommandResponse response = readCommandResponse(cursor);
                responses.add(response);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return responses;
    }

    /**
     * Add a command response
     *
     * @param type        - indicate reason
     * @param response    - response from the device (optional) if any
     * @param description - optional free form text description
     */
    public final Uri addCommandResponse(ActionResult type, byte[] response, String description, long sensorId, int messageId) {
        ContentValues values;
        (values = new ContentValues()).put("type", type.getCode());
        values.put("messageId", messageId);
        values.put("sensorId", sensorId);
        // response and description are left out of the row when null, rather than written as
        // explicit values.
        if (response != null) {
            values.put("response", response);
        }
        if (description != null) {
            values.put("description", description);
        }

        Uri commandResponsesUri = VirtualHubProvider.getCommandResponsesUri(this.context);
        return context.getContentResolver().insert(commandResponsesUri, values);
    }

    private static SavedCommandResponse readCommandResponse(Cursor cursor) {
        // Builds one SavedCommandResponse from the cursor's current row without moving the cursor,
        // since the caller drives moveToFirst and moveToNext. sensorId is not read, so the
        // returned object does not carry it.
        int code = cursor.getInt(cursor.getColumnIndex("type"));
        byte[] response = cursor.getBlob(cursor.getColumnIndex("response"));
        String desc = cursor.getString(cursor.getColumnIndex("description"));
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        int messageId = cursor.getInt(cursor.getColumnIndex("messageId"));

        CommandResponse cr = new CommandResponse();
        cr.setResponse(response);
        cr.setDescription(desc);
        cr.setResponseType(ActionResult.fromCode(code));

        SavedCommandResponse scr = new SavedCommandResponse(cr, messageId, id);
        return scr;
    }

    /**
     * Return command responses for the specific sensor
     *
     * @param sensorId
     */
    public final LinkedHashSet getCommandResponsesForSensor(long sensorId) {
        // Filters by sensorId alone, with no type filter as getCommands has. Ordered oldest first
        // and empty on a null cursor, as in getCommandResponses.
        LinkedHashSet responses = new LinkedHashSet();
        String where = "sensorId=?";
        String[] whereArgs = new String[]{Long.toString(sensorId)};

        Uri commandResponsesUri = VirtualHubProvider.getCommandResponsesUri(this.context);
        Cursor cursor;
        if ((cursor = context.getContentResolver().query(commandResponsesUri, null, where, whereArgs, "_id ASC")) == null) {
            return responses;
        }

        if (cursor.moveToFirst()) {
            do {
                SavedCommandResponse response = readCommandResponse(cursor);
                responses.add(response);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return responses;
    }
}
