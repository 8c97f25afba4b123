package com.talvovel.kapps.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.brivotix.androidmarket.bo.ApplicationResult;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.kapps.KappsApplication;
import com.talvovel.kapps.R;
import com.talvovel.kapps.SettingsActivity;
import com.talvovel.kapps.TryAppsActivity;
import com.talvovel.kapps.bo.ApplicationRatingGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A service class which asks the owner of the phone to try some other apps.
 * <p>
 * The service can be disabled from the preferences of the application.
 * <p>
 * The service is scheduled again each time it has run.
 */
public final class AskApplicationsToTryService
    extends AskApplicationsToShareService
{

  /**
   * Schedules the execution of this service within the passed context.
   * 
   * @param context
   *          the context
   * @param sharedPreferences
   *          the preferences of the application
   * @param failure
   *          set to <code>true</code> if the service could not perform some actions (because of a network error for instance)
   */
  public static void schedule(Context context, SharedPreferences sharedPreferences, boolean failure)
  {
    // -1 means the reminder is disabled. Because this static method hides the parent's, the two
    // reminders are scheduled independently.
    final int intervalInSeconds = SettingsActivity.getNotificationToTryIntervalInSeconds(sharedPreferences);

    if (intervalInSeconds == -1)
    {
      if (log.isInfoEnabled())
      {
        log.info("The notification for the applications so try have been disabled: nothing is scheduled");
      }
    }
    else
    {
      final Calendar calendarSchedule = new GregorianCalendar();
      if (failure == true)
      {
        final int failureIntervalInMinutes = 60;
        calendarSchedule.add(Calendar.MINUTE, failureIntervalInMinutes);
      }
      else
      {
        calendarSchedule.add(Calendar.SECOND, intervalInSeconds);
      }

      SettingsActivity.ensureCalendarNotDuringQuietPeriod(sharedPreferences, calendarSchedule);

      // This key differs from the one used by AskApplicationsToShareService, so the two services
      // keep separate stored times.
      final String key = AskApplicationsToTryService.class.getSimpleName();
      final long existingTime = sharedPreferences.getLong(key, -1);

      final long time;
      // A pending earlier alarm wins. Example: stored 08:00, computed 09:30, so the alarm stays at
      // 08:00.
      if (existingTime != -1 && existingTime > System.currentTimeMillis())
      {
        time = Math.min(existingTime, calendarSchedule.getTimeInMillis());
      }
      else
      {
        time = calendarSchedule.getTimeInMillis();
      }

      final Intent intent = new Intent(context, AskApplicationsToTryService.class);
      // The Intent targets this class, so this PendingIntent does not collide with the one of the
      // parent service.
      final PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

      final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);

      if (log.isInfoEnabled())
      {
        log.info("Scheduled an applications to try retrieval at '" + new Date(time) + "'");
      }

      sharedPreferences.edit().putLong(key, time).commit();
    }
  }

  /**
   * Mandatory by Android to rebuild or reinstantiate the service.
   */
  public AskApplicationsToTryService()
  {
  }

  /**
   * Builds the service with the given name.
   * 
   * @param name
   *          the naming of the service
   */
  public AskApplicationsToTryService(String name)
  {
    super(name);
  }

  /**
   * Replaces the parent's handling completely, and reschedules through this class's schedule.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    boolean failure = false;
    if (KappsApplication.getEventHandler().hasHappened(this, KappsApplication.Event.AccountRegistered))
    {
      try
      {
        // We compute the list of applications to try
        // We may use a cached result
        final ArrayList<ApplicationRatingGroup> applicationRatingGroups = new ArrayList<ApplicationRatingGroup>(KappsApplication
            .getKappsServices().getAccountApplicationsToTry(
                !KappsApplication.getNotifier().get(this, KappsApplication.NotificationKind.ApplicationsToTry),
                KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID, -1));
        // The cache is bypassed only while the notifier holds the ApplicationsToTry flag.
        // Discarding the flag after a successful fetch lets later runs use the cache. If the fetch
        // throws, the flag stays set.
        KappsApplication.getNotifier().discard(this, KappsApplication.NotificationKind.ApplicationsToTry);

        // The set removes duplicate package names before the market lookup.
        final Set<String> packageNames = new HashSet<String>();
        for (ApplicationRatingGroup applicationRatingGroup : applicationRatingGroups)
        {
          packageNames.add(applicationRatingGroup.packageName);
        }
        // We check that we can find them on the market, in order to avoid to propose to try already deleted packages
        final Map<String, ApplicationResult> allApplicationResults = RetrieveContentService
            .retrieveAndroidMarketApplications(new HashSet<String>(packageNames));
        // Iterator.remove drops groups whose package is missing from the market, keeping the rest
        // in order.
        for (Iterator<ApplicationRatingGroup> applicationIterator = applicationRatingGroups.iterator(); applicationIterator.hasNext();)
        {
          final ApplicationRatingGroup applicationRatingGroup = applicationIterator.next();
          if (allApplicationResults.containsKey(applicationRatingGroup.packageName) == false)
          {
            applicationIterator.remove();
          }
        }

        // With nothing left to try, no notification is posted.
        if (applicationRatingGroups.size() >= 1)
        {
          final String statusBarNotificationTitle = this.getString(R.string.AskApplicationsToTry_notification_statusBar_title);
          final String notificationTitle = this.getString(R.string.AskApplicationsToTry_notification_title);
          final String contentText = this.getString(R.string.AskApplicationsToTry_notification_text, applicationRatingGroups.size());

          // The ArrayList goes in as a Serializable extra, so ApplicationRatingGroup must be
          // serializable.
          final Intent pendingIntent = new Intent(this, TryAppsActivity.class).putExtra("applicationRatingGroups", applicationRatingGroups);
          // A unique data URI keeps each PendingIntent distinct from earlier ones.
          pendingIntent.setData(Uri.parse(Long.toString(System.currentTimeMillis())));
          pendingIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

          // Now, we warn the user through a notification into the dashboard
          final Notification notification = new Notification(R.drawable.ic_stat_notification_try_apps, statusBarNotificationTitle,
              System.currentTimeMillis());
          final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, pendingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
          notification.contentIntent = contentIntent;
          notification.extras.putCharSequence(Notification.EXTRA_TITLE, notificationTitle);
          notification.extras.putCharSequence(Notification.EXTRA_TEXT, contentText);
          notification.icon = R.drawable.ic_stat_notification_try_apps;
          notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT | Notification.FLAG_SHOW_LIGHTS;
          // The LED of the mobile should blink greenish
          notification.ledARGB = Color.GREEN;
          // 800 ms on, 650 ms off.
          notification.ledOnMS = 800;
          notification.ledOffMS = 650;

          final NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
          // The fixed id replaces the previous try reminder.
          notificationManager.notify(R.string.AskApplicationsToTry_notification_statusBar_title, notification);
        }
      }
      catch (Values.CacheException exception)
      {
        // Makes schedule retry 60 minutes from now instead of waiting for the configured interval.
        failure = true;
      }
    }
    // If a problem occurs, screw it! We'll reschedule even in case of a failure
    AskApplicationsToTryService.schedule(this, PreferenceManager.getDefaultSharedPreferences(this), failure);
  }
}
