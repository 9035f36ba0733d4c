package work.mainjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import graphics.compat.canvas.Graphics;
import work.game.GameState;
import work.game.ItemRecord;
import work.game.MapView;
import work.game.TileMap;
import work.mainjt.JtAct.MyMidlet;
import work.widget.Element;
import work.widget.ItemList;
import work.widget.MenuItem;
import work.widget.ScreenStack;

/** Issue 13, in the world on the stand-in's map: drag, warp, quick slots. */
public class WorldTest extends GameRun {
    private ProtocolTest.StandIn standIn;

    /** The role enters the world (1007) as role select does; the stand-in sends 新手村. */
    @Before
    public void enterWorld() throws Exception {
        standIn = new ProtocolTest.StandIn();
        enterWorld(standIn);
        quiet();
    }

    /** The kind on top of the stack, 0 while the game thread is changing it. */
    static int top() {
        try {
            return ScreenStack.currentKind();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Waits until the HUD has been on top for a second (the welcome tip and other notices closed). */
    static void quiet() throws Exception {
        long[] since = {System.currentTimeMillis()};
        until("the HUD on top", 15000, () -> {
            if (top() != 3)
                since[0] = System.currentTimeMillis();
            return System.currentTimeMillis() - since[0] > 1000;
        });
    }

    @After
    public void leave() {
        standIn.close();
    }

    static void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        MyMidlet.view.onTouchEvent(e);
        e.recycle();
    }

    static void tap(int x, int y) throws Exception {
        inputOnTop();
        touch(MotionEvent.ACTION_DOWN, x, y);
        Play.idle(100);
        touch(MotionEvent.ACTION_UP, x, y);
        Play.idle(300);
    }

    /** Taps the map cell until the HUD has given the player a route there. */
    static void walkTo(int column, int row) throws Exception {
        TileMap map = TileMap.getInstance();
        until("a route", 10000, () -> {
            tap(column * TileMap.tileWidth + TileMap.tileWidth / 2 - map.targetX, row * TileMap.tileHeight + TileMap.tileHeight / 2 - map.targetY);
            return GameState.localPlayer.path != null;
        });
    }

    @Test
    public void tapOnTheMenuButtonOpensTheMainMenu() throws Exception {
        Element button = ScreenStack.findByKind(3).findElement(3009);
        // input waits while a request is out (GameView.setNetworkFlags), so the tap is repeated until it takes
        until("the main menu", 10000, () -> {
            if (ScreenStack.findByKind(28) == null)
                tap(button.getCenterX(), button.getCenterY());
            return ScreenStack.findByKind(28);
        });
    }

    @Test
    public void dragOnTheMapWalksThePlayer() throws Exception {
        int x = GameState.localPlayer.tileX;
        touch(MotionEvent.ACTION_DOWN, 100, 150);
        for (int i = 1; i <= 4; i++) {
            Play.idle(40);
            touch(MotionEvent.ACTION_MOVE, 100 - 15 * i, 150);
        }
        touch(MotionEvent.ACTION_UP, 40, 150);
        // a drag to the left walks the player left, as the left arrow key does
        until("a step to the left", 5000, () -> GameState.localPlayer.tileX < x);
        until("the walk to stop", 5000, () -> GameView.touchOffsetX == 0 && !GameState.localPlayer.isMovingState());
        int stopped = GameState.localPlayer.tileX;
        Play.idle(1000);
        assertEquals("the drag has ended", stopped, GameState.localPlayer.tileX);
    }

    @Test
    public void digitKeyUsesTheItemOfItsSlot() throws Exception {
        // the bag of the stand-in (金创药 x5, 回气丹 x3) goes into slots 1 and 2
        ItemRecord entry = until("the bag", 5000, () -> {
            ItemRecord e = GameState.findEntryByKey(2, GameState.bagItems);
            return e != null && e.scaleX == 3 ? e : null;
        });
        MenuItem slot = (MenuItem) ScreenStack.findByKind(3).findElement(3029);
        until("slot 2", 5000, () -> slot.value == 2020102207);
        // each slot shows the icon of its item's type, as the bag does, from the slot's top: the two faces differ there
        MenuItem first = (MenuItem) ScreenStack.findByKind(3).findElement(3028);
        until("two faces", 5000, () -> face(first) != face(slot));
        use(KeyEvent.KEYCODE_2, entry);
        assertEquals("<- [1126, 3, 2, 3, -2]", nextUse());
    }

    /** The colour of a slot's face (its icon, drawn from its top) on the last frame, near the slot's top. */
    static int face(MenuItem slot) {
        return Play.Compositor.HOLDER.lastFrame().getPixel(slot.posX + slot.width / 2, slot.posY + 4);
    }

    /** The pixels of a slot's box on the last frame. */
    static int[] pixels(MenuItem slot) {
        int[] p = new int[slot.width * slot.height];
        Play.Compositor.HOLDER.lastFrame().getPixels(p, 0, slot.width, slot.posX, slot.posY, slot.width, slot.height);
        return p;
    }

    /** Presses a digit key until the entry's count drops. */
    static void use(int code, ItemRecord entry) throws Exception {
        int count = entry.scaleX;
        // a key pressed while a request is out is dropped (GameView.setNetworkFlags): one more try
        for (int i = 0; i < 2 && entry.scaleX == count; i++) {
            key(code);
            long end = System.currentTimeMillis() + 25000;
            while (entry.scaleX == count && System.currentTimeMillis() < end)
                Play.idle(50);
        }
        assertTrue(entry.scaleX < count);
    }

    /** The next use (1126) that the stand-in logs. */
    String nextUse() throws Exception {
        String sent;
        do sent = standIn.log.readLine(); while (!sent.startsWith("<- [1126"));
        return sent;
    }

    @Test
    public void aSecondPressWithinTheCooldownUsesNothing() throws Exception {
        // 金创药 (slot 1) with its action row from the stand-in: a cooldown of 10 s in group 101
        ItemRecord potion = until("the item's row", 5000, () -> {
            ItemRecord e = GameState.findEntryByKey(1, GameState.bagItems);
            return e != null && e.attributes != null ? e : null;
        });
        MenuItem slot = (MenuItem) ScreenStack.findByKind(3).findElement(3028);
        until("slot 1", 5000, () -> slot.value == 2020102206);
        use(KeyEvent.KEYCODE_1, potion);
        // the cooldown the stand-in sends (code 37) shows on the slot
        until("the overlay", 5000, () -> slot.left > 0);
        quiet();
        key(KeyEvent.KEYCODE_1);
        // 回气丹 (slot 2, another group) is used: the press before it sent nothing
        use(KeyEvent.KEYCODE_2, GameState.findEntryByKey(2, GameState.bagItems));
        assertEquals("<- [1126, 3, 1, 5, -2]", nextUse());
        assertEquals("<- [1126, 3, 2, 3, -2]", nextUse());
        assertEquals(4, potion.scaleX);
    }

    @Test
    public void slotsShowTheBagsCountsSkillsTheirOwnFacesAndTheEmptyBarNothing() throws Exception {
        MenuItem[] slots = new MenuItem[4];
        for (int i = 0; i < 4; i++)
            slots[i] = (MenuItem) ScreenStack.findByKind(3).findElement(3028 + i);
        // 金创药 x5, 回气丹 x3, then the skills 普通攻击 and 重击, each skill's face unlike the item's beside it
        until("the bag's counts", 5000, () -> slots[0].badge == 5 && slots[1].badge == 3);
        until("the skills' faces", 5000, () -> slots[3].value == 52 && face(slots[0]) != face(slots[2]) && face(slots[1]) != face(slots[3]));
        use(KeyEvent.KEYCODE_1, GameState.findEntryByKey(1, GameState.bagItems));
        until("4 left", 5000, () -> slots[0].badge == 4);
        // the slot as the use left it, once its cooldown and the effect at its end are over
        until("the cooldown", 5000, () -> slots[0].left > 0);
        until("the cooldown's end", 15000, () -> slots[0].left == -1 && slots[0].getEffect() == null);
        int frames = Play.Compositor.HOLDER.frames;
        until("a frame without them", 3000, () -> Play.Compositor.HOLDER.frames > frames + 1);
        int[] used = pixels(slots[0]);
        key(KeyEvent.KEYCODE_9);                                  // 3036: the second bar, which holds nothing
        until("empty slots", 5000, () -> slots[0].getIcon() == null && slots[0].value == -1 && slots[3].getIcon() == null);
        key(KeyEvent.KEYCODE_9);                                  // and back to the first
        until("the first bar", 5000, () -> slots[0].getIcon() != null && slots[0].value == 2020102206);
        // the bar built anew draws the bag's count, 4, as the slot did after the use
        until("the slot drawn as after the use", 5000, () -> java.util.Arrays.equals(used, pixels(slots[0])));
    }

    @Test
    public void theBagsTabsListTheirKindAndViewShowsAnItemsText() throws Exception {
        key(KeyEvent.KEYCODE_MENU);
        SocialTest.choose("\u884c\u56ca\u7269\u54c1");           // 行囊物品
        work.widget.GameScene bag = until("the bag", 5000, () -> ScreenStack.findByKind(145));
        assertEquals(5, ((ItemList) bag.findElement(145003)).itemCount);   // 全部 装备 任务 道具 材料
        key(KeyEvent.KEYCODE_DPAD_RIGHT);                         // 装备: the stand-in's bag has none
        until("an empty list", 5000, () -> GameMenu.row(bag, 145005) == null);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);                         // 道具: its two potions
        until("金创药", 5000, () -> GameMenu.row(bag, 145005) != null && GameMenu.row(bag, 145005).right == 1);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        SocialTest.choose("\u67e5\u770b");                       // 查看
        work.widget.GameScene notice = until("the notice", 5000, () -> ScreenStack.findByKind(50));
        assertEquals("\u56de\u590d\u6c14\u884050\u70b9\uff0c\u51b7\u537410\u79d2",
                GameState.findEntryByKey(1, GameState.bagItems).description);   // 回复气血50点，冷却10秒
        assertTrue(notice.findElement(50002).height > 0);         // under its name
    }

