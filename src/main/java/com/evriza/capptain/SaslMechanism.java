package com.evriza.capptain;

import java.io.IOException;

/**
 * Base class for SASL mechanisms. Subclasses must implement the buildResponse()
 * method, which will perform whatever processing is needed and return a valid
 * response to the challenge.
 */
public abstract class SaslMechanism {
    private OutgoingStream stream;

    /**
     * Constructor.
     * 
     * @param aStream the stream used for SASL exchanges
     */
    public SaslMechanism(OutgoingStream aStream) {
        // All stanzas of this mechanism go out on this one stream.
        stream = aStream;
    }

    /**
     * Builds and sends the <tt>auth</tt> stanza to the server.
     * 
     * @throws IOException If a network error occurs while authenticating.
     */
    public final void sendAuth(String aHost, String aPassword, String aApplicationName) throws IOException {
        // Stanza shape: auth with mechanism and SASL namespace, then the HexEncoder-encoded
        // initial response. With a null response the element is sent empty.
        StringBuilder stanza = new StringBuilder();
        stanza.append("<auth mechanism=\"");
        stanza.append(getName());
        stanza.append("\" xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\">");
        String authenticationText = buildInitialResponse(aHost, aPassword, aApplicationName);
        if (null != authenticationText)
            stanza.append(HexEncoder.encode(authenticationText));
        stanza.append("</auth>");

        // Send the authentication to the server
        stream.send(stanza.toString());
    }

    /**
     * Builds and sends a SASL response to a challenge from the server.
     * 
     * @param challenge The challenge sent to the client by the server 
     * @throws IOException If a network error occurs while transmitting the
     *                     response to the server
     */
    public final void sendResponse(final String challenge) throws IOException {
        StringBuilder stanza = new StringBuilder();
        stanza.append("<response xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\">");
        // The challenge is decoded to bytes before buildResponse. A null result sends an empty
        // response element.
        String authenticationText = buildResponse(HexEncoder.decode(challenge));
        if (null != authenticationText)
            stanza.append(HexEncoder.encode(authenticationText));
        stanza.append("</response>");

        // Send the authentication to the server
        stream.send(stanza.toString());
    }

    /**
     * Returns the commonly used name of the SASL mechanism.
     *
     * @return Returns the common name of the SASL mechanism.
     */
    protected abstract String getName();

    /**
     * Returning null sends auth with no payload.
     */
    protected abstract String buildInitialResponse(String aHost, String aPassword, String aApplicationName);

    protected abstract String buildResponse(byte[] aChallenge);
}
