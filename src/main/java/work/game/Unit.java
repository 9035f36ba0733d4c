/*
 * A map unit that reads its stats from numbered property slots, draws its name, cost, status icons
 * and bars, and leaves an afterimage trail of recent positions. A linked partner Item is kept in
 * step: getSpeed, update, setStance, setTextColor and setFacing each push this unit's state to it.
 * The health and mana setters write the property slots and, when flag 0x100 is set, also report
 * the change through AppState. The trail is only drawn after initPath has built it, and clearPath
 * turns it off. The range icon stays hidden until initIcons has loaded the shared sheet.
 */
package work.game;

import app.sprite.SpriteSheet;
import app.util.GameUtil;
import app.util.Value;
import graphics.compat.canvas.Graphics;
import java.lang.reflect.Array;
import work.common.GameStrings;
import work.common.ImageCache;
import work.mainjt.ActionHandler;
import work.mainjt.AppState;

public class Unit extends MapUnit {

	/**
	 * Shared by all units; when 0, render tries the getName line before falling back to the cost
	 * line.
	 */
	public static byte moveDirection = 0;

	public static byte anchor = 21;

	/**
	 * Read by getTableValue as three equal groups; while it is null every lookup returns 3.
	 */
	public static byte[] levelTable = null;

	/**
	 * Output of findOpenSlot, written only when it returns true.
	 */
	public static int targetX = 0;

	public static int targetY = 0;

	/**
	 * Shared scratch buffer that findOpenSlot refills with the order in which to try directions.
	 */
	private static byte[] dirs = new byte[4];

	/**
	 * Null until initIcons runs; render skips the range icon while it is null.
	 */
	private static SpriteSheet sharedIcon;

	private static SpriteSheet effectIcon = SpriteSheet.loadWithSequence(2090000,
			0);

	/**
	 * Linked both ways by setPartner, so both sides must be changed through it.
	 */
	public Item partner = null;

	/**
	 * In render, bit 0x1 draws the first stance mark in textColor; otherwise bit 0x2 draws the
	 * second mark in palette colour 2.
	 */
	private byte stance = 0;

	// Rows of recent positions: x, y, sequence, tick, direction.
	private int[][] trail;

	/**
	 * Afterimage drawn at the oldest filled trail row; created by initPath and dropped by
	 * clearPath.
	 */
	private SpriteSheet marker;

	private SpriteSheet badgeIcon;

	/**
	 * When true, render lifts the top line by 10 pixels and adjustedY subtracts 17.
	 */
	public boolean shifted = false;

	/**
	 * Starts on layer 0 with palette colour 4 and mode 64, which is not the mode 1 that relocate
	 * treats as the local player.
	 */
	public Unit(int x, int y, int iconCode, int iconIndex, int unitId,
			String label) {
		super(x, y, (byte) 0, iconCode);
		this.unitId = unitId;
		this.label = label;
		updateIcon(iconIndex, iconCode);
		textColor = GameStrings.paletteColors[4];
		mode = 64;
		resetState();
	}

	/**
	 * Copies sequence, tick and direction (columns 2 to 4) from row to row + 1 and keeps that
	 * row's position; row must be below the last index.
	 */
	private void shiftPathRow(int row) {
		for (int col = 2; col < 5; col++) {
			trail[row + 1][col] = trail[row][col];
		}
	}

	public static void initIcons() {
		sharedIcon = SpriteSheet.loadWithSequence(4961616, 0);
	}

	/**
	 * A mode-1 unit is cast to LocalPlayer, so it must be one; only that unit refreshes its target
	 * and pulls the map view to itself.
	 */
	public static void relocate(Unit unit, int x, int y, byte state) {
		unit.setPosition(x, y);
		unit.pendingState = state;
		unit.resetState();
		if (unit.mode == 1) {
			((LocalPlayer) unit).changeTarget(true);
			TileMap.getInstance().scrollTo(unit);
		}
	}

