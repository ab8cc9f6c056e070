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

public final class HeartRateDataProto {

    private static u106.u2eeu348 fieldAccessorTable;
    private static final com.a.a.IF.u9ded descriptor;
    private static com.a.a.IF.u203 fileDescriptor;

    public static com.a.a.IF.u203 getDescriptor() {
        return fileDescriptor;
    }

    public static final class HeartRateData extends u106 implements AUX {
        private HeartRateData(Builder builder) {
            super(builder);
            unknownFields = builder.ȃ();
        }

        private HeartRateData(boolean noInit) {
            unknownFields = u112.ˮ͈();
        }

        private static final HeartRateData defaultInstance;

        public static HeartRateData getDefaultInstance() {
            return defaultInstance;
        }

        private final u112 unknownFields;

        @Override
        public final u112
        ȃ() {
            return unknownFields;
        }

        private HeartRateData(
                com.a.a.If$1 input,
                u105 extensionRegistry)
                throws u107 {
            codebookId = 0;
            hrCount = 0;
            hrData = com.a.a.u2eeu348.鷭;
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
                        // field 1 as varint
                        case 8: {
                            bitField0_ |= 0x00000001;
                            codebookId = input.ć();
                            break;
                        }
                        // field 2 as varint
                        case 16: {
                            bitField0_ |= 0x00000002;
                            hrCount = input.ć();
                            break;
                        }
                        // field 3 as length-delimited bytes
                        case 26: {
                            bitField0_ |= 0x00000004;
                            hrData = input.ą();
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
            return HeartRateDataProto.fieldAccessorTable
                    .鷭(
                            HeartRateData.class, Builder.class);
        }

        public static com.a.a.u6aef
        PARSER = new com.a.a.u6aef() {
            @Override
            public final aUX
            鷭(
                    com.a.a.If$1 input,
                    u105 extensionRegistry)
                    throws u107 {
                return new HeartRateData(input, extensionRegistry);
            }
        };

        @Override
        public final com.a.a.u6aef
        a_() {
            return PARSER;
        }

        private int bitField0_;
        private int codebookId;

        public final boolean hasCodebookId() {
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }

        public final int getCodebookId() {
            return codebookId;
        }

        private int hrCount;

        public final boolean hasHrCount() {
            return ((bitField0_ & 0x00000002) == 0x00000002);
        }

        public final int getHrCount() {
            return hrCount;
        }

        private com.a.a.u2eeu348 hrData;

        public final boolean hasHrData() {
            return ((bitField0_ & 0x00000004) == 0x00000004);
        }

        public final com.a.a.u2eeu348 getHrData() {
            return hrData;
        }

        private byte memoizedIsInitialized = -1;

        private int memoizedSize = -1;

        @Override
        public final boolean 鷭() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            memoizedIsInitialized = 1;
            return true;
        }

        public static Builder newBuilder(HeartRateData prototype) {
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

            private int codebookId;

            private int hrCount;

            private com.a.a.u2eeu348 hrData = com.a.a.u2eeu348.鷭;

            @Override
            protected final u106.u2eeu348
            Ą() {
                return HeartRateDataProto.fieldAccessorTable
                        .鷭(
                                HeartRateData.class, Builder.class);
            }

            Builder() {
            }

            @Override
            public final com.a.a.IF.u9ded ą() {
                return HeartRateDataProto.descriptor;
            }

            public final HeartRateData buildPartial() {
                HeartRateData result = new HeartRateData(this);
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                    to_bitField0_ |= 0x00000001;
                }
                result.codebookId = codebookId;
                if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                    to_bitField0_ |= 0x00000002;
                }
                result.hrCount = hrCount;
                if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
                    to_bitField0_ |= 0x00000004;
                }
                result.hrData = hrData;
                result.bitField0_ = to_bitField0_;
                return result;
            }

            public final Builder mergeFrom(HeartRateData other) {
                if (other == HeartRateData.getDefaultInstance()) return this;
                if (other.hasCodebookId()) {
                    int value = other.getCodebookId();
                    bitField0_ |= 0x00000001;
                    codebookId = value;
                }
                if (other.hasHrCount()) {
                    int value = other.getHrCount();
                    bitField0_ |= 0x00000002;
                    hrCount = value;
                }
                if (other.hasHrData()) {
                    com.a.a.u2eeu348 value = other.getHrData();
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 0x00000004;
                    hrData = value;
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
                HeartRateData parsedMessage = null;
                try {
                    parsedMessage = (HeartRateData) HeartRateData.PARSER.鷭(input, extensionRegistry);
                } catch (u107 e) {
                    parsedMessage = (HeartRateData) e.鷭();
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
                if (other instanceof HeartRateData) {
                    return mergeFrom((HeartRateData) other);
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
                HeartRateData result = buildPartial();
                if (!result.鷭()) {
                    throw 鷭((u106) result);
                }
                return result;
            }

            @Override
            public final com.a.a.u9ded.u9ded_2
            櫯(u20a other) {
                if (other instanceof HeartRateData) {
                    return mergeFrom((HeartRateData) other);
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
                HeartRateData result = buildPartial();
                if (!result.鷭()) {
                    throw 鷭((u106) result);
                }
                return result;
            }

            @Override
            public final com.a.a.u9ded
            ē() {
                return HeartRateData.getDefaultInstance();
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
            defaultInstance = new HeartRateData(true);
            defaultInstance.codebookId = 0;
            defaultInstance.hrCount = 0;
            defaultInstance.hrData = com.a.a.u2eeu348.鷭;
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
                new String[]{"CodebookId", "HrCount", "HrData"});
    }
}
