/*
 * Creates and seeds the SQLite database behind diagnostic events. The event type table holds one
 * row per type with a description and a severity, and each request row names its type. A request
 * row carries a status and, later, the collected log bytes. onCreate builds both tables and then
 * inserts the known types. onUpgrade is empty, so raising the version passed to the constructor
 * changes no tables.
 */
package com.belsato.vh.diagnostic;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belsato.vh.content.diagnostics.DiagnosticEventType;
import com.belsato.vh.content.diagnostics.Severity;
import com.belsato.vh.utility.Logger;

public final class DiagnosticDbHelper extends SQLiteOpenHelper {

    public DiagnosticDbHelper(Context context) {
        // SQLiteOpenHelper compares version 1 with the version stored in the file. onCreate runs
        // only when the file is first created.
        super(context, "diagnostic.db", null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        Logger.v("DiagnosticDbHelper", "creating tables...");

        // The UNIQUE ON CONFLICT REPLACE clause makes a second insert of the same eventType delete
        // the old row and add a new one with a fresh _id, instead of failing. Severity is stored
        // as the enum's toString text.
        db.execSQL("CREATE TABLE diagnosticEventTypes" +
                " (_id" +
                " INTEGER PRIMARY KEY AUTOINCREMENT," +
                "eventType" +
                " TEXT UNIQUE ON CONFLICT REPLACE," +
                "eventDescription" +
                " TEXT," +
                "eventSeverity" +
                " TEXT" +
                ");"
        );

        // In the shown tasks, requestStatus runs 1 (waiting) to 2 (claimed by the loader) to 3
        // (logs stored). logSnippet holds the bytes that LogCollectTask writes. The log start and
        // end columns bound time-based requests.
        db.execSQL("CREATE TABLE diagnosticRequests" +
                " (_id" +
                " INTEGER PRIMARY KEY AUTOINCREMENT," +
                "eventType" +
                " TEXT," +
                "logSnippet" +
                " BLOB," +
                "logStartDateReq" +
                " INTEGER, "+
                "logEndDateReq" +
                " INTEGER, "+
                "requestStatus" +
                " INTEGER, " +
                "requestCreatedOn" +
                " INTEGER, " +
                "eventUploadMsgId" +
                " INTEGER, " +
                "requestDescription" +
                " TEXT, " +
                "FOREIGN KEY(eventType)" +
                " REFERENCES diagnosticEventTypes" +
                "(eventType)" +
                ");"
        );



        //
        // Seed the known event types.
        //
        insertEventType(DiagnosticEventType.FILE_SYSTEM_WRITE_ERROR.toString(),
                "Could not write to Filesystem!", Severity.CRITICAL.toString(), db);

        insertEventType(DiagnosticEventType.CONFIGURED_SENSORS_NOT_PRESENT.toString(),
                "Sensor not present!", Severity.CRITICAL.toString(), db);


        insertEventType(DiagnosticEventType.SIM_SWAP_DETECTED.toString(),
                "Sim swap detected", Severity.CRITICAL.toString(), db);


        insertEventType(DiagnosticEventType.ADB_IS_ON.toString(),
                "ADB On this hub was turned on!", Severity.CRITICAL.toString(), db);


        insertEventType(DiagnosticEventType.CELLULAR_TPUT_DEGRADED.toString(),
                "Cellular throughput level has been degraded as of now!",
                Severity.MINOR.toString(), db);


        insertEventType(DiagnosticEventType.BT_PAIRING_FAILURE.toString(),
                "Could not pair with a sensor!",
                Severity.MAJOR.toString(), db);


        insertEventType(DiagnosticEventType.SENSOR_NOT_SUPPORTED_DA_MISSING.toString(),
                "An unsupported sensor has been configured with the hub!",
                Severity.MAJOR.toString(), db);


        insertEventType(DiagnosticEventType.INVALID_FRAMES_RECEIVED.toString(),
                "Invalid frames from the sensor received",
                Severity.MAJOR.toString(), db);

        insertEventType(DiagnosticEventType.HUB_SOFT_AP_MODE_FAILURE.toString(),
                "Could not turn on AP mode on the hub!",
                Severity.MAJOR.toString(), db);

        insertEventType(
                DiagnosticEventType.SW_CRASH_DETECTED.toString(),
                "One of the hub support applications crashed!",
                Severity.CRITICAL.toString(), db);

        insertEventType(
                DiagnosticEventType.TIME_SET_ON_SENSOR_FAILED.toString(),
                "Could not set time on one of the sensors!",
                Severity.MAJOR.toString(), db);

        insertEventType(
                DiagnosticEventType.HUB_REBOOT_DUE_TO_ERROR.toString(),
                "Hub rebooted due to a unrecoverable error!",
                Severity.MINOR.toString(), db);

        insertEventType(
                DiagnosticEventType.HUB_INACTIVE.toString(),
                "Hub is now inactive!",
                Severity.MAJOR.toString(), db);

        insertEventType(
                DiagnosticEventType.SENSOR_DATA_DECODE_FAILED.toString(),
                "Failed to decode data from one of the sensors!",
                Severity.MINOR.toString(), db);

        // These two types carry CRITICAL_RT_REPORT severity. They are the event types that
        // LogCollectTask matches by name, to fetch all logs or a start-to-end range.
        insertEventType(
                DiagnosticEventType.TIME_BASED_LOGS_REQ.toString(),
                "Time based logs requested from SP",
                Severity.CRITICAL_RT_REPORT.toString(), db);

        insertEventType(
                DiagnosticEventType.ALL_LOGS_REQ.toString(),
                "ALL logs requested from SP",
                Severity.CRITICAL_RT_REPORT.toString(), db);

    }

    /**
     * Left empty: an existing database keeps its tables and seed rows whatever the old and new
     * versions are.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * CONFLICT_REPLACE, together with the column's REPLACE clause, makes re-seeding a type
     * overwrite its description and severity. Android returns the new row id, or -1 on error, and
     * onCreate ignores the result.
     */
    private static long insertEventType(
            String eventType, String eventDescription,
            String severity, SQLiteDatabase db)
    {
        ContentValues cv = new ContentValues();
        cv.put("eventType", eventType);
        cv.put("eventDescription", eventDescription);
        cv.put("eventSeverity", severity);

        return db.insertWithOnConflict("diagnosticEventTypes",
                null, cv, SQLiteDatabase.CONFLICT_REPLACE );
    }
}
