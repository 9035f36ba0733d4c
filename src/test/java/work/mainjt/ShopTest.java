package work.mainjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;

import java.util.Vector;

import app.util.IntValue;
import org.robolectric.Shadows;

import work.game.GameState;
import work.mainjt.JtAct.MyMidlet;
import work.widget.GameScene;
import work.widget.GridWidget;
import work.widget.ScreenStack;
import work.widget.TextInput;

/** Issue 18: buying and selling against the stand-in, through the panels the server opens. */
public class ShopTest extends GameRun {

    /** Talks to an NPC of the stand-in (what the HUD's talk sends) and takes its n-th choice. */
    static GameScene choose(int kind, int x, int y, int n, int panel) throws Exception {
        back(false);
        work.mainjt.GameScene.unitLimit = kind;
        Connection.sendNpcAction(kind, (byte) x, (byte) y);
        until("the NPC's form", 15000, () -> ScreenStack.findByKind(6) != null && ScreenStack.findByKind(6).isVisible());
        for (int i = 0; i < n; i++)
            key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        return until("panel " + panel, 15000, () -> ScreenStack.findByKind(panel));
    }

    /** Types n (null: nothing) into the open dialog's field and confirms it. */
    static void confirmAmount(String n) throws Exception {
        GameScene dialog = until("the dialog", 10000, () -> ScreenStack.findByKind(1));
        if (n != null)
            ((TextInput) dialog.findElement(1003)).setText(n);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** Waits for the tips to close, then presses back when asked. */
    static void back(boolean press) throws Exception {
        until("the tips to close", 15000, () -> ScreenStack.findByKind(50) == null);
        if (press)
            key(KeyEvent.KEYCODE_BACK);
    }

    /** Picks the n-th entry of the popup that confirm opens. */
    static void pick(int n) throws Exception {
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        until("the popup", 10000, () -> ScreenStack.findByKind(28));
        for (int i = 0; i < n; i++)
            key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** The stand-in's first logged line from here on that starts with start; the client shows a tip for it. */
    static String logged(ProtocolTest.StandIn standIn, String start) throws Exception {
        String line = until(start, 15000, () -> {
            while (standIn.log.ready()) {
                String l = standIn.log.readLine();
                if (l.startsWith(start))
                    return l;
            }
            return null;
        });
        until("the tip", 10000, () -> ScreenStack.findByKind(50));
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
            until("the goods", 15000, () -> grid.getItem(0) != null && grid.getItem(0).getText().equals("\u91d1\u521b\u836f"));
            assertEquals("20", grid.getItem(3).getText());
            pick(0);                                              // 购买
            confirmAmount("2");
            until("two more in the bag", 15000, () -> count(1) == 7);
            until("the stock after the sale", 15000, () -> grid.getItem(3).getText().equals("18"));
        }
    }

    @Test
    public void sellingFromTheBagSendsTheItemsTypeAndTheBagShowsWhatIsLeft() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            PagedListTest.connect();
            ConstantPool.send(1007, new IntValue(10001));         // the role enters the game; the bag holds 5 金创药 of type 1
            until("the bag entry", 15000, () -> count(1) == 5 && ScreenStack.findByKind(3) != null);
            ActionHandler.getInstance().showPanel(null, 0, 0);  // 行囊物品
            until("the bag", 10000, () -> ScreenStack.findByKind(145));
            pick(1);                                              // 出售
            confirmAmount(null);
            assertTrue(logged(standIn, "<- [1601, 2, ").endsWith(", 1, 1]"));   // sell: the NPC, then type 1, one of it
            assertTrue(logged(standIn, "-> [1126").endsWith("\u4f59\u94f6215\u4e24]"));   // …余银215两
            until("one sold", 15000, () -> count(1) == 4);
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
            GridWidget grid = (GridWidget) until("the mall", 10000, () -> ScreenStack.findByKind(145)).findElement(145005);
            until("the goods", 15000, () -> grid.getItem(1) != null && !grid.getItem(1).getText().equals(""));
            pick(0);                                              // 购买
            confirmAmount("1");
            assertEquals("-> [1508, 3, 1, \u5143\u5b9d\u4e0d\u8db3\uff1a\u91d1\u521b\u836f x1 \u9700\u898130\u5143\u5b9d\uff0c\u73b0\u67090\u5143\u5b9d]",
                    logged(standIn, "-> [1508, 3"));                // 元宝不足：金创药 x1 需要30元宝，现有0元宝
            assertEquals(0, count(1));
        }
    }

    @Test
    public void rechargeRefusesACardAndPaysOnlyOnThePaymentPage() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            PagedListTest.connect();
            Thread loop = GameView.gameThread;
            GameMenu.openStorePage();                             // 系统菜单→元宝商城→充值
            GameScene amounts = until("panel 77", 10000, () -> ScreenStack.findByKind(77));
            key(KeyEvent.KEYCODE_DPAD_DOWN);
            key(KeyEvent.KEYCODE_DPAD_DOWN);
            key(KeyEvent.KEYCODE_DPAD_CENTER);                    // 充值卡充值
            GameScene card = until("panel 78", 10000, () -> ScreenStack.findByKind(78));
            ((TextInput) card.findElement(78002)).setText("1234567");
            ((TextInput) card.findElement(78004)).setText("7654321");
            key(KeyEvent.KEYCODE_DPAD_DOWN);
            key(KeyEvent.KEYCODE_DPAD_DOWN);
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            confirmAmount(null);
            assertEquals("<- [1508, 5, 1234567, 7654321]", logged(standIn, "<- [1508"));
            assertTrue(logged(standIn, "-> [1508, 5, 1, ").length() > 0);
            back(true);
            until("back on 77", 10000, () -> ScreenStack.findByKind(78) == null);
            key(KeyEvent.KEYCODE_DPAD_UP);
            key(KeyEvent.KEYCODE_DPAD_UP);
            key(KeyEvent.KEYCODE_DPAD_CENTER);                    // the amount: to the payment page
            confirmAmount(null);
            until("the program to end", 15000, () -> MyMidlet.activity.isFinishing());
            assertEquals("www.payment.example", Shadows.shadowOf(MyMidlet.activity).getNextStartedActivity().getData().getHost());
            loop.join(5000);                                      // the loop that left ends before the next start

        }
    }

    @Test
    public void theAuctionSellsALotForSilverAndBidsRaiseTheirRow() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            PagedListTest.connect();
            GameScene auction = choose(300100, 8, 4, 0, 70);      // 村长 → 拍卖行
            GridWidget lots = (GridWidget) auction.findElement(70020);
            until("the first lot", 15000, () -> lots.getItem(0) != null && lots.getItem(0).getText().equals("\u5929\u738b\u62a4\u5fc3\u4e39"));
            ((TextInput) auction.findElement(70021)).setText("120");
            pick(0);                                              // 竞拍
            confirmAmount(null);
            assertTrue(logged(standIn, "-> [1138, 1, ").contains("120"));
            until("the lot in the bag", 15000, () -> count(3) == 1);
            back(true);
            GameScene bids = choose(300100, 8, 4, 1, 5);          // 村长 → 竞拍
            GridWidget rows = (GridWidget) bids.findElement(5005);
            until("the bids", 15000, () -> rows.getItem(1) != null && rows.getItem(1).getText().equals("50\u4e24"));
            pick(0);                                              // 竞拍
            confirmAmount("80");
            until("the raised bid", 15000, () -> rows.getItem(1).getText().equals("80\u4e24"));
        }
    }

    @Test
    public void wantAdsArePostedAndAConsignmentIsBought() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            PagedListTest.connect();
            GameScene ads = choose(300100, 8, 4, 2, 72);          // 村长 → 求购
            GridWidget board = (GridWidget) ads.findElement(72005);
            until("the ads", 15000, () -> board.getItem(0) != null && board.getItem(0).getText().equals("\u6751\u957f"));
            ads.onRecord("\u91d1\u521b\u836f", "", 0);          // what the text form gives back
            logged(standIn, "-> [3001, 0, \u6c42\u8d2d\u5df2\u53d1\u5e03]");
            back(true);
            GameScene again = choose(300100, 8, 4, 2, 72);
            until("the new ad", 15000, () -> ((GridWidget) again.findElement(72005)).getItem(3).getText().equals("\u91d1\u521b\u836f"));
            back(true);
            GameScene shelf = choose(300100, 8, 4, 3, 73);        // 村长 → 寄售
            GridWidget goods = (GridWidget) shelf.findElement(73014);
            until("the consignments", 15000, () -> goods.getItem(0) != null && goods.getItem(0).getText().equals("\u91d1\u521b\u836f"));
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            confirmAmount(null);
            until("the bought one", 15000, () -> count(1) == 6);
        }
    }

    @Test
    public void pricesAndDealsPageByTheirFilter() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            PagedListTest.connect();
            GameScene prices = choose(300100, 8, 4, 4, 51);       // 村长 → 物品行情
            GridWidget grid = (GridWidget) prices.findElement(51005);
            until("five items", 15000, () -> grid.getItem(8) != null && grid.getItem(8).getText().equals("\u53cc\u500d\u7ecf\u9a8c\u5377"));
            key(KeyEvent.KEYCODE_DPAD_RIGHT);                     // 药品
            until("three", 15000, () -> grid.getItem(6) != null && grid.getItem(6).getText().equals(""));
            back(true);
            GameScene deals = choose(300100, 8, 4, 5, 59);        // 村长 → 成交记录
            GridWidget rows = (GridWidget) deals.findElement(59005);
            until("a deal", 15000, () -> rows.getItem(0) != null && rows.getItem(0).getText().equals("\u56de\u6c14\u4e39"));
            key(KeyEvent.KEYCODE_DPAD_RIGHT);                     // 买入: none yet
            until("no deal of the role", 15000, () -> rows.getItem(0).getText().equals(""));
        }
    }
}
