/*
 * Static helpers for a canvas-drawn game UI: drawing primitives (translucent fills, bevels,
 * progress bars, framed buttons, shadowed text), the right-hand minimap, title and status column
 * built by drawMenu, and generated images such as the vignette, resized copies and 2x bitmaps. It
 * also holds big-endian byte packing, a table-driven CRC, string splitting, replacing, template
 * expansion and time formatting, input checks, and stream and raw-resource loading through the
 * Android activity. The methods share static state: one saved clip rectangle for saveClip and
 * restoreClip, cached overlay strips, the bitmap made by createBitmapImage and read by drawMenu, a
 * lazily built CRC table, the scrolling title offset and a blink counter. initIcons must run
 * before anything that indexes sprites, and createBitmapImage must run before drawMenu draws in
 * any displayMode other than 0 or 3.
 */
package app.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import app.sprite.SpriteSheet;
import graphics.compat.canvas.Font;
import graphics.compat.canvas.Graphics;
import graphics.compat.canvas.Image;
import work.common.GameStrings;
import work.common.ImageCache;
import work.game.Effects;
import work.game.GameState;
import work.game.ItemRecord;
import work.game.LocalPlayer;
import work.game.TileMap;
import work.game.MapUnit;
import work.mainjt.Packet;
import work.mainjt.GameMenu;
import work.mainjt.MainScene;
import work.mainjt.GameView;
import work.mainjt.JtAct.MyMidlet;
import work.widget.GlyphLabel;

public final class GameUtil
{
    /**
     * Icon caches by slot, filled once by initIcons with slots 0 and 6 left null; drawHeaderIcons,
     * drawSideIcons, drawPopupFrame, drawIconButton, drawPanelTitle and both bottom hit tests
     * index into it.
     */
    public static ImageCache[ ] sprites;
    /**
     * A single saved clip rectangle written by saveClip and reapplied by restoreClip, so a nested
     * saveClip overwrites the outer one; values are narrowed to short when stored.
     */
    private static short clipX;
    private static short clipY;
    private static short clipWidth;
    private static short clipHeight;
    public static long startTime;
    /**
     * Starts as GameStrings.fontHeight at class load and feeds the vertical centring in
     * drawPanelTitle.
     */
    public static int lineHeight;
    public static int barHeight;
    public static int panelWidth;
    /**
     * Translucent 5-pixel-high strips built on demand by fillTranslucentRect, one per supported
     * colour, and rebuilt when a wider strip is requested.
     */
    private static Image dimOverlayCache;
    private static Image redOverlayCache;
    /**
     * When false, fillTranslucentRect paints an opaque rectangle in colour 0 instead of tiling
     * overlay strips.
     */
    private static boolean cacheEnabled;
    /**
     * The last image returned by createBitmapImage; drawMenu scrolls it behind the minimap
     * markers.
     */
    private static Image bitmapImage;
    private static int[ ] crcTable;
    private static Random random;
    private static GlyphLabel timerDisplay;
    /**
     * Current x of the scrolling map title inside the title box; drawMenu moves it 2 pixels left
     * per call.
     */
    private static int textScroll;
    /**
     * Selects the minimap: 0 hides it, 3 draws markers from the vector passed to drawMenu, any
     * other value draws bitmapImage plus MapUnit.minimapMarks; mode 1 also hides icon types -6, -5
     * and -4.
     */
    public static byte displayMode;
    private static ImageCache leftIcon;
    private static ImageCache rightIcon;
    /**
     * Frame counter for the blinking type -2 icon in drawStatusIcon; distinct from
     * LocalPlayer.tickCounter.
     */
    private static int tickCounter;
    /**
     * Screen size relative to 176 by 208, in units of 1/10000; a 352-pixel-wide screen gives 352 *
     * 10000 / 176 = 20000.
     */
    public static int scaleX;
    public static int scaleY;

    /**
     * The left shift followed by an unsigned right shift clears the sign bit, so for a positive
     * bound the result lies in 0 .. bound - 1; a bound of 0 throws ArithmeticException.
     */
    public static int nextRandom(final int bound) {
        return ((GameUtil.random.nextInt() << 1) >>> 1) % bound;
    }

    // Mixes the two RGB colors channel by channel; step 0 gives "from", step 1 halfway, step 2 and above "to".
    public static int blendColor(final int from, int to, final int step) {
        if (step < 2) {
            if (step <= 0) {
                to = from;
            }
            else {
                // Each channel stays in its own bit position, and the sum is masked after halving
                // so bits that spill out of a channel are dropped; for from 0, to 0xFF0000 and
                // step 1, red is 0xFF0000 / 2 = 0x7F8000, and masking gives 0x7F0000.
                final int red = 0xFF0000 & from;
                final int green = 0xFF00 & from;
                final int blue = 0xFF & from;
                to = ((red + ((0xFF0000 & to) - red) * step / 2 & 0xFF0000) | (green + ((0xFF00 & to) - green) * step / 2 & 0xFF00) | (blue + ((0xFF & to) - blue) * step / 2));
            }
        }
        return to;
    }

    // Renders the text off-screen and measures the rows that hold ink.
    public static int renderTextHeight(final Font font, final String s) {
        // The scratch image is exactly one line of the string in size, filled with 16777215 and
        // drawn on in colour 0; getRGB then returns rows of width ints, with fill pixels read back
        // as -1.
        final int width = font.stringWidth(s);
        final int height = font.getHeight();
        final Image image = Image.createImage(width, height);
        final Graphics g = image.getGraphics();
        g.setFont(GameStrings.font);
        drawFilledRect(g, 0, 0, width, height, 16777215);
        g.setColor(0);
        g.drawString(s, 0, 0);
        final int[ ] pixels = new int[width * height];
        image.getRGB(pixels, width, width, height);
        int top = 0;
        int bottom = pixels.length - 1;
        // top becomes the index of the first pixel that differs from the fill, scanning forward.
        while (top < pixels.length) {
            if (pixels[top] != -1) {
                break;
            }
            ++top;
        }
        // bottom becomes the index of the last such pixel, scanning backward.
        while (bottom > 0 && bottom < pixels.length && pixels[bottom] == -1) {
            --bottom;
        }
        System.gc();
        // Dividing the index span by width turns it into rows; with width 10, top 23 and bottom
        // 87, inkHeight is (87 - 23) / 10 = 6.
        GameStrings.inkHeight = (bottom - top) / width;
        // The returned value is the number of rows below the last ink minus the number of rows
        // above the first ink; with 120 pixels, width 10, top 23 and bottom 87 it is (120 - 87) /
        // 10 - 23 / 10 = 3 - 2 = 1.
        return (pixels.length - bottom) / width - top / width;
    }

