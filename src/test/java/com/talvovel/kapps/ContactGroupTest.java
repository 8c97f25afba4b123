package com.talvovel.kapps;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import com.brivotix.androidmarket.bo.ApplicationComments;
import com.talvovel.kapps.bo.Account;
import com.talvovel.kapps.bo.AccountContact;
import com.talvovel.kapps.bo.AppAggregate;
import com.talvovel.kapps.bo.ApplicationReview;

import ws.RatingApplicationService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A guru's group of two tabs, its applications and its reviews, flipped from one to the other; a contact's applications
 * alone.
 */
@RunWith(KappsTestRunner.class)
public final class ContactGroupTest
{

  /**
   * The account rates and shares an application, with a comment or none.
   */
  private static void share(Account account, String packageName, int rating, String comment)
      throws Exception
  {
    final ApplicationComments.Comment rated = new ApplicationComments.Comment();
    rated.rating = rating;
    rated.text = comment;
    // Timestamped now, with a null comment giving a rating without a review.
    rated.timestamp = System.currentTimeMillis();
    KappsApplication.getKappsServices().declareAccountApplications(account.accountId, KappsApplication.FRONT_ID,
        Arrays.asList(new RatingApplicationService.ApplicationRating(packageName, rated)), true, true, null);
  }

  /**
   * @return the rows of a list screen: the package names of its applications or reviews, and the section titles
   */
  private static List<String> shown(Activity activity)
  {
    final List<String> shown = new ArrayList<String>();
    for (Object row : Relations.rows(activity))
    {
      // Applications and reviews show as their package names. Any other row, a section title,
      // shows by its text, e.g. "5 stars".
      shown.add(row instanceof AppAggregate ? ((AppAggregate) row).accountApplication.packageName : row instanceof ApplicationReview
          ? ((ApplicationReview) row).packageName : String.valueOf(row));
    }
    return shown;
  }

  @Test
  public void aFollowedGuruShowsItsApplicationsThenFlipsToItsReviews()
      throws Exception
  {
    final Account guru = Relations.other("guru", true);
    share(guru, "com.example.tidynotes", 5, "Neat lists");
    share(guru, "com.example.metromap", 4, null);
    final Account me = Relations.me("me");
    // Following makes guru a contact whose row leads to the group.
    KappsApplication.getKappsServices().followAccount(me.accountId, KappsApplication.FRONT_ID, guru.nickName);
    final Activity myContacts = Relations.openMyContacts();
    Relations.click(myContacts, guru.nickName);
    final Intent intent = Screens.next(5000);
    assertEquals(ContactGroupActivity.class.getName(), intent.getComponent().getClassName());
    final ActivityGroup group = (ActivityGroup) Screens.open(intent);
    Screens.settle(1500);
    final Activity applications = group.getLocalActivityManager().getActivity(ContactAppsActivity.class.getName());
    // The applications come in rating sections, the highest first, each title before its
    // applications.
    assertEquals(Arrays.asList("5 stars", "com.example.tidynotes", "4 stars", "com.example.metromap"), shown(applications));
    // The applications tab is selected on opening.
    assertTrue(group.findViewById(R.id.applications).isSelected());

    group.findViewById(R.id.reviews).performClick();
    // The flip: the applications turn edge-on, then the reviews come round
    ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
    assertEquals(ContactApplicationReviewsActivity.class.getName(), ((ContactGroupActivity) group).getCurrentActivityId());
    final Activity reviews = group.getLocalActivityManager().getActivity(ContactApplicationReviewsActivity.class.getName());
    assertTrue(reviews.getWindow().getDecorView().getAnimation() instanceof Rotate3dAnimation);
    // The applications view is detached from the window once the reviews replace it.
    assertEquals(null, applications.getWindow().getDecorView().getParent());
    assertTrue(group.findViewById(R.id.reviews).isSelected());
    assertFalse(group.findViewById(R.id.applications).isSelected());
    // The applications tab stays enabled though no longer selected.
    assertTrue(group.findViewById(R.id.applications).isEnabled());
    Screens.settle(1500);
    // The reviews are the commented ratings
    assertEquals(Arrays.asList("com.example.tidynotes"), shown(reviews));
  }


