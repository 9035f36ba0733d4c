/*
 * A table widget whose cells are laid out from per-column widths and per-row heights read by load,
 * with items kept in one flat row-major array. handleKey and selectAt move the cursor kept in
 * cursor[0] and report event 5 to the parent. paint positions each item inside its cell, paints
 * it, and draws the cursor frame or the row highlight. When attribute 8192 is set, init keeps the
 * full list in savedItems. updateScroll then shrinks items to the visible rows, and copyWindow
 * refreshes that window whenever scrollState[0] changes. removeRows deletes one row of cells
 * together with the matching entries of a "_@"-separated string.
 */
package work.widget;

import app.util.GameUtil;
import graphics.compat.canvas.Graphics;

import java.io.DataInputStream;
import java.io.IOException;

// Grid widget — table of cells with per-column widths and per-row heights, a cursor,
// optional per-column selectability and optional vertical scrolling of the rows.
public final class GridWidget extends Element {
	// per-column widths and per-row heights
	    public int[] cellWidths;
	private int[] cellHeights;
	    // cursor[0] = selected cell index, cursor[1] = cell count, cursor[2] = extra frame padding above the grid
	    private int[] cursor;
	// per-column selectability mask: true = a cell in that column can take the cursor
	    private boolean[] selectable;
	// per-column bits (see styleFlags): a set bit keeps the column's items from being centred
	private int columnFlags;
	    /**
	     * Flat row-major slots, so index i is column i % columns and row i / columns; with 3
	     * columns, index 7 is row 2, column 1.
	     */
	    private Element[] items;
	// full item list while scrolling; the visible rows are copied from it into items
	private Element[] savedItems;
	// flash animation timer for selected cell highlight
	private long lastFlashTime;
	    // scrollState[0] = first visible row, scrollState[1] = visible row count, scrollState[2] = total row count
	    public int[] scrollState;

	// single-bit masks indexed by column
	public static final short[] styleFlags = new short[] {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024};

	/**
	 * Only load creates instances; this starts a 10x10 grid with the cursor at 0, and load later
	 * replaces the sizes and calls init again.
	 */
	private GridWidget() {
		super(10, 10, 0);
		columnFlags = 0;
		cursor = new int[3];
		cursor[0] = 0;
		cursor[2] = 0;
		width = 10;
		height = 10;
		init();
	}

	// === STATIC HELPERS ===

	// removes the cursor's row (or the row of the given index) and the matching "_@"-separated entries of data
	public static String removeRows(final GameScene scene, final int gridId, final int index, String data) {
		final GridWidget grid = (GridWidget)scene.findElement(gridId);
		String result = data;
		// A negative index means the cursor's cell; the index becomes a row by dividing by the
		// column count, so with 3 columns cursor 7 gives row 2.
		int row = index < 0 ? grid.cursor[0] : index;
		int columns = grid.cellWidths.length;
		row /= columns;
		final int cellCount = grid.cursor[1];
		// Cells left after one row goes; if this is zero or less, the only row is being removed
		// and the grid is emptied and hidden instead.
		final int remaining = cellCount - columns;
		if(remaining > 0) {
			String[] parts = null;
			if(result != null && !result.equals("")) {
				// One part per cell; parts[i] is read for every kept index i, so data must carry
				// at least cursor[1] entries.
				parts = GameUtil.splitString(result, "_@");
			}

			Element[] kept = new Element[remaining];
			int keptCount = 0;
			result = "";
			StringBuffer buffer = GameUtil.appendString((StringBuffer)null, result);

			// Walks every cell in order, keeping cells of other rows and appending their data
			// entries, each followed by the separator.
			for(int i = 0; i < cellCount; ++i) {
				if(i / columns != row) {
					kept[keptCount] = grid.getItem(i);
					if(parts != null) {
						GameUtil.appendString(buffer, parts[i]);
						GameUtil.appendString(buffer, "_@");
					}

					++keptCount;
				}
			}

			// resize reallocates items, so kept is assigned only afterwards; assigning it before
			// would be replaced by the empty array.
			grid.resize(remaining);
			// A cursor past the new end moves to the same column of the last row: 3 columns, 6
			// remaining, cursor 7 gives 6 - 3 + 1 = 4.
			if(grid.cursor[0] >= remaining) {
				row = remaining - columns + grid.cursor[0] % columns;
				grid.cursor[0] = row;
			}

			grid.items = kept;
			result = buffer.toString();
			if(result.endsWith("_@")) {
				result = result.substring(0, result.length() - 2);
			}

			return result;
		} else {
			grid.clearItems();
			scene.hide(gridId);
			return "";
		}
	}

