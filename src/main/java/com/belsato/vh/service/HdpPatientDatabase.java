/*
 * Answers the PCD translator's patient lookups with the one PatientInformation the service holds,
 * whatever agent or person id is asked for. Each lookup is logged, so every translated document
 * carries the same patient.
 */
package com.belsato.vh.service;

import com.lampreynetworks.ahd.oxp.Asn;
import com.lampreynetworks.ahd.pcd.PatientDatabase;
import com.lampreynetworks.ahd.pcd.PatientInformation;
import com.belsato.vh.utility.Logger;

final class HdpPatientDatabase implements PatientDatabase {
    private ContinuaHdpService service;
    private static final byte[] encodedStrings = {46, -38, -42, -80, 18, 20, -10, -3, 10, 7, -83, 74, 6, -7, 10, 4, -4,
            -11, 20, -10, 7, 0, -77, 83, -12, 13, 5, -15, 15, 2, -14, 0};

    HdpPatientDatabase(ContinuaHdpService service) {
        this.service = service;
    }

    @Override
    public final PatientInformation lookupPatient(Asn.OctetString agentSysId, Asn.PersonId personId) {
        Logger.i(ContinuaHdpService.LOG_TAG, decode(encodedStrings[21]));
        return service.patientInfo;
    }

    // Decodes a string stored as successive differences in the table.
    private static String decode(int base) {
        int length = 2 * base;
        length += 29;
        int value = 3 * base;
        value += 80;
        byte[] data = encodedStrings;
        int index = 4 * base;
        index += 4;
        int count = 0;
        byte[] out = new byte[length];
        int previous = 0;
        int delta = 0;
        int step;
        if (data == null) {
            previous = length;
            delta = index;
            step = 0;
        } else {
            step = 1;
        }
        while (true) {
            if (step != 0) {
                out[count++] = (byte) value;
                if (count == length) {
                    return new String(out, 0);
                }
                previous = value;
                delta = data[index];
                step = 0;
                continue;
            }
            index++;
            value = previous + delta - 1;
            step = 1;
        }
    }
}
