/*
 * A lazily created shared tile map loads an inflated map blob into per-cell tile ids and three bit
 * planes, converts between pixels and cells, and keeps visibleObjects, a sorted draw list of units
 * and tile features. update copies pendingObjects into visibleObjects when GameView.updateAlways
 * is set, drops a selection that went out of reach, then re-sorts or removes the units held in the
 * GameState lists. drawLayer, called from the MapView base while drawing, paints tile strips and
 * collects taller tiles as features into pendingObjects. Static byte buffers are built chunk by
 * chunk by appendBlock, which shares the dataOffset cursor, and are later consumed by load or
 * loadLayer. hitTest and autoWalk turn a touch into a selection or a queued player action.
 */
package work.game;

import app.sprite.SpriteSheet;
import app.util.ByteValue;
import app.util.GameUtil;
import app.util.Value;
import app.util2.Inflater;
import app.util2.Segment;
import graphics.compat.canvas.Graphics;
import java.util.Vector;
import work.common.GameStrings;
import work.common.ImageCache;
import work.mainjt.AppState;
import work.mainjt.Protocol;
import work.mainjt.MainScene;
import work.mainjt.GameSession;
import work.mainjt.GameView;
import work.mainjt.CombatState;
import work.widget.ScreenStack;

public final class TileMap extends MapView {
	public String title;
	/**
	 * Compressed map bytes collected by appendBlock index 4; load inflates them and sets the field
	 * to null only after parsing succeeds.
	 */
	private static byte[] rawMapBytes;
	/**
	 * tiles holds one byte per cell at cols*row+col, read as an unsigned sprite id, with -1
	 * marking an empty cell; the other arrays are buffers filled by appendBlock (indexes 0, 3, 5)
	 * or by loadLayer index 1.
	 */
	public static byte[] tiles, layerZero, layerThree, layerFive, unpackedLayer;
	private int[][] offsets;
	public byte cols, rows;
	/**
	 * The cell under the last point passed to centerOn.
	 */
	public byte cellX, cellY;
	/**
	 * Pixel size of one cell, 16 by default until load reads it from the map header.
	 */
	public static byte tileWidth, tileHeight;
	/**
	 * One bit per cell: byte cell/8 masked with Effects.bitMasks[cell%8]. isBlocked reads this
	 * plane and flagBits; layerBits picks the sprite variant in drawTileLayer.
	 */
	public byte[] blockedBits;
	public byte[] flagBits;
	public byte[] layerBits;
	/**
	 * Set by setInfo; posX is sent as the first value of the warp request in checkWarp.
	 */
	public int posX, posY;
	/**
	 * Write cursor shared by every appendBlock target; it restarts at 0 whenever a target buffer
	 * starts empty.
	 */
	public static int dataOffset;
	/**
	 * Route id of the route point matched by checkWarp, 0 when none matched.
	 */
	private static byte pendingWarp;
	/**
	 * visibleObjects is the depth-sorted list paintMap draws; pendingObjects collects tile
	 * features found while drawing and is copied into visibleObjects when GameView.updateAlways is
	 * set.
	 */
	public Vector visibleObjects, pendingObjects;
	private static TileMap instance;
	private static MapOverlay marker;
	/**
	 * When true, mode 2 and 64 units are never actionable and canReach skips its distance limit.
	 */
	public static boolean battleLocked;
	public static boolean hideHud;

	public TileMap() {
		// The view is 200 px shorter than the screen; paintMap clips drawn objects to the same
		// height.
		super(GameView.screenWidth, GameView.screenHeight - 200);
		title = "";
		offsets = (new int[][] { { -2, -2 }, { 1, 1 }, { -1, -1 }, new int[2], new int[2], new int[2], new int[2],
				new int[2], new int[2], new int[2], new int[2], new int[2], new int[2], new int[2], new int[2],
				new int[2] });
		visibleObjects = new Vector(5);
		pendingObjects = new Vector(5);
		Unit.initIcons();
		marker = new MapOverlay();
	}

	/**
	 * Built on first call; after release the next call builds a new map with empty lists, while
	 * the static arrays keep their contents.
	 */
	public static TileMap getInstance() {
		if (instance == null)
			instance = new TileMap();
		return instance;
	}

	/**
	 * marginX and marginY widen the test by that many pixels. Horizontally it uses the screen
	 * width, vertically viewHeight. Example: tile width 16, column 10, targetX 100 spans 60 to 76.
	 */
	public final boolean isOnScreen(int column, int row, int marginX, int marginY) {
		int screenX = tileWidth * column - targetX;
		int screenY = tileHeight * row - targetY;
		int right = screenX + tileWidth;
		int bottom = screenY + tileHeight;
		
		// Strict comparisons mean a tile that only touches an edge is not visible: with margin 0,
		// right equal to 0 fails.
		boolean visible = ((right > -marginX) && (screenX < (GameView.screenWidth + marginX)));
		if (visible) {
			visible = ((bottom > -marginY) && (screenY < (viewHeight + marginY)));
		}
		return visible;
	}

