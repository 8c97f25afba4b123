// Stands in for the capptain SDK's com.evriza.capptain.ZlibStream (the SDK is not available): a zlib stream
// whose inflating goes through java.util.zip.Inflater.
package com.evriza.capptain;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * The input and output buffers of a zlib stream, with zlib's return codes.
 */
public final class ZlibStream
{

  public InflateEngine inflateEngine;

  public byte[] nextIn;

  public int nextInIndex;

  public int availIn;

  public byte[] nextOut;

  public int nextOutIndex;

  public int availOut;

  public String message;

  /**
   * @return 0 when some input or output moved, 1 at the end of the stream, -5 when nothing can move, -3 on bad
   *         data
   */
  public int inflate(int flush)
  {
    final Inflater inflater = inflateEngine.inflater;
    if (availIn > 0)
    {
      inflater.setInput(nextIn, nextInIndex, availIn);
    }
    try
    {
      final int count = inflater.inflate(nextOut, nextOutIndex, availOut);
      final int used = availIn - inflater.getRemaining();
      nextInIndex += used;
      availIn -= used;
      nextOutIndex += count;
      availOut -= count;
      return inflater.finished() == true ? 1 : (count == 0 && used == 0 ? -5 : 0);
    }
    catch (DataFormatException exception)
    {
      message = exception.getMessage();
      return -3;
    }
  }

  /**
   * @return -2, zlib's stream error: compressing is not offered
   */
  public int deflate(int flush)
  {
    message = "compressing is not supported";
    return -2;
  }

}
