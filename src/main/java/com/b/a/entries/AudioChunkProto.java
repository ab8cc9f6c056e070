package com.b.a.entries;

import com.a.a.AUX;
import com.a.a.aUX;
import com.a.a.aux;
import com.a.a.u105;
import com.a.a.u106;
import com.a.a.u107;
import com.a.a.u112;
import com.a.a.u20a;

import java.io.IOException;

public final class AudioChunkProto {
	private static com.a.a.IF.u203 fileDescriptor;
	private static final com.a.a.IF.u9ded descriptor;
	private static u106.u2eeu348 fieldAccessorTable;

	static {
		com.a.a.IF.u203.鷭(new String[] { "" }, new com.a.a.IF.u203[0], new com.a.a.iF() {
			@Override
			public final aux 鷭(com.a.a.IF.u203 root) {
				fileDescriptor = root;
				return null;
			}
		});
		descriptor = (com.a.a.IF.u9ded) fileDescriptor.Ć().get(0);
		fieldAccessorTable = new u106.u2eeu348(descriptor, new String[] { "Encoding", "NumSamples", "Data" });
	}

	public static com.a.a.IF.u203 getFileDescriptor() {
		return fileDescriptor;
	}

	public static final class AudioChunk extends u106 implements AUX {
		private static final AudioChunk defaultInstance;
		public static com.a.a.u6aef PARSER = new com.a.a.u6aef() {
			@Override
			public final aUX 鷭(com.a.a.If$1 input, u105 extensionRegistry) throws u107 {
				return new AudioChunk(input, extensionRegistry);
			}
		};
		private int bitField0;
		private com.a.a.u2eeu348 data;
		private int encoding;
		private int numSamples;
		private final u112 unknownFields;
		private byte memoizedIsInitialized;
		private int memoizedSize;

		static {
			defaultInstance = new AudioChunk(true);
			defaultInstance.encoding = 0;
			defaultInstance.numSamples = 0;
			defaultInstance.data = com.a.a.u2eeu348.鷭;
		}

		private AudioChunk(com.a.a.If$1 input, u105 extensionRegistry) throws u107 {
			this.memoizedIsInitialized = (byte) -1;
			this.memoizedSize = -1;
			this.encoding = 0;
			this.numSamples = 0;
			this.data = com.a.a.u2eeu348.鷭;
			u112.u9ded unknownFieldsBuilder = u112.櫯();

			try {
				boolean done = false;

				label73: do {
					while (true) {
						if (done) {
							break label73;
						}

						int tag = input.鷭();
						switch (tag) {
						case 0:
							done = true;
							break;
						case 8:
							this.bitField0 |= 1;
							this.encoding = input.ć();
							break;
						case 16:
							this.bitField0 |= 2;
							this.numSamples = input.ć();
							break;
						case 26:
							this.bitField0 |= 4;
							this.data = input.ą();
							break;
						default:
							if (!this.鷭(input, unknownFieldsBuilder, extensionRegistry, tag)) {
								done = true;
							}
						}
					}
				} while (true);
			} catch (u107 e) {
				throw e.鷭(this);
			} catch (IOException e) {
				throw (new u107(e.getMessage())).鷭(this);
			} finally {
				this.unknownFields = unknownFieldsBuilder.櫯();
				this.ঽ্();
			}

		}

		private AudioChunk(AudioChunkBuilder builder) {
			super(builder);
			this.memoizedIsInitialized = (byte) -1;
			this.memoizedSize = -1;
			this.unknownFields = builder.ȃ();
		}

		private AudioChunk(boolean noInit) {
			this.memoizedIsInitialized = (byte) -1;
			this.memoizedSize = -1;
			this.unknownFields = u112.ˮ͈();
		}

		public static AudioChunk getDefaultInstance() {
			return defaultInstance;
		}

		public static AudioChunkBuilder newBuilder(AudioChunk prototype) {
			return (new AudioChunkBuilder()).mergeFrom(prototype);
		}

		@Override
		public final com.a.a.u9ded.u9ded_2 đ() {
			return new AudioChunkBuilder();
		}

		@Override
		public final aUX.u9ded Ē() {
			return newBuilder(this);
		}

		@Override
		protected final u106.u2eeu348 Ą() {
			return AudioChunkProto.fieldAccessorTable.鷭(AudioChunk.class, AudioChunkBuilder.class);
		}

