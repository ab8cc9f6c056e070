package com.lampreynetworks.ahd.oxp;

import com.lampreynetworks.ahd.oxp.manager.State;
import com.lampreynetworks.ahd.oxp.transport.ApduSink;

/** Stand-in for the IEEE 11073-20601 manager library (com.lampreynetworks.ahd), written from the hub's calls. */
public interface AgentUpdateReceiver {
    void notifyStateChange(ApduSink source, State oldState, State newState);

    int connectDataFlow(ApduSink source, MetricDescriptor descriptor);

    int receiveObservation(ApduSink source, MetricData data);
}
