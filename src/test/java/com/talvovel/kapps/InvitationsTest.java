/*
 * Covers the three ways to invite: from the latest connections, by e-mail or nickname, and from
 * the phone book. Tests build accounts and ties through the services and the Relations helpers,
 * open the invitation screens from Home, act on their views, then check the outcome with relation,
 * which scans the inviting account's contacts. swipe turns a row into touch events on the list.
 * PhoneBook is a content provider registered under the contacts authority, so the tie screen reads
 * its rows as the phone's contacts. Its static emails map is filled before Home starts and is
 * shared by every query.
 */
package com.talvovel.kapps;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.talvovel.kapps.bo.Account;
import com.talvovel.kapps.bo.AccountContact;
import com.talvovel.kapps.bo.Contact;

import ws.KappsServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Inviting people: from the latest connections, by e-mail or nickname, and from the phone book.
 */
@RunWith(KappsTestRunner.class)
public final class InvitationsTest
{

  private static final KappsServices services()
  {
    return KappsApplication.getKappsServices();
  }

  private static Contact.Relationship relation(Account me, Account other)
      throws Exception
  {
    // Returns PendingSentInvitation or Tied for the first contact with the other's id, checking
    // the pending state first; null when there is no such contact or it is neither.
    for (AccountContact contact : services().getContacts(false, me.accountId, KappsApplication.FRONT_ID))
    {
      if (contact.accountId.equals(other.accountId))
      {
        return contact.isPendingSent() ? Contact.Relationship.PendingSentInvitation : contact.isTied() ? Contact.Relationship.Tied : null;
      }
    }
    return null;
  }