	public static Element load(final int id, final byte type, final DataInputStream stream) throws IOException {
		final GridWidget grid = new GridWidget();
		Element.readHeader(grid, id, type, stream);
		// Counts are read as signed bytes, while each width and height goes through toUnsigned,
		// giving 0 to 255 pixels.
		final byte columnCount = stream.readByte();
		final int[] widths = new int[columnCount];
		int total = 0;

		for(int i = 0; i < columnCount; ++i) {
			widths[i] = GameUtil.toUnsigned(stream.readByte());
			total += widths[i];
		}

		final int totalWidth = total;
		final byte rowCount = stream.readByte();
		final int[] heights = new int[rowCount];
		total = 0;

		for(int i = 0; i < rowCount; ++i) {
			heights[i] = GameUtil.toUnsigned(stream.readByte());
			total += heights[i];
		}

		final int totalHeight = total;
		// trailing bytes are read but not used
		final byte extraCount = stream.readByte();
		int[] extra = null;
		if(extraCount > 0) {
			extra = new int[extraCount];
		}

		for(total = 0; total < extraCount; ++total) {
			extra[total] = stream.readByte();
		}

		grid.cellWidths = widths;
		grid.cellHeights = heights;
		// The grid's size is the sum of its columns and rows.
		grid.width = totalWidth;
		grid.height = totalHeight;
		// Slot count is columns times rows, so 3 columns and 4 rows give 12 slots.
		grid.cursor[1] = grid.cellWidths.length * grid.cellHeights.length;
		grid.allocateItems(grid.cursor[1]);
		// init runs after items is allocated so that, in scroll mode, this full array becomes
		// savedItems.
		grid.init();
		return grid;
	}

	// copy the visible rows from savedItems into items
	private static void copyWindow(final GridWidget grid) {
		final int columns = grid.cellWidths.length;
		// The window starts at the first visible row's first cell; count covers the visible rows,
		// because cellHeights holds only those after updateScroll. With 2 columns, first row 3 and
		// 4 rows, savedItems[6..13] go to items[0..7].
		final int start = columns * grid.scrollState[0];
		final int count = columns * grid.cellHeights.length;
		System.arraycopy(grid.savedItems, start, grid.items, 0, count);
	}

	public static void updateScroll(final GridWidget grid, final boolean resetToTop) {
		if((grid.attributes & 8192) != 0) {
			// Takes the current items and row count as the full list, so this must run while the
			// grid still holds every row.
			grid.savedItems = grid.items;
			grid.scrollState[2] = grid.cellHeights.length;
			if(grid.scrollState[2] > grid.scrollState[1]) {
				// Shrinks to the visible rows with a new items array, leaving savedItems as the
				// full list; 4 visible rows of 2 columns give 8 slots.
				grid.setItemCount(grid.scrollState[1] * grid.cellWidths.length);
				if(!resetToTop) {
					// Keeps the window inside the list: 10 rows with 4 visible allow first rows 0
					// to 6.
					final int maxOffset = grid.scrollState[2] - grid.scrollState[1];
					if(maxOffset < grid.scrollState[0]) {
						grid.scrollState[0] = maxOffset;
					}
				} else {
					grid.scrollState[0] = 0;
				}

				copyWindow(grid);
			} else {
				grid.scrollState[0] = 0;
			}
		}
	}

