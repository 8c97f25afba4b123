/*
 * Replaces the platform's check of whether an activity intent targets the SDK sandbox with one
 * that always answers no, so Robolectric starts such intents as ordinary activities; the shadow
 * names its class by string because that class is outside the public SDK.
 */
package com.talvovel.kapps;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A phone's answer to whether an activity intent is meant for the SDK sandbox: never, here. Robolectric's package manager cannot
 * answer the question that the platform asks, so that the sub-activities of a group activity could not start.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class SdkSandboxShadow
{

  @Implementation
  protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent)
  {
    return false;
  }

}
