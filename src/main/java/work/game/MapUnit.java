/*
 * Holds one unit placed on the tile map: its tile and pixel position, a state code that picks
 * sprite sequences, and the lists of floating effects, text and hit counters drawn around it.
 * Movement runs in stages. moveTo first queues a path job with TaskWorker and sets moving, then
 * installs the job's segments when called again with the finished job. After that, step walks the
 * path each tick through moveToward, tryMoveAndFocus, tryMoveStep and tryMoveBy. update is the
 * per-tick driver for countdowns, regeneration and state transitions, and render and renderAll
 * draw the result. Many hooks return fixed defaults here, and static fields hold the selected
 * unit, minimap marks and joinMode, which takePendingTarget writes and update then reads.
 */
package work.game;

import app.sprite.SpriteSheet;
import app.util.ByteValue;
import app.util.GameUtil;
import app.util.IntValue;
import app.util.ShortValue;
import app.util.StringValue;
import app.util.Value;
import app.util2.Job;
import app.util2.Segment;
import app.util2.TaskWorker;
import graphics.compat.canvas.Graphics;
import work.widget.ScreenStack;
import work.common.GameStrings;
import work.common.Table;
import work.mainjt.ActionHandler;
import work.mainjt.Packet;
import work.mainjt.MainScene;
import work.mainjt.GameSession;
import work.mainjt.GameView;
import work.mainjt.CombatState;

import java.util.Hashtable;
import java.util.Vector;

public class MapUnit extends MapObject
{
	/**
	 * Returned by getId. It is compared with the selected unit's id and used as the minimap mark
	 * key.
	 */
	public int unitId;

	/**
	 * Passed to the map's isBlocked check and to path jobs. queueAction with type 6 adds 100 to
	 * its last two digits and cancelAction strips them again, so 7 becomes 107 and returns to 7.
	 */
	public byte mapIndex;

	public String label = "";

	/**
	 * Facing to apply on the next change to state 0. -1 means none, and any other negative value
	 * is clamped to facing 0.
	 */
	public byte pendingState;

	/**
	 * Read by index through getByteStat, getStat, getProp and getStringStat. Each index must hold
	 * the Value subclass its reader casts to.
	 */
	public Vector items;

	/**
	 * Map pixel position. tryMoveBy derives the tile from it by dividing by the tile size.
	 */
	public int pixelX, pixelY;
	/**
	 * Starts at -1 so that the constructor's changeState(0, -1) differs from the current state and
	 * really sets the sprite sequence.
	 */
	public int state;
	public int textColor;

	/**
	 * May be null. Most methods check for that, but tryNextMove does not.
	 */
	public SpriteSheet sprite;
	/**
	 * Destination recorded when a finished path job is installed in moveTo.
	 */
	public byte targetX, targetY;
	/**
	 * Facing used as a direction code. tryMoveBy sets 0 for +y, 1 for +x, 2 for -y and 3 for -x,
	 * which matches the codes directionBetween returns.
	 */
	public byte unitMode;
	/**
	 * Vector of Segment cells. The first element is the next cell to reach, and null means the
	 * unit has no path.
	 */
	public Vector path;

	private byte spriteFlags;
	/**
	 * Set by moveToward to 2 for -x, 3 for +x, 4 for -y or 5 for +y, the same indices it uses in
	 * GameStrings.keyCodes.
	 */
	private byte moveDirection;
	/**
	 * Bit set written by setFlag and tested with hasFlag. Bit 4 forces state 2 in changeState and
	 * stops tryMoveStep, and bit 128 marks the unit not ready.
	 */
	private short flagBits;
	/**
	 * Either empty or exactly five slots, filled by useSkill: skill id, state to enter, target
	 * unit, status sprite and argument array.
	 */
	private Vector pendingMoves;
	/**
	 * Ticks left before refreshFlags may run. update counts it down.
	 */
	public byte delayTicks;
	/**
	 * Delay/element pairs built by addFloatText and addFloatLabel. Each element is a sprite or a
	 * [text, age] array.
	 */
	private Vector overlays;
	/**
	 * A delay, a status sprite and an optional unpaired travelling sprite, added by playEffect.
	 */
	private Vector effects;
	/**
	 * Maps a travelling sprite's lastSequence to [x, y, key, step, arrived]. drawItems moves the
	 * entry and updateItems reads the arrived flag.
	 */
	private Table travels;
	/**
	 * IntValue entries read by tryNextMove as tick*10000 + state. For example, 30021 means state
	 * 21 started at tick 3.
	 */
	public Vector queue;
	/**
	 * Pairs of a counter (a Value[] or a lingering IntValue) followed by its digit sprite.
	 */
	private Vector hitCounters;
	/**
	 * Object arrays whose slot 7, when not null, is a sprite drawn and advanced by renderAll.
	 */
	public Vector buffs;

	/**
	 * Pixels per step. moveToward uses it unless a step size is given, and tryMoveAndFocus caps it
	 * at the tile size.
	 */
	public short speed;
	/**
	 * Set to 0 or 1 by updateStance and returned by getKindCode.
	 */
	private byte stance;
	public byte team;
	/**
	 * Set by moveTo when it queues a path job. moveTo installs a job's result only while this is
	 * true.
	 */
	private boolean moving;
	/**
	 * 0 means no action. Types 1 and 3 act on target, 4 and 7 walk to actionArgs[0..1], 5 is held,
	 * and 6 steps repeatedly.
	 */
	public int actionType;
	public Value[] actionArgs;
	public MapUnit target;
	public EffectList effectList;

	/**
	 * 0 draws labels as plain text. Any other value draws them with a shadow taken from
	 * fallbackColors[(paletteIndex - 1) % length].
	 */
	public static int paletteIndex = 0;
	public static byte initialRate = 2;
	public static MapUnit current = null;
	/**
	 * Drawn under the selected unit by drawPath, with sequence 0 for kind code 0 and 1 otherwise.
	 */
	private static SpriteSheet currentMarker = SpriteSheet.loadWithSequence(
			2240000, 0);
	public static boolean paused = false;
	/**
	 * Keyed by the decimal string of an id. Each value is [icon, column*2, row*2].
	 */
	public static Hashtable minimapMarks = new Hashtable();
	/**
	 * takePendingTarget sets it to 2 when pending moves exist and to 3 otherwise, and update
	 * checks it straight after that call.
	 */
	protected static byte joinMode = 0;

	public MapUnit(int column, int row, byte direction, int code)
	{
		this.pendingState = -1;
		this.items = new Vector();
		this.state = -1;
		this.textColor = GameStrings.paletteColors[0];
		this.path = null;
		this.spriteFlags = 0;
		this.moveDirection = 0;
		this.flagBits = 0;
		this.pendingMoves = new Vector();
		this.delayTicks = 0;
		this.overlays = new Vector();
		this.effects = new Vector();
		this.travels = new Table();
		this.queue = new Vector();
		this.hitCounters = new Vector();
		this.buffs = new Vector();
		this.speed = 6;
		this.stance = 1;
		this.team = 0;
		this.moving = false;
		this.actionType = 0;
		this.actionArgs = null;
		this.target = null;

		this.effectList = new EffectList();

		this.layer = 1;

		this.size = 1;

		// Tile coordinates are stored as bytes, so they must fit in byte range.
		this.tileX = (byte) column;
		this.tileY = (byte) row;
		this.unitMode = direction;
		// The hundred-thousands digit picks how the sprite is loaded. For example, code 134567
		// gives 1.
		int i = code / 100000;
		if ((i == 1) || (i == 2))
		{
			// The ten-thousands digit. For 134567, code/10000 is 13, so j is 3 and
			// unitKindBase(13) selects resource 200000.
			int j = code / 10000 % 10;
			this.sprite = SpriteSheet.loadCached(
					unitKindBase(code / 10000), 1);

			SpriteSheet.scaleStats(this.sprite, i, j);
			// Units of kinds 1 and 2 start idle.
			changeState(0, -1);
		} else if ((i == 4) || (i == 3))
		{
			// Keeps the middle digits as the resource. For example, 345678 becomes 456 * 10000 =
			// 4560000.
			code = code % 100000 / 100 * 10000;
			if (i == 3)
				this.sprite = SpriteSheet.loadCached(code, 1);
			else
			{
				this.sprite = SpriteSheet.loadCached(code, 0);
			}
			if ((this.sprite != null) && (i == 3))
			{
				// Kind 3 starts in state 1 facing direction 0, and only when its sprite loaded.
				changeState(1, 0);
			}
		} else if (i == 7)
		{
			this.sprite = SpriteSheet.loadSprite(code, 2);
		} else if (i == 8)
		{
			this.sprite = GameSession.loadLayer(code, true, null);
		} else if ((code == 2010000) || (code == 1110000))
		{
			this.sprite = SpriteSheet.loadCached(code, 0);
			this.sprite.setSequence(0, 0);
		} else if (i == 9)
			this.sprite = GameSession.createLayer(code);
	}

	public static MapUnit getSelected()
	{
		return current;
	}

	/**
	 * Called from applyStateChange when the 0x20 flag bit is set. It reports this unit's id to
	 * CombatState together with the local player.
	 */
	protected void notifyArrival() {
		CombatState.checkUnitTarget(GameState.localPlayer, getId());
	}

