/*
 * The three servers are started first and each URL is read back from its server, so the properties
 * are set only once all of them are up; the kapps and kapps.test keys get the same two URLs.
 */
package com.talvovel.kapps.stub;

import java.io.IOException;

/**
 * Starts the stand-in servers once per JVM, on loopback, and points the app's hosts at them through the system
 * properties that {@code Constants} and the host lines read. Loaded outside Robolectric's sandbox (see
 * {@link com.talvovel.kapps.KappsTestRunner}), so that every test shares the same servers.
 */
public final class StandIns
{

  public static KappsServer kapps;

  public static MarketServer market;

  public static HostsServer hosts;

  public static synchronized void start()
      throws IOException
  {
    // kapps doubles as the started flag, and the method is synchronized so two callers cannot
    // start a second set.
    if (kapps != null)
    {
      return;
    }
    kapps = KappsServer.start(0);
    market = MarketServer.start(0);
    hosts = HostsServer.start(0);
    System.setProperty("kapps.webServicesBaseUrl", kapps.getBaseUrl());
    System.setProperty("kapps.baseUrl", kapps.getWebsiteUrl());
    System.setProperty("kapps.test.webServicesBaseUrl", kapps.getBaseUrl());
    System.setProperty("kapps.test.baseUrl", kapps.getWebsiteUrl());
    System.setProperty("androidMarket.url", market.getUrl());
    System.setProperty("facebook.graphUrl", hosts.getGraphUrl());
    System.setProperty("urlShortener.url", hosts.getShortenerUrl());
    System.setProperty("imageService.url", hosts.getImageServiceUrl());
  }

}
