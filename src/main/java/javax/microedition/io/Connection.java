package javax.microedition.io;

import java.io.IOException;

/**
 * A small stand-in of the MIDP API that the port runs against (the real one needs its emulator
 * host), over java.net.
 * An open connection made by {@link Connector#open(String)}.
 */
public interface Connection {
    /** Closes the connection. */
    void close() throws IOException;
}
