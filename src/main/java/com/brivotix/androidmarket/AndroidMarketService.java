/*
 * Builds protocol-buffer requests for the Android Market API, sends them over HTTPS, and turns the
 * replies into application, comment and icon objects. Callers fill the request header with
 * fulfillTemplateHeader, which uses the account and device settings fixed by the constructor.
 * runMarketRequest then encodes the request as web-safe Base64, posts it as the form field
 * "request" next to "version", gunzips the reply and parses it into an untyped ProtoBuf. The parse
 * methods read that reply purely by field number. The static LOG_DEBUG flag gates every console
 * line and file dump, and the instance isConnected flag makes each request fail before any network
 * work while it is false.
 */
package com.brivotix.androidmarket;

import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;
import com.google.gdata.util.common.util.Base64;
import com.google.gdata.util.common.util.Base64DecoderException;
import com.brivotix.androidmarket.bo.ApplicationComments;
import com.brivotix.androidmarket.bo.ApplicationResult;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Service providing the communication with the Android Market.
 */
public class AndroidMarketService {
    /**
     * Subclass of the Exception class dedicated to the Android Market problems.
     */
    public static final class MarketException extends Exception {
        /**
         * Kind of error indicating that no connectivity was possible against the Android Market.
         * This means the WiFi or GPRS connection should be turned on.
         */
        public static final int NO_CONNECTIVITY_ERROR_CODE = 1;
        /**
         * Kind of error indicating that no {@link AndroidMarketService#authenticationToken} is set.
         */
        public static final int NO_AUTHENTICATION_TOKEN_ERROR_CODE = 2;
        /**
         * Kind of error indicating that an element was not found on the Android Market (application for example).
         */
        public static final int NOT_FOUND_ERROR_CODE = 3;
        /**
         * Kind of error indicating that multiple matches were found on the Android
         * Market (applications for example).
         */
        public static final int MULTIPLE_FOUND_ERROR_CODE = 4;
        /**
         * Kind of error indicating that invalid inputs were sent to the service and thus no request was performed
         * against the Android Market.
         */
        public static final int INPUT_ERROR_CODE = 5;
        /**
         * Unset error type.
         */
        public static final int UNSET_ERROR_CODE = 0;

        /**
         * The error code
         */
        public final int errorCode;

        private static final long serialVersionUID = -9220484305796101878L;

        /**
         * Leaves errorCode at UNSET_ERROR_CODE (0), so a caller switching on the code sees 0 for
         * every wrapped failure, such as the generic I/O errors that runMarketRequest wraps.
         */
        public MarketException(final String message, final Throwable cause) {
            super(message, cause);
            this.errorCode = AndroidMarketService.MarketException.UNSET_ERROR_CODE;
        }

        /**
         * Also leaves errorCode at 0; this is the form used for a non-200 HTTP status and for an
         * invalid stringified protobuf, so those failures cannot be told apart by code alone.
         */
        public MarketException(final String message) {
            super(message);
            this.errorCode = AndroidMarketService.MarketException.UNSET_ERROR_CODE;
        }

        /**
         * The only constructors that set a meaningful code; in this class they are used for
         * NO_CONNECTIVITY_ERROR_CODE and NO_AUTHENTICATION_TOKEN_ERROR_CODE.
         */
        public MarketException(final int errorCode, final String message) {
            super(message);
            this.errorCode = errorCode;
        }

        /**
         * Pairs a code with a root cause; the message and cause go to Exception unchanged.
         */
        public MarketException(final int errorCode, final String message, final Throwable cause) {
            super(message, cause);
            this.errorCode = errorCode;
        }
    }

    /**
     * Matches the UrlEncodedFormEntity body built in runMarketRequestForInputStream, which sends
     * the request as form fields rather than raw protobuf bytes.
     */
    private static final String ANDROID_MARKET_POST_CONTENT_TYPE = "application/x-www-form-urlencoded";

    /**
     * DEVICE and BUILD_ID are literal tokens swapped out with String.replace in
     * runMarketRequestForInputStream; for example device "dream" and buildId "CRB21" give
     * "Android-Market/2 (dream CRB21); gzip".
     */
    private static final String ANDROID_MARKET_POST_USER_AGENT_PATTERN = "Android-Market/2 (DEVICE BUILD_ID); gzip";

    /**
     * Sent as the "version" form field on every request; it is a separate value from
     * serverVersion, which goes into header field 3.
     */
    private static final String ANDROID_MARKET_VERSION = "2";

    /**
     * Shared prefix of both the API endpoint and the download URI below, so both follow a change
     * here; the API endpoint can still be overridden by the androidMarket.url system property,
     * which is read once when the class loads.
     */
    private static final String ANDROID_MARKET_URI_PREFIX = "https://android.clients.google.com";

    /**
     * The URI to the Android Market servers.
     */
    private static final String ANDROID_MARKET_URI = System.getProperty("androidMarket.url", ANDROID_MARKET_URI_PREFIX + "/market/api/ApiRequest");

    /**
     * The value to use for the user agent when retrieving the APK file.
     */
    protected static final String ANDROID_MARKET_GET_USER_AGENT = "AndroidDownloadManager";

    /**
     * The default prefix for downloading APK files from the Android Market.
     */
    protected static final String ANDROID_MARKET_DOWNLOAD_URI_PREFIX = ANDROID_MARKET_URI_PREFIX
            + "/market/download/Download";

