package com.belsato.protocol.response;

import com.belsato.protocol.EightByteId;
import com.belsato.protocol.Frame;

/**
 * Class represents response frame with data representing an Id
 *
 */
public final class IdResponse extends Frame {

    IdResponse(final Frame frame) {
        super(frame);
    }

    /**
     * Returns the id held in the first eight data bytes
     * @return eight byte id value
     */
    public final EightByteId getId() {
        // Null when the frame carries fewer than eight data bytes. Bytes after the eighth are
        // ignored.
        return EightByteId.fromBytes(getBytes(0, 8));
    }

}
