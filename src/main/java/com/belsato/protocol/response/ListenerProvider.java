package com.belsato.protocol.response;

/**
 * Interface for objects which can provide zigbee response listeners
 *
 */
public interface ListenerProvider {
    /**
     * Method returns currently registered listener
     * @return current listener
     */
    ResponseHandler getCurrentListener();
}
