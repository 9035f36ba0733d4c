package work.mainjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;

import app.util.ByteValue;
import app.util.IntValue;
import app.util.ShortValue;
import app.util.StringValue;

import work.game.GameState;
import work.game.TileMap;
import work.widget.GameScene;
import work.widget.ScreenStack;

/** Issue 12: before the world, against the stand-in: back on the server list, deleting a role, register, password. */
public class AccountTest extends GameRun {

    /** Types into the form that confirm on the focused field opened. */
    private static void type(String... texts) throws Exception {
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        Play.answerForm(Play.Compositor.HOLDER, texts, true);
    }

    /** The stand-in's log line of the first record with this code that it got. */
    private static String received(ProtocolTest.StandIn standIn, int code) throws Exception {
        String line;
        while (!(line = standIn.log.readLine()).startsWith("<- [" + code))
            ;
        return line;
    }

    /** Presses an arrow key until focus on p moves to each id in turn (a press the game takes for a repeat is pressed again). */
    static void move(GameScene p, int code, int... ids) throws Exception {
        for (int id : ids) {
            for (int i = 0; i < 5 && p.right != id; i++) {
                key(code);
                for (long end = System.currentTimeMillis() + 1000; p.right != id && System.currentTimeMillis() < end;)
                    Play.idle(50);
            }
            assertEquals(id, p.right);
        }
    }

