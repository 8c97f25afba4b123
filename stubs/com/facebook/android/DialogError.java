// Stands in for the 2010 Facebook Android SDK's com.facebook.android.DialogError.
package com.facebook.android;

/**
 * An error of the sign-in dialog.
 */
public class DialogError
    extends Exception
{

  private static final long serialVersionUID = 1L;

}
