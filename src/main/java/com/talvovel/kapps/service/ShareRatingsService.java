/*
 * Acts, in a background intent service, on the choices made on the sharing screen, in two phases.
 * First it fetches market ratings for the chosen application ids, adds a rating for each discarded
 * package, and declares them all to the server with a status map. A failure in that phase is only
 * logged, so the publishing phase still runs. Each package listed for Facebook or Twitter is then
 * looked up and posted with a message from computeMessage. Toasts go through the shared
 * main-looper handler because onHandleIntent runs on a worker thread.
 */
package com.talvovel.kapps.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.brivotix.androidmarket.bo.ApplicationComments;
import com.brivotix.androidmarket.bo.ApplicationResult;
import com.talvovel.droid4me.app.SmartIntentService;
import com.talvovel.droid4me.ws.WebServiceCaller;
import com.talvovel.kapps.Constants;
import com.talvovel.kapps.KappsApplication;
import com.talvovel.kapps.R;
import com.talvovel.kapps.SettingsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ws.FacebookOAuthServices;
import ws.RatingApplicationService;
import ws.TwitterServices;

/**
 * Takes into account what the {@link com.talvovel.kapps.SharingActivity} collected: reads back from the Android Market the ratings of the
 * applications, declares them as shared and the discarded ones as such to the Kapps server, then publishes the ratings on Facebook and
 * Twitter.
 */
