/*
 * Drives three user paths through Robolectric and checks what they produce. A search intent
 * becomes a Market search URI and a stored recent suggestion. A package archive opened by a view
 * intent reaches the package installer, and once the file is gone the same intent fails with a
 * dialog. The applications wall shows a gallery of icons and captures itself to a file. Each test
 * first signs up a fresh account through Accounts, and openWall resets the splash so that every
 * launch goes through it again.
 */
package com.talvovel.kapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.talvovel.droid4me.app.SmartSplashScreenActivity;
import com.talvovel.kapps.bo.Account;
import com.talvovel.kapps.provider.AndroidMarketSearchProvider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Market search with its recent suggestions, an application package received as attachment, and the applications
 * wall.
 */
@RunWith(KappsTestRunner.class)
public final class SearchInstallWallTest
{

  @Test
  public void aSearchOpensTheMarketAndBecomesARecentSuggestion()
      throws Exception
  {
    Accounts.signUp(Accounts.newNickName("me"));
    Accounts.start();
    // The provider is registered under its authority so that the content resolver query further
    // down can reach it.
    Robolectric.setupContentProvider(AndroidMarketSearchProvider.class, AndroidMarketSearchProvider.AUTHORITY);
    // What the search dialog hands to the searchable activity of the manifest
    final Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra(
        SearchManager.QUERY, "chess clock");
    // Resolving the search intent through the package manager yields the activity that the
    // manifest declares for it; setting that component makes Screens.open start exactly that
    // activity.
    final Activity activity = Screens.open(search.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(search, 0).activityInfo
        .getComponentName()));
    // The space of the query is percent-encoded, so "chess clock" becomes "chess%20clock", and the
    // search activity finishes once it has handed over to the Market.
    assertEquals("market://search?q=chess%20clock", Screens.next(500).getDataString());
    assertTrue(activity.isFinishing());

    String suggestion = null;
    // The suggestion may not be stored yet when the activity finishes, so the provider is polled
    // up to 20 times with a 100 settle between tries; the loop stops at the first row found.
    for (int attempt = 0; attempt < 20 && suggestion == null; attempt++)
    {
      Screens.settle(100);
      // The selection argument "chess" is only a prefix of the saved query, yet it must be enough
      // to return the suggestion, whose text comes from the first row's text-1 column.
      try (Cursor cursor = activity.getContentResolver().query(Uri.parse("content://" + AndroidMarketSearchProvider.AUTHORITY + "/"
          + SearchManager.SUGGEST_URI_PATH_QUERY), null, " ?", new String[] { "chess" }, null))
      {
        suggestion = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)) : null;
      }
    }
    assertEquals("chess clock", suggestion);
  }

  @Test
  public void anAttachedPackageGoesToThePackageInstallerAndAMissingOneFails()
      throws Exception
  {
    Accounts.signUp(Accounts.newNickName("receiver"));
    final File attachment = File.createTempFile("received", ".apk");
    // Any short content will do here, since the test only checks that the same bytes arrive at the
    // installer.
    final byte[] bytes = { 'P', 'K', 3, 4, 42 };
    Files.write(attachment.toPath(), bytes);
    final Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(attachment), "application/vnd.android.package-archive");
    // The activity is found from the data's MIME type, then set as an explicit component so that
    // the same intent can be reopened later.
    view.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.getComponentName());
    final Activity installer = Screens.open(view);
    final Intent packageInstaller = Screens.next(3000);
    assertEquals("com.android.packageinstaller.PackageInstallerActivity", packageInstaller.getComponent().getClassName());
    // The installer intent's data path must point to a file that holds exactly the attachment's
    // bytes.
    assertArrayEquals(bytes, Files.readAllBytes(new File(packageInstaller.getData().getPath()).toPath()));
    Screens.settle(200);
    assertTrue(installer.isFinishing());

    // Once the attachment is deleted, the same intent must fail: an error dialog shows, the
    // activity stays open until the dialog's positive button is pressed, and only then finishes.
    assertTrue(attachment.delete());
    final Activity failed = Screens.open(view);
    Screens.settle(1500);
    final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("The application could not be installed.", shadowOf(dialog).getMessage().toString());
    assertFalse(failed.isFinishing());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Screens.settle(0);
    assertTrue(failed.isFinishing());
  }

  @Test
  public void theWallShowsTheIconsOfMyApplicationsAndCapturesThem()
      throws Exception
  {
    // An account with no application: an empty gallery
    Accounts.signUp(Accounts.newNickName("empty"));
    // For an account with no applications, the adapter has no items and the gallery has no child
    // views.
    final Gallery empty = (Gallery) openWall().findViewById(R.id.gallery);
    assertEquals(0, empty.getAdapter().getCount());
    assertEquals(0, empty.getChildCount());

    final Account me = Accounts.signUp(Accounts.newNickName("me"));
    Network.rate(me, "com.example.tidynotes", 5, null);
    Network.rate(me, "com.example.skytrail", 3, null);
    final Activity wall = openWall();
    final Gallery gallery = (Gallery) wall.findViewById(R.id.gallery);
    // The first gallery item is built at once, but its icons are filled in later, which is why the
    // settle comes before the drawables are checked on all five image views.
    final ViewGroup column = (ViewGroup) gallery.getAdapter().getView(0, null, gallery);
    Screens.settle(2000);
    assertEquals(5, column.getChildCount());
    for (int index = 0; index < column.getChildCount(); index++)
    {
      assertNotNull(((ImageView) column.getChildAt(index)).getDrawable());
    }

    // Deleting the file first means that a non-zero length afterwards can only come from the
    // Capture menu item.
    final File capture = new File(Environment.getExternalStorageDirectory(), "Kapps.png");
    capture.delete();
    Network.menu(wall, "Capture");
    assertTrue(capture.length() > 0);
  }

  /**
   * Opens the wall from its own launcher entry, through the splash.
   */
  private static Activity openWall()
      throws Exception
  {
    // Without this reset the splash would count as already initialized; the path is then the
    // launcher entry, the screen it starts, and finally the wall, whose class is checked.
    SmartSplashScreenActivity.markAsUnitialized(KappsSplashScreenActivity.class);
    Screens.open(Screens.launcher("Applications wall"));
    Screens.open(Screens.next(1000));
    final Activity wall = Screens.open(Screens.next(10000));
    assertEquals(ApplicationsWallActivity.class, wall.getClass());
    Screens.settle(3000);
    return wall;
  }

}
