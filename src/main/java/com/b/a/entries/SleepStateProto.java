package com.b.a.entries;

import com.a.a.AUX;
import com.a.a.aUX;
import com.a.a.aUx;
import com.a.a.aux;
import com.a.a.u105;
import com.a.a.u106;
import com.a.a.u107;
import com.a.a.u112;
import com.a.a.u20a;

import java.io.IOException;

public final class SleepStateProto {

    private static u106.u2eeu348 fieldAccessorTable;
    private static final com.a.a.IF.u9ded descriptor;
    private static com.a.a.IF.u203 fileDescriptor;

    public static com.a.a.IF.u203 getDescriptor() {
        return fileDescriptor;
    }

    public static final class SleepStateMessage extends u106 implements AUX {
        private SleepStateMessage(Builder builder) {
            super(builder);
            unknownFields = builder.ȃ();
        }

        private SleepStateMessage(boolean m) {
            unknownFields = u112.ˮ͈();
        }

        private static final SleepStateMessage defaultInstance;

        public static SleepStateMessage getDefaultInstance() {
            return defaultInstance;
        }

        private final u112 unknownFields;

        @Override
        public final u112
        ȃ() {
            return unknownFields;
        }

        private SleepStateMessage(
                com.a.a.If$1 input,
                u105 extensionRegistry)
                throws u107 {
            state = SleepState.SLEEP_START;
            u112.u9ded unknownFields =
                    u112.櫯();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.鷭();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            if (!鷭(input, unknownFields,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        // field 1 as varint; numbers without a state are kept as unknown fields
                        case 8: {
                            int rawValue = input.ć();
                            SleepState value = SleepState.forNumber(rawValue);
                            if (value == null) {
                                unknownFields.鷭(1, rawValue);
                            } else {
                                bitField0_ |= 0x00000001;
                                state = value;
                            }
                            break;
                        }
                    }
                }
            } catch (u107 e) {
                throw e.鷭(this);
            } catch (java.io.IOException e) {
                throw new u107(
                        e.getMessage()).鷭(this);
            } finally {
                this.unknownFields = unknownFields.櫯();
                ঽ্();
            }
        }

        @Override
        protected final u106.u2eeu348
        Ą() {
            return SleepStateProto.fieldAccessorTable
                    .鷭(
                            SleepStateMessage.class, Builder.class);
        }

        public static com.a.a.u6aef
        PARSER = new com.a.a.u6aef() {
            @Override
            public final aUX
            鷭(
                    com.a.a.If$1 input,
                    u105 extensionRegistry)
                    throws u107 {
                return new SleepStateMessage(input, extensionRegistry);
            }
        };

        @Override
        public final com.a.a.u6aef
        a_() {
            return PARSER;
        }

        private int bitField0_;
        private SleepState state;

        public final boolean hasState() {
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }

        public final SleepState getState() {
            return state;
        }

        private byte memoizedIsInitialized = -1;

