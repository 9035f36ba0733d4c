/*
 * Drives one map unit whose data lives in indexed slots: getProp and getStat indices hold its id,
 * kind, health, mana, flags and home tile, and the accessor overrides expose them. update runs
 * each tick. It hands out carried gains and removes a finished unit, then continues a path, runs a
 * pending action or now and then picks a random point near the home tile. render draws a single
 * image for mode 16, or else the full unit with HP bar, name or timed caption, speech bubble and
 * an attack-type icon. The caption tag and its rebuild time are static, so all instances share
 * them.
 */
package work.game;

import app.util.ByteValue;
import app.util.GameUtil;
import app.util.IntValue;
import app.util.Value;
import graphics.compat.canvas.Graphics;
import work.common.GameStrings;
import work.common.ImageCache;
import work.mainjt.AppState;
import work.mainjt.Packet;
import work.mainjt.MainScene;
import work.mainjt.GameView;
import work.mainjt.CombatState;
import work.widget.ScrollList;

public final class Monster extends MapUnit {

    public static int lastTarget = -1;
    /**
     * Static like nameTag, so the rebuild limit applies to all units together. A unit reaching the
     * caption branch within that window paints the tag most recently built by any unit.
     */
    private static long lastNameTime = 0L;
    public static ScrollList nameTag = null;

    public byte attackType;

    public Value[] carried;
    private int blinkPhase = 0;
    /**
     * Drawn for units whose kind is 900000..999999. When deadline is non-zero it is a millisecond
     * timestamp, and its remaining seconds are spliced into the text.
     */
    public String caption = null;
    public long deadline = 0L;


    public ScrollList bubble;
    /**
     * System time when the bubble appeared; render drops it after bubble.bottom milliseconds.
     */
    public long bubbleStart;

    /**
     * False for 0, 203 and 300, true for every other id.
     */
    public static boolean isNotFixedId(int id) {
        return id != 300 && id != 0 && id != 203;
    }


    public Monster(int code) {
        super(0, 0, (byte) 0, code);
        this.mode = 8;
        // code from 500000 to 599999 switches to mode 16. The trim lookups use code % 100000 / 10, so
        // 512345 gives 1234.
        if (code / 100000 == 5) {
            this.mode = 16;
            this.layer = ImageCache.getTrimX(code % 100000 / 10);
            this.size = ImageCache.getTrimY(code % 100000 / 10);
        }
        this.speed = 2;

    }

    /**
     * Maps attackType to a panel tile: 1 gives 4, 2 gives 3, 3 and 5 give 1, 4 and 6 give 0, 7
     * gives 2 and 8 gives 5; any other type draws nothing.
     */
    private void drawState(Graphics g, int x, int y) {
        int icon = -1;
        switch (this.attackType) {
            case 1:
                icon = 4;
                break;
            case 2:
                icon = 3;
                break;
            case 3:
            case 5:
                icon = 1;
                break;
            case 4:
            case 6:
                icon = 0;
                break;
            case 7:
                icon = 2;
                break;
            case 8:
                icon = 5;
                break;
        }
        if (icon != -1) {
            GameUtil.drawPanelTile(icon, x, y, g);
        }
    }