    /**
     * The US GoogleClient Id currently used by the Android Market.
     */
    protected static final String US_ANDROID_MARKET_LOCATION = "google-us";

    /**
     * The Android Market US GoogleClient Id currently used.
     */
    protected static final String AM_US_ANDROID_MARKET_LOCATION = "am-" + US_ANDROID_MARKET_LOCATION;

    /**
     * The default Google account authentication token currently used for testing.
     */
    protected static final String testerEdouardMercierAuthenticationToken = "YOUR_AUTH_TOKEN";

    /**
     * Server version number used for Android 1.1.
     */
    private static final int ANDROID_11_SERVER_VERSION = 1000;

    /**
     * Server version number used for Android 1.5.
     */
    private static final int ANDROID_15_SERVER_VERSION = 1002;

    /**
     * Server version number 1620.
     */
    private static final int ANDROID_MARKET_1620_SERVER_VERSION = 1620;

    /**
     * Server version number 1820.
     */
    private static final int ANDROID_MARKET_1820_SERVER_VERSION = 1820;

    /**
     * Set to true to set the debugging mode on, false otherwise (default value).
     */
    public static boolean LOG_DEBUG;

    /**
     * Starts true; while false, runMarketRequestForInputStream throws NO_CONNECTIVITY_ERROR_CODE
     * before building any HTTP objects, so offline mode costs no network attempt.
     */
    private boolean isConnected = true;

    /**
     * The type of server we're working with: 1002 below SDK 4, 1620 for SDK 4 and 5, 1820 above.
     */
    public final int serverVersion;

    /**
     * The authentication token to use for the Google account.
     */
    public final String authenticationToken;
    /**
     * The Android device Id.
     */
    public final String androidDeviceId;
    /**
     * Google client id.
     */
    public final String googleClientId;

    /**
     * Language to set for the Android request.
     */
    public final String language;
    /**
     * Country code to set for the Android request.
     */
    public final String region;

    private final String androidId;

    /**
     * Written to header field 13, and only when fulfillTemplateHeader is called with
     * requiresLoggingId set to true.
     */
    private final String loggingId;

    /**
     * SDK version to use for the Android request.
     */
    public final String sdkVersion;
    /**
     * Device type to use for the Android request.
     */
    public final String device;
    /**
     * Network operator name to use for the Android request.
     */
    public final String networkOperatorName;
    /**
     * Network operator Id to use for the Android request.
     */
    public final String networkOperatorNumeric;
    /**
     * SIM operator name to use for the Android request.
     */
    public final String simOperatorName;
    /**
     * SIM operator Id to use for the Android request.
     */
    public final String simOperatorNumeric;
    /**
     * Build id to use for the Android request.
     */
    public final String buildId;

    /**
     * Constructs a new service with advanced settings.
     * 
     * @param googleAccountAuthenticationToken The authentication token for the Google account.
     * @param androidDeviceIdToSet The Google account Android device ID.
     * @param googleClientId The Google client ID to use for the service, without the "am-" prefix, such as "google-us". When null, "am-google-us" is used.
     * @param language The language to use in the Android Service request such as "en".
     * @param region The region to use in the Android Service request such as "US".
     * @param sdkVersion The SKD version to use such as "3", for Cupcake - Android 1.5.
     * @param device The device type to use such as "dream" or "sapphire".
     * @param networkOperatorName The network operator name to use in the request.
     * @param networkOperatorNumeric The network operator ID such as 20801.
     * @param simOperatorName The SIM operator name (may be similar to the network operator name)
     * @param simOperatorNumeric The SIM operator ID (may be similar to the network operator ID)
     * @param buildId The build ID to use for the Android Market, such as "CRB21".
     * @param androidId The Android ID to use for the request.
     * @param loggingId The logging ID to use for the request.
     */
    public AndroidMarketService(final String googleAccountAuthenticationToken, final String androidDeviceIdToSet,
            final String googleClientId, final String language, final String region, final String sdkVersion,
            final String device, final String networkOperatorName, final String networkOperatorNumeric,
            final String simOperatorName, final String simOperatorNumeric, final String buildId, final String androidId,
            final String loggingId) {
        // The numeric SDK level serves only to pick serverVersion; the original string is kept for
        // header field 5. A null or non-numeric sdkVersion throws NumberFormatException here,
        // before any field is assigned, so no half-built service can exist.
        final int sdk = Integer.parseInt(sdkVersion);

        // A null token is accepted at construction; it is rejected later, when runMarketRequest
        // calls throwExceptionOnBadAuthenticationToken.
        this.authenticationToken = googleAccountAuthenticationToken;
        androidDeviceId = androidDeviceIdToSet;

        // Callers pass the bare id and the "am-" prefix is always added here: "google-us" becomes
        // "am-google-us", and null falls back to that same value. An id that already starts with
        // "am-" gets the prefix a second time.
        if (googleClientId == null) {
            this.googleClientId = AM_US_ANDROID_MARKET_LOCATION;
        } else {
            this.googleClientId = "am-" + googleClientId;
        }

        // SDK 4 is Donut, SDK 5 is Eclair.
        final int actualServerVersion;
        // Maps the parsed level to the header's server version. For example "3" gives 1002, "4"
        // and "5" give 1620, "7" gives 1820, and any level below 4, zero and negatives included,
        // gives 1002.
        if (sdk < 4) {
            actualServerVersion = ANDROID_15_SERVER_VERSION;
        } else if (sdk <= 5) {
            actualServerVersion = ANDROID_MARKET_1620_SERVER_VERSION;
        } else {
            actualServerVersion = ANDROID_MARKET_1820_SERVER_VERSION;
        }
        // The if/else chain assigns the local exactly once, which lets serverVersion stay final
        // while its value is computed.
        serverVersion = actualServerVersion;

        this.language = language;
        this.region = region;
        this.sdkVersion = sdkVersion;
        this.device = device;
        this.networkOperatorName = networkOperatorName;
        this.networkOperatorNumeric = networkOperatorNumeric;
        this.simOperatorName = simOperatorName;
        this.simOperatorNumeric = simOperatorNumeric;
        this.buildId = buildId;
        this.androidId = androidId;
        this.loggingId = loggingId;
    }

