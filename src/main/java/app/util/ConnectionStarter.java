/*
 * Restarts a SocketTransport. It calls close every 500 ms until the old connection, both its
 * threads, its socket and its streams are released, then resets the connection and starts a fresh
 * connect thread.
 */
package app.util;

final class ConnectionStarter implements Runnable {
	private SocketTransport connection;

	ConnectionStarter(SocketTransport conn) {
		connection = conn;
	}

	public final void run() {
		// Wait until the previous connection and its threads are fully shut down.
		while (!connection.closed
				|| connection.connectThread != null
				|| !connection.receiverFinished
				|| !connection.senderFinished
				|| connection.socket != null
				|| connection.inputStream != null
				|| connection.outputStream != null) {
			try {
				connection.close();
				Thread.sleep(500L);
			} catch (InterruptedException interruptedexception) {
			}
		}
		connection.resetConnection();
		connection.connectThread = new Thread(connection.connectTask);
		connection.connectThread.start();
	}
}
