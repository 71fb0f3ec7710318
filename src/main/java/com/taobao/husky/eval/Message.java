/*
 * Defines two protocol buffer message types, PearsonStat and Feature, each an immutable message
 * paired with a mutable Builder, plus the static descriptor setup that reflection needs. A message
 * is made in one of two ways: a Builder's fields are set and build or buildPartial copies them
 * into a new instance, or PARSER runs the private stream constructor, which reads tagged fields
 * until the input ends. Each class records which optional fields were explicitly set in a private
 * bitField0_ word: hasX tests a bit, while getX returns the stored value or its default. writeTo
 * and getSerializedSize emit only the fields whose bits are set, followed by any unknown fields
 * kept from parsing. The outer static block builds the file descriptor and the accessor tables
 * returned by the getDescriptor and internalGetFieldAccessorTable methods.
 */
package com.taobao.husky.eval;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;

/**
 * Outer holder class: it has no instance state and only groups the two message types with their
 * shared descriptor fields.
 */
public final class Message {
  /**
   * Private so the holder can never be instantiated; all of its members are static.
   */
  private Message() {}
  /**
   * The body is empty, so calling this leaves the given registry exactly as it was.
   */
  public static void registerAllExtensions(
      ExtensionRegistry registry) {
  }
  /**
   * Read-only view shared by PearsonStat and its Builder, so callers can read either one through
   * the same type. The has methods report whether a field was explicitly set, which is separate
   * from its value: a field set to 0 still reports true.
   */
  public interface PearsonStatOrBuilder
      extends MessageOrBuilder {

    boolean hasXy();
    double getXy();

    boolean hasX();
    double getX();

    boolean hasY();
    double getY();

    boolean hasX2();
    double getX2();

    boolean hasY2();
    double getY2();

    boolean hasCoverPv();
    long getCoverPv();

    boolean hasAllPv();
    long getAllPv();
  }
  /**
   * Immutable message holding five double fields and two 64-bit counters, each optional and
   * tracked by one bit of bitField0_.
   */
  public static final class PearsonStat extends
      GeneratedMessage
      implements PearsonStatOrBuilder {
    /**
     * Used by Builder.buildPartial, which copies field values and presence bits into the new
     * instance after this constructor returns; only the unknown fields come from the builder here.
     */
    private PearsonStat(GeneratedMessage.Builder<?> builder) {
      super(builder);
      this.unknownFields = builder.getUnknownFields();
    }
    /**
     * Used only by the static initializer to create the default instance; fields keep Java zero
     * values until initFields runs.
     */
    private PearsonStat(boolean noInit) { this.unknownFields = UnknownFieldSet.getDefaultInstance(); }

    /**
     * Shared default with every presence bit clear; Builder.mergeFrom compares against it by
     * identity to skip work.
     */
    private static final PearsonStat defaultInstance;
    public static PearsonStat getDefaultInstance() {
      return defaultInstance;
    }

    public PearsonStat getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Fields that were read from input but match no case in the parser switch; they are kept so
     * writeTo can reproduce them.
     */
    private final UnknownFieldSet unknownFields;
    @Override
    public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Parsing constructor behind PARSER: it loops over tagged fields and stops when readTag
     * returns 0 at end of input, or when parseUnknownField returns false for an end-group tag.
     */
    private PearsonStat(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Defaults are set first, so any field missing from the input reads as 0 while its presence
      // bit stays clear.
      initFields();
      int mutable_bitField0_ = 0;
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          // A tag is the field number times 8 plus the wire type. For example, 9 = 1*8+1 means
          // field 1 (xy) encoded as a fixed 8-byte value, and 17 = 2*8+1 is field 2 (x).
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            // Java allows the default branch to come before the cases without changing dispatch.
            // Any tag not listed is stored in unknownFields, so data written with newer fields
            // survives a parse and rewrite.
            default: {
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            case 9: {
              bitField0_ |= 0x00000001;
              xy_ = input.readDouble();
              break;
            }
            case 17: {
              bitField0_ |= 0x00000002;
              x_ = input.readDouble();
              break;
            }
            case 25: {
              bitField0_ |= 0x00000004;
              y_ = input.readDouble();
              break;
            }
            case 33: {
              bitField0_ |= 0x00000008;
              x2_ = input.readDouble();
              break;
            }
            case 41: {
              bitField0_ |= 0x00000010;
              y2_ = input.readDouble();
              break;
            }
            // 49 = 6*8+1: coverPv arrives as a fixed 8-byte value rather than a varint, matching
            // writeFixed64 and computeFixed64Size below.
            case 49: {
              bitField0_ |= 0x00000020;
              coverPv_ = input.readFixed64();
              break;
            }
            case 57: {
              bitField0_ |= 0x00000040;
              allPv_ = input.readFixed64();
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // The partly filled message is attached to the exception so Builder.mergeFrom can still
        // merge the fields that were read before the failure.
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        // Any other I/O error is wrapped, so callers of PARSER only ever see
        // InvalidProtocolBufferException.
        throw new InvalidProtocolBufferException(
            e.getMessage()).setUnfinishedMessage(this);
      } finally {
        // Runs on success and on failure alike, so the unknown-field set is always assigned,
        // including on an unfinished message handed out through the exception.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    /**
     * Returns the descriptor the outer static block assigned at index 0 of the file's message
     * types.
     */
    public static final Descriptors.Descriptor
        getDescriptor() {
      return Message.internal_static_husky_eval_PearsonStat_descriptor;
    }
    /**
     * Reflection table for this type; ensureFieldAccessorsInitialized links it to the message and
     * builder classes the first time it is used.
     */
    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return Message.internal_static_husky_eval_PearsonStat_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              PearsonStat.class, Builder.class);
    }
    /**
     * Every static parseFrom and parseDelimitedFrom overload on this class goes through this
     * parser, which simply runs the stream constructor.
     */
    public static Parser<PearsonStat> PARSER =
        new AbstractParser<PearsonStat>() {
      public PearsonStat parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new PearsonStat(input, extensionRegistry);
      }
    };
    @Override
    public Parser<PearsonStat> getParserForType() {
      return PARSER;
    }
    /**
     * Presence bits: bit 0 is xy, bit 1 is x, and so on through bit 6 for allPv. For example, 0x21
     * means only xy and coverPv were set.
     */
    private int bitField0_;
    public static final int XY_FIELD_NUMBER = 1;
    private double xy_;
    /**
     * Tests only the presence bit; getXy returns 0 when this is false, because initFields assigned
     * 0.
     */
    public boolean hasXy() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    public double getXy() {
      return xy_;
    }
    public static final int X_FIELD_NUMBER = 2;
    private double x_;
    public boolean hasX() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    public double getX() {
      return x_;
    }
    public static final int Y_FIELD_NUMBER = 3;
    private double y_;
    public boolean hasY() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    public double getY() {
      return y_;
    }
    public static final int X2_FIELD_NUMBER = 4;
    private double x2_;
    public boolean hasX2() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    public double getX2() {
      return x2_;
    }
    public static final int Y2_FIELD_NUMBER = 5;
    private double y2_;
    public boolean hasY2() {
      return ((bitField0_ & 0x00000010) == 0x00000010);
    }
    public double getY2() {
      return y2_;
    }
    public static final int COVERPV_FIELD_NUMBER = 6;
    private long coverPv_;
    public boolean hasCoverPv() {
      return ((bitField0_ & 0x00000020) == 0x00000020);
    }
    public long getCoverPv() {
      return coverPv_;
    }
    public static final int ALLPV_FIELD_NUMBER = 7;
    private long allPv_;
    public boolean hasAllPv() {
      return ((bitField0_ & 0x00000040) == 0x00000040);
    }
    public long getAllPv() {
      return allPv_;
    }

    /**
     * Assigns every field its default (all zero here). The parsing constructor calls it first, and
     * the static block calls it on the default instance.
     */
    private void initFields() {
      xy_ = 0D;
      x_ = 0D;
      y_ = 0D;
      x2_ = 0D;
      y2_ = 0D;
      coverPv_ = 0L;
      allPv_ = 0L;
    }
    /**
     * -1 means not yet computed and 1 means initialized. With no required fields, the first call
     * stores 1 and every call returns true.
     */
    private byte memoizedIsInitialized = -1;
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Emits set fields in ascending field number, then the retained unknown fields; fields whose
     * presence bit is clear are skipped even if their value is nonzero.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // Fills the size cache before writing begins; the result itself is not used here.
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeDouble(1, xy_);
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeDouble(2, x_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeDouble(3, y_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        output.writeDouble(4, x2_);
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        output.writeDouble(5, y2_);
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        output.writeFixed64(6, coverPv_);
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        output.writeFixed64(7, allPv_);
      }
      getUnknownFields().writeTo(output);
    }

    /**
     * Caches the encoded length, with -1 meaning not computed. This is valid because a built
     * message never changes.
     */
    private int memoizedSerializedSize = -1;
    /**
     * Adds tag plus payload for each set field, then the unknown fields. For example, with only xy
     * and allPv set, each takes a 1-byte tag plus 8 bytes, giving 18.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += CodedOutputStream
          .computeDoubleSize(1, xy_);
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += CodedOutputStream
          .computeDoubleSize(2, x_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += CodedOutputStream
          .computeDoubleSize(3, y_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        size += CodedOutputStream
          .computeDoubleSize(4, x2_);
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        size += CodedOutputStream
          .computeDoubleSize(5, y2_);
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        size += CodedOutputStream
          .computeFixed64Size(6, coverPv_);
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        size += CodedOutputStream
          .computeFixed64Size(7, allPv_);
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }

    private static final long serialVersionUID = 0L;
    /**
     * Java serialization is handled entirely by the superclass replacement object.
     */
    @Override
    protected Object writeReplace()
        throws ObjectStreamException {
      return super.writeReplace();
    }

    /**
     * Parses one complete message from the bytes; unrecognized fields go to the unknown-field set
     * rather than causing an error.
     */
    public static PearsonStat parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    /**
     * Same as above, with a registry passed through to the parsing constructor for extension
     * lookup.
     */
    public static PearsonStat parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static PearsonStat parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static PearsonStat parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static PearsonStat parseFrom(InputStream input)
        throws IOException {
      return PARSER.parseFrom(input);
    }
    public static PearsonStat parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix first and then exactly that many bytes, so several messages can
     * be read one after another from one stream.
     */
    public static PearsonStat parseDelimitedFrom(InputStream input)
        throws IOException {
      return PARSER.parseDelimitedFrom(input);
    }
    public static PearsonStat parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseDelimitedFrom(input, extensionRegistry);
    }
    /**
     * Reads from an already opened coded stream, leaving it positioned after the message.
     */
    public static PearsonStat parseFrom(
        CodedInputStream input)
        throws IOException {
      return PARSER.parseFrom(input);
    }
    public static PearsonStat parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }

    /**
     * Starts from an empty builder whose fields hold their defaults and whose presence bits are
     * all clear.
     */
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Copies only the prototype's set fields and its unknown fields into a fresh builder.
     */
    public static Builder newBuilder(PearsonStat prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }

    /**
     * Creates a builder tied to a parent builder, so onChanged in the child can notify that
     * parent.
     */
    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Mutable counterpart of PearsonStat with its own bitField0_ using the same bit layout;
     * setters set a bit and clear methods reset it.
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder>
       implements PearsonStatOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return Message.internal_static_husky_eval_PearsonStat_descriptor;
      }

      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return Message.internal_static_husky_eval_PearsonStat_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                PearsonStat.class, Builder.class);
      }

      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        if (PearsonStat.alwaysUseFieldBuilders) {
        }
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * super.clear drops the unknown fields; each value is then reset to its default and its
       * presence bit is cleared.
       */
      public Builder clear() {
        super.clear();
        xy_ = 0D;
        bitField0_ = (bitField0_ & ~0x00000001);
        x_ = 0D;
        bitField0_ = (bitField0_ & ~0x00000002);
        y_ = 0D;
        bitField0_ = (bitField0_ & ~0x00000004);
        x2_ = 0D;
        bitField0_ = (bitField0_ & ~0x00000008);
        y2_ = 0D;
        bitField0_ = (bitField0_ & ~0x00000010);
        coverPv_ = 0L;
        bitField0_ = (bitField0_ & ~0x00000020);
        allPv_ = 0L;
        bitField0_ = (bitField0_ & ~0x00000040);
        return this;
      }

      /**
       * Copies through a built snapshot, so the new builder receives the set fields and unknown
       * fields but no link to a parent.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public Descriptors.Descriptor
          getDescriptorForType() {
        return Message.internal_static_husky_eval_PearsonStat_descriptor;
      }

      public PearsonStat getDefaultInstanceForType() {
        return PearsonStat.getDefaultInstance();
      }

      /**
       * The isInitialized check cannot fail for this type, so build behaves like buildPartial.
       */
      public PearsonStat build() {
        PearsonStat result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies all seven values, but only the bits that were set, so unset values stay hidden
       * behind has methods. onBuilt then tells the base builder that a message was produced.
       */
      public PearsonStat buildPartial() {
        PearsonStat result = new PearsonStat(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.xy_ = xy_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.x_ = x_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.y_ = y_;
        if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
          to_bitField0_ |= 0x00000008;
        }
        result.x2_ = x2_;
        if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
          to_bitField0_ |= 0x00000010;
        }
        result.y2_ = y2_;
        if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
          to_bitField0_ |= 0x00000020;
        }
        result.coverPv_ = coverPv_;
        if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
          to_bitField0_ |= 0x00000040;
        }
        result.allPv_ = allPv_;
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
      }

      /**
       * A PearsonStat takes the typed merge below; any other message type falls back to the
       * superclass's reflection-based merge.
       */
      public Builder mergeFrom(com.google.protobuf.Message other) {
        if (other instanceof PearsonStat) {
          return mergeFrom((PearsonStat)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Skips the shared default instance by identity. Set fields in other overwrite this
       * builder's fields, and the rest are left alone: a builder with x=1 merged with an other
       * holding only y=2 ends with x=1 and y=2.
       */
      public Builder mergeFrom(PearsonStat other) {
        if (other == PearsonStat.getDefaultInstance()) return this;
        if (other.hasXy()) {
          setXy(other.getXy());
        }
        if (other.hasX()) {
          setX(other.getX());
        }
        if (other.hasY()) {
          setY(other.getY());
        }
        if (other.hasX2()) {
          setX2(other.getX2());
        }
        if (other.hasY2()) {
          setY2(other.getY2());
        }
        if (other.hasCoverPv()) {
          setCoverPv(other.getCoverPv());
        }
        if (other.hasAllPv()) {
          setAllPv(other.getAllPv());
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }

      /**
       * Always true, since none of the fields is required.
       */
      public final boolean isInitialized() {
        return true;
      }

      /**
       * Parses a whole message and merges it into this builder. If parsing fails, the finally
       * block still merges whatever was read before the error, and then the exception propagates.
       */
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        PearsonStat parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          parsedMessage = (PearsonStat) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Presence bits for the builder's own values, laid out like the message's bitField0_.
       */
      private int bitField0_;

      private double xy_ ;
      public boolean hasXy() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      public double getXy() {
        return xy_;
      }
      /**
       * Marks the field present even when value is 0; onChanged lets a parent builder, if any,
       * know its child changed.
       */
      public Builder setXy(double value) {
        bitField0_ |= 0x00000001;
        xy_ = value;
        onChanged();
        return this;
      }

      /**
       * Clears the bit and restores 0, so a later buildPartial omits xy from the output.
       */
      public Builder clearXy() {
        bitField0_ = (bitField0_ & ~0x00000001);
        xy_ = 0D;
        onChanged();
        return this;
      }
      private double x_ ;
      public boolean hasX() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      public double getX() {
        return x_;
      }
      /**
       * Same pattern as setXy, using bit 1.
       */
      public Builder setX(double value) {
        bitField0_ |= 0x00000002;
        x_ = value;
        onChanged();
        return this;
      }

      public Builder clearX() {
        bitField0_ = (bitField0_ & ~0x00000002);
        x_ = 0D;
        onChanged();
        return this;
      }
      private double y_ ;
      public boolean hasY() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      public double getY() {
        return y_;
      }
      public Builder setY(double value) {
        bitField0_ |= 0x00000004;
        y_ = value;
        onChanged();
        return this;
      }

      public Builder clearY() {
        bitField0_ = (bitField0_ & ~0x00000004);
        y_ = 0D;
        onChanged();
        return this;
      }
      private double x2_ ;
      public boolean hasX2() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
      }
      public double getX2() {
        return x2_;
      }
      public Builder setX2(double value) {
        bitField0_ |= 0x00000008;
        x2_ = value;
        onChanged();
        return this;
      }

      public Builder clearX2() {
        bitField0_ = (bitField0_ & ~0x00000008);
        x2_ = 0D;
        onChanged();
        return this;
      }
      private double y2_ ;
      public boolean hasY2() {
        return ((bitField0_ & 0x00000010) == 0x00000010);
      }
      public double getY2() {
        return y2_;
      }
      public Builder setY2(double value) {
        bitField0_ |= 0x00000010;
        y2_ = value;
        onChanged();
        return this;
      }

      public Builder clearY2() {
        bitField0_ = (bitField0_ & ~0x00000010);
        y2_ = 0D;
        onChanged();
        return this;
      }
      private long coverPv_ ;
      public boolean hasCoverPv() {
        return ((bitField0_ & 0x00000020) == 0x00000020);
      }
      public long getCoverPv() {
        return coverPv_;
      }
      /**
       * Stores the counter as given; it is written later as a fixed 8-byte value.
       */
      public Builder setCoverPv(long value) {
        bitField0_ |= 0x00000020;
        coverPv_ = value;
        onChanged();
        return this;
      }

      public Builder clearCoverPv() {
        bitField0_ = (bitField0_ & ~0x00000020);
        coverPv_ = 0L;
        onChanged();
        return this;
      }
      private long allPv_ ;
      public boolean hasAllPv() {
        return ((bitField0_ & 0x00000040) == 0x00000040);
      }
      public long getAllPv() {
        return allPv_;
      }
      /**
       * Same pattern as setCoverPv, using bit 6.
       */
      public Builder setAllPv(long value) {
        bitField0_ |= 0x00000040;
        allPv_ = value;
        onChanged();
        return this;
      }

      public Builder clearAllPv() {
        bitField0_ = (bitField0_ & ~0x00000040);
        allPv_ = 0L;
        onChanged();
        return this;
      }
    }
    static {
      // Built with the no-init constructor and then given its defaults; getDefaultInstance returns
      // this object from then on.
      defaultInstance = new PearsonStat(true);
      defaultInstance.initFields();
    }
  }

  /**
   * Read-only view shared by Feature and its Builder. The feaname field is offered both as a
   * decoded String and as raw bytes.
   */
  public interface FeatureOrBuilder
      extends MessageOrBuilder {

    boolean hasKey();
    ByteString getKey();

    boolean hasTag();
    int getTag();

    boolean hasPv();
    long getPv();

    boolean hasRdclk();
    long getRdclk();

    boolean hasP4Pclk();
    long getP4Pclk();

    boolean hasP4Pcost();
    long getP4Pcost();

    boolean hasFeaname();
    String getFeaname();
    ByteString
        getFeanameBytes();

    boolean hasScore();
    long getScore();
  }
  /**
   * Immutable message with a byte key, an int tag, five 64-bit counters and a name. Eight presence
   * bits are tracked in bitField0_.
   */
  public static final class Feature extends
      GeneratedMessage
      implements FeatureOrBuilder {
    private Feature(GeneratedMessage.Builder<?> builder) {
      super(builder);
      this.unknownFields = builder.getUnknownFields();
    }
    /**
     * Used only for the default instance, before initFields assigns the non-zero defaults.
     */
    private Feature(boolean noInit) { this.unknownFields = UnknownFieldSet.getDefaultInstance(); }

    private static final Feature defaultInstance;
    public static Feature getDefaultInstance() {
      return defaultInstance;
    }

    public Feature getDefaultInstanceForType() {
      return defaultInstance;
    }

    private final UnknownFieldSet unknownFields;
    @Override
    public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Parsing constructor behind Feature.PARSER; it follows the same loop and error handling as
     * the PearsonStat constructor.
     */
    private Feature(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Sets pv to 1 and score to -1 before reading, so fields absent from the input keep those
      // defaults.
      initFields();
      int mutable_bitField0_ = 0;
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
            // 10 = 1*8+2: the key is a length-delimited field, read as raw bytes.
            case 10: {
              bitField0_ |= 0x00000001;
              key_ = input.readBytes();
              break;
            }
            // 16 = 2*8+0: the tag is a varint read as a signed 32-bit value.
            case 16: {
              bitField0_ |= 0x00000002;
              tag_ = input.readInt32();
              break;
            }
            // 24 = 3*8+0: an unsigned 64-bit varint stored in a signed long, so values above
            // Long.MAX_VALUE read back as negative numbers.
            case 24: {
              bitField0_ |= 0x00000004;
              pv_ = input.readUInt64();
              break;
            }
            case 32: {
              bitField0_ |= 0x00000008;
              rdclk_ = input.readUInt64();
              break;
            }
            case 40: {
              bitField0_ |= 0x00000010;
              p4Pclk_ = input.readUInt64();
              break;
            }
            case 48: {
              bitField0_ |= 0x00000020;
              p4Pcost_ = input.readUInt64();
              break;
            }
            // 58 = 7*8+2: the name is stored as raw bytes and only decoded to a String when
            // getFeaname is called.
            case 58: {
              bitField0_ |= 0x00000040;
              feaname_ = input.readBytes();
              break;
            }
            // 64 = 8*8+0: the score is a signed 64-bit varint.
            case 64: {
              bitField0_ |= 0x00000080;
              score_ = input.readInt64();
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(
            e.getMessage()).setUnfinishedMessage(this);
      } finally {
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.Descriptor
        getDescriptor() {
      return Message.internal_static_husky_eval_Feature_descriptor;
    }
    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return Message.internal_static_husky_eval_Feature_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              Feature.class, Builder.class);
    }
    public static Parser<Feature> PARSER =
        new AbstractParser<Feature>() {
      public Feature parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new Feature(input, extensionRegistry);
      }
    };
    @Override
    public Parser<Feature> getParserForType() {
      return PARSER;
    }
    /**
     * Presence bits: bit 0 is key through bit 7 is score. For example, 0x44 means only pv and
     * feaname were set.
     */
    private int bitField0_;
    public static final int KEY_FIELD_NUMBER = 1;
    private ByteString key_;
    public boolean hasKey() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    public ByteString getKey() {
      return key_;
    }
    public static final int TAG_FIELD_NUMBER = 2;
    private int tag_;
    public boolean hasTag() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    public int getTag() {
      return tag_;
    }
    public static final int PV_FIELD_NUMBER = 3;
    private long pv_;
    public boolean hasPv() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    public long getPv() {
      return pv_;
    }
    public static final int RDCLK_FIELD_NUMBER = 4;
    private long rdclk_;
    public boolean hasRdclk() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    public long getRdclk() {
      return rdclk_;
    }
    public static final int P4PCLK_FIELD_NUMBER = 5;
    private long p4Pclk_;
    public boolean hasP4Pclk() {
      return ((bitField0_ & 0x00000010) == 0x00000010);
    }
    public long getP4Pclk() {
      return p4Pclk_;
    }
    public static final int P4PCOST_FIELD_NUMBER = 6;
    private long p4Pcost_;
    public boolean hasP4Pcost() {
      return ((bitField0_ & 0x00000020) == 0x00000020);
    }
    public long getP4Pcost() {
      return p4Pcost_;
    }
    public static final int FEANAME_FIELD_NUMBER = 7;
    /**
     * Holds either a String or a ByteString; the two getters below convert between them and cache
     * the result.
     */
    private Object feaname_;
    public boolean hasFeaname() {
      return ((bitField0_ & 0x00000040) == 0x00000040);
    }
    /**
     * Decodes the bytes as UTF-8. It caches the String only when the bytes are valid UTF-8;
     * otherwise the original bytes stay in place, so getFeanameBytes and writeTo still return them
     * unchanged.
     */
    public String getFeaname() {
      Object ref = feaname_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          feaname_ = s;
        }
        return s;
      }
    }
    /**
     * Encodes a cached String once and stores the bytes, so later calls and writeTo reuse the same
     * ByteString.
     */
    public ByteString
        getFeanameBytes() {
      Object ref = feaname_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
        feaname_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    public static final int SCORE_FIELD_NUMBER = 8;
    private long score_;
    public boolean hasScore() {
      return ((bitField0_ & 0x00000080) == 0x00000080);
    }
    public long getScore() {
      return score_;
    }

    /**
     * Unlike PearsonStat, two defaults are non-zero: pv is 1 and score is -1. This is why an
     * absent score reads as -1.
     */
    private void initFields() {
      key_ = ByteString.EMPTY;
      tag_ = 0;
      pv_ = 1L;
      rdclk_ = 0L;
      p4Pclk_ = 0L;
      p4Pcost_ = 0L;
      feaname_ = "";
      score_ = -1L;
    }
    private byte memoizedIsInitialized = -1;
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      memoizedIsInitialized = 1;
      return true;
    }

    public void writeTo(CodedOutputStream output)
                        throws IOException {
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, key_);
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        // The int32 is written as a varint; a negative tag is sign-extended and takes 10 bytes.
        output.writeInt32(2, tag_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeUInt64(3, pv_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        output.writeUInt64(4, rdclk_);
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        output.writeUInt64(5, p4Pclk_);
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        output.writeUInt64(6, p4Pcost_);
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        // Goes through getFeanameBytes, so a String value is encoded once and the bytes are cached
        // for the size computation.
        output.writeBytes(7, getFeanameBytes());
      }
      if (((bitField0_ & 0x00000080) == 0x00000080)) {
        output.writeInt64(8, score_);
      }
      getUnknownFields().writeTo(output);
    }

    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += CodedOutputStream
          .computeBytesSize(1, key_);
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += CodedOutputStream
          .computeInt32Size(2, tag_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        // Varint sizes grow with the value: pv=1 costs 1 tag byte plus 1 byte, and 300 would cost
        // 1 plus 2.
        size += CodedOutputStream
          .computeUInt64Size(3, pv_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        size += CodedOutputStream
          .computeUInt64Size(4, rdclk_);
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        size += CodedOutputStream
          .computeUInt64Size(5, p4Pclk_);
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        size += CodedOutputStream
          .computeUInt64Size(6, p4Pcost_);
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        size += CodedOutputStream
          .computeBytesSize(7, getFeanameBytes());
      }
      // A negative int64 always takes 10 varint bytes, so the default score of -1, when explicitly
      // set, costs 11 bytes with its tag.
      if (((bitField0_ & 0x00000080) == 0x00000080)) {
        size += CodedOutputStream
          .computeInt64Size(8, score_);
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }

    private static final long serialVersionUID = 0L;
    @Override
    protected Object writeReplace()
        throws ObjectStreamException {
      return super.writeReplace();
    }

    public static Feature parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static Feature parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static Feature parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static Feature parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static Feature parseFrom(InputStream input)
        throws IOException {
      return PARSER.parseFrom(input);
    }
    public static Feature parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    public static Feature parseDelimitedFrom(InputStream input)
        throws IOException {
      return PARSER.parseDelimitedFrom(input);
    }
    public static Feature parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseDelimitedFrom(input, extensionRegistry);
    }
    public static Feature parseFrom(
        CodedInputStream input)
        throws IOException {
      return PARSER.parseFrom(input);
    }
    public static Feature parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }

    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(Feature prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }

    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Mutable counterpart of Feature. Its field initializers use the same non-zero defaults as
     * initFields, so a fresh builder reads pv=1 and score=-1.
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder>
       implements FeatureOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return Message.internal_static_husky_eval_Feature_descriptor;
      }

      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return Message.internal_static_husky_eval_Feature_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                Feature.class, Builder.class);
      }

      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        if (Feature.alwaysUseFieldBuilders) {
        }
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Resets pv to 1 and score to -1 rather than 0, keeping the builder in step with the message
       * defaults.
       */
      public Builder clear() {
        super.clear();
        key_ = ByteString.EMPTY;
        bitField0_ = (bitField0_ & ~0x00000001);
        tag_ = 0;
        bitField0_ = (bitField0_ & ~0x00000002);
        pv_ = 1L;
        bitField0_ = (bitField0_ & ~0x00000004);
        rdclk_ = 0L;
        bitField0_ = (bitField0_ & ~0x00000008);
        p4Pclk_ = 0L;
        bitField0_ = (bitField0_ & ~0x00000010);
        p4Pcost_ = 0L;
        bitField0_ = (bitField0_ & ~0x00000020);
        feaname_ = "";
        bitField0_ = (bitField0_ & ~0x00000040);
        score_ = -1L;
        bitField0_ = (bitField0_ & ~0x00000080);
        return this;
      }

      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public Descriptors.Descriptor
          getDescriptorForType() {
        return Message.internal_static_husky_eval_Feature_descriptor;
      }

      public Feature getDefaultInstanceForType() {
        return Feature.getDefaultInstance();
      }

      public Feature build() {
        Feature result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies the feaname reference as it is, whether String or ByteString; both are immutable,
       * so sharing it is harmless.
       */
      public Feature buildPartial() {
        Feature result = new Feature(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.key_ = key_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.tag_ = tag_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.pv_ = pv_;
        if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
          to_bitField0_ |= 0x00000008;
        }
        result.rdclk_ = rdclk_;
        if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
          to_bitField0_ |= 0x00000010;
        }
        result.p4Pclk_ = p4Pclk_;
        if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
          to_bitField0_ |= 0x00000020;
        }
        result.p4Pcost_ = p4Pcost_;
        if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
          to_bitField0_ |= 0x00000040;
        }
        result.feaname_ = feaname_;
        if (((from_bitField0_ & 0x00000080) == 0x00000080)) {
          to_bitField0_ |= 0x00000080;
        }
        result.score_ = score_;
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
      }

      public Builder mergeFrom(com.google.protobuf.Message other) {
        if (other instanceof Feature) {
          return mergeFrom((Feature)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(Feature other) {
        if (other == Feature.getDefaultInstance()) return this;
        if (other.hasKey()) {
          setKey(other.getKey());
        }
        if (other.hasTag()) {
          setTag(other.getTag());
        }
        if (other.hasPv()) {
          setPv(other.getPv());
        }
        if (other.hasRdclk()) {
          setRdclk(other.getRdclk());
        }
        if (other.hasP4Pclk()) {
          setP4Pclk(other.getP4Pclk());
        }
        if (other.hasP4Pcost()) {
          setP4Pcost(other.getP4Pcost());
        }
        // Copies the other message's raw field directly instead of calling setFeaname, which
        // avoids decoding bytes into a String only to encode them again.
        if (other.hasFeaname()) {
          bitField0_ |= 0x00000040;
          feaname_ = other.feaname_;
          onChanged();
        }
        if (other.hasScore()) {
          setScore(other.getScore());
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        Feature parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          parsedMessage = (Feature) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      private int bitField0_;

      private ByteString key_ = ByteString.EMPTY;
      public boolean hasKey() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      public ByteString getKey() {
        return key_;
      }
      /**
       * Rejects null before touching the presence bit, so a failed call leaves the builder
       * unchanged.
       */
      public Builder setKey(ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
        key_ = value;
        onChanged();
        return this;
      }

      public Builder clearKey() {
        bitField0_ = (bitField0_ & ~0x00000001);
        // Restores the default instance's key, which initFields set to ByteString.EMPTY.
        key_ = getDefaultInstance().getKey();
        onChanged();
        return this;
      }
      private int tag_ ;
      public boolean hasTag() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      public int getTag() {
        return tag_;
      }
      public Builder setTag(int value) {
        bitField0_ |= 0x00000002;
        tag_ = value;
        onChanged();
        return this;
      }

      public Builder clearTag() {
        bitField0_ = (bitField0_ & ~0x00000002);
        tag_ = 0;
        onChanged();
        return this;
      }
      private long pv_ = 1L ;
      public boolean hasPv() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      public long getPv() {
        return pv_;
      }
      public Builder setPv(long value) {
        bitField0_ |= 0x00000004;
        pv_ = value;
        onChanged();
        return this;
      }

      /**
       * Restores 1, not 0, matching initFields.
       */
      public Builder clearPv() {
        bitField0_ = (bitField0_ & ~0x00000004);
        pv_ = 1L;
        onChanged();
        return this;
      }
      private long rdclk_ ;
      public boolean hasRdclk() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
      }
      public long getRdclk() {
        return rdclk_;
      }
      public Builder setRdclk(long value) {
        bitField0_ |= 0x00000008;
        rdclk_ = value;
        onChanged();
        return this;
      }

      public Builder clearRdclk() {
        bitField0_ = (bitField0_ & ~0x00000008);
        rdclk_ = 0L;
        onChanged();
        return this;
      }
      private long p4Pclk_ ;
      public boolean hasP4Pclk() {
        return ((bitField0_ & 0x00000010) == 0x00000010);
      }
      public long getP4Pclk() {
        return p4Pclk_;
      }
      public Builder setP4Pclk(long value) {
        bitField0_ |= 0x00000010;
        p4Pclk_ = value;
        onChanged();
        return this;
      }

      public Builder clearP4Pclk() {
        bitField0_ = (bitField0_ & ~0x00000010);
        p4Pclk_ = 0L;
        onChanged();
        return this;
      }
      private long p4Pcost_ ;
      public boolean hasP4Pcost() {
        return ((bitField0_ & 0x00000020) == 0x00000020);
      }
      public long getP4Pcost() {
        return p4Pcost_;
      }
      public Builder setP4Pcost(long value) {
        bitField0_ |= 0x00000020;
        p4Pcost_ = value;
        onChanged();
        return this;
      }

      public Builder clearP4Pcost() {
        bitField0_ = (bitField0_ & ~0x00000020);
        p4Pcost_ = 0L;
        onChanged();
        return this;
      }
      /**
       * Like the message field, this holds either a String or a ByteString.
       */
      private Object feaname_ = "";
      public boolean hasFeaname() {
        return ((bitField0_ & 0x00000040) == 0x00000040);
      }
      /**
       * Decodes a ByteString and caches the resulting String whether or not the bytes were valid
       * UTF-8. After this, getFeanameBytes re-encodes the String instead of returning the bytes
       * that were set.
       */
      public String getFeaname() {
        Object ref = feaname_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref)
              .toStringUtf8();
          feaname_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public ByteString
          getFeanameBytes() {
        Object ref = feaname_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8((String) ref);
          feaname_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * Stores the String as given; it is encoded to bytes only when they are requested or when
       * the message is written.
       */
      public Builder setFeaname(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000040;
        feaname_ = value;
        onChanged();
        return this;
      }

      public Builder clearFeaname() {
        bitField0_ = (bitField0_ & ~0x00000040);
        feaname_ = getDefaultInstance().getFeaname();
        onChanged();
        return this;
      }

      /**
       * Stores the bytes without checking that they are valid UTF-8; they are decoded only when a
       * String is requested.
       */
      public Builder setFeanameBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000040;
        feaname_ = value;
        onChanged();
        return this;
      }
      private long score_ = -1L ;
      public boolean hasScore() {
        return ((bitField0_ & 0x00000080) == 0x00000080);
      }
      public long getScore() {
        return score_;
      }
      public Builder setScore(long value) {
        bitField0_ |= 0x00000080;
        score_ = value;
        onChanged();
        return this;
      }

      /**
       * Restores -1, matching initFields, so a cleared score reads the same as one that was never
       * set.
       */
      public Builder clearScore() {
        bitField0_ = (bitField0_ & ~0x00000080);
        score_ = -1L;
        onChanged();
        return this;
      }
    }
    static {
      // Same setup as PearsonStat: the default instance is created without init and then given
      // defaults that include pv=1 and score=-1.
      defaultInstance = new Feature(true);
      defaultInstance.initFields();
    }
  }

  /**
   * These four fields are assigned by the assigner in the static block below and read by both
   * message classes and their builders.
   */
  private static Descriptors.Descriptor
    internal_static_husky_eval_PearsonStat_descriptor;
  private static
    GeneratedMessage.FieldAccessorTable internal_static_husky_eval_PearsonStat_fieldAccessorTable;
  private static Descriptors.Descriptor
    internal_static_husky_eval_Feature_descriptor;
  private static
    GeneratedMessage.FieldAccessorTable internal_static_husky_eval_Feature_fieldAccessorTable;

  /**
   * Returns the file descriptor built in the static block; the message-level getDescriptor methods
   * read from the fields it fills.
   */
  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static Descriptors.FileDescriptor
      descriptor;
  static {
    // The serialized descriptor of the schema file, held as a Java string literal and parsed by
    // the build call below; the reflection tables depend on it.
    String[] descriptorData = {
      "\n5src/main/protobuf/com/taobao/husky/eval/message.proto\022\n" +
      "husky.eval\"g\n\013PearsonStat\022\n\n\002xy\030\001 \001(\001\022\t\n\001x" +
      "\030\002 \001(\001\022\t\n\001y\030\003 \001(\001\022\n\n\002x2\030\004 \001(\001\022\n\n\002y2\030\005 \001" +
      "(\001\022\017\n\007coverPv\030\006 \001(\006\022\r\n\005allPv\030\007 \001(\006\"\217\001\n\007" +
      "Feature\022\013\n\003key\030\001 \001(\014\022\013\n\003tag\030\002 \001(\005\022\r\n\002pv" +
      "\030\003 \001(\004:\0011\022\020\n\005rdclk\030\004 \001(\004:\0010\022\021\n\006p4pclk\030\005" +
      " \001(\004:\0010\022\022\n\007p4pcost\030\006 \001(\004:\0010\022\017\n\007feaname\030" +
      "\007 \001(\t\022\021\n\005score\030\010 \001(\003:\002-1B\027\n\025com.taobao.h" +
      "usky.eval"
    };
    // Callback run once the descriptor is built: it stores the root, then takes message type 0 for
    // PearsonStat and 1 for Feature, in the order the schema declares them.
    Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
        new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
          public ExtensionRegistry assignDescriptors(
              Descriptors.FileDescriptor root) {
            descriptor = root;
            internal_static_husky_eval_PearsonStat_descriptor =
              getDescriptor().getMessageTypes().get(0);
            // The names are matched to the hasX, getX and setX methods by reflection, so they must
            // stay in field order and in step with those method names.
            internal_static_husky_eval_PearsonStat_fieldAccessorTable = new
              GeneratedMessage.FieldAccessorTable(
                internal_static_husky_eval_PearsonStat_descriptor,
                new String[] { "Xy", "X", "Y", "X2", "Y2", "CoverPv", "AllPv", });
            internal_static_husky_eval_Feature_descriptor =
              getDescriptor().getMessageTypes().get(1);
            internal_static_husky_eval_Feature_fieldAccessorTable = new
              GeneratedMessage.FieldAccessorTable(
                internal_static_husky_eval_Feature_descriptor,
                new String[] { "Key", "Tag", "Pv", "Rdclk", "P4Pclk", "P4Pcost", "Feaname", "Score", });
            // Returning null means no extension registry is needed for this file.
            return null;
          }
        };
    // Builds the file descriptor with an empty dependency array and then calls the assigner above.
    Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
        }, assigner);
  }

}
