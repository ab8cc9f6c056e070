/*
 * Holds the protobuf descriptor and message class for an audio chunk record with four optional
 * fields: an encoding code, a sample count, a byte payload and a trim length. The static block
 * builds the file descriptor, takes its first message type and binds it by field name to a
 * reflection accessor table, so it runs before any message or builder is used. Wire bytes enter
 * through PARSER, whose constructor fills fields and presence bits tag by tag. Builders gather
 * values, copy them into a message through buildPartial, and merge other messages or streams field
 * by field.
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
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Parser;

import java.io.IOException;

public final class AudioChunkProto {
	/**
	 * Not final because it is assigned inside the assigner callback during the static block, not
	 * directly.
	 */
	private static Descriptors.FileDescriptor fileDescriptor;
	private static final Descriptors.Descriptor descriptor;
	private static GeneratedMessage.FieldAccessorTable fieldAccessorTable;

	static {
		// The callback receives the built root descriptor; returning null supplies no extension
		// registry for it.
		Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(new String[] { "" }, new Descriptors.FileDescriptor[0], new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
			@Override
			public final ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
				fileDescriptor = root;
				return null;
			}
		});
		descriptor = (Descriptors.Descriptor) fileDescriptor.getMessageTypes().get(0);
		// The names are in field order, and ensureFieldAccessorsInitialized uses them to find the
		// matching getX and hasX methods on the message and builder classes.
		fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(descriptor, new String[] { "Encoding", "NumSamples", "Data", "TrimLength" });
	}

	public static Descriptors.FileDescriptor getDescriptor() {
		return fileDescriptor;
	}

	public static final class AudioChunk extends GeneratedMessage implements MessageOrBuilder {
		private static final AudioChunk defaultInstance;
		/**
		 * Each parse creates a new message through the stream constructor; parsePartialFrom does
		 * not check whether the message is initialized.
		 */
		public static Parser PARSER = new AbstractParser() {
			@Override
			public final MessageLite parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
				return new AudioChunk(input, extensionRegistry);
			}
		};
		/**
		 * Presence bits, set while reading or merging and tested by the has methods: 1 encoding, 2
		 * numSamples, 4 data, 8 trimLength.
		 */
		private int bitField0;
		private ByteString data;
		private int encoding;
		private int numSamples;
		private int trimLength;
		private final UnknownFieldSet unknownFields;
		/**
		 * -1 means not yet computed, 1 means initialized, 0 means not initialized.
		 */
		private byte memoizedIsInitialized;
		private int memoizedSize;

		static {
			// Built through the noInit constructor, so it has no presence bits and empty unknown
			// fields; trimLength keeps the Java default of 0.
			defaultInstance = new AudioChunk(true);
			defaultInstance.encoding = 0;
			defaultInstance.numSamples = 0;
			defaultInstance.data = ByteString.EMPTY;
		}

		/**
		 * Starts from the defaults and overwrites a field each time its tag appears, so a repeated
		 * tag keeps the last value read.
		 */
		private AudioChunk(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
			this.memoizedIsInitialized = (byte) -1;
			this.memoizedSize = -1;
			this.encoding = 0;
			this.numSamples = 0;
			this.data = ByteString.EMPTY;
			UnknownFieldSet.Builder unknownFieldsBuilder = UnknownFieldSet.newBuilder();

			try {
				boolean done = false;

				// The labeled break leaves both loops at once when done is set.
				label73: do {
					while (true) {
						if (done) {
							break label73;
						}

						// A tag is the field number shifted left by three, ORed with the wire
						// type; readTag returns 0 at the end of input.
						int tag = input.readTag();
						switch (tag) {
						case 0:
							done = true;
							break;
						// 8 is field 1 with wire type 0 (varint): 1 << 3 | 0.
						case 8:
							this.bitField0 |= 1;
							this.encoding = input.readInt32();
							break;
						case 16:
							this.bitField0 |= 2;
							this.numSamples = input.readInt32();
							break;
						// 26 is field 3 with wire type 2 (length-delimited): 3 << 3 | 2.
						case 26:
							this.bitField0 |= 4;
							this.data = input.readBytes();
							break;
						// 32 is field 4 with wire type 0: 4 << 3 | 0.
						case 32:
							this.bitField0 |= 8;
							this.trimLength = input.readInt32();
							break;
						default:
							// Unrecognized tags are kept in unknown fields so they survive merges;
							// a false return means an end-group tag, which ends the message.
							if (!this.parseUnknownField(input, unknownFieldsBuilder, extensionRegistry, tag)) {
								done = true;
							}
						}
					}
				} while (true);
			} catch (InvalidProtocolBufferException e) {
				// Attaching the partly filled message lets callers recover fields read before the
				// failure.
				throw e.setUnfinishedMessage(this);
			} catch (IOException e) {
				// Other I/O errors are wrapped so callers see one exception type, still carrying
				// the partial message.
				throw (new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this);
			} finally {
				// Runs in finally so the final field is assigned on every path, including failure,
				// before the partial message is exposed.
				this.unknownFields = unknownFieldsBuilder.build();
				this.makeExtensionsImmutable();
			}

		}

		/**
		 * Field values and presence bits are left unset here; buildPartial fills them after this
		 * returns.
		 */
		private AudioChunk(AudioChunkBuilder builder) {
			super(builder);
			this.memoizedIsInitialized = (byte) -1;
			this.memoizedSize = -1;
			this.unknownFields = builder.getUnknownFields();
		}

		/**
		 * Used only for the default instance; the flag is not read.
		 */
		private AudioChunk(boolean noInit) {
			this.memoizedIsInitialized = (byte) -1;
			this.memoizedSize = -1;
			this.unknownFields = UnknownFieldSet.getDefaultInstance();
		}

		public static AudioChunk getDefaultInstance() {
			return defaultInstance;
		}

		/**
		 * The returned builder holds only the prototype's present fields plus its unknown fields.
		 */
		public static AudioChunkBuilder newBuilder(AudioChunk prototype) {
			return (new AudioChunkBuilder()).mergeFrom(prototype);
		}

		@Override
		public final Message.Builder newBuilderForType() {
			return new AudioChunkBuilder();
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
			return AudioChunkProto.fieldAccessorTable.ensureFieldAccessorsInitialized(AudioChunk.class, AudioChunkBuilder.class);
		}

		@Override
		public final Parser getParserForType() {
			return PARSER;
		}

		/**
		 * The getters return the default 0 or empty bytes when absent, so only the has method
		 * tells an explicit 0 from a missing field.
		 */
		public final boolean hasEncoding() {
			return (this.bitField0 & 1) == 1;
		}

		public final int getEncoding() {
			return this.encoding;
		}

		public final boolean hasNumSamples() {
			return (this.bitField0 & 2) == 2;
		}

		public final int getNumSamples() {
			return this.numSamples;
		}

		public final boolean hasData() {
			return (this.bitField0 & 4) == 4;
		}

		public final ByteString getData() {
			return this.data;
		}

		public final boolean hasTrimLength() {
			return (this.bitField0 & 8) == 8;
		}

		public final int getTrimLength() {
			return this.trimLength;
		}

		@Override
		public final Message getDefaultInstanceForType() {
			return defaultInstance;
		}

		@Override
		public final boolean isInitialized() {
			// No field is checked, so an unknown state is cached as 1 and true is returned.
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

		public static final class AudioChunkBuilder extends GeneratedMessage.Builder implements MessageOrBuilder {
			private int bitField0;
			private ByteString data;
			private int encoding;
			private int numSamples;
			private int trimLength;

			/**
			 * The payload starts as ByteString.EMPTY, matching the message default, so
			 * buildPartial never copies a null payload.
			 */
			AudioChunkBuilder() {
				this.data = ByteString.EMPTY;
			}

			@Override
			public final Descriptors.Descriptor getDescriptorForType() {
				return AudioChunkProto.descriptor;
			}

			@Override
			protected final GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
				return AudioChunkProto.fieldAccessorTable.ensureFieldAccessorsInitialized(AudioChunk.class, AudioChunkBuilder.class);
			}

			@Override
			public final Message getDefaultInstanceForType() {
				return AudioChunk.getDefaultInstance();
			}

			@Override
			public final boolean isInitialized() {
				return true;
			}

			@Override
			public final GeneratedMessage.Builder clone() {
				// Goes through buildPartial and mergeFrom, so only present fields and unknown
				// fields reach the copy.
				return (new AudioChunkBuilder()).mergeFrom(this.buildPartial());
			}

			@Override
			public final Message build() {
				AudioChunk result;
				// Throws only if the built message reports itself uninitialized.
				if (!(result = this.buildPartial()).isInitialized()) {
					throw newUninitializedMessageException((GeneratedMessage) result);
				} else {
					return result;
				}
			}

			/**
			 * Every value is copied but only set presence bits are carried; with bitField0 = 5,
			 * hasEncoding and hasData are true while hasNumSamples and hasTrimLength are false.
			 */
			public final AudioChunk buildPartial() {
				AudioChunk result = new AudioChunk(this);
				int fromBits = this.bitField0;
				int toBits = 0;
				if ((fromBits & 1) == 1) {
					toBits = 1;
				}

				result.encoding = this.encoding;
				if ((fromBits & 2) == 2) {
					toBits |= 2;
				}

				result.numSamples = this.numSamples;
				if ((fromBits & 4) == 4) {
					toBits |= 4;
				}

				result.data = this.data;
				if ((fromBits & 8) == 8) {
					toBits |= 8;
				}

				result.trimLength = this.trimLength;
				result.bitField0 = toBits;
				return result;
			}

			@Override
			public final AudioChunkBuilder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
				return this.parsePartialFrom(input, extensionRegistry);
			}

			@Override
			public final AudioChunkBuilder mergeFrom(Message other) {
				// Other message types fall back to the superclass merge, which works through the
				// descriptor.
				if (other instanceof AudioChunk) {
					return this.mergeFrom((AudioChunk) other);
				}
				super.mergeFrom(other);
				return this;
			}

			public final AudioChunkBuilder mergeFrom(AudioChunk other) {
				// Reference comparison: merging the shared default instance changes nothing.
				if (other == AudioChunk.getDefaultInstance()) {
					return this;
				} else {
					if (other.hasEncoding()) {
						int encoding = other.getEncoding();
						this.bitField0 |= 1;
						this.encoding = encoding;
					}

					if (other.hasNumSamples()) {
						int numSamples = other.getNumSamples();
						this.bitField0 |= 2;
						this.numSamples = numSamples;
					}

					if (other.hasData()) {
						ByteString data;
						// A present payload must not be null; the builder never stores null.
						if ((data = other.getData()) == null) {
							throw new NullPointerException();
						}

						this.bitField0 |= 4;
						this.data = data;
					}

					if (other.hasTrimLength()) {
						int trimLength = other.getTrimLength();
						this.bitField0 |= 8;
						this.trimLength = trimLength;
					}

					// Unknown fields of both sides are combined rather than replaced.
					this.mergeUnknownFields(other.getUnknownFields());
					return this;
				}
			}

			private AudioChunkBuilder parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
				AudioChunk parsed = null;

				try {
					parsed = (AudioChunk) AudioChunk.PARSER.parsePartialFrom(input, extensionRegistry);
				} catch (InvalidProtocolBufferException e) {
					// The partial message is merged in finally before the exception is rethrown,
					// so the builder keeps whatever was read before the failure; a null partial
					// message merges nothing.
					parsed = (AudioChunk) e.getUnfinishedMessage();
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
