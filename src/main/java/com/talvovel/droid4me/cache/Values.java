/*
 * Keeps business objects in per-parameter in-memory maps, each entry stamped with a time, in front
 * of a Cacher that computes URIs, parses, persists and fetches. A lookup tries the memory first,
 * then reads back the persisted stream through load, which refills the memory. For retention
 * lookups, it falls back to the Cacher's fetch when the value found is too old. Every Backed
 * memory registers itself in a static list of weak references, so Caching.emptyAll can clear all
 * memories at once without keeping them alive. The two public subclasses differ only in the
 * signatures of their getters.
 */
package com.talvovel.droid4me.cache;

import com.talvovel.droid4me.bo.Business;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Business objects kept in memory and backed by a {@link Cacher}.
 */
public final class Values
{

  /**
   * Shared by all the nested classes, which log only when the matching level is enabled.
   */
  private static final Logger log = LoggerFactory.getInstance(Values.class);

  /**
   * Raised when neither the cache nor the source can deliver a value.
   */
  public static class CacheException
      extends Exception
  {

    private static final long serialVersionUID = 1916582284460101447L;

    /**
     * Private, so only code inside Values raises it; getRetentionValue wraps whatever failed as
     * the cause.
     */
    private CacheException(String message, Throwable cause)
    {
      super(message, cause);
    }

  }

  /**
   * Gives access to the memory of every backed value.
   */
  public static final class Caching
  {

    /**
     * Weak references let a Backed and its memory be collected although registered here; cleared
     * references stay in the list and are skipped. Guarded by synchronizing on the list itself,
     * both here and in the Backed constructor.
     */
    private static final List<WeakReference<Map<?, ?>>> memories = new ArrayList<WeakReference<Map<?, ?>>>();

    /**
     * Empties the memory of every backed value and map (not their persistence).
     */
    public static void emptyAll()
    {
      // Same lock as the registration in the Backed constructor, so the loop never sees the list
      // change under it.
      synchronized (memories)
      {
        for (WeakReference<Map<?, ?>> reference : memories)
        {
          // Null once that memory has been garbage collected.
          final Map<?, ?> memory = reference.get();
          if (memory != null)
          {
            memory.clear();
          }
        }
      }
    }

    private Caching()
    {
    }

  }

  /**
   * Pairs a value with a time in milliseconds, which getRetentionValue compares against its
   * retention period.
   */
  private static final class Timed<BusinessObjectType>
  {

    /**
     * The current time when stored by safeSet or after a fetch, or the persisted atom's own time
     * when read back by load.
     */
    private final long timestamp;

    private final BusinessObjectType value;

    private Timed(long timestamp, BusinessObjectType value)
    {
      this.timestamp = timestamp;
      this.value = value;
    }

  }

  /**
   * The memory, per parameter, in front of a {@link Cacher}. The {@code cachingEvent} arguments are reserved: the
   * application passes {@code null}.
   */
  static abstract class Backed<BusinessObjectType, UriType, ParameterType, ParseExceptionType extends Exception, StreamerExceptionType extends Exception, InputExceptionType extends Exception>
  {

    private final Cacher<BusinessObjectType, UriType, ParameterType, ParseExceptionType, StreamerExceptionType, InputExceptionType> cacher;

    /**
     * Synchronized because getters and setters may run on several threads; a null value may be
     * stored, since Timed wraps whatever it is given.
     */
    private final Map<ParameterType, Timed<BusinessObjectType>> memory = Collections.synchronizedMap(new HashMap<ParameterType, Timed<BusinessObjectType>>());

    Backed(Cacher<BusinessObjectType, UriType, ParameterType, ParseExceptionType, StreamerExceptionType, InputExceptionType> cacher)
    {
      this.cacher = cacher;
      // Registered at construction, so Caching.emptyAll reaches every memory from then on.
      synchronized (Caching.memories)
      {
        Caching.memories.add(new WeakReference<Map<?, ?>>(memory));
      }
    }

    /**
     * Stores the value in memory and persists it.
     */
    public void safeSet(ParameterType parameter, BusinessObjectType value)
    {
      // Memory is updated before persisting, so it holds the new value even when persisting fails.
      memory.put(parameter, new Timed<BusinessObjectType>(System.currentTimeMillis(), value));
      try
      {
        cacher.persist(parameter, value);
      }
      catch (Exception exception)
      {
        // Persistence failures are logged, never thrown, so the caller never fails here.
        if (log.isErrorEnabled())
        {
          log.error("Cannot persist the value for the parameter '" + parameter + "'", exception);
        }
      }
    }

    /**
     * Forgets the value in memory and in the persistence.
     */
    public void safeRemove(ParameterType parameter)
    {
      memory.remove(parameter);
      try
      {
        // Only RuntimeException is caught here, whereas safeSet catches any Exception.
        cacher.persistence.remove(cacher.computeUri(parameter));
      }
      catch (RuntimeException exception)
      {
        if (log.isErrorEnabled())
        {
          log.error("Cannot remove the persisted value for the parameter '" + parameter + "'", exception);
        }
      }
    }

