/*
 * Keeps, in static fields, the three hooks that SmartApplication.onCreate installs, and lets
 * SmartCommons consult them: the redirector before an activity's creation, the interceptor at each
 * life cycle event, and the exception handler for every failure the framework reports. Each hook
 * is optional, and when it is null the matching call does nothing beyond logging. The setter is
 * package-private, and SmartApplication.onCreate is where it is called.
 */
package com.talvovel.droid4me.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

/**
 * Holds the redirector, the interceptor and the exception handler that the application gives, and applies them to every
 * activity of the framework.
 */
public final class ActivityController
{

  /**
   * Tells where to send the user instead of an activity being created.
   */
  public interface Redirector
  {

    /**
     * @return the intent to start instead of the activity, or {@code null} to let it go on
     */
    Intent getRedirection(Activity activity);

  }

  /**
   * Told about the life cycle events of every activity of the framework.
   */
  public interface Interceptor
  {

    enum InterceptorEvent
    {
      /**
       * In {@code onCreate}, before the super class's one.
       */
      onSuperCreateBefore,
      /**
       * Each time the content view changes.
       */
      onContentChanged,
      /**
       * At the end of {@code onCreate}, once the display objects have been retrieved.
       */
      onCreate,
      /**
       * Fired after super.onResume, and after the display has been synchronized again on returning
       * from an activity started for a result.
       */
      onResume,
      /**
       * Fired before super.onPause.
       */
      onPause,
      /**
       * Once the display objects have been fulfilled, with the business objects available.
       */
      onFulfillDisplayObjectsDone
    }

    void onLifeCycleEvent(Activity activity, InterceptorEvent event);

  }

  /**
   * Handles the exceptions raised while retrieving business objects or running guarded commands.
   */
  public interface ExceptionHandler
  {

    /**
     * @param activity
     *          the activity concerned, or {@code null} when there is none
     */
    void onException(Activity activity, Throwable throwable);

  }

  /**
   * The extra of a redirection intent holding the intent that it replaced.
   */
  public static final String CALLING_INTENT = "com.talvovel.droid4me.callingIntent";

  private static final Logger log = LoggerFactory.getInstance(ActivityController.class);

  /**
   * Null when the application gives none; then no activity is redirected.
   */
  private static Redirector redirector;

  private static Interceptor interceptor;

  private static ExceptionHandler exceptionHandler;

  /**
   * Overwrites all three hooks at once; a null argument removes that hook.
   */
  static void set(Redirector theRedirector, Interceptor theInterceptor, ExceptionHandler theExceptionHandler)
  {
    redirector = theRedirector;
    interceptor = theInterceptor;
    exceptionHandler = theExceptionHandler;
  }

  /**
   * Starts the redirection of the activity, if any, with the activity's intent as calling intent, and finishes the activity.
   * 
   * @return {@code true} if the activity has been redirected
   */
  static boolean redirect(Activity activity)
  {
    final Intent intent = redirector == null ? null : redirector.getRedirection(activity);
    if (intent == null)
    {
      return false;
    }
    // A calling intent already put by the redirector is kept; otherwise the activity's own intent
    // is stored, so the target can read where the user was headed.
    if (intent.hasExtra(CALLING_INTENT) == false)
    {
      intent.putExtra(CALLING_INTENT, activity.getIntent());
    }
    if (log.isDebugEnabled())
    {
      log.debug("Redirecting from the activity '" + activity.getClass().getName() + "' to " + intent.getComponent());
    }
    // Starting first and then finishing takes the redirected activity off the back stack, so
    // pressing back does not return to it.
    activity.startActivity(intent);
    activity.finish();
    return true;
  }

  static void onLifeCycleEvent(Activity activity, Interceptor.InterceptorEvent event)
  {
    if (interceptor != null)
    {
      interceptor.onLifeCycleEvent(activity, event);
    }
  }

  /**
   * Logs the exception and hands it to the exception handler.
   * 
   * @param context
   *          the context in which it happened; the handler is given it when it is an activity
   */
  static void handleException(Context context, Throwable throwable)
  {
    // Logged whether or not a handler is set.
    if (log.isErrorEnabled())
    {
      log.error("An exception occurred" + (context != null ? " in the context '" + context.getClass().getName() + "'" : ""), throwable);
    }
    if (exceptionHandler != null)
    {
      // A context that is not an activity, such as the application, reaches the handler as a null
      // activity.
      exceptionHandler.onException(context instanceof Activity ? (Activity) context : null, throwable);
    }
  }

}
