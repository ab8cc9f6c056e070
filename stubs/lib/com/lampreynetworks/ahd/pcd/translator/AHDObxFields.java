package com.lampreynetworks.ahd.pcd.translator;

import com.lampreynetworks.ahd.oxp.Asn;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the manager library: the hub's own certification settings, written into the
 * PCD-01 documents it makes.
 */
public final class AHDObxFields {
    public static String continuaVersion;
    static Asn.OIdType timeSyncProtocol;
    static final List<Asn.OIdType> certifiedDeviceTypes = new ArrayList<>();
    static final List<Integer> certifiedWanTypes = new ArrayList<>();
    static int regulatorySettings;

    private AHDObxFields() {
    }

    public static void setTimeSyncProtocol(Asn.OIdType protocol) {
        timeSyncProtocol = protocol;
    }

    public static void addCertifiedDeviceType(int transport, Asn.OIdType specialization) {
        if (!certifiedDeviceTypes.contains(specialization)) certifiedDeviceTypes.add(specialization);
    }

    public static void setRegulatorySettings(int settings) {
        regulatorySettings = settings;
    }

    public static void addCertifiedWanType(int type) {
        if (!certifiedWanTypes.contains(type)) certifiedWanTypes.add(type);
    }
}
