package com.belsato.vh.protobuf;

import com.belsato.vh.protobuf.BluetoothLEConfig.ValueReader;
import com.belsato.vh.protobuf.DeviceBlob.ValueWriter;

public interface FieldCodec<Type> {
	void register(TypeRegistry registry);

	ValueReader<Type> getReader();

	ValueWriter<Type> getWriter();
}
