package work.mainjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;

import app.util.ByteValue;
import app.util.IntValue;
import work.game.GameState;
import work.mainjt.JtAct.MyMidlet;
import work.widget.GameScene;
import work.widget.GridWidget;
import work.widget.ScreenStack;
import work.widget.TextInput;

/** Issue 18: buying and selling against the stand-in (HTTP mode), through the panels the server opens. */
public class ShopTest extends GameRun {
    private ProtocolTest.StandIn standIn;

    @Before
    public void connect() throws Exception {
        standIn = new ProtocolTest.StandIn();
        PagedListTest.connect();
    }

    @After
    public void close() {
        standIn.close();
    }

    /** Talks to an NPC (what the HUD's talk stores and sends) and takes its n-th choice. */
    static GameScene choose(int kind, int n, int panel) throws Exception {
        back(false);
        work.mainjt.MainScene.unitLimit = kind;
        Protocol.sendNpcAction(kind, (byte) 0, (byte) 0);
        until("the NPC's form", 15000, () -> ScreenStack.findByKind(6) != null && ScreenStack.findByKind(6).isVisible());
        keys(n, KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        return until("panel " + panel, 15000, () -> ScreenStack.findByKind(panel));
    }

    static void keys(int n, int code) throws Exception {
        for (int i = 0; i < n; i++)
            key(code);
    }

    /** Types n (null: nothing) into the open dialog and confirms it. */
    static void confirm(String n) throws Exception {
        GameScene dialog = until("the dialog", 10000, () -> ScreenStack.findByKind(1));
        if (n != null)
            ((TextInput) dialog.findElement(1003)).setText(n);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** Confirms on the focused text field and types text into the input form it opens. */
    static void type(String text) throws Exception {
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        Play.answerForm(Play.Compositor.HOLDER, new String[] {text}, true);
    }

    /** Waits for the tips to close, then presses back when asked. */
    static void back(boolean press) throws Exception {
        until("the tips to close", 15000, () -> ScreenStack.findByKind(50) == null);
        if (press)
            key(KeyEvent.KEYCODE_BACK);
    }

    /** Confirm (once no tip holds the keys), then the n-th entry of the popup. */
    static void pick(int n) throws Exception {
        back(false);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        until("the popup", 10000, () -> ScreenStack.findByKind(28));
        keys(n, KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    static void shows(GridWidget grid, int cell, String text) throws Exception {
        until(text, 15000, () -> grid.getItem(cell) != null && grid.getItem(cell).getText().equals(text));
    }

    /** The stand-in's next logged line that starts with start; the client shows it as a tip. */
    String logged(String start) throws Exception {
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

    /** Enters the game (1007): its welcome tip comes and goes, and the bag holds 5 of type 1. */
    void enter() throws Exception {
        Packet.send(1007, new IntValue(10001));
        logged("-> [3001, 0, \u6b22\u8fce");
        back(false);
        until("the bag entry", 15000, () -> holds(1, 5) && WorldTest.top() == 3);
    }

    static boolean holds(int type, int n) {
        return GameState.findEntryByKey(type, GameState.bagItems) != null && GameState.findEntryByKey(type, GameState.bagItems).scaleX == n;
    }

    /** The amount takes a digit at its cursor, and one beyond the int range is refused as any outside 1 to 99 is. */
    @Test
    public void theDrugstoresAmountTakesADigitAtItsCursorAndRefusesTenDigits() throws Exception {
        shows((GridWidget) choose(300200, 0, 40).findElement(40014), 0, "\u91d1\u521b\u836f");   // 药店老板 → 购买药品
        pick(0);                                                  // 购买
        TextInput amount = (TextInput) until("the dialog", 10000, () -> ScreenStack.findByKind(1)).findElement(1003);
        for (int code : new int[] {KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_3})
            key(code);
        assertEquals("132", amount.getText());
        confirm("9999999999");
        until("the refusal", 10000, () -> ScreenStack.findByKind(50));
    }

    @Test
    public void theDrugstoreSellsForSilverAndTheBagGetsTheItems() throws Exception {
        GridWidget grid = (GridWidget) choose(300200, 0, 40).findElement(40014);   // 药店老板 → 购买药品
        shows(grid, 0, "\u91d1\u521b\u836f");
        shows(grid, 3, "20");
        pick(0);                                                  // 购买
        confirm("2");
        until("two more in the bag", 15000, () -> holds(1, 7));
        shows(grid, 3, "18");
    }

    @Test
    public void sellingAStackFromTheBagSendsTheItemsTypeAndItsCountAndTheBagLosesIt() throws Exception {
        enter();
        ActionHandler.getInstance().showPanel(null, 0, 0);      // 行囊物品
        until("the bag", 10000, () -> ScreenStack.findByKind(145));
        pick(1);                                                  // 出售
        confirm(null);
        assertTrue(logged("<- [1601, 2, ").endsWith(", 1, 5]"));   // the NPC, then type 1, the whole stack (flag 0x80 of the bag's entry)
        assertTrue(logged("-> [1126").endsWith("\u4f59\u94f650075\u4e24]"));   // …余银50075两
        until("the stack sold", 15000, () -> GameState.findEntryByKey(1, GameState.bagItems) == null);
    }

    @Test
    public void aMallPurchaseOfAnUnpaidRoleIsRefusedWithTheServersMessage() throws Exception {
        // 系统菜单→元宝商城→购买: the pages are asked for and the mall opens
        AppState.getInstance().shopPages = new Vector[] {new Vector(), new Vector(), new Vector(), new Vector()};
        Packet.send(1508, new ByteValue((byte) 1));
        ActionHandler.getInstance().showPanel(null, 2, 1);
        shows((GridWidget) until("the mall", 10000, () -> ScreenStack.findByKind(145)).findElement(145005), 1, "\u91d1\u521b\u836f");
        pick(0);                                                  // 购买
        confirm("1");
        assertEquals("-> [1508, 3, 1, \u5143\u5b9d\u4e0d\u8db3\uff1a\u91d1\u521b\u836f x1 \u9700\u898130\u5143\u5b9d\uff0c\u73b0\u67090\u5143\u5b9d]",
                logged("-> [1508, 3"));                           // 元宝不足：金创药 x1 需要30元宝，现有0元宝
        assertTrue(GameState.findEntryByKey(1, GameState.bagItems) == null);
    }

    @Test
    public void aMallTabShowsItsPageAndItsItemIsBought() throws Exception {
        AppState.getInstance().shopPages = new Vector[] {new Vector(), new Vector(), new Vector(), new Vector()};
        Packet.send(1508, new ByteValue((byte) 1));
        ActionHandler.getInstance().showPanel(null, 2, 1);       // 元宝商城→购买, its first tab 新品
        GridWidget grid = (GridWidget) until("the mall", 10000, () -> ScreenStack.findByKind(145)).findElement(145005);
        shows(grid, 1, "\u91d1\u521b\u836f");
        key(KeyEvent.KEYCODE_DPAD_RIGHT);                         // 珍宝
        shows(grid, 1, "\u5929\u738b\u62a4\u5fc3\u4e39");
        pick(0);                                                  // 购买
        confirm("1");
        assertTrue(logged("<- [1508, 3, 1, ").endsWith(", 3, 1]"));   // its type 3, one
    }

    @Test
    public void rechargeRefusesACardAndPaysOnlyOnThePaymentPage() throws Exception {
        Thread loop = GameView.gameThread;
        back(false);
        GameMenu.openStorePage();                                 // 系统菜单→元宝商城→充值
        GameScene store = until("panel 77", 10000, () -> ScreenStack.findByKind(77));
        until("focus on the amounts", 10000, () -> store.right == 77011 && ScreenStack.currentKind() == 77);
        keys(2, KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);                        // 充值卡充值
        GameScene card = until("panel 78", 10000, () -> ScreenStack.findByKind(78));
        ((TextInput) card.findElement(78002)).setText("1234567");
        ((TextInput) card.findElement(78004)).setText("7654321");
        keys(2, KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        confirm(null);
        assertEquals("<- [1508, 5, 1234567, 7654321]", logged("<- [1508"));
        logged("-> [1508, 5, 1, ");
        back(true);
        until("back on 77", 10000, () -> ScreenStack.findByKind(78) == null);
        keys(2, KeyEvent.KEYCODE_DPAD_UP);
        key(KeyEvent.KEYCODE_DPAD_CENTER);                        // the amount: to the payment page
        confirm(null);
        until("the program to end", 15000, () -> MyMidlet.activity.isFinishing());
        assertEquals("www.payment.example", Shadows.shadowOf(MyMidlet.activity).getNextStartedActivity().getData().getHost());
        loop.join(30000);                                         // the loop that left ends before the next start
    }

    @Test
    public void theAuctionSellsALotForSilverAndBidsRaiseTheirRow() throws Exception {
        GameScene auction = choose(300100, 0, 70);                // 村长 → 拍卖行
        shows((GridWidget) auction.findElement(70020), 0, "\u5929\u738b\u62a4\u5fc3\u4e39");
        ((TextInput) auction.findElement(70021)).setText("120");
        pick(0);                                                  // 竞拍
        GameScene question = until("the question", 10000, () -> ScreenStack.findByKind(1));
        assertEquals("\u4f60\u786e\u5b9a\u82b1120\u94f6\u4e24?", question.getValue(6).toString());   // 你确定花120银两?: the bid that is sent
        confirm(null);
        assertTrue(logged("-> [1138, 1, ").contains("120"));
        until("the lot in the bag", 15000, () -> holds(3, 1));
        shows((GridWidget) auction.findElement(70020), 0, "\u98de\u884c\u7b26");   // the list asked again: 飞行符 heads it
        back(true);
        GridWidget bids = (GridWidget) choose(300100, 1, 5).findElement(5005);   // 村长 → 竞拍
        shows(bids, 1, "50\u4e24");
        pick(0);
        confirm("80");
        shows(bids, 1, "80\u4e24");
    }

    @Test
    public void anItemPutUpForSaleLeavesTheBagAndHeadsTheAuctionList() throws Exception {
        enter();
        GameScene auction = choose(300100, 0, 70);                // 村长 → 拍卖行
        key(KeyEvent.KEYCODE_DPAD_UP);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);                         // 寄卖
        keys(8, KeyEvent.KEYCODE_DPAD_DOWN);                      // past the form's seven rows
        type("90");                                               // 起拍价, then the focus is on 一口价
        keys(2, KeyEvent.KEYCODE_DPAD_UP);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        keys(6, KeyEvent.KEYCODE_DPAD_UP);                        // the form's item row
        key(KeyEvent.KEYCODE_DPAD_CENTER);                        // the empty form opens the picker
        until("the picker", 10000, () -> ScreenStack.findByKind(93));
        key(KeyEvent.KEYCODE_DPAD_CENTER);                        // 金创药 x5
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        type("30");                                               // a price row of the form (row 1), where the focus stays
        key(KeyEvent.KEYCODE_DPAD_UP);                            // the item row
        pick(0);                                                  // 出售
        confirm(null);
        assertTrue(logged("<- [1138, 1, ").endsWith(", 1, 30, 5, 90, -1]"));   // the item, its type, the price typed, the count, 起拍价, no 一口价   // the item, its type, the price typed, the count, 起拍价
        assertEquals("-> [1126, 1, 0, \u5bc4\u5356\u91d1\u521b\u836f x5\uff0c\u8d77\u62cd\u4ef790\u4e24]", logged("-> [1126"));   // 寄卖金创药 x5，起拍价90两
        back(false);
        key(KeyEvent.KEYCODE_DPAD_UP);
        key(KeyEvent.KEYCODE_DPAD_LEFT);                          // 竞拍: the list, newest first
        shows((GridWidget) auction.findElement(70020), 0, "\u91d1\u521b\u836f");
    }

    @Test
    public void anOfferIsTypedIntoItsFieldAndSentOnConfirm() throws Exception {
        shows((GridWidget) choose(300100, 3, 73).findElement(73014), 0, "\u91d1\u521b\u836f");   // 村长 → 寄售
        keys(6, KeyEvent.KEYCODE_DPAD_DOWN);                      // past the list's six rows
        type("200");                                              // the amount field 73021
        confirm(null);
        logged("-> [3001, 0, \u51fa\u4ef7200\u4e24\u5df2\u6302\u4e0a\u6c42\u8d2d]");   // 出价200两已挂上求购
    }

    @Test
    public void wantAdsArePostedAndAConsignmentIsBought() throws Exception {
        GridWidget ads = (GridWidget) choose(300100, 2, 72).findElement(72005);   // 村长 → 求购
        shows(ads, 0, "\u6751\u957f");
        type("\u91d1\u521b\u836f");                               // the post; the page is asked for again
        shows(ads, 3, "\u91d1\u521b\u836f");
        back(true);
        shows((GridWidget) choose(300100, 3, 73).findElement(73014), 0, "\u91d1\u521b\u836f");   // 村长 → 寄售
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        confirm(null);
        until("the bought one", 15000, () -> holds(1, 6));
    }

    @Test
    public void pricesAndDealsPageByTheirFilter() throws Exception {
        GridWidget prices = (GridWidget) choose(300100, 4, 51).findElement(51005);   // 村长 → 物品行情
        shows(prices, 8, "\u53cc\u500d\u7ecf\u9a8c\u5377");
        key(KeyEvent.KEYCODE_DPAD_RIGHT);                         // 药品: three
        shows(prices, 6, "");
        back(true);
        GridWidget deals = (GridWidget) choose(300100, 5, 59).findElement(59005);    // 村长 → 成交记录
        shows(deals, 0, "\u56de\u6c14\u4e39");
        key(KeyEvent.KEYCODE_DPAD_RIGHT);                         // 买入: none yet
        shows(deals, 0, "");
    }
}
