package com.belsato.protocol.response;

import com.belsato.protocol.Frame;

/**
 * Interface to be implemented by classes simulating lambdas
 * Used by decoder to decode a frame of given type
 *
 */
interface DecodeAction {
    /**
     * Method used to decode a frame
     * @param handler handler interface of response to be passed
     * @param frame frame to be decoded
     */
    void decode(ResponseHandler handler, Frame frame);
}
