/*
 * Mutable aggregate for one alert type, collected into HealthData through addAlertSummary: its
 * ErrorCode and Severity, how many times it occurred, the TimeOffset of the latest occurrence and
 * the LogUpload of the latest log. Each field is set on its own, so nothing keeps count consistent
 * with lastOccurrence or lastLog.
 */
package com.belsato.vh.device.model;

import com.belsato.vh.codec2.TimeOffset;

public class AlertSummary {
    private ErrorCode alertType;
    private Severity alertSeverityType;
    /**
     * A boxed count is null until set, and unboxing an unset count throws NullPointerException.
     */
    private Integer count;
    private TimeOffset lastOccurrence;
    private LogUpload lastLog;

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

    public final Integer getCount() {
        return this.count;
    }

    public final void setCount(Integer count) {
        this.count = count;
    }

    public final TimeOffset getLastOccurrence() {
        return this.lastOccurrence;
    }

    public final void setLastOccurrence(TimeOffset lastOccurrence) {
        this.lastOccurrence = lastOccurrence;
    }

    public final LogUpload getLastLog() {
        return this.lastLog;
    }

    public final void setLastLog(LogUpload lastLog) {
        this.lastLog = lastLog;
    }

    @Override
    public String toString() {
        // Unset fields appear as null, and nested values print through their own toString.
        return "AlertSummary{" +
                "alertType=" + alertType +
                ", alertSeverityType=" + alertSeverityType +
                ", count=" + count +
                ", lastOccurrence=" + lastOccurrence +
                ", lastLog=" + lastLog +
                '}';
    }
}
