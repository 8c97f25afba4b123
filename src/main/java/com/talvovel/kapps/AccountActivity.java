/*
 * Shows one account passed in the intent, looks it up among the user's contacts, and offers the
 * actions that fit the relationship. retrieveBusinessObject reads the intent's account, finds the
 * matching AccountContact, and reads the HTML page from a raw resource. The contact and content
 * fields it sets are read later by onFulfillDisplayObjects and onSynchronizeDisplayObjects, so
 * those two must run after it. onSynchronizeDisplayObjects picks which buttons are shown,
 * depending on whether a matching contact was found. A click either starts a service and finishes
 * at once, or first opens a confirmation dialog whose "Yes" does the same.
 */
package com.talvovel.kapps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.ForBusinessObjectActivity;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.download.BitmapDownloader;
import com.talvovel.droid4me.ws.WebServiceCaller;
import com.talvovel.kapps.bo.AccountContact;
import com.talvovel.kapps.bo.Contact;
import com.talvovel.kapps.service.ContactInvitationService;
import com.talvovel.kapps.service.FollowAccountService;
import com.talvovel.kapps.service.TieAccountService;
import com.talvovel.kapps.service.UnfollowContactService;
import com.talvovel.kapps.service.UntieContactService;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Displays all the account's details.
 */
