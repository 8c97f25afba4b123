// Stands in for the capptain SDK's com.evriza.capptain.XmppStreamException (the SDK is not available).
package com.evriza.capptain;

/**
 * A failure of the XMPP stream, with its error condition or stream error when known.
 */
public class XmppStreamException
    extends Exception
{

  private static final long serialVersionUID = 1L;

  private final XmppError error;

  private final StreamError streamError;

  public XmppStreamException(XmppError error, StreamError streamError, Throwable cause)
  {
    super(cause);
    this.error = error;
    this.streamError = streamError;
  }

  public XmppError getError()
  {
    return error;
  }

  public StreamError getStreamError()
  {
    return streamError;
  }

}
