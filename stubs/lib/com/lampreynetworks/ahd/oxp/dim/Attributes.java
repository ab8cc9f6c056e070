package com.lampreynetworks.ahd.oxp.dim;

import com.lampreynetworks.ahd.oxp.Asn;
import com.lampreynetworks.ahd.oxp.Nomenclature;

import java.util.Calendar;

/** Stand-in for the manager library's attribute keys: the attribute ids themselves. */
public final class Attributes {
    public static final Asn.OIdType Type = Nomenclature.MDC_ATTR_ID_TYPE;
    public static final Asn.OIdType BasicNuObservedValue = Nomenclature.MDC_ATTR_NU_VAL_OBS_BASIC;
    public static final Asn.OIdType CompoundBasicNuObservedValue = Nomenclature.MDC_ATTR_NU_CMPD_VAL_OBS_BASIC;
    public static final Asn.OIdType SimpleNuObservedValue = Nomenclature.MDC_ATTR_NU_VAL_OBS_SIMP;
    public static final Asn.OIdType UnitCode = Nomenclature.MDC_ATTR_UNIT_CODE;
    public static final Asn.OIdType AbsoluteTimeStamp = Nomenclature.MDC_ATTR_TIME_STAMP_ABS;
    public static final Asn.OIdType MetricSpecSmall = Nomenclature.MDC_ATTR_METRIC_SPEC_SMALL;
    public static final Asn.OIdType AttributeValueMap = Nomenclature.MDC_ATTR_ATTRIBUTE_VAL_MAP;
    public static final Asn.OIdType RegCertDataList = Nomenclature.MDC_ATTR_REG_CERT_DATA_LIST;

    private Attributes() {
    }

    public static Calendar absTimeToCalendar(Asn.AbsoluteTime t) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(t.fields[0] * 100 + t.fields[1], t.fields[2] - 1, t.fields[3], t.fields[4], t.fields[5], t.fields[6]);
        c.set(Calendar.MILLISECOND, t.fields[7] * 10);
        return c;
    }
}
