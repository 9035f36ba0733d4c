/*
 * Runs the client side of skill and item use: it checks whether a use is allowed, sends the use
 * and cancel requests, and turns server results into animations, damage, mana, buffs, cooldowns
 * and moves. Results for a use arrive first through storeResults, keyed by list id.
 * applyUseOutcome then takes that list out, looks up cast and impact codes in the table that
 * loadEffectTable fills, starts the caster animation, and passes each result to applyEffect. Most
 * values arrive as packed decimal integers that the methods split with / and % into tiles, counts,
 * kinds and text indexes. applyUseOutcome writes stepTable and castDelay and applyEffect reads
 * them. rangeLimit and the slot state digits follow the buffs that applyEffect adds and removes.
 */
package work.mainjt;

import app.util.GameUtil;
import app.util.IntValue;
import app.util.LongValue;
import app.util.ShortValue;
import app.util.StringValue;
import app.util.ByteValue;
import app.util.Value;
import app.util2.Segment;
import app.sprite.SpriteSheet;
import graphics.compat.canvas.Graphics;
import work.common.GameStrings;
import work.common.ImageCache;
import work.common.Table;
import work.game.GameState;
import work.game.Item;
import work.game.ItemRecord;
import work.game.LocalPlayer;
import work.game.TileMap;
import work.game.Unit;
import work.game.MapUnit;
import work.widget.ScreenStack;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

/**
 * Every member is static, so all callers share one combat context. resetAll restores only part of
 * it: the result lists, the timer, rangeLimit and costModifiers.
 */
public final class CombatState {

	/**
	 * Indexed by the unsigned text index that applyEffect decodes. When this is null or the index
	 * is out of range, the text is empty.
	 */
	public static String[] texts;

	/**
	 * Pairs of (action id, step delay) built by applyUseOutcome for multi-hit results. Odd indexes
	 * are read as delays between hits. When it is null, each hit uses the default step of 5.
	 */
	private static int[] stepTable;

	/**
	 * Four rows of four per-mille and flat adjustments read by scaleCost. Row 0 applies to every
	 * cost and rows 1 to 3 to HP, MP or energy. Columns are: add, subtract, percent-mille
	 * increase, percent-mille decrease.
	 */
	public static short[][] costModifiers;

	/**
	 * Its negative marks an entry used instantly whose real cooldown has not arrived yet.
	 * checkCooldown treats that marker as not ready, without a message.
	 */
	public static short cooldownBase = 1500;

	/**
	 * Maps a list id to a Vector of Value[] results. applyUseOutcome removes the list it consumes,
	 * so each list is applied at most once.
	 */
	private static Table resultLists;

	/**
	 * Set whenever request 1311 is sent from loadEffectTable; nothing in this class clears it.
	 */
	public static boolean requestSent;

	/**
	 * Maps an action key to int[3] {cast code, impact effect, effect argument}, filled by
	 * loadEffectTable.
	 */
	private static Table effectTable;

	/**
	 * Start time in ms of the cast bar. 0 means no bar, and drawTimer draws nothing.
	 */
	public static long timerStart;

	/**
	 * Length of the cast bar in ms, taken from skill[16].
	 */
	private static int timerDuration;

	public static SpriteSheet castSprite;

	/**
	 * The lowest range granted by kind-10 buffs, or -1 for no limit. It only falls through
	 * tryLowerLimit and is rebuilt from scratch by rebuildRangeLimit.
	 */
	public static int rangeLimit;

	/**
	 * Delay passed to every applyEffect call of one outcome. It is the move steps plus the
	 * caster's action length, when an action was started.
	 */
	private static int castDelay;

	/**
	 * Keeps the caster's cast effect to at most one play per outcome.
	 */
	private static boolean casterEffectPlayed;

	/**
	 * True only while TileMap.autoWalk runs inside autoUseItems.
	 */
	public static boolean autoUsing;

	/**
	 * Reset before the results of each outcome are applied, so the source's miss float text
	 * appears at most once per batch.
	 */
	public static boolean lossWarned;

	static {
		CombatState.texts = null;
		CombatState.stepTable = null;
		// An all-zero table makes scaleCost return its input unchanged, e.g. 100 stays (100 + 0 -
		// 0) * 1000 / 1000 * 1000 / 1000 = 100.
		CombatState.costModifiers = new short[4][4];
		CombatState.cooldownBase = 1500;
		CombatState.resultLists = new Table();
		CombatState.requestSent = false;
		CombatState.effectTable = new Table();
		CombatState.timerStart = 0L;
		CombatState.timerDuration = 0;
		CombatState.castSprite = null;
		CombatState.rangeLimit = -1;
		CombatState.castDelay = 0;
		CombatState.casterEffectPlayed = false;
		CombatState.autoUsing = false;
		CombatState.lossWarned = false;
	}

	/**
	 * Returns the absolute value of skill[12], capped by rangeLimit when rangeLimit is set (-1 means no
	 * cap). With null skill it returns rangeLimit itself, which may be -1.
	 */
	public static int effectiveRange(final Value[] skill) {
		int range;
		if (skill != null) {
			range = Math.abs(skill[12].intValue());
			// For example, skill[12] = -7 gives 7, which becomes 5 when rangeLimit is 5 and stays
			// 7 when rangeLimit is -1.
			if (CombatState.rangeLimit != -1 && CombatState.rangeLimit < range) {
				range = CombatState.rangeLimit;
			}
		} else {
			range = CombatState.rangeLimit;
		}
		return range;
	}

	/**
	 * Drops all stored result lists, stops the cast bar, removes the range cap and installs a
	 * fresh zero cost table. The effect table and the warning flags are left as they are.
	 */
	public static void resetAll() {
		CombatState.resultLists.clear();
		// With null no unit's state-5 action is cancelled; only the timer and the cast sprite are
		// cleared.
		clearPending(null);
		CombatState.rangeLimit = -1;
		CombatState.costModifiers = new short[4][4];
	}

	/**
	 * Entries whose code digits (entry[1] / 10 % 1000) equal 39 are kept in front; for example
	 * 10390 gives 1039 % 1000 = 39.
	 */
	public static void storeResults(final int listId, final Vector entries) {
		final Vector list = (Vector) CombatState.resultLists.get(listId);
		// When a list already exists, the new entries are read from the end. Code-39 entries each
		// go to the front, and the rest are appended in reverse arrival order.
		if (list != null) {
			for (int i = entries.size() - 1; i >= 0; --i) {
				final Value[] entry = (Value[]) entries.elementAt(i);
				if (entry[1].intValue() / 10 % 1000 == 39) {
					list.insertElementAt(entry, 0);
				} else {
					list.addElement(entry);
				}
			}
		} else {
			// For a new list, only the first code-39 entry found scanning from the end is moved to
			// the front. Then the passed Vector itself is stored, so the caller's list becomes the
			// stored one.
			for (int j = entries.size() - 1; j >= 0; --j) {
				final Value[] entry = (Value[]) entries.elementAt(j);
				if (entry[1].intValue() / 10 % 1000 == 39) {
					entries.removeElement(entry);
					entries.insertElementAt(entry, 0);
					break;
				}
			}
			CombatState.resultLists.put(listId, entries);
		}
	}

	/**
	 * fallbackX and fallbackY are the fallback tile x and y. When target is given, its tile replaces them. A null
	 * attacker or target is sent with id and type 0.
	 */
	public static void sendUseRequest(final int kind, final MapUnit attacker, final MapUnit target, int n2, int n3,
									  int fallbackX, final int fallbackY) {
		// Ids and modes stay 0 for a missing unit, and the fallback tile is used unless a target
		// supplies its own.
		int attackerId = 0;
		int attackerMode = 0;
		int targetId = 0;
		int targetMode = 0;
		int tileY = fallbackY;
		int tileX = fallbackX;
		if (attacker != null) {
			attackerId = attacker.getId();
			attackerMode = attacker.mode;
		}
		if (target != null) {
			targetId = target.getId();
			targetMode = target.mode;
			final byte targetX = target.tileX;
			final byte targetY = target.tileY;
			// when both stand on the same tile, the target tile is the one in front of the attacker
			if (attacker != null && attacker.tileX == targetX && attacker.tileY == targetY) {
				switch (attacker.unitMode) {
					// For example, with both on tile (5, 5) and facing 0, the request names tile
					// (5, 6).
					case 0: {
						tileY = targetY + 1;
						tileX = targetX;
						break;
					}
					case 1: {
						tileY = targetY;
						tileX = targetX + 1;
						break;
					}
					case 2: {
						tileY = targetY - 1;
						tileX = targetX;
						break;
					}
					case 3: {
						tileY = targetY;
						tileX = targetX - 1;
						break;
					}
					default: {
						tileY = targetY;
						tileX = targetX;
						break;
					}
				}
			} else {
				tileY = targetY;
				tileX = targetX;
			}
		}
		// The local player's position goes out first, then request 1041 with nine fields: kind,
		// attacker id and mode, target id and mode, n2, n3, and the tile as two shorts.
		GameSession.sendMove(GameState.localPlayer);
		Packet.getInstance();
		Packet.send(1041, new IntValue(kind), new IntValue(attackerId), new IntValue(attackerMode),
				new IntValue(targetId), new IntValue(targetMode), new IntValue(n2), new IntValue(n3), new ShortValue((short) tileX),
				new ShortValue((short) tileY));
	}

