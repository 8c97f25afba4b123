/*
 * Sends an accept or reject answer for a contact invitation, passing the account from the intent's
 * ACCOUNT_ID extra along with the application's own account and front IDs, then reports the
 * outcome with a toast posted through the inherited handler. Only when the server call returns
 * normally are the Contacts and LatestConnections notification kinds remembered and broadcast; a
 * CallException skips them and shows the failure toast instead.
 */
package com.talvovel.kapps.service;

import android.content.Intent;
import android.widget.Toast;

import com.talvovel.droid4me.ws.WebServiceCaller;
import com.talvovel.kapps.KappsApplication;
import com.talvovel.kapps.R;

/**
 * Accepts or rejects a contact invitation.
 */
public final class ContactInvitationService
    extends RequiresUnanonymousService
{

  public final static String ACCOUNT_ID = "accountId";

  public final static String ACCEPT = "accept";

  public ContactInvitationService()
  {
  }

  public ContactInvitationService(String name)
  {
    super(name);
  }

  @Override
  protected void onHandleIntentCustom(Intent intent)
  {
    // A missing ACCEPT extra counts as acceptance, so an intent without it accepts the invitation.
    final boolean accept = intent.getBooleanExtra(ACCEPT, true);
    try
    {
      KappsApplication.getKappsServices().acceptTieInvitation(KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID, intent.getStringExtra(ACCOUNT_ID),
          accept);
      handler.post(new Runnable()
      {

        public void run()
        {
          Toast.makeText(ContactInvitationService.this, accept ? R.string.ContactInvitation_toast_accepted_success : R.string.ContactInvitation_toast_rejected_success,
              Toast.LENGTH_SHORT).show();
        }

      });
      // Both kinds are touched because an answered invitation can change the contact list as well
      // as the latest connections.
      KappsApplication.getNotifier().rememberAndBroadcast(this, KappsApplication.NotificationKind.Contacts);
      KappsApplication.getNotifier().rememberAndBroadcast(this, KappsApplication.NotificationKind.LatestConnections);
    }
    catch (WebServiceCaller.CallException exception)
    {
      handler.post(new Runnable()
      {
        public void run()
        {
          Toast.makeText(ContactInvitationService.this, accept ? R.string.ContactInvitation_toast_accepted_failure : R.string.ContactInvitation_toast_rejected_failure,
              Toast.LENGTH_LONG).show();
        }
      });
    }
  }
}