public final class ShareRatingsService
    extends SmartIntentService
{

  /**
   * Bound to the main looper so that toasts can be shown from the worker thread that runs
   * onHandleIntent.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // getList turns a missing extra into an empty list, so the loops below never meet null.
    final List<String> applicationIds = getList(intent, "applicationIds");
    final List<String> discardedPackageNames = getList(intent, "discardedApplicationPackageNames");
    try
    {
      final List<RatingApplicationService.ApplicationRating> ratings = new ArrayList<RatingApplicationService.ApplicationRating>();
      if (applicationIds.size() >= 1)
      {
        toast(R.string.Sharing_toast_takingRatingsIntoAcccount, Toast.LENGTH_SHORT);
        final List<ApplicationResult> applications = new ArrayList<ApplicationResult>();
        // getApplicationRatings fills the passed list as well as returning the ratings, and that
        // filled list is then given to rememberMarketApplications.
        ratings.addAll(RatingApplicationService.getInstance().getApplicationRatings(applicationIds, applications));
        KappsApplication.getKappsServices().rememberMarketApplications(applications);
      }
      final Map<String, String> statuses = new HashMap<String, String>();
      for (String packageName : discardedPackageNames)
      {
        // A discarded package gets a rating built from its package name alone, and only these
        // packages get a "discard" entry in the status map.
        ratings.add(new RatingApplicationService.ApplicationRating(packageName));
        statuses.put(packageName, "discard");
      }
      // Skipped when nothing was chosen and nothing discarded, for example when both extras are
      // absent.
      if (ratings.size() >= 1)
      {
        KappsApplication.getKappsServices().declareAccountApplications(KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID, ratings, true, true, statuses);
        // The four kinds are remembered and broadcast in turn, and only after the declaration has
        // returned.
        for (KappsApplication.NotificationKind notificationKind : new KappsApplication.NotificationKind[] { KappsApplication.NotificationKind.AccountApplications,
            KappsApplication.NotificationKind.ApplicationRatingsAndReviews, KappsApplication.NotificationKind.ApplicationsToTry,
            KappsApplication.NotificationKind.Timeline })
        {
          KappsApplication.getNotifier().rememberAndBroadcast(this, notificationKind);
        }
      }
    }
    catch (Exception exception)
    {
      // Any exception is caught here, not only call failures, so publishing still runs. The count
      // covers the requested ids only: 3 ids and 2 discarded packages log as "3 application(s)".
      if (log.isWarnEnabled())
      {
        log.warn("Could not take into account the ratings of " + applicationIds.size() + " application(s)", exception);
      }
    }
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    for (String packageName : getList(intent, "toPublishFacebookApplicationPackageNames"))
    {
      final ApplicationResult application = KappsApplication.getKappsServices().getApplicationResult(packageName);
      // A package with no known market result is skipped without any toast.
      if (application == null)
      {
        continue;
      }
      try
      {
        // The post links to the market search for the package and carries its name, category and
        // description; the message itself is built with a null URL.
        FacebookOAuthServices.getInstance().postOnWall(SettingsActivity.getFacebookId(preferences), SettingsActivity.getFacebookToken(preferences),
            computeMessage(R.string.ShareRating_facebookMessage, R.string.ShareRating_facebookMessageWithComment, application, null),
            "http://market.android.com/search?q=pname:" + packageName, null, application.applicationName, application.applicationCategory,
            application.applicationDescription);
        toast(R.string.ShareRating_toast_facebookPostSuccess, Toast.LENGTH_SHORT);
      }
      catch (WebServiceCaller.CallException exception)
      {
        // Only call failures are caught, so one failed post does not stop the other packages.
        toast(R.string.ShareRating_toast_facebookPostFailure, Toast.LENGTH_LONG);
      }
    }
    for (String packageName : getList(intent, "toPublishTwitterApplicationPackageNames"))
    {
      final ApplicationResult application = KappsApplication.getKappsServices().getApplicationResult(packageName);
      if (application == null)
      {
        continue;
      }
      // Built outside the callback so that the fallback below can reuse it unchanged.
      final String marketUrl = "http://market.android.com/search?q=pname:" + packageName;
      try
      {
        TwitterServices.getInstance().postTweet(Constants.TWITTER_CONSUMER_KEY, Constants.TWITTER_CONSUMER_SECRET, SettingsActivity.getTwitterAccessKey(preferences),
            SettingsActivity.getTwitterAccessSecret(preferences), new TwitterServices.OnComputeTwitterMessage()
            {
              // Called by postTweet when it needs the text; if shortening fails, the full market
              // URL goes into the message.
              public String onCompute()
              {
                String url;
                try
                {
                  url = TwitterServices.getInstance().shortenUrl(marketUrl);
                }
                catch (TwitterServices.ShortenUrlException exception)
                {
                  url = marketUrl;
                }
                return computeMessage(R.string.ShareRating_twitterMessage, R.string.ShareRating_twitterMessageWithComment, application, url);
              }
            });
        toast(R.string.ShareRating_toast_twitterPostSuccess, Toast.LENGTH_SHORT);
      }
      catch (TwitterServices.TwitterCredentialsException exception)
      {
        // Credential and post failures get distinct long toasts, and the loop goes on with the
        // next package.
        toast(R.string.ShareRating_toast_twitterAuthenticationFailure, Toast.LENGTH_LONG);
      }
      catch (TwitterServices.TwitterPostException exception)
      {
        toast(R.string.ShareRating_toast_twitterPostFailure, Toast.LENGTH_LONG);
      }
    }
  }

  /**
   * @return the message with the arguments: application name, rating, comment and URL
   */
  private String computeMessage(int messageResourceId, int withCommentMessageResourceId, ApplicationResult application, String url)
  {
    // A comment counts only when its text is non-empty. For example, a rating of 4 with empty text
    // picks the plain message with arguments (name, 4, "", url). Without any comments the rating
    // argument is 0.
    final ApplicationComments.Comment comment = application.comments == null ? null : application.comments.userComment;
    final boolean withComment = comment != null && comment.text != null && comment.text.length() > 0;
    return getString(withComment == true ? withCommentMessageResourceId : messageResourceId, application.applicationName, comment == null ? 0 : comment.rating,
        withComment == true ? comment.text : "", url);
  }

  @SuppressWarnings("unchecked")
  private static List<String> getList(Intent intent, String key)
  {
    // An absent extra gives null, which becomes a new empty list; the cast is not checked at
    // runtime.
    final List<String> list = (List<String>) intent.getSerializableExtra(key);
    return list == null ? new ArrayList<String>() : list;
  }

  private void toast(final int textResourceId, final int duration)
  {
    handler.post(new Runnable()
    {
      public void run()
      {
        // Runs later on the main thread, possibly after onHandleIntent has returned, with the
        // service as context.
        Toast.makeText(ShareRatingsService.this, textResourceId, duration).show();
      }
    });
  }

}
