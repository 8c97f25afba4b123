package com.brivotix.androidmarket;

import com.gc.android.market.api.model.Market;
import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;
import com.google.protobuf.ByteString;
import com.google.protobuf.UnknownFieldSet;
import com.brivotix.androidmarket.bo.ApplicationResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.client.ClientProtocolException;

/**
 * This <code>AndroidMarketService</code> implementation uses the Android Market
 * protocol to retrieve information about Android applications.
 */
public final class AndroidMarketProtocolService extends AndroidMarketService {

	/**
	 * Maximum number of sub-requests that can be sent in a single request.
	 */
	public final static int REQUESTS_MAXIMUM_COUNT = 20;

	/**
	 * Each id in getApplicationAndRatings adds two request groups, so 10 ids make 20 groups,
	 * matching REQUESTS_MAXIMUM_COUNT.
	 */
	public final static int RATING_REQUESTS_MAXIMUM_COUNT = 10;

	/**
	 * Template shared by every request. buildRequestContext clones it, so per-request changes
	 * never reach this builder.
	 */
	private Market.RequestContext.Builder requestContextBuilder = Market.RequestContext.newBuilder();

	/**
	 * Builds a new AndroidMarketProtocolService with custom information.
	 *
	 * @param authenticationToken security token needed to authenticate. If <code>null</code>, no token is set
	 *                            in the request context.
	 * @param androidDeviceId identifier of the Android device. Cannot be <code>null</code>.
	 * @param googleClientId identifier used for reporting purposes.
	 * @param language language code for the Android Market to return localized messages.
	 * @param region region code for the Android Market to return localized messages.
	 * @param sdkVersion Android SDK version for simulating an Android phone.
	 * @param device Android device name for simulating an Android phone.
	 * @param networkOperatorName name of the network operator for simulating an Android phone. Cannot be
	 *                            <code>null<code/>.
	 * @param networkOperatorNumeric numeric identifier of the network operator. Cannot be <code>null<code/>.
	 * @param simOperatorName name of the SIM operator for simulating an Android phone. Cannot be <code>null<code/>.
	 * @param simOperatorNumeric numeric identifier of the SIM operator. Cannot be <code>null<code/>.
	 * @param buildId build identifier for reporting purposes. Cannot be <code>null<code/>.
	 * @param androidId Android identifier in hexadecimal form. Cannot be <code>null</code>.
	 * @param loggingId identifier used when logging in.
	 */
	public AndroidMarketProtocolService(String authenticationToken, String androidDeviceId, String googleClientId, 
			String language, String region, String sdkVersion, String device, String networkOperatorName, 
			String networkOperatorNumeric, String simOperatorName, String simOperatorNumeric, String buildId,
			String androidId,  String loggingId) {
		super(authenticationToken, androidDeviceId, googleClientId, language, region, sdkVersion, device, 
				networkOperatorName, networkOperatorNumeric, simOperatorName, simOperatorNumeric, buildId,
				androidId, loggingId);

		requestContextBuilder.setUnknown1(0);
		requestContextBuilder.setAndroidId(androidId);
		// With a null token the auth field is left unset rather than set to null.
		if(authenticationToken != null){
			requestContextBuilder.setAuthSubToken(authenticationToken);
		}
		// For example, device "dream" and sdkVersion "3" give "dream:3".
		requestContextBuilder.setDeviceAndSdkVersion(device + ":" + sdkVersion);
		requestContextBuilder.setOperatorAlpha(networkOperatorName);
		requestContextBuilder.setOperatorNumeric(networkOperatorNumeric);
		requestContextBuilder.setSimOperatorAlpha(simOperatorName);
		requestContextBuilder.setSimOperatorNumeric(simOperatorNumeric);
		requestContextBuilder.setUserCountry(region);
		requestContextBuilder.setUserLanguage(language);
		// serverVersion is read after super(...) has returned, so it holds whatever value the
		// superclass constructor left in it.
		requestContextBuilder.setVersion(serverVersion);
	}

