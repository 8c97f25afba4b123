/*
 * Runs screens as a phone would. open builds the activity named by an intent's component and takes
 * it through setup. next and settle idle the main looper in 50 ms steps while the app's background
 * threads run on their own; settle also waits for the AppPublics thread pools to empty. launcher
 * finds a launcher entry by its label, text flattens the visible text of a screen, and savePicture
 * renders the window to a PNG file.
 */
package com.talvovel.kapps;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.talvovel.droid4me.app.AppPublics;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs screens as the phone would: builds the activity of an intent, lets its background work and the main looper
 * run, and hands on the next activity that it starts.
 */
public final class Screens
{

  /**
   * @return the intent that the phone's launcher sends for the app's entry with the given label
   */
  public static Intent launcher(String label)
  {
    final PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
    // Only launcher activities of the app's own package are considered.
    final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.talvovel.kapps");
    for (ResolveInfo entry : packageManager.queryIntentActivities(intent, 0))
    {
      if (entry.loadLabel(packageManager).toString().equals(label))
      {
        // The component is set on the same main intent, so open starts that entry.
        return intent.setComponent(entry.activityInfo.getComponentName());
      }
    }
    throw new AssertionError("No launcher entry " + label);
  }

  public static Activity open(Intent intent)
      throws ClassNotFoundException
  {
    @SuppressWarnings("unchecked")
    final Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    // setup drives the activity through create, start, resume and visible before it is returned.
    return Robolectric.buildActivity(activityClass, intent).setup().get();
  }

  /**
   * Lets the main looper and the background threads run until an activity is started, or until the time is out.
   *
   * @return the intent of the next activity started, or {@code null}
   */
  public static Intent next(long timeoutInMilliseconds)
      throws InterruptedException
  {
    // The do-while makes at least one round even with a timeout of 0; a timeout of 500 allows
    // about ten rounds of 50 ms.
    final long end = System.currentTimeMillis() + timeoutInMilliseconds;
    do
    {
      ShadowLooper.idleMainLooper();
      final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      if (intent != null)
      {
        return intent;
      }
      Thread.sleep(50);
    }
    while (System.currentTimeMillis() < end);
    return null;
  }

  /**
   * Lets the main looper and the background threads run for the given time, then until the app's thread pools are
   * done, 20 more seconds at most.
   */
  public static void settle(long milliseconds)
      throws InterruptedException
  {
    final long end = System.currentTimeMillis() + milliseconds;
    final long latest = end + 20000;
    // && binds tighter than ||, so the loop runs until the given time is over and then only while
    // a pool is busy, up to 20 more seconds. For example, settle(1000) lasts at least 1 s and at
    // most about 21 s.
    while (System.currentTimeMillis() < end || (busy(AppPublics.THREAD_POOL) || busy(AppPublics.LOW_PRIORITY_THREAD_POOL))
        && System.currentTimeMillis() < latest)
    {
      ShadowLooper.idleMainLooper();
      Thread.sleep(50);
    }
    // One last idle runs what the final background tasks posted to the main looper.
    ShadowLooper.idleMainLooper();
  }

  private static boolean busy(ThreadPoolExecutor pool)
  {
    // A pool counts as busy while a task is running or one is still queued.
    return pool.getActiveCount() > 0 || pool.getQueue().isEmpty() == false;
  }

  /**
   * @return the text of every shown text view of the activity, a line each
   */
  public static String text(Activity activity)
  {
    final StringBuilder builder = new StringBuilder();
    collect(activity.getWindow().getDecorView(), builder);
    return builder.toString();
  }

  static void collect(View view, StringBuilder builder)
  {
    // A view that is not visible hides its whole subtree, so its children are not read either.
    if (view.getVisibility() != View.VISIBLE)
    {
      return;
    }
    // Empty texts are skipped; texts come in depth-first order of the view tree.
    if (view instanceof TextView && ((TextView) view).getText().length() > 0)
    {
      builder.append(((TextView) view).getText()).append('\n');
    }
    if (view instanceof ViewGroup)
    {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
      {
        collect(((ViewGroup) view).getChildAt(index), builder);
      }
    }
  }

  public static void savePicture(Activity activity, String path)
      throws IOException
  {
    final View view = activity.getWindow().getDecorView();
    // The window is measured and laid out at exactly 480 by 800, the size of the bitmap, so the
    // drawing fills it.
    view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800,
        View.MeasureSpec.EXACTLY));
    view.layout(0, 0, 480, 800);
    final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    // The stream is closed by the try block even when compression throws.
    try (FileOutputStream output = new FileOutputStream(path))
    {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
    }
  }

}
