package com.lampreynetworks.ahd.oxp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/** Stand-in for the manager library's metric data: the observations of one agent report. */
public class MetricData implements Iterable<Observation> {
    public static final class AgentTime {
        public final Date value;

        AgentTime(Date value) {
            this.value = value;
        }
    }

    private final List<Observation> observations = new ArrayList<>();
    private final Calendar received = Calendar.getInstance();
    private final AgentTime agentTime;
    private final int sourceHandle;
    private final int managerOui;
    private final long managerManufacturerId;

    public MetricData(List<Observation> observations, Date agentTime, int sourceHandle, int managerOui,
            long managerManufacturerId) {
        this.observations.addAll(observations);
        this.agentTime = new AgentTime(agentTime);
        this.sourceHandle = sourceHandle;
        this.managerOui = managerOui;
        this.managerManufacturerId = managerManufacturerId;
    }

    public Calendar getTimeReceived() {
        return received;
    }

    public AgentTime getAgentTime() {
        return agentTime;
    }

    /** Reports here are event reports; the manager sends no GET. */
    public boolean isGetResponse() {
        return false;
    }

    public int getSourceHandle() {
        return sourceHandle;
    }

    public int getManagerOUI() {
        return managerOui;
    }

    public long getManagerManufacturerID() {
        return managerManufacturerId;
    }

    @Override
    public Iterator<Observation> iterator() {
        return observations.iterator();
    }
}
