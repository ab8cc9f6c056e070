/*
 * Bundles a reader and a writer for one type, and TypeRegistry.register passes itself to the codec
 * before fetching both.
 */
package com.belsato.vh.protobuf;

import com.belsato.vh.protobuf.ProtoReader.ValueReader;
import com.belsato.vh.protobuf.ProtoWriter.ValueWriter;

public interface FieldCodec<Type> {
	void register(TypeRegistry registry);

	ValueReader<Type> getReader();

	ValueWriter<Type> getWriter();
}
