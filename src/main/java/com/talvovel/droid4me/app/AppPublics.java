/*
 * Gathers the shared machinery that activities and commands run on. It holds two thread pools
 * whose tasks report their failures through ActivityController, and the broadcast listener
 * contract that SmartCommons registers for each activity. A listener turns loading start and end
 * broadcasts into a count, a tracker keeps a selection fed by broadcasts, and commands route their
 * exceptions to the exception handler. SmartCommons sends the loading broadcasts around each
 * business object retrieval, and LoadingBroadcastListener turns their pairs into one busy and one
 * idle notification. These listeners keep plain fields, so they rely on their broadcasts arriving
 * on the UI thread.
 */
package com.talvovel.droid4me.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The thread pools, the broadcast listeners and the commands that the activities use.
 */
public final class AppPublics
{

  /**
   * Asks the activities to reload their business objects.
   */
  public static final String RELOAD_ACTION = "com.talvovel.droid4me.action.RELOAD";

  /**
   * Tells that an activity is loading, or is done: extra {@code activity}, the activity class name, and extra {@code loading},
   * a boolean which is {@code true} by default.
   */
  public static final String UI_LOAD_ACTION = "com.talvovel.droid4me.action.UI_LOAD";

  /**
   * A thread pool which reports the failures of what it runs for an activity.
   */
  public static final class SmartThreadPoolExecutor
      extends ThreadPoolExecutor
  {

    /**
     * Static and shared by both pools: each worker thread records the pool that owns it, and
     * invokeAll reads this to detect a nested call.
     */
    private static final ThreadLocal<SmartThreadPoolExecutor> CURRENT_POOL = new ThreadLocal<SmartThreadPoolExecutor>();

    private SmartThreadPoolExecutor(int corePoolSize, int maximumPoolSize, java.util.concurrent.BlockingQueue<Runnable> workQueue,
        final int priority)
    {
      // Idle threads above the core size end after 60 seconds.
      super(corePoolSize, maximumPoolSize, 60, TimeUnit.SECONDS, workQueue, new ThreadFactory()
      {
        public Thread newThread(Runnable runnable)
        {
          final Thread thread = new Thread(runnable, "SmartThreadPool-" + priority);
          thread.setPriority(priority);
          // Daemon threads do not keep the JVM alive on their own, and the name carries the
          // priority, so the two pools' threads can be told apart in a thread dump.
          thread.setDaemon(true);
          return thread;
        }
      });
    }

    @Override
    protected void beforeExecute(Thread thread, Runnable runnable)
    {
      // Set before every task and never cleared, since the thread belongs to this pool for its
      // whole life.
      CURRENT_POOL.set(this);
    }

    /**
     * Runs the runnable, and hands what it throws to the exception handler, for that activity.
     */
    public void execute(final Activity activity, final Runnable runnable)
    {
      // The wrapper catches every Throwable and hands it to the exception handler with the given
      // activity, so the failure is reported rather than escaping into the worker thread.
      execute(new Runnable()
      {
        public void run()
        {
          try
          {
            runnable.run();
          }
          catch (Throwable throwable)
          {
            ActivityController.handleException(activity, throwable);
          }
        }
      });
    }

    /**
     * When called from one of this pool's threads, runs the tasks in the calling thread, so that nested calls cannot wait for
     * threads which are all waiting.
     */
    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks)
        throws InterruptedException
    {
      // A thread of the other pool, or any thread outside the pools, gets the usual parallel
      // behavior.
      if (CURRENT_POOL.get() != this)
      {
        return super.invokeAll(tasks);
      }
      final List<Future<T>> futures = new ArrayList<Future<T>>();
      for (Callable<T> task : tasks)
      {
        // Each task runs to completion before the next starts, so every returned future is already
        // done. As on the parallel path, an exception is kept in its future and comes out of get.
        final FutureTask<T> future = new FutureTask<T>(task);
        future.run();
        futures.add(future);
      }
      return futures;
    }

  }

  /**
   * No core threads and a synchronous hand-off queue: a task starts at once on an idle thread or
   * on a new one, so the pool grows with demand and never queues.
   */
  public static final SmartThreadPoolExecutor THREAD_POOL = new SmartThreadPoolExecutor(0, Integer.MAX_VALUE,
      new SynchronousQueue<Runnable>(), Thread.NORM_PRIORITY);

  /**
   * Its maximum size is at least 4, so that the application may set its core size to 4.
   */
  public static final SmartThreadPoolExecutor LOW_PRIORITY_THREAD_POOL = new SmartThreadPoolExecutor(4, 4,
      new LinkedBlockingQueue<Runnable>(), Thread.MIN_PRIORITY);

  /**
   * Receives the broadcasts that its intent filter matches.
   */
  public interface BroadcastListener
  {

    IntentFilter getIntentFilter();

    /**
     * On the UI thread.
     */
    void onReceive(Intent intent);

  }

  /**
   * An activity which gives a broadcast listener, registered as long as the activity lives.
   */
  public interface BroadcastListenerProvider
  {

    BroadcastListener getBroadcastListener();

  }

  /**
   * An activity which broadcasts {@link AppPublics#UI_LOAD_ACTION} while it retrieves its business objects.
   */
  public interface SendLoadingIntent
  {
  }

  /**
   * Listens to the {@link AppPublics#UI_LOAD_ACTION} broadcasts.
   */
  public static abstract class LoadingBroadcastListener
      implements BroadcastListener
  {

    private final Activity activity;

    private final boolean restrictToActivity;

    /**
     * The net number of start broadcasts not yet matched by an end one, never below zero.
     */
    private int loadingCount;

    /**
     * @param restrictToActivity
     *          whether only the broadcasts about that activity are listened to
     */
    public LoadingBroadcastListener(Activity activity, boolean restrictToActivity)
    {
      this.activity = activity;
      this.restrictToActivity = restrictToActivity;
    }

    protected Activity getActivity()
    {
      return activity;
    }

    public IntentFilter getIntentFilter()
    {
      return new IntentFilter(UI_LOAD_ACTION);
    }

    public void onReceive(Intent intent)
    {
      // An unrestricted listener takes every loading broadcast. A restricted one takes only those
      // naming its own activity class, so a broadcast without the activity extra never reaches it.
      if (UI_LOAD_ACTION.equals(intent.getAction()) == true
          && (restrictToActivity == false || activity.getClass().getName().equals(intent.getStringExtra("activity")) == true))
      {
        final int previousLoadingCount = loadingCount;
        // For example, two starts take the count from 0 to 1 to 2, and two ends take it back to 0;
        // onLoading(true) fires only on the first start and onLoading(false) only on the last end.
        // An extra end at zero keeps the count at 0 and reports onLoading(false) again.
        loadingCount = Math.max(0, loadingCount + (intent.getBooleanExtra("loading", true) == true ? 1 : -1));
        if (previousLoadingCount == 0 || loadingCount == 0)
        {
          onLoading(loadingCount > 0);
        }
      }
    }

    /**
     * Told when the activity starts loading, and when it is done.
     */
    protected abstract void onLoading(boolean isLoading);

    /**
     * @param restrictToActivity
     *          when {@code true}, the broadcast names the target activity class, and only its listeners get it; otherwise only
     *          the listeners not restricted to an activity get it
     */
    public static void broadcastLoading(Context context, Class<?> targetActivityClass, boolean isLoading, boolean restrictToActivity)
    {
      final Intent intent = new Intent(UI_LOAD_ACTION).putExtra("loading", isLoading);
      if (restrictToActivity == true)
      {
        intent.putExtra("activity", targetActivityClass.getName());
      }
      context.sendBroadcast(intent);
    }

  }

  /**
   * Keeps the business objects selected in a list, told through {@link #ACTION_SELECTION} broadcasts with extras
   * {@code businessObject} (a serializable) and {@code selected}.
   */
  public static class MultiSelectionHandler<BusinessObjectClass>
  {

    public static final String ACTION_SELECTION = "com.talvovel.droid4me.action.SELECTION";

    /**
     * Told when the selection changes.
     */
    public interface OnMultiSelectionChanged<BusinessObjectClass>
    {

      void onSelectionChanged(boolean previouslyAtLeastOneSelected, boolean atLeastOneSelected, List<BusinessObjectClass> selectedObjects);

    }

    /**
     * A list, compared with {@code equals()}, because the objects arrive as copies.
     */
    private final List<BusinessObjectClass> selectedObjects = new ArrayList<BusinessObjectClass>();

    /**
     * @return {@code false} if the intent is not a selection one
     */
    @SuppressWarnings("unchecked")
    public boolean onSelection(Intent intent, OnMultiSelectionChanged<BusinessObjectClass> listener)
    {
      if (ACTION_SELECTION.equals(intent.getAction()) == false)
      {
        return false;
      }
      // Captured before the change, so the listener can tell a first selection or the last
      // deselection apart from other changes.
      final boolean previouslyAtLeastOneSelected = selectedObjects.isEmpty() == false;
      final Serializable businessObject = intent.getSerializableExtra("businessObject");
      // The extra is cast without a type check, and a missing selected extra counts as a
      // deselection.
      setSelection((BusinessObjectClass) businessObject, intent.getBooleanExtra("selected", false));
      listener.onSelectionChanged(previouslyAtLeastOneSelected, selectedObjects.isEmpty() == false, getSelectedObjects());
      return true;
    }

    public List<BusinessObjectClass> getSelectedObjects()
    {
      // A copy, so callers and listeners cannot alter the selection through it.
      return new ArrayList<BusinessObjectClass>(selectedObjects);
    }

    public int getSelectedCount()
    {
      return selectedObjects.size();
    }

    public void clearSelection()
    {
      selectedObjects.clear();
    }

    public void setSelection(BusinessObjectClass businessObject, boolean selected)
    {
      // Removing first means an object is held at most once, and selecting it again moves it to
      // the end: with [a, b], selecting a again gives [b, a].
      selectedObjects.remove(businessObject);
      if (selected == true)
      {
        selectedObjects.add(businessObject);
      }
    }

  }

  /**
   * A command whose failures go to the exception handler.
   */
  public static abstract class GuardedCommand
      implements Runnable
  {

    private final Context context;

    public GuardedCommand(Context context)
    {
      this.context = context;
    }

    protected abstract void runGuarded()
        throws Exception;

    /**
     * Final, so subclasses cannot bypass the guard; every Throwable from runGuarded, errors
     * included, goes to the exception handler with the given context.
     */
    public final void run()
    {
      try
      {
        runGuarded();
      }
      catch (Throwable throwable)
      {
        ActivityController.handleException(context, throwable);
      }
    }

  }

  /**
   * A guarded command which shows a progress indicator while it runs.
   */
  public static abstract class ProgressGuardedCommand
      extends GuardedCommand
  {

    private final Activity activity;

    private final ProgressHandler progressHandler;

    private final Object progressExtra;

    public ProgressGuardedCommand(Activity activity, ProgressHandler progressHandler, Object progressExtra)
    {
      super(activity);
      this.activity = activity;
      this.progressHandler = progressHandler;
      this.progressExtra = progressExtra;
    }

    protected abstract void runGuardedProgress()
        throws Exception;

    @Override
    protected final void runGuarded()
        throws Exception
    {
      // With a null handler the command runs with no indicator.
      if (progressHandler != null)
      {
        // Passing false posts the update through runOnUiThread, since the command may run on a
        // worker thread.
        progressHandler.onProgress(activity, true, progressExtra, false);
      }
      try
      {
        runGuardedProgress();
      }
      finally
      {
        // The dismissal is in finally, so the indicator goes away even when the command throws,
        // before GuardedCommand.run reports the exception.
        if (progressHandler != null)
        {
          progressHandler.onProgress(activity, false, progressExtra, false);
        }
      }
    }

  }

}
