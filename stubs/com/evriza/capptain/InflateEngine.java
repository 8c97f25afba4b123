// Stands in for the capptain SDK's com.evriza.capptain.InflateEngine (the SDK is not available), over
// java.util.zip.Inflater.
package com.evriza.capptain;

import java.util.zip.Inflater;

/**
 * The inflater of a {@link ZlibStream}.
 */
public final class InflateEngine
{

  Inflater inflater;

  /**
   * @return 0, zlib's OK
   */
  public int init(ZlibStream stream)
  {
    inflater = new Inflater();
    return 0;
  }

}
