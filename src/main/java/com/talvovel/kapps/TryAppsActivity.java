/*
 * Presents the recommended applications that are not installed. Each row has a selection check, a
 * stop-asking toggle, the contacts' average rating and the number of contacts who rated it.
 * getAccountApplications turns the rating groups into synthetic account applications and resets
 * the group map and the wrapper list. computeApplicationWrapper then builds and records one
 * TryAppsWrapper per application, so that onSecondButton can split the rows into those to install
 * and those never to propose again. Both lists go to the sharing activity, and a successful result
 * closes this screen.
 */
package com.talvovel.kapps;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brivotix.androidmarket.bo.ApplicationResult;
import com.talvovel.droid4me.app.Smarted;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.download.AdvancedBitmapDownloader;
import com.talvovel.droid4me.ws.WebServiceCaller;
import com.talvovel.kapps.bo.AccountApplication;
import com.talvovel.kapps.bo.AppAggregate;
import com.talvovel.kapps.bo.ApplicationRatingGroup;
import com.talvovel.kapps.bo.Contact;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ws.ApplicationInstallationService;

/**
 * Lists the applications that the contacts recommend and which are not installed, so as to install some of them, or to stop being asked
 * to try them.
 * <p>
 * The applications come from the "applicationRatingGroups" extra, otherwise from the Kapps server. The "shareByDefault" extra (true by
 * default) selects them all at first, and the "justFinish" one (false by default) tells whether to go back where the user came from once
 * the installation is over, rather than to the home screen.
 */