	/**
	 * Map pixel to view pixel, removing the scroll offset.
	 */
	public final int toScreenX(int x) {
		return x - targetX;
	}

	public final int toScreenY(int y) {
		return y - targetY;
	}

	public final void setInfo(int i, int j, String s) {
		// Note the order: i is stored as posY and j as posX.
		posY = i;
		posX = j;
		title = s;
	}

	public final void update() {
		// pruneObjects(true) sets this flag; the draw list is rebuilt from tile features only, and
		// the refresh steps below put the units back.
		if (GameView.updateAlways) {
			GameView.updateAlways = false;
			visibleObjects.removeAllElements();
			for (int i = 0, k = pendingObjects.size(); i < k; i++)
				visibleObjects.addElement(pendingObjects.elementAt(i));
		}
		LocalPlayer player = GameState.localPlayer;
		if (player == null) {
			return;
		}
		MapUnit selected = MapUnit.getSelected();
		// A selection off screen is dropped. With LocalPlayer bit 0x10 clear it is also dropped
		// when it is the player itself, or when the player can act and it is more than 2 cells
		// away; with the bit set it stays only for mode 1, a kind code of 0 or less, or a distance
		// of 6 cells or less.
		if (selected != null) {
			if (!canReach(selected, 0, 0)) {
				unselect(selected);
			} else if ((LocalPlayer.bitFlags & 0x10) == 0) {
				if (selected.getId() == player.getId()) {
					unselect(selected);
				} else if (player.canAct(true) && !isNear(selected, player, 2)) {
					unselect(selected);
				}
			} else {
				boolean keep = selected.mode == 1 || selected.getKindCode() <= 0 || isNear(selected, player, 6);
				if (!keep) {
					unselect(selected);
				}
			}
		}
		// removeUnit with hide false puts the player back into the sorted list according to its
		// mode.
		if (!visibleObjects.contains(player)) {
			removeUnit(player, false);
		}
		refreshObjects(GameState.mapObjects);
		refreshObjects(GameState.monsterList);
		refreshObjects(GameState.tradeList);
		if (LocalPlayer.currentScreen != null) {
			removeUnit(LocalPlayer.currentScreen, false);
		}
	}

	/**
	 * Walks backwards. A reachable unit in mode 1024 or ready is re-added when missing, has its
	 * partner refreshed when present, or else is offered to isActionable for auto-selection; any
	 * other unit is removed with hide true, which also drops its selection.
	 */
	private void refreshObjects(Vector vector) {
		for (int i = vector.size() - 1; i >= 0; i--) {
			MapUnit unit = (MapUnit) vector.elementAt(i);
			if (canReach(unit, 0, 0) && (unit.mode == 1024 || unit.isReady())) {
				if (!visibleObjects.contains(unit)) {
					removeUnit(unit, false);
				} else if (unit instanceof Unit && ((Unit) unit).partner != null) {
					removeUnit(((Unit) unit).partner, false);
				} else {
					isActionable(unit, true);
				}
			} else {
				removeUnit(unit, true);
			}
		}
	}

	/**
	 * Reachable on screen and ready.
	 */
	private boolean canAct(MapUnit unit) {
		return canReach(unit, 0, 0) && unit.isReady();
	}

	/**
	 * Clears only when the given unit has the selected unit's id, and tells CombatState before
	 * clearing so the player's target can be checked against the old id.
	 */
	private static void unselect(MapUnit unit) {
		MapUnit selected = MapUnit.getSelected();
		if (selected != null && unit != null && selected.getId() == unit.getId()) {
			CombatState.checkUnitTarget(GameState.localPlayer, selected.getId());
			MapUnit.setSelected(null);
		}
	}

	/**
	 * Nothing happens when flag is false; otherwise the view centers, moves with false where
	 * scrollTo passes true, requests a redraw and sets MapUnit.paused.
	 */
	public final void focusOn(int x, int y, boolean flag) {
		if (flag) {
			centerOn(x, y);
			moveTo(targetX, targetY, false);
			GameView.updateRequested = true;
			MapUnit.paused = true;
		}
	}

	/**
	 * Centers on the top-left pixel of the unit's cell.
	 */
	public final void scrollTo(MapUnit unit) {
		centerOn(tileWidth * unit.tileX, tileHeight * unit.tileY);
		super.moveTo(targetX, targetY, true);
		GameView.updateRequested = true;
	}

	/**
	 * Null or off-screen objects fail. Outside battleLocked and with MapUnit.initialRate below 3,
	 * units in modes 2, 8 and 64 must also be within initialRate*5 cells of the local player, e.g.
	 * rate 2 allows 10 cells and rate 0 only the same cell.
	 */
	public final boolean canReach(MapObject obj, int marginX, int marginY) {
		if (obj == null || !isOnScreen(obj.tileX, obj.tileY, marginX, marginY)) {
			return false;
		}
		if (!battleLocked && obj instanceof MapUnit && MapUnit.initialRate < 3) {
			switch (((MapUnit) obj).mode) {
			case 2:
			case 8:
			case 64:
				if (!isNear((MapUnit) obj, GameState.localPlayer, MapUnit.initialRate * 5)) {
					return false;
				}
				break;

			default:
				break;
			}
		}
		return true;
	}

