/*
 * Encodes a LogRequest as its start in field 1 and its end in field 2 through the shared registry.
 * Decoding is not done here: getReader hands back a CurPbWriter built with this codec.
 */
package com.belsato.vh.codec;

import com.belsato.vh.device.model.LogRequest;
import com.belsato.vh.md.striiv.CurPbWriter;
import com.belsato.vh.protobuf.FieldCodec;
import com.belsato.vh.protobuf.ProtoReader;
import com.belsato.vh.protobuf.ProtoWriter;
import com.belsato.vh.protobuf.RegistryHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Protobuf codec for {@link LogRequest}; decoding is delegated to {@link CurPbWriter}.
 */
public final class StatusCodec extends RegistryHolder implements
		FieldCodec<LogRequest> {

	final class StatusWriter implements ProtoWriter.ValueWriter<LogRequest> {

		@Override
		public final void write(final ByteArrayOutputStream out, final Object val) throws IOException {
			final LogRequest src = (LogRequest) val;
			// Start and end are written unconditionally, and the registry picks the encoding for
			// each value's type.
			this.outer.getRegistry().write(out, 1, src.getStart());
			this.outer.getRegistry().write(out, 2, src.getEnd());
		}

		private StatusCodec outer;

		StatusWriter() {
			this.outer = StatusCodec.this;
		}
	}

	@Override
	public final ProtoWriter.ValueWriter getWriter() {
		return new StatusWriter();
	}

	@Override
	public final ProtoReader.ValueReader getReader() {
		return new CurPbWriter(this);
	}
}