	/**
	 * Draws an 80x10 bar centred horizontally and 80 px above the bottom of the view. With
	 * viewWidth 240, x is (240 - 80) >> 1 = 80. Progress is clamped to timerDuration, so the bar
	 * stays full after the cast time has passed.
	 */
	public static void drawTimer(final Graphics graphics) {
		if (CombatState.timerStart != 0L) {
			final int barX = (TileMap.viewWidth - 80 >> 1);
			final int barY = TileMap.viewHeight - 80;
			final long elapsed = System.currentTimeMillis() - CombatState.timerStart;
			GameView.drawBar(graphics, barX, barY, 80, 10, (int) ((elapsed > CombatState.timerDuration) ? CombatState.timerDuration : elapsed),
					CombatState.timerDuration, GameStrings.paletteColors[3], 0);
		}
	}

	public static void showStatus(final String message) {
		// Screen kind 3 routes the text into the message log; any other screen shows it as a tip.
		if (ScreenStack.currentKind() == 3) {
			LocalPlayer.addMessage(message, false);
		} else {
			ScreenStack.showTip(message);
		}
	}

	/**
	 * Rebuilds rangeLimit from the kind-10 entries still in the list, lowest value winning. With
	 * none left, the attack range is zeroed.
	 */
	private static void rebuildRangeLimit(final Vector buffs) {
		CombatState.rangeLimit = -1;
		for (int i = buffs.size() - 1; i >= 0; --i) {
			final Object[] entry = (Object[]) buffs.elementAt(i);
			// entry[3] is the buff kind and entry[8] the action byte stored by applyEffect. For
			// kind 10 the action byte is the range value.
			if (((IntValue) entry[3]).value == 10) {
				tryLowerLimit(((Value) entry[8]).intValue());
			}
		}
		if (CombatState.rangeLimit == -1) {
			MainScene.attackRange = 0;
		}
		// Slots are refreshed even when the limit did not change, because a removed buff may have
		// freed a range.
		MainScene.getInstance().refreshAllSlots();
	}

	/**
	 * When no kind-8 entry for the slot remains, the slot's state digit is reset to 0.
	 */
	private static void ensureSlotEntry(final Vector buffs, final int slot) {
		for (int i = buffs.size() - 1; i >= 0; --i) {
			final Object[] entry = (Object[]) buffs.elementAt(i);
			// entry[8] holds the slot number that the kind-8 buff occupied, so another buff on the
			// same slot keeps it busy.
			if (((IntValue) entry[3]).value == 8 && ((Value) entry[8]).intValue() == slot) {
				return;
			}
		}
		setSlotState(slot, 0);
	}

	/**
	 * The unit's action is reset before the shared cast state is cleared and state 5 is cancelled.
	 * A null unit only clears the timer and the cast sprite.
	 */
	public static void finishUnit(final MapUnit unit) {
		if (unit != null) {
			unit.resetAction();
		}
		clearPending(unit);
	}

	/**
	 * Ends the unit's activity when its running cast (action type 5) or its queued target has the
	 * given id. unit must not be null.
	 */
	public static void checkUnitTarget(final MapUnit unit, final int targetId) {
		if ((unit.actionType == 5 && unit.target != null && unit.target.getId() == targetId)
				|| (unit.getTarget() != null && unit.getTarget().getId() == targetId)) {
			finishUnit(unit);
		}
	}

	/**
	 * Only for the local player and a non-zero entry id. Matching entries in the skill rows and the
	 * bag take the new cooldown. When nothing matched, a placeholder (no entry[1]) in
	 * cooldownList is updated or created so the cooldown is still tracked.
	 */
	private static void applyCooldown(final MapUnit unit, final int entryId, final int cooldown) {
		if (entryId == 0 || unit.getId() != GameState.localPlayer.getId()) {
			return;
		}
		final Vector drops = GameState.skillRows;
		boolean matched = false;
		int i = drops.size() - 1;
		// The scan does not stop at the first match, so every skill row and every bag entry
		// sharing the id gets stamped.
		while (i >= 0) {
			final boolean marked = markEntry((Value[]) drops.elementAt(i), entryId, cooldown);
			if (marked && !matched) {
				matched = true;
			}
			--i;
		}
		final Vector bagItems = GameState.bagItems;
		for (int j = bagItems.size() - 1; j >= 0; --j) {
			final boolean marked = markEntry(((ItemRecord) bagItems.elementAt(j)).attributes, entryId, cooldown);
			if (marked && !matched) {
				matched = true;
			}
		}
		if (!matched) {
			for (int k = GameState.cooldownList.size() - 1; k >= 0; --k) {
				final Value[] entry = (Value[]) GameState.cooldownList.elementAt(k);
				// Only placeholders, which have a null entry[1], are reused here; real entries
				// were already handled above.
				if (entry[1] == null && markEntry(entry, entryId, cooldown)) {
					return;
				}
			}
			// A cooldown of 0 for an unknown id creates nothing, so nothing is tracked.
			if (cooldown != 0) {
				// Only slots 13, 18 and 22 are filled. The null entry[1] is what later code uses
				// to recognise a placeholder.
				final Value[] placeholder = new Value[23];
				placeholder[18] = new IntValue(entryId);
				placeholder[13] = new IntValue(cooldown);
				placeholder[22] = new LongValue(System.currentTimeMillis());
				GameState.cooldownList.addElement(placeholder);
			}
		}
	}

	/**
	 * packed holds a code above 10^8 and an amount below it; 1000000000 gives code 10 with amount 0,
	 * which marks the unit finished.
	 */
	private static void applyPackedDamage(final MapUnit unit, final int amount, final int packed, final int delay) {
		// The part below 10^8 goes to applyDamage with the delay; for example, 100000250 applies
		// 250 and then shows the amount with style 16.
		unit.applyDamage(0, packed % 100000000, delay);
		if (packed % 100000000 > 0) {
			unit.showNumber(amount, 16);
		} else if (packed / 100000000 == 10) {
			unit.setFinished(true);
		}
	}

	/**
	 * Counterpart of kind 7 in applyEffect. Flag 4 and state 0 come back only when no kind-7 buff
	 * remains; another one keeps the unit held.
	 */
	private static void checkFlagEntry(final MapUnit unit, final Vector buffs) {
		if (unit.hasFlag(4)) {
			for (int i = buffs.size() - 1; i >= 0; --i) {
				if (((Value) ((Object[]) buffs.elementAt(i))[3]).intValue() == 7) {
					return;
				}
			}
			unit.setFlag(4, false);
			unit.changeState(0, -1);
			MainScene.getInstance().refreshAllSlots();
		}
	}

