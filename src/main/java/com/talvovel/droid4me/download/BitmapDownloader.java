/*
 * Holds the static settings and a lazily filled array of downloaders, one per position. Each
 * downloader is built by reflection from IMPLEMENTATION_FQN with the settings at its position. The
 * settings arrays must be set, each with at least INSTANCES_COUNT entries, before getInstance
 * runs. Assigning a new MAX_MEMORY_IN_BYTES array discards all instances, which are then rebuilt
 * on demand.
 */
package com.talvovel.droid4me.download;

import android.os.Handler;
import android.view.View;

/**
 * Binds bitmaps to views. The application configures the numbered instances before the first {@link #getInstance(int)}.
 */
public abstract class BitmapDownloader
{

  /**
   * The class of the instances, which must have a public {@code (long, long, boolean, boolean)} constructor taking the
   * settings below.
   */
  public static String IMPLEMENTATION_FQN;

  /**
   * Length of the instances array; valid positions run from 0 to INSTANCES_COUNT - 1.
   */
  public static int INSTANCES_COUNT = 1;

  /**
   * Above this size, the bitmaps in memory are released, the least recently used first.
   */
  public static long[] MAX_MEMORY_IN_BYTES;

  /**
   * The size the memory is brought back to when released.
   */
  public static long[] LOW_LEVEL_MEMORY_WATER_MARK_IN_BYTES;

  /**
   * Whether the released bitmaps are kept through soft references.
   */
  public static boolean[] USE_REFERENCES;

  /**
   * Whether the released bitmaps are recycled.
   */
  public static boolean[] RECYCLE_BITMAP;

  private static BitmapDownloader[] instances;

  /**
   * Compared by identity with MAX_MEMORY_IN_BYTES: only assigning a new array, not changing its
   * contents, triggers a reset.
   */
  private static long[] configuredMaxMemories;

  public static BitmapDownloader getInstance()
  {
    return getInstance(0);
  }

  /**
   * @return the instance at the given position, created on the first call since the settings were configured
   */
  public static synchronized BitmapDownloader getInstance(int position)
  {
    // Assigning, say, a new two-element MAX_MEMORY_IN_BYTES drops every existing instance; the old
    // ones are never returned again.
    if (instances == null || configuredMaxMemories != MAX_MEMORY_IN_BYTES)
    {
      instances = new BitmapDownloader[INSTANCES_COUNT];
      configuredMaxMemories = MAX_MEMORY_IN_BYTES;
    }
    if (instances[position] == null)
    {
      try
      {
        // Settings arrays shorter than the position, a missing class or a missing constructor all
        // end in the IllegalStateException below.
        instances[position] = (BitmapDownloader) Class.forName(IMPLEMENTATION_FQN).getConstructor(long.class, long.class, boolean.class,
            boolean.class).newInstance(MAX_MEMORY_IN_BYTES[position], LOW_LEVEL_MEMORY_WATER_MARK_IN_BYTES[position], USE_REFERENCES[position],
            RECYCLE_BITMAP[position]);
      }
      catch (Exception exception)
      {
        throw new IllegalStateException("Cannot create the bitmap downloader " + position, exception);
      }
    }
    return instances[position];
  }

  /**
   * Not pre-blocking, so even a bitmap in memory is bound through the handler.
   */
  public void get(View view, String bitmapUid, Object imageSpecs, Handler handler, BasisBitmapDownloader.Instructions instructions)
  {
    get(false, view, bitmapUid, imageSpecs, handler, instructions);
  }

  /**
   * Binds the bitmap to the view on the handler's thread, with a temporary bitmap meanwhile.
   *
   * @param isPreBlocking when {@code true}, the caller is on the UI thread and a bitmap already in memory is bound at once
   */
  public abstract void get(boolean isPreBlocking, View view, String bitmapUid, Object imageSpecs, Handler handler,
      BasisBitmapDownloader.Instructions instructions);

}
