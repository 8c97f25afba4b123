/*
 * Tests the my-contacts screen. Each test creates accounts through Relations and sets relations
 * directly through KappsServices, then opens the screen. It picks quick actions by title, runs the
 * services these start and compares the rows. shown flattens section titles to their text and
 * contacts to their nicknames. Relations set before openMyContacts show on opening; the change
 * made after opening in the last test only shows its effect when the started service reaches the
 * backend.
 */
package com.talvovel.kapps;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import com.talvovel.kapps.bo.Account;
import com.talvovel.kapps.bo.Contact;

import ws.KappsServices;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * My contacts: the sections of the relations, and the avatar's quick actions, each reaching the backend through its
 * service and the list then showing the new relation.
 */
@RunWith(KappsTestRunner.class)
public final class MyContactsTest
{

  /**
   * Shorthand for the backend used to set relations without going through the screen.
   */
  private static final KappsServices services()
  {
    return KappsApplication.getKappsServices();
  }

  /**
   * @return the rows of the screen: the section titles, and the nicknames
   */
  static List<String> shown(Activity activity)
  {
    final List<String> shown = new ArrayList<String>();
    for (Object row : Relations.rows(activity))
    {
      // A contact row becomes its nickname; any other row, a section title, becomes its toString.
      shown.add(row instanceof Contact ? ((Contact) row).nickName : row.toString());
    }
    return shown;
  }

  @Test
  public void myContactsFromHomeShowsTheSectionsAndAcceptsAnInvitation()
      throws Exception
  {
    final Account guru = Relations.other("guru", true);
    final Account inviter = Relations.other("inviter", false);
    final Account invited = Relations.other("invited", false);
    final Account me = Relations.me("me");
    services().sendTieInvitations(inviter.accountId, KappsApplication.FRONT_ID, null, me.nickName);
    services().sendTieInvitations(me.accountId, KappsApplication.FRONT_ID, null, invited.nickName);
    services().followAccount(me.accountId, KappsApplication.FRONT_ID, guru.nickName);

    final Activity myContacts = Relations.openMyContacts();
    assertEquals(Arrays.asList("Invitations sent", invited.nickName, "Invitations received", inviter.nickName, "Tied", guru.nickName), shown(myContacts));
    assertEquals(Arrays.asList("Accept", "Reject", "View"), Relations.quickActions(myContacts, inviter.nickName));
    Relations.choose("Accept");
    // Exactly one service is started by the accept, named by its class relative to the app
    // package.
    assertEquals(Arrays.asList(".service.ContactInvitationService"), Relations.runServices());
    assertEquals("The invitation is accepted.", ShadowToast.getTextOfLatestToast());
    // The inviter moves under "Tied" ahead of the guru, and "Invitations received" disappears once
    // it is empty.
    assertEquals(Arrays.asList("Invitations sent", invited.nickName, "Tied", inviter.nickName, guru.nickName), shown(myContacts));
  }

