/*
 * Calls the Facebook Graph API in two ways: it reads the profile behind an access token through a
 * JSON stream parser, and it posts a link with optional text to a user's feed. The base URL
 * defaults to graph.facebook.com and can be overridden with the facebook.graphUrl system property,
 * which is read once when the class loads. A lazily created singleton serves all callers, and
 * failed requests are logged with the token masked before the parent decides the outcome.
 */
package ws;

import com.talvovel.droid4me.ws.WSUriStreamParser;
import com.talvovel.droid4me.ws.WebServiceCaller;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookOAuthServices
        extends WebServiceCaller
{

    private final static String FACEBOOK_GRAPH_URL = System.getProperty("facebook.graphUrl", "https://graph.facebook.com");

    private static volatile FacebookOAuthServices instance;

    public static FacebookOAuthServices getInstance()
    {
      if (FacebookOAuthServices.instance == null)
      {
        synchronized (FacebookOAuthServices.class)
        {
          if (FacebookOAuthServices.instance == null)
          {
            FacebookOAuthServices.instance = new FacebookOAuthServices();
          }
        }
      }
      return FacebookOAuthServices.instance;
    }

    private final WSUriStreamParser<JSONObject, String, JSONException> facebookStreamParser = new WSUriStreamParser<JSONObject, String, JSONException>(this)
    {

      @Override
      public UrlWithCallTypeAndBody computeUri(String accessToken)
      {
        // The token is URL-decoded before it goes into the parameters, so %7C in a stored token
        // becomes |; the one-argument decode uses the platform default charset.
        final Map<String, String> uriParameters = new HashMap<String, String>();
        uriParameters.put("access_token", URLDecoder.decode(accessToken));
        return new UrlWithCallTypeAndBody(computeUri(FACEBOOK_GRAPH_URL,
                "me", uriParameters));
      }

      @Override
      public JSONObject parse(String uri, InputStream contentStream)
              throws JSONException
      {
        // The body is read fully into a string so it can be logged before parsing; a body that is
        // not a JSON object makes the constructor throw JSONException.
        final String content = WebServiceCaller.getJson(contentStream);
        if (FacebookOAuthServices.log.isDebugEnabled())
        {
          FacebookOAuthServices.log.debug("The Facebook server returned '" + content + "'");
        }
        return new JSONObject(content);
      }

    };

    @Override
    protected String getUrlEncoding()
    {
      return "UTF-8";
    }

    @Override
    protected boolean onStatusCodeNotOk(String uri, CallType callType,
                                        HttpEntity entity, HttpResponse response, int statusCode, int retryCount)
            throws CallException
    {
      if (log.isWarnEnabled())
      {
        // Any exception while reading the body or building the message is swallowed, so logging
        // can never change the outcome. The pattern stops at the next &, so access_token=abc&x=1
        // is logged as access_token=***&x=1.
        try
        {
          // The access token is masked, so that it does not end up in the logs
          log.warn("The Facebook request to URI '" + uri.replaceAll("access_token=[^&]*", "access_token=***")
                  + "' has failed with response '"
                  + getString(response.getEntity().getContent()) + "'");
        }
        catch (Exception exception)
        {
          // Nothing to do
        }
      }
      // The parent, which also receives the retry count, decides what happens next; this override
      // only adds logging.
      return super.onStatusCodeNotOk(uri, callType, entity, response, statusCode, retryCount);
    }

    public JSONObject getUserProfileToken(String accessToken)
            throws CallException
    {
      return facebookStreamParser.getValue(accessToken);
    }

    public void postOnWall(String facebookUserId, String accessToken,
                           String message, String link, String picture, String linkName, String linkCaption, String linkDescription)
            throws CallException
    {
      if (log.isInfoEnabled())
      {
        log.info("Posting to the wall of the Facebook user with id '"
                + facebookUserId + "' the message '" + message + "'");
      }
      // Unlike the profile call, the token here is used as given, without URL decoding, and it
      // goes in the URI query while the post content goes in the form body.
      final Map<String, String> uriParameters = new HashMap<String, String>();
      uriParameters.put("access_token", accessToken);
      final List<NameValuePair> postParams = new ArrayList<NameValuePair>();
      postParams.add(new BasicNameValuePair("link", link));
      // The link is always sent; the other fields are added only when non-null, so Facebook
      // receives just the ones supplied.
      if (message != null)
      {
        postParams.add(new BasicNameValuePair("message", message));
      }
      if (picture != null)
      {
        postParams.add(new BasicNameValuePair("picture", picture));
      }
      if (linkName != null)
      {
        postParams.add(new BasicNameValuePair("name", linkName));
      }
      if (linkCaption != null)
      {
        postParams.add(new BasicNameValuePair("caption", linkCaption));
      }
      if (linkDescription != null)
      {
        postParams.add(new BasicNameValuePair("description",
                linkDescription));
      }
      try
      {
        // The answer is read as a string only for logging; a successful call returns nothing to
        // the caller.
        final String wallPostAnswer = getString(getInputStream(computeUri(
                FACEBOOK_GRAPH_URL, facebookUserId + "/feed", uriParameters), CallType.Post,
                new UrlEncodedFormEntity(postParams, "UTF-8")));
        if (log.isInfoEnabled())
        {
          log.info("The result of the posting to the wall of the Facebook user with id '"
                  + facebookUserId
                  + "' the message '"
                  + message
                  + "' is '" + wallPostAnswer + "'");
        }
      }
      catch (UnsupportedEncodingException exception)
      {
        // UnsupportedEncodingException is a subclass of IOException, so its catch must come first;
        // it covers building the UTF-8 form entity, while the next catch covers IOException from
        // the call or from reading its answer.
        throw new CallException(
                "Cannot properly encode the Facebook wall post request", exception);
      }
      catch (IOException exception)
      {
        throw new CallException(
                "Cannot properly decode the Facebook wall post answer", exception);
      }
    }

}
