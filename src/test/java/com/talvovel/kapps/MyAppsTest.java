/*
 * Drives the my-applications and share-my-applications screens end to end. setUp signs up an
 * account, declares four ratings on the backend, opens home, installs one application and fires
 * the installed-applications job so the screens see it installed. Each test acts through views,
 * menus, context menus or row swipes. It then checks the rows as Network.rows flattens them
 * ("title|field|..."), the intents started next and the backend's list. The helpers find rows by
 * their visible text through Network.position, so every action depends on the row texts being
 * distinct.
 */
package com.talvovel.kapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import com.brivotix.androidmarket.bo.ApplicationResult;
import com.talvovel.droid4me.app.SmartSplashScreenActivity;
import com.talvovel.droid4me.framework.DetailsProvider;
import com.talvovel.kapps.bo.Account;
import com.talvovel.kapps.bo.AccountApplication;
import com.talvovel.kapps.service.RetrieveInstalledApplicationsService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My applications, as the timeline opens them, and my applications to share by e-mail, from the home screen: their
 * sections, filter, swipes, commands and refresh; the e-mail and forgetting an application.
 */
@RunWith(KappsTestRunner.class)
public final class MyAppsTest
{

  /**
   * Signed up in setUp; its nickname appears in the e-mail checked below, and its accountId is
   * used to read the backend.
   */
  private Account me;

  /**
   * Activity from Accounts.start, where the timeline and share buttons are clicked.
   */
  private Activity home;

  @Before
  public void setUp()
      throws Exception
  {
    SmartSplashScreenActivity.markAsUnitialized(KappsSplashScreenActivity.class);
    me = Accounts.signUp(Accounts.newNickName("me"));
    // Ratings of 0 are declared unrated through Network.rate, so Sky Trail and Metro Map Pro fall
    // under "Not rated", Tidy Notes under "5 stars" and Pocket Chess under "3 stars".
    Network.rate(me, "com.example.tidynotes", 5, "Neat");
    Network.rate(me, "com.example.pocketchess", 3, null);
    Network.rate(me, "com.example.skytrail", 0, null);
    Network.rate(me, "com.example.metromap", 0, null);
    home = Accounts.start();
    // Sky Trail is up to date, Pocket Chess is not
    Phone.install("com.example.skytrail", 231);
    Network.launchable("com.example.skytrail");
    // Must follow install and launchable so the job sees both; it also needs the app to have armed
    // this alarm on start, otherwise fire throws AssertionError.
    Network.fire(RetrieveInstalledApplicationsService.class);
  }

  @Test
  public void myAppsShowsSectionsAndItsRowsRunInstallOrUninstall()
      throws Exception
  {
    home.findViewById(R.id.timeline).performClick();
    // The timeline's last adapter position is the footer, whose first child is clicked below.
    final ListView timeline = Network.listView(open(Screens.next(5000)));
    // My apps opens from the timeline's footer
    ((ViewGroup) timeline.getAdapter().getView(timeline.getAdapter().getCount() - 1, null, timeline)).getChildAt(0).performClick();
    final Activity myApps = open(Screens.next(5000));
    assertEquals(MyAppsActivity.class, myApps.getClass());
    final List<String> rows = Network.rows(myApps);
    // Seven rows: three section titles plus four applications, with "Not rated" at 0, its two
    // entries at 1 and 2, "5 stars" at 3, Tidy Notes at 4, "3 stars" at 5 and Pocket Chess at 6.
    assertEquals(rows.toString(), 7, rows.size());
    assertEquals("Not rated", rows.get(0));
    assertEquals("5 stars", rows.get(3));
    assertTrue(rows.get(4), rows.get(4).startsWith("Tidy Notes|Free|Productivity|Shared|I have it"));
    assertEquals("3 stars", rows.get(5));
    assertTrue(rows.get(6), rows.get(6).startsWith("Pocket Chess") && rows.get(6).endsWith("|Installed"));

    // A left-to-right swipe launches: Sky Trail opens the launcher activity that
    // Network.launchable added, while Pocket Chess gets its market details page instead.
    swipe(myApps, "Sky Trail", DetailsProvider.ObjectEvent.WipedLeftToRight);
    assertEquals("com.example.skytrail.Main", Screens.next(500).getComponent().getClassName());
    swipe(myApps, "Pocket Chess", DetailsProvider.ObjectEvent.WipedLeftToRight);
    assertEquals("market://details?id=com.example.pocketchess", Screens.next(500).getDataString());
    // A right-to-left swipe asks to uninstall through ACTION_DELETE.
    swipe(myApps, "Sky Trail", DetailsProvider.ObjectEvent.WipedRightToLeft);
    assertEquals(Intent.ACTION_DELETE, Screens.next(500).getAction());
    // Metro Map Pro is not installed: no uninstallation, and nothing to forget here
    swipe(myApps, "Metro Map Pro", DetailsProvider.ObjectEvent.WipedRightToLeft);
    // A null here means no screen was started within the wait, so the swipe on an application that
    // is not installed did nothing.
    assertEquals(null, Screens.next(200));
    assertFalse(contextMenu(myApps, "Metro Map Pro", "Uninstall").isEnabled());
    assertFalse(contextMenu(myApps, "Metro Map Pro", "Forget").isEnabled());
    // Calls the handler directly with the item that contextMenu builds, as a long press followed
    // by a tap would.
    myApps.onContextItemSelected(contextMenu(myApps, "Metro Map Pro", "Install"));
    assertEquals("market://details?id=com.example.metromap", Screens.next(500).getDataString());

    Network.click(myApps, "Tidy Notes");
    // A plain row click opens a screen that carries the application's package name in the
    // "packageName" extra.
    assertEquals("com.example.tidynotes", Screens.next(500).getStringExtra("packageName"));
  }

