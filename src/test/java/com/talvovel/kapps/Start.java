/*
 * Walks through up to eight screens from the launcher entry, each time opening the intent that the
 * previous activity started. For each screen it prints the activity's name, the text it shows and
 * any latest toast. The loop stops after eight screens or when Screens.next gives null. The wait
 * for each screen comes from the start.wait system property, with 6000 as the default, and a
 * picture of the last activity is saved at the end.
 */
package com.talvovel.kapps;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: the program from its launcher, on this machine's Robolectric phone, against the stand-in servers. It
 * follows the activities that the app starts, prints the text that each screen shows and saves a picture of the
 * last one in {@code target/start.png}. Run it with the README's start command.
 */
@RunWith(KappsTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class Start
{

  @Test
  public void start()
      throws Exception
  {
    Phone.prepare();
    Intent intent = Screens.launcher("Kapps");
    Activity activity = null;
    for (int screen = 0; screen < 8 && intent != null; screen++)
    {
      activity = Screens.open(intent);
      // An activity that the app finishes at once, as its redirector does, never shows
      final boolean finished = activity.isFinishing();
      intent = Screens.next(Integer.getInteger("start.wait", 6000));
      System.out.println("=== " + activity.getClass().getSimpleName() + (finished == true ? ": finished at once" : "") + " ===");
      // A screen finished at once prints only its header, with no text.
      System.out.print(finished == true ? "" : Screens.text(activity));
      if (ShadowToast.getTextOfLatestToast() != null)
      {
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
      }
    }
    Screens.savePicture(activity, "target/start.png");
    System.out.println("Picture of the last screen: target/start.png");
  }

}
