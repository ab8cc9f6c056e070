package com.lampreynetworks.ahd.oxp;

/** Stand-in for the manager library's observation: one updated object of a report. */
public class Observation {
    private final DimObject<?> updated;
    private final Asn.PersonId personId;

    public Observation(DimObject<?> updated, Asn.PersonId personId) {
        this.updated = updated;
        this.personId = personId;
    }

    public DimObject<?> getUpdatedObject() {
        return updated;
    }

    public Asn.PersonId getPersonId() {
        return personId;
    }
}
