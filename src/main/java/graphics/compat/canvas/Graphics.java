package graphics.compat.canvas;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * Drawing on an Android Canvas with integer pixel coordinates. The translation is kept here and
 * added to every coordinate; the clip is set in translated coordinates.
 */
public final class Graphics {
    private final Canvas canvas;

    /** Canvas save count under which the current clip was set. */
    private final int baseCount;

    private final Paint fillPaint = new Paint();

    private final Paint strokePaint = new Paint();

    private final Paint textPaint;

    private final Matrix matrix = new Matrix();

    private Font font;

    /** Colour as 0xRRGGBB. */
    private int color;

    private int translateX;

    private int translateY;

    /** Current clip in canvas coordinates. */
    private int clipX;

    private int clipY;

    private int clipWidth;

    private int clipHeight;

    /** A Graphics with the whole canvas as clip, no translation, black, and the default font. */
    public Graphics(Canvas canvas) {
        this.canvas = canvas;
        this.baseCount = canvas.save();
        this.clipWidth = canvas.getWidth();
        this.clipHeight = canvas.getHeight();
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth(1);
        this.strokePaint.setStrokeCap(Paint.Cap.SQUARE);
        this.font = Font.getInstance();
        this.textPaint = new Paint(this.font.paint);
        setColor(0);
    }

    public void setColor(int rgb) {
        this.color = rgb & 0xFFFFFF;
        int argb = 0xFF000000 | rgb;
        this.fillPaint.setColor(argb);
        this.strokePaint.setColor(argb);
        this.textPaint.setColor(argb);
    }

    public void setColor(int red, int green, int blue) {
        setColor(((red & 0xFF) << 16) | ((green & 0xFF) << 8) | (blue & 0xFF));
    }

    /** Current colour as 0xRRGGBB. */
    public int getColor() {
        return this.color;
    }

    public void setFont(Font font) {
        this.font = font;
        int argb = this.textPaint.getColor();
        this.textPaint.set(font.paint);
        this.textPaint.setColor(argb);
    }

    public Font getFont() {
        return this.font;
    }

    public void translate(int dx, int dy) {
        this.translateX += dx;
        this.translateY += dy;
    }

    public int getTranslateX() {
        return this.translateX;
    }

    public int getTranslateY() {
        return this.translateY;
    }

    /** Replaces the clip with the given rectangle. */
    public void setClip(int x, int y, int width, int height) {
        this.canvas.restoreToCount(this.baseCount);
        this.canvas.save();
        this.clipX = x + this.translateX;
        this.clipY = y + this.translateY;
        this.clipWidth = Math.max(width, 0);
        this.clipHeight = Math.max(height, 0);
        this.canvas.clipRect(this.clipX, this.clipY, this.clipX + this.clipWidth,
                this.clipY + this.clipHeight);
    }

    /** Intersects the clip with the given rectangle. */
    public void clipRect(int x, int y, int width, int height) {
        int left = Math.max(this.clipX, x + this.translateX);
        int top = Math.max(this.clipY, y + this.translateY);
        int right = Math.min(this.clipX + this.clipWidth, x + this.translateX + width);
        int bottom = Math.min(this.clipY + this.clipHeight, y + this.translateY + height);
        this.clipX = left;
        this.clipY = top;
        this.clipWidth = Math.max(right - left, 0);
        this.clipHeight = Math.max(bottom - top, 0);
        this.canvas.clipRect(left, top, left + this.clipWidth, top + this.clipHeight);
    }

    public int getClipX() {
        return this.clipX - this.translateX;
    }

    public int getClipY() {
        return this.clipY - this.translateY;
    }

    public int getClipWidth() {
        return this.clipWidth;
    }

    public int getClipHeight() {
        return this.clipHeight;
    }

    public void fillRect(int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        x += this.translateX;
        y += this.translateY;
        this.canvas.drawRect(x, y, x + width, y + height, this.fillPaint);
    }

    /** Outlines the rectangle; the outline covers (width + 1) x (height + 1) pixels. */
    public void drawRect(int x, int y, int width, int height) {
        if (width < 0 || height < 0) {
            return;
        }
        float left = x + this.translateX + 0.5f;
        float top = y + this.translateY + 0.5f;
        this.canvas.drawRect(left, top, left + width, top + height, this.strokePaint);
    }

    /** Draws a one-pixel line; both end points are drawn. */
    public void drawLine(int x1, int y1, int x2, int y2) {
        float ax = x1 + this.translateX + 0.5f;
        float ay = y1 + this.translateY + 0.5f;
        float bx = x2 + this.translateX + 0.5f;
        float by = y2 + this.translateY + 0.5f;
        if (x1 == x2 && y1 == y2) {
            this.canvas.drawPoint(ax, ay, this.strokePaint);
        } else {
            this.canvas.drawLine(ax, ay, bx, by, this.strokePaint);
        }
    }

    /** Draws the text with (x, y) as the top-left corner of its box. */
    public void drawString(String s, int x, int y) {
        this.canvas.drawText(s, x + this.translateX, y + this.translateY + this.font.ascent,
                this.textPaint);
    }

    /** Draws the image with its top-left corner at (x, y); the anchor is 0 or 20 (TOP|LEFT). */
    public void drawImage(Image image, int x, int y, int anchor) {
        this.canvas.drawBitmap(image.bitmap, x + this.translateX, y + this.translateY, null);
    }

    /**
     * Draws the region (sx, sy, sw, sh) of the image with a MIDP transform (0 none,
     * 1 MIRROR_ROT180, 2 MIRROR, 3 ROT180, 4 MIRROR_ROT270, 5 ROT90, 6 ROT270, 7 MIRROR_ROT90;
     * rotations clockwise) so that the top-left of the result is at (dx, dy). Transforms 4 to 7
     * swap width and height. The anchor is 0 or 20 (TOP|LEFT).
     */
    public void drawRegion(Image image, int sx, int sy, int sw, int sh, int transform,
                           int dx, int dy, int anchor) {
        // Each row maps a source point (x, y), relative to the region, to the destination:
        // dest = (a * x + b * y + c, d * x + e * y + f).
        float a, b, c, d, e, f;
        switch (transform) {
            case 0: a = 1; b = 0; c = 0; d = 0; e = 1; f = 0; break;
            case 1: a = 1; b = 0; c = 0; d = 0; e = -1; f = sh; break;
            case 2: a = -1; b = 0; c = sw; d = 0; e = 1; f = 0; break;
            case 3: a = -1; b = 0; c = sw; d = 0; e = -1; f = sh; break;
            case 4: a = 0; b = 1; c = 0; d = 1; e = 0; f = 0; break;
            case 5: a = 0; b = -1; c = sh; d = 1; e = 0; f = 0; break;
            case 6: a = 0; b = 1; c = 0; d = -1; e = 0; f = sw; break;
            case 7: a = 0; b = -1; c = sh; d = -1; e = 0; f = sw; break;
            default: throw new IllegalArgumentException("transform " + transform);
        }
        int width = transform < 4 ? sw : sh;
        int height = transform < 4 ? sh : sw;
        int left = dx + this.translateX;
        int top = dy + this.translateY;
        this.matrix.setValues(new float[] {a, b, c, d, e, f, 0, 0, 1});
        this.matrix.preTranslate(-sx, -sy);
        this.matrix.postTranslate(left, top);
        int count = this.canvas.save();
        this.canvas.clipRect(left, top, left + width, top + height);
        this.canvas.drawBitmap(image.bitmap, this.matrix, null);
        this.canvas.restoreToCount(count);
    }
}
