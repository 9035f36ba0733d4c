/*
 * Drives the local player's unit: it turns key codes, queued orders and route picks into moves,
 * writes stat values into fixed item slots, and draws rising message text above the unit. Every
 * walk goes through tryMove, which checks blocking and compares maps by hundreds before calling
 * Unit.moveTo; requestMove sends a different-map target as packet 1145 instead of walking to it.
 * orderQueue holds Value[] orders; dispatchNextOrder starts a walk to the head order and stores
 * that order in the static queuedOrder. cancelMove later compares the player's map and tile with
 * queuedOrder to decide whether to send the next packet or drop the queue. Shared session state,
 * such as the entity registry, the bit flags and the message lists, is kept in public or private
 * static fields.
 */
package work.game;

import app.sprite.SpriteSheet;
import app.util2.Job;
import app.util2.Segment;
import app.util2.TaskWorker;
import app.util.ByteValue;
import app.util.GameUtil;
import app.util.IntValue;
import app.util.Value;
import graphics.compat.canvas.Graphics;
import java.util.Vector;
import work.common.GameStrings;
import work.mainjt.GameSession;
import work.mainjt.CombatState;
import work.widget.GridWidget;
import work.widget.MenuItem;
import work.widget.ScreenStack;

public final class LocalPlayer extends Unit {
    public static int[] cityLevels;
    public static int bitFlags = 0;
    public static short savedStep = 0;
    public static volatile boolean pendingSend = false;
    public static boolean paused = false;
    public static boolean showHints = true;
    public static volatile boolean refreshPending = false;
    public static boolean autoMove = false;
    public static short lastSelection = -1;
    /**
     * Maps ids to units; registerEntity adds at most one entry per non-zero id.
     */
    public static work.common.Table entityRegistry = new work.common.Table();
    public static MapUnit currentScreen = null;
    public static int pendingCount = 0;
    public static int tickCounter = 0;
    public static int scrollOffset = 0;
    /**
     * Parallel lists: messageTexts[i] pairs with messageTimers[i], an IntValue rise offset in
     * pixels starting at 0; addMessage and render add and remove the two together.
     */
    private static Vector messageTexts = new Vector();
    private static Vector messageTimers = new Vector();
    /**
     * Order most recently dispatched by dispatchNextOrder; cancelMove reads its values 0 to 3 as
     * map target, column, row and a send flag.
     */
    private static app.util.Value[] queuedOrder = null;
    /**
     * Pending Value[] orders; null means no queue, and several paths null it to end the chain.
     */
    public Vector orderQueue;
    public short pendingSlot = 0;
    /**
     * Path length returned by the last moveTo, used by step as the denominator for route progress;
     * 0 turns the progress update off.
     */
    public int routeSteps = 0;
    /**
     * Id of a map object that cancelMove acts on once the order queue has emptied.
     */
    public int pendingCityId = 0;

    public LocalPlayer(int x, int y, int iconCode, int iconIndex, int id, String name) {
        super(x, y, iconCode, iconIndex, id, name);
        work.common.ImageCache.clearCachedKeys();
        this.mode = 1;
        this.textColor = work.common.GameStrings.paletteColors[3];
    }

    /**
     * Ignores id 0 and ids already present, so the first registration wins; a null unit registers
     * GameState.localPlayer instead.
     */
    public static void registerEntity(int id, Unit unit) {
        if (id != 0 && entityRegistry.get(id) == null) {
            if (unit != null) {
                entityRegistry.put(id, unit);
            } else {
                entityRegistry.put(id, GameState.localPlayer);
            }
        }

    }

    /**
     * New messages start with timer 0, which render treats as not yet started. Without
     * allowDuplicate, a text equal to one still listed is dropped after a linear scan.
     */
    public static void addMessage(String text, boolean allowDuplicate) {
        if (!allowDuplicate) {
            for(int i = 0; i < messageTexts.size(); ++i) {
                String existing = (String)messageTexts.elementAt(i);
                if (existing.equals(text)) {
                    return;
                }
            }
        }

        messageTexts.addElement(text);
        messageTimers.addElement(new app.util.IntValue(0));
    }