		@Override
		public final com.a.a.u6aef a_() {
			return PARSER;
		}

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

		public final com.a.a.u2eeu348 getData() {
			return this.data;
		}

		@Override
		public final com.a.a.u9ded ē() {
			return defaultInstance;
		}

		@Override
		public final boolean 鷭() {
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
		public final u112 ȃ() {
			return this.unknownFields;
		}

		public static final class AudioChunkBuilder extends u106.u9ded implements AUX {
			private int bitField0;
			private com.a.a.u2eeu348 data;
			private int encoding;
			private int numSamples;

			AudioChunkBuilder() {
				this.data = com.a.a.u2eeu348.鷭;
			}

			@Override
			public final com.a.a.IF.u9ded ą() {
				return AudioChunkProto.descriptor;
			}

			@Override
			protected final u106.u2eeu348 Ą() {
				return AudioChunkProto.fieldAccessorTable.鷭(AudioChunk.class, AudioChunkBuilder.class);
			}

			@Override
			public final com.a.a.u9ded ē() {
				return AudioChunk.getDefaultInstance();
			}

			@Override
			public final boolean 鷭() {
				return true;
			}

			@Override
			public final u106.u9ded ć() {
				return (new AudioChunkBuilder()).mergeFrom(this.buildPartial());
			}

			@Override
			public final com.a.a.u9ded.u9ded_2 櫯() {
				return (new AudioChunkBuilder()).mergeFrom(this.buildPartial());
			}

			@Override
			public final com.a.a.u9ded 岱() {
				AudioChunk result;
				if (!(result = this.buildPartial()).鷭()) {
					throw 鷭((u106) result);
				} else {
					return result;
				}
			}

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
				result.bitField0 = toBits;
				return result;
			}

			@Override
			public final com.a.a.u9ded.u9ded_2 ˮ͈() {
				return (new AudioChunkBuilder()).mergeFrom(this.buildPartial());
			}

			@Override
			public final Object clone() throws CloneNotSupportedException {
				return (new AudioChunkBuilder()).mergeFrom(this.buildPartial());
			}

			@Override
			public final com.a.a.u9ded.u9ded_2 鷭(com.a.a.If$1 input, u105 extensionRegistry) throws IOException {
				return this.parsePartialFrom(input, extensionRegistry);
			}

			@Override
			public final com.a.a.u9ded.u9ded_2 櫯(com.a.a.If$1 input, u105 extensionRegistry) throws IOException {
				return this.parsePartialFrom(input, extensionRegistry);
			}

			@Override
			public final aUX.u9ded ˮ͈(com.a.a.If$1 input, u105 extensionRegistry) throws IOException {
				return this.parsePartialFrom(input, extensionRegistry);
			}

			@Override
			public final com.a.a.u9ded ˮ͍() {
				return this.buildPartial();
			}

			@Override
			public final aUX Ȋ() {
				AudioChunk result;
				if (!(result = this.buildPartial()).鷭()) {
					throw 鷭((u106) result);
				} else {
					return result;
				}
			}

			@Override
			public final com.a.a.u9ded.u9ded_2 鷭(u20a other) {
				if (other instanceof AudioChunk) {
					return this.mergeFrom((AudioChunk) other);
				}
				super.鷭(other);
				return this;
			}

			@Override
			public final com.a.a.u9ded.u9ded_2 櫯(u20a other) {
				if (other instanceof AudioChunk) {
					return this.mergeFrom((AudioChunk) other);
				}
				super.鷭(other);
				return this;
			}

			public final AudioChunkBuilder mergeFrom(AudioChunk other) {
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
						com.a.a.u2eeu348 data;
						if ((data = other.getData()) == null) {
							throw new NullPointerException();
						}

						this.bitField0 |= 4;
						this.data = data;
					}

					this.ˮ͈(other.ȃ());
					return this;
				}
			}

			private AudioChunkBuilder parsePartialFrom(com.a.a.If$1 input, u105 extensionRegistry) throws IOException {
				AudioChunk parsed = null;

				try {
					parsed = (AudioChunk) AudioChunk.PARSER.鷭(input, extensionRegistry);
				} catch (u107 e) {
					parsed = (AudioChunk) e.鷭();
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
