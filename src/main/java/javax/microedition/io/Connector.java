package javax.microedition.io;

import java.io.IOException;

/**
 * A small stand-in of the MIDP API that the port runs against (the real one needs its emulator
 * host), over java.net.
 * Opens connections by address: "http://..." gives an HTTP connection ({@link HttpConnection}),
 * "socket://host:port" a socket connection ({@link SocketConnection}).
 */
public final class Connector {
    private Connector() {
    }

    /** Opens the connection for url; an empty, unknown or malformed address throws IOException. */
    public static Connection open(String url) throws IOException {
        if (url == null) {
            throw new IOException("no address");
        }
        if (url.startsWith("http://")) {
            return new HttpConnection(url);
        }
        if (url.startsWith("socket://")) {
            String address = url.substring("socket://".length());
            int colon = address.lastIndexOf(':');
            if (colon <= 0) {
                throw new IOException("bad address: " + url);
            }
            int port;
            try {
                port = Integer.parseInt(address.substring(colon + 1));
            } catch (NumberFormatException ex) {
                throw new IOException("bad port: " + url);
            }
            return new SocketConnection(address.substring(0, colon), port);
        }
        throw new IOException("unsupported address: " + url);
    }
}
