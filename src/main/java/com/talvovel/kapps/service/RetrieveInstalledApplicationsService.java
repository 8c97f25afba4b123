/*
 * Reads the installed packages from the package manager, hands their version codes to
 * ApplicationInstallationService, and records in the preferences that this was done. When the
 * RETRIEVE_RATINGS extra is true or absent, it also queues the package names for rating and starts
 * RetrieveRatingService with them, forwarding any applicationIds extra. The static schedule method
 * sets an alarm for this service only while that preference is unset or the remembered installed
 * list is empty.
 */
package com.talvovel.kapps.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.talvovel.droid4me.app.SmartIntentService;
import com.talvovel.kapps.KappsApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ws.ApplicationInstallationService;
import ws.RatingApplicationService;

/**
 * Collects the local applications' information, and schedules the next submission of the collected information.
 */
public final class RetrieveInstalledApplicationsService
    extends SmartIntentService
{

  /**
   * The key which can be used when defining a boolean to indicate if we have to further launch a retrieval of the ratings.
   */
  public final static String RETRIEVE_RATINGS = "retrieveRatings";

  /**
   * Schedules an Applications submission.
   * 
   * @param context
   * @param preferences
   * @param hasFailed
   *          should be set to {@code true} if the previous submission has failed
   */
  public static void schedule(Context context, SharedPreferences preferences, boolean hasFailed)
  {
    // The same preferences flag that onHandleIntent sets to true after a run.
    final boolean installedApplicationsRetrieved = preferences.getBoolean("installedApplicationsRetrieved", false);
    if (installedApplicationsRetrieved == false || ApplicationInstallationService.getInstance().getInstalledApplications(true).size() < 1)
    {
      final Calendar newTime = computeNextSchedule(hasFailed);
      final String key = RetrieveInstalledApplicationsService.class.getSimpleName();
  
      long schedule = preferences.getLong(key, -1);
      // A stored future time is only moved earlier: with a pending run 30 minutes ahead, a failure
      // gives now plus 60 minutes and the 30-minute time stays, while a success gives now plus 1
      // second and replaces it.
      if (schedule != -1 && schedule > System.currentTimeMillis())
      {
        schedule = Math.min(schedule, newTime.getTimeInMillis());
      }
      else
      {
        schedule = newTime.getTimeInMillis();
      }
      final Intent serviceIntent = new Intent(context, RetrieveInstalledApplicationsService.class);
      // FLAG_CANCEL_CURRENT with request code 0 cancels any earlier PendingIntent for this
      // service, leaving one pending run.
      final PendingIntent pendingIntent = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
      ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, schedule, pendingIntent);
      if (log.isInfoEnabled())
      {
        log.info("Scheduled an applications submission at '" + new Date(schedule) + "'");
      }
      preferences.edit().putLong(key, schedule).commit();
    }
  }

  /**
   * Returns now plus 60 minutes after a failure, or now plus 1 second otherwise, so a first
   * submission follows almost at once.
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
      scheduled.add(Calendar.SECOND, 1);
    }
    return scheduled;
  }

  public RetrieveInstalledApplicationsService()
  {
  }

  public RetrieveInstalledApplicationsService(String name)
  {
    super(name);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // GET_UNINSTALLED_PACKAGES also lists packages that were removed while keeping their data.
    final List<PackageInfo> packageInfos = getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
    final Map<String, Integer> packageNameVersions = new HashMap<String, Integer>();
    final List<String> installedPackageNames = new ArrayList<String>();
    for (PackageInfo packageInfo : packageInfos)
    {
      final String packageName = packageInfo.packageName;
      if (log.isDebugEnabled())
      {
        log.debug("Found the application with package '" + packageName + "' v" + packageInfo.versionName);
      }
      // Only names kept by takeIntoAccount go into both the version map and the list; it keeps
      // every package.
      if (takeIntoAccount(packageName) == true)
      {
        installedPackageNames.add(packageName);
        packageNameVersions.put(packageName, packageInfo.versionCode);
      }
    }
    // A missing extra means the ratings are asked for.
    final boolean askForTheRatings = intent.getBooleanExtra(RETRIEVE_RATINGS, true);
    ApplicationInstallationService.getInstance().rememberInstalledApplications(packageNameVersions, askForTheRatings);
    KappsApplication.getNotifier().remember(this, KappsApplication.NotificationKind.InstalledApplications);
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    // Setting this flag stops schedule from setting further alarms while the installed list is
    // non-empty.
    preferences.edit().putBoolean("installedApplicationsRetrieved", true).commit();
    if (askForTheRatings == true)
    {
      RatingApplicationService.getInstance().addPackages(installedPackageNames);
      // RetrieveRatingService is started when there is at least one package or when application
      // IDs were passed in, even with no packages.
      if (installedPackageNames.size() >= 1 || intent.hasExtra("applicationIds") == true)
      {
        // We run the retrieval of the ratings
        final String[] packageNames = new String[installedPackageNames.size()];
        installedPackageNames.toArray(packageNames);
        final Intent retrieveRatingIntent = new Intent(this, RetrieveRatingService.class).putExtra("packageNames", packageNames);
        if (intent.hasExtra("applicationIds") == true)
        {
          // The application IDs from the incoming intent are forwarded unchanged.
          retrieveRatingIntent.putExtra("applicationIds", intent.getStringArrayExtra("applicationIds"));
        }
        startService(retrieveRatingIntent);
      }
      // The registration process is set with this class and RetrieveRatingService only when
      // ratings are asked for.
      KappsApplication.getRegistrationProcess().set(this, RetrieveInstalledApplicationsService.class, RetrieveRatingService.class);
    }
  }

  private boolean takeIntoAccount(String packageName)
  {
    // We take into account all the applications on the system
    return true;
  }

}
