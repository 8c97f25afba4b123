// Stands in for the old Flurry analytics SDK's com.flurry.android.FlurryAgent: records nothing.
package com.flurry.android;

import java.util.Map;

import android.content.Context;

/**
 * Analytics sessions and events, dropped.
 */
public final class FlurryAgent
{

  public static void onStartSession(Context context, String apiKey)
  {
  }

  public static void onEvent(String eventId)
  {
  }

  public static void onEvent(String eventId, Map<String, String> parameters)
  {
  }

  public static void onEndSession(Context context)
  {
  }

}
