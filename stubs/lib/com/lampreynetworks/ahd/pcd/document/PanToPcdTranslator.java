package com.lampreynetworks.ahd.pcd.document;

import com.lampreynetworks.ahd.oxp.MetricData;
import com.lampreynetworks.ahd.oxp.Observation;
import com.lampreynetworks.ahd.oxp.manager.Manager;
import com.lampreynetworks.ahd.oxp.manager.State;
import com.lampreynetworks.ahd.oxp.transport.ApduSink;
import com.lampreynetworks.ahd.pcd.Document;
import com.lampreynetworks.ahd.pcd.PatientDatabase;
import com.lampreynetworks.ahd.pcd.PatientInformation;
import com.lampreynetworks.ahd.pcd.PcdDocumentReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the manager library's PAN to PCD-01 translator: collects an agent's observations
 * while it is operating, and closes its document when the association leaves that state.
 */
public class PanToPcdTranslator {
    private final PcdDocumentReceiver receiver;
    private final PatientDatabase patients;
    private final HashMap<ApduSink, List<Observation>> open = new HashMap<>();

    public PanToPcdTranslator(PcdDocumentReceiver receiver, PatientDatabase patients) {
        this.receiver = receiver;
        this.patients = patients;
    }

    public void notifyStateChange(ApduSink source, State oldState, State newState) {
        if (oldState == State.OPERATING && newState != State.OPERATING) {
            List<Observation> observations;
            synchronized (open) {
                observations = open.get(source);
            }
            if (observations != null && !observations.isEmpty()) {
                receiver.documentClosed(source, true, observations.get(0).getPersonId());
            }
            synchronized (open) {
                open.remove(source);
            }
        }
    }

    public int receiveObservation(ApduSink source, MetricData data) {
        List<Observation> observations;
        boolean first;
        synchronized (open) {
            observations = open.get(source);
            first = observations == null;
            if (first) open.put(source, observations = new ArrayList<>());
            for (Observation observation : data) observations.add(observation);
        }
        if (first && !observations.isEmpty()) receiver.receiveUpdate(source, observations.get(0));
        return 0;
    }

    /** The document of the source's observations so far (all of them, whatever {@code closed}). */
    public Document createDocument(Manager<?> manager, ApduSink source, PatientInformation patient, boolean closed) {
        List<Observation> observations;
        synchronized (open) {
            observations = new ArrayList<>(open.containsKey(source) ? open.get(source) : new ArrayList<>());
        }
        return new Document(manager.getAgentSystemEUI(source), source.getNexus().getDataType(), patient, observations);
    }
}
