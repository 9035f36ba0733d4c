/*
 * Scrollable list widget that holds parsed PageLayout text items in a Vector, draws them stacked
 * inside a clipped box, and tracks one selected item plus an index inside it. Items are added at
 * the head by insertItem or at the tail by appendItem, addItem and addItemsFromList. Each add runs
 * trimItems, which drops the oldest head items beyond maxItems and refreshes the cached
 * contentHeight. Keys either move the selection between items (moveSelection) or step inside the
 * selected item (findIndex). Each new selection goes through dispatchEvent, which hit-tests the
 * items, scrolls, and reports event 6 to the parent. Selection indices share PageLayout's static
 * baseIndex and selectedIndex state, so parsing and selection must stay in step.
 */
package work.widget;

import app.util.GameUtil;
import graphics.compat.canvas.Graphics;
import work.common.GameStrings;
import work.common.PageLayout;
import work.mainjt.GameView;

import java.util.Vector;

/**
 * Items are kept in display order, so index 0 is the top and is the one removed by every trim.
 */
public final class ScrollList extends Element {
    /**
     * The currently selected item, or null when nothing is selected; it is always one of the items
     * or null.
     */
    private PageLayout selected;
    /**
     * Vertical offset added to item positions when painting and subtracted from touch y when hit
     * testing.
     */
    public int scrollOffset = 0;
    /**
     * Counts up by one per paint until it reaches 2, and is passed to each item's draw call.
     */
    public byte animPhase = 2;
    /**
     * Auto-scroll offset used only while flag 256 is set: it drops by one each paint and is reset
     * to the box height once the last item has scrolled above the top.
     */
    public int pendingOffset = 0;
    /**
     * Step counter passed to findIndex when stepping inside the selected item; it is reset to 0
     * whenever the selection changes.
     */
    private int stepCount = 0;
    private Vector items = new Vector();
    private int maxItems = 1000;
    /**
     * Index in PageLayout's numbering, not a position in items; getNeighbour compares it with
     * baseIndex.
     */
    private int selectionState;
    /**
     * Sum of getContentHeight over all items, refreshed by recomputeHeight after every removal or
     * trim.
     */
    private int contentHeight;

    public ScrollList(int width, int height, int attributes) {
        super(width, height, attributes);
        this.init();
        // Group is set after init, so init cannot overwrite it.
        this.group = 11;
    }

    /**
     * Acts only when no element is given, nothing is selected, or the given element is the current
     * selection. With nothing selected, 1 picks the first item, -1 the last, and any other delta
     * does nothing. An empty list has nothing to pick, so nothing is selected.
     */
    private void moveSelection(int delta, PageLayout inputElement) {
        if (inputElement == null || this.selected == null || inputElement.equals(this.selected)) {
            if (this.selected == null) {
                if (this.items.isEmpty()) {
                    return;
                }

                if (delta == 1) {
                    this.selected = (PageLayout)this.items.firstElement();
                } else {
                    if (delta != -1) {
                        return;
                    }

                    this.selected = (PageLayout)this.items.lastElement();
                }
            } else {
                // Out of range on either side, the selection stays unless inputElement is the
                // selected item. Trimming passes it that way, so a removed last item clears the
                // selection instead of leaving a dangling reference.
                int newIndex = this.items.indexOf(this.selected) + delta;
                if (newIndex < 0 || newIndex >= this.items.size()) {
                    if (newIndex < 0) {
                        this.selectionState = PageLayout.baseIndex;
                    } else {
                        this.selectionState = PageLayout.selectItem(999);
                    }

                    if (inputElement != null && inputElement.equals(this.selected)) {
                        this.stepCount = 0;
                        this.selected = null;
                    }

                    return;
                }

                this.selected = (PageLayout)this.items.elementAt(newIndex);
            }

            // Every successful move restarts in-item stepping at the new item's first index and
            // scrolls it into view through dispatchEvent.
            this.stepCount = 0;
            this.selectionState = this.selected.findIndex(1, 0);
            PageLayout.selectItem(this.selectionState);
            this.dispatchEvent(-1, -1);
        }

    }

    private void recomputeHeight() {
        this.contentHeight = 0;

        for(int i = 0; i < this.items.size(); ++i) {
            PageLayout item = (PageLayout)this.items.elementAt(i);
            this.contentHeight += item.getContentHeight();
        }

    }

