/*
 * Runs the account start flows end to end under Robolectric, driven through AccountJobs and
 * Screens against the server from KappsApplication.getKappsServices. setUp makes each test a fresh
 * device whose EULA is accepted and whose splash screen is uninitialized. Each test creates server
 * accounts with unique nicknames from Accounts.newNickName and fills the login through fill or
 * signIn. It then checks the mode given to BasisSetupActivity, the account fields held statically
 * by KappsApplication, and the events remembered. That static state outlives single steps, which
 * is why one test calls setUp again partway through.
 */
package com.talvovel.kapps;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import com.talvovel.droid4me.app.SmartSplashScreenActivity;
import com.talvovel.kapps.bo.Account;
import com.talvovel.kapps.bo.AccountContact;
import com.talvovel.kapps.bo.Contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs that the start leads to: sign up, log in or go on anonymously, the errors that the login maps, an
 * anonymous account turned into a real one, a second device registered through the e-mailed link, and an invitation
 * link accepted.
 */
@RunWith(KappsTestRunner.class)
public final class AccountStartTest
{

  @Before
  public void setUp()
  {
    // Each test starts as a new device whose EULA has been accepted
    KappsApplication.getEventHandler().forgetAll(Phone.prepare());
    KappsApplication.getEventHandler().remember(RuntimeEnvironment.getApplication(), KappsApplication.Event.EulaAccepted);
    // Marking the splash screen uninitialized makes each launch go through it again.
    SmartSplashScreenActivity.markAsUnitialized(KappsSplashScreenActivity.class);
  }

  @Test
  public void signingUpRunsTheWizardThenOpensHome()
      throws Exception
  {
    final String nickName = Accounts.newNickName("signer");
    // An unchecked existing-account box with an e-mail given creates an account, so the setup
    // screen opens in Registered mode.
    final Activity setup = Screens.open(signIn(AccountJobs.launch(LoginActivity.class), nickName, nickName + "@mail.example", false));
    assertEquals(BasisSetupActivity.Mode.Registered, setup.getIntent().getSerializableExtra("mode"));
    // Runs the services started by the registration, for up to 10 s, before the setup screen is
    // left.
    AccountJobs.runServices(10000);
    ((Button) setup.findViewById(R.id.next)).performClick();
    Screens.open(Screens.next(5000));
    // The first-run wizard declares the installed applications, retrieves and sends their ratings, then lists them
    final Activity wizard = Screens.open(Screens.next(10000));
    assertEquals(ShareAppsActivity.class, wizard.getClass());
    // Up to 20 s for the wizard's services; isOver holds only once the sending service has
    // completed its sends.
    AccountJobs.runServices(20000);
    assertTrue(KappsApplication.getRegistrationProcess().isOver(wizard));
    assertTrue(AccountJobs.text(wizard, "Pocket Chess").contains("Pocket Chess"));
    ((Button) wizard.findViewById(R.id.button2)).performClick();
    final Intent sharing = Screens.next(5000);
    final Activity rating = Screens.open(sharing);
    // The sharing screen's result code is delivered to the wizard through its shadow.
    shadowOf(wizard).receiveResult(sharing, shadowOf(rating).getResultCode(), null);
    assertTrue(KappsApplication.getEventHandler().hasHappened(wizard, KappsApplication.Event.WizardRun));
    final Activity home = Screens.open(Screens.next(5000));
    assertEquals(HomeActivity.class, home.getClass());
    final String footer = nickName + "\n3 installed, 3 declared, 0 shared";
    // The first argument prints the whole screen text if the footer with "3 installed, 3 declared,
    // 0 shared" never appears.
    assertTrue(Screens.text(home), AccountJobs.text(home, footer).contains(footer));
  }

