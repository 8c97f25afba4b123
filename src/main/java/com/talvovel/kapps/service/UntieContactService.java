/*
 * Unties the current account from the account whose id the intent carries, in a background
 * service, and reports the outcome with a toast. On success it remembers and broadcasts the
 * Contacts and LatestConnections notifications; a call failure only shows a long toast.
 */
package com.talvovel.kapps.service;

import android.content.Intent;
import android.widget.Toast;

import com.talvovel.droid4me.ws.WebServiceCaller;
import com.talvovel.kapps.KappsApplication;
import com.talvovel.kapps.R;

/**
 * Unties a contact.
 */
public final class UntieContactService
    extends RequiresUnanonymousService
{

  /**
   * Extra key for the other account's id, unlike the static KappsApplication.ACCOUNT_ID, which is
   * the current user's.
   */
  public final static String ACCOUNT_ID = "accountId";

  public UntieContactService()
  {
  }

  public UntieContactService(String name)
  {
    super(name);
  }

  @Override
  protected void onHandleIntentCustom(Intent intent)
  {
    try
    {
      KappsApplication.getKappsServices().untieContact(KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID, intent.getStringExtra(ACCOUNT_ID));
      toast(R.string.UntieContact_toast_success, Toast.LENGTH_SHORT);
      KappsApplication.getNotifier().rememberAndBroadcast(this, KappsApplication.NotificationKind.Contacts);
      KappsApplication.getNotifier().rememberAndBroadcast(this, KappsApplication.NotificationKind.LatestConnections);
    }
    catch (WebServiceCaller.CallException exception)
    {
      toast(R.string.UntieContact_toast_failure, Toast.LENGTH_LONG);
    }
  }

}
