/*
 * Exposes the hub's local data through Android's ContentProvider API under two authorities. The
 * package name covers devices, device classes, readings, commands, command responses and three
 * config tables; the package name plus ".diagnostics" covers diagnostic tables in a separate
 * database. onCreate fills the static authorities, hands them to other components, registers every
 * URI pattern with an integer code in one shared UriMatcher, and opens and seeds the hub database.
 * query, insert, bulkInsert, update and delete turn each code into a table through getTableName
 * and into a database through getDatabaseForAuthority, while decodedReadings rows live only in an
 * in-memory map with a one-day lifetime. Change notifications go out at once, or, for URIs
 * carrying batch=true, collect in a pending set that applyBatch sends after its transaction
 * commits.
 */
package com.belsato.vh.content;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.hub.client.HubClient;
import com.belsato.vh.ble.BaseGattClient;
import com.belsato.vh.codec.ConfigCodec;
import com.belsato.vh.content.diagnostics.DiagnosticRequestProvider;
import com.belsato.vh.content.diagnostics.DiagnosticsAuthority;
import com.belsato.vh.diagnostic.DiagnosticDbHelper;
import com.belsato.vh.utility.Logger;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

public class VirtualHubProvider extends ContentProvider {
    /**
     * Static, so every instance of this provider in the process shares one matcher. Each run of
     * onCreate adds its patterns to it, and getTableName, which is static, reads it too, so
     * nothing can be matched before onCreate has run.
     */
    static private UriMatcher uriMatcher;
    /**
     * Filled in onCreate from the package name and null until then. query and
     * getDatabaseForAuthority compare the incoming URI authority against this value and
     * AUTHORITY_DIAGNOSTICS to choose which database to use.
     */
    static public String AUTHORITY;
    static public String AUTHORITY_DIAGNOSTICS;

    /**
     * Codes written into the usbDeviceClass column by insertUsbDeviceClass; the seeded USB entries
     * pass one of these two constants or a literal 0.
     */
    public final static int USB_DEVICE_CLASS_UNKNOWN       = 0x00;
    public final static int USB_DEVICE_CLASS_MASS_STORAGE  = 0x08;

    /**
     * Each constant's code, not its ordinal, is what gets stored in the interfaceType column of
     * deviceClasses. Renumbering a code would leave existing rows pointing at a different
     * constant.
     */
    public enum InterfaceType {
        UNKNOWN(0),
        BLUETOOTH(1),
        USB(2),
        WIFI(3);

        private int code;

        InterfaceType(int code) {
            this.code = code;
        }

        public final int getCode() {
            return code;
        }

        /**
         * Linear scan over the constants: fromCode(2) returns USB, while a code with no constant,
         * such as 7, returns null, so callers must handle null.
         */
        public static InterfaceType fromCode(int code) {
            for (InterfaceType t : InterfaceType.values())
                if (t.getCode() == code)
                    return t;

            return null;
        }
    }

    public static Uri getDevicesUri(Context ctx) {
        String packageName    = ctx.getPackageName();
        Uri contentUri = Uri.parse("content://" + packageName + "/devices");

        return contentUri;
    }

    public static Uri getDeviceClassesUri(Context ctx) {
        String packageName    = ctx.getPackageName();
        Uri contentUri = Uri.parse("content://" + packageName + "/deviceClasses");

        return contentUri;
    }

    public static Uri getReadingsUri(Context ctx) {
        String packageName = ctx.getPackageName();
        Uri contentUri = Uri.parse("content://" + packageName + "/readings");

        return contentUri;
    }

    public static Uri getCommandsUri(Context ctx) {
        String packageName = ctx.getPackageName();
        Uri contentUri = Uri.parse("content://" + packageName + "/commands");

        return contentUri;
    }

    public static Uri getCommandResponsesUri(Context ctx) {
        String packageName = ctx.getPackageName();
        Uri contentUri = Uri.parse("content://" + packageName + "/commandResponses");

        return contentUri;
    }

    /**
     * The decodedReadings path is matched by the provider but never reaches SQLite: inserts go to
     * the in-memory decodedRows map, and query only answers the item form of this URI.
     */
    public static Uri getDecodedReadingsUri(Context ctx) {
        String packageName = ctx.getPackageName();
        Uri contentUri = Uri.parse("content://" + packageName + "/decodedReadings");

        return contentUri;
    }

    /**
     * Database helper class for creating the hub tables.
     */
    final static class VirtualHubDbHelper extends SQLiteOpenHelper {
        /**
         * Tag for Logger calls from the helper, and also used by backfillDeviceTypes.
         */
        static final String TAG = "VirtualHubDbHelper";