	/**
	 * Mode 8 units whose state fails Monster.isNotFixedId are skipped, as are units not in the
	 * draw list.
	 */
	private boolean tryHit(int x, int y, MapUnit unit) {
		if (unit.mode == 8 && !Monster.isNotFixedId(((Monster) unit).getState())) {
			return false;
		}
		if (!visibleObjects.contains(unit)) {
			return false;
		}
		int elevation = getInstance().tileAt(unit.tileX, unit.tileY);
		// The rectangle is 32 px wide around pixelX and runs from 55 px above to 15 px below
		// pixelY, raised by the cell's elevation: pixelY 100 with elevation 8 gives 37 to 107.
		boolean inside = GameUtil.isInRect(x, y, unit.pixelX - 16, unit.pixelX + 16, unit.pixelY - 55 - elevation,
				unit.pixelY + 15 - elevation);
		if (!inside) {
			return false;
		}
		// The unit whose id is MapUnit.getCurrentId() triggers handleRescue instead of being
		// selected again.
		if (MapUnit.getCurrentId() != unit.getId())
			MapUnit.setSelected(unit);
		else
			MainScene.getInstance().handleRescue();
		return true;
	}

	/**
	 * Coordinates are truncated to bytes; removeFeature with false moves the one shared marker to
	 * its sorted place instead of adding a second copy.
	 */
	public final void showMarker(int x, int y) {
		marker.tileX = (byte) x;
		marker.tileY = (byte) y;
		MapOverlay.sprite.start(0x7d0);
		removeFeature(marker, false);
	}

	/**
	 * Decides what a tap on targetUnit with the given actions makes the local player do: after the
	 * early exits and the CombatState checks, action 1 is queued on the target, and
	 * GameSession.handleInput runs at once when the target is within actionType cells.
	 */
	public static void autoWalk(MapUnit targetUnit, Value[] actions) {
		MapUnit target = targetUnit;
		Value[] walkActions = actions;
		LocalPlayer player;
		while (true) {
			player = GameState.localPlayer;
			if (player.isBlocked(true) || player.actionType == 6 && !CombatState.autoUsing) {
				return;
			}
			if (player.hasFlag(4)) {
				ScreenStack.showTip(GameStrings.messages[71]);
				return;
			}
			// The loop continues only with exactly one action and a target of the player's owner,
			// switching to the selected unit while it has no charges and is not the target yet.
			if (actions == null || CombatState.getActionType(actions) != 1
					|| target != null && target.getId() != player.getId()) {
				break;
			}
			if (!AppState.getInstance().checkFlag(3)) {
				AppState.getInstance().checkFlag(4);
			}
			MapUnit selected = MapUnit.getSelected();
			if (selected == null || selected.getKindCode() != 0 || selected == target) {
				break;
			}
			target = selected;
		}
		// A target without charges and no actions falls back to GameState.basicAttack.
		if (target != null && target.getKindCode() == 0 && actions == null) {
			walkActions = GameState.basicAttack;
		}
		if (walkActions != null) {
			// the same action is already running or queued for this target
			boolean alreadyQueued = player.actionType == 5 && walkActions[1].intValue() == player.actionArgs[1].intValue()
					&& sameGroup(player.target, target)
					|| player.getQueuedAction() != null
							&& walkActions[1].intValue() == player.getQueuedAction()[1].intValue()
							&& sameGroup(player.getTarget(), target);
			// The checks run in order and stop at the first failure; a true result from
			// tryAutoTarget also ends the call without queuing.
			if (alreadyQueued
					|| !CombatState.checkCooldown(walkActions, true)
					|| !CombatState.checkSlotState(walkActions, true)
					|| !CombatState.checkCost(player, walkActions, true)
					|| !CombatState.checkWeaponType(player.pendingSlot, walkActions, true)
					|| !CombatState.checkTargetType(walkActions, target, true)
					|| !CombatState.checkRequiredBuff(player, target, walkActions)
					|| CombatState.tryAutoTarget(player, walkActions)) {
				return;
			}
		}
		if (target == null) {
			return;
		}
		int actionType = 0;
		// Without an action, a target with kind code above 0 is handled by mode: 2 and 64 go
		// straight to handleInput, 8 uses range 2 and cancels a cast when farther than 2 cells,
		// and any other mode does nothing.
		if (target.getKindCode() > 0 && walkActions == null) {
			switch (target.mode) {
			case 2:
			case 64:
				GameSession.getInstance();
				GameSession.handleInput(target);
				return;

			case 8:
				if (!isNear(target, player, 2)) {
					CombatState.cancelCastOnKey(player, GameStrings.keyCodes[2]);
				}
				actionType = 2;
				break;

			default:
				return;
			}
		}
		if (actionType == 0) {
			actionType = CombatState.getActionType(walkActions);
		}
		// The action is queued even when out of range; only the immediate handleInput depends on
		// distance.
		player.queueAction(1, target, walkActions);
		if (isNear(target, player, actionType)) {
			GameSession.getInstance();
			GameSession.handleInput(target);
		}
	}