	/**
	 * delay is the display delay, code the effect code and arg1 to arg3 code-specific parameters. Codes 36,
	 * 43 and 50 carry a text index: arg1 for 36, arg1 % 100 for 43, arg3 % 100 for 50.
	 */
	public static void applyEffect(final MapUnit source, final MapUnit target, int delay, final int code, final int arg1,
																 final int arg2, final int arg3) {
		// direct is true when either side is a mode-1 unit or an item owned by the local player.
		// It is passed on to each float text call.
		final boolean direct = isDirectAttacker(source) || isDirectAttacker(target);
		int floatStyle = -1;
		boolean handled = false;
		switch (code) {
			case 43:
			case 36:
			case 50: {
				int textIndex = arg1;
				if (code == 43) {
					textIndex = arg1 % 100;
				} else if (code == 50) {
					textIndex = arg3 % 100;
				}
				// The index goes through GameUtil.toUnsigned and is bounds-checked against texts,
				// so a bad index gives the empty text.
				final int unsigned = GameUtil.toUnsigned(textIndex);
				final String text = ((CombatState.texts != null && unsigned < CombatState.texts.length) ? CombatState.texts[unsigned]
						: "");
				// Codes 36 and 43 with an empty text skip this block. handled is set only for code
				// 50, so 36 and 43 also reach the second switch, where 43 performs its move.
				if (!text.equals("") || code == 50) {
					if (!text.equals("")) {
						// Four fixed texts pick float styles 12, 13, 15 and 16. The third fixed
						// text instead warns once on the source, and only for a direct hit.
						if (text.equals("闪避")) {
							floatStyle = 12;
						} else if (text.equals("招架")) {
							floatStyle = 13;
						} else if (text.equals("失误")) {
							if (!CombatState.lossWarned && direct && source != null) {
								source.addFloatText(0, 14, delay, true);
								CombatState.lossWarned = true;
							}
						} else if (text.equals("抵抗")) {
							floatStyle = 15;
						} else if (text.equals("免疫")) {
							floatStyle = 16;
						} else if (MainScene.showGrid) {
							target.addFloatLabel(text, delay, direct);
						}
					}
					if (floatStyle != -1) {
						target.addFloatText(0, floatStyle, delay, direct);
					}
					// Code 50 updates a buff. arg2 = duration*100000 + action*1000 + kind*10 +
					// priority; 205073 gives duration 2, action 5, kind 7, priority 3. A duration
					// of 0 removes the buff with id arg1.
					if (code == 50) {
						handled = true;
						final Vector buffs = target.buffs;
						final int priority = arg2 % 10;
						final int duration = arg2 / 100000;
						Object[] entry = null;
						final int kind = arg2 / 10 % 100;
						// A duration of 0 leaves entry null, and the id loop below then takes the
						// removal path.
						if (duration > 0) {
							// arg3 is read unsigned: digits above 10^7 pick the sprite sheet, and
							// the rest gives the sequence (/10000 % 1000) and the image frame
							// (/100 % 100 % 8).
							final long spriteCode = ItemRecord.getId(arg3);
							// For example, spriteCode 120345700 gives sheet 12, loaded as 120000
							// with sequence 34, and frame code 345700 gives image frame 57 % 8 =
							// 1.
							final int sheetId = (int) (spriteCode / 10000000L);
							final int frameCode = (int) (spriteCode % 10000000L);
							SpriteSheet sprite = null;
							if (sheetId > 0) {
								sprite = SpriteSheet.loadWithSequence(sheetId * 10000, frameCode / 10000 % 1000);
							}
							final byte action = (byte) (arg2 / 1000 % 100);
							// Buff layout: [0] id, [1] icon, [2] priority, [3] kind, [4] 1, [5]
							// duration, [6] text, [7] sprite, [8] action byte. Other methods read
							// [3] and [8].
							entry = new Object[]{new IntValue(arg1), new ImageCache(5931010, frameCode / 100 % 100 % 8),
									new IntValue(priority), new IntValue(kind), new IntValue(1),
									new IntValue(duration), new StringValue(text), sprite, new ByteValue(action)};
							// Kind 7 acts only when flag 4 is not yet set. It halts the unit,
							// leaves shifted form for mode 1 or 64 units, and switches the unit
							// into the action state.
							if (kind == 7) {
								if (!target.hasFlag(4)) {
									target.stopMoving(true, -1);
									target.setMoving(true);
									target.setFlag(4, true);
									if ((target.mode == 64 || target.mode == 1) && ((Unit) target).shifted) {
										((Unit) target).shifted = false;
										GameSession.loadLayer(0, false, target);
									}
									target.changeState(action, -1);
									MainScene.getInstance().refreshAllSlots();
								}
							} else if (kind == 11) {
								if (!target.hasFlag(128)) {
									target.setFlag(128, true);
									target.resetAction();
									if (TileMap.getInstance().visibleObjects.contains(target) && !target.isFixed()) {
										TileMap.getInstance().removeUnit(target, true);
										MapUnit.minimapMarks.remove(new StringBuilder().append(target.getId()).toString());
									}
								}
							} else if (kind == 14) {
								if ((target.mode == 1 || target.mode == 64) && !target.hasFlag(64)) {
									target.setFlag(64, true);
									((Unit) target).initPath();
								}
							} else if (target.getId() == GameState.localPlayer.getId()) {
								if (kind == 8) {
									setSlotState(action, 1);
								} else if (kind == 10 && tryLowerLimit(action)) {
									// When the cap actually dropped, a running cast whose target
									// is now out of reach is cancelled with request 1415 code 1. A
									// queued action whose target is out of reach is reset.
									if (target.actionType == 5 && target.target != null
											&& !TileMap.isNear(target.target, target, effectiveRange(target.actionArgs))) {
										sendCancelCast((short) 1, target, target.actionArgs);
										clearPending(target);
									}
									if (target.getTarget() != null
											&& !TileMap.isNear(target.getTarget(), target, effectiveRange(target.getQueuedAction()))) {
										target.resetAction();
									}
									MainScene.getInstance().refreshAllSlots();
								}
							}
						}
						// The scan runs from the end and handles only the first entry with id
						// arg1. An update replaces that entry at the same index, so its position
						// is not re-sorted by priority.
						int found = 0;
						for (int i = buffs.size() - 1; i >= 0; --i) {
							final Object[] existing = (Object[]) buffs.elementAt(i);
							if (((IntValue) existing[0]).value == arg1) {
								// On removal, the matching kind's flag is cleared only when no
								// other entry of that kind remains. The kind is taken from the
								// incoming arg2, not from the stored entry.
								if (entry == null) {
									// The entry is removed before the kind checks, because those
									// checks look for remaining entries of the same kind.
									buffs.removeElement(existing);
									if (kind == 7) {
										checkFlagEntry(target, buffs);
									} else if (kind == 11) {
										checkBlockEntry(target, buffs);
									} else if (kind == 14) {
										checkBuffEffect(target, buffs);
									} else if (target.getId() == GameState.localPlayer.getId()) {
										if (kind == 8) {
											ensureSlotEntry(buffs, ((Value) existing[8]).intValue());
										} else if (kind == 10) {
											rebuildRangeLimit(buffs);
										}
									}
									found = 1;
									break;
								}
								buffs.setElementAt(entry, i);
								found = 1;
								break;
							}
						}
						// New entries go after the last entry, scanning from the end, whose
						// element 4 is at most the priority; otherwise they are appended.
						if (entry != null && found == 0) {
							int inserted = 0;
							for (int j = buffs.size() - 1; j >= 0; --j) {
								if (((IntValue) ((Object[]) buffs.elementAt(j))[4]).value <= priority) {
									buffs.insertElementAt(entry, j + 1);
									inserted = 1;
									break;
								}
							}
							if (inserted == 0) {
								buffs.addElement(entry);
							}
						}
					}
				}
				break;
			}
		}
		// Reached by every code except 50, including 36 and 43 after their text handling.
		if (!handled) {
			// Codes 70 to 75 are ignored for mode-1 targets.
			if (code >= 70 && code <= 75 && target.mode == 1) {
				return;
			}
			switch (code) {
				case 22:
				case 38: {
					// Code 38 floats with style 6 and 22 with style 1. Then arg2 is applied as
					// packed damage without delay.
					target.addFloatText(arg1, (code == 38) ? 6 : 1, delay, direct);
					applyPackedDamage(target, arg1, arg2, 0);
					break;
				}
				case 23: {
					target.applyDamage(arg1, -1, 0);
					break;
				}
				// Code 31 falls through into 61 on purpose: it floats arg1 with style 2, then also
				// shows the number and applies arg2 as mana.
				case 31:
					target.addFloatText(arg1, 2, delay, direct);
				case 61: {
					target.showNumber(arg1, 32);
					target.applyMana(0, arg2);
					break;
				}
				case 32: {
					target.applyMana(arg1, -1);
					break;
				}
				case 33:
				case 62: {
					target.setStatValue(arg2);
					break;
				}
				case 37: {
					applyCooldown(target, arg1, arg2);
					break;
				}
				case 40: {
					// arg1 = x*1000 + y; 12034 moves to tile (12, 34).
					moveUnitTo(target, arg1 / 1000, arg1 % 1000, 40);
					break;
				}
				case 41:
				// arg1 packs the hit count above 10^8 and the per-hit amount below; 300000120 is
				// three hits of 120.
				case 42: {
					final int hits = Math.abs(arg1) / 100000000;
					final int perHit = arg1 % 100000000;
					Value[] hitSequence = null;
					if (direct) {
						// Built only for direct hits. [0] is delay + 1, [1] to [hits - 1] are the
						// step delays, [hits] is the absolute per-hit amount (0 when it has seven
						// or more digits), and [hits + 1] is 0.
						hitSequence = new Value[hits + 2];
						hitSequence[hits] = new IntValue(Math.abs(isBigNumber(perHit) ? 0 : perHit));
						hitSequence[hits + 1] = new IntValue(0);
					}
					int step = 5;
					int stepIndex = 1;
					int totalDelay = 0;
					// With stepTable {1021, 8, 1022, 6} and 3 hits: the steps are 8, 6, then 8
					// after stepIndex wraps from 5 to 1. The sequence holds 8 and 6, and
					// totalDelay is 8 + 6 = 14, because the last step is not counted.
					for (int k = 0; k < hits; ++k) {
						if (hitSequence != null) {
							if (k == 0) {
								hitSequence[k] = new ByteValue((byte) (delay + 1));
							} else {
								hitSequence[k] = new IntValue(step);
							}
						}
						// A null table keeps the default step of 5 for every hit.
						if (CombatState.stepTable != null) {
							if (stepIndex >= CombatState.stepTable.length) {
								stepIndex = 1;
							}
							step = CombatState.stepTable[stepIndex];
						}
						target.addFloatText(perHit, (code == 41) ? 6 : 1, delay, direct);
						delay += step;
						if (k < hits - 1) {
							totalDelay += step;
						}
						stepIndex += 2;
					}
					target.setHitSequence(hitSequence);
					// The packed damage lands only after the delay of all hits but the last.
					applyPackedDamage(target, perHit, arg2, totalDelay);
					break;
				}
				case 43: {
					// arg1 = x*100000 + y*100 + text; 1203405 gives tile (12, 34) and text index 5.
					moveUnitTo(target, arg1 / 100000, arg1 / 100 % 1000, 39);
					break;
				}
				case 52:
				case 53: {
					// The pending move is popped only when the source is not blocked, useSkill
					// succeeds and the source is not busy afterwards.
					if (source != null && !source.isBlocked(false) && source.useSkill(target, arg1, arg2, arg3, null)
							&& !source.isBusy()) {
						source.popPendingMove();
					}
					break;
				}
				case 60: {
					applyPackedDamage(target, arg1, arg2, 0);
					break;
				}
				case 71: {
					applyTimerEffect(target, arg1);
					break;
				}
				case 72: {
					target.applyMana(0, arg1);
					break;
				}
				case 73: {
					applyMoveCode(target, arg1);
					break;
				}
				// Code 75 applies the move in arg3, then falls through to 74 for the timer effect
				// and mana.
				case 75:
					applyMoveCode(target, arg3);
				case 74: {
					applyTimerEffect(target, arg2);
					// Only the part of arg1 below 10^8 is applied as mana, so a hit count in the
					// upper digits is ignored.
					target.applyMana(0, arg1 % 100000000);
					break;
				}
				default:
					break;
			}
		}
		// Units not in the visible list have their effects cleared after everything else has been
		// applied.
		if (!TileMap.getInstance().visibleObjects.contains(target)) {
			target.clearEffects();
		}
	}