	/**
	 * keyCodes[8] pages down by one window of rows; any other key pages up.
	 */
	public static void scrollByKey(final GridWidget grid, final boolean enabled, final int keyCode) {
		if(enabled && (grid.attributes & 8192) != 0) {
			final int visibleRows = grid.cellHeights.length;
			if(keyCode == work.common.GameStrings.keyCodes[8]) {
				if(grid.scrollState[0] + visibleRows < grid.scrollState[2]) {
					// Example: 10 rows, 4 visible, first row 4 becomes 8, then is clamped to 6 so
					// the last window is full.
					grid.scrollState[0] += visibleRows;
					final int maxOffset = grid.scrollState[2] - visibleRows;
					if(maxOffset < grid.scrollState[0]) {
						grid.scrollState[0] = maxOffset;
					}

					copyWindow(grid);
				}
			} else if(grid.scrollState[0] > 0) {
				// Paging up is clamped at row 0.
				grid.scrollState[0] -= grid.cellHeights.length;
				if(grid.scrollState[0] < 0) {
					grid.scrollState[0] = 0;
				}

				copyWindow(grid);
			}
		}

	}

	// allocates the items array to hold all grid slots
	private void allocateItems(final int count) {
		this.items = null;
		this.items = new Element[count];
	}

	// === INPUT HANDLING ===

	// directional input: move cursor within grid or trigger scroll at boundaries
	@Override
	public final void handleKey(final int keyCode, final int skey, final int x, final int y) {
		// Left and right walk the flat index across row ends and are disabled in row mode
		// (attribute 32); up and down move by one row.
		boolean handled = false;
		if(keyCode == work.common.GameStrings.keyCodes[2] && (this.attributes & 32) == 0) {
			if(this.selectable != null) {
				int step = 1;

				while(true) {
					// With a mask, steps back until a selectable column is found. Example: 3
					// columns, only column 0 selectable, cursor 3 tries 2 and 1, then lands on 0.
					final int target = this.cursor[0] - step;
					final boolean canSelect = this.selectable[target % this.cellWidths.length];
					if(target > 0 && !canSelect) {
						++step;
						continue;
					}

					if(target >= 0 && canSelect) {
						this.cursor[0] -= step;
						break;
					}

					// wrap around to the end and search again
					this.cursor[0] = this.cursor[1];
					step = 1;
				}
			} else if(this.cursor[0] > 0) {
				// Without a mask, left from the first cell wraps to the last.
				--this.cursor[0];
			} else {
				this.cursor[0] = this.cursor[1] - 1;
			}

			handled = true;
		} else if(keyCode == work.common.GameStrings.keyCodes[3] && (this.attributes & 32) == 0) {
			if(this.selectable != null) {
				int step = 1;

				while(true) {
					// Steps forward, skipping unselectable columns. Reaching the last cell stops
					// there; going past it wraps.
					final int target = this.cursor[0] + step;
					final boolean canSelect = this.selectable[target % this.cellWidths.length];
					if(!canSelect && target < this.cursor[1]) {
						++step;
						continue;
					}

					if(canSelect && target == this.cursor[1] - 1) {
						this.cursor[0] = this.cursor[1] - 1;
						break;
					}

					if(canSelect && target < this.cursor[1] - 1) {
						this.cursor[0] += step;
						break;
					}

					// wrap around to the start and search again
					this.cursor[0] = 0;
					// Step 0 makes the first target after the wrap cell 0 itself.
					step = 0;
				}
			} else if(this.cursor[0] < this.cursor[1] - 1) {
				++this.cursor[0];
			} else {
				this.cursor[0] = 0;
			}

			handled = true;
		} else if(keyCode == work.common.GameStrings.keyCodes[4]) {
			// On the top visible row, the window scrolls up one row instead and the cursor index
			// stays put, so the cursor sits on the newly shown row.
			if(this.cursor[0] - this.cellWidths.length >= 0) {
				this.cursor[0] -= this.cellWidths.length;
			} else if((this.attributes & 8192) != 0 && this.scrollState[0] > 0) {
				--this.scrollState[0];
				copyWindow(this);
			}

			handled = true;
		} else if(keyCode == work.common.GameStrings.keyCodes[5]) {
			if(this.cursor[0] + this.cellWidths.length < this.cursor[1]) {
				this.cursor[0] += this.cellWidths.length;
			} else if((this.attributes & 8192) != 0 && this.scrollState[0] + this.cellHeights.length < this.scrollState[2]) {
				++this.scrollState[0];
				copyWindow(this);
			}

			handled = true;
		}

		// Any of the four direction keys reports event 5, even when nothing moved; otherwise a
		// matching keyCodes[6] key reports event 4.
		if(handled) {
			if(this.parent != null) {
				this.parent.onElementEvent(5, this);
			}
		} else if(skey == work.common.GameStrings.keyCodes[6] && this.parent != null) {
			this.parent.onElementEvent(4, this);
		}

	}

