/*
 * Holds one chunk of log bytes together with the compression applied to it.
 */
package com.belsato.vh.device.model;

public class LogUpload {
    private byte[] chunk;
    private Compression encodingType;

    public final byte[] getChunk() {
        return chunk;
    }

    public final void setChunk(byte[] chunk) {
        this.chunk = chunk;
    }

    public final Compression getEncodingType() {
        return encodingType;
    }

    public final void setEncodingType(Compression encodingType) {
        this.encodingType = encodingType;
    }

    /**
     * The chunk is replaced by fixed text, so a large byte array never ends up in a log line; only
     * the encoding type is printed.
     */
    public String toString()
    {
        return new StringBuilder("LogUpload{")
                .append("chunk=")
                .append("too big to log here")
                .append(", encodingType=")
                .append(this.encodingType)
                .append('}').toString();
    }
}
