/*
 * Wraps one checked frame as either an event, kept in packet, or a marker. type is fixed by
 * whichever constructor is used, so the constructors here never produce COMPACT_EVENT. PROTO_VER
 * is the required value of a frame's first byte.
 */
package com.belsato.vh.device.asthmapolis;

import com.belsato.vh.codec.ConfigAdapter;
import com.belsato.vh.codec.DeviceEventAdapter;

public final class ParsedFrame {

    int type;
    final static int EVENT = 0;
    final static int COMPACT_EVENT = 1;

    final static int MARKER = 3;
    static final int PROTO_VER = 1;
    AsthmapolisEvent packet = null;
    private DeviceEventAdapter.EventReader eventReader = null;
    private ConfigAdapter.Reader decoder = null;
    private Marker control = null;

    ParsedFrame(AsthmapolisEvent event) {
        type = ParsedFrame.EVENT;
        this.packet = event;
    }

    ParsedFrame(Marker asthmapolisControl) {
        type = ParsedFrame.MARKER;
        this.control = asthmapolisControl;
    }
}
