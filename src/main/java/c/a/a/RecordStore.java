package c.a.a;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;

import work.mainjt.JtAct.MyMidlet;

/**
 * A small stand-in of the MIDP API that the port runs against (the real one needs its emulator
 * host), over a file: javax.microedition.rms.RecordStore. It keeps a package outside javax, whose
 * classes the test host (Robolectric) loads outside its sandbox, where the activity is not seen.
 * A named record store kept in a file under the app's files directory. Records are numbered
 * from 1 and ids are not reused. Every change is written to the file at once, so the records
 * survive a restart.
 */
public final class RecordStore {
    /** Open stores by name; every open of a name shares one instance. */
    private static final Hashtable open = new Hashtable();

    private final String name;

    private final File file;

    /** Ids in ascending order, and the record for each. */
    private final Vector ids = new Vector();

    private final Vector records = new Vector();

    private int nextId = 1;

    private int openCount;

    private RecordStore(String name, File file) {
        this.name = name;
        this.file = file;
    }

    private static File fileFor(String name) throws RecordStoreException {
        try {
            File dir = new File(MyMidlet.activity.getFilesDir(), "rms");
            dir.mkdirs();
            return new File(dir, URLEncoder.encode(name, "UTF-8") + ".rs");
        } catch (IOException ex) {
            throw new RecordStoreException(ex.toString());
        }
    }

    /** Opens the store; a missing store is created when create is true, otherwise this throws. */
    public static RecordStore openRecordStore(String name, boolean create) throws RecordStoreException {
        synchronized (open) {
            RecordStore store = (RecordStore) open.get(name);
            if (store == null) {
                File file = fileFor(name);
                store = new RecordStore(name, file);
                if (file.exists()) {
                    store.load();
                } else if (create) {
                    store.save();
                } else {
                    throw new RecordStoreException("record store not found: " + name);
                }
                open.put(name, store);
            }
            store.openCount++;
            return store;
        }
    }

    /** Deletes the store and its records. */
    public static void deleteRecordStore(String name) throws RecordStoreException {
        synchronized (open) {
            open.remove(name);
            File file = fileFor(name);
            if (!file.exists()) {
                throw new RecordStoreException("record store not found: " + name);
            }
            file.delete();
        }
    }

    /** Closes this opening of the store. */
    public void closeRecordStore() {
        synchronized (open) {
            if (--this.openCount <= 0 && open.get(this.name) == this) {
                open.remove(this.name);
            }
        }
    }

    /** Enumerates the records in ascending id order. */
    public synchronized RecordEnumeration enumerateRecords() {
        int[] list = new int[this.ids.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = ((Integer) this.ids.elementAt(i)).intValue();
        }
        return new RecordEnumeration(this, list);
    }

    /** A copy of the record with the given id. */
    public synchronized byte[] getRecord(int id) throws RecordStoreException {
        byte[] data = (byte[]) this.records.elementAt(indexOf(id));
        byte[] copy = new byte[data.length];
        System.arraycopy(data, 0, copy, 0, data.length);
        return copy;
    }

    /** Adds the first len bytes of data as a new record and returns its id. */
    public synchronized int addRecord(byte[] data, int len) throws RecordStoreException {
        byte[] copy = new byte[len];
        System.arraycopy(data, 0, copy, 0, len);
        int id = this.nextId++;
        this.ids.addElement(Integer.valueOf(id));
        this.records.addElement(copy);
        save();
        return id;
    }

    /** Replaces the record with the given id by the first len bytes of data. */
    public synchronized void setRecord(int id, byte[] data, int len) throws RecordStoreException {
        int index = indexOf(id);
        byte[] copy = new byte[len];
        System.arraycopy(data, 0, copy, 0, len);
        this.records.setElementAt(copy, index);
        save();
    }

    /** Deletes the record with the given id. */
    public synchronized void deleteRecord(int id) throws RecordStoreException {
        int index = indexOf(id);
        this.ids.removeElementAt(index);
        this.records.removeElementAt(index);
        save();
    }

    /** Number of records. */
    public synchronized int getNumRecords() {
        return this.ids.size();
    }

    private int indexOf(int id) throws RecordStoreException {
        int index = this.ids.indexOf(Integer.valueOf(id));
        if (index < 0) {
            throw new RecordStoreException("invalid record id: " + id);
        }
        return index;
    }

    private void load() throws RecordStoreException {
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(this.file));
            try {
                this.nextId = in.readInt();
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    this.ids.addElement(Integer.valueOf(in.readInt()));
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    this.records.addElement(data);
                }
            } finally {
                in.close();
            }
        } catch (IOException ex) {
            throw new RecordStoreException(ex.toString());
        }
    }

    private void save() throws RecordStoreException {
        try {
            File temp = new File(this.file.getPath() + ".tmp");
            DataOutputStream out = new DataOutputStream(new FileOutputStream(temp));
            try {
                out.writeInt(this.nextId);
                out.writeInt(this.ids.size());
                for (int i = 0; i < this.ids.size(); i++) {
                    byte[] data = (byte[]) this.records.elementAt(i);
                    out.writeInt(((Integer) this.ids.elementAt(i)).intValue());
                    out.writeInt(data.length);
                    out.write(data);
                }
            } finally {
                out.close();
            }
            if (!temp.renameTo(this.file)) {
                throw new RecordStoreException("cannot write " + this.file);
            }
        } catch (IOException ex) {
            throw new RecordStoreException(ex.toString());
        }
    }
}
