/*
 * Turns one observation's updated object into text. format walks every attribute of that object
 * and appends labelled text for each one to a running description, which it logs. Along the way it
 * collects the type name, value, unit and sample time, and returns them as a summary. Every
 * literal piece of text comes from decodeString, which rebuilds a string from packedStrings given
 * a length key, a start offset and a start value, so each call site passes those three numbers
 * instead of a literal. format is static and reads no instance state.
 */
package com.belsato.vh.service;

import com.lampreynetworks.ahd.oxp.Asn;
import com.lampreynetworks.ahd.oxp.DimAttribute;
import com.lampreynetworks.ahd.oxp.DimObject;
import com.lampreynetworks.ahd.oxp.IEEENomenclature;
import com.lampreynetworks.ahd.oxp.Nomenclature;
import com.lampreynetworks.ahd.oxp.Observation;
import com.lampreynetworks.ahd.oxp.dim.Attributes;
import com.lampreynetworks.ahd.oxp.mder.InputStream;
import com.belsato.vh.content.DeviceInterface;
import com.belsato.vh.device.model.Message2;
import com.belsato.vh.utility.Logger;

import java.util.Iterator;

final class ObservationFormatter {
    private NetworkService networkService;
    Runnable timeout;
    Message2 sink;
    DeviceInterface store;
    /**
     * Mixed into several decodeString arguments through bitwise operations (&, |, >>>). It is not
     * final, so reassigning it changes which strings those calls produce.
     */
    private static int keyValue = 117;
    /**
     * decodeString reads this table as character deltas, and format reads single entries of it as
     * length keys, offsets and start values. Changing, inserting or removing any byte therefore
     * changes many decoded strings at once, including ones that never cover that byte.
     */
    private static final byte [] packedStrings = new byte [] {73, -75, -47, 126, 23, 1, 1, 1, 1, 1, 1, 1, 23, 1, 1, 1, 1, 1, 1, 1, 86, -4, -11, -2, 20, -14, 15, -82, 66, 18, -12, -68, 66, 16, -10, 14, -8, 7, -10, 6, -5, 53, 21, 2, 11, -82, 84, 2, -1, 4, -17, 18, 2, -2, -12, -68, 68, 13, -10, 2, -68, 74, 11, -82, 85, -11, -2, -68, 36, 45, 0, 7, -10, 6, 8, -19, -30, 46, -10, 22, -37, 34, -1, 4, -17, 18, -69, -13, 42, 44, -83, 72, 3, 14, -16, 15, -56, -47, 73, -6, 19, -82, 66, 21, 0, -11, 8, 4, -8, 12, -18, 20, -10, 14, -16, -68, 67, 14, -10, 22, -88, 88, -13, 12, -11, -71, 68, 13, -10, 2, -68, -13, 53, 21, -2, 15, -13, -68, 69, 2, 18, -12, -5, 3, 15, -82, 66, 18, -12, -42, 46, 25, 16, -1, -8, -5, -15, 30, -10, -1, -15, 27, -11, 12, 1, -75, 84, -13, 16, 1, -10, 6, -6, 13, -82, 66, 18, -12, -42, -25, -21, 23, 1, 1, 1, 53, 21, -2, -68, 34, 52, 1, -1, -8, -6, 20, 0, -14, -68, 87, -20, 12, 10, -15, -68, 78, -11, 16, -79, 68, 13, 0, 7, -18, 9, 6, 6, 88, -13, 12, -11, -71, 85, -1, -16, 14, 6, -2, 0, 4, 3, -83, 68, 13, -10, 2, -68, -3, 1, 1, -18, -1, 7, -5, 2, 32, 18, 18, 2, -13, 14, 23, 1, 1, 1, 1, 1, 1, 1, 66, 20, 1, -1, -8, -6, 20, 0, -14, -68, 23, 1, 1, 1, 1, 1, 1, 1, 69, -2, 20, -18, -64, 74, 11, -82, 68, -1, 12, -8, 19, -8, -10, 20, -14, 0, -67, 71, 13, -2, -1, -76, 80, 6, -11, -2, 14, -81, 82, 5, -19, 14, 7, -10, 12, -10, -3, 15, 23, 1, 1, 1, 1, 1, 1, 1, 69, -2, 20, -18, -64, 74, 11, -82, 84, -13, 10, 7, -83, 87, -12, -7, -64, 78, -11, 14, -12, 7, -1, 14, -81, 74, 6, -4, 12, -10, -7, 20, -14, 0, -67, 78, -7, 16, -11, 8, -10, 16, -82, 46, -8, 16, -50, 37, 30, 20, -18, -64, 51, 20, 13, 5, -15, 15, 2, -83, 66, 3, 18, -10, 7, 0, 6, 23, 1, 1, 1, 1, 1, 1, 1, 78, -7, -3, 19, 3, -2, -12, 9, -7, 10, 7, 0, -82, 66, 18, -12, -68, 66, 16, -10, 14, -8, 7, -10, 6, -5, 80, -8, -69, 77, -6, 10, -6, 14, -11, -71, 23, 1, 1, 1, 1, 1, 1, 1, 85, -11, 2, 11, -82, 78, -7, -3, 19, 3, -2, -12, 9, -7, 10, 7, -83, 74, 11, -82, 66, -64, 67, 4, -3, 20, -70, 72, -4, -65, 54, 4, -3, 20, -83, 80, 4, -81, 67, 17, -12, -3, 20, -11, -58, 72, -4, -65, 54, 17, -12, -3, 20, -11, 67, 24, -4, -14, 15, 73, -6, 19, -82, 66, 21, 0, -11, 8, 4, -8, 12, -18, 20, -10, 14, -16, -68, 67, 14, -10, 22, -88, 42, -3, 1, 1, -23, 5, 1, 0, 8, -3, -18, 53, 21, -2, -68, 79, 8, -7, -10, 4, 14, -81, 80, -8, -69, 68, 3, 14, 3, -10, -2, 4, -3, 0, -67, 69, 2, 18, -12, -5, 3, 15, -56, -25, 66, 14, -9, -67, 84, 2, -1, 4, -17, 18, 2, -2, -12, -68, 68, 13, -10, 2, -68, 53, 21, 2, 11, -82, 84, 2, -1, 4, -17, 18, 2, -2, -12, -68, 68, 13, -10, 2, -68, 74, 11, -82, 85, -11, -2, -68, 36, 45, 0, 7, -10, 6, 8, -19, -14, 20, 3, -19, 34, -1, 4, -17, 18, -69, -13, -6, -2, 4, 2, 9, -8, -77, 68, 13, -10, 2, -68, 6, 64, -55, -11, 6, 64, -13, 12, -11, -71, 68, 13, -10, 2, -68, 23, 1, 1, 1, 38, 42, 7, -1, 8, -88, -21, 56, 52, 1, -1, -8, -6, 20, 0, -14, -68, 68, 13, 0, 7, -18, 9, 6, 6, -82, 23, 1, 1, 1, 1, 1, 1, 1, 78, -7, -3, 19, 3, -2, -12, 9, -7, 10, 7, 0, -82, 66, 22, -20, 9, 4, -10, 2, 8, 4, -2, 12, 6, -88, 74, 11, -82, 74, 6, 7, -14, 14, -4, -3, 12, 1, -14, 10, 7, -21, 77, 12, 12, 10, -15, -68, 74, 11, -82, 23, 1, 1, 1, 1, 1, 1, 1, 85, -11, 2, 11, -82, 78, -7, -3, 19, 3, -2, -12, 9, -7, 10, 7, -83, 74, 11, -82, 85, -1, -8, -1, 1, -1, 14, -12, 0, -67, 67, 24, -88, 66, -64, 81, -7, 18, -5, -9, 7, -2, 4, -7, 3, -5, -1, 12, -75, 70, 18, -16, 10, 7, -69, -6, 5, -12, 3, 15, -8, -10, 20, -14, 0, 73, -6, 19, -82, 66, 21, 0, -11, 8, 4, -8, 12, -18, 20, -10, 14, -16, -68, 67, 14, -10, 22, -88, 36, 45, 0, 7, -10, 6, 8, -19, 23, 1, 1, 1, 1, 1, 1, 1, 69, -2, 20, -18, -64, 74, 11, -82, 84, -13, 10, 7, -83, 87, -12, -7, -64, 66, 7, -1, 10, 7, -83, 74, 6, -4, 12, -10, -7, 20, -14, 0, -67, 78, -7, 16, -11, 8, -10, 16, -82, 9, 38, -8, 16, -50, 80, 4, -81, 52, 17, -1, 14, 1, -8, 14, 2, -73, -12, 3, 15, -8, -10, 20, -14, 0, 38, 42, 7, -1, -8, -3, 15, -68, -13, 53, 21, -2, 21, -88, 66, 18, -12, -42, 23, 1, 1, 1, 1, 1, 1, 1, 37, 30, 20, -14, -68, 66, 14, -9, -67, 85, -10, 5, -7, -68, 74, 11, -82, 74, 6, -77, 81, -14, 18, 3, -10, 12, -10, 7, 0, -77, 23, 1, 1, 1, 1, 1, 1, 1, 46, 25, 16, -1, -8, -5, -66, 80, -12, 9, -4, -1, 18, -83, 85, 6, -8, -10, -68, 74, 11, -82, 1, 1, 1, 53, 21, -2, -68, 36, 45, 0, 7, -10, 6, 8, -19, -64, 55, 16, 14, 2, -9, 7, 0, -51, -25, 23, 1, 1, 1, 1, 1, 1, 1, 85, -11, -2, 14, -12, -68, 68, 13, 7, -8, -7, -67, 67, 4, -68, 85, -14, 9, 4, 0, 4, -16, 18, -8, 4, 14, -88, 84, 2, -4, 4, -12, 0, -67, 78, -7, -3, 19, 3, -2, -12, 9, -7, 10, 7, 0, 23, 1, 1, 1, 1, 1, 1, 1, 55, 12, 12, 10, -15, -68, 74, 11, -82, 23, 1, 1, 1, 1, 1, 1, 1, 85, -11, 2, 11, -82, 78, -7, -3, 19, 3, -2, -12, 9, -7, 10, 7, -83, 74, 11, -82, 66, -64, 84, -13, 16, 1, -10, 6, -6, -70, 9, 76, 3, -17, 6, -71, 66, 19, -82, 66, -64, 81, -10, 14, 2, -3, 0, -70, 77, -82, 66, 7, -1, -68, 80, 4, -81, 73, -2, 5, -1, 2, 13, -74, 23, 1, 1, 1, 1, 1, 1, 1, 55, 12, 12, 10, -15, -68, 74, 11, -82, 85, -11, -2, -68, 84, -2, -10, -1, 7, -7, 12, -75, 68, -1, 19, -13, -68, -21, 77, 12, 12, 10, -15, -68, 74, 11, -82, 85, -11, -2, -68, 84, -2, -10, -1, 7, -7, 12, -75, 68, -1, 19, -13, -68, 23, 1, 1, 1, 1, 1, 1, 1, 69, -2, 20, -18, -64, 74, 11, -82, 70, 10, 7, -14, 14, -12, 0, -67, 78, -11, 14, 8, -19, 12, 1, 14, 44, -83, 74, 6, -9, 6, -5, -1, 20, -14, 15, -82, 85, -11, -2, -68, 69, 2, 18, -12, -5, 3, -68, 74, 11, -82};

