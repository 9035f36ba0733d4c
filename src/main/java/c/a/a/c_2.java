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
 * A named record store kept in a file under the app's files directory. Records are numbered
 * from 1 and ids are not reused. Every change is written to the file at once, so the records
 * survive a restart.
 */
public final class c_2 {
    /** Open stores by name; every open of a name shares one instance. */
    private static final Hashtable open = new Hashtable();

    private final String name;

    private final File file;

    /** Ids in ascending order, and the record for each. */
    private final Vector ids = new Vector();

    private final Vector records = new Vector();

    private int nextId = 1;

    private int openCount;

    private c_2(String name, File file) {
        this.name = name;
        this.file = file;
    }

    private static File fileFor(String name) throws e {
        try {
            File dir = new File(MyMidlet.activity.getFilesDir(), "rms");
            dir.mkdirs();
            return new File(dir, URLEncoder.encode(name, "UTF-8") + ".rs");
        } catch (IOException ex) {
            throw new e(ex.toString());
        }
    }

    /** Opens the store; a missing store is created when create is true, otherwise this throws. */
    public static c_2 a(String name, boolean create) throws e {
        synchronized (open) {
            c_2 store = (c_2) open.get(name);
            if (store == null) {
                File file = fileFor(name);
                store = new c_2(name, file);
                if (file.exists()) {
                    store.load();
                } else if (create) {
                    store.save();
                } else {
                    throw new e("record store not found: " + name);
                }
                open.put(name, store);
            }
            store.openCount++;
            return store;
        }
    }

    /** Deletes the store and its records. */
    public static void a(String name) throws e {
        synchronized (open) {
            open.remove(name);
            File file = fileFor(name);
            if (!file.exists()) {
                throw new e("record store not found: " + name);
            }
            file.delete();
        }
    }

    /** Closes this opening of the store. */
    public void a() {
        synchronized (open) {
            if (--this.openCount <= 0 && open.get(this.name) == this) {
                open.remove(this.name);
            }
        }
    }

    /** Enumerates the records in ascending id order. */
    public synchronized g b() {
        int[] list = new int[this.ids.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = ((Integer) this.ids.elementAt(i)).intValue();
        }
        return new g(this, list);
    }

    /** A copy of the record with the given id. */
    public synchronized byte[] b(int id) throws e {
        byte[] data = (byte[]) this.records.elementAt(indexOf(id));
        byte[] copy = new byte[data.length];
        System.arraycopy(data, 0, copy, 0, data.length);
        return copy;
    }

    /** Adds the first len bytes of data as a new record and returns its id. */
    public synchronized int a(byte[] data, int len) throws e {
        byte[] copy = new byte[len];
        System.arraycopy(data, 0, copy, 0, len);
        int id = this.nextId++;
        this.ids.addElement(Integer.valueOf(id));
        this.records.addElement(copy);
        save();
        return id;
    }

    /** Replaces the record with the given id by the first len bytes of data. */
    public synchronized void a(int id, byte[] data, int len) throws e {
        int index = indexOf(id);
        byte[] copy = new byte[len];
        System.arraycopy(data, 0, copy, 0, len);
        this.records.setElementAt(copy, index);
        save();
    }

    /** Deletes the record with the given id. */
    public synchronized void a(int id) throws e {
        int index = indexOf(id);
        this.ids.removeElementAt(index);
        this.records.removeElementAt(index);
        save();
    }

    /** Number of records. */
    public synchronized int c() {
        return this.ids.size();
    }

    private int indexOf(int id) throws e {
        int index = this.ids.indexOf(Integer.valueOf(id));
        if (index < 0) {
            throw new e("invalid record id: " + id);
        }
        return index;
    }

    private void load() throws e {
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
            throw new e(ex.toString());
        }
    }

    private void save() throws e {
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
                throw new e("cannot write " + this.file);
            }
        } catch (IOException ex) {
            throw new e(ex.toString());
        }
    }
}
