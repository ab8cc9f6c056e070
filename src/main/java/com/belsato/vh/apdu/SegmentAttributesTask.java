/*
 * Hands the segment attribute map from the second read step to the listener's onSegmentAttributes
 * when the manager's notifier Handler runs it.
 */
package com.belsato.vh.apdu;

import android.util.SparseArray;

final class SegmentAttributesTask implements Runnable {

    private SparseArray<byte[]> attributes;

    private OxpManager manager;

    SegmentAttributesTask(OxpManager manager, SparseArray<byte[]> attributes) {
        this.manager = manager;
        this.attributes = attributes;
    }

    @Override
    public final void run() {
        manager.callback.onSegmentAttributes(attributes);
    }

}
