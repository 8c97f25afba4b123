// Stands in for the 2010 Facebook Android SDK's com.facebook.android.Facebook: a plain sign-in that grants at once
// (no dialog, no Facebook server); the app makes its graph calls itself (ws.FacebookOAuthServices).
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * The Facebook session.
 */
public class Facebook
{

  /**
   * Told how the sign-in ended, on the UI thread.
   */
  public interface DialogListener
  {

    void onComplete(Bundle values);

    void onFacebookError(FacebookError exception);

    void onError(DialogError exception);

    void onCancel();

  }

  private static final String ACCESS_TOKEN = "stand-in-access-token";

  private String accessToken;

  /**
   * Signs in: the listener completes with the access token (extra {@code access_token}) on the UI thread.
   */
  public void authorize(Activity activity, String applicationId, String[] permissions, final DialogListener listener)
  {
    // The activity, application id and permissions go unused here, whereas Facebook's SDK opens
    // its sign-in dialog with them.
    accessToken = Facebook.ACCESS_TOKEN;
    final Bundle values = new Bundle();
    values.putString("access_token", accessToken);
    new Handler(Looper.getMainLooper()).post(new Runnable()
    {
      public void run()
      {
        listener.onComplete(values);
      }
    });
  }

  /**
   * @return the access token of the last sign-in, or {@code null}
   */
  public String getAccessToken()
  {
    return accessToken;
  }

}