public final class AccountActivity extends
    ForBusinessObjectActivity<TitleBar.TitleBarAggregate, Contact> implements KappsApplication.AnalyticsProvider, TitleBar.TitleBarShowHomeFeature,
    LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy, AppPublics.SendLoadingIntent, View.OnClickListener
{

  /**
   * Adds to the inherited views a relationship icon, a Guru badge, a message line and a
   * description, all looked up under the same root view.
   */
  static class AccountSummaryAttributes
      extends MyAccountActivity.MyAccountAttributes
  {

    /**
     * May be absent from the layout, and updateView checks it for null; nickNameBadge and
     * description are used without a check, so the layout must contain them.
     */
    protected final ImageView kind;

    private final ImageView nickNameBadge;

    public final TextView message;

    private final TextView description;

    /**
     * When true, a null or empty description hides the description view; when false, the view
     * stays visible even when its text is empty.
     */
    private final boolean descriptionGoneWhenEmpty;

    public AccountSummaryAttributes(View rootView, boolean longApplicationLabels, boolean descriptionGoneWhenEmpty)
    {
      super(rootView, longApplicationLabels);
      kind = (ImageView) rootView.findViewById(R.id.kind);
      nickNameBadge = (ImageView) rootView.findViewById(R.id.nickNameBadge);
      message = (TextView) rootView.findViewById(R.id.message);
      description = (TextView) rootView.findViewById(R.id.description);
      this.descriptionGoneWhenEmpty = descriptionGoneWhenEmpty;
    }

    /**
     * The super call passes true, so the avatar is always downloaded. The kind icon is hidden for
     * non-AccountContact objects and for pending contacts; otherwise it shows the tied image if
     * tied, or the followed image.
     */
    public void updateView(Handler notifier, Contact businessObject)
    {
      super.updateView(notifier, businessObject, true);
      if (kind != null)
      {
        if (businessObject instanceof AccountContact)
        {
          final AccountContact accountContact = (AccountContact) businessObject;
          if (accountContact.isPending())
          {
            kind.setVisibility(View.GONE);
          }
          else
          {
            kind.setImageResource(accountContact.isTied() ? R.drawable.contact_tied : R.drawable.contact_followed);
            kind.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          kind.setVisibility(View.GONE);
        }
      }
      if (businessObject.status == Contact.Status.Guru)
      {
        nickNameBadge.setVisibility(View.VISIBLE);
      }
      else
      {
        nickNameBadge.setVisibility(View.GONE);
      }
      description.setText(businessObject.description);
      // Example: with descriptionGoneWhenEmpty true and description "", the view is GONE; with it
      // false, the view is VISIBLE and shows empty text.
      description.setVisibility(descriptionGoneWhenEmpty && (businessObject.description == null || businessObject.description.length() <= 0) ? View.GONE : View.VISIBLE);
    }

    /**
     * Null or empty text hides the message line, whatever the other arguments are. textColor is a
     * color resource ID, resolved through the resources, not a raw color value. A
     * leftImageResource of zero or less clears any left drawable set by an earlier call.
     */
    protected final void updateMessage(CharSequence text, int textColor, int leftImageResource)
    {
      if (text != null && text.length() > 0)
      {
        message.setText(text);
        message.setTextColor(message.getResources().getColor(textColor));
        if (leftImageResource > 0)
        {
          final Drawable leftImage = message.getResources().getDrawable(leftImageResource);
          // setCompoundDrawables draws a drawable only within bounds that are already set, so the
          // image's intrinsic size is applied first.
          leftImage.setBounds(0, 0, leftImage.getIntrinsicWidth(), leftImage.getIntrinsicHeight());
          message.setCompoundDrawables(leftImage, null, null, null);
        }
        else
        {
          message.setCompoundDrawables(null, null, null, null);
        }
        message.setVisibility(View.VISIBLE);
      }
      else
      {
        message.setVisibility(View.GONE);
      }
    }

  }

  /**
   * Holds the avatar, the nickname and two count badges, and fills them from a Contact.
   */
  static class AccountBasisAttributes
  {

    /**
     * Chooses between labelled counts such as "<shared label> : 3" and bare numbers such as "3".
     */
    private final boolean longApplicationLabels;

    protected final ImageView avatar;

    protected final TextView nickName;

    private final TextView applicationsShared;

    private final TextView applicationsCount;

    public AccountBasisAttributes(View rootView, boolean longApplicationLabels)
    {
      this.longApplicationLabels = longApplicationLabels;

      avatar = (ImageView) rootView.findViewById(R.id.avatar);
      nickName = (TextView) rootView.findViewById(R.id.nickName);
      applicationsShared = (TextView) rootView.findViewById(R.id.applicationsShared);
      // SRC_IN keeps the background's shape and alpha but paints it in the given color, so one
      // background drawable can tint both badges differently.
      applicationsShared.getBackground().setColorFilter(applicationsShared.getResources().getColor(R.color.shared), PorterDuff.Mode.SRC_IN);
      applicationsCount = (TextView) rootView.findViewById(R.id.applicationsCount);
      applicationsCount.getBackground().setColorFilter(applicationsCount.getResources().getColor(R.color.i_have_it), PorterDuff.Mode.SRC_IN);
    }

    /**
     * When imageVisibility is false, no download is started and the avatar keeps whatever image it
     * already had. The text fields are always refreshed.
     */
    public void updateView(Handler notifier, Contact businessObject, boolean imageVisibility)
    {
      if (imageVisibility)
      {
        // The dimension is truncated to whole pixels and used for both width and height, so the
        // requested avatar image is square.
        final int avatarEdge = (int) avatar.getContext().getResources().getDimension(R.dimen.avatarEdge);
        BitmapDownloader.getInstance(0).get(
            avatar,
            businessObject.avatarImageId,
            new KappsApplication.ImageSpecs(R.drawable.avatar, avatarEdge, avatarEdge),
            notifier,
            KappsApplication.CACHE_IMAGE_INSTRUCTIONS);
      }
      nickName.setText(businessObject.nickName);
      if (longApplicationLabels)
      {
        applicationsShared.setText(applicationsShared.getContext().getString(R.string.shared) + " : " + businessObject.sharedApplicationsCount);
        applicationsCount.setText(applicationsCount.getContext().getString(R.string.applications) + " : " + businessObject.applicationsCount);
      }
      else
      {
        applicationsShared.setText(Integer.toString(businessObject.sharedApplicationsCount));
        applicationsCount.setText(Integer.toString(businessObject.applicationsCount));
      }
    }

  }

  /**
   * The ID of the dialog that will be displayed when the user will want to unfollow the account.
   */
  private static final int UNFOLLOW_CONFIRMATION_DIALOG_ID = 0;

  /**
   * The ID of the dialog that will be displayed when the user will want to untie the account.
   */
  private static final int UNTIE_CONFIRMATION_DIALOG_ID = 1;

  /**
   * The three dialog IDs must stay distinct, because onCreateDialog switches on them.
   */
  private static final int REJECT_INVITATION_CONFIRMATION_DIALOG_ID = 2;

  /**
   * The intent extra key under which the account is passed.
   */
  static final String ACCOUNT = "account";

  /**
   * Which of the six action buttons are visible is decided in onSynchronizeDisplayObjects, and
   * their clicks are dispatched by identity in onClick.
   */
  private Button unfollow;

  private Button untie;

  private Button accept;

  private Button reject;

  private Button follow;

  private Button tie;

  private AccountSummaryAttributes accountSummaryAttributes;

  private WebView webView;

  /**
   * The HTML read from the raw resource during retrieval, loaded into the web view later.
   */
  private String content;

  /**
   * The contact whose accountId matches the displayed account, or null when the account is not
   * among the user's contacts; this choice drives button and web view visibility.
   */
  private AccountContact contact;

  /**
   * All three confirmations share the same shape. "Yes" dismisses the dialog, starts a service
   * with the account's ID and closes the activity. "No" has no listener, so it only dismisses. IDs
   * not handled here go to the superclass.
   */
  @Override
  protected Dialog onCreateDialog(final int id)
  {
    final Dialog dialog;
    switch (id)
    {
    case UNFOLLOW_CONFIRMATION_DIALOG_ID:
      dialog = new AlertDialog.Builder(this)
      // We set the icon
          .setIcon(android.R.drawable.ic_dialog_info)
          // The title is set using a resource ID
          .setTitle(R.string.Account_activityLabel)
          // The dialog message is set using a resource ID
          .setMessage(R.string.Account_dialog_unfollowConfirmation)
          // The "Yes" choice
          .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
          {

            public void onClick(DialogInterface dialogInterface, int whichButton)
            {
              dialogInterface.dismiss();
              startService(new Intent(getApplicationContext(), UnfollowContactService.class).putExtra("accountId", getBusinessObject().accountId));
              // The activity closes right after starting the service and does not wait for any
              // result from it.
              finish();
            }

          })
          // Adds the "No" button
          .setNegativeButton(android.R.string.no, null).create();
      break;
    case UNTIE_CONFIRMATION_DIALOG_ID:
      dialog = new AlertDialog.Builder(this)
      // We set the icon
          .setIcon(android.R.drawable.ic_dialog_info)
          // The title is set using a resource ID
          .setTitle(R.string.Account_activityLabel)
          // The dialog message is set using a resource ID
          .setMessage(R.string.Account_dialog_untieConfirmation)
          // The "Yes" choice
          .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
          {

            public void onClick(DialogInterface dialogInterface, int whichButton)
            {
              dialogInterface.dismiss();
              startService(new Intent(getApplicationContext(), UntieContactService.class).putExtra("accountId", getBusinessObject().accountId));
              finish();
            }

          })
          // Adds the "No" button
          .setNegativeButton(android.R.string.no, null).create();
      break;
    case REJECT_INVITATION_CONFIRMATION_DIALOG_ID:
      dialog = new AlertDialog.Builder(this)
      // We set the icon
          .setIcon(android.R.drawable.ic_dialog_info)
          // The title is set using a resource ID
          .setTitle(R.string.Account_activityLabel)
          // The dialog message is set using a resource ID
          .setMessage(R.string.Account_dialog_rejectInvitationConfirmation)
          // The "Yes" choice
          .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
          {

            public void onClick(DialogInterface dialogInterface, int whichButton)
            {
              dialogInterface.dismiss();
              // Same service as the accept button, but with "accept" false, so rejection only
              // differs by that flag and by the confirmation step.
              startService(new Intent(getApplicationContext(), ContactInvitationService.class).putExtra("accountId", getBusinessObject().accountId).putExtra(
                  "accept",
                  false));
              finish();
            }
          }).setNegativeButton(android.R.string.no, null).create();
      break;
    default:
      dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  /**
   * Adds the account's ID and status name to the analytics map; status must not be null, because
   * name() is called on it.
   */
  public void log(Map<String, String> analyticsParameters)
  {
    analyticsParameters.put("accountId", getBusinessObject().accountId);
    analyticsParameters.put("status", getBusinessObject().status.name());
  }

  public void onRetrieveDisplayObjects()
  {
    final View rootView = LayoutInflater.from(this).inflate(R.layout.account, null);
    setContentView(rootView);
    
    webView = (WebView) findViewById(R.id.webView);

    // Long labels and hiding of an empty description are both switched on for this screen.
    accountSummaryAttributes = new AccountSummaryAttributes(rootView, true, true);

    follow = (Button) rootView.findViewById(R.id.follow);
    unfollow = (Button) rootView.findViewById(R.id.unfollow);
    tie = (Button) rootView.findViewById(R.id.tie);
    untie = (Button) rootView.findViewById(R.id.untie);
    accept = (Button) rootView.findViewById(R.id.accept);
    reject = (Button) rootView.findViewById(R.id.reject);
  }

  /**
   * Returns the account from the intent, not the matched contact; the match, if any, is stored in
   * the contact field instead.
   */
  public Contact retrieveBusinessObject()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    final Contact account = (Contact) getIntent().getSerializableExtra(ACCOUNT);
    try
    {
      // The first argument is the negation of the notifier's Contacts flag, and that flag is
      // discarded right after the call.
      final List<AccountContact> contacts = KappsApplication.getKappsServices().getContacts(
          !KappsApplication.getNotifier().get(this, KappsApplication.NotificationKind.Contacts),
          KappsApplication.ACCOUNT_ID,
          KappsApplication.FRONT_ID);
      KappsApplication.getNotifier().discard(this, KappsApplication.NotificationKind.Contacts);
      // Keeps the first contact whose accountId equals the displayed account's; if none matches,
      // contact is not assigned here.
      for (AccountContact aContact : contacts)
      {
        if (aContact.accountId.equals(account.accountId))
        {
          contact = aContact;
          break;
        }
      }
    }
    catch (Values.CacheException exception)
    {
      // A cache failure is turned into the lifecycle's unavailable exception, so no partial state
      // is displayed.
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }
    final InputStream inputStream = getResources().openRawResource(R.raw.account);
    try
    {
      // The whole raw resource is read into one string; a read failure is reported in the same way
      // as a cache failure.
      content =  WebServiceCaller.getString(inputStream);
    }
    catch (IOException e)
    {
      throw new LifeCycle.BusinessObjectUnavailableException(e);
    }
    return account;
  }

  public void onFulfillDisplayObjects()
  {
    // With the asset base URL, relative links in the HTML resolve against the application's
    // assets.
    webView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "utf-8", null);
    follow.setOnClickListener(this);
    unfollow.setOnClickListener(this);
    tie.setOnClickListener(this);
    untie.setOnClickListener(this);
    accept.setOnClickListener(this);
    reject.setOnClickListener(this);
  }

  public void onSynchronizeDisplayObjects()
  {
  	// The HTML page is shown only when the account is not one of the user's contacts.
  	webView.setVisibility(contact == null ? View.VISIBLE : View.GONE);
    // We update information
    accountSummaryAttributes.updateView(getHandler(), contact != null ? contact : getBusinessObject());
    if (contact == null)
    {
      unfollow.setVisibility(View.GONE);
      untie.setVisibility(View.GONE);
      // Example with no matching contact: for another account with Guru status, follow and tie are
      // both shown; for a non-Guru account, only tie is shown; for the user's own account, neither
      // is shown.
      final boolean isCurrentAccount = getBusinessObject().accountId.equals(KappsApplication.ACCOUNT_ID);
      follow.setVisibility(!isCurrentAccount && getBusinessObject().status == Contact.Status.Guru ? View.VISIBLE : View.GONE);
      tie.setVisibility(!isCurrentAccount ? View.VISIBLE : View.GONE);
      accept.setVisibility(View.GONE);
      reject.setVisibility(View.GONE);
    }
    else
    {
      // For a known contact, each button reflects one state: unfollow if following, untie if tied,
      // and accept and reject together if an invitation was received.
      unfollow.setVisibility(contact.isFollowing() ? View.VISIBLE : View.GONE);
      untie.setVisibility(contact.isTied() ? View.VISIBLE : View.GONE);
      follow.setVisibility(View.GONE);
      tie.setVisibility(View.GONE);
      accept.setVisibility(contact.isPendingReceived() ? View.VISIBLE : View.GONE);
      reject.setVisibility(contact.isPendingReceived() ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Unfollow, untie and reject ask for confirmation first, while follow, tie and accept act
   * immediately and close the activity. Follow and tie identify the account by nickname, and the
   * others by accountId.
   */
  public void onClick(View button)
  {
    if (button == unfollow)
    {
      // We prompt the user regarding the fact that he really wants to unfollow this contact
      showDialog(UNFOLLOW_CONFIRMATION_DIALOG_ID);
    }
    else if (button == untie)
    {
      // We prompt the user regarding the fact that he really wants to untie this contact
      showDialog(UNTIE_CONFIRMATION_DIALOG_ID);
    }
    else if (button == follow)
    {
      startService(new Intent(getApplicationContext(), FollowAccountService.class).putExtra("accountNickname",
          getBusinessObject().nickName));
      finish();
    }
    else if (button == tie)
    {
      startService(new Intent(getApplicationContext(), TieAccountService.class).putExtra("accountNickname", getBusinessObject().nickName));
      finish();
    }
    else if (button == accept)
    {
      startService(new Intent(this, ContactInvitationService.class).putExtra("accountId", getBusinessObject().accountId).putExtra(
          "accept",
          true));
      finish();
    }
    else if (button == reject)
    {
      showDialog(REJECT_INVITATION_CONFIRMATION_DIALOG_ID);
    }
  }

}
