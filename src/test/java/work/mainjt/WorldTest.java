package work.mainjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.util.IntValue;
import work.game.GameState;
import work.game.TileMap;
import work.mainjt.JtAct.MyMidlet;
import work.widget.MenuItem;
import work.widget.ScreenStack;

/** Issue 13, in the world on the stand-in's map: drag, warp, quick slots. */
public class WorldTest extends GameRun {
    private ProtocolTest.StandIn standIn;

    /** The role enters the world (1007) as role select does; the stand-in sends 新手村. */
    @Before
    public void enterWorld() throws Exception {
        standIn = new ProtocolTest.StandIn();
        GameSession.connectionType = 0;
        GameSession.getInstance().reconnect();
        new Connection(GameSession.getInstance());
        ConstantPool.send(1007, new IntValue(10001));
        until("the HUD", 10000, () -> ScreenStack.findByKind(3));
        until("the welcome tip to close", 6000, () -> ScreenStack.currentKind() == 3);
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

    /** A tap on the map cell: the HUD walks the player there. */
    static void tapCell(int column, int row) throws InterruptedException {
        TileMap map = TileMap.getInstance();
        int x = column * TileMap.tileWidth2 + TileMap.tileWidth2 / 2 - map.targetX;
        int y = row * TileMap.tileHeight2 + TileMap.tileHeight2 / 2 - map.targetY;
        touch(MotionEvent.ACTION_DOWN, x, y);
        Play.idle(100);
        touch(MotionEvent.ACTION_UP, x, y);
        Play.idle(300);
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
        // a drag to the left moves the map with the finger: the player steps right
        until("a step to the right", 3000, () -> GameState.localPlayer.tileX > x);
        Play.idle(1500);
        int stopped = GameState.localPlayer.tileX;
        Play.idle(1000);
        assertEquals("the drag has ended", stopped, GameState.localPlayer.tileX);
    }

    @Test
    public void digitKeyUsesTheItemOfItsSlot() throws Exception {
        // the bag of the stand-in (金创药 x5, 回气丹 x3) went into slots 1 and 2
        MenuItem slot = (MenuItem) ScreenStack.findByKind(3).findElement(3029);
        assertEquals(102207, slot.value);
        until("the bag's log lines", 3000, () -> {
            while (!standIn.log.readLine().startsWith("-> [3012")) { }
            return true;
        });
        key(KeyEvent.KEYCODE_2);
        until("the reply", 5000, () -> GameState.findEntryByKey(2, GameState.buffList).scaleX == 2);
        String sent;
        do sent = standIn.log.readLine(); while (!sent.startsWith("<- [1126"));
        assertEquals("<- [1126, 3, 2, 3, -2]", sent);
    }

    @Test
    public void stepOnTheWarpPointLoadsTheOtherMapAndBack() throws Exception {
        // a tap walks the player to the cell left of the warp point (18,7) of 新手村
        tapCell(17, 7);
        until("庄园", 30000, () -> TileMap.getInstance().posX == 1002 && ScreenStack.currentKind() == 3);
        assertEquals(4, GameState.localPlayer.tileX);
        tapCell(2, 5);
        until("新手村", 30000, () -> TileMap.getInstance().posX == 1001 && ScreenStack.findByKind(3) != null);
        assertTrue(GameState.localPlayer.tileX >= 15);
    }
}
