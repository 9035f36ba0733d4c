/*
 * Loads sprite images by numeric id by rebuilding PNG streams from compact packed records. It
 * draws them whole, as one frame of a horizontal strip, or as composite entries from an inflated
 * frame table. Images go into the shared static cache, keyed by id. loadCachedImage is the main
 * entry point and also produces grayscale and screen-scaled variants, while getCachedImage only
 * reads the cache and queues misses on the task loop. Instances hold one sprite id and resolve
 * their image lazily through resolveImage. drawSprite, getFlags and the trim getters read
 * frameTable and images, which loadData fills.
 */
package work.common;

import app.util.GameUtil;
import app.util.StoreUtil;
import app.util.TaskLoop;
import app.util2.Inflater;
import app.sprite.SpriteSheet;
import graphics.compat.canvas.Graphics;
import graphics.compat.canvas.Image;
import work.game.TileMap;
import work.game.Effects;
import work.mainjt.GameView;
import work.widget.ScreenStack;

import java.io.InputStream;
import java.util.Vector;

import work.mainjt.JtAct.MyMidlet;

public final class ImageCache {
    /**
     * Inflated composite-sprite table: the entry count is a short at 0 and the image count a short
     * at 2, followed by one short offset per entry and then the entry records.
     */
    private static byte[] frameTable;
    /**
     * Byte length of the per-entry offset table, which is the entry count times 2; entry records
     * start at headerSize + tableOffset + their own offset.
     */
    private static int tableOffset;
    /**
     * Seven-byte index entries for ids of 1000 and above; they are read once from rimg.o, together
     * with mimgIndex.
     */
    private static byte[] rimgIndex;
    /**
     * Index entries for ids below 1000.
     */
    private static byte[] mimgIndex;
    /**
     * Part images of the composite table, indexed by the image index stored in each part; loadData
     * fills them.
     */
    public static Image[] images = null;
    private static int headerSize = 4;
    public static Table cache = new Table();
    /**
     * Ids, stored as strings, that loadCachedImage has put into the cache; clearCachedKeys walks
     * this list.
     */
    private static Vector cachedKeys = null;
    /**
     * Image this instance last resolved; it is reset whenever the sprite id changes.
     */
    private Image cachedImage = null;
    /**
     * 32 marks a whole-image sprite and 64 a horizontal frame strip, which is drawn one
     * frameSize-wide slice at a time.
     */
    private byte flags;
    public int spriteId;
    /**
     * Strip slice to draw; it is -1 in whole-image mode, where it is never read.
     */
    private short frameIndex;
    /**
     * Computed once, at construction, so it is 0 if the image could not be loaded at that moment.
     */
    public int frameSize;

    /**
     * Loads the image during construction, through getFrameSize, in order to fix frameSize.
     */
    public ImageCache(int spriteId) {
        this.flags = (byte) 32;
        this.spriteId = spriteId;
        this.frameIndex = (short) -1;
        this.frameSize = getFrameSize();
    }

    public ImageCache(int spriteId, int frameIndex) {
        this.flags = (byte) 64;
        this.spriteId = spriteId;
        this.frameIndex = (short) frameIndex;
        this.frameSize = getFrameSize();
    }

    /**
     * Converts a sign-extended short back to the range 0..65535, so header sizes above 32767 stay
     * positive: -1 becomes 65535.
     */
    private static int unsignedShort(int value) {
        return value < 0 ? 65536 + value : value;
    }

    private static byte[] pngSignature() {
        return new byte[]{(byte) 137, (byte) 80, (byte) 78, (byte) 71, (byte) 13, (byte) 10, (byte) 26, (byte) 10};
    }

    // Empty IEND chunk with its fixed CRC
    private static byte[] pngEndChunk() {
        // Bytes 0 to 3 stay zero, declaring a data length of 0; with the type and CRC the chunk is
        // 12 bytes, matching its term in loadImage's size sum.
        byte[] chunk = new byte[12];
        chunk[4] = (byte) 73;
        chunk[5] = (byte) 69;
        chunk[6] = (byte) 78;
        chunk[7] = (byte) 68;
        chunk[8] = (byte) -82;
        chunk[9] = (byte) 66;
        chunk[10] = (byte) 96;
        chunk[11] = (byte) -126;
        return chunk;
    }

