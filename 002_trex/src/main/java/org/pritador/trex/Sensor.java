/*
 * Defines the wire messages for sensor data and their builders. A SensorMessage holds a list of
 * Sample readings, an optional GpsError fix and a list of Predicate observations from the Trex
 * types. Each message class is immutable once built and has a mutable Builder. Parsing always goes
 * through a builder: mergeFrom reads tagged fields from the stream, then buildParsed checks
 * required fields and returns the message. Serialization first computes and caches the byte size,
 * then writes each set field with its tag. Descriptors and reflection tables sit in static fields
 * of Sensor and are filled by its static block, which must run before any getDescriptor or
 * reflective call returns a usable value.
 */
package org.pritador.trex;

/**
 * Outer holder for the nested message types and the shared descriptor state. The private
 * constructor keeps it from being instantiated.
 */
public final class Sensor {
  private Sensor() {}
  /**
   * The body is empty, so the registry passed in comes back unchanged. None of the types shown
   * here declares an extension to register.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
  }
  /**
   * Read-only view that both SensorMessage and its Builder implement, so code can read either one
   * without building first.
   */
  public interface SensorMessageOrBuilder
      extends com.google.protobuf.MessageOrBuilder {
    
    // repeated .org.pritador.trex.SensorMessage.Sample sample = 2;
    java.util.List<org.pritador.trex.Sensor.SensorMessage.Sample> 
        getSampleList();
    /**
     * Delegates to List.get, so an index outside 0..getSampleCount()-1 throws
     * IndexOutOfBoundsException.
     */
    org.pritador.trex.Sensor.SensorMessage.Sample getSample(int index);
    int getSampleCount();
    /**
     * Holds the same elements as getSampleList, typed by the read interface. On a builder in
     * field-builder mode these elements can be live nested builders rather than built messages.
     */
    java.util.List<? extends org.pritador.trex.Sensor.SensorMessage.SampleOrBuilder> 
        getSampleOrBuilderList();
    org.pritador.trex.Sensor.SensorMessage.SampleOrBuilder getSampleOrBuilder(
        int index);
    
    // optional .org.pritador.trex.SensorMessage.GpsError gps_fix = 1;
    boolean hasGpsFix();
    org.pritador.trex.Sensor.SensorMessage.GpsError getGpsFix();
    org.pritador.trex.Sensor.SensorMessage.GpsErrorOrBuilder getGpsFixOrBuilder();
    
    // repeated .org.pritador.trex.Predicate observations = 3;
    java.util.List<org.pritador.trex.Trex.Predicate> 
        getObservationsList();
    /**
     * Elements are Predicate messages from the Trex types. This file depends on them, and the
     * static block loads the Trex descriptor before its own.
     */
    org.pritador.trex.Trex.Predicate getObservations(int index);
    int getObservationsCount();
    java.util.List<? extends org.pritador.trex.Trex.PredicateOrBuilder> 
        getObservationsOrBuilderList();
    org.pritador.trex.Trex.PredicateOrBuilder getObservationsOrBuilder(
        int index);
  }
  /**
   * Immutable container for one batch of sensor data. Readers use the getters, and changes go
   * through toBuilder and a new build.
   */
  public static final class SensorMessage extends
      com.google.protobuf.GeneratedMessage
      implements SensorMessageOrBuilder {
    // Use SensorMessage.newBuilder() to construct.
    private SensorMessage(Builder builder) {
      // The base class takes the builder's unknown fields. The known field values are assigned
      // afterwards, one by one, by Builder.buildPartial.
      super(builder);
    }
    /**
     * Used only by the static block to create the default instance. It skips all setup, so the
     * fields stay null until initFields runs.
     */
    private SensorMessage(boolean noInit) {}
    
    /**
     * Shared instance with no field set. It is returned for unset sub-messages, and mergeFrom
     * checks against it by identity to skip merging.
     */
    private static final SensorMessage defaultInstance;
    public static SensorMessage getDefaultInstance() {
      return defaultInstance;
    }
    
    public SensorMessage getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      // Reading this static field triggers initialization of Sensor, whose static block fills it
      // through the descriptor assigner.
      return org.pritador.trex.Sensor.internal_static_org_pritador_trex_SensorMessage_descriptor;
    }
    
    protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      // The base class's reflective get, set and has operations look fields up in this table,
      // which maps each descriptor field to the accessor methods on this class.
      return org.pritador.trex.Sensor.internal_static_org_pritador_trex_SensorMessage_fieldAccessorTable;
    }
    
    /**
     * Read interface shared by Sample and Sample.Builder.
     */
    public interface SampleOrBuilder
        extends com.google.protobuf.MessageOrBuilder {
      
      // required uint64 utime = 1;
      boolean hasUtime();
      /**
       * A uint64 is held in a signed long, so values above Long.MAX_VALUE read back as negative
       * numbers.
       */
      long getUtime();
      
      // required float northing = 2;
      boolean hasNorthing();
      float getNorthing();
      
      // required float easting = 3;
      boolean hasEasting();
      float getEasting();
      
      // required float depth = 4;
      boolean hasDepth();
      float getDepth();
      
      // optional float temperature = 5;
      boolean hasTemperature();
      /**
       * Like every optional numeric field here, this returns 0 when unset. Use hasTemperature to
       * tell unset from a real zero reading.
       */
      float getTemperature();
      
      // optional float salinity = 6;
      boolean hasSalinity();
      float getSalinity();
      
      // optional float nitrate = 7;
      boolean hasNitrate();
      float getNitrate();
      
      // optional int32 gulper_id = 8;
      boolean hasGulperId();
      int getGulperId();
      
      // optional float chfl = 9;
      boolean hasChfl();
      float getChfl();
      
      // optional uint32 utm_zone = 10 [default = 10];
      boolean hasUtmZone();
      /**
       * Returns 10 when the field is unset, so hasUtmZone() can be false while this getter still
       * gives a usable zone.
       */
      int getUtmZone();
      
      // optional string utm_letter = 11 [default = "N"];
      boolean hasUtmLetter();
      /**
       * Returns "N" when unset.
       */
      String getUtmLetter();
      
      // optional string system_id = 12;
      boolean hasSystemId();
      /**
       * Returns the empty string when unset.
       */
      String getSystemId();
    }
    /**
     * One sensor reading: a time, a position given as northing, easting and depth, and optional
     * measurements and identifiers.
     */
    public static final class Sample extends
        com.google.protobuf.GeneratedMessage
        implements SampleOrBuilder {
      // Use Sample.newBuilder() to construct.
      private Sample(Builder builder) {
        super(builder);
      }
      /**
       * Only the static block uses this constructor, to build the default instance before
       * initFields fills its values.
       */
      private Sample(boolean noInit) {}
      
      /**
       * All-defaults Sample with no presence bit set. It is shared by getDefaultInstance and by
       * the builder's clear operations for string fields.
       */
      private static final Sample defaultInstance;
      public static Sample getDefaultInstance() {
        return defaultInstance;
      }
      
      public Sample getDefaultInstanceForType() {
        return defaultInstance;
      }
      
      public static final com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        return org.pritador.trex.Sensor.internal_static_org_pritador_trex_SensorMessage_Sample_descriptor;
      }
      
      protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
          internalGetFieldAccessorTable() {
        return org.pritador.trex.Sensor.internal_static_org_pritador_trex_SensorMessage_Sample_fieldAccessorTable;
      }
      
      /**
       * Presence bits, one per field in declaration order: 0x1 is utime, then 0x2, 0x4 and so on
       * up to 0x800 for system_id. For example, 0x200 is bit 9, for utm_zone (field 10). A built
       * Sample keeps the same bit layout as its Builder.
       */
      private int bitField0_;
      // required uint64 utime = 1;
      public static final int UTIME_FIELD_NUMBER = 1;
      private long utime_;
      public boolean hasUtime() {
        // Presence test: true only if the utime bit was copied in by buildPartial from a builder
        // where it was set or parsed.
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      public long getUtime() {
        return utime_;
      }
      
      // required float northing = 2;
      public static final int NORTHING_FIELD_NUMBER = 2;
      private float northing_;
      public boolean hasNorthing() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      public float getNorthing() {
        return northing_;
      }
      
      // required float easting = 3;
      public static final int EASTING_FIELD_NUMBER = 3;
      private float easting_;
      public boolean hasEasting() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      public float getEasting() {
        return easting_;
      }
      
      // required float depth = 4;
      public static final int DEPTH_FIELD_NUMBER = 4;
      private float depth_;
      public boolean hasDepth() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
      }
      public float getDepth() {
        return depth_;
      }
      
      // optional float temperature = 5;
      public static final int TEMPERATURE_FIELD_NUMBER = 5;
      private float temperature_;
      public boolean hasTemperature() {
        return ((bitField0_ & 0x00000010) == 0x00000010);
      }
      public float getTemperature() {
        return temperature_;
      }
      
      // optional float salinity = 6;
      public static final int SALINITY_FIELD_NUMBER = 6;
      private float salinity_;
      public boolean hasSalinity() {
        return ((bitField0_ & 0x00000020) == 0x00000020);
      }
      public float getSalinity() {
        return salinity_;
      }
      
      // optional float nitrate = 7;
      public static final int NITRATE_FIELD_NUMBER = 7;
      private float nitrate_;
      public boolean hasNitrate() {
        return ((bitField0_ & 0x00000040) == 0x00000040);
      }
      public float getNitrate() {
        return nitrate_;
      }
      
      // optional int32 gulper_id = 8;
      public static final int GULPER_ID_FIELD_NUMBER = 8;
      /**
       * int32 on the wire; negative ids are written as ten-byte varints by writeInt32.
       */
      private int gulperId_;
      public boolean hasGulperId() {
        return ((bitField0_ & 0x00000080) == 0x00000080);
      }
      public int getGulperId() {
        return gulperId_;
      }
      
      // optional float chfl = 9;
      public static final int CHFL_FIELD_NUMBER = 9;
      private float chfl_;
      public boolean hasChfl() {
        return ((bitField0_ & 0x00000100) == 0x00000100);
      }
      public float getChfl() {
        return chfl_;
      }
      
      // optional uint32 utm_zone = 10 [default = 10];
      public static final int UTM_ZONE_FIELD_NUMBER = 10;
      /**
       * uint32 held in a Java int, so values above Integer.MAX_VALUE appear negative.
       */
      private int utmZone_;
      public boolean hasUtmZone() {
        return ((bitField0_ & 0x00000200) == 0x00000200);
      }
      public int getUtmZone() {
        return utmZone_;
      }
      
      // optional string utm_letter = 11 [default = "N"];
      public static final int UTM_LETTER_FIELD_NUMBER = 11;
      /**
       * Holds either a String or the raw ByteString read from the wire. Each accessor converts
       * lazily and caches its result back into this field.
       */
      private java.lang.Object utmLetter_;
      public boolean hasUtmLetter() {
        return ((bitField0_ & 0x00000400) == 0x00000400);
      }
      /**
       * Decodes stored bytes as UTF-8. It caches the String only when the bytes are valid UTF-8,
       * so for invalid input the original bytes stay in place for re-serialization and each call
       * decodes them again.
       */
      public String getUtmLetter() {
        java.lang.Object ref = utmLetter_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          com.google.protobuf.ByteString bs = 
              (com.google.protobuf.ByteString) ref;
          String s = bs.toStringUtf8();
          if (com.google.protobuf.Internal.isValidUtf8(bs)) {
            utmLetter_ = s;
          }
          return s;
        }
      }
      /**
       * Inverse of getUtmLetter: it encodes a stored String once and caches the ByteString, so
       * repeated getSerializedSize and writeTo calls reuse the same bytes.
       */
      private com.google.protobuf.ByteString getUtmLetterBytes() {
        java.lang.Object ref = utmLetter_;
        if (ref instanceof String) {
          com.google.protobuf.ByteString b = 
              com.google.protobuf.ByteString.copyFromUtf8((String) ref);
          utmLetter_ = b;
          return b;
        } else {
          return (com.google.protobuf.ByteString) ref;
        }
      }
      
      // optional string system_id = 12;
      public static final int SYSTEM_ID_FIELD_NUMBER = 12;
      /**
       * Same String-or-ByteString storage as utmLetter_, with the empty string as its default.
       */
      private java.lang.Object systemId_;
      public boolean hasSystemId() {
        return ((bitField0_ & 0x00000800) == 0x00000800);
      }
      /**
       * Same decode-and-cache rule as getUtmLetter: the String replaces the stored bytes only if
       * they are valid UTF-8.
       */
      public String getSystemId() {
        java.lang.Object ref = systemId_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          com.google.protobuf.ByteString bs = 
              (com.google.protobuf.ByteString) ref;
          String s = bs.toStringUtf8();
          if (com.google.protobuf.Internal.isValidUtf8(bs)) {
            systemId_ = s;
          }
          return s;
        }
      }
      /**
       * Encodes and caches the UTF-8 bytes of a stored String. It is used only by the size and
       * write paths.
       */
      private com.google.protobuf.ByteString getSystemIdBytes() {
        java.lang.Object ref = systemId_;
        if (ref instanceof String) {
          com.google.protobuf.ByteString b = 
              com.google.protobuf.ByteString.copyFromUtf8((String) ref);
          systemId_ = b;
          return b;
        } else {
          return (com.google.protobuf.ByteString) ref;
        }
      }
      
      /**
       * Applied only to the default instance. It sets the declared defaults (utm_zone 10,
       * utm_letter "N", system_id "") and leaves bitField0_ at zero, so every has method on the
       * default instance returns false.
       */
      private void initFields() {
        utime_ = 0L;
        northing_ = 0F;
        easting_ = 0F;
        depth_ = 0F;
        temperature_ = 0F;
        salinity_ = 0F;
        nitrate_ = 0F;
        gulperId_ = 0;
        chfl_ = 0F;
        utmZone_ = 10;
        utmLetter_ = "N";
        systemId_ = "";
      }
      /**
       * Tri-state cache: -1 means not yet computed, 0 means known invalid, 1 means known valid.
       * The fields of a built message are not reassigned after buildPartial, so the answer does
       * not change.
       */
      private byte memoizedIsInitialized = -1;
      /**
       * Checks the four required fields in order and stops at the first missing one. For example,
       * a sample with utime, northing and easting set but no depth fails at the fourth check; 0 is
       * stored, and later calls return false straight from the cache.
       */
      public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized != -1) return isInitialized == 1;
        
        if (!hasUtime()) {
          memoizedIsInitialized = 0;
          return false;
        }
        if (!hasNorthing()) {
          memoizedIsInitialized = 0;
          return false;
        }
        if (!hasEasting()) {
          memoizedIsInitialized = 0;
          return false;
        }
        if (!hasDepth()) {
          memoizedIsInitialized = 0;
          return false;
        }
        memoizedIsInitialized = 1;
        return true;
      }
      
      /**
       * Writes each field whose presence bit is set, in field-number order 1 to 12, then the
       * unknown fields. An unset utm_zone is not written even though getUtmZone returns 10.
       */
      public void writeTo(com.google.protobuf.CodedOutputStream output)
                          throws java.io.IOException {
        // The returned size is discarded. The call only fills memoizedSerializedSize before any
        // bytes are written.
        getSerializedSize();
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
          // uint64 varint: utime 300 takes one tag byte plus two varint bytes.
          output.writeUInt64(1, utime_);
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
          output.writeFloat(2, northing_);
        }
        if (((bitField0_ & 0x00000004) == 0x00000004)) {
          output.writeFloat(3, easting_);
        }
        if (((bitField0_ & 0x00000008) == 0x00000008)) {
          output.writeFloat(4, depth_);
        }
        if (((bitField0_ & 0x00000010) == 0x00000010)) {
          output.writeFloat(5, temperature_);
        }
        if (((bitField0_ & 0x00000020) == 0x00000020)) {
          output.writeFloat(6, salinity_);
        }
        if (((bitField0_ & 0x00000040) == 0x00000040)) {
          output.writeFloat(7, nitrate_);
        }
        if (((bitField0_ & 0x00000080) == 0x00000080)) {
          // writeInt32 sign-extends negatives, so a negative gulper id costs a ten-byte varint.
          output.writeInt32(8, gulperId_);
        }
        if (((bitField0_ & 0x00000100) == 0x00000100)) {
          output.writeFloat(9, chfl_);
        }
        if (((bitField0_ & 0x00000200) == 0x00000200)) {
          output.writeUInt32(10, utmZone_);
        }
        if (((bitField0_ & 0x00000400) == 0x00000400)) {
          // Writes through getUtmLetterBytes so that bytes kept from parsing are reused without
          // being decoded and encoded again.
          output.writeBytes(11, getUtmLetterBytes());
        }
        if (((bitField0_ & 0x00000800) == 0x00000800)) {
          output.writeBytes(12, getSystemIdBytes());
        }
        // Fields this class did not recognise while parsing are kept and written back after the
        // known ones, so a parse-then-write round trip preserves them.
        getUnknownFields().writeTo(output);
      }
      
      /**
       * -1 means not computed yet; any other value is the cached byte count.
       */
      private int memoizedSerializedSize = -1;
      /**
       * Sums the tag plus value size of every set field. For example, with only the required
       * fields set and utime = 300, the sum is 3 bytes for utime (1 tag + 2 varint) plus 5 each
       * for northing, easting and depth (1 tag + 4 float) = 18. The result is cached.
       */
      public int getSerializedSize() {
        int size = memoizedSerializedSize;
        if (size != -1) return size;
      
        size = 0;
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
          size += com.google.protobuf.CodedOutputStream
            .computeUInt64Size(1, utime_);
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
          size += com.google.protobuf.CodedOutputStream
            .computeFloatSize(2, northing_);
        }
        if (((bitField0_ & 0x00000004) == 0x00000004)) {
          size += com.google.protobuf.CodedOutputStream
            .computeFloatSize(3, easting_);
        }
        if (((bitField0_ & 0x00000008) == 0x00000008)) {
          size += com.google.protobuf.CodedOutputStream
            .computeFloatSize(4, depth_);
        }
        if (((bitField0_ & 0x00000010) == 0x00000010)) {
          size += com.google.protobuf.CodedOutputStream
            .computeFloatSize(5, temperature_);
        }
        if (((bitField0_ & 0x00000020) == 0x00000020)) {
          size += com.google.protobuf.CodedOutputStream
            .computeFloatSize(6, salinity_);
        }
        if (((bitField0_ & 0x00000040) == 0x00000040)) {
          size += com.google.protobuf.CodedOutputStream
            .computeFloatSize(7, nitrate_);
        }
        if (((bitField0_ & 0x00000080) == 0x00000080)) {
          size += com.google.protobuf.CodedOutputStream
            .computeInt32Size(8, gulperId_);
        }
        if (((bitField0_ & 0x00000100) == 0x00000100)) {
          size += com.google.protobuf.CodedOutputStream
            .computeFloatSize(9, chfl_);
        }
        if (((bitField0_ & 0x00000200) == 0x00000200)) {
          size += com.google.protobuf.CodedOutputStream
            .computeUInt32Size(10, utmZone_);
        }
        if (((bitField0_ & 0x00000400) == 0x00000400)) {
          size += com.google.protobuf.CodedOutputStream
            .computeBytesSize(11, getUtmLetterBytes());
        }
        if (((bitField0_ & 0x00000800) == 0x00000800)) {
          size += com.google.protobuf.CodedOutputStream
            .computeBytesSize(12, getSystemIdBytes());
        }
        // Unknown fields count toward the size because writeTo writes them too.
        size += getUnknownFields().getSerializedSize();
        memoizedSerializedSize = size;
        return size;
      }
      
      /**
       * Fixed serialization id for Java serialization of the message object.
       */
      private static final long serialVersionUID = 0L;
      @java.lang.Override
      protected java.lang.Object writeReplace()
          throws java.io.ObjectStreamException {
        // Java serialization goes through the replacement object supplied by the base class rather
        // than these fields directly.
        return super.writeReplace();
      }
      
      /**
       * Parses a complete Sample from bytes. buildParsed throws InvalidProtocolBufferException if
       * any of utime, northing, easting or depth is absent.
       */
      public static org.pritador.trex.Sensor.SensorMessage.Sample parseFrom(
          com.google.protobuf.ByteString data)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data).buildParsed();
      }
      /**
       * The registry is passed down to parseUnknownField for tags this class does not handle
       * itself.
       */
      public static org.pritador.trex.Sensor.SensorMessage.Sample parseFrom(
          com.google.protobuf.ByteString data,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data, extensionRegistry)
                 .buildParsed();
      }
      /**
       * Same as the ByteString overload, but reads from a byte array.
       */
      public static org.pritador.trex.Sensor.SensorMessage.Sample parseFrom(byte[] data)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data).buildParsed();
      }
      public static org.pritador.trex.Sensor.SensorMessage.Sample parseFrom(
          byte[] data,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data, extensionRegistry)
                 .buildParsed();
      }
      /**
       * Reads until the end of the stream, so the stream must hold exactly one Sample and nothing
       * after it.
       */
      public static org.pritador.trex.Sensor.SensorMessage.Sample parseFrom(java.io.InputStream input)
          throws java.io.IOException {
        return newBuilder().mergeFrom(input).buildParsed();
      }
      public static org.pritador.trex.Sensor.SensorMessage.Sample parseFrom(
          java.io.InputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        return newBuilder().mergeFrom(input, extensionRegistry)
                 .buildParsed();
      }
      /**
       * Reads a varint length prefix, then exactly that many bytes, so several Samples can share
       * one stream. Returns null when the stream is already at its end before the prefix.
       */
      public static org.pritador.trex.Sensor.SensorMessage.Sample parseDelimitedFrom(java.io.InputStream input)
          throws java.io.IOException {
        Builder builder = newBuilder();
        if (builder.mergeDelimitedFrom(input)) {
          return builder.buildParsed();
        } else {
          return null;
        }
      }
      /**
       * Delimited read as above, with the registry passed to parseUnknownField.
       */
      public static org.pritador.trex.Sensor.SensorMessage.Sample parseDelimitedFrom(
          java.io.InputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        Builder builder = newBuilder();
        if (builder.mergeDelimitedFrom(input, extensionRegistry)) {
          return builder.buildParsed();
        } else {
          return null;
        }
      }
      /**
       * Reads from a CodedInputStream until tag 0 (end of input) or an end-group tag.
       */
      public static org.pritador.trex.Sensor.SensorMessage.Sample parseFrom(
          com.google.protobuf.CodedInputStream input)
          throws java.io.IOException {
        return newBuilder().mergeFrom(input).buildParsed();
      }
      public static org.pritador.trex.Sensor.SensorMessage.Sample parseFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        return newBuilder().mergeFrom(input, extensionRegistry)
                 .buildParsed();
      }
      
      /**
       * Each call returns a fresh builder holding defaults and no presence bits.
       */
      public static Builder newBuilder() { return Builder.create(); }
      public Builder newBuilderForType() { return newBuilder(); }
      /**
       * Copies only the fields set in the prototype, plus its unknown fields. Passing the default
       * instance gives a builder that is still empty.
       */
      public static Builder newBuilder(org.pritador.trex.Sensor.SensorMessage.Sample prototype) {
        return newBuilder().mergeFrom(prototype);
      }
      /**
       * Starts a builder pre-filled from this message. Edits to the builder do not affect this
       * message.
       */
      public Builder toBuilder() { return newBuilder(this); }
      
      /**
       * The builder created here is tied to a parent builder, so its onChanged calls propagate to
       * the parent.
       */
      @java.lang.Override
      protected Builder newBuilderForType(
          com.google.protobuf.GeneratedMessage.BuilderParent parent) {
        Builder builder = new Builder(parent);
        return builder;
      }
      /**
       * Mutable counterpart of Sample, with its own copy of every field and presence bit.
       * buildPartial copies these into a new Sample, so one builder can produce several
       * independent messages.
       */
      public static final class Builder extends
          com.google.protobuf.GeneratedMessage.Builder<Builder>
         implements org.pritador.trex.Sensor.SensorMessage.SampleOrBuilder {
        public static final com.google.protobuf.Descriptors.Descriptor
            getDescriptor() {
          return org.pritador.trex.Sensor.internal_static_org_pritador_trex_SensorMessage_Sample_descriptor;
        }
        
        protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
            internalGetFieldAccessorTable() {
          return org.pritador.trex.Sensor.internal_static_org_pritador_trex_SensorMessage_Sample_fieldAccessorTable;
        }
        
        // Construct using org.pritador.trex.Sensor.SensorMessage.Sample.newBuilder()
        private Builder() {
          // For Sample the flag check does nothing. The call keeps the same construction order as
          // the other builders.
          maybeForceBuilderInitialization();
        }
        
        private Builder(BuilderParent parent) {
          // Registers the parent that receives change notifications from this nested builder.
          super(parent);
          maybeForceBuilderInitialization();
        }
        private void maybeForceBuilderInitialization() {
          if (org.pritador.trex.Sensor.SensorMessage.Sample.alwaysUseFieldBuilders) {
          }
        }
        /**
         * Factory behind Sample.newBuilder().
         */
        private static Builder create() {
          return new Builder();
        }
        
        /**
         * Resets every field to its declared default and clears its bit, so utm_zone goes back to
         * 10 and utm_letter to "N" with has false. The builder can then be reused.
         */
        public Builder clear() {
          // The base class's own state is reset first, so both it and every field start empty.
          super.clear();
          utime_ = 0L;
          bitField0_ = (bitField0_ & ~0x00000001);
          northing_ = 0F;
          bitField0_ = (bitField0_ & ~0x00000002);
          easting_ = 0F;
          bitField0_ = (bitField0_ & ~0x00000004);
          depth_ = 0F;
          bitField0_ = (bitField0_ & ~0x00000008);
          temperature_ = 0F;
          bitField0_ = (bitField0_ & ~0x00000010);
          salinity_ = 0F;
          bitField0_ = (bitField0_ & ~0x00000020);
          nitrate_ = 0F;
          bitField0_ = (bitField0_ & ~0x00000040);
          gulperId_ = 0;
          bitField0_ = (bitField0_ & ~0x00000080);
          chfl_ = 0F;
          bitField0_ = (bitField0_ & ~0x00000100);
          utmZone_ = 10;
          bitField0_ = (bitField0_ & ~0x00000200);
          utmLetter_ = "N";
          bitField0_ = (bitField0_ & ~0x00000400);
          systemId_ = "";
          bitField0_ = (bitField0_ & ~0x00000800);
          return this;
        }
        
        /**
         * Snapshots the current values through buildPartial and merges them into a fresh builder.
         * Missing required fields do not throw here, because buildPartial skips the check.
         */
        public Builder clone() {
          return create().mergeFrom(buildPartial());
        }
        
        public com.google.protobuf.Descriptors.Descriptor
            getDescriptorForType() {
          return org.pritador.trex.Sensor.SensorMessage.Sample.getDescriptor();
        }
        
        public org.pritador.trex.Sensor.SensorMessage.Sample getDefaultInstanceForType() {
          return org.pritador.trex.Sensor.SensorMessage.Sample.getDefaultInstance();
        }
        
        /**
         * Throws UninitializedMessageException, which is unchecked, when a required field is
         * missing. Use buildPartial to get an incomplete Sample anyway.
         */
        public org.pritador.trex.Sensor.SensorMessage.Sample build() {
          org.pritador.trex.Sensor.SensorMessage.Sample result = buildPartial();
          if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
          }
          return result;
        }
        
        /**
         * Used by the parse methods. It runs the same required-field check as build but turns the
         * failure into InvalidProtocolBufferException, which parse callers already handle.
         */
        private org.pritador.trex.Sensor.SensorMessage.Sample buildParsed()
            throws com.google.protobuf.InvalidProtocolBufferException {
          org.pritador.trex.Sensor.SensorMessage.Sample result = buildPartial();
          if (!result.isInitialized()) {
            throw newUninitializedMessageException(
              result).asInvalidProtocolBufferException();
          }
          return result;
        }
        
        /**
         * Builds a Sample without checking required fields. Each value is copied even when its bit
         * is clear, and each set bit is copied to the same position in the result, so has and get
         * on the Sample match the builder at this moment.
         */
        public org.pritador.trex.Sensor.SensorMessage.Sample buildPartial() {
          org.pritador.trex.Sensor.SensorMessage.Sample result = new org.pritador.trex.Sensor.SensorMessage.Sample(this);
          int from_bitField0_ = bitField0_;
          int to_bitField0_ = 0;
          if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
            to_bitField0_ |= 0x00000001;
          }
          result.utime_ = utime_;
          if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
            to_bitField0_ |= 0x00000002;
          }
          result.northing_ = northing_;
          if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
            to_bitField0_ |= 0x00000004;
          }
          result.easting_ = easting_;
          if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
            to_bitField0_ |= 0x00000008;
          }
          result.depth_ = depth_;
          if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
            to_bitField0_ |= 0x00000010;
          }
          result.temperature_ = temperature_;
          if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
            to_bitField0_ |= 0x00000020;
          }
          result.salinity_ = salinity_;
          if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
            to_bitField0_ |= 0x00000040;
          }
          result.nitrate_ = nitrate_;
          if (((from_bitField0_ & 0x00000080) == 0x00000080)) {
            to_bitField0_ |= 0x00000080;
          }
          result.gulperId_ = gulperId_;
          if (((from_bitField0_ & 0x00000100) == 0x00000100)) {
            to_bitField0_ |= 0x00000100;
          }
          result.chfl_ = chfl_;
          if (((from_bitField0_ & 0x00000200) == 0x00000200)) {
            to_bitField0_ |= 0x00000200;
          }
          result.utmZone_ = utmZone_;
          if (((from_bitField0_ & 0x00000400) == 0x00000400)) {
            to_bitField0_ |= 0x00000400;
          }
          result.utmLetter_ = utmLetter_;
          if (((from_bitField0_ & 0x00000800) == 0x00000800)) {
            to_bitField0_ |= 0x00000800;
          }
          result.systemId_ = systemId_;
          result.bitField0_ = to_bitField0_;
          // Lets the base class record that a message was built from this builder's current state.
          onBuilt();
          return result;
        }
        
        /**
         * Merges another Sample through the typed overload. Any other message type is handed to
         * the base class's reflective merge.
         */
        public Builder mergeFrom(com.google.protobuf.Message other) {
          if (other instanceof org.pritador.trex.Sensor.SensorMessage.Sample) {
            return mergeFrom((org.pritador.trex.Sensor.SensorMessage.Sample)other);
          } else {
            super.mergeFrom(other);
            return this;
          }
        }
        
        /**
         * Fields set in other overwrite this builder's values, and unset ones are left alone. For
         * example, a builder with depth 5.0 merged with a Sample that has only temperature 12.5
         * keeps depth 5.0 and gains temperature.
         */
        public Builder mergeFrom(org.pritador.trex.Sensor.SensorMessage.Sample other) {
          // The default instance has no fields set and no unknown fields, so merging it would
          // change nothing and is skipped by identity.
          if (other == org.pritador.trex.Sensor.SensorMessage.Sample.getDefaultInstance()) return this;
          if (other.hasUtime()) {
            setUtime(other.getUtime());
          }
          if (other.hasNorthing()) {
            setNorthing(other.getNorthing());
          }
          if (other.hasEasting()) {
            setEasting(other.getEasting());
          }
          if (other.hasDepth()) {
            setDepth(other.getDepth());
          }
          if (other.hasTemperature()) {
            setTemperature(other.getTemperature());
          }
          if (other.hasSalinity()) {
            setSalinity(other.getSalinity());
          }
          if (other.hasNitrate()) {
            setNitrate(other.getNitrate());
          }
          if (other.hasGulperId()) {
            setGulperId(other.getGulperId());
          }
          if (other.hasChfl()) {
            setChfl(other.getChfl());
          }
          if (other.hasUtmZone()) {
            setUtmZone(other.getUtmZone());
          }
          if (other.hasUtmLetter()) {
            // Goes through the String getter, so the value reaches the builder as a String even if
            // the source held raw bytes.
            setUtmLetter(other.getUtmLetter());
          }
          if (other.hasSystemId()) {
            setSystemId(other.getSystemId());
          }
          // Unknown fields from other are appended to this builder's unknown fields.
          this.mergeUnknownFields(other.getUnknownFields());
          return this;
        }
        
        /**
         * Not cached, because builder fields can change between calls. The required set is the
         * same as Sample.isInitialized.
         */
        public final boolean isInitialized() {
          if (!hasUtime()) {
            
            return false;
          }
          if (!hasNorthing()) {
            
            return false;
          }
          if (!hasEasting()) {
            
            return false;
          }
          if (!hasDepth()) {
            
            return false;
          }
          return true;
        }
        
        /**
         * Reads tags until the input ends. Each tag is field number shifted left by 3, OR the wire
         * type, and selects which field to fill. A field that appears twice keeps its last value,
         * because every case overwrites.
         */
        public Builder mergeFrom(
            com.google.protobuf.CodedInputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
          // Starts from the unknown fields already held, so fields that are unknown here
          // accumulate across repeated merges.
          com.google.protobuf.UnknownFieldSet.Builder unknownFields =
            com.google.protobuf.UnknownFieldSet.newBuilder(
              this.getUnknownFields());
          while (true) {
            int tag = input.readTag();
            switch (tag) {
              // Tag 0 means the input is exhausted. The collected unknown fields are stored and
              // the merge ends.
              case 0:
                this.setUnknownFields(unknownFields.build());
                onChanged();
                return this;
              // Java matches switch cases by value, not by position, so this branch only handles
              // tags no case below claims. parseUnknownField returns false on an end-group tag,
              // which ends this message.
              default: {
                if (!parseUnknownField(input, unknownFields,
                                       extensionRegistry, tag)) {
                  this.setUnknownFields(unknownFields.build());
                  onChanged();
                  return this;
                }
                break;
              }
              // 8 = 1 << 3 | 0: field 1 (utime) as a varint.
              case 8: {
                bitField0_ |= 0x00000001;
                utime_ = input.readUInt64();
                break;
              }
              // 21 = 2 << 3 | 5: field 2 (northing) as a 32-bit float.
              case 21: {
                bitField0_ |= 0x00000002;
                northing_ = input.readFloat();
                break;
              }
              // 29 = 3 << 3 | 5: easting.
              case 29: {
                bitField0_ |= 0x00000004;
                easting_ = input.readFloat();
                break;
              }
              // 37 = 4 << 3 | 5: depth.
              case 37: {
                bitField0_ |= 0x00000008;
                depth_ = input.readFloat();
                break;
              }
              case 45: {
                bitField0_ |= 0x00000010;
                temperature_ = input.readFloat();
                break;
              }
              case 53: {
                bitField0_ |= 0x00000020;
                salinity_ = input.readFloat();
                break;
              }
              case 61: {
                bitField0_ |= 0x00000040;
                nitrate_ = input.readFloat();
                break;
              }
              // 64 = 8 << 3 | 0: gulper_id as a varint.
              case 64: {
                bitField0_ |= 0x00000080;
                gulperId_ = input.readInt32();
                break;
              }
              case 77: {
                bitField0_ |= 0x00000100;
                chfl_ = input.readFloat();
                break;
              }
              // 80 = 10 << 3 | 0: utm_zone as a varint.
              case 80: {
                bitField0_ |= 0x00000200;
                utmZone_ = input.readUInt32();
                break;
              }
              // 90 = 11 << 3 | 2: a length-delimited field. The raw bytes are stored, and
              // getUtmLetter decodes them only when asked.
              case 90: {
                bitField0_ |= 0x00000400;
                utmLetter_ = input.readBytes();
                break;
              }
              // 98 = 12 << 3 | 2: system_id, stored as raw bytes like utm_letter.
              case 98: {
                bitField0_ |= 0x00000800;
                systemId_ = input.readBytes();
                break;
              }
            }
          }
        }
        
        /**
         * Builder presence bits, using the same layout as Sample.bitField0_, which lets
         * buildPartial copy them mask for mask.
         */
        private int bitField0_;
        
        // required uint64 utime = 1;
        private long utime_ ;
        public boolean hasUtime() {
          return ((bitField0_ & 0x00000001) == 0x00000001);
        }
        public long getUtime() {
          return utime_;
        }
        /**
         * Sets the presence bit along with the value, then onChanged notifies any parent builder
         * that its cached state is stale.
         */
        public Builder setUtime(long value) {
          bitField0_ |= 0x00000001;
          utime_ = value;
          onChanged();
          return this;
        }
        /**
         * Clears the bit and restores 0, so hasUtime() is false until the value is set again.
         */
        public Builder clearUtime() {
          bitField0_ = (bitField0_ & ~0x00000001);
          utime_ = 0L;
          onChanged();
          return this;
        }
        
        // required float northing = 2;
        private float northing_ ;
        public boolean hasNorthing() {
          return ((bitField0_ & 0x00000002) == 0x00000002);
        }
        public float getNorthing() {
          return northing_;
        }
        public Builder setNorthing(float value) {
          bitField0_ |= 0x00000002;
          northing_ = value;
          onChanged();
          return this;
        }
        public Builder clearNorthing() {
          bitField0_ = (bitField0_ & ~0x00000002);
          northing_ = 0F;
          onChanged();
          return this;
        }
        
        // required float easting = 3;
        private float easting_ ;
        public boolean hasEasting() {
          return ((bitField0_ & 0x00000004) == 0x00000004);
        }
        public float getEasting() {
          return easting_;
        }
        public Builder setEasting(float value) {
          bitField0_ |= 0x00000004;
          easting_ = value;
          onChanged();
          return this;
        }
        public Builder clearEasting() {
          bitField0_ = (bitField0_ & ~0x00000004);
          easting_ = 0F;
          onChanged();
          return this;
        }
        
        // required float depth = 4;
        private float depth_ ;
        public boolean hasDepth() {
          return ((bitField0_ & 0x00000008) == 0x00000008);
        }
        public float getDepth() {
          return depth_;
        }
        /**
         * Depth is one of the four required fields; until it is set, build() throws.
         */
        public Builder setDepth(float value) {
          bitField0_ |= 0x00000008;
          depth_ = value;
          onChanged();
          return this;
        }
        public Builder clearDepth() {
          bitField0_ = (bitField0_ & ~0x00000008);
          depth_ = 0F;
          onChanged();
          return this;
        }
        
        // optional float temperature = 5;
        private float temperature_ ;
        public boolean hasTemperature() {
          return ((bitField0_ & 0x00000010) == 0x00000010);
        }
        public float getTemperature() {
          return temperature_;
        }
        public Builder setTemperature(float value) {
          bitField0_ |= 0x00000010;
          temperature_ = value;
          onChanged();
          return this;
        }
        public Builder clearTemperature() {
          bitField0_ = (bitField0_ & ~0x00000010);
          temperature_ = 0F;
          onChanged();
          return this;
        }
        
        // optional float salinity = 6;
        private float salinity_ ;
        public boolean hasSalinity() {
          return ((bitField0_ & 0x00000020) == 0x00000020);
        }
        public float getSalinity() {
          return salinity_;
        }
        public Builder setSalinity(float value) {
          bitField0_ |= 0x00000020;
          salinity_ = value;
          onChanged();
          return this;
        }
        public Builder clearSalinity() {
          bitField0_ = (bitField0_ & ~0x00000020);
          salinity_ = 0F;
          onChanged();
          return this;
        }
        
        // optional float nitrate = 7;
        private float nitrate_ ;
        public boolean hasNitrate() {
          return ((bitField0_ & 0x00000040) == 0x00000040);
        }
        public float getNitrate() {
          return nitrate_;
        }
        public Builder setNitrate(float value) {
          bitField0_ |= 0x00000040;
          nitrate_ = value;
          onChanged();
          return this;
        }
        public Builder clearNitrate() {
          bitField0_ = (bitField0_ & ~0x00000040);
          nitrate_ = 0F;
          onChanged();
          return this;
        }
        
        // optional int32 gulper_id = 8;
        private int gulperId_ ;
        public boolean hasGulperId() {
          return ((bitField0_ & 0x00000080) == 0x00000080);
        }
        public int getGulperId() {
          return gulperId_;
        }
        /**
         * Any int is accepted; negative values are legal for this int32 field.
         */
        public Builder setGulperId(int value) {
          bitField0_ |= 0x00000080;
          gulperId_ = value;
          onChanged();
          return this;
        }
        public Builder clearGulperId() {
          bitField0_ = (bitField0_ & ~0x00000080);
          gulperId_ = 0;
          onChanged();
          return this;
        }
        
        // optional float chfl = 9;
        private float chfl_ ;
        public boolean hasChfl() {
          return ((bitField0_ & 0x00000100) == 0x00000100);
        }
        public float getChfl() {
          return chfl_;
        }
        public Builder setChfl(float value) {
          bitField0_ |= 0x00000100;
          chfl_ = value;
          onChanged();
          return this;
        }
        public Builder clearChfl() {
          bitField0_ = (bitField0_ & ~0x00000100);
          chfl_ = 0F;
          onChanged();
          return this;
        }
        
        // optional uint32 utm_zone = 10 [default = 10];
        private int utmZone_ = 10;
        public boolean hasUtmZone() {
          return ((bitField0_ & 0x00000200) == 0x00000200);
        }
        public int getUtmZone() {
          return utmZone_;
        }
        public Builder setUtmZone(int value) {
          bitField0_ |= 0x00000200;
          utmZone_ = value;
          onChanged();
          return this;
        }
        /**
         * Restores 10 rather than 0, matching the declared default.
         */
        public Builder clearUtmZone() {
          bitField0_ = (bitField0_ & ~0x00000200);
          utmZone_ = 10;
          onChanged();
          return this;
        }
        
        // optional string utm_letter = 11 [default = "N"];
        private java.lang.Object utmLetter_ = "N";
        public boolean hasUtmLetter() {
          return ((bitField0_ & 0x00000400) == 0x00000400);
        }
        /**
         * Unlike Sample.getUtmLetter, this caches the decoded String even when the bytes are not
         * valid UTF-8.
         */
        public String getUtmLetter() {
          java.lang.Object ref = utmLetter_;
          if (!(ref instanceof String)) {
            String s = ((com.google.protobuf.ByteString) ref).toStringUtf8();
            utmLetter_ = s;
            return s;
          } else {
            return (String) ref;
          }
        }
        /**
         * A null value throws before the bit is touched, so a rejected call leaves the builder
         * unchanged.
         */
        public Builder setUtmLetter(String value) {
          if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000400;
          utmLetter_ = value;
          onChanged();
          return this;
        }
        /**
         * Takes the default from the default instance, which is "N" as set by its initFields.
         */
        public Builder clearUtmLetter() {
          bitField0_ = (bitField0_ & ~0x00000400);
          utmLetter_ = getDefaultInstance().getUtmLetter();
          onChanged();
          return this;
        }
        /**
         * Package-private setter that stores raw bytes without decoding; getUtmLetter decodes them
         * on first read.
         */
        void setUtmLetter(com.google.protobuf.ByteString value) {
          bitField0_ |= 0x00000400;
          utmLetter_ = value;
          onChanged();
        }
        
        // optional string system_id = 12;
        private java.lang.Object systemId_ = "";
        public boolean hasSystemId() {
          return ((bitField0_ & 0x00000800) == 0x00000800);
        }
        public String getSystemId() {
          java.lang.Object ref = systemId_;
          if (!(ref instanceof String)) {
            String s = ((com.google.protobuf.ByteString) ref).toStringUtf8();
            systemId_ = s;
            return s;
          } else {
            return (String) ref;
          }
        }
        public Builder setSystemId(String value) {
          if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000800;
          systemId_ = value;
          onChanged();
          return this;
        }
        public Builder clearSystemId() {
          bitField0_ = (bitField0_ & ~0x00000800);
          // Restores the default instance's value, the empty string.
          systemId_ = getDefaultInstance().getSystemId();
          onChanged();
          return this;
        }
        /**
         * Raw-bytes variant of setSystemId, decoded lazily by getSystemId.
         */
        void setSystemId(com.google.protobuf.ByteString value) {
          bitField0_ |= 0x00000800;
          systemId_ = value;
          onChanged();
        }
        
        // @@protoc_insertion_point(builder_scope:org.pritador.trex.SensorMessage.Sample)
      }
      
      static {
        // Creates the shared all-defaults Sample once, when the class is initialized. Its presence
        // bits stay zero.
        defaultInstance = new Sample(true);
        defaultInstance.initFields();
      }
      
      // @@protoc_insertion_point(class_scope:org.pritador.trex.SensorMessage.Sample)
    }
    
    /**
     * Read interface shared by GpsError and GpsError.Builder.
     */
    public interface GpsErrorOrBuilder
        extends com.google.protobuf.MessageOrBuilder {
      
      // required uint64 from_time = 1;
      boolean hasFromTime();
      long getFromTime();
      
      // required uint64 to_time = 2;
      boolean hasToTime();
      long getToTime();
      
      // optional float northing = 3;
      boolean hasNorthing();
      float getNorthing();
      
      // optional float easting = 4;
      boolean hasEasting();
      float getEasting();
      
      // optional float northing_error_rate = 7;
      boolean hasNorthingErrorRate();
      float getNorthingErrorRate();
      
      // optional float easting_error_rate = 8;
      boolean hasEastingErrorRate();
      float getEastingErrorRate();
    }
    /**
     * A GPS correction over a time window: the required from and to times, plus optional position
     * and per-axis error rates.
     */
    public static final class GpsError extends
        com.google.protobuf.GeneratedMessage
        implements GpsErrorOrBuilder {
      // Use GpsError.newBuilder() to construct.
      private GpsError(Builder builder) {
        super(builder);
      }
      private GpsError(boolean noInit) {}
      
      /**
       * All-defaults GpsError, which SensorMessage returns when no fix is set.
       */
      private static final GpsError defaultInstance;
      public static GpsError getDefaultInstance() {
        return defaultInstance;
      }
      
      public GpsError getDefaultInstanceForType() {
        return defaultInstance;
      }
      
      public static final com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        // Filled by the Sensor static block as the second nested type of SensorMessage.
        return org.pritador.trex.Sensor.internal_static_org_pritador_trex_SensorMessage_GpsError_descriptor;
      }
      
      protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
          internalGetFieldAccessorTable() {
        return org.pritador.trex.Sensor.internal_static_org_pritador_trex_SensorMessage_GpsError_fieldAccessorTable;
      }
      
      /**
       * Presence bits follow declaration order, not field numbers: 0x1 from_time, 0x2 to_time, 0x4
       * northing, 0x8 easting, 0x10 northing_error_rate (field 7), 0x20 easting_error_rate (field
       * 8).
       */
      private int bitField0_;
      // required uint64 from_time = 1;
      public static final int FROM_TIME_FIELD_NUMBER = 1;
      private long fromTime_;
      public boolean hasFromTime() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      public long getFromTime() {
        return fromTime_;
      }
      
      // required uint64 to_time = 2;
      public static final int TO_TIME_FIELD_NUMBER = 2;
      private long toTime_;
      public boolean hasToTime() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      public long getToTime() {
        return toTime_;
      }
      
      // optional float northing = 3;
      public static final int NORTHING_FIELD_NUMBER = 3;
      private float northing_;
      public boolean hasNorthing() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      public float getNorthing() {
        return northing_;
      }
      
      // optional float easting = 4;
      public static final int EASTING_FIELD_NUMBER = 4;
      private float easting_;
      public boolean hasEasting() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
      }
      public float getEasting() {
        return easting_;
      }
      
      // optional float northing_error_rate = 7;
      public static final int NORTHING_ERROR_RATE_FIELD_NUMBER = 7;
      private float northingErrorRate_;
      public boolean hasNorthingErrorRate() {
        return ((bitField0_ & 0x00000010) == 0x00000010);
      }
      public float getNorthingErrorRate() {
        return northingErrorRate_;
      }
      
      // optional float easting_error_rate = 8;
      public static final int EASTING_ERROR_RATE_FIELD_NUMBER = 8;
      private float eastingErrorRate_;
      public boolean hasEastingErrorRate() {
        return ((bitField0_ & 0x00000020) == 0x00000020);
      }
      public float getEastingErrorRate() {
        return eastingErrorRate_;
      }
      
      /**
       * Runs only for the default instance. It sets all values to zero and leaves the presence
       * bits clear.
       */
      private void initFields() {
        fromTime_ = 0L;
        toTime_ = 0L;
        northing_ = 0F;
        easting_ = 0F;
        northingErrorRate_ = 0F;
        eastingErrorRate_ = 0F;
      }
      private byte memoizedIsInitialized = -1;
      /**
       * Valid only when both times are set. A fix with from_time alone caches 0 and returns false.
       */
      public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized != -1) return isInitialized == 1;
        
        if (!hasFromTime()) {
          memoizedIsInitialized = 0;
          return false;
        }
        if (!hasToTime()) {
          memoizedIsInitialized = 0;
          return false;
        }
        memoizedIsInitialized = 1;
        return true;
      }
      
      /**
       * Writes set fields in field-number order 1, 2, 3, 4, 7, 8, then the unknown fields.
       */
      public void writeTo(com.google.protobuf.CodedOutputStream output)
                          throws java.io.IOException {
        // Fills the size cache before writing, and the value is discarded here, as in
        // Sample.writeTo.
        getSerializedSize();
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
          output.writeUInt64(1, fromTime_);
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
          output.writeUInt64(2, toTime_);
        }
        if (((bitField0_ & 0x00000004) == 0x00000004)) {
          output.writeFloat(3, northing_);
        }
        if (((bitField0_ & 0x00000008) == 0x00000008)) {
          output.writeFloat(4, easting_);
        }
        if (((bitField0_ & 0x00000010) == 0x00000010)) {
          // Bit 0x10 guards field number 7, because bits follow declaration order.
          output.writeFloat(7, northingErrorRate_);
        }
        if (((bitField0_ & 0x00000020) == 0x00000020)) {
          output.writeFloat(8, eastingErrorRate_);
        }
        getUnknownFields().writeTo(output);
      }
      
      private int memoizedSerializedSize = -1;
      /**
       * Sums tag and value sizes of the set fields. For example, from_time 1000 and to_time 2000
       * with nothing else set give (1 + 2) + (1 + 2) = 6 bytes, which are then cached.
       */
      public int getSerializedSize() {
        int size = memoizedSerializedSize;
        if (size != -1) return size;
      
        size = 0;
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
          size += com.google.protobuf.CodedOutputStream
            .computeUInt64Size(1, fromTime_);
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
          size += com.google.protobuf.CodedOutputStream
            .computeUInt64Size(2, toTime_);
        }
        if (((bitField0_ & 0x00000004) == 0x00000004)) {
          size += com.google.protobuf.CodedOutputStream
            .computeFloatSize(3, northing_);
        }
        if (((bitField0_ & 0x00000008) == 0x00000008)) {
          size += com.google.protobuf.CodedOutputStream
            .computeFloatSize(4, easting_);
        }
        if (((bitField0_ & 0x00000010) == 0x00000010)) {
          size += com.google.protobuf.CodedOutputStream
            .computeFloatSize(7, northingErrorRate_);
        }
        if (((bitField0_ & 0x00000020) == 0x00000020)) {
          size += com.google.protobuf.CodedOutputStream
            .computeFloatSize(8, eastingErrorRate_);
        }
        size += getUnknownFields().getSerializedSize();
        memoizedSerializedSize = size;
        return size;
      }
      
      private static final long serialVersionUID = 0L;
      @java.lang.Override
      protected java.lang.Object writeReplace()
          throws java.io.ObjectStreamException {
        return super.writeReplace();
      }
      
      /**
       * buildParsed throws InvalidProtocolBufferException when from_time or to_time is missing.
       */
      public static org.pritador.trex.Sensor.SensorMessage.GpsError parseFrom(
          com.google.protobuf.ByteString data)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data).buildParsed();
      }
      public static org.pritador.trex.Sensor.SensorMessage.GpsError parseFrom(
          com.google.protobuf.ByteString data,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data, extensionRegistry)
                 .buildParsed();
      }
      public static org.pritador.trex.Sensor.SensorMessage.GpsError parseFrom(byte[] data)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data).buildParsed();
      }
      public static org.pritador.trex.Sensor.SensorMessage.GpsError parseFrom(
          byte[] data,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return newBuilder().mergeFrom(data, extensionRegistry)
                 .buildParsed();
      }
      /**
       * Consumes the whole stream as a single GpsError.
       */
      public static org.pritador.trex.Sensor.SensorMessage.GpsError parseFrom(java.io.InputStream input)
          throws java.io.IOException {
        return newBuilder().mergeFrom(input).buildParsed();
      }
      public static org.pritador.trex.Sensor.SensorMessage.GpsError parseFrom(
          java.io.InputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        return newBuilder().mergeFrom(input, extensionRegistry)
                 .buildParsed();
      }
      /**
       * Returns null if the stream ends before a length prefix; otherwise reads exactly the
       * prefixed number of bytes.
       */
      public static org.pritador.trex.Sensor.SensorMessage.GpsError parseDelimitedFrom(java.io.InputStream input)
          throws java.io.IOException {
        Builder builder = newBuilder();
        if (builder.mergeDelimitedFrom(input)) {
          return builder.buildParsed();
        } else {
          return null;
        }
      }
      public static org.pritador.trex.Sensor.SensorMessage.GpsError parseDelimitedFrom(
          java.io.InputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        Builder builder = newBuilder();
        if (builder.mergeDelimitedFrom(input, extensionRegistry)) {
          return builder.buildParsed();
        } else {
          return null;
        }
      }
      public static org.pritador.trex.Sensor.SensorMessage.GpsError parseFrom(
          com.google.protobuf.CodedInputStream input)
          throws java.io.IOException {
        return newBuilder().mergeFrom(input).buildParsed();
      }
      public static org.pritador.trex.Sensor.SensorMessage.GpsError parseFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        return newBuilder().mergeFrom(input, extensionRegistry)
                 .buildParsed();
      }
      
      public static Builder newBuilder() { return Builder.create(); }
      public Builder newBuilderForType() { return newBuilder(); }
      /**
       * Copies only the fields set in the prototype.
       */
      public static Builder newBuilder(org.pritador.trex.Sensor.SensorMessage.GpsError prototype) {
        return newBuilder().mergeFrom(prototype);
      }
      public Builder toBuilder() { return newBuilder(this); }
      
      @java.lang.Override
      protected Builder newBuilderForType(
          com.google.protobuf.GeneratedMessage.BuilderParent parent) {
        Builder builder = new Builder(parent);
        return builder;
      }
      /**
       * Mutable counterpart of GpsError with its own values and presence bits.
       */
      public static final class Builder extends
          com.google.protobuf.GeneratedMessage.Builder<Builder>
         implements org.pritador.trex.Sensor.SensorMessage.GpsErrorOrBuilder {
        public static final com.google.protobuf.Descriptors.Descriptor
            getDescriptor() {
          return org.pritador.trex.Sensor.internal_static_org_pritador_trex_SensorMessage_GpsError_descriptor;
        }
        
        protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
            internalGetFieldAccessorTable() {
          return org.pritador.trex.Sensor.internal_static_org_pritador_trex_SensorMessage_GpsError_fieldAccessorTable;
        }
        
        // Construct using org.pritador.trex.Sensor.SensorMessage.GpsError.newBuilder()
        private Builder() {
          maybeForceBuilderInitialization();
        }
        
        private Builder(BuilderParent parent) {
          super(parent);
          maybeForceBuilderInitialization();
        }
        private void maybeForceBuilderInitialization() {
          if (org.pritador.trex.Sensor.SensorMessage.GpsError.alwaysUseFieldBuilders) {
          }
        }
        private static Builder create() {
          return new Builder();
        }
        
        /**
         * Resets all six fields to 0 and clears their bits after resetting the base class state.
         */
        public Builder clear() {
          super.clear();
          fromTime_ = 0L;
          bitField0_ = (bitField0_ & ~0x00000001);
          toTime_ = 0L;
          bitField0_ = (bitField0_ & ~0x00000002);
          northing_ = 0F;
          bitField0_ = (bitField0_ & ~0x00000004);
          easting_ = 0F;
          bitField0_ = (bitField0_ & ~0x00000008);
          northingErrorRate_ = 0F;
          bitField0_ = (bitField0_ & ~0x00000010);
          eastingErrorRate_ = 0F;
          bitField0_ = (bitField0_ & ~0x00000020);
          return this;
        }
        
        /**
         * Copies the current state through buildPartial, so missing required times do not throw.
         */
        public Builder clone() {
          return create().mergeFrom(buildPartial());
        }
        
        public com.google.protobuf.Descriptors.Descriptor
            getDescriptorForType() {
          return org.pritador.trex.Sensor.SensorMessage.GpsError.getDescriptor();
        }
        
        public org.pritador.trex.Sensor.SensorMessage.GpsError getDefaultInstanceForType() {
          return org.pritador.trex.Sensor.SensorMessage.GpsError.getDefaultInstance();
        }
        
        /**
         * Throws UninitializedMessageException unless both from_time and to_time are set.
         */
        public org.pritador.trex.Sensor.SensorMessage.GpsError build() {
          org.pritador.trex.Sensor.SensorMessage.GpsError result = buildPartial();
          if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
          }
          return result;
        }
        
        /**
         * Parse-side variant of build that reports missing times as
         * InvalidProtocolBufferException.
         */
        private org.pritador.trex.Sensor.SensorMessage.GpsError buildParsed()
            throws com.google.protobuf.InvalidProtocolBufferException {
          org.pritador.trex.Sensor.SensorMessage.GpsError result = buildPartial();
          if (!result.isInitialized()) {
            throw newUninitializedMessageException(
              result).asInvalidProtocolBufferException();
          }
          return result;
        }
        
        /**
         * Copies every value and every set bit into a new GpsError with the same bit layout,
         * without checking required fields.
         */
        public org.pritador.trex.Sensor.SensorMessage.GpsError buildPartial() {
          org.pritador.trex.Sensor.SensorMessage.GpsError result = new org.pritador.trex.Sensor.SensorMessage.GpsError(this);
          int from_bitField0_ = bitField0_;
          int to_bitField0_ = 0;
          if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
            to_bitField0_ |= 0x00000001;
          }
          result.fromTime_ = fromTime_;
          if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
            to_bitField0_ |= 0x00000002;
          }
          result.toTime_ = toTime_;
          if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
            to_bitField0_ |= 0x00000004;
          }
          result.northing_ = northing_;
          if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
            to_bitField0_ |= 0x00000008;
          }
          result.easting_ = easting_;
          if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
            to_bitField0_ |= 0x00000010;
          }
          result.northingErrorRate_ = northingErrorRate_;
          if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
            to_bitField0_ |= 0x00000020;
          }
          result.eastingErrorRate_ = eastingErrorRate_;
          result.bitField0_ = to_bitField0_;
          onBuilt();
          return result;
        }
        
        public Builder mergeFrom(com.google.protobuf.Message other) {
          if (other instanceof org.pritador.trex.Sensor.SensorMessage.GpsError) {
            return mergeFrom((org.pritador.trex.Sensor.SensorMessage.GpsError)other);
          } else {
            super.mergeFrom(other);
            return this;
          }
        }
        
        /**
         * Fields set in other overwrite this builder's values. For example, merging a fix with
         * only to_time 2000 into a builder holding from_time 1000 and to_time 1500 gives 1000 and
         * 2000.
         */
        public Builder mergeFrom(org.pritador.trex.Sensor.SensorMessage.GpsError other) {
          if (other == org.pritador.trex.Sensor.SensorMessage.GpsError.getDefaultInstance()) return this;
          if (other.hasFromTime()) {
            setFromTime(other.getFromTime());
          }
          if (other.hasToTime()) {
            setToTime(other.getToTime());
          }
          if (other.hasNorthing()) {
            setNorthing(other.getNorthing());
          }
          if (other.hasEasting()) {
            setEasting(other.getEasting());
          }
          if (other.hasNorthingErrorRate()) {
            setNorthingErrorRate(other.getNorthingErrorRate());
          }
          if (other.hasEastingErrorRate()) {
            setEastingErrorRate(other.getEastingErrorRate());
          }
          this.mergeUnknownFields(other.getUnknownFields());
          return this;
        }
        
        /**
         * Not cached, because the builder can still change. Both times must be set.
         */
        public final boolean isInitialized() {
          if (!hasFromTime()) {
            
            return false;
          }
          if (!hasToTime()) {
            
            return false;
          }
          return true;
        }
        
        /**
         * Same tag loop as Sample: each recognised tag overwrites its field and sets its bit, and
         * anything else goes to unknown fields.
         */
        public Builder mergeFrom(
            com.google.protobuf.CodedInputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
          com.google.protobuf.UnknownFieldSet.Builder unknownFields =
            com.google.protobuf.UnknownFieldSet.newBuilder(
              this.getUnknownFields());
          while (true) {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                this.setUnknownFields(unknownFields.build());
                onChanged();
                return this;
              default: {
                if (!parseUnknownField(input, unknownFields,
                                       extensionRegistry, tag)) {
                  this.setUnknownFields(unknownFields.build());
                  onChanged();
                  return this;
                }
                break;
              }
              case 8: {
                bitField0_ |= 0x00000001;
                fromTime_ = input.readUInt64();
                break;
              }
              // 16 = 2 << 3 | 0: to_time as a varint.
              case 16: {
                bitField0_ |= 0x00000002;
                toTime_ = input.readUInt64();
                break;
              }
              // 29 = 3 << 3 | 5. Here field 3 is northing, so its tag differs from Sample's
              // northing tag 21.
              case 29: {
                bitField0_ |= 0x00000004;
                northing_ = input.readFloat();
                break;
              }
              case 37: {
                bitField0_ |= 0x00000008;
                easting_ = input.readFloat();
                break;
              }
              // 61 = 7 << 3 | 5: northing_error_rate.
              case 61: {
                bitField0_ |= 0x00000010;
                northingErrorRate_ = input.readFloat();
                break;
              }
              // 69 = 8 << 3 | 5: easting_error_rate.
              case 69: {
                bitField0_ |= 0x00000020;
                eastingErrorRate_ = input.readFloat();
                break;
              }
            }
          }
        }
        
        private int bitField0_;
        
        // required uint64 from_time = 1;
        private long fromTime_ ;
        public boolean hasFromTime() {
          return ((bitField0_ & 0x00000001) == 0x00000001);
        }
        public long getFromTime() {
          return fromTime_;
        }
        /**
         * Sets the bit and the value, then notifies any parent builder through onChanged.
         */
        public Builder setFromTime(long value) {
          bitField0_ |= 0x00000001;
          fromTime_ = value;
          onChanged();
          return this;
        }
        /**
         * Clears the bit, leaving the builder invalid for build() until from_time is set again.
         */
        public Builder clearFromTime() {
          bitField0_ = (bitField0_ & ~0x00000001);
          fromTime_ = 0L;
          onChanged();
          return this;
        }
        
        // required uint64 to_time = 2;
        private long toTime_ ;
        public boolean hasToTime() {
          return ((bitField0_ & 0x00000002) == 0x00000002);
        }
        public long getToTime() {
          return toTime_;
        }
        public Builder setToTime(long value) {
          bitField0_ |= 0x00000002;
          toTime_ = value;
          onChanged();
          return this;
        }
        public Builder clearToTime() {
          bitField0_ = (bitField0_ & ~0x00000002);
          toTime_ = 0L;
          onChanged();
          return this;
        }
        
        // optional float northing = 3;
        private float northing_ ;
        public boolean hasNorthing() {
          return ((bitField0_ & 0x00000004) == 0x00000004);
        }
        public float getNorthing() {
          return northing_;
        }
        public Builder setNorthing(float value) {
          bitField0_ |= 0x00000004;
          northing_ = value;
          onChanged();
          return this;
        }
        public Builder clearNorthing() {
          bitField0_ = (bitField0_ & ~0x00000004);
          northing_ = 0F;
          onChanged();
          return this;
        }
        
        // optional float easting = 4;
        private float easting_ ;
        public boolean hasEasting() {
          return ((bitField0_ & 0x00000008) == 0x00000008);
        }
        public float getEasting() {
          return easting_;
        }
        public Builder setEasting(float value) {
          bitField0_ |= 0x00000008;
          easting_ = value;
          onChanged();
          return this;
        }
        public Builder clearEasting() {
          bitField0_ = (bitField0_ & ~0x00000008);
          easting_ = 0F;
          onChanged();
          return this;
        }
        
        // optional float northing_error_rate = 7;
        private float northingErrorRate_ ;
        public boolean hasNorthingErrorRate() {
          return ((bitField0_ & 0x00000010) == 0x00000010);
        }
        public float getNorthingErrorRate() {
          return northingErrorRate_;
        }
        /**
         * Stores the rate as given. No range is enforced.
         */
        public Builder setNorthingErrorRate(float value) {
          bitField0_ |= 0x00000010;
          northingErrorRate_ = value;
          onChanged();
          return this;
        }
        public Builder clearNorthingErrorRate() {
          bitField0_ = (bitField0_ & ~0x00000010);
          northingErrorRate_ = 0F;
          onChanged();
          return this;
        }
        
        // optional float easting_error_rate = 8;
        private float eastingErrorRate_ ;
        public boolean hasEastingErrorRate() {
          return ((bitField0_ & 0x00000020) == 0x00000020);
        }
        public float getEastingErrorRate() {
          return eastingErrorRate_;
        }
        public Builder setEastingErrorRate(float value) {
          bitField0_ |= 0x00000020;
          eastingErrorRate_ = value;
          onChanged();
          return this;
        }
        public Builder clearEastingErrorRate() {
          bitField0_ = (bitField0_ & ~0x00000020);
          eastingErrorRate_ = 0F;
          onChanged();
          return this;
        }
        
        // @@protoc_insertion_point(builder_scope:org.pritador.trex.SensorMessage.GpsError)
      }
      
      static {
        // Creates the shared all-defaults GpsError once, at class initialization.
        defaultInstance = new GpsError(true);
        defaultInstance.initFields();
      }
      
      // @@protoc_insertion_point(class_scope:org.pritador.trex.SensorMessage.GpsError)
    }
    
    /**
     * Only bit 0x1 is used in the built message, for gps_fix presence. The repeated fields carry
     * no presence bit; their emptiness is their state.
     */
    private int bitField0_;
    // repeated .org.pritador.trex.SensorMessage.Sample sample = 2;
    public static final int SAMPLE_FIELD_NUMBER = 2;
    /**
     * Assigned by buildPartial as either an unmodifiable wrapper or the list produced by the field
     * builder. The default instance holds Collections.emptyList().
     */
    private java.util.List<org.pritador.trex.Sensor.SensorMessage.Sample> sample_;
    public java.util.List<org.pritador.trex.Sensor.SensorMessage.Sample> getSampleList() {
      // Returns the stored list itself, without a copy. Lists set by buildPartial reject
      // modification.
      return sample_;
    }
    public java.util.List<? extends org.pritador.trex.Sensor.SensorMessage.SampleOrBuilder> 
        getSampleOrBuilderList() {
      return sample_;
    }
    public int getSampleCount() {
      // Zero for the default instance and for messages that had no field-2 entries.
      return sample_.size();
    }
    public org.pritador.trex.Sensor.SensorMessage.Sample getSample(int index) {
      return sample_.get(index);
    }
    public org.pritador.trex.Sensor.SensorMessage.SampleOrBuilder getSampleOrBuilder(
        int index) {
      return sample_.get(index);
    }
    
    // optional .org.pritador.trex.SensorMessage.GpsError gps_fix = 1;
    public static final int GPS_FIX_FIELD_NUMBER = 1;
    /**
     * Holds the GpsError default instance when no fix was set in the default message, so getGpsFix
     * reads as all defaults rather than null there.
     */
    private org.pritador.trex.Sensor.SensorMessage.GpsError gpsFix_;
    public boolean hasGpsFix() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    public org.pritador.trex.Sensor.SensorMessage.GpsError getGpsFix() {
      return gpsFix_;
    }
    public org.pritador.trex.Sensor.SensorMessage.GpsErrorOrBuilder getGpsFixOrBuilder() {
      return gpsFix_;
    }
    
    // repeated .org.pritador.trex.Predicate observations = 3;
    public static final int OBSERVATIONS_FIELD_NUMBER = 3;
    /**
     * Same storage rules as sample_, with Predicate elements.
     */
    private java.util.List<org.pritador.trex.Trex.Predicate> observations_;
    public java.util.List<org.pritador.trex.Trex.Predicate> getObservationsList() {
      return observations_;
    }
    public java.util.List<? extends org.pritador.trex.Trex.PredicateOrBuilder> 
        getObservationsOrBuilderList() {
      return observations_;
    }
    public int getObservationsCount() {
      return observations_.size();
    }
    public org.pritador.trex.Trex.Predicate getObservations(int index) {
      return observations_.get(index);
    }
    public org.pritador.trex.Trex.PredicateOrBuilder getObservationsOrBuilder(
        int index) {
      return observations_.get(index);
    }
    
    /**
     * Runs only for the default instance: empty immutable lists and the GpsError default for the
     * fix.
     */
    private void initFields() {
      sample_ = java.util.Collections.emptyList();
      gpsFix_ = org.pritador.trex.Sensor.SensorMessage.GpsError.getDefaultInstance();
      observations_ = java.util.Collections.emptyList();
    }
    private byte memoizedIsInitialized = -1;
    /**
     * Valid when every sample is valid, the fix is valid if present, and every observation is
     * valid. For example, three samples where the second lacks depth give false at i = 1, and that
     * result is cached.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;
      
      for (int i = 0; i < getSampleCount(); i++) {
        if (!getSample(i).isInitialized()) {
          memoizedIsInitialized = 0;
          return false;
        }
      }
      // An absent fix is not checked, so a SensorMessage without gps_fix can still be valid.
      if (hasGpsFix()) {
        if (!getGpsFix().isInitialized()) {
          memoizedIsInitialized = 0;
          return false;
        }
      }
      for (int i = 0; i < getObservationsCount(); i++) {
        if (!getObservations(i).isInitialized()) {
          memoizedIsInitialized = 0;
          return false;
        }
      }
      memoizedIsInitialized = 1;
      return true;
    }
    
    /**
     * Writes the fix (field 1), then each sample (field 2) in list order, then each observation
     * (field 3). Each nested message is written with a length prefix.
     */
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // Fills this message's size cache before writing. Computing it also asks each nested message
      // for its size, which fills their caches.
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeMessage(1, gpsFix_);
      }
      for (int i = 0; i < sample_.size(); i++) {
        output.writeMessage(2, sample_.get(i));
      }
      for (int i = 0; i < observations_.size(); i++) {
        output.writeMessage(3, observations_.get(i));
      }
      getUnknownFields().writeTo(output);
    }
    
    private int memoizedSerializedSize = -1;
    /**
     * Adds tag, length prefix and body for each nested message. For example, a fix whose own size
     * is 6 adds 1 + 1 + 6 = 8 bytes, and each sample of 18 bytes adds 1 + 1 + 18 = 20.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;
    
      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(1, gpsFix_);
      }
      for (int i = 0; i < sample_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(2, sample_.get(i));
      }
      for (int i = 0; i < observations_.size(); i++) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(3, observations_.get(i));
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }
    
    private static final long serialVersionUID = 0L;
    @java.lang.Override
    protected java.lang.Object writeReplace()
        throws java.io.ObjectStreamException {
      return super.writeReplace();
    }
    
    /**
     * buildParsed checks required fields recursively, so a nested Sample without utime makes the
     * whole parse throw InvalidProtocolBufferException.
     */
    public static org.pritador.trex.Sensor.SensorMessage parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static org.pritador.trex.Sensor.SensorMessage parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static org.pritador.trex.Sensor.SensorMessage parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static org.pritador.trex.Sensor.SensorMessage parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static org.pritador.trex.Sensor.SensorMessage parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static org.pritador.trex.Sensor.SensorMessage parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    /**
     * Returns null when the stream ends before the length prefix; otherwise reads exactly one
     * prefixed SensorMessage.
     */
    public static org.pritador.trex.Sensor.SensorMessage parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      Builder builder = newBuilder();
      if (builder.mergeDelimitedFrom(input)) {
        return builder.buildParsed();
      } else {
        return null;
      }
    }
    public static org.pritador.trex.Sensor.SensorMessage parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      Builder builder = newBuilder();
      if (builder.mergeDelimitedFrom(input, extensionRegistry)) {
        return builder.buildParsed();
      } else {
        return null;
      }
    }
    public static org.pritador.trex.Sensor.SensorMessage parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static org.pritador.trex.Sensor.SensorMessage parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Copies the prototype's lists, fix and unknown fields through mergeFrom.
     */
    public static Builder newBuilder(org.pritador.trex.Sensor.SensorMessage prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    
    @java.lang.Override
    protected Builder newBuilderForType(
        com.google.protobuf.GeneratedMessage.BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Each sub-message field is held in one of two modes: a plain list or value, or, once nested
     * builders are requested, a RepeatedFieldBuilder or SingleFieldBuilder. Every accessor
     * branches on which mode is active, and the plain field is set to null while the field builder
     * exists.
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessage.Builder<Builder>
       implements org.pritador.trex.Sensor.SensorMessageOrBuilder {
      public static final com.google.protobuf.Descriptors.Descriptor
          getDescriptor() {
        return org.pritador.trex.Sensor.internal_static_org_pritador_trex_SensorMessage_descriptor;
      }
      
      protected com.google.protobuf.GeneratedMessage.FieldAccessorTable
          internalGetFieldAccessorTable() {
        return org.pritador.trex.Sensor.internal_static_org_pritador_trex_SensorMessage_fieldAccessorTable;
      }
      
      // Construct using org.pritador.trex.Sensor.SensorMessage.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }
      
      private Builder(BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      /**
       * When the base class flag alwaysUseFieldBuilders is set, all three fields switch to
       * field-builder mode at construction, so the plain-list paths are never taken.
       */
      private void maybeForceBuilderInitialization() {
        if (org.pritador.trex.Sensor.SensorMessage.alwaysUseFieldBuilders) {
          getSampleFieldBuilder();
          getGpsFixFieldBuilder();
          getObservationsFieldBuilder();
        }
      }
      private static Builder create() {
        return new Builder();
      }
      
      /**
       * In list mode, the list goes back to the shared empty list and its ownership bit is
       * cleared. In field-builder mode, the field builder empties itself. The gps_fix presence bit
       * 0x2 is cleared in either mode.
       */
      public Builder clear() {
        super.clear();
        if (sampleBuilder_ == null) {
          sample_ = java.util.Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000001);
        } else {
          sampleBuilder_.clear();
        }
        if (gpsFixBuilder_ == null) {
          gpsFix_ = org.pritador.trex.Sensor.SensorMessage.GpsError.getDefaultInstance();
        } else {
          gpsFixBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000002);
        if (observationsBuilder_ == null) {
          observations_ = java.util.Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000004);
        } else {
          observationsBuilder_.clear();
        }
        return this;
      }
      
      /**
       * Produces an independent builder from a buildPartial snapshot. The snapshot shares the
       * current lists, so the clone copies them before its first edit.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }
      
      public com.google.protobuf.Descriptors.Descriptor
          getDescriptorForType() {
        return org.pritador.trex.Sensor.SensorMessage.getDescriptor();
      }
      
      public org.pritador.trex.Sensor.SensorMessage getDefaultInstanceForType() {
        return org.pritador.trex.Sensor.SensorMessage.getDefaultInstance();
      }
      
      /**
       * Throws UninitializedMessageException if any nested Sample, the present fix, or any
       * Predicate fails its own isInitialized.
       */
      public org.pritador.trex.Sensor.SensorMessage build() {
        org.pritador.trex.Sensor.SensorMessage result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      /**
       * Nested messages were parsed with buildPartial, so this recursive check is where a missing
       * required field in any of them is reported, as InvalidProtocolBufferException.
       */
      private org.pritador.trex.Sensor.SensorMessage buildParsed()
          throws com.google.protobuf.InvalidProtocolBufferException {
        org.pritador.trex.Sensor.SensorMessage result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(
            result).asInvalidProtocolBufferException();
        }
        return result;
      }
      
      /**
       * Maps builder bits to message bits. For example, builder bits 0x6 (fix set, observations
       * list owned) become message bits 0x1, and the observations list is wrapped and its
       * ownership bit cleared.
       */
      public org.pritador.trex.Sensor.SensorMessage buildPartial() {
        org.pritador.trex.Sensor.SensorMessage result = new org.pritador.trex.Sensor.SensorMessage(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (sampleBuilder_ == null) {
          if (((bitField0_ & 0x00000001) == 0x00000001)) {
            // After wrapping, the message and the builder share one list. With the ownership bit
            // cleared, the builder's next edit copies the list in ensureSampleIsMutable instead of
            // changing the message's list.
            sample_ = java.util.Collections.unmodifiableList(sample_);
            bitField0_ = (bitField0_ & ~0x00000001);
          }
          result.sample_ = sample_;
        } else {
          result.sample_ = sampleBuilder_.build();
        }
        // The builder's gps_fix bit 0x2 becomes the message's 0x1, because the message has no
        // ownership bits.
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000001;
        }
        if (gpsFixBuilder_ == null) {
          result.gpsFix_ = gpsFix_;
        } else {
          // In field-builder mode the nested builder produces the GpsError, including any edits
          // made through getGpsFixBuilder.
          result.gpsFix_ = gpsFixBuilder_.build();
        }
        if (observationsBuilder_ == null) {
          if (((bitField0_ & 0x00000004) == 0x00000004)) {
            observations_ = java.util.Collections.unmodifiableList(observations_);
            bitField0_ = (bitField0_ & ~0x00000004);
          }
          result.observations_ = observations_;
        } else {
          result.observations_ = observationsBuilder_.build();
        }
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
      }
      
      /**
       * Non-SensorMessage inputs go to the base class's reflective merge.
       */
      public Builder mergeFrom(com.google.protobuf.Message other) {
        if (other instanceof org.pritador.trex.Sensor.SensorMessage) {
          return mergeFrom((org.pritador.trex.Sensor.SensorMessage)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }
      
      /**
       * Repeated fields are appended, never replaced, and gps_fix is merged field by field. For
       * example, a builder with 2 samples merged with a message holding 3 ends up with 5, in that
       * order.
       */
      public Builder mergeFrom(org.pritador.trex.Sensor.SensorMessage other) {
        if (other == org.pritador.trex.Sensor.SensorMessage.getDefaultInstance()) return this;
        if (sampleBuilder_ == null) {
          if (!other.sample_.isEmpty()) {
            // If this builder's list is empty, it adopts the other message's list without copying.
            // The ownership bit is cleared so that the list is copied before any change.
            if (sample_.isEmpty()) {
              sample_ = other.sample_;
              bitField0_ = (bitField0_ & ~0x00000001);
            } else {
              ensureSampleIsMutable();
              sample_.addAll(other.sample_);
            }
            onChanged();
          }
        } else {
          if (!other.sample_.isEmpty()) {
            // An empty field builder is discarded so the other list can be adopted without
            // copying. It is recreated only when alwaysUseFieldBuilders is set.
            if (sampleBuilder_.isEmpty()) {
              sampleBuilder_.dispose();
              sampleBuilder_ = null;
              sample_ = other.sample_;
              bitField0_ = (bitField0_ & ~0x00000001);
              sampleBuilder_ = 
                com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders ?
                   getSampleFieldBuilder() : null;
            } else {
              // Otherwise the other list's messages are appended inside the field builder.
              sampleBuilder_.addAllMessages(other.sample_);
            }
          }
        }
        if (other.hasGpsFix()) {
          // Merges into any fix already held instead of replacing it; see mergeGpsFix.
          mergeGpsFix(other.getGpsFix());
        }
        if (observationsBuilder_ == null) {
          if (!other.observations_.isEmpty()) {
            if (observations_.isEmpty()) {
              observations_ = other.observations_;
              bitField0_ = (bitField0_ & ~0x00000004);
            } else {
              ensureObservationsIsMutable();
              observations_.addAll(other.observations_);
            }
            onChanged();
          }
        } else {
          if (!other.observations_.isEmpty()) {
            if (observationsBuilder_.isEmpty()) {
              observationsBuilder_.dispose();
              observationsBuilder_ = null;
              observations_ = other.observations_;
              bitField0_ = (bitField0_ & ~0x00000004);
              observationsBuilder_ = 
                com.google.protobuf.GeneratedMessage.alwaysUseFieldBuilders ?
                   getObservationsFieldBuilder() : null;
            } else {
              observationsBuilder_.addAllMessages(other.observations_);
            }
          }
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }
      
      /**
       * Not cached; it rechecks every nested message on each call, since the builder may have
       * changed.
       */
      public final boolean isInitialized() {
        for (int i = 0; i < getSampleCount(); i++) {
          if (!getSample(i).isInitialized()) {
            
            return false;
          }
        }
        if (hasGpsFix()) {
          if (!getGpsFix().isInitialized()) {
            
            return false;
          }
        }
        for (int i = 0; i < getObservationsCount(); i++) {
          if (!getObservations(i).isInitialized()) {
            
            return false;
          }
        }
        return true;
      }
      
      /**
       * Tag loop for the container. Each sub-message is read into its own fresh builder, built
       * with buildPartial, and then added or set here.
       */
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        com.google.protobuf.UnknownFieldSet.Builder unknownFields =
          com.google.protobuf.UnknownFieldSet.newBuilder(
            this.getUnknownFields());
        while (true) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              this.setUnknownFields(unknownFields.build());
              onChanged();
              return this;
            default: {
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                this.setUnknownFields(unknownFields.build());
                onChanged();
                return this;
              }
              break;
            }
            // 10 = 1 << 3 | 2: gps_fix as a length-delimited message.
            case 10: {
              org.pritador.trex.Sensor.SensorMessage.GpsError.Builder subBuilder = org.pritador.trex.Sensor.SensorMessage.GpsError.newBuilder();
              // A second field-1 occurrence merges into the fix already read. For example, a later
              // fix carrying only to_time changes to_time and keeps the earlier from_time.
              if (hasGpsFix()) {
                subBuilder.mergeFrom(getGpsFix());
              }
              input.readMessage(subBuilder, extensionRegistry);
              // buildPartial lets a fix missing required times through here. buildParsed or build
              // reports the problem later.
              setGpsFix(subBuilder.buildPartial());
              break;
            }
            // 18 = 2 << 3 | 2: each occurrence appends one more Sample, with no merging between
            // occurrences.
            case 18: {
              org.pritador.trex.Sensor.SensorMessage.Sample.Builder subBuilder = org.pritador.trex.Sensor.SensorMessage.Sample.newBuilder();
              input.readMessage(subBuilder, extensionRegistry);
              addSample(subBuilder.buildPartial());
              break;
            }
            // 26 = 3 << 3 | 2: each occurrence appends one Predicate.
            case 26: {
              org.pritador.trex.Trex.Predicate.Builder subBuilder = org.pritador.trex.Trex.Predicate.newBuilder();
              input.readMessage(subBuilder, extensionRegistry);
              addObservations(subBuilder.buildPartial());
              break;
            }
          }
        }
      }
      
      /**
       * Builder bits: 0x1 means sample_ is a privately owned ArrayList, 0x2 means gps_fix is
       * present, 0x4 means observations_ is privately owned. These differ from the message's
       * single bit.
       */
      private int bitField0_;
      
      // repeated .org.pritador.trex.SensorMessage.Sample sample = 2;
      private java.util.List<org.pritador.trex.Sensor.SensorMessage.Sample> sample_ =
        java.util.Collections.emptyList();
      /**
       * Copies the list into a new ArrayList once and sets the ownership bit. Later edits then go
       * straight to that copy, and shared lists from built messages stay untouched.
       */
      private void ensureSampleIsMutable() {
        if (!((bitField0_ & 0x00000001) == 0x00000001)) {
          sample_ = new java.util.ArrayList<org.pritador.trex.Sensor.SensorMessage.Sample>(sample_);
          bitField0_ |= 0x00000001;
        }
      }
      
      /**
       * Null until getSampleFieldBuilder first runs. Once it is set, sample_ is null and every
       * sample operation goes through it.
       */
      private com.google.protobuf.RepeatedFieldBuilder<
          org.pritador.trex.Sensor.SensorMessage.Sample, org.pritador.trex.Sensor.SensorMessage.Sample.Builder, org.pritador.trex.Sensor.SensorMessage.SampleOrBuilder> sampleBuilder_;
      
      public java.util.List<org.pritador.trex.Sensor.SensorMessage.Sample> getSampleList() {
        if (sampleBuilder_ == null) {
          // Returns a read-only view, so callers cannot edit the builder's list without going
          // through the add and set methods.
          return java.util.Collections.unmodifiableList(sample_);
        } else {
          return sampleBuilder_.getMessageList();
        }
      }
      public int getSampleCount() {
        if (sampleBuilder_ == null) {
          return sample_.size();
        } else {
          return sampleBuilder_.getCount();
        }
      }
      public org.pritador.trex.Sensor.SensorMessage.Sample getSample(int index) {
        if (sampleBuilder_ == null) {
          return sample_.get(index);
        } else {
          return sampleBuilder_.getMessage(index);
        }
      }
      /**
       * An index outside the current list throws from List.set. In list mode a null value throws
       * NullPointerException before anything changes.
       */
      public Builder setSample(
          int index, org.pritador.trex.Sensor.SensorMessage.Sample value) {
        if (sampleBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureSampleIsMutable();
          sample_.set(index, value);
          onChanged();
        } else {
          sampleBuilder_.setMessage(index, value);
        }
        return this;
      }
      /**
       * Calls build() on the given builder, so a Sample builder missing a required field throws
       * UninitializedMessageException here.
       */
      public Builder setSample(
          int index, org.pritador.trex.Sensor.SensorMessage.Sample.Builder builderForValue) {
        if (sampleBuilder_ == null) {
          ensureSampleIsMutable();
          sample_.set(index, builderForValue.build());
          onChanged();
        } else {
          sampleBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * Appends at the end. Parsing uses this method for each field-2 entry.
       */
      public Builder addSample(org.pritador.trex.Sensor.SensorMessage.Sample value) {
        if (sampleBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureSampleIsMutable();
          sample_.add(value);
          onChanged();
        } else {
          sampleBuilder_.addMessage(value);
        }
        return this;
      }
      /**
       * Inserts at index and shifts later samples right. The index may equal the current size.
       */
      public Builder addSample(
          int index, org.pritador.trex.Sensor.SensorMessage.Sample value) {
        if (sampleBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureSampleIsMutable();
          sample_.add(index, value);
          onChanged();
        } else {
          sampleBuilder_.addMessage(index, value);
        }
        return this;
      }
      /**
       * Builds the value first, so an incomplete Sample builder throws before the list changes.
       */
      public Builder addSample(
          org.pritador.trex.Sensor.SensorMessage.Sample.Builder builderForValue) {
        if (sampleBuilder_ == null) {
          ensureSampleIsMutable();
          sample_.add(builderForValue.build());
          onChanged();
        } else {
          sampleBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      public Builder addSample(
          int index, org.pritador.trex.Sensor.SensorMessage.Sample.Builder builderForValue) {
        if (sampleBuilder_ == null) {
          ensureSampleIsMutable();
          sample_.add(index, builderForValue.build());
          onChanged();
        } else {
          sampleBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * Appends every element in iteration order through the base class helper, after making sure
       * the list is privately owned.
       */
      public Builder addAllSample(
          java.lang.Iterable<? extends org.pritador.trex.Sensor.SensorMessage.Sample> values) {
        if (sampleBuilder_ == null) {
          ensureSampleIsMutable();
          super.addAll(values, sample_);
          onChanged();
        } else {
          sampleBuilder_.addAllMessages(values);
        }
        return this;
      }
      /**
       * In list mode, swaps in the shared empty list rather than clearing an owned list in place.
       */
      public Builder clearSample() {
        if (sampleBuilder_ == null) {
          sample_ = java.util.Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000001);
          onChanged();
        } else {
          sampleBuilder_.clear();
        }
        return this;
      }
      /**
       * Removes and shifts later samples left. An out-of-range index throws from List.remove.
       */
      public Builder removeSample(int index) {
        if (sampleBuilder_ == null) {
          ensureSampleIsMutable();
          sample_.remove(index);
          onChanged();
        } else {
          sampleBuilder_.remove(index);
        }
        return this;
      }
      /**
       * Switches this builder into field-builder mode and returns a live nested builder. Edits to
       * it show up in the next build of this SensorMessage.
       */
      public org.pritador.trex.Sensor.SensorMessage.Sample.Builder getSampleBuilder(
          int index) {
        return getSampleFieldBuilder().getBuilder(index);
      }
      public org.pritador.trex.Sensor.SensorMessage.SampleOrBuilder getSampleOrBuilder(
          int index) {
        if (sampleBuilder_ == null) {
          // Returns the built Sample itself in list mode, or the nested builder's view in
          // field-builder mode.
          return sample_.get(index);  } else {
          return sampleBuilder_.getMessageOrBuilder(index);
        }
      }
      public java.util.List<? extends org.pritador.trex.Sensor.SensorMessage.SampleOrBuilder> 
           getSampleOrBuilderList() {
        // The field-builder branch is checked first here; both branches give read-only access.
        if (sampleBuilder_ != null) {
          return sampleBuilder_.getMessageOrBuilderList();
        } else {
          return java.util.Collections.unmodifiableList(sample_);
        }
      }
      /**
       * Appends a nested builder that starts from the Sample default instance. It lacks the
       * required fields, so build() fails until the caller sets utime, northing, easting and depth
       * on it.
       */
      public org.pritador.trex.Sensor.SensorMessage.Sample.Builder addSampleBuilder() {
        return getSampleFieldBuilder().addBuilder(
            org.pritador.trex.Sensor.SensorMessage.Sample.getDefaultInstance());
      }
      /**
       * Inserts a default-valued nested builder at index, with the same required-field caveat as
       * addSampleBuilder.
       */
      public org.pritador.trex.Sensor.SensorMessage.Sample.Builder addSampleBuilder(
          int index) {
        return getSampleFieldBuilder().addBuilder(
            index, org.pritador.trex.Sensor.SensorMessage.Sample.getDefaultInstance());
      }
      public java.util.List<org.pritador.trex.Sensor.SensorMessage.Sample.Builder> 
           getSampleBuilderList() {
        // Forces field-builder mode and returns one nested builder per sample.
        return getSampleFieldBuilder().getBuilderList();
      }
      /**
       * Hands the current list and its ownership flag to a RepeatedFieldBuilder, then nulls
       * sample_ so no code path reads the stale list. The parent link makes nested edits mark this
       * builder as changed.
       */
      private com.google.protobuf.RepeatedFieldBuilder<
          org.pritador.trex.Sensor.SensorMessage.Sample, org.pritador.trex.Sensor.SensorMessage.Sample.Builder, org.pritador.trex.Sensor.SensorMessage.SampleOrBuilder> 
          getSampleFieldBuilder() {
        if (sampleBuilder_ == null) {
          sampleBuilder_ = new com.google.protobuf.RepeatedFieldBuilder<
              org.pritador.trex.Sensor.SensorMessage.Sample, org.pritador.trex.Sensor.SensorMessage.Sample.Builder, org.pritador.trex.Sensor.SensorMessage.SampleOrBuilder>(
                  sample_,
                  ((bitField0_ & 0x00000001) == 0x00000001),
                  getParentForChildren(),
                  isClean());
          sample_ = null;
        }
        return sampleBuilder_;
      }
      
      // optional .org.pritador.trex.SensorMessage.GpsError gps_fix = 1;
      private org.pritador.trex.Sensor.SensorMessage.GpsError gpsFix_ = org.pritador.trex.Sensor.SensorMessage.GpsError.getDefaultInstance();
      /**
       * Null until getGpsFixFieldBuilder runs. After that, gpsFix_ is null and this builder holds
       * the fix.
       */
      private com.google.protobuf.SingleFieldBuilder<
          org.pritador.trex.Sensor.SensorMessage.GpsError, org.pritador.trex.Sensor.SensorMessage.GpsError.Builder, org.pritador.trex.Sensor.SensorMessage.GpsErrorOrBuilder> gpsFixBuilder_;
      public boolean hasGpsFix() {
        // Presence comes only from bit 0x2, not from whether the stored value is the default
        // instance.
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      public org.pritador.trex.Sensor.SensorMessage.GpsError getGpsFix() {
        if (gpsFixBuilder_ == null) {
          // Returns the GpsError default instance when no fix was set in list mode.
          return gpsFix_;
        } else {
          return gpsFixBuilder_.getMessage();
        }
      }
      /**
       * In list mode a null value throws before the bit is set. In both modes bit 0x2 is then set.
       */
      public Builder setGpsFix(org.pritador.trex.Sensor.SensorMessage.GpsError value) {
        if (gpsFixBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          gpsFix_ = value;
          onChanged();
        } else {
          gpsFixBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000002;
        return this;
      }
      /**
       * Calls build() on the given builder, so a fix missing from_time or to_time throws
       * UninitializedMessageException.
       */
      public Builder setGpsFix(
          org.pritador.trex.Sensor.SensorMessage.GpsError.Builder builderForValue) {
        if (gpsFixBuilder_ == null) {
          gpsFix_ = builderForValue.build();
          onChanged();
        } else {
          gpsFixBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000002;
        return this;
      }
      /**
       * Merges field by field when a non-default fix is already present; otherwise the value
       * simply replaces it. For example, a held fix with from_time 1000, merged with one holding
       * only easting 3.5, keeps 1000 and gains easting.
       */
      public Builder mergeGpsFix(org.pritador.trex.Sensor.SensorMessage.GpsError value) {
        if (gpsFixBuilder_ == null) {
          if (((bitField0_ & 0x00000002) == 0x00000002) &&
              gpsFix_ != org.pritador.trex.Sensor.SensorMessage.GpsError.getDefaultInstance()) {
            // Builds the merged fix with buildPartial, so missing required times are not reported
            // here.
            gpsFix_ =
              org.pritador.trex.Sensor.SensorMessage.GpsError.newBuilder(gpsFix_).mergeFrom(value).buildPartial();
          } else {
            gpsFix_ = value;
          }
          onChanged();
        } else {
          gpsFixBuilder_.mergeFrom(value);
        }
        bitField0_ |= 0x00000002;
        return this;
      }
      /**
       * Restores the default instance, or empties the field builder, and clears bit 0x2.
       */
      public Builder clearGpsFix() {
        if (gpsFixBuilder_ == null) {
          gpsFix_ = org.pritador.trex.Sensor.SensorMessage.GpsError.getDefaultInstance();
          onChanged();
        } else {
          gpsFixBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000002);
        return this;
      }
      /**
       * Marks the fix present before any field is set. If the caller then sets neither from_time
       * nor to_time, build() fails on the nested GpsError.
       */
      public org.pritador.trex.Sensor.SensorMessage.GpsError.Builder getGpsFixBuilder() {
        bitField0_ |= 0x00000002;
        onChanged();
        return getGpsFixFieldBuilder().getBuilder();
      }
      public org.pritador.trex.Sensor.SensorMessage.GpsErrorOrBuilder getGpsFixOrBuilder() {
        // Gives the live nested builder's view in field-builder mode, or the stored message
        // otherwise.
        if (gpsFixBuilder_ != null) {
          return gpsFixBuilder_.getMessageOrBuilder();
        } else {
          return gpsFix_;
        }
      }
      /**
       * Moves the current fix into a SingleFieldBuilder linked to this builder, then nulls gpsFix_
       * so all later access goes through the field builder.
       */
      private com.google.protobuf.SingleFieldBuilder<
          org.pritador.trex.Sensor.SensorMessage.GpsError, org.pritador.trex.Sensor.SensorMessage.GpsError.Builder, org.pritador.trex.Sensor.SensorMessage.GpsErrorOrBuilder> 
          getGpsFixFieldBuilder() {
        if (gpsFixBuilder_ == null) {
          gpsFixBuilder_ = new com.google.protobuf.SingleFieldBuilder<
              org.pritador.trex.Sensor.SensorMessage.GpsError, org.pritador.trex.Sensor.SensorMessage.GpsError.Builder, org.pritador.trex.Sensor.SensorMessage.GpsErrorOrBuilder>(
                  gpsFix_,
                  getParentForChildren(),
                  isClean());
          gpsFix_ = null;
        }
        return gpsFixBuilder_;
      }
      
      // repeated .org.pritador.trex.Predicate observations = 3;
      private java.util.List<org.pritador.trex.Trex.Predicate> observations_ =
        java.util.Collections.emptyList();
      /**
       * Makes a private ArrayList copy once and sets bit 0x4, so lists shared with built messages
       * are never modified.
       */
      private void ensureObservationsIsMutable() {
        if (!((bitField0_ & 0x00000004) == 0x00000004)) {
          observations_ = new java.util.ArrayList<org.pritador.trex.Trex.Predicate>(observations_);
          bitField0_ |= 0x00000004;
        }
      }
      
      /**
       * Null until getObservationsFieldBuilder runs; once set, observations_ is null.
       */
      private com.google.protobuf.RepeatedFieldBuilder<
          org.pritador.trex.Trex.Predicate, org.pritador.trex.Trex.Predicate.Builder, org.pritador.trex.Trex.PredicateOrBuilder> observationsBuilder_;
      
      public java.util.List<org.pritador.trex.Trex.Predicate> getObservationsList() {
        if (observationsBuilder_ == null) {
          // Read-only view of the builder's current list.
          return java.util.Collections.unmodifiableList(observations_);
        } else {
          return observationsBuilder_.getMessageList();
        }
      }
      public int getObservationsCount() {
        if (observationsBuilder_ == null) {
          return observations_.size();
        } else {
          return observationsBuilder_.getCount();
        }
      }
      public org.pritador.trex.Trex.Predicate getObservations(int index) {
        if (observationsBuilder_ == null) {
          return observations_.get(index);
        } else {
          return observationsBuilder_.getMessage(index);
        }
      }
      /**
       * In list mode a null value throws NullPointerException. An index outside the list throws
       * from List.set.
       */
      public Builder setObservations(
          int index, org.pritador.trex.Trex.Predicate value) {
        if (observationsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureObservationsIsMutable();
          observations_.set(index, value);
          onChanged();
        } else {
          observationsBuilder_.setMessage(index, value);
        }
        return this;
      }
      /**
       * Builds the given Predicate builder first; any failure there leaves the list unchanged.
       */
      public Builder setObservations(
          int index, org.pritador.trex.Trex.Predicate.Builder builderForValue) {
        if (observationsBuilder_ == null) {
          ensureObservationsIsMutable();
          observations_.set(index, builderForValue.build());
          onChanged();
        } else {
          observationsBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * Appends at the end. The parse loop uses this for each field-3 entry.
       */
      public Builder addObservations(org.pritador.trex.Trex.Predicate value) {
        if (observationsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureObservationsIsMutable();
          observations_.add(value);
          onChanged();
        } else {
          observationsBuilder_.addMessage(value);
        }
        return this;
      }
      /**
       * Inserts at index, shifting later observations right.
       */
      public Builder addObservations(
          int index, org.pritador.trex.Trex.Predicate value) {
        if (observationsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureObservationsIsMutable();
          observations_.add(index, value);
          onChanged();
        } else {
          observationsBuilder_.addMessage(index, value);
        }
        return this;
      }
      public Builder addObservations(
          org.pritador.trex.Trex.Predicate.Builder builderForValue) {
        if (observationsBuilder_ == null) {
          ensureObservationsIsMutable();
          observations_.add(builderForValue.build());
          onChanged();
        } else {
          observationsBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      public Builder addObservations(
          int index, org.pritador.trex.Trex.Predicate.Builder builderForValue) {
        if (observationsBuilder_ == null) {
          ensureObservationsIsMutable();
          observations_.add(index, builderForValue.build());
          onChanged();
        } else {
          observationsBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * Appends all values in order after making sure the list is privately owned.
       */
      public Builder addAllObservations(
          java.lang.Iterable<? extends org.pritador.trex.Trex.Predicate> values) {
        if (observationsBuilder_ == null) {
          ensureObservationsIsMutable();
          super.addAll(values, observations_);
          onChanged();
        } else {
          observationsBuilder_.addAllMessages(values);
        }
        return this;
      }
      /**
       * In list mode, swaps in the shared empty list and clears the ownership bit.
       */
      public Builder clearObservations() {
        if (observationsBuilder_ == null) {
          observations_ = java.util.Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000004);
          onChanged();
        } else {
          observationsBuilder_.clear();
        }
        return this;
      }
      /**
       * Removes at index and shifts later observations left.
       */
      public Builder removeObservations(int index) {
        if (observationsBuilder_ == null) {
          ensureObservationsIsMutable();
          observations_.remove(index);
          onChanged();
        } else {
          observationsBuilder_.remove(index);
        }
        return this;
      }
      /**
       * Switches observations to field-builder mode and returns the live nested builder at index.
       */
      public org.pritador.trex.Trex.Predicate.Builder getObservationsBuilder(
          int index) {
        return getObservationsFieldBuilder().getBuilder(index);
      }
      public org.pritador.trex.Trex.PredicateOrBuilder getObservationsOrBuilder(
          int index) {
        if (observationsBuilder_ == null) {
          return observations_.get(index);  } else {
          return observationsBuilder_.getMessageOrBuilder(index);
        }
      }
      public java.util.List<? extends org.pritador.trex.Trex.PredicateOrBuilder> 
           getObservationsOrBuilderList() {
        if (observationsBuilder_ != null) {
          return observationsBuilder_.getMessageOrBuilderList();
        } else {
          return java.util.Collections.unmodifiableList(observations_);
        }
      }
      /**
       * Appends a nested builder that starts from the Predicate default instance. Its edits appear
       * in the next build.
       */
      public org.pritador.trex.Trex.Predicate.Builder addObservationsBuilder() {
        return getObservationsFieldBuilder().addBuilder(
            org.pritador.trex.Trex.Predicate.getDefaultInstance());
      }
      /**
       * Inserts a default-valued nested Predicate builder at index.
       */
      public org.pritador.trex.Trex.Predicate.Builder addObservationsBuilder(
          int index) {
        return getObservationsFieldBuilder().addBuilder(
            index, org.pritador.trex.Trex.Predicate.getDefaultInstance());
      }
      public java.util.List<org.pritador.trex.Trex.Predicate.Builder> 
           getObservationsBuilderList() {
        return getObservationsFieldBuilder().getBuilderList();
      }
      /**
       * Same hand-over as getSampleFieldBuilder: the list and its ownership flag move into a
       * RepeatedFieldBuilder, and observations_ becomes null.
       */
      private com.google.protobuf.RepeatedFieldBuilder<
          org.pritador.trex.Trex.Predicate, org.pritador.trex.Trex.Predicate.Builder, org.pritador.trex.Trex.PredicateOrBuilder> 
          getObservationsFieldBuilder() {
        if (observationsBuilder_ == null) {
          observationsBuilder_ = new com.google.protobuf.RepeatedFieldBuilder<
              org.pritador.trex.Trex.Predicate, org.pritador.trex.Trex.Predicate.Builder, org.pritador.trex.Trex.PredicateOrBuilder>(
                  observations_,
                  ((bitField0_ & 0x00000004) == 0x00000004),
                  getParentForChildren(),
                  isClean());
          observations_ = null;
        }
        return observationsBuilder_;
      }
      
      // @@protoc_insertion_point(builder_scope:org.pritador.trex.SensorMessage)
    }
    
    static {
      // Creates the shared empty SensorMessage: empty lists, the default GpsError, no presence
      // bits.
      defaultInstance = new SensorMessage(true);
      defaultInstance.initFields();
    }
    
    // @@protoc_insertion_point(class_scope:org.pritador.trex.SensorMessage)
  }
  
  /**
   * Descriptor and accessor-table slots stay null until the assigner in the static block below
   * fills them.
   */
  private static com.google.protobuf.Descriptors.Descriptor
    internal_static_org_pritador_trex_SensorMessage_descriptor;
  private static
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_org_pritador_trex_SensorMessage_fieldAccessorTable;
  private static com.google.protobuf.Descriptors.Descriptor
    internal_static_org_pritador_trex_SensorMessage_Sample_descriptor;
  private static
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_org_pritador_trex_SensorMessage_Sample_fieldAccessorTable;
  private static com.google.protobuf.Descriptors.Descriptor
    internal_static_org_pritador_trex_SensorMessage_GpsError_descriptor;
  private static
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_org_pritador_trex_SensorMessage_GpsError_fieldAccessorTable;
  
  /**
   * Returns the file-level descriptor. It is set once the static block's assigner has run.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Encoded description of these message types, split into string pieces and handed to the
    // descriptor library as a whole. It must stay consistent with the field numbers and types the
    // classes above read and write.
    java.lang.String[] descriptorData = {
      "\n\014sensor.proto\022\021org.pritador.trex\032\ntrex.proto\"" +
      "\252\004\n\rSensorMessage\0227\n\006sample\030\002 \003(\0132'.org.p" +
      "ritador.trex.SensorMessage.Sample\022:\n\007gps_fi" +
      "x\030\001 \001(\0132).org.pritador.trex.SensorMessage.G" +
      "psError\0222\n\014observations\030\003 \003(\0132\034.org.prit" +
      "ador.trex.Predicate\032\342\001\n\006Sample\022\r\n\005utime\030\001 \002(" +
      "\004\022\020\n\010northing\030\002 \002(\002\022\017\n\007easting\030\003 \002(\002\022\r\n\005" +
      "depth\030\004 \002(\002\022\023\n\013temperature\030\005 \001(\002\022\020\n\010sali" +
      "nity\030\006 \001(\002\022\017\n\007nitrate\030\007 \001(\002\022\021\n\tgulper_id" +
      "\030\010 \001(\005\022\f\n\004chfl\030\t \001(\002\022\024\n\010utm_zone\030\n \001(\r:\002" +
      "10\022\025\n\nutm_letter\030\013 \001(\t:\001N\022\021\n\tsystem_id\030\014",
      " \001(\t\032\212\001\n\010GpsError\022\021\n\tfrom_time\030\001 \002(\004\022\017\n\007" +
      "to_time\030\002 \002(\004\022\020\n\010northing\030\003 \001(\002\022\017\n\007easti" +
      "ng\030\004 \001(\002\022\033\n\023northing_error_rate\030\007 \001(\002\022\032\n" +
      "\022easting_error_rate\030\010 \001(\002"
    };
    // The library calls this back once the file descriptor is built. It must set descriptor first,
    // because the lookups below go through getDescriptor().
    com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
      new com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner() {
        public com.google.protobuf.ExtensionRegistry assignDescriptors(
            com.google.protobuf.Descriptors.FileDescriptor root) {
          descriptor = root;
          // SensorMessage is the first top-level message type in the file descriptor.
          internal_static_org_pritador_trex_SensorMessage_descriptor =
            getDescriptor().getMessageTypes().get(0);
          // The names are matched, in field order, to accessor methods such as getSample and
          // hasGpsFix, so renaming one of those methods breaks reflective access.
          internal_static_org_pritador_trex_SensorMessage_fieldAccessorTable = new
            com.google.protobuf.GeneratedMessage.FieldAccessorTable(
              internal_static_org_pritador_trex_SensorMessage_descriptor,
              new java.lang.String[] { "Sample", "GpsFix", "Observations", },
              org.pritador.trex.Sensor.SensorMessage.class,
              org.pritador.trex.Sensor.SensorMessage.Builder.class);
          // Nested type 0 is Sample; the accessor table below lists its twelve fields in
          // declaration order.
          internal_static_org_pritador_trex_SensorMessage_Sample_descriptor =
            internal_static_org_pritador_trex_SensorMessage_descriptor.getNestedTypes().get(0);
          internal_static_org_pritador_trex_SensorMessage_Sample_fieldAccessorTable = new
            com.google.protobuf.GeneratedMessage.FieldAccessorTable(
              internal_static_org_pritador_trex_SensorMessage_Sample_descriptor,
              new java.lang.String[] { "Utime", "Northing", "Easting", "Depth", "Temperature", "Salinity", "Nitrate", "GulperId", "Chfl", "UtmZone", "UtmLetter", "SystemId", },
              org.pritador.trex.Sensor.SensorMessage.Sample.class,
              org.pritador.trex.Sensor.SensorMessage.Sample.Builder.class);
          // Nested type 1 is GpsError, with six fields in declaration order.
          internal_static_org_pritador_trex_SensorMessage_GpsError_descriptor =
            internal_static_org_pritador_trex_SensorMessage_descriptor.getNestedTypes().get(1);
          internal_static_org_pritador_trex_SensorMessage_GpsError_fieldAccessorTable = new
            com.google.protobuf.GeneratedMessage.FieldAccessorTable(
              internal_static_org_pritador_trex_SensorMessage_GpsError_descriptor,
              new java.lang.String[] { "FromTime", "ToTime", "Northing", "Easting", "NorthingErrorRate", "EastingErrorRate", },
              org.pritador.trex.Sensor.SensorMessage.GpsError.class,
              org.pritador.trex.Sensor.SensorMessage.GpsError.Builder.class);
          // Returning null tells the library there are no extensions to register for this file.
          return null;
        }
      };
    // Builds the file descriptor with the Trex file as its dependency. Calling
    // Trex.getDescriptor() here initializes that class first, so the Predicate type can be
    // resolved.
    com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          org.pritador.trex.Trex.getDescriptor(),
        }, assigner);
  }
  
  // @@protoc_insertion_point(outer_class_scope)
}
