/*
 * Drives start-up notifications and the Home screen's links against the app's services, then reads
 * back what Robolectric's shadows recorded. Each test signs up a fresh account and may tie it to
 * friends or declare rated applications through Jobs or the services. It then starts Home and
 * inspects the posted notifications, the intents their pending intents hold, the screens opened or
 * the effect of connectivity broadcasts. setUp resets the splash screen's mark before every test.
 * levelReached, notificationManager and notifications are the helpers the notification tests
 * share.
 */
package com.talvovel.kapps;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import com.brivotix.androidmarket.bo.ApplicationComments;
import com.talvovel.droid4me.app.SmartSplashScreenActivity;
import com.talvovel.droid4me.ws.WebServiceCaller;
import com.talvovel.kapps.bo.Account;
import com.talvovel.kapps.stub.StandIns;

import ws.RatingApplicationService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The messages of the backend shown as notifications, and what Home leads to: about, blog, feedback, and the
 * connectivity indicator.
 */
@RunWith(KappsTestRunner.class)
public final class HomeJobsTest
{

  @Before
  public void setUp()
  {
    // Runs before every test so none of them starts from a splash already marked by an earlier
    // test.
    SmartSplashScreenActivity.markAsUnitialized(KappsSplashScreenActivity.class);
  }

  @Test
  public void theBackendsMessagesAreNotifiedAtTheStart()
      throws Exception
  {
    final Account account = Accounts.signUp(Accounts.newNickName("notified"));
    // This friend's rating of com.example.tidynotes is what the single notification must report,
    // with its nickname in the title.
    final Account friend = Jobs.friend(account, "com.example.tidynotes");
    Accounts.start();
    // Read after Accounts.start, since the messages are fetched as the app starts.
    final List<Notification> notifications = notifications();
    assertEquals(1, notifications.size());
    assertEquals(friend.nickName + " rated com.example.tidynotes 4/5", notifications.get(0).extras.getCharSequence(Notification.EXTRA_TITLE));
    // getSavedIntent unwraps the pending intent into the intent it would fire: here a view of the
    // package's market page.
    final Intent intent = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("market://details?id=com.example.tidynotes", intent.getDataString());
  }

  @Test
  public void aScoreMessageOpensMyAccountUnlessTheOtherNotificationsAreOff()
      throws Exception
  {
    levelReached(Accounts.signUp(Accounts.newNickName("scorer")));
    final List<Notification> notifications = notifications();
    // Two are expected: the Level 1 score message and a message about an application; the loop
    // below picks the score one by its title.
    assertEquals(2, notifications.size());
    Intent score = null;
    for (Notification notification : notifications)
    {
      if (notification.extras.getCharSequence(Notification.EXTRA_TITLE).equals("Level 1"))
      {
        score = shadowOf(notification.contentIntent).getSavedIntent();
      }
    }
    // If no title matched, score is still null and this line throws before the assertion runs.
    assertEquals(MyAccountActivity.class.getName(), score.getComponent().getClassName());

    // Only the messages about applications are notified then
    notificationManager().cancelAll();
    // commit writes synchronously, so the preference is already off when the next messages are
    // built.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("otherNotifications", false).commit();
    // A new account reaches the level again, so the score message would be produced anew if it
    // were allowed.
    levelReached(Accounts.signUp(Accounts.newNickName("quietscorer")));
    assertEquals(1, notifications().size());
    // The one left is the application message, recognised by its view action.
    assertEquals(Intent.ACTION_VIEW, shadowOf(notifications().get(0).contentIntent).getSavedIntent().getAction());
  }

