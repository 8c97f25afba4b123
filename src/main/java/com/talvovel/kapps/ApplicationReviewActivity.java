/*
 * Shows one application review: the reviewed app as a tappable header, the review page in a web
 * view as the body, and the reviewer's contact card as a tappable footer, with buttons to install
 * or run the app. Both the fulfill and synchronize steps read views found by
 * onRetrieveDisplayObjects and objects loaded by onRetrieveBusinessObjects, so both retrievals
 * must run first. Broadcasts link the parts: install or account changes reload everything, and
 * taps in the web view broadcast an action that slides header and footer out of view or back in.
 * hideHeaderAndFooter is the shared state for that toggle.
 */
package com.talvovel.kapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.brivotix.androidmarket.bo.ApplicationResult;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartActivity;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.framework.DetailsProvider;
import com.talvovel.droid4me.ws.WebServiceCaller;
import com.talvovel.kapps.bo.AccountApplication;
import com.talvovel.kapps.bo.AccountContact;
import com.talvovel.kapps.bo.AppOfTheX;
import com.talvovel.kapps.bo.ApplicationReview;
import com.talvovel.kapps.bo.Contact;
import com.talvovel.kapps.bo.MyAccount;
import com.talvovel.kapps.bo.RatedApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ws.ApplicationInstallationService;

/**
 * Displays the details of an {@link ApplicationReview}.
 * 
 */
