/*
 * Holds a list of text entries laid out as a grid of cells, moves a selection through it by keys,
 * touch keys and pointer taps, and reports each change to the parent element with event 2.
 * Attribute bit 0x10 picks the mode: paged mode scrolls whole rows through pageTop, with
 * pageCursor tracking the selection's row, while row mode shows a single row scrolled by topIndex,
 * with "..." markers half a cell wide at either end. setItems fills labels with every entry and
 * items with the non-empty ones, then computeLayout derives columns, rowsVisible and pageCount.
 * paint, onPointer, itemX and itemY all read those derived fields, so the layout has to be
 * recomputed whenever the items, the cell size or the 0x10 flag change.
 */
package work.widget;

import app.util.GameUtil;
import graphics.compat.canvas.Graphics;
import work.common.GameStrings;
import work.common.ImageCache;
import work.mainjt.GameView;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class ItemList extends Element {
    /**
     * Per-item text colours, indexed by item index; they are read only while painting and only
     * when set through setColors.
     */
    private int[] colors;
    /**
     * In paged mode this is the number of rows, itemCount divided by columns and rounded up (7
     * items in 3 columns give 3); row-mode layout with style 1 fixes it at 1.
     */
    private int pageCount;
    /**
     * Row that holds the selection in paged mode: onKey sets it to selected / columns, and
     * handleKey steps it by one row.
     */
    private int pageCursor;
    private int pageTop;					// 分页数据事的起始位置
    private int topIndex;					// 不分页数据时的起始位置
    private int rowsVisible = 1;			// 当前页最大行数
    /**
     * Cells per row, width / itemWidth, never less than 1.
     */
    private int columns = 1;
    private int selected;					// 当前选中项
    public int itemCount;					// 总项目数
    public int itemWidth;					// 单项宽度
    public int itemHeight = 20;				// 单项高度，默认20
    private ImageCache[] icons;				// 各项图标
    private int iconWidth;					// 各项图标的最大宽度
    /**
     * Only the non-empty entries; selected, icons and colors all use indices into this vector,
     * whereas labels keeps the empty entries too, so a label index and an item index can differ.
     */
    private Vector items = null;
    public Vector labels = null;
    private int colorTick;					// 颜色循环的标记
    private int maxTextWidth = 0;
    private ImageCache arrowIcon = null;

    /**
     * init runs last so both vectors exist before read or setItems fill them.
     */
    public ItemList() {
        super(10, 10, 0);
        width = 10;
        height = 10;
        itemWidth = 20;
        itemHeight = 20;
        init();
    }

    /**
     * The stream gives the header, one skipped byte, the entries joined by "_", a count followed
     * by that many size bytes (at least two, width then height), and one skipped int. The cell
     * size is set before the items because computeLayout divides width by itemWidth. An empty
     * entry string leaves the list empty and the layout not computed.
     */
    public static Element read(int id, byte group, DataInputStream dis) throws IOException {
        ItemList item = new ItemList();
        Element.readHeader(item, id, group, dis);
        dis.readByte();

        String items = dis.readUTF();
        byte sizeCount = dis.readByte();
        int[] sizes = new int[sizeCount];
        for (int i = 0; i < sizeCount; i++) {
            // Sizes are read unsigned, so byte values 128 to 255 become widths and heights rather
            // than negative numbers.
            sizes[i] = GameUtil.toUnsigned(dis.readByte());
        }
        dis.readInt();
        item.init();
        item.setItemSize(sizes[0], sizes[1]);
        if (items.length() > 0) {
            item.setItems(GameUtil.splitString(items, "_"));
        }
        return item;
    }

    /**
     * Walks labels rather than items, but it fills the next icon slot only for each non-empty
     * label, so icon slots line up with item indices the same way setItems skips empty entries.
     * The image frame comes from the label position through codeToIndex minus 27: positions 0 to 6
     * give frames 1, 3, 7, 9, 0, 10 and 11. The walk stops after itemCount icons or after 7.
     */
    public static void buildIcons(ItemList itemList) {
        int index = 0;
        int len = itemList.itemCount;
        int size = itemList.labels.size();
        ImageCache[] icons = new ImageCache[len];

        for (int i = 0; i < size; i++) {
            if (!((String) itemList.labels.elementAt(i)).equals("")) {
                icons[index] = new ImageCache(4610912, codeToIndex(i) - 27);
                index++;
                if (index == len || index == 7) {
                    break;
                }
            }
        }
        itemList.setIcons(icons);
    }

    /**
     * Two-way lookup that pairs 0 with 28, 1 with 30, 2 with 34, 3 with 36, 4 with 27, 5 with 37
     * and 6 with 38 in both directions, so applying it twice returns any of these inputs; every
     * other input gives -1.
     */
    public static int codeToIndex(int code) {
        int index = -1;
        switch (code) {
        case 4:
            index = 27;
            break;
        case 0:
            index = 28;
            break;
        case 1:
            index = 30;
            break;
        case 2:
            index = 34;
            break;
        case 3:
            index = 36;
            break;
        case 5:
            index = 37;
            break;
        case 6:
            index = 38;
            break;
        case 27:
            index = 4;
            break;
        case 28:
            index = 0;
            break;
        case 30:
            index = 1;
            break;
        case 34:
            index = 2;
            break;
        case 36:
            index = 3;
            break;
        case 37:
            index = 5;
            break;
        case 38:
            index = 6;
            break;
        }

        return index;
    }

    /**
     * A separate range-based mapping: 28 to 36 go to 0 to 8, 27 goes to 9, and 37 and 38 go to 10
     * and 11, with the reverse for 0 to 11. It is not the inverse of codeToIndex, because
     * codeToIndex(1) is 30 while indexToCode(30) is 2.
     */
    public static int indexToCode(int idx) {
        int code = -1;
        if (idx >= 28 && idx <= 36) {
            code = idx - 28;
        } else if (idx == 27) {
            code = 9;
        } else if (idx == 37 || idx == 38) {
            code = idx - 27;
        } else if (idx >= 0 && idx <= 8) {
            code = idx + 28;
        } else if (idx == 9) {
            code = 27;
        } else if (idx == 10 || idx == 11) {
            code = idx + 27;
        }
        return code;
    }

    /**
     * Styles 1 and 3 are the single-row layouts; style 1 also fixes rowsVisible and pageCount at
     * 1, and style 3 leaves them as they were. In row mode one column is given up when not every
     * item fits, which makes room for the two half-cell "..." markers: width 100 with itemWidth 20
     * gives 5 columns, and with 8 items 4 cells are shown.
     */
    private void computeLayout(int style) {
        columns = width / itemWidth;
        if (columns == 0) {
            columns = 1;
        }
        if (style == 3 || style == 1) {	// 不分页
            itemCount = items.size();
            if (columns > 1 && columns < itemCount)
                columns--;
            if (style == 1) {
                rowsVisible = 1;
                pageCount = 1;
            }
        } else {
            rowsVisible = height / itemHeight;
            if (rowsVisible == 0) {
                rowsVisible = 1;
            }
            itemCount = items.size();
            // columns has already been forced to at least 1, so this check always passes.
            if (columns != 0) {
                pageCount = itemCount / columns;
                if (itemCount % columns != 0)
                    pageCount++;
            }
        }
    }

    /**
     * Paged navigation. keyCodes[5] moves one row forward, and past the last row resetScroll wraps
     * to the first item. When the next row is shorter, the selection is pulled back by columns -
     * 1: with 7 items in 3 columns, selecting 5 steps to 8, which is then pulled back to 6, the
     * last item. keyCodes[4] moves one row back, and before the first row onKey jumps to the last
     * item and recomputes pageCursor and pageTop. keyCodes[2] and keyCodes[3] step one item at a
     * time.
     */
    private void handleKey(int key) {
        if (key == GameStrings.keyCodes[5]) {
            if (++pageCursor >= pageCount) {
                resetScroll();
            } else {
                if (selected < itemCount - 1) {
                    selected += columns;
                    if (selected >= itemCount)
                        selected -= (columns - 1);
                }
                // The window scrolls only after the cursor row has passed the first screenful and
                // while rows remain below it.
                if (pageTop + rowsVisible < pageCount && pageCursor >= rowsVisible)	// 页尚未至
                    pageTop++;
            }
        }
        else if (key == GameStrings.keyCodes[4]) {
            if (--pageCursor < 0) {
                onKey(itemCount - 1);
            } else {
                selected -= columns;
                if (selected < 0)
                    selected = 0;
                if (pageTop == pageCursor + 1)
                    pageTop--;
                if (pageTop < 0)
                    pageTop = itemCount - 1;
            }
        }
        else if (key == GameStrings.keyCodes[2]) {
            moveUp();
        }
        else if (key == GameStrings.keyCodes[3]) {
            moveDown();
        }
    }

    /**
     * Acts only in row mode, and there it returns true so that moveUp and moveDown skip their own
     * wrap. It runs after selected has already moved one item. Moving back below 0 wraps to the
     * last item, and otherwise topIndex is kept at or below selected. Moving forward past the end
     * wraps to item 0. On the last item the window is set to show the final columns items (8 items
     * in 4 columns give topIndex 4). Past the window's right edge, the window shifts so the
     * selection is the last visible cell (selected 5 with columns 4 gives topIndex 2).
     */
    private boolean handleScrollEdge(int key) {		// 不分页时用得多
        if ((attributes & 0x10) != 0) {
            if (key == 0) {		// 上
                if (selected < 0)
                    onKey(itemCount - 1);
                else if (selected == 0)
                    topIndex = 0;
                else if (selected < topIndex)
                    topIndex = selected;
            }
            else if (key == 1) {	// 下
                if (selected >= itemCount)
                    onKey(0);
                else if (selected >= itemCount - 1) {
                    selected = itemCount - 1;
                    topIndex = itemCount - columns;
                    if (topIndex < 0)
                        topIndex = 0;
                    parent.onElementEvent(2, this);
                }
                else if (selected >= topIndex + columns)
                    topIndex = (selected - columns) + 1;
            }
            return true;
        }
        return false;
    }

    /**
     * In paged mode, stepping back from item 0 wraps to the last item; onKey then recomputes the
     * row and the scroll.
     */
    private void moveUp() {
        selected--;
        if (!handleScrollEdge(0)) {
            if (selected < 0) {
                selected = itemCount - 1;
            }
            onKey(selected);
        }
    }

    private void moveDown() {
        selected++;
        if (!handleScrollEdge(1)) {		// (attributes & 0x10) != 0时有效
            if (selected >= itemCount)
                selected = 0;
            onKey(selected);
        }
    }

    /**
     * Tells the focus system which element to move to when the list can no longer handle a
     * direction; -1 keeps focus here. left is returned only from the first column, top only from
     * the last column, right only when pageCursor is 0 or less, and bottom on the last row or when
     * no item lies one row below. For example, with 7 items in 3 columns and 4 selected, 4 + 3 = 7
     * is not below 7, so bottom is returned.
     */
    @Override
    public final int getNeighbour(int dir) {
        int portion = selected % columns;
        if (dir == GameStrings.keyCodes[2] && left != -1 && portion <= 0) {
            return left;
        }
        if (dir == GameStrings.keyCodes[3] && top != -1 && portion >= columns - 1) {
            return top;
        }
        if (dir == GameStrings.keyCodes[4] && right != -1 && pageCursor <= 0) {
            return right;
        }
        if (dir == GameStrings.keyCodes[5] && bottom != -1) {
            if (pageCursor + 1 >= pageCount || selected + columns >= itemCount)
                return bottom;
        }
        return -1;
    }

    /**
     * A pointer hit on a visible cell is handled first and reported to the parent with event
     * 19876543. In row mode the touch key replaces the key, and the paging keys are ignored. A
     * selection of -1 blocks all key movement. keyCodes[6] or keyCodes[1] as a touch key sends
     * event 3 whatever the key and the selection are.
     */
    @Override
    public final void handleKey(int key, int touchKey, int x, int y) {
        if (onPointer(x, y) && parent != null) {
            parent.onElementEvent(19876543, this);
        }
        if (key != 0) {
            if (selected != -1) {
                if ((attributes & 0x10) != 0)
                    key = touchKey;

                // next page
                if (key == GameStrings.keyCodes[5]) {
                    if ((attributes & 0x10) == 0) {
                        handleKey(key);
                        if (parent != null)
                            parent.onElementEvent(2, this);
                    }
                }
                // prev page
                else if (key == GameStrings.keyCodes[4]) {
                    if ((attributes & 0x10) == 0) {
                        handleKey(key);
                        if (parent != null)
                            parent.onElementEvent(2, this);
                    }
                }
                // up
                else if (key == GameStrings.keyCodes[2]) {
                    handleKey(key);
                    if (parent != null)
                        parent.onElementEvent(2, this);
                }
                // down
                else if (key == GameStrings.keyCodes[3]) {
                    handleKey(key);
                    if (parent != null)
                        parent.onElementEvent(2, this);
                }
            }
        }

        if (touchKey == GameStrings.keyCodes[6] || touchKey == GameStrings.keyCodes[1]) {
            if (parent != null)
                parent.onElementEvent(3, this);
        }
    }

    /**
     * Switching 0x10 rebuilds the layout, with style 1 for row mode or style 0 for paged mode
     * (style 0 falls into the paged branch), and moves the selection back to the first item.
     */
    @Override
    public final void setFlag(int mask, boolean enable) {
        super.setFlag(mask, enable);
        if ((mask & 0x10) != 0) {
            computeLayout(enable ? 1 : 0);
            resetScroll();
        }
    }

    @Override
    public final void paint(Graphics g) {
        super.paint(g);

        // 绘制列表
        g.setColor(98, 0, 0);

        // Nothing is drawn when the scrolled box lies off screen.
        int scrollY = getScrollY();
        int startY = posY - scrollY;
        if (!isOffscreen(startY, height)) {
            int startX = posX;
            startY += 1;
            if ((attributes & 0x80) != 0)
                GameUtil.drawBoxWithBorder(g, posX - 1, startY - 2, width + 3, height + 2);

            if (items.size() > 0) {
                // One formula serves both modes: in paged mode pageTop selects whole rows, and in
                // row mode topIndex offsets by items. With pageTop 2, 3 columns and 2 visible
                // rows, items 6 to 11 are drawn, clamped to itemCount.
                int pageStart = pageTop * columns + topIndex;
                int pageEnd = ((pageTop + rowsVisible) * columns) + topIndex;
                if (pageEnd > itemCount)
                    pageEnd = itemCount;

                if ((attributes & 0x10) != 0) {
                    GameUtil.drawGradientBar(g, posX, startY, width, itemHeight);

                    // 绘制水平滚动线索
                    if (topIndex > 0) {
                        GameUtil.drawShadowText(g, "...", startX + 6, startY + 4, color, 0);
                        // With a left marker drawn, every cell shifts right by half an item; itemX
                        // and onPointer apply the same offset.
                        startX += (itemWidth / 2);
                    }
                    if (topIndex + columns < itemCount)
                        GameUtil.drawShadowText(g, "...", startX + (columns * itemWidth) + 6, startY + 4, color, 0);
                }

                String item;
                // column counts the cells drawn in the current row. When it reaches columns, the else
                // branch moves down a row and index-- repeats the same item, so each row break costs
                // one pass without drawing.
                for (int column = 0, index = pageStart; index < pageEnd; index++) {
                    int iconPad = 0;
                    if (icons != null && icons[index] != null)
                        iconPad = 2;

                    int xOffset;
                    if (column < columns) {
                        item = (String) items.elementAt(index);
                        if ((attributes & 0x4) != 0) {
                            if ((attributes & 0x40) != 0) {
                                // Bit 0x4 centres text in its cell. With 0x40 as well, every item
                                // uses the offset of the widest text so the cells line up, floored
                                // at 0; without 0x40 each item is centred on its own width.
                                // Without 0x4, 0x40 gives a fixed indent of 6.
                                xOffset = (itemWidth - maxTextWidth - iconWidth - iconPad) / 2;
                                if (xOffset < 0)
                                    xOffset = 0;
                            } else {
                                xOffset = (itemWidth - GameStrings.font.stringWidth(item) - iconWidth - iconPad) / 2;
                            }

                        } else
                            xOffset = (attributes & 0x40) != 0 ? 6 : 0;

                        if (item != null) {
                            int textColor = this.color;
                            // With 0x100, the first 20 ticks use the base colour and later ticks
                            // use the per-item colours until the tick passes 40 and restarts.
                            // colorTick advances once per drawn item rather than once per frame,
                            // so the cycle's speed depends on how many items are on screen.
                            if (colors != null) {
                                if ((attributes & 0x100) != 0 && colorTick < 20) {
                                    textColor = this.color;
                                } else {
                                    if (colorTick > 40)
                                        colorTick = 0;
                                    textColor = colors[index];
                                }
                                colorTick++;
                            }

                            // Bit 0x200 marks the selection with a filled bar, wider when 0x20 is
                            // set. Otherwise the selected text turns red and each cell gets a
                            // highlight frame in row mode or a button frame in paged mode.
                            if ((attributes & 0x200) != 0) {
                                if (index == selected && isSelected()) {
                                    if ((attributes & 0x20) == 0)
                                        GameUtil.drawFilledRect(g, posX + 4, startY, width - 8, itemHeight, GameStrings.frameColorHighlight);
                                    else
                                        GameUtil.drawFilledRect(g, posX - 2, startY, width + 2, itemHeight, GameStrings.frameColorHighlight);
                                }
                            } else {
                                if (isSelected() && index == selected)
                                    textColor = 0xff0000;

                                if ((attributes & 0x10) != 0)
                                    GameUtil.drawHighlight(g, startX, startY + 3, itemWidth - 1, itemHeight - 6, index == selected);
                                else
                                    GameUtil.drawButton(g, startX, startY, itemWidth, itemHeight - 2, index == selected);
                            }

                            // The >> applies after the sums, so the text sits at (itemHeight -
                            // fontHeight + lineHeight) / 2: itemHeight 20, fontHeight 12 and
                            // lineHeight 2 give an offset of 5.
                            GameUtil.drawShadowText(g, item, startX + xOffset + iconWidth + iconPad, startY + (itemHeight - GameStrings.fontHeight + GameUtil.lineHeight >> 1), textColor, 0);
                        }

                        // An icon sits at the start of the text slot, and the text is pushed right
                        // by iconWidth + 2 to clear it.
                        if (iconPad == 2)
                            icons[index].drawAt(g, (startX + xOffset), startY + (itemHeight - icons[index].getHeight() >> 1), 0);

                        startX += itemWidth;
                        column++;
                    } else {
                        startY += itemHeight;
                        index--;
                        if (startY > GameView.screenHeight)
                            break;
                        startX = posX;
                        column = 0;
                    }
                }

                // Arrows appear only when there are more rows than fit. The image is created the
                // first time one is needed, and that frame draws no arrow. The upper arrow is
                // skipped on the first row and the lower arrow on the last row.
                if (rowsVisible < pageCount) {
                    if (pageCursor != 0)
                        if (arrowIcon == null) {
                            arrowIcon = new ImageCache(5710509);
                        } else {
                            arrowIcon.drawAt(g, posX + (width >> 1), posY, 5);
                        }

                    if (pageCursor != pageCount - 1)
                        if (arrowIcon == null) {
                            arrowIcon = new ImageCache(5710509);
                        } else {
                            arrowIcon.drawAt(g, posX + (width >> 1), posY + height - 6, 6);
                        }
                }
            }
        }
    }

    /**
     * A null array is ignored. Empty strings go into labels only. The selection and the scroll
     * positions are not reset here. Style 2 is a paged layout, and style 3 keeps the row-mode
     * rowsVisible and pageCount.
     */
    public final void setItems(String[] items) {
        if (items == null)
            return;

        this.items.removeAllElements();
        labels.removeAllElements();
        for (int i = 0; i < items.length; i++) {
            labels.addElement(items[i]);
            if (!items[i].equals(""))
                this.items.addElement(items[i]);
        }

        computeMaxWidth();

        // force re-layout
        int style = 2;
        if ((attributes & 0x10) != 0)	// 不分页
            style = 3;
        computeLayout(style);
    }

    /**
     * iconWidth becomes the widest non-null icon, or 0 with no icons. paint reads icons[index] for
     * each drawn item, so the array needs a slot for every item.
     */
    public final void setIcons(ImageCache[] icons) {
        this.icons = icons;
        iconWidth = 0;
        if (this.icons != null) {
            int length = this.icons.length;
            for (int i = 0; i < length; i++)
                if (this.icons[i] != null && iconWidth < this.icons[i].getWidth())
                    iconWidth = this.icons[i].getWidth();
        }
        computeMaxWidth();
    }

    public final void setColors(int[] colors) {
        this.colors = colors;
    }

    /**
     * The vectors are created only once, so calling init again keeps their content. Here iconWidth
     * comes from the first icon alone, whereas setIcons takes the widest.
     */
    @Override
    public final void init() {
        super.init();
        if (items == null)
            items = new Vector();
        if (labels == null)
            labels = new Vector();

        if (icons != null && icons[0] != null)
            iconWidth = icons[0].getWidth();

        computeMaxWidth();
    }

    @Override
    public final void setSelected(boolean selected) {
        super.setSelected(selected);
    }

    /**
     * Indices outside the items are ignored; otherwise the item is selected and the parent is told
     * before the scroll is adjusted. In row mode the last item shows the final window (or topIndex
     * 0 when there are fewer items than columns), an item already visible leaves the window
     * unchanged, a hidden item becomes the first cell, and the first columns items reset topIndex
     * to 0.
     */
    @Override
    public final void onKey(int index) {
        if (index < 0 || index >= itemCount)
            return;

        selected = index;
        parent.onElementEvent(2, this);
        if ((attributes & 0x10) != 0) {
            if (index == itemCount - 1) {	// 点击了尾项
                topIndex = itemCount - columns;
                if (topIndex >= 0) {
                    return;
                }
            }
            else if(index >= columns) {	// 不是超出屏幕项的尾项
                if(topIndex <= index && index - topIndex < columns)	// 在屏幕内，不用重置也能显示出来
                    return;
                topIndex = this.selected;		// 超出则置于首
                return;
            }
            topIndex = 0;		// 首项
        } else	{	// 分页
            // The row is brought into the window and pageTop is then clamped to 0 through
            // pageCount - rowsVisible: with 10 rows, 3 visible and pageTop 2, selecting row 7
            // gives 7 - 2 = 5, which is at least 3, so pageTop becomes 5.
            pageCursor = selected / columns;
            if (pageCursor < pageTop)
                pageTop = pageCursor;
            else if (pageCursor - pageTop >= rowsVisible)
                pageTop = (pageCursor - rowsVisible) + 1;
            if (pageCount < rowsVisible)
                pageTop = 0;
            else if (pageTop > pageCount - rowsVisible)
                pageTop = pageCount - rowsVisible;
        }
    }

    /**
     * A hit needs both the base element's bounds and the selected cell.
     */
    @Override
    public final boolean hitTest(int x, int y) {
        if (super.hitTest(x, y)) {
            int itemX = itemX(selected);
            int itemY = itemY(selected);
            if (GameUtil.isInRect(x, y, itemX, itemX + itemWidth,
                                  itemY, itemY + itemHeight))
                return true;
        }
        return false;
    }

    /**
     * Index -1 stands for the selected item, so this returns the left edge of the selected cell.
     */
    @Override
    public final int getCenterX() {
        return itemX(-1);
    }

    /**
     * Scans only the visible cells and selects the first one containing the point. In row mode the
     * "..." markers are checked next: the half-cell before the first cell steps back and the
     * half-cell after the last cell steps forward. With posX 0, itemWidth 20, 4 columns and
     * topIndex 2, the left marker spans 0 to 10 and the right marker spans 90 to 100.
     */
    public final boolean onPointer(int x, int y) {
        if (GameView.isInBounds(x, y)) {
            int scrollY = getScrollY();
            int index, endIndex;
            if ((attributes & 0x10) != 0)	{ // 水平滚动
                index = topIndex;
                endIndex = topIndex + columns;
                if (endIndex > itemCount)
                    endIndex = itemCount;
            } else {
                index = pageTop * columns;
                endIndex = (pageTop + rowsVisible) * columns;
                // a partly filled last row has empty cells, which hold no item to select
                if (endIndex > itemCount)
                    endIndex = itemCount;
            }
            for (; index < endIndex; index++) {
                int tx = itemX(index);
                int ty = itemY(index) - scrollY;
                if (GameUtil.isInRect(x, y, tx, tx + itemWidth, ty,
                                      ty + itemHeight)) {
                    selected = index;
                    parent.onElementEvent(2, this);
                    return true;
                }
            }
            // 点击左右的滚动线索
            if ((attributes & 0x10) != 0) {
                int offsetX = posX;
                if (topIndex > 0) {
                    offsetX += itemWidth / 2;
                    if (GameUtil.isInRect(x, y, posX, offsetX, posY, posY + itemHeight)) {
                        moveUp();
                        return true;
                    }
                }
                if ((topIndex + columns) < itemCount) {
                    offsetX += (columns * itemWidth);
                    if (GameUtil.isInRect(x, y, offsetX, offsetX + itemWidth / 2, posY, posY + itemHeight)) {
                        moveDown();
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public final int getCenterY() {
        return itemY(-1);
    }

    /**
     * In row mode the x position counts from topIndex, plus half an item when the left marker is
     * shown: topIndex 2, index 3 and itemWidth 20 give posX + 30. In paged mode only the column,
     * index % columns, matters.
     */
    public final int itemX(int index) {
        int offsetX;
        if (index == -1)
            index = selected;
        if ((attributes & 0x10) != 0) {
            if (topIndex == 0)
                offsetX = posX + (index * itemWidth);
            else
                offsetX = posX + ((index - topIndex) * itemWidth) + itemWidth / 2;
        } else
            offsetX = posX + ((index % columns) * itemWidth);

        return offsetX;
    }

    public final void setItemSize(int itemWidth, int itemHeight) {
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
    }

    /**
     * In row mode every cell sits at posY and the index is ignored. In paged mode the row is taken
     * relative to pageTop, so rows above the window get a negative offset.
     */
    public final int itemY(int index) {
        int offsetY;
        if ((attributes & 0x10) != 0)
            offsetY = posY;
        else {
            if (index == -1)		// 当前项
                index = selected;
            offsetY = posY + ((index / columns - pageTop) * itemHeight);
        }
        return offsetY;
    }

    /**
     * Converts a label index to an item by looking up its text, so duplicate texts resolve to the
     * first matching item; an empty label selects nothing and returns false.
     */
    public final boolean selectLabel(int labelIdx) {
        String label = (String) labels.elementAt(labelIdx);
        if (label.equals(""))
            return false;

        onKey(items.indexOf(label));
        return true;
    }

    @Override
    public final void release() {
    }

    /**
     * A selection past the end gives an empty string.
     */
    @Override
    public final String getText() {
        if (selected < items.size())
            return (String) items.elementAt(selected);

        return "";
    }

    /**
     * Counts every row, not only the visible ones, rounding up: 7 items in 3 columns at height 20
     * give 60.
     */
    public final int getContentHeight() {
        if (items.size() % columns == 0)
            return (items.size() / columns) * itemHeight;
        return ((items.size() / columns) + 1) * itemHeight;
    }

    /**
     * Only the vectors are emptied; itemCount, pageCount and the selection keep their old values
     * until setItems runs again.
     */
    public final void clearItems() {
        if (items != null) {
            items.removeAllElements();
        }
        if (labels != null) {
            labels.removeAllElements();
        }
    }

    public final void resetScroll() {
        pageCursor = 0;
        pageTop = 0;
        selected = 0;
        topIndex = 0;
    }

    public final int getSelectedIndex() {
        return selected;
    }

    /**
     * The widest text is measured only when 0x4 centring is on, because paint uses it only in that
     * case; otherwise the old value stays.
     */
    private void computeMaxWidth() {
        if (items == null)
            return;
        if ((attributes & 0x4) != 0) {
            maxTextWidth = 0;
            int size = items.size();
            for (int i = 0; i < size; i++) {
                String item = (String) items.elementAt(i);
                int curWidth = GameStrings.font.stringWidth(item);
                if (curWidth > maxTextWidth)
                    maxTextWidth = curWidth;
            }
        }
    }

}
