/*
 * Holds the protobuf descriptor and message class for a time zone change record with three
 * optional int fields: an old time and an old and a new time zone value. The static block builds
 * the file descriptor, takes its first message type and binds it by field name to a reflection
 * accessor table used by both message and builder. Parsing runs through PARSER into a stream
 * constructor that reads the old time as a plain varint and zigzag-decodes both time zone fields
 * before storing them. Builders gather the decoded values, copy them into messages with
 * buildPartial and merge other instances field by field.
 */
package com.b.a.entries;

import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.MessageLite;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.UnknownFieldSet;
import com.google.protobuf.Message;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Parser;

import java.io.IOException;

public final class TimeZoneChangeProto {
	/**
	 * Assigned from the assigner callback during the static block, which is why it is not final.
	 */
	private static Descriptors.FileDescriptor fileDescriptor;
	private static final Descriptors.Descriptor descriptor;
	private static GeneratedMessage.FieldAccessorTable fieldAccessorTable;

	static {
		Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(new String[] { "" }, new Descriptors.FileDescriptor[0], new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
			@Override
			public final ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
				fileDescriptor = root;
				return null;
			}
		});
		descriptor = (Descriptors.Descriptor) fileDescriptor.getMessageTypes().get(0);
		// The order follows the fields; ensureFieldAccessorsInitialized later looks up getX and
		// hasX methods with these names.
		fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(descriptor, new String[] { "OldTime", "OldTimezone", "NewTimezone" });
	}

	public static Descriptors.FileDescriptor getDescriptor() {
		return fileDescriptor;
	}

	public static final class TimeZoneChange extends GeneratedMessage implements MessageOrBuilder {
		private static final TimeZoneChange defaultInstance;
		/**
		 * Every call creates a fresh message from the stream without checking initialization.
		 */
		public static Parser PARSER = new AbstractParser() {
			@Override
			public final MessageLite parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
				return new TimeZoneChange(input, extensionRegistry);
			}
		};
		/**
		 * Presence bits: 1 oldTime, 2 oldTimezone, 4 newTimezone.
		 */
		private int bitField0;
		private int newTimezone;
		private int oldTime;
		private int oldTimezone;
		private final UnknownFieldSet unknownFields;
		/**
		 * -1 means unknown, 1 initialized, 0 not initialized.
		 */
		private byte memoizedIsInitialized;
		private int memoizedSize;

		static {
			// The noInit constructor leaves no presence bits and empty unknown fields, so every
			// has method on the default answers false.
			defaultInstance = new TimeZoneChange(true);
			defaultInstance.oldTime = 0;
			defaultInstance.oldTimezone = 0;
			defaultInstance.newTimezone = 0;
		}

		/**
		 * Each field keeps the last value read for its tag; fields never seen stay 0 with their
		 * bit clear.
		 */
		private TimeZoneChange(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
			this.memoizedIsInitialized = (byte) -1;
			this.memoizedSize = -1;
			this.oldTime = 0;
			this.oldTimezone = 0;
			this.newTimezone = 0;
			UnknownFieldSet.Builder unknownFieldsBuilder = UnknownFieldSet.newBuilder();

			try {
				boolean done = false;

				// The labeled break exits both loops when done is set.
				label85: do {
					while (true) {
						if (done) {
							break label85;
						}

						int tag = input.readTag();
						switch (tag) {
						case 0:
							done = true;
							break;
						// 8 is field 1, varint; the value is stored as read, without zigzag
						// decoding.
						case 8:
							this.bitField0 |= 1;
							this.oldTime = input.readInt32();
							break;
						case 16: {
							this.bitField0 |= 2;
							// Shift binds tighter than XOR, so this is (value >>> 1) ^ -(value &
							// 1): raw 3 gives 1 ^ -1 = -2, raw 4 gives 2 ^ 0 = 2.
							int value = input.readInt32();
							// zigzag-decoded signed value
							this.oldTimezone = value >>> 1 ^ -(value & 1);
							break;
						}
						// 24 is field 3, varint: 3 << 3 | 0.
						case 24: {
							this.bitField0 |= 4;
							int value = input.readInt32();
							// zigzag-decoded signed value
							this.newTimezone = value >>> 1 ^ -(value & 1);
							break;
						}
						default:
							// Unrecognized tags are kept as unknown fields; a false return marks
							// an end-group tag and stops the loop.
							if (!this.parseUnknownField(input, unknownFieldsBuilder, extensionRegistry, tag)) {
								done = true;
							}
						}
					}
				} while (true);
			} catch (InvalidProtocolBufferException e) {
				// The partly read message travels with the exception so callers can recover its
				// fields.
				throw e.setUnfinishedMessage(this);
			} catch (IOException e) {
				// Other I/O errors are wrapped into the same exception type, also carrying the
				// partial message.
				throw (new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this);
			} finally {
				// In finally so the final unknownFields is set on every exit path, including
				// failure.
				this.unknownFields = unknownFieldsBuilder.build();
				this.makeExtensionsImmutable();
			}

		}

		/**
		 * Only unknown fields come from the builder here; buildPartial writes values and bits
		 * next.
		 */
		private TimeZoneChange(TimeZoneChangeBuilder builder) {
			super(builder);
			this.memoizedIsInitialized = (byte) -1;
			this.memoizedSize = -1;
			this.unknownFields = builder.getUnknownFields();
		}

		private TimeZoneChange(boolean noInit) {
			this.memoizedIsInitialized = (byte) -1;
			this.memoizedSize = -1;
			this.unknownFields = UnknownFieldSet.getDefaultInstance();
		}

		public static TimeZoneChange getDefaultInstance() {
			return defaultInstance;
		}

		/**
		 * Carries over only the prototype's present fields and its unknown fields.
		 */
		public static TimeZoneChangeBuilder newBuilder(TimeZoneChange prototype) {
			return (new TimeZoneChangeBuilder()).mergeFrom(prototype);
		}

		@Override
		public final Message.Builder newBuilderForType() {
			return new TimeZoneChangeBuilder();
		}

		@Override
		protected final Message.Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
			return newBuilderForType();
		}

		@Override
		public final Message.Builder toBuilder() {
			return newBuilder(this);
		}

		@Override
		protected final GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
			// Message and builder share one table, resolved lazily on the first call.
			return TimeZoneChangeProto.fieldAccessorTable.ensureFieldAccessorsInitialized(TimeZoneChange.class, TimeZoneChangeBuilder.class);
		}

		@Override
		public final Parser getParserForType() {
			return PARSER;
		}

		public final boolean hasOldTime() {
			return (this.bitField0 & 1) == 1;
		}

		public final int getOldTime() {
			return this.oldTime;
		}

		/**
		 * Absent fields read as 0, so this separates a missing zone from an explicit zero.
		 */
		public final boolean hasOldTimezone() {
			return (this.bitField0 & 2) == 2;
		}

		public final int getOldTimezone() {
			return this.oldTimezone;
		}

		public final boolean hasNewTimezone() {
			return (this.bitField0 & 4) == 4;
		}

		public final int getNewTimezone() {
			return this.newTimezone;
		}

		@Override
		public final Message getDefaultInstanceForType() {
			return defaultInstance;
		}

		@Override
		public final boolean isInitialized() {
			// No field is checked, so an unknown state becomes 1 and true is returned.
			byte state = this.memoizedIsInitialized;
			if (state == 1) {
				return true;
			} else if (state == 0) {
				return false;
			} else {
				this.memoizedIsInitialized = (byte) 1;
				return true;
			}
		}

		@Override
		public final UnknownFieldSet getUnknownFields() {
			return this.unknownFields;
		}

		public static final class TimeZoneChangeBuilder extends GeneratedMessage.Builder implements MessageOrBuilder {
			private int bitField0;
			private int newTimezone;
			private int oldTime;
			private int oldTimezone;

			TimeZoneChangeBuilder() {
			}

			@Override
			public final Descriptors.Descriptor getDescriptorForType() {
				return TimeZoneChangeProto.descriptor;
			}

			@Override
			protected final GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
				return TimeZoneChangeProto.fieldAccessorTable.ensureFieldAccessorsInitialized(TimeZoneChange.class, TimeZoneChangeBuilder.class);
			}

			@Override
			public final Message getDefaultInstanceForType() {
				return TimeZoneChange.getDefaultInstance();
			}

			@Override
			public final boolean isInitialized() {
				return true;
			}

			@Override
			public final GeneratedMessage.Builder clone() {
				// The copy passes through buildPartial and mergeFrom, so presence bits and unknown
				// fields carry over.
				return (new TimeZoneChangeBuilder()).mergeFrom(this.buildPartial());
			}

			@Override
			public final Message build() {
				TimeZoneChange result;
				// Throws only if the built message reports itself uninitialized.
				if (!(result = this.buildPartial()).isInitialized()) {
					throw newUninitializedMessageException((GeneratedMessage) result);
				} else {
					return result;
				}
			}

			/**
			 * All values are copied but only set bits are kept; with bitField0 = 6, hasOldTime is
			 * false while both time zone fields report present.
			 */
			public final TimeZoneChange buildPartial() {
				TimeZoneChange result = new TimeZoneChange(this);
				int fromBits = this.bitField0;
				int toBits = 0;
				if ((fromBits & 1) == 1) {
					toBits = 1;
				}

				result.oldTime = this.oldTime;
				if ((fromBits & 2) == 2) {
					toBits |= 2;
				}

				result.oldTimezone = this.oldTimezone;
				if ((fromBits & 4) == 4) {
					toBits |= 4;
				}

				result.newTimezone = this.newTimezone;
				result.bitField0 = toBits;
				return result;
			}

			@Override
			public final TimeZoneChangeBuilder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
				return this.parsePartialFrom(input, extensionRegistry);
			}

			@Override
			public final TimeZoneChangeBuilder mergeFrom(Message other) {
				// Other message types are merged by the superclass through the descriptor.
				if (other instanceof TimeZoneChange) {
					return this.mergeFrom((TimeZoneChange) other);
				}
				super.mergeFrom(other);
				return this;
			}

			public final TimeZoneChangeBuilder mergeFrom(TimeZoneChange other) {
				// Merging the shared default instance, checked by reference, leaves the builder
				// unchanged.
				if (other == TimeZoneChange.getDefaultInstance()) {
					return this;
				} else {
					if (other.hasOldTime()) {
						int oldTime = other.getOldTime();
						this.bitField0 |= 1;
						this.oldTime = oldTime;
					}

					if (other.hasOldTimezone()) {
						// Values are copied already decoded; no zigzag step happens on merge.
						int oldTimezone = other.getOldTimezone();
						this.bitField0 |= 2;
						this.oldTimezone = oldTimezone;
					}

					if (other.hasNewTimezone()) {
						int newTimezone = other.getNewTimezone();
						this.bitField0 |= 4;
						this.newTimezone = newTimezone;
					}

					// Unknown fields from the other message are added to this builder's own.
					this.mergeUnknownFields(other.getUnknownFields());
					return this;
				}
			}

			private TimeZoneChangeBuilder parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
				TimeZoneChange parsed = null;

				try {
					parsed = (TimeZoneChange) TimeZoneChange.PARSER.parsePartialFrom(input, extensionRegistry);
				} catch (InvalidProtocolBufferException e) {
					// Recovered before rethrow so the finally block merges fields read before the
					// failure; nothing is merged when no partial message is attached.
					parsed = (TimeZoneChange) e.getUnfinishedMessage();
					throw e;
				} finally {
					if (parsed != null) {
						this.mergeFrom(parsed);
					}

				}

				return this;
			}
		}
	}
}
