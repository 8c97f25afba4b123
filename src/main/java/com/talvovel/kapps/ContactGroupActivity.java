/*
 * Shows one contact as a header above two tabs, applications and reviews, each backed by a
 * sub-activity hosted in this group activity. onRetrieveBusinessObjects resolves the contact,
 * either passed whole in the intent or looked up by id in the contacts list fetched from the
 * services. onRetrieveDisplayObjects registers both sub-activities and opens the applications one.
 * onFulfillDisplayObjects fills the header and wires the tabs. After the first start, each tab
 * switch runs a two-half 3D rotation that swaps the content at the edge-on midpoint and moves the
 * title bar's filter action with it.
 */
package com.talvovel.kapps;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartGroupActivity;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.framework.DetailsProvider;
import com.talvovel.kapps.bo.AccountContact;
import com.talvovel.kapps.bo.Contact;

import java.util.List;

/**
 * The activity which is responsible for displaying a contact.<br />
 * <br />
 * This group activity is composed of 2 activities:<br />
 * <ul>
 * <li><i>the application list activity</i>: displays the list of application proposed by the contact</li>
 * <li><i>the reviews published by the author</i>: displays the list of reviews published by the contact</li>
 * </ul>
 */
public final class ContactGroupActivity
    extends SmartGroupActivity<TitleBar.TitleBarAggregate>
    implements LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy, AppPublics.SendLoadingIntent, TitleBar.TitleBarShowHomeFeature, TitleBar.TitleBarRefreshFeature, View.OnClickListener
{

  /**
   * Intent extra key for a whole AccountContact; when present it skips the id lookup in
   * onRetrieveBusinessObjects and supplies the id in getAccountId.
   */
  static final String ACCOUNT = "account";

  /**
   * Contact shown in the header; it stays null until onRetrieveBusinessObjects resolves it, and
   * onFulfillDisplayObjects reads it.
   */
  private AccountContact account;

  /**
   * Set by getHeaderView and later bound to the contact details in onFulfillDisplayObjects.
   */
  private View headerLayout;

  /**
   * The applications and reviews views act as tabs: their selected state marks the current
   * sub-activity, and they are disabled while a switch animates.
   */
  private View applications;

  private View reviews;

  @Override
  protected View getHeaderView()
  {
    // Inflated without a parent; the two tab views are then looked up inside it, so they exist
    // before onRetrieveDisplayObjects selects one.
    headerLayout = LayoutInflater.from(this).inflate(R.layout.apps_account_header, null);
    applications = headerLayout.findViewById(R.id.applications);
    reviews = headerLayout.findViewById(R.id.reviews);
    return headerLayout;
  }

  @Override
  protected Intent getSubIntent(String id)
  {
    Intent intent;
    // Any id other than the applications class name falls through to the reviews activity.
    if (id.equals(ContactAppsActivity.class.getName()) == true)
    {
      intent = new Intent(this, ContactAppsActivity.class);
    }
    else
    {
      intent = new Intent(this, ContactApplicationReviewsActivity.class);
    }
    final String accountId = getAccountId();
    // Both sub-activities get the same extras; the nickname is forwarded as received, so it may be
    // null.
    return intent.putExtra("accountId", accountId).putExtra("accountNickName", getIntent().getStringExtra("accountNickName")).putExtra("showSummary",
        false);
  }

  /**
   * @category ContentView
   */
  public void onRetrieveDisplayObjects()
  {
    super.onRetrieveDisplayObjects();
    // The filter/sort action is shown at start because the applications sub-activity is opened
    // first; onAnimationEnd shows or hides it on later switches.
    getAggregate().getAttributes().setShowAction1(R.drawable.filter_sort, this);
    addSubActivity(ContactAppsActivity.class.getName());
    addSubActivity(ContactApplicationReviewsActivity.class.getName());
    switchToActivity(ContactAppsActivity.class.getName());
    // Matches the sub-activity just opened, so the tab state agrees with the content from the
    // start.
    applications.setSelected(true);
  }

  /**
   * @category BusinessObject
   */
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    // A contact passed whole needs no network or cache lookup.
    account = (AccountContact) getIntent().getSerializableExtra(ACCOUNT);
    if (account == null)
    {
      final String accountId = getAccountId();
      if (accountId == null)
      {
        throw new LifeCycle.BusinessObjectUnavailableException("No contact id has been defined!");
      }
      else
      {
        try
        {
          // The first argument is the negation of the Contacts notification flag; the flag is
          // discarded right after a successful fetch, so it affects only this one call.
          final List<AccountContact> accounts = KappsApplication.getKappsServices().getContacts(
              KappsApplication.getNotifier().get(this, KappsApplication.NotificationKind.Contacts) == false, KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID);
          KappsApplication.getNotifier().discard(this, KappsApplication.NotificationKind.Contacts);
          // Linear search by account id; the first match wins and ends the method.
          for (AccountContact aContact : accounts)
          {
            if (aContact.accountId.equals(accountId) == true)
            {
              // We have found it!
              account = aContact;
              return;
            }
          }
          // We did not find it!
          throw new LifeCycle.BusinessObjectUnavailableException("Cannot find the requested contact with id '" + accountId + "'");
        }
        catch (Values.CacheException exception)
        {
          // Cache failures are rethrown as unavailability, the only checked exception this method
          // declares.
          throw new LifeCycle.BusinessObjectUnavailableException(exception);
        }
      }
    }
  }

  /**
   * @category ContentView
   */
  public void onFulfillDisplayObjects()
  {
    // We update the header displaying the details of the contact
    final DetailsProvider.BusinessViewHolder<Contact> summaryViewHolder = new DetailsProvider.BusinessViewHolder<Contact>(new AppsActivity.AccountHeaderWrapper(account, true));
    // The holder is bound to the already inflated header before updateView fills it from the
    // contact.
    summaryViewHolder.setView(this, headerLayout);
    summaryViewHolder.updateView(this);

    // Tab clicks are enabled only once the header holds contact data.
    applications.setOnClickListener(this);
    reviews.setOnClickListener(this);
  }

  /**
   * @category Command
   */
  public void onTitleBarRefresh()
  {
    // Refresh is requested by a broadcast instead of reloading this activity directly.
    sendBroadcast(new Intent(AppPublics.RELOAD_ACTION));
  }

  @Override
  protected void onActivityStarted(final String id)
  {
    // The first start shows the sub-activity without animation; only later switches rotate.
    if (hasActivityAlreadyStarted() == false)
    {
      super.onActivityStarted(id);
    }
    else
    {
      // The rotation pivots on the wrapper's centre, e.g. a 480x800 wrapper gives (240, 400).
      final float centreX = getWrapperView().getWidth() / 2.0f;
      final float centreY = getWrapperView().getHeight() / 2.0f;
      // Going to applications turns 0 to -90 then -180; going to reviews turns 0 to 90 then 180,
      // so the two directions mirror each other.
      final int firstAngle = id.equals(ContactAppsActivity.class.getName()) == true ? -90 : 90;
      final Rotate3dAnimation rotation1 = new Rotate3dAnimation(0.0f, firstAngle, centreX, centreY, 310.0f, false);
      rotation1.setDuration(500);
      rotation1.setFillAfter(true);
      rotation1.setInterpolator(new AccelerateInterpolator());
      rotation1.setAnimationListener(new Animation.AnimationListener()
      {

        public void onAnimationStart(Animation animation)
        {
          // Disabling the tabs stops a click from starting a second switch mid-rotation.
          applications.setEnabled(false);
          reviews.setEnabled(false);
        }

        public void onAnimationRepeat(Animation animation)
        {
        }

        public void onAnimationEnd(Animation animation)
        {
          // Uses the current activity id, so the filter action stays with the applications
          // sub-activity only.
          if (getCurrentActivityId().equals(ContactAppsActivity.class.getName()) == true)
          {
            getAggregate().getAttributes().setShowAction1(R.drawable.filter_sort, ContactGroupActivity.this);
          }
          else
          {
            getAggregate().getAttributes().setShowAction1(-1, null);
          }
          // Posting defers the second half until this end callback has returned.
          getWrapperView().post(new Runnable()
          {
            public void run()
            {
              // The content is swapped at the edge-on angle, where the view is not visible.
              switchWindow();
              final int lastAngle = id.equals(ContactAppsActivity.class.getName()) == true ? -180 : 180;
              final Rotate3dAnimation rotation2 = new Rotate3dAnimation(firstAngle, lastAngle, centreX, centreY, 310.0f, true);
              rotation2.setDuration(500);
              rotation2.setFillAfter(true);
              rotation2.setInterpolator(new DecelerateInterpolator());
              rotation2.setAnimationListener(new Animation.AnimationListener()
              {

                public void onAnimationStart(Animation animation)
                {
                }

                public void onAnimationRepeat(Animation animation)
                {
                }

                public void onAnimationEnd(Animation animation)
                {
                  // The tabs come back only after the second half ends, with selection set to the
                  // target id.
                  applications.setEnabled(true);
                  reviews.setEnabled(true);
                  applications.setSelected(id.equals(ContactAppsActivity.class.getName()));
                  reviews.setSelected(id.equals(ContactAppsActivity.class.getName()) == false);
                }
              });

              getContentView().startAnimation(rotation2);
            }
          });
        }
      });
      getContentView().startAnimation(rotation1);
    }
  }

  /**
   * @return the account id related to the account which has to be displayed within this activity
   */
  private String getAccountId()
  {
    // Precedence: the accountId extra, then the id inside the ACCOUNT extra, then the data URI.
    final String accountId;
    if (getIntent().hasExtra("accountId") == false)
    {
      // Without the extra, the id is that of the contact passed whole, else the second segment of
      // the data URI path: "/contacts/42" gives "42". Fewer than two segments give null.
      if (getIntent().hasExtra(ACCOUNT) == true)
      {
        accountId = ((AccountContact) getIntent().getSerializableExtra(ACCOUNT)).accountId;
      }
      else if (getIntent().getData().getPathSegments().size() >= 2)
      {
        accountId = getIntent().getData().getPathSegments().get(1);
      }
      else
      {
        accountId = null;
      }
    }
    else
    {
      accountId = getIntent().getStringExtra("accountId");
    }
    return accountId;
  }

  /**
   * @category OnClickListener
   */
  public void onClick(View view)
  {
    // action1 is the filter/sort button set in onRetrieveDisplayObjects and onAnimationEnd.
    if (view == getAggregate().getAttributes().action1)
    {
      sendBroadcast(new Intent("showFilterAction"));
    }
    else if (view == applications || view == reviews)
    {
      // Either tab toggles to the other sub-activity, whichever tab was clicked.
      switchToActivity(
          getCurrentActivityId().equals(ContactAppsActivity.class.getName()) == true ? ContactApplicationReviewsActivity.class.getName()
              : ContactAppsActivity.class.getName());
    }
  }

}
