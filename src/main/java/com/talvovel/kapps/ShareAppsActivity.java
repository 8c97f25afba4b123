/*
 * Lists the user's applications with check marks so the user can choose which to share, reusing
 * the list, selection and sharing flow of AppsActivity through its overridden hooks. It runs in
 * two modes read from the "wizardMode" extra: in wizard mode it waits for registration to finish
 * and lists all account applications; otherwise it lists only the packages named in the
 * "packageNames" extra and shows a per-row "stop asking" toggle. Rows change selection and send
 * ACTION_SELECTION broadcasts, and the AppAggregate attributes map carries the "stopAsking" marker
 * read by handleForSharing and onSelectionChanged. Ending the rating campaign returns to the
 * calling intent.
 */
package com.talvovel.kapps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brivotix.androidmarket.bo.ApplicationResult;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.Smarted;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.download.AdvancedBitmapDownloader;
import com.talvovel.droid4me.framework.Commands;
import com.talvovel.droid4me.framework.DetailsProvider;
import com.talvovel.droid4me.menu.StaticMenuCommand;
import com.talvovel.droid4me.ws.WebServiceCaller;
import com.talvovel.kapps.bo.AccountApplication;
import com.talvovel.kapps.bo.AppAggregate;
import com.talvovel.kapps.bo.Contact;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Allows the user to share its main applications.
 * 
 */
