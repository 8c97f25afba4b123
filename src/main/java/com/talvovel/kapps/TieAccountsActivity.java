/*
 * Shows suggested accounts to tie, computed by ComputeToTieAccountsService from the content
 * resolver. Each suggestion is wrapped in an AccountItem and preselected in a multi-selection
 * handler. The screen gets an HTML header in a WebView and a two-button footer, and the second
 * button is only wired and enabled once display objects are fulfilled. Tapping a row flips that
 * row's checkbox and broadcasts a selection intent, which the activity's listener passes to the
 * handler, which relabels the button through onSelectionChanged. Sending runs the web call on a
 * thread pool, then records a wizard run if needed, returns to the calling intent and finishes.
 */
package com.talvovel.kapps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovel.droid4me.LifeCycle.BusinessObjectUnavailableException;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.AppPublics.BroadcastListener;
import com.talvovel.droid4me.app.AppPublics.BroadcastListenerProvider;
import com.talvovel.droid4me.app.AppPublics.MultiSelectionHandler;
import com.talvovel.droid4me.app.AppPublics.MultiSelectionHandler.OnMultiSelectionChanged;
import com.talvovel.droid4me.app.AppPublics.ProgressGuardedCommand;
import com.talvovel.droid4me.framework.DetailsProvider.BusinessViewWrapper;
import com.talvovel.droid4me.framework.DetailsProvider.ObjectEvent;
import com.talvovel.droid4me.ws.WebServiceCaller;
import com.talvovel.droid4me.ws.WebServiceCaller.CallException;
import com.talvovel.kapps.KappsApplication.Event;
import com.talvovel.kapps.KappsApplication.NotificationKind;
import com.talvovel.kapps.KappsApplication.RequiresUnAnonymous;
import com.talvovel.kapps.KappsApplication.Wizard;
import com.talvovel.kapps.bo.SuggestedToTieAccount;
import com.talvovel.kapps.service.ComputeToTieAccountsService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Allows the user to tie accounts of the phone book.
 */