	private static void setPathEntry(int[] entry, int x, int y, int sequence,
			int tick, int mode) {
		entry[0] = x;
		entry[1] = y;
		entry[2] = sequence;
		entry[3] = tick;
		entry[4] = mode;
	}

	// Tries the four diagonal neighbours in an order chosen by facing and
	// stores the first one that is not blocked in targetX/targetY.
	public static boolean findOpenSlot(byte layer, int baseX, int baseY,
			int facing, int step) {
		// For example, facing 0 tries (-step,-step), then (-step,+step), then (+step,-step), then
		// (+step,+step). An unknown facing reuses the order left by the previous call.
		switch (facing) {
		case 0:
			dirs[0] = 2;
			dirs[1] = 3;
			dirs[2] = 1;
			dirs[3] = 0;
			break;
		case 1:
			dirs[0] = 3;
			dirs[1] = 0;
			dirs[2] = 2;
			dirs[3] = 1;
			break;
		case 2:
			dirs[0] = 0;
			dirs[1] = 3;
			dirs[2] = 1;
			dirs[3] = 2;
			break;
		case 3:
			dirs[0] = 1;
			dirs[1] = 0;
			dirs[2] = 2;
			dirs[3] = 3;
			break;
		}
		if (dirs != null) {
			for (int slot = 0; slot < 4; slot++) {
				int x;
				int y;
				switch (dirs[slot]) {
				case 0:
					y = baseY + step;
					x = baseX + step;
					break;
				case 1:
					x = baseX + step;
					y = baseY - step;
					break;
				case 2:
					y = baseY - step;
					x = baseX - step;
					break;
				case 3:
					x = baseX - step;
					y = baseY + step;
					break;
				default:
					y = baseY;
					x = baseX;
					break;
				}
				int found;
				// The first free cell wins; if all four are blocked, the method returns false and
				// targetX/targetY keep their old values.
				if (!TileMap.getInstance().isBlocked(layer, x, y)) {
					targetX = x;
					targetY = y;
					found = 1;
				} else {
					found = 0;
				}
				if (found != 0) {
					return true;
				}
			}
		}
		return false;
	}

	public static ImageCache makeEffect(int code) {
		return new ImageCache(4961616, code);
	}

	@Override
	public final short getSpeed() {
		// Besides returning speed, this copies speed to the partner and merges mapIndex into it.
		if (partner != null) {
			partner.speed = speed;
			// Keeps the partner's hundreds and adds the low part of this unit's mapIndex, as
			// setFacing does, e.g. partner 100 with mapIndex 101 gives 101.
			partner.mapIndex = (byte) (partner.mapIndex / 100 * 100 + mapIndex % 100);
		}
		return speed;
	}

	public final Item getPartner() {
		return partner;
	}

	@Override
	public final void update() {
		super.update();
		// A pending action runs instead of resetIfBlocked; the partner is then updated and made to
		// follow this unit.
		if (actionType != 0) {
			executeAction();
		} else {
			resetIfBlocked();
		}
		if (partner != null) {
			partner.update();
			partner.commandTo(this);
		}
	}

	protected void resetIfBlocked() {
		// Steps back only when this unit's own cell on layer mapIndex is free.
		if (!TileMap.getInstance().isBlocked(mapIndex, tileX, tileY)) {
			step(-1);
		}
	}

	@Override
	public boolean isListed() {
		return GameState.monsterList.contains(this);
	}

	protected String buildLabel(Unit unit, Graphics graphics, int x, int y) {
		String result;
		if (GameStrings.debugMode) {
			// In debug mode the text is the byte stat at 0x0C, a slash and 9; otherwise it is
			// empty.
			StringBuffer text = GameUtil.appendLong((StringBuffer) null, unit.getByteStat(0x0C));
			GameUtil.appendString(text, "/");
			GameUtil.appendLong(text, 9L);
			result = text.toString();
		} else {
			result = "";
		}
		return result;
	}

