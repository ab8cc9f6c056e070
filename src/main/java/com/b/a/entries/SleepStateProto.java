/*
 * Decodes protocol buffer wire data into an immutable SleepStateMessage with one optional enum
 * field that maps small integers to SleepState constants. The parsing constructor reads field 1 as
 * a varint and converts it with SleepState.forNumber. Numbers outside 0 to 4 are kept as unknown
 * field 1 instead of being rejected; the state then stays SLEEP_START with its presence bit clear.
 * Builder takes in parsed messages through PARSER and mergeFrom, and buildPartial copies state and
 * presence into a new message. The static block at the end fills the descriptor and accessor table
 * that the message and Builder both read.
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
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Parser;

import java.io.IOException;

public final class SleepStateProto {

    /**
     * Assigned once in the static block with the single property name State; bound to the message
     * and Builder classes on first use.
     */
    private static GeneratedMessage.FieldAccessorTable fieldAccessorTable;
    /**
     * The first message type of fileDescriptor; Builder.getDescriptorForType returns it.
     */
    private static final Descriptors.Descriptor descriptor;
    /**
     * Assigned from inside the assigner callback during static initialization, which is why it
     * cannot be final.
     */
    private static Descriptors.FileDescriptor fileDescriptor;

    public static Descriptors.FileDescriptor getDescriptor() {
        return fileDescriptor;
    }

    /**
     * Holds one state value, a presence bit and the unknown fields, including any state numbers
     * that had no matching constant.
     */
    public static final class SleepStateMessage extends GeneratedMessage implements MessageOrBuilder {
        /**
         * Takes only the builder's unknown fields; buildPartial writes state and the presence bit
         * afterwards.
         */
        private SleepStateMessage(Builder builder) {
            super(builder);
            unknownFields = builder.getUnknownFields();
        }

        /**
         * Used only by the static block for the default instance; the flag is ignored.
         */
        private SleepStateMessage(boolean m) {
            unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        /**
         * Shared empty message; Builder.mergeFrom returns early when handed this exact instance.
         */
        private static final SleepStateMessage defaultInstance;

        public static SleepStateMessage getDefaultInstance() {
            return defaultInstance;
        }

        private final UnknownFieldSet unknownFields;

        @Override
        public final UnknownFieldSet
        getUnknownFields() {
            return unknownFields;
        }

        /**
         * Same tag loop as other messages of this kind, but only tag 8 (field 1, varint) is
         * recognized. For example, the input 08 03 sets state to SLEEP_RESTLESS and bit 0x1. The
         * input 08 07 has no matching constant, so 7 goes into unknown fields and hasState stays
         * false.
         */
        private SleepStateMessage(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Default used when field 1 is absent or holds an unmapped number.
            state = SleepState.SLEEP_START;
            // Published in the finally block, so a failed parse still keeps the unknown fields
            // read so far, including unmapped state numbers.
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
                            if (!parseUnknownField(input, unknownFields,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        // field 1 as varint; numbers without a state are kept as unknown fields
                        case 8: {
                            // Read as int32, so a negative number on the wire also falls through
                            // forNumber into the unknown-field branch.
                            int rawValue = input.readInt32();
                            SleepState value = SleepState.forNumber(rawValue);
                            if (value == null) {
                                // Stored as a varint under field number 1, so the unmapped number
                                // stays readable through getUnknownFields.
                                unknownFields.mergeVarintField(1, rawValue);
                            } else {
                                // The bit is set only for a recognized number; SLEEP_START read
                                // from the wire still sets it, which tells it apart from the
                                // default.
                                bitField0_ |= 0x00000001;
                                state = value;
                            }
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Attaches the partial message so Builder.parsePartialFrom can merge what was read
                // before the error.
                throw e.setUnfinishedMessage(this);
            } catch (java.io.IOException e) {
                // Other I/O failures are rewrapped into the protocol buffer exception carrying the
                // unfinished message.
                throw new InvalidProtocolBufferException(
                        e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Runs on both paths, so unknownFields is assigned even when an exception escapes.
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        @Override
        protected final GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
            return SleepStateProto.fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            SleepStateMessage.class, Builder.class);
        }

        /**
         * Each parse builds a fresh message through the parsing constructor;
         * Builder.parsePartialFrom reads streams through it.
         */
        public static Parser
        PARSER = new AbstractParser() {
            @Override
            public final MessageLite
            parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new SleepStateMessage(input, extensionRegistry);
            }
        };

        @Override
        public final Parser
        getParserForType() {
            return PARSER;
        }

        /**
         * Only bit 0x1 is used; it records whether state was set.
         */
        private int bitField0_;
        private SleepState state;

        public final boolean hasState() {
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }

        public final SleepState getState() {
            return state;
        }

        /**
         * -1 unknown, 0 false, 1 true; cache for isInitialized.
         */
        private byte memoizedIsInitialized = -1;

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

        private int memoizedSize = -1;

        /**
         * Copies the prototype's state, if set, and its unknown fields into a fresh builder.
         */
        public static Builder newBuilder(SleepStateMessage prototype) {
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
         * Mutable counterpart holding its own state and presence bit; in this class, values enter
         * it only through the mergeFrom overloads.
         */
        public static final class Builder extends GeneratedMessage.Builder implements MessageOrBuilder {
            private int bitField0_;

            /**
             * Matches the message default, so a fresh builder builds a message with state
             * SLEEP_START and hasState false.
             */
            private SleepState state = SleepState.SLEEP_START;

            @Override
            protected final GeneratedMessage.FieldAccessorTable
            internalGetFieldAccessorTable() {
                return SleepStateProto.fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                SleepStateMessage.class, Builder.class);
            }

            Builder() {
            }

            @Override
            public final Descriptors.Descriptor getDescriptorForType() {
                return SleepStateProto.descriptor;
            }

            /**
             * state is copied even when unset, so the result reads SLEEP_START or the builder's
             * last value with hasState false, and only a set bit carries over.
             */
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

            /**
             * Overwrites state only when other has it set, then merges other's unknown fields,
             * which can carry unmapped state numbers across.
             */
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
                mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            /**
             * The finally block merges any partial message before an exception propagates, so a
             * failed parse can still change this builder.
             */
            private Builder
            parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                SleepStateMessage parsedMessage = null;
                try {
                    parsedMessage = (SleepStateMessage) SleepStateMessage.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (SleepStateMessage) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Snapshots the current state through buildPartial into a new builder, so later merges
             * into either builder leave the other unchanged.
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
                if (other instanceof SleepStateMessage) {
                    return mergeFrom((SleepStateMessage) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * The message's isInitialized returns true in every case shown, so this returns the
             * same result as buildPartial.
             */
            @Override
            public final Message
            build() {
                SleepStateMessage result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException((GeneratedMessage) result);
                }
                return result;
            }

            @Override
            public final Message
            getDefaultInstanceForType() {
                return SleepStateMessage.getDefaultInstance();
            }

        }

        static {
            // No presence bit is set, so hasState is false on the default instance while getState
            // returns SLEEP_START.
            defaultInstance = new SleepStateMessage(true);
            defaultInstance.state = SleepState.SLEEP_START;
        }
    }

    /**
     * Each constant carries an index and a wire number, and the two are equal for all five
     * constants. getNumber returns the wire number, and forNumber maps it back for 0 to 4.
     */
    public enum SleepState
            implements Internal.EnumLite {
        SLEEP_START(0, 0),
        SLEEP_END(1, 1),
        SLEEP_AWAKE(2, 2),
        SLEEP_RESTLESS(3, 3),
        SLEEP_DEEP(4, 4),
        ;

        @Override
        public final int getNumber() {
            return value;
        }

        /**
         * Returns null for any other number rather than throwing, which lets the parser route such
         * values into unknown fields; for example forNumber(4) is SLEEP_DEEP and forNumber(5) is
         * null.
         */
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
        // The library builds the file descriptor and hands it back through the assigner callback.
        // descriptor and fieldAccessorTable are then derived from it, so the callback must store
        // root first.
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
        // The property name State is the one the library uses to look up getState and hasState.
        fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
                descriptor,
                new String[]{"State"});
    }
}
