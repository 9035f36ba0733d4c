package graphics.compat.canvas;

import android.graphics.Paint;

/**
 * The one text font of the game. It owns its Paint, because it is created while classes are
 * initialised, before any Canvas exists.
 */
public final class Font {
    private static Font instance;

    /** Face and size of the text; Graphics copies it when the font is set. */
    final Paint paint;

    /** Distance from the top of the text box down to the baseline. */
    final int ascent;

    private final int height;

    private Font() {
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setTextSize(16);
        Paint.FontMetricsInt metrics = this.paint.getFontMetricsInt();
        this.ascent = -metrics.ascent;
        this.height = metrics.descent - metrics.ascent;
    }

    /** The shared default font. */
    public static synchronized Font getInstance() {
        if (instance == null) {
            instance = new Font();
        }
        return instance;
    }

    /** Height of one line of text. */
    public int getHeight() {
        return this.height;
    }

    /** Advance width of the whole string. */
    public int stringWidth(String s) {
        return prefixWidth(s, s.length());
    }

    /** Advance width of one character. */
    public int charWidth(char ch) {
        return prefixWidth(String.valueOf(ch), 1);
    }

    /** Advance width of the first n characters of s. */
    public int prefixWidth(String s, int n) {
        synchronized (this.paint) {
            return (int) Math.ceil(this.paint.measureText(s, 0, n));
        }
    }
}
