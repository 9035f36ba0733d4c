/*
 * Runs the game on a SurfaceView. A worker thread in run() reads the input state, updates the
 * screen stack, draws each frame, applies finished task jobs and sleeps out the frame delay. The
 * key and touch callbacks on the UI thread only write static fields (the keys, the tap point and
 * actionState). The loop reads these and moves them to later phases, so input passes between the
 * two threads. setNetworkFlags raises a busy overlay that drops input until it times out.
 * drawLoading paints a separate progress screen, and surfaceCreated starts a new loop thread
 * whenever the surface appears.
 */
package work.mainjt;

import app.util2.Job;
import app.util2.TaskWorker;
import app.util.GameUtil;
import app.util.TaskLoop;
import app.util.ValueReader;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import graphics.compat.canvas.Graphics;
import graphics.compat.canvas.Image;

import work.game.MapUnit;
import work.game.GameState;
import work.game.LocalPlayer;
import work.game.TileMap;
import work.mainjt.JtAct.MyMidlet;
import work.common.GameStrings;
import work.common.ImageCache;
import work.widget.GameScene;
import work.widget.ScreenStack;

public final class GameView extends SurfaceView implements
		SurfaceHolder.Callback, Runnable {

	/**
	 * The loop keeps going only while this names its own thread. Each frame also locks on it.
	 */
	public static Thread gameThread;
	/**
	 * lastKey keeps the translated key through the held phase. dirKey and cmdKey are zeroed once a
	 * frame has delivered the press.
	 */
	public static short lastKey;
	public static short dirKey;
	public static short cmdKey;
	public static byte mode;
	/**
	 * The tap point given to the screen stack; -1 means no point.
	 */
	private static int lastTouchX;
	private static int lastTouchY;
	public static boolean running = true;
	private static boolean firstRun = true;
	public static short screenWidth = 0;
	public static short screenHeight = 0;
	/**
	 * The raw code of the key that is down, so only that key's release moves the key phase on.
	 */
	private static int pressedKeyCode = 0;
	/**
	 * Where the current touch went down; drag offsets and move distances are measured from here.
	 */
	public static int touchX = -1;
	public static int touchY = -1;
	public static int touchOffsetY = 0;
	public static int touchOffsetX = 0;
	// ones digit: key phase, remaining digits: touch phase
	public static int actionState = 0;
	/**
	 * The values the tap point falls back to when a touch ends.
	 */
	public static short defaultX = -1;
	public static short defaultY = -1;
	/**
	 * While either flag is set, key and touch input is dropped and the busy overlay is drawn.
	 */
	private static boolean connecting = false;
	private static boolean syncing = false;
	private static long networkStartTime = 0L;
	/**
	 * A one-shot map update for the next frame; updateAlways makes it happen every frame.
	 */
	public static boolean updateRequested = false;
	public static boolean updateAlways = false;
	public static int loadProgress = 0;

	private ImageCache progressFrame;
	private ImageCache progressFill;
	private ImageCache progressHead;
	private ImageCache logoImage;

	private SurfaceHolder holder = null;
	private Canvas canvas = null;
	/**
	 * Raw key codes, replaced by loadKeyMap each time the loop starts. A match at an index is
	 * translated through GameStrings.keyCodes at the same index.
	 */
	private short[] keyMap = new short[45];
	/**
	 * The time of the last touch down; it is moved back 500 ms on release so the tap point is
	 * handed over at once.
	 */
	private long touchTime = 0L;
	/**
	 * Pixel offsets for the three scrolling texts. Each falls by 3 per frame and goes back to 0
	 * when its text leaves the screen.
	 */
	private int pendingTextOffset = 0;
	private int savedKeyOffset = 0;
	private int savedHostOffset = 0;
	private long lastTickTime = 0L;

	public GameView(Context context) {
		super(context);

		this.holder = getHolder();
		this.holder.addCallback(this);
		setFocusable(true);

		// Wiring happens only for the first view. The singletons are linked to each other before
		// the settings and auto-use data load, and the line height is measured from one glyph.
		if (MyMidlet.view == null) {
			ScreenStack.getInstance();
			ScreenStack.getInstance();
			TaskWorker.getInstance();
			TaskLoop.getInstance();

			AppState.getInstance().session = GameSession.getInstance();
			AppState.getInstance().actions = ActionHandler.getInstance();
			AppState.getInstance().menu = GameMenu.getInstance();

			ActionHandler.getInstance().appState = AppState.getInstance();
			ActionHandler.getInstance().menu = GameMenu.getInstance();

			GameMenu.getInstance().appState = AppState.getInstance();
			GameMenu.getInstance().actions = ActionHandler.getInstance();
			GameMenu.getInstance().session = GameSession.getInstance();

			GameSession.loadSettings();

			GameState.initLists();
			GameSession.loadAutoUse();
			GameUtil.lineHeight = GameUtil.renderTextHeight(
					GameStrings.font, "\u56fd");
		}
	}

	// draws text scrolling in from the right edge; returns null once it has left the screen
	private static String drawScrolling(Graphics g, String text, int offset, int y) {
		String result;
		if (text != null) {
			// A nonzero GameState.pendingCount overrides the palette color. It is reset to 0 when
			// any scrolling text leaves.
			int color = GameStrings.paletteColors[2];
			if (GameState.pendingCount != 0) {
				color = GameState.pendingCount;
			}
			int textWidth = GameStrings.font.stringWidth(text);
			// The text stays while its right edge is on screen. With width 480 and text 100,
			// offsets above -580 are drawn.
			if (screenWidth + offset + textWidth > 0) {
				int left;
				if (screenWidth + offset < 0) {
					left = 0;
				} else {
					left = screenWidth + offset;
				}
				// The visible band is from max(0, screenWidth + offset) to the text's right edge.
				// For example, width 480, text 100 and offset -500 give left 0 and width 80.
				int width = (-offset > textWidth ? screenWidth - (-offset - textWidth) : screenWidth) - left;
				GameUtil.fillTranslucentRect(g, left, y, width, GameStrings.fontHeight, screenWidth, 0);
				GameUtil.saveClip(g);
				g.setClip(left, y, width, GameStrings.fontHeight);
				GameUtil.drawShadowText(g, text, offset + screenWidth, y, color, color);
				GameUtil.restoreClip(g);
				result = text;
			} else {
				GameState.pendingCount = 0;
				result = null;
			}
		} else {
			result = text;
		}
		return result;
	}

	/**
	 * Returns the view stored on MyMidlet, which is not necessarily the object this is called on.
	 */
	public static GameView instance() {
		return MyMidlet.view;
	}

	/**
	 * The fill length is width * value / max. For example, width 100, value 30 and max 60 give 50,
	 * drawn inside a one-pixel rounded border.
	 */
	public static void drawBar(Graphics g, int x, int y, int width,
			int height, int value, int max, int fillColor, int borderColor) {
		g.setColor(borderColor);
		g.fillRect(x, y, width, height);
		g.fillRect(x + 1, y - 1, width - 2, height + 2);
		g.setColor(fillColor);
		int filled = width * value / max;
		g.fillRect(x + 1, y + 1, filled - 2, height - 2);
		g.fillRect(x + 2, y, filled - 4, height);
	}

	/**
	 * Records the start time that the overlay's 4-second sync limit and 60-second connect limit
	 * are measured from.
	 */
	public static void setNetworkFlags(boolean syncFlag, boolean connectFlag) {
		networkStartTime = System.currentTimeMillis();
		syncing = syncFlag;
		connecting = connectFlag;
	}

	/**
	 * Both edges are inclusive, so x equal to screenWidth still counts as inside.
	 */
	public static boolean isInBounds(int x, int y) {
		return (x >= 0) && (y >= 0)
				&& (x <= screenWidth) && (y <= screenHeight);
	}

	/**
	 * The touch phase is cleared here and the key phase by clearKeys, so actionState ends at 0 and
	 * the tap point at the defaults.
	 */
	public static void endTouch() {
		lastTouchX = defaultX;
		lastTouchY = defaultY;
		actionState = actionState % 10;
		clearKeys();
	}

	/**
	 * Zeroes only the ones digit, so a touch in progress keeps its phase.
	 */
	private static void clearKeys() {
		actionState = actionState / 10 * 10;
		cmdKey = 0;
		dirKey = 0;
		lastKey = 0;
		pressedKeyCode = 0;
	}

	private static short[] loadKeyMap() {
		short[] keys = new short[45];
		int count = 0;
		try {
			ValueReader reader = new ValueReader("keys.o");
			count = 0;
			while (reader.hasNext()) {
				// Each value is cast to byte. A file with more than 45 values throws at the array
				// end, and the values read so far are kept.
				keys[count] = (byte) reader.readNextInt();
				count++;
			}
		} catch (Exception e) {
		}
		// With no values read, the first 19 default codes are used and the rest stay 0.
		if (count == 0) {
			for (int index = 0; index < 19; index++) {
				keys[index] = GameStrings.keyCodes[index];
			}
			return keys;
		}
		return keys;
	}

	/**
	 * The image is scaled only when both sizes are positive. If scaling fails, the unscaled image
	 * is returned.
	 */
	public final Image loadImage(int resId, int width, int height) {
		Image image = Image.createImage(BitmapFactory.decodeResource(getResources(),
				resId));
		if ((width > 0) && (height > 0)) {
			Image scaled = null;
			try {
				scaled = GameUtil.scaleImage(image, width, height);
			} catch (Exception e) {
			}
			if (scaled != null)
				image = scaled;
		}
		return image;
	}

	public final void drawLoading(int progress) {
		int max = 100;
		// A progress of 0 draws nothing. Values above 100 are clamped, so 130 shows as 100%.
		if (progress != 0) {
			loadProgress = progress;
			loadProgress = progress <= 100 ? loadProgress : max;
			this.canvas = this.holder.lockCanvas();
			if (this.canvas != null) {
				Graphics g = new Graphics(this.canvas);
				try {
					// The four images are created on the first drawn call and kept until
					// releaseProgress.
					if (this.logoImage == null) {
						this.progressFrame = new ImageCache(5001);
						this.progressFill = new ImageCache(5002);
						this.progressHead = new ImageCache(5003);
						this.logoImage = new ImageCache(5000);
					}

					if (this.logoImage != null) {
						g.setClip(0, 0, screenWidth, screenHeight);
						g.setColor(0);
						g.fillRect(0, 0, screenWidth, screenHeight);

						// Centers an image assumed to be 96 pixels wide, drawn 80 pixels from the
						// top.
						int logoX = (screenWidth - 96) / 2;
						this.logoImage.drawAt(g, logoX, 80, 0);
					}
					if (this.progressFrame != null) {
						int barY = screenHeight - this.progressFrame.getHeight();
						int barX = (screenWidth - 240) / 2;
						// The bar is 240 pixels wide. For example, 50% gives filled 120.
						int filled = loadProgress * 240 / 100;
						this.progressFrame.drawAt(g, barX, barY, 0);
						// The fill image shows only to the right of barX + filled + 13; the clip
						// is reset right after.
						g.setClip(barX + filled + 13, barY, screenWidth, 100);
						this.progressFill.drawAt(g, barX, barY, 0);
						g.setClip(0, 0, screenWidth, screenHeight);
						// The head is drawn only while filled is under 220, which means progress
						// below 92.
						if (filled < 220)
							this.progressHead.drawAt(g, barX + filled, barY, 0);
					}
					g.setClip(0, 0, screenWidth, screenHeight);

					String text = "\u52a0\u8f7d\u4e2d " + loadProgress + "%";
					int textWidth = GameStrings.font.stringWidth(text);
					int textX = screenWidth - textWidth >> 1;
					g.setColor(16777215);
					g.drawString(text, textX, screenHeight - 20);
					if ((this.logoImage != null)
							&& (GameMenu.getInstance().pendingText != null)) {
						// Pending menu text is shown once and then cleared, even when it was
						// empty. A scene of kind 61 is painted on top when one exists.
						if (!GameMenu.getInstance().pendingText.equals("")) {
							GameMenu.getInstance();
							ActionHandler.getInstance();
							String newtext = ActionHandler.expandLinkTokens(
									"", GameMenu.getInstance().pendingText);
							GameMenu.showText(newtext);
						}

						GameMenu.getInstance().pendingText = "";

						GameScene gamescene = ScreenStack.findByKind(61);
						if (gamescene != null)
							gamescene.paint(g);
					}

					Thread.sleep(1L);
				} catch (Exception e) {
				}

				// The canvas is posted even after an exception, because the holder's lock must
				// always be released.
				this.holder.unlockCanvasAndPost(this.canvas);
			}
		}
	}

	/**
	 * Needs drawLoading to have drawn at least once, since it releases each image without a null
	 * check.
	 */
	public final void releaseProgress() {
		this.progressFrame.release();
		this.progressFill.release();
		this.progressHead.release();
		this.progressFrame = null;
		this.progressFill = null;
		this.progressHead = null;

		this.logoImage.release();
		this.logoImage = null;
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// During the busy overlay the key is still reported as handled but has no effect.
		if (!connecting && !syncing) {
			pressedKeyCode = keyCode;
			// entries 9..18 of the key map are command keys
			short command = 0;
			for (int index = 9; index <= 18; index++) {
				if (keyCode == this.keyMap[index]) {
					command = GameStrings.keyCodes[index];
					break;
				}
			}
			cmdKey = command;
			// A raw code of -8 passes through as a direction when nothing in the map matches.
			int fallback = keyCode == -8 ? -8 : 0;
			short direction = (short) fallback;
			if (command == 0) {
				// entries 0..8 are direction keys
				for (int index = 0; index <= 8; index++) {
					if (keyCode == this.keyMap[index]) {
						direction = GameStrings.keyCodes[index];
						break;
					}
				}
			}
			dirKey = direction;
			lastKey = command != 0 ? command : direction;
			// Key phase 1 means pressed and not yet seen by a frame.
			actionState = actionState / 10 * 10 + 1;
			return true;
		}
		return true;
	}

	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event) {
		if (!connecting && !syncing) {
			// Phase 1 becomes 2, so the next frame still delivers a press that was shorter than
			// one frame and then clears it. Phase 4 means a frame has already delivered it, so it
			// clears now.
			if (pressedKeyCode == keyCode) {
				pressedKeyCode = 0;
				switch (actionState % 10) {
				case 1:
					actionState = actionState / 10 * 10 + 2;
					break;
				case 4:
					clearKeys();
					break;
				default:
					break;
				}
			}
		} else {
			clearKeys();
		}
		return true;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		// Action 0 is down, 1 is up and 2 is move, as in MotionEvent.
		int action = event.getAction();
		int eventX = (int) event.getX();
		int eventY = (int) event.getY();
		if (action == 0) {
			if (!connecting && !syncing) {
				touchX = eventX;
				touchY = eventY;
				touchOffsetY = 0;
				touchOffsetX = 0;
				this.touchTime = System.currentTimeMillis();
				lastTouchX = eventX;
				lastTouchY = eventY;
				// Touch phase 16, meaning down.
				actionState = actionState % 10 + 160;
			}
		} else if (action == 1) {
			if (!connecting && !syncing) {
				// Moving touchTime back 500 ms lets the next frame pass its 200 ms check and
				// deliver the release point at once.
				this.touchTime -= 500L;
				switch (actionState / 10) {
				case 0:
				// Phases 128 and 352 are drags, and releasing one ends the touch. Phase 16 is down
				// and 64 is a long press; both become 32, which is a tap delivered at the release
				// point.
				case 128:
				case 352:
					endTouch();
					break;
				case 16:
				case 64:
					actionState = actionState % 10 + 320;
					lastTouchX = eventX;
					lastTouchY = eventY;
					break;
				default:
					break;
				}
			} else {
				endTouch();
			}
		} else if (action == 2 && (!connecting && !syncing)) {
			// After 500 ms of holding without a drag, moving more than 15 pixels cancels the
			// touch. Earlier moves, or moves during a drag, are tested as drags.
			if (System.currentTimeMillis() - this.touchTime >= 500L
					&& actionState / 10 != 128 && actionState / 10 != 352) {
				if (Math.abs(touchX - eventX) > 15 || Math.abs(touchY - eventY) > 15) {
					actionState = actionState % 10 + 0;
				}
			} else {
				// The vertical test comes first. For example, from (100,100) to (104,120) is a
				// vertical drag with touchOffsetY 20.
				if (Math.abs(touchY - eventY) > 10) {
					actionState = actionState % 10 + 1280;
				} else if (Math.abs(touchX - eventX) > 10) {
					actionState = actionState % 10 + 3520;
				}
				// A drag removes the tap point, so no tap fires on release.
				if (actionState / 10 == 128) {
					lastTouchX = -1;
					lastTouchY = -1;
					touchOffsetY = eventY - touchY;
				} else if (actionState / 10 == 352) {
					lastTouchX = -1;
					lastTouchY = -1;
					touchOffsetX = eventX - touchX;
				}
			}
		}
		return true;
	}

	@Override
	public final void run() {
		// The screens and the session are reset only on a fresh start. When surfaceCreated found
		// an older thread, running is false here and the state is kept.
		if (running) {
			ScreenStack.closeExcept(0);
			ScreenStack.createPanel(2);
			GameSession.getInstance().resetSession();
		}
		lastKey = 0;
		dirKey = 0;
		lastTouchX = defaultX;
		lastTouchY = defaultY;
		this.keyMap = loadKeyMap();
		running = true;
		GameSession timer = GameSession.getInstance();
		while (running && gameThread == Thread.currentThread()) {
			try {
				synchronized (gameThread) {
					long frameStart = System.currentTimeMillis();
					short prevDirKey = dirKey;
					short prevCmdKey = cmdKey;
					int frameTouchX;
					int frameTouchY;
					// No tap point is given in the first 200 ms after touch down, which leaves
					// room for a drag to be detected first.
					if (frameStart - this.touchTime > 200L) {
						frameTouchX = lastTouchX;
						frameTouchY = lastTouchY;
					} else {
						frameTouchX = -1;
						frameTouchY = -1;
					}
					ScreenStack.updateElements(lastKey, dirKey, frameTouchX, frameTouchY);
					// Acts only if updateElements left the key unchanged. A fresh press (1)
					// becomes held (4), and its direction and command are cleared so they fire
					// once. A released press (2) is cleared fully.
					if (dirKey != 0 && prevDirKey == dirKey || cmdKey != 0 && prevCmdKey == cmdKey) {
						switch (actionState % 10) {
						case 1:
							actionState = actionState / 10 * 10 + 4;
							cmdKey = 0;
							dirKey = 0;
							break;
						case 2:
							clearKeys();
							break;
						default:
							break;
						}
					}
					// Acts only when this frame delivered the current tap point. A down held over
					// 200 ms becomes a long press (64), a tap (32) ends after this delivery, and a
					// vertical drag restores the default point.
					if (lastTouchX != -1 && frameTouchX == lastTouchX
							&& lastTouchY != -1 && frameTouchY == lastTouchY) {
						switch (actionState / 10) {
						case 16:
							if (frameStart - this.touchTime > 200L) {
								actionState = actionState % 10 + 640;
							}
							break;
						case 32:
							endTouch();
							break;
						case 128:
							lastTouchX = defaultX;
							lastTouchY = defaultY;
							break;
						default:
							break;
						}
					}
					// A map update runs when requested once or when updateAlways is set; only the
					// one-shot request is cleared.
					if (updateRequested || updateAlways) {
						TileMap.getInstance().update();
						updateRequested = false;
					}

					synchronized (gameThread) {
						this.canvas = this.holder.lockCanvas();
						if (this.canvas != null) {
							try {
								Graphics paint = new Graphics(this.canvas);
								paint.setClip(0, 0, screenWidth, screenHeight);
								paint.setColor(GameStrings.frameColorPrimary);
								paint.fillRect(0, 0, screenWidth, screenHeight);
								ScreenStack.drawAll(paint);
								if (connecting || syncing) {
									if (System.currentTimeMillis() - lastTickTime > 100L) {
										lastTickTime = System.currentTimeMillis();
									}
									GameUtil.drawSprite(GameState.itemDefR, -1,
											screenWidth / 2, screenHeight / 2, paint);
									// The sync flag clears itself after 4 seconds. The connect
									// flag opens a timeout page after 60 seconds and then clears.
									if (System.currentTimeMillis() - networkStartTime >= 4000L) {
										syncing = false;
									}
									if (connecting
											&& System.currentTimeMillis() - networkStartTime >= 60000L) {
										GameSession.openPage("\u7f51\u7edc\u8fde\u63a5\u8d85\u65f6\uff01\uff01", true);
										connecting = false;
									}
								}
								// Each text moves 3 pixels left per frame. When it has left the
								// screen, its field is set to null and its offset reset so the
								// next text starts at the right edge.
								if (drawScrolling(paint, GameState.pendingText,
										this.pendingTextOffset -= 3, GameStrings.fontHeight * 3) == null) {
									GameState.pendingText = null;
									this.pendingTextOffset = 0;
								}
								if (drawScrolling(paint, GameState.savedKey,
										this.savedKeyOffset -= 3, 0) == null) {
									GameState.savedKey = null;
									this.savedKeyOffset = 0;
								}
								if (drawScrolling(paint, GameState.savedHost,
										this.savedHostOffset -= 3, screenHeight / 2 - 30) == null) {
									GameState.savedHost = null;
									this.savedHostOffset = 0;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							this.holder.unlockCanvasAndPost(this.canvas);
						}
					}
					timer.processPending();
					// sequenceId holds a timestamp here, so pending data is flushed at most about
					// once a second.
					if (System.currentTimeMillis() - GameSession.sequenceId > 1000L) {
						GameSession.flushPending();
						GameSession.sequenceId = System.currentTimeMillis();
					}
					timer.checkTimeouts();
					// Sleeps for what is left of frameDelay; a frame that ran over does not sleep.
					long sleepTime = GameStrings.frameDelay - (System.currentTimeMillis() - frameStart);
					if (sleepTime > 0L)
						Thread.sleep(sleepTime);
					timer.countTicks();
					if (TaskWorker.getInstance() != null) {
						MapUnit actor = null;
						// Drains every finished job each frame. The actor is found by job.level: 1
						// for the local player of a matching kind, 2 for a mob, 64 for a map
						// object, and any other value for a monster.
						while (true) {
							Job job = TaskWorker.takeDone();
							if (job == null) {
								break;
							}
							actor = null;
							switch (job.level) {
							case 1:
								if (GameState.localPlayer != null
										&& GameState.localPlayer.getKind() == job.speed) {
									actor = GameState.localPlayer;
								}
								break;
							case 2: {
								MapUnit found = GameState.findMob(job.speed);
								if (found != null) {
									actor = found;
								}
								break;
							}
							case 64: {
								MapUnit found = GameState.findMapObject(job.speed);
								if (found != null) {
									actor = found;
								}
								break;
							}
							default: {
								MapUnit found = GameState.findMonster(job.speed);
								if (found != null) {
									actor = found;
								}
								break;
							}
							}
							if (actor != null && actor.isReady()) {
								// Count 1 moves and then stops. Count 2 moves and stops, and for
								// the local player with a route it also updates the navigation.
								// Count 4 commits the route without stopping. Any other count only
								// stops.
								switch (job.count) {
								case 1:
									actor.moveTo((byte) job.endX, (byte) job.endY,
											job.mode, job, false);
									break;
								case 2:
									actor.moveTo((byte) job.endX, (byte) job.endY,
											job.mode, job, false);
									actor.setMoving(false);
									if (job.level == 1 && GameState.localPlayer != null
											&& GameState.localPlayer.path != null
											&& GameState.localPlayer.path.size() > 0) {
										GameState.localPlayer.routeSteps = GameState.localPlayer.path.size();
										work.mainjt.MainScene.getInstance().updateNavigation(true);
										CombatState.cancelCastOnKey(actor, GameStrings.keyCodes[2]);
									}
									continue;
								case 4:
									((LocalPlayer) actor).commitRoute(job.endX, job.endY,
											job.loop, job);
									continue;
								default:
									break;
								}
								actor.setMoving(false);
							}
						}
					}
				}
			} catch (Exception e) {
				// Any exception ends only the current frame and drops a pending map update; the
				// loop goes on to the next frame.
				updateRequested = false;
			}
		}
	}

	@Override
	public final void surfaceChanged(SurfaceHolder surfaceHolder,
			int format, int width, int height) {
	}

	@Override
	public final void surfaceCreated(SurfaceHolder surfaceHolder) {
		// The size is taken only the first time, so later surfaces keep the first dimensions.
		if (screenWidth == 0) {
			screenHeight = (short) getHeight();
			screenWidth = (short) getWidth();
		}

		// An old loop stops, as gameThread no longer names it. The new thread then reads running as
		// false and skips the reset.
		if (gameThread != null)
			running = false;
		TileMap.getInstance();

		gameThread = new Thread(this);
		gameThread.start();
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
	}
}