    /**
     * Leaves all four instance fields null; format does not need an instance.
     */
    ObservationFormatter() {
    }

    // Rebuilds a string whose characters are stored as running deltas in packedStrings.
    private static String decodeString(int lengthKey, int offset, int current) {
        // The output has 76 - lengthKey characters, so lengthKey must stay below 76. A value of 76
        // gives an empty buffer that the first write overruns, and larger values give a negative
        // array size.
        int length = 76 - lengthKey;
        // The first emitted character code is the caller's value plus 10; for example, current 55
        // yields 65.
        current += 10;
        int outIndex = 0;
        byte[] data = packedStrings;
        // The first delta is read at offset + 4, so callers pass a position four below the first
        // delta byte they need.
        offset += 4;
        byte[] out = new byte[length];
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (data == null) {
            previous = length;
            delta = offset;
            emit = false;
        } else {
            emit = true;
        }

        while(true) {
            // The loop alternates two phases: write the current code and load the next delta, then
            // compute the next code and advance the offset. It stops only when exactly length
            // codes have been written.
            if (emit) {
                out[outIndex++] = (byte)current;
                if (outIndex == length) {
                    // This String constructor takes the second argument as the high byte of each
                    // char. With 0 each byte becomes the char with that low byte, so a negative
                    // byte b maps to code b + 256.
                    return new String(out, 0);
                }

                previous = current;
                // The delta is read before offset is incremented, so successive characters consume
                // consecutive table bytes starting at offset + 4.
                delta = data[offset];
                emit = false;
            } else {
                // Each later code is the previous code plus the delta minus one. Previous 65 with
                // delta 3 gives 67, and a delta of 1 repeats the previous character.
                current = previous + delta - 1;
                ++offset;
                emit = true;
            }
        }
    }