  @Test
  public void loggingInAgainWithAnExistingAccountSkipsTheWizard()
      throws Exception
  {
    final String nickName = Accounts.newNickName("back");
    // The account is created for this device's FRONT_ID, so signing in with the box checked and no
    // e-mail finds it in Back mode.
    final Account account = KappsApplication.getKappsServices().createAccount(null, nickName, nickName + "@mail.example", KappsApplication.FRONT_ID);
    final Activity setup = Screens.open(signIn(AccountJobs.launch(LoginActivity.class), nickName, null, true));
    assertEquals(BasisSetupActivity.Mode.Back, setup.getIntent().getSerializableExtra("mode"));
    assertEquals(account.accountId, KappsApplication.ACCOUNT_ID);
    ((Button) setup.findViewById(R.id.next)).performClick();
    assertEquals(HomeActivity.class, Screens.open(Screens.next(5000)).getClass());
    // The wizard counts as run although it was never shown in this flow.
    assertTrue(KappsApplication.getEventHandler().hasHappened(setup, KappsApplication.Event.WizardRun));
  }

  @Test
  public void laterOnGoesOnAnonymouslyWithTheSameAccountEachTime()
      throws Exception
  {
    String accountId = null;
    // Two rounds: the first round's id is kept, and the second must match it, so two launches
    // after a data wipe reach one anonymous account.
    for (int time = 0; time < 2; time++)
    {
      // The second time, as after the device's data were cleared
      setUp();
      final Activity login = AccountJobs.launch(LoginActivity.class);
      ((Button) login.findViewById(R.id.laterOn)).performClick();
      assertEquals(HomeActivity.class.getName(), Screens.next(10000).getComponent().getClassName());
      assertEquals(Contact.Status.Anonymous, KappsApplication.ACCOUNT_STATUS);
      // An anonymous account takes the device's FRONT_ID as its nickname.
      assertEquals(KappsApplication.FRONT_ID, KappsApplication.ACCOUNT_NICKNAME);
      assertTrue(KappsApplication.getEventHandler().hasHappened(login, KappsApplication.Event.WizardRun));
      assertTrue(accountId == null || accountId.equals(KappsApplication.ACCOUNT_ID));
      accountId = KappsApplication.ACCOUNT_ID;
    }
  }

  @Test
  public void theLoginMapsTheServerErrors()
      throws Exception
  {
    final String taken = Accounts.newNickName("taken");
    // Created under another front id, so that this device finds the nickname taken.
    KappsApplication.getKappsServices().createAccount(null, taken, taken + "@mail.example", "other-device");
    final Activity login = AccountJobs.launch(LoginActivity.class);
    // Each row holds the nickname, the e-mail and the expected dialog message; the second row has
    // a malformed address and the third a nickname with spaces and a '!'.
    final String[][] cases = { { taken, "new@mail.example", login.getString(R.string.Login_dialogMessage_alreadyExistingNickname) },
        { Accounts.newNickName("mail"), "no e-mail", login.getString(R.string.Login_dialogMessage_invalidEmail) },
        { "no nick-name!", "new@mail.example", login.getString(R.string.Login_dialogMessage_invalidNickName) } };
    for (String[] tried : cases)
    {
      fill(login, tried[0], tried[1], false);
      assertEquals(tried[2], shadowOf(AccountJobs.dialog()).getMessage());
      AccountJobs.ok();
      // After OK the login stays open for another try.
      assertFalse(login.isFinishing());
    }
    // The account exists but not on this device: the user is offered to register it
    fill(login, taken, null, true);
    assertEquals(login.getString(R.string.Login_dialogMessage_unregisteredDeviceFailure), shadowOf(AccountJobs.dialog()).getMessage());
    AccountJobs.ok();
    final Intent registerNewDevice = Screens.next(1000);
    assertEquals(RegisterNewDeviceActivity.class.getName(), registerNewDevice.getComponent().getClassName());
    assertEquals(taken, registerNewDevice.getStringExtra("nickName"));
    // Only the registration screen is reached; no account is yet registered on this device.
    assertFalse(KappsApplication.getEventHandler().hasHappened(login, KappsApplication.Event.AccountRegistered));
  }