	/**
	 * Builds a new AndroidMarketProtocolService with default service settings. The default device settings are
	 * Google US client, US region, English language, Android SDK 3 version, dream device, Orange F network operator
	 * name, network operator identifier 20801, Orange F SIM operator name, SIM operator identifier 20801, 
	 * CRB21 build identifier and Android identifier 200145da555ff380.
	 */
	public AndroidMarketProtocolService() {
		// Arguments map by position to the twelve-argument constructor, so the last two values
		// become androidId and loggingId.
		this("google-us", "en", "US", "3", "dream", "Orange F", "20801", "Orange F", "20801", "CRB21", "200145da555ff380", "5600a32531ac4b7a");
	}

	/**
	 * Builds a new AndroidMarketProtocolService with default settings plus custom settings. Default
	 * settings are used for parameters that are not passed.
	 *
	 * @param googleClientId identifier used for reporting purposes.
	 * @param language language code for the Android Market to return localized messages.
	 * @param region region code for the Android Market to return localized messages.
	 * @param sdkVersion Android SDK version for simulating an Android phone.
	 * @param device Android device name for simulating an Android phone.
	 * @param networkOperatorName name of the network operator for simulating an Android phone. Cannot be
	 *                            <code>null<code/>.
	 * @param networkOperatorNumeric numeric identifier of the network operator. Cannot be <code>null<code/>.
	 * @param simOperatorName name of the SIM operator for simulating an Android phone. Cannot be <code>null<code/>.
	 * @param simOperatorNumeric numeric identifier of the SIM operator. Cannot be <code>null<code/>.
	 * @param buildId build identifier for reporting purposes. Cannot be <code>null<code/>.
	 * @param androidId Android identifier in hexadecimal form. Cannot be <code>null</code>.
	 * @param loggingId identifier used when logging in.
	 */
	public AndroidMarketProtocolService(String googleClientId, String language, String region, String sdkVersion, 
			String device, String networkOperatorName, String networkOperatorNumeric, String simOperatorName, 
			String simOperatorNumeric, String buildId, String androidId,  String loggingId) {
		// The token passed here is never null, so on this path the auth field is always set in the
		// request context.
		this("AUTH_TOKEN_PLACEHOLDER",
				"680182390512188730", googleClientId, language, region, sdkVersion, device, networkOperatorName, networkOperatorNumeric, 
				simOperatorName, simOperatorNumeric, buildId, androidId, loggingId);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<ApplicationResult> getApplications(List<String> packageNames) throws MarketException {
		// Exactly 20 names is allowed. An empty list still sends a request with no groups and
		// returns an empty list.
		if (packageNames.size() > REQUESTS_MAXIMUM_COUNT) {
			throw new MarketException("Too many package names!");
		}

		Market.RequestContext context = buildRequestContext();
		Market.Request.Builder requestBuilder = Market.Request.newBuilder();
		for (String packageName : packageNames) {
			// One group per package, in input order. Start 0 and count 1 ask for at most one entry
			// per package.
			requestBuilder.addRequestGroup(Market.Request.RequestGroup.newBuilder()
					.setAppsRequest(Market.AppsRequest.newBuilder().setQuery("pname:" + packageName)
							.setStartIndex(0).setEntriesCount(1).setWithExtendedInfo(true).build()));
		}

		requestBuilder.setContext(context);
		Market.Request request = requestBuilder.build();

		ProtoBuf protoBufRequest = new ProtoBuf(new ProtoBufType());
		try {
			protoBufRequest.parse(request.toByteArray());
		} catch (IOException e) {
			throw new AndroidMarketService.MarketException(MarketException.INPUT_ERROR_CODE, "Cannot properly build the request for retrieving information about Android application from package names",
					e);
		}
		ProtoBuf protoBufReply = runMarketRequest(protoBufRequest); 

		List<ApplicationResult> applicationsFound = new ArrayList<ApplicationResult>();
		// Reply index i answers the i-th package. Packages with no result are dropped, so
		// positions in the returned list need not match the input.
		for (int i = 0; i < packageNames.size(); i++) {
			ApplicationResult applicationResult = parseApplicationResultOnAndroid15(protoBufReply, packageNames.get(i), i, false);
			if (applicationResult != null) {
				applicationsFound.add(applicationResult);
			}
		}
		return applicationsFound;
	}

	/**
	 * {@inheritDoc}
	 */
	public ApplicationResult getApplicationAndRating(String applicationId) throws AndroidMarketService.MarketException {
		// Copy of the built context, so the unknown field 12 added below stays out of the shared
		// template.
		Market.RequestContext.Builder requestContextBuilder = Market.RequestContext.newBuilder(buildRequestContext());
		Market.Request.Builder requestBuilder = Market.Request.newBuilder();

		// Add the googleClientId as a field 12 of the request context builder. The added field is optional.
		// See com.gc.android.market.api.model.Market.RequestContext, field #12 for more information. 
		requestContextBuilder.setUnknownFields(UnknownFieldSet.newBuilder()
				.addField(12, UnknownFieldSet.Field.newBuilder().addLengthDelimited(ByteString.copyFromUtf8(googleClientId)).build())
				.build());
		requestBuilder.setContext(requestContextBuilder);

		// Add the FIRST sub-query to the request builder, which retrieve information about an Android application.
		// See com.gc.android.market.api.model.Market.Request.RequestGroup, field #4 for more information. Field #6
		// is set to 1 to have extended information
		ByteString appId = ByteString.copyFromUtf8(applicationId); // Convert the string
		com.google.protobuf.UnknownFieldSet.Field AppPackage = com.google.protobuf.UnknownFieldSet.Field.newBuilder()
				.addLengthDelimited(appId).build();
		com.google.protobuf.UnknownFieldSet.Field ExtendedInfo = com.google.protobuf.UnknownFieldSet.Field.newBuilder()
				.addVarint(1).build();
		UnknownFieldSet requestGroupContent24 = UnknownFieldSet.newBuilder().addField(4, AppPackage)
				.addField(6, ExtendedInfo).build();
		// Raw bytes kept so the same content can be embedded again below as a length-delimited
		// field.
		byte[] byteReqAppAndRatings1 = requestGroupContent24.toByteArray();
		requestBuilder.addRequestGroup(Market.Request.RequestGroup.newBuilder().setUnknownFields(UnknownFieldSet
				.newBuilder().addField(4, UnknownFieldSet.Field.newBuilder().addGroup(requestGroupContent24).build()).build()));

		// Add the SECOND sub-query to the request builder, which retrieves the ratings of an application
		// See com.gc.android.market.api.model.Market.Request.RequestGroup, field #5 for more information. 
		com.google.protobuf.UnknownFieldSet.Field AppPackage2 = com.google.protobuf.UnknownFieldSet.Field.newBuilder()
				.addLengthDelimited(appId).build();
		com.google.protobuf.UnknownFieldSet.Field firstValueForInt = com.google.protobuf.UnknownFieldSet.Field
				.newBuilder().addVarint(0).build();
		com.google.protobuf.UnknownFieldSet.Field secondValueForInt = com.google.protobuf.UnknownFieldSet.Field
				.newBuilder().addVarint(1).build();
		com.google.protobuf.UnknownFieldSet.Field thirdValueForInt = com.google.protobuf.UnknownFieldSet.Field
				.newBuilder().addVarint(1).build();
		UnknownFieldSet requestGroupContent25 = UnknownFieldSet.newBuilder().addField(1, AppPackage2)
				.addField(2, firstValueForInt).addField(3, secondValueForInt).addField(4, thirdValueForInt).build();
		// Fields are written in ascending number order, so byte 0 is the tag of field 1 and byte 1
		// is the id length.
		byte[] byteReqAppRating = requestGroupContent25.toByteArray();
		requestBuilder.addRequestGroup(Market.Request.RequestGroup.newBuilder().setUnknownFields(UnknownFieldSet
				.newBuilder().addField(5, UnknownFieldSet.Field.newBuilder().addGroup(requestGroupContent25).build()).build()));

		Market.Request request = requestBuilder.build();

		// Convert the Market.Request in a protocol-buffer request
		ProtoBuf protoBufRequest;
		try {
			protoBufRequest = new ProtoBuf(new ProtoBufType());
			protoBufRequest.parse(request.toByteArray());

			// Prefix with tag and length of the embedded sub-query, the length being derived from the id length
			byte[] byteReq = new byte[byteReqAppAndRatings1.length + 2];
			// 34 is the protobuf tag for field 4 with the length-delimited wire type, (4 << 3) |
			// 2. The group built above was written with group wire types instead.
			byteReq[0] = 34;
			// Content is tag, length and id for field 4, then two bytes for field 6 = 1. For an
			// 11-byte id that is 11 + 4 = 15 bytes. Both lengths are single bytes, so this holds
			// only while they stay below 128.
			byteReq[1] = (byte) (byteReqAppAndRatings1[1] + 4);
			for (int i = 2; i < byteReq.length; i++) {
				byteReq[i] = byteReqAppAndRatings1[i - 2];
			}
			// Element 0 of field 2 corresponds to the first group added to requestBuilder. It is
			// parsed again from the prefixed bytes.
			ProtoBuf req1 = protoBufRequest.getProtoBuf(2, 0);
			req1.parse(byteReq);

			byteReq = new byte[byteReqAppRating.length + 2];
			// 42 is the tag for field 5, length-delimited, (5 << 3) | 2. Content is field 1 with
			// the id plus three two-byte varint fields, so an 11-byte id gives 11 + 8 = 19.
			byteReq[0] = 42;
			byteReq[1] = (byte) (byteReqAppRating[1] + 8);
			for (int i = 2; i < byteReq.length; i++) {
				byteReq[i] = byteReqAppRating[i - 2];
			}
			// Element 1 corresponds to the second group added, the one holding field 5.
			ProtoBuf req2 = protoBufRequest.getProtoBuf(2, 1);
			req2.parse(byteReq);

		} catch (IOException e) {
			throw new AndroidMarketService.MarketException("Cannot properly build the request", e);
		}

		ProtoBuf protoBufReply = runMarketRequest(protoBufRequest);
		fromProtoBufToFile(protoBufReply,"protoor.txt");

		return parseApplicationResultOnAndroid15(protoBufReply, applicationId);
	}

	/**
	 * {@inheritDoc}
	 */
	 public List<ApplicationResult> getApplicationAndRatings(List<String> applicationIds) throws AndroidMarketService.MarketException {
		// Ten ids already produce 20 groups, because each id adds both an info group and a rating
		// group.
		if (applicationIds.size() > RATING_REQUESTS_MAXIMUM_COUNT) {
			throw new AndroidMarketService.MarketException("Too many package identifiers!");
		}

		Market.RequestContext.Builder requestContextBuilder = Market.RequestContext.newBuilder(buildRequestContext());
		Market.Request.Builder requestBuilder = Market.Request.newBuilder();

		// Add the googleClientId as a field 12 of the request context builder. The added field is optional.
		// See com.gc.android.market.api.model.Market.RequestContext, field #12 for more information. 
		requestContextBuilder.setUnknownFields(UnknownFieldSet.newBuilder()
				.addField(12, UnknownFieldSet.Field.newBuilder().addLengthDelimited(ByteString.copyFromUtf8(googleClientId)).build())
				.build());
		requestBuilder.setContext(requestContextBuilder);

		// Add the  sub-queries to the request builder, which retrieve information about Android applications.
		// See com.gc.android.market.api.model.Market.Request.RequestGroup, field #4 for more information. Field #6
		// is set to 1 to have extended information
		List<byte[]> byteReqRequestGroup4sRaw = new ArrayList<byte[]>();
		// ... and those which retrieve the ratings of an application
		// See com.gc.android.market.api.model.Market.Request.RequestGroup, field #5 for more information.
		List<byte[]> byteReqAppRatings = new ArrayList<byte[]>();
		for (String applicationId : applicationIds) {
			ByteString appId = ByteString.copyFromUtf8(applicationId);
			com.google.protobuf.UnknownFieldSet.Field AppPackage = com.google.protobuf.UnknownFieldSet.Field.newBuilder()
					.addLengthDelimited(appId).build();
			com.google.protobuf.UnknownFieldSet.Field ExtendedInfo = com.google.protobuf.UnknownFieldSet.Field
					.newBuilder().addVarint(1).build();
			UnknownFieldSet requestGroupContent24 = UnknownFieldSet.newBuilder().addField(4, AppPackage)
					.addField(6, ExtendedInfo).build();
			byteReqRequestGroup4sRaw.add(requestGroupContent24.toByteArray());
			requestBuilder.addRequestGroup(Market.Request.RequestGroup.newBuilder().setUnknownFields(UnknownFieldSet
					.newBuilder().addField(4, UnknownFieldSet.Field.newBuilder().addGroup(requestGroupContent24).build()).build()));

			// Add the second sub-query to the request builder
			com.google.protobuf.UnknownFieldSet.Field AppPackage2 = com.google.protobuf.UnknownFieldSet.Field
					.newBuilder().addLengthDelimited(appId).build();
			com.google.protobuf.UnknownFieldSet.Field firstValueForInt = com.google.protobuf.UnknownFieldSet.Field
					.newBuilder().addVarint(0).build();
			com.google.protobuf.UnknownFieldSet.Field secondValueForInt = com.google.protobuf.UnknownFieldSet.Field
					.newBuilder().addVarint(1).build();
			com.google.protobuf.UnknownFieldSet.Field thirdValueForInt = com.google.protobuf.UnknownFieldSet.Field
					.newBuilder().addVarint(1).build();
			UnknownFieldSet requestGroupContent25 = UnknownFieldSet.newBuilder().addField(1, AppPackage2)
					.addField(2, firstValueForInt).addField(3, secondValueForInt).addField(4, thirdValueForInt).build();
			byteReqAppRatings.add(requestGroupContent25.toByteArray());
			requestBuilder.addRequestGroup(Market.Request.RequestGroup.newBuilder().setUnknownFields(UnknownFieldSet
					.newBuilder().addField(5, UnknownFieldSet.Field.newBuilder().addGroup(requestGroupContent25).build()).build()));
		}
		Market.Request request = requestBuilder.build();

		// Convert the Market.Request in a protocol-buffer request
		ProtoBuf protoBufRequest;
		// Declared outside the try so the catch can name the id being embedded when parsing fails.
		int i=0; // instantiated here in order to be used later as a counter. 
		try {
			protoBufRequest = new ProtoBuf(new ProtoBufType());
			protoBufRequest.parse(request.toByteArray());

			// Byte arrays and groups were added in the same loop order, so list index i lines up
			// with groups 2*i and 2*i+1.
			for (i = 0; i < byteReqRequestGroup4sRaw.size(); i++) {
				// Embed applications information request
				byte[] bytereqinfoRaw = byteReqRequestGroup4sRaw.get(i);
				byte[] byteReq = new byte[bytereqinfoRaw.length + 2];
				byteReq[0] = 34;
				byteReq[1] = (byte) (bytereqinfoRaw[1] + 4);
				for (int j = 2; j < byteReq.length; j++) {
					byteReq[j] = bytereqinfoRaw[j - 2];
				}
				// Groups alternate per id: info at 2*i, ratings at 2*i+1. With two ids the info
				// groups are at 0 and 2 and the ratings at 1 and 3.
				ProtoBuf req1 = protoBufRequest.getProtoBuf(2, i * 2);
				req1.parse(byteReq);

				// Embed applications ratings request
				byte[] bytereqappratingRaw = byteReqAppRatings.get(i);
				byteReq = new byte[bytereqappratingRaw.length + 2];
				byteReq[0] = 42;
				byteReq[1] = (byte) (bytereqappratingRaw[1] + 8);
				for (int j = 2; j < byteReq.length; j++) {
					byteReq[j] = bytereqappratingRaw[j - 2];
				}
				ProtoBuf req2 = protoBufRequest.getProtoBuf(2, i * 2 + 1);
				req2.parse(byteReq);
			}
		} catch (IOException e) {
			throw new AndroidMarketService.MarketException(MarketException.INPUT_ERROR_CODE,
					"Cannot properly build the request regarding the application with id '" + applicationIds.get(i) + "'", e);
		}

		fromProtoBufToFile(protoBufRequest,"protoir.txt");
		
		
		ProtoBuf protoBufReply = runMarketRequest(protoBufRequest);
		fromProtoBufToFile(protoBufReply,"protoor.txt");

		List<ApplicationResult> applicationsFound = new ArrayList<ApplicationResult>();
		for (int j = 0; j < applicationIds.size(); j++) {
			// Only the even index, the info group of id j, is passed. Ids with no result are left
			// out of the returned list.
			ApplicationResult applicationResult = parseApplicationResultOnAndroid15(protoBufReply, applicationIds.get(j),  j*2, true);
			if (applicationResult != null) {
				applicationsFound.add(applicationResult);
			}
		}
		return applicationsFound;
	}

	
	
	 /**
	 * {@inheritDoc}
	 */
	public Map<String, byte[]> getApplicationIcons(List<String> applicationIds) throws MarketException {
		if (applicationIds.size() > REQUESTS_MAXIMUM_COUNT) {
			throw new MarketException("Too many application ids!");
		}

		Market.RequestContext context = buildRequestContext();
		Market.Request.Builder requestBuilder = Market.Request.newBuilder();
		for (String packageName : applicationIds) {
			requestBuilder.addRequestGroup(Market.Request.RequestGroup.newBuilder()
					.setImageRequest(Market.GetImageRequest.newBuilder().setAppId(packageName).build()));
		}

		requestBuilder.setContext(context);
		
		
		Market.Request request = requestBuilder.build();
		ProtoBuf protoBufRequest = new ProtoBuf(new ProtoBufType());
		try {
			protoBufRequest.parse(request.toByteArray());
		} catch (IOException e) {
			throw new AndroidMarketService.MarketException(MarketException.INPUT_ERROR_CODE, "Cannot properly build the request for retrieving icons of Android application from application ids",
					e);
		}
		fromProtoBufToFile(protoBufRequest,"protoii.txt");
		ProtoBuf protoBufReply = runMarketRequest(protoBufRequest); 
		fromProtoBufToFile(protoBufReply,"protooi.txt");
		Map<String, byte[]> applicationsIcons = new HashMap<String, byte[]>();
		// Reply index i answers the i-th id. A duplicated id overwrites the earlier map entry, and
		// ids with no icon get no entry.
		for (int i = 0; i < applicationIds.size(); i++) {
			byte[] applicationIcon = parseProtobufResultGetIcon(protoBufReply, i);
			if (applicationIcon != null) {
				applicationsIcons.put(applicationIds.get(i), applicationIcon);
			}
		}
		return applicationsIcons;
	}

	/**
	 * Builds a request context from the custom properties specified at construction time, after checking
	 * the Android Market security token.
	 *
	 * @return request context used in every Android Market request, which contains information required by
	 *         the Android Market to serve requests.
	 * @throws MarketException the Android Market security token is not valid.
	 */
	public Market.RequestContext buildRequestContext() throws MarketException {
		// The token is checked each time a context is built, so every request method throws here
		// before any network call.
		throwExceptionOnBadAuthenticationToken();
		// The clone leaves the shared template unchanged by the caller.
		return requestContextBuilder.clone().build();
	}

	/**
	 * Runs the request on the Android Market and waits for the response.
	 *
	 * @param request the request to be run.
	 * @return the parsed Market.Response representing the API reply.
	 * @throws MarketException an error occurred while running the request.
	 */
	private Market.Response runMarketRequestForResponse(Market.Request request) throws AndroidMarketService.MarketException {
		try {
			byte[] reply = runMarketRequest(request);
			return Market.Response.parseFrom(reply);
		} catch (MarketException e) {
			throw e; // propagate the Android Market errors
		} catch (Exception e) {
			throw new AndroidMarketService.MarketException("Could not properly execute the Android Market request",
					e);
		}
	}

	/**
	 * Runs the request on the Android Market and waits for the response.
	 *
	 * @param request the request to be run.
	 * @return the uncompressed bytes of the API reply.
	 * @throws MarketException an error occurred while running the request.
	 */
	private byte[] runMarketRequest(Market.Request request) throws MarketException, UnsupportedEncodingException,
			ClientProtocolException, IOException {
		InputStream binaryContent = runMarketRequestForInputStream(encode(request.toByteArray()));
		try {
			// The reply is read as gzip. A body without a gzip header makes this constructor throw
			// an IOException.
			GZIPInputStream gzin = new GZIPInputStream(binaryContent);
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try {
					int n = 0;
					byte[] buffer = new byte[8192];
					// read returns -1 only at end of stream. A return of 0 just loops again.
					while ((n = gzin.read(buffer)) >= 0) {
						baos.write(buffer, 0, n);
					}
					return baos.toByteArray();
				} finally {
					// Close failures are ignored so they cannot replace the returned bytes or an
					// exception already thrown. Streams close innermost first.
					try {
						baos.close();
					} catch (IOException e) {
					}
				}
			} finally {
				try {
					gzin.close();
				} catch (IOException e) {
				}
			}
		} finally {
			try {
				binaryContent.close();
			} catch (IOException e) {
			}
		}
	}

}
