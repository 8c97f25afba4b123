/*
 * Shows a contact's shared applications next to the user's own entries for the same packages.
 * getAccountApplications first indexes the user's applications into myApplications, then fetches
 * the contact's list. The filter and computeApplicationWrapper both look packages up in that map,
 * so until it is filled they get null for every package. The title bar refresh clears the cache
 * flag so that the contact's list is fetched from the server once.
 */
package com.talvovel.kapps;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.brivotix.androidmarket.bo.ApplicationResult;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.kapps.bo.AccountApplication;
import com.talvovel.kapps.bo.AppAggregate;
import com.talvovel.kapps.bo.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Displays the applications shared by a contact, whose id is given by the "accountId" extra, along with the user's own state regarding
 * each of them.
 * <p>
 * The contact summary is displayed from the "account" extra, unless the "showSummary" extra is <code>false</code>.
 */
public final class ContactAppsActivity
    extends AppsActivity
    implements TitleBar.TitleBarShowHomeFeature, TitleBar.TitleBarRefreshFeature
{

  /**
   * The user's own applications, indexed by package name.
   */
  private Map<String, AccountApplication> myApplications = new HashMap<String, AccountApplication>();

  /**
   * Set to <code>false</code> when refreshing, so that the Kapps server is called instead of the cache.
   */
  private boolean fromCache = true;

  @Override
  protected void onHeaderAttributesCustom(TitleBar.TitleBarAttributes headerAttributes)
  {
    headerAttributes.setShowAction1(R.drawable.filter_sort, this);
  }

  @Override
  protected int getEmptyListResourceId()
  {
    return R.raw.contact_apps_empty;
  }

  @Override
  protected void onRetrieveDisplayObjectCustom2()
  {
    super.onRetrieveDisplayObjectCustom2();
    // The contact's applications may only be installed
    button1.setVisibility(View.GONE);
  }

  /**
   * The filter, kept for the session, works on the contact's applications and on whether the user has them.
   */
  @Override
  protected FilterSort computeSortFilter(Context context)
  {
    // read and save do nothing, so each time this filter is built it starts from its defaults and
    // nothing is written to the preferences.
    return new FilterSort(context)
    {

      @Override
      protected void read(SharedPreferences preferences)
      {
      }

      @Override
      public void save(Context context)
      {
      }

      @Override
      protected void initializeCustom(View view)
      {
        // All the sections are displayed
      }

      @Override
      public boolean keepApplication(AccountApplication contactApplication, ApplicationResult marketApplication, Integer installedVersionCode)
      {
        // Delegates to the four-argument keepApplication, passing the user's own entry for the
        // package, or null when the user does not have it.
        return keepApplication(myApplications.get(contactApplication.packageName), contactApplication, marketApplication, installedVersionCode);
      }

    };
  }

  @Override
  protected List<AccountApplication> getAccountApplications()
      throws Values.CacheException
  {
    // Built on first use with the application context if nothing has set it yet.
    if (filterSort == null)
    {
      filterSort = computeSortFilter(getApplicationContext());
    }
    final Map<String, AccountApplication> applications = new HashMap<String, AccountApplication>();
    // The user's applications fill a new map that is then assigned in one step, so the previous
    // map stays in use until the new one is complete.
    for (AccountApplication accountApplication : getAccountApplicationsCommon())
    {
      applications.put(accountApplication.packageName, accountApplication);
    }
    myApplications = applications;
    // A copy, because the list is sorted and filtered afterwards
    final List<AccountApplication> contactApplications = new ArrayList<AccountApplication>(KappsApplication.getKappsServices().getContactAccountApplications(
        fromCache, KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID, getIntent().getStringExtra("accountId")));
    // Restored only after a successful fetch; a failing fetch throws first, so the next attempt
    // also bypasses the cache.
    fromCache = true;
    return contactApplications;
  }

  @Override
  protected Contact retrieveContact()
  {
    // The summary contact comes straight from the serialized extra, and is null when the extra is
    // absent.
    return (Contact) getIntent().getSerializableExtra("account");
  }

  @Override
  protected AppAggregateWrapper computeApplicationWrapper(AccountApplication accountApplication, ApplicationResult marketApplication, Integer installedVersionCode)
  {
    // The aggregate pairs the contact's entry with the user's entry for the same package, which is
    // null when the user does not have it.
    return new AppAggregateWrapper(new AppAggregate(accountApplication, myApplications.get(accountApplication.packageName), marketApplication, installedVersionCode));
  }

  public void onTitleBarRefresh()
  {
    // Cleared just before the refresh so that the next getAccountApplications call fetches the
    // contact's list from the server.
    fromCache = false;
    refreshBusinessObjectsAndDisplayAndNotifyBusinessObjectsChanged(false);
  }

}
