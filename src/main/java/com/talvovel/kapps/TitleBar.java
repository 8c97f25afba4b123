package com.talvovel.kapps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.AndroidRuntimeException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvovel.droid4me.app.ActivityController.Interceptor.InterceptorEvent;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.ProgressHandler;
import com.talvovel.droid4me.app.Smarted;
import com.talvovel.droid4me.framework.Events;
import com.talvovel.droid4me.ws.WebServiceCaller;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

/**
 * Allows to manage a TitleBar.
 * 
 */
final class TitleBar
{

  /**
   * Holds the views of one custom title bar. As a ProgressHandler, show and dismiss switch the
   * refresh slot between the progress circle and the button.
   */
  static final class TitleBarAttributes
      extends ProgressHandler
  {

    private final ViewGroup view;

    private final View homeBlock;

    final ImageButton home;

    private final TextView title;

    private final View action1Block;

    final ImageButton action1;

    private final View action2Block;

    final ImageButton action2;

    private final View action3Block;

    final ImageButton action3;

    private final View refreshBlock;

    private final View refreshSeparator;

    private final ImageButton refresh;

    private final ProgressBar refreshProgress;

    private final View searchBlock;

    private final ImageButton search;

    private final View myAccountBlock;

    private final ImageButton myAccount;

    private final View helpBlock;

    private final ImageButton showHelp;

    private boolean enabledRefresh;

    public TitleBarAttributes(Activity activity, View view)
    {
      this.view = (ViewGroup) view;

      homeBlock = view.findViewById(R.id.titleBarHomeBlock);
      home = (ImageButton) view.findViewById(R.id.titleBarHome);

      title = (TextView) view.findViewById(R.id.titleBarTitle);
      setTitle(activity.getTitle());

      action1Block = view.findViewById(R.id.titleBarAction1Block);
      action1 = (ImageButton) view.findViewById(R.id.titleBarAction1);

      action2Block = view.findViewById(R.id.titleBarAction2Block);
      action2 = (ImageButton) view.findViewById(R.id.titleBarAction2);

      action3Block = view.findViewById(R.id.titleBarAction3Block);
      action3 = (ImageButton) view.findViewById(R.id.titleBarAction3);

      refreshBlock = view.findViewById(R.id.titleBarRefreshBlock);
      refreshSeparator = view.findViewById(R.id.titleBarRefreshSeparator);
      refresh = (ImageButton) view.findViewById(R.id.titleBarRefresh);
      refreshProgress = (ProgressBar) view.findViewById(R.id.titleBarRefreshProgress);

      searchBlock = view.findViewById(R.id.titleBarSearchBlock);
      search = (ImageButton) view.findViewById(R.id.titleBarSearch);

      myAccountBlock = view.findViewById(R.id.titleBarMyAccountBlock);
      myAccount = (ImageButton) view.findViewById(R.id.titleBarMyAccount);

      // We force the icon to be the default
      home.setImageResource(R.drawable.ic_title_home);

      helpBlock = view.findViewById(R.id.titleBarHelpBlock);
      showHelp = (ImageButton) view.findViewById(R.id.titleBarShowHelp);

      // We reinitialize everything to be consistent
      setShowHome(-1, null);
      setShowRefresh(null);
      setShowSearch(null);
      setShowAction1(-1, null);
      setShowAction2(-1, null);
      setShowAction3(-1, null);
    }

    public void setTitle(CharSequence title)
    {
      this.title.setText(title);
    }

    /**
     * -1 means no home icon, so the block is hidden. The button is enabled only when a listener is
     * given.
     */
    public void setShowHome(int iconResourceId, View.OnClickListener onClickListener)
    {
      if (iconResourceId != -1)
      {
        homeBlock.setVisibility(View.VISIBLE);
        home.setImageResource(iconResourceId);
      }
      else
      {
        homeBlock.setVisibility(View.GONE);
        home.setImageDrawable(null);
      }

      home.setEnabled(onClickListener != null);
      home.setOnClickListener(onClickListener);
    }

    public void setShowAction1(int iconResourceId, View.OnClickListener onClickListener)
    {
      setShowAction(action1Block, action1, iconResourceId, onClickListener);
    }

    public void setShowAction2(int iconResourceId, View.OnClickListener onClickListener)
    {
      setShowAction(action2Block, action2, iconResourceId, onClickListener);
    }

    public void setShowAction3(int iconResourceId, View.OnClickListener onClickListener)
    {
      setShowAction(action3Block, action3, iconResourceId, onClickListener);
    }

    /**
     * Visibility follows the listener, not the icon. An icon given without a listener still leaves
     * the block GONE.
     */
    private void setShowAction(View actionBlockView, ImageButton actionButton, int iconResourceId,
        View.OnClickListener onClickListener)
    {
      if (iconResourceId != -1)
      {
        actionButton.setImageResource(iconResourceId);
      }
      else
      {
        actionButton.setImageDrawable(null);
      }

      actionBlockView.setVisibility(onClickListener != null ? View.VISIBLE : View.GONE);
      actionButton.setOnClickListener(onClickListener);
    }

    /**
     * The refresh block always stays VISIBLE, and the button and separator become INVISIBLE rather
     * than GONE. Their slot keeps its width, so the progress circle in the same block always has
     * room, even when no refresh listener is given.
     */
    private void setShowRefresh(View.OnClickListener onClickListener)
    {
      this.enabledRefresh = onClickListener != null;

      refreshBlock.setVisibility(View.VISIBLE);
      refreshSeparator.setVisibility(this.enabledRefresh ? View.VISIBLE : View.INVISIBLE);
      refresh.setVisibility(this.enabledRefresh ? View.VISIBLE : View.INVISIBLE);
      refresh.setOnClickListener(onClickListener);
    }

    private void setShowSearch(View.OnClickListener onClickListener)
    {
      searchBlock.setVisibility(onClickListener != null ? View.VISIBLE : View.GONE);
      search.setOnClickListener(onClickListener);
    }

    private void setShowMyAccount(View.OnClickListener onClickListener)
    {
      myAccountBlock.setVisibility(onClickListener != null ? View.VISIBLE : View.GONE);
      myAccount.setOnClickListener(onClickListener);
    }

    public void onProgress(boolean isLoading)
    {
      toggleRefresh(isLoading);
    }

    public void toggleRefresh(boolean isLoading)
    {
      // enabledRefresh is remembered from setShowRefresh. Without a refresh listener the button
      // stays invisible whatever the loading state.
      if (this.enabledRefresh)
      {
        // We hide the refresh button while loading, so that the loading circle takes its place
        refresh.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
      }
      // We display the loading circle icon
      refreshProgress.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void dismiss(Activity activity, Object progressExtra)
    {
      toggleRefresh(false);
    }

    @Override
    protected void show(Activity activity, Object progressExtra)
    {
      toggleRefresh(true);
    }

    /**
     * The home button is disabled so that its default click behavior does not run.
     */
    public void setHome(int homeImageResourceId)
    {
      homeBlock.setVisibility(View.VISIBLE);
      home.setImageResource(homeImageResourceId);
      // We disable the default behavior
      home.setEnabled(false);
    }

    public void setOnHelp(View.OnClickListener onClickListener)
    {
      showHelp.setOnClickListener(onClickListener);
    }

    /**
     * Besides removing the help block from the bar, the parent container gets the plain title bar
     * height back, sized from R.dimen.titleBarHeight. This only happens when the parent is a View.
     */
    private void dismissHelp()
    {
      view.removeView(helpBlock);
      if (view.getParent() != null && view.getParent() instanceof View)
      {
        final View titleContainer = (View) view.getParent();
        titleContainer.getLayoutParams().height = (int) view.getResources().getDimension(R.dimen.titleBarHeight);
      }
    }

    public void showHelp(TitleBarHelpFeature titleBarHelpFeature, Events.OnBusinessCompletion<Boolean> onDoNotShowHelpAgain)
    {
      final WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
      //first step get the display width and height
      int displayWidth = wm.getDefaultDisplay().getWidth();
      final int displayHeight = wm.getDefaultDisplay().getHeight();

      final View helpView = LayoutInflater.from(view.getContext()).inflate(R.layout.title_bar_help, null);
      // The popup is as wide as the display and a third of its height, e.g. 480x800 gives 480x266
      // (800 / 3.0 = 266.67, truncated). It is not focusable but accepts outside touches.
      final PopupWindow window = new PopupWindow(helpView, displayWidth, (int) (displayHeight / 3.0f), false);
      window.setTouchable(true);
      window.setOutsideTouchable(true);

      final TextView text = (TextView) helpView.findViewById(R.id.text);
      final ImageButton hide = (ImageButton) helpView.findViewById(R.id.hide);
      final CheckBox doNotShowAgain = (CheckBox) helpView.findViewById(R.id.doNotShowAgain);

      hide.setOnClickListener(new View.OnClickListener()
      {

        @Override
        public void onClick(View view)
        {
          if (view == hide)
          {
            window.dismiss();
            if (!doNotShowAgain.isChecked())
            {
              showHelp.setVisibility(View.VISIBLE);
            }
            // The checkbox state is reported on every hide, true or false. The help button comes
            // back only when it is left unchecked.
            onDoNotShowHelpAgain.done(doNotShowAgain.isChecked());
          }
        }
      });

      final InputStream inputStream = text.getContext().getResources().openRawResource(titleBarHelpFeature.getHelpResoureId());
      String helpText;
      try
      {
        helpText = WebServiceCaller.getString(inputStream);
      }
      catch (IOException exception)
      {
        // If the raw resource cannot be read, the popup shows "???" instead.
        helpText = "???";
      }
      text.setText(Html.fromHtml(helpText, new Html.ImageGetter()
      {

        @Override
        public Drawable getDrawable(String smartId)
        {
          // An img source may end with one "/", which is stripped, e.g. "ic_foo/" becomes
          // "ic_foo". A name with no matching drawable yields identifier 0, for which getDrawable
          // throws.
          final String correctedSmartId = smartId.endsWith("/") ? smartId.substring(0, smartId.length() - 1) : smartId;
          final int resourceId = text.getContext().getResources()
              .getIdentifier(correctedSmartId, "drawable", text.getContext().getPackageName());
          final Drawable drawable = text.getResources().getDrawable(resourceId);
          drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
          return drawable;
        }
      }, null));

      // We hide this button when the help popup block is visible
      showHelp.setVisibility(View.INVISIBLE);

      // We set the focus on the button which hides the help popup
      hide.requestFocus();

      // We display the popup window where the default height is subtracted
      final int heightMargin = text.getContext().getResources().getDimensionPixelSize(R.dimen.titleBarHelpBorderHeight);
      // The negative y offset lifts the popup by the help border height, so it overlaps the bottom
      // border of the help block.
      window.showAsDropDown(helpBlock, 0, -heightMargin);
    }

    /**
     * No connectivity gives a grey background. Otherwise the background is removed.
     */
    public void setConnectivity(boolean hasConnectivity)
    {
      if (hasConnectivity == false)
      {
        view.setBackgroundColor(title.getResources().getColor(R.color.grey));
      }
      else
      {
        view.setBackgroundDrawable(null);
      }
    }
  }

  /**
   * One per activity. It listens to loading broadcasts plus CONNECTIVITY_ACTION, handles clicks on
   * the title bar buttons, and receives the "don't show again" answer of the help popup.
   */
  static final class TitleBarAggregate
      extends AppPublics.LoadingBroadcastListener
      implements View.OnClickListener, Events.OnBusinessCompletion<Boolean>
  {

    static final String CONNECTIVITY_ACTION = "connectivityAction";

    static final String HAS_CONNECTIVITY = "hasConnectivity";

    // Whether the custom title feature could be obtained for the activity, in which case the title bar is created
    private final boolean customTitleSupported;

    private final Intent homeActivityIntent;

    private TitleBarAttributes attributes;

    private TitleBarRefreshFeature onRefresh;

    public TitleBarAggregate(Activity activity, boolean customTitleSupported, Intent homeActivityIntent)
    {
      super(activity, true);
      this.customTitleSupported = customTitleSupported;
      this.homeActivityIntent = homeActivityIntent;
    }

    /**
     * Gives access to the various user interface displayed in the title bar.
     */
    TitleBarAttributes getAttributes()
    {
      return attributes;
    }

    /**
     * The aggregate itself is the click listener. A refresh click goes through onClick, which
     * calls onRefresh.
     */
    private void setOnRefresh(TitleBarRefreshFeature onRefresh)
    {
      this.onRefresh = onRefresh;
      attributes.setShowRefresh(onRefresh != null ? this : null);
    }

    private void setOnSearch(TitleBarShowSearchFeature onSearch)
    {
      attributes.setShowSearch(onSearch != null ? this : null);
    }

    @Override
    public IntentFilter getIntentFilter()
    {
      final IntentFilter intentFilter = super.getIntentFilter();
      intentFilter.addAction(TitleBarAggregate.CONNECTIVITY_ACTION);
      return intentFilter;
    }

    @Override
    public void onReceive(Intent intent)
    {
      // A connectivity broadcast without the extra counts as connected. An embedded activity has
      // no bar of its own: its parent, top level, colours the bar. super.onReceive is still called
      // for every intent so that loading broadcasts keep working.
      if (intent.getAction().equals(TitleBarAggregate.CONNECTIVITY_ACTION) && getActivity().getParent() == null)
      {
        attributes.setConnectivity(intent.getBooleanExtra(TitleBarAggregate.HAS_CONNECTIVITY, true));
      }
      super.onReceive(intent);
    }

    @Override
    protected void onLoading(boolean isLoading)
    {
      // attributes is only built for top-level activities. An embedded activity therefore forwards
      // its loading state to its parent's class by broadcast instead of touching its own bar.
      if (getActivity().getParent() == null)
      {
        // The Activity is top level, so we handle the refresh logo ourselves
        attributes.toggleRefresh(isLoading);
      }
      else
      {
        // The activity is embedded into a parent activity, we ask the parent to display or remove the loading refresh logo
        AppPublics.LoadingBroadcastListener.broadcastLoading(getActivity(), getActivity().getParent().getClass(), isLoading, true);
      }
    }

    /**
     * A click only reaches here from the buttons whose listener is this aggregate. The help branch
     * can cast the activity because the help listener is only attached when hasHelp, which
     * requires TitleBarHelpFeature.
     */
    public void onClick(View view)
    {
      if (view == attributes.home && homeActivityIntent != null)
      {
        // setFlags replaces any flags already on the shared home intent. CLEAR_TOP together with
        // finish() leaves the home activity on top.
        getActivity().startActivity(homeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        getActivity().finish();
      }
      else if (view == attributes.refresh && onRefresh != null)
      {
        onRefresh.onTitleBarRefresh();
      }
      else if (view == attributes.search)
      {
        getActivity().onSearchRequested();
      }
      else if (view == attributes.myAccount)
      {
        getActivity().startActivity(new Intent(getActivity(), MyAccountActivity.class));
      }
      else if (view == attributes.showHelp)
      {
        attributes.showHelp((TitleBarHelpFeature) getActivity(), this);
      }
    }

    /**
     * The choice is persisted and the help block is removed only when the user asked not to see it
     * again.
     */
    @Override
    public void done(Boolean value)
    {
      TitleBarHelpManager.getInstance().setDoNotShowHelpAgain(PreferenceManager.getDefaultSharedPreferences(getActivity()),
          (TitleBarHelpFeature) getActivity(), value);
      if (value)
      {
        // We only dismiss the help block only is the user decided so
        attributes.dismissHelp();
      }
    }

  }

  /**
   * Stateless singleton. All help state lives in shared preferences.
   */
  static final class TitleBarHelpManager
  {

    private final static TitleBarHelpManager instance = new TitleBarHelpManager();

    static TitleBarHelpManager getInstance()
    {
      return instance;
    }

    private TitleBarHelpManager()
    {
    }

    /**
     * Tells whether an help should be displayed.
     * 
     * @param activity
     *          the actual activity to display
     * @return {@code true} if an help should be displayed
     */
    private boolean hasHelp(Activity activity)
    {
      return (activity instanceof TitleBarHelpFeature) == true
          && isDoNotShowHelpAgain(PreferenceManager.getDefaultSharedPreferences(activity), (TitleBarHelpFeature) activity) == false;
    }

    /**
     * Tells whether the help for a certain activity must not be displayed again.
     * 
     * @param sharedPreferences
     *          the preferences where the help state is stored
     * @param activity
     *          the activity using the help
     * @return {@code true} if the help should not be displayed again for the current activity
     */
    private boolean isDoNotShowHelpAgain(SharedPreferences sharedPreferences, TitleBarHelpFeature activity)
    {
      // The key is the activity class name plus ".showHelp", stored in the default shared
      // preferences. true means the help is suppressed, and a missing key means it is shown.
      return sharedPreferences.getBoolean(activity.getClass().getName() + ".showHelp", false);
    }

    /**
     * Records that the help for a certain activity must not be displayed again, when the given value is {@code true}.
     * 
     * @param sharedPreferences
     *          the preferences where the help state is stored
     * @param activity
     *          the activity using the help
     * @param value
     *          the state of the "don't show again" state
     */
    public void setDoNotShowHelpAgain(SharedPreferences sharedPreferences, TitleBarHelpFeature activity, Boolean value)
    {
      // Only true is ever written, so a stored flag stays until resetHelps removes it. A null
      // value throws NullPointerException on unboxing.
      if (value == true)
      {
        sharedPreferences.edit().putBoolean(activity.getClass().getName() + ".showHelp", value).commit();
      }
    }

    /**
     * Reset all the help informations allowing to know if an help should be displayed again or not. For example, thanks to this method, it should be possible to implement
     * an option in a settings activity which will allow to request all "don't show again" for all kind of help.
     * 
     * @param sharedPreferences
     *          the preferences where the help states are stored
     */
    public void resetHelps(SharedPreferences sharedPreferences)
    {
      // Every key ending in ".showHelp" is removed in one editor and committed once, including
      // keys with that suffix that were not written by this class.
      final Map<String, ?> all = sharedPreferences.getAll();
      final Iterator<String> iterator = all.keySet().iterator();
      final SharedPreferences.Editor editor = sharedPreferences.edit();
      while (iterator.hasNext())
      {
        final String key = iterator.next();
        if (key.endsWith(".showHelp") == true)
        {
          editor.remove(key);
        }
      }
      editor.commit();
    }

  }

  /**
   * Indicates that this {@link Activity} has a help associated to it.
   * 
   */
  interface TitleBarHelpFeature
  {

    /**
     * @return the raw resource to display into the help box. The resource can embed drawables if necessary (using the 'img' HTML tag), whose source is the name
     *         of a drawable resource
     */
    int getHelpResoureId();

  }

  /**
   * Indicates that this {@link Activity} displays a refresh button in the title bar.
   * 
   */
  interface TitleBarRefreshFeature
  {

    void onTitleBarRefresh();
  }

  /**
   * Indicates that this {@link Activity} must not handle the title bar.
   * 
   */
  interface TitleBarDiscarded
  {
  }

  /**
   * Indicates that this {@link Activity} must handle the home button.
   * 
   */
  interface TitleBarShowHomeFeature
  {
  }

  /**
   * Indicates that this {@link Activity} must handle the search.
   * 
   */
  interface TitleBarShowSearchFeature
  {
  }

  /**
   * Indicates that this {@link Activity} must handle both search and home buttons.
   * 
   */
  interface TitleBarShowHomeAndSearchFeature
      extends TitleBarShowHomeFeature, TitleBarShowSearchFeature
  {
  }

  /**
   * Indicates that this {@link Activity} displays the "my account" button.
   * 
   */
  interface TitleBarShowMyAccountFeature
  {
  }

  /**
   * Called each time the event is published to this applicative controller.
   * 
   * @param activity
   *          the activity related to the received event
   * @param event
   *          the event that has been emitted
   * @param homeActivityIntent
   *          only used by the {@link TitleBarShowHomeFeature} activities. If not null, clicking on the home button will lead to open the new activity defined by this
   *          intent and finish the current one. Otherwise, nothing happens
   * @param defaultHomeResouceId
   *          the home icon used by the activities which are not {@link TitleBarShowHomeFeature}
   * @param defaultThemeResourceId
   *          the theme used by the activities which have no help to display
   * @param hasConnectivity
   *          whether the activity can have the network connectivity or not
   * @return {@code true} if the event has been handled, {@code false} otherwise
   */
  public static final boolean onLifeCycleEvent(Activity activity, InterceptorEvent event, Intent homeActivityIntent, int defaultHomeResouceId,
      int defaultThemeResourceId, boolean hasConnectivity)
  {
    // Runs in two phases. At onSuperCreateBefore the theme and the custom title feature are set
    // up, because Android only accepts requestWindowFeature before any content is added and throws
    // AndroidRuntimeException otherwise. At onContentChanged the title bar views are then built.
    // Non-Smarted activities at the first phase fall through and return false.
    if (event == InterceptorEvent.onSuperCreateBefore && activity instanceof TitleBarDiscarded == false)
    {
      // Before we have actually created the super activity container (ActivityGroup if this one is nested)
      final boolean requestWindowFeature;
      final boolean hasHelp = TitleBarHelpManager.getInstance().hasHelp(activity);
      activity.setTheme(hasHelp == true ? R.style.Theme_Kapps_Helped : defaultThemeResourceId);
      if (activity instanceof Smarted<?>)
      {
        if (activity.getParent() == null)
        {
          // The Activity is top level, so we handle the title bar ourselves
          try
          {
            requestWindowFeature = activity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
          }
          catch (AndroidRuntimeException exception)
          {
            // The custom title feature could not be requested
            return true;
          }
        }
        else
        {
          // The activity is embedded into a parent activity, the parent will display the title bar
          requestWindowFeature = true;
        }
        final TitleBarAggregate aggregate = new TitleBarAggregate(activity, requestWindowFeature, homeActivityIntent);
        final Smarted<TitleBarAggregate> smartedActivity = (Smarted<TitleBarAggregate>) activity;
        smartedActivity.setAggregate(aggregate);
        return true;
      }
    }
    else if (event == InterceptorEvent.onContentChanged && activity instanceof TitleBarDiscarded == false)
    {
      if (activity instanceof Smarted<?>)
      {
        final Smarted<TitleBarAggregate> smartedActivity = (Smarted<TitleBarAggregate>) activity;
        final TitleBarAggregate titleBarAggregate = smartedActivity.getAggregate();
        // onContentChanged can fire once per setContentView, so the bar is only built while
        // attributes is still null. If the custom title could not be obtained, or its request
        // threw, nothing is built.
        if (titleBarAggregate != null && titleBarAggregate.customTitleSupported == true && titleBarAggregate.attributes == null)
        {
          if (activity.getParent() == null)
          {
            // The Activity is top level, so we handle the title bar ourselves
            final boolean hasHelp = TitleBarHelpManager.getInstance().hasHelp(activity);
            // The layout is picked from the same hasHelp rule that chose the theme at
            // onSuperCreateBefore, so the helped theme goes with the helped layout. setFeatureInt
            // must come before findViewById(R.id.titleBar), or the bar is not yet in the window.
            activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, hasHelp == true ? R.layout.title_bar_helped : R.layout.title_bar);
            titleBarAggregate.attributes = new TitleBarAttributes(activity, activity.findViewById(R.id.titleBar));
            titleBarAggregate.attributes.setConnectivity(hasConnectivity);
            if (activity instanceof TitleBarRefreshFeature)
            {
              titleBarAggregate.setOnRefresh((TitleBarRefreshFeature) activity);
            }
            else
            {
              titleBarAggregate.setOnRefresh(null);
            }
            if (activity instanceof TitleBarShowHomeFeature)
            {
              // Activities with the home feature get the standard icon and this aggregate as click
              // handler. Others get the default icon with no listener, so the button is disabled,
              // and with -1 the block is hidden.
              titleBarAggregate.attributes.setShowHome(R.drawable.ic_title_home, titleBarAggregate);
            }
            else
            {
              titleBarAggregate.attributes.setShowHome(defaultHomeResouceId, null);
            }
            if (activity instanceof TitleBarShowSearchFeature)
            {
              titleBarAggregate.setOnSearch((TitleBarShowSearchFeature) activity);
            }
            else
            {
              titleBarAggregate.setOnSearch(null);
            }
            if (activity instanceof TitleBarShowMyAccountFeature)
            {
              titleBarAggregate.attributes.setShowMyAccount(titleBarAggregate);
            }
            else
            {
              titleBarAggregate.attributes.setShowMyAccount(null);
            }
            if (hasHelp == true)
            {
              // The help button only gets a listener when help is to be shown for this activity.
              titleBarAggregate.attributes.setOnHelp(titleBarAggregate);
            }
          }
          // Registration also happens for embedded activities, which have no attributes, so their
          // loading events still reach onLoading.
          smartedActivity.registerBroadcastListeners(titleBarAggregate);
        }
      }
      return true;
    }
    return false;
  }

}
