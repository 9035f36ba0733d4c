/*
 * Base for on-screen widgets read from a layout stream. readHeader fills an element's neighbour
 * links, position, size, colour, value and flags from a DataInputStream, and the instance methods
 * use those fields for focus movement, hit testing and scrolling. Two bit sets are kept apart:
 * attributes holds layout and behaviour masks changed through setFlag, while flags holds mask 1
 * for visible and mask 2 for selected. Neighbour fields hold element ids, or -1 for none. Static
 * state is shared by every element: the font, the focus target id read before a panel's widgets,
 * per-kind vertical scroll in savedScroll and one horizontal scroll value.
 */
package work.widget;

import app.util.GameUtil;
import graphics.compat.canvas.Font;
import graphics.compat.canvas.Graphics;
import work.common.GameStrings;
import work.common.EventListener;
import work.mainjt.GameView;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class Element {
    private static String text = "";
    public static Font font = GameStrings.font;
    public static int initialFocusId;
    /**
     * Indexed by id / 1000, so it covers element kinds 0 to 149; getSavedScroll keeps only each
     * entry's value modulo 10000 as the vertical scroll.
     */
    public static int[] savedScroll = new int[150];
    /**
     * Only kind-32 elements without attribute 16 read this, through getScrollX.
     */
    public static int scrollX = 0;
    public EventListener parent;
    public int id;
    public int value;
    public int color;
    public short posX;
    public short posY;
    public int width;
    public int height;
    public int attributes;
    public byte group;
    public byte flags;
    public int left;
    public int top;
    public int right;
    public int bottom;

    public Element(int width, int height, int attributes) {
        // -1 in a neighbour field means there is no neighbour in that direction; readHeader
        // replaces it only for link bytes other than -1. Width and height pass through a short
        // cast, so values outside the 16-bit range wrap.
        this.left = -1;
        this.top = -1;
        this.right = -1;
        this.bottom = -1;
        this.width = (short) width;
        this.height = (short) height;
        this.attributes = attributes;
    }

    /**
     * Example: encodedId 200028003 gives tag 2, local id 28003 and prefix 28000. The read order is
     * four neighbour bytes, x, y, width and height shorts, a colour int, a value int, a flag short
     * and a state byte. The caller must have set initialFocusId first.
     */
    public static int readHeader(Element target, int encodedId, byte group, DataInputStream stream) throws IOException {
        // the digits above 10^8 of the encoded id select anchor flags
        int typeTag = encodedId / 100000000;
        // Only tags 0, 2, 4 and 7 set masks. 33554432 (0x2000000) and 2097152 (0x200000) later
        // drive panel centring and stretching in ScreenStack.loadLayout, 134217728 (0x8000000)
        // marks a widget that stretches to the bottom, and 6144 is 0x800 | 0x1000, both of them
        // centring masks.
        switch (typeTag) {
            case 0:
                target.setFlag(33554432, true);
                break;
            case 2:
                target.setFlag(134217728, true);
                break;
            case 4:
                target.setFlag(2097152, true);
                break;
            case 7:
                target.setFlag(6144, true);
                break;
        }
        int localId = encodedId % 100000000;
        // Neighbour bytes are relative to the thousand block of the local id: with prefix 28000, a
        // byte of 5 links to 28005. Because -1 means no link, a byte can reach offsets -128..127
        // other than -1.
        int prefix = localId / 1000 * 1000;
        byte link = stream.readByte();
        if (link != -1) {
            target.left = link + prefix;
        }
        link = stream.readByte();
        if (link != -1) {
            target.top = link + prefix;
        }
        link = stream.readByte();
        if (link != -1) {
            target.right = link + prefix;
        }
        link = stream.readByte();
        if (link != -1) {
            target.bottom = link + prefix;
        }
        short px = stream.readShort();
        short py = stream.readShort();
        short sw = stream.readShort();
        short sh = stream.readShort();
        int rgb = stream.readInt();
        target.value = stream.readInt();
        short attributeFlags = stream.readShort();
        // Only a positive short is ORed in, so zero and values with the high bit set leave
        // attributes unchanged.
        if (attributeFlags > 0) {
            target.setFlag(attributeFlags, true);
        }
        byte state = stream.readByte();
        target.id = localId;
        target.group = group;
        target.posX = px;
        target.posY = py;
        // Position is stored directly here rather than through setPosition, so zero coordinates
        // from the stream are kept.
        target.color = rgb;
        // Elements that have a neighbour, or that are the panel's initialFocusId target, get flag 1 and
        // the alternate colour.
        if (target.left == -1 && target.top == -1 && target.right == -1 && target.bottom == -1 && initialFocusId != target.id) {
            target.color = 16777215;
        } else {
            target.color = 16774091;
            target.setFlag(1, true);
        }
        // A zero width or height in the stream keeps the size passed to the constructor, because
        // setSize skips zeros.
        target.setSize(sw, sh);
        // State mask 8 sets the visible bit in flags, while mask 4 sets attribute 1, the same mask
        // a linked element gets.
        if ((state & 8) != 0) {
            target.setVisible(true);
        }
        if ((state & 4) != 0) {
            target.setFlag(1, true);
        }
        // loadLayout ignores this return value.
        return typeTag;
    }

    public static int getSavedScroll(int elementId) {
        // Example: id 28003 reads savedScroll[28], and a stored 10045 yields 45. Ids of 150000 and
        // above fall past the array.
        int category = elementId / 1000;
        return savedScroll[category] % 10000;
    }

    /**
     * True when the span starts below the bottom edge or ends above the top. With screenHeight
     * 320, y 330 is offscreen; y -50 with height 40 ends at -10 and is offscreen too.
     */
    public static boolean isOffscreen(int y, int height) {
        if (y > GameView.screenHeight) {
            return true;
        }
        return y + height < 0;
    }

    /**
     * Maps 1 to 2, 2 to 3 and any other value to 0.
     */
    public static int mapKind(int kind) {
        if (kind == 1) {
            return 2;
        }
        return kind == 2 ? 3 : 0;
    }

    public void release() {
    }

    public String getText() {
        return "";
    }

    public final void setOwner(EventListener owner) {
        this.parent = owner;
    }

    public final void setVisible(boolean shown) {
        if (shown) {
            this.flags = (byte) (this.flags | 1);
        } else {
            this.flags = (byte) (this.flags & (~1));
        }
    }

    public void init() {
    }

    public void onFocus() {
    }

    public void handleKey(int key, int skey, int x, int y) {
    }

    public void paint(Graphics g) {
    }

    public void onKey(int index) {
    }

    public final int getScrollX() {
        int kind = this.id / 1000;
        // Horizontal scroll applies only to ids 32000-32999 that lack attribute 16.
        return ((this.attributes & 16) != 0 || kind != 32) ? 0 : scrollX;
    }

    public final int getScrollY() {
        // Attribute 16 also pins the element against vertical scroll.
        return ((this.attributes & 16) != 0 ? 0 : getSavedScroll(this.id));
    }

    public int getCenterX() {
        // The shift floors odd sizes: posX 10 with width 41 gives 10 + 20 = 30.
        return this.posX + (this.width >> 1);
    }

    public int getCenterY() {
        return this.posY + (this.height >> 1);
    }

    /**
     * keyCodes[2] to [5] select left, top, right and bottom. Any other key returns -1, the same
     * value as a missing neighbour.
     */
    public int getNeighbour(int dir) {
        int dist = -1;
        if (dir == GameStrings.keyCodes[2]) {
            dist = this.left;
        } else if (dir == GameStrings.keyCodes[3]) {
            dist = this.top;
        } else if (dir == GameStrings.keyCodes[4]) {
            dist = this.right;
        } else if (dir == GameStrings.keyCodes[5]) {
            dist = this.bottom;
        }
        return dist;
    }

    public final boolean isVisible() {
        return (this.flags & 1) != 0;
    }

    /**
     * Selecting sets flags mask 2 and attribute mask 1. Deselecting clears only the flags bit, so
     * attribute 1 stays set.
     */
    public void setSelected(boolean selected) {
        if (selected) {
            this.flags = (byte) (this.flags | 2);
            this.attributes |= 1;
        } else {
            this.flags = (byte) (this.flags & (~2));
        }
    }

    public final boolean hasFlag(int flag) {
        return (this.attributes & flag) != 0;
    }

    public final boolean isSelected() {
        return (this.flags & 2) != 0;
    }

    public final byte getGroup() {
        return this.group;
    }

    public void setFlag(int mask, boolean enabled) {
        if (enabled) {
            this.attributes |= mask;
        } else {
            this.attributes &= ~mask;
        }
    }

    public boolean hitTest(int x, int y) {
        // The hit rectangle is raised by the scene's vertical scroll.
        int hitTop = this.posY - getScrollY();
        // Example: posY 100 with a scroll of 30 tests y from 70 to 70 + height.
        return GameUtil.isInRect(x, y, this.posX, this.posX + this.width, hitTop, hitTop + this.height);
    }

    public final int getId() {
        return this.id;
    }

    /**
     * A zero argument keeps the current size on that axis, and values are truncated to short.
     */
    public final void setSize(int w, int h) {
        if (w != 0) {
            this.width = (short) w;
        }
        if (h != 0) {
            this.height = (short) h;
        }
    }

    /**
     * Zero means keep, so this cannot move an element to coordinate 0; values are truncated to
     * short.
     */
    public final void setPosition(int x, int y) {
        if (x != 0) {
            this.posX = (short) x;
        }
        if (y != 0) {
            this.posY = (short) y;
        }
    }
}
