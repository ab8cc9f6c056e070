/*
 * Defines a protocol-buffer message, Plan, with one enum field (Type, of Focus) and three int
 * fields (Steps, Target, Minutes), along with its builder and its parser. The static block
 * resolves the file descriptor, takes its first message type and builds the field accessor table
 * that both Plan and Builder use for reflective access. Wire bytes flow from a CodedInputStream
 * through PARSER into Plan's parsing constructor, which records each field it reads in a bit mask.
 * Builder.mergeFrom copies only the fields whose bits are set, and build rejects a result that
 * lacks Type, Steps or Target.
 */
package com.b.a.entries;

import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Internal;
import com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.UnknownFieldSet;
import com.google.protobuf.Message;

import java.io.IOException;

public final class TrainingProto {

    /**
     * Message descriptor for Plan, taken as the first message type of the file;
     * Builder.getDescriptorForType returns it.
     */
    private static final Descriptors.Descriptor descriptor;
    private static GeneratedMessage.FieldAccessorTable internalAccessorTable;
    /**
     * Set inside the assigner callback while the file is being built, so it is non-null by the
     * time the message descriptor is read from it.
     */
    private static Descriptors.FileDescriptor fileDescriptor;

    static {
        // Builds the file descriptor from the embedded serialized descriptor data, with no
        // dependency files, and then hands the built root to the callback.
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(
                new String[]{
                        ""
                },
                new Descriptors.FileDescriptor[]{},
                new InternalDescriptorAssigner() {
                    @Override
                    public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
                        // The root is stored here so that the next statement after the build call
                        // can read its message types; returning null means no extension registry
                        // is supplied.
                        fileDescriptor = root;
                        return null;
                    }
                }
        );
        // Works only because the callback above has already run; index 0 selects the first message
        // type declared in the file.
        descriptor = fileDescriptor.getMessageTypes().get(0);
        // Maps each listed name to its generated has/get methods for reflection; the names follow
        // the order of the fields in the descriptor.
        internalAccessorTable = new GeneratedMessage.FieldAccessorTable(
                descriptor,
                new String[]{"Type", "Steps", "Target", "Minutes",});
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return fileDescriptor;
    }

    /**
     * Values of the Type field, whose wire numbers run from 0 to 2.
     */
    public enum Focus implements Internal.EnumLite {
        /**
         * <code>FREQUENCY = 0;</code>
         */
        FREQUENCY(0, 0),
        /**
         * <code>INTENSITY = 1;</code>
         */
        INTENSITY(1, 1),
        /**
         * <code>TENACITY = 2;</code>
         */
        TENACITY(2, 2);

        /**
         * value is the number written on the wire, and index is the constant's position; the two
         * are equal for every constant here.
         */
        private final int value;
        private final int index;

        static {
            new Object() {};
            values();
        }

        public final int getNumber() {
            return value;
        }

        /**
         * Maps a wire number back to a constant, returning null for any other number (forNumber(5)
         * is null, for example); the parser relies on that null to detect unrecognised numbers.
         */
        public static Focus forNumber(int value) {
            switch (value) {
                case 0:
                    return FREQUENCY;
                case 1:
                    return INTENSITY;
                case 2:
                    return TENACITY;
                default:
                    return null;
            }
        }

        /**
         * Arguments come in the order index, then value.
         */
        private Focus(int index, int value) {
            this.index = index;
            this.value = value;
        }
    }

    /**
     * 计划
     */
    public static final class Plan extends GeneratedMessage implements MessageOrBuilder {
        /**
         * Takes the builder's unknown fields; the field values and presence bits are copied
         * afterwards by buildPartial.
         */
        private Plan(Builder builder) {
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }

        /**
         * Creates an empty message with an empty unknown-field set; the static block at the end of
         * Plan fills in the defaults.
         */
        private Plan(boolean noInit) {
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        private static final Plan defaultInstance;

        public static Plan getDefaultInstance() {
            return defaultInstance;
        }

        public Plan getDefaultInstanceForType() {
            return defaultInstance;
        }

        /**
         * Holds wire fields that this message does not recognise, kept so they are not lost.
         */
        private final UnknownFieldSet unknownFields;

        public final UnknownFieldSet
        getUnknownFields() {
            return this.unknownFields;
        }

        /**
         * Resets every field to its default, then reads tags until readTag returns 0 or
         * parseUnknownField asks to stop. A tag is the field number shifted left three bits, OR'd
         * with the wire type, so 8, 16, 24 and 32 are fields 1 to 4 encoded as varints.
         */
        private Plan(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            type_ = Focus.FREQUENCY;
            steps_ = 0;
            target_ = 0;
            minutes_ = 0;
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
                            // Any tag other than the four known ones is stored in unknownFields; a
                            // false return, such as at an end-group tag, ends the loop.
                            if (!parseUnknownField(input, unknownFields,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        case 8: {
                            int rawValue = input.readInt32();
                            Focus value = Focus.forNumber(rawValue);
                            if (value == null) {
                                // unrecognised enum numbers are kept as unknown fields
                                unknownFields.mergeVarintField(1, rawValue);
                            } else {
                                // The presence bit is set only for a known number, so a raw value
                                // of 7 leaves hasType false and Type at FREQUENCY.
                                bitField0_ |= 0x00000001;
                                type_ = value;
                            }
                            break;
                        }
                        case 16: {
                            // Each known field sets its own bit, which lets hasSteps tell an
                            // explicit 0 on the wire apart from an absent field.
                            bitField0_ |= 0x00000002;
                            steps_ = input.readInt32();
                            break;
                        }
                        case 24: {
                            bitField0_ |= 0x00000004;
                            target_ = input.readInt32();
                            break;
                        }
                        case 32: {
                            bitField0_ |= 0x00000008;
                            minutes_ = input.readInt32();
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Attaching the partly parsed message lets Builder.mergeFrom keep the fields that
                // were read before the error.
                throw e.setUnfinishedMessage(this);
            } catch (java.io.IOException e) {
                // Other I/O failures are wrapped in the protocol-buffer exception type, again
                // carrying the partial message.
                throw new InvalidProtocolBufferException(
                        e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Runs on both success and failure, so the collected unknown fields are frozen
                // into the message either way.
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        /**
         * Binds the shared accessor table to the Plan and Builder classes on first use.
         */
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return TrainingProto.internalAccessorTable
                    .ensureFieldAccessorsInitialized(
                            Plan.class, Builder.class);
        }

        /**
         * Every parse path goes through the private parsing constructor; parsePartialFrom does not
         * check the required fields.
         */
        public static AbstractParser<Plan> PARSER =
                new AbstractParser<Plan>() {
                    @Override
                    public Plan parsePartialFrom(
                            CodedInputStream input,
                            ExtensionRegistryLite extensionRegistry)
                            throws InvalidProtocolBufferException {
                        return new Plan(input, extensionRegistry);
                    }
                };

        @Override
        public AbstractParser<Plan> getParserForType() {
            return PARSER;
        }

        /**
         * Presence bits: 0x1 for Type, 0x2 for Steps, 0x4 for Target and 0x8 for Minutes.
         */
        private int bitField0_;
        private Focus type_;

        public boolean hasType() {
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }

        public Focus getType() {
            return type_;
        }

        private int steps_;

        public boolean hasSteps() {
            return ((bitField0_ & 0x00000002) == 0x00000002);
        }

        public int getSteps() {
            return steps_;
        }

        private int target_;

        public boolean hasTarget() {
            return ((bitField0_ & 0x00000004) == 0x00000004);
        }

        public int getTarget() {
            return target_;
        }

        private int minutes_;

        public boolean hasMinutes() {
            return ((bitField0_ & 0x00000008) == 0x00000008);
        }

        public int getMinutes() {
            return minutes_;
        }

        /**
         * Cached result of isInitialized: -1 means not yet computed, 0 means false and 1 means
         * true.
         */
        private byte memoizedIsInitialized = -1;

        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            // Type, Steps and Target are required, while Minutes is never checked.
            if (!hasType()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasSteps()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasTarget()) {
                memoizedIsInitialized = 0;
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }

        private int memoizedSize = -1;

        public Builder newBuilderForType() {
            return Builder.create();
        }

        @Override
        protected final Message.Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
            return newBuilderForType();
        }

        /**
         * Copies only the fields whose presence bits are set in the prototype.
         */
        public static Builder newBuilder(Plan prototype) {
            return Builder.create().mergeFrom(prototype);
        }

        public Builder toBuilder() {
            return newBuilder(this);
        }

        /**
         * 计划
         */
        public static final class Builder extends GeneratedMessage.Builder implements MessageOrBuilder {
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return TrainingProto.internalAccessorTable
                        .ensureFieldAccessorsInitialized(
                                Plan.class, Builder.class);
            }

            private Builder() {
            }

            private static Builder create() {
                return new Builder();
            }

            /**
             * Goes through buildPartial, so cloning a builder that lacks required fields does not
             * throw.
             */
            public Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            public Descriptors.Descriptor
            getDescriptorForType() {
                return TrainingProto.descriptor;
            }

            public Plan getDefaultInstanceForType() {
                return Plan.getDefaultInstance();
            }

            /**
             * Throws when Type, Steps or Target is unset, for example on a builder where only
             * Minutes has been set.
             */
            public Plan build() {
                Plan result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Copies all four values regardless of presence, but transfers only the bits that are
             * set, so unset fields carry the builder's defaults (FREQUENCY and 0) with their
             * has-methods returning false.
             */
            public Plan buildPartial() {
                Plan result = new Plan(this);
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                    to_bitField0_ |= 0x00000001;
                }
                result.type_ = type_;
                if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                    to_bitField0_ |= 0x00000002;
                }
                result.steps_ = steps_;
                if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
                    to_bitField0_ |= 0x00000004;
                }
                result.target_ = target_;
                if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
                    to_bitField0_ |= 0x00000008;
                }
                result.minutes_ = minutes_;
                result.bitField0_ = to_bitField0_;
                return result;
            }

            /**
             * Another Plan takes the typed path below; any other message type falls back to the
             * superclass's generic merge.
             */
            public Builder mergeFrom(Message other) {
                if (other instanceof Plan) {
                    return mergeFrom((Plan) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(Plan other) {
                // An identity check: merging the default instance changes nothing because it has
                // no presence bits set.
                if (other == Plan.getDefaultInstance()) return this;
                // Only present fields overwrite the builder. Merging {Steps=5} into a builder
                // holding Steps=3 and Target=9 gives Steps 5 and Target 9.
                if (other.hasType()) {
                    Focus value = other.getType();
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 0x00000001;
                    type_ = value;
                }
                if (other.hasSteps()) {
                    int value = other.getSteps();
                    bitField0_ |= 0x00000002;
                    steps_ = value;
                }
                if (other.hasTarget()) {
                    int value = other.getTarget();
                    bitField0_ |= 0x00000004;
                    target_ = value;
                }
                if (other.hasMinutes()) {
                    int value = other.getMinutes();
                    bitField0_ |= 0x00000008;
                    minutes_ = value;
                }
                // Unknown fields are merged with the builder's own rather than replacing them.
                this.mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            /**
             * Not memoized, unlike Plan's version; it checks the same three required bits.
             */
            public final boolean isInitialized() {
                if ((bitField0_ & 0x00000001) != 0x00000001) {
                    return false;
                }
                if ((bitField0_ & 0x00000002) != 0x00000002) {
                    return false;
                }
                if ((bitField0_ & 0x00000004) != 0x00000004) {
                    return false;
                }
                return true;
            }

            /**
             * Parses a whole Plan and then merges it in. If parsing fails, the finally block still
             * merges the partial message before the exception propagates, so the fields read so
             * far remain in the builder.
             */
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                Plan parsedMessage = null;
                try {
                    parsedMessage = (Plan) Plan.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (Plan) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            private int bitField0_;

            /**
             * Matches the default used by the parser and by the default instance.
             */
            private Focus type_ = Focus.FREQUENCY;

            private int steps_;

            private int target_;

            private int minutes_;
        }

        static {
            // The default instance's presence mask stays 0, so every has-method returns false on
            // it while its getters return FREQUENCY and 0.
            defaultInstance = new Plan(true);
            defaultInstance.type_ = Focus.FREQUENCY;
            defaultInstance.steps_ = 0;
            defaultInstance.target_ = 0;
            defaultInstance.minutes_ = 0;
        }
    }
}
