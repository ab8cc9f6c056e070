package com.belsato.protocol.response;

import com.belsato.protocol.Frame;

/**
 * Class represents a response frame holding text information
 *
 */
public final class TextResponse extends Frame {

    @Override
    public final String toString() {
        // Decoded with the platform default charset; null when the frame has no data.
        return this.data != null ? new String(this.data) : null;
    }

}
