/*
 * Runs the app's background work inside Robolectric on the test thread. It finds the intents the
 * app started or armed alarms with, creates the IntentService they name and calls its protected
 * onHandleIntent through reflection. It delivers broadcasts by creating each receiver that the
 * package manager resolves. It also seeds the backend with a tied account and reads ratings back,
 * both through KappsApplication.getKappsServices(). The shadow application's queue of started
 * services is state shared by these helpers: started takes one entry off it and forgetStarted
 * empties it.
 */
package com.talvovel.kapps;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import com.brivotix.androidmarket.bo.ApplicationComments;
import com.talvovel.kapps.bo.Account;
import com.talvovel.kapps.bo.AccountApplication;

import ws.RatingApplicationService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the background jobs as the system would: the services that the app starts or arms an alarm for, and the
 * services that these start in turn.
 */
final class Jobs
{

  /**
   * Creates the service of the intent and has it handle the intent, on the calling thread.
   */
  static IntentService run(Intent intent)
      throws Exception
  {
    // The intent must name an explicit component, otherwise getComponent() returns null and this
    // line throws NullPointerException; the cast is unchecked, so it only holds if that class
    // extends IntentService.
    @SuppressWarnings("unchecked")
    final Class<? extends IntentService> serviceClass = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
    // create() runs the service's onCreate so that onHandleIntent sees an initialized service;
    // onStartCommand is never called, so the work does not go to IntentService's worker thread.
    final IntentService service = Robolectric.buildService(serviceClass, intent).create().get();
    // onHandleIntent is protected in IntentService, hence the lookup on the base class and
    // setAccessible; invoking it dispatches to the subclass override, and any exception the
    // service throws comes back wrapped in InvocationTargetException.
    final Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
    onHandleIntent.setAccessible(true);
    onHandleIntent.invoke(service, intent);
    return service;
  }

  /**
   * @return the next service started by the app, which must be of the given class
   */
  static Intent started(Class<?> serviceClass)
  {
    // getNextStartedService removes the oldest started service from the queue, so calling this
    // twice in a row checks two successive starts.
    final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertNotNull("No service started, " + serviceClass.getSimpleName() + " expected", intent);
    // Fails if the next queued start is of another class; earlier starts are never skipped to find
    // a match.
    assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
    return intent;
  }

  /**
   * Forgets the services started so far.
   */
  static void forgetStarted()
  {
    shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
  }

  /**
   * @return the alarm armed for the given service, or {@code null}
   */
  static ShadowAlarmManager.ScheduledAlarm alarm(Class<?> serviceClass)
  {
    // The loop has no break, so if several alarms target the service the last one in
    // getScheduledAlarms order is returned.
    ShadowAlarmManager.ScheduledAlarm found = null;
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(
        Context.ALARM_SERVICE)).getScheduledAlarms())
    {
      // Every scheduled alarm's saved intent must carry a component, or this throws while looking
      // for an unrelated service.
      if (serviceClass.getName().equals(intent(alarm.operation).getComponent().getClassName()))
      {
        found = alarm;
      }
    }
    return found;
  }

  /**
   * Delivers a broadcast to the receivers that the manifest declares for it, as the system does (Robolectric's own
   * delivery leaves out the filters' data schemes).
   */
  static void broadcast(Intent intent)
      throws Exception
  {
    // Resolution goes through the filters the package manager holds for the manifest; the
    // assertion turns a missing declaration into a test failure instead of a silent no-op.
    final List<ResolveInfo> receivers = RuntimeEnvironment.getApplication().getPackageManager().queryBroadcastReceivers(intent, 0);
    assertFalse("No receiver for " + intent, receivers.isEmpty());
    for (ResolveInfo receiver : receivers)
    {
      ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(RuntimeEnvironment.getApplication(), intent);
    }
  }

  /**
   * Creates an account tied to the given one, on another device, which shares the given applications rated 4 stars.
   */
  static Account friend(Account account, String... packageNames)
      throws Exception
  {
    // The first argument is the nickname the new account is tied to, and "friend-device" is its
    // own device, the same id used below to declare its applications.
    final Account friend = KappsApplication.getKappsServices().createAccount(account.nickName, Accounts.newNickName("friend"),
        "friend@mail.example", "friend-device");
    final List<RatingApplicationService.ApplicationRating> ratings = new ArrayList<RatingApplicationService.ApplicationRating>();
    for (String packageName : packageNames)
    {
      final ApplicationComments.Comment comment = new ApplicationComments.Comment();
      // Every package named gets the same rating of 4, stamped with the current time and no text;
      // with no package names an empty list is still declared.
      comment.rating = 4;
      comment.timestamp = System.currentTimeMillis();
      ratings.add(new RatingApplicationService.ApplicationRating(packageName, comment));
    }
    KappsApplication.getKappsServices().declareAccountApplications(friend.accountId, "friend-device", ratings, true, true, null);
    return friend;
  }

  /**
   * @return the rating of each application of the account, as the backend holds them
   */
  static Map<String, Integer> ratings(Account account)
      throws Exception
  {
    // If the backend lists a package twice, the later rating overwrites the earlier one in the
    // map.
    final Map<String, Integer> ratings = new HashMap<String, Integer>();
    for (AccountApplication application : KappsApplication.getKappsServices().getAccountApplications(false, account.accountId,
        KappsApplication.FRONT_ID))
    {
      ratings.put(application.packageName, application.rating);
    }
    return ratings;
  }

  /**
   * Gives back the intent a PendingIntent was created with, as Robolectric's shadow saved it, so
   * alarms can be matched by component.
   */
  static Intent intent(PendingIntent pendingIntent)
  {
    return shadowOf(pendingIntent).getSavedIntent();
  }

}
