/*
 * Couples a WSUriStreamParser with a Values cache whose Cacher is a private StreamedCacher holding
 * that same parser, so subclasses only write computeUri and parse. The cacher hands the parser's
 * URL and parse method to Cacher, and its fetch calls the service through the shared
 * WebServiceCaller, parses, and writes the raw bytes to the Persistence under the same URL,
 * stamped with the fetch time.
 */
package com.talvovel.droid4me.wscache;

import com.talvovel.droid4me.bo.Business;
import com.talvovel.droid4me.cache.Cacher;
import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.ws.WSUriStreamParser;
import com.talvovel.droid4me.ws.WebServiceCaller;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Date;

/**
 * Web-service parsers whose answers are cached: the raw answer is persisted under its URL, and parsed again when read back.
 */
public final class BackedWSUriStreamParser
{

  /**
   * The parser's answers, in a {@link Values.BackedCachedValue}.
   */
  public static abstract class BackedUriStreamedValue<BusinessObjectType, ParameterType, ParseExceptionType extends Exception, PersistenceExceptionType extends Exception>
      extends WSUriStreamParser<BusinessObjectType, ParameterType, ParseExceptionType>
  {

    /**
     * Public so callers reach the cache directly; it holds this parser through its cacher.
     */
    public final Values.BackedCachedValue<BusinessObjectType, String, ParameterType, ParseExceptionType, PersistenceExceptionType, WebServiceCaller.CallException> backed;

    public BackedUriStreamedValue(Persistence persistence, WebServiceCaller webServiceCaller)
    {
      super(webServiceCaller);
      // StreamedCacher's constructor only stores this parser, so passing it before a subclass
      // constructor has run calls none of its abstract methods here.
      backed = new Values.BackedCachedValue<BusinessObjectType, String, ParameterType, ParseExceptionType, PersistenceExceptionType, WebServiceCaller.CallException>(
          new StreamedCacher<BusinessObjectType, ParameterType, ParseExceptionType, PersistenceExceptionType>(persistence, webServiceCaller, this));
    }

  }

  /**
   * The parser's answers per parameter, in a {@link Values.BackedCachedMap}.
   */
  public static abstract class BackedUriStreamedMap<BusinessObjectType, ParameterType, ParseExceptionType extends Exception, PersistenceExceptionType extends Exception>
      extends WSUriStreamParser<BusinessObjectType, ParameterType, ParseExceptionType>
  {

    public final Values.BackedCachedMap<BusinessObjectType, String, ParameterType, ParseExceptionType, PersistenceExceptionType, WebServiceCaller.CallException> backed;

    public BackedUriStreamedMap(Persistence persistence, WebServiceCaller webServiceCaller)
    {
      super(webServiceCaller);
      backed = new Values.BackedCachedMap<BusinessObjectType, String, ParameterType, ParseExceptionType, PersistenceExceptionType, WebServiceCaller.CallException>(
          new StreamedCacher<BusinessObjectType, ParameterType, ParseExceptionType, PersistenceExceptionType>(persistence, webServiceCaller, this));
    }

  }

  private static final class StreamedCacher<BusinessObjectType, ParameterType, ParseExceptionType extends Exception, PersistenceExceptionType extends Exception>
      extends Cacher<BusinessObjectType, String, ParameterType, ParseExceptionType, PersistenceExceptionType, WebServiceCaller.CallException>
  {

    private final WebServiceCaller webServiceCaller;

    private final WSUriStreamParser<BusinessObjectType, ParameterType, ParseExceptionType> parser;

    private StreamedCacher(Persistence persistence, WebServiceCaller webServiceCaller,
        WSUriStreamParser<BusinessObjectType, ParameterType, ParseExceptionType> parser)
    {
      super(persistence, null);
      this.webServiceCaller = webServiceCaller;
      this.parser = parser;
    }

    @Override
    protected String computeUri(ParameterType parameter)
    {
      // Only the URL forms the key, so call type and body do not tell entries apart.
      return parser.computeUri(parameter).url;
    }

    @Override
    protected BusinessObjectType parse(ParameterType parameter, InputStream inputStream)
        throws Exception
    {
      // Parsing is delegated unwrapped, so a parse exception reaches Cacher as the parser's own
      // type.
      return parser.parse(parameter, inputStream);
    }

    /**
     * Calls the URI, parses the answer, and persists it only once parsed.
     */
    @Override
    protected BusinessObjectType fetch(ParameterType parameter)
        throws Exception
    {
      final WSUriStreamParser.UrlWithCallTypeAndBody uri = parser.computeUri(parameter);
      // The answer is read into one byte array and wrapped in two fresh streams, one for parsing
      // and one for persisting, since a stream can be read only once.
      final byte[] bytes = WebServiceCaller.getBytes(webServiceCaller.getInputStream(uri.url, uri.callType, uri.body));
      final BusinessObjectType businessObject = parser.parse(parameter, new ByteArrayInputStream(bytes));
      // Runs only after parse succeeds, so an answer that fails to parse is never persisted; parse
      // and call failures propagate from fetch as thrown.
      persistence.flushInputStream(uri.url, new Business.InputAtom(new Date(), new ByteArrayInputStream(bytes)));
      return businessObject;
    }

  }

  /**
   * Not instantiable; the class only groups its nested types.
   */
  private BackedWSUriStreamParser()
  {
  }

}
