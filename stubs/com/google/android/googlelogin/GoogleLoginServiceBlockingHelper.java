// Stands in for Google's private com.google.android.googlelogin.GoogleLoginServiceBlockingHelper, which the app
// calls only before Android 2.1: this host has no Google login service, so it cannot be opened.
package com.google.android.googlelogin;

import android.content.Context;

/**
 * The blocking access to the Google login service of Android before 2.1.
 */
public class GoogleLoginServiceBlockingHelper
{

  /**
   * Thrown when no authentication token can be had.
   */
  public static class AuthenticationException
      extends Exception
  {

    private static final long serialVersionUID = 1L;

  }

  /**
   * @throws GoogleLoginServiceNotFoundException always: there is no Google login service here
   */
  public GoogleLoginServiceBlockingHelper(Context context)
      throws GoogleLoginServiceNotFoundException
  {
    throw new GoogleLoginServiceNotFoundException();
  }

  public String getAccount(boolean requireGoogle)
  {
    return null;
  }

  public String getAuthToken(String account, String service)
      throws AuthenticationException
  {
    throw new AuthenticationException();
  }

  public long getAndroidId()
  {
    return 0;
  }

  public void close()
  {
  }

}