    @Test
    public void stepOnTheWarpPointLoadsTheOtherMapAndBack() throws Exception {
        // a tap walks the player to the cell left of the warp point (18,7) of 新手村
        walkTo(17, 7);
        until("庄园", 30000, () -> TileMap.getInstance().posX == 1002 && top() == 3);
        assertEquals(4, GameState.localPlayer.tileX);
        quiet();
        walkTo(2, 5);
        until("新手村", 30000, () -> TileMap.getInstance().posX == 1001 && ScreenStack.findByKind(3) != null);
        assertTrue(GameState.localPlayer.tileX >= 15);
    }

    /**
     * An unforced diagonal scroll (MapView.scroll) draws both strips that come into view: the
     * column at the right (direction 1) and the row below (direction 0).
     */
    @Test
    public void aDiagonalScrollDrawsTheNewColumnAndTheNewRow() {
        java.util.List<Integer> drawn = new java.util.ArrayList<>();
        MapView view = new MapView(MapView.viewWidth, MapView.viewHeight) {
            @Override
            protected void drawLayer(Graphics g, int part, int srcX, int srcY, int width, int height, int dstX, int dstY, int direction, boolean force, int deltaX, int deltaY, int lastX, int lastY) {
                drawn.add(direction);
            }
        };
        int width = MapView.mapWidth, height = MapView.mapHeight;
        MapView.mapWidth = MapView.mapHeight = 4000;             // a map larger than the view
        try {
            view.scroll(48, 48, false);
        } finally {
            MapView.mapWidth = width;
            MapView.mapHeight = height;
        }
        assertTrue(drawn.toString(), drawn.contains(1) && drawn.contains(0));
    }
}