	/**
	 * Returns a direction code from a (from) toward b (to): 0 when b is lower (greater pixelY),
	 * 2 when higher, 1 when b is to the right, 3 when to the left. Ties between |dx| and |dy| count as
	 * horizontal, identical positions give 0, and the same id gives -1. A null unit yields the
	 * other unit's unitMode, or -1 if both are null.
	 */
	public static int directionBetween(MapUnit from, MapUnit to)
	{
		byte result = -1;
		if (from == null)
			result = to != null ? to.unitMode : -1;
		else if (to != null)
		{
			if (from.getId() != to.getId())
			{
				// For example, from (10,10) to (30,20) gives dx 20 and dy 10. Since dy <= dx and
				// from lies to the left, the result is 1.
				int dx = Math.abs(from.pixelX - to.pixelX);
				int dy = Math.abs(from.pixelY - to.pixelY);
				if ((dx == 0) && (dy == 0))
					result = 0;
				else if (dy <= dx)
					result = from.pixelX < to.pixelX ? (byte) 1
							: (byte) 3;
				else {
					result = from.pixelY < to.pixelY ? (byte) 0
							: (byte) 2;
				}
			}
		}
		else result = from.unitMode;
		return result;
	}

	public short getSpeed()
	{
		return this.speed;
	}

	public final void setSpeed(int value)
	{
		// Narrowed to short, so values outside short range wrap.
		this.speed = (short) value;
	}

	/**
	 * Returns true when a segment was walked toward this tick. On reaching the head cell it drops
	 * it and aims at the next one. If that was the last segment, segment still names the current
	 * cell, so moveToward does nothing, and the next call finds the path empty and cancels the
	 * move.
	 */
	public boolean step(int stepPixels)
	{
	      boolean moved=false;
		if (this.path == null)
			return moved;
		if (this.path.size() > 0)
		{
			Segment segment = (Segment) this.path.elementAt(0);
			if ((this.tileX == segment.column)
					&& (this.tileY == segment.row))
			{
				this.path.removeElementAt(0);
				if (this.path.size() > 0)
					segment = (Segment) this.path.elementAt(0);
			}
			// The camera follows only when mode is 1.
			moveToward(segment.column, segment.row, 1 == this.mode,
					stepPixels);
			moved = true;
		} else {
			cancelMove();
		}
		return moved;
	}

	/**
	 * Code layout: code/10000*10000 is the resource, code%10000/10 is the sequence, and a
	 * last digit of 1 makes it directional. Example: 123451 loads 120000, sequence 345; toward
	 * direction 1 that becomes 346 with flag bit 2 set. Codes below 10000 yield null.
	 */
	public static SpriteSheet createStatusSprite(int code, MapUnit from, MapUnit to)
	{
		if (code < 10000)
			return null;
		SpriteSheet statusSprite = SpriteSheet.loadCached(
				code / 10000 * 10000, 0);
		int sequence;
		if (statusSprite != null) {
			sequence = code % 10000 / 10;
			if (code % 10 == 1) {
				// Direction 0 and the -1 returned for the same unit keep the base sequence.
				// Direction 3 adds 1 and direction 2 adds 2.
				switch (directionBetween(from, to)) {
				case 0:
					break;
				case 1:
					statusSprite.setFlagBit(2, true);
					sequence++;
					break;
				case 3:
					sequence++;
					break;
				case 2:
					sequence += 2;
				}

			}

			statusSprite.setSequence(sequence, 0);
		}
		return statusSprite;
	}

	public final boolean hasFlag(int mask)
	{
		return (this.flagBits & mask) != 0;
	}

	/**
	 * Per-tick driver. First it counts down the delay or, in timed mode, applies regeneration.
	 * Then it ages effects, overlays and hit counters, advances the frame of units missing from
	 * the visible list, and finally moves the state on when animations end or pending targets
	 * vanish.
	 */
	public void update() {
		Value[] counters;
		int j;
		Value[] rest;
		if (this.delayTicks > 0)
		{
			// Decrementing before refreshFlags means a delay of 1 fires on this same tick.
			this.delayTicks = (byte) (this.delayTicks - 1);
			refreshFlags();
		} else if ((this.mode != 8) && (MainScene.timedMode)) {
			int i;
			if (!isBlocked(false)) {
				// For example, health 40 of 100 with regen 5 calls applyDamage(0, 45, 0), and the
				// value is capped at the maximum there.
				i = getHealthRegen();
				if (i > 0)
				{
					j = getCurrentHealth();
					if (j < getMaxHealth())
						applyDamage(0, i + j, 0);
				}
				i = getManaRegen();
				if (i > 0)
				{
					j = getCurrentMana();
					if (j < getMaxMana())
						applyMana(0, i + j);
				}
			}
			if (this.mode == 1)
				MainScene.timedMode = false;
		}
		updateItems(this.effects);
		updateItems(this.overlays);
		// hitCounters hold pairs: a countdown or value array followed by its sprite
		int i = 0;
		while (i < this.hitCounters.size()) {
			if ((this.hitCounters.elementAt(i) instanceof Value[]))
			{
				counters = (Value[]) this.hitCounters.elementAt(i);
				// When the countdown reaches 0, the increment at length-2 is added to the total at
				// length-1. For [0,7,12,100] the total becomes 112, its digits go into slots 6, 5
				// and 4 as 1001, 1001 and 1002, and the array shrinks to [7,12,112]. Seven ticks
				// later, 12 is added again, and since the length is then 3 the counter turns into
				// a 9-tick linger.
				if (counters[0].intValue() <= 0) {
					((IntValue) counters[(counters.length - 1)]).value += counters[(counters.length - 2)]
							.intValue();

					SpriteSheet sprite = (SpriteSheet) this.hitCounters.elementAt(i + 1);
					String str = String
							.valueOf(counters[(counters.length - 1)]
									.intValue());
					// A total of seven or more digits is shown as 999999.
					if (str.length() >= 7) {
						str = "999999";
					}
					j = 6;
					for (int k = 0; k < str.length(); k++) {
						SpriteSheet.setSlot(sprite, j, Integer
								.parseInt("" + str.charAt(k)) + 1000);
						j--;
					}
					if (counters.length <= 3)
						this.hitCounters.setElementAt(new IntValue(9), i);
					else {
						rest = new Value[counters.length - 1];
						System.arraycopy(counters, 1, rest, 0,
								rest.length);

						this.hitCounters.setElementAt(rest, i);
					}
				} else {
					counters[0].setValue(counters[0].intValue() - 1);
				}
			} else if ((this.hitCounters.elementAt(i) instanceof IntValue))
			{
				IntValue linger = (IntValue) this.hitCounters.elementAt(i);
				if (linger.value <= 0) {
					// Removes the linger value and then the sprite that moved into its index,
					// keeping the pairs aligned.
					this.hitCounters.removeElementAt(i);
					this.hitCounters.removeElementAt(i);
					continue;
				}
				linger.value -= 1;
			} else if ((this.hitCounters.elementAt(i) instanceof SpriteSheet))
			{
				// A sprite found at a counter position moves the index by one so it lines up
				// again.
				i++;
				continue;
			}
			i += 2;
		}
		// Units not in the visible list still have their sprite frame advanced here.
		if (!TileMap.getInstance().visibleObjects.contains(this))
			onDeselect();
		// When a moving state's animation ends and no queued entry follows, the unit goes idle. If
		// flag bit 0x20000 is set instead, it drops to the even state below. For example, state
		// 1023 uses 23 % 1000 = 23 and enters 22 facing the pending target. Anything outside
		// 21..61 falls to 20.
		if (isMovingState()) {
			if ((!isAnimating()) && (!tryNextMove())) {
				if ((getFlagBits() & 0x20000) == 0)
					changeState(0, -1);
				else {
					i = this.state % 1000;
					changeState(((i >= 21) && (i <= 61)) ? i - 1
							: 20, directionBetween(this, takePendingTarget()));
				}
			}

		}
		else if (isWalkableType(this.state)) {
			MapUnit pendingTarget = takePendingTarget();
			// A non-null target means takePendingTarget found pending moves and set joinMode to 2,
			// so the pending moves are cleared here before the unit idles.
			if ((pendingTarget != null) && ((!pendingTarget.isListed()) || (pendingTarget.isBlocked(false)))) {
				if ((joinMode == 1) || (joinMode == 2)) {
					if (this.mode == 1) {
						CombatState.clearPending(null);
					}
					if (joinMode == 1)
						cancelAction(5);
					else {
						this.pendingMoves.removeAllElements();
					}
				}
				changeState(0, -1);
			} else {
				// Keeps the state and only re-faces. With no target the direction is unitMode, so
				// changeState returns false and nothing changes.
				changeState(this.state, directionBetween(this, pendingTarget));
			}
		}
		else switch (this.state) {
		case 9:
			if (isAnimating())
				break;
			changeState(2, -1);
			break;
		case 3:
			if (isAnimating())
				break;
			// After state 3's animation the unit goes to 4 if still blocked, or to 2 otherwise.
			changeState(isBlocked(false) ? 4 : 2, -1);
		}
	}

	public boolean isListed()
	{
		return TileMap.getInstance().visibleObjects.contains(this);
	}

	/**
	 * Passes the current flags with 0x20 added to the hooks, which drives applyStateChange into
	 * its stop-and-enter-state-3 branch unless state 3 or 4 is already in place.
	 */
	private void refreshFlags()
	{
		if (this.delayTicks > 0)
			return;
		int oldFlags = getFlagBits();
		int newFlags = oldFlags | 0x20;
		onFlagsChanged(newFlags);
		applyStateChange(oldFlags, newFlags);
	}

