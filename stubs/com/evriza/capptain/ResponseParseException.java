// Stands in for the capptain SDK's com.evriza.capptain.ResponseParseException (the SDK is not available).
package com.evriza.capptain;

/**
 * Thrown when a JSON response cannot be read or written.
 */
public class ResponseParseException
    extends Exception
{

  private static final long serialVersionUID = 1L;

  public ResponseParseException(Throwable cause)
  {
    super(cause);
  }

}
