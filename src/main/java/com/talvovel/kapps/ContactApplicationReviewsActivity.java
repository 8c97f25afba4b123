/*
 * Lists the reviews a contact wrote, each joined with the Android Market data of the reviewed
 * application, the user's own entry for that application and its installed version code. The
 * reload broadcast clears the cache flag and asks for a refresh, so the next retrieval fetches the
 * reviews from the server once and then restores the flag. Reviews whose package the Market lookup
 * does not return are dropped.
 */
package com.talvovel.kapps;

import android.content.Intent;
import android.content.IntentFilter;

import com.brivotix.androidmarket.bo.ApplicationResult;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.framework.DetailsProvider;
import com.talvovel.kapps.bo.AccountApplication;
import com.talvovel.kapps.bo.ApplicationReview;
import com.talvovel.kapps.service.RetrieveContentService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ws.ApplicationInstallationService;

/**
 * Displays the application reviews written by a contact, whose id and nickname are given by the "accountId" and "accountNickName"
 * extras.
 */
public final class ContactApplicationReviewsActivity
    extends KappsListActivity
    implements AppPublics.BroadcastListenerProvider
{

  /**
   * Set to <code>false</code> when reloading, so that the Kapps server is called instead of the cache.
   */
  private boolean fromCache = true;

  /**
   * A new listener is built on each call, and it reacts only to the reload action.
   */
  public AppPublics.BroadcastListener getBroadcastListener()
  {
    return new AppPublics.BroadcastListener()
    {

      public IntentFilter getIntentFilter()
      {
        return new IntentFilter(AppPublics.RELOAD_ACTION);
      }

      public void onReceive(Intent intent)
      {
        // Cleared before the refresh so that the next retrieveBusinessObjectsList call reads the
        // reviews from the server rather than the cache.
        fromCache = false;
        refreshBusinessObjectsAndDisplayAndNotifyBusinessObjectsChanged(false);
      }

    };
  }

  @Override
  protected int getEmptyListResourceId()
  {
    return R.raw.contact_application_reviews_empty;
  }

  /**
   * Android adapters expect view types from 0 to this count minus one, so 6 makes room for the
   * review rows of type 5.
   */
  @Override
  public int getViewTypeCount()
  {
    // The review rows are of type 5
    return 6;
  }

  public List<? extends DetailsProvider.BusinessViewWrapper<?>> retrieveBusinessObjectsList()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    final List<ApplicationReview> applicationReviews;
    final Map<String, AccountApplication> accountApplications = new HashMap<String, AccountApplication>();
    try
    {
      // The contact's reviews come from the cache unless a reload cleared the flag.
      applicationReviews = KappsApplication.getKappsServices().getContactApplicationReviews(fromCache, KappsApplication.ACCOUNT_ID,
          KappsApplication.FRONT_ID, getIntent().getStringExtra("accountId"));
      // Restored only after the call succeeds, so a single retrieval skips the cache; if the call
      // throws, the flag stays false and the next attempt goes to the server again.
      fromCache = true;
      // The user's own applications are read with true, so from the cache, and are indexed by
      // package name so that each review can find its entry; a repeated package name keeps the
      // last one.
      for (AccountApplication accountApplication : KappsApplication.getKappsServices().getAccountApplications(true, KappsApplication.ACCOUNT_ID,
          KappsApplication.FRONT_ID))
      {
        accountApplications.put(accountApplication.packageName, accountApplication);
      }
    }
    catch (Values.CacheException exception)
    {
      // A cache failure on either call makes the whole list unavailable.
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }
    // A set, so that a package reviewed twice is looked up only once in the Market.
    final Set<String> packageNames = new HashSet<String>();
    for (ApplicationReview applicationReview : applicationReviews)
    {
      packageNames.add(applicationReview.packageName);
    }
    final Map<String, ApplicationResult> marketApplications = RetrieveContentService.retrieveAndroidMarketApplications(packageNames);
    // Maps a package name to its installed version code; a package that is not installed gives
    // null to the wrapper.
    final Map<String, Integer> installedApplications = ApplicationInstallationService.getInstance().getInstalledApplications(true);
    final List<DetailsProvider.BusinessViewWrapper<?>> wrappers = new ArrayList<DetailsProvider.BusinessViewWrapper<?>>();
    // The wrappers keep the order in which the server returned the reviews.
    for (ApplicationReview review : applicationReviews)
    {
      // The reviews of the applications unknown to the Android Market are left out
      if (marketApplications.containsKey(review.packageName) == true)
      {
        // The server does not give the nickname of the author
        wrappers.add(new TimelineActivity.ApplicationReviewWrapper(new ApplicationReview(review.packageName, review.accountId,
            getIntent().getStringExtra("accountNickName"), review.url, review.creationDate, review.lastModificationDate, review.status, review.relationship),
            marketApplications.get(review.packageName), accountApplications.get(review.packageName), installedApplications.get(review.packageName)));
      }
    }
    return wrappers;
  }

}