    /**
     * E.g. bitFlags 0b0101 with setBitFlag(0b0010, true) gives 0b0111; clearing mask 0b0100 then
     * gives 0b0011.
     */
    public static void setBitFlag(int mask, boolean enabled) {
        if (enabled) {
            bitFlags |= mask;
        } else {
            bitFlags &= ~mask;
        }

    }

    /**
     * Returns true when moveTo found a path or canMoveNow holds. The map check compares hundreds:
     * posX 1203 and target 1250 both give 12 and pass, while target 1300 shows tip 369. An ongoing
     * action of type 3 is cancelled before moving, and the route length is kept in routeSteps.
     */
    private boolean tryMove(int target, int column, int row, boolean queued) {
        int mapId = TileMap.getInstance().posX;
        if (this.isBlocked(true)) {
            return false;
        } else if (mapId / 100 != target / 100) {
            ScreenStack.showTip(GameStrings.messages[369]);
            return false;
        } else {
            if (this.actionType == 3) {
                this.cancelAction(3);
            }

            this.routeSteps = super.moveTo((byte)column, (byte)row, (byte)-1, null, queued);
            if (this.routeSteps > 0 || this.canMoveNow()) {
                return true;
            }

            ScreenStack.showTip(GameStrings.messages[76]);
            return false;
        }
    }

