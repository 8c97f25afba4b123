/*
 * Loads the account's contacts, sorts them, and turns them into a list of section headers and
 * contact rows, with a summary header above the list that shows the contact count and offers add
 * and discover buttons. retrieveBusinessObjectsList fills the contacts and firstVisibleRow fields.
 * onSynchronizeDisplayObjects and onFulfillDisplayObjects then read those fields, so retrieval has
 * to run before them or the summary update fails on a null list. A contacts-changed broadcast, or
 * the title-bar refresh through the notifier, triggers a reload. Tapping a row's avatar opens a
 * quick action bar whose entries start services or screens for that contact.
 */
package com.talvovel.kapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.Smarted;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.framework.Commands;
import com.talvovel.droid4me.framework.DetailsProvider;
import com.talvovel.droid4me.menu.MenuCommand;
import com.talvovel.droid4me.menu.StaticMenuCommand;
import com.talvovel.kapps.bo.AccountConnections;
import com.talvovel.kapps.bo.AccountContact;
import com.talvovel.kapps.bo.Contact;
import com.talvovel.kapps.service.ContactInvitationService;
import com.talvovel.kapps.service.FollowAccountService;
import com.talvovel.kapps.service.TieAccountService;
import com.talvovel.kapps.service.UnfollowContactService;
import com.talvovel.kapps.service.UntieContactService;

import greendroid.widget.QuickAction;
import greendroid.widget.QuickActionBar;
import greendroid.widget.QuickActionWidget;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Displays the list of all the contacts user can have.
 * 
 * @see AccountContact
 */
