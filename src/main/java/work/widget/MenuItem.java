/*
 * Represents one selectable menu entry that holds a plain label or parsed rich text, an optional
 * cached icon and an optional sprite effect, and paints them inside its box. Bits of the inherited
 * attributes field choose the background, frame, text alignment and icon placement, while a
 * non-negative count turns the item into a progress bar. Input is passed to the parent through
 * onElementEvent. The effect is replaced by the bind, load, level and reset methods, and paint
 * draws it after the text and icon.
 */
package work.widget;

import app.sprite.SpriteSheet;
import app.util.GameUtil;
import graphics.compat.canvas.Graphics;
import work.common.GameStrings;
import work.common.ImageCache;
import work.common.PageLayout;
import work.game.GameState;
import work.game.ItemRecord;
import work.game.MapUnit;
import work.mainjt.GameSession;
import work.mainjt.GameView;

public final class MenuItem
        extends Element {
    public int count = -1;
    /**
     * Any positive badge adds a timer bar just under the item's bottom edge.
     */
    public int badge = 0;
    private String text;
    private short iconOffset = 0;
    private byte iconAlpha = 0;
    public String target = "";
    private PageLayout richText;
    private ImageCache icon;
    private SpriteSheet effect;
    private boolean animated;

    /**
     * Bit 4 is forced into the alignment so the label is centred, and the width falls back to the
     * label's pixel width when the base constructor left it zero.
     */
    public MenuItem(String label, int color, int alignment) {
        super(0, 0, alignment | 4);
        init();
        this.text = label;
        this.color = color;
        if (this.width == 0) {
            this.width = this.font.stringWidth(label);
        }
        this.group = 2;
    }

    public MenuItem(String label, int width, int height, byte style) {
        super(width, height, 0);
        init();
        this.attributes = this.attributes | 0 | 4;
        this.text = label;
        if (this.width == 0) {
            this.width = this.font.stringWidth(label);
        }
        this.group = 2;
    }

    @Override
    public final void handleKey(int key, int skey, int x, int y) {
        if (this.isTouchable(x, y)) {
            if (this.parent != null) {
                this.parent.onElementEvent(0, this);
            }
        } else if ((skey == GameStrings.keyCodes[6] || skey == GameStrings.keyCodes[1]) && this.parent != null) {
            this.parent.onElementEvent(4, this);
        }
    }

    /**
     * A null sheet is ignored, so this cannot clear the effect; bindIcon with null, or loadEffect
     * with an unhandled category, does that.
     */
    public final void setEffect(SpriteSheet spriteSheet) {
        if (spriteSheet != null) {
            this.effect = spriteSheet;
        }
    }

    @Override
    public final void paint(Graphics g) {
        int scrollY = this.getScrollY();
        int scrollX = this.getScrollX();
        if ((this.attributes & 16) != 0 && this.icon == null && this.effect == null) {
            GameUtil.drawFilledRect(g, this.posX, this.posY, this.width, this.height, GameStrings.frameColorPrimary);
        }
        int py = this.posY - scrollY;
        int px = this.posX - scrollX;
        // A zero height falls back to GameStrings.fontHeight for the visibility test, so an
        // unsized item is still culled.
        if (Element.isOffscreen(py, this.height == 0 ? GameStrings.fontHeight : this.height)) {
            return;
        }
        if (this.count >= 0) {
            if (this.height > 10) {
                if (this.right == -1) {
                    this.right = 13;
                }
                // The inner bar spans count/10 percent of width minus 8, so count 503 and width
                // 108 give 50 * 100 / 100 = 50 pixels; right defaults to 13 when unset.
                GameUtil.drawIconButton(g, px + 4, py + (this.height - 10) / 2, this.count / 10 * (this.width - 8) / 100, this.right, this.isSelected());
                GameUtil.drawIconButton(g, px, py + (this.height - 10) / 2 - 3, this.width, 12, this.isSelected());
            } else {
                // Items 10 pixels high or less draw a plain bar of count/10 out of 100, coloured
                // by the palette entry in count's last digit.
                GameView.drawBar(g, px, py, this.width, this.height, this.count / 10, 100, GameStrings.paletteColors[this.count % 10], GameStrings.paletteColors[1]);
            }
        } else if ((this.attributes & 512) != 0) {
            GameUtil.drawFilledRect(g, px, py, this.width, this.height, this.color);
        }
        // Frame styles exclude each other: bit 64 beats bit 32, and bit 1024 suppresses both the
        // selection outline of bit 2048 and the button of bit 1.
        if ((this.attributes & 64) != 0) {
            GameUtil.drawFrameBox(g, px, py, this.width, this.height, true);
        } else if ((this.attributes & 32) != 0) {
            g.setColor(594215);
            g.fillRect(px, py, this.width, this.height);
        } else if ((this.attributes & 1024) == 0) {
            if ((this.attributes & 2048) != 0) {
                if (this.isSelected()) {
                    GameUtil.drawRectOutline(g, px, py, this.width, this.height);
                }
            } else if ((this.attributes & 1) != 0 && this.icon == null && this.effect == null) {
                GameUtil.drawButton(g, px, py, this.width, this.height, this.isSelected());
            }
        }
        int iconWidth = 0;
        if (this.icon != null) {
            iconWidth = this.icon.getWidth();
        }
        int iconX = px;
        int textX = px;
        // Text starts after the icon width; bit 8 right-aligns and bit 4 centres, so width 100,
        // text width 40 and no icon give textX = px + 30.
        if (this.text != null && !this.text.equals("") || this.richText != null) {
            int textWidth = this.richText != null ? this.richText.getWidth() : this.font.stringWidth(this.text);
            textX += iconWidth;
            if ((this.attributes & 8) != 0) {
                textX += this.width - textWidth;
            } else if ((this.attributes & 4) != 0) {
                textX += this.width - textWidth >> 1;
            }
            // Bit 256 moves the icon after the text: the text shifts left by one and a half icon
            // widths, never past px, and the icon sits 2 pixels past the text's end.
            if ((this.attributes & 256) != 0) {
                if ((textX -= iconWidth * 3 / 2) < px) {
                    textX = px;
                }
                iconX = textX + textWidth + 2;
            }
            if (this.richText != null) {
                // The text is centred vertically at (height - fontHeight + lineHeight) / 2 below
                // the scrolled top.
                this.richText.draw(g, textX, py + (this.height - GameStrings.fontHeight + GameUtil.lineHeight >> 1), this.width, false, 2, py + (this.height - GameStrings.fontHeight + GameUtil.lineHeight >> 1));
            } else {
                GameUtil.drawShadowText(g, this.text, textX, py + (this.height - GameStrings.fontHeight + GameUtil.lineHeight >> 1), this.color, 0);
            }
        }
        if (this.icon != null) {
            this.icon.drawAt(g, iconX, py + this.iconOffset, this.iconAlpha);
        }
        this.drawEffect(g, scrollY);
        if (this.badge > 0) {
            GameUtil.drawTimerBar(g, px, py + this.height, this.width, this.badge);
        }
    }

    /**
     * Anchors the effect at the item's horizontal centre. A non-animated effect sits 10 pixels
     * above the bottom and advances on every call, while an animated one sits on the bottom edge
     * and advances only once its sequence reaches 2.
     */
    public final void drawEffect(Graphics g, int offsetY) {
        if (this.effect != null) {
            int x = this.posX + this.width / 2;
            int y = this.posY + this.height - 10;
            int effectY = this.animated ? this.posY + this.height : y;
            this.effect.drawFrame(x, effectY - offsetY, g);
            if (!this.animated || this.animated && this.effect.sequence >= 2) {
                this.effect.advanceFrame();
            }
        }
    }

    /**
     * Width grows to fit the new text but never shrinks.
     */
    public final void setText(String string) {
        this.text = string;
        if (this.width < this.font.stringWidth(string)) {
            this.width = this.font.stringWidth(string);
        }
    }

    /**
     * A null record is ignored; the icon comes from the record's durability and the level effect
     * from its serial.
     */
    public final void setItemInfo(ItemRecord item) {
        if (item != null) {
            this.bindIcon(ItemRecord.createDefault(item.durability));
            this.setLevel(item.serial);
        }
    }

    /**
     * Draws the icon 35 pixels below the item's top; bindIcon then resizes the item to the icon.
     */
    public final void setIcon(ImageCache imageCache) {
        this.iconOffset = 35;
        this.bindIcon(imageCache);
    }

    public final void setIconFrame(ImageCache imageCache, int frame) {
        imageCache.setFrameIndex(frame);
        this.bindIcon(imageCache);
    }

    /**
     * The rich text is laid out with its own pixel width as the wrap width, and the item widens to
     * fit but never narrows.
     */
    public final void setLabel(String label) {
        this.richText = PageLayout.parse(label, GameStrings.font.stringWidth(label), false, false);
        if (this.width < this.richText.getWidth()) {
            this.width = this.richText.getWidth();
        }
    }

    /**
     * A non-null cache resizes the item to its frame size and height; a null cache or sprite id
     * 5610000 also drops the effect.
     */
    public final void bindIcon(ImageCache imageCache) {
        this.icon = imageCache;
        if (imageCache != null) {
            this.width = imageCache.getFrameSize();
            this.height = imageCache.getHeight();
        }
        if (imageCache == null || imageCache.getSpriteId() == 5610000) {
            this.effect = null;
        }
    }

    /**
     * Acts only with bit 128. Unless left is -1, it is the height of a translucent strip along the
     * bottom, and when the effect stops playing it is cleared and true is returned.
     */
    public final boolean tickEffect(Graphics g) {
        int paintRet = 0;
        if ((this.attributes & 128) != 0) {
            if (this.left != -1) {
                GameUtil.fillTranslucentRect(g, this.posX, this.posY + this.height - this.left, this.width, this.left, this.width, 0);
            }
            if (this.effect != null && !this.effect.isPlaying()) {
                this.effect = null;
                paintRet = 1;
            }
        }
        return paintRet != 0;
    }

    public final boolean isTouchable(int x, int y) {
        return GameView.isInBounds(x, y) && (this.attributes & 1) != 0;
    }

    /**
     * The category is effectId / 100000, so 234567 gives category 2, unit id 23 and variant 3. In
     * mode 1, categories 1 and 2 return the local player's sprite at once. Otherwise the unit
     * sheet is loaded and scaled, and it takes its sequence from stat 0 as category 8 does. Any
     * category other than 1, 2, 3, 4 or 8 leaves the effect null.
     */
    public final SpriteSheet loadEffect(int effectId, int mode) {
        int category = effectId / 100000;
        this.effect = null;
        if (category == 1 || category == 2) {
            int unitId = effectId / 10000;
            int variant = unitId % 10;
            if (mode == 1) {
                if (GameState.localPlayer != null) {
                    this.effect = GameState.localPlayer.sprite;
                }
                return this.effect;
            }
            this.effect = SpriteSheet.loadCached(MapUnit.unitKindBase(unitId), 1);
            SpriteSheet.scaleStats(this.effect, category, variant);
        } else if (category == 4 || category == 3) {
            // Categories 3 and 4 drop the category and the last two digits, so 345678 becomes 456
            // * 10000 = 4560000, and they return before the stat-0 step.
            int spriteId = effectId % 100000 / 100 * 10000;
            if (category == 3) {
                this.effect = SpriteSheet.loadCached(spriteId, 1);
            } else {
                this.effect = SpriteSheet.loadCached(spriteId, 0);
            }
            if (this.effect != null) {
                if (category == 3) {
                    this.effect.setSequence(GameSession.getStatValue(1, 0, this.effect), 0);
                } else if (category == 4) {
                    // The sequence comes from the name at effectId * 1000 + 11, parsed as a
                    // decimal int. A missing name keeps the loaded sequence, and a non-numeric one
                    // throws NumberFormatException.
                    int nameKey = effectId * 1000 + 11;
                    if (this.effect != null) {
                        String string = this.effect.getName(nameKey);
                        if (string != null) {
                            this.effect.setSequence(Integer.parseInt(string), 0);
                        }
                    }
                }
            }
            return this.effect;
        }
        if (category == 8) {
            this.effect = GameSession.loadLayer(effectId, true, null);
        }
        if (this.effect != null) {
            this.effect.setSequence(GameSession.getStatValue(0, 0, this.effect), 0);
        }
        return this.effect;
    }

    public final void setIconAlpha(int alpha) {
        this.iconAlpha = (byte) alpha;
    }

    // count keeps the percentage in its tens and the colour index in its last digit
    public final boolean addCount(int amount) {
        // Adds amount in tens while keeping the colour digit: from 503, adding 60 gives 1103,
        // which clamps to 1003, and adding -50 gives 3, which stays 3. Returns true only when a
        // clamp happened.
        int colorIndex = this.count % 10;
        this.count += amount * 10;
        boolean clamped = true;
        if (this.count / 10 >= 100) {
            this.count = colorIndex + 1000;
        } else if (this.count < 10) {
            this.count = colorIndex;
        } else {
            clamped = false;
        }
        return clamped;
    }

    public final void setLevel(int serial) {
        // The level is the ten-thousands digit of the item id, raised to at least 5, so id 12345
        // gives 1, raised to 5, which selects sequence 0.
        int level = (int) (ItemRecord.getId(serial) % 100000L / 10000L);
        if (level < 5) {
            level = 5;
        }
        this.effect = SpriteSheet.loadCached(2030000, 0);
        this.effect.setSequence(level - 5, 0);
        this.effect.setFlagBit(1, true);
        // With animated set, drawEffect draws this sheet on the bottom edge and advances it only
        // from sequence 2 on.
        this.animated = true;
    }

    @Override
    public final String getText() {
        return this.text;
    }

    public final ImageCache getIcon() {
        return this.icon;
    }

    public final byte getIconAlpha() {
        return this.iconAlpha;
    }

    /**
     * Clears animated, so drawEffect draws this sheet 10 pixels above the bottom and advances it
     * on every call.
     */
    public final void resetEffect() {
        this.effect = SpriteSheet.loadCached(2050000, 0);
        this.effect.setSequence(0, 0);
        this.effect.setFlagBit(1, true);
        this.animated = false;
    }

    public final SpriteSheet getEffect() {
        return this.effect;
    }
}
