package com.talvovel.kapps.service;

import android.content.Intent;
import android.net.Uri;

import com.talvovel.droid4me.app.SmartIntentService;
import com.talvovel.kapps.KappsApplication;
import com.talvovel.kapps.bo.AppOfTheX;

/**
 * Opens the market page of the app of the X carried in the extra, then reports the click through
 * both tracking calls.
 */
public class AppOfTheXClickedNotificationService
    extends SmartIntentService
{

  /**
   * The input extra used by the service.
   */
  public static final String APP_OF_THE_X = "appOfTheX";

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // The extra is required: its package name, id and tracking URI are all read below.
    final AppOfTheX appOfTheX = (AppOfTheX) intent.getSerializableExtra(AppOfTheXClickedNotificationService.APP_OF_THE_X);
    // We open the market on the application of the X page
    startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + appOfTheX.packageName)).addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK));

    // And we generate the tracker event
    KappsApplication.getKappsServices().trackAppOfTheXClick(KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID, appOfTheX.id);

    KappsApplication.getKappsServices().trackAppOfTheX(appOfTheX.clickedTrackingUri);
  }

}
