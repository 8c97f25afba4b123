/*
 * Tests one account's screen under Robolectric against the backend reached through KappsServices.
 * Each test first builds relations on the backend with the Relations helpers, then starts the app.
 * It opens the account screen either by clicking through My contacts or directly with an intent.
 * It reads which relation buttons are visible, clicks them and runs the queued services with
 * Relations.runServices. It then checks the outcome by reading my contact list back from the
 * backend.
 */
package com.talvovel.kapps;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.talvovel.kapps.bo.Account;
import com.talvovel.kapps.bo.AccountContact;
import com.talvovel.kapps.bo.Contact;

import ws.KappsServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * One account's screen: its summary, and the buttons that it shows for each relation, each reaching the backend.
 */
@RunWith(KappsTestRunner.class)
public final class AccountTest
{

  /**
   * buttons() walks this array in order, so the expected lists in the tests must follow it:
   * follow, tie, unfollow, untie, accept, reject.
   */
  private static final int[] BUTTONS = { R.id.follow, R.id.tie, R.id.unfollow, R.id.untie, R.id.accept, R.id.reject };

  private static final KappsServices services()
  {
    return KappsApplication.getKappsServices();
  }

  /**
   * @return the names of the shown relation buttons, and "page" when the web page shows
   */
  private static List<String> buttons(Activity account)
  {
    final List<String> shown = new ArrayList<String>();
    for (int id : BUTTONS)
    {
      if (account.findViewById(id).getVisibility() == View.VISIBLE)
      {
        // The resource entry name turns R.id.follow into "follow". The web page is checked after
        // the loop, so "page" always comes last when present.
        shown.add(account.getResources().getResourceEntryName(id));
      }
    }
    if (account.findViewById(R.id.webView).getVisibility() == View.VISIBLE)
    {
      shown.add("page");
    }
    return shown;
  }

  /**
   * Opens the screen of an account as the rows and the quick actions of the app do.
   */
  private static Activity open(Contact contact)
      throws Exception
  {
    // The extra takes any Contact. Tests pass a bare Account for someone who is not in my
    // contacts, and an AccountContact from my list for someone who is. The one-second settle lets
    // the screen load before its buttons are read.
    final Activity account = Screens.open(new Intent(RuntimeEnvironment.getApplication(), AccountActivity.class).putExtra("account", contact));
    Screens.settle(1000);
    return account;
  }

  private static AccountContact contact(Account me, Account other)
      throws Exception
  {
    // Returns null when the other account is not in my contact list. The tests rely on this to
    // show that an unfollow, untie or reject removed the relation.
    for (AccountContact contact : services().getContacts(false, me.accountId, KappsApplication.FRONT_ID))
    {
      if (contact.accountId.equals(other.accountId))
      {
        return contact;
      }
    }
    return null;
  }

  @Test
  public void anInvitationReceivedOpensTheAccountWhoseAcceptTiesIt()
      throws Exception
  {
    final Account guru = Relations.other("guru", true);
    final Account me = Relations.me("me");
    // The invitation is sent before the app starts, so the contact list already holds guru as an
    // inviter when it opens.
    services().sendTieInvitations(guru.accountId, KappsApplication.FRONT_ID, null, me.nickName);
    final Activity home = Accounts.start();
    home.findViewById(R.id.myContacts).performClick();
    final Activity myContacts = Screens.open(Screens.next(5000));
    Screens.settle(1000);
    Relations.click(myContacts, guru.nickName);
    final Activity account = Screens.open(Screens.next(5000));
    Screens.settle(1000);
    assertTrue(Screens.text(account), Screens.text(account).startsWith("Account\n" + guru.nickName + "\nShared : 0\nApplications : 0\nGuru " + guru.nickName));
    assertEquals(View.VISIBLE, account.findViewById(R.id.nickNameBadge).getVisibility());
    // A received invitation shows only accept and reject: no follow, no tie, no page.
    assertEquals(Arrays.asList("accept", "reject"), buttons(account));
    account.findViewById(R.id.accept).performClick();
    // Accept closes the screen at once, but the tie reaches the backend only when the service
    // runs. That is why isTied is read after runServices.
    assertTrue(account.isFinishing());
    assertEquals(Arrays.asList(".service.ContactInvitationService"), Relations.runServices());
    assertTrue(contact(me, guru).isTied());
  }


