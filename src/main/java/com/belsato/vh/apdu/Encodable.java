package com.belsato.vh.apdu;

import java.io.IOException;

/*

APDU components and sub components that are encodable as bytes.

*/
public interface Encodable {
   /**
    * Returns the wire encoding. Bodies that are only parsed return null.
    */
   public byte [] toBytes() throws IOException;
}
