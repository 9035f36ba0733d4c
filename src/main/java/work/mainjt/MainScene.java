/*
 * Runs the main play screen. Each frame, handleKey advances the world and the local player, and
 * paint draws the map, a spotlight vignette, party and target frames, the player HUD and then the
 * child widgets. The widget chrome of the bottom 200 pixels is drawn once into the static
 * backgroundImage through backBuffer by isConfirmKey and copied to the screen on each paint. Any
 * change to a slot icon or command button therefore has to call isConfirmKey before it appears.
 * Slot buttons are rebound by refreshSlots, greyed by refreshSlotState, counted by
 * refreshItemBadge and swept by the cooldown entries that handleKey reads. Menu choices return to
 * onElementEvent either as header label text or as an event code made of this.id plus a dialog
 * ordinal.
 */
package work.mainjt;

import app.sprite.SpriteSheet;
import app.util.ByteValue;
import app.util.GameUtil;
import app.util.IntValue;
import app.util.LongValue;
import app.util.ShortValue;
import app.util.StringValue;
import app.util.Value;
import app.util2.Segment;
import graphics.compat.canvas.Graphics;
import graphics.compat.canvas.Image;
import java.util.Vector;
import work.game.GameState;
import work.game.ItemRecord;
import work.game.LocalPlayer;
import work.game.TileMap;
import work.game.Unit;
import work.game.MapUnit;
import work.widget.Element;
import work.widget.GlyphLabel;
import work.widget.GridWidget;
import work.widget.ItemList;
import work.widget.MenuItem;
import work.widget.ScreenStack;
import work.widget.ScrollList;
import work.widget.TextInput;
import work.common.GameStrings;
import work.common.ImageCache;
import work.common.EventListener;
import work.common.PageLayout;
import work.highwnd.InputForm;

/**
 * Main in-game screen, used as a single shared instance through getInstance. Each frame it updates
 * the world and handles input in handleKey, and paints the map, the HUD and a bottom strip that is
 * cached in backgroundImage. Child ids 3028–3035 are skill or item slots, 3036 is the extra button
 * on the third row, 3004–3009 are command buttons, 3010–3012 form the option menu and 3013 is the
 * navigation bar.
 */
public final class MainScene extends work.widget.GameScene {
	public static boolean showGrid = true;
	public static boolean showMinimap = true;
	public static boolean cheatMode = false;
	public static boolean showFps = true;
	public static boolean autoBattle = false;
	public static int visibleSlots = 6;
	public static int selectedSlot = -1;
	public static int hoveredSlot = -1;
	public static int maxNoticeLines = 4;
	public static int pageOffset = 0;
	public static Value[] autoUseSettings = new Value[8];
	public static String tipText = "";
	public static String statusText = "";
	public static String pendingText = "";
	/**
	 * Holds the local player's tile column, written by refreshMapMarkers and placed at (16, 111)
	 * by onEnter.
	 */
	public static GlyphLabel selectionMarker = new GlyphLabel(5, 7, 2, 0);
	/**
	 * Holds the local player's tile row, written by refreshMapMarkers and placed at (49, 111) by
	 * onEnter.
	 */
	public static GlyphLabel hoverMarker = new GlyphLabel(5, 7, 2, 0);
	/**
	 * Timestamp for the status and tip text cycle in paint. Text is drawn only while more than 400
	 * ms have passed since this time, and the time is reset once 800 ms have passed.
	 */
	private static long lastTextRefresh = System.currentTimeMillis();
	/**
	 * A value of -1 hides the progress bar. paint draws the bar only for values of 0 and above.
	 */
	public static byte progressPercent = -1;
	public static byte phase = 0;
	private ImageCache cornerSprite;
	private ImageCache bottomBarSprite;
	private String[] pendingMenuItems;
	/**
	 * Its frameSize is used by handleKey to find the tap area of the target frame, counted in from
	 * the right screen edge.
	 */
	public ImageCache bannerSprite = new ImageCache(5520000);
	public static int unitLimit;
	public static int attackRange;
	private ImageCache hpBarCap = new ImageCache(40011);
	private ImageCache mpBarCap = new ImageCache(40012);
	private SpriteSheet statusIndicator = SpriteSheet.loadWithSequence(40010, 1);
	private GlyphLabel levelBar = new GlyphLabel(5, 7, 2, 0);
	private GlyphLabel expBar = new GlyphLabel(5, 7, 2, 0);
	/**
	 * Countdown label built by setQueueValue. Its value drops by one each second in paint, and its
	 * right field decides whether it is removed when it reaches zero.
	 */
	public static GlyphLabel floatingToast;
	private static long toastStartTime;
	public static boolean timedMode;
	/**
	 * Reference time for the per-second countdown step in handleKey. A value of 0 turns the step
	 * off.
	 */
	private static long countdownStart;
	private ImageCache menuFrame = new ImageCache(5570000);
	private ImageCache rowFrame = new ImageCache(5580000);
	/**
	 * Set by setCursor and drawn by paint to the left of the target frame when not null.
	 */
	private static ImageCache cursorSprite;
	private ImageCache goldIcon = new ImageCache(5530000);
	private static MainScene instance = null;
	public static int tickCounter = 0;
	/**
	 * Vignette quarter created once by onEnter. paint draws it four times, mirrored, to form the
	 * spotlight.
	 */
	private static Image mapImage = null;
	private static long lastSaveTime = 0L;
	private GameSession dialogManager = GameSession.getInstance();
	private AppState gameActions = AppState.getInstance();
	private GameMenu frameUpdater = GameMenu.getInstance();
	/**
	 * handleKey compares against this to run a heap collection and drop a notice line every 30
	 * seconds.
	 */
	private long lastGcTime = System.currentTimeMillis();
	/**
	 * MenuItems that fly from a start point toward the target point stored in their right and
	 * bottom fields. handleKey moves them each frame and removes them when they arrive.
	 */
	private Vector floatingEffects = new Vector();
	private static SpriteSheet minimapTiles = null;
	private static ScrollList messageBox;
	/**
	 * Rank icons indexed by rank minus one, modulo the array length. Each id is multiplied by
	 * 10000 to form an ImageCache id.
	 */
	private int[] levelIconIds = new int[]{645, 633, 644, 634, 642, 635, 639, 641};
	/**
	 * Cached "H:MM" text, rebuilt by paint only at the start of a minute or while null.
	 */
	private static String clockText = null;
	private GlyphLabel iconSlot = new GlyphLabel(5, 7, 2, 0);
	/**
	 * Gate for onPacket. It closes after status 100 and reopens once no kind-6 panel is open.
	 */
	private boolean canHandleLogin = true;
	/**
	 * Static strip one screen wide and 200 pixels high, created when the class loads. Its width is
	 * the value GameView.screenWidth has at that moment.
	 */
	private static Image backgroundImage = Image.createImage(GameView.screenWidth, 200);
	private static Graphics backBuffer;


	static {
		// Every draw into the cached strip goes through this Graphics. isConfirmKey translates it
		// so that screen coordinates can be used directly.
		backBuffer = backgroundImage.getGraphics();
	}

	public MainScene() {
	}

	/**
	 * Type 1 picks sprite 40021 and type 2 picks 40022. Any other type removes the cursor.
	 */
	public static void setCursor(byte type) {
		if (type == 1 || type == 2) {
			cursorSprite = new ImageCache(40020 + type);
		} else {
			cursorSprite = null;
		}
	}

	/**
	 * Repaints the slot in the cached strip only when the frame actually changes, so a repeated
	 * call with the same frame costs nothing.
	 */
	private void setSpriteFrame(int slot, ImageCache icon, int frame) {
		if (icon.getSpriteId() != frame) {
			icon.setSpriteId(frame);
			isConfirmKey(slot);
		}
	}

	/**
	 * With accumulate set, the start time moves forward by elapsed. handleKey calls this with 1000
	 * each time more than a second has passed, so the countdown advances in whole seconds. Passing
	 * accumulate false also clears timedMode. A start of 0 turns the per-second step off.
	 */
	public static void setElapsed(long elapsed, boolean accumulate) {
		if (accumulate) {
			countdownStart += elapsed;
		} else {
			countdownStart = elapsed;
		}
		timedMode = accumulate;
	}

	/**
	 * Walks from the end. An update that removes its own element therefore does not make the loop
	 * skip the next one.
	 */
	private static void tickAllWindows(Vector list) {
		for (int i = list.size() - 1; i >= 0; --i) {
			((MapUnit) list.elementAt(i)).update();
		}
	}

	/**
	 * Greys a slot's icon when the local player does not meet the requirements of the linked
	 * entry. Kind 131072 looks in the skill rows and kind 32 in the bag. Any other kind is
	 * left unchanged. The greyed frame is the base id plus 90000000, and % 10000000 recovers the
	 * base: 5610000 greys to 95610000, and 95610000 % 10000000 gives 5610000 back. Buff items
	 * outside level range 219 always show the base frame. A missing entry leaves the slot greyed.
	 */
	private void refreshSlotState(MenuItem slot) {
		Value[] entry = null;
		if (slot.right == 131072) {
			entry = GameState.findRowByType(slot.value, GameState.skillRows);
		} else {
			if (slot.right != 32) {
				return;
			}
			ItemRecord item = GameState.findEntry(slot.value, GameState.bagItems, false);
			if (item != null) {
				// Items that fail the range check skip the canHold test entirely.
				if (!ItemRecord.isInLevelRange(219, item.serial)) {
					ImageCache icon = slot.getIcon();
					setSpriteFrame(slot.getId(), icon, icon.spriteId % 10000000);
					return;
				}
				entry = item.attributes;
			}
		}
		ImageCache icon = slot.getIcon();
		// The base frame is recovered with % 10000000 before any offset is added. Greying an
		// already greyed icon therefore gives the same frame and triggers no redraw.
		if (entry != null && GameState.localPlayer.canHold(entry)) {
			setSpriteFrame(slot.getId(), icon, icon.spriteId % 10000000);
		} else {
			setSpriteFrame(slot.getId(), icon, icon.spriteId % 10000000 + 90000000);
		}
	}

	public static void setQueueValue(int value, int extra) {
		// The value is the number of seconds paint counts down. The extra value is kept in right.
		// When the countdown reaches zero, 9 removes the toast, 7 removes it only once
		// CombatState.timerStart is non-zero, and any other value keeps it showing 0.
		floatingToast = new GlyphLabel(30, 24, 0, 0);
		floatingToast.setValue(value);
		floatingToast.right = extra;
		// Subtraction binds tighter than >>, so this centres the label: on a 240-wide screen with
		// a 30-wide label, (240 - 30) >> 1 gives 105.
		floatingToast.setPosition(GameView.screenWidth - floatingToast.width >> 1, GameView.screenHeight - floatingToast.height >> 1);
		toastStartTime = System.currentTimeMillis();
	}

	public static MainScene getInstance() {
		// Created on the first call, after which the same instance is returned.
		if (instance == null) {
			instance = new MainScene();
		}
		return instance;
	}

	public static void resetSelection() {
		// Clears the shared movement direction on Unit. No selection field of this class is
		// touched.
		Unit.moveDirection = 0;
	}

