/*
 * Decodes a protobuf-encoded message into a FileSystemInfo holding a name, a size and an available
 * amount, and exposes content URIs built from a settable authority. read, which fulfils
 * ProtoReader.ValueReader, hands the stream to parseMessage, and parseMessage loops over tagged
 * fields until a read ends the stream. Each nested URI holder builds its Uri in a static
 * initializer, so it reads the authority once, when first used. setAuthority must therefore run
 * before any holder is touched.
 */
package com.belsato.vh.content.diagnostics;

import android.net.Uri;

import com.belsato.vh.codec.FileSystemInfoAdapter;
import com.belsato.vh.device.model.FileSystemInfo;
import com.belsato.vh.protobuf.FieldTag;
import com.belsato.vh.protobuf.ProtoReader;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

public final class DiagnosticRequestProvider  implements ProtoReader.ValueReader<FileSystemInfo>  {
    public final static class RequestsUri {
        public final static Uri uri;

        static {
            uri = Uri.parse(
                    "content://" + DiagnosticRequestProvider.getAuthority() + "/" +
                            "diagnosticRequests");
        }
    }

    public final static class ExtendedRequestsUri {
        public final static Uri uri;

        static {
            uri = Uri.parse(
                    "content://" + DiagnosticRequestProvider.getAuthority() + "/" +
                            "diagnosticRequestsExtended");
        }
    }

    public final static class SummaryUri {
        public final static Uri uri;

        static {
            uri = Uri.parse(
                    "content://" + DiagnosticRequestProvider.getAuthority() + "/" +
                            "diagnosticRequestSummary");
        }

    }

    private FileSystemInfoAdapter source;

    static private String authority = "com.belsato.hub.parentapp.diagnostics";

    static public String getAuthority() {
        return authority;
    }

    /**
     * Affects only URIs built afterwards; a holder that is already initialized keeps the authority
     * it read.
     */
    static public void setAuthority(final String _authority) {
        authority = _authority;
    }

    public DiagnosticRequestProvider() {

    }

    public DiagnosticRequestProvider(
            final FileSystemInfoAdapter _source) {

        this.source = _source;
    }



    private static FileSystemInfo parseMessage(
            final ByteArrayInputStream fis)
            throws IOException {
        FileSystemInfo fsi  = new FileSystemInfo();

        FieldTag tag;

        // reads fields until the stream ends
        try {
            // The loop ends only by exception. An EOFException from any read is treated as the end
            // of the message and returns the fields gathered so far, while other IOExceptions
            // propagate. A message cut off partway through a field also returns whatever was set
            // before the cut.
            while (true) {
                tag= ProtoReader.readTag(fis);

                switch (tag.getNumber()) {
                    case 0x1: {
                        // name
                        String name = ProtoReader.readString(fis);
                        fsi.setName(name);
                    }
                    break;
                    case 0x2: {
                        // size
                        long size = ProtoReader.readVarint(fis);
                        // The varint is narrowed to int, so a size of 2^31 wraps to -2147483648;
                        // the available amount at field 3 is narrowed the same way.
                        fsi.setSize((int)size);
                    }
                    break;
                    case 0x3: {
                        long available = ProtoReader.readVarint(fis);
                        fsi.setAvailable((int)available);
                    }
                    break;

                    // Unknown field numbers are skipped by way of the tag, so their bytes do not
                    // disturb the fields that follow.
                    default: {
                        ProtoReader.skipField(fis, tag);
                    }
                }
            }
        } catch (EOFException e) {
            return fsi;
        }
    }

    @Override
    public final Object read(
            final ByteArrayInputStream fis)
            throws IOException {
        return DiagnosticRequestProvider.parseMessage(fis);
    }
}
