/*
 * Asks the server to follow the account whose nickname is in the ACCOUNT_NICKNAME extra, then
 * reports the outcome with a toast posted through the inherited handler. On success the Contacts
 * and LatestConnections notification kinds are remembered and broadcast; a CallException skips
 * that and shows a longer failure toast instead.
 */
package com.talvovel.kapps.service;

import android.content.Intent;
import android.widget.Toast;

import com.talvovel.droid4me.ws.WebServiceCaller;
import com.talvovel.kapps.KappsApplication;
import com.talvovel.kapps.R;

/**
 * Follows an Account.
 */
public final class FollowAccountService
    extends RequiresUnanonymousService
{

  public final static String ACCOUNT_NICKNAME = "accountNickname";

  public FollowAccountService()
  {
  }

  public FollowAccountService(String name)
  {
    super(name);
  }

  @Override
  protected void onHandleIntentCustom(Intent intent)
  {
    try
    {
      KappsApplication.getKappsServices().followAccount(KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID, intent.getStringExtra(ACCOUNT_NICKNAME));
      handler.post(new Runnable()
      {
        public void run()
        {
          Toast.makeText(FollowAccountService.this, R.string.FollowAccount_toast_success, Toast.LENGTH_SHORT).show();
        }

      });
      // Reached only when followAccount returned without a CallException, so a failed follow
      // leaves both notification kinds untouched.
      KappsApplication.getNotifier().rememberAndBroadcast(this, KappsApplication.NotificationKind.Contacts);
      KappsApplication.getNotifier().rememberAndBroadcast(this, KappsApplication.NotificationKind.LatestConnections);
    }
    catch (WebServiceCaller.CallException exception)
    {
      handler.post(new Runnable()
      {
        public void run()
        {
          Toast.makeText(FollowAccountService.this, R.string.FollowAccount_toast_failure, Toast.LENGTH_LONG).show();
        }
      });
    }
  }
}
