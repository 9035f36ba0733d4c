package c.a.a;

/**
 * A small stand-in of the MIDP API that the port runs against (the real one needs its emulator
 * host), over a file: javax.microedition.rms.RecordEnumeration. It keeps a package outside javax, whose
 * classes the test host (Robolectric) loads outside its sandbox, where the activity is not seen.
 * Enumeration of the records of a store in ascending id order. The ids are taken when the
 * enumeration is made; numRecords() counts the store's records at the time of the call.
 */
public final class RecordEnumeration {
    private final RecordStore store;

    private int[] ids;

    private int next;

    RecordEnumeration(RecordStore store, int[] ids) {
        this.store = store;
        this.ids = ids;
    }

    /** Whether another record follows. */
    public boolean hasNextElement() {
        return this.ids != null && this.next < this.ids.length;
    }

    /** Id of the next record. */
    public int nextRecordId() throws RecordStoreException {
        if (!hasNextElement()) {
            throw new RecordStoreException("no more records");
        }
        return this.ids[this.next++];
    }

    /** Content of the next record. */
    public byte[] nextRecord() throws RecordStoreException {
        return this.store.getRecord(nextRecordId());
    }

    /** Number of records now in the store. */
    public int numRecords() throws RecordStoreException {
        return this.store.getNumRecords();
    }

    /** Ends the enumeration. */
    public void destroy() {
        this.ids = null;
    }
}
