// Stands in for the capptain SDK's com.evriza.capptain.Packet (the SDK is not available).
package com.evriza.capptain;

/**
 * An XMPP stanza.
 */
public abstract class Packet
{

  String packetId;

  String to;

  public String getPacketId()
  {
    return packetId;
  }

  public void setPacketId(String packetId)
  {
    this.packetId = packetId;
  }

  public void setTo(String to)
  {
    this.to = to;
  }

  abstract String toXml();

}
