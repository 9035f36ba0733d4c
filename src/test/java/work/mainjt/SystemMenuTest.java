package work.mainjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;

import app.util.ByteValue;
import app.util.IntValue;
import app.util.ShortValue;
import app.util.StringValue;
import app.util.Value;
import work.game.GameState;
import work.widget.GameScene;
import work.widget.GridWidget;
import work.widget.ScreenStack;

/** Issue 19: the system menu's panels and the stand-in's forms, over the HTTP transport. */
public class SystemMenuTest extends GameRun {

    @Test
    public void autoPathingTakesThePlayerToTheChosenPlace() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            enterWorld(standIn);
            AppState.getInstance().selectChannel(1);            // 地图寻路→自动寻路
            GameScene p = until("panel 88", 15000, () -> ScreenStack.findByKind(88));
            GridWidget grid = (GridWidget) p.findElement(88005);
            // Waits for the cell at index getColumnCount(), which in a row-major grid begins the
            // second row, so the DOWN press below has a place to move to.
            until("the places", 30000, () -> grid.getItem(grid.getColumnCount()) != null);
            key(KeyEvent.KEYCODE_DPAD_DOWN);                     // 药店老板 at (12,10)
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            until("the player beside him", 15000, () -> GameState.localPlayer.tileX == 12 && GameState.localPlayer.tileY == 11);
        }
    }

    @Test
    public void theNpcTabListsTheMapsNpcsAndConfirmWalksToOne() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            enterWorld(standIn);
            AppState.getInstance().selectChannel(0);            // 系统菜单→周围玩家
            GameScene p = until("panel 39", 15000, () -> ScreenStack.findByKind(39));
            key(KeyEvent.KEYCODE_DPAD_LEFT);                     // the tab NPC列表
            // 村长 is the first NPC of map 1001, so his name fills cell 0 once the tab's page
            // arrives.
            until("the NPCs of 3007", 5000, () -> "\u6751\u957f".equals(text(p, 39003, 0)));
            key(KeyEvent.KEYCODE_DPAD_DOWN);                     // 药店老板 at (12,10)
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            until("the player beside him", 15000, () -> ScreenStack.findByKind(39) == null && near(12, 10));
        }
    }

    @Test
    public void theSearchAreaListsWhatTheServerFoundAndConfirmWalksThere() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            enterWorld(standIn);
            AppState.openContacts(null, 0);                      // 地图寻路→搜索区域
            GameScene p = until("panel 16", 15000, () -> ScreenStack.findByKind(16));
            assertTrue(p.title.contains("\u641c\u7d22\u533a\u57df"));   // its title, drawn by paint case 16
            until("the page", 15000, () -> "\u836f\u5e97\u8001\u677f".equals(text(p, 16005, 2)));
            key(KeyEvent.KEYCODE_DPAD_DOWN);                     // 药店老板 at (12,10)
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            until("the player beside him", 15000, () -> ScreenStack.findByKind(16) == null && near(12, 10));
        }
    }

    /**
     * Returns "" for a cell not yet filled, so the equals checks in the waits stay false without
     * throwing while the page loads.
     */
    private static String text(GameScene p, int grid, int cell) {
        work.widget.Element e = ((GridWidget) p.findElement(grid)).getItem(cell);
        return e == null ? "" : e.getText();
    }

    /**
     * Uses the Manhattan distance: from (12,10), a player on (12,11) gives 0 + 1 = 1 and passes,
     * while (13,11) gives 2 and fails. The player must also have stopped, so the check cannot pass
     * in the middle of a walk.
     */
    private static boolean near(int x, int y) {
        return Math.abs(GameState.localPlayer.tileX - x) + Math.abs(GameState.localPlayer.tileY - y) <= 1 && !GameState.localPlayer.isMovingState();
    }

    @Test
    public void theAccountLockOpensItsOwnPanelAndSendsTheLock() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            GameScene hud = enterWorld(standIn);
            String title = hud.title;
            // what 系统功能→账号加锁 does
            GameScene lock = AppState.openQuery(null, "\u6253\u5f00\u52a0\u9501", "", new Value[]{new IntValue(1205), new ShortValue((short) 7)});
            lock.setTitle("\u5b89\u5168\u9501\u8bf4\u660e");
            assertSame(lock, ScreenStack.findByKind(46));
            // The lock panel's own title leaves the HUD's title as it was.
            assertEquals(title, hud.title);
            until("the state's text", 15000, () -> lock.findElement(46002).height > 0);   // the answer to 1205/0
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            logged(standIn, "-> [1205, 0, \u8d26\u53f7\u5df2\u52a0\u9501]");
            until("its tip", 15000, () -> ScreenStack.findByKind(46) == null && ScreenStack.findByKind(50) != null);
            // opened again on the locked account, it offers the unlock
            GameScene again = AppState.openQuery(null, "\u6253\u5f00\u52a0\u9501", "", new Value[]{new IntValue(1205), new ShortValue((short) 7)});
            until("the state: locked", 15000, () -> again.findElement(46002).height > 0 && again.getData(1) == null);
            until("no tip", 15000, () -> ScreenStack.findByKind(50) == null);
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            until("the question", 5000, () -> ScreenStack.findByKind(1));
            key(KeyEvent.KEYCODE_MENU);                          // 确定: id+2, 1205/6
            logged(standIn, "-> [1205, 0, \u8d26\u53f7\u5df2\u89e3\u9501]");
        }
    }

    @Test
    public void theChannelFormSwitchesTheChannel() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            enterWorld(standIn);
            // what 系统功能→更换通道 sends
            Packet.send(2032, new ShortValue((short) 0), new ShortValue((short) 0), new IntValue(150000), new ShortValue((short) 0), new ByteValue((byte) 0), new ByteValue((byte) 102), new StringValue(""));
            until("the form", 15000, () -> ScreenStack.findByKind(6) != null && ScreenStack.findByKind(6).isVisible());
            key(KeyEvent.KEYCODE_DPAD_RIGHT);                    // the second channel
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            logged(standIn, "<- [2032, 0, 0, 100, 0, 1, 102, ]");
            logged(standIn, "-> [3001, 0, \u5df2\u5207\u6362\u5230\u901a\u90532]");
        }
    }

    @Test
    public void theElderOpensTheFormPanelWhoseAnswerReachesTheServer() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            enterWorld(standIn);
            Protocol.sendNpcAction(300100, (byte) 8, (byte) 4); // talking to 村长, as GameSession.handleInput does
            until("his form", 15000, () -> ScreenStack.findByKind(6) != null && ScreenStack.findByKind(6).isVisible());
            for (int i = 0; i < 14; i++)
                key(KeyEvent.KEYCODE_DPAD_RIGHT);                // 意见簿, after his six trading choices
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            GameScene form = until("panel 106", 15000, () -> ScreenStack.findByKind(106));
            assertEquals("\u5efa\u8bae", form.findElement(106002).getText());
            form.setFieldText(106001, "ok");
            key(KeyEvent.KEYCODE_MENU);                          // keys[1] sends the three fields
            // The logged values are the typed field, then the texts "游戏" and "建议" that the opening
            // record set on 106004 and 106002.
            logged(standIn, "<- [1178, 0, ok, \u6e38\u620f, \u5efa\u8bae]");
            assertEquals(null, ScreenStack.findByKind(106));
        }
    }
}
