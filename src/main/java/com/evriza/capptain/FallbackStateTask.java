package com.evriza.capptain;

/**
 * {@link ClientTask} notifying the connection state of a server timeout.
 *
 */
final class FallbackStateTask extends ClientTask {

	private XmppClient client;

	FallbackStateTask(XmppClient aClient) {
		client = aClient;
	}

	@Override
	public final void run() {
		// The current state decides its own successor after a server timeout.
		client.state = client.state.onServerTimeout();
	}
	
}
