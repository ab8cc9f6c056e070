/*
 * Encodes and decodes Sensor objects as numbered protobuf fields. The inner writer and reader keep
 * a reference to the enclosing codec so they can reach its shared TypeRegistry. The writer passes
 * each field to the registry by number and leaves out some optional fields when they are null. The
 * reader loops over tags until an EOFException marks the end of input and dispatches on the field
 * number. Nested messages are decoded by cutting a length-prefixed slice and handing it to the
 * registry's reader for that class.
 */
package com.belsato.vh.codec;

import com.belsato.vh.device.model.BluetoothConfig;
import com.belsato.vh.device.model.BluetoothLEConfig;
import com.belsato.vh.device.model.SensorInterfaceType;
import com.belsato.vh.device.model.Sensor;
import com.belsato.vh.device.model.SensorConfig;
import com.belsato.vh.device.model.SensorState;
import com.belsato.vh.device.model.TimeSetType;
import com.belsato.vh.device.model.UsbConfig;
import com.belsato.vh.device.model.WifiConfig;
import com.belsato.vh.protobuf.FieldCodec;
import com.belsato.vh.protobuf.FieldTag;
import com.belsato.vh.protobuf.ProtoReader;
import com.belsato.vh.protobuf.ProtoWriter;
import com.belsato.vh.protobuf.RegistryHolder;
import com.belsato.vh.protobuf.TypeRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Protobuf codec for {@link Sensor}.
 */
