package com.talvovel.kapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TimePicker;

import com.talvovel.droid4me.app.SmartPreferenceActivity;
import com.talvovel.droid4me.app.SmartSplashScreenActivity;
import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.kapps.bo.Contact;
import com.talvovel.kapps.service.RetrieveInstalledApplicationsService;

import java.io.File;
import java.util.Calendar;

/**
 * Shows and allows for modifying the various settings.
 * 
 */
public final class SettingsActivity
    extends SmartPreferenceActivity<TitleBar.TitleBarAggregate>
    implements TitleBar.TitleBarShowHomeFeature
{

  /**
   * Ids for showDialog; Android creates each managed dialog once in onCreateDialog and reuses it
   * afterwards.
   */
  private static final int QUIET_PERIOD_DIALOG_ID = 0;

  private static final int SIGNOUT_CONFIRMATION_DIALOG_ID = 1;

  /**
   * Characters matched while typing. A letter out of turn starts the word again from that letter,
   * and the buffer is cleared once the word opens the switch.
   */
  private final StringBuilder keys = new StringBuilder();

  /**
   * @param sharedPreferences
   *          the shared preferences allowing to retrieve the settings
   * @return the currently configured backend (the server) environment
   */
  public static int getEnvironment(SharedPreferences sharedPreferences)
  {
    // Index into the labels Production/Test and into
    // Constants.KAPPS_ENVIRONMENTS_WEBSERVICES_BASE_URL; 0 is the first entry. A stored value
    // outside that range fails when the switch dialog indexes the arrays.
    return sharedPreferences.getInt("environment", 0);
  }

  /**
   * @param sharedPreferences
   *          the shared preferences allowing to retrieve the settings
   * @return {@code true} if and only if automatic content retrieval has been enabled
   */
  public static boolean getContentRetrieval(SharedPreferences sharedPreferences)
  {
    return sharedPreferences.getBoolean("automaticContentRetrieval", true);
  }

  /**
   * @param sharedPreferences
   *          the shared preferences allowing to retrieve the settings
   * @return {@code true} if and only if the notifications for "applications of the X" should not be ignored
   */
  public static boolean getNotificationAppOfTheX(SharedPreferences sharedPreferences)
  {
    return sharedPreferences.getBoolean("appOfTheXEnabled", true);
  }

  /**
   * @param sharedPreferences
   *          the shared preferences allowing to retrieve the settings
   * @return the interval represented as an integer (in seconds) that must unrespected between two educations on trying an application
   */
  public static int getNotificationToTryIntervalInSeconds(SharedPreferences sharedPreferences)
  {
    // Stored as a string, as a ListPreference stores its values. The default 604800 s is 7 days (7
    // × 86400). A non-numeric value throws NumberFormatException.
    return Integer.parseInt(sharedPreferences.getString("toTryInterval", "604800"));
  }

  /**
   * @param sharedPreferences
   *          the shared preferences allowing to retrieve the settings
   * @return the interval represented as an integer (in seconds) that must unrespected between two educations on sharing an application
   */
  public static int getNotificationToShareIntervalInSeconds(SharedPreferences sharedPreferences)
  {
    return Integer.parseInt(sharedPreferences.getString("toShareInterval", "604800"));
  }

  /**
   * @param sharedPreferences
   *          the shared preferences allowing to retrieve the settings
   * @return {@code true} if and only if notifications about contacts activity are possibly broadcasted
   */
  public static boolean areOtherNotificationsEnabled(SharedPreferences sharedPreferences)
  {
    return sharedPreferences.getBoolean("otherNotifications", true);
  }

  /**
   * @param sharedPreferences
   *          the shared preferences allowing to retrieve the settings
   * @param now
   *          an instance of the current date, which is modified by reference to represent the evening Quiet Period configuration
   */
  public static void setQuietPeriodEveningDate(SharedPreferences sharedPreferences, Calendar now)
  {
    // Quiet Period bounds are milliseconds since midnight. The start default 79200000 is 22:00 and
    // the end default 28800000 is 08:00.
    final long startTimestamp = sharedPreferences.getLong("quietPeriodStartTimestamp", 79200000L);
    now.set(Calendar.HOUR_OF_DAY, 0);
    now.set(Calendar.MINUTE, 0);
    now.set(Calendar.SECOND, 0);
    now.set(Calendar.MILLISECOND, 0);
    // Truncates to midnight, then adds the start offset, so the default gives 22:00:00.000 of the
    // same day. The int cast holds because a day is 86400000 ms.
    now.add(Calendar.MILLISECOND, (int) startTimestamp);
  }

  /**
   * @param sharedPreferences
   *          the shared preferences allowing to retrieve the settings
   * @param now
   *          an instance of the current date, whose hour and minute are modified by reference to the end of the Quiet Period if
   *          {@code now} belongs to the Quiet Period, and left untouched otherwise
   */
  public static void ensureCalendarNotDuringQuietPeriod(SharedPreferences sharedPreferences, Calendar now)
  {
    // Seconds and milliseconds are ignored. 23:30 gives (23 × 60 + 30) × 60000 = 84600000, and the
    // product always stays below 86400000, within int range.
    final long now_in_ms = (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)) * 60 * 1000;
    final long startTimestamp = sharedPreferences.getLong("quietPeriodStartTimestamp", 79200000L);
    final long endTimestamp = sharedPreferences.getLong("quietPeriodEndTimestamp", 28800000L);

    // Is the start timestamp before the end timestamp?
    final boolean beforeEvening = startTimestamp <= endTimestamp;
    // We determine the lower/upper rounded bounds of the period
    final long lowerBoundsTimestamp = beforeEvening ? startTimestamp : endTimestamp;
    final long upperBoundsTimestamp = beforeEvening ? endTimestamp : startTimestamp;

    // Both bounds are inclusive, and equal start and end count as not spanning midnight. With the
    // defaults 22:00 to 08:00, the lower bound is 08:00 and the upper is 22:00: at 23:30 the
    // calendar moves to 08:00, and at 12:00 it stays.
    if (now_in_ms < lowerBoundsTimestamp || now_in_ms > upperBoundsTimestamp)
    {
      // Outside the bounds: when the Quiet Period spans midnight, this is the Quiet Period, so we move to its end (the lower bound)
      if (beforeEvening == false)
      {
        // 28800000 / 3600000 = 8 hours, and the remainder 0 / 60000 = 0 minutes, giving 08:00.
        final int hours = (int) (lowerBoundsTimestamp / 3600000);
        final int minutes = (int) (lowerBoundsTimestamp % 3600000 / 60000);
        now.set(Calendar.HOUR_OF_DAY, hours);
        now.set(Calendar.MINUTE, minutes);
      }
    }
    else
    {
      // Within the bounds: when the Quiet Period does not span midnight, this is the Quiet Period, so we move to its end (the upper
      // bound)
      if (beforeEvening == true)
      {
        // Only HOUR_OF_DAY and MINUTE change here and in the branch above; the date, seconds and
        // milliseconds of now are kept.
        final int hours = (int) (upperBoundsTimestamp / 3600000);
        final int minutes = (int) (upperBoundsTimestamp % 3600000 / 60000);
        now.set(Calendar.HOUR_OF_DAY, hours);
        now.set(Calendar.MINUTE, minutes);
      }
    }
  }

  /**
   * @param sharedPreferences
   *          the shared preferences allowing to retrieve the <em>Facebook OAuth2</em> token
   * @return the remembered <em>Facebook OAuth2</em> token, or {@code null} if no Facebook account has been associated with the user's
   *         Kapps account
   */
  public static String getFacebookToken(SharedPreferences sharedPreferences)
  {
    // A null result also disables the Facebook sign-out preference on this screen.
    return sharedPreferences.getString("facebookToken", null);
  }

  /**
   * @param sharedPreferences
   *          the shared preferences allowing to retrieve the <em>Facebook</em> id
   * @return the the remembered <em>Facebook</em> id, or {@code null} if no Facebook account has been associated with the user's
   *         Kapps account
   */
  public static String getFacebookId(SharedPreferences sharedPreferences)
  {
    return sharedPreferences.getString("facebookId", null);
  }

  /**
   * Remembers the Twitter crendentials associated with the user's Kapps account.
   * 
   * @param sharedPreferences
   *          the shared preferences allowing to retrieve the <em>Twitter</em> credentials
   * @param twitterAccessKey
   * @param twitterAccessSecret
   */
  public static void rememberTwitter(SharedPreferences sharedPreferences, String twitterAccessKey, String twitterAccessSecret)
  {
    // commit() writes synchronously on the calling thread, and both values are stored in one edit.
    sharedPreferences.edit().putString("twitterAccessKey", twitterAccessKey).putString("twitterAccessSecret", twitterAccessSecret).commit();
  }

  /**
   * @param sharedPreferences
   *          the shared preferences allowing to retrieve the <em>Twitter</em> Access Key
   * @return the the remembered <em>Twitter</em> Access Key, or {@code null} if no Twitter account has been associated with the user's
   *         Kapps account
   */
  public static String getTwitterAccessKey(SharedPreferences sharedPreferences)
  {
    return sharedPreferences.getString("twitterAccessKey", null);
  }

  /**
   * @param sharedPreferences
   *          the shared preferences allowing to retrieve the <em>Twitter</em> Access Secret
   * @return the the remembered <em>Twitter</em> Access Secret, or {@code null} if no Twitter account has been associated with the
   *         user's Kapps account
   */
  public static String getTwitterAccessSecret(SharedPreferences sharedPreferences)
  {
    return sharedPreferences.getString("twitterAccessSecret", null);
  }

  /**
   * Hidden environment switch: typing admin opens a choice between Production and Test.
   */
  @SuppressWarnings("synthetic-access")
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // getMatch yields whichever of these characters the key produces with the current keymap, or
    // '\0' when none.
    final char localizedMatch = event.getMatch(new char[] { 'a', 'd', 'm', 'i', 'n' });
    if (localizedMatch != '\0')
    {
      keys.append(localizedMatch);
      if ("admin".startsWith(keys.toString()) == false)
      {
        keys.setLength(0);
        keys.append(localizedMatch);
      }
    }
    if (keys.toString().equals("admin"))
    {
      keys.setLength(0);
      if (log.isInfoEnabled())
      {
        log.info("Environment switching detected!");
      }

      final int currentEnvironment = getEnvironment(getPreferences());
      final String[] presentedEnvironments = { "Production", "Test" };
      new AlertDialog.Builder(this)//
          .setIcon(android.R.drawable.ic_dialog_alert)//
          .setTitle(presentedEnvironments[currentEnvironment])//
          .setSingleChoiceItems(presentedEnvironments, currentEnvironment, new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int whichEnvironment)
            {
              dialog.dismiss();
              // Picking the current environment only closes the dialog. A change is persisted and
              // applied to the static base URLs for this process. It is then followed by a logout
              // that restarts at the home screen.
              if (whichEnvironment != currentEnvironment)
              {
                getPreferences().edit().putInt("environment", whichEnvironment).commit();
                Constants.KAPPS_BASE_URL = Constants.KAPPS_ENVIRONMENTS_BASE_URL[whichEnvironment];
                Constants.KAPPS_WEBSERVICES_BASE_URL = Constants.KAPPS_ENVIRONMENTS_WEBSERVICES_BASE_URL[whichEnvironment];
                logout(SettingsActivity.this);
              }
            }
          })//
          .show();
    }
    // The key is always passed on, so normal key handling continues.
    return super.onKeyDown(keyCode, event);
  }

  @SuppressWarnings("synthetic-access")
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;

    switch (id)
    {
    case QUIET_PERIOD_DIALOG_ID:
      dialog = new AlertDialog.Builder(this) //
          .setTitle(R.string.Settings_quietPeriod) //
          .setItems(R.array.Settings_quietPeriodBounds, new DialogInterface.OnClickListener()
          {

            public void onClick(DialogInterface dialog, int currentlySelectedItem)
            {
              final long timestamp;
              final String preferencesKey;
              switch (currentlySelectedItem)
              {
              // Item 1 edits the end bound; any other index, including 0, edits the start. The
              // default branch keeps both finals definitely assigned.
              default:
                preferencesKey = "quietPeriodStartTimestamp";
                timestamp = getPreferences().getLong(preferencesKey, 79200000L);
                break;
              case 1:
                preferencesKey = "quietPeriodEndTimestamp";
                timestamp = getPreferences().getLong(preferencesKey, 28800000L);
                break;
              }
              // Converts milliseconds back to the picker's fields: 79200000 gives 22 hours and 0
              // minutes.
              final int hours = (int) (timestamp / 3600000);
              final int minutes = (int) ((timestamp % 3600000) / 60000);

              new TimePickerDialog(SettingsActivity.this, new TimePickerDialog.OnTimeSetListener()
              {

                public void onTimeSet(TimePicker view, int hourOfDay, int minute)
                {
                  // Saved as milliseconds since midnight, so 22:30 gives (22 × 60 + 30) × 60000 =
                  // 81000000, within int range. The picker runs in 24-hour mode.
                  getPreferences().edit().putLong(preferencesKey, (hourOfDay * 60 + minute) * 60 * 1000).commit();
                }
              }, hours, minutes, true).show();
            }
          }).create();
      break;
    case SIGNOUT_CONFIRMATION_DIALOG_ID:
      dialog = new AlertDialog.Builder(this) //
          .setTitle(R.string.Settings_signOut) //
          .setMessage(R.string.Settings_dialogMessage_signOutConfirmation) //
          .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
          {

            public void onClick(DialogInterface dialog, int id)
            {
              logout(SettingsActivity.this);
            }
          }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
          {

            public void onClick(DialogInterface dialog, int id)
            {
              dialog.cancel();
            }
          }).create();
      break;
    default:
      dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  @Override
  public void onRetrieveDisplayObjects()
  {
    addPreferencesFromResource(R.xml.settings);
    Preference preference;

    preference = findPreference("signOut");
    // Anonymous accounts have nothing to sign out of.
    if (KappsApplication.ACCOUNT_STATUS == Contact.Status.Anonymous)
    {
      // We disable the sign out
      preference.setEnabled(false);
    }
    else
    {
      preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
      {
        @SuppressWarnings("synthetic-access")
        public boolean onPreferenceClick(Preference preference)
        {
          showDialog(SIGNOUT_CONFIRMATION_DIALOG_ID);
          return true;
        }
      });
    }

    preference = findPreference("facebookSignOut");
    if (getFacebookToken(getPreferences()) == null)
    {
      // We disable the sign out
      preference.setEnabled(false);
    }
    else
    {
      preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
      {
        @SuppressWarnings("synthetic-access")
        public boolean onPreferenceClick(Preference preference)
        {
          disconnectFacebook(getPreferences());
          // The enabled state is otherwise set only by the checks above, so it is updated here
          // once the account is disconnected.
          preference.setEnabled(false);
          return true;
        }
      });
    }

    preference = findPreference("twitterSignOut");
    if (getTwitterAccessKey(getPreferences()) == null)
    {
      // We disable the sign out
      preference.setEnabled(false);
    }
    else
    {
      preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
      {
        @SuppressWarnings("synthetic-access")
        public boolean onPreferenceClick(Preference preference)
        {
          disconnectTwitter(getPreferences());
          preference.setEnabled(false);
          return true;
        }
      });
    }

    preference = findPreference("quietPeriod");
    preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {

      @SuppressWarnings("synthetic-access")
      public boolean onPreferenceClick(Preference preference)
      {
        showDialog(QUIET_PERIOD_DIALOG_ID);
        return true;
      }
    });

    {
      final ListPreference toTryIntervalPreference = (ListPreference) findPreference("toTryInterval");
      toTryIntervalPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
      {

        @SuppressWarnings("synthetic-access")
        public boolean onPreferenceChange(Preference preference, Object value)
        {
          // Every value is accepted, so the chosen interval is saved as is.
          return true;
        }
      });
    }

    findPreference("installedApplications").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {

      @SuppressWarnings("synthetic-access")
      public boolean onPreferenceClick(Preference preference)
      {
        startService(new Intent(getApplicationContext(), RetrieveInstalledApplicationsService.class).putExtra("retrieveRatings", false));
        return true;
      }
    });

    findPreference("factoryDefaults").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {

      @SuppressWarnings("synthetic-access")
      public boolean onPreferenceClick(Preference preference)
      {
        new AlertDialog.Builder(SettingsActivity.this) //
            .setTitle(R.string.Settings_factoryDefaults) //
            .setMessage(R.string.Settings_factoryDefaultsConfirm) //
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
            {

              public void onClick(DialogInterface dialog, int id)
              {
                // Resets in this order: account, Facebook, events, splash state, preferences file,
                // caches, then a restart from the home screen.
                KappsApplication.rememberAccount(getApplicationContext(), null, null, null, null);
                disconnectFacebook(getPreferences());
                KappsApplication.getEventHandler().forgetAll(getApplicationContext());
                SmartSplashScreenActivity.markAsUnitialized(KappsSplashScreenActivity.class);

                // We erase the preferences, in memory as well as on file
                getPreferences().edit().clear().commit();
                final File preferencesFile = new File(new File(getFilesDir().getParentFile(), "/shared_prefs"), KappsApplication.class.getPackage().getName()
                    + "_preferences.xml");
                // The file name comes from KappsApplication's Java package, under shared_prefs
                // next to the files directory. The result of delete() is ignored.
                preferencesFile.delete();

                // We need to empty all the possible caches
                Persistence.clearAll();
                Values.Caching.emptyAll();

                // We need to restart the application
                startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                finish();
              }
            }).setNegativeButton(android.R.string.no, null).show();
        return true;
      }
    });

    findPreference("resetHelp").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {

      public boolean onPreferenceClick(Preference preference)
      {
        TitleBar.TitleBarHelpManager.getInstance().resetHelps(getPreferences());
        return true;
      }
    });

    {
      // We set the version name
      Preference versionPreference = findPreference("version");
      try
      {
        // Shows the manifest versionName of this package; if the lookup fails, ??? is shown
        // instead.
        versionPreference.setSummary(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
      }
      catch (PackageManager.NameNotFoundException exception)
      {
        if (log.isErrorEnabled())
        {
          log.error("Cannot access to the application package infos", exception);
        }
        versionPreference.setSummary("???");
      }
    }
  }

  private static void disconnectFacebook(SharedPreferences sharedPreferences)
  {
    // Both keys go in one commit, so getFacebookToken and getFacebookId return null afterwards.
    sharedPreferences.edit().remove("facebookToken").remove("facebookId").commit();
  }

  private static void disconnectTwitter(SharedPreferences sharedPreferences)
  {
    sharedPreferences.edit().remove("twitterAccessKey").remove("twitterAccessSecret").commit();
  }

  /**
   * Forgets the Kapps account associated with the user' device.
   * 
   * @param activity
   */
  static void logout(Activity activity)
      throws Persistence.PersistenceException
  {
    // We forget the Kapps account
    KappsApplication.rememberAccount(activity, null, null, null, null);
    // We forget both Facebook and Twitter accounts
    disconnectFacebook(PreferenceManager.getDefaultSharedPreferences(activity));
    disconnectTwitter(PreferenceManager.getDefaultSharedPreferences(activity));
    // We forget all notifications, and emits an acceptance that the EULA has been accepted
    KappsApplication.getEventHandler().forgetAll(activity);
    // Comes after forgetAll, so it is the last event recorded.
    KappsApplication.getEventHandler().remember(activity, KappsApplication.Event.EulaAccepted);

    // Widgets are told to update after the account and events have been forgotten.
    activity.sendBroadcast(new Intent("com.talvovel.kapps.action.APPWIDGET_UPDATE"));

    // We need to empty all the possible caches
    Persistence.clearAll();
    // logout declares Persistence.PersistenceException while the listeners calling it declare
    // nothing, so that type is unchecked. If it is thrown, the restart steps below do not run.
    Values.Caching.emptyAll();

    // We need to restart the application
    SmartSplashScreenActivity.markAsUnitialized(KappsSplashScreenActivity.class);

    // We leave immediately
    activity.startActivity(new Intent(activity, HomeActivity.class));
    // Finished after HomeActivity is started, so going back does not return to the settings.
    activity.finish();
  }

}
