package c.a.b;

import java.io.IOException;

import core.net.io.NetHandle;

/**
 * An open connection made by {@link d#a(String)}.
 */
public interface e extends NetHandle {
    /** Closes the connection. */
    void a() throws IOException;
}