    /** Logs in from the login panel over HTTP, the stand-in's transport here. */
    private static void logIn(GameScene login, String account, String password) throws Exception {
        GameSession.connectionType = 0;
        move(login, KeyEvent.KEYCODE_DPAD_UP, 2004);
        type(account, password);
        move(login, KeyEvent.KEYCODE_DPAD_DOWN, 2007);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    @Test
    public void backOnTheServerListReturnsToTheLoginPanel() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            logIn(loginPanel(), "test", "123456");
            until("the server list", 8000, () -> ScreenStack.findByKind(4));
            key(KeyEvent.KEYCODE_BACK);
            until("the login panel", 3000, () -> ScreenStack.findByKind(2));
            assertNull(ScreenStack.findByKind(4));
        }
    }

    @Test
    public void deleteOnTheRoleListDeletesTheFocusedRole() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            logIn(loginPanel(), "test", "123456");
            until("the server list", 8000, () -> ScreenStack.findByKind(4));
            // two roles, as the reply to choosing a server lists them: b n, then (i id, str name, s level, i look)
            GameSession.getInstance().readFrom(ProtocolTest.batch(ProtocolTest.record(1003, new ByteValue((byte) 2),
                    new IntValue(10001), new StringValue("\u4fa0\u5ba2"), new ShortValue((short) 5), new IntValue(110000),
                    new IntValue(10009), new StringValue("\u4e59"), new ShortValue((short) 1), new IntValue(110000))));
            GameScene roles = until("the role list", 8000, () -> ScreenStack.findByKind(11));
            until("two roles", 3000, () -> roles.findElement(11006).getText().startsWith("\u4e59"));
            assertEquals("the first role's level", "5", roles.findElement(11099).getText());
            move(roles, KeyEvent.KEYCODE_DPAD_DOWN, 11006);  // the second role
            move(roles, KeyEvent.KEYCODE_DPAD_LEFT, 11004);  // then 删除 and 确定 in its popups
            int frames = Play.Compositor.HOLDER.frames;
            until("a frame of the focused 删除", 3000, () -> Play.Compositor.HOLDER.frames > frames + 1);
            assertTrue("删除 shows the look image 6070000", FightTest.onScreen(0xC7AA7B));
            assertTrue("删除 shows its focus, a red outline (attribute 2048)", FightTest.onScreen(0xFF0000));
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            until("the warning to close", 8000, () -> ScreenStack.findByKind(50) == null);
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals("<- [1008, 10009]", received(standIn, 1008));
        }
    }

    @Test
    public void aNewAccountRegisteredOnTheLoginPanelLogsIn() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            GameScene login = loginPanel();
            GameSession.connectionType = 0;
            move(login, KeyEvent.KEYCODE_DPAD_DOWN, 2015, 2008); // 账号注册
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            GameScene p = until("panel 114", 3000, () -> ScreenStack.findByKind(114));
            type("newbie");
            move(p, KeyEvent.KEYCODE_DPAD_DOWN, 114008);
            type("abc123");
            move(p, KeyEvent.KEYCODE_DPAD_DOWN, 114009);
            type("abc123");
            key(KeyEvent.KEYCODE_MENU);                      // submits: 1055 over HTTP
            until("the reply to fill 2003", 8000, () -> login.findElement(2003).getText().equals("newbie"));
            assertNull(ScreenStack.findByKind(114));
            assertEquals("<- [1055, newbie, abc123, abc123]", received(standIn, 1055));
            until("the reply's tip to close", 8000, () -> ScreenStack.findByKind(50) == null);
            move(login, KeyEvent.KEYCODE_DPAD_UP, 2015, 2007); // and log in
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            until("the server list", 8000, () -> ScreenStack.findByKind(4));
        }
    }

    @Test
    public void aChangedPasswordIsTheOneTheNextLoginTakes() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            GameScene login = loginPanel();
            move(login, KeyEvent.KEYCODE_DPAD_DOWN, 2015, 2008);
            move(login, KeyEvent.KEYCODE_DPAD_RIGHT, 2009);  // 密码修改
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            GameScene p = until("panel 115", 3000, () -> ScreenStack.findByKind(115));
            int[] next = {115002, 115005, 115004, 115009};
            String[] texts = {"test", "123456", "654321", "654321"};   // account, old, new, new again
            for (int i = 0; i < 4; i++) {
                type(texts[i]);
                move(p, KeyEvent.KEYCODE_DPAD_DOWN, next[i]);
            }
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            until("the reply to close 115", 8000, () -> ScreenStack.findByKind(115) == null);
            assertEquals("<- [1064, 0, 123456, test, 654321, 0]", received(standIn, 1064));
            until("the reply's tip to close", 8000, () -> ScreenStack.findByKind(50) == null);
            move(login, KeyEvent.KEYCODE_DPAD_UP, 2015, 2007);
            logIn(login, "test", "654321");
            until("the server list", 8000, () -> ScreenStack.findByKind(4));
        }
    }

    /** Whether the last frame shows the placeholder body of the look 210000 (image 20001000, violet-red) in the 20x40 box standing on (x, y). */
    private static boolean bodyAt(int x, int y) {
        android.graphics.Bitmap frame = Play.Compositor.HOLDER.lastFrame();
        for (int i = x - 20; i < x + 20; i++)
            for (int j = y - 45; j < y + 5; j++)
                if ((frame.getPixel(i, j) & 0xFFFFFF) == 0xCF28AC)
                    return true;
        return false;
    }

    @Test
    public void aRoleMadeWithTheSecondLookShowsItsBodyOnTheMap() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            // the role list as choosing a server asks for it (a chosen server would be taken again at the next test's login)
            PagedListTest.connect();
            Packet.send(1003, new ShortValue((short) 1));
            GameScene roles = until("the role list", 8000, () -> ScreenStack.findByKind(11));
            move(roles, KeyEvent.KEYCODE_DPAD_DOWN, 11006);                  // 创建
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            GameScene p = until("panel 10", 3000, () -> ScreenStack.findByKind(10));
            move(p, KeyEvent.KEYCODE_DPAD_DOWN, 10009, 10020);               // the first female look (210000), the name
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            GameScene dialog = until("the name dialog", 3000, () -> ScreenStack.findByKind(1));
            type("\u65b0\u4fa0\u4e8c");                                      // 新侠二
            move(dialog, KeyEvent.KEYCODE_DPAD_DOWN, 1004);
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            move(p, KeyEvent.KEYCODE_DPAD_UP, 10009);
            key(KeyEvent.KEYCODE_MENU);                                      // 确定: creates it (1004)
            until("the new role", 8000, () -> roles.findElement(11006).getText().startsWith("\u65b0\u4fa0\u4e8c"));
            move(roles, KeyEvent.KEYCODE_DPAD_DOWN, 11006);
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            until("the map", 30000, () -> GameState.localPlayer != null && ScreenStack.findByKind(61) == null && WorldTest.top() == 3);
            TileMap map = TileMap.getInstance();
            int x = map.toScreenX(GameState.localPlayer.pixelX), y = map.toScreenY(GameState.localPlayer.pixelY);
            until("the body at the role's place", 5000, () -> bodyAt(x, y));
        }
    }
}