	/**
	 * caster must be a LocalPlayer. The first test skips flagged units using type 10 and type-2
	 * entries whose skill[10] is 1.
	 */
	public static void applyItemUse(final MapUnit caster, final MapUnit target, final Value[] skill) {
		clearPending(caster);
		// The cast requires caster to be a LocalPlayer; other units would fail the cast.
		final boolean flagged = ((LocalPlayer) caster).shifted;
		if (!(flagged && skill[7].intValue() == 10) && (skill[7].intValue() != 2 || skill[10].intValue() != 1)) {
			// skill[16] is the cast time in ms. A positive value starts the cast animation, queues
			// state 5 and shows the timer bar, except for the action in basicAttack[1].
			if (skill[16].intValue() > 0) {
				if (skill[15].intValue() > 0) {
					// Movement stops only when a path exists. Shifted form is left before the cast
					// animation starts, facing the target.
					if (caster.path != null) {
						caster.stopMoving(true, -1);
					}
					if (flagged) {
						((LocalPlayer) caster).shifted = false;
						GameSession.loadLayer(0, false, caster);
					}
					caster.changeState(skill[15].intValue(), MapUnit.directionBetween(caster, target));
					CombatState.castSprite = MapUnit.createStatusSprite(skill[17].intValue(), caster, target);
				}
				// The use is queued as action type 5 with the target and the skill, and finishes
				// later when applyUseOutcome matches it.
				caster.queueAction(5, target, skill);
				if (skill[1].intValue() != GameState.basicAttack[1].intValue()) {
					CombatState.timerStart = System.currentTimeMillis();
					CombatState.timerDuration = skill[16].intValue();
				}
			} else {
				// An instant use moves the entry to the end of cooldownList and marks it with
				// -cooldownBase until the server sends the real cooldown.
				GameState.cooldownList.removeElement(skill);
				GameState.cooldownList.addElement(skill);
				((LongValue) skill[22]).value = System.currentTimeMillis();
				skill[13].setValue(-CombatState.cooldownBase);
				// After an instant use, a queued basic attack returns here and skips both the type
				// switch and resetAction.
				if (caster.getQueuedAction() != null
						&& caster.getQueuedAction()[1].intValue() == GameState.basicAttack[1].intValue()) {
					return;
				}
			}
			switch (skill[7].intValue()) {
				case 1:
				case 3:
				case 4:
				case 5:
					Value[] effective = null;
					// A skill with a nonzero skill[14] aimed at a kind-0 target is replaced by the
					// basic attack entry.
					if (skill[14].intValue() != 0 && target != null && target.getKindCode() == 0) {
						effective = GameState.basicAttack;
					} else {
						effective = skill;
					}
					// When the effective entry has no skill[14], the skill fires right away, and
					// the return skips resetAction.
					if (effective[14].intValue() == 0) {
						caster.useSkill(target, effective[1].intValue(), effective[15].intValue(), effective[17].intValue(), effective);
						return;
					}
					break;
				default:
					break;
			}
			// Every path that reaches this line ends the caster's current action.
			caster.resetAction();
		}
	}

	/**
	 * Acts only when flag 48 is set, and clears it at the end. The HP check (flag 16) runs first,
	 * and the MP check (flag 32) runs only when the HP branch did not walk.
	 */
	public static void autoUseItems(final LocalPlayer player) {
		if (player.hasFlag(48)) {
			CombatState.autoUsing = false;
			boolean autoWalk = false;
			if (player.hasFlag(16)
					&& (MainScene.autoUseSettings[0].intValue() > 10000 || MainScene.autoUseSettings[2].intValue() != 0)) {
				if (MainScene.autoUseSettings[3].intValue() != 4) {
					// For example, 300 of 1000 health is 30%, which is below the 50 of level 2, so
					// an item is looked for.
					if (player.getCurrentHealth() * 100 / player.getMaxHealth() < thresholdFromLevel(MainScene.autoUseSettings[3].intValue())) {
						ItemRecord hpItem = null;
						if (MainScene.autoUseSettings[0].intValue() > 10000) {
							hpItem = GameState.findActiveEntry(true);
						} else {
							hpItem = GameState.findEntry(MainScene.autoUseSettings[2].intValue(), GameState.bagItems, true);
						}
						if (hpItem != null) {
							if (hpItem.attributes != null) {
								// The HP item must also pass checkCooldown without a message
								// before the walk starts.
								if (checkCooldown(hpItem.attributes, false)) {
									autoWalk = true;
									// autoUsing is true only for the duration of the autoWalk call.
									CombatState.autoUsing = autoWalk;
									TileMap.autoWalk(player, hpItem.attributes);
									CombatState.autoUsing = false;
								}
							}
						} else if (MainScene.autoUseSettings[0].intValue() > 10000) {
							// When no item was found, the message is built from menu labels. The
							// active-entry search names a fixed label, while the item-id search
							// names the item from setting 1.
							LocalPlayer.addMessage(new StringBuilder(String.valueOf(GameStrings.menuLabels[140])).append(GameStrings.menuLabels[141]).append("，")
									.append(GameStrings.menuLabels[149]).append(GameStrings.menuLabels[142]).toString(),
									false);
						} else {
							LocalPlayer.addMessage(new StringBuilder(String.valueOf(GameStrings.menuLabels[140])).append(GameStrings.menuLabels[141]).append("，")
									.append(MainScene.autoUseSettings[1].toString()).append(GameStrings.menuLabels[142]).toString(),
									false);
						}
					}
				}
			}
			if (!autoWalk && player.hasFlag(32)
					&& (MainScene.autoUseSettings[4].intValue() > 10000 || MainScene.autoUseSettings[6].intValue() != 0)) {
				if (MainScene.autoUseSettings[7].intValue() != 4) {
					// Same flow as HP with settings 4 to 7, but the MP item is used without a
					// cooldown check.
					if (player.getCurrentMana() * 100 / player.getMaxMana() < thresholdFromLevel(MainScene.autoUseSettings[7].intValue())) {
						ItemRecord mpItem = null;
						if (MainScene.autoUseSettings[4].intValue() > 10000) {
							mpItem = GameState.findActiveEntry(false);
						} else {
							mpItem = GameState.findEntry(MainScene.autoUseSettings[6].intValue(), GameState.bagItems, true);
						}
						if (mpItem != null && mpItem.attributes != null) {
							CombatState.autoUsing = true;
							TileMap.autoWalk(player, mpItem.attributes);
							CombatState.autoUsing = false;
						} else if (MainScene.autoUseSettings[4].intValue() > 10000) {
							LocalPlayer.addMessage(new StringBuilder(String.valueOf(GameStrings.menuLabels[140])).append(GameStrings.menuLabels[141]).append("，")
									.append(GameStrings.menuLabels[148]).append(GameStrings.menuLabels[142]).toString(),
									false);
						} else {
							LocalPlayer.addMessage(new StringBuilder(String.valueOf(GameStrings.menuLabels[140])).append(GameStrings.menuLabels[141]).append("，")
									.append(MainScene.autoUseSettings[5].toString()).append(GameStrings.menuLabels[142]).toString(),
									false);
						}
					}
				}
			}
			player.setFlag(48, false);
		}
	}

	/**
	 * Request 1415 carries the code, the unit id, a zero byte, skill[1] and skill[2] as a short.
	 * This class sends code 1 for a cancel or an out-of-range cast, and code 2 when a queued
	 * action cannot deploy.
	 */
	private static void sendCancelCast(final short code, final MapUnit unit, final Value[] skill) {
		Packet.getInstance();
		Packet.send(1415, new ShortValue(code), new IntValue(unit.getId()),
				new ByteValue((byte) 0), new IntValue(skill[1].intValue()), new ShortValue((short) skill[2].intValue()));
	}

