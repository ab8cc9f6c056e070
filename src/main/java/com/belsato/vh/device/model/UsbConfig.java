/*
 * USB settings for a sensor: a poll interval and the authWithSerialNumber flag, both boxed and
 * null until set.
 */
package com.belsato.vh.device.model;

public class UsbConfig {
    /**
     * This class enforces no unit or range for the interval, and a null value must be handled
     * before unboxing.
     */
    private Long pollInterval;
    private Boolean authWithSerialNumber;

    public final Long getPollInterval() {
        return pollInterval;
    }

    public final void setPollInterval(Long pollInterval) {
        this.pollInterval = pollInterval;
    }

    public final Boolean getAuthWithSerialNumber() {
        return authWithSerialNumber;
    }

    public final void setAuthWithSerialNumber(Boolean authWithSerialNumber) {
        this.authWithSerialNumber = authWithSerialNumber;
    }

    public String toString()
    {
        return new StringBuilder("UsbConfig{")
                .append("pollInterval=")
                .append(this.pollInterval)
                .append(", authWithSerialNumber=")
                .append(this.authWithSerialNumber)
                .append('}').toString();
    }
}