	public short getSpeedLimit()
	{
		return 0;
	}

	/**
	 * With a city list and a non-zero item id, the stance is first reset to 1. If either side has
	 * team 0, the stance is 0 when the item id appears in LocalPlayer.cityLevels. Otherwise it is
	 * 1 for the same team and 0 for a different one. An empty list or item id 0 leaves the stance
	 * unchanged and skips onLoad.
	 */
	public void updateStance()
	{
		int i = getItemId();
		if ((LocalPlayer.cityLevels == null) || (LocalPlayer.cityLevels.length == 0))
			return;
		if (i == 0)
			return;
		setStance(1);
		if ((this.team == 0) || (GameState.localPlayer.team == 0)) {
			for (int j = 0; j < LocalPlayer.cityLevels.length; j++)
				if (LocalPlayer.cityLevels[j] == i) {
					setStance(0);
					break;
				}
		}
		else {
			setStance(this.team == GameState.localPlayer.team ? 1 : 0);
		}
		onLoad();
	}

	public final boolean isBusy()
	{
		return this.state == 5;
	}

	public final boolean resetState()
	{
		return changeState(0, -1);
	}

	public final void syncPixelPosition()
	{
		TileMap.getInstance();
		// Converts the tile to its pixel position and then calls removeUnit(this, false), the same
		// call tryMoveAndFocus makes after a step.
		Segment pixel = TileMap.cellToPixel(this.tileX,
				this.tileY);

		this.pixelX = (short) pixel.column;
		this.pixelY = (short) pixel.row;
		TileMap.getInstance().removeUnit(this, false);
	}

	@Override
	public final void onDeselect()
	{
		if (this.sprite != null)
			this.sprite.advanceFrame();
	}

	protected void clearPathList()
	{
		this.path = null;
	}

	private void drawLabel(Graphics g, int x, int y) {
		// Fills a translucent box the width of the label and one font height tall, drawn behind
		// the text.
		GameUtil.fillTranslucentRect(g, x, y, GameStrings.font
				.stringWidth(this.label), GameStrings.fontHeight,
				GameView.screenWidth, 0);
	}

	public void cancelMove() {
		changeState(0, -1);
		this.path = null;
	}

	/**
	 * Runs the queued action once per call. The action is kept by returning early and ended by
	 * cancelAction(-1) at the bottom.
	 */
	public final void executeAction()
	{
		switch (this.actionType) {
		case 1:
		case 3:
		{
			MapUnit unit = this.target;
			// Types 1 and 3 need a listed target, and a mode 1 unit also needs the target to be
			// ready. Without both, the action is cancelled.
			if ((unit != null) && (unit.isListed())
					&& ((this.mode != 1) || (unit.isReady()))) {
				MapUnit targetUnit = this.target;
				// If canSendTo is true the target counts as in range. Otherwise tryStepTo walks
				// toward it, and a false result means the unit is still walking.
				if ((targetUnit != null) && (!canSendTo(targetUnit))
						? tryStepTo(targetUnit.tileX, targetUnit.tileY, getActionRange())
						: true) {
					switch (this.actionType) {
					case 1:
						GameSession.getInstance();
						// The action survives only if handleInput returned true and changed
						// actionType away from 1. Otherwise it is cancelled.
						if ((GameSession.handleInput(this.target))
								&& (this.actionType != 1))
							return;
						cancelAction(-1);
						return;
					case 3:
						// Type 3 only turns to face the target while idle or stepping, and stays
						// queued.
						if ((this.state != 0) && (this.state != 1))
							return;
						changeState(0, directionBetween(this, this.target));
						return;
					default:
						cancelAction(-1);
						return;
					}
				}
				return;
			}
			break;
		}
		case 4:
		case 7:
			// Types 4 and 7 walk to actionArgs[0], actionArgs[1]. On arrival, type 4 sends packet
			// 2032 carrying actionArgs[2], then the speed is set to 2 and the action ends.
			if (tryStepTo(this.actionArgs[0].intValue(), this.actionArgs[1]
					.intValue(), 0)) {
				if (this.actionType == 4)
				{
					Packet.getInstance();
					Packet.send(2032, new ShortValue((short) 0),
							new ShortValue((short) 0), new IntValue(
									this.actionArgs[2].intValue()),
									new ShortValue((short) 0), new ByteValue((byte) 0),
									new ByteValue((byte) 102), new StringValue(""));
				}

				this.speed = 2;
				break;
			}
			return;
		case 5:
			return;
		case 6:
			// Type 6 uses actionArgs[0] as a countdown. Each call spends one count on a
			// tryMoveStep with code actionArgs[1] and step sizes actionArgs[2..3], optionally
			// facing actionArgs[5]. Once it is spent and no queued move starts, state
			// actionArgs[4] is entered when actionArgs[5] is -1.
			if (this.actionArgs != null) {
				if (this.actionArgs[0].intValue() > 0) {
					this.actionArgs[0].setValue(this.actionArgs[0].intValue() - 1);
					tryMoveStep(this.actionArgs[1].intValue(), 1 == this.mode,
							true, this.actionArgs[2].intValue(),
							this.actionArgs[3].intValue());
					TileMap.getInstance().removeUnit(this, false);
					if (this.mode == 1)
						((LocalPlayer) this).changeTarget(true);
					if (this.actionArgs[5].intValue() != -1)
						changeState(0, this.actionArgs[5].intValue());
					return;
				}
				if ((!tryNextMove())
						&& (this.actionArgs[5].intValue() == -1))
					changeState(this.actionArgs[4].intValue(), directionBetween(
							this, this.target));
			}
			break;
		default:
			break;
		}
		cancelAction(-1);
	}

	/**
	 * Type 1 uses CombatState.getArgValue, or 2 without args. Type 3 uses actionArgs[0], or 1 without
	 * args. Every other type has range 0.
	 */
	public final int getActionRange()
	{
		int range = 0;
		switch (this.actionType) {
		case 1:
			range = this.actionArgs != null ? CombatState.effectiveRange(this.actionArgs)
					: 2;

			break;
		case 3:
			range = this.actionArgs != null ? this.actionArgs[0].intValue() : 1;
		}

		return range;
	}

	/**
	 * If the unit was in a moving state and no pending move can start, it returns to idle.
	 */
	public final void clearEffects()
	{
		this.overlays.removeAllElements();
		this.effects.removeAllElements();
		this.travels.clear();
		this.queue.removeAllElements();
		this.hitCounters.removeAllElements();
		if ((isMovingState()) && (!popPendingMove()))
			changeState(0, -1);
	}

	public final boolean isMovingState()
	{
		// Moving states are 1000-1999, odd 21..61 and 6. For example, 1005 and 23 are moving but
		// 22 is not. State 6 also counts as walkable, and update tests moving first.
		return (this.state / 1000 == 1)
				|| (((this.state >= 21) && (this.state <= 61)) && (this.state % 2 == 1))
				|| (this.state == 6);
	}

	public final int getSequenceLen()
	{
		return this.sprite != null ? this.sprite.getSequenceLength() : 0;
	}

	public final boolean isAnimating()
	{
		return this.sprite != null ? this.sprite.isPlaying() : false;
	}

	public boolean isReady() {
		// Kind code 0 checks pageOffset bit 8 and flag 128. Every other kind checks pageOffset bit
		// 4.
		if (getKindCode() == 0) {
			if ((MainScene.pageOffset & 8) != 0)
				return false;
			if (hasFlag(128))
				return false;
		} else {
			if ((MainScene.pageOffset & 4) != 0)
				return false;
		}
		return true;
	}

	public static byte sideOfCode(int code)
	{
		// For example, 234567 gives 0, 134567 gives 1, and any negative code gives -1.
		return code < 0 ? -1 : code / 100000 % 10 == 2 ? (byte) 0 : (byte) 1;
	}

	/**
	 * Enters the pending state facing the pending target but leaves the entries queued. A blocked
	 * target clears them instead.
	 */
	public final boolean popPendingMove()
	{
		if (this.pendingMoves.size() > 0) {
			MapUnit pendingTarget = (MapUnit) this.pendingMoves.elementAt(2);
			if ((pendingTarget != null) && (pendingTarget.isBlocked(false))) {
				this.pendingMoves.removeAllElements();
				return false;
			}
			changeState(((IntValue) this.pendingMoves.elementAt(1)).value,
					directionBetween(this, pendingTarget));
			return true;
		}
		return false;
	}

	/**
	 * Drops any pending move. It idles the unit if it is currently in the queued walkable state,
	 * except for a mode 1 unit holding action 5. Returns whether anything was pending.
	 */
	public final boolean resetAction()
	{
		if (this.pendingMoves.size() > 0) {
			int queuedState = ((IntValue) this.pendingMoves.elementAt(1)).value;
			this.pendingMoves.removeAllElements();
			if ((isWalkableType(this.state)) && (this.state == queuedState))
				if ((this.mode != 1) || (this.actionType != 5)) {
					changeState(0, -1);
					if ((this.mode == 1) && (this.actionType != 5))
						CombatState.clearPending(null);
				}
			return true;
		}
		return false;
	}

	private static boolean isWalkableType(int stateCode)
	{
		// Walkable states are 6 and even 20..60. Each is paired with the odd moving state one
		// above it.
		return (stateCode == 6)
				|| ((stateCode >= 20) && (stateCode <= 60) && (stateCode % 2 == 0));
	}

