/*
 * Sets the device.id property that DeviceShadow reads before any test runs, then checks that the
 * splash screen starts no next screen, flags the emulator and shows the refusal toast. The
 * property is cleared afterwards so later classes get the default id again.
 */
package com.talvovel.kapps;

import android.app.Activity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The app refuses to run on an emulator, whose device id is all zeros.
 */
@RunWith(KappsTestRunner.class)
public final class EmulatorTest
{

  @BeforeClass
  public static void onAnEmulator()
  {
    // Set once for the whole class, before the application first asks for the device id.
    System.setProperty("device.id", "000000000000000");
  }

  @AfterClass
  public static void backOnAPhone()
  {
    System.clearProperty("device.id");
  }

  @Test
  public void theSplashRefusesToGoOn()
      throws Exception
  {
    Phone.prepare();
    final Activity splash = Screens.open(Screens.launcher("Kapps"));
    // A null result means the splash started no further screen within the wait it was given.
    assertNull(Screens.next(3000));
    assertTrue(KappsApplication.IS_RUNNING_ON_EMULATOR);
    assertEquals(splash.getString(R.string.KappsSplashScreen_toast_notAllowedOnEmulator), ShadowToast.getTextOfLatestToast());
  }

}
