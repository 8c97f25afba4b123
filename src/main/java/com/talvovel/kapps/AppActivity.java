/*
 * Shows one application's page as a list: a header that summarises its market listing, then
 * reviews written by contacts, then the user's own rating and contacts' ratings, and a footer of
 * action buttons. retrieveBusinessObjectsList finds the package name from an extra or a data URI.
 * It fetches the market listing, the installed version, the account, its applications, the ratings
 * and reviews, and the contacts. It then builds one row wrapper per item and stores the average
 * rating. One ApplicationAggregate is created in onRetrieveDisplayObjectsCustom and shared by the
 * header wrapper, retrieval, button visibility and click handlers, so retrieval must fill it
 * before the buttons read it. Notifier flags decide per data kind whether a cache is bypassed, and
 * each flag is discarded right after use, while the fromCache field forces a bypass after a
 * title-bar refresh.
 */
package com.talvovel.kapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.brivotix.androidmarket.bo.ApplicationComments;
import com.brivotix.androidmarket.bo.ApplicationResult;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.Smarted;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.framework.Commands;
import com.talvovel.droid4me.framework.DetailsProvider;
import com.talvovel.droid4me.menu.StaticMenuCommand;
import com.talvovel.kapps.bo.Account;
import com.talvovel.kapps.bo.AccountApplication;
import com.talvovel.kapps.bo.AccountContact;
import com.talvovel.kapps.bo.AppOfTheX;
import com.talvovel.kapps.bo.ApplicationRatingsAndReviews;
import com.talvovel.kapps.bo.ApplicationReview;
import com.talvovel.kapps.bo.Contact;
import com.talvovel.kapps.bo.ContactRating;
import com.talvovel.kapps.bo.Rating;
import com.talvovel.kapps.service.RetrieveContentService;
import com.talvovel.kapps.service.SendAndroidMarketDataService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import ws.ApplicationInstallationService;
import ws.FacebookOAuthServices;

/**
 * Retrieves and displays a preview of an application and the ratings it received.
 * 
 */
