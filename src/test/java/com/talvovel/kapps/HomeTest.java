/*
 * Exercises the Home dashboard and the screens it opens, on an account signed up at the start of
 * each test. Data goes straight into the services from KappsApplication.getKappsServices; the test
 * then starts Home and asserts on the rendered text, the views' state and the intents started.
 * Values that arrive later are awaited with AccountJobs.until or AccountJobs.text, and the plain
 * assertion repeats the check afterwards. Screens.text is passed as the failure message so a
 * failure prints what the screen showed. declare adds applications to the signed-up account, and
 * centre samples an image's middle pixel to compare avatars.
 */
package com.talvovel.kapps;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import com.brivotix.androidmarket.bo.ApplicationComments;
import com.talvovel.kapps.bo.Account;
import com.talvovel.kapps.bo.AppOfTheX;
import com.talvovel.kapps.bo.Contact;
import com.talvovel.kapps.bo.MyAccount;
import com.talvovel.kapps.stub.StandIns;

import ws.RatingApplicationService.ApplicationRating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home dashboard with its banners and counts, the help pop-ups and the help gallery, and the edition of one's
 * profile, on a registered device.
 */
@RunWith(KappsTestRunner.class)
public final class HomeTest
{

  @Test
  public void homeShowsTheAppOfTheXAndTheAccountCounts()
      throws Exception
  {
    final String nickName = Accounts.newNickName("home");
    Accounts.signUp(nickName);
    // Rated 4 by the account itself and shared, so the counts read 1 declared and 1 shared.
    declare(Arrays.asList(new ApplicationRating("com.example.metromap", new ApplicationComments.Comment(null, System.currentTimeMillis(), nickName, 4, null))),
        true);
    // The first app of the X for the account after that declaration, the one the banner must show.
    final AppOfTheX appOfTheX = KappsApplication.getKappsServices().getAppsOfTheX(false, KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID).get(0);
    final Activity home = Accounts.start();
    // The banner joins title and body with a newline, as the screen's text does.
    final String banner = appOfTheX.introductionTitle + "\n" + appOfTheX.introductionBody;
    assertTrue(Screens.text(home), AccountJobs.text(home, banner).contains(banner));
    assertTrue(Screens.text(home), Screens.text(home).contains(nickName + "\n0 installed, 1 declared, 1 shared"));
    // Declared since, shown once refreshed
    declare(Arrays.asList(new ApplicationRating("com.example.tidynotes")), false);
    // Home keeps the counts it loaded at start until the refresh button is clicked.
    home.findViewById(R.id.titleBarRefresh).performClick();
    // The second declaration, not shared, raises declared to 2 and leaves shared at 1.
    final String counts = nickName + "\n0 installed, 2 declared, 1 shared";
    assertTrue(Screens.text(home), AccountJobs.text(home, counts).contains(counts));
    home.findViewById(R.id.viewInApplicationButton).performClick();
    // The in-app view passes the package name in the packageName extra.
    assertEquals(appOfTheX.packageName, Screens.next(1000).getStringExtra("packageName"));
    home.findViewById(R.id.viewOnMarketButton).performClick();
    assertEquals("market://details?id=" + appOfTheX.packageName, Screens.next(5000).getDataString());
    // The click reaches the click count later, so the test waits for exactly one.
    AccountJobs.until(() -> StandIns.kapps.getClickCount(appOfTheX.id) == 1);
    assertEquals(1, StandIns.kapps.getClickCount(appOfTheX.id));
  }

  @Test
  public void theAppOfTheXRunsWhenTheMarketCannotSendItsPictures()
      throws Exception
  {
    Accounts.signUp(Accounts.newNickName("marketless"));
    // Only the market service is cut off; the Kapps services stay connected, so the app of the X
    // still arrives, without pictures.
    KappsApplication.getAndroidMarketWiredService().setConnected(false);
    final TextView label = (TextView) Accounts.start().findViewById(R.id.applicationLabel);
    // A non-empty label shows Home filled in the app of the X despite the failed pictures.
    AccountJobs.until(() -> label.getText().length() > 0);
    assertTrue(label.getText().length() > 0);
  }

  @Test
  public void aRefreshWithoutNetworkSaysSo()
      throws Exception
  {
    Accounts.signUp(Accounts.newNickName("offline"));
    final Activity home = Accounts.start();
    // Waits for the first load to show the apps of the X, so it is the refresh below that meets
    // the cut connection.
    AccountJobs.until(() -> home.findViewById(R.id.appsOfTheX).getVisibility() == View.VISIBLE);
    KappsApplication.getKappsServices().setConnected(false);
    home.findViewById(R.id.titleBarRefresh).performClick();
    // AccountJobs.dialog gives the dialog shown, whose message must be the connectivity problem
    // text.
    assertEquals(home.getText(R.string.connectivityProblem), shadowOf(AccountJobs.dialog()).getMessage());
  }

