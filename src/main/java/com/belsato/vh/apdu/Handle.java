package com.belsato.vh.apdu;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/*
typedef uint16 Handle;       -- Identifies an object that is being measured
 */
public final class Handle extends UInt16 {

    public Handle(int v) {
        super(v);
    }

    /**
     * A Handle is a UInt16, and both stream constructors pass the stream straight to UInt16.
     */
    public Handle(InputStream in) throws IOException {
        super(in);
    }

    public Handle(ByteArrayInputStream in) throws IOException {
        super(in);
    }

}
