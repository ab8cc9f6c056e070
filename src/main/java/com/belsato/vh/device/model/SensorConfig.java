/*
 * One configuration entry: a string key, a raw byte value and the ConfigTarget it applies to, with
 * helpers that read the value as text or as a long.
 */
package com.belsato.vh.device.model;

public class SensorConfig {
    private String key;
    private byte[] value;
    private ConfigTarget target;

    public final String getKey() {
        return key;
    }

    public final void setKey(String key) {
        this.key = key;
    }

    public final byte[] getValue() {
        return value;
    }

    /**
     * Decodes with the platform default charset, so non-ASCII bytes may read differently from one
     * platform to another; a null value gives null.
     */
    public final String getValueAsString(){
        if (this.value != null) {
            return new String(this.value);
        } else {
            return null;
        }
    }

    /**
     * The value is decimal text, as getValueAsString gives it.
     */
    public final long getLongValue() {
        // Throws NumberFormatException when the value is null or not a number, for example the
        // bytes of "12a"; the bytes of "42" give 42.
        return Long.parseLong(getValueAsString());
    }

    public final void setValue(byte[] value) {
        this.value = value;
    }

    public final ConfigTarget getTarget() {
        return target;
    }

    public final void setTarget(ConfigTarget target) {
        this.target = target;
    }

    public String toString()
    {
        return new StringBuilder("SensorConfig{")
                .append("key='")
                .append(this.key)
                .append('\'')
                .append(", value=")
                .append(java.util.Arrays.toString(this.value))
                .append(", target=")
                .append(this.target)
                .append('}').toString();
    }

}
