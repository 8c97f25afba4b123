/*
 * Stores one business object per parameter in a Persistence, under the URI that its ObjectCached
 * computes. By default it writes with Java serialization: persist serializes the object into
 * memory, wraps the bytes in an atom stamped with the current date and flushes it under the URI,
 * and parse reads it back the same way. fetch always throws, because a local object has no remote
 * source, and onNull asks ObjectCached for the value to use when nothing is stored. Subclasses
 * change the format or the source by overriding parse and fetch.
 */
package com.talvovel.droid4me.cache;

import com.talvovel.droid4me.bo.Business;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

/**
 * Reads, writes and removes a business object in its {@link Persistence}: by default, the business object is serialized
 * under the URI of its {@link Business.ObjectCached}.
 */
public class Cacher<BusinessObjectType, UriType, ParameterType, ParseExceptionType extends Exception, StreamerExceptionType extends Exception, InputExceptionType extends Exception>
{

  protected final Persistence persistence;

  private final Business.ObjectCached<BusinessObjectType, ParameterType, InputExceptionType> objectCached;

  public Cacher(Business.ObjectCached<BusinessObjectType, ParameterType, InputExceptionType> objectCached)
  {
    // By default the persistence is the one the ObjectCached carries; the protected constructor
    // lets a subclass use another.
    this(objectCached.persistence, objectCached);
  }

  protected Cacher(Persistence persistence, Business.ObjectCached<BusinessObjectType, ParameterType, InputExceptionType> objectCached)
  {
    this.persistence = persistence;
    this.objectCached = objectCached;
  }

  protected String computeUri(ParameterType parameter)
  {
    return objectCached.computeUri(parameter);
  }

  /**
   * Turns the persisted bytes back into the business object.
   */
  @SuppressWarnings("unchecked")
  protected BusinessObjectType parse(ParameterType parameter, InputStream inputStream)
      throws Exception
  {
    // The bytes must come from Java serialization, as persist writes them; the cast is unchecked,
    // so a wrong type shows up only when the caller uses the object.
    return (BusinessObjectType) new ObjectInputStream(inputStream).readObject();
  }

  /**
   * Gets the business object from its source and persists it: a local business object has none.
   */
  protected BusinessObjectType fetch(ParameterType parameter)
      throws Exception
  {
    // It always throws, whatever the parameter, and names the URI in the message.
    throw new Business.NoUriInputStreamerException("No source for the URI '" + computeUri(parameter) + "'");
  }

  /**
   * @return the business object which stands for nothing persisted
   */
  BusinessObjectType onNull(ParameterType parameter)
      throws InputExceptionType
  {
    return objectCached.onNullInputStream(parameter, computeUri(parameter));
  }

  void persist(ParameterType parameter, BusinessObjectType businessObject)
      throws Exception
  {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final ObjectOutputStream outputStream = new ObjectOutputStream(bytes);
    outputStream.writeObject(businessObject);
    // The stream is closed before toByteArray so that its buffered block data reaches the byte
    // array; reading the bytes earlier could miss the end of the object.
    outputStream.close();
    // The atom is stamped with the time of writing and wraps an in-memory stream, so the
    // persistence can read it whole.
    persistence.flushInputStream(computeUri(parameter), new Business.InputAtom(new Date(), new ByteArrayInputStream(bytes.toByteArray())));
  }

}
