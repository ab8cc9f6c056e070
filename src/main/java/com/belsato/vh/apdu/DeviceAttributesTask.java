/*
 * Delivers the sensor's top-level attribute map, built in the first read step, to the listener's
 * onDeviceAttributes when the manager's notifier Handler runs it.
 */
package com.belsato.vh.apdu;

import android.util.SparseArray;

final class DeviceAttributesTask implements Runnable {

    private SparseArray<byte[]> attributes;

    private OxpManager manager;

    DeviceAttributesTask(OxpManager manager, SparseArray<byte[]> attributes) {
        this.manager = manager;
        this.attributes = attributes;
    }

    @Override
    public final void run() {
    	
        manager.callback.onDeviceAttributes(attributes);
    }

}
