/*
 * Converts AlertSummary values to and from numbered fields, and builds DiagnosticRequest lists
 * from database cursor rows. The writer emits the alert type code (1), the severity value (2), the
 * count (3), the last occurrence split into time (4) and offset (5), and the last log (6). The
 * reader reverses this, turning codes back into ErrorCode and Severity through their lookup
 * methods. It decodes field 6 as a length-prefixed LogUpload by asking the registry for the
 * LogUpload reader. fromCursor is a static helper that uses none of the codec state; it maps named
 * columns of each row onto request setters.
 */
package com.belsato.vh.codec;

import android.database.Cursor;

import com.belsato.vh.device.model.AlertSummary;
import com.belsato.vh.device.model.ErrorCode;
import com.belsato.vh.device.model.LogUpload;
import com.belsato.vh.device.model.Severity;
import com.belsato.vh.protobuf.FieldCodec;
import com.belsato.vh.protobuf.FieldTag;
import com.belsato.vh.protobuf.ProtoReader;
import com.belsato.vh.protobuf.ProtoWriter;
import com.belsato.vh.protobuf.RegistryHolder;
import com.belsato.vh.protobuf.TypeRegistry;
import com.belsato.vh.codec2.TimeOffset;
import com.belsato.vh.content.diagnostics.DiagnosticEventType;
import com.belsato.vh.diagnostics.request.DiagnosticRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

import static com.belsato.vh.protobuf.ProtoReader.readSlice;
import static com.belsato.vh.protobuf.ProtoReader.readTag;
import static com.belsato.vh.protobuf.ProtoReader.readVarint;
import static com.belsato.vh.protobuf.ProtoReader.skipField;

/**
 * FieldCodec for reading and writing an {@link AlertSummary}.
 */
public final class EventAdapter extends RegistryHolder implements FieldCodec<AlertSummary> {

    @Override public ProtoWriter.ValueWriter getWriter() { return new Writer(); }
    @Override public ProtoReader.ValueReader getReader() { return new Reader(this); }


    final class Writer implements ProtoWriter.ValueWriter<AlertSummary> {
        @Override
        public void write(ByteArrayOutputStream out, Object item) throws IOException {
            final AlertSummary chart = (AlertSummary) item;
            // Alert type and severity are optional: a null value omits the field, so a reader
            // leaves it at its default. The count, last occurrence and last log are written
            // unconditionally.
            if (null != chart.getAlertType()) {
                getRegistry().write(out, 1, chart.getAlertType().getCode());
            }
            if (null != chart.getAlertSeverityType()) {
                getRegistry().write(out, 2, chart.getAlertSeverityType().getValue());
            }
            getRegistry().write(out, 3, chart.getCount());
            // getLastOccurrence() must be non-null, because its time and offset are written as two
            // separate fields.
            getRegistry().write(out, 4, chart.getLastOccurrence().getTime());
            getRegistry().write(out, 5, chart.getLastOccurrence().getOffset());
            getRegistry().write(out, 6, chart.getLastLog());
        }
    }

    public final class Reader implements ProtoReader.ValueReader<AlertSummary> {
        /**
         * Kept so the reader can reach the enclosing adapter's registry when it decodes the nested
         * LogUpload in field 6.
         */
        private EventAdapter outer;
        public Reader(EventAdapter eo) {
            this.outer = eo;
        }


        @Override
        public AlertSummary read(ByteArrayInputStream in) throws IOException {
            AlertSummary version = new AlertSummary();
            TimeOffset t = null;
            try{
                while (true) {
                    FieldTag tag = readTag(in);
                    switch (tag.getNumber()) {
                        case 1:
                            // Varints arrive as long and are narrowed to int before lookup. A
                            // value outside the int range keeps only its low 32 bits.
                            version.setAlertType(ErrorCode.fromCode((int)readVarint(in)));
                            break;
                        case 2:
                            version.setAlertSeverityType(Severity.fromValue((int)readVarint(in)));
                            break;
                        case 3:
                            version.setCount((int)readVarint(in));
                            break;
                        case 4:
                            // Fields 4 and 5 share one TimeOffset, created by whichever comes
                            // first, so both orders give the same last occurrence.
                            t = version.getLastOccurrence();
                            if(t==null) t=new TimeOffset();
                            t.setTime(readVarint(in));
                            version.setLastOccurrence(t);
                            break;
                        case 5:
                            t = version.getLastOccurrence();
                            if(t==null) t=new TimeOffset();
                            t.setOffset((int)readVarint(in));
                            version.setLastOccurrence(t);
                            break;
                        case 6:
                            // nested LogUpload message, prefixed by its length
                            TypeRegistry registry=this.outer.getRegistry();
                            // The length prefix is read first, and exactly that many bytes are cut
                            // into their own stream. The LogUpload reader reads until end of
                            // input, so this makes it stop at the end of the nested message rather
                            // than run into the outer fields that follow. For example, a length of
                            // 12 hands it only the next 12 bytes.
                            int length = (int)readVarint(in);
                            ByteArrayInputStream nestedIn = readSlice(in, length);
                            version.setLastLog((LogUpload) registry.getReader(LogUpload.class).read(nestedIn));
                            break;
                        default:
                            skipField(in, tag);
                            break;
                    }
                }
            } catch (EOFException e) {}
            // Fields that were not seen keep AlertSummary's defaults, and a repeated field keeps
            // its last value.
            return version;
        }
    }

