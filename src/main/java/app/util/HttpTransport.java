/*
 * Sends queued records to the server over HTTP in the background and also provides static helpers
 * for reading network data. One worker thread, started by the first send, wraps every queued
 * record in a SocketTransport.writeEnvelope envelope into a single POST body. On a 200 answer it
 * hands the response stream to owner.readFrom and only then removes the records that went out. The
 * queue's monitor guards the queue and the stalled flag; the request field lets stop and retry end
 * a request from another thread. A failure before any request has succeeded drops the queue; a
 * later failure stalls until send or retry.
 */
package app.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import work.mainjt.GameSession;

/**
 * HTTP 传输任务：把排队的记录合在一个 POST 请求里发给服务器，再把应答交给所属对象读取；
 * 另有读取网络数据的静态辅助方法。
 *
 * 请求体是一条条记录，每条套上与套接字相同的信封（SocketTransport.writeEnvelope：u16 长度 + 记录）；
 * 应答体是一个批次（u8 条数，每条 u16 长度（含这 2 字节）+ 记录），由 GameSession.readFrom 读取。
 */
public final class HttpTransport extends BaseTask {
    /** 连接方式：探测地址能打开时为 2，否则为 1；0 表示还没有探测。 */
    public static byte connectionType = 0;

    /** 等待发送的记录，应答读完后才移除。 */
    private final Vector queue = new Vector();

    /** 正在进行的请求。 */
    private HttpConnection request;

    /** 上一个请求失败，等新数据或 retry 时再重发。 */
    private boolean stalled;

    /** 创建 HTTP 任务，请求发往会话的服务器地址。 */
    public HttpTransport() {
        super();
        this.requestUrl = GameSession.buildServerUrl("http://", true);
    }

    /** 读取 u16 字节长度加 UTF-8 内容的字符串。 */
    public static String read(DataInputStream in) throws IOException {
        return GameUtil.readUtf8(in, GameUtil.toUnsignedShort(in.readShort()));
    }

    /** 读满整个缓冲区，数据不够时抛出 EOFException。 */
    public static void readFully(DataInputStream in, byte[] buffer) throws IOException {
        in.readFully(buffer);
    }

    /** 把一条记录包成可读取的数据流。 */
    public static DataInputStream unpack(byte[] record) {
        return new DataInputStream(new ByteArrayInputStream(record));
    }

    /** 把内存中的数据包成输入流。 */
    public static InputStream openStream(byte[] data) {
        return new ByteArrayInputStream(data);
    }

    /** 后台线程：有记录时发出一个请求，成功后把应答批次交给所属对象。 */
    @Override
    public final void run() {
        // The loop runs only while this thread is still the worker, so after stop clears worker
        // the current pass ends the thread.
        while (this.worker == Thread.currentThread()) {
            Vector sent = new Vector();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            synchronized (this.queue) {
                // A stalled task waits even with records queued, so a failing batch is not resent
                // in a tight loop; send and retry clear stalled and notify.
                if (this.queue.isEmpty() || this.stalled) {
                    try {
                        this.queue.wait();
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                try {
                    // Records are only copied into sent, not removed, so a failed request leaves
                    // them queued for the next attempt, and records added meanwhile stay for the
                    // next batch.
                    for (int i = 0; i < this.queue.size(); i++) {
                        byte[] record = (byte[]) this.queue.elementAt(i);
                        SocketTransport.writeEnvelope(body, record);
                        sent.addElement(record);
                    }
                } catch (IOException e) {
                }
            }

            HttpConnection connection = null;
            try {
                connection = (HttpConnection) Connector.open(this.requestUrl);
                // Kept in a field so stop and retry can close it from their own threads; the catch
                // and finally compare against it.
                this.request = connection;
                // A request is out and unanswered until its batch has been read.
                requestPending = 1;
                if (!this.onlineHost.equals("")) {
                    connection.setRequestProperty("X-Online-Host", this.onlineHost);
                }
                connection.setRequestMethod("POST");
                OutputStream out = connection.openOutputStream();
                out.write(body.toByteArray());
                out.close();
                // Any status other than 200 goes through the same failure path as an I/O error.
                if (connection.getResponseCode() != 200) {
                    throw new IOException();
                }
                DataInputStream in = new DataInputStream(connection.openInputStream());
                this.owner.readFrom(in);
                in.close();
                synchronized (this.queue) {
                    for (int i = 0; i < sent.size(); i++) {
                        this.queue.removeElement(sent.elementAt(i));
                    }
                }
                requestPending = 0;
                // Bit 1 of mode marks that at least one request was answered; the catch uses it to
                // choose between giving up and stalling.
                this.mode |= 1;
                this.timestamp = GameUtil.startTime;
            } catch (Exception e) {
                // A request closed by retry or stop is not a failure of its own.
                if (this.request == connection && this.worker == Thread.currentThread()) {
                    if ((this.mode & 1) == 0) {
                        // Nothing was ever answered: the server cannot be reached.
                        dropQueued();
                        GameSession.openPage("网络连接失败！！", false);
                    } else {
                        this.stalled = true;
                    }
                }
            } finally {
                // Cleared only if still this request, so a value set by another thread is left as
                // it is.
                if (this.request == connection) {
                    this.request = null;
                }
                closeQuietly(connection);
            }
        }
    }

    /** 记录排队，并在需要时启动后台线程。 */
    @Override
    public final void send(byte[] data) {
        synchronized (this.queue) {
            this.queue.addElement(data);
            // New data ends a stall, so the failed records are resent together with this one.
            this.stalled = false;
            this.queue.notifyAll();
        }
        // The worker starts lazily; after stop has cleared it, the next send starts a new thread.
        if (this.worker == null) {
            this.worker = new Thread(this);
            this.worker.start();
        }
    }

    /** 停止任务：后台线程退出，进行中的请求被关闭。 */
    @Override
    public final void stop() {
        this.worker = null;
        this.request = (HttpConnection) closeQuietly(this.request);
        synchronized (this.queue) {
            // Wakes a waiting worker so it sees the cleared worker field and exits.
            this.queue.notifyAll();
        }
    }

    /** 丢弃还没发出的记录。 */
    @Override
    public final void dropQueued() {
        synchronized (this.queue) {
            this.queue.removeAllElements();
        }
    }

    /** 重试：关闭等不到应答的请求，再把排队的记录重新发出。 */
    @Override
    public final void retry() {
        this.request = (HttpConnection) closeQuietly(this.request);
        synchronized (this.queue) {
            // Clearing stalled lets the worker build a new request from everything still queued.
            this.stalled = false;
            this.queue.notifyAll();
        }
    }
}
