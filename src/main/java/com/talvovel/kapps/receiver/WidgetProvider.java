/*
 * Fills home-screen widgets with one teaser for an application the account is invited to try, and
 * lets the user step through the list. A refresh, from the standard update broadcast or
 * UPDATE_ACTION, goes through onUpdate to UpdateService. That service builds the teaser list off
 * the main thread, picks a random position and renders it on every widget id. Each rendered widget
 * carries previous and next broadcasts naming a neighbour's package and the widget id; onReceive
 * rebuilds the list on a low-priority pool, finds that package and redraws that one widget.
 * Unregistered accounts and cache failures show a message instead of content.
 */
package com.talvovel.kapps.receiver;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.brivotix.androidmarket.AndroidMarketService;
import com.brivotix.androidmarket.bo.ApplicationResult;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;
import com.talvovel.kapps.AppActivity;
import com.talvovel.kapps.HomeActivity;
import com.talvovel.kapps.KappsApplication;
import com.talvovel.kapps.R;
import com.talvovel.kapps.bo.ApplicationRatingGroup;
import com.talvovel.kapps.bo.Contact;
import com.talvovel.kapps.bo.TimelineApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import ws.RatingApplicationService;

/**
 * The App Widget that display some Kapps information.
 */
public final class WidgetProvider
    extends AppWidgetProvider
{

  /**
   * Wraps either a timeline entry or a rating group, whichever is non-null; the package name and
   * rating come from the timeline entry when present. getWho, isGuru and getLastModificationDate
   * read only the timeline entry, so callers check isTimeline first, as updateOneWidget does.
   */
  private static final class ApplicationTeaser
  {

    private final TimelineApplication timelineApplication;

    private final ApplicationRatingGroup applicationRatingGroup;

    private ApplicationTeaser(TimelineApplication timelineApplication, ApplicationRatingGroup accountApplicationToTry)
    {
      this.timelineApplication = timelineApplication;
      this.applicationRatingGroup = accountApplicationToTry;
    }

    private String getPackageName()
    {
      return timelineApplication != null ? timelineApplication.packageName : applicationRatingGroup.packageName;
    }

    private float getRating()
    {
      return timelineApplication != null ? timelineApplication.rating : applicationRatingGroup.getRating();
    }

    private boolean isTimeline()
    {
      return timelineApplication != null;
    }

    private String getWho()
    {
      return timelineApplication.getWho();
    }

    private boolean isGuru()
    {
      return timelineApplication.status == Contact.Status.Guru;
    }

    private Date getLastModificationDate()
    {
      return this.timelineApplication.lastModificationDate;
    }

  }

  /**
   * Custom broadcast actions sent by the widget's own arrow buttons; onReceive matches them by
   * string.
   */
  private static final String NEXT_NAVIGATION_ACTION = "com.talvovel.kapps.action.NEXT_NAVIGATION_ACTION";

  private static final String PREVIOUS_NAVIGATION_ACTION = "com.talvovel.kapps.action.PREVIOUS_NAVIGATION_ACTION";

  /**
   * Public so that other components can ask for a refresh of every widget of this provider;
   * onReceive routes it to onUpdate.
   */
  public static final String UPDATE_ACTION = "com.talvovel.kapps.action.APPWIDGET_UPDATE";

  private static final Logger log = LoggerFactory.getInstance(WidgetProvider.class);

  public WidgetProvider()
  {
  }

  @Override
  public void onReceive(final Context context, final Intent intent)
  {
    // Calling the superclass first lets the standard widget broadcasts reach onUpdate and the
    // other lifecycle callbacks; the custom actions below are handled in addition.
    super.onReceive(context, intent);
    if (intent.getAction() != null)
    {
      if (intent.getAction().equals(PREVIOUS_NAVIGATION_ACTION) || intent.getAction().equals(NEXT_NAVIGATION_ACTION))
      {
        // The target widget comes from the extra put by updateOneWidget; only that widget is
        // redrawn.
        final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        final int[] appWidgetIds = new int[] { appWidgetId };
        // Building the list reads the cache and may call RatingApplicationService, so the work
        // runs on the shared low-priority pool instead of the broadcast thread.
        AppPublics.LOW_PRIORITY_THREAD_POOL.execute(new AppPublics.GuardedCommand(context)
        {
          @Override
          protected void runGuarded() throws Exception
          {
            List<ApplicationTeaser> applicationTeasers = null;
            try
            {
              applicationTeasers = computeApplicationTeasers(context);
            }
            catch (IllegalStateException exception)
            {
              // IllegalStateException is how computeApplicationTeasers reports an unregistered
              // account.
              displayMessage(context, AppWidgetManager.getInstance(context), appWidgetIds, context.getString(R.string.Widget_notRegistered));
              return;
            }
            catch (Values.CacheException exception)
            {
              if (log.isWarnEnabled())
              {
                log.warn("Cannot access to the timeline", exception);
              }
              displayMessage(context, AppWidgetManager.getInstance(context), appWidgetIds, context.getString(R.string.Widget_problem));
              return;
            }

            // We are looking for the current application to be displayed
            // AND its neighbours, if any, to wire appropriate pending intents
            final int size = applicationTeasers.size();
            // The list is rebuilt rather than kept, so the package named by the button is searched
            // again; if it has left the list since the button was drawn, nothing is redrawn and
            // the widget keeps its previous content.
            final String packageName = intent.getStringExtra("packageName");
            int position = 0;
            ApplicationTeaser applicationTeaser = null;
            for (ApplicationTeaser anApplicationTeaser : applicationTeasers)
            {
              if (anApplicationTeaser.getPackageName().equals(packageName))
              {
                applicationTeaser = anApplicationTeaser;
                break;
              }
              position++;
            }

            if (applicationTeaser != null)
            {
              final ApplicationResult applicationResult = KappsApplication.getKappsServices().getApplicationResult(applicationTeaser.getPackageName());
              // A teaser whose market data is not cached leaves the widget unchanged as well.
              if (applicationResult != null)
              {
                ApplicationResult previousApplicationResult = null;
                ApplicationResult nextApplicationResult = null;
                if (size >= 2)
                {
                  // Neighbours wrap around: with size 5 and position 0 the previous index is
                  // (0+5-1)%5 = 4 and the next is (0+5+1)%5 = 1; with position 4 the next is 10%5
                  // = 0. Adding size keeps the dividend non-negative. With one teaser both stay
                  // null and the arrows get disabled.
                  final ApplicationTeaser previousApplicationTeaser = applicationTeasers.get((position + size - 1) % size);
                  previousApplicationResult = KappsApplication.getKappsServices().getApplicationResult(previousApplicationTeaser.getPackageName());

                  final ApplicationTeaser nextApplicationTeaser = applicationTeasers.get((position + size + 1) % size);
                  nextApplicationResult = KappsApplication.getKappsServices().getApplicationResult(nextApplicationTeaser.getPackageName());
                }
                // Same target as in updateAllWidgets: open AppActivity on the package, kept out of
                // recents and history.
                updateOneWidget(context, AppWidgetManager.getInstance(context), applicationTeaser, applicationResult, previousApplicationResult, nextApplicationResult,
                    new Intent(context, AppActivity.class).putExtra("packageName", applicationResult.applicationPackageName).addFlags(
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY),
                    appWidgetId);
              }
            }
          };
        });
      }
      else if (intent.getAction().equals(UPDATE_ACTION))
      {
        // Collects every widget id bound to this provider, whatever the intent carried.
        final int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, getClass()));
        onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
      }
    }
  }

  /**
   * Performs a widget refresh of all the intact widgets.
   */
  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
  {
    // The heavy work goes to UpdateService, an IntentService, so this call returns at once; the
    // ids travel in EXTRA_APPWIDGET_IDS, which onHandleIntent reads back.
    context.startService(new Intent(context, UpdateService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds));
  }

  /**
   * Returns the teasers that have usable market data. It throws IllegalStateException before any
   * work if the AccountRegistered event has not happened, and a CacheException from
   * computeApplicationsToTry propagates. Teasers whose cached result has a null applicationId are
   * removed at once. Uncached ones are fetched together in a single call, each result is
   * remembered in the cache, and those with a null applicationId are removed too. The returned
   * list may be empty.
   */
  private static List<ApplicationTeaser> computeApplicationTeasers(Context context) throws IllegalStateException, Values.CacheException
  {
    if (KappsApplication.getEventHandler().hasHappened(context, KappsApplication.Event.AccountRegistered) == false)
    {
      throw new IllegalStateException("Unregistered end-user!");
    }
    final List<ApplicationTeaser> applicationTeasers = computeApplicationsToTry(context);
    // We download some information about each application
    final List<String> missingPackageNames = new ArrayList<String>();
    // An explicit iterator allows removal while walking the list.
    final Iterator<ApplicationTeaser> iterator = applicationTeasers.iterator();
    while (iterator.hasNext())
    {
      final ApplicationTeaser applicationTeaser = iterator.next();
      final ApplicationResult applicationResult = KappsApplication.getKappsServices().getApplicationResult(applicationTeaser.getPackageName());
      if (applicationResult == null)
      {
        missingPackageNames.add(applicationTeaser.getPackageName());
      }
      else
      {
        if (applicationResult.applicationId == null)
        {
          iterator.remove();
        }
      }
    }
    // Nothing is fetched when every teaser was already cached.
    if (missingPackageNames.size() >= 1)
    {
      final List<ApplicationResult> applicationResults = RatingApplicationService.getInstance().getMarketApplications(missingPackageNames, true);
      for (ApplicationResult applicationResult : applicationResults)
      {
        KappsApplication.getKappsServices().rememberMarketApplication(applicationResult);
        if (applicationResult.applicationId == null)
        {
          // Only the first teaser with that package is removed; the loop breaks right after
          // remove, so the for-each iterator is never advanced over the modified list.
          int index = 0;
          for (ApplicationTeaser applicationTeaser : applicationTeasers)
          {
            if (applicationTeaser.getPackageName().equals(applicationResult.applicationPackageName))
            {
              applicationTeasers.remove(index);
              break;
            }
            index++;
          }
        }
      }
    }
    return applicationTeasers;
  }

  /**
   * Turns the account's applications to try into teasers with no timeline entry. The notifier
   * state for ApplicationsToTry is read and negated for the request before discard is called, so
   * the request sees the state from before this refresh.
   */
  private static List<ApplicationTeaser> computeApplicationsToTry(Context context) throws Values.CacheException
  {
    final List<ApplicationRatingGroup> accountApplicationToTries = KappsApplication.getKappsServices().getAccountApplicationsToTry(
        !KappsApplication.getNotifier().get(context, KappsApplication.NotificationKind.ApplicationsToTry), KappsApplication.ACCOUNT_ID, KappsApplication.FRONT_ID, 10);
    // We flag those notifications as discarded
    KappsApplication.getNotifier().discard(context, KappsApplication.NotificationKind.ApplicationsToTry);
    final List<ApplicationTeaser> applicationTeasers = new ArrayList<ApplicationTeaser>();
    for (ApplicationRatingGroup accountApplicationToTry : accountApplicationToTries)
    {
      applicationTeasers.add(new ApplicationTeaser(null, accountApplicationToTry));
    }
    return applicationTeasers;
  }

  /**
   * Renders the same teaser, the one at position, on every id in appWidgetIds; position must lie
   * in [0, size) when the list is not empty. An empty list, or an uncached result for that teaser,
   * shows the no-data message on all widgets.
   */
  private static void updateAllWidgets(Context context, AppWidgetManager appWidgetManager, int appWidgetIds[], List<ApplicationTeaser> applicationTeasers, int position)
  {
    final int size = applicationTeasers.size();
    if (size >= 1)
    {
      final ApplicationTeaser applicationTeaser = applicationTeasers.get(position);

      final ApplicationResult applicationResult = KappsApplication.getKappsServices().getApplicationResult(applicationTeaser.getPackageName());

      ApplicationResult previousApplicationResult = null;
      ApplicationResult nextApplicationResult = null;
      if (size >= 2)
      {
        final ApplicationTeaser previousApplicationTeaser = applicationTeasers.get((position + size - 1) % size);
        previousApplicationResult = KappsApplication.getKappsServices().getApplicationResult(previousApplicationTeaser.getPackageName());

        final ApplicationTeaser nextApplicationTeaser = applicationTeasers.get((position + size + 1) % size);
        nextApplicationResult = KappsApplication.getKappsServices().getApplicationResult(nextApplicationTeaser.getPackageName());
      }

      if (applicationResult != null)
      {
        // Built once and shared by all widgets; updateOneWidget tells their PendingIntents apart
        // by request code.
        final Intent applicationIntent = new Intent(context, AppActivity.class).putExtra("packageName", applicationResult.applicationPackageName)
            .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        for (int i = 0; i < appWidgetIds.length; ++i)
        {
          final int appWidgetId = appWidgetIds[i];
          updateOneWidget(context, appWidgetManager, applicationTeaser, applicationResult, previousApplicationResult, nextApplicationResult, applicationIntent, appWidgetId);
        }
      }
      else
      {
        displayMessage(context, appWidgetManager, appWidgetIds, context.getString(R.string.Widget_noData));
      }
    }
    else
    {
      displayMessage(context, appWidgetManager, appWidgetIds, context.getString(R.string.Widget_noData));
    }
  }

  /**
   * Switches the widget to its message layout: shows the text, hides the content block and makes a
   * tap open HomeActivity. The same RemoteViews is pushed to each id.
   */
  private static void displayMessage(Context context, AppWidgetManager appWidgetManager, int appWidgetIds[], String message)
  {
    final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
    views.setTextViewText(R.id.message, message);
    views.setViewVisibility(R.id.messageBlock, View.VISIBLE);
    views.setViewVisibility(R.id.contentBlock, View.GONE);
    views.setOnClickPendingIntent(R.id.message, PendingIntent.getActivity(context, 0, new Intent(context, HomeActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
    for (int i = 0; i < appWidgetIds.length; ++i)
    {
      final int appWidgetId = appWidgetIds[i];
      appWidgetManager.updateAppWidget(appWidgetId, views);
    }
  }

  /**
   * Fills one widget from scratch with a new RemoteViews, so fields not set here, such as the
   * timeline texts for a non-timeline teaser, keep the layout's defaults. applicationResult must
   * be non-null; either neighbour may be null, which disables that arrow on Froyo or later.
   */
  private static void updateOneWidget(Context context, AppWidgetManager appWidgetManager, ApplicationTeaser applicationTeaser, ApplicationResult applicationResult,
      ApplicationResult previousApplicationResult, ApplicationResult nextApplicationResult, final Intent applicationIntent, int appWidgetId)
  {
    final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

    final List<String> applicationIds = new ArrayList<String>();
    applicationIds.add(applicationResult.applicationId);
    // The placeholder icon is set first so that it stays when the download throws a
    // MarketException.
    views.setImageViewResource(R.id.icon, R.drawable.ic_vm_thumbnail_big);
    try
    {
      final Map<String, byte[]> applicationIcons = KappsApplication.getAndroidMarketProtocolService().getApplicationIcons(applicationIds);
      // A returned map that lacks this id leaves the placeholder.
      if (applicationIcons.get(applicationResult.applicationId) != null)
      {
        views.setImageViewBitmap(R.id.icon, BitmapFactory.decodeByteArray(applicationIcons.get(applicationResult.applicationId), 0, applicationIcons.get(applicationResult.applicationId).length));
      }
    }
    catch (AndroidMarketService.MarketException exception)
    {
      if (log.isWarnEnabled())
      {
        log.warn("Cannot download the icon of the application with package '" + applicationResult.applicationPackageName + "' and id '" + applicationResult.applicationId + "'",
            exception);
      }
    }

    final StringBuilder stars = new StringBuilder();
    // One star per started rating unit, since i is compared with the float: a rating of 3.5 gives
    // i = 0..3, four stars; 3.0 gives three; 0 gives none.
    for (int i = 0; i < applicationTeaser.getRating(); i++)
    {
      stars.append(context.getResources().getString(R.string.star));
    }

    views.setTextViewText(R.id.rating, stars.toString());
    views.setTextViewText(R.id.title, applicationResult.applicationName);
    if (applicationTeaser.isTimeline() == true)
    {
      views.setTextViewText(R.id.sharingText, applicationTeaser.getWho());
      // Guru contacts get a colour distinct from regular ones.
      views.setTextColor(R.id.sharingText, context.getResources().getColor(applicationTeaser.isGuru() == true ? R.color.account_guru : R.color.account_regular));
      views.setTextViewText(R.id.timestamp,
          DateUtils.formatDateTime(context, applicationTeaser.getLastModificationDate().getTime(), DateUtils.FORMAT_SHOW_DATE));
    }
    views.setTextViewText(R.id.category, applicationResult.applicationCategory);
    views.setTextViewText(R.id.price, KappsApplication.computePriceString(context, applicationResult));
    views.setTextViewText(R.id.description, applicationResult.applicationDescription);

    if (previousApplicationResult != null)
    {
      // The URI holds the current time so that this intent's data generally differs from the ones
      // built for other widgets. PendingIntents are matched on action and data, not extras, so
      // with request code 0 and FLAG_UPDATE_CURRENT the widgets would otherwise share one
      // PendingIntent and overwrite each other's extras.
      final Intent intent = new Intent(PREVIOUS_NAVIGATION_ACTION, Uri.parse("comsmartnsoftkapps://" + System.currentTimeMillis())).putExtra(
          "packageName", previousApplicationResult.applicationPackageName).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
      views.setOnClickPendingIntent(R.id.previous, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
      // setEnabled is invoked through setBoolean only on Froyo or later; on older releases the
      // arrow keeps its layout state.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
      {
        views.setBoolean(R.id.previous, "setEnabled", true);
      }
    }
    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
    {
      views.setBoolean(R.id.previous, "setEnabled", false);
    }

    if (nextApplicationResult != null)
    {
      // Same construction as the previous arrow, with NEXT_NAVIGATION_ACTION.
      views.setOnClickPendingIntent(R.id.next,
          PendingIntent.getBroadcast(context, 0,
              new Intent(NEXT_NAVIGATION_ACTION, Uri.parse("comsmartnsoftkapps://" + System.currentTimeMillis()))
                  .putExtra("packageName", nextApplicationResult.applicationPackageName).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId),
              PendingIntent.FLAG_UPDATE_CURRENT));
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
      {
        views.setBoolean(R.id.next, "setEnabled", true);
      }
    }
    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
    {
      views.setBoolean(R.id.next, "setEnabled", false);
    }

    // This intent differs between applications only by its extras: the widget id as request code
    // keeps one PendingIntent per widget.
    views.setOnClickPendingIntent(R.id.applicationBlock, PendingIntent.getActivity(context, appWidgetId, applicationIntent, PendingIntent.FLAG_UPDATE_CURRENT));

    // Reverses what displayMessage sets, so a widget that showed a message returns to content.
    views.setViewVisibility(R.id.messageBlock, View.GONE);
    views.setViewVisibility(R.id.contentBlock, View.VISIBLE);

    appWidgetManager.updateAppWidget(appWidgetId, views);
  }

  /**
   * Runs on the IntentService worker thread, one intent at a time, so building the teasers may
   * block here.
   */
  public static final class UpdateService
      extends IntentService
  {

    public UpdateService()
    {
      // The no-argument constructor is the one the system uses to instantiate the service.
      this(null);
    }

    public UpdateService(String name)
    {
      super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
      final int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
      // An intent without the ids extra is ignored.
      if (appWidgetIds != null)
      {
        List<ApplicationTeaser> applicationTeasers;
        try
        {
          applicationTeasers = computeApplicationTeasers(UpdateService.this);
        }
        catch (IllegalStateException exception)
        {
          displayMessage(UpdateService.this, AppWidgetManager.getInstance(UpdateService.this), appWidgetIds, getString(R.string.Widget_notRegistered));
          return;
        }
        catch (Values.CacheException exception)
        {
          if (log.isWarnEnabled())
          {
            log.warn("Cannot access to the timeline", exception);
          }
          displayMessage(UpdateService.this, AppWidgetManager.getInstance(UpdateService.this), appWidgetIds, getString(R.string.Widget_problem));
          return;
        }
        final int size = applicationTeasers.size();
        // A random start shows a randomly chosen teaser on each refresh; with size 0 the position
        // is 0, which updateAllWidgets never reads because it shows the no-data message.
        final int position = size >= 1 ? new Random().nextInt(size) : 0;
        updateAllWidgets(UpdateService.this, AppWidgetManager.getInstance(UpdateService.this), appWidgetIds, applicationTeasers, position);
      }
    }

  }

}
