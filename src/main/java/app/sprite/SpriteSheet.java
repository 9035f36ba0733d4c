package app.sprite;

import app.util.GameUtil;
import app.util.StoreUtil;
import app.util.HttpTransport;
import app.util2.Inflater;

import graphics.compat.canvas.Graphics;
import graphics.compat.canvas.Image;

import work.common.ImageCache;
import work.common.Table;
import work.game.TileMap;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Sheet data layout: data[0] is the frame id count, data[1-2] the part entry count, data[3-4] the
 * frame count read by readSequenceCount, data[5] the sequence count and data[6-7] the byte length
 * of the frame block. Frame ids (4 bytes each) start at offset 8, followed by 5-byte part entries,
 * then frames, then sequences.
 */
public final class SpriteSheet {
	
	/**
	 * Creates an empty sheet for the given sprite id.
	 *
	 * @param id the sprite ID to assign to this instance
	 */
	private SpriteSheet(int id) {
		spriteId = 0;
		flags = 0;
		sequence = -1;
		loops = 0;
		lastSequence = -1;
		tick = 0;
		lastTickTime = 0L;
		spriteId = id;
	}

	/**
	 * Raw asset bytes used in mode 2, keyed by "png", "dat" or "img" followed by the sprite id.
	 */
	public static Hashtable assetCache = new Hashtable(5);

	public int[] frameIds;
	public int spriteId = 0;
	public int sequence = -1;
	public int loops = 0;
	public int lastSequence = -1;
	public byte flags;
	private short tick;
	private long lastTickTime = 0L;
	private byte[] data;
	private Table nameTable;
	private int[] frameOffsets;
	private int sequenceStart;
	public static Hashtable dataCache;
	public static Hashtable tableCache;
	public static Hashtable frameOffsetsCache;
	public static byte[] pngBytes;
	public static byte[] datBytes;
	public static byte[] imgBytes;
	
	/**
	 * Assigns the part frame ids for the given level to slots 11 to 18.
	 *
	 * @param sprite the {@link SpriteSheet} to modify
	 * @param level  the part level (1 to 8); other values are ignored
	 */
	public static void setPartLevels(SpriteSheet sprite, int level) {
		// Example: level 1 writes 19910004 to slot 11 and 40000001 to slot 15. Level 8 writes
		// 19960007 to slots 13 and 14 and 40000001 to slots 17 and 18, since 8 % 7 is 1.
		if ((level > 0) && (level < 9)) {
			// Base frame ids for each level
			int[] baseIds = {10004, 10005, 30001, 20007, 10006, 40001, 50007, 60007};
			int effectBase = 40000000;
			// Levels 4 and 8 assign frame ids to slots 13/17 and 14/18
			if ((level == 4) || (level == 8)) {
				setSlot(sprite, 13, baseIds[level - 1] + 19900000);
				setSlot(sprite, 17, (level % 7) + effectBase);
				setSlot(sprite, 14, baseIds[level - 1] + 19900000);
				setSlot(sprite, 18, (level % 7) + effectBase);
				return;
			}
			// Level 7 assigns a slot before the base assignment
			if (level == 7) {
				setSlot(sprite, 12, baseIds[level - 1] + 19900000);
				setSlot(sprite, 16, (level % 7) + effectBase);
			}
			// Levels 2 and 6 both use the sixth base id on slots 13 and 17
			if ((level == 2) || (level == 6)) {
				// Level 2 gets 19940001 in slot 13, the same as level 6, but its slot 17 gets
				// 40000002 where level 6 gets 40000006.
				setSlot(sprite, 13, baseIds[5] + 19900000);
				setSlot(sprite, 17, (level % 7) + effectBase);
				return;
			}
			// Default: assign to slots 11 and 15
			setSlot(sprite, 11, baseIds[level - 1] + 19900000);
			setSlot(sprite, 15, (level % 7) + effectBase);
		}
	}

