/*
 * Encodes and decodes the Message2 envelope that wraps one device payload. Field 1 is the message
 * id and field 2 the message type, while fields 3 to 12, 15 and 16 each carry one payload kind as
 * a nested, length-prefixed message. The reader cuts each nested payload into its own slice and
 * passes it to the reader the registry returns for that payload class. The writer sends id and
 * type and then only the payload field that matches the type. Both halves must map each payload
 * kind to the same field number.
 */
package com.belsato.vh.codec;

import com.belsato.vh.device.model.Alert;
import com.belsato.vh.device.model.CertificateRenewal;
import com.belsato.vh.device.model.CertificateRenewalResponse;
import com.belsato.vh.device.model.Command;
import com.belsato.vh.device.model.CommandResponse;
import com.belsato.vh.device.model.Config;
import com.belsato.vh.device.model.DataUpload;
import com.belsato.vh.device.model.DeviceConnect;
import com.belsato.vh.device.model.Message2;
import com.belsato.vh.device.model.MessageType2;
import com.belsato.vh.device.model.HealthInfo;
import com.belsato.vh.device.model.LogRequest;
import com.belsato.vh.device.model.LogUpload;
import com.belsato.vh.device.model.Nack;
import com.belsato.vh.protobuf.FieldCodec;
import com.belsato.vh.protobuf.FieldTag;
import com.belsato.vh.protobuf.ProtoReader;
import com.belsato.vh.protobuf.ProtoWriter;
import com.belsato.vh.protobuf.RegistryHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

