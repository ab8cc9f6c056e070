package com.lampreynetworks.ahd.oxp.transport;

/** Stand-in for the manager library: returns the sink for an accepted connection, null to refuse it. */
public interface ConnectionAccepter {
    ApduSink acceptConnection(Nexus nexus);
}