    /**
     * Paints the right-hand column and returns the y just below the status bar. When displayMode
     * is nonzero and the vector has entries, it paints the minimap box at (3, 16), the banner, the
     * scrolling title at y 86 and both markers, and then starts the status bar at y 120; otherwise
     * only the status bar is drawn, from y 0.
     */
    public static int drawMenu(final Graphics graphics, final Vector vector) {
        int nextY;
        // The vector must be non-empty even in modes that read their markers from
        // MapUnit.minimapMarks instead of from it.
        if (GameUtil.displayMode != 0 && vector != null && vector.size() != 0) {
            final int left = 3;
            final int top = 16;
            // Any existing translation is removed first, so the second translate places the origin
            // at the left edge of the 80-pixel column and all coordinates below are relative to
            // that column.
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            graphics.translate(GameView.screenWidth - 80, 0);
            final int size = vector.size();
            // In mode 3 each entry holds its position in slots 1 and 2 and its icon type in slot
            // 3; entries are walked from last to first, so earlier entries are painted over later
            // ones.
            if (GameUtil.displayMode == 3) {
                fillTranslucentRect(graphics, 3, top, 73, 64, 73, 0);
                for (int i = size - 1; i >= 0; --i) {
                    final Value[ ] entry = (Value[ ])vector.elementAt(i);
                    final int x = entry[1].intValue() + left - 2;
                    final int y = entry[2].intValue() + top - 2;
                    // The bounds test includes both edges, so a marker at x = left + 73 is still
                    // drawn; drawStatusIcon sets its own small clip around each one.
                    if (x >= left && x <= left + 73 && y >= top && y <= top + 64) {
                        drawStatusIcon(graphics, entry[3].intValue(), x, y);
                    }
                }
            }
            else if (GameUtil.displayMode != 0) {
                final TileMap map = TileMap.getInstance();
                // Camera tiles are doubled because createBitmapImage draws each map cell as a 2x2
                // block; a cameraX of 160 with tileWidth 16 gives an offset of 20 pixels into the
                // bitmap.
                int offsetX = map.cameraX / TileMap.tileWidth * 2;
                final int cameraOffsetY = map.cameraY / TileMap.tileHeight * 2;
                // These limits keep the 73x64 window from running past the bitmap's right and
                // bottom edges.
                final int maxOffsetX = GameUtil.bitmapImage.getWidth() - 73;
                int offsetY = GameUtil.bitmapImage.getHeight() - 64;
                if (offsetX > maxOffsetX) {
                    offsetX = maxOffsetX;
                }
                if (cameraOffsetY <= offsetY) {
                    offsetY = cameraOffsetY;
                }
                // The clip stops the shifted bitmap from painting outside the minimap window.
                graphics.setClip(left, top, 73, 64);
                graphics.drawImage(GameUtil.bitmapImage, left - offsetX, top - offsetY, 0);
                // Entries in minimapMarks hold the icon type in slot 0 and the map position in
                // slots 1 and 2, and they are shifted by the same offset as the bitmap.
                final Enumeration elements = MapUnit.minimapMarks.elements();
                while (elements.hasMoreElements()) {
                    final Value[ ] entry = (Value[ ])elements.nextElement();
                    final int x = entry[1].intValue() + left - offsetX;
                    final int y = entry[2].intValue() + top - offsetY;
                    if (x >= left && x <= left + 73 && y >= top && y <= top + 64) {
                        drawStatusIcon(graphics, entry[0].intValue(), x, y);
                    }
                }
            }
            // displayMode is already nonzero inside this branch, so the banner is drawn for every
            // mode that reaches it; resetClip lifts the minimap clip first.
            if (GameUtil.displayMode != 0) {
                resetClip(graphics);
                MainScene.getInstance().bannerSprite.drawAt(graphics, 0, 0, 0);
            }
            final String title = TileMap.getInstance().title;
            final int titleX = 3;
            final int titleY = 86;
            final int titleWidth = 73;
            final int titleHeight = 18;
            fillTranslucentRect(graphics, titleX, titleY, titleWidth, titleHeight, titleWidth, 0);
            final int textWidth = GameStrings.font.stringWidth(title);
            // Scroll the title to the left and wrap it once it has left the box.
            GameUtil.textScroll -= 2;
            // With a title 60 pixels wide, the text wraps once textScroll drops below -55 and
            // restarts at 53, near the box's right edge.
            if (GameUtil.textScroll < 5 - textWidth) {
                GameUtil.textScroll = 53;
            }
            // Clipping to the title box hides the parts of the scrolling text that lie outside it.
            graphics.setClip(titleX, titleY, titleWidth, titleHeight);
            drawShadowText(graphics, title, GameUtil.textScroll, titleY, 16777215, 0);
            MainScene.selectionMarker.paint(graphics);
            MainScene.hoverMarker.paint(graphics);
            // The translation is cleared again so drawStatusBar works in screen coordinates and
            // receives the column's x explicitly.
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            nextY = drawStatusBar(graphics, GameView.screenWidth - 80, 120);
        }
        else {
            nextY = drawStatusBar(graphics, GameView.screenWidth - 80, 0);
        }
        return nextY;
    }

