/*
 * Keeps the open GameScene panels in a Vector with the topmost at the end, and drives them each
 * frame. show finds a scene by kind (id / 1000) or loads its layout from a "u<kind>.ui" resource,
 * then pushes it and may advance the hint sequence. updateElements runs before drawAll. It walks
 * the stack top-down, gives input only to the topmost visible scene, turns touch drags into
 * scrolling or arrow keys, and records firstPainted. drawAll paints upward from that index, then
 * adds the hint bubble and the GameMenu layer. Hint steps are Value[] entries, and currentHint
 * indexes the active one.
 */
package work.widget;

import app.util.BooleanValue;
import app.util.GameUtil;
import app.util.Value;
import graphics.compat.canvas.Graphics;
import work.common.GameStrings;
import work.common.ImageCache;
import work.common.EventListener;
import work.mainjt.AppState;
import work.mainjt.GameMenu;
import work.mainjt.GameSession;
import work.mainjt.GameView;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public final class ScreenStack {
    private static ScreenStack instance;
    /**
     * Each entry is a Value[]: [0] is the target element id, whose thousands give the scene kind;
     * [1] is the index passed to that element's onKey; [2] is the bubble text. The field is null
     * after reset.
     */
    public static Vector hintSteps;
    /**
     * -1 means no active hint; drawAll and advanceHint check it before touching hintSteps.
     */
    public static int currentHint = -1;
    private static Vector stack = new Vector(5);
    /**
     * Set by updateElements each frame; drawAll starts painting at this index, so scenes below it
     * are not drawn.
     */
    private static int firstPainted = 0;

    public ScreenStack() {
        GameUtil.initIcons();
    }

    public static ScreenStack getInstance() {
        if (instance == null) {
            instance = new ScreenStack();
        }
        return instance;
    }

    /**
     * A scene matches when its id equals kind * 1000, so kind 28 finds id 28000; the search starts
     * at the top, so the most recently pushed match wins.
     */
    public static GameScene findByKind(int kind) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            GameScene elem = (GameScene) stack.elementAt(i);
            if (elem != null && elem.getId() == kind * 1000) {
                return elem;
            }
        }
        return null;
    }

    /** The top panel whose paging slots ask for pages of opcode/sub, or null. */
    public static GameScene findPaging(int opcode, int sub) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            GameScene elem = (GameScene) stack.elementAt(i);
            // pageSlots indices 2 and 3 hold the opcode and sub; scenes with null pageSlots are
            // skipped.
            if (elem != null && elem.pageSlots != null && elem.pageSlots[2].intValue() == opcode && elem.pageSlots[3].intValue() == sub) {
                return elem;
            }
        }
        return null;
    }

    public static GameScene show(int kind, byte flags, GameScene panel) {
        if (kind == 2) {
            GameSession.state = 0;
        }
        // Flags of exactly 2 clear the stack first: closeExcept(0) releases everything except id
        // 3000 (and id 0), then closeKind(3) releases 3000 as well.
        if (2 == flags) {
            closeExcept(0);
            closeKind(3);
        }
        GameScene scene = findByKind(kind);
        boolean alreadyOpen = scene != null;
        if (!alreadyOpen && panel != null) {
            // kinds 29 and 30 share the layout of kind 28
            scene = loadLayout(panel, (29 != kind && 30 != kind) ? kind : 28);
        }
        // When the kind is not open and no panel is given, or the layout fails to load, the method
        // returns null and the stack is unchanged.
        if (scene != null) {
            // onEnter runs only for a newly loaded scene, not when an open one is shown again.
            if (!alreadyOpen) {
                scene.onEnter();
            }
            // Flags mask 2 makes the scene visible, and mask 1 keeps the other scenes. Without
            // mask 1, the whole stack is dropped without release. With it, any scene of the same
            // id is removed without release and this scene is pushed on top, so showing an open
            // kind moves it up.
            scene.setVisible((flags & 2) != 0);
            if ((flags & 1) == 0) {
                stack.removeAllElements();
            } else {
                removeByKind(kind * 1000, false);
            }
            stack.addElement(scene);
            // This runs after the push because advanceHint checks that the current step's scene is
            // still on the stack.
            advanceHint(scene);
            return scene;
        }
        return null;
    }

    public static GameScene showTip(String text) {
        GameMenu menu = GameMenu.getInstance();
        // Turns off menu polling, then shows a notice with an empty title, align 112 and duration
        // 3500.
        menu.canPoll = false;
        return showNotice("", text, 112, 3500L);
    }

    public static GameScene openDialog(String title, String text, int selected, int color, boolean locked, EventListener owner, String[] extra) {
        GameScene dialog = findByKind(1);
        // An open dialog whose value slot 0 holds true blocks a new one, and the method returns
        // null. Otherwise any open dialog is released and replaced.
        if (dialog == null || !((BooleanValue) dialog.getValue(0)).value) {
            if (dialog != null) {
                closeKind(1);
            }
            dialog = createPanel(1);
            AppState.getInstance().openDialog(title, text, selected, color, locked, owner, dialog, extra);
            // Clearing the pending keys stops the key that opened the dialog from also acting on
            // it.
            GameView.lastKey = 0;
            GameView.dirKey = 0;
            return dialog;
        }
        return null;
    }

    public static GameScene showNotice(String title, String text, int align, long duration) {
        GameScene scene = createPanel(50);
        int h = AppState.getInstance().showNotice(title, text, align, duration, scene);
        // Subtraction binds before the shift, so screenHeight 320 and h 100 give y 110, centring
        // the notice vertically.
        int y = GameView.screenHeight - h >> 1;
        AppState.getInstance().setPanelY(y, scene);
        return scene;
    }

    /**
     * Reads "u" + id + ".ui"; for example, id 28 reads u28.ui. The order is: panel id int,
     * attribute byte, element header, initialFocusId byte, left and top bytes, widget count, then the
     * widgets. It returns null when the resource is missing or the panel header fails. A failure
     * inside the widget list keeps the panel with the widgets read so far.
     */
    private static GameScene loadLayout(GameScene out, int id) {
        StringBuffer buf = GameUtil.appendString((StringBuffer) null, "u");
        GameUtil.appendLong(buf, id);
        GameUtil.appendString(buf, ".ui");
        String resource = buf.toString();
        DataInputStream stream = null;
        try {
            InputStream raw = GameUtil.openRawResource(resource);
            stream = new DataInputStream(raw);
            // A missing resource returns null before any read, and an exception while opening is
            // swallowed.
            if (raw == null) {
                return null;
            }
        } catch (Exception ex) {
        }
        GameScene panel = null;
        try {
            if (out == null) {
                return null;
            }
            // The panel is registered as its own owner before anything is read.
            out.setOwner(out);
            int encodedId = stream.readInt();
            byte layoutAttr = stream.readByte();
            panel = out;
            Element.readHeader(panel, encodedId, layoutAttr, stream);
            // Design coordinates are kept so the widgets, whose positions use the same file space,
            // can be shifted by however far centring moves the panel.
            panel.designX = panel.posX;
            panel.designY = panel.posY;
            // Mask 0x2000000 (type tag 0) also sets 0x200000, which centres the panel horizontally
            // below and lets bottom-anchored widgets stretch.
            if ((panel.attributes & 0x2000000) != 0) {
                panel.setFlag(2097152, true);
            }
            if ((panel.attributes & 0x200000) != 0
                    || (panel.attributes & 0x1000) != 0) {
                // Example: screenWidth 240 and width 200 give (240 - 200) >> 1 = 20; a panel wider
                // than the screen goes to 0.
                int px = panel.width > GameView.screenWidth ? 0 : GameView.screenWidth - panel.width >> 1;
                panel.posX = (short) px;
            }
            if ((panel.attributes & 0x800) != 0) {
                int xt = panel.width > GameView.screenWidth ? 0 : GameView.screenWidth - panel.width >> 1;
                int yt = panel.height > GameView.screenHeight ? 0 : GameView.screenHeight - panel.height >> 1;
                // setPosition ignores zeros, so on an axis where the panel is oversized it keeps
                // its position from the file.
                panel.setPosition(xt, yt);
            }
            // This must be read before the widgets, because readHeader compares each widget id
            // with initialFocusId to mark it.
            Element.initialFocusId = stream.readByte();
            if (Element.initialFocusId > 0) {
                // Example: byte 3 in a panel with local id 28000 gives 28003, which becomes the
                // panel's right link. A zero or negative byte keeps its raw value and sets no
                // link.
                Element.initialFocusId = Element.initialFocusId + (encodedId % 100000000);
                panel.right = Element.initialFocusId;
            }
            // The left and top bytes are added to the full encodedId, type-tag digits included.
            // The neighbour links in readHeader use only the local id's block.
            int lBase = stream.readByte() + encodedId;
            int tBase = stream.readByte() + encodedId;
            panel.left = lBase;
            panel.top = tBase;
            panel.init();
        } catch (Exception ex) {
            try {
                stream.close();
            } catch (Exception e) {
            }
            return null;
        }
        try {
            int count = stream.readByte();
            // A negative count throws here and is caught below, so the panel comes back with no
            // widgets.
            panel.elementOrder = new int[count];
            for (int i = 0; i < count; i++) {
                int[] ids = panel.elementOrder;
                int encodedId = stream.readInt();
                int kind = stream.readByte();
                Object widget = null;
                // Kind 2 reads, after the header: text, image id, sub id, one skipped byte and the
                // icon flag byte. An icon is bound only when the image id is positive.
                if (kind == 2) {
                    MenuItem item = new MenuItem("", 0, 0, (byte) 0);
                    widget = item;
                    Element.readHeader((Element) widget, encodedId, (byte) kind, stream);
                    item.setText(stream.readUTF());
                    int imgId = stream.readInt();
                    byte subId = stream.readByte();
                    stream.readByte();
                    if (imgId > 0) {
                        item.bindIcon(new ImageCache(imgId, subId));
                    }
                    int iconMode = 0;
                    int iconFlags = stream.readByte();
                    // Icon flag 1 takes precedence over flag 2.
                    if ((iconFlags & 1) != 0) {
                        iconMode = 1;
                    } else if ((iconFlags & 2) != 0) {
                        iconMode = 2;
                    }
                    item.setIconAlpha(MenuItem.mapKind(iconMode));
                    item.init();
                } else if (kind == 4) {
                    // Kinds 4 and 12 read their whole record through their own static readers.
                    widget = ItemList.read(encodedId, (byte) kind, stream);
                } else if (kind == 7) {
                    TextInput input = new TextInput("");
                    widget = input;
                    Element.readHeader((Element) widget, encodedId, (byte) kind, stream);
                    input.setMaxLength(stream.readByte());
                    // Kind 7 reads a max length byte, then one UTF string that is discarded, then
                    // an input flag byte.
                    stream.readUTF();
                    int inputFlags = stream.readByte();
                    // Flag 8 gives mode 1, otherwise flag 4 gives mode 2. Flag 2 sets attribute 64
                    // and overrides the mode with 4. Flag 1 sets attribute 32 on its own.
                    if ((inputFlags & 8) != 0) {
                        input.setInputMode(1);
                    } else if ((inputFlags & 4) != 0) {
                        input.setInputMode(2);
                    }
                    if ((inputFlags & 2) != 0) {
                        input.setFlag(64, true);
                        input.setInputMode(4);
                    }
                    if ((inputFlags & 1) != 0) {
                        input.setFlag(32, true);
                    }
                    input.init();
                } else if (kind == 11) {
                    ScrollList list = new ScrollList(0, 0, 64);
                    widget = list;
                    Element.readHeader((Element) widget, encodedId, (byte) kind, stream);
                    // Kind 11 takes all its list items from one UTF string.
                    list.addItemsFromList(stream.readUTF());
                    list.init();
                } else if (kind == 12) {
                    widget = GridWidget.load(encodedId, (byte) kind, stream);
                }
                // Widgets move by the panel's offset from its design position: designX 0, posX 20
                // and widget x 10 give 30.
                if (widget != null) {
                    ((Element) widget).setPosition(((Element) widget).posX - panel.designX + panel.posX,
                            ((Element) widget).posY - panel.designY + panel.posY);
                    int bottomMargin = 0;
                    // The bottom margin is the panel space below a bottom-anchored widget,
                    // measured after the shift.
                    if ((((Element) widget).attributes & 0x8000000) != 0) {
                        bottomMargin = (short) (panel.height - ((Element) widget).posY - ((Element) widget).height);
                    }
                    int screenH = Math.max(panel.height, GameView.screenHeight);
                    // Stretching needs both widget mask 0x8000000 and panel mask 0x200000.
                    // Example: panel height 300 and screen 320 give screenH 320; a widget at y 50
                    // with height 200 has margin 50 and grows to 220. Grids get a visible row
                    // count from that height instead.
                    if ((((Element) widget).attributes & 0x8000000) != 0
                            && (panel.attributes & 0x200000) != 0) {
                        if (kind == 12) {
                            int h = screenH - ((Element) widget).posY - bottomMargin;
                            ((GridWidget) widget).setVisibleRows(h);
                        } else {
                            ((Element) widget).setSize(0, screenH - ((Element) widget).posY - bottomMargin);
                        }
                    }
                    panel.addElement((Element) widget);
                }
                // Every entry's encodedId is recorded in order, including an unknown kind that
                // adds no widget.
                ids[i] = encodedId;
            }
        } catch (Exception e) {
            // a truncated widget list keeps the widgets read so far
        }
        try {
            stream.close();
        } catch (Exception e) {
        }
        // The panel is returned even when the widget list ended early.
        return panel;
    }

    public static void updateElements(int action, int key, int x, int y) {
        // Any exception ends the walk silently for this frame, and the remaining scenes get no
        // tick.
        try {
            int n = stack.size();
            boolean first = true;
            // Reset every call; if no scene qualifies, drawAll paints from index 0.
            firstPainted = 0;
            // Walks from the top of the stack down. Only the first active scene gets input; the
            // rest are handled with no input. The size check is repeated because handleKey can close
            // scenes while the loop runs.
            for (int i = n - 1; i >= 0 && i < stack.size(); i--) {
                GameScene top = (GameScene) stack.elementAt(i);
                if (!top.isVisible()) {
                    continue;
                }
                if (first) {
                    first = false;
                    // A top scene that refuses input gets an idle tick. Since first is already
                    // false, the scenes below also get only idle ticks this frame.
                    if (!top.acceptsInput(key, x, y)) {
                        top.handleKey(0, 0, -1, -1);
                        continue;
                    }
                    int consumed = 0;
                    // The shifts round offsets down to even, so 7 becomes 6 and -7 becomes -8, and
                    // a 1-pixel drift is ignored. A horizontal drag wins when both offsets are
                    // nonzero.
                    int dy = GameView.touchOffsetY >> 1 << 1;
                    int dx = GameView.touchOffsetX >> 1 << 1;
                    int swipe = 0;
                    // a drag either scrolls the top scene or turns into a navigation key
                    if (dx != 0) {
                        // Example: dx 20 gives 5 + 2 = 7. If the scene scrolls, touchX moves by 7
                        // and the offset keeps 13 for later frames.
                        int speed = dx / 4 + dx % 3;
                        if (!top.scrollHorizontal(-speed)) {
                            // When the scene cannot scroll, a drag of up to 9 px is dropped, and a
                            // larger one consumes 18 px as an arrow key.
                            if (Math.abs(dx) <= 9) {
                                consumed = 0;
                                GameView.touchOffsetX = 0;
                            } else if (dx > 0) {
                                GameView.touchX += 18;
                                consumed = 18;
                                swipe = GameStrings.keyCodes[3];
                            } else if (dx < 0) {
                                GameView.touchX -= 18;
                                consumed = -18;
                                swipe = GameStrings.keyCodes[2];
                            }
                        } else {
                            GameView.touchX += speed;
                            consumed = speed;
                        }
                        GameView.touchOffsetX -= consumed;
                    } else if (dy != 0) {
                        int speed = dy / 4 + dy % 3;
                        if (!top.scrollVertical(-speed)) {
                            // The step is the height of one entry of the focused widget, chosen by
                            // its group, with 18 as the default. A drag within half a step is
                            // dropped; a larger one consumes one step and becomes an arrow key.
                            int step = 18;
                            if (top.current != null) {
                                switch (top.current.getGroup()) {
                                    case 4:
                                        step = ((ItemList) top.current).itemHeight;
                                        break;
                                    case 2:
                                    case 7:
                                        step = top.current.height;
                                        break;
                                    case 11:
                                        step = GameStrings.fontHeight;
                                        break;
                                    case 12:
                                        step = ((GridWidget) top.current).getRowHeight(0);
                                        break;
                                }
                            }
                            if (Math.abs(dy) <= step >> 1) {
                                consumed = 0;
                                GameView.touchOffsetY = 0;
                            } else if (dy > 0) {
                                GameView.touchY += step;
                                consumed = step;
                                swipe = GameStrings.keyCodes[5];
                            } else if (dy < 0) {
                                GameView.touchY -= step;
                                consumed = -step;
                                swipe = GameStrings.keyCodes[4];
                            }
                        } else {
                            GameView.touchY += speed;
                            consumed = speed;
                        }
                        GameView.touchOffsetY -= consumed;
                    }
                    int cmd = swipe;
                    if (cmd == 0) {
                        // A plain pointer press that onPointer handles skips handleKey and the
                        // paint bookkeeping below for this scene.
                        if (action == 0 && key == 0 && GameView.isInBounds(x, y) && top.onPointer(x, y)) {
                            continue;
                        }
                        cmd = action;
                    }
                    // Only for scenes with a parent. A pending key from keyCodes[9] upward becomes
                    // command keyAction + 27 - keyCodes[9], so keyCodes[9] sends 27. With no
                    // pending key, keyCodes[7] and [8] send 37 and 38. A pending key is ignored
                    // when actionState % 10 is 4.
                    if (top.parent != null) {
                        int keyAction = GameView.lastKey;
                        if (GameView.actionState % 10 == 4) {
                            keyAction = 0;
                        }
                        if (keyAction != 0) {
                            if (GameView.lastKey >= GameStrings.keyCodes[9]
                                    && keyAction <= GameStrings.keyCodes[18]) {
                                int cmdId = keyAction + 27 - GameStrings.keyCodes[9];
                                top.onCommand(cmdId, top.parent);
                            }
                        } else if (key == GameStrings.keyCodes[7]) {
                            top.onCommand(37, top.parent);
                        } else if (key == GameStrings.keyCodes[8]) {
                            top.onCommand(38, top.parent);
                        }
                    }
                    // A pending key from GameView overrides both the action and the key.
                    if (GameView.lastKey != 0) {
                        action = GameView.lastKey;
                        key = GameView.dirKey;
                    } else {
                        action = cmd;
                        // a drag-made arrow key goes where a pressed one does, as both arguments
                        if (swipe != 0)
                            key = swipe;
                    }
                    GameMenu.getInstance().tickTip();
                    top.handleKey(action, key, x, y);
                } else {
                    // Visible scenes below the first one get an idle tick each frame.
                    top.handleKey(0, 0, -1, -1);
                }
                if (stack.contains(top)) {
                    // Layout may have moved or closed scenes, so the index is taken again. The
                    // topmost scene not in the overlay list becomes firstPainted, and drawAll
                    // paints from there upward.
                    i = stack.indexOf(top);
                    boolean canStartPaint;
                    // These kinds never become firstPainted, so the scenes beneath them stay
                    // painted. Example: in stack [kind 10, kind 1], kind 1 is skipped and kind 10
                    // at index 0 sets firstPainted 0, so both are drawn.
                    switch (top.id / 1000) {
                        case 1:
                        case 3:
                        case 6:
                        case 16:
                        case 28:
                        case 29:
                        case 30:
                        case 48:
                        case 50:
                        case 66:
                        case 90:
                        case 93:
                        case 103:
                            canStartPaint = false;
                            break;
                        default:
                            canStartPaint = true;
                            break;
                    }
                    if (canStartPaint && firstPainted == 0) {
                        firstPainted = i;
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    public static void drawAll(Graphics g) {
        GameScene top = null;
        // Only visible scenes from firstPainted up are painted. top ends as the last scene in the
        // stack even when it is hidden, and the hint is matched against it.
        for (int i = firstPainted; i < stack.size(); i++) {
            top = (GameScene) stack.elementAt(i);
            if (top.isVisible()) {
                top.paint(g);
            }
        }
        // hint bubble of the current hint step, drawn next to its target element
        if (top != null && currentHint >= 0) {
            Value[] entry = (Value[]) hintSteps.elementAt(currentHint);
            int groupId = entry[0].intValue();
            // The hint is drawn only when its kind matches the top scene's kind.
            if (groupId / 1000 == top.id / 1000) {
                // Steps aimed at kinds 29 and 30 are looked up as element 28001.
                if (groupId == 29001 || groupId == 30001) {
                    groupId = 28001;
                }
                Element el = top.findElement(groupId);
                if (el != null) {
                    String hint = entry[2].toString();
                    if (!hint.equals("")) {
                        // entry[1] is passed to the target's onKey on every frame the bubble is
                        // shown.
                        el.onKey(entry[1].intValue());
                        int spriteHalfW = GameUtil.sprites[15].frameSize / 2;
                        int spriteH = GameUtil.sprites[15].getHeight();
                        int cx = el.getCenterX();
                        int cy = el.getCenterY() + 10;
                        // The box is the text width plus 9 wide and one line plus 2 high, centred
                        // on cx + spriteHalfW. Example: screenWidth 240, cx 200, spriteHalfW 8 and
                        // boxW 100 give 50 + 200 + 8 = 258 > 240, so boxX becomes 140.
                        int boxW = GameStrings.font.stringWidth(hint) + 9;
                        int boxH = GameStrings.fontHeight + 2;
                        int boxX = cx - boxW / 2 + spriteHalfW;
                        if (boxW / 2 + cx + spriteHalfW > GameView.screenWidth) {
                            boxX = GameView.screenWidth - boxW;
                        } else if (boxX < 0) {
                            boxX = 0;
                        }
                        // Kind-3 targets get an outline, and the bubble starts at the element's
                        // centre, cancelling the +10.
                        if (groupId / 1000 == 3) {
                            GameUtil.drawRectOutline(g, el.posX, el.posY, el.width, el.height);
                            cy -= 10;
                        }
                        // The bubble flips above the element, using sprite frame 1, when it would
                        // pass the screen bottom; otherwise it goes below with frame 0.
                        if (cy + boxH + spriteH > GameView.screenHeight) {
                            // el.posX equals cx only when width >> 1 is 0, and then the sprite is
                            // not shifted left.
                            GameUtil.sprites[15].drawAt(g, el.posX == cx ? cx : cx - spriteHalfW, cy - spriteH, 1);
                            g.setColor(0x3273FF);
                            g.fillRect(boxX, cy - boxH - spriteH, boxW, boxH);
                            g.setColor(0xFFFFFF);
                            g.drawString(hint, boxX + 5, cy - boxH - spriteH);
                        } else {
                            GameUtil.sprites[15].drawAt(g, el.posX == cx ? cx : cx - spriteHalfW, cy, 0);
                            g.setColor(0x3273FF);
                            g.fillRect(boxX, cy + spriteH, boxW, boxH);
                            g.setColor(0xFFFFFF);
                            g.drawString(hint, boxX + 5, cy + spriteH);
                        }
                    }
                } else {
                    // A missing target element clears the whole hint sequence.
                    reset();
                }
            }
        }
        // The menu layer is drawn last, over the scenes and the hint.
        GameMenu.getInstance().paint(g);
    }

    public static void advanceHint(GameScene panel) {
        // The hint never advances past the last entry. It needs the current step's scene still
        // open and the new panel's kind equal to the next step's kind.
        if (currentHint >= 0 && currentHint < hintSteps.size() - 1) {
            boolean hasCurrent = findByKind(((Value[]) hintSteps.elementAt(currentHint))[0].intValue() / 1000) != null;
            int nextGroup = ((Value[]) hintSteps.elementAt(currentHint + 1))[0].intValue() / 1000;
            if (hasCurrent && panel.id / 1000 == nextGroup) {
                currentHint++;
            }
        }
    }

    /**
     * Only the topmost matching scene is removed, and it is released only when cleanup is true.
     */
    private static boolean removeByKind(int id, boolean cleanup) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            GameScene elem = (GameScene) stack.elementAt(i);
            if (elem != null && elem.id == id) {
                if (cleanup) {
                    elem.release();
                }
                stack.removeElementAt(i);
                System.gc();
                return true;
            }
        }
        return false;
    }

    public static int currentKind() {
        // Kind of the top scene, or 0 when the stack is empty.
        return stack.size() == 0 ? 0 : ((GameScene) stack.lastElement()).id / 1000;
    }

    public static GameScene createPanel(int kind) {
        GameScene panel = new GameScene();
        // Flags 3 make the scene visible and keep the rest of the stack.
        return show(kind, (byte) 3, panel);
    }

    /**
     * Puts the kind-1 scene directly below the menu (kind 21, else 22). Example: [A, menu, dialog]
     * becomes [A, menu], the menu is at index 1, and the result is [A, dialog, menu]. Nothing
     * changes unless both are open.
     */
    public static void moveToFront() {
        GameScene menu = findByKind(21);
        if (menu == null) {
            menu = findByKind(22);
        }
        if (menu != null) {
            GameScene notification = findByKind(1);
            if (notification != null) {
                stack.removeElement(notification);
                int idx = stack.indexOf(menu);
                stack.insertElementAt(notification, idx);
            }
        }
    }

    public static void closeExcept(int keep) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            GameScene elem = (GameScene) stack.elementAt(i);
            // Keeps id 3000 and keep * 1000 and releases everything else; closeExcept(0) keeps
            // only 3000 and id 0.
            if (elem.id != 3000 && keep * 1000 != elem.id && elem != null) {
                elem.release();
                stack.removeElementAt(i);
            }
        }
        System.gc();
    }

    /**
     * Pops the current hint entry; the entry before it becomes current again.
     */
    public static void popHint() {
        // Popping the first entry leaves currentHint at -1, which ends the hint display.
        if (currentHint >= 0 && currentHint < hintSteps.size()) {
            hintSteps.removeElementAt(currentHint);
            currentHint--;
        }
    }

    public static void reset() {
        // With currentHint at -1, drawAll and advanceHint skip hints.
        hintSteps = null;
        currentHint = -1;
    }

    public static boolean closeKind(int kind) {
        // Releases the scene before removing it, unlike the removal in show.
        return removeByKind(kind * 1000, true);
    }
}
