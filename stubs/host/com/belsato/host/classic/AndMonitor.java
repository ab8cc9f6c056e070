// Stand-in for an A&D blood pressure monitor on classic Bluetooth, which connects to the hub
// (master) and sends its measurement block, then waits for the hub's answer. The block is the bytes
// it is given: AndDiscreteReadingsAdapter takes a 70- or 74-byte block as it is and refuses one of
// 60 bytes or fewer; the answer differs between the two and is kept here as received.
package com.belsato.host.classic;

import java.io.IOException;

public final class AndMonitor extends ClassicDevice {

    private final byte[] block;
    /** The hub's answer to the block, or null before it came. */
    public volatile byte[] answer;

    public AndMonitor(byte[] block) {
        this.block = block;
    }

    @Override
    protected void serve() throws IOException, InterruptedException {
        send(block);
        answer = readAvailable(5000);
    }
}
