/*
 * Gates the intent services that act on contacts. onHandleIntent is final and calls the subclass's
 * onHandleIntentCustom only when an account id exists, the account is not anonymous and the
 * registration process is over; otherwise it only shows a toast. Toasts are posted through a
 * main-looper handler because intent services handle intents on a worker thread.
 */
package com.talvovel.kapps.service;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.talvovel.droid4me.app.SmartIntentService;
import com.talvovel.kapps.KappsApplication;
import com.talvovel.kapps.R;
import com.talvovel.kapps.bo.Contact;

/**
 * The parent of the services acting on the account's contacts: they only run for a non anonymous account whose registration is over.
 */
public abstract class RequiresUnanonymousService
    extends SmartIntentService
{

  /**
   * Runs on the main thread, for the toasts.
   */
  protected final Handler handler = new Handler(Looper.getMainLooper());

  public RequiresUnanonymousService()
  {
  }

  public RequiresUnanonymousService(String name)
  {
    super(name);
  }

  @Override
  protected final void onHandleIntent(Intent intent)
  {
    // The account check comes first, so an anonymous account gets the account-required message
    // even while registration is running.
    if (KappsApplication.ACCOUNT_ID == null || KappsApplication.ACCOUNT_STATUS == Contact.Status.Anonymous)
    {
      toast(R.string.RequiresUnanonymous_toast_accountRequired, Toast.LENGTH_LONG);
    }
    else if (KappsApplication.getRegistrationProcess().isOver(this) == false)
    {
      toast(R.string.RequiresUnanonymous_toast_inProgress, Toast.LENGTH_LONG);
    }
    else
    {
      onHandleIntentCustom(intent);
    }
  }

  /**
   * Does the work, once the account is known to be a real one.
   */
  protected abstract void onHandleIntentCustom(Intent intent);

  /**
   * Shows the toast from the main thread.
   */
  protected final void toast(final int textResourceId, final int duration)
  {
    // The parameters are final so that the posted Runnable can capture them.
    handler.post(new Runnable()
    {
      public void run()
      {
        Toast.makeText(RequiresUnanonymousService.this, textResourceId, duration).show();
      }
    });
  }

}
