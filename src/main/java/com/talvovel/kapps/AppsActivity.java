/*
 * Builds and drives a list screen of one account's applications, each row pairing the account's
 * record with the Android Market details and the locally installed version code.
 * retrieveBusinessObjectsList fetches the account applications, contact and installed packages,
 * looks up market details, sorts with this class's own compare, and hands the results to
 * computeWrappersCommon. That method interleaves section headers with AppAggregateWrapper rows,
 * applying the current FilterSort and filling the section tables read by AppsAdapter for fast
 * scrolling. Row check boxes broadcast selection changes that come back through
 * getBroadcastListener into the MultiSelectionHandler, which slides a two-button footer in or out
 * for sharing or installing. Icons load through ApplicationIconInstructions, which serves cached
 * bytes or queues the request on the shared IconBatcher thread, which asks the market service for
 * up to 20 icons at once.
 */
package com.talvovel.kapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.brivotix.androidmarket.AndroidMarketService;
import com.brivotix.androidmarket.AndroidMarketWiredService.ResourceType;
import com.brivotix.androidmarket.bo.ApplicationResult;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.AppPublics.MultiSelectionHandler;
import com.talvovel.droid4me.app.Smarted;
import com.talvovel.droid4me.bo.Business;
import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.download.AdvancedBitmapDownloader;
import com.talvovel.droid4me.download.BasisBitmapDownloader;
import com.talvovel.droid4me.framework.Commands;
import com.talvovel.droid4me.framework.DetailsProvider;
import com.talvovel.droid4me.framework.DetailsProvider.BusinessViewWrapper;
import com.talvovel.droid4me.framework.DetailsProvider.ObjectEvent;
import com.talvovel.droid4me.menu.MenuCommand;
import com.talvovel.droid4me.ui.WrappedListView;
import com.talvovel.droid4me.ws.WebServiceCaller;
import com.talvovel.kapps.KappsApplication.FilterSortState;
import com.talvovel.kapps.KappsApplication.NotificationKind;
import com.talvovel.kapps.KappsApplication.Notifier;
import com.talvovel.kapps.bo.AccountApplication;
import com.talvovel.kapps.bo.AppAggregate;
import com.talvovel.kapps.bo.AppOfTheX;
import com.talvovel.kapps.bo.Contact;
import com.talvovel.kapps.service.RetrieveContentService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ws.ApplicationInstallationService;
import ws.RatingApplicationService;

/**
 * Allows to display a list of applications.
 * 
 * @see #retrieveBusinessObjectsList()
 * @see #getAccountApplications()
 */
