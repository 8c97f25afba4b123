/*
 * Plays the phone's part for the rating jobs end to end. Each test signs up an account and
 * installs packages through Phone. It then broadcasts boot or package intents and runs the
 * services in chain order with the Jobs helpers: RetrieveInstalledApplicationsService from its
 * alarm, then RetrieveRatingService, then SendRatingService. Each step takes the service that the
 * previous one started, so the order of the run calls is the order of the chain. Results are read
 * back from the backend through Jobs.ratings and the installation events of StandIns.kapps.
 */
package com.talvovel.kapps;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import com.talvovel.kapps.bo.Account;
import com.talvovel.kapps.service.RetrieveInstalledApplicationsService;
import com.talvovel.kapps.service.RetrieveRatingService;
import com.talvovel.kapps.service.SendRatingService;
import com.talvovel.kapps.stub.StandIns;

import ws.ApplicationInstallationService;
import ws.RatingApplicationService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The installed applications and the user's own Market ratings, retrieved then sent to the backend, and the
 * applications installed and removed on the device, reported.
 */
@RunWith(KappsTestRunner.class)
public final class RatingsJobsTest
{

  /**
   * Market ids handed to rateApplication; the tests expect their ratings to come back under the
   * pocketchess and metromap packages.
   */
  private static final String POCKET_CHESS_ID = "5120498771364490123", METRO_MAP_ID = "4455219088312776021";

  @Test
  public void theInstalledApplicationsAndTheirMarketRatingsReachTheBackend()
      throws Exception
  {
    final Account account = Accounts.signUp(Accounts.newNickName("rater"));
    final Application application = RuntimeEnvironment.getApplication();
    // More applications than a Market request takes (20): the rated Metro Map comes in the second batch
    for (int index = 0; index < 20; index++)
    {
      Phone.install("com.example.filler" + index, 1);
    }
    Phone.install("com.example.metromap", 12);
    RatingApplicationService.getInstance().rateApplication(METRO_MAP_ID, 5);
    // The boot broadcast sets the alarm whose pending intent starts the retrieval. Services
    // started until then are forgotten, so the started() calls below take the ones this run
    // starts.
    Jobs.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    Jobs.forgetStarted();
    Jobs.run(Jobs.intent(Jobs.alarm(RetrieveInstalledApplicationsService.class).operation));
    Jobs.run(Jobs.started(RetrieveRatingService.class));
    Jobs.run(Jobs.started(SendRatingService.class));
    final Map<String, Integer> ratings = Jobs.ratings(account);
    // The rating of 5 survives the batching: metromap is the 21st package after the 20 fillers,
    // plus the two that prepare installs.
    assertEquals(Integer.valueOf(5), ratings.get("com.example.metromap"));
    // Unrated, declared through its discovery
    assertEquals(Integer.valueOf(0), ratings.get("com.example.skytrail"));
    // Only a chain run through to the sending marks the registration as over.
    assertTrue(KappsApplication.getRegistrationProcess().isOver(application));
  }

  @Test
  public void anInstalledApplicationIsDeclaredAndARemovedOneReported()
      throws Exception
  {
    final Account account = Accounts.signUp(Accounts.newNickName("installer"));
    Phone.install("com.example.tidynotes", 30);
    // An added package without EXTRA_REPLACING counts as a new installation, declared by the
    // retrieval and sending that follow.
    Jobs.broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.tidynotes")));
    Jobs.run(Jobs.started(RetrieveRatingService.class));
    Jobs.run(Jobs.started(SendRatingService.class));
    assertTrue(Jobs.ratings(account).containsKey("com.example.tidynotes"));

    // The removal half of an upgrade is not a removal; the program's own package is left out
    Jobs.broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.skytrail")).putExtra(Intent.EXTRA_REPLACING, true));
    Jobs.broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.talvovel.kapps")));
    // The package leaves the shadow package manager before its removal broadcast, in the order a
    // phone uses.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.example.tidynotes");
    Jobs.broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.tidynotes")));
    // The installed list no longer holds the package right after the broadcast, before any
    // sending.
    assertFalse(ApplicationInstallationService.getInstance().getInstalledApplications(true).containsKey("com.example.tidynotes"));
    // The removal goes out with the next sending, after the next ratings retrieval
    Jobs.forgetStarted();
    // Started with an explicit intent, because the started list was just cleared.
    Jobs.run(new Intent(RuntimeEnvironment.getApplication(), RetrieveRatingService.class));
    Jobs.run(Jobs.started(SendRatingService.class));
    final JSONArray events = new JSONArray(StandIns.kapps.getInstallationEvents(account.accountId));
    // Only the two events for tidynotes: the replacing removal of skytrail and the program's own
    // package added none. A removal reports version code 0.
    assertEquals(2, events.length());
    assertEvent(events.getJSONObject(0), "com.example.tidynotes", ApplicationInstallationService.InstallationType.Installation, 30);
    assertEvent(events.getJSONObject(1), "com.example.tidynotes", ApplicationInstallationService.InstallationType.Uninstallation, 0);
  }