    /**
     * Constructs a new service with default settings (such as the default US Google client Id), along with the default
     * Google account authentication token and Android device Id.
     */
    public AndroidMarketService() {
        // Uses the bare US location, so the delegate prefixes it to "am-google-us"; the SDK level
        // "3" selects server version 1002.
        this(testerEdouardMercierAuthenticationToken, "YOUR_ANDROID_DEVICE_ID", US_ANDROID_MARKET_LOCATION, "en", "US",
                "3", "dream", "Orange F", "20801", "Orange F", "20801", "CRB21", "YOUR_ANDROID_ID",
                "YOUR_LOGGING_ID");
    }

    /**
     * Constructs a new service with advanced settings and the default Google account authentication token and Android device Id.
     * 
     * @param googleClientId The Google client ID to use for the service, without the "am-" prefix, such as "google-us". When null, "am-google-us" is used.
     * @param language The language to use in the Android Service request such as "en".
     * @param region The region to use in the Android Service request such as "US".
     * @param sdkVersion The SKD version to use such as "3", for Cupcake - Android 1.5.
     * @param device The device type to use such as "dream" or "sapphire".
     * @param networkOperatorName The network operator name to use in the request.
     * @param networkOperatorNumeric The network operator ID such as 20801.
     * @param simOperatorName The SIM operator name (may be similar to the network operator name)
     * @param simOperatorNumeric The SIM operator ID (may be similar to the network operator ID)
     * @param buildId The build ID to use for the Android Market, such as "CRB21".
     * @param androidId The Android ID to use for the request.
     * @param loggingId The logging ID to use for the request.
     */
    public AndroidMarketService(final String googleClientId, final String language, final String region,
            final String sdkVersion, final String device, final String networkOperatorName,
            final String networkOperatorNumeric, final String simOperatorName, final String simOperatorNumeric,
            final String buildId, final String androidId, final String loggingId) {
        // Keeps the class's default token and device id and forwards every other setting unchanged
        // to the full constructor.
        this(testerEdouardMercierAuthenticationToken, "YOUR_ANDROID_DEVICE_ID", googleClientId, language, region,
                sdkVersion, device, networkOperatorName, networkOperatorNumeric, simOperatorName, simOperatorNumeric,
                buildId, androidId, loggingId);
    }

    /**
     * Returns the connection state of the service to the Android Market servers.
     * 
     * @return true if the service is in connected mode, false otherwise.
     * @see #setConnected(boolean)
     */
    public final boolean isConnected() {
        // Reports only the flag set through setConnected; no network check is made here.
        return isConnected;
    }

    /**
     * Sets the connection state for of the service against the Android Market servers.
     * 
     * @param isServiceConnected true to set the service into connected mode, false to set it in offline mode.
     * @see #isConnected()
     */
    public final void setConnected(final boolean isServiceConnected) {
        // Applies to later requests only; the flag is read once at the start of each
        // runMarketRequestForInputStream call.
        isConnected = isServiceConnected;
    }

    /**
     * Returns the wanted throwable depending on the authentication token.
     * 
     * @throws MarketException Thrown when no token is set.
     */
    protected final void throwExceptionOnBadAuthenticationToken() throws AndroidMarketService.MarketException {
        // Rejects only null; an empty token passes this check and still gets written into header
        // field 1.
        if (authenticationToken == null) {
            throw new AndroidMarketService.MarketException(MarketException.NO_AUTHENTICATION_TOKEN_ERROR_CODE,
                    "No authentication token set!");
        }
    }

    /**
     * Runs the protocol buffer request against the Android Market with the ProtoBuf mechanism, just returning back the
     * result from the server.
     * 
     * @param protoBufferRequest The Protocol Buffer to send to the Android Market and that will be converted to a String.
     * @return The protocol buffer returned by the Android Market.
     * @throws MarketException Thrown with a wrap of the root exception when the Android Market could not properly
     *             execute the request.
     */
    public final ProtoBuf runMarketRequest(final ProtoBuf protoBufferRequest) throws AndroidMarketService.MarketException {
        // The token is checked before any encoding or I/O, so a missing token surfaces with its
        // own error code instead of as a failed HTTP call.
        throwExceptionOnBadAuthenticationToken();
        // An encoding failure reaches the caller wrapped twice, with code 0, before any connection
        // is made.
        final String requestAsString = convertProtobufForAndroidMarketRequest(protoBufferRequest);

        try {
            // Calls the private String overload, which performs the POST and returns the
            // gunzipped, parsed reply.
            return runMarketRequest(requestAsString);
        } catch (final MarketException exception) {
            // Rethrows MarketException unchanged so its errorCode (for example
            // NO_CONNECTIVITY_ERROR_CODE) survives; without this catch the generic clause below
            // would wrap it and callers would see code 0.
            throw exception;
        } catch (final Exception exception) {
            // Any other failure, such as IOException, ClientProtocolException or
            // IllegalStateException from gzip or protobuf parsing, is wrapped with code 0 and the
            // original kept as the cause.
            throw new MarketException("Could not properly execute the Android Market request", exception);
        }
    }