  @Test
  public void homeShowsTheReviewsOfTheNetworkWhenNoAppOfTheXIsLeft()
      throws Exception
  {
    final String guru = Accounts.newNickName("guru");
    // Created directly through the services under its own device id; the later sign-up makes the
    // follower the account that ACCOUNT_ID and Home use.
    final Account guruAccount = KappsApplication.getKappsServices().createAccount(null, guru, guru + "@mail.example", "guru-device");
    // Makes the account a guru; its review with text is the one the follower's gallery must show.
    KappsApplication.getKappsServices().updateAccount(guruAccount.accountId, "guru-device", null, null, Contact.Status.Guru, null, null, null);
    KappsApplication.getKappsServices().declareAccountApplications(guruAccount.accountId, "guru-device", Arrays.asList(new ApplicationRating("com.example.metromap",
        new ApplicationComments.Comment(null, System.currentTimeMillis(), guru, 5, "The best maps"))), true, true, null);
    Accounts.signUp(Accounts.newNickName("follower"));
    // The follower follows the guru by nickname, which brings the guru's review into its gallery.
    KappsApplication.getKappsServices().followAccount(KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID, guru);
    // Every app of the X is already among the account's
    declare(Arrays.asList(new ApplicationRating("com.example.pocketchess"), new ApplicationRating("com.example.skytrail"), new ApplicationRating(
        "com.example.tidynotes")), false);
    final Activity home = Accounts.start();
    final Gallery reviews = (Gallery) home.findViewById(R.id.reviews);
    // The adapter is set only once the reviews have loaded.
    AccountJobs.until(() -> reviews.getAdapter() != null);
    // GONE, not just hidden: the block takes no room when no app of the X is left.
    assertEquals(View.GONE, home.findViewById(R.id.appsOfTheX).getVisibility());
    assertEquals(1, reviews.getAdapter().getCount());
    // performItemClick needs a view; position 0 and id 0 select the single review.
    reviews.performItemClick(reviews.getAdapter().getView(0, null, reviews), 0, 0);
    final Intent review = Screens.next(1000);
    assertEquals(ApplicationReviewActivity.class.getName(), review.getComponent().getClassName());
    home.findViewById(R.id.allReviews).performClick();
    assertEquals(ApplicationReviewsTimelineActivity.class.getName(), Screens.next(1000).getComponent().getClassName());
  }

