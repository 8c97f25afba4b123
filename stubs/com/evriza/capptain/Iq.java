// Stands in for the capptain SDK's com.evriza.capptain.Iq (the SDK is not available).
package com.evriza.capptain;

/**
 * An IQ stanza.
 */
public class Iq
    extends Packet
{

  public enum Type
  {
    GET, SET
  }

  private Type type = Type.GET;

  public void setType(Type type)
  {
    this.type = type;
  }

  @Override
  String toXml()
  {
    return "<iq id=\"" + packetId + "\" to=\"" + to + "\" type=\"" + type.name().toLowerCase() + "\"/>";
  }

}