	@Override
	public final void setFlag(final int flag, final boolean enabled) {
		super.setFlag(flag, enabled);
		// Turning scroll mode off drops the full list; items keeps whatever window it holds.
		if((flag & 8192) != 0 && !enabled) {
			this.savedItems = null;
		}

	}

	// === RENDERING ===

	@Override
	public final void paint(final Graphics g) {
		// Nothing is drawn until load has set the sizes.
		if(this.cellWidths != null && this.cellHeights != null) {
			final int scrollY = this.getScrollY();
			final int gridTop = this.posY - scrollY;
			if(!Element.isOffscreen(gridTop, this.height)) {
				boolean framed = (this.attributes & 16384) != 0;
				// Attribute 512 draws a bordered box 3 pixels outside the grid, extended upward by
				// cursor[2].
				if((this.attributes & 512) != 0) {
					GameUtil.drawFilledRect(g, this.posX - 3, gridTop - this.cursor[2] - 3, this.width + 6, this.height + this.cursor[2] + 6, work.common.GameStrings.frameColorPrimary);
					GameUtil.drawBoxWithBorder(g, this.posX - 3, gridTop - this.cursor[2] - 3, this.width + 6, this.height + this.cursor[2] + 6);
				} else if(framed) {
					GameUtil.drawFrameBox(g, this.posX, gridTop, this.width, this.height, false);
				}

				boolean selected = this.isSelected();
				boolean rowMode = this.hasFlag(32);
				// Flag 64 draws a bevel behind the cursor's cell before the items paint over it.
				if(selected && this.hasFlag(64)) {
					GameUtil.drawFrameBevel(g, this.getItemX(this.cursor[0], false), this.getItemY(this.cursor[0], false), this.cellWidths[this.cursor[0] % this.cellWidths.length], this.cellHeights[this.cursor[0] / this.cellWidths.length], work.common.GameStrings.frameColorShadow, 16777215, 16777215);
				}

				if(this.items != null) {
					boolean highlighted = false;
					final int itemCount = this.items.length;
					final int columns = this.cellWidths.length;
					// At most cursor[1] slots are painted, even when the array is longer.
					int count = itemCount > this.cursor[1] ? this.cursor[1] : itemCount;

					for(int i = 0; i < count; ++i) {
						final int column = i % columns;
						int row = i / columns;
						Element item = this.items[i];
						int cellY = this.getItemY(i, false);
						final int cellX = this.getItemX(i, false);
						// striped row background in row mode
						if(rowMode && !framed && cellX == this.posX) {
							g.setClip(this.posX, cellY, this.width, this.cellHeights[row] - 1);
							g.setColor(row % 2 == 0 ? 1722956 : 1922654);
							g.fillRect(this.posX, cellY, this.width, this.cellHeights[row] - 1);
							g.setColor(2118475);
							g.drawLine(this.posX, cellY, this.posX + this.width, cellY);
							g.setColor(row % 2 == 0 ? 1922654 : 1854541);
							g.drawLine(this.posX, cellY + this.cellHeights[row] - 2, this.posX + this.width, cellY + this.cellHeights[row] - 2);
						}

						if(item != null) {
							// centre the item in its cell unless its column is flagged or it fills the cell
							int itemX = column < styleFlags.length && (this.columnFlags & styleFlags[column]) != 0 || item.width >= this.cellWidths[column] ? cellX : (this.cellWidths[column] - item.width >> 1) + cellX;

							if(item.height < this.cellHeights[row]) {
								// Vertical centring: a 12-pixel item in a 20-pixel row moves down
								// 4.
								cellY += this.cellHeights[row] - item.height >> 1;
							}

							// The computed position is written into the item, so its own paint
							// draws at this cell.
							item.posX = (short)itemX;
							item.posY = (short)cellY;
							// Painting stops at the first item whose top is below the screen.
							if(cellY > work.mainjt.GameView.screenHeight) {
								break;
							}

							// Items lying wholly above the screen are skipped, but the loop goes
							// on.
							if(item.height + cellY >= 0) {
								if(selected && (item.attributes & 1) != 0) {
									// Bit 2 marks the cursor's item, or in row mode every item of
									// the cursor's row; only items with attribute 1 are changed.
									highlighted = this.cursor[0] == i ? true : rowMode && this.cursor[0] / columns == i / columns;
									if(highlighted) {
										item.flags |= 2;
									} else {
										item.flags &= -3;
									}
								}

								item.paint(g);
							}
						}
					}
				}

				if(selected && rowMode && !framed) {
					GameUtil.drawShadowRect(g, this.posX, this.getItemY(this.cursor[0], false), this.width, this.cellHeights[this.cursor[0] / this.cellWidths.length % this.cellHeights.length] - 2);
				}

				// Resets the clip to the whole screen, because the stripe code narrows it, before
				// the cursor frame is drawn.
				g.setClip(0, 0, work.mainjt.GameView.screenWidth, work.mainjt.GameView.screenHeight);
				if(!rowMode && this.hasFlag(64) && !this.hasFlag(4096) && this.cursor[0] >= 0 && this.isSelected()) {
					final int column = this.cursor[0] % this.cellWidths.length;
					final int row = this.cursor[0] / this.cellWidths.length;
					final int cellY = this.getItemY(this.cursor[0], false);
					final int cellX = this.getItemX(this.cursor[0], false);
					// blink the cursor frame between red and white
					if(System.currentTimeMillis() - this.lastFlashTime < 250L) {
						g.setColor(255, 0, 0);
					} else if(System.currentTimeMillis() - this.lastFlashTime > 500L) {
						this.lastFlashTime = System.currentTimeMillis();
					} else if(System.currentTimeMillis() - this.lastFlashTime < 500L && System.currentTimeMillis() - this.lastFlashTime > 250L) {
						g.setColor(255, 255, 255);
					}

					// Attribute 2048 frames the item centred in its cell rather than the whole
					// cell; an empty cell has no item, so it gets the whole-cell frame.
					if((this.attributes & 2048) != 0 && this.items[this.cursor[0]] != null) {
						final int boxWidth = this.items[this.cursor[0]].width + 2;
						final int boxHeight = this.items[this.cursor[0]].height + 2;
						// The frame is 2 pixels larger than the item on each side: a 20-wide item
						// gives boxWidth 22 and a 24-wide rectangle, centred in the cell.
						g.drawRect(cellX + (this.cellWidths[column] - boxWidth >> 1) - 1, cellY + (this.cellHeights[row] - boxHeight >> 1) - 1, boxWidth + 2, boxHeight + 2);
					} else {
						g.drawRect(cellX, cellY, this.cellWidths[column], this.cellHeights[row]);
					}
				}

			}
		}
	}

