/*
 * Lists the account timeline's application reviews, each wrapped with its market, account and
 * installation data. retrieveBusinessObjectsList gathers the reviews, account applications and
 * installed applications, then drops reviews whose package has no market entry. It builds one
 * ApplicationReviewWrapper per remaining review. The broadcast listener reruns that retrieval and
 * refreshes the display when the timeline, installed applications or account applications change.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ws.ApplicationInstallationService;

/**
 * Allows to browse the Android Market application reviews of the account timeline.
 * 
 */
public final class ApplicationReviewsTimelineActivity
    extends TimelineActivity
{

  @Override
  protected void onHeaderAttributesCustom(TitleBar.TitleBarAttributes headerAttributes)
  {
  }

  @Override
  public AppPublics.BroadcastListener getBroadcastListener()
  {
    return new AppPublics.BroadcastListener()
      {
      
        // The filter registers exactly the three actions that onReceive checks, so each delivered
        // broadcast leads to a refresh.
        public IntentFilter getIntentFilter()
        {
          final IntentFilter intentFilter = new IntentFilter();
          intentFilter.addAction(KappsApplication.Notifier.ACTION_TIMELINE_CHANGED);
          intentFilter.addAction(KappsApplication.Notifier.ACTION_INSTALLED_APPLICATIONS_CHANGED);
          intentFilter.addAction(KappsApplication.Notifier.ACTION_ACCOUNT_APPLICATIONS_CHANGED);
          return intentFilter;
        }
      
        public void onReceive(Intent intent)
        {
          if (intent.getAction().equals(KappsApplication.Notifier.ACTION_INSTALLED_APPLICATIONS_CHANGED) || intent.getAction().equals(KappsApplication.Notifier.ACTION_TIMELINE_CHANGED) || intent.getAction().equals(KappsApplication.Notifier.ACTION_ACCOUNT_APPLICATIONS_CHANGED))
          {
            refreshBusinessObjectsAndDisplayAndNotifyBusinessObjectsChanged(false);
          }
        }
      };
  }

  public List<? extends DetailsProvider.BusinessViewWrapper<?>> retrieveBusinessObjectsList()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    final List<ApplicationReview> timelineReviews;
    final List<AccountApplication> accountApplications;
    try
    {
      // For each source, the first argument is the negation of whether a notification of that kind
      // is pending. The notification is discarded right after the read, so a change signalled once
      // affects only the next retrieval.
      timelineReviews = KappsApplication.getKappsServices().getAccountTimeline(!(KappsApplication.getNotifier().get(this, KappsApplication.NotificationKind.Timeline)), KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID).applicationReviews;
      KappsApplication.getNotifier().discard(this, KappsApplication.NotificationKind.Timeline);
      accountApplications = KappsApplication.getKappsServices().getAccountApplications(!(KappsApplication.getNotifier().get(this, KappsApplication.NotificationKind.AccountApplications)), KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID);
      KappsApplication.getNotifier().discard(this, KappsApplication.NotificationKind.AccountApplications);
    }
    catch (Values.CacheException exception)
    {
      // A cache failure on either call aborts the whole list, and nothing partial is returned.
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }
    // Indexes account applications by package name; a duplicate package keeps the last one seen.
    final Map<String, AccountApplication> accountApplicationsMap = new HashMap<String, AccountApplication>();
    for (AccountApplication accountApplication : accountApplications)
    {
      accountApplicationsMap.put(accountApplication.packageName, accountApplication);
    }
    // Read the same way, with the InstalledApplications notification negated and then discarded;
    // the map is queried per package when the wrappers are built.
    final Map<String, Integer> installedApplications = ApplicationInstallationService.getInstance().getInstalledApplications(!(KappsApplication.getNotifier().get(this, KappsApplication.NotificationKind.InstalledApplications)));
    KappsApplication.getNotifier().discard(this, KappsApplication.NotificationKind.InstalledApplications);
    // A set, so each package name is requested once however many reviews share it.
    final Set<String> packageNames = new HashSet<String>();
    for (ApplicationReview applicationReview : timelineReviews)
    {
      packageNames.add(applicationReview.packageName);
    }
    for (ApplicationReview applicationReview : timelineReviews)
    {
      packageNames.add(applicationReview.packageName);
    }
    // Market data is fetched in one call for all packages; the map is then used both to filter the
    // reviews and to fill the wrappers.
    final Map<String, ApplicationResult> marketApplications = RetrieveContentService.retrieveAndroidMarketApplications(packageNames);
    // Removes through the iterator, the way to delete while looping over the list. For example,
    // with reviews for packages A, B, A and no market entry for B, the list becomes A, A and one
    // warning names B.
    for (Iterator<ApplicationReview> iterator = timelineReviews.iterator(); iterator.hasNext();)
    {
      final ApplicationReview applicationReview = iterator.next();
      if (marketApplications.containsKey(applicationReview.packageName) == false)
      {
        if (log.isWarnEnabled())
        {
          log.warn("Could not retrieve the information about the Market application with package name '" + applicationReview.packageName + "'");
        }
        iterator.remove();
      }
    }
    final List<DetailsProvider.BusinessViewWrapper<?>> wrappers = new ArrayList<DetailsProvider.BusinessViewWrapper<?>>();
    for (ApplicationReview applicationReview : timelineReviews)
    {
      final String packageName = applicationReview.packageName;
      // Market data is present for every review kept here, while the account and installation
      // lookups give null for a package absent from their maps.
      wrappers.add(new TimelineActivity.ApplicationReviewWrapper(applicationReview, marketApplications.get(packageName), accountApplicationsMap.get(packageName), installedApplications.get(packageName)));
    }
    return wrappers;
  }

  @Override
  public int getHelpResoureId()
  {
    return R.raw.application_reviews_timeline_help;
  }

}
