package com.evriza.capptain;

/**
 * Factory for SASL mechanisms.
 */
public interface SaslFactory {

    /**
     * Creates the SASL mechanisms for the connection.
     * 
     * @param aStream stream use for SASL negociations
     */
    SaslMechanism createMechanism(OutgoingStream aStream);
}
