package com.lampreynetworks.ahd.oxp;

/** Stand-in for the IEEE 11073-20601 manager library (com.lampreynetworks.ahd), written from the hub's calls. */
public class DimAttribute {
    private final Asn.OIdType id;
    final Object value;

    DimAttribute(Asn.OIdType id, Object value) {
        this.id = id;
        this.value = value;
    }

    public Asn.OIdType getOIdType() {
        return id;
    }
}
