package work.mainjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;

import java.util.Vector;

import app.util.IntValue;
import work.game.GameState;
import work.widget.GameScene;
import work.widget.GridWidget;
import work.widget.ScreenStack;
import work.widget.TextInput;

/** Issue 18: buying and selling against the stand-in, through the panels the server opens. */
public class ShopTest extends GameRun {

    /** Talks to an NPC of the stand-in (what the HUD's talk sends) and takes its n-th choice. */
    static GameScene choose(int kind, int x, int y, int n, int panel) throws Exception {
        work.mainjt.GameScene.unitLimit = kind;
        Connection.sendNpcAction(kind, (byte) x, (byte) y);
        until("the NPC's form", 5000, () -> ScreenStack.findByKind(6) != null && ScreenStack.findByKind(6).isVisible());
        for (int i = 0; i < n; i++)
            key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        return until("panel " + panel, 5000, () -> ScreenStack.findByKind(panel));
    }

    /** Types n (null: nothing) into the open dialog's field and confirms it. */
    static void confirmAmount(String n) throws Exception {
        GameScene dialog = until("the dialog", 3000, () -> ScreenStack.findByKind(1));
        if (n != null)
            ((TextInput) dialog.findElement(1003)).setText(n);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** Picks the n-th entry of the popup that confirm opens. */
    static void pick(int n) throws Exception {
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        until("the popup", 3000, () -> ScreenStack.findByKind(28));
        for (int i = 0; i < n; i++)
            key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** The stand-in's first logged line from here on that starts with start; the client shows a tip for it. */
    static String logged(ProtocolTest.StandIn standIn, String start) throws Exception {
        String line = until(start, 5000, () -> {
            while (standIn.log.ready()) {
                String l = standIn.log.readLine();
                if (l.startsWith(start))
                    return l;
            }
            return null;
        });
        until("the tip", 3000, () -> ScreenStack.findByKind(50));
        return line;
    }

    static int count(int type) {
        return GameState.findEntryByKey(type, GameState.buffList) == null ? 0 : GameState.findEntryByKey(type, GameState.buffList).scaleX;
    }

    @Test
    public void theDrugstoreSellsForSilverAndTheBagGetsTheItems() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            PagedListTest.connect();
            GameScene shop = choose(300200, 12, 10, 0, 40);      // 药店老板 → 购买药品
            GridWidget grid = (GridWidget) shop.findElement(40014);
            until("the goods", 5000, () -> grid.getItem(0) != null && grid.getItem(0).getText().equals("\u91d1\u521b\u836f"));
            assertEquals("20", grid.getItem(3).getText());
            pick(0);                                              // 购买
            confirmAmount("2");
            until("two more in the bag", 5000, () -> count(1) == 7);
            until("the stock after the sale", 5000, () -> grid.getItem(3).getText().equals("18"));
        }
    }

    @Test
    public void sellingFromTheBagSendsTheItemsTypeAndTheBagShowsWhatIsLeft() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            PagedListTest.connect();
            ConstantPool.send(1007, new IntValue(10001));         // the role enters the game; the bag holds 5 金创药 of type 1
            until("the bag entry", 5000, () -> count(1) == 5 && ScreenStack.findByKind(3) != null);
            ActionHandler.getInstance().showPanel(null, 0, 0);  // 行囊物品
            until("the bag", 3000, () -> ScreenStack.findByKind(145));
            pick(1);                                              // 出售
            confirmAmount(null);
            assertTrue(logged(standIn, "<- [1601, 2, ").endsWith(", 1, 1]"));   // sell: the NPC, then type 1, one of it
            assertTrue(logged(standIn, "-> [1126").endsWith("\u4f59\u94f6215\u4e24]"));   // …余银215两
            until("one sold", 5000, () -> count(1) == 4);
        }
    }

    @Test
    public void aMallPurchaseOfAnUnpaidRoleIsRefusedWithTheServersMessage() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            PagedListTest.connect();
            // 系统菜单→元宝商城→购买: the four pages are asked for and the mall opens on the first
            AppState.getInstance().shopPages = new Vector[] {new Vector(), new Vector(), new Vector(), new Vector()};
            ConstantPool.send(1508, new app.util.ByteValue((byte) 1));
            ActionHandler.getInstance().showPanel(null, 2, 1);
            GridWidget grid = (GridWidget) until("the mall", 3000, () -> ScreenStack.findByKind(145)).findElement(145005);
            until("the goods", 5000, () -> grid.getItem(1) != null && !grid.getItem(1).getText().equals(""));
            pick(0);                                              // 购买
            confirmAmount("1");
            assertEquals("-> [1508, 3, 1, \u5143\u5b9d\u4e0d\u8db3\uff1a\u91d1\u521b\u836f x1 \u9700\u898130\u5143\u5b9d\uff0c\u73b0\u67090\u5143\u5b9d]",
                    logged(standIn, "-> [1508, 3"));                // 元宝不足：金创药 x1 需要30元宝，现有0元宝
            assertEquals(0, count(1));
        }
    }
}
