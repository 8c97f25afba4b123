/*
 * Splash screen that runs the LifeCycle steps once and then leaves. Retrieving display objects
 * sets the content and checks the external storage; retrieving business objects runs the custom
 * initialization only while that class is not marked as initialized in a process-wide set;
 * synchronizing starts the calling intent or the next activity and finishes. The stopped flag, set
 * by the storage check or by stopActivity, skips both the initialization and the navigation. Only
 * markAsInitialized adds to the set, so subclasses must call it once their initialization has
 * succeeded.
 */
package com.talvovel.droid4me.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.talvovel.droid4me.LifeCycle;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A splash screen: it runs its retrieval, marks itself as initialized, then starts the calling intent, if it has one, else the
 * next activity, and finishes.
 */
public abstract class SmartSplashScreenActivity
    extends SmartActivity<Void>
{

  /**
   * The names of the splash screen classes which have been initialized in this process.
   */
  private static final Set<String> initialized = Collections.synchronizedSet(new HashSet<String>());

  /**
   * It is volatile so that a stop requested on one thread is seen by the lifecycle steps that run
   * on another.
   */
  private volatile boolean stopped;

  public static boolean isInitialized(Class<? extends SmartSplashScreenActivity> theClass)
  {
    // The set is keyed by class name, so each subclass is tracked on its own; markAsUnitialized
    // removes the name so that its initialization runs again the next time.
    return initialized.contains(theClass.getName());
  }

  public static void markAsUnitialized(Class<? extends SmartSplashScreenActivity> theClass)
  {
    initialized.remove(theClass.getName());
  }

  protected final void markAsInitialized()
  {
    initialized.add(getClass().getName());
  }

  /**
   * Stops the activity: the next activity is not started.
   */
  protected final void stopActivity()
  {
    stopped = true;
    // finish is posted to the UI thread, so stopActivity can be called from any thread.
    runOnUiThread(new Runnable()
    {
      public void run()
      {
        finish();
      }
    });
  }

  /**
   * @return whether the external storage must be mounted to go on; {@code false} by default
   */
  protected boolean requiresExternalStorage()
  {
    return false;
  }

  /**
   * Called when the external storage is required and not mounted: the activity goes no further.
   */
  protected void onNoExternalStorage()
  {
  }

  protected abstract Class<? extends Activity> getNextActivity();

  /**
   * Where the content view is set, on the UI thread.
   */
  protected void onRetrieveDisplayObjectsCustom()
  {
  }

  /**
   * The initialization, skipped when it has already been done.
   */
  protected void onRetrieveBusinessObjectsCustom()
      throws LifeCycle.BusinessObjectUnavailableException
  {
  }

  public final void onRetrieveDisplayObjects()
  {
    onRetrieveDisplayObjectsCustom();
    // The storage check runs after the custom display step, so the content view is already set
    // when onNoExternalStorage runs.
    if (requiresExternalStorage() == true && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false)
    {
      stopped = true;
      onNoExternalStorage();
    }
  }

  public final void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    // The initialization is skipped when the activity was stopped, for example by a missing
    // storage, or when this class was already marked as initialized in this process.
    if (stopped == false && isInitialized(getClass()) == false)
    {
      onRetrieveBusinessObjectsCustom();
    }
  }

  public final void onFulfillDisplayObjects()
  {
  }

  public final void onSynchronizeDisplayObjects()
  {
    if (stopped == false)
    {
      // An intent passed under ActivityController.CALLING_INTENT takes priority over
      // getNextActivity; finishing right after the start keeps the splash screen out of the back
      // stack.
      final Intent callingIntent = getIntent().getParcelableExtra(ActivityController.CALLING_INTENT);
      startActivity(callingIntent != null ? callingIntent : new Intent(this, getNextActivity()));
      finish();
    }
  }

}
