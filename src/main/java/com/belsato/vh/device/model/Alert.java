/*
 * Mutable holder for one alert, carried in Message2's alert slot: a description, a TimeOffset
 * time, an ErrorCode type, a Severity, an attached LogUpload and an Integer id. Each field has its
 * own getter and setter with no checks, and toString renders them all.
 */
package com.belsato.vh.device.model;

import com.belsato.vh.codec2.TimeOffset;

public class Alert {
    private String description;
    private TimeOffset time;
    private ErrorCode alertType;
    private Severity alertSeverityType;
    private LogUpload logUpload;
    /**
     * A boxed Integer, so the id stays null until setAlertId is called, and callers that unbox it
     * must handle that case.
     */
    private Integer alertId;

    public final Integer getAlertId() {
        return alertId;
    }

    public final void setAlertId(Integer alertId) {
        this.alertId = alertId;
    }

    public final String getDescription() {
        return this.description;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final TimeOffset getTime() {
        return this.time;
    }

    public final void setTime(TimeOffset time) {
        this.time = time;
    }

    public final ErrorCode getAlertType() {
        return this.alertType;
    }

    public final void setAlertType(ErrorCode alertType) {
        this.alertType = alertType;
    }

    public final Severity getAlertSeverityType() {
        return this.alertSeverityType;
    }

    public final void setAlertSeverityType(Severity alertSeverityType) {
        this.alertSeverityType = alertSeverityType;
    }

    public final LogUpload getLogUpload() {
        return this.logUpload;
    }

    public final void setLogUpload(LogUpload logUpload) {
        this.logUpload = logUpload;
    }

    @Override
    public String toString() {
        // Concatenation prints "null" for any unset field, and the id is labelled alertID, so
        // anything reading this text must match that spelling.
        return "Alert{" +
                "description='" + this.description + '\'' +
                ", time=" + this.time +
                ", alertType=" + this.alertType +
                ", alertSeverityType=" + this.alertSeverityType +
                ", logUpload=" + this.logUpload +
                ", alertID=" + this.alertId +
                '}';
    }
}
