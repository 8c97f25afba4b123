/*
 * Lists the applications of the user's own account, adding to the AppsActivity list a filter/sort
 * title-bar action, an upgrade menu entry, and a refresh that broadcasts an AccountApplications
 * notification.
 */
package com.talvovel.kapps;

import com.talvovel.droid4me.framework.Commands;
import com.talvovel.droid4me.menu.StaticMenuCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the list of applications attached to the user's account.
 * 
 */
public final class MyAppsActivity
    extends AppsActivity
    implements KappsApplication.RequiresUnAnonymous, TitleBar.TitleBarShowHomeFeature, TitleBar.TitleBarRefreshFeature
{

  @Override
  protected void onHeaderAttributesCustom(TitleBar.TitleBarAttributes headerAttributes)
  {
    // This activity is the click listener for the filter/sort action.
    headerAttributes.setShowAction1(R.drawable.filter_sort, this);
  }

  @Override
  public List<StaticMenuCommand> getMenuCommands()
  {
    final List<StaticMenuCommand> result = new ArrayList<StaticMenuCommand>();
    // The upgrade entry uses '1' and 'u' as shortcuts and is always enabled.
    result.add(new StaticMenuCommand(R.string.MyApps_menu_upgrade, '1', 'u', android.R.drawable.ic_menu_revert, new Commands.StaticEnabledExecutable()
      {
        public void run()
        {
          upgradeApplications();
        }
      }));
    return (result);
  }

  public void onTitleBarRefresh()
  {
    // Refresh does not reload here; it records and broadcasts the AccountApplications
    // notification.
    KappsApplication.getNotifier().rememberAndBroadcast(this, KappsApplication.NotificationKind.AccountApplications);
  }

}