public final class AppActivity
    extends KappsListActivity
    implements AppPublics.BroadcastListenerProvider, KappsApplication.AnalyticsProvider, TitleBar.TitleBarShowHomeFeature, TitleBar.TitleBarRefreshFeature, Comparator<Rating>, View.OnClickListener, Runnable
{

  /**
   * Intent extra key holding the package to show; the same key names the package in analytics
   * parameters built by log.
   */
  public final static String PACKAGE_NAME = "packageName";

  // True if we do not want to expose actions like uninstallation
  final static String READ_ONLY = "readOnly";

  /**
   * Looks up the child views of one inflated rating row once, so a recycled row is updated without
   * searching its views again.
   */
  private static final class RatingAttributes
  {

    private final ImageView whoBadge;

    private final TextView whoText;

    private final TextView date;

    private final RatingBar rating;

    private final TextView comment;

    public RatingAttributes(View aView)
    {
      this.whoBadge = (ImageView) aView.findViewById(R.id.whoBadge);
      this.whoText = (TextView) aView.findViewById(R.id.whoText);
      this.date = (TextView) aView.findViewById(R.id.date);
      this.rating = (RatingBar) aView.findViewById(R.id.rating);
      this.comment = (TextView) aView.findViewById(R.id.comment);
    }

    /**
     * A null contact, as for the user's own rating, counts as not Guru: regular text colour and no
     * badge.
     */
    public void update(ContactRating aRating, AccountContact anAccontContact)
    {
      whoText.setText(aRating.nickName);
      final boolean isGuru;
      {
        if (anAccontContact != null)
        {
          isGuru = (anAccontContact.status == Contact.Status.Guru);
        }
        else
        {
          isGuru = false;
        }
        this.whoText.setTextColor(this.whoText.getResources().getColor(isGuru ? R.color.account_guru : R.color.account_regular));
        this.whoBadge.setVisibility(isGuru ? View.VISIBLE : View.GONE);

        // Shows only the calendar date of the last modification, formatted for the view's locale;
        // the rating's date must not be null.
        date.setText(DateUtils.formatDateTime(date.getContext(), aRating.lastModificationDate.getTime(), DateUtils.FORMAT_SHOW_DATE));
        rating.setRating(aRating.rating);
        comment.setText(aRating.comment);
      }
    }

  }

  /**
   * One list row per contact rating; the contact given at construction decides the Guru styling,
   * and null gives the regular style.
   */
  private static final class RatingWrapper
      extends DetailsProvider.BusinessViewWrapper<ContactRating>
  {

    private final AccountContact accountContact;

    public RatingWrapper(ContactRating aRating, AccountContact anAccountContact)
    {
      super(aRating);
      this.accountContact = anAccountContact;
    }

    /**
     * Every rating row reports view type 0, so rating rows recycle each other's views; the value
     * must stay below getViewTypeCount.
     */
    @Override
    public int getType(int aPosition, ContactRating businessObject)
    {
      return 0;
    }

    /**
     * Rating rows report themselves disabled, so they do not respond to selection.
     */
    @Override
    public boolean isEnabled(ContactRating businessObject)
    {
      return false;
    }

    @Override
    public String getName(ContactRating businessObject)
    {
      return businessObject.nickName;
    }

    @Override
    protected View createNewView(Activity anActivity, ContactRating aRating)
    {
      return LayoutInflater.from(anActivity).inflate(R.layout.app_rating, null);
    }

    @Override
    protected Object extractNewViewAttributes(Activity anActivity, View aView, ContactRating aRating)
    {
      return new RatingAttributes(aView);
    }

    @Override
    protected void updateView(Activity anActivity, Object someViewAttributes, View aView, ContactRating aRating, int aPosition)
    {
      ((RatingAttributes) someViewAttributes).update(aRating, accountContact);
    }

  }

  /**
   * Mutable holder filled in stages by retrieveBusinessObjectsList: market listing first, then
   * installed version, then the account's record of the application, and finally the average
   * rating.
   */
  static final class ApplicationAggregate
  {

    /**
     * Mean of the ratings shown in the list, or 0 when no rating is shown.
     */
    public float rating = 0;

    public ApplicationResult marketApplication;

    /**
     * The account's record of this application, or null when the account has none; sharing and
     * spreading depend on it.
     */
    public AccountApplication accountApplication;

    /**
     * Installed version code, or null when the package is not installed;
     * onSynchronizeDisplayObjects picks the install or update button from it.
     */
    public Integer versionCode;

    ApplicationAggregate(AccountApplication anAccountApplication, ApplicationResult aMarketApplication, Integer aVersionCode)
    {
      this.marketApplication = aMarketApplication;
      this.accountApplication = anAccountApplication;
      this.versionCode = aVersionCode;
    }

  }

  private static final class ApplicationSummaryAttributes
      extends TimelineActivity.EventAttributes
  {

    public ApplicationSummaryAttributes(View aView)
    {
      super(aView);
    }

    /**
     * Until the market listing is known, the header is left untouched, so the empty aggregate
     * created before the first retrieval shows nothing.
     */
    public void update(Handler aHandler, ApplicationAggregate anApplicationAggregate, boolean displayDescription)
    {
      if (anApplicationAggregate.marketApplication != null)
      {
        if (displayDescription == false)
        {
          descriptionBlock.setVisibility(View.GONE);
        }
        else
        {
          descriptionBlock.setVisibility(View.VISIBLE);
        }
        {
          updateRating(anApplicationAggregate.rating);
          updateApplicationCommons(aHandler, anApplicationAggregate.marketApplication, anApplicationAggregate.versionCode);
          updateTags(anApplicationAggregate.accountApplication);
        }
      }
    }

  }

  /**
   * Wraps the aggregate as the list header row; displayDescription decides whether the description
   * block is shown.
   */
  static final class ApplicationSummaryWrapper
      extends DetailsProvider.BusinessViewWrapper<ApplicationAggregate>
  {

    private final boolean displayDescription;

    public ApplicationSummaryWrapper(ApplicationAggregate anApp, boolean displayDescription)
    {
      super(anApp);
      this.displayDescription = displayDescription;
    }

    /**
     * The header uses view type 2, distinct from rating rows (0) and contact rows (4), so their
     * views are never recycled into one another.
     */
    @Override
    public final int getType(int aPosition, ApplicationAggregate businessObject)
    {
      return 2;
    }

    @Override
    protected View createNewView(Activity anActivity, ApplicationAggregate anApp)
    {
      return LayoutInflater.from(anActivity).inflate(R.layout.app_header, null);
    }

    @Override
    protected Object extractNewViewAttributes(Activity anActivity, View aView, ApplicationAggregate anApp)
    {
      return new ApplicationSummaryAttributes(aView);
    }

    /**
     * The hosting activity must implement Smarted, because its handler is passed on to the shared
     * event attribute code.
     */
    @Override
    protected void updateView(Activity anActivity, Object someViewAttributes, View aView, ApplicationAggregate anApp, int aPosition)
    {
      ((ApplicationSummaryAttributes) someViewAttributes).update(((Smarted<?>) anActivity).getHandler(), anApp, displayDescription);
    }

    /**
     * A click opens another page for the same package. The method returns null because it starts
     * that activity itself.
     */
    @Override
    public Intent computeIntent(Activity anActivity, Object someViewAttributes, View aView, ApplicationAggregate anApp, DetailsProvider.ObjectEvent anEvent)
    {
      if (anEvent == DetailsProvider.ObjectEvent.Clicked)
      {
        anActivity
            .startActivity(new Intent(anActivity, AppActivity.class).putExtra(PACKAGE_NAME, anApp.marketApplication.applicationPackageName));
      }
      return null;
    }

  }

  /**
   * Created once per display setup and mutated in place, so the header wrapper, which keeps the
   * same reference, sees every update.
   */
  private ApplicationAggregate applicationAggregate;

  /**
   * Fetched only on the first retrieval and reused afterwards; its identity is also prepended to
   * the contact list.
   */
  private Account account;

  /**
   * Set only when the launching URI is a rate link whose token parses as JSON;
   * onFulfillDisplayObjects then starts the rating flow.
   */
  private ApplicationComments.Comment ratingRequest;

  /**
   * Cleared only by onTitleBarRefresh, so the next retrieval bypasses the caches for the market
   * listing and the ratings; that retrieval sets it back to true.
   */
  private boolean fromCache = true;

  /**
   * In case the activity was launched within the context of an "App of the X" operation.
   */
  private AppOfTheX appOfTheX;

  /**
   * Keeps the header view so it can be refreshed on its own, from run and from
   * onSynchronizeDisplayObjects, without rebuilding the list.
   */
  private DetailsProvider.BusinessViewHolder<ApplicationAggregate> applicationSummaryViewHolder;

  private Button install;

  private Button run;

  private Button share;

  private Button market;

  private Button spread;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Adds the package name to analytics parameters once the market listing is known; before the
   * first retrieval nothing is added.
   */
  public void log(Map<String, String> parameters)
  {
    if (applicationAggregate != null && applicationAggregate.marketApplication != null)
    {
      parameters.put(PACKAGE_NAME, applicationAggregate.marketApplication.applicationPackageName);
    }
  }

  /**
   * Listens for changes to installed applications, account applications and ratings; the matching
   * notifier flags then make the refresh bypass the matching caches.
   */
  public AppPublics.BroadcastListener getBroadcastListener()
  {
    return new AppPublics.BroadcastListener()
    {

      public IntentFilter getIntentFilter()
      {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(KappsApplication.Notifier.ACTION_INSTALLED_APPLICATIONS_CHANGED);
        intentFilter.addAction(KappsApplication.Notifier.ACTION_ACCOUNT_APPLICATIONS_CHANGED);
        intentFilter.addAction(KappsApplication.Notifier.ACTION_APPLICATION_RATINGS_AND_REVIEWS);
        return intentFilter;
      }

      // The three actions trigger the same refresh; fromCache is left as it is, so the stored
      // market listing is reused.
      public void onReceive(Intent aIntent)
      {
        if (aIntent.getAction().equals(KappsApplication.Notifier.ACTION_INSTALLED_APPLICATIONS_CHANGED)
            || aIntent.getAction().equals(KappsApplication.Notifier.ACTION_ACCOUNT_APPLICATIONS_CHANGED)
            || aIntent.getAction().equals(KappsApplication.Notifier.ACTION_APPLICATION_RATINGS_AND_REVIEWS))
        {
          refreshBusinessObjectsAndDisplayAndNotifyBusinessObjectsChanged(false);
        }
      }

    };
  }

  /**
   * Five view types are declared; the types used in this file are 0 for ratings, 2 for the header
   * and 4 for contact rows, and every type must stay below this count.
   */
  public int getViewTypeCount()
  {
    return 5;
  }

  @Override
  protected int getEmptyListResourceId()
  {
    return R.raw.app_empty;
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom()
  {
    super.onRetrieveDisplayObjectsCustom();
    this.appOfTheX = (AppOfTheX) getIntent().getSerializableExtra("appOfTheX");
    // The "App of the X" extra, when present, switches the title and is later forwarded to review
    // pages and the install request.
    getAggregate().getAttributes().setTitle(getString(appOfTheX == null ? R.string.App_activityLabel : R.string.App_appOfTheDayActivityLabel));

    // Starts with an empty aggregate; the header wrapper holds this same instance, so filling it
    // later is enough to update the header.
    applicationAggregate = new ApplicationAggregate(null, null, null);
    applicationSummaryViewHolder = new DetailsProvider.BusinessViewHolder<ApplicationAggregate>(new ApplicationSummaryWrapper(applicationAggregate, true));

    // The application summary as the header
    getWrappedListView().addHeaderFooterView(true, true, applicationSummaryViewHolder.getView(this));
    // And for the footer
    final View footer = getLayoutInflater().inflate(R.layout.app_footer, null);
    // The buttons are looked up even in read-only mode, because onFulfillDisplayObjects and
    // onSynchronizeDisplayObjects use them whether or not the footer is added.
    install = (Button) footer.findViewById(R.id.install);
    run = (Button) footer.findViewById(R.id.run);
    share = (Button) footer.findViewById(R.id.share);
    market = (Button) footer.findViewById(R.id.market);
    spread = (Button) footer.findViewById(R.id.spread);
    // The action buttons are only shown when not in read-only mode
    if (getIntent().getBooleanExtra(READ_ONLY, false) == false)
    {
      getWrappedListView().addHeaderFooterView(false, true, footer);
    }
  }

  /**
   * Resolves the package, then loads and combines all data, returning section, review and rating
   * wrappers in display order; any missing listing or cache failure becomes
   * BusinessObjectUnavailableException.
   */
  public List<? extends DetailsProvider.BusinessViewWrapper<?>> retrieveBusinessObjectsList()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    String packageName;
    // Without the extra, the intent must carry a data URI, and the package is always path segment
    // 1; for a path such as /a/com.example.app/rate, the package is com.example.app and the
    // trailing rate asks for a rating.
    if (getIntent().getStringExtra(PACKAGE_NAME) == null)
    {
      final List<String> pathSegments = getIntent().getData().getPathSegments();
      if (pathSegments.size() == 3 && pathSegments.get(pathSegments.size() - 1).equals("rate"))
      {
        packageName = pathSegments.get(1);
        final String encodedToken = getIntent().getData().getQueryParameter("value");
        // The value parameter is optional. When present it is decrypted and read as JSON with key
        // r for the rating (default 0) and key c for the comment (default null).
        if (encodedToken != null)
        {
          final String clearTextToken = InvitationActivity.decrypt(encodedToken, false);
          try
          {
            final JSONObject jsonObject = new JSONObject(clearTextToken);
            final int rating = jsonObject.optInt("r", 0);
            final String comment = jsonObject.optString("c", null);
            // The request carries only a rating and a comment; author fields are null and the
            // timestamp 0.
            ratingRequest = new ApplicationComments.Comment(null, 0, null, rating, comment);
            if (log.isInfoEnabled())
            {
              log.info("Received a rating request for the application with package name '" + packageName + "' with rating set to " + rating
                  + " and with comment '" + comment + "'");
            }
          }
          catch (JSONException exception)
          {
            // A token that does not parse is only logged: ratingRequest stays null and the page
            // loads normally.
            if (log.isWarnEnabled())
            {
              log.warn("Wrong application rating URI '" + getIntent().getDataString() + "'!", exception);
            }
          }
        }
      }
      else
      {
        // Any other path shape also takes segment 1 as the package; a path with fewer than two
        // segments throws.
        packageName = pathSegments.get(1);
      }
    }
    else
    {
      packageName = getIntent().getStringExtra(PACKAGE_NAME);
    }

    // The market lookup runs on the first retrieval and after a title-bar refresh;
    // broadcast-driven refreshes reuse the listing already stored.
    if (fromCache == false || applicationAggregate.marketApplication == null)
    {
      // Then let's retrieve the corresponding application on the Android Market
      final Set<String> packageNames = new HashSet<String>();
      packageNames.add(packageName);
      final Map<String, ApplicationResult> marketApplications = RetrieveContentService.retrieveAndroidMarketApplications(packageNames);
      applicationAggregate.marketApplication = marketApplications.get(packageName);
    }
    // Missing from the market result, the application cannot be shown, so retrieval fails instead
    // of building a partial list.
    if (applicationAggregate.marketApplication == null)
    {
      throw new LifeCycle.BusinessObjectUnavailableException("Could not find the application with the package name '" + packageName
          + "' on the Android Market!");
    }

    // We retrieve the installed applications, bypassing the cache when they have changed
    final Map<String, Integer> installedApplications = ApplicationInstallationService.getInstance().getInstalledApplications(
        KappsApplication.getNotifier().get(this, KappsApplication.NotificationKind.InstalledApplications) == false);
    // Discarding the flag right after reading it means only the first retrieval after a change
    // bypasses the cache; the same pattern follows for every notification kind below.
    KappsApplication.getNotifier().discard(this, KappsApplication.NotificationKind.InstalledApplications);

    // Stays null when the package is not among the installed applications, which
    // onSynchronizeDisplayObjects reads as not installed.
    applicationAggregate.versionCode = installedApplications.get(packageName);

    // Posts run to the UI thread so the header shows the market listing and installed version
    // before the slower back-end calls below finish.
    runOnUiThread(this);

    // Now, retrieving all the data from the Kignole back-end system
    try
    {
      if (account == null)
      {
        account = KappsApplication.getKappsServices().getAccount(KappsApplication.getNotifier().get(this, KappsApplication.NotificationKind.AccountStats) == false,
            KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID);
        KappsApplication.getNotifier().discard(this, KappsApplication.NotificationKind.AccountStats);
      }
      final List<AccountApplication> accountApplications = KappsApplication.getKappsServices().getAccountApplications(
          KappsApplication.getNotifier().get(this, KappsApplication.NotificationKind.AccountApplications) == false, KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID);
      KappsApplication.getNotifier().discard(this, KappsApplication.NotificationKind.AccountApplications);
      // Reset before the search, so an application no longer in the account does not keep a stale
      // record from an earlier retrieval.
      applicationAggregate.accountApplication = null;
      for (AccountApplication anAccountApplication : accountApplications)
      {
        if (anAccountApplication.packageName.equals(packageName))
        {
          applicationAggregate.accountApplication = anAccountApplication;
          break;
        }
      }
    }
    catch (Values.CacheException exception)
    {
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }

    final List<DetailsProvider.BusinessViewWrapper<?>> wrappers = new ArrayList<DetailsProvider.BusinessViewWrapper<?>>();
    final ApplicationRatingsAndReviews applicationRatingsAndReviews;
    final List<AccountContact> accountContacts;
    try
    {
      // Ratings bypass the cache when a refresh was requested or a ratings notification arrived;
      // both conditions must be false for the cached copy to be used.
      applicationRatingsAndReviews = KappsApplication.getKappsServices().getApplicationRatingsAndReviews(
          fromCache == true && KappsApplication.getNotifier().get(this, KappsApplication.NotificationKind.ApplicationRatingsAndReviews) == false,
          KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID, packageName);
      KappsApplication.getNotifier().discard(this, KappsApplication.NotificationKind.ApplicationRatingsAndReviews);
      // The next retrievals may use the cache again
      fromCache = true;
      accountContacts = new ArrayList<AccountContact>(KappsApplication.getKappsServices().getContacts(
          KappsApplication.getNotifier().get(this, KappsApplication.NotificationKind.Contacts) == false, KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID));
      KappsApplication.getNotifier().discard(this, KappsApplication.NotificationKind.Contacts);
      // The user is inserted at the head of the contacts as Self, so reviews written by the user
      // are matched like a contact's; this needs account, fetched above.
      accountContacts.add(0, new AccountContact(account.accountId, account.nickName, account.status, account.description, account.avatarImageId,
          account.applicationsCount, account.sharedApplicationsCount, account.level, account.score, account.devices, Contact.Relationship.Self));
    }
    catch (Values.CacheException exception)
    {
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }
    final List<ContactRating> contactRatings = applicationRatingsAndReviews.contactRatings;
    // Sorted newest first by compare, so the first rating with the user's id is the most recent
    // one.
    Collections.sort(contactRatings, this);
    ContactRating meRating = null;
    for (ContactRating contactRating : contactRatings)
    {
      if (contactRating.accountId.equals(KappsApplication.ACCOUNT_ID))
      {
        meRating = contactRating;
        break;
      }
    }

    final List<ApplicationReview> applicationReviews = applicationRatingsAndReviews.applicationReviews;
    // The reviews section appears only when there is at least one review; a review whose author is
    // not the user or a contact is left out.
    if (applicationReviews.size() >= 1)
    {
      wrappers.add(new SectionWrapper(getString(R.string.App_applicationReviews)));
      for (ApplicationReview applicationReview : applicationReviews)
      {
        for (AccountContact accountContact : accountContacts)
        {
          if (applicationReview.accountId.equals(accountContact.accountId))
          {
            final Intent intent = new Intent(this, ApplicationReviewActivity.class).putExtra("applicationReview",
                applicationReview);
            if (appOfTheX != null)
            {
              // We forward the "App of the X" request
              intent.putExtra("appOfTheX", appOfTheX);
            }
            // Contact rows use view type 4, and the prepared intent opens the review page when the
            // row is selected.
            wrappers.add(new MyContactsActivity.AccountContactWrapper(accountContact, 4, intent, false));
          }
        }
      }
    }

    // And now the ratings
    int ratingsCount = 0;
    int ratingsSum = 0;
    // Reset so a refresh with no shown ratings leaves 0 instead of the previous average.
    applicationAggregate.rating = 0;
    if (meRating != null)
    {
      wrappers.add(new SectionWrapper(getString(R.string.App_me)));
      wrappers.add(new RatingWrapper(meRating, null));
      ratingsCount++;
      ratingsSum += meRating.rating;
    }
    // The contacts section header is added even when no contact has rated the application.
    wrappers.add(new SectionWrapper(getString(R.string.App_myContacts)));
    for (ContactRating contactRating : contactRatings)
    {
      // The user's own rating was already listed above, and a rating from someone who is not a
      // contact is skipped; only the first matching contact is used.
      if (contactRating.accountId.equals(KappsApplication.ACCOUNT_ID) == false)
      {
        for (AccountContact accountContact : accountContacts)
        {
          if (contactRating.accountId.equals(accountContact.accountId))
          {
            wrappers.add(new RatingWrapper(contactRating, accountContact));
            ratingsCount++;
            ratingsSum += contactRating.rating;
            break;
          }
        }
      }
    }
    if (ratingsCount >= 1)
    {
      // The float cast avoids integer division: ratings 5 (user), 3 and 4 give 12 / 3 = 4.0, and
      // ratings 3 and 4 give 3.5 instead of 3.
      applicationAggregate.rating = (float) ratingsSum / ratingsCount;
    }
    return wrappers;
  }

  @Override
  // Called whenever resources associated with display objects needs to be assigned
  public void onFulfillDisplayObjects()
  {
    super.onFulfillDisplayObjects();
    install.setOnClickListener(this);
    run.setOnClickListener(this);
    share.setOnClickListener(this);
    market.setOnClickListener(this);
    spread.setOnClickListener(this);
    if (ratingRequest != null)
    {
      // We want the user to rate the application
      if (applicationAggregate != null && applicationAggregate.accountApplication != null)
      {
        // Passes forceRating as true, so the sharing screen is asked to require a rating for this
        // request.
        shareApplication(ratingRequest.rating, ratingRequest.text, true);
      }
      else
      {
        // We need the user to have the application installed in his account
        Toast.makeText(this, R.string.App_toast_cannotRateNeverInstalledApplication, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Refreshes the header and sets button visibility from the installed version and account state;
   * it reads account and marketApplication, so it must run after a successful retrieval.
   */
  public void onSynchronizeDisplayObjects()
  {
    super.onSynchronizeDisplayObjects();
    applicationSummaryViewHolder.updateView(this);

    // Not installed: Install is shown, Run hidden, and Market keeps its current visibility.
    if (applicationAggregate.versionCode == null)
    {
      install.setText(R.string.install);
      install.setVisibility(View.VISIBLE);
      run.setVisibility(View.GONE);
    }
    else
    {
      install.setText(R.string.App_update);
      // Installed version 3 against market version 5 shows Update and hides Market; equal versions
      // 5 and 5 hide Update and show Market.
      install.setVisibility(applicationAggregate.versionCode < applicationAggregate.marketApplication.applicationVersionCode ? View.VISIBLE : View.GONE);
      market.setVisibility(applicationAggregate.versionCode < applicationAggregate.marketApplication.applicationVersionCode ? View.GONE : View.VISIBLE);
      run.setVisibility(View.VISIBLE);
    }

    // Sharing needs a non-anonymous account with this application recorded in it, and spreading
    // needs the application recorded. onClick relies on this for accountApplication.
    share.setVisibility(account.isAnonymous() == false && applicationAggregate.accountApplication != null ? View.VISIBLE : View.GONE);
    spread.setVisibility(applicationAggregate.accountApplication != null ? View.VISIBLE : View.GONE);
  }

  @Override
  public List<StaticMenuCommand> getMenuCommands()
  {
    // In read-only mode no menu is offered, which hides the uninstall and data commands along with
    // the footer.
    if (getIntent().getBooleanExtra(READ_ONLY, false) == true)
    {
      return null;
    }
    else
    {
      final List<StaticMenuCommand> menuCommands = new ArrayList<StaticMenuCommand>();
      menuCommands.add(new StaticMenuCommand(R.string.App_menu_viewApplicationDetails, '1', 'd', android.R.drawable.ic_menu_more,
          new Commands.StaticExecutable()
          {
            @Override
            public void run()
            {
              startActivity(new Intent("android.intent.action.VIEW").setComponent(new ComponentName("com.android.settings",
                  "com.android.settings.InstalledAppDetails")).putExtra("com.android.settings.ApplicationPkgName",
                  applicationAggregate.marketApplication.applicationPackageName));
            }

            @Override
            public boolean isEnabled()
            {
              return false;
            }
          }));
      // Asks the system to uninstall through a DELETE intent on a package URI; the command is
      // enabled only when the package is installed, and a launch failure is only logged.
      menuCommands.add(new StaticMenuCommand(R.string.App_menu_uninstall, '2', 'u', android.R.drawable.ic_menu_delete, new Commands.StaticExecutable()
      {
        @Override
        public void run()
        {
          try
          {
            startActivity(new Intent("android.intent.action.DELETE", Uri.parse("package:" + applicationAggregate.marketApplication.applicationPackageName)));
          }
          catch (Exception exception)
          {
            if (log.isWarnEnabled())
            {
              log.warn("Cannot launch the application for uninstalling the application with the package name '"
                  + applicationAggregate.marketApplication.applicationPackageName + "' on the Android Market", exception);
            }
          }
        }

        @Override
        public boolean isEnabled()
        {
          return applicationAggregate.versionCode != null;
        }
      }));
      // Hands the market listing to SendAndroidMarketDataService; the command is enabled for Guru
      // account status.
      menuCommands.add(new StaticMenuCommand(R.string.App_menu_getData, '3', 'd', android.R.drawable.ic_menu_save, new Commands.StaticExecutable()
      {
        @Override
        public void run()
        {
          startService(new Intent(getApplicationContext(), SendAndroidMarketDataService.class).putExtra("marketApplication",
              applicationAggregate.marketApplication));
        }

        public boolean isEnabled()
        {
          return "a".equals("b") || KappsApplication.ACCOUNT_STATUS == Contact.Status.Guru;
        }
      }));
      return menuCommands;
    }
  }

  /**
   * Clearing fromCache makes the next retrieval fetch the market listing and the ratings again
   * instead of reading the caches.
   */
  public void onTitleBarRefresh()
  {
    fromCache = false;
    refreshBusinessObjectsAndDisplayAndNotifyBusinessObjectsChanged(false);
  }

  /**
   * Orders ratings newest first: the later date sorts before the earlier, and equal dates compare
   * as 0, so Collections.sort keeps their order.
   */
  public int compare(Rating rating1, Rating rating2)
  {
    int result;
    if (rating1.lastModificationDate.before(rating2.lastModificationDate))
    {
      result = 1;
    }
    else if (rating2.lastModificationDate.before(rating1.lastModificationDate))
    {
      result = -1;
    }
    else
    {
      result = 0;
    }
    return result;
  }

  /**
   * Install and Market open the same store page; which one is visible depends on the installed
   * version in onSynchronizeDisplayObjects.
   */
  public void onClick(View view)
  {
    if (view == install)
    {
      MyAppsActivity.openVendingApplication(this, applicationAggregate.marketApplication.applicationId,
          applicationAggregate.marketApplication.applicationPackageName, appOfTheX, -1);
    }
    else if (view == run)
    {
      try
      {
        // Any exception while launching is logged and reported to the user in a dismissable alert
        // titled with the application name.
        startActivity(getPackageManager().getLaunchIntentForPackage(applicationAggregate.marketApplication.applicationPackageName));
      }
      catch (Exception exception)
      {
        if (log.isWarnEnabled())
        {
          log.warn("Cannot launch the application with the package name '" + applicationAggregate.marketApplication.applicationPackageName + "'", exception);
        }
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(applicationAggregate.marketApplication.applicationName).setMessage(R.string.dialogMessage_launchKO)
            .setPositiveButton(android.R.string.ok, null).setCancelable(true).show();
      }
    }
    else if (view == share)
    {
      // Share is visible only when accountApplication is set, so its saved rating and comment can
      // be read here.
      shareApplication(applicationAggregate.accountApplication.rating, applicationAggregate.accountApplication.comment, false);
    }
    else if (view == market)
    {
      MyAppsActivity.openVendingApplication(this, applicationAggregate.marketApplication.applicationId,
          applicationAggregate.marketApplication.applicationPackageName, appOfTheX, -1);
    }
    else if (view == spread)
    {
      spread();
    }
  }

  /**
   * Authorises a Facebook session, then, on the low-priority thread pool, finds the user's id from
   * the token and posts the application, rating and comment on their wall. Cancelling closes the
   * activity; errors are only logged.
   */
  private void spread()
  {
    final Facebook facebook = new Facebook();
    facebook.authorize(this, "YOUR_FACEBOOK_APPLICATION_ID", Constants.FACEBOOK_APPLICATION_PERMISSIONS, new Facebook.DialogListener()
    {

      public void onComplete(final Bundle values)
      {
        AppPublics.LOW_PRIORITY_THREAD_POOL.execute(new AppPublics.GuardedCommand(AppActivity.this)
        {

          @Override
          protected void runGuarded()
              throws Exception
          {
            final String accessToken = facebook.getAccessToken();
            // We figure out what is the user id associated with this token
            final JSONObject userProfile = FacebookOAuthServices.getInstance().getUserProfileToken(accessToken);
            final String facebookId = userProfile.getString("id");
            // An empty or null comment selects the message template without a comment.
            final int messageId = applicationAggregate.accountApplication.comment != null && applicationAggregate.accountApplication.comment.length() > 0 ? R.string.ShareRating_facebookMessageWithComment
                : R.string.ShareRating_facebookMessage;
            FacebookOAuthServices.getInstance().postOnWall(facebookId, accessToken, getString(messageId, applicationAggregate.marketApplication.applicationName, applicationAggregate.accountApplication.rating, applicationAggregate.accountApplication.comment),
                "http://market.android.com/search?q=pname:" + applicationAggregate.marketApplication.applicationPackageName,
                "http://cache.cyrket.com/p/android/" + applicationAggregate.marketApplication.applicationPackageName + "/icon", applicationAggregate.marketApplication.applicationName, applicationAggregate.marketApplication.applicationCategory,
                applicationAggregate.marketApplication.applicationDescription);
          }
        });
      }

      public void onCancel()
      {
        if (AppActivity.log.isInfoEnabled())
        {
          AppActivity.log.warn("The Facebook connect session has been canceled");
        }
        AppActivity.this.finish();
      }

      public void onFacebookError(FacebookError e)
      {
        if (AppActivity.log.isWarnEnabled())
        {
          AppActivity.log.warn("An error occurred in the Facebook connect module", e);
        }
      }

      public void onError(DialogError e)
      {
        if (AppActivity.log.isWarnEnabled())
        {
          AppActivity.log.warn("An error occurred in the Facebook connect module", e);
        }
      }
    });
  }

  /**
   * Sends a copy of the market listing to SharingActivity with request code 1. A positive rating
   * replaces the user's comment; otherwise the existing comment is kept. With rating 4 and no
   * prior comment, the new comment has empty author fields and timestamp 0.
   */
  private void shareApplication(int rating, String comment, boolean forceRating)
  {
    final List<ApplicationResult> applicationResults = new ArrayList<ApplicationResult>();
    final ApplicationResult oldApplicationResult = applicationAggregate.marketApplication;
    final ApplicationComments.Comment newUserComment;
    final ApplicationComments.Comment userComment = oldApplicationResult.comments.userComment;
    if (rating > 0)
    {
      if (userComment == null)
      {
        newUserComment = new ApplicationComments.Comment("", 0, "", rating, comment);
      }
      else
      {
        newUserComment = new ApplicationComments.Comment(userComment.authorId, userComment.timestamp, userComment.authorNickname, rating, comment);
      }
    }
    else
    {
      newUserComment = userComment;
    }
    // Builds a new listing instead of changing the stored one, so the aggregate keeps the original
    // market comments.
    final ApplicationComments newApplicationComments = new ApplicationComments(oldApplicationResult.comments.comments, newUserComment);
    final ApplicationResult newApplicationResult = new ApplicationResult(oldApplicationResult.applicationId, oldApplicationResult.applicationPackageName,
        oldApplicationResult.applicationName, oldApplicationResult.applicationVersionName, oldApplicationResult.applicationAverageRating,
        oldApplicationResult.applicationRatingsCount, oldApplicationResult.applicationUrl, newApplicationComments, oldApplicationResult.applicationVersionCode,
        oldApplicationResult.applicationDescription, oldApplicationResult.applicationCategory, oldApplicationResult.applicationEditor,
        oldApplicationResult.applicationSizeInBytes, oldApplicationResult.applicationPrice, oldApplicationResult.applicationPriceCurrency);
    applicationResults.add(newApplicationResult);
    final ArrayList<String> ratingsToRetrieveAfterMarketRating = new ArrayList<String>();
    // Lists the application id whose ratings are to be fetched again after rating on the market.
    ratingsToRetrieveAfterMarketRating.add(newApplicationResult.applicationId);
    startActivityForResult(new Intent(this, SharingActivity.class).putExtra("action", SharingActivity.ACTION_RATE)
        .putExtra("applicationResults", new ArrayList<ApplicationResult>(applicationResults))
        .putExtra("allowUninstallation", true).putExtra("forceRating", forceRating)
        .putExtra("bypassAndroidMarket", getPreferences().getBoolean("bypassAndroidMarket", true))
        .putExtra("ratingsToRetrieveAfterMarketRating", ratingsToRetrieveAfterMarketRating), 1);
  }

  /**
   * Runs on the UI thread through runOnUiThread during retrieval, refreshing only the header from
   * the partly filled aggregate.
   */
  public void run()
  {
    applicationSummaryViewHolder.updateView(this);
  }

}
