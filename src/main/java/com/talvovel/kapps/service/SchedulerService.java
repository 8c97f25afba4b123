/*
 * Arms the periodic schedules of six services, all reading the same default shared preferences.
 * Each schedule call receives the context, the preferences and false, and the calls pass nothing
 * to one another, so their order does not matter.
 */
package com.talvovel.kapps.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Arms the schedules of the services which run periodically: at the application start, and after a boot, which loses the alarms.
 * <p>
 * Each service keeps a pending schedule which comes earlier, so that calling it several times is harmless.
 */
public final class SchedulerService
{

  /**
   * An eagerly created singleton; the class keeps no state, so the instance only groups the calls.
   */
  private static final SchedulerService instance = new SchedulerService();

  public static SchedulerService getInstance()
  {
    return SchedulerService.instance;
  }

  private SchedulerService()
  {
  }

  public void initialize(Context context)
  {
    // The preferences are fetched once and shared by all six calls.
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    RetrieveInstalledApplicationsService.schedule(context, preferences, false);
    RetrieveRatingService.schedule(context, preferences, false);
    RetrieveContentService.schedule(context, preferences, false);
    AppOfTheXNotificationService.schedule(context, preferences, false);
    AskApplicationsToShareService.schedule(context, preferences, false);
    AskApplicationsToTryService.schedule(context, preferences, false);
  }

}
