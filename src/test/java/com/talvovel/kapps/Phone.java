package com.talvovel.kapps;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a phone has and Robolectric's device lacks: mounted external storage, a Google account with its
 * {@code android} token, and a few installed applications that the Market stand-in knows.
 */
public final class Phone
{

  public static final Account GOOGLE_ACCOUNT = new Account("someone@gmail.example", "com.google");

  public static final String[] INSTALLED = { "com.example.skytrail", "com.example.pocketchess" };

  public static Application prepare()
  {
    final Application application = RuntimeEnvironment.getApplication();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(AccountManager.get(application)).addAccount(GOOGLE_ACCOUNT);
    AccountManager.get(application).setAuthToken(GOOGLE_ACCOUNT, "android", "stand-in-token");
    for (int index = 0; index < INSTALLED.length; index++)
    {
      install(INSTALLED[index], 1);
    }
    return application;
  }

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

}
