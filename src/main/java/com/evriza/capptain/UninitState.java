package com.evriza.capptain;

final class UninitState extends XmppClient.BaseState {
	private XmppClient client = null;
	UninitState(XmppClient aClient) { aClient.super(); client = aClient; }

	@Override
	public String toString() { return "Uninit"; }

	@Override
	public ConnectionState start() {
		// With no network, waits disconnected; otherwise starts connecting straight away.
		return client.networkAvailable ? client.disconnectedState.reconnect() : client.disconnectedState;
	}
}
