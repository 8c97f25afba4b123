/*
 * Drives the home-screen widget under Robolectric: a test signs up an account, places a widget
 * through the shadow AppWidgetManager, runs the update service that placing starts, then reads the
 * inflated widget view by view id. Navigation goes through tap, which replays the broadcast a
 * button's click recorded and polls until the title changes. The helpers keep no state of their
 * own and look up the widget that place created, so place must come before text, tap or view for
 * an id.
 */
package com.talvovel.kapps;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import com.brivotix.androidmarket.bo.ApplicationResult;
import com.talvovel.kapps.bo.Account;
import com.talvovel.kapps.receiver.WidgetProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home-screen widget: the applications that contacts recommend, one at a time, with previous and next, and a tap
 * to the application or, when there is nothing to show, to Home.
 */
@RunWith(KappsTestRunner.class)
public final class WidgetTest
{

  @Test
  public void theWidgetShowsTheApplicationsToTryOneAtATime()
      throws Exception
  {
    final Account account = Accounts.signUp(Accounts.newNickName("widgeted"));
    Jobs.friend(account, "com.example.tidynotes", "com.example.metromap");
    // The widget is placed on the home screen
    final int widgetId = place();
    // Either title may come first, so later checks compare with whatever first turned out to be.
    final List<String> titles = Arrays.asList("Tidy Notes", "Metro Map Pro");
    final String first = text(widgetId, R.id.title);
    assertTrue(first, titles.contains(first));
    // Only the first application's rating is checked, and it must be four stars whichever of the
    // two it is.
    assertEquals("★★★★", text(widgetId, R.id.rating));

    tap(widgetId, R.id.next);
    final String second = text(widgetId, R.id.title);
    assertTrue(second, titles.contains(second));
    // With two recommendations, next must move to the other one, and previous must then bring back
    // the first.
    assertNotEquals(first, second);
    tap(widgetId, R.id.previous);
    assertEquals(first, text(widgetId, R.id.title));

    view(widgetId).findViewById(R.id.applicationBlock).performClick();
    final Intent application = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(AppActivity.class.getName(), application.getComponent().getClassName());
    // The expected package follows the first title: "Tidy Notes" expects com.example.tidynotes,
    // any other title com.example.metromap.
    assertEquals(first.equals("Tidy Notes") ? "com.example.tidynotes" : "com.example.metromap", application.getStringExtra("packageName"));
  }

  @Test
  public void theWidgetShowsAnApplicationThatTheMarketHasNoIconFor()
      throws Exception
  {
    final Account account = Accounts.signUp(Accounts.newNickName("iconless"));
    // Known from an earlier answer of the Market, which has withdrawn it since
    KappsApplication.getKappsServices().rememberMarketApplication(new ApplicationResult("6120954417893320114", "com.example.withdrawn", "Withdrawn Notes",
        "1.0", "4.0", 12, null, null, 1, "Notes that went away.", "Productivity", "Example Labs", 1024, 0, null));
    // The recommendation comes after the Market result is remembered, and the widget must still
    // show that result's title.
    Jobs.friend(account, "com.example.withdrawn");
    assertEquals("Withdrawn Notes", text(place(), R.id.title));
  }

  @Test
  public void theWidgetSendsToHomeWhenItHasNothingToShow()
      throws Exception
  {
    final Application application = RuntimeEnvironment.getApplication();
    Accounts.signUp(Accounts.newNickName("unwidgeted"));
    // Only the update run by placing sees the connection off; it is back on before the message is
    // read, which must still be the problem text.
    KappsApplication.getKappsServices().setConnected(false);
    final int widgetId = place();
    KappsApplication.getKappsServices().setConnected(true);
    assertEquals(application.getString(R.string.Widget_problem), text(widgetId, R.id.message));

    // The same after signing out, as the custom update that the program sends then
    KappsApplication.getEventHandler().forgetAll(application);
    Jobs.forgetStarted();
    Jobs.broadcast(new Intent(WidgetProvider.UPDATE_ACTION));
    Jobs.run(Jobs.started(WidgetProvider.UpdateService.class));
    assertEquals(application.getString(R.string.Widget_notRegistered), text(widgetId, R.id.message));
    // With nothing to show, the message itself is the tap target, and it must start HomeActivity.
    view(widgetId).findViewById(R.id.message).performClick();
    assertEquals(HomeActivity.class.getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());
  }

  /**
   * Places a widget on the home screen, which has the provider update it.
   */
  private static int place()
      throws Exception
  {
    Jobs.forgetStarted();
    // Robolectric's createWidget inflates the layout and calls the provider's onUpdate for the new
    // id.
    final int widgetId = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).createWidget(WidgetProvider.class,
        R.layout.widget);
    // The widget texts are read only after the update service that the provider started has been
    // run.
    Jobs.run(Jobs.started(WidgetProvider.UpdateService.class));
    return widgetId;
  }

  /**
   * Taps a navigation button, and waits for the widget to show another application.
   */
  private static void tap(int widgetId, int buttonId)
      throws Exception
  {
    final String before = text(widgetId, R.id.title);
    // Cleared so that the last recorded broadcast is the one this click sends; if the click sends
    // none, get throws an IndexOutOfBoundsException.
    shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
    view(widgetId).findViewById(buttonId).performClick();
    final List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    Jobs.broadcast(broadcasts.get(broadcasts.size() - 1));
    final long end = System.currentTimeMillis() + 10000;
    // Polls every 50 ms for at most ten seconds; if the title never changes the loop just ends,
    // and the caller's assertions report it.
    while (text(widgetId, R.id.title).equals(before) && System.currentTimeMillis() < end)
    {
      Screens.settle(50);
    }
  }

  private static View view(int widgetId)
  {
    return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widgetId);
  }

  private static String text(int widgetId, int textViewId)
  {
    return ((TextView) view(widgetId).findViewById(textViewId)).getText().toString();
  }

}
