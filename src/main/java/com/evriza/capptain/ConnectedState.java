/*
 * Holds the XMPP client's behaviour while connected. Each overridden event returns the state the
 * client moves to next. Close, no-network and server timeout also close the connection in a
 * background CloseTask. Lost and server timeout start a new connect attempt after triggering
 * message spooling. sendPing sends a ping IQ and stays in this state.
 */
package com.evriza.capptain;

final class ConnectedState extends XmppClient.BaseState {
	private XmppClient client = null;
	ConnectedState(XmppClient aClient) { aClient.super(); client = aClient; }

	@Override
	public String toString() { return "Connected"; }

	@Override
	public ConnectionState onClosed() {
		client.cleanupConnection();
		client.new CloseTask()
			.execute(new XmppConnection[] { client.connection });
		client.connectionLog.info("Closed");
		// After the cleanup and the background close, the base class picks the resulting state.
		return super.onClosed();
	}

	@Override
	public ConnectionState onNoNetwork() {
		client.cleanupConnection();
		client.connectionLog.info("Disconnected (no network)");
		client.triggerMessagesSpooling();
		client.new CloseTask()
			.execute(new XmppConnection[] { client.connection });
		// Unlike onLost, no connect attempt starts here, so the client waits in the disconnected
		// state until reconnect is called.
		return client.disconnectedState;
	}

	@Override
	public ConnectionState onLost() {
		client.cleanupConnection();
		client.connectionLog.warning("Lost");
		client.triggerMessagesSpooling();
		return client.startConnecting();
	}

	@Override
	public ConnectionState onServerTimeout() {
		// Uses disconnect rather than cleanupConnection, which the other handlers call before
		// closing.
		client.disconnect();
		client.new CloseTask()
			.execute(new XmppConnection[] { client.connection });
		client.connectionLog.warning("Disconnected (server timeout)");
		client.triggerMessagesSpooling();
		return client.startConnecting();
	}

	@Override
	public ConnectionState sendPing() {
		PingPacket iq = new PingPacket();
		iq.setTo(client.serverJid);
		// The fixed packet id lets a filter such as PacketIdFilter pick out the matching reply.
		iq.setPacketId("ping");
		client.sendPacket(iq);
		return this;
	}
}