    /**
     * When {@code fromCache}, gives the value in memory or persisted if it is younger than the retention period; otherwise,
     * or when there is none, gets it from its source, which persists it, and remembers it.
     */
    public BusinessObjectType getRetentionValue(boolean fromCache, long retentionPeriodInMilliseconds, Object cachingEvent,
        ParameterType parameter)
        throws CacheException
    {
      try
      {
        // With fromCache false, memory and persistence are skipped entirely, forcing a fetch.
        if (fromCache == true)
        {
          Timed<BusinessObjectType> timed = memory.get(parameter);
          if (timed == null)
          {
            // Reading back the persistence also puts the value in memory, stamped with the
            // persisted time.
            timed = load(parameter);
          }
          // Age counts from the entry's timestamp: with a retention of 60000 ms, an entry stamped
          // 45000 ms ago is returned, one stamped 75000 ms ago is fetched again. A retention of
          // zero or less always fetches.
          if (timed != null && System.currentTimeMillis() - timed.timestamp < retentionPeriodInMilliseconds)
          {
            return timed.value;
          }
        }
        // Reached when fromCache is false, when nothing is remembered or persisted, or when the
        // value is too old.
        final BusinessObjectType value = cacher.fetch(parameter);
        // Stamped with the fetch time, so the retention period starts again.
        memory.put(parameter, new Timed<BusinessObjectType>(System.currentTimeMillis(), value));
        return value;
      }
      catch (Exception exception)
      {
        // Failures of fetching, or of computing the URI or extracting the stream in load, surface
        // here with the parameter in the message.
        throw new CacheException("Cannot get the value for the parameter '" + parameter + "'", exception);
      }
    }

    /**
     * The memory (when {@code fromCache}), else the persistence, else what stands for nothing persisted; never throws.
     */
    BusinessObjectType get(boolean fromCache, ParameterType parameter)
    {
      try
      {
        // With fromCache false the memory is ignored, but load still refreshes it from the
        // persistence.
        Timed<BusinessObjectType> timed = fromCache == true ? memory.get(parameter) : null;
        if (timed == null)
        {
          timed = load(parameter);
        }
        // Unlike getRetentionValue, there is no age check and no fetch: whatever is found, however
        // old, is returned.
        return timed != null ? timed.value : cacher.onNull(parameter);
      }
      catch (Exception exception)
      {
        if (log.isErrorEnabled())
        {
          log.error("Cannot get the value for the parameter '" + parameter + "'", exception);
        }
        // On failure the caller gets null, not the value onNull would give.
        return null;
      }
    }

    /**
     * Reads back the persisted value into memory.
     *
     * @return {@code null} if there is none or if it cannot be read
     */
    private Timed<BusinessObjectType> load(ParameterType parameter)
    {
      final String uri = cacher.computeUri(parameter);
      final Business.InputAtom inputAtom = cacher.persistence.extractInputStream(uri);
      // A null atom means nothing is persisted under that URI; the memory is then left untouched.
      if (inputAtom == null)
      {
        return null;
      }
      try
      {
        // The atom's own time becomes the timestamp, so retention counts from when the value was
        // persisted, not when it was read.
        final Timed<BusinessObjectType> timed = new Timed<BusinessObjectType>(inputAtom.timestamp.getTime(), cacher.parse(parameter,
            inputAtom.inputStream));
        memory.put(parameter, timed);
        return timed;
      }
      catch (Exception exception)
      {
        // Unreadable persisted data is treated as absent, so callers fall back to onNull or to
        // fetching.
        if (log.isWarnEnabled())
        {
          log.warn("Cannot read back the value persisted under the URI '" + uri + "'", exception);
        }
        return null;
      }
    }

  }

  /**
   * A single value.
   */
  public static class BackedCachedValue<BusinessObjectType, UriType, ParameterType, ParseExceptionType extends Exception, StreamerExceptionType extends Exception, InputExceptionType extends Exception>
      extends Backed<BusinessObjectType, UriType, ParameterType, ParseExceptionType, StreamerExceptionType, InputExceptionType>
  {

    public BackedCachedValue(Cacher<BusinessObjectType, UriType, ParameterType, ParseExceptionType, StreamerExceptionType, InputExceptionType> cacher)
    {
      super(cacher);
    }

    public BusinessObjectType safeGet(ParameterType parameter)
    {
      // Always looks in memory first.
      return get(true, parameter);
    }

    /**
     * @param fromCache when {@code false}, the memory is bypassed and the persisted value read again
     */
    public BusinessObjectType safeGet(boolean fromCache, ParameterType parameter)
    {
      return get(fromCache, parameter);
    }

  }

  /**
   * Values keyed by their parameter.
   */
  public static class BackedCachedMap<BusinessObjectType, UriType, ParameterType, ParseExceptionType extends Exception, StreamerExceptionType extends Exception, InputExceptionType extends Exception>
      extends Backed<BusinessObjectType, UriType, ParameterType, ParseExceptionType, StreamerExceptionType, InputExceptionType>
  {

    public BackedCachedMap(Cacher<BusinessObjectType, UriType, ParameterType, ParseExceptionType, StreamerExceptionType, InputExceptionType> cacher)
    {
      super(cacher);
    }

    public BusinessObjectType safeGet(Object cachingEvent, ParameterType parameter)
    {
      // The cachingEvent is ignored; only the parameter matters.
      return get(true, parameter);
    }

    public BusinessObjectType safeGet(boolean fromCache, Object cachingEvent, ParameterType parameter)
    {
      return get(fromCache, parameter);
    }

  }

  private Values()
  {
  }

}
