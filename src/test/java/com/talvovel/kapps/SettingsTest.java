/*
 * Exercises the settings screen of a newly signed-up account, opened from Home's menu. Each
 * preference is driven through its own click or change listener rather than through touch.
 * Sign-outs clear stored tokens and the account. The quiet period shifts reminder times, and the
 * share interval decides the alarm. Factory defaults also forget events, and a typed key sequence
 * switches the environment. A shadow of KeyCharacterMap applies to the whole class so that typed
 * letters can match, and a BeforeClass hook sets the test base URL property before any test runs.
 */
package com.talvovel.kapps;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import java.net.URI;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowKeyCharacterMap;

import com.talvovel.kapps.bo.Contact;
import com.talvovel.kapps.service.AskApplicationsToShareService;
import com.talvovel.kapps.stub.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings, opened from Home's menu on a registered device: the sign-outs, the quiet period and the reminder
 * intervals, the factory defaults and the hidden environment switch.
 */
@RunWith(KappsTestRunner.class)
@Config(shadows = SettingsTest.KeyMatchShadow.class)
public final class SettingsTest
{

  /**
   * The phone's key map, which finds among given characters the one that a key types, as Robolectric's does not for
   * lower-case letters.
   */
  @Implements(KeyCharacterMap.class)
  public static class KeyMatchShadow
      extends ShadowKeyCharacterMap
  {

    /**
     * Finds the character that the key types under the given meta state and returns it only if it
     * is among the offered characters, or 0 for no match; for example, a key typing 'a' matched
     * against "abc" returns 'a', and against "xyz" returns 0.
     */
    @Implementation
    protected static char nativeGetMatch(long pointer, int keyCode, char[] chars, int metaState)
    {
      final char typed = nativeGetCharacter(pointer, keyCode, metaState);
      return new String(chars).indexOf(typed) >= 0 ? typed : 0;
    }

  }

  @BeforeClass
  public static void aTestEnvironmentOfItsOwn()
  {
    // The test environment's website is the same stand-in under another host name, to tell the two apart
    final URI website = URI.create(StandIns.kapps.getWebsiteUrl());
    // The property keeps the port and path of the website URL and replaces its host with
    // localhost; it is set once, before the class's tests.
    System.setProperty("kapps.test.baseUrl", "http://localhost:" + website.getPort() + website.getPath());
  }

  @Test
  public void signingOutForgetsTheAccountAndTheSocialTokensThenOpensTheLogin()
      throws Exception
  {
    final PreferenceActivity settings = settings(true);
    // The click only asks for confirmation; the dialog's positive button performs the sign-out,
    // which finishes the settings screen and leads to the login.
    click(settings, "signOut");
    AccountJobs.press(DialogInterface.BUTTON_POSITIVE);
    assertTrue(settings.isFinishing());
    AccountJobs.reach(Screens.next(1000), LoginActivity.class);
    assertNull(KappsApplication.ACCOUNT_ID);
    assertNull(SettingsActivity.getFacebookToken(preferences()));
    assertNull(SettingsActivity.getTwitterAccessKey(preferences()));
    // The EULA acceptance survives a sign-out, while the account id and both social tokens do not.
    assertTrue(KappsApplication.getEventHandler().hasHappened(settings, KappsApplication.Event.EulaAccepted));
  }

  @Test
  public void eachSignOutIsOfferedOnlyForWhatIsConnected()
      throws Exception
  {
    PreferenceActivity settings = settings(true);
    // Signing out of Facebook alone keeps Twitter's key and disables its own entry; the general
    // sign-out stays enabled even after Twitter is signed out too.
    click(settings, "facebookSignOut");
    assertNull(SettingsActivity.getFacebookToken(preferences()));
    assertEquals("twitter-key", SettingsActivity.getTwitterAccessKey(preferences()));
    assertFalse(settings.findPreference("facebookSignOut").isEnabled());
    click(settings, "twitterSignOut");
    assertNull(SettingsActivity.getTwitterAccessKey(preferences()));
    assertTrue(settings.findPreference("signOut").isEnabled());
    // An anonymous account has nothing to sign out of
    KappsApplication.rememberAccount(settings, Contact.Status.Anonymous, KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID, null);
    settings = (PreferenceActivity) Screens.open(settings.getIntent());
    assertFalse(settings.findPreference("signOut").isEnabled());
    assertFalse(settings.findPreference("twitterSignOut").isEnabled());
  }

