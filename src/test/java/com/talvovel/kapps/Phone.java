/*
 * Prepares Robolectric's device before a test so the app finds what a phone gives it. It marks
 * external storage as mounted, registers a Google account with an auth token of type "android",
 * and sets operator names and codes on the telephony shadow. It also creates the GoogleServices
 * provider under the gservices authority and installs every INSTALLED package at version 1.
 * install also serves tests on its own, to add packages with their own version codes after
 * prepare. All of this lives in shadows of the current application, so code under test sees these
 * values only after prepare has run.
 */
package com.talvovel.kapps;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a phone has and Robolectric's device lacks: mounted external storage, a Google account with its
 * {@code android} token, and a few installed applications that the Market stand-in knows.
 */
public final class Phone
{

  /**
   * The one account that prepare registers; its "com.google" type is the account type that the
   * token below is set for.
   */
  public static final Account GOOGLE_ACCOUNT = new Account("someone@gmail.example", "com.google");

  /**
   * Installed by prepare at version 1; tests that install one of these again pass the higher
   * version they need.
   */
  public static final String[] INSTALLED = { "com.example.skytrail", "com.example.pocketchess" };

  public static Application prepare()
  {
    final Application application = RuntimeEnvironment.getApplication();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // The account is added through the shadow before its token is set, so the token is attached to
    // an account that the AccountManager lists.
    shadowOf(AccountManager.get(application)).addAccount(GOOGLE_ACCOUNT);
    AccountManager.get(application).setAuthToken(GOOGLE_ACCOUNT, "android", "stand-in-token");
    final ShadowTelephonyManager telephony = shadowOf((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE));
    telephony.setNetworkOperatorName("Orange F");
    telephony.setNetworkOperator("20801");
    telephony.setSimOperatorName("Orange F");
    telephony.setSimOperator("20801");
    // Registers GoogleServices under that authority, so queries on content URIs of this authority
    // reach its query method.
    Robolectric.buildContentProvider(GoogleServices.class).create("com.google.android.gsf.gservices");
    for (int index = 0; index < INSTALLED.length; index++)
    {
      install(INSTALLED[index], 1);
    }
    return application;
  }

  /**
   * Builds the smallest PackageInfo the shadow package manager takes: versionName is the decimal
   * text of versionCode, so 12 gives "12", and applicationInfo carries the same package name.
   */
  public static void install(String packageName, int versionCode)
  {
    final PackageInfo packageInfo = new PackageInfo();
    packageInfo.packageName = packageName;
    packageInfo.versionCode = versionCode;
    packageInfo.versionName = Integer.toString(versionCode);
    packageInfo.applicationInfo = new ApplicationInfo();
    packageInfo.applicationInfo.packageName = packageName;
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo);
  }

  /**
   * A content provider of the phone that is only read.
   */
  public abstract static class ReadOnlyProvider
      extends ContentProvider
  {

    /**
     * onCreate reports success; the write methods below change nothing and report no URI and zero
     * rows, so the provider can only be queried.
     */
    @Override
    public boolean onCreate()
    {
      return true;
    }

    @Override
    public String getType(Uri uri)
    {
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
      return 0;
    }

  }

  /**
   * The Google services settings of the phone: its Android id. As on the phone, the columns are the key then the value,
   * whatever the projection.
   */
  public static final class GoogleServices
      extends ReadOnlyProvider
  {

    public static final String ANDROID_ID = "3724839201837462910";

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
      // The columns are always key then value, whatever projection is passed. A row comes back
      // only when the first selection argument is "android_id"; any other key gives an empty
      // cursor. The query expects at least one selection argument.
      final MatrixCursor cursor = new MatrixCursor(new String[] { "key", "value" });
      if ("android_id".equals(selectionArgs[0]))
      {
        cursor.addRow(new Object[] { "android_id", ANDROID_ID });
      }
      return cursor;
    }

  }

}
