// Stands in for the capptain SDK's com.evriza.capptain.PacketExtension (the SDK is not available).
package com.evriza.capptain;

/**
 * An extension element of a stanza.
 */
public interface PacketExtension
{

}
