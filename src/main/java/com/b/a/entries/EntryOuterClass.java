/*
 * Defines two protocol buffer message types on the full GeneratedMessage runtime: Record, which
 * carries device, firmware and id header fields and a repeated list of EntryData, and EntryData,
 * which carries a timestamp offset and at most one of eight payload messages. Each type parses
 * itself in a private stream constructor reached through its PARSER, records which fields are
 * present in bit masks, and has a nested builder that copies values into a new Record or
 * EntryData. Record parsing hands each nested entry to EntryData.PARSER with the same extension
 * registry. The static block at the bottom runs when the outer class loads and builds the
 * descriptors and accessor tables that both types' reflective methods read.
 */
package com.b.a.entries;

import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Internal;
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

/**
 * Container for both message types and for the static descriptor fields that their accessor-table
 * methods read.
 */
public final class EntryOuterClass {

    /**
     * Record message: device and firmware header fields plus a list of entries.
     */
    public static final class Record extends GeneratedMessage
            implements MessageOrBuilder {
        /**
         * Shared empty Record returned by getDefaultInstance. Both mergeFrom and
         * getDefaultInstanceForType use it, and mergeFrom compares against it by identity to skip
         * merging a message that has nothing set.
         */
        private static final Record defaultInstance;

        static {
            // The noInit constructor sets only unknownFields, so initFields has to follow; without
            // it deviceId and entry would stay null instead of ByteString.EMPTY and an empty list.
            defaultInstance = new Record(true);
            defaultInstance.initFields();
        }

        private final UnknownFieldSet unknownFields;
        /**
         * Presence mask: 0x01 deviceId, 0x02 majorFwVersion, 0x04 minorFwVersion, 0x08 userId,
         * 0x10 vendorId, 0x20 manufacturerId, 0x40 timestampBase, 0x80 sequenceNumber. A clear bit
         * means the matching getter returns the initFields default.
         */
        private int bitField0;
        private ByteString deviceId;
        private int majorFwVersion;
        private int minorFwVersion;
        private int userId;
        private int vendorId;
        private int manufacturerId;
        private int timestampBase;
        private int sequenceNumber;
        /**
         * Unmodifiable once construction finishes, and an empty list rather than null when no
         * entries arrive.
         */
        private List<EntryData> entry;
        /**
         * Cache for isInitialized: -1 not yet computed, 0 false, 1 true. Caching works because no
         * shown method changes a Record's fields after it has been constructed.
         */
        private byte memoizedIsInitialized = -1;
        private int memoizedSize = -1;
        /**
         * Every Record parse runs through this parser, which calls the stream constructor.
         * parseFrom, getParserForType and RecordBuilder.parsePartialFrom all use it.
         */
        public static Parser PARSER = new AbstractParser() {
            @Override
            public final MessageLite parsePartialFrom(CodedInputStream input, ExtensionRegistryLite configuration) throws InvalidProtocolBufferException {
                // Returns a Record even when required fields are missing; the partial name means
                // no isInitialized check happens at this step.
                return new Record(input, configuration);
            }
        };

        /**
         * Leaves the field values at Java defaults. buildPartial assigns every field and the
         * presence mask right after calling this constructor.
         */
        private Record(RecordBuilder builder) {
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }

        /**
         * Used only for the default instance; the argument is ignored and the static block fills
         * the fields through initFields.
         */
        private Record(boolean noInit) {
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        public static Record getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        /**
         * Reads tags until the end of input (tag 0) or until parseUnknownField rejects an
         * end-group tag. Fields may arrive in any order. When a scalar tag repeats, the later
         * value overwrites the earlier one, and each tag 50 appends one more entry.
         */
        private Record(CodedInputStream inputStream, ExtensionRegistryLite configuration) throws InvalidProtocolBufferException {
            // Local flag 0x100 marks that entry has been replaced by a fresh ArrayList during this
            // parse. It keeps the first tag 50 from adding to the immutable empty list set by
            // initFields.
            int mutable_bitField0_ = 0;
            // Defaults are set before the loop so any field absent from the stream reads as empty
            // bytes, zero or an empty list.
            initFields();
            UnknownFieldSet.Builder builder =
                    UnknownFieldSet.newBuilder();

            try {
                boolean done = false;
                while (!done) {
                    // tag = (field number << 3) | wire type
                    int tag = inputStream.readTag();

                    // Example: tag 26 is (3 << 3) | 2, field 3 with the length-delimited wire
                    // type, read as the deviceId bytes. Tag 8 is (1 << 3) | 0, field 1 as a
                    // varint. Tag 50 is (6 << 3) | 2, one nested entry.
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            // Unrecognized tags are kept in the unknown-field builder and stay
                            // available through getUnknownFields. A false return signals an
                            // end-group tag and ends the loop.
                            if (!parseUnknownField(inputStream, builder, configuration,
                                    tag)) {
                                done = true;
                            }
                            break;
                        }
                        case 8: {
                            // Presence bits do not follow field numbers: field 1 sets 0x02 while
                            // field 3 (deviceId) sets 0x01. The has-methods below read the same
                            // layout.
                            this.bitField0 |= 0x00000002;
                            this.majorFwVersion = inputStream.readInt32();
                            break;
                        }
                        case 16: {
                            this.bitField0 |= 0x00000004;
                            this.minorFwVersion = inputStream.readInt32();
                            break;
                        }
                        case 26: {
                            this.bitField0 |= 0x00000001;
                            this.deviceId = inputStream.readBytes();
                            break;
                        }
                        case 32: {
                            this.bitField0 |= 0x00000010;
                            // Field 4 fills vendorId with bit 0x10, and field 5 fills userId with
                            // bit 0x08, so field order and bit order are swapped here as well.
                            this.vendorId = inputStream.readInt32();
                            break;
                        }
                        case 40: {
                            this.bitField0 |= 0x00000008;
                            this.userId = inputStream.readInt32();
                            break;
                        }
                        case 50: {
                            // Only the first entry creates the ArrayList; later entries append to
                            // the same list.
                            if ((mutable_bitField0_ & 0x00000100) != 0x00000100) {
                                this.entry = new ArrayList<EntryData>();
                                mutable_bitField0_ |= 0x00000100;
                            }
                            // Each nested entry is parsed by EntryData.PARSER with the same
                            // registry. A failure inside it comes out as
                            // InvalidProtocolBufferException and reaches the catch below.
                            this.entry.add((EntryData) inputStream.readMessage(EntryData.PARSER,
                                    configuration));
                            break;
                        }
                        case 56: {
                            this.bitField0 |= 0x00000020;
                            // readUInt32 stores an unsigned 32-bit value in a signed int, so a
                            // wire value of 4294967295 reads back as -1. Callers that need the
                            // full range widen it with Integer.toUnsignedLong. The same holds for
                            // timestampBase and sequenceNumber.
                            this.manufacturerId = inputStream.readUInt32();
                            break;
                        }
                        case 64: {
                            this.bitField0 |= 0x00000040;
                            this.timestampBase = inputStream.readUInt32();
                            break;
                        }
                        case 72: {
                            this.bitField0 |= 0x00000080;
                            this.sequenceNumber = inputStream.readUInt32();
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
                // Attaches this partly filled Record to the exception so a caller can recover the
                // fields read before the error, as RecordBuilder.parsePartialFrom does. When the
                // failure happened inside a nested entry, this replaces that entry's unfinished
                // message with the Record.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                // Plain I/O failures are rewrapped, so callers of this constructor only need to
                // handle InvalidProtocolBufferException.
                throw new InvalidProtocolBufferException(
                        e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Runs on success and on failure. Even an unfinished Record handed out through the
                // exception therefore holds an unmodifiable entry list and the unknown fields
                // collected so far.
                if ((mutable_bitField0_ & 0x00000100) == 0x00000100) {
                    this.entry = Collections.unmodifiableList(this.entry);
                }
                this.unknownFields = builder.build();
                makeExtensionsImmutable();
            }
        }

        /**
         * Delegates to PARSER. AbstractParser.parseFrom also checks isInitialized on the result,
         * so a record without deviceId, or with an uninitialized entry, is rejected with
         * InvalidProtocolBufferException.
         */
        public static Record parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return (Record) PARSER.parseFrom(data);
        }

        @Override
        protected final GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            // The table itself is built in the outer static block. ensureFieldAccessorsInitialized
            // binds it to the getters and has-methods of Record and RecordBuilder on first
            // reflective use.
            return recordAccessorTable.ensureFieldAccessorsInitialized(Record.class, RecordBuilder.class);
        }

        @Override
        public final Parser getParserForType() {
            return PARSER;
        }

        public final boolean hasDeviceId() {
            // Presence comes only from bitField0. getDeviceId still returns ByteString.EMPTY when
            // this is false, so an empty value and an absent value can only be told apart here.
            return ((this.bitField0 & 0x00000001) == 0x00000001);
        }

        public final ByteString getDeviceId() {
            return this.deviceId;
        }

        public final boolean hasMajorFwVersion() {
            return ((this.bitField0 & 0x00000002) == 0x00000002);
        }

        public final int getMajorFwVersion() {
            // Returns 0 when the field was never set; use hasMajorFwVersion to tell that apart
            // from an explicit 0. The other int getters follow the same rule.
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
            // Returns the internal list itself. After parsing or building it is unmodifiable, so
            // callers cannot add to it.
            return this.entry;
        }

        private void initFields() {
            // Every field gets its default: empty bytes, zeros, and the immutable empty list. The
            // parser replaces that list before it adds any entries.
            this.deviceId = ByteString.EMPTY;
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
        public final boolean isInitialized() {
            // Only deviceId is required at this level, and every entry must also report itself
            // initialized. Example: a record with deviceId and three entries whose second entry is
            // uninitialized returns false after checking two entries, and the 0 result is cached
            // for later calls.
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            if (!hasDeviceId()) {
                this.memoizedIsInitialized = 0;
                return false;
            }
            for (int i = 0; i < this.entry.size(); i++) {
                if (!this.entry.get(i).isInitialized()) {
                    this.memoizedIsInitialized = 0;
                    return false;
                }
            }
            this.memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public final Message.Builder newBuilderForType() {
            return RecordBuilder.newBuilder();
        }

        @Override
        protected final Message.Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
            return newBuilderForType();
        }

        @Override
        public final Message.Builder toBuilder() {
            // Copies this record into a fresh builder through mergeFrom. The entry list is shared
            // at first, and the builder copies it only when more entries are merged in.
            return RecordBuilder.newBuilder().mergeFrom(this);
        }

        @Override
        public final Message getDefaultInstanceForType() {
            return defaultInstance;
        }

        /**
         * Mutable counterpart of Record. Its presence mask uses the same bits 0x01 to 0x80 and
         * adds 0x100 to mark that entry is a private mutable ArrayList owned by this builder.
         */
        public static final class RecordBuilder extends GeneratedMessage.Builder
                implements MessageOrBuilder {
            private int bitField0_;
            private ByteString deviceId = ByteString.EMPTY;
            private int majorFwVersion;
            private int minorFwVersion;
            private int userId;
            /**
             * Holds the value that Record exposes as vendorId; mergeFrom fills it from getVendorId
             * and buildPartial copies it back into Record.vendorId.
             */
            private int vendorVersion;
            private int manufacturerId;
            private int timestampBase;
            private int sequenceNumber;
            /**
             * Starts as the immutable empty list. mergeFrom either adopts another message's list
             * or copies into a new ArrayList before adding to it.
             */
            private List<EntryData> entry =
                    Collections.emptyList();

            private RecordBuilder() {
            }

            private static RecordBuilder newBuilder() {
                return new RecordBuilder();
            }

            @Override
            public final Descriptors.Descriptor getDescriptorForType() {
                // recordDescriptor is set by the outer static block, so this returns null only if
                // that block did not complete.
                return recordDescriptor;
            }

            @Override
            protected final GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return recordAccessorTable.ensureFieldAccessorsInitialized(Record.class, RecordBuilder.class);
            }

            /**
             * Copies every value whether or not its bit is set, and rebuilds the Record mask from
             * bits 0x01 to 0x80 only, so the 0x100 list flag never reaches the Record. No
             * initialization check is made here; build adds it.
             */
            public final Record buildPartial() {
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
                // Wrapping the list and clearing 0x100 hands the list to the Record, and the
                // builder then has to copy it before any later addAll. Entries merged afterwards
                // therefore never show up in a Record that was already built.
                if ((this.bitField0_ & 0x00000100) == 0x00000100) {
                    this.entry = Collections.unmodifiableList(this.entry);
                    this.bitField0_ = (this.bitField0_ & ~0x00000100);
                }
                result.entry = this.entry;
                result.bitField0 = to_bitField0_;
                return result;
            }

            public final RecordBuilder mergeFrom(Record other) {
                // Scalar and bytes fields are overwritten only when other has them set. Entries
                // are appended, never replaced, and other's unknown fields are merged last. The
                // identity check returns early for the default instance because it has nothing
                // set.
                if (other == Record.getDefaultInstance()) return this;
                if (other.hasDeviceId()) {
                    ByteString value = other.getDeviceId();
                    // Rejects a null value before the presence bit is touched, so a throw leaves
                    // the deviceId state of the builder unchanged.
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
                // Example: with 2 entries here and 3 in other, the builder copies its 2 into an
                // ArrayList once, sets 0x100, then appends to reach 5. An empty builder instead
                // takes other's unmodifiable list and keeps 0x100 clear, so a later merge copies
                // the list before adding.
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
                // Unknown fields are combined with, not substituted for, those already held by the
                // builder.
                this.mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            @Override
            public final boolean isInitialized() {
                // Same rule as Record.isInitialized, but recomputed on every call because builder
                // state can change between calls.
                if ((this.bitField0_ & 0x00000001) != 0x00000001) {
                    return false;
                }
                for (int i = 0; i < entry.size(); i++) {
                    if (!entry.get(i).isInitialized()) {
                        return false;
                    }
                }
                return true;
            }

            /**
             * On a parse error the partially read Record is taken from the exception and merged in
             * the finally block before the error is rethrown. The builder therefore keeps every
             * field read up to the failure.
             */
            private RecordBuilder parsePartialFrom(CodedInputStream input,
                                                   ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                Record parsedMessage = null;
                try {
                    parsedMessage = (Record) Record.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (Record) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            @Override
            public final GeneratedMessage.Builder clone() {
                // The copy starts from a partial build of this builder, so it carries the same
                // values and presence bits. Both builders then share one unmodifiable entry list
                // until either one merges more entries, at which point that one copies it.
                return new RecordBuilder().mergeFrom(buildPartial());
            }

            @Override
            public final RecordBuilder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                // Parsed fields merge into the current state by the rules of mergeFrom(Record)
                // rather than replacing it.
                return parsePartialFrom(input, extensionRegistry);
            }

            @Override
            public final RecordBuilder mergeFrom(Message other) {
                // Records take the typed merge path; any other Message is passed to the superclass
                // merge.
                if (other instanceof Record) {
                    return this.mergeFrom((Record) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            @Override
            public final Message build() {
                // Throws UninitializedMessageException when deviceId was never set or any entry is
                // uninitialized. buildPartial skips this check.
                Record r = this.buildPartial();
                if (!r.isInitialized()) {
                    throw newUninitializedMessageException((GeneratedMessage) r);
                }
                return r;
            }

            @Override
            public final Message getDefaultInstanceForType() {
                return Record.getDefaultInstance();
            }
        }
    }

    /**
     * Envelope for one entry: a timestamp offset plus one of several payload messages.
     */
    public static final class EntryData
            extends GeneratedMessage implements MessageOrBuilder {
        /**
         * Shared empty EntryData with offset 0, no payload case and a null entryData_. mergeFrom
         * compares against it by identity to skip an empty merge.
         */
        private static final EntryData defaultInstance;

        static {
            defaultInstance = new EntryData(true);
            // The noInit constructor leaves entryDataCase_ at 0, so the default instance reports
            // ENTRYDATA_NOT_SET and every payload getter returns a default instance.
            defaultInstance.timestampOffset_ = 0;
        }

        private final UnknownFieldSet unknownFields;
        /**
         * Only bit 0x01 is used, marking that timestampOffset_ was set. Payload presence is
         * tracked by entryDataCase_ instead.
         */
        private int bitField0_;
        private int timestampOffset_;
        // Field number of the payload currently set, 0 when none is set.
        private int entryDataCase_ = 0;
        /**
         * Holds the single payload object, which each getter casts according to entryDataCase_. It
         * is null while no payload is set.
         */
        private MessageLite entryData_;
        private byte memoizedIsInitialized = -1;
        private int memoizedSize = -1;

        private EntryData(EntryDataBuilder builder) {
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }

        private EntryData(boolean noInit) {
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        public static EntryData getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        /**
         * Reads tags the same way Record's constructor does. Payload fields 2 to 9 share one slot:
         * a payload of a different field replaces the old one and changes the case, while a second
         * occurrence of the same field is merged into the first.
         */
        private EntryData(
                CodedInputStream inputStream,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            this.timestampOffset_ = 0;

            UnknownFieldSet.Builder unknownFieldsBuilder =
                    UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = inputStream.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            if (!parseUnknownField(inputStream, unknownFieldsBuilder,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        case 8: {
                            // Offset is a signed varint, so negative offsets are read as they were
                            // sent.
                            bitField0_ |= 0x00000001;
                            timestampOffset_ = inputStream.readInt32();
                            break;
                        }
                        case 18: {
                            SurveyResponse.Builder subBuilder = null;
                            // If the slot already holds a survey response, the new one is parsed
                            // and then merged over the old one through a builder. Example: two
                            // tag-18 chunks yield one merged SurveyResponse, while tag 18 followed
                            // by tag 26 leaves only the ActivityTotals.
                            if (entryDataCase_ == 2) {
                                SurveyResponse previous = ((SurveyResponse) entryData_);
                                subBuilder = SurveyResponse.newBuilder(previous);
                            }
                            entryData_ = inputStream.readMessage(SurveyResponse.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom((SurveyResponse) entryData_);
                                entryData_ = subBuilder.buildPartial();
                            }
                            // The case is set after the read, so when readMessage throws the slot
                            // keeps the previous case and payload in the unfinished message.
                            entryDataCase_ = 2;
                            break;
                        }
                        case 26: {
                            ActivityTotals.Builder subBuilder = null;
                            // Same merge-or-replace pattern for field 3; the cases that follow
                            // repeat it for fields 4 to 9, each with its own payload type and case
                            // number.
                            if (entryDataCase_ == 3) {
                                ActivityTotals previous = ((ActivityTotals) entryData_);
                                subBuilder = ActivityTotals.newBuilder(previous);
                            }
                            entryData_ = inputStream.readMessage(ActivityTotals.PARSER, extensionRegistry);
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
                            entryData_ = inputStream.readMessage(TimeZoneChange.PARSER, extensionRegistry);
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
                            entryData_ = inputStream.readMessage(JournalResponse.PARSER, extensionRegistry);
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
                            entryData_ = inputStream.readMessage(HeartRateData.PARSER, extensionRegistry);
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
                            entryData_ = inputStream.readMessage(SleepStateMessage.PARSER, extensionRegistry);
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
                            entryData_ = inputStream.readMessage(Plan.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom((Plan) entryData_);
                                entryData_ = subBuilder.buildPartial();
                            }
                            entryDataCase_ = 8;
                            break;
                        }
                        case 74: {
                            AudioChunk.AudioChunkBuilder subBuilder = null;
                            // Field 9 is parsed with AudioChunk.PARSER, merged through
                            // AudioChunkBuilder, and exposed through hasAccelRaw and getAccelRaw.
                            if (entryDataCase_ == 9) {
                                AudioChunk previous = ((AudioChunk) entryData_);
                                subBuilder = AudioChunk.newBuilder(previous);
                            }
                            entryData_ = inputStream.readMessage(AudioChunk.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom((AudioChunk) entryData_);
                                entryData_ = subBuilder.buildPartial();
                            }
                            entryDataCase_ = 9;
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // The partly parsed entry travels with the exception. When this entry was nested
                // in a Record, Record's constructor then replaces it with the partial Record.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(
                        e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Unknown fields are built on failure as well, so an unfinished entry still
                // reports what it collected.
                this.unknownFields = unknownFieldsBuilder.build();
                makeExtensionsImmutable();
            }
        }

        @Override
        protected final GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            return entryDataAccessorTable
                    .ensureFieldAccessorsInitialized(EntryData.class, EntryDataBuilder.class);
        }

        @Override
        public final Parser getParserForType() {
            return PARSER;
        }

        public final EntryDataCase getEntryDataCase() {
            // Maps the stored number to its enum constant. The shown code only ever stores 0 or 2
            // to 9 in entryDataCase_, so forNumber does not throw here.
            return EntryDataCase.forNumber(this.entryDataCase_);
        }

        public final boolean hasTimestampOffset() {
            return ((this.bitField0_ & 0x00000001) == 0x00000001);
        }

        public final int getTimestampOffset() {
            return timestampOffset_;
        }

        public final boolean hasActivity() {
            // Only the activity and accel-raw payloads have a has-method; for the others compare
            // getEntryDataCase.
            return entryDataCase_ == 3;
        }

        public final ActivityTotals getActivity() {
            // Payload getters never return null. When another payload or none is set, they return
            // the payload type's default instance, so check the case first to tell an empty
            // payload from an absent one.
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
        public final boolean isInitialized() {
            // The result is cached in memoizedIsInitialized with the same -1, 0 and 1 scheme as
            // Record, since an EntryData does not change after it is constructed.
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            // Only the fit-goal payload is checked for initialization.
            if (entryDataCase_ == 8 && !getFitGoal().isInitialized()) {
                memoizedIsInitialized = 0;
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public final Message.Builder newBuilderForType() {
            return EntryDataBuilder.newBuilder();
        }

        @Override
        protected final Message.Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
            return newBuilderForType();
        }

        @Override
        public final Message.Builder toBuilder() {
            // Copies offset, payload and unknown fields into a fresh builder through mergeFrom;
            // the payload object is shared, not copied.
            return EntryDataBuilder.newBuilder().mergeFrom(this);
        }

        @Override
        public final Message getDefaultInstanceForType() {
            return defaultInstance;
        }

        /**
         * Holds the offset with its presence bit and the current payload with its case number.
         * buildPartial copies them into a new EntryData, and mergeFrom decides whether a payload
         * is merged or replaced.
         */
        public static final class EntryDataBuilder
                extends GeneratedMessage.Builder
                implements MessageOrBuilder {
            private int entryDataCase = 0;
            private GeneratedMessage entryData;
            private int bitField0_;
            private int timestampOffset_;

            private EntryDataBuilder() {
            }

            private static EntryDataBuilder newBuilder() {
                return new EntryDataBuilder();
            }

            @Override
            public final Descriptors.Descriptor getDescriptorForType() {
                return entryDataDescriptor;
            }

            @Override
            protected final GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return entryDataAccessorTable
                        .ensureFieldAccessorsInitialized(EntryData.class, EntryDataBuilder.class);
            }

            /**
             * The payload reference is copied only for cases 2 to 9. With no case set, the
             * result's entryData_ stays null and its getters fall back to default instances. The
             * payload object is shared between builder and result.
             */
            public final EntryData buildPartial() {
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
                // The case is copied last and unconditionally, so the result's case always matches
                // the builder's, including 0.
                result.entryDataCase_ = entryDataCase;
                return result;
            }

            public final EntryDataBuilder mergeFrom(
                    EntryData other) {
                // Identity with the default instance means nothing is set, so the builder is
                // returned unchanged.
                if (other == EntryData.getDefaultInstance())
                    return this;
                if (other.hasTimestampOffset()) {
                    int value = other.getTimestampOffset();
                    EntryDataBuilder builder = this;
                    builder.bitField0_ |= 0x00000001;
                    builder.timestampOffset_ = value;
                }
                // Same-case payloads that are not the default instance are merged field by field;
                // any other combination replaces the payload and switches the case. Example: if
                // the builder holds SLEEP and other holds HR_DATA, entryData becomes other's
                // heart-rate message and entryDataCase becomes 6. If other has no payload, the
                // builder keeps its own.
                switch (other.getEntryDataCase()) {
                    case ACTIVITY: {
                        ActivityTotals value = other.getActivity();
                        EntryDataBuilder builder = this;
                        // Comparing by identity with the default instance skips building a merge
                        // copy when the current payload is the shared empty object.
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
                        // ENTRYDATA_NOT_SET lands here and leaves the builder's payload and case
                        // untouched.
                        break;
                }
                // Unknown fields are combined after the typed fields, matching Record's merge
                // order.
                this.mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            @Override
            public final boolean isInitialized() {
                // Mirrors EntryData.isInitialized without caching. The cast is reached only when
                // case 8 is set, when entryData holds a Plan.
                if (entryDataCase == 8 && !((Plan) entryData).isInitialized()) {
                    return false;
                }
                return true;
            }

            /**
             * On a parse error the unfinished EntryData is still merged before the exception
             * propagates, so fields read before the failure are kept.
             */
            private EntryDataBuilder parsePartialFrom(CodedInputStream input,
                                                      ExtensionRegistryLite extensionRegistry) throws IOException {
                EntryData parsedMessage = null;
                try {
                    parsedMessage = (EntryData) EntryData.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (EntryData) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        this.mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            @Override
            public final GeneratedMessage.Builder clone() {
                // The copy starts from a partial build, so it holds the same offset, payload
                // reference and case as this builder.
                return new EntryDataBuilder().mergeFrom(buildPartial());
            }

            @Override
            public final EntryDataBuilder mergeFrom(CodedInputStream input,
                                                  ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                // Merges the parsed fields into the current state by the rules of
                // mergeFrom(EntryData).
                return parsePartialFrom(input, extensionRegistry);
            }

            @Override
            public final EntryDataBuilder mergeFrom(Message other) {
                // Entries take the typed merge path; any other Message is passed to the superclass
                // merge.
                if (other instanceof EntryData) {
                    return mergeFrom((EntryData) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            @Override
            public final Message build() {
                // Fails only when a fit-goal payload is not initialized; every other payload, and
                // a missing offset, passes.
                EntryData result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException((GeneratedMessage) result);
                }
                return result;
            }

            @Override
            public final Message getDefaultInstanceForType() {
                return EntryData.getDefaultInstance();
            }
        }

        /**
         * Declaration order differs from the numbers, so lookups go through forNumber's switch
         * rather than ordinal, and getNumber returns the field number. Number 1 is absent because
         * field 1 is the timestamp offset, which sits outside the payload slot.
         */
        public enum EntryDataCase
                implements Internal.EnumLite {

            ACTIVITY(3),
            TIME_CHANGE(4),
            JOURNAL(5),
            HR_DATA(6),
            SLEEP(7),
            SURVEY_RESPONSE(2),
            FIT_GOAL(8),
            ACCEL_RAW(9),
            ENTRYDATA_NOT_SET(0);
            /**
             * Set once by the constructor to the field number that each constant stands for.
             */
            private int value = 0;

            EntryDataCase(int value) {
                this.value = value;
            }

            public static EntryDataCase forNumber(int value) {
                // Example: forNumber(6) returns HR_DATA, and forNumber(1) or forNumber(10) throws
                // IllegalArgumentException.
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
            public final int getNumber() {
                return value;
            }
        }

        /**
         * Used by Record's parser for every nested entry and by EntryDataBuilder.parsePartialFrom;
         * each call constructs a new EntryData from the stream.
         */
        public static Parser PARSER =
                new AbstractParser() {
                    @Override
                    public final MessageLite parsePartialFrom(
                            CodedInputStream input,
                            ExtensionRegistryLite extensionRegistry)
                            throws InvalidProtocolBufferException {
                        return new EntryData(input, extensionRegistry);
                    }
                };
    }

    /**
     * Set by the static block below. Both message classes and their builders read their descriptor
     * and accessor table from these fields.
     */
    private static final Descriptors.Descriptor entryDataDescriptor;
    private static GeneratedMessage.FieldAccessorTable entryDataAccessorTable;
    private static final Descriptors.Descriptor recordDescriptor;
    private static GeneratedMessage.FieldAccessorTable recordAccessorTable;
    private static Descriptors.FileDescriptor fileDescriptor;

    // Builds the file descriptor and the field accessor tables of both message types.
    static {
        String[] descriptorData = {
                "",
                "",
                ""
        };
        // The callback receives the built file descriptor and stores it in fileDescriptor before
        // the lines below read it. Returning null means no extension registry is supplied.
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
                new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
                    @Override
                    public final ExtensionRegistry assignDescriptors(
                            Descriptors.FileDescriptor root) {
                        fileDescriptor = root;
                        return null;
                    }
                };
        // The dependency descriptors are passed so that EntryData's message-typed fields can
        // resolve to the payload types defined with them.
        Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[]{
                        ActivityTotalsProto.getDescriptor(),
                        TimeZoneChangeProto.getDescriptor(),
                        JournalProto.getDescriptor(),
                        HeartRateDataProto.getDescriptor(),
                        SleepStateProto.getDescriptor(),
                        SurveyResponseProto.getDescriptor(),
                        TrainingProto.getDescriptor(),
                        AudioChunkProto.getDescriptor()}, assigner);
        // Message type index 0 is taken as EntryData and index 1 as Record, so this order has to
        // match the order of messages in the descriptor data.
        entryDataDescriptor = (Descriptors.Descriptor) fileDescriptor.getMessageTypes().get(0);
        // Names follow descriptor field order. FieldAccessorTable uses each name to find the
        // matching get and has methods, and the last name covers the payload oneof.
        entryDataAccessorTable = new GeneratedMessage.FieldAccessorTable(
                entryDataDescriptor, new String[]{"TimestampOffset", "Activity",
                "TimeChange", "Journal", "HrData", "Sleep", "SurveyResponse", "", "AccelRaw", "EntryData"});
        recordDescriptor = (Descriptors.Descriptor) fileDescriptor.getMessageTypes().get(1);
        // Same scheme for Record: eight singular fields, then the repeated Entry, whose reflective
        // access goes through the list methods.
        recordAccessorTable = new GeneratedMessage.FieldAccessorTable(recordDescriptor, new String[]{
                "DeviceId", "MajorFwVersion",
                "MinorFwVersion", "UserId", "VendorId", "ManufacturerId",
                "TimestampBase", "SequenceNumber", "Entry"});

        // Calling a static method on each dependency class triggers that class's static
        // initialization if it has not already happened.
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
