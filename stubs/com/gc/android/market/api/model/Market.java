// Stands in for com.gc.android.market.api.model.Market, the protoc-generated Android Market request model of the
// android-market-api project (not published as an artifact): the messages and fields that
// AndroidMarketProtocolService sets, written as proto2 writes them (known fields by number, then unknown fields).
package com.gc.android.market.api.model;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.UnknownFieldSet;

/**
 * The Android Market request messages.
 */
public final class Market
{

  /**
   * A built message: its known fields, then its unknown fields.
   */
  static class Message
  {

    final UnknownFieldSet fields;

    final UnknownFieldSet unknownFields;

    Message(UnknownFieldSet fields, UnknownFieldSet unknownFields)
    {
      this.fields = fields;
      this.unknownFields = unknownFields;
    }

    public ByteString toByteString()
    {
      return fields.toByteString().concat(unknownFields.toByteString());
    }

    public byte[] toByteArray()
    {
      return toByteString().toByteArray();
    }

  }

  @SuppressWarnings("unchecked")
  static class Builder<B extends Builder<B>>
      implements Cloneable
  {

    UnknownFieldSet fields = UnknownFieldSet.getDefaultInstance();

    UnknownFieldSet unknownFields = UnknownFieldSet.getDefaultInstance();

    /**
     * Sets the field, or appends to it when it is repeated.
     */
    final B set(int number, UnknownFieldSet.Field.Builder value, boolean repeated)
    {
      final UnknownFieldSet.Builder builder = UnknownFieldSet.newBuilder(fields);
      fields = (repeated ? builder.mergeField(number, value.build()) : builder.addField(number, value.build())).build();
      return (B) this;
    }

    final B varint(int number, long value)
    {
      return set(number, UnknownFieldSet.Field.newBuilder().addVarint(value), false);
    }

    final B message(int number, ByteString value)
    {
      return set(number, UnknownFieldSet.Field.newBuilder().addLengthDelimited(value), false);
    }

    final B string(int number, String value)
    {
      return message(number, ByteString.copyFromUtf8(value));
    }

    public final B setUnknownFields(UnknownFieldSet unknownFields)
    {
      this.unknownFields = unknownFields;
      return (B) this;
    }

    @Override
    public B clone()
    {
      try
      {
        return (B) super.clone();
      }
      catch (CloneNotSupportedException exception)
      {
        throw new AssertionError(exception);
      }
    }

  }

  public static final class RequestContext
      extends Message
  {

    public static final class Builder
        extends Market.Builder<Builder>
    {

      public Builder setAuthSubToken(String value)
      {
        return string(1, value);
      }

      public Builder setUnknown1(int value)
      {
        return varint(2, value);
      }

      public Builder setVersion(int value)
      {
        return varint(3, value);
      }

      public Builder setAndroidId(String value)
      {
        return string(4, value);
      }

      public Builder setDeviceAndSdkVersion(String value)
      {
        return string(5, value);
      }

      public Builder setUserLanguage(String value)
      {
        return string(6, value);
      }

      public Builder setUserCountry(String value)
      {
        return string(7, value);
      }

      public Builder setOperatorAlpha(String value)
      {
        return string(8, value);
      }

      public Builder setSimOperatorAlpha(String value)
      {
        return string(9, value);
      }

      public Builder setOperatorNumeric(String value)
      {
        return string(10, value);
      }

      public Builder setSimOperatorNumeric(String value)
      {
        return string(11, value);
      }

      public RequestContext build()
      {
        return new RequestContext(fields, unknownFields);
      }

    }

    private RequestContext(UnknownFieldSet fields, UnknownFieldSet unknownFields)
    {
      super(fields, unknownFields);
    }

    public static Builder newBuilder()
    {
      return new Builder();
    }

    public static Builder newBuilder(RequestContext prototype)
    {
      final Builder builder = new Builder();
      builder.fields = prototype.fields;
      return builder.setUnknownFields(prototype.unknownFields);
    }

  }

  public static final class Request
      extends Message
  {

    /**
     * The repeated group 2 of a request.
     */
    public static final class RequestGroup
        extends Message
    {

      public static final class Builder
          extends Market.Builder<Builder>
      {

        public Builder setAppsRequest(AppsRequest value)
        {
          return message(4, value.toByteString());
        }

        public Builder setImageRequest(GetImageRequest value)
        {
          return message(11, value.toByteString());
        }

        public RequestGroup build()
        {
          return new RequestGroup(fields, unknownFields);
        }

      }

      private RequestGroup(UnknownFieldSet fields, UnknownFieldSet unknownFields)
      {
        super(fields, unknownFields);
      }

      public static Builder newBuilder()
      {
        return new Builder();
      }

    }

    public static final class Builder
        extends Market.Builder<Builder>
    {

      public Builder setContext(RequestContext value)
      {
        return message(1, value.toByteString());
      }

      public Builder setContext(RequestContext.Builder value)
      {
        return setContext(value.build());
      }

      public Builder addRequestGroup(RequestGroup.Builder value)
      {
        final RequestGroup group = value.build();
        return set(2, UnknownFieldSet.Field.newBuilder().addGroup(UnknownFieldSet.newBuilder(group.fields).mergeFrom(group.unknownFields).build()), true);
      }

      public Request build()
      {
        return new Request(fields, unknownFields);
      }

    }

    private Request(UnknownFieldSet fields, UnknownFieldSet unknownFields)
    {
      super(fields, unknownFields);
    }

    public static Builder newBuilder()
    {
      return new Builder();
    }

  }

  public static final class AppsRequest
      extends Message
  {

    public static final class Builder
        extends Market.Builder<Builder>
    {

      public Builder setQuery(String value)
      {
        return string(2, value);
      }

      public Builder setWithExtendedInfo(boolean value)
      {
        return varint(6, value ? 1 : 0);
      }

      public Builder setStartIndex(int value)
      {
        return varint(8, value);
      }

      public Builder setEntriesCount(int value)
      {
        return varint(9, value);
      }

      public AppsRequest build()
      {
        return new AppsRequest(fields, unknownFields);
      }

    }

    private AppsRequest(UnknownFieldSet fields, UnknownFieldSet unknownFields)
    {
      super(fields, unknownFields);
    }

    public static Builder newBuilder()
    {
      return new Builder();
    }

  }

  public static final class GetImageRequest
      extends Message
  {

    public static final class Builder
        extends Market.Builder<Builder>
    {

      public Builder setAppId(String value)
      {
        return string(1, value);
      }

      public GetImageRequest build()
      {
        return new GetImageRequest(fields, unknownFields);
      }

    }

    private GetImageRequest(UnknownFieldSet fields, UnknownFieldSet unknownFields)
    {
      super(fields, unknownFields);
    }

    public static Builder newBuilder()
    {
      return new Builder();
    }

  }

  /**
   * A response: it declares no field, so all it holds is unknown.
   */
  public static final class Response
      extends Message
  {

    private Response(UnknownFieldSet unknownFields)
    {
      super(UnknownFieldSet.getDefaultInstance(), unknownFields);
    }

    public static Response parseFrom(byte[] data)
        throws InvalidProtocolBufferException
    {
      return new Response(UnknownFieldSet.parseFrom(data));
    }

  }

}