        /**
         * The file name and schema version 44 are handed to SQLiteOpenHelper. It calls onCreate
         * for a new file and onUpgrade when the stored version is lower. Raising the number needs
         * a new oldVersion < N block in onUpgrade and the same change in onCreate, so that new and
         * upgraded databases end up with identical tables.
         */
        VirtualHubDbHelper(final Context context) {
            super(context, "vhub.db", null, 44);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onCreate(final SQLiteDatabase db) {
            // Builds the newest schema in one go; fresh installs never run onUpgrade. Device
            // classes are not inserted here: the provider's onCreate seeds them right after the
            // database is opened.
            Logger.v(TAG, "creating tables...");
            // The address column is UNIQUE ON CONFLICT REPLACE. Inserting a device whose address
            // already exists deletes the old row and writes a new one with a new _id, instead of
            // failing.
            db.execSQL(
                    "CREATE TABLE " + TABLE_NAME_DEVICES
                            + " ("
                            + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + COLUMN_NAME_NAME + " TEXT,"
                            + COLUMN_NAME_SENSOR_ID + " INTEGER, "
                            + COLUMN_NAME_DEVICE_MODEL + " TEXT,"
                            + COLUMN_NAME_DEVICE_TYPE + " TEXT,"
                            + COLUMN_NAME_DEVICE_CLASS_NAME + " TEXT,"
                            + COLUMN_NAME_SERIAL_NUMBER + " TEXT,"
                            + COLUMN_NAME_VERIFY_SERIAL_NUM + " INTEGER,"
                            + COLUMN_NAME_ADDRESS + " TEXT UNIQUE ON CONFLICT REPLACE,"
                            + COLUMN_NAME_PIN + " INTEGER,"
                            + COLUMN_NAME_PASSWORD + " TEXT,"
                            + COLUMN_NAME_IS_BONDED + " INTEGER,"
                            + COLUMN_NAME_CHANNEL_NUMBER + " INTEGER,"
                            + COLUMN_NAME_LAST_READING_TIME + " INTEGER,"
                            + COLUMN_NAME_LAST_SEEN_TIME + " INTEGER,"
                            + COLUMN_NAME_LAST_CONNECT_ATTEMPT_TIME + " INTEGER,"
                            + COLUMN_NAME_LAST_SET_DATE_TIME + " INTEGER,"
                            + COLUMN_NAME_TIME_SET_TYPE + " INTEGER,"
                            + COLUMN_NAME_TIME_SET_FREQUENCY + " INTEGER,"
                            + COLUMN_NAME_FILTER_INVALID_FRAMES + " INTEGER,"
                            + COLUMN_NAME_FILTER_INVALID_READINGS + " INTEGER,"
                            + COLUMN_NAME_HEARTBEAT_INTERVAL + " INTEGER,"
                            + COLUMN_NAME_SENSOR_CONFIG + " TEXT,"
                            + COLUMN_NAME_SENSOR_STATE + " TEXT,"
                            + COLUMN_NAME_SENSOR_STATE_TIME + " INTEGER,"
                            + COLUMN_NAME_DATE_CREATED + " INTEGER,"
                            + COLUMN_NAME_LAST_SUCCESSFUL_DISCONNECT_TIME + " INTEGER,"
                            + COLUMN_NAME_LAST_UNSUCCESSFUL_DISCONNECT_TIME + " INTEGER,"
                            + COLUMN_NAME_DECODE_DATA + " INTEGER,"
                            + COLUMN_NAME_UPLOAD_DECODED_DATA + " INTEGER,"
                            + COLUMN_NAME_MODEL_ID + " INTEGER,"
                            + COLUMN_NAME_CUSTOMER_ID + " INTEGER"
                            + ");"
            );

            // deviceClassName is UNIQUE with no conflict clause, so a second insert with an
            // existing name fails and db.insert returns -1. This is why seedDeviceClasses checks
            // hasDeviceClass before each insert.
            db.execSQL(
                    "CREATE TABLE " + TABLE_NAME_DEVICE_CLASSES
                            + " ("
                            + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + COLUMN_NAME_DEVICE_CLASS_NAME + " TEXT UNIQUE,"
                            + COLUMN_NAME_IS_CONTINUA + " INTEGER,"
                            + COLUMN_NAME_IS_BLE + " INTEGER,"

                            + COLUMN_NAME_INTERFACE_TYPE + " INTEGER,"

                            + COLUMN_NAME_USB_DEVICE_CLASS + " INTEGER,"

                            + COLUMN_NAME_UUID_LSBS + " INTEGER,"
                            + COLUMN_NAME_UUID_MSBS + " INTEGER,"
                            + COLUMN_NAME_UUID_STRING + " TEXT,"
                            + COLUMN_NAME_SERVICE_NAME + " TEXT,"
                            + COLUMN_NAME_IS_MASTER + " INTEGER,"
                            + COLUMN_NAME_IS_SLAVE + " INTEGER,"
                            + COLUMN_NAME_IS_ALWAYS_ON + " INTEGER,"
                            + COLUMN_NAME_REQUIRES_DISCOVERY + " INTEGER, "
                            + COLUMN_NAME_REQUIRES_EXPLICIT_BONDING + " INTEGER, "
                            + COLUMN_NAME_IS_INSECURE + " INTEGER,"
                            + COLUMN_NAME_POLL_INTERVAL + " INTEGER,"
                            + COLUMN_NAME_AUTO_CONNECT_COOL_OFF_TIME + " INTEGER,"
                            + COLUMN_NAME_CHANNEL_MODE + " INTEGER,"
                            + COLUMN_NAME_DEVICE_ADAPTER + " TEXT,"
                            + COLUMN_NAME_DATE_CREATED + " INTEGER"
                            + ");"
            );

            // Readings have no unique key, so each insert adds a row. The sensor state columns and
            // uploadAttempts sit beside the data, key and iv blobs.
            db.execSQL(
                    "CREATE TABLE " + TABLE_NAME_READINGS
                            + " ("
                            + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + COLUMN_NAME_SENSOR_ID + " INTEGER, "
                            + COLUMN_NAME_ADDRESS + " TEXT,"
                            + COLUMN_NAME_DATA + " BLOB,"
                            + COLUMN_NAME_KEY + " BLOB,"
                            + COLUMN_NAME_IV + " BLOB,"
                            + COLUMN_NAME_DATE_CREATED + " INTEGER,"
                            + COLUMN_NAME_SENSOR_STATE + " TEXT,"
                            + COLUMN_NAME_SENSOR_STATE_TIME + " INTEGER,"
                            + COLUMN_NAME_UPLOAD_ATTEMPTS + " INTEGER,"
                            + COLUMN_NAME_DATA_DECODED + " BLOB" // decoded data
                            + ");");

            // messageId is UNIQUE ON CONFLICT REPLACE: a command that reuses a messageId replaces
            // the earlier row rather than being rejected.
            db.execSQL(
                    "CREATE TABLE " + TABLE_NAME_COMMANDS
                            + " ("
                            + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + COLUMN_NAME_COMMAND + " BLOB,"
                            + COLUMN_NAME_COMMAND_TYPE + " INTEGER, "
                            + COLUMN_NAME_MESSAGE_ID + " INTEGER UNIQUE ON CONFLICT REPLACE, "
                            + COLUMN_NAME_SENSOR_ID + " INTEGER, "
                            + COLUMN_NAME_DEVICE_CLASS_NAME + " TEXT"
                            + ");");

            // Same replace-on-conflict rule on messageId as for commands, so each message id keeps
            // at most one stored response.
            db.execSQL(
                    "CREATE TABLE " + TABLE_NAME_COMMAND_RESPONSES
                            + " ("
                            + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + COLUMN_NAME_COMMAND_RESPONSE_TYPE + " INTEGER, "
                            + COLUMN_NAME_COMMAND_RESPONSE + " BLOB,"
                            + COLUMN_NAME_COMMAND_RESPONSE_DESC + " TEXT,"
                            + COLUMN_NAME_SENSOR_ID + " INTEGER, "
                            + COLUMN_NAME_MESSAGE_ID + " INTEGER UNIQUE ON CONFLICT REPLACE "
                            + ");");

            // The three config tables are named by string literals rather than constants. The same
            // literals appear in query, getType and getTableName and must be changed together.
            db.execSQL(
                    "CREATE TABLE " + "wifiConfig"
                            + " ("
                            + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + "ssid" + " TEXT, "
                            + "psk" + " TEXT, "
                            + "securityType" + " TEXT "
                            + ");");

            db.execSQL(
                    "CREATE TABLE " + "buzzerConfig"
                            + " ("
                            + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + "enabled" + " INTEGER "
                            + ");");

            db.execSQL(
                    "CREATE TABLE " + "updaterConfig"
                            + " ("
                            + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + "update_check_interval" + " INTEGER "
                            + ");");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // Every block below is guarded by oldVersion < N, so an upgrade runs each step from
            // the stored version onward, in file order. For example, going from 20 to 44 runs
            // steps 21 through 44. Later steps rely on earlier ones: step 27 filters on isBle,
            // added in step 18, and step 33 copies lastSeenTime, added in step 6.
            Logger.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");

            // ALTER TABLE ADD COLUMN leaves every existing row with NULL in the new column unless
            // a later UPDATE in the same step fills it.
            if( oldVersion < 2 )
                db.execSQL("ALTER TABLE " + TABLE_NAME_DEVICE_CLASSES
                        + " ADD COLUMN " + COLUMN_NAME_IS_INSECURE + " INTEGER;");

            if( oldVersion < 3 )
                db.execSQL("ALTER TABLE " + TABLE_NAME_DEVICE_CLASSES
                        + " ADD COLUMN " + COLUMN_NAME_REQUIRES_EXPLICIT_BONDING + " INTEGER;");

            if( oldVersion < 4 )
                db.execSQL("ALTER TABLE " + TABLE_NAME_DEVICES
                        + " ADD COLUMN " + COLUMN_NAME_SENSOR_ID + " INTEGER;");

            if( oldVersion < 5 )
                db.execSQL("ALTER TABLE " + TABLE_NAME_READINGS
                        + " ADD COLUMN " + COLUMN_NAME_SENSOR_ID + " INTEGER;");

            if( oldVersion < 6 )
                db.execSQL("ALTER TABLE " + TABLE_NAME_DEVICES
                        + " ADD COLUMN " + COLUMN_NAME_LAST_SEEN_TIME + " INTEGER;");

            // Creates the commands table with the same layout onCreate uses, for databases that
            // predate it.
            if( oldVersion < 7 )
                db.execSQL(
                        "CREATE TABLE " + TABLE_NAME_COMMANDS
                                + " ("
                                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                                + COLUMN_NAME_COMMAND + " BLOB,"
                                + COLUMN_NAME_COMMAND_TYPE + " INTEGER, "
                                + COLUMN_NAME_MESSAGE_ID + " INTEGER UNIQUE ON CONFLICT REPLACE, "
                                + COLUMN_NAME_SENSOR_ID + " INTEGER, "
                                + COLUMN_NAME_DEVICE_CLASS_NAME + " TEXT"
                                + ");");

            // This first commandResponses layout holds only the response blob and messageId. Steps
            // 10 and 17 add the type, description and sensorId columns, which makes an upgraded
            // table match the one onCreate builds.
            if( oldVersion < 8 )
                db.execSQL(
                        "CREATE TABLE " + TABLE_NAME_COMMAND_RESPONSES
                                + " ("
                                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                                + COLUMN_NAME_COMMAND_RESPONSE + " BLOB,"
                                + COLUMN_NAME_MESSAGE_ID + " INTEGER UNIQUE ON CONFLICT REPLACE "
                                + ");");

            if( oldVersion < 9 )
                db.execSQL("ALTER TABLE " + TABLE_NAME_DEVICES
                        + " ADD COLUMN " + COLUMN_NAME_LAST_CONNECT_ATTEMPT_TIME + " INTEGER;");

            if( oldVersion < 10 ) {
                db.execSQL("ALTER TABLE " + TABLE_NAME_COMMAND_RESPONSES
                        + " ADD COLUMN " + COLUMN_NAME_COMMAND_RESPONSE_TYPE + " INTEGER;");
                db.execSQL("ALTER TABLE " + TABLE_NAME_COMMAND_RESPONSES
                        + " ADD COLUMN " + COLUMN_NAME_COMMAND_RESPONSE_DESC + " TEXT;");
            }

            if( oldVersion < 11 )
                db.execSQL("ALTER TABLE " + TABLE_NAME_READINGS
                        + " ADD COLUMN " + COLUMN_NAME_KEY + " BLOB;");

            if( oldVersion < 12 ) {
                db.execSQL("ALTER TABLE " + TABLE_NAME_DEVICES
                        + " ADD COLUMN " + COLUMN_NAME_TIME_SET_TYPE + " INTEGER;");

                db.execSQL("ALTER TABLE " + TABLE_NAME_DEVICES
                        + " ADD COLUMN " + COLUMN_NAME_TIME_SET_FREQUENCY + " INTEGER;");

                db.execSQL("ALTER TABLE " + TABLE_NAME_DEVICES
                        + " ADD COLUMN " + COLUMN_NAME_LAST_SET_DATE_TIME + " INTEGER;");
            }

            // Step 13 drops deviceClasses and every class stored in it. The recreated table lacks
            // isContinua, isBle, isAlwaysOn, requiresDiscovery, interfaceType, usbDeviceClass and
            // the cool-off column; steps 14, 18, 21, 23, 27 and 31 add them back. Device rows are
            // untouched and keep their class names, and the classes come back through seeding in
            // step 28, step 44 or the provider's onCreate.
            if( oldVersion < 13 ) {
                db.execSQL("DROP TABLE " + TABLE_NAME_DEVICE_CLASSES);

                db.execSQL(
                        "CREATE TABLE " + TABLE_NAME_DEVICE_CLASSES
                                + " ("
                                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                                + COLUMN_NAME_DEVICE_CLASS_NAME + " TEXT UNIQUE,"
                                + COLUMN_NAME_UUID_LSBS + " INTEGER,"
                                + COLUMN_NAME_UUID_MSBS + " INTEGER,"
                                + COLUMN_NAME_UUID_STRING + " TEXT,"
                                + COLUMN_NAME_SERVICE_NAME + " TEXT,"
                                + COLUMN_NAME_IS_MASTER + " INTEGER,"
                                + COLUMN_NAME_IS_SLAVE + " INTEGER,"
                                + COLUMN_NAME_REQUIRES_EXPLICIT_BONDING + " INTEGER, "
                                + COLUMN_NAME_IS_INSECURE + " INTEGER,"
                                + COLUMN_NAME_POLL_INTERVAL + " INTEGER,"
                                + COLUMN_NAME_CHANNEL_MODE + " INTEGER,"
                                + COLUMN_NAME_DEVICE_ADAPTER + " TEXT,"
                                + COLUMN_NAME_DATE_CREATED + " INTEGER"
                                + ");");
            }

            if( oldVersion < 14 )
                db.execSQL("ALTER TABLE " + TABLE_NAME_DEVICE_CLASSES
                        + " ADD COLUMN " + COLUMN_NAME_IS_CONTINUA + " INTEGER;");

            if( oldVersion < 15 ) {
                db.execSQL("ALTER TABLE " + TABLE_NAME_DEVICES
                        + " ADD COLUMN " + COLUMN_NAME_FILTER_INVALID_FRAMES + " INTEGER;");

                db.execSQL("ALTER TABLE " + TABLE_NAME_DEVICES
                        + " ADD COLUMN " + COLUMN_NAME_FILTER_INVALID_READINGS + " INTEGER;");
            }

            if( oldVersion < 16 )
                db.execSQL("ALTER TABLE " + TABLE_NAME_READINGS
                        + " ADD COLUMN " + COLUMN_NAME_UPLOAD_ATTEMPTS + " INTEGER;");

            if( oldVersion < 17 )
                db.execSQL("ALTER TABLE " + TABLE_NAME_COMMAND_RESPONSES
                        + " ADD COLUMN " + COLUMN_NAME_SENSOR_ID + " INTEGER;");

            if( oldVersion < 18 )
                db.execSQL("ALTER TABLE " + TABLE_NAME_DEVICE_CLASSES
                        + " ADD COLUMN " + COLUMN_NAME_IS_BLE + " INTEGER;");

            if( oldVersion < 19 )
                db.execSQL("ALTER TABLE " + TABLE_NAME_READINGS
                        + " ADD COLUMN " + COLUMN_NAME_IV + " BLOB;");

            if( oldVersion < 20 )
                db.execSQL("ALTER TABLE " + TABLE_NAME_DEVICES
                        + " ADD COLUMN " + COLUMN_NAME_SERIAL_NUMBER + " TEXT;");

            // seedDeviceClasses inserts only names that are missing and never updates existing
            // rows. Deleting the BLE classes here is what makes the next seeding write them again
            // with the current arguments, including the new isAlwaysOn value. Step 23 repeats this
            // for requiresDiscovery.
            if( oldVersion < 21 ) {
                db.execSQL("ALTER TABLE " + TABLE_NAME_DEVICE_CLASSES
                        + " ADD COLUMN " + COLUMN_NAME_IS_ALWAYS_ON + " INTEGER;");

                // remove all Bluetooth classes
                db.execSQL("DELETE FROM " + TABLE_NAME_DEVICE_CLASSES + " WHERE " + COLUMN_NAME_IS_BLE + "=1;");
            }

            if( oldVersion < 22 )
                db.execSQL("ALTER TABLE " + TABLE_NAME_DEVICES
                        + " ADD COLUMN " + COLUMN_NAME_HEARTBEAT_INTERVAL + " INTEGER;");

            if( oldVersion < 23 ) {
                db.execSQL("ALTER TABLE " + TABLE_NAME_DEVICE_CLASSES
                        + " ADD COLUMN " + COLUMN_NAME_REQUIRES_DISCOVERY + " INTEGER;");

                // remove all Bluetooth classes
                db.execSQL("DELETE FROM " + TABLE_NAME_DEVICE_CLASSES + " WHERE " + COLUMN_NAME_IS_BLE + "=1;");
            }

            // Deletes one named class so that later seeding re-inserts it with its current
            // argument list; steps 30, 35 and 36 do the same for other names.
            if( oldVersion < 24 ) {
                db.execSQL("DELETE FROM " + TABLE_NAME_DEVICE_CLASSES + " WHERE " + COLUMN_NAME_DEVICE_CLASS_NAME + "=\'A&D_Ci_Generic\'");
            }

            if( oldVersion < 25 )
                db.execSQL("ALTER TABLE " + TABLE_NAME_DEVICES
                        + " ADD COLUMN " + COLUMN_NAME_SENSOR_CONFIG + " TEXT;");

            // The new password column starts as a copy of each device's pin, so upgraded devices
            // keep the same credential value.
            if( oldVersion < 26 ) {
                db.execSQL("ALTER TABLE " + TABLE_NAME_DEVICES
                        + " ADD COLUMN " + COLUMN_NAME_PASSWORD + " TEXT;");

                db.execSQL("UPDATE " + TABLE_NAME_DEVICES
                        + " set " + COLUMN_NAME_PASSWORD + "=" + COLUMN_NAME_PIN + ";");
            }

            // Gives every BLE class a 10000 ms cool-off. This depends on isBle from step 18;
            // classes with isBle NULL or 0 keep NULL.
            if( oldVersion < 27 ) {
                db.execSQL("ALTER TABLE " + TABLE_NAME_DEVICE_CLASSES
                        + " ADD COLUMN " + COLUMN_NAME_AUTO_CONNECT_COOL_OFF_TIME + " INTEGER;");

                db.execSQL("UPDATE " + TABLE_NAME_DEVICE_CLASSES
                        + " set " + COLUMN_NAME_AUTO_CONNECT_COOL_OFF_TIME + "=10000"
                        + " where " + COLUMN_NAME_IS_BLE + "=1;");
            }

            // Seeding runs inside the upgrade so that classes removed by step 13 or the earlier
            // deletes exist again before the remaining steps update them by name.
            if( oldVersion < 28 )
                seedDeviceClasses(db);

            if( oldVersion < 29 ) {
                db.execSQL("ALTER TABLE " + TABLE_NAME_DEVICES
                        + " ADD COLUMN " + COLUMN_NAME_SENSOR_STATE + " TEXT;");
                db.execSQL("ALTER TABLE " + TABLE_NAME_DEVICES
                        + " ADD COLUMN " + COLUMN_NAME_SENSOR_STATE_TIME + " INTEGER;");
                db.execSQL("ALTER TABLE " + TABLE_NAME_READINGS
                        + " ADD COLUMN " + COLUMN_NAME_SENSOR_STATE + " TEXT;");
                db.execSQL("ALTER TABLE " + TABLE_NAME_READINGS
                        + " ADD COLUMN " + COLUMN_NAME_SENSOR_STATE_TIME + " INTEGER;");
            }

            if( oldVersion < 30 )
                db.execSQL("DELETE FROM " + TABLE_NAME_DEVICE_CLASSES + " WHERE " + COLUMN_NAME_DEVICE_CLASS_NAME + "=\'Fora-IR20_BLE_Server\'");

            // db.update with a null where clause sets interfaceType to the BLUETOOTH code on every
            // class row present at this point. USB classes seeded afterwards get the USB code from
            // insertUsbDeviceClass.
            if( oldVersion < 31 ) {
                db.execSQL("ALTER TABLE " + TABLE_NAME_DEVICES
                        + " ADD COLUMN " + COLUMN_NAME_VERIFY_SERIAL_NUM + " INTEGER;");

                db.execSQL("ALTER TABLE " + TABLE_NAME_DEVICE_CLASSES
                        + " ADD COLUMN " + COLUMN_NAME_INTERFACE_TYPE + " INTEGER;");

                db.execSQL("ALTER TABLE " + TABLE_NAME_DEVICE_CLASSES
                        + " ADD COLUMN " + COLUMN_NAME_USB_DEVICE_CLASS + " INTEGER;");

                // Initialize new column to bluetooth
                ContentValues values = new ContentValues();
                values.put(COLUMN_NAME_INTERFACE_TYPE, InterfaceType.BLUETOOTH.getCode());
                db.update(TABLE_NAME_DEVICE_CLASSES, values, null, null);
            }

            // Gives one named class a 10000 ms cool-off; rows whose name does not match are
            // untouched.
            if( oldVersion < 32 ) {
                // Nonin-3230_BLE_Server gets a 10 second cool-off
                db.execSQL("UPDATE " + TABLE_NAME_DEVICE_CLASSES
                        + " set " + COLUMN_NAME_AUTO_CONNECT_COOL_OFF_TIME + "=10000"
                        + " WHERE " + COLUMN_NAME_DEVICE_CLASS_NAME + "=\'Nonin-3230_BLE_Server\';");
            }

            // The new disconnect-time column is filled from lastSeenTime, so an upgraded device
            // starts with its last-seen time instead of NULL.
            if( oldVersion < 33 ) {
                db.execSQL("ALTER TABLE " + TABLE_NAME_DEVICES
                        + " ADD COLUMN " + COLUMN_NAME_LAST_SUCCESSFUL_DISCONNECT_TIME + " INTEGER;");

                // initialize to the last time we saw this device
                db.execSQL("UPDATE " + TABLE_NAME_DEVICES
                        + " set " + COLUMN_NAME_LAST_SUCCESSFUL_DISCONNECT_TIME + "=" + COLUMN_NAME_LAST_SEEN_TIME + ";");

                // iMPakHealth-DayPak_BLE_Server cool-off follows its poll interval
                db.execSQL("UPDATE " + TABLE_NAME_DEVICE_CLASSES
                        + " set " + COLUMN_NAME_AUTO_CONNECT_COOL_OFF_TIME + "=" + COLUMN_NAME_POLL_INTERVAL
                        + " WHERE " + COLUMN_NAME_DEVICE_CLASS_NAME + "=\'iMPakHealth-DayPak_BLE_Server\';");
            }

            if( oldVersion < 34 ) {
                // WiFi config table added
                db.execSQL(
                        "CREATE TABLE " + "wifiConfig"
                                + " ("
                                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                                + "ssid" + " TEXT, "
                                + "psk" + " TEXT, "
                                + "securityType" + " TEXT "
                                + ");");
            }

            if( oldVersion < 35 ) {
                db.execSQL("DELETE FROM " + TABLE_NAME_DEVICE_CLASSES + " WHERE " + COLUMN_NAME_DEVICE_CLASS_NAME + "=\'ResMed-MassStorage_Usb\'");
            }

            if( oldVersion < 36 ) {
                db.execSQL("DELETE FROM " + TABLE_NAME_DEVICE_CLASSES + " WHERE " + COLUMN_NAME_DEVICE_CLASS_NAME + "=\'Generic-MassStorage_Usb\'");
            }

            // backfillDeviceTypes writes into deviceType, so it must run after the two ALTER
            // statements that add the column.
            if( oldVersion < 37 ) {
                db.execSQL("ALTER TABLE " + TABLE_NAME_DEVICES
                        + " ADD COLUMN " + COLUMN_NAME_DEVICE_MODEL + " TEXT;");

                db.execSQL("ALTER TABLE " + TABLE_NAME_DEVICES
                        + " ADD COLUMN " + COLUMN_NAME_DEVICE_TYPE + " TEXT;");

                // initialize device type from the device name
                backfillDeviceTypes(db);
            }

            if( oldVersion < 38 ) {
                // Buzzer config table added
                db.execSQL(
                        "CREATE TABLE " + "buzzerConfig"
                                + " ("
                                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                                + "enabled" + " INTEGER "
                                + ");");
            }

            if( oldVersion < 39 ) {
                // ChoiceMMed-OX200_BLE_Server gets a 15 second cool-off
                db.execSQL("UPDATE " + TABLE_NAME_DEVICE_CLASSES
                                + " set " + COLUMN_NAME_AUTO_CONNECT_COOL_OFF_TIME + "=15000"
                                + " WHERE " + COLUMN_NAME_DEVICE_CLASS_NAME + "=\'ChoiceMMed-OX200_BLE_Server\';");
            }

            if( oldVersion < 40 ) {
                db.execSQL("ALTER TABLE " + TABLE_NAME_DEVICES
                        + " ADD COLUMN " + COLUMN_NAME_LAST_UNSUCCESSFUL_DISCONNECT_TIME + " INTEGER;");
            }

            if( oldVersion < 41 ) {
                // Update check table added
                db.execSQL(
                        "CREATE TABLE " + "updaterConfig"
                                + " ("
                                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                                + "update_check_interval" + " INTEGER "
                                + ");");
            }

            // Adds the per-device decode and upload flags and the readings column for decoded
            // data, matching the columns onCreate declares.
            if( oldVersion < 42 ) {
                db.execSQL("ALTER TABLE " + TABLE_NAME_DEVICES
                        + " ADD COLUMN " + COLUMN_NAME_DECODE_DATA + " INTEGER;");

                db.execSQL("ALTER TABLE " + TABLE_NAME_DEVICES
                        + " ADD COLUMN " + COLUMN_NAME_UPLOAD_DECODED_DATA + " INTEGER;");

                db.execSQL("ALTER TABLE " + TABLE_NAME_READINGS
                        + " ADD COLUMN " + COLUMN_NAME_DATA_DECODED + " BLOB;");
            }

            if( oldVersion < 43 ) {
                db.execSQL("ALTER TABLE " + TABLE_NAME_DEVICES
                        + " ADD COLUMN " + COLUMN_NAME_MODEL_ID + " INTEGER;");

                db.execSQL("ALTER TABLE " + TABLE_NAME_DEVICES
                        + " ADD COLUMN " + COLUMN_NAME_CUSTOMER_ID + " INTEGER;");
            }

            // Seeds again so that upgraded databases receive classes added to seedDeviceClasses
            // after step 28; names already present are skipped by hasDeviceClass.
            if( oldVersion < 44 ) {
                seedDeviceClasses(db);
            }

        }

        /**
         * For each device, the last space-separated word of its name becomes its deviceType,
         * written back by address. For example, "Blood Pressure Monitor" gives "Monitor", and a
         * name with no spaces is used whole. An empty name splits into one empty string, so the
         * type is "". A name of only spaces splits into an empty array, which the length check
         * turns into null, and a null name also gives null.
         */
        private static void backfillDeviceTypes(SQLiteDatabase db) {
            String[] projection = new String[]{
                    VirtualHubProvider.COLUMN_NAME_ADDRESS,
                    VirtualHubProvider.COLUMN_NAME_NAME,
            };

            Cursor cursor = db.query(TABLE_NAME_DEVICES, projection, null, null, null, null, null);
            if( cursor != null ) {
                if( cursor.moveToFirst() ) {
                    do {
                        String address = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ADDRESS));
                        String name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_NAME));

                        // save the last word from the device name as the type
                        String type = null;
                        if( name != null) {
                            String[] parts = name.split(" ");
                            if( parts.length > 0 ) {
                                type = parts[parts.length - 1];
                            }
                        }

                        // update the device
                        Logger.i(VirtualHubDbHelper.TAG, String.format("saving type to %s for %s(%s)", type, name, address));
                        // The update is keyed on address, which is unique in the devices table, so
                        // each pass changes at most one row. The values go in as bind arguments
                        // rather than being spliced into the SQL.
                        db.execSQL(
                                "UPDATE "   + VirtualHubProvider.TABLE_NAME_DEVICES +
                                        " set " + COLUMN_NAME_DEVICE_TYPE + "=?" +
                                        " WHERE " + COLUMN_NAME_ADDRESS + "=?;",
                                new Object[]{type, String.valueOf(address)});
                    } while( cursor.moveToNext() );
                }
                cursor.close();
            }
        }

        /*
            Seeds the default device classes; an entry is only inserted when the table
            does not already hold a class of that name.
        */
        static void seedDeviceClasses(SQLiteDatabase db) {
            // The arguments here only shape rows that are missing. Changing a value in this method
            // does nothing to databases that already hold that class name; an onUpgrade step must
            // delete or update the row to apply it. The argument order is isContinua, isBle,
            // uuidLsbs, uuidMsbs, UUID string, service name, isMaster, isSlave, isAlwaysOn,
            // requiresDiscovery, requiresExplicitBonding, isInsecure, channelMode, pollInterval,
            // cool-off, adapter.
            if( ! hasDeviceClass(db, "Asthmapolis_Insecure") )
                insertBluetoothDeviceClass(db, "Asthmapolis_Insecure", false, false, 0, 0, "00001101-0000-1000-8000-00805F9B34FB", "ASMPLSBluetooth", true, false, false, false, true, false, 0, 0, 0, "com.belsato.vh.device.asthmapolis.AsthmapolisDescreteReadingsAdapter");

            // This entry gives its service as the pair of long UUID halves with no UUID string or
            // service name, is marked slave only, and polls every 15 * 1000 = 15000 ms with a
            // cool-off of 0.
            if( ! hasDeviceClass(db, "Nonin-9560BT_Slave") )
                insertBluetoothDeviceClass(db, "Nonin-9560BT_Slave", false, false, 0x800000805F9B34FBL, 0x0000110100001000L, null, null, false, true, false, false, false, false, 0, 15 * 1000, 0, "com.belsato.vh.md.nonin.NoninDiscreteReadingsAdapter");

            if( ! hasDeviceClass(db, "Entra_Insecure") )
                insertBluetoothDeviceClass(db, "Entra_Insecure", false, false, 0x800000805F9B34FBL, 0x0000110100001000L, null, null, false, true, false, false, false, true, 0, 30 * 1000, 0, "com.belsato.vh.md.entra.EntraDiscreteReadingsAdapter");

            if( ! hasDeviceClass(db, "Fora_Generic") )
                insertBluetoothDeviceClass(db, "Fora_Generic", false, false, 0x800000805F9B34FBL, 0x0000110100001000L, null, null, false, true, false, false, false, false, 0, 60 * 1000, 0, "com.belsato.vh.device.fora.ForaDiscreteReadingsAdapter");

            // This entry and the next use channelMode 1 and differ only in class name, so they
            // point at the same adapter class.
            if( ! hasDeviceClass(db, "A&D_SC_BP") )
                insertBluetoothDeviceClass(db, "A&D_SC_BP", false, false, 0, 0, "00001101-0000-1000-8000-00805F9B34FB", "PWAccessP", true, false, false, false, false, false, 1, 0, 0, "com.belsato.vh.meter.and.AndDiscreteReadingsAdapter");

            if( ! hasDeviceClass(db, "Polymap_Master") )
               insertBluetoothDeviceClass(db, "Polymap_Master", false, false, 0, 0, "00001101-0000-1000-8000-00805F9B34FB", "PWAccessP", true, false, false, false, false, false, 1, 0, 0, "com.belsato.vh.meter.and.AndDiscreteReadingsAdapter");

            if( ! hasDeviceClass(db, "PARI-eFlow_Master") )
                insertBluetoothDeviceClass(db, "PARI-eFlow_Master", false, false, 0, 0, "00001101-0000-1000-8000-00805F9B34FB", "1234_2net_hub", true, false, false, false, true, false, 0, 0, 0, "com.belsato.vh.md.parieflow.PariEflowDiscreteReadingsAdapter");

            if( ! hasDeviceClass(db, "ChoiceMMed-MD300C318T2_Master") )
                insertBluetoothDeviceClass(db, "ChoiceMMed-MD300C318T2_Master", false, false, 0, 0, "00001101-0000-1000-8000-00805F9B34FB", "ChoiceMMedDa", true, true, false, false, true, false, 0, 0, 0, "com.belsato.vh.md.choicemmed.ChoiceMMedDiscreteAdapter");

            if( ! hasDeviceClass(db, "MIR_SPIROTEL") )
                insertBluetoothDeviceClass(db, "MIR_SPIROTEL", false, false, 0x800000805F9B34FBL, 0x0000110100001000L, null, null, false, true, false, false, false, false, 0, 60 * 1000, 0, "com.belsato.vh.device.spirotel.SpirotelDiscreteReadingsAdapter");

            if( ! hasDeviceClass(db, "A&D_Ci_Generic") )
                insertBluetoothDeviceClass(db, "A&D_Ci_Generic", false, false, 0, 0, "00001101-0000-1000-8000-00805F9B34FB", "PWAccessP", true, false, false, false, true, true, 0, 0, 0, "com.belsato.vh.meter.and.AndPbtCiDiscreteReadingsAdapter");

            if( ! hasDeviceClass(db, "Vitlograph_Generic") )
                insertBluetoothDeviceClass(db, "Vitlograph_Generic", false, false, 0x800000805F9B34FBL, 0x0000110100001000L, null, null, false, true, false, false, false, false, 0, 30 * 1000, 0, "com.belsato.vitalograph.protocol.VitalographDiscreteReadingAdapter");

            // The only seeded entry with isContinua set; it has no UUID, service name or adapter
            // (null), and uses -1 for channelMode and pollInterval.
            if( ! hasDeviceClass(db, "Continua_Generic") )
                insertBluetoothDeviceClass(db, "Continua_Generic", true, false, 0, 0, null, null, false, false, false, false, true, false, -1, -1, 0, null);


            // From here the BLE entries pass isBle true, no UUID or service name, and -1 for
            // channelMode and pollInterval. Most take a 10000 ms cool-off.
            if(!hasDeviceClass(db, "Nonin-3230_BLE_Server"))
                insertBluetoothDeviceClass(db, "Nonin-3230_BLE_Server", false, true, 0, 0, null, null, false, false, false, false, false, false, -1, -1, 10000, "com.belsato.vh.md.nonin.NoninGattClient");

            if(!hasDeviceClass(db, "ChoiceMMed_BLE_Server"))
                insertBluetoothDeviceClass(db, "ChoiceMMed_BLE_Server", false, true, 0, 0, null, null, false, false, false, false, false, false, -1, -1, 10000, "com.belsato.vh.md.choicemmed.ChoiceMMedGattClient");

            if(!hasDeviceClass(db, "ChoiceMMed-OX200_BLE_Server") )
                insertBluetoothDeviceClass(db, "ChoiceMMed-OX200_BLE_Server", false, true, 0, 0, null, null, false, false, false, false, false, false, -1, -1, 15 * 1000, "com.belsato.vh.md.choicemmed.ChoiceMMedOximeterGattClient");

            if(!hasDeviceClass(db, "PropellerHealth_BLE_Server"))
                insertBluetoothDeviceClass(db, "PropellerHealth_BLE_Server", false, true, 0, 0, null, null, false, false, false, false, false, false, -1, -1, 10000, "com.belsato.vh.md.propellerhealth.PropellerGattClient");

            if(!hasDeviceClass(db, "Propeller-Squid_BLE_Server"))
                insertBluetoothDeviceClass(db, "Propeller-Squid_BLE_Server", false, true, 0, 0, null, null, false, false, false, false, false, false, -1, -1, 10000, "com.belsato.vh.md.propellerhealth.PropellerSquidGattClient");

            if(!hasDeviceClass(db, "Propeller-Sunfish_BLE_Server"))
                insertBluetoothDeviceClass(db, "Propeller-Sunfish_BLE_Server", false, true, 0, 0, null, null, false, false, false, false, false, false, -1, -1, 10000, "com.belsato.vh.md.propellerhealth.PropellerSunfishGattClient");

            if(!hasDeviceClass(db, "IDT-PE128_BLE_Server") )
                insertBluetoothDeviceClass(db, "IDT-PE128_BLE_Server", false, true, 0, 0, null, null, false, false, false, true, false, false, -1, -1, 10000, "com.belsato.vh.md.idt.PE128GattClient");

            // An always-on class that requires discovery, with poll interval and cool-off both 60
            // * 60 * 1000 = 3,600,000 ms. That is the same value onUpgrade step 33 copies from the
            // poll interval into its cool-off.
            if(!hasDeviceClass(db, "iMPakHealth-DayPak_BLE_Server"))
                insertBluetoothDeviceClass(db, "iMPakHealth-DayPak_BLE_Server", false, true, 0, 0, null, null, false, false, true, true, false, false, -1, 60 * 60 * 1000, 60 * 60 * 1000, "com.belsato.vh.md.impakhealth.DayPakGattClient");

            if(!hasDeviceClass(db, "A&D_BPM_BLE_Server"))
                insertBluetoothDeviceClass(db, "A&D_BPM_BLE_Server", false, true, 0, 0, null, null, false, false, false, true, false, false, -1, -1, 10000, "com.belsato.vh.meter.and.AndBpmGattClient");

            if(!hasDeviceClass(db, "A&D_WeightScale_BLE_Server"))
                insertBluetoothDeviceClass(db, "A&D_WeightScale_BLE_Server", false, true, 0, 0, null, null, false, false, false, false, true, false, -1, -1, 10000, "com.belsato.vh.meter.and.AndWeightScaleGattClient");

            if(!hasDeviceClass(db, "WGNBPA755BT_BLE_Server"))
                insertBluetoothDeviceClass(db, "WGNBPA755BT_BLE_Server", false, true, 0, 0, null, null, false, false, false, false, false, false, -1, -1, 60 * 1000, "com.belsato.vh.md.walgreens.WgnBPA755BTGattClient");

            if(!hasDeviceClass(db, "WGNBPW760BT_BLE_Server"))
                insertBluetoothDeviceClass(db, "WGNBPW760BT_BLE_Server", false, true, 0, 0, null, null, false, false, false, false, false, false, -1, -1, 60 * 1000, "com.belsato.vh.md.walgreens.WgnBPW760BTGattClient");

            if(!hasDeviceClass(db, "NiproBGM_BLE_Server"))
                insertBluetoothDeviceClass(db, "NiproBGM_BLE_Server", false, true, 0, 0, null, null, false, false, false, false, false, false, -1, -1, 35 * 1000, "com.belsato.vh.md.nipro.NiproBGMGattClient");

            if(!hasDeviceClass(db, "Roche-Accu-Chek_BLE_Server"))
                insertBluetoothDeviceClass(db, "Roche-Accu-Chek_BLE_Server", false, true, 0, 0, null, null, false, false, false, false, true, false, -1, -1, 10000, "com.belsato.vh.md.roche.RocheBgmGattClient");

            if(!hasDeviceClass(db, "Roche-CCXS_BLE_Server"))
                insertBluetoothDeviceClass(db, "Roche-CCXS_BLE_Server", false, true, 0, 0, null, null, false, false, false, false, false, false, -1, -1, 10000, "com.belsato.vh.md.roche.RocheCoaguChekGattClient");

            if(!hasDeviceClass(db, "Fora-IR20_BLE_Server"))
                insertBluetoothDeviceClass(db, "Fora-IR20_BLE_Server", false, true, 0, 0, null, null, false, false, false, true, false, false, -1, -1, 30 * 1000, "com.belsato.vh.device.fora.ForaThermometerGattClient");

            if(!hasDeviceClass(db, "Fora-Test-N-Go-Voice_BLE_Server"))
                insertBluetoothDeviceClass(db, "Fora-Test-N-Go-Voice_BLE_Server", false, true, 0, 0, null, null, false, false, false, true, false, false, -1, -1, 30 * 1000, "com.belsato.vh.device.fora.ForaTestNGoBGMGattClient");

            if(!hasDeviceClass(db, "Omron-HEM-9200T_BLE_Server"))
                insertBluetoothDeviceClass(db, "Omron-HEM-9200T_BLE_Server", false, true, 0, 0, null, null, false, false, false, false, false, false, -1, -1, 10000, "com.belsato.vh.md.omron.OmronBPMGattClient");

            // USB entries go through insertUsbDeviceClass, which records only the USB class code
            // and adapter name; the Bluetooth flag columns stay NULL for these rows.
            if(!hasDeviceClass(db, "ResMed-MassStorage_Usb"))
                insertUsbDeviceClass(db, "ResMed-MassStorage_Usb", USB_DEVICE_CLASS_MASS_STORAGE, "com.belsato.vh.md.resmed.ResMedMassStorageDeviceAdapter");

            if(!hasDeviceClass(db, "JnJ-UltraMini_Usb"))
                insertUsbDeviceClass(db, "JnJ-UltraMini_Usb", USB_DEVICE_CLASS_UNKNOWN, "com.belsato.vh.md.pump.UltraMiniDeviceAdapter");

            if(!hasDeviceClass(db, "JnJ-Ultra2_Usb"))
                insertUsbDeviceClass(db, "JnJ-Ultra2_Usb", USB_DEVICE_CLASS_UNKNOWN, "com.belsato.vh.md.pump.UltraTwoDeviceAdapter");

            if(!hasDeviceClass(db, "JnJ-VerioIQ_Usb"))
                insertUsbDeviceClass(db, "JnJ-VerioIQ_Usb", USB_DEVICE_CLASS_UNKNOWN, "com.belsato.vh.md.pump.VerioIQDeviceAdapter");

            if(!hasDeviceClass(db, "JnJ-PingMeter_Usb"))
                insertUsbDeviceClass(db, "JnJ-PingMeter_Usb", USB_DEVICE_CLASS_UNKNOWN, "com.belsato.vh.md.jnj.PingMeterDeviceAdapter");

            if(!hasDeviceClass(db, "JnJ-PingPump_Usb"))
                insertUsbDeviceClass(db, "JnJ-PingPump_Usb", USB_DEVICE_CLASS_UNKNOWN, "com.belsato.vh.md.jnj.PingPumpDeviceAdapter");

            if(!hasDeviceClass(db, "JnJ-AnimasVibe_Usb"))
                insertUsbDeviceClass(db, "JnJ-AnimasVibe_Usb", USB_DEVICE_CLASS_UNKNOWN, "com.belsato.vh.md.jnj.AnimasVibeDeviceAdapter");

            // This entry and the next are always-on with poll interval and cool-off both 15 * 60 *
            // 1000 = 900,000 ms.
            if(!hasDeviceClass(db, "Striiv-Touch_BLE_Server"))
                insertBluetoothDeviceClass(db, "Striiv-Touch_BLE_Server", false, true, 0, 0, null, null, false, false, true, false, false, false, -1, 15 * 60 * 1000, 15 * 60 * 1000, "com.belsato.vh.md.striiv.StriivTouchGattClient");

            // The adapter name comes from the public constant STRIIV_SAVVY_GATT_CLIENT instead of
            // a literal, so other code can refer to the same string.
            if(!hasDeviceClass(db, "Striiv-Savvy_BLE_Server"))
                insertBluetoothDeviceClass(db, "Striiv-Savvy_BLE_Server", false, true, 0, 0, null, null, false, false, true, false, false, false, -1, 15 * 60 * 1000, 15 * 60 * 1000, STRIIV_SAVVY_GATT_CLIENT);

            if(!hasDeviceClass(db, "Fora-Test-N-Go-WeightScale-550_BLE_Server"))
                insertBluetoothDeviceClass(db, "Fora-Test-N-Go-WeightScale-550_BLE_Server", false, true, 0, 0, null, null, false, false, false, true, false, false, -1, -1, 30 * 1000, "com.belsato.vh.device.fora.ForaTestNGoScaleGattClient");

            // This entry's cool-off is 30 * 60 * 1000 = 1,800,000 ms, the longest among the
            // entries with a -1 poll interval.
            if(!hasDeviceClass(db, "Actigraph-GT9X_BLE_Server"))
                insertBluetoothDeviceClass(db, "Actigraph-GT9X_BLE_Server", false, true, 0, 0, null, null, false, false, false, true, false, false, -1, -1, 30 * 60 * 1000, "com.belsato.vh.device.actigraph.ActigraphGattClient");

            // Added through insertUsbDeviceClass with USB class 0, so its row carries the USB
            // interface code.
            if(!hasDeviceClass(db, "Novartis-Breezhaler_Zigbee"))
                insertUsbDeviceClass(db, "Novartis-Breezhaler_Zigbee", 0, "com.belsato.vh.md.novartis.NovartisContinuaAdapter");

            if(!hasDeviceClass(db, "WGNBPA-960BT_BLE_Server"))
                insertBluetoothDeviceClass(db, "WGNBPA-960BT_BLE_Server", false, true, 0, 0, null, null, false, false, false, false, false, false, -1, -1, 10000, "com.belsato.vh.md.walgreens.WgnBPA960BTGattClient");

            if(!hasDeviceClass(db, "WGNBPW-930BT_BLE_Server"))
                insertBluetoothDeviceClass(db, "WGNBPW-930BT_BLE_Server", false, true, 0, 0, null, null, false, false, false, false, false, false, -1, -1, 10000, "com.belsato.vh.md.walgreens.WgnBPW930BTGattClient");

            if(!hasDeviceClass(db, "TrioMotion-PE961_BLE_Server"))
                insertBluetoothDeviceClass(db, "TrioMotion-PE961_BLE_Server", false, true, 0, 0, null, null, false, false, false, true, false, false, -1, -1, 10000, "com.belsato.vh.md.triomotion.TrioMotionPE961GattClient");

            if(!hasDeviceClass(db, "TrioMotion-PE939_BLE_Server"))
                insertBluetoothDeviceClass(db, "TrioMotion-PE939_BLE_Server", false, true, 0, 0, null, null, false, false, false, true, false, false, -1, -1, 10000, "com.belsato.vh.md.triomotion.TrioMotionPE939GattClient");

            if(!hasDeviceClass(db, "TrioMotion-PE932_BLE_Server"))
                insertBluetoothDeviceClass(db, "TrioMotion-PE932_BLE_Server", false, true, 0, 0, null, null, false, false, false, true, false, false, -1, -1, 10000, "com.belsato.vh.md.triomotion.TrioMotionPE932GattClient");
        }

        /**
         * Returns true when at least one row has exactly this name; SQLite's default text
         * comparison is case sensitive, so names differing only in case count as different. A null
         * cursor is treated as no match. The finally block closes the cursor on both return paths.
         */
        private static boolean hasDeviceClass(SQLiteDatabase db, final String deviceClassName) {
            Cursor cursor = null;
            try {
                String[] columns = {COLUMN_NAME_DEVICE_CLASS_NAME};
                String whereClause = COLUMN_NAME_DEVICE_CLASS_NAME + "=?";
                String[] whereArgs = {deviceClassName};

                cursor = db.query(TABLE_NAME_DEVICE_CLASSES,
                        columns,
                        whereClause,
                        whereArgs,
                        null,
                        null,
                        null);

                if( cursor == null || cursor.getCount() == 0 )
                    return false;

            } finally {
                if( cursor != null )
                    cursor.close();
            }

            return true;
        }

        /**
         * Writes only the name, the USB interface code, the USB class, a poll interval of -1, the
         * adapter and the creation time. Every other class column is left NULL. Returns the new
         * row id, or -1 when the insert fails, for example on a duplicate name.
         */
        private static long insertUsbDeviceClass(SQLiteDatabase db, final String deviceClassName,
                                                    final int usbClass,
                                                    final String adapter) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_NAME_DEVICE_CLASS_NAME, deviceClassName);

            values.put(COLUMN_NAME_INTERFACE_TYPE, InterfaceType.USB.getCode());

            values.put(COLUMN_NAME_USB_DEVICE_CLASS, usbClass);

            values.put(COLUMN_NAME_POLL_INTERVAL, -1);

            values.put(COLUMN_NAME_DEVICE_ADAPTER, adapter);
            values.put(COLUMN_NAME_DATE_CREATED, System.currentTimeMillis());

            return db.insert(TABLE_NAME_DEVICE_CLASSES, null, values);
        }

        /**
         * Each boolean is stored as 1 or 0 in an INTEGER column. Every row written here gets the
         * BLUETOOTH interface code, including the entry with isContinua set. The return value is
         * the row id or -1, and seedDeviceClasses ignores it.
         */
        private static long insertBluetoothDeviceClass(SQLiteDatabase db, final String deviceClassName,
                                                              final boolean isContinua,
                                                              final boolean isBle,
                                                              final long uuidLsbs, final long uuidMsbs, final String uuid,
                                                              final String serviceName,
                                                              final boolean isMaster, final boolean isSlave, final boolean isAlwaysOn, final boolean requiresDiscovery, final boolean requiresExplicitBonding,
                                                              final boolean isInsecure,
                                                              final int channelMode,
                                                              final long pollInterval,
                                                              final int autoConnectCoolOffTime,
                                                              final String adapter) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_NAME_INTERFACE_TYPE, InterfaceType.BLUETOOTH.getCode());
            values.put(COLUMN_NAME_DEVICE_CLASS_NAME, deviceClassName);
            values.put(COLUMN_NAME_IS_CONTINUA, (isContinua ? 1 : 0));
            values.put(COLUMN_NAME_IS_BLE, (isBle ? 1 : 0));

            values.put(COLUMN_NAME_UUID_LSBS, uuidLsbs);
            values.put(COLUMN_NAME_UUID_MSBS, uuidMsbs);
            values.put(COLUMN_NAME_UUID_STRING, uuid);
            values.put(COLUMN_NAME_SERVICE_NAME, serviceName);
            values.put(COLUMN_NAME_IS_MASTER, (isMaster ? 1 : 0));
            values.put(COLUMN_NAME_IS_SLAVE, (isSlave ? 1 : 0));
            values.put(COLUMN_NAME_IS_ALWAYS_ON, (isAlwaysOn ? 1 : 0));
            values.put(COLUMN_NAME_REQUIRES_DISCOVERY, (requiresDiscovery ? 1 : 0));
            values.put(COLUMN_NAME_REQUIRES_EXPLICIT_BONDING, (requiresExplicitBonding ? 1 : 0));
            values.put(COLUMN_NAME_IS_INSECURE, (isInsecure ? 1 : 0));
            values.put(COLUMN_NAME_POLL_INTERVAL, pollInterval);
            values.put(COLUMN_NAME_AUTO_CONNECT_COOL_OFF_TIME, autoConnectCoolOffTime);
            values.put(COLUMN_NAME_CHANNEL_MODE, channelMode);

            values.put(COLUMN_NAME_DEVICE_ADAPTER, adapter);
            // dateCreated holds the wall-clock time in milliseconds at insert, so rows seeded in
            // the same run carry near-identical values.
            values.put(COLUMN_NAME_DATE_CREATED, System.currentTimeMillis());

            return db.insert(TABLE_NAME_DEVICE_CLASSES, null, values);
        }
    }

    /**
     * Name of the integer primary key in every table here. query, update and delete match item
     * URIs against it, and the cursor-based callers receive it as the row id.
     */
    public final static String _ID = "_id";

    /**
     * The string values, not the constant names, are the column names stored in existing
     * databases. Changing any value needs an onUpgrade step, or existing tables will no longer
     * have the column the code asks for.
     */
    public final static String TABLE_NAME_DEVICES = "devices";  // table name
    public final static String COLUMN_NAME_NAME = "name";      // text
    public final static String COLUMN_NAME_SENSOR_ID = "sensorId";
    public final static String COLUMN_NAME_SERIAL_NUMBER = "serialNumber";
    public final static String COLUMN_NAME_VERIFY_SERIAL_NUM = "verifySerialNum";
    public final static String COLUMN_NAME_ADDRESS = "address";
    public final static String COLUMN_NAME_PIN = "pin";
    public final static String COLUMN_NAME_PASSWORD = "password";
    public final static String COLUMN_NAME_IS_BONDED = "isBonded";
    public final static String COLUMN_NAME_DEVICE_MODEL = "deviceModel";
    public final static String COLUMN_NAME_DEVICE_TYPE = "deviceType";
    public final static String COLUMN_NAME_CHANNEL_NUMBER = "channelNumber";
    public final static String COLUMN_NAME_DATE_CREATED = "dateCreated";
    public final static String COLUMN_NAME_LAST_READING_TIME = "lastReadingTime";
    public final static String COLUMN_NAME_LAST_SEEN_TIME = "lastSeenTime";
    public final static String COLUMN_NAME_LAST_SUCCESSFUL_DISCONNECT_TIME = "lastSuccessfulDisconnectTime";
    public final static String COLUMN_NAME_LAST_UNSUCCESSFUL_DISCONNECT_TIME = "lastUnsuccessfulDisconnectTime";
    public final static String COLUMN_NAME_LAST_SET_DATE_TIME = "lastSetDateTime";
    public final static String COLUMN_NAME_LAST_CONNECT_ATTEMPT_TIME = "lastConnectAttemptTime";
    public final static String COLUMN_NAME_TIME_SET_TYPE = "timeSetType";
    public final static String COLUMN_NAME_TIME_SET_FREQUENCY = "timeSetFrequency";
    public final static String COLUMN_NAME_FILTER_INVALID_FRAMES = "filterInvalidFrames";
    public final static String COLUMN_NAME_FILTER_INVALID_READINGS = "filterInvalidReadings";
    public final static String COLUMN_NAME_HEARTBEAT_INTERVAL = "heartbeatInteval";
    public final static String COLUMN_NAME_SENSOR_CONFIG = "sensorConfig";
    public final static String COLUMN_NAME_SENSOR_STATE = "sensorState";
    public final static String COLUMN_NAME_SENSOR_STATE_TIME = "sensorStateTime";
    public final static String COLUMN_NAME_DECODE_DATA = "decodeData";
    public final static String COLUMN_NAME_UPLOAD_DECODED_DATA = "uploadDecodedData";
    public final static String COLUMN_NAME_MODEL_ID = "modelId";
    public final static String COLUMN_NAME_CUSTOMER_ID = "customerId";

    public final static String TABLE_NAME_DEVICE_CLASSES = "deviceClasses";
    public final static String COLUMN_NAME_DEVICE_CLASS_NAME = "deviceClassName";
    public final static String COLUMN_NAME_IS_CONTINUA = "isContinua";
    public final static String COLUMN_NAME_IS_BLE = "isBle";

    public final static String COLUMN_NAME_INTERFACE_TYPE = "interfaceType";

    public final static String COLUMN_NAME_USB_DEVICE_CLASS = "usbDeviceClass";

    public final static String COLUMN_NAME_UUID_LSBS = "uuidLsbs";
    public final static String COLUMN_NAME_UUID_MSBS = "uuidMsbs";
    public final static String COLUMN_NAME_UUID_STRING = "uuidString";
    public final static String COLUMN_NAME_SERVICE_NAME = "serviceName";
    public final static String COLUMN_NAME_IS_MASTER = "isMaster";
    public final static String COLUMN_NAME_IS_SLAVE = "isSlave";
    public final static String COLUMN_NAME_IS_ALWAYS_ON = "isAlwaysOn";
    public final static String COLUMN_NAME_REQUIRES_DISCOVERY = "requiresDiscovery";
    public final static String COLUMN_NAME_REQUIRES_EXPLICIT_BONDING = "requiresExplicitBonding";
    public final static String COLUMN_NAME_IS_INSECURE = "isInsecure";
    /**
     * Stored in milliseconds; insertUsbDeviceClass and many seeded entries write -1 here.
     */
    public final static String COLUMN_NAME_POLL_INTERVAL = "pollInteval"; // milliseconds
    /**
     * Also milliseconds; the upgrade steps write 10000 and 15000 into it, and seeding passes
     * values from 0 to 3,600,000.
     */
    public final static String COLUMN_NAME_AUTO_CONNECT_COOL_OFF_TIME = "auto_connect_cool_off_time"; // msec
    public final static String COLUMN_NAME_CHANNEL_MODE = "channelMode";
    public final static String COLUMN_NAME_DEVICE_ADAPTER = "deviceAdapter";

    public final static String TABLE_NAME_READINGS = "readings"; // table name

    public final static String COLUMN_NAME_DATA = "data";      // blob
    public final static String COLUMN_NAME_KEY = "key";        // blob
    public final static String COLUMN_NAME_IV = "iv";          // blob
    /**
     * Holds a per-reading count; the string value is the column name in existing databases and
     * must be kept as is.
     */
    public final static String COLUMN_NAME_UPLOAD_ATTEMPTS = "uploadAttemtps"; // integer

    public final static String COLUMN_NAME_DATA_DECODED = "dataDecoded";        // blob

    public final static String TABLE_NAME_COMMANDS = "commands"; // table name

    public final static String COLUMN_NAME_COMMAND = "command";
    public final static String COLUMN_NAME_COMMAND_TYPE = "commandType";
    public final static String COLUMN_NAME_MESSAGE_ID = "messageId";

    public final static String TABLE_NAME_COMMAND_RESPONSES = "commandResponses"; // table name

    /**
     * The command response type and description use the plain column names "type" and
     * "description"; these constants are the only link to them.
     */
    public final static String COLUMN_NAME_COMMAND_RESPONSE_TYPE = "type";
    public final static String COLUMN_NAME_COMMAND_RESPONSE_DESC = "description";

    public final static String COLUMN_NAME_COMMAND_RESPONSE = "response"; // blob

    public final static String STRIIV_SAVVY_GATT_CLIENT = "com.belsato.vh.md.striiv.StriivSavvyGattClient";

    /**
     * No SQLite table has this name. getTableName returns it for codes 10 and 11 so that
     * insertDecodedRow, delete and update can recognise in-memory rows. COLUMN_NAME_DECODED_DATA
     * has the same value as COLUMN_NAME_DATA, and buildDecodedRowCursor fills the column by that
     * name.
     */
    public final static String TABLE_NAME_DECODED_READINGS = "decodedReadings"; // table name

    public final static String COLUMN_NAME_DECODED_DATA = "data";      // blob
    public final static String COLUMN_NAME_DECODER_TYPE = "decoder_type";

    /**
     * getType returns these MIME types for the readings, decoded readings and devices URIs, in
     * collection and item form.
     */
    public final static String CONTENT_TYPE_READINGS = "vnd.android.cursor.dir/vnd.qcl.vhub.readings";
    public final static String CONTENT_ITEM_TYPE_READINGS = "vnd.android.cursor.item/vnd.qcl.vhub.readings";

    public final static String CONTENT_TYPE_DECODED_READINGS = "vnd.android.cursor.dir/vnd.qcl.vhub.decoded_readings";
    public final static String CONTENT_ITEM_TYPE_DECODED_READINGS = "vnd.android.cursor.item/vnd.qcl.vhub.decoded_readings";

    public final static String CONTENT_TYPE_DEVICES = "vnd.android.cursor.dir/vnd.qcl.vhub.devices";
    public final static String CONTENT_ITEM_TYPE_DEVICES = "vnd.android.cursor.item/vnd.qcl.vhub.devices";

    /**
     * The only stream type offered: getStreamTypes returns it for a reading item URI, and
     * openTypedAssetFile then pipes that reading's data blob.
     */
    public final static String MIME_TYPE_READINGS_ITEM = "application/octet-stream";


    public static final String QUERY_PARAM_DISTINCT = "distinct";

    /**
     * Opened lazily by getDatabaseForAuthority and query for URIs under AUTHORITY_DIAGNOSTICS.
     */
    private DiagnosticDbHelper diagnosticsDatabaseHelper;
    private VirtualHubDbHelper databaseHelper;

    /**
     * AUTHORITY must be set before the patterns are added and before the setters below copy it,
     * because each of them reads the value at call time.
     */
    @Override
    public boolean onCreate() {
        final Context context = this.getContext();

        AUTHORITY = context.getPackageName();

        ConfigCodec.ConfigReader.setContentAuthority(AUTHORITY);
        HubClient.ProviderContract.Authority.setAuthority(AUTHORITY);
        BaseGattClient.SensorRecord.setAuthority(AUTHORITY);

        // Create and initialize URI matcher.
        if(uriMatcher == null)
            uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // Every table gets a collection code and an item code for its "/#" form: devices 0 and 1,
        // readings 2 and 3, device classes 4 and 5, commands 6 and 7, responses 8 and 9, decoded
        // readings 10 and 11, and so on. Each switch in this class uses these numbers, so a change
        // here must be repeated in query, getType, getStreamTypes, getTableName and the insert
        // checks.
        uriMatcher.addURI(AUTHORITY, "devices", 0);
        uriMatcher.addURI(AUTHORITY, "devices/#", 1);

        uriMatcher.addURI(AUTHORITY, "deviceClasses", 4);
        uriMatcher.addURI(AUTHORITY, "deviceClasses/#", 5);

        uriMatcher.addURI(AUTHORITY, "readings", 2);
        uriMatcher.addURI(AUTHORITY, "readings/#", 3);

        uriMatcher.addURI(AUTHORITY, "decodedReadings", 10);
        uriMatcher.addURI(AUTHORITY, "decodedReadings/#", 11);

        uriMatcher.addURI(AUTHORITY, "commands", 6);
        uriMatcher.addURI(AUTHORITY, "commands/#", 7);

        uriMatcher.addURI(AUTHORITY, "commandResponses", 8);
        uriMatcher.addURI(AUTHORITY, "commandResponses/#", 9);

        uriMatcher.addURI(AUTHORITY, "wifiConfig", 12);
        uriMatcher.addURI(AUTHORITY, "wifiConfig/#", 13);

        uriMatcher.addURI(AUTHORITY, "buzzerConfig", 14);
        uriMatcher.addURI(AUTHORITY, "buzzerConfig/#", 15);

        uriMatcher.addURI(AUTHORITY, "updaterConfig", 23);
        uriMatcher.addURI(AUTHORITY, "updaterConfig/#", 24);

        // Create and initialize URI matcher for the diagnostics provider.
        AUTHORITY_DIAGNOSTICS = context.getPackageName() + ".diagnostics";

        // The diagnostics authority is passed on just as AUTHORITY is above. Its patterns go into
        // the same matcher, so codes 16 to 22 never collide with the hub codes.
        DiagnosticRequestProvider.setAuthority(AUTHORITY_DIAGNOSTICS);
        DiagnosticsAuthority.setAuthority(AUTHORITY_DIAGNOSTICS);

        if(uriMatcher == null)
            uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI(AUTHORITY_DIAGNOSTICS, "diagnosticRequests", 16);
        uriMatcher.addURI(AUTHORITY_DIAGNOSTICS, "diagnosticRequests/#", 17);

        uriMatcher.addURI(AUTHORITY_DIAGNOSTICS, "diagnosticEventTypes", 18);
        uriMatcher.addURI(AUTHORITY_DIAGNOSTICS, "diagnosticEventTypes/#", 19);

        // The summary path has no item form, and neither it nor the extended paths have a table in
        // getTableName. Only query can serve them.
        uriMatcher.addURI(AUTHORITY_DIAGNOSTICS, "diagnosticRequestSummary", 20);

        uriMatcher.addURI(AUTHORITY_DIAGNOSTICS, "diagnosticRequestsExtended", 21);
        uriMatcher.addURI(AUTHORITY_DIAGNOSTICS, "diagnosticRequestsExtended/#", 22);

        // Opening the database below triggers SQLiteOpenHelper's onCreate or onUpgrade first, so
        // the schema is current before seeding.
        databaseHelper = new VirtualHubDbHelper(getContext());

        // check the default device classes
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        // Runs on every provider start, so any default class missing from the table, whether
        // deleted by an upgrade step or never present, is inserted again.
        VirtualHubDbHelper.seedDeviceClasses(db);

        // connect to the diagnostics provider database
        diagnosticsDatabaseHelper = new DiagnosticDbHelper(getContext());

        return true;
    }

    /**
     * synchronized on the provider instance, like insert, bulkInsert, update, delete and
     * applyBatch, so these calls never run at the same time on one instance. The database is
     * chosen by comparing the URI authority against the two stored authorities.
     */
    @Override
    synchronized
    public Cursor query(final Uri uri, final String[] projection, String selection,
                        String[] selectionArgs, final String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        SQLiteDatabase db = null;
        String groupBy = null;
        Cursor cursor;

        // define the Authority type for this request
        if (uri.getAuthority().equals(AUTHORITY))
            db = databaseHelper.getReadableDatabase();

        if (uri.getAuthority().equals(AUTHORITY_DIAGNOSTICS))
            db = diagnosticsDatabaseHelper.getReadableDatabase();

        // Uri-type-specific manipulation of the query:
        switch (uriMatcher.match(uri)) {
            case 1:
                // For an item URI the caller's selection and arguments are replaced, not combined,
                // by a match on the id taken from the last path segment. Both joined tables have
                // an _id, so it is qualified with the devices table.
                selection = TABLE_NAME_DEVICES + "." + _ID + "=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                // fall through

            case 0:
                // The LEFT OUTER JOIN gives each device row its class columns. A device whose
                // class name has no row in deviceClasses is still returned, with those columns
                // NULL.
                qb.setTables(TABLE_NAME_DEVICES + " LEFT OUTER JOIN " + TABLE_NAME_DEVICE_CLASSES + " ON ("+TABLE_NAME_DEVICES+"."+COLUMN_NAME_DEVICE_CLASS_NAME + "=" + TABLE_NAME_DEVICE_CLASSES+"."+COLUMN_NAME_DEVICE_CLASS_NAME + ")");
                // SQLiteQueryBuilder combines this with the caller's selection using AND, so the
                // address filter also applies to item queries from case 1.
                qb.appendWhere(COLUMN_NAME_ADDRESS + " IS NOT NULL"); // only devices that have an address
                break;

            // For single-table item URIs the bare _id is unambiguous. As in case 1, the caller's
            // selection and arguments are replaced by the id match.
            case 3:
                selection = _ID + "=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                // fall through

            case 2:
                qb.setTables(TABLE_NAME_READINGS);
                break;

            case 5:
                selection = _ID + "=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                // fall through

            case 4:
                qb.setTables(TABLE_NAME_DEVICE_CLASSES);
                break;

            case 7:
                selection = _ID + "=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                // fall through

            case 6:
                qb.setTables(TABLE_NAME_COMMANDS);
                break;

            case 9:
                selection = _ID + "=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                // fall through

            case 8:
                qb.setTables(TABLE_NAME_COMMAND_RESPONSES);
                break;

            case 11:
                {
                    // UriMatcher's "#" matches only digits, so the segment parses as a number.
                    long rowId = Long.valueOf(uri.getLastPathSegment());
                    // buildDecodedRowCursor returns an empty cursor when the id is unknown or
                    // already purged.
                    MatrixCursor decodedCursor = buildDecodedRowCursor(rowId, projection);

                    // delete the row once we have built the matrix cursor
                    synchronized (decodedRows) {
                        // Reading a decoded row removes it from the map, so each row can be
                        // fetched once; a second query for the same id gets an empty cursor. The
                        // collection code 10 has no case here and falls to the default branch.
                        decodedRows.remove(rowId);
                    }

                    Logger.i("VirtualHubProvider", String.format("deleted decoded data row id %d", rowId));

                    // Returned before the notification setup at the end, so this cursor is not
                    // registered for change notifications.
                    return decodedCursor;
                }

            case 13:
                selection = _ID + "=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                // fall through

            case 12:
                qb.setTables("wifiConfig");
                break;

            case 15:
                selection = _ID + "=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                // fall through

            case 14:
                qb.setTables("buzzerConfig");
                break;

            case 17:
                selection = _ID + "=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                // fall through

            case 16:
                qb.setTables("diagnosticRequests");

                break;

            case 19:
                selection = _ID + "=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                // fall through

            case 18:
                qb.setTables("diagnosticEventTypes");

                break;

            // A grouped count of diagnostic requests. The projection map turns the requested
            // aliases into qualified columns, and a null projection selects every mapped column.
            // eventTotal maps to count(*), which gives one count per group.
            case 20: {
                HashMap<String, String> mProjectionMap = new HashMap<String, String>();

                setupColumnMap(uriMatcher.match(uri), mProjectionMap);

                // Group results by two columns: event type, request status (in that priority order).

                groupBy = mProjectionMap.get("eventType") + "," +
                        mProjectionMap.get("requestStatus");

                qb.setProjectionMap(mProjectionMap);

                qb.setTables("diagnosticRequests LEFT OUTER JOIN diagnosticEventTypes" +
                        " ON (diagnosticRequests.eventType=diagnosticEventTypes.eventType)");

                break;
            }

            // The id is qualified with diagnosticRequests because the query joins two tables; the
            // caller's selection is replaced, as in the other item cases.
            case 22: {
                selection = "diagnosticRequests._id=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                // fall through
            }

            case 21: {
                HashMap<String, String> map = new HashMap<>();

                setupColumnMap(21, map);
                qb.setProjectionMap(map);

                // Fix WHERE clause if necessary.
                if (null != selection)
                    selection = selection.replace("eventType", map.get("eventType"));

                qb.setTables("diagnosticRequests LEFT OUTER JOIN diagnosticEventTypes ON " +
                        "(diagnosticRequests.eventType=diagnosticEventTypes.eventType)");

                break;
            }

            case 24:
                selection = _ID + "=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                // fall through

            case 23:
                qb.setTables("updaterConfig");
                break;

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri.toString());
        }

        // DISTINCT is never applied, whatever the caller asks for.
        qb.setDistinct(false /*distinct*/);

        // groupBy is non-null only for the summary URI; no HAVING clause is ever passed.
        cursor = qb.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder);

        // watch the uri for changes
        Context ctx = getContext();
        // Registers the cursor for notifications on the requested URI. insert, update and delete
        // notify the URI they were given, the new item URI, or, in batch mode, the collection URI.
        cursor.setNotificationUri(ctx.getContentResolver(), uri);

        return cursor;
    }

    /*
     * Create a map of aliases to full column descriptions for the columns that
     * are requested by default in a query for a uri (most trivial mapping is
     * just the column name to the column name).
     */
    protected void setupColumnMap(int uriMatch, HashMap<String, String> map) {
        // A null map is left alone, and codes other than 20 and 21 leave the map empty. In the
        // extended map only _id and eventType are qualified; the other names are passed through
        // bare for SQLite to resolve against the join.
        if (map != null) {
            if (uriMatch == 20) {
                map.put("_id", "diagnosticRequests._id");
                map.put("eventType", "diagnosticRequests.eventType");
                map.put("requestStatus", "diagnosticRequests.requestStatus");
                map.put("eventSeverity", "diagnosticEventTypes.eventSeverity");
                map.put("eventTotal", "count(*) as eventTotal");
            }

            if (uriMatch == 21) {
                map.put("_id", "diagnosticRequests._id");
                map.put("eventType", "diagnosticRequests.eventType");
                map.put("eventDescription", "eventDescription");
                map.put("eventSeverity", "eventSeverity");
                map.put("logEndDateReq", "logEndDateReq");
                map.put("logSnippet", "logSnippet");
                map.put("logStartDateReq", "logStartDateReq");
                map.put("requestCreatedOn", "requestCreatedOn");
                map.put("requestStatus", "requestStatus");
                map.put("eventUploadMsgId", "eventUploadMsgId");
                map.put("requestDescription", "requestDescription");
            }
        }
    }

    /**
     * Get the MIME Type for queries on this URI.
     */
    @Override
    public String getType(Uri uri) {
        // Get the appropriate type, depending on the URI used to access the provider.
        switch (uriMatcher.match(uri)) {
            // Codes 4 to 9, for device classes, commands and command responses, and the diagnostic
            // summary and extended codes 20 to 22 are not listed. They reach the default branch
            // and throw.
            case 2:
                return CONTENT_TYPE_READINGS;
            case 3:
                return CONTENT_ITEM_TYPE_READINGS;
            case 10:
                return CONTENT_TYPE_DECODED_READINGS;
            case 11:
                return CONTENT_ITEM_TYPE_DECODED_READINGS;
            case 0:
                return CONTENT_TYPE_DEVICES;
            case 1:
                return CONTENT_ITEM_TYPE_DEVICES;
            case 12:
                return "vnd.android.cursor.dir/vnd.qcl.vhub.wificonfig";
            case 13:
                return "vnd.android.cursor.item/vnd.qcl.vhub.wificonfig";
            case 14:
                return "vnd.android.cursor.dir/vnd.qcl.vhub.buzzerconfig";
            case 15:
                return "vnd.android.cursor.item/vnd.qcl.vhub.buzzerconfig";
            case 16:
                return "vnd.android.cursor.dir/vnd.qcl.vhub.diagreq";
            case 17:
                return "vnd.android.cursor.item/vnd.qcl.vhub.diagreq";
            case 18:
                return "vnd.android.cursor.dir/vnd.qcl.vhub.diageventtypes";
            case 19:
                return "vnd.android.cursor.item/vnd.qcl.vhub.diageventtypes";
            case 23:
                return "vnd.android.cursor.dir/vnd.qcl.vhub.updateconfig";
            case 24:
                return "vnd.android.cursor.item/vnd.qcl.vhub.updateconfig";
            default:
                // If the URI pattern doesn't match any permitted patterns, throws an exception.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Support for getStreamTypes/openTypedAssetFile
     * so we can support pipe
     */
    public String[] getStreamTypes(Uri url, String mimeTypeFilter) {
        String[] ret = null;

        switch (uriMatcher.match(url)) {
            case 3:
                if (mimeTypeFilter.equals(MIME_TYPE_READINGS_ITEM)) {
                    ret = new String[1];
                    ret[0] = MIME_TYPE_READINGS_ITEM;
                }
                break;
            case 16:
            case 17:
            case 18:
            case 19:
            case 2:
            case 0:
            case 1:
                ret = null;
                break;
            default:
                // If the URI pattern doesn't match any permitted patterns, throws an exception.
                throw new IllegalArgumentException("Unknown URI " + url);
        }

        return ret;
    }

    /**
     * Provide support for returning a binary blob via an open file.
     *
     * @throws FileNotFoundException
     */
    @SuppressLint("NewApi")
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {

        // Only _id and the data blob are fetched, through this provider's own query, which for a
        // reading item URI matches _id against the last path segment.
        String[] DATA_COLS = { _ID, COLUMN_NAME_DATA };

        String ctypes[] = getStreamTypes(uri, mimeTypeFilter);
        if (ctypes != null) {
            Cursor c = query(uri, DATA_COLS, null, null, null);
            if (c != null && c.moveToFirst()){
                // Ownership of the open cursor passes to CursorPipeWriter, which reads the blob
                // and closes the cursor once writing ends. The length is UNKNOWN_LENGTH because
                // the reader consumes a pipe rather than a file of known size.
                return new AssetFileDescriptor(openPipeHelper(uri, ctypes[0], opts, c, new CursorPipeWriter()), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
            }
            else {
                // On the failure path the cursor is closed here, because no pipe writer will take
                // it over.
                if (c != null) c.close();
                throw new FileNotFoundException("Unable to query " + uri);
            }
        }

        // With no matching stream type, the ContentProvider base behaviour handles the request.
        return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
    }

    /**
     * Pipe writer
     *
     */
    @SuppressLint("NewApi")
    final static class CursorPipeWriter implements PipeDataWriter<Cursor> {
        final static String TAG = "VirtualHubProvider";

        CursorPipeWriter() { }

        /**
         * Writes the whole blob of the cursor's current row in one call; the reader sees end of
         * stream once the output stream is closed. Write errors are logged and not rethrown. The
         * cursor is closed in finally, and errors from flush and close are ignored so both always
         * run.
         */
        public void writeDataToPipe(ParcelFileDescriptor output, Uri uri, String mimeType,
                                    Bundle opts, Cursor c) {
            FileOutputStream os = new FileOutputStream(output.getFileDescriptor());
            try {
                os.write(c.getBlob(c.getColumnIndex(COLUMN_NAME_DATA)));
            } catch (IOException e) {
                Logger.w(TAG, "Error writing to stream", e);
            } finally {
                c.close();
                try {
                    os.flush();
                } catch (IOException e) { }
                try {
                    os.close();
                } catch (IOException e) { }
            }
        }
    }

    /**
     * Only collection URIs are accepted: devices, readings, device classes, commands, responses,
     * decoded readings, wifi, buzzer and diagnostic requests. Item URIs and updaterConfig are
     * rejected here.
     */
    @Override
    synchronized
    public int bulkInsert(final Uri uri, final ContentValues[] contentValues) {
        SQLiteDatabase db = null;

        int type = uriMatcher.match(uri);

        if (type != 2 &&
                type != 0 &&
                type != 4 &&
                type != 6 &&
                type != 8 &&
                type != 10 &&
                type != 12 &&
                type != 14 &&
                type != 16)
            throw new IllegalArgumentException("Unknown URI " + uri);

        ContentValues[] inserts = null;
        int numRows = 0;
        // The caller's rows are copied into a new array; a null or empty array is replaced by a
        // single empty ContentValues, so the loop below always runs at least once.
        if (contentValues != null && contentValues.length > 0) {
            inserts = new ContentValues[contentValues.length];
            for (final ContentValues values : contentValues) {
                inserts[numRows++] = values;
            }
        } else {
            inserts = new ContentValues[1];
            inserts[0] = new ContentValues();
        }

        final String TABLE_NAME = getTableName(uri);

        // Decoded rows go to the in-memory map one at a time, with no transaction, and only
        // results other than -1 are counted.
        if (type == 10) {
            int rowsInserted =  0;
            for (ContentValues cv : inserts) {
                long rowId = insertDecodedRow(TABLE_NAME, cv);
                if (rowId != -1) ++rowsInserted;
            }

            numRows = rowsInserted;
        } else {
            db = getDatabaseForAuthority(uri.getAuthority());

            // The inserts run in one transaction. The first insert returning -1 sets the count to
            // -1 and stops the loop, so setTransactionSuccessful is skipped and endTransaction
            // rolls back the rows already written. For example, with three rows where the second
            // fails, the first is undone and the call throws below.
            db.beginTransaction();

            // don't allow partial transfers
            int rowsInserted = 0;
            try {
                for (ContentValues cv : inserts) {
                    long rowId = db.insert(TABLE_NAME, null, cv);
                    if (rowId == -1) {
                        rowsInserted = -1;
                        break;
                    }

                    ++rowsInserted;
                }

                if (rowsInserted != -1) db.setTransactionSuccessful();
            } finally {
                db.endTransaction();  // rollback if not committed
            }

            numRows = rowsInserted;
        }

        // One notification goes to the collection URI for the whole batch; a count of zero or -1
        // ends in SQLException instead of a return.
        if (numRows > 0)
            getContext().getContentResolver().notifyChange(uri, null);
        else
            throw new SQLException("Failed to perform bulk insert fro " + uri);

        return numRows;
    }

    /**
     * Accepts the same collection codes as bulkInsert plus updaterConfig. The caller's values are
     * copied before use, so the caller's ContentValues is not changed by this call.
     */
    @Override
    synchronized
    public Uri insert(final Uri uri, final ContentValues contentValues) {
        SQLiteDatabase db = null;
        long rowId;

        int type = uriMatcher.match(uri);

        if (type != 2 &&
                type != 0 &&
                type != 4 &&
                type != 6 &&
                type != 8 &&
                type != 10 &&
                type != 12 &&
                type != 14 &&
                type != 16 &&
                type != 23)
            throw new IllegalArgumentException("Unknown URI " + uri);

        ContentValues values = (contentValues != null) ? new ContentValues(contentValues) : new ContentValues();

        final String TABLE_NAME = getTableName(uri);

        // insert record into our local database
        if (type == 10)
            rowId = insertDecodedRow(TABLE_NAME, values);
        else {
            db = getDatabaseForAuthority(uri.getAuthority());
            // For the devices table, whose address column replaces on conflict, an existing
            // address yields a new row id rather than a failure.
            rowId = db.insert(TABLE_NAME, null, values);
        }

        // if adding was successful
        if (rowId > 0) {
            // build an updated URI
            Uri itemUri = ContentUris.withAppendedId(Uri.parse("content://" + uri.getAuthority() + "/" + TABLE_NAME), rowId);

            // are we just adding data in batch mode?
            String batch = uri.getQueryParameter("batch");
            // In batch mode the collection URI only joins the pending set; applyBatch is the one
            // caller that sends them. An insert with batch=true made outside applyBatch therefore
            // stays unnotified until the next applyBatch completes.
            if( batch != null && "true".equals(batch) ) {
                if( TABLE_NAME != null )
                    addPendingUri(Uri.parse("content://" + uri.getAuthority() + "/" + TABLE_NAME));
            } else {
                // notify all listeners of changes and return itemUri:
                getContext().getContentResolver().notifyChange(itemUri, null);
            }

            return itemUri;
        }

        // Reached when db.insert returns -1, or when a row id of 0 or below comes back.
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Static, so ids increase across every instance in the process; they start at 1, are never
     * reused, and are not reset when rows are purged.
     */
    private static long nextDecodedRowId = 1;
    /**
     * A LinkedHashMap keeps insertion order, which is also ascending id order; the TTL purge in
     * insertDecodedRow walks keys in that order, oldest first.
     */
    private LinkedHashMap<Long, DecodedRow> decodedRows = new LinkedHashMap<Long, DecodedRow>();

    /**
     * One in-memory decoded reading; data is held as a String, as read by getAsString in
     * insertDecodedRow.
     */
    final
    class DecodedRow {
        public String address;
        public String data;
        public long dateCreated;

        public DecodedRow(String address, String data, long dateCreated) {
            this.address = address;
            this.data = data;
            this.dateCreated = dateCreated;
        }
    }

    /**
     * A table name other than decodedReadings returns 0 without storing anything. Before each
     * insert, rows older than one day are purged, and the new row gets the next id.
     */
    private long insertDecodedRow(String TABLE_NAME, ContentValues contentValues) {
        if (!TABLE_NAME_DECODED_READINGS.equals(TABLE_NAME))
            return 0;

        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before being widened to long.
        long ONE_DAY = 1 * 24 * 60 * 60 * 1000; // 1 day in milliseconds
        synchronized(decodedRows) {
            // purge the oldest rows that have outlived their TTL
            Long[] keys= new Long[decodedRows.size()];
            decodedRows.keySet().toArray(keys);
            Logger.v("VirtualHubProvider", "decoded data table rows: " + Arrays.toString(keys));

            long now = System.currentTimeMillis();
            // The purge stops at the first row not older than a day. With keys in insertion order
            // and ages of 30 h, 2 h and 26 h, only the first is removed, because the loop ends at
            // the 2 h row. Ages come from caller-supplied dateCreated values, so they are not
            // guaranteed to fall with insertion order.
            for (int i = 0; i < keys.length && now - decodedRows.get(keys[i]).dateCreated > ONE_DAY; ++i) {
                decodedRows.remove(keys[i]);
                Logger.i("VirtualHubProvider", String.format("purged decoded data row id %d due to its TTL", keys[i]));
            }
        }

        // generate the row for caching
        String address = contentValues.getAsString(COLUMN_NAME_ADDRESS);
        String data = contentValues.getAsString(COLUMN_NAME_DATA);
        // dateCreated must be present: getAsLong returns a Long, and unboxing a missing value
        // throws NullPointerException.
        long dateCreated = contentValues.getAsLong(COLUMN_NAME_DATE_CREATED);
        DecodedRow row = new DecodedRow(address, data, dateCreated);

        // save the row into the cache
        synchronized (decodedRows) { decodedRows.put(nextDecodedRowId, row); }

        // Returns the id just used, then advances the counter, so the first row ever stored gets
        // id 1.
        return nextDecodedRowId++;
    }

    private MatrixCursor buildDecodedRowCursor(long rowId, String[] projection) {
        // Requested columns must include rowId (i.e. _ID)
        String[] columns;
        // _id is added to any projection so the row can be identified, and duplicates collapse.
        // Because the columns pass through a HashSet, the cursor's column order is not the order
        // the caller asked for; callers should look columns up by name.
        if (projection != null) {
            HashSet<String> tmp = new HashSet<String>(Arrays.asList(projection));
            tmp.add(_ID);

            columns = tmp.toArray(new String[tmp.size()]);
        } else {
            columns = new String[] { _ID, COLUMN_NAME_ADDRESS, COLUMN_NAME_DATA, COLUMN_NAME_DATE_CREATED };
        }

        // Populate the row one value at a time
        Object[] values = new Object[columns.length];
        MatrixCursor cursor = new MatrixCursor(columns);
        synchronized(decodedRows) {
            // An unknown or purged id leaves the cursor with its columns but no rows. A requested
            // column that is none of the four known names stays null in the row.
            DecodedRow row = decodedRows.get(rowId);
            if (row != null) {
                int next = 0;
                for (String column : columns) {
                    if (column.equals(_ID)) values[next] = rowId;
                    if (column.equals(COLUMN_NAME_ADDRESS)) values[next] = row.address;
                    if (column.equals(COLUMN_NAME_DATA)) values[next] = row.data;
                    if (column.equals(COLUMN_NAME_DATE_CREATED)) values[next] = row.dateCreated;
                    ++next;
                }
                cursor.addRow(values);
            }
        }

        return cursor;
    }

    /**
     * Collection and item codes map to the same table. Codes 20 to 22 and URIs that match nothing
     * (-1) fall to default and give null; insert and bulkInsert reject those codes first, and
     * update throws on null.
     */
    private static String getTableName(final Uri uri) {
        String table_name = null;

        switch (uriMatcher.match(uri)) {
            default:
                break;
            case 1:
            case 0:
                table_name = TABLE_NAME_DEVICES;
                break;
            case 3:
            case 2:
                table_name = TABLE_NAME_READINGS;
                break;
            case 5:
            case 4:
                table_name = TABLE_NAME_DEVICE_CLASSES;
                break;
            case 7:
            case 6:
                table_name = TABLE_NAME_COMMANDS;
                break;
            case 9:
            case 8:
                table_name = TABLE_NAME_COMMAND_RESPONSES;
                break;
            case 11:
            case 10:
                table_name = TABLE_NAME_DECODED_READINGS;
                break;
            case 13:
            case 12:
                table_name = "wifiConfig";
                break;
            case 15:
            case 14:
                table_name = "buzzerConfig";
                break;
            case 17:
            case 16:
                table_name = "diagnosticRequests";
                break;
            case 19:
            case 18:
                table_name = "diagnosticEventTypes";
                break;
            case 24:
            case 23:
                table_name = "updaterConfig";
                break;
        }

        return table_name;
    }

    /**
     * Returns the writable database for whichever authority matches, or null for any other
     * authority.
     */
    private SQLiteDatabase getDatabaseForAuthority(final String authority) {
        SQLiteDatabase db = null;

        if (authority.equals(AUTHORITY))
            db = databaseHelper.getWritableDatabase();

        if (authority.equals(AUTHORITY_DIAGNOSTICS))
            db = diagnosticsDatabaseHelper.getWritableDatabase();

        return db;
    }

    /**
     * decodedReadings and diagnosticEventTypes return 0 with nothing removed; decoded rows leave
     * memory only through query case 11 or the TTL purge.
     */
    @Override
    synchronized
    public int delete(final Uri uri, String where, String[] whereArgs) {
        final String TABLE_NAME = getTableName(uri);
        int count = 0;
        long row;

        // decoded readings and diagnostic event types are not deleted here
        if ("decodedReadings".equals(TABLE_NAME))
            return count;

        if ("diagnosticEventTypes".equals(TABLE_NAME))
            return count;

        SQLiteDatabase db = getDatabaseForAuthority(uri.getAuthority());

        // The last path segment decides the branch: "devices/12" gives 12, while "devices" is not
        // numeric and gives -1. With -1 the caller's where is used as is, and a null where removes
        // every row of the table, which resetAuthTable relies on.
        row = parseRowId(uri);

        if (row < 0) {
            count = db.delete(TABLE_NAME, where, whereArgs);
        } else {
            // The id is inlined into the SQL rather than bound, so whereArgs still line up with
            // the placeholders in the caller's where, which is wrapped in parentheses so any OR it
            // holds stays inside the AND.
            String myWhere = _ID + "=" + row;
            if (where != null)
                myWhere = myWhere + " AND (" + where + ")";

            count = db.delete(TABLE_NAME, myWhere, whereArgs);
        }

        // Notification happens only when at least one row went; a batch-mode delete adds the
        // collection URI to the pending set instead.
        if(count > 0) {
            // are we in batch mode?
            String batch = uri.getQueryParameter("batch");
            if( batch != null && "true".equals(batch) ) {
                if( TABLE_NAME != null )
                    addPendingUri(Uri.parse("content://" + uri.getAuthority() + "/" + TABLE_NAME));
            } else
                getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    /**
     * Returns the last segment as a number, or -1 when it is not one. Long.parseLong throws
     * NumberFormatException for null as well as for text such as "readings", so URIs with no path
     * also give -1.
     */
    private static long parseRowId(final Uri uri)
    {
        String last = uri.getLastPathSegment();
        long row = -1;

        try {
            row = Long.parseLong(last);
        } catch (NumberFormatException nfe) { }

        return row;
    }

    @Override
    synchronized
    public int update(final Uri uri, ContentValues contentValues, String where, String[] whereArgs) {
        Logger.d("VirtualHubProvider", "Update uri=" + uri);
        // The decodedReadings and diagnosticEventTypes checks come before the null check, so those
        // two tables return 0 while an unmapped URI throws.
        final String TABLE_NAME = getTableName(uri);

        // decoded readings and diagnostic event types are not updated here
        if ("decodedReadings".equals(TABLE_NAME))
            return 0;

        if ("diagnosticEventTypes".equals(TABLE_NAME))
            return 0;

        SQLiteDatabase db = getDatabaseForAuthority(uri.getAuthority());

        if(TABLE_NAME == null)
            throw new IllegalArgumentException("Unknown URI " + uri);

        int count;
        // The same id rule as delete: a numeric last segment limits the update to that row, ANDed
        // with the caller's where.
        long row = parseRowId(uri);

        if(row < 0) {
            count = db.update(TABLE_NAME, contentValues, where, whereArgs);
        } else {
            String selection = _ID + "=" + row;
            if (where != null)
                selection = selection + " AND (" + where + ")";

            count = db.update(TABLE_NAME, contentValues, selection, whereArgs);
        }

        // Notification is on when notify is absent, "true" or "1"; any other value, such as
        // "false", suppresses it. Unlike delete, an update that changed zero rows still notifies.
        String notify = uri.getQueryParameter("notify");
        if(notify == null || "true".equals(notify) || "1".equals(notify)) {
            // Tell the listeners check if we have to notify
            Logger.d("VirtualHubProvider", "Notifying listeners...");

            // are we in batch mode?
            String batch = uri.getQueryParameter("batch");
            if( batch != null && "true".equals(batch) ) {
                if( TABLE_NAME != null )
                    addPendingUri(Uri.parse("content://" + uri.getAuthority() + "/" + TABLE_NAME));
            } else
                getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    @Override
    synchronized
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // Holds the first operation's URI, whose authority picks the database used for the
        // transaction.
        Uri prevUri = null;

        // Every operation must target the same authority, because a single transaction on one
        // database wraps them all. An empty list leaves prevUri null and gives an empty
        // result.
        for (ContentProviderOperation op : operations) {
            if (prevUri == null)
                prevUri = op.getUri();
            else if (!prevUri.getAuthority().equals(op.getUri().getAuthority()))
                throw new OperationApplicationException("Batch operations can only be performed for a unique authority.");
        }

        if (prevUri == null)
            return new ContentProviderResult[0];

        // The per-operation insert, update and delete calls fetch this same writable database, so
        // their writes join this transaction; bulkInsert's own begin and end nest inside it. Those
        // calls are synchronized on this instance, which this thread already holds.
        SQLiteDatabase db = getDatabaseForAuthority(prevUri.getAuthority());
        db.beginTransaction();

        ContentProviderResult[] results = new ContentProviderResult[operations.size()];
        try {
            // The base applyBatch applies each operation through this provider's own methods. Any
            // exception skips setTransactionSuccessful, so endTransaction rolls back every
            // operation's writes and the exception propagates before notifyPendingUris runs.
            results =  super.applyBatch(operations);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // notify observers of record changes
        notifyPendingUris();

        return results;
    }

    private synchronized void notifyPendingUris() {
        if( pendingNotifyUris.size() > 0 ) {
            Uri[] notifyUris = new Uri[pendingNotifyUris.size()];
            pendingNotifyUris.toArray(notifyUris);

            for( int i = 0; i < notifyUris.length; i++ )
                getContext().getContentResolver().notifyChange(notifyUris[i], null);

            // done with them
            clearPendingUris();
        }
    }

    /**
     * Per-instance set of collection URIs waiting for notification; all access goes through the
     * synchronized methods below.
     */
    private HashSet<Uri> pendingNotifyUris = new HashSet<Uri>();

    private synchronized
    void clearPendingUris() { pendingNotifyUris.clear(); }

    private synchronized
    void addPendingUri(final Uri uri) { pendingNotifyUris.add(uri); }

    /**
     * Each delete goes through the ContentResolver with a null where, so the devices, readings,
     * commandResponses and commands tables are emptied. The decodedReadings delete returns 0 and
     * leaves the in-memory rows alone, and device classes and the config tables are not touched.
     * The counts are only logged, and the method returns true whatever they are.
     */
    static
    public boolean resetAuthTable(final Context context) {
        int deviceRows = context.getContentResolver().delete(getDevicesUri(context), null, null);
        int readingRows = context.getContentResolver().delete(getReadingsUri(context), null, null);
        int decodedReadingRows = context.getContentResolver().delete(getDecodedReadingsUri(context), null, null);
        int cmdResponseRows = context.getContentResolver().delete(getCommandResponsesUri(context), null, null);
        int cmdRows = context.getContentResolver().delete(getCommandsUri(context), null, null);

        Logger.i("VirtualHubProvider", "number of deviceRows = " + deviceRows + " readingRows = " + readingRows + " decodedReadingRows = "+ decodedReadingRows + " cmdResponseRows = " + cmdResponseRows + " cmdRows = " + cmdRows);

        return true;
    }
}
