package javax.microedition.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A small stand-in of the MIDP API that the port runs against (the real one needs its emulator
 * host), over java.net.
 * An HTTP connection. It is not sent until the response code is asked for, so request
 * properties and the method are set first.
 */
public final class HttpConnection implements Connection {
    private final HttpURLConnection connection;

    HttpConnection(String url) throws IOException {
        this.connection = (HttpURLConnection) new URL(url).openConnection();
    }

    /** Sets a request header. */
    public void setRequestProperty(String key, String value) throws IOException {
        this.connection.setRequestProperty(key, value);
    }

    /** Sets the request method, e.g. "GET". */
    public void setRequestMethod(String method) throws IOException {
        this.connection.setRequestMethod(method);
    }

    /** Sends the request if needed and returns the HTTP status code, e.g. 200. */
    public int getResponseCode() throws IOException {
        return this.connection.getResponseCode();
    }

    /** The request body; opening it makes the request carry one (e.g. a "POST"). */
    public OutputStream openOutputStream() throws IOException {
        this.connection.setDoOutput(true);
        return this.connection.getOutputStream();
    }

    /** The response body; sends the request if needed. */
    public InputStream openInputStream() throws IOException {
        return this.connection.getInputStream();
    }

    @Override
    public void close() throws IOException {
        this.connection.disconnect();
    }
}