	/**
	 * True when a is null, or when both are non-null with equal ids; a non-null a with a null b
	 * gives false.
	 */
	private static boolean sameGroup(MapUnit a, MapUnit b) {
		return (a == null || b != null && a.getId() == b.getId());
	}

	/**
	 * Lists are checked from the end. A miss everywhere cancels the local player's pending action 1.
	 */
	public final boolean hitTest(int x, int y) {
		// Order of priority: mapObjects, tradeList, each monster then its partner, and finally the
		// player and its partner; the first hit wins, so earlier lists take overlapping taps.
		for (int k = GameState.mapObjects.size() - 1; k >= 0; k--) {
			MapUnit unit = (MapUnit) GameState.mapObjects.elementAt(k);
			if (tryHit(x, y, unit))
				return true;
		}
		for (int k = GameState.tradeList.size() - 1; k >= 0; k--) {
			if (tryHit(x, y, (MapUnit) GameState.tradeList.elementAt(k)))
				return true;
		}
		for (int l = GameState.monsterList.size() - 1; l >= 0; l--) {
			Unit other = (Unit) GameState.monsterList.elementAt(l);
			if (tryHit(x, y, other)) {
				return true;
			}
			if (other.getPartner() != null && tryHit(x, y, other.getPartner())) {
				return true;
			}
		}
		Unit player = GameState.localPlayer;
		if (tryHit(x, y, player)) {
			return true;
		}
		if (player.getPartner() != null && tryHit(x, y, player.getPartner())) {
			return true;
		} else {
			GameState.localPlayer.cancelAction(1);
			return false;
		}
	}

	/**
	 * Units that are not ready fail. Under battleLocked modes 2 and 64 fail; otherwise mode 2
	 * succeeds at once. Mode 8 with stat 10 failing isNotFixedId succeeds without selection, and
	 * modes outside 2, 8 and 64 always succeed.
	 */
	private static boolean isActionable(MapUnit unit, boolean visible) {
		if (!unit.isReady())
			return false;
		switch (unit.mode) {
		case 64: // '@'
			if (battleLocked)
				return false;
			if (!visible && !unit.isReady())
				return false;
			break;

		case 2: // '\002'
			return battleLocked ? false : visible || unit.isReady();

		case 8: // '\b'
			if (!Monster.isNotFixedId(unit.getStat(10)))
				return true;
			break;

		default:
			return true;
		}
		// Auto-selection needs LocalPlayer bit 0x10 clear, no MapUnit.current, a player able to
		// act, and the unit within 2 cells.
		if ((LocalPlayer.bitFlags & 0x10) == 0 && MapUnit.current == null) {
			LocalPlayer player = GameState.localPlayer;
			if (player.canAct(true) && isNear(unit, player, 2))
				MapUnit.setSelected(unit);
		}
		return true;
	}

	/**
	 * Adds the scroll offset, then divides: tile width 16, targetX 100 and x 20 give column 7.
	 */
	public final Segment screenToTile(int x, int y) {
		return pixelToCell(targetX + x, targetY + y);
	}

	/**
	 * Integer division truncates toward zero, so pixel -5 falls in column 0.
	 */
	private static Segment pixelToCell(int x, int y) {
		int column = x / tileWidth;
		int row = y / tileHeight;
		return new Segment(column, row);
	}

	public static Segment cellToPixel(int column, int row) {
		int x = tileWidth * column;
		int y = tileHeight * row;
		return new Segment(x, y);
	}

	/**
	 * Chebyshev distance, so a diagonal step counts as one: (0,0) to (3,2) is distance 3.
	 */
	public static boolean withinRange(int column1, int row1, int column2, int row2, int range) {
		return Math.max(Math.abs(column1 - column2), Math.abs(row1 - row2)) <= range;
	}

	/**
	 * Same distance test on the units' cells.
	 */
	public static boolean isNear(MapUnit a, MapUnit b, int range) {
		return Math.max(Math.abs(a.tileX - b.tileX), Math.abs(a.tileY - b.tileY)) <= range;
	}

