package com.lampreynetworks.ahd.pcd;

import com.lampreynetworks.ahd.oxp.Asn;
import com.lampreynetworks.ahd.oxp.Observation;
import com.lampreynetworks.ahd.oxp.transport.ApduSink;
import com.lampreynetworks.ahd.pcd.document.DocumentStatus;

/**
 * Stand-in for the manager library (PCD-01 translator): told when an agent's document gets its
 * first observation and when it is closed (the association left the operating state).
 */
public interface PcdDocumentReceiver {
    DocumentStatus receiveUpdate(ApduSink source, Observation firstElement);

    DocumentStatus documentClosed(ApduSink source, boolean received, Asn.PersonId pid);
}