	protected MapUnit takePendingTarget()
	{
		MapUnit pendingTarget;
		if (this.pendingMoves.size() > 0) {
			joinMode = 2;
			pendingTarget = (MapUnit) this.pendingMoves.elementAt(2);
		} else {
			joinMode = 3;
			pendingTarget = null;
		}
		return pendingTarget;
	}

	/**
	 * Returns true when already within range tiles, or when advancePath took no step. A path
	 * whose end lies outside the range is discarded so a new one is requested.
	 */
	private boolean tryStepTo(int column, int row, int range)
	{
		if (!TileMap.withinRange(this.tileX, this.tileY, column, row,
				range)) {
			// An existing path is kept while its last cell is within range of the goal.
			if ((this.path != null) && (this.path.size() > 0)) {
				Segment last = (Segment) this.path.lastElement();
				if (!TileMap.withinRange(last.column, last.row,
						column, row, range)) {
					this.path.removeAllElements();
					this.path = null;
				}
			}
			if (this.path == null)
				moveTo((byte) column, (byte) row, this.unitMode,
						null, false);

			return !step(-1);
		}
		return true;
	}

	/**
	 * Corner slide. A cell for which isBlocked returns true is one that tryMoveBy refuses to
	 * enter. If the diagonal cell beside the move is open, take a perpendicular step toward it,
	 * then retry the original direction. Direction codes: 2 is -x, 3 is +x, 4 is -y, 5 is +y. For
	 * direction 2 the up-left cell is checked first, leading to an up step.
	 */
	private boolean tryStepDirection(int direction, boolean followCamera, int stepX, int stepY)
	{
		// Worked for direction 5: flipX is -1, flipY is 1, dx is -1 and dy is 1. The cell (x-1,
		// y+1) is checked first, and if it is open keyCodes[2] (-x) is tried. Otherwise (x+1, y+1)
		// is checked and keyCodes[3] (+x) is tried.
		int flipX = ((direction == 2) || (direction == 3)) ? 1 : -1;
		int flipY = ((direction == 4) || (direction == 5)) ? 1 : -1;
		int dx = direction == 2 ? -1 : direction == 3 ? 1 : -1;
		int dy = direction == 4 ? -1 : direction == 5 ? 1 : -1;
		boolean moved = false;
		if (!TileMap.getInstance().isBlocked(this.mapIndex,
				this.tileX + dx, this.tileY + dy)) {
			int keyIndex = (direction > 3 ? 0 : 2) + 2;
			if (tryMoveStep(GameStrings.keyCodes[keyIndex], followCamera, false, stepX,
					stepY))
			{
				// The retry's own result is ignored. A successful side step alone counts as moved.
				tryMoveStep(GameStrings.keyCodes[direction], followCamera, false,
						stepX, stepY);
				moved = true;
			}
		} else if (!TileMap.getInstance().isBlocked(this.mapIndex, this.tileX
				+ flipX * dx, this.tileY + flipY * dy))
		{
			int keyIndex = (direction > 3 ? 0 : 2) + 3;
			if (tryMoveStep(GameStrings.keyCodes[keyIndex], followCamera, false, stepX,
					stepY)) {
				moved = true;
				tryMoveStep(GameStrings.keyCodes[direction], followCamera, false,
						stepX, stepY);
			}
		}
		return moved;
	}

	/**
	 * The maximum is getMaxHealth() plus maxBonus, at least 1. A negative value keeps the
	 * existing value. A value of 0 on an unblocked unit starts a delay of that many ticks.
	 * refreshFlags returns while delayTicks > 0, so with delay = 3 the blocked transition
	 * happens on the third later update.
	 */
	public final void applyDamage(int maxBonus, int value, int delay)
	{
		int max = getMaxHealth() + maxBonus;
		// A negative value re-applies the current health against the new maximum. For example, a
		// maximum of 100 plus a bonus of 20 is 120, so a value of 150 is stored as 120.
		if (value < 0)
			value = getCurrentHealth();
		else if ((value == 0) && (!isBlocked(false))
				&& (this.delayTicks <= 0)) {
			this.delayTicks = (byte) delay;
			refreshFlags();
		}

		if (max <= 0)
			max = 1;
		setCurrentHealth(value > max ? max : value);
		setMaxHealth(max);
	}

	private boolean tryNextMove()
	{
		if (this.queue.size() > 0) {
			IntValue entry = (IntValue) this.queue.elementAt(0);
			this.queue.removeElement(entry);
			// changeState ignores a request for the current state with no direction, so flag bit 1
			// is set on the sprite directly. sprite must not be null here.
			if (this.state == entry.value % 10000)
				this.sprite.setFlagBit(1, true);
			changeState(entry.value % 10000, -1);
			this.sprite.setTick(entry.value / 10000);
			return true;
		}
		return popPendingMove();
	}

	/**
	 * Adds a delay (delay+1, or 1) and a number sprite to overlays. For kind 1 and amount 250,
	 * kind becomes 3, slot 0 gets 4000 and sequence is 0*6 + 2 = 2. The digits, filled from the
	 * last one, become 3000, 3005 and 3002. Kind 6 gives sequence 8, and kinds 2 and 7 use digits
	 * 2000+d.
	 */
	public final void addFloatText(int amount, int kind, int delay, boolean visible)
	{
		if (!visible)
			return;
		this.overlays.addElement(new IntValue(delay > 0 ? delay + 1
				: 1));
		SpriteSheet textSprite = SpriteSheet.loadCached(10000, 0);
		int i = 0;
		switch (kind) {
		case 6:
		case 1:
			if (CombatState.isBigNumber(amount)) {
				amount = 999999;
				if (this.mode == 1) {
					i = 1;
					SpriteSheet.setSlot(textSprite, 0, 4004);
				}
			} else if (amount < 0) {
				if (this.mode == 1) {
					i = 1;
					SpriteSheet.setSlot(textSprite, 0, 4004);
				}
			} else {
				kind = kind / 5 * 5 + 3;
				SpriteSheet.setSlot(textSprite, 0, 4000);
			}
			break;
		case 7:
		case 2:
			if (CombatState.isBigNumber(amount)) {
				amount = 999999;
				SpriteSheet.setSlot(textSprite, 0, 4003);
			} else if (amount < 0) {
				SpriteSheet.setSlot(textSprite, 0, 4003);
			} else {
				SpriteSheet.setSlot(textSprite, 0, 4001);
			}
		}

		amount = Math.abs(amount);
		int sequence;
		// Kinds of 12 or more are used directly as the sequence, and no digits are written for
		// them.
		if (kind < 12) {
			sequence = kind / 5 * 6 + (String.valueOf(amount).length() - 1);
		}
		else sequence = kind;

		textSprite.setSequence(sequence, 0);
		textSprite.setFlagBit(1, true);
		if (sequence < 12) {
			String str = String.valueOf(amount);
			kind = kind % 5 * 1000;
			if (i != 0)
				kind = 8000;
			for (int m = 1; m < str.length() + 1; m++)
				SpriteSheet.setSlot(textSprite, m, Integer
						.parseInt("" + str.charAt(str.length() - m))
						+ kind);
		}
		this.overlays.addElement(textSprite);
	}

	/**
	 * Sequence 17 shows the increment at length-2 left to right from slot 6. For 45, slot 6 gets
	 * 1004 and slot 5 gets 1005, and slots 4 to 1 get 0. The array then drives the countdown in
	 * update.
	 */
	public final void setHitSequence(Value[] counters)
	{
		if (counters == null)
			return;
		SpriteSheet textSprite = SpriteSheet.loadCached(10000, 0);
		textSprite.setSequence(17, 0);
		String str = String
				.valueOf(counters[counters.length - 2]
						.intValue());

		int i = 0;
		for (int j = 6; j > 0; j--) {
			SpriteSheet.setSlot(textSprite, j, i < str.length() ? Integer
					.parseInt("" + str.charAt(i)) + 1000 : 0);

			i++;
		}

		this.hitCounters.addElement(counters);
		this.hitCounters.addElement(textSprite);
	}

	public final void addFloatLabel(String text, int delay, boolean visible)
	{
		// A mode 1 unit always gets the label. The text entry's age starts at 0.
		if ((visible) || (this.mode == 1)) {
			this.overlays.addElement(new IntValue(delay > 0 ? delay + 1
					: 1));

			this.overlays.addElement(new Value[] { new StringValue(text),
					new IntValue(0) });
		}
	}

	/**
	 * For example, 13 gives 200000, 22 gives 300000, and any kind not listed gives 100000.
	 */
	public static int unitKindBase(int kind)
	{
		int i;
		switch (kind) {
		case 13:
		case 14:
		case 24:
			i = 2;
			break;
		case 22:
		case 26:
			i = 3;
			break;
		default:
			i = 1;
		}

		return i * 100000;
	}

