// Stands in for the capptain SDK's com.evriza.capptain.PingPacket (the SDK is not available).
package com.evriza.capptain;

/**
 * The keep-alive ping IQ.
 */
final class PingPacket
    extends Iq
{

}
