package javax.microedition.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A small stand-in of the MIDP API that the port runs against (the real one needs its emulator
 * host), over java.net.
 * A TCP socket connection, opened for a "socket://host:port" address.
 */
public final class SocketConnection implements Connection {
    private final Socket socket;

    SocketConnection(String host, int port) throws IOException {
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
    public void close() throws IOException {
        this.socket.close();
    }
}
