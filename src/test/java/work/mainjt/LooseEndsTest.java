/*
 * Drives the running game in three tests. The first feeds a hand-built 1007 record and checks the
 * local player's rank, avatar frame and CombatState.checkCost against its energy. The second logs
 * in by taps with 记住密码 unticked, restarts and reads the login panel's fields back. The third
 * creates a role over the HTTP mode and follows ScreenStack.currentHint as the HUD, menu and bag
 * open. Taps go through tap, which sends a down and an up to MyMidlet.view. The test that changes
 * LocalPlayer.bitFlags clears it and saves settings in a finally, so later tests start from zero
 * flags.
 */
package work.mainjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;

import app.util.ByteValue;
import app.util.IntValue;
import app.util.ShortValue;
import app.util.StringValue;
import app.util.Value;
import work.game.GameState;
import work.game.LocalPlayer;
import work.mainjt.JtAct.MyMidlet;
import work.widget.GameScene;
import work.widget.ScreenStack;

/** Issue 20: the class icon and the energy gate, 记住密码, and the hints of a new role. */
public class LooseEndsTest extends GameRun {

    @Test
    public void classIconComesFromTheLookAndTheEnergyGateFromItsMaximum() throws Exception {
        // 1007: b x, b y, i look, b icon, then the player's 49 values (3 the look, 14 energy, 44 its maximum)
        String types = "iiiisbbiiiiiiihiisiiibbsibisiiiiiihiiisbibsiihhib";
        // The four header values come first; copyOf grows the array to 4 + 49 = 53 slots, padding
        // with nulls that the loop then fills from slot 4 on.
        Value[] v = {new ByteValue((byte) 5), new ByteValue((byte) 7), new IntValue(150000), new ByteValue((byte) 0)};
        v = java.util.Arrays.copyOf(v, 53);
        // Each type letter picks the value class: 's' an empty StringValue, 'b' a byte, 'h' a
        // short, anything else an int. Index 3 ('i') gets 150000, index 14 ('h') gets 40, index 44
        // ('i') gets 100, index 6 ('b') gets 10, indices 11 and 13 ('i') get 100, and the rest get
        // 0.
        for (int i = 0; i < 49; i++) {
            char t = types.charAt(i);
            int n = i == 3 ? 150000 : i == 14 ? 40 : i == 44 ? 100 : i == 6 ? 10 : i == 11 || i == 13 ? 100 : 0;
            v[i + 4] = t == 's' ? new StringValue("") : t == 'b' ? new ByteValue((byte) n) : t == 'h' ? new ShortValue((short) n) : new IntValue(n);
        }
        GameSession.getInstance().readFrom(ProtocolTest.batch(ProtocolTest.record(1007, v)));
        // The stage check keeps a player left over from an earlier record from satisfying the
        // wait; only the one carrying look 150000 does.
        LocalPlayer player = until("the player", 3000, () -> GameState.localPlayer != null && GameState.localPlayer.getStage() == 150000 ? GameState.localPlayer : null);
        // look 150000: class 5, its icon and portrait 4 (the HUD's rank - 1 and avatar frame)
        assertEquals(4, player.getRank() - 1);
        assertEquals(4, player.getAvatarFrame());
        // a skill needing energy: 500 per mille of the maximum 100 is more than the 40 held, 300 is not
        Value[] skill = {null, null, null, null, null, new IntValue(3), new IntValue(5001)};
        // Only slots 5 and 6 are filled, and slot 6 alone changes between the two calls, so the
        // false then true outcome turns on that value against energy 40 of maximum 100.
        assertFalse(CombatState.checkCost(player, skill, false));
        skill[6] = new IntValue(3001);
        assertTrue(CombatState.checkCost(player, skill, false));
    }

    @Test
    public void anUntickedRememberPasswordLeavesThePasswordEmptyAtTheNextStart() throws Exception {
        // Closing StandIn at the end of the try ends the exchange before the finally block runs.
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            GameScene login = loginPanel();
            tap(login.findElement(2004));                       // the password field: the login form
            Play.answerForm(Play.Compositor.HOLDER, new String[] {"test", "123456"}, true);
            tap(login.findElement(2015));                       // 记住密码: untick it
            assertFalse(login.findElement(2015).getText().contains("\u221a"));
            tap(login.findElement(2007));                       // 登录
            // The login has to finish a full round trip before the account can be saved, hence the
            // long wait.
            until("the server list", 20000, () -> ScreenStack.findByKind(4));
            endGame();
            // a new process knows only the record stores
            AppState.getInstance().savedAccount = null;
            AppState.getInstance().savedPassword = null;
            LocalPlayer.bitFlags = 0;
            startGame();
            GameScene next = ScreenStack.findByKind(2);
            assertEquals("test", next.findElement(2003).getText());
            assertEquals("", next.findElement(2004).getText());
            assertFalse(next.findElement(2015).getText().contains("\u221a"));
        } finally {
            // Runs even when an assertion fails, so the unticked state saved here does not reach
            // the next test.
            LocalPlayer.bitFlags = 0;
            GameSession.saveSettings();
        }
    }

    /**
     * Sends a press at the element's centre with zero event times, idling 300 ms after each half
     * so the game thread sees the down before the up.
     */
    private static void tap(work.widget.Element e) throws Exception {
        inputOnTop();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent m = MotionEvent.obtain(0, 0, action, e.getCenterX(), e.getCenterY(), 0);
            MyMidlet.view.onTouchEvent(m);
            m.recycle();
            Play.idle(300);
        }
        until("the tap taken", 5000, () -> GameView.actionState / 10 == 0);   // a frame has given it to the panel (GameView.endTouch)
    }

    @Test
    public void aNewRolesHintsMoveOnAsItsPanelsOpen() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            // Same HTTP mode connection as PagedListTest.connect: connectionType 0 is set before
            // connect and reconnect.
            GameSession.connectionType = 0;
            GameSession.getInstance().connect();
            GameSession.getInstance().reconnect();
            // Panel 11 and its entry 11006 are expected to show the name sent here.
            Packet.send(AppState.OP_CREATE_ROLE, new StringValue("\u65b0\u4eba"), new IntValue(120000));
            GameScene roles = until("the new role", 5000, () -> ScreenStack.findByKind(11));
            key(KeyEvent.KEYCODE_DPAD_DOWN);
            assertTrue(roles.findElement(11006).getText().startsWith("\u65b0\u4eba"));
            key(KeyEvent.KEYCODE_DPAD_CENTER);                  // its first entry
            // currentHint starts at 0 with the HUD, becomes 1 once the menu opens, and -1 once the
            // bag opens, as the asserts below check.
            until("the HUD and its hints", 10000, () -> ScreenStack.findByKind(3) != null && ScreenStack.currentHint == 0);
            until("the welcome notice to close", 6000, () -> ScreenStack.findByKind(50) == null);
            key(KeyEvent.KEYCODE_MENU);                         // 菜单
            until("the menu", 3000, () -> ScreenStack.findByKind(28));
            assertEquals(1, ScreenStack.currentHint);
            key(KeyEvent.KEYCODE_DPAD_CENTER);                  // 行囊物品
            until("the bag", 3000, () -> ScreenStack.findByKind(145));
            assertEquals(-1, ScreenStack.currentHint);
        }
    }
}