	/**
	 * Queues a delay, the status sprite and an optional travelling sprite built from
	 * travelCode/100. travelCode%100 is its per-frame pixel step. It starts at the screen
	 * position of from, so from must be non-null whenever that sprite exists. travels entries are
	 * [x, y, key, step, arrived].
	 */
	public final void playEffect(int statusCode, int travelCode, MapUnit from, MapUnit to, int delay)
	{
		if (ActionHandler.isFlagSet())
			return;
		SpriteSheet statusSprite = createStatusSprite(statusCode, from,
				to);

		if (statusSprite == null)
			return;
		SpriteSheet travelSprite = createStatusSprite(travelCode / 100,
				from, to);

		if (travelSprite != null) {
			// The start point is computed the same way as in render, with the tile's height
			// subtracted from screen y.
			int startX = TileMap.getInstance().toScreenX(from.pixelX);
			int startY = TileMap.getInstance().toScreenY(from.pixelY)
					- TileMap.getInstance().tileAt(from.tileX,
							from.tileY);

			// The key is travels.resetEnumeration() plus 10, stored in the sprite's lastSequence
			// so updateItems and drawItems can find the entry.
			travelSprite.lastSequence = (this.travels
					.resetEnumeration() + 10);

			this.travels.put(travelSprite.lastSequence, new int[] { startX, startY,
					travelSprite.lastSequence, travelCode % 100, 0 });
		}

		// Only the status sprite waits behind the delay. The travelling sprite follows it
		// unpaired, so it is drawn and advanced from the first tick.
		this.effects.addElement(new IntValue(delay + 1));
		statusSprite.setFlagBit(1, true);
		this.effects.addElement(statusSprite);
		if (travelSprite != null) {
			travelSprite.setFlagBit(1, true);
			this.effects.addElement(travelSprite);
		}
	}

	/**
	 * A delay IntValue before an element counts down and is removed when it reaches 0, leaving the
	 * element unpaired; drawItems accepts both forms. Finished sprites are removed unless
	 * travels marks them as still travelling. Text entries age by one per tick and are removed
	 * after the age passes 20.
	 */
	private void updateItems(Vector list)
	{
		int i = 0;
		while (i < list.size()) {
			if ((list.elementAt(i) instanceof IntValue)) {
				IntValue delay = (IntValue) list.elementAt(i);
				// After a delay is removed, i stays put so the element it guarded is handled on
				// this same pass.
				if (delay.value <= 0)
					list.removeElement(delay);
				else {
					delay.value -= 1;
					i++;
				}
			} else if ((list.elementAt(i) instanceof SpriteSheet))
			{
				SpriteSheet entrySprite = (SpriteSheet) list.elementAt(i);
				entrySprite.advanceFrame();
				if (!entrySprite.isPlaying()) {
					int[] travel = (int[]) this.travels
							.get(entrySprite.lastSequence);
					if (travel != null)
					{
						// keep replaying until the sprite has reached its destination
						if (travel[4] == 0) {
							entrySprite.setFlagBit(1, true);
							continue;
						}
						this.travels
						.remove(entrySprite.lastSequence);
						list.removeElement(entrySprite);
						continue;
					}
					list.removeElement(entrySprite);
					continue;
				}
			} else
			{
				Value[] text = (Value[]) list.elementAt(i);
				// The age is compared before it is incremented, so an entry starting at 0 is
				// removed on its 21st visit.
				if (((IntValue) text[1]).value++ >= 20) {
					list.removeElement(text);
					continue;
				}
			}
			i++;
		}
	}

	/**
	 * Picks one of eight step codes from the tile difference: 10000 is left+up, 10001 is
	 * left+down, 10002 is right+up, 10003 is right+down, otherwise keyCodes[2..5]. A stepPixels
	 * other than -1 overrides the speed. If the step fails, the unit either refocuses or snaps
	 * straight to the target tile.
	 */
	public final void moveToward(int column, int row, boolean followCamera, int stepPixels)
	{
		int stepCode = 0;
		short pixels = getSpeed();
		if (stepPixels != -1)
			pixels = (short) stepPixels;
		this.moveDirection = -1;
		if ((this.tileX < column) && (this.tileY < row)) {
			this.moveDirection = 3;
			stepCode = 10003;
		} else if ((this.tileX > column) && (this.tileY > row)) {
			this.moveDirection = 2;
			stepCode = 10000;
		} else if ((this.tileX > column) && (this.tileY < row)) {
			this.moveDirection = 2;
			stepCode = 10001;
		} else if ((this.tileX < column) && (this.tileY > row)) {
			this.moveDirection = 3;
			stepCode = 10002;
		} else if ((this.tileX == column) && (this.tileY < row)) {
			this.moveDirection = 5;
			stepCode = GameStrings.keyCodes[this.moveDirection];
		} else if ((this.tileX > column) && (this.tileY == row)) {
			this.moveDirection = 2;
			stepCode = GameStrings.keyCodes[this.moveDirection];
		} else if ((this.tileX == column) && (this.tileY > row)) {
			this.moveDirection = 4;
			stepCode = GameStrings.keyCodes[this.moveDirection];
		} else if ((this.tileX < column) && (this.tileY == row)) {
			this.moveDirection = 3;
			stepCode = GameStrings.keyCodes[this.moveDirection];
		} else {
			// A target equal to the current tile needs no step.
			return;
		}
		if (this.moveDirection <= 0)
			return;
		// If the step fails, a camera-following unit scrolls the map to itself, except a mode 1
		// unit on action 3. Any other unit snaps straight to the target tile.
		if (!tryMoveAndFocus(stepCode, followCamera, pixels, pixels))
		{
			if ((followCamera) && ((this.mode != 1) || (this.actionType != 3))) {
				TileMap.getInstance().scrollTo(this);
			}
			else setPosition(column, row);
		}
	}

	public boolean drawHpBar(Graphics graphics, int x, int y, int width,
			int height) {
		int maxValue = getMaxHealth();
		// Drawn only in cheat mode and only with a positive maximum. Returns whether a bar was
		// drawn.
		if ((maxValue <= 0) || (!MainScene.cheatMode)) {
			return false;
		}
		GameUtil.drawProgressBar(graphics, x, y, width, height,
				getCurrentHealth(), maxValue, GameStrings.paletteColors[2],
				true);
		return true;
	}

	public final boolean tryMoveAndFocus(int stepCode, boolean followCamera, int stepX, int stepY)
	{
		TileMap map = TileMap.getInstance();
		// Capping at the tile size keeps one step from crossing more than one cell on each axis.
		// For example, speed 40 with 32-pixel tiles steps 32.
		if (stepX > TileMap.tileWidth)
			stepX = TileMap.tileWidth;
		if (stepY > TileMap.tileHeight)
			stepY = TileMap.tileHeight;
		boolean moved;
		if (moved = tryMoveStep(stepCode, followCamera, true, stepX,
				stepY))
			map.removeUnit(this, false);
		return moved;
	}

	public final boolean tryMoveStep(int stepCode, boolean followCamera, boolean turn, int stepX, int stepY)
	{
		// A blocked unit or one with flag 4 returns true at once without moving. The loop repeats
		// only when a diagonal falls back to its vertical part.
		while ((!isBlocked(false)) && (!hasFlag(4))) {
			// keyCodes[5] moves +y facing 0, [4] moves -y facing 2, [2] moves -x facing 3, and [3]
			// moves +x facing 1. With turn set, a blocked step tries the corner slide.
			if (stepCode == GameStrings.keyCodes[5]) {
				if (tryMoveBy((byte) 0, followCamera, turn, 0,
						stepY))
					return true;
				if (turn)
					return tryStepDirection(5, followCamera, stepX,
							stepY);
			} else if (stepCode == GameStrings.keyCodes[4]) {
				if (tryMoveBy((byte) 2, followCamera, turn, 0,
						-stepY))
					return true;
				if (turn) {
					return tryStepDirection(4, followCamera, stepX,
							stepY);
				}
			}
			else if (stepCode == GameStrings.keyCodes[2]) {
				if (tryMoveBy((byte) 3, followCamera, turn,
						-stepX, 0))
					return true;
				if (turn) {
					return tryStepDirection(2, followCamera, stepX,
							stepY);
				}
			}
			else if (stepCode == GameStrings.keyCodes[3]) {
				if (tryMoveBy((byte) 1, followCamera, turn,
						stepX, 0))
					return true;
				if (turn) {
					return tryStepDirection(3, followCamera, stepX,
							stepY);
				}
			}
			else {
				// diagonal moves: try the horizontal step, then fall back to the vertical one
				if (stepCode == 10000) {
					if (tryMoveBy((byte) 3, followCamera, turn,
							-stepX, 0)) {
						tryMoveStep(GameStrings.keyCodes[4], followCamera, false,
								0, stepY);
						return true;
					}
					// If the horizontal part fails, the move is retried as a plain vertical step
					// with no turn and therefore no corner slide.
					stepCode = GameStrings.keyCodes[4];
					turn = false;
					stepX = 0;
					continue;
				}
				if (stepCode == 10001) {
					// 10000 passes turn through, while 10001 to 10003 always turn on their
					// horizontal step.
					if (tryMoveBy((byte) 3, followCamera, true, -stepX, 0)) {
						tryMoveStep(GameStrings.keyCodes[5], followCamera, false, 0,
								stepY);
						return true;
					}
					stepCode = GameStrings.keyCodes[5];
					turn = false;
					stepX = 0;
					continue;
				}
				if (stepCode == 10002) {
					if (tryMoveBy((byte) 1, followCamera, true, stepX, 0)) {
						tryMoveStep(GameStrings.keyCodes[4], followCamera, false, 0,
								stepY);
						return true;
					}
					stepCode = GameStrings.keyCodes[4];
					turn = false;
					stepX = 0;
					continue;
				}
				if (stepCode == 10003) {
					if (tryMoveBy((byte) 1, followCamera, true, stepX, 0)) {
						tryMoveStep(GameStrings.keyCodes[5], followCamera, false, 0,
								stepY);
						return true;
					}
					stepCode = GameStrings.keyCodes[5];
					turn = false;
					stepX = 0;
					continue;
				}
			}
			return false;
		}
		return true;
	}

