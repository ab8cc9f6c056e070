/*
 * Encodes SensorHealthData as ten numbered fields and decodes them back. Two timestamps are each
 * split in two: the last seen time as fields 2 (time) and 3 (offset), and the last read time as
 * fields 4 and 5. The remaining fields carry the id, three pending counters, the paired flag and
 * the invalid packet count. The writer emits every field on each call through the enclosing
 * holder's registry. The reader loops over tags until end of input and skips numbers it does not
 * know.
 */
package com.belsato.vh.codec;

import com.belsato.vh.device.model.SensorHealthData;
import com.belsato.vh.protobuf.FieldCodec;
import com.belsato.vh.protobuf.FieldTag;
import com.belsato.vh.protobuf.ProtoReader;
import com.belsato.vh.protobuf.ProtoWriter;
import com.belsato.vh.protobuf.RegistryHolder;
import com.belsato.vh.codec2.TimeOffset;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

import static com.belsato.vh.protobuf.ProtoReader.readBool;
import static com.belsato.vh.protobuf.ProtoReader.readTag;
import static com.belsato.vh.protobuf.ProtoReader.readVarint;
import static com.belsato.vh.protobuf.ProtoReader.skipField;

/**
 * FieldCodec for reading and writing a {@link SensorHealthData}.
 */
public final class ReportAdapter extends RegistryHolder implements FieldCodec<SensorHealthData> {

    @Override public ProtoWriter.ValueWriter getWriter() { return new Writer(); }
    @Override public ProtoReader.ValueReader getReader() { return new Reader(); }

    final class Writer implements ProtoWriter.ValueWriter<SensorHealthData> {
        @Override
        public void write(ByteArrayOutputStream out, Object item) throws IOException {
            final SensorHealthData data = (SensorHealthData) item;
            getRegistry().write(out, 1, data.getId());
            // Both getLastSeenTime() and getLastReadTime() must be non-null, since each is
            // dereferenced for its time and its offset.
            getRegistry().write(out, 2, data.getLastSeenTime().getTime());
            getRegistry().write(out, 3, data.getLastSeenTime().getOffset());
            getRegistry().write(out, 4, data.getLastReadTime().getTime());
            getRegistry().write(out,5, data.getLastReadTime().getOffset());
            getRegistry().write(out, 6, data.getPendingReadings());
            getRegistry().write(out, 7, data.getPendingCommands());
            getRegistry().write(out, 8, data.getPendingCommandResponses());
            getRegistry().write(out, 9, data.getPaired());
            getRegistry().write(out, 10, data.getInvalidPackets());
        }
    }

    public final class Reader implements ProtoReader.ValueReader<SensorHealthData> {
        @Override
        public SensorHealthData read(ByteArrayInputStream in) throws IOException {
            SensorHealthData data=new SensorHealthData();
            try {

                // The loop is left only by an exception. The catch below treats EOFException as
                // the normal end of the message, and any other IOException propagates to the
                // caller.
                while (true) {
                    FieldTag tag = readTag(in);
                    switch (tag.getNumber()) {
                        case 1:
                            data.setId((int) readVarint(in));
                            break;
                        case 2:
                            // Each pair of time fields merges into one TimeOffset, created by
                            // whichever field of the pair arrives first, so an offset may come
                            // before its time.
                            TimeOffset time= data.getLastSeenTime();
                            if (time==null) time=new TimeOffset();
                            time.setTime(readVarint(in));
                            data.setLastSeenTime(time);
                            break;
                        case 3:
                            TimeOffset timeOff= data.getLastSeenTime();
                            if (timeOff==null) timeOff=new TimeOffset();
                            timeOff.setOffset((int) readVarint(in));
                            data.setLastSeenTime(timeOff);
                            break;
                        case 4:
                            // The last read time gets its own TimeOffset in the same way, so
                            // fields 2 and 3 never overwrite fields 4 and 5.
                            TimeOffset time2= data.getLastReadTime();
                            if (time2==null) time2=new TimeOffset();
                            time2.setTime(readVarint(in));
                            data.setLastReadTime(time2);
                            break;
                        case 5:
                            TimeOffset timeoff2= data.getLastReadTime();
                            if (timeoff2==null) timeoff2=new TimeOffset();
                            timeoff2.setOffset((int) readVarint(in));
                            data.setLastReadTime(timeoff2);
                          break;
                        case 6:
                            data.setPendingReadings((int) readVarint(in));
                            break;
                        case 7:
                            data.setPendingCommands((int) readVarint(in));
                            break;
                        case 8:
                            data.setPendingCommandResponses((int) readVarint(in));
                            break;
                        case 9:
                            // Field 9 is the only boolean, and it is decoded with readBool instead
                            // of a narrowed varint.
                            data.setPaired(readBool(in));
                            break;
                        case 10:
                            data.setInvalidPackets((int) readVarint(in));
                            break;
                        default:
                            skipField(in, tag);
                            break;
                    }
                }
            } catch (EOFException e) {}
            // Fields that never appeared keep the defaults of a new SensorHealthData; narrowed
            // counters keep only the low 32 bits of larger varints.
            return data;
        }
    }
}