public final class MyContactsActivity
    extends KappsListActivity
    implements AppPublics.BroadcastListenerProvider, TitleBar.TitleBarShowHomeFeature, TitleBar.TitleBarRefreshFeature,
    TitleBar.TitleBarShowMyAccountFeature, TitleBar.TitleBarHelpFeature, View.OnClickListener
{

  /**
   * Holds the summary header view and its three children, so they are looked up once and can be
   * compared by identity in onClick.
   */
  private static final class SummaryAttributes
  {

    private final View view;

    private final TextView text;

    private final View add;

    private final View discover;

    /**
     * Child lookups happen once here, so the view passed in must be the inflated
     * my_contacts_summary layout that holds these ids.
     */
    public SummaryAttributes(View view)
    {
      this.view = view;
      text = (TextView) view.findViewById(R.id.text);
      add = view.findViewById(R.id.add);
      discover = view.findViewById(R.id.discover);
    }

    /**
     * Click listeners are set again on every update, and the count comes from the list size; for
     * example, 5 contacts formats MyContacts_summary with 5. The list must not be null.
     */
    public void updateView(List<AccountContact> businessObject, View.OnClickListener onClickListener)
    {
      add.setOnClickListener(onClickListener);
      discover.setOnClickListener(onClickListener);
      text.setText(text.getContext().getString(R.string.MyContacts_summary, businessObject.size()));
    }

  }

  /**
   * Filled by retrieveBusinessObjectsList and read by onSynchronizeDisplayObjects for the summary
   * count; it holds every fetched contact, including ones that get no row.
   */
  private List<AccountContact> contacts;

  private SummaryAttributes summaryAttributes;

  /**
   * List index that onFulfillDisplayObjects scrolls to. It starts at 0 and is assigned only while
   * a pending section is being built.
   */
  private int firstVisibleRow = 0;

  /**
   * Implementation of {@link AppPublics.BroadcastListenerProvider} interface
   */

  public AppPublics.BroadcastListener getBroadcastListener()
  {
    // A new listener object is returned on each call, and it reacts to the contacts-changed action
    // alone.
    return new AppPublics.BroadcastListener()
    {

      public IntentFilter getIntentFilter()
      {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(KappsApplication.Notifier.ACTION_CONTACTS_CHANGED);
        return intentFilter;
      }

      public void onReceive(Intent intent)
      {
        // The filter already limits deliveries to this action; the check guards against any other
        // action reaching onReceive.
        if (intent.getAction().equals(KappsApplication.Notifier.ACTION_CONTACTS_CHANGED) == true)
        {
          refreshBusinessObjectsAndDisplayAndNotifyBusinessObjectsChanged(false);
        }
      }
    };
  }

  @Override
  protected int getEmptyListResourceId()
  {
    return R.raw.my_contacts_empty;
  }

  /**
   * Overrides the {@link KappsListActivity#onRetrieveDisplayObjectsCustom}
   */

  @Override
  protected final void onRetrieveDisplayObjectsCustom()
  {
    // The parent setup runs first, and only then is the summary header inflated and attached.
    // Inflating with a null parent leaves the header unattached until addHeaderFooterView places
    // it.
    super.onRetrieveDisplayObjectsCustom();
    getWrappedListView().getListView().setFastScrollEnabled(true);
    summaryAttributes = new SummaryAttributes(LayoutInflater.from(this).inflate(R.layout.my_contacts_summary, null));
    getWrappedListView().addHeaderFooterView(true, true, summaryAttributes.view);
  }

  @Override
  public int getViewTypeCount()
  {
    // Number of row view types declared to the list; contact wrappers built with the one-argument
    // constructor report type 0.
    return 3;
  }

  /**
   * Retrieves the {@link AccountContact} list from the KappsServices and groups it into the "pending sent", "pending received" and "tied"
   * sections.
   */

  @Override
  public List<? extends DetailsProvider.BusinessViewWrapper<?>> retrieveBusinessObjectsList()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    try
    {
      // The first argument is the negation of whether a Contacts notification is remembered. The
      // notification is then discarded, so the next load passes true unless a new notification is
      // remembered in between.
      contacts = KappsApplication.getKappsServices().getContacts(
          !KappsApplication.getNotifier().get(this, KappsApplication.NotificationKind.Contacts), KappsApplication.ACCOUNT_ID,
          KappsApplication.FRONT_ID);
      KappsApplication.getNotifier().discard(this, KappsApplication.NotificationKind.Contacts);
    }
    catch (Values.CacheException exception)
    {
      // A cache failure is rethrown as the life-cycle exception, so the framework treats the list
      // as unavailable.
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }
    // Sorts by AccountContact's natural order, and each section below keeps that order because it
    // is filled by scanning the sorted list.
    Collections.sort(contacts);
    boolean hasPendingReceived = false;
    boolean hasPendingSent = false;
    // A first pass only records which pending sections exist. Because received is tested first, a
    // contact that matches both predicates sets only hasPendingReceived.
    for (AccountContact contact : contacts)
    {
      if (contact.isPendingReceived() == true)
      {
        hasPendingReceived = true;
      }
      else if (contact.isPendingSent() == true)
      {
        hasPendingSent = true;
      }
    }
    List<DetailsProvider.BusinessViewWrapper<?>> wrappers = new ArrayList<DetailsProvider.BusinessViewWrapper<?>>();
    // Pending-sent rows come first, under their own header at index 0.
    if (hasPendingSent == true)
    {
      wrappers.add(new KappsListActivity.SectionWrapper(getString(R.string.MyContacts_pendingSent)));
      for (AccountContact contact : contacts)
      {
        if (contact.isPendingSent() == true)
        {
          wrappers.add(new AccountContactWrapper(contact));
        }
      }
    }
    if (hasPendingReceived == true)
    {
      // The scroll target is the pending-received header. For example, with 2 pending-sent
      // contacts the list holds a header and 2 rows, so this header lands at index 3.
      firstVisibleRow = wrappers.size();
      wrappers.add(new KappsListActivity.SectionWrapper(getString(R.string.MyContacts_pendingReceived)));
      for (AccountContact contact : contacts)
      {
        if (contact.isPendingReceived() == true)
        {
          wrappers.add(new AccountContactWrapper(contact));
        }
      }
    }
    // The tied header is added only when some pending section exists; with no pending contacts,
    // tied rows appear with no header at all.
    if (hasPendingReceived == true || hasPendingSent == true)
    {
      // With no pending-received section, the scroll target becomes the tied header, so the sent
      // section sits above the initial view.
      if (hasPendingReceived == false)
      {
        firstVisibleRow = wrappers.size();
      }
      wrappers.add(new KappsListActivity.SectionWrapper(getString(R.string.MyContacts_tied)));
    }
    // Contacts that match none of the pending-sent, pending-received or tied-or-following
    // predicates get no row, though they still count in the summary.
    for (AccountContact contact : contacts)
    {
      if (contact.isTiedOrFollowing() == true)
      {
        wrappers.add(new AccountContactWrapper(contact));
      }
    }
    return wrappers;
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    super.onFulfillDisplayObjects();
    // The header is shown only once the list is filled, and the list then scrolls to
    // firstVisibleRow with no top offset.
    summaryAttributes.view.setVisibility(View.VISIBLE);
    getWrappedListView().getListView().setSelectionFromTop(firstVisibleRow, 0);
  }

  @Override
  public void onSynchronizeDisplayObjects()
  {
    super.onSynchronizeDisplayObjects();
    // Passing this activity as the listener routes the header's add and discover taps to onClick.
    summaryAttributes.updateView(contacts, this);
  }

  @Override
  public List<StaticMenuCommand> getMenuCommands()
  {
    // The two options-menu entries open the same screens as the summary header buttons, with
    // '1'/'a' and '2'/'d' as shortcuts.
    List<StaticMenuCommand> commands = new ArrayList<StaticMenuCommand>();
    commands.add(new StaticMenuCommand(R.string.MyContacts_addContacts, '1', 'a', android.R.drawable.ic_menu_add, new Commands.StaticEnabledExecutable()
    {

      public void run()
      {
        addContacts();
      }
    }));
    commands.add(new StaticMenuCommand(R.string.MyContacts_discoverContacts, '2', 'd', R.drawable.ic_menu_discover, new Commands.StaticEnabledExecutable()
    {

      public void run()
      {
        discoverContacts();
      }
    }));
    return commands;
  }

  @Override
  public void onTitleBarRefresh()
  {
    refresh();
  }

  public int getHelpResoureId()
  {
    return R.raw.my_contacts_help;
  }

  public void onClick(View view)
  {
    // Compares views by identity against the summary header children; taps on any other view are
    // ignored.
    if (view == summaryAttributes.add)
    {
      addContacts();
    }
    else if (view == summaryAttributes.discover)
    {
      discoverContacts();
    }
  }

  private void addContacts()
  {
    startActivity(new Intent(this, SendInvitationActivity.class));
  }

  private void discoverContacts()
  {
    startActivity(new Intent(this, TieAccountsActivity.class));
  }

  /**
   * Remembers and broadcasts the contacts notification, so that the contacts get reloaded.
   */
  private void refresh()
  {
    // The page does not reload here. Remembering the notification makes the next retrieval read it
    // through getNotifier().get, which changes the first argument passed to getContacts.
    KappsApplication.getNotifier().rememberAndBroadcast(this, KappsApplication.NotificationKind.Contacts);
  }

  /**
   * Stores the {@link AccountContact} retrieved by the screen and displays detailed information about one of its contacts.
   */
  static final class AccountContactWrapper
      extends DetailsProvider.BusinessViewWrapper<AccountContact>
  {

    /**
     * View type reported to the list for every row built from this wrapper.
     */
    private final int type;

    /**
     * When set, this intent overrides the computed target for every click.
     */
    private final Intent onClickIntent;

    /**
     * When false, the row's action block stays hidden whatever the contact state.
     */
    private final boolean showAction;

    public AccountContactWrapper(AccountContact businessObject)
    {
      // Defaults used by this screen: type 0, no fixed click intent, and the action block shown.
      this(businessObject, 0, null, true);
    }

    public AccountContactWrapper(AccountContact businessObject, int type, Intent onClickIntent, boolean showAction)
    {
      super(businessObject);
      this.type = type;
      this.onClickIntent = onClickIntent;
      this.showAction = showAction;
    }

    @Override
    public int getType(int position, AccountContact businessObject)
    {
      return type;
    }

    @Override
    public boolean isEnabled(AccountContact businessObject)
    {
      // The row for the user's own account is disabled, so it does not react as an enabled row.
      return businessObject.isSelf() == false;
    }

    @Override
    public String getName(AccountContact businessObject)
    {
      return businessObject.nickName;
    }

    @Override
    protected View createNewView(Activity activity, AccountContact businessObject)
    {
      return LayoutInflater.from(activity).inflate(R.layout.my_contacts_contact, null);
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, AccountContact businessObject)
    {
      return new AccountContactAttributes(view);
    }

    /**
     * Assumes the hosting activity implements Smarted and that viewAttributes came from
     * extractNewViewAttributes; otherwise the casts throw ClassCastException.
     */
    @Override
    protected void updateView(Activity activity, Object viewAttributes, View view, AccountContact businessObject, int position)
    {
      ((AccountContactAttributes) viewAttributes).update(((Smarted) activity).getHandler(), businessObject, showAction);
    }

    @Override
    public Intent computeIntent(Activity activity, Object viewAttributes, View view, AccountContact businessObject,
        DetailsProvider.ObjectEvent objectEvent)
    {
      // Only clicks produce an intent. A fixed intent wins; tied or following contacts open the
      // group screen if Guru and the apps screen otherwise; pending contacts open the account
      // screen. Any other event, or a contact matching none of these, returns null.
      if (objectEvent == DetailsProvider.ObjectEvent.Clicked)
      {
        if (onClickIntent != null)
        {
          return onClickIntent;
        }
        if (businessObject.isTiedOrFollowing() == true)
        {
          return new Intent(activity, businessObject.status == Contact.Status.Guru ? ContactGroupActivity.class : ContactAppsActivity.class).putExtra(
              "accountId", businessObject.accountId).putExtra("accountNickName", businessObject.nickName).putExtra("account", businessObject);
        }
        else if (businessObject.isPendingReceived() == true)
        {
          return new Intent(activity, AccountActivity.class).putExtra("account", businessObject);
        }
        else if (businessObject.isPendingSent() == true)
        {
          return new Intent(activity, AccountActivity.class).putExtra("account", businessObject);
        }
      }
      return null;
    }

    @Override
    public List<MenuCommand<AccountContact>> getMenuCommands(Activity activity, AccountContact businessObject)
    {
      // A fresh empty list each time, so contact rows offer no per-item menu commands.
      return new ArrayList<MenuCommand<AccountContact>>();
    }

  }

  /**
   * Provides access to the view attributes for one <em>called {@link MyContactsActivity} screen</em> row's representing an {@link AccountContact}.
   */
  static class AccountContactAttributes
      extends MyAccountActivity.MyAccountAttributes
  {

    /**
     * Icon that shows whether the contact is tied or followed; it is hidden for pending contacts.
     */
    protected final ImageView kind;

    private final ImageView nickNameBadge;

    protected final TextView message;

    private final TextView description;

    /**
     * Container for actionIcon and actionText; its visibility is decided at the end of update.
     */
    protected final View actionBlock;

    private final ImageView actionIcon;

    private final TextView actionText;

    private final TextView score;

    private final ProgressBar levelJauge;

    private final TextView level;

    public AccountContactAttributes(View view)
    {
      super(view, false);
      kind = (ImageView) view.findViewById(R.id.kind);
      nickNameBadge = (ImageView) view.findViewById(R.id.nickNameBadge);
      message = (TextView) view.findViewById(R.id.message);
      description = (TextView) view.findViewById(R.id.description);
      actionBlock = view.findViewById(R.id.actionBlock);
      actionIcon = (ImageView) view.findViewById(R.id.actionIcon);
      actionText = (TextView) view.findViewById(R.id.actionText);
      score = (TextView) view.findViewById(R.id.score);
      levelJauge = (ProgressBar) view.findViewById(R.id.levelJauge);
      // The gauge maximum is 10, so a level of 7 fills seven tenths of it. ProgressBar clamps
      // values outside 0 to 10, while the text beside it shows the raw level.
      levelJauge.setMax(10);
      level = (TextView) view.findViewById(R.id.level);
    }

    /**
     * Shared row binding for Contact objects. The avatar quick-action menu exists only for
     * AccountContact or AccountConnections instances; for any other type the avatar listener is
     * cleared.
     */
    public final void updateCommon(final Handler handler, final Contact businessObject)
    {
      super.updateView(handler, businessObject, true);
      nickNameBadge.setVisibility(businessObject.status == Contact.Status.Guru ? View.VISIBLE : View.GONE);
      // At most one of these two is non-null, depending on the runtime type, and the final fields
      // let the listeners below capture them.
      final AccountContact contact = businessObject instanceof AccountContact ? ((AccountContact) businessObject) : null;
      final AccountConnections accountConnections = businessObject instanceof AccountConnections ? ((AccountConnections) businessObject) : null;
      boolean discardActions = true;
      if (contact != null || accountConnections != null)
      {
        discardActions = false;
        avatar.setOnClickListener(new View.OnClickListener()
        {

          public void onClick(View view)
          {
            Context context = avatar.getContext();
            QuickActionBar quickAction = new QuickActionBar(context);

            // Maps each position in the bar to a fixed action code, because the positions shift
            // with which actions are added. For example, a tied non-Guru contact gets Untie at 0
            // mapping to 3 and View at 1 mapping to 6.
            Map<Integer, Integer> positions = new HashMap<Integer, Integer>();
            int index = 0;
            // Follow is offered for Guru contacts not yet tied or followed, and for any Guru
            // connection.
            if ((contact != null && contact.isTied() == false && contact.isFollowing() == false && contact.status == Contact.Status.Guru)
                || (accountConnections != null && accountConnections.status == Contact.Status.Guru))
            {
              // "Follow" action
              quickAction.addQuickAction(new QuickAction(context, R.drawable.account_follow, R.string.MyContacts_follow));
              positions.put(index++, 0);
            }
            // Tie is offered only for connections that are not Guru.
            if (accountConnections != null && accountConnections.status != Contact.Status.Guru)
            {
              // "Tie" action
              quickAction.addQuickAction(new QuickAction(context, R.drawable.account_tie, R.string.MyContacts_tie));
              positions.put(index++, 1);
            }
            if (contact != null && contact.isFollowing() == true)
            {
              // "Unfollow" action
              quickAction.addQuickAction(new QuickAction(context, R.drawable.contact_unfollow, R.string.MyContacts_unfollow));
              positions.put(index++, 2);
            }
            if (contact != null && contact.isTied() == true)
            {
              // "Untie" action
              quickAction.addQuickAction(new QuickAction(context, R.drawable.contact_untie, R.string.MyContacts_untie));
              positions.put(index++, 3);
            }
            // Accept and Reject are always added as a pair, so they take consecutive positions.
            if (contact != null && contact.isPendingReceived() == true)
            {
              // "Accept invitation" action
              quickAction.addQuickAction(new QuickAction(context, R.drawable.account_accept_invitation, R.string.MyContacts_acceptInvitation));
              positions.put(index++, 4);
              // "Reject invitation" action
              quickAction.addQuickAction(new QuickAction(context, R.drawable.account_reject_invitation, R.string.MyContacts_rejectInvitation));
              positions.put(index++, 5);
            }
            // "View" action
            quickAction.addQuickAction(new QuickAction(context, R.drawable.account_view, R.string.MyContacts_viewAccount));
            // View is always added last, so the bar is never empty.
            positions.put(index++, 6);
            quickAction.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener()
            {
              public void onQuickActionClicked(QuickActionWidget widget, int position)
              {
                // Every position the bar can report was put into the map above, so unboxing the
                // Integer does not meet a null.
                switch (positions.get(position))
                {
                // Follow and Tie identify the account by nickname; every other action uses
                // accountId.
                case 0:
                  // Follow
                  avatar.getContext().startService(
                      new Intent(avatar.getContext(), FollowAccountService.class).putExtra("accountNickname", businessObject.nickName));
                  break;
                case 1:
                  // Tie
                  avatar.getContext().startService(
                      new Intent(avatar.getContext(), TieAccountService.class).putExtra("accountNickname", businessObject.nickName));
                  break;
                // Unfollow, Untie and Reject start their service only after the user confirms in a
                // dialog; choosing no does nothing.
                case 2:
                  new AlertDialog.Builder(avatar.getContext()).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.MyContacts_activityLabel)
                      .setMessage(R.string.Account_dialog_unfollowConfirmation).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                      {
                        public void onClick(DialogInterface dialog, int which)
                        {
                          avatar.getContext().startService(
                              new Intent(avatar.getContext(), UnfollowContactService.class).putExtra("accountId", businessObject.accountId));
                        }
                      }).setNegativeButton(android.R.string.no, null).show();
                  break;
                case 3:
                  new AlertDialog.Builder(avatar.getContext()).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.MyContacts_activityLabel)
                      .setMessage(R.string.Account_dialog_untieConfirmation).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                      {
                        public void onClick(DialogInterface dialog, int which)
                        {
                          avatar.getContext().startService(
                              new Intent(avatar.getContext(), UntieContactService.class).putExtra("accountId", businessObject.accountId));
                        }
                      }).setNegativeButton(android.R.string.no, null).show();
                  break;
                // Accepting starts the invitation service at once with accept=true; rejecting
                // sends the same service accept=false after confirmation.
                case 4:
                  avatar.getContext().startService(
                      new Intent(avatar.getContext(), ContactInvitationService.class).putExtra("accountId", businessObject.accountId).putExtra(
                          "accept", true));
                  break;
                case 5:
                  new AlertDialog.Builder(avatar.getContext()).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.MyContacts_activityLabel)
                      .setMessage(R.string.Account_dialog_rejectInvitationConfirmation).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                      {
                        public void onClick(DialogInterface dialog, int which)
                        {
                          avatar.getContext().startService(
                              new Intent(avatar.getContext(), ContactInvitationService.class).putExtra("accountId", businessObject.accountId)
                                  .putExtra("accept", false));
                        }
                      }).setNegativeButton(android.R.string.no, null).show();
                  break;
                case 6:
                  // View
                  avatar.getContext().startActivity(
                      new Intent(avatar.getContext(), AccountActivity.class).putExtra("account", businessObject));
                  break;
                }
              }
            });
            // Shows the bar anchored to the avatar that was tapped.
            quickAction.show(avatar);
          }
        });
      }
      // Row views are reused, so clearing the listener stops a previous contact's quick actions
      // from staying on this avatar.
      if (discardActions == true)
      {
        avatar.setOnClickListener(null);
      }
      // The score uses the default locale's number format, so in an English locale 12345 shows as
      // "12,345".
      score.setText(score.getContext().getString(R.string.MyContacts_score, NumberFormat.getInstance().format(businessObject.score)));
      levelJauge.setProgress(businessObject.level);
      level.setText(Integer.toString(businessObject.level));
      description.setText(businessObject.description);
    }

    /**
     * Sets colours, the action block and the kind icon from the contact state, then hands over to
     * updateCommon for the shared fields.
     */
    public void update(Handler handler, AccountContact businessObject, boolean showAction)
    {
      // Set only for pending-sent contacts, which never show an action, since their invitation
      // awaits the other side.
      boolean makeActionInvisible = false;
      if (showAction == false)
      {
        actionBlock.setVisibility(View.GONE);
      }
      if (businessObject.isPending() == true)
      {
        nickName.setTextColor(nickName.getResources().getColor(R.color.account_pending_text));
        if (businessObject.isPendingSent() == true)
        {
          makeActionInvisible = true;
        }
        else if (showAction == true)
        {
          actionIcon.setImageResource(R.drawable.my_contacts_accept_reject);
          actionText.setText(R.string.MyContacts_handlePendingReceived);
        }
      }
      else
      {
        if (businessObject.status == Contact.Status.Guru)
        {
          nickName.setTextColor(nickName.getResources().getColor(R.color.account_guru));
          if (showAction == true)
          {
            actionIcon.setImageResource(R.drawable.my_contacts_view_apps);
            actionText.setText(R.string.MyContacts_viewApplications);
          }
        }
        else
        {
          nickName.setTextColor(nickName.getResources().getColor(R.color.account_regular));
          if (showAction == true)
          {
            actionIcon.setImageResource(R.drawable.my_contacts_view_apps);
            actionText.setText(R.string.MyContacts_viewApplications);
          }
        }
      }
      if (businessObject.isPending() == true)
      {
        kind.setVisibility(View.GONE);
      }
      else
      {
        kind.setImageResource(businessObject.isTied() ? R.drawable.contact_tied : R.drawable.contact_followed);
        kind.setVisibility(View.VISIBLE);
      }
      // The final visibility rule: shown only when showAction is true and the contact is not
      // pending sent.
      actionBlock.setVisibility(showAction == true && makeActionInvisible == false ? View.VISIBLE : View.GONE);
      updateCommon(handler, businessObject);
    }

    /**
     * A null or empty message hides the text view, and a resource id of 0 or less removes any left
     * icon. setBounds is required because setCompoundDrawables uses the drawable's current bounds;
     * without it the icon would have no size.
     */
    protected final void updateMessage(CharSequence message, int textColorResourceId, int leftIconResourceId)
    {
      if (message != null && message.length() > 0)
      {
        this.message.setText(message);
        this.message.setTextColor(this.message.getResources().getColor(textColorResourceId));
        if (leftIconResourceId > 0)
        {
          Drawable drawable = this.message.getResources().getDrawable(leftIconResourceId);
          drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
          this.message.setCompoundDrawables(drawable, null, null, null);
        }
        else
        {
          this.message.setCompoundDrawables(null, null, null, null);
        }
        this.message.setVisibility(View.VISIBLE);
      }
      else
      {
        this.message.setVisibility(View.GONE);
      }
    }

  }

}