	/**
	 * Repaints part of the cached bottom strip. Slot 0 rebuilds the whole strip: tiled background,
	 * top edge lines, notice frame, all slot buttons and all command buttons. Any other value
	 * repaints only the element with that id.
	 */
	private void isConfirmKey(int slot) {
		// Shifts drawing up so that screen row screenHeight - 200 lands on row 0 of the 200-pixel
		// image. The reverse shift at the end must stay paired with this one, or later draws will
		// land off the image.
		backBuffer.translate(0, -(GameView.screenHeight - 200));
		if (slot == 0) {
			ImageCache tileSprite = new ImageCache(40014);
			int tileW = tileSprite.getWidth();
			int tileH = tileSprite.getHeight();
			// The tiling covers a whole screen, and only the translated bottom 200 rows land in
			// the image. The +1 covers a partial last tile: a 240-wide screen with 32-pixel tiles
			// gets 8 columns, which is 256 pixels.
			int cols = GameView.screenWidth / tileW + 1;
			int rows = GameView.screenHeight / tileH + 1;
			for (int col = 0; col < cols; ++col) {
				for (int row = 0; row < rows; ++row) {
					tileSprite.drawAt(backBuffer, col * tileW, row * tileH, 0);
				}
			}
			// Four one-pixel lines in different colours form the top edge of the strip, on screen
			// rows screenHeight - 200 through screenHeight - 197.
			backBuffer.setColor(5608323);
			backBuffer.drawLine(0, GameView.screenHeight - 200, GameView.screenWidth, GameView.screenHeight - 200);
			backBuffer.setColor(2315853);
			backBuffer.drawLine(0, GameView.screenHeight - 199, GameView.screenWidth, GameView.screenHeight - 199);
			backBuffer.setColor(3436125);
			backBuffer.drawLine(0, GameView.screenHeight - 198, GameView.screenWidth, GameView.screenHeight - 198);
			backBuffer.setColor(7710619);
			backBuffer.drawLine(0, GameView.screenHeight - 197, GameView.screenWidth, GameView.screenHeight - 197);
			Element listWidget = this.findElement(3036);
			int barX = listWidget.posX + listWidget.width;
			// Uses the same line count as showNotice. With lineHeight 16, 75 / 16 gives 4. With
			// lineHeight 20 it gives 3. The count never goes above 4.
			int visibleLines = 75 / PageLayout.lineHeight;
			if (visibleLines > 4) {
				visibleLines = 4;
			}
			int barHeight = visibleLines * PageLayout.lineHeight;
			// The notice frame spans from the right edge of 3036 to the left edge of 3008, with
			// its bottom 123 pixels above the screen bottom. This is where showNotice places the
			// message box.
			GameUtil.drawFrameBox(backBuffer, barX, GameView.screenHeight - barHeight - 123, this.findElement(3008).posX - this.findElement(3036).posX - this.findElement(3036).width, barHeight, true);
			backBuffer.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
			backBuffer.setColor(65280);
			backBuffer.drawRect(barX, GameView.screenHeight - barHeight - 123, this.findElement(3008).posX - this.findElement(3036).posX - this.findElement(3036).width, barHeight);
			// Ids 3028 through 3036 each get cornerSprite as a backdrop before the button paints
			// itself.
			for (int i = 3028; i <= 3036; ++i) {
				Element btn = this.findElement(i);
				this.cornerSprite.drawAt(backBuffer, btn.posX, btn.posY, 0);
				btn.paint(backBuffer);
			}
			for (int i = 3004; i <= 3009; ++i) {
				this.findElement(i).paint(backBuffer);
			}
		} else {
			this.findElement(slot).paint(backBuffer);
		}
		backBuffer.translate(0, GameView.screenHeight - 200);
	}

	@Override
	public final void handleKey(int eventType, int gameKeyCode, int pointerX, int pointerY) {
		// this.right holds the focused child id, the same id paint outlines. When a button other
		// than the 3012 list has focus and the confirm key arrives, only that button's action
		// runs. No world update or player input happens in that frame.
		if (this.right != -1 && this.right != 3012 && gameKeyCode == GameStrings.keyCodes[6]) {
			if (this.right == 3004) {
				ActionHandler.handleCommand();
			} else if (this.right == 3005) {
				// autoBattle opens panel 5 only when bit 0 of the map's posY is clear. Otherwise
				// panel 0 opens.
				if (autoBattle && (TileMap.getInstance().posY & 1) == 0) {
					this.gameActions.openPanel(5);
				} else {
					this.gameActions.openPanel(0);
				}
			} else if (this.right == 3009) {
				this.handleSoftKey(1);
			} else if (this.right == 3006) {
				this.handleSoftKey(2);
			} else if (this.right == 3007) {
				ActionHandler.getInstance().buildPartnerPicker(ActionHandler.getInstance().countActiveItems() > 0 ? GameStrings.actionLabels[12] : null);
			} else if (this.right == 3008) {
				this.handleRescue();
			} else if (this.right == 3013) {
				GameState.localPlayer.stopMoving(true, 0);
			} else if (this.right >= 3028) {
				ActionHandler.getInstance().runMenuAction(this.right % 1000);
			}
		} else {
			try {
				// While actionState / 10 is 64 or its last digit is 4, only key code 0 and
				// keyCodes[2] through [5] survive. Other keys become an empty event, and the
				// pointer is set to -1 so no tap is processed. For example, actionState 644
				// matches both tests and 14 matches the second.
				if (GameView.actionState / 10 == 64 || GameView.actionState % 10 == 4) {
					boolean gestureKey = gameKeyCode == 0 || gameKeyCode == GameStrings.keyCodes[2] || gameKeyCode == GameStrings.keyCodes[3] || gameKeyCode == GameStrings.keyCodes[4] || gameKeyCode == GameStrings.keyCodes[5];
					if (!gestureKey) {
						gameKeyCode = 0;
						eventType = 0;
					}
					pointerY = -1;
					pointerX = -1;
				}
				this.frameUpdater.update();
				int i;
				// Each step closes about a seventh of the remaining gap plus the sign of an odd
				// remainder: a gap of 50 moves 7, a gap of 9 moves 2. An effect is removed once
				// both gaps measured before the step are under 10. The loop runs backwards because
				// of that removal.
				for (i = this.floatingEffects.size() - 1; i >= 0; --i) {
					MenuItem buttonItem = (MenuItem) this.floatingEffects.elementAt(i);
					int dx = buttonItem.right - buttonItem.posX;
					int dy = buttonItem.bottom - buttonItem.posY;
					buttonItem.posX = (short) (buttonItem.posX + (dx / 7 + dx % 2));
					buttonItem.posY = (short) (buttonItem.posY + (dy / 7 + dy % 2));
					if (Math.abs(dx) < 10 && Math.abs(dy) < 10) {
						this.floatingEffects.removeElement(buttonItem);
					}
				}
				long currentTime = System.currentTimeMillis();
				// The countdown advances by whole seconds. A frame that arrives late catches up
				// one second per frame rather than all at once.
				if (countdownStart != 0L && currentTime - countdownStart > 1000L) {
					setElapsed(1000L, true);
				}
				if (GameState.cooldownList.size() > 0) {
					Vector buttons = new Vector();
					// Only slot buttons bound to a skill (131072) or an item (32) can show a
					// cooldown sweep.
					for (i = 3028; i <= 3035; ++i) {
						MenuItem slotButton = (MenuItem) this.findElement(i);
						if (slotButton != null && (slotButton.right == 131072 || slotButton.right == 32)) {
							buttons.addElement(slotButton);
						}
					}
					for (i = GameState.cooldownList.size() - 1; i >= 0; --i) {
						Value[] portalEntry = (Value[]) GameState.cooldownList.elementAt(i);
						// Entry field 22 holds the start time in ms and field 13 the cooldown
						// length, which may be negative. Remaining time uses the absolute value:
						// for a cooldown of 3000 started 1200 ms ago, remaining is 1800, and left
						// becomes height * 1800 / 3000, which is 60 percent of the button height.
						long expireTime = ((LongValue) portalEntry[22]).value;
						if (expireTime != 0L) {
							int cooldown = portalEntry[13].intValue();
							int remaining = Math.abs(cooldown) - (int) (currentTime - expireTime);
							if (portalEntry[1] != null) {
								// A ByteValue in field 3 marks a skill entry whose id is in field
								// 1. Any other value marks an item whose id is field 3 itself.
								int type = portalEntry[3] instanceof ByteValue ? 131072 : 32;
								int itemId = portalEntry[3] instanceof ByteValue ? portalEntry[1].intValue() : portalEntry[3].intValue();
								for (int j = buttons.size() - 1; j >= 0; --j) {
									MenuItem button = (MenuItem) buttons.elementAt(j);
									if (button != null && button.right == type && button.value == itemId) {
										if (remaining >= 0) {
											// A cooldown equal to -CombatState.cooldownBase keeps
											// the sweep at full height while running and skips
											// resetEffect when it ends.
											if (cooldown == -CombatState.cooldownBase) {
												button.left = button.height;
											} else {
												button.left = button.height * remaining / cooldown;
											}
										} else {
											button.left = -1;
											if (cooldown != -CombatState.cooldownBase) {
												button.resetEffect();
											}
										}
										// A matched button leaves the local list, so each button
										// takes its sweep from at most one entry per frame: the
										// first one met while walking the entries from the end.
										buttons.removeElement(button);
									}
								}
							}
							// A running entry is kept. An entry that has expired, or whose start
							// time is 0, has both fields zeroed and is dropped from the cooldown
							// list.
							if (remaining >= 0) {
								continue;
							}
						}
						portalEntry[13].setValue(0);
						portalEntry[22].setValue(0);
						GameState.cooldownList.removeElement(portalEntry);
					}
				}
				LocalPlayer player = GameState.localPlayer;
				if (player != null) {
					// The team state is read before GameState.updateAll. The auto-act and
					// member-refresh checks below use this earlier value.
					byte teamState = AppState.getTeamState();
					GameState.updateAll();
					tickAllWindows(GameState.mapObjects);
					tickAllWindows(GameState.monsterList);
					player.update();
					if (this.right != 3012 && !player.isBlocked(false)) {
						CombatState.cancelCastOnKey(player, gameKeyCode);
						boolean keyHandled;
						// An idle player (actionType not 6 and no route steps) gets the key
						// directly. While routing, a special code stops the route and is then
						// handled, unless the navigation bar is visible. Otherwise the key counts
						// as handled so the route continues.
						if (player.actionType != 6 && (player.path == null || player.path.size() == 0)) {
							keyHandled = player.handleKey(gameKeyCode);
						} else if (GameUtil.isSpecialCode(gameKeyCode) && player.path != null && !this.isNavigationVisible()) {
							player.stopMoving(true, -1);
							keyHandled = player.handleKey(gameKeyCode);
						} else {
							keyHandled = true;
						}
						// A target change refreshes every slot's greyed state, because requirement
						// checks depend on it.
						if (keyHandled && player.changeTarget(false)) {
							this.refreshAllSlots();
						}
						// In state 1 the camera follows the player's tile, and a key the player
						// did not handle cancels the move.
						if (player.state == 1) {
							if (!keyHandled) {
								player.cancelMove();
							}
							TileMap.getInstance().centerOn(player.tileX, player.tileY);
						}
					}
					if (LocalPlayer.autoMove && teamState == 0) {
						this.gameActions.autoAct();
					}
					// Member data is refreshed only in team state 1, while the game is running and
					// fewer than 9 session rows exist.
					if (teamState == 1 && GameStrings.running && GameState.sessionList.size() < 9) {
						this.gameActions.refreshMembers();
					}
					if (gameKeyCode == GameStrings.keyCodes[1]) {
						this.handleSoftKey(1);
					} else {
						// Confirm, unless the last key was keyCodes[14]. A dead player picks a
						// choice from the 3012 list. Choice 1 asks first through dialog id+8, and
						// onElementEvent case 8 then sends the same request. Other choices are sent
						// at once. A living player gets handleRescue.
						if (gameKeyCode == GameStrings.keyCodes[6] && GameView.lastKey != GameStrings.keyCodes[14]) {
							if (GameState.localPlayer.isBlocked(false)) {
								if (this.right == 3012) {
									int mode = ((ItemList) this.findElement(3012)).getSelectedIndex();
									if (mode == 1) {
										ScreenStack.openDialog("\u662f\u5426\u786e\u5b9a\u9009\u62e9" + ((ItemList) this.findElement(3012)).getText(), "", this.id + 8, -1, false, this, null);
										return;
									}
									// Sends the same request as event case 8, using the chosen
									// index as the mode byte.
									Packet.getInstance();
									Packet.send(1049, new ShortValue((short) 1), new ByteValue((byte) mode), new IntValue(GameState.localPlayer.getId()));
									GameView.setNetworkFlags(true, false);
								}
								return;
							}
							this.handleRescue();
							return;
						}
						// The back key tries three things in order. It stops a route unless
						// actionType is 3. Failing that, it clears the selection when bit 16 of
						// LocalPlayer.bitFlags is set and another unit is selected. Failing that,
						// it opens the second soft-key menu.
						if (gameKeyCode == GameStrings.keyCodes[0]) {
							if (GameState.localPlayer.path != null && GameState.localPlayer.actionType != 3) {
								GameState.localPlayer.stopMoving(true, -1);
							} else if ((LocalPlayer.bitFlags & 16) != 0 && MapUnit.getCurrentId() != -1 && MapUnit.getCurrentId() != GameState.localPlayer.getId()) {
								MapUnit.setSelected(null);
							} else {
								this.handleSoftKey(2);
							}
						} else if (this.right == 3012) {
							this.current.handleKey(eventType, gameKeyCode, pointerX, pointerY);
						}
					}
					// An empty event with an in-bounds pointer is a tap. The first matching area
					// wins: notice button, avatar corner, target frame, then the map.
					if (eventType == 0 && gameKeyCode == 0 && GameView.isInBounds(pointerX, pointerY)) {
						Element noticeButton = this.findElement(3003);
						// The notice button's tap area is 20 by 16 pixels from its top-left
						// corner, not its full element size.
						if (noticeButton.isVisible() && pointerX > noticeButton.posX && pointerX < noticeButton.posX + 20 && pointerY > noticeButton.posY && pointerY < noticeButton.posY + 16) {
							ActionHandler.getInstance().buildPartnerPicker(ActionHandler.getInstance().countActiveItems() > 0 ? GameStrings.actionLabels[12] : null);
						} else if (GameUtil.isInRect(pointerX, pointerY, 1, 20, 1, 20)) {
							AppState.openProfile(null, 0, 0, new IntValue(GameState.localPlayer.getId()));
						} else if (MapUnit.getSelected() != null && GameUtil.isInRect(pointerX, pointerY, GameView.screenWidth - this.bannerSprite.frameSize - this.goldIcon.frameSize, GameView.screenWidth - this.bannerSprite.frameSize, 0, 50)) {
							ActionHandler.handleCommand();
						} else if (!player.isBlocked(false) && !this.isNavigationVisible() && !TileMap.getInstance().hitTest(TileMap.getInstance().targetX + pointerX, TileMap.getInstance().targetY + pointerY)
								&& !GameUtil.isInRect(pointerX, pointerY, 0, GameView.screenWidth, TileMap.viewHeight, GameView.screenHeight) && player.canAct(false)) {
							CombatState.cancelCastOnKey(player, GameStrings.keyCodes[2]);
							LocalPlayer.refreshPending = true;
							// The tap is converted to a tile, a route is committed to it, and a
							// marker is shown at the destination.
							Segment cell = TileMap.getInstance().screenToTile(pointerX, pointerY);
							GameState.localPlayer.commitRoute(cell.column, cell.row, false, null);
							TileMap.getInstance().showMarker(cell.column, cell.row);
						}
					}
					this.refreshMapMarkers(false);
					// Every 30 seconds the heap is collected and the notice box drops its oldest line
					// without adding a line.
					if (System.currentTimeMillis() - this.lastGcTime > 30000L) {
						this.lastGcTime = System.currentTimeMillis();
						System.gc();
						this.showNotice("", true);
					}
				}
			} catch (Exception e) {
			}
		}
	}

