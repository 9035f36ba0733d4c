/*
 * Draws a map effect sprite at its tile through ImageCache, using per-instance flags and a shared
 * static frame counter. Instances get defaults from the constructor and are then configured by
 * setup. render chooses frame 0 or 1 from the map's layer bitmap, while drawOffset draws a frame
 * the caller picks, with a conditional anchor shift.
 */
package work.game;

import graphics.compat.canvas.Graphics;
import work.common.ImageCache;

public class Effects extends MapObject {
    public static int cycleBit;
    public static int noOffsetBit;
    public static int flagBits;
    public static int heightMask;
    private short flags;
    private static short bit0, bit1, bit2, bit3, bit4, bit5, bit6, bit7;
    public static short[] bitMasks;
    public static int unitFlag, effects;
    public static int spriteFlags;
    public static int moveDirection;
    public static byte frameTick;
    public static int flipYBit = 1, flipXBit = 2;
    static {
        cycleBit = 32768;
        spriteFlags = 16384;
        moveDirection = 8192;
        noOffsetBit = 4096;
        flagBits = 2048;
        heightMask = 255;
        bit0 = 1;
        bit1 = 2;
        bit2 = 4;
        bit3 = 8;
        bit4 = 16;
        bit5 = 32;
        bit6 = 64;
        bit7 = 128;
        // Single-bit masks for bit positions 0..7, so bitMasks[i] selects bit i of one byte in the
        // layer bitmap.
        bitMasks = new short[]{bit0, bit1, bit2, bit3, bit4, bit5, bit6, bit7};
        effects = 1;
        unitFlag = 32;
    }

    /**
     * flags is stored cast to a short, so a value such as cycleBit (32768) keeps its bit pattern
     * but reads back negative.
     */
    public final void setup(int flags, byte layer, byte size){
        this.layer = layer;
        this.size = size;
        this.flags = (short)flags;
    }

    public Effects() {
        this.mode = 32;
        this.layer = 1;
        this.size = 1;
    }

    @Override
    public void render(Graphics g) {
        // The position is the tile's pixel origin minus the camera, moved half a tile right and
        // one full tile down, so the sprite anchors at the tile's bottom center.
        int screenX = TileMap.tileWidth * tileX - TileMap.getInstance().cameraX + (TileMap.tileWidth >> 1);
        int screenY = TileMap.tileHeight * tileY - TileMap.getInstance().cameraY + TileMap.tileHeight;
        // Row-major cell index: cellIndex / 8 picks the byte and cellIndex % 8 the bit, so cell 13
        // reads bit 5 of byte 1.
        int cellIndex = tileX + TileMap.getInstance().cols * tileY;
        byte bitmask = TileMap.getInstance().layerBits[cellIndex / 8];
        // frame 1 when the cell's bit is set in the layer bitmap
        int frameIndex = (bitMasks[cellIndex % 8] & bitmask) != 0 ? 1 : 0;
        drawSprite(g, screenX, screenY, frameIndex);
    }

    public final void drawOffset(Graphics g, int sprite) {
        int x = TileMap.tileWidth * tileX - TileMap.getInstance().cameraX;
        int y = TileMap.tileHeight * tileY - TileMap.getInstance().cameraY;
        short flags = ImageCache.getFlags(this.flags);
        // The anchor shift is applied only when the flags from ImageCache carry neither
        // moveDirection nor spriteFlags; otherwise x and y stay at the tile's top-left corner on
        // screen.
        if ((moveDirection & flags) == 0 && (moveDirection & flags) == 0 && (flags & spriteFlags) == 0) {
            x += TileMap.tileWidth >> 1;
            y += TileMap.tileHeight;
        }
        drawSprite(g, x, y, sprite);
    }

    public static void advanceFrame() {
        // Wraps 126 back to 0, so frameTick stays within 0..126 and never overflows the byte.
        if (frameTick >= 126) frameTick = 0;
        else frameTick = (byte) (frameTick + 1);
    }

    private void drawSprite(Graphics g, int x, int y, int frame) {
        ImageCache.drawSprite(g, flags, x, y, frame);
    }
}
