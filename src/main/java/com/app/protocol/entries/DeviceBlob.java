package com.app.protocol.entries;

import com.a.a.AUX;
import com.a.a.aUX;
import com.a.a.aUx;
import com.a.a.aux;
import com.a.a.u105;
import com.a.a.u106;
import com.a.a.u107;
import com.a.a.u112;
import com.a.a.u20a;
import com.b.a.entries.ActivityTotalsProto.ActivityTotals;
import com.b.a.entries.AudioChunkProto.AudioChunk;
import com.b.a.entries.HeartRateDataProto.HeartRateData;
import com.b.a.entries.JournalProto.JournalResponse;
import com.b.a.entries.SleepStateProto.SleepStateMessage;
import com.b.a.entries.SurveyResponseProto.SurveyResponse;
import com.b.a.entries.TimeZoneChangeProto.TimeZoneChange;
import com.b.a.entries.TrainingProto.Plan;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DeviceBlob {

    /**
     * Record message: device and firmware header fields plus a list of entries.
     */
    public static final class Record extends u106
            implements AUX {
        private static final Record defaultInstance;

        static {
            defaultInstance = new Record(true);
            defaultInstance.initFields();
        }

        private final u112 unknownFields;
        private int bitField0;
        private com.a.a.u2eeu348 deviceId;
        private int majorFwVersion;
        private int minorFwVersion;
        private int userId;
        private int vendorId;
        private int manufacturerId;
        private int timestampBase;
        private int sequenceNumber;
        private List<EntryData> entry;
        private byte memoizedIsInitialized = -1;
        private int memoizedSize = -1;
        public static com.a.a.u6aef PARSER = new com.a.a.u6aef() {
            @Override
            public final aUX 鷭(com.a.a.If$1 input, u105 configuration) throws u107 {
                return new Record(input, configuration);
            }
        };

        private Record(RecordBuilder builder) {
            super(builder);
            this.unknownFields = builder.ȃ();
        }

        private Record(boolean noInit) {
            this.unknownFields = u112.ˮ͈();
        }

        public static Record getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public final u112 ȃ() {
            return this.unknownFields;
        }

        private Record(com.a.a.If$1 inputStream, u105 configuration) throws u107 {
            int mutable_bitField0_ = 0;
            initFields();
            u112.u9ded builder =
                    u112.櫯();

            try {
                boolean done = false;
                while (!done) {
                    // tag = (field number << 3) | wire type
                    int tag = inputStream.鷭();

                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            if (!鷭(inputStream, builder, configuration,
                                    tag)) {
                                done = true;
                            }
                            break;
                        }
                        case 8: {
                            this.bitField0 |= 0x00000002;
                            this.majorFwVersion = inputStream.ć();
                            break;
                        }
                        case 16: {
                            this.bitField0 |= 0x00000004;
                            this.minorFwVersion = inputStream.ć();
                            break;
                        }
                        case 26: {
                            this.bitField0 |= 0x00000001;
                            this.deviceId = inputStream.ą();
                            break;
                        }
                        case 32: {
                            this.bitField0 |= 0x00000010;
                            this.vendorId = inputStream.ć();
                            break;
                        }
                        case 40: {
                            this.bitField0 |= 0x00000008;
                            this.userId = inputStream.ć();
                            break;
                        }
                        case 50: {
                            if ((mutable_bitField0_ & 0x00000100) != 0x00000100) {
                                this.entry = new ArrayList<EntryData>();
                                mutable_bitField0_ |= 0x00000100;
                            }
                            this.entry.add((EntryData) inputStream.鷭(EntryData.PARSER,
                                    configuration));
                            break;
                        }
                        case 56: {
                            this.bitField0 |= 0x00000020;
                            this.manufacturerId = inputStream.Ć();
                            break;
                        }
                        case 64: {
                            this.bitField0 |= 0x00000040;
                            this.timestampBase = inputStream.Ć();
                            break;
                        }
                        case 72: {
                            this.bitField0 |= 0x00000080;
                            this.sequenceNumber = inputStream.Ć();
                            break;
                        }
                    }
                }
            } catch (u107 e) {
                e.printStackTrace();
                throw e.鷭(this);
            } catch (IOException e) {
                throw new u107(
                        e.getMessage()).鷭(this);
            } finally {
                if ((mutable_bitField0_ & 0x00000100) == 0x00000100) {
                    this.entry = Collections.unmodifiableList(this.entry);
                }
                this.unknownFields = builder.櫯();
                ঽ্();
            }
        }

        public static Record parseFrom(byte[] data) throws u107 {
            return (Record) PARSER.鷭(data);
        }

        @Override
        protected final u106.u2eeu348 Ą() {
            return recordAccessorTable.鷭(Record.class, RecordBuilder.class);
        }

        @Override
        public final com.a.a.u6aef a_() {
            return PARSER;
        }

        public final boolean hasDeviceId() {
            return ((this.bitField0 & 0x00000001) == 0x00000001);
        }

        public final com.a.a.u2eeu348 getDeviceId() {
            return this.deviceId;
        }

        public final boolean hasMajorFwVersion() {
            return ((this.bitField0 & 0x00000002) == 0x00000002);
        }

        public final int getMajorFwVersion() {
            return this.majorFwVersion;
        }

        public final boolean hasMinorFwVersion() {
            return ((this.bitField0 & 0x00000004) == 0x00000004);
        }

        public final int getMinorFwVersion() {
            return this.minorFwVersion;
        }

        public final boolean hasUserId() {
            return ((this.bitField0 & 0x00000008) == 0x00000008);
        }

        public final int getUserId() {
            return this.userId;
        }

        public final boolean hasVendorId() {
            return ((this.bitField0 & 0x00000010) == 0x00000010);
        }

        public final int getVendorId() {
            return this.vendorId;
        }

        public final boolean hasManufacturerId() {
            return ((this.bitField0 & 0x00000020) == 0x00000020);
        }

        public final int getManufacturerId() {
            return this.manufacturerId;
        }

        public final boolean hasTimestampBase() {
            return ((this.bitField0 & 0x00000040) == 0x00000040);
        }

        public final int getTimestampBase() {
            return this.timestampBase;
        }

        public final boolean hasSequenceNumber() {
            return ((this.bitField0 & 0x00000080) == 0x00000080);
        }

        public final int getSequenceNumber() {
            return this.sequenceNumber;
        }

        public final List<EntryData> getEntryList() {
            return this.entry;
        }

        private void initFields() {
            this.deviceId = com.a.a.u2eeu348.鷭;
            this.majorFwVersion = 0;
            this.minorFwVersion = 0;
            this.userId = 0;
            this.vendorId = 0;
            this.manufacturerId = 0;
            this.timestampBase = 0;
            this.sequenceNumber = 0;
            this.entry = Collections.emptyList();
        }

        @Override
        public final boolean 鷭() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            if (!hasDeviceId()) {
                this.memoizedIsInitialized = 0;
                return false;
            }
            for (int i = 0; i < this.entry.size(); i++) {
                if (!this.entry.get(i).鷭()) {
                    this.memoizedIsInitialized = 0;
                    return false;
                }
            }
            this.memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public final com.a.a.u9ded.u9ded_2 đ() {
            return RecordBuilder.newBuilder();
        }

        @Override
        public final aUX.u9ded Ē() {
            return RecordBuilder.newBuilder().mergeFrom(this);
        }

        @Override
        public final com.a.a.u9ded ē() {
            return defaultInstance;
        }

        public static final class RecordBuilder extends u106.u9ded
                implements AUX {
            private int bitField0_;
            private com.a.a.u2eeu348 deviceId = com.a.a.u2eeu348.鷭;
            private int majorFwVersion;
            private int minorFwVersion;
            private int userId;
            private int vendorVersion;
            private int manufacturerId;
            private int timestampBase;
            private int sequenceNumber;
            private List<EntryData> entry =
                    Collections.emptyList();

            private RecordBuilder() {
            }

            private static RecordBuilder newBuilder() {
                return new RecordBuilder();
            }

            @Override
            public final com.a.a.IF.u9ded ą() {
                return recordDescriptor;
            }

            @Override
            protected final u106.u2eeu348 Ą() {
                return recordAccessorTable.鷭(Record.class, RecordBuilder.class);
            }

            private Record buildPartialRecord() {
                Record result = new Record(this);
                int from_bitField0_ = this.bitField0_;
                int to_bitField0_ = 0;
                if ((from_bitField0_ & 0x00000001) == 0x00000001) {
                    to_bitField0_ |= 0x00000001;
                }
                result.deviceId = this.deviceId;
                if ((from_bitField0_ & 0x00000002) == 0x00000002) {
                    to_bitField0_ |= 0x00000002;
                }
                result.majorFwVersion = this.majorFwVersion;
                if ((from_bitField0_ & 0x00000004) == 0x00000004) {
                    to_bitField0_ |= 0x00000004;
                }
                result.minorFwVersion = this.minorFwVersion;
                if ((from_bitField0_ & 0x00000008) == 0x00000008) {
                    to_bitField0_ |= 0x00000008;
                }
                result.userId = this.userId;
                if ((from_bitField0_ & 0x00000010) == 0x00000010) {
                    to_bitField0_ |= 0x00000010;
                }
                result.vendorId = this.vendorVersion;
                if ((from_bitField0_ & 0x00000020) == 0x00000020) {
                    to_bitField0_ |= 0x00000020;
                }
                result.manufacturerId = this.manufacturerId;
                if ((from_bitField0_ & 0x00000040) == 0x00000040) {
                    to_bitField0_ |= 0x00000040;
                }
                result.timestampBase = this.timestampBase;
                if ((from_bitField0_ & 0x00000080) == 0x00000080) {
                    to_bitField0_ |= 0x00000080;
                }
                result.sequenceNumber = this.sequenceNumber;
                if ((this.bitField0_ & 0x00000100) == 0x00000100) {
                    this.entry = Collections.unmodifiableList(this.entry);
                    this.bitField0_ = (this.bitField0_ & ~0x00000100);
                }
                result.entry = this.entry;
                result.bitField0 = to_bitField0_;
                return result;
            }

            public final RecordBuilder mergeFrom(Record other) {
                if (other == Record.getDefaultInstance()) return this;
                if (other.hasDeviceId()) {
                    com.a.a.u2eeu348 value = other.getDeviceId();
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    this.bitField0_ |= 0x00000001;
                    this.deviceId = value;
                }
                if (other.hasMajorFwVersion()) {
                    int value = other.getMajorFwVersion();
                    RecordBuilder builder = this;
                    builder.bitField0_ |= 0x00000002;
                    builder.majorFwVersion = value;
                }
                if (other.hasMinorFwVersion()) {
                    int value = other.getMinorFwVersion();
                    RecordBuilder builder = this;
                    builder.bitField0_ |= 0x00000004;
                    builder.minorFwVersion = value;
                }
                if (other.hasUserId()) {
                    int value = other.getUserId();
                    RecordBuilder builder = this;
                    builder.bitField0_ |= 0x00000008;
                    builder.userId = value;
                }
                if (other.hasVendorId()) {
                    int value = other.getVendorId();
                    RecordBuilder builder = this;
                    builder.bitField0_ |= 0x00000010;
                    builder.vendorVersion = value;
                }
                if (other.hasManufacturerId()) {
                    int value = other.getManufacturerId();
                    RecordBuilder builder = this;
                    builder.bitField0_ |= 0x00000020;
                    builder.manufacturerId = value;
                }
                if (other.hasTimestampBase()) {
                    int value = other.getTimestampBase();
                    RecordBuilder builder = this;
                    builder.bitField0_ |= 0x00000040;
                    builder.timestampBase = value;
                }
                if (other.hasSequenceNumber()) {
                    int value = other.getSequenceNumber();
                    RecordBuilder builder = this;
                    builder.bitField0_ |= 0x00000080;
                    builder.sequenceNumber = value;
                }
                if (!other.entry.isEmpty()) {
                    if (entry.isEmpty()) {
                        this.entry = other.entry;
                        this.bitField0_ = (this.bitField0_ & ~0x00000100);
                    } else {
                        RecordBuilder builder = this;
                        if ((builder.bitField0_ & 0x00000100) != 0x00000100) {
                            builder.entry = new ArrayList<EntryData>(builder.entry);
                            builder.bitField0_ |= 0x00000100;
                        }
                        entry.addAll(other.entry);
                    }
                }
                this.ˮ͈(other.ȃ());
                return this;
            }

            @Override
            public final boolean 鷭() {
                if ((this.bitField0_ & 0x00000001) != 0x00000001) {
                    return false;
                }
                for (int i = 0; i < entry.size(); i++) {
                    if (!entry.get(i).鷭()) {
                        return false;
                    }
                }
                return true;
            }

            private RecordBuilder parsePartialFrom(com.a.a.If$1 input,
                                                   u105 extensionRegistry)
                    throws IOException {
                Record parsedMessage = null;
                try {
                    parsedMessage = (Record) Record.PARSER.鷭(input, extensionRegistry);
                } catch (u107 e) {
                    parsedMessage = (Record) e.鷭();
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
                return new RecordBuilder().mergeFrom(buildPartialRecord());
            }

            @Override
            public final com.a.a.u9ded.u9ded_2 鷭(com.a.a.If$1 input, u105 extensionRegistry) throws IOException {
                return parsePartialFrom(input, extensionRegistry);
            }

            @Override
            public final com.a.a.u9ded.u9ded_2 鷭(u20a other) {
                if (other instanceof Record) {
                    return this.mergeFrom((Record) other);
                } else {
                    super.鷭(other);
                    return this;
                }
            }

            @Override
            public final com.a.a.u9ded.u9ded_2 櫯() {
                return new RecordBuilder().mergeFrom(buildPartialRecord());
            }

            @Override
            public final com.a.a.u9ded ˮ͍() {
                return this.buildPartialRecord();
            }

            @Override
            public final com.a.a.u9ded 岱() {
                Record r = this.buildPartialRecord();
                if (!r.鷭()) {
                    throw 鷭((u106) r);
                }
                return r;
            }

            @Override
            public final com.a.a.u9ded.u9ded_2 櫯(u20a other) {
                if (other instanceof Record) {
                    return this.mergeFrom((Record) other);
                } else {
                    super.鷭(other);
                    return this;
                }
            }

            @Override
            public final aUX.u9ded ˮ͈(com.a.a.If$1 input, u105 extensionRegistry) throws IOException {
                return parsePartialFrom(input, extensionRegistry);
            }

            @Override
            public final aUX Ȋ() {
                Record partialMessage = buildPartialRecord();
                if (!partialMessage.鷭()) {
                    throw 鷭((u106) partialMessage);
                }
                return partialMessage;
            }

            @Override
            public final com.a.a.u9ded ē() {
                return Record.getDefaultInstance();
            }

            @Override
            public final com.a.a.u9ded.u9ded_2 櫯(com.a.a.If$1 input, u105 extensionRegistry) throws IOException {
                return parsePartialFrom(input, extensionRegistry);
            }

            @Override
            public final com.a.a.u9ded.u9ded_2 ˮ͈() {
                return new RecordBuilder().mergeFrom(buildPartialRecord());
            }

            @Override
            public final Object clone() throws CloneNotSupportedException {
                return new RecordBuilder().mergeFrom(buildPartialRecord());
            }
        }
    }

    /**
     * Envelope for one entry: a timestamp offset plus one of several payload messages.
     */
    public static final class EntryData
            extends u106 implements AUX {
        private static final EntryData defaultInstance;

        static {
            defaultInstance = new EntryData(true);
            defaultInstance.timestampOffset_ = 0;
        }

        private final u112 unknownFields;
        private int bitField0_;
        private int timestampOffset_;
        // Field number of the payload currently set, 0 when none is set.
        private int entryDataCase_ = 0;
        private aUX entryData_;
        private byte memoizedIsInitialized = -1;
        private int memoizedSize = -1;

        private EntryData(EntryDataBuilder builder) {
            super(builder);
            this.unknownFields = builder.ȃ();
        }

        private EntryData(boolean noInit) {
            this.unknownFields = u112.ˮ͈();
        }

        public static EntryData getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public final u112 ȃ() {
            return this.unknownFields;
        }

        private EntryData(
                com.a.a.If$1 inputStream,
                u105 extensionRegistry)
                throws u107 {
            this.timestampOffset_ = 0;

            u112.u9ded unknownFieldsBuilder =
                    u112.櫯();
            try {
                boolean done = false;
                while (!done) {
                    int tag = inputStream.鷭();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            if (!鷭(inputStream, unknownFieldsBuilder,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        case 8: {
                            bitField0_ |= 0x00000001;
                            timestampOffset_ = inputStream.ć();
                            break;
                        }
                        case 18: {
                            SurveyResponse.Builder subBuilder = null;
                            if (entryDataCase_ == 2) {
                                SurveyResponse previous = ((SurveyResponse) entryData_);
                                subBuilder = SurveyResponse.newBuilder(previous);
                            }
                            entryData_ = inputStream.鷭(SurveyResponse.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom((SurveyResponse) entryData_);
                                entryData_ = subBuilder.buildPartial();
                            }
                            entryDataCase_ = 2;
                            break;
                        }
                        case 26: {
                            ActivityTotals.Builder subBuilder = null;
                            if (entryDataCase_ == 3) {
                                ActivityTotals previous = ((ActivityTotals) entryData_);
                                subBuilder = ActivityTotals.newBuilder(previous);
                            }
                            entryData_ = inputStream.鷭(ActivityTotals.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom((ActivityTotals) entryData_);
                                entryData_ = subBuilder.buildPartial();
                            }
                            entryDataCase_ = 3;
                            break;
                        }
                        case 34: {
                            TimeZoneChange.Builder subBuilder = null;
                            if (entryDataCase_ == 4) {
                                TimeZoneChange previous = ((TimeZoneChange) entryData_);
                                subBuilder = TimeZoneChange.newBuilder(previous);
                            }
                            entryData_ = inputStream.鷭(TimeZoneChange.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom((TimeZoneChange) entryData_);
                                entryData_ = subBuilder.buildPartial();
                            }
                            entryDataCase_ = 4;
                            break;
                        }
                        case 42: {
                            JournalResponse.Builder subBuilder = null;
                            if (entryDataCase_ == 5) {
                                JournalResponse previous = ((JournalResponse) entryData_);
                                subBuilder = JournalResponse.newBuilder(previous);
                            }
                            entryData_ = inputStream.鷭(JournalResponse.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom((JournalResponse) entryData_);
                                entryData_ = subBuilder.buildPartial();
                            }
                            entryDataCase_ = 5;
                            break;
                        }
                        case 50: {
                            HeartRateData.Builder subBuilder = null;
                            if (entryDataCase_ == 6) {
                                HeartRateData previous = ((HeartRateData) entryData_);
                                subBuilder = HeartRateData.newBuilder(previous);
                            }
                            entryData_ = inputStream.鷭(HeartRateData.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom((HeartRateData) entryData_);
                                entryData_ = subBuilder.buildPartial();
                            }
                            entryDataCase_ = 6;
                            break;
                        }
                        case 58: {
                            SleepStateMessage.Builder subBuilder = null;
                            if (entryDataCase_ == 7) {
                                SleepStateMessage previous = ((SleepStateMessage) entryData_);
                                subBuilder = SleepStateMessage.newBuilder(previous);
                            }
                            entryData_ = inputStream.鷭(SleepStateMessage.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom((SleepStateMessage) entryData_);
                                entryData_ = subBuilder.buildPartial();
                            }
                            entryDataCase_ = 7;
                            break;
                        }
                        case 66: {
                            Plan.Builder subBuilder = null;
                            if (entryDataCase_ == 8) {
                                Plan previous = ((Plan) entryData_);
                                subBuilder = Plan.newBuilder(previous);
                            }
                            entryData_ = inputStream.鷭(Plan.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom((Plan) entryData_);
                                entryData_ = subBuilder.buildPartial();
                            }
                            entryDataCase_ = 8;
                            break;
                        }
                        case 74: {
                            AudioChunk.AudioChunkBuilder subBuilder = null;
                            if (entryDataCase_ == 9) {
                                AudioChunk previous = ((AudioChunk) entryData_);
                                subBuilder = AudioChunk.newBuilder(previous);
                            }
                            entryData_ = inputStream.鷭(AudioChunk.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom((AudioChunk) entryData_);
                                entryData_ = subBuilder.buildPartial();
                            }
                            entryDataCase_ = 9;
                            break;
                        }
                    }
                }
            } catch (u107 e) {
                throw e.鷭(this);
            } catch (IOException e) {
                throw new u107(
                        e.getMessage()).鷭(this);
            } finally {
                this.unknownFields = unknownFieldsBuilder.櫯();
                ঽ্();
            }
        }

        @Override
        protected final u106.u2eeu348 Ą() {
            return entryDataAccessorTable
                    .鷭(EntryData.class, EntryDataBuilder.class);
        }

        @Override
        public final com.a.a.u6aef a_() {
            return PARSER;
        }

        public final EntryDataCase getEntryDataCase() {
            return EntryDataCase.forNumber(this.entryDataCase_);
        }

        public final boolean hasTimestampOffset() {
            return ((this.bitField0_ & 0x00000001) == 0x00000001);
        }

        public final int getTimestampOffset() {
            return timestampOffset_;
        }

        public final boolean hasActivity() {
            return entryDataCase_ == 3;
        }

        public final ActivityTotals getActivity() {
            if (this.entryDataCase_ == 3) {
                return ((ActivityTotals) this.entryData_);
            }
            return ActivityTotals.getDefaultInstance();
        }

        public final TimeZoneChange getTimeChange() {
            if (this.entryDataCase_ == 4) {
                return ((TimeZoneChange) this.entryData_);
            }
            return TimeZoneChange.getDefaultInstance();
        }

        public final JournalResponse getJournal() {
            if (this.entryDataCase_ == 5) {
                return ((JournalResponse) this.entryData_);
            }
            return JournalResponse.getDefaultInstance();
        }

        public final HeartRateData getHrData() {
            if (this.entryDataCase_ == 6) {
                return ((HeartRateData) this.entryData_);
            }
            return HeartRateData.getDefaultInstance();
        }

        public final SleepStateMessage getSleep() {
            if (this.entryDataCase_ == 7) {
                return ((SleepStateMessage) this.entryData_);
            }
            return SleepStateMessage.getDefaultInstance();
        }

        public final SurveyResponse getSurveyResponse() {
            if (this.entryDataCase_ == 2) {
                return ((SurveyResponse) this.entryData_);
            }
            return SurveyResponse.getDefaultInstance();
        }

        public final Plan getFitGoal() {
            if (this.entryDataCase_ == 8) {
                return ((Plan) this.entryData_);
            }
            return Plan.getDefaultInstance();
        }

        public final boolean hasAccelRaw() {
            return entryDataCase_ == 9;
        }

        public final AudioChunk getAccelRaw() {
            if (this.entryDataCase_ == 9) {
                return ((AudioChunk) this.entryData_);
            }
            return AudioChunk.getDefaultInstance();
        }

        @Override
        public final boolean 鷭() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            // Only the fit-goal payload is checked for initialization.
            if (entryDataCase_ == 8 && !getFitGoal().鷭()) {
                memoizedIsInitialized = 0;
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public final com.a.a.u9ded.u9ded_2 đ() {
            return EntryDataBuilder.newBuilder();
        }

        @Override
        public final aUX.u9ded Ē() {
            return EntryDataBuilder.newBuilder().mergeFrom(this);
        }

        @Override
        public final com.a.a.u9ded ē() {
            return defaultInstance;
        }

        public static final class EntryDataBuilder
                extends u106.u9ded
                implements AUX {
            private int entryDataCase = 0;
            private u106 entryData;
            private int bitField0_;
            private int timestampOffset_;

            private EntryDataBuilder() {
            }

            private static EntryDataBuilder newBuilder() {
                return new EntryDataBuilder();
            }

            @Override
            public final com.a.a.IF.u9ded ą() {
                return entryDataDescriptor;
            }

            @Override
            protected final u106.u2eeu348 Ą() {
                return entryDataAccessorTable
                        .鷭(EntryData.class, EntryDataBuilder.class);
            }

            private EntryData buildPartial() {
                EntryData result = new EntryData(this);
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if ((from_bitField0_ & 0x00000001) == 0x00000001) {
                    to_bitField0_ |= 0x00000001;
                }
                result.timestampOffset_ = timestampOffset_;
                if (entryDataCase == 3) {
                    result.entryData_ = entryData;
                }
                if (entryDataCase == 4) {
                    result.entryData_ = entryData;
                }
                if (entryDataCase == 5) {
                    result.entryData_ = entryData;
                }
                if (entryDataCase == 6) {
                    result.entryData_ = entryData;
                }
                if (entryDataCase == 7) {
                    result.entryData_ = entryData;
                }
                if (entryDataCase == 2) {
                    result.entryData_ = entryData;
                }
                if (entryDataCase == 8) {
                    result.entryData_ = entryData;
                }
                if (entryDataCase == 9) {
                    result.entryData_ = entryData;
                }
                result.bitField0_ = to_bitField0_;
                result.entryDataCase_ = entryDataCase;
                return result;
            }

            public final EntryDataBuilder mergeFrom(
                    EntryData other) {
                if (other == EntryData.getDefaultInstance())
                    return this;
                if (other.hasTimestampOffset()) {
                    int value = other.getTimestampOffset();
                    EntryDataBuilder builder = this;
                    builder.bitField0_ |= 0x00000001;
                    builder.timestampOffset_ = value;
                }
                switch (other.getEntryDataCase()) {
                    case ACTIVITY: {
                        ActivityTotals value = other.getActivity();
                        EntryDataBuilder builder = this;
                        if (builder.entryDataCase == 3
                                && builder.entryData != ActivityTotals.getDefaultInstance()) {
                            builder.entryData =
                                    ActivityTotals.newBuilder((ActivityTotals) builder.entryData)
                                            .mergeFrom(value).buildPartial();
                        } else {
                            builder.entryData = value;
                        }

                        builder.entryDataCase = 3;
                        break;
                    }
                    case TIME_CHANGE: {
                        TimeZoneChange value = other.getTimeChange();
                        EntryDataBuilder builder = this;
                        if (builder.entryDataCase == 4
                                && builder.entryData != TimeZoneChange.getDefaultInstance()) {
                            builder.entryData =
                                    TimeZoneChange.newBuilder((TimeZoneChange) builder.entryData)
                                            .mergeFrom(value).buildPartial();
                        } else {
                            builder.entryData = value;
                        }

                        builder.entryDataCase = 4;
                        break;
                    }
                    case JOURNAL: {
                        JournalResponse  value = other.getJournal();
                        EntryDataBuilder builder = this;
                        if (builder.entryDataCase == 5
                                && builder.entryData != JournalResponse.getDefaultInstance()) {
                            builder.entryData =
                                    JournalResponse.newBuilder((JournalResponse) builder.entryData)
                                           .mergeFrom(value).buildPartial();
                        } else {
                            builder.entryData = value;
                        }
                        builder.entryDataCase = 5;
                        break;
                    }
                    case HR_DATA: {
                        HeartRateData value = other.getHrData();
                        EntryDataBuilder builder = this;
                        if (builder.entryDataCase == 6
                                && builder.entryData != HeartRateData.getDefaultInstance()) {
                            builder.entryData = HeartRateData.newBuilder((HeartRateData) builder.entryData).mergeFrom(value).buildPartial();
                        } else {
                            builder.entryData = value;
                        }
                        builder.entryDataCase = 6;
                        break;
                    }
                    case SLEEP: {
                        SleepStateMessage value = other.getSleep();
                        EntryDataBuilder builder = this;
                        if (builder.entryDataCase == 7
                                && builder.entryData != SleepStateMessage.getDefaultInstance()) {
                            builder.entryData =
                                    SleepStateMessage.newBuilder((SleepStateMessage) builder.entryData)
                                            .mergeFrom(value).buildPartial();
                        } else {
                            builder.entryData = value;
                        }

                        builder.entryDataCase = 7;
                        break;
                    }
                    case SURVEY_RESPONSE: {
                        SurveyResponse value = other.getSurveyResponse();
                        EntryDataBuilder builder = this;
                        if (builder.entryDataCase == 2
                                && builder.entryData != SurveyResponse.getDefaultInstance()) {
                            builder.entryData =
                                    SurveyResponse.newBuilder((SurveyResponse) builder.entryData)
                                            .mergeFrom(value).buildPartial();
                        } else {
                            builder.entryData = value;
                        }

                        builder.entryDataCase = 2;
                        break;
                    }
                    case FIT_GOAL: {
                        Plan plan = other.getFitGoal();
                        EntryDataBuilder builder = this;
                        if (builder.entryDataCase == 8
                                && builder.entryData != Plan.getDefaultInstance()) {
                            builder.entryData = Plan.newBuilder((Plan) builder.entryData).mergeFrom(plan).buildPartial();
                        } else {
                            builder.entryData = plan;
                        }

                        builder.entryDataCase = 8;
                        break;
                    }
                    case ACCEL_RAW: {
                        AudioChunk audioChunk = other.getAccelRaw();
                        EntryDataBuilder builder = this;
                        if (builder.entryDataCase == 9
                                && builder.entryData != AudioChunk.getDefaultInstance()) {
                            builder.entryData = AudioChunk.newBuilder((AudioChunk) builder.entryData).mergeFrom(audioChunk).buildPartial();
                        } else {
                            builder.entryData = audioChunk;
                        }
                        builder.entryDataCase = 9;
                        break;
                    }
                    default:
                        break;
                }
                this.ˮ͈(other.ȃ());
                return this;
            }

            @Override
            public final boolean 鷭() {
                if (entryDataCase == 8 && !((Plan) entryData).鷭()) {
                    return false;
                }
                return true;
            }

            private EntryDataBuilder parsePartialFrom(com.a.a.If$1 input,
                                                      u105 extensionRegistry) throws IOException {
                EntryData parsedMessage = null;
                try {
                    parsedMessage = (EntryData) EntryData.PARSER.鷭(input, extensionRegistry);
                } catch (u107 e) {
                    parsedMessage = (EntryData) e.鷭();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        this.mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            @Override
            public final u106.u9ded ć() {
                return new EntryDataBuilder().mergeFrom(buildPartial());
            }

            @Override
            public final com.a.a.u9ded.u9ded_2 鷭(com.a.a.If$1 input,
                                                  u105 extensionRegistry)
                    throws IOException {
                return parsePartialFrom(input, extensionRegistry);
            }

            @Override
            public final com.a.a.u9ded.u9ded_2 鷭(u20a other) {
                if (other instanceof EntryData) {
                    return mergeFrom((EntryData) other);
                } else {
                    super.鷭(other);
                    return this;
                }
            }

            @Override
            public final com.a.a.u9ded.u9ded_2 櫯() {
                return new EntryDataBuilder().mergeFrom(buildPartial());
            }

            @Override
            public final com.a.a.u9ded ˮ͍() {
                return buildPartial();
            }

            @Override
            public final com.a.a.u9ded 岱() {
                EntryData result = buildPartial();
                if (!result.鷭()) {
                    throw 鷭((u106) result);
                }
                return result;
            }

            @Override
            public final com.a.a.u9ded.u9ded_2 櫯(u20a other) {
                if (other instanceof EntryData) {
                    return mergeFrom((EntryData) other);
                } else {
                    super.鷭(other);
                    return this;
                }
            }

            @Override
            public final aUX.u9ded ˮ͈(com.a.a.If$1 input,
                                      u105 extensionRegistry)
                    throws IOException {
                return parsePartialFrom(input, extensionRegistry);
            }

            @Override
            public final aUX Ȋ() {
                EntryData result = buildPartial();
                if (!result.鷭()) {
                    throw 鷭((u106) result);
                }
                return result;
            }

            @Override
            public final com.a.a.u9ded ē() {
                return EntryData.getDefaultInstance();
            }

            @Override
            public final com.a.a.u9ded.u9ded_2 櫯(com.a.a.If$1 input,
                                                  u105 extensionRegistry)
                    throws IOException {
                return parsePartialFrom(input, extensionRegistry);
            }

            @Override
            public final com.a.a.u9ded.u9ded_2 ˮ͈() {
                return new EntryDataBuilder().mergeFrom(buildPartial());
            }

            @Override
            public final Object clone() throws CloneNotSupportedException {
                return new EntryDataBuilder().mergeFrom(buildPartial());
            }
        }

        public enum EntryDataCase
                implements aUx.u9ded {

            ACTIVITY(3),
            TIME_CHANGE(4),
            JOURNAL(5),
            HR_DATA(6),
            SLEEP(7),
            SURVEY_RESPONSE(2),
            FIT_GOAL(8),
            ACCEL_RAW(9),
            ENTRYDATA_NOT_SET(0);
            private int value = 0;

            EntryDataCase(int value) {
                this.value = value;
            }

            public static EntryDataCase forNumber(int value) {
                switch (value) {
                    case 0:
                        return ENTRYDATA_NOT_SET;
                    case 2:
                        return SURVEY_RESPONSE;
                    case 3:
                        return ACTIVITY;
                    case 4:
                        return TIME_CHANGE;
                    case 5:
                        return JOURNAL;
                    case 6:
                        return HR_DATA;
                    case 7:
                        return SLEEP;
                    case 8:
                        return FIT_GOAL;
                    case 9:
                        return ACCEL_RAW;
                    default:
                        throw new IllegalArgumentException(
                                "Value is undefined for this oneof enum.");
                }
            }

            @Override
            public final int 鷭() {
                return value;
            }
        }

        public static com.a.a.u6aef PARSER =
                new com.a.a.u6aef() {
                    @Override
                    public final aUX 鷭(
                            com.a.a.If$1 input,
                            u105 extensionRegistry)
                            throws u107 {
                        return new EntryData(input, extensionRegistry);
                    }
                };
    }

    private static final com.a.a.IF.u9ded entryDataDescriptor;
    private static u106.u2eeu348 entryDataAccessorTable;
    private static final com.a.a.IF.u9ded recordDescriptor;
    private static u106.u2eeu348 recordAccessorTable;
    private static com.a.a.IF.u203 fileDescriptor;

    // Builds the file descriptor and the field accessor tables of both message types.
    static {
        String[] descriptorData = {
                "",
                "",
                ""
        };
        com.a.a.iF assigner =
                new com.a.a.iF() {
                    @Override
                    public final aux 鷭(
                            com.a.a.IF.u203 root) {
                        fileDescriptor = root;
                        return null;
                    }
                };
        com.a.a.IF.u203
                .鷭(descriptorData, new com.a.a.IF.u203[]{
                        ActivityTotalsProto.getDescriptor(),
                        TimeZoneChangeProto.getDescriptor(),
                        JournalProto.getDescriptor(),
                        HeartRateDataProto.getDescriptor(),
                        SleepStateProto.getDescriptor(),
                        SurveyResponseProto.getDescriptor(),
                        TrainingProto.getDescriptor(),
                        AudioChunkProto.getDescriptor()}, assigner);
        entryDataDescriptor = (com.a.a.IF.u9ded) fileDescriptor.Ć().get(0);
        entryDataAccessorTable = new u106.u2eeu348(
                entryDataDescriptor, new String[]{"TimestampOffset", "Activity",
                "TimeChange", "Journal", "HrData", "Sleep", "SurveyResponse", "", "AccelRaw", "EntryData"});
        recordDescriptor = (com.a.a.IF.u9ded) fileDescriptor.Ć().get(1);
        recordAccessorTable = new u106.u2eeu348(recordDescriptor, new String[]{
                "DeviceId", "MajorFwVersion",
                "MinorFwVersion", "UserId", "VendorId", "ManufacturerId",
                "TimestampBase", "SequenceNumber", "Entry"});

        ActivityTotalsProto.getDescriptor();
        TimeZoneChangeProto.getDescriptor();
        JournalProto.getDescriptor();
        HeartRateDataProto.getDescriptor();
        SleepStateProto.getDescriptor();
        SurveyResponseProto.getDescriptor();
        TrainingProto.getDescriptor();
        AudioChunkProto.getDescriptor();
    }
}
