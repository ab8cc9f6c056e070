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

public final class JournalProto {
    private static final com.a.a.IF.u9ded descriptor;
    private static u106.u2eeu348 fieldAccessorTable;
    private static com.a.a.IF.u203 fileDescriptor;

    static {
        com.a.a.iF assigner = new com.a.a.iF() {
            @Override
            public final aux 鷭(com.a.a.IF.u203 root) {
                fileDescriptor = root;
                return null;
            }
        };
        com.a.a.IF.u203.鷭(
                new String[]{""},
                new com.a.a.IF.u203[0],
                assigner
        );
        descriptor = (com.a.a.IF.u9ded) fileDescriptor.Ć().get(0);
        fieldAccessorTable = new u106.u2eeu348(
                descriptor,
                new String[]{"JournalId", "ResponseValue"}
        );
    }

    public enum JournalCategory implements aUx.u9ded {
        PAIN(0, 0),
        ANXIETY(1, 1),
        SLEEP_TIME(2, 2),
        SLEEP_QUALITY(3, 3),
        HYDRATION(4, 4),
        WEIGHT(5, 5),
        DIET(6, 6),
        MEDICATION(7, 7);

        private final int index;
        private final int number;

        static {
            new Object() {};
            values();
        }

        @Override
        public final int 鷭() {
            return this.number;
        }

        public static JournalCategory forNumber(int i) {
            switch (i) {
                case 0:
                    return PAIN;
                case 1:
                    return ANXIETY;
                case 2:
                    return SLEEP_TIME;
                case 3:
                    return SLEEP_QUALITY;
                case 4:
                    return HYDRATION;
                case 5:
                    return WEIGHT;
                case 6:
                    return DIET;
                case 7:
                    return MEDICATION;
                default:
                    return null;
            }
        }

        JournalCategory(int index, int number) {
            this.index = index;
            this.number = number;
        }
    }

    public static final class JournalResponse extends u106 implements AUX {
        private static final JournalResponse defaultInstance;
        private final u112 unknownFields;
        private int bitField0;
        private JournalCategory category;
        private int value;
        public static com.a.a.u6aef PARSER = new com.a.a.u6aef() {
            @Override
            public final aUX 鷭(com.a.a.If$1 input, u105 extensionRegistry) throws u107 {
                return new JournalResponse(input, extensionRegistry);
            }
        };
        private byte memoizedIsInitialized = -1;
        private int memoizedSerializedSize = -1;

        public static JournalResponse getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public final u112 ȃ() {
            return this.unknownFields;
        }

        static {
            JournalResponse res = new JournalResponse(true);
            defaultInstance = res;
            defaultInstance.category = JournalCategory.PAIN;
            defaultInstance.value = 0;
        }

        private JournalResponse(Builder builder) {
            super(builder);
            this.unknownFields = builder.ȃ();
        }

        private JournalResponse(boolean noInit) {
            this.unknownFields = u112.ˮ͈();
        }

