package c.a.a;

/**
 * Record store failure: the store is missing, a record id is unknown, or the device storage
 * failed.
 */
public class e extends Exception {
    public e(String message) {
        super(message);
    }
}
