/*
 * Posts one parsed configuration entry's attribute map to the listener's onConfigEntry on the
 * manager's notifier Handler, so it runs outside message parsing.
 */
package com.belsato.vh.apdu;

import android.util.SparseArray;

final class ConfigEntryTask implements Runnable {

    private SparseArray<byte[]> attributes;

    private OxpManager manager;

    ConfigEntryTask(OxpManager manager, SparseArray<byte[]> attributes) {
        this.manager = manager;
        this.attributes = attributes;
    }

    @Override
    public final void run() {
        manager.callback.onConfigEntry(attributes);
    }

}