        private JournalResponse(com.a.a.If$1 input, u105 extensionRegistry) throws u107 {
            this.category = JournalCategory.PAIN;
            this.value = 0;
            u112.u9ded unknownFields = u112.櫯();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.鷭();
                    if (tag == 0) {
                        done = true;
                    } else {
                        switch (tag) {
                            case 8:
                                int rawValue = input.ć();
                                JournalCategory value = JournalCategory.forNumber(rawValue);
                                if (value == null) {
                                    unknownFields.鷭(1, rawValue);
                                    break;
                                } else {
                                    this.bitField0 |= 1;
                                    this.category = value;
                                    break;
                                }
                            case 16:
                                this.bitField0 |= 2;
                                this.value = input.ć();
                                break;
                            default:
                                if (!鷭(input, unknownFields, extensionRegistry, tag)) {
                                    done = true;
                                    break;
                                } else {
                                    break;
                                }
                        }
                    }
                }
            } catch (u107 e) {
                throw e.鷭(this);
            } catch (IOException e2) {
                throw new u107(e2.getMessage()).鷭(this);
            } finally {
                this.unknownFields = unknownFields.櫯();
                ঽ্();
            }
        }

        @Override
        protected final u106.u2eeu348 Ą() {
            return JournalProto.fieldAccessorTable.鷭(JournalResponse.class, Builder.class);
        }

        @Override
        public final com.a.a.u6aef a_() {
            return PARSER;
        }

        public final boolean hasCategory() {
            return (this.bitField0 & 1) == 1;
        }

        public final JournalCategory getCategory() {
            return this.category;
        }

        public final boolean hasValue() {
            return (this.bitField0 & 2) == 2;
        }

        public final int getValue() {
            return this.value;
        }

        @Override
        public final boolean 鷭() {
            byte b = this.memoizedIsInitialized;
            if (b == 1) {
                return true;
            }
            if (b == 0) {
                return false;
            }
            this.memoizedIsInitialized = 1;
            return true;
        }

        public static Builder newBuilder(JournalResponse prototype) {
            Builder x = new Builder();
            Builder mergeFrom = x.mergeFrom(prototype);
            return mergeFrom;
        }

        @Override
        public final com.a.a.u9ded.u9ded_2 đ() {
            return new Builder();
        }

        @Override
        public final aUX.u9ded Ē() {
            Builder x = new Builder();
            return x.mergeFrom(this);
        }

        @Override
        public final com.a.a.u9ded ē() {
            return defaultInstance;
        }

        public static final class Builder extends u106.u9ded implements AUX {
            private int bitField0;
            private JournalCategory category = JournalCategory.PAIN;
            private int value;

            @Override
            protected final u106.u2eeu348 Ą() {
                return JournalProto.fieldAccessorTable.鷭(JournalResponse.class, Builder.class);
            }

            Builder() {
            }

            @Override
            public final com.a.a.IF.u9ded ą() {
                return JournalProto.descriptor;
            }

            public final JournalResponse buildPartial() {
                int bitField0 = 1;
                JournalResponse result = new JournalResponse(this);
                int from_bitField0 = this.bitField0;
                if ((from_bitField0 & 1) != 1) {
                    bitField0 = 0;
                }
                result.category = this.category;
                if ((from_bitField0 & 2) == 2) {
                    bitField0 |= 2;
                }
                result.value = this.value;
                result.bitField0 = bitField0;
                return result;
            }

            public final Builder mergeFrom(JournalResponse other) {
                if (other == JournalResponse.getDefaultInstance()) {
                    return this;
                }
                if (other.hasCategory()) {
                    JournalCategory value = other.getCategory();
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    this.bitField0 |= 1;
                    this.category = value;
                }
                if (other.hasValue()) {
                    int i = other.getValue();
                    this.bitField0 |= 2;
                    this.value = i;
                }
                ˮ͈(other.ȃ());
                return this;
            }

            @Override
            public final boolean 鷭() {
                return true;
            }

            private Builder parsePartialFrom(com.a.a.If$1 input, u105 extensionRegistry) throws IOException {
                JournalResponse parsedMessage = null;
                try {
                    parsedMessage = (JournalResponse) JournalResponse.PARSER.鷭(input, extensionRegistry);
                } catch (u107 e) {
                    parsedMessage = (JournalResponse) e.鷭();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            @Override
            public final u106.u9ded ć() {
                return new Builder().mergeFrom(buildPartial());
            }

            @Override
            public final com.a.a.u9ded.u9ded_2 鷭(com.a.a.If$1 input, u105 extensionRegistry) throws IOException {
                return parsePartialFrom(input, extensionRegistry);
            }

            @Override
            public final com.a.a.u9ded.u9ded_2 鷭(u20a other) {
                if (other instanceof JournalResponse) {
                    return mergeFrom((JournalResponse) other);
                }
                super.鷭(other);
                return this;
            }

            @Override
            public final com.a.a.u9ded.u9ded_2 櫯() {
                return new Builder().mergeFrom(buildPartial());
            }

            @Override
            public final com.a.a.u9ded ˮ͍() {
                return buildPartial();
            }

            @Override
            public final com.a.a.u9ded 岱() {
                JournalResponse result = buildPartial();
                if (!result.鷭()) {
                    throw 鷭((u106) result);
                }
                return result;
            }

            @Override
            public final com.a.a.u9ded.u9ded_2 櫯(u20a other) {
                if (other instanceof JournalResponse) {
                    return mergeFrom((JournalResponse) other);
                }
                super.鷭(other);
                return this;
            }

            @Override
            public final aUX.u9ded ˮ͈(com.a.a.If$1 input, u105 extensionRegistry) throws IOException {
                return parsePartialFrom(input, extensionRegistry);
            }

            @Override
            public final aUX Ȋ() {
                JournalResponse result = buildPartial();
                if (!result.鷭()) {
                    throw 鷭((u106) result);
                }
                return result;
            }

            @Override
            public final com.a.a.u9ded ē() {
                return JournalResponse.getDefaultInstance();
            }

            @Override
            public final com.a.a.u9ded.u9ded_2 櫯(com.a.a.If$1 input, u105 extensionRegistry) throws IOException {
                return parsePartialFrom(input, extensionRegistry);
            }

            @Override
            public final com.a.a.u9ded.u9ded_2 ˮ͈() {
                return new Builder().mergeFrom(buildPartial());
            }

            @Override
            public final Object clone() throws CloneNotSupportedException {
                return new Builder().mergeFrom(buildPartial());
            }
        }
    }

    public static com.a.a.IF.u203 getDescriptor() {
        return fileDescriptor;
    }
}
