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

public final class TimeZoneChangeProto {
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
		fieldAccessorTable = new u106.u2eeu348(descriptor, new String[] { "OldTime", "OldTimezone", "NewTimezone" });
	}

	public static com.a.a.IF.u203 getFileDescriptor() {
		return fileDescriptor;
	}

	public static final class TimeZoneChange extends u106 implements AUX {
		private static final TimeZoneChange defaultInstance;
		public static com.a.a.u6aef PARSER = new com.a.a.u6aef() {
			@Override
			public final aUX 鷭(com.a.a.If$1 input, u105 extensionRegistry) throws u107 {
				return new TimeZoneChange(input, extensionRegistry);
			}
		};
		private int bitField0;
		private int newTimezone;
		private int oldTime;
		private int oldTimezone;
		private final u112 unknownFields;
		private byte memoizedIsInitialized;
		private int memoizedSize;

		static {
			defaultInstance = new TimeZoneChange(true);
			defaultInstance.oldTime = 0;
			defaultInstance.oldTimezone = 0;
			defaultInstance.newTimezone = 0;
		}

		private TimeZoneChange(com.a.a.If$1 input, u105 extensionRegistry) throws u107 {
			this.memoizedIsInitialized = (byte) -1;
			this.memoizedSize = -1;
			this.oldTime = 0;
			this.oldTimezone = 0;
			this.newTimezone = 0;
			u112.u9ded unknownFieldsBuilder = u112.櫯();

			try {
				boolean done = false;

				label85: do {
					while (true) {
						if (done) {
							break label85;
						}

						int tag = input.鷭();
						switch (tag) {
						case 0:
							done = true;
							break;
						case 8:
							this.bitField0 |= 1;
							this.oldTime = input.ć();
							break;
						case 16: {
							this.bitField0 |= 2;
							int value = input.ć();
							// zigzag-decoded signed value
							this.oldTimezone = value >>> 1 ^ -(value & 1);
							break;
						}
						case 24: {
							this.bitField0 |= 4;
							int value = input.ć();
							// zigzag-decoded signed value
							this.newTimezone = value >>> 1 ^ -(value & 1);
							break;
						}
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

		private TimeZoneChange(TimeZoneChangeBuilder builder) {
			super(builder);
			this.memoizedIsInitialized = (byte) -1;
			this.memoizedSize = -1;
			this.unknownFields = builder.ȃ();
		}

		private TimeZoneChange(boolean noInit) {
			this.memoizedIsInitialized = (byte) -1;
			this.memoizedSize = -1;
			this.unknownFields = u112.ˮ͈();
		}

		public static TimeZoneChange getDefaultInstance() {
			return defaultInstance;
		}

		public static TimeZoneChangeBuilder newBuilder(TimeZoneChange prototype) {
			return (new TimeZoneChangeBuilder()).mergeFrom(prototype);
		}

		@Override
		public final com.a.a.u9ded.u9ded_2 đ() {
			return new TimeZoneChangeBuilder();
		}

		@Override
		public final aUX.u9ded Ē() {
			return newBuilder(this);
		}

		@Override
		protected final u106.u2eeu348 Ą() {
			return TimeZoneChangeProto.fieldAccessorTable.鷭(TimeZoneChange.class, TimeZoneChangeBuilder.class);
		}

		@Override
		public final com.a.a.u6aef a_() {
			return PARSER;
		}

		public final boolean hasOldTime() {
			return (this.bitField0 & 1) == 1;
		}

		public final int getOldTime() {
			return this.oldTime;
		}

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

		public static final class TimeZoneChangeBuilder extends u106.u9ded implements AUX {
			private int bitField0;
			private int newTimezone;
			private int oldTime;
			private int oldTimezone;

			TimeZoneChangeBuilder() {
			}

			@Override
			public final com.a.a.IF.u9ded ą() {
				return TimeZoneChangeProto.descriptor;
			}

			@Override
			protected final u106.u2eeu348 Ą() {
				return TimeZoneChangeProto.fieldAccessorTable.鷭(TimeZoneChange.class, TimeZoneChangeBuilder.class);
			}

			@Override
			public final com.a.a.u9ded ē() {
				return TimeZoneChange.getDefaultInstance();
			}

			@Override
			public final boolean 鷭() {
				return true;
			}

			@Override
			public final u106.u9ded ć() {
				return (new TimeZoneChangeBuilder()).mergeFrom(this.buildPartial());
			}

			@Override
			public final com.a.a.u9ded.u9ded_2 櫯() {
				return (new TimeZoneChangeBuilder()).mergeFrom(this.buildPartial());
			}

			@Override
			public final com.a.a.u9ded 岱() {
				TimeZoneChange result;
				if (!(result = this.buildPartial()).鷭()) {
					throw 鷭((u106) result);
				} else {
					return result;
				}
			}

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
			public final com.a.a.u9ded.u9ded_2 ˮ͈() {
				return (new TimeZoneChangeBuilder()).mergeFrom(this.buildPartial());
			}

			@Override
			public final Object clone() throws CloneNotSupportedException {
				return (new TimeZoneChangeBuilder()).mergeFrom(this.buildPartial());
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
				TimeZoneChange result;
				if (!(result = this.buildPartial()).鷭()) {
					throw 鷭((u106) result);
				} else {
					return result;
				}
			}

			@Override
			public final com.a.a.u9ded.u9ded_2 鷭(u20a other) {
				if (other instanceof TimeZoneChange) {
					return this.mergeFrom((TimeZoneChange) other);
				}
				super.鷭(other);
				return this;
			}

			@Override
			public final com.a.a.u9ded.u9ded_2 櫯(u20a other) {
				if (other instanceof TimeZoneChange) {
					return this.mergeFrom((TimeZoneChange) other);
				}
				super.鷭(other);
				return this;
			}

			public final TimeZoneChangeBuilder mergeFrom(TimeZoneChange other) {
				if (other == TimeZoneChange.getDefaultInstance()) {
					return this;
				} else {
					if (other.hasOldTime()) {
						int oldTime = other.getOldTime();
						this.bitField0 |= 1;
						this.oldTime = oldTime;
					}

					if (other.hasOldTimezone()) {
						int oldTimezone = other.getOldTimezone();
						this.bitField0 |= 2;
						this.oldTimezone = oldTimezone;
					}

					if (other.hasNewTimezone()) {
						int newTimezone = other.getNewTimezone();
						this.bitField0 |= 4;
						this.newTimezone = newTimezone;
					}

					this.ˮ͈(other.ȃ());
					return this;
				}
			}

			private TimeZoneChangeBuilder parsePartialFrom(com.a.a.If$1 input, u105 extensionRegistry) throws IOException {
				TimeZoneChange parsed = null;

				try {
					parsed = (TimeZoneChange) TimeZoneChange.PARSER.鷭(input, extensionRegistry);
				} catch (u107 e) {
					parsed = (TimeZoneChange) e.鷭();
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