	/**
	 * Buffer layout: a short that is echoed in request 1311 when echo is set, a short count, then
	 * count records of int key + three ints. A truncated buffer leaves the records read so far,
	 * because exceptions are swallowed after the table was cleared.
	 */
	public static void loadEffectTable(final boolean echo, final byte[] data) {
		// Without data, an echo still sends request 1311, with 0 as the echoed value.
		if (data == null) {
			if (echo) {
				CombatState.requestSent = true;
				Packet.getInstance();
				Packet.send(1311, new ByteValue((byte) 6), new ShortValue((short) 0));
			}
		} else {
			try {
				final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
				final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
				if (echo) {
					CombatState.requestSent = true;
					Packet.getInstance();
					Packet.send(1311, new ByteValue((byte) 6), new ShortValue(dataInputStream.readShort()));
				} else {
					dataInputStream.readShort();
				}
				// The table is cleared only after the first short has been read, so a buffer
				// shorter than two bytes leaves the old table untouched.
				CombatState.effectTable.clear();
				// The count is a signed short, so a negative count reads no records and leaves the
				// table empty.
				for (short count = dataInputStream.readShort(), i = 0; i < count; ++i) {
					CombatState.effectTable.put(dataInputStream.readInt(), new int[]{dataInputStream.readInt(),
							dataInputStream.readInt(), dataInputStream.readInt()});
				}
				dataInputStream.close();
				byteArrayInputStream.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * True for values of seven or more digits, in either sign.
	 */
	public static boolean isBigNumber(final int value) {
		return value > 999999 || value < -999999;
	}

	/**
	 * 41 and 42 are always multi-hit; 74 and 75 only when packed has a hit count above 10^8.
	 */
	private static boolean isMultiHit(final int code, final int packed) {
		switch (code) {
			case 41:
			case 42: {
				return true;
			}
			case 75:
			case 74: {
				if (packed / 100000000 > 0) {
					return true;
				}
				break;
			}
		}
		return false;
	}

	/**
	 * actionCode is an action code; 0 defaults to 7474. Bit 1 of skill[19] needs thousands digit 7, bit 2
	 * needs 6, and bit 4 needs 7 with tens digit 7. skill[20] is a mask tested against the
	 * hundreds digit. Both zero means no restriction.
	 */
	public static boolean checkWeaponType(int actionCode, final Value[] skill, final boolean showMessage) {
		final int stateMask = skill[19].intValue();
		final int hundredsMask = skill[20].intValue();
		boolean allowed;
		if (stateMask == 0 && hundredsMask == 0) {
			allowed = true;
		} else {
			if (actionCode == 0) {
				actionCode = 7474;
			}
			final int thousands = actionCode / 1000;
			// For example, action code 7474 has thousands digit 7 and tens digit 7, so bits 1 and
			// 4 allow it and bit 2 alone does not. Its hundreds digit 4 must be set in
			// GameUtil.bitMask(4) & hundredsMask.
			allowed = (((stateMask == 0 || (((stateMask & 0x1) != 0x0 && thousands == 7) || (((stateMask & 0x2) != 0x0 && thousands == 6) || ((stateMask & 0x4) != 0x0 && thousands == 7 && actionCode % 100 / 10 == 7))))
					&& (hundredsMask == 0 || (hundredsMask & GameUtil.bitMask(actionCode / 100 % 10)) != 0)));
			if (!allowed) {
				if (showMessage) {
					// Only a failed check shows messages[70], and only when showMessage is true.
					showStatus(GameStrings.messages[70]);
				}
			}
		}
		return allowed;
	}

	/**
	 * Handles only action type 5 (skill[8] / 10). The ones digit picks the target: 3 or 4 lands
	 * range tiles ahead along the facing, 5 dashes.
	 */
	public static boolean tryAutoTarget(final MapUnit unit, final Value[] skill) {
		int stepX = 0;
		boolean handled = false;
		if (skill != null && getActionType(skill) == 5) {
			// With no range left, the unit's own tile is the target tile.
			final int range = effectiveRange(skill);
			final byte startX = unit.tileX;
			short tileY = unit.tileY;
			short tileX;
			if (range > 0) {
				switch (skill[8].intValue() % 10) {
					// For example, range 3 facing 1 from (10, 4) lands on (13, 4).
					case 3:
					case 4: {
						// Facing 0 is +y, 1 is +x, 2 is -y and 3 is -x, the same as in
						// sendUseRequest.
						switch (unit.unitMode) {
							case 0: {
								tileY = (short) (range + tileY);
								tileX = startX;
								break;
							}
							case 1: {
								tileX = (short) (range + startX);
								break;
							}
							case 2: {
								tileY -= range;
								tileX = startX;
								break;
							}
							case 3: {
								tileX = (short) (startX - range);
								break;
							}
							default: {
								tileX = startX;
								break;
							}
						}
						break;
					}
					// For example, range 4 facing 0 from (5, 5), blocked first at (5, 8) with i =
					// 3, ends on (5, 7).
					case 5: {
						int stepY;
						switch (unit.unitMode) {
							case 0: {
								stepY = 1;
								break;
							}
							case 1: {
								stepY = 0;
								stepX = 1;
								break;
							}
							case 2: {
								stepY = -1;
								break;
							}
							case 3: {
								stepY = 0;
								stepX = -1;
								break;
							}
							default: {
								stepY = 0;
								break;
							}
						}
						tileX = startX;
						// walk forward until a blocked tile stops the dash
						for (int i = 1; i <= range; ++i) {
							if (TileMap.getInstance().isBlocked(unit.mapIndex, i * stepX + tileX, i * stepY + tileY)) {
								// A block right in front shows messages[80] and returns true
								// without any use or request.
								if (i == 1) {
									showStatus(GameStrings.messages[80]);
									return true;
								}
								tileY = (short) ((i - 1) * stepY + tileY);
								tileX = (short) ((i - 1) * stepX + tileX);
								break;
							}
							// The full range is added only when every tile up to range was free.
							if (i == range) {
								tileX += i * stepX;
								tileY += i * stepY;
							}
						}
						break;
					}
					default: {
						tileX = startX;
						break;
					}
				}
			} else {
				tileX = startX;
			}
			// The item use runs with no target. Then request 1041 goes out with kind 1 when
			// skill[3] is a ByteValue and kind 2 otherwise.
			applyItemUse(unit, null, skill);
			sendUseRequest((skill[3] instanceof ByteValue) ? 1 : 2, unit, null,
					skill[1].intValue(), skill[2].intValue(), tileX, tileY);
			handled = true;
		}
		return handled;
	}

	/**
	 * skill[5] 1 to 3 selects HP, MP or energy. skill[6] % 10 == 2 gives an absolute need of
	 * skill[6] / 10; otherwise it is per-mille of the maximum. For example 5001 with max 2000
	 * needs 1000 before scaling.
	 */
	public static boolean checkCost(final MapUnit unit, final Value[] skill, final boolean showMessage) {
		boolean allowed = false;
		final int stat = skill[5].intValue();
		if (stat <= 0 || stat > 3) {
			allowed = true;
		} else {
			// Stats come in (current, max) pairs: HP at 0 and 1, MP at 2 and 3, and energy at 4
			// and 5 as the speed limit and getHealth.
			final int[] stats = {unit.getCurrentHealth(), unit.getMaxHealth(), unit.getCurrentMana(), unit.getMaxMana(), unit.getSpeedLimit(),
					unit.getHealth()};
			final int packedNeed = skill[6].intValue();
			final int needKind = packedNeed % 10;
			final int amount = packedNeed / 10;
			// The raw need is scaled by row 0 first and then by the row of the stat, so both sets
			// of modifiers combine.
			final int scaled = scaleCost((needKind == 2) ? amount : (amount * stats[(stat - 1) * 2 + 1] / 1000), 0);
			final int need = scaleCost(scaled, stat);
			// For HP the need must be below the current value, so a skill cannot spend the last
			// point: 1000 needed with 1000 HP fails, while 1000 MP would pass.
			allowed = (need <= stats[(stat - 1) * 2] && (stat - 1 != 0 || need != stats[(stat - 1) * 2]));
			if (!allowed) {
				if (showMessage) {
					final String[] statNames = {GameStrings.menuLabels[71], GameStrings.menuLabels[70],
							GameStrings.menuLabels[72]};
					showStatus(new StringBuilder(String.valueOf(statNames[stat - 1])).append(GameStrings.messages[72]).toString());
				}
			}
		}
		return allowed;
	}

	/**
	 * Matches on entry[18]. With cooldown == 0 and the entry not yet tracked, it reports a match without
	 * changing anything. Otherwise it tracks the entry, stamps the time and sets the cooldown to
	 * cooldown, or 1 when cooldown is 0.
	 */
	private static boolean markEntry(final Value[] entry, final int entryId, final int cooldown) {
		boolean marked = false;
		// entry[18] is the entry id shared by rows, bag items and placeholders. A null entry never
		// matches.
		if (entry != null && entry[18].intValue() == entryId) {
			if (!GameState.cooldownList.contains(entry)) {
				if (cooldown == 0) {
					return true;
				}
				GameState.cooldownList.addElement(entry);
			}
			((LongValue) entry[22]).value = System.currentTimeMillis();
			// A zero cooldown still stores 1, so checkCooldown reports the entry as busy.
			entry[13].setValue((cooldown == 0) ? 1 : cooldown);
			marked = true;
		}
		return marked;
	}

	/**
	 * Action type 5 skips the incapacitated check. Type 1 needs faction 0, and
	 * on maps with flag bit 1 it is limited to team members or type 8. Types 2 and 3 need a
	 * positive faction, type 2 excluding object type 1. Type 4 needs any target.
	 */
	public static boolean checkTargetType(final Value[] skill, final MapUnit target, final boolean showMessage) {
		final int actionType = getActionType(skill);
		boolean allowed;
		// Action type 5 skips this check; every other type with a blocked target fails with
		// messages[11].
		if (actionType != 5 && target != null && target.isBlocked(false)) {
			if (showMessage) {
				showStatus(GameStrings.messages[11]);
			}
			allowed = false;
		} else {
			switch (actionType) {
				case 1:
					if (target != null && target.getKindCode() == 0) {
						// On maps with bit 1 of posY set, a kind-0 target other than mode 8 must
						// be in entityRegistry: the owner of a mode-2 item, or the id of a mode-64
						// unit.
						if (target.mode != 8 && (TileMap.getInstance().posY & 1) != 0) {
							switch (target.mode) {
								case 2:
									if (LocalPlayer.entityRegistry.get(((Item) target).getOwnerId()) != null) {
										return true;
									}
									break;
								case 64:
									if (LocalPlayer.entityRegistry.get(target.getId()) != null) {
										return true;
									}
									break;
								default:
									break;
							}
							if (showMessage) {
								showStatus(GameStrings.messages[16]);
							}
							return false;
						}
						return true;
					}
					break;
				// Type 2 rejects mode-1 targets; any other target falls through into the
				// positive-kind test of type 3.
				case 2:
					if (target != null && target.mode == 1) {
						break;
					}
				case 3:
					if (target != null && target.getKindCode() > 0) {
						return true;
					}
					break;
				case 4:
					if (target != null) {
						return true;
					}
					break;
				// Unknown action types are always allowed.
				default:
					return true;
			}
			if (showMessage) {
				showStatus(GameStrings.messages[18]);
			}
			allowed = false;
		}
		return allowed;
	}

	/**
	 * entry[13] is the cooldown in ms, counted from the time in entry[22]: 10000 with 4000 ms
	 * elapsed shows 6 s. Under 3 s left, or the -cooldownBase marker, fails without a message.
	 */
	public static boolean checkCooldown(final Value[] entry, final boolean showMessage) {
		boolean ready;
		// Only a cooldown of exactly 0 is ready. Without showMessage, any other value just returns
		// false.
		if (entry[13].intValue() == 0) {
			ready = true;
		} else {
			ready = false;
			if (showMessage) {
				if (entry[13].intValue() == -CombatState.cooldownBase) {
					return false;
				}
				final long secondsLeft = (entry[13].intValue() - (System.currentTimeMillis() - ((LongValue) entry[22]).value)) / 1000L;
				if (secondsLeft < 3L) {
					return false;
				}
				showStatus(new StringBuilder("需冷却").append((secondsLeft <= 0L) ? 1L : secondsLeft).append("秒").toString());
			}
		}
		return ready;
	}

	/**
	 * Returns null when the destination is the unit's own tile. Otherwise the slots are: [0]
	 * steps, [1] direction code, [2] x speed, [3] y speed, [4] action id set by the caller, [5]
	 * facing, or -1 for code 39.
	 */
	private static Value[] buildMoveParams(final MapUnit unit, final int destX, final int destY,
																				 int speed, int steps, final int code) {
		Value[] params;
		if (destX == unit.tileX && destY == unit.tileY) {
			params = null;
		} else {
			params = new Value[]{new IntValue(0), new IntValue(0), new IntValue(0), new IntValue(0),
					new IntValue(0), new IntValue((code == 39) ? -1 : (int) unit.unitMode)};
			// Diagonals get codes 10000 to 10003, and straight moves get GameStrings.keyCodes 2 to
			// 5.
			if (unit.tileY < destY) {
				if (unit.tileX < destX) {
					params[1].setValue(10003);
				} else if (unit.tileX == destX) {
					params[1].setValue(GameStrings.keyCodes[5]);
				} else {
					params[1].setValue(10001);
				}
			} else if (unit.tileY == destY) {
				if (unit.tileX < destX) {
					params[1].setValue(GameStrings.keyCodes[3]);
				} else {
					params[1].setValue(GameStrings.keyCodes[2]);
				}
			} else if (unit.tileX < destX) {
				params[1].setValue(10002);
			} else if (unit.tileX == destX) {
				params[1].setValue(GameStrings.keyCodes[4]);
			} else {
				params[1].setValue(10000);
			}
			TileMap.getInstance();
			TileMap.getInstance();
			// The target is the pixel centre of the destination tile, compared with the unit's
			// current pixel position.
			final Segment segment = TileMap.cellToPixel(destX, destY);
			segment.column += TileMap.tileWidth >> 1;
			segment.row += TileMap.tileHeight >> 1;
			final int dx = Math.abs(segment.column - unit.pixelX);
			final int dy = Math.abs(segment.row - unit.pixelY);
			int tileSize;
			int minor;
			int major;
			if (dx > dy) {
				tileSize = TileMap.tileWidth;
				minor = dy;
				major = dx;
			} else {
				tileSize = TileMap.tileHeight;
				minor = dx;
				major = dy;
			}
			final int halfTile = tileSize >> 1;
			// A short move, where major + halfTile < 100, takes 20 px steps. For example, with
			// tileWidth 16, dx 50 and dy 10: steps = 2, then 50 % 20 = 10 > 8 makes 3, and the y
			// speed is (10 + 3) / 3 = 4.
			if (100 > major + halfTile) {
				steps = major / 20;
				if (steps == 0 || major % 20 > halfTile) {
					++steps;
				}
			} else {
				// A long move keeps the caller's steps and raises the speed. For example, major
				// 200 gives speed (200 + 5) / 5 = 41.
				speed = (major + 5) / 5;
			}
			final int minorSpeed = (minor + steps) / steps;
			params[0].setValue(steps);
			if (dx > dy) {
				params[2].setValue(speed);
				params[3].setValue(minorSpeed);
			} else {
				params[2].setValue(minorSpeed);
				params[3].setValue(speed);
			}
		}
		return params;
	}

	/**
	 * Levels 1 to 3 map to 75, 50 and 25 percent; any other value gives 100.
	 */
	private static int thresholdFromLevel(final int level) {
		int percent = 0;
		switch (level) {
			case 1: {
				percent = 75;
				break;
			}
			case 2: {
				percent = 50;
				break;
			}
			case 3: {
				percent = 25;
				break;
			}
			default: {
				percent = 100;
				break;
			}
		}
		return percent;
	}

	/**
	 * For example, with row {10, 0, 200, 100}, value 100 becomes 110 * 1200 / 1000 = 132, then 132
	 * * 900 / 1000 = 118.
	 */
	private static int scaleCost(final int value, final int row) {
		return (value + CombatState.costModifiers[row][0] - CombatState.costModifiers[row][1])
				* (1000 + CombatState.costModifiers[row][2]) / 1000
				* (1000 - CombatState.costModifiers[row][3]) / 1000;
	}

	public static int getActionType(final Value[] skill) {
		// skill[8] = 53 gives action type 5 and target mode 3, the ones digit that tryAutoTarget
		// reads.
		return skill[8].intValue() / 10;
	}

	public static void clearPending(final MapUnit unit) {
		CombatState.timerStart = 0L;
		CombatState.timerDuration = 0;
		CombatState.castSprite = null;
		if (unit != null) {
			unit.cancelAction(5);
		}
	}

	/**
	 * Only special key codes act. A running cast, or a queued action with cast time, is finished
	 * and a cancel request sent. Otherwise only a type-3 action is cancelled.
	 */
	public static void cancelCastOnKey(final MapUnit unit, final int keyCode) {
		if (GameUtil.isSpecialCode(keyCode)) {
			if (unit.actionType != 5 && (unit.getQueuedAction() == null || unit.getQueuedAction()[16].intValue() <= 0)) {
				if (unit.actionType == 3) {
					unit.cancelAction(3);
				}
			} else {
				// The action is read before finishUnit, because finishUnit resets the unit's
				// action state.
				final Value[] action = (unit.actionType == 5) ? unit.actionArgs : unit.getQueuedAction();
				finishUnit(unit);
				sendCancelCast((short) 1, unit, action);
			}
		}
	}

	/**
	 * The unit stops even when it is already on the destination. The move is queued as action type
	 * 6 with no action (params[4] = 0). Code 40 keeps the facing, and code 39 sends -1.
	 */
	private static void moveUnitTo(final MapUnit unit, final int destX, final int destY, final int code) {
		unit.stopMoving(true, -1);
		unit.setMoving(false);
		if (unit.tileX != destX || unit.tileY != destY) {
			final Value[] params = buildMoveParams(unit, destX, destY, 20, 5, code);
			if (params != null) {
				params[4].setValue(0);
				unit.queueAction(6, null, params);
			}
		}
	}

	/**
	 * Counterpart of kind 11. Flag 128 clears only when no kind-11 buff remains, and the unit is
	 * then removed from the map only if canReach holds and it is not visible.
	 */
	private static void checkBlockEntry(final MapUnit unit, final Vector buffs) {
		if (unit.hasFlag(128)) {
			for (int i = buffs.size() - 1; i >= 0; --i) {
				if (((Value) ((Object[]) buffs.elementAt(i))[3]).intValue() == 11) {
					return;
				}
			}
			unit.setFlag(128, false);
			if (TileMap.getInstance().canReach(unit, 0, 0) && !TileMap.getInstance().visibleObjects.contains(unit)) {
				TileMap.getInstance().removeUnit(unit, false);
			}
		}
	}

	/**
	 * Counterpart of kind 14. For mode 1 and mode 64 units, flag 64 and the path are cleared when
	 * no kind-14 buff remains.
	 */
	private static void checkBuffEffect(final MapUnit unit, final Vector buffs) {
		if ((unit.mode == 1 || unit.mode == 64) && unit.hasFlag(64)) {
			for (int i = buffs.size() - 1; i >= 0; --i) {
				if (((Value) ((Object[]) buffs.elementAt(i))[3]).intValue() == 14) {
					return;
				}
			}
			unit.setFlag(64, false);
			((Unit) unit).clearPath();
		}
	}

	/**
	 * entry[21] holds the slot in its ones digit and the state in its tens digit. Only the
	 * matching slot changes; 13 with state = 0 becomes 3.
	 */
	private static void bumpSlot(final Value[] entry, final int slot, final int state) {
		if (entry != null && entry[21].intValue() % 10 == slot) {
			entry[21].setValue(entry[21].intValue() % 10 + state * 10);
		}
	}

	/**
	 * skill[11] % 10 selects the caster's (1) or the target's (2) buffs; any other value needs
	 * nothing. The key skill[11] / 100 matches the buff id / 1000 when it is at least 10000,
	 * otherwise the buff kind.
	 */
	public static boolean checkRequiredBuff(final MapUnit caster, final MapUnit target, final Value[] skill) {
		Vector buffs = null;
		switch (skill[11].intValue() % 10) {
			case 1: {
				buffs = caster.buffs;
				break;
			}
			case 2: {
				if (target == null) {
					return false;
				}
				buffs = target.buffs;
				break;
			}
			default: {
				return true;
			}
		}
		final int key = skill[11].intValue() / 100;
		boolean found;
		// found is reset on each pass, so leaving at i < 0 reports false. For example, skill[11] =
		// 1200001 checks the caster for a buff id from 12000000 to 12000999.
		for (int i = buffs.size() - 1; true; --i) {
			found = false;
			if (i < 0) {
				break;
			}
			final Object[] buff = (Object[]) buffs.elementAt(i);
			if (key >= 10000) {
				if (((IntValue) buff[0]).value / 1000 == key) {
					found = true;
					break;
				}
			} else if (((IntValue) buff[3]).value == key) {
				found = true;
				break;
			}
		}
		if (!found) {
			// The message names the caster (messages[40]) or the target (messages[41]). A missing
			// target returns false earlier without any message.
			showStatus(new StringBuilder(String
					.valueOf((skill[11].intValue() % 10 == 1) ? GameStrings.messages[40] : GameStrings.messages[41]))
					.append(GameStrings.messages[42]).toString());
		}
		return found;
	}

	public static boolean checkSlotState(final Value[] entry, final boolean showMessage) {
		boolean ready;
		// Tens digit 1 is the busy state that setSlotState writes for kind-8 buffs; any other
		// digit is ready.
		if (entry[21].intValue() / 10 == 1) {
			ready = false;
			if (showMessage) {
				showStatus(GameStrings.messages[71]);
			}
		} else {
			ready = true;
		}
		return ready;
	}

	/**
	 * Every skill row and bag entry whose slot digit matches gets the state digit, and then the
	 * slot views are refreshed.
	 */
	private static void setSlotState(final int slot, final int state) {
		final Vector skillRows = GameState.skillRows;
		for (int i = skillRows.size() - 1; i >= 0; --i) {
			bumpSlot((Value[]) skillRows.elementAt(i), slot, state);
		}
		final Vector bagItems = GameState.bagItems;
		for (int j = bagItems.size() - 1; j >= 0; --j) {
			bumpSlot(((ItemRecord) bagItems.elementAt(j)).attributes, slot, state);
		}
		MainScene.getInstance().refreshAllSlots();
	}

	/**
	 * Same split as applyPackedDamage, but with no delay and no shown number.
	 */
	private static void applyTimerEffect(final MapUnit unit, final int packed) {
		unit.applyDamage(0, packed % 100000000, 0);
		if (packed % 100000000 <= 0) {
			if (packed / 100000000 == 10) {
				unit.setFinished(true);
			}
		}
	}

	/**
	 * record[3] = listKey*100000 + targetCategory*1000 + casterCategory*10 + mode; 1203021 gives
	 * key 12, target 3, caster 2, mode 1. The entry table is keyed by record[4] / 1000 in mode 2
	 * and by record[0] / 1000 otherwise.
	 */
	public static void applyUseOutcome(final Value[] record) {
		final int packed = record[3].intValue();
		final int mode = packed % 10;
		final int actionKey = record[0].intValue();
		// A missing table entry leaves the cast code, the impact effect and the argument all at 0.
		final int[] effects = (int[]) CombatState.effectTable
				.get((mode == 2) ? (record[4].intValue() / 1000) : (actionKey / 1000));
		int castCode = 0;
		int impactEffect = 0;
		int effectArg = 0;
		if (effects != null) {
			castCode = effects[0];
			impactEffect = effects[1];
			effectArg = effects[2];
		}
		final int casterId = record[1].intValue();
		final int targetId = record[2].intValue();
		final short listKey = (short) (packed / 100000);
		// Each lookup passes GameUtil.bitMask of a two-digit category as the type filter.
		final MapUnit caster = GameState.findByType(casterId, GameUtil
				.bitMask(packed / 10 % 100));
		GameState.findByType(targetId, GameUtil
				.bitMask(packed / 1000 % 100));
		// The list is removed before use, so a repeated outcome for the same key finds nothing.
		final Vector results = (Vector) CombatState.resultLists.get(listKey);
		CombatState.resultLists.remove(listKey);
		short resultCount = 0;
		if (results != null) {
			resultCount = (short) results.size();
		}
		byte flags = 0;
		// For the local caster, the running cast (state 5) is cleared first; then the queued
		// action marks bit 1 and starts its timer bar. Mode 2 matches record[1] only, other modes
		// match record[1]*1000 + record[2].
		if (mode != 3 && casterId == GameState.localPlayer.getId()) {
			Value[] action = caster.getStateParams(5);
			// Pass 0 checks the running state-5 action and pass 1 the queued action. For example,
			// in mode 1 an action with [1] = 12 and [2] = 3 matches key 12003.
			for (int i = 0; i < 2; ++i) {
				if (action != null) {
					if (actionKey == ((mode == 2) ? action[1].intValue() : (action[1].intValue() * 1000 + action[2].intValue()))) {
						if (i == 0) {
							clearPending(caster);
						} else {
							flags |= 0x1;
							if (action[16].intValue() > 0) {
								if (action[1].intValue() != GameState.basicAttack[1].intValue()) {
									CombatState.timerStart = System.currentTimeMillis();
									CombatState.timerDuration = action[16].intValue();
								}
							}
						}
					}
				}
				if (i == 0) {
					action = caster.getQueuedAction();
				}
			}
		}
		// Per-outcome state is reset before the first result loop.
		if (resultCount > 0) {
			CombatState.castDelay = 0;
			CombatState.stepTable = null;
			CombatState.casterEffectPlayed = false;
			if (caster != null) {
				// This loop only chooses the caster's animation and stops at the first result that
				// names the target or is code 39.
				for (int j = 0; j < resultCount; ++j) {
					final Value[] result = (Value[]) results.elementAt(j);
					final int resultId = result[0].intValue();
					final int resultCode = result[1].intValue();
					final int effectCode = resultCode / 10 % 1000;
					final MapUnit resultUnit = GameState.findByType(resultId,
							GameUtil.bitMask(resultCode / 10000 % 100));
					if (resultUnit != null || effectCode == 39) {
						final int resultArg = (result.length > 2) ? result[2].intValue() : 0;
						// Outside modes 1 to 3, only code-39 results can drive the caster here.
						if (mode == 3 || mode == 1 || mode == 2 || effectCode == 39) {
							int comboCode = castCode;
							if (!isMultiHit(effectCode, resultArg)) {
								comboCode = (int) (ItemRecord.getId(castCode) % 1000L);
							}
							Value[] moveParams = null;
							boolean moving = false;
							int moveSteps = 0;
							if (effectCode == 39) {
								caster.stopMoving(true, -1);
								caster.setMoving(false);
								caster.changeState(0, MapUnit.directionBetween(caster, resultUnit));
								// resultArg packs the dash tile as x*1000 + y; 12034 is (12, 34).
								final int destX = resultArg / 1000;
								final int destY = resultArg % 1000;
								if (caster.tileX == destX && caster.tileY == destY) {
									moveSteps = 0;
									moveParams = null;
								} else {
									moveParams = buildMoveParams(caster, destX, destY, 20, 5, 39);
									moveSteps = ((moveParams != null) ? moveParams[0].intValue() : 0);
								}
								moving = true;
							}
							boolean matched = false;
							int animDelay = 0;
							if (moving || (resultUnit != null && targetId == resultUnit.getId())) {
								matched = true;
								int combo = comboCode;
								if (isMultiHit(effectCode, resultArg)) {
									caster.setMoving(false);
									if (caster.isBusy()) {
										caster.changeState(0, MapUnit
												.directionBetween(caster, resultUnit));
									}
									// A combo with no parts becomes 210 plus its ones digit, which
									// is a single part 21.
									if (combo / 10 == 0) {
										combo = combo % 10 + 210;
									}
									// Up to three two-digit parts come from combo / 10. For
									// example, 23211 gives parts 21 and 23, so stepTable is {1021,
									// len 21, 1023, len 23}, and combo % 1000 = 211 then picks
									// action 1021.
									int partCount = 0;
									int rest = combo / 10;
									for (int k = 0; k < 3; ++k) {
										if (rest % 100 != 0) {
											++partCount;
										}
										rest /= 100;
									}
									// pairs of (action id, step delay) for each combo part
									CombatState.stepTable = new int[partCount * 2];
									int fill = 0;
									int parts = combo / 10;
									for (int l = 0; l < 3; ++l) {
										if (parts % 100 != 0) {
											CombatState.stepTable[fill++] = parts % 100 + 1000;
											CombatState.stepTable[fill++] = caster.sprite
													.getSequenceLength(caster.getStatFor(parts % 100));
										}
										parts /= 100;
									}
									comboCode = (combo %= 1000);
								}
								if (comboCode / 10 != 0 || effectCode == 39) {
									int actionId = comboCode / 10 + 1000;
									// The action falls back to 21 when the caster has no stat for
									// the part, or when the ones digit is not 1.
									if (caster.getStatFor(comboCode / 10) == 0) {
										actionId = 21;
									}
									if (comboCode % 10 != 1) {
										actionId = 21;
									}
									final int actionIndex = caster.indexOfAction(actionId);
									animDelay = actionIndex;
									// -1 from indexOfAction starts the action. castDelay
									// becomes the move steps + action duration, which delays every
									// target's effect.
									if (actionIndex == -1) {
										if (moveSteps == 0) {
											caster.changeState(actionId,
													MapUnit.directionBetween(caster, resultUnit));
											if (isMultiHit(effectCode, resultArg)) {
												// Further hits queue the action ids at even indexes
												// from 2, wrapping to 0. With two parts and 3 hits,
												// 1023 and then 1021 are queued.
												for (int hitCount = Math.abs(resultArg) / 100000000, hit = 1, queueIndex = 2; hit < hitCount;
														 ++hit, queueIndex += 2) {
													if (queueIndex >= CombatState.stepTable.length) {
														queueIndex = 0;
													}
													caster.queue.addElement(new IntValue(CombatState.stepTable[queueIndex]));
												}
											}
										} else {
											// When the caster must move first, the action id rides
											// in the move parameters, to start when the move ends.
											moveParams[4].setValue(actionId);
											caster.queueAction(6, resultUnit, moveParams);
										}
										animDelay = moveSteps + caster.getTableValue(actionId);
									}
								}
							}
							// Only a positive delay overwrites castDelay, so a later result with
							// no action keeps the earlier one.
							if (animDelay > 0) {
								CombatState.castDelay = animDelay;
							}
							if (matched) {
								if (!CombatState.casterEffectPlayed) {
									CombatState.casterEffectPlayed = true;
									if (!isMultiHit(effectCode, resultArg)) {
										caster.playEffect((int) (ItemRecord.getId(castCode) / 1000L), effectArg, caster,
												null, 0);
									}
								}
								break;
							}
						}
					}
				}
				// When nothing matched and no multi-hit table was built, the caster effect still
				// plays once.
				if (!CombatState.casterEffectPlayed) {
					if (CombatState.stepTable == null) {
						CombatState.casterEffectPlayed = true;
						caster.playEffect((int) (ItemRecord.getId(castCode) / 1000L), effectArg, caster, null, 0);
					}
				}
			}
			CombatState.lossWarned = false;
			for (int index = 0; index < resultCount; ++index) {
				final Value[] result = (Value[]) results.elementAt(index);
				final int resultId = result[0].intValue();
				final int resultCode = result[1].intValue();
				final MapUnit target = GameState.findByType(resultId, GameUtil
						.bitMask(resultCode / 10000 % 100));
				if (target != null) {
					int arg1 = 0;
					int arg2 = 0;
					int arg3 = 0;
					if (result.length > 2) {
						arg1 = result[2].intValue();
						if (result.length > 3) {
							arg2 = result[3].intValue();
							if (result.length > 4) {
								arg3 = result[4].intValue();
							}
						}
					}
					final int effectDelay = CombatState.castDelay;
					final int effectCode = resultCode / 10 % 1000;
					// A ones digit of 1 in resultCode plays the impact effect. Multi-hit plays it
					// once per hit, spaced by the odd entries of stepTable.
					if (resultCode % 10 == 1) {
						if (isMultiHit(effectCode, arg1)) {
							final int hitCount = Math.abs(arg1) / 100000000;
							int hitDelay = 0;
							int step = 5;
							int stepIndex = 1;
							for (int hit = 0; hit < hitCount; ++hit) {
								if (CombatState.stepTable != null) {
									if (stepIndex >= CombatState.stepTable.length) {
										stepIndex = 1;
									}
									step = CombatState.stepTable[stepIndex];
								}
								target.playEffect(impactEffect, effectArg, caster, target, hitDelay);
								hitDelay += step;
								stepIndex += 2;
							}
						} else {
							target.playEffect(impactEffect, effectArg, caster, target, 0);
						}
					}
					// Every result of the outcome uses the same castDelay, so all hits wait for
					// the caster's animation.
					applyEffect(caster, target, effectDelay, effectCode, arg1, arg2,
							arg3);
				}
			}
		}
		// Bit 1 means the queued action was matched. If the player cannot deploy it, it is
		// cancelled with request 1415 code 2.
		if ((flags & 0x1) != 0x0) {
			if (caster.getQueuedAction() != null) {
				if (!((LocalPlayer) caster).canDeploy(caster.getQueuedAction())) {
					sendCancelCast((short) 2, caster, caster.getQueuedAction());
					finishUnit(caster);
				}
			}
		}
		// Runs after each outcome; it does nothing unless flag 48 is set.
		autoUseItems(GameState.localPlayer);
	}

	/**
	 * Accepts value when unset or lower and returns whether it changed: with a limit of 5, value = 3 sets
	 * it, value = 5 does not.
	 */
	private static boolean tryLowerLimit(final int value) {
		final boolean kept = CombatState.rangeLimit != -1 && value >= CombatState.rangeLimit;
		if (!kept) {
			CombatState.rangeLimit = value;
		}
		return !kept;
	}

	/**
	 * Mode 1 units always count; mode 2 items count only when their owner is the local player.
	 */
	private static boolean isDirectAttacker(final MapUnit unit) {
		if (unit != null) {
			switch (unit.mode) {
				case 1: {
					return true;
				}
				case 2: {
					return ((Item) unit).getOwnerId() == GameState.localPlayer.getId();
				}
			}
		}
		return false;
	}

	/**
	 * packed = x*100000 + y*10 + mode; 1200342 gives tile (12, 34) with mode 2. Mode 1 teleports, modes
	 * 2 and 3 walk with codes 40 and 39.
	 */
	private static void applyMoveCode(final MapUnit unit, final int packed) {
		final int tileX = packed / 100000;
		final int tileY = packed % 100000 / 10;
		switch (packed % 10) {
			case 1: {
				// Coordinates are cast to byte, so only values up to 127 reach moveTo unchanged.
				unit.moveTo((byte) tileX, (byte) tileY, (byte) -1, null, false);
				break;
			}
			case 2: {
				moveUnitTo(unit, tileX, tileY, 40);
				break;
			}
			case 3: {
				moveUnitTo(unit, tileX, tileY, 39);
				break;
			}
		}
	}

	/**
	 * Only for an entry without a cooldown. It takes the remaining time of a tracked entry with
	 * the same entry[18], minus the time since that entry was stamped; a placeholder it replaces
	 * is removed.
	 */
	public static void inheritCooldown(final Value[] entry) {
		if (entry[13].intValue() != 0 || GameState.cooldownList.size() <= 0) {
			return;
		}
		for (int i = GameState.cooldownList.size() - 1; i >= 0; --i) {
			final Value[] tracked = (Value[]) GameState.cooldownList.elementAt(i);
			if (tracked[18].intValue() == entry[18].intValue()) {
				// The stamp is written before elapsed is computed. For example, a tracked 10000
				// stamped 4000 ms earlier leaves 6000 here.
				GameState.cooldownList.addElement(entry);
				((LongValue) entry[22]).value = System.currentTimeMillis();
				final int elapsed = (int) (((LongValue) entry[22]).value - ((LongValue) tracked[22]).value);
				entry[13].setValue(tracked[13].intValue()
						- elapsed);
				if (tracked[1] == null) {
					GameState.cooldownList.removeElement(tracked);
				}
				return;
			}
		}
	}

	/**
	 * Reads (code, value) pairs. Codes 1 to 8 pick a label and a sign, and unknown codes skip
	 * their pair. For example, {3, 50, 9, 7, 2, 5} logs label+50 and label-5, and an odd last
	 * element is ignored.
	 */
	public static void showGains(final Value[] pairs) {
		int i = 0;
		while (i < pairs.length - 1) {
			final int codeIndex = i++;
			String label = null;
			switch (pairs[codeIndex].intValue()) {
				case 1: {
					label = new StringBuilder(String.valueOf(GameStrings.actionLabels[134]))
							.append(" +").toString();
					break;
				}
				case 2: {
					label = new StringBuilder(String.valueOf(GameStrings.actionLabels[134])).append("-")
							.toString();
					break;
				}
				case 3: {
					label = new StringBuilder(String.valueOf(GameStrings.messages[24])).append("+")
							.toString();
					break;
				}
				case 4: {
					label = new StringBuilder(String.valueOf(GameStrings.messages[24])).append("-")
							.toString();
					break;
				}
				case 5: {
					label = new StringBuilder(String.valueOf(GameStrings.messages[25])).append("+")
							.toString();
					break;
				}
				case 6: {
					label = new StringBuilder(String.valueOf(GameStrings.messages[25])).append("-")
							.toString();
					break;
				}
				case 7: {
					label = new StringBuilder(String.valueOf(GameStrings.messages[26])).append("+")
							.toString();
					break;
				}
				case 8: {
					label = new StringBuilder(String.valueOf(GameStrings.messages[26])).append("-")
							.toString();
					break;
				}
				default: {
					++i;
					continue;
				}
			}
			final int value = pairs[i].intValue();
			LocalPlayer.addMessage(new StringBuilder(String.valueOf(label)).append(value).toString(), true);
			++i;
		}
	}
}
