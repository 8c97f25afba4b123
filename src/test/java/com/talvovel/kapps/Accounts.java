/*
 * Sets up a signed-up device and starts the app for tests. signUp must run before start, so the
 * launcher finds a remembered account with the EULA and the wizard already marked.
 */
package com.talvovel.kapps;

import android.app.Activity;
import android.app.Application;

import com.talvovel.kapps.bo.Account;

/**
 * A registered device for the jobs that come after the start flow: the account is created on the backend stand-in
 * through the app's own web services and remembered as the login screen does, with the EULA accepted and the
 * first-run wizard done.
 */
public final class Accounts
{

  private static int counter;

  /**
   * @return a nickname that no other test of this JVM uses
   */
  public static String newNickName(String prefix)
  {
    // The counter is shared by all prefixes and increments before use, so the first call gives
    // "me1" and each call in the JVM gets a new number.
    return prefix + (++counter);
  }

  public static Account signUp(String nickName)
      throws Exception
  {
    final Application application = Phone.prepare();
    final String email = nickName + "@mail.example";
    final Account account = KappsApplication.getKappsServices().createAccount(null, nickName, email, KappsApplication.FRONT_ID);
    KappsApplication.rememberAccount(application, account.status, account.accountId, account.nickName, email);
    KappsApplication.getEventHandler().remember(application, KappsApplication.Event.EulaAccepted);
    KappsApplication.getEventHandler().remember(application, KappsApplication.Event.WizardRun);
    return account;
  }

  /**
   * Starts the program from its launcher, as the phone does, and opens the screen that the splash hands on to.
   */
  public static Activity start()
      throws Exception
  {
    Screens.open(Screens.launcher("Kapps"));
    // The splash hands on to another screen, which is waited for up to ten seconds.
    return Screens.open(Screens.next(10000));
  }

}
