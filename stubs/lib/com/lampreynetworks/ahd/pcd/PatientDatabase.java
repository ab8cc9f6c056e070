package com.lampreynetworks.ahd.pcd;

import com.lampreynetworks.ahd.oxp.Asn;

/** Stand-in for the manager library (PCD-01 translator): the patient of an agent's readings. */
public interface PatientDatabase {
    PatientInformation lookupPatient(Asn.OctetString agentSysId, Asn.PersonId personId);
}
