/*
 * Maps int keys to objects by boxing each key as an Integer in a Hashtable of initial capacity 5,
 * with a snapshot enumeration for walking the values.
 */
package work.common;

import java.util.Enumeration;
import java.util.Hashtable;

public final class Table {
    private Hashtable map;
    private Enumeration elementsIter;
    private Enumeration keysIter;

    public Table() {
        this.map = new Hashtable(5);
    }

    public final int resetEnumeration() {
        int size = this.map.size();
        this.elementsIter = this.map.elements();
        this.keysIter = this.map.keys();
        return size;
    }

    public final Object get(int key) {
        return this.map.get(new Integer(key));
    }

    public final void put(int key, Object value) {
        this.map.put(new Integer(key), value);
    }

    /**
     * Needs a prior resetEnumeration call, else the enumeration is null; reading past the size it
     * returned throws NoSuchElementException.
     */
    public final Object nextValue() {
        return this.elementsIter.nextElement();
    }

    public final void remove(int key) {
        this.map.remove(new Integer(key));
    }

    public final void clear() {
        this.map.clear();
    }
}
