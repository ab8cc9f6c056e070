/*
 * Builds ordered lists of PumpFrame record definitions, one list per build method, for a caller to
 * walk in list order. buildSerialDefinitions yields a single serial entry. buildFullDefinitions
 * yields the complete set, including the CGM entries from byte 0x2A onward, and
 * buildOneTouchDefinitions yields a shorter set that ends at byte 0x29 and has "Reconnect" entries
 * placed between some records. Each build method creates a new ArrayList, stores it in the one
 * shared field and returns that same list, so the field always holds the table built last.
 */
package com.belsato.vh.md.pump;

import java.util.ArrayList;

/**
 * Builds the tables of pump memory record definitions to be read from the pump.
 */
public final class PumpRecordTables {

    /**
     * Holds the most recently built table and is null until a build method runs. Each build swaps
     * in a new list, so a list returned earlier is not changed by a later build. Changes a caller
     * makes to the returned list show through this field until the next build.
     */
    private ArrayList<PumpFrame> mRecordDefinitionTable = null;

    /**
     * Returns a one-entry table whose arguments match the first entry of the other two tables,
     * except that the name is "Serial" rather than "Serial_Number".
     */
    public final ArrayList<PumpFrame> buildSerialDefinitions() {
        mRecordDefinitionTable = new ArrayList<>();
        // In every entry except the Reconnect ones, the last argument equals the byte argument
        // minus 8: 0x08 gives 0, and 0x15 (21) gives 13.
        mRecordDefinitionTable.add(// SERIAL_NUMBER
                new PumpFrame("Serial", (byte) 0x08, 15, 15, -1, 0, 1, 1, false, true, false,
                        0));
        // Returns the field's list itself, not a separate copy.
        return mRecordDefinitionTable;
    }

