/*
 * Encodes a Blob as a flat sequence of numbered fields and decodes it back. The receive time is
 * split in two, with field 1 for the time and field 2 for the offset. Data, id, iv and the qclJson
 * bytes follow as fields 3 to 6. Writing goes through the enclosing holder's registry for each
 * field, while reading uses the static ProtoReader helpers directly.
 */
package com.belsato.vh.codec;

import com.belsato.vh.device.model.Blob;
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

import static com.belsato.vh.protobuf.ProtoReader.readBytes;
import static com.belsato.vh.protobuf.ProtoReader.readTag;
import static com.belsato.vh.protobuf.ProtoReader.readVarint;
import static com.belsato.vh.protobuf.ProtoReader.skipField;

/**
 * FieldCodec for reading and writing a {@link Blob}.
 */
public final class ConfigAdapter extends RegistryHolder implements FieldCodec<Blob> {

    @Override public ProtoWriter.ValueWriter getWriter() { return new Writer(); }
    @Override public ProtoReader.ValueReader getReader() { return new Reader(this); }

    final class Writer implements ProtoWriter.ValueWriter<Blob> {
        @Override
        public void write(ByteArrayOutputStream out, Object item) throws IOException {
            final Blob in = (Blob) item;
          // getReceiveTime() must be non-null here, because both of its parts are read
          // unconditionally for fields 1 and 2.
          TimeOffset t = in.getReceiveTime();
            getRegistry().write(out, 1,t.getTime());
            getRegistry().write(out, 2,t.getOffset());
            getRegistry().write(out, 3,in.getData());
            getRegistry().write(out, 4,in.getId());
            getRegistry().write(out, 5,in.getIv());
            getRegistry().write(out, 6,in.getQclJson());
        }
    }
    public final class Reader implements ProtoReader.ValueReader<Blob> {
        private ConfigAdapter outer;
        public Reader(ConfigAdapter co) {
            this.outer = co;
        }
        @Override
        public Blob read(ByteArrayInputStream in) throws IOException{
            Blob blob = new Blob();
            try {
                TimeOffset t = null;
                // The loop is left only by an exception: EOFException is caught below as the
                // normal end of the message, and any other IOException propagates. Unknown field
                // numbers are skipped, so extra fields do not stop decoding.
                while (true) {
                    FieldTag tag = readTag(in);
                    switch (tag.getNumber()) {
                        case 1:
                            // Fields 1 and 2 fill the same TimeOffset, which is created by
                            // whichever of them arrives first. Their order in the input therefore
                            // does not matter: an offset followed by a time still yields one
                            // receive time holding both.
                            t = blob.getReceiveTime();
                            if(t==null) t=new TimeOffset();
                            t.setTime(readVarint(in));
                            blob.setReceiveTime(t);
                            break;
                        case 2:
                            t = blob.getReceiveTime();
                            if(t==null) t=new TimeOffset();
                            t.setOffset((int)readVarint(in));
                            blob.setReceiveTime(t);
                            break;
                        case 3:
                            blob.setData(readBytes(in));
                            break;
                        case 4:
                            blob.setId(readVarint(in));
                            break;
                        case 5:
                            blob.setIv(readBytes(in));
                            break;
                        case 6:
                            blob.setQclJson(readBytes(in));
                            break;
                        default:
                            skipField(in, tag);
                            break;
                    }
                }
            }catch (EOFException e) {}
            // The Blob holds whatever fields were read before end of input. Fields never seen keep
            // their constructor defaults, and a repeated field keeps its last value.
            return blob;
        }
    }
}
