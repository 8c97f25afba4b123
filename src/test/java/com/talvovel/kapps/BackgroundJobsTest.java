/*
 * Tests the alarms armed on boot and the background refresh they trigger. Each test signs up and
 * broadcasts BOOT_COMPLETED through Jobs. It then inspects the pending alarm of each service, or
 * runs an alarm's pending intent and inspects the alarm it re-arms. Times are compared with the
 * clock in milliseconds, with a minute of tolerance for the time the test itself takes.
 */
package com.talvovel.kapps;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import com.brivotix.androidmarket.bo.ApplicationResult;
import com.talvovel.kapps.bo.Account;
import com.talvovel.kapps.bo.TimelineApplication;
import com.talvovel.kapps.service.AppOfTheXNotificationService;
import com.talvovel.kapps.service.AskApplicationsToShareService;
import com.talvovel.kapps.service.AskApplicationsToTryService;
import com.talvovel.kapps.service.RetrieveContentService;
import com.talvovel.kapps.service.RetrieveInstalledApplicationsService;
import com.talvovel.kapps.service.RetrieveRatingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The schedules that the boot re-arms, and the background refresh of the content and of the Market data that runs
 * on its own.
 */
@RunWith(KappsTestRunner.class)
public final class BackgroundJobsTest
{

  /**
   * One hour in milliseconds. HOUR / 12 is 300000, five minutes.
   */
  private static final long HOUR = 3600000;

  @After
  public void tearDown()
  {
    // The tests turn the network off; it is turned back on after each one.
    KappsApplication.getKappsServices().setConnected(true);
  }

  @Test
  public void theBootArmsTheSchedulesAndTheRefreshRunsOnItsOwn()
      throws Exception
  {
    final Account account = Accounts.signUp(Accounts.newNickName("booted"));
    Jobs.friend(account, "com.example.tidynotes", "com.example.metromap");
    Jobs.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    final Class<?>[] services = { RetrieveInstalledApplicationsService.class, RetrieveRatingService.class, RetrieveContentService.class,
        AppOfTheXNotificationService.class, AskApplicationsToShareService.class, AskApplicationsToTryService.class };
    for (Class<?> service : services)
    {
      // The service's simple name labels which alarm was missing.
      assertNotNull(service.getSimpleName(), Jobs.alarm(service));
    }
    // The content refresh is due eight hours on, give or take a minute.
    assertEquals(System.currentTimeMillis() + 8 * HOUR, Jobs.alarm(RetrieveContentService.class).triggerAtTime, 60000);

    // Runs the refresh as the alarm would, by firing the intent of its pending operation.
    Jobs.run(Jobs.intent(Jobs.alarm(RetrieveContentService.class).operation));
    // The screens then find the timeline and the Market data of its applications without the network
    KappsApplication.getKappsServices().setConnected(false);
    final StringBuilder packageNames = new StringBuilder();
    for (TimelineApplication application : KappsApplication.getKappsServices().getAccountTimeline(true, account.accountId,
        KappsApplication.FRONT_ID).timelineApplications)
    {
      packageNames.append(application.packageName).append(' ');
    }
    assertTrue(packageNames.toString(), packageNames.toString().contains("com.example.metromap"));
    final ApplicationResult metroMap = KappsApplication.getKappsServices().getApplicationResult("com.example.metromap");
    assertEquals("Metro Map Pro", metroMap.applicationName);
  }

  @Test
  public void theRefreshComesBackFiveMinutesLaterWhenTheNetworkIsDown()
      throws Exception
  {
    Accounts.signUp(Accounts.newNickName("unlucky"));
    Jobs.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    KappsApplication.getKappsServices().setConnected(false);
    Jobs.run(Jobs.intent(Jobs.alarm(RetrieveContentService.class).operation));
    // With the network down, the refresh re-arms itself five minutes on instead of eight hours.
    assertEquals(System.currentTimeMillis() + HOUR / 12, Jobs.alarm(RetrieveContentService.class).triggerAtTime, 60000);
  }

  @Test
  public void theSchedulesFollowTheSettingsAndAvoidTheQuietPeriod()
      throws Exception
  {
    Accounts.signUp(Accounts.newNickName("quiet"));
    // A quiet period from half an hour ago to an hour from now: the weekly reminder falls in it
    final Calendar now = new GregorianCalendar();
    // Time of day in ms since midnight, e.g. 23:40 gives 85200000.
    final long timeOfDay = (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)) * 60000L;
    final long end = (timeOfDay + HOUR) % (24 * HOUR);
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    // At 23:40 the end is (85200000 + 3600000) % 86400000 = 2400000, that is 00:40, and the start
    // is 23:10. Adding a day before taking off half an hour keeps the start positive before 00:30.
    preferences.edit().putLong("quietPeriodStartTimestamp", (timeOfDay + 24 * HOUR - HOUR / 2) % (24 * HOUR)).putLong(
        "quietPeriodEndTimestamp", end).putBoolean("automaticContentRetrieval", false).putString("toTryInterval", "-1").commit();
    Jobs.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertNull(Jobs.alarm(RetrieveContentService.class));
    assertNull(Jobs.alarm(AskApplicationsToTryService.class));
    final Calendar reminder = new GregorianCalendar();
    reminder.setTimeInMillis(Jobs.alarm(AskApplicationsToShareService.class).triggerAtTime);
    // The weekly reminder is moved to the end of the quiet period: 2400000 gives hour 0 and minute
    // 40.
    assertEquals(end / HOUR, reminder.get(Calendar.HOUR_OF_DAY));
    assertEquals(end % HOUR / 60000, reminder.get(Calendar.MINUTE));
    // It still falls about a week from now, within a day either way.
    assertEquals(now.getTimeInMillis() + 7 * 24 * HOUR, reminder.getTimeInMillis(), 24 * HOUR);
  }

}
