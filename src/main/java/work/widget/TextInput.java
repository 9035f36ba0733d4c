/*
 * Edits a single line of text held in a StringBuffer, with a cursor, a length limit in config[0]
 * (10 by default) and an input mode in config[1]. Mode 1 inserts digits directly. Modes 2 and 4
 * use multi-tap: repeated presses of a digit key cycle through that key's letters in pendingText,
 * which is committed at the cursor once 1 s has passed or when another key, a cursor move or a
 * focus change forces it. Mode 4 also draws the text as asterisks. handleKey runs the digit input
 * first and then the delete, confirm and cursor-move touch keys; paint draws the pending letter at
 * the cursor along with a blinking bar.
 */
package work.widget;

import app.util.GameUtil;
import graphics.compat.canvas.Graphics;
import work.common.GameStrings;
import work.common.PageLayout;
import work.mainjt.GameView;

public final class TextInput extends Element {
    /**
     * Indexes cursorStrings: 0 draws "|" and 1 draws nothing; paint toggles it after at least 100
     * ms.
     */
    private byte blinkPhase;
    /**
     * The letter currently being chosen by multi-tap; it is not yet in content but is drawn at the
     * cursor.
     */
    private String pendingText;
    private byte multiTapIndex;
    private String lastKey;
    /**
     * Time of the last multi-tap press. commitPending commits only when more than 1000 ms have
     * passed, so setting this to 0 forces an immediate commit.
     */
    private long multiTapTime;
    private long lastKeyTime;
    private StringBuffer content;
    /**
     * config[2] remembers the digit key last used for multi-tap, so that a different key commits
     * the previous letter first.
     */
    private int[] config;
    private long lastMoveTime;
    private int cursorPos;
    private String maskString;
    private String[] cursorStrings;

    public TextInput(String text) {
        super(0, 0, 0);
        config = new int[3];
        pendingText = "";
        content = new StringBuffer("");
        maskString = null;
        cursorStrings = new String[]{"|", ""};
        lastKey = "";
        content = content.append(text);
        config[0] = 10;
        config[1] = 0;
    }

    /**
     * Wraps multiTapIndex back to 0 when it runs past the key's letters, so a three-letter key
     * string at index 3 yields its first letter again.
     */
    private String currentChar(String key) {
        if (multiTapIndex >= key.length())
            multiTapIndex = 0;
        return key.substring(multiTapIndex, multiTapIndex + 1);
    }

    /**
     * Modes 1 and 4 map to flag bits 0x20 and 0x40; every other mode gives 0.
     */
    public static int inputFlag(int mode) {
        int style = 0;
        switch (mode) {
        case 1:
            style = 0x20;
            break;

        case 4:
            style = 0x40;
            break;

        case 2:
        case 3:
        default:
            break;
        }

        return style;
    }

