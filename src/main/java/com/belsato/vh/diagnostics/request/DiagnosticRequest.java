/*
 * Carries one diagnostic request together with the log data attached to it. This covers an id
 * fixed at construction, the request time and event type, a status, snippet bytes, the span those
 * bytes cover, a sequence number and a file name. Values are filled in by setters after
 * construction, and toString summarises the request for logging.
 */
package com.belsato.vh.diagnostics.request;

import com.belsato.vh.content.diagnostics.DiagnosticEventType;

/**
 * Mutable holder shaped like ExtendedDiagnosticRequest.
 * Numeric fields read -1 until set, and the event type reads null.
 */
public final class DiagnosticRequest {
	private int requestId;
	private long requestTime= -1;
	private DiagnosticEventType eventType = null;
	private int status = -1;
	private byte[] logSnippet;
	private long logStartDate = -1;
	private long logEndDate = -1;
	private int sequenceNumber = -1;
	private String logFilename;


	// Only the id is taken from the arguments; event type, status and time stay unset.
	public DiagnosticRequest(int requestId, DiagnosticEventType eventType, int status, long requestTime) {
		this.requestId = requestId;
	}

	public final int getRequestId() {
		return requestId;
	}
	
	public final long getRequestTime() {
		return requestTime;
	}
	
	/**
	 * getRequestTime returns -1 until this is called.
	 */
	public final void setRequestTime(long requestTime) {
		this.requestTime = requestTime;
	}
	
	public final DiagnosticEventType getEventType() {
		return eventType;
	}
	
	public final void setEventType(DiagnosticEventType eventType) {
		this.eventType = eventType;
	}
	
	public final int getStatus() {
		return status;
	}
	
	public final void setStatus(int status) {
		this.status = status;
	}
	
	public final byte[] getLogSnippet() {
		return logSnippet;
	}
	
	/**
	 * The array is stored by reference, not copied, so later changes by the caller show up in
	 * getLogSnippet and in toString's null check.
	 */
	public final void setLogSnippet(byte[] logSnippet) {
		this.logSnippet = logSnippet;
	}
	
	public final long getLogStartDate() {
		return logStartDate;
	}
	
	public final void setLogStartDate(long logStartDate) {
		// No ordering check between start and end is made here, so either setter accepts any
		// value.
		this.logStartDate = logStartDate;
	}
	
	public final long getLogEndDate() {
		return logEndDate;
	}
	
	public final void setLogEndDate(long logEndDate) {
		this.logEndDate = logEndDate;
	}
	
	public final void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
	
	public final void setLogFilename(String logFilename) {
		this.logFilename = logFilename;
	}

	@Override
	public final String toString() {
		// Only the id, event type, status and whether a snippet exists are shown; times, span,
		// sequence number and file name are left out. Right after construction with id 7 it gives
		// "[DiagnosticRequest=(7) EventType null, Status -1, LogSnippet Log is null".
		StringBuilder builder = new StringBuilder("[DiagnosticRequest=(");
		builder.append(requestId);
		builder.append(") ");
		builder.append("EventType ");
		builder.append(eventType);
		builder.append(", Status ");
		builder.append(status);
		builder.append(", LogSnippet ");
		// A presence marker is printed instead of the bytes, so a large snippet does not enlarge
		// the log line.
		builder.append((logSnippet != null)? "Log is valid" : "Log is null");
		
		return builder.toString();
	}
}