  @Test
  public void eachRelationShowsItsButtons()
      throws Exception
  {
    final Account guru = Relations.other("guru", true);
    final Account stranger = Relations.other("stranger", false);
    final Account followed = Relations.other("followed", true);
    final Account tied = Relations.other("tied", false);
    final Account inviter = Relations.other("inviter", false);
    final Account invited = Relations.other("invited", false);
    final Account me = Relations.me("me");
    services().followAccount(me.accountId, KappsApplication.FRONT_ID, followed.nickName);
    services().sendTieInvitations(tied.accountId, KappsApplication.FRONT_ID, null, me.nickName);
    services().acceptTieInvitation(me.accountId, KappsApplication.FRONT_ID, tied.accountId, true);
    services().sendTieInvitations(inviter.accountId, KappsApplication.FRONT_ID, null, me.nickName);
    services().sendTieInvitations(me.accountId, KappsApplication.FRONT_ID, null, invited.nickName);
    Accounts.start();
    // Who is not a contact comes as the latest connections give it, with the page about accounts
    assertEquals(Arrays.asList("follow", "tie", "page"), buttons(open(guru)));
    // A stranger who is not a guru gets tie but no follow. My own account gets only the page.
    assertEquals(Arrays.asList("tie", "page"), buttons(open(stranger)));
    assertEquals(Arrays.asList("page"), buttons(open(me)));
    assertEquals(Arrays.asList("unfollow"), buttons(open(contact(me, followed))));
    assertEquals(Arrays.asList("untie"), buttons(open(contact(me, tied))));
    assertEquals(Arrays.asList("accept", "reject"), buttons(open(contact(me, inviter))));
    assertEquals(Arrays.asList(), buttons(open(contact(me, invited))));

    // Each button reaches the backend through its service, after a confirmation for what undoes a relation
    open(guru).findViewById(R.id.follow).performClick();
    open(stranger).findViewById(R.id.tie).performClick();
    open(contact(me, followed)).findViewById(R.id.unfollow).performClick();
    Relations.confirm();
    open(contact(me, tied)).findViewById(R.id.untie).performClick();
    Relations.confirm();
    open(contact(me, inviter)).findViewById(R.id.reject).performClick();
    Relations.confirm();
    // The services ran in click order, one per click. A reject goes through the same service as an
    // accept.
    assertEquals(Arrays.asList(".service.FollowAccountService", ".service.TieAccountService", ".service.UnfollowContactService",
        ".service.UntieContactService", ".service.ContactInvitationService"), Relations.runServices());
    assertTrue(contact(me, guru).isFollowing());
    // The tie request to stranger stays pending on my side, whereas guru is followed at once.
    assertTrue(contact(me, stranger).isPendingSent());
    // Unfollow, untie and reject all remove the account from my contact list.
    assertEquals(null, contact(me, followed));
    assertEquals(null, contact(me, tied));
    assertEquals(null, contact(me, inviter));
  }

  @Test
  public void anAnonymousAccountIsToldThatItNeedsAnAccount()
      throws Exception
  {
    final Account stranger = Relations.other("stranger", false);
    Relations.me("me");
    final String nickName = Accounts.newNickName("anonymous");
    // Created with a null email, unlike Accounts.signUp, and then remembered as the account the
    // app runs with.
    final Account anonymous = services().createAccount(null, nickName, null, KappsApplication.FRONT_ID);
    KappsApplication.rememberAccount(RuntimeEnvironment.getApplication(), anonymous.status, anonymous.accountId, nickName, null);
    Accounts.start();
    open(stranger).findViewById(R.id.tie).performClick();
    assertEquals(Arrays.asList(".service.TieAccountService"), Relations.runServices());
    // The tie service still runs and answers with this toast, and nothing reaches the backend: the
    // stranger's contact list stays empty.
    assertEquals("This needs an account.", ShadowToast.getTextOfLatestToast());
    assertTrue(services().getContacts(false, stranger.accountId, KappsApplication.FRONT_ID).isEmpty());
  }

}
