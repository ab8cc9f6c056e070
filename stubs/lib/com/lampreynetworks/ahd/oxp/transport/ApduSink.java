package com.lampreynetworks.ahd.oxp.transport;

/**
 * Stand-in for the manager library's APDU sink: the manager's end of one agent connection.
 * The transport hands it every APDU it reads and tells it when the channel closes.
 */
public abstract class ApduSink {
    private final Nexus nexus;

    protected ApduSink(Nexus nexus) {
        this.nexus = nexus;
    }

    public Nexus getNexus() {
        return nexus;
    }

    public abstract void receive(byte[] apdu);

    public abstract void disconnected();

    @Override
    public String toString() {
        return "ApduSink[" + nexus + "]";
    }
}
