package com.belsato.vh.protobuf;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.belsato.vh.protobuf.BluetoothLEConfig.ValueReader;

public final class PlainStringReader implements ValueReader<String> {
	public static String readPlainString(ByteArrayInputStream in) throws IOException {
		long length = new VarintReader().read((InputStream) in);
        final StringBuffer buf = new StringBuffer();
        for (int i = 0; i < length; ++i) {
        	final int readByte = in.read();
            buf.append((char) (readByte & 0xff));
        }
        return buf.toString();	
	}

	@Override
	public Object read(ByteArrayInputStream in) throws IOException {
		return readPlainString(in);
	}
}