	// === ITEM & STATE MANAGEMENT ===

	public final void addText(final String text, final int textColor, final int index) {
		// The text becomes a MenuItem with the given colour and goes through setItem, so an index
		// at or past the end is ignored.
		final MenuItem item = new MenuItem(text, textColor, 0);
		this.setItem(item, index);
	}

	public final void setItem(final Element item, final int index) {
		if(index >= 0 && index < this.items.length) {
			this.items[index] = item;
		}

	}

	// calculate Y position of cell at given index (summing the heights of the rows above it)
	public final int getItemY(final int index, final boolean center) {
		// Unlike getItemX, this subtracts the scene's scroll. Example: heights {10,12,14}, 2
		// columns, index 5 is row 2, so y = posY - scroll + 22, and centring adds 7.
		final int scrollY = this.getScrollY();
		int y = this.posY - scrollY;
		final int row = index / this.cellWidths.length;
		if(row < this.cellWidths.length * this.cellHeights.length) {
			for(int i = 0; i < row; ++i) {
				y += this.cellHeights[i];
			}
		}

		if(center) {
			y += this.cellHeights[row] / 2;
		}

		return y;
	}

	@Override
	public final void init() {
		super.init();
		// Scroll mode starts at row 0, with visible and total rows both equal to the loaded row
		// count until updateScroll runs.
		if((this.attributes & 8192) != 0) {
			this.savedItems = this.items;
			this.scrollState = new int[3];
			this.scrollState[1] = this.cellHeights.length;
			this.scrollState[2] = this.cellHeights.length;
		}

	}

