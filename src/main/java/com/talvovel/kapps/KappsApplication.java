/*
 * Configures the application process at startup and holds its process-wide state: the restored
 * account, the device id, the cache and image download settings, the connectivity flag and the
 * lazily built market services. The activity redirector and interceptor it hands to the framework
 * gate every activity behind the splash screen, EULA, account and wizard steps, attach the
 * connectivity listener to top-level activities and report sessions to two analytics agents. Small
 * helpers keep flags in the default shared preferences: Notifier records and broadcasts what
 * changed, EventHandler caches one-off events, and RegistrationProcess chains registration
 * services by the class name of the current step. Market access goes through an account token,
 * fetched by reflection or through the older login helper. onCreateCustom must run first, since it
 * sets the context, base URLs and cache settings that the rest reads.
 */
package com.talvovel.kapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.googlelogin.GoogleLoginServiceBlockingHelper;
import com.google.android.googlelogin.GoogleLoginServiceNotFoundException;
import com.google.android.providers.GoogleSettings;
import com.brivotix.androidmarket.AndroidMarketProtocolService;
import com.brivotix.androidmarket.AndroidMarketService;
import com.brivotix.androidmarket.AndroidMarketWiredService;
import com.brivotix.androidmarket.bo.ApplicationResult;
import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.ProgressHandler;
import com.talvovel.droid4me.app.SmartApplication;
import com.talvovel.droid4me.app.SmartGroupActivity;
import com.talvovel.droid4me.app.SmartIntentService;
import com.talvovel.droid4me.app.SmartSplashScreenActivity;
import com.talvovel.droid4me.app.SmartTabActivity;
import com.talvovel.droid4me.app.Smarted;
import com.talvovel.droid4me.bo.Business;
import com.talvovel.droid4me.cache.DbPersistence;
import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.droid4me.download.AdvancedBitmapDownloader;
import com.talvovel.droid4me.download.BasisBitmapDownloader;
import com.talvovel.droid4me.download.BitmapDownloader;
import com.talvovel.droid4me.ws.WebServiceCaller;
import com.talvovel.kapps.bo.AccountStats;
import com.talvovel.kapps.bo.AppOfTheX;
import com.talvovel.kapps.bo.Contact;
import com.talvovel.kapps.service.RetrieveInstalledApplicationsService;
import com.talvovel.kapps.service.SendRatingService;
import com.evriza.capptain.android.sdk.CapptainAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ws.ApplicationInstallationService;
import ws.KappsServices;
import ws.RatingApplicationService;

/**
 * The main custom {@link SmartApplication} class.
 * 
 */
public final class KappsApplication
    extends SmartApplication