	public final void addFloatingText(int itemId, int value, int prevX, int prevY, int nextX, int nextY) {
		MenuItem buttonItem = new MenuItem("", 0, 0);
		// The id assignment inside the condition copies the last effect's id. Ids then count up to
		// 3999 and wrap to 3100: after 3105 comes 3106, and after 3999 comes 3100. An empty list
		// starts at 3100.
		if (this.floatingEffects.size() > 0 && (buttonItem.id = ((MenuItem) this.floatingEffects.lastElement()).getId()) < 3999) {
			++buttonItem.id;
		} else {
			buttonItem.id = 3100;
		}
		buttonItem.value = itemId;
		// The value is kept both scaled by 10000 in left and as the plain badge number.
		buttonItem.left = value * 10000;
		buttonItem.right = nextX;
		buttonItem.bottom = nextY;
		// If an existing effect already sits at the start point, the new one starts (size - i) *
		// 10 pixels further right and up, clamped to the screen edges. With 3 effects and a match
		// at index 1, it shifts 20 right and 20 up. Only the first match counts.
		int i = 0;
		int size = this.floatingEffects.size();
		while (i <= size - 1) {
			MenuItem point = (MenuItem) this.floatingEffects.elementAt(i);
			if (point.posX == prevX && point.posY == prevY) {
				prevX += (size - i) * 10;
				prevY -= (size - i) * 10;
				if (prevX > GameView.screenWidth) {
					prevX = GameView.screenWidth;
				}
				if (prevY < 0) {
					prevY = 0;
				}
				break;
			}
			++i;
		}
		buttonItem.posX = (short) prevX;
		buttonItem.posY = (short) prevY;
		buttonItem.setVisible(true);
		buttonItem.setIcon(ItemRecord.createDefault(itemId));
		buttonItem.badge = value;
		this.floatingEffects.addElement(buttonItem);
	}

