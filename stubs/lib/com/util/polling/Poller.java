// Stand-in for the outside polling helper com.util.polling.Poller (no served library has it),
// written from its one caller, com.belsato.vitalograph.protocol.StreamUtils.
package com.util.polling;

import com.belsato.vitalograph.protocol.ThrowingBooleanSupplier;

public final class Poller {

    private Poller() {
    }

    /**
     * Asks condition every intervalMillis until it answers true (true) or timeoutMillis have
     * passed (false). What the condition throws goes to the caller; an interrupt ends the wait
     * with the last answer.
     */
    public static <T extends Exception> boolean waitUntil(
            long timeoutMillis, ThrowingBooleanSupplier<T> condition, long intervalMillis) throws T {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(intervalMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return condition.getAsBoolean();
            }
        }
        return true;
    }
}
