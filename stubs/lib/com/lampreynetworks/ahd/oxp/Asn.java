/*
 * Decodes MDER-encoded values into plain holder objects. SFLOAT and FLOAT words are split into
 * sign-extended exponent and mantissa, and BCD time bytes become eight decimal fields. The counted
 * lists of regulatory certificates and certified device classes are read entry by entry after
 * their entry count, with the following byte-length field skipped.
 */
package com.lampreynetworks.ahd.oxp;

import com.lampreynetworks.ahd.oxp.mder.InputStream;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the manager library's ASN.1 (IEEE 11073-20601 MDER) value types: only the types
 * and members the hub calls, each read from its MDER encoding.
 */
public final class Asn {

    private Asn() {
    }

    /** A nomenclature code. The library hands out one constant object per known code. */
    public static class OIdType {
        public int value;

        public OIdType(int value) {
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof OIdType && ((OIdType) o).value == value;
        }

        @Override
        public int hashCode() {
            return value;
        }

        @Override
        public String toString() {
            return Integer.toString(value);
        }
    }

    public static class OctetString {
        public final byte[] value;

        public OctetString(byte[] value) {
            this.value = value;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (byte b : value) sb.append(String.format("%02X", b & 0xFF));
            return sb.toString();
        }
    }

    public static class PersonId {
        public final int value;

        public PersonId(int value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return Integer.toString(value);
        }
    }

    /** TYPE: partition and code. */
    public static class Type {
        public OIdType partition;
        public OIdType code;

        public Type(OIdType partition, OIdType code) {
            this.partition = partition;
            this.code = code;
        }
    }

    /** INT-U16 / INT-U8 holder. */
    public static class IntValue {
        public int value;

        IntValue(int value) {
            this.value = value;
        }
    }

    /** BITS-16 / BITS-32 holder. */
    public static class Bits {
        public int bits;

        Bits(int bits) {
            this.bits = bits;
        }
    }

    /** SFLOAT-Type: 4-bit exponent, 12-bit mantissa. */
    public static class BasicNuObsValue {
        final int exponent;
        final int mantissa;

        public BasicNuObsValue(int raw) {
            raw &= 0xFFFF;
            int m = raw & 0x0FFF;
            mantissa = m >= 0x0800 ? m - 0x1000 : m;
            int e = raw >> 12;
            exponent = e >= 8 ? e - 16 : e;
        }

        /** NaN, NRes, +/-INFINITY and the reserved value are not numbers. */
        public boolean isNumber() {
            return mantissa < 0x07FE && mantissa > -0x07FE;
        }

        public float toFloat() {
            return new BigDecimal(mantissa).scaleByPowerOfTen(exponent).floatValue();
        }

        @Override
        public String toString() {
            return isNumber() ? new BigDecimal(mantissa).scaleByPowerOfTen(exponent).toPlainString() : "NaN";
        }
    }

    public static class BasicNuObsValueCmp implements Iterable<BasicNuObsValue> {
        final List<BasicNuObsValue> values = new ArrayList<>();

        public void add(BasicNuObsValue value) {
            values.add(value);
        }

        @Override
        public Iterator<BasicNuObsValue> iterator() {
            return values.iterator();
        }
    }

    /** FLOAT-Type: 8-bit exponent, 24-bit mantissa. */
    public static class SimpleNuObsValue {
        final int exponent;
        final int mantissa;

        public SimpleNuObsValue(int raw) {
            int m = raw & 0xFFFFFF;
            mantissa = m >= 0x800000 ? m - 0x1000000 : m;
            exponent = raw >> 24;
        }

        public boolean isNumber() {
            return mantissa < 0x7FFFFE && mantissa > -0x7FFFFE;
        }

        public float toFloat() {
            return new BigDecimal(mantissa).scaleByPowerOfTen(exponent).floatValue();
        }

        @Override
        public String toString() {
            return isNumber() ? new BigDecimal(mantissa).scaleByPowerOfTen(exponent).toPlainString() : "NaN";
        }
    }

    /** AbsoluteTime: century, year, month, day, hour, minute, second, sec-fractions, all BCD. */
    public static class AbsoluteTime {
        public final int[] fields = new int[8];

        public AbsoluteTime(byte[] bcd) {
            for (int i = 0; i < 8; i++) fields[i] = ((bcd[i] >> 4) & 0xF) * 10 + (bcd[i] & 0xF);
        }
    }

    public static class MetricSpecSmall extends Bits {
        public MetricSpecSmall(int bits) {
            super(bits);
        }
    }

    public static class AttrValMapEntry {
        public OIdType attribute_id;
        public IntValue attribute_len;

        public AttrValMapEntry(OIdType id, int length) {
            attribute_id = id;
            attribute_len = new IntValue(length);
        }
    }

    public static class AttrValMap implements Iterable<AttrValMapEntry> {
        public final List<AttrValMapEntry> entries = new ArrayList<>();

        @Override
        public Iterator<AttrValMapEntry> iterator() {
            return entries.iterator();
        }
    }

    public static class AuthBodyAndStrucType {
        public IntValue auth_body;
        public IntValue auth_body_struc_type;
    }

    public static class RegCertData {
        public AuthBodyAndStrucType auth_body_and_struc_type = new AuthBodyAndStrucType();
        public byte[] auth_body_data;
    }

    public static class RegCertDataList implements Iterable<RegCertData> {
        final List<RegCertData> list = new ArrayList<>();

        public RegCertDataList(InputStream in) throws IOException {
            int count = in.readUnsignedShort();
            in.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                RegCertData d = new RegCertData();
                d.auth_body_and_struc_type.auth_body = new IntValue(in.readUnsignedByte());
                d.auth_body_and_struc_type.auth_body_struc_type = new IntValue(in.readUnsignedByte());
                d.auth_body_data = in.readOctets();
                list.add(d);
            }
        }

        public int length() {
            return list.size();
        }

        @Override
        public Iterator<RegCertData> iterator() {
            return list.iterator();
        }
    }

    public static class CertifiedDeviceClassEntry {
        public int value;
    }

    public static class CertifiedDeviceClassList implements Iterable<CertifiedDeviceClassEntry> {
        final List<CertifiedDeviceClassEntry> list = new ArrayList<>();

        public int length() {
            return list.size();
        }

        @Override
        public Iterator<CertifiedDeviceClassEntry> iterator() {
            return list.iterator();
        }
    }

    public static class ContinuaBodyStruct {
        public IntValue major_IG_version;
        public IntValue minor_IG_version;
        public CertifiedDeviceClassList certified_devices = new CertifiedDeviceClassList();

        public ContinuaBodyStruct(InputStream in) {
            try {
                read(in);
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }

        private void read(InputStream in) throws IOException {
            major_IG_version = new IntValue(in.readUnsignedByte());
            minor_IG_version = new IntValue(in.readUnsignedByte());
            int count = in.readUnsignedShort();
            in.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                CertifiedDeviceClassEntry e = new CertifiedDeviceClassEntry();
                e.value = in.readUnsignedShort();
                certified_devices.list.add(e);
            }
        }
    }

    public static class ContinuaRegStruct {
        public Bits regulation_bit_field;

        public ContinuaRegStruct(InputStream in) {
            try {
                regulation_bit_field = new Bits(in.readUnsignedShort());
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }
}
