/*
 * Four severity levels. parse maps an exact constant name to its value and returns null for a null
 * or unknown name.
 */
package com.belsato.vh.content.diagnostics;

public enum Severity {
    CRITICAL_RT_REPORT,
    CRITICAL,
    MAJOR,
    MINOR;

    public static Severity parse(
            final String _state){
        Severity state = null;
        try {
            state = Severity.valueOf(_state);
        } catch (Exception e) {
        }
        return state;
    }

}
