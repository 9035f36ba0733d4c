package graphics.compat.canvas;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

/**
 * An image held in an Android Bitmap. Images made by createImage(int,int) are mutable and can be
 * drawn on through getGraphics().
 */
public final class Image {
    final Bitmap bitmap;

    private Image(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Wraps a decoded bitmap. */
    public static Image createImage(Bitmap bitmap) {
        return new Image(bitmap);
    }

    /** A new mutable image, white like a fresh MIDP image. Sizes below 1 become 1. */
    public static Image createImage(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1),
                Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFFFFF);
        return new Image(bitmap);
    }

    /** An image from 0xAARRGGBB pixels, row after row; the alpha is kept. */
    public static Image createRGBImage(int[] argb, int width, int height) {
        return new Image(Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888));
    }

    /** Decodes an encoded image (PNG) from the first length bytes of data. */
    public static Image fromBytes(byte[] data, int length) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, length);
        if (bitmap == null) {
            throw new IllegalArgumentException("cannot decode image");
        }
        return new Image(bitmap);
    }

    /** A Graphics that draws on this image. */
    public Graphics getGraphics() {
        return new Graphics(new Canvas(this.bitmap));
    }

    public int getWidth() {
        return this.bitmap.getWidth();
    }

    public int getHeight() {
        return this.bitmap.getHeight();
    }

    /** Copies the top-left width x height pixels as 0xAARRGGBB into out, scan ints per row. */
    public void getRGB(int[] out, int scan, int width, int height) {
        this.bitmap.getPixels(out, 0, scan, 0, 0, width, height);
    }
}