  @Test
  public void theQuietPeriodAndTheIntervalsRuleTheReminders()
      throws Exception
  {
    final PreferenceActivity settings = settings(false);
    // Bound 0 is the start and bound 1 the end of the quiet period, which here runs from 23:15 to
    // 07:45.
    setQuietPeriodBound(settings, 0, 23, 15);
    setQuietPeriodBound(settings, 1, 7, 45);
    // Across midnight: a reminder at 23:30 is put off to 07:45, one at noon is not
    assertEquals(745, quietTime(23, 30));
    assertEquals(1200, quietTime(12, 0));
    // Within a day: a reminder between 13:00 and 15:00 is put off to 15:00
    setQuietPeriodBound(settings, 0, 13, 0);
    setQuietPeriodBound(settings, 1, 15, 0);
    // 14:00 falls between 13:00 and 15:00 and becomes 1500, while 23:30 lies outside and stays
    // 2330.
    assertEquals(1500, quietTime(14, 0));
    assertEquals(2330, quietTime(23, 30));
    final ListPreference toShareInterval = (ListPreference) settings.findPreference("toShareInterval");
    final AlarmManager alarms = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);
    pick(toShareInterval, "Never");
    AskApplicationsToShareService.schedule(settings, preferences(), false);
    // With "Never", scheduling sets no alarm at all.
    assertNull(shadowOf(alarms).getNextScheduledAlarm());
    pick(toShareInterval, "Every day");
    final long now = System.currentTimeMillis();
    AskApplicationsToShareService.schedule(settings, preferences(), false);
    final long time = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime;
    // 86400000 ms is one day, and the extra 1000 ms allows for the time that passes between
    // reading now and scheduling.
    assertTrue(time > now && time <= now + 86400000L + 1000);
  }

  @Test
  public void factoryDefaultsForgetEverythingUpToTheEula()
      throws Exception
  {
    final PreferenceActivity settings = settings(true);
    click(settings, "factoryDefaults");
    AccountJobs.press(DialogInterface.BUTTON_POSITIVE);
    assertNull(KappsApplication.ACCOUNT_ID);
    // Forgotten by the process too, so that no later commit writes it back
    assertFalse(preferences().contains("twitterAccessKey"));
    // Unlike a sign-out, factory defaults also forget the registration event, and the next screen
    // is the help rather than the login.
    assertFalse(KappsApplication.getEventHandler().hasHappened(settings, KappsApplication.Event.AccountRegistered));
    AccountJobs.reach(Screens.next(1000), HelpActivity.class);
  }

  @Test
  public void theHiddenEnvironmentSwitchMovesBothBaseUrlsThenSignsOut()
      throws Exception
  {
    final PreferenceActivity settings = settings(false);
    // The two environments must differ, or the switch below would prove nothing.
    assertNotEquals(Constants.KAPPS_ENVIRONMENTS_BASE_URL[0], Constants.KAPPS_ENVIRONMENTS_BASE_URL[1]);
    // Typing a, d, m, i and n on the settings screen opens the environment choice, where item 1
    // selects the second environment.
    for (int keyCode : new int[] { KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_M, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_N })
    {
      settings.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }
    shadowOf(AccountJobs.dialog()).clickOnItem(1);
    assertEquals(1, SettingsActivity.getEnvironment(preferences()));
    assertEquals(Constants.KAPPS_ENVIRONMENTS_BASE_URL[1], Constants.KAPPS_BASE_URL);
    assertEquals(Constants.KAPPS_ENVIRONMENTS_WEBSERVICES_BASE_URL[1], Constants.KAPPS_WEBSERVICES_BASE_URL);
    assertNull(KappsApplication.ACCOUNT_ID);
    AccountJobs.reach(Screens.next(1000), LoginActivity.class);
  }

  /**
   * Opens the settings from Home's menu on a registered device, connected to Facebook and Twitter if asked.
   */
  private static PreferenceActivity settings(boolean socialConnected)
      throws Exception
  {
    // Signs up a fresh account, optionally stores a Facebook token and id plus a Twitter key and
    // secret, then picks Home's settings menu item and opens the screen it starts; every test
    // calls this first.
    Accounts.signUp(Accounts.newNickName("setter"));
    if (socialConnected == true)
    {
      preferences().edit().putString("facebookToken", "facebook-token").putString("facebookId", "1234").commit();
      SettingsActivity.rememberTwitter(preferences(), "twitter-key", "twitter-secret");
    }
    Network.menu(Accounts.start(), RuntimeEnvironment.getApplication().getString(R.string.Home_menu_settings));
    return (PreferenceActivity) Screens.open(Screens.next(1000));
  }

  private static SharedPreferences preferences()
  {
    // These are the app's default preferences, the same store that the SettingsActivity getters
    // are given in the assertions.
    return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
  }

  private static void click(PreferenceActivity settings, String key)
  {
    final Preference preference = settings.findPreference(key);
    // The key serves as the failure message, so a disabled entry fails by naming itself.
    assertTrue(key, preference.isEnabled());
    preference.getOnPreferenceClickListener().onPreferenceClick(preference);
  }

  /**
   * Picks an entry of the list, as its dialog does.
   */
  private static void pick(ListPreference preference, String entry)
  {
    // The visible entry is mapped to its stored value by position, for example the entry at index
    // 2 gives entry value 2; the value is stored only when there is no change listener or when the
    // listener accepts it, as the list's dialog would do.
    final String value = preference.getEntryValues()[indexOf(preference.getEntries(), entry)].toString();
    if (preference.getOnPreferenceChangeListener() == null || preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value) == true)
    {
      preference.setValue(value);
    }
  }

  private static int indexOf(CharSequence[] entries, String entry)
  {
    for (int index = 0; index < entries.length; index++)
    {
      if (entries[index].toString().equals(entry))
      {
        return index;
      }
    }
    // An entry that is not in the list fails at once, naming the entry.
    throw new IllegalArgumentException(entry);
  }

  /**
   * Sets a bound of the quiet period through its dialog and time picker.
   */
  private static void setQuietPeriodBound(Activity settings, int bound, int hour, int minute)
      throws Exception
  {
    // The quietPeriod entry opens a choice of the two bounds, and the chosen item opens a time
    // picker, which is set and then confirmed with its positive button.
    click((PreferenceActivity) settings, "quietPeriod");
    shadowOf(AccountJobs.dialog()).clickOnItem(bound);
    final TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
    picker.updateTime(hour, minute);
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Screens.settle(0);
  }

  /**
   * @return the time, as hhmm, at which a reminder planned at the given time is put
   */
  private static int quietTime(int hour, int minute)
  {
    // A fixed day keeps the result dependent only on the given hour and minute.
    final Calendar calendar = new GregorianCalendar(2024, 5, 10, hour, minute);
    SettingsActivity.ensureCalendarNotDuringQuietPeriod(preferences(), calendar);
    // For example, 7:45 gives 7 * 100 + 45 = 745.
    return calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE);
  }

}
