package com.lampreynetworks.ahd.pcd.document;

/** Stand-in for the manager library: an HL7 CX (id, then its other components). */
public class ExtendedCompositeID {
    private final String id;
    private final String[] components;

    public ExtendedCompositeID(String id, String[] components) {
        this.id = id;
        this.components = components;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(id);
        for (String c : components) sb.append('^').append(c);
        return sb.toString();
    }
}
