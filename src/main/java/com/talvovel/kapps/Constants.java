/*
 * Holds the application-wide settings: the web site and web service base URLs for two
 * environments, the Facebook permissions asked for, and the Twitter consumer credentials. In each
 * environment array, index 0 is production and index 1 is test. The two current-URL fields start
 * on index 0 and are not final, so they can be pointed at the test entries at run time.
 */
package com.talvovel.kapps;

/**
 * The constants of the application.
 * <p>
 * The base URLs of each environment (0 = production, 1 = test) are read from system properties, whose defaults are the Kapps hosts.
 */
public final class Constants
{

  /**
   * Each system property is read once, when the class loads, so setting it later has no effect on
   * these arrays.
   */
  public static final String[] KAPPS_ENVIRONMENTS_BASE_URL = { System.getProperty("kapps.baseUrl", "http://kapps.example"),
      System.getProperty("kapps.test.baseUrl", "http://test.kapps.example") };

  public static final String[] KAPPS_ENVIRONMENTS_WEBSERVICES_BASE_URL = { System.getProperty("kapps.webServicesBaseUrl", "http://kapps.example/ws"),
      System.getProperty("kapps.test.webServicesBaseUrl", "http://test.kapps.example/ws") };

  /**
   * The web site of the current environment, with no trailing slash.
   */
  public static String KAPPS_BASE_URL = KAPPS_ENVIRONMENTS_BASE_URL[0];

  /**
   * The base of the web services of the current environment, with no trailing slash.
   */
  public static String KAPPS_WEBSERVICES_BASE_URL = KAPPS_ENVIRONMENTS_WEBSERVICES_BASE_URL[0];

  /**
   * Posting on the user's wall with a token that does not expire.
   */
  public static final String[] FACEBOOK_APPLICATION_PERMISSIONS = { "publish_stream", "offline_access" };

  public static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";

  public static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

  private Constants()
  {
  }

}
