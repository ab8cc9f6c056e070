/*
 * Defines a protocol buffer message that pairs a journal category with an integer value, along
 * with the category enum and the descriptor setup the protobuf runtime needs. The static
 * initializer builds the file descriptor through an assigner callback, then takes its first
 * message type and wraps it in a field accessor table for the Category and Value fields.
 * Reflective calls from both the message and its Builder go through that table. Wire bytes enter
 * through PARSER, which runs the parsing constructor. A Builder records fields with presence bits,
 * and buildPartial copies them into a message whose bit 1 marks category and bit 2 marks value.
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

public final class JournalProto {
    /**
     * Message type taken from the file descriptor; Builder.getDescriptorForType returns it.
     */
    private static final Descriptors.Descriptor descriptor;
    /**
     * Shared by the message and its Builder; resolves the accessor methods for each field name on
     * first use.
     */
    private static GeneratedMessage.FieldAccessorTable fieldAccessorTable;
    private static Descriptors.FileDescriptor fileDescriptor;

    static {
        // The runtime calls this back with the built descriptor, and that callback is the only
        // place fileDescriptor is assigned. Returning null means there is no extension registry to
        // fill.
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
            @Override
            public final ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
                fileDescriptor = root;
                return null;
            }
        };
        // Has to run before the next statement, because fileDescriptor stays null until the
        // assigner callback above has run.
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(
                new String[]{""},
                new Descriptors.FileDescriptor[0],
                assigner
        );
        descriptor = (Descriptors.Descriptor) fileDescriptor.getMessageTypes().get(0);
        // The names are matched in order against the descriptor's fields and resolved to the
        // get/has methods of the message and Builder, so renaming a field here breaks reflective
        // access.
        fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
                descriptor,
                new String[]{"Category", "Value"}
        );
    }

    /**
     * For every constant the index and the wire number are equal, so getNumber and forNumber
     * round-trip 0 through 7.
     */
    public enum JournalCategory implements Internal.EnumLite {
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
        public final int getNumber() {
            return this.number;
        }

        /**
         * Returns null for any number outside 0..7, and the parsing constructor relies on that
         * null to divert unrecognised values into unknown fields.
         */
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

    public static final class JournalResponse extends GeneratedMessage implements MessageOrBuilder {
        private static final JournalResponse defaultInstance;
        private final UnknownFieldSet unknownFields;
        private int bitField0;
        private JournalCategory category;
        private int value;
        /**
         * Each parse builds a new message through the private parsing constructor;
         * Builder.parsePartialFrom uses this parser too.
         */
        public static Parser PARSER = new AbstractParser() {
            @Override
            public final MessageLite parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new JournalResponse(input, extensionRegistry);
            }
        };
        /**
         * -1 means not yet computed and 1 means initialized; isInitialized caches its answer here.
         */
        private byte memoizedIsInitialized = -1;
        private int memoizedSerializedSize = -1;

        public static JournalResponse getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        static {
            JournalResponse res = new JournalResponse(true);
            defaultInstance = res;
            defaultInstance.category = JournalCategory.PAIN;
            defaultInstance.value = 0;
        }

        /**
         * Field values and presence bits are filled in afterwards by Builder.buildPartial; only
         * unknown fields come from the builder here.
         */
        private JournalResponse(Builder builder) {
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }

        private JournalResponse(boolean noInit) {
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        private JournalResponse(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            // Defaults are set first so fields missing from the input read as PAIN and 0 with
            // their presence bits clear.
            this.category = JournalCategory.PAIN;
            this.value = 0;
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    // readTag returns 0 at the end of input, which ends the loop.
                    int tag = input.readTag();
                    if (tag == 0) {
                        done = true;
                    } else {
                        switch (tag) {
                            // Tag 8 is field 1 with varint wire type (1 << 3 | 0).
                            case 8:
                                int rawValue = input.readInt32();
                                JournalCategory value = JournalCategory.forNumber(rawValue);
                                // An unrecognised number, say 9, leaves category as PAIN with bit
                                // 1 clear and is kept as varint field 1 among the unknown fields,
                                // so it is not lost on re-serialisation.
                                if (value == null) {
                                    unknownFields.mergeVarintField(1, rawValue);
                                    break;
                                } else {
                                    this.bitField0 |= 1;
                                    this.category = value;
                                    break;
                                }
                            // Tag 16 is field 2 with varint wire type (2 << 3 | 0).
                            case 16:
                                this.bitField0 |= 2;
                                this.value = input.readInt32();
                                break;
                            default:
                                // Any other tag is skipped into the unknown-field set; the loop
                                // stops when the helper reports the message has ended.
                                if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                    done = true;
                                    break;
                                } else {
                                    break;
                                }
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Attaches the partly filled message so callers can recover the fields read before
                // the error.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e2) {
                throw new InvalidProtocolBufferException(e2.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Runs on success and on failure, so even an unfinished message carries the
                // unknown fields read so far.
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        @Override
        protected final GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            return JournalProto.fieldAccessorTable.ensureFieldAccessorsInitialized(JournalResponse.class, Builder.class);
        }

        @Override
        public final Parser getParserForType() {
            return PARSER;
        }

        /**
         * Presence is separate from the value: a message parsed with category 0 explicitly has bit
         * 1 set, while the default instance holds PAIN with the bit clear.
         */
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

        /**
         * The message has no required fields, so the only result cached here is 1 and the method
         * returns true.
         */
        @Override
        public final boolean isInitialized() {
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

        /**
         * Copies the prototype's set fields and unknown fields into a new builder.
         */
        public static Builder newBuilder(JournalResponse prototype) {
            Builder x = new Builder();
            Builder mergeFrom = x.mergeFrom(prototype);
            return mergeFrom;
        }

        @Override
        public final Message.Builder newBuilderForType() {
            return new Builder();
        }

        /**
         * The parent is not used; the builder is the same as an unparented one.
         */
        @Override
        protected final Message.Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
            return newBuilderForType();
        }

        @Override
        public final Message.Builder toBuilder() {
            Builder x = new Builder();
            return x.mergeFrom(this);
        }

        @Override
        public final Message getDefaultInstanceForType() {
            return defaultInstance;
        }

        public static final class Builder extends GeneratedMessage.Builder implements MessageOrBuilder {
            private int bitField0;
            /**
             * Starts at PAIN, so a builder with no category set still gives the built message a
             * non-null category.
             */
            private JournalCategory category = JournalCategory.PAIN;
            private int value;

            @Override
            protected final GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return JournalProto.fieldAccessorTable.ensureFieldAccessorsInitialized(JournalResponse.class, Builder.class);
            }

            Builder() {
            }

            @Override
            public final Descriptors.Descriptor getDescriptorForType() {
                return JournalProto.descriptor;
            }

            /**
             * Bit 1 is carried over only if the builder had it, and bit 2 likewise. For example,
             * builder bits 2 give result bits 2. Both values are copied either way, so an unset
             * field carries the builder's default.
             */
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
                // Identity check on the shared default instance: it has no presence bits, so
                // merging it would change nothing.
                if (other == JournalResponse.getDefaultInstance()) {
                    return this;
                }
                // Only fields marked present in the other message overwrite this builder; absent
                // ones leave the current values untouched.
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
                mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            /**
             * When parsing fails, the unfinished message is still merged in the finally block
             * before the exception propagates, so the builder keeps whatever was read.
             */
            private Builder parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                JournalResponse parsedMessage = null;
                try {
                    parsedMessage = (JournalResponse) JournalResponse.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (JournalResponse) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Copies the state by building a partial message and merging it into a fresh builder,
             * which carries over set fields and unknown fields.
             */
            @Override
            public final GeneratedMessage.Builder clone() {
                return new Builder().mergeFrom(buildPartial());
            }

            @Override
            public final Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                return parsePartialFrom(input, extensionRegistry);
            }

            @Override
            public final Builder mergeFrom(Message other) {
                // Same-type messages take the typed merge above; other message types fall back to
                // the superclass's descriptor-based merge.
                if (other instanceof JournalResponse) {
                    return mergeFrom((JournalResponse) other);
                }
                super.mergeFrom(other);
                return this;
            }

            @Override
            public final Message build() {
                JournalResponse result = buildPartial();
                // Unlike buildPartial, build checks isInitialized before returning; this message
                // has no required fields, so the check passes.
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException((GeneratedMessage) result);
                }
                return result;
            }

            @Override
            public final Message getDefaultInstanceForType() {
                return JournalResponse.getDefaultInstance();
            }
        }
    }

    /**
     * Assigned during class initialization by the assigner callback.
     */
    public static Descriptors.FileDescriptor getDescriptor() {
        return fileDescriptor;
    }
}