  @Test
  public void aboutBlogAndFeedbackOpenFromHome()
      throws Exception
  {
    final Account account = Accounts.signUp(Accounts.newNickName("curious"));
    final Activity home = Accounts.start();
    Network.menu(home, home.getString(R.string.Home_menu_about));
    final Activity about = Screens.open(Screens.next(1000));
    assertEquals(AboutActivity.class, about.getClass());
    // Lets the web view receive its content before its recorded data is read.
    Screens.settle(300);
    // The about page is loaded as data with a base URL, not from a URL, and must show the version.
    assertTrue(shadowOf((WebView) about.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("Version 1.0"));

    ((HomeActivity) home).getAggregate().getAttributes().home.performClick();
    final Activity blog = Screens.open(Screens.next(1000));
    assertEquals(BlogActivity.class, blog.getClass());
    Screens.settle(300);
    // The blog's web view is the first child of the content root and loads the website URL of
    // StandIns.kapps followed by /blog.
    assertEquals(StandIns.kapps.getWebsiteUrl() + "/blog", shadowOf((WebView) ((android.view.ViewGroup) blog.findViewById(android.R.id.content))
        .getChildAt(0)).getLastLoadedUrl());

    Network.menu(home, home.getString(R.string.Home_menu_feedback));
    // Feedback wraps the e-mail in a chooser, so the e-mail intent is read from the chooser's
    // EXTRA_INTENT.
    final Intent chooser = Screens.next(1000);
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    final Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("message/rfc822", email.getType());
    assertEquals("support@feedback.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    // The body must carry the account's nickname and, below, the version; the body itself is the
    // failure message.
    assertTrue(email.getStringExtra(Intent.EXTRA_TEXT), email.getStringExtra(Intent.EXTRA_TEXT).contains(account.nickName));
    assertTrue(email.getStringExtra(Intent.EXTRA_TEXT), email.getStringExtra(Intent.EXTRA_TEXT).contains("1.0"));
  }

  @Test
  public void theTitleBarAndTheWebServicesFollowTheNetwork()
      throws Exception
  {
    final Account account = Accounts.signUp(Accounts.newNickName("roaming"));
    final Activity home = Accounts.start();
    final Application application = RuntimeEnvironment.getApplication();
    // noConnectivity true is the platform's extra for a lost connection; the app turns the title
    // bar grey.
    application.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE").putExtra("noConnectivity", true));
    Screens.settle(100);
    assertEquals(application.getResources().getColor(R.color.grey), ((ColorDrawable) home.findViewById(R.id.titleBar).getBackground()).getColor());
    // While offline the services must throw at once instead of reaching the backend; any exception
    // passes.
    try
    {
      KappsApplication.getKappsServices().getAccount(false, account.accountId, KappsApplication.FRONT_ID);
      fail("The backend was called while offline");
    }
    catch (Exception exception)
    {
      // Expected: the call failed at once
    }

    // A broadcast without the extra means connectivity is back: the grey background is removed and
    // calls succeed again.
    application.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
    Screens.settle(100);
    assertNull(home.findViewById(R.id.titleBar).getBackground());
    assertEquals(account.accountId, KappsApplication.getKappsServices().getAccount(false, account.accountId, KappsApplication.FRONT_ID).accountId);
  }

  /**
   * Ties the account to four others, the first of which shares an application, then declares two applications,
   * shared and rated: the score reaches the first level.
   */
  private static void levelReached(Account account)
      throws Exception
  {
    Jobs.friend(account, "com.example.tidynotes");
    for (int index = 0; index < 3; index++)
    {
      Jobs.friend(account);
    }
    final List<RatingApplicationService.ApplicationRating> ratings = new ArrayList<RatingApplicationService.ApplicationRating>();
    // Each installed package is declared with a rating of 5 and the current time.
    for (String packageName : Phone.INSTALLED)
    {
      final ApplicationComments.Comment comment = new ApplicationComments.Comment();
      comment.rating = 5;
      comment.timestamp = System.currentTimeMillis();
      ratings.add(new RatingApplicationService.ApplicationRating(packageName, comment));
    }
    // The fifth argument true marks them as shared, the same slot HomeTest.declare fills with its
    // shared flag.
    KappsApplication.getKappsServices().declareAccountApplications(account.accountId, KappsApplication.FRONT_ID, ratings, true, true, null);
  }

  private static NotificationManager notificationManager()
  {
    return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
  }

  private static List<Notification> notifications()
  {
    // Every notification posted so far, including earlier steps' until cancelAll clears them.
    return shadowOf(notificationManager()).getAllNotifications();
  }

}
