/*
 * Client for a JSON web service that turns account, contact, application and promotion calls into
 * HTTP requests, and turns the replies into business objects. Each request URI is built from a
 * fixed base URL, a path and a query map. Writes post or put a single form field named data that
 * holds JSON. Every reply is an envelope whose code must be "ok", with the payload under content
 * and error details under result and status. Most reads go through stream parsers wrapped in
 * persistence-backed values or maps, and a few values are stored only locally. Subclasses receive
 * account stats and server messages through the onAccountStats and onMessages hooks, which fire as
 * a side effect of the calls whose replies carry those parts.
 */
package ws;

import android.os.Build;

import com.brivotix.androidmarket.AndroidMarketService.MarketException;
import com.brivotix.androidmarket.bo.ApplicationResult;
import com.talvovel.droid4me.bo.Business.BusinessException;
import com.talvovel.droid4me.bo.Business.NoUriInputStreamerException;
import com.talvovel.droid4me.bo.Business.ObjectCached;
import com.talvovel.droid4me.cache.Cacher;
import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.droid4me.cache.Persistence.PersistenceException;
import com.talvovel.droid4me.cache.Values.BackedCachedMap;
import com.talvovel.droid4me.cache.Values.BackedCachedValue;
import com.talvovel.droid4me.cache.Values.CacheException;
import com.talvovel.droid4me.ws.WSUriStreamParser;
import com.talvovel.droid4me.ws.WSUriStreamParser.UrlWithCallTypeAndBody;
import com.talvovel.droid4me.ws.WebServiceCaller.CallException;
import com.talvovel.droid4me.ws.WebServiceCaller.CallType;
import com.talvovel.droid4me.wscache.BackedWSUriStreamParser.BackedUriStreamedMap;
import com.talvovel.droid4me.wscache.BackedWSUriStreamParser.BackedUriStreamedValue;
import com.talvovel.kapps.Constants;
import com.talvovel.kapps.bo.Account;
import com.talvovel.kapps.bo.AccountApplication;
import com.talvovel.kapps.bo.AccountConnections;
import com.talvovel.kapps.bo.AccountConnections.Connection;
import com.talvovel.kapps.bo.AccountContact;
import com.talvovel.kapps.bo.AccountStats;
import com.talvovel.kapps.bo.AppOfTheX;
import com.talvovel.kapps.bo.ApplicationRatingGroup;
import com.talvovel.kapps.bo.ApplicationRatingsAndReviews;
import com.talvovel.kapps.bo.ApplicationReview;
import com.talvovel.kapps.bo.Contact;
import com.talvovel.kapps.bo.Contact.Relationship;
import com.talvovel.kapps.bo.Contact.Status;
import com.talvovel.kapps.bo.ContactRating;
import com.talvovel.kapps.bo.MyAccount;
import com.talvovel.kapps.bo.SuggestedToTieAccount;
import com.talvovel.kapps.bo.Timeline;
import com.talvovel.kapps.bo.TimelineApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.RatingApplicationService.ApplicationRating;

/**
 * Subclasses must implement the two notification hooks. Every cached reader is a field built at
 * construction and bound to this caller, so all requests share the header and gzip handling
 * defined below.
 */
