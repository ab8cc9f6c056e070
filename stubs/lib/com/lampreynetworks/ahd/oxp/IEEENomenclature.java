package com.lampreynetworks.ahd.oxp;

import java.util.HashMap;

/**
 * Stand-in for the manager library's reference-id names (IEEE 11073-10101): the names of the
 * codes the hub's specializations use.
 */
public final class IEEENomenclature {
    private static final HashMap<Integer, String> names = new HashMap<>();
    private static final String[] PARTITIONS = { null, "MDC_PART_OBJ", "MDC_PART_SCADA", null, "MDC_PART_DIM",
            null, null, null, "MDC_PART_INFRA" };

    static {
        String[] table = {
                "1:5:MDC_MOC_VMO_METRIC_ENUM", "1:6:MDC_MOC_VMO_METRIC_NU", "1:9:MDC_MOC_VMO_METRIC_SA_RT",
                "1:18:MDC_MOC_SCAN_CFG_EPI", "1:19:MDC_MOC_SCAN_CFG_PERI", "1:37:MDC_MOC_VMS_MDS_SIMP",
                "1:2337:MDC_ATTR_ID_HANDLE", "1:2351:MDC_ATTR_ID_TYPE", "1:2448:MDC_ATTR_TIME_STAMP_ABS",
                "1:2454:MDC_ATTR_UNIT_CODE", "1:2630:MDC_ATTR_METRIC_SPEC_SMALL", "1:2635:MDC_ATTR_REG_CERT_DATA_LIST",
                "1:2636:MDC_ATTR_NU_VAL_OBS_BASIC", "1:2645:MDC_ATTR_ATTRIBUTE_VAL_MAP",
                "1:2646:MDC_ATTR_NU_VAL_OBS_SIMP", "1:2675:MDC_ATTR_METRIC_STRUCT_SMALL",
                "1:2677:MDC_ATTR_NU_CMPD_VAL_OBS_BASIC", "1:2678:MDC_ATTR_ID_PHYSIO_LIST",
                "2:18948:MDC_PRESS_BLD_NONINV", "2:18949:MDC_PRESS_BLD_NONINV_SYS", "2:18950:MDC_PRESS_BLD_NONINV_DIA",
                "2:18951:MDC_PRESS_BLD_NONINV_MEAN", "2:18474:MDC_PULS_RATE_NON_INV", "2:19384:MDC_PULS_OXIM_SAT_O2",
                "2:18458:MDC_PULS_OXIM_PULS_RATE", "2:57664:MDC_MASS_BODY_ACTUAL", "2:57668:MDC_LEN_BODY_ACTUAL",
                "2:57680:MDC_RATIO_MASS_BODY_LEN_SQ", "2:57676:MDC_BODY_FAT",
                "4:3872:MDC_DIM_MMHG", "4:2720:MDC_DIM_BEAT_PER_MIN", "4:544:MDC_DIM_PERCENT", "4:1731:MDC_DIM_KILO_G",
                "4:1297:MDC_DIM_CENTI_M", "4:1952:MDC_DIM_KG_PER_M_SQ", "4:3843:MDC_DIM_KILO_PASCAL", "4:1760:MDC_DIM_LB",
                "4:1376:MDC_DIM_INCH",
                "8:4100:MDC_DEV_SPEC_PROFILE_PULS_OXIM", "8:4103:MDC_DEV_SPEC_PROFILE_BP",
                "8:4111:MDC_DEV_SPEC_PROFILE_SCALE", "8:4116:MDC_DEV_SPEC_PROFILE_BCA",
                "8:4137:MDC_DEV_SPEC_PROFILE_HF_CARDIO", "8:7810:MDC_TIME_SYNC_NTPV4" };
        for (String row : table) {
            String[] p = row.split(":");
            names.put((Integer.parseInt(p[0]) << 16) | Integer.parseInt(p[1]), p[2]);
        }
    }

    private IEEENomenclature() {
    }

    /** The reference id of a code in a partition; null when the code is not known. */
    public static String lookupCode(Asn.OIdType partition, Asn.OIdType code) {
        // Only the codes in the table above have names in this stub, so any other IEEE 11073-10101
        // code gives null, while the library's lookup covers a far wider set of codes.
        return names.get((partition.value << 16) | code.value);
    }

    public static String lookupPartition(Asn.OIdType partition) {
        return partition.value >= 0 && partition.value < PARTITIONS.length ? PARTITIONS[partition.value] : null;
    }
}
