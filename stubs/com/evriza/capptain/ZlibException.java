// Stands in for the capptain SDK's com.evriza.capptain.ZlibException (the SDK is not available).
package com.evriza.capptain;

import java.io.IOException;

/**
 * A failure of the zlib stream.
 */
public class ZlibException
    extends IOException
{

  private static final long serialVersionUID = 1L;

  public ZlibException(String message)
  {
    super(message);
  }

}