    /**
     * When blocked, the path is cleared and queued orders are dropped. After a successful base
     * step, item 1 of widget 3013 gets the route progress: with routeSteps 20 and 5 steps left,
     * (20 - 5) * 100 / 20 * 10 = 750, and a finished path gives 1000.
     */
    @Override
    public final boolean step(int frame) {
        if (this.isBlocked(false)) {
            this.clearPath(false);
            this.orderQueue = null;
            return false;
        } else {
            if (super.step(frame)) {
                GridWidget grid = (GridWidget)work.mainjt.MainScene.getInstance().findElement(3013);
                if (grid != null && grid.isVisible() && this.routeSteps > 0) {
                    MenuItem item = (MenuItem)grid.getItem(1);
                    item.count = (this.routeSteps - this.path.size()) * 100 / this.routeSteps * 10;
                }

                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns -1 when not in a moving state. Otherwise it adds up the ticks until the queue
     * clears: the ticks left in the current sequence, plus each queued entry's sequence length
     * minus its stored offset. Entries are packed as offset * 10000 + tile, so 30042 decodes to
     * tile 42 with offset 3. The new tile is queued only if that total is shorter than its own
     * sequence and the unit is not blocked; the table value is returned either way.
     */
    @Override
    public final int indexOfAction(int tile) {
        if (!this.isMovingState()) {
            return -1;
        } else {
            int ticksLeft = this.getSequenceLen() - this.sprite.getTick() - 1;

            for(int index = this.queue.size() - 1; index >= 0; --index) {
                int entry = ((IntValue)this.queue.elementAt(index)).value;
                ticksLeft += this.sprite.getSequenceLength(this.getStatFor(entry % 10000)) - entry / 10000;
            }

            if (ticksLeft < this.sprite.getSequenceLength(this.getStatFor(tile)) && !this.isBlocked(false)) {
                this.queue.addElement(new IntValue(ticksLeft * 10000 + tile));
            }

            return this.getTableValue(tile);
        }
    }

    /**
     * Runs step with frame -1; when blocked, this clears the path and the order queue.
     */
    @Override
    protected final void resetIfBlocked() {
        this.step(-1);
    }

    @Override
    public final boolean isListed() {
        return true;
    }

    /**
     * Code 0 is ignored. Special codes are refused while blocked, which also shows tip 12, or
     * while flag 4 is set. Any other code passes the unit's speed twice to tryMoveAndFocus.
     */
    public final boolean handleKey(int code) {
        if (code == 0) {
            return false;
        } else if (GameUtil.isSpecialCode(code) && (this.isBlocked(true) || this.hasFlag(4))) {
            return false;
        } else {
            short power = this.getSpeed();
            return this.tryMoveAndFocus(code, true, power, power);
        }
    }

    @Override
    public final short getSpeedLimit() {
        return this.getStat(14);
    }

    @Override
    public final void onReset() {
    }

    /**
     * Closes screens of kind 20, refreshes the slots and clears the option menu. If shifted is
     * set, it is cleared before loading layer 0, so each shift loads the layer once.
     */
    @Override
    protected final void notifyArrival() {
        ScreenStack.closeKind(20);
        work.mainjt.MainScene.getInstance().refreshAllSlots();
        work.mainjt.MainScene.getInstance().showOptionMenu(null, null);
        if (this.shifted) {
            this.shifted = false;
            GameSession.loadLayer(0, false, this);
        }

    }

    @Override
    protected final void clearPathList() {
        super.clearPathList();
        ScreenStack.showTip(GameStrings.messages[117]);
    }

    /**
     * After the base cancel, routeSteps is reset. With no orders left, navigation is hidden, and
     * tip 76 is shown if it was visible.
     */
    @Override
    public final void cancelMove() {
        super.cancelMove();
        this.routeSteps = 0;
        int pending = this.orderQueue != null ? this.orderQueue.size() : 0;
        if (pending == 0) {
            if (work.mainjt.MainScene.getInstance().isNavigationVisible()) {
                ScreenStack.showTip(GameStrings.messages[76]);
            }

            work.mainjt.MainScene.getInstance().updateNavigation(false);
        }

        refreshPending = false;
        if (pending > 0) {
            // The player must be on the dispatched order's map (by hundreds) and on its exact
            // tile. If so and its fourth value is 1, packet 1145 goes out with byte 3 and the id
            // of the next order; any mismatch drops both the queue and queuedOrder.
            if (queuedOrder != null && TileMap.getInstance().posX / 100 == queuedOrder[0].intValue() / 100 && this.tileX == queuedOrder[1].intValue() && this.tileY == queuedOrder[2].intValue()) {
                if (queuedOrder[3].intValue() == 1) {
                    Value[] order = (Value[])this.orderQueue.elementAt(0);
                    work.mainjt.Packet.getInstance();
                    work.mainjt.Packet.send(1145, new ByteValue((byte)3), (IntValue)order[0]);
                    work.mainjt.GameView.setNetworkFlags(true, false);
                }
            } else {
                queuedOrder = null;
                this.orderQueue = null;
            }
        } else if (this.orderQueue != null && this.pendingCityId != 0) {
            Monster monster = GameState.findMapObject(this.pendingCityId);
            if (monster != null) {
                // A kind code above 0 queues action 1 on the object; otherwise the player walks to
                // it. If the object is not found, pendingCityId and the queue stay set.
                if (monster.getKindCode() > 0) {
                    GameState.localPlayer.queueAction(1, (MapUnit)monster, (Value[])null);
                } else {
                    TileMap.autoWalk(monster, null);
                }

                this.pendingCityId = 0;
                this.orderQueue = null;
            }
        }

    }

    @Override
    public final boolean isFixed() {
        return true;
    }

    /**
     * Action type 5 sets joinMode 1 and returns target. In any other case the base method still
     * runs, but its result is kept only when joinMode is 2; otherwise current is returned.
     */
    @Override
    protected final MapUnit takePendingTarget() {
        MapUnit result;
        if (this.actionType == 5) {
            this.joinMode = 1;
            result = this.target;
        } else {
            result = super.takePendingTarget();
            if (this.joinMode != 2) {
                result = this.current;
            }
        }

        return result;
    }

    /**
     * Draws the session list size over a fixed 9, such as "3/9", right-aligned at x, and returns
     * that text; unit is not read.
     */
    @Override
    protected final String buildLabel(Unit unit, Graphics g, int x, int y) {
        StringBuffer text = GameUtil.appendLong((StringBuffer)null, (long)GameState.sessionList.size());
        GameUtil.appendString(text, "/");
        GameUtil.appendLong(text, 9L);
        GameUtil.drawText(g, text.toString(), x - GameStrings.font.stringWidth(text.toString()), y, this.textColor);
        return text.toString();
    }

    @Override
    public final void updateIcon(int index, int code) {
        super.updateIcon(index, code);
        work.mainjt.MainScene.getInstance();
    }

    /**
     * Picks the final destination and passes it to tryMove. If the tile is blocked and the unit
     * cannot move now, a type 99 pathfinding job is queued, moving is set and the method returns.
     * A blocked tile with no job returns without moving.
     */
    public final void commitRoute(int column, int row, boolean queued, Job job) {
        byte mapIndex = this.mapIndex;
        Segment destination = new Segment(column, row);
        if (TileMap.getInstance().isBlocked(mapIndex, column, row)) {
            if (!this.canMoveNow()) {
                TaskWorker.getInstance().addJob((byte)99, this.tileX, this.tileY, column, row, this.getProp(2), this.mode, 4, (byte)0, queued);
                this.setMoving(true);
                return;
            }

            if (job == null) {
                return;
            }

            Vector results = job.results;
            if (results != null) {
                // Pops candidates from the end of job.results until one is open, consuming the
                // list in place; if the list runs out, the last one popped is kept even if
                // blocked.
                while(results.size() > 0 && TileMap.getInstance().isBlocked(mapIndex, destination.column, destination.row)) {
                    destination = (Segment)results.lastElement();
                    results.removeElement(destination);
                }
            }

            this.setMoving(false);
        }

        // For queued moves, the destination snaps to the first route entry whose value 7 is 0 and
        // which lies within 2 tiles on both axes. An entry at (10,7) captures destination (12,5)
        // but not (13,5). If that entry's value 5 is 0, the map object with its id is queued for
        // action 1.
        if (queued && GameState.routeListRef != null && GameState.routeListRef.size() > 0) {
            int count = GameState.routeListRef.size();

            for(int i = 0; i < count; ++i) {
                Value[] route = (Value[])GameState.routeListRef.elementAt(i);
                if (route[7].intValue() == 0) {
                    ByteValue routeColumn = (ByteValue)route[3];
                    ByteValue routeRow = (ByteValue)route[4];
                    if (Math.abs(routeColumn.value - destination.column) < 3 && Math.abs(routeRow.value - destination.row) < 3) {
                        destination.column = routeColumn.value;
                        destination.row = routeRow.value;
                        if (route[5].intValue() == 0) {
                            Monster monster = GameState.findMapObject(route[0].intValue());
                            if (monster != null) {
                                this.queueAction(1, (MapUnit)monster, (Value[])null);
                            }
                        }
                        break;
                    }
                }
            }
        }

        // The current map is passed as target, so the map check in tryMove passes here, and queued
        // is false whatever the caller passed.
        this.tryMove(TileMap.getInstance().posX, destination.column, destination.row, false);
    }

    /**
     * Messages are drawn inside a 320x120 clip, centred on the player and ending 60 pixels above
     * it; each one is raised by its timer.
     */
    @Override
    public final void render(Graphics g) {
        int count = messageTexts.size();
        if (count > 0) {
            int screenX = TileMap.getInstance().toScreenX(this.pixelX);
            int screenY = TileMap.getInstance().toScreenY(this.pixelY);
            GameUtil.saveClip(g);
            g.clipRect(screenX - 160, screenY - 60 - 120, 320, 120);
            int lastOffset = 0;

            for(int i = 0; i < count; ++i) {
                String text = (String)messageTexts.elementAt(i);
                IntValue timer = (IntValue)messageTimers.elementAt(i);
                int colorIndex = 3;

                // A leading digit in the text picks the palette color; any other first character
                // keeps color 3.
                try {
                    colorIndex = Integer.parseInt(text.substring(0, 1));
                } catch (Exception ignored) {
                }

                int offset = timer.value;
                int remaining = GameStrings.fontHeight * 2 + 120 - offset;
                // A message waits until the one before it has risen past twice fontHeight. A
                // message that has not started ends the loop, so the messages after it are not
                // drawn this frame.
                if (lastOffset != 0 && lastOffset <= GameStrings.fontHeight * 2) {
                    if (offset == 0) {
                        break;
                    }
                } else {
                    // More messages rise faster. With 8 listed, visible is 4 and the divisor is 7;
                    // 5 or fewer keep divisor 11; 14 or more give divisor 1. With fontHeight 12
                    // and offset 0, remaining is 144 and the step is 144 / 11 + 0 = 13.
                    int visible = 0;
                    if (count > 14) {
                        visible = 14;
                    } else {
                        visible = count;
                    }

                    if (visible > 5) {
                        visible = visible - 4;
                    } else {
                        visible = 0;
                    }

                    timer.value += remaining / (11 - visible) + remaining % 2;
                }

                lastOffset = timer.value;
                GameUtil.drawShadowText(g, text, screenX - (GameStrings.font.stringWidth(text) >> 1), screenY - lastOffset - 60, GameStrings.paletteColors[colorIndex], 0);
                // A message is removed once it rises past fontHeight + 120; i and count step back,
                // so the message that moves into index i is not skipped.
                if (lastOffset > GameStrings.fontHeight + 120) {
                    messageTexts.removeElement(text);
                    messageTimers.removeElement(timer);
                    --count;
                    --i;
                }
            }

            GameUtil.restoreClip(g);
        }

        super.render(g);
    }

    /**
     * Palette index 0 uses shadow color 0. Any other index maps 1 to fallbackColors[0] and wraps
     * by the array length, so with 4 colors, index 6 picks fallbackColors[1].
     */
    @Override
    protected final void renderText(Graphics g, String text, int x, int y) {
        if (this.paletteIndex == 0) {
            GameUtil.drawShadowText(g, text, x, y, this.textColor, 0);
        } else {
            GameUtil.drawShadowText(g, text, x, y, this.textColor, GameStrings.fallbackColors[(this.paletteIndex - 1) % GameStrings.fallbackColors.length]);
        }

    }

    @Override
    public final boolean drawHpBar(Graphics g, int x, int y, int width, int height) {
        return false;
    }

    @Override
    public final boolean useSkill(MapUnit target, int skillId, int skillState, int statusCode, Value[] row) {
        // A missing row is looked up by skillId in the skill rows. If there is no match, the send is
        // refused.
        if (row == null) {
            row = GameState.findRowByType(skillId, GameState.skillRows);
            if (row == null) {
                return false;
            }
        }

        return super.useSkill(target, skillId, skillState, statusCode, row);
    }

    /**
     * Shows tip 12 on top of the base check, only when notify is set.
     */
    @Override
    public final boolean isBlocked(boolean notify) {
        if (super.isBlocked(notify)) {
            if (notify) {
                ScreenStack.showTip(GameStrings.messages[12]);
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public final SpriteSheet getPendingSprite() {
        return this.actionType == 5 ? CombatState.castSprite : super.getPendingSprite();
    }

    public final byte getCargo() {
        return this.getByteStat(48);
    }

    /**
     * An empty queue is set to null. Otherwise the head order is tried as a queued move. If no
     * path resulted and the unit cannot move, tip 77 ends the whole queue and hides navigation. On
     * success, the head becomes queuedOrder and is removed, so cancelMove can compare the player's
     * tile with it.
     */
    public final void dispatchNextOrder() {
        if (this.orderQueue != null) {
            if (this.orderQueue.size() == 0) {
                this.orderQueue = null;
            } else {
                Value[] order = (Value[])this.orderQueue.elementAt(0);
                this.tryMove(order[0].intValue(), order[1].intValue(), order[2].intValue(), true);
                if (this.path == null && !this.canMoveNow()) {
                    ScreenStack.showTip(GameStrings.messages[77]);
                    this.orderQueue = null;
                    work.mainjt.MainScene.getInstance().updateNavigation(false);
                } else {
                    queuedOrder = order;
                    this.orderQueue.removeElementAt(0);
                    work.mainjt.MainScene.getInstance().updateNavigation(true);
                }
            }

        }
    }

    @Override
    public final void updateMinimapMark() {
        this.setMinimapMark(this.getProp(2), -2, this.tileX, this.tileY);
    }

    /**
     * Item slots are fixed: 10 current value (HP), 11 maximum value, 12 current mana, 13 maximum
     * mana, 14 luck, 33 score. All but score refresh the slot display.
     */
    @Override
    public final void setCurrentHealth(int value) {
        ((Value)this.items.elementAt(10)).setValue(value);
        work.mainjt.MainScene.getInstance().refreshAllSlots();
    }

    // Targets on another map (by hundreds) are sent as a request instead of being walked to.
    public final boolean requestMove(int target, int column, int row, int closeKind) {
        // Returns true when blocked, before any screens are closed.
        if (this.isBlocked(true)) {
            return true;
        } else {
            boolean handled;
            if (target / 100 != TileMap.getInstance().posX / 100) {
                work.mainjt.GameView.setNetworkFlags(true, false);
                work.mainjt.Packet.getInstance();
                // Uses the same packet id as cancelMove, here with first byte 0 and the full
                // target.
                work.mainjt.Packet.send(1145, new ByteValue((byte)0), new IntValue(target), new ByteValue((byte)column), new ByteValue((byte)row));
                handled = true;
            } else {
                if (this.tryMove(target, column, row, true)) {
                    work.mainjt.MainScene.getInstance().updateNavigation(true);
                    CombatState.cancelCastOnKey(this, GameStrings.keyCodes[2]);
                }

                handled = false;
            }

            // closeKind 0 calls closeExcept(0), a positive value closes that kind only, and a
            // negative one closes nothing. The result is true only for the different-map send.
            if (closeKind == 0) {
                ScreenStack.closeExcept(0);
            } else if (closeKind > 0) {
                ScreenStack.closeKind(closeKind);
            }

            return handled;
        }
    }

    /**
     * Acts only for action type 3 with the target off screen. The player is placed on the open
     * slot within action range that findOpenSlot leaves in Unit.targetX and targetY, or on the
     * target's own tile if none is found. Then input is handled and true is returned.
     */
    @Override
    protected final boolean canSendTo(MapUnit target) {
        if (this.actionType == 3 && !TileMap.getInstance().isOnScreen(target.tileX, target.tileY, 0, 0)) {
            if (Unit.findOpenSlot(this.mapIndex, target.tileX, target.tileY, target.unitMode, this.getActionRange())) {
                this.setPosition(Unit.targetX, Unit.targetY);
            } else {
                this.setPosition(target.tileX, target.tileY);
            }

            GameSession.handleInput(this);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Acts only when the base clear succeeded: it resets routeSteps and queuedOrder and hides
     * navigation. Orders are dropped only when clearOrders is set, with tip 77 if navigation was
     * visible.
     */
    @Override
    public final boolean clearPath(boolean clearOrders) {
        if (super.clearPath(clearOrders)) {
            this.routeSteps = 0;
            queuedOrder = null;
            if (clearOrders) {
                if (work.mainjt.MainScene.getInstance().isNavigationVisible()) {
                    ScreenStack.showTip(GameStrings.messages[77]);
                }

                this.orderQueue = null;
            }

            work.mainjt.MainScene.getInstance().updateNavigation(false);
            refreshPending = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks run in order, each called with false: blocked, flag 4, cooldown, cost, then weapon
     * type against pendingSlot. The first failure returns false.
     */
    public final boolean canDeploy(Value[] row) {
        if (this.isBlocked(false)) {
            return false;
        } else if (this.hasFlag(4)) {
            return false;
        } else if (!CombatState.checkCooldown(row, false)) {
            return false;
        } else if (!CombatState.checkCost(this, row, false)) {
            return false;
        } else {
            return !CombatState.checkWeaponType(this.pendingSlot, row, false) ? false : true;
        }
    }

    @Override
    public final void setMaxHealth(int value) {
        ((Value)this.items.elementAt(11)).setValue(value);
        work.mainjt.MainScene.getInstance().refreshAllSlots();
    }

    /**
     * Finishing with true also clears effects and passes the unit to CombatState.finishUnit; false
     * only calls the base method.
     */
    @Override
    public final void setFinished(boolean active) {
        super.setFinished(active);
        if (active) {
            this.clearEffects();
            CombatState.finishUnit(this);
        }

    }

    /**
     * Adds target checks to canDeploy. Unless the row's action type is 5 or there is no current
     * target, the target must match the row's target type and be within the row's effective range
     * of GameState.localPlayer.
     */
    public final boolean canHold(Value[] row) {
        if (!this.canDeploy(row)) {
            return false;
        } else {
            if (CombatState.getActionType(row) != 5 && this.current != null) {
                if (!CombatState.checkTargetType(row, this.current, false)) {
                    return false;
                }

                if (!TileMap.isNear(this.current, GameState.localPlayer, CombatState.effectiveRange(row))) {
                    return false;
                }
            }

            return true;
        }
    }

    @Override
    public final void setCurrentMana(int value) {
        ((Value)this.items.elementAt(12)).setValue(value);
        work.mainjt.MainScene.getInstance().refreshAllSlots();
    }

    @Override
    public final void setMaxMana(int value) {
        ((Value)this.items.elementAt(13)).setValue(value);
        work.mainjt.MainScene.getInstance().refreshAllSlots();
    }

    /**
     * Each position change also scrolls the map to the player.
     */
    @Override
    public final void setPosition(int x, int y) {
        super.setPosition(x, y);
        TileMap.getInstance().scrollTo(this);
    }

    @Override
    protected final boolean isPlayerSide() {
        return true;
    }

    /**
     * Only negative codes act, by setting flag value; non-negative codes do nothing.
     */
    @Override
    public final void showNumber(int code, int value) {
        if (code < 0) {
            this.setFlag(value, true);
        }

    }

    @Override
    protected final boolean canDrawLabel() {
        return false;
    }

    /**
     * Reports whether the target tile differs from the current tile, and with apply resets the
     * target to the current tile. When the two already match, it returns false and changes
     * nothing.
     */
    public final boolean changeTarget(boolean apply) {
        if (this.targetX == this.tileX && this.targetY == this.tileY) {
            return false;
        } else {
            if (apply) {
                this.targetX = this.tileX;
                this.targetY = this.tileY;
            }

            return true;
        }
    }

    @Override
    public final int getKind() {
        return this.getProp(2);
    }

    /**
     * Action type 6 always refuses. With checkNavigation set and navigation visible, it allows.
     * Otherwise it allows when there is no path or the action type is 3, and in any other case it
     * returns refreshPending.
     */
    public final boolean canAct(boolean checkNavigation) {
        if (this.actionType == 6) {
            return false;
        } else if (checkNavigation) {
            if (work.mainjt.MainScene.getInstance().isNavigationVisible()) {
                return true;
            }
        }

        return this.path == null || this.actionType == 3 ? true : refreshPending;
    }

    @Override
    public final String getTitle() {
        return this.getStringStat(4);
    }

    @Override
    protected final void onFlagsChanged(int value) {
        ((Value)this.items.elementAt(33)).setValue(value);
    }

    @Override
    public final String getDescription() {
        return this.getStringStat(38);
    }

    @Override
    public final int getLevel() {
        return this.getByteStat(5);
    }

    /**
     * Stat 6 divided by 10, so 47 gives category 4.
     */
    @Override
    public final byte getCategory() {
        return (byte)(this.getByteStat(6) / 10);
    }

    @Override
    public final String getName() {
        return this.getStringStat(42);
    }

    @Override
    public final byte getCost() {
        return this.getByteStat(22);
    }

    @Override
    public final int getStage() {
        return this.getProp(3);
    }

    @Override
    public final int getCurrentHealth() {
        return this.getProp(10);
    }

    @Override
    public final void setStatValue(int value) {
        ((Value)this.items.elementAt(14)).setValue(value);
        work.mainjt.MainScene.getInstance().refreshAllSlots();
    }

    @Override
    public final int getMaxHealth() {
        return this.getProp(11);
    }

    @Override
    public final int getCurrentMana() {
        return this.getProp(12);
    }

    @Override
    public final int getMaxMana() {
        return this.getProp(13);
    }

    @Override
    public final int getHealthRegen() {
        return this.getStat(45);
    }

    @Override
    public final int getManaRegen() {
        return this.getStat(46);
    }

    // The most energy (getSpeedLimit, stat 14, is the energy held), as CombatState.checkCost reads it.
    @Override
    public final int getHealth() {
        return this.getProp(44);
    }

    @Override
    public final byte getKindCode() {
        return 1;
    }

    @Override
    public final void onLoad() {
        this.setTextColor(GameStrings.paletteColors[3]);
    }

    @Override
    public final int getAttackRange() {
        return this.getByteStat(39);
    }

    @Override
    public final int getFlagBits() {
        return this.getProp(33);
    }
}
