/*
 * Lists the account's latest connections, grouped under a gurus section and an others section,
 * with an HTML header and a send-button footer. Swiping a row sends a selection broadcast that
 * this activity's own listener routes to a MultiSelectionHandler. The handler's change callback
 * enables the send button, and pressing it sends tie invitations for the selected contacts on the
 * low-priority pool and then closes the screen. A connections-changed broadcast or the title bar
 * refresh reloads the list. fromCache, shared between onTitleBarRefresh and
 * retrieveBusinessObjectsList, decides whether that reload may use the cache.
 */
package com.talvovel.kapps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.Smarted;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.framework.DetailsProvider;
import com.talvovel.droid4me.ws.WebServiceCaller;
import com.talvovel.kapps.bo.AccountConnections;
import com.talvovel.kapps.bo.AccountContact;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Displays the latest {@link AccountConnections} results from the account:
 * <ul>
 * <li>Most active contacts</li>
 * <li>Contacts that are connected to others</li>
 * </ul>
 * 
 */
public final class LatestConnectionsActivity
    extends KappsListActivity
    implements AppPublics.BroadcastListenerProvider, TitleBar.TitleBarShowHomeFeature, TitleBar.TitleBarRefreshFeature,
    AppPublics.MultiSelectionHandler.OnMultiSelectionChanged<AccountContact>, View.OnClickListener
{

  /**
   * Send button of the footer, enabled only while at least one contact is selected.
   */
  private Button add;

  /**
   * Created in onRetrieveDisplayObjectsCustom; the broadcast listener and the click handler both
   * assume it exists by then.
   */
  private AppPublics.MultiSelectionHandler<AccountContact> multiSelectionHandler;

  /**
   * Will be set to <code>false</code> once the {@link TitleBar.TitleBarRefreshFeature refresh} button has been pressed, so that the
   * Kapps Web Service is used instead of the cache for the next retrieve.
   */
  private boolean fromCache = true;

  @Override
  public AppPublics.BroadcastListener getBroadcastListener()
  {
    // A connections change triggers a full reload. Any other received intent, here the selection
    // action, is handed to the multi-selection handler with this activity as its change callback.
    return new AppPublics.BroadcastListener()
    {
      public IntentFilter getIntentFilter()
      {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(KappsApplication.Notifier.ACTION_LATEST_CONNECTIONS_CHANGED);
        intentFilter.addAction(AppPublics.MultiSelectionHandler.ACTION_SELECTION);
        return intentFilter;
      }

      public void onReceive(Intent intent)
      {
        if (intent.getAction().equals(KappsApplication.Notifier.ACTION_LATEST_CONNECTIONS_CHANGED))
        {
          // Refresh the latest connections
          refreshBusinessObjectsAndDisplayAndNotifyBusinessObjectsChanged(false);
        }
        else if (multiSelectionHandler.onSelection(intent, LatestConnectionsActivity.this))
        {
        }
      }
    };
  }

  @Override
  protected int getEmptyListResourceId()
  {
    // Raw HTML that the base class shows when no connections come back.
    return R.raw.latest_connections_empty;
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom()
  {
    super.onRetrieveDisplayObjectsCustom();

    // The header WebView is created in code and added with a first flag of true; the footer below
    // uses false for the same flag.
    final WebView webView = new WebView(this);
    final InputStream inputStream = getResources().openRawResource(R.raw.latest_connections_header);

    try
    {
      final String content = WebServiceCaller.getString(inputStream);
      webView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "utf-8", null);
      getWrappedListView().addHeaderFooterView(true, true, webView);
    }
    catch (IOException exception)
    {
      // There is not much we can do
    }

    multiSelectionHandler = new AppPublics.MultiSelectionHandler<AccountContact>();
    // The button which sends the invitations to the selected accounts
    final View footer = LayoutInflater.from(this).inflate(R.layout.two_button_footer, null);
    // Reuses the two-button footer with its first button hidden, leaving only the send button.
    footer.findViewById(R.id.button1).setVisibility(View.GONE);
    add = (Button) footer.findViewById(R.id.button2);
    add.setText(R.string.send);
    // Stays disabled until onSelectionChanged reports a selection.
    add.setEnabled(false);
    add.setOnClickListener(this);
    getWrappedListView().addHeaderFooterView(false, true, footer);
  }

  @Override
  public int getViewTypeCount()
  {
    // Three row types: 0 for the coloured section headers, 1 for a plain SectionWrapper, 2 for
    // contact rows.
    return 3;
  }

  @Override
  public List<? extends DetailsProvider.BusinessViewWrapper<?>> retrieveBusinessObjectsList()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    final List<AccountConnections> accountConnectionsList;
    try
    {
      // We invoke the Kapps Web Service only if we refresh the content manually or if the notifier requires it
      accountConnectionsList = KappsApplication.getKappsServices().getLatestAccountConnections(
          fromCache == true && !KappsApplication.getNotifier().get(this, KappsApplication.NotificationKind.LatestConnections),
          KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID);
      // The notification is discarded and fromCache reset only after a successful call. On
      // CacheException both stay as they were, so the next retrieval again bypasses the cache.
      KappsApplication.getNotifier().discard(this, KappsApplication.NotificationKind.LatestConnections);
      fromCache = true;
    }
    catch (Values.CacheException exception)
    {
      // Wrapping reports the business objects as unavailable to the lifecycle.
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }

    final List<DetailsProvider.BusinessViewWrapper<?>> result = new ArrayList<DetailsProvider.BusinessViewWrapper<?>>();

    {
      // This first pass only decides whether the gurus header is needed; it stops early once both
      // a most-active entry and a guru without connections have been seen.
      boolean gurusSectionFound = false;
      boolean atLeastOneActiveIsFound = false;
      for (AccountConnections accountConnections : accountConnectionsList)
      {
        if (accountConnections.isMostActive() == true)
        {
          atLeastOneActiveIsFound = true;
        }
        if (accountConnections.hasNoConnectionAndIsGuru() == true)
        {
          gurusSectionFound = true;
        }
        if (atLeastOneActiveIsFound == true && gurusSectionFound == true)
        {
          // We already have computed all what we had to
          break;
        }
      }

      // The gurus header, when present, is placed ahead of every row.
      if (gurusSectionFound == true)
      {
        result.add(new LatestConnectionsSectionWrapper(getString(R.string.LatestConnections_gurus), R.layout.latest_connections_section,
            R.color.orange, R.drawable.timeline_new_gurus));
      }
    }

    {
      boolean othersSectionFound = false;
      // The second pass keeps the server order and inserts the others header just before the first
      // non-guru entry. For example, [guru A, guru B, active C] gives gurus header, A, B, others
      // header, C.
      for (AccountConnections accountConnections : accountConnectionsList)
      {
        if (accountConnections.hasNoConnectionAndIsGuru() == false && othersSectionFound == false)
        {
          result.add(new LatestConnectionsSectionWrapper(getString(R.string.LatestConnections_others), R.layout.latest_connections_section,
              R.color.light_green, R.drawable.timeline_new_kids));
          othersSectionFound = true;
        }
        result.add(new AccountConnectionWrapper(accountConnections));
      }
    }
    return result;
  }

  /**
   * With fromCache false, the next retrieval calls the web service whatever the notifier says.
   */
  public void onTitleBarRefresh()
  {
    fromCache = false;
    refreshBusinessObjectsAndDisplayAndNotifyBusinessObjectsChanged(false);
  }

  public void onClick(View view)
  {
    if (view == add)
    {
      // Runs off the UI thread inside a ProgressGuardedCommand given the title bar attributes;
      // getAggregate() must not be null here.
      AppPublics.LOW_PRIORITY_THREAD_POOL.execute(new AppPublics.ProgressGuardedCommand(this, getAggregate().getAttributes(), null)
      {

        @Override
        protected void runGuardedProgress()
            throws Exception
        {
          KappsApplication.getKappsServices().sendTieInvitations(KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID,
              multiSelectionHandler.getSelectedObjects(), null);
          // The screen closes only if sendTieInvitations returned without throwing.
          LatestConnectionsActivity.this.finish();
        }

      });
    }
  }

  @Override
  public void onSelectionChanged(boolean previouslyAtLeastOneSelected, boolean atLeastOneSelected, List<AccountContact> selectedObjects)
  {
    // Driven by the handler's callback, so the button follows whether anything is selected.
    add.setEnabled(atLeastOneSelected);
  }

  /**
   * Contact row of view type 2: a click opens AccountActivity for that account, and a swipe
   * changes its selection.
   */
  private final static class AccountConnectionWrapper
      extends DetailsProvider.BusinessViewWrapper<AccountConnections>
  {

    @Override
    public int getType(int position, AccountConnections businessObject)
    {
      return 2;
    }

    public AccountConnectionWrapper(AccountConnections businessObject)
    {
      super(businessObject);
    }

    @Override
    protected View createNewView(Activity activity, AccountConnections businessObject)
    {
      return LayoutInflater.from(activity).inflate(R.layout.latest_connections_contact, null);
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, AccountConnections businessObject)
    {
      return new AccountConnectionAttributes(view);
    }

    @Override
    protected void updateView(Activity activity, Object viewAttributes, View view, AccountConnections businessObject, int position)
    {
      ((AccountConnectionAttributes) viewAttributes).update(((Smarted<?>) activity).getHandler(), businessObject);
    }

    @Override
    public Intent computeIntent(Activity activity, Object viewAttributes, View view, AccountConnections businessObject,
        DetailsProvider.ObjectEvent objectEvent)
    {
      // The AccountConnections object itself travels as the "account" extra; every other event
      // falls back to the superclass intent.
      return objectEvent == DetailsProvider.ObjectEvent.Clicked ? new Intent(activity, AccountActivity.class).putExtra("account",
          businessObject) : super.computeIntent(activity, viewAttributes, view, businessObject, objectEvent);
    }

    @Override
    public boolean onObjectEvent(Activity activity, Object viewAttributes, View view, AccountConnections businessObject,
        DetailsProvider.ObjectEvent objectEvent)
    {
      // A swipe to the right selects the account for the invitations, a swipe to the left lets it go
      final boolean wiped = objectEvent == DetailsProvider.ObjectEvent.WipedLeftToRight || objectEvent == DetailsProvider.ObjectEvent.WipedRightToLeft;
      // The broadcast comes back through this activity's BroadcastListener to the multi-selection
      // handler; "selected" is true only for a left-to-right swipe.
      if (wiped == true)
      {
        activity.sendBroadcast(new Intent(AppPublics.MultiSelectionHandler.ACTION_SELECTION).putExtra("businessObject", businessObject).putExtra(
            "selected", objectEvent == DetailsProvider.ObjectEvent.WipedLeftToRight));
      }
      // Only swipes are reported as handled; other events return false.
      return wiped;
    }

  }

  /**
   * Reuses the contact row of MyContactsActivity with its kind label and action block hidden, and
   * fills the message with the reason the contact is listed.
   */
  final static class AccountConnectionAttributes
      extends MyContactsActivity.AccountContactAttributes
  {

    /**
     * Precedence matches update: a guru without connections first; then a contact with
     * connections, whose nicknames are inserted into the text; otherwise an active contact.
     */
    static CharSequence getReasonString(Context context, AccountConnections accountConnections)
    {
      final CharSequence result;
      if (accountConnections.hasNoConnectionAndIsGuru() == true)
      {
        // The contact is a Guru and has no connection
        result = context.getString(R.string.LatestConnections_isGuru);
      }
      else if (accountConnections.hasConnections() == true)
      {
        // The contact is connected to others
        result = context.getString(R.string.LatestConnections_connectedTo, accountConnections.getNickNamesString());
      }
      else
      {
        result = context.getString(R.string.LatestConnections_isActive);
      }
      return result;
    }

    public AccountConnectionAttributes(View view)
    {
      super(view);
      kind.setVisibility(View.GONE);
      actionBlock.setVisibility(View.GONE);
    }

    public void update(Handler handler, AccountConnections accountConnections)
    {
      // updateCommon fills the shared contact fields before the reason message is set.
      super.updateCommon(handler, accountConnections);
      final CharSequence contents = getReasonString(message.getContext(), accountConnections);
      final int textColor;
      final int icon;

      // Colour and icon follow the same precedence: orange with the guru icon; otherwise light
      // green, with the tie icon for connected contacts and the active icon for the rest.
      if (accountConnections.hasNoConnectionAndIsGuru() == true)
      {
        // The contact is a Guru and has no connection
        textColor = R.color.orange;
        icon = R.drawable.contact_guru;
      }
      else if (accountConnections.hasConnections() == true)
      {
        textColor = R.color.light_green;
        icon = R.drawable.account_tie;
      }
      else
      {
        textColor = R.color.light_green;
        icon = R.drawable.account_active;
      }
      updateMessage(contents, textColor, icon);
    }
  }

  /**
   * Section header of view type 0 with its own layout, background colour and image. Unlike
   * SectionWrapper it inflates viewResourceId with no fallback, so callers must pass a real layout
   * id.
   */
  private final static class LatestConnectionsSectionWrapper
      extends SectionWrapper
  {

    private final int colorResourceId;
    private final int imageResourceId;

    LatestConnectionsSectionWrapper(String businessObject, int viewResourceId, int backgroundColorResourceId, int iconResourceId)
    {
      super(businessObject, viewResourceId);
      colorResourceId = backgroundColorResourceId;
      imageResourceId = iconResourceId;
    }

    @Override
    public int getType(int position, String businessObject)
    {
      // Kept apart from the type 1 of a plain SectionWrapper, so recycled views of the two layouts
      // are never mixed.
      return 0;
    }

    @Override
    protected View createNewView(Activity activity, String businessObject)
    {
      return LayoutInflater.from(activity).inflate(viewResourceId, null);
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, String businessObject)
    {
      return new LatestConnectionsSectionAttributes(view);
    }

    @Override
    protected void updateView(Activity activity, Object viewAttributes, View view, String businessObject, int position)
    {
      ((LatestConnectionsSectionAttributes) viewAttributes).updateView(businessObject, colorResourceId, imageResourceId);
    }
  }

  static final class LatestConnectionsSectionAttributes
      extends SectionAttributes
  {

    /**
     * Looked up once per view, so each rebind only sets the text, colour and image.
     */
    private final View section;
    private final ImageView backgroundImage;

    LatestConnectionsSectionAttributes(View view)
    {
      super(view);
      section = view.findViewById(R.id.section);
      backgroundImage = (ImageView) view.findViewById(R.id.backgroundImage);
    }

    public void updateView(String businessObject, int colorResourceId, int backgroundImageResourceId)
    {
      super.updateView(businessObject);
      // The argument is a colour resource id, so it is resolved through the resources before being
      // applied.
      section.setBackgroundColor(section.getResources().getColor(colorResourceId));
      backgroundImage.setImageResource(backgroundImageResourceId);
    }

  }

}