    // Writes a tRNS chunk in which only the given palette index is transparent
    private static int writeTransparency(int transparentIndex, int count, int crc, byte[] target, int pos) {
        // The caller only calls this when the index is not -1. The chunk holds one alpha byte per
        // palette entry: 0 for the transparent entry and 255 for the others. With count 4 and
        // index 2 it writes FF FF 00 FF, takes 16 bytes and returns pos + 16.
        if (transparentIndex == -1) {
            return 0;
        }
        GameUtil.writeInt(target, pos, count);
        pos += 4;
        GameUtil.writeInt(target, pos, 1951551059);
        pos += 4;
        for (int i = 0; i < count; i++) {
            if (i == transparentIndex) {
                target[pos] = (byte) 0;
            } else {
                target[pos] = (byte) -1;
            }
            pos++;
        }
        // The CRC is taken from the record header rather than computed, so count and index must be
        // the values it was made from.
        GameUtil.writeInt(target, pos, crc);
        return pos + 4;
    }

    // Writes a PLTE chunk, expanding the RGB565 source colours to RGB888
    private static int writePalette(byte[] source, int length, int crc, byte[] target, int pos) {
        // length is the palette's byte length in the source, at two bytes per entry, so the chunk
        // data is length / 2 * 3 bytes. The palette is read from the start of source. Each channel
        // is scaled to 0..255: green 0x07E0 gives 0, 255, 0.
        GameUtil.writeInt(target, pos, (length / 2) * 3);
        pos += 4;
        GameUtil.writeInt(target, pos, 1347179589);
        pos += 4;
        for (int i = 0; i < length / 2; i++) {
            short color = GameUtil.readShort(source, i * 2);
            target[pos] = (byte) ((color >> 11) * 255 / 31);
            target[pos + 1] = (byte) ((color >> 5 & 63) * 255 / 63);
            target[pos + 2] = (byte) ((color & 31) * 255 / 31);
            pos += 3;
        }
        GameUtil.writeInt(target, pos, crc);
        return pos + 4;
    }

    public final int getSpriteId() {
        return this.spriteId;
    }

    /**
     * Dropping cachedImage makes the next draw resolve the new id; frameSize is not recomputed.
     */
    public final void setSpriteId(int spriteId) {
        this.spriteId = spriteId;
        this.cachedImage = null;
    }

    /**
     * Key -2 returns the given image as is, even when it is null, without loading anything. Key 0
     * always yields null. Any other key uses the given image or falls back to loadCachedImage.
     */
    public static Image resolveImage(int key, Image cached) {
        if (key == -2) {
            return cached;
        } else if (key == 0) {
            return null;
        } else {
            return cached == null ? loadCachedImage(key) : cached;
        }
    }

