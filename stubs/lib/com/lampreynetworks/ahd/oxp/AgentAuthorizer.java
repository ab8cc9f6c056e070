package com.lampreynetworks.ahd.oxp;

import com.lampreynetworks.ahd.oxp.transport.ApduSink;

/** Stand-in for the manager library: 0 authorizes the agent. */
public interface AgentAuthorizer {
    int authorize(ApduSink source, int peerTo, long peerRole);

    int authorize(ApduSink source, Dim<? extends DimObject<?>> dim);
}
