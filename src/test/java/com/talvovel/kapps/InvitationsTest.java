package com.talvovel.kapps;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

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
    final View row = Relations.row(activity, nickName);
    final ListView list = Relations.list(activity);
    final float y = row.getTop() + row.getHeight() / 2f;
    final long start = SystemClock.uptimeMillis();
    list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 10, y, 0));
    list.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_MOVE, 150, y, 0));
    list.dispatchTouchEvent(MotionEvent.obtain(start, start + 40, MotionEvent.ACTION_UP, 300, y, 0));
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
    services().sendTieInvitations(friend.accountId, KappsApplication.FRONT_ID, null, friendOfFriend.nickName);
    services().acceptTieInvitation(friendOfFriend.accountId, KappsApplication.FRONT_ID, friend.accountId, true);
    final Account me = Relations.me("me");
    services().sendTieInvitations(friend.accountId, KappsApplication.FRONT_ID, null, me.nickName);
    services().acceptTieInvitation(me.accountId, KappsApplication.FRONT_ID, friend.accountId, true);

    final Activity home = Accounts.start();
    home.findViewById(R.id.timeline).performClick();
    final Activity timeline = Screens.open(Screens.next(5000));
    Screens.settle(1500);
    final List<Object> timelineRows = Relations.rows(timeline);
    for (int position = 0; position < timelineRows.size(); position++)
    {
      if (timelineRows.get(position) instanceof List)
      {
        Relations.list(timeline).performItemClick(null, position, 0);
      }
    }
    final Activity latest = Screens.open(Screens.next(5000));
    assertEquals(LatestConnectionsActivity.class, latest.getClass());
    Screens.settle(1000);
    assertEquals(Arrays.asList("New gurus", guru.nickName, "New members", friendOfFriend.nickName, active.nickName), MyContactsTest.shown(latest));
    assertTrue(Screens.text(latest), Screens.text(latest).contains("Connected to " + friend.nickName));
    Relations.click(latest, active.nickName);
    final Intent account = Screens.next(1000);
    assertEquals(AccountActivity.class.getName(), account.getComponent().getClassName());
    assertEquals(active.accountId, ((Contact) account.getSerializableExtra("account")).accountId);

    // A guru is followed, anyone else tied to
    assertEquals(Arrays.asList("Follow", "View"), Relations.quickActions(latest, guru.nickName));
    assertEquals(Arrays.asList("Tie", "View"), Relations.quickActions(latest, friendOfFriend.nickName));
    Relations.choose("Tie");
    assertEquals(Arrays.asList(".service.TieAccountService"), Relations.runServices());
    assertEquals(Contact.Relationship.PendingSentInvitation, relation(me, friendOfFriend));
    assertEquals(Arrays.asList("New gurus", guru.nickName, "New members", active.nickName), MyContactsTest.shown(latest));

    // The selected are invited at once
    final View send = latest.findViewById(R.id.button2);
    assertEquals(false, send.isEnabled());
    swipe(latest, active.nickName);
    assertTrue(send.isEnabled());
    send.performClick();
    Screens.settle(1500);
    assertTrue(latest.isFinishing());
    assertEquals(Contact.Relationship.PendingSentInvitation, relation(me, active));
  }

}
