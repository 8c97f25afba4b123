/*
 * Sends, in a background service, a tie invitation from the current account to the account whose
 * nickname the intent carries, and reports the outcome with a toast. On success it remembers and
 * broadcasts the Contacts and LatestConnections notifications; a call failure only shows a long
 * failure toast.
 */
package com.talvovel.kapps.service;

import android.content.Intent;
import android.widget.Toast;

import com.talvovel.droid4me.ws.WebServiceCaller;
import com.talvovel.kapps.KappsApplication;
import com.talvovel.kapps.R;

/**
 * Sends a tie invitation to an account.
 */
public final class TieAccountService
    extends RequiresUnanonymousService
{

  /**
   * Intent extra key for the nickname to invite.
   */
  public final static String ACCOUNT_NICKNAME = "accountNickname";

  public TieAccountService()
  {
  }

  public TieAccountService(String name)
  {
    super(name);
  }

  @Override
  protected void onHandleIntentCustom(Intent intent)
  {
    try
    {
      KappsApplication.getKappsServices().sendTieInvitations(KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID, null, intent.getStringExtra(ACCOUNT_NICKNAME));
      toast(R.string.TieContact_toast_success, Toast.LENGTH_SHORT);
      KappsApplication.getNotifier().rememberAndBroadcast(this, KappsApplication.NotificationKind.Contacts);
      KappsApplication.getNotifier().rememberAndBroadcast(this, KappsApplication.NotificationKind.LatestConnections);
    }
    catch (WebServiceCaller.CallException exception)
    {
      toast(R.string.TieContact_toast_failure, Toast.LENGTH_LONG);
    }
  }

}
