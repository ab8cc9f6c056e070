package com.lampreynetworks.ahd.oxp;

/** Stand-in for the IEEE 11073-20601 manager library (com.lampreynetworks.ahd), written from the hub's calls. */
public class MetricDescriptor {
    private final DimObject<?> object;

    public MetricDescriptor(DimObject<?> object) {
        this.object = object;
    }

    public DimObject<?> getObjectToBeHandled() {
        return object;
    }
}
