/*
 * Carries one diagnostic request with its log data, as DiagnosticRequest does, and adds a Severity
 * stored as the source and a free-form tag. The id, request time, event type, snippet, sequence
 * number, source, tag and file name can be read back. Status and the log span can only be set.
 * There is no toString, so printing an instance shows the default Object form.
 */
package com.belsato.vh.diagnostics.request;

import com.belsato.vh.content.diagnostics.DiagnosticEventType;
import com.belsato.vh.content.diagnostics.Severity;

public final class ExtendedDiagnosticRequest {

    private int requestId;
    /**
     * requestTime, status, the log span and sequenceNumber start at -1, and eventType at null,
     * until their setters run.
     */
    private long requestTime = -1;
    private DiagnosticEventType eventType = null;
    private int status = -1;
    private byte[] logSnippet;
    private long logStartDate = -1;
    private long logEndDate = -1;
    private int sequenceNumber = -1;
    /**
     * Typed as Severity, and getSource and setSource pass it through unchanged.
     */
    private Severity source;
    private String logFilename;
    private String tag;

    // Only the id is taken from the arguments; event type, status and time stay unset.
    public ExtendedDiagnosticRequest(int requestId, DiagnosticEventType eventType, int status, long requestTime) {
        this.requestId = requestId;
    }

    public final int getRequestId() {
        return requestId;
    }

    public final long getRequestTime() {
        return requestTime;
    }

    public final void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }

    public final DiagnosticEventType getEventType() {
        return eventType;
    }

    public final void setEventType(DiagnosticEventType eventType) {
        this.eventType = eventType;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final byte[] getLogSnippet() {
        return logSnippet;
    }

    /**
     * The array is stored by reference, not copied, so later changes by the caller show up in
     * getLogSnippet.
     */
    public final void setLogSnippet(byte[] logSnippet) {
        this.logSnippet = logSnippet;
    }

    public final void setLogStartDate(long logStartDate) {
        this.logStartDate = logStartDate;
    }

    public final void setLogEndDate(long logEndDate) {
        this.logEndDate = logEndDate;
    }

    public final int getSequenceNumber() {
        return sequenceNumber;
    }

    public final void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public final Severity getSource() {
        return source;
    }

    public final void setSource(Severity source) {
        this.source = source;
    }

    public final String getTag() {
        return tag;
    }

    public final void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Returns null until setLogFilename is called.
     */
    public final String getLogFilename() {
        return logFilename;
    }

    public final void setLogFilename(String logFilename) {
        this.logFilename = logFilename;
    }

}
