package com.talvovel.kapps;

import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the services that the app starts, as the phone would: each one is created and handed its intent, and is
 * given time until it stops itself.
 */
public final class StartedServices
{

  /**
   * Runs the services started so far, and those that they start in turn, until none is left or the time is out.
   *
   * @return how many services were run
   */
  public static int run(long timeoutInMilliseconds)
      throws Exception
  {
    final long end = System.currentTimeMillis() + timeoutInMilliseconds;
    int count = 0;
    Intent intent;
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
    {
      @SuppressWarnings("unchecked")
      final Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
      final ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
      while (shadowOf(controller.get()).isStoppedBySelf() == false && System.currentTimeMillis() < end)
      {
        ShadowLooper.idleMainLooper();
        Thread.sleep(20);
      }
      controller.destroy();
      count++;
    }
    ShadowLooper.idleMainLooper();
    return count;
  }

}