	// calculate X position of cell at given index (summing the widths of the columns left of it)
	public final int getItemX(final int index, final boolean center) {
		int x = this.posX;
		// Example: widths {30,40}, index 3 is column 1, so x = posX + 30, and centring adds 20.
		final int column = index % this.cellWidths.length;
		if(column < this.cellWidths.length * this.cellHeights.length) {
			for(int i = 0; i < column; ++i) {
				x += this.cellWidths[i];
			}
		}

		if(center) {
			x += this.cellWidths[column] / 2;
		}

		return x;
	}

	// move the cursor to the given index
	@Override
	public final void onKey(final int index) {
		this.cursor[0] = index;
	}

	// hit detection: check if screen coordinates fall within the active grid cell
	@Override
	public final boolean hitTest(final int x, final int y) {
		// Beyond the element's own test, only the cursor's cell counts as a hit, or its whole row
		// in row mode.
		if(super.hitTest(x, y)) {
			final int index = this.cursor[0];
			final int cellY = this.getItemY(index, false);
			int cellLeft;
			int cellWidth;
			if(this.hasFlag(32)) {
				cellLeft = this.posX;
				cellWidth = this.width;
			} else {
				cellLeft = this.getItemX(index, false);
				cellWidth = this.cellWidths[index % this.cellWidths.length];
			}

			if(GameUtil.isInRect(x, y, cellLeft, cellLeft + cellWidth, cellY, cellY + this.cellHeights[index / this.cellWidths.length])) {
				return true;
			}
		}

		return false;
	}

	@Override
	public final int getCenterX() {
		return this.getItemX(this.cursor[0], true);
	}

	// pointer event: scan cells for screen hit and select the clicked cell
	public final boolean selectAt(final int x, final int y) {
		// Selects the first cell containing the point and reports event 5; the parent must be set.
		if(work.mainjt.GameView.isInBounds(x, y)) {
			for(int i = 0; i < this.cursor[1]; ++i) {
				final int column = i % this.cellWidths.length;
				final int row = i / this.cellWidths.length;
				final int cellY = this.getItemY(i, false);
				final int cellX = this.getItemX(i, false);
				if(GameUtil.isInRect(x, y, cellX, cellX + this.cellWidths[column], cellY, cellY + this.cellHeights[row])) {
					this.cursor[0] = i;
					this.parent.onElementEvent(5, this);
					return true;
				}
			}
		}

		return false;
	}

	// vertical position of the cursor's row, offset by the scene's vertical scroll
	@Override
	public final int getCenterY() {
		// Every row is taken to have the first row's height, which holds for the uniform rows that
		// resize builds.
		return this.posY + this.getCursorRow() * this.getRowHeight(0) - this.getScrollY();
	}

	public final Element getItem(final int index) {
		// Returns null when there is no array or the index is at or past its end.
		return this.items != null && index < this.items.length ? this.items[index] : null;
	}

	// rebuild the rows for the given cell count, all with the height of the first row
	public final void resize(final int count) {
		final int columns = this.cellWidths.length;
		final int rowHeight = this.cellHeights[0];
		// A partial row rounds up: 3 columns and 7 cells give 10 / 3 = 3 rows, so 9 slots.
		int size = count % columns > 0 ? count + columns : count;
		final int rowCount = size / columns;
		final int[] heights = new int[rowCount];
		size = heights.length;
		// All rows take row 0's height, and the grid's height follows.
		this.height = size * rowHeight;

		for(int i = 0; i < size; ++i) {
			heights[i] = rowHeight;
		}

		this.cellHeights = heights;
		this.cursor[1] = columns * size;
		// A new empty array replaces items, so callers must refill it or assign it afterwards, as
		// removeRows does.
		this.allocateItems(this.cursor[1]);
	}

