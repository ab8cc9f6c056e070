/*
 * Callback interface that receives a block of raw bytes through onBytes.
 */
package com.belsato.vh.apdu;

public interface DataCallback {
    public void onBytes(byte [] _data);
}