{

  /**
   * Implemented by an activity that wants its analytics event sent with parameters. The
   * interceptor calls log once the activity's display objects are fulfilled, and such activities
   * get no bare event on resume.
   */
  static interface AnalyticsProvider
  {

    /**
     * Fills the given empty map in place. Each entry goes as an event parameter to the first agent
     * and as a Bundle string to the second.
     */
    void log(Map<String, String> analyticsParameters);

  }

  /**
   * Marker spec that sends an image through the resize service. CacheInstructions only rewrites
   * the URL and adds the custom User-Agent when the spec is this subclass.
   */
  public static final class ImageSpecs
      extends AdvancedBitmapDownloader.SizedImageSpecs
  {

    public ImageSpecs(int imageResourceId, int width, int height)
    {
      super(imageResourceId, width, height);
    }

  }

  /**
   * Download instructions shared by all image loads. They pick the URL, the placeholder and the
   * User-Agent from the spec type, and read and write image bytes through the persistence instance
   * at IMAGES_CACHE_INDEX.
   */
  public static final class CacheInstructions
      extends AdvancedBitmapDownloader.AdvancedAbstractInstructions
  {

    /**
     * The User-Agent is set before super runs, and only for resize requests. It is the value built
     * in onCreateCustom, so a download started before that sends null.
     */
    @Override
    public void onBeforeBitmapDownloaded(String imageUid, Object imageSpecs, URLConnection urlConnection)
    {
      if (imageSpecs != null && imageSpecs instanceof ImageSpecs)
      {
        urlConnection.setRequestProperty("User-Agent", KappsApplication.PICTURE_RESIZE_SERVICE_USER_AGENT);
      }
      super.onBeforeBitmapDownloaded(imageUid, imageSpecs, urlConnection);
    }

    /**
     * There are three cases: no id gives no URL, a resize spec wraps the original image URL in a
     * resize request, and anything else is left to the base class.
     */
    @Override
    public String computeUrl(String imageId, Object imageSpecs)
    {
      if (imageId == null)
      {
        return null;
      }
      else if (imageSpecs != null && imageSpecs instanceof ImageSpecs)
      {
        final AdvancedBitmapDownloader.SizedImageSpecs sizedImageSpecs = (AdvancedBitmapDownloader.SizedImageSpecs) imageSpecs;
        // We compute the URL of the original picture
        final String url = Constants.KAPPS_WEBSERVICES_BASE_URL + "/image" + "?imageId=" + imageId;
        // For imageId "42" and a 100x80 spec, this sends u as the web service base URL plus
        // "/image?imageId=42", along with w "100", h "80", e "false" and c "true". All of them are
        // encoded with ISO-8859-1 onto the "rest/resizepicture" path.
        final Map<String, String> getParameters = new HashMap<String, String>();
        getParameters.put("u", url);
        getParameters.put("w", Integer.toString(sizedImageSpecs.width));
        getParameters.put("h", Integer.toString(sizedImageSpecs.height));
        getParameters.put("e", Boolean.toString(false));
        getParameters.put("c", Boolean.toString(true));
        // The service root comes from the system property "imageService.url" when it is set,
        // otherwise from the fallback given here.
        return WebServiceCaller.encodeUri(System.getProperty("imageService.url", "http://imageservice.example"), "rest/resizepicture", getParameters,
            "ISO-8859-1");
      }
      else
      {
        return super.computeUrl(imageId, imageSpecs);
      }
    }

    /**
     * Any temporary spec reports a placeholder at once, so the resource is bound before the real
     * bitmap arrives.
     */
    @Override
    public boolean hasTemporaryBitmap(String imageUid, Object imageSpecs)
    {
      if (imageSpecs != null && imageSpecs instanceof AdvancedBitmapDownloader.TemporaryImageSpecs)
      {
        return true;
      }
      else
      {
        return super.hasTemporaryBitmap(imageUid, imageSpecs);
      }
    }

    @Override
    public void onBindTemporaryBitmap(View view, String imageUid, Object imageSpecs)
    {
      if (imageSpecs != null && imageSpecs instanceof AdvancedBitmapDownloader.TemporaryImageSpecs)
      {
        // The view is cast to ImageView, so a temporary spec bound to any other view type throws
        // ClassCastException.
        final AdvancedBitmapDownloader.TemporaryImageSpecs temporaryImageSpecs = (AdvancedBitmapDownloader.TemporaryImageSpecs) imageSpecs;
        ((ImageView) view).setImageResource(temporaryImageSpecs.imageResourceId);
      }
      else
      {
        super.onBindTemporaryBitmap(view, imageUid, imageSpecs);
      }
    }

    /**
     * Ignores the spec and the instructor and serves the image purely from the cache, keyed by the
     * final URL. A missing entry gives null.
     */
    @SuppressWarnings("deprecation")
    @Override
    public final InputStream getInputStream(String imageUid, Object imageSpecs, String url,
        BasisBitmapDownloader.InputStreamDownloadInstructor inputStreamDownloadInstructor)
        throws IOException
    {
      final Business.InputAtom inputAtom = Persistence.getInstance(KappsApplication.IMAGES_CACHE_INDEX).extractInputStream(url);
      return inputAtom == null ? null : inputAtom.inputStream;
    }

    @SuppressWarnings("deprecation")
    @Override
    public InputStream onInputStreamDownloaded(String imageUid, Object imageSpecs, String url, InputStream inputStream)
    {
      // Stores the downloaded stream under its URL, stamped with the current time. It hands back
      // the stream of the atom the cache returns, or null when the cache returns none.
      final Business.InputAtom inputAtom = Persistence.getInstance(KappsApplication.IMAGES_CACHE_INDEX).flushInputStream(url,
          new Business.InputAtom(new Date(), inputStream));
      return inputAtom == null ? null : inputAtom.inputStream;
    }

  }

  /**
   * Receives analytics events from activities. The instance in analyticsLogger ignores onEvent and
   * reports app-of-the-X clicks to the web services.
   */
  static interface AnalyticsLogger
  {

    void onEvent(Activity activity, Map<String, String> parameters);

    void onAppOfTheX(Activity activity, AppOfTheX appOfTheX);

  }

  /**
   * Thrown when no Google account is registered on the device. This lets callers tell that case
   * apart from a token that could not be obtained, which yields null instead.
   */
  static final class NoRegitererAccountException
      extends Exception
  {

    private static final long serialVersionUID = 4222793108478568225L;

    private NoRegitererAccountException()
    {
    }

  }

  /**
   * Marker for activities the redirector lets open before the splash screen has initialized. They
   * still go through the EULA check and the later ones.
   */
  public static interface NoSplashScreen
  {

  }

  /**
   * Marker for activities that the redirector replaces with the account creation proposal while
   * the account status is Anonymous.
   */
  public static interface RequiresUnAnonymous
  {

  }

  /**
   * Marker for activities allowed while the wizard has not run. Any other activity is then sent to
   * the sharing activity in wizard mode.
   */
  public static interface Wizard
  {

  }

  /**
   * Marker for activities exempt from the EULA, account and wizard redirections, though not from
   * the splash screen one.
   */
  public static interface Setup
  {

  }

  /**
   * Keeps one flag per NotificationKind in the default preferences, stored under the kind's name,
   * which is also the broadcast action. Only the static instance from getNotifier exists, since
   * the constructor is private.
   */
  public final static class Notifier
  {

    /**
     * Extra key under which rememberAndBroadcast attaches its Serializable payload when one is
     * given.
     */
    public static final String PARAMETERS = "parameters";

    /**
     * Each action string equals its kind's name, so a receiver filtering on one of these matches
     * the flag key of the same kind.
     */
    public final static String ACTION_INSTALLED_APPLICATIONS_CHANGED = NotificationKind.InstalledApplications
        .toString();

    public final static String ACTION_ACCOUNT_APPLICATIONS_CHANGED = NotificationKind.AccountApplications.toString();

    public final static String ACTION_CONTACTS_CHANGED = NotificationKind.Contacts.toString();

    public final static String ACTION_TIMELINE_CHANGED = NotificationKind.Timeline.toString();

    public final static String ACTION_LATEST_CONNECTIONS_CHANGED = NotificationKind.LatestConnections.toString();

    public final static String ACTION_ACCOUNT_STATS_CHANGED = NotificationKind.AccountStats.toString();

    public final static String ACTION_APPLICATION_RATINGS_AND_REVIEWS = NotificationKind.ApplicationRatingsAndReviews
        .toString();

    private Notifier()
    {
    }

    /**
     * Reads the flag for the kind. A kind that was never remembered, or was discarded, reads
     * false.
     */
    public boolean get(Context context, NotificationKind notificationKind)
    {
      final String internalNotificationKey = notificationKind.toString();
      return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(internalNotificationKey, false);
    }

    /**
     * Raises the flag and broadcasts the kind's action without a payload.
     */
    public void rememberAndBroadcast(Context context, NotificationKind notificationKind)
    {
      KappsApplication.getNotifier().rememberAndBroadcast(context, notificationKind, null);
    }

    /**
     * Goes through the static notifier rather than this, which is the same object. The flag is
     * committed before the broadcast is sent, so a receiver that reads it sees true.
     */
    private void rememberAndBroadcast(Context context, NotificationKind notificationKind, Serializable parameters)
    {
      KappsApplication.getNotifier().remember(context, notificationKind);
      final Intent broadcast;
      switch (notificationKind)
      {
        case InstalledApplications:
          broadcast = new Intent(ACTION_INSTALLED_APPLICATIONS_CHANGED);
          break;
        case AccountApplications:
          broadcast = new Intent(ACTION_ACCOUNT_APPLICATIONS_CHANGED);
          break;
        case Contacts:
          broadcast = new Intent(ACTION_CONTACTS_CHANGED);
          break;
        case Timeline:
          broadcast = new Intent(ACTION_TIMELINE_CHANGED);
          break;
        case LatestConnections:
          broadcast = new Intent(ACTION_LATEST_CONNECTIONS_CHANGED);
          break;
        case AccountStats:
          broadcast = new Intent(ACTION_ACCOUNT_STATS_CHANGED);
          break;
        case ApplicationRatingsAndReviews:
          broadcast = new Intent(ACTION_APPLICATION_RATINGS_AND_REVIEWS);
          break;
        // ApplicationsToTry lands here: it is flagged but never broadcast.
        default:
          broadcast = null;
      }
      if (broadcast != null)
      {
        // The payload is only attached when present, so receivers must allow the extra to be
        // missing.
        if (parameters != null)
        {
          broadcast.putExtra(Notifier.PARAMETERS, parameters);
        }
        context.sendBroadcast(broadcast);
      }
    }

    public void remember(Context context, NotificationKind notificationKind)
    {
      set(context, notificationKind, true);
    }

    /**
     * Removes the key instead of writing false; get still reads false through its default.
     */
    public void discard(Context context, NotificationKind notificationKind)
    {
      set(context, notificationKind, false);
    }

    private void set(Context context, NotificationKind notificationKind, boolean set)
    {
      final String internalNotificationKey = notificationKind.toString();
      if (log.isDebugEnabled())
      {
        log.debug("Setting the internal notification key '" + internalNotificationKey + "' with value " + set);
      }
      final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
      // commit writes synchronously on the calling thread, so the flag is stored before set
      // returns.
      if (!set)
      {
        editor.remove(internalNotificationKey);
      }
      else
      {
        editor.putBoolean(internalNotificationKey, set);
      }
      editor.commit();
    }

  }

  /**
   * Tells how to notify a listener regarding a progress change: the progress is shown to the user through a loading dialog box.
   */
  public final static class KappsProgressHandler
      extends ProgressHandler
  {

    /**
     * Created on the first show and reused afterwards, so it stays tied to the activity it was
     * first built with.
     */
    private AlertDialog loadingAlertDialog;

    /**
     * The message view inside the inflated loading layout, kept so that later shows can replace
     * its text.
     */
    private TextView message;

    /**
     * Does nothing for a finishing activity. When progressInformation is present it must be a
     * ProgressExtra, or the cast throws ClassCastException.
     */
    @Override
    protected void show(Activity context, Object progressInformation)
    {
      if (context.isFinishing() == false)
      {
        createAlertDialogIfNecessary(context);
        if (progressInformation != null)
        {
          final ProgressHandler.ProgressExtra progressExtra = (ProgressHandler.ProgressExtra) progressInformation;
          if (progressExtra != null)
          {
            message.setText(progressExtra.message);
          }
        }
        // Finishing is checked again just before showing, because building the dialog happens
        // between the two checks.
        if (context.isFinishing() == false)
        {
          loadingAlertDialog.show();
        }
      }
    }

    /**
     * Dismisses only a dialog that was created, and skips the dismissal when the activity is
     * finishing.
     */
    @Override
    protected void dismiss(Activity context, Object progressInformation)
    {
      if (loadingAlertDialog != null && context.isFinishing() == false)
      {
        loadingAlertDialog.dismiss();
      }
    }

    private void createAlertDialogIfNecessary(Activity context)
    {
      if (loadingAlertDialog == null)
      {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View loadingView = LayoutInflater.from(context).inflate(R.layout.loading, null);
        message = (TextView) loadingView.findViewById(R.id.message);
        // The cancel listener is set but does nothing, so cancelling only closes the dialog.
        loadingAlertDialog = builder.setView(loadingView)
            .setOnCancelListener(new DialogInterface.OnCancelListener() {

              public void onCancel(DialogInterface dialog)
              {
                // Nothing to do on cancellation
              }
            }).create();
      }
    }

  }

  /**
   * What may have changed: each name is the key of its "changed" flag in the preferences and the action of its broadcast.
   */
  public static enum NotificationKind
  {

    InstalledApplications,
    AccountApplications,
    Contacts,
    Timeline,
    LatestConnections,
    AccountStats,
    ApplicationRatingsAndReviews,
    /**
     * ApplicationsToTry has no action constant and no case in rememberAndBroadcast.
     */
    ApplicationsToTry;

  }

  /**
   * Each name is the preference key of a boolean that EventHandler keeps and the redirector
   * checks.
   */
  public static enum Event
  {

    EulaAccepted,
    AccountRegistered,
    WizardRun;

  }

  /**
   * In-memory cache over the preference booleans of Event. A value is read from preferences once,
   * then served from the map until remember, forget or forgetAll changes it.
   */
  public static final class EventHandler
  {

    private Map<Event, Boolean> events;

    private EventHandler()
    {
      events = new HashMap<Event, Boolean>();
    }

    /**
     * Clears both the cache and the three keys, so every event reads false again.
     */
    public void forgetAll(Context context)
    {
      events.clear();
      PreferenceManager.getDefaultSharedPreferences(context).edit().remove(Event.EulaAccepted.toString())
          .remove(Event.AccountRegistered.toString()).remove(Event.WizardRun.toString()).commit();
    }

    /**
     * Example: on the first call for EulaAccepted with no stored key, false is read and cached.
     * Later calls skip the preferences until remember updates both.
     */
    public boolean hasHappened(Context context, Event event)
    {
      final boolean accepted;
      final Boolean acceptedObject = events.get(event);
      if (acceptedObject != null)
      {
        accepted = acceptedObject;
      }
      else
      {
        accepted = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(event.toString(), false);
        events.put(event, accepted);
      }
      return accepted;
    }

    public void remember(Context context, Event event)
    {
      PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(event.toString(), true).commit();
      events.put(event, true);
    }

    /**
     * Writes false rather than removing the key; hasHappened reads false either way.
     */
    public void forget(Context context, Event event)
    {
      PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(event.toString(), false).commit();
      events.put(event, false);
    }

  }

  /**
   * Three-valued state: neither direction, false or true.
   */
  static enum FilterSortState
  {

    Indiferrent,
    False,
    True

  }

  /**
   * Chains the registration services. The current step is the class name of the next service to
   * run, stored under KEY, and it becomes "over" once the last step is done.
   */
  public final static class RegistrationProcess
  {

    /**
     * Preference key of the current step, spelled exactly as it is used in stored data.
     */
    private final static String KEY = "regitrationStep";

    private RegistrationProcess()
    {
    }

    /**
     * Advances only when the caller is the step recorded, so out-of-order or repeated calls change
     * nothing. Example: with nothing stored, set(RetrieveInstalledApplicationsService, X) records
     * X, a later set(X, Y) records Y, and set(Z, W) is ignored.
     */
    public void set(final Context context, final Class<? extends SmartIntentService> previousStep,
        final Class<? extends SmartIntentService> nextStep)
    {
      final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
      final String step = sharedPreferences.getString(RegistrationProcess.KEY, null);
      if (step == null)
      {
        // When no step has been recorded yet, the process only starts from the installed applications retrieval
        if (previousStep == RetrieveInstalledApplicationsService.class)
        {
          sharedPreferences.edit().putString(RegistrationProcess.KEY, nextStep.getName()).commit();
        }
      }
      else if (step.equals(previousStep.getName()) == true)
      {
        // The stored step is compared by class name, so renaming a service class strands stored
        // progress.
        sharedPreferences.edit().putString(RegistrationProcess.KEY, nextStep.getName()).commit();
      }
    }

    /**
     * True only after setOver has written "over"; an absent step reads as not over.
     */
    public boolean isOver(Context context)
    {
      final String step = getCurrentStep(context);
      return step != null && step.equals("over");
    }

    public void setOver(Context context)
    {
      final String step = PreferenceManager.getDefaultSharedPreferences(context).getString(RegistrationProcess.KEY, null);
      // Marks the end only when SendRatingService is the recorded step, so the chain must have
      // reached it first.
      if (step != null && step.equals(SendRatingService.class.getName()))
      {
        if (KappsApplication.log.isDebugEnabled())
        {
          KappsApplication.log.debug("Setting the registration process as over");
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(RegistrationProcess.KEY, "over")
            .commit();
      }
    }

    /**
     * Starts the service named by the stored step, or the installed applications retrieval when
     * none is stored. After "over" it starts nothing.
     */
    public void resume(Context context)
    {
      final String step = getCurrentStep(context);
      if (step != null && step.equals("over"))
      {
        // There is no more registration to be performed
        return;
      }
      try
      {
        final Class<?> previousStepIntent;
        if (step == null)
        {
          previousStepIntent = RetrieveInstalledApplicationsService.class;
        }
        else
        {
          // A stored name that no longer resolves to a class is logged, and nothing is started.
          previousStepIntent = Class.forName(step);
        }
        if (KappsApplication.log.isDebugEnabled())
        {
          KappsApplication.log.debug("Resuming with the intent corresponding to the class '"
              + previousStepIntent.getName() + "'");
        }
        context.startService(new Intent(context, previousStepIntent));
      }
      catch (ClassNotFoundException exception)
      {
        if (KappsApplication.log.isErrorEnabled())
        {
          KappsApplication.log.error("Could not resume to the intent with class name '" + step + "'", exception);
        }
      }
    }

    private String getCurrentStep(Context context)
    {
      return PreferenceManager.getDefaultSharedPreferences(context).getString(RegistrationProcess.KEY, null);
    }

  }

  /**
   * Web service client whose callbacks raise app-wide signals: account stats become a flagged
   * broadcast, and server messages become status bar notifications.
   */
  private static final class KappsServicesImplementation
      extends KappsServices
  {

    /**
     * Kept so the callbacks can reach preferences, the notification manager and broadcasts.
     */
    private final Context context;

    private KappsServicesImplementation(Context context)
    {
      this.context = context;
    }

    /**
     * The stats object is the broadcast payload under Notifier.PARAMETERS.
     */
    @Override
    protected void onAccountStats(AccountStats accountStats)
    {
      KappsApplication.getNotifier().rememberAndBroadcast(context, NotificationKind.AccountStats, accountStats);
    }

    @Override
    protected void onMessages(List<KappsServices.Message> messages)
    {
      final NotificationManager notificationManager;

      notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      // Read once per batch, so a settings change applies from the next batch on.
      final boolean areOtherNotificationsEnabled = SettingsActivity.areOtherNotificationsEnabled(PreferenceManager
          .getDefaultSharedPreferences(context));

      if (messages.size() >= 1)
      {
        for (KappsServices.Message message : messages)
        {
          // Application-type messages are always shown; any other type only when the other
          // notifications setting is on. Each skipped message logs one line.
          if (message.type.equals(KappsServices.Message.APPLICATION_TYPE) || areOtherNotificationsEnabled)
          {
            // The id is the message hash, so a later message with the same hash replaces the
            // earlier notification instead of adding one.
            final int notificationId = message.hashCode();
            final String statusBarNotificationTitle = message.ticker;
            final String notificationTitle = message.title;
            final String notificationText = message.text;
            final Notification notification = new Notification(R.drawable.ic_stat_notification,
                statusBarNotificationTitle, System.currentTimeMillis());
            final Intent intent;
            // Score messages open the account screen and other messages open their uri with
            // ACTION_VIEW. A message with neither gets no content intent.
            if (message.type.equals(KappsServices.Message.SCORE_TYPE))
            {
              intent = new Intent(context, MyAccountActivity.class);
            }
            else if (message.uri != null)
            {
              intent = new Intent(Intent.ACTION_VIEW, Uri.parse(message.uri));
              intent.putExtra("dummy", System.currentTimeMillis());
            }
            else
            {
              intent = null;
            }
            // Request code 0 with FLAG_UPDATE_CURRENT means matching intents share one
            // PendingIntent, whose extras are replaced by the latest ones.
            final PendingIntent pendingIntent = intent == null ? null : PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
            notification.contentIntent = pendingIntent;
            notification.extras.putCharSequence(Notification.EXTRA_TITLE, notificationTitle);
            notification.extras.putCharSequence(Notification.EXTRA_TEXT, notificationText);
            notification.icon = R.drawable.ic_stat_notification;
            // Auto-cancel removes the notification when the user taps it, and the default sound
            // plays when it is posted.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notification.defaults = Notification.DEFAULT_SOUND;
            notificationManager.notify(notificationId, notification);
          }
          else
          {
            if (log.isInfoEnabled())
            {
              log.info("The other notifications have been disabled: hence, the received messages will not trigger any notification");
            }
          }
        }
      }
    }

  }

  /**
   * Set in onCreateCustom: true when no device id could be found, or when it equals the fixed zero
   * string tested there.
   */
  static boolean IS_RUNNING_ON_EMULATOR;

  public final static String ACTION_SELECTION = "selection";

  public final static String PACKAGE_NAMES = "packageNames";

  public final static String SELECTED = "selected";

  /**
   * Account identity, restored from preferences in onCreateCustom and replaced by rememberAccount.
   * A null ACCOUNT_ID means no account is held.
   */
  public static String ACCOUNT_ID;

  public static String ACCOUNT_NICKNAME;

  public static String ACCOUNT_EMAIL;

  /**
   * Gates RequiresUnAnonymous activities. It is restored from a stored ordinal, so reordering
   * Contact.Status changes what stored values mean.
   */
  public static Contact.Status ACCOUNT_STATUS;

  /**
   * The telephony device id, or the Android id when that is null. It is used in web calls, the
   * image User-Agent and analytics tracking.
   */
  public static String FRONT_ID;

  /**
   * Picks the fourth persistence instance, which onCreateCustom maps to the "images" table of
   * cache.db.
   */
  private static final int IMAGES_CACHE_INDEX = 3;

  /**
   * onEvent ignores its input. onAppOfTheX sends two independent tracking calls on the low
   * priority pool, so neither blocks the activity or waits for the other.
   */
  private static final AnalyticsLogger analyticsLogger = new AnalyticsLogger() {

    public void onEvent(final Activity activity, Map<String, String> analyticsParameters)
    {
    }

    public void onAppOfTheX(final Activity activity, final AppOfTheX appOfTheX)
    {
      AppPublics.LOW_PRIORITY_THREAD_POOL.execute(activity, new Runnable() {

        public void run()
        {
          // Reports the click with the current account and device ids, which are read when the
          // task runs rather than when it is queued.
          KappsApplication.getKappsServices().trackAppOfTheXClick(KappsApplication.ACCOUNT_ID,
              KappsApplication.FRONT_ID, appOfTheX.id);
        }
      });
      AppPublics.LOW_PRIORITY_THREAD_POOL.execute(activity, new Runnable() {

        public void run()
        {
          KappsApplication.getKappsServices().trackAppOfTheX(appOfTheX.clickedTrackingUri);
        }
      });
    }

  };

  /**
   * Single shared instances reached through the static getters; their private constructors keep
   * them unique.
   */
  private static Notifier notifier = new Notifier();

  private static EventHandler eventHandler = new EventHandler();

  private static RegistrationProcess registrationProcess = new RegistrationProcess();

  /**
   * The one instructions object passed for image downloads across the application.
   */
  public final static BasisBitmapDownloader.Instructions CACHE_IMAGE_INSTRUCTIONS = new CacheInstructions();

  /**
   * Built once in onCreateCustom and sent only on resize requests.
   */
  private static String PICTURE_RESIZE_SERVICE_USER_AGENT;

  /**
   * Created in onCreateCustom; getKappsServices returns null before that.
   */
  private static KappsServices kappsServices;

  /**
   * One connectivity listener, registered by the interceptor on each top-level smart activity.
   */
  private AppPublics.BroadcastListener[] networkBroadcastListener;

  /**
   * <code>true</code> if the application apparently has a connectivity available, otherwise <code>false</code>.
   */
  private boolean hasConnectivity = true;

  static AnalyticsLogger getAnalyticsLogger()
  {
    return KappsApplication.analyticsLogger;
  }

  public static Notifier getNotifier()
  {
    return KappsApplication.notifier;
  }

  public static EventHandler getEventHandler()
  {
    return KappsApplication.eventHandler;
  }

  public static KappsServices getKappsServices()
  {
    return KappsApplication.kappsServices;
  }

  public static RegistrationProcess getRegistrationProcess()
  {
    return KappsApplication.registrationProcess;
  }

  /**
   * Known currency codes map to localized symbols, unknown ones are shown as the code, and a null
   * currency shows none. A zero price always gives the "free" string whatever the currency.
   * Example: "USD" gives the price, a space and the usdCurrency string, while "JPY" gives the
   * price, a space and "JPY".
   */
  public static String computePriceString(Context context, ApplicationResult application)
  {
    String currencySymbol;
    if (application.applicationPriceCurrency == null)
    {
      currencySymbol = "";
    }
    else if (application.applicationPriceCurrency.equals("EUR") == true)
    {
      currencySymbol = context.getString(R.string.euroCurrency);
    }
    else if (application.applicationPriceCurrency.equals("USD") == true)
    {
      currencySymbol = context.getString(R.string.usdCurrency);
    }
    else if (application.applicationPriceCurrency.equals("GBP") == true)
    {
      currencySymbol = context.getString(R.string.poundCurrency);
    }
    else
    {
      currencySymbol = application.applicationPriceCurrency;
    }
    // A null currency still appends the space, leaving the price followed by a trailing blank.
    return application.applicationPrice == 0 ? context.getString(R.string.free) : application.applicationPrice + " "
        + currencySymbol;
  }

  /**
   * Only errors from the framework reach the platform log.
   */
  @Override
  protected int getLogLevel()
  {
    return Log.ERROR;
  }

  /**
   * Arguments follow the I18N constructor order: the problem titles and messages, the application
   * name, then the unhandled problem button and its progress message.
   */
  @Override
  protected SmartApplication.I18N getI18N()
  {
    return new SmartApplication.I18N(getText(R.string.problem), getText(R.string.unavailableItem),
        getText(R.string.unavailableService), getText(R.string.connectivityProblem),
        getText(R.string.connectivityProblemRetry), getText(R.string.unhandledProblem), getString(R.string.applicationName), getText(R.string.dialogButton_unhandledProblem), getString(R.string.progressDialogMessage_unhandledProblem));
  }

  @Override
  protected String getLogReportRecipient()
  {
    return "support@mail.example";
  }

  /**
   * Initializes the application: the environment, the account, the device id, the caches and the connectivity listener.
   */
  @Override
  public void onCreateCustom()
  {
    // The superclass setup runs first, and everything below relies on it.
    super.onCreateCustom();
    // The environment index from settings selects matching entries in the two URL arrays, so both
    // arrays must have the same length and order.
    Constants.KAPPS_BASE_URL = Constants.KAPPS_ENVIRONMENTS_BASE_URL[SettingsActivity
        .getEnvironment(getPreferences())];
    Constants.KAPPS_WEBSERVICES_BASE_URL = Constants.KAPPS_ENVIRONMENTS_WEBSERVICES_BASE_URL[SettingsActivity
        .getEnvironment(getPreferences())];
    // The application label names the cache directory on external storage. If the package info
    // cannot be read, the applicationName string is used instead.
    String rootDirectory = null;
    try
    {
      rootDirectory = getPackageManager().getApplicationLabel(
          getPackageManager().getApplicationInfo(getPackageName(), 0)).toString();
    }
    catch (PackageManager.NameNotFoundException exception)
    {
      if (log.isWarnEnabled())
      {
        log.warn("Cannot find the application info", exception);
      }
      rootDirectory = getString(R.string.applicationName);
    }
    // Set before any market service getter can run, because those getters build the services from
    // it.
    KappsApplication.CONTEXT = this;
    // We restore the remembered account
    KappsApplication.ACCOUNT_ID = PreferenceManager.getDefaultSharedPreferences(this).getString("accountId", null);
    // Missing keys give null, which means no account is held.
    KappsApplication.ACCOUNT_NICKNAME = PreferenceManager.getDefaultSharedPreferences(this).getString("nickName", null);
    KappsApplication.ACCOUNT_EMAIL = PreferenceManager.getDefaultSharedPreferences(this).getString("email", null);
    // A missing status reads as ordinal 0. The stored ordinal must stay within
    // Contact.Status.values(), or the lookup throws.
    KappsApplication.ACCOUNT_STATUS = Contact.Status.values()[PreferenceManager.getDefaultSharedPreferences(this)
        .getInt("status", 0)];
    // Hold the device id
    {
      // Falls back to the Android id when telephony gives no id. A null id or the zero string
      // marks an emulator, and the id is then forced to that string, so FRONT_ID is never null
      // afterwards.
      KappsApplication.FRONT_ID = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
      if (KappsApplication.FRONT_ID == null)
      {
        KappsApplication.FRONT_ID = getAndroidId(this);
      }
      if (KappsApplication.FRONT_ID != null && KappsApplication.FRONT_ID.equals("000000000000000") == false)
      {
        KappsApplication.IS_RUNNING_ON_EMULATOR = false;
      }
      else
      {
        KappsApplication.IS_RUNNING_ON_EMULATOR = true;
        KappsApplication.FRONT_ID = "000000000000000";
      }
    }
    if (log.isDebugEnabled())
    {
      log.debug("The application is running on a device with id '"
          + KappsApplication.FRONT_ID
          + "' and on "
          + (KappsApplication.IS_RUNNING_ON_EMULATOR == true ? "an emulator"
              : "a device"));
    }
    {
      // We bound the number of threads used in the low priority thread pool
      AppPublics.LOW_PRIORITY_THREAD_POOL.setCorePoolSize(4);
      // Core and maximum sizes are both 4, so the pool keeps four threads and queues any further
      // work.
      AppPublics.LOW_PRIORITY_THREAD_POOL.setMaximumPoolSize(4);
    }
    {
      // We configure the cache databases
      final File directory = new File(Environment.getExternalStorageDirectory(), rootDirectory);
      final String path = directory.getAbsolutePath();
      // Four persistence instances share one directory. By index, 0 and 1 use cache.db, 2 uses
      // market.db and 3 uses cache.db again, with tables data, kapps, market and images, so
      // IMAGES_CACHE_INDEX 3 reads the images table.
      Persistence.CACHE_DIRECTORY_PATHS = new String[] {
          path,
          path,
          path,
          path
      };
      DbPersistence.FILE_NAMES = new String[] {
          "cache.db",
          "cache.db",
          "market.db",
          "cache.db"
      };
      DbPersistence.TABLE_NAMES = new String[] { "data", "kapps", "market", "images" };
      // The count must match the length of the three arrays above.
      Persistence.INSTANCES_COUNT = 4;
      Persistence.IMPLEMENTATION_FQN = DbPersistence.class.getName();
      BitmapDownloader.IMPLEMENTATION_FQN = AdvancedBitmapDownloader.class.getName();
      BitmapDownloader.INSTANCES_COUNT = 1;
      // One bitmap downloader with a 3 MiB memory cap and a 1 MiB low water mark, using neither
      // references nor bitmap recycling.
      BitmapDownloader.MAX_MEMORY_IN_BYTES = new long[] { 3 * 1024 * 1024 };
      BitmapDownloader.LOW_LEVEL_MEMORY_WATER_MARK_IN_BYTES = new long[] { 1 * 1024 * 1024 };
      BitmapDownloader.USE_REFERENCES = new boolean[] { false };
      BitmapDownloader.RECYCLE_BITMAP = new boolean[] { false };
    }
    {
      // We capture the user agent to be used for download
      WebView webView = new WebView(getApplicationContext());
      // The resize service receives the WebView agent string, then the package name, then
      // FRONT_ID, separated by "|". FRONT_ID has already been settled above.
      KappsApplication.PICTURE_RESIZE_SERVICE_USER_AGENT = webView.getSettings().getUserAgentString() + "|" + getPackageName() + "|"
          + KappsApplication.FRONT_ID;
    }
    // Built after the URLs and caches are configured, since its calls depend on them.
    kappsServices = new KappsServicesImplementation(this);
    networkBroadcastListener = new AppPublics.BroadcastListener[] { new AppPublics.BroadcastListener() {

      public IntentFilter getIntentFilter()
      {
        return new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
      }

      public void onReceive(Intent intent)
      {
        final boolean previousHasConnectivity = hasConnectivity;
        // The platform sets a true "noConnectivity" extra when the connection is lost; its absence
        // means connected.
        hasConnectivity = !intent.getBooleanExtra("noConnectivity", false);
        // Only real transitions propagate, so repeated events with the same state change nothing.
        if (previousHasConnectivity != hasConnectivity)
        {
          if (log.isInfoEnabled())
          {
            log.info("Received a connectivity change event: the connection is now " + (hasConnectivity == false ? "off" : "on"));
          }
          // Other components learn of the change through the "connectivityAction" broadcast
          // carrying "hasConnectivity". Every web service client is then switched to the same
          // state.
          sendBroadcast(new Intent("connectivityAction").putExtra("hasConnectivity", hasConnectivity));
          getKappsServices().setConnected(hasConnectivity);
          ApplicationInstallationService.getInstance().setConnected(hasConnectivity);
          RatingApplicationService.getInstance().setConnected(hasConnectivity);
          // These getters build the market services if they are missing, which fetches an account
          // token at this point.
          getAndroidMarketProtocolService().setConnected(hasConnectivity);
          getAndroidMarketWiredService().setConnected(hasConnectivity);
        }
      }
    } };
  }

  /**
   * Gates are checked in order: splash screen, EULA, account, wizard, then non-anonymous status.
   * The first unmet gate redirects, and null lets the activity open.
   */
  @Override
  protected ActivityController.Redirector getActivityRedirector()
  {
    return new ActivityController.Redirector() {

      @SuppressWarnings("unchecked")
      public Intent getRedirection(Activity targetedActivity)
      {
        // While the splash screen is uninitialized, every activity except NoSplashScreen ones goes
        // there. The splash screen itself falls through to null, with no later check.
        if (KappsSplashScreenActivity.isInitialized(KappsSplashScreenActivity.class) == false && (targetedActivity instanceof NoSplashScreen) == false)
        {
          if ((targetedActivity instanceof KappsSplashScreenActivity) == false)
          {
            // The splash screen has not been displayed yet: mandatory
            return new Intent(targetedActivity, KappsSplashScreenActivity.class);
          }
        }
        else if (KappsApplication.getEventHandler().hasHappened(targetedActivity, Event.EulaAccepted) == false)
        {
          // Setup activities may run before the EULA is accepted; all others open the help
          // activity.
          if ((targetedActivity instanceof Setup) == false)
          {
            // The EULA has not been accepted: mandatory
            return new Intent(targetedActivity, HelpActivity.class);
          }
        }
        else if (KappsApplication.getEventHandler().hasHappened(targetedActivity, Event.AccountRegistered) == false)
        {
          // Without an account, only Setup, login, invitation and device registration activities
          // may open; the rest go to login.
          if ((targetedActivity instanceof Setup) == false && (targetedActivity instanceof LoginActivity) == false && (targetedActivity instanceof InvitationActivity) == false && (targetedActivity instanceof RegisterNewDeviceActivity) == false)
          {
            // The problem is that no account has been registered yet: we forcibly displays the account creation or login page
            return new Intent(targetedActivity, LoginActivity.class);
          }
        }
        else
        {
          // Example: with an account registered but WizardRun false, opening the home activity
          // redirects to ShareAppsActivity with "wizardMode" set to true.
          if (KappsApplication.getEventHandler().hasHappened(targetedActivity, Event.WizardRun) == false)
          {
            if ((targetedActivity instanceof Setup) == false && (targetedActivity instanceof Wizard) == false)
            {
              // The problem is that the wizard has not been run: we forcibly displays the sharing activity
              return new Intent(targetedActivity, ShareAppsActivity.class).putExtra("wizardMode", true);
            }
          }
          else
          {
            if (targetedActivity instanceof RequiresUnAnonymous)
            {
              if (KappsApplication.ACCOUNT_STATUS == Contact.Status.Anonymous)
              {
                // The problem is that a non anonymous user is required
                final Intent intent = new Intent(targetedActivity,
                    CreateAccountProposalActivity.class);
                // The original intent rides along so the proposal screen can carry on to it.
                intent.putExtra("com.talvovel.droid4me.callingIntent", targetedActivity.getIntent());
                return intent;
              }
            }
          }
        }
        return null;
      }
    };
  }

  /**
   * Each lifecycle event goes to TitleBar first; the rest runs only when TitleBar returns false.
   */
  @Override
  protected ActivityController.Interceptor getActivityInterceptor()
  {
    // The intent used when the title bar logo is pressed
    final Intent homeActivityIntent = new Intent(this, HomeActivity.class);
    return new ActivityController.Interceptor() {

      public void onLifeCycleEvent(Activity activity, ActivityController.Interceptor.InterceptorEvent event)
      {
        // The title bar gets the home intent for the logo, the logo and theme ids, and the current
        // connectivity flag.
        if (TitleBar.onLifeCycleEvent(activity, event, homeActivityIntent, // the intent for the Activity executed when the image is pressed
            R.drawable.ic_title_logo, // the title bar logo image's identifier
            R.style.Theme_Kapps, hasConnectivity) == false)
        {
          // Only top-level smart activities register the listener, so embedded children of tab or
          // group activities do not add a second registration.
          if (event == ActivityController.Interceptor.InterceptorEvent.onCreate && activity.getParent() == null && activity instanceof Smarted<?>)
          {
            final Smarted<?> smartedActivity = (Smarted<?>) activity;
            smartedActivity.registerBroadcastListeners(networkBroadcastListener);
          }
          // Container and splash activities are skipped, so sessions are counted once, on the
          // visible child activity.
          if ((activity instanceof SmartTabActivity) == false && (activity instanceof SmartGroupActivity) == false && (activity instanceof SmartSplashScreenActivity) == false)
          {
            if (event == ActivityController.Interceptor.InterceptorEvent.onResume)
            {
              // We notify that we have started an activity session
              if (log.isDebugEnabled())
              {
                log.debug("Logging a session start regarding the activity '" + activity.getClass().getName() + "'");
              }
              final String activityName = activity.getClass().getSimpleName();
              // Both agents start a session on resume. Activities without parameters log their
              // event right away.
              FlurryAgent.onStartSession(activity, "FLURRY_API_KEY");
              CapptainAgent.getInstance(getApplicationContext()).startActivity(activity, activityName, null);
              if ((activity instanceof AnalyticsProvider) == false)
              {
                FlurryAgent.onEvent(activityName);
              }
            }
            else if (event == ActivityController.Interceptor.InterceptorEvent.onFulfillDisplayObjectsDone)
            {
              // AnalyticsProvider activities log later, once their display objects are fulfilled,
              // with the parameters they fill.
              if (activity instanceof AnalyticsProvider)
              {
                // We notify that we have logged an activity session event
                if (log.isDebugEnabled())
                {
                  log.debug("Logging a session event regarding the activity '" + activity.getClass().getName() + "'");
                }
                final AnalyticsProvider analyticsProvider = (AnalyticsProvider) activity;
                final Map<String, String> analyticsParameters = new HashMap<String, String>();
                analyticsProvider.log(analyticsParameters);
                final String activityName = activity.getClass().getSimpleName();
                FlurryAgent.onEvent(activityName, analyticsParameters);
                // The string map is copied into a Bundle for the second agent's session event.
                Bundle extras = new Bundle();
                for (Map.Entry<String, String> entry : analyticsParameters.entrySet())
                {
                  extras.putString(entry.getKey(), entry.getValue());
                }
                CapptainAgent.getInstance(getApplicationContext()).startActivity(activity, activityName, null);
                CapptainAgent.getInstance(getApplicationContext()).sendSessionEvent(activityName, extras);
              }
            }
            else if (event == ActivityController.Interceptor.InterceptorEvent.onPause)
            {
              // We notify that we have ended an activity session
              if (log.isDebugEnabled())
              {
                log.debug("Logging a session stop regarding the activity '" + activity.getClass().getName() + "'");
              }
              // Ends both sessions on pause, pairing each start made on resume.
              FlurryAgent.onEndSession(activity);
              CapptainAgent.getInstance(getApplicationContext()).endActivity();
            }
          }
        }
      }

    };
  }

  /**
   * Keeps the framework's exception handling unchanged.
   */
  @Override
  protected ActivityController.ExceptionHandler getExceptionHandler()
  {
    return super.getExceptionHandler();
  }

  /**
   * Stores or clears the account in preferences and mirrors it into the static fields. With a
   * non-null accountId the status must be non-null, since its ordinal is stored.
   */
  public static void rememberAccount(Context context, Contact.Status status, String accountId, String nickName,
      String email)
  {
    final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
    if (accountId != null)
    {
      edit.putString("accountId", accountId).putString("nickName", nickName).putInt("status", status.ordinal());
      // A null email skips the write, so an email stored earlier stays in preferences while
      // ACCOUNT_EMAIL becomes null.
      if (email != null)
      {
        edit.putString("email", email);
      }
    }
    else
    {
      // Clearing the account also drops the three sync bookkeeping keys; the AccountRegistered
      // event is left as it was.
      edit.remove("accountId").remove("nickName").remove("status").remove("email")
          .remove("applicationsEventsNextPush")
          .remove("applicationsEventsLastUpdate")
          .remove("applicationsSent");
    }
    KappsApplication.ACCOUNT_ID = accountId;
    KappsApplication.ACCOUNT_NICKNAME = nickName;
    KappsApplication.ACCOUNT_EMAIL = email;
    // A null status reads as Anonymous in memory.
    KappsApplication.ACCOUNT_STATUS = status == null ? Contact.Status.Anonymous : status;
    if (accountId != null)
    {
      // EventHandler commits its own edit, so AccountRegistered is stored before the account keys
      // are.
      KappsApplication.getEventHandler().remember(context, Event.AccountRegistered);
    }
    // All account keys are written in one commit at the end.
    edit.commit();
  }

  /**
   * Returns the name of the first Google account registered on the device.
   * <p/>
   * Relies on reflexivity, and therefore only works if the {@link Build.VERSION#SDK_INT} is at least 7.
   * 
   * @param context
   *          the Context used to access to the system services
   * @return <code>null</code> if there is no Google account registered or if it could not be accessed, otherwise the name of the first Google account
   */
  static String getGoogleAccountEmail(Context context)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1)
    {
      try
      {
        final Class<?> accountManagerClass = Class.forName("android.accounts.AccountManager");
        final Method getAccountManagerInstance = accountManagerClass.getMethod("get", Context.class);
        final Object accountManagerInstance = getAccountManagerInstance.invoke(null, context);
        final Method getAccountsByTypeMethod = accountManagerClass.getMethod("getAccountsByType", String.class);
        // The account list is fetched by reflection, so the class loads on platforms older than
        // this API. An empty list gives null.
        final Object[] accounts = (Object[]) getAccountsByTypeMethod.invoke(accountManagerInstance, "com.google");
        if (accounts.length <= 0)
        {
          return null;
        }
        // We use the first registered account
        final Object firstAccount = accounts[0];
        final Class<?> accountClass = Class.forName("android.accounts.Account");
        // We suppose that the Google account name is its e-mail
        final Field accountNameField = accountClass.getField("name");
        // The name field of the first account is returned as the email. Any reflection or security
        // failure is logged and gives null.
        return (String) accountNameField.get(firstAccount);
      }
      catch (Exception exception)
      {
        if (log.isWarnEnabled())
        {
          log.warn("Could not access to the Google account to get the e-mail", exception);
        }
      }
    }
    return null;
  }

  /**
   * From ECLAIR_MR1 on, the account manager path is used; otherwise the older login helper.
   */
  private static MarketInfo getAndroidMarketAuthenticationTokenAndDeviceId(Context context, boolean notifyUser)
      throws NoRegitererAccountException
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1)
    {
      return KappsApplication.getAndroidMarketAuthenticationTokenAndDeviceIdFroyo(context, notifyUser);
    }
    else
    {
      return KappsApplication.getAndroidMarketAuthenticationTokenAndDeviceIdBeforeFroyo(context);
    }
  }

  /**
   * Fetches a token of type "android" for the first Google account through reflective
   * AccountManager calls. getResult blocks until the manager answers.
   */
  private static MarketInfo getAndroidMarketAuthenticationTokenAndDeviceIdFroyo(Context context, boolean notifyUser)
      throws NoRegitererAccountException
  {
    try
    {
      final Class<?> accountManagerClass = Class.forName("android.accounts.AccountManager");
      final Method getAccountManagerInstance = accountManagerClass.getMethod("get", Context.class);
      final Object accountManagerInstance = getAccountManagerInstance.invoke(null, context);
      final Method getAccountsByTypeMethod = accountManagerClass.getMethod("getAccountsByType", String.class);
      final Object[] accounts = (Object[]) getAccountsByTypeMethod.invoke(accountManagerInstance, "com.google");
      if (accounts.length <= 0)
      {
        throw new NoRegitererAccountException();
      }
      // We use the first registered account
      final Object firstAccount = accounts[0];
      final Class<?> accountManagerCallbackClass = Class.forName("android.accounts.AccountManagerCallback");
      final Class<?> accountClass = Class.forName("android.accounts.Account");
      final Object accountManagerFuture;
      // in case a notification has to be created, we add the appropriate parameters to the method invocation
      if (notifyUser == true)
      {
        // We request the 'android' scope
        final Method getMarketAuthenticationTokenMethod = accountManagerClass.getMethod("getAuthToken", accountClass,
            String.class, boolean.class, accountManagerCallbackClass, Handler.class);
        // With notifyUser, the notifyAuthFailure overload is called with true, so the platform
        // posts a notification when the user must act.
        accountManagerFuture = getMarketAuthenticationTokenMethod.invoke(accountManagerInstance, firstAccount,
            "android", true, null, null);
      }
      else
      {
        // We request the 'android' scope
        final Method getMarketAuthenticationTokenMethod = accountManagerClass.getMethod("getAuthToken", accountClass,
            String.class, Bundle.class, Activity.class, accountManagerCallbackClass, Handler.class);
        // Otherwise, the Activity overload is called with the context as the activity, so the
        // platform can start any prompt from it.
        accountManagerFuture = getMarketAuthenticationTokenMethod.invoke(accountManagerInstance, firstAccount,
            "android", null, context, null, null);
      }
      final Class<?> accountManagerFutureClass = Class.forName("android.accounts.AccountManagerFuture");
      final Method getResultMethod = accountManagerFutureClass.getMethod("getResult");
      final Bundle bundle = (Bundle) getResultMethod.invoke(accountManagerFuture);
      final MarketInfo marketInfo;
      // A result without "authtoken" gives null, for example when the manager returns an intent to
      // ask the user instead.
      if (bundle.containsKey("authtoken") == false)
      {
        marketInfo = null;
      }
      else
      {
        // This path never yields a device id, so createAndroidMarketServices falls back to the hex
        // Android id.
        final String androidDeviceId = null;
        final String authenticationToken = bundle.getString("authtoken");
        marketInfo = new MarketInfo(authenticationToken, androidDeviceId);
      }
      return marketInfo;
    }
    catch (Exception exception)
    {
      if (log.isWarnEnabled())
      {
        log.warn("Could not access to the Google Android Market authentication token", exception);
      }
      // Only the missing-account case escapes; every other failure is logged and turns into null.
      if (exception instanceof NoRegitererAccountException)
      {
        throw (NoRegitererAccountException) exception;
      }
      return null;
    }
  }

  /**
   * On older platforms, the blocking login helper returns the first account's "android" token
   * together with the decimal Android id. The helper is closed on every exit.
   */
  private static MarketInfo getAndroidMarketAuthenticationTokenAndDeviceIdBeforeFroyo(Context context)
      throws NoRegitererAccountException
  {
    GoogleLoginServiceBlockingHelper googleLoginServiceHelper = null;
    try
    {
      googleLoginServiceHelper = new GoogleLoginServiceBlockingHelper(context);

      final String accountName = googleLoginServiceHelper.getAccount(false);

      // The missing-account exception is thrown inside the try but not caught by it, so it
      // propagates after finally closes the helper.
      if (accountName == null)
      {
        throw new NoRegitererAccountException();
      }
      try
      {
        // A token failure is logged and ends in null rather than an exception.
        final String marketServiceAuthToken = googleLoginServiceHelper.getAuthToken(accountName, "android");
        if (log.isDebugEnabled())
        {
          log.debug("The Android Market authentication token for the user '" + accountName + "' has been retrieved");
        }
        // We pass back that information
        return new MarketInfo(marketServiceAuthToken, Long.toString(googleLoginServiceHelper
            .getAndroidId()));
      }
      catch (GoogleLoginServiceBlockingHelper.AuthenticationException exception)
      {
        if (log.isWarnEnabled())
        {
          log.warn("Could not get the user '" + accountName + "' authentication token for the Android Market", exception);
        }
      }
    }
    catch (GoogleLoginServiceNotFoundException exception)
    {
      if (log.isWarnEnabled())
      {
        log.warn("Could not access to the Google login service", exception);
      }
    }
    finally
    {
      if (googleLoginServiceHelper != null)
      {
        googleLoginServiceHelper.close();
      }
    }
    return null;
  }

  /**
   * True when a token was obtained. It may prompt or notify as notifyUser says, and it throws when
   * the device has no Google account.
   */
  public static boolean canAccessAuthenticationToken(Context context, boolean notifyUser)
      throws NoRegitererAccountException
  {
    final MarketInfo marketInfo = getAndroidMarketAuthenticationTokenAndDeviceId(context, notifyUser);
    return marketInfo != null;
  }

  /**
   * The application context, used when creating the Android Market services.
   */
  private static Context CONTEXT;

  private static AndroidMarketProtocolService androidMarketProtocolService;

  private static AndroidMarketWiredService androidMarketWiredService;

  /**
   * Last token result. Null means not obtained yet or unavailable, which makes the next service
   * getter retry.
   */
  private static MarketInfo marketInfo;

  private static String getGoogleClientId(Context context)
  {
    final ContentResolver contentResolver = context.getContentResolver();
    // Partner setting "client_id", defaulting to "android-google".
    final String id = GoogleSettings.Partner.getString(contentResolver, "client_id", "android-google");
    if (log.isDebugEnabled())
    {
      log.debug("The Google client id is '" + id + "'");
    }
    return id;
  }

  /**
   * Partner setting "logging_id2", with an empty default.
   */
  private static String getLoggingId(Context context)
  {
    final ContentResolver contentResolver = context.getContentResolver();
    final String loggingId2 = GoogleSettings.Partner.getString(contentResolver, "logging_id2", "");
    if (log.isDebugEnabled())
    {
      log.debug("The logging id is '" + loggingId2 + "'");
    }
    return loggingId2;
  }

  /**
   * Before FROYO the id is read from the system settings. From FROYO on it is queried from the
   * gservices provider, where a null or empty cursor gives null, and the cursor is always closed.
   */
  private static String getAndroidId(Context context)
  {
    final String androidId;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
    {
      androidId = android.provider.Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    else
    {
      final ContentResolver contentResolver = context.getContentResolver();
      final Cursor cursor = contentResolver.query(Uri.parse("content://com.google.android.gsf.gservices"),
          new String[] { "value" }, "name=?", new String[] { "android_id" }, null);
      try
      {
        if (cursor == null || !cursor.moveToFirst())
        {
          if (log.isErrorEnabled())
          {
            log.error("Cannot compute the Android Id!");
          }
          return null;
        }
        androidId = cursor.getString(1);
      }
      finally
      {
        if (cursor != null)
        {
          cursor.close();
        }
      }
    }
    return androidId;
  }

  private static String getAndroidIdAsHex(Context context)
  {
    final String androidId = KappsApplication.getAndroidId(context);
    // From FROYO on, the provider returns a decimal string, which is converted here to hex; for
    // example, "255" gives "ff". The value must parse as a long. Before FROYO the value is
    // returned unchanged.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO ? androidId : androidId == null ? null : Long
        .toHexString(Long.parseLong(androidId));
  }

  /**
   * Holds the service.
   * 
   * @return unique instance of {@link com.brivotix.androidmarket.AndroidMarketService}.
   */
  public static synchronized AndroidMarketWiredService getAndroidMarketWiredService()
  {
    // Rebuilds both services whenever either this service or the token is missing. Each call
    // therefore retries the token fetch, with user notification, while no token is held.
    if (KappsApplication.marketInfo == null || KappsApplication.androidMarketWiredService == null)
    {
      KappsApplication.createAndroidMarketServices(KappsApplication.CONTEXT);
    }
    return androidMarketWiredService;
  }

  /**
   * Holds the service.
   * 
   * @return unique instance of {@link com.brivotix.androidmarket.AndroidMarketService}.
   */
  public static synchronized AndroidMarketProtocolService getAndroidMarketProtocolService()
  {
    // Same rule as the wired getter; both getters rebuild both services together.
    if (KappsApplication.marketInfo == null || KappsApplication.androidMarketProtocolService == null)
    {
      KappsApplication.createAndroidMarketServices(KappsApplication.CONTEXT);
    }
    return androidMarketProtocolService;
  }

  /**
   * The token is kept, so the next getter rebuilds the services with a fresh token fetch.
   */
  public static synchronized void forgetAndroidMarkeServices()
  {
    KappsApplication.androidMarketWiredService = null;
    KappsApplication.androidMarketProtocolService = null;
  }

  /**
   * Creates the {@link com.brivotix.androidmarket.AndroidMarketService} instances.
   */
  private static synchronized void createAndroidMarketServices(Context context)
  {
    final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    try
    {
      // Asks with notifyUser true; a missing account leaves marketInfo null.
      KappsApplication.marketInfo = KappsApplication.getAndroidMarketAuthenticationTokenAndDeviceId(context, true);
    }
    catch (NoRegitererAccountException exception)
    {
      KappsApplication.marketInfo = null;
    }
    final String clientId = KappsApplication.getGoogleClientId(context);
    final String loggingId = KappsApplication.getLoggingId(context);
    final String androidId = KappsApplication.getAndroidIdAsHex(context);
    // Without a token, the literal string "null" is passed to the services.
    final String marketCachedAuthenticationToken = marketInfo == null ? "null" : marketInfo.authToken;
    // The device id from the token result wins. Only the older login helper supplies one, so newer
    // platforms use the hex Android id.
    final String marketCachedDeviceId = marketInfo != null && marketInfo.androidDeviceId != null ? marketInfo.androidDeviceId
        : KappsApplication.getAndroidIdAsHex(context);
    if (log.isDebugEnabled())
    {
      // The token is logged as hidden, never in clear.
      log.debug("The current device settings are: authentification token=" + (marketInfo == null ? "null" : "<hidden>")
          + ",deviceId=" + marketCachedDeviceId + ",googleClientId=" + (clientId == null ? "null" : clientId)
          + ",loggingId=" + loggingId + ",androidId=" + androidId + ",brand=" + Build.BRAND + ",sdkVersion="
          + Build.VERSION.SDK + ",device=" + Build.DEVICE + ",model=" + Build.MODEL + ",product=" + Build.PRODUCT
          + ", buildId=" + Build.ID + ",language=" + Locale.getDefault().getLanguage() + ",country="
          + Locale.getDefault().getCountry() + ",network operator name=" + telephonyManager.getNetworkOperatorName()
          + ",network operator numeric=" + telephonyManager.getNetworkOperator() + ",sim operator name="
          + telephonyManager.getSimOperatorName() + ",sim operator numeric=" + telephonyManager.getSimOperator() + "");
    }
    AndroidMarketService.LOG_DEBUG = false;
    if (marketInfo == null && log.isWarnEnabled())
    {
      log.warn("Impossible to retrieve the user Android Market authentication token!");
    }
    // Both services receive identical arguments.
    androidMarketWiredService = new AndroidMarketWiredService(marketCachedAuthenticationToken, marketCachedDeviceId,
        clientId, Locale.getDefault().getLanguage(), Locale.getDefault().getCountry(), Build.VERSION.SDK, Build.DEVICE,
        telephonyManager.getNetworkOperatorName(), telephonyManager.getNetworkOperator(),
        telephonyManager.getSimOperatorName(), telephonyManager.getSimOperator(), Build.ID, androidId, loggingId);
    androidMarketProtocolService = new AndroidMarketProtocolService(marketCachedAuthenticationToken,
        marketCachedDeviceId, clientId, Locale.getDefault().getLanguage(), Locale.getDefault().getCountry(),
        Build.VERSION.SDK, Build.DEVICE, telephonyManager.getNetworkOperatorName(),
        telephonyManager.getNetworkOperator(), telephonyManager.getSimOperatorName(),
        telephonyManager.getSimOperator(), Build.ID, androidId, loggingId);
  }

  /**
   * Pair of token and device id; the device id is null on the AccountManager path.
   */
  private static final class MarketInfo
  {

    private final String authToken;

    private final String androidDeviceId;

    public MarketInfo(String authToken, String androidDeviceId)
    {
      this.authToken = authToken;
      this.androidDeviceId = androidDeviceId;
    }

  }

}
