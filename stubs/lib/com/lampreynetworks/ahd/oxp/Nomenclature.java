package com.lampreynetworks.ahd.oxp;

import java.util.HashMap;

/**
 * Stand-in for the manager library's nomenclature constants (IEEE 11073-10101 codes). Callers
 * compare codes with ==, so every known code has exactly one object, which {@link #get} hands
 * out to the parser as well.
 */
public final class Nomenclature {
    private static final HashMap<Integer, Asn.OIdType> known = new HashMap<>();
    private static final HashMap<Integer, String> units = new HashMap<>();

    public static final Asn.OIdType MDC_PART_OBJ = new Asn.OIdType(1);
    public static final Asn.OIdType MDC_PART_SCADA = new Asn.OIdType(2);
    public static final Asn.OIdType MDC_PART_DIM = new Asn.OIdType(4);
    public static final Asn.OIdType MDC_PART_INFRA = new Asn.OIdType(8);

    public static final Asn.OIdType MDC_MOC_VMO_METRIC_ENUM = of(1, 5);
    public static final Asn.OIdType MDC_MOC_VMO_METRIC_NU = of(1, 6);
    public static final Asn.OIdType MDC_MOC_VMO_METRIC_SA_RT = of(1, 9);
    public static final Asn.OIdType MDC_MOC_SCAN_CFG_EPI = of(1, 18);
    public static final Asn.OIdType MDC_MOC_SCAN_CFG_PERI = of(1, 19);
    public static final Asn.OIdType MDC_MOC_VMS_MDS_SIMP = of(1, 37);

    public static final Asn.OIdType MDC_ATTR_ID_TYPE = of(1, 2351);
    public static final Asn.OIdType MDC_ATTR_TIME_STAMP_ABS = of(1, 2448);
    public static final Asn.OIdType MDC_ATTR_UNIT_CODE = of(1, 2454);
    public static final Asn.OIdType MDC_ATTR_METRIC_SPEC_SMALL = of(1, 2630);
    public static final Asn.OIdType MDC_ATTR_REG_CERT_DATA_LIST = of(1, 2635);
    public static final Asn.OIdType MDC_ATTR_NU_VAL_OBS_BASIC = of(1, 2636);
    public static final Asn.OIdType MDC_ATTR_ATTRIBUTE_VAL_MAP = of(1, 2645);
    public static final Asn.OIdType MDC_ATTR_NU_VAL_OBS_SIMP = of(1, 2646);
    public static final Asn.OIdType MDC_ATTR_NU_CMPD_VAL_OBS_BASIC = of(1, 2677);

    public static final Asn.OIdType MDC_DEV_SPEC_PROFILE_PULS_OXIM = of(8, 4100);
    public static final Asn.OIdType MDC_DEV_SPEC_PROFILE_BP = of(8, 4103);
    public static final Asn.OIdType MDC_DEV_SPEC_PROFILE_SCALE = of(8, 4111);
    public static final Asn.OIdType MDC_DEV_SPEC_PROFILE_BCA = of(8, 4116);
    public static final Asn.OIdType MDC_DEV_SPEC_PROFILE_HF_CARDIO = of(8, 4137);
    public static final Asn.OIdType MDC_TIME_SYNC_NTPV4 = of(8, 7810);

    static {
        units.put(3872, "mmHg");
        units.put(2720, "bpm");
        units.put(544, "%");
        units.put(1731, "kg");
        units.put(1297, "cm");
        units.put(1952, "kg/m2");
        units.put(3843, "kPa");
        units.put(1760, "lb");
        units.put(1376, "in");
    }

    private Nomenclature() {
    }

    private static Asn.OIdType of(int partition, int code) {
        Asn.OIdType oid = new Asn.OIdType(code);
        known.put((partition << 16) | code, oid);
        return oid;
    }

    /** The constant for a code when there is one, otherwise a new object. */
    public static Asn.OIdType get(Asn.OIdType partition, int code) {
        Asn.OIdType oid = known.get((partition.value << 16) | code);
        return oid != null ? oid : new Asn.OIdType(code);
    }

    /** The unit symbol of a dimension code; null for any other code or an unknown unit. */
    public static String toString(Asn.OIdType partition, Asn.OIdType code) {
        // Only the nine dimension codes put into the units table have a symbol in this stub, so
        // any other unit code gives null, while the library knows a far wider set of units.
        return partition.value == MDC_PART_DIM.value ? units.get(code.value) : null;
    }
}
