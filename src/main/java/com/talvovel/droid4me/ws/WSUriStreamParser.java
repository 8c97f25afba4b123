/*
 * Turns a parameter into a business object in three steps: the subclass computes what to call, the
 * shared WebServiceCaller runs the call and returns the body, and the subclass parses it. getValue
 * chains these and reports every failure as a CallException.
 */
package com.talvovel.droid4me.ws;

import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * Gets a business object by calling the URI computed from its parameter and parsing the answer.
 */
public abstract class WSUriStreamParser<BusinessObjectType, ParameterType, ParseExceptionType extends Exception>
{

  /**
   * What to call: the URL, the method and the request body.
   */
  public static class UrlWithCallTypeAndBody
  {

    public final String url;

    public final WebServiceCaller.CallType callType;

    public final HttpEntity body;

    /**
     * A GET without body.
     */
    public UrlWithCallTypeAndBody(String url)
    {
      this(url, WebServiceCaller.CallType.Get, null);
    }

    public UrlWithCallTypeAndBody(String url, WebServiceCaller.CallType callType, HttpEntity body)
    {
      this.url = url;
      this.callType = callType;
      this.body = body;
    }

  }

  private final WebServiceCaller webServiceCaller;

  public WSUriStreamParser(WebServiceCaller webServiceCaller)
  {
    this.webServiceCaller = webServiceCaller;
  }

  /**
   * @return what to call for the parameter, or {@code null} if it cannot be computed
   */
  public abstract UrlWithCallTypeAndBody computeUri(ParameterType parameter);

  public abstract BusinessObjectType parse(ParameterType parameter, InputStream inputStream)
      throws ParseExceptionType;

  /**
   * Builds a URI with the caller's URL encoding, for use in subclasses' computeUri.
   */
  protected final String computeUri(String methodUriPrefix, String methodUriSuffix, Map<String, String> uriParameters)
  {
    return webServiceCaller.computeUri(methodUriPrefix, methodUriSuffix, uriParameters);
  }

  /**
   * Calls the URI of the parameter and parses the answer; a parsing failure is raised as a {@link WebServiceCaller.CallException}.
   */
  public BusinessObjectType getValue(ParameterType parameter)
      throws WebServiceCaller.CallException
  {
    final UrlWithCallTypeAndBody uri = computeUri(parameter);
    if (uri == null)
    {
      // Raised before any network use, so a null from computeUri never reaches the caller.
      throw new WebServiceCaller.CallException("No URI for the parameter '" + parameter + "'");
    }
    // Call failures propagate as thrown, outside the try below, so they are not rewrapped as parse
    // failures.
    final InputStream inputStream = webServiceCaller.getInputStream(uri.url, uri.callType, uri.body);
    try
    {
      return parse(parameter, inputStream);
    }
    catch (Exception exception)
    {
      // Any exception from parse, unchecked ones included, is wrapped with the URL so the message
      // says which call gave the bad answer.
      throw new WebServiceCaller.CallException("Cannot parse the answer of the URI '" + uri.url + "'", exception);
    }
  }

}
