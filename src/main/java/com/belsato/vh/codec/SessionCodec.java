/*
 * Encodes and decodes a device configuration record of eleven numbered fields. These include two
 * repeated nested lists, sensors and Wi-Fi configs, and one nested buzzer config. The encoder
 * writes each field through the outer codec's registry, writing one entry per element for the
 * lists. The decoder reads tags until the stream ends; it cuts each nested message out as a
 * length-prefixed slice and hands it to the registry's reader for that class. The decoder class
 * also holds static CRC-16 and byte-sum checksum helpers.
 */
package com.belsato.vh.codec;

import com.belsato.vh.device.model.BuzzerConfig;
import com.belsato.vh.device.model.Config;
import com.belsato.vh.device.model.LogLevel;
import com.belsato.vh.device.model.Sensor;
import com.belsato.vh.device.model.WifiConfig;
import com.belsato.vh.protobuf.FieldCodec;
import com.belsato.vh.protobuf.FieldTag;
import com.belsato.vh.protobuf.ProtoReader;
import com.belsato.vh.protobuf.ProtoReader.ValueReader;
import com.belsato.vh.protobuf.ProtoWriter.ValueWriter;
import com.belsato.vh.protobuf.RegistryHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

public final class SessionCodec extends RegistryHolder implements FieldCodec<Config> {
	
	final class SessionEncoder implements ValueWriter<Config> {

		@Override
        public void write(final ByteArrayOutputStream out, final Object value)
	            throws IOException {
            final Config v = (Config)value;

            // The numbers written here must match the decoder's cases: 1, 2, 4, 7 and 10 are read
            // back as longs, 6 as an int, 5 as a log level value, 11 as a string, and 3, 8 and 9
            // as nested messages.
            getRegistry().write(out, 1, v.getActivationStart());
            getRegistry().write(out, 2, v.getActivationEnd());
            ArrayList<Sensor> sensors = v.getSensors();
            // A repeated field is written as one field-3 entry per sensor; a null list writes no
            // entries.
            if (sensors != null) {
	            for(Sensor e:sensors) {
	            	getRegistry().write(out, 3, e);
	            }
            }

            getRegistry().write(out, 4, v.getPollInterval());
            // The log level is written as its integer value, and the decoder maps it back with
            // LogLevel.fromValue.
            getRegistry().write(out, 5, v.getLoggingLevel().getValue());
            getRegistry().write(out, 6, v.getHealthInfoInterval());
            getRegistry().write(out, 7, v.getMaxLogSize());
            getRegistry().write(out, 8, v.getBuzzerConfig());
            ArrayList<WifiConfig> wifConfigs = v.getWifiConfigs();
            if(wifConfigs!=null){
            	// Each Wi-Fi config becomes its own field-9 entry, in list order.
            	for(WifiConfig l: wifConfigs){
            		getRegistry().write(out, 9, l);
            	}
            }
            getRegistry().write(out, 10, v.getAppPollInterval());
            getRegistry().write(out, 11, v.getTimezone());
        }
    }

    public final class SessionDecoder implements ValueReader<Config> {

		@Override
        public Object read(final ByteArrayInputStream out) throws IOException {
            return decodeRecord(out);
        }

