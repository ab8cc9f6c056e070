package com.belsato.vh.apdu;

import android.util.SparseArray;

/**
 * Listener that receives callbacks for interesting things.
 */
public interface OxpListener {

    /**
     * Called when the sensor transitions between states, such as from
     * associated to operating.
     */
    public void onStateChanged(OxpStateMachine.DeviceBlob from, OxpStateMachine.DeviceBlob to);

    /**
     * Called during the first step of reading a sensor, upon receipt of an
     * attribute list.
     */
    public void onDeviceAttributes(SparseArray<byte[]> attributes);

    /**
     * Called during the second step of reading a sensor, upon receipt of
     * segment attributes.
     */
    public void onSegmentAttributes(SparseArray<byte[]> attributes);

    /**
     * Called during the third step of reading a sensor, once for each
     * configuration entry of the segments that will then be read.
     */
    public void onConfigEntry(SparseArray<byte[]> attributes);

    /**
     * Called during the final step of reading a sensor, once for each data
     * entry read from a segment.
     */
    public void onSegmentData(byte[] bytes);
}
