package com.lampreynetworks.ahd.pcd.document;

/** Stand-in for the manager library: an HL7 XPN, its six components in order. */
public class ExtendedPersonName {
    private final String[] parts;

    public ExtendedPersonName(String a, String b, String c, String d, String e, String f) {
        parts = new String[] { a, b, c, d, e, f };
    }

    @Override
    public String toString() {
        return String.join("^", parts);
    }
}