public final class EnvelopeAdapter
        extends RegistryHolder implements FieldCodec<Message2> {

    @Override
    public final ProtoWriter.ValueWriter getWriter() {
        // A new writer is made on each call; it keeps no state of its own and reaches the registry
        // through this adapter.
        return new EnvelopeWriter();
    }

    @Override
    public final ProtoReader.ValueReader getReader() {
        return new EnvelopeReader();
    }

    /**
     * Holds no state of its own; each nested payload is decoded through the enclosing adapter's
     * registry.
     */
    public final class EnvelopeReader implements ProtoReader.ValueReader<Message2> {

        @Override
        public final Object read(ByteArrayInputStream in) throws IOException {
            return readEnvelope(in);
        }

        // Fields are read until the stream runs out
        private Message2 readEnvelope(ByteArrayInputStream in) throws IOException {
            Message2 envelope = new Message2();
            try {
                while (true) {
                    FieldTag tag = ProtoReader.readTag(in);
                    switch (tag.getNumber()) {
                        case 1:
                            envelope.setId((int) ProtoReader.readVarint(in));
                            break;
                        case 2:
                            // The type is stored as read and does not limit which payload fields
                            // are accepted: the reader takes any payload field present, whatever
                            // type was sent.
                            envelope.setMessageType(MessageType2.fromValue((int) ProtoReader.readVarint(in)));
                            break;
                        case 3:
                            // Each nested payload is length-prefixed: the varint gives the byte
                            // count and readSlice takes exactly that many bytes. The nested
                            // reader, whose own loop runs until its input ends, therefore stops at
                            // the payload's end instead of consuming the rest of the envelope. For
                            // example, a length of 12 hands the DataUpload reader a 12-byte
                            // stream, and the outer loop resumes at the next tag.
                            ByteArrayInputStream in1
                                    = ProtoReader.readSlice(in, (int) ProtoReader.readVarint(in));
                            // Readers are looked up by class in the registry, so each payload
                            // class needs a reader registered for it.
                            DataUpload data = (DataUpload) getRegistry().getReader(DataUpload.class).read(in1);
                            envelope.setDataUpload(data);
                            break;
                        case 4:
                            ByteArrayInputStream in2
                                    = ProtoReader.readSlice(in, (int) ProtoReader.readVarint(in));
                            LogUpload logUpload = (LogUpload) getRegistry().getReader(LogUpload.class).read(in2);
                            envelope.setLogUpload(logUpload);
                            break;
                        case 5:
                            ByteArrayInputStream in3
                                    = ProtoReader.readSlice(in, (int) ProtoReader.readVarint(in));
                            Nack nack = (Nack) getRegistry().getReader(Nack.class).read(in3);
                            envelope.setNack(nack);
                            break;
                        case 6:
                            ByteArrayInputStream in4
                                    = ProtoReader.readSlice(in, (int) ProtoReader.readVarint(in));
                            Config config = (Config) getRegistry().getReader(Config.class).read(in4);
                            envelope.setConfig(config);
                            break;
                        case 7:
                            ByteArrayInputStream in5
                                    = ProtoReader.readSlice(in, (int) ProtoReader.readVarint(in));
                            Command command = (Command) getRegistry().getReader(Command.class).read(in5);
                            envelope.setCommand(command);
                            break;
                        case 8:
                            ByteArrayInputStream in6
                                    = ProtoReader.readSlice(in, (int) ProtoReader.readVarint(in));
                            HealthInfo healthInfo = (HealthInfo) getRegistry().getReader(HealthInfo.class).read(in6);
                            envelope.setHealthInfo(healthInfo);
                            break;
                        case 9:
                            ByteArrayInputStream in7
                                    = ProtoReader.readSlice(in, (int) ProtoReader.readVarint(in));
                            CommandResponse response = (CommandResponse) getRegistry().getReader(CommandResponse.class).read(in7);
                            envelope.setCommandResponse(response);
                            break;
                        case 10:
                            ByteArrayInputStream in8
                                    = ProtoReader.readSlice(in, (int) ProtoReader.readVarint(in));
                            Alert alert = (Alert) getRegistry().getReader(Alert.class).read(in8);
                            envelope.setAlert(alert);
                            break;
                        case 11:
                            ByteArrayInputStream in9
                                    = ProtoReader.readSlice(in, (int) ProtoReader.readVarint(in));
                            CertificateRenewal renewal = (CertificateRenewal) getRegistry().getReader(CertificateRenewal.class).read(in9);
                            envelope.setCertificateRenewal(renewal);
                            break;
                        case 12:
                            ByteArrayInputStream in10
                                    = ProtoReader.readSlice(in, (int) ProtoReader.readVarint(in));
                            CertificateRenewalResponse certRenewalResponse
                                    = (CertificateRenewalResponse) getRegistry().getReader(CertificateRenewalResponse.class).read(in10);
                            envelope.setCertificateRenewalResponse(certRenewalResponse);
                            break;
                        // Field numbers 13 and 14 have no case and fall to the default branch, so
                        // they are skipped like any unknown field.
                        case 15:
                            ByteArrayInputStream in15
                                    = ProtoReader.readSlice(in, (int) ProtoReader.readVarint(in));
                            LogRequest logRequest = (LogRequest) getRegistry().getReader(LogRequest.class).read(in15);
                            envelope.setLogRequest(logRequest);
                            break;
                        case 16:
                            ByteArrayInputStream in16
                                    = ProtoReader.readSlice(in, (int) ProtoReader.readVarint(in));
                            DeviceConnect deviceConnect = (DeviceConnect) getRegistry().getReader(DeviceConnect.class).read(in16);
                            envelope.setDeviceConnect(deviceConnect);
                            break;
                        default:
                            // Skipping by the tag keeps unknown fields from breaking the parse;
                            // the envelope is returned with those fields ignored.
                            ProtoReader.skipField(in, tag);
                            break;
                    }
                }
            } catch (EOFException e) {
                // End of input is how the loop finishes, and the envelope holds every field seen
                // up to then.
                return envelope;
            }
        }
    }

    final class EnvelopeWriter implements ProtoWriter.ValueWriter<Message2> {
        @Override
        public final void write(ByteArrayOutputStream out, Object value) throws IOException {
            Message2 envelope = (Message2) value;
            // Id and type are always written, and getMessageType is dereferenced for both the
            // value and the switch, so it must not be null here.
            getRegistry().write(out, 1, envelope.getId());
            getRegistry().write(out, 2, envelope.getMessageType().getValue());
            // Only the payload that matches the type is written, so a payload set on the envelope
            // under a different type is left out of the output. For example, a COMMAND envelope
            // that also has a Config set writes fields 1, 2 and 7 only.
            switch (envelope.getMessageType()) {
                case DATA_UPLOAD:
                    getRegistry().write(out, 3, envelope.getDataUpload());
                    break;
                case LOG_UPLOAD:
                    getRegistry().write(out, 4, envelope.getLogUpload());
                    break;
                case NACK:
                    getRegistry().write(out, 5, envelope.getNack());
                    break;
                case CONFIG:
                    getRegistry().write(out, 6, envelope.getConfig());
                    break;
                case COMMAND:
                    getRegistry().write(out, 7, envelope.getCommand());
                    break;
                case HEALTH_INFO:
                    getRegistry().write(out, 8, envelope.getHealthInfo());
                    break;
                case COMMAND_RESPONSE:
                    getRegistry().write(out, 9, envelope.getCommandResponse());
                    break;
                case ALERT:
                    getRegistry().write(out, 10, envelope.getAlert());
                    break;
                case CERTIFICATE_RENEWAL:
                    getRegistry().write(out, 11, envelope.getCertificateRenewal());
                    break;
                case CERTIFICATE_RENEWAL_RESPONSE:
                    getRegistry().write(out, 12, envelope.getCertificateRenewalResponse());
                    break;
                case LOG_REQUEST:
                    getRegistry().write(out, 15, envelope.getLogRequest());
                    break;
                case DEVICE_CONNECT:
                    getRegistry().write(out, 16, envelope.getDeviceConnect());
                    break;
                // Any type without a payload case produces an envelope of just id and type.
                default:
                    break;
            }
        }
    }
}