    /**
     * Builds diagnostic requests from the cursor rows; a row whose event type
     * cannot be parsed is skipped.
     */
    public static ArrayList<DiagnosticRequest> fromCursor(Cursor c){
        // A null cursor or one with no rows yields an empty list. Otherwise rows are visited from
        // first to last, and each row that is kept adds exactly one request.
        ArrayList<DiagnosticRequest> requestList = new ArrayList<DiagnosticRequest>();
        int columnIndex;
        if (c != null && c.getCount()>0) {
            c.moveToFirst();
            while(!c.isAfterLast()) {

                // Each request starts from the row's _id. Every later column is looked up by name
                // and replaced by -1 or null when the column is missing or holds SQL NULL.
                DiagnosticRequest dc = new DiagnosticRequest(c.getInt(c.getColumnIndex("_id")),null,-1,-1L);
                if( (columnIndex= c.getColumnIndex("eventType")) != -1 && !c.isNull(columnIndex) ) {
                    DiagnosticEventType parsedType = null;
                    String eventType = c.getString(columnIndex);
                    if( null != eventType) {
                        try {
                            // valueOf throws for any string that is not exactly a constant's name,
                            // so a misspelled or differently cased name drops the whole row. The
                            // cursor must advance before continue; otherwise the loop would
                            // revisit the same row forever.
                            parsedType = DiagnosticEventType.valueOf(eventType);
                        }
                        catch( Exception e ){
                            c.moveToNext();
                            continue;
                        }
                    }
                    dc.setEventType(parsedType);
                }
                else {
                    // A missing or NULL eventType column keeps the row with a null event type,
                    // whereas an unparseable value drops the row.
                    dc.setEventType((DiagnosticEventType) null);
                }

                if( (columnIndex= c.getColumnIndex("requestCreatedOn")) != -1 && !c.isNull(columnIndex) ) {
                    dc.setRequestTime(c.getLong(columnIndex));
                }
                else {
                    dc.setRequestTime(-1L);
                }

                if( (columnIndex= c.getColumnIndex("requestStatus")) != -1 && !c.isNull(columnIndex) ) {
                    dc.setStatus(c.getInt(columnIndex));
                }
                else {
                    dc.setStatus(-1);
                }

                // The requestDescription column is what fills the log filename.
                if( (columnIndex= c.getColumnIndex("requestDescription")) != -1 && !c.isNull(columnIndex) ) {
                    dc.setLogFilename(c.getString(columnIndex));
                }
                else {
                    dc.setLogFilename((String) null);
                }

                if( (columnIndex= c.getColumnIndex("logStartDateReq")) != -1 && !c.isNull(columnIndex) ) {
                    dc.setLogStartDate(c.getLong(columnIndex));
                }
                else {
                    dc.setLogStartDate(-1L);
                }

                if( (columnIndex= c.getColumnIndex("logEndDateReq")) != -1 && !c.isNull(columnIndex) ) {
                    dc.setLogEndDate(c.getLong(columnIndex));
                }
                else {
                    dc.setLogEndDate(-1L);
                }

                // eventUploadMsgId becomes the sequence number, or -1 when it is absent.
                if( (columnIndex= c.getColumnIndex("eventUploadMsgId")) != -1 && !c.isNull(columnIndex) ) {
                    dc.setSequenceNumber(c.getInt(columnIndex));
                }
                else {
                    dc.setSequenceNumber(-1);
                }

                if( (columnIndex= c.getColumnIndex("logSnippet")) != -1 && !c.isNull(columnIndex) ) {
                    dc.setLogSnippet(c.getBlob(columnIndex));
                }
                else {
                    dc.setLogSnippet((byte[]) null);
                }
                requestList.add(dc);
                // This advance is what moves the loop toward isAfterLast for every kept row.
                c.moveToNext();
            }
        }
        return requestList;
    }
}
