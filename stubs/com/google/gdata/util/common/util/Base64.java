// Stands in for gdata's com.google.gdata.util.common.util.Base64: the calls the app makes, over java.util.Base64.
package com.google.gdata.util.common.util;

/**
 * Base64 with the standard alphabet or the web-safe one ({@code -} and {@code _}).
 */
public final class Base64
{

  /**
   * @return the standard encoding, padded, on one line
   */
  public static String encode(byte[] source)
  {
    return java.util.Base64.getEncoder().encodeToString(source);
  }

  public static String encodeWebSafe(byte[] source, boolean doPadding)
  {
    final java.util.Base64.Encoder encoder = java.util.Base64.getUrlEncoder();
    return (doPadding == true ? encoder : encoder.withoutPadding()).encodeToString(source);
  }

  public static byte[] decode(byte[] source)
      throws Base64DecoderException
  {
    try
    {
      // Line breaks and other whitespace make this throw, whereas gdata's decoder skips them, so
      // wrapped input fails here.
      return java.util.Base64.getDecoder().decode(source);
    }
    catch (IllegalArgumentException exception)
    {
      throw new Base64DecoderException(exception.getMessage());
    }
  }

  /**
   * Decodes the web-safe alphabet, padded or not.
   */
  public static byte[] decodeWebSafe(String source)
      throws Base64DecoderException
  {
    try
    {
      return java.util.Base64.getUrlDecoder().decode(source);
    }
    catch (IllegalArgumentException exception)
    {
      throw new Base64DecoderException(exception.getMessage());
    }
  }

}
