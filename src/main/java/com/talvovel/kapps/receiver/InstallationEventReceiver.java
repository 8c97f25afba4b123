/*
 * Turns system package broadcasts into installation events for other applications and hands them
 * to ApplicationInstallationService. onReceive classifies the action and the replacing flag as
 * uninstall, upgrade or install. For the latter two it looks up the installed version code, and it
 * stamps the event with the receipt time. onInstallationEvent then forwards the event unless the
 * package is this application's own.
 */
package com.talvovel.kapps.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.talvovel.droid4me.content.SmartBroadcastReceiver;
import com.talvovel.kapps.KappsApplication;

import ws.ApplicationInstallationService;

/**
 * Gets notified when an application is installed, updated or uninstalled.
 */
public final class InstallationEventReceiver
    extends SmartBroadcastReceiver
{

  @Override
  public void onReceive(Context context, Intent intent)
  {
    // Broadcasts without an action carry nothing to classify and are dropped.
    if (intent.getAction() == null)
    {
      return;
    }
    final String packageName = intent.getData().getSchemeSpecificPart();
    if (log.isDebugEnabled())
    {
      log.debug("Receiving the application installation event with action '" + intent.getAction() + "' for the application with package name '" + packageName + "'");
    }
    String eventName = null;
    final ApplicationInstallationService.InstallationType event;
    // A removal with EXTRA_REPLACING set is the first half of an upgrade; it falls through to the
    // final else and is ignored, so only the following add, which carries the flag, is reported as
    // an upgrade.
    if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED) && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) == false)
    {
      eventName = "uninstall";
      event = ApplicationInstallationService.InstallationType.Uninstallation;
    }
    else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) == true)
    {
      eventName = "upgrade";
      event = ApplicationInstallationService.InstallationType.Upgrade;
    }
    else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) == false)
    {
      eventName = "install";
      event = ApplicationInstallationService.InstallationType.Installation;
    }
    else
    {
      return;
    }
    // Stays 0 for uninstalls, and also when the package can no longer be found at lookup time, so
    // 0 covers both cases.
    int applicationVersion = 0;
    if (event == ApplicationInstallationService.InstallationType.Upgrade || event == ApplicationInstallationService.InstallationType.Installation)
    {
      PackageInfo packageInfo = null;
      try
      {
        packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
      }
      catch (PackageManager.NameNotFoundException exception)
      {
        if (log.isErrorEnabled())
        {
          log.error("Cannot determine the version of the application with package name '" + packageName + "'", exception);
        }
      }
      if (packageInfo == null)
      {
        applicationVersion = 0;
      }
      else
      {
        applicationVersion = packageInfo.versionCode;
      }
    }
    if (log.isInfoEnabled())
    {
      log.info("Received an installation-related event with action '" + intent.getAction() + "', URI '" + intent.getData() + "': " + eventName);
    }
    // The timestamp is taken when the broadcast is received, not read from the broadcast.
    onInstallationEvent(context, new ApplicationInstallationService.InstallationEvent(System.currentTimeMillis(), packageName, applicationVersion, event));
  }


  private void onInstallationEvent(Context context, ApplicationInstallationService.InstallationEvent installationEvent)
  {
    // Events about the receiver's own package, compared with the package of KappsApplication, are
    // only logged and never forwarded to the service.
    if (installationEvent.packageName.equals(KappsApplication.class.getPackage().getName()) == true)
    {
      if (log.isDebugEnabled())
      {
        log.debug("Received an installation event of the application itself");
      }
    }
    else
    {
      ApplicationInstallationService.getInstance().onInstallationEvent(context, installationEvent);
    }
  }

}