	public final void setBadge(int kind) {
		if (kind == 0) {
			badgeIcon = null;
		} else {
			// The sheet id is kind rounded down to ten-thousands, and the sequence is the next
			// three digits without the last one, e.g. 1230450 gives sheet 1230000 and sequence 45;
			// kind 0 removes the badge.
			badgeIcon = SpriteSheet.loadWithSequence(kind / 10000 * 10000, kind % 10000 / 10);
		}
	}

	public void updateIcon(int index, int code) {
		if (sprite != null) {
			// Example: code 1230000 gives group 123, variant 3 and tens 12, so index 5 puts
			// 120003005 in slot 0. Without a sprite nothing happens.
			int group = code / 10000;
			int variant = group % 10;
			int tens = group / 10;
			SpriteSheet.setSlot(sprite, 0, tens * 10000000 + variant * 1000 + index);
		}
	}

	@Override
	public void render(Graphics graphics) {
		int screenX = TileMap.getInstance().toScreenX(pixelX);
		// Raised by the height that tileAt gives for the unit's own cell.
		int screenY = TileMap.getInstance().toScreenY(pixelY)
				- TileMap.getInstance().tileAt(tileX, tileY);
		int spriteHeight = sprite.getMaxOffset();
		// baseY is one font line above the sprite top, and topY is a further 10 pixels up when
		// shifted.
		int baseY = screenY - spriteHeight - GameStrings.fontHeight;
		int flags = getFlagBits();
		int shift;
		if (shifted) {
			shift = 0xA;
		} else {
			shift = 0;
		}
		int topY = baseY - shift;
		// The trail goes first so that names, bars and icons are drawn over it.
		drawPath(graphics, screenX, screenY);
		int iconOffset = 0;
		if((0x1000000 & flags)!=0) {
			iconOffset=0xF;
			// shift + topY equals baseY, so this sprite's height does not depend on shifted.
			GameUtil.drawSprite(GameState.itemDefR, 0x1, screenX + iconOffset, shift + (topY + 0x14), graphics);
		}
		// A bar 20 pixels wide and 4 high, with its left edge 11 pixels left of centre, at the
		// sprite top.
		drawHpBar(graphics, screenX - 0xB, screenY - spriteHeight, 0x14, 0x4);
		int labelShift;
		// labelShift is fontHeight when a name or cost line was drawn, else 0. The status
		// icons below are raised by it.
		labelBlock: {
			// Labels appear only for the current id's own unit, or for any unit while
			// ActionHandler's flag is clear.
			if (isPlayerSide()) {
				drawName(graphics, screenX, topY);
				if (canDrawLabel()) {
					if ((stance & 0x1) != 0) {
						GameUtil.drawText(graphics,
								"盟", screenX + iconOffset + 8, GameStrings.fontHeight + topY
										- 4, textColor);
					} else if ((stance & 0x2) != 0) {
						GameUtil.drawText(
								graphics,
								"敌",
										screenX + iconOffset + 8, GameStrings.fontHeight + topY
										- 4, GameStrings.paletteColors[2]);
					}
				}
				// Starts half the label width right of centre plus 2; the range icon sits 8 pixels
				// further right.
				int nameX = GameStrings.font.stringWidth(label) / 2
						+ screenX + 2;
				int range = getAttackRange();
				// A range above 1 selects the icon sequence whose number is the range.
				if (range > 1 && sharedIcon != null) {
					sharedIcon.setSequenceNow(range);
					SpriteSheet icon = sharedIcon;
					nameX += 8;
					icon.drawFrame(nameX, topY, graphics);
					sharedIcon.advanceFrame();
				}

				if (moveDirection == 0) {
					String text = getName();
					int drawn;
					// A non-empty name is centred one line above topY and replaces the cost line.
					if (text != null && !text.equals("")) {
						GameUtil.drawText(
								graphics,
								text,
								screenX - GameStrings.font.stringWidth(text)
										/ 2, topY - GameStrings.fontHeight,
								textColor);
						drawn = 1;
					} else {
						drawn = 0;
					}
					if (drawn != 0) {
						labelShift = GameStrings.fontHeight;
						break labelBlock;
					}
				}

				int costCode = getCost();
				int drawn;
				// No cost line when the code is 0, or when mode is not 1 and bit 0x2 of
				// LocalPlayer.bitFlags is set.
				if (costCode == 0 || mode != 0x1
						&& (LocalPlayer.bitFlags & 0x2) != 0) {
					drawn = 0;
				} else {
					String text;
					// Codes up to 6, negative bytes included, index messages[code + 429], e.g.
					// cost 2 reads messages[431]; higher codes add no text.
					if (costCode <= 6) {
						String[] messages = GameStrings.messages;
						costCode += 429;
						text = messages[costCode];
					} else {
						text = "";
					}
					// String.valueOf turns a null description into the text null instead of
					// throwing.
					String line = new StringBuilder(String
							.valueOf(getDescription())).append(text)
							.toString();
					int lineX = screenX - GameStrings.font.stringWidth(line) / 2;
					int lineY = topY - GameStrings.fontHeight;
					// The colour is saved and restored so that drawText does not change the colour
					// used by later drawing.
					int savedState = graphics.getColor();
					GameUtil.drawText(graphics, line, lineX, lineY, textColor);
					graphics.setColor(savedState);
					drawn = 1;
				}

				if (drawn == 0) {
					labelShift = 0;
				} else {
					labelShift = GameStrings.fontHeight;
				}
			} else {
				labelShift = 0;
			}
		}

		if (badgeIcon != null && !isBlocked(false)) {
			int iconY;
			if (shifted) {
				// Adding 10 back puts the badge at baseY whether or not the unit is shifted.
				iconY = topY + 10;
			} else {
				iconY = topY;
			}
			badgeIcon.drawFrame(screenX + 8, iconY, graphics);
			badgeIcon.advanceFrame();
		}

		// These status icons sit above any label line; 0x20000 takes priority over 0x80.
		if ((0x20000 & flags) != 0) {
			GameUtil.drawPanelTile(0x6, screenX, topY - labelShift, graphics);
		} else if ((flags & 0x80) != 0
				&& (TileMap.getInstance().posY & 0x8000800) == 0) {
			GameUtil.drawFrame(GameState.templateQ, 0, screenX, topY
					- labelShift, graphics);
			// This runs on every frame in which the 0x80 case is drawn.
			changeState(5, -1);
		}
		if ((0x2000000 & flags) != 0) {
			GameUtil.drawFrame(effectIcon, 0, screenX, topY - labelShift,
					graphics);
		}
		// Flag 0x40 also turns on the trail in drawPath.
		boolean isFlagged = (flags & 0x40) != 0;
		if (isFlagged) {
			// With integer division, a label 30 wide gives screenX - 30 + 10, which is 20 left of
			// centre; the sprite then moves further left by the debug text width plus 15.
			int labelX = screenX - GameStrings.font.stringWidth(label)
					+ GameStrings.font.stringWidth(label) / 0x3;
			String text = buildLabel(this, graphics, labelX + 4, topY);
			GameUtil.drawSprite(GameState.itemDefS, 0x2, labelX
					- GameStrings.font.stringWidth(text) - 0xF, topY + 3,
					graphics);
		}
		if ((0x40000 & flags) != 0) {
			// Drawn 12 pixels right of centre and 2 above the sprite top.
			GameState.itemDefT.drawAt(graphics, screenX + 0xC, screenY
					- spriteHeight - 2, 0);
		}
		// The sub-renders and the overlay come last, so they are drawn on top.
		renderAll(graphics, screenX, screenY);
		drawOverlay(graphics, screenX, screenY);
	}

