/*
 * Sends what is waiting to the server as a background intent service, but only once an account id
 * is set. Pending ratings are declared first and cleared only after that call returns.
 * Installation events are then sent and cleared, and the registration process is marked over only
 * when every call has succeeded. A call failure leaves the stored data as they are and schedules
 * this same service again through an alarm.
 */
package com.talvovel.kapps.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.talvovel.droid4me.app.SmartIntentService;
import com.talvovel.droid4me.ws.WebServiceCaller;
import com.talvovel.kapps.KappsApplication;

import java.util.List;

import ws.ApplicationInstallationService;
import ws.RatingApplicationService;

/**
 * Declares to the Kapps server the applications and ratings collected by the {@link RetrieveRatingService}, then the installation events, and
 * ends the registration process.
 * <p>
 * Nothing is sent until an account is registered; after a failure, the service runs again one hour later.
 */
public final class SendRatingService
    extends SmartIntentService
{

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Without an account nothing is sent or cleared, and nothing here reschedules the service, so
    // another start must come from elsewhere.
    if (KappsApplication.ACCOUNT_ID == null)
    {
      return;
    }
    try
    {
      final List<RatingApplicationService.ApplicationRating> ratings = RatingApplicationService.getInstance().getRatingApplicationsToSend();
      if (ratings.size() >= 1)
      {
        // The shared state is left as it is: the user chooses what to share afterwards
        KappsApplication.getKappsServices().declareAccountApplications(KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID, ratings, false, false, null);
        // Clearing comes after the declaration, so a call that throws keeps the ratings for the
        // next run.
        RatingApplicationService.getInstance().clearRatingApplicationsToSend();
        KappsApplication.getNotifier().rememberAndBroadcast(this, KappsApplication.NotificationKind.AccountApplications);
      }
      ApplicationInstallationService.getInstance().sendInstallationEvents(KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID);
      ApplicationInstallationService.getInstance().clearInstallationEvents();
      // Reached only when both sends returned, since each of them can throw before this line.
      KappsApplication.getRegistrationProcess().setOver(this);
    }
    catch (WebServiceCaller.CallException exception)
    {
      // The retry fires 60 × 60 × 1000 = 3,600,000 ms from now and wakes the device;
      // FLAG_CANCEL_CURRENT replaces any earlier pending retry, so only one stays scheduled.
      if (log.isWarnEnabled())
      {
        log.warn("Could not send the ratings and the installation events: retrying in one hour", exception);
      }
      ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60 * 60 * 1000,
          PendingIntent.getService(this, 0, new Intent(this, SendRatingService.class), PendingIntent.FLAG_CANCEL_CURRENT));
    }
  }

}
