package com.belsato.vh.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the hub under Robolectric as its Android host (see HubHost for the input).
 * Delivers hub.broadcasts (default: boot, then the parent app's START_SERVICES), then runs
 * hub.run seconds of device time (default 3600), firing alarms as they fall due.
 */
@RunWith(RobolectricTestRunner.class)
public class HubStart {

    @Test
    public void start() throws Exception {
        HubHost host = new HubHost(RuntimeEnvironment.getApplication());
        host.attachParts();
        for (String name : host.input().getProperty("hub.broadcasts", "BOOT_COMPLETED,START_SERVICES").split(",")) {
            host.broadcast(name.trim());
        }
        host.run(Long.parseLong(host.input().getProperty("hub.run", "3600")) * 1000L);
        host.log("still running: " + host.runningServices());
    }
}