	@Override
	protected final void drawPath(Graphics graphics, int x, int y) {
		// Needs flag 0x40 and a trail built by initPath.
		if (hasFlag(0x40) && trail != null) {
			int px = pixelX;
			int py = pixelY;
			byte dirCode = unitMode;
			labelBlock: {
				if (px == trail[0][0] && py == trail[0][1]) {
					// The unit has not moved or changed animation, so each call clears one row
					// past index 2, starting with the highest filled one; once none is left, rows
					// 1 and 2 take on row 0's sequence and direction.
					if (sprite.sequence == trail[0][2] && dirCode == trail[0][4]) {
						for (int row = trail.length - 1; row > 2; row--) {
							if (trail[row][0] != 0) {
								for (int col = trail[row].length - 1; col >= 0; col--) {
									trail[row][col] = 0;
								}
								break labelBlock;
							}
						}
						if (trail[1][2] == trail[0][2] && trail[1][4] == trail[0][4]) {
							if (trail[1][2] == trail[2][2]
									&& trail[1][4] == trail[2][4]) {
								break labelBlock;
							}
							shiftPathRow(1);
							break labelBlock;
						}
						// Row 1 is copied into row 2 before row 0 overwrites row 1, so no state is
						// lost.
						shiftPathRow(1);
						shiftPathRow(0);
						break labelBlock;
					}
					// The position is the same but the animation differs: rows 1 and 2 are pulled
					// forward, then a new entry is pushed below.
					trail[0][0] = trail[1][0];
					trail[0][1] = trail[1][1];
					trail[1][0] = trail[2][0];
					trail[1][1] = trail[2][1];
				}
				// Copying from the bottom up moves each row down one before it is overwritten, and
				// the last row drops off.
				for (int row = trail.length - 2; row >= 0; row--) {
					System.arraycopy(trail[row], 0, trail[row + 1], 0,
							trail[row].length);
				}
				setPathEntry(trail[0], px, py, sprite.sequence, sprite.getTick(),
						unitMode);
			}
			// Finds the highest row with a non-zero x; a row whose x is 0 counts as empty.
			int lastRow = trail.length - 1;
			while (true) {
				if (lastRow <= 0) {
					lastRow = 0;
					break;
				}
				if (trail[lastRow][0] != 0) {
					break;
				}
				lastRow--;
			}
			if (isBlocked(false)) {
				lastRow = 0;
			}

			if (lastRow > 0) {
				int drawMode;
				// Direction 3 needs marker bit 2 clear and direction 1 needs it set; toggling the
				// bit gives drawMode 0, which restarts the sequence below.
				if (trail[lastRow][4] == 3) {
					if ((marker.flags & 2) != 0) {
						marker.setFlagBit(2, false);
						drawMode = 0;
					} else {
						drawMode = 1;
					}
				} else if (trail[lastRow][4] == 1 && (marker.flags & 2) == 0) {
					marker.setFlagBit(2, true);
					drawMode = 0;
				} else {
					drawMode = 1;
				}
				// The same sequence with no toggle just advances; otherwise the marker jumps to
				// the row's sequence and tick.
				if (marker.sequence == trail[lastRow][2] && drawMode != 0) {
					marker.advanceFrame();
				} else {
					marker.setSequence(trail[lastRow][2], trail[lastRow][3]);
					marker.setFlagBit(1, true);
				}
				int markerX = TileMap.getInstance().toScreenX(trail[lastRow][0]);
				int markerY = TileMap.getInstance().toScreenY(trail[lastRow][1])
						- TileMap.getInstance().tileAt(tileX, tileY);
				// A marker lower on screen than the unit is drawn after the unit's path so that it
				// overlaps it; otherwise it is drawn underneath.
				if (markerY > y) {
					super.drawPath(graphics, x, y);
					marker.drawFrame(markerX, markerY, graphics);
					return;
				}
				marker.drawFrame(markerX, markerY, graphics);
			}
		}
		super.drawPath(graphics, x, y);
	}

