/*
 * Turns progress start and stop notifications into show and dismiss calls, and has calls from off
 * the UI thread posted there through the activity.
 */
package com.talvovel.droid4me.app;

import android.app.Activity;

/**
 * Shows and dismisses a progress indicator, on the UI thread.
 */
public abstract class ProgressHandler
{

  /**
   * What a progress indicator may display.
   */
  public static class ProgressExtra
  {

    public final CharSequence message;

    public ProgressExtra(CharSequence message)
    {
      this.message = message;
    }

  }

  protected abstract void show(Activity activity, Object progressExtra);

  protected abstract void dismiss(Activity activity, Object progressExtra);

  /**
   * To be called from the UI thread.
   */
  public void onProgress(Activity activity, boolean isLoading, Object progressExtra)
  {
    if (isLoading == true)
    {
      show(activity, progressExtra);
    }
    else
    {
      dismiss(activity, progressExtra);
    }
  }

  /**
   * @param fromGuiThread
   *          when {@code false}, the indicator is updated through the UI thread
   */
  public void onProgress(final Activity activity, final boolean isLoading, final Object progressExtra, boolean fromGuiThread)
  {
    // Callers that pass false, such as ProgressGuardedCommand, may be on any thread; runOnUiThread
    // posts the call, or runs it at once when already on the UI thread.
    if (fromGuiThread == true)
    {
      onProgress(activity, isLoading, progressExtra);
    }
    else
    {
      activity.runOnUiThread(new Runnable()
      {
        public void run()
        {
          onProgress(activity, isLoading, progressExtra);
        }
      });
    }
  }

}