public final class ShareAppsActivity
    extends AppsActivity
    implements KappsApplication.Wizard
{

  /**
   * Row wrapper adding the stop-asking option; showStopAsking is fixed at construction and handed
   * to each row's attribute holder.
   */
  private static final class ShareAppsWrapper
      extends AppAggregateWrapper
  {

    private static final long serialVersionUID = 2052636444799761096L;

    public final boolean showStopAsking;

    /**
     * @param businessObject
     *          the application
     * @param showStopAsking
     *          whether the "stop asking" toggle should be displayed
     */
    public ShareAppsWrapper(AppAggregate businessObject, boolean showStopAsking)
    {
      super(businessObject);
      this.showStopAsking = showStopAsking;
    }

    @Override
    protected View createNewView(Activity context, AppAggregate businessObject)
    {
      return LayoutInflater.from(context).inflate(R.layout.share_apps_item, null);
    }

    @Override
    protected Object extractNewViewAttributes(Activity context, View view, AppAggregate businessObject)
    {
      return new ShareAppsAttributes(view, showStopAsking);
    }

    /**
     * Binding delegates to ShareAppsAttributes.update with this wrapper, so the row's click
     * targets point at it.
     */
    @Override
    protected void updateView(Activity context, Object attributes, View view, AppAggregate businessObject, int position)
    {
      ((ShareAppsAttributes) attributes).update(((Smarted) context).getHandler(), this);
    }

    /**
     * A row click toggles selection unless the application is marked stop-asking, in which case it
     * is ignored. The toggle vibrates, redraws the row and broadcasts the new state so the
     * selection handler learns it. Returning null opens no activity.
     */
    @Override
    public Intent computeIntent(Activity context, Object attributes, View view, AppAggregate businessObject,
        DetailsProvider.ObjectEvent event)
    {
      if (event == DetailsProvider.ObjectEvent.Clicked && (businessObject.attributes.containsKey("stopAsking") == false))
      {
        selected = !selected;

        final Vibrator vibrator = (Vibrator) view.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(view.getContext().getResources().getInteger(R.integer.vibrationDuration));

        ((ShareAppsAttributes) attributes).update(((Smarted) context).getHandler(), this);

        context.sendBroadcast(new Intent(AppPublics.MultiSelectionHandler.ACTION_SELECTION).putExtra("businessObject",
            businessObject).putExtra("selected", selected));
      }

      return null;
    }
  }

  /**
   * Holds a row's child views, found once per inflated view; update rebinds them and stores the
   * wrapper as tag on the toggle and the check, so onClick acts on the wrapper currently bound.
   */
  private static final class ShareAppsAttributes
      implements View.OnClickListener
  {

    private final ToggleButton stopAsking;

    private final ImageView check;

    private final ImageView icon;

    private final TextView title;

    private final TextView category;

    private final RatingBar rating;

    public ShareAppsAttributes(View view, boolean showStopAsking)
    {
      stopAsking = (ToggleButton) view.findViewById(R.id.stopAsking);
      // Both labels are the same string, so the toggle's text never changes and only its checked
      // state shows the marker.
      stopAsking.setTextOn(stopAsking.getContext().getString(R.string.ShareApps_stopAsking));
      stopAsking.setTextOff(stopAsking.getContext().getString(R.string.ShareApps_stopAsking));

      // Outside wizard mode the toggle is live; in wizard mode it is removed from the layout.
      if (showStopAsking == true)
      {
        stopAsking.setOnClickListener(this);
      }
      else
      {
        stopAsking.setVisibility(View.GONE);
      }
      check = (ImageView) view.findViewById(R.id.check);
      check.setOnClickListener(this);
      icon = (ImageView) view.findViewById(R.id.icon);
      title = (TextView) view.findViewById(R.id.title);
      category = (TextView) view.findViewById(R.id.category);
      rating = (RatingBar) view.findViewById(R.id.rating);
    }

    public void onClick(View view)
    {
      if (view == stopAsking)
      {
        final ShareAppsWrapper wrapper = (ShareAppsWrapper) stopAsking.getTag();
        // Toggling the marker also hides the check mark while marked, matching update, since a
        // marked row cannot be selected by row clicks.
        if (wrapper.getBusinessObject().attributes.containsKey("stopAsking") == true)
        {
          wrapper.getBusinessObject().attributes.remove("stopAsking");
          check.setVisibility(View.VISIBLE);
        }
        else
        {
          wrapper.getBusinessObject().attributes.put("stopAsking", "");
          check.setVisibility(View.INVISIBLE);
        }
        // A marked row is selected, so that sharing records it; unmarked, it gets its own selection back.
        stopAsking.getContext().sendBroadcast(new Intent(AppPublics.MultiSelectionHandler.ACTION_SELECTION).putExtra("businessObject",
            wrapper.getBusinessObject()).putExtra("selected", wrapper.selected == true || wrapper.getBusinessObject().attributes.containsKey("stopAsking") == true));
      }
      else if (view == check)
      {
        final AppAggregateWrapper wrapper = (AppAggregateWrapper) check.getTag();
        // The check mark toggles selection directly without a stop-asking test; for a marked row
        // it is invisible and so receives no taps.
        wrapper.selected = !wrapper.selected;
        check
            .setImageResource(wrapper.selected == true ? R.drawable.btn_check_buttonless_on
                : R.drawable.btn_check_buttonless_off);

        final Vibrator vibrator = (Vibrator) view.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(view.getContext().getResources().getInteger(R.integer.vibrationDuration));

        check.getContext().sendBroadcast(
            new Intent(AppPublics.MultiSelectionHandler.ACTION_SELECTION).putExtra("businessObject",
                wrapper.getBusinessObject()).putExtra("selected", wrapper.selected));
      }
    }

    public void update(Handler handler, ShareAppsWrapper wrapper)
    {
      stopAsking.setTag(wrapper);
      stopAsking.setChecked(wrapper.getBusinessObject().attributes.containsKey("stopAsking"));
      // The check mark is hidden for marked rows and otherwise drawn on or off according to
      // selected.
      check
          .setVisibility(wrapper.getBusinessObject().attributes.containsKey("stopAsking") ? View.INVISIBLE
              : View.VISIBLE);
      check.setImageResource(wrapper.selected == true ? R.drawable.btn_check_buttonless_on
          : R.drawable.btn_check_buttonless_off);
      check.setTag(wrapper);
      // The icon is fetched by application id through the shared downloader, using
      // MyAppsActivity's icon instructions and the activity's handler.
      AdvancedBitmapDownloader.getInstance().get(icon, wrapper.getBusinessObject().marketApplication.applicationId,
          null, handler, MyAppsActivity.ICON_INSTRUCTIONS);
      title.setText(wrapper.getBusinessObject().marketApplication.applicationName);
      category.setText(wrapper.getBusinessObject().marketApplication.applicationCategory);
      // Unrated applications show zero stars instead of their stored rating value.
      rating
          .setRating(wrapper.getBusinessObject().accountApplication.isRated() == false ? 0 : wrapper
              .getBusinessObject().accountApplication.rating);
    }
  }

  /**
   * Indicates whether the current activity should act in a wizard mode or not.
   */
  private boolean isWizard;

  @Override
  protected void onRetrieveDisplayObjectCustom2()
  {
    // isWizard is set only here, so a missing "wizardMode" extra leaves the screen in its normal
    // mode; fast scrolling is then enabled only for the wizard.
    if (getIntent().getBooleanExtra("wizardMode", false) == true)
    {
      isWizard = true;
    }

    if (isWizard == true)
    {
      getWrappedListView().getListView().setFastScrollEnabled(true);
    }

    // The header HTML comes from a raw resource; if reading fails the header is left out and the
    // rest of the screen still builds.
    final WebView webView = new WebView(this);
    final InputStream inputStream = getResources().openRawResource(R.raw.share_apps_header);
    try
    {
      webView.loadDataWithBaseURL("file:///android_asset/", WebServiceCaller.getString(inputStream), "text/html",
          "utf-8", null);
      getWrappedListView().addHeaderFooterView(true, true, webView);
    }
    catch (IOException exception)
    {
    }
    getWrappedListView().addHeaderFooterView(false, true, footer);
    footer.setVisibility(View.VISIBLE);
    // Only button2 is used: it starts as skip and disabled, is enabled once display objects are
    // filled in onFullfillDisplayObjectsCustom, and its arrow drawable needs explicit bounds for
    // setCompoundDrawables.
    button1.setVisibility(View.INVISIBLE);
    button2.setText(R.string.skip);
    button2.setEnabled(false);
    Drawable drawable = getResources().getDrawable(R.drawable.ic_btn_next);
    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    button2.setCompoundDrawables(null, null, drawable, null);
  }

  @Override
  protected void onFullfillDisplayObjectsCustom()
  {
    button2.setEnabled(true);
  }

  @Override
  protected void onFirstButton()
  {
    // We do nothing
  }

  @Override
  protected void onSecondButton()
  {
    // The same share(false) call runs whether the button reads share or skip; handleForSharing
    // decides what each selected row contributes.
    share(false);
  }

  @Override
  public void onSelectionChanged(boolean previouslyAtLeastOneSelected, boolean atLeastOneSelected,
      List<AppAggregate> selectedObjects)
  {
    // Outside wizard mode the label ignores rows selected only because they are marked
    // stop-asking; for example a single selected row that is marked still leaves the button on
    // skip.
    if (isWizard == false)
    {
      // This flag becomes true when at least one selected application has no
      // "stopAsking" marker. The button then reads "share". An empty selection leaves it false and
      // the button reads "skip".
      boolean someToShare = false;
      for (AppAggregate businessObject : selectedObjects)
      {
        if (businessObject.attributes.containsKey("stopAsking") == false)
        {
          someToShare = true;
          break;
        }
      }
      onItemsSelected(someToShare);
    }
    else
    {
      super.onSelectionChanged(previouslyAtLeastOneSelected, atLeastOneSelected, selectedObjects);
    }
  }

  @Override
  protected void onItemsSelected(boolean state)
  {
    // We change the name of the "button2" when needed
    button2.setText(state == true ? R.string.share : R.string.skip);
  }

  @Override
  protected boolean takeIntoAccountInstalledApplicationsChanged()
  {
    return false;
  }

  @Override
  protected List<AccountApplication> getAccountApplications()
      throws Values.CacheException
  {
    if (isWizard == true)
    {
      // resumeDone makes resume run only on the first pass of the polling loop, which then
      // rechecks isOver every two seconds; an interruption ends the wait and returns null instead
      // of the applications.
      boolean resumeDone = false;
      // If we are in a wizard mode, we wait for the end of the registration process
      while (KappsApplication.getRegistrationProcess().isOver(this) == false)
      {
        if (resumeDone == false)
        {
          if (log.isDebugEnabled())
          {
            log.debug("Resuming the registration process");
          }
          KappsApplication.getRegistrationProcess().resume(this);
          resumeDone = true;
        }
        try
        {
          if (log.isDebugEnabled())
          {
            log.debug("The registration process is not over: waiting for its completion");
          }
          Thread.sleep(2000);
        }
        catch (InterruptedException exception)
        {
          if (log.isErrorEnabled())
          {
            log.error("Could not wait properly until the applications are eventually declared");
          }
          return null;
        }
      }

      return super.getAccountApplicationsCommon();
    }
    else
    {
      // We only keep the applications whose package name is provided by the Intent
      final List<AccountApplication> accountApplications = new ArrayList<AccountApplication>(
          super.getAccountApplicationsCommon());
      // An account application is kept only if its package name equals one of these; with
      // packageNames {"a.b"}, an account for "c.d" is removed. The removals act on the copy made
      // above, not on the list returned by getAccountApplicationsCommon.
      final String[] packageNames = getIntent().getStringArrayExtra("packageNames");
      for (Iterator<AccountApplication> iterator = accountApplications.iterator(); iterator.hasNext();)
      {
        final AccountApplication accountApplication = iterator.next();
        boolean found = false;
        for (String packageName : packageNames)
        {
          if (packageName.equals(accountApplication.packageName) == true)
          {
            found = true;
            break;
          }
        }
        if (found == false)
        {
          iterator.remove();
        }
      }
      return accountApplications;
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void computeWrappers(List<DetailsProvider.BusinessViewWrapper<?>> wrappers, Contact contact,
      Map<String, Integer> installedApplications, List<AccountApplication> accountApplications,
      List<ApplicationResult> marketApplications)
  {
    super.computeWrappersCommon(wrappers, installedApplications, accountApplications, marketApplications);
    // By default, we check the non shared yet, but rated applications
    for (DetailsProvider.BusinessViewWrapper<?> viewWrapper : wrappers)
    {
      if (viewWrapper instanceof AppAggregateWrapper)
      {
        final AppAggregateWrapper appAggregateWrapper = (AppAggregateWrapper) viewWrapper;
        if (appAggregateWrapper.getBusinessObject().accountApplication.shared == false
            && appAggregateWrapper.getBusinessObject().accountApplication.isRated() == true)
        {
          // Both the wrapper flag and the multi-selection handler are set, so the drawn check mark
          // and the handler's selection agree; unrated or already shared applications start
          // unchecked.
          appAggregateWrapper.selected = true;
          multiSelectionHandler.setSelection(appAggregateWrapper.getBusinessObject(), true);
        }
      }
    }
  }

  @Override
  protected AppAggregateWrapper computeApplicationWrapper(AccountApplication accountApplication,
      ApplicationResult marketApplication, Integer installedVersionCode)
  {
    // The stop-asking toggle is shown only outside wizard mode.
    return new ShareAppsWrapper(
        new AppAggregate(accountApplication, accountApplication, marketApplication, installedVersionCode),
        !isWizard);
  }

  @Override
  protected void handleForSharing(List<String> applicationIds, List<ApplicationResult> notRatedMarketApplications,
      List<ApplicationResult> stopAskingMarketApplications, AppAggregate appAggregate)
  {
    // A marked application goes only to the stop-asking list; otherwise its id is shared, and an
    // unrated one is also added to the not-rated list.
    if (appAggregate.attributes.containsKey("stopAsking") == true)
    {
      stopAskingMarketApplications.add(appAggregate.marketApplication);
    }
    else
    {
      applicationIds.add(appAggregate.marketApplication.applicationId);
      if (appAggregate.accountApplication.isRated() == false)
      {
        notRatedMarketApplications.add(appAggregate.marketApplication);
      }
    }
  }

  @Override
  public List<StaticMenuCommand> getMenuCommands()
  {
    // A single cancel command that logs out, enabled only in wizard mode.
    final List<StaticMenuCommand> menuCommands = new ArrayList<StaticMenuCommand>();
    menuCommands.add(new StaticMenuCommand(android.R.string.cancel, '1', 'c',
        android.R.drawable.ic_menu_close_clear_cancel, new Commands.StaticExecutable()
        {

          public void run()
          {
            SettingsActivity.logout(ShareAppsActivity.this);
          }

          public boolean isEnabled()
          {
            return isWizard == true;
          }

        }));
    return menuCommands;
  }

  @Override
  protected void onRatingCampaignOver(boolean wasRatingDone)
  {
    // Nothing happens unless rating was done. In wizard mode the WizardRun event is recorded; the
    // calling intent, when given, is relaunched with FLAG_ACTIVITY_CLEAR_TOP, and the screen
    // finishes either way.
    if (wasRatingDone == true)
    {
      if (isWizard == true)
      {
        KappsApplication.getEventHandler().remember(this, KappsApplication.Event.WizardRun);
      }
      final Intent callingIntent = getIntent().getParcelableExtra("com.talvovel.droid4me.callingIntent");
      if (callingIntent != null)
      {
        callingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(callingIntent);
      }
      finish();
    }
  }

  /**
   * Orders rated applications before unrated ones and rated ones by descending rating (ratings 5
   * and 3 give 3 - 5 = -2, so the 5 comes first). Equal ratings and unrated pairs fall back to the
   * most recent lastModificationDate first, and equal dates give 0.
   */
  public int compare(AccountApplication object1, AccountApplication object2)
  {
    if (object1.isRated() == true && object2.isRated() == false)
    {
      return -1;
    }
    else if (object1.isRated() == false && object2.isRated() == true)
    {
      return +1;
    }
    else if (object1.isRated() == true && object2.isRated() == true && object1.rating != object2.rating)
    {
      return object2.rating - object1.rating;
    }
    else
    {
      if (object1.lastModificationDate.before(object2.lastModificationDate) == true)
      {
        return +1;
      }
      else if (object2.lastModificationDate.before(object1.lastModificationDate) == true)
      {
        return -1;
      }
    }
    return 0;
  }

}
