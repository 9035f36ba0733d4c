package c.a.a;

/**
 * Enumeration of the records of a store in ascending id order. The ids are taken when the
 * enumeration is made; e() counts the store's records at the time of the call.
 */
public final class g {
    private final c_2 store;

    private int[] ids;

    private int next;

    g(c_2 store, int[] ids) {
        this.store = store;
        this.ids = ids;
    }

    /** Whether another record follows. */
    public boolean b() {
        return this.ids != null && this.next < this.ids.length;
    }

    /** Id of the next record. */
    public int d() throws e {
        if (!b()) {
            throw new e("no more records");
        }
        return this.ids[this.next++];
    }

    /** Content of the next record. */
    public byte[] c() throws e {
        return this.store.b(d());
    }

    /** Number of records now in the store. */
    public int e() throws e {
        return this.store.c();
    }

    /** Ends the enumeration. */
    public void a() {
        this.ids = null;
    }
}
