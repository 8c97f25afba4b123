package ws;

import com.talvovel.droid4me.ws.WebServiceCaller;
import com.twitterapime.rest.Credential;
import com.twitterapime.rest.TweetER;
import com.twitterapime.rest.UserAccountManager;
import com.twitterapime.search.Tweet;
import com.twitterapime.xauth.Token;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Allows to post messages to Twitter and to shorten URLs.
 */
public final class TwitterServices
    extends WebServiceCaller
{

  public interface OnComputeTwitterMessage
  {
    /**
     * Should return the Twitter message to be posted.
     *
     * @return the (non {@code null}) Twitter message to be posted
     */
    String onCompute();

  }

  public final static class TwitterPostException
      extends Exception
  {

    private static final long serialVersionUID = 5243212530409535848L;

    private TwitterPostException(Throwable cause)
    {
      super(cause);
    }

  }

  public final static class TwitterCredentialsException
      extends Exception
  {

    private static final long serialVersionUID = -6608032971429229824L;

    private TwitterCredentialsException(Throwable cause)
    {
      super(cause);
    }

  }

  public final static class ShortenUrlException
      extends Exception
  {

    private static final long serialVersionUID = 1501988816619914649L;

    private ShortenUrlException(Throwable cause)
    {
      super(cause);
    }

  }

  private static volatile TwitterServices instance;

  /**
   * Double-checked locking: the field is volatile, so other threads see a fully constructed
   * instance.
   */
  public static TwitterServices getInstance()
  {
    if (TwitterServices.instance == null)
    {
      synchronized (TwitterServices.class)
      {
        if (TwitterServices.instance == null)
        {
          TwitterServices.instance = new TwitterServices();
        }
      }
    }
    return TwitterServices.instance;
  }

  @Override
  protected String getUrlEncoding()
  {
    return "UTF-8";
  }

  @Override
  protected void onBeforeHttpRequestExecution(DefaultHttpClient httpClient, HttpRequestBase httpUriRequest)
      throws CallException
  {
    super.onBeforeHttpRequestExecution(httpClient, httpUriRequest);
    // Every request from this caller is sent as JSON, which the shortening POST relies on.
    httpUriRequest.setHeader("Content-Type", "application/json");
  }

  /**
   * Shorten a given URL with Google.
   *
   * @param url
   *          the URL to be shorten
   * @return a non {@code null} shorten URL
   * @throws ShortenUrlException
   *           if the URL could not be shortened
   */
  public String shortenUrl(String url)
      throws ShortenUrlException
  {
    if (log.isInfoEnabled())
    {
      log.info("Shortening the URL '" + url + "'");
    }
    try
    {
      // Any failure, including a response without an "id" field, is wrapped into a
      // ShortenUrlException.
      final JSONObject jsonResponse = new JSONObject(performHttpPostJson(computeUri(System.getProperty("urlShortener.url", "https://www.googleapis.com/urlshortener/v1/url"), null, null),
          new StringEntity(new JSONObject().put("longUrl", url).toString(), "UTF-8")));
      final String shortUrl = jsonResponse.getString("id");
      if (log.isInfoEnabled())
      {
        log.info("The shorten URL is '" + shortUrl + "' relative to the original URL '" + url + "'");
      }
      return shortUrl;
    }
    catch (Exception exception)
    {
      throw new ShortenUrlException(exception);
    }
  }

  /**
   * Allows to post a Twitter message.
   *
   * @param twitterConsumerKey
   *          the Twitter consumer key of the application
   * @param twitterConsumerSecret
   *          the Twitter consumer secret of the application
   * @param twitterAccessKey
   *          the Twitter user access key of the account for which the post must be published
   * @param twitterAccessSecret
   *          the Twitter user access secret of the account for which the post must be published
   * @param onComputeTwitterMessage
   *          will be used in order to compute the real message to be posted, in case the authentication is satisfying
   * @throws TwitterPostException
   *           if the message could not be posted
   * @throws TwitterCredentialsException
   *           if the credentials could not be verified
   */
  public void postTweet(String twitterConsumerKey, String twitterConsumerSecret, String twitterAccessKey, String twitterAccessSecret,
      OnComputeTwitterMessage onComputeTwitterMessage)
      throws TwitterCredentialsException, TwitterPostException
  {
    final Token token = new Token(twitterAccessKey, twitterAccessSecret);
    final Credential credential = new Credential("user_name", twitterConsumerKey, twitterConsumerSecret, token);
    final UserAccountManager userAccountManager = UserAccountManager.getInstance(credential);
    final boolean hasValidCredentials;
    try
    {
      // Any exception raised during verification becomes a TwitterCredentialsException.
      hasValidCredentials = userAccountManager.verifyCredential();
    }
    catch (Exception exception)
    {
      throw new TwitterCredentialsException(exception);
    }
    // When the credentials are rejected without an exception, the method returns without posting
    // and without throwing.
    if (hasValidCredentials == true)
    {
      final TweetER tweetER = TweetER.getInstance(userAccountManager);
      final Tweet tweet;
      try
      {
        // The message is only computed after the credentials have been checked. Any exception from
        // onCompute or from posting surfaces as TwitterPostException.
        tweet = new Tweet(onComputeTwitterMessage.onCompute());
        tweetER.post(tweet);
      }
      catch (Exception exception)
      {
        throw new TwitterPostException(exception);
      }
    }
  }

}
