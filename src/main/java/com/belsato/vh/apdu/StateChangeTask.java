/*
 * Carries one from/to pair posted by setState and reports it through onStateChanged on the
 * notifier thread, so transitions arrive in posting order.
 */
package com.belsato.vh.apdu;

final class StateChangeTask  implements Runnable {

    private OxpStateMachine.DeviceBlob from;
    
    private OxpStateMachine.DeviceBlob to;

    private OxpManager manager;

    StateChangeTask(OxpManager manager, OxpStateMachine.DeviceBlob from, OxpStateMachine.DeviceBlob to) {
        this.manager = manager;
        this.from = from;
        this.to = to;
    }

    @Override
    public final void run() {
        manager.callback.onStateChanged(from, to);
    }

}