    /**
     * Big-endian; masking each byte with 0xFF stops sign extension, so the bytes 00 00 01 02 give
     * 258. writeInt is the inverse.
     */
    public static int readInt(final byte[ ] data, final int offset) {
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF);
    }

    // Builds a 60x60 black image whose alpha grows with the distance from the bottom-right corner.
    public static final Image createVignette() {
        Image vignette = null;
        try {
            final int[ ] pixels = new int[3600];
            // The diagonal of the 60x60 square, sqrt(7200), truncates to 84.
            final int maxDistance = (int)Math.sqrt(7200.0);
            for (int row = 59; row >= 0; --row) {
                for (int column = 59; column >= 0; --column) {
                    // Distance is measured from (60, 60), one pixel beyond the last row and
                    // column.
                    final int distance = (int)Math.sqrt((column - 60) * (column - 60) + (row - 60) * (row - 60));
                    final int clamped = (distance > maxDistance) ? maxDistance : distance;
                    // The 13/10 factor makes alpha reach 255 at about distance 65 instead of at
                    // 84; a distance of 42 gives 42 * 255 * 13 / 840 = 165.
                    int alpha = clamped * 255 * 13 / (maxDistance * 10);
                    if (alpha > 255) {
                        alpha = 255;
                    }
                    // Only alpha is set, so every pixel is black with varying opacity.
                    pixels[row * 60 + column] = alpha << 24;
                }
            }
            vignette = Image.createRGBImage(pixels, 60, 60);
            return vignette;
        }
        catch (Exception ex) {}
        // Any exception while building leaves vignette null, and null is returned.
        return vignette;
    }

    // Nearest-neighbour resize; returns the image itself when it already has the requested size.
    public static Image scaleImage(final Image image, final int width, final int height) {
        final int srcWidth = image.getWidth();
        final int srcHeight = image.getHeight();
        Image scaled = image;
        if (srcWidth != width || srcHeight != height) {
            final int[ ] srcPixels = new int[srcWidth * srcHeight];
            image.getRGB(srcPixels, srcWidth, srcWidth, srcHeight);
            // rowMap gives the source row for each destination row. Two accumulators step
            // max(srcHeight, height) times, adding srcHeight and height respectively and advancing
            // their row when they pass the step count. For 2 source rows scaled to 4 rows this
            // yields rowMap = [0, 0, 1, 1].
            final int[ ] rowMap = new int[height];
            final int[ ] columnMap = new int[width];
            int srcRowAcc = 0;
            int rowSteps;
            if (srcHeight > height) {
                rowSteps = srcHeight;
            }
            else {
                rowSteps = height;
            }
            int srcRow = 0;
            int dstRowAcc = 0;
            int dstRow = 0;
            for (int i = 0; i <= rowSteps; ++i) {
                rowMap[dstRow] = srcRow;
                srcRowAcc += srcHeight;
                dstRowAcc += height;
                if (srcRowAcc > rowSteps) {
                    srcRowAcc -= rowSteps;
                    ++srcRow;
                }
                if (dstRowAcc > rowSteps) {
                    dstRowAcc -= rowSteps;
                    ++dstRow;
                }
            }
            int srcColumnAcc = 0;
            int columnSteps;
            if (srcWidth > width) {
                columnSteps = srcWidth;
            }
            else {
                columnSteps = width;
            }
            int srcColumn = 0;
            int dstColumnAcc = 0;
            int dstColumn = 0;
            for (int j = 0; j <= columnSteps; ++j) {
                // The cast to short limits usable source columns to 32767.
                columnMap[dstColumn] = (short)srcColumn;
                srcColumnAcc += srcWidth;
                dstColumnAcc += width;
                if (srcColumnAcc > columnSteps) {
                    srcColumnAcc -= columnSteps;
                    ++srcColumn;
                }
                if (dstColumnAcc > columnSteps) {
                    dstColumnAcc -= columnSteps;
                    ++dstColumn;
                }
            }
            final int[ ] dstPixels = new int[width * height];
            int dstOffset = 0;
            int lastSrcRow = -1;
            int srcOffset = 0;
            // A destination row is sampled through columnMap only when its source row changes from
            // the previous row.
            for (int k = 0; k < height; ++k) {
                if (lastSrcRow != rowMap[k]) {
                    for (int l = 0; l < width; ++l) {
                        dstPixels[dstOffset + l] = srcPixels[columnMap[l] + srcOffset];
                    }
                    srcOffset += srcWidth * (rowMap[k] - lastSrcRow);
                }
                else {
                    // A repeated source row is copied from the destination row just written, which
                    // is cheaper than sampling again.
                    System.arraycopy(dstPixels, dstOffset - width, dstPixels, dstOffset, width);
                }
                lastSrcRow = rowMap[k];
                dstOffset += width;
            }
            System.gc();
            scaled = Image.createRGBImage(dstPixels, width, height);
        }
        return scaled;
    }

    // Turns a 1-bit bitmap into an image with every bit drawn as a 2x2 block.
    public static final Image createBitmapImage(final byte[ ] data, final int width, final int height) {
        final int imageWidth = width * 2;
        final int imageHeight = height * 2;
        final int[ ] pixels = new int[imageWidth * imageHeight];
        final int lastByte = data.length - 1;
        // The loop starts at the last bit that both exists in data and lies inside width * height,
        // and walks back to bit 0; pixels for bits beyond data stay 0 and are fully transparent.
        for (int start = Math.min(lastByte * 8 + 7, width * height - 1), i = start; i >= 0; --i) {
            // Offset of the top-left pixel of the 2x2 block; with width 10 (imageWidth 20), bit 13
            // is column 3, row 1, so 3 * 2 + 1 * 2 * 20 = 46.
            final int index = i % width * 2 + i / width * 2 * imageWidth;
            int color = -16777216;
            // Set bits keep -16777216 and clear bits get -5592406; which bit of each byte belongs
            // to i % 8 is decided by Effects.bitMasks.
            if ((data[i / 8] & Effects.bitMasks[i % 8]) == 0x0) {
                color = -5592406;
            }
            pixels[index] = color;
            pixels[index + 1] = color;
            pixels[index + imageWidth] = color;
            pixels[index + imageWidth + 1] = color;
        }
        // The image is also kept in bitmapImage, where drawMenu reads it.
        return GameUtil.bitmapImage = Image.createRGBImage(pixels, imageWidth, imageHeight);
    }

    /**
     * Formats as HH:MM:SS with two-digit padding; 3725 gives "01:02:05". Hours are not capped, so
     * 360000 gives "100:00:00".
     */
    public static String formatTime(long seconds) {
        final String empty = "";
        String result;
        if (seconds > 0L) {
            StringBuffer buffer = null;
            // appendString creates the buffer when it is passed null, so its return value must be
            // kept here.
            buffer = appendString(buffer, empty);
            int unit = 3600;
            for (int i = 0; i < 3; ++i) {
                // unit takes the values 3600, 60 and 1 over the three passes, and seconds keeps
                // only the remainder after each one.
                final int count = (int)seconds / unit;
                seconds %= unit;
                unit /= 60;
                if (count < 10) {
                    appendString(buffer, "0");
                }
                appendLong(buffer, count);
                if (i != 2) {
                    appendString(buffer, ":");
                }
            }
            result = buffer.toString();
        }
        else {
            // Zero and negative inputs both give "00:00:00".
            result = "00:00:00";
        }
        return result;
    }

    /**
     * Maps the ten-thousands digit of ItemRecord.getId(value) to a fixed "*n" string, with the
     * same cases as getRatingColor; an id of 1290000 gives digit 9, so "*5", or "*6" when level is
     * at least 15. Negative ids give a negative digit and fall through to "*1".
     */
    public static String formatRating(long value, final int level) {
        value = (ItemRecord.getId((int)value) / 10000L % 10L);
        String s;
        if (value == 9L) {
            s = "*5";
            if (level >= 15) {
                s = "*6";
            }
        }
        else if (value == 8L) {
            s = "*7";
        }
        else if (value == 7L) {
            s = "*4";
        }
        else if (value == 6L) {
            s = "*3";
        }
        else if (value == 5L) {
            s = "*0";
        }
        else {
            s = "*1";
        }
        return s;
    }

    /**
     * Replaces each non-overlapping match from left to right; replaceAll("a-b-c", "-", "+") gives
     * "a+b+c". target must be non-empty, because an empty target matches at index 0 on every pass
     * and rest never shrinks.
     */
    public static String replaceAll(final String s, final String target, final String replacement) {
        final String empty = "";
        StringBuffer buffer = null;
        buffer = appendString(buffer, empty);
        String rest = s;
        while (true) {
            final int index = rest.indexOf(target);
            if (index == -1) {
                break;
            }
            appendString(buffer, rest.substring(0, index));
            appendString(buffer, replacement);
            rest = rest.substring(index + target.length(), rest.length());
        }
        if (rest.length() > 0) {
            appendString(buffer, rest);
        }
        return buffer.toString();
    }

    // "$n" inserts the player's name, "$s<a,b>" picks one of two words,
    // "$m<x,y,type[,label]>" adds a marker entry to the vector.
    public static String parseTemplate(final String s, final Vector vector) {
        final StringBuffer stringBuffer = new StringBuffer();
        int startIndex = 0;
        // Literal text is copied in pieces: the part before each '$' is flushed when the '$' is
        // reached, and the tail is flushed when the last character is reached.
        for (int i = 0; i < s.length(); ++i) {
            if (s.charAt(i) == '$') {
                stringBuffer.append(s.substring(startIndex, i));
                // Reads the character after '$', so a '$' must never be the last character.
                if (s.charAt(i + 1) == 'n') {
                    stringBuffer.append(GameState.localPlayer.getName());
                    startIndex = i + 2;
                }
                else if (s.charAt(i + 1) == 's' || s.charAt(i + 1) == 'm') {
                    // The arguments run from just after "$s<" or "$m<" up to the next '>', and are
                    // split on commas.
                    int end = i;
                    while (s.charAt(end) != '>') {
                        ++end;
                    }
                    final String[ ] parts = splitString(s.substring(i + 3, end), ",");
                    ++i;
                    if (s.charAt(i) == 's') {
                        // The player's item at index 3 decides the word: sideOfCode 1 picks the
                        // first word, any other value picks the second.
                        if (MapUnit.sideOfCode(((Value) GameState.localPlayer.items.elementAt(3)).intValue()) == 1) {
                            stringBuffer.append(parts[0]);
                        }
                        else {
                            stringBuffer.append(parts[1]);
                        }
                    }
                    else if (vector != null) {
                        final Value[ ] entry = new Value[4];
                        for (int k = 0; k < 3; ++k) {
                            entry[k] = new IntValue(Integer.parseInt(parts[k]));
                        }
                        if (parts.length < 4) {
                            entry[3] = new StringValue("ABC");
                        }
                        else {
                            entry[3] = new StringValue(parts[3]);
                        }
                        vector.addElement(entry);
                    }
                    // Scanning resumes after the '>', and the next literal piece starts there.
                    i = end;
                    startIndex = end + 1;
                }
                else {
                    // For any other letter, startIndex stays on the '$', so "$x" is later copied
                    // literally.
                    startIndex = i;
                }
            }
            else if (i == s.length() - 1) {
                stringBuffer.append(s.substring(startIndex, s.length()));
            }
        }
        return stringBuffer.toString();
    }

    /**
     * Creates the buffer when sb is null; callers that pass null must use the returned buffer.
     */
    public static StringBuffer appendLong(StringBuffer sb, final long value) {
        if (sb == null) {
            sb = new StringBuffer();
        }
        sb.append(value);
        return sb;
    }

    public static StringBuffer appendString(StringBuffer sb, final String s) {
        if (sb == null) {
            sb = new StringBuffer();
        }
        sb.append(s);
        return sb;
    }

    /**
     * Appends one Value[] per row, where row i holds rowLength elements starting at offset + i *
     * rowLength; rows 2, rowLength 3 and offset 1 take elements 1-3 and 4-6. target is appended to
     * and never cleared.
     */
    public static Vector collectRows(final int rows, final int rowLength, final int offset, final Vector source, Vector target) {
        for (int i = 0; i < rows; ++i) {
            target.addElement(sliceElements(rowLength, i * rowLength + offset, source));
        }
        return target;
    }

    /**
     * Appends references to source's elements offset .. offset + count - 1 onto target; too short
     * a source throws ArrayIndexOutOfBoundsException.
     */
    public static Vector copyVectorRange(final int count, final int offset, final Vector source, Vector target) {
        for (int i = 0; i < count; ++i) {
            target.addElement(source.elementAt(i + offset));
        }
        return target;
    }

    /**
     * Unlike drawFrame, this does not advance the shared templateP sprite afterwards.
     */
    public static void drawPanelTile(final int frame, final int x, final int y, final Graphics graphics) {
        GameState.templateP.setSequenceNow(frame);
        GameState.templateP.drawFrame(x, y, graphics);
    }

    /**
     * A frame of -1 keeps the current sequence; advancing after each draw makes repeated calls
     * animate.
     */
    public static void drawFrame(final SpriteSheet spriteSheet, final int frame, final int x, final int y, final Graphics graphics) {
        if (frame != -1) {
            spriteSheet.setSequenceNow(frame);
        }
        spriteSheet.drawFrame(x, y, graphics);
        spriteSheet.advanceFrame();
    }

    public static void saveClip(final Graphics graphics) {
        GameUtil.clipX = (short)graphics.getClipX();
        GameUtil.clipY = (short)graphics.getClipY();
        GameUtil.clipWidth = (short)graphics.getClipWidth();
        GameUtil.clipHeight = (short)graphics.getClipHeight();
    }

    /**
     * Sprites 8 and 9 sit 60 pixels above the bottom edge, at x 10 and at 63 pixels in from width.
     */
    public static void drawHeaderIcons(final Graphics graphics, final int width) {
        GameUtil.sprites[8].drawAt(graphics, 10, GameView.screenHeight - 60, 0);
        GameUtil.sprites[9].drawAt(graphics, width - 63, GameView.screenHeight - 60, 0);
    }

    /**
     * Frames 0 and 1 of sprite 7 sit on either side of centerX with a 10-pixel gap; isInBottomLeft
     * and isInBottomRight test the same boxes.
     */
    public static void drawSideIcons(final Graphics graphics, final int centerX, final int y) {
        GameUtil.sprites[7].setFrameIndex(0);
        GameUtil.sprites[7].drawAt(graphics, centerX - GameUtil.sprites[7].getFrameSize() - 10, y, 0);
        GameUtil.sprites[7].setFrameIndex(1);
        GameUtil.sprites[7].drawAt(graphics, centerX + 10, y, 0);
    }

    /**
     * Draws scroll arrows only when the content is taller than the view. visible is the view's
     * share of the view height: a view of 100 over content of 400 gives 25. The up arrow shows
     * when offset is above 0, and the flipped arrow (transform 3) shows while visible + offset is
     * still below viewHeight.
     */
    public static void drawPopupFrame(final Graphics graphics, final int offset, final int viewHeight, final int contentHeight) {
        if (viewHeight < contentHeight) {
            final int visible = viewHeight * viewHeight / contentHeight;
            graphics.setColor(16777215);
            if (offset > 0) {
                GameUtil.sprites[3].drawAt(graphics, (GameView.screenWidth - 18) / 2, viewHeight + 27, 0);
            }
            if (visible + offset < viewHeight) {
                GameUtil.sprites[3].drawAt(graphics, (GameView.screenWidth - 18) / 2, viewHeight + 39, 3);
            }
            graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        }
    }

    // A count right-aligned in the bottom edge of a box of the given width (the label's flag 8).
    public static void drawTimerBar(final Graphics graphics, final int x, final int y, final int width, final int count) {
        // The label is resized to the box width each call, because one shared GlyphLabel serves
        // every caller.
        GameUtil.timerDisplay.setSize(width, 0);
        GameUtil.timerDisplay.setPosition(x, y - 7);
        GameUtil.timerDisplay.setValue(count);
        GameUtil.timerDisplay.paint(graphics);
    }

    public static void drawOutlineRect(final Graphics graphics, final int x, final int y, final int width, final int height, final int color) {
        graphics.setColor(color);
        graphics.drawRect(x, y, width, height);
    }

    /**
     * Only colour 0 or 3948871 (the dim strip) and 11318711 (the red strip) are drawn; any other
     * colour returns without painting.
     */
    public static void fillTranslucentRect(final Graphics graphics, final int x, final int y, final int width, final int height, final int cacheWidth, int color) {
        if (GameUtil.cacheEnabled) {
            saveClip(graphics);
            graphics.setClip(x, y, width, height);
            Image overlay = null;
            // Colour 0 is treated as 3948871, so both share the dim cache.
            if (color == 3948871 || color == 0) {
                overlay = GameUtil.dimOverlayCache;
                color = 3948871;
            }
            else {
                if (color != 11318711) {
                    return;
                }
                overlay = GameUtil.redOverlayCache;
            }
            // A 5 pixel high translucent strip is built once per color and tiled down the area.
            if (overlay == null || overlay.getWidth() < cacheWidth) {
                // A strip is rebuilt only when none exists or the cached one is narrower than
                // cacheWidth; a wider cached strip is reused as it is.
                final int[ ] pixels = new int[cacheWidth * 5];
                int argb = -1291845633;
                if (color != -1) {
                    // ORing in 0xFF000000 and then ANDing with 0xB2FFFFFF sets the alpha to 0xB2,
                    // about 70 percent opacity, while keeping the RGB.
                    argb = (0xB2FFFFFF & (0xFF000000 | color));
                }
                // Each pixel ends up equal to argb, because -1 ANDed with argb is argb.
                for (int i = 0; i < pixels.length; ++i) {
                    pixels[i] = -1;
                    pixels[i] &= argb;
                }
                overlay = Image.createRGBImage(pixels, cacheWidth, 5);
                if (color == 3948871) {
                    GameUtil.dimOverlayCache = overlay;
                }
                else if (color == 11318711) {
                    GameUtil.redOverlayCache = overlay;
                }
            }
            for (int offset = 0; offset < height; offset += 5) {
                try {
                    SpriteSheet.drawSprite(graphics, overlay, 0, 0, width, overlay.getHeight(), 0, x, y + offset, 20);
                }
                catch (Exception ex) {}
            }
            // This brings back the clip saved at the start, which was replaced by the fill
            // rectangle.
            restoreClip(graphics);
        }
        else {
            drawFilledRect(graphics, x, y, width, height, 0);
        }
    }

    /**
     * The interior is inset by one pixel; the top and left edges use lightColor, and the right and
     * bottom edges use color, which owns the bottom-right corner.
     */
    public static void drawFrameBevel(final Graphics graphics, final int x, final int y, final int width, final int height, final int fillColor, final int lightColor, final int color) {
        drawFilledRect(graphics, x + 1, y + 1, width - 2, height - 2, fillColor);
        graphics.setColor(lightColor);
        graphics.drawLine(x, y, x + width - 2, y);
        graphics.drawLine(x, y + 1, x, y + height - 2);
        graphics.setColor(color);
        graphics.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 1);
        graphics.drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1);
    }

    /**
     * filled is min(value, max) * width / max, so value 30 of 120 over width 80 fills 20 pixels. A
     * max of 0 is treated as 1, which avoids dividing by zero and fills the whole width for any
     * value of 1 or more. With framed set, the background is painted first and the outline last,
     * over the edges.
     */
    public static void drawProgressBar(final Graphics graphics, final int x, final int y, final int width, final int height, final int value, final int max, final int color, final boolean framed) {
        if (framed) {
            drawFilledRect(graphics, x + 1, y + 1, width, height - 1, 4079166);
        }
        int limit;
        int divisor;
        if (max == 0) {
            divisor = (limit = 1);
        }
        else {
            limit = (divisor = max);
        }
        int filled;
        if (value >= limit) {
            filled = limit;
        }
        else {
            filled = value;
        }
        drawFilledRect(graphics, x + 1, y + 1, filled * width / divisor, height - 1, color);
        if (framed) {
            graphics.setColor(0);
            graphics.drawRect(x, y, width + 1, height);
        }
    }

    /**
     * The translucent fill always runs; the four nested outlines, each inset one pixel further,
     * are added unless plain is set.
     */
    public static void drawFrameBox(final Graphics graphics, final int x, final int y, final int width, final int height, final boolean plain) {
        fillTranslucentRect(graphics, x, y, width, height, width, 0);
        if (!plain) {
            graphics.setColor(4865084);
            graphics.drawRect(x, y, width, height);
            graphics.setColor(2367511);
            graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
            graphics.setColor(8215100);
            graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
            graphics.setColor(0);
            graphics.drawRect(x + 3, y + 3, width - 6, height - 6);
        }
    }

    public static void drawText(final Graphics graphics, final String s, final int x, final int y, final int color) {
        graphics.setColor(color);
        graphics.drawString(s, x, y);
    }

    /**
     * The shadow is offset one pixel down and right and drawn first so the main text covers it; it
     * is skipped when both colours are equal.
     */
    public static void drawShadowText(final Graphics graphics, final String s, final int x, final int y, final int color, final int shadowColor) {
        if (shadowColor != color) {
            graphics.setColor(shadowColor);
            graphics.drawString(s, x + 1, y + 1);
        }
        graphics.setColor(color);
        graphics.drawString(s, x, y);
    }

    /**
     * Stores "2|user|password|0|0|extra|label" in slot 1 of loginResource and again under user's
     * key in loginSResource; label becomes "test" when tag is null or empty. Any failure is
     * ignored.
     */
    public static void reportEvent(final String user, final String password, final String extra, final String tag) {
        try {
            String label = tag;
            if (tag == null || tag.equals("")) {
                label = "test";
            }
            StoreUtil.saveString(GameStrings.loginResource, 1, new StringBuilder(String.valueOf(2)).append("|").append(user).append("|").append(password).append("|").append(0).append("|").append(0).append("|").append(extra).append("|").append(label).toString());
            StoreUtil.putByKey(GameStrings.loginSResource, user, new StringBuilder(String.valueOf(2)).append("|").append(user).append("|").append(password).append("|").append(0).append("|").append(0).append("|").append(extra).append("|").append(label).toString());
        }
        catch (Exception ex) {}
    }

    /**
     * A frame of -1 keeps the cache's current frame.
     */
    public static void drawSprite(final ImageCache imageCache, final int frame, final int x, final int y, final Graphics graphics) {
        if (frame != -1) {
            imageCache.setFrameIndex(frame);
        }
        imageCache.drawAt(graphics, x, y, 0);
    }

    /**
     * XORs bytes 5 .. length + 4 in place, so data needs at least length + 5 bytes; running it
     * twice with the same key restores the data.
     */
    public static void xorBytes(final byte[ ] data, final int length, final byte key) {
        for (int i = 0; i < length; ++i) {
            data[i + 5] ^= key;
        }
    }

    /**
     * Big-endian; 0x1234 is stored as 0x12 then 0x34. readShort reads it back.
     */
    public static void writeShort(final byte[ ] data, final int offset, final short value) {
        data[offset] = (byte)((0xFF00 & value) >> 8);
        data[offset + 1] = (byte)(0xFF & value);
    }

    /**
     * Hit box of the left side icon drawn by drawSideIcons: x strictly between centerX - frameSize
     * - 10 and centerX - 10, y within the bottom 45 pixels.
     */
    public static boolean isInBottomLeft(final int px, final int py) {
        final int centerX = GameView.screenWidth >> 1;
        return isInRect(px, py, centerX - GameUtil.sprites[7].getFrameSize() - 10, centerX - 10, GameView.screenHeight - 45, GameView.screenHeight);
    }

    /**
     * Tests the strip of the given width at the left of the bottom height pixels of the screen.
     */
    public static boolean isInBottomRegion(final int px, final int py, final int width, final int height) {
        return isInRect(px, py, 0, width, GameView.screenHeight - height, GameView.screenHeight);
    }

    /**
     * Every bound is exclusive, so a point on any edge is outside.
     */
    public static boolean isInRect(final int px, final int py, final int left, final int right, final int top, final int bottom) {
        return px > left && px < right && py > top && py < bottom;
    }

    /**
     * Letters, digits and spaces pass, and an empty string passes; null raises an exception that
     * is caught, so the result is false.
     */
    public static boolean isAlphanumeric(final String s) {
        boolean valid = false;
        try {
            for (int length = s.length(), i = 0; i < length; ++i) {
                final char ch = s.charAt(i);
                if (ch != ' ' && (ch < '0' || ch > '9') && (ch < 'A' || ch > 'Z') && (ch < 'a' || ch > 'z')) {
                    return valid;
                }
            }
            valid = true;
        }
        catch (Exception ex) {}
        return valid;
    }

    /**
     * Any exception leaves the result null.
     */
    public static byte[ ] readBytes(final InputStream inputStream, final int length) {
        byte[ ] data;
        try {
            data = new byte[length];
            inputStream.read(data, 0, length);
        }
        catch (Exception ex) {
            data = null;
        }
        return data;
    }

    // Reads a 1, 2 or 4 byte length prefix and then that many bytes; without a stream the prefix bytes are copied.
    public static byte[ ] readLengthPrefixed(final InputStream inputStream, final int prefixSize, byte[ ] prefix) {
        byte[ ] result;
        try {
            // With neither a stream nor a prefix there is nothing to read, so null is returned.
            if (inputStream == null && prefix == null) {
                result = null;
            }
            else {
                if (prefix == null) {
                    prefix = new byte[prefixSize];
                    try {
                        inputStream.read(prefix);
                    }
                    catch (IOException ex) {}
                }
                int length;
                // A 1-byte prefix is a signed byte and covers lengths 0 to 127; 2-byte prefixes go
                // through readShort and 4-byte prefixes through readInt; any other size gives
                // length 0.
                if (prefix.length == 1) {
                    length = prefix[0];
                }
                else if (prefix.length == 2) {
                    length = (readShort(prefix, 0));
                }
                else if (prefix.length == 4) {
                    length = (readInt(prefix, 0));
                }
                else {
                    length = 0;
                }
                // The payload is read one byte at a time and the stream is closed after reading.
                if (inputStream != null) {
                    result = new byte[length];
                    for (int i = 0; i < length; ++i) {
                        result[i] = (byte)inputStream.read();
                    }
                    inputStream.close();
                    return result;
                }
                // With no stream, the computed length is unused and a copy of the prefix bytes is
                // returned.
                if (prefix != null) {
                    final int size = prefix.length;
                    result = new byte[size];
                    for (int i = 0; i < size; ++i) {
                        result[i] = prefix[i];
                    }
                    return result;
                }
                result = null;
            }
        }
        catch (Exception ex2) {
            result = null;
        }
        return result;
    }

    /**
     * Copies count elements starting at offset into a Value[]; an element that is not a Value
     * throws ClassCastException.
     */
    public static Value[ ] sliceElements(final int count, final int offset, final Vector vector) {
        final Value[ ] slice = new Value[count];
        for (int i = 0; i < count; ++i) {
            slice[i] = (Value)vector.elementAt(i + offset);
        }
        return slice;
    }

    /**
     * Same as sliceElements, reading from the packet's values vector.
     */
    public static Value[ ] sliceFromList(final int count, final int offset, final Packet packet) {
        final Value[ ] slice = new Value[count];
        for (int i = 0; i < count; ++i) {
            slice[i] = (Value)packet.values.elementAt(i + offset);
        }
        return slice;
    }

    /**
     * Drops one leading separator, keeps empty pieces between adjacent separators and drops a
     * trailing empty piece: splitString(",a,,b,", ",") gives ["a", "", "b"]. An empty input gives
     * a one-element array holding the empty string.
     */
    public static String[ ] splitString(final String s, final String separator) {
        String[ ] parts;
        if (!s.equals("")) {
            final Vector<String> vector = new Vector<String>();
            final int length = separator.length();
            String start = s;
            if (s.length() >= length && s.substring(0, length).equals(separator)) {
                start = s.substring(length, s.length());
            }
            String rest = start;
            while (true) {
                final int index = rest.indexOf(separator);
                if (index == -1) {
                    break;
                }
                vector.addElement(rest.substring(0, index));
                rest = rest.substring(index + length, rest.length());
            }
            if (rest.length() != 0) {
                vector.addElement(rest);
            }
            final int size = vector.size();
            parts = new String[size];
            for (int i = 0; i < size; ++i) {
                vector.elementAt(i);
                parts[i] = vector.elementAt(i);
            }
            vector.removeAllElements();
        }
        else {
            parts = new String[ ] {
                s
            };
        }
        return parts;
    }

    /**
     * Maps a signed byte value -128..-1 to 128..255, so -1 becomes 255; other values are returned
     * as they are.
     */
    public static int toUnsigned(final int value) {
        if (value < 0) {
            return value + 256;
        }
        return value;
    }

    /**
     * Uses the same digit as formatRating and picks a palette entry for it, with digit 9 switching
     * from entry 5 to entry 6 at level 15.
     */
    public static int getRatingColor(final long value, final int level) {
        final long digit = ItemRecord.getId((int)value) / 10000L % 10L;
        int color;
        if (digit == 9L) {
            color = GameStrings.paletteColors[5];
            if (level >= 15) {
                color = GameStrings.paletteColors[6];
            }
        }
        else if (digit == 8L) {
            color = GameStrings.paletteColors[7];
        }
        else if (digit == 7L) {
            color = GameStrings.paletteColors[4];
        }
        else if (digit == 6L) {
            color = GameStrings.paletteColors[3];
        }
        else if (digit == 5L) {
            color = GameStrings.paletteColors[0];
        }
        else {
            color = GameStrings.paletteColors[10];
        }
        return color;
    }

    /**
     * GameMenu draws first across the full width; when it returns anything but -1, the bar moves
     * to that y. The left icon shows LocalPlayer.pendingCount and the right icon, 40 pixels
     * further right, shows LocalPlayer.tickCounter, each with its text 15 pixels right of the
     * icon. barY + 14 is returned as the next free y.
     */
    private static int drawStatusBar(final Graphics graphics, int x, final int y) {
        resetClip(graphics);
        final int menuY = GameMenu.getInstance().draw(graphics, GameView.screenWidth, y);
        int barY = y;
        if (menuY != -1) {
            barY = menuY;
        }
        GameUtil.leftIcon.drawAt(graphics, x, barY, 0);
        drawShadowText(graphics, new StringBuilder().append(LocalPlayer.pendingCount).toString(), x + 15, barY, GameStrings.paletteColors[2], 0);
        x += 40;
        GameUtil.rightIcon.drawAt(graphics, x, barY, 0);
        drawShadowText(graphics, new StringBuilder().append(LocalPlayer.tickCounter).toString(), x + 15, barY, GameStrings.paletteColors[8], 0);
        return barY + 14;
    }

    /**
     * A length of 0 or less returns "" without touching the stream; any exception returns null.
     */
    public static String readUtf8(final InputStream inputStream, final int length) {
        if (length <= 0) {
            return "";
        }
        String s = null;
        try {
            final byte[ ] bytes = new byte[length];
            inputStream.read(bytes, 0, length);
            s = new String(bytes, "UTF-8");
        }
        catch (Exception ex) {}
        return s;
    }

    /**
     * Same HH:MM:SS layout as formatTime, without the zero case; 59 gives "00:00:59". The buffer
     * is created when sb is null.
     */
    public static StringBuffer appendDuration(StringBuffer sb, final long seconds) {
        if (sb == null) {
            sb = new StringBuffer();
        }
        final int hours = (int)seconds / 3600;
        final long rest = seconds % 3600L;
        if (hours < 10) {
            appendString(sb, "0");
        }
        appendLong(sb, hours);
        appendString(sb, ":");
        final int minutes = (int)rest / 60;
        final long secs = rest % 60L;
        if (minutes < 10) {
            appendString(sb, "0");
        }
        appendLong(sb, minutes);
        appendString(sb, ":");
        if (secs < 10L) {
            appendString(sb, "0");
        }
        appendLong(sb, secs);
        return sb;
    }

    /**
     * The cast to short makes high bytes of 0x80 and above negative; FF FE gives -2, and
     * toUnsignedShort turns that into 65534.
     */
    public static short readShort(final byte[ ] data, final int offset) {
        return (short)((data[offset] & 0xFF) << 8 | (data[offset + 1] & 0xFF));
    }

    /**
     * Builds the caches only on the first call; slots 0 and 6 stay null.
     */
    public static void initIcons() {
        if (GameUtil.sprites == null) {
            GameUtil.sprites = new ImageCache[16];
            GameUtil.sprites[1] = new ImageCache(4610912, 0);
            GameUtil.sprites[2] = new ImageCache(6300000);
            GameUtil.sprites[3] = new ImageCache(4411910);
            GameUtil.sprites[4] = new ImageCache(6120000);
            GameUtil.sprites[5] = new ImageCache(6110000);
            GameUtil.sprites[7] = new ImageCache(4656625, 0);
            GameUtil.sprites[8] = new ImageCache(40017);
            GameUtil.sprites[9] = new ImageCache(40018);
            GameUtil.sprites[10] = new ImageCache(5058806);
            GameUtil.sprites[11] = new ImageCache(5068806);
            GameUtil.sprites[12] = new ImageCache(5048812);
            GameUtil.sprites[13] = new ImageCache(5088806);
            GameUtil.sprites[14] = new ImageCache(5078806);
            GameUtil.sprites[15] = new ImageCache(6740000);
        }
    }

    public static void resetClip(final Graphics graphics) {
        graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
    }

    /**
     * The 8x9 clip around (x, y) limits every icon to one small cell, which the glyph cases below
     * depend on.
     */
    private static void drawStatusIcon(final Graphics graphics, final int type, final int x, final int y) {
        graphics.setClip(x - 3, y - 4, 8, 9);
        switch (type) {
            case -6:
                if (GameUtil.displayMode == 1) {
                    return;
                }
                graphics.setColor(GameStrings.paletteColors[2]);
                break;
            case -5:
                if (GameUtil.displayMode == 1) {
                    return;
                }
                graphics.setColor(GameStrings.paletteColors[7]);
                break;
            case -4:
                if (GameUtil.displayMode == 1) {
                    return;
                }
                graphics.setColor(GameStrings.paletteColors[4]);
                break;
            case -3:
                graphics.setColor(GameStrings.paletteColors[3]);
                break;
            case -2:
                // Blinking marker: hidden on every fourth frame.
                if (++GameUtil.tickCounter > 999999) {
                    // The counter wraps to 0, which hides the marker on that frame.
                    GameUtil.tickCounter = 0;
                }
                if (GameUtil.tickCounter % 4 != 0) {
                    graphics.setColor(GameStrings.paletteColors[3]);
                    graphics.fillRect(x, y, 4, 4);
                }
                return;
            case -1:
                graphics.setColor(GameStrings.paletteColors[6]);
                graphics.fillRect(x, y, 4, 4);
                return;
            case 0:
                graphics.setColor(GameStrings.paletteColors[0]);
                break;
            default:
                // glyphs[1] is a strip drawn shifted left so that only one 8-pixel slice falls
                // inside the clip; for type 3 the strip starts at x - 94, exposing its columns 91
                // to 99. Types without a case draw nothing.
                switch (type) {
                    case 2:
                        GlyphLabel.glyphs[1].drawAt(graphics, x - 105 - 3, y - 4, 0);
                        return;
                    case 3:
                        GlyphLabel.glyphs[1].drawAt(graphics, x - 91 - 3, y - 4, 0);
                        return;
                    case 4:
                        GlyphLabel.glyphs[1].drawAt(graphics, x - 98 - 3, y - 4, 0);
                        return;
                    case 7:
                        GlyphLabel.glyphs[1].drawAt(graphics, x - 112 - 3, y - 4, 0);
                        return;
                    default:
                        return;
                }
        }
        // Squares are 2 pixels in mode 3 and 3 pixels in other modes.
        if (GameUtil.displayMode == 3) {
            graphics.fillRect(x, y, 2, 2);
        }
        else {
            graphics.fillRect(x, y, 3, 3);
        }
    }

    /**
     * Four bands: a 2-row top edge, the rest of the upper half, a 1-pixel line at the middle and
     * the lower half. Height 20 covers rows 0-1, 2-9, 10 and 11-19; with an odd height the last
     * row is left unpainted.
     */
    public static void drawGradientBar(final Graphics graphics, final int x, final int y, final int width, final int height) {
        final int half = height >> 1;
        graphics.setColor(6005396);
        graphics.fillRect(x, y, width, 2);
        graphics.setColor(5149571);
        graphics.fillRect(x, y + 2, width, half - 2);
        graphics.setColor(4622201);
        graphics.drawLine(x, y + half, x + width, y + half);
        graphics.setColor(3502174);
        graphics.fillRect(x, y + half + 1, width, half - 1);
    }

    /**
     * The clip is reset to the full screen afterwards, not to whatever clip the caller had.
     */
    public static void drawFilledRect(final Graphics graphics, final int x, final int y, final int width, final int height, final int color) {
        graphics.setClip(x, y, width + 1, height + 1);
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
        graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
    }

    /**
     * Frame 1 shows the pressed look and frame 0 the normal one. The left half shows the sprite's
     * start, and the right half shows the sprite mirrored (transform 2) so that it ends at x + 2 *
     * half. The gap in between, when there is one, is filled with slices. Every part is clipped to
     * 26 pixels high.
     */
    public static void drawIconButton(final Graphics graphics, final int x, final int y, final int width, final int index, final boolean pressed) {
        if (pressed) {
            GameUtil.sprites[index].setFrameIndex(1);
        }
        else {
            GameUtil.sprites[index].setFrameIndex(0);
        }
        final int half = width / 2 + 1;
        saveClip(graphics);
        graphics.setClip(x, y, half, 26);
        GameUtil.sprites[index].drawAt(graphics, x, y, 0);
        graphics.setClip(x + half, y, half, 26);
        GameUtil.sprites[index].drawAt(graphics, half + (x + half) - GameUtil.sprites[index].getWidth(), y, 2);
        final int edge = GameUtil.sprites[index].getWidth();
        final int middle = width - edge * 2;
        if (middle > 0) {
            final int tileHeight = GameUtil.sprites[index].getHeight();
            graphics.setClip(x + edge, y, middle + 5, 26);
            // Fill the gap between both ends with slices of the sprite.
            for (int i = 0; i < middle; i += edge - 11) {
                GameUtil.sprites[index].drawAt(graphics, edge - 11, tileHeight, x + edge + i, y);
            }
        }
        resetClip(graphics);
    }

    /**
     * Does nothing for a null or empty title. Sprite 5 caps both ends, the right cap mirrored 77
     * pixels in from the right, and sprite 4 is centred as a 118-pixel piece. While lineHeight
     * still equals fontHeight, the text's y works out to y + 12.
     */
    public static void drawPanelTitle(final Graphics graphics, final String title, final int x, final int y, final int width) {
        if (title != null && !title.equals("")) {
            saveClip(graphics);
            graphics.setColor(6724497);
            graphics.fillRect(x, y, width, 24);
            GameUtil.sprites[5].drawAt(graphics, x, y, 0);
            GameUtil.sprites[5].drawAt(graphics, x + width - 77, y, 2);
            GameUtil.sprites[4].drawAt(graphics, (width - 118 >> 1) + x, y, 0);
            drawShadowText(graphics, title, x + (width - GameStrings.font.stringWidth(title)) / 2, y + (24 - GameStrings.fontHeight + GameUtil.lineHeight) / 2, 16777215, 0);
            restoreClip(graphics);
        }
    }

    /**
     * Stores "first|second" in slot 1 of registerResource; failures are ignored.
     */
    public static void reportLog(final String first, final String second) {
        try {
            StoreUtil.saveString(GameStrings.registerResource, 1, new StringBuilder(String.valueOf(first)).append("|").append(second).toString());
        }
        catch (Exception ex) {}
    }

    /**
     * Big-endian; the byte cast keeps only the low 8 bits, so the sign carried by the arithmetic
     * shift of the top byte does not matter.
     */
    public static void writeInt(final byte[ ] data, final int offset, final int value) {
        data[offset] = (byte)((0xFF000000 & value) >> 24);
        data[offset + 1] = (byte)((0xFF0000 & value) >> 16);
        data[offset + 2] = (byte)((0xFF00 & value) >> 8);
        data[offset + 3] = (byte)(0xFF & value);
    }

    /**
     * Mirror of isInBottomLeft for the right side icon, from centerX + 10 to centerX + 10 +
     * frameSize.
     */
    public static boolean isInBottomRight(final int px, final int py) {
        final int centerX = GameView.screenWidth >> 1;
        return isInRect(px, py, centerX + 10, centerX + 10 + GameUtil.sprites[7].getFrameSize(), GameView.screenHeight - 45, GameView.screenHeight);
    }

    /**
     * Tests the width x height box at the screen's bottom-right corner, with exclusive edges.
     */
    public static boolean isInTopRight(final int px, final int py, final int width, final int height) {
        return isInRect(px, py, GameView.screenWidth - width, GameView.screenWidth, GameView.screenHeight - height, GameView.screenHeight);
    }

    // Accepts only alphanumeric addresses ending in ".com" or ".cn".
    public static boolean isEmail(final String s) {
        boolean result;
        try {
            final int index = s.indexOf("@");
            if (index != -1) {
                boolean valid = false;
                if (!isAlphanumeric(s.substring(0, index))) {
                    result = false;
                    return result;
                }
                if (!s.endsWith(".com")) {
                    if (!s.endsWith(".cn")) {
                        result = valid;
                        return result;
                    }
                    valid = isAlphanumeric(s.substring(index + 1, s.length() - 3));
                }
                else {
                    valid = isAlphanumeric(s.substring(index + 1, s.length() - 4));
                }
                result = valid;
                return result;
            }
            return false;
        }
        catch (Exception ex) {
            result = false;
            return result;
        }
    }

    public static int toUnsignedShort(final int value) {
        if (value < 0) {
            return value + 65536;
        }
        return value;
    }

    // Table-driven CRC-32 over data[2 .. length + 1].
    public static int crc32(final byte[ ] data, final int length) {
        // Built once on first use from the reflected polynomial 0xEDB88320, eight shift steps per
        // entry.
        if (GameUtil.crcTable == null) {
            GameUtil.crcTable = new int[256];
            for (int i = 0; i < 256; ++i) {
                int value = i;
                for (int k = 0; k < 8; ++k) {
                    if ((value & 0x1) == 0x1) {
                        value = (value >>> 1 ^ 0xEDB88320);
                    }
                    else {
                        value >>>= 1;
                    }
                }
                GameUtil.crcTable[i] = value;
            }
        }
        // The register starts at -1 and is returned as it stands, without a final XOR.
        int crc = -1;
        for (int l = 2; l < length + 2; ++l) {
            crc = (crc >>> 8 ^ GameUtil.crcTable[(data[l] ^ crc) & 0xFF]);
        }
        return crc;
    }

    // Maps a file path to the raw resource named after the lower-cased file name without extension.
    public static InputStream openRawResource(final String path) {
        InputStream stream = null;
        try {
            String name;
            if (path.indexOf(".") != -1) {
                // Only the last path segment loses its extension and is lower-cased, so
                // "data/Map01.bin" becomes "map01"; if the last segment has no dot, the whole path
                // is used.
                final String[ ] split = path.split("/");
                final int index = split[split.length - 1].indexOf(".");
                if (index != -1) {
                    name = split[split.length - 1].substring(0, index).toLowerCase();
                }
                else {
                    name = path;
                }
            }
            else {
                name = path;
            }
            // Android's getIdentifier returns 0 when no raw resource has that name, and the method
            // then returns null; exceptions also give null.
            final int identifier = MyMidlet.activity.getResources().getIdentifier(new StringBuilder(String.valueOf(MyMidlet.activity.getPackageName())).append(":raw/").append(name).toString(), null, null);
            if (identifier == 0) {
                stream = null;
            }
            else {
                stream = MyMidlet.activity.getResources().openRawResource(identifier);
            }
        }
        catch (Exception ex) {}
        return stream;
    }

    public static void restoreClip(final Graphics graphics) {
        graphics.setClip(GameUtil.clipX, GameUtil.clipY, GameUtil.clipWidth, GameUtil.clipHeight);
    }

    /**
     * Both rectangles use the colour set by drawOutlineRect, the second inset by one pixel.
     */
    public static void drawRectOutline(final Graphics graphics, final int x, final int y, final int width, final int height) {
        drawOutlineRect(graphics, x, y, width, height, 16711680);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
    }

    /**
     * Paints nothing when selected is false; the darker 2-pixel strips along the top and left are
     * drawn over the fill.
     */
    public static void drawHighlight(final Graphics graphics, final int x, final int y, final int width, final int height, final boolean selected) {
        if (selected) {
            graphics.setColor(3234384);
            graphics.fillRect(x + 1, y + 1, width - 1, height - 1);
            graphics.setColor(1913133);
            graphics.fillRect(x + 1, y + 1, 2, height - 1);
            graphics.fillRect(x + 1, y + 1, width - 1, 2);
            graphics.setColor(4356718);
            graphics.drawRect(x, y, width, height);
        }
    }

    /**
     * The clip covers the outline plus its far edge and is then reset to the full screen.
     */
    public static void drawBoxWithBorder(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setClip(x, y, width + 1, height + 1);
        drawOutlineRect(graphics, x, y, width, height, 16777215);
        graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
    }

    /**
     * Selected buttons use the 11318711 strip and others the 3948871 strip, so both go through
     * fillTranslucentRect's caches; four nested outlines follow.
     */
    public static void drawButton(final Graphics graphics, final int x, final int y, final int width, final int height, final boolean selected) {
        if (selected) {
            fillTranslucentRect(graphics, x, y, width, height, width, 11318711);
        }
        else {
            fillTranslucentRect(graphics, x, y, width, height, width, 3948871);
        }
        graphics.setColor(3101011);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(9413278);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(3623243);
        graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
        graphics.setColor(9145227);
        graphics.drawRect(x + 3, y + 3, width - 6, height - 6);
    }

    /**
     * True only for the codes held in keyCodes slots 2 to 5.
     */
    public static boolean isSpecialCode(final int keyCode) {
        return keyCode == GameStrings.keyCodes[2] || keyCode == GameStrings.keyCodes[3] || keyCode == GameStrings.keyCodes[4] || keyCode == GameStrings.keyCodes[5];
    }

    /**
     * Resources are stored with a 2-byte length prefix; a missing resource makes openRawResource
     * return null, and readLengthPrefixed then returns null.
     */
    public static byte[ ] loadResourceBytes(final String name) {
        byte[ ] data = null;
        try {
            data = readLengthPrefixed(openRawResource(name), 2, null);
        }
        catch (Exception ex) {}
        return data;
    }

    /**
     * Java masks int shift distances to five bits, so a bit of 33 gives 2.
     */
    public static int bitMask(final int bit) {
        return 1 << bit;
    }

    /**
     * Two outlines in the first colour, one 2 pixels outside the box and one on its edge, with a
     * ring in the second colour between them; the enlarged clip is left in place.
     */
    public static void drawShadowRect(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setClip(x - 2, y - 2, width + 4, height + 4);
        graphics.setColor(7385022);
        graphics.drawRect(x - 2, y - 2, width + 3, height + 3);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.setColor(11655903);
        graphics.drawRect(x - 1, y - 1, width + 1, height + 1);
    }

    /**
     * Strings longer than 18 characters are checked as two parts, the first 17 characters and the
     * rest, each of which must parse as a long, so long digit runs pass beyond the range of a
     * long. Anything Long.parseLong accepts passes, including a leading '-'. Empty strings and
     * null give false.
     */
    public static boolean isLongNumber(final String s) {
        boolean valid = false;
        try {
            if (s.length() == 0) {
                valid = false;
            }
            else {
                if (s.length() > 18) {
                    Long.parseLong(s.substring(0, 17));
                    Long.parseLong(s.substring(17, s.length()));
                }
                else {
                    Long.parseLong(s);
                }
                valid = true;
            }
        }
        catch (Exception ex) {}
        return valid;
    }

    /**
     * Reads every object from name + ".zip" and concatenates their text; returns null when the
     * reader reports closed, when the result is empty, or on any exception.
     */
    public static String readZipText(final String name) {
        try {
            String text = "";
            final ValueReader valueReader = new ValueReader(new StringBuilder(String.valueOf(name)).append(".zip").toString());
            if (valueReader.isClosed()) {
                return null;
            }
            while (valueReader.hasNext()) {
                text = new StringBuilder(String.valueOf(text)).append(valueReader.readObject()).toString();
            }
            if (!text.equals("")) {
                return text;
            }
        }
        catch (Exception ex) {}
        return null;
    }

    static {
        // startTime records when the class was first loaded.
        GameUtil.startTime = System.currentTimeMillis();
        // Copied once at class load, so later changes to fontHeight do not reach lineHeight.
        GameUtil.lineHeight = GameStrings.fontHeight;
        GameUtil.barHeight = 60;
        GameUtil.panelWidth = 70;
        GameUtil.dimOverlayCache = null;
        GameUtil.redOverlayCache = null;
        GameUtil.cacheEnabled = true;
        GameUtil.bitmapImage = null;
        GameUtil.crcTable = null;
        GameUtil.random = new Random();
        GameUtil.timerDisplay = new GlyphLabel(16, 7, 2, 8);
        GameUtil.textScroll = 5;
        GameUtil.displayMode = 2;
        GameUtil.leftIcon = new ImageCache(6000);
        GameUtil.rightIcon = new ImageCache(6001);
        GameUtil.tickCounter = 0;
        // The scale factors use the screen size at class load and are not recomputed; a
        // 240-pixel-wide screen gives 240 * 10000 / 176 = 13636.
        GameUtil.scaleX = GameView.screenWidth * 10000 / 176;
        GameUtil.scaleY = GameView.screenHeight * 10000 / 208;
    }
}
