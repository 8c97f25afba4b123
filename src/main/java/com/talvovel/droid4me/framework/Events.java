/*
 * Call-back interface whose done receives a finished business operation's result.
 */
package com.talvovel.droid4me.framework;

/**
 * Call-back types.
 */
public final class Events
{

  /**
   * Told when a business operation is over.
   */
  public interface OnBusinessCompletion<T>
  {

    void done(T value);

  }

}
