/*
 * Base for the web service callers here. It fixes URL encoding to UTF-8, names the shared
 * parameter keys, and puts a connect and read timeout on every request before the parent's own
 * hook runs.
 */
package ws;

import com.talvovel.droid4me.ws.WebServiceCaller;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * A helper class that makes it easier to develop custom {@link com.talvovel.droid4me.ws.WebServiceCaller}.
 *
 * @see com.talvovel.droid4me.ws.WebServiceCaller
 */
public abstract class BasisWebServiceCaller
        extends WebServiceCaller
{

    /**
     * The identifier of the account parameter.
     */
    static final String ACCOUNTID_PARAMETER = "accountId";

    /**
     * The identifier of front parameter.
     */
    static final String FRONTID_PARAMETER = "frontId";

    /**
     * The name of the POST parameter which contains the data.
     */
    static final String DATA_POST_CONTENT_PARAMETER = "data";

    @Override
    protected final String getUrlEncoding()
    {
      // Being final, this encoding cannot be changed by subclasses.
      return "UTF-8";
    }

    @Override
    protected void onBeforeHttpRequestExecution(DefaultHttpClient httpClient, HttpRequestBase httpRequest)
            throws CallException
    {
      // Sets the timeout in milliseconds until a connection is established. The default value is zero, that means the timeout is not used.
      // Sets the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data. A timeout value of zero is interpreted as an infinite timeout. This value is used when no socket timeout is set in the method parameters.
      final HttpParams httpParameters = new BasicHttpParams();
      // 2 * 1000 gives 2000 ms to connect, and 15 * 1000 gives 15000 ms of silence allowed while
      // reading.
      HttpConnectionParams.setConnectionTimeout(httpParameters, 2 * 1000);
      HttpConnectionParams.setSoTimeout(httpParameters, 15 * 1000);

      // setParams swaps in the whole parameter set, so any parameters the client carried before
      // are replaced by these two timeouts.
      httpClient.setParams(httpParameters);
      // The parent hook runs after the timeouts are in place, so it sees the client as configured
      // here and may change it further.
      super.onBeforeHttpRequestExecution(httpClient, httpRequest);
    }

}
