package com.evriza.capptain;

/**
 * Provides SASL mechanisms for the XMPP connection.
 */
public final class XmppSaslFactory implements SaslFactory {
    @Override
    public SaslMechanism createMechanism(OutgoingStream outgoing) {
        // Each call returns a new mechanism bound to the given stream.
        return new DefaultSaslMechanism(outgoing);
    }
}