  @Test
  public void eachRelationOffersItsQuickActionsAndEachReachesTheBackend()
      throws Exception
  {
    final Account guru = Relations.other("guru", true);
    final Account friend = Relations.other("friend", false);
    final Account stranger = Relations.other("stranger", false);
    final Account invited = Relations.other("invited", false);
    final Account me = Relations.me("me");
    services().sendTieInvitations(guru.accountId, KappsApplication.FRONT_ID, null, me.nickName);
    services().sendTieInvitations(friend.accountId, KappsApplication.FRONT_ID, null, me.nickName);
    // Accepting the friend's invitation at once puts the friend under "Tied" from the start.
    services().acceptTieInvitation(me.accountId, KappsApplication.FRONT_ID, friend.accountId, true);
    services().sendTieInvitations(stranger.accountId, KappsApplication.FRONT_ID, null, me.nickName);
    services().sendTieInvitations(me.accountId, KappsApplication.FRONT_ID, null, invited.nickName);
    final Activity myContacts = Relations.openMyContacts();
    assertEquals(Arrays.asList("Invitations sent", invited.nickName, "Invitations received", guru.nickName, stranger.nickName, "Tied", friend.nickName),
        shown(myContacts));

    // A guru who invited me may be followed at once
    assertEquals(Arrays.asList("Follow", "Accept", "Reject", "View"), Relations.quickActions(myContacts, guru.nickName));
    Relations.choose("Follow");
    assertEquals(Arrays.asList(".service.FollowAccountService"), Relations.runServices());
    // Following moves the guru under "Tied" after the friend.
    assertEquals(Arrays.asList("Invitations sent", invited.nickName, "Invitations received", stranger.nickName, "Tied", friend.nickName, guru.nickName),
        shown(myContacts));
    // Following, then no longer: the invitation is still there
    assertEquals(Arrays.asList("Unfollow", "View"), Relations.quickActions(myContacts, guru.nickName));
    Relations.choose("Unfollow");
    // Unfollow, Untie and Reject each ask for confirmation before their service is started, while
    // Follow and Accept start theirs at once.
    Relations.confirm();
    assertEquals(Arrays.asList(".service.UnfollowContactService"), Relations.runServices());
    // After the unfollow the guru is back under "Invitations received", because the invitation it
    // sent was never answered.
    assertEquals(Arrays.asList("Invitations sent", invited.nickName, "Invitations received", guru.nickName, stranger.nickName, "Tied", friend.nickName),
        shown(myContacts));

    assertEquals(Arrays.asList("Untie", "View"), Relations.quickActions(myContacts, friend.nickName));
    Relations.choose("Untie");
    Relations.confirm();
    assertEquals(Arrays.asList(".service.UntieContactService"), Relations.runServices());
    // Called only to open the stranger's quick actions; the returned list is not checked.
    Relations.quickActions(myContacts, stranger.nickName);
    Relations.choose("Reject");
    Relations.confirm();
    assertEquals(Arrays.asList(".service.ContactInvitationService"), Relations.runServices());
    // The untied friend and the rejected stranger are both gone, while "Tied" stays with no rows
    // under it.
    assertEquals(Arrays.asList("Invitations sent", invited.nickName, "Invitations received", guru.nickName, "Tied"), shown(myContacts));

    // An invitation sent is only viewed
    assertEquals(Arrays.asList("View"), Relations.quickActions(myContacts, invited.nickName));
    Relations.choose("View");
    // View starts AccountActivity with the contact serialized under the "account" extra.
    final Intent account = shadowOf(myContacts).getNextStartedActivity();
    assertEquals(AccountActivity.class.getName(), account.getComponent().getClassName());
    assertEquals(invited.accountId, ((Contact) account.getSerializableExtra("account")).accountId);
  }

  @Test
  public void aRefusedActionToastsItsFailureAndLeavesTheRelation()
      throws Exception
  {
    final Account guru = Relations.other("guru", true);
    final Account me = Relations.me("me");
    services().sendTieInvitations(guru.accountId, KappsApplication.FRONT_ID, null, me.nickName);
    final Activity myContacts = Relations.openMyContacts();
    // The guru is a guru no more when the follow reaches the backend
    services().updateAccount(guru.accountId, KappsApplication.FRONT_ID, guru.nickName, guru.nickName + "@mail.example", Contact.Status.Private, null, null,
        true);
    Relations.quickActions(myContacts, guru.nickName);
    Relations.choose("Follow");
    assertEquals(Arrays.asList(".service.FollowAccountService"), Relations.runServices());
    assertEquals("Could not follow this account.", ShadowToast.getTextOfLatestToast());
    // The guru stays where it was, and no "Invitations sent" title shows since none were sent.
    assertEquals(Arrays.asList("Invitations received", guru.nickName, "Tied"), shown(myContacts));
  }

}