  @Test
  public void anInstallationIsReportedAtItsTimeAwayFromGreenwich()
      throws Exception
  {
    final TimeZone timeZone = TimeZone.getDefault();
    // The default zone is saved and restored in finally, so later tests run in the zone they
    // started with.
    TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
    try
    {
      final Account account = Accounts.signUp(Accounts.newNickName("abroad"));
      Phone.install("com.example.tidynotes", 30);
      final long installed = System.currentTimeMillis();
      Jobs.broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.tidynotes")));
      Jobs.run(Jobs.started(RetrieveRatingService.class));
      Jobs.run(Jobs.started(SendRatingService.class));
      // "when" must match the time taken just before the broadcast within a minute. An offset of
      // this zone, 5.5 hours or 19,800,000 ms, would fall far outside that margin.
      assertEquals(installed, new JSONArray(StandIns.kapps.getInstallationEvents(account.accountId)).getJSONObject(0).getLong("when"), 60000);
    }
    finally
    {
      TimeZone.setDefault(timeZone);
    }
  }

  @Test
  public void theRatingsWaitForTheNetworkAndGoOutAnHourLater()
      throws Exception
  {
    final Account account = Accounts.signUp(Accounts.newNickName("offline"));
    RatingApplicationService.getInstance().rateApplication(POCKET_CHESS_ID, 2);
    Phone.install("com.example.pocketchess", 18);
    // An added broadcast with EXTRA_REPLACING set is reported as an Upgrade, at the newly
    // installed version 18.
    Jobs.broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.pocketchess")).putExtra(Intent.EXTRA_REPLACING, true));
    Jobs.run(Jobs.started(RetrieveRatingService.class));
    // Without a network, the sending schedules a retry and leaves the registration unfinished.
    KappsApplication.getKappsServices().setConnected(false);
    Jobs.run(Jobs.started(SendRatingService.class));
    final ShadowAlarmManager.ScheduledAlarm retry = Jobs.alarm(SendRatingService.class);
    // The retry is due 3,600,000 ms (one hour) after now, checked within a minute.
    assertEquals(System.currentTimeMillis() + 3600000, retry.triggerAtTime, 60000);
    assertFalse(KappsApplication.getRegistrationProcess().isOver(RuntimeEnvironment.getApplication()));

    KappsApplication.getKappsServices().setConnected(true);
    // Firing the retry alarm's own pending intent, once connected, sends the rating of 2 and the
    // single Upgrade event.
    Jobs.run(Jobs.intent(retry.operation));
    assertEquals(Integer.valueOf(2), Jobs.ratings(account).get("com.example.pocketchess"));
    final JSONArray events = new JSONArray(StandIns.kapps.getInstallationEvents(account.accountId));
    assertEquals(1, events.length());
    assertEvent(events.getJSONObject(0), "com.example.pocketchess", ApplicationInstallationService.InstallationType.Upgrade, 18);
  }

  /**
   * The type is compared by ordinal because the event's JSON carries the enum as its ordinal
   * number.
   */
  private static void assertEvent(JSONObject event, String packageName, ApplicationInstallationService.InstallationType type, int versionCode)
      throws Exception
  {
    assertEquals(packageName, event.getString("packageName"));
    assertEquals(type.ordinal(), event.getInt("type"));
    assertEquals(versionCode, event.getInt("versionCode"));
  }

}
