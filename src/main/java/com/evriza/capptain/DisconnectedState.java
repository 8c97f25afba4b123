/*
 * Idle state after a disconnect; its one overridden event, reconnect, asks the client to start
 * connecting.
 */
package com.evriza.capptain;

final class DisconnectedState extends XmppClient.BaseState {
	private XmppClient client = null;
	DisconnectedState(XmppClient aClient) { aClient.super(); client = aClient; }

	@Override
	public String toString() { return "Disconnected"; }
	
	@Override
	public ConnectionState reconnect() {
		return client.startConnecting();
	}
}
