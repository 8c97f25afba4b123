/*
 * Runs HTTP calls and hands back each response body read fully into memory, with static helpers
 * for building URIs and reading streams. getInputStream builds a fresh request and client per
 * attempt, lets subclasses adjust the request, decide on retries after a non-2xx status and
 * transform the body through protected hooks, and turns every failure into a CallException. A
 * connected flag, settable from any thread, makes calls fail at once without network use.
 */
package com.talvovel.droid4me.ws;

import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;

/**
 * Calls web services through Apache HttpClient; the subclasses tune the requests and responses through the hooks.
 */
public abstract class WebServiceCaller
{

  /**
   * Raised when a call fails.
   */
  public static class CallException
      extends Exception
  {

    private static final long serialVersionUID = -4185479815536399613L;

    /**
     * Set only by the constructor that takes it, so 0 for every other failure, such as an I/O
     * error.
     */
    private int statusCode;

    public CallException(String message)
    {
      super(message);
    }

    public CallException(Throwable cause)
    {
      super(cause);
    }

    public CallException(String message, Throwable cause)
    {
      super(message, cause);
    }

    public CallException(String message, int statusCode)
    {
      super(message);
      this.statusCode = statusCode;
    }

    /**
     * @return the status code given to the exception, 0 when none
     */
    public int getStatusCode()
    {
      return statusCode;
    }

    /**
     * @return whether the call failed because the network could not be reached
     */
    public boolean isConnectivityProblem()
    {
      // Walks the whole cause chain: the ConnectException raised while not connected counts, being
      // a SocketException, and socket timeouts count as InterruptedIOException; a status-code
      // failure has no cause and gives false.
      for (Throwable cause = getCause(); cause != null; cause = cause.getCause())
      {
        if (cause instanceof UnknownHostException || cause instanceof SocketException || cause instanceof InterruptedIOException)
        {
          return true;
        }
      }
      return false;
    }

  }

  public static enum CallType
  {
    Get, Post, Put, Delete
  }

  protected static final Logger log = LoggerFactory.getInstance(WebServiceCaller.class);

  /**
   * Starts true; volatile because setConnected may run on another thread than the calls, which
   * read it once at their start.
   */
  private volatile boolean connected = true;