	public final void setVisibleRows(final int pixelHeight) {
		// Rows that fit the height, at least 1 and at most 11: 100 pixels with 18-pixel rows give
		// 5.
		int rows = pixelHeight / this.cellHeights[0] <= 0 ? 1 : pixelHeight / this.cellHeights[0];
		rows = rows > 11 ? 11 : rows;
		this.resize(rows * this.cellWidths.length);
	}

	// update item count and adjust cursor if it exceeds the new count
	public final void setItemCount(final int count) {
		final int columns = this.cellWidths.length;
		if(this.cursor[0] >= count) {
			// A cursor past the new end keeps its column in the last row: 2 columns, count 8,
			// cursor 11 gives 8 + 1 - 2 = 7.
			this.cursor[0] = count + this.cursor[0] % columns - columns;
		}

		this.resize(count);
	}

	@Override
	public final String getText() {
		// In row mode, this reads the first cell of the cursor's row; an empty slot gives "".
		final int index = this.hasFlag(32) ? this.getCursorRow() * this.cellWidths.length : this.cursor[0];
		final Element item = this.getItem(index);
		return item == null ? "" : item.getText();
	}

	/**
	 * Tells whether a key would move inside the grid or scroll its window. It is false for left or
	 * right in row mode, and at the edges unless scrolling can continue.
	 */
	public final boolean canMove(final int keyCode) {
		boolean canMove = false;
		if((this.attributes & 32) != 0 && (keyCode == work.common.GameStrings.keyCodes[3] || keyCode == work.common.GameStrings.keyCodes[2])) {
			canMove = false;
		} else {
			final int row = this.cursor[0] / this.cellWidths.length;
			if(row >= this.cellHeights.length - 1 && keyCode == work.common.GameStrings.keyCodes[5]) {
				canMove = (this.attributes & 8192) != 0 && this.scrollState[0] + this.cellHeights.length < this.scrollState[2];
			} else if(row <= 0 && keyCode == work.common.GameStrings.keyCodes[4]) {
				canMove = (this.attributes & 8192) != 0 && this.scrollState[0] > 0;
			} else if(this.cursor[0] % this.cellWidths.length <= 0 && keyCode == work.common.GameStrings.keyCodes[2]) {
				canMove = false;
			} else {
				// Right from the last column is refused; every other case can move.
				canMove = this.cursor[0] % this.cellWidths.length < this.cellWidths.length - 1 || keyCode != work.common.GameStrings.keyCodes[3];
			}
		}
		return canMove;
	}

	public final int getColumnWidth(final int column) {
		return column >= 0 && column < this.cellWidths.length ? this.cellWidths[column] : 0;
	}

	public final int getRowHeight(final int row) {
		return row >= 0 && row < this.cellHeights.length ? this.cellHeights[row] : 0;
	}

	// clear all items from the grid (set each slot to null)
	public final void clearItems() {
		final int count = this.items.length;

		for(int i = 0; i < count; ++i) {
			this.items[i] = null;
		}

	}

	public final void setStyle(final int styleBits) {
		// Bits are only ever added; a column whose styleFlags bit is set keeps its items at the
		// cell's left edge instead of centred.
		this.columnFlags |= styleBits;
	}

	public final int getCursor() {
		return this.cursor[0];
	}

	public final int getRowCount() {
		return this.cellHeights.length;
	}

	public final int getItemCount() {
		return this.cursor[1];
	}

	public final int getColumnCount() {
		return this.cellWidths.length;
	}

	// calculate which row the cursor is currently in
	public final int getCursorRow() {
		// The row within the current items array, which is the visible window in scroll mode.
		return this.cursor[0] / this.cellWidths.length;
	}
}
