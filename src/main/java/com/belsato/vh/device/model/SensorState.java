/*
 * A timestamp plus a list of KeyValue entries describing a sensor's state. The timestamp starts at
 * 0 rather than null, while the list stays null until it is set or first added to.
 */
package com.belsato.vh.device.model;

import java.util.ArrayList;

public class SensorState {
    private Long timestamp;
    private ArrayList keyValues;

    public SensorState() {
        timestamp = new Long(0L);
    }

    public final Long getTimestamp() {
        return timestamp;
    }

    public final void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public final ArrayList<KeyValue> getKeyValues() {
        return keyValues;
    }

    /**
     * Replaces the whole list with the caller's list object; a later addKeyValue appends to that
     * same list.
     */
    public final void setKeyValues(ArrayList keyValues) {
        this.keyValues = keyValues;
    }

    public final void addKeyValue(KeyValue keyValue) {
        if (this.keyValues == null) {
            this.keyValues = new ArrayList();
        }
        this.keyValues.add(keyValue);
    }

    public String toString()
    {
        return new StringBuilder("SensorState{")
                .append("timestamp=")
                .append(this.timestamp)
                .append(", keyValues=")
                .append(this.keyValues)
                .append('}').toString();
    }
}
