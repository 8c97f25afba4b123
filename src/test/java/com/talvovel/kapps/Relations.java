/*
 * Helpers for the contact tests. other makes accounts of other people through the app's
 * KappsServices. me signs up on the phone and marks the registration chain as finished. The list
 * helpers find rows through the business object behind each adapter item, skipping footers.
 * Gestures go through the latest popup window or alert dialog shown. runServices drains the
 * started-service queue of the app's own services, then settles the screens so that what those
 * services broadcast reaches them.
 */
package com.talvovel.kapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import com.talvovel.droid4me.framework.DetailsProvider;
import com.talvovel.kapps.bo.Account;
import com.talvovel.kapps.bo.Contact;
import com.talvovel.kapps.service.RetrieveInstalledApplicationsService;
import com.talvovel.kapps.service.RetrieveRatingService;
import com.talvovel.kapps.service.SendRatingService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The other side of the contact jobs: accounts of other people on the backend stand-in, made through the app's own web
 * services, and the gestures on the rows of a list screen (the avatar's quick actions, the confirmations), with the
 * services that they start run as the phone runs them.
 */
public final class Relations
{

  /**
   * @return a registered account of someone else on this phone's backend, a guru when asked (nothing in the app makes one)
   */
  public static Account other(String prefix, boolean guru)
      throws Exception
  {
    final String nickName = Accounts.newNickName(prefix);
    // The mail address is built from the nickname, and the account is created under the app's
    // FRONT_ID.
    final Account account = KappsApplication.getKappsServices().createAccount(null, nickName, nickName + "@mail.example", KappsApplication.FRONT_ID);
    // A non-guru is returned as created. Otherwise updateAccount sends the same nickname and mail
    // again with Guru status and a "Guru " text, and the updated account is returned.
    return guru == false ? account : KappsApplication.getKappsServices().updateAccount(account.accountId, KappsApplication.FRONT_ID, nickName,
        nickName + "@mail.example", Contact.Status.Guru, "Guru " + nickName, null, true);
  }

  /**
   * Signs up on this phone, as {@link Accounts#signUp(String)} does, with the registration chain run to its end, as after the
   * first declaration of the applications.
   */
  public static Account me(String prefix)
      throws Exception
  {
    final Account account = Accounts.signUp(Accounts.newNickName(prefix));
    final Context context = RuntimeEnvironment.getApplication();
    // Links the installed-applications retrieval to the ratings retrieval, and that to the
    // sending, in the order the chain runs, before marking it over.
    KappsApplication.getRegistrationProcess().set(context, RetrieveInstalledApplicationsService.class, RetrieveRatingService.class);
    KappsApplication.getRegistrationProcess().set(context, RetrieveRatingService.class, SendRatingService.class);
    KappsApplication.getRegistrationProcess().setOver(context);
    return account;
  }

  /**
   * @return the business objects of the rows, the section titles included
   */
  public static List<Object> rows(Activity activity)
  {
    final List<Object> rows = new ArrayList<Object>();
    final ListView list = Network.listView(activity);
    // Footer views come last in the adapter and are left out, so every item read is cast to
    // BusinessViewWrapper.
    for (int position = 0; position < list.getAdapter().getCount() - list.getFooterViewsCount(); position++)
    {
      rows.add(((DetailsProvider.BusinessViewWrapper<?>) list.getAdapter().getItem(position)).getBusinessObject());
    }
    return rows;
  }

  /**
   * @return the shown row of the account with that nickname, the list scrolled to it
   */
  public static View row(Activity activity, String nickName)
  {
    final ListView list = Network.listView(activity);
    for (int position = 0; position < list.getAdapter().getCount() - list.getFooterViewsCount(); position++)
    {
      final Object row = ((DetailsProvider.BusinessViewWrapper<?>) list.getAdapter().getItem(position)).getBusinessObject();
      // Section titles are not Contact, so only contacts can match; the first contact with that
      // nickname wins.
      if (row instanceof Contact && ((Contact) row).nickName.equals(nickName))
      {
        // Selecting the row, then measuring and laying out the list at its current size, makes the
        // row a child view. Its child index is its position minus the first visible one: position
        // 12 with 10 first visible gives child 2.
        list.setSelection(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(),
            View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.getChildAt(position - list.getFirstVisiblePosition());
      }
    }
    // The failure message lists every row found, to show what the list held instead.
    throw new AssertionError("No row for " + nickName + " in " + rows(activity));
  }

  /**
   * Taps the row of the account with that nickname.
   */
  public static void click(Activity activity, String nickName)
  {
    final View row = row(activity, nickName);
    final ListView list = Network.listView(activity);
    // The position is taken back from the view so it agrees with the row just laid out.
    list.performItemClick(row, list.getPositionForView(row), 0);
  }

  /**
   * Taps the avatar of the row.
   *
   * @return the titles of the quick actions then offered
   */
  public static List<String> quickActions(Activity activity, String nickName)
  {
    row(activity, nickName).findViewById(R.id.avatar).performClick();
    final List<String> titles = new ArrayList<String>();
    // The quick actions bar is the content of the latest popup window, with one TextView per
    // action.
    final ViewGroup bar = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    for (int index = 0; index < bar.getChildCount(); index++)
    {
      titles.add(((TextView) bar.getChildAt(index)).getText().toString());
    }
    return titles;
  }

  /**
   * Chooses a quick action of the bar last shown.
   */
  public static void choose(String title)
  {
    // Reads the latest popup, so it must follow quickActions on the same row; the first action
    // with that title is clicked.
    final PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    final ViewGroup bar = (ViewGroup) popup.getContentView();
    for (int index = 0; index < bar.getChildCount(); index++)
    {
      if (((TextView) bar.getChildAt(index)).getText().toString().equals(title))
      {
        bar.getChildAt(index).performClick();
        return;
      }
    }
    throw new AssertionError("No quick action " + title);
  }

  /**
   * Answers yes to the confirmation shown.
   */
  public static void confirm()
  {
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Idling the main looper lets the work posted by the positive button's click run.
    ShadowLooper.idleMainLooper();
  }

  /**
   * Runs the contact services that the app started, as the phone does (others, the widget's, are dropped), then lets the
   * screens take in what they broadcast.
   *
   * @return the classes of the services run
   */
  @SuppressWarnings("unchecked")
  public static List<String> runServices()
      throws Exception
  {
    final List<String> names = new ArrayList<String>();
    Intent intent;
    // Each call takes the next started intent off the queue. Services started while one is being
    // handled join the queue and are run by this same loop, until it is empty.
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
    {
      // Only classes in the app's service package run; other started intents are dropped without
      // being recorded.
      if (intent.getComponent().getClassName().startsWith("com.talvovel.kapps.service.") == false)
      {
        continue;
      }
      names.add(intent.getComponent().getShortClassName());
      // Each service is built for its intent, created, made to handle it, then destroyed, in the
      // order they were started.
      Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName()), intent).create().handleIntent().destroy();
    }
    Screens.settle(1500);
    return names;
  }

  /**
   * Opens my contacts from the home screen that the program starts on.
   */
  public static Activity openMyContacts()
      throws Exception
  {
    // The home activity starts My Contacts, which must start within 5 seconds, and then gets one
    // second to load its list.
    final Activity home = Accounts.start();
    home.findViewById(R.id.myContacts).performClick();
    final Activity myContacts = Screens.open(Screens.next(5000));
    Screens.settle(1000);
    return myContacts;
  }

}