    /**
     * Returns the complete table, in ascending byte order except for the last entry. Bytes 0x13,
     * 0x14, 0x1B, 0x21, 0x25 and 0x2F have no entry, so the last-argument sequence skips 11, 12,
     * 19, 25, 29 and 39 in step.
     */
    public final ArrayList<PumpFrame> buildFullDefinitions() {
        // Starts a new list so that repeated calls never append to an earlier table.
        mRecordDefinitionTable = new ArrayList<>();

        mRecordDefinitionTable.add(// SERIAL_NUMBER
                new PumpFrame("Serial_Number", (byte) 0x08, 15, 15, -1, 0, 1, 1,
                        false, true, false, 0));
        // Calibration, Configuration, Basal_Programs, Pump_Tunes, BasalProgramNames and
        // AdvancedSettings3 are the entries with false as the second boolean, and all other record
        // entries pass true. Each of these six also has a nonzero pair one apart in the sixth and
        // seventh positions, here 14 and 15.
        mRecordDefinitionTable.add(// CALIBRATION
                new PumpFrame("Calibration", (byte) 0x09, 16, 16, -1, 14, 15, 1,
                        false, false, false, 1));
        mRecordDefinitionTable.add(// CONFIGURATION
                new PumpFrame("Configuration", (byte) 0x0A, 32, 32, -1, 7, 8, 1,
                        false, false, false, 2));
        mRecordDefinitionTable.add(// BASAL_PROGRAMS
                new PumpFrame("Basal_Programs", (byte) 0x0B, 64, 64, -1, 3, 4, 1,
                        false, false, false, 3));
        mRecordDefinitionTable.add(// ACTIVE_BASAL_PROGRAM
                new PumpFrame("Active_Basal_Program", (byte) 0x0C, 2, 2, -1, 0, 1, 1,
                        false, true, false, 4));
        mRecordDefinitionTable.add(// SETUP_ADVANCED
                new PumpFrame("Setup_Advanced", (byte) 0x0D, 32, 32, -1, 0, 1, 1,
                        false, true, false, 5));
        mRecordDefinitionTable.add(// SETUP_SOUND_SETTINGS
                new PumpFrame("Setup_Sound_Settings", (byte) 0x0E, 32, 32, -1, 0, 1, 1,
                        false, true, false, 6));
        mRecordDefinitionTable.add(// MISC_SETTINGS
                new PumpFrame("Miscellaneous_Settings", (byte) 0x0F, 32, 32, -1, 0, 1, 1,
                        false, true, false, 7));
        mRecordDefinitionTable.add(// REMINDER_SETTINGS
                new PumpFrame("Reminder_Settings", (byte) 0x10, 32, 32, -1, 0, 1, 1,
                        false, true, false, 8));
        mRecordDefinitionTable.add(// PUMP_TUNES
                new PumpFrame("Pump_Tunes", (byte) 0x11, 64, 64, -1, 4, 5, 1, false,
                        false, false, 9));
        mRecordDefinitionTable.add(// BASAL_PROGRAM_NAMES
                new PumpFrame("BasalProgramNames", (byte) 0x12, 16, 16, -1, 3, 4, 1,
                        false, false, false, 10));
        // This is the first entry whose eighth argument is 8 or 20. The seven such entries are the
        // only ones with true as the first boolean, and their second and third numbers differ
        // (here 112 and 56) except in the TDD entry (112, 112).
        mRecordDefinitionTable.add(// BOLUS_HISTORY
                new PumpFrame("AnimasPumpBolusHistory", (byte)0x15, 112, 56, -1, 496, 500, 8, true,
                        true, false, 13));
        mRecordDefinitionTable.add(// TDD_HISTORY
                new PumpFrame("AnimasPumpTDDHistory", (byte)0x16, 112, 112, -1, 112, 120, 8, true,
                        true, false, 14));
        // Alarm, rewind and suspend/resume histories use identical arguments in both tables, with
        // the pairs 29/30, 59/60 and 29/30 and a step of 1.
        mRecordDefinitionTable.add(// ALARM_HISTORY
                new PumpFrame("Alarm_History", (byte) 0x17, 16, 16, -1, 29, 30, 1,
                        false, true, false, 15));
        mRecordDefinitionTable.add(// REWIND_HISTORY
                new PumpFrame("Rewind_History", (byte) 0x18, 16, 16, -1, 59, 60, 1,
                        false, true, false, 16));
        mRecordDefinitionTable.add(// SUSPEND_RESUME_HISTORY
                new PumpFrame("Suspend_Resume_History", (byte) 0x19, 16, 16, -1, 29, 30, 1,
                        false, true, false, 17));
        mRecordDefinitionTable.add(// BASAL_DELIVERY_HISTORY
                new PumpFrame("AnimasPumpBasalDeliveryHistory", (byte) 0x1A, 112, 84, -1, 264, 270, 8,
                        true, true, false, 18));
        mRecordDefinitionTable.add(// CLOCK_DISPLAY_MODE
                new PumpFrame("Clock_Display_Mode", (byte) 0x1C, 2, 2, -1, 0, 1, 1,
                        false, true, false, 20));
        mRecordDefinitionTable.add(// BGM_DISPLAY_MODE
                new PumpFrame("BG_Display_Mode", (byte) 0x1D, 2, 2, -1, 0, 1, 1,
                        false, true, false, 21));
        mRecordDefinitionTable.add(// SOFTWARE_REVISION_CODE
                new PumpFrame("Software_Version_Code", (byte) 0x1e, 12, 12, -1, 0, 1, 1,
                        false, true, false, 22));
        mRecordDefinitionTable.add(// S_MCU_REVISION_CODE
                new PumpFrame("Slave_MCU_Revision_Code", (byte) 0x1f, 2, 2, -1, 0, 1,
                        1, false, true, false, 23));
        mRecordDefinitionTable.add(// P_MCU_REVISION_CODE
                new PumpFrame("Periph_MCU_Revision_Code", (byte) 0x20, 2, 2, -1, 0, 1,
                        1, false, true, false, 24));
        mRecordDefinitionTable.add(// UI_LANGUAGE_BASE
                new PumpFrame("UI_Language_Base", (byte) 0x22, 32, 32, -1, 0, 1, 1,
                        false, true, false, 26));
        mRecordDefinitionTable.add(// UI_LANGUAGE_SETTINGS
                new PumpFrame("UI_Language_Settings", (byte) 0x23, 4, 4, -1, 0, 1,
                        1, false, true, false, 27));

        mRecordDefinitionTable.add(// MODEL_CONFIGURATION
                new PumpFrame("Pump_Model_Configuration", (byte) 0x24, 2, 2, -1, 0, 1, 1,
                        false, true, false, 28));
        // Repeats the first bolus history's numbers (112, 56, 496/500, step 8) under byte 0x26.
        mRecordDefinitionTable.add(// BOLUS_HISTORY2
                new PumpFrame("AnimasPumpBolus2History", (byte)0x26, 112, 56, -1, 496, 500, 8,
                        true, true, false, 30));
        mRecordDefinitionTable.add(// ADVANCED_SETTINGS3
                new PumpFrame("AdvancedSettings3", (byte) 0x27, 64, 64, -1, 2, 3,
                        1, false, false, false, 31));
        // Uses 120 and 12 with step 20, as the CGM glucose entry does with 120 and 72. The other
        // multi-step history entries in this table use 112 with step 8.
        mRecordDefinitionTable.add(// BG_HISTORY
                new PumpFrame("AnimasPumpBGRecords", (byte)0x28, 120, 12, -1, 1020, 1022, 20,
                        true, true, false, 32));
        mRecordDefinitionTable.add(// RF_PAIRING_INFORMATION
                new PumpFrame("RF_Pairing_Information", (byte)0x29, 16, 16, -1, 0, 1, 1,
                        false, true, false, 33));
        // From here to the end, the entries are CGM records that buildOneTouchDefinitions does not
        // include.
        mRecordDefinitionTable.add(// CGM_SETTINGS
                new PumpFrame("CGM_Settings", (byte)0x2A, 30, 30, -1, 0, 1, 1, false,
                        true, false, 34));
        mRecordDefinitionTable.add(// CGM_WARNING_HISTORY
                new PumpFrame("CGM_Warning_History", (byte)0x2B, 112, 98, -1, 440, 447, 8,
                        true, true, false, 35));
        mRecordDefinitionTable.add(// CGM_SESSION_HISTORY
                new PumpFrame("CGM_Session_History", (byte)0x2C, 16, 16, -1, 0, 1, 1, false,
                        true, false, 36));
        // Has the smallest sizes in either table, 1 and 1.
        mRecordDefinitionTable.add(// CGM_ENGINE_STATE_PAGE
                new PumpFrame("CGM_Engine_State", (byte)0x2E, 1, 1, -1, 0, 1, 1, false, true,
                        false, 38));
        mRecordDefinitionTable.add(// CGM_TIME_ADJUST_HISTORY
                new PumpFrame("CGM_Time_Adjust_History", (byte)0x30, 16, 16, -1, 0, 1, 1,
                        false, true, false, 40));
        // Added last although its byte 0x2D falls between 0x2C and 0x2E, so a caller walking the
        // list reaches it after the 0x30 entry. Its pair, 15860/15872, is the largest in either
        // table.
        mRecordDefinitionTable.add(// CGM_GLUCOSE_HISTORY
                new PumpFrame("CGM_Glucose_History", (byte)0x2D, 120, 72, -1, 15860, 15872, 20,
                        true, true, false, 37));

        // The returned list is the same object now held in the field.
        return mRecordDefinitionTable;
    }

