/*
 * Fetches Android Market ratings in two phases. First, the IDs in the applicationIds extra are
 * rated in batches of 10; then the package names from the packageNames extra, or from
 * RatingApplicationService's package list when that extra is absent, minus those the first phase
 * covered, are resolved to IDs and rated in batches of 20. Each batch runs as a Callable on the
 * shared low-priority pool and returns an ExecutionResult; the counts are summed and any failed
 * flag makes the run reschedule itself with the same extras. Ratings found are queued with
 * RatingApplicationService, and SendRatingService is then started.
 */
package com.talvovel.kapps.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brivotix.androidmarket.AndroidMarketService;
import com.brivotix.androidmarket.bo.ApplicationResult;
import com.brivotix.androidmarket.bo.ApplicationSearchResult;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartIntentService;
import com.talvovel.kapps.KappsApplication;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import ws.RatingApplicationService;

/**
 * In charge of interrogating the Android Market, to collect the ratings for a set of locally installed applications.
 */
public final class RetrieveRatingService
    extends SmartIntentService
{

  /**
   * The key of the String array extra holding the application IDs for which the ratings need to be retrieved.
   */
  public final static String APPLICATION_IDS = "applicationIds";

  /**
   * Outcome of one batch: how many ratings it added, and whether it hit a Market error caused by
   * UnknownHostException, the only case treated as a failure.
   */
  private static final class ExecutionResult
  {
    private final int ratingsRetrieved;

    private final boolean failed;

    /**
     * @param ratingsRetrieved
     *          how many ratings have been retrieved
     * @param failed
     *          indicates if the execution has really failed
     */
    private ExecutionResult(int ratingsRetrieved, boolean failed)
    {
      this.ratingsRetrieved = ratingsRetrieved;
      this.failed = failed;
    }
  }

  /**
   * Asks for the scheduling of next rating retrieval service.
   * 
   * @param context
   * @param preferences
   * @param hasFailed
   *          specifies if the last retrieval has failed
   */
  public static void schedule(Context context, SharedPreferences preferences, boolean hasFailed)
  {
    // With no base intent the next run carries no extras, so it takes its package names from
    // RatingApplicationService and skips the application ID phase.
    schedule(context, null, preferences, hasFailed);
  }

  /**
   * Asks for the scheduling of next rating retrieval service.
   * 
   * @param context
   * @param nextIntent
   *          an Intent to be used as a basis for the next round
   * @param preferences
   * @param hasFailed
   *          specifies if the last retrieval has failed
   */
  public static void schedule(Context context, Intent nextIntent, SharedPreferences preferences, boolean hasFailed)
  {
    final String key = RetrieveRatingService.class.getSimpleName();
    long schedule = preferences.getLong(key, -1);
    final Calendar newTime = computeNextSchedule(hasFailed);
    // A stored future time is only moved earlier and a missing or past one is replaced: a pending
    // run 2 minutes ahead beats a failure's now plus 60 minutes but loses to a success's now plus
    // 6 seconds.
    if (schedule != -1 && schedule > System.currentTimeMillis())
    {
      schedule = Math.min(schedule, newTime.getTimeInMillis());
    }
    else
    {
      schedule = newTime.getTimeInMillis();
    }
    // The package names and application IDs of the given Intent are carried over to the next round
    final Intent serviceIntent = new Intent(context, RetrieveRatingService.class);
    // Only the packageNames and applicationIds extras are copied, so the next run works on the
    // same lists.
    if (nextIntent != null)
    {
      if (nextIntent.hasExtra("packageNames") == true)
      {
        serviceIntent.putExtra("packageNames", nextIntent.getStringArrayExtra("packageNames"));
      }
      if (nextIntent.hasExtra(APPLICATION_IDS) == true)
      {
        serviceIntent.putExtra(APPLICATION_IDS, nextIntent.getStringArrayExtra(APPLICATION_IDS));
      }
    }
    // Request code 0 and FLAG_CANCEL_CURRENT cancel any earlier PendingIntent for this service, so
    // only the latest alarm leads to a run.
    final PendingIntent pendingIntent = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, schedule, pendingIntent);
    if (log.isInfoEnabled())
    {
      log.info("Scheduled an application ratings retrieval submission at '" + new Date(schedule) + "'");
    }
    preferences.edit().putLong(key, schedule).commit();
  }

  /**
   * Now plus 60 minutes after a failure, or now plus 6 seconds otherwise.
   */
  private static Calendar computeNextSchedule(boolean hasFailed)
  {
    final Calendar scheduled = new GregorianCalendar();
    if (hasFailed == true)
    {
      scheduled.add(Calendar.MINUTE, 60);
    }
    else
    {
      scheduled.add(Calendar.SECOND, 6);
    }
    return scheduled;
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    int ratingsRetrieved = 0;
    // Synchronized because the batch callables add to it from pool threads; the second phase reads
    // it to skip packages already covered.
    final List<String> retrievedPackageNames = Collections.synchronizedList(new ArrayList<String>());
    boolean retrievalFailed = false;
    if (intent.hasExtra(APPLICATION_IDS) == true)
    {
      final String[] applicationIds = intent.getStringArrayExtra(APPLICATION_IDS);
      // We set a limit of 10 application IDs to be interrogated at the same time
      int index = 0;
      final List<Callable<ExecutionResult>> callables = new ArrayList<Callable<RetrieveRatingService.ExecutionResult>>();
      // Splits the IDs into batches of at most 10: 23 IDs give batches of 10, 10 and 3, so three
      // callables.
      while (index < applicationIds.length)
      {
        // A new list per batch, so each callable captures its own IDs.
        final List<String> partialApplicationIds = new ArrayList<String>();
        while (partialApplicationIds.size() < 10 && index < applicationIds.length)
        {
          partialApplicationIds.add(applicationIds[index]);
          index++;
        }
        final Callable<RetrieveRatingService.ExecutionResult> callable = new Callable<ExecutionResult>()
        {

          public ExecutionResult call() throws Exception
          {
            int ratingsRetrieved = 0;
            ExecutionResult executionResult;
            try
            {
              final List<ApplicationResult> applicationResultsFromTheAndroidMarket = new ArrayList<ApplicationResult>();
              // The empty list is passed in and checked afterwards, so the call fills it with the
              // Market results matching the ratings it returns.
              final List<RatingApplicationService.ApplicationRating> applicationRatings = RatingApplicationService.getInstance().getApplicationRatings(partialApplicationIds,
                  applicationResultsFromTheAndroidMarket);
              // Ratings are stored only when Market results came back, and the package names of
              // those results go into the shared list.
              if (applicationResultsFromTheAndroidMarket.size() >= 1)
              {
                KappsApplication.getKappsServices().rememberMarketApplications(applicationResultsFromTheAndroidMarket);
                RatingApplicationService.getInstance().addRatingApplicationsToSend(applicationRatings);
                ratingsRetrieved += applicationRatings.size();
                for (ApplicationResult applicationResultFromTheAndroidMarket : applicationResultsFromTheAndroidMarket)
                {
                  retrievedPackageNames.add(applicationResultFromTheAndroidMarket.applicationPackageName);
                }
              }
              executionResult = new ExecutionResult(ratingsRetrieved, false);
            }
            catch (AndroidMarketService.MarketException exception)
            {
              // Only an UnknownHostException cause marks the batch as failed; any other Market
              // error is logged and counted as done, so it never leads to a reschedule.
              if (exception.getCause() != null && exception.getCause() instanceof UnknownHostException)
              {
                executionResult = new ExecutionResult(ratingsRetrieved, true);
              }
              else
              {
                if (log.isWarnEnabled())
                {
                  log.warn("Cannot retrieve the ratings for some Android applications", exception);
                }
                executionResult = new ExecutionResult(ratingsRetrieved, false);
              }
            }
            return executionResult;
          }
        };
        callables.add(callable);
      }
      try
      {
        // invokeAll waits until every callable has finished, so get returns at once; an exception
        // escaping a callable surfaces from get as an ExecutionException and stops the summing of
        // later futures.
        final List<Future<ExecutionResult>> futures = AppPublics.LOW_PRIORITY_THREAD_POOL.invokeAll(callables);
        for (Future<ExecutionResult> future : futures)
        {
          final ExecutionResult executionResult = future.get();
          ratingsRetrieved += executionResult.ratingsRetrieved;
          if (executionResult.failed == true)
          {
            retrievalFailed = true;
          }
        }
      }
      catch (Exception exception)
      {
        // In this phase an unexpected error is only logged and leaves retrievalFailed as it was.
        if (log.isErrorEnabled())
        {
          log.error("An unexpected error has occurred during the parallel retrieval of Market ratings", exception);
        }
      }
    }
    final String[] computedPackageNames = computePackageNames(intent);
    final List<String> correctedPackageNames = new ArrayList<String>();
    // Package names whose Market results came back in the first phase are dropped, since their
    // ratings were already collected.
    for (String packageName : computedPackageNames)
    {
      if (retrievedPackageNames.contains(packageName) == false)
      {
        correctedPackageNames.add(packageName);
      }
    }
    final String[] allPackageNames = new String[correctedPackageNames.size()];
    correctedPackageNames.toArray(allPackageNames);
    if (allPackageNames.length > 0)
    {
      // We set a limit of 20 package names to be interrogated at the same time
      int index = 0;
      final List<Callable<ExecutionResult>> callables = new ArrayList<Callable<RetrieveRatingService.ExecutionResult>>();
      // Batches of at most 20 names: 45 names give 20, 20 and 5.
      while (index < allPackageNames.length)
      {
        final List<String> packageNames = new ArrayList<String>();
        while (packageNames.size() < 20 && index < allPackageNames.length)
        {
          packageNames.add(allPackageNames[index]);
          index++;
        }
        final Callable<RetrieveRatingService.ExecutionResult> callable = new Callable<ExecutionResult>()
        {

          public ExecutionResult call() throws Exception
          {
            int ratingsRetrieved = 0;
            ExecutionResult executionResult;
            try
            {
              // Resolves the package names to Market results, whose application IDs are then used
              // for the ratings call.
              final List<ApplicationResult> applicationResults = RatingApplicationService.getInstance().getApplications(packageNames);
              if (applicationResults.size() >= 1)
              {
                final List<String> applicationIds = new ArrayList<String>();
                for (ApplicationSearchResult applicationSearchResult : applicationResults)
                {
                  applicationIds.add(applicationSearchResult.applicationId);
                }
                final List<ApplicationResult> applicationResultsFromTheAndroidMarket = new ArrayList<ApplicationResult>();
                final List<RatingApplicationService.ApplicationRating> applicationRatings = RatingApplicationService.getInstance().getApplicationRatings(applicationIds,
                    applicationResultsFromTheAndroidMarket);
                // Here storing depends on ratings being found rather than on Market results.
                if (applicationRatings.size() >= 1)
                {
                  KappsApplication.getKappsServices().rememberMarketApplications(applicationResultsFromTheAndroidMarket);
                  RatingApplicationService.getInstance().addRatingApplicationsToSend(applicationRatings);
                  ratingsRetrieved += applicationRatings.size();
                }
              }
              // Reached only when no MarketException was thrown, so names from a failed batch stay
              // in RatingApplicationService's list for a later run that has no packageNames extra.
              RatingApplicationService.getInstance().removePackages(packageNames);
              executionResult = new ExecutionResult(ratingsRetrieved, false);
            }
            catch (AndroidMarketService.MarketException exception)
            {
              if (exception.getCause() != null && exception.getCause() instanceof UnknownHostException)
              {
                executionResult = new ExecutionResult(ratingsRetrieved, true);
              }
              else
              {
                if (log.isWarnEnabled())
                {
                  log.warn("Cannot retrieve the ratings for some Android applications", exception);
                }
                executionResult = new ExecutionResult(ratingsRetrieved, false);
              }
            }
            return executionResult;
          }
        };
        callables.add(callable);
      }
      try
      {
        final List<Future<ExecutionResult>> futures = AppPublics.LOW_PRIORITY_THREAD_POOL.invokeAll(callables);
        for (Future<ExecutionResult> future : futures)
        {
          final ExecutionResult executionResult = future.get();
          ratingsRetrieved += executionResult.ratingsRetrieved;
          if (executionResult.failed == true)
          {
            retrievalFailed = true;
          }
        }
      }
      catch (Exception exception)
      {
        if (log.isErrorEnabled())
        {
          log.error("An unexpected error has occurred during the parallel retrieval of Market ratings", exception);
        }
        // Unlike the first phase, an unexpected error here marks the run as failed.
        retrievalFailed = true;
      }
    }
    // We have to plan a new retrieval if there was at least a problem during this execution
    if (retrievalFailed == true)
    {
      // The current intent is the base so its extras carry over; a run with no failure sets no
      // alarm.
      schedule(this, intent, PreferenceManager.getDefaultSharedPreferences(this), retrievalFailed);
    }
    // Started whether the run failed or not, to send whatever ratings have been queued.
    startService(new Intent(this, SendRatingService.class));
    if (log.isInfoEnabled())
    {
      log.debug("The following number of ratings have been retrieved: " + ratingsRetrieved);
    }
    if (retrievalFailed == false)
    {
      // The registration process is set with this class and SendRatingService only after a run
      // with no failure.
      KappsApplication.getRegistrationProcess().set(this, RetrieveRatingService.class, SendRatingService.class);
    }
  }

  /**
   * Uses the packageNames extra when present, even if empty, otherwise the entries of
   * RatingApplicationService's package list as an array.
   */
  private String[] computePackageNames(Intent intent)
  {
    final String[] packageNames;
    if (intent.hasExtra("packageNames") == true)
    {
      packageNames = intent.getStringArrayExtra("packageNames");
    }
    else
    {
      final List<String> packageNamesList = RatingApplicationService.getInstance().getPackages();
      packageNames = new String[packageNamesList.size()];
      packageNamesList.toArray(packageNames);
    }
    return packageNames;
  }

}