	/**
	 * Cells outside the grid (including row 0 and column 0), and every cell before a map loads,
	 * count as blocked. An in-grid cell is blocked for a kind below 2 when its blocked bit is set,
	 * and for kind 1 only when its flag bit is set too.
	 */
	public final boolean isBlocked(int kind, int x, int y) {
		if (y >= this.rows || x >= this.cols || x <= 0 || y <= 0)
			return true;
		if (this.blockedBits == null)
			return true;
		// Example: cols 20, x 3, y 2 gives cell 43, tested in byte 5 with bitMasks[3].
		int cell = this.cols * y + x;
		// Kinds 2 and above are never blocked inside the grid.
		if (kind >= 2)
			return false;
		if ((this.blockedBits[cell / 8] & Effects.bitMasks[cell % 8]) == 0)
			return false;
		if (kind == 1 && (this.flagBits[cell / 8] & Effects.bitMasks[cell % 8]) == 0)
			return false;
		return true;
	}

	/**
	 * Centers the point but keeps the view inside the map: screen width 240, map width 400 and x
	 * 380 give 260, clamped to 160. A map narrower than the screen ends at 0 through the last
	 * clamp.
	 */
	public void centerOn(int x, int y) {
		targetX = x > GameView.screenWidth >> 1 ? x - (GameView.screenWidth >> 1) : 0;
		targetX = targetX < mapWidth - GameView.screenWidth ? targetX : mapWidth - GameView.screenWidth;
		targetX = targetX > 0 ? targetX : 0;
		int height = viewHeight;
		targetY = y > height >> 1 ? y - (height >> 1) : 0;
		targetY = targetY < mapHeight - height ? targetY : mapHeight - height;
		targetY = targetY > 0 ? targetY : 0;
		cellX = (byte) (x / tileWidth);
		cellY = (byte) (y / tileHeight);
	}

	/**
	 * Returns the elevation bits of the cell's tile flags, or 0 for an empty cell, an index past
	 * the array, or any exception such as tiles still null.
	 */
	public final int tileAt(int column, int row) {
		try {
			int index = cols * row + column;
			if (index < tiles.length) {
				if (tiles[index] != -1) {
					int tileId = GameUtil.toUnsigned(tiles[index]);
					return ImageCache.getFlags(tileId) & Effects.heightMask;
				}
			}
		} catch (Exception ex) {
		}
		return 0;
	}

	/**
	 * Inflated layout: a 5-byte header (byte 1 columns, 2 rows, 3 tile width, 4 tile height; byte
	 * 0 is not read), then cols*rows tile ids, then three planes of (cells+7)/8 bytes in the order
	 * blocked, layer, flag. 20 by 15 cells gives 300 tile bytes and 38 bytes per plane. Any
	 * exception opens an error page and leaves rawMapBytes in place.
	 */
	public final void load() {
		try {
			byte packed[] = rawMapBytes;
			int pos = 0;
			byte data[] = new Inflater(packed).inflateEntry();
			byte header[] = new byte[5];
			for (int k = 0; k < header.length; k++) {
				header[k] = data[pos];
				pos++;
			}

			byte colsVal = header[1];
			byte rowsVal = header[2];
			byte tileW = header[3];
			byte tileH = header[4];
			// Old arrays and both lists are cleared before parsing, so a failure before the
			// blocked plane is read leaves isBlocked reporting every cell blocked.
			tiles = null;
			blockedBits = null;
			layerBits = null;
			pendingObjects.removeAllElements();
			visibleObjects.removeAllElements();
			cols = colsVal;
			rows = rowsVal;
			tileWidth = tileW;
			tileHeight = tileH;
			mapWidth = cols * tileWidth;
			mapHeight = rows * tileHeight;
			AppState.getInstance().resetLayers();
			byte c = header[1];
			byte r = header[2];
			ImageCache.images = null;
			ImageCache.loadData();
			tiles = new byte[c * r];
			int cell = 0;
			// The loops only set the count; cols*rows bytes are copied in stored order.
			for (int n = 0; n < c; n++) {
				for (int i = 0; i < r; i++) {
					tiles[cell] = data[pos];
					pos++;
					cell++;
				}

			}

			blockedBits = new byte[(c * r + 7) / 8];
			for (int i = 0; i < blockedBits.length; i++) {
				blockedBits[i] = data[pos];
				pos++;
			}

			layerBits = new byte[(c * r + 7) / 8];
			for (int i = 0; i < layerBits.length; i++) {
				layerBits[i] = data[pos];
				pos++;
			}

			flagBits = new byte[(c * r + 7) / 8];
			for (int i = 0; i < flagBits.length; i++) {
				flagBits[i] = data[pos];
				pos++;
			}

			rawMapBytes = null;
			GameUtil.createBitmapImage(blockedBits, header[1], header[2]);
		} catch (Exception e) {
			GameSession.openPage("\u5730\u56fe\u52a0\u8f7d\u51fa\u9519\uff01", false);
		}
	}

