package com.lampreynetworks.ahd.pcd;

import com.lampreynetworks.ahd.pcd.document.ExtendedCompositeID;
import com.lampreynetworks.ahd.pcd.document.ExtendedPersonName;

/** Stand-in for the manager library (PCD-01 translator): the PID segment's id and name. */
public class PatientInformation {
    final ExtendedCompositeID id;
    final ExtendedPersonName name;

    public PatientInformation(ExtendedCompositeID id, ExtendedPersonName name) {
        this.id = id;
        this.name = name;
    }
}
