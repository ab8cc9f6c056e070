/*
 * Holds the start and end of a log request as boxed Longs, null until set; no code here checks
 * that start comes before end.
 */
package com.belsato.vh.device.model;

public class LogRequest {
    private Long start;
    private Long end;

    public LogRequest() {
        super();
    }

    public final Long getStart() {
        return start;
    }

    public final void setStart(Long start) {
        this.start = start;
    }

    public final Long getEnd() {
        return end;
    }

    public final void setEnd(Long end) {
        this.end = end;
    }

    @Override
    public String toString() {
        return "LogRequest{" + "start=" + start +
                ", end=" + end + '}';
    }
}
