// Stands in for the capptain SDK's com.evriza.capptain.ClientListener (the SDK is not available).
package com.evriza.capptain;

/**
 * Told of the XMPP client's events.
 */
public interface ClientListener
{

  /**
   * The discovery answered that this device is gone (HTTP 410).
   */
  void onGone();

}
