/*
 * Runs the start-up sequence behind a splash screen. On an emulator it stops. Otherwise it
 * initializes the scheduler, fetches start-up statistics to display, saves a notification time,
 * and then either warms the caches or waits briefly before HomeActivity. The message view is
 * assigned during display setup, and the business-object step later fills it through
 * runOnUiThread. When the account is registered, four web service calls run in parallel on the
 * low-priority pool. Package names from the returned timeline then feed a Market retrieval and a
 * widget update broadcast.
 */
package com.talvovel.kapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartSplashScreenActivity;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.kapps.bo.ApplicationReview;
import com.talvovel.kapps.bo.Timeline;
import com.talvovel.kapps.bo.TimelineApplication;
import com.talvovel.kapps.service.AppOfTheXNotificationService;
import com.talvovel.kapps.service.RetrieveContentService;
import com.talvovel.kapps.service.SchedulerService;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The first activity that is launched while the Application is starting. It performs the following actions:
 * <ul>
 * <li>Checks that the phone is not an emulator</li>
 * <li>Starts the {@link SchedulerService}</li>
 * <li>Invokes the start-up services</li>
 * <li>If the account has been already registered, then invoke several Kapps Web Service in order to initialize the cache</li>
 * <li>Launch the {@link HomeActivity}</li>
 * </ul>
 * 
 */
