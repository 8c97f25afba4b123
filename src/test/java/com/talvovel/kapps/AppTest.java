/*
 * Tests the application screen and the rating flow it starts. setUp signs me up and records my
 * 3-star "Fun" rating of Pocket Chess. Each test then opens the application screen, from the
 * timeline or by intent. A test either reads the screen or goes through the sharing screen's
 * rating dialog and the Facebook and Twitter connect screens, handing each result back with
 * receiveResult. After running ShareRatingsService, it checks the rating stored on the backend
 * with myRating and the posts collected by StandIns.hosts and TweetER.POSTED.
 */
package com.talvovel.kapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.talvovel.droid4me.app.SmartSplashScreenActivity;
import com.talvovel.kapps.bo.Account;
import com.talvovel.kapps.bo.ContactRating;
import com.talvovel.kapps.bo.Contact;
import com.talvovel.kapps.service.RetrieveInstalledApplicationsService;
import com.talvovel.kapps.service.SendAndroidMarketDataService;
import com.talvovel.kapps.service.ShareRatingsService;
import com.talvovel.kapps.stub.StandIns;
import com.twitterapime.rest.TweetER;

import ws.FacebookOAuthServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One application's screen, reached from the timeline, and the rating and sharing it leads to: the Market, the backend,
 * Facebook and Twitter; the rate link of a message.
 */
@RunWith(KappsTestRunner.class)
public final class AppTest
{

  private static final String CHESS = "com.example.pocketchess";

  private Account me;

  @Before
  public void setUp()
      throws Exception
  {
    // Runs before the sign-up on every test, so each later Accounts.start meets the splash
    // activity under the same mark rather than whatever state an earlier test in this JVM left.
    SmartSplashScreenActivity.markAsUnitialized(KappsSplashScreenActivity.class);
    me = Accounts.signUp(Accounts.newNickName("me"));
    // This 3-star "Fun" rating is what the spread post repeats, and what a cancelled rating must
    // leave in place.
    Network.rate(me, CHESS, 3, "Fun");
  }

  @Test
  public void theApplicationShowsTheRatingsAndReviewsAndActsOnIt()
      throws Exception
  {
    final Account guru = Network.member(me.nickName, Contact.Status.Guru);
    final Account friend = Network.member(me.nickName, Contact.Status.Private);
    // Only guru's rating has a comment, so only guru appears under Reviews. friend, with a null
    // comment, appears only among my contacts.
    Network.rate(guru, CHESS, 5, "Great chess");
    Network.rate(friend, CHESS, 4, null);
    // A guru gets the Market data
    KappsApplication.rememberAccount(RuntimeEnvironment.getApplication(), Contact.Status.Guru, me.accountId, me.nickName, me.email);
    final Activity home = Accounts.start();
    Network.fire(RetrieveInstalledApplicationsService.class);
    Network.launchable(CHESS);
    home.findViewById(R.id.timeline).performClick();
    final Activity timeline = Screens.open(Screens.next(1000));
    Screens.settle(2000);
    // Picks the timeline row of Pocket Chess by its fields, the last being the contact who has it.
    Network.click(timeline, "Pocket Chess|Free|Brain & Puzzle|" + friend.nickName);
    final Activity app = Screens.open(Screens.next(1000));
    Screens.settle(2000);

    final List<String> rows = Network.rows(app);
    // The seven rows in order are: the Reviews title, guru's review, the Me title, my "Fun"
    // rating, the My contacts title, then friend and guru.
    assertEquals(rows.toString(), 7, rows.size());
    assertEquals("Reviews", rows.get(0));
    assertTrue(rows.get(1), rows.get(1).startsWith(guru.nickName + "|"));
    assertEquals("Me", rows.get(2));
    assertTrue(rows.get(3), rows.get(3).contains("Fun"));
    assertEquals("My contacts", rows.get(4));
    assertTrue(rows.get(5) + rows.get(6), rows.get(5).startsWith(friend.nickName) && rows.get(6).startsWith(guru.nickName));
    // The 4 matches the mean of the three ratings set up, (5 + 4 + 3) / 3.
    assertEquals(4f, ((RatingBar) app.findViewById(R.id.rating)).getRating(), 0.01f);

    // Installed in version 1 of 17: an update
    app.findViewById(R.id.install).performClick();
    // Each action is checked only by the intent it starts: the Market details page, the launch of
    // CHESS.Main, and the package uninstall.
    assertEquals("market://details?id=" + CHESS, Screens.next(1000).getDataString());
    app.findViewById(R.id.run).performClick();
    assertEquals(CHESS + ".Main", Screens.next(1000).getComponent().getClassName());
    Network.menu(app, "Uninstall");
    assertEquals("package:" + CHESS, Screens.next(1000).getDataString());
    Network.menu(app, "Get data");
    Network.runStarted(SendAndroidMarketDataService.class);
    // Get data ends in a chooser, whose wrapped email intent carries the package's Market data as
    // JSON text.
    final Intent email = Screens.next(1000).getParcelableExtra(Intent.EXTRA_INTENT);
    assertTrue(email.getStringExtra(Intent.EXTRA_TEXT), email.getStringExtra(Intent.EXTRA_TEXT).contains("\"packageName\": \"" + CHESS + "\""));

    app.findViewById(R.id.spread).performClick();
    Screens.settle(1500);
    final Map<String, String> post = last(StandIns.hosts.getPosts());
    // The spread post repeats my setUp rating, 3/5 with "Fun", and links to the Market search for
    // the package.
    assertEquals("I rated Pocket Chess 3/5 on Kapps: Fun", post.get("message"));
    assertEquals("http://market.android.com/search?q=pname:" + CHESS, post.get("link"));
  }

