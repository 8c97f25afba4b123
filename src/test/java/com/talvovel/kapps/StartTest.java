/*
 * Covers the first launch. Before each test, the event history, the splash state and the Market
 * services are reset, so that the device counts as new. Each test then follows the intents from
 * the launcher through the splash and Home's redirect to the help, the Market check and the login.
 * The tests differ only in what comes before the launch, such as no Google account or a refused
 * Market token.
 */
package com.talvovel.kapps;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import com.talvovel.droid4me.app.SmartSplashScreenActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start flow on a new device: the splash, then the EULA and help gallery, the Market check and the login.
 */
@RunWith(KappsTestRunner.class)
public final class StartTest
{

  @Before
  public void setUp()
  {
    // Each test starts as a new device would
    KappsApplication.getEventHandler().forgetAll(Phone.prepare());
    SmartSplashScreenActivity.markAsUnitialized(KappsSplashScreenActivity.class);
    KappsApplication.forgetAndroidMarkeServices();
  }

  @Test
  public void theSplashShowsTheCountsThenTheHelpOnANewDevice()
      throws Exception
  {
    final Activity splash = Screens.open(Screens.launcher("Kapps"));
    assertEquals(KappsSplashScreenActivity.class, splash.getClass());
    final Intent home = Screens.next(10000);
    assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
    // The splash text must contain both counts in the form "12 members, 40 applications", and the
    // full text is the failure message so that a mismatch shows what was displayed.
    assertTrue(Screens.text(splash), Screens.text(splash).matches("(?s).*\\d+ members, \\d+ applications.*"));
    // The EULA has not been accepted: the redirector sends the home screen to the help gallery
    Screens.open(home);
    assertEquals(HelpActivity.class.getName(), Screens.next(10000).getComponent().getClassName());
  }

  @Test
  public void acceptingTheEulaChecksTheMarketThenOpensTheLogin()
      throws Exception
  {
    Screens.open(Screens.launcher("Kapps"));
    Screens.open(Screens.next(10000));
    final Activity help = Screens.open(Screens.next(10000));
    ((Button) help.findViewById(R.id.enter)).performClick();
    // The Market answered the probe: back to the screen first asked for, which now needs an account
    final Intent home = Screens.next(10000);
    assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
    Screens.open(home);
    assertEquals(LoginActivity.class.getName(), Screens.next(10000).getComponent().getClassName());
    // The enter button records the EULA as accepted, and with no account yet the start ends at the
    // login.
    assertTrue(KappsApplication.getEventHandler().hasHappened(help, KappsApplication.Event.EulaAccepted));
  }

  @Test
  public void aNetworkChangeWithNoGoogleAccountLetsTheStartGoOn()
      throws Exception
  {
    // With no Google account, connectivity is dropped and then restored by two broadcasts, and the
    // start must still reach the help rather than stall.
    shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).removeAllAccounts();
    Screens.open(Screens.launcher("Kapps"));
    final Intent home = Screens.next(10000);
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE").putExtra("noConnectivity", true));
    Screens.settle(100);
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
    Screens.settle(100);
    Screens.open(home);
    assertEquals(HelpActivity.class.getName(), Screens.next(10000).getComponent().getClassName());
  }

  @Test
  public void aRefusedMarketIsOpenedThenTheEulaPageShows()
      throws Exception
  {
    // The Market refuses the phone's token
    AccountManager.get(RuntimeEnvironment.getApplication()).setAuthToken(Phone.GOOGLE_ACCOUNT, "android", "");
    Screens.open(Screens.launcher("Kapps"));
    Screens.open(Screens.next(10000));
    final Activity help = Screens.open(Screens.next(10000));
    ((Button) help.findViewById(R.id.enter)).performClick();
    AccountJobs.ok();
    final Intent market = Screens.next(1000);
    assertEquals("com.android.vending", market.getComponent().getPackageName());
    // A cancelled result from the Market screen leads to the setup activity in EULA mode, which
    // stays open and starts nothing further.
    shadowOf(help).receiveResult(market, Activity.RESULT_CANCELED, null);
    final Intent eula = Screens.next(1000);
    assertEquals(BasisSetupActivity.Mode.Eula, eula.getSerializableExtra(BasisSetupActivity.MODE));
    final Activity setup = Screens.open(eula);
    assertFalse(setup.isFinishing());
    assertNull(Screens.next(500));
  }

}
