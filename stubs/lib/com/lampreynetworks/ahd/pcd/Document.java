package com.lampreynetworks.ahd.pcd;

import com.lampreynetworks.ahd.oxp.Asn;
import com.lampreynetworks.ahd.oxp.DimObject;
import com.lampreynetworks.ahd.oxp.IEEENomenclature;
import com.lampreynetworks.ahd.oxp.Nomenclature;
import com.lampreynetworks.ahd.oxp.Observation;
import com.lampreynetworks.ahd.oxp.dim.Attributes;
import com.lampreynetworks.ahd.oxp.mder.InputStream;
import com.lampreynetworks.ahd.pcd.translator.AHDObxFields;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the manager library's PCD-01 document: an HL7 v2.6 ORU^R01 message (MSH, PID,
 * OBR, then one OBX for the device and one per metric value), segments ended by CR.
 */
public class Document {
    private final Asn.OctetString agent;
    private final int specialization;
    private final PatientInformation patient;
    private final List<Observation> observations;

    public Document(Asn.OctetString agent, int specialization, PatientInformation patient, List<Observation> observations) {
        this.agent = agent;
        this.specialization = specialization;
        this.patient = patient;
        this.observations = observations;
    }

    public void writeTo(OutputStream out) throws IOException {
        String now = new SimpleDateFormat("yyyyMMddHHmmssZ", Locale.US).format(new Date());
        StringBuilder sb = new StringBuilder();
        sb.append("MSH|^~\\&|AHD^").append(AHDObxFields.continuaVersion).append("|||||").append(now)
                .append("||ORU^R01^ORU_R01|").append(System.currentTimeMillis()).append("|P|2.6|||NE|AL\r");
        if (patient != null) sb.append("PID|||").append(patient.id).append("||").append(patient.name).append('\r');
        sb.append("OBR|1|||182777000^monitoring of patient^SNOMED-CT|||").append(now).append('\r');
        int n = 1;
        Asn.OIdType profile = Nomenclature.get(Nomenclature.MDC_PART_INFRA, specialization);
        sb.append("OBX|").append(n++).append("||").append(code(Nomenclature.MDC_PART_INFRA, profile))
                .append("|1|||||||X|||||||").append(agent).append("^^").append(agent).append("^EUI-64\r");
        int index = 0;
        for (Observation observation : observations) {
            DimObject<?> object = observation.getUpdatedObject();
            Asn.Type type = (Asn.Type) object.getAttribute(Attributes.Type);
            if (type == null) continue;
            index++;
            Asn.OIdType unit = (Asn.OIdType) object.getAttribute(Attributes.UnitCode);
            Object stamp = object.getAttribute(Attributes.AbsoluteTimeStamp);
            String time = stamp == null ? "" : time((Asn.AbsoluteTime) stamp);
            Object basic = object.getAttribute(Attributes.BasicNuObservedValue);
            Object simple = object.getAttribute(Attributes.SimpleNuObservedValue);
            Asn.BasicNuObsValueCmp compound = (Asn.BasicNuObsValueCmp) object.getAttribute(
                    Attributes.CompoundBasicNuObservedValue);
            if (compound != null) {
                sb.append("OBX|").append(n++).append("||").append(code(type.partition, type.code)).append("|1.0.")
                        .append(index).append("|||||||X\r");
                InputStream ids = new InputStream((byte[]) object.getAttribute(
                        Nomenclature.get(Nomenclature.MDC_PART_OBJ, 2678)));
                ids.readUnsignedShort();
                ids.readUnsignedShort();
                int sub = 0;
                for (Asn.BasicNuObsValue value : compound) {
                    Asn.OIdType id = Nomenclature.get(type.partition, ids.readUnsignedShort());
                    sb.append(numeric(n++, code(type.partition, id), "1.0." + index + "." + ++sub, value.toString(),
                            unit, time));
                }
            } else if (basic != null || simple != null) {
                sb.append(numeric(n++, code(type.partition, type.code), "1.0.0." + index,
                        String.valueOf(basic != null ? basic : simple), unit, time));
            }
        }
        out.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
    }

    private static String numeric(int n, String code, String sub, String value, Asn.OIdType unit, String time) {
        String units = unit == null ? "" : code(Nomenclature.MDC_PART_DIM, unit);
        return "OBX|" + n + "|NM|" + code + "|" + sub + "|" + value + "|" + units + "|||||R|||" + time + "\r";
    }

    private static String code(Asn.OIdType partition, Asn.OIdType code) {
        return ((partition.value << 16) + code.value) + "^" + IEEENomenclature.lookupCode(partition, code) + "^MDC";
    }

    private static String time(Asn.AbsoluteTime t) {
        int[] f = t.fields;
        return String.format(Locale.US, "%02d%02d%02d%02d%02d%02d%02d", f[0], f[1], f[2], f[3], f[4], f[5], f[6]);
    }
}