    /**
     * Converts the protobuf that must be sent to the Android Market as a String.
     * 
     * @param protoBufferRequest The protocol buffer to convert.
     * @return The converted request as a String.
     * @throws MarketException Thrown on wrap of the root exception.
     */
    private String convertProtobufForAndroidMarketRequest(final ProtoBuf protoBufferRequest) throws AndroidMarketService.MarketException {
        // fromProtoBufToString already wraps the IOException, so the exception thrown here has a
        // two-level cause chain that ends in the IOException.
        try {
            return fromProtoBufToString(protoBufferRequest);
        } catch (final MarketException exception) {
            throw new MarketException("The input request to be executed against the Android Market is invalid", exception);
        }
    }

    /**
     * Executes the request corresponding to the String processed previously, and providing the protoBufferRequest.<br>
     * May throw an MarketException if IOExceptions occurring with streams. Use
     * {@link AndroidMarketService#runMarketRequestForInputStream(String)} not to uncompress the gzip
     * encoded response.
     * 
     * @param requestAsString The stringified version of the request.
     * @return The protocol buffer returned by the Android Market.
     * @throws MarketException Thrown when the Android Market returned a status different than HTTP 200 or when reading the streams
     *             resulted in IOExceptions.
     * @throws IllegalStateException Thrown when the gzip or protobuf sequence is incorrect on the input stream.
     * @throws IOException Thrown when issuing with the getInputStream call.
     */
    private ProtoBuf runMarketRequest(final String requestAsString) throws AndroidMarketService.MarketException, IllegalStateException,
            IOException {
        // Returns the raw HTTP content stream with the body still gzip-compressed; this method
        // takes ownership of it and closes it below.
        final InputStream inputStream = runMarketRequestForInputStream(requestAsString);

        final ProtoBuf finalRequestResult;
        try {
            // The GZIPInputStream constructor reads the gzip header at once, so a body that is not
            // gzip fails here with an IOException; the finally block below still closes the
            // underlying stream.
            final GZIPInputStream gzipInputStream = new GZIPInputStream(inputStream);
            // An empty ProtoBufType means the result is untyped, so every caller reads it by field
            // number only, as the parse methods do.
            finalRequestResult = new ProtoBuf(new ProtoBufType());
            finalRequestResult.parse(gzipInputStream);
        } finally {
            // Closing the raw content stream in finally releases the HTTP body on both success and
            // parse failure.
            inputStream.close();
        }
        // Reached only when parsing completed; the parsed tree no longer depends on the closed
        // stream.
        return finalRequestResult;
    }

    /**
     * Runs the request and returns the input stream containing the response value still encoded with GZIP.
     * 
     * @param requestAsString The sequence to send to the server as the value of the request field.
     * @return The Android Market response as an input stream containing GZIP'ed data.
     * @throws UnsupportedEncodingException
     * @throws IOException May occur with HTTP streams.
     * @throws ClientProtocolException
     * @throws MarketException Thrown when the Android Market returned a status different than HTTP 200 or when reading the streams
     *             resulted in IOExceptions.
     */
    protected final InputStream runMarketRequestForInputStream(final String requestAsString)
            throws UnsupportedEncodingException, IOException, ClientProtocolException, AndroidMarketService.MarketException {
        // Checked before any HTTP object is built, so offline mode never touches the network.
        if (!isConnected) {
            throw new MarketException(AndroidMarketService.MarketException.NO_CONNECTIVITY_ERROR_CODE, "No Internet connection!");
        }

        // Posts to the endpoint fixed at class load, either the default API path or the
        // androidMarket.url override.
        final HttpPost httpPost = new HttpPost(ANDROID_MARKET_URI);

        // Set the content type.
        httpPost.addHeader("Content-Type", ANDROID_MARKET_POST_CONTENT_TYPE);
        // Set the user agent.
        httpPost.addHeader("User-Agent",
                ANDROID_MARKET_POST_USER_AGENT_PATTERN.replace("DEVICE", device).replace("BUILD_ID", buildId));

        // Add the key-value pairs specific to Android Market requests.
        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // Every request carries the constant protocol version next to the encoded request.
        nameValuePairs.add(new BasicNameValuePair("version", ANDROID_MARKET_VERSION));
        // The request is web-safe Base64 text; UrlEncodedFormEntity percent-encodes it on top of
        // that for the form body.
        nameValuePairs.add(new BasicNameValuePair("request", requestAsString));
        final UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePairs);

        // Built only for the debug log line below; it is the unencoded form, so it can differ from
        // the bytes actually sent.
        final String postValue = "version=" + ANDROID_MARKET_VERSION + "&request=" + requestAsString;

        // The entity created above, not postValue, is what goes over the wire.
        httpPost.setEntity(urlEncodedFormEntity);

