// Stands in for the capptain SDK's com.evriza.capptain.StreamError (the SDK is not available).
package com.evriza.capptain;

/**
 * An XMPP stream error.
 */
public final class StreamError
{

  private final String code;

  public StreamError(String code)
  {
    this.code = code;
  }

  public String getCode()
  {
    return code;
  }

}