public class AppsActivity
    extends KappsListActivity
    implements
    AppPublics.BroadcastListenerProvider,
    MultiSelectionHandler.OnMultiSelectionChanged<AppAggregate>,
    View.OnClickListener,
    Comparator<AccountApplication>
{

  /**
   * Wraps one AppAggregate as a list row: supplies its name for text filtering, builds and
   * refreshes its view, reacts to clicks and swipes, and builds its context menu commands.
   */
  protected static class AppAggregateWrapper
      extends BusinessViewWrapper<AppAggregate>
  {

    /**
     * Selection state lives on the wrapper, not the view, so it survives row recycling;
     * AppAggregateAttributes.onClick flips it and updateView redraws the check from it.
     */
    protected boolean selected;

    /**
     * Only gates the forget menu command; the one-argument constructor passes false, so rows built
     * by computeApplicationWrapper never offer forget.
     */
    private final boolean canForget;

    public AppAggregateWrapper(AppAggregate businessObject)
    {
      // Delegates with forget disabled.
      this(businessObject, false);
    }

    public AppAggregateWrapper(AppAggregate businessObject, boolean canForget)
    {
      super(businessObject);
      this.canForget = canForget;
    }

    /**
     * Every application row reports view type 0; AccountHeaderWrapper reports 2, and
     * getViewTypeCount declares 3 types in all.
     */
    @Override
    public final int getType(int position, AppAggregate businessObject)
    {
      return 0;
    }

    @Override
    public String getName(AppAggregate businessObject)
    {
      return businessObject.marketApplication.applicationName;
    }

    /**
     * Matches when some substring of the name, exactly as long as the filter, compares equal at
     * primary strength, which ignores case and accents. For the name "Café Maps" and the filter
     * "cafe", the window at index 0 is "Café", which equals "cafe" at that strength, so the row
     * matches. A name shorter than the filter never matches.
     */
    @Override
    public boolean containsText(AppAggregate businessObject, String filterableText)
    {
      // A new collator is built per call, taking the default locale's rules each time.
      final Collator collator = Collator.getInstance();
      collator.setStrength(Collator.PRIMARY);
      final String applicationName = businessObject.marketApplication.applicationName;
      if (applicationName.length() >= filterableText.length())
      {
        // Since the enclosing test guarantees the name is at least as long, this always equals the
        // filter length.
        final int  maximumComparison = Math.min(applicationName.length(), filterableText.length());
        // The last start index is name length minus filter length, so the window never runs past
        // the end; for 9 and 4 characters the windows start at 0 through 5.
        for (int index = 0; index <= applicationName.length()
            - filterableText.length(); ++index)
        {
          final String fragmentToCompare = applicationName.substring(index, index + maximumComparison);
          if (collator.compare(fragmentToCompare, filterableText) == 0)
          {
            return true;
          }
        }
      }
      return false;
    }

    @Override
    protected View createNewView(Activity activity, AppAggregate businessObject)
    {
      // Inflated with no parent; the list attaches it later.
      return LayoutInflater.from(activity).inflate(R.layout.my_apps_aggregate, null);
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, AppAggregate businessObject)
    {
      // Built once per new view and reused when the framework recycles that view for another row.
      return new AppAggregateAttributes(activity, view);
    }

    /**
     * The activity must implement Smarted to supply the handler; passing this wrapper lets the
     * check view's tag point back at it.
     */
    @Override
    protected void updateView(Activity activity, Object viewAttributes, View view, AppAggregate businessObject,
        int position)
    {
      ((AppAggregateAttributes) viewAttributes).update(((Smarted) activity).getHandler(), this, businessObject,
          selected);
    }

    /**
     * Starts AppActivity directly on a click, passing the package name, and returns null, so the
     * caller gets no intent to start itself.
     */
    @Override
    public Intent computeIntent(Activity activity, Object viewAttributes, View view, AppAggregate businessObject,
        ObjectEvent event)
    {
      if (event == ObjectEvent.Clicked)
      {
        activity.startActivity(new Intent(activity, AppActivity.class).putExtra("packageName",
            businessObject.marketApplication.applicationPackageName));
      }
      return null;
    }

    /**
     * Swipes are ignored inside ShareAppsActivity; elsewhere both swipe directions report the
     * event consumed, even when nothing is launched.
     */
    @Override
    public boolean onObjectEvent(Activity activity, Object viewAttributes, View view, AppAggregate businessObject,
        ObjectEvent event)
    {
      boolean eventConsumed = false;
      if (activity instanceof ShareAppsActivity == false)
      {
        if (event == ObjectEvent.WipedLeftToRight)
        {
          // Launch only when installed and at least as new as the market version; not installed or
          // outdated goes to the market page instead.
          if ((businessObject.versionCode != null) && (businessObject.versionCode >= businessObject.marketApplication.applicationVersionCode))
          {
            if (businessObject.versionCode != null)
            {
              // Any failure to get or start the launch intent is logged and shown as a dialog
              // instead of propagating.
              try
              {
                activity.startActivity(activity.getPackageManager().getLaunchIntentForPackage(businessObject.marketApplication.applicationPackageName));
              }
              catch (Exception exception)
              {
                if (log.isWarnEnabled())
                {
                  log.warn("Cannot launch the application with the package name '" + businessObject.marketApplication.applicationPackageName + "'", exception);
                }
                new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(businessObject.marketApplication.applicationName).setMessage(
                    R.string.dialogMessage_launchKO).setPositiveButton(android.R.string.ok, null).setCancelable(true).show();
              }
            }
          }
          else
          {
            // Request code 0 is the code AppsActivity.onActivityResult treats as an install round
            // trip, clearing the selection and reloading when the host is an AppsActivity.
            openVendingApplication(activity, businessObject.marketApplication.applicationId, businessObject.marketApplication.applicationPackageName, null,
                0);
          }
          eventConsumed = true;
        }
        else if (event == ObjectEvent.WipedRightToLeft)
        {
          // Uninstall is only requested for an installed package; the system delete screen handles
          // the confirmation.
          if (businessObject.versionCode != null)
          {
            activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + businessObject.marketApplication.applicationPackageName)));
          }
          eventConsumed = true;
        }
      }
      return eventConsumed;
    }

    @Override
    public List<MenuCommand<AppAggregate>> getMenuCommands(Activity activity, AppAggregate businessObject)
    {
      // Five commands are always returned; each isEnabled decides per row whether it can be used.
      final List<MenuCommand<AppAggregate>> commands = new ArrayList<MenuCommand<AppAggregate>>();

      commands.add(new MenuCommand<AppAggregate>(R.string.App_runApplication, '1', 'r', android.R.drawable.ic_menu_call, new Commands.Executable<AppAggregate>()
      {
        @Override
        public void run(AppAggregate businessObject)
        {
          try
          {
            // Launches using the account record's package name, while the swipe path uses the
            // market record's.
            activity.startActivity(activity.getPackageManager().getLaunchIntentForPackage(businessObject.accountApplication.packageName));
          }
          catch (Exception exception)
          {
            if (log.isWarnEnabled())
            {
              log.warn("Cannot launch the application with the package name '" + businessObject.accountApplication.packageName + "'", exception);
            }
            new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(businessObject.marketApplication.applicationName).setMessage(
                R.string.dialogMessage_launchKO).setPositiveButton(android.R.string.ok, null).setCancelable(true).show();
          }
        }

        @Override
        public boolean isEnabled(AppAggregate businessObject)
        {
          // Running is offered only when some version is installed.
          return businessObject.versionCode != null;
        }
      }));
      commands.add(new MenuCommand<AppAggregate>(R.string.install, '3', 'u', android.R.drawable.ic_menu_save, new Commands.Executable<AppAggregate>()
      {

        @Override
        public void run(AppAggregate businessObject)
        {
          // A negative request code makes startActivityForResult behave like startActivity, so no
          // result comes back for this launch.
          openVendingApplication(activity, businessObject.marketApplication.applicationId, businessObject.marketApplication.applicationPackageName, null, -1);
        }

        @Override
        public boolean isEnabled(AppAggregate businessObject)
        {
          // Install is offered only when nothing is installed; updates go through the market
          // command.
          return businessObject.versionCode == null;
        }
      }));
      commands.add(new MenuCommand<AppAggregate>(R.string.App_menu_uninstall, '4', 'u', android.R.drawable.ic_menu_delete, new Commands.Executable<AppAggregate>()
      {
        @Override
        public void run(AppAggregate businessObject)
        {
          activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + businessObject.marketApplication.applicationPackageName)));
        }

        @Override
        public boolean isEnabled(AppAggregate businessObject)
        {
          return businessObject.versionCode != null;
        }
      }));
      commands.add(new MenuCommand<AppAggregate>(R.string.App_market, '5', 'm', android.R.drawable.ic_menu_more, new Commands.EnabledExecutable<AppAggregate>()
      {
        @Override
        public void run(AppAggregate businessObject)
        {
          // Opens the market page with no result expected, whatever the install state.
          openVendingApplication(activity, businessObject.marketApplication.applicationId, businessObject.marketApplication.applicationPackageName, null, -1);
        }
      }));
      commands.add(new MenuCommand<AppAggregate>(R.string.App_forget, '6', 'm', android.R.drawable.ic_menu_delete, new Commands.Executable<AppAggregate>()
      {
        @Override
        public void run(AppAggregate businessObject)
        {
          // The toast appears at once, before the service call finishes or fails.
          Toast.makeText(activity, R.string.App_toast_forget, Toast.LENGTH_SHORT).show();

          // Declares one rating entry for this package together with a status map marking the same
          // package as "discard".
          final List<RatingApplicationService.ApplicationRating> ratings = new ArrayList<RatingApplicationService.ApplicationRating>();
          ratings.add(new RatingApplicationService.ApplicationRating(businessObject.marketApplication.applicationPackageName));
          final Map<String, String> statuses = new HashMap<String, String>();
          statuses.put(businessObject.marketApplication.applicationPackageName, "discard");
          // The web call runs on the low priority pool to keep it off the UI thread.
          AppPublics.LOW_PRIORITY_THREAD_POOL.execute(activity, new Runnable()
          {
            @Override
            public void run()
            {
              try
              {
                KappsApplication.getKappsServices().declareAccountApplications(KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID, ratings, false, false, statuses);
                // Runs only after a successful declaration, so on failure listeners get no
                // AccountApplications notification.
                KappsApplication.getNotifier().rememberAndBroadcast(activity, NotificationKind.AccountApplications);
              }
              catch (WebServiceCaller.CallException exception)
              {
                // Handed to the exception handler, which tells that the forget failed
                throw new RuntimeException(exception);
              }
            }
          });
        }

        @Override
        public boolean isEnabled(AppAggregate businessObject)
        {
          // Forget is offered only when the wrapper allows it, nothing is installed, and the
          // account has not rated the application.
          return canForget && (businessObject.versionCode == null) && (businessObject.accountApplication.isRated() == false);
        }
      }));

      return commands;
    }

    /**
     * Gives an empty label inside ShareAppsActivity; otherwise "installed" or "update available"
     * for installed packages by comparing version codes, and the price string when not installed.
     */
    protected final String computeInstalledText(Activity activity)
    {
      return (activity instanceof ShareAppsActivity ? "" : (getBusinessObject().versionCode != null ? activity.getString((getBusinessObject().versionCode >= getBusinessObject().marketApplication.applicationVersionCode
          ? R.string.installed
          : R.string.MyApps_availableUpdate)) : KappsApplication.computePriceString(activity, getBusinessObject().marketApplication)));
    }

  }

  /**
   * View holder for one application row; it caches the child views once and also handles taps on
   * the check and info icons.
   */
  protected static final class AppAggregateAttributes
      implements View.OnClickListener
  {
    public final Activity activity;

    public final View view;

    private final ImageView info;

    protected final ImageView check;

    private final View shared;

    private final View iHaveIt;

    private final View installed;

    private final ImageView icon;

    private final ImageView updateAvailable;

    private final TextView title;

    private final TextView category;

    private final RatingBar rating;

    private final TextView price;

    public AppAggregateAttributes(Activity activity, View view)
    {
      this.activity = activity;
      this.view = view;
      info = (ImageView) view.findViewById(R.id.info);
      // The info icon is optional in the layout, so it is wired only when present; the other views
      // are assumed to exist.
      if (info != null)
      {
        info.setOnClickListener(this);
      }
      check = (ImageView) view.findViewById(R.id.check);
      check.setOnClickListener(this);
      shared = view.findViewById(R.id.shared);
      // SRC_IN keeps each badge's drawable shape but paints it entirely in the given color.
      shared.getBackground().setColorFilter(shared.getResources().getColor(R.color.shared), PorterDuff.Mode.SRC_IN);
      iHaveIt = view.findViewById(R.id.iHaveIt);
      iHaveIt.getBackground().setColorFilter(iHaveIt.getResources().getColor(R.color.i_have_it), PorterDuff.Mode.SRC_IN);
      installed = view.findViewById(R.id.installed);
      installed.getBackground().setColorFilter(installed.getResources().getColor(R.color.installed), PorterDuff.Mode.SRC_IN);
      icon = (ImageView) view.findViewById(R.id.icon);
      updateAvailable = (ImageView) view.findViewById(R.id.updateAvailable);
      title = (TextView) view.findViewById(R.id.title);
      category = (TextView) view.findViewById(R.id.category);
      rating = (RatingBar) view.findViewById(R.id.rating);
      price = (TextView) view.findViewById(R.id.price);
    }

    /**
     * Taps on the check toggle the row's selection; taps on the info icon open the row's context
     * menu.
     */
    @Override
    public void onClick(View clickedView)
    {
      if (clickedView == check)
      {
        // The tag is set by update, so it always holds the wrapper of the row this view currently
        // shows.
        final AppAggregateWrapper wrapper = (AppAggregateWrapper) check.getTag();
        wrapper.selected = !wrapper.selected;
        check.setImageResource(wrapper.selected ? R.drawable.btn_check_buttonless_on : R.drawable.btn_check_buttonless_off);
        // We warn the change
        final Vibrator vibrator = (Vibrator) clickedView.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Gives haptic feedback of a length taken from resources.
        vibrator.vibrate(clickedView.getContext().getResources().getInteger(R.integer.vibrationDuration));
        // The selection broadcast reaches the activity's BroadcastListener, where
        // MultiSelectionHandler.onSelection records it and may trigger onSelectionChanged.
        check.getContext().sendBroadcast(new Intent(MultiSelectionHandler.ACTION_SELECTION).putExtra("businessObject", wrapper.getBusinessObject()).putExtra(
            "selected", wrapper.selected));
      }
      else if (clickedView == info)
      {
        activity.openContextMenu(view);
      }
    }

    /**
     * Refreshes every child view from the aggregate; it must cover all states because recycled
     * views keep whatever the previous row set.
     */
    public void update(Handler handler, AppAggregateWrapper wrapper, AppAggregate businessObject, boolean selected)
    {
      check.setImageResource(selected ? R.drawable.btn_check_buttonless_on : R.drawable.btn_check_buttonless_off);
      check.setTag(wrapper);
      // We set the various states
      if (businessObject.myAccountApplication != null)
      {
        shared.setVisibility(businessObject.myAccountApplication.shared ? View.VISIBLE : View.INVISIBLE);
        iHaveIt.setVisibility(View.VISIBLE);
      }
      else
      {
        shared.setVisibility(View.INVISIBLE);
        iHaveIt.setVisibility(View.INVISIBLE);
      }
      if (businessObject.versionCode != null)
      {
        installed.setVisibility(View.VISIBLE);
        // The update badge shows only when the installed version code is below the market's.
        updateAvailable.setVisibility(businessObject.versionCode >= businessObject.marketApplication.applicationVersionCode ? View.INVISIBLE : View.VISIBLE);
      }
      else
      {
        installed.setVisibility(View.INVISIBLE);
        updateAvailable.setVisibility(View.INVISIBLE);
      }
      // No image specs are passed, so a cache miss queued on the batcher defaults to the launcher
      // icon.
      AdvancedBitmapDownloader.getInstance().get(icon, businessObject.marketApplication.applicationId, null, handler, ICON_INSTRUCTIONS);
      title.setText(businessObject.marketApplication.applicationName);
      category.setText(businessObject.marketApplication.applicationCategory);
      // Unrated applications show zero stars whatever value the rating field holds.
      rating.setRating(businessObject.accountApplication.isRated() == false ? 0 : businessObject.accountApplication.rating);
      price.setText(KappsApplication.computePriceString(price.getContext(), businessObject.marketApplication));
    }
  }

  /**
   * Adds section indexing to the list adapter, read by fast scrolling, which
   * onRetrieveDisplayObjectCustom2 turns on.
   */
  private final class AppsAdapter
      extends WrappedListView.SmartAdapter<BusinessViewWrapper<?>, ListView, View>
      implements SectionIndexer
  {

    public AppsAdapter(WrappedListView<BusinessViewWrapper<?>, ListView, View> smartListView, DetailsProvider.ForList<BusinessViewWrapper<?>, View> droidAdapterProvider)
    {
      super(smartListView, droidAdapterProvider);
    }

    @Override
    public Object[] getSections()
    {
      // Returns the labels filled by computeWrappersCommon, one per section header, in list order.
      return AppsActivity.this.sectionLabels.toArray();
    }

    @Override
    public int getPositionForSection(int section)
    {
      // A section with no recorded position maps to the top of the list.
      return section >= AppsActivity.this.positionForSections.size() ? 0 : AppsActivity.this.positionForSections.get(section);
    }

    @Override
    public int getSectionForPosition(int position)
    {
      // Indexes the array directly, so the position must lie within the wrappers built by the last
      // computeWrappersCommon call.
      return AppsActivity.this.sectionForPositions[position];
    }
  }

  /**
   * Header attributes that add a contact button to the account summary view and can hide its
   * action block.
   */
  private static final class AccountHeaderAttributes
      extends AccountActivity.AccountSummaryAttributes
  {

    private ImageButton viewContact;

    public AccountHeaderAttributes(View view, boolean displayActionBlock)
    {
      super(view, false, true);
      viewContact = (ImageButton) view.findViewById(R.id.viewContact);
      // The action block is removed from layout entirely when hidden, not just made invisible.
      view.findViewById(R.id.actionBlock).setVisibility(displayActionBlock ? View.VISIBLE : View.GONE);
    }

    @Override
    public void updateView(Handler handler, final Contact businessObject)
    {
      super.updateView(handler, businessObject);

      // The listener is replaced on every update so it always opens the contact currently shown.
      viewContact.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View clickedView)
        {
          viewContact.getContext().startActivity(new Intent(viewContact.getContext(), AccountActivity.class).putExtra("account", businessObject));
        }
      });
    }
  }

  /**
   * Wraps the contact as a list header row with view type 2.
   */
  static final class AccountHeaderWrapper
      extends BusinessViewWrapper<Contact>
  {

    private final boolean displayActionBlock;

    public AccountHeaderWrapper(Contact businessObject, boolean displayActionBlock)
    {
      super(businessObject);
      this.displayActionBlock = displayActionBlock;
    }

    @Override
    public int getType(int position, Contact businessObject)
    {
      return 2;
    }

    @Override
    protected View createNewView(Activity activity, Contact businessObject)
    {
      return LayoutInflater.from(activity).inflate(R.layout.apps_account_header, null);
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, Contact businessObject)
    {
      // The action-block flag from the constructor travels into each new attributes holder.
      return new AccountHeaderAttributes(view, displayActionBlock);
    }

    @Override
    protected void updateView(Activity activity, Object viewAttributes, View view, Contact businessObject, int position)
    {
      ((AccountHeaderAttributes) viewAttributes).updateView(((Smarted) activity).getHandler(), businessObject);
    }
  }

  /**
   * Collects icon requests from any thread and fetches them in batches on one background thread
   * started lazily by the first request.
   */
  private static final class IconBatcher
      implements Runnable
  {

    /**
     * One queued request: the application id, the callback to receive the bytes, and the kind of
     * image wanted.
     */
    private static final class Detail
    {

      private final String applicationId;

      private final BasisBitmapDownloader.InputStreamDownloadInstructor instructor;

      private final ResourceType resourceType;

      public Detail(String applicationId, BasisBitmapDownloader.InputStreamDownloadInstructor instructor, ResourceType resourceType)
      {
        this.applicationId = applicationId;
        this.instructor = instructor;
        this.resourceType = resourceType;
      }

    }

    /**
     * Bounded to 20 entries, so put blocks the caller while the worker thread is still draining a
     * full queue.
     */
    private final LinkedBlockingQueue<Detail> stack = new LinkedBlockingQueue<Detail>(20);

    /**
     * Created on the first non-null request and then kept for the life of the process.
     */
    private Thread thread;

    /**
     * @param applicationId
     *          can be {@code null}
     * @param resourceType
     *          can be {@code null}
     */
    public void get(String applicationId, ResourceType resourceType, BasisBitmapDownloader.InputStreamDownloadInstructor instructor)
    {
      // Requests with a null id are dropped without calling the instructor.
      if (applicationId != null)
      {
        if (thread == null)
        {
          thread = new Thread(this);
          thread.setName("IconBatcher");
          thread.start();
        }
        try
        {
          // A missing resource type falls back to the launcher icon.
          stack.put(new Detail(applicationId, instructor, resourceType == null ? ResourceType.LaunchIcon : resourceType));
        }
        catch (InterruptedException exception)
        {
          // If interrupted while waiting for room, the request is lost and its instructor is never
          // called.
          if (log.isErrorEnabled())
          {
            log.error("An interruption occurred while stacking an application icon download instruction");
          }
        }
      }
    }

    @Override
    public void run()
    {
      // Loops forever; the thread is never stopped.
      while (true)
      {
        final List<Detail> details = new ArrayList<Detail>();
        // Gathers at most 20 requests, stopping early when none arrives within 250 ms, so a batch
        // is sent once the queue goes quiet or fills.
        while (details.size() < 20)
        {
          try
          {
            final Detail detail = stack.poll(250, TimeUnit.MILLISECONDS);
            if (detail != null)
            {
              details.add(detail);
            }
            else
            {
              break;
            }
          }
          catch (InterruptedException exception)
          {
            // An interruption is logged and polling goes on with the same partial batch.
            if (log.isErrorEnabled())
            {
              log.error("An interruption occurred while polling an application icon download instruction", exception);
            }
          }
        }
        // An empty batch sends nothing and the loop simply polls again.
        if (details.size() >= 1)
        {
          try
          {
            if (log.isDebugEnabled())
            {
              log.debug("Requesting the icons for " + details.size() + " Android application(s)");
            }
            // Two parallel lists, one id and one type per request, in queue order.
            final List<ResourceType> resourceTypes = new ArrayList<ResourceType>();
            final List<String> applicationIds = new ArrayList<String>();
            for (Detail detail : details)
            {
              applicationIds.add(detail.applicationId);
              resourceTypes.add(detail.resourceType);
            }
            // The returned list is read by position, so its nth entry belongs to the nth request.
            final List<byte[]> icons = KappsApplication.getAndroidMarketWiredService().getIcons(applicationIds, resourceTypes);
            int index = 0;
            for (Detail detail : details)
            {
              if (detail.instructor != null)
              {
                final byte[] icon = icons.get(index);
                // A null entry means no icon for that application, and its instructor is told so
                // with no stream.
                detail.instructor.onDownloaded(icon == null ? null : new ByteArrayInputStream(icon));
              }
              // The index advances even for requests without an instructor, keeping later requests
              // aligned with their icons.
              ++index;
            }
          }
          catch (AndroidMarketService.MarketException exception)
          {
            if (log.isDebugEnabled())
            {
              log.debug("Could not download the " + details.size() + " application icon(s)");
            }
            // When the whole batch fails, every waiting instructor is told there is no image.
            for (Detail detail : details)
            {
              if (detail.instructor != null)
              {
                detail.instructor.onDownloaded(null);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Download instructions for application images: a cache-backed stream when available, otherwise
   * an asynchronous fetch through BATCHER.
   */
  static class ApplicationIconInstructions
      extends AdvancedBitmapDownloader.AdvancedAbstractInstructions
  {

    @Override
    public String computeUrl(String imageUid, Object imageSpecs)
    {
      // Promotional images and every other type, including no type at all, get distinct cache keys
      // so the two images of one application never collide.
      if ((imageSpecs != null) && (imageSpecs instanceof ResourceType))
      {
        final ResourceType resourceType = (ResourceType) imageSpecs;
        switch (resourceType)
        {
        case PromotionalImage:
          return "local://pi/" + imageUid;
        }
      }
      return "local://ai/" + imageUid;
    }

    @Override
    public boolean hasTemporaryBitmap(String imageUid, Object imageSpecs)
    {
      // A placeholder is always shown while the real icon loads.
      return true;
    }

    @Override
    public void onBindTemporaryBitmap(View view, String imageUid, Object imageSpecs)
    {
      ((ImageView) view).setImageResource(R.drawable.ic_vm_thumbnail_big);
    }

    @Override
    public InputStream getInputStream(String imageUid, Object imageSpecs, String url, BasisBitmapDownloader.InputStreamDownloadInstructor instructor)
        throws IOException
    {
      // Looks in the persisted cache under the key built by computeUrl.
      final Business.InputAtom inputAtom = Persistence.getInstance(3).extractInputStream(url);
      final InputStream inputStream = inputAtom == null ? null : inputAtom.inputStream;
      if (inputStream == null)
      {
        // On a cache miss the instructor is marked asynchronous before queuing, and null is
        // returned so the downloader waits for the batcher's onDownloaded call.
        instructor.setAsynchronous();
        BATCHER.get(imageUid, (ResourceType) imageSpecs, instructor);
        return null;
      }
      else
      {
        return inputStream;
      }
    }

    @Override
    public InputStream onInputStreamDownloaded(String imageUid, Object imageSpecs, String url, InputStream inputStream)
    {
      // Stores the fetched stream with the current time and returns the stream read back from the
      // cache, or null when nothing was stored.
      final Business.InputAtom inputAtom = Persistence.getInstance(3).flushInputStream(url, new Business.InputAtom(new Date(), inputStream));
      return (inputAtom == null ? null : inputAtom.inputStream);
    }
  }

  /**
   * Holds the list's filter criteria, persists some of them in the default preferences, and builds
   * and syncs the filter dialog's widgets.
   */
  static class FilterSort
  {

    /**
     * Minimum star rating; 0 disables the rating test in keepApplication.
     */
    public int rating;

    public KappsApplication.FilterSortState installed = KappsApplication.FilterSortState.Indiferrent;

    public KappsApplication.FilterSortState shared = KappsApplication.FilterSortState.Indiferrent;

    public KappsApplication.FilterSortState havingIt = KappsApplication.FilterSortState.Indiferrent;

    public KappsApplication.FilterSortState charged = KappsApplication.FilterSortState.Indiferrent;

    /**
     * Null until initialize runs; the dialog in onCreateDialog uses it as its content.
     */
    protected View view;

    private CheckBox installationCheck;

    private RadioGroup installationValue;

    private RadioButton installedValue;

    private RadioButton uninstalledValue;

    private CheckBox sharingCheck;

    private RadioGroup sharingValue;

    private RadioButton sharedValue;

    private RadioButton unsharedValue;

    private CheckBox havingItCheck;

    private RadioGroup havingItValue;

    private RadioButton iHaveItValue;

    private RadioButton uniHaveItValue;

    private CheckBox chargedCheck;

    private RadioGroup chargedValue;

    private RadioButton freeValue;

    private RadioButton unfreeValue;

    private CheckBox ratingCheck;

    private RatingBar ratingValue;

    public FilterSort(Context context)
    {
      read(PreferenceManager.getDefaultSharedPreferences(context));
    }

    /**
     * Only the installed, shared and rating criteria are read here; havingIt and charged start as
     * Indiferrent on every new instance.
     */
    protected void read(SharedPreferences preferences)
    {
      // States are stored by ordinal, so reordering FilterSortState would change what saved values
      // mean.
      installed = FilterSortState.values()[preferences.getInt("MyApps_filter_installed", FilterSortState.Indiferrent.ordinal())];
      shared = FilterSortState.values()[preferences.getInt("MyApps_filter_shared", FilterSortState.Indiferrent.ordinal())];
      rating = preferences.getInt("MyApps_filter_rating", 0);
    }

    public void save(Context context)
    {
      // Writes the same three keys that read uses; commit writes synchronously.
      PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("MyApps_filter_installed", installed.ordinal()).putInt("MyApps_filter_shared",
          shared.ordinal()).putInt("MyApps_filter_rating", rating).commit();
    }

    /**
     * Don't forget to call this method by a main thread!
     */
    public final void initialize(Context context)
    {
      // Must run on the main thread because it inflates and wires views; the fields above must
      // already hold the wanted state, since the widgets are set from them at the end.
      view = LayoutInflater.from(context).inflate(R.layout.filter_sort_dialog, null);
      installationCheck = (CheckBox) view.findViewById(R.id.installationCheck);
      installationValue = (RadioGroup) view.findViewById(R.id.installationValue);
      installedValue = (RadioButton) view.findViewById(R.id.installedValue);
      final TextView installedLabel = (TextView) view.findViewById(R.id.installedLabel);
      // Each label shares its badge color with the matching row badge in AppAggregateAttributes.
      installedLabel.getBackground().setColorFilter(context.getResources().getColor(R.color.installed), PorterDuff.Mode.SRC_IN);
      uninstalledValue = (RadioButton) view.findViewById(R.id.uninstalledValue);
      final TextView uninstalledLabel = (TextView) view.findViewById(R.id.uninstalledLabel);
      uninstalledLabel.getBackground().setColorFilter(context.getResources().getColor(R.color.installed), PorterDuff.Mode.SRC_IN);
      sharingCheck = (CheckBox) view.findViewById(R.id.sharingCheck);
      sharingValue = (RadioGroup) view.findViewById(R.id.sharingValue);
      sharedValue = (RadioButton) view.findViewById(R.id.sharedValue);
      final TextView sharedLabel = (TextView) view.findViewById(R.id.sharedLabel);
      sharedLabel.getBackground().setColorFilter(context.getResources().getColor(R.color.shared), PorterDuff.Mode.SRC_IN);
      unsharedValue = (RadioButton) view.findViewById(R.id.unsharedValue);
      final TextView unsharedLabel = (TextView) view.findViewById(R.id.unsharedLabel);
      unsharedLabel.getBackground().setColorFilter(context.getResources().getColor(R.color.shared), PorterDuff.Mode.SRC_IN);
      havingItCheck = (CheckBox) view.findViewById(R.id.havingItCheck);
      havingItValue = (RadioGroup) view.findViewById(R.id.havingItValue);
      iHaveItValue = (RadioButton) view.findViewById(R.id.iHaveItValue);
      final TextView iHaveItLabel = (TextView) view.findViewById(R.id.iHaveItLabel);
      iHaveItLabel.getBackground().setColorFilter(context.getResources().getColor(R.color.i_have_it), PorterDuff.Mode.SRC_IN);
      uniHaveItValue = (RadioButton) view.findViewById(R.id.uniHaveItValue);
      final TextView uniHaveItLabel = (TextView) view.findViewById(R.id.uniHaveItLabel);
      uniHaveItLabel.getBackground().setColorFilter(context.getResources().getColor(R.color.i_have_it), PorterDuff.Mode.SRC_IN);
      chargedCheck = (CheckBox) view.findViewById(R.id.chargedCheck);
      chargedValue = (RadioGroup) view.findViewById(R.id.chargedValue);
      freeValue = (RadioButton) view.findViewById(R.id.freeValue);
      final TextView freeLabel = (TextView) view.findViewById(R.id.freeLabel);
      freeLabel.getBackground().setColorFilter(context.getResources().getColor(R.color.charged), PorterDuff.Mode.SRC_IN);
      unfreeValue = (RadioButton) view.findViewById(R.id.unfreeValue);
      final TextView unfreeLabel = (TextView) view.findViewById(R.id.unfreeLabel);
      unfreeLabel.getBackground().setColorFilter(context.getResources().getColor(R.color.charged), PorterDuff.Mode.SRC_IN);
      ratingCheck = (CheckBox) view.findViewById(R.id.ratingCheck);
      ratingValue = (RatingBar) view.findViewById(R.id.ratingValue);
      // We listen to the check box state changes
      final CompoundButton.OnCheckedChangeListener onCheckCheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
      {
        // Checking a criterion box turns the filter on with a default choice and unchecking resets
        // it to Indiferrent; the update method then syncs the radio group.
        public void onCheckedChanged(CompoundButton button, boolean isChecked)
        {
          if (button == installationCheck)
          {
            if (isChecked == false)
            {
              installed = FilterSortState.Indiferrent;
            }
            else
            {
              installed = FilterSortState.True;
            }
            updateInstallation();
          }
          else if (button == sharingCheck)
          {
            if (isChecked == false)
            {
              shared = FilterSortState.Indiferrent;
            }
            else
            {
              shared = FilterSortState.True;
            }
            updateSharing();
          }
          else if (button == havingItCheck)
          {
            if (isChecked == false)
            {
              havingIt = FilterSortState.Indiferrent;
            }
            else
            {
              havingIt = FilterSortState.True;
            }
            updateHavingIt();
          }
          else if (button == chargedCheck)
          {
            if (isChecked == false)
            {
              charged = FilterSortState.Indiferrent;
            }
            else
            {
              // Checking the charged box selects free applications, which is the False state.
              charged = FilterSortState.False;
            }
            updateCharged();
          }
          else if (button == ratingCheck)
          {
            if (isChecked == false)
            {
              // Unchecking the rating box clears the threshold; checking it keeps the current
              // value until the bar changes.
              rating = 0;
            }
            updateRating(false);
          }
        }
      };
      installationCheck.setOnCheckedChangeListener(onCheckCheckedChangeListener);
      sharingCheck.setOnCheckedChangeListener(onCheckCheckedChangeListener);
      havingItCheck.setOnCheckedChangeListener(onCheckCheckedChangeListener);
      chargedCheck.setOnCheckedChangeListener(onCheckCheckedChangeListener);
      ratingCheck.setOnCheckedChangeListener(onCheckCheckedChangeListener);
      // We listen to the radio group check state changes
      final RadioGroup.OnCheckedChangeListener onRadioCheckedChangeListener = new RadioGroup.OnCheckedChangeListener()
      {
        // Radio choices set the state directly; groups only matter while their box is checked.
        public void onCheckedChanged(RadioGroup group, int checkedId)
        {
          if (group == installationValue)
          {
            installed = checkedId == R.id.installedValue ? FilterSortState.True : FilterSortState.False;
          }
          else if (group == sharingValue)
          {
            shared = checkedId == R.id.sharedValue ? FilterSortState.True : FilterSortState.False;
          }
          else if (group == havingItValue)
          {
            havingIt = checkedId == R.id.iHaveItValue ? FilterSortState.True : FilterSortState.False;
          }
          else if (group == chargedValue)
          {
            // Reversed mapping: the free choice is False and the paid choice is True.
            charged = checkedId == R.id.freeValue ? FilterSortState.False : FilterSortState.True;
          }
        }
      };
      installationValue.setOnCheckedChangeListener(onRadioCheckedChangeListener);
      sharingValue.setOnCheckedChangeListener(onRadioCheckedChangeListener);
      havingItValue.setOnCheckedChangeListener(onRadioCheckedChangeListener);
      chargedValue.setOnCheckedChangeListener(onRadioCheckedChangeListener);
      // The rating bar is a little specific, as we need both the check box and the rating bar derived changes
      ratingValue.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
      {
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
        {
          // Fractional ratings are truncated, so 3.5 stars becomes 3.
          FilterSort.this.rating = (int) rating;
        }
      });
      // We update the GUI state
      updateInstallation();
      updateSharing();
      updateHavingIt();
      updateCharged();
      updateRating(true);
      // Runs last so overrides can adjust the fully wired view.
      initializeCustom(view);
    }

    /**
     * To be overwritten if necessary.
     */
    protected void initializeCustom(View view)
    {
      // By default the "having it" and "charged" sections are hidden from the dialog.
      view.findViewById(R.id.havingItSection).setVisibility(View.GONE);
      view.findViewById(R.id.chargedSection).setVisibility(View.GONE);
    }

    /**
     * Tests run in order and the first failing one drops the application. Here a missing account
     * application is always dropped, and the rating threshold compares against the account's own
     * rating: with rating 3, an application rated 4 is kept and one rated 2 is dropped.
     */
    public boolean keepApplication(AccountApplication accountApplication, ApplicationResult marketApplication, Integer installedVersionCode)
    {
      if ((installed == FilterSortState.False) && (installedVersionCode != null))
      {
        // We remove that application if it is installed
        return false;
      }
      else if ((installed == FilterSortState.True) && (installedVersionCode == null))
      {
        // We remove that application if it is not installed
        return false;
      }
      else if (accountApplication == null)
      {
        // We discard that application when there is no account application
        return false;
      }
      else if ((accountApplication != null) && (shared == FilterSortState.False) && (accountApplication.shared == true))
      {
        // We remove that application if it is shared
        return false;
      }
      else if ((accountApplication != null) && (shared == FilterSortState.True) && (accountApplication.shared == false))
      {
        // We keep that application only if it is shared
        return false;
      }
      else if ((accountApplication != null) && (havingIt == FilterSortState.False) && (accountApplication != null))
      {
        // We remove that application since we have it
        return false;
      }
      else if ((accountApplication != null) && (havingIt == FilterSortState.True) && (accountApplication == null))
      {
        // We discard that application since we don't have it
        return false;
      }
      return rating < 1 ? true : accountApplication.rating >= rating;
    }

    /**
     * Variant that also tests price, with 0 meaning free, and compares the threshold against a
     * second account application's rating; here the first account application may be null, and the
     * havingIt criterion tests its presence.
     */
    public boolean keepApplication(AccountApplication accountApplication, AccountApplication contactAccountApplication, ApplicationResult marketApplication,
        Integer installedVersionCode)
    {
      if ((installed == FilterSortState.False) && (installedVersionCode != null))
      {
        // We remove that application if it is installed
        return false;
      }
      else if ((installed == FilterSortState.True) && (installedVersionCode == null))
      {
        // We remove that application if it is not installed
        return false;
      }
      else if ((shared == FilterSortState.False) && (accountApplication != null) && (accountApplication.shared == true))
      {
        // We remove that application if it is shared
        return false;
      }
      else if ((shared == FilterSortState.True) && (accountApplication != null) && (accountApplication.shared == false))
      {
        // We keep that application only if it is shared
        return false;
      }
      else if ((havingIt == FilterSortState.False) && (accountApplication != null))
      {
        // We remove that application if we have it
        return false;
      }
      else if ((havingIt == FilterSortState.True) && (accountApplication == null))
      {
        // We discard that application if we don't have it
        return false;
      }
      else if ((charged == FilterSortState.False) && (marketApplication.applicationPrice != 0))
      {
        // We remove that application if it is not free
        return false;
      }
      else if ((charged == FilterSortState.True) && (marketApplication.applicationPrice == 0))
      {
        // We remove that application if it is free
        return false;
      }
      return rating < 1 ? true : contactAccountApplication.rating >= rating;
    }

    /**
     * Enables the radio group only while the box is checked, shows the choices only when a state
     * is set, and checks the box and radio to match the state.
     */
    public void updateInstallation()
    {
      installationValue.setEnabled(installationCheck.isChecked());
      installedValue.setVisibility(installed != FilterSortState.Indiferrent ? View.VISIBLE : View.INVISIBLE);
      uninstalledValue.setVisibility(installed != FilterSortState.Indiferrent ? View.VISIBLE : View.INVISIBLE);
      switch (installed)
      {
      case False:
        installationCheck.setChecked(true);
        installationValue.check(R.id.uninstalledValue);
        break;
      case True:
        installationCheck.setChecked(true);
        installationValue.check(R.id.installedValue);
        break;
      default:
        installationCheck.setChecked(false);
        break;
      }
    }

    public void updateSharing()
    {
      sharingValue.setEnabled(sharingCheck.isChecked());
      sharedValue.setVisibility(shared != FilterSortState.Indiferrent ? View.VISIBLE : View.INVISIBLE);
      unsharedValue.setVisibility(shared != FilterSortState.Indiferrent ? View.VISIBLE : View.INVISIBLE);
      switch (shared)
      {
      case False:
        sharingCheck.setChecked(true);
        sharingValue.check(R.id.unsharedValue);
        break;
      case True:
        sharingCheck.setChecked(true);
        sharingValue.check(R.id.sharedValue);
        break;
      default:
        sharingCheck.setChecked(false);
        break;
      }
    }

    private void updateHavingIt()
    {
      havingItValue.setEnabled(havingItCheck.isChecked());
      iHaveItValue.setVisibility(havingIt != FilterSortState.Indiferrent ? View.VISIBLE : View.INVISIBLE);
      uniHaveItValue.setVisibility(havingIt != FilterSortState.Indiferrent ? View.VISIBLE : View.INVISIBLE);
      switch (havingIt)
      {
      case False:
        havingItCheck.setChecked(true);
        havingItValue.check(R.id.uniHaveItValue);
        break;
      case True:
        havingItCheck.setChecked(true);
        havingItValue.check(R.id.iHaveItValue);
        break;
      default:
        havingItCheck.setChecked(false);
        break;
      }
    }

    private void updateCharged()
    {
      chargedValue.setEnabled(chargedCheck.isChecked());
      freeValue.setVisibility(charged != FilterSortState.Indiferrent ? View.VISIBLE : View.INVISIBLE);
      unfreeValue.setVisibility(charged != FilterSortState.Indiferrent ? View.VISIBLE : View.INVISIBLE);
      switch (charged)
      {
      case False:
        chargedCheck.setChecked(true);
        chargedValue.check(R.id.freeValue);
        break;
      case True:
        chargedCheck.setChecked(true);
        chargedValue.check(R.id.unfreeValue);
        break;
      default:
        chargedCheck.setChecked(false);
        break;
      }
    }

    /**
     * Only the initial call derives the check box from the rating; later calls just enable the bar
     * and show the rating.
     */
    public void updateRating(boolean initialCall)
    {
      if (initialCall == true)
      {
        // We don't synchronize the rating checkbox as it could be checked automatically while dragging the first star
        ratingCheck.setChecked(rating > 0);
      }
      ratingValue.setEnabled(ratingCheck.isChecked());
      ratingValue.setRating(rating);
    }
  }

  /**
   * Action broadcast to ask this screen to open the filter dialog.
   */
  static final String ACTION_SHOW_FILTER_SORT = "showFilterAction";

  private static final int FILTER_SORT_DIALOG_ID = 0;

  /**
   * Intent extra; when false, onFullfillDisplayObjectsCustom adds no account summary header.
   */
  static final String SHOW_SUMMARY = "showSummary";

  /**
   * One batcher, and so one worker thread, for every activity in the process.
   */
  static final IconBatcher BATCHER = new IconBatcher();

  /**
   * Shared by every application row for its icon downloads.
   */
  static final BasisBitmapDownloader.Instructions ICON_INSTRUCTIONS = new ApplicationIconInstructions();

  /**
   * Will popup the Android Market to request a singular application.
   */
  static void openVendingApplication(final Activity activity, String applicationId, String applicationPackageName, AppOfTheX fromAppOfTheX, int requestCode)
  {
    if (fromAppOfTheX != null)
    {
      KappsApplication.getAnalyticsLogger().onAppOfTheX(activity, fromAppOfTheX);
    }
    try
    {
      // First the standard market URI keyed by package name.
      activity.startActivityForResult(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + applicationPackageName)), requestCode);
    }
    catch (Exception exception)
    {
      try
      {
        // Then the market app's detail activity by component and application id, its class chosen
        // by whether the platform is older than FROYO.
        activity.startActivityForResult(
            new Intent(Intent.ACTION_VIEW).setComponent(
                new ComponentName("com.android.vending", Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO ? "com.android.vending.AssetInfoActivity" : "com.android.vending.TabbedAssetInfoActivity")).putExtra(
                "assetid", applicationId), requestCode);
      }
      catch (Exception futureException)
      {
        try
        {
          // Then each of the two activity names explicitly, covering a device whose market app
          // does not match its platform version.
          activity.startActivityForResult(
              new Intent(Intent.ACTION_VIEW).setComponent(new ComponentName("com.android.vending", "com.android.vending.TabbedAssetInfoActivity")).putExtra("assetid",
                  applicationId), requestCode);
        }
        catch (Exception exception2)
        {
          try
          {
            activity.startActivityForResult(
                new Intent(Intent.ACTION_VIEW).setComponent(new ComponentName("com.android.vending", "com.android.vending.AssetInfoActivity")).putExtra("assetid",
                    applicationId), requestCode);
          }
          catch (Exception exception3)
          {
            if (log.isErrorEnabled())
            {
              log.error("Cannot open properly the Android Market!", exception3);
            }
            // The toast is posted to the UI thread so this method can run from a background
            // thread.
            activity.runOnUiThread(new Runnable()
            {
              @Override
              public void run()
              {
                Toast.makeText(activity, R.string.toast_cannotOpenAndroidMarket, Toast.LENGTH_SHORT).show();
              }
            });
          }
        }
      }
    }
  }

  /**
   * The footer buttons; by default the first shares and the second installs the selected
   * applications.
   */
  protected Button button1;

  protected Button button2;

  /**
   * Bottom footer holding both buttons; hidden while nothing is selected and animated by
   * onItemsSelected.
   */
  protected View footer;

  /**
   * Recreated in onRetrieveDisplayObjectsCustom and fed by selection broadcasts from the row check
   * boxes.
   */
  protected MultiSelectionHandler<AppAggregate> multiSelectionHandler;

  private DetailsProvider.BusinessViewHolder<Contact> summaryViewHolder;

  /**
   * For each wrapper position, the section index read by getSectionForPosition; rebuilt by
   * computeWrappersCommon.
   */
  protected Integer[] sectionForPositions;

  protected final List<String> sectionLabels = new ArrayList<String>();

  /**
   * Section index to wrapper position; insertion order follows the sections' order in the list.
   */
  protected final Map<Integer, Integer> positionForSections = new LinkedHashMap<Integer, Integer>();

  protected FilterSort filterSort;

  /**
   * The last list fetched by getAccountApplicationsCommon; retrieveBusinessObjectsList removes
   * entries from it and sorts it.
   */
  private List<AccountApplication> accountApplications;

  /**
   * Read from preferences on each retrieve; when true, sharing skips the rating notice and sends
   * every selected application to be rated.
   */
  private boolean bypassAndroidMarket;

  /**
   * Set by retrieveBusinessObjectsList and shown in the summary header.
   */
  private Contact contact;

  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    // The case falls through to default when there is no filter yet.
    case FILTER_SORT_DIALOG_ID:
      // Without a filter this falls through to super. Edits go to a fresh copy of the active
      // filter, so Cancel leaves the active filter untouched and only OK saves and installs it.
      // Activity-managed dialogs are created once per id and reused by showDialog, so the dialog
      // is removed before each showing, and each showing edits its own copy.
      if (filterSort != null)
      {
        // Fresh instance from computeSortFilter, so subclasses get their own FilterSort type, then
        // overwritten with the active values.
        final FilterSort copiedFilterSort = computeSortFilter(AppsActivity.this);
        copiedFilterSort.rating = filterSort.rating;
        copiedFilterSort.installed = filterSort.installed;
        copiedFilterSort.shared = filterSort.shared;
        copiedFilterSort.havingIt = filterSort.havingIt;
        copiedFilterSort.charged = filterSort.charged;
        copiedFilterSort.initialize(AppsActivity.this);
        return new AlertDialog.Builder(this).setIcon(R.drawable.filter_sort_default).setTitle(R.string.MyApps_dialogTitle_filter).setView(copiedFilterSort.view).setPositiveButton(
            android.R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                // Only OK persists and installs the copy, then reloads the list with the new
                // filter.
                copiedFilterSort.save(AppsActivity.this.getApplicationContext());
                AppsActivity.this.filterSort = copiedFilterSort;
                refreshBusinessObjectsAndDisplayAndNotifyBusinessObjectsChanged(false);
              }
            }).setNegativeButton(android.R.string.cancel, null).create();
      }
    default:
      return super.onCreateDialog(id);
    }
  }

  @Override
  public int getViewTypeCount()
  {
    // Three view types: type 0 for application rows and type 2 for the account header, both used
    // here.
    return 3;
  }

  /**
   * To be overwritten and return false if the account applications changes should not trigger a reload of the list.
   */
  protected boolean takeIntoAccountInstalledApplicationsChanged()
  {
    return true;
  }

  protected FilterSort computeSortFilter(Context context)
  {
    // Always built on the application context, whatever context is passed.
    return new FilterSort(getApplicationContext());
  }

  protected List<AccountApplication> getAccountApplications()
      throws Values.CacheException
  {
    // The filter is created lazily on first retrieval, so computeWrappersCommon normally sees a
    // non-null filter.
    if (filterSort == null)
    {
      filterSort = computeSortFilter(getApplicationContext());
    }
    return getAccountApplicationsCommon();
  }

  /**
   * Allows to retrieve all the account's applications.
   * 
   * @return the account's applications. Please note that if something goes wrong, the call will throw a {@link Values.CacheException}
   */
  protected final List<AccountApplication> getAccountApplicationsCommon()
      throws Values.CacheException
  {
    // The first argument is false while the notifier holds an AccountApplications notification,
    // and true otherwise; the result is copied into a new list the caller may sort and trim.
    accountApplications = new ArrayList<AccountApplication>(KappsApplication.getKappsServices().getAccountApplications(
        KappsApplication.getNotifier().get(this, NotificationKind.AccountApplications) == false, KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID));
    // The notification is discarded right away so only this one fetch is affected by it.
    KappsApplication.getNotifier().discard(this, NotificationKind.AccountApplications);
    return accountApplications;
  }

  protected final Contact getContact()
  {
    return contact;
  }

  protected final void setContact(Contact contact)
  {
    this.contact = contact;
  }

  /**
   * Routes footer taps to the overridable button handlers and the aggregate's first action to the
   * filter dialog.
   */
  @Override
  public void onClick(View clickedView)
  {
    if (clickedView == button1)
    {
      onFirstButton();
    }
    else if (clickedView == button2)
    {
      onSecondButton();
    }
    else if (clickedView == this.getAggregate().getAttributes().action1)
    {
      // Removing first forces onCreateDialog to run again, so each showing edits a new copy of the
      // current filter.
      this.removeDialog(AppsActivity.FILTER_SORT_DIALOG_ID);
      this.showDialog(AppsActivity.FILTER_SORT_DIALOG_ID);
    }
  }

  protected void onFirstButton()
  {
    share(true);
  }

  protected void onSecondButton()
  {
    install();
  }

  /**
   * Sorts the selected applications into lists for the rating flow, then either shows a one-time
   * notice or goes straight to launchRatingCampaign.
   */
  protected final void share(boolean displayUnistallationPopup)
  {
    // We check if we are able to display the Android Rating process
    final List<ApplicationResult> ratingToRetrieveAlone = new ArrayList<ApplicationResult>();
    final ArrayList<ApplicationResult> discardedApplications = new ArrayList<ApplicationResult>();
    final ArrayList<String> ratingToRetrieveApplicationIds = new ArrayList<String>();
    for (AppAggregate aggregate : multiSelectionHandler.getSelectedObjects())
    {
      handleForSharing(ratingToRetrieveApplicationIds, ratingToRetrieveAlone, discardedApplications, aggregate);
    }
    // The notice shows only when the market is not bypassed, at least one application still needs
    // rating, and the user has not ticked the box before.
    if ((bypassAndroidMarket == false) && (ratingToRetrieveAlone.size() >= 1) && (getPreferences().getBoolean("ratingProcessAcknowledged", false) == false))
    {
      final View layout = getLayoutInflater().inflate(R.layout.checked_dialog, null);
      ((TextView) layout.findViewById(R.id.message)).setText(R.string.Sharing_dialogMessage_share);
      final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.checkBox);
      final AlertDialog dialog = new AlertDialog.Builder(this).setView(layout).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          if (checkBox.isChecked())
          {
            // Ticking the box stops the notice from showing again.
            getPreferences().edit().putBoolean("ratingProcessAcknowledged", true).commit();
          }
          launchRatingCampaign(ratingToRetrieveApplicationIds, ratingToRetrieveAlone, discardedApplications, displayUnistallationPopup);
        }
      }).create();
      dialog.show();
    }
    else
    {
      launchRatingCampaign(ratingToRetrieveApplicationIds, ratingToRetrieveAlone, discardedApplications, displayUnistallationPopup);
    }
  }

  /**
   * Just in order to take actions for each application that is going to be shared on the Android Market
   */
  protected void handleForSharing(List<String> ratingToRetrieveApplicationIds, List<ApplicationResult> ratingToRetrieveAlone,
      List<ApplicationResult> discardedApplications, AppAggregate aggregate)
  {
    ratingToRetrieveApplicationIds.add(aggregate.marketApplication.applicationId);
    if ((bypassAndroidMarket == true) || (aggregate.accountApplication.isRated() == false))
    {
      // We retrieve only the applications that have not already been shared
      ratingToRetrieveAlone.add(aggregate.marketApplication);
    }
  }

  /**
   * Gathers the selected applications that are missing or older than the market version and opens
   * SharingActivity to install them.
   */
  private final void install()
  {
    // Fetches the installed packages with true as its argument, as upgradeApplications does.
    final Map<String, Integer> installedApplications = ApplicationInstallationService.getInstance().getInstalledApplications(true);
    final List<ApplicationResult> applicationResults = new ArrayList<ApplicationResult>();
    for (AppAggregate aggregate : multiSelectionHandler.getSelectedObjects())
    {
      // A missing package, or an installed version code below the market's, marks the application
      // for install.
      if ((installedApplications.containsKey(aggregate.marketApplication.applicationPackageName) == false)
          || (installedApplications.get(aggregate.marketApplication.applicationPackageName) < aggregate.marketApplication.applicationVersionCode))
      {
        applicationResults.add(aggregate.marketApplication);
      }
    }
    // Request code 0 sends the result to onActivityResult's install branch.
    startActivityForResult(new Intent(this, SharingActivity.class).putExtra("action", SharingActivity.ACTION_INSTALL).putExtra(
        "applicationResults", new ArrayList<ApplicationResult>(applicationResults)), 0);
  }

  protected void onRatingCampaignOver(boolean success)
  {
    // Default reaction to the rating flow ending, whatever its outcome: reload the list.
    refreshBusinessObjectsAndDisplayAndNotifyBusinessObjectsChanged(false);
  }

  private void launchRatingCampaign(ArrayList<String> ratingToRetrieveApplicationIds, List<ApplicationResult> ratingToRetrieveAlone, ArrayList<ApplicationResult> discardedApplications,
      boolean displayUnistallationPopup)
  {
    // Request code 1 routes the result to onRatingCampaignOver through onActivityResult.
    startActivityForResult(new Intent(this, SharingActivity.class).putExtra("action", SharingActivity.ACTION_RATE).putExtra(
        "applicationResults", new ArrayList<ApplicationResult>(ratingToRetrieveAlone)).putExtra(
        "allowUninstallation", displayUnistallationPopup).putExtra("bypassAndroidMarket", bypassAndroidMarket).putExtra(
        "ratingsToRetrieveAfterMarketRating", ratingToRetrieveApplicationIds).putExtra("discardedApplications",
        discardedApplications), 1);
  }

  /**
   * {@inheritDoc}<br/>
   * <br/>
   * The actions received are:
   * <ul>
   * <li>multi-selection changed
   * <li>filtering and sorting things changed
   * <li>applications may have been installed or uninstalled
   * <li>the business objects list reloading has been requested
   * </ul>
   */
  @Override
  public final AppPublics.BroadcastListener getBroadcastListener()
  {
    // Returns a new listener on each call; its filter lists the actions handled below.
    return new AppPublics.BroadcastListener()
    {
      @Override
      public IntentFilter getIntentFilter()
      {
        final IntentFilter intentFilter = new IntentFilter();
        // Reload requests are only subscribed when this activity has the title bar refresh
        // feature.
        if (AppsActivity.this instanceof TitleBar.TitleBarRefreshFeature)
        {
          intentFilter.addAction(AppPublics.RELOAD_ACTION);
        }
        intentFilter.addAction(ACTION_SHOW_FILTER_SORT);
        intentFilter.addAction(MultiSelectionHandler.ACTION_SELECTION);
        intentFilter.addAction(Notifier.ACTION_INSTALLED_APPLICATIONS_CHANGED);
        // Account application changes are subscribed only when the subclass allows it.
        if (takeIntoAccountInstalledApplicationsChanged() == true)
        {
          intentFilter.addAction(Notifier.ACTION_ACCOUNT_APPLICATIONS_CHANGED);
        }
        return intentFilter;
      }

      @Override
      public void onReceive(Intent intent)
      {
        // Actions are tested in order; the selection handler sees any action not yet matched and
        // claims only the ones it recognizes.
        if (intent.getAction().equals(AppPublics.RELOAD_ACTION))
        {
          if (AppsActivity.this instanceof TitleBar.TitleBarRefreshFeature)
          {
            ((TitleBar.TitleBarRefreshFeature) AppsActivity.this).onTitleBarRefresh();
          }
        }
        else if (intent.getAction().equals(ACTION_SHOW_FILTER_SORT))
        {
          // Same remove-then-show sequence as the filter button, so the dialog edits the current
          // filter.
          AppsActivity.this.removeDialog(FILTER_SORT_DIALOG_ID);
          AppsActivity.this.showDialog(FILTER_SORT_DIALOG_ID);
        }
        else if (multiSelectionHandler.onSelection(intent, AppsActivity.this))
        {
          // The selection change has been handled
        }
        else if (intent.getAction().equals(Notifier.ACTION_INSTALLED_APPLICATIONS_CHANGED) || intent.getAction().equals(Notifier.ACTION_ACCOUNT_APPLICATIONS_CHANGED))
        {
          // Both change notices reload the list with the same argument.
          refreshBusinessObjectsAndDisplayAndNotifyBusinessObjectsChanged(false);
        }
      }
    };
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Code 0 is the install round trip and code 1 the rating round trip; any other code, including
    // 2 from upgradeApplications, only reaches super.
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode)
    {
    case 0:
      // Both branches clear the selection and hide the footer before reacting.
      multiSelectionHandler.clearSelection();
      onItemsSelected(false);
      // After installs the reload is asked with true, unlike the false used elsewhere in this
      // class.
      refreshBusinessObjectsAndDisplayAndNotifyBusinessObjectsChanged(true);
      break;
    case 1:
      multiSelectionHandler.clearSelection();
      onItemsSelected(false);
      onRatingCampaignOver(resultCode == Activity.RESULT_OK);
      break;
    }
  }

  @Override
  protected WrappedListView.SmartAdapter<BusinessViewWrapper<?>, ListView, View> computeAdapter()
  {
    // The adapter reads the section tables filled by computeWrappersCommon.
    return new AppsAdapter(getWrappedListView(), this);
  }

  @Override
  protected int getEmptyListResourceId()
  {
    return R.raw.my_apps_empty;
  }

  @Override
  protected final void onRetrieveDisplayObjectsCustom()
  {
    super.onRetrieveDisplayObjectsCustom();

    // Bypassing the market is on unless a preference turns it off.
    bypassAndroidMarket = getPreferences().getBoolean("bypassAndroidMarket", true);
    // A new handler on each retrieve starts with an empty selection.
    multiSelectionHandler = new MultiSelectionHandler<AppAggregate>();

    // Allocates the footer
    footer = LayoutInflater.from(this).inflate(R.layout.two_button_footer, null);
    button1 = (Button) footer.findViewById(R.id.button1);
    button2 = (Button) footer.findViewById(R.id.button2);
    // The footer exists before this hook runs, so overrides may place it differently.
    onRetrieveDisplayObjectCustom2();
  }

  protected void onRetrieveDisplayObjectCustom2()
  {
    // Fast scrolling uses AppsAdapter's section index; text filtering uses containsText.
    getWrappedListView().getListView().setFastScrollEnabled(true);
    getWrappedListView().getListView().setTextFilterEnabled(true);
    footer.setVisibility(View.GONE);
    // Overlaid at the bottom of the content, starting hidden.
    addContentView(footer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
  }

  protected void onFullfillDisplayObjectsCustom()
  {
    // The summary header uses the contact set by the last retrieve and hides its action block.
    if (getIntent().getBooleanExtra(SHOW_SUMMARY, true) == true)
    {
      summaryViewHolder = new DetailsProvider.BusinessViewHolder<Contact>(new AccountHeaderWrapper(getContact(), false));
      getWrappedListView().addHeaderFooterView(true, true, summaryViewHolder.getView(this));
    }
  }

  /**
   * Retrieves the contact; isolated in its own method so that it can be overwritten.
   */
  protected Contact retrieveContact()
      throws Values.CacheException
  {
    // Fetches the account with true as the first argument, unlike the notifier-driven flag used
    // for the application list.
    return KappsApplication.getKappsServices().getAccount(true, KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID);
  }

  /**
   * Builds the full wrapper list; any cache failure, or a null application list, becomes
   * BusinessObjectUnavailableException.
   */
  @Override
  public final List<? extends BusinessViewWrapper<?>> retrieveBusinessObjectsList()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    // Installed packages are fetched with false while the notifier holds an InstalledApplications
    // notification, and true otherwise; that notification is then discarded.
    final Map<String, Integer> installedApplications = ApplicationInstallationService.getInstance().getInstalledApplications(
        KappsApplication.getNotifier().get(AppsActivity.this, NotificationKind.InstalledApplications) == false);
    KappsApplication.getNotifier().discard(this, NotificationKind.InstalledApplications);
    final List<AccountApplication> accountApplications;
    try
    {
      accountApplications = getAccountApplications();
      if (accountApplications == null)
      {
        throw new LifeCycle.BusinessObjectUnavailableException();
      }
      contact = retrieveContact();
    }
    catch (Values.CacheException exception)
    {
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }

    // We retrieve all the details for the applications
    final Set<String> applicationPackageNames = new HashSet<String>();
    // A set, so repeated package names are looked up once.
    for (AccountApplication accountApplication : accountApplications)
    {
      applicationPackageNames.add(accountApplication.packageName);
    }
    final Map<String, ApplicationResult> marketApplications = RetrieveContentService.retrieveAndroidMarketApplications(applicationPackageNames);
    // We check that all applications have been retrieved
    if (marketApplications.size() != accountApplications.size())
    {
      // There are one or several missing applications
      final Iterator<AccountApplication> iterator = accountApplications.iterator();
      // Only runs when the counts differ; account applications with no market details are removed
      // and logged.
      while (iterator.hasNext() == true)
      {
        final AccountApplication application = iterator.next();
        if (marketApplications.containsKey(application.packageName) == false)
        {
          if (log.isWarnEnabled())
          {
            log.warn("Could not retrieve the information about the Market application with package name '" + application.packageName + "'");
          }
          iterator.remove();
        }
      }
    }
    // We sort the contact's applications, which will be used for sorting the aggregates
    Collections.sort(accountApplications, this);
    // Collects the market details in the sorted order of account applications so both lists can be
    // read by the same index.
    final List<ApplicationResult> sortedMarketApplications = new ArrayList<ApplicationResult>();
    for (AccountApplication accountApplication : accountApplications)
    {
      final ApplicationResult marketApplication = marketApplications.get(accountApplication.packageName);
      if (marketApplication != null)
      {
        sortedMarketApplications.add(marketApplication);
      }
    }
    // We can now create the wrappers, which will be injected into the content list
    final List<BusinessViewWrapper<?>> wrappers = new ArrayList<BusinessViewWrapper<?>>();
    // Overridable, so subclasses can add other rows such as headers.
    computeWrappers(wrappers, contact, installedApplications, accountApplications, sortedMarketApplications);
    return wrappers;
  }

  /**
   * To be overwritten by any derived implementation that were to customize the way the business objects are displayed in the list.
   */
  protected void computeWrappers(List<BusinessViewWrapper<?>> wrappers, Contact contact, Map<String, Integer> installedApplications,
      List<AccountApplication> accountApplications, List<ApplicationResult> sortedMarketApplications)
  {
    // Default wrapping uses only the installed map and the two aligned lists.
    computeWrappersCommon(wrappers, installedApplications, accountApplications, sortedMarketApplications);
  }

  /**
   * Walks the sorted applications, adding a header the first time each rating group appears, then
   * the row when the filter keeps it. For unrated A and B then five-star C, all kept: wrappers are
   * header, A, B, header, C; section labels have two entries; positionForSections is {0: 1, 1: 4};
   * sectionForPositions is 0, 1, 1, 1, 2.
   */
  protected final void computeWrappersCommon(List<BusinessViewWrapper<?>> wrappers, Map<String, Integer> installedApplications, List<AccountApplication> accountApplications,
      List<ApplicationResult> sortedMarketApplications)
  {
    int index = 0;
    sectionLabels.clear();
    positionForSections.clear();
    final ArrayList<Integer> positionToSections = new ArrayList<Integer>();
    // One flag per group: slot 0 for unrated, slots 1 to 5 indexed by the star rating.
    final boolean[] separator = new boolean[6];
    for (int applicationIndex = 0; applicationIndex < accountApplications.size(); ++applicationIndex)
    {
      final AccountApplication accountApplication = accountApplications.get(applicationIndex);
      if (accountApplication.isRated() == false)
      {
        // A group's header is added on its first application, before the filter is consulted, so
        // it appears even if that application is then filtered out.
        if (separator[0] == false)
        {
          wrappers.add(new SectionWrapper(getString(R.string.ContactApps_unrated)));
          positionToSections.add(sectionLabels.size());
          ++index;
          separator[0] = true;
          // Records the wrapper count after adding the header, which is the position just after
          // it.
          positionForSections.put(sectionLabels.size(), index);
          sectionLabels.add(getString(R.string.ContactApps_unrated));
        }
      }
      else
      {
        if (separator[accountApplication.rating] == false)
        {
          // The header text and the fast-scroll label use two different string resources.
          final String ratingName = getString(R.string.stars, accountApplication.rating);
          wrappers.add(new SectionWrapper(ratingName));
          positionToSections.add(sectionLabels.size());
          ++index;
          separator[accountApplication.rating] = true;
          positionForSections.put(sectionLabels.size(), index);
          sectionLabels.add(getString(R.string.Apps_sectionStars, accountApplication.rating));
        }
      }
      final Integer installedVersionCode = installedApplications.get(accountApplication.packageName);
      // We filter out the application if that's the case
      final ApplicationResult marketApplication = sortedMarketApplications.get(applicationIndex);
      // With no filter every application is kept.
      if ((filterSort == null) || (filterSort.keepApplication(accountApplication, marketApplication, installedVersionCode) == true))
      {
        wrappers.add(computeApplicationWrapper(accountApplication, marketApplication, installedVersionCode));
        // Rows record the label count after their header was added.
        positionToSections.add(sectionLabels.size());
        ++index;
      }
    }
    sectionForPositions = new Integer[positionToSections.size()];
    positionToSections.toArray(sectionForPositions);
  }

  protected AppAggregateWrapper computeApplicationWrapper(AccountApplication accountApplication, ApplicationResult marketApplication, Integer installedVersionCode)
  {
    // The same account application fills both account fields of the aggregate.
    return new AppAggregateWrapper(new AppAggregate(accountApplication, accountApplication, marketApplication, installedVersionCode));
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    super.onFulfillDisplayObjects();
    button1.setOnClickListener(this);
    button2.setOnClickListener(this);
    // Restores the footer to match any selection already present when the display is filled.
    onItemsSelected(multiSelectionHandler.getSelectedCount() >= 1 ? true : false);
    onFullfillDisplayObjectsCustom();
  }

  @Override
  public void onSynchronizeDisplayObjects()
  {
    super.onSynchronizeDisplayObjects();
    if (summaryViewHolder != null)
    {
      // Keeps the summary header in step when the rest of the list is synchronized.
      summaryViewHolder.updateView(AppsActivity.this);
    }
  }

  /**
   * Orders unrated applications first, then rated ones by descending stars, then within a tie the
   * most recently modified first. For two five-star applications modified on days 2 and 5, the
   * day-5 one sorts ahead; a four-star application comes after both.
   */
  @Override
  public int compare(AccountApplication left, AccountApplication right)
  {
    return left.isRated() == true && right.isRated() == false
        ? 1
        : (left.isRated() == false && right.isRated() == true
            ? -1
            : (left.isRated() == true && right.isRated() == true && left.rating != right.rating
                ? right.rating - left.rating
                : (left.lastModificationDate.before(right.lastModificationDate) == true
                    ? 1
                    : (right.lastModificationDate.before(left.lastModificationDate) == true ? -1 : 0))));
  }

  @Override
  public void onSelectionChanged(boolean previousAtLeastOneSelected, boolean atLeastOneSelected, List<AppAggregate> selectedAggregates)
  {
    // Reacts only when the selection goes from none to some or back, not on every toggle.
    if (atLeastOneSelected != previousAtLeastOneSelected)
    {
      onItemsSelected(selectedAggregates.size() >= 1 ? true : false);
    }
  }

  /**
   * To be potentially overwritten.
   */
  protected void onItemsSelected(boolean atLeastOneChecked)
  {
    // Slides the footer in when something is checked and out when nothing is.
    final Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), atLeastOneChecked ? R.anim.slide_in_bottom : R.anim.slide_out_bottom);
    animation.setAnimationListener(new Animation.AnimationListener()
    {
      @Override
      public void onAnimationStart(Animation animation)
      {
      }

      @Override
      public void onAnimationRepeat(Animation animation)
      {
      }

      @Override
      public void onAnimationEnd(Animation animation)
      {
        // Hiding waits for the slide-out to finish so the animation stays visible.
        if (atLeastOneChecked == false)
        {
          footer.setVisibility(View.GONE);
        }
      }
    });
    if (atLeastOneChecked == true)
    {
      // Showing must happen before the animation starts or the slide-in would not be seen.
      footer.setVisibility(View.VISIBLE);
    }
    footer.startAnimation(animation);
  }

  protected final void upgradeApplications()
  {
    // Runs the check on the low priority pool to keep the per-package lookups off the UI thread.
    AppPublics.LOW_PRIORITY_THREAD_POOL.execute(this, new Runnable()
    {
      @Override
      public void run()
      {
        final Map<String, Integer> installedApplications = ApplicationInstallationService.getInstance().getInstalledApplications(true);
        final List<ApplicationResult> toBeUpgradedApplicationResults = new ArrayList<ApplicationResult>();
        for (Map.Entry<String, Integer> entry : installedApplications.entrySet())
        {
          // Packages the service knows nothing about are skipped.
          final ApplicationResult applicationResult = KappsApplication.getKappsServices().getApplicationResult(entry.getKey());
          if (applicationResult != null)
          {
            // Only a strictly newer market version counts as an upgrade.
            if (applicationResult.applicationVersionCode > entry.getValue())
            {
              toBeUpgradedApplicationResults.add(applicationResult);
            }
          }
        }
        if (toBeUpgradedApplicationResults.size() >= 1)
        {
          // Opens SharingActivity only when at least one upgrade exists, with request code 2.
          startActivityForResult(new Intent(getApplicationContext(), SharingActivity.class).putExtra("action", SharingActivity.ACTION_UPGRADE).putExtra(
              "applicationResults", new ArrayList<ApplicationResult>(toBeUpgradedApplicationResults)), 2);
        }
      }
    });
  }

}