public final class EventDetailCodec extends RegistryHolder implements
		FieldCodec<Sensor> {

	/**
	 * Serializes a Sensor field by field through the enclosing codec's registry; each number
	 * written here must match a case label in readEventDetail, or the value is skipped on the
	 * other side.
	 */
	final class EventDetailWriter implements ProtoWriter.ValueWriter<Sensor> {
		@Override
		public final void write(final ByteArrayOutputStream out, final Object val) throws IOException {
			// The cast holds only if the registry routes Sensor values to this writer; any other
			// type throws ClassCastException.
			final Sensor src = (Sensor) val;
			this.outer.getRegistry().write(out, 1, src.getId());
			this.outer.getRegistry().write(out, 2, src.getAddress());
			this.outer.getRegistry().write(out, 3, src.getDeviceClassName());
			// Requires a non-null interface type: getSensorInterfaceType is dereferenced directly,
			// so a Sensor without one throws NullPointerException here.
			this.outer.getRegistry().write(out, 4, src.getSensorInterfaceType().getCode());
			this.outer.getRegistry().write(out, 5, src.getBluetoothConfig());
			this.outer.getRegistry().write(out, 6, src.getWifiConfig());
			this.outer.getRegistry().write(out, 8, src.getUsbConfig());
			this.outer.getRegistry().write(out, 9, src.getType());
			// TimeSetType travels as its getValue number and is rebuilt with
			// TimeSetType.fromValue; a null type writes nothing for field 10.
			if(src.getTimeSetType() != null) {
				this.outer.getRegistry().write(out, 10, src.getTimeSetType().getValue());
			}
			// the frequency is only sent for scheduled time setting
			if(src.getTimeSetType() != null && src.getTimeSetType() == TimeSetType.SCHEDULED) {
				this.outer.getRegistry().write(out, 11, src.getTimeSetFrequency());
			}
			this.outer.getRegistry().write(out, 12, src.getModel());
			
			// Fields 13, 14, 22 and 23 are written only for non-null Booleans, so null is sent as
			// the field's absence rather than as a value.
			if(src.getFilterInvalidPackets() != null) {
				this.outer.getRegistry().write(out, 13, src.getFilterInvalidPackets());
			}
			if(src.getFilterInvalidReadings() != null) {
				this.outer.getRegistry().write(out, 14, src.getFilterInvalidReadings());
			}
			this.outer.getRegistry().write(out, 15, src.getSerialNumber());
			this.outer.getRegistry().write(out, 16, src.getBluetoothLEConfig());
			// Each SensorConfig becomes its own field 20 entry; the reader passes them to
			// addSensorConfig one by one in stream order.
			if (src.getSensorConfigs() != null) {
				for (final SensorConfig elem : (ArrayList<SensorConfig>) src.getSensorConfigs()) {
					this.outer.getRegistry().write(out, 20, elem);
				}
			}
			this.outer.getRegistry().write(out, 21, src.getSensorState());
			
			if(src.getDecodeData() != null){
				this.outer.getRegistry().write(out, 22, src.getDecodeData());
			}
			
			if(src.getUploadDecodedData() != null){
				this.outer.getRegistry().write(out, 23, src.getUploadDecodedData());
			}
			this.outer.getRegistry().write(out, 24, src.getDeviceModel());
			this.outer.getRegistry().write(out, 25, src.getCustomerId());
		}

		/**
		 * Enclosing codec, captured at construction and used only to reach its registry.
		 */
		private EventDetailCodec outer;

		EventDetailWriter() {
			this.outer = EventDetailCodec.this;
		}
	}

	/**
	 * Decodes one Sensor from a stream that holds only that message's bytes; when a Sensor is
	 * nested, the caller must pass a bounded slice.
	 */
	public final class EventDetailReader implements ProtoReader.ValueReader<Sensor> {
		@Override
		public final Object read(final ByteArrayInputStream in) throws IOException {
			return readEventDetail(in);
		}

		public EventDetailReader() {
			this.outer = EventDetailCodec.this;
		}

		private EventDetailCodec outer;


		/**
		 * Reads tag after tag until readTag or a field read throws EOFException, which counts as
		 * the normal end of the message. An EOF in the middle of a field also ends the loop, and
		 * the partly filled Sensor is returned. When a field number repeats, the later value
		 * overwrites the earlier one, because each case calls a setter.
		 */
		private Sensor readEventDetail(final ByteArrayInputStream in) throws IOException {
			final Sensor res = new Sensor();
			while (true) {
				try {
					final FieldTag tag = ProtoReader.readTag(in);
					
					switch (tag.getNumber()) {
					case 1: {
					
						// Varints are read as long and narrowed to int, so a value outside int
						// range is truncated by the cast.
						res.setId((int)ProtoReader.readVarint(in));
						break;
					}
					case 2: {
						res.setAddress(ProtoReader.readString(in));
						break;
					}
					case 3: {
						res.setDeviceClassName(ProtoReader.readString(in));
						break;
					}
					case 4: {
						// The interface type travels as getCode and comes back through fromCode.
						// Both must agree for every SensorInterfaceType.
						res.setSensorInterfaceType(SensorInterfaceType.fromCode((int)ProtoReader.readVarint(in)));
						break;
					}
					case 5: {
						final TypeRegistry registry = this.outer.getRegistry();
						final Class<?> type = BluetoothConfig.class;
						final ByteArrayInputStream input = in;
						// Nested message: the length varint is read first, then readSlice bounds
						// the nested reader to that many bytes. The bound is needed because the
						// nested reader's own loop runs until EOF and would otherwise consume the
						// rest of the Sensor.
						final ByteArrayInputStream limiter = ProtoReader.readSlice(input, (int) ProtoReader.readVarint(input));
						final ProtoReader.ValueReader reader = registry.getReader(type);
						res.setBluetoothConfig((BluetoothConfig)reader.read(limiter));
						break;
					}

					case 6: {
						final TypeRegistry registry = this.outer.getRegistry();
						final Class<?> type = WifiConfig.class;
						final ByteArrayInputStream input = in;
						final ByteArrayInputStream limiter = ProtoReader.readSlice(input, (int) ProtoReader.readVarint(input));
						final ProtoReader.ValueReader reader = registry.getReader(type);
						res.setWifiConfig((WifiConfig)reader.read(limiter));
						break;
					}

					case 8: {
						final TypeRegistry registry = this.outer.getRegistry();
						final Class<?> type = UsbConfig.class;
						final ByteArrayInputStream input = in;
						final ByteArrayInputStream limiter = ProtoReader.readSlice(input, (int) ProtoReader.readVarint(input));
						final ProtoReader.ValueReader reader = registry.getReader(type);
						res.setUsbConfig((UsbConfig)reader.read(limiter));
						break;
					}

					case 9: {
						res.setType(ProtoReader.readString(in));
						break;
					}
					case 10: {
						res.setTimeSetType(TimeSetType.fromValue((int)ProtoReader.readVarint(in)));
						break;
					}
					case 11: {
						res.setTimeSetFrequency((int)ProtoReader.readVarint(in));
						break;
					}
					case 12: {
						res.setModel(ProtoReader.readString(in));
						break;
					}
					case 13: {
						res.setFilterInvalidPackets(ProtoReader.readBool(in));
						break;
					}
					case 14: {
						res.setFilterInvalidReadings(ProtoReader.readBool(in));
						break;
					}
					case 15: {
						res.setSerialNumber(ProtoReader.readString(in));
						break;
					}
					case 16: {
						final TypeRegistry registry = this.outer.getRegistry();
						final Class<?> type = BluetoothLEConfig.class;
						final ByteArrayInputStream input = in;
						final ByteArrayInputStream limiter = ProtoReader.readSlice(input, (int) ProtoReader.readVarint(input));
						final ProtoReader.ValueReader reader = registry.getReader(type);
						res.setBluetoothLEConfig((BluetoothLEConfig)reader.read(limiter));
						break;
					}
					// Repeated field: each occurrence adds one config through addSensorConfig
					// instead of replacing the earlier ones.
					case 20: {
						final TypeRegistry registry = this.outer.getRegistry();
						final Class<?> type = SensorConfig.class;
						final ByteArrayInputStream input = in;
						final ByteArrayInputStream limiter = ProtoReader.readSlice(input, (int) ProtoReader.readVarint(input));
						final ProtoReader.ValueReader reader = registry.getReader(type);
						res.addSensorConfig((SensorConfig)reader.read(limiter));
						break;
					}
					case 21:
					{
						final TypeRegistry registry = this.outer.getRegistry();
						final Class<?> type = SensorState.class;
						final ByteArrayInputStream input = in;
						final ByteArrayInputStream limiter = ProtoReader.readSlice(input, (int) ProtoReader.readVarint(input));
						final ProtoReader.ValueReader reader = registry.getReader(type);
						res.setSensorState((SensorState)reader.read(limiter));
						break;
					}
					case 22:
						res.setDecodeData(ProtoReader.readBool(in));
						break;
					
					case 23:
						res.setUploadDecodedData(ProtoReader.readBool(in));
						break;
					case 24:
					{
						res.setDeviceModel((int)ProtoReader.readVarint(in));
						break;
					}
					case 25:
					{
						res.setCustomerId((int)ProtoReader.readVarint(in));
						break;
					}
					// Field numbers without a case go to skipField with their tag, so the stream
					// stays aligned on the next tag.
					default: {
						ProtoReader.skipField(in, tag);
					}
					}
				} catch (final EOFException e) {
					break;
				}
			}
			return res;
		}
	}

	/**
	 * Each call returns a new writer bound to this codec.
	 */
	@Override
	public final ProtoWriter.ValueWriter getWriter() {
		return new EventDetailWriter();
	}

	/**
	 * Each call returns a new reader bound to this codec.
	 */
	@Override
	public final ProtoReader.ValueReader getReader() {
		return new EventDetailReader();
	}
}
