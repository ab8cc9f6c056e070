/*
 * Holds one survey answer with three optional fields: two int32 numbers and a byte string of
 * choices, each with a presence bit. Bytes from the wire are parsed by the private stream
 * constructor through PARSER, and Builder collects values and copies them into an immutable
 * instance with buildPartial. Builder.mergeFrom(CodedInputStream) delegates to PARSER and merges
 * even a partly read message before rethrowing. The outer static block must build the file
 * descriptor before DESCRIPTOR and fieldAccessorTable are set, because reflective access through
 * internalGetFieldAccessorTable depends on both.
 */
package com.b.a.entries;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;

public final class SurveyResponseProto {
  /**
   * Protobuf type {@code SurveyResponse}
   */
  public static final class SurveyResponse extends
      GeneratedMessage
      implements MessageOrBuilder {
    // Use SurveyResponse.newBuilder(prototype) to construct.
    private SurveyResponse(SurveyResponse.Builder builder) {
      super(builder);
      // Keeps the builder's unrecognised fields so they are written back out unchanged.
      this.unknownFields = builder.getUnknownFields();
    }
    /**
     * Only the static block below calls this, to make the default instance with no parsing and an
     * empty unknown-field set.
     */
    private SurveyResponse(boolean noInit) { this.unknownFields = UnknownFieldSet.getDefaultInstance(); }

    private static final SurveyResponse defaultInstance;
    public static SurveyResponse getDefaultInstance() {
      return defaultInstance;
    }

    @Override
    public SurveyResponse getDefaultInstanceForType() {
      return defaultInstance;
    }

    private final UnknownFieldSet unknownFields;
    @Override
    public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
    }
    private SurveyResponse(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Starts from the defaults so that any field missing from the input reads as 0 or empty.
      surveyId_ = 0;
      responseIndex_ = 0;
      responseChoices_ = ByteString.EMPTY;
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          // tag = (field number << 3) | wire type
          int tag = input.readTag();
          // Tags follow the formula above: 8 is field 1 as a varint (1<<3|0), 16 is field 2
          // (2<<3|0), and 26 is field 3 length-delimited (3<<3|2).
          switch (tag) {
            // A tag of 0 means the input has ended.
            case 0:
              done = true;
              break;
            default: {
              // Unrecognised tags are stored in unknownFields; a false return, as on an end-group
              // tag, stops the loop.
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            case 8: {
              // If a field number appears more than once, the later value overwrites the earlier
              // one; the presence bit stays set.
              bitField0_ |= 0x00000001;
              surveyId_ = input.readInt32();
              break;
            }
            case 16: {
              bitField0_ |= 0x00000002;
              responseIndex_ = input.readInt32();
              break;
            }
            case 26: {
              bitField0_ |= 0x00000004;
              responseChoices_ = input.readBytes();
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // Attaches the partly filled message so Builder.mergeFrom can still merge what was read
        // before the error.
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(
            e.getMessage()).setUnfinishedMessage(this);
      } finally {
        // Runs even on failure, so a partial message still has its unknown fields assigned.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return SurveyResponseProto.fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              SurveyResponse.class, Builder.class);
    }

    /**
     * Builder.mergeFrom(CodedInputStream) reads through this parser, so parsing always goes
     * through the private stream constructor.
     */
    public static Parser<SurveyResponse> PARSER =
        new AbstractParser<SurveyResponse>() {
      public SurveyResponse parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new SurveyResponse(input, extensionRegistry);
      }
    };

    @Override
    public Parser<SurveyResponse> getParserForType() {
      return PARSER;
    }

    /**
     * Presence flags: 0x1 for surveyId_, 0x2 for responseIndex_, and 0x4 for responseChoices_.
     */
    private int bitField0_;
    // optional int32 survey_id = 1;
    private int surveyId_;
    /**
     * <code>optional int32 survey_id = 1;</code>
     */
    public boolean hasSurveyId() {
      // Presence is separate from value: a survey id explicitly set to 0 reports true here, while
      // an absent one reports false, yet both getters return 0.
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * <code>optional int32 survey_id = 1;</code>
     */
    public int getSurveyId() {
      return surveyId_;
    }

    // optional int32 response_index = 2;
    private int responseIndex_;
    /**
     * <code>optional int32 response_index = 2;</code>
     */
    public boolean hasResponseIndex() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    /**
     * <code>optional int32 response_index = 2;</code>
     */
    public int getResponseIndex() {
      return responseIndex_;
    }

    // optional bytes response_choices = 3;
    private ByteString responseChoices_;
    /**
     * <code>optional bytes response_choices = 3;</code>
     */
    public boolean hasResponseChoices() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    /**
     * <code>optional bytes response_choices = 3;</code>
     */
    public ByteString getResponseChoices() {
      return responseChoices_;
    }

    /**
     * Caches the check result: -1 means not yet computed, 1 means true, and 0 means false.
     */
    private byte memoizedIsInitialized = -1;
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      // No field is required, so the check always succeeds and is cached as true.
      memoizedIsInitialized = 1;
      return true;
    }

    private int memoizedSize = -1;

    /**
     * Copies only the fields the prototype has set, along with its unknown fields.
     */
    public static Builder newBuilder(SurveyResponse prototype) {
      return Builder.create().mergeFrom(prototype);
    }
    public Builder newBuilderForType() { return Builder.create(); }

    @Override
    protected final Message.Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
      return newBuilderForType();
    }
    public Builder toBuilder() { return Builder.create().mergeFrom(this); }

    /**
     * Protobuf type {@code SurveyResponse}
     */
    public static final class Builder extends
        GeneratedMessage.Builder
        implements MessageOrBuilder {
      @Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return SurveyResponseProto.fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                SurveyResponse.class, Builder.class);
      }

