/*
 * Reads a duration as a value followed by a unit code, and prints the value then a unit word. The
 * three unit codes checked map to minutes, hours and days; any other code prints with an empty
 * unit word.
 */
package com.belsato.vh.apdu;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Duration {
    private ReadOnlyApdu value;
    private TimeUnit2 unit;


    public Duration(ByteArrayInputStream bufIn)  throws IOException {
        this.value = new ReadOnlyApdu(bufIn);
        // The unit is read after the value, so the two fields must appear in that order in the
        // stream.
        this.unit = new TimeUnit2((InputStream) bufIn);
    }

    @Override
    public final String toString() {
        String unitStr = "";
        if (this.unit.value == 2208) {
            unitStr = "minutes";
        } else if (this.unit.value == 2240) {
            unitStr = "hours";
        } else if (this.unit.value == 2272) {
            unitStr = "days";
        }
        return String.format("%s %s", this.value, unitStr);
    }
}