public final class ApplicationReviewActivity
    extends SmartActivity<TitleBar.TitleBarAggregate>
    implements AppPublics.BroadcastListenerProvider, KappsApplication.AnalyticsProvider, TitleBar.TitleBarShowHomeFeature, View.OnClickListener
{

  /**
   * The bundle key to retrieve the input application review.
   */
  final static String APPLICATION_REVIEW = "applicationReview";

  /**
   * Review passed in through the APPLICATION_REVIEW extra; its packageName and accountId drive
   * every lookup below.
   */
  private ApplicationReview applicationReview;

  /**
   * This account's own entry for the reviewed package, or null when the account has none.
   */
  private AccountApplication myAccountApplication;

  private ApplicationResult marketApplication;

  private AppOfTheX appOfTheX;

  /**
   * Version code of the installed package, or null when it is not installed; this choice decides
   * whether Install or Run is shown.
   */
  private Integer installedVersionCode;

  /**
   * Author of the review taken from the contacts list, or this account itself when the author is
   * not among them.
   */
  private AccountContact contact;

  private View headerBlock;

  private View footerBlock;

  private ListView dummyListViewHeader;

  private ListView dummyListViewFooter;

  private Button install;

  private AppActivity.ApplicationAggregate applicationAggregate;

  private View applicationView;

  private Button run;

  private View footerView;

  /**
   * True while header and footer are slid out. It is flipped before each animation starts, so the
   * animation reads the new value.
   */
  private boolean hideHeaderAndFooter;

  private final static int CHOOSE_SHARE_DIALOG_ID = 0;

  @Override
  protected Dialog onCreateDialog(int id)
  {
    return super.onCreateDialog(id);
  }

  @Override
  public void log(Map<String, String> dictionary)
  {
    // Uses applicationAggregate, which exists only after onRetrieveBusinessObjects has run.
    dictionary.put("packageName", applicationAggregate.marketApplication.applicationPackageName);
    if (contact != null)
    {
      dictionary.put("accountId", contact.accountId);
    }
  }

  public AppPublics.BroadcastListener getBroadcastListener()
  {
    return new AppPublics.BroadcastListener()
    {

      @Override
      public IntentFilter getIntentFilter()
      {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(KappsApplication.Notifier.ACTION_INSTALLED_APPLICATIONS_CHANGED);
        intentFilter.addAction(KappsApplication.Notifier.ACTION_ACCOUNT_APPLICATIONS_CHANGED);
        intentFilter.addAction(ApplicationReviewAttributes.ON_TAP_ACTION);
        return intentFilter;
      }

      @Override
      public void onReceive(Intent intent)
      {
        // Installs or account changes can affect the header row and the buttons, so every business
        // object is loaded again and the display refreshed.
        if (intent.getAction().equals(KappsApplication.Notifier.ACTION_INSTALLED_APPLICATIONS_CHANGED) || intent.getAction().equals(KappsApplication.Notifier.ACTION_ACCOUNT_APPLICATIONS_CHANGED))
        {
          refreshBusinessObjectsAndDisplay(true);
        }
        else if (intent.getAction().equals(ApplicationReviewAttributes.ON_TAP_ACTION))
        {
          hideHeaderAndFooter = !hideHeaderAndFooter;
          // Heights are measured once when the tap arrives and reused in every frame, so the slide
          // distance stays fixed while margins change.
          final float applicationViewOriginalHeight = applicationView.getMeasuredHeight();
          final float accountViewOriginalHeight = footerBlock.getMeasuredHeight();
          final Animation animation = new Animation()
          {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transformation)
            {
              final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) applicationView.getLayoutParams();
              // Hiding goes from 0 to -H, and showing goes from -H back to 0. With H = 200, hiding
              // at interpolatedTime 0.5 gives 0 - 200*0.5 = -100. Showing at 0.25 gives -200 +
              // 200*0.25 = -150.
              params.topMargin = (int) (((hideHeaderAndFooter ? 0 : -applicationViewOriginalHeight) - (hideHeaderAndFooter ? 1 : -1)
                  * (applicationViewOriginalHeight * interpolatedTime)));
              applicationView.requestLayout();
              final ViewGroup.MarginLayoutParams paramsAccount = (ViewGroup.MarginLayoutParams) footerBlock.getLayoutParams();
              // The same formula as the header, applied to the bottom margin, so the footer slides
              // down out of view at the same rate.
              paramsAccount.bottomMargin = (int) (((hideHeaderAndFooter ? 0 : -accountViewOriginalHeight) - (hideHeaderAndFooter ? 1 : -1)
                  * (accountViewOriginalHeight * interpolatedTime)));
              footerBlock.requestLayout();
            }

          };
          // One animation moves both blocks through their margins. It only has to be attached to
          // one view, and the toggle state picks which.
          animation.setDuration(getResources().getInteger(R.integer.applicationReviewAnimationDurationInMilliseconds));
          (hideHeaderAndFooter ? headerBlock : footerBlock).startAnimation(animation);
        }
      }

    };
  }

  public void onRetrieveDisplayObjects()
  {
    // The views found here are kept in fields because the later lifecycle steps bind data and
    // listeners to them.
    final View view = getLayoutInflater().inflate(R.layout.application_review, null);
    setContentView(view);
    headerBlock = view.findViewById(R.id.headerBlock);
    dummyListViewHeader = (ListView) view.findViewById(R.id.dummyListViewHeader);
    footerBlock = view.findViewById(R.id.footerBlock);
    dummyListViewFooter = (ListView) view.findViewById(R.id.dummyListViewFooter);
    footerView = view.findViewById(R.id.buttons);
    install = (Button) footerView.findViewById(R.id.install);
    run = (Button) footerView.findViewById(R.id.run);
  }

  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    applicationReview = (ApplicationReview) getIntent().getSerializableExtra(APPLICATION_REVIEW);
    // Optional extra, passed on unchanged when opening the store page.
    appOfTheX = (AppOfTheX) getIntent().getSerializableExtra("appOfTheX");

    final String packageName = applicationReview.packageName;

    marketApplication = KappsApplication.getKappsServices().getApplicationResult(packageName);
    // Each service read takes a flag computed from the notifier's entry for its kind, and that
    // entry is discarded right after the read. The same get, read, discard order repeats for every
    // kind below.
    final Map<String, Integer> installedApplications = ApplicationInstallationService.getInstance().getInstalledApplications(
        !KappsApplication.getNotifier().get(this, KappsApplication.NotificationKind.InstalledApplications));
    KappsApplication.getNotifier().discard(this, KappsApplication.NotificationKind.InstalledApplications);

    installedVersionCode = installedApplications.get(packageName);

    contact = null;
    try
    {
      final List<AccountApplication> accountApplications = KappsApplication.getKappsServices().getAccountApplications(
          !KappsApplication.getNotifier().get(this, KappsApplication.NotificationKind.AccountApplications), KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID);
      KappsApplication.getNotifier().discard(this, KappsApplication.NotificationKind.AccountApplications);
      myAccountApplication = null;
      // Linear search that keeps the first entry whose package name matches; with no match the
      // field stays null.
      for (AccountApplication accountApp : accountApplications)
      {
        if (accountApp.packageName.equals(packageName))
        {
          myAccountApplication = accountApp;
          break;
        }
      }

      final List<AccountContact> contacts = KappsApplication.getKappsServices().getContacts(
          !KappsApplication.getNotifier().get(this, KappsApplication.NotificationKind.Contacts), KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID);
      KappsApplication.getNotifier().discard(this, KappsApplication.NotificationKind.Contacts);
      // Picks the first contact whose accountId equals the review's author.
      for (AccountContact accountContact : contacts)
      {
        if (accountContact.accountId.equals(applicationReview.accountId))
        {
          contact = accountContact;
          break;
        }
      }
      // If the author is not a contact, the review is taken to be this account's own. A contact is
      // built from the account data with the Self relationship.
      if (contact == null)
      {
        final MyAccount account = KappsApplication.getKappsServices().getAccount(
            !KappsApplication.getNotifier().get(this, KappsApplication.NotificationKind.AccountStats), KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID);
        KappsApplication.getNotifier().discard(this, KappsApplication.NotificationKind.AccountStats);
        contact = new AccountContact(account.accountId, account.nickName, account.status, account.description, account.avatarImageId, account.applicationsCount,
            account.sharedApplicationsCount, account.level, account.score, account.devices, Contact.Relationship.Self);
      }
      if (contact == null)
      {
        if (log.isWarnEnabled())
        {
          log.warn("Could not find the contact with id '" + applicationReview.accountId + "' who wrote the application review for the package name '"
              + applicationReview.packageName + "'");
        }
        throw new LifeCycle.BusinessObjectUnavailableException();
      }
    }
    catch (Values.CacheException exception)
    {
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }

    // Bundles the account entry, store data and installed version; the store data in it is what
    // the button handlers and analytics read.
    applicationAggregate = new AppActivity.ApplicationAggregate(myAccountApplication, marketApplication, installedVersionCode);
  }

  public void onSynchronizeDisplayObjects()
  {
    // The header reuses the timeline's event row, fed a RatedApplication with no author and no
    // rating, so only the application details show.
    final DetailsProvider.BusinessViewHolder<RatedApplication> businessViewHolder = new DetailsProvider.BusinessViewHolder<RatedApplication>(new TimelineActivity.EventWrapper(new RatedApplication()
    {

      public String getWho()
      {
        return "";
      }

      public float getRating()
      {
        return 0;
      }
    }, marketApplication, myAccountApplication, installedVersionCode));
    applicationView = businessViewHolder.setView(this, findViewById(R.id.header));
    businessViewHolder.updateView(this);
    // Takes the selector drawable of a list view in the layout, so the block highlights on press
    // like a list row.
    headerBlock.setBackgroundDrawable(this.dummyListViewHeader.getSelector());
    headerBlock.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        startActivity(businessViewHolder.getBusinessViewWrapper().computeIntent(ApplicationReviewActivity.this, view, DetailsProvider.ObjectEvent.Clicked));
      }
    });

    final DetailsProvider.BusinessViewHolder<AccountContact> contactViewHolder = new DetailsProvider.BusinessViewHolder<AccountContact>(new MyContactsActivity.AccountContactWrapper(contact));
    contactViewHolder.setView(this, findViewById(R.id.footer));
    contactViewHolder.updateView(this);
    footerBlock.setBackgroundDrawable(this.dummyListViewFooter.getSelector());
    // The footer accepts taps only when the contact wrapper reports it as enabled.
    footerBlock.setEnabled(contactViewHolder.getBusinessViewWrapper().isEnabled());
    footerBlock.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        startActivity(contactViewHolder.getBusinessViewWrapper().computeIntent(ApplicationReviewActivity.this, view, DetailsProvider.ObjectEvent.Clicked));
      }
    });

    // A null version code means the package is not installed, so only Install is shown; otherwise
    // only Run is.
    if (installedVersionCode == null)
    {
      install.setVisibility(View.VISIBLE);
      run.setVisibility(View.GONE);
    }
    else
    {
      install.setVisibility(View.GONE);
      run.setVisibility(View.VISIBLE);
    }

    footerView.setVisibility(View.VISIBLE);
  }

  public void onFulfillDisplayObjects()
  {
    // Adds the share icon to the title bar with this activity as its listener; onClick matches the
    // tap against action1.
    getAggregate().getAttributes().setShowAction1(R.drawable.ic_title_share_default, this);
    // The body holds the review's web page, built through the wrapper defined below.
    final DetailsProvider.BusinessViewHolder<ApplicationReview> businessViewHolder = new DetailsProvider.BusinessViewHolder<ApplicationReview>(new ApplicationReviewWrapper(applicationReview));
    businessViewHolder.setView(this, findViewById(R.id.body));
    businessViewHolder.updateView(this);

    install.setOnClickListener(this);
    run.setOnClickListener(this);
  }

  public void onClick(View view)
  {
    // Share is not implemented yet and only shows a toast.
    if (view == getAggregate().getAttributes().action1)
    {
      Toast.makeText(this, R.string.comingSoon, Toast.LENGTH_SHORT).show();
    }
    else if (view == install)
    {
      // Opens the store entry for the reviewed app, passing along the appOfTheX extra.
      MyAppsActivity.openVendingApplication(this, applicationAggregate.marketApplication.applicationId,
          applicationAggregate.marketApplication.applicationPackageName, appOfTheX, -1);
    }
    else if (view == this.run)
    {
      try
      {
        // Any exception from getting or starting the launch intent is caught and shown as an alert
        // titled with the app's name.
        startActivity(getPackageManager().getLaunchIntentForPackage(applicationAggregate.marketApplication.applicationPackageName));
      }
      catch (Exception exception)
      {
        if (log.isWarnEnabled())
        {
          log.warn("Cannot launch the application with the package name '" + applicationAggregate.marketApplication.applicationPackageName + "'", exception);
        }
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(applicationAggregate.marketApplication.applicationName)
            .setMessage(R.string.dialogMessage_launchKO).setPositiveButton(android.R.string.ok, null).setCancelable(true).show();
      }
    }
  }

  /**
   * Turns a review into the body view: a fixed row type, not clickable, with its own layout and an
   * ApplicationReviewAttributes holder.
   */
  private final static class ApplicationReviewWrapper
      extends DetailsProvider.BusinessViewWrapper<ApplicationReview>
  {

    public ApplicationReviewWrapper(ApplicationReview businessObject)
    {
      super(businessObject);
    }

    @Override
    public int getType(int position, ApplicationReview businessObject)
    {
      return 1;
    }

    @Override
    public boolean isEnabled(ApplicationReview businessObject)
    {
      // The body is never clickable as a row; taps are handled by the web view's touch listener
      // instead.
      return false;
    }

    @Override
    protected View createNewView(Activity activity, ApplicationReview businessObject)
    {
      return LayoutInflater.from(activity).inflate(R.layout.application_review_application_review, null);
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, ApplicationReview businessObject)
    {
      return new ApplicationReviewAttributes(view);
    }

    @Override
    protected void updateView(Activity activity, Object viewAttributes, View view, ApplicationReview businessObject, int position)
    {
      ((ApplicationReviewAttributes) viewAttributes).update(businessObject);
    }

  }

  /**
   * Holds the body's web views and translates web view events into broadcasts. The page load hides
   * the loading block, and single taps toggle header and footer in the activity.
   */
  private static final class ApplicationReviewAttributes
      implements View.OnTouchListener
  {

    /**
     * Action the activity's broadcast listener filters on to toggle header and footer.
     */
    private static final String ON_TAP_ACTION = "onTapAction";

    private final WebView webView;

    private GestureDetector gestureDetector;

    /**
     * The encoded review URL. The page callbacks compare against it so that only this page's load,
     * not other navigation, sends the load broadcasts.
     */
    private String urlToLoad;

    public ApplicationReviewAttributes(final View view)
    {
      final View loadingBlock = view.findViewById(R.id.loadingBlock);
      final WebView loading = (WebView) view.findViewById(R.id.loading);

      webView = (WebView) view.findViewById(R.id.webView);
      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setSupportMultipleWindows(false);
      webView.getSettings().setBuiltInZoomControls(false);
      webView.getSettings().setSupportZoom(false);

      // The loading page is a raw resource shown in a separate web view. Its base URL points to
      // the app's assets, so relative references in it resolve there.
      final InputStream inputStream = view.getResources().openRawResource(R.raw.application_review_loading);
      try
      {
        final String content = WebServiceCaller.getString(inputStream);
        loading.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "utf-8", null);
      }
      catch (IOException exception)
      {
        if (log.isErrorEnabled())
        {
          log.error("Cannot load the loading content for an application review", exception);
        }
      }

      webView.setWebViewClient(new WebViewClient()
      {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
          // Signals that loading started for this activity; the finishing broadcast adds
          // loading=false.
          if (url.equals(urlToLoad))
          {
            webView.getContext().sendBroadcast(
                new Intent(AppPublics.UI_LOAD_ACTION).putExtra("activity", ApplicationReviewActivity.class.getName()));
          }
          super.onPageStarted(view, url, favicon);
        }

        public void onPageFinished(WebView view, String url)
        {
          if (url.equals(urlToLoad))
          {
            webView.getContext().sendBroadcast(
                new Intent(AppPublics.UI_LOAD_ACTION).putExtra("activity", ApplicationReviewActivity.class.getName()).putExtra(
                    "loading", false));
            // Once the review page has loaded, the loading placeholder is removed.
            loadingBlock.setVisibility(View.GONE);
            // Sent when the page loads, this tap action flips the toggle from shown to hidden, so
            // header and footer slide away once the review is readable.
            webView.getContext().sendBroadcast(new Intent(ON_TAP_ACTION));
          }
          super.onPageFinished(view, url);
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
          // Returning false keeps every link navigation inside this web view.
          return false;
        }
      });

      gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener()
      {
        public boolean onSingleTapUp(MotionEvent event)
        {
          // Returning false leaves the tap unconsumed by the detector; the broadcast alone
          // triggers the toggle.
          view.getContext().sendBroadcast(new Intent(ON_TAP_ACTION));
          return false;
        }
      });
    }

    public void update(ApplicationReview businessObject)
    {
      final Map<String, String> urlParameters = new HashMap<String, String>();

      // Encodes the review URL as UTF-8 with an empty parameter map, and stores it before loading
      // so the page callbacks can match it.
      urlToLoad = WebServiceCaller.encodeUri(businessObject.url, null, urlParameters, "UTF-8");
      webView.loadUrl(urlToLoad);
      // The touch listener is attached only once a page is being loaded, so taps before the first
      // update are not seen.
      webView.setOnTouchListener(this);
    }

    public boolean onTouch(View view, MotionEvent event)
    {
      // Returning false after feeding the detector lets the web view still handle the same touch
      // for scrolling and links.
      gestureDetector.onTouchEvent(event);
      return false;
    }

  }

}
