// Stands in for the capptain SDK's com.evriza.capptain.ConnectionState (the SDK is not available).
package com.evriza.capptain;

/**
 * A state of the XMPP client's connection: each event returns the next state.
 */
interface ConnectionState
{

  ConnectionState start();

  ConnectionState reconnect();

  ConnectionState onClosed();

  ConnectionState onNoNetwork();

  ConnectionState onLost();

  ConnectionState onServerTimeout();

  ConnectionState sendPing();

  ConnectionState onError(Exception exception);

  ConnectionState onConnected();

}
