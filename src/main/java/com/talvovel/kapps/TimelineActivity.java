/*
 * Builds the signed-in account's home timeline as one list of typed row wrappers and keeps that
 * list current. retrieveBusinessObjectsList gathers the timeline, the latest connections, the
 * account applications, the contacts, the suggested accounts and the installed packages. It drops
 * entries that lack Market data or that the current TimelineFilterSort rejects. It then emits, in
 * order, a reviews block, a rotating latest-connections card, pending invitations, suggestions, up
 * to three hot applications and the timeline entries grouped under dated headers. Each nested
 * wrapper pairs a business object with an attributes holder that binds it to an inflated layout
 * and picks the screen opened on click. Lifecycle callbacks broadcast actions that start, stop and
 * unregister the card rotation, while notifier broadcasts and the filter dialog trigger a reload.
 */
package com.talvovel.kapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.brivotix.androidmarket.bo.ApplicationResult;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.Smarted;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.download.AdvancedBitmapDownloader;
import com.talvovel.droid4me.framework.DetailsProvider;
import com.talvovel.droid4me.menu.StaticMenuCommand;
import com.talvovel.kapps.bo.AccountApplication;
import com.talvovel.kapps.bo.AccountConnections;
import com.talvovel.kapps.bo.AccountContact;
import com.talvovel.kapps.bo.ApplicationRatingGroup;
import com.talvovel.kapps.bo.ApplicationReview;
import com.talvovel.kapps.bo.Contact;
import com.talvovel.kapps.bo.RatedApplication;
import com.talvovel.kapps.bo.SuggestedToTieAccount;
import com.talvovel.kapps.bo.Timeline;
import com.talvovel.kapps.bo.TimelineApplication;
import com.talvovel.kapps.service.RetrieveContentService;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ws.ApplicationInstallationService;

/**
 * Displays the timeline of the signed in account, providing also some shortcut links.
 * 
 */
