package com.talvovel.kapps.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.brivotix.androidmarket.AndroidMarketService;
import com.brivotix.androidmarket.bo.ApplicationResult;
import com.talvovel.droid4me.app.SmartIntentService;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.kapps.AppOfTheXBanner;
import com.talvovel.kapps.KappsApplication;
import com.talvovel.kapps.R;
import com.talvovel.kapps.SettingsActivity;
import com.talvovel.kapps.bo.AccountApplication;
import com.talvovel.kapps.bo.AppOfTheX;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Prepares the notifier for app of the X.
 * <p>
 * When an app of the X is found, the notification is sent to the notification bar.
 * <p>
 * The service is scheduled again each time it has run.
 */
public class AppOfTheXNotificationService
    extends SmartIntentService
{

  /**
   * 16 * 3600 * 1000 = 57,600,000 ms after midnight, which is 16:00. This fits in an int.
   */
  private static final int DEFAULT_NOTIFICATION_SINCE_START_OF_DAY_IN_MILLISECONDS = 16 * 3600 * 1000;

  /**
   * Saves the time at which the app of the X notifications are to be delivered.
   * 
   * @param sharedPreferences
   *          the application's preferences that will be used to perform the persistence
   * @param appOfTheXIntervalInMilliseconds
   *          the time between 00:00 of the day at which the notifications will be made
   */
  public static void saveNotificationTime(SharedPreferences sharedPreferences, int appOfTheXIntervalInMilliseconds)
  {
    // Negative values are ignored, so the time saved earlier, or the default, stays in effect.
    if (appOfTheXIntervalInMilliseconds >= 0)
    {
      // We update the interval when it is correct
      sharedPreferences.edit().putInt("appOfTheXNotificationTime", appOfTheXIntervalInMilliseconds).commit();
    }
  }

  /**
   * Arms a wakeup alarm for the next run, unless the app of the X notification is disabled in the
   * settings. A stored time that is still in the future and earlier than the newly computed one
   * wins, so rescheduling never pushes a pending run later.
   */
  public static void schedule(Context context, SharedPreferences sharedPreferences, boolean failure)
  {
    final boolean enabled = SettingsActivity.getNotificationAppOfTheX(sharedPreferences);

    if (enabled == false)
    {
      if (log.isInfoEnabled())
      {
        log.info("The app of the X notification is disabled: nothing is scheduled");
      }
    }
    else
    {
      // The class simple name is the preference key for the last scheduled time. -1 means no time
      // is stored.
      final String key = AppOfTheXNotificationService.class.getSimpleName();
      final long existingTime = sharedPreferences.getLong(key, -1);

      final Calendar calendarSchedule = AppOfTheXNotificationService.computeNextSchedule(sharedPreferences, failure);

      final long time;
      // Only a stored time still in the future counts. Example: stored 10:00, computed 16:00, now
      // 09:00, so the alarm is set for 10:00.
      if (existingTime != -1 && existingTime > System.currentTimeMillis())
      {
        time = Math.min(existingTime, calendarSchedule.getTimeInMillis());
      }
      else
      {
        time = calendarSchedule.getTimeInMillis();
      }

      final Intent intent = new Intent(context, AppOfTheXNotificationService.class);
      // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this
      // service, so only one alarm is ever pending.
      final PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

      final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);

      if (log.isInfoEnabled())
      {
        log.info("Scheduled an app of the X retrieval at '" + new Date(time) + "'");
      }

      // Persisted so the next call can compare its computed time against it.
      sharedPreferences.edit().putLong(key, time).commit();
    }
  }

  /**
   * Computes the next schedule for the timed service.
   * <p>
   * Please note that this method can alter the quiet period, saved within the application's preferences.
   * 
   * @param sharedPreferences
   *          the preferences of the application
   * @return the calendar to which it is time to release the app of the X
   */
  private static Calendar computeNextSchedule(SharedPreferences sharedPreferences, boolean failure)
  {
    final long currentTime = new GregorianCalendar().getTimeInMillis();
    final Calendar notificationDate = new GregorianCalendar();

    // Today's local midnight. notificationTime is counted from this instant.
    final Calendar startOfTheDayDate = new GregorianCalendar();
    startOfTheDayDate.set(Calendar.HOUR_OF_DAY, 0);
    startOfTheDayDate.set(Calendar.MINUTE, 0);
    startOfTheDayDate.set(Calendar.SECOND, 0);
    startOfTheDayDate.set(Calendar.MILLISECOND, 0);

    final long startOfTheDay = startOfTheDayDate.getTimeInMillis();
    // Milliseconds since midnight, as written by saveNotificationTime. Defaults to 16:00.
    final int notificationTime = sharedPreferences.getInt("appOfTheXNotificationTime",
        AppOfTheXNotificationService.DEFAULT_NOTIFICATION_SINCE_START_OF_DAY_IN_MILLISECONDS);

    if (failure == true)
    {
      if (currentTime - startOfTheDay < notificationTime)
      {
        // We notify at the notification time of the current day
        notificationDate.setTimeInMillis(startOfTheDayDate.getTimeInMillis());
        notificationDate.add(Calendar.MILLISECOND, notificationTime);
      }
      else
      {
        // The notification should be delayed of twice the usual period, starting at the next notification time
        notificationDate.setTimeInMillis(startOfTheDayDate.getTimeInMillis());
        notificationDate.add(Calendar.MILLISECOND, notificationTime);
        notificationDate.add(Calendar.MILLISECOND, (int) ((currentTime - startOfTheDay - notificationTime) * 2));

        final Calendar quietPeriodStartDate = new GregorianCalendar();
        quietPeriodStartDate.setTimeInMillis(startOfTheDayDate.getTimeInMillis());

        SettingsActivity.setQuietPeriodEveningDate(sharedPreferences, quietPeriodStartDate);
        if (notificationDate.getTimeInMillis() > quietPeriodStartDate.getTimeInMillis())
        {
          // At this point we delay to the next day of the intended notification time
          notificationDate.setTimeInMillis(startOfTheDayDate.getTimeInMillis());
          notificationDate.add(Calendar.MILLISECOND, notificationTime);
          // We notify at the next day
          notificationDate.add(Calendar.DAY_OF_YEAR, 1);
        }
      }
    }
    else
    {
      // Let's check the exact time at which the app was launched
      notificationDate.setTimeInMillis(startOfTheDayDate.getTimeInMillis());
      notificationDate.add(Calendar.MILLISECOND, notificationTime);
      // Example with the default 16:00: at 15:00 this returns today 16:00, and at 17:00 it returns
      // tomorrow 16:00.
      if (currentTime - startOfTheDay >= notificationTime)
      {
        // We notify at the next day
        notificationDate.add(Calendar.DAY_OF_YEAR, 1);
      }
    }

    return notificationDate;
  }

  public AppOfTheXNotificationService()
  {
  }

  /**
   * Builds the service with the given name.
   * 
   * @param name
   *          the naming of the service
   */
  public AppOfTheXNotificationService(String name)
  {
    super(name);
  }

  /**
   * Runs only once the account is registered. It drops the candidates that are missing from the
   * market or already installed, then notifies the first one left. The finally block always
   * reschedules. failure is set only when fetching the lists throws CacheException.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    boolean failure = false;
    try
    {
      // Without a registered account nothing is fetched, but the finally block still reschedules
      // with failure false.
      if (KappsApplication.getEventHandler().hasHappened(this, KappsApplication.Event.AccountRegistered))
      {
        // We compute the list of potential apps of the X
        final List<AppOfTheX> applicationsOfTheX;
        final List<AccountApplication> accountApplications;
        try
        {
          applicationsOfTheX = KappsApplication.getKappsServices().getAppsOfTheX(false, KappsApplication.ACCOUNT_ID,
              KappsApplication.FRONT_ID);
          // We try to avoid recommending already installed apps, using the cached version
          accountApplications = KappsApplication.getKappsServices().getAccountApplications(true, KappsApplication.ACCOUNT_ID,
              KappsApplication.FRONT_ID);
        }
        catch (Values.CacheException exception)
        {
          // The return still runs the finally block, which reschedules with failure set.
          failure = true;
          return;
        }

        // The set removes duplicates, so each package is looked up on the market only once.
        final Set<String> allAskedPackageNames = new HashSet<String>();
        for (AppOfTheX appOfTheX : applicationsOfTheX)
        {
          allAskedPackageNames.add(appOfTheX.packageName);
        }

        // We check that we can find the suggested apps on the Market that are still available, to avoid to make the user looking for
        // an application that:
        // * has been removed from the Market
        // * has already been installed
        final Map<String, ApplicationResult> allApplicationResults = RetrieveContentService.retrieveAndroidMarketApplications(allAskedPackageNames);
        // Iterator.remove keeps the remaining order, so get(0) below is the first candidate in
        // service order. The returned list must support removal.
        for (Iterator<AppOfTheX> applicationIterator = applicationsOfTheX.iterator(); applicationIterator.hasNext();)
        {
          final AppOfTheX appOfTheX = applicationIterator.next();
          if (allApplicationResults.containsKey(appOfTheX.packageName) == false)
          {
            applicationIterator.remove();
            // continue prevents a second remove on the same element, which would throw
            // IllegalStateException.
            continue;
          }
          for (AccountApplication accountApplication : accountApplications)
          {
            if (accountApplication.packageName.equals(appOfTheX.packageName) == true)
            {
              applicationIterator.remove();
              // break for the same reason: an element may be removed only once.
              break;
            }
          }
        }
        // With no candidate left, no notification is posted and only the reschedule happens.
        if (applicationsOfTheX.size() >= 1)
        {
          // We pick the top app of the X and redirect to the corresponding market page
          final AppOfTheX appOfTheX = applicationsOfTheX.get(0);
          // The key is present, because entries without a market result were removed above.
          final ApplicationResult applicationResult = allApplicationResults.get(appOfTheX.packageName);

          final String statusBarTitle = getString(R.string.AppOfTheX_notification_statusBar_title);

          final RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.app_of_the_x_notification);

          final int width = getResources().getDimensionPixelSize(R.dimen.appOfTheXTextWidth);
          final int height = getResources().getDimensionPixelSize(R.dimen.appOfTheXTextHeight);

          // The app_of_the_x layout is drawn offscreen into a bitmap, since RemoteViews cannot
          // host an inflated view. The bitmap is then scaled to the notification's right icon
          // size.
          final Bitmap xBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
          final Canvas canvas = new Canvas(xBitmap);
          final View rootView = LayoutInflater.from(this).inflate(R.layout.app_of_the_x, null);
          final TextView xLabelTextView = (TextView) rootView.findViewById(R.id.appOfTheXLabel);
          xLabelTextView.setText(R.string.XDay);
          AppOfTheXBanner.computeXOffset(xLabelTextView, R.string.XDay);
          // The view must be measured and laid out before draw, or it has no size and draws
          // nothing.
          rootView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
              View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
          rootView.layout(0, 0, width, height);
          rootView.draw(canvas);
          final Bitmap scaledXBitmap = Bitmap.createScaledBitmap(xBitmap,
              getResources().getDimensionPixelSize(R.dimen.appOfTheXNotificationRightIconWidth),
              getResources().getDimensionPixelSize(R.dimen.appOfTheXNotificationRightIconHeight), false);
          remoteView.setImageViewBitmap(R.id.appOfTheX, scaledXBitmap);

          remoteView.setTextViewText(R.id.title, applicationResult.applicationName);
          remoteView.setTextViewText(R.id.category, applicationResult.applicationCategory);
          remoteView.setTextViewText(R.id.advertiser, getString(R.string.appOfTheXBanner_advertiser, appOfTheX.advertiser));

          // Then, we download the corresponding icon
          final List<String> applicationIds = new ArrayList<String>();
          applicationIds.add(applicationResult.applicationId);
          // If the icon download fails, the default thumbnail is shown and the notification is
          // still posted.
          try
          {
            final Map<String, byte[]> content = KappsApplication.getAndroidMarketProtocolService().getApplicationIcons(applicationIds);
            remoteView.setImageViewBitmap(
                R.id.icon,
                BitmapFactory.decodeByteArray(content.get(applicationResult.applicationId), 0, content
                    .get(applicationResult.applicationId).length));
          }
          catch (AndroidMarketService.MarketException exception)
          {
            if (log.isWarnEnabled())
            {
              log.warn("Cannot download the icon of the application with package '" + applicationResult.applicationPackageName
                  + "' and id '" + applicationResult.applicationId + "'", exception);
            }
            remoteView.setImageViewResource(R.id.icon, R.drawable.ic_vm_thumbnail_big);
          }

          final String[] applicationPackageNames = new String[allAskedPackageNames.size()];
          allAskedPackageNames.toArray(applicationPackageNames);

          final Intent pendingIntent = new Intent(this, AppOfTheXClickedNotificationService.class).putExtra(
              AppOfTheXClickedNotificationService.APP_OF_THE_X, appOfTheX);

          final Notification notification = new Notification(R.drawable.ic_stat_notification, statusBarTitle, System.currentTimeMillis());
          // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of an existing
          // PendingIntent, so a tap always handles the latest app of the X.
          final PendingIntent contentIntent = PendingIntent.getService(this, 0, pendingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
          notification.contentIntent = contentIntent;
          notification.contentView = remoteView;
          notification.icon = R.drawable.ic_stat_notification;
          // FLAG_AUTO_CANCEL removes the notification once it is tapped.
          notification.flags = Notification.FLAG_AUTO_CANCEL;

          final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
          // The id is a fixed resource id, so a new notification replaces the previous one instead
          // of stacking.
          notificationManager.notify(R.string.AppOfTheX_notification_statusBar_title, notification);
        }
      }
    }
    finally
    {
      // If a problem occurs, screw it! We're gonna reschedule even in case of a failure
      AppOfTheXNotificationService.schedule(this, PreferenceManager.getDefaultSharedPreferences(this), failure);
    }
  }

}
