/*
 * Builds the home screen in phases: onRetrieveDisplayObjects inflates the layout and wires the
 * buttons, then onRetrieveBusinessObjects loads the account, installed applications, timeline
 * reviews, apps of the X and account applications in parallel and filters them against the market
 * entries gathered in marketApplications. onFulfillDisplayObjects wraps that data in view holders.
 * onSynchronizeDisplayObjects pushes the latest lists into those holders, shows either the
 * apps-of-the-X banner or the review banner, and refreshes the footer. The fromCache flag, cleared
 * by a title-bar refresh and restored after each retrieval, decides whether the services read
 * cached or remote data.
 */
package com.talvovel.kapps;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brivotix.androidmarket.bo.ApplicationResult;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.framework.Commands;
import com.talvovel.droid4me.framework.DetailsProvider;
import com.talvovel.droid4me.menu.StaticMenuCommand;
import com.talvovel.kapps.bo.AccountApplication;
import com.talvovel.kapps.bo.AppOfTheX;
import com.talvovel.kapps.bo.ApplicationReview;
import com.talvovel.kapps.bo.Contact;
import com.talvovel.kapps.bo.MyAccount;
import com.talvovel.kapps.service.RetrieveContentService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import ws.ApplicationInstallationService;

public final class HomeActivity
    extends KappsActivity
    implements TitleBar.TitleBarShowSearchFeature, TitleBar.TitleBarShowMyAccountFeature, TitleBar.TitleBarRefreshFeature, TitleBar.TitleBarHelpFeature, View.OnClickListener
{

  /**
   * Set by the first retrieval task; its applicationsCount and sharedApplicationsCount feed the
   * footer subtitle, so synchronizeFooter needs it non-null.
   */
  private MyAccount myAccount;

  /**
   * Filled with getInstalledApplications(true); a null result makes the first task fail. Only its
   * size is used, in the footer subtitle.
   */
  private Map<String, Integer> installedApplications;

  /**
   * Keeps only the timeline reviews whose package has an entry in marketApplications; an empty
   * list leaves the review banner invisible.
   */
  private List<ApplicationReview> timelineReviews;

  /**
   * Two parallel tasks putAll into this map; Hashtable methods are synchronized, so each putAll
   * runs as a whole. The map is never cleared, so entries from earlier retrievals remain.
   */
  private final Map<String, ApplicationResult> marketApplications = new Hashtable<String, ApplicationResult>();

  /**
   * Rebuilt on each onFulfillDisplayObjects; the AtomicReference lets onSynchronizeDisplayObjects
   * swap the lists inside without replacing the holder.
   */
  private DetailsProvider.BusinessViewHolder<AtomicReference<AppOfTheXBanner.AppsOfTheXData>> appsOfTheXViewHolder;

  private DetailsProvider.BusinessViewHolder<ApplicationReviewsBanner.ApplicationReviewAndMarket> applicationReviewsViewHolder;

  /**
   * After filtering, begins at the first entry whose ratings could be read; a non-empty list makes
   * the apps-of-the-X banner win over the timeline reviews.
   */
  private List<AppOfTheX> appsOfTheX;

  private TextView footerTitle;

  private TextView footerSubTitle;

  /**
   * True unless a title-bar refresh cleared it; onRetrieveBusinessObjects sets it back to true
   * once it completes, so only the retrieval right after a refresh reads remotely.
   */
  private boolean fromCache = true;

  private ImageButton timeline;

  private ImageButton shareMyApps;

  private ImageButton myContacts;

  private ImageButton tryApps;

  private ImageButton addContacts;

  private View sendFeedbackView;

  private Button sendFeedback;

  @Override
  public void onRetrieveDisplayObjects()
  {
    // Must run before the business-object retrieval, because the first task posts
    // synchronizeFooter, which writes into the footer views found here.
    setContentView(LayoutInflater.from(this).inflate(R.layout.home, null));

    getAggregate().getAttributes().setShowHome(R.drawable.ic_title_logo, this);

    timeline = (ImageButton) findViewById(R.id.timeline);
    shareMyApps = (ImageButton) findViewById(R.id.shareMyApps);
    myContacts = (ImageButton) findViewById(R.id.myContacts);
    tryApps = (ImageButton) findViewById(R.id.tryApps);
    addContacts = (ImageButton) findViewById(R.id.addContacts);

    timeline.setOnClickListener(this);
    shareMyApps.setOnClickListener(this);
    myContacts.setOnClickListener(this);
    tryApps.setOnClickListener(this);
    addContacts.setOnClickListener(this);

    footerTitle = (TextView) findViewById(R.id.footerTitle);
    footerTitle.setOnClickListener(this);
    footerSubTitle = (TextView) findViewById(R.id.footerSubTitle);
    footerSubTitle.setOnClickListener(this);

    sendFeedbackView = getLayoutInflater().inflate(R.layout.two_button_footer, null);
    sendFeedbackView.setVisibility(View.GONE);
    // Only the right-hand button of the two-button footer is used; the left one stays hidden.
    sendFeedbackView.findViewById(R.id.button1).setVisibility(View.GONE);
    // To set-up the second button on the right
    sendFeedback = (Button) sendFeedbackView.findViewById(R.id.button2);
    sendFeedback.setText(R.string.Home_sendFeedback);
    final Drawable drawable = getResources().getDrawable(R.drawable.ic_btn_send_feedback);
    // setCompoundDrawables draws with the drawable's own bounds, so they are set to its intrinsic
    // size first; unset bounds would draw it at zero size.
    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    sendFeedback.setCompoundDrawables(drawable, null, null, null);
    sendFeedback.setOnClickListener(this);
    // Laid over the activity content, full width, as tall as its content, pinned to the bottom by
    // Gravity.BOTTOM.
    addContentView(sendFeedbackView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    // Four independent tasks; each writes its own field, and the two that query the market merge
    // their results into marketApplications.
    final List<Callable<Void>> callables = new ArrayList<Callable<Void>>();
    callables.add(new Callable<Void>()
      {

        public Void call()
            throws Exception
        {
          // Every task reads the same fromCache, so one refresh switches all four retrievals to
          // remote data together.
          myAccount = KappsApplication.getKappsServices().getAccount(fromCache, KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID);
          // We have to retrieve the installed applications, in order to synchronize properly the footer
          installedApplications = ApplicationInstallationService.getInstance().getInstalledApplications(true);
          if (installedApplications == null)
          {
            throw new LifeCycle.BusinessObjectUnavailableException("Could not retrieve the installed applications");
          }
          // The footer is refreshed as soon as its two inputs exist, without waiting for the other
          // tasks, and on the UI thread because it touches views.
          runOnUiThread(new Runnable()
            {

              public void run()
              {
                synchronizeFooter();
              }
            });
          return null;
        }

      });
    callables.add(new Callable<Void>()
      {

        public Void call()
            throws Exception
        {
          // Copied into a new list because entries are removed from it below.
          timelineReviews = new ArrayList<ApplicationReview>(KappsApplication.getKappsServices().getAccountTimeline(fromCache, KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID).applicationReviews);
          // A set, so a package reviewed several times is queried only once.
          final Set<String> packageNames = new HashSet<String>();
          for (ApplicationReview applicationReview : timelineReviews)
          {
            packageNames.add(applicationReview.packageName);
          }
          marketApplications.putAll(RetrieveContentService.retrieveAndroidMarketApplications(packageNames));

          // We ensure that we will still be able to recover the application from the Android Market
          for (Iterator<ApplicationReview> iterator = timelineReviews.iterator(); iterator.hasNext(); )
          {
            final ApplicationReview applicationReview = iterator.next();
            // Example: reviews for packages A, B, A where only A was found in the market leave the
            // two A reviews.
            if (marketApplications.containsKey(applicationReview.packageName) == false)
            {
              iterator.remove();
            }
          }
          return null;
        }
      });
    callables.add(new Callable<Void>()
      {

        public Void call()
            throws Exception
        {
          // Copied so the filtering after invokeAll can remove entries.
          appsOfTheX = new ArrayList<AppOfTheX>(KappsApplication.getKappsServices().getAppsOfTheX(fromCache, KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID));
          final Set<String> packageNames = new HashSet<String>();
          for (AppOfTheX appOfTheX : appsOfTheX)
          {
            packageNames.add(appOfTheX.packageName);
          }
          marketApplications.putAll(RetrieveContentService.retrieveAndroidMarketApplications(packageNames));
          return null;
        }

      });
    // The anonymous task can only capture final locals, so it hands its result back through this
    // reference.
    final AtomicReference<List<AccountApplication>> accountApplications = new AtomicReference<List<AccountApplication>>();
    callables.add(new Callable<Void>()
      {

        public Void call()
            throws Exception
        {
          // We have to see for which application the account has already given a rating
          accountApplications.set(KappsApplication.getKappsServices().getAccountApplications(fromCache, KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID));
          return null;
        }
      });
    try
    {
      // A task that failed leaves its object null, or as the previous retrieval left it
      for (Future<Void> future : AppPublics.LOW_PRIORITY_THREAD_POOL.invokeAll(callables))
      {
        // invokeAll has already waited for every task; get() rethrows a failed task's exception
        // wrapped in ExecutionException, so the first failure in list order decides what is thrown
        // below.
        future.get();
      }
      if (myAccount == null || appsOfTheX == null || timelineReviews == null)
      {
        throw new LifeCycle.BusinessObjectUnavailableException("Could not retrieve properly the account or the apps of the X, or the timeline application reviews");
      }
    }
    catch (InterruptedException exception)
    {
      if (log.isErrorEnabled())
      {
        log.error("An unexpected error has occurred during the parallel retrieval of the business objects", exception);
      }
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }
    catch (ExecutionException exception)
    {
      // The task's own exception, such as the one raised for missing installed applications,
      // becomes the cause.
      throw new LifeCycle.BusinessObjectUnavailableException(exception.getCause());
    }

    // We ensure that we will be able to retrieve a rating for the high-lighted applications
    for (Iterator<AppOfTheX> iterator = appsOfTheX.iterator(); iterator.hasNext(); )
    {
      // Entries missing from the market or already rated by the account are dropped until one
      // whose ratings can be read. Example: A missing, B rated, C readable leaves [C, ...], with
      // entries after C kept unchecked.
      final AppOfTheX appOfTheX = iterator.next();
      // We ensure that we will still be able to recover the application from the Android Market
      if (marketApplications.containsKey(appOfTheX.packageName) == false)
      {
        iterator.remove();
        continue;
      }
      boolean discarded = false;
      // Holds the fourth task's result, complete by now because invokeAll returned.
      for (AccountApplication accountApplication : accountApplications.get())
      {
        if (accountApplication.packageName.equals(appOfTheX.packageName) == true && accountApplication.isRated() == true)
        {
          iterator.remove();
          discarded = true;
          break;
        }
      }
      if (discarded == true)
      {
        continue;
      }

      // Ratings are read remotely when a refresh cleared fromCache or the notifier holds a ratings
      // flag; the flag is discarded only after a successful read, so a failing entry leaves it for
      // the next one.
      try
      {
        // We check if we can be possibly notified of any error
        KappsApplication.getKappsServices().getApplicationRatingsAndReviews(fromCache && KappsApplication.getNotifier().get(this, KappsApplication.NotificationKind.ApplicationRatingsAndReviews) == false, KappsApplication.ACCOUNT_ID,
            KappsApplication.FRONT_ID, appOfTheX.packageName);
        // We have to reset the flag, in order to make sure we will recover the newest data
        KappsApplication.getNotifier().discard(this, KappsApplication.NotificationKind.ApplicationRatingsAndReviews);
        // We can stop here
        break;
      }
      catch (Values.CacheException exception)
      {
        // We will try with the following application
        iterator.remove();
      }
    }

    // The next time we will retrieve the business objects, we rely on the cached data again
    fromCache = true;
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    // The review holder is built only once, whereas the apps-of-the-X holder below is rebuilt on
    // every fulfil pass.
    fufillApplicationReviews();

    appsOfTheXViewHolder = new DetailsProvider.BusinessViewHolder<AtomicReference<AppOfTheXBanner.AppsOfTheXData>>(new AppOfTheXBanner.AppsOfTheXWrapper(new AtomicReference<AppOfTheXBanner.AppsOfTheXData>(new AppOfTheXBanner.AppsOfTheXData(appsOfTheX, marketApplications)),
        getHandler()));
    appsOfTheXViewHolder.setView(this, findViewById(R.id.appsOfTheX));
  }

  @Override
  public void onSynchronizeDisplayObjects()
  {
    // The holders keep the list objects they were built with, while each retrieval assigns new
    // lists to the fields, so the current ones are pushed in here.
    appsOfTheXViewHolder.getBusinessViewWrapper().getBusinessObject().get().appsOfTheX = appsOfTheX;
    appsOfTheXViewHolder.getBusinessViewWrapper().getBusinessObject().get().marketApplications = marketApplications;
    applicationReviewsViewHolder.getBusinessViewWrapper().getBusinessObject().applicationReviews = timelineReviews;
    applicationReviewsViewHolder.getBusinessViewWrapper().getBusinessObject().marketApplications = marketApplications;

    // With at least one app of the X, its banner is shown and the reviews hidden; otherwise the
    // reviews take its place.
    if (appsOfTheX.size() >= 1)
    {
      appsOfTheXViewHolder.getView().setVisibility(View.VISIBLE);
      applicationReviewsViewHolder.getView().setVisibility(View.GONE);
      appsOfTheXViewHolder.updateView(this);
    }
    else
    {
      synchronizeApplicationReviews();
    }
    // Runs on every synchronization, so a refresh updates the counts even though the first task
    // already posted this once.
    synchronizeFooter();
  }

  @Override
  public List<StaticMenuCommand> getMenuCommands()
  {
    // Delegates to the static builder, which other activities can call with themselves.
    return getMenuCommands(this);
  }

  private void fufillApplicationReviews()
  {
    // The holder is created lazily, once, and later passes reuse it.
    if (applicationReviewsViewHolder == null)
    {
      applicationReviewsViewHolder = new DetailsProvider.BusinessViewHolder<ApplicationReviewsBanner.ApplicationReviewAndMarket>(new ApplicationReviewsBanner.ApplicationReviewsWrapper(new ApplicationReviewsBanner.ApplicationReviewAndMarket(timelineReviews, marketApplications),
          getHandler()));
      applicationReviewsViewHolder.setView(this, findViewById(R.id.timelineApplicationReviews));
    }
  }

  /**
   * The title shows the account nickname unless the status is Anonymous, and the device model
   * otherwise. The subtitle needs installedApplications and myAccount non-null, which the first
   * task ensures before posting this.
   */
  private void synchronizeFooter()
  {
    final StringBuilder sb = new StringBuilder();
    if (KappsApplication.ACCOUNT_STATUS != Contact.Status.Anonymous)
    {
      sb.append(KappsApplication.ACCOUNT_NICKNAME);
    }
    else
    {
      sb.append(Build.MODEL);
    }
    footerTitle.setText(sb.toString());
    footerSubTitle.setText(getString(R.string.Home_applications, installedApplications.size(), myAccount.applicationsCount, myAccount.sharedApplicationsCount));
    // We need to set the footer subtitle as selected, because we want the marquee effect to take place :-) 
    footerSubTitle.setSelected(true);
  }

  private void synchronizeApplicationReviews()
  {
    if (appsOfTheXViewHolder != null)
    {
      appsOfTheXViewHolder.getView().setVisibility(View.GONE);
    }
    // The visibility before it is forced to VISIBLE is kept, so the slide-in only plays when the
    // banner was hidden.
    final int visibility = applicationReviewsViewHolder.getView().getVisibility();
    applicationReviewsViewHolder.getView().setVisibility(View.VISIBLE);
    if (timelineReviews.size() >= 1)
    {
      // Skips updateView while getOnSynchronizeDisplayObjectsCount is zero, since the holder was
      // just built from these same reviews.
      if (getOnSynchronizeDisplayObjectsCount() >= 1)
      {
        applicationReviewsViewHolder.updateView(this);
      }
      if (visibility != View.VISIBLE)
      {
        animationApplicationReviews();
      }
    }
    else
    {
      // INVISIBLE keeps the banner's space in the layout, unlike GONE.
      applicationReviewsViewHolder.getView().setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Each command gets a label, two shortcut characters, an icon and an action bound to the given
   * activity rather than to this class.
   */
  static List<StaticMenuCommand> getMenuCommands(final Activity activity)
  {
    final List<StaticMenuCommand> commands = new ArrayList<StaticMenuCommand>();
    commands.add(new StaticMenuCommand(R.string.Home_menu_feedback, '1', 'f', android.R.drawable.ic_menu_send, new Commands.StaticEnabledExecutable()
      {

        public void run()
        {
          TimelineActivity.onSendFeedback(activity);
        }
      }));
    commands.add(new StaticMenuCommand(R.string.Home_menu_settings, '4', 's', android.R.drawable.ic_menu_preferences, new Commands.StaticEnabledExecutable()
      {

        public void run()
        {
          activity.startActivity(new Intent(activity, SettingsActivity.class));
        }
      }));
    commands.add(new StaticMenuCommand(R.string.Home_menu_help, '5', 'h', android.R.drawable.ic_menu_help, new Commands.StaticEnabledExecutable()
      {

        public void run()
        {
          // Help opens in WelcomeOnly mode.
          activity.startActivity(new Intent(activity, HelpActivity.class).putExtra("mode", BasisSetupActivity.Mode.WelcomeOnly));
        }
      }));
    commands.add(new StaticMenuCommand(R.string.Home_menu_about, '6', 'a', android.R.drawable.ic_menu_info_details, new Commands.StaticEnabledExecutable()
      {

        public void run()
        {
          activity.startActivity(new Intent(activity, AboutActivity.class));
        }
      }));
    return commands;
  }

  public void onTitleBarRefresh()
  {
    // We force the method to retrieve data remotely
    fromCache = false;
    // fromCache must be cleared before the refresh starts, since every retrieval task reads it.
    refreshBusinessObjectsAndDisplay(true);
  }

  public int getHelpResoureId()
  {
    return R.raw.home_help;
  }

  /**
   * Dispatches by comparing the clicked view's identity against the stored fields.
   */
  public void onClick(View view)
  {
    // The title-bar home view, wired to this listener by setShowHome in onRetrieveDisplayObjects.
    if (view == getAggregate().getAttributes().home)
    {
      startActivity(new Intent(this, BlogActivity.class));
    }
    else if (view == timeline)
    {
      startActivity(new Intent(this, TimelineActivity.class));
    }
    else if (view == shareMyApps)
    {
      startActivity(new Intent(this, ShareMyAppsActivity.class));
    }
    else if (view == myContacts)
    {
      startActivity(new Intent(this, MyContactsActivity.class));
    }
    else if (view == tryApps)
    {
      // Passes shareByDefault false and justFinish true to the target activity.
      startActivity(new Intent(this, TryAppsActivity.class).putExtra("shareByDefault", false).putExtra(
          "justFinish", true));      
    }
    else if (view == addContacts)
    {
      startActivity(new Intent(this, SendInvitationActivity.class));
    }
    else if (view == sendFeedback)
    {
      TimelineActivity.onSendFeedback(this);
    }
    else if (view == footerTitle)
    {
      // We launch the "Manage Applications" activity
      startActivity(new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName("com.android.settings", "com.android.settings.ManageApplications")));
    }
    else if (view == footerSubTitle)
    {
      // We launch Slapps
      try
      {
        // The target package may not be installed; any exception, such as
        // ActivityNotFoundException, is only logged and the click is otherwise ignored.
        startActivity(new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName("com.talvovel.slapps", "com.talvovel.slapps.SlappsGroupActivity")));        
      }
      catch (Exception exception)
      {
        if (log.isWarnEnabled())
        {
          log.warn("Cannot start the 'Slapps' application", exception);
        }
      }
    }
  }

  private void animationApplicationReviews()
  {
    // The view is made visible before the slide-in starts, and visible again once it ends.
    applicationReviewsViewHolder.getView().setVisibility(View.VISIBLE);
    final Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
    animation.setAnimationListener(new Animation.AnimationListener()
      {

        public void onAnimationStart(Animation animation)
        {
        }

        public void onAnimationRepeat(Animation animation)
        {
        }

        public void onAnimationEnd(Animation animation)
        {
          applicationReviewsViewHolder.getView().setVisibility(View.VISIBLE);
        }
      });
    applicationReviewsViewHolder.getView().startAnimation(animation);
  }

}