  @Test
  public void sharingARatingPostsItToTheMarketTheBackendFacebookAndTwitter()
      throws Exception
  {
    // Both networks are ticked, so the Facebook connect screen comes first and the Twitter one
    // only after its result is handed back.
    final Activity sharing = share(openApp(), 4, "Nice game", true, true);
    final Intent facebook = Screens.next(3000);
    final Activity facebookConnect = Screens.open(facebook);
    Screens.settle(1500);
    // Robolectric does not deliver results between screens by itself, so each connect screen's
    // result code is passed to the sharing screen by hand.
    shadowOf(sharing).receiveResult(facebook, shadowOf(facebookConnect).getResultCode(), null);
    final Intent twitter = Screens.next(1000);
    final Activity twitterConnect = Screens.open(twitter);
    ((EditText) twitterConnect.findViewById(R.id.nickName)).setText("someone");
    ((EditText) twitterConnect.findViewById(R.id.text)).setText("secret");
    twitterConnect.findViewById(R.id.signIn).performClick();
    Screens.settle(1500);
    shadowOf(sharing).receiveResult(twitter, shadowOf(twitterConnect).getResultCode(), null);
    // The sharing screen finishes only once both connections have answered.
    assertTrue(sharing.isFinishing());
    Network.runStarted(ShareRatingsService.class);

    // The rating went to the Market, where the backend's one was read back from
    assertEquals("Nice game", myRating().comment);
    assertEquals(4, myRating().rating);
    assertEquals("I rated Pocket Chess 4/5 on Kapps: Nice game", last(StandIns.hosts.getPosts()).get("message"));
    final String tweet = TweetER.POSTED.get(TweetER.POSTED.size() - 1).content;
    assertTrue(tweet, tweet.startsWith("I rated Pocket Chess 4/5 on Kapps: Nice game http://"));
    // The tweet ends with a link after its last space. Redirects are turned off, so the Location
    // header shows where the link leads.
    final HttpURLConnection connection = (HttpURLConnection) new URL(tweet.substring(tweet.lastIndexOf(' ') + 1)).openConnection();
    connection.setInstanceFollowRedirects(false);
    assertEquals("http://market.android.com/search?q=pname:" + CHESS, connection.getHeaderField("Location"));
  }

  @Test
  public void aCancelledRatingOrTwitterConnectionLeavesItsPartOut()
      throws Exception
  {
    final Activity app = openApp();
    // Cancelled: nothing to take into account
    app.findViewById(R.id.share).performClick();
    final Activity cancelled = Screens.open(Screens.next(1000));
    Screens.settle(500);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    Screens.settle(500);
    assertTrue(cancelled.isFinishing());
    // The service still starts after a cancel, with an empty list of application ids, so my "Fun"
    // rating stays.
    assertTrue(((List<?>) Network.runStarted(ShareRatingsService.class).getSerializableExtra("applicationIds")).isEmpty());
    assertEquals("Fun", myRating().comment);

    final int tweets = TweetER.POSTED.size();
    // Facebook is left unticked, so the next screen is Twitter's connect screen.
    final Activity sharing = share(app, 2, "Too hard", false, true);
    final Intent twitter = Screens.next(3000);
    final Activity twitterConnect = Screens.open(twitter);
    // No password: refused, the screen stays until cancelled
    ((EditText) twitterConnect.findViewById(R.id.nickName)).setText("someone");
    twitterConnect.findViewById(R.id.signIn).performClick();
    Screens.settle(1000);
    assertEquals("Could not connect to Twitter.", ShadowToast.getTextOfLatestToast());
    assertFalse(twitterConnect.isFinishing());
    twitterConnect.findViewById(R.id.cancel).performClick();
    // The cancelled Twitter connection still hands back its result, and the rating alone is
    // shared: "Too hard" is stored and no tweet is added.
    shadowOf(sharing).receiveResult(twitter, shadowOf(twitterConnect).getResultCode(), null);
    Network.runStarted(ShareRatingsService.class);
    assertEquals("Too hard", myRating().comment);
    assertEquals(tweets, TweetER.POSTED.size());
  }