	public void setCurrentHealth(int newValue)
	{
	}

	/**
	 * The maximum is getMaxMana() plus maxBonus, at least 1, and the value passed on is capped at
	 * it.
	 */
	public final void applyMana(int maxBonus, int value)
	{
		int max = getMaxMana() + maxBonus;
		if (value < 0)
			value = getCurrentMana();
		if (max <= 0)
			max = 1;
		setCurrentMana(value > max ? max : value);
		setMaxMana(max);
	}

	public final void setFlag(int flag, boolean on)
	{
		if (on)
			this.flagBits |= flag;
		else
			this.flagBits &= (flag ^ 0xFFFFFFFF);
	}

	/**
	 * Applies the pixel delta tentatively and undoes it unless the unit lands in a cell where
	 * isBlocked is false with column and row both above 0. Negative coordinates truncate to cell
	 * 0 and are refused. On success the tile, the state (1), optionally the direction, the camera
	 * and the gauge entry are updated.
	 */
	private boolean tryMoveBy(byte direction, boolean followCamera, boolean turn, int dx, int dy)
	{
		this.pixelX += dx;
		this.pixelY += dy;

		// For example, pixelX 70 with 32-pixel tiles is column 2.
		int column = this.pixelX / TileMap.tileWidth;
		int row = this.pixelY / TileMap.tileHeight;
		boolean moved;
		if (TileMap.getInstance().isBlocked(this.mapIndex, column, row)) {
			moved = false;
		} else if ((column > 0) && (row > 0)) {
			this.tileX = ((byte) column);
			this.tileY = ((byte) row);
			changeState(1, -1);
			if ((turn) && (this.unitMode != direction)) {
				this.unitMode = direction;
				// Re-selects the sequence so the sprite faces the new direction.
				if (this.sprite != null)
					setSequenceNow(getStatFor(this.state));
			}
			moved = true;
		}
		else {
			moved = false;
		}
		if (!moved) {
			this.pixelX -= dx;
			this.pixelY -= dy;
		} else {
			// Camera focus and the minimap mark follow only a successful move.
			TileMap.getInstance().focusOn(this.pixelX, this.pixelY,
					followCamera);
			updateMinimapMark();
		}
		return moved;
	}

	/**
	 * Draws each element whose delay has run out. Sprites in a travel entry glide toward (x, y).
	 * With overlap false, sprites sharing a tick fan out, and text entries stack 20 px per row and
	 * rise 2 px per tick of age.
	 */
	private void drawItems(Graphics g, int x, int y, Vector list, boolean overlap)
	{
		int repeat = 0;
		int lastTick = -1;
		int textRow = 0;
		for (int n = 0; n < list.size(); n++) {
			int itemIndex;
			if ((list.elementAt(n) instanceof IntValue)) {
				itemIndex = n + 1;
				// a pending delay hides the element that follows it
				if (((IntValue) list.elementAt(n)).value > 0) {
					n = itemIndex;
					continue;
				}
			} else {
				itemIndex = n;
			}

			if ((list.elementAt(itemIndex) instanceof SpriteSheet)) {
				SpriteSheet itemSprite = (SpriteSheet) list
						.elementAt(itemIndex);
				int[] travel = (int[]) this.travels
						.get(itemSprite.lastSequence);
				// Each axis moves by the step and clamps at the goal. From (100,50) toward (60,80)
				// with step 15, the next positions are (85,65), (70,80) and (60,80), and then
				// arrived is set. x and y take the travelled position for the elements drawn after
				// it.
				if (travel != null) {
					if (travel[0] > x) {
						travel[0] -= travel[3];
						if (travel[0] <= x)
							travel[0] = x;
					} else {
						travel[0] += travel[3];
						if (travel[0] >= x)
							travel[0] = x;
					}
					if (travel[1] > y) {
						travel[1] -= travel[3];
						if (travel[1] <= y)
							travel[1] = y;
					} else {
						travel[1] += travel[3];
						if (travel[1] >= y)
							travel[1] = y;
					}
					if ((travel[0] == x) && (travel[1] == y))
						travel[4] = 1;
					else {
						travel[4] = 0;
					}
					x = travel[0];
					y = travel[1];
				}
				if (!overlap) {
					// repeat counts consecutive sprites with the same tick, and a new tick resets
					// it to 0.
					if (lastTick == itemSprite.getTick()) {
						repeat++;
					} else {
						lastTick = itemSprite.getTick();
						repeat = 0;
					}
					if (repeat == 0) {
						itemSprite.drawFrame(x, y,
								g);
					} else {
						// Overlays sharing a tick fan out: repeat n is shifted by alternating
						// ±10*((n+1)/2) px and lowered by 5*n px. So repeat 1 gives (+10, +5),
						// repeat 2 gives (-10, +10), repeat 3 gives (+20, +15).
						int i = 1;
						if (repeat % 2 == 0) {
							i = -1;
						}

						int shift = i * (repeat + 1 >> 1);
						itemSprite.drawFrame(x + shift * 10, y
								+ repeat * 5, g);
					}
				}
				else {
					itemSprite.drawFrame(x, y, g);
				}
			}
			else {
				Value[] text = (Value[]) list.elementAt(itemIndex);
				GameUtil.drawShadowText(g, text[0].toString(),
						x, y - ((IntValue) text[1]).value * 2
						- GameStrings.fontHeight - textRow * 20,
						GameStrings.paletteColors[0],
						GameStrings.paletteColors[1]);
				textRow++;
			}

			// Moves n to the element just handled so the loop's n++ goes past it.
			n = itemIndex;
		}
	}

	/**
	 * Cancels the matching action first, then returns whether a path was cleared.
	 */
	public final boolean stopMoving(boolean clearOrders, int type)
	{
		cancelAction(type);
		return clearPath(clearOrders);
	}

	/**
	 * type -1 cancels any action; any other value cancels only a matching actionType.
	 */
	public final void cancelAction(int type)
	{
		if ((type != -1) && (type != this.actionType))
			return;
		switch (this.actionType) {
		case 1:
		case 4:
		case 7:
			clearPath(false);
			break;
		case 3:
			if (this.mode == 1)
			{
				Packet.getInstance();
				Packet.send(1023, new ShortValue((short) 18));
			}

			clearPath(false);
			break;
		case 6:
			// Restores the map index that queueAction raised by 100 for type 6.
			this.mapIndex = (byte) (this.mapIndex % 100);
			break;
		case 5:
			// Type 5 idles a mode 1 unit only when it is walking in the state stored in
			// actionArgs[15], so its args need at least 16 entries.
			if ((this.mode != 1) || (!isWalkableType(this.state))
					|| (this.state != this.actionArgs[15].intValue()))
				break;
			changeState(0, -1);
		}

		// Every cancellation that gets this far leaves the unit with no action, target or
		// arguments.
		this.actionType = 0;
		this.target = null;
		this.actionArgs = null;
	}

	public final int getPendingId()
	{
		// Slot 0 of the pending move is its skill id, and -1 means nothing is pending.
		return this.pendingMoves.size() > 0 ? ((IntValue) this.pendingMoves
				.elementAt(0)).value : -1;
	}

	public final Value[] getQueuedAction()
	{
		return this.pendingMoves.size() > 0 ? (Value[]) this.pendingMoves
				.elementAt(4) : null;
	}

	public final MapUnit getTarget()
	{
		return this.pendingMoves.size() > 0 ? (MapUnit) this.pendingMoves
				.elementAt(2) : null;
	}

	public SpriteSheet getPendingSprite()
	{
		return this.pendingMoves.size() > 0 ? (SpriteSheet) this.pendingMoves
				.elementAt(3) : null;
	}

	public final boolean canMoveNow()
	{
		return this.moving;
	}

	public void updateMinimapMark()
	{
		// Icon -1, with the current tile doubled by setMinimapMark.
		setMinimapMark(getId(), -1, this.tileX, this.tileY);
	}

	public boolean clearPath(boolean clearOrders)
	{
		if (this.path != null) {
			this.path.removeAllElements();
			this.path = null;
			// A unit that was mid-step (state 1) returns to idle.
			if (this.state == 1)
				changeState(0, -1);
			return true;
		}
		return false;
	}

	/**
	 * Returns true only when a new state or facing was applied and a sprite exists. The state
	 * field is updated even when the sprite is null.
	 */
	public final boolean changeState(int newState, int direction)
	{
		// While the 0x20 flag bit is set, only states 3 and 4 are accepted.
		if (isBlocked(false)) {
			if ((newState != 3) && (newState != 4))
				return false;
		}
		else if (hasFlag(4)) {
			// With flag 4, any other request becomes state 2, unless the unit is already in 3, 2
			// or 9, in which case it is refused. For example, state 0 asking for 1 ends in 2.
			if ((newState != 3) && (newState != 2) && (newState != 9)) {
				if ((this.state == 3) || (this.state == 2) || (this.state == 9))
					return false;
				newState = 2;
			}
		}
		else if (((isMovingState()) && (newState == 1))
				|| ((isWalkableType(this.state)) && (this.pendingMoves.size() > 0))
				&& ((newState == 1) || (newState == 0))) {
			return false;
		}
		if ((newState == 0) && (this.pendingState != -1)) {
			this.unitMode = this.pendingState;
			this.pendingState = -1;
			if (this.unitMode < 0)
				this.unitMode = 0;
		}
		if ((this.state == newState) && ((direction == -1) || (this.unitMode == direction))) {
			return false;
		}
		if (direction != -1) {
			this.unitMode = (byte) direction;
		}

		int oldState = this.state;
		this.state = newState;

		if (this.sprite == null) {
			return false;
		}
		// A same-state change of facing only swaps the sequence. A new state also sets sprite flag
		// bit 1.
		if (oldState == this.state) {
			this.sprite.setSequenceNow(getStatFor(newState));
		} else {
			setSequenceNow(getStatFor(newState));
			this.sprite.setFlagBit(1, true);
		}

		return true;
	}

