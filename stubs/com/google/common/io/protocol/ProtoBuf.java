// Stands in for the J2ME protocol buffer library's com.google.common.io.protocol.ProtoBuf (not published as an
// artifact): an untyped protocol buffer codec over the wire format, as the Market client uses it.
package com.google.common.io.protocol;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An untyped protocol buffer. Each tag keeps its wire type and its values in wire order: a {@link Long} for
 * varints and fixed numbers, a {@code byte[]} or a {@link String} for length-delimited data, a {@link ProtoBuf}
 * for a group or a length-delimited child once read. Children are parsed when first asked for and kept in
 * place, so that edits on them are written with their parent. Tags are written in ascending order.
 */
public class ProtoBuf
{

  private static final class Field
  {

    int wireType;

    final List<Object> values = new ArrayList<Object>();

  }

  private final Map<Integer, Field> fields = new TreeMap<Integer, Field>();

  public ProtoBuf(ProtoBufType type)
  {
  }

  /**
   * Clears this message, then reads it from the given bytes.
   */
  public ProtoBuf parse(byte[] bytes)
      throws IOException
  {
    fields.clear();
    read(bytes, new int[] { 0 }, -1);
    return this;
  }

  /**
   * Clears this message, then reads it from the whole stream.
   */
  public ProtoBuf parse(InputStream inputStream)
      throws IOException
  {
    return parse(inputStream.readAllBytes());
  }

  private void read(byte[] bytes, int[] position, int group)
      throws IOException
  {
    while (position[0] < bytes.length)
    {
      final int key = (int) readVarint(bytes, position);
      final int tag = key >>> 3;
      final Object value;
      switch (key & 7)
      {
      case 0:
        value = readVarint(bytes, position);
        break;
      case 1:
        value = readFixed(bytes, position, 8);
        break;
      case 2:
        final int length = (int) readVarint(bytes, position);
        if (length < 0 || length > bytes.length - position[0])
        {
          throw new EOFException("Truncated field " + tag);
        }
        final byte[] data = new byte[length];
        System.arraycopy(bytes, position[0], data, 0, length);
        position[0] += length;
        value = data;
        break;
      case 3:
        final ProtoBuf child = new ProtoBuf(null);
        child.read(bytes, position, tag);
        value = child;
        break;
      case 4:
        if (tag == group)
        {
          return;
        }
        throw new IOException("Unexpected end of group " + tag);
      case 5:
        value = readFixed(bytes, position, 4);
        break;
      default:
        throw new IOException("Unknown wire type " + (key & 7) + " for tag " + tag);
      }
      Field field = fields.get(tag);
      if (field == null)
      {
        field = new Field();
        fields.put(tag, field);
      }
      field.wireType = key & 7;
      field.values.add(value);
    }
    if (group != -1)
    {
      throw new EOFException("Unterminated group " + group);
    }
  }

  private static long readVarint(byte[] bytes, int[] position)
      throws IOException
  {
    long value = 0;
    for (int shift = 0; shift < 64; shift += 7)
    {
      if (position[0] >= bytes.length)
      {
        throw new EOFException("Truncated varint");
      }
      final int b = bytes[position[0]++];
      value |= (long) (b & 0x7f) << shift;
      if ((b & 0x80) == 0)
      {
        return value;
      }
    }
    throw new IOException("Malformed varint");
  }

  private static long readFixed(byte[] bytes, int[] position, int size)
      throws IOException
  {
    if (size > bytes.length - position[0])
    {
      throw new EOFException("Truncated fixed value");
    }
    long value = 0;
    for (int index = 0; index < size; index++)
    {
      value |= (long) (bytes[position[0]++] & 0xff) << (8 * index);
    }
    return value;
  }

  /**
   * @return the value at the index, or, for the index -1, the only value (null when missing)
   * @throws IllegalArgumentException if the index is -1 and the tag holds several values
   * @throws ArrayIndexOutOfBoundsException if the index is out of range
   */
  private Object get(int tag, int index)
  {
    final Field field = fields.get(tag);
    final int count = field == null ? 0 : field.values.size();
    if (index == -1)
    {
      if (count > 1)
      {
        throw new IllegalArgumentException("Tag " + tag + " holds " + count + " values");
      }
      return count == 0 ? null : field.values.get(0);
    }
    if (index < 0 || index >= count)
    {
      throw new ArrayIndexOutOfBoundsException(index);
    }
    return field.values.get(index);
  }

