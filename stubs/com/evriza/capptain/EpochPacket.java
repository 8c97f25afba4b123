// Stands in for the capptain SDK's com.evriza.capptain.EpochPacket (the SDK is not available).
package com.evriza.capptain;

/**
 * The IQ sent on each connection.
 */
final class EpochPacket
    extends Iq
{

}