	protected void onFlagsChanged(int newFlags)
	{
	}

	public void setMaxHealth(int newValue)
	{
	}

	public final void applyStateChange(int oldFlags, int newFlags)
	{
		// Runs when 0x20 has just been set, or is set while the state is not 3 or 4. The unit then
		// drops its path, queue, action and flag 4, reports itself, and enters state 3.
		if ((((oldFlags & 0x20) == 0) && ((newFlags & 0x20) != 0))
				|| ((this.state != 3) && (this.state != 4) && ((newFlags & 0x20) != 0)))
		{
			stopMoving(true, -1);
			clearQueue(true);
			setFlag(4, false);
			notifyArrival();
			changeState(3, -1);
		} else {
			// When 0x20 has been cleared, the unit idles, and a mode 1 unit also resets the
			// scene's menus and slots.
			if (((oldFlags & 0x20) == 0) || ((newFlags & 0x20) != 0))
				return;
			changeState(0, -1);
			if (this.mode == 1) {
				MainScene.getInstance().hideMenus();
				MainScene.getInstance().refreshAllSlots();
				ScreenStack.closeKind(1);
			}

			setFinished(false);
		}
		// Both handled branches end the delay. An early return leaves it as it was.
		this.delayTicks = 0;
	}

	/**
	 * Returns false for the skill already pending, or for a blocked target, after the old entry
	 * has been dropped. Otherwise it records the five slots and returns true unless actionType is
	 * 5. The skill is recorded in that case too.
	 */
	public boolean useSkill(MapUnit targetUnit, int skillId, int skillState, int statusCode, Value[] args)
	{
		if (this.pendingMoves.size() > 0) {
			if (((IntValue) this.pendingMoves.elementAt(0)).value == skillId)
				return false;
			// Leaving the old skill's walkable state idles the unit first, except for a mode 1
			// unit holding action 5.
			if ((isWalkableType(this.state))
					&& (this.state == ((IntValue) this.pendingMoves.elementAt(1)).value))
				if ((this.mode != 1) || (this.actionType != 5)) {
					changeState(0, -1);
					if (this.mode == 1)
						CombatState.clearPending(null);
				}
			this.pendingMoves.removeAllElements();
		}
		if ((targetUnit != null) && (targetUnit.isBlocked(false)))
			return false;
		this.pendingMoves.addElement(new IntValue(skillId));
		this.pendingMoves.addElement(new IntValue(skillState));
		this.pendingMoves.addElement(targetUnit);
		this.pendingMoves.addElement(createStatusSprite(statusCode, this,
				targetUnit));

		this.pendingMoves.addElement(args);
		return this.actionType != 5;
	}

	@Override
	public final boolean isBefore(MapObject other)
	{
		// True when other lies higher (smaller pixelY), or on the same row further left.
		return ((other instanceof MapUnit))
				? ((((MapUnit)other).pixelY < this.pixelY) || ((((MapUnit)other).pixelY == this.pixelY) && (((MapUnit)other).pixelX < this.pixelX)))
						: super.isBefore(other);
	}

	public boolean isBlocked(boolean notify)
	{
		// getFlagBits returns 0 in this class, so the result is false unless getFlagBits is
		// overridden. notify is not read here.
		return (getFlagBits() & 0x20) != 0;
	}

	public int getFlagBits()
	{
		return 0;
	}

	public void clearQueue(boolean clearOrders)
	{
		this.queue.removeAllElements();
	}

	public void setMaxMana(int newValue)
	{
	}

	protected boolean canSendTo(MapUnit unit)
	{
		return false;
	}

	public int getCurrentHealth() {
		return 0;
	}

	public int getCurrentMana() {
		return 0;
	}

	public void setCurrentMana(int newValue)
	{
	}

	/**
	 * Centres the label on x and returns its left edge. The selected unit also gets the
	 * translucent background.
	 */
	public final int drawName(Graphics g, int x, int y)
	{
		if (this.label.equals(""))
			this.label = getName();
		int labelX = x - GameStrings.font.stringWidth(this.label) / 2;
		if (getCurrentId() == getId())
			drawLabel(g, labelX, y);
		renderText(g, this.label, labelX, y);
		return labelX;
	}

	/**
	 * Draw order is buffs from last to first, then effects at the unit, the pending skill sprite,
	 * and overlays at (+5, -25). When ActionHandler.isFlagSet() is true, buffs and the pending
	 * sprite are skipped.
	 */
	public final void renderAll(Graphics g, int x, int y)
	{
		int screenY = adjustedY(y);
		if (!ActionHandler.isFlagSet()) {
			for (int i = this.buffs.size() - 1; i >= 0; i--) {
				Object[] drawable = (Object[]) this.buffs.elementAt(i);
				if (drawable[7] != null) {
					((SpriteSheet) drawable[7]).drawFrame(x,
							screenY, g);
					((SpriteSheet) drawable[7]).advanceFrame();
				}
			}
		}
		drawItems(g, x, screenY, this.effects, true);
		SpriteSheet sprite = getPendingSprite();
		if ((!ActionHandler.isFlagSet()) && (sprite != null)) {
			sprite.drawFrame(x, screenY, g);
			sprite.advanceFrame();
		}
		drawItems(g, x + 5, screenY - 25, this.overlays,
				false);
		y = screenY - 30;
		// Hit counters are pairs, so each pair sits 30 px above the previous one. Arrays whose first
		// value is a ByteValue are not drawn.
		for (int i = 0; i < this.hitCounters.size(); i += 2) {
			if (((!(this.hitCounters.elementAt(i) instanceof Value[])))
					|| (!(((Value[]) this.hitCounters.elementAt(i))[0] instanceof ByteValue)))
				((SpriteSheet) this.hitCounters.elementAt(i + 1)).drawFrame(
						x, y - i / 2 * 30, g);
		}
	}

	protected int adjustedY(int y)
	{
		return y;
	}

	public void setFinished(boolean active)
	{
	}

	public int indexOfAction(int tile)
	{
		return -1;
	}

	public byte getCategory()
	{
		return -1;
	}

	public void setPosition(int column, int row) {
		this.tileX = ((byte) column);
		this.tileY = ((byte) row);
		syncPixelPosition();
	}

	public final void setMoving(boolean flag)
	{
		this.moving = flag;
	}

	public void setStance(int newStance)
	{
		this.stance = ((byte) newStance);
	}

	public byte getKindCode() {
		return this.stance;
	}

	public void showNumber(int code, int value) {

	}

	public int getId()
	{
		return this.unitId;
	}

	public void setTextColor(int color)
	{
		this.textColor = color;
	}

	public final void setSlotValue(int slot, int value) {
		if (this.sprite != null)
			SpriteSheet.setSlot(this.sprite, slot, value);
	}

	@Override
	public void render(Graphics graphics) {
		// Screen y subtracts the tile's height from tileAt, so the unit sits on raised tiles.
		int screenX = TileMap.getInstance().toScreenX(this.pixelX);
		int screenY = TileMap.getInstance().toScreenY(this.pixelY)
				- TileMap.getInstance()
				.tileAt(this.tileX, this.tileY);

		drawPath(graphics, screenX, screenY);
		drawOverlay(graphics, screenX, screenY);

		// Only units with mode 1024 draw a label, 60 px above the position.
		if (this.mode == 1024)
		{
			this.textColor = GameStrings.paletteColors[6];
			int labelY = screenY - 60 - GameStrings.fontHeight;
			if (this.label.equals("")) {
				this.label = getName();
			}

			String str = this.label;
			if (this.label.length() > 0) {
				// a leading digit selects the label's palette colour
				try {
					// For example, 3Hello is drawn as Hello in paletteColors[3]. Without a leading
					// digit, parseInt throws and the whole label is kept in paletteColors[6].
					int colorIndex = Integer.parseInt(this.label.substring(0, 1));
					this.textColor = GameStrings.paletteColors[colorIndex];
					str = this.label.substring(1, this.label.length());
				}
				catch (Exception e)
				{
				}
				int labelX = screenX - GameStrings.font.stringWidth(str) / 2;

				drawLabel(graphics, labelX, labelY);

				if (paletteIndex == 0) {
					GameUtil.drawText(graphics, str, labelX, labelY, this.textColor);
				} else
					GameUtil.drawShadowText(graphics, str, labelX, labelY, this.textColor,
							GameStrings.fallbackColors[((paletteIndex - 1) % GameStrings.fallbackColors.length)]);
			}
		}
	}

