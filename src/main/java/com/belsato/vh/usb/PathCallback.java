/*
 * Declares one callback that hands a path string to its implementer.
 */
package com.belsato.vh.usb;

public interface PathCallback {
    public void onPath(String path);
}
