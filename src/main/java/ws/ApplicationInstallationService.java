/*
 * Keeps two persisted collections through droid4me cachers: a map from package name to version
 * code for installed applications, and the list of installation events still to be sent.
 * onInstallationEvent updates the map, asks for ratings of packages that were not uninstalled,
 * broadcasts the change, appends the event and records its time in the default shared preferences.
 * sendInstallationEvents posts the stored list as JSON but leaves it in place, so callers flush it
 * with clearInstallationEvents once the send has succeeded. Every writer is synchronized on the
 * singleton, so the read, change and write-back of a persisted collection never interleave.
 */
package ws;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.talvovel.droid4me.bo.Business;
import com.talvovel.droid4me.cache.Cacher;
import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.kapps.Constants;
import com.talvovel.kapps.KappsApplication;
import com.talvovel.kapps.service.RetrieveRatingService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores locally the installation events detected on the device, and sends them to the servers.
 * <p/>
 * <p/>
 * The singleton is also responsible for keeping in memory the yet-known installed applications.
 */
public final class ApplicationInstallationService
        extends BasisWebServiceCaller
{

    /**
     * A local limited lifecycle {@link Cacher} which stores the installation events.
     *
     * @see #rememberInstalledApplications(Map, boolean)
     */
    private final Cacher<ArrayList<InstallationEvent>, String, String, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException> installationEventsCacher = new Cacher<ArrayList<InstallationEvent>, String, String, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException>(new Business.ObjectCached<ArrayList<InstallationEvent>, String, Business.NoUriInputStreamerException>(Persistence.getInstance(0))
    {
      @Override
      public String computeUri(String key)
      {
        return "local://ie/" + key;
      }

      @Override
      public ArrayList<InstallationEvent> onNullInputStream(String key, String uri)
      {
        // With nothing stored yet, an empty list is yielded, so reads never return null and the
        // first event can be appended directly.
        return new ArrayList<InstallationEvent>();
      }
    });

    /**
     * The backed cached value, helping to safely access the {@link #installationEventsCacher} instance.
     *
     * @see #installationEventsCacher
     */
    private final Values.BackedCachedMap<ArrayList<InstallationEvent>, String, String, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException> installationEventsBacked = new Values.BackedCachedMap<ArrayList<InstallationEvent>, String, String, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException>(installationEventsCacher);

    /**
     * A local limited lifecycle {@link Cacher} which stores the list of installed applications with their version
     * code.
     */
    private final Cacher<LinkedHashMap<String, Integer>, String, Void, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException> installedApplicationsCacher = new Cacher<LinkedHashMap<String, Integer>, String, Void, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException>(new Business.ObjectCached<LinkedHashMap<String, Integer>, Void, Business.NoUriInputStreamerException>(Persistence.getInstance(0))
    {
      @Override
      public String computeUri(Void input)
      {
        return "local://installedApplications";
      }

      @Override
      public LinkedHashMap<String, Integer> onNullInputStream(Void input, String uri)
      {
        // An empty map is yielded when nothing has been persisted, so the first remembered
        // application starts a new map.
        return new LinkedHashMap<String, Integer>();
      }
    });

    /**
     * The backed cached value, helping to safely access the {@link #installedApplicationsCacher} instance.
     *
     * @see #installedApplicationsCacher
     */
    private final Values.BackedCachedValue<LinkedHashMap<String, Integer>, String, Void, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException> installedApplicationsBacked = new Values.BackedCachedValue<LinkedHashMap<String, Integer>, String, Void, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException>(installedApplicationsCacher);

    /**
     * Required to be a singleton.
     */
    private static volatile ApplicationInstallationService instance;

    /**
     * Gives access to the unique instance of the singleton.
     *
     * @return the non <code>null</code> unique instance of the singleton
     */
    public static ApplicationInstallationService getInstance()
    {
      // Double-checked locking: the volatile field makes an instance built inside the lock visible
      // to threads that pass the outer check, and the inner check stops two threads from building
      // two instances.
      if (ApplicationInstallationService.instance == null)
      {
        synchronized (ApplicationInstallationService.class)
        {
          if (ApplicationInstallationService.instance == null)
          {
            ApplicationInstallationService.instance = new ApplicationInstallationService();
          }
        }
      }
      return ApplicationInstallationService.instance;
    }

    /**
     * Responsible for updating the list of installed applications, and notifying their change.
     * <p/>
     * <p/>
     * It is responsible for storing the installation events in order to flush them as soon as possible to the
     * central web server.
     *
     * @param context           the context that is the most appropriate for broadcasting notifications, and hence update
     *                          the list of installed applications
     * @param installationEvent the installation event which has to be taken into account
     */
    public synchronized void onInstallationEvent(Context context, InstallationEvent installationEvent)
    {
      if (ApplicationInstallationService.log.isInfoEnabled())
      {
        ApplicationInstallationService.log.info("Taking into account the application installation event with package '" + installationEvent.packageName + "', type set to '" + installationEvent.installationType + "', for the version " + installationEvent.versionCode);
      }
      final ApplicationInstallationService.InstallationType currentInstallationType = installationEvent.installationType;
      final String packageName = installationEvent.packageName;
      final long when = installationEvent.timestamp;

      /*
       * First, we update the global list of the installed applications
       */
      if (currentInstallationType == ApplicationInstallationService.InstallationType.Uninstallation)
      {
        // The application was uninstalled
        removeInstalledApplication(packageName);
      }
      else
      {
        // We need to remember that a new application has been installed or updated
        int versionCode;
        try
        {
          // The version code is read from the package manager, not from the event; an unknown
          // package leaves the map unchanged, and the rest of the method still runs.
          versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
          rememberInstalledApplication(packageName, versionCode);
        }
        catch (PackageManager.NameNotFoundException exception)
        {
          if (ApplicationInstallationService.log.isErrorEnabled())
          {
            ApplicationInstallationService.log.error("Cannot find the information about the installed application with package name '" + packageName + "': cannot remember that it is being installed", exception);
          }
        }

        {
          // Installations, upgrades and discoveries all queue the package for rating and start
          // RetrieveRatingService with it as a one-element array extra.
          final List<String> packageNames = new ArrayList<String>(1);
          packageNames.add(packageName);
          RatingApplicationService.getInstance().addPackages(packageNames);
          context.startService(new Intent(context, RetrieveRatingService.class).putExtra("packageNames", new String[]{packageName}));
        }
      }

      /*
       * We notify the whole world an application has been installed or uninstalled
       */
      KappsApplication.getNotifier().rememberAndBroadcast(context, KappsApplication.NotificationKind.InstalledApplications);

      /*
       * Then, we save the installation event for delayed publishing
       */
      final ArrayList<InstallationEvent> currentInstallationEvents = installationEventsBacked.safeGet(null, "all");
      // The whole list is read, appended to and written back under this method's lock, so a
      // concurrent call through another synchronized method cannot lose an event.
      currentInstallationEvents.add(installationEvent);
      if (ApplicationInstallationService.log.isDebugEnabled())
      {
        ApplicationInstallationService.log.debug("Saving the installation events (" + currentInstallationEvents.size() + ")");
      }
      installationEventsBacked.safeSet("all", currentInstallationEvents);

      // We remember the date of the last installation event
      PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("applicationsEventsLastUpdate", when).commit();
    }

    /**
     * Is responsible for sending the list of installation events to the central web server.
     *
     * @param accountId the non <code>null</code> identifier of the Kapps account
     * @param frontId   the non <code>null</code> identifier of the Kapps front
     * @throws CallException if the web call has failed
     */
    public synchronized void sendInstallationEvents(String accountId, String frontId)
            throws CallException
    {
      // The list is only read, so the events stay stored after a successful send;
      // clearInstallationEvents must follow, or the same events are sent again next time.
      final ArrayList<InstallationEvent> currentInstallationEvents = installationEventsBacked.safeGet(false, null, "all");
      // An empty list sends nothing and returns without error.
      if (currentInstallationEvents.size() == 0)
      {
        if (ApplicationInstallationService.log.isInfoEnabled())
        {
          ApplicationInstallationService.log.info("No need to send the installation events, since the list is empty");
        }
      }
      else
      {
        if (ApplicationInstallationService.log.isDebugEnabled())
        {
          ApplicationInstallationService.log.debug("Sending the (" + currentInstallationEvents.size() + ") installation events");
        }
        // The account and front identifiers become URI parameters of the installationevents
        // endpoint under the base URL.
        final String uri = computeUri(Constants.KAPPS_WEBSERVICES_BASE_URL, "installationevents", new KappsServices.AccountParameters(accountId, frontId).buildUriParameters());
        try
        {
          final JSONArray jsonInstallationEvents = new JSONArray();
          // We consider that JSON dates are always GMT
          for (final ApplicationInstallationService.InstallationEvent installationEvent : currentInstallationEvents)
          {
            final JSONObject jsonInstallationEvent = new JSONObject();
            jsonInstallationEvent.put("packageName", installationEvent.packageName);
            // The timestamp is sent as the raw long stored in the event, with no date formatting.
            jsonInstallationEvent.put("when", installationEvent.timestamp);
            jsonInstallationEvent.put("versionCode", installationEvent.versionCode);
            // The type is sent as the enum ordinal, so Discovered is 0, Installation 1,
            // Uninstallation 2 and Upgrade 3.
            jsonInstallationEvent.put("type", installationEvent.installationType.ordinal());
            jsonInstallationEvents.put(jsonInstallationEvent);
          }
          final ArrayList<NameValuePair> formParams = new ArrayList<NameValuePair>();
          // The JSON array text travels as the single form field "data".
          formParams.add(new BasicNameValuePair(BasisWebServiceCaller.DATA_POST_CONTENT_PARAMETER, jsonInstallationEvents.toString()));
          performHttpPostJson(uri, new UrlEncodedFormEntity(formParams));
          if (ApplicationInstallationService.log.isInfoEnabled())
          {
            ApplicationInstallationService.log.info("Successfully sent the application installation events");
          }
        }
        catch (Exception exception)
        {
          // Any failure while building the JSON, encoding the form or making the call is rethrown
          // as CallException, and the stored events stay untouched for a later attempt.
          throw new CallException(exception);
        }
      }
    }

    /**
     * Flushes the list of installation events (note that it does not remove the list of the locally known installed
     * applications).
     */
    public synchronized void clearInstallationEvents()
    {
      installationEventsBacked.safeRemove("all");
    }

    /**
     * Updates the list of locally known installed applications.
     *
     * @param applications                        the new list of installed applications
     * @param considerApplicationsAsDiscovered whether the provided list should be considered as "discovered", and not
     *                                            "really installed"
     */
    public synchronized void rememberInstalledApplications(Map<String, Integer> applications, boolean considerApplicationsAsDiscovered)
    {
      // putAll merges rather than replaces: stored {a=1, b=2} with argument {b=3, c=1} becomes
      // {a=1, b=3, c=1}, and packages missing from the argument stay in the map.
      final LinkedHashMap<String, Integer> previousPackageNames = installedApplicationsBacked.safeGet(null);
      previousPackageNames.putAll(applications);
      installedApplicationsBacked.safeSet(null, previousPackageNames);
      if (considerApplicationsAsDiscovered == true)
      {
        // Discovered events go into the same stored list as real installation events, so the next
        // send includes them.
        final ArrayList<InstallationEvent> currentInstallationEvents = installationEventsBacked.safeGet(null, "all");
        // One timestamp is taken here and shared by every Discovered event of this call.
        final long when = System.currentTimeMillis();
        for (Map.Entry<String, Integer> entry : applications.entrySet())
        {
          currentInstallationEvents.add(new InstallationEvent(when, entry.getKey(), entry
                  .getValue(), InstallationType.Discovered));
        }
        if (ApplicationInstallationService.log.isDebugEnabled())
        {
          ApplicationInstallationService.log.debug("Saving the installation events (" + currentInstallationEvents
                  .size() + ")");
        }
        installationEventsBacked.safeSet("all", currentInstallationEvents);
      }
    }

    /**
     * Is invoked from the {@link #onInstallationEvent(Context, InstallationEvent)} in order to
     * add the provided package name to the locally known list of installed applications with its version code.
     *
     * @param packageName the package name of the application which has to be remembered
     * @param versionCode the version code of the application which has to be remembered
     */
    private synchronized void rememberInstalledApplication(String packageName, int versionCode)
    {
      // put replaces any older version code, so an upgrade keeps a single entry per package.
      final LinkedHashMap<String, Integer> previousPackageNames = installedApplicationsBacked.safeGet(null);
      previousPackageNames.put(packageName, versionCode);
      installedApplicationsBacked.safeSet(null, previousPackageNames);
    }

    /**
     * Unlike the writers, this read is not synchronized, and the flag is passed straight to the
     * backed value.
     */
    public Map<String, Integer> getInstalledApplications(boolean fromCache)
    {
      return installedApplicationsBacked.safeGet(fromCache, null);
    }

    /**
     * Is invoked from the {@link #onInstallationEvent(Context, InstallationEvent)} in order
     * to remove the provided package name from the locally known list of installed applications.
     *
     * @param packageName the package name of the application which has to be removed
     */
    private synchronized void removeInstalledApplication(String packageName)
    {
      // Removing a package that is not stored still writes the unchanged map back.
      final LinkedHashMap<String, Integer> packageNames = installedApplicationsBacked.safeGet(null);
      packageNames.remove(packageName);
      installedApplicationsBacked.safeSet(null, packageNames);
    }

    public enum InstallationType
    {
      /**
       * Events are sent by ordinal, so inserting or reordering constants changes the numbers the
       * server receives.
       */
      Discovered, Installation, Uninstallation, Upgrade
    }

    /**
     * Reflects an application installation event.
     */
    public final static class InstallationEvent
            implements Serializable
    {

      /**
       * Keeping this value fixed lets serialized events still be read after the class changes,
       * because a mismatched value makes Java deserialization fail.
       */
      private static final long serialVersionUID = 2839284956853440661L;

      /**
       * When the event is coming (GMT).
       */
      public final long timestamp;

      /**
       * The package name of the concerned application.
       */
      public final String packageName;

      /**
       * The version code of the concerned application.
       */
      public final int versionCode;

      /**
       * The kind of the installation event.
       */
      public final ApplicationInstallationService.InstallationType installationType;

      /**
       * All fields are final and set only here, so a stored event cannot change afterwards.
       */
      public InstallationEvent(long timestamp, String packageName, int versionCode, ApplicationInstallationService.InstallationType installationType)
      {
        super();
        this.timestamp = timestamp;
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.installationType = installationType;
      }

    }

}
