package c.a.b;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A TCP socket connection, opened for a "socket://host:port" address.
 */
public final class f implements e {
    private final Socket socket;

    f(String host, int port) throws IOException {
        this.socket = new Socket(host, port);
    }

    /** The stream of bytes received from the peer. */
    public InputStream openInputStream() throws IOException {
        return this.socket.getInputStream();
    }

    /** The stream of bytes sent to the peer. */
    public OutputStream openOutputStream() throws IOException {
        return this.socket.getOutputStream();
    }

    @Override
    public void a() throws IOException {
        this.socket.close();
    }
}
