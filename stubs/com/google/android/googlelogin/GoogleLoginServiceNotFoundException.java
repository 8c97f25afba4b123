// Stands in for Google's private com.google.android.googlelogin.GoogleLoginServiceNotFoundException (Android
// before 2.1).
package com.google.android.googlelogin;

/**
 * Thrown when the device has no Google login service.
 */
public class GoogleLoginServiceNotFoundException
    extends Exception
{

  private static final long serialVersionUID = 1L;

}
