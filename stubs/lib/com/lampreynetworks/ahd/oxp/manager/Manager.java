package com.lampreynetworks.ahd.oxp.manager;

import android.util.Log;

import com.lampreynetworks.ahd.oxp.AgentAuthorizer;
import com.lampreynetworks.ahd.oxp.AgentUpdateReceiver;
import com.lampreynetworks.ahd.oxp.Asn;
import com.lampreynetworks.ahd.oxp.ConfigurationStore;
import com.lampreynetworks.ahd.oxp.Dim;
import com.lampreynetworks.ahd.oxp.DimObject;
import com.lampreynetworks.ahd.oxp.MetricData;
import com.lampreynetworks.ahd.oxp.MetricDescriptor;
import com.lampreynetworks.ahd.oxp.Nomenclature;
import com.lampreynetworks.ahd.oxp.Observation;
import com.lampreynetworks.ahd.oxp.dim.Attributes;
import com.lampreynetworks.ahd.oxp.mder.InputStream;
import com.lampreynetworks.ahd.oxp.transport.ApduSink;
import com.lampreynetworks.ahd.oxp.transport.Nexus;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Stand-in for the manager library's IEEE 11073-20601 manager. Per agent connection: association
 * (an unknown configuration is asked for and kept in the ConfigurationStore), the configuration
 * report, fixed and variable scan reports turned into observations, release and abort.
 * (The tree's vh.apdu classes keep their fields package-private, so this reads MDER itself.)
 */
public class Manager<T> {
    public static final LogSettings log = new LogSettings();

    public static final class LogSettings {
        volatile boolean print = true;

        public void setPrintLog(boolean print) {
            this.print = print;
        }
    }

    private static final int PROTO_20601 = 0x5079;
    private static final int NOTI_CONFIG = 0x0D1C;
    private static final int NOTI_SCAN_FIXED = 0x0D1D;
    private static final int NOTI_SCAN_VAR = 0x0D1E;

    private final int oui;
    private final long manufacturerId;
    private final String name;
    private final AgentUpdateReceiver receiver;
    private final ConfigurationStore store;
    private final AgentAuthorizer authorizer;

    public Manager(int oui, long manufacturerId, String name, AgentUpdateReceiver receiver,
            ConfigurationStore store, AgentAuthorizer authorizer) {
        this.oui = oui;
        this.manufacturerId = manufacturerId;
        this.name = name;
        this.receiver = receiver;
        this.store = store;
        this.authorizer = authorizer;
    }

    public ApduSink acceptConnection(Nexus nexus) {
        Session session = new Session(nexus);
        session.setState(State.UNASSOCIATED);
        return session;
    }

    public Asn.OctetString getAgentSystemEUI(ApduSink sink) {
        byte[] id = ((Session) sink).agentId;
        return id == null ? null : new Asn.OctetString(id);
    }

    /** EUI-64 of the manager: the OUI, then the 40-bit manufacturer-assigned part. */
    private byte[] systemId() {
        long eui = ((long) oui << 40) | (manufacturerId & 0xFFFFFFFFFFL);
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) b[i] = (byte) (eui >>> (56 - 8 * i));
        return b;
    }

    private final class Session extends ApduSink {
        State state = State.DISCONNECTED;
        byte[] agentId;
        final LinkedHashMap<Integer, DimObject<?>> objects = new LinkedHashMap<>();

        Session(Nexus nexus) {
            super(nexus);
        }

        void setState(State next) {
            State old = state;
            state = next;
            if (old != next) receiver.notifyStateChange(this, old, next);
        }

        @Override
        public synchronized void receive(byte[] apdu) {
            if (log.print) Log.d("Manager", name + " <- " + hex(apdu));
            try {
                InputStream in = new InputStream(apdu);
                int choice = in.readUnsignedShort();
                in.readUnsignedShort();
                if (choice == 0xE200 && state == State.UNASSOCIATED) {
                    associate(in);
                } else if (choice == 0xE400 && state != State.UNASSOCIATED) {
                    send(new byte[] { (byte) 0xE5, 0, 0, 2, 0, 0 });
                    setState(State.UNASSOCIATED);
                } else if (choice == 0xE600) {
                    setState(State.UNASSOCIATED);
                } else if (choice == 0xE700 && (state == State.CONFIGURING || state == State.OPERATING)) {
                    data(in);
                }
            } catch (IOException e) {
                // a malformed APDU: abort the association (reason undefined)
                try {
                    send(new byte[] { (byte) 0xE6, 0, 0, 2, 0, 0 });
                } catch (IOException ignored) {
                }
                setState(State.UNASSOCIATED);
            }
        }

        @Override
        public synchronized void disconnected() {
            setState(State.DISCONNECTED);
        }

        private void associate(InputStream in) throws IOException {
            in.readInt(); // association version
            int count = in.readUnsignedShort();
            in.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                int protocol = in.readUnsignedShort();
                InputStream info = new InputStream(in.readOctets());
                if (protocol != PROTO_20601) continue;
                info.readInt(); // protocol version
                info.readUnsignedShort(); // encoding rules
                info.readInt(); // nomenclature version
                info.readInt(); // functional units
                info.readInt(); // system type
                agentId = info.readOctets();
                int configId = info.readUnsignedShort();
                // the agent's EUI-64: its OUI and its manufacturer-assigned part
                long eui = new BigInteger(1, agentId).longValue();
                if (authorizer.authorize(this, (int) (eui >>> 40), eui & 0xFFFFFFFFFFL) != 0) {
                    sendAare(7); // rejected-unauthorized
                    return;
                }
                byte[] config = store.retrieve(agentId, configId);
                if (config != null) {
                    readConfig(config);
                    sendAare(0); // accepted
                    startOperating();
                } else {
                    sendAare(3); // accepted-unknown-config
                    setState(State.CONFIGURING);
                }
                return;
            }
            sendAare(4); // rejected-no-common-protocol
        }

        private void sendAare(int result) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(b);
            o.writeShort(0xE300);
            if (result == 0 || result == 3) {
                o.writeShort(44);
                o.writeShort(result);
                o.writeShort(PROTO_20601);
                o.writeShort(38);
                o.writeInt(0x80000000); // protocol version 1
                o.writeShort(0x8000); // MDER
                o.writeInt(0x80000000); // nomenclature version 1
                o.writeInt(0); // functional units
                o.writeInt(0x80000000); // system type: manager
                o.writeShort(8);
                o.write(systemId());
                o.writeShort(0); // manager config response
                o.writeInt(0); // data request mode
                o.writeInt(0); // options
            } else {
                o.writeShort(6);
                o.writeShort(result);
                o.writeShort(0);
                o.writeShort(0);
            }
            send(b.toByteArray());
        }

        private void data(InputStream in) throws IOException {
            in.readUnsignedShort(); // octet string length
            int invokeId = in.readUnsignedShort();
            int choice = in.readUnsignedShort();
            in.readUnsignedShort();
            if (choice != 0x0100 && choice != 0x0101) return; // only event reports come unasked
            int handle = in.readUnsignedShort();
            in.readInt(); // event time
            int type = in.readUnsignedShort();
            byte[] info = in.readOctets();
            // A confirmed event report gets a reply here only when it is a configuration report in
            // the configuring state or a scan report in the operating state; any other confirmed
            // report goes unanswered, while IEEE 11073-20601 has the manager answer each confirmed
            // event report.
            if (type == NOTI_CONFIG && state == State.CONFIGURING) {
                int configId = readConfig(info);
                Dim<DimObject<?>> dim = new Dim<>();
                dim.addAll(objects.values());
                boolean accepted = authorizer.authorize(this, dim) == 0;
                sendEventReply(invokeId, handle, type, new byte[] { (byte) (configId >> 8), (byte) configId, 0,
                        (byte) (accepted ? 0 : 2) });
                if (accepted) {
                    store.store(agentId, configId, info);
                    startOperating();
                }
            } else if ((type == NOTI_SCAN_FIXED || type == NOTI_SCAN_VAR) && state == State.OPERATING) {
                scanReport(handle, type, info);
                if (choice == 0x0101) sendEventReply(invokeId, handle, type, new byte[0]);
            }
        }

        private void startOperating() {
            for (DimObject<?> object : objects.values()) {
                receiver.connectDataFlow(this, new MetricDescriptor(object));
            }
            setState(State.OPERATING);
        }

        /** Builds the DIM objects of a configuration report; returns its configuration id. */
        private int readConfig(byte[] report) throws IOException {
            InputStream in = new InputStream(report);
            int configId = in.readUnsignedShort();
            int count = in.readUnsignedShort();
            in.readUnsignedShort();
            objects.clear();
            for (int i = 0; i < count; i++) {
                int objClass = in.readUnsignedShort();
                int handle = in.readUnsignedShort();
                DimObject<?> object = new DimObject<>(Nomenclature.get(Nomenclature.MDC_PART_OBJ, objClass), handle);
                int attributes = in.readUnsignedShort();
                in.readUnsignedShort();
                for (int j = 0; j < attributes; j++) {
                    int id = in.readUnsignedShort();
                    setAttribute(object, id, in.readOctets());
                }
                objects.put(handle, object);
            }
            return configId;
        }

        private void scanReport(int handle, int type, byte[] info) throws IOException {
            InputStream in = new InputStream(info);
            in.readUnsignedShort(); // data request id
            in.readUnsignedShort(); // report number
            int count = in.readUnsignedShort();
            in.readUnsignedShort();
            List<Observation> observations = new ArrayList<>();
            Date agentTime = null;
            for (int i = 0; i < count; i++) {
                DimObject<?> object = objects.get(in.readUnsignedShort());
                if (type == NOTI_SCAN_FIXED) {
                    InputStream values = new InputStream(in.readOctets());
                    Asn.AttrValMap map = object == null ? null
                            : (Asn.AttrValMap) object.getAttribute(Attributes.AttributeValueMap);
                    if (map == null) continue;
                    for (Asn.AttrValMapEntry entry : map) {
                        byte[] value = new byte[entry.attribute_len.value];
                        values.readFully(value);
                        setAttribute(object, entry.attribute_id.value, value);
                    }
                } else {
                    int attributes = in.readUnsignedShort();
                    in.readUnsignedShort();
                    for (int j = 0; j < attributes; j++) {
                        int id = in.readUnsignedShort();
                        byte[] value = in.readOctets();
                        if (object != null) setAttribute(object, id, value);
                    }
                    if (object == null) continue;
                }
                Object stamp = object.getAttribute(Attributes.AbsoluteTimeStamp);
                if (agentTime == null && stamp != null) {
                    agentTime = Attributes.absTimeToCalendar((Asn.AbsoluteTime) stamp).getTime();
                }
                observations.add(new Observation(object.copy(), new Asn.PersonId(0xFFFF)));
            }
            if (!observations.isEmpty()) {
                receiver.receiveObservation(this, new MetricData(observations,
                        agentTime != null ? agentTime : new Date(), handle, oui, manufacturerId));
            }
        }

        private void sendEventReply(int invokeId, int handle, int type, byte[] reply) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(b);
            int argLength = 10 + reply.length;
            o.writeShort(0xE700);
            o.writeShort(argLength + 8);
            o.writeShort(argLength + 6);
            o.writeShort(invokeId);
            o.writeShort(0x0201); // rors-cmip-confirmed-event-report
            o.writeShort(argLength);
            o.writeShort(handle);
            o.writeInt(0);
            o.writeShort(type);
            o.writeShort(reply.length);
            o.write(reply);
            send(b.toByteArray());
        }

        private void send(byte[] apdu) throws IOException {
            if (log.print) Log.d("Manager", name + " -> " + hex(apdu));
            getNexus().send(apdu);
        }
    }

    /** An attribute value decoded by its id. */
    private static void setAttribute(DimObject<?> object, int id, byte[] value) throws IOException {
        Asn.OIdType key = Nomenclature.get(Nomenclature.MDC_PART_OBJ, id);
        InputStream in = new InputStream(value);
        Object decoded;
        if (key == Nomenclature.MDC_ATTR_ID_TYPE) {
            Asn.OIdType partition = partition(in.readUnsignedShort());
            decoded = new Asn.Type(partition, Nomenclature.get(partition, in.readUnsignedShort()));
        } else if (key == Nomenclature.MDC_ATTR_METRIC_SPEC_SMALL) {
            decoded = new Asn.MetricSpecSmall(in.readUnsignedShort());
        } else if (key == Nomenclature.MDC_ATTR_UNIT_CODE) {
            decoded = Nomenclature.get(Nomenclature.MDC_PART_DIM, in.readUnsignedShort());
        } else if (key == Nomenclature.MDC_ATTR_ATTRIBUTE_VAL_MAP) {
            Asn.AttrValMap map = new Asn.AttrValMap();
            int count = in.readUnsignedShort();
            in.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                Asn.OIdType attribute = Nomenclature.get(Nomenclature.MDC_PART_OBJ, in.readUnsignedShort());
                map.entries.add(new Asn.AttrValMapEntry(attribute, in.readUnsignedShort()));
            }
            decoded = map;
        } else if (key == Nomenclature.MDC_ATTR_NU_VAL_OBS_BASIC) {
            decoded = new Asn.BasicNuObsValue(in.readUnsignedShort());
        } else if (key == Nomenclature.MDC_ATTR_NU_CMPD_VAL_OBS_BASIC) {
            Asn.BasicNuObsValueCmp values = new Asn.BasicNuObsValueCmp();
            int count = in.readUnsignedShort();
            in.readUnsignedShort();
            for (int i = 0; i < count; i++) values.add(new Asn.BasicNuObsValue(in.readUnsignedShort()));
            decoded = values;
        } else if (key == Nomenclature.MDC_ATTR_NU_VAL_OBS_SIMP) {
            decoded = new Asn.SimpleNuObsValue(in.readInt());
        } else if (key == Nomenclature.MDC_ATTR_TIME_STAMP_ABS) {
            decoded = new Asn.AbsoluteTime(value);
        } else if (key == Nomenclature.MDC_ATTR_REG_CERT_DATA_LIST) {
            decoded = new Asn.RegCertDataList(in);
        } else {
            decoded = value;
        }
        object.setAttribute(key, decoded);
    }

    private static Asn.OIdType partition(int value) {
        Asn.OIdType[] partitions = { Nomenclature.MDC_PART_OBJ, Nomenclature.MDC_PART_SCADA,
                Nomenclature.MDC_PART_DIM, Nomenclature.MDC_PART_INFRA };
        for (Asn.OIdType p : partitions) {
            if (p.value == value) return p;
        }
        return new Asn.OIdType(value);
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X ", x & 0xFF));
        return sb.toString().trim();
    }
}