	protected void drawPath(Graphics g, int x, int y) {
		if (getCurrentId() == getId()) {
			currentMarker.setSequenceNow(getKindCode() == 0 ? 0 : 1);
			currentMarker.drawFrame(x, y, g);
			currentMarker.advanceFrame();
		}

		if (this.sprite != null)
			this.sprite.drawFrame(x, y, g);
	}

	public void drawOverlay(Graphics g, int x, int y)
	{
		if (this.effectList.entries != null) {
			for (int i = 0; i < this.effectList.entries.size(); i++) {
				SpriteSheet effect = (SpriteSheet) this.effectList.entries
						.elementAt(i);
				effect.drawFrame(x, y, g);
				// A finished effect is removed and i is stepped back so the next element is not
				// skipped. It is still advanced once more after removal.
				if (!effect.isPlaying()) {
					this.effectList.entries.removeElement(effect);
					i--;
				}
				effect.advanceFrame();
			}
			return;
		}
	}

	protected void renderText(Graphics graphics, String text, int x, int y) {
		if (paletteIndex == 0) {
			// Shadow colour selection matches render's label drawing.
			GameUtil.drawText(graphics, text, x, y, this.textColor);
		} else
			GameUtil.drawShadowText(graphics, text, x, y, this.textColor,
					GameStrings.fallbackColors[((paletteIndex - 1) % GameStrings.fallbackColors.length)]);
	}
	public String getName() { return this.label; }

	public int getStage()
	{
		return 0;
	}

	public int getItemId() {
		return 0;
	}

	public int getFrameCount() {
		return 5;
	}

	public int getMaxHealth()
	{
		return 0;
	}

	public int getTableValue(int i)
	{
		return 3;
	}

	public int getHealth() {
		return 0;
	}

	public void setStatValue(int newValue)
	{
	}

	public final void setSequenceOnly(int sequence)
	{
		if (this.sprite != null)
			this.sprite.setSequence(sequence, 0);
	}

	public int getMaxMana() {
		return 0;
	}

	public final void setSequenceNow(int sequence)
	{
		if (this.sprite != null)
			this.sprite.setSequence(sequence, 0);
	}

	public int getKind()
	{
		return -1;
	}

	public int getLevel()
	{
		return 0;
	}

	/**
	 * Units without a title of their own show their name.
	 */
	public String getTitle()
	{
		return getName();
	}

	public int getAttackRange()
	{
		return 0;
	}

	/**
	 * Flag 128 (set while a hiding buff lasts) makes the unit inactive.
	 */
	public boolean isActive()
	{
		return !hasFlag(128);
	}

	/**
	 * Fixed units stay on the map when hidden; only the local player and its own units are fixed.
	 */
	public boolean isFixed()
	{
		return false;
	}

	public void onReset()
	{
	}

	/**
	 * The class (门派) is the ten-thousands digit of the look (getStage): 1 to 8, as the eight
	 * looks of each sex on the new-role panel (10001-10016). A unit without a look gives 0.
	 */
	public final int getRank()
	{
		return getStage() / 10000 % 10;
	}

	/**
	 * The portrait of the class, 0 to 7 (the HUD adds 8 for the second variant).
	 */
	public final short getAvatarFrame()
	{
		// A rank of 0 gives -1.
		return (short) (getRank() - 1);
	}

	public final void queueAction(int type, MapUnit targetUnit, Value[] args)
	{
		// Any previous action is cancelled first, which also undoes a type 6 map index offset.
		cancelAction(-1);
		this.actionType = type;
		this.target = targetUnit;
		this.actionArgs = args;
		if (this.actionType == 6)
			this.mapIndex = (byte) (100 +
					(short) (this.mapIndex % 100));
	}

	public void onLoad()
	{
	}

	public int getHealthRegen()
	{
		return 0;
	}

	public final Value[] getStateParams(int type)
	{
		return this.actionType == type ? this.actionArgs : null;
	}

	public final int getStatFor(int stateCode)
	{
		// Only the last three digits count, and 11 is read as 1. For example, 1011 looks up state
		// 1 for the current facing.
		stateCode %= 1000;
		if (stateCode == 11)
			stateCode = 1;
		return GameSession.getStatValue(stateCode, this.unitMode, this.sprite);
	}

	public final byte getByteStat(int index) {
		// Indices past the end give 0. A wrong Value subclass at the index throws
		// ClassCastException.
		return index < this.items.size() ? ((ByteValue) this.items
				.elementAt(index)).value : 0;
	}

	public int getManaRegen() {
		return 0;
	}

	public final short getStat(int index)
	{
		return index < this.items.size() ? ((ShortValue) this.items
				.elementAt(index)).value : 0;
	}

	public final int getProp(int index)
	{
		return index < this.items.size() ? ((IntValue) this.items
				.elementAt(index)).value : 0;
	}

	public final String getStringStat(int index)
	{
		return index < this.items.size() ? ((StringValue) this.items
				.elementAt(index)).getText() : null;
	}

	public final boolean removeEffect(int effectId)
	{
		// Removes the sprite found by findEffect, if any, and returns whether one was removed.
		return this.effectList.entries.removeElement(findEffect(effectId));
	}

	public final SpriteSheet findEffect(int effectId)
	{
		// For example, effectId 12345 matches resource 120000 with sequence 345.
		int resource = effectId / 1000 * 10000;
		int sequence = effectId % 1000;
		for (int k = 0; k < this.effectList.entries.size(); k++) {
			SpriteSheet effect = (SpriteSheet) this.effectList.entries
					.elementAt(k);
			if ((effect.spriteId == resource) && (effect.sequence == sequence))
				return effect;
		}
		return null;
	}

	/**
	 * Returns how many path segments remain, or 0. Called without a job while moving is false, it
	 * only queues a path request. The finished job's results are installed on a later call with
	 * moving true.
	 */
	public final int moveTo(byte column, byte row, byte direction, Job job, boolean paramBoolean) {
		if ((this.tileX == column) && (this.tileY == row))
			return 0;
		// off-screen units jump straight to the destination
		if ((!TileMap.getInstance().visibleObjects.contains(this))
				&& ((!TileMap.getInstance().isOnScreen(column, row, 0, 0)) || (!isReady()))) {
			setPosition(column, row);
			cancelMove();
			// For mode 64 the unit is cast to Unit, and its partner is told to follow when the
			// partner is off the visible list, has no action and lacks flag 2.
			if (this.mode == 64) {
				Item owner = ((Unit) this).partner;
				if ((owner != null) && (!TileMap.getInstance().visibleObjects.contains(owner))
						&& (owner.actionType == 0) && (!owner.hasFlag(2)))
					owner.moveToward((Unit) this);
			}
			return 0;
		}
		if ((this.path != null) && (this.path.size() > 1)) {
			Segment segment = (Segment) this.path.lastElement();
			// The current path already ends at the destination.
			if ((column == segment.column) && (row == segment.row))
				return this.path.size();
		}
		if (!this.moving) {
			TaskWorker.getInstance().addJob(this.mapIndex, this.tileX,
					this.tileY, column, row, getId(), this.mode,
					paramBoolean ? 2 : 1, direction, false);
			this.moving = true;
			return 0;
		}
		if (job != null)
		{
			this.targetX = column;
			this.targetY = row;
			this.path = job.results;
			if ((this.path != null) && (this.path.size() > 1)) {
				int range = getActionRange();
				if (range > 0) {
					// Trailing cells within range-1 of the goal on both axes are trimmed. With
					// range 2 and goal (10,10), (10,10) and (9,10) are dropped, stopping at
					// (8,10).
					for (int j = this.path.size() - 1; j >= 0; j--) {
						Segment segment = (Segment) this.path.elementAt(j);
						if ((Math.abs(segment.column - column) >= range) || (Math.abs(segment.row - row) >= range)) break;
						this.path.removeElementAt(j);
					}
					// If trimming leaves a mode 1 unit with at most one cell, the target is
					// handled at once and no path is kept.
					if ((this.mode == 1) && (this.path.size() <= 1))
					{
						GameSession.getInstance();
						GameSession.handleInput(this.target);
						this.path = null;
						return 0;
					}
				}
				if (this.path.size() > 1) {
					// The first cell is dropped before the count is returned.
					this.path.removeElementAt(0);
					return this.path.size();
				}
			} else {
				clearPathList();
			}
		}
		return 0;
	}

	public static void setSelected(MapUnit unit) {
		current = unit;
		MainScene.getInstance().refreshAllSlots();
		MainScene.getInstance().updateStatusIcon();
		// Selecting a unit clears Monster.nameTag. Clearing the selection leaves it as it is.
		if (current != null)
			Monster.nameTag = null;
	}

	public static int getCurrentId() {
		return current != null ? current.getId() : -1;
	}

	public static void setMinimapMark(int key, int icon, int column, int row)
	{
		// Creates the mark on first use and updates the same array afterwards. Coordinates are
		// doubled, so column 5 is stored as 10.
		Value[] values = (Value[])minimapMarks.get("" + key);
		if (values == null) {
			values = new Value[3];
			values[0] = new IntValue(icon);
			values[1] = new IntValue(column * 2);
			values[2] = new IntValue(row * 2);
			minimapMarks.put("" + key, values);
		} else {
			values[0].setValue(icon);
			values[1].setValue(column * 2);
			values[2].setValue(row * 2);
		}
	}

	public static void setSpriteSlot(SpriteSheet sheet, int slot, int value)
	{
		SpriteSheet.setSlot(sheet, slot, value);
	}
}
