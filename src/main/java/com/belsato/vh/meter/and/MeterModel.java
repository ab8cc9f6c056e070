/*
 * Maps the model code in a system-info block to a MeterModelType. detectModel reads bytes 6 and 7,
 * looks up the code's hex text in a fixed name table, and converts the name to an enum constant,
 * falling back to Other.
 */
package com.belsato.vh.meter.and;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for determining the meter model.
 */
public final class MeterModel {

    /**
     * Other is the result for any code missing from modelNames and for input too short to read.
     */
    public enum MeterModelType {
        Bayer,
        Freestyle,
        Ultra,
        Ultra2,
        UltraMini,
        Select,
        Other
    };
    
    /**
     * Keys are "0x" plus lowercase hex without leading zeros, the exact form detectModel builds;
     * the map is read-only after the static block.
     */
    private static final Map<String, String> modelNames;

    static {
        Map<String, String> names = new HashMap<>();

        names.put("0x9", "Ultra");
        names.put("0x19", "Ultra2");
        names.put("0x29", "UltraMini");
        names.put("0x39", "Select");
        names.put("0xc", "Freestyle^FreedomLite");
        names.put("0xd", "Contour");
        modelNames = Collections.unmodifiableMap(names);
    }

    public static MeterModelType detectModel(byte[] systemInfo) {
        MeterModelType rtnval = MeterModelType.Other;
        int building;
        String model = "0x00";
        String name = null;

        if ((systemInfo != null) && (systemInfo.length >= 8)) {
            // Byte 7 is the high byte and byte 6 the low one: 0x19 and 0x00 give key "0x19" and
            // name Ultra2; byte 7 is used signed, so at 0x80 or above the code sign-extends into
            // an eight-digit key that matches no entry.
            building = systemInfo[7] << 8 | (systemInfo[6] & 0xff);
            model = "0x" + Integer.toHexString(building);
        }
        // Null or fewer than 8 bytes leaves "0x00", which is not a key, so the result is Other.
        name = modelNames.get(model);
        if (name != null) {
            if (name.equalsIgnoreCase("Contour"))
                rtnval = MeterModelType.Bayer;
            if (name.equalsIgnoreCase("Ultra"))
                rtnval = MeterModelType.Ultra;
            if (name.equalsIgnoreCase("Ultra2"))
                rtnval = MeterModelType.Ultra2;
            if (name.equalsIgnoreCase("Select"))
                rtnval = MeterModelType.Select;
            if (name.equalsIgnoreCase("Freestyle^FreedomLite"))
                rtnval = MeterModelType.Freestyle;
            if (name.equalsIgnoreCase("UltraMini"))
                rtnval = MeterModelType.UltraMini;
        }

        return rtnval;
    }

}
