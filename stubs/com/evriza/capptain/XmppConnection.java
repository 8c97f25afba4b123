// Stands in for the capptain SDK's com.evriza.capptain.XmppConnection (the SDK is not available). There is no
// XMPP transport here: the connection keeps its listeners and tells them when it closes.
package com.evriza.capptain;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A connection to the XMPP server.
 */
public final class XmppConnection
{

  /**
   * Told of each packet received.
   */
  public interface PacketListener
  {

    void onPacket(Packet packet);

  }

  /**
   * Told when the connection closes.
   */
  public interface ConnectionListener
  {

    void onConnectionClosed();

  }

  private final List<PacketListener> packetListeners = new CopyOnWriteArrayList<PacketListener>();

  private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<ConnectionListener>();

  public void addPacketListener(PacketListener packetListener)
  {
    packetListeners.add(packetListener);
  }

  public void addConnectionListener(ConnectionListener connectionListener)
  {
    connectionListeners.add(connectionListener);
  }

  void removeListeners()
  {
    packetListeners.clear();
    connectionListeners.clear();
  }

  void close()
  {
    for (ConnectionListener connectionListener : connectionListeners)
    {
      connectionListener.onConnectionClosed();
    }
  }

}
