/*
 * Runs one activity's framework life cycle on its behalf, and each SmartActivity owns one
 * instance. Creation checks for redirection, then registers the provided broadcast listener,
 * retrieves the display objects, fires onCreate and calls refresh. Refresh retrieves the business
 * objects either inline or on THREAD_POOL, and then, on the UI thread, fulfills the display once
 * and synchronizes it. The redirected, fulfilled and destroyed flags gate the later calls, and
 * onDestroy undoes the receiver registrations.
 */
package com.talvovel.droid4me.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.ActivityController.Interceptor.InterceptorEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The life cycle engine that the framework's activities delegate to: redirection, interceptor events, broadcast listeners and
 * the retrieval of the business objects.
 */
final class SmartCommons<AggregateClass>
{

  private final Activity activity;

  /**
   * Bound to the main looper, so posts from the retrieval thread run on the UI thread.
   */
  final Handler handler = new Handler(Looper.getMainLooper());

  AggregateClass aggregate;

  private final List<AppPublics.BroadcastListener> listeners = new ArrayList<AppPublics.BroadcastListener>();

  private final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();

  private boolean redirected;

  private boolean fulfilled;

  /**
   * Volatile because the retrieval thread reads it while the UI thread sets it.
   */
  private volatile boolean destroyed;

  /**
   * Whether an activity has been started for a result since the activity last resumed.
   */
  boolean resultAwaited;

  /**
   * Incremented just before each onSynchronizeDisplayObjects call.
   */
  int synchronizeCount;

  SmartCommons(Activity activity)
  {
    this.activity = activity;
  }

  /**
   * To be called at the start of {@code onCreate}, before the super class's one.
   * 
   * @return {@code true} if the activity has been redirected, and its life cycle must not run
   */
  boolean onCreateBefore()
  {
    // An embedded activity goes with its parent, which has already been checked
    redirected = activity.getParent() == null && ActivityController.redirect(activity);
    if (redirected == false)
    {
      fire(InterceptorEvent.onSuperCreateBefore);
    }
    return redirected;
  }

  /**
   * To be called at the end of {@code onCreate}: retrieves the display objects, then the business objects.
   */
  void onCreateAfter()
  {
    // Guards callers that ignore the return value of onCreateBefore.
    if (redirected == true)
    {
      return;
    }
    if (activity instanceof AppPublics.BroadcastListenerProvider)
    {
      registerBroadcastListeners(((AppPublics.BroadcastListenerProvider) activity).getBroadcastListener());
    }
    ((LifeCycle) activity).onRetrieveDisplayObjects();
    fire(InterceptorEvent.onCreate);
    refresh(true);
  }

  /**
   * To be called in {@code onResume}: back from an activity started for a result, the display is synchronized again.
   */
  void onResume()
  {
    // Before the first fulfillment, the display is left to the pending first refresh.
    if (resultAwaited == true && fulfilled == true)
    {
      refresh(false);
    }
    // Cleared on every resume, so only the next start for a result sets it again.
    resultAwaited = false;
    fire(InterceptorEvent.onResume);
  }

  void fire(InterceptorEvent event)
  {
    // A redirected activity finishes at once, so the interceptor never hears of it.
    if (redirected == false)
    {
      ActivityController.onLifeCycleEvent(activity, event);
    }
  }

  void onDestroy()
  {
    destroyed = true;
    for (BroadcastReceiver receiver : receivers)
    {
      // Only receivers registered here are in the list, so each is unregistered exactly once.
      activity.unregisterReceiver(receiver);
    }
    receivers.clear();
    listeners.clear();
  }

  void registerBroadcastListeners(AppPublics.BroadcastListener... theListeners)
  {
    for (final AppPublics.BroadcastListener listener : theListeners)
    {
      // Null listeners and listeners already registered (compared by equals) are skipped, so a
      // repeated call does not register a second receiver.
      if (listener == null || listeners.contains(listener) == true)
      {
        continue;
      }
      final BroadcastReceiver receiver = new BroadcastReceiver()
      {
        @Override
        public void onReceive(Context context, Intent intent)
        {
          listener.onReceive(intent);
        }
      };
      // From API 33 the receiver is registered as not exported, so other applications cannot
      // deliver broadcasts to it.
      if (Build.VERSION.SDK_INT >= 33)
      {
        activity.registerReceiver(receiver, listener.getIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
      }
      else
      {
        activity.registerReceiver(receiver, listener.getIntentFilter());
      }
      listeners.add(listener);
      receivers.add(receiver);
    }
  }

  /**
   * Retrieves the business objects if asked, off the UI thread for an asynchronous activity, then, on the UI thread,
   * fulfills the display objects the first time and synchronizes them.
   */
  void refresh(boolean retrieveBusinessObjects)
  {
    final Runnable display = new Runnable()
    {
      public void run()
      {
        // Skipped once the activity is destroyed or finishing, which covers retrievals that
        // complete after the user has left.
        if (destroyed == true || activity.isFinishing() == true)
        {
          return;
        }
        if (fulfilled == false)
        {
          // Set before the fulfill call, so a refresh started from within it does not fulfill a
          // second time.
          fulfilled = true;
          ((LifeCycle) activity).onFulfillDisplayObjects();
          fire(InterceptorEvent.onFulfillDisplayObjectsDone);
        }
        synchronizeCount++;
        ((LifeCycle) activity).onSynchronizeDisplayObjects();
      }
    };
    if (retrieveBusinessObjects == false)
    {
      display.run();
    }
    else if (activity instanceof LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy)
    {
      // Not on the low priority pool, whose tasks the retrieval may wait for
      AppPublics.THREAD_POOL.execute(new Runnable()
      {
        public void run()
        {
          if (retrieveBusinessObjects() == true)
          {
            // A failed retrieval posts nothing: the display keeps its previous state, and the
            // failure has already gone to the exception handler.
            handler.post(display);
          }
        }
      });
    }
    else if (retrieveBusinessObjects() == true)
    {
      display.run();
    }
  }

  private boolean retrieveBusinessObjects()
  {
    // Checked again on the worker thread, because the activity may have been destroyed between the
    // refresh request and the start of the task.
    if (destroyed == true)
    {
      return false;
    }
    final boolean sendLoading = activity instanceof AppPublics.SendLoadingIntent;
    if (sendLoading == true)
    {
      AppPublics.LoadingBroadcastListener.broadcastLoading(activity, activity.getClass(), true, true);
    }
    try
    {
      ((LifeCycle) activity).onRetrieveBusinessObjects();
      return true;
    }
    catch (Throwable throwable)
    {
      ActivityController.handleException(activity, throwable);
      return false;
    }
    finally
    {
      // The end broadcast is in finally, so every start is matched even when retrieval fails,
      // which keeps the LoadingBroadcastListener counts balanced.
      if (sendLoading == true)
      {
        AppPublics.LoadingBroadcastListener.broadcastLoading(activity, activity.getClass(), false, true);
      }
    }
  }

}