  @Test
  public void aTiedContactShowsItsApplicationsAlone()
      throws Exception
  {
    final Account friend = Relations.other("friend", false);
    share(friend, "com.example.tidynotes", 5, null);
    share(friend, "com.example.skytrail", 3, "Rainy");
    final Account me = Relations.me("me");
    KappsApplication.getKappsServices().sendTieInvitations(friend.accountId, KappsApplication.FRONT_ID, null, me.nickName);
    // A tie needs both the invitation and my acceptance; only then does friend's row lead to its
    // applications.
    KappsApplication.getKappsServices().acceptTieInvitation(me.accountId, KappsApplication.FRONT_ID, friend.accountId, true);
    final Activity myContacts = Relations.openMyContacts();
    Relations.click(myContacts, friend.nickName);
    final Activity applications = Screens.open(Screens.next(5000));
    // A tied contact opens the applications screen directly, with no group around it.
    assertEquals(ContactAppsActivity.class, applications.getClass());
    Screens.settle(1500);
    // Both rated applications are listed, the commented skytrail among them, in sections from 5
    // stars down to 3.
    assertEquals(Arrays.asList("5 stars", "com.example.tidynotes", "3 stars", "com.example.skytrail"), shown(applications));
    assertTrue(Screens.text(applications), Screens.text(applications).startsWith("Applications\n" + friend.nickName + "\n"));
  }

  @Test
  public void aContactLinkOpensTheGroupOfThatContactOnly()
      throws Exception
  {
    final Account guru = Relations.other("guru", true);
    final Account stranger = Relations.other("stranger", true);
    final Account me = Relations.me("me");
    KappsApplication.getKappsServices().followAccount(me.accountId, KappsApplication.FRONT_ID, guru.nickName);
    Accounts.start();
    final Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://kapps.example/contacts/" + guru.accountId));
    // The manifest routes the contacts link to the group screen. The link is then opened with an
    // explicit class so the test does not depend on resolution again.
    assertEquals(ContactGroupActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
    final ActivityGroup group = (ActivityGroup) Screens.open(link.setClassName(RuntimeEnvironment.getApplication(), ContactGroupActivity.class.getName()));
    Screens.settle(1500);
    assertTrue(Screens.text(group), Screens.text(group).startsWith("Contact\n" + guru.nickName + "\n"));
    // The account id in the link is passed on to the applications tab.
    assertEquals(guru.accountId, group.getLocalActivityManager().getActivity(ContactAppsActivity.class.getName()).getIntent().getStringExtra("accountId"));
    // Who is not a contact has no group: the screen tells that it is unavailable
    Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://kapps.example/contacts/" + stranger.accountId)).setClassName(
        RuntimeEnvironment.getApplication(), ContactGroupActivity.class.getName()));
    Screens.settle(1500);
    // stranger is a guru but not followed, so the group cannot open and shows the unavailable
    // message.
    assertEquals(RuntimeEnvironment.getApplication().getText(R.string.unavailableItem), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
  }

  @Test
  public void aContactPassedWholeOpensItsGroup()
      throws Exception
  {
    final Account guru = Relations.other("guru", true);
    final Account me = Relations.me("me");
    KappsApplication.getKappsServices().followAccount(me.accountId, KappsApplication.FRONT_ID, guru.nickName);
    Accounts.start();
    final AccountContact contact = KappsApplication.getKappsServices().getContacts(false, me.accountId, KappsApplication.FRONT_ID).get(0);
    final ActivityGroup group = (ActivityGroup) Screens.open(new Intent(RuntimeEnvironment.getApplication(), ContactGroupActivity.class).putExtra(
        ContactGroupActivity.ACCOUNT, contact));
    Screens.settle(1500);
    // The whole contact given under ContactGroupActivity.ACCOUNT yields the same account id on the
    // applications tab as a link would.
    assertEquals(guru.accountId, group.getLocalActivityManager().getActivity(ContactAppsActivity.class.getName()).getIntent().getStringExtra("accountId"));
  }

}