public class TimelineActivity
    extends KappsListActivity
    implements AppPublics.BroadcastListenerProvider, TitleBar.TitleBarShowHomeFeature, TitleBar.TitleBarRefreshFeature,
    TitleBar.TitleBarShowMyAccountFeature, TitleBar.TitleBarHelpFeature, Comparator<TimelineApplication>, View.OnClickListener
{

  /**
   * Identifier shared by onCreateDialog, which builds the filter dialog for it, and by onClick,
   * which removes and then shows it.
   */
  private final static int FILTER_SORT_DIALOG_ID = 0;

  /**
   * Filter applied by retrieveBusinessObjectsList. It stays null until the first retrieval creates
   * it, and the dialog's OK button replaces it with the edited copy.
   */
  private TimelineFilterSort filterSort;

  /**
   * Aggregates the timeline entries of one package into a single rated row for the hot section. It
   * keeps a running average rating and, through computeWho, a sentence built from how many entries
   * were aggregated.
   */
  private static final class HotInfo
      extends ApplicationRatingGroup
      implements RatedApplication
  {

    /**
     * Integer sum of every added rating, kept so that the average can be recomputed exactly after
     * each add instead of being adjusted incrementally.
     */
    private int rateSum = 0;

    /**
     * Stays null until computeWho runs, so getWho returns null for a group that was never selected
     * for display.
     */
    private String who;

    public HotInfo(String packageName)
    {
      super(packageName, 0, 0);
    }

    public float getRating()
    {
      return rating;
    }

    public String getWho()
    {
      return who;
    }

    /**
     * Freezes the current count into the text, so it must run after every add for this package;
     * retrieveBusinessObjectsList calls it only when it builds the hot rows.
     */
    private void computeWho(Context context)
    {
      who = context.getString(R.string.Timeline_who, count);
    }

    /**
     * Updates the count and the average together. For example, adding ratings 4 and then 2 gives
     * count 2, rateSum 6 and rating 3.0, which passes the hot threshold of 3.
     */
    private void add(AccountApplication accountApplication)
    {
      count++;
      rateSum += accountApplication.rating;
      rating = (float) rateSum / (float) count;
    }

  }

  /**
   * Holds the text view of the suggested-accounts row and renders every suggestion into it as one
   * HTML line.
   */
  private static final class SuggestedToTieAccountsSummaryAttributes
  {

    public final TextView text;

    public SuggestedToTieAccountsSummaryAttributes(View view)
    {
      text = (TextView) view.findViewById(R.id.text);
    }

    /**
     * Joins the suggestions into the form "name (<b>nick</b>) - email (<b>nick2</b>)", so the
     * whole list fits in a single text view with the nicknames in bold.
     */
    public void update(List<SuggestedToTieAccount> businessObject)
    {
      final StringBuilder sb = new StringBuilder();
      for (SuggestedToTieAccount suggestedToTieAccount : businessObject)
      {
        // A separator goes in only once something is already in the buffer, so nothing precedes
        // the first entry and nothing trails the last one.
        if (sb.length() >= 1)
        {
          sb.append(" - ");
        }
        // An empty or null display name falls back to the contact email, so each entry still shows
        // who it is.
        sb.append(TextUtils.isEmpty(suggestedToTieAccount.name) ? suggestedToTieAccount.contactEmail : suggestedToTieAccount.name).append(" (<b>").append(
            suggestedToTieAccount.nickName).append("</b>)");
      }
      text.setText(Html.fromHtml(sb.toString()));
    }

  }

  /**
   * Row wrapper of view type 3 for the whole suggested-accounts list. It is added only when at
   * least one suggestion exists.
   */
  private static final class SuggestedToTieAccountsSummaryWrapper
      extends WithFocusBusinessViewWrapper<List<SuggestedToTieAccount>>
  {

    public SuggestedToTieAccountsSummaryWrapper(List<SuggestedToTieAccount> businessObject)
    {
      super(businessObject);
    }

    @Override
    public int getType(int position, List<SuggestedToTieAccount> businessObject)
    {
      return 3;
    }

    @Override
    protected View createNewView(Activity activity, List<SuggestedToTieAccount> businessObject)
    {
      return activity.getLayoutInflater().inflate(R.layout.timeline_suggested_to_tie_accounts_summary, null);
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, List<SuggestedToTieAccount> businessObject)
    {
      return new SuggestedToTieAccountsSummaryAttributes(view);
    }

    @Override
    protected void updateView(Activity activity, Object viewAttributes, View view, List<SuggestedToTieAccount> businessObject, int position)
    {
      ((SuggestedToTieAccountsSummaryAttributes) viewAttributes).update(businessObject);
    }

    @Override
    public Intent computeIntent(Activity activity, Object viewAttributes, View view, List<SuggestedToTieAccount> businessObject,
        DetailsProvider.ObjectEvent objectEvent)
    {
      // Only a click leads somewhere, to the screen for tying accounts; every other event yields
      // no intent.
      return objectEvent == DetailsProvider.ObjectEvent.Clicked ? new Intent(activity, TieAccountsActivity.class) : null;
    }

  }

  /**
   * Binds one account of the rotating latest-connections card, reusing the account summary layout
   * logic and then overriding its message, colour and icon.
   */
  private static final class AccountConnectionSummaryItemAttributes
  {

    private final AccountActivity.AccountSummaryAttributes accountSummaryAttributes;

    public AccountConnectionSummaryItemAttributes(View view)
    {
      accountSummaryAttributes = new AccountActivity.AccountSummaryAttributes(view, false, false);
    }

    public void updateView(Handler handler, AccountConnections businessObject, View.OnClickListener avatarBlockOnClickListener)
    {
      accountSummaryAttributes.updateView(handler, businessObject);
      final CharSequence reason = LatestConnectionsActivity.AccountConnectionAttributes.getReasonString(accountSummaryAttributes.message.getContext(),
          businessObject);
      final int textColorResourceId;
      final int iconResourceId;
      // The guru case is tested first. An account with connections gets the tie icon, and one with
      // neither connections nor guru status gets the active icon; both of those use green.
      if (businessObject.hasNoConnectionAndIsGuru() == true)
      {
        textColorResourceId = R.color.orange;
        iconResourceId = R.drawable.contact_guru;
      }
      else
      {
        if (businessObject.hasConnections() == true)
        {
          textColorResourceId = R.color.light_green;
          iconResourceId = R.drawable.account_tie;
        }
        else
        {
          textColorResourceId = R.color.light_green;
          iconResourceId = R.drawable.account_active;
        }
      }
      accountSummaryAttributes.updateMessage(reason, textColorResourceId, iconResourceId);
      accountSummaryAttributes.setOnAvatarBlockClick(avatarBlockOnClickListener);
    }

  }

  /**
   * Shows the latest connections one at a time inside content, sliding to the next account after a
   * configured delay. A receiver tied to the activity lifecycle pauses and resumes the rotation
   * and finally unregisters itself.
   */
  private static final class AccountConnectionsSummaryAttributes
  {

    /**
     * These action strings must equal the literals that onResume, onPause and onDestroy broadcast;
     * the receiver matches on nothing else.
     */
    private static final String ON_RESUME_ACTION = "onResumeAction";

    private static final String ON_PAUSE_ACTION = "onPauseAction";

    private static final String ON_DESTROY_ACTION = "onDestroyAction";

    /**
     * Read from an integer resource; used both as the delay before the first slide and as the
     * delay between slides.
     */
    private final int accountAppearanceDurationInMilliseconds;

    /**
     * Created on the first update call. Its being non-null also marks the rotation as started, so
     * later updates on a recycled view do not restart it.
     */
    private Handler handler;

    /**
     * Always the most recently scheduled slide, so that a pause can cancel exactly the pending
     * one.
     */
    private Runnable runnable;

    public final LatestConnectionsActivity.LatestConnectionsSectionAttributes latestConnectionsSectionAttributes;

    public final ViewGroup content;

    public final ImageButton latesConnections;

    public AccountConnectionsSummaryAttributes(final View view)
    {
      // Reacts to the three lifecycle actions: resume reposts the pending slide, pause removes it
      // and destroy unregisters this receiver from the view's context.
      final BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
      {

        @Override
        public void onReceive(Context context, Intent intent)
        {
          if (intent.getAction().equals(ON_RESUME_ACTION) == true)
          {
            // Both checks are needed because the lifecycle broadcasts can arrive before update has
            // created the handler, or for a single account, when no runnable is ever made.
            if (handler != null && runnable != null)
            {
              handler.post(runnable);
            }
          }
          else if (intent.getAction().equals(ON_DESTROY_ACTION) == true)
          {
            // Unregistering here balances the registerReceiver call in the constructor, so each
            // constructed holder stays registered until the destroy action.
            view.getContext().unregisterReceiver(this);
          }
          else if (intent.getAction().equals(ON_PAUSE_ACTION) == true)
          {
            if (handler != null && runnable != null)
            {
              handler.removeCallbacks(runnable);
            }
          }
        }
      };

      final IntentFilter intentFilter = new IntentFilter(ON_RESUME_ACTION);
      intentFilter.addAction(ON_PAUSE_ACTION);
      intentFilter.addAction(ON_DESTROY_ACTION);
      // Registration happens for every holder built, on the context of the inflated view, and
      // relies on the activity broadcasting the destroy action to end it.
      view.getContext().registerReceiver(broadcastReceiver, intentFilter);

      accountAppearanceDurationInMilliseconds = view.getContext().getResources().getInteger(
          R.integer.timelineLatestConnectionsDurationInMilliseconds);
      latestConnectionsSectionAttributes = new LatestConnectionsActivity.LatestConnectionsSectionAttributes(view);
      latestConnectionsSectionAttributes
          .updateView(view.getContext().getString(R.string.Timeline_latestContacts), R.color.light_green, R.drawable.timeline_new_kids);
      content = (ViewGroup) view.findViewById(R.id.content);
      latesConnections = (ImageButton) view.findViewById(R.id.latestConnections);
      // The shortcut button opens the full list of latest connections, independently of the
      // account currently shown.
      latesConnections.setOnClickListener(new View.OnClickListener()
      {

        public void onClick(View view)
        {
          latesConnections.getContext().startActivity(new Intent(latesConnections.getContext(), LatestConnectionsActivity.class));
        }
      });
    }

    /**
     * Starts the rotation only once per holder: it attaches the first account immediately and
     * schedules the slide to the next one.
     */
    public void update(List<AccountConnections> businessObject)
    {
      if (handler == null)
      {
        handler = new Handler();
        attachNewContent(businessObject, 0);
        // The modulo wraps the next index. With three accounts the order is 0, 1, 2, 0 and so on;
        // with one account it is 0, and updateAnimation then schedules nothing.
        updateAnimation(accountAppearanceDurationInMilliseconds, businessObject, 1 % businessObject.size());
      }
    }

    /**
     * Schedules one slide to index after delayInMilliseconds. Each slide schedules the following
     * one when its out-animation ends, so exactly one slide is pending at a time.
     */
    private void updateAnimation(int delayInMilliseconds, final List<AccountConnections> businessObject, final int index)
    {
      // A single account never rotates, so no runnable is created and the pause and resume
      // handling has nothing to do.
      if (businessObject.size() > 1)
      {
        runnable = new Runnable()
        {

          public void run()
          {
            if (log.isDebugEnabled())
            {
              log.debug("Displaying the account with nickname '" + businessObject.get(index).nickName + "' at postion " + index);
            }
            final Animation outAnimation = AnimationUtils.loadAnimation(content.getContext(), R.anim.slide_out_left);
            outAnimation.setAnimationListener(new Animation.AnimationListener()
            {

              public void onAnimationStart(Animation animation)
              {
              }

              public void onAnimationRepeat(Animation animation)
              {
              }

              // Swaps the content only after the slide-out has finished, so the old account stays
              // visible during the animation.
              public void onAnimationEnd(Animation animation)
              {
                // Clearing first keeps content with a single child, which both getChildAt(0) calls
                // rely on.
                content.removeAllViews();
                attachNewContent(businessObject, index);
                content.getChildAt(0).startAnimation(AnimationUtils.loadAnimation(content.getContext(), android.R.anim.fade_in));
                // Chains the next slide and advances the index modulo the size. With four
                // accounts, index 3 is followed by 0.
                updateAnimation(accountAppearanceDurationInMilliseconds, businessObject, (index + 1) % businessObject.size());
              }
            });
            // The slide-out animates the child that is currently shown; its end listener above
            // does the replacement.
            content.getChildAt(0).startAnimation(outAnimation);
          }
        };
        // Replaces the runnable field before posting, so the receiver's pause and resume always
        // act on this latest slide.
        handler.postDelayed(runnable, delayInMilliseconds);
      }
    }

    /**
     * Inflating with content as the root attaches the item layout to content, so the attributes
     * holder looks up its views under content itself.
     */
    private void attachNewContent(List<AccountConnections> businessObject, int index)
    {
      final AccountConnectionSummaryItemAttributes accountConnectionSummaryItem = new AccountConnectionSummaryItemAttributes(LayoutInflater.from(content
          .getContext()).inflate(R.layout.timeline_account_connections_summary_item, content));
      final AccountConnections account = businessObject.get(index);
      accountConnectionSummaryItem.updateView(handler, account, new View.OnClickListener()
      {

        public void onClick(View view)
        {
          // The clicked account is passed whole as the "account" extra, captured from the index at
          // the time it was attached.
          content.getContext().startActivity(new Intent(content.getContext(), AccountActivity.class).putExtra("account", account));
        }
      });
    }

  }

  /**
   * Row wrapper of view type 2 for the latest-connections card. It is added only when at least one
   * connection exists.
   */
  private static final class AccountConnectionsSummaryWrapper
      extends WithFocusBusinessViewWrapper<List<AccountConnections>>
  {

    public AccountConnectionsSummaryWrapper(List<AccountConnections> businessObject)
    {
      super(businessObject);
    }

    @Override
    public int getType(int position, List<AccountConnections> businessObject)
    {
      return 2;
    }

    @Override
    protected View createNewView(Activity activity, List<AccountConnections> businessObject)
    {
      return activity.getLayoutInflater().inflate(R.layout.timeline_account_connections_summary, null);
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, List<AccountConnections> businessObject)
    {
      return new AccountConnectionsSummaryAttributes(view);
    }

    @Override
    protected void updateView(Activity activity, Object viewAttributes, View view, List<AccountConnections> businessObject, int position)
    {
      ((AccountConnectionsSummaryAttributes) viewAttributes).update(businessObject);
    }

    @Override
    public Intent computeIntent(Activity activity, Object viewAttributes, View view, List<AccountConnections> businessObject,
        DetailsProvider.ObjectEvent objectEvent)
    {
      // A click on the row outside its inner buttons opens the full list of latest connections.
      return objectEvent == DetailsProvider.ObjectEvent.Clicked ? new Intent(activity, LatestConnectionsActivity.class) : null;
    }

  }

  /**
   * Row wrapper of view type 4 for one rated application, either a TimelineApplication or a hot
   * HotInfo group, together with its Market data. It also carries the account's own copy of the
   * application, if any, and the installed version code.
   */
  static final class EventWrapper
      extends WithFocusBusinessViewWrapper<RatedApplication>
  {

    private final ApplicationResult marketApplication;

    private final AccountApplication accountApplication;

    /**
     * Installed version code, or null when the package is not installed; the hot rows always pass
     * null.
     */
    private final Integer versionCode;

    public EventWrapper(RatedApplication businessObject, ApplicationResult marketApplication, AccountApplication accountApplication, Integer versionCode)
    {
      super(businessObject);
      this.marketApplication = marketApplication;
      this.accountApplication = accountApplication;
      this.versionCode = versionCode;
    }

    @Override
    public final int getType(int position, RatedApplication businessObject)
    {
      return 4;
    }

    @Override
    public String getName(RatedApplication businessObject)
    {
      return marketApplication.applicationName;
    }

    /**
     * Matches the filter text anywhere in the application name with a collator that ignores case
     * and accents, so a name written "Météo" matches "met".
     */
    @Override
    public boolean containsText(RatedApplication businessObject, String lowerText)
    {
      final Collator collator = Collator.getInstance();
      // The primary strength ignores the case and the accents
      collator.setStrength(Collator.PRIMARY);
      final String applicationName = marketApplication.applicationName;
      // A name shorter than the text cannot contain it; the guard also keeps the loop bound below
      // from going negative.
      if (applicationName.length() >= lowerText.length())
      {
        // Because of the guard, this always equals the text length: the window that slides over
        // the name is as wide as the text.
        final int length = Math.min(applicationName.length(), lowerText.length()); 
        // Tries every start offset. For the name "Maps" and the text "ap" the windows are "Ma",
        // "ap" and "ps", and the second one matches.
        for (int index = 0; index <= applicationName.length() - lowerText.length(); index++)
        {
          final String applicationNameSubString = applicationName.substring(index, index + length);
          if (collator.compare(applicationNameSubString, lowerText) == 0)
          {
            return true;
          }
        }
      }
      return false;
    }

    @Override
    protected View createNewView(Activity activity, RatedApplication businessObject)
    {
      return LayoutInflater.from(activity).inflate(R.layout.timeline_event, null);
    }
    
    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, RatedApplication businessObject)
    {
      return new EventAttributes(view);
    }

    /**
     * Casting the activity to Smarted gives the handler that the icon download uses to post back
     * to the UI thread.
     */
    @Override
    protected void updateView(Activity activity, Object viewAttributes, View view, RatedApplication businessObject, int position)
    {
      ((EventAttributes) viewAttributes).update(((Smarted) activity).getHandler(), this);
    }

    @Override
    public Intent computeIntent(Activity activity, Object viewAttributes, View view, RatedApplication businessObject,
        DetailsProvider.ObjectEvent objectEvent)
    {
      // A click opens the application screen, keyed by the Market package name and not by the
      // business object.
      return objectEvent == DetailsProvider.ObjectEvent.Clicked ? new Intent(activity, AppActivity.class).putExtra("packageName",
          marketApplication.applicationPackageName) : null;
    }
  }

  /**
   * Binds a review row by reusing the event layout. It shows the reviewer, the review date and the
   * tags instead of the aggregate rating.
   */
  private static final class ApplicationReviewAttributes
      extends EventAttributes
  {

    public ApplicationReviewAttributes(View view)
    {
      super(view);
      // INVISIBLE keeps the rating bar's space in the layout, so review rows line up with event
      // rows.
      rating.setVisibility(View.INVISIBLE);
    }

    public void update(Handler handler, ApplicationReviewWrapper applicationReviewWrapper)
    {
      updateApplicationCommons(handler, applicationReviewWrapper.marketApplication, applicationReviewWrapper.versionCode);

      whoText.setText(applicationReviewWrapper.getBusinessObject().accountNickname);
      // Guru reviewers get a distinct name colour and a visible badge; any other status hides the
      // badge with GONE.
      final boolean isGuru = applicationReviewWrapper.getBusinessObject().status == Contact.Status.Guru;
      whoText.setTextColor(whoText.getResources().getColor(isGuru ? R.color.account_guru : R.color.account_regular));
      whoBadge.setVisibility(isGuru == true ? View.VISIBLE : View.GONE);
      timestamp.setText(DateUtils.formatDateTime(timestamp.getContext(), applicationReviewWrapper.getBusinessObject().lastModificationDate.getTime(),
          DateUtils.FORMAT_SHOW_DATE));

      updateTags(applicationReviewWrapper.accountApplication);
    }

  }

  /**
   * Row wrapper of view type 5 for a single review. It is used only when exactly one review
   * survives the checks; two or more go into the reviews banner instead.
   */
  protected static final class ApplicationReviewWrapper
      extends WithFocusBusinessViewWrapper<ApplicationReview>
  {

    public final ApplicationResult marketApplication;

    public final AccountApplication accountApplication;

    protected final Integer versionCode;

    protected ApplicationReviewWrapper(ApplicationReview applicationReview, ApplicationResult marketApplication, AccountApplication accountApplication,
        Integer versionCode)
    {
      super(applicationReview);
      this.marketApplication = marketApplication;
      this.accountApplication = accountApplication;
      this.versionCode = versionCode;
    }

    @Override
    public final int getType(int position, ApplicationReview businessObject)
    {
      return 5;
    }

    /**
     * Plain substring tests on lower-cased text over the package, the name and the description.
     * The filter text is expected to be lower case already, because it is not lowered here.
     */
    @Override
    public boolean containsText(ApplicationReview businessObject, String lowerText)
    {
      return businessObject.packageName.toLowerCase().contains(lowerText) || marketApplication.applicationName.toLowerCase().contains(lowerText)
          || marketApplication.applicationDescription.toLowerCase().contains(lowerText);
    }

    @Override
    protected View createNewView(Activity activity, ApplicationReview applicationReview)
    {
      return LayoutInflater.from(activity).inflate(R.layout.timeline_event, null);
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, ApplicationReview applicationReview)
    {
      return new ApplicationReviewAttributes(view);
    }

    @Override
    protected void updateView(Activity activity, Object viewAttributes, View view, ApplicationReview applicationReview, int position)
    {
      ((ApplicationReviewAttributes) viewAttributes).update(((Smarted) activity).getHandler(), this);
    }

    @Override
    public Intent computeIntent(Activity activity, Object viewAttributes, View view, ApplicationReview businessObject,
        DetailsProvider.ObjectEvent objectEvent)
    {
      // A click opens the review itself; every other event is handled by the parent wrapper.
      return objectEvent == DetailsProvider.ObjectEvent.Clicked ? new Intent(activity, ApplicationReviewActivity.class).putExtra("applicationReview",
          businessObject) : super.computeIntent(activity, viewAttributes, view, businessObject, objectEvent);
    }
  }

  /**
   * Holds the views of the shared event layout and binds the Market data, the rating, the author,
   * the date, the installed state and the account tags into them.
   */
  protected static class EventAttributes
  {

    protected final View view;

    private final ImageView icon;

    private final ImageView updateAvailable;

    private final TextView title;

    protected final RatingBar rating;

    protected final ImageView whoBadge;

    protected final TextView whoText;

    private final TextView category;

    protected final TextView timestamp;

    private final TextView shared;

    private final TextView iHaveIt;

    private final TextView installed;

    private final TextView price;

    protected final View descriptionBlock;

    private final TextView description;

    public EventAttributes(View view)
    {
      this.view = view;
      icon = (ImageView) view.findViewById(R.id.icon);
      updateAvailable = (ImageView) view.findViewById(R.id.updateAvailable);
      title = (TextView) view.findViewById(R.id.title);
      rating = (RatingBar) view.findViewById(R.id.rating);
      whoBadge = (ImageView) view.findViewById(R.id.whoBadge);
      whoText = (TextView) view.findViewById(R.id.whoText);
      category = (TextView) view.findViewById(R.id.category);
      timestamp = (TextView) view.findViewById(R.id.timestamp);

      shared = ((TextView) view.findViewById(R.id.shared));
      // SRC_IN replaces the colour of each badge background with its own colour resource while
      // keeping the background's shape.
      shared.getBackground().setColorFilter(shared.getResources().getColor(R.color.shared), PorterDuff.Mode.SRC_IN);
      iHaveIt = ((TextView) view.findViewById(R.id.iHaveIt));
      iHaveIt.getBackground().setColorFilter(iHaveIt.getResources().getColor(R.color.i_have_it), PorterDuff.Mode.SRC_IN);
      installed = ((TextView) view.findViewById(R.id.installed));
      installed.getBackground().setColorFilter(installed.getResources().getColor(R.color.installed), PorterDuff.Mode.SRC_IN);
      price = ((TextView) view.findViewById(R.id.price));
      descriptionBlock = view.findViewById(R.id.descriptionBlock);
      description = ((TextView) view.findViewById(R.id.description));
    }

    /**
     * Binds an EventWrapper row. Only timeline entries carry an author status and a date, so the
     * other rows get the regular colour, no badge and an empty timestamp.
     */
    public final void update(Handler handler, EventWrapper eventWrapper)
    {
      updateApplicationCommons(handler, eventWrapper.marketApplication, eventWrapper.versionCode);

      updateRating(eventWrapper.getBusinessObject().getRating());

      whoText.setText(eventWrapper.getBusinessObject().getWho());
      // A HotInfo row falls into the else branch; its author text comes from computeWho and is not
      // a single account.
      if (eventWrapper.getBusinessObject() instanceof TimelineApplication)
      {
        final TimelineApplication timelineApplication = (TimelineApplication) eventWrapper.getBusinessObject();
        final boolean isGuru = timelineApplication.status == Contact.Status.Guru;
        whoBadge.setVisibility(isGuru == true ? View.VISIBLE : View.GONE);
        whoText.setTextColor(whoText.getResources().getColor(isGuru ? R.color.account_guru : R.color.account_regular));
        timestamp.setText(DateUtils.formatDateTime(timestamp.getContext(), ((TimelineApplication) eventWrapper.getBusinessObject()).lastModificationDate
            .getTime(), DateUtils.FORMAT_SHOW_DATE));
      }
      else
      {
        whoText.setTextColor(whoText.getResources().getColor(R.color.account_regular));
        whoBadge.setVisibility(View.GONE);
        timestamp.setText("");
      }

      updateTags(eventWrapper.accountApplication);
    }

    /**
     * A zero rating is treated as having no rating and hides the bar with GONE instead of drawing
     * empty stars.
     */
    protected final void updateRating(float rating)
    {
      if (rating == 0f)
      {
        this.rating.setVisibility(View.GONE);
      }
      else
      {
        this.rating.setRating(rating);
        this.rating.setVisibility(View.VISIBLE);
      }
    }

    /**
     * Binds the fields that every application row shares. The update marker depends on the
     * installed version code compared with the Market version code.
     */
    protected final void updateApplicationCommons(Handler handler, final ApplicationResult marketApplication, Integer versionCode)
    {
      AdvancedBitmapDownloader.getInstance().get(icon, marketApplication.applicationId, null, handler, MyAppsActivity.ICON_INSTRUCTIONS);
      title.setText(marketApplication.applicationName);
      category.setText(marketApplication.applicationCategory);
      if (versionCode != null)
      {
        installed.setVisibility(View.VISIBLE);
        // Visible only when the installed version is older. For example, installed 12 against
        // Market 14 shows the marker, while 14 against 14 hides it.
        updateAvailable.setVisibility(versionCode >= marketApplication.applicationVersionCode ? View.INVISIBLE : View.VISIBLE);
      }
      else
      {
        installed.setVisibility(View.INVISIBLE);
        updateAvailable.setVisibility(View.INVISIBLE);
      }
      price.setText(KappsApplication.computePriceString(price.getContext(), marketApplication));
      description.setText(marketApplication.applicationDescription);
    }

    protected final void updateTags(AccountApplication myAccountApplication)
    {
      if (myAccountApplication != null)
      {
        shared.setVisibility(myAccountApplication.shared == false ? View.INVISIBLE : View.VISIBLE);
        iHaveIt.setVisibility(View.VISIBLE);
      }
      else
      {
        shared.setVisibility(View.INVISIBLE);
        iHaveIt.setVisibility(View.INVISIBLE);
      }
    }

  }

  /**
   * Filter settings for the timeline, persisted under their own preference keys. The installation
   * and sharing sections of the shared filter view are hidden here.
   */
  private final static class TimelineFilterSort
      extends AppsActivity.FilterSort
  {

    private TimelineFilterSort(Context context)
    {
      super(context);
    }

    /**
     * Enum values are stored by ordinal, so reordering KappsApplication.FilterSortState changes
     * the meaning of stored settings. Missing keys mean Indiferrent and a rating of 0.
     */
    @Override
    protected void read(SharedPreferences preferences)
    {
      havingIt = KappsApplication.FilterSortState.values()[preferences.getInt("Timeline_filter_havingIt",
          KappsApplication.FilterSortState.Indiferrent.ordinal())];
      charged = KappsApplication.FilterSortState.values()[preferences.getInt("Timeline_filter_charged",
          KappsApplication.FilterSortState.Indiferrent.ordinal())];
      rating = preferences.getInt("Timeline_filter_rating", 0);
    }

    /**
     * Writes the same three keys that read loads, synchronously through commit.
     */
    @Override
    public void save(Context context)
    {
      final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
      preferences.edit().putInt("Timeline_filter_havingIt", havingIt.ordinal()).putInt("Timeline_filter_charged", charged.ordinal()).putInt(
          "Timeline_filter_rating", rating).commit();
    }

    /**
     * Hides the installation and sharing controls, which keepApplication does not test.
     */
    @Override
    protected void initializeCustom(View view)
    {
      view.findViewById(R.id.installationSection).setVisibility(View.GONE);
      view.findViewById(R.id.sharingSection).setVisibility(View.GONE);
    }

    /**
     * Returns false as soon as one active criterion rejects the entry. Possession is tested
     * against the account copy and price against the Market price; a rating threshold of 0 keeps
     * every rating. marketApplication must not be null, which the earlier Market check in
     * retrieveBusinessObjectsList ensures.
     */
    private boolean keepApplication(TimelineApplication timelineApplication, AccountApplication accountApplication, ApplicationResult marketApplication,
        Integer versionCode)
    {
      // Example: with charged set to False and rating set to 3, a free entry rated 2 fails the
      // last test, and a paid entry is dropped earlier whatever its rating.
      return havingIt == KappsApplication.FilterSortState.False && accountApplication != null ? false
          : havingIt == KappsApplication.FilterSortState.True && accountApplication == null ? false
              : charged == KappsApplication.FilterSortState.False && marketApplication.applicationPrice != 0f ? false
                  : charged == KappsApplication.FilterSortState.True && marketApplication.applicationPrice == 0f ? false
                      : (rating == 0 ? true : timelineApplication.rating >= rating);
    }

  }

  /**
   * Footer buttons created in onRetrieveDisplayObjectsCustom; onClick tells them apart by
   * identity.
   */
  private Button myApps;

  private Button myContacts;

  private Button sendFeedback;

  @Override
  protected void onResume()
  {
    super.onResume();
    // Resumes the rotation of the latest-connections card through the receiver that its attributes
    // holder registered.
    sendBroadcast(new Intent("onResumeAction"));
  }

  @Override
  protected void onPause()
  {
    // The finally block makes sure the framework's onPause runs even if the broadcast throws.
    try
    {
      sendBroadcast(new Intent("onPauseAction"));
    }
    finally
    {
      super.onPause();
    }
  }

  @Override
  protected void onDestroy()
  {
    try
    {
      // Lets every registered card holder unregister its receiver before the activity goes away.
      sendBroadcast(new Intent("onDestroyAction"));
    }
    finally
    {
      super.onDestroy();
    }
  }

  /**
   * @see android.app.Activity#onCreateDialog(int)
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Builds the filter dialog around a fresh TimelineFilterSort. Edits go to this copy, so
    // cancelling leaves filterSort untouched.
    final Dialog dialog;
    switch (id)
    {
    case FILTER_SORT_DIALOG_ID:
      final TimelineFilterSort copiedFilterSort = new TimelineFilterSort(this);
      copiedFilterSort.initialize(this);
      dialog = new AlertDialog.Builder(this).setIcon(R.drawable.filter_sort_default).setTitle(R.string.MyApps_dialogTitle_filter).setView(
          copiedFilterSort.view).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {

        public void onClick(DialogInterface dialog, int which)
        {
          // On OK the copy is saved to the preferences, becomes the active filter and triggers a
          // reload, so the list is rebuilt under the new criteria.
          copiedFilterSort.save(getApplicationContext());
          filterSort = copiedFilterSort;
          refreshBusinessObjectsAndDisplayAndNotifyBusinessObjectsChanged(false);
        }

      }).setNegativeButton(android.R.string.cancel, null).create();
      break;
    default:
      dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  /**
   * Reloads the list whenever the timeline, the latest connections, the installed applications,
   * the account applications or the contacts change.
   */
  public AppPublics.BroadcastListener getBroadcastListener()
  {
    return new AppPublics.BroadcastListener()
    {

      public IntentFilter getIntentFilter()
      {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(KappsApplication.Notifier.ACTION_TIMELINE_CHANGED);
        intentFilter.addAction(KappsApplication.Notifier.ACTION_LATEST_CONNECTIONS_CHANGED);
        intentFilter.addAction(KappsApplication.Notifier.ACTION_INSTALLED_APPLICATIONS_CHANGED);
        intentFilter.addAction(KappsApplication.Notifier.ACTION_ACCOUNT_APPLICATIONS_CHANGED);
        intentFilter.addAction(KappsApplication.Notifier.ACTION_CONTACTS_CHANGED);
        return intentFilter;
      }

      public void onReceive(Intent intent)
      {
        // The check repeats the filter's five actions, so any of them leads to the same reload.
        if (intent.getAction().equals(KappsApplication.Notifier.ACTION_INSTALLED_APPLICATIONS_CHANGED)
            || intent.getAction().equals(KappsApplication.Notifier.ACTION_LATEST_CONNECTIONS_CHANGED)
            || intent.getAction().equals(KappsApplication.Notifier.ACTION_TIMELINE_CHANGED)
            || intent.getAction().equals(KappsApplication.Notifier.ACTION_ACCOUNT_APPLICATIONS_CHANGED)
            || intent.getAction().equals(KappsApplication.Notifier.ACTION_CONTACTS_CHANGED))
        {
          refreshBusinessObjectsAndDisplayAndNotifyBusinessObjectsChanged(false);
        }
      }
    };
  }

  /**
   * Overriden in order to tune the title bar.
   */
  @Override
  protected void onHeaderAttributesCustom(TitleBar.TitleBarAttributes headerAttributes)
  {
    headerAttributes.setTitle(getString(R.string.Timeline_activityLabel));
    // The first action button shows the filter icon, and this activity is its listener; onClick
    // recognises it through the title bar attributes.
    headerAttributes.setShowAction1(R.drawable.filter_sort, this);
  }

  @Override
  protected int getEmptyListResourceId()
  {
    return R.raw.timeline_empty;
  }

  /**
   * Configures the list once its display objects exist: fast scroll, text filtering backed by the
   * wrappers' containsText, focusable items and a footer of shortcuts.
   */
  @Override
  protected void onRetrieveDisplayObjectsCustom()
  {
    super.onRetrieveDisplayObjectsCustom();
    getWrappedListView().getListView().setFastScrollEnabled(true);
    getWrappedListView().getListView().setTextFilterEnabled(true);
    // We activate the item focus
    getWrappedListView().getListView().setItemsCanFocus(true);
    // The footer's buttons, which onClick handles
    final LinearLayout footer = new LinearLayout(this);
    myApps = new Button(this);
    myContacts = new Button(this);
    sendFeedback = new Button(this);
    final Button[] buttons = { myApps, myContacts, sendFeedback };
    final int[] texts = { R.string.Home_myApps, R.string.Home_myContacts, R.string.Home_sendFeedback };
    for (int index = 0; index < buttons.length; index++)
    {
      buttons[index].setText(texts[index]);
      buttons[index].setOnClickListener(this);
      // A width of 0 with a weight of 1 gives each of the three buttons an equal third of the
      // footer.
      footer.addView(buttons[index], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }
    getWrappedListView().getListView().addFooterView(footer);
  }

  @Override
  public int getViewTypeCount()
  {
    // The adapter's view type count; the getType values returned by every wrapper in the list must
    // stay below it.
    return 7;
  }

  @Override
  public List<? extends DetailsProvider.BusinessViewWrapper<?>> retrieveBusinessObjectsList()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    // Built lazily from the application context when no filter has been applied yet.
    if (filterSort == null)
    {
      filterSort = new TimelineFilterSort(getApplicationContext());
    }
    final List<TimelineApplication> timelineApplications;
    final List<ApplicationReview> timelineReviews;
    final List<AccountConnections> latestContacts;
    final List<AccountApplication> accountApplications;
    final List<AccountContact> contacts;
    final List<SuggestedToTieAccount> suggestedAccountsToTie;
    try
    {
      // Each fetch receives the negated notifier flag for its kind, after which that kind is
      // discarded. The same pattern repeats for latest connections, account applications, contacts
      // and installed applications.
      final Timeline accountTimeline = KappsApplication.getKappsServices().getAccountTimeline(
          !KappsApplication.getNotifier().get(this, KappsApplication.NotificationKind.Timeline), KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID);
      KappsApplication.getNotifier().discard(this, KappsApplication.NotificationKind.Timeline);

      // The Timeline lists are copied into new ArrayLists, so the iterator removals below do not
      // change the object that was returned.
      timelineApplications = new ArrayList<TimelineApplication>(accountTimeline.timelineApplications);
      timelineReviews = new ArrayList<ApplicationReview>(accountTimeline.applicationReviews);

      latestContacts = KappsApplication
          .getKappsServices()
          .getLatestAccountConnections(!KappsApplication.getNotifier().get(this, KappsApplication.NotificationKind.LatestConnections),
              KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID);
      KappsApplication.getNotifier().discard(this, KappsApplication.NotificationKind.LatestConnections);

      accountApplications = KappsApplication.getKappsServices().getAccountApplications(
          !KappsApplication.getNotifier().get(this, KappsApplication.NotificationKind.AccountApplications), KappsApplication.ACCOUNT_ID,
          KappsApplication.FRONT_ID);
      KappsApplication.getNotifier().discard(this, KappsApplication.NotificationKind.AccountApplications);

      contacts = KappsApplication.getKappsServices().getContacts(!KappsApplication.getNotifier().get(this, KappsApplication.NotificationKind.Contacts),
          KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID);
      KappsApplication.getNotifier().discard(this, KappsApplication.NotificationKind.Contacts);

      // The suggested accounts are fetched without any notifier flag.
      suggestedAccountsToTie = KappsApplication.getKappsServices().getSuggestedAccountsToTie();
    }
    catch (Values.CacheException exception)
    {
      // A cache failure becomes the lifecycle's unavailable exception, so no partial list is
      // built.
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }

    // Indexed by package name for constant-time lookups. If two account applications share a
    // package, the last one wins.
    final HashMap<String, AccountApplication> accountApplicationsMap = new HashMap<String, AccountApplication>();
    for (AccountApplication accountApplication : accountApplications)
    {
      accountApplicationsMap.put(accountApplication.packageName, accountApplication);
    }
    // Maps package names to installed version codes. A missing key means the package is not
    // installed, and the value feeds the update marker.
    final Map<String, Integer> installedApplications = ApplicationInstallationService.getInstance().getInstalledApplications(
        !KappsApplication.getNotifier().get(this, KappsApplication.NotificationKind.InstalledApplications));
    KappsApplication.getNotifier().discard(this, KappsApplication.NotificationKind.InstalledApplications);

    // We retrieve the Android Market information about all the relevant applications
    final Set<String> packageNames = new HashSet<String>();
    for (ApplicationReview applicationReview : timelineReviews)
    {
      packageNames.add(applicationReview.packageName);
    }
    for (TimelineApplication timelineApplication : timelineApplications)
    {
      packageNames.add(timelineApplication.packageName);
    }

    // One Market lookup covers the packages of both the reviews and the timeline; the set removes
    // duplicates.
    final Map<String, ApplicationResult> marketApplications = RetrieveContentService.retrieveAndroidMarketApplications(packageNames);
    // Hot groups are built before the Market check and the filter, so both of those steps must
    // also remove the matching group.
    final Map<String, HotInfo> hotInfos = new HashMap<String, HotInfo>();
    for (TimelineApplication timelineApplication : timelineApplications)
    {
      final boolean isInstalled = installedApplications.get(timelineApplication.packageName) != null;
      final boolean isAccountApplication = accountApplicationsMap.containsKey(timelineApplication.packageName);
      // Only packages the user has neither installed nor added to the account can become hot.
      if (isInstalled == false && isAccountApplication == false)
      {
        HotInfo hotInfo = hotInfos.get(timelineApplication.packageName);
        // A group is started only by an entry from another account. Once it exists, every later
        // entry for that package is added to it.
        if (hotInfo == null && timelineApplication.accountId.equals(KappsApplication.ACCOUNT_ID) == false)
        {
          hotInfo = new HotInfo(timelineApplication.packageName);
          hotInfos.put(timelineApplication.packageName, hotInfo);
        }
        if (hotInfo != null)
        {
          hotInfo.add(timelineApplication);
        }
      }
    }
    // We perform some sanity checks
    for (Iterator<TimelineApplication> iterator = timelineApplications.iterator(); iterator.hasNext() == true;)
    {
      final TimelineApplication timelineApplication = iterator.next();
      if (marketApplications.containsKey(timelineApplication.packageName) == false)
      {
        if (log.isWarnEnabled())
        {
          log.warn("Could not retrieve the information about the Market application with package name '" + timelineApplication.packageName + "'");
        }
        // The entry is dropped together with its hot group, because rows without Market data
        // cannot be bound.
        iterator.remove();
        hotInfos.remove(timelineApplication.packageName);
      }
    }
    for (Iterator<ApplicationReview> iterator = timelineReviews.iterator(); iterator.hasNext() == true;)
    {
      final ApplicationReview applicationReview = iterator.next();
      if (marketApplications.containsKey(applicationReview.packageName) == false)
      {
        if (log.isWarnEnabled())
        {
          log.warn("Could not retrieve the information about the Market application with package name '" + applicationReview.packageName + "'");
        }
        iterator.remove();
      }
    }
    for (Iterator<TimelineApplication> iterator = timelineApplications.iterator(); iterator.hasNext() == true;)
    {
      final TimelineApplication timelineApplication = iterator.next();
      final String packageName = timelineApplication.packageName;
      // The filter runs after the Market check because keepApplication reads the Market price and
      // expects a Market entry for every package.
      if (filterSort.keepApplication(timelineApplication, accountApplicationsMap.get(packageName), marketApplications.get(packageName),
          installedApplications.get(packageName)) == false)
      {
        iterator.remove();
        hotInfos.remove(packageName);
      }
    }

    final List<DetailsProvider.BusinessViewWrapper<?>> wrappers = new ArrayList<DetailsProvider.BusinessViewWrapper<?>>();
    // Two or more reviews are shown as one banner row. Exactly one review gets a section header
    // and its own row, and none adds nothing.
    if (timelineReviews.size() >= 2)
    {
      wrappers.add(new ApplicationReviewsBanner.ApplicationReviewsWrapper(new ApplicationReviewsBanner.ApplicationReviewAndMarket(timelineReviews,
          marketApplications), getHandler()));
    }
    else if (timelineReviews.size() >= 1)
    {
      wrappers.add(new SectionWrapper(getString(R.string.Timeline_applicationReviews)));
      for (ApplicationReview applicationReview : timelineReviews)
      {
        final String packageName = applicationReview.packageName; // for code readability
        wrappers.add(new ApplicationReviewWrapper(applicationReview, marketApplications.get(packageName), accountApplicationsMap.get(packageName),
            installedApplications.get(packageName)));
      }
    }

    // The rotating card is added only when at least one account exists, which keeps the modulo in
    // its update away from zero.
    if (latestContacts.size() >= 1)
    {
      wrappers.add(new AccountConnectionsSummaryWrapper(latestContacts));
    }

    // We provide an overview of all the accounts which made pending received invitations
    boolean hasPendingReceivedInvitation = false;
    // A first pass only decides whether the header is needed; the second pass lists every pending
    // received invitation under it.
    for (AccountContact contact : contacts)
    {
      if (contact.isPendingReceived() == true)
      {
        hasPendingReceivedInvitation = true;
        break;
      }
    }
    if (hasPendingReceivedInvitation == true)
    {
      wrappers.add(new SectionWrapper(getString(R.string.MyContacts_pendingReceived)));
      for (AccountContact contact : contacts)
      {
        if (contact.isPendingReceived() == true)
        {
          wrappers.add(new MyContactsActivity.AccountContactWrapper(contact));
        }
      }
    }

    if (suggestedAccountsToTie.size() >= 1)
    {
      wrappers.add(new SectionWrapper(getString(R.string.Timeline_suggestedContacts)));
      wrappers.add(new SuggestedToTieAccountsSummaryWrapper(suggestedAccountsToTie));
    }

    // The hot section appears only if some group has at least two entries and an average of 3 or
    // more.
    boolean hasHot = false;
    for (HotInfo hotInfo : hotInfos.values())
    {
      if (hotInfo.getCount() >= 2 && hotInfo.getRating() >= 3f)
      {
        hasHot = true;
        break;
      }
    }
    if (hasHot == true)
    {
      wrappers.add(new SectionWrapper(getString(R.string.Timeline_hot)));
      final List<HotInfo> hots = new ArrayList<HotInfo>(hotInfos.values());
      // Sorted by average rating, highest first, with ties broken by the larger count. For
      // example, 4.0 from 2 entries comes before 3.5 from 5 entries.
      Collections.sort(hots, new Comparator<HotInfo>()
      {

        public int compare(HotInfo object1, HotInfo object2)
        {
          return object1.getRating() > object2.getRating() ? -1 : object1.getRating() < object2.getRating() ? 1
                    : object1.getCount() > object2.getCount() ? -1 : object1.getCount() < object2.getCount() ? 1 : 0;
        }
      });
      int hotCount = 0;
      
      // Any group with at least two entries is shown here whatever its rating, up to three groups;
      // the counter is checked after each group.
      for (HotInfo hotInfo : hots)
      {
        if (hotInfo.getCount() >= 2)
        {
          hotInfo.computeWho(getApplicationContext());
          wrappers.add(new EventWrapper(hotInfo, marketApplications.get(hotInfo.packageName), null, null));
          hotCount++;
        }
        if (hotCount >= 3)
        {
          break;
        }
      }
    }

    // nowCalendar is truncated to today's midnight and then used as the midnight bound, so both
    // names refer to the same instance.
    final GregorianCalendar nowCalendar = new GregorianCalendar();
    nowCalendar.set(GregorianCalendar.MILLISECOND, 0);
    nowCalendar.set(GregorianCalendar.SECOND, 0);
    nowCalendar.set(GregorianCalendar.MINUTE, 0);
    nowCalendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
    final GregorianCalendar midnight = nowCalendar;

    // Copying the milliseconds before adding keeps today's midnight unchanged; the DAY_OF_YEAR
    // arithmetic rolls over across year boundaries.
    final GregorianCalendar yesterdayMidnight = new GregorianCalendar();
    yesterdayMidnight.setTimeInMillis(nowCalendar.getTimeInMillis());
    yesterdayMidnight.add(GregorianCalendar.DAY_OF_YEAR, -1);

    final GregorianCalendar lastWeekMidnight = new GregorianCalendar();
    lastWeekMidnight.setTimeInMillis(nowCalendar.getTimeInMillis());
    lastWeekMidnight.add(GregorianCalendar.DAY_OF_YEAR, -7);

    boolean todaySectionAdded = false;
    boolean yersterdaySectionAdded = false;
    boolean lastWeekSectionAdded = false;
    boolean latelySectionAdded = false;

    // Each header is added on the first entry that falls in its bucket, so the grouping follows
    // the order of the timeline list as received.
    for (TimelineApplication timelineApplication : timelineApplications)
    {
      // The comparisons are strict. An entry at exactly today's midnight goes under yesterday, one
      // at 10:00 today under today, one three days old under last week and one ten days old under
      // lately.
      if (timelineApplication.lastModificationDate.after(midnight.getTime()) == true)
      {
        if (todaySectionAdded == false)
        {
          wrappers.add(new SectionWrapper(getString(R.string.Timeline_latelyToday)));
          todaySectionAdded = true;
        }
      }
      else if (timelineApplication.lastModificationDate.after(yesterdayMidnight.getTime()) == true)
      {
        if (yersterdaySectionAdded == false)
        {
          wrappers.add(new SectionWrapper(getString(R.string.Timeline_latelyYesterday)));
          yersterdaySectionAdded = true;
        }
      }
      else if (timelineApplication.lastModificationDate.after(lastWeekMidnight.getTime()) == true)
      {
        if (lastWeekSectionAdded == false)
        {
          wrappers.add(new SectionWrapper(getString(R.string.Timeline_latelyLastWeek)));
          lastWeekSectionAdded = true;
        }
      }
      else
      {
        if (latelySectionAdded == false)
        {
          wrappers.add(new SectionWrapper(getString(R.string.Timeline_lately)));
          latelySectionAdded = true;
        }
      }
      final String packageName = timelineApplication.packageName; // for readability
      // Dated rows carry the account copy and the installed version, so their tags and update
      // marker show; the hot rows above pass null for both.
      wrappers.add(new EventWrapper(timelineApplication, marketApplications.get(packageName), accountApplicationsMap.get(packageName),
          installedApplications.get(packageName)));
    }

    return wrappers;
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    // Focusable items are set again after the parent has finished filling the list, so the rows'
    // inner buttons stay clickable.
    super.onFulfillDisplayObjects();
    // We activate the item focus
    getWrappedListView().getListView().setItemsCanFocus(true);
  }

  @Override
  public List<StaticMenuCommand> getMenuCommands()
  {
    return HomeActivity.getMenuCommands(this);
  }

  /**
   * Reacts to the refreshing action of the title bar.
   */
  public void onTitleBarRefresh()
  {
    // The title bar's refresh delegates to refresh, which goes through the notifier.
    refresh();
  }

  @Override
  public int getHelpResoureId()
  {
    return R.raw.timeline_help;
  }

  /**
   * Manages the different actions the user has made from this screen.
   */
  public void onClick(View view)
  {
    // Dispatches by view identity among the three footer buttons and the title bar's first action.
    if (view == myApps)
    {
      // We display the list of the account applications
      startActivity(new Intent(getApplicationContext(), MyAppsActivity.class));
    }
    else if (view == myContacts)
    {
      // We display the list of the contacts of the current account
      startActivity(new Intent(getApplicationContext(), MyContactsActivity.class));
    }
    else if (view == sendFeedback)
    {
      onSendFeedback(this);
    }
    else if (view == getAggregate().getAttributes().action1)
    {
      // The title bar's first action, set in onHeaderAttributesCustom, opens the filter dialog,
      // made anew so that it edits a fresh instance and not the current filter.
      removeDialog(FILTER_SORT_DIALOG_ID);
      showDialog(FILTER_SORT_DIALOG_ID);
    }
  }

  /**
   * {@link Comparator} interface
   */
  public int compare(TimelineApplication object1, TimelineApplication object2)
  {
    // Sorts the most recent first: an earlier date on object1 returns 1, a later one returns -1,
    // and equal dates return 0.
    return object1.lastModificationDate.before(object2.lastModificationDate) ? 1 : object2.lastModificationDate.before(object1.lastModificationDate) ? -1 : 0;
  }

  /**
   * Displays a screen for sending to the support team a feedback about the application itself.
   */
  static void onSendFeedback(Activity activity)
  {
    // We simply display an email tool, prefilled the receipt address, the subject and the body content
    final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    // The message/rfc822 type narrows the chooser to applications that handle email.
    intent.setType("message/rfc822");
    intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.Timeline_email_subject_sendFeedback));
    intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@feedback.example" });
    // Read from the package manager; a lookup failure is logged and replaced with the text
    // "unknown", so the mail can still be prepared.
    String versionName;
    try
    {
      versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
    }
    catch (PackageManager.NameNotFoundException exception)
    {
      if (log.isErrorEnabled())
      {
        log.error("Could not determine the application version", exception);
      }
      versionName = "unknown";
    }
    // The formatted body carries the account nickname and the version name.
    final String body = activity.getString(R.string.Timeline_email_body_sendFeedback, KappsApplication.ACCOUNT_NICKNAME, versionName);
    intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
    // The chooser lets the user pick among the email applications that match.
    activity.startActivity(Intent.createChooser(intent, null));
  }

  /**
   * Performs a complete refresh of the data displayed on this screen.
   */
  private void refresh()
  {
    // Nothing is reloaded here directly; the Timeline kind goes to the notifier's
    // rememberAndBroadcast, and retrieveBusinessObjectsList reads that kind's flag when it fetches
    // the timeline.
    KappsApplication.getNotifier().rememberAndBroadcast(this, KappsApplication.NotificationKind.Timeline);
  }

}