    @Override
    public final void update() {
        super.update();
        boolean removed = false;
        // State 4 with nothing busy ends the unit. Gains are shown once and cleared so later ticks
        // do not repeat them. A unit with flag 1 is removed from GameState and TileMap, which also
        // skips movement for this tick.
        if (this.state == 4 && !this.isBusy()) {

            if (this.carried != null) {
                CombatState.showGains(this.carried);
                this.carried = null;
            }
            if (this.hasFlag(1)) {
                GameState.removeMapObject(this.getProp(0));  // 在map里删除地图物件
                TileMap.getInstance().removeUnit(this, true);
                removed = true;
            }
        }
        // Nothing moves while the unit's own tile is blocked. A pending action comes before
        // wandering, and flag 2 turns wandering off.
        if (!removed && !TileMap.getInstance().isBlocked(this.mapIndex, this.tileX, this.tileY)) {
            if (this.actionType != 0) {
                this.executeAction();
            } else if (!this.hasFlag(2)) {
                int radius;
                // An active path keeps stepping. A new wander target is considered only when
                // nextRandom(30) returns 0, and then only for state 200 or 201 with a non-zero
                // radius in prop 3.
                if (this.path != null && this.path.size() != 0
                        || GameUtil.nextRandom(30) != 0) {
                    this.step(-1);
                } else {
                    if (this.getStat(10) == 200 || this.getStat(10) == 201) {
                        // Home tile from stats 1 and 2; the byte casts keep tile coordinates
                        // intact only within -128..127.
                        byte dstX = (byte) this.getStat(1);
                        byte dstY = (byte) this.getStat(2);
                        if ((radius = this.getProp(3)) != 0) {
                            // Candidates are offset from the current tile, but the loop measures
                            // their distance from the home tile.
                            int x = this.tileX + (GameUtil.nextRandom(radius * 2) - radius);
                            int y = this.tileY + (GameUtil.nextRandom(radius * 2) - radius);
                            int tries = 0;

                            // 最多试 10 个随机点，都不行就回到原位
                            boolean can = true;
                            // Drawing continues while the point lies more than radius from the stat 1/2
                            // tile or isBlocked reports true. Only a point that fails both tests
                            // is routed to.
                            while (Math.abs(dstY - y) > radius || Math.abs(dstX - x) > radius || (can = TileMap.getInstance().isBlocked(this.mapIndex, x, y))) {
                                x = this.tileX + (GameUtil.nextRandom(radius * 2) - radius);
                                y = this.tileY + (GameUtil.nextRandom(radius * 2) - radius);
                                ++tries;
                                if (tries >= 10) {
                                    can = true;
                                    break;
                                }
                            }
                            // can ends false only when the loop exits with isBlocked false for an
                            // in-radius point. Reaching ten tries sets it true, which sends the
                            // unit home.
                            if (!can) {
                                this.moveTo((byte) x, (byte) y, (byte) -1, null, false);
                            } else {
                                this.moveTo(dstX, dstY, (byte) -1, null, false);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public final boolean isListed() {
        return GameState.mapObjects.contains(this);
    }

    @Override
    public final void updateStance() {
        // When prop 15 matches LocalPlayer.lastSelection, stance 1 is forced and onLoad's text
        // colour is reapplied instead of the default stance logic.
        if (this.getProp(15) != LocalPlayer.lastSelection) {
            super.updateStance();
        } else {
            this.setStance(1);
            this.onLoad();
        }

    }

    @Override
    protected final void notifyArrival() { // 到达后执行
        super.notifyArrival();
        // Switches to screen 3 only when the arrival target is this same unit and its kind code is
        // 0.
        if (this.current != null && this.current.getId() == this.getProp(0) && this.getKindCode() == 0) {
            AppState.getInstance().setScreen(3);
        }
    }

    public final void sendMove() {
        Packet.getInstance();
        // Sends opcode 1147 with a byte 1 and this unit's id from prop 0.
        Packet.send(1147, new ByteValue((byte) 1), new IntValue(this.getProp(0)));
        GameView.setNetworkFlags(true, false);
    }

    @Override
    public final boolean drawHpBar(Graphics g, int x, int y, int width, int height) {
        // Bit 0x800000 of prop 13 hides the bar outright; otherwise the bar is drawn only for
        // units with flag 2.
        return (this.getProp(13) & 8388608) != 0 ? false : (this.hasFlag(2) ? super.drawHpBar(g, x, y, width, height) : false);
    }

    @Override
    public final void render(Graphics g) {

        int screenX = TileMap.getInstance().toScreenX(this.pixelX);
        int screenY = TileMap.getInstance().toScreenY(this.pixelY) - TileMap.getInstance().tileAt(this.tileX, this.tileY);

        // Gap above the unit for the HP bar and name; the sprite's maximum offset is used when it
        // is larger than 45.
        int offset = 45;


        if (this.sprite != null) {
            offset = this.sprite.getMaxOffset();
            if (offset < 45) {
                offset = 45;
            }
        }


        // Mode 16 draws one image chosen from prop 9 and nothing else: 512345 gives image 1234
        // with frame 5.
        if (this.mode == 16) {
            int kind = this.getProp(9);
            ImageCache.drawSprite(g, kind % 100000 / 10, screenX, screenY, kind % 10);
        } else {
            this.drawPath(g, screenX, screenY);
            this.drawHpBar(g, screenX - 11, screenY - offset, 20, 4);
            int labelHeight = 0;
            // && binds tighter than ||, so showFps gates only the flag 8 case; battle lock or
            // being the current unit shows the name on its own.
            if (TileMap.battleLocked || this.getCurrentId() == this.getProp(0) || this.hasFlag(8) && MainScene.showFps) {

                if (this.getProp(9) / 100000 == 9 && this.caption != null) {
                    long now = System.currentTimeMillis();
                    String caption = null;
                    // 名字标签最多每 60 秒重建一次
                    if (nameTag != null && now - lastNameTime <= 60000L) {
                    } else {
                        lastNameTime = now;

                        caption = this.caption;
                        // 第二个全角冒号后插入剩余时间
                        if (this.deadline != 0L) {
                            // With fewer than two colons, secondColon is -1 and the time is placed in front
                            // of the whole caption. The result of formatTime must have at least 5
                            // characters, or substring throws.
                            int firstColon = this.caption.indexOf("：");
                            int secondColon = this.caption.indexOf("：", firstColon + 1);
                            // Example: caption A：B：C with a deadline becomes A：B： followed by the
                            // first five characters of the formatted remaining time, then C.
                            caption = this.caption.substring(0, secondColon + 1)
                                    + GameUtil.formatTime((this.deadline - now) / 1000L).substring(0, 5)
                                    + this.caption.substring(secondColon + 1, this.caption.length());
                        }

                        nameTag = new ScrollList(150, 80, 128);
                        nameTag.addItemsFromList(caption);
                        nameTag.setSize(0, nameTag.getContentHeight() + 4);
                    }

                    if ((nameTag != null)) {
                        // offset cancels out, so the tag's top is screenY - 45 - contentHeight
                        // whatever the sprite size.
                        nameTag.setPosition(screenX - (nameTag.width >> 1), screenY - offset - 45 - nameTag.getContentHeight() + offset);
                        nameTag.paint(g);
                    }

                } else {
                    // When drawLabel returns something other than screenX, fontHeight pixels
                    // are reserved above the unit.
                    if (super.drawName(g, screenX, screenY - offset - GameStrings.fontHeight) != screenX) {
                        labelHeight = GameStrings.fontHeight;
                    }
                }

            }

            if (this.blinkPhase > 0) {
                this.blinkPhase = 0;
            } else {
                this.blinkPhase = 1;
            }

            this.drawOverlay(g, screenX, screenY);
            this.renderAll(g, screenX, screenY);

            // Lifts the anchor above the sprite and any name line so the bubble and state icon
            // stack over them.
            screenY = screenY - labelHeight - offset;

            int bubbleX;
            if (this.bubble != null) {
                // bubble.bottom serves as the display time in milliseconds; once it runs out the
                // bubble is dropped so later frames skip this block.
                if (System.currentTimeMillis() - this.bubbleStart < (long) this.bubble.bottom) {
                    bubbleX = screenX - (this.bubble.width >> 1);
                    // A left edge at or below 0 moves to 1, and a right edge past screenWidth is
                    // pulled back onto the screen.
                    if (bubbleX <= 0) {
                        bubbleX = 1;
                    } else if (this.bubble.width + bubbleX > GameView.screenWidth) {
                        bubbleX = GameView.screenWidth - this.bubble.width;
                    }

                    this.bubble.setPosition(bubbleX, screenY - this.bubble.height);
                    GameUtil.fillTranslucentRect(g, bubbleX, this.bubble.posY, this.bubble.width, this.bubble.height, GameView.screenWidth, 0);
                    this.bubble.paint(g);
                } else {
                    this.bubble = null;
                }
            }

            // Bit 131072 of prop 13 adds panel tile 6 and moves the state icon 12 pixels left;
            // otherwise the icon is drawn only when a sprite is loaded.
            if ((this.getProp(13) & 131072) != 0) {
                bubbleX = screenY - 10;
                GameUtil.drawPanelTile(6, screenX, bubbleX, g);
                this.drawState(g, screenX - 12, bubbleX);
            } else if (this.sprite != null) {
                this.drawState(g, screenX, screenY - 10);
            }
        }

    }

    @Override
    public final int getId() {
        return this.getProp(0);
    }

    @Override
    public final int getKind() {
        return this.getProp(9);
    }

    @Override
    public final int getItemId() {
        return this.getProp(15);
    }

    @Override
    public final int getLevel() {
        return this.getStat(14);
    }

    @Override
    public final int getCurrentHealth() {
        return this.getProp(5);
    }

    /**
     * Writes slot 5, the index getCurrentHealth reads. The other setters pair the same way with
     * slots 6, 7, 8 and 13.
     */
    @Override
    public final void setCurrentHealth(int newValue) {
        ((Value) this.items.elementAt(5)).setValue(newValue);
    }

    @Override
    public final int getMaxHealth() {
        return this.getProp(6);
    }

    @Override
    public final void setMaxHealth(int newValue) {
        ((Value) this.items.elementAt(6)).setValue(newValue);
    }

    @Override
    public final int getCurrentMana() {
        return this.getProp(7);
    }

    @Override
    public final void setCurrentMana(int newValue) {
        ((Value) this.items.elementAt(7)).setValue(newValue);
    }

    @Override
    public final int getMaxMana() {
        return this.getProp(8);
    }

    @Override
    public final void setMaxMana(int newValue) {
        ((Value) this.items.elementAt(8)).setValue(newValue);
    }

    @Override
    public final int getFlagBits() {
        return this.getProp(13);
    }

    @Override
    protected final void onFlagsChanged(int newFlags) {
        ((Value) this.items.elementAt(13)).setValue(newFlags);
    }

    @Override
    public final String getName() {
        return this.getStringStat(11);
    }

    public final int getState() {
        return this.getStat(10);
    }

    @Override
    public final void drawOverlay(Graphics g, int x, int y) {
        super.drawOverlay(g, x, y);
        // In state 0 the unit stays listed until its effect list is empty, then is removed from
        // the map objects.
        if (this.getStat(10) == 0 && this.effectList.entries.size() == 0) {
            GameState.removeMapObject(this.getProp(0));
        }

    }

    @Override
    public final boolean isActive() {
        // Inactive only when flag 128 is set and the kind code is 0.
        return !this.hasFlag(128) || this.getKindCode() != 0;
    }

    @Override
    public final void updateMinimapMark() {
        if (this.mode != 16 && this.isActive()) {
            // Attack types 2, 3, 4 and 7 keep their own mark. Other types use -6 in states 200 and
            // 201 and the attack type otherwise.
            byte wanderType = this.attackType;
            switch (this.attackType) {
                case 2:
                case 3:
                case 4:
                case 7:
                    break;
                default:
                    switch (this.getStat(10)) {
                        case 200:
                        case 201:
                            wanderType = -6;
                        default:

                    }
            }
            int id = this.getProp(0);
            this.setMinimapMark(id, wanderType, this.tileX, this.tileY);
        }

    }

    @Override
    public final void setFinished(boolean force) {

        // force false clears flag 1. force true sets it only when a delay is pending or the unit
        // is blocked; otherwise nothing changes. update checks this flag to remove the unit at
        // state 4.
        if (!force || this.delayTicks != 0 || this.isBlocked(false)) {
            this.setFlag(1, force);
        }
    }

    public final void reset() {
        this.getProp(9);
        // Returns the unit to its home tile from stats 1 and 2 and restarts it in state 0.
        this.setPosition(this.getStat(1), this.getStat(2));
        this.changeState(0, -1);
    }

    public final void loadCaption() {
        // Key is kind * 1000 + 11, so kind 1234 gives 1234011. The text found for that key becomes
        // the speed, and Integer.parseInt throws if it is not a decimal integer.
        byte suffix = 11;
        int key = this.getProp(9) * 1000 + suffix;
        if (this.sprite != null) {
            String value = this.sprite.getName(key);
            if (value != null) {
                this.setSpeed(Integer.parseInt(value));
            }
        }
    }

    @Override
    public final void onLoad() {
        // Units registered in LocalPlayer.entityRegistry take palette colour 2. Otherwise kind
        // code 0 gives colour 2, 1 gives colour 0, and other codes keep the current colour.
        if (LocalPlayer.entityRegistry.get(this.getProp(0)) != null) {



            this.setTextColor(GameStrings.paletteColors[2]);
        } else {
            switch (this.getKindCode()) {
                case 0:
                    this.setTextColor(GameStrings.paletteColors[2]);
                    break;
                case 1:
                    this.setTextColor(GameStrings.paletteColors[0]);
                default:
            }
        }
    }
}