public abstract class KappsServices
    extends BasisWebServiceCaller
{

  /**
   * Error code given to a CallException when the envelope's status matches none of the known
   * strings. A missing status also reads as an empty string and lands here.
   */
  public static final int UNKNOWN_ERROR_CODE = -1;

  /**
   * Assigned by generateException when the envelope status is "unregisteredNickName".
   */
  public static final int UNREGISTERED_NICKNAME_ERROR_CODE = 1;

  /**
   * Assigned by generateException when the envelope status is "unregisteredFrontId".
   */
  public static final int UNREGISTERED_DEVICE_ERROR_CODE = 2;

  /**
   * Assigned by generateException when the envelope status is "alreadyExistingNickName".
   */
  public static final int ALREADY_EXISTING_NICKNAME_ERROR_CODE = 3;

  /**
   * Assigned by generateException when the envelope status is "invalidEmail".
   */
  public static final int INVALID_EMAIL_ERROR_CODE = 4;

  /**
   * Assigned by generateException when the envelope status is "invalidNickName".
   */
  public static final int INVALID_NICKNAME_ERROR_CODE = 5;

  /**
   * Notification pushed by the server inside a reply's messages array. Instances come only from
   * extractMessages, because the constructor is private, and are handed in batches to onMessages.
   */
  public static final class Message
  {

    public static final String SCORE_TYPE = "score";

    public static final Object APPLICATION_TYPE = "application";

    public final String type;

    public final String ticker;

    public final String title;

    public final String text;

    /**
     * Read with optString and no default, so a message without a uri carries an empty string here,
     * not null. The ticker, title and text keys are required, and a message lacking one fails the
     * whole batch.
     */
    public final String uri;

    /**
     * Private so that extractMessages, in the enclosing class, is the only producer.
     */
    private Message(String type, String ticker, String title, String text, String uri)
    {
      this.type = type;
      this.ticker = ticker;
      this.title = title;
      this.text = text;
      this.uri = uri;
    }

  }

  /**
   * Account parameters plus an optional cap on how many applications the server returns. Used for
   * both the to-share and the to-try requests.
   */
  private static final class ToShareAndTryParameters
      extends AccountParameters
  {

    /**
     * A value below 1 means no cap is sent. It still takes part in equals and hashCode, so 0 and
     * -1 give distinct parameter objects even though they build the same query.
     */
    private final int maximumApplications;

    public ToShareAndTryParameters(String accountId, String frontId, int maximumApplications)
    {
      super(accountId, frontId);
      this.maximumApplications = maximumApplications;
    }

    @Override
    public Map<String, String> buildUriParameters()
    {
      // The parent returns a fresh map, so adding maxCount here cannot leak into any other
      // request's parameters.
      final Map<String, String> parameters = super.buildUriParameters();
      // For example, 20 adds maxCount=20 to the query, while 0 or -3 leaves the key out entirely.
      if (maximumApplications >= 1)
      {
        parameters.put("maxCount", Integer.toString(maximumApplications));
      }
      return parameters;
    }

    /**
     * Folds the cap into the parent's hash with the same 31 multiplier. Objects that are equal
     * under equals therefore hash alike.
     */
    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = super.hashCode();
      result = prime * result + maximumApplications;
      return result;
    }

    /**
     * super.equals already rejects null and objects of another class, so by the time the cast runs
     * obj is known to be of this exact class.
     */
    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
      {
        return true;
      }
      else if (!super.equals(obj))
      {
        return false;
      }
      else if (getClass() != obj.getClass())
      {
        return false;
      }
      final ToShareAndTryParameters other = (ToShareAndTryParameters) obj;
      return maximumApplications == other.maximumApplications;
    }

  }

  /**
   * Account parameters for one application. packageName is not placed in the query map;
   * applicationRatingsStreamParser puts it into the path instead.
   */
  private static final class ApplicationRatingParameters
      extends AccountParameters
  {

    private final String packageName;

    public ApplicationRatingParameters(String accountId, String frontId, String packageName)
    {
      super(accountId, frontId);
      this.packageName = packageName;
    }

    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = super.hashCode();
      // A null package name contributes 0, matching the null-tolerant comparison in equals.
      result = prime * result + ((packageName == null) ? 0 : packageName.hashCode());
      return result;
    }

    /**
     * Two instances are equal when the account pair matches and both package names are null or
     * equal strings.
     */
    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
      {
        return true;
      }
      else if (!super.equals(obj))
      {
        return false;
      }
      else if (getClass() != obj.getClass())
      {
        return false;
      }
      final ApplicationRatingParameters other = (ApplicationRatingParameters) obj;
      if (packageName == null)
      {
        if (other.packageName != null)
        {
          return false;
        }
      }
      else if (!packageName.equals(other.packageName))
      {
        return false;
      }
      return true;
    }

  }

  /**
   * Account parameters naming a second account, the one whose data is requested. otherAccountId is
   * URL-encoded into the path by the streamed maps and never sent as a query entry.
   */
  private static final class OtherAccountParameters
      extends AccountParameters
  {

    private final String otherAccountId;

    public OtherAccountParameters(String accountId, String frontId, String otherAccountId)
    {
      super(accountId, frontId);
      this.otherAccountId = otherAccountId;
    }

    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = super.hashCode();
      // A null id hashes as 0, which keeps hashCode consistent with the null handling in equals.
      result = prime * result + ((otherAccountId == null) ? 0 : otherAccountId.hashCode());
      return result;
    }

    /**
     * Equality adds the other-account id to the parent's accountId and frontId comparison,
     * treating two nulls as equal.
     */
    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
      {
        return true;
      }
      else if (!super.equals(obj))
      {
        return false;
      }
      else if (getClass() != obj.getClass())
      {
        return false;
      }
      final OtherAccountParameters other = (OtherAccountParameters) obj;
      if (otherAccountId == null)
      {
        if (other.otherAccountId != null)
        {
          return false;
        }
      }
      else if (!otherAccountId.equals(other.otherAccountId))
      {
        return false;
      }
      return true;
    }

  }

  /**
   * Identifies the caller's account and device in every account-scoped request. Its subclasses add
   * fields and extend equality.
   */
  static class AccountParameters
  {

    final String accountId;

    final String frontId;

    public AccountParameters(String accountId, String frontId)
    {
      this.accountId = accountId;
      this.frontId = frontId;
    }

    /**
     * Builds a new HashMap on every call. Subclasses and the apps-of-the-X parser can then add
     * keys such as maxCount or lag without affecting other calls. A null id is still stored as a
     * null value.
     */
    public Map<String, String> buildUriParameters()
    {
      final Map<String, String> parameters = new HashMap<String, String>();
      parameters.put("accountId", accountId);
      parameters.put("frontId", frontId);
      return parameters;
    }

    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      // Each null field counts as 0. For example, accountId "a" with a null frontId hashes as 31 *
      // (31 + "a".hashCode()).
      result = prime * result + ((accountId == null) ? 0 : accountId.hashCode());
      result = prime * result + ((frontId == null) ? 0 : frontId.hashCode());
      return result;
    }

    /**
     * Comparing with getClass, and not instanceof, means a subclass instance is never equal to a
     * plain AccountParameters with the same ids, and the reverse holds too.
     */
    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
      {
        return true;
      }
      else if (obj == null)
      {
        return false;
      }
      else if (getClass() != obj.getClass())
      {
        return false;
      }
      final AccountParameters other = (AccountParameters) obj;
      if (accountId == null)
      {
        if (other.accountId != null)
        {
          return false;
        }
      }
      else if (!accountId.equals(other.accountId))
      {
        return false;
      }
      if (frontId == null)
      {
        if (other.frontId != null)
        {
          return false;
        }
      }
      else if (!frontId.equals(other.frontId))
      {
        return false;
      }
      return true;
    }

  }

  /**
   * Runs before each HTTP request made through this caller. The base class's own setup happens
   * first, and the two headers are applied after it.
   */
  @Override
  protected void onBeforeHttpRequestExecution(DefaultHttpClient httpClient, HttpRequestBase httpRequest)
      throws CallException
  {
    super.onBeforeHttpRequestExecution(httpClient, httpRequest);
    httpRequest.setHeader("User-Agent", "gzip");
    // Asking for gzip is what makes getContent below meet compressed bodies. Dropping this header
    // would leave the gzip branch there unused.
    httpRequest.setHeader("Accept-Encoding", "gzip");
  }

  /**
   * Chooses how the response body is read. A gzip-encoded body is decompressed on the fly, and any
   * other body is handed to the base class unchanged.
   */
  @Override
  protected InputStream getContent(String requestUri, CallType callType, HttpResponse response)
      throws IOException
  {
    InputStream inputStream;
    final Header[] contentEncodingHeaders = response.getHeaders("Content-Encoding");
    // Only the first Content-Encoding header is checked, and the match is exact and
    // case-sensitive. A value such as "GZIP" or "gzip, identity" falls through to the plain path.
    if (contentEncodingHeaders != null && contentEncodingHeaders.length >= 1 && contentEncodingHeaders[0].getValue().equals("gzip"))
    {
      inputStream = response.getEntity().getContent();
      inputStream = new GZIPInputStream(inputStream);
    }
    else
    {
      inputStream = super.getContent(requestUri, callType, response);
    }
    return inputStream;
  }

  /**
   * Persistence-backed reader for the start-up payload, which is returned as raw JSON. Unlike most
   * other parsers it never checks the envelope code, so a reply without content fails with a
   * JSONException from getContent.
   */
  private final BackedUriStreamedValue<JSONObject, Map<String, String>, JSONException, PersistenceException> startUpDataStreamParser = new BackedUriStreamedValue<JSONObject, Map<String, String>, JSONException, PersistenceException>(
      Persistence.getInstance(1), this)
  {

    @Override
    public UrlWithCallTypeAndBody computeUri(Map<String, String> inputParameters)
    {
      return new UrlWithCallTypeAndBody(computeUri(Constants.KAPPS_WEBSERVICES_BASE_URL, "startup", inputParameters));
    }

    @Override
    public JSONObject parse(Map<String, String> inputParameters, InputStream inputStream)
        throws JSONException
    {
      final JSONObject statusContent = new JSONObject(getJson(inputStream));
      final JSONObject result = getContent(statusContent);
      // Messages are dispatched to onMessages while parsing, so they are raised every time this
      // parser actually reads a reply.
      extractMessages(result);
      return result;
    }

  };

  /**
   * Fetches start-up data for a device, optionally tied to an account. Cache reading is always
   * requested here, and osVersion is sent as its decimal text, for example 8 becomes "8".
   */
  public JSONObject getStartUpData(String accountId, String frontId, String fromVersion, int osVersion)
      throws CacheException
  {
    if (log.isInfoEnabled())
    {
      log.info("Requesting the start-up data");
    }
    final HashMap<String, String> inputParameters = new HashMap<String, String>();
    // accountId may be null before the user has an account; the key is then left out of the query.
    // frontId and fromVersion are put even when null.
    if (accountId != null)
    {
      inputParameters.put("accountId", accountId);
    }
    inputParameters.put("frontId", frontId);
    inputParameters.put("fromVersion", fromVersion);
    inputParameters.put("osVersion", Integer.toString(osVersion));
    // 43200000 ms is 12 hours, passed as the retention argument. The null argument is handed to
    // the backed value as is.
    return startUpDataStreamParser.backed.getRetentionValue(true, 43200000L, null, inputParameters);
  }

  /**
   * Signs a device in to an existing account by nickname. The reply's content is turned into an
   * Account, and server refusals become CallException values that carry an error code.
   */
  public Account signIn(String frontId, String accountNickName)
      throws CallException
  {
    if (log.isDebugEnabled())
    {
      log.debug("Signing in to the account with the nick-name '" + accountNickName + "' with the front id '" + frontId + "'");
    }
    final Map<String, String> inputParameters = new HashMap<String, String>();
    inputParameters.put("frontId", frontId);
    final String uri = computeUri(Constants.KAPPS_WEBSERVICES_BASE_URL, "account/signin", inputParameters);
    try
    {
      final JSONObject data = new JSONObject();
      data.put("nickName", accountNickName);
      // Locale text such as "en_US", taken from the device default at call time.
      data.put("locale", Locale.getDefault().toString());
      // Build.VERSION.SDK is the platform API level as a string.
      data.put("androidVersion", Build.VERSION.SDK);
      data.put("deviceModel", Build.MODEL);
      data.put("deviceProduct", Build.PRODUCT);
      data.put("frontId", frontId);
      final List<NameValuePair> properties = new ArrayList<NameValuePair>();
      properties.add(new BasicNameValuePair("data", data.toString()));
      // The JSON is wrapped in a URL-encoded form with the single field data, using the caller's
      // URL encoding. The response text is parsed as the status envelope.
      final JSONObject jsonSignInResult = new JSONObject(performHttpPostJson(uri, new UrlEncodedFormEntity(properties, getUrlEncoding())));
      if (isStatusCodeOk(jsonSignInResult) == false)
      {
        // The status-mapped CallException is thrown inside the try. generateException(Exception)
        // in the catch returns it unchanged, so its error code reaches the caller.
        throw generateException(jsonSignInResult);
      }
      if (log.isInfoEnabled())
      {
        log.info("Successfully signed in to the account");
      }
      final JSONObject account = getContent(jsonSignInResult);
      // Required keys are read with getString or getInt, and a missing one throws JSONException,
      // which the catch turns into a CallException. description, avatarImageId and email fall back
      // to null.
      return new Account(account.getString("accountId"), account.getString("nickName"), Status.from(account.getString("status")),
          account.optString("description", null), account.optString("avatarImageId", null), account.getInt("sharedApplicationsCount"),
          account.getInt("level"), account.getInt("score"), extractDevices(account), account.optString("email", null),
          account.getInt("applicationsCount"));
    }
    catch (Exception exception)
    {
      // Any other failure, such as a JSON, network or encoding error, is wrapped in a
      // CallException that has no specific error code.
      throw generateException(exception);
    }
  }

  /**
   * Sends a partial update of the account with PUT. Only the non-null arguments are written into
   * the JSON, the locale is always written, and the updated account is returned.
   */
  public Account updateAccount(String accountId, String frontId, String nickName, String email, Status status, String description,
      String avatarImageId, Boolean invitationViaEmail)
      throws CallException
  {
    if (log.isDebugEnabled())
    {
      log.debug("Updating the account width id '" + accountId + "' with the nick-name '" + nickName + "' with the e-mail '" + email
          + "', the description '" + description + "', the avatar image identifier '" + avatarImageId + "'");
    }
    final Map<String, String> inputParameters = new HashMap<String, String>();
    inputParameters.put("accountId", accountId);
    inputParameters.put("frontId", frontId);
    final String encodedAccountId;
    try
    {
      // The id is both a query entry and a path segment, and only the path copy is encoded; for
      // example "a b/c" becomes "a+b%2Fc".
      encodedAccountId = URLEncoder.encode(accountId, "UTF-8");
    }
    catch (UnsupportedEncodingException exception)
    {
      if (log.isErrorEnabled())
      {
        log.error("Cannot encode properly the URI for updating the account with id '" + accountId + "'", exception);
      }
      // Java requires every platform to support UTF-8, so this branch is not expected to run in
      // practice.
      throw new CallException(exception);
    }
    final String uri = computeUri(Constants.KAPPS_WEBSERVICES_BASE_URL, "account/" + encodedAccountId, inputParameters);
    try
    {
      final JSONObject data = new JSONObject();
      if (nickName != null)
      {
        data.put("nickName", nickName);
      }
      if (email != null)
      {
        data.put("email", email);
      }
      if (status != null)
      {
        // to() converts the Status value into the string form the server uses. from() is the
        // inverse when reading.
        data.put("status", status.to());
      }
      if (description != null)
      {
        data.put("description", description);
      }
      if (avatarImageId != null)
      {
        data.put("avatarImageId", avatarImageId);
      }
      if (invitationViaEmail != null)
      {
        // invitationViaEmail is a Boolean so that null can mean leave unchanged. Boolean.FALSE is
        // still sent.
        data.put("invitationViaEmail", invitationViaEmail);
      }
      data.put("locale", Locale.getDefault().toString());
      final List<NameValuePair> properties = new ArrayList<NameValuePair>();
      properties.add(new BasicNameValuePair("data", data.toString()));
      final JSONObject jsonUpdateAccountResult = new JSONObject(performHttpPutJson(uri, new UrlEncodedFormEntity(properties, getUrlEncoding())));
      if (isStatusCodeOk(jsonUpdateAccountResult) == false)
      {
        throw generateException(jsonUpdateAccountResult);
      }
      if (log.isInfoEnabled())
      {
        log.info("Successfully updated the account");
      }
      final JSONObject account = getContent(jsonUpdateAccountResult);
      return new Account(account.getString("accountId"), account.getString("nickName"), Status.from(account.getString("status")),
          account.optString("description", null), account.optString("avatarImageId", null), account.getInt("sharedApplicationsCount"),
          account.getInt("level"), account.getInt("score"), extractDevices(account), account.optString("email", null),
          account.getInt("applicationsCount"));
    }
    catch (Exception exception)
    {
      throw generateException(exception);
    }
  }

  /**
   * Adds the current device, identified by frontId, to the account named by nickname and e-mail.
   * The reply carries the account in the same shape as signIn.
   */
  public Account registerDevice(String frontId, String accountNickName, String email)
      throws CallException
  {
    if (log.isDebugEnabled())
    {
      log.debug("Registering the device with the front id '" + frontId + "' corresponding the account with the nick-name '" + accountNickName + "'");
    }
    final Map<String, String> inputParameters = new HashMap<String, String>();
    inputParameters.put("frontId", frontId);
    final String uri = computeUri(Constants.KAPPS_WEBSERVICES_BASE_URL, "account/newfront", inputParameters);
    try
    {
      final JSONObject data = new JSONObject();
      data.put("nickName", accountNickName);
      data.put("locale", Locale.getDefault().toString());
      data.put("email", email);
      data.put("androidVersion", Build.VERSION.SDK);
      data.put("deviceModel", Build.MODEL);
      data.put("deviceProduct", Build.PRODUCT);
      data.put("frontId", frontId);
      final List<NameValuePair> properties = new ArrayList<NameValuePair>();
      properties.add(new BasicNameValuePair("data", data.toString()));
      // Refusals go through generateException(JSONObject), so callers can test the error codes,
      // for example UNREGISTERED_NICKNAME_ERROR_CODE.
      final JSONObject jsonRegisterDeviceResult = new JSONObject(performHttpPostJson(uri, new UrlEncodedFormEntity(properties, getUrlEncoding())));
      if (isStatusCodeOk(jsonRegisterDeviceResult) == false)
      {
        throw generateException(jsonRegisterDeviceResult);
      }
      if (log.isInfoEnabled())
      {
        log.info("Successfully registered the new device");
      }
      final JSONObject account = getContent(jsonRegisterDeviceResult);
      return new Account(account.getString("accountId"), account.getString("nickName"), Status.from(account.getString("status")),
          account.optString("description", null), account.optString("avatarImageId", null), account.getInt("sharedApplicationsCount"),
          account.getInt("level"), account.getInt("score"), extractDevices(account), account.optString("email", null),
          account.getInt("applicationsCount"));
    }
    catch (Exception exception)
    {
      throw generateException(exception);
    }
  }

  /**
   * Creates an account for this device, optionally crediting the contact who referred the user.
   * The URI holds frontId only, because no account id exists yet.
   */
  public Account createAccount(String contactNickName, String accountNickName, String email, String frontId)
      throws CallException
  {
    if (log.isInfoEnabled())
    {
      log.info("Creating the account with the nick-name '" + accountNickName + "' and the e-mail '" + email + "', promoted by the user with the nick-name '"
          + contactNickName + "'");
    }
    final Map<String, String> inputParameters = new HashMap<String, String>();
    inputParameters.put("frontId", frontId);
    final String uri = computeUri(Constants.KAPPS_WEBSERVICES_BASE_URL, "account", inputParameters);
    try
    {
      final JSONObject data = new JSONObject();
      if (contactNickName != null)
      {
        data.put("contactNickName", contactNickName);
      }
      data.put("nickName", accountNickName);
      if (email != null)
      {
        // Without an e-mail the account is declared with status "anonymous"; with one, no status
        // is sent and the server decides.
        data.put("email", email);
      }
      else
      {
        data.put("status", "anonymous");
      }
      data.put("locale", Locale.getDefault().toString());
      data.put("androidVersion", Build.VERSION.SDK);
      data.put("deviceModel", Build.MODEL);
      data.put("deviceProduct", Build.PRODUCT);
      data.put("frontId", frontId);
      final List<NameValuePair> properties = new ArrayList<NameValuePair>();
      properties.add(new BasicNameValuePair("data", data.toString()));
      final JSONObject jsonCreateAccountResult = new JSONObject(performHttpPostJson(uri, new UrlEncodedFormEntity(properties, getUrlEncoding())));
      if (isStatusCodeOk(jsonCreateAccountResult) == false)
      {
        throw generateException(jsonCreateAccountResult);
      }
      if (log.isInfoEnabled())
      {
        log.info("Successfully created the account");
      }
      final JSONObject account = getContent(jsonCreateAccountResult);
      return new Account(account.getString("accountId"), account.getString("nickName"), Status.from(account.getString("status")),
          account.optString("description", null), account.optString("avatarImageId", null), account.getInt("sharedApplicationsCount"),
          account.getInt("level"), account.getInt("score"), extractDevices(account), account.optString("email", null),
          account.getInt("applicationsCount"));
    }
    catch (Exception exception)
    {
      throw generateException(exception);
    }
  }

  /**
   * Uploads an avatar picture as multipart data and returns the server's imageId for it. That id
   * can then be passed as avatarImageId to updateAccount.
   */
  public String postAvatarImage(String accountId, String frontId, InputStream inputStream)
      throws CallException
  {
    if (log.isInfoEnabled())
    {
      log.info("Posting a new avatar image");
    }
    final MultipartEntity entity = new MultipartEntity();
    try
    {
      entity.addPart("nature", new StringBody("avatar"));
      // The part is labelled avatarImage.png whatever the stream holds. This method neither closes
      // nor rewinds the stream, so the caller keeps ownership of it.
      entity.addPart("image", new InputStreamBody(inputStream, "avatarImage.png"));
    }
    catch (UnsupportedEncodingException exception)
    {
      throw new CallException("Cannot properly encode one of the multipart parameter", exception);
    }
    final HashMap<String, String> inputParameters = new HashMap<String, String>();
    inputParameters.put("accountId", accountId);
    inputParameters.put("frontId", frontId);
    final String uri = computeUri(Constants.KAPPS_WEBSERVICES_BASE_URL, "image", inputParameters);
    try
    {
      // Only JSONException is caught below. A CallException from getInputStream, or from the
      // status check, reaches the caller directly, and the status check keeps its mapped error
      // code.
      final JSONObject imageStatus = new JSONObject(getJson(getInputStream(uri, CallType.Post, entity)));
      if (isStatusCodeOk(imageStatus) == false)
      {
        throw generateException(imageStatus);
      }
      return getContent(imageStatus).getString("imageId");
    }
    catch (JSONException exception)
    {
      throw new CallException("Cannot properly parse the server response", exception);
    }
  }

  /**
   * Asks the server to follow the account with the given nickname. A refusal becomes a
   * CallException built from the code and result text only, so it carries no mapped error code.
   */
  public void followAccount(String accountId, String frontId, String nickName)
      throws CallException
  {
    if (log.isInfoEnabled())
    {
      log.info("Asking to follow the account with the nickname '" + nickName + "'");
    }
    try
    {
      final String uri = computeUri(Constants.KAPPS_WEBSERVICES_BASE_URL, "account/follow",
          new AccountParameters(accountId, frontId).buildUriParameters());
      final JSONObject data = new JSONObject();
      data.put("nickName", nickName);
      final List<NameValuePair> properties = new ArrayList<NameValuePair>();
      properties.add(new BasicNameValuePair("data", data.toString()));
      final JSONObject jsonFollowAccountResult = new JSONObject(performHttpPostJson(uri, new UrlEncodedFormEntity(properties, getUrlEncoding())));
      if (isStatusCodeOk(jsonFollowAccountResult) == false)
      {
        throw new CallException(getStatusErrorMessage(jsonFollowAccountResult));
      }
      if (log.isInfoEnabled())
      {
        log.info("Successfully followed the account with nickname '" + nickName + "'");
      }
    }
    catch (Exception exception)
    {
      throw generateException(exception);
    }
  }

  /**
   * Stops following a contact by sending DELETE to contacts/<encoded id>/follow. Encoding and JSON
   * errors are both caught by the general handler.
   */
  public void stopFollowingContact(String accountId, String frontId, String contactId)
      throws CallException
  {
    if (log.isInfoEnabled())
    {
      log.info("Asking to unfollow the account with the id '" + contactId + "'");
    }
    try
    {
      final String uri = computeUri(Constants.KAPPS_WEBSERVICES_BASE_URL, "contacts/" + URLEncoder.encode(contactId, "UTF-8") + "/follow",
          new AccountParameters(accountId, frontId).buildUriParameters());
      final JSONObject jsonRemoveContactResult = new JSONObject(performHttpDeleteJson(uri));
      if (isStatusCodeOk(jsonRemoveContactResult) == false)
      {
        throw new CallException(getStatusErrorMessage(jsonRemoveContactResult));
      }
      if (log.isInfoEnabled())
      {
        log.info("Successfully unfollowed the account with id '" + contactId + "'");
      }
    }
    catch (Exception exception)
    {
      throw generateException(exception);
    }
  }

  /**
   * Removes the tie with a contact by sending DELETE to contacts/<encoded id>/tie. This is the
   * counterpart of tieToAccount.
   */
  public void untieContact(String accountId, String frontId, String contactId)
      throws CallException
  {
    if (log.isInfoEnabled())
    {
      log.info("Asking to untie from the account with the id '" + contactId + "'");
    }
    try
    {
      final String uri = computeUri(Constants.KAPPS_WEBSERVICES_BASE_URL, "contacts/" + URLEncoder.encode(contactId, "UTF-8") + "/tie",
          new AccountParameters(accountId, frontId).buildUriParameters());
      final JSONObject jsonRemoveContactResult = new JSONObject(performHttpDeleteJson(uri));
      if (isStatusCodeOk(jsonRemoveContactResult) == false)
      {
        throw new CallException(getStatusErrorMessage(jsonRemoveContactResult));
      }
      if (log.isInfoEnabled())
      {
        log.info("Successfully untied from the account with id '" + contactId + "'");
      }
    }
    catch (Exception exception)
    {
      throw generateException(exception);
    }
  }

  /**
   * Ties the account to another account chosen by nickname, refreshes the stored account stats
   * from the reply, and returns the tied account's id.
   */
  public String tieToAccount(String accountId, String frontId, String nickName)
      throws CallException
  {
    if (log.isInfoEnabled())
    {
      log.info("Tying to the account with the nick-name '" + nickName + "'");
    }
    final String uri = computeUri(Constants.KAPPS_WEBSERVICES_BASE_URL, "account/tie", new AccountParameters(accountId, frontId).buildUriParameters());
    try
    {
      final JSONObject data = new JSONObject();
      data.put("nickName", nickName);
      final List<NameValuePair> properties = new ArrayList<NameValuePair>();
      properties.add(new BasicNameValuePair("data", data.toString()));
      final JSONObject jsonTieResult = new JSONObject(performHttpPostJson(uri, new UrlEncodedFormEntity(properties, getUrlEncoding())));
      if (isStatusCodeOk(jsonTieResult) == false)
      {
        throw new CallException(getStatusErrorMessage(jsonTieResult));
      }
      if (log.isInfoEnabled())
      {
        log.info("Successfully tied to the account");
      }
      final JSONObject tiedAccount = getContent(jsonTieResult);
      // This stores the stats and calls onAccountStats before the id is read. A reply lacking
      // accountStats therefore ends in a CallException even though the code was "ok".
      extractAccountStats(tiedAccount);
      return tiedAccount.getString("tiedAccountId");
    }
    catch (Exception exception)
    {
      throw generateException(exception);
    }
  }

  /**
   * Reports the device's applications in one POST, then takes the refreshed stats and any messages
   * from the reply. The status map lets the caller replace the sharing and rating details of
   * chosen packages with a bare status.
   */
  public void declareAccountApplications(String accountId, String frontId, List<ApplicationRating> applicationRatings, boolean includeShared, boolean shared,
      Map<String, String> packageNameToStatus)
      throws CallException
  {
    if (log.isDebugEnabled())
    {
      log.debug("Declaring the (" + applicationRatings.size() + ") account applications");
    }
    final Map<String, String> inputParameters = new HashMap<String, String>();
    inputParameters.put("accountId", accountId);
    inputParameters.put("frontId", frontId);
    final String uri = computeUri(Constants.KAPPS_WEBSERVICES_BASE_URL, "applications", inputParameters);
    try
    {
      // One JSON object per rating, in list order. For example, a rated, commented app with no
      // entry in the map and includeShared true gives packageName, shared, ratingDate, rating and
      // comment.
      final JSONArray packageDescriptions = new JSONArray();
      for (ApplicationRating applicationRating : applicationRatings)
      {
        final JSONObject packageDescription = new JSONObject();
        packageDescription.put("packageName", applicationRating.packageName);
        final String packageStatus;
        if (packageNameToStatus == null)
        {
          packageStatus = null;
        }
        else
        {
          packageStatus = packageNameToStatus.get(applicationRating.packageName);
        }
        // When a status exists it is the only extra field. The shared flag and the rating data are
        // then left out even if includeShared is true or the app is rated.
        if (packageStatus != null)
        {
          packageDescription.put("status", packageStatus);
        }
        else
        {
          if (includeShared)
          {
            packageDescription.put("shared", shared);
          }
          if (applicationRating.isRated())
          {
            packageDescription.put("ratingDate", applicationRating.comment.timestamp);
            packageDescription.put("rating", applicationRating.comment.rating);
            if (applicationRating.hasComment())
            {
              packageDescription.put("comment", applicationRating.comment.text);
            }
          }
        }
        packageDescriptions.put(packageDescription);
      }
      final List<NameValuePair> properties = new ArrayList<NameValuePair>();
      properties.add(new BasicNameValuePair("data", packageDescriptions.toString()));
      final JSONObject jsonDeclareAccountApplicationsResult = new JSONObject(performHttpPostJson(uri, new UrlEncodedFormEntity(properties,
          getUrlEncoding())));
      if (isStatusCodeOk(jsonDeclareAccountApplicationsResult) == false)
      {
        // A JSONException is thrown here, not a CallException, so the catch wraps it and no mapped
        // error code is kept.
        throw new JSONException(getStatusErrorMessage(jsonDeclareAccountApplicationsResult));
      }
      final JSONObject content = getContent(jsonDeclareAccountApplicationsResult);
      // Stats are stored and reported before messages are dispatched. A reply missing accountStats
      // fails the call before any messages are delivered.
      extractAccountStats(content);
      extractMessages(content);
      if (log.isInfoEnabled())
      {
        log.info("Successfully declared the account applications");
      }
    }
    catch (Exception exception)
    {
      throw generateException(exception);
    }
  }

  private final Cacher<ApplicationResult, String, String, BusinessException, PersistenceException, MarketException> applicationResultsCacher = new Cacher<ApplicationResult, String, String, BusinessException, PersistenceException, MarketException>(
      new ObjectCached<ApplicationResult, String, MarketException>(Persistence.getInstance(2))
      {

        @Override
        public String computeUri(String inputParameters)
        {
          return "local://ar/" + inputParameters;
        }

        @Override
        public ApplicationResult onNullInputStream(String inputParameters, String uri)
            throws MarketException
        {
          return null;
        }

      });

  /**
   * Map view over the cacher: each package name addresses its own ApplicationResult entry.
   */
  private final BackedCachedMap<ApplicationResult, String, String, BusinessException, PersistenceException, MarketException> applicationResultsBacked = new BackedCachedMap<ApplicationResult, String, String, BusinessException, PersistenceException, MarketException>(
      applicationResultsCacher);

  /**
   * Returns the ApplicationResult last remembered for the package, or null when none is stored.
   */
  public ApplicationResult getApplicationResult(String packageName)
  {
    return applicationResultsBacked.safeGet(null, packageName);
  }

  /**
   * Stores the result under its own applicationPackageName, so a second result for the same
   * package replaces the first.
   */
  public void rememberMarketApplication(ApplicationResult applicationResult)
  {
    if (log.isDebugEnabled())
    {
      log.debug("The application with package name '" + applicationResult.applicationPackageName + "' has the id '" + applicationResult.applicationId + "'");
    }
    applicationResultsBacked.safeSet(applicationResult.applicationPackageName, applicationResult);
  }

  /**
   * Remembers each result in list order, one store call per item. A later duplicate package in the
   * list therefore wins.
   */
  public void rememberMarketApplications(List<ApplicationResult> applicationResults)
  {
    for (ApplicationResult applicationResult : applicationResults)
    {
      rememberMarketApplication(applicationResult);
    }
  }

  /**
   * Persistence-backed reader for the caller's own declared applications, which GETs the same
   * applications path that declareAccountApplications POSTs to.
   */
  private final BackedUriStreamedValue<List<AccountApplication>, AccountParameters, JSONException, PersistenceException> accountApplicationsStreamParser = new BackedUriStreamedValue<List<AccountApplication>, AccountParameters, JSONException, PersistenceException>(
      Persistence.getInstance(1), this)
  {

    @Override
    public UrlWithCallTypeAndBody computeUri(AccountParameters inputParameters)
    {
      return new UrlWithCallTypeAndBody(computeUri(Constants.KAPPS_WEBSERVICES_BASE_URL, "applications", inputParameters.buildUriParameters()));
    }

    @Override
    public List<AccountApplication> parse(AccountParameters inputParameters, InputStream inputStream)
        throws JSONException
    {
      final JSONObject statusContent = new JSONObject(getJson(inputStream));
      if (isStatusCodeOk(statusContent) == false)
      {
        throw new JSONException(getStatusErrorMessage(statusContent));
      }
      final JSONObject content = getContent(statusContent);

      final JSONArray items = content.getJSONArray("items");
      final List<AccountApplication> result = new ArrayList<AccountApplication>();
      for (int index = 0; index < items.length(); index++)
      {
        final JSONObject item = items.getJSONObject(index);
        final Date lastDate = new Date(item.getLong("lastDate"));
        // -1 marks an item without a rating. An absent shared flag reads as false.
        final long ratingDate = item.optLong("ratingDate", -1L);
        final boolean shared = item.optBoolean("shared", false);
        // For example, an item with ratingDate 1000 produces a rated entry with Date(1000), its
        // rating and an optional comment. An item without ratingDate produces a null date, rating
        // 0 and a null comment.
        if (ratingDate != -1L)
        {
          result.add(new AccountApplication(item.getString("packageName"), lastDate, shared, new Date(ratingDate), item.getInt("rating"), item.optString(
              "comment", null)));
        }
        else
        {
          result.add(new AccountApplication(item.getString("packageName"), lastDate, shared, null, 0, null));
        }
      }
      return result;
    }

  };

  /**
   * 172800000 ms is 48 hours, passed as the retention argument. readFromCache is forwarded
   * unchanged.
   */
  public List<AccountApplication> getAccountApplications(boolean readFromCache, String accountId, String frontId)
      throws CacheException
  {
    if (log.isInfoEnabled())
    {
      log.info("Asking for the applications related to the account " + (readFromCache ? "" : "not ") + "from cache");
    }
    return accountApplicationsStreamParser.backed.getRetentionValue(readFromCache, 172800000L, null, new AccountParameters(accountId,
        frontId));
  }

  /**
   * Persistence-backed reader for the caller's contacts. Each contact needs a relationship string
   * and a devices array, or the parse fails.
   */
  private final BackedUriStreamedValue<List<AccountContact>, AccountParameters, JSONException, PersistenceException> contactsStreamParser = new BackedUriStreamedValue<List<AccountContact>, AccountParameters, JSONException, PersistenceException>(
      Persistence.getInstance(1), this)
  {

    @Override
    public UrlWithCallTypeAndBody computeUri(AccountParameters inputParameters)
    {
      return new UrlWithCallTypeAndBody(computeUri(Constants.KAPPS_WEBSERVICES_BASE_URL, "contacts", inputParameters.buildUriParameters()));
    }

    @Override
    public List<AccountContact> parse(AccountParameters inputParameters, InputStream inputStream)
        throws JSONException
    {
      final JSONObject statusContent = new JSONObject(getJson(inputStream));
      if (isStatusCodeOk(statusContent) == false)
      {
        throw new JSONException(getStatusErrorMessage(statusContent));
      }
      final JSONObject content = getContent(statusContent);

      final JSONArray items = content.getJSONArray("items");
      final List<AccountContact> result = new ArrayList<AccountContact>();
      for (int index = 0; index < items.length(); index++)
      {
        final JSONObject item = items.getJSONObject(index);
        result.add(new AccountContact(item.getString("accountId"), item.getString("nickName"), Status.from(item.getString("status")),
            item.optString("description", null), item.optString("avatarImageId", null), item.getInt("applicationsCount"),
            item.getInt("sharedApplicationsCount"), item.getInt("level"), item.getInt("score"), extractDevices(item), Relationship.from(item
                .getString("relationship"))));
      }
      return result;
    }
  };

  /**
   * Same 48-hour retention as the account's own applications.
   */
  public List<AccountContact> getContacts(boolean readFromCache, String accountId, String frontId)
      throws CacheException
  {
    return contactsStreamParser.backed.getRetentionValue(readFromCache, 172800000L, null, new AccountParameters(accountId, frontId));
  }

  /**
   * Persistence-backed map of other accounts' applications. Each OtherAccountParameters value
   * addresses its own entry, and the other account's id goes into the path.
   */
  private final BackedUriStreamedMap<List<AccountApplication>, OtherAccountParameters, JSONException, PersistenceException> otherAccountApplicationsStreamParser = new BackedUriStreamedMap<List<AccountApplication>, OtherAccountParameters, JSONException, PersistenceException>(
      Persistence.getInstance(1), this)
  {

    @Override
    public UrlWithCallTypeAndBody computeUri(OtherAccountParameters inputParameters)
    {
      try
      {
        return new UrlWithCallTypeAndBody(computeUri(Constants.KAPPS_WEBSERVICES_BASE_URL,
            "account/" + URLEncoder.encode(inputParameters.otherAccountId, "UTF-8") + "/applications", inputParameters.buildUriParameters()));
      }
      catch (UnsupportedEncodingException exception)
      {
        if (log.isErrorEnabled())
        {
          log.error(
              "Cannot encode properly the URI for retrieving the applications related to the account with id '" + inputParameters.otherAccountId + "'",
              exception);
        }
        // A null URI is returned instead of an exception. UTF-8 is always available in Java, so
        // this path is not reached in practice.
        return null;
      }
    }

    @Override
    public List<AccountApplication> parse(OtherAccountParameters inputParameters, InputStream inputStream)
        throws JSONException
    {
      final JSONObject statusContent = new JSONObject(getJson(inputStream));
      if (isStatusCodeOk(statusContent) == false)
      {
        throw new JSONException(getStatusErrorMessage(statusContent));
      }
      final JSONObject content = getContent(statusContent);
      final JSONArray items = content.getJSONArray("items");
      final List<AccountApplication> result = new ArrayList<AccountApplication>();
      for (int index = 0; index < items.length(); index++)
      {
        final JSONObject item = items.getJSONObject(index);
        // Every item is built as shared and must have ratingDate and rating. Unlike the caller's
        // own list, an unrated item here fails the parse.
        result.add(new AccountApplication(item.getString("packageName"), new Date(item.getLong("lastDate")), true, new Date(item.getLong("ratingDate")),
            item.getInt("rating"), item.optString("comment", null)));
      }
      return result;
    }

  };

  /**
   * 345600000 ms is 96 hours, that is four days, passed as the retention argument.
   */
  public List<AccountApplication> getContactAccountApplications(boolean readFromCache, String accountId, String frontId, String otherAccountId)
      throws CacheException
  {
    if (log.isInfoEnabled())
    {
      log.info("Asking for the applications of the contact with id '" + otherAccountId + "'");
    }
    return otherAccountApplicationsStreamParser.backed.getRetentionValue(readFromCache, 345600000L, null, new OtherAccountParameters(
        accountId, frontId, otherAccountId));
  }

  /**
   * Persistence-backed map of the reviews written by another account, addressed the same way as
   * its applications.
   */
  private final BackedUriStreamedMap<List<ApplicationReview>, OtherAccountParameters, JSONException, PersistenceException> otherAccountApplicationReviewsStreamParser = new BackedUriStreamedMap<List<ApplicationReview>, OtherAccountParameters, JSONException, PersistenceException>(
      Persistence.getInstance(1), this)
  {

    @Override
    public UrlWithCallTypeAndBody computeUri(OtherAccountParameters inputParameters)
    {
      try
      {
        return new UrlWithCallTypeAndBody(computeUri(Constants.KAPPS_WEBSERVICES_BASE_URL,
            "account/" + URLEncoder.encode(inputParameters.otherAccountId, "UTF-8") + "/reviews", inputParameters.buildUriParameters()));
      }
      catch (UnsupportedEncodingException exception)
      {
        if (log.isErrorEnabled())
        {
          log.error("Cannot encode properly the URI for retrieving the application reviews related to the account with id '" + inputParameters.otherAccountId
              + "'", exception);
        }
        return null;
      }
    }

    @Override
    public List<ApplicationReview> parse(OtherAccountParameters inputParameters, InputStream inputStream)
        throws JSONException
    {
      final JSONObject statusContent = new JSONObject(getJson(inputStream));
      if (isStatusCodeOk(statusContent) == false)
      {
        throw new JSONException(getStatusErrorMessage(statusContent));
      }
      final JSONObject content = getContent(statusContent);
      final JSONArray items = content.getJSONArray("items");
      final List<ApplicationReview> result = new ArrayList<ApplicationReview>();
      for (int index = 0; index < items.length(); index++)
      {
        final JSONObject item = items.getJSONObject(index);
        result.add(new ApplicationReview(item.getString("packageName"), item.getString("accountId"),
        // we do not request the nick name
            null, item.getString("url"), new Date(item.getLong("creationDate")), new Date(item.getLong("lastDate")), Status.from(item.optString("status",
                null)), Relationship.from(item.optString("relationship", null))));
      }
      return result;
    }

  };

  /**
   * Four-day retention, like the other per-contact reads.
   */
  public List<ApplicationReview> getContactApplicationReviews(boolean readFromCache, String accountId, String frontId, String otherAccountId)
      throws CacheException
  {
    if (log.isInfoEnabled())
    {
      log.info("Asking for the application reviews belonging to the contact with id '" + otherAccountId + "'");
    }
    return otherAccountApplicationReviewsStreamParser.backed.getRetentionValue(readFromCache, 345600000L, null,
        new OtherAccountParameters(accountId, frontId, otherAccountId));
  }

  /**
   * Persistence-backed reader for the caller's own account, returned with its e-mail invitation
   * preference.
   */
  private final BackedUriStreamedValue<MyAccount, AccountParameters, JSONException, PersistenceException> accountStreamParser = new BackedUriStreamedValue<MyAccount, AccountParameters, JSONException, PersistenceException>(
      Persistence.getInstance(1), this)
  {

    @Override
    public UrlWithCallTypeAndBody computeUri(AccountParameters inputParameters)
    {
      return new UrlWithCallTypeAndBody(computeUri(Constants.KAPPS_WEBSERVICES_BASE_URL, "account", inputParameters.buildUriParameters()));
    }

    @Override
    public MyAccount parse(AccountParameters inputParameters, InputStream inputStream)
        throws JSONException
    {
      final JSONObject statusContent = new JSONObject(getJson(inputStream));
      if (isStatusCodeOk(statusContent) == false)
      {
        throw new JSONException(getStatusErrorMessage(statusContent));
      }
      final JSONObject account = getContent(statusContent);
      return new MyAccount(new Account(account.getString("accountId"), account.getString("nickName"), Status.from(account.getString("status")), account
          .optString("description", null), account.optString("avatarImageId", null), account.getInt("sharedApplicationsCount"), account.getInt("level"), account
          .getInt("score"), extractDevices(account), account.optString("email", null), account.getInt("applicationsCount")), account.optBoolean(
          "invitationViaEmail", true));
    }

  };

  /**
   * 48-hour retention, the same as the contacts and applications lists.
   */
  public MyAccount getAccount(boolean readFromCache, String accountId, String frontId)
      throws CacheException
  {
    return accountStreamParser.backed.getRetentionValue(readFromCache, 172800000L, null, new AccountParameters(accountId, frontId));
  }

  /**
   * Persistence-backed reader for the full timeline, whose content holds two lists, applications
   * and reviews, each under its own items array.
   */
  private final BackedUriStreamedValue<Timeline, AccountParameters, JSONException, PersistenceException> timelineStreamParser = new BackedUriStreamedValue<Timeline, AccountParameters, JSONException, PersistenceException>(
      Persistence.getInstance(1), this)
  {

    @Override
    public UrlWithCallTypeAndBody computeUri(AccountParameters inputParameters)
    {
      return new UrlWithCallTypeAndBody(computeUri(Constants.KAPPS_WEBSERVICES_BASE_URL, "account/fulltimeline", inputParameters.buildUriParameters()));
    }

    @Override
    public Timeline parse(AccountParameters inputParameters, InputStream inputStream)
        throws JSONException
    {
      final JSONObject statusContent = new JSONObject(getJson(inputStream));
      if (isStatusCodeOk(statusContent) == false)
      {
        throw new JSONException(getStatusErrorMessage(statusContent));
      }

      final List<TimelineApplication> timelineApplications = new ArrayList<TimelineApplication>();
      // Unlike the per-contact reviews, these items carry accountNickName, which is required.
      JSONArray items = getContent(statusContent).getJSONObject("applications").getJSONArray("items");
      for (int index = 0; index < items.length(); index++)
      {
        final JSONObject item = items.getJSONObject(index);
        timelineApplications.add(new TimelineApplication(item.getString("accountId"), item.getString("accountNickName"), Status.from(item.optString("status",
            null)), Relationship.from(item.optString("relationship", null)), item.getString("packageName"), new Date(item.getLong("lastDate")), true, new Date(item.getLong("ratingDate")),
            item.getInt("rating"), item.optString("comment", null)));
      }
      final List<ApplicationReview> applicationReviews = new ArrayList<ApplicationReview>();
      // The same items variable is reused for the second list. Both lists are read from the one
      // parsed envelope.
      items = getContent(statusContent).getJSONObject("reviews").getJSONArray("items");
      for (int index = 0; index < items.length(); index++)
      {
        final JSONObject item = items.getJSONObject(index);
        applicationReviews.add(new ApplicationReview(item.getString("packageName"), item.getString("accountId"),
            item.getString("accountNickName"), item.getString("url"), new Date(item.getLong("creationDate")), new Date(item.getLong("lastDate")), Status
                .from(item.optString("status", null)), Relationship.from(item.optString("relationship", null))));
      }
      return new Timeline(timelineApplications, applicationReviews);
    }

  };

  /**
   * 12-hour retention, shorter than the per-account lists.
   */
  public Timeline getAccountTimeline(boolean readFromCache, String accountId, String frontId)
      throws CacheException
  {
    if (log.isInfoEnabled())
    {
      log.info("Retrieving the timeline");
    }
    return timelineStreamParser.backed.getRetentionValue(readFromCache, 43200000L, null, new AccountParameters(accountId, frontId));
  }

  /**
   * Persistence-backed map of what contacts said about one application. packageName is inserted
   * into the path as is, with no URL encoding.
   */
  private final BackedUriStreamedMap<ApplicationRatingsAndReviews, ApplicationRatingParameters, JSONException, PersistenceException> applicationRatingsStreamParser = new BackedUriStreamedMap<ApplicationRatingsAndReviews, ApplicationRatingParameters, JSONException, PersistenceException>(
      Persistence.getInstance(1), this)
  {

    @Override
    public UrlWithCallTypeAndBody computeUri(ApplicationRatingParameters inputParameters)
    {
      return new UrlWithCallTypeAndBody(computeUri(Constants.KAPPS_WEBSERVICES_BASE_URL,
          "applications/" + inputParameters.packageName + "/ratingsandreviews", inputParameters.buildUriParameters()));
    }

    @Override
    public ApplicationRatingsAndReviews parse(ApplicationRatingParameters inputParameters, InputStream inputStream)
        throws JSONException
    {
      final JSONObject statusContent = new JSONObject(getJson(inputStream));
      if (isStatusCodeOk(statusContent) == false)
      {
        throw new JSONException(getStatusErrorMessage(statusContent));
      }

      final JSONObject content = getContent(statusContent);
      final List<ContactRating> contactRatings = new ArrayList<ContactRating>();
      // Ratings and reviews are two separate item arrays under content. Both must be present even
      // if empty.
      JSONArray items = content.getJSONObject("ratings").getJSONArray("items");
      for (int index = 0; index < items.length(); index++)
      {
        final JSONObject item = items.getJSONObject(index);
        contactRatings.add(new ContactRating(item.getString("accountId"), item.getString("nickName"), new Date(item.getLong("lastDate")), new Date(item.getLong("ratingDate")), item.getInt("rating"), item.optString(
            "comment", null)));
      }
      final List<ApplicationReview> applicationReviews = new ArrayList<ApplicationReview>();
      items = content.getJSONObject("reviews").getJSONArray("items");
      for (int index = 0; index < items.length(); index++)
      {
        final JSONObject item = items.getJSONObject(index);
        applicationReviews.add(new ApplicationReview(item.getString("packageName"), item.getString("accountId"), item.getString("nickName"), item.getString("url"), new Date(item.getLong("creationDate")), new Date(item.getLong("lastDate")), Status.from(item.optString("status",
            null)), Relationship.from(item.optString("relationship", null))));
      }
      return new ApplicationRatingsAndReviews(contactRatings, applicationReviews);
    }

  };

  /**
   * Four-day retention per application and account pair.
   */
  public ApplicationRatingsAndReviews getApplicationRatingsAndReviews(boolean readFromCache, String accountId, String frontId, String packageName)
      throws CacheException
  {
    return applicationRatingsStreamParser.backed.getRetentionValue(readFromCache, 345600000L, null, new ApplicationRatingParameters(
        accountId, frontId, packageName));
  }

  /**
   * Reader for accounts suggested for tying. It is a plain stream parser with no persistence
   * backing, so getSuggestedAccounts goes through getValue directly.
   */
  private final WSUriStreamParser<List<Account>, AccountParameters, JSONException> tieAccountsStreamParser = new WSUriStreamParser<List<Account>, KappsServices.AccountParameters, JSONException>(
      this)
  {

    @Override
    public UrlWithCallTypeAndBody computeUri(KappsServices.AccountParameters inputParameters)
    {
      return new UrlWithCallTypeAndBody(computeUri(Constants.KAPPS_WEBSERVICES_BASE_URL, "contacts/suggested", inputParameters.buildUriParameters()));
    }

    @Override
    public List<Account> parse(KappsServices.AccountParameters inputParameters, InputStream inputStream)
        throws JSONException
    {
      final JSONObject statusContent = new JSONObject(getJson(inputStream));
      if (isStatusCodeOk(statusContent) == false)
      {
        throw new JSONException(getStatusErrorMessage(statusContent));
      }
      final JSONArray items = getContent(statusContent).getJSONArray("items");
      final List<Account> result = new ArrayList<Account>();
      for (int index = 0; index < items.length(); index++)
      {
        final JSONObject account = items.getJSONObject(index);
        result.add(new Account(account.getString("accountId"), account.getString("nickName"), Status.from(account.getString("status")), account.optString(
            "description", null), account.optString("avatarImageId", null), account.getInt("sharedApplicationsCount"), account.getInt("level"), account
            .getInt("score"), extractDevices(account), account.getString("demail"), account.getInt("applicationsCount")));
      }
      return result;
    }

  };

  /**
   * Request failures arrive as CallException, not CacheException, because no backed value sits in
   * between.
   */
  public List<Account> getSuggestedAccounts(String accountId, String frontId)
      throws CallException
  {
    return tieAccountsStreamParser.getValue(new AccountParameters(accountId, frontId));
  }

  /**
   * Local-only store for a list of accounts to tie, with a fixed key and no network fetch. When
   * nothing has been saved, onNullInputStream supplies an empty list.
   */
  private final Cacher<ArrayList<SuggestedToTieAccount>, String, Void, BusinessException, PersistenceException, NoUriInputStreamerException> suggestedToTieAccountsCacher = new Cacher<ArrayList<SuggestedToTieAccount>, String, Void, BusinessException, PersistenceException, NoUriInputStreamerException>(
      new ObjectCached<ArrayList<SuggestedToTieAccount>, Void, NoUriInputStreamerException>(Persistence.getInstance(0))
      {

        @Override
        public String computeUri(Void inputParameters)
        {
          return "local://sactt";
        }

        @Override
        public ArrayList<SuggestedToTieAccount> onNullInputStream(Void inputParameters, String uri)
        {
          return new ArrayList<SuggestedToTieAccount>();
        }

      });

  private final BackedCachedValue<ArrayList<SuggestedToTieAccount>, String, Void, BusinessException, PersistenceException, NoUriInputStreamerException> suggestedToTieAccountsBacked = new BackedCachedValue<ArrayList<SuggestedToTieAccount>, String, Void, BusinessException, PersistenceException, NoUriInputStreamerException>(
      suggestedToTieAccountsCacher);

  /**
   * The list is copied into a new ArrayList, matching the stored type, so later changes to the
   * caller's list do not alter the saved copy.
   */
  public void saveSuggestedAccountsToTie(List<SuggestedToTieAccount> accounts)
  {
    suggestedToTieAccountsBacked.safeSet(null, new ArrayList<SuggestedToTieAccount>(accounts));
  }

  /**
   * Returns the saved list, or a new empty list when none has been stored.
   */
  public List<SuggestedToTieAccount> getSuggestedAccountsToTie()
  {
    return suggestedToTieAccountsBacked.safeGet(null);
  }

  /**
   * Persistence-backed reader for the latest connections of contacts. Each entry is a contact plus
   * the nicknames and dates of the accounts it recently connected with.
   */
  private final BackedUriStreamedValue<List<AccountConnections>, AccountParameters, JSONException, PersistenceException> latestAccountConnectionsStreamParser = new BackedUriStreamedValue<List<AccountConnections>, AccountParameters, JSONException, PersistenceException>(
      Persistence.getInstance(1), this)
  {

    @Override
    public UrlWithCallTypeAndBody computeUri(AccountParameters inputParameters)
    {
      return new UrlWithCallTypeAndBody(computeUri(Constants.KAPPS_WEBSERVICES_BASE_URL, "contacts/latest", inputParameters.buildUriParameters()));
    }

    @Override
    public List<AccountConnections> parse(AccountParameters inputParameters, InputStream inputStream)
        throws JSONException
    {
      final JSONObject statusContent = new JSONObject(getJson(inputStream));
      if (isStatusCodeOk(statusContent) == false)
      {
        throw new JSONException(getStatusErrorMessage(statusContent));
      }
      final JSONArray items = getContent(statusContent).getJSONArray("items");
      final List<AccountConnections> result = new ArrayList<AccountConnections>();
      for (int index = 0; index < items.length(); index++)
      {
        final JSONObject account = items.getJSONObject(index);
        final ArrayList<Connection> connections = new ArrayList<AccountConnections.Connection>();
        final JSONArray connectionsJSONArray = account.getJSONArray("connections");
        // Each connection needs accountNickName and a date in epoch milliseconds.
        for (int connectionIndex = 0; connectionIndex < connectionsJSONArray.length(); connectionIndex++)
        {
          connections.add(new Connection(connectionsJSONArray.getJSONObject(connectionIndex).getString("accountNickName"), new Date(connectionsJSONArray
              .getJSONObject(connectionIndex).getLong("date"))));
        }
        result.add(new AccountConnections(account.getString("accountId"), account.getString("nickName"), Status.from(account.getString("status")), account
            .optString("description", null), account.optString("avatarImageId", null), account.getInt("sharedApplicationsCount"), account
            .getInt("level"), account.getInt("score"), extractDevices(account), null, account.getInt("applicationsCount"), connections));
      }
      return result;
    }

  };

  /**
   * Four-day retention.
   */
  public List<AccountConnections> getLatestAccountConnections(boolean readFromCache, String accountId, String frontId)
      throws CacheException
  {
    return latestAccountConnectionsStreamParser.backed.getRetentionValue(readFromCache, 345600000L, null, new AccountParameters(
        accountId, frontId));
  }

  /**
   * Sends tie invitations to listed contacts by id and, optionally, to one more account by
   * nickname, in a single POST.
   */
  public void sendTieInvitations(String accountId, String frontId, List<? extends Contact> suggestedContacts, String contactNickName)
      throws CallException
  {
    final String uri = computeUri(Constants.KAPPS_WEBSERVICES_BASE_URL, "account/sendtieinvitations", new AccountParameters(accountId,
        frontId).buildUriParameters());
    try
    {
      final JSONArray data = new JSONArray();
      // For example, two contacts and a nickname produce three objects, ids first. With both
      // arguments null the array is empty and "[]" is still posted.
      if (suggestedContacts != null)
      {
        for (Contact contact : suggestedContacts)
        {
          data.put(new JSONObject().put("accountId", contact.accountId));
        }
      }
      if (contactNickName != null)
      {
        data.put(new JSONObject().put("accountNickName", contactNickName));
      }
      final List<NameValuePair> properties = new ArrayList<NameValuePair>();
      properties.add(new BasicNameValuePair("data", data.toString()));
      final JSONObject jsonSendTieInvitationsResult = new JSONObject(performHttpPostJson(uri, new UrlEncodedFormEntity(properties, getUrlEncoding())));
      if (isStatusCodeOk(jsonSendTieInvitationsResult) == false)
      {
        throw new CallException(getStatusErrorMessage(jsonSendTieInvitationsResult));
      }
      if (log.isInfoEnabled())
      {
        log.info("Successfully send tie invitations");
      }
    }
    catch (Exception exception)
    {
      throw generateException(exception);
    }
  }

  /**
   * Answers a tie invitation from another account. The accept flag is sent as is, so false sends a
   * refusal through the same call.
   */
  public void acceptTieInvitation(String accountId, String frontId, String otherAccountId, boolean accept)
      throws CallException
  {
    if (log.isInfoEnabled())
    {
      log.info("Sending a request to accept the tied invitation from the account with id '" + otherAccountId + "'");
    }
    final String uri = computeUri(Constants.KAPPS_WEBSERVICES_BASE_URL, "account/invite", new AccountParameters(accountId, frontId)
        .buildUriParameters());
    try
    {
      final JSONArray data = new JSONArray();
      // A one-element array holding the other account's id and the flag.
      data.put(new JSONObject().put("accountId", otherAccountId).put("accept", accept));
      final List<NameValuePair> properties = new ArrayList<NameValuePair>();
      properties.add(new BasicNameValuePair("data", data.toString()));
      final JSONObject jsonAcceptTieInvitationResult = new JSONObject(performHttpPutJson(uri, new UrlEncodedFormEntity(properties, getUrlEncoding())));
      if (isStatusCodeOk(jsonAcceptTieInvitationResult) == false)
      {
        throw new CallException(getStatusErrorMessage(jsonAcceptTieInvitationResult));
      }
      if (log.isInfoEnabled())
      {
        log.info("Successfully accepted the tie invitation from the account with id '" + otherAccountId + "'");
      }
    }
    catch (Exception exception)
    {
      throw generateException(exception);
    }
  }

  /**
   * Uncached reader for package names suggested for sharing. Only packageName is taken from each
   * item.
   */
  private final WSUriStreamParser<List<String>, ToShareAndTryParameters, JSONException> applicationsToShareStreamParser = new WSUriStreamParser<List<String>, ToShareAndTryParameters, JSONException>(
      this)
  {

    @Override
    public UrlWithCallTypeAndBody computeUri(ToShareAndTryParameters inputParameters)
    {
      return new UrlWithCallTypeAndBody(computeUri(Constants.KAPPS_WEBSERVICES_BASE_URL, "applications/toshare", inputParameters.buildUriParameters()));
    }

    @Override
    public List<String> parse(ToShareAndTryParameters inputParameters, InputStream inputStream)
        throws JSONException
    {
      final JSONObject toShareContent = new JSONObject(getJson(inputStream));
      if (isStatusCodeOk(toShareContent) == false)
      {
        throw new JSONException(getStatusErrorMessage(toShareContent));
      }
      final JSONArray items = getContent(toShareContent).getJSONArray("items");
      final List<String> result = new ArrayList<String>();
      for (int index = 0; index < items.length(); index++)
      {
        final JSONObject item = items.getJSONObject(index);
        result.add(item.getString("packageName"));
      }
      return result;
    }

  };

  /**
   * The request goes through getValue directly, and readFromCache does not change the call.
   */
  public List<String> getAccountApplicationsToShare(boolean readFromCache, String accountId, String frontId, int maximumApplications)
      throws CallException
  {
    return applicationsToShareStreamParser.getValue(new ToShareAndTryParameters(accountId, frontId, maximumApplications));
  }

  /**
   * Persistence-backed reader for the apps-of-the-X list. It sends the device's current UTC offset
   * and shifts the returned start and end times by that offset.
   */
  private final BackedUriStreamedValue<List<AppOfTheX>, AccountParameters, JSONException, PersistenceException> appsOfTheXStreamParser = new BackedUriStreamedValue<List<AppOfTheX>, AccountParameters, JSONException, PersistenceException>(
      Persistence.getInstance(1), this)
  {

    @Override
    public UrlWithCallTypeAndBody computeUri(AccountParameters inputParameters)
    {
      final TimeZone timeZone = TimeZone.getDefault();
      // Offset in whole hours at this moment, truncated toward zero by integer division: 3600000
      // raw + 3600000 DST in effect = 7200000 ms, giving 2; a 19800000 ms offset gives 5.
      final int lagInHours = timeZone.getOffset(System.currentTimeMillis()) / 3600 / 1000;
      // The fresh map from buildUriParameters lets lag be added without touching any other
      // request.
      final Map<String, String> inputParametersMap = inputParameters.buildUriParameters();
      inputParametersMap.put("lag", Integer.toString(lagInHours));
      return new UrlWithCallTypeAndBody(computeUri(Constants.KAPPS_WEBSERVICES_BASE_URL, "appsofthex", inputParametersMap));
    }

    @Override
    public List<AppOfTheX> parse(AccountParameters inputParameters, InputStream inputStream)
        throws JSONException
    {
      final JSONObject statusContent = new JSONObject(getJson(inputStream));

      if (isStatusCodeOk(statusContent) == false)
      {
        throw new JSONException(getStatusErrorMessage(statusContent));
      }
      final JSONArray items = getContent(statusContent).getJSONArray("items");
      final List<AppOfTheX> result = new ArrayList<AppOfTheX>();
      final TimeZone timeZone = TimeZone.getDefault();
      for (int index = 0; index < items.length(); index++)
      {
        final JSONObject item = items.getJSONObject(index);
        // start and end are shifted back by the zone's offset at that date, raw plus DST when in
        // effect, e.g. a value of 50000000 with a 7200000 ms offset becomes 42800000.
        result.add(new AppOfTheX(item.getString("id"), item.getString("packageName"), item.optString("introductionTitle", null), item.optString("introductionBody", null), item.getString("advertiser"), item
            .optString("promotionalPictureUri", null), item.optString("iconUri", null), new Date(item.getLong("start") - timeZone.getOffset(item.getLong("start"))), new Date(item.getLong("end") - timeZone.getOffset(item.getLong("end"))), item.optString("clickedTrackingUri", null)));

      }
      return result;
    }

  };

  /**
   * 86400000 ms is 24 hours, passed as the retention argument.
   */
  public List<AppOfTheX> getAppsOfTheX(boolean readFromCache, String accountId, String frontId)
      throws CacheException
  {
    return appsOfTheXStreamParser.backed.getRetentionValue(readFromCache, 86400000L, null, new AccountParameters(accountId, frontId));
  }

  /**
   * Persistence-backed map of applications to try, keyed by ToShareAndTryParameters, so the cap is
   * part of what identifies a request.
   */
  private final BackedUriStreamedMap<List<ApplicationRatingGroup>, ToShareAndTryParameters, JSONException, PersistenceException> applicationsToTryMap = new BackedUriStreamedMap<List<ApplicationRatingGroup>, ToShareAndTryParameters, JSONException, PersistenceException>(
      Persistence.getInstance(1), this)
  {

    @Override
    public UrlWithCallTypeAndBody computeUri(ToShareAndTryParameters inputParameters)
    {
      return new UrlWithCallTypeAndBody(computeUri(Constants.KAPPS_WEBSERVICES_BASE_URL, "applications/totry", inputParameters.buildUriParameters()));
    }

    @Override
    public List<ApplicationRatingGroup> parse(ToShareAndTryParameters inputParameters, InputStream inputStream)
        throws JSONException
    {
      final JSONObject toTryContent = new JSONObject(getJson(inputStream));

      if (isStatusCodeOk(toTryContent) == false)
      {
        throw new JSONException(getStatusErrorMessage(toTryContent));
      }
      final JSONArray items = getContent(toTryContent).getJSONArray("items");
      final List<ApplicationRatingGroup> result = new ArrayList<ApplicationRatingGroup>();
      for (int index = 0; index < items.length(); index++)
      {
        final JSONObject item = items.getJSONObject(index);
        // The server's rating is read as a double and narrowed to float. count is the number
        // behind that rating.
        result.add(new ApplicationRatingGroup(item.getString("packageName"), (float) item.getDouble("rating"), item.getInt("count")));
      }
      return result;
    }

  };

  /**
   * Four-day retention. Calls with different maximumApplications values use parameter objects that
   * are not equal.
   */
  public List<ApplicationRatingGroup> getAccountApplicationsToTry(boolean readFromCache, String accountId, String frontId, int maximumApplications)
      throws CacheException
  {
    return applicationsToTryMap.backed.getRetentionValue(readFromCache, 345600000L, null, new ToShareAndTryParameters(accountId,
        frontId, maximumApplications));
  }

  /**
   * Local-only holder for the latest account stats, filled only by extractAccountStats. It yields
   * null until stats have arrived once.
   */
  private final Cacher<AccountStats, String, Void, BusinessException, PersistenceException, Exception> accountStatsCacher = new Cacher<AccountStats, String, Void, BusinessException, PersistenceException, Exception>(
      new ObjectCached<AccountStats, Void, Exception>(Persistence.getInstance(1))
      {

        @Override
        public String computeUri(Void inputParameters)
        {
          return "local://as";
        }

        @Override
        public AccountStats onNullInputStream(Void inputParameters, String uri)
            throws Exception
        {
          return null;
        }

      });

  private final BackedCachedValue<AccountStats, String, Void, BusinessException, PersistenceException, Exception> accountStatsBacked = new BackedCachedValue<AccountStats, String, Void, BusinessException, PersistenceException, Exception>(
      accountStatsCacher);

  /**
   * Reads the accountStats object under the given content, stores it locally, and then notifies
   * the subclass. A missing object or missing count throws JSONException before anything is
   * stored.
   */
  private void extractAccountStats(JSONObject parentContent)
      throws JSONException
  {
    final JSONObject accountStatsContent = parentContent.getJSONObject("accountStats");
    // All four counts are required integers: applications, shared applications, level and score.
    final AccountStats accountStats = new AccountStats(accountStatsContent.getInt("applicationsCount"), accountStatsContent
        .getInt("sharedApplicationsCount"), accountStatsContent.getInt("level"), accountStatsContent.getInt("score"));
    if (log.isDebugEnabled())
    {
      log.debug("Received new account stats with a score of " + accountStats.score);
    }
    accountStatsBacked.safeSet(null, accountStats);
    onAccountStats(accountStats);
  }

  /**
   * Turns the optional messages array into Message objects and passes them to onMessages in one
   * batch. An absent key or an empty array raises no callback.
   */
  private void extractMessages(JSONObject parentContent)
      throws JSONException
  {
    if (parentContent.has("messages"))
    {
      final JSONArray jsonMessages = parentContent.getJSONArray("messages");
      if (log.isDebugEnabled())
      {
        log.debug("Received the following number of messages: " + jsonMessages.length());
      }
      if (jsonMessages.length() >= 1)
      {
        // All messages are parsed before the callback, so a malformed one throws JSONException and
        // none of the batch is delivered.
        final List<Message> messages = new ArrayList<Message>(jsonMessages.length());
        for (int index = 0; index < jsonMessages.length(); index++)
        {
          final JSONObject jsonMessage = jsonMessages.getJSONObject(index);
          messages.add(new Message(jsonMessage.getString("type"), jsonMessage.getString("ticker"), jsonMessage.getString("title"), jsonMessage
              .getString("text"), jsonMessage.optString("uri")));
        }
        try
        {
          // A failure inside the subclass handler is logged and swallowed, so it cannot fail the
          // request that carried the messages.
          onMessages(messages);
        }
        catch (Exception exception)
        {
          if (log.isWarnEnabled())
          {
            log.warn("A problem occurred while handling the messages", exception);
          }
        }
      }
    }
  }

  /**
   * Returns the stats most recently stored by extractAccountStats, or null if none have been
   * received yet.
   */
  public AccountStats getAccountStats()
  {
    return accountStatsBacked.safeGet(null);
  }

  /**
   * Records a click on an app of the X with a POST that has no body. The reply stream is not read,
   * and failures are only logged.
   */
  public void trackAppOfTheXClick(String accountId, String frontId, String appOfTheXId)
  {
    if (log.isInfoEnabled())
    {
      log.info("Tracking the click of app of the X with id ''" + appOfTheXId + "'");
    }
    try
    {
      @SuppressWarnings("unused")
      final InputStream inputStream = getInputStream(
          computeUri(Constants.KAPPS_WEBSERVICES_BASE_URL, "appsofthex/" + appOfTheXId + "/click", new AccountParameters(accountId, frontId).buildUriParameters()),
          CallType.Post, null);
    }
    catch (CallException exception)
    {
      if (log.isWarnEnabled())
      {
        log.warn("Could not track properly the app of the X with id '" + appOfTheXId + "' view", exception);
      }
    }
  }

  /**
   * Requests a tracking URI supplied by the server, such as clickedTrackingUri. A null URI does
   * nothing, and failures are only logged.
   */
  public void trackAppOfTheX(String trackingUri)
  {
    if (trackingUri != null)
    {
      if (log.isInfoEnabled())
      {
        log.info("Tracking the app of the X corresponding to the URI '" + trackingUri + "'");
      }
      try
      {
        @SuppressWarnings("unused")
        final InputStream inputStream = getInputStream(trackingUri);
      }
      catch (CallException exception)
      {
        if (log.isWarnEnabled())
        {
          log.warn("Could not track properly the app of the X corresponding to the URI '" + trackingUri + "'", exception);
        }
      }
    }
  }

  /**
   * Gives the opportunity to users of this class to be notified of the account stats.
   */
  protected abstract void onAccountStats(AccountStats accountStats);

  /**
   * Gives the opportunity to users of this class to be warned of the received messages.
   */
  protected abstract void onMessages(List<Message> messages);

  /**
   * The envelope is accepted only when code is exactly "ok". A missing code throws JSONException,
   * which each caller turns into a failure.
   */
  private boolean isStatusCodeOk(JSONObject statusContent)
      throws JSONException
  {
    final String statusCode = statusContent.getString("code");
    return statusCode.equals("ok");
  }

  /**
   * Builds a CallException from a failed envelope. Its message is "<code>: <result>", and its
   * error code is mapped from status.
   */
  private CallException generateException(JSONObject statusContent)
      throws JSONException
  {
    final CallException exception;
    // optString without a default gives "" for a missing status, not null. A reply without status
    // therefore takes the first branch and gets UNKNOWN_ERROR_CODE.
    final String status = statusContent.optString("status");
    if (status != null)
    {
      final int errorCode;
      if (status.equals("unregisteredNickName"))
      {
        errorCode = UNREGISTERED_NICKNAME_ERROR_CODE;
      }
      else if (status.equals("unregisteredFrontId"))
      {
        errorCode = UNREGISTERED_DEVICE_ERROR_CODE;
      }
      else if (status.equals("alreadyExistingNickName"))
      {
        errorCode = ALREADY_EXISTING_NICKNAME_ERROR_CODE;
      }
      else if (status.equals("invalidEmail"))
      {
        errorCode = INVALID_EMAIL_ERROR_CODE;
      }
      else if (status.equals("invalidNickName"))
      {
        errorCode = INVALID_NICKNAME_ERROR_CODE;
      }
      else
      {
        errorCode = UNKNOWN_ERROR_CODE;
      }
      // For example, code "error", status "invalidEmail" and result "bad" give the message "error:
      // bad" with code 4. A missing result throws JSONException instead.
      exception = new CallException(statusContent.getString("code") + ": " + statusContent.getString("result"), errorCode);
    }
    else
    {
      exception = new CallException(statusContent.getString("code") + ": " + statusContent.getString("result"));
    }
    return exception;
  }

  /**
   * Passes a CallException through untouched so that status-mapped error codes survive the catch
   * blocks. Any other exception is wrapped.
   */
  private CallException generateException(Exception exception)
  {
    return exception instanceof CallException ? (CallException) exception : new CallException(exception);
  }

  /**
   * Same "<code>: <result>" text as generateException, but without an error code. Both keys are
   * required.
   */
  private String getStatusErrorMessage(JSONObject statusContent)
      throws JSONException
  {
    return statusContent.getString("code") + ": " + statusContent.getString("result");
  }

  /**
   * Every successful payload sits under the envelope's content object. The key is required.
   */
  private JSONObject getContent(JSONObject statusContent)
      throws JSONException
  {
    return statusContent.getJSONObject("content");
  }

  /**
   * Maps each device's name to its androidVersion string. The devices array is required but may be
   * empty, giving an empty map.
   */
  private Map<String, String> extractDevices(JSONObject account)
      throws JSONException
  {
    final JSONArray devices = account.getJSONArray("devices");
    final Map<String, String> result = new HashMap<String, String>();
    for (int index = 0; index < devices.length(); index++)
    {
      // Devices that share a name collapse into one entry, and the later one in the array wins;
      // for example, two "Phone" entries with versions 7 and 8 keep only "8".
      result.put(devices.getJSONObject(index).getString("name"), devices.getJSONObject(index).getString("androidVersion"));
    }
    return result;
  }

}