    /**
     * Returns the OneTouch table, which has the same settings entries as the full table up to byte
     * 0x12. It then has the same records as the full table up to 0x29, with the bolus, TDD, basal
     * delivery, second bolus and BG histories renamed, and five Reconnect entries placed between
     * them.
     */
    public final ArrayList<PumpFrame> buildOneTouchDefinitions() {
        // Replaces whatever table the field held, including one from buildFullDefinitions.
        mRecordDefinitionTable = new ArrayList<>();

        mRecordDefinitionTable.add(// SERIAL_NUMBER
                new PumpFrame("Serial_Number", (byte) 0x08, 15, 15, -1, 0, 1, 1,
                        false, true, false, 0));
        mRecordDefinitionTable.add(// CALIBRATION
                new PumpFrame("Calibration", (byte) 0x09, 16, 16, -1, 14, 15, 1,
                        false, false, false, 1));
        mRecordDefinitionTable.add(// CONFIGURATION
                new PumpFrame("Configuration", (byte) 0x0A, 32, 32, -1, 7, 8, 1,
                        false, false, false, 2));
        mRecordDefinitionTable.add(// BASAL_PROGRAMS
                new PumpFrame("Basal_Programs", (byte) 0x0B, 64, 64, -1, 3, 4, 1,
                        false, false, false, 3));
        mRecordDefinitionTable.add(// ACTIVE_BASAL_PROGRAM
                new PumpFrame("Active_Basal_Program", (byte) 0x0C, 2, 2, -1, 0, 1, 1,
                        false, true, false, 4));
        mRecordDefinitionTable.add(// SETUP_ADVANCED
                new PumpFrame("Setup_Advanced", (byte) 0x0D, 32, 32, -1, 0, 1, 1,
                        false, true, false, 5));
        mRecordDefinitionTable.add(// SETUP_SOUND_SETTINGS
                new PumpFrame("Setup_Sound_Settings", (byte) 0x0E, 32, 32, -1, 0, 1, 1,
                        false, true, false, 6));
        mRecordDefinitionTable.add(// MISC_SETTINGS
                new PumpFrame("Miscellaneous_Settings", (byte) 0x0F, 32, 32, -1, 0, 1, 1,
                        false, true, false, 7));
        mRecordDefinitionTable.add(// REMINDER_SETTINGS
                new PumpFrame("Reminder_Settings", (byte) 0x10, 32, 32, -1, 0, 1, 1,
                        false, true, false, 8));
        mRecordDefinitionTable.add(// PUMP_TUNES
                new PumpFrame("Pump_Tunes", (byte) 0x11, 64, 64, -1, 4, 5, 1, false,
                        false, false, 9));
        mRecordDefinitionTable.add(// BASAL_PROGRAM_NAMES
                new PumpFrame("BasalProgramNames", (byte) 0x12, 16, 16, -1, 3, 4, 1,
                        false, false, false, 10));
        // A Reconnect entry carries byte 0, zero sizes, step 0 and -1 as its last argument, unlike
        // any record entry. Its position in the list is what places it in the walk, here just
        // before the bolus history.
        mRecordDefinitionTable.add(// OTP RECONNECT
                new PumpFrame("Reconnect", (byte) 0, 0, 0, -1, 0, 0, 0, false, false,
                        false, -1));
        // Where the full table uses 112 and 56 with step 8 and a true first boolean, this entry
        // uses 16, 16, the pair 499/500, step 1 and false. The TDD, basal delivery, second bolus
        // and BG entries follow the same pattern with the pairs 119/120, 269/270, 499/500 and
        // 999/1000.
        mRecordDefinitionTable.add(// BOLUS_HISTORY
                new PumpFrame("OneTouchPumpBolusHistory", (byte)0x15, 16, 16, -1, 499, 500, 1, false,
                        true, false, 13));
        // This second Reconnect sits between the bolus and TDD histories.
        mRecordDefinitionTable.add(// OTP RECONNECT
                new PumpFrame("Reconnect", (byte) 0, 0, 0, -1, 0, 0, 0, false, false,
                        false, -1));
        mRecordDefinitionTable.add(// TDD_HISTORY
                new PumpFrame("OneTouchPumpTDDHistory", (byte)0x16, 16, 16, -1, 119, 120, 1, false,
                        true, false, 14));
        mRecordDefinitionTable.add(// ALARM_HISTORY
                new PumpFrame("Alarm_History", (byte) 0x17, 16, 16, -1, 29, 30, 1,
                        false, true, false, 15));
        mRecordDefinitionTable.add(// REWIND_HISTORY
                new PumpFrame("Rewind_History", (byte) 0x18, 16, 16, -1, 59, 60, 1,
                        false, true, false, 16));
        mRecordDefinitionTable.add(// SUSPEND_RESUME_HISTORY
                new PumpFrame("Suspend_Resume_History", (byte) 0x19, 16, 16, -1, 29, 30, 1,
                        false, true, false, 17));
        mRecordDefinitionTable.add(// BASAL_DELIVERY_HISTORY
                new PumpFrame("OneTouchPumpBasalDeliveryHistory", (byte) 0x1A, 16, 16, -1, 269, 270, 1,
                        false, true, false, 18));
        // Follows the basal delivery history. The remaining Reconnect entries follow the second
        // bolus history and the BG history.
        mRecordDefinitionTable.add(// OTP RECONNECT
                new PumpFrame("Reconnect", (byte) 0, 0, 0, -1, 0, 0, 0, false, false,
                        false, -1));
        mRecordDefinitionTable.add(// CLOCK_DISPLAY_MODE
                new PumpFrame("Clock_Display_Mode", (byte) 0x1C, 2, 2, -1, 0, 1, 1,
                        false, true, false, 20));
        mRecordDefinitionTable.add(// BGM_DISPLAY_MODE
                new PumpFrame("BG_Display_Mode", (byte) 0x1D, 2, 2, -1, 0, 1, 1,
                        false, true, false, 21));
        mRecordDefinitionTable.add(// SOFTWARE_REVISION_CODE
                new PumpFrame("Software_Version_Code", (byte) 0x1e, 12, 12, -1, 0, 1, 1,
                        false, true, false, 22));
        mRecordDefinitionTable.add(// S_MCU_REVISION_CODE
                new PumpFrame("Slave_MCU_Revision_Code", (byte) 0x1f, 2, 2, -1, 0, 1,
                        1, false, true, false, 23));
        mRecordDefinitionTable.add(// P_MCU_REVISION_CODE
                new PumpFrame("Periph_MCU_Revision_Code", (byte) 0x20, 2, 2, -1, 0, 1,
                        1, false, true, false, 24));
        mRecordDefinitionTable.add(// UI_LANGUAGE_BASE
                new PumpFrame("UI_Language_Base", (byte) 0x22, 32, 32, -1, 0, 1, 1,
                        false, true, false, 26));
        mRecordDefinitionTable.add(// UI_LANGUAGE_SETTINGS
                new PumpFrame("UI_Language_Settings", (byte) 0x23, 4, 4, -1, 0, 1,
                        1, false, true, false, 27));
        mRecordDefinitionTable.add(// MODEL_CONFIGURATION
                new PumpFrame("Pump_Model_Configuration", (byte) 0x24, 2, 2, -1, 0, 1, 1,
                        false, true, false, 28));
        mRecordDefinitionTable.add(// BOLUS_HISTORY2
                new PumpFrame("OneTouchPumpBolus2History", (byte)0x26, 16, 16, -1, 499, 500, 1,
                        false, true, false, 30));
        mRecordDefinitionTable.add(// OTP RECONNECT
                new PumpFrame("Reconnect", (byte) 0, 0, 0, -1, 0, 0, 0, false, false,
                        false, -1));
        mRecordDefinitionTable.add(// ADVANCED_SETTINGS3
                new PumpFrame("AdvancedSettings3", (byte) 0x27, 64, 64, -1, 2, 3,
                        1, false, false, false, 31));
        // The BG pair here is 999/1000, against 1020/1022 in the full table.
        mRecordDefinitionTable.add(// BG_HISTORY
                new PumpFrame("OneTouchPumpBGRecords", (byte)0x28, 16, 16, -1, 999, 1000, 1,
                        false, true, false, 32));
        mRecordDefinitionTable.add(// OTP RECONNECT
                new PumpFrame("Reconnect", (byte) 0, 0, 0, -1, 0, 0, 0, false, false,
                        false, -1));
        mRecordDefinitionTable.add(// RF_PAIRING_INFORMATION
                new PumpFrame("RF_Pairing_Information", (byte)0x29, 16, 16, -1, 0, 1, 1,
                        false, true, false, 33));

        // The table ends at RF pairing information, so no CGM entry is present.
        return mRecordDefinitionTable;
    }
}
