/*
 * Sets up other people's accounts through KappsServices. Each is given its own front id, kept in
 * FRONT_IDS, so that later calls for that account come from its own device. It declares ratings,
 * and runs the services an alarm or a start would run, on the test thread. It adds launcher
 * activities to the shadow package manager and reads list screens row by row. rows lays out every
 * row 480 pixels wide and flattens its text, position finds the first row that holds a text, and
 * click, like the tests' helpers, rebuilds that row through row.
 */
package com.talvovel.kapps;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;

import com.brivotix.androidmarket.bo.ApplicationComments;
import com.talvovel.droid4me.app.WrappedSmartListActivity;
import com.talvovel.kapps.bo.Account;
import com.talvovel.kapps.bo.Contact;

import ws.RatingApplicationService;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The other people of a test: accounts created on their own phones through the app's own web services, tied to the
 * account of this phone or not, that rate and share applications; and the rows of the list screens they show up in.
 */
public final class Network
{

  /**
   * Maps the accountId of each account created by member to its front id; any other account falls
   * back to KappsApplication.FRONT_ID in frontId.
   */
  private static final Map<String, String> FRONT_IDS = new HashMap<String, String>();

  /**
   * Count of accounts created by member, which makes each front id distinct.
   */
  private static int devices;

  /**
   * Creates an account on another phone, tied to the one with the given nickname unless it is null.
   */
  public static Account member(String tiedTo, Contact.Status status)
      throws Exception
  {
    final String nickName = Accounts.newNickName("member");
    // The counter is bumped before use: the first call gives "35824005" + "2000001" =
    // "358240052000001", the second ends in 2000002.
    final String frontId = "35824005" + (2000000 + ++devices);
    final Account account = KappsApplication.getKappsServices().createAccount(tiedTo, nickName, nickName + "@mail.example", frontId);
    FRONT_IDS.put(account.accountId, frontId);
    // Private is left as createAccount made it; any other status needs an update sent from the new
    // account's own device.
    if (status != Contact.Status.Private)
    {
      KappsApplication.getKappsServices().updateAccount(account.accountId, frontId, null, account.email, status, null, null, null);
    }
    return account;
  }

  /**
   * The account shares its rating (and comment, unless null) of the application, or has it unrated and unshared with a rating of 0.
   */
  public static void rate(Account account, String packageName, int rating, String comment)
      throws Exception
  {
    final List<RatingApplicationService.ApplicationRating> ratings = new ArrayList<RatingApplicationService.ApplicationRating>();
    // A rating of 0 is declared with a null comment and false as the third argument of the
    // declaration, meaning unrated; otherwise the comment carries the current time, the nickname,
    // the rating and the text.
    ratings.add(new RatingApplicationService.ApplicationRating(packageName, rating == 0 ? null : new ApplicationComments.Comment(null,
        System.currentTimeMillis(), account.nickName, rating, comment)));
    // Uses the account's recorded front id, so a member declares from its own device and any other
    // account from KappsApplication.FRONT_ID.
    KappsApplication.getKappsServices().declareAccountApplications(account.accountId, frontId(account), ratings, rating > 0, true, null);
  }