      Builder() {
        super();
      }

      private static Builder create() {
        return new Builder();
      }

      @Override
      public Builder clone() {
        // Clones by freezing the current state and merging it into a fresh builder.
        return create().mergeFrom(buildPartial());
      }

      @Override
      public Descriptors.Descriptor
          getDescriptorForType() {
        return SurveyResponseProto.DESCRIPTOR;
      }

      @Override
      public SurveyResponse getDefaultInstanceForType() {
        return SurveyResponse.getDefaultInstance();
      }

      @Override
      public SurveyResponse build() {
        // Because isInitialized is always true here, build never throws and behaves like
        // buildPartial.
        SurveyResponse result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public SurveyResponse buildPartial() {
        SurveyResponse result = new SurveyResponse(this);
        // Values are copied whether set or not, but only set fields pass on their presence bit; an
        // unset field carries the builder default of 0 or empty.
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.surveyId_ = surveyId_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.responseIndex_ = responseIndex_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.responseChoices_ = responseChoices_;
        result.bitField0_ = to_bitField0_;
        return result;
      }

      @Override
      public Builder mergeFrom(Message other) {
        // A message of this same type takes the typed merge below; any other message goes through
        // the reflective merge in the superclass.
        if (other instanceof SurveyResponse) {
          return mergeFrom((SurveyResponse)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(SurveyResponse other) {
        // Merging the default instance adds nothing, so it returns at once.
        if (other == SurveyResponse.getDefaultInstance()) return this;
        // Only present fields overwrite. For example, a builder holding survey id 5 merged with a
        // message that has only response index 2 keeps 5 and gains index 2.
        if (other.hasSurveyId()) {
          int value = other.getSurveyId();
          bitField0_ |= 0x00000001;
          surveyId_ = value;
        }
        if (other.hasResponseIndex()) {
          int value = other.getResponseIndex();
          bitField0_ |= 0x00000002;
          responseIndex_ = value;
        }
        if (other.hasResponseChoices()) {
          ByteString value = other.getResponseChoices();
          // Rejects null choices, so responseChoices_ never becomes null through a merge.
          if (value == null) {
            throw new NullPointerException();
          }
          bitField0_ |= 0x00000004;
          responseChoices_ = value;
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }

      @Override
      public final boolean isInitialized() {
        return true;
      }

      @Override
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        SurveyResponse parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          // Takes the partial message from the exception so the finally block merges it before the
          // error propagates.
          parsedMessage = (SurveyResponse) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Uses the same bit layout as the message's bitField0_, which buildPartial copies bit for
       * bit.
       */
      private int bitField0_;

      // optional int32 survey_id = 1;
      private int surveyId_ ;

      // optional int32 response_index = 2;
      private int responseIndex_ ;

      // optional bytes response_choices = 3;
      private ByteString responseChoices_ = ByteString.EMPTY;
    }

    static {
      // Has no presence bits set, and the identity check in mergeFrom relies on this single shared
      // instance.
      defaultInstance = new SurveyResponse(true);
      defaultInstance.surveyId_ = 0;
      defaultInstance.responseIndex_ = 0;
      defaultInstance.responseChoices_ = ByteString.EMPTY;
    }
  }

  private static final Descriptors.Descriptor
    DESCRIPTOR;
  private static GeneratedMessage.FieldAccessorTable
      fieldAccessorTable;

  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static Descriptors.FileDescriptor
      descriptor;
  static {
    // Passed with no dependency files to internalBuildGeneratedFileFrom, which hands the built
    // root to the assigner.
    String[] descriptorData = {
      ""
    };
    // Captures the built file descriptor once it has been assembled
    Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
        new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
          // Stores the built root for getDescriptor; returning null supplies no extension
          // registry.
          public ExtensionRegistry assignDescriptors(
              Descriptors.FileDescriptor root) {
            descriptor = root;
            return null;
          }
        };
    Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
        }, assigner);
    // Needs the assigner to have run first, since getDescriptor reads the field it sets; the
    // message is taken as the first type in the file.
    DESCRIPTOR =
      getDescriptor().getMessageTypes().get(0);
    // The names match the hasX and getX accessors, which reflective access binds to once
    // ensureFieldAccessorsInitialized is called.
    fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(
        DESCRIPTOR,
        new String[] { "SurveyId", "ResponseIndex", "ResponseChoices", });
  }
}