    /**
     * Commits only when the last tap is over 1 s old and a letter is pending, inserting it at the
     * start, inside the text or at the end, and advancing the cursor. Example: content "ab",
     * cursor 1 and pending "c" give "acb" with the cursor at 2. Returns true only when it inserted
     * something.
     */
    private boolean commitPending() {
        if (System.currentTimeMillis() - multiTapTime > 1000) {
            if (pendingText.equals("")) {
                return false;
            }
            String text = content.toString();
            String txt;
            if (cursorPos == 0)
                txt = pendingText + text;
            else if (cursorPos > 0 && cursorPos < content.length())
                txt = text.substring(0, cursorPos) + pendingText + text.substring(cursorPos, text.length());
            else
                txt = text + pendingText;
            cursorPos++;
            content = new StringBuffer(txt);
            pendingText = "";
            multiTapIndex = 0;
            lastKey = "";
            lastKeyTime = System.currentTimeMillis();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Focus leaves to left only from the start of the text and to top only from its end. Leaving
     * commits any pending letter by zeroing the tap time.
     */
    @Override
    public final int getNeighbour(int dir) {
        int index = -1;
        if (dir == GameStrings.keyCodes[2] && left != -1 && cursorPos <= 0)
            index = left;
        else if (dir == GameStrings.keyCodes[3] && top != -1 && cursorPos >= content.length())
            index = top;
        else if (dir == GameStrings.keyCodes[4] && right != -1)
            index = right;
        else if (dir == GameStrings.keyCodes[5] && bottom != -1)
            index = bottom;
        if (index != -1 && !pendingText.equals("")) {
            multiTapTime = 0;
            commitPending();
        }
        return index;
    }

    @Override
    public final void handleKey(int key, int touchKey, int x, int y) {
        // Digits are accepted only below the length limit; at the limit, a pending letter is
        // discarded.
        if (config[0] > content.length()) {
            for (int i = 0; i < 10; i++) {
                // A digit counts once a press: the key the panel passes, not while it is held (phase 4).
                if (key == GameStrings.keyCodes[i + 9] && GameView.actionState % 10 != 4) {
                    lastKeyTime = System.currentTimeMillis();
                    if (config[1] == 1) {
                        // i is the digit of the key pressed. It goes in at the cursor, which is
                        // first kept inside the text.
                        cursorPos = Math.max(0, Math.min(cursorPos, content.length()));
                        content.insert(cursorPos++, i);
                    } else if (config[1] == 2 || config[1] == 4) {
                        // When the next letter of the key equals the one pending, as happens with
                        // a one-letter key, that letter is committed at once.
                        if (lastKey.equals(currentChar(GameStrings.keypadLetters[i]))) {
                            multiTapTime = 0;
                            pendingText = currentChar(GameStrings.keypadLetters[i]);
                            commitPending();
                        } else {
                            // Switching to a different digit key commits the previous key's letter
                            // immediately and starts the new key at its first letter.
                            if (config[2] != i) {
                                config[2] = i;
                                multiTapTime = 0;
                                commitPending();
                                multiTapIndex = 0;
                            }
                            pendingText = currentChar(GameStrings.keypadLetters[i]);
                            lastKey = pendingText;
                            multiTapIndex++;
                            multiTapTime = System.currentTimeMillis();
                        }
                    }
                }
            }
            // Runs on every call, so a pending letter is committed once 1 s has passed even
            // without another press.
            commitPending();
        } else
            pendingText = "";
        // After 1 s without input the multi-tap state is cleared, so the next press of the same
        // key starts at its first letter.
        if (System.currentTimeMillis() - lastKeyTime > 1000) {
            lastKeyTime = System.currentTimeMillis();
            multiTapIndex = 0;
            lastKey = "";
        }
        if (!lastKey.equals(""))
            blinkPhase = 0;
        String txt = content.toString();
        // Delete discards a pending letter first; otherwise it removes the character before the
        // cursor: "abc" with the cursor at 2 becomes "ac" with the cursor at 1. At cursor 0 it
        // returns without changing anything.
        if (touchKey == GameStrings.keyCodes[7] || touchKey == GameStrings.keyCodes[45]) {
            lastKey = "";
            multiTapIndex = 0;
            if (!pendingText.equals("")) {
                pendingText = "";
            } else {
                int length = content.length();
                StringBuffer sb;
                if (length > 0) {
                    if (cursorPos <= 0)
                        return;
                    if (cursorPos > txt.length())
                        cursorPos = txt.length();
                    sb = GameUtil.appendString(null, txt.substring(0, cursorPos - 1));
                    if (cursorPos != length)
                        sb = GameUtil.appendString(sb, txt.substring(cursorPos, length));
                    content = new StringBuffer("");
                    content.append(sb.toString());
                    cursorPos--;
                }
            }
            if (cursorPos < 0)
                cursorPos = 0;
        } else if (touchKey == GameStrings.keyCodes[6] && GameView.lastKey != GameStrings.keyCodes[14]) {
            if (parent != null)
                parent.onElementEvent(4, this);
        } else if (touchKey == GameStrings.keyCodes[2]) {
            lastMoveTime = System.currentTimeMillis();
            blinkPhase = 0;
            multiTapTime = 0;
            if (cursorPos < 0)
                cursorPos = 0;
            if (cursorPos > txt.length())
                cursorPos = txt.length();
            // The commit advances the cursor past the new letter, and the decrement then lands
            // just before it.
            commitPending();
            cursorPos--;
        } else if (touchKey == GameStrings.keyCodes[3]) {
            lastMoveTime = System.currentTimeMillis();
            blinkPhase = 0;
            multiTapTime = 0;
            if (cursorPos < 0)
                cursorPos = 0;
            if (cursorPos > txt.length())
                cursorPos = txt.length();
            // After the commit the increment moves one more character to the right, past the
            // committed letter.
            commitPending();
            cursorPos++;
        }
    }

    @Override
    public final void paint(Graphics g) {
        super.paint(g);
        int scrollY = getScrollY();
        int startY = posY - scrollY;
        // The >> applies after the subtraction, centring the font vertically: height 20 and
        // fontHeight 12 give 4.
        int offY = height - GameStrings.fontHeight >> 1;
        String txt = content.toString();
        // The mask is cut or extended to the text length, so one "*" is shown per character: a
        // three-character text with mask "*" grows the mask to "***". A longer mask is cut for
        // display but kept.
        if (config[1] == 4) {
            if (maskString == null)
                maskString = "*";
            int maskLength = maskString.length();
            int textLength = txt.length();
            if (maskLength > textLength)
                txt = maskString.substring(0, textLength);
            else {
                if (maskLength < textLength) {
                    StringBuffer sb = GameUtil.appendString(null, maskString);
                    for (int i = textLength - maskLength; i > 0; i--)
                        GameUtil.appendString(sb, "*");
                    maskString = sb.toString();
                }
                txt = maskString;
            }
        }
        // While selected, the pending letter is shown at the cursor, and the cursor x is the sum
        // of the widths of the characters before it, including the pending one. If that count runs
        // past the shown text, cursorPos is clamped to the text length.
        if (isSelected()) {
            GameUtil.drawFrameBevel(g, posX, startY, width, height, 0xffffff, 0, GameStrings.paletteColors[1]);
            if (cursorPos == 0)
                txt = pendingText + txt;
            else if (cursorPos > 0 && cursorPos < content.length() && !pendingText.equals(""))
                txt = txt.substring(0, cursorPos) + pendingText + txt.substring(cursorPos, txt.length());
            else if (cursorPos >= content.toString().length())
                txt += pendingText;
            int curX = 0;
            for (int i = 0; i < cursorPos + pendingText.length(); i++) {
                if (txt.length() > i) {
                    curX += font.charWidth(txt.charAt(i));
                } else {
                    cursorPos = txt.length();
                }
            }
            // The cursor is drawn only while it lies inside the field's width.
            if (curX < width)
                g.drawString(cursorStrings[blinkPhase], curX + (posX + 1), startY + offY);
            if (System.currentTimeMillis() - lastMoveTime >= 100) {
                lastMoveTime = System.currentTimeMillis();
                blinkPhase++;
                if (blinkPhase > 1)
                    blinkPhase = 0;
            }
        } else {
            GameUtil.drawFrameBevel(g, posX, startY, width, height, 0xcecbce, 0, GameStrings.paletteColors[1]);
        }
        // The clip cuts long text at the field's edge; resetClip then restores drawing for the
        // other elements.
        g.setClip(posX, startY, width + 1, height + 1);
        g.setColor(0);
        g.drawString(txt, posX + 2, startY + offY);
        GameUtil.resetClip(g);
    }

    /**
     * The cursor is placed at the end of the new text.
     */
    public final void setText(String text) {
        content = null;
        cursorPos = text.length();
        content = new StringBuffer("");
        content.append(text);
    }

    public final void setInputMode(int mode) {
        config[1] = mode;
    }

    public final void setMaxLength(int maxLength) {
        config[0] = maxLength;
    }

    /**
     * The pending letter is appended to the end of content, not at the cursor, and cleared, so
     * this read changes the stored text.
     */
    @Override
    public final String getText() {
        content.append(pendingText);
        pendingText = "";
        return content.toString();
    }

    public final int getInputMode() {
        return config[1];
    }

    public final int getIntValue() {
        // Only odd modes are parsed; every other mode returns -1.
        int parsed = -1;
        // Any odd mode is parsed. Text that is not a valid int, such as ten digits above
        // 2147483647, gives -1 as empty text does.
        if ((config[1] & 1) != 0) {
            String txt = content.toString();
            if (PageLayout.isInteger(txt))
                parsed = Integer.parseInt(txt);
        }
        return parsed;
    }

    public final int getMaxLength() {
        return config[0];
    }
}
