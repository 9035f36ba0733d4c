/*
 * Represents a unit-like map entity whose stats live in indexed slots of the inherited items list,
 * read through getProp, getStat and related accessors and written by the health and mana setters.
 * Each update either removes it from the TileMap once it is finished or runs its pending action.
 * Slot 2 holds the owner id, which, together with an optional partner Unit, decides whether the
 * item counts as fixed and which kind code it reports. commandTo and moveToward place it beside
 * another unit, walking or jumping depending on visibility.
 */
package work.game;

import app.util.Value;
import graphics.compat.canvas.Graphics;
import work.common.GameStrings;
import work.common.ImageCache;
import work.mainjt.MainScene;

public final class Item
        extends MapUnit{
    public static short LIMIT;
    public Unit partner;
    static {
        Item.LIMIT = 10000;
    }

    public Item(final int id, final int code) {
        super(0, 0, (byte)0, code);
        this.partner = null;
        this.unitId = id;
        this.mode = 2;
        this.textColor = GameStrings.paletteColors[0];
    }

    public static String getCategoryName(final int code) {
        // A new array is built on each call. code must be 10..99, since code/10-1 selects one of 9
        // entries. For example, 35 picks entry 2, and code below 10 gives index -1.
        return new String[]{"\u7075\u957f\u7c7b", "\u56db\u8db3\u517d", "\u7cbe\u602a\u7c7b", "\u8089\u98df\u517d", "\u98de\u866b\u7c7b", "\u8d70\u79bd\u7c7b", "\u4eba\u578b\u7c7b", "\u56db\u8e44\u7c7b", "\u6f02\u6d6e\u5e7d\u7075"}[code / 10 - 1];
    }

    // uses the item's own type (slot 9) when given, else the fallback id
    public static ImageCache imageFor(final Item item, final int fallbackId) {
        return ItemRecord.createDefault(item != null ? item.getProp(9) : fallbackId);
    }

    @Override
    public final void update() {
        super.update();
        boolean removed = false;
        // Removal needs state 4, no busy work and flag 1, which setFinished sets; an item removed
        // this tick skips its pending action, so no action runs on a unit already off the map.
        if (this.state == 4 && !this.isBusy() && this.hasFlag(1)) {
            TileMap.getInstance().removeUnit(this, true);
            removed = true;
        }
        if (!removed && this.actionType != 0) {
            this.executeAction();
        }
    }

    @Override
    public final boolean isListed() {
        // Listed only when GameState finds a monster for the owner id in slot 2; otherwise the
        // base rule is not consulted.
        return GameState.findMonster(this.getProp(2)) == null ? false : super.isListed();
    }

    @Override
    public final boolean isFixed() {
        // Items owned by the local player count as fixed whether or not a partner is set.
        if (this.getProp(2) == GameState.localPlayer.getId()) {
            return true;
        }
        return (this.partner != null) ? this.partner.isFixed() : super.isFixed();
    }

    public final String getName() {
        return this.getStringStat(10);
    }

    @Override
    public final void render(final Graphics graphics) {
        final int screenX = TileMap.getInstance().toScreenX(this.pixelX);
        // The value tileAt gives for the item's tile is subtracted from y; the health bar then
        // sits spriteHeight above this point and the name a further font height higher.
        final int screenY = TileMap.getInstance().toScreenY(this.pixelY) - TileMap.getInstance().tileAt(this.tileX, this.tileY);
        final int spriteHeight = this.sprite.getMaxOffset();
        final int bodyY = screenY - spriteHeight - GameStrings.fontHeight;
        this.drawPath(graphics, screenX, screenY);
        this.drawHpBar(graphics, screenX - 11, screenY - spriteHeight, 20, 4);
        // When bit 0 of pageOffset is set, the names of items not owned by the local player are
        // suppressed and only the body is drawn.
        if ((MainScene.pageOffset & 0x1) != 0x0 && this.getProp(2) != GameState.localPlayer.getId()) {
            this.renderAll(graphics, screenX, screenY);
            return;
        }
        super.drawName(graphics, screenX, bodyY);
        this.renderAll(graphics, screenX, screenY);
    }

    public final void moveToward(final Unit unit) {
        // Searches for a free slot around the unit's tile, passing 3 when the unit is shifted and
        // 2 otherwise; a found slot is read back from Unit.targetX and targetY, else the item
        // lands on the unit's own tile.
        if (Unit.findOpenSlot(this.mapIndex, unit.tileX, unit.tileY, unit.unitMode, unit.shifted ? 3 : 2)) {
            this.setPosition(Unit.targetX, Unit.targetY);
            return;
        }
        this.setPosition(unit.tileX, unit.tileY);
    }

    @Override
    public final void setFinished(final boolean active) {
        // An activation request is ignored when there is no delay and the item is not blocked, so
        // flag 1 is set only while something still holds the item; deactivation always clears it.
        if (active && this.delayTicks == 0 && !this.isBlocked(false)) {
            return;
        }
        this.setFlag(1, active);
    }

    @Override
    public final void updateMinimapMark() {
    }

    public final int getOwnerId() {
        return this.getProp(2);
    }

    @Override
    public final int getKind() {
        return this.getProp(0);
    }

    @Override
    public final String getTitle() {
        return this.getStringStat(3);
    }

    @Override
    public final int getStage() {
        return this.getProp(1);
    }

    public final short getFlags() {
        return this.getStat(8);
    }

    @Override
    public final int getLevel() {
        return this.getStat(4);
    }

    public final int getRange() {
        return this.getByteStat(18);
    }

    public final byte getSize() {
        return this.getByteStat(5);
    }

    @Override
    public final int getCurrentHealth() {
        return this.getProp(14);
    }

    @Override
    public final int getMaxHealth() {
        return this.getProp(15);
    }

    @Override
    public final int getCurrentMana() {
        return this.getProp(16);
    }

    @Override
    public final int getMaxMana() {
        return this.getProp(17);
    }

    @Override
    public final int getHealthRegen() {
        return this.getStat(11);
    }

    @Override
    public final int getManaRegen() {
        return this.getStat(12);
    }

    @Override
    public final byte getKindCode() {
        return (this.partner != null) ? this.partner.getKindCode() : super.getKindCode();
    }

    @Override
    public final void setCurrentHealth(final int newValue) {
        ((Value)this.items.elementAt(14)).setValue(newValue);
    }

    @Override
    public final void setMaxHealth(final int newValue) {
        ((Value)this.items.elementAt(15)).setValue(newValue);
    }

    @Override
    public final void setMaxMana(final int newValue) {
        ((Value)this.items.elementAt(17)).setValue(newValue);
    }

    @Override
    public final void setCurrentMana(final int newValue) {
        ((Value)this.items.elementAt(16)).setValue(newValue);
    }

    public final void commandTo(final Unit unit) {
        // Does nothing while another action is pending or flag 2 is set.
        if (this.actionType == 0 && !this.hasFlag(2)) {
            final byte unitX = unit.tileX;
            final byte unitY = unit.tileY;
            int tileX;
            int tileY;
            if (Unit.findOpenSlot(this.mapIndex, unitX, unitY, unit.unitMode, unit.shifted ? 3 : 2)) {
                tileX = Unit.targetX;
                tileY = Unit.targetY;
            } else {
                tileX = unitX;
                tileY = unitY;
            }
            // Already on the target tile: the only step is cancelling a move in progress (state
            // 1).
            if (tileX == this.tileX && tileY == this.tileY) {
                if (this.state == 1) {
                    this.cancelMove();
                }
            } else if (TileMap.getInstance().visibleObjects.contains(this) || (TileMap.getInstance().isOnScreen(tileX, tileY, 0, 0) && this.isFixed())) {
                this.moveToward(tileX, tileY, false, -1);
            } else {
                this.setPosition(tileX, tileY);
            }
        }
    }
}
