/*
 * Registry of numbered persistence stores, keyed by URI. The first getInstance for a position
 * creates that instance by reflection from IMPLEMENTATION_FQN, passing that position's directory
 * and the position itself, and caches it in a static array. Assigning a new CACHE_DIRECTORY_PATHS
 * array drops all cached instances, so the static fields must be configured before use. The
 * registry methods are synchronized on the class.
 */
package com.talvovel.droid4me.cache;

import com.talvovel.droid4me.bo.Business;

/**
 * A store of timestamped streams, keyed by URI. The application configures the numbered instances before the first
 * {@link #getInstance(int)}.
 */
public abstract class Persistence
{

  /**
   * Raised when a persistence instance cannot be created or used.
   */
  public static class PersistenceException
      extends RuntimeException
  {

    private static final long serialVersionUID = -3212338464347313263L;

    public PersistenceException(String message, Throwable cause)
    {
      super(message, cause);
    }

  }

  /**
   * The directory of each instance.
   */
  public static String[] CACHE_DIRECTORY_PATHS;

  /**
   * It sizes the instance array when that array is created, so a change takes effect only with the
   * next new CACHE_DIRECTORY_PATHS array.
   */
  public static int INSTANCES_COUNT = 1;

  /**
   * The class of the instances, which must have a public {@code (String directoryPath, int position)} constructor.
   */
  public static String IMPLEMENTATION_FQN;

  private static Persistence[] instances;

  private static String[] configuredPaths;

  /**
   * @return the instance at the given position, created on the first call since the paths were configured
   */
  public static synchronized Persistence getInstance(int position)
  {
    // The check compares array references: assigning a new array discards every cached instance,
    // while changing the elements of the current array keeps them.
    if (instances == null || configuredPaths != CACHE_DIRECTORY_PATHS)
    {
      instances = new Persistence[INSTANCES_COUNT];
      configuredPaths = CACHE_DIRECTORY_PATHS;
    }
    // A position outside INSTANCES_COUNT fails here, before the try, with an index exception that
    // is not wrapped.
    if (instances[position] == null)
    {
      try
      {
        // The class must have a public constructor taking a String and an int, as DbPersistence
        // does; the directory comes from the same position.
        instances[position] = (Persistence) Class.forName(IMPLEMENTATION_FQN).getConstructor(String.class, int.class).newInstance(
            CACHE_DIRECTORY_PATHS[position], position);
      }
      catch (Exception exception)
      {
        // Any failure, including an exception thrown by the constructor itself, becomes an
        // unchecked PersistenceException that keeps the cause.
        throw new PersistenceException("Cannot create the persistence instance " + position, exception);
      }
    }
    return instances[position];
  }

  /**
   * Wipes every configured instance.
   */
  public static synchronized void clearAll()
  {
    for (int position = 0; position < INSTANCES_COUNT; position++)
    {
      // Instances not yet created are created here only to be cleared, all while the class lock is
      // held.
      getInstance(position).clear();
    }
  }

  /**
   * @return the stream and timestamp stored under the URI, or {@code null} when there is none
   */
  public abstract Business.InputAtom extractInputStream(String uri);

  /**
   * Reads the atom's stream fully and stores it with its timestamp under the URI.
   *
   * @return a new atom over the stored bytes, since the given stream is consumed, or {@code null} on failure
   */
  public abstract Business.InputAtom flushInputStream(String uri, Business.InputAtom inputAtom);

  public abstract void remove(String uri);

  protected abstract void clear();

}
