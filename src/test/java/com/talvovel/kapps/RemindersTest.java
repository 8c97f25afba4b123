/*
 * Covers the reminders to try and to share applications, and the app of the X notification. setUp
 * signs me up and adds a private friend who rated tidynotes 5 and metromap 4. It declares skytrail
 * and pocketchess of mine at 0, then starts the home screen. Tests fire an alarm service through
 * Network.fire, read its notification from the NotificationManager shadow by title id, and open
 * the notification's saved intent. They then drive the screen through Screens and Network and
 * check the backend through KappsServices or StandIns.kapps.
 */
package com.talvovel.kapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.brivotix.androidmarket.bo.ApplicationResult;
import com.talvovel.droid4me.app.SmartSplashScreenActivity;
import com.talvovel.kapps.bo.Account;
import com.talvovel.kapps.bo.AccountApplication;
import com.talvovel.kapps.bo.AppOfTheX;
import com.talvovel.kapps.bo.ApplicationRatingGroup;
import com.talvovel.kapps.bo.Contact;
import com.talvovel.kapps.service.AppOfTheXClickedNotificationService;
import com.talvovel.kapps.service.AppOfTheXNotificationService;
import com.talvovel.kapps.service.AskApplicationsToShareService;
import com.talvovel.kapps.service.AskApplicationsToTryService;
import com.talvovel.kapps.service.ShareRatingsService;
import com.talvovel.kapps.stub.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The applications that contacts recommend, the reminders to try and to share, and the app of the X notification, as
 * the program's alarms bring them.
 */
@RunWith(KappsTestRunner.class)
public final class RemindersTest
{

  /**
   * Both fields are set again by setUp before each test, on a freshly signed-up account.
   */
  private Account me;

  private Activity home;

  @Before
  public void setUp()
      throws Exception
  {
    // Marking the splash screen uninitialized lets the home start of each test run its start-up
    // again.
    SmartSplashScreenActivity.markAsUnitialized(KappsSplashScreenActivity.class);
    me = Accounts.signUp(Accounts.newNickName("me"));
    final Account friend = Network.member(me.nickName, Contact.Status.Private);
    Network.rate(friend, "com.example.tidynotes", 5, null);
    Network.rate(friend, "com.example.metromap", 4, null);
    // A rating of 0 declares the application without rating it, which keeps it a candidate for
    // sharing.
    Network.rate(me, "com.example.skytrail", 0, null);
    Network.rate(me, "com.example.pocketchess", 0, null);
    home = Accounts.start();
  }

  @Test
  public void theAppsToTryInstallTheSelectedAndStopAskingAboutOthers()
      throws Exception
  {
    home.findViewById(R.id.tryApps).performClick();
    final Activity tryApps = Screens.open(Screens.next(500));
    Screens.settle(2000);
    final List<String> rows = Network.rows(tryApps);
    // The friend's two applications give four rows, and Tidy Notes shows as the second row, with
    // its contact count.
    assertEquals(rows.toString(), 4, rows.size());
    assertTrue(rows.get(1), rows.get(1).startsWith("Tidy Notes") && rows.get(1).contains("1 contacts have it"));

    // Tidy Notes is ticked and Metro Map asked never to come back, then button2 sends the
    // selection on.
    Network.row(Network.listView(tryApps), Network.position(tryApps, "Tidy Notes")).findViewById(R.id.check).performClick();
    Network.row(Network.listView(tryApps), Network.position(tryApps, "Metro Map Pro")).findViewById(R.id.stopAsking).performClick();
    tryApps.findViewById(R.id.button2).performClick();
    final Intent install = Screens.next(500);
    @SuppressWarnings("unchecked")
    final List<ApplicationResult> applications = (List<ApplicationResult>) install.getSerializableExtra("applicationResults");
    // Only the ticked application travels to the install screen.
    assertEquals(1, applications.size());
    assertEquals("com.example.tidynotes", applications.get(0).applicationPackageName);
    final Activity sharing = Screens.open(install);
    // The install screen opens the Market page of each application in turn, this one first.
    final Intent market = Screens.next(2000);
    assertEquals("market://details?id=com.example.tidynotes", market.getDataString());
    // Once ShareRatingsService has run, Metro Map is no longer among my applications to try.
    Network.runStarted(ShareRatingsService.class);
    for (ApplicationRatingGroup group : KappsApplication.getKappsServices().getAccountApplicationsToTry(false, me.accountId, KappsApplication.FRONT_ID, -1))
    {
      assertFalse(group.packageName.equals("com.example.metromap"));
    }
    // Back from the Market: the batch is over
    shadowOf(sharing).receiveResult(market, Activity.RESULT_CANCELED, null);
    Screens.settle(1000);
    assertTrue(sharing.isFinishing());
  }

