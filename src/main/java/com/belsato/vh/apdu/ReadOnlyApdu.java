/*
 * Reads its value through HexInt's stream constructor and adds no behaviour of its own.
 */
package com.belsato.vh.apdu;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public final class ReadOnlyApdu extends HexInt {

    public ReadOnlyApdu(ByteArrayInputStream bais) throws IOException {
        super(bais);

    }

}
