package com.evriza.capptain;

import android.util.Log;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;

import com.evriza.capptain.android.service.XmppDiscovery.XmppDiscoException;

final class ConnectingState extends XmppClient.BaseState {
	final XmppClient client;
	ConnectingState(XmppClient aClient) { aClient.super(); client = aClient; }

	/**
	 * Stops the pending connect attempt and closes the half-open connection in a background task.
	 */
	private void abortConnect() {
		client.connectTask.cancel(true);
		client.new CloseTask()
			.execute(new XmppConnection[] { client.connection });
	}

	@Override
	public String toString() { return "Connecting"; }

	@Override
	public ConnectionState onClosed() {
		abortConnect();
		return super.onClosed();
	}

	@Override
	public ConnectionState onNoNetwork() {
		abortConnect();
		return client.disconnectedState;
	}

	@Override
	public ConnectionState onError(Exception e) {
		// Generate error id
		String errorId = "xmpp/" + e.getClass().getSimpleName().replaceAll("(Exception|Error)$", "");
		if (e instanceof XmppDiscoException) {
			// Add XMPP HTTP discovery HTTP response code to error Id if available
			Throwable cause = e.getCause();
			if (cause != null && cause instanceof HttpResponseException) {
				int status = ((HttpResponseException)cause).getStatusCode();
				if (status == HttpStatus.SC_GONE) {
					// HTTP 410 Gone: notify listeners
					for (ClientListener listener : client.listeners)
						listener.onGone();
					// HTTP 410 is final: listeners are told, and no error is reported and no retry
					// is scheduled.
					return client.goneState;
				}
				// Example: a 503 from discovery gives "xmpp-disco/503".
				errorId = "xmpp-disco/" + status;
			}
			else
				errorId = "xmpp-disco";
		} else if (e instanceof XmppStreamException) {
			// Process special XMPP stream errors develop a specific error Id

			// Try error condition
			XmppError conflict = ((XmppStreamException) e).getError();
			if (conflict != null)
				errorId = "xmpp/" + conflict.getCondition();

			// Try streamError condition
			StreamError streamError = ((XmppStreamException) e).getStreamError();
			if (streamError != null)
				errorId = "xmpp/stream/" + streamError.getCode();
			else if (conflict == null && e.getCause() != null)
				errorId = "xmpp/" + e.getCause().getClass().getSimpleName().replaceAll("(Exception|Error)$", "");
			else if (conflict == null)
				errorId = "xmpp";
		}

		// Add exception stack trace to error info
		XmppDiscoInfo errorInfo = new XmppDiscoInfo();
		try {
			errorInfo.put("stackTrace", Log.getStackTraceString(e));
		} catch (ResponseParseException e1) {
			// The checked parse failure becomes unchecked because onError cannot throw it.
			throw new RuntimeException(e1);
		}

		client.reportError(errorId, errorInfo);

		// Handle reconnect delay: if an exception occured on a previous connect attempt, double the delay
		if (client.reconnectDelay == null)
			client.reconnectDelay = 60 * 1000l; // 1 minute
		else
			client.reconnectDelay = Math.min(2 * client.reconnectDelay, 60 * 60 * 1000l);  // 60 minutes max

		// Start reconnect delay
		// The delay doubles on each failed attempt: 1, 2, 4, 8, 16, 32, then stays at 60 minutes.
		// onConnected resets it to null.
		XmppClient.handler.postDelayed(new Runnable() {
			public void run() {
				// The retry is dropped if the network went away. Whatever state is current when it
				// fires handles reconnect.
				if (client.networkAvailable) {
					client.state = client.state.reconnect();
				}
			}
		}, client.reconnectDelay);

		// The client waits here until the delayed retry fires.
		return client.disconnectedState;
	}

	/**
	 * A success resets the backoff, so the next failure waits 1 minute again.
	 */
	@Override
	public ConnectionState onConnected() {
		// Reset reconnect delay
		client.reconnectDelay = null;

		// When connected, emit an "epoch" info
		EpochPacket epoch = new EpochPacket();
		epoch.setType(Iq.Type.SET);
		epoch.setTo(client.serverJid);
		epoch.setPacketId("epoch");
		client.sendPacket(epoch);

		// Record connected time
		client.connectedTime = System.currentTimeMillis();

		// Register listeners on the connection
		try {
			// Any runtime failure while registering listeners or starting keep-alive is handled as
			// a lost connection, which starts a new attempt.
			client.connection.addPacketListener(client.packetListener);
			client.connection.addConnectionListener(client.connectionListener);
			client.connection.addConnectionListener(client);
			
			client.keepAlive.start();
			return client.connectedState;
		} catch (RuntimeException ex) {
			// Treat failures as a lost connection
			return client.connectedState.onLost();
		}
	}
}
