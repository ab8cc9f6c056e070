/*
 * Encodes and decodes SensorConfig items, which EventDetailCodec writes as repeated field 20, as a
 * key string, raw value bytes and a target ordinal. The writer always sends key and value and
 * sends the target only when it is set. The reader loops over tags until EOFException and skips
 * field numbers it does not know.
 */
package com.belsato.vh.codec;

import com.belsato.vh.device.model.ConfigTarget;
import com.belsato.vh.device.model.SensorConfig;
import com.belsato.vh.protobuf.FieldCodec;
import com.belsato.vh.protobuf.FieldTag;
import com.belsato.vh.protobuf.ProtoReader;
import com.belsato.vh.protobuf.ProtoWriter;
import com.belsato.vh.protobuf.RegistryHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Protobuf codec for {@link SensorConfig}.
 */
public final class ItemCodec extends RegistryHolder implements
		FieldCodec<SensorConfig> {

	final class ItemWriter implements ProtoWriter.ValueWriter<SensorConfig> {

		@Override
		public final void write(final ByteArrayOutputStream out, final Object val) throws IOException {
			final SensorConfig src = (SensorConfig) val;
			this.outer.getRegistry().write(out, 1, src.getKey());
			this.outer.getRegistry().write(out, 2, src.getValue());
			// The target travels as its enum ordinal and comes back through
			// ConfigTarget.fromOrdinal, so reordering ConfigTarget constants changes what stored
			// numbers mean; for example, 0 always decodes to whichever constant is declared first.
			if(src.getTarget() != null){
				this.outer.getRegistry().write(out, 3, src.getTarget().ordinal());
			}
		}

		private ItemCodec outer;

		ItemWriter() {
			this.outer = ItemCodec.this;
		}
	}

	public final class ItemReader implements ProtoReader.ValueReader<SensorConfig> {

		@Override
		public final Object read(final ByteArrayInputStream in) throws IOException {
			return readItem(in);
		}

		public ItemReader() {
			this.outer = ItemCodec.this;
		}

		private ItemCodec outer;

		/**
		 * Reads until EOFException ends the input; if field 3 never arrives, setTarget is not
		 * called.
		 */
		private SensorConfig readItem(final ByteArrayInputStream in) throws IOException {
			final SensorConfig res = new SensorConfig();
			while (true) {
				try {
					final FieldTag tag = ProtoReader.readTag(in);
					
					switch (tag.getNumber()) {
					case 1: {
						res.setKey(ProtoReader.readString(in));
						break;
					}
					case 2: {
						// The value is kept as raw bytes, and its meaning is left to whoever reads
						// the key.
						res.setValue(ProtoReader.readBytes(in));
						break;
					}
					case 3: {
						res.setTarget(ConfigTarget.fromOrdinal((int) ProtoReader.readVarint(in)));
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
	}

	@Override
	public final ProtoWriter.ValueWriter getWriter() {
		return new ItemWriter();
	}

	@Override
	public final ProtoReader.ValueReader getReader() {
		return new ItemReader();
	}
}