public final class TryAppsActivity
    extends AppsActivity
    implements TitleBar.TitleBarShowHomeFeature, TitleBar.TitleBarHelpFeature
{

  /**
   * Carries the rating group and the selection state of one row; the state lives on the wrapper
   * because the row's views are rebound to whichever wrapper they currently show.
   */
  private static final class TryAppsWrapper
      extends AppAggregateWrapper
  {

    private final ApplicationRatingGroup applicationRatingGroup;

    public TryAppsWrapper(AppAggregate businessObject, ApplicationRatingGroup applicationRatingGroup, boolean selected)
    {
      super(businessObject);
      this.applicationRatingGroup = applicationRatingGroup;
      // The initial selection comes from the shareByDefault extra through
      // computeApplicationWrapper.
      this.selected = selected;
    }

    @Override
    protected View createNewView(Activity activity, AppAggregate businessObject)
    {
      return LayoutInflater.from(activity).inflate(R.layout.try_apps_item, null);
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, AppAggregate businessObject)
    {
      return new TryAppsAttributes(view);
    }

    /**
     * The activity must be a Smarted, because its handler is passed on to the icon download.
     */
    @Override
    protected void updateView(Activity activity, Object viewAttributes, View view, AppAggregate businessObject, int position)
    {
      ((TryAppsAttributes) viewAttributes).update(((Smarted<?>) activity).getHandler(), this);
    }

  }

  /**
   * Holds the views of one row and listens to clicks on the toggle and the check; wrapper points
   * at the row currently shown and changes on each update.
   */
  private static final class TryAppsAttributes
      implements View.OnClickListener
  {

    private final ToggleButton stopAsking;

    private final ImageView check;

    private final ImageView icon;

    private final TextView title;

    private final TextView category;

    private final RatingBar rating;

    private final TextView price;

    private final TextView whoText;

    private TryAppsWrapper wrapper;

    public TryAppsAttributes(View view)
    {
      stopAsking = (ToggleButton) view.findViewById(R.id.stopAsking);
      stopAsking.setOnClickListener(this);
      check = (ImageView) view.findViewById(R.id.check);
      check.setOnClickListener(this);
      icon = (ImageView) view.findViewById(R.id.icon);
      title = (TextView) view.findViewById(R.id.title);
      category = (TextView) view.findViewById(R.id.category);
      rating = (RatingBar) view.findViewById(R.id.rating);
      price = (TextView) view.findViewById(R.id.price);
      whoText = (TextView) view.findViewById(R.id.whoText);
    }

    public void onClick(View view)
    {
      // An application which the user does not want to be asked about any more cannot be selected
      if (view == stopAsking)
      {
        // The flag is a key in the business object's attributes map with an empty value, because
        // only the presence of the key is read.
        if (stopAsking.isChecked() == true)
        {
          wrapper.getBusinessObject().attributes.put("stopAsking", "");
        }
        else
        {
          wrapper.getBusinessObject().attributes.remove("stopAsking");
        }
      }
      else
      {
        // The only other view with this listener is the check image, so any other click flips the
        // selection.
        wrapper.selected = !wrapper.selected;
      }
      // Every click redraws the toggle and the check from the wrapper, so the view follows the
      // state and not the other way round.
      updateState();
    }

    public void update(Handler handler, TryAppsWrapper wrapper)
    {
      this.wrapper = wrapper;
      final ApplicationResult marketApplication = wrapper.getBusinessObject().marketApplication;
      // The icon is fetched by the Market application id.
      AdvancedBitmapDownloader.getInstance().get(icon, marketApplication.applicationId, null, handler, ICON_INSTRUCTIONS);
      title.setText(marketApplication.applicationName);
      category.setText(marketApplication.applicationCategory);
      // The rating and the count shown come from the contacts' rating group, not from the Market
      // data.
      rating.setRating(wrapper.applicationRatingGroup.getRating());
      price.setText(KappsApplication.computePriceString(price.getContext(), marketApplication));
      whoText.setText(whoText.getContext().getString(R.string.Timeline_who, wrapper.applicationRatingGroup.getCount()));
      updateState();
    }

    private void updateState()
    {
      // While stop asking is on, the check is made invisible but still takes its space, so the row
      // keeps its layout; the selected flag is left as it is, and onSecondButton ignores it for
      // that row.
      final boolean isStopAsking = wrapper.getBusinessObject().attributes.containsKey("stopAsking");
      stopAsking.setChecked(isStopAsking);
      check.setVisibility(isStopAsking == true ? View.INVISIBLE : View.VISIBLE);
      check.setImageResource(wrapper.selected == true ? R.drawable.btn_check_buttonless_on : R.drawable.btn_check_buttonless_off);
    }

  }

  /**
   * Maps a package name to its rating group; getAccountApplications fills it and
   * computeApplicationWrapper reads it.
   */
  private Map<String, ApplicationRatingGroup> applicationRatingGroups;

  /**
   * Every wrapper built since the last retrieval, which onSecondButton walks through, including
   * rows that are off screen.
   */
  private List<TryAppsWrapper> wrappers = new ArrayList<TryAppsWrapper>();

  public int getHelpResoureId()
  {
    return R.raw.try_apps_help;
  }

  @Override
  protected int getEmptyListResourceId()
  {
    return R.raw.try_apps_empty;
  }

  @Override
  protected void onRetrieveDisplayObjectCustom2()
  {
    // The header is HTML read from a raw resource and loaded with the assets folder as base URL,
    // so that its relative links resolve there.
    final WebView webView = new WebView(this);
    try
    {
      webView.loadDataWithBaseURL("file:///android_asset/", WebServiceCaller.getString(getResources().openRawResource(R.raw.try_apps_header)), "text/html",
          "utf-8", null);
      getWrappedListView().addHeaderFooterView(true, true, webView);
    }
    catch (IOException exception)
    {
      // The list simply has no header
    }
    // The footer is added whatever happened to the header.
    getWrappedListView().addHeaderFooterView(false, true, footer);
    // Only the second button is used, relabelled to install.
    button1.setVisibility(View.GONE);
    button2.setText(R.string.install);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected List<AccountApplication> getAccountApplications()
      throws Values.CacheException
  {
    // The unchecked cast of the serializable extra is the reason for the suppressed warning; an
    // absent extra gives null, and the list then comes from the server.
    List<ApplicationRatingGroup> groups = (List<ApplicationRatingGroup>) getIntent().getSerializableExtra("applicationRatingGroups");
    if (groups == null)
    {
      // The cache is bypassed when the applications to try have changed
      groups = KappsApplication.getKappsServices().getAccountApplicationsToTry(
          KappsApplication.getNotifier().get(this, KappsApplication.NotificationKind.ApplicationsToTry) == false, KappsApplication.ACCOUNT_ID,
          KappsApplication.FRONT_ID, -1);
      // Discarded once the list has been fetched, so the next visit reads the cache unless the
      // notifier reports new applications to try.
      KappsApplication.getNotifier().discard(this, KappsApplication.NotificationKind.ApplicationsToTry);
    }
    // The groups become account applications rated with the contacts' average rating, so that they are sorted and sectioned by rating
    final Map<String, Integer> installedApplications = ApplicationInstallationService.getInstance().getInstalledApplications(true);
    // One date is used as both the creation and the modification date of every synthetic entry.
    final Date now = new Date();
    // Both collections are rebuilt on each retrieval, so no row from a previous load remains.
    applicationRatingGroups = new HashMap<String, ApplicationRatingGroup>();
    wrappers = new ArrayList<TryAppsWrapper>();
    final List<AccountApplication> accountApplications = new ArrayList<AccountApplication>();
    for (ApplicationRatingGroup group : groups)
    {
      // Installed packages are skipped, so a group for an installed application never becomes a
      // row.
      if (installedApplications.containsKey(group.packageName) == false)
      {
        applicationRatingGroups.put(group.packageName, group);
        // Math.round turns the average into the integer rating used for sorting and sectioning:
        // 3.5 becomes 4 and 3.49 becomes 3.
        accountApplications.add(new AccountApplication(group.packageName, now, false, now, Math.round(group.getRating()), null));
      }
    }
    return accountApplications;
  }

  @Override
  protected Contact retrieveContact()
  {
    // Returns null, as the list gathers applications from several contacts.
    return null;
  }

  @Override
  protected AppAggregateWrapper computeApplicationWrapper(AccountApplication accountApplication, ApplicationResult marketApplication, Integer installedVersionCode)
  {
    // The aggregate has no entry for the user's own account, because these applications are not
    // the user's.
    final TryAppsWrapper wrapper = new TryAppsWrapper(new AppAggregate(accountApplication, null, marketApplication, installedVersionCode),
        applicationRatingGroups.get(accountApplication.packageName), getIntent().getBooleanExtra("shareByDefault", true));
    wrappers.add(wrapper);
    return wrapper;
  }

  @Override
  protected void onFullfillDisplayObjectsCustom()
  {
    // No account summary here
  }

  @Override
  protected void onItemsSelected(boolean atLeastOneChecked)
  {
    // The footer stays displayed
  }

  /**
   * Installs the selected applications, and declares the ones not to be asked about any more.
   */
  @Override
  protected void onSecondButton()
  {
    // Stop asking takes precedence over selection. For example, row A selected, row B both stopped
    // and selected, and row C unselected give an install list of A and a do-not-try list of B.
    final ArrayList<ApplicationResult> applicationResults = new ArrayList<ApplicationResult>();
    final ArrayList<String> doNotTryPackageNames = new ArrayList<String>();
    for (TryAppsWrapper wrapper : wrappers)
    {
      if (wrapper.getBusinessObject().attributes.containsKey("stopAsking") == true)
      {
        doNotTryPackageNames.add(wrapper.getBusinessObject().marketApplication.applicationPackageName);
      }
      else if (wrapper.selected == true)
      {
        applicationResults.add(wrapper.getBusinessObject().marketApplication);
      }
    }
    // Request code 0 is the one onActivityResult checks to recognise the install result.
    startActivityForResult(new Intent(this, SharingActivity.class).putExtra(SharingActivity.ACTION, SharingActivity.ACTION_INSTALL)
        .putExtra(SharingActivity.APPLICATION_RESULTS, applicationResults).putExtra(SharingActivity.DO_NOT_TRY_APPLICATIONS_PACKAGE_NAMES,
            doNotTryPackageNames), 0);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Only a successful result closes the screen; a cancel leaves the list as it was.
    if (requestCode == 0 && resultCode == RESULT_OK)
    {
      // Unless justFinish is set, the home screen is opened before finishing, so the user lands
      // there and not on the previous screen.
      if (getIntent().getBooleanExtra("justFinish", false) == false)
      {
        startActivity(new Intent(this, HomeActivity.class));
      }
      finish();
    }
  }

}
