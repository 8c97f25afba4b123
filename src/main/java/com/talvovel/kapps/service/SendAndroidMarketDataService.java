/*
 * Builds a JSON object from an application's Android Market fields and comments, then opens a
 * chooser to send it as plain text, addressed to the account's e-mail when one is known. The
 * application comes in the marketApplication extra. A JSON error is only logged, and nothing is
 * sent.
 */
package com.talvovel.kapps.service;

import android.content.Intent;

import com.brivotix.androidmarket.bo.ApplicationComments;
import com.brivotix.androidmarket.bo.ApplicationResult;
import com.talvovel.droid4me.app.SmartIntentService;
import com.talvovel.kapps.KappsApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends by e-mail, to the account's own address, the Android Market data of an application, as JSON: what a guru needs to review it.
 */
public final class SendAndroidMarketDataService
    extends SmartIntentService
{

  /**
   * The extra key under which callers put the serializable ApplicationResult.
   */
  public final static String MARKET_APPLICATION = "marketApplication";

  @Override
  protected void onHandleIntent(Intent intent)
  {
    final ApplicationResult application = (ApplicationResult) intent.getSerializableExtra(MARKET_APPLICATION);
    try
    {
      // put returns the same object, so the chain fills a single object; with org.json, putting a
      // null value removes the key, so absent fields are left out.
      final JSONObject data = new JSONObject().put("id", application.applicationId).put("packageName", application.applicationPackageName)
          .put("name", application.applicationName).put("versionName", application.applicationVersionName)
          .put("versionCode", application.applicationVersionCode).put("averageRating", application.applicationAverageRating)
          .put("ratingsCount", application.applicationRatingsCount).put("commentsCount", application.applicationCommentsCount)
          .put("category", application.applicationCategory).put("editor", application.applicationEditor)
          .put("sizeInBytes", application.applicationSizeInBytes).put("price", application.applicationPrice)
          .put("currency", application.applicationPriceCurrency).put("url", application.applicationUrl)
          .put("description", application.applicationDescription);
      final JSONArray comments = new JSONArray();
      // Either level may be null; the array then stays empty, but the comments key is still
      // written.
      if (application.comments != null && application.comments.comments != null)
      {
        for (ApplicationComments.Comment comment : application.comments.comments)
        {
          comments.put(new JSONObject().put("author", comment.authorNickname).put("timestamp", comment.timestamp).put("rating", comment.rating)
              .put("text", comment.text));
        }
      }
      data.put("comments", comments);
      // toString(2) indents by two spaces to make the mail body readable, and the application name
      // becomes the subject.
      final Intent email = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, application.applicationName)
          .putExtra(Intent.EXTRA_TEXT, data.toString(2));
      // Without a known e-mail, the recipient is left for the user to fill in.
      if (KappsApplication.ACCOUNT_EMAIL != null)
      {
        email.putExtra(Intent.EXTRA_EMAIL, new String[] { KappsApplication.ACCOUNT_EMAIL });
      }
      // Starting an activity from a service context needs the new-task flag; the null title leaves
      // the chooser with its default title.
      startActivity(Intent.createChooser(email, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
    catch (JSONException exception)
    {
      if (log.isErrorEnabled())
      {
        log.error("Cannot build the Android Market data of the application with package name '" + application.applicationPackageName + "'", exception);
      }
    }
  }

}