    /**
     * Reads only the observation's updated object and walks its attribute list in iterator order.
     * Each attribute gets a header in description, followed by extra text when its code matches
     * one of the handled codes. The return value is type, value, unit and sampledTime joined by
     * one repeated decoded piece. Fields never set stay empty, except unit, which can become null.
     */
    public static String format(Observation obs) {
        // Grows across all attributes and is only logged, never returned; the returned summary is
        // built from the four strings below.
        String description = "";
        DimObject object = obs.getUpdatedObject();
        String type = "";
        String value = "";
        String unit = "";
        String sampledTime = "";

        // The iterator yields raw objects, so each one is cast to DimAttribute; the attribute's
        // code alone decides which branch below runs.
        for(Iterator attributes = object.iterator(); attributes.hasNext(); ) {
            DimAttribute attrib = (DimAttribute)attributes.next();
            Asn.OIdType code = attrib.getOIdType();
            // Added for every attribute, handled or not: a decoded prefix, the attribute code
            // looked up in the object partition, and a decoded suffix.
            description = description + decodeString(-packedStrings[1], packedStrings[74], packedStrings[70]) + IEEENomenclature.lookupCode(Nomenclature.MDC_PART_OBJ, code) + decodeString(-packedStrings[1], 176, 48);
            if (Nomenclature.MDC_ATTR_ID_TYPE == code) {
                // The typed value is fetched from the object by attribute id rather than read from
                // attrib. The partition and code of the Type attribute then give both the code
                // name and the partition name.
                Asn.Type valType = (Asn.Type)object.getAttribute(Attributes.Type);
                description = description + decodeString(packedStrings[69], 981, packedStrings[70]) + IEEENomenclature.lookupCode(valType.partition, valType.code) + decodeString(62, 968, packedStrings[79]) + IEEENomenclature.lookupPartition(valType.partition);
                // The same looked-up name is kept as the first field of the returned summary; a
                // later Type attribute would replace it.
                type = IEEENomenclature.lookupCode(valType.partition, valType.code);
            }

            StringBuilder builder;
            // A basic numeric value is shown as a float when isNumber holds, and otherwise through
            // its toString.
            if (Nomenclature.MDC_ATTR_NU_VAL_OBS_BASIC == code) {
                Asn.BasicNuObsValue val = (Asn.BasicNuObsValue)object.getAttribute(Attributes.BasicNuObservedValue);
                if (val.isNumber()) {
                    description = description + decodeString(-packedStrings[488], 1090, packedStrings[70]) + val.toFloat();
                    // Assigned rather than appended, so any value gathered from earlier attributes
                    // is replaced.
                    value = "" + val.toFloat();
                } else {
                    description = description + decodeString(packedStrings[88] - 1, 1179, packedStrings[70]) + val.toString();
                    value = val.toString();
                }
            }

            // Each part of a compound value is appended to value after the repeated decoded piece.
            // The value therefore starts with that piece even when it was empty, and earlier
            // content is kept.
            if (Nomenclature.MDC_ATTR_NU_CMPD_VAL_OBS_BASIC == code) {
                Asn.BasicNuObsValueCmp compound = (Asn.BasicNuObsValueCmp)object.getAttribute(Attributes.CompoundBasicNuObservedValue);

                for(Iterator parts = compound.iterator(); parts.hasNext(); ) {
                    Asn.BasicNuObsValue part = (Asn.BasicNuObsValue)parts.next();
                    if (part.isNumber()) {
                        builder = (new StringBuilder()).append(description);
                        int key = -packedStrings[473];
                        // The offset is derived from the same key by OR, so one table byte fixes
                        // both the length and the start position.
                        description = builder.append(decodeString(key, key | 672, packedStrings[79])).append(part.toFloat()).toString();
                        value = value + decodeString(-packedStrings[1], packedStrings[74], packedStrings[79]) + part.toFloat();
                    } else {
                        builder = (new StringBuilder()).append(description);
                        int key = keyValue & 184;
                        // keyValue & 184 chooses the length key for non-numeric parts, and the
                        // offset again comes from that key by OR.
                        description = builder.append(decodeString(key, key | 1165, packedStrings[79])).append(part.toString()).toString();
                        value = value + decodeString(-packedStrings[1], packedStrings[74], packedStrings[79]) + part.toString();
                    }
                }
            }

            // Unlike the basic case, the simple value is appended to value with no separator, so
            // it joins directly onto anything already collected.
            if (Nomenclature.MDC_ATTR_NU_VAL_OBS_SIMP == code) {
                Asn.SimpleNuObsValue simple = (Asn.SimpleNuObsValue)object.getAttribute(Attributes.SimpleNuObservedValue);
                if (simple.isNumber()) {
                    description = description + decodeString(-packedStrings[488], 1090, packedStrings[70]) + simple.toFloat();
                    value = value + simple.toFloat();
                } else {
                    description = description + decodeString(packedStrings[88] - 1, 1179, packedStrings[70]) + simple.toString();
                    value = value + simple.toString();
                }
            }

            if (Nomenclature.MDC_ATTR_UNIT_CODE == code) {
                Asn.OIdType unitCode = (Asn.OIdType)object.getAttribute(Attributes.UnitCode);
                // The unit code is looked up twice: once by its code name for the description, and
                // once through Nomenclature.toString for the readable unit that is also stored.
                description = description + decodeString(-packedStrings[488], 1090, packedStrings[70]) + IEEENomenclature.lookupCode(Nomenclature.MDC_PART_DIM, unitCode) + decodeString(-packedStrings[1], packedStrings[372], packedStrings[157]) + Nomenclature.toString(Nomenclature.MDC_PART_DIM, unitCode) + decodeString(-packedStrings[1], packedStrings[372], packedStrings[245] - 1);
                unit = Nomenclature.toString(Nomenclature.MDC_PART_DIM, unitCode);
                // When the unit code has no readable form, unit stays null and appears as null in
                // the returned summary. The partition and raw code numbers are logged through a
                // decoded format string.
                if (unit == null) {
                    Asn.OIdType partition = Nomenclature.MDC_PART_DIM;
                    Logger.v(decodeString(61, 233, packedStrings[648] - 1),
                            String.format(decodeString(packedStrings[673] + 1, keyValue | 514, 107), Integer.valueOf(partition.value),
                            Integer.valueOf(unitCode.value)));
                }
            }

            if (Nomenclature.MDC_ATTR_TIME_STAMP_ABS == code) {
                Asn.AbsoluteTime time = (Asn.AbsoluteTime)object.getAttribute(Attributes.AbsoluteTimeStamp);
                description = description + decodeString(-packedStrings[371], 943, packedStrings[70]) + Attributes.absTimeToCalendar(time).getTime();
                // absTimeToCalendar is called a second time; the stored text is the Date's default
                // toString, so it follows the JVM's time zone.
                sampledTime = "" + Attributes.absTimeToCalendar(time).getTime();
            }

            // Each tested bit of the small metric spec appends its own decoded label. Labels
            // follow the order of the checks below, not bit order, and a spec with none of these
            // bits set adds only the opening text.
            if (Nomenclature.MDC_ATTR_METRIC_SPEC_SMALL == code) {
                Asn.MetricSpecSmall spec = (Asn.MetricSpecSmall)object.getAttribute(Attributes.MetricSpecSmall);
                description = description + decodeString(packedStrings[69], 146, packedStrings[79]);
                if ((spec.bits & 8192) == 8192) {
                    description = description + decodeString(packedStrings[77], packedStrings[74], packedStrings[70]);
                }

                if ((spec.bits & 4096) == 4096) {
                    description = description + decodeString(packedStrings[88] - 1, 388, packedStrings[70]);
                }

                if ((spec.bits & 0x8000) == 32768) {
                    description = description + decodeString(packedStrings[161] - 1, 688, packedStrings[70]);
                }

                if ((spec.bits & 16384) == 16384) {
                    description = description + decodeString(packedStrings[42], 1036, packedStrings[70]);
                }

                if ((spec.bits & 64) == 64) {
                    description = description + decodeString(packedStrings[214], 851, packedStrings[70]);
                }

                if ((spec.bits & 128) == 128) {
                    builder = (new StringBuilder()).append(description);
                    byte key = packedStrings[70];
                    // Again the offset is the key ORed with a constant, so this label depends on a
                    // single table byte for both length and position.
                    description = builder.append(decodeString(key, key | 313, packedStrings[70])).toString();
                }

                if ((spec.bits & 2) == 2) {
                    description = description + decodeString(packedStrings[161], 265, packedStrings[70]);
                }

                if ((spec.bits & 8) == 8) {
                    description = description + decodeString(packedStrings[89] - 1, 1240, packedStrings[70]);
                }

                if ((spec.bits & 4) == 4) {
                    builder = (new StringBuilder()).append(description);
                    byte key = packedStrings[92];
                    description = builder.append(decodeString(key, key | 1104, packedStrings[70])).toString();
                }

                if ((spec.bits & 1024) == 1024) {
                    description = description + decodeString(packedStrings[57], 432, packedStrings[70]);
                }

                if ((spec.bits & 2048) == 2048) {
                    description = description + decodeString(packedStrings[109], 747, packedStrings[70]);
                }
            }

            // For every map entry, the entry's attribute id name and its declared length are
            // appended between decoded pieces; an empty map adds only the opening text.
            if (Nomenclature.MDC_ATTR_ATTRIBUTE_VAL_MAP == code) {
                Asn.AttrValMap ava = (Asn.AttrValMap)object.getAttribute(Attributes.AttributeValueMap);
                description = description + decodeString(packedStrings[666], 176, packedStrings[79]);

                for(Iterator entries = ava.iterator(); entries.hasNext(); ) {
                    Asn.AttrValMapEntry de = (Asn.AttrValMapEntry)entries.next();
                    builder = (new StringBuilder()).append(description).append(decodeString(packedStrings[673] + 1, keyValue | 130, packedStrings[70])).append(IEEENomenclature.lookupCode(Nomenclature.MDC_PART_OBJ, de.attribute_id)).append(decodeString(-packedStrings[473], 422, packedStrings[79])).append(de.attribute_len.value);
                    byte key = packedStrings[808];
                    description = builder.append(decodeString(key, key | 424, packedStrings[79])).toString();
                }
            }

            if (Nomenclature.MDC_ATTR_REG_CERT_DATA_LIST == code) {
                Asn.RegCertDataList rd = (Asn.RegCertDataList)object.getAttribute(Attributes.RegCertDataList);
                // The list length is written before the entries, and the counter below numbers
                // entries from 1, so the first entry is shown as 1.
                description = description + decodeString(packedStrings[1031], 668, packedStrings[79]) + rd.length() + decodeString(packedStrings[673] + 1, 925, packedStrings[79]);
                int i = 0;

                for(Iterator certs = rd.iterator(); certs.hasNext(); ) {
                    Asn.RegCertData regCertData = (Asn.RegCertData)certs.next();
                    ++i;
                    // An auth_body value of 2 gets structured decoding; 1 and any other value only
                    // print the index and the raw value.
                    if (regCertData.auth_body_and_struc_type.auth_body.value == 2) {
                        description = description + decodeString(-packedStrings[473], 658, packedStrings[70]) + i + decodeString(packedStrings[89], 820, packedStrings[79]);
                        // The structure type is printed first. Only types 1 and 2 have their body
                        // bytes parsed; any other type falls through to the continue after the
                        // type-2 block.
                        int structType = regCertData.auth_body_and_struc_type.auth_body_struc_type.value;
                        description = description + decodeString(packedStrings[673], 566, packedStrings[79]) + structType + decodeString(-packedStrings[1], packedStrings[372], packedStrings[68]);
                        if (structType == 1) {
                            description = description + decodeString(packedStrings[29], packedStrings[372], packedStrings[79]);
                            // auth_body_data is parsed as a body structure that gives a major and
                            // minor version and a list of certified device entries.
                            InputStream is = new InputStream(regCertData.auth_body_data);
                            Asn.ContinuaBodyStruct cert = new Asn.ContinuaBodyStruct(is);
                            builder = (new StringBuilder()).append(description);
                            int versionKey = -packedStrings[371];
                            builder = builder.append(decodeString(versionKey, versionKey | 961, packedStrings[79])).append(cert.major_IG_version.value).append(decodeString(-packedStrings[1], packedStrings[372], packedStrings[68])).append(cert.minor_IG_version.value).append(decodeString(packedStrings[88], 533, packedStrings[79])).append(cert.certified_devices.length());
                            byte countKey = packedStrings[673];
                            description = builder.append(decodeString(countKey, countKey | 71, packedStrings[68])).toString();

                            for(Iterator devices = cert.certified_devices.iterator(); devices.hasNext(); ) {
                                Asn.CertifiedDeviceClassEntry cde = (Asn.CertifiedDeviceClassEntry)devices.next();
                                // Low 13 bits hold the device class, the rest its version.
                                Asn.OIdType dc = new Asn.OIdType((cde.value & 8191) + 4096);
                                int ver = cde.value >> 13;
                                builder = (new StringBuilder()).append(description);
                                byte entryKey = packedStrings[116];
                                byte entryValue = packedStrings[70];
                                description = builder.append(decodeString(entryKey, entryValue, entryValue)).append(IEEENomenclature.lookupCode(Nomenclature.MDC_PART_INFRA, dc)).append(decodeString(packedStrings[1031], 213, packedStrings[79])).append(ver).toString();
                            }
                            // Moves to the next certificate so that the auth_body checks further
                            // down are not reached for this entry.
                            continue;
                        }

                        if (structType == 2) {
                            // The shared text is built before the body is parsed, and then exactly
                            // one of the two suffixes below is added to it.
                            String prefix = description + decodeString(keyValue >>> 2, 585, packedStrings[79]) + decodeString(keyValue & 187, 1272, packedStrings[648] - 1);
                            InputStream is = new InputStream(regCertData.auth_body_data);
                            // Bit 0x8000 of the parsed regulation field chooses between the two
                            // decoded suffixes; an unset bit takes the branch after this if.
                            if ((new Asn.ContinuaRegStruct(is).regulation_bit_field.bits & 0x8000) == 32768) {
                                description = prefix + decodeString(-packedStrings[473], 810, 107);
                                continue;
                            }
                            description = prefix + decodeString(packedStrings[116], 917, 104);
                        }
                        // Ends handling for auth_body 2 whatever the structure type, so the
                        // generic lines below are written only for other auth bodies.
                        continue;
                    }

                    if (regCertData.auth_body_and_struc_type.auth_body.value == 1) {
                        // For auth_body 1, two decoded pieces follow the index, and then the raw
                        // auth_body value, with no parsing of the body data.
                        description = description + decodeString(-packedStrings[473], 658, packedStrings[70]) + i + decodeString(packedStrings[88] - 1, 499, packedStrings[79]) + decodeString(packedStrings[28], 649, 109) + regCertData.auth_body_and_struc_type.auth_body.value;
                        continue;
                    }

                    // Any auth_body value other than 1 or 2 ends here with its index and raw
                    // value.
                    description = description + decodeString(-packedStrings[473], 658, packedStrings[70]) + i + decodeString(packedStrings[88], 94, packedStrings[79]) + regCertData.auth_body_and_struc_type.auth_body.value;
                }
            }
        }

        // The full description is logged once, after every attribute, under the same decoded tag
        // that the unit warning uses.
        Logger.v(decodeString(61, 233, packedStrings[648] - 1), description);
        // The four fields keep a fixed order of type, value, unit, time; any field never set is
        // still present as an empty string between the pieces.
        return type + decodeString(-packedStrings[1], packedStrings[74], packedStrings[79]) + value + decodeString(-packedStrings[1], packedStrings[74], packedStrings[79]) + unit + decodeString(-packedStrings[1], packedStrings[74], packedStrings[79]) + sampledTime;
    }

    /**
     * Keeps the network service, message sink, device store and timeout callback in fields; the
     * static format method reads none of them.
     */
    public ObservationFormatter(NetworkService networkService, Message2 sink, DeviceInterface store, Runnable timeout) {
        this.networkService = networkService;
        this.sink = sink;
        this.store = store;
        this.timeout = timeout;
    }
}
