/*
 * Fetches a device's XMPP discovery information with one HTTP GET per call and parses the body
 * into an XmppDiscoInfo, turning both network and parse failures into the single checked
 * XmppDiscoException.
 */
package com.evriza.capptain.android.service;

import com.evriza.capptain.ResponseParseException;
import com.evriza.capptain.XmppDiscoInfo;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;

/**
 * Resolves the XMPP information of a device through the discovery HTTP API.
 */
public final class XmppDiscovery {
    
    @SuppressWarnings("serial")
	public static final class XmppDiscoException extends Exception {
        
        public XmppDiscoException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
        
    }
    
    public static XmppDiscoInfo fetchDiscoInfo(String deviceId) throws XmppDiscoException {
        
        // A fresh client is built on every call, so no connections are shared between lookups.
        @SuppressWarnings("deprecation")
        HttpClient httpClient = new DefaultHttpClient(new BasicHttpParams());
        
        HttpGet getRequest = new HttpGet("http://api.prod.xmpp-disco.example/xmpp-disco?deviceID=" + deviceId);
        
        // BasicResponseHandler returns the body as a string for 2xx responses and throws
        // HttpResponseException, an IOException, for status codes of 300 and above, so those also
        // end up as XmppDiscoException.
        BasicResponseHandler responseHandler = new BasicResponseHandler();
        String response;
        try {
            response = httpClient.execute(getRequest, responseHandler);
        } catch (IOException e) {
            throw new XmppDiscoException("XMPP Disco failed", e);
        }
        
        // The connection manager is shut down once the body has been read; this line is not
        // reached when execute throws.
        httpClient.getConnectionManager().shutdown();
        
        try {
            return new XmppDiscoInfo(response);
        } catch (ResponseParseException e) {
            throw new XmppDiscoException("Failed to parse API response", e);
        }
    }
    
}
