/*
 * Public-field record for one entry: the first constructor fixes type 1 and stores name, title and
 * an int value widened to long, while the second sets type and size and leaves name and title
 * null.
 */
package work.common;

final class Slot {
    public long value;
    public byte type;
    public int selectNumber;
    public int size;
    public byte flags;
    public String name;
    public String title;

    public Slot(String name, String title, int selectNumber,
                int value, byte flags) {
        this.type = 1;
        this.name = name;
        this.selectNumber = selectNumber;
        this.flags = flags;
        this.value = value;
        this.title = title;
    }

    public Slot(byte type, int selectNumber, long value, int size, byte flags) {
        this.type = type;
        this.value = value;
        this.selectNumber = selectNumber;
        this.size = size;
        this.flags = flags;
    }
}
