/*
 * Steps through a list of applications one at a time, either sending each one to the market
 * application to install, upgrade or rate it, or, when the market is bypassed, showing an in-app
 * rating dialog for it. The activity builds a VendingBatcher from its intent extras, and
 * handleCurrent processes the entry at the batcher's index. The next entry is reached from
 * onActivityResult when the market returns, or from the rating dialog's buttons. When the index
 * passes the end, the batcher calls done, which finishes the activity; for ratings it may first
 * ask for Facebook or Twitter connections and then hand ratings and publications to
 * ShareRatingsService. The batcher is written into the saved state so a batch can resume after the
 * activity is recreated, and its transient callback is set again whenever the display objects are
 * fulfilled.
 */
package com.talvovel.kapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.brivotix.androidmarket.AndroidMarketService;
import com.brivotix.androidmarket.bo.ApplicationResult;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.framework.Events;
import com.talvovel.kapps.service.ShareRatingsService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ws.ApplicationInstallationService;
import ws.RatingApplicationService;

/**
 * Installs, upgrades or rates a batch of applications.
 */
public final class SharingActivity
    extends KappsActivity
    implements KappsApplication.Wizard, TitleBar.TitleBarDiscarded, Events.OnBusinessCompletion<Boolean>
{

  /**
   * Intent extra holding the serializable list of ApplicationResult to process, in order.
   */
  final static String APPLICATION_RESULTS = "applicationResults";

  /**
   * Intent boolean extra; when true, the rating and comment are posted even if the user changed
   * neither.
   */
  static final String FORCE_RATING = "forceRating";

  /**
   * Intent boolean extra for the rate action; when true the market is skipped and each application
   * gets the rating dialog instead.
   */
  static final String BYPASS_ANDROID_MARKET = "bypassAndroidMarket";

  /**
   * Intent extra with the application ids handed to ShareRatingsService at the end of a rating
   * batch; the dialog removes the ids the user cancels or leaves unrated.
   */
  static final String RATINGS_TO_RETRIEVE_AFTER_MARKET_RATING = "ratingsToRetrieveAfterMarketRating";

  /**
   * Intent extra with the ApplicationResult list whose package names go to ShareRatingsService
   * once rating completes; an absent list counts as empty.
   */
  static final String DISCARDED_APPLICATIONS = "discardedApplications";

  /**
   * Intent extra forwarded unchanged to ShareRatingsService when an install batch starts.
   */
  static final String DO_NOT_TRY_APPLICATIONS_PACKAGE_NAMES = "doNotTryApplicationPackageNames";

  /**
   * Intent boolean extra for the rate action; it enables the dialog's uninstall button for
   * installed applications.
   */
  static final String ALLOW_UNINSTALLATION = "allowUninstallation";

  /**
   * Intent int extra choosing one of the ACTION_ values; any other value, or none, installs.
   */
  static final String ACTION = "action";

  static final int ACTION_INSTALL = 0;

  static final int ACTION_RATE = 1;

  static final int ACTION_UPGRADE = 2;

  /**
   * Serializable batch state: the list, the position in it, the request code used with the market,
   * the toast messages and the social publication lists. It survives activity recreation through
   * onSaveInstanceState and fromBundle, while its Bundle and completion callback are transient and
   * restored or reassigned separately.
   */
  private final static class VendingBatcher
      implements Serializable
  {

    /**
     * Keys into the batcher's own bundle, separate from the intent extra keys of the same name on
     * the outer class.
     */
    private static final String DISCARDED_APPLICATIONS = "discaredApplications";

    private static final String RATINGS_TO_RETRIEVE_AFTER_MARKET_RATING = "ratingsToRetrieve";

    /**
     * Request codes for the market activity; a batch reacts only to its own code, and none of them
     * equals the Facebook or Twitter codes 0 and 1.
     */
    private static final int INSTALL_REQUEST_CODE = 100;

    private static final int RATE_REQUEST_CODE = 101;

    private static final int UPGRADE_REQUEST_CODE = 102;

    private static final long serialVersionUID = 6647522025087620777L;

    /**
     * Applications in processing order; index points at the next one to handle.
     */
    private final List<ApplicationResult> applicationResults;

    /**
     * Set only for the rate action; it skips the market and the toasts and shows the rating dialog
     * instead.
     */
    public boolean bypassMarket = false;

    private final int requestCode;

    /**
     * String resources for the toasts: start goes with the first application, next names each
     * application, and aborted is shown on back; a value of -1 disables the start or aborted
     * toast.
     */
    private final int startStringResourceId;

    private final int nextStringResourceId;

    private final int abortedResourceId;

    private final boolean allowUninstallation;

    private final boolean forcesRating;

    /**
     * running is set by startOrResume and cleared when handleCurrent runs past the end, while stop
     * is set by the back key; isRunning needs running set and stop clear.
     */
    private boolean running;

    private boolean stop;

    /**
     * Position of the next application; reset to 0 when the batch ends or is aborted.
     */
    private int index = 0;

    /**
     * Bundle is not Serializable, so this field is transient and saved beside the object; it holds
     * the ratings-to-retrieve and discarded lists.
     */
    protected transient Bundle bundle = new Bundle();

    /**
     * Package names whose rating the user asked to publish on each network, filled by the rating
     * dialog and passed to ShareRatingsService.
     */
    final private ArrayList<String> toPublishOnFacebookPackageNames = new ArrayList<String>();

    final private ArrayList<String> toPublishOnTwitterPackageNames = new ArrayList<String>();

    /**
     * Transient, so after restoration it stays null until onFulfillDisplayObjects sets it to the
     * activity again.
     */
    transient Events.OnBusinessCompletion<Boolean> onOver;

    public VendingBatcher(List<ApplicationResult> applicationResults, int requestCode, int startStringResourceId, int nextStringResourceId,
        int abortedResourceId, boolean allowUninstallation)
    {
      // Rating is not forced by default, which is how installs and upgrades are built.
      this(applicationResults, requestCode, startStringResourceId, nextStringResourceId, abortedResourceId, allowUninstallation, false);
    }

    public VendingBatcher(List<ApplicationResult> applicationResults, int requestCode, int startStringResourceId, int nextStringResourceId,
        int abortedResourceId, boolean allowUninstallation, boolean forcesRating)
    {
      super();
      this.applicationResults = applicationResults;
      this.requestCode = requestCode;
      this.startStringResourceId = startStringResourceId;
      this.nextStringResourceId = nextStringResourceId;
      this.abortedResourceId = abortedResourceId;
      this.allowUninstallation = allowUninstallation;
      this.forcesRating = forcesRating;
    }

    /**
     * Returns null when the bundle holds no saved batcher, so onCreate leaves the field null and a
     * new batch is built later.
     */
    public static VendingBatcher fromBundle(Bundle bundle)
    {
      final VendingBatcher theVendingBatcher = (VendingBatcher) bundle.getSerializable("vendingBatcher");
      if (theVendingBatcher != null)
      {
        // Reattaches the separately saved bundle, since the transient field comes back null after
        // deserialization.
        theVendingBatcher.bundle = bundle.getBundle("vendingBatcher.bundle");
      }
      return theVendingBatcher;
    }

    public void onSaveInstanceState(Bundle bundle)
    {
      bundle.putSerializable("vendingBatcher", this);
      bundle.putBundle("vendingBatcher.bundle", this.bundle);
    }

    public void startOrResume(SharingActivity activity)
    {
      // Clearing stop lets a batch aborted by the back key be started again.
      running = true;
      stop = false;
      activity.handleCurrent(activity);
    }

    public boolean isRunning()
    {
      return stop == false && running == true;
    }

    public void onActivityResult(final SharingActivity activity, final int requestCode, int resultCode, Intent data)
    {
      // Moves on to the next application
      if (this.requestCode == requestCode && stop == false && running == true)
      {
        // Only a result carrying the batch's own request code, while the batch is running and not
        // stopped, advances it, so a late market return is ignored; the pause runs on a new thread
        // and handleCurrent posts its own UI work.
        new Thread(new Runnable() {

          public void run()
          {
            try
            {
              // let's wait a little bit
              Thread.sleep(500);
            }
            catch (InterruptedException exception)
            {
              // does not matter
            }
            // The index advances only after the market returns, so each application is opened
            // once, in order.
            index++;
            activity.handleCurrent(activity);
          }
        }).start();
      }
    }

    public boolean onKeyDown(Context context, int keyCode, KeyEvent event)
    {
      // Back is consumed only while the batch has been started; otherwise the activity handles the
      // key normally.
      if (keyCode == KeyEvent.KEYCODE_BACK && running == true)
      {
        stop = true;
        // The aborted toast is skipped when the market is bypassed, just as handleCurrent shows no
        // toasts in that mode.
        if (bypassMarket == false && abortedResourceId != -1)
        {
          Toast.makeText(context, context.getString(abortedResourceId), Toast.LENGTH_LONG).show();
        }
        if (onOver != null)
        {
          // done does not read its argument, so an aborted batch ends through the same path as a
          // completed one.
          onOver.done(false);
        }
        // running stays set, but stop makes isRunning false, so the next onFulfillDisplayObjects
        // builds a fresh batch.
        index = 0;
        return true;
      }
      return false;
    }
  }

  /**
   * Request codes for the connect activities, distinct from the batcher codes 100 to 102.
   */
  private static final int FACEBOOK_CONNECT_RESULT_CODE = 0;

  private static final int TWITTER_CONNECT_RESULT_CODE = 1;

  /**
   * Base of the rating dialog ids; each application gets its own id, index plus this base, so the
   * dialog created for one application is not reused for the next.
   */
  private final static int RATING_DIALOGID = 100;

  private VendingBatcher vendingBatcher;

  private ApplicationResult currentApplicationResult;

  @Override
  protected Dialog onCreateDialog(final int id)
  {
    // Any id from RATING_DIALOGID upward is a rating dialog for currentApplicationResult, which
    // must be set before showDialog runs or be restored from the saved state.
    Dialog dialog = null;
    if (id >= RATING_DIALOGID)
    {
      final View view = LayoutInflater.from(this).inflate(R.layout.sharing_dialog, null);
      final RatingBar ratingBar = (RatingBar) view.findViewById(R.id.rating);
      final EditText comment = (EditText) view.findViewById(R.id.comment);
      final CheckBox facebook = (CheckBox) view.findViewById(R.id.facebook);
      final CheckBox twitter = (CheckBox) view.findViewById(R.id.twitter);
      // The checkboxes start from the choice saved at the last confirmation and default to
      // unchecked.
      facebook.setChecked(getPreferences().getBoolean("sharing.publishOnFacebook", false));
      twitter.setChecked(getPreferences().getBoolean("sharing.publishOnTwitter", false));
      int initialRating = 0;
      String initialComment = "";
      // With an existing user comment the form starts from its rating and text, otherwise from 0
      // and an empty comment; these starting values decide below whether anything changed.
      if (currentApplicationResult.comments.userComment != null)
      {
        initialRating = currentApplicationResult.comments.userComment.rating;
        ratingBar.setRating(initialRating);
        initialComment = currentApplicationResult.comments.userComment.text == null ? "" : currentApplicationResult.comments.userComment.text;
        comment.setText(initialComment);
      }
      final int capturedRating = initialRating;
      final String capturedComment = initialComment;

      final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, final int which)
        {
          // removeDialog discards the managed dialog so it is not kept for this id.
          SharingActivity.this.removeDialog(id);
          dialog.dismiss();

          // We get the publication parameters
          final boolean shareOnFacebook = facebook.isChecked();
          final boolean shareOnTwitter = twitter.isChecked();
          // The network choice is remembered for the next dialog even when nothing else changed.
          getPreferences().edit().putBoolean("sharing.publishOnFacebook", shareOnFacebook).commit();
          getPreferences().edit().putBoolean("sharing.publishOnTwitter", shareOnTwitter).commit();
          // We identify if we need to publish this rating on a social network
          if (shareOnFacebook == true)
          {
            // The network choice is recorded whether or not a new rating is posted.
            vendingBatcher.toPublishOnFacebookPackageNames.add(currentApplicationResult.applicationPackageName);
          }
          if (shareOnTwitter == true)
          {
            vendingBatcher.toPublishOnTwitterPackageNames.add(currentApplicationResult.applicationPackageName);
          }

          final int newRating = (int) ratingBar.getRating();
          final String newComment = comment.getText().toString();

          // Nothing is posted when rating is not forced and both rating and comment equal their
          // starting values; for example, starting at 4 with "nice" and confirming unchanged only
          // moves on.
          if (vendingBatcher.forcesRating == false && newRating == capturedRating && capturedComment.equals(newComment) == true)
          {
            // There was no change made, no need to post anything.
            if (newRating <= 0)
            {
              // An unchanged rating of 0 means the application stays unrated, so its id is dropped
              // from the ids handed to ShareRatingsService.
              @SuppressWarnings("unchecked")
              final List<String> ratingsToRetrieve = (List<String>) vendingBatcher.bundle.getSerializable(VendingBatcher.RATINGS_TO_RETRIEVE_AFTER_MARKET_RATING);
              ratingsToRetrieve.remove(currentApplicationResult.applicationId);
            }
            // The neutral button exists only when uninstalling is allowed; it shares this listener
            // and opens the system uninstall screen for the package.
            if (which == DialogInterface.BUTTON_NEUTRAL)
            {
              startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + currentApplicationResult.applicationPackageName)));
            }
            // handleCurrent sees the index already advanced before the dialog was shown, so this
            // moves on to the next application.
            SharingActivity.this.handleCurrent(SharingActivity.this);
          }
          else
          {
            // We have a new rating
            Toast.makeText(SharingActivity.this, getString(R.string.Sharing_toast_ratingApplication, currentApplicationResult.applicationName),
                Toast.LENGTH_LONG).show();
            // The network calls run on a background pool, and the batch moves on only after they
            // return.
            AppPublics.LOW_PRIORITY_THREAD_POOL.execute(new AppPublics.GuardedCommand(SharingActivity.this) {

              @Override
              protected void runGuarded() throws Exception
              {
                try
                {
                  // Unless rating is forced, only the changed parts are sent: changing 3 to 5 with
                  // the same comment calls rateApplication alone.
                  if (vendingBatcher.forcesRating == true || newRating != capturedRating)
                  {
                    RatingApplicationService.getInstance().rateApplication(currentApplicationResult.applicationId, newRating);
                  }
                  if (vendingBatcher.forcesRating == true || capturedComment.equals(newComment) == false)
                  {
                    RatingApplicationService.getInstance().commentApplication(currentApplicationResult.applicationId, newComment);
                  }
                }
                catch (AndroidMarketService.MarketException exception)
                {
                  // A market failure is logged and the batch continues, so one failing application
                  // does not halt the rest.
                  if (log.isWarnEnabled())
                  {
                    log.warn("Could not rate the application with package name '" + currentApplicationResult.applicationPackageName + "'", exception);
                  }
                }
                // Uninstalling is launched after posting, whether or not posting succeeded, and
                // then the batch moves on.
                if (which == DialogInterface.BUTTON_NEUTRAL)
                {
                  startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + currentApplicationResult.applicationPackageName)));
                }
                SharingActivity.this.handleCurrent(SharingActivity.this);
              }
            });
          }
        }
      };

      // The dialog cannot be cancelled, so the user must pick a button, and every button's
      // listener continues the batch.
      final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
          //
          .setIcon(R.drawable.sharing_dialog_icon).setTitle(currentApplicationResult.applicationName)
          //
          .setView(view).setCancelable(false) //
          .setPositiveButton(android.R.string.ok, onClickListener)
          //
          .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which)
            {
              // Cancelling leaves the application unrated, so its id is dropped from the ratings
              // to retrieve and the batch moves on without posting.
              SharingActivity.this.removeDialog(id);
              dialog.cancel();
              @SuppressWarnings("unchecked")
              final List<String> ratingsToRetrieve = (List<String>) vendingBatcher.bundle.getSerializable(VendingBatcher.RATINGS_TO_RETRIEVE_AFTER_MARKET_RATING);
              ratingsToRetrieve.remove(currentApplicationResult.applicationId);
              SharingActivity.this.handleCurrent(SharingActivity.this);
            }
          });
      // Uninstalling is offered only when allowed and when the package is among the installed
      // applications reported by ApplicationInstallationService.
      if (vendingBatcher.allowUninstallation == true && ApplicationInstallationService.getInstance().getInstalledApplications(true).containsKey(currentApplicationResult.applicationPackageName) == true)
      {
        dialogBuilder.setNeutralButton(R.string.Sharing_dialogButton_uninstall, onClickListener);
      }
      dialog = dialogBuilder.create();
    }
    if (dialog == null)
    {
      // Ids below the rating base fall back to the superclass.
      dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  @Override
  protected void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    if (bundle != null)
    {
      // Restores the batch written by onSaveInstanceState, or null when none was saved.
      vendingBatcher = VendingBatcher.fromBundle(bundle);
      currentApplicationResult = (ApplicationResult) bundle.getSerializable("currentApplicationResult");
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (vendingBatcher != null)
    {
      // The batcher and the dialog's application are saved only while a batch exists.
      vendingBatcher.onSaveInstanceState(outState);
      // The application of a rating dialog, which the activity may restore with its dialog
      outState.putSerializable("currentApplicationResult", currentApplicationResult);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    if (vendingBatcher != null)
    {
      // The batcher sees every result first and reacts only to its own request code, while the
      // switch handles the connect activities.
      vendingBatcher.onActivityResult(this, requestCode, resultCode, data);
    }
    switch (requestCode)
    {
    case FACEBOOK_CONNECT_RESULT_CODE:
      // Without a Facebook connection the Facebook publications are dropped, but the Twitter step
      // still runs.
      if (resultCode != RESULT_OK)
      {
        // The connection to Facebook failed
        vendingBatcher.toPublishOnFacebookPackageNames.clear();
      }
      // We now have to check if the user wanted to share on Twitter its rating
      final boolean twitterSharingNeeded = vendingBatcher.toPublishOnTwitterPackageNames.size() >= 1;
      final String twitterAccessKey = SettingsActivity.getTwitterAccessKey(getPreferences());
      // Twitter is connected only when a publication is pending and no access key is stored;
      // otherwise the rating batch completes directly.
      if (twitterSharingNeeded == true && twitterAccessKey == null)
      {
        startActivityForResult(new Intent(this, TwitterConnectActivity.class), TWITTER_CONNECT_RESULT_CODE);
      }
      else
      {
        // There is nothing more to do, so we do not need to Twitter
        completeRatingProcess();
      }
      break;
    case TWITTER_CONNECT_RESULT_CODE:
      // Twitter publications are dropped when the connection fails, and the batch completes either
      // way.
      if (resultCode != RESULT_OK)
      {
        // The connection to Twitter failed
        vendingBatcher.toPublishOnTwitterPackageNames.clear();
      }
      completeRatingProcess();
      break;
    default:
      break;
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // The batcher gets the key first; when it consumes back, the activity does not handle it.
    if (vendingBatcher != null && vendingBatcher.onKeyDown(this, keyCode, event) == true)
    {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  public void onRetrieveDisplayObjects()
  {
  }

  public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException
  {
  }

  public void onFulfillDisplayObjects()
  {
    // A new batch is built from the intent when none exists or the previous one is not running; a
    // restored running batch is resumed instead.
    if (vendingBatcher == null || vendingBatcher.isRunning() == false)
    {
      @SuppressWarnings("unchecked")
      final List<ApplicationResult> applicationResults = (List<ApplicationResult>) getIntent().getSerializableExtra(SharingActivity.APPLICATION_RESULTS);

      // The action extra chooses the request code, messages and options; ACTION_INSTALL is the
      // default.
      switch (getIntent().getIntExtra(SharingActivity.ACTION, ACTION_INSTALL))
      {
      case ACTION_RATE:
        vendingBatcher = new VendingBatcher(applicationResults, VendingBatcher.RATE_REQUEST_CODE, R.string.Sharing_toast_ratingStart, R.string.Sharing_toast_nextApplication,
            R.string.Sharing_toast_ratingAborted, getIntent().getBooleanExtra(SharingActivity.ALLOW_UNINSTALLATION, false),
            getIntent().getBooleanExtra(SharingActivity.FORCE_RATING, false));
        vendingBatcher.bypassMarket = getIntent().getBooleanExtra(SharingActivity.BYPASS_ANDROID_MARKET, false);
        @SuppressWarnings("unchecked")
        final ArrayList<String> ratingToRetrieveApplicationIds = (ArrayList<String>) getIntent().getSerializableExtra(SharingActivity.RATINGS_TO_RETRIEVE_AFTER_MARKET_RATING);
        // The ratings-to-retrieve list goes into the batcher's bundle so it survives recreation
        // and the dialog can remove ids from it.
        vendingBatcher.bundle.putSerializable(VendingBatcher.RATINGS_TO_RETRIEVE_AFTER_MARKET_RATING, ratingToRetrieveApplicationIds);
        @SuppressWarnings("unchecked")
        final ArrayList<ApplicationResult> discardedApplications = (ArrayList<ApplicationResult>) getIntent().getSerializableExtra(SharingActivity.DISCARDED_APPLICATIONS);
        // An absent discarded list is replaced by an empty one so completeRatingProcess can
        // iterate it.
        vendingBatcher.bundle.putSerializable(VendingBatcher.DISCARDED_APPLICATIONS, discardedApplications == null ? new ArrayList<ApplicationResult>() : discardedApplications);
        break;
      case ACTION_UPGRADE:
        vendingBatcher = new VendingBatcher(applicationResults, VendingBatcher.UPGRADE_REQUEST_CODE, R.string.Sharing_toast_upgradeStart,
            R.string.Sharing_toast_nextApplication, R.string.Sharing_toast_upgradeAborted, false);
        break;
      default:
      case ACTION_INSTALL:
        // Install batches start ShareRatingsService at once, handing it the package names not to
        // try.
        startService(new Intent(this, ShareRatingsService.class).putExtra("discardedApplicationPackageNames",
            getIntent().getSerializableExtra(SharingActivity.DO_NOT_TRY_APPLICATIONS_PACKAGE_NAMES)));
        vendingBatcher = new VendingBatcher(applicationResults, VendingBatcher.INSTALL_REQUEST_CODE, R.string.Sharing_toast_installStart,
            R.string.Sharing_toast_nextApplication, R.string.Sharing_toast_installAborted, false);
        break;
      }

      // The activity receives the batch's completion through done.
      vendingBatcher.onOver = this;
      vendingBatcher.startOrResume(this);
    }
    else
    {
      // The batch was already running: it is resumed. Without the market, its index had already
      // passed the application of the rating dialog, which is shown again
      vendingBatcher.onOver = this;
      if (vendingBatcher.bypassMarket == true)
      {
        // Example: the dialog for index 0 had advanced index to 1; going back to 0 makes
        // handleCurrent show dialog 101 again.
        vendingBatcher.index--;
      }
      vendingBatcher.startOrResume(this);
    }
  }

  public void onSynchronizeDisplayObjects()
  {
  }

  /*
   * Implementation of Events.OnBusinessCompletion interface, for handling a batch operation completion
   */

  public void done(Boolean result)
  {
    // Installs and upgrades finish with RESULT_OK as soon as the batch ends.
    if (vendingBatcher.requestCode == VendingBatcher.INSTALL_REQUEST_CODE)
    {
      setResult(RESULT_OK);
      finish();
    }
    else if (vendingBatcher.requestCode == VendingBatcher.RATE_REQUEST_CODE)
    {
      // Ratings first connect to Facebook when a publication is pending and no token is stored;
      // onActivityResult goes on to Twitter when that activity returns.
      final String facebookToken = SettingsActivity.getFacebookToken(getPreferences());
      final boolean facebookSharingNeeded = vendingBatcher.toPublishOnFacebookPackageNames.size() >= 1;
      if (facebookSharingNeeded == true && facebookToken == null)
      {
        startActivityForResult(new Intent(this, FacebookConnectActivity.class), FACEBOOK_CONNECT_RESULT_CODE);
      }
      else
      {
        // With Facebook settled, Twitter is connected only when needed and when no key is stored.
        final boolean twitterSharingNeeded = vendingBatcher.toPublishOnTwitterPackageNames.size() >= 1;
        final String twitterAccessKey = SettingsActivity.getTwitterAccessKey(getPreferences());
        if (twitterSharingNeeded == true && twitterAccessKey == null)
        {
          startActivityForResult(new Intent(this, TwitterConnectActivity.class), TWITTER_CONNECT_RESULT_CODE);
        }
        else
        {
          // There is nothing more to do, so we do not need to Twitter
          completeRatingProcess();
        }
      }
    }
    else
    {
      setResult(RESULT_OK);
      finish();
    }
  }

  @SuppressWarnings("unchecked")
  private void completeRatingProcess()
  {
    // Gathers the final ids, publication lists and discarded package names into one
    // ShareRatingsService request, then finishes.
    final ArrayList<String> ratingToRetrieveApplicationIds = (ArrayList<String>) vendingBatcher.bundle.getSerializable(VendingBatcher.RATINGS_TO_RETRIEVE_AFTER_MARKET_RATING);
    final List<ApplicationResult> discardedApplications = (List<ApplicationResult>) vendingBatcher.bundle.getSerializable(VendingBatcher.DISCARDED_APPLICATIONS);
    final ArrayList<String> discardedApplicationPackageNames = new ArrayList<String>();
    // Only the package names of the discarded applications are sent.
    for (ApplicationResult applicationResult : discardedApplications)
    {
      discardedApplicationPackageNames.add(applicationResult.applicationPackageName);
    }
    startService(new Intent(this, ShareRatingsService.class).putExtra("applicationIds", ratingToRetrieveApplicationIds)
        .putExtra("toPublishFacebookApplicationPackageNames", vendingBatcher.toPublishOnFacebookPackageNames)
        .putExtra("toPublishTwitterApplicationPackageNames", vendingBatcher.toPublishOnTwitterPackageNames)
        .putExtra("discardedApplicationPackageNames", discardedApplicationPackageNames));
    setResult(RESULT_OK);
    finish();
  }

  /**
   * Restarts the batch from its current index, like VendingBatcher.startOrResume but taking any
   * Activity.
   */
  public void startOrResume(Activity activity)
  {
    vendingBatcher.running = true;
    vendingBatcher.stop = false;
    handleCurrent(activity);
  }

  private void handleCurrent(final Activity activity)
  {
    // The entry at index is processed while the batch is not stopped; an empty list falls straight
    // to the end branch.
    if (vendingBatcher.stop == false && vendingBatcher.index < vendingBatcher.applicationResults.size())
    {
      // The index is copied because the runnable below runs later, when index may already have
      // changed.
      final int currentIndex = vendingBatcher.index;
      final ApplicationResult applicationResult = vendingBatcher.applicationResults.get(currentIndex);

      if (log.isInfoEnabled())
      {
        log.info("Handling the application with id '" + applicationResult.applicationId + "' and label '" + applicationResult.applicationName + "'");
      }

      // Toasts appear only when the market is used: the first application gets the start message
      // followed by its name, the others a short message with the name.
      if (vendingBatcher.bypassMarket == false && vendingBatcher.startStringResourceId != -1)
      {
        activity.runOnUiThread(new Runnable() {

          public void run()
          {
            final String installationMessage = activity.getString(vendingBatcher.nextStringResourceId,
                applicationResult.applicationName);
            if (currentIndex == 0)
            {
              Toast.makeText(activity, activity.getString(vendingBatcher.startStringResourceId) + "\n\n" + installationMessage, Toast.LENGTH_LONG).show();
            }
            else
            {
              Toast.makeText(activity, installationMessage, Toast.LENGTH_SHORT).show();
            }
          }
        });
      }

      if (vendingBatcher.bypassMarket == false)
      {
        // The market is opened off the UI thread with the batch's request code, so its result
        // comes back through onActivityResult.
        AppPublics.LOW_PRIORITY_THREAD_POOL.execute(new AppPublics.GuardedCommand(activity) {

          @Override
          protected void runGuarded() throws Exception
          {
            AppsActivity.openVendingApplication(activity, applicationResult.applicationId, applicationResult.applicationPackageName, null, vendingBatcher.requestCode);
          }
        });
      }
      else
      {
        // In bypass mode the index advances before the dialog is shown, so the first application,
        // at index 0, gets dialog 101.
        vendingBatcher.index++;
        // The rating dialog is shown for this application
        currentApplicationResult = applicationResult;
        // showDialog is posted to the UI thread because handleCurrent may be called from worker
        // threads.
        activity.runOnUiThread(new Runnable() {

          public void run()
          {
            showDialog(vendingBatcher.index + RATING_DIALOGID);
          }
        });
      }
    }
    else
    {
      // done(true) is sent only for a batch that ran to the end; a stopped batch already called
      // done from onKeyDown.
      if (vendingBatcher.stop == false && vendingBatcher.index >= vendingBatcher.applicationResults.size() && vendingBatcher.onOver != null)
      {
        vendingBatcher.onOver.done(true);
      }
      // The batch is reset so a later startOrResume begins again from the first application.
      vendingBatcher.index = 0;
      vendingBatcher.running = false;
    }
  }

}