  /**
   * Runs the service that the app armed an alarm for, as the alarm does when it goes off.
   */
  public static <ServiceClass extends IntentService> void fire(Class<ServiceClass> serviceClass)
  {
    // Runs the first alarm whose saved intent targets the class; the alarm is not removed, so the
    // same service can be fired again later.
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE))
        .getScheduledAlarms())
    {
      final Intent intent = shadowOf(alarm.operation).getSavedIntent();
      if (intent.getComponent().getClassName().equals(serviceClass.getName()))
      {
        Robolectric.buildIntentService(serviceClass, intent).create().handleIntent();
        return;
      }
    }
    throw new AssertionError("No alarm for " + serviceClass.getSimpleName());
  }

  /**
   * Runs the services of that class that the app started, and drops the other services started meanwhile.
   *
   * @return the intent of the last one run
   */
  public static <ServiceClass extends IntentService> Intent runStarted(Class<ServiceClass> serviceClass)
  {
    Intent last = null;
    Intent intent;
    // Drains the whole queue: intents for other classes are discarded, and null is returned when
    // none matched.
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
    {
      if (intent.getComponent().getClassName().equals(serviceClass.getName()))
      {
        Robolectric.buildIntentService(serviceClass, intent).create().handleIntent();
        last = intent;
      }
    }
    return last;
  }

  /**
   * Gives the installed application a launcher activity.
   */
  public static void launchable(String packageName)
      throws Exception
  {
    // For "com.example.skytrail" the launcher activity is "com.example.skytrail.Main".
    final ComponentName main = new ComponentName(packageName, packageName + ".Main");
    final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
    intentFilter.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
    // The MAIN and LAUNCHER filter is what lets a launcher query for the package resolve to this
    // activity.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, intentFilter);
  }

  /**
   * Picks the options menu entry with that title, which must be enabled, as the phone does.
   */
  public static void menu(Activity activity, String title)
  {
    final Menu menu = new RoboMenu(activity);
    activity.onCreateOptionsMenu(menu);
    // Create then prepare, as the system does, so that enabled states reflect
    // onPrepareOptionsMenu; the first entry with that title is chosen.
    activity.onPrepareOptionsMenu(menu);
    for (int index = 0; index < menu.size(); index++)
    {
      if (menu.getItem(index).getTitle().toString().equals(title))
      {
        assertTrue(title, menu.getItem(index).isEnabled());
        activity.onOptionsItemSelected(menu.getItem(index));
        return;
      }
    }
    throw new AssertionError("No menu entry " + title);
  }

  public static String frontId(Account account)
  {
    return FRONT_IDS.containsKey(account.accountId) ? FRONT_IDS.get(account.accountId) : KappsApplication.FRONT_ID;
  }

  /**
   * @return the text of each row of a list screen, a line each, its rows laid out as the list shows them
   */
  public static List<String> rows(Activity activity)
  {
    final ListView listView = listView(activity);
    final List<String> rows = new ArrayList<String>();
    // Footer views are left out of the count; every other adapter position, headers and section
    // titles included, becomes a row.
    for (int position = 0; position < listView.getAdapter().getCount() - listView.getFooterViewsCount(); position++)
    {
      final StringBuilder builder = new StringBuilder();
      Screens.collect(row(listView, position), builder);
      // Trims the collected text and turns its line breaks into '|', e.g. "Tidy
      // Notes|Free|Productivity|...".
      rows.add(builder.toString().trim().replace('\n', '|'));
    }
    return rows;
  }

  public static ListView listView(Activity activity)
  {
    // The activity must be a WrappedSmartListActivity, or this cast throws ClassCastException.
    return ((WrappedSmartListActivity<?, ?>) activity).getWrappedListView().getListView();
  }

  public static View row(ListView listView, int position)
  {
    final ListAdapter adapter = listView.getAdapter();
    // A null convertView makes the adapter build a new view on each call; it is measured exactly
    // 480 wide with an unspecified height, then laid out, so its children have sizes before use.
    final View view = adapter.getView(position, null, listView);
    view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    view.layout(0, 0, 480, view.getMeasuredHeight());
    return view;
  }

  /**
   * @return the position of the first row whose text holds the given one
   */
  public static int position(Activity activity, String text)
  {
    // Rebuilds every row on each call; the match is by substring, so a text contained in an
    // earlier row picks that row instead.
    final List<String> rows = rows(activity);
    for (int position = 0; position < rows.size(); position++)
    {
      if (rows.get(position).contains(text))
      {
        return position;
      }
    }
    throw new AssertionError("No row with " + text + " in " + rows);
  }

  /**
   * Clicks the first row whose text holds the given one, as the list does.
   */
  public static void click(Activity activity, String text)
  {
    final int position = position(activity, text);
    // The item id passed is the position, as for the context menu in the tests.
    listView(activity).performItemClick(row(listView(activity), position), position, position);
  }

}
