/*
 * Carries one block of raw bytes with its timestamp in milliseconds and an optional label, which
 * the two-argument constructor leaves null.
 */
package com.belsato.vh.content;

import java.util.Arrays;
import java.util.Date;

/** POJO around data, with timestamp and optional label */
public final class TimedData {
    public long timestamp;
    public byte[] data;
    public String label;

    public TimedData(long timestamp, byte[] data) {
        this.timestamp = timestamp;
        this.data = data;
    }

    public TimedData(long timestamp, byte[] data, String label) {
        this.timestamp = timestamp;
        this.data = data;
        this.label = label;
    }

    @Override
    public final String toString() {
        // Omits the label, and the bytes print as signed decimal values such as [1, -2].
        StringBuilder builder = new StringBuilder();
        builder.append("[").append(new Date(timestamp).toString()).append("] ");
        builder.append(Arrays.toString(data));
        return builder.toString();
    }
}
