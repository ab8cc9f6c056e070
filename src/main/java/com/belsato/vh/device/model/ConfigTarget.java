/*
 * Names what a configuration entry applies to, looked up by position.
 */
package com.belsato.vh.device.model;

public enum ConfigTarget {
    NA,
    SENSOR,
    SENSOR_CLASS
    ;

    /**
     * Matches on declaration position, so NA is 0, SENSOR is 1 and SENSOR_CLASS is 2. Reordering
     * the constants changes this mapping, and any other number returns null.
     */
    public static ConfigTarget fromOrdinal(int ordinal) {
        for (ConfigTarget configTarget : ConfigTarget.values()) {
            if (configTarget.ordinal() == ordinal) {
                return configTarget;
            }
        }
        return null;
    }
}
