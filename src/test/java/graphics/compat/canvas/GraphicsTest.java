package graphics.compat.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The drawing rules the panels and sprites rest on: transforms, a clip that replaces, translation. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsTest {
    private static final int RED = 0xFFFF0000;
    private static final int BLUE = 0xFF0000FF;

    private static Bitmap screen(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF000000);
        return b;
    }

    @Test
    public void drawRegionRotatesAndMirrorsTheRegion() {
        Image strip = Image.createRGBImage(new int[] {RED, BLUE}, 2, 1);
        Bitmap out = screen(4, 4);
        Graphics g = new Graphics(new Canvas(out));
        // code 5 is ROT90: the 2x1 strip stands 1x2, its left end on top
        g.drawRegion(strip, 0, 0, 2, 1, 5, 0, 0, 20);
        assertEquals(RED, out.getPixel(0, 0));
        assertEquals(BLUE, out.getPixel(0, 1));
        // code 2 is MIRROR: the strip is flipped left to right
        g.drawRegion(strip, 0, 0, 2, 1, 2, 2, 3, 0);
        assertEquals(BLUE, out.getPixel(2, 3));
        assertEquals(RED, out.getPixel(3, 3));
        // sprite data can carry codes 8..15; SpriteSheet expects them to be refused
        try {
            g.drawRegion(strip, 0, 0, 2, 1, 9, 0, 0, 0);
            fail("transform 9 accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void setClipReplacesTheClipInTranslatedCoordinates() {
        Bitmap out = screen(6, 6);
        Graphics g = new Graphics(new Canvas(out));
        g.setClip(0, 0, 1, 1);
        g.translate(2, 2);
        g.setClip(1, 1, 2, 2);
        assertEquals(1, g.getClipX());
        assertEquals(2, g.getClipWidth());
        g.setColor(0xFF0000);
        g.fillRect(-2, -2, 6, 6);
        assertEquals(0xFF000000, out.getPixel(0, 0));
        assertEquals(RED, out.getPixel(3, 3));
        assertEquals(RED, out.getPixel(4, 4));
        assertEquals(0xFF000000, out.getPixel(5, 5));
        // clipRect narrows the clip that setClip gave
        g.clipRect(0, 0, 2, 2);
        assertEquals(1, g.getClipWidth());
    }
}
