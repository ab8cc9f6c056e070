/*
 * Serializes FileSystemInfo records as three numbered fields through the registry inherited from
 * RegistryHolder: name as 1, size as 2 and available as 3. Decoding is handed to a
 * DiagnosticRequestProvider built around this adapter, so the field numbers here must stay in step
 * with that reader.
 */
package com.belsato.vh.codec;

import com.belsato.vh.content.diagnostics.DiagnosticRequestProvider;
import com.belsato.vh.device.model.FileSystemInfo;
import com.belsato.vh.protobuf.FieldCodec;
import com.belsato.vh.protobuf.ProtoReader;
import com.belsato.vh.protobuf.ProtoWriter;
import com.belsato.vh.protobuf.RegistryHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class FileSystemInfoAdapter
        extends RegistryHolder implements FieldCodec<FileSystemInfo> {

    @Override
    public final ProtoWriter.ValueWriter getWriter() {
        return new ReportWriter();
    }

    @Override
    public final ProtoReader.ValueReader getReader() {
        return new DiagnosticRequestProvider(this);
    }

    final class ReportWriter implements ProtoWriter.ValueWriter<FileSystemInfo> {
        @Override
        public final void write(ByteArrayOutputStream out, Object value) throws IOException {
            FileSystemInfo fileSystemInfo = (FileSystemInfo) value;
            // All three fields are written on every call, with no null checks here.
            getRegistry().write(out, 1, fileSystemInfo.getName());
            getRegistry().write(out, 2, fileSystemInfo.getSize());
            getRegistry().write(out, 3, fileSystemInfo.getAvailable());
        }
    }
}
