package com.lampreynetworks.ahd.oxp;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Stand-in for the manager library's DIM object (IEEE 11073-20601): class, handle and the
 * attributes in the order they were set.
 */
public class DimObject<T> implements Iterable<DimAttribute> {
    private final Asn.OIdType classId;
    private final int handle;
    private final LinkedHashMap<Asn.OIdType, DimAttribute> attributes = new LinkedHashMap<>();

    public DimObject(Asn.OIdType classId, int handle) {
        this.classId = classId;
        this.handle = handle;
    }

    public Asn.OIdType getOIdType() {
        return classId;
    }

    public int getHandle() {
        return handle;
    }

    public Object getAttribute(Asn.OIdType id) {
        DimAttribute a = attributes.get(id);
        return a == null ? null : a.value;
    }

    public void setAttribute(Asn.OIdType id, Object value) {
        attributes.put(id, new DimAttribute(id, value));
    }

    /** A copy holding the attribute values of this moment. */
    public DimObject<T> copy() {
        DimObject<T> c = new DimObject<>(classId, handle);
        c.attributes.putAll(attributes);
        return c;
    }

    @Override
    public Iterator<DimAttribute> iterator() {
        return attributes.values().iterator();
    }
}
