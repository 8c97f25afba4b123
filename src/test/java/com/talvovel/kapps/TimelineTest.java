/*
 * Builds a small network out of a signup, members of given statuses, ratings, an invitation and a
 * suggestion, then opens the timeline from Home and compares its rows as strings whose fields are
 * separated by '|'. setUp resets the splash so that each test starts the program anew.
 * openTimeline starts from Home, clicks its timeline entry and settles so the rows can load before
 * they are read. Ratings can be aged through StandIns.kapps.age, with ago giving the offsets, so
 * that events fall under different day headers.
 */
package com.talvovel.kapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import com.talvovel.droid4me.app.SmartSplashScreenActivity;
import com.talvovel.kapps.bo.Account;
import com.talvovel.kapps.bo.Contact;
import com.talvovel.kapps.bo.SuggestedToTieAccount;
import com.talvovel.kapps.service.RetrieveInstalledApplicationsService;
import com.talvovel.kapps.stub.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The timeline from the home screen: what the network did, its filter and refresh, its hot applications and days; and the
 * application reviews, from the home screen's banner to one review.
 */
@RunWith(KappsTestRunner.class)
public final class TimelineTest
{

  @Before
  public void setUp()
  {
    // Each test starts the program anew
    SmartSplashScreenActivity.markAsUnitialized(KappsSplashScreenActivity.class);
  }

  @Test
  public void theTimelineShowsReviewsConnectionsInvitationsSuggestionsHotAndEvents()
      throws Exception
  {
    final Account me = Accounts.signUp(Accounts.newNickName("me"));
    // The guru and the friend are created with my nick name, the inviter and the known member
    // without it; the known member only reaches me as a suggested contact.
    final Account guru = Network.member(me.nickName, Contact.Status.Guru);
    final Account friend = Network.member(me.nickName, Contact.Status.Private);
    final Account inviter = Network.member(null, Contact.Status.Private);
    final Account known = Network.member(null, Contact.Status.Public);
    KappsApplication.getKappsServices().sendTieInvitations(inviter.accountId, Network.frontId(inviter), null, me.nickName);
    Network.rate(guru, "com.example.tidynotes", 5, "Great notes");
    Network.rate(friend, "com.example.tidynotes", 4, null);
    Network.rate(friend, "com.example.metromap", 2, null);
    // What the phone book matching left for the timeline
    KappsApplication.getKappsServices().saveSuggestedAccountsToTie(Arrays.asList(new SuggestedToTieAccount(known, "Kim Known", known.email)));

    final Activity timeline = openTimeline();
    final List<String> rows = Network.rows(timeline);
    // The rows are a header followed by its entries: reviews at 0 and 1, contacts at 2,
    // invitations at 3 and 4, suggestions at 5 and 6, hot at 7 and 8, then Today at 9 with the
    // day's three ratings, 13 rows in all.
    assertEquals(rows.toString(), "Application reviews", rows.get(0));
    assertTrue(rows.get(1), rows.get(1).matches("Tidy Notes.*\\|" + guru.nickName + "\\|.*"));
    assertTrue(rows.get(2), rows.get(2).startsWith("Latest contacts|"));
    assertEquals("Invitations received", rows.get(3));
    assertTrue(rows.get(4), rows.get(4).contains(inviter.nickName));
    assertEquals("Suggested contacts", rows.get(5));
    assertEquals("Kim Known (" + known.nickName + ")", rows.get(6));
    assertEquals("Hot", rows.get(7));
    // Tidy Notes is rated by both the guru and the friend, hence "2 contacts have it".
    assertTrue(rows.get(8), rows.get(8).matches("Tidy Notes.*\\|2 contacts have it\\|.*"));
    assertEquals("Today", rows.get(9));
    assertEquals(13, rows.size());

    Network.click(timeline, "Metro Map Pro");
    final Intent app = Screens.next(1000);
    assertEquals(AppActivity.class.getName(), app.getComponent().getClassName());
    // Clicking an application row opens AppActivity with that application's package name as an
    // extra.
    assertEquals("com.example.metromap", app.getStringExtra("packageName"));
  }

  @Test
  public void theFilterKeepsWhatItAsksForAndTheRefreshShowsTheNewRatings()
      throws Exception
  {
    final Account me = Accounts.signUp(Accounts.newNickName("me"));
    final Account friend = Network.member(me.nickName, Contact.Status.Private);
    Network.rate(friend, "com.example.tidynotes", 4, null);
    Network.rate(friend, "com.example.metromap", 5, null);
    final Activity timeline = openTimeline();
    // Three rows: the Today header and the friend's two ratings.
    assertEquals(3, Network.rows(timeline).size());

    // Only the free applications
    timeline.findViewById(R.id.titleBarAction1).performClick();
    final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ((CheckBox) dialog.findViewById(R.id.chargedCheck)).setChecked(true);
    ((RadioGroup) dialog.findViewById(R.id.chargedValue)).check(R.id.freeValue);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Screens.settle(1500);
    // The date and everything after it are cut off, so only the Today header and the friend's free
    // Tidy Notes row remain; the other rating is filtered out.
    assertEquals("[Today, Tidy Notes|Free|Productivity|" + friend.nickName, Network.rows(timeline).toString().replaceAll("\\|[A-Z][a-z]+ \\d+, \\d+\\|.*", ""));

    Network.rate(friend, "com.example.pocketchess", 3, null);
    timeline.findViewById(R.id.titleBarRefresh).performClick();
    Screens.settle(1500);
    final List<String> rows = Network.rows(timeline);
    // Still three rows after the refresh, so the filter still holds, with the new rating first.
    assertEquals(rows.toString(), 3, rows.size());
    assertTrue(rows.get(1), rows.get(1).startsWith("Pocket Chess"));
  }