	@Override
	public final void onElementEvent(int eventData, Element sender) {
		int numId = sender.getId();
		boolean handled;
		// This code marks a menu choice. The chosen text comes from GameSession.getHeaderText(0)
		// and is matched against label strings in six stages. A stage that matches either opens a
		// follow-up menu through showOptions or closes the menus. An empty label matches nothing
		// but still counts as handled.
		if (eventData == 1789450000) {
			String label = GameSession.getHeaderText(0);
			if (!label.equals("")) {
				boolean done = true;
				String[] options = null;
				int[] colors = null;
				if (label.equals(GameStrings.actionLabels[106])) {
					ActionHandler.getInstance().showPanel(null, 0, 0);
				} else if (label.equals(GameStrings.actionLabels[63])) {
					options = new String[]{GameStrings.actionLabels[107], GameStrings.menuLabels[47], GameStrings.menuLabels[48], GameStrings.menuLabels[60], GameStrings.menuLabels[66], GameStrings.actionLabels[17], GameStrings.menuLabels[28], GameStrings.menuLabels[12]};
				} else if (label.equals(GameStrings.menuLabels[52])) {
					PetPanel.getInstance().createPetPanel();
				} else if (label.equals(GameStrings.menuLabels[73])) {
					// Bits 524288 and 2097152 of the map's posY block this entry and show a tip
					// instead.
					if ((TileMap.getInstance().posY & 524288) == 0 && (TileMap.getInstance().posY & 2097152) == 0) {
						if (AppState.getTeamState() > 0) {
							GameMenu.openDialog(null, -1, 0, 2);
						} else {
							AppState.openTeamPanel();
						}
					} else {
						ScreenStack.showTip(GameStrings.messages[599]);
					}
				} else if (label.equals(GameStrings.menuLabels[92])) {
					// The byte cost picks the option list. 0 gives two options. Any value up to 4,
					// negatives included, gives nine. Above 4 gives eight, because menuLabels[1]
					// is left out.
					byte cost = GameState.localPlayer.getCost();
					if (cost == 0) {
						options = new String[]{GameStrings.actionLabels[78], GameStrings.actionLabels[68]};
					} else if (cost <= 4) {
						options = new String[]{GameStrings.actionLabels[105], GameStrings.actionLabels[67], GameStrings.menuLabels[88], GameStrings.menuLabels[1], GameStrings.actionLabels[11], GameStrings.menuLabels[104], GameStrings.actionLabels[4], GameStrings.actionLabels[68], GameStrings.actionLabels[100]};
					} else {
						options = new String[]{GameStrings.actionLabels[105], GameStrings.actionLabels[67], GameStrings.menuLabels[88], GameStrings.actionLabels[11], GameStrings.menuLabels[104], GameStrings.actionLabels[4], GameStrings.actionLabels[68], GameStrings.actionLabels[100]};
					}
				} else if (label.equals(GameStrings.actionLabels[115])) {
					options = new String[]{GameStrings.menuLabels[79], GameStrings.menuLabels[53], GameStrings.menuLabels[86], "\u6392\u884c\u699c", GameStrings.menuLabels[159], GameStrings.menuLabels[119]};
					// With cargo 0 and a level above 59, the fifth option is drawn in
					// paletteColors[5] and the rest in paletteColors[0].
					if (GameState.localPlayer.getCargo() == 0 && GameState.localPlayer.getLevel() > 59) {
						colors = new int[]{GameStrings.paletteColors[0], GameStrings.paletteColors[0], GameStrings.paletteColors[0], GameStrings.paletteColors[0], GameStrings.paletteColors[5], GameStrings.paletteColors[0]};
					}
				} else if (label.equals(GameStrings.actionLabels[31])) {
					options = new String[]{GameStrings.menuLabels[103], GameStrings.menuLabels[69], GameStrings.menuLabels[67], GameStrings.menuLabels[139]};
				} else if (label.equals(GameStrings.actionLabels[58])) {
					ActionHandler.getInstance().buildPartnerPicker(ActionHandler.getInstance().countActiveItems() > 0 ? GameStrings.actionLabels[12] : null);
				} else {
					done = false;
				}
				if (done) {
					if (options != null) {
						GameSession.getInstance();
						GameSession.showOptions(colors, options, this);
					} else {
						GameSession.closeWindows();
					}
				}
				// Second stage: choices from the submenus opened by the first stage, many of which
				// build a further submenu in options2.
				if (!done) {
					done = true;
					String[] options2 = null;
					if (label.equals(GameStrings.actionLabels[107])) {
						AppState.openProfile(null, 0, 0, new IntValue(GameState.localPlayer.getId()));
					} else if (label.equals(GameStrings.menuLabels[47])) {
						AppState.openProfile(null, 0, 2, new IntValue(GameState.localPlayer.getId()));
					} else if (label.equals(GameStrings.menuLabels[48])) {
						ActionHandler.getInstance();
						ActionHandler.onChoice(null, 1);
					} else if (label.equals(GameStrings.menuLabels[60])) {
						ActionHandler.getInstance();
						ActionHandler.openSecond();
					} else if (label.equals(GameStrings.menuLabels[66])) {
						ActionHandler.getInstance();
						ActionHandler.setupPage(null, 0);
					} else if (label.equals(GameStrings.actionLabels[17])) {
						GameMenu.openWindow(null, 1, 0);
					} else if (label.equals(GameStrings.menuLabels[28])) {
						AppState.openRecords(null, 3, 0);
					} else if (label.equals(GameStrings.menuLabels[107])) {
						GameMenu.openTarget(0, 1, 0);
					} else if (label.equals(GameStrings.menuLabels[12])) {
						GameMenu.openTarget(0, 0, GameState.lastTarget != null ? GameState.lastTarget.getId() : GameState.localPlayer.getId());
					} else if (label.equals(GameStrings.menuLabels[128])) {
						Packet.getInstance();
						Packet.send(1132, new ShortValue((short) 37), new IntValue(GameState.lastTarget.getId()));
					} else if (label.equals(GameStrings.actionLabels[105])) {
						GameMenu.openPage(0, 0);
					} else if (label.equals(GameStrings.actionLabels[67])) {
						GameMenu.openForm(null, 0);
					} else if (label.equals(GameStrings.menuLabels[88])) {
						options2 = new String[]{GameStrings.actionLabels[28], GameStrings.actionLabels[26], GameStrings.actionLabels[144]};
					} else if (label.equals(GameStrings.menuLabels[1])) {
						ActionHandler.getInstance().showPanel(null, 5, 9);
					} else if (label.equals(GameStrings.actionLabels[11])) {
						GameMenu.openPage(10, 0);
					} else if (label.equals(GameStrings.menuLabels[104])) {
						GameMenu.openDialog(null, 0, 0, 1);
					} else if (!label.equals(GameStrings.actionLabels[4]) && !label.equals(GameStrings.actionLabels[78])) {
						if (label.equals(GameStrings.actionLabels[68])) {
							GameMenu.openList(null, 2, 0);
						} else if (label.equals(GameStrings.actionLabels[100])) {
							Packet.getInstance();
							Packet.send(1107, new ShortValue((short) 3));
						} else if (label.equals(GameStrings.menuLabels[79])) {
							AppState.openTab(null, 0);
						} else if (label.equals(GameStrings.menuLabels[53])) {
							GameMenu.openSection(0);
						} else if (label.equals(GameStrings.menuLabels[86])) {
							ActionHandler.fillOptionLabels(ScreenStack.createPanel(38), 0, 0, 38002);
							Packet.getInstance();
							Packet.send(1132, new ShortValue((short) 28));
						} else if (label.equals("\u6392\u884c\u699c")) {
							ActionHandler.getInstance();
							ActionHandler.setupPage(null, 1);
						} else if (label.equals(GameStrings.menuLabels[159])) {
							work.widget.GameScene rankScreen = ScreenStack.createPanel(38);
							Packet.getInstance();
							Packet.send(1312, new ShortValue((short) 11), new IntValue(GameState.localPlayer.getId()));
							rankScreen.setTitle(GameStrings.menuLabels[159]);
							ActionHandler.fillOptionLabels(rankScreen, 0, 0, 38002);
						} else if (label.equals(GameStrings.menuLabels[119])) {
							AppState.openTab(null, 5);
						} else if (label.equals(GameStrings.menuLabels[139])) {
							Packet.getInstance();
							Packet.send(2032, new ShortValue((short) 0), new ShortValue((short) 0), new IntValue(150002), new ShortValue((short) 0), new ByteValue((byte) 0), new ByteValue((byte) 102), new StringValue(""));
						} else if (label.equals(GameStrings.menuLabels[103])) {
							GameMenu.openWindow(null, 22, 0);
						} else if (label.equals(GameStrings.menuLabels[69])) {
							AppState.openRecords(null, 0, 0);
						} else if (label.equals(GameStrings.menuLabels[67])) {
							AppState.openRecords(null, 2, 0);
						} else {
							done = false;
						}
					} else {
						GameMenu.openTab(null, 12);
					}
					if (done) {
						if (options2 != null) {
							GameSession.getInstance();
							GameSession.showOptions(null, options2, this);
						} else {
							GameSession.closeWindows();
						}
					}
				}
				// Third stage: choices from the menuLabels[88] submenu and a few direct entries.
				// Each closes the menus.
				if (!done) {
					done = true;
					if (label.equals(GameStrings.actionLabels[28])) {
						GameMenu.openWindowAt(null, 31, 0, 0);
					} else if (label.equals(GameStrings.actionLabels[26])) {
						AppState.openStore(null, 2, 37);
					} else if (label.equals(GameStrings.actionLabels[144])) {
						GameMenu.openWindowAt(null, 34, 0, 0);
					} else if (label.equals(GameStrings.menuLabels[87])) {
						Protocol.sendRequest((short) 228, 0, (short) 0, (short) 0, GameState.localPlayer.getId());
					} else if (label.equals(GameStrings.menuLabels[40])) {
						AppState.openTab(null, 3);
					} else {
						done = false;
					}
					if (done) {
						GameSession.closeWindows();
					}
				}
				// Fourth stage: entries from the second soft-key menu, some of which open another
				// submenu.
				if (!done) {
					done = true;
					String[] options4 = null;
					if (label.equals(GameStrings.actionLabels[50])) {
						options4 = new String[]{GameStrings.actionLabels[9], GameStrings.actionLabels[132]};
					} else if (GameStrings.menuLabels[17].equals(label)) {
						this.gameActions.selectChannel(0);
					} else if (label.equals(GameStrings.actionLabels[81])) {
						options4 = new String[]{GameStrings.actionLabels[79], GameStrings.menuLabels[54], GameStrings.menuLabels[39]};
					} else if (label.equals(GameStrings.actionLabels[119])) {
						Packet.getInstance();
						Packet.send(1531, new ByteValue((byte) 7));
					} else if (label.endsWith(GameStrings.menuLabels[89])) {
						// When byte stat 41 is 1, actionLabels[133] leads the list and
						// menuLabels[171] is left out.
						if (GameState.localPlayer.getByteStat(41) == 1) {
							options4 = new String[]{GameStrings.actionLabels[133], GameStrings.actionLabels[82], GameStrings.messages[443], GameStrings.menuLabels[198], GameStrings.actionLabels[147], GameStrings.menuLabels[170]};
						} else {
							options4 = new String[]{GameStrings.actionLabels[82], GameStrings.messages[443], GameStrings.menuLabels[198], GameStrings.actionLabels[147], GameStrings.menuLabels[171], GameStrings.menuLabels[170]};
						}
					} else {
						done = false;
					}
					if (done) {
						if (options4 != null) {
							GameSession.getInstance();
							GameSession.showOptions(null, options4, this);
						} else {
							GameSession.closeWindows();
						}
					}
				}
				// Fifth stage: choices from the fourth stage's submenus.
				if (!done) {
					done = true;
					if (label.equals(GameStrings.actionLabels[9])) {
						// Below level 5 only a tip is shown. Otherwise the four shop pages are
						// replaced with empty vectors before request 1508 is sent and the panel
						// opens.
						if (GameState.localPlayer.getLevel() >= 5) {
							this.gameActions.shopPages = new Vector[]{new Vector(), new Vector(), new Vector(), new Vector()};
							Packet.getInstance();
							Packet.send(1508, new ByteValue((byte) 1));
							GameView.setNetworkFlags(true, false);
							ActionHandler.getInstance().showPanel(null, 2, 1);
						} else {
							ScreenStack.showTip("\u60a8\u9700\u8981\u8fbe\u52305\u7ea7\u624d\u80fd\u4f7f\u7528\u5546\u57ce\u3002");
						}
					} else if (label.equals(GameStrings.actionLabels[132])) {
						GameMenu.openStorePage();
					} else if (label.equals(GameStrings.actionLabels[79])) {
						this.gameActions.selectChannel(1);
					} else if (label.equals(GameStrings.menuLabels[54])) {
						AppState.openContacts(null, 0);
					} else if (label.equals(GameStrings.menuLabels[39])) {
						this.gameActions.openSearch(null);
					} else if (label.equals(GameStrings.actionLabels[133])) {
						AppState.openSecurity(1);
					} else if (label.equals(GameStrings.actionLabels[82])) {
						ActionHandler.getInstance();
						ActionHandler.openOptions(null);
					} else if (label.equals(GameStrings.messages[443])) {
						InputForm.show(GameStrings.messages[375], 100, 0, "", this);
					} else if (label.equals(GameStrings.menuLabels[198])) {
						AppState.openRecords(null, 1, 0);
					} else if (label.equals(GameStrings.actionLabels[147])) {
						Packet.getInstance();
						Packet.send(2032, new ShortValue((short) 0), new ShortValue((short) 0), new IntValue(150000), new ShortValue((short) 0), new ByteValue((byte) 0), new ByteValue((byte) 102), new StringValue(""));
					} else if (label.equals(GameStrings.menuLabels[171])) {
						AppState.openQuery(null, "\u6253\u5f00\u52a0\u9501", "", new Value[]{new IntValue(1205), new ShortValue((short) 7)}).setTitle("\u5b89\u5168\u9501\u8bf4\u660e");
					} else if (label.equals(GameStrings.menuLabels[170])) {
						// The two-choice dialog uses ordinal 9. Its selection is read back by case
						// 9 below.
						ScreenStack.openDialog("", "", this.id + 9, -1, false, this, new String[]{"\u91cd\u65b0\u767b\u5f55", "\u5207\u6362\u89d2\u8272"});
					} else {
						done = false;
					}
					if (done) {
						GameSession.closeWindows();
					}
				}
				// Sixth stage: target menu entries built by handleSoftKey keys 3 to 5, acting on
				// GameState.lastTarget.
				if (!done) {
					done = true;
					if (label.equals(GameStrings.actionLabels[2])) {
						AppState.openProfile(null, 10, 0, new IntValue(GameState.lastTarget.getId()));
					} else if (label.equals(GameStrings.actionLabels[23])) {
						GameSession.sendFeedback(GameState.lastTarget.getId(), GameState.lastTarget.getName());
					} else if (label.equals(GameStrings.actionLabels[12])) {
						ActionHandler.getInstance().startChat(GameState.lastTarget.getName(), "");
					} else if (GameStrings.actionLabels[22].equals(label)) {
						if (GameState.lastTarget != null) {
							AppState.confirmWith(GameState.lastTarget.getId());
						}
					} else if (label.equals(GameStrings.menuLabels[153])) {
						if (GameState.lastTarget != null) {
							ActionHandler.sendRequest(GameState.lastTarget.getId(), 2);
						} else {
							ActionHandler.getInstance().showPanel(null, 5, 2);
						}
					} else if (label.equals(GameStrings.actionLabels[20])) {
						if (GameState.lastTarget != null) {
							Packet.getInstance();
							Packet.send(1056, new ShortValue((short) 1), new IntValue(GameState.lastTarget.getId()));
						} else {
							ActionHandler.getInstance().showPanel(null, 5, 1);
						}
					} else if (label.equals(GameStrings.actionLabels[72])) {
						if (GameState.lastTarget != null) {
							this.showMessage("", GameStrings.messages[272] + GameState.lastTarget.getName(), (byte) 21, (byte) 22);
							// The target id is stored in selectedRow. The dialog's ordinal 22
							// returns through case 21 below, which sends the id and clears it.
							GameState.selectedRow = new IntValue(GameState.lastTarget.getId());
						}
					} else if (label.equals(GameStrings.messages[34])) {
						if (GameState.lastTarget != null) {
							String[] items = new String[]{GameStrings.messages[30], GameStrings.messages[31], GameStrings.messages[32], GameStrings.messages[33]};
							// The reason list's confirm ordinal 23 returns to case 23, which sends
							// the chosen index plus one.
							ScreenStack.openDialog(GameStrings.messages[35] + GameState.lastTarget.getName() + GameStrings.messages[36], "", this.id + 23, this.id + 24, false, this, items);
							GameState.selectedRow = new IntValue(GameState.lastTarget.getId());
						}
					} else if (label.equals(GameStrings.menuLabels[55])) {
						Packet.getInstance();
						Packet.send(1132, new ShortValue((short) 4), new IntValue(GameState.lastTarget.getId()));
					} else if (label.equals(GameStrings.menuLabels[56])) {
						Packet.getInstance();
						Packet.send(1132, new ShortValue((short) 1), new IntValue(GameState.lastTarget.getId()));
					} else {
						done = false;
					}
					if (done) {
						GameSession.closeWindows();
					}
				}
				handled = true;
			} else {
				handled = false;
			}
		} else if (eventData / 1000 == 3) {
			switch (eventData % 1000) {
			case 6:
				work.widget.GameScene sendDialog = ScreenStack.findByKind(1);
				// Data slot 2 of the kind-1 dialog holds the packet fields. Field 2 is zeroed, and
				// if text input 1003 is shown its text replaces the last field before the whole
				// array is sent.
				Value[] info = (Value[]) sendDialog.getData(2);
				info[2].setValue(0);
				if (sendDialog.findElement(1003).isVisible()) {
					((StringValue) info[info.length - 1]).setText(sendDialog.findElement(1003).getText());
				}
				Packet.getInstance();
				Packet.sendFrom(info, 0);
				// For packet 1023 with sub-code 55, the send time is recorded in lookupTable under
				// the id in field 3.
				if (info[0].intValue() == 1023 && info[1].intValue() == 55) {
					GameState.lookupTable.put(new Integer(info[3].intValue()), new Long(System.currentTimeMillis()));
				}
				handled = true;
				break;
			case 7:
				Packet.getInstance();
				// Confirmation from handleRescue. It sends request 1049 with mode 0 for the
				// currently chosen unit.
				Packet.send(1049, new ShortValue((short) 1), new ByteValue((byte) 0), new IntValue(MapUnit.getCurrentId()));
				GameView.setNetworkFlags(true, false);
				handled = true;
				break;
			case 8:
				Packet.getInstance();
				Packet.send(1049, new ShortValue((short) 1), new ByteValue((byte) 1), new IntValue(GameState.localPlayer.getId()));
				GameView.setNetworkFlags(true, false);
				handled = true;
				break;
			case 9:
				work.widget.GameScene exitDialog = ScreenStack.findByKind(1);
				if (exitDialog != null) {
					// Choice 0 and choice 1 each open a wait dialog and store three things on the
					// exit dialog: a deadline 10 seconds ahead in data 1, mode 1 or 2 in data 9,
					// and the message in data 10. Button 1004 is then hidden.
					switch (((ItemList) exitDialog.findElement(1006)).getSelectedIndex()) {
					case 0:
						AppState.getInstance();
						AppState.openDialog("\u6b63\u5728\u9000\u51fa\u6e38\u620f\u3002\u3002\u3002_*2", "", 126, 126, false, null, exitDialog, null);
						exitDialog.setData(1, new LongValue(System.currentTimeMillis() + 10000L));
						exitDialog.setData(9, new IntValue(1));
						exitDialog.setData(10, new StringValue("\u6b63\u5728\u9000\u51fa\u6e38\u620f\u3002\u3002\u3002_*2"));
						exitDialog.hide(1004);
						break;
					case 1:
						AppState.getInstance();
						AppState.openDialog("\u51c6\u5907\u5207\u6362\u89d2\u8272\u3002\u3002\u3002_*2", "", 125, 125, false, null, exitDialog, null);
						exitDialog.setData(1, new LongValue(System.currentTimeMillis() + 10000L));
						exitDialog.setData(9, new IntValue(2));
						exitDialog.setData(10, new StringValue("\u51c6\u5907\u5207\u6362\u89d2\u8272\u3002\u3002\u3002_*2"));
						exitDialog.hide(1004);
						break;
					default:
						break;
					}
				}
				// Reported as not handled, so the route-stop check at the end still runs.
				handled = false;
				break;
			case 10:
				Packet.getInstance();
				Packet.send(1023, new ShortValue((short) 9));
				Packet.getInstance();
				Packet.send(1023, new ShortValue((short) 11), new IntValue(GameState.localPlayer.getId()));
				ScreenStack.closeKind(43);
				handled = true;
				break;
			case 12:
				AppState.confirm();
				handled = true;
				break;
			case 14:
				AppState.confirmWith(GameState.localPlayer.getId());
				handled = true;
				break;
			case 21:
				Packet.getInstance();
				Packet.send(1132, new ShortValue((short) 26), GameState.selectedRow);
				GameState.selectedRow = null;
				handled = true;
				break;
			case 23:
				work.widget.GameScene reportDialog = ScreenStack.findByKind(1);
				if (reportDialog != null) {
					Packet.getInstance();
					Packet.send(1701, new ShortValue((short) 1), GameState.selectedRow, new ByteValue((byte) (((ItemList) reportDialog.findElement(1006)).getSelectedIndex() + 1)));
				}
				GameState.selectedRow = null;
				handled = true;
				break;
			case 25:
				Packet.getInstance();
				Packet.send(1107, new ShortValue((short) 30), (IntValue) GameState.selectedRow);
				GameState.selectedRow = null;
				handled = true;
				break;
			case 26:
				Packet.getInstance();
				Packet.send(1107, new ShortValue((short) 25), (IntValue) GameState.selectedRow);
				GameState.selectedRow = null;
				handled = true;
				break;
			case 27:
				Packet.getInstance();
				Packet.send(1107, new ShortValue((short) 40), (StringValue) GameState.selectedRow);
				GameState.selectedRow = null;
				handled = true;
				break;
			case 28:
				Packet.getInstance();
				Packet.send(1107, new ShortValue((short) 41), (StringValue) GameState.selectedRow);
				GameState.selectedRow = null;
				handled = true;
				break;
			case 29:
				Packet.getInstance();
				Packet.send(1157, new ShortValue((short) 3), new IntValue(GameState.localPlayer.getId()), GameState.selectedRow);
				GameState.selectedRow = null;
				handled = true;
				break;
			case 30:
				AppState.confirmed = true;
				handled = true;
				break;
			case 31:
				Packet.getInstance();
				Packet.send(1158, new ByteValue((byte) 6), new IntValue(GameState.localPlayer.getId()), GameState.selectedRow);
				GameState.selectedRow = null;
				handled = true;
				break;
			case 46:
				Packet.getInstance();
				Packet.send(1403, new ShortValue((short) 18), new IntValue(ActionHandler.getInstance().equipSlots[1].intValue()), (IntValue) GameState.selectedRow, new IntValue(0), new IntValue(ActionHandler.getInstance().equipSlots[4].intValue()), new ByteValue((byte) ActionHandler.getInstance().equipSlots[5].intValue()), new IntValue(ActionHandler.getInstance().equipSlots[6].intValue()), new ByteValue((byte) ActionHandler.getInstance().equipSlots[7].intValue()), new ByteValue((byte) ActionHandler.getInstance().equipSlots[8].intValue()));
				ActionHandler.getInstance().equipSlots = null;
				GameState.selectedRow = null;
				handled = true;
				break;
			case 47:
			case 56:
				GameState.selectedRow = null;
				handled = true;
				break;
			case 50:
				AppState.openSecurity(1);
				handled = true;
				break;
			case 52:
			case 53:
				Packet.getInstance();
				// Ordinals 52 and 53 become mode bytes 0 and 1.
				Packet.send(1170, new ShortValue((short) 0), GameState.selectedRow, new ByteValue((byte) (eventData % 1000 - 52)));
				GameState.selectedRow = null;
				handled = true;
				break;
			case 55:
				Packet.getInstance();
				Packet.send(1176, new ShortValue((short) 4), GameState.selectedRow);
				GameState.selectedRow = null;
				handled = true;
				break;
			default:
				handled = false;
				break;
			}
		} else {
			// Any other event code counts as handled and leaves the route alone.
			handled = true;
		}

		// An unhandled event stops an active route, unless it came from element 3001 or the
		// player's actionType is 3.
		if (!handled && numId != 3001 && GameState.localPlayer.path != null && GameState.localPlayer.actionType != 3) {
			GameState.localPlayer.stopMoving(true, -1);
		}
	}

