package work.mainjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.KeyEvent;

import org.junit.Test;

import app.util.ByteValue;
import app.util.IntValue;
import app.util.ShortValue;
import app.util.StringValue;

import work.widget.GameScene;
import work.widget.ScreenStack;

/** Issue 12: before the world, against the stand-in: back on the server list, deleting a role, register, password. */
public class AccountTest extends GameRun {

    /** Types into the form that confirm on the focused field opened. */
    private static void type(String... texts) throws Exception {
        Play.idle(300);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        Play.answerForm(Play.Compositor.HOLDER, texts, true);
        Play.idle(600);
    }

    /** The stand-in's log line of the first record with this code that it got. */
    private static String received(ProtocolTest.StandIn standIn, int code) throws Exception {
        String line;
        while (!(line = standIn.log.readLine()).startsWith("<- [" + code))
            ;
        return line;
    }

    /** Logs in from the login panel (focus on 2007) over HTTP, the stand-in's transport here. */
    private static void logIn(GameScene login, String account, String password) throws Exception {
        GameSession.connectionType = 0;
        key(KeyEvent.KEYCODE_DPAD_UP);                       // 2007 -> 2004
        type(account, password);
        until("focus on 2007", 5000, () -> {
            key(KeyEvent.KEYCODE_DPAD_DOWN);
            return login.right == 2007;
        });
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
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            GameScene roles = until("the role list", 8000, () -> ScreenStack.findByKind(11));
            // a second role, as the reply to creating one lists them: b n, then (i id, str name, s level, i look)
            GameSession.getInstance().readFrom(ProtocolTest.batch(ProtocolTest.record(1004, new ByteValue((byte) 2),
                    new IntValue(10001), new StringValue("\u4fa0\u5ba2"), new ShortValue((short) 5), new IntValue(110000),
                    new IntValue(10009), new StringValue("\u4e59"), new ShortValue((short) 1), new IntValue(110000))));
            until("two roles", 3000, () -> roles.findElement(11006).getText().startsWith("\u4e59"));
            key(KeyEvent.KEYCODE_DPAD_DOWN);                 // the second role
            key(KeyEvent.KEYCODE_DPAD_LEFT);                 // 11004, then 删除 and 确定 in its popups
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
            key(KeyEvent.KEYCODE_DPAD_DOWN);                 // 2007 -> 2015 -> 2008, 账号注册
            key(KeyEvent.KEYCODE_DPAD_DOWN);
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            until("panel 114", 3000, () -> ScreenStack.findByKind(114));
            type("newbie");
            key(KeyEvent.KEYCODE_DPAD_DOWN);
            type("abc123");
            key(KeyEvent.KEYCODE_DPAD_DOWN);
            type("abc123");
            key(KeyEvent.KEYCODE_MENU);                      // submits: 1055 over HTTP
            until("the reply to close 114", 8000, () -> ScreenStack.findByKind(114) == null);
            assertEquals("<- [1055, newbie, abc123, abc123]", received(standIn, 1055));
            assertEquals("newbie", login.findElement(2003).getText());
            until("the reply's tip to close", 8000, () -> ScreenStack.findByKind(50) == null);
            key(KeyEvent.KEYCODE_DPAD_UP);                   // 2008 -> 2015 -> 2007, and log in
            key(KeyEvent.KEYCODE_DPAD_UP);
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            until("the server list", 8000, () -> ScreenStack.findByKind(4));
        }
    }

    @Test
    public void aChangedPasswordIsTheOneTheNextLoginTakes() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            GameScene login = loginPanel();
            key(KeyEvent.KEYCODE_DPAD_DOWN);                 // 2007 -> 2015 -> 2008 -> 2009, 密码修改
            key(KeyEvent.KEYCODE_DPAD_DOWN);
            key(KeyEvent.KEYCODE_DPAD_RIGHT);
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            until("panel 115", 3000, () -> ScreenStack.findByKind(115));
            for (String text : new String[] {"test", "123456", "654321", "654321"}) {
                type(text);                                  // account, old, new, new again
                key(KeyEvent.KEYCODE_DPAD_DOWN);
            }
            key(KeyEvent.KEYCODE_DPAD_CENTER);               // on 115009
            until("the reply to close 115", 8000, () -> ScreenStack.findByKind(115) == null);
            assertEquals("<- [1064, 0, 123456, test, 654321, 0]", received(standIn, 1064));
            until("the reply's tip to close", 8000, () -> ScreenStack.findByKind(50) == null);
            until("focus on 2007", 3000, () -> {
                key(KeyEvent.KEYCODE_DPAD_UP);
                return login.right == 2007;
            });
            logIn(login, "test", "654321");
            until("the server list", 8000, () -> ScreenStack.findByKind(4));
        }
    }
}