public final class TieAccountsActivity
    extends KappsListActivity
    implements Wizard, RequiresUnAnonymous, BroadcastListenerProvider, OnMultiSelectionChanged<SuggestedToTieAccount>, OnClickListener
{

  /**
   * Tracks which suggestions are selected; it is created in onRetrieveDisplayObjectsCustom and
   * filled in retrieveBusinessObjectsList, so both must run before broadcasts or clicks reach it.
   */
  private AppPublics.MultiSelectionHandler<SuggestedToTieAccount> multiSelectionHandler;

  private View footer;

  private Button button1;

  private Button button2;

  /**
   * Set from the "wizardMode" intent extra; when true, closing the screen also records the
   * WizardRun event.
   */
  private boolean isWizard;

  /**
   * Listens only for MultiSelectionHandler.ACTION_SELECTION, the action each AccountItem
   * broadcasts on click, and hands every such intent to the selection handler with this activity
   * as the change listener.
   */
  public BroadcastListener getBroadcastListener()
  {
    return new BroadcastListener()
    {

      public IntentFilter getIntentFilter()
      {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MultiSelectionHandler.ACTION_SELECTION);
        return intentFilter;
      }

      public void onReceive(Intent intent)
      {
        if (multiSelectionHandler.onSelection(intent, TieAccountsActivity.this) == true)
        {
        }
      }
    };
  }

  @Override
  protected int getEmptyListResourceId()
  {
    return R.raw.tie_accounts_empty;
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom()
  {
    super.onRetrieveDisplayObjectsCustom();
    // A new handler replaces any earlier one, so the selection is rebuilt by the next
    // retrieveBusinessObjectsList.
    multiSelectionHandler = new AppPublics.MultiSelectionHandler<SuggestedToTieAccount>();
    final WebView headerWebView = new WebView(this);
    final InputStream headerStream = getResources().openRawResource(R.raw.tie_accounts_header);
    try
    {
      // The raw header is read into a string and rendered as HTML with the asset folder as base
      // URL, so relative references resolve there; the header is only added when reading succeeds.
      headerWebView.loadDataWithBaseURL("file:///android_asset/", WebServiceCaller.getString(headerStream), "text/html",
          "utf-8", null);
      getWrappedListView().addHeaderFooterView(true, true, headerWebView);
    }
    catch (IOException exception)
    {
    }

    footer = LayoutInflater.from(this).inflate(R.layout.two_button_footer, null);
    button1 = (Button) footer.findViewById(R.id.button1);
    button2 = (Button) footer.findViewById(R.id.button2);
    // Stays disabled until onFulfillDisplayObjects, which also attaches its click listener.
    button2.setEnabled(false); // We will activate the button only after the first
    // retrieval of the friendship relations
    if (getIntent().getBooleanExtra("wizardMode", false) == true)
    {
      // In wizard mode the cancel button is hidden and the second button starts as Skip with a
      // next arrow; setBounds at intrinsic size is needed because setCompoundDrawables uses the
      // drawable's bounds as given.
      isWizard = true;
      button1.setVisibility(View.INVISIBLE);
      button2.setText(R.string.skip);
      final Drawable drawable = getResources().getDrawable(R.drawable.ic_btn_next);
      drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
      button2.setCompoundDrawables(null, null, drawable, null);
    }
    else
    {
      button1.setText(android.R.string.cancel);
      button2.setText(R.string.send);
    }
    getWrappedListView().addHeaderFooterView(false, true, footer);
    // Only the first button is wired here; the second gets its listener once the list is
    // fulfilled.
    button1.setOnClickListener(this);
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<? extends BusinessViewWrapper<?>> retrieveBusinessObjectsList()
      throws BusinessObjectUnavailableException
  {
    List<SuggestedToTieAccount> suggestedToTieAccounts;
    try
    {
      // A CallException is rewrapped as BusinessObjectUnavailableException so the framework treats
      // the list as unavailable.
      suggestedToTieAccounts = ComputeToTieAccountsService.computeSuggestedToTieAccounts(getContentResolver());
    }
    catch (CallException exception)
    {
      throw new BusinessObjectUnavailableException(exception);
    }
    final List<BusinessViewWrapper<?>> wrappers = new ArrayList<BusinessViewWrapper<?>>();
    for (SuggestedToTieAccount suggestedToTieAccount : suggestedToTieAccounts)
    {
      wrappers.add(new AccountItem(suggestedToTieAccount));
      // Every suggestion starts selected, matching the AccountItem default of true, so checkboxes
      // and handler agree until a row is clicked.
      multiSelectionHandler.setSelection(suggestedToTieAccount, true);
    }
    return wrappers;
  }

  @Override
  public void onSynchronizeDisplayObjects()
  {
    super.onSynchronizeDisplayObjects();
    // The label depends on the adapter count: a count of 0 gives Skip, a count of 3 gives Send.
    button2.setText((getWrappedListView().getListView().getAdapter().getCount() >= 1 ? R.string.send : R.string.skip));
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    super.onFulfillDisplayObjects();
    // Wiring waits for fulfilment, so a send cannot start before the selection handler has been
    // filled.
    button2.setOnClickListener(this);
    button2.setEnabled(true);
  }

  public void onClick(View view)
  {
    if (view == button1)
    {
      finish();
    }
    else if (view == button2)
    {
      // Sends the invitations
      sendTieInvitations();
    }
  }

  private void sendTieInvitations()
  {
    // With nothing selected, no web call is made and the screen closes straight away.
    if (multiSelectionHandler.getSelectedObjects().size() == 0)
    {
      onTieInvitationsSendingOver();
    }
    else
    {
      AppPublics.THREAD_POOL.execute(this, new ProgressGuardedCommand(this, getAggregate().getAttributes(), null)
      {

        @Override
        protected void runGuardedProgress()
            throws Exception
        {
          // Runs off the UI thread and sends the objects selected at this moment, then remembers
          // and broadcasts a Contacts notification; an exception thrown here skips the toast and
          // the closing below.
          KappsApplication.getKappsServices().sendTieInvitations(KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID,
              multiSelectionHandler.getSelectedObjects(), null);
          KappsApplication.getNotifier().rememberAndBroadcast(getApplicationContext(), NotificationKind.Contacts);
          // The toast must be shown on the UI thread; the selected count fills the message, for
          // example 2 for two ticked rows.
          runOnUiThread(new Runnable()
          {

            public void run()
            {
              Toast.makeText(getApplicationContext(),
                  TieAccountsActivity.this.getString(R.string.TieAccounts_toast_success, multiSelectionHandler.getSelectedObjects().size()),
                  Toast.LENGTH_SHORT).show();
            }
          });
          onTieInvitationsSendingOver();
        }
      });
    }
  }

  /**
   * Records the wizard run when in wizard mode, then relaunches the intent found under the
   * calling-intent extra with FLAG_ACTIVITY_CLEAR_TOP, so an existing instance of that activity is
   * brought back with those above it closed; this activity finishes whether or not such an intent
   * exists.
   */
  private void onTieInvitationsSendingOver()
  {
    if (isWizard == true)
    {
      // We remember the wizard has been run
      KappsApplication.getEventHandler().remember(this, Event.WizardRun);
    }
    // At the end of the sending, we return to the calling activity
    final Intent callingIntent = getIntent().getParcelableExtra("com.talvovel.droid4me.callingIntent");
    if (callingIntent != null)
    {
      callingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(callingIntent);
    }
    finish();
  }

  public void onSelectionChanged(boolean previouslyAtLeastOneSelected, boolean atLeastOneSelected, List<SuggestedToTieAccount> selectedObjects)
  {
    // Only atLeastOneSelected matters: false gives Skip, true gives Send.
    button2.setText((atLeastOneSelected == false ? R.string.skip : R.string.send));
  }

  /**
   * Wraps one suggestion; its own selected flag drives the checkbox and is kept in step with the
   * selection handler through the broadcast sent on each click.
   */
  private static final class AccountItem
      extends BusinessViewWrapper<SuggestedToTieAccount>
  {

    private boolean selected = true;

    public AccountItem(SuggestedToTieAccount businessObject)
    {
      super(businessObject);
    }

    @Override
    protected View createNewView(Activity activity, SuggestedToTieAccount businessObject)
    {
      return LayoutInflater.from(activity).inflate(R.layout.tie_accounts_item, null);
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, SuggestedToTieAccount businessObject)
    {
      return new AccountAttribute(view);
    }

    @Override
    protected void updateView(Activity activity, Object viewAttributes, View view, SuggestedToTieAccount businessObject, int position)
    {
      ((AccountAttribute) viewAttributes).update(businessObject, selected);
    }

    /**
     * On a click it vibrates for the configured duration, flips the row's flag, redraws it and
     * broadcasts the object with its new state; it returns true to mark the click handled, and
     * false for any other event.
     */
    public boolean onObjectEvent(Activity activity, Object viewAttributes, View view, SuggestedToTieAccount businessObject, ObjectEvent objectEvent)
    {
      if (objectEvent == ObjectEvent.Clicked)
      {
        // Provide haptic feedback
        final Vibrator vibrator = (Vibrator) view.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(view.getContext().getResources().getInteger(R.integer.vibrationDuration));

        selected = !selected;
        ((AccountAttribute) viewAttributes).update(businessObject, selected);
        // We want to modify the selection of the underlying object
        activity
            .sendBroadcast(new Intent(MultiSelectionHandler.ACTION_SELECTION).putExtra("businessObject", businessObject)
                .putExtra("selected", selected));
        return true;
      }
      return false;
    }

  }

  /**
   * Holds the row's child views, looked up once per created view, so each update only sets values.
   */
  private static final class AccountAttribute
  {

    private final ImageView checkBox;

    private final TextView realName;

    private final TextView nickName;

    private final TextView email;

    public AccountAttribute(View view)
    {
      checkBox = (ImageView) view.findViewById(R.id.check);
      realName = (TextView) view.findViewById(R.id.realName);
      nickName = (TextView) view.findViewById(R.id.nickName);
      email = (TextView) view.findViewById(R.id.email);
    }

    /**
     * Shows the checked or unchecked drawable according to selected, then the suggestion's name,
     * nick name and contact email.
     */
    public void update(SuggestedToTieAccount businessObject, boolean selected)
    {
      checkBox.setImageResource(selected == true ? R.drawable.btn_check_buttonless_on : R.drawable.btn_check_buttonless_off);
      realName.setText(businessObject.name);
      nickName.setText(businessObject.nickName);
      email.setText(businessObject.contactEmail);
    }

  }

}
