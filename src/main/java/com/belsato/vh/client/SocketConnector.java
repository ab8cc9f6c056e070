/*
 * Supplies a connected Socket on demand; connect failures surface as IOException.
 */
package com.belsato.vh.client;

import java.io.IOException;
import java.net.Socket;

public interface SocketConnector {
    public abstract Socket connect()
      throws IOException;
}
