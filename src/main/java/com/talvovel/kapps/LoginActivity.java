/*
 * Shows a login screen that signs an existing account in, creates a new account, upgrades an
 * anonymous account, or registers this device for an account named in an invitation link carried
 * by the intent data. The lifecycle callbacks depend on each other in order: views are looked up
 * first, then the intent is parsed and the HTML header is read, then the fields are filled and the
 * listeners attached. The "later on" and sign-in paths each queue a web service call on a
 * background thread pool, disable both buttons while it runs, record the resulting account and
 * then open another activity. The fields set at load time carry the chosen mode into the click
 * handlers.
 */
package com.talvovel.kapps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.ws.WebServiceCaller;
import com.talvovel.kapps.bo.Account;
import com.talvovel.kapps.bo.Contact;
import com.talvovel.kapps.service.SendRatingService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

/**
 * Asks the user for his name, and whether he already registered an account.
 * <p/>
 */
public final class LoginActivity
    extends KappsActivity
    implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, TextView.OnEditorActionListener
{

  /**
   * The intent extra indicating whether the user comes from the anonymous mode.
   */
  final static String FROM_ANONYMOUS = "fromAnonymous";

  private WebView webView;

  private CheckBox existingAccount;

  private EditText nickName;

  private EditText email;

  private Button laterOn;

  private Button signIn;

  /**
   * Read from the FROM_ANONYMOUS extra only when the intent has no data; when true, the
   * account-creation path updates the current account instead of creating one.
   */
  private boolean isAnonymous;

  /**
   * HTML read from a raw resource in onRetrieveBusinessObjects and shown in webView by
   * onFulfillDisplayObjects.
   */
  private String webViewContent;

  private String accountNickName;

  private String accountEmail;

  /**
   * Set only from an invitation link; a non-null value is what selects device registration mode
   * everywhere else in the class.
   */
  private String accountFrontId;

