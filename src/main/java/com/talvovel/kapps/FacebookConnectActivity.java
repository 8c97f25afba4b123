/*
 * Runs a Facebook authorization as soon as display objects are fulfilled and reports the outcome
 * through the activity result. On completion, a low-priority pool thread asks
 * FacebookOAuthServices for the user's profile, stores the access token and profile id in
 * preferences, shows a success toast, sets RESULT_OK and finishes. Cancellation and both error
 * callbacks show a failure toast, set RESULT_CANCELED and finish. The retrieval and
 * synchronization steps do nothing.
 */
package com.talvovel.kapps;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartActivity;

import ws.FacebookOAuthServices;

/**
 * This activity runs a Facebook connect session.
 */
public final class FacebookConnectActivity
    extends SmartActivity<TitleBar.TitleBarAggregate>
    implements TitleBar.TitleBarDiscarded
{

  public void onRetrieveDisplayObjects()
  {
  }

  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
  }

  public void onFulfillDisplayObjects()
  {
    // A new Facebook object is created on each fulfil; the callbacks below capture it to read the
    // token.
    final Facebook facebook = new Facebook();
    facebook.authorize(this, "YOUR_FACEBOOK_APP_ID", Constants.FACEBOOK_APPLICATION_PERMISSIONS, new Facebook.DialogListener()
    {

      public void onComplete(Bundle values)
      {
        // The profile request runs on the low-priority pool, off the UI thread.
        AppPublics.LOW_PRIORITY_THREAD_POOL.execute(new AppPublics.GuardedCommand(getApplicationContext())
        {

          @Override
          protected void runGuarded()
              throws Exception
          {
            final String facebookToken = facebook.getAccessToken();
            try
            {
              final String facebookId = FacebookOAuthServices.getInstance().getUserProfileToken(facebookToken).getString("id");
              // Token and id are written in one commit, so both are stored together or neither is.
              getPreferences().edit().putString("facebookToken", facebookToken).putString("facebookId", facebookId).commit();
            }
            catch (Exception exception)
            {
              // The caller still gets an answer: the activity's default result, RESULT_CANCELED
              finish();
              // Rethrown to runGuarded's caller after finishing, so the success toast and
              // RESULT_OK are skipped.
              throw exception;
            }
            // Toasts must be shown on the UI thread, since this code runs on a pool thread.
            runOnUiThread(new Runnable()
            {

              public void run()
              {
                Toast.makeText(FacebookConnectActivity.this, R.string.FacebookConnect_toast_success, Toast.LENGTH_SHORT).show();
              }

            });
            // The result is set before finish, so the caller receives RESULT_OK.
            setResult(Activity.RESULT_OK);
            finish();
          }
        });

      }

      public void onCancel()
      {
        if (log.isInfoEnabled() == true)
        {
          log.warn("The Facebook connect session has been canceled");
        }
        // Failure toasts use LENGTH_LONG, success uses LENGTH_SHORT.
        runOnUiThread(new Runnable()
        {

          public void run()
          {
            Toast.makeText(FacebookConnectActivity.this, R.string.FacebookConnect_toast_failure, Toast.LENGTH_LONG).show();
          }

        });
        // Set explicitly, so every failure path returns RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        finish();
      }

      public void onFacebookError(FacebookError exception)
      {
        if (log.isWarnEnabled() == true)
        {
          log.warn("An error occurred in the Facebook connect module", exception);
        }
        runOnUiThread(new Runnable()
        {

          public void run()
          {
            Toast.makeText(FacebookConnectActivity.this, R.string.FacebookConnect_toast_failure, Toast.LENGTH_LONG).show();
          }

        });
        setResult(Activity.RESULT_CANCELED);
        finish();
      }

      public void onError(DialogError exception)
      {
        if (log.isWarnEnabled() == true)
        {
          log.warn("An error occurred in the Facebook connect module", exception);
        }
        runOnUiThread(new Runnable()
        {

          public void run()
          {
            Toast.makeText(FacebookConnectActivity.this, R.string.FacebookConnect_toast_failure, Toast.LENGTH_LONG).show();
          }

        });
        setResult(Activity.RESULT_CANCELED);
        finish();
      }

    });
  }

  public void onSynchronizeDisplayObjects()
  {
  }

}
