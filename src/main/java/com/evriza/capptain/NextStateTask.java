package com.evriza.capptain;

/**
 * A task which will set the next connection state.
 *
 */
final class NextStateTask extends ClientTask {
	private XmppClient client = null;

	NextStateTask(XmppClient aClient) {
		client = aClient;
	}

	@Override
	public void run() {
		// The state returned by sendPing becomes the client's current state.
		client.state = client.state.sendPing();
	}
}