  @Override
  public void onRetrieveDisplayObjects()
  {
    // The layout must be inflated before the findViewById calls below, or they would all return
    // null.
    setContentView(R.layout.login);
    webView = (WebView) findViewById(R.id.webView);
    existingAccount = (CheckBox) findViewById(R.id.existingAccount);
    nickName = (EditText) findViewById(R.id.nickName);
    email = (EditText) findViewById(R.id.email);
    laterOn = (Button) findViewById(R.id.laterOn);
    signIn = (Button) findViewById(R.id.signIn);
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    final int headerResourceId;
    // Intent data is present only when the screen is opened from an invitation URL, which puts it
    // in device registration mode.
    if (getIntent().getData() != null)
    {
      // A device that already recorded a registered account refuses to be declared again for
      // another one.
      if (KappsApplication.getEventHandler().hasHappened(getApplicationContext(), KappsApplication.Event.AccountRegistered) == true)
      {
        throw new LifeCycle.BusinessObjectUnavailableException("Already connected: cannot declare a new device!");
      }
      // We have to register the redeemed account
      headerResourceId = R.raw.login_register_new_device_header;
      try
      {
        // The nick-name is the URL-decoded last path segment, so a segment such as Bob%20X becomes
        // "Bob X".
        accountNickName = URLDecoder.decode(getIntent().getData().getLastPathSegment(), "UTF-8");
      }
      catch (UnsupportedEncodingException exception)
      {
        throw new LifeCycle.BusinessObjectUnavailableException(exception);
      }
      final List<String> pathSegments = getIntent().getData().getPathSegments();
      // The email and front id are read from the third-last and second-last segments; for a path
      // with segments a, b, c, d, the email comes from b, the front id from c and the nick-name
      // from d.
      if (pathSegments.size() < 3)
      {
        throw new LifeCycle.BusinessObjectUnavailableException("Invalid registration URL!");
      }
      accountEmail = InvitationActivity.decrypt(pathSegments.get(pathSegments.size() - 3), true);
      accountFrontId = InvitationActivity.decrypt(pathSegments.get(pathSegments.size() - 2), true);
      if (log.isDebugEnabled())
      {
        log.debug("Received a new device registration invitation for the account with nick-name '" + accountNickName + "', " + //$NON-NLS-1$ //$NON-NLS-2$
            "e-mail '" + accountEmail + "', front id '" + accountFrontId + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      }
      // The invitation must target this device's own FRONT_ID; a link meant for another device is
      // rejected.
      if (KappsApplication.FRONT_ID.equals(accountFrontId) == false)
      {
        throw new LifeCycle.BusinessObjectUnavailableException("Invalid registration URL!");
      }
    }
    else
    {
      this.isAnonymous = getIntent().getBooleanExtra(LoginActivity.FROM_ANONYMOUS, false);
      headerResourceId = R.raw.login_header;
    }
    try
    {
      // The whole raw resource is read into a string; a read failure makes the business objects
      // unavailable rather than showing an empty header.
      webViewContent = WebServiceCaller.getString(getResources().openRawResource(headerResourceId));
    }
    catch (IOException exception)
    {
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    // The asset base URL lets relative references inside the header HTML resolve to files in the
    // app's assets.
    webView.loadDataWithBaseURL("file:///android_asset/", webViewContent, "text/html", "utf-8", null);
    laterOn.setOnClickListener(this);
    signIn.setOnClickListener(this);
    existingAccount.setOnCheckedChangeListener(this);
    // In device registration mode the nick-name and email come from the invitation and are locked,
    // "later on" is hidden, and the existing-account box is removed so the email stays visible.
    if (accountFrontId != null)
    {
      // We have to register the redeemed account
      laterOn.setVisibility(View.INVISIBLE);
      nickName.setText(accountNickName);
      nickName.setEnabled(false);
      email.setText(accountEmail);
      email.setEnabled(false);
      email.setVisibility(View.VISIBLE);
      existingAccount.setVisibility(View.GONE);
    }
    else if (isAnonymous == true)
    {
      email.setText(KappsApplication.getGoogleAccountEmail(this));
      laterOn.setVisibility(View.INVISIBLE);
    }
    else if (KappsApplication.getEventHandler().hasHappened(getApplicationContext(), KappsApplication.Event.AccountRegistered) == true)
    {
      nickName.setText(KappsApplication.ACCOUNT_NICKNAME);
      email.setText(KappsApplication.ACCOUNT_EMAIL);
    }
    else
    {
      email.setText(KappsApplication.getGoogleAccountEmail(this));
    }
    nickName.setOnEditorActionListener(this);
  }

  @Override
  public void onSynchronizeDisplayObjects()
  {
  }

  public void onClick(View view)
  {
    // "Later on" creates an anonymous account whose nick-name is this device's FRONT_ID.
    if (view == laterOn)
    {
      // Both buttons are disabled so that a second tap cannot start a concurrent request.
      laterOn.setEnabled(false);
      signIn.setEnabled(false);
      AppPublics.THREAD_POOL.execute(this, new AppPublics.ProgressGuardedCommand(this, getAggregate().getAttributes(), null)
      {

        @Override
        protected void runGuardedProgress()
            throws Exception
        {
          try
          {
            final String theNickName = KappsApplication.FRONT_ID;
            Account account;
            try
            {
              account = KappsApplication.getKappsServices().createAccount(null, theNickName, null, KappsApplication.FRONT_ID);
            }
            catch (WebServiceCaller.CallException exception)
            {
              // The nick-name already exists
              if (exception.getStatusCode() == 3)
              {
                // When that nick-name already exists, the device signs in under it, so repeated
                // "later on" taps on the same device reuse one account.
                account = KappsApplication.getKappsServices().signIn(KappsApplication.FRONT_ID, theNickName);
              }
              else
              {
                throw exception;
              }
            }
            // No email is stored for the anonymous account, and WizardRun is recorded as done.
            KappsApplication.rememberAccount(LoginActivity.this.getApplicationContext(), account.status, account.accountId, account.nickName, null);
            KappsApplication.getEventHandler().remember(LoginActivity.this.getApplicationContext(), KappsApplication.Event.WizardRun);
            startService(new Intent(getApplicationContext(), SendRatingService.class));
            sendBroadcast(new Intent("com.talvovel.kapps.action.APPWIDGET_UPDATE"));
            // The calling-intent extra is passed on so the main activity receives the request that
            // originally led here.
            startActivity(new Intent(LoginActivity.this, KappsSplashScreenActivity.MAIN_ACTIVITY).putExtra("com.talvovel.droid4me.callingIntent",
                (Parcelable) getIntent().getParcelableExtra("com.talvovel.droid4me.callingIntent")));
            finish();
          }
          finally
          {
            // The finally block re-enables the buttons on the UI thread whether the call failed or
            // not, because views may only be changed from that thread.
            LoginActivity.this.runOnUiThread(new Runnable()
            {

              public void run()
              {
                laterOn.setEnabled(true);
                signIn.setEnabled(true);
              }
            });
          }
        }
      });
    }
    else if (view == signIn)
    {
      signIn();
    }
  }

  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
  {
    if (buttonView == existingAccount)
    {
      // Signing in to an existing account sends only the front id and the nick-name, so the email
      // field is hidden while the box is checked.
      email.setVisibility(isChecked == true ? View.GONE : View.VISIBLE);
    }
  }

  public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
  {
    // IME_NULL is ignored, so only IME actions trigger sign-in; returning false leaves the event
    // unconsumed for default handling.
    if (textView == nickName && actionId != EditorInfo.IME_NULL)
    {
      signIn();
    }
    return false;
  }

  /**
   * Tries to get the user into the application.
   * 
   * @return {@code true} if nick-name is not empty, and the sign in process started
   */
  private boolean signIn()
  {
    // Both values are trimmed, so a nick-name made only of spaces counts as empty.
    final String theNickName = nickName.getText().toString().trim();
    final String theEmail = email.getText().toString().trim();
    if (theNickName.length() <= 0)
    {
      Toast.makeText(this, R.string.Login_toastEmptyNickname, Toast.LENGTH_SHORT).show();
      // Nothing is queued and the buttons stay enabled when the nick-name is empty.
      return false;
    }
    laterOn.setEnabled(false);
    signIn.setEnabled(false);
    AppPublics.THREAD_POOL.execute(this, new AppPublics.ProgressGuardedCommand(this, getAggregate().getAttributes(), null)
    {

      @Override
      protected void runGuardedProgress()
          throws Exception
      {
        // Three modes: an invitation means device registration, a checked box means signing in to
        // an existing account, and otherwise a new account is created.
        final boolean declareNewDevice;
        boolean accountCreation = false;
        if (accountFrontId != null)
        {
          declareNewDevice = true;
        }
        else
        {
          declareNewDevice = false;
          if (existingAccount.isChecked() == false)
          {
            accountCreation = true;
          }
        }
        try
        {
          final Account account;
          if (declareNewDevice == true)
          {
            account = KappsApplication.getKappsServices().registerDevice(accountFrontId, theNickName, theEmail);
          }
          else if (accountCreation == false)
          {
            account = KappsApplication.getKappsServices().signIn(KappsApplication.FRONT_ID, theNickName);
          }
          else
          {
            // An anonymous user keeps the same ACCOUNT_ID, which is updated with the new
            // nick-name, email and Private status. WizardRun is forgotten, so the wizard can run
            // again, and notifications for applications and stats are broadcast.
            if (isAnonymous == false)
            {
              account = KappsApplication.getKappsServices().createAccount(null, theNickName, theEmail, KappsApplication.FRONT_ID);
            }
            else
            {
              account = KappsApplication.getKappsServices().updateAccount(KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID, theNickName, theEmail,
                  Contact.Status.Private, null, null, null);
              KappsApplication.getEventHandler().forget(getApplicationContext(), KappsApplication.Event.WizardRun);
              KappsApplication.getNotifier().rememberAndBroadcast(getApplicationContext(), KappsApplication.NotificationKind.AccountApplications);
              KappsApplication.getNotifier().rememberAndBroadcast(getApplicationContext(), KappsApplication.NotificationKind.AccountStats);
            }
          }
          // Unlike the "later on" path, the account's email is stored here.
          KappsApplication.rememberAccount(LoginActivity.this.getApplicationContext(), account.status, account.accountId, account.nickName, account.email);
          startService(new Intent(getApplicationContext(), SendRatingService.class));
          sendBroadcast(new Intent("com.talvovel.kapps.action.APPWIDGET_UPDATE"));
        }
        catch (WebServiceCaller.CallException exception)
        {
          // Status codes: 2 = unregistered device, 3 = already existing nick-name, 4 = invalid e-mail, 5 = invalid nick-name
          final boolean frontIdProblem = exception.getStatusCode() == 2;
          // Each known status code picks its own dialog message; any other code falls back to a
          // generic login failure.
          final int messageResourceId;
          if (exception.getStatusCode() == 2)
          {
            messageResourceId = R.string.Login_dialogMessage_unregisteredDeviceFailure;
          }
          else if (exception.getStatusCode() == 3)
          {
            messageResourceId = R.string.Login_dialogMessage_alreadyExistingNickname;
          }
          else if (exception.getStatusCode() == 4)
          {
            messageResourceId = R.string.Login_dialogMessage_invalidEmail;
          }
          else if (exception.getStatusCode() == 5)
          {
            messageResourceId = R.string.Login_dialogMessage_invalidNickName;
          }
          else
          {
            // On a connectivity problem the buttons are re-enabled and the exception is rethrown
            // to the guarded command instead of showing a dialog here.
            if (exception.isConnectivityProblem() == true)
            {
              LoginActivity.this.runOnUiThread(new Runnable()
              {

                public void run()
                {
                  LoginActivity.this.laterOn.setEnabled(true);
                  LoginActivity.this.signIn.setEnabled(true);
                }
              });
              throw exception;
            }
            messageResourceId = R.string.Login_dialogMessage_loginFailure;
          }
          // The dialog has to be built and shown on the UI thread, because this code runs on a
          // pool thread.
          runOnUiThread(new Runnable()
          {

            public void run()
            {
              new AlertDialog.Builder(LoginActivity.this).setTitle(R.string.problem).setMessage(messageResourceId).setPositiveButton(android.R.string.ok,
                  new DialogInterface.OnClickListener()
                  {

                    public void onClick(DialogInterface dialog, int which)
                    {
                      // For an unregistered device, pressing OK opens RegisterNewDeviceActivity
                      // with the typed nick-name and email and closes this screen.
                      if (frontIdProblem == true)
                      {
                        startActivity(new Intent(LoginActivity.this, RegisterNewDeviceActivity.class).putExtra("nickName",
                            theNickName).putExtra("email", theEmail));
                        finish();
                      }
                      dialog.dismiss();
                    }
                  }).show();
              // The buttons are re-enabled once the dialog is shown, so the user can correct the
              // input and try again.
              LoginActivity.this.laterOn.setEnabled(true);
              LoginActivity.this.signIn.setEnabled(true);
            }
          });
          // Returning here skips the navigation to the setup screen below.
          return;
        }
        // The setup mode is NewDevice for an invitation, Registered for a created or upgraded
        // account, and Back for a sign-in; the buttons are not re-enabled on success because this
        // activity finishes.
        startActivity(new Intent(LoginActivity.this, SetupActivity.class).putExtra(
            "mode",
            declareNewDevice == true ? BasisSetupActivity.Mode.NewDevice : accountCreation == true ? BasisSetupActivity.Mode.Registered : BasisSetupActivity.Mode.Back).putExtra(
            "com.talvovel.droid4me.callingIntent",
            (Parcelable) getIntent().getParcelableExtra("com.talvovel.droid4me.callingIntent")));
        finish();
      }
    });
    // True only means the request was queued, not that the login succeeded.
    return true;
  }

}