  private static byte[] bytes(Object value)
  {
    if (value instanceof byte[])
    {
      return (byte[]) value;
    }
    if (value instanceof String)
    {
      return ((String) value).getBytes(StandardCharsets.UTF_8);
    }
    return ((ProtoBuf) value).encode();
  }

  public boolean has(int tag)
  {
    return getCount(tag) > 0;
  }

  public int getCount(int tag)
  {
    final Field field = fields.get(tag);
    return field == null ? 0 : field.values.size();
  }

  /**
   * @return the wire type the tag's values were read or set with
   */
  public int getType(int tag)
  {
    return fields.get(tag).wireType;
  }

  public ProtoBuf getProtoBuf(int tag)
  {
    return getProtoBuf(tag, -1);
  }

  /**
   * Parses the length-delimited value at first call and keeps the child in its place.
   */
  public ProtoBuf getProtoBuf(int tag, int index)
  {
    final Object value = get(tag, index);
    if (value == null || value instanceof ProtoBuf)
    {
      return (ProtoBuf) value;
    }
    final ProtoBuf child = new ProtoBuf(null);
    try
    {
      child.parse(bytes(value));
    }
    catch (IOException exception)
    {
      throw new IllegalArgumentException("Tag " + tag + " holds no message", exception);
    }
    fields.get(tag).values.set(index == -1 ? 0 : index, child);
    return child;
  }

  public String getString(int tag)
  {
    final Object value = get(tag, -1);
    return value == null || value instanceof String ? (String) value : new String(bytes(value), StandardCharsets.UTF_8);
  }

  public byte[] getBytes(int tag)
  {
    final Object value = get(tag, -1);
    return value == null ? null : bytes(value);
  }

  /**
   * @throws NullPointerException if the tag is missing
   */
  public long getLong(int tag)
  {
    return (Long) get(tag, -1);
  }

  public int getInt(int tag)
  {
    return (int) getLong(tag);
  }

  private void set(int tag, int wireType, Object value)
  {
    final Field field = new Field();
    field.wireType = wireType;
    field.values.add(value);
    fields.put(tag, field);
  }

  /**
   * Replaces all values of the tag; a null value removes the tag.
   */
  public void setString(int tag, String value)
  {
    if (value == null)
    {
      fields.remove(tag);
    }
    else
    {
      set(tag, 2, value);
    }
  }

  /**
   * Replaces all values of the tag, keeping a fixed wire type if it had one.
   */
  public void setLong(int tag, long value)
  {
    final Field field = fields.get(tag);
    set(tag, field != null && (field.wireType == 1 || field.wireType == 5) ? field.wireType : 0, value);
  }

  public void setInt(int tag, int value)
  {
    setLong(tag, value);
  }

  public void remove(int tag, int index)
  {
    final Field field = fields.get(tag);
    if (field == null)
    {
      throw new ArrayIndexOutOfBoundsException(index);
    }
    field.values.remove(index);
    if (field.values.isEmpty())
    {
      fields.remove(tag);
    }
  }

  public byte[] toByteArray()
      throws IOException
  {
    return encode();
  }

  public void outputTo(OutputStream outputStream)
      throws IOException
  {
    outputStream.write(encode());
  }

  private byte[] encode()
  {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    write(out);
    return out.toByteArray();
  }

  private void write(ByteArrayOutputStream out)
  {
    for (Map.Entry<Integer, Field> entry : fields.entrySet())
    {
      final int tag = entry.getKey();
      final int wireType = entry.getValue().wireType;
      for (Object value : entry.getValue().values)
      {
        writeVarint(out, tag << 3 | wireType);
        switch (wireType)
        {
        case 0:
          writeVarint(out, (Long) value);
          break;
        case 1:
        case 5:
          for (int index = 0; index < (wireType == 1 ? 8 : 4); index++)
          {
            out.write((int) ((Long) value >>> (8 * index)));
          }
          break;
        case 2:
          final byte[] bytes = bytes(value);
          writeVarint(out, bytes.length);
          out.write(bytes, 0, bytes.length);
          break;
        default:
          ((ProtoBuf) value).write(out);
          writeVarint(out, tag << 3 | 4);
        }
      }
    }
  }

  private static void writeVarint(ByteArrayOutputStream out, long value)
  {
    while ((value & ~0x7fL) != 0)
    {
      out.write((int) (value & 0x7f) | 0x80);
      value >>>= 7;
    }
    out.write((int) value);
  }

}
