/*
 * Defines a protocol buffer message of fifteen optional int32 activity counters, with a parser and
 * a builder, on top of the protobuf library's GeneratedMessage support. A static initializer
 * builds the file descriptor once at class load; the message descriptor and field accessor table
 * taken from it are shared by the message class and the Builder. Parsing reads the stream tag by
 * tag, stores each value and sets a matching bit in bitField0 to record presence. The Builder
 * gathers values and presence bits through mergeFrom calls, and buildPartial or build copies them
 * into a new message instance.
 */
package com.b.a.entries;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;

public final class ActivityTotalsProto {
    /**
     * Set only by the assigner callback inside the static initializer, so it is non-null once
     * class initialization has finished.
     */
    private static Descriptors.FileDescriptor fileDescriptor;
    /**
     * Descriptor of the single message type, taken from fileDescriptor and returned by the
     * Builder's getDescriptorForType.
     */
    private static final Descriptors.Descriptor descriptor;
    /**
     * Maps the descriptor's fields to accessor methods; both classes reach it through
     * internalGetFieldAccessorTable.
     */
    private static GeneratedMessage.FieldAccessorTable fieldAccessorTable;

    public static Descriptors.FileDescriptor getDescriptor() {
        return fileDescriptor;
    }

    static {
        // The library passes the finished FileDescriptor to this callback; returning null means no
        // extensions are registered for this file.
        InternalDescriptorAssigner assigner = new InternalDescriptorAssigner() {
            @Override
            public final ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
                fileDescriptor = root;
                return null;
            }
        };
        // Builds the FileDescriptor from the serialized descriptor strings with no dependency
        // files. The callback runs within this call, so fileDescriptor is already set when the
        // next line reads it.
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(new String[]{""}, new Descriptors.FileDescriptor[]{}, assigner);
        // Takes the first message type declared in the file; moving this line above the build call
        // would read a null fileDescriptor.
        descriptor = (Descriptors.Descriptor) fileDescriptor.getMessageTypes().get(0);
        // The names pair up by index with the descriptor's fields, so their order must follow the
        // field numbers 1 to 15. Reflection on each name looks up accessors such as
        // getCumulativeTotalWalking, so renaming one of those methods breaks the descriptor-based
        // access.
        fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(descriptor, new String[]{"CumulativeTotalWalking", "CumulativeTotalRunning", "CumulativeActivityMinutes", "CumulativeTotalCalories", "CumulativeTotalDistance", "Walking", "Running", "ActivitySeconds", "Calories", "Distance", "Activities", "HeartRate", "Inclination", "Movement", "Steps"});
    }

    public static final class ActivityTotals extends GeneratedMessage implements MessageOrBuilder {
        /**
         * Shared empty instance: every value is 0, no presence bit is set and the unknown-field
         * set is empty. mergeFrom treats it as a no-op.
         */
        private static final ActivityTotals defaultInstance;
        /**
         * Fields read during parsing that this type does not define are kept here, so they are not
         * silently dropped.
         */
        private final UnknownFieldSet unknownFields;
        /**
         * Each parse creates a new message through the stream constructor; parsePartialFrom does
         * not check whether the result is initialized.
         */
        public static Parser PARSER = new AbstractParser() {
            @Override
            public final MessageLite parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new ActivityTotals(input, extensionRegistry);
            }
        };
        /**
         * Presence bits: field number n uses bit 1 << (n - 1), so field 1 uses 1 and field 15
         * (steps) uses 16384.
         */
        private int bitField0;
        private int cumulativeTotalWalking;
        private int cumulativeTotalRunning;
        private int cumulativeActivityMinutes;
        private int cumulativeTotalCalories;
        private int cumulativeTotalDistance;
        private int walking;
        private int running;
        private int activitySeconds;
        private int calories;
        private int distance;
        private int activities;
        private int heartRate;
        private int inclination;
        private int movement;
        private int steps;
        /**
         * Caches the isInitialized answer: -1 means not yet computed and 1 means initialized.
         */
        private byte memoizedIsInitialized = -1;
        private int memoizedSize = -1;

        static {
            defaultInstance = new ActivityTotals(true);
            defaultInstance.initFields();
        }

        /**
         * Takes only the unknown fields from the builder; buildPartial fills in the values and
         * presence bits after this constructor returns.
         */
        private ActivityTotals(Builder builder) {
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }

        /**
         * Used only for the default instance; the flag is ignored and the field values come from
         * initFields.
         */
        private ActivityTotals(boolean noInit) {
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        public static ActivityTotals getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        private ActivityTotals(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            // Zeroing first makes each field that is absent from the input read back as 0.
            initFields();
            UnknownFieldSet.Builder unknownFields2 = UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    // A tag is (field number << 3) | wire type. Every known case uses wire type 0
                    // (varint), so tag 8 is field 1 and tag 120 is field 15. If a tag repeats, the
                    // later value overwrites the earlier one and its bit stays set.
                    int tag = input.readTag();
                    switch (tag) {
                        // tag 0 marks the end of the input
                        case 0:
                            done = true;
                            break;
                        // readInt32 keeps the low 32 bits of the varint, so a negative value sent
                        // as a ten-byte varint comes back as the same negative int.
                        case 8:
                            this.bitField0 |= 1;
                            this.cumulativeTotalWalking = input.readInt32();
                            break;
                        case 16:
                            this.bitField0 |= 2;
                            this.cumulativeTotalRunning = input.readInt32();
                            break;
                        case 24:
                            this.bitField0 |= 4;
                            this.cumulativeActivityMinutes = input.readInt32();
                            break;
                        case 32:
                            this.bitField0 |= 8;
                            this.cumulativeTotalCalories = input.readInt32();
                            break;
                        case 40:
                            this.bitField0 |= 16;
                            this.cumulativeTotalDistance = input.readInt32();
                            break;
                        case 48:
                            this.bitField0 |= 32;
                            this.walking = input.readInt32();
                            break;
                        case 56:
                            this.bitField0 |= 64;
                            this.running = input.readInt32();
                            break;
                        case 64:
                            this.bitField0 |= 128;
                            this.activitySeconds = input.readInt32();
                            break;
                        case 72:
                            this.bitField0 |= 256;
                            this.calories = input.readInt32();
                            break;
                        case 80:
                            this.bitField0 |= 512;
                            this.distance = input.readInt32();
                            break;
                        case 88:
                            this.bitField0 |= 1024;
                            this.activities = input.readInt32();
                            break;
                        case 96:
                            this.bitField0 |= 2048;
                            this.heartRate = input.readInt32();
                            break;
                        case 104:
                            this.bitField0 |= 4096;
                            this.inclination = input.readInt32();
                            break;
                        case 112:
                            this.bitField0 |= 8192;
                            this.movement = input.readInt32();
                            break;
                        case 120:
                            this.bitField0 |= 16384;
                            this.steps = input.readInt32();
                            break;
                        // Any other tag, including a known field number sent with another wire
                        // type, goes to the unknown-field set. A false return, as for an end-group
                        // tag, ends the loop as if the input had ended.
                        default:
                            if (parseUnknownField(input, unknownFields2, extensionRegistry, tag)) {
                                break;
                            } else {
                                done = true;
                                break;
                            }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Attaches the fields read so far to the exception;
                // Builder.mergeFrom(CodedInputStream) merges that partial message before
                // rethrowing.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e2) {
                // Plain I/O failures are wrapped so callers only see
                // InvalidProtocolBufferException, still carrying the partial message.
                throw new InvalidProtocolBufferException(e2.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Runs on both success and failure, so a partial message attached to an exception
                // also carries the unknown fields read before the error.
                this.unknownFields = unknownFields2.build();
                makeExtensionsImmutable();
            }
        }

        @Override
        protected final GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            // The accessor table binds its reflective accessors on the first call; later calls
            // reuse them.
            return ActivityTotalsProto.fieldAccessorTable.ensureFieldAccessorsInitialized(ActivityTotals.class, Builder.class);
        }

        @Override
        public final Parser getParserForType() {
            return PARSER;
        }

        /**
         * Tests bit 1. For example, a stream with only tag 8 and value 5 leaves bitField0 at 1, so
         * this returns true and hasCumulativeTotalRunning returns false.
         */
        public final boolean hasCumulativeTotalWalking() {
            if ((this.bitField0 & 1) == 1) {
                return true;
            }
            return false;
        }

        /**
         * Returns 0 when the field was absent, so use hasCumulativeTotalWalking to tell 0 from
         * absent.
         */
        public final int getCumulativeTotalWalking() {
            return this.cumulativeTotalWalking;
        }

        public final boolean hasCumulativeTotalRunning() {
            if ((this.bitField0 & 2) == 2) {
                return true;
            }
            return false;
        }

        public final int getCumulativeTotalRunning() {
            return this.cumulativeTotalRunning;
        }

        public final boolean hasCumulativeActivityMinutes() {
            if ((this.bitField0 & 4) == 4) {
                return true;
            }
            return false;
        }

        public final int getCumulativeActivityMinutes() {
            return this.cumulativeActivityMinutes;
        }

        public final boolean hasCumulativeTotalCalories() {
            if ((this.bitField0 & 8) == 8) {
                return true;
            }
            return false;
        }

        public final int getCumulativeTotalCalories() {
            return this.cumulativeTotalCalories;
        }

        public final boolean hasCumulativeTotalDistance() {
            if ((this.bitField0 & 16) == 16) {
                return true;
            }
            return false;
        }

        public final int getCumulativeTotalDistance() {
            return this.cumulativeTotalDistance;
        }

        public final boolean hasWalking() {
            if ((this.bitField0 & 32) == 32) {
                return true;
            }
            return false;
        }

        public final int getWalking() {
            return this.walking;
        }

        public final boolean hasRunning() {
            if ((this.bitField0 & 64) == 64) {
                return true;
            }
            return false;
        }

        public final int getRunning() {
            return this.running;
        }

        public final boolean hasActivitySeconds() {
            if ((this.bitField0 & 128) == 128) {
                return true;
            }
            return false;
        }

        public final int getActivitySeconds() {
            return this.activitySeconds;
        }

        public final boolean hasCalories() {
            if ((this.bitField0 & 256) == 256) {
                return true;
            }
            return false;
        }

        public final int getCalories() {
            return this.calories;
        }

        public final boolean hasDistance() {
            if ((this.bitField0 & 512) == 512) {
                return true;
            }
            return false;
        }

        public final int getDistance() {
            return this.distance;
        }

        /**
         * Returns 0 when absent; presence is recorded in bit 1024 of bitField0, the bit that
         * Builder.mergeFrom checks.
         */
        public final int getActivities() {
            return this.activities;
        }

        public final int getHeartRate() {
            return this.heartRate;
        }

        public final int getInclination() {
            return this.inclination;
        }

        public final int getMovement() {
            return this.movement;
        }

        public final int getSteps() {
            return this.steps;
        }

        /**
         * Resets only the values, not bitField0; callers rely on bitField0 already being 0 on a
         * new instance.
         */
        private void initFields() {
            this.cumulativeTotalWalking = 0;
            this.cumulativeTotalRunning = 0;
            this.cumulativeActivityMinutes = 0;
            this.cumulativeTotalCalories = 0;
            this.cumulativeTotalDistance = 0;
            this.walking = 0;
            this.running = 0;
            this.activitySeconds = 0;
            this.calories = 0;
            this.distance = 0;
            this.activities = 0;
            this.heartRate = 0;
            this.inclination = 0;
            this.movement = 0;
            this.steps = 0;
        }

        /**
         * No field is required, so the first call stores 1 and every later call returns true from
         * the cache.
         */
        @Override
        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }
            this.memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Merging copies only the prototype's fields whose presence bits are set, plus its unknown
         * fields.
         */
        public static Builder newBuilder(ActivityTotals prototype) {
            return new Builder().mergeFrom(prototype);
        }

        @Override
        public final Builder newBuilderForType() {
            return new Builder();
        }

        /**
         * The parent is not used; the result is the same as the no-argument newBuilderForType.
         */
        @Override
        protected final Message.Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
            return newBuilderForType();
        }

        @Override
        public final Builder toBuilder() {
            return new Builder().mergeFrom(this);
        }

        @Override
        public final ActivityTotals getDefaultInstanceForType() {
            return defaultInstance;
        }

        /**
         * Keeps its own values and a bitField0 with the same bit layout as the message; a new
         * builder starts with all values 0 and no bits set.
         */
        public static final class Builder extends GeneratedMessage.Builder<Builder> implements MessageOrBuilder {
            private int activities;
            private int activitySeconds;
            private int bitField0;
            private int calories;
            private int cumulativeActivityMinutes;
            private int cumulativeTotalCalories;
            private int cumulativeTotalDistance;
            private int cumulativeTotalRunning;
            private int cumulativeTotalWalking;
            private int distance;
            private int heartRate;
            private int inclination;
            private int movement;
            private int running;
            private int steps;
            private int walking;

            @Override
            protected final GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return ActivityTotalsProto.fieldAccessorTable.ensureFieldAccessorsInitialized(ActivityTotals.class, Builder.class);
            }

            Builder() {
            }

            @Override
            public final Descriptors.Descriptor getDescriptorForType() {
                return ActivityTotalsProto.descriptor;
            }

            /**
             * Copies every value whether or not it is present, but copies only the set presence
             * bits. For example, from_bitField0 = 5 (bits 1 and 4) gives a result where
             * hasCumulativeTotalWalking and hasCumulativeActivityMinutes are true and
             * hasCumulativeTotalRunning is false.
             */
            public final ActivityTotals buildPartial() {
                ActivityTotals result = new ActivityTotals(this);
                int from_bitField0 = this.bitField0;
                int to_bitField0 = 0;
                if ((from_bitField0 & 1) == 1) {
                    // Plain assignment is enough here, because this is the first bit written into
                    // to_bitField0.
                    to_bitField0 = 0 | 1;
                }
                result.cumulativeTotalWalking = this.cumulativeTotalWalking;
                if ((from_bitField0 & 2) == 2) {
                    to_bitField0 |= 2;
                }
                result.cumulativeTotalRunning = this.cumulativeTotalRunning;
                if ((from_bitField0 & 4) == 4) {
                    to_bitField0 |= 4;
                }
                result.cumulativeActivityMinutes = this.cumulativeActivityMinutes;
                if ((from_bitField0 & 8) == 8) {
                    to_bitField0 |= 8;
                }
                result.cumulativeTotalCalories = this.cumulativeTotalCalories;
                if ((from_bitField0 & 16) == 16) {
                    to_bitField0 |= 16;
                }
                result.cumulativeTotalDistance = this.cumulativeTotalDistance;
                if ((from_bitField0 & 32) == 32) {
                    to_bitField0 |= 32;
                }
                result.walking = this.walking;
                if ((from_bitField0 & 64) == 64) {
                    to_bitField0 |= 64;
                }
                result.running = this.running;
                if ((from_bitField0 & 128) == 128) {
                    to_bitField0 |= 128;
                }
                result.activitySeconds = this.activitySeconds;
                if ((from_bitField0 & 256) == 256) {
                    to_bitField0 |= 256;
                }
                result.calories = this.calories;
                if ((from_bitField0 & 512) == 512) {
                    to_bitField0 |= 512;
                }
                result.distance = this.distance;
                if ((from_bitField0 & 1024) == 1024) {
                    to_bitField0 |= 1024;
                }
                result.activities = this.activities;
                if ((from_bitField0 & 2048) == 2048) {
                    to_bitField0 |= 2048;
                }
                result.heartRate = this.heartRate;
                if ((from_bitField0 & 4096) == 4096) {
                    to_bitField0 |= 4096;
                }
                result.inclination = this.inclination;
                if ((from_bitField0 & 8192) == 8192) {
                    to_bitField0 |= 8192;
                }
                result.movement = this.movement;
                if ((from_bitField0 & 16384) == 16384) {
                    to_bitField0 |= 16384;
                }
                result.steps = this.steps;
                // The bits are assigned last; until then the new message's bitField0 is still 0.
                result.bitField0 = to_bitField0;
                return result;
            }

            /**
             * Only fields present in other overwrite this builder's values; fields absent in other
             * keep the builder's current values and bits. With other holding only walking = 3,
             * just walking and bit 32 change.
             */
            public final Builder mergeFrom(ActivityTotals other) {
                // Identity check: the default instance has no presence bits set, so merging it
                // would change nothing.
                if (other == ActivityTotals.getDefaultInstance()) {
                    return this;
                }
                if (other.hasCumulativeTotalWalking()) {
                    int value = other.getCumulativeTotalWalking();
                    this.bitField0 |= 1;
                    this.cumulativeTotalWalking = value;
                }
                if (other.hasCumulativeTotalRunning()) {
                    int value = other.getCumulativeTotalRunning();
                    this.bitField0 |= 2;
                    this.cumulativeTotalRunning = value;
                }
                if (other.hasCumulativeActivityMinutes()) {
                    int value = other.getCumulativeActivityMinutes();
                    this.bitField0 |= 4;
                    this.cumulativeActivityMinutes = value;
                }
                if (other.hasCumulativeTotalCalories()) {
                    int value = other.getCumulativeTotalCalories();
                    this.bitField0 |= 8;
                    this.cumulativeTotalCalories = value;
                }
                if (other.hasCumulativeTotalDistance()) {
                    int value = other.getCumulativeTotalDistance();
                    this.bitField0 |= 16;
                    this.cumulativeTotalDistance = value;
                }
                if (other.hasWalking()) {
                    int value = other.getWalking();
                    this.bitField0 |= 32;
                    this.walking = value;
                }
                if (other.hasRunning()) {
                    int value = other.getRunning();
                    this.bitField0 |= 64;
                    this.running = value;
                }
                if (other.hasActivitySeconds()) {
                    int value = other.getActivitySeconds();
                    this.bitField0 |= 128;
                    this.activitySeconds = value;
                }
                if (other.hasCalories()) {
                    int value = other.getCalories();
                    this.bitField0 |= 256;
                    this.calories = value;
                }
                if (other.hasDistance()) {
                    int value = other.getDistance();
                    this.bitField0 |= 512;
                    this.distance = value;
                }
                // For fields 11 to 15 the bit is read straight from other.bitField0; the effect is
                // the same as the has-method checks above.
                if ((other.bitField0 & 1024) == 1024) {
                    this.bitField0 |= 1024;
                    this.activities = other.getActivities();
                }
                if ((other.bitField0 & 2048) == 2048) {
                    this.bitField0 |= 2048;
                    this.heartRate = other.getHeartRate();
                }
                if ((other.bitField0 & 4096) == 4096) {
                    this.bitField0 |= 4096;
                    this.inclination = other.getInclination();
                }
                if ((other.bitField0 & 8192) == 8192) {
                    this.bitField0 |= 8192;
                    this.movement = other.getMovement();
                }
                if ((other.bitField0 & 16384) == 16384) {
                    this.bitField0 |= 16384;
                    this.steps = other.getSteps();
                }
                // Unknown fields from other are merged into the builder's unknown-field set, not
                // replaced.
                mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            /**
             * Parses a whole message and then merges it into this builder. The finally block runs
             * before the method returns, so the merge also happens on success.
             */
            @Override
            public final Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                ActivityTotals parsedMessage = null;
                try {
                    parsedMessage = (ActivityTotals) ActivityTotals.PARSER.parsePartialFrom(input, extensionRegistry);
                    return this;
                } catch (InvalidProtocolBufferException e) {
                    // On malformed input, the fields read before the error are still merged, and
                    // then the exception is rethrown.
                    parsedMessage = (ActivityTotals) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
            }

            @Override
            public final Builder clone() {
                // Copies through a built snapshot, so the clone carries the set fields and unknown
                // fields and does not share state with this builder.
                return new Builder().mergeFrom(buildPartial());
            }

            /**
             * Messages of this class take the typed merge; any other Message goes to the library's
             * descriptor-based merge.
             */
            @Override
            public final Builder mergeFrom(Message other) {
                if (other instanceof ActivityTotals) {
                    return mergeFrom((ActivityTotals) other);
                }
                super.mergeFrom(other);
                return this;
            }

            @Override
            public final ActivityTotals build() {
                // isInitialized on the result returns true, so build returns the same message as
                // buildPartial.
                ActivityTotals result = buildPartial();
                if (result.isInitialized()) {
                    return result;
                }
                throw newUninitializedMessageException((GeneratedMessage) result);
            }

            @Override
            public final ActivityTotals getDefaultInstanceForType() {
                return ActivityTotals.getDefaultInstance();
            }
        }
    }
}
