package ws;

import com.brivotix.androidmarket.AndroidMarketService;
import com.brivotix.androidmarket.bo.ApplicationComments;
import com.brivotix.androidmarket.bo.ApplicationResult;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.bo.Business;
import com.talvovel.droid4me.cache.Cacher;
import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.kapps.KappsApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Allows to trigger:
 * <ul>
 * <li>ratings of applications</li>
 * <li>retrieval of applications and the ratings for the account, and technical information</li>
 * <li>management of the list of packages for rated application</li>
 * <li>management of the ratings to be sent</li>
 * </ul>
 * <p>
 * The ratings and the packages list are persisted locally.
 * </p>
 */
public final class RatingApplicationService
    extends BasisWebServiceCaller
{

  /**
   * Serializable because lists of these are persisted through ratingsToSendCacher.
   */
  public static final class ApplicationRating implements Serializable
  {

    private static final long serialVersionUID = -6332468562557425293L;

    public final String packageName;

    public final ApplicationComments.Comment comment;

    public ApplicationRating(String packageName)
    {
      this(packageName, null);
    }

    public ApplicationRating(String packageName, ApplicationComments.Comment comment)
    {
      this.packageName = packageName;
      this.comment = comment;
    }

    /**
     * A rating counts as given as soon as a comment object exists, even with empty text.
     * hasComment additionally requires non-empty text.
     */
    public boolean isRated()
    {
      return comment != null;
    }

    public boolean hasComment()
    {
      return comment != null && (comment.text != null && comment.text.length() > 0);
    }

  }

  private static volatile RatingApplicationService instance;

  /**
   * Double-checked locking: the field is volatile, so other threads see a fully constructed
   * instance.
   */
  public static RatingApplicationService getInstance()
  {
    if (RatingApplicationService.instance == null)
    {
      synchronized (RatingApplicationService.class)
      {
        if (RatingApplicationService.instance == null)
        {
          RatingApplicationService.instance = new RatingApplicationService();
        }
      }
    }
    return RatingApplicationService.instance;
  }

  private final Cacher<ArrayList<String>, String, Void, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException> ratingsToGetCacher = new Cacher<ArrayList<String>, String, Void, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException>(
      new Business.ObjectCached<ArrayList<String>, Void, Business.NoUriInputStreamerException>(Persistence.getInstance(0))
      {

        @Override
        public String computeUri(Void businessObject)
        {
          // Each cache uses its own URI, so the two persisted lists do not overwrite each other.
          return "local://rtg";
        }

        @Override
        public ArrayList<String> onNullInputStream(Void businessObject, String uri)
        {
          // When nothing has been persisted yet, reads yield an empty list instead of null, so
          // callers can add to the result directly.
          return new ArrayList<String>();
        }

      });

  private final Values.BackedCachedValue<ArrayList<String>, String, Void, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException> ratingsBacked = new Values.BackedCachedValue<ArrayList<String>, String, Void, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException>(
      ratingsToGetCacher);

  private final Cacher<ArrayList<ApplicationRating>, String, Void, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException> ratingsToSendCacher = new Cacher<ArrayList<ApplicationRating>, String, Void, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException>(
      new Business.ObjectCached<ArrayList<ApplicationRating>, Void, Business.NoUriInputStreamerException>(Persistence.getInstance(0))
      {

        @Override
        public String computeUri(Void businessObject)
        {
          return "local://rts";
        }

        @Override
        public ArrayList<ApplicationRating> onNullInputStream(Void businessObject, String uri)
        {
          return new ArrayList<ApplicationRating>();
        }

      });

  private final Values.BackedCachedValue<ArrayList<ApplicationRating>, String, Void, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException> ratingsToSendBacked = new Values.BackedCachedValue<ArrayList<ApplicationRating>, String, Void, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException>(
      ratingsToSendCacher);

  /**
   * This is a read-modify-write of the persisted list. It is synchronized so that concurrent calls
   * do not overwrite each other's changes.
   */
  public synchronized void addPackages(List<String> packages)
  {
    // Retrieves first the set of packages
    final ArrayList<String> previousPackages = ratingsBacked.safeGet(null);
    for (final String applicationPackage : packages)
    {
      // Keeps insertion order and skips packages already present, including duplicates inside the
      // given list.
      if (previousPackages.contains(applicationPackage) == false)
      {
        previousPackages.add(applicationPackage);
      }
    }
    ratingsBacked.safeSet(null, previousPackages);
  }

  public List<String> getPackages()
  {
    return ratingsBacked.safeGet(null);
  }

  public synchronized void removePackage(String applicationPackage)
  {
    // Retrieves first the set of packages
    final ArrayList<String> previousPackages = ratingsBacked.safeGet(null);
    // Only the first occurrence is removed. addPackages never stores a package twice, so one
    // removal is enough.
    previousPackages.remove(applicationPackage);
    ratingsBacked.safeSet(null, previousPackages);
  }

  public synchronized void removePackages(List<String> applicationPackages)
  {
    // Retrieves first the set of packages
    final ArrayList<String> previousPackages = ratingsBacked.safeGet(null);
    previousPackages.removeAll(applicationPackages);
    ratingsBacked.safeSet(null, previousPackages);
  }

  /**
   * Will add/update a rating to be sent next.
   */
  public synchronized void addRatingApplicationToSend(ApplicationRating applicationRating)
  {
    // Retrieves first the ratings to send
    final ArrayList<ApplicationRating> previousApplicationRatings = ratingsToSendBacked.safeGet(null);
    // At most one stored entry per package is replaced. Removing inside the loop only works
    // because the loop breaks right after.
    for (final ApplicationRating previousApplicationRating : previousApplicationRatings)
    {
      // Stored entries must have a non-null packageName, since equals is called on it.
      if (previousApplicationRating.packageName.equals(applicationRating.packageName) == true)
      {
        // We found a matching application: we remove the previous one, even if there is no the new one
        // There has been an update of the application status
        previousApplicationRatings.remove(previousApplicationRating);
        break;
      }
    }
    previousApplicationRatings.add(applicationRating);
    ratingsToSendBacked.safeSet(null, previousApplicationRatings);
  }

  /**
   * Will add/update a list of ratings to be sent next.
   */
  public synchronized void addRatingApplicationsToSend(List<ApplicationRating> applicationRatings)
  {
    // Retrieves first the ratings to send
    final ArrayList<ApplicationRating> previousApplicationRatings = ratingsToSendBacked.safeGet(null);
    for (final ApplicationRating applicationRating : applicationRatings)
    {
      // Only entries already stored are replaced. The incoming ratings are appended as given,
      // including any that share a package with each other.
      for (final ApplicationRating previousApplicationRating : previousApplicationRatings)
      {
        if (previousApplicationRating.packageName.equals(applicationRating.packageName) == true)
        {
          // We found a matching application: we remove the previous one, even if there is no the new one
          // There has been an update of the application status
          previousApplicationRatings.remove(previousApplicationRating);
          break;
        }
      }
    }
    previousApplicationRatings.addAll(applicationRatings);
    ratingsToSendBacked.safeSet(null, previousApplicationRatings);
  }

  public synchronized List<ApplicationRating> getRatingApplicationsToSend()
  {
    return ratingsToSendBacked.safeGet(null);
  }

  /**
   * This removes the persisted list. onNullInputStream then makes the next read return an empty
   * list.
   */
  public synchronized void clearRatingApplicationsToSend()
  {
    ratingsToSendBacked.safeRemove(null);
  }

  public List<ApplicationResult> getApplications(List<String> applicationPackages)
      throws AndroidMarketService.MarketException
  {
    if (log.isDebugEnabled())
    {
      log.debug("Looking for the information related to " + applicationPackages.size() + " Android Market application(s)");
    }
    final List<ApplicationResult> results;
    // An empty list gives an empty result without contacting the Market.
    if (applicationPackages.size() <= 0)
    {
      // There is nothing to retrieve
      results = new ArrayList<ApplicationResult>();
    }
    else
    {
      final List<ApplicationResult> applications = KappsApplication.getAndroidMarketProtocolService().getApplications(applicationPackages);
      if (log.isDebugEnabled())
      {
        log.debug("Found " + applications.size() + " Android Market application(s)");
      }
      results = applications;
    }
    return results;
  }

  /**
   * Returns the information, ratings and comments related to the given application identifiers.<br />
   * A batch which cannot be retrieved from the Market is skipped.
   * 
   * @param applicationIds
   *          a non {@code null} list of {@link ApplicationResult} identifiers
   * @return a non {@code null} list of {@link ApplicationResult}
   */
  public List<ApplicationResult> getApplicationRatings(List<String> applicationIds)
  {
    if (log.isDebugEnabled())
    {
      log.debug("Looking for the ratings and comments related to " + applicationIds.size() + " Android Market application(s)");
    }
    final List<ApplicationResult> allApplications = new ArrayList<ApplicationResult>();
    // We retrieve the applications at most 10 by request
    for (int index = 0; index < (int) Math.ceil(applicationIds.size() / 10.0); index++)
    {
      // The current batch holds between 1 and 10 identifiers
      final List<String> subApplicationIds = applicationIds.subList(index * 10, Math.min((index + 1) * 10, applicationIds.size()));
      try
      {
        allApplications.addAll(KappsApplication.getAndroidMarketProtocolService().getApplicationAndRatings(subApplicationIds));
      }
      catch (final AndroidMarketService.MarketException exception)
      {
        if (log.isErrorEnabled())
        {
          log.error("Could not retrieve the rating and comments related to the " + subApplicationIds.size()
              + " Android Market applications, starting with application with id '" + subApplicationIds.get(0) + "'", exception);
        }
      }
    }
    if (log.isDebugEnabled())
    {
      log.debug("Found the ratings and comments related to " + allApplications.size() + " Android Market application(s)");
    }
    return allApplications;
  }

  public List<ApplicationRating> getApplicationRatings(List<String> applicationIds, List<ApplicationResult> allApplications)
      throws AndroidMarketService.MarketException
  {
    if (log.isDebugEnabled())
    {
      log.debug("Looking for the ratings and comments related to " + applicationIds.size() + " Android Market application(s)");
    }
    final List<ApplicationRating> applicationRatings = new ArrayList<ApplicationRating>();
    // We retrieve the applications at most 10 by request
    for (int index = 0; index < (int) Math.ceil(applicationIds.size() / 10.0); index++)
    {
      // The current batch holds between 1 and 10 identifiers
      final List<ApplicationResult> applications = KappsApplication.getAndroidMarketProtocolService().getApplicationAndRatings(
          applicationIds.subList(index * 10, Math.min((index + 1) * 10, applicationIds.size())));
      for (final ApplicationResult application : applications)
      {
        // When userComment is null, the resulting rating reports isRated() false.
        applicationRatings.add(new ApplicationRating(application.applicationPackageName, application.comments.userComment));
      }
      // allApplications is an optional output list; pass null to get only the ratings.
      if (allApplications != null)
      {
        allApplications.addAll(applications);
      }
    }
    if (log.isDebugEnabled())
    {
      log.debug("Found the ratings and comments related to " + applicationRatings.size() + " Android Market application(s)");
    }
    return applicationRatings;
  }

  /**
   * Intensive technique for retrieving the Android Market ratings.<br />
   * Splits the requests into batches of 20 packages, which are run in parallel on the low priority thread pool.
   * 
   * @param applicationPackages
   *          a non {@code null} list of application packages to query
   * @param withUserRating
   *          {@code true} if the user ratings and comments must be retrieved
   * @return a non {@code null} list of {@link ApplicationResult} relative to all the {@code applicationPackages}
   */
  public List<ApplicationResult> getMarketApplications(List<String> applicationPackages, final boolean withUserRating)
  {
    final List<Callable<Void>> callables = new ArrayList<Callable<Void>>();
    // The callables fill this list concurrently
    final List<ApplicationResult> allApplicationResults = Collections.synchronizedList(new ArrayList<ApplicationResult>());
    for (int packageIndex = 0; packageIndex < (int) Math.ceil(applicationPackages.size() / 20.0); packageIndex++)
    {
      // The batch is copied rather than kept as a subList view, because the callable later removes
      // the found packages from it, and removing through a view would change the caller's list.
      // With 45 packages the batches hold 20, 20 and 5 entries.
      final List<String> subPackages = new ArrayList<String>(Math.min((packageIndex + 1) * 20, applicationPackages.size()) - packageIndex * 20);
      subPackages.addAll(applicationPackages.subList(packageIndex * 20, Math.min((packageIndex + 1) * 20, applicationPackages.size())));
      // Batches run independently, so the order of the combined results depends on thread
      // scheduling. A MarketException only drops its own batch.
      final Callable<Void> callable = new Callable<Void>()
      {

        public Void call()
            throws Exception
        {
          try
          {
            final List<ApplicationResult> applicationResultsWithNoUserRating = RatingApplicationService.getInstance().getApplications(subPackages);
            if (withUserRating == false || applicationResultsWithNoUserRating.size() < 1)
            {
              allApplicationResults.addAll(applicationResultsWithNoUserRating);
            }
            else
            {
              final List<String> applicationIds = new ArrayList<String>();
              for (final ApplicationResult applicationResult : applicationResultsWithNoUserRating)
              {
                applicationIds.add(applicationResult.applicationId);
              }
              final List<ApplicationResult> applicationResultsWithUserRating = RatingApplicationService.getInstance().getApplicationRatings(
                  applicationIds);
              allApplicationResults.addAll(applicationResultsWithUserRating);
              // Results carrying user ratings come first. Any application of the batch that the
              // ratings call skipped is then added back without its user rating, matched by
              // applicationId.
              for (final ApplicationResult applicationResultWithNoUserRating : applicationResultsWithNoUserRating)
              {
                boolean found = false;
                for (final ApplicationResult applicationResultWithUserRating : applicationResultsWithUserRating)
                {
                  if (applicationResultWithNoUserRating.applicationId.equals(applicationResultWithUserRating.applicationId) == true)
                  {
                    found = true;
                    break;
                  }
                }
                if (found == false)
                {
                  allApplicationResults.add(applicationResultWithNoUserRating);
                }
              }
            }
            // Packages the Market did not return still get a placeholder result that carries only
            // the package name. The list then covers every requested package of a batch that did
            // not fail.
            if (applicationResultsWithNoUserRating.size() < subPackages.size())
            {
              // There is a difference between the asked application and the one found
              for (final ApplicationResult applicationResultWithNoUserRating : applicationResultsWithNoUserRating)
              {
                subPackages.remove(applicationResultWithNoUserRating.applicationPackageName);
              }
              for (final String remainingPackage : subPackages)
              {
                allApplicationResults.add(new ApplicationResult(null, remainingPackage, null, null, null, 0, null, null, 0, null, null, null, 0, 0f, null));
              }
            }
          }
          catch (final AndroidMarketService.MarketException exception)
          {
            if (log.isWarnEnabled())
            {
              log.warn("Could not retrieve some applications from the Market", exception);
            }
          }
          return null;
        }
      };
      callables.add(callable);
    }
    try
    {
      // We launch our requests
      if (log.isDebugEnabled())
      {
        log.debug("Running " + callables.size() + " callables for retrieving the Market applications");
      }
      // invokeAll blocks until every batch has finished. The returned futures are ignored, so an
      // exception other than MarketException thrown inside a batch is dropped silently. After an
      // interruption, the results gathered so far are returned.
      AppPublics.LOW_PRIORITY_THREAD_POOL.invokeAll(callables);
    }
    catch (final InterruptedException exception)
    {
      if (log.isErrorEnabled())
      {
        log.error("An unexpected error has occurred during the parallel retrieval of Market ratings", exception);
      }
    }
    return allApplicationResults;
  }

  public void rateApplication(String applicationId, int rating)
      throws AndroidMarketService.MarketException
  {
    if (log.isDebugEnabled())
    {
      log.debug("Posting a rating for the application with id ' " + applicationId + "'");
    }
    KappsApplication.getAndroidMarketWiredService().postApplicationRating(applicationId, rating);
  }

  public void commentApplication(String applicationId, String comment)
      throws AndroidMarketService.MarketException
  {
    if (log.isDebugEnabled())
    {
      log.debug("Posting a comment for the application with id ' " + applicationId + "'");
    }
    KappsApplication.getAndroidMarketWiredService().postApplicationComment(applicationId, comment);
  }

}