  @Test
  public void theHotAreTheBestRatedByTwoOthersThatIHaveNotAndTheEventsGoByDay()
      throws Exception
  {
    final Account me = Accounts.signUp(Accounts.newNickName("me"));
    final Account first = Network.member(me.nickName, Contact.Status.Private);
    final Account second = Network.member(me.nickName, Contact.Status.Private);
    Network.rate(me, "com.example.pocketchess", 4, null);
    for (String packageName : new String[] { "com.example.pocketchess", "com.example.skytrail", "com.example.metromap", "com.example.tidynotes" })
    {
      // Metro Map Pro gets 2 and 3, and every other application gets 5 and 4.
      Network.rate(first, packageName, packageName.endsWith("metromap") ? 2 : 5, null);
      Network.rate(second, packageName, packageName.endsWith("metromap") ? 3 : 4, null);
    }
    // The first member's Tidy Notes moves to yesterday and Metro Map Pro to three days ago, and
    // the second member's Metro Map Pro to ten days ago.
    StandIns.kapps.age(first.accountId, "com.example.tidynotes", ago(1));
    StandIns.kapps.age(first.accountId, "com.example.metromap", ago(3));
    StandIns.kapps.age(second.accountId, "com.example.metromap", ago(10));
    Accounts.start();
    Network.fire(RetrieveInstalledApplicationsService.class);

    // Each row is reduced to its name and who rated: the date collapses to "|", the price and
    // category to a space, the nick names become first and second, and the last field is dropped,
    // so "Tidy Notes|Free|Productivity|<nick>|<date>|x" ends as "Tidy Notes first".
    String rows = String.join("\n", Network.rows(openTimeline())).replaceAll("\\|[A-Z][a-z]+ \\d+, \\d+\\|", "|").replaceAll(
        "\\|(Free|1.99 \\$)\\|[^|]+\\|", " ").replace(first.nickName, "first").replace(second.nickName, "second").replaceAll("\\|[^|\n]+(\n|$)", "$1");
    rows = rows.substring(rows.indexOf("Hot\n"));
    assertTrue(rows, rows.startsWith("Hot\nTidy Notes 2 contacts have it\nMetro Map Pro 2 contacts have it\nToday\n"));
    // Today's six events come newest first, then the older days
    assertEquals(rows, 6, rows.substring(rows.indexOf("Today\n"), rows.indexOf("\nYesterday")).split("\n").length - 1);
    // The aged ratings appear under Yesterday, Last week and Lately, matching the ages of one,
    // three and ten days set above.
    assertTrue(rows, rows.endsWith("\nYesterday\nTidy Notes first\nLast week\nMetro Map Pro first\nLately\nMetro Map Pro second"));
  }

  @Test
  public void theReviewsBannerListsTheReviewsAndOneReviewOffersToInstall()
      throws Exception
  {
    final Account me = Accounts.signUp(Accounts.newNickName("me"));
    final Account guru = Network.member(me.nickName, Contact.Status.Guru);
    Network.rate(guru, "com.example.tidynotes", 5, "Great notes");
    Network.rate(guru, "com.example.metromap", 4, "Good maps");
    Network.click(openTimeline(), "Application reviews");
    final Activity reviews = Screens.open(Screens.next(1000));
    assertEquals(ApplicationReviewsTimelineActivity.class, reviews.getClass());
    Screens.settle(2000);
    final List<String> rows = Network.rows(reviews);
    // Only the guru's two commented ratings count as reviews.
    assertEquals(rows.toString(), 2, rows.size());

    Network.click(reviews, "Tidy Notes");
    final Activity review = Screens.open(Screens.next(1000));
    Screens.settle(2000);
    assertTrue(Screens.text(review), Screens.text(review).contains(guru.nickName));
    review.findViewById(R.id.install).performClick();
    // The install button opens the Market details page for the reviewed package.
    assertEquals("market://details?id=com.example.tidynotes", Screens.next(1000).getDataString());
  }

  /**
   * @return how long ago, from now, noon was that many days ago
   */
  private static long ago(int days)
  {
    // Noon of today is moved back by the given days, and the result is its distance from now; for
    // example, at 15:00, ago(1) is 27 hours in milliseconds.
    final Calendar noon = new GregorianCalendar();
    noon.set(Calendar.HOUR_OF_DAY, 12);
    noon.set(Calendar.MINUTE, 0);
    noon.add(Calendar.DAY_OF_YEAR, -days);
    return System.currentTimeMillis() - noon.getTimeInMillis();
  }

  private static Activity openTimeline()
      throws Exception
  {
    final Activity home = Accounts.start();
    home.findViewById(R.id.timeline).performClick();
    final Activity timeline = Screens.open(Screens.next(1000));
    // The settle gives the timeline time to load its rows before the caller reads them.
    Screens.settle(2000);
    return timeline;
  }

}
