package com.lampreynetworks.ahd.pcd.document;

/** Stand-in for the manager library: what the receiver made of a document. */
public enum DocumentStatus {
    OPEN, FINAL, CORRUPT
}
