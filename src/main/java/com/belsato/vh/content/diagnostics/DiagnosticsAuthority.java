/*
 * Keeps a settable authority string with a default value. The static initializer parses a
 * diagnostic-event-types URI from the default when the class loads.
 */
package com.belsato.vh.content.diagnostics;

import android.net.Uri;

public final class DiagnosticsAuthority {

    static private String authority = "com.belsato.hub.parentapp.diagnostics";

    static {
        Uri.parse(
                "content://" + authority + "/" + "diagnosticEventTypes");
    }

    static public void setAuthority(final String _authority) {
        authority = _authority;
    }
}
