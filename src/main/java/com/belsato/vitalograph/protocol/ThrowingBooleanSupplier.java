/*
 * A boolean supplier whose single method may throw the checked exception type T.
 */
package com.belsato.vitalograph.protocol;

public interface ThrowingBooleanSupplier<T extends Exception> {

    boolean getAsBoolean() throws T;
}
