package com.belsato.vh.apdu;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/* struct NomPartitionInfo {
 NomPartition nomPartition      -- Nominal partition of elements
 OID_Type code                  -- Element name
 }
 */
public final class NomPartitionInfo {

    private UInt16 nomPartition;
    private TimeUnit2 code;

    public NomPartitionInfo(ByteArrayInputStream in) throws IOException {

        nomPartition = new UInt16(in);
        // The cast selects the TimeUnit2 constructor taking an InputStream. The partition is read
        // before the code, as in the struct.
        code = new TimeUnit2((InputStream) in);
    }

    public final String toString() {
        return String.format("nomPartition=%s, code=%s", nomPartition, code);
    }
}
