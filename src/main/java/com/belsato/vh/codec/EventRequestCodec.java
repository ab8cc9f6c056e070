/*
 * Encodes and decodes AndroidPackage as three numbered fields through the shared TypeRegistry. The
 * same file also holds buildEventLogs, which turns rows of an Android Cursor into
 * ExtendedDiagnosticRequest objects. The static readEventRequest reads tags until EOF and skips
 * fields it does not know. buildEventLogs walks the cursor from its first row and fills each
 * request from named columns. It falls back to -1 or null when a column is absent or holds SQL
 * NULL.
 */
package com.belsato.vh.codec;

import android.database.Cursor;

import com.belsato.vh.content.diagnostics.DiagnosticEventType;
import com.belsato.vh.content.diagnostics.Severity;
import com.belsato.vh.device.model.AndroidPackage;
import com.belsato.vh.diagnostics.request.ExtendedDiagnosticRequest;
import com.belsato.vh.protobuf.FieldCodec;
import com.belsato.vh.protobuf.FieldTag;
import com.belsato.vh.protobuf.ProtoReader;
import com.belsato.vh.protobuf.ProtoWriter;
import com.belsato.vh.protobuf.RegistryHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Protobuf codec for {@link AndroidPackage}.
 */
public final class EventRequestCodec extends RegistryHolder implements
		FieldCodec<AndroidPackage> {

	/**
	 * Writes name, version and versionCode as fields 1, 2 and 3. readEventRequest reads the same
	 * numbers, so the two sides must change together.
	 */
	final class EventRequestWriter implements ProtoWriter.ValueWriter<AndroidPackage> {
		@Override
		public final void write(final ByteArrayOutputStream out, final Object val) throws IOException {
			final AndroidPackage src = (AndroidPackage) val;
			this.outer.getRegistry().write(out, 1, src.getName());
			this.outer.getRegistry().write(out, 2, src.getVersion());
			this.outer.getRegistry().write(out, 3, src.getVersionCode());
		}

		private EventRequestCodec outer;

		EventRequestWriter() {
			this.outer = EventRequestCodec.this;
		}
	}

	/**
	 * readEventRequest is static, so decoding an AndroidPackage depends on no codec instance and
	 * all three fields are read as strings.
	 */
	public final class EventRequestReader implements ProtoReader.ValueReader<AndroidPackage> {
		@Override
		public final Object read(final ByteArrayInputStream in) throws IOException {
			return readEventRequest(in);
		}

		public EventRequestReader(final EventRequestCodec codec) {
			this.outer = codec;
		}

		public EventRequestReader() {
		}

		private EventRequestCodec outer;

		/**
		 * Loops until EOFException ends the input; when a field number repeats, the later value
		 * overwrites the earlier one.
		 */
		private static AndroidPackage readEventRequest(final ByteArrayInputStream in) throws IOException {
			final AndroidPackage res = new AndroidPackage();
			while (true) {
				try {
					final FieldTag tag = ProtoReader.readTag(in);
					
					switch (tag.getNumber()) {
					case 1: {
						res.setName(ProtoReader.readString(in));
						break;
					}
					case 2: {
						res.setVersion(ProtoReader.readString(in));
						break;
					}
					case 3: {
						res.setVersionCode(ProtoReader.readString(in));
						break;
					}
					default: {
						ProtoReader.skipField(in, tag);
					}
					}
				} catch (final EOFException e) {
					break;
				}
			}
			return res;
		}

		/**
		* Builds one request per cursor row. Rows whose event type cannot be
		* parsed are skipped.
		*/
		public static ArrayList<ExtendedDiagnosticRequest> buildEventLogs(Cursor c) {
			// A null or empty cursor yields an empty list, never null.
			ArrayList<ExtendedDiagnosticRequest> requests = new ArrayList<ExtendedDiagnosticRequest>();
			if (c != null && c.getCount() > 0) {
				
				// The cursor's current position is ignored: iteration always starts at the first
				// row and leaves the cursor after the last row.
				c.moveToFirst();
				while(!c.isAfterLast())
				{
					
					// Each request starts from the row's _id column; the setters below fill or
					// overwrite the rest from other columns.
					ExtendedDiagnosticRequest request = new ExtendedDiagnosticRequest( c.getInt( c.getColumnIndex("_id")),null,-1, -1L );
					
					int index = -1;
					// getColumnIndex returns -1 for a column not in the result set, so each block
					// uses the same fallback for a missing column and for SQL NULL. Because the
					// assignment sits inside the condition, index already holds the column
					// position when the else branch runs.
					if ((index = c.getColumnIndex("eventType")) == -1 || c.isNull(index)){
						request.setEventType((DiagnosticEventType)null);
					}
					else{
						String typeString = c.getString(index);
						DiagnosticEventType diagnosticEventType = null;
						if(typeString!=null){
							try 
							{
								// valueOf needs the exact constant name; a stored string that
								// matches no constant throws IllegalArgumentException.
								diagnosticEventType = DiagnosticEventType.valueOf(typeString);
							} 
							catch (Exception e) 
							{
								// unknown event type: skip this row
								c.moveToNext();
								// The cursor must advance before continue, or the loop would
								// revisit the same row forever.
								continue;
							}
						}
						request.setEventType(diagnosticEventType);
					}
					if ((index = c.getColumnIndex("requestCreatedOn")) == -1 || c.isNull(index)){
						request.setRequestTime(-1);
					}
					else{
						request.setRequestTime(c.getLong(index));
					}
					if ((index = c.getColumnIndex("requestStatus")) == -1 || c.isNull(index)){
						request.setStatus(-1);
					}
					else{
						request.setStatus(c.getInt(index));
					}
					// The requestDescription column is stored as the log filename.
					if ((index = c.getColumnIndex("requestDescription")) == -1 || c.isNull(index)){
						request.setLogFilename(null);
					}
					else{
						request.setLogFilename(c.getString(index));
					}
					if ((index = c.getColumnIndex("logStartDateReq")) == -1 || c.isNull(index)){
						request.setLogStartDate(-1);
					}
					else{
						request.setLogStartDate(c.getLong(index));
					}
					if ((index = c.getColumnIndex("logEndDateReq")) == -1 || c.isNull(index)){
						request.setLogEndDate(-1);
					}
					else{
						request.setLogEndDate(c.getLong(index));
					}
					// eventUploadMsgId becomes the request's sequence number.
					if ((index = c.getColumnIndex("eventUploadMsgId")) == -1 || c.isNull(index)){
						request.setSequenceNumber(-1);
					}
					else{
						request.setSequenceNumber(c.getInt(index));
					}
					if ((index = c.getColumnIndex("logSnippet")) == -1 || c.isNull(index)){
						request.setLogSnippet((byte[])null);
					}
					else{
						request.setLogSnippet(c.getBlob(index));
					}
					// eventDescription maps to setTag, and eventSeverity below maps to setSource.
					if ((index = c.getColumnIndex("eventDescription")) == -1 || c.isNull(index)){
						request.setTag((String)null);
					}
					else{
						request.setTag(c.getString(index));
					}
					if ((index = c.getColumnIndex("eventSeverity")) == -1 || c.isNull(index)){
						request.setSource((Severity)null);
					}
					else{
						String severityString = c.getString(index);
						Severity severity = null;
						if(severityString!=null){
							try 
							{
								// Unlike an unknown event type, an unparseable severity keeps the
								// row and leaves the source null.
								severity = Severity.valueOf(severityString);
							} 
							catch (Exception e) 
							{
								severity = null;
							}
						}
						request.setSource(severity);
					}
					
					requests.add(request);
					
					// Advances after each kept row; the loop ends once isAfterLast is true.
					c.moveToNext();
				}
			}
			
			
			return requests;
		}
	}
	@Override
	public final ProtoWriter.ValueWriter getWriter() {
		// Each call returns a new writer bound to this codec.
		return new EventRequestWriter();
	}

	@Override
	public final ProtoReader.ValueReader getReader() {
		// The reader is built with the no-argument constructor, which decodes through the static
		// readEventRequest.
		return new EventRequestReader();
	}
}