  /**
   * Swipes the row from left to right, as a finger does.
   */
  private static void swipe(Activity activity, String nickName)
  {
    // The gesture runs at the row's vertical middle, from x 10 through 150 to 300, over 40 ms, so
    // the list sees a left-to-right drag.
    final View row = Relations.row(activity, nickName);
    final ListView list = Network.listView(activity);
    // The 2f keeps the fraction: a row at top 100 that is 45 tall gives y 122.5.
    final float y = row.getTop() + row.getHeight() / 2f;
    // MotionEvent times are on the uptime clock.
    final long start = SystemClock.uptimeMillis();
    list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 10, y, 0));
    list.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_MOVE, 150, y, 0));
    list.dispatchTouchEvent(MotionEvent.obtain(start, start + 40, MotionEvent.ACTION_UP, 300, y, 0));
    // Runs the main looper's pending work so the swipe's effect is in place before the views are
    // read.
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void latestConnectionsFromTheTimelineShowTheGurusThenTheOthersAndInviteTheSelected()
      throws Exception
  {
    final Account guru = Relations.other("guru", true);
    final Account friend = Relations.other("friend", false);
    final Account friendOfFriend = Relations.other("connected", false);
    final Account active = Relations.other("active", false);
    services().updateAccount(active.accountId, KappsApplication.FRONT_ID, active.nickName, active.nickName + "@mail.example", Contact.Status.Public, null,
        null, true);
    // friend invites friendOfFriend, who accepts, so they are tied before me joins.
    services().sendTieInvitations(friend.accountId, KappsApplication.FRONT_ID, null, friendOfFriend.nickName);
    services().acceptTieInvitation(friendOfFriend.accountId, KappsApplication.FRONT_ID, friend.accountId, true);
    final Account me = Relations.me("me");
    services().sendTieInvitations(friend.accountId, KappsApplication.FRONT_ID, null, me.nickName);
    // me then ties to friend the same way, which makes friendOfFriend a connection of me's friend.
    services().acceptTieInvitation(me.accountId, KappsApplication.FRONT_ID, friend.accountId, true);

    final Activity home = Accounts.start();
    home.findViewById(R.id.timeline).performClick();
    final Activity timeline = Screens.open(Screens.next(5000));
    Screens.settle(1500);
    final List<Object> timelineRows = Relations.rows(timeline);
    for (int position = 0; position < timelineRows.size(); position++)
    {
      // The latest connections entry is the timeline row whose item is a List; clicking it opens
      // that screen.
      if (timelineRows.get(position) instanceof List)
      {
        Network.listView(timeline).performItemClick(null, position, 0);
      }
    }
    final Activity latest = Screens.open(Screens.next(5000));
    assertEquals(LatestConnectionsActivity.class, latest.getClass());
    Screens.settle(1000);
    // Gurus come first under their header, then the other new members; each header is a row of its
    // own, and friend, already tied, is absent.
    assertEquals(Arrays.asList("New gurus", guru.nickName, "New members", friendOfFriend.nickName, active.nickName), MyContactsTest.shown(latest));
    assertTrue(Screens.text(latest), Screens.text(latest).contains("Connected to " + friend.nickName));
    Relations.click(latest, active.nickName);
    final Intent account = Screens.next(1000);
    assertEquals(AccountActivity.class.getName(), account.getComponent().getClassName());
    // The account screen gets the contact as a serializable extra named account.
    assertEquals(active.accountId, ((Contact) account.getSerializableExtra("account")).accountId);

    // A guru is followed, anyone else tied to
    assertEquals(Arrays.asList("Follow", "View"), Relations.quickActions(latest, guru.nickName));
    assertEquals(Arrays.asList("Tie", "View"), Relations.quickActions(latest, friendOfFriend.nickName));
    Relations.choose("Tie");
    // Choosing Tie runs the tie service and no other.
    assertEquals(Arrays.asList(".service.TieAccountService"), Relations.runServices());
    assertEquals(Contact.Relationship.PendingSentInvitation, relation(me, friendOfFriend));
    // Once invited, friendOfFriend leaves the list.
    assertEquals(Arrays.asList("New gurus", guru.nickName, "New members", active.nickName), MyContactsTest.shown(latest));

    // The selected are invited at once
    final View send = latest.findViewById(R.id.button2);
    // Nothing is selected yet, so sending is off until the swipe selects active.
    assertEquals(false, send.isEnabled());
    swipe(latest, active.nickName);
    assertTrue(send.isEnabled());
    send.performClick();
    Screens.settle(1500);
    // Sending finishes the screen once done.
    assertTrue(latest.isFinishing());
    assertEquals(Contact.Relationship.PendingSentInvitation, relation(me, active));
  }


  /**
   * Starts Home, taps add contacts and returns the invitation screen after letting it settle; the
   * caller creates me first.
   */
  private static Activity openSendInvitation()
      throws Exception
  {
    final Activity home = Accounts.start();
    home.findViewById(R.id.addContacts).performClick();
    final Activity invitation = Screens.open(Screens.next(5000));
    assertEquals(SendInvitationActivity.class, invitation.getClass());
    Screens.settle(500);
    return invitation;
  }

  @Test
  public void anInvitationByEmailCarriesTheLinkThatOpensTheApp()
      throws Exception
  {
    final Account me = Relations.me("me");
    final Activity invitation = openSendInvitation();
    ((EditText) invitation.findViewById(R.id.email)).setText("owner9@mail.example");
    invitation.findViewById(R.id.button2).performClick();
    final Intent email = ((Intent) Screens.next(1000).getParcelableExtra(Intent.EXTRA_INTENT));
    assertEquals("owner9@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    // The link is the invitation path, a token, then the inviter's nickname; group() is the whole
    // matched link.
    final Matcher link = Pattern.compile("http://kapps.example/account/invitation/(\\S+)/" + me.nickName).matcher(email.getStringExtra(Intent.EXTRA_TEXT));
    assertTrue(email.getStringExtra(Intent.EXTRA_TEXT), link.find());
    // The encrypted address holds a '/': the link keeps it in one segment
    assertEquals("owner9@mail.example", InvitationActivity.decrypt(Uri.parse(link.group()).getPathSegments().get(2), true));
    // The link must resolve through the package manager to InvitationActivity, so following it
    // opens the app.
    assertEquals(InvitationActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(
        new Intent(Intent.ACTION_VIEW, Uri.parse(link.group())), 0).activityInfo.name);
    assertTrue(invitation.isFinishing());
  }

  @Test
  public void anInvitationByNicknameReachesThatAccountOnly()
      throws Exception
  {
    final Account friend = Relations.other("friend", false);
    final Account me = Relations.me("me");
    final Activity invitation = openSendInvitation();
    ((CheckBox) invitation.findViewById(R.id.viaNickname)).setChecked(true);
    // Choosing the nickname hides the e-mail fields.
    assertEquals(View.GONE, invitation.findViewById(R.id.emailBlock).getVisibility());
    // No account has that nickname: the screen stays, for another try
    ((EditText) invitation.findViewById(R.id.nickName)).setText("nobody" + friend.nickName);
    invitation.findViewById(R.id.button2).performClick();
    Screens.settle(1500);
    assertEquals(false, invitation.isFinishing());
    // An unknown nickname shows the unavailable-service alert rather than a message of its own.
    assertEquals(RuntimeEnvironment.getApplication().getText(R.string.unavailableService), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    ((EditText) invitation.findViewById(R.id.nickName)).setText(friend.nickName);
    invitation.findViewById(R.id.button2).performClick();
    Screens.settle(1500);
    // A known nickname is confirmed by a toast and closes the screen, with the invitation pending.
    assertEquals("The invitation is sent.", ShadowToast.getTextOfLatestToast());
    assertTrue(invitation.isFinishing());
    assertEquals(Contact.Relationship.PendingSentInvitation, relation(me, friend));
  }

  @Test
  public void theAccountsOfThePhoneBookAreFoundAndInvited()
      throws Exception
  {
    final Account friend = Relations.other("friend", false);
    final Account stranger = Relations.other("stranger", false);
    final Account me = Relations.me("me");
    // Registers PhoneBook under the contacts authority so queries for the phone's contacts reach
    // it.
    Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
    // The friend's address is given in upper case, and the friend is still found below.
    PhoneBook.emails.put("Jane Friend", friend.nickName.toUpperCase() + "@mail.example");
    // This contact has no account and must not appear.
    PhoneBook.emails.put("Bob Nobody", "bob@mail.example");
    final Activity home = Accounts.start();
    home.findViewById(R.id.myContacts).performClick();
    final Activity myContacts = Screens.open(Screens.next(5000));
    Screens.settle(1000);
    myContacts.findViewById(R.id.discover).performClick();
    final Activity tieAccounts = Screens.open(Screens.next(5000));
    assertEquals(TieAccountsActivity.class, tieAccounts.getClass());
    Screens.settle(1500);
    // Only the phone book's accounts, with the name it gives them
    assertEquals(Arrays.asList(friend.nickName), MyContactsTest.shown(tieAccounts));
    assertTrue(Screens.text(tieAccounts), Screens.text(tieAccounts).contains("Jane Friend"));
    // The services' suggestions put the friend first.
    assertEquals(friend.accountId, services().getSuggestedAccountsToTie().get(0).accountId);
    tieAccounts.findViewById(R.id.button2).performClick();
    Screens.settle(1500);
    assertTrue(tieAccounts.isFinishing());
    assertEquals(Contact.Relationship.PendingSentInvitation, relation(me, friend));
    // stranger, outside the phone book, is left with no relation.
    assertEquals(null, relation(me, stranger));
  }

  /**
   * The phone book: the e-mails of its contacts, by name, in the columns asked for.
   */
  public static final class PhoneBook
      extends Phone.ReadOnlyProvider
  {

    /**
     * Static and insertion-ordered: every provider instance and every later test sees the same
     * entries, in the order they were put.
     */
    static final Map<String, String> emails = new LinkedHashMap<String, String>();

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
      // The columns are the projection asked for; adding by column name fills only those present,
      // so a caller asking just for the e-mail gets only that.
      final MatrixCursor cursor = new MatrixCursor(projection);
      for (Map.Entry<String, String> email : emails.entrySet())
      {
        final MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(ContactsContract.CommonDataKinds.Email.DATA, email.getValue());
        row.add(ContactsContract.Contacts.DISPLAY_NAME, email.getKey());
      }
      return cursor;
    }

  }

}