  /**
   * @return {@code methodUriPrefix}, then {@code "/" + methodUriSuffix} if not {@code null}, then the URL-encoded parameters
   *         with a non-{@code null} value as the query
   */
  public static String encodeUri(String methodUriPrefix, String methodUriSuffix, Map<String, String> uriParameters, String urlEncoding)
  {
    final StringBuilder buffer = new StringBuilder(methodUriPrefix);
    if (methodUriSuffix != null)
    {
      buffer.append('/').append(methodUriSuffix);
    }
    if (uriParameters != null)
    {
      char separator = '?';
      for (Map.Entry<String, String> entry : uriParameters.entrySet())
      {
        if (entry.getValue() != null)
        {
          buffer.append(separator).append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), Charset.forName(urlEncoding)));
          // The separator switches only after an entry is written, so a skipped null value never
          // leaves a stray '&' or a '?' with no parameter.
          separator = '&';
        }
      }
    }
    return buffer.toString();
  }

  /**
   * Reads the whole stream, and closes it.
   */
  public static byte[] getBytes(InputStream inputStream)
      throws IOException
  {
    try
    {
      final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      // Reads in 8192-byte chunks until read returns -1; the finally closes the stream even when
      // reading fails.
      final byte[] buffer = new byte[8192];
      int count;
      while ((count = inputStream.read(buffer)) != -1)
      {
        outputStream.write(buffer, 0, count);
      }
      return outputStream.toByteArray();
    }
    finally
    {
      inputStream.close();
    }
  }

  /**
   * Reads the whole stream as UTF-8.
   */
  public static String getString(InputStream inputStream)
      throws IOException
  {
    // Always decoded as UTF-8, whatever charset the response declares.
    return new String(getBytes(inputStream), "UTF-8");
  }

  /**
   * @return the JSON text of the stream
   */
  public static String getJson(InputStream inputStream)
      throws JSONException
  {
    try
    {
      return getString(inputStream);
    }
    catch (IOException exception)
    {
      // Reading failures are reported as JSONException so parsing callers handle a single
      // exception type; the text is not parsed here.
      throw new JSONException("Cannot read the JSON stream", exception);
    }
  }

  /**
   * @return the encoding of the URI parameters
   */
  protected abstract String getUrlEncoding();

  protected String computeUri(String methodUriPrefix, String methodUriSuffix, Map<String, String> uriParameters)
  {
    return encodeUri(methodUriPrefix, methodUriSuffix, uriParameters, getUrlEncoding());
  }

  /**
   * While not connected, the calls fail at once.
   */
  public void setConnected(boolean connected)
  {
    this.connected = connected;
  }

  /**
   * Invoked just before each HTTP request is executed.
   */
  protected void onBeforeHttpRequestExecution(DefaultHttpClient httpClient, HttpRequestBase request)
      throws CallException
  {
  }

  /**
   * Invoked when the status code of a response is not 2xx.
   *
   * @return {@code true} to send the request again; when {@code false}, the call fails with the status code
   */
  protected boolean onStatusCodeNotOk(String uri, CallType callType, HttpEntity body, HttpResponse response, int statusCode,
      int attemptsCount)
      throws CallException
  {
    // The default gives up at the first failing status; an override that returns true must bound
    // retries itself using attemptsCount, since the loop has no limit.
    return false;
  }

  /**
   * @return the body of a successful response
   */
  protected InputStream getContent(String uri, CallType callType, HttpResponse response)
      throws IOException
  {
    // Override to change the body before it is copied into memory.
    return response.getEntity().getContent();
  }

  public InputStream getInputStream(String uri)
      throws CallException
  {
    return getInputStream(uri, CallType.Get, null);
  }

  /**
   * Executes the request and returns the body of the response, read in memory.
   */
  public InputStream getInputStream(String uri, CallType callType, HttpEntity body)
      throws CallException
  {
    if (connected == false)
    {
      // Checked once per call, before any attempt; the ConnectException cause makes
      // isConnectivityProblem answer true.
      throw new CallException("No connectivity for calling the URI '" + uri + "'", new ConnectException("Not connected"));
    }
    if (log.isDebugEnabled())
    {
      log.debug("Calling the URI '" + uri + "' with the method " + callType);
    }
    // Each pass is one attempt, counted from 1; the loop ends only by returning a 2xx body or by
    // throwing.
    for (int attemptsCount = 1;; attemptsCount++)
    {
      // Any other call type, null included, gives a GET.
      final HttpRequestBase request = callType == CallType.Post ? new HttpPost(uri) : callType == CallType.Put ? new HttpPut(uri)
          : callType == CallType.Delete ? new HttpDelete(uri) : new HttpGet(uri);
      // Only POST and PUT carry a body, so it is dropped for GET and DELETE; the same entity is
      // set again on every attempt.
      if (request instanceof HttpEntityEnclosingRequestBase)
      {
        ((HttpEntityEnclosingRequestBase) request).setEntity(body);
      }
      final DefaultHttpClient httpClient = new DefaultHttpClient();
      try
      {
        // The hook may add to the request or throw CallException to stop the call; the finally
        // below still shuts the client down.
        onBeforeHttpRequestExecution(httpClient, request);
        final HttpResponse response = httpClient.execute(request);
        final int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode >= 200 && statusCode < 300)
        {
          // The body is copied into memory before returning because the finally block shuts the
          // connection manager down, which closes its connections.
          return new ByteArrayInputStream(getBytes(getContent(uri, callType, response)));
        }
        // Example: a 503 on attempt 1 with the hook answering true loops to attempt 2, and a 200
        // there returns its body.
        if (onStatusCodeNotOk(uri, callType, body, response, statusCode, attemptsCount) == false)
        {
          throw new CallException("The call to the URI '" + uri + "' failed with the status code " + statusCode, statusCode);
        }
      }
      catch (IOException exception)
      {
        // Only IOExceptions are wrapped; a CallException from the hooks passes through as thrown.
        throw new CallException("The call to the URI '" + uri + "' failed", exception);
      }
      finally
      {
        httpClient.getConnectionManager().shutdown();
      }
    }
  }

  public String performHttpPostJson(String uri, HttpEntity body)
      throws CallException
  {
    return performHttpJson(uri, CallType.Post, body);
  }

  public String performHttpPutJson(String uri, HttpEntity body)
      throws CallException
  {
    return performHttpJson(uri, CallType.Put, body);
  }

  public String performHttpDeleteJson(String uri)
      throws CallException
  {
    return performHttpJson(uri, CallType.Delete, null);
  }

  private String performHttpJson(String uri, CallType callType, HttpEntity body)
      throws CallException
  {
    try
    {
      return getString(getInputStream(uri, callType, body));
    }
    catch (IOException exception)
    {
      throw new CallException(exception);
    }
  }

}
