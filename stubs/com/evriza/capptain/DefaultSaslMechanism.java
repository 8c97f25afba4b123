// Stands in for the capptain SDK's com.evriza.capptain.DefaultSaslMechanism (the SDK is not available): here the
// PLAIN mechanism.
package com.evriza.capptain;

/**
 * The PLAIN SASL mechanism: the application name and the password, with no challenge.
 */
final class DefaultSaslMechanism
    extends SaslMechanism
{

  DefaultSaslMechanism(OutgoingStream stream)
  {
    super(stream);
  }

  @Override
  protected String getName()
  {
    return "PLAIN";
  }

  @Override
  protected String buildInitialResponse(String host, String password, String applicationName)
  {
    return "\0" + applicationName + "\0" + password;
  }

  @Override
  protected String buildResponse(byte[] challenge)
  {
    return null;
  }

}
