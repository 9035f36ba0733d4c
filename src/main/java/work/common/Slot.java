package work.common;

final class Slot {
    public long value;
    public byte type;
    public int count;
    public int size;
    public byte flags;
    public String name;
    public String title;

    public Slot(String name, String title, int count,
                int value, byte flags) {
        // This constructor always uses type 1 and leaves size at 0.
        this.type = 1;
        this.name = name;
        this.count = count;
        this.flags = flags;
        this.value = value;
        this.title = title;
    }

    /**
     * Type is given by the caller, and name and title stay null.
     */
    public Slot(byte type, int count, long value, int size, byte flags) {
        this.type = type;
        this.value = value;
        this.count = count;
        this.size = size;
        this.flags = flags;
    }
}