    /**
     * In strip mode the source rectangle is frameSize wide and starts at frameSize * frameIndex;
     * slice 3 of 16-pixel frames starts at x 48. Otherwise the whole image is drawn. Drawing
     * failures are swallowed, so a bad frame index simply draws nothing.
     */
    public final void drawAt(Graphics g, int x, int y, int anchor) {
        try {
            Image img = resolveImage(spriteId, cachedImage);
            if (img != null) {
                // Keeping the resolved image means later draws skip the cache lookup.
                cachedImage = img;
                if ((flags & 64) != 0) {
                    SpriteSheet.drawSprite(g, img, frameSize * frameIndex, 0, frameSize, img.getHeight(), anchor, x, y, 20);
                } else {
                    SpriteSheet.drawSprite(g, img, 0, 0, img.getWidth(), img.getHeight(), anchor, x, y, 20);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws a w by h region starting at source x 11 and ignores the frame settings.
     */
    public final void drawAt(Graphics g, int w, int h, int x, int y) {
        try {
            Image img = resolveImage(spriteId, cachedImage);
            if (img != null) {
                cachedImage = img;
                SpriteSheet.drawSprite(g, img, 11, 0, w, h, 0, x, y, 20);
            }
        } catch (Exception e) {
        }
    }

    public final void release() {
        // Removes the shared cache entry for this id; instances that already hold their own
        // reference keep it.
        removeFromCache(spriteId);
    }

    public final void setFrameIndex(int frameIndex) {
        this.frameIndex = (short) frameIndex;
    }

    /**
     * Strip sprites report the width of one frame, not of the whole strip.
     */
    public final int getWidth() {
        Image image = resolveImage(this.spriteId, this.cachedImage);
        return image == null ? 0 : (this.flags & 64) != 0 ? getFrameSize() : image.getWidth();
    }

    public final int getFrameSize() {
        int size = 0;
        Image image = resolveImage(this.spriteId, this.cachedImage);
        if (image == null) {
            return 0;
        }
        // The hundreds and thousands digits of the id give the frame width: id 1234567 gives 4567
        // / 100 = 45. When those digits are 0, the image counts as a single frame of its full
        // width.
        int encodedSize = (this.spriteId % 10000) / 100;
        if (encodedSize != 0) {
            size = encodedSize;
        } else {
            size = image.getWidth();
        }
        return size;
    }

    public final int getHeight() {
        Image image = resolveImage(this.spriteId, this.cachedImage);
        return image == null ? 0 : image.getHeight();
    }

    /**
     * A cache hit returns directly. Images built here from the packed files are not stored in the
     * cache, since loadCachedImage does that, and the record-store fallback is not cached either.
     */
    public static Image loadImage(int spriteId, boolean getFromFrameDataFile) {
        Image image = (Image) cache.get(spriteId);
        if (image == null) {
            // Both index files load together, on first use.
            if (rimgIndex == null) {
                rimgIndex = GameUtil.loadResourceBytes("rimg.o");
                mimgIndex = GameUtil.loadResourceBytes("mimg.o");
            }

            byte[] indexTable = spriteId < 1000 ? mimgIndex : rimgIndex;

            if (getFromFrameDataFile) {
                // Frame-data lookups use the TileMap index while loadData holds it, and otherwise
                // the SpriteSheet index.
                indexTable = TileMap.unpackedLayer;
                if (indexTable == null) {
                    indexTable = SpriteSheet.imgBytes;
                }
            }

            // Index entries are 7 bytes: id, file number, data offset
            int entryOffset = 0;
            // Linear scan; each entry begins with its id as a 4-byte int.
            while (entryOffset < indexTable.length && GameUtil.readInt(indexTable, entryOffset) != spriteId) {
                entryOffset += 7;
            }
            // The id is not in the index, so this tries the icon table first, whose matches are
            // cached, and then a record-store PNG named after the id.
            if (entryOffset >= indexTable.length) {
                image = null;
                int i = 0;
                try {
                    while (i < GameStrings.iconCodes.length) {
                        if (GameStrings.iconCodes[i] == spriteId) {
                            image = MyMidlet.view.loadImage(GameStrings.iconResIds[i], GameStrings.frameSizes[i][0], GameStrings.frameSizes[i][1]);
                            break;
                        } else {
                            i++;
                        }
                    }
                    if (image != null) {
                        cache.put(spriteId, image);
                    }
                } catch (Exception ignored) {
                }
                if (image == null) {
                    try {
                        byte[] recordData = StoreUtil.loadRecord(spriteId + ".png", 1);
                        if (recordData != null) {
                            return Image.fromBytes(recordData, recordData.length);
                        }
                    } catch (Exception ignored) {
                    }
                }
                return image;
            }
            try {
                // Packed header layout: width and height shorts at 0 and 2, bit depth at 4, and
                // transparent palette index at 5, which is -1 for none. Palette, transparency and
                // header CRCs sit at 6, 10 and 14, and the palette byte length at 18. At 20 is the
                // byte length of the data part, which holds the palette followed by the compressed
                // pixels and their CRC.
                byte[] headerPart = new byte[22];
                InputStream stream;
                byte[] dataPart;
                if (!getFromFrameDataFile) {
                    String imgType = spriteId < 1000 ? "mp" : "rp";
                    // The unsigned byte at entry offset 4 selects the mp or rp resource file, and
                    // the short at offset 5 is how far to skip to reach the record.
                    stream = GameUtil.openRawResource(imgType + GameUtil.toUnsigned(indexTable[entryOffset + 4]) + ".p");
                    entryOffset += 5;
                    stream.skip(GameUtil.readShort(indexTable, entryOffset));
                    stream.read(headerPart);
                    dataPart = GameUtil.readBytes(stream, unsignedShort(GameUtil.readShort(headerPart, 20)));
                } else {
                    byte[] imageData = TileMap.layerThree;
                    if (imageData == null) {
                        imageData = SpriteSheet.pngBytes;
                    }
                    entryOffset += 5;
                    short dataPosition = GameUtil.readShort(indexTable, entryOffset);
                    // In this mode the header and the data part lie back to back, at the offset
                    // the index entry gives.
                    System.arraycopy(imageData, dataPosition, headerPart, 0, headerPart.length);
                    dataPart = new byte[unsignedShort(GameUtil.readShort(headerPart, 20))];
                    System.arraycopy(imageData, dataPosition + headerPart.length, dataPart, 0, dataPart.length);
                    stream = null;
                }
                int paletteLength = unsignedShort(GameUtil.readShort(headerPart, 18));
                byte transparentFlag = headerPart[5];
                // Compressed pixel bytes, without the trailing 4-byte CRC.
                int pixelLength = unsignedShort(GameUtil.readShort(headerPart, 20)) - unsignedShort(GameUtil.readShort(headerPart, 18)) - 4;
                // Covers the signature, the 25-byte header chunk and the palette chunk; each chunk
                // adds 8 bytes of length and type plus a 4-byte CRC to its data.
                int baseLength = pngSignature().length + 25 + ((paletteLength / 2) * 3 + 8 + 4);
                // Example: a 32-byte palette (16 entries) and a 532-byte data part give
                // pixelLength 496 and baseLength 8 + 25 + 60 = 93. Transparency adds 28 bytes, the
                // data chunk 508 and the end chunk 12, for 641 bytes in all.
                int length = (transparentFlag != -1 ? (paletteLength / 2) + 8 + 4 + baseLength : baseLength) + (pixelLength + 8 + 4) + pngEndChunk().length;
                byte[] png = new byte[length];
                int width = unsignedShort(GameUtil.readShort(headerPart, 0));
                int height = unsignedShort(GameUtil.readShort(headerPart, 2));
                byte bitDepth = headerPart[4];
                byte transparentIndex = headerPart[5];
                int paletteSize = unsignedShort(GameUtil.readShort(headerPart, 18));
                int dataLength = unsignedShort(GameUtil.readShort(headerPart, 20)) - unsignedShort(GameUtil.readShort(headerPart, 18));
                int paletteCrc = GameUtil.readInt(headerPart, 6);
                int transparencyCrc = GameUtil.readInt(headerPart, 10);
                int headerCrc = GameUtil.readInt(headerPart, 14);
                byte[] signature = pngSignature();
                System.arraycopy(signature, 0, png, 0, signature.length);
                int pos = signature.length;
                // IHDR chunk
                GameUtil.writeInt(png, pos, 13);
                pos += 4;
                GameUtil.writeInt(png, pos, 1229472850);
                pos += 4;
                GameUtil.writeInt(png, pos, width);
                pos += 4;
                GameUtil.writeInt(png, pos, height);
                pos += 4;
                png[pos] = bitDepth;
                pos++;
                // Colour type 3, an indexed palette; the compression, filter and interlace bytes
                // are 0.
                png[pos] = (byte) 3;
                pos++;
                png[pos] = (byte) 0;
                pos++;
                png[pos] = (byte) 0;
                pos++;
                png[pos] = (byte) 0;
                pos++;
                // Like the other CRCs, this one is copied from the record rather than computed.
                GameUtil.writeInt(png, pos, headerCrc);
                int chunkEnd = writePalette(dataPart, paletteSize, paletteCrc, png, pos + 4);
                if (transparentIndex != -1) {
                    chunkEnd = writeTransparency(transparentIndex, paletteSize / 2, transparencyCrc, png, chunkEnd);
                }
                // IDAT chunk; the stored data already ends with its CRC
                GameUtil.writeInt(png, chunkEnd, dataLength - 4);
                chunkEnd += 4;
                GameUtil.writeInt(png, chunkEnd, 1229209940);
                int dataStart = chunkEnd + 4;
                // Copies everything after the palette, so the stored CRC lands right after the
                // pixel bytes and serves as the chunk CRC.
                System.arraycopy(dataPart, dataPart.length - dataLength, png, dataStart, dataLength);
                byte[] endChunk = pngEndChunk();
                System.arraycopy(endChunk, 0, png, dataStart + dataLength, endChunk.length);
                image = Image.fromBytes(png, length);
                if (!getFromFrameDataFile) {
                    stream.close();
                }
                return image;
            } catch (Exception e) {
                return null;
            }
        }
        return image;
    }

    // Cycling entries select one child entry per frame; others list image parts to draw
    private static void drawObjects(Graphics g, int tableIndex, int x, int y, int requestedFrame, int transform) {
        // Entry record: flag short at +0, trim bytes at +2 and +3, part count at +4 and parts from
        // +5, all measured from headerSize + tableOffset + the entry's offset.
        int offset = readOffset(tableIndex);
        short flagBits = getFlags(tableIndex);
        int count = frameTable[offset + headerSize + tableOffset + 4];
        int pos = (offset + headerSize) + tableOffset + 5;
        if ((flagBits & Effects.cycleBit) != 0) {
            if (requestedFrame < count) {
                // Each child index is a short, so frame n sits at pos + 2n. The same frame number
                // is passed on to the child, and a frame at or beyond count draws nothing.
                drawObjects(g, GameUtil.readShort(frameTable, pos + (requestedFrame << 1)), x, y, requestedFrame, transform);
                return;
            }
            return;
        } else if ((flagBits & Effects.noOffsetBit) != 0) {
            // These parts are 3 bytes each (image index, transform) and are drawn at x, y with no
            // offset.
            for (int i = 0; i < count; i++) {
                // XOR combines the parent's flips with the part's, so a flip set on both cancels
                // out.
                int partTransform = frameTable[pos + 2] ^ transform;
                drawFrame(g, images[GameUtil.readShort(frameTable, pos)], partTransform, x, y);
                pos += 3;
            }
            return;
        } else {
            for (int i = 0; i < count; i++) {
                int imageIndex = GameUtil.readShort(frameTable, pos);
                int offsetX = GameUtil.readShort(frameTable, pos + 2);
                int offsetY = GameUtil.readShort(frameTable, pos + 4);
                int partTransform = frameTable[pos + 6] ^ transform;
                Image image = images[imageIndex];
                // A flip mirrors the offset about the anchor and shifts it by the image size, so
                // the part keeps its extent: offsetY 5 on a 10-pixel-high image becomes -15.
                if ((partTransform & Effects.flipXBit) != 0) {
                    offsetY = -offsetY;
                    offsetY -= image.getHeight();
                }
                if ((partTransform & Effects.flipYBit) != 0) {
                    offsetX = -offsetX;
                    offsetX -= image.getWidth();
                }
                offsetX += x;
                offsetY += y;
                drawFrame(g, image, partTransform, offsetX, offsetY);
                pos += 7;
            }
            return;
        }
    }

    /**
     * Transform 0 takes the plain drawImage path. The two flip bits map to sprite transforms 1, 2
     * and 3, and any other value is passed through unchanged.
     */
    private static void drawFrame(Graphics g, Image image, int transform, int x, int y) {
        if (transform == 0) {
            g.drawImage(image, x, y, 20);
            return;
        }
        int spriteTransform;
        if (transform == Effects.flipYBit) {
            spriteTransform = 2;
        } else if (transform == Effects.flipXBit) {
            spriteTransform = 1;
        } else if (transform == (Effects.flipYBit | Effects.flipXBit)) {
            spriteTransform = 3;
        } else {
            spriteTransform = transform;
        }
        try {
            SpriteSheet.drawSprite(g, image, 0, 0, image.getWidth(), image.getHeight(), spriteTransform, x, y, 20);
        } catch (Exception e) {
        }
    }

    /**
     * Cycling entries animate from Effects.frameTick: with 3 children and tick 7 the frame is 7 %
     * 3 = 1. A count of 0 becomes 1, so the modulo cannot divide by zero. All other entries draw
     * frame 0, which their parts ignore.
     */
    public static void drawSprite(Graphics g, int tableIndex, int x, int y, int transform) {
        try {
            int offset = readOffset(tableIndex);
            if ((getFlags(tableIndex) & Effects.cycleBit) != 0) {
                int count = frameTable[offset + (headerSize + tableOffset) + 4];
                count = count == 0 ? 1 : count;
                drawObjects(g, tableIndex, x, y, Effects.frameTick % count, transform);
                return;
            }
            drawObjects(g, tableIndex, x, y, 0, transform);
        } catch (Exception e) {
        }
    }

    public static void removeFromCache(int spriteId) {
        // These five ids are never removed, so they survive clearCachedKeys, evictImage and
        // resetCache.
        if (spriteId != 2080000 && spriteId != 2200000 && spriteId != 2210000 && spriteId != 2220000 && spriteId != 2230000) {
            cache.remove(spriteId);
        }
    }

    /**
     * Never loads anything. A miss returns null and queues the key in the task loop's pending
     * table, only once, so repeated misses add no duplicates.
     */
    public static Image getCachedImage(int key) {
        if (key == 0) {
            return null;
        }
        Image image = (Image) cache.get(key);
        if (image == null && TaskLoop.getInstance().pending.get(key) == null) {
            TaskLoop.getInstance().pending.put(key, new Integer(key));
        }
        return image;
    }

    public static Image loadCachedImage(int spriteId) {
        Image image = (Image) cache.get(spriteId);
        if (image == null) {
            try {
                // An id whose value divided by 10000000 is 9 names a grayscale copy of the id left
                // after % 10000000; for example, 91234567 is a gray 1234567.
                if (spriteId / 10000000 == 9) {
                    image = loadImage(spriteId % 10000000, false);
                    if (image != null) {
                        int width = image.getWidth();
                        int height = image.getHeight();
                        int[] pixels = new int[(width * height)];
                        image.getRGB(pixels, width, width, height);
                        for (int i = 0; i < pixels.length; i++) {
                            // Averages red, green and blue and keeps alpha: 0xFF306090 has
                            // channels 48, 96 and 144, which average to 96, so it becomes
                            // 0xFF606060.
                            int gray = (((pixels[i] & 16711680) >> 16) + ((pixels[i] & 0xff00) >> 8) + (pixels[i] & 255)) / 3;
                            pixels[i] = gray | ((gray << 16) | (pixels[i] & -16777216) | (gray << 8));
                        }
                        image = Image.createRGBImage(pixels, width, height);
                    } else {
                        image = null;
                    }
                } else {
                    image = loadImage(spriteId, false);
                }
            } catch (Exception e) {
            }
            if (image == null) {
                return null;
            }
            // This id is stretched to the screen size; if scaling fails, the unscaled image is
            // cached instead.
            if (spriteId == 5010000) {
                Image scaleImage = null;
                try {
                    scaleImage = GameUtil.scaleImage(image, GameView.screenWidth, GameView.screenHeight);
                } catch (Exception e2) {
                }
                if (scaleImage != null) {
                    image = scaleImage;
                }
            }
            cache.put(spriteId, image);
            if (cachedKeys == null) {
                cachedKeys = new Vector();
            }
            // Keys are stored as strings and deduplicated, since the same id can be loaded again
            // after it has been removed.
            if (!cachedKeys.contains(Integer.toString(spriteId))) {
                cachedKeys.addElement(Integer.toString(spriteId));
            }
        }
        return image;
    }

    /**
     * Only ids of 310000 and above leave the cache, apart from the five kept ids, but the whole
     * key list is cleared, so lower ids stay cached without being tracked.
     */
    public static void clearCachedKeys() {
        if (cachedKeys != null) {
            for (int i = 0; i < cachedKeys.size(); i++) {
                int spriteId = Integer.parseInt((String) cachedKeys.elementAt(i));
                if (spriteId >= 310000) {
                    removeFromCache(spriteId);
                }
            }
            cachedKeys.removeAllElements();
        }
    }

    /**
     * Also drops the id's entries in three SpriteSheet caches, which are keyed by the id as a
     * string.
     */
    public static void evictImage(int spriteId) {
        removeFromCache(spriteId);
        SpriteSheet.tableCache.remove(Integer.toString(spriteId));
        SpriteSheet.dataCache.remove(Integer.toString(spriteId));
        SpriteSheet.frameOffsetsCache.remove(Integer.toString(spriteId));
    }

    public static short getFlags(int tableIndex) {
        int offset = readOffset(tableIndex);
        return GameUtil.readShort(frameTable, offset + (headerSize + tableOffset));
    }

    /**
     * Sweeps fixed id ranges. For i below 80 it evicts steps of 10000 from 1000000, 8000000 and
     * 2010000. For i below 1000 it removes 7000 + i from the image cache only and evicts steps of
     * 100 from 700000. Finally it clears the SpriteSheet asset cache.
     */
    public static void resetCache() {
        clearCachedKeys();
        for (int i = 0; i < 1000; i++) {
            if (i < 80) {
                evictImage(1000000 + (i * 10000));
                evictImage(8000000 + (i * 10000));
                evictImage(2010000 + (i * 10000));
            }
            removeFromCache(7000 + i);
            evictImage(700000 + (i * 100));
        }
        SpriteSheet.assetCache.clear();
    }

    /**
     * Signed byte at +2 of the entry record; getTrimY reads the byte at +3.
     */
    public static byte getTrimX(int tableIndex) {
        return frameTable[readOffset(tableIndex) + (headerSize + tableOffset) + 2];
    }

    public static byte getTrimY(int tableIndex) {
        return frameTable[readOffset(tableIndex) + (headerSize + tableOffset) + 3];
    }

    /**
     * Runs only while TileMap.layerZero is set. The TileMap buffers are cleared at the end, so later
     * frame-data loads use the SpriteSheet defaults. Any failure stops loading and leaves the
     * remaining images null.
     */
    public static void loadData() {
        // Inflating layerZero replaces frameTable, and tableOffset then becomes the entry count
        // times 2.
        try {
            if (TileMap.layerZero != null) {
                GameView.setNetworkFlags(false, false);
                ScreenStack.closeKind(4);
                ScreenStack.closeKind(11);
                ScreenStack.closeKind(10);
                ScreenStack.createPanel(61);
                short entryCount = GameUtil.readShort(frameTable = new Inflater(TileMap.layerZero).inflateEntry(),
                        0);
                tableOffset = entryCount << 1;
                short imageCount = GameUtil.readShort(frameTable, 2);
                images = new Image[imageCount];
                if (TileMap.unpackedLayer != null) {
                    // Image indexes from 685 up come from the frame-data file, using the index as
                    // the sprite id; lower indexes stay null at this step.
                    for (int index = 685; index < imageCount; ++index) {
                        images[index] = loadImage(index, true);
                    }
                }

                if (TileMap.layerZero != null) {
                    // Only non-cycling entries list images. Their parts are loaded from the packed
                    // files unless already set, and indexes outside the array are skipped.
                    for (int entry = 0; entry < entryCount; ++entry) {
                        int offset = readOffset(entry);
                        int flagBits = getFlags(entry);
                        int count = frameTable[offset + headerSize + tableOffset + 4];
                        int pos = offset + headerSize + tableOffset + 5;
                        if ((Effects.cycleBit & flagBits) == 0) {
                            if ((flagBits & Effects.noOffsetBit) != 0) {
                                for (int part = 0; part < count; ++part) {
                                    short imageIndex = GameUtil.readShort(frameTable, pos);
                                    if (imageIndex >= 0 && imageIndex < images.length && images[imageIndex] == null) {
                                        images[imageIndex] = loadImage(imageIndex, false);
                                    }

                                    pos += 3;
                                }
                            } else {
                                for (int part = 0; part < count; ++part) {
                                    short imageIndex = GameUtil.readShort(frameTable, pos);
                                    if (imageIndex >= 0 && imageIndex < images.length && images[imageIndex] == null) {
                                        images[imageIndex] = loadImage(imageIndex, false);
                                    }

                                    pos += 7;
                                }
                            }
                        }

                        // Percentage of entries done, redrawn only when it changes: entry 5 of 250
                        // gives 2. The final 100 is drawn once, after the loop.
                        int progress = entry * 100 / entryCount;
                        if (progress < 100 && GameView.loadProgress != progress) {
                            GameView view = GameView.instance();
                            if (entry == 0) {
                                progress = 0;
                            }

                            view.drawLoading(progress);
                        }
                    }

                    GameView.instance().drawLoading(100);
                    TileMap.layerZero = null;
                    TileMap.layerThree = null;
                    TileMap.unpackedLayer = null;
                }
            }
        } catch (Exception e) {
        }

    }

    private static short readOffset(int tableIndex) {
        try {
            // An out-of-range index reads offset 0 instead of failing.
            return GameUtil.readShort(frameTable, headerSize + (tableIndex << 1));
        } catch (Exception e) {
            return (short) 0;
        }
    }
}
