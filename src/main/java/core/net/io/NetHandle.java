package core.net.io;

/**
 * Any open network connection.
 */
public interface NetHandle {
}
