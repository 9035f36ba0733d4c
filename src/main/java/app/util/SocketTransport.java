package app.util;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import work.mainjt.GameSession;

/**
 * Socket transport. ConnectionStarter opens it with its first record (send), and again on
 * retry once the previous connection is fully closed; connectTask opens the socket, starts
 * SendLoop and then runs the receive loop itself.
 * Each outgoing record goes out in its own envelope (writeEnvelope); the server answers with
 * batches, which the owner's readFrom reads one at a time.
 */
public final class SocketTransport extends BaseTask {
	volatile boolean closed, senderFinished, receiverFinished;
	Thread connectThread;
	Runnable connectTask;
	SocketConnection socket;
	InputStream inputStream;
	OutputStream outputStream;
	Vector sendQueue;
	long lastSendTime;
	boolean opened;

	public SocketTransport() {
		sendQueue = new Vector();
		closed = true;
		senderFinished = true;
		receiverFinished = true;
		connectTask = this;
	}

	/**
	 * The envelope of one outgoing record, the same on both transports: a u16 length, then the
	 * record (u16 opcode and tagged values, as ValueWriter builds it).
	 */
	static void writeEnvelope(OutputStream out, byte data[]) throws IOException {
		out.write(data.length >> 8);
		out.write(data.length);
		out.write(data);
	}

	final void sendData(byte data[]) throws IOException {
		// The stream is read once, so a close on another thread gives IOException, not a null.
		OutputStream out = outputStream;
		if (out == null)
			throw new IOException();
		writeEnvelope(out, data);
		out.flush();
	}

	public final void close() {
		closed = true;
		mode &= ~1;
		try {
			if (inputStream != null)
				inputStream.close();
		} catch (IOException e) {
		}
		inputStream = null;
		try {
			if (outputStream != null)
				outputStream.close();
		} catch (IOException e) {
		}
		outputStream = null;
		socket = (SocketConnection) closeQuietly(socket);
		synchronized (sendQueue) {
			sendQueue.notifyAll();
		}
	}

	final void resetConnection() {
		closed = false;
		senderFinished = false;
		receiverFinished = false;
	}

	// connectTask: open, start the sender, then receive until the connection closes.
	public final void run() {
		boolean started = false;
		try {
			socket = (SocketConnection) Connector.open("socket://" + onlineHost);
			inputStream = socket.openInputStream();
			outputStream = socket.openOutputStream();
			mode |= 1;
			timestamp = GameUtil.startTime;
			new Thread(new SendLoop(this)).start();
			started = true;
			PushbackInputStream source = new PushbackInputStream(inputStream);
			DataInputStream in = new DataInputStream(source);
			while (!closed) {
				// readFrom cannot tell the end of the stream from an empty batch, so the first
				// byte of each batch is looked at here.
				int count = source.read();
				if (count < 0)
					throw new EOFException();
				source.unread(count);
				owner.readFrom(in);
				timestamp = GameUtil.startTime;
			}
		} catch (Exception e) {
			if (!started && !closed)
				GameSession.openPage("网络连接失败！！", false);
		}
		close();
		if (!started)
			senderFinished = true;
		receiverFinished = true;
		connectThread = null;
	}

	// The socket opens with the first record: a connection that GameSession.reconnect replaces
	// before it has sent anything (connect, then the HTTP mode) never connects, so its failure
	// cannot reach the session (openPage) after its successor has taken over.
	public final void send(byte data[]) {
		boolean open;
		synchronized (sendQueue) {
			sendQueue.addElement(data);
			sendQueue.notifyAll();
			open = !opened;
			opened = true;
		}
		if (open)
			retry();
	}

	// Stops the task: the socket closes and both loops end; a start still pending opens nothing.
	public final void stop() {
		connectTask = null;
		close();
	}

	// Drops the packets not yet sent.
	public final void dropQueued() {
		synchronized (sendQueue) {
			sendQueue.removeAllElements();
		}
	}

	// Reconnects once the current connection has fully closed.
	public final void retry() {
		new Thread(new ConnectionStarter(this)).start();
	}
}