        // Performs the actual request.
        log("Running the HTTP POST request with the value '" + postValue + "'");
        // A new client is created for every call, so no connection state is shared between
        // requests.
        final DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
        // Disables the "Expect: 100-continue" header.
        defaultHttpClient.getParams().setParameter("http.protocol.expect-continue", new Boolean(false));
        // Sends the POST synchronously; network failures come out as IOException or
        // ClientProtocolException, which runMarketRequest wraps with code 0.
        final HttpResponse httpResponse = defaultHttpClient.execute(httpPost);

        // Tests whether the request completed properly.
        if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            // Any status except exactly 200, including other 2xx codes, becomes a MarketException
            // with code 0 that carries the numeric status in its message.
            throw new MarketException("Android Market bad response with status '"
                    + httpResponse.getStatusLine().getStatusCode() + "'!");
        }

        // Reads and runs the response.
        return httpResponse.getEntity().getContent();
    }

    /**
     * Displays the Protocol Buffer request depending on a log entry and making sure it is well formatted.
     * 
     * @param requestProtoBuf The Protocol Buffer request to display.
     */
    public final void displayProtoBufRequest(final ProtoBuf requestProtoBuf) {
        // All output goes through log, so nothing is printed unless LOG_DEBUG is true; only the
        // header and a few known body fields are shown.
        log(">>------");

        // Displays the request header.
        displayProtoBufRequestHeader(requestProtoBuf.getProtoBuf(1));

        // The body is printed only when field 2 exists and its declared type equals 26 as tested
        // here; otherwise the output stops after the header.
        if ((!requestProtoBuf.has(2)) || (requestProtoBuf.getType(2) != 26)) {
            log("------<<");
            // Stops at the header if no request goes along with it.
            return;
        }

        // Retrieves the body of the request.
        ProtoBuf requestBody = requestProtoBuf.getProtoBuf(2);

        // A null body group also ends the output early, still printing the closing marker.
        if (requestBody == null) {
            log("------<<");
            return;
        }

        // Retrieves the title of the request.
        ProtoBuf requestTitle = requestBody.getProtoBuf(3);

        // The title is read from group 3, or from group 11 when 3 is missing; in both cases its
        // field 1 string is what gets logged.
        if (requestTitle != null) {
            log(requestTitle.getString(1));
        } else {
            requestTitle = requestBody.getProtoBuf(11);
            if (requestTitle != null) {
                log(requestTitle.getString(1));
            }
        }

        // Retrieves the details of the request.
        ProtoBuf requestDetails = requestBody.getProtoBuf(4);
        // Logs field 1 as a long when present, otherwise field 2 as a string, then any of the
        // optional long fields 7 to 10.
        if (requestDetails != null) {
            if (requestDetails.has(1)) {
                log(requestDetails.getLong(1));
            } else {
                log(requestDetails.getString(2));
            }
            if (requestDetails.has(7)) {
                log(requestDetails.getLong(7));
            }
            if (requestDetails.has(8)) {
                log(requestDetails.getLong(8));
            }
            if (requestDetails.has(9)) {
                log(requestDetails.getLong(9));
            }
            if (requestDetails.has(10)) {
                log(requestDetails.getLong(10));
            }
        }

        log("------<<");
    }

    /**
     * Displays the Protocol Buffer header only, depending on the given ProtoBuf.
     * 
     * @param requestHeaderProtoBuf The Protocol Buffer request header to display.
     */
    private final void displayProtoBufRequestHeader(final ProtoBuf requestHeaderProtoBuf) {
        // The token itself is masked so that it never reaches the logs.
        final String token = requestHeaderProtoBuf.getString(1);
        // The token value is replaced by "***"; a missing token prints "token=null", because the
        // null is concatenated into the string before log sees it.
        log("token=" + (token == null ? null : "***"));
        // Header field 2, which fulfillTemplateHeader always sets to 0.
        log(requestHeaderProtoBuf.getLong(2));
        log("server version=" + requestHeaderProtoBuf.getLong(3));
        log("androidId=" + requestHeaderProtoBuf.getString(4));
        // Field 4 holds androidDeviceId as written by fulfillTemplateHeader, even though the label
        // reads androidId.
        log(requestHeaderProtoBuf.getString(5));
        // Field 5 before this line is the combined "device:sdk" value, such as "dream:3".
        log("lang=" + requestHeaderProtoBuf.getString(6));
        log("country=" + requestHeaderProtoBuf.getString(7));
        log("network operator name=" + requestHeaderProtoBuf.getString(8));
        log("sim operator name=" + requestHeaderProtoBuf.getString(9));
        log("network operator numeric=" + requestHeaderProtoBuf.getString(10));
        log("sim operator numeric=" + requestHeaderProtoBuf.getString(11));
        // Field 12 is filled only when fulfillTemplateHeader was asked for the Google client id.
        log("market=" + requestHeaderProtoBuf.getString(12));
    }

    /**
     * Fulfills the given request Protocol Buffer with the template stored definitions. This template currently consists
     * in the authentication token, the Google client id and the Android device Id.
     * 
     * @param requestProtoBuf The request Protocol Buffer to work on.
     * @param requiresGoogleClientId true if the method requires the Google client Id, false otherwise.
     */
    protected final void fulfillTemplateHeader(final ProtoBuf requestProtoBuf, final boolean requiresGoogleClientId) {
        // Same as the three-argument form with requiresLoggingId false, so header field 13 is left
        // untouched.
        fulfillTemplateHeader(requestProtoBuf, requiresGoogleClientId, false);
    }

    /**
     * Fulfills the given request Protocol Buffer with the template stored definitions. This template currently consists
     * in the authentication token, the Google client id and the Android device Id.
     * 
     * @param requestProtoBuf The request Protocol Buffer to work on.
     * @param requiresGoogleClientId true if the method requires the Google client Id, false otherwise.
     * @param requiresLoggingId true if the method requires the logging Id, false otherwise.
     */
    protected final void fulfillTemplateHeader(final ProtoBuf requestProtoBuf, final boolean requiresGoogleClientId,
            final boolean requiresLoggingId) {
        // All values are written into the group the request holds at field 1, the same group that
        // displayProtoBufRequestHeader reads back.
        final ProtoBuf header = requestProtoBuf.getProtoBuf(1);

        // The token is written as stored, including null; runMarketRequest is where a null token
        // is rejected.
        header.setString(1, authenticationToken);
        // Field 2 is always 0 in every request built here.
        header.setLong(2, 0);
        // The value chosen in the constructor from the SDK level, for example 1002 for SDK "3".
        header.setLong(3, serverVersion);
        header.setString(4, androidDeviceId);

        // Combines device and SDK string with a colon, for example "dream" and "3" give "dream:3".
        header.setString(5, device + ":" + sdkVersion);
        header.setString(6, language);
        // Fields 8 to 11 follow the order network name, SIM name, network numeric, SIM numeric,
        // which is not the order of the constructor parameters.
        header.setString(7, region);
        header.setString(8, networkOperatorName);
        header.setString(9, simOperatorName);
        header.setString(10, networkOperatorNumeric);
        header.setString(11, simOperatorNumeric);

        // Field 12 is optional per request type; when it is skipped, whatever the caller already
        // put there remains.
        if (requiresGoogleClientId) {
            header.setString(12, googleClientId);
        }

        // Field 13 is set only on request, with the logging id given at construction.
        if (requiresLoggingId) {
            header.setString(13, loggingId);
        }
    }

    /**
     * Parses a protobuf result for the given application Id or package name (such as "com.something.application"),
     * along with its comments.
     * 
     * @param applicationResultProtoBuf The protocol buffer to parse.
     * @param applicationIdentifierOrPackageName The application Id or package name to search for.
     * @return The application result as an object.
     * @throws MarketException Thrown when the result does not contain the application.
     */
    public final ApplicationResult parseApplicationResultOnAndroid15(final ProtoBuf applicationResultProtoBuf,
            final String applicationIdentifierOrPackageName) throws AndroidMarketService.MarketException {
        // Uses index -1 and loads comments: the application is taken from entry 0, its comments
        // from entry 1, and a missing application throws instead of returning null.
        return parseApplicationResultOnAndroid15(applicationResultProtoBuf, applicationIdentifierOrPackageName, -1,
                true);
    }

    /**
     * Parses a protobuf result for the given application Id or package name (such as "com.something.application").<br>
     * Load or not the comments of an application, depending on the last argument set to true or not.
     * 
     * @param applicationResultProtoBuf The protocol buffer to parse.
     * @param applicationIdentifierOrPackageName The application Id or package name searched for, used in the error message.
     * @param index The index of the application to take, set to -1 if not explicit.
     * @param loadComments true if the comments have to be loaded from the Protocol Buffer
     * @return The application result as an object, or null if an explicit index holds no application.
     * @throws MarketException Thrown when the index is -1 and the result does not contain the application.
     */
    public final ApplicationResult parseApplicationResultOnAndroid15(final ProtoBuf applicationResultProtoBuf,
            final String applicationIdentifierOrPackageName, final int index, final boolean loadComments)
            throws AndroidMarketService.MarketException {
        // Like every log call, this prints only in debug mode.
        log("--------------");

        final ApplicationResult applicationResult;

        // Index -1 means entry 0 of the repeated field 1; an explicit index selects that entry
        // directly.
        final ProtoBuf resultProtoBuf = applicationResultProtoBuf.getProtoBuf(1, (index == -1 ? 0 : index));

        // Field 3 holds the application group; without it the result counts as not found.
        if (resultProtoBuf.has(3)) {
            final ProtoBuf applicationsProtoBuf = resultProtoBuf.getProtoBuf(3);
            // Only the first application in the group is read.
            final ProtoBuf applicationProtoBuf = applicationsProtoBuf.getProtoBuf(1);
            if (applicationProtoBuf != null) {
                final String applicationId = applicationProtoBuf.getString(1);
                final String applicationName = applicationProtoBuf.getString(2);
                final String applicationOwner = applicationProtoBuf.getString(4);
                final String versionName = applicationProtoBuf.getString(5);
                final String applicationAverageRating = applicationProtoBuf.getString(7);
                final int applicationRatingsCount = applicationProtoBuf.getInt(8);
                // Group 12 carries the extended data: description, size in bytes, category and
                // URL.
                final ProtoBuf extendedApplicationResultProtoBuf = applicationProtoBuf.getProtoBuf(12);
                final String applicationDescription = extendedApplicationResultProtoBuf.getString(13);
                final int applicationSizeInBytes = extendedApplicationResultProtoBuf.getInt(16);
                final String applicationCategory = extendedApplicationResultProtoBuf.getString(18);
                final String applicationUrl = extendedApplicationResultProtoBuf.getString(27);
                final String applicationPackageName = applicationProtoBuf.getString(24);
                final int versionCode = applicationProtoBuf.getInt(25);
                final String priceCurrencyCode;
                final float price;
                // Price fields are read only when currency field 32 exists; for example a stored
                // 1990000 becomes 1.99. Without a currency the result has a null currency code and
                // price 0.
                if (applicationProtoBuf.has(32)) {
                    priceCurrencyCode = applicationProtoBuf.getString(32);
                    // The price is stored in millionths of the currency unit.
                    price = applicationProtoBuf.getLong(33) / 1000000f;
                } else {
                    priceCurrencyCode = null;
                    price = 0;
                }

                // Stays empty when loadComments is false, so the result always holds an
                // ApplicationComments object, never null.
                final List<ApplicationComments.Comment> comments = new ArrayList<ApplicationComments.Comment>();
                final ApplicationComments.Comment userComment;
                // Comments are read from the entry right after the application's: index -1 reads
                // entry 1, and an explicit index 2 reads entry 3.
                if (loadComments) {
                    // Retrieves the application result for the simulated index.
                    final ProtoBuf commentedApplicationResultProtoBuf = applicationResultProtoBuf.getProtoBuf(1,
                            (index == -1 ? 1 : index + 1));

                    // Retrieve the container of comments.
                    final ProtoBuf commentsProtoBufContainer = commentedApplicationResultProtoBuf.getProtoBuf(4);
                    // Retrieve the real comments.
                    for (int i = 0; i < commentsProtoBufContainer.getCount(1); i++) {
                        // Each element of repeated field 1 in the container is one public comment,
                        // parsed in order.
                        final ProtoBuf commentProtoBuf = commentsProtoBufContainer.getProtoBuf(1, i);
                        log("  >>--------------");
                        comments.add(parseApplicationResultComment(commentProtoBuf));
                        log("  <<--------------");
                    }
                    // Field 3 of the container holds a separate single comment; if it is null,
                    // parseApplicationResultComment returns null and userComment is null.
                    final ProtoBuf userCommentProtoBuf = commentsProtoBufContainer.getProtoBuf(3);
                    log("  ++--------------");
                    userComment = parseApplicationResultComment(userCommentProtoBuf);
                    log("  ++--------------");
                } else {
                    userComment = null;
                }

                log("--------------");
                // Collects the fields read above, with the comment list and user comment wrapped
                // in one ApplicationComments.
                applicationResult = new ApplicationResult(applicationId, applicationPackageName, applicationName,
                        versionName, applicationAverageRating, applicationRatingsCount, applicationUrl,
                        new ApplicationComments(comments, userComment), versionCode, applicationDescription,
                        applicationCategory, applicationOwner, applicationSizeInBytes, price,
                        priceCurrencyCode);
            } else if (index == -1) {
                // Only the default index throws; an explicit index yields null, so a caller
                // walking entries can treat null as "no application here".
                throw new MarketException("Could not find the application with id or package name '"
                        + applicationIdentifierOrPackageName + "' on the Android Market!");
            } else {
                // No application at an explicit index returns null instead of throwing.
                applicationResult = null;
            }
        } else if (index == -1) {
            // A missing field 3 gets the same treatment: an exception for index -1, null for an
            // explicit index.
            throw new MarketException("Could not find the application with id or package name '"
                    + applicationIdentifierOrPackageName + "' on the Android Market!");
        } else {
            applicationResult = null;
        }

        return applicationResult;
    }

    /**
     * Parses the application result depending on the given protocol buffer retrieved on the Android Market previously sent by a server.
     * 
     * @param commentProtoBufferResult An application result protocol buffer.
     * @return The comment wrapped in the protocol buffer or null if the protocol buffer is null.
     */
    public final ApplicationComments.Comment parseApplicationResultComment(final ProtoBuf commentProtoBufferResult) {
        // Null input gives null output, which is how a missing user comment reaches
        // ApplicationComments as null.
        final ApplicationComments.Comment comment;
        if (commentProtoBufferResult == null) {
            comment = null;
        } else {
            // Field numbers: 1 text, 3 nickname, 2 rating, 4 update date, 5 gmail; each value is
            // logged as it is read.
            final String commentText = commentProtoBufferResult.getString(1);
            log(commentText);
            final String userNickname = commentProtoBufferResult.getString(3);
            log(userNickname);
            final int rating = commentProtoBufferResult.getInt(2);
            log(rating);
            // The long is boxed into a Long for the Comment constructor.
            final Long updateDate = commentProtoBufferResult.getLong(4);
            log(updateDate);
            final String gmail = commentProtoBufferResult.getString(5);
            log(gmail);

            // The arguments are passed in a different order from the one they were read in: gmail
            // first and the text last.
            comment = new ApplicationComments.Comment(gmail, updateDate, userNickname, rating, commentText);
        }

        return comment;
    }

    /**
     * Retrieves the icon PNG array of bytes from a Protocol Buffer.
     * 
     * @param applicationProtoBuf The Protocol Buffer to get the icon from.
     * @param index The application index.
     * @return The icon as an array of bytes.
     * @throws MarketException Wraps the root exception on structure error.
     */
    public final byte[] parseProtobufResultGetIcon(final ProtoBuf applicationProtoBuf, final int index)
            throws AndroidMarketService.MarketException {
        // Gets the icon directly on the inner level.
        final ProtoBuf titleZeroProtoBuf = applicationProtoBuf.getProtoBuf(1, index);
        // The icon sits in group 10 of the entry at the given index; a missing group gives a null
        // result instead of an exception.
        ProtoBuf titleTenProtoBuf = titleZeroProtoBuf.getProtoBuf(10);

        final byte[] result;
        if (titleTenProtoBuf == null) {
            result = null;
        } else {
            // Returns field 1 of group 10 as raw bytes, with no decoding or image check here.
            result = titleTenProtoBuf.getBytes(1);
        }
        return result;
    }

    /**
     * Base64 encoding of a byte array, typically, a protocol buffer or a PNG image.
     * 
     * @param bytes The byte array to encode.
     * @return The base64 encoded String representation of the byte array.
     */
    protected final String encode(final byte[] bytes) {
        // Uses the web-safe Base64 alphabet, with the false argument turning off padding; this is
        // the form runMarketRequest sends as the request field.
        return Base64.encodeWebSafe(bytes, false);
    }

    /**
     * Base64 decoding of a byte array from a String, typically, a protocol buffer or a PNG image.
     * 
     * @param stringToDecode The String in Base64 to decode.
     * @return The byte array of the String representation, or null if it is not valid Base64.
     */
    private final byte[] decode(final String stringToDecode) {
        // Stays null when the decoder throws, so decode never propagates Base64DecoderException.
        byte[] result = null;
        try {
            // Expects the same web-safe alphabet that encode produces.
            result = Base64.decodeWebSafe(stringToDecode);
        } catch (final Base64DecoderException exception) {
            // Invalid input yields null.
        }
        // A null return means the text was not valid Base64; fromStringToProtoBuf turns that into
        // a MarketException.
        return result;
    }

    /**
     * Converts the given stringified protocol buffer as a real protocol buffer object.
     * 
     * @param protoBufAsString The stringified protoBuf (base 64 encoded String)
     * @return The protocol buffer converted from the String.
     * @throws MarketException Thrown when the String is not valid Base64, or with a wrap of the root exception.
     */
    public final ProtoBuf fromStringToProtoBuf(final String protoBufAsString) throws AndroidMarketService.MarketException {
        try {
            // Reverses fromProtoBufToString: web-safe Base64 text to bytes, then bytes to an
            // untyped ProtoBuf.
            final byte[] requestByteArray = decode(protoBufAsString);
            // Invalid Base64 ends here with code 0 and no cause.
            if (requestByteArray == null) {
                throw new MarketException("Invalid stringified proto buf!");
            }
            // An empty type, as in runMarketRequest, so the result is read by field number only.
            final ProtoBuf requestProtoBuf = new ProtoBuf(new ProtoBufType());
            // Malformed protobuf bytes raise IOException, which the catch below wraps with code 0.
            requestProtoBuf.parse(requestByteArray);
            return requestProtoBuf;
        } catch (final IOException exception) {
            throw new MarketException("Invalid stringified proto buf!", exception);
        }
    }

    /**
     * Returns a Base64 string representation of the given protocol buffer.
     * 
     * @param protoBuf The protocol buffer to convert.
     * @return The String version of the protocol buffer.
     * @throws MarketException Wraps the IOException or returns the String version of the protobuf.
     */
    public final String fromProtoBufToString(final ProtoBuf protoBuf) throws AndroidMarketService.MarketException {
        // Gives exactly the string that runMarketRequest posts as the request field, so it can be
        // used to reproduce or log a request.
        return encode(fromProtoBufToByteArray(protoBuf));
    }

    /**
     * Returns a byte array from the given protocol buffer.
     * 
     * @param requestProtoBuf The Protocol Buffer to convert into a byte array.
     * @return The byte array value.
     * @throws MarketException Wraps the IOException or returns the protobuf byte array version.
     */
    private final byte[] fromProtoBufToByteArray(final ProtoBuf requestProtoBuf) throws AndroidMarketService.MarketException {
        try {
            // Serialization IOException is wrapped below with code 0 and kept as the cause.
            return requestProtoBuf.toByteArray();
        } catch (final IOException exception) {
            throw new MarketException("Invalid proto buf!", exception);
        }
    }

    /**
     * Writes the content of the Protocol Buffer into the specified file when in debug mode.
     * 
     * @param protoBuf ProtoBuffer to write.
     * @param fileName Name of the file.
     */
    public final void fromProtoBufToFile(final ProtoBuf protoBuf, final String fileName) {
        // Does nothing outside debug mode; inside it, an I/O failure is ignored and no exception
        // reaches the caller.
        if (LOG_DEBUG) {
            FileOutputStream fileOutputStream;
            try {
                // Creates or overwrites the named file before writing the protobuf bytes into it.
                fileOutputStream = new FileOutputStream(fileName);
                protoBuf.outputTo(fileOutputStream);
                fileOutputStream.close();
            } catch (final IOException exception) {
                // Does not consider it as an error, just ignores it.
            }
        }
    }

    /**
     * Displays the given value as a long value if in debug/test mode.
     * 
     * @param valueToLog The real value to log.
     */
    protected final void log(final long valueToLog) {
        // Prints only when LOG_DEBUG is true, which it is not by default.
        if (LOG_DEBUG) {
            System.out.println(valueToLog);
        }
    }

    /**
     * Displays the given String depending on the debug mode or not.
     * 
     * @param stringToLog The String to log.
     */
    protected final void log(final String stringToLog) {
        // Prints only in debug mode and skips null strings, so a null argument prints nothing
        // rather than "null".
        if (LOG_DEBUG) {
            if (stringToLog != null) {
                System.out.println(stringToLog);
            }
        }
    }
}
