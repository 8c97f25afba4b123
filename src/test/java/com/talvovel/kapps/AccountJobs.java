/*
 * Drives the app in tests as a user would, on top of Screens. The helpers follow started
 * activities, wait on conditions by settling the app, press dialog buttons, resolve links through
 * the package manager and run queued services by hand. The waiting helpers poll for about ten
 * seconds and return even when the condition never held, so callers assert afterwards.
 */
package com.talvovel.kapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the account jobs' tests do as the user and the phone would: follow the screens up to one, answer dialogs,
 * pick menu entries, open links, and run the services that the app starts.
 */
public final class AccountJobs
{

  /**
   * Opens the intent, and the screens that it leads to, up to the given one.
   */
  public static Activity reach(Intent intent, Class<? extends Activity> screen)
      throws Exception
  {
    Activity activity = Screens.open(intent);
    // An activity of the wanted class that is already finishing does not count; the loop opens the
    // next started intent, waiting up to 10 s for each.
    while (activity.getClass() != screen || activity.isFinishing())
    {
      activity = Screens.open(Screens.next(10000));
    }
    return activity;
  }

  /**
   * Starts the program from its launcher and follows it up to the given screen.
   */
  public static Activity launch(Class<? extends Activity> screen)
      throws Exception
  {
    return reach(Screens.launcher("Kapps"), screen);
  }

  /**
   * @return the intent of a link opened on the phone, bound to the activity that the manifest gives it
   */
  public static Intent view(String link)
  {
    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    // The intent is bound explicitly to the activity that resolves it, so that Screens can open it
    // like a started intent.
    final ActivityInfo activity = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
    return intent.setClassName(activity.packageName, activity.name);
  }

  /**
   * Lets the app run until the condition holds, or ten seconds at most.
   */
  public static void until(BooleanSupplier condition)
      throws Exception
  {
    // At most 100 rounds of settling 100 ms, so about 10 s, and no failure when the time runs out.
    for (int wait = 0; wait < 100 && condition.getAsBoolean() == false; wait++)
    {
      Screens.settle(100);
    }
  }

  /**
   * @return the text that the activity shows, once it holds the given one or after ten seconds
   */
  public static String text(Activity activity, String expected)
      throws Exception
  {
    until(() -> Screens.text(activity).contains(expected));
    return Screens.text(activity);
  }

  /**
   * @return the alert dialog shown last, once it shows
   */
  public static AlertDialog dialog()
      throws Exception
  {
    until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /**
   * Presses a button of the dialog shown last.
   */
  public static void press(int button)
      throws Exception
  {
    dialog().getButton(button).performClick();
    Screens.settle(0);
  }

  /**
   * Presses the positive button of the dialog shown last, once it shows.
   */
  public static void ok()
      throws Exception
  {
    press(DialogInterface.BUTTON_POSITIVE);
  }

  /**
   * Runs the services started so far, and those that they start in turn, each until it stops itself or the time is out.
   *
   * @return how many services were run
   */
  public static int runServices(long timeoutInMilliseconds)
      throws Exception
  {
    // One deadline serves all services: if one never stops itself it uses up the time, and the
    // services after it are started and destroyed at once.
    final long end = System.currentTimeMillis() + timeoutInMilliseconds;
    int count = 0;
    Intent intent;
    // Services started by a service being run join the queue and are picked up by this same loop.
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
    {
      @SuppressWarnings("unchecked")
      final Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
      // Created and given a single start command, with flags 0 and start id 1.
      final ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
      while (shadowOf(controller.get()).isStoppedBySelf() == false && System.currentTimeMillis() < end)
      {
        ShadowLooper.idleMainLooper();
        Thread.sleep(20);
      }
      // Destroyed whether or not it stopped itself before the deadline.
      controller.destroy();
      count++;
    }
    // One last idle lets work posted during the final destroy run before the count is returned.
    ShadowLooper.idleMainLooper();
    return count;
  }

}
