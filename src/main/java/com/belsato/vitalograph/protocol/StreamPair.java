/*
 * Holds an input stream and an output stream together so both can be passed around as one value;
 * neither field is reassigned after construction.
 */
package com.belsato.vitalograph.protocol;

import java.io.InputStream;
import java.io.OutputStream;

public final class StreamPair {

    private InputStream inputStream = null;
    private OutputStream outputStream = null;

    StreamPair(InputStream inputStream, OutputStream outputStream) {
        this.inputStream = inputStream;
        this.outputStream = outputStream;
    }

    public final InputStream getInputStream() {
        return inputStream;
    }

    public final OutputStream getOutputStream() {
        return  outputStream;
    }
}
