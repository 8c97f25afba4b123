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
import com.talvovel.droid4me.app.SmartIntentService;
import com.talvovel.droid4me.ws.WebServiceCaller;
import com.talvovel.kapps.KappsApplication;
import com.talvovel.kapps.R;
import com.talvovel.kapps.SettingsActivity;
import com.talvovel.kapps.ShareAppsActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A service class which reminds the owner of the phone that he may share the applications installed on his phone.
 * <p>
 * The service can be disabled from the preferences of the application.
 * <p>
 * The service is scheduled again each time it has run.
 */
public class AskApplicationsToShareService
    extends SmartIntentService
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
    // -1 means the reminder is disabled in the preferences.
    final int intervalInSeconds = SettingsActivity.getNotificationToShareIntervalInSeconds(sharedPreferences);

    if (intervalInSeconds == -1)
    {
      if (log.isInfoEnabled())
      {
        log.info("The notification for the applications so share have been disabled: nothing is scheduled");
      }
    }
    else
    {
      // The next run is now plus the configured interval, or now plus 60 minutes after a failure.
      // It is then moved out of the quiet period.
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

      // Runs before the comparison with the stored time, so the stored time is compared with the
      // already adjusted calendar.
      SettingsActivity.ensureCalendarNotDuringQuietPeriod(sharedPreferences, calendarSchedule);

      // Each service class has its own key, so its scheduled time is tracked separately.
      final String key = AskApplicationsToShareService.class.getSimpleName();
      final long existingTime = sharedPreferences.getLong(key, -1);

      final long time;
      // A still pending earlier alarm is kept. Example: stored 10:00, computed 11:00, so the alarm
      // stays at 10:00.
      if (existingTime != -1 && existingTime > System.currentTimeMillis())
      {
        time = Math.min(existingTime, calendarSchedule.getTimeInMillis());
      }
      else
      {
        time = calendarSchedule.getTimeInMillis();
      }

      final Intent intent = new Intent(context, AskApplicationsToShareService.class);
      // FLAG_CANCEL_CURRENT on request code 0 replaces this service's previous alarm.
      final PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

      final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);

      if (log.isInfoEnabled())
      {
        log.info("Scheduled an applications to share retrieval at '" + new Date(time) + "'");
      }

      sharedPreferences.edit().putLong(key, time).commit();
    }
  }

  /**
   * Mandatory by Android to rebuild or reinstantiate the service.
   */
  public AskApplicationsToShareService()
  {
  }

  /**
   * Builds the service with the given name.
   * 
   * @param name
   *          the naming of the service
   */
  public AskApplicationsToShareService(String name)
  {
    super(name);
  }

  /**
   * Only CallException marks the run as failed, which brings the next run 60 minutes ahead.
   * Without a registered account, it just reschedules normally.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    boolean failure = false;
    if (KappsApplication.getEventHandler().hasHappened(this, KappsApplication.Event.AccountRegistered))
    {
      try
      {
        // We compute the list of applications to share
        final List<String> foundApplications = new ArrayList<String>(KappsApplication.getKappsServices().getAccountApplicationsToShare(
            false, KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID, -1));

        // We check that we can find them on the market, in order to avoid to propose to share already deleted packages
        final Map<String, ApplicationResult> allApplicationResults = RetrieveContentService
            .retrieveAndroidMarketApplications(new HashSet<String>(foundApplications));
        // Iterator.remove drops packages the market no longer knows, without a
        // ConcurrentModificationException.
        for (Iterator<String> applicationIterator = foundApplications.iterator(); applicationIterator.hasNext();)
        {
          final String applicationPackageName = applicationIterator.next();
          if (allApplicationResults.containsKey(applicationPackageName) == false)
          {
            applicationIterator.remove();
          }
        }

        // With nothing to share, no notification is posted.
        if (foundApplications.size() >= 1)
        {
          final String statusBarNotificationTitle = this.getString(R.string.AskApplicationsToShare_notification_statusBar_title);
          final String notificationTitle = this.getString(R.string.AskApplicationsToShare_notification_title);
          final String contentText = this.getString(R.string.AskApplicationsToShare_notification_text, foundApplications.size());

          final String[] applicationPackageNames = new String[foundApplications.size()];
          foundApplications.toArray(applicationPackageNames);

          final Intent pendingIntent = new Intent(this, ShareAppsActivity.class).putExtra("packageNames", applicationPackageNames);
          // A unique data URI makes this Intent differ from earlier ones, so a new PendingIntent
          // is created rather than reusing the earlier one.
          pendingIntent.setData(Uri.parse(Long.toString(System.currentTimeMillis())));
          // Needed to start an activity from a service context.
          pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

          // Now, we warn the user through a notification into the dashboard
          final Notification notification = new Notification(R.drawable.ic_stat_notification_share_apps, statusBarNotificationTitle,
              System.currentTimeMillis());
          final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, pendingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
          notification.contentIntent = contentIntent;
          notification.extras.putCharSequence(Notification.EXTRA_TITLE, notificationTitle);
          notification.extras.putCharSequence(Notification.EXTRA_TEXT, contentText);
          notification.icon = R.drawable.ic_stat_notification_share_apps;
          // FLAG_INSISTENT repeats the sound until the notification is cancelled or the
          // notification panel is opened.
          notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT | Notification.FLAG_SHOW_LIGHTS;
          // The LED of the mobile should blink blueish
          notification.ledARGB = Color.BLUE;
          // 400 ms on, 2000 ms off.
          notification.ledOnMS = 400;
          notification.ledOffMS = 2000;

          final NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
          // The fixed id replaces the previous share reminder instead of adding another one.
          notificationManager.notify(R.string.AskApplicationsToShare_notification_statusBar_title, notification);
        }
      }
      catch (WebServiceCaller.CallException exception)
      {
        failure = true;
      }
    }
    // If a problem occurs, screw it! We'll reschedule even in case of a failure
    AskApplicationsToShareService.schedule(this, PreferenceManager.getDefaultSharedPreferences(this), failure);
  }
}