	public final void setPartner(Item partner) {
		// The old partner's back-link is cleared first; null just detaches.
		if (this.partner != null) {
			this.partner.partner = null;
		}
		this.partner = partner;
		if (partner != null) {
			partner.partner = this;
		}
	}

	@Override
	public void updateMinimapMark() {
		if (isActive()) {
			AppState.getInstance();
			// -3 for marked kinds, -4 for a positive kind code, else -5.
			int code = AppState.isMarked(getKind())?-3: getKindCode() > 0?-4:-5;
			
			setMinimapMark(getKind(), code, tileX, tileY);
		}
	}

	@Override
	public void setCurrentHealth(int value) {
		((Value) items.elementAt(29)).setValue(value);
		// Flag 0x100, which onLoad sets for marked kinds, makes slot 29 changes send event 4 for
		// this kind.
		if (hasFlag(0x100)) {
			AppState.sendUnitEvent(getKind(), 4, value);
		}
	}

	public final void initPath() {
		if (sprite != null) {
			// Makes an int[4][5] trail; rows 1 and 2 copy row 0 with the tick lowered by one per
			// row but not below 0, and row 3 stays zero, so it counts as empty.
			int[] dims = new int[2];
			dims[0] = 0x4;
			dims[1] = 0x5;
			trail = (int[][]) Array.newInstance(Integer.TYPE, dims);
			setPathEntry(trail[0], pixelX, pixelY, sprite.sequence,
					sprite.getTick(), unitMode);
			for (int i = 1; i < 3; i++) {
				System.arraycopy(trail[i - 1], 0, trail[i], 0, trail[i].length);
				if (trail[i][3] > 0) {
					trail[i][3]--;
				}
			}
			// The cached marker shares the sprite's frame ids and starts at row 2's sequence and
			// tick.
			marker = SpriteSheet.loadCached(sprite.spriteId, 0x1);
			marker.frameIds = sprite.frameIds;
			marker.setSequence(trail[2][2], trail[2][3]);
			marker.setFlagBit(1, true);
			// Rows 1 and 2 are placed 8 and 16 pixels from the unit along the axis chosen by
			// unitMode; marker bit 2 starts set for mode 1 and clear for mode 3, matching
			// drawPath.
			switch (unitMode) {
			case 0:
				trail[1][1] -= 8;
				trail[2][1] -= 16;
				break;
			case 1:
				trail[1][0] -= 8;
				trail[2][0] -= 16;
				marker.setFlagBit(2, true);
				break;
			case 2:
				trail[1][1] += 8;
				trail[2][1] += 16;
				break;
			case 3:
				trail[1][0] += 8;
				trail[2][0] += 16;
				marker.setFlagBit(0x2, false);
				break;
			}
		}
	}

