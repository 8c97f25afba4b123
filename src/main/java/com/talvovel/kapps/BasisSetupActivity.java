package com.talvovel.kapps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.brivotix.androidmarket.AndroidMarketService;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.ProgressHandler;
import com.talvovel.droid4me.app.SmartActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Two uses: either to decide which activity will be used to manage the access to the authentication / application
 * server ; either to ask for a setup
 * 
 */
public abstract class BasisSetupActivity<AggregateClass>
    extends SmartActivity<AggregateClass>
    implements LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy, AppPublics.SendLoadingIntent, KappsApplication.Setup, View.OnClickListener
{

  enum Mode
  {
    Welcome, WelcomeOnly, Eula, EulaOnly, RegisteredAndTied, Registered, Back, NewDevice, Invited
  }

  /**
   * Tells which kind of processing is currently done by this {@link SetupActivity}.
   */
  static final String MODE = "mode";

  static final String CONTACT_NICK_NAME = "contactNickName";

  /**
   * Request codes and dialog ids are separate namespaces, so sharing the value 0 causes no clash.
   */
  private static final int OPEN_ANDROID_MARKET_REQUEST_CODE = 0;

  public final static String WIZARD_MODE = "wizardMode";

  protected Intent callingIntent;

  protected Mode mode;

  protected final static int ACCEPT_PERMISSION_DIALOG_ID = 0;

  protected final static int OPEN_ANDROID_MARKET_DIALOG_ID = 1;

  private ProgressHandler progressHandler;

  /**
   * Builds the two setup dialogs; any other id is left to the superclass.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    final Dialog dialogToShow;
    switch (id)
    {
    case ACCEPT_PERMISSION_DIALOG_ID:
      // A positive button with no listener simply dismisses the dialog.
      dialogToShow = new AlertDialog.Builder(this).setTitle(R.string.applicationName).setMessage(R.string.Setup_dialogMessage_acceptPermissions).setPositiveButton(android.R.string.ok, null).create();
      break;
    case OPEN_ANDROID_MARKET_DIALOG_ID:
      dialogToShow = new AlertDialog.Builder(this).setTitle(R.string.applicationName).setMessage(R.string.Setup_dialogMessage_openAndroidMarket).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {

          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
            // The Market is launched by explicit component name. If it is not installed,
            // ActivityNotFoundException is caught and a toast is shown.
            try
            {
              // We make sure the Market software is here
              startActivityForResult(new Intent(Intent.ACTION_VIEW).setComponent(new ComponentName("com.android.vending",
                  "com.android.vending.AssetBrowserActivity")),
                  OPEN_ANDROID_MARKET_REQUEST_CODE);
            }
            catch (ActivityNotFoundException exception)
            {
              if (log.isFatalEnabled())
              {
                log.fatal("The Android Market application is not available on that device: the application cannot run");
              }
              Toast.makeText(BasisSetupActivity.this.getApplicationContext(), R.string.Setup_dialogMessage_toast_noAndroidMarket, Toast.LENGTH_LONG).show();
            }
          }
        }).create();
      break;
    default:
      dialogToShow = super.onCreateDialog(id);
    }
    return dialogToShow;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
    // Whatever the result code, returning from the Market restarts SetupActivity in Eula mode. The
    // calling intent is forwarded when present, and this activity finishes.
    case OPEN_ANDROID_MARKET_REQUEST_CODE:
      // Read again from the launching intent with the same key as in onRetrieveDisplayObjects,
      // rather than from the field.
      final Intent callingIntent = getIntent().getParcelableExtra("com.talvovel.droid4me.callingIntent");
      final Intent intent = new Intent(this, SetupActivity.class).putExtra(MODE, Mode.Eula);
      if (callingIntent != null)
      {
        intent.putExtra("com.talvovel.droid4me.callingIntent", callingIntent);
      }
      startActivity(intent);
      finish();
      break;
    default:
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  public void onRetrieveDisplayObjects()
  {
    // May be null. checkAndroidMarketAndFinish then falls back to LoginActivity.
    callingIntent = getIntent().getParcelableExtra("com.talvovel.droid4me.callingIntent");
  }

  /**
   * Gives the code that needs to be run once the EULA has been accepted.
   * 
   * @param onSuccess
   *          the code that needs to be run if everything goes fine
   */
  protected final void onEulaAccepted(final Runnable onSuccess)
  {
    // We notify that we have started to query the Kapps API
    Toast.makeText(this, R.string.Setup_toast_checking, Toast.LENGTH_LONG).show();
    progressHandler = computeProgressHandler();
    @SuppressWarnings("unchecked")
    final BasisSetupActivity<AggregateClass> activity = this;
    // Runs on a low-priority worker thread, so dialogs and toasts are posted through
    // runOnUiThread.
    AppPublics.LOW_PRIORITY_THREAD_POOL.execute(this, new AppPublics.ProgressGuardedCommand(this, progressHandler, null)
      {
        @Override
        protected void runGuardedProgress()
            throws Exception
        {
          // We make sure that the authentication token can be accessed
          final boolean canAccessAuthenticationToken;
          try
          {
            canAccessAuthenticationToken = KappsApplication.canAccessAuthenticationToken(activity, false);
            // When the token is not accessible, EulaAccepted is not remembered and onSuccess never
            // runs. The user only sees the permission dialog.
            if (canAccessAuthenticationToken == false)
            {
              runOnUiThread(new Runnable()
                {

                  public void run()
                  {
                    BasisSetupActivity.this.showDialog(ACCEPT_PERMISSION_DIALOG_ID);
                  }
                });
              return;
            }
          }
          catch (KappsApplication.NoRegitererAccountException exception)
          {
            runOnUiThread(new Runnable()
              {

                public void run()
                {
                  Toast.makeText(getApplicationContext(), R.string.Setup_dialogMessage_toast_cannotAccessAndroidMarketAccount, Toast.LENGTH_LONG).show();
                }
              });
            return;
          }
          // He can, so we proceed...
          KappsApplication.getEventHandler().remember(activity, KappsApplication.Event.EulaAccepted);
          // Runs on the worker thread, and only after the token check passed and EulaAccepted was
          // remembered.
          onSuccess.run();
        }
      });
  }

  /**
   * Checks if the current application can talk to the Android Market application through an IPC.
   */
  protected final void checkAndroidMarketAndFinish()
  {
    final List<String> packageNames = new ArrayList<String>();
    packageNames.add(getPackageName());
    try
    {
      // Probes the IPC with this application's own package name. The result is ignored; only
      // whether it throws matters.
      KappsApplication.getAndroidMarketProtocolService().getApplications(packageNames);
      // If the GetApplications test succeeded, then we consider that we can start the regular process of the application
      if (callingIntent != null)
      {
        // Clears any activities above the target in the task so the calling activity comes back on
        // top.
        callingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(callingIntent);
      }
      else
      {
        startActivity(new Intent(getApplicationContext(), LoginActivity.class));
      }
      // The activity finishes only when the probe succeeded. On failure it stays open behind the
      // Market dialog.
      finish();
    }
    catch (AndroidMarketService.MarketException exception)
    {
      // We could not establish an IPC connectivity with the Android Market software
      KappsApplication.forgetAndroidMarkeServices();
      // Posted to the UI thread, so this method may be called from a worker thread.
      runOnUiThread(new Runnable()
        {

          public void run()
          {
            BasisSetupActivity.this.showDialog(OPEN_ANDROID_MARKET_DIALOG_ID);
          }
        });
    }
  }

  /**
   * Gives the progress handler that will be used when the wait cursor is launched.
   * 
   * @return the wait cursor handler to use
   */
  protected abstract ProgressHandler computeProgressHandler();

}
