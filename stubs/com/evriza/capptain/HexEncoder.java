// Stands in for the capptain SDK's com.evriza.capptain.HexEncoder (the SDK is not available).
package com.evriza.capptain;

import java.nio.charset.StandardCharsets;

/**
 * Lower-case hexadecimal encoding.
 */
public final class HexEncoder
{

  private static final char[] DIGITS = "0123456789abcdef".toCharArray();

  public static String encode(byte[] bytes)
  {
    final StringBuilder builder = new StringBuilder(bytes.length * 2);
    for (byte b : bytes)
    {
      builder.append(HexEncoder.DIGITS[(b >> 4) & 0xf]).append(HexEncoder.DIGITS[b & 0xf]);
    }
    return builder.toString();
  }

  /**
   * Encodes the text's UTF-8 bytes.
   */
  public static String encode(String text)
  {
    return encode(text.getBytes(StandardCharsets.UTF_8));
  }

  public static byte[] decode(String hex)
  {
    final byte[] bytes = new byte[hex.length() / 2];
    for (int index = 0; index < bytes.length; index++)
    {
      bytes[index] = (byte) Integer.parseInt(hex.substring(2 * index, 2 * index + 2), 16);
    }
    return bytes;
  }

}
