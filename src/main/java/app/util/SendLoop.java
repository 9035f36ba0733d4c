/*
 * Sender thread for a SocketTransport: it sends queued packets oldest first, waits on the queue's
 * monitor while the queue is empty, and sets senderFinished once closed ends the loop.
 */
package app.util;

import java.io.IOException;
import work.mainjt.GameSession;

final class SendLoop implements Runnable {
	private SocketTransport connection;

	SendLoop(SocketTransport conn) {
		connection = conn;
	}

	public final void run() {
		connection.senderFinished = false;
		while (!connection.closed) {
			if (!connection.sendQueue.isEmpty()) {
				byte data[] = (byte[]) connection.sendQueue.elementAt(0);
				try {
					connection.sendData(data);
					// The packet leaves the queue only after sendData returns. On failure it stays
					// queued, the connection is closed and an error page opens.
					connection.sendQueue.removeElement(data);
				} catch (IOException e) {
					connection.close();
					GameSession.openPage("发送数据失败！！", false);
				}
				connection.lastSendTime = GameUtil.startTime;
			}
			synchronized (connection.sendQueue) {
				if (connection.sendQueue.size() == 0) {
					try {
						connection.sendQueue.wait();
					} catch (InterruptedException e) {
						GameSession.openPage("发送数据失败 ！！", false);
					}
				}
			}
		}
		connection.senderFinished = true;
	}
}
