package c.a.b;

import java.io.IOException;

/**
 * Opens connections by address: "http://..." gives an HTTP connection ({@link c_2}),
 * "socket://host:port" a socket connection ({@link f}).
 */
public final class d {
    private d() {
    }

    /** Opens the connection for url; an empty, unknown or malformed address throws IOException. */
    public static e a(String url) throws IOException {
        if (url == null) {
            throw new IOException("no address");
        }
        if (url.startsWith("http://")) {
            return new c_2(url);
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
            return new f(address.substring(0, colon), port);
        }
        throw new IOException("unsupported address: " + url);
    }
}