  @Test
  public void myAppsFiltersUpgradesSharesInstallsTheSelectedAndRefreshes()
      throws Exception
  {
    // Opened directly, without going through the timeline as the first test does.
    final Activity myApps = open(new Intent(home, MyAppsActivity.class));
    Network.menu(myApps, "Upgrade");
    // Action 2 carries only Pocket Chess, the one application that setUp leaves not up to date.
    assertEquals("[com.example.pocketchess]", packageNames(Screens.next(500), 2));

    check(myApps, "Tidy Notes");
    check(myApps, "Sky Trail");
    myApps.findViewById(R.id.button2).performClick();
    // With Tidy Notes and Sky Trail ticked, button2 sends action 0 with only Tidy Notes, while
    // button1 sends action 1 with both, in the order they were ticked.
    assertEquals("[com.example.tidynotes]", packageNames(Screens.next(500), 0));
    myApps.findViewById(R.id.button1).performClick();
    assertEquals("[com.example.tidynotes, com.example.skytrail]", packageNames(Screens.next(500), 1));

    // Only the installed ones
    myApps.findViewById(R.id.titleBarAction1).performClick();
    final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ((CheckBox) dialog.findViewById(R.id.installationCheck)).setChecked(true);
    ((RadioGroup) dialog.findViewById(R.id.installationValue)).check(R.id.installedValue);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Screens.settle(1500);
    // The regex strips each "|..." up to the next comma or bracket, keeping only the first field
    // of each row; for example "Tidy Notes|Free|Productivity|..." becomes "Tidy Notes". Section
    // titles stay even when the filter empties them, as "5 stars" does here.
    assertEquals("[Not rated, Sky Trail, 5 stars, 3 stars, Pocket Chess]", Network.rows(myApps).toString().replaceAll("\\|[^,\\]]*", ""));
    // Changed again, then cancelled: the filter stays
    myApps.findViewById(R.id.titleBarAction1).performClick();
    ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.installationCheck)).setChecked(false);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

    // The new rating is only seen after the refresh; Kapps gets a new "4 stars" section between 5
    // and 3 and still passes the installed filter, showing that the cancelled dialog left the
    // filter as it was.
    Network.rate(me, "com.talvovel.kapps", 4, null);
    myApps.findViewById(R.id.titleBarRefresh).performClick();
    Screens.settle(1500);
    assertEquals("[Not rated, Sky Trail, 5 stars, 4 stars, Kapps, 3 stars, Pocket Chess]", Network.rows(myApps).toString().replaceAll("\\|[^,\\]]*", ""));
  }

  @Test
  public void swipingAnUpToDateAppWithoutLauncherSaysItCannotBeLaunched()
      throws Exception
  {
    // Version 17 brings Pocket Chess up to date, and the second firing of the job records that;
    // unlike Sky Trail it was never given a launcher, so the launch swipe can only show the
    // failure dialog.
    Phone.install("com.example.pocketchess", 17);
    Network.fire(RetrieveInstalledApplicationsService.class);
    final Activity myApps = open(new Intent(home, MyAppsActivity.class));
    swipe(myApps, "Pocket Chess", DetailsProvider.ObjectEvent.WipedLeftToRight);
    assertEquals(myApps.getText(R.string.dialogMessage_launchKO), shadowOf(AccountJobs.dialog()).getMessage());
  }

  @Test
  public void theSelectedAppsGoByEMailAndAnAppNeverUsedIsForgotten()
      throws Exception
  {
    home.findViewById(R.id.shareMyApps).performClick();
    // The screen opened by the home screen's share button.
    final Activity shareMyApps = open(Screens.next(500));
    check(shareMyApps, "Tidy Notes");
    check(shareMyApps, "Metro Map Pro");
    shareMyApps.findViewById(R.id.button2).performClick();
    Screens.settle(1000);
    // The started intent carries the e-mail intent in its EXTRA_INTENT extra.
    final Intent email = Screens.next(1000).getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("Applications of " + me.nickName, email.getStringExtra(Intent.EXTRA_SUBJECT));
    // Ticked applications are listed in the order they were ticked; a rated one shows its stars
    // and quoted comment, an unrated one only its title.
    assertEquals("Here are the applications I use:\n - Tidy Notes : 5 stars \"Neat\"\n - Metro Map Pro\nShared with Kapps by " + me.nickName,
        email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

    // Installed or rated applications cannot be forgotten
    assertFalse(contextMenu(shareMyApps, "Sky Trail", "Forget").isEnabled());
    assertFalse(contextMenu(shareMyApps, "Tidy Notes", "Forget").isEnabled());
    // Metro Map Pro is neither installed nor rated, so its Forget entry is enabled; forgetting it
    // must remove it from the rows and from the backend's list.
    shareMyApps.onContextItemSelected(contextMenu(shareMyApps, "Metro Map Pro", "Forget"));
    Screens.settle(1500);
    assertFalse(Network.rows(shareMyApps).toString(), Network.rows(shareMyApps).toString().contains("Metro Map Pro"));
    for (AccountApplication application : KappsApplication.getKappsServices().getAccountApplications(false, me.accountId, KappsApplication.FRONT_ID))
    {
      assertFalse(application.packageName.equals("com.example.metromap"));
    }
  }

  /**
   * Waits with Screens.settle(2000) before returning, so that callers read the rows after that
   * wait.
   */
  private static Activity open(Intent intent)
      throws Exception
  {
    final Activity activity = Screens.open(intent);
    Screens.settle(2000);
    return activity;
  }

  /**
   * Hands the event straight to the row's wrapper item, with a freshly laid-out row view, as the
   * list would on a fling; the text must match the intended row first.
   */
  private static void swipe(Activity activity, String text, DetailsProvider.ObjectEvent event)
  {
    final int position = Network.position(activity, text);
    final ListView listView = Network.listView(activity);
    ((DetailsProvider.BusinessViewWrapper<?>) listView.getAdapter().getItem(position)).onEvent(activity, Network.row(listView, position), event);
  }

  /**
   * Ticks the row's check box.
   */
  private static void check(Activity activity, String text)
      throws InterruptedException
  {
    Network.row(Network.listView(activity), Network.position(activity, text)).findViewById(R.id.check).performClick();
    // Settles after each tick so later reads of rows and buttons see the new checked state.
    Screens.settle(0);
  }

  /**
   * @return the entry with that title of the context menu of the row
   */
  private static MenuItem contextMenu(Activity activity, String text, String title)
  {
    final int position = Network.position(activity, text);
    final View row = Network.row(Network.listView(activity), position);
    final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    // The menu info uses the row position both as position and as id; the context menu is built
    // afresh on each call.
    activity.onCreateContextMenu(menu, Network.listView(activity), new AdapterView.AdapterContextMenuInfo(row, position, position));
    for (int index = 0; index < menu.size(); index++)
    {
      // Disabled entries are returned too, so callers can assert isEnabled on them.
      if (menu.getItem(index).getTitle().toString().equals(title))
      {
        return menu.getItem(index);
      }
    }
    throw new AssertionError("No entry " + title);
  }

  /**
   * @return the package names of the batch that the sharing screen is asked to run with that action
   */
  @SuppressWarnings("unchecked")
  private static String packageNames(Intent sharing, int action)
  {
    assertEquals(SharingActivity.class.getName(), sharing.getComponent().getClassName());
    // A default of -1 makes a missing "action" extra fail against any real action.
    assertEquals(action, sharing.getIntExtra("action", -1));
    final StringBuilder builder = new StringBuilder();
    for (ApplicationResult application : (List<ApplicationResult>) sharing.getSerializableExtra("applicationResults"))
    {
      // Joins the package names with ", " inside brackets, the same form as List.toString, so
      // results compare as strings.
      builder.append(builder.length() == 0 ? "" : ", ").append(application.applicationPackageName);
    }
    return "[" + builder + "]";
  }

}