  @Test
  public void anApplicationNotOfMineIsNotSpread()
      throws Exception
  {
    Accounts.start();
    // com.example.tidynotes was never rated by me, so its screen hides the spread button.
    final Activity app = Screens.open(new Intent(RuntimeEnvironment.getApplication(), AppActivity.class).putExtra("packageName", "com.example.tidynotes"));
    Screens.settle(2000);
    assertEquals(View.GONE, app.findViewById(R.id.spread).getVisibility());
  }

  @Test
  public void aFailedFacebookConnectionAnswersCanceled()
      throws Exception
  {
    Accounts.start();
    // The connection state lives on a shared instance, so the finally block restores it for the
    // tests that follow.
    FacebookOAuthServices.getInstance().setConnected(false);
    try
    {
      final Activity facebookConnect = Screens.open(new Intent(RuntimeEnvironment.getApplication(), FacebookConnectActivity.class));
      Screens.settle(1500);
      assertTrue(facebookConnect.isFinishing());
      assertEquals(Activity.RESULT_CANCELED, shadowOf(facebookConnect).getResultCode());
    }
    finally
    {
      FacebookOAuthServices.getInstance().setConnected(true);
    }
  }

  @Test
  public void theRatingDialogOutlivesARotation()
      throws Exception
  {
    openApp().findViewById(R.id.share).performClick();
    // Built through a controller rather than Screens.open, so the sharing screen can be recreated
    // as a rotation would.
    final ActivityController<SharingActivity> sharing = Robolectric.buildActivity(SharingActivity.class, Screens.next(1000)).setup();
    Screens.settle(500);
    sharing.recreate();
    Screens.settle(500);
    assertFalse(sharing.get().isFinishing());
    // After the recreation the dialog is read anew, and the 2 stars set on it still reach the
    // backend.
    final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ((RatingBar) dialog.findViewById(R.id.rating)).setRating(2);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Screens.settle(1500);
    assertTrue(sharing.get().isFinishing());
    Network.runStarted(ShareRatingsService.class);
    assertEquals(2, myRating().rating);
  }

  @Test
  public void theRateLinkOfAMessageAsksForThatRatingOfAnApplicationOfMine()
      throws Exception
  {
    Accounts.start();
    // The value parameter is Base64 JSON carrying the rating and comment that the dialog must show
    // and save.
    final String value = Base64.encodeToString("{\"r\":5,\"c\":\"Top\"}".getBytes("UTF-8"), Base64.NO_WRAP);
    final Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://kapps.example/application/" + CHESS + "/rate?value=" + value));
    // The component is resolved from the link itself, so the test fails if no activity handles
    // these rate links.
    final Activity app = Screens.open(link.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo
        .getComponentName()));
    Screens.settle(2000);
    final Intent sharing = Screens.next(1000);
    // The link forces the rating dialog on the sharing screen.
    assertTrue(sharing.getBooleanExtra("forceRating", false));
    Screens.open(sharing);
    Screens.settle(500);
    final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("Top", ((EditText) dialog.findViewById(R.id.comment)).getText().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Screens.settle(1500);
    Network.runStarted(ShareRatingsService.class);
    assertEquals(5, myRating().rating);
    assertEquals("Top", myRating().comment);

    // An application never had cannot be rated
    final Intent other = new Intent(link).setData(Uri.parse("http://kapps.example/application/com.example.tidynotes/rate?value=" + value));
    Screens.open(other);
    Screens.settle(2000);
    assertEquals("You cannot rate an application you never installed.", ShadowToast.getTextOfLatestToast());
    assertNull(Screens.next(100));
  }

  private static Activity openApp()
      throws Exception
  {
    // Starts the app before opening CHESS by intent, giving two seconds for its data to load.
    Accounts.start();
    final Activity app = Screens.open(new Intent(RuntimeEnvironment.getApplication(), AppActivity.class).putExtra("packageName", CHESS));
    Screens.settle(2000);
    return app;
  }

  /**
   * Shares the application of mine from its screen, with that rating and comment in the rating dialog.
   *
   * @return the sharing screen
   */
  private static Activity share(Activity app, int rating, String comment, boolean facebook, boolean twitter)
      throws Exception
  {
    app.findViewById(R.id.share).performClick();
    final Activity sharing = Screens.open(Screens.next(1000));
    Screens.settle(500);
    final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ((RatingBar) dialog.findViewById(R.id.rating)).setRating(rating);
    ((EditText) dialog.findViewById(R.id.comment)).setText(comment);
    ((CheckBox) dialog.findViewById(R.id.facebook)).setChecked(facebook);
    ((CheckBox) dialog.findViewById(R.id.twitter)).setChecked(twitter);
    // Pressing the positive button submits the dialog. The caller then drives the connect screens
    // that follow.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    return sharing;
  }

  private ContactRating myRating()
      throws Exception
  {
    // get(0) is read as my own rating; the call asks for ratings with my account id.
    return KappsApplication.getKappsServices().getApplicationRatingsAndReviews(false, me.accountId, KappsApplication.FRONT_ID, CHESS).contactRatings.get(0);
  }

  private static <Type> Type last(List<Type> list)
  {
    return list.get(list.size() - 1);
  }

}
