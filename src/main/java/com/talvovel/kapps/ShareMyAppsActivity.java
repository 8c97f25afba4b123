/*
 * Shows the user's account applications and lets them share a summary of them as an email through
 * the platform chooser. Two entry points lead to sendApplications: a menu command that sends every
 * application flagged as shared, and the second button that sends the multi-selected ones, after
 * which the selection is cleared and the list refreshed. The email body is built on a low-priority
 * pool thread as spannable text, linking each application name to its market search URL and ending
 * with a link to this application itself.
 */
package com.talvovel.kapps;

import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Toast;

import com.brivotix.androidmarket.bo.ApplicationResult;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.framework.Commands;
import com.talvovel.droid4me.menu.StaticMenuCommand;
import com.talvovel.kapps.bo.AccountApplication;
import com.talvovel.kapps.bo.AppAggregate;

import java.util.ArrayList;
import java.util.List;

public final class ShareMyAppsActivity
    extends AppsActivity
    implements KappsApplication.RequiresUnAnonymous, TitleBar.TitleBarShowHomeFeature, TitleBar.TitleBarRefreshFeature, TitleBar.TitleBarShowMyAccountFeature, TitleBar.TitleBarHelpFeature
{

  @Override
  public List<StaticMenuCommand> getMenuCommands()
  {
    final List<StaticMenuCommand> retour = new ArrayList<StaticMenuCommand>();
    // Reads every account application from the cache; if the cache throws, a warning is logged and
    // no email is built. Passing onlyShared as true drops applications whose shared flag is false,
    // and no completion callback is needed.
    retour.add(new StaticMenuCommand(R.string.MyApps_menu_sendApplications, '1', 's', android.R.drawable.ic_menu_send, new Commands.StaticEnabledExecutable() {

      public void run()
      {
        final List<AccountApplication> accountApplications;
        try
        {
          accountApplications = getAccountApplications();
        }
        catch (Values.CacheException exception)
        {
          if (log.isWarnEnabled())
          {
            log.warn("Cannot get the account applications!", exception);
          }
          return;
        }
        sendApplications(accountApplications, true, null);
      }

    }));
    return retour;
  }

  @Override
  protected void onHeaderAttributesCustom(TitleBar.TitleBarAttributes headerAttributes)
  {
    headerAttributes.setShowAction1(R.drawable.filter_sort, this);
  }

  @Override
  protected void onRetrieveDisplayObjectCustom2()
  {
    getWrappedListView().getListView().setFastScrollEnabled(true);

    getWrappedListView().getListView().setFastScrollEnabled(true);
    getWrappedListView().getListView().setTextFilterEnabled(true);
    // The footer is attached below the list and starts hidden.
    getWrappedListView().addHeaderFooterView(false, true, footer);
    footer.setVisibility(View.GONE);
    // The second button becomes the send action handled by onSecondButton.
    button2.setText(R.string.ShareMyApps_send);
  }

  @Override
  protected AppAggregateWrapper computeApplicationWrapper(AccountApplication accountApplication, ApplicationResult marketApplication, Integer versionCode)
  {
    return new AppAggregateWrapper(new AppAggregate(accountApplication, accountApplication, marketApplication, versionCode), true);
  }

  public void onTitleBarRefresh()
  {
    // Refresh rebroadcasts the account-applications notification through the notifier instead of
    // reloading here.
    KappsApplication.getNotifier().rememberAndBroadcast(this, KappsApplication.NotificationKind.AccountApplications);
  }

  public int getHelpResoureId()
  {
    return R.raw.share_my_apps_help;
  }

  @Override
  protected void onSecondButton()
  {
    // Maps each selected aggregate to its account application; onlyShared is false below, so every
    // selected application is sent whatever its shared flag.
    final List<AppAggregate> selectedObjects = multiSelectionHandler.getSelectedObjects();
    final List<AccountApplication> accountApplications = new ArrayList<AccountApplication>();
    for (AppAggregate appAggregate : selectedObjects)
    {
      accountApplications.add(appAggregate.accountApplication);
    }
    sendApplications(accountApplications, false, new Runnable() {

      public void run()
      {
        // onOver is invoked from the pool thread, so clearing the selection and refreshing the
        // list are posted back to the UI thread.
        runOnUiThread(new Runnable() {

          public void run()
          {
            multiSelectionHandler.clearSelection();
            onItemsSelected(false);
            refreshBusinessObjectsAndDisplayAndNotifyBusinessObjectsChanged(true);
          }
        });
      }

    });
  }

  private void sendApplications(final List<AccountApplication> accountApplications, final boolean onlyShared, final Runnable onOver)
  {
    // The toast is shown on the calling thread before the work moves to the low-priority pool.
    Toast.makeText(getApplicationContext(), R.string.MyApps_toast_sendApplications, Toast.LENGTH_SHORT).show();
    AppPublics.LOW_PRIORITY_THREAD_POOL.execute(new AppPublics.GuardedCommand(this) {

      @Override
      protected void runGuarded() throws Exception
      {
        final Intent intentSub = new Intent(Intent.ACTION_SEND);
        intentSub.setType("message/rfc822");
        intentSub.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.MyApps_email_subject_sendApplication, KappsApplication.ACCOUNT_NICKNAME));
        final SpannableStringBuilder stringBuilder = new SpannableStringBuilder(getString(R.string.MyApps_email_body1_sendApplication));
        for (AccountApplication accountApplication : accountApplications)
        {
          // For example, with three applications of which one is not shared, the menu path lists
          // two while the button path lists all three.
          if (onlyShared && accountApplication.shared == false)
          {
            continue;
          }
          final String applicationUrl = "http://market.android.com/search?q=pname:" + accountApplication.packageName;
          final ApplicationResult applicationResult = KappsApplication.getKappsServices().getApplicationResult(accountApplication.packageName);
          // An application with no market result or no name is left out of the body completely,
          // rating and comment included.
          if (applicationResult != null && applicationResult.applicationName != null)
          {
            final SpannableString applicationString = new SpannableString(applicationResult.applicationName);
            applicationString.setSpan(new URLSpan(applicationUrl), 0, applicationString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            stringBuilder.append(" - ").append(applicationString);
            // The star rating, and then a quoted comment when present, are appended only for rated
            // applications, giving lines like " - Name : stars "comment"".
            if (accountApplication.isRated())
            {
              stringBuilder.append(" : ").append(getString(R.string.stars, accountApplication.rating));
              if (accountApplication.comment != null)
              {
                stringBuilder.append(" \"").append(accountApplication.comment).append("\"");
              }
            }
            stringBuilder.append("\n");
          }
        }
        stringBuilder.append(getString(R.string.MyApps_email_body2_sendApplication));
        // The closing link points to the market search for this application's own package,
        // labelled with its application name.
        final String applicationUrl = "http://market.android.com/search?q=pname:" + KappsApplication.class.getPackage().getName();
        final SpannableString applicationString = new SpannableString(getString(R.string.applicationName));
        applicationString.setSpan(new URLSpan(applicationUrl), 0, applicationString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        stringBuilder.append(applicationString);
        stringBuilder.append(getString(R.string.MyApps_email_body3_sendApplication, KappsApplication.ACCOUNT_NICKNAME));
        intentSub.putExtra(Intent.EXTRA_TEXT, stringBuilder);
        // The chooser is given no title; onOver runs as soon as startActivity returns, not once
        // the user has actually sent the email.
        startActivity(Intent.createChooser(intentSub, null));
        if (onOver != null)
        {
          onOver.run();
        }
      }

    });
  }
}