  @Test
  public void theReminderToTryOpensTheRecommendedApps()
      throws Exception
  {
    Network.fire(AskApplicationsToTryService.class);
    final Notification notification = notification(R.string.AskApplicationsToTry_notification_statusBar_title);
    // The count in the text comes from the two applications that the friend rated.
    assertEquals("2 applications recommended by your contacts", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    final Activity tryApps = Screens.open(shadowOf(notification.contentIntent).getSavedIntent());
    assertEquals(TryAppsActivity.class, tryApps.getClass());
    Screens.settle(2000);
    assertEquals(4, Network.rows(tryApps).size());
    // All of them selected at first
    tryApps.findViewById(R.id.button2).performClick();
    // Both applications go on, since nothing was unticked.
    assertEquals(2, ((List<?>) Screens.next(500).getSerializableExtra("applicationResults")).size());
  }

  @Test
  public void theReminderToShareRatesTheChosenAppsAndForgetsTheOnesNotToAskAbout()
      throws Exception
  {
    Network.fire(AskApplicationsToShareService.class);
    final Notification notification = notification(R.string.AskApplicationsToShare_notification_statusBar_title);
    final Activity shareApps = Screens.open(shadowOf(notification.contentIntent).getSavedIntent());
    assertEquals(ShareAppsActivity.class, shareApps.getClass());
    Screens.settle(2000);
    // Three rows for the two applications declared at 0 in setUp.
    assertEquals(3, Network.rows(shareApps).size());

    // Asked on a row that is not ticked
    Network.row(Network.listView(shareApps), Network.position(shareApps, "Pocket Chess")).findViewById(R.id.stopAsking).performClick();
    // A settle of 0 still idles the main looper once, so the button's new label is shown.
    Screens.settle(0);
    // Not to be asked about is not to be shared
    assertEquals(shareApps.getString(R.string.skip), ((TextView) shareApps.findViewById(R.id.button2)).getText().toString());
    // Ticking Sky Trail turns the button from skip to share.
    Network.click(shareApps, "Sky Trail");
    Screens.settle(0);
    assertEquals(shareApps.getString(R.string.share), ((TextView) shareApps.findViewById(R.id.button2)).getText().toString());
    shareApps.findViewById(R.id.button2).performClick();
    final Intent rate = Screens.next(500);
    assertEquals(1, rate.getIntExtra("action", -1));
    Screens.open(rate);
    Screens.settle(500);
    final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ((android.widget.RatingBar) dialog.findViewById(R.id.rating)).setRating(4);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Screens.settle(1500);
    Network.runStarted(ShareRatingsService.class);
    final StringBuilder applications = new StringBuilder();
    for (AccountApplication application : KappsApplication.getKappsServices().getAccountApplications(false, me.accountId, KappsApplication.FRONT_ID))
    {
      // Each application is written as package:rating, followed by " shared " when shared and " "
      // when not.
      applications.append(application.packageName).append(':').append(application.rating).append(application.shared ? " shared " : " ");
    }
    // Only Sky Trail is listed: Pocket Chess, asked not to come back, is gone from my
    // applications.
    assertEquals("com.example.skytrail:4 shared ", applications.toString());
    Network.fire(AskApplicationsToShareService.class);
    final Activity again = Screens.open(shadowOf(notification(R.string.AskApplicationsToShare_notification_statusBar_title).contentIntent).getSavedIntent());
    Screens.settle(2000);
    // Firing the reminder again no longer offers Pocket Chess.
    assertFalse(Network.rows(again).toString(), Network.rows(again).toString().contains("Pocket Chess"));
  }

  @Test
  public void theAppOfTheXNotificationOpensItsMarketPageAndCountsTheClick()
      throws Exception
  {
    Network.fire(AppOfTheXNotificationService.class);
    final Intent clicked = shadowOf(notification(R.string.AppOfTheX_notification_statusBar_title).contentIntent).getSavedIntent();
    final AppOfTheX appOfTheX = (AppOfTheX) clicked.getSerializableExtra("appOfTheX");
    // The count before handling sets the baseline, so the check holds whatever clicks earlier
    // tests left.
    final int clicks = StandIns.kapps.getClickCount(appOfTheX.id);
    // Handling the notification's saved intent both opens the Market page and adds one click on
    // the backend.
    Robolectric.buildIntentService(AppOfTheXClickedNotificationService.class, clicked).create().handleIntent();
    assertEquals("market://details?id=" + appOfTheX.packageName, Screens.next(500).getDataString());
    assertEquals(clicks + 1, StandIns.kapps.getClickCount(appOfTheX.id));
  }

  /**
   * The notification is looked up with its title string resource, which serves as its notification
   * id.
   */
  private static Notification notification(int id)
  {
    return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
  }

}
