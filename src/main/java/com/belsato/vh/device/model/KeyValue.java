/*
 * Pairs a string key with a raw byte value, the entry type kept in a SensorState's key-value list.
 */
package com.belsato.vh.device.model;

public class KeyValue {
    private String key;
    private byte[] value;

    public final String getKey() {
        return key;
    }

    public final void setKey(String key) {
        this.key = key;
    }

    public final byte[] getValue() {
        return value;
    }

    public final void setValue(byte[] value) {
        this.value = value;
    }

    /**
     * The value prints as its list of bytes, for example [49, 50] for the two bytes 49 and 50, or
     * null if unset.
     */
    public String toString()
    {
        return new StringBuilder("KeyValue{")
                .append("key='")
                .append(this.key)
                .append('\'')
                .append(", value=")
                .append(java.util.Arrays.toString(this.value))
                .append('}').toString();
    }
}