	@Override
	public void setMaxHealth(int value) {
		((Value) items.elementAt(30)).setValue(value);
		// Same as setCurrentHealth, with slot 30 and event 3.
		if (hasFlag(0x100)) {
			AppState.sendUnitEvent(getKind(), 3, value);
		}
	}

	public final void clearPath() {
		trail = null;
		marker = null;
	}

	@Override
	public void setCurrentMana(int value) {
		((Value) items.elementAt(31)).setValue(value);
		// Slot 31 and event 6; slot 32 in setMaxMana sends event 7.
		if (hasFlag(256)) {
			AppState.sendUnitEvent(getKind(), 6, value);
		}
	}

	@Override
	public void setMaxMana(int value) {
		((Value) items.elementAt(32)).setValue(value);
		if (hasFlag(256)) {
			AppState.sendUnitEvent(getKind(), 7, value);
		}
	}

	protected boolean isPlayerSide() {
		return getCurrentId() == unitId || !ActionHandler.isFlagSet();
	}

	@Override
	public final void setStance(int value) {
		super.setStance(value);
		if (partner != null) {
			// A partner of a kind found in entityRegistry gets stance 0; otherwise it gets the
			// same value.
			partner.setStance(LocalPlayer.entityRegistry.get(getKind()) != null?0:value);
		}
	}

	protected boolean canDrawLabel() {
		return true;
	}

	@Override
	public int getKind() {
		return getProp(0);
	}

	@Override
	public final void setTextColor(int color) {
		super.setTextColor(color);
		if (partner != null) {
			partner.setTextColor(color);
		}
	}

	@Override
	public String getTitle() {
		return getStringStat(17);
	}

	@Override
	protected void onFlagsChanged(int value) {
		((Value) items.elementAt(2)).setValue(value);
	}

	public String getDescription() {
		return getStringStat(23);
	}