public final class KappsSplashScreenActivity
    extends SmartSplashScreenActivity
    implements LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy, TitleBar.TitleBarDiscarded
{

  /**
   * Id passed to showDialog and matched in onCreateDialog; any other id goes to the superclass.
   */
  private static final int MISSING_SD_CARD_DIALOG_ID = 0;

  final static Class<HomeActivity> MAIN_ACTIVITY = HomeActivity.class;

  private TextView message;

  @Override
  protected Dialog onCreateDialog(int id)
  {
    // The dialog's only button finishes the splash activity, so without external storage the
    // start-up goes no further.
    return id == MISSING_SD_CARD_DIALOG_ID ? new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(
        R.string.applicationName).setMessage(R.string.KappsSplashScreen_dialogMessage_noSdCard).setPositiveButton(android.R.string.ok,
        new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            KappsSplashScreenActivity.this.finish();
          }
        }).create() : super.onCreateDialog(id);
  }

  @Override
  protected boolean requiresExternalStorage()
  {
    // Declares external storage as required; onNoExternalStorage below answers its absence with
    // the dialog.
    return true;
  }

  @Override
  protected void onNoExternalStorage()
  {
    showDialog(MISSING_SD_CARD_DIALOG_ID);
  }

  @Override
  protected Class<? extends Activity> getNextActivity()
  {
    return MAIN_ACTIVITY;
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom()
  {
    // Window features must be requested before setContentView, so this call has to stay first.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    setContentView(LayoutInflater.from(this).inflate(R.layout.kapps_splash_screen, null));
    setProgressBarIndeterminateVisibility(true);
    // The runOnUiThread block in onRetrieveBusinessObjectsCustom dereferences this field, so it
    // relies on it being assigned here.
    message = (TextView) findViewById(R.id.message);
  }

  @Override
  protected void onRetrieveBusinessObjectsCustom()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    // On an emulator the toast is posted to the UI thread and the activity is stopped, and
    // markAsInitialized is never reached.
    if (KappsApplication.IS_RUNNING_ON_EMULATOR == true)
    {
      if (log.isWarnEnabled())
      {
        log.warn("The application is not allowed to run on an emulator");
      }
      runOnUiThread(new Runnable()
      {
        public void run()
        {
          Toast.makeText(getApplicationContext(), R.string.KappsSplashScreen_toast_notAllowedOnEmulator, Toast.LENGTH_LONG).show();
        }
      });
      stopActivity();
    }
    else
    {
      SchedulerService.getInstance().initialize(getApplicationContext());

      try
      {
        // The versionName and device SDK level go with the request. If the package lookup fails,
        // no request is made, but the cache warm-up below still runs.
        final JSONObject startUpJSON = KappsApplication.getKappsServices().getStartUpData(KappsApplication.ACCOUNT_ID,
            KappsApplication.FRONT_ID, getPackageManager().getPackageInfo(getPackageName(), 0).versionName,
            Build.VERSION.SDK_INT);
        try
        {
          // Both counts are mandatory: getInt throws JSONException when either is missing or not
          // numeric, and that also skips saving the notification time and the message update.
          final int accountsCount = startUpJSON.getInt("accountsCount");
          final int applicationsCount = startUpJSON.getInt("applicationsCount");
          // Optional: -1 is stored when the server sends no value.
          final int appOfTheXNotificationTime = startUpJSON.optInt("appOfTheXNotificationTime", -1);

          AppOfTheXNotificationService.saveNotificationTime(getPreferences(), appOfTheXNotificationTime);

          runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              // Formatted with the default locale, so 12345 accounts shows as "12,345" in an
              // English locale.
              message.setText(getString(R.string.KappsSplashScreen_message, NumberFormat.getInstance().format(accountsCount),
                  NumberFormat.getInstance().format(applicationsCount)));
            }
          });

        }
        catch (JSONException exception)
        {
          if (log.isWarnEnabled())
          {
            log.warn("Cannot extract the accounts and applications counts from the start-up data", exception);
          }
        }
      }
      catch (Values.CacheException exception)
      {
        // We failed retrieving the data from the server so we do not update the notification time
        if (log.isWarnEnabled())
        {
          log.warn("Cannot retrieve the start-up data", exception);
        }
      }
      catch (PackageManager.NameNotFoundException exception)
      {
        // The current application does not seem to exist
        if (log.isErrorEnabled())
        {
          log.error("Cannot extract the current application package infos: cannot ask for the start-up data", exception);
        }
      }

      // Registration decides between warming the caches and a fixed pause; both paths end at
      // markAsInitialized.
      if (KappsApplication.getEventHandler().hasHappened(getApplicationContext(), KappsApplication.Event.AccountRegistered) == true)
      {
        // The application has already been successfully registered: before launching the next activity, we invoke several Kapps WS,
        // in order to initialize the various caches

        final List<Callable<Void>> callables = new ArrayList<Callable<Void>>();
        callables.add(new Callable<Void>()
        {

          @Override
          public Void call()
              throws Exception
          {
            // Unlike the three calls below, the first flag here is a constant true rather than
            // derived from a pending notification.
            KappsApplication.getKappsServices().getAccount(true, KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID);
            return null;
          }
        });
        // Written on a pool thread and read here after invokeAll returns; it stays null if that
        // call throws.
        final AtomicReference<Timeline> accountTimeline = new AtomicReference<Timeline>();
        callables.add(new Callable<Void>()
        {

          @Override
          public Void call()
              throws Exception
          {
            // The first flag is the negated notification state, as in LatestConnectionsActivity,
            // where it chooses the cache. A pending Timeline notification gives false, and the
            // notification is discarded only after the call returns without throwing.
            accountTimeline.set(KappsApplication.getKappsServices().getAccountTimeline(
                !KappsApplication.getNotifier().get(getApplicationContext(), KappsApplication.NotificationKind.Timeline),
                KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID));
            KappsApplication.getNotifier().discard(getApplicationContext(), KappsApplication.NotificationKind.Timeline);
            return null;
          }
        });
        callables.add(new Callable<Void>()
        {

          @Override
          public Void call()
              throws Exception
          {
            // Same flag-then-discard pattern as the timeline call, for the account applications
            // notification kind.
            KappsApplication.getKappsServices().getAccountApplications(
                !KappsApplication.getNotifier().get(getApplicationContext(), KappsApplication.NotificationKind.AccountApplications),
                KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID);
            KappsApplication.getNotifier().discard(getApplicationContext(), KappsApplication.NotificationKind.AccountApplications);
            return null;
          }
        });
        callables.add(new Callable<Void>()
        {

          @Override
          public Void call()
              throws Exception
          {
            // Same flag-then-discard pattern, for the contacts notification kind.
            KappsApplication.getKappsServices().getContacts(
                !KappsApplication.getNotifier().get(getApplicationContext(), KappsApplication.NotificationKind.Contacts),
                KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID);
            KappsApplication.getNotifier().discard(getApplicationContext(), KappsApplication.NotificationKind.Contacts);
            return null;
          }
        });
        try
        {
          // invokeAll blocks until all four callables finish. An exception from one is held in its
          // Future, which isn't read, so start-up goes on with whatever succeeded.
          AppPublics.LOW_PRIORITY_THREAD_POOL.invokeAll(callables);
          final Set<String> packageNames = new HashSet<String>();
          // The set removes duplicate package names across reviews and timeline applications. A
          // null timeline leaves it empty, and the Market retrieval still runs with that empty
          // set.
          if (accountTimeline.get() != null)
          {
            for (ApplicationReview applicationReview : accountTimeline.get().applicationReviews)
            {
              packageNames.add(applicationReview.packageName);
            }
            for (TimelineApplication timelineApplication : accountTimeline.get().timelineApplications)
            {
              packageNames.add(timelineApplication.packageName);
            }
          }
          RetrieveContentService.retrieveAndroidMarketApplications(packageNames);
          // Broadcasts the app widget update action once the caches are warmed.
          sendBroadcast(new Intent("com.talvovel.kapps.action.APPWIDGET_UPDATE"));
        }
        catch (InterruptedException exception)
        {
          if (log.isErrorEnabled())
          {
            log.error("An unexpected error has occurred during the parallel retrieval of Market ratings", exception);
          }
        }
      }
      else
      {
        // The application has not been yet registered so we display the splash screen for a while, before launching the next
        // activity
        try
        {
          // Keeps the splash visible for 1.5 seconds, since this path has no web service work to
          // fill the time.
          Thread.sleep(1500);
        }
        catch (InterruptedException exception)
        {
          if (log.isErrorEnabled())
          {
            log.error("An interruption occurred while displaying the splash screen", exception);
          }
        }
      }

      // Reached on both registration paths, even after logged failures of the start-up request.
      markAsInitialized();
    }
  }

}