	/**
	 * Sets a sprite slot frame id safely with bounds checking and optional secondary
	 * slot propagation.
	 *
	 * @param sprite the {@link SpriteSheet} to modify
	 * @param slot   the target slot index
	 * @param id     the frame id value to assign
	 */
	public static void setSlot(SpriteSheet sprite, int slot, int id) {
		// A null sprite, null frameIds, a negative slot or a slot past the end changes nothing,
		// and any exception is swallowed.
		try {
			// Only write if the frame slot array exists and the index is within bounds
			if ((sprite.frameIds != null) && (sprite.frameIds.length > slot) && (slot >= 0)) {
				sprite.frameIds[slot] = id;
				// When clearing slots 11 to 14, also clear the corresponding secondary slot (+4)
				if ((id == 0) && (slot >= 11) && (slot <= 14) && ((slot + 4) < sprite.frameIds.length)) {
					sprite.frameIds[slot + 4] = id;
				}
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Writes a sprite frame id into the last slot, whose position is given by
	 * the sprite sheet's frame id count byte (data[0]).
	 *
	 * @param sprite the {@link SpriteSheet} to modify
	 * @param value  the sprite frame id value
	 * @param clear  true to zero all slots before writing
	 */
	public static void setFrameValue(SpriteSheet sprite, int value, boolean clear) {
		// len is data[0], the same count loadSprite used to size frameIds. It must be at least 1,
		// because slot len - 1 is written.
		int len = sprite.readByte(0);
		if (clear) {
			// Zero all slots before writing the new value
			for (int i = 0; i < len; i++) {
				sprite.frameIds[i] = 0;
			}
		}
		// Always write to the last slot (length - 1)
		sprite.frameIds[len - 1] = value;
	}

	/**
	 * Copies the sprite frame id table from one sprite sheet to another.
	 * Copies up to {@code count} entries from {@code src.frameIds} to {@code dst.frameIds}.
	 */
	public static void copyFrameIds(SpriteSheet src, SpriteSheet dst, int count) {
		if (src != null && dst != null) {
			// count must not exceed either array's length, and both frameIds arrays must be
			// non-null, or System.arraycopy throws.
			System.arraycopy(src.frameIds, 0, dst.frameIds, 0, count);
		}
	}

	/**
	 * Draws a sub-region of an image at the specified position.
	 */
	public static void drawSprite(Graphics g, Image img, int sx, int sy, int sw, int sh, int transform, int dx, int dy, int anchor) {
		g.drawRegion(img, sx, sy, sw, sh, transform, dx, dy, anchor);
	}

	/**
	 * Loads a sprite sheet and immediately sets an initial animation sequence.
	 * <p>This combines {@link #loadSprite(int, int)} with a subsequent call to
	 * {@link #setSequence(int, int)}.</p>
	 *
	 * @param spriteId   the id of the sprite sheet to load
	 * @param sequence   the initial animation sequence index to activate
	 * @return the loaded {@link SpriteSheet} with the sequence already applied, or null when
	 *         loading fails
	 */
	public static SpriteSheet loadWithSequence(int spriteId, int sequence) {
		// Load the sprite sheet with default options (mode 0, no asset cache)
		SpriteSheet result = loadSprite(spriteId, 0);
		// Apply the requested animation sequence immediately after loading
		if (result != null) {
			result.setSequence(sequence, 0);
		}
		return result;
	}

	/**
	 * Rewrites the values in slots 0 through length-2, leaving slots 9 and 10 untouched.
	 * Slots 1, 8 and 11 and above are zeroed; every other slot keeps its middle two digits,
	 * has its top tier multiplied by {@code level} when that tier is below 2, and gets
	 * {@code element * 1000} as its low part.
	 *
	 * @param sprite  the sprite whose slots are rewritten
	 * @param level   the multiplier applied to tiers below 2
	 * @param element the value stored in the low part of each slot
	 */
	public static void scaleStats(SpriteSheet sprite, int level, int element) {
		if (sprite.frameIds != null) {
			// Starting at length - 2 leaves the last slot, the one setFrameValue writes,
			// unchanged. A one-slot array is not touched at all.
			for (int i = sprite.frameIds.length - 2; i >= 0; i--) {
				// Slots 9 and 10 are skipped
				if (i != 9 && i != 10) {
					// Slots 1, 8 and 11 upwards are always zeroed
					if ((i == 1) || (i == 8) || (i >= 11) || (i == 20)) {
						sprite.frameIds[i] = 0;
					} else {
						int tier = sprite.frameIds[i] / 10000000;
						// Tiers below 2 are multiplied by level
						if (tier < 2) {
							tier *= level;
						}
						// Reconstruct the slot value with scaled tier, kept two-digit sub-field and new low part
						sprite.frameIds[i] = (tier * 10000000) + ((sprite.frameIds[i] / 100000 % 100) * 100000) + (element * 1000);
					}
				}
			}
		}
	}

	/**
	 * Same as {@link #loadSprite(int, int)}.
	 *
	 * @param spriteId the sprite id
	 * @param mode the load mode
	 * @return the loaded {@link SpriteSheet}, or null if unavailable
	 */
	public static SpriteSheet loadCached(int spriteId, int mode) {
		return loadSprite(spriteId, mode);
	}

	/**
	 * Loads a sprite sheet by id. The data comes from the bundled resource, a stored zip
	 * record or, in mode 2, from {@link #assetCache}; parsed data is cached per id.
	 *
	 * @param spriteId the id of the sprite sheet to load
	 * @param mode 2 to take the data from the asset cache and register the frame images
	 * @return the initialized {@link SpriteSheet}, or null on failure
	 */
	public static SpriteSheet loadSprite(int spriteId, int mode) {
		try {
			// String key for the caches
			SpriteSheet result;
			// The decimal id keys dataCache, tableCache and frameOffsetsCache, and follows "png",
			// "dat" or "img" in assetCache.
			String key = "" + spriteId;
			result = new SpriteSheet(spriteId);
			// Initialize the static cache dictionaries the first time any sprite is loaded
			if (dataCache == null) {
				dataCache = new Hashtable(2);
				tableCache = new Hashtable(2);
				frameOffsetsCache = new Hashtable(2);
			}
			// Branch on whether this sprite has already been loaded into the cache
			if (dataCache.containsKey(key)) {
				// Restore sprite cached data
				result.data = (byte[]) dataCache.get(key);
				result.nameTable = (Table) tableCache.get(key);
				result.frameOffsets = (int[]) frameOffsetsCache.get(key);
				int count = result.readByte(0);
				result.frameIds = new int[count];
				// Read the frame ids from the cached data
				for (int i = 0; i < count; i++) {
					// Mode 2 handling
					if (mode == 2) {
						// read from cache
						pngBytes = (byte[]) assetCache.get("png" + key);
						imgBytes = (byte[]) assetCache.get("img" + key);
						Image cachedImage = ImageCache.loadImage(GameUtil.readInt(result.data, 8 + (i * 4)), true);
						// An id is stored only when its image loads. Otherwise the slot stays 0
						// and drawFrame skips it.
						if (cachedImage != null) {
							result.frameIds[i] = GameUtil.readInt(result.data, 8 + (i * 4));
							ImageCache.cache.put(result.frameIds[i], cachedImage);
						}
					} else {
						// read from cache
						result.frameIds[i] = GameUtil.readInt(result.data, 8 + (i * 4));
					}
				}
				// Clear cache in mode 2 after restore
				if (mode == 2) {
					clearCaches();
				}
				return result;
			}
			// First load
			// Mode 2 handling
			byte[] inflated = null;
			if (mode == 2) {
				pngBytes = (byte[]) assetCache.get("png" + key);
				datBytes = (byte[]) assetCache.get("dat" + key);
				imgBytes = (byte[]) assetCache.get("img" + key);
				// inflate the animation
				Inflater inf = new Inflater(datBytes);
				// The first 2 bytes of the inflated entry are dropped. The stream path below reads
				// and consumes a 2-byte length prefix in the same place.
				inflated = new byte[inf.inflateEntry().length - 2];
				System.arraycopy(inf.inflateEntry(), 2, inflated, 0, inf.inflateEntry().length - 2);
			}
			// Read from a resource unless mode 2 supplied the data
			InputStream input = null;
			if (mode != 2 || datBytes == null) {
				input = GameUtil.openRawResource("d" + key + ".dat");
				// Fall back to a stored zip record if the bundled resource is unavailable
				if (input == null) {
					byte[] byteData = null;
					try {
						byteData = StoreUtil.loadRecord(key + ".zip", 1);
						try {
							// read raw animation
							if (byteData != null) {
								Inflater in = new Inflater(byteData);
								inflated = new byte[in.inflateEntry().length];
								System.arraycopy(in.inflateEntry(), 0, inflated, 0, in.inflateEntry().length);
							}
						} catch (Exception e) {}						
					} catch (Exception ex) {
						byteData = null;
					}
					// record found, wrap the inflated data as input stream
					if (byteData != null) {
						input = HttpTransport.openStream(inflated);
					} else if (input == null) {
						// animation not found, fall back to default !
						input = GameUtil.openRawResource("d1000000.dat");
					}
				}
				// Read the length-prefixed data block into the data buffer
				int size = input.read();
				// The length prefix is little-endian: bytes 0x10 then 0x02 give 0x0210, a 528-byte
				// buffer.
				result.data = new byte[(input.read() << 8) | size];
				new DataInputStream(input).readFully(result.data);
			} else {
				result.data = inflated;
			}
			dataCache.put(key, result.data);
			// Read the frame ids
			int count = result.readByte(0);
			result.frameIds = new int[count];
			for (int i = 0; i < count; i++) {
				if (mode == 2) {
					Image cachedImage = ImageCache.loadImage(GameUtil.readInt(result.data, 8 + (i * 4)), true);
					if (cachedImage != null) {
						result.frameIds[i] = GameUtil.readInt(result.data, 8 + (i * 4));
						ImageCache.cache.put(result.frameIds[i], cachedImage);
					}
				} else {
					result.frameIds[i] = GameUtil.readInt(result.data, 8 + (i * 4));
				}
			}
			// Only these sprite id ranges get a name table
			if ((spriteId / 10000 < 200) || (spriteId / 1000000 == 9) || (spriteId / 1000000 == 8) || (spriteId / 100000 == 7)) {
				result.nameTable = result.buildNameTable();
				tableCache.put(key, result.nameTable);
			}
			// Read all sequence frame offsets from the data buffer
			result.frameOffsets = result.readAllSequenceOffsets();
			frameOffsetsCache.put(key, result.frameOffsets);
			// Mode 2 handling
			if (mode == 2) {
				// clear cache
				clearCaches();
			} else {
				// Close the raw resource stream now that loading is complete
				input.close();
			}
			return result;
		} catch (Exception e) {
			// clear cache on exceptions
			clearCaches();
			// Any failure returns null and drops the mode 2 asset bytes.
			return null;
		}
	}

	/**
	 * Returns the frame count of sequence {@code index}.
	 */
	public final int getSequenceLength(int index) {
		// This is the same unsigned sequence length byte that advanceFrame and setTick use, 0 to
		// 255.
		return GameUtil.toUnsigned(data[frameOffsets[index]]);
	}

	/**
	 * Activates the sequence at {@code seq} and positions the playback at {@code tick}.
	 *
	 * <p>If {@code seq} is out of range the sequence is reset to index 0, unless a valid
	 * sequence is already active (current sequence != -1), in which case the call is ignored.</p>
	 */
	public final void setSequence(int seq, int tick) {
		if (frameOffsets != null) {
			if ((seq < 0) || (seq >= frameOffsets.length)) {
				// Only fall back to sequence 0 when no sequence is currently active
				if (this.sequence != -1) {
					return;
				}
				seq = 0;
			}
			this.sequence = seq;
			sequenceStart = frameOffsets[seq];
			setTick(tick);
		}
	}

	public final void drawFrame(int offX, int offY, Graphics g) {
		// retrieve clipping
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();

		// Resolve the current frame data offset for the active sequence and tick
		int offset = frameOffsetAt(GameUtil.readShort(data, sequenceStart + (tick * 3) + 1 + 4));
		// Each sequence step is 3 bytes after the length byte and 4-byte key, and its first two
		// bytes give the frame index. A frame is a part count byte followed by 4 bytes per part.
		int count = data[offset];
		offset++;
		while (count > 0) {
			// Each part is a little-endian 16-bit value, then signed x and y offsets. Its low 12
			// bits index the part table and its top 4 bits are the drawRegion transform.
			int entry = GameUtil.toUnsigned(data[offset]) | (GameUtil.toUnsigned(data[offset + 1]) << 8);
			int transform = entry >> 12;
			byte partX = data[offset + 2];
			byte partY = data[offset + 3];
			offset += 4;
			// With 20 frame ids, part 3 starts at 8 + 80 + 15 = 103. Its bytes are image slot,
			// source x, source y, width and height, each 0 to 255.
			int frameOffset = 8 + (readByte(0) * 4) + ((entry & 0xfff) * 5);
			int spriteIndex = GameUtil.toUnsigned(data[frameOffset++]);
			if (frameIds[spriteIndex] != 0) {
				Image image = ImageCache.getCachedImage(frameIds[spriteIndex]);
				if (image != null) {
					int srcX = GameUtil.toUnsigned(data[frameOffset++]);
					int srcY = GameUtil.toUnsigned(data[frameOffset++]);
					int w = GameUtil.toUnsigned(data[frameOffset++]);
					int h = GameUtil.toUnsigned(data[frameOffset++]);					
					// compute screen position, flipping horizontally if needed
					int x=0;
					int y=partY + offY;
					if ((flags & 0x2) != 0) {
						// For transforms 4 to 7 the horizontal extent is h rather than w, so the
						// mirrored x subtracts h. Transforms 8 to 15 become 0 when mirrored.
						x= (transform == 5) || (transform == 6) || (transform == 7) || (transform == 4) ? (-partX - h) + offX : (-partX - w) + offX;
						// swap flipped transform values
						switch (transform) {
							case 0: transform = 2;  break;	
							case 1: transform = 3;  break;
							case 2: transform = 0;  break;
							case 3: transform = 1;  break;
							case 4: transform = 5;  break;
							case 5: transform = 4;  break;
							case 6: transform = 7; break;
							case 7: transform = 6; break;
							default: transform = 0; break;	
						}	
					} else {
						// compute screen position
						x=partX + offX;	
					}
					// draw if the frame is displayed on screen
					if (((cy + ch) >= y) && (cy <= (y + h)) && ((cx + cw) >= x) && (cx <= (x + w))) {
						// A failing draw zeroes that slot, so later frames skip the image instead
						// of throwing again.
						try {
							// draw frame
							drawSprite(g, image, srcX, srcY, w, h, transform, x, y, 0x14);
						} catch (Exception ex) {
							// null a failed frame id
							frameIds[spriteIndex] = 0;
						}
					}
				}
			}
			count--;
		}
	}

	/**
	 * Sets or clears a single bit in the animation flags field.
	 */
	public final void setFlagBit(int value, boolean flag) {
		// Bits used in this class: 0x01 playing, 0x02 mirrored drawing, 0x08 pauses advanceFrame.
		if (flag) {
			flags = (byte) (flags | value);
		} else {
			flags = (byte) (flags & (~value));
		}
	}

	/**
	 * Returns {@code true} if the animation flags bit 0x01 is set — indicating the
	 * animation is still playing.
	 */
	public final boolean isPlaying() {
		return (flags & 0x01) != 0;
	}

	/**
	 * Advances to the next animation frame, at most once every 50 ms.
	 * On sequence end, wraps back to frame 0, increments the loop counter and clears the
	 * playing bit once {@code loops % 1000} reaches {@code loops / 1000}, unless
	 * {@code loops / 1000} is 999.
	 */
	public final void advanceFrame() {
		// No advancement if paused (flags bit 0x08)
		boolean notPaused = (flags & 0x08) == 0;
		// At most one frame every 50 ms
		if (((notPaused)) && ((System.currentTimeMillis() - lastTickTime) >= 50L)) {
			// The throttle uses wall-clock time, so a gap much longer than 50 ms still advances
			// only one frame.
			lastTickTime = System.currentTimeMillis();
			// Read the total frame count for the current sequence
			int length = GameUtil.toUnsigned(data[sequenceStart]);
			tick++;
			// Handle end of sequence
			if (tick >= length) {
				// Wrap back to frame 0 and increment the loop counter
				tick = 0;
				// Example: start(3000) stops at the third wrap, when loops is 3003. start(0) stops
				// after one pass, and start(999000) keeps looping.
				loops++;
				// Stop when the repeat count is reached, unless the high part is 999
				if ((loops / 1000 != 999) && ((loops % 1000) >= (loops / 1000))) {
					flags = (byte) (flags & (~0x01));
				}
			}
		}
	}

	/**
	 * Starts playback at frame 0 with {@code repeat} as the loop counter; playback stops
	 * once {@code loops % 1000} reaches {@code repeat / 1000}, except when that is 999.
	 */
	public final void start(int repeat) {
		loops = repeat;
		tick = 0;
		flags = (byte) (flags | 0x01);
	}

	/**
	 * Returns the total frame count of the current sequence.
	 */
	public final int getSequenceLength() {
		return GameUtil.toUnsigned(data[sequenceStart]);
	}

	/**
	 * Switches to {@code sequence}, keeping the current playback tick position.
	 * Equivalent to {@code setSequence(sequence, tick)}.
	 */
	public final void setSequenceNow(int sequence) {
		setSequence(sequence, tick);
	}

	/**
	 * Returns the current playback tick (current frame index within the sequence).
	 */
	public final int getTick() {
		return tick;
	}

	/**
	 * Sets the current playback tick, wrapping to 0 if the value reaches or exceeds the sequence length.
	 */
	public final void setTick(int tick) {
		this.tick = (short) tick;
		if (this.tick >= GameUtil.toUnsigned(data[sequenceStart])) {
			this.tick = 0;
		}
	}

	/**
	 * Returns the largest negated vertical part offset in the first frame of sequence 0.
	 */
	public final int getMaxOffset() {
		// resolve first frame of sequence 0
		int offset = frameOffsetAt(GameUtil.readShort(data, frameOffsets[0] + 1 + 4));
		// Byte +3 of each 4-byte part is the signed y offset drawFrame adds to offY. The result is
		// how far the highest part rises above the origin, and 0 if none does. Example: offsets
		// -40, -12 and 5 give 40.
		int partCount = data[offset++];
		int result = 0;
		while (partCount > 0) {
			if (result < (-data[offset + 3])) {
				result = -data[offset + 3];
			}
			offset += 4;
			partCount--;
		}
		return result;
	}

	/**
	 * Returns the name stored for {@code sequence} in the name table.
	 */
	public final String getName(int sequence) {
		return (String) nameTable.get(sequence);
	}

	/**
	 * Resets {@link TileMap#dataOffset} and drops the mode 2 asset bytes.
	 */
	public static void clearCaches() {
		TileMap.dataOffset = 0;
		pngBytes = null;
		datBytes = null;
		imgBytes = null;
	}

	/**
	 * Reads an unsigned byte at {@code offset}.
	 */
	private int readByte(int offset) {
		return data[offset] < 0 ? data[offset] + 256 : data[offset];
	}

	/**
	 * Reads the 16-bit frame count stored at data[1-2].
	 */
	private int readFrameCount() {
		return (readByte(1)) | (readByte(2) << 8);
	}

	/**
	 * Resolves the data offset of frame {@code index} in the frame block.
	 * Walks the block sequentially past each frame's sub-frame list (4 bytes per sub-frame).
	 */
	private int frameOffsetAt(int index) {
		// Clamp index to the last valid frame
		int remaining = index < readSequenceCount() ? index : readSequenceCount() - 1;
		// Jump to the start of the frame data block
		int offset = 8 + (readByte(0) * 4) + (readFrameCount() * 5);
		// Walk past each preceding frame's sub-frame entries
		while (remaining > 0) {
			// Each frame takes 1 + 4 * parts bytes, so a 3-part frame is 13 bytes. The walk costs
			// one step per preceding frame on every draw.
			int subFrameCount = GameUtil.toUnsigned(data[offset]) * 4;
			offset += subFrameCount + 1;
			remaining--;
		}
		return offset;
	}

	/**
	 * Reads the 16-bit entry count of the frame block stored at data[3-4].
	 */
	private int readSequenceCount() {
		return (readByte(3)) | (readByte(4) << 8);
	}

	/**
	 * Resolves the data offset of sequence {@code index} in the sequence block.
	 */
	private int sequenceOffsetAt(int index) {
		// Clamp index to the last valid sequence
		int remaining = index < readByte(5) ? index : readByte(5) - 1;
		// Jump to the start of the sequence block
		int offset = 8 + (readByte(0) * 4) + (readFrameCount() * 5) + ((readByte(6)) | (readByte(7) << 8));
		// Walk past each preceding sequence
		while (remaining > 0) {
			// The sequence block begins data[6-7] bytes past the frame block start. A sequence
			// takes 1 length byte, a 4-byte key and 3 bytes per step, so 6 steps occupy 23 bytes.
			offset += GameUtil.toUnsigned(data[offset]) * 3 + 1 + 4;
			remaining--;
		}
		return offset;
	}

	/**
	 * Resolves all sequence data offsets into an integer array.
	 */
	private int[] readAllSequenceOffsets() {
		// Get the total sequence count
		int count = readByte(5);
		// Offsets are resolved once per id and cached, so setSequence never repeats the walk.
		int[] offsets = new int[count];
		// Resolve each sequence offset via the positional walk
		for (int i = 0; i < count; i++) {
			offsets[i] = sequenceOffsetAt(i);
		}
		return offsets;
	}

	/**
	 * Builds a {@link Table} mapping the 4-byte key stored after each sequence's frame
	 * count to the sequence index as a string ("0", "1", "2", …).
	 *
	 * @return the name table
	 */
	private Table buildNameTable() {
		// Create the lookup table for sequence names
		Table table = new Table();
		// Number of sequences in the block
		int count = readByte(5);
		// Insert each sequence key with its index as the value name
		for (int i = 0; i < count; i++) {
			// The key is the 4 bytes right after the sequence length byte, and the value is the
			// sequence index as a string.
			table.put(GameUtil.readInt(data, sequenceOffsetAt(i) + 1), Integer.toString(i));
		}
		return table;
	}
}
