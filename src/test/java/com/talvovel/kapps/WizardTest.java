/*
 * Checks the registration process through Robolectric's shadow application: each set call records
 * a move from one service to the next, resume starts the service the recorded step points at, and
 * setOver counts only once the sending step is recorded. The retry test reaches the sending step
 * with a device the server does not know, so the sending is refused, then finds the alarm that
 * retries it and fires it by hand. The last test cancels the first-run wizard and expects a
 * sign-out.
 */
package com.talvovel.kapps;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;

import com.brivotix.androidmarket.bo.ApplicationComments;
import com.talvovel.kapps.bo.Account;
import com.talvovel.kapps.bo.AccountApplication;
import com.talvovel.kapps.bo.Contact;
import com.talvovel.kapps.service.RetrieveInstalledApplicationsService;
import com.talvovel.kapps.service.RetrieveRatingService;
import com.talvovel.kapps.service.SendRatingService;

import ws.RatingApplicationService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The registration process that the first-run wizard waits for: its steps, a refused sending and its retry, and the
 * wizard's cancel.
 */
@RunWith(KappsTestRunner.class)
public final class WizardTest
{

  @Test
  public void theRegistrationStepsMoveOnlyInTheirOrder()
      throws Exception
  {
    final Application application = Phone.prepare();
    final KappsApplication.RegistrationProcess process = KappsApplication.getRegistrationProcess();
    // Nothing is recorded: only the installed applications' retrieval starts the process
    process.set(application, RetrieveRatingService.class, SendRatingService.class);
    assertEquals(RetrieveInstalledApplicationsService.class.getName(), resumed(application));
    process.set(application, RetrieveInstalledApplicationsService.class, RetrieveRatingService.class);
    // Recording the same move twice is accepted and still leaves the process at the rating
    // retrieval.
    process.set(application, RetrieveInstalledApplicationsService.class, RetrieveRatingService.class);
    assertEquals(RetrieveRatingService.class.getName(), resumed(application));
    // The sending cannot end the process before the ratings were retrieved
    process.setOver(application);
    assertFalse(process.isOver(application));
    process.set(application, RetrieveRatingService.class, SendRatingService.class);
    assertEquals(SendRatingService.class.getName(), resumed(application));
    process.setOver(application);
    assertTrue(process.isOver(application));
    // Resume is called directly here, because resumed would fail on the null that an ended process
    // leaves.
    process.resume(application);
    assertNull(shadowOf(application).getNextStartedService());
  }

  @Test
  public void aRefusedSendingIsRetriedAnHourLaterThenEndsTheRegistration()
      throws Exception
  {
    final Application application = Phone.prepare();
    final String nickName = Accounts.newNickName("unsent");
    final String email = nickName + "@mail.example";
    // The account is remembered on a device that it does not know yet
    final Account account = KappsApplication.getKappsServices().createAccount(null, nickName, email, "first-device");
    KappsApplication.rememberAccount(application, Contact.Status.Private, account.accountId, nickName, email);
    KappsApplication.getRegistrationProcess().set(application, RetrieveInstalledApplicationsService.class, RetrieveRatingService.class);
    // The two moves put the process at the sending step, as if both retrievals had run.
    KappsApplication.getRegistrationProcess().set(application, RetrieveRatingService.class, SendRatingService.class);
    RatingApplicationService.getInstance().addRatingApplicationsToSend(Arrays.asList(new RatingApplicationService.ApplicationRating(
        "com.example.skytrail", new ApplicationComments.Comment(null, System.currentTimeMillis(), nickName, 4, null))));
    // Taken before the service starts, so the expected trigger time is about now plus 3,600,000
    // ms.
    final long now = System.currentTimeMillis();
    application.startService(new Intent(application, SendRatingService.class));
    AccountJobs.runServices(10000);
    assertFalse(KappsApplication.getRegistrationProcess().isOver(application));
    // The refused rating stays queued for the retry.
    assertEquals(1, RatingApplicationService.getInstance().getRatingApplicationsToSend().size());
    final ShadowAlarmManager.ScheduledAlarm retry = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    assertEquals(SendRatingService.class.getName(), shadowOf(retry.operation).getSavedIntent().getComponent().getClassName());
    // Allows one minute either way: with now at 0, any trigger strictly between 3,540,000 and
    // 3,660,000 ms passes.
    assertTrue(Math.abs(retry.triggerAtTime - now - 3600000L) < 60000L);
    // Once the device is registered, the retry sends the rating and ends the process
    KappsApplication.getKappsServices().registerDevice(KappsApplication.FRONT_ID, nickName, email);
    // Robolectric's alarm manager only records alarms, so the retry's PendingIntent is sent by
    // hand.
    retry.operation.send();
    AccountJobs.runServices(10000);
    assertTrue(KappsApplication.getRegistrationProcess().isOver(application));
    // The account's applications are asked for with false and the FRONT_ID device, and the first
    // entry must be the sent rating.
    final AccountApplication sent = KappsApplication.getKappsServices().getAccountApplications(false, account.accountId, KappsApplication.FRONT_ID).get(0);
    assertEquals("com.example.skytrail", sent.packageName);
    assertEquals(4, sent.rating);
  }

  @Test
  public void cancellingTheWizardSignsOut()
      throws Exception
  {
    Accounts.signUp(Accounts.newNickName("hesitant"));
    KappsApplication.getEventHandler().forget(Phone.prepare(), KappsApplication.Event.WizardRun);
    final ShareAppsActivity wizard = (ShareAppsActivity) AccountJobs.launch(ShareAppsActivity.class);
    AccountJobs.runServices(20000);
    // The cancel item is picked by the platform's own cancel label.
    Network.menu(wizard, wizard.getString(android.R.string.cancel));
    assertTrue(wizard.isFinishing());
    // Signing out leaves no account id, and the next screen reached must be LoginActivity.
    assertNull(KappsApplication.ACCOUNT_ID);
    AccountJobs.reach(Screens.next(1000), LoginActivity.class);
  }

  /**
   * @return the class of the service that resuming the process starts
   */
  private static String resumed(Application application)
  {
    KappsApplication.getRegistrationProcess().resume(application);
    // getNextStartedService takes the oldest recorded start off the shadow's list; if none was
    // recorded it gives null and getComponent throws.
    return shadowOf(application).getNextStartedService().getComponent().getClassName();
  }

}