        @Override
        public final boolean 鷭() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            memoizedIsInitialized = 1;
            return true;
        }

        private int memoizedSize = -1;

        public static Builder newBuilder(SleepStateMessage prototype) {
            return new Builder().mergeFrom(prototype);
        }

        @Override
        public final com.a.a.u9ded.u9ded_2 đ() {
            return new Builder();
        }

        @Override
        public final aUX.u9ded Ē() {
            return new Builder().mergeFrom(this);
        }

        @Override
        public final com.a.a.u9ded ē() {
            return defaultInstance;
        }

        public static final class Builder extends u106.u9ded implements AUX {
            private int bitField0_;

            private SleepState state = SleepState.SLEEP_START;

            @Override
            protected final u106.u2eeu348
            Ą() {
                return SleepStateProto.fieldAccessorTable
                        .鷭(
                                SleepStateMessage.class, Builder.class);
            }

            Builder() {
            }

            @Override
            public final com.a.a.IF.u9ded ą() {
                return SleepStateProto.descriptor;
            }

            public final SleepStateMessage buildPartial() {
                SleepStateMessage result = new SleepStateMessage(this);
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                    to_bitField0_ |= 0x00000001;
                }
                result.state = state;
                result.bitField0_ = to_bitField0_;
                return result;
            }

            public final Builder
            mergeFrom(SleepStateMessage other) {
                if (other == SleepStateMessage.getDefaultInstance()) return this;
                if (other.hasState()) {
                    SleepState value = other.getState();
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 0x00000001;
                    state = value;
                }
                ˮ͈(other.ȃ());
                return this;
            }

            @Override
            public final boolean 鷭() {
                return true;
            }

            private Builder
            mergeFrom(
                    com.a.a.If$1 input,
                    u105 extensionRegistry)
                    throws IOException {
                SleepStateMessage parsedMessage = null;
                try {
                    parsedMessage = (SleepStateMessage) SleepStateMessage.PARSER.鷭(input, extensionRegistry);
                } catch (u107 e) {
                    parsedMessage = (SleepStateMessage) e.鷭();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            @Override
            public final u106.u9ded
            ć() {
                return new Builder().mergeFrom(buildPartial());
            }

            @Override
            public final com.a.a.u9ded.u9ded_2
            鷭(
                    com.a.a.If$1 input,
                    u105 extensionRegistry)
                    throws IOException {
                return mergeFrom(input, extensionRegistry);
            }

            @Override
            public final com.a.a.u9ded.u9ded_2
            鷭(u20a other) {
                if (other instanceof SleepStateMessage) {
                    return mergeFrom((SleepStateMessage) other);
                } else {
                    super.鷭(other);
                    return this;
                }
            }

            @Override
            public final com.a.a.u9ded.u9ded_2
            櫯() {
                return new Builder().mergeFrom(buildPartial());
            }

            @Override
            public final com.a.a.u9ded
            ˮ͍() {
                return buildPartial();
            }

            @Override
            public final com.a.a.u9ded
            岱() {
                SleepStateMessage result = buildPartial();
                if (!result.鷭()) {
                    throw 鷭((u106) result);
                }
                return result;
            }

            @Override
            public final com.a.a.u9ded.u9ded_2
            櫯(u20a other) {
                if (other instanceof SleepStateMessage) {
                    return mergeFrom((SleepStateMessage) other);
                } else {
                    super.鷭(other);
                    return this;
                }
            }

            @Override
            public final aUX.u9ded
            ˮ͈(
                    com.a.a.If$1 input,
                    u105 extensionRegistry)
                    throws IOException {
                return mergeFrom(input, extensionRegistry);
            }

            @Override
            public final aUX
            Ȋ() {
                SleepStateMessage result = buildPartial();
                if (!result.鷭()) {
                    throw 鷭((u106) result);
                }
                return result;
            }

            @Override
            public final com.a.a.u9ded
            ē() {
                return SleepStateMessage.getDefaultInstance();
            }

            @Override
            public final com.a.a.u9ded.u9ded_2
            櫯(
                    com.a.a.If$1 input,
                    u105 extensionRegistry)
                    throws IOException {
                return mergeFrom(input, extensionRegistry);
            }

            @Override
            public final com.a.a.u9ded.u9ded_2
            ˮ͈() {
                return new Builder().mergeFrom(buildPartial());
            }

            @Override
            public final Object clone() throws CloneNotSupportedException {
                return new Builder().mergeFrom(buildPartial());
            }

        }

        static {
            defaultInstance = new SleepStateMessage(true);
            defaultInstance.state = SleepState.SLEEP_START;
        }
    }

    public enum SleepState
            implements aUx.u9ded {
        SLEEP_START(0, 0),
        SLEEP_END(1, 1),
        SLEEP_AWAKE(2, 2),
        SLEEP_RESTLESS(3, 3),
        SLEEP_DEEP(4, 4),
        ;

        @Override
        public final int 鷭() {
            return value;
        }

        public static SleepState forNumber(int value) {
            switch (value) {
                case 0:
                    return SLEEP_START;
                case 1:
                    return SLEEP_END;
                case 2:
                    return SLEEP_AWAKE;
                case 3:
                    return SLEEP_RESTLESS;
                case 4:
                    return SLEEP_DEEP;
                default:
                    return null;
            }
        }


        private final int index;
        private final int value;

        private SleepState(int index, int value) {
            this.index = index;
            this.value = value;
        }
    }

    static {
        String[] descriptorData = {""};
        com.a.a.iF assigner =
                new com.a.a.iF() {
                    @Override
                    public final
                    aux
                    鷭(
                            com.a.a.IF.u203 root) {
                        fileDescriptor = root;
                        return null;
                    }
                };
        com.a.a.IF.u203.鷭(
                descriptorData, new com.a.a.IF.u203[0], assigner);
        descriptor = (com.a.a.IF.u9ded) fileDescriptor.Ć().get(0);
        fieldAccessorTable = new u106.u2eeu348(
                descriptor,
                new String[]{"NewState"});
    }
}
