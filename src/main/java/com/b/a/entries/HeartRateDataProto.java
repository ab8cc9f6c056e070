/*
 * Decodes protocol buffer wire data into an immutable HeartRateData message with three optional
 * fields: an int codebook id, an int count and a byte payload. HeartRateData.PARSER passes a
 * CodedInputStream to the private parsing constructor. That constructor reads tags until the input
 * ends and sets a presence bit for each field it sees. Builder.mergeFrom(CodedInputStream, ...)
 * runs that parser and copies the set fields into the builder's own state, and buildPartial copies
 * them back into a new message. The outer static block fills fileDescriptor, descriptor and
 * fieldAccessorTable, which the message and its Builder both read through
 * internalGetFieldAccessorTable and getDescriptorForType.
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

public final class HeartRateDataProto {

    /**
     * Assigned once in the static block with the three property names;
     * ensureFieldAccessorsInitialized binds it to the message and Builder classes lazily, on first
     * use.
     */
    private static GeneratedMessage.FieldAccessorTable fieldAccessorTable;
    /**
     * The first message type of fileDescriptor, taken in the static block;
     * Builder.getDescriptorForType returns it.
     */
    private static final Descriptors.Descriptor descriptor;
    /**
     * Assigned inside the descriptor assigner callback during static initialization rather than
     * directly, which is why it cannot be final.
     */
    private static Descriptors.FileDescriptor fileDescriptor;

    public static Descriptors.FileDescriptor getDescriptor() {
        return fileDescriptor;
    }

    /**
     * Holds the three field values, the bitField0_ presence bits and the unknown fields kept from
     * parsing or from the builder; no method shown here changes them after construction.
     */
    public static final class HeartRateData extends GeneratedMessage implements MessageOrBuilder {
        /**
         * Takes only the builder's unknown fields; buildPartial writes the field values and
         * presence bits onto the result afterwards.
         */
        private HeartRateData(Builder builder) {
            super(builder);
            unknownFields = builder.getUnknownFields();
        }

        /**
         * Used only by the static block to make the default instance; the flag is ignored, and
         * that block fills in the field values.
         */
        private HeartRateData(boolean noInit) {
            unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        /**
         * The shared empty message; Builder.mergeFrom returns early when handed this exact
         * instance, so merging it changes nothing.
         */
        private static final HeartRateData defaultInstance;

        public static HeartRateData getDefaultInstance() {
            return defaultInstance;
        }

        private final UnknownFieldSet unknownFields;

        @Override
        public final UnknownFieldSet
        getUnknownFields() {
            return unknownFields;
        }

        /**
         * Reads tag/value pairs until readTag returns 0 at end of input or parseUnknownField
         * signals an end-group tag. A tag is (field number << 3) | wire type, so 8 is field 1 as
         * varint, 16 is field 2 as varint and 26 (3 << 3 | 2) is field 3 length-delimited. A
         * repeated field keeps the last value read. Any other tag goes into unknown fields,
         * including a known field number with an unexpected wire type.
         */
        private HeartRateData(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // These match the default instance, so a field missing from the input reads as 0 or
            // empty and its presence bit stays clear.
            codebookId = 0;
            hrCount = 0;
            hrData = ByteString.EMPTY;
            // Collected locally and published in the finally block, so even a failed parse leaves
            // the partial message with the unknown fields read so far.
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            // parseUnknownField returns false on an end-group tag, which ends this
                            // message.
                            if (!parseUnknownField(input, unknownFields,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        // field 1 as varint
                        case 8: {
                            // hasCodebookId tests bit 0x1; it is set even for a value of 0, so an
                            // explicit zero on the wire differs from absence.
                            bitField0_ |= 0x00000001;
                            codebookId = input.readInt32();
                            break;
                        }
                        // field 2 as varint
                        case 16: {
                            bitField0_ |= 0x00000002;
                            hrCount = input.readInt32();
                            break;
                        }
                        // field 3 as length-delimited bytes
                        case 26: {
                            bitField0_ |= 0x00000004;
                            // readBytes takes a length-prefixed run; for example the bytes 1A 02
                            // AA BB give tag 26 and a two-byte payload AA BB.
                            hrData = input.readBytes();
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Attaches this partly filled object so Builder.parsePartialFrom can still merge
                // whatever was read before the error.
                throw e.setUnfinishedMessage(this);
            } catch (java.io.IOException e) {
                // Other I/O failures are rewrapped, so callers see one exception type that carries
                // the unfinished message.
                throw new InvalidProtocolBufferException(
                        e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Runs on success and on failure, so unknownFields is assigned even when an
                // exception escapes.
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        @Override
        protected final GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
            // The message and its Builder share the outer class's single table, bound to these two
            // classes on first use.
            return HeartRateDataProto.fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            HeartRateData.class, Builder.class);
        }

        /**
         * Each parse builds a fresh message through the parsing constructor;
         * Builder.parsePartialFrom reads streams through this parser.
         */
        public static Parser
        PARSER = new AbstractParser() {
            @Override
            public final MessageLite
            parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new HeartRateData(input, extensionRegistry);
            }
        };

        @Override
        public final Parser
        getParserForType() {
            return PARSER;
        }

        /**
         * Presence bits: 0x1 codebookId, 0x2 hrCount, 0x4 hrData; set by the parsing constructor
         * or copied by buildPartial.
         */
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

        private ByteString hrData;

        public final boolean hasHrData() {
            return ((bitField0_ & 0x00000004) == 0x00000004);
        }

        public final ByteString getHrData() {
            return hrData;
        }

        /**
         * -1 unknown, 0 false, 1 true; isInitialized caches its answer here.
         */
        private byte memoizedIsInitialized = -1;

        private int memoizedSize = -1;

        /**
         * The first call finds nothing to check, stores 1 and returns true; later calls return
         * true from the cache.
         */
        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Copies only the prototype's set fields and its unknown fields into a fresh builder.
         */
        public static Builder newBuilder(HeartRateData prototype) {
            return new Builder().mergeFrom(prototype);
        }

        @Override
        public final Message.Builder newBuilderForType() {
            return new Builder();
        }

        /**
         * The parent is ignored, so the returned builder reports no changes to an enclosing
         * builder.
         */
        @Override
        protected final Message.Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
            return newBuilderForType();
        }

        @Override
        public final Message.Builder toBuilder() {
            return new Builder().mergeFrom(this);
        }

        @Override
        public final Message getDefaultInstanceForType() {
            return defaultInstance;
        }

        /**
         * Mutable counterpart with its own copy of the three values and presence bits; in this
         * class, values enter it only through the mergeFrom overloads.
         */
        public static final class Builder extends GeneratedMessage.Builder implements MessageOrBuilder {
            private int bitField0_;

            private int codebookId;

            private int hrCount;

            /**
             * Starts empty to match the message default, so buildPartial on a fresh builder yields
             * values equal to the default instance.
             */
            private ByteString hrData = ByteString.EMPTY;

            @Override
            protected final GeneratedMessage.FieldAccessorTable
            internalGetFieldAccessorTable() {
                return HeartRateDataProto.fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                HeartRateData.class, Builder.class);
            }

            Builder() {
            }

            @Override
            public final Descriptors.Descriptor getDescriptorForType() {
                return HeartRateDataProto.descriptor;
            }

            /**
             * Copies all three values unconditionally but only the presence bits that are set, so
             * an unset field carries its default with its bit clear. For example, builder bits 0x5
             * give a message where hasCodebookId and hasHrData are true and hasHrCount is false.
             */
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

            /**
             * Only fields present in other overwrite this builder's values; absent fields keep
             * their current values and bits, and other's unknown fields are merged in.
             */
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
                    ByteString value = other.getHrData();
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 0x00000004;
                    hrData = value;
                }
                mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            /**
             * On a parse error, the finally block still merges whatever was read before the
             * failure, so the builder can end up partly updated when the exception propagates.
             */
            private Builder
            parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                HeartRateData parsedMessage = null;
                try {
                    parsedMessage = (HeartRateData) HeartRateData.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (HeartRateData) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Snapshots the current state through buildPartial and merges it into a new builder,
             * so later merges into either builder leave the other unchanged.
             */
            @Override
            public final GeneratedMessage.Builder
            clone() {
                return new Builder().mergeFrom(buildPartial());
            }

            @Override
            public final Builder
            mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                return parsePartialFrom(input, extensionRegistry);
            }

            /**
             * Messages of any other class fall back to the library's descriptor-driven merge.
             */
            @Override
            public final Builder
            mergeFrom(Message other) {
                if (other instanceof HeartRateData) {
                    return mergeFrom((HeartRateData) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * The message's isInitialized returns true in every case shown, so the check never
             * throws and build returns the same result as buildPartial.
             */
            @Override
            public final Message
            build() {
                HeartRateData result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException((GeneratedMessage) result);
                }
                return result;
            }

            @Override
            public final Message
            getDefaultInstanceForType() {
                return HeartRateData.getDefaultInstance();
            }

        }

        static {
            // The flag constructor leaves the fields unset, so the defaults are written here; no
            // presence bit is set, so every has-method returns false on this instance.
            defaultInstance = new HeartRateData(true);
            defaultInstance.codebookId = 0;
            defaultInstance.hrCount = 0;
            defaultInstance.hrData = ByteString.EMPTY;
        }
    }

    static {
        // The library builds the file descriptor and hands it back through the assigner callback.
        // The assigner must store root before the next two statements run, because they derive
        // descriptor and fieldAccessorTable from it.
        String[] descriptorData = {""};
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
                new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
                    @Override
                    public final
                    ExtensionRegistry
                    assignDescriptors(
                            Descriptors.FileDescriptor root) {
                        fileDescriptor = root;
                        // Returning null means no extension registry is filled for this file.
                        return null;
                    }
                };
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(
                descriptorData, new Descriptors.FileDescriptor[0], assigner);
        descriptor = (Descriptors.Descriptor) fileDescriptor.getMessageTypes().get(0);
        // Property names are in field-number order and name the accessors the library looks up;
        // for example, CodebookId pairs with getCodebookId and hasCodebookId.
        fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
                descriptor,
                new String[]{"CodebookId", "HrCount", "HrData"});
    }
}
