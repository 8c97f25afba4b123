// Stands in for the capptain SDK's com.evriza.capptain.XmppClient (the SDK is not available; nothing in the app
// reaches it): the owner of the connection state machine that the states and tasks of this package drive. There
// is no XMPP transport here: a connection is made once the discovery answers, and packets wait to be spooled.
package com.evriza.capptain;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import android.database.SQLException;
import android.database.sqlite.SQLiteFullException;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.evriza.capptain.android.service.XmppDiscovery;

/**
 * The XMPP client of a device: its connection state, the connection and the packets it sends.
 */
public class XmppClient
    implements XmppConnection.ConnectionListener
{

  /**
   * The default of each state: an event leaves it as it is, except closing, which goes back to the start.
   */
  class BaseState
      implements ConnectionState
  {

    public ConnectionState start()
    {
      return this;
    }

    public ConnectionState reconnect()
    {
      return this;
    }

    public ConnectionState onClosed()
    {
      return new UninitState(XmppClient.this);
    }

    public ConnectionState onNoNetwork()
    {
      return this;
    }

    public ConnectionState onLost()
    {
      return this;
    }

    public ConnectionState onServerTimeout()
    {
      return this;
    }

    public ConnectionState sendPing()
    {
      return this;
    }

    public ConnectionState onError(Exception exception)
    {
      return this;
    }

    public ConnectionState onConnected()
    {
      return this;
    }

  }

  /**
   * Closes connections off the UI thread.
   */
  final class CloseTask
      extends AsyncTask<XmppConnection, Void, Void>
  {

    @Override
    protected Void doInBackground(XmppConnection... connections)
    {
      for (XmppConnection connection : connections)
      {
        if (connection != null)
        {
          connection.close();
        }
      }
      return null;
    }

  }

  /**
   * Pings through the current state every minute while started.
   */
  final class KeepAlive
      implements Runnable
  {

    void start()
    {
      handler.removeCallbacks(this);
      handler.postDelayed(this, 60 * 1000l);
    }

    void stop()
    {
      handler.removeCallbacks(this);
    }

    public void run()
    {
      new NextStateTask(XmppClient.this).run();
      start();
    }

  }

  static final Handler handler = new Handler(Looper.getMainLooper());

  final Logger connectionLog = Logger.getLogger(XmppClient.class.getName());

  final ConnectionState disconnectedState = new DisconnectedState(this);

  final ConnectionState connectedState = new ConnectedState(this);

  final ConnectionState goneState = new BaseState();

  private final ConnectionState connectingState = new ConnectingState(this);

  ConnectionState state = new UninitState(this);

  final List<ClientListener> listeners = new ArrayList<ClientListener>();

  final KeepAlive keepAlive = new KeepAlive();

  final XmppConnection.PacketListener packetListener = new XmppConnection.PacketListener()
  {
    public void onPacket(Packet packet)
    {
      connectionLog.info("Received the packet '" + packet.getPacketId() + "'");
    }
  };

  final XmppConnection.ConnectionListener connectionListener = new XmppConnection.ConnectionListener()
  {
    public void onConnectionClosed()
    {
      connectionLog.info("Connection closed");
    }
  };

  private final String deviceId;

  private final List<Packet> outgoingPackets = new ArrayList<Packet>();

  private final PacketSpool spool = new PacketSpool("messages", new PacketSpool.SpoolListener()
  {
    public void onFull(SQLiteFullException exception)
    {
      connectionLog.warning("The spool is full");
    }

    public void onError(String operation, SQLException exception)
    {
      connectionLog.warning("The spool failed to " + operation + ": " + exception);
    }
  });

  XmppConnection connection;

  String serverJid;

  AsyncTask<Void, Void, Exception> connectTask;

  Long reconnectDelay;

  boolean networkAvailable;

  long connectedTime;

  public XmppClient(String deviceId)
  {
    this.deviceId = deviceId;
  }

  /**
   * Runs the discovery then connects, off the UI thread; the current state is told how it ended.
   */
  ConnectionState startConnecting()
  {
    connectTask = new AsyncTask<Void, Void, Exception>()
    {
      @Override
      protected Exception doInBackground(Void... parameters)
      {
        try
        {
          serverJid = XmppDiscovery.fetchDiscoInfo(deviceId).getString("domain");
          connection = new XmppConnection();
          return null;
        }
        catch (Exception exception)
        {
          return exception;
        }
      }

      @Override
      protected void onPostExecute(Exception exception)
      {
        state = exception == null ? state.onConnected() : state.onError(exception);
      }
    }.execute();
    return connectingState;
  }

  /**
   * Stops the keep-alive and detaches the listeners from the connection.
   */
  void cleanupConnection()
  {
    keepAlive.stop();
    if (connection != null)
    {
      connection.removeListeners();
    }
  }

  void disconnect()
  {
    cleanupConnection();
  }

  /**
   * Queues the packet until it is spooled.
   */
  void sendPacket(Packet packet)
  {
    synchronized (outgoingPackets)
    {
      outgoingPackets.add(packet);
    }
  }

  /**
   * Moves the queued packets into the spool.
   */
  void triggerMessagesSpooling()
  {
    synchronized (outgoingPackets)
    {
      for (Packet packet : outgoingPackets)
      {
        spool.add(packet.toXml(), System.currentTimeMillis());
      }
      outgoingPackets.clear();
    }
  }

  void reportError(String errorId, XmppDiscoInfo errorInfo)
  {
    connectionLog.warning("Error '" + errorId + "': " + errorInfo);
  }

  /**
   * An unexpected close is a lost connection.
   */
  public void onConnectionClosed()
  {
    state = state.onLost();
  }

}