    private void trimItems() {
        // While trimming, a selected head item hands its selection to the next item before it is
        // removed. For example, with maxItems 3 and 5 items, two are dropped.
        if (this.items.size() > this.maxItems) {
            while(this.items.size() - this.maxItems > 0) {
                if (this.selected != null && this.selected.equals((PageLayout)this.items.elementAt(0))) {
                    this.moveSelection(1, this.selected);
                }

                this.items.removeElementAt(0);
            }
        }

        this.recomputeHeight();
    }

    @Override
    public final int getNeighbour(int keyCode) {
        // Key codes 2 to 5 map to the left, top, right and bottom neighbours, and -1 means stay in
        // this list. The right exit is allowed only when selectionState is at or below baseIndex.
        // The bottom exit is allowed only when selectItem's result minus one does not exceed
        // selectionState.
        if (keyCode == GameStrings.keyCodes[2] && this.left != -1) {
            return this.left;
        } else if (keyCode == GameStrings.keyCodes[3] && this.top != -1) {
            return this.top;
        } else if (keyCode == GameStrings.keyCodes[4] && this.right != -1 && this.selectionState <= PageLayout.baseIndex) {
            return this.right;
        } else {
            return keyCode == GameStrings.keyCodes[5] && this.bottom != -1 && PageLayout.selectItem(this.selectionState) - 1 <= this.selectionState ? this.bottom : -1;
        }
    }

    public final PageLayout insertItem(String text) {
        int availableWidth = this.width;
        // Attribute 32 reserves 8 pixels for the left inset that paint applies in the same case.
        if ((this.attributes & 32) != 0) {
            availableWidth -= 8;
        }

        PageLayout item = null;
        if (availableWidth > 0) {
            // Captured before parse, because parsing a prepended item changes baseIndex.
            int previousFirst = PageLayout.baseIndex;
            item = PageLayout.parse(text, availableWidth, true, true);
            this.items.insertElementAt(item, 0);
            if (!this.isSelected()) {
                // keep the selection on the same entry after the prepended item shifted the indices
                int shift = previousFirst - PageLayout.baseIndex;
                PageLayout.selectedIndex -= shift;
                this.selectionState -= shift;
            } else {
                // When this list is selected, the shifted indices are resolved again by hit
                // testing instead of adjusting them by hand. For example, previousFirst 10 and a
                // new baseIndex 7 give a shift of 3.
                this.dispatchEvent(-1, -1);
            }

            // Trimming removes from the head, the same end insertItem writes to.
            this.trimItems();
        }

        return item;
    }

    public final PageLayout appendItem(String text, boolean wrap) {
        int availableWidth = this.width;
        if ((this.attributes & 32) != 0) {
            availableWidth -= 8;
        }

        PageLayout item = null;
        if (availableWidth > 0) {
            // The false flag marks a tail append, unlike insertItem's head insert.
            item = PageLayout.parse(text, availableWidth, wrap, false);
            this.items.addElement(item);
            this.trimItems();
        }

        return item;
    }

    @Override
    public final void handleKey(int key, int rawKey, int x, int y) {
        // A key of 0 falls back to the raw code, which is also the only value checked against
        // keyCodes[6].
        if (key == 0) {
            key = rawKey;
        }

        // A position inside the view is handled as a touch and takes priority over any key.
        if (GameView.isInBounds(x, y)) {
            this.dispatchEvent(x, y);
        } else if (key == GameStrings.keyCodes[4]) {
            this.moveSelection(-1, null);
        } else if (key == GameStrings.keyCodes[5]) {
            this.moveSelection(1, null);
        } else if (key == GameStrings.keyCodes[3]) {
            if (this.selected != null) {
                // -999: nothing further to select, -888: wrapped, restart from the first step
                int index = this.selected.findIndex(-1, this.stepCount++);
                if (index != -999) {
                    if (index == -888) {
                        this.stepCount = 0;
                        this.selectionState = this.selected.findIndex(-1, this.stepCount++);
                    } else {
                        this.selectionState = index;
                    }

                    PageLayout.selectItem(this.selectionState);
                    this.dispatchEvent(-1, -1);
                }
            }
        } else if (rawKey == GameStrings.keyCodes[6] && this.parent != null) {
            this.parent.onElementEvent(7, this);
        }

    }

