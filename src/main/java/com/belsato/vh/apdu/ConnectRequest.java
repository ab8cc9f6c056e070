/*
 * Message with no fields whose text form is the word Connect.
 */
package com.belsato.vh.apdu;

public final class ConnectRequest extends Message2 {

    public  final String toString(){
        return "Connect";
    }

}