  @Test
  public void myProfileIsSavedWithItsAvatarAndShownBack()
      throws Exception
  {
    final String nickName = Accounts.newNickName("profile");
    Accounts.signUp(nickName);
    final Activity home = Accounts.start();
    home.findViewById(R.id.titleBarMyAccount).performClick();
    final Activity myAccount = Screens.open(Screens.next(1000));
    // AccountJobs.text waits until the nickname line is shown before it is checked.
    assertTrue(AccountJobs.text(myAccount, nickName + "\n").contains(nickName + "\n"));
    // With the devices of the account
    assertTrue(Screens.text(myAccount), ((TextView) myAccount.findViewById(R.id.devices)).getText().toString().startsWith(Build.MODEL + " "));
    // Sampled before any change; the assertNotEquals below proves it differs from the picked
    // colour, so the final check cannot pass on the default avatar.
    final int defaultAvatar = centre((ImageView) myAccount.findViewById(R.id.avatar));
    ((EditText) myAccount.findViewById(R.id.description)).setText("I rate what I use");
    myAccount.findViewById(R.id.avatarBlock).performClick();
    // The avatar block starts a pick for a result; that request is answered below with the
    // picture.
    final Intent pick = shadowOf(myAccount).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_PICK, pick.getAction());
    final File picture = new File(myAccount.getCacheDir(), "avatar.png");
    // One opaque colour fills the whole picture, so any resized copy still has that colour at its
    // centre.
    final Bitmap bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(0xFF3366CC);
    try (FileOutputStream output = new FileOutputStream(picture))
    {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
    }
    // Back from the picker, the picture and the description typed before it are shown
    ShadowInstrumentation.getInstrumentation().callActivityOnPause(myAccount);
    shadowOf(myAccount).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    ShadowInstrumentation.getInstrumentation().callActivityOnResume(myAccount);
    assertEquals(0xFF3366CC, centre((ImageView) myAccount.findViewById(R.id.avatar)));
    assertEquals("I rate what I use", ((EditText) myAccount.findViewById(R.id.description)).getText().toString());
    ((CheckBox) myAccount.findViewById(R.id.status)).setChecked(true);
    ((Button) myAccount.findViewById(R.id.save)).performClick();
    // Saving finishes the screen once done, so the stored account is read only after that.
    AccountJobs.until(() -> myAccount.isFinishing());
    final MyAccount account = KappsApplication.getKappsServices().getAccount(false, KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID);
    assertEquals(Contact.Status.Public, account.status);
    assertEquals("I rate what I use", account.description);
    // Opened again, the profile shows what was saved, the avatar through the picture-resize service
    final Activity shown = Screens.open(new Intent(home, MyAccountActivity.class));
    final String profile = "I rate what I use\n" + shown.getString(R.string.MyAccount_statusPublic);
    assertTrue(Screens.text(shown), AccountJobs.text(shown, profile).contains(profile));
    assertNotEquals(defaultAvatar, 0xFF3366CC);
    // The avatar arrives after the screen opens, so it is awaited before the final check.
    AccountJobs.until(() -> centre((ImageView) shown.findViewById(R.id.avatar)) == 0xFF3366CC);
    assertEquals(0xFF3366CC, centre((ImageView) shown.findViewById(R.id.avatar)));
  }

  @Test
  public void theHelpPopUpStaysAwayWhenAskedUntilTheHelpIsReset()
      throws Exception
  {
    Accounts.signUp(Accounts.newNickName("helped"));
    final Activity home = Accounts.start();
    home.findViewById(R.id.titleBarShowHelp).performClick();
    // The pop-up just shown by the help button.
    final PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    // Home's help text starts with the screen's name on a line of its own.
    assertTrue(((TextView) popup.getContentView().findViewById(R.id.text)).getText().toString().startsWith("Home\n"));
    ((CheckBox) popup.getContentView().findViewById(R.id.doNotShowAgain)).setChecked(true);
    popup.getContentView().findViewById(R.id.hide).performClick();
    // After opting out, a reopened Home has no help button at all: findViewById returns null.
    assertNull(Screens.open(new Intent(home, HomeActivity.class)).findViewById(R.id.titleBarShowHelp));
    // Each screen has its own
    assertEquals(View.VISIBLE, Screens.open(new Intent(home, MyAccountActivity.class)).findViewById(R.id.titleBarShowHelp).getVisibility());
    Network.menu(home, home.getString(R.string.Home_menu_settings));
    final PreferenceActivity settings = (PreferenceActivity) Screens.open(Screens.next(1000));
    final Preference resetHelp = settings.findPreference("resetHelp");
    // Invokes the listener directly, as a click on the preference would; the next Home shows its
    // help button again.
    resetHelp.getOnPreferenceClickListener().onPreferenceClick(resetHelp);
    assertEquals(View.VISIBLE, Screens.open(new Intent(home, HomeActivity.class)).findViewById(R.id.titleBarShowHelp).getVisibility());
  }

  @Test
  public void theHelpGalleryOpensFromHomesMenuAndJustCloses()
      throws Exception
  {
    Accounts.signUp(Accounts.newNickName("reader"));
    final Activity home = Accounts.start();
    Network.menu(home, home.getString(R.string.Home_menu_help));
    final Activity help = Screens.open(Screens.next(1000));
    assertEquals(HelpActivity.class, help.getClass());
    assertTrue(Screens.text(help), AccountJobs.text(help, help.getString(R.string.Help_picture1)).contains(help.getString(R.string.Help_picture1)));
    assertEquals(8, ((Gallery) help.findViewById(R.id.gallery)).getAdapter().getCount());
    ((Button) help.findViewById(R.id.enter)).performClick();
    assertTrue(help.isFinishing());
    assertNull(Screens.next(500));
  }

  /**
   * Declares for the signed-up account on the current front id; the fourth argument is always true
   * and the fifth is the shared flag.
   */
  private static void declare(List<ApplicationRating> applications, boolean shared)
      throws Exception
  {
    KappsApplication.getKappsServices().declareAccountApplications(KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID, applications, true, shared, null);
  }

  /**
   * @return the colour at the centre of the image
   */
  private static int centre(ImageView image)
  {
    // Any drawable other than a BitmapDrawable, including none, gives 0, which differs from the
    // opaque colour the tests compare with.
    if (image.getDrawable() instanceof BitmapDrawable == false)
    {
      return 0;
    }
    final Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
    // Integer halves: a 600 by 400 bitmap is sampled at pixel (300, 200).
    return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
  }

}
