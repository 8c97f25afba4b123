/*
 * Collects a Twitter user name and password and checks them on a low-priority background pool
 * through the xAuth account manager. On success it stores the access token and secret in the
 * preferences. The outcome is shown as a toast back on the UI thread: success finishes with
 * RESULT_OK, and failure enables sign in again for another attempt. The lifecycle callbacks for
 * business objects are empty because the screen has nothing to load.
 */
package com.talvovel.kapps;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartActivity;
import com.twitterapime.rest.Credential;
import com.twitterapime.rest.UserAccountManager;
import com.twitterapime.xauth.Token;

/**
 * This activity runs a Twitter connect session: the user name and password give the access token through xAuth, which is kept in the
 * preferences.
 * <p>
 * It belongs to the wizard, since the sharing activity may start it while the wizard runs.
 */
public final class TwitterConnectActivity
    extends SmartActivity<TitleBar.TitleBarAggregate>
    implements TitleBar.TitleBarDiscarded, KappsApplication.Wizard, View.OnClickListener
{

  private EditText userName;

  private EditText password;

  private Button signIn;

  public void onRetrieveDisplayObjects()
  {
    setContentView(R.layout.twitter_connect);
    userName = (EditText) findViewById(R.id.nickName);
    password = (EditText) findViewById(R.id.text);
    signIn = (Button) findViewById(R.id.signIn);
    signIn.setOnClickListener(this);
    // The cancel button shares the listener, and onClick treats any view other than sign in as a
    // cancel.
    findViewById(R.id.cancel).setOnClickListener(this);
  }

  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
  }

  public void onFulfillDisplayObjects()
  {
  }

  public void onSynchronizeDisplayObjects()
  {
  }

  public void onClick(View view)
  {
    if (view != signIn)
    {
      setResult(Activity.RESULT_CANCELED);
      finish();
      return;
    }
    // Disabled so that a second tap cannot start a second check while one is running; it is
    // enabled again only on failure.
    signIn.setEnabled(false);
    // The texts are read on the UI thread before the hand-off, so that the background command does
    // not touch the views.
    final String theUserName = userName.getText().toString();
    final String thePassword = password.getText().toString();
    // The credentials are checked remotely, hence off the UI thread
    AppPublics.LOW_PRIORITY_THREAD_POOL.execute(new AppPublics.GuardedCommand(getApplicationContext())
    {

      @Override
      protected void runGuarded()
          throws Exception
      {
        // Stays false when the credentials are rejected or any exception is thrown, so both cases
        // end with the failure toast.
        boolean connected = false;
        try
        {
          final UserAccountManager userAccountManager = UserAccountManager.getInstance(new Credential(theUserName, thePassword,
              Constants.TWITTER_CONSUMER_KEY, Constants.TWITTER_CONSUMER_SECRET));
          if (userAccountManager.verifyCredential() == true)
          {
            final Token token = userAccountManager.getAccessToken();
            // The token is stored before success is reported, so it is already in the preferences
            // when RESULT_OK reaches the caller.
            SettingsActivity.rememberTwitter(getPreferences(), token.getToken(), token.getSecret());
            connected = true;
          }
        }
        catch (Exception exception)
        {
          if (log.isWarnEnabled())
          {
            log.warn("Could not connect to Twitter", exception);
          }
        }
        // Copied into a final local so that the anonymous Runnable can read it.
        final boolean isConnected = connected;
        runOnUiThread(new Runnable()
        {

          public void run()
          {
            // A failure gets the longer toast.
            Toast.makeText(TwitterConnectActivity.this, isConnected == true ? R.string.TwitterConnect_toast_success : R.string.TwitterConnect_toast_failure,
                isConnected == true ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
            if (isConnected == true)
            {
              setResult(Activity.RESULT_OK);
              finish();
            }
            else
            {
              signIn.setEnabled(true);
            }
          }

        });
      }
    });
  }

}
