// Stands in for Google's private com.google.android.providers.GoogleSettings: no partner setting is set here.
package com.google.android.providers;

import android.content.ContentResolver;

/**
 * Google's settings.
 */
public final class GoogleSettings
{

  /**
   * The partner settings.
   */
  public static final class Partner
  {

    /**
     * @return the default value, as no partner setting is set on this host
     */
    public static String getString(ContentResolver contentResolver, String name, String defaultValue)
    {
      return defaultValue;
    }

  }

}
