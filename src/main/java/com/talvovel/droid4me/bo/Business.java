/*
 * Holds the types shared by the caches and the web services: a checked exception hierarchy,
 * InputAtom that pairs a stream with the date of its data, and ObjectCached, which ties a business
 * object to its persistence, its URI and its value when nothing is stored. Cacher builds on
 * ObjectCached to read and write that object.
 */
package com.talvovel.droid4me.bo;

import com.talvovel.droid4me.cache.Persistence;

import java.io.InputStream;
import java.util.Date;

/**
 * The business objects shared by the caches and the web services.
 */
public final class Business
{

  /**
   * The root of the business failures.
   */
  public static class BusinessException
      extends Exception
  {

    private static final long serialVersionUID = 4146394567513373512L;

    public BusinessException(String message)
    {
      super(message);
    }

  }

  /**
   * Raised when a business object has no source to be read from.
   */
  public static class NoUriInputStreamerException
      extends BusinessException
  {

    private static final long serialVersionUID = -1725823069471935301L;

    public NoUriInputStreamerException(String message)
    {
      super(message);
    }

  }

  /**
   * A stream with the date of its data.
   */
  public static final class InputAtom
  {

    public final Date timestamp;

    /**
     * A stream can be read only once; Persistence.flushInputStream consumes it and gives back a
     * new atom over the stored bytes.
     */
    public final InputStream inputStream;

    public InputAtom(Date timestamp, InputStream inputStream)
    {
      this.timestamp = timestamp;
      this.inputStream = inputStream;
    }

  }

  /**
   * A business object stored locally, serialized in a {@link Persistence} under the URI that {@link #computeUri(Object)} gives.
   */
  public static abstract class ObjectCached<BusinessObjectType, ParameterType, InputExceptionType extends Exception>
  {

    /**
     * Cacher's public constructor takes this persistence as its store.
     */
    public final Persistence persistence;

    public ObjectCached(Persistence persistence)
    {
      this.persistence = persistence;
    }

    /**
     * @return the persistence key of the business object
     */
    public abstract String computeUri(ParameterType parameter);

    /**
     * Gives the business object when nothing is persisted under its URI.
     */
    public abstract BusinessObjectType onNullInputStream(ParameterType parameter, String uri)
        throws InputExceptionType;

  }

  /**
   * Business is only a namespace for its nested types, so it cannot be instantiated.
   */
  private Business()
  {
  }

}