	@Override
	public final void onCommand(int commandId, EventListener source) {
		// Commands 28 to 35 focus slots 3028 to 3035: command 30 focuses 3030. The focus lasts
		// until the next paint, which draws its outline.
		if (27 < commandId && commandId < 36) {
			this.focus(commandId - 27 + 3028 - 1);
		}
		ActionHandler.getInstance().runMenuAction(commandId);
	}

	@Override
	public final void paint(Graphics paintArea) {
		try {
			// The map always draws. With TileMap.hideHud set, nothing else is painted.
			TileMap.getInstance().paintMap(paintArea);
			if (!TileMap.hideHud) {
				try {
					// darken everything except a spotlight around the player
					if (CombatState.rangeLimit != -1 && mapImage != null) {
						// The image is one quarter of the spotlight, so the full spotlight is
						// twice these sizes in each direction.
						int halfW = mapImage.getWidth();
						int halfH = mapImage.getHeight();
						if (GameState.localPlayer != null) {
							LocalPlayer focusPlayer = GameState.localPlayer;
							int screenX = TileMap.getInstance().toScreenX(focusPlayer.pixelX);
							// The tile height at the player's tile is subtracted so the spotlight
							// follows the drawn sprite, not its ground point.
							int screenY = TileMap.getInstance().toScreenY(focusPlayer.pixelY) - TileMap.getInstance().tileAt(focusPlayer.tileX, focusPlayer.tileY);
							int left = screenX - halfW;
							if (left < 0) {
								left = 0;
							} else if (halfW * 2 + left > GameView.screenWidth) {
								left = GameView.screenWidth - halfW * 2;
							}
							// The player sits three quarters of the way down the spotlight. With a
							// quarter height of 40 and the player at y 150, top is 150 - 60, which
							// is 90. Both axes are clamped so the spotlight stays on screen.
							int top = screenY - halfH * 3 / 2;
							if (top < 0) {
								top = 0;
							} else if (halfH * 2 + top > GameView.screenHeight) {
								top = GameView.screenHeight - halfH * 2;
							}
							// Four black rectangles cover everything around the spotlight: above,
							// below, left and right.
							paintArea.setColor(0);
							paintArea.fillRect(0, 0, GameView.screenWidth, top);
							paintArea.fillRect(0, halfH * 2 + top, GameView.screenWidth, GameView.screenHeight - (halfH * 2 + top));
							paintArea.fillRect(0, top, left, halfH * 2);
							paintArea.fillRect(halfW * 2 + left, top, GameView.screenWidth - (halfW * 2 + left), halfH * 2);
							paintArea.drawImage(mapImage, left, top, 0);
							// The other three quarters are drawn with mirror transforms 2, 1 and 3
							// into the top-right, bottom-left and bottom-right positions.
							SpriteSheet.drawSprite(paintArea, mapImage, 0, 0, halfW, halfH, 2, left + halfW, top, 0);
							SpriteSheet.drawSprite(paintArea, mapImage, 0, 0, halfW, halfH, 1, left, top + halfH, 0);
							SpriteSheet.drawSprite(paintArea, mapImage, 0, 0, halfW, halfH, 3, left + halfW, top + halfH, 0);
						}
					}
				} catch (Exception e) {
				}
				// The cached bottom strip is copied each frame, so the slot and button chrome is
				// not repainted here.
				paintArea.drawImage(backgroundImage, 0, GameView.screenHeight - 200, 0);
				// Party frames appear only in a team with more than one session row. They show up
				// to 5 members other than the local player, stacked 33 pixels apart from y 50.
				if (GameState.localPlayer != null && AppState.getTeamState() > 0 && GameState.sessionList.size() > 1) {
					int playerId = GameState.localPlayer.getId();
					int size = GameState.sessionList.size();
					int shown = 0;
					for (int i = 0; i < size && shown < 5; i++) {
						Value[] member = (Value[]) GameState.sessionList.elementAt(i);
						if (member[0].intValue() != playerId) {
							short memberLevel = ((ShortValue) member[2]).value;
							// Member stats are read as unsigned 16-bit values, and current values
							// are capped at their maximum before the bars are drawn.
							int hp = GameUtil.toUnsignedShort(member[4].intValue());
							int maxHp = GameUtil.toUnsignedShort(member[3].intValue());
							int mp = GameUtil.toUnsignedShort(member[6].intValue());
							int maxMp = GameUtil.toUnsignedShort(member[7].intValue());
							int rank = GameUtil.toUnsignedShort(member[5].intValue());
							int shownHp = hp > maxHp ? maxHp : hp;
							int shownMp = mp > maxMp ? maxMp : mp;
							int rowY = shown * 33 + 50;
							int rowX = shown * 0;
							shown++;
							this.rowFrame.drawAt(paintArea, rowX, rowY, 0);
							GameUtil.drawProgressBar(paintArea, rowX + 22, rowY + 9, 26, 3, shownHp, maxHp, GameStrings.paletteColors[3], false);
							GameUtil.drawProgressBar(paintArea, rowX + 22, rowY + 16, 26, 3, shownMp, maxMp, GameStrings.paletteColors[8], false);
							this.iconSlot.setValue(memberLevel);
							this.iconSlot.setPosition(rowX + 6, rowY + 25);
							this.iconSlot.paint(paintArea);
							new ImageCache(this.levelIconIds[(rank - 1) % this.levelIconIds.length] * 10000).drawAt(paintArea, rowX + 2, rowY + 5, 0);
						}
					}
				}

				MapUnit target = MapUnit.getSelected();
				if (target != null) {
					int frameRight = GameView.screenWidth - 80;
					int level = target.getLevel();
					int hp = target.getCurrentHealth();
					int maxHp = target.getMaxHealth();
					int mp = target.getCurrentMana();
					int maxMp = target.getMaxMana();
					int rank = target.getRank() - 1;
					if (hp > maxHp) {
						hp = maxHp;
					}
					if (mp > maxMp) {
						mp = maxMp;
					}
					// At most six buffs are drawn, indices 5 down to 0, spaced 10 pixels leftwards
					// from the frame's right edge.
					int buffIndex = target.buffs.size() - 1;
					if (buffIndex > 5) {
						buffIndex = 5;
					}
					for (; buffIndex >= 0; buffIndex--) {
						((ImageCache) ((Object[]) target.buffs.elementAt(buffIndex))[1]).drawAt(paintArea, frameRight - buffIndex * 10 - 10, this.goldIcon.getHeight(), 0);
					}
					int frameX = frameRight - 80;
					this.goldIcon.drawAt(paintArea, frameX, 0, 0);
					// The bar is shifted right by the missing share so it empties from the left:
					// hp 30 of 60 shifts it 25 of its 50 pixels.
					GameUtil.drawProgressBar(paintArea, (maxHp - hp) * 50 / maxHp + (frameX + 6), 9, 50, 3, hp, maxHp, GameStrings.paletteColors[3], false);
					GameUtil.drawProgressBar(paintArea, (maxMp - mp) * 50 / maxMp + (frameX + 6), 16, 50, 3, mp, maxMp, GameStrings.paletteColors[8], false);
					this.iconSlot.setValue(level);
					this.iconSlot.setPosition(frameX + 39, 22);
					this.iconSlot.paint(paintArea);
					// A rank of 0 or less gives a negative index here, so the rank icon is
					// skipped.
					if (rank >= 0) {
						new ImageCache(this.levelIconIds[rank % this.levelIconIds.length] * 10000).drawAt(paintArea, frameX + 59, 5, 0);
					}
				}

				if (progressPercent >= 0) {
					ImageCache[] progressParts = new ImageCache[]{new ImageCache(6003), new ImageCache(6004), new ImageCache(6005)};
					// Evaluates (screenWidth - 258 + 91) >> 1. A 240-wide screen gives 36.
					int barX = GameView.screenWidth - 258 + 91 >> 1;
					progressParts[1].drawAt(paintArea, barX, 40, 0);
					GameUtil.saveClip(paintArea);
					// The empty share of the 91-pixel track: at 40 percent it is 60 * 91 / 100,
					// which is 54. The fill is clipped to start that far in, and the end cap is
					// drawn at the fill edge.
					int emptyWidth = Math.abs(100 - progressPercent) * 91 / 100;
					int fillX = barX + 38;
					paintArea.setClip(fillX + emptyWidth, 40, 129 - emptyWidth, progressParts[0].getHeight());
					progressParts[0].drawAt(paintArea, fillX, 40, 0);
					GameUtil.restoreClip(paintArea);
					progressParts[2].drawAt(paintArea, fillX + emptyWidth - 2, (progressParts[0].getHeight() - progressParts[2].getHeight()) / 2 + 40, 0);
				}

				if (cursorSprite != null) {
					cursorSprite.drawAt(paintArea, GameView.screenWidth - 80 - cursorSprite.frameSize, 40, 0);
				}

				// drawMenu returns the y where the clock line goes.
				int textY = GameUtil.drawMenu(paintArea, GameState.pageList);
				long currentTime = System.currentTimeMillis();
				// Rebuilt during the first second of each minute or when no text exists yet, so
				// the shown minute lags by at most one minute.
				if (currentTime / 1000L % 60L == 0L || clockText == null) {
					// clock text in UTC+8
					long seconds = (currentTime + 28800000L) / 1000L % 86400L;
					StringBuffer buffer = GameUtil.appendLong(null, seconds / 3600L);
					GameUtil.appendString(buffer, ":");
					// Minutes under 10 get a leading zero, because seconds % 3600 < 600 means
					// fewer than 10 minutes: 13:05 prints as "13:05". Hours are not padded.
					if (seconds % 3600L < 600L) {
						GameUtil.appendLong(buffer, 0L);
					}
					GameUtil.appendLong(buffer, seconds % 3600L / 60L);
					clockText = buffer.toString();
				}

				GameUtil.drawShadowText(paintArea, clockText, GameView.screenWidth - GameStrings.font.stringWidth(clockText), textY, 65280, 0);
				long now = System.currentTimeMillis();
				if (now - lastTextRefresh > 400L) {
					short lineY = (short) (GameView.screenHeight / 7 + 15);
					int margin = GameView.screenWidth / 24;
					int textX = GameView.screenWidth - GameStrings.font.stringWidth(GameStrings.actionLabels[62]) - margin;
					// While items are active, this runs on every pass of the refresh window and
					// flips the notice button between shown and hidden. With no active items it
					// stays hidden.
					if (ActionHandler.getInstance().countActiveItems() > 0 && !this.findElement(3003).isVisible()) {
						this.reveal(3003);
					} else {
						this.hide(3003);
					}
					if (!statusText.equals("")) {
						GameUtil.drawText(paintArea, statusText, textX, lineY, GameStrings.paletteColors[3]);
						lineY += GameStrings.fontHeight;
					}
					if (!tipText.equals("")) {
						GameUtil.drawText(paintArea, tipText, textX, lineY, GameStrings.paletteColors[4]);
					}
					if (now - lastTextRefresh > 800L) {
						lastTextRefresh = now;
					}
				}

				// Every slot's effect is drawn and advanced each frame, whether or not it is
				// bound.
				for (int i = 3028; i <= 3035; ++i) {
					MenuItem slot = (MenuItem) this.findElement(i);
					slot.drawEffect(paintArea, 0);
					slot.tickEffect(paintArea);
				}

				LocalPlayer player = GameState.localPlayer;
				if (player != null) {
					// The player's own buffs, up to six, are drawn rightwards along y 40 from the
					// left edge.
					int buffIndex = player.buffs.size() - 1;
					if (buffIndex > 5) {
						buffIndex = 5;
					}
					for (; buffIndex >= 0; buffIndex--) {
						((ImageCache) ((Object[]) player.buffs.elementAt(buffIndex))[1]).drawAt(paintArea, buffIndex * 10 + 0, 40, 0);
					}
					int level = player.getLevel();
					int hp = player.getProp(10);
					int maxHp = player.getProp(11);
					int mp = player.getProp(12);
					int maxMp = player.getProp(13);
					int exp = player.getProp(18);
					int maxExp = player.getProp(19);
					short avatarFrame = player.getAvatarFrame();
					int avatarVariant = player.getByteStat(6) / 10;
					int rank = player.getRank() - 1;
					// The avatar sequence is avatarFrame when byte stat 6 / 10 is 1, and
					// avatarFrame + 8 otherwise.
					this.statusIndicator.setSequenceNow(avatarFrame + (avatarVariant == 1 ? 0 : 8));
					this.statusIndicator.drawFrame(0, 0, paintArea);
					this.statusIndicator.advanceFrame();
					// Bars are drawn by clipping a full-width sprite to the filled share of 72
					// pixels: hp 50 of 200 shows 18 pixels.
					paintArea.setClip(26, 9, hp * 72 / maxHp, 4);
					this.hpBarCap.drawAt(paintArea, 26, 9, 0);
					paintArea.setClip(26, 15, mp * 72 / maxMp, 4);
					this.mpBarCap.drawAt(paintArea, 26, 15, 0);
					paintArea.setClip(3, 9, 22, 22);
					new ImageCache(this.levelIconIds[rank % this.levelIconIds.length] * 10000).drawAt(paintArea, 3, 9, 0);
					this.levelBar.setValue(level);
					this.levelBar.paint(paintArea);
					int barX = GameView.screenWidth - this.bottomBarSprite.getWidth() >> 1;
					int barY = GameView.screenHeight - this.bottomBarSprite.getHeight();
					this.bottomBarSprite.drawAt(paintArea, barX, barY, 0);
					int expX = barX + 17;
					int expY = barY + 6;
					int expWidth;
					// The experience bar is 326 pixels. It is full when exp reaches the maximum,
					// and empty when exp is 0 or below 1/326 of the maximum. Above 999999 both
					// values are divided by 1000 so that exp * 326 stays within int range:
					// 2,000,000 of 5,000,000 becomes 2000 * 326 / 5000, which is 130.
					if (maxExp <= exp) {
						expWidth = 326;
					} else if (exp != 0 && maxExp / exp <= 326) {
						if (exp > 999999) {
							exp /= 1000;
							maxExp /= 1000;
						}
						expWidth = exp * 326 / maxExp;
					} else {
						expWidth = 0;
					}
					paintArea.fillRect(expX, expY, expWidth, 2);
					// The partner frame sits at x 110, with 19-pixel bars clipped the same way as
					// the player's.
					if (player.partner != null) {
						int petHp = player.partner.getCurrentHealth();
						int petMaxHp = player.partner.getMaxHealth();
						int petMp = player.partner.getCurrentMana();
						int petMaxMp = player.partner.getMaxMana();
						this.menuFrame.drawAt(paintArea, 110, 0, 0);
						paintArea.setClip(127, 8, petHp * 19 / petMaxHp, 3);
						this.hpBarCap.drawAt(paintArea, 127, 8, 0);
						paintArea.setClip(127, 14, petMp * 19 / petMaxMp, 3);
						this.mpBarCap.drawAt(paintArea, 127, 14, 0);
						this.expBar.setValue(player.partner.getLevel());
						this.expBar.paint(paintArea);
						new ImageCache(6730000).drawAt(paintArea, 110, 2, 0);
					}
					GameUtil.resetClip(paintArea);
				}

				// Child widgets are painted over the HUD, and floating effects and the notice box
				// go on top of them.
				super.paint(paintArea);

				for (int i = 0; i < this.floatingEffects.size(); ++i) {
					((MenuItem) this.floatingEffects.elementAt(i)).paint(paintArea);
				}

				if (messageBox != null && messageBox.getContentHeight() > 0) {
					messageBox.paint(paintArea);
				}

				Element noticeButton = this.findElement(3003);
				if (noticeButton != null && noticeButton.isVisible()) {
					GameUtil.drawFrame(GameState.templateO, 0, noticeButton.posX, noticeButton.posY, paintArea);
				}

				CombatState.drawTimer(paintArea);
				if (floatingToast != null) {
					// Once a second the toast loses one unit and its start time moves forward by
					// exactly 1000 ms. At zero its right field decides removal, as set by
					// setQueueValue.
					int remaining = floatingToast.getValue();
					if (System.currentTimeMillis() - toastStartTime > 1000L) {
						if (remaining > 0) {
							floatingToast.setValue(floatingToast.getValue() - 1);
							toastStartTime += 1000L;
							floatingToast.paint(paintArea);
						} else if (floatingToast.right == 9 || floatingToast.right == 7 && CombatState.timerStart != 0L) {
							floatingToast = null;
						} else {
							floatingToast.paint(paintArea);
						}
					} else {
						floatingToast.paint(paintArea);
					}
				}

				// The focused button is outlined for one paint. Focus then moves to the 3012 list
				// if it is visible, or to none.
				if (this.right != -1 && this.right != 3012) {
					Element focused = this.findElement(this.right);
					GameUtil.drawRectOutline(paintArea, focused.posX, focused.posY, focused.width, focused.height);
					this.focus(this.findElement(3012).isVisible() ? 3012 : -1);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The text and title are joined into one message. Both ordinals are offsets added to this.id,
	 * which come back through onElementEvent.
	 */
	public final void showMessage(String messageText, String title, byte cancelOrdinal, byte confirmOrdinal) {
		StringBuffer sb = GameUtil.appendString((StringBuffer) null, messageText);
		GameUtil.appendString(sb, title);
		ScreenStack.openDialog(sb.toString(), "", this.id + cancelOrdinal, this.id + confirmOrdinal, false, this, null);
	}

	/**
	 * Keeps at most min(75 / lineHeight, maxNoticeLines) lines. With append false a line is added
	 * and older lines are dropped. With append true only the oldest line is dropped.
	 * The box is sized to its content and its bottom placed 123 pixels above the screen bottom,
	 * matching the frame drawn by isConfirmKey.
	 */
	public final void showNotice(String message, boolean append) {
		if (messageBox == null) {
			Element button = this.findElement(3036);
			short buttonX = button.posX;
			int nx = button.width + buttonX;
			// Same width as the notice frame drawn by isConfirmKey: from the right edge of 3036 to
			// the left edge of 3008.
			messageBox = new ScrollList(this.findElement(3008).posX - this.findElement(3036).posX - this.findElement(3036).width, 50, 0);
			messageBox.setPosition(nx, 0);
		}

		// The line limit is min(75 / lineHeight, maxNoticeLines). It is re-applied on every call,
		// so a change to maxNoticeLines takes effect on the next notice.
		int maxLines = 75 / PageLayout.lineHeight;
		if (maxNoticeLines < maxLines) {
			maxLines = maxNoticeLines;
		}

		if (messageBox.getMaxItems() != maxLines) {
			messageBox.setMaxItems(maxLines);
		}

		if (!append) {
			messageBox.addItem(message);
			messageBox.trimToHeight(maxLines);
		} else {
			messageBox.removeFirstItem();
		}

		int contentHeight = messageBox.getContentHeight();
		messageBox.setSize(0, contentHeight);
		messageBox.setPosition(0, GameView.screenHeight - contentHeight - 123);
	}

	public final void showOptionMenu(String title, String[] options) {
		ScrollList listWidget = (ScrollList) this.findElement(3011);
		// Before the option widgets exist, the title is stored at index 0 of pendingMenuItems with
		// the options after it, and onEnter replays them. Null options store nothing.
		if (listWidget == null) {
			if (options != null) {
				this.pendingMenuItems = new String[options.length + 1];
				this.pendingMenuItems[0] = title;
				System.arraycopy(options, 0, this.pendingMenuItems, 1, options.length);
			}
		} else {
			// The 3010–3012 menu becomes visible only while the player is blocked, and only when
			// there is content to show.
			if (GameState.localPlayer.isBlocked(false) && (listWidget.getContentHeight() > 0 || options != null)) {
				this.showElement(3010, false);
				this.showElement(3011, false);
				this.showElement(3012, true);
			}
			if (title != null) {
				listWidget.clearItems();
				listWidget.insertItem(title);
				listWidget.setSize(0, listWidget.getContentHeight());
				ItemList choices = (ItemList) this.findElement(3012);
				choices.onKey(0);
				choices.setSize(0, choices.itemHeight * options.length);
				choices.setItems(options);
				Element frame = this.findElement(3010);
				// The frame fits the title, the choices and 15 pixels, and is centred vertically.
				// The title sits 5 pixels below the frame top with the choices directly under it.
				// A 16-pixel title with three 20-pixel choices gives a frame 91 pixels high.
				frame.height = listWidget.height + choices.height + 15;
				frame.setPosition(0, GameView.screenHeight - frame.height >> 1);
				listWidget.setPosition(0, frame.posY + 5);
				short top = listWidget.posY;
				choices.setPosition(0, listWidget.height + top);
			}
		}
	}

	@Override
	public final void onElementActivated(Element button) {
		// Slot rows of type 14 to 17 also set the direction keys to keyCodes[2] to [5]: type 15
		// gives keyCodes[3]. Every activation then sends the confirm key.
		if (button.getId() >= 3028) {
			Value[] slotData = GameState.findRowByKey(button.getId() % 1000, GameState.getActiveList());
			if (slotData != null) {
				switch (slotData[0].intValue()) {
				case 14:
				case 15:
				case 16:
				case 17:
					GameView.lastKey = GameView.dirKey = GameStrings.keyCodes[slotData[0].intValue() - 14 + 2];
					break;
				default:
					break;
				}
			}
		}
		this.sendKey(GameStrings.keyCodes[6], GameStrings.keyCodes[6]);
	}

	public final void onPacket(Packet packet) {
		if (ScreenStack.findByKind(6) == null) {
			this.canHandleLogin = true;
		}
		if (this.canHandleLogin) {
			// Reads the command byte at 4, the status byte at 5 and the text at 6, then shows the
			// kind-6 panel. Statuses 1, 2 and 3 update bindings 0, 3 and 2. Status 3 also applies
			// the maximum text length from the short at 3 when it is positive.
			byte cmdId = packet.getByte(4);
			byte status = packet.getByte(5);
			String content = packet.getString(6);
			work.widget.GameScene bindPanel = ScreenStack.show(6, (byte) 1, new work.widget.GameScene());
			switch (status) {
			case 1:
				this.gameActions.updateBinding(0, cmdId, content);
				break;
			case 2:
				this.gameActions.updateBinding(3, cmdId, content);
				break;
			case 3:
				this.gameActions.updateBinding(2, cmdId, content);
				short maxLength = packet.getShort(3);
				if (maxLength > 0) {
					((TextInput) bindPanel.findElement(6005)).setMaxLength(maxLength);
				}
				break;
			case 100:
				// Status 100 clears the network flags, closes the gate until the kind-6 panel is
				// gone, and closes kind 50. If the binding panel is not visible, it opens a new
				// one titled with pendingText.
				GameView.setNetworkFlags(false, false);
				this.canHandleLogin = false;
				this.gameActions.updateBinding(1, cmdId, "");
				ScreenStack.closeKind(50);
				if (!bindPanel.isVisible()) {
					work.widget.GameScene targetPanel = ScreenStack.createPanel(6);
					this.gameActions.fillForm(targetPanel);
					targetPanel.setTitle(pendingText);
				}
				break;
			default:
				break;
			}
		}
	}

	public final void refreshItemBadge(int itemId, boolean shallow) {
		// Counts are capped at 99 to match the badge shown by refreshSlots.
		int total = Math.min(GameState.sumEntries(itemId), 99);
		int changed = 0;

		for (int i = 7; i >= 0; --i) {
			MenuItem slot = (MenuItem) this.findElement(i + 3028);
			if (slot != null && slot.right == 32 && slot.value == itemId) {
				// The change is measured against the old badge before it is overwritten. The strip
				// is redrawn only when the count changed, or when a zero count greys the icon.
				changed = slot.badge != total ? 1 : 0;
				slot.badge = total;
				if (total == 0) {
					ImageCache icon = slot.getIcon();
					this.setSpriteFrame(i + 3028, icon, icon.spriteId % 10000000 + 90000000);
				} else {
					// With shallow set, the requirement check is skipped and only the count is
					// updated.
					if (!shallow) {
						this.refreshSlotState(slot);
					}
					if (changed != 0) {
						this.isConfirmKey(slot.getId());
					}
				}
			}
		}
	}

	/**
	 * Shows the navigation bar only while a route has steps. Hiding it also resets the hint step
	 * when that step points at 3013.
	 */
	public final void updateNavigation(boolean active) {
		if (active && GameState.localPlayer.path != null && GameState.localPlayer.path.size() > 0) {
			GridWidget listWidget = (GridWidget) this.findElement(3013);
			if (listWidget != null) {
				int pathSize = GameState.localPlayer.path.size();
				int routeSteps = GameState.localPlayer.routeSteps;
				if (routeSteps - pathSize >= 0) {
					this.reveal(3013);
					listWidget.setItem(new MenuItem("\u5bfc\u822a\u4e2d", GameStrings.paletteColors[6], 0), 0);
					MenuItem item = new MenuItem("", listWidget.getColumnWidth(0), 12, (byte) 0);
					// Progress in tenths of a percent, rounded down to a whole percent first: 40
					// route steps with 10 left gives 30 * 100 / 40, which is 75, shown as 750.
					item.count = (routeSteps - pathSize) * 100 / routeSteps * 10;
					listWidget.setItem(item, 1);
					listWidget.setItem(new MenuItem("\u70b9\u51fb\u53d6\u6d88", GameStrings.paletteColors[6], 0), 2);
				}
			}
		} else {
			this.hide(3013);
			if (ScreenStack.currentHint >= 0 && ((Value[]) ScreenStack.hintSteps.elementAt(ScreenStack.currentHint))[0].intValue() == 3013) {
				ScreenStack.reset();
			}
		}
	}

	public final void refreshMapMarkers(boolean forceRefresh) {
		// Updates happen only when changeTarget reports a change or when forced. The first page
		// row's fields 1 and 2 then get the adjusted pixel position of the player's tile.
		if (GameState.localPlayer != null && (GameState.localPlayer.changeTarget(false) || forceRefresh)) {
			selectionMarker.setValue(GameState.localPlayer.tileX);
			hoverMarker.setValue(GameState.localPlayer.tileY);
			Vector pages = GameState.pageList;
			if (pages != null && pages.size() > 0) {
				Value[] firstPage = (Value[]) pages.elementAt(0);
				TileMap.getInstance();
				Segment cursor = TileMap.cellToPixel(GameState.localPlayer.tileX, GameState.localPlayer.tileY);
				Segment newCell = this.gameActions.adjustPoint(cursor);
				firstPage[1] = new IntValue(newCell.column);
				firstPage[2] = new IntValue(newCell.row);
			}
		}
	}

	@Override
	public final boolean onPointer(int pointerId, int action) {
		return this.dispatchTouch(pointerId, action);
	}

	/**
	 * Keys 1 and 2 clear lastTarget before opening a menu. onElementEvent matches the chosen entries
	 * by label text.
	 */
	public final void handleSoftKey(int keyCode) {
		if (keyCode == 1) {
			GameState.lastTarget = null;
			String[] items = new String[]{GameStrings.actionLabels[106], GameStrings.actionLabels[63], GameStrings.menuLabels[52], GameStrings.menuLabels[73], GameStrings.menuLabels[92], GameStrings.actionLabels[115], GameStrings.actionLabels[31], GameStrings.actionLabels[58]};
			int[] colors = null;
			if (GameState.localPlayer.getCargo() == 0 && GameState.localPlayer.getLevel() > 59) {
				colors = new int[]{GameStrings.paletteColors[0], GameStrings.paletteColors[0], GameStrings.paletteColors[0], GameStrings.paletteColors[0], GameStrings.paletteColors[0], GameStrings.paletteColors[5], GameStrings.paletteColors[0], GameStrings.paletteColors[0]};
			}

			GameSession.showMenu(-2, -2, 1, 0, colors, items, this);
		} else if (keyCode == 2) {
			GameState.lastTarget = null;
			String[] items = new String[]{GameStrings.actionLabels[50], GameStrings.menuLabels[17], GameStrings.actionLabels[81], GameStrings.actionLabels[119], GameStrings.menuLabels[89]};
			GameSession.showSimpleMenu(-2, -2, 1, items, this);
		} else if (keyCode == 3) {
			String[] items = new String[]{GameStrings.actionLabels[2], GameStrings.actionLabels[23], GameStrings.actionLabels[12], GameStrings.actionLabels[22], GameStrings.menuLabels[153], GameStrings.actionLabels[20], GameStrings.actionLabels[72], GameStrings.menuLabels[12], "", GameStrings.menuLabels[128], GameStrings.messages[34]};
			// levelCap packs two values: the last four digits are a level threshold and the
			// ten-thousands digit is a flag. At or above the threshold, entry 8 becomes
			// menuLabels[56]. Below it with flag 0 it becomes menuLabels[55]. Otherwise it stays
			// empty.
			if (GameState.localPlayer.getLevel() >= GameStrings.levelCap % 10000) {
				items[8] = GameStrings.menuLabels[56];
			} else if (GameStrings.levelCap / 10000 % 10 == 0) {
				items[8] = GameStrings.menuLabels[55];
			}

			GameSession.showSimpleMenu(-2, -2, 2, items, this);
		} else if (keyCode == 4) {
			String[] items = new String[]{GameStrings.actionLabels[2], GameStrings.actionLabels[12], GameStrings.actionLabels[20], GameStrings.messages[34]};
			GameSession.showSimpleMenu(-2, -2, 2, items, this);
		} else if (keyCode == 5) {
			String[] items = new String[]{GameStrings.actionLabels[2], GameStrings.actionLabels[12], GameStrings.menuLabels[153], GameStrings.actionLabels[20], GameStrings.messages[34]};
			GameSession.showSimpleMenu(-2, -2, 2, items, this);
		}
	}

	@Override
	public final boolean onEnter() {
		ActionHandler.getInstance().entries = null;
		super.onEnter();
		this.statusIndicator.setSequenceNow(0);
		this.statusIndicator.setFlagBit(1, true);
		this.cornerSprite = new ImageCache(4440000);
		this.bottomBarSprite = new ImageCache(40008);
		this.levelBar.setPosition(4, 31);
		this.expBar.setPosition(114, 31);
		// The spare width is split into six gaps: a 240-wide screen with 32-pixel slots gives (240
		// - 192) / 6, which is 8.
		int inset = (GameView.screenWidth - this.findElement(3028).width * 6) / 6;

		for (int i = 3028; i <= 3036; ++i) {
			Element btn = this.findElement(i);
			// Slots 3028, 3032 and 3036 start their rows half a gap from the left edge. Each other
			// slot follows the previous one by its width plus one gap. All move down by
			// screenHeight - height so the layout sits at the screen bottom, and all start hidden.
			if (i == 3028 || i == 3032 || i == 3036) {
				this.findElement(i).setPosition(inset / 2, btn.posY + GameView.screenHeight - this.height);
			} else {
				btn.setPosition(this.findElement(i - 1).posX + btn.width + inset, btn.posY + GameView.screenHeight - this.height);
			}

			btn.setVisible(false);
		}

		// Button 3006 goes one gap to the right of slot 3031, and 3009 shares its x.
		this.findElement(3006).setPosition(this.findElement(3031).posX + this.findElement(3031).width + inset, this.findElement(3006).posY + GameView.screenHeight - this.height);
		this.findElement(3009).setPosition(this.findElement(3006).posX, this.findElement(3009).posY + GameView.screenHeight - this.height);
		// Button 3008 is right-aligned with half a gap of margin, 16 pixels above slot 3036, and
		// 3005 sits 10 pixels right of it and 60 pixels higher.
		this.findElement(3008).setPosition(GameView.screenWidth - this.findElement(3008).width - inset / 2, this.findElement(3036).posY - 16);
		this.findElement(3005).setPosition(this.findElement(3008).posX + 10, this.findElement(3008).posY - 60);

		for (int i = 3004; i <= 3009; ++i) {
			Element btn = this.findElement(i);
			if (i != 3006 && i != 3009 && i != 3005) {
				if (i == 3004 || i == 3007) {
					// Buttons 3004 and 3007 are both placed one button width and one gap right of
					// 3006. Every button except 3005 then starts hidden.
					btn.setPosition(this.findElement(3006).posX + btn.width + inset, btn.posY + GameView.screenHeight - this.height);
				}
			}

			if (i != 3005) {
				btn.setVisible(false);
			}
		}

		selectionMarker.setPosition(16, 111);
		hoverMarker.setPosition(49, 111);
		// Slots are rebound before the markers are forced, and refreshSlots rebuilds the cached
		// strip from the new layout.
		this.refreshSlots();
		this.refreshMapMarkers(true);
		if (mapImage == null) {
			mapImage = GameUtil.createVignette();
		}

		// Replays an option menu requested before the widgets existed, then clears the stash so it
		// runs once.
		if (this.pendingMenuItems != null) {
			String[] items = new String[this.pendingMenuItems.length - 1];
			System.arraycopy(this.pendingMenuItems, 1, items, 0, this.pendingMenuItems.length - 1);
			this.showOptionMenu(this.pendingMenuItems[0], items);
			this.pendingMenuItems = null;
		}

		return true;
	}

	public final void refreshAllSlots() {
		for (int i = 3028; i <= 3035; ++i) {
			MenuItem slot = (MenuItem) this.findElement(i);
			if (slot != null && (slot.right == 131072 || slot.right == 32)) {
				this.refreshSlotState(slot);
			}
		}
	}

	public final void updateStatusIcon() {
		MenuItem slot = (MenuItem) this.findElement(3008);
		if (slot != null) {
			ImageCache icon = slot.getIcon();
			if (icon == null) {
				icon = new ImageCache(40006);
				slot.setIcon(icon);
			}
			MapUnit cameraTarget = MapUnit.getSelected();
			// A selected unit with mode other than 1 gets icon 40005 when its kind code is
			// positive and 40002 otherwise. With no such unit the icon is 40006. The strip is
			// repainted either way.
			if (cameraTarget != null && cameraTarget.mode != 1) {
				if (cameraTarget.getKindCode() > 0) {
					icon.setSpriteId(40005);
				} else {
					icon.setSpriteId(40002);
				}
			} else {
				icon.setSpriteId(40006);
			}
			this.isConfirmKey(3008);
		}
	}

	public final boolean isNavigationVisible() {
		Element navWidget = this.findElement(3013);
		return navWidget != null && navWidget.isVisible();
	}

	public final void handleRescue() {
		MapUnit cameraTarget = MapUnit.getSelected();
		// Modes 2 and 8 walk to the unit, unless it is a blocked unit with kind code 0, which only
		// shows a status. Mode 64 on a blocked unit asks to confirm through ordinal 7 when the
		// kind code is positive. Any other mode does nothing. With no usable selection, panel 0
		// opens with selection reset to 0.
		if (cameraTarget != null && cameraTarget.mode != 1) {
			switch (cameraTarget.mode) {
			case 2:
			case 8:
				if (cameraTarget.getKindCode() == 0 && cameraTarget.isBlocked(false)) {
					CombatState.showStatus(GameStrings.messages[11]);
					return;
				}
				break;
			case 64:
				if (cameraTarget.isBlocked(false)) {
					if (cameraTarget.getKindCode() > 0) {
						ScreenStack.openDialog("\u60a8\u662f\u5426\u8981\u6551\u63f4\u3010*6" + cameraTarget.getName() + "\u3011*0\uff1f", "", this.id + 7, -1, false, this, null);
						return;
					}

					CombatState.showStatus(GameStrings.messages[11]);
					return;
				}

				if (cameraTarget.getKindCode() > 0) {
					CombatState.showStatus(GameStrings.messages[29]);
					return;
				}
				break;
			default:
				return;
			}

			// Reached only by the cases that break out of the switch; every other case returns
			// before this point.
			TileMap.autoWalk(cameraTarget, null);
		} else {
			this.gameActions.selection = 0;
			this.gameActions.openPanel(0);
		}
	}

	/**
	 * Rebinds slots 3028..3035 from the active list. A slot is first cleared to kind -1. The kind
	 * comes from the millions digit of the entry id: 8012345 gives 8, a consumable with a count
	 * shown only above 1. Kind 9 binds only when the skill rows have the row. Any other kind stays
	 * cleared but keeps its icon. The cached strip is rebuilt at the end.
	 */
	public final void refreshSlots() {
		Vector activeList = GameState.getActiveList();

		// Each of the slots 28-35 is cleared first; one with a row on the active bar then gets its face.
		for (int slotCount = 28; slotCount <= 35; ++slotCount) {
			Value[] slotData = GameState.findRowByKey(slotCount, activeList);
			Element slot = this.findElement(slotCount + 3000);
			// Only elements in group 2 are treated as slots.
			if (slot != null && slot.group == 2) {
				MenuItem slotItem = (MenuItem) slot;
				slotItem.right = -1;
				slotItem.value = -1;
				slotItem.left = -1;
				slotItem.badge = 0;
				slotItem.setFlag(128, true);
				if (slotData == null) {
					slotItem.bindIcon((ImageCache) null);
					continue;
				}
				ImageCache entity = ActionHandler.createEntity(slotData[0].intValue(), true);
				// An entity whose spriteId is 5610000 is bound as no icon.
				if (entity.spriteId == 5610000) {
					slotItem.bindIcon((ImageCache) null);
				} else {
					slotItem.bindIcon(entity);
				}

				int itemKind = slotData[0].intValue() / 1000000;
				if (itemKind == 8) {
					slotItem.right = 32;
					// The count sums all entries of the item id in field 3 and is capped at 99. A
					// count of 1 or less shows no badge.
					int slotValue = GameState.sumEntries(slotData[3].intValue());
					if (slotValue > 99) {
						slotValue = 99;
					}

					if (slotValue > 1) {
						slotItem.badge = slotValue;
					}
				} else {
					if (itemKind != 9 || GameState.findRowByType(slotData[3].intValue(), GameState.skillRows) == null) {
						continue;
					}

					slotItem.right = 131072;
				}

				slotItem.value = slotData[3].intValue();
				this.refreshSlotState(slotItem);
			}
		}

		this.isConfirmKey(0);
	}

	/**
	 * Nothing happens when the 3011 list is absent. Otherwise the three menu parts are hidden and
	 * the title list is emptied.
	 */
	public final void hideMenus() {
		ScrollList listWidget = (ScrollList) this.findElement(3011);
		if (listWidget != null) {
			this.hide(3010);
			this.hide(3011);
			listWidget.clearItems();
			this.hide(3012);
		}
	}
}
