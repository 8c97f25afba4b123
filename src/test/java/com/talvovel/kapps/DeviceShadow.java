/*
 * Robolectric shadow of TelephonyManager whose getDeviceId reads the device.id system property on
 * each call and falls back to PHONE_ID when no test has set it.
 */
package com.talvovel.kapps;

import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The phone's device id, given before the application starts: the system property {@code device.id}, a phone's
 * IMEI unless a test sets the emulator's.
 */
@Implements(value = TelephonyManager.class, isInAndroidSdk = false)
public class DeviceShadow
    extends ShadowTelephonyManager
{

  public static final String PHONE_ID = "358240051111110";

  @Implementation
  @Override
  protected String getDeviceId()
  {
    // Read anew on every call, so a property set or cleared between test classes takes effect at
    // once.
    return System.getProperty("device.id", PHONE_ID);
  }

}