	/**
	 * Advances animation frames, lets the base draw the tiles through drawLayer, then draws the
	 * sorted objects clipped to the view height.
	 */
	public final void paintMap(Graphics g) {
		Effects.advanceFrame();
		GameState.templateP.advanceFrame();
		super.drawView(g);
		g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight - 200);
		drawObjects(g, visibleObjects);
		GameUtil.resetClip(g);
	}

	/**
	 * With force set, the whole region is drawn. Otherwise only a strip picked by direction and
	 * part is drawn, and a negative dx or dy moves the start back by that amount. Example:
	 * direction 3, part 1, dx -16 draws from lastX-16 with width 16.
	 */
	@Override
	protected final void drawLayer(Graphics g, int part, int srcX, int srcY, int width, int height, int dstX, int dstY, int direction,
			boolean force, int dx, int dy, int lastX, int lastY) {
		if (force) {
			drawTileLayer(g, dstX, dstY, srcX, srcY, width, height);
		} else if (direction == 1) {
			// Directions 1 and 0 take dx or dy as a positive width or height; directions 3 and 2
			// negate them and shift the start back.
			if (part == 2) {
				drawTileLayer(g, dstX, dstY, lastX, lastY, dx, height);
			} else if (part == 8) {
				drawTileLayer(g, dstX, dstY, lastX, 0, dx, height);
			}
		} else if (direction == 3) {
			if (part == 1) {
				drawTileLayer(g, dstX, dstY, lastX + dx, lastY, -dx, height);
			} else if (part == 4) {
				drawTileLayer(g, dstX, dstY, lastX + dx, 0, -dx, height);
			}
		} else if (direction == 0) {
			if (part == 4) {
				drawTileLayer(g, dstX, dstY, lastX, lastY, width, dy);
			} else if (part == 8) {
				drawTileLayer(g, dstX, dstY, 0, lastY, width, dy);
			}
		} else if (direction == 2) {
			if (part == 1) {
				drawTileLayer(g, dstX, dstY, lastX, lastY + dy, width, -dy);
			} else if (part == 2) {
				drawTileLayer(g, dstX, dstY, 0, lastY + dy, width, -dy);
			}
		}
	}

	/**
	 * Widens the strip by 4 tiles on each side so sprites larger than a cell that start outside it
	 * are still found.
	 */
	private void drawTileLayer(Graphics g, int dstX, int dstY, int startX, int startY, int width, int height) {
		g.setClip(startX, startY, width, height);
		g.clipRect(startX, startY, width, height);
		Vector spriteObjects = new Vector(5);
		int top = startY - tileHeight * 4;
		int bottom = startY + height + tileHeight * 4;
		int left = startX - tileWidth * 4;
		int right = startX + width + tileWidth * 4;
		// Snaps the camera down to a multiple of the surface size, e.g. cameraX 300 with
		// surfaceWidth 272 gives 272.
		int snapX = cameraX / surfaceWidth * surfaceWidth;
		int snapY = cameraY / surfaceHeight * surfaceHeight;
		Segment topLeft = pixelToCell(left - dstX + snapX, top - dstY + snapY);
		Segment bottomRight = pixelToCell(right - dstX + snapX, bottom - dstY + snapY);
		// Clamped to the grid, since the widened area can extend past the map.
		int startCol = Math.max(topLeft.column, 0);
		int endCol = Math.min(bottomRight.column, cols);
		int startRow = Math.max(topLeft.row, 0);
		int endRow = Math.min(bottomRight.row, rows);
		// Adding the origin turns a cell's map pixel into a pixel on the base surface.
		int originX = -snapX + dstX;
		int originY = -snapY + dstY;
		for (int row = startRow; row < endRow; row++)
			for (int col = startCol; col < endCol; col++) {
				int idx = cols * row + col;
				int spriteId = -1;
				if (tiles[idx] != -1) {
					spriteId = GameUtil.toUnsigned(tiles[idx]);
				}
				if (spriteId < 0) {
					continue;
				}
				int sx = originX + col * tileWidth;
				int sy = originY + row * tileHeight;
				// Skips cells whose top is more than 64 px beyond the widened bottom.
				if (sy - 64 >= bottom) {
					continue;
				}
				try {
					short flags = ImageCache.getFlags(spriteId);
					byte spriteW = ImageCache.getTrimX(spriteId);
					byte spriteH = ImageCache.getTrimY(spriteId);
					// Ground sprites (spriteFlags set, moveDirection clear) are drawn at once when
					// their trimmed size, shifted by elevation, overlaps the strip, with layerBits
					// choosing variant 1. Tiles with Effects.flagBits go into the local list drawn
					// at the end of this call; the rest, unless within 3 tiles of the widened
					// right or bottom edge, become shown features in pendingObjects.
					if ((Effects.spriteFlags & flags) != 0 && (Effects.moveDirection & flags) == 0) {
						int byteIndex = idx / 8;
						int bit = idx % 8;
						int pixelW = spriteW * tileWidth;
						int pixelH = spriteH * tileHeight;
						int elevation = flags & Effects.heightMask;
						boolean inX = (sx + pixelW) >= startX && sx <= (startX + width);
						boolean inY = (sy + elevation + pixelH) >= startY && (sy + elevation) <= (startY + height);
						if (inX && inY) {
							boolean variant = (layerBits[byteIndex] & Effects.bitMasks[bit]) != 0;
							ImageCache.drawSprite(g, spriteId, sx, sy, variant ? 1 : 0);
						}
						continue;
					}

					if ((Effects.flagBits & flags) != 0) {
						addFeature(row, col, spriteId, spriteW, spriteH, spriteObjects, false);
						continue;
					}

					if (sx >= right - tileWidth * 3 || sy >= bottom - tileHeight * 3) {
						continue;
					}

					addFeature(row, col, spriteId, spriteW, spriteH, pendingObjects, true);
					continue;

				} catch (Exception exception) {
				}
		}

		// drawObjects subtracts targetX and targetY, so they are set to the surface origin for
		// this draw and then restored.
		int savedX = getInstance().targetX;
		int savedY = getInstance().targetY;
		getInstance().targetX = -originX;
		getInstance().targetY = -originY;
		g.setClip(startX, startY, width, height);
		drawObjects(g, spriteObjects);
		getInstance().targetX = savedX;
		getInstance().targetY = savedY;
	}

	/**
	 * An exception from one object skips only that object.
	 */
	private static void drawObjects(Graphics g, Vector objects) {
		for (int i = 0; i < objects.size(); i++) {
			MapObject obj = (MapObject) objects.elementAt(i);
			try {
				obj.render(g);
				obj.onDeselect();
			} catch (Exception exception) {
			}
		}

	}

	public static void reset() {
		ScreenStack.closeExcept(0);
		GameState.localPlayer.clearEffects();
		ScreenStack.createPanel(61);
		GameState.resetState(false);
		pendingWarp = 0;
	}

	/**
	 * One linear pass: inserts before the first element whose isBefore(obj) is true, or appends at
	 * the end.
	 */
	private static void insertSorted(Vector vector, MapObject obj) {
		int size = vector.size();
		int index;
		for (index = 0; index < size && !(((MapObject) vector.elementAt(index)).isBefore(obj)); index++) ;
		if (index < size)
			vector.insertElementAt(obj, index);
		else
			vector.addElement(obj);
	}

	/**
	 * Keeps at most one feature per tile (at column, row). With show set, a new feature also
	 * enters the visible list.
	 */
	private void addFeature(int row, int column, int spriteId, int width, int height, Vector list, boolean show) {
		int index = list.size() - 1;

		// Searches from the end for a feature already on this tile; if one exists the list stays
		// unchanged.
		while (index >= 0) {
			Effects existing = (Effects) list.elementAt(index);
			if (existing.tileX == column && existing.tileY == row) {
				break;
			}
			index--;
		}
		
		if (index < 0) {
			Effects feature = new Effects();
			feature.setup(spriteId, (byte)width, (byte)height);
			feature.tileX = (byte)column;
			feature.tileY = (byte)row;
			insertSorted(list, feature);
			if (show)
				removeFeature(feature, false);
		}
	}

	/**
	 * With onlyRemove false, the sprite moves to its sorted place, so a repeat call never duplicates it.
	 */
	private void removeFeature(Effects sprite, boolean onlyRemove) {
		visibleObjects.removeElement(sprite);
		if (!onlyRemove)
			insertSorted(visibleObjects, sprite);
	}

	// Takes the unit out of the draw list; without hide it is put back in order when it should stay visible.
	public final void removeUnit(MapUnit unit, boolean hide) {
		MapUnit current = unit;
		while (true) {
			if (hide) {
				unselect(current);
			}
			boolean removed = visibleObjects.removeElement(current);
			// Without hide, mode 1 is always re-added after its partner; modes 2 and 8 are
			// re-added only when reachable, ready and actionable, mode 8 also needing isActive;
			// mode 64 is skipped when inactive or unreachable, or when it was absent and not
			// actionable; any other mode is always re-added.
			if (!hide) {
				boolean skip;
				switch (current.mode) {
				case 1:
					skip = false;
					break;

				case 2:
					if (canAct(current) && isActionable(current, false)) {
						insertSorted(visibleObjects, current);
					}
					return;

				case 8:
					if (!current.isActive() || !canAct(current)) {
						return;
					}
					if (canAct(current) && isActionable(current, false)) {
						insertSorted(visibleObjects, current);
					}
					return;

				case 64: {
					boolean hidden = !(current.isActive() && canAct(current));
					skip = !removed && !isActionable(current, false) ? true : hidden;
					break;
				}

				default:
					insertSorted(visibleObjects, current);
					return;
				}
				MapUnit partner = ((Unit) current).getPartner();
				if (partner != null) {
					removeUnit(partner, false);
				}
				if (skip) {
					return;
				}
				insertSorted(visibleObjects, current);
				return;
			}
			// With hide, modes 1 and 64 continue with their partner, which is hidden too only when
			// the owner is inactive and otherwise goes through the re-add path.
			AppState.detachUnit(current);
			switch (current.mode) {
			case 1:
			case 64: {
				MapUnit partner = ((Unit) current).getPartner();
				if (partner != null) {
					hide = !current.isActive();
					current = partner;
					continue;
				}
				break;
			}

			default:
				break;
			}
			return;
		}
	}

	/**
	 * Only when the session is not paused. A route point [id, x, y] matches within one cell on
	 * both axes, e.g. position (10,5) matches (11,4); the list is scanned from the end, so a later
	 * point wins.
	 */
	public final void checkWarp(short x, short y) {
		if (!GameSession.getInstance().isPaused()) {
			pendingWarp = 0;
			for (int i = GameState.routeListRef.size() - 1; i >= 0; i--) {
				Value[] point = (Value[]) GameState.routeListRef.elementAt(i);
				if (point != null && x + 1 >= point[1].intValue() && x - 1 <= point[1].intValue()
						&& y + 1 >= point[2].intValue() && y - 1 <= point[2].intValue()) {
					pendingWarp = ((ByteValue) point[0]).value;
					break;
				}
			}
			// On a positive id the player is stopped, the layer buffers are dropped so appendBlock
			// restarts them, and request 130 is sent with posX, the position and the id.
			if (pendingWarp > 0) {
				GameState.localPlayer.clearEffects();
				GameState.localPlayer.setMoving(true);
				GameState.localPlayer.stopMoving(false, -1);
				layerThree = null;
				layerZero = null;
				unpackedLayer = null;
				Protocol.sendRequest((short) 130, posX, x, y, (short) pendingWarp);
				GameSession.getInstance().setFlag(16384, false);
			}
		}
	}

	/**
	 * With clearAll set, both lists clear and a reload is flagged. Otherwise effects more than 32 px
	 * outside the view leave both the list and the visible list.
	 */
	public final void pruneObjects(boolean clearAll, Vector list) {
		if (clearAll) {
			GameView.updateAlways = true;
			visibleObjects.removeAllElements();
			pendingObjects.removeAllElements();
		} else {
			for (int i = list.size() - 1; i >= 0; i--) {
				Effects sprite = (Effects) list.elementAt(i);
				// A 32 px margin on each side keeps effects near the edge.
				if (!canReach(sprite, 32, 32)) {
					list.removeElementAt(i);
					removeFeature(sprite, true);
				}
			}
		}
	}

	/**
	 * Index 0 to 5 selects layerZero, SpriteSheet.datBytes, pngBytes, layerThree, rawMapBytes or
	 * layerFive; any other index stores the chunk nowhere but still resets dataOffset.
	 */
	public static void appendBlock(byte chunk[], int index) {
		byte current[] = null;
		if (index == 0) {
			current = layerZero;
		} else if (index == 1) {
			current = SpriteSheet.datBytes;
		} else if (index == 2) {
			current = SpriteSheet.pngBytes;
		} else if (index == 3) {
			current = layerThree;
		} else if (index == 4) {
			current = rawMapBytes;
		} else if (index == 5)
			current = layerFive;
		if (current != null) {
			// The chunk is written at dataOffset, the running total since a buffer last started
			// empty: after chunks of 100 and 50 bytes the next lands at 150. When dataOffset
			// reaches the new length, the sprite caches are cleared and the chunk is dropped.
			int newLen = current.length + chunk.length;
			byte next[] = new byte[newLen];
			if (dataOffset >= next.length) {
				SpriteSheet.clearCaches();
				return;
			}
			System.arraycopy(current, 0, next, 0, current.length);
			System.arraycopy(chunk, 0, next, dataOffset, chunk.length);
			current = next;
		} else {
			dataOffset = 0;
			current = chunk;
		}
		dataOffset += chunk.length;
		if (index == 0) {
			layerZero = current;
		} else if (index == 1) {
			SpriteSheet.datBytes = current;
		} else if (index == 2) {
			SpriteSheet.pngBytes = current;
		} else if (index == 3) {
			layerThree = current;
		} else if (index == 4) {
			rawMapBytes = current;
		} else if (index == 5)
			layerFive = current;
	}

	/**
	 * Inflates the block, drops its first 2 bytes and reads one length-prefixed block from the
	 * rest: index 1 goes to unpackedLayer, any other index to SpriteSheet.imgBytes.
	 */
	public static void loadLayer(byte buffer[], int index) {
		buffer = new Inflater(buffer).inflateEntry();
		byte[] body = new byte[buffer.length - 2];
		System.arraycopy(buffer, 2, body, 0, buffer.length - 2);
		if (index == 1) {
			unpackedLayer = GameUtil.readLengthPrefixed(null, 0, body);
		} else {
			SpriteSheet.imgBytes = GameUtil.readLengthPrefixed(null, 0, body);
		}
	}

	/**
	 * Only the shared instance is dropped; static arrays and tile sizes are left as they are.
	 */
	public static void release() {
		instance = null;
	}

	static {
		// Defaults that apply until load reads a map header.
		battleLocked = false;
		tileWidth = 16;
		tileHeight = 16;
		pendingWarp = 0;
	}

}