    @Override
    public final void paint(Graphics g) {
        super.paint(g);
        if (this.animPhase < 2) {
            ++this.animPhase;
        }

        // Painting uses the saved scroll for this id, while dispatchEvent uses getScrollY.
        int scrollY = this.getSavedScroll(this.id);
        short x = this.posX;
        int boxY = this.posY - scrollY;
        if (!Element.isOffscreen(boxY, this.height)) {
            int boxHeight = this.height;
            boolean isSelected = this.isSelected();
            // Attribute 32 draws a filled background and insets the content by 8 on the left and 3
            // at the top and bottom, so the height shrinks by 6. Attribute 128 draws a frame
            // instead.
            if ((this.attributes & 32) != 0) {
                GameUtil.drawFilledRect(g, x, boxY, this.width, boxHeight, GameStrings.frameColorSecondary);
                x += 8;
                boxY += 3;
                boxHeight -= 6;
            } else if ((this.attributes & 128) != 0) {
                GameUtil.drawFrameBox(g, x, boxY - 1, this.width, boxHeight + 1, true);
                g.setColor(65280);
                g.drawRect(x, boxY - 1, this.width, boxHeight + 1);
            }

            g.setClip(x, boxY, this.width, boxHeight);
            x += 2;
            // Items start one line below the box top, shifted by scrollOffset and the auto-scroll
            // pendingOffset.
            int itemY = boxY + GameUtil.lineHeight + this.scrollOffset;
            if (this.hasFlag(256)) {
                --this.pendingOffset;
            }

            itemY += this.pendingOffset;

            for(int i = 0; i < this.items.size(); ++i) {
                // Each draw returns the y where the next item starts. Drawing stops once that y
                // passes the box bottom or the screen bottom.
                itemY = ((PageLayout)this.items.elementAt(i)).draw(g, x, itemY, this.width, isSelected, this.animPhase, boxY);
                if (itemY - boxY > boxHeight || itemY > GameView.screenHeight) {
                    break;
                }

                // The check runs only when the loop reached the last item. In that case
                // pendingOffset jumps to the box height, which restarts the content from below the
                // box.
                if (i == this.items.size() - 1 && itemY < this.posY && this.hasFlag(256)) {
                    this.pendingOffset = this.height;
                }
            }

            GameUtil.resetClip(g);
        }
    }

    public final PageLayout addItem(String text) {
        return this.appendItem(text, false);
    }

    @Override
    public final void init() {
        super.init();
        this.selectionState = 0;
    }

    public final void setItems(String list) {
        this.addItemsFromList(list);
        // The height grows to fit every item now held, including any added before this call.
        this.height = this.contentHeight;
    }

    @Override
    public final void onFocus() {
        if (this.selected == null) {
            this.moveSelection(1, null);
        }

    }

    public final void addItemsFromList(String list) {
        if (list != null && list.length() > 0) {
            // Entries are separated by underscores; a null or empty list adds nothing.
            String[] parts = GameUtil.splitString(list, "_");

            for(int i = 0; i < parts.length; ++i) {
                this.appendItem(parts[i], false);
            }
        }

    }

    @Override
    public final int getCenterX() {
        // Returns the horizontal middle of the list, moved 90 pixels to the left.
        return this.posX + (this.width >> 1) - 90;
    }

