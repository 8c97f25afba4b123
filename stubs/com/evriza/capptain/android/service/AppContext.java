// Stands in for the capptain SDK's com.evriza.capptain.android.service.AppContext (the SDK is not available).
package com.evriza.capptain.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The process's application context (set by the agent), main handler and main thread.
 */
public final class AppContext
{

  private static Context context;

  public static void setContext(Context context)
  {
    AppContext.context = context;
  }

  public static Context getContext()
  {
    return context;
  }

  public static Handler getMainHandler()
  {
    return new Handler(Looper.getMainLooper());
  }

  public static Thread getMainThread()
  {
    return Looper.getMainLooper().getThread();
  }

}
