/*
 * Carries one fixed-size segment record, posted once per record, and passes its bytes to the
 * listener's onSegmentData on the notifier thread.
 */
package com.belsato.vh.apdu;

final class SegmentDataTask implements Runnable {

    private int index;

    private byte[]  data;

    private OxpManager manager;

    SegmentDataTask(OxpManager manager, int index, byte[] data) {
        this.manager = manager;
        this.index = index;
        this.data = data;
    }

    @Override
    public final void run() {
    	
        manager.callback.onSegmentData(data);
    }

}
