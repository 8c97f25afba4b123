// Stands in for the 2010 Facebook Android SDK's com.facebook.android.FacebookError.
package com.facebook.android;

/**
 * An error answered by Facebook.
 */
public class FacebookError
    extends RuntimeException
{

  private static final long serialVersionUID = 1L;

}
