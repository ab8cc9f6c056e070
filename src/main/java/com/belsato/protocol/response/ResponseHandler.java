package com.belsato.protocol.response;

import com.belsato.protocol.Frame;

/**
 * Interface used to handle notifications from Zigbee module
 *
 */
public interface ResponseHandler {
    /**
     * Called when zigbee module reported error
     */
    void onError();

    /**
     * Called when module has been connected and is now operational
     */
    void onReady();

    /**
     * When module reported Id value
     *
     * @param rs
     *            Response with id value
     */
    void onIdResponse(IdResponse rs);

    /**
     * When module reported Status value
     *
     * @param rs
     *            Response with status value
     */
    void onStatusResponse(StatusResponse rs);

    /**
     * When module reported Byte value
     *
     * @param r
     *            Response with value
     */
    void onByteResponse(ByteResponse r);

    /**
     * When module reported received Aux message
     *
     * @param rs
     *            Response with auxiliary message
     */
    void onAuxResponse(AuxResponse rs);

    /**
     * When module reported that connection is closed
     */
    void onClose();

    /**
     * Called when a simple request has been handled successfully
     */
    void onAck();

    /**
     * Called if any frame doesn't match cases defined above
     *
     * @param r
     *            frame
     */
    void onFrame(Frame r);
}