  @Test
  public void aSecondDeviceIsRegisteredThroughTheEmailedLink()
      throws Exception
  {
    final String nickName = Accounts.newNickName("owner");
    // An address whose encoded form holds a '/'
    final String email = "owner9@mail.example";
    // The encoded address must hold a '/', or the link parsing across path segments would go
    // untested.
    assertTrue(InvitationActivity.encrypt(email).contains("/"));
    final Account account = KappsApplication.getKappsServices().createAccount(null, nickName, email, "first-device");
    // A link made on another device is refused
    final Activity refused = AccountJobs.reach(AccountJobs.view("http://invitations.example/account/newdevice/" + InvitationActivity.encrypt(email) + "/"
        + InvitationActivity.encrypt("first-device") + "/" + nickName), LoginActivity.class);
    // The link names the front id "first-device", not this one, so a dialog shows; performClick
    // returning false means no click handler ran on sign-in.
    assertTrue(AccountJobs.dialog().isShowing());
    assertFalse(refused.findViewById(R.id.signIn).performClick());
    AccountJobs.dialog().dismiss();
    // The existing nickname is unknown on this device, and OK on the resulting dialog opens
    // RegisterNewDeviceActivity.
    fill(AccountJobs.launch(LoginActivity.class), nickName, null, true);
    AccountJobs.ok();
    final Activity registerNewDevice = Screens.open(Screens.next(1000));
    // The e-mail is the phone's, which the user changes for the account's
    assertEquals(Phone.GOOGLE_ACCOUNT.name, ((EditText) registerNewDevice.findViewById(R.id.email)).getText().toString());
    ((EditText) registerNewDevice.findViewById(R.id.email)).setText(email);
    ((Button) registerNewDevice.findViewById(R.id.button2)).performClick();
    // The mail goes out through a chooser intent that wraps the actual send intent.
    final Intent chooser = Screens.next(1000);
    final Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(email, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    // The first such link in the mail body is the one that gets opened.
    final Matcher link = Pattern.compile("http://invitations\\.example/\\S+").matcher(mail.getStringExtra(Intent.EXTRA_TEXT));
    assertTrue(link.find());
    // The user opens the link on this device
    final Activity login = AccountJobs.reach(AccountJobs.view(link.group()), LoginActivity.class);
    // The link fixes the nickname, so its field is disabled.
    assertFalse(((EditText) login.findViewById(R.id.nickName)).isEnabled());
    ((Button) login.findViewById(R.id.signIn)).performClick();
    final Activity setup = Screens.open(Screens.next(10000));
    assertEquals(BasisSetupActivity.Mode.NewDevice, setup.getIntent().getSerializableExtra("mode"));
    assertEquals(account.accountId, KappsApplication.ACCOUNT_ID);
    // Signing in from this front id now returns the same account, which shows the device is
    // registered.
    assertEquals(account.accountId, KappsApplication.getKappsServices().signIn(KappsApplication.FRONT_ID, nickName).accountId);
  }

  @Test
  public void anInvitationCreatesAnAccountTiedToTheInviterOrTiesTheExistingOne()
      throws Exception
  {
    final String inviter = Accounts.newNickName("inviter");
    KappsApplication.getKappsServices().createAccount(null, inviter, inviter + "@mail.example", "inviter-device");
    final String nickName = Accounts.newNickName("invited");
    // The link as SendInvitationActivity writes it, to an address whose encoded form holds no '/'
    final String email = "invited@mail.example";
    // This device has no account yet, so the invitation creates one, in RegisteredAndTied mode,
    // already tied to the inviter.
    Activity invitation = AccountJobs.reach(AccountJobs.view("http://kapps.example/account/invitation/" + InvitationActivity.encrypt(email) + "/" + inviter),
        InvitationActivity.class);
    ((EditText) invitation.findViewById(R.id.nickName)).setText(nickName);
    ((Button) invitation.findViewById(R.id.go)).performClick();
    Activity setup = Screens.open(Screens.next(10000));
    assertEquals(BasisSetupActivity.Mode.RegisteredAndTied, setup.getIntent().getSerializableExtra("mode"));
    assertEquals(nickName, KappsApplication.ACCOUNT_NICKNAME);
    assertEquals(email, KappsApplication.ACCOUNT_EMAIL);
    assertTrue(tiedTo(inviter));
    // Another inviter's link, once registered and the wizard run, ties the accounts
    KappsApplication.getEventHandler().remember(setup, KappsApplication.Event.WizardRun);
    final String second = Accounts.newNickName("inviter");
    KappsApplication.getKappsServices().createAccount(null, second, second + "@mail.example", "second-device");
    invitation = AccountJobs.reach(AccountJobs.view("http://kapps.example/account/invitation/" + InvitationActivity.encrypt(email) + "/" + second),
        InvitationActivity.class);
    ((Button) invitation.findViewById(R.id.go)).performClick();
    setup = Screens.open(Screens.next(10000));
    // An already registered account that has run the wizard is only tied to the new inviter, in
    // Invited mode.
    assertEquals(BasisSetupActivity.Mode.Invited, setup.getIntent().getSerializableExtra("mode"));
    assertTrue(tiedTo(second));
  }

  @Test
  public void anAnonymousAccountTurnedIntoARealOneReturnsToTheScreenFirstAskedFor()
      throws Exception
  {
    ((Button) AccountJobs.launch(LoginActivity.class).findViewById(R.id.laterOn)).performClick();
    // Waits until Home is started, without opening it.
    Screens.next(10000);
    final Intent myAccount = new Intent(RuntimeEnvironment.getApplication(), MyAccountActivity.class);
    // Opening My Account while anonymous leads to the account proposal, and OK on it starts the
    // login flagged FROM_ANONYMOUS.
    Screens.open(myAccount);
    final Activity proposal = Screens.open(Screens.next(2000));
    assertEquals(CreateAccountProposalActivity.class, proposal.getClass());
    AccountJobs.ok();
    final Intent loginIntent = Screens.next(1000);
    assertTrue(loginIntent.getBooleanExtra(LoginActivity.FROM_ANONYMOUS, false));
    final String nickName = Accounts.newNickName("upgraded");
    final Activity setup = Screens.open(signIn(Screens.open(loginIntent), nickName, nickName + "@mail.example", false));
    // The former anonymous account is now Private.
    assertEquals(Contact.Status.Private, KappsApplication.ACCOUNT_STATUS);
    ((Button) setup.findViewById(R.id.next)).performClick();
    // After setup the app returns to My Account, the screen first asked for.
    assertEquals(MyAccountActivity.class.getName(), Screens.next(1000).getComponent().getClassName());
  }

  private static boolean tiedTo(String nickName)
      throws Exception
  {
    // Returns the tie state of the contact with that nickname, and false when no contact has it.
    for (AccountContact contact : KappsApplication.getKappsServices().getContacts(false, KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID))
    {
      if (contact.nickName.equals(nickName))
      {
        return contact.isTied();
      }
    }
    return false;
  }

  private static void fill(Activity login, String nickName, String email, boolean existingAccount)
  {
    ((CheckBox) login.findViewById(R.id.existingAccount)).setChecked(existingAccount);
    ((EditText) login.findViewById(R.id.nickName)).setText(nickName);
    // A null e-mail leaves the field untouched, as existing-account logins need none.
    if (email != null)
    {
      ((EditText) login.findViewById(R.id.email)).setText(email);
    }
    ((Button) login.findViewById(R.id.signIn)).performClick();
  }

  /**
   * @return the intent of the screen that the login opens
   */
  private static Intent signIn(Activity login, String nickName, String email, boolean existingAccount)
      throws Exception
  {
    // Waits up to 10 s for the screen that the login starts.
    fill(login, nickName, email, existingAccount);
    return Screens.next(10000);
  }

}
