// Stands in for the capptain SDK's com.evriza.capptain.android.sdk.CapptainAgent: analytics that record nothing.
package com.evriza.capptain.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.evriza.capptain.android.service.AppContext;

/**
 * The analytics agent: activities and session events, dropped.
 */
public final class CapptainAgent
{

  private static final CapptainAgent INSTANCE = new CapptainAgent();

  /**
   * Also keeps the application context for the SDK's services.
   */
  public static CapptainAgent getInstance(Context context)
  {
    AppContext.setContext(context);
    return CapptainAgent.INSTANCE;
  }

  public void startActivity(Activity activity, String activityName, Bundle extras)
  {
  }

  public void sendSessionEvent(String name, Bundle extras)
  {
  }

  public void endActivity()
  {
  }

}