	public final void setFacing(int value) {
		// Keeps the hundreds of mapIndex and sets the low part to 1 when bit 0x2000 is set, else
		// 0, e.g. 105 becomes 101; the partner gets the low part before mapIndex is rebuilt.
		byte base = (byte) (mapIndex / 100 * 100);
		if ((value & 0x2000) != 0) {
			mapIndex = 1;
		} else {
			mapIndex = 0;
		}
		if (partner != null) {
			partner.mapIndex = (byte) (partner.mapIndex / 100 * 100 + mapIndex);
		}
		mapIndex = (byte) (base + mapIndex);
	}

	@Override
	public int getLevel() {
		return getStat(5);
	}

	@Override
	public byte getCategory() {
		return getByteStat(19);
	}

	@Override
	public final int getTableValue(int i) {
		// Only indexes 21 to 61 map into the table, two per entry at (index - 21) >> 1, because
		// subtraction binds before the shift.
		int index = i % 1000;
		if (levelTable != null) {
			int group;
			// The stage chooses which third is used, e.g. with a 30-entry table, stage 130000
			// gives group 1, and i = 25 reads entry 2 + 10 = 12.
			switch (getStage() / 10000) {
			case 13:
			case 14:
			case 24:
				group = 1;
				break;
			case 22:
			case 26:
				group = 2;
				break;
			default:
				group = 0;
				break;
			}
			if (index >= 21 && index <= 61 && index - 0x15 >> 1 < levelTable.length / 3) {
				return levelTable[(index - 0x15 >> 1) + group * (levelTable.length / 3)];
			}
		}
		return 3;
	}

	@Override
	protected final int adjustedY(int y) {
		return !shifted?y:y-17;
	}

	public String getName() {
		return getStringStat(27);
	}

	public byte getCost() {
		return getByteStat(21);
	}

	@Override
	public int getStage() {
		return getProp(1);
	}

	@Override
	public int getCurrentHealth() {
		return getProp(29);
	}

	@Override
	public int getMaxHealth() {
		return getProp(30);
	}

	@Override
	public int getCurrentMana() {
		return getProp(31);
	}

	@Override
	public int getMaxMana() {
		return getProp(32);
	}

	@Override
	public int getHealthRegen() {
		return getStat(33);
	}

	@Override
	public int getManaRegen() {
		return getStat(34);
	}

	@Override
	public final int getFrameCount() {
		// The hundred-thousands digit of the stage picks the count: 130000 gives digit 1 and so 7
		// frames; any other digit gives 5.
		return getStage() / 100000 % 10 == 1?7:5;
	}

	@Override
	public int getHealth() {
		return getProp(28);
	}

	@Override
	public byte getKindCode() {
		int kind = getKind();
		// Kinds found in entityRegistry always report kind code 0.
		return LocalPlayer.entityRegistry.get(kind) != null?(byte) 0:super
				.getKindCode();
	}

	@Override
	public void onLoad() {
		if (LocalPlayer.entityRegistry.get(getKind()) != null) {
			setTextColor(GameStrings.paletteColors[2]);
			setFlag(0x100, AppState.isMarked(getKind()));
		} else {
			switch (getKindCode()) {
			case 0:
				// Palette colour 7 when bit 0 of the map's posY is clear, else colour 6.
				setTextColor(((TileMap.getInstance().posY & 1) == 0 ? 1 : 0) != 0?GameStrings.paletteColors[7]:GameStrings.paletteColors[6]);
				break;
			case 1: {
				boolean marked = AppState.isMarked(getKind());
				// Marked kinds get palette colour 3 and flag 0x100; others get colour 4 and have
				// the flag cleared. Kind codes other than 0 and 1 keep their colour.
				setTextColor(marked?GameStrings.paletteColors[3]:GameStrings.paletteColors[4]);
				setFlag(0x100, marked);
				break;
			}
			}
		}
	}

	@Override
	public int getAttackRange() {
		return getByteStat(25);
	}

	@Override
	public int getFlagBits() {
		return getProp(2);
	}
}
