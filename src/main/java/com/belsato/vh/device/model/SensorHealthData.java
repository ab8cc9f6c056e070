/*
 * Per-sensor status entry held in HealthData's sensor list: a sensor id, the TimeOffset times it
 * was last seen and last read, counts of pending readings, commands and command responses, whether
 * it is paired, and an invalid packet count. All fields are boxed and start null. Setters store
 * values as given with no range checks, so a negative count is kept unchanged.
 */
package com.belsato.vh.device.model;

import com.belsato.vh.codec2.TimeOffset;

public class SensorHealthData {
    private Integer id;
    private TimeOffset lastSeenTime;
    private TimeOffset lastReadTime;
    /**
     * The three pending counts are independent, and nothing keeps them in step with each other or
     * with the seen and read times.
     */
    private Integer pendingReadings;
    private Integer pendingCommands;
    private Integer pendingCommandResponses;
    /**
     * A Boolean rather than a boolean, so it has three states: true, false, and null when unset. A
     * test such as if (getPaired()) throws NullPointerException on null.
     */
    private Boolean paired;
    /**
     * An unset count reads as null, not zero, so summing invalid packets across sensors needs a
     * null check first.
     */
    private Integer invalidPackets;

    public final Integer getId() {
        return this.id;
    }

    public final void setId(Integer id) {
        this.id = id;
    }

    public final TimeOffset getLastSeenTime() {
        return this.lastSeenTime;
    }

    public final void setLastSeenTime(TimeOffset lastSeenTime) {
        this.lastSeenTime = lastSeenTime;
    }

    public final TimeOffset getLastReadTime() {
        return this.lastReadTime;
    }

    public final void setLastReadTime(TimeOffset lastReadTime) {
        this.lastReadTime = lastReadTime;
    }

    public final Integer getPendingReadings() {
        return this.pendingReadings;
    }

    public final void setPendingReadings(Integer pendingReadings) {
        this.pendingReadings = pendingReadings;
    }

    public final Integer getPendingCommands() {
        return this.pendingCommands;
    }

    public final void setPendingCommands(Integer pendingCommands) {
        this.pendingCommands = pendingCommands;
    }

    public final Integer getPendingCommandResponses() {
        return this.pendingCommandResponses;
    }

    public final void setPendingCommandResponses(Integer pendingCommandResponses) {
        this.pendingCommandResponses = pendingCommandResponses;
    }

    public final Boolean getPaired() {
        return this.paired;
    }

    public final void setPaired(Boolean paired) {
        this.paired = paired;
    }

    public final Integer getInvalidPackets() {
        return this.invalidPackets;
    }

    public final void setInvalidPackets(Integer invalidPackets) {
        this.invalidPackets = invalidPackets;
    }

    @Override
    public String toString() {
        // Unset fields print as null, and the two TimeOffset values print through their own
        // toString.
        return "SensorHealthData{" +
                "id=" + this.id +
                ", lastSeenTime=" + this.lastSeenTime +
                ", lastReadTime=" + this.lastReadTime +
                ", pendingReadings=" + this.pendingReadings +
                ", pendingCommands=" + this.pendingCommands +
                ", pendingCommandResponses=" + this.pendingCommandResponses +
                ", paired=" + this.paired +
                ", invalidPackets=" + this.invalidPackets +
                '}';
    }
}