    public final boolean dispatchEvent(int x, int y) {
        int scrollY = this.getScrollY();
        // The walk starts at the same first-line y that paint uses, but without scrollOffset. A
        // touch y is moved into that frame instead.
        int itemY = this.posY - scrollY + GameUtil.lineHeight;
        if (y != GameView.defaultY) {
            y -= this.scrollOffset;
        }

        // The hit y before any test is kept, so the parent can be scrolled by the distance the hit
        // moved.
        int startHitY = PageLayout.getHitY();

        for(int i = 0; i < this.items.size(); ++i) {
            // hitTest returns the next item's y, or -999 or -888 when the point lands inside the
            // item.
            itemY = ((PageLayout)this.items.elementAt(i)).hitTest(this.posX + 1, itemY, x, y);
            // -999 / -888 mark a hit inside the item
            if (itemY == -999 || itemY == -888) {
                this.selectionState = PageLayout.getSelected();
                // Only calls made with the default coordinates scroll. Without attribute 16 the
                // parent is scrolled, so the parent must then be a GameScene.
                if (x == GameView.defaultX && y == GameView.defaultY) {
                    int hitY = PageLayout.getHitY();
                    if ((this.attributes & 16) == 0) {
                        ((GameScene)this.parent).scrollVertical(hitY - startHitY);
                    } else {
                        // With attribute 16 the list scrolls itself, and the offset can only grow
                        // unless the hit returned -888. For example, posY 40 and hitY 10 give 30,
                        // which replaces an offset of 20.
                        hitY = this.posY - hitY;
                        if (itemY == -888 || hitY > this.scrollOffset) {
                            this.scrollOffset = hitY;
                        }
                    }

                    if (this.parent != null) {
                        this.parent.onElementEvent(6, this);
                    }
                } else if (this.parent != null) {
                    this.parent.onElementEvent(6, this);
                }

                return true;
            }
        }

        return false;
    }

    @Override
    public final int getCenterY() {
        return this.posY + this.scrollOffset;
    }

    public final void setMaxItems(int maxItems) {
        this.maxItems = maxItems;
        this.trimItems();
    }

    /**
     * Drops head items until their page counts fit maxHeight. If that leaves room, the last
     * removed item goes back with keepLastLines given the spare count. For example, pages 4 and 8 with
     * a limit of 10 drop the 4-page item and reinsert it with keepLastLines(2). An exact fit does not
     * reinsert it.
     */
    public final void trimToHeight(int maxHeight) {
        PageLayout partialItem = null;

        while(true) {
            int totalHeight = 0;

            for(int i = 0; i < this.items.size(); ++i) {
                PageLayout element = (PageLayout)this.items.elementAt(i);
                totalHeight += element.getLineCount();
            }

            if (totalHeight <= maxHeight) {
                // After dropping, the last removed item is trimmed to the spare line count and put
                // back on top. The selection has already moved off that item, so it returns
                // unselected.
                if (maxHeight > totalHeight && partialItem != null) {
                    partialItem.keepLastLines(maxHeight - totalHeight);
                    this.items.insertElementAt(partialItem, 0);
                }

                this.recomputeHeight();
                return;
            }

            // Each pass drops one head item and sums the line counts again from scratch.
            partialItem = (PageLayout)this.items.elementAt(0);
            if (this.selected != null && this.selected.equals(partialItem)) {
                this.moveSelection(1, this.selected);
            }

            this.items.removeElementAt(0);
        }
    }

    public final void clearItems() {
        // Clears the list and resets selection, stepping, height and scroll offset. animPhase and
        // pendingOffset are kept.
        this.selected = null;
        this.stepCount = 0;
        this.items.removeAllElements();
        this.selectionState = 0;
        this.contentHeight = 0;
        this.scrollOffset = 0;
    }

    public final void resetSelection() {
        // The selection is cleared first so that moveSelection picks the first item, or leaves
        // nothing selected on an empty list.
        this.selected = null;
        this.moveSelection(1, null);
    }

    public final int getMaxItemSize() {
        if (this.items.size() > 0) {
            // Returns the widest line width over all items. For example, widths 40, 72 and 55 give
            // 72; an empty list gives 0.
            int maxWidth = ((PageLayout)this.items.elementAt(0)).getLineWidth();

            for(int i = 1; i < this.items.size(); ++i) {
                int lineWidth = ((PageLayout)this.items.elementAt(i)).getLineWidth();
                maxWidth = maxWidth >= lineWidth ? maxWidth : lineWidth;
            }

            return maxWidth;
        } else {
            return 0;
        }
    }

    public final int getContentHeight() {
        return this.contentHeight;
    }

    public final int getMaxItems() {
        return this.maxItems;
    }

    public final void removeFirstItem() {
        if (this.items.size() > 0) {
            // The selection is moved to the next item before the head is removed, as in trimItems.
            if (this.selected != null && this.selected.equals((PageLayout)this.items.elementAt(0))) {
                this.moveSelection(1, this.selected);
            }

            this.items.removeElementAt(0);
            this.recomputeHeight();
        }

    }
}
