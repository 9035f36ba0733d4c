package c.a.a;

/**
 * A small stand-in of the MIDP API that the port runs against (the real one needs its emulator
 * host), over a file: javax.microedition.rms.RecordStoreException. It keeps a package outside javax, whose
 * classes the test host (Robolectric) loads outside its sandbox, where the activity is not seen.
 * Record store failure: the store is missing, a record id is unknown, or the device storage
 * failed.
 */
public class RecordStoreException extends Exception {
    public RecordStoreException(String message) {
        super(message);
    }
}