        private Config decodeRecord(final ByteArrayInputStream in) throws IOException {
            final Config rec = new Config();
			FieldTag tag;
            try {
                // The loop runs until an EOFException, at a tag or inside a field, which returns
                // the record as read so far; the input must hold only this record.
                for (;;) {
                    tag = ProtoReader.readTag(in);
                    switch (tag.getNumber()) {
                        case 1:
                        	final Long activationStart = ProtoReader.readVarint(in);
                            rec.setActivationStart(activationStart);
                            break;
                        case 2:
                        	final Long activationEnd = ProtoReader.readVarint(in);
                            rec.setActivationEnd(activationEnd);
                            break;
                        case 3:
                        	// A nested message is a varint length followed by that many bytes. The
                        	// slice is decoded by the registry's Sensor reader and appended, so
                        	// repeated field-3 entries build up the list in order.
                        	final Sensor sensor = (Sensor) getRegistry().getReader(Sensor.class).read(ProtoReader.readSlice(in, (int) ProtoReader.readVarint(in)));
                            rec.addSensor(sensor);
                            break;
                        case 4:
                        	final Long pollInterval = ProtoReader.readVarint(in);
                            rec.setPollInterval(pollInterval);
                            break;
                        case 5:
                        	final long loggingLevel = ProtoReader.readVarint(in);
                            // The varint is narrowed to int before the lookup.
                            rec.setLoggingLevel(LogLevel.fromValue((int)loggingLevel));
                            break;
                        case 6:
                        	// Unlike the other intervals, this one is stored as an int.
                        	final int interval = (int)ProtoReader.readVarint(in);
                            rec.setHealthInfoInterval(interval);
                            break;
                        case 7:
                        	final Long maxLogSize = ProtoReader.readVarint(in);
                            rec.setMaxLogSize(maxLogSize);
                            break;
                        case 8:
                        	// The buzzer config is one nested message; it is read the same way as
                        	// a sensor but is set, not appended.
                        	final BuzzerConfig buzzerConfig = (BuzzerConfig) getRegistry().getReader(BuzzerConfig.class).read(ProtoReader.readSlice(in, (int) ProtoReader.readVarint(in)));
                            rec.setBuzzerConfig(buzzerConfig);
                            break;
                        case 9:
                        	final WifiConfig wifi = (WifiConfig) getRegistry().getReader(WifiConfig.class).read(ProtoReader.readSlice(in, (int) ProtoReader.readVarint(in)));

                            rec.addWifiConfig(wifi);
                            break;
                        case 10:
                            final Long appPollInterval = ProtoReader.readVarint(in);
                            rec.setAppPollInterval(appPollInterval);
                            break;
                        case 11:
                            String timeZone = ProtoReader.readString(in);
                            rec.setTimezone(timeZone);
                            break;
                            
                        // Unknown field numbers are skipped.
                        default:
                            ProtoReader.skipField(in, tag);
                    }
                }
            } catch (final EOFException e) {
                // done reading
            }
            return rec;
        }
        
        

        /**
         * An MSB-first CRC-16 with polynomial 0x1021 over the first len bytes. For each bit, the
         * data bit is compared with bit 15 of crc, crc is shifted left, and the polynomial is
         * XORed in when the two differ. Bits pushed above bit 15 never feed back, because only
         * 0x8000 is tested, and the final mask drops them. Example: starting from crc 0, the byte
         * 0x80 gives 0x1021 after its first bit.
         */
        private static int crc16Update(int crc, final byte[] buf, final int len) {
	        for (int i = 0; i < len; i++) {
	            final byte b = buf[i];
	            for (int j = 0; j < 8; j++) {
	                final boolean bit1 = ((b >> (7 - j) & 1) == 1);
	                final boolean bit2 = ((crc & 0x8000) != 0);
	                crc <<= 1;
	                if (bit1 ^ bit2)
	                    crc ^= 0x1021;
	            }
	        }
	
	        crc &= 0xffff;
	        return crc;
	    }
	
	    public static int crc16(final byte[] buf, final int len) {
	        // Starts from 0 and covers only the first len bytes.
	        int crc = 0;
	        return crc16Update(crc, buf, len);
	    }
	
	    public static int crc16(final byte[] buf) {
	        // Starts from 0xFFFF and covers the whole array, so its result differs from crc16(buf,
	        // buf.length).
	        int crc = 0xFFFF;
	        return crc16Update(crc, buf, buf.length);
	    }
	
	    public static int byteSum(final byte[] buf) {
	        // Adds the bytes as signed values, so 0xFF counts as -1: {0x01, 0xFF} sums to 0.
	        int s = 0;
	        for (int i = 0; i < buf.length; i++) s += buf[i];
	        return s;
	    }
        
    }

    @Override
	public ValueWriter<Config> getWriter() {
        return new SessionEncoder();
    }

    @Override
	public ValueReader<Config> getReader() {
        return new SessionDecoder();
    }
    
    

}
