/*
 * Refreshes the account timeline, latest connections, account applications and contacts from the
 * server, then loads Android Market details for every package named in the timeline, and sets an
 * alarm for its next run. The static schedule method drives the periodic cycle: onHandleIntent
 * calls it after the fetches, with a 5-minute delay after a cache failure and an 8-hour delay
 * otherwise. Market lookups go through retrieveAndroidMarketApplications, which uses cached
 * results first, asks the Market for the rest, and records in a process-wide set the names the
 * Market did not return with an application ID.
 */
package com.talvovel.kapps.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brivotix.androidmarket.bo.ApplicationResult;
import com.talvovel.droid4me.app.SmartIntentService;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.kapps.KappsApplication;
import com.talvovel.kapps.SettingsActivity;
import com.talvovel.kapps.bo.ApplicationReview;
import com.talvovel.kapps.bo.Timeline;
import com.talvovel.kapps.bo.TimelineApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ws.RatingApplicationService;

/**
 * Updates the contents (Market Applications and Kapps applications).
 */
public final class RetrieveContentService
    extends SmartIntentService
{

  /**
   * A Set which contains the Application package names that we know that they do not exist within the Android Market.
   */
  private final static Set<String> missingMarketApplication = new HashSet<String>();

  /**
   * Schedules the next RetrieveContent service.
   * 
   * @param context
   * @param preferences
   * @param hasFailed
   *          should be set to {@code true} if the retrieval of the contents has failed
   */
  public static void schedule(Context context, SharedPreferences preferences, boolean hasFailed)
  {
    // Nothing is scheduled unless the content retrieval setting is on and the wizard has already
    // run; the stored schedule is then left as it is.
    final boolean contentRetrieval = SettingsActivity.getContentRetrieval(preferences);
    final boolean wizardRun = KappsApplication.getEventHandler().hasHappened(context, KappsApplication.Event.WizardRun);
    if (contentRetrieval == true && wizardRun == true)
    {
      final String key = RetrieveContentService.class.getSimpleName();
      // The last scheduled time is kept in the preferences under the class's simple name, with -1
      // when none was stored.
      long schedule = preferences.getLong(key, -1);
      final Calendar newTime = computeNextSchedule(hasFailed);
      // A stored time still in the future is only ever moved earlier: with a pending run 3 hours
      // ahead and no failure, the new time is now plus 8 hours, so the 3-hour time stays; after a
      // failure the new time is now plus 5 minutes and wins. A missing or past time is simply
      // replaced.
      if (schedule != -1 && schedule > System.currentTimeMillis())
      {
        schedule = Math.min(schedule, newTime.getTimeInMillis());
      }
      else
      {
        schedule = newTime.getTimeInMillis();
      }
      final Intent serviceIntent = new Intent(context, RetrieveContentService.class);
      // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for this
      // service, so the alarm set below stands for the single pending run.
      final PendingIntent pendingIntent = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
      ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, schedule, pendingIntent);
      if (log.isInfoEnabled())
      {
        log.info("Scheduled the content retrieval at '" + new Date(schedule) + "'");
      }
      preferences.edit().putLong(key, schedule).commit();
    }
    else
    {
      if (log.isInfoEnabled())
      {
        log.info("The automatic content retrieval is disabled: nothing is scheduled");
      }
    }
  }

  /**
   * Returns the current time plus 5 minutes after a failure, or plus 8 hours otherwise.
   */
  private static Calendar computeNextSchedule(boolean hasFailed)
  {
    final Calendar scheduled = new GregorianCalendar();
    if (hasFailed == true)
    {
      scheduled.add(Calendar.MINUTE, 5);
    }
    else
    {
      scheduled.add(Calendar.MINUTE, 8 * 60);
    }
    return scheduled;
  }

  public RetrieveContentService()
  {
  }

  public RetrieveContentService(String name)
  {
    super(name);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    boolean retrievalFailed = false;
    try
    {
      // The timeline is kept because its applications and reviews name the packages looked up at
      // the end.
      final Timeline timeline = KappsApplication.getKappsServices().getAccountTimeline(false, KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID);
      KappsApplication.getNotifier().discard(this, KappsApplication.NotificationKind.Timeline);
      // Each later fetch gets as first argument the negation of the notifier's flag for its kind,
      // and that flag is discarded right after, so a kind remembered elsewhere since the last run
      // yields false here once.
      KappsApplication.getKappsServices().getLatestAccountConnections(!KappsApplication.getNotifier().get(this, KappsApplication.NotificationKind.LatestConnections), KappsApplication.ACCOUNT_ID,
          KappsApplication.FRONT_ID);
      KappsApplication.getNotifier().discard(this, KappsApplication.NotificationKind.LatestConnections);
      KappsApplication.getKappsServices().getAccountApplications(!KappsApplication.getNotifier().get(this, KappsApplication.NotificationKind.AccountApplications),
          KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID);
      KappsApplication.getNotifier().discard(this, KappsApplication.NotificationKind.AccountApplications);
      KappsApplication.getKappsServices().getContacts(!KappsApplication.getNotifier().get(this, KappsApplication.NotificationKind.Contacts), KappsApplication.ACCOUNT_ID,
          KappsApplication.FRONT_ID);
      KappsApplication.getNotifier().discard(this, KappsApplication.NotificationKind.Contacts);

      // A set, so a package named by both an application and a review is looked up once.
      final Set<String> applicationPackageNames = new HashSet<String>();
      for (TimelineApplication application : timeline.timelineApplications)
      {
        applicationPackageNames.add(application.packageName);
      }
      for (ApplicationReview review : timeline.applicationReviews)
      {
        applicationPackageNames.add(review.packageName);
      }
      // Called for its side effects of storing Market results and updating the missing set.
      retrieveAndroidMarketApplications(applicationPackageNames);
    }
    catch (Values.CacheException exception)
    {
      // Only a Values.CacheException marks the run as failed, which shortens the next delay to 5
      // minutes; any other exception leaves the method before the rescheduling below.
      retrievalFailed = true;
    }

    schedule(this, PreferenceManager.getDefaultSharedPreferences(this), retrievalFailed);
  }

  /**
   * Retrieves the information coming from the Android Market.
   * 
   * @param applicationPackageNames
   *          the package names of the applications for which the information need to be retrieved
   * @return a Map which keys are the package names, and values are the detailed information
   */
  public static Map<String, ApplicationResult> retrieveAndroidMarketApplications(Set<String> applicationPackageNames)
  {
    final List<String> retrievedApplicationPackageNames = new ArrayList<String>();
    final List<String> toBeRetrievedApplicationPackageNames = new ArrayList<String>();
    // Only results with a non-null applicationId end up in the returned map, whether they come
    // from the cache or the Market.
    final Map<String, ApplicationResult> applicationResults = new HashMap<String, ApplicationResult>();
    for (String applicationPackageName : applicationPackageNames)
    {
      if (missingMarketApplication.contains(applicationPackageName) == true)
      {
        // Already known to be missing from the Android Market: it is not asked for again
        retrievedApplicationPackageNames.add(applicationPackageName);
      }
      else
      {
        final ApplicationResult applicationResult = KappsApplication.getKappsServices().getApplicationResult(applicationPackageName);
        // A cached result without an application ID counts as absent and is asked from the Market
        // again.
        if (applicationResult == null || applicationResult.applicationId == null)
        {
          toBeRetrievedApplicationPackageNames.add(applicationPackageName);
        }
        else
        {
          applicationResults.put(applicationPackageName, applicationResult);
        }
      }
    }
    if (toBeRetrievedApplicationPackageNames.size() >= 1)
    {
      final List<ApplicationResult> applicationResultsFromTheAndroidMarket = RatingApplicationService.getInstance().getMarketApplications(
          toBeRetrievedApplicationPackageNames, true);
      final Set<String> retrievedFromTheAndroidMarket = new HashSet<String>();
      for (ApplicationResult applicationResult : applicationResultsFromTheAndroidMarket)
      {
        // Every Market result is stored, even one without an application ID, but only those with
        // an ID are returned.
        KappsApplication.getKappsServices().rememberMarketApplication(applicationResult);
        if (applicationResult.applicationId != null)
        {
          applicationResults.put(applicationResult.applicationPackageName, applicationResult);
          retrievedFromTheAndroidMarket.add(applicationResult.applicationPackageName);
        }
      }
      for (String toBeRetrievedApplicationPackageName : toBeRetrievedApplicationPackageNames)
      {
        // Example: for names a, b and c where a is in the missing set, b is cached with an ID and
        // the Market returns c without an ID, the map holds only b and c joins the missing set, so
        // later calls in this process skip it without asking the Market.
        if (retrievedFromTheAndroidMarket.contains(toBeRetrievedApplicationPackageName) == false)
        {
          retrievedApplicationPackageNames.add(toBeRetrievedApplicationPackageName);
          missingMarketApplication.add(toBeRetrievedApplicationPackageName);
        }
      }
    }
  
    return applicationResults;
  }
}
