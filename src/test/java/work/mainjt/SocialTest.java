package work.mainjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import work.common.PageLayout;
import work.game.GameState;
import work.game.Unit;
import work.game.MapUnit;
import work.mainjt.JtAct.MyMidlet;
import work.widget.GameScene;
import work.widget.GridWidget;
import work.widget.ItemList;
import work.widget.ScreenStack;

/** Issue 16: the stand-in's second player 云游侠 on the first map, and what a player does with him. */
public class SocialTest extends GameRun {
    static final String NAME = "\u4e91\u6e38\u4fa0";
    ProtocolTest.StandIn standIn;

    @Before
    public void startStandIn() throws Exception {
        standIn = new ProtocolTest.StandIn();
    }

    @After
    public void closeStandIn() {
        standIn.close();
    }

    /** Enters the stand-in's first map over the HTTP transport; returns the second player. */
    Unit enter() throws Exception {
        enterWorld(standIn);
        return until("the second player", 10000, () -> GameState.findMonster(20001));
    }

    /** Picks label in the popup that is open (the target menu, a list's options). */
    static void choose(String label) throws Exception {
        ItemList menu = (ItemList) until("a popup", 5000, () -> ScreenStack.findByKind(28)).findElement(28001);
        assertTrue(label, menu.selectLabel(menu.labels.indexOf(label)));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** Selects the unit and picks label in its target menu (HUD 3004). */
    static void act(Unit u, String label) throws Exception {
        MapUnit.setSelected(u);
        ActionHandler.handleCommand();
        choose(label);
    }

    static GridWidget grid(int kind, int id) throws Exception {
        return (GridWidget) until("panel " + kind, 10000, () -> ScreenStack.findByKind(kind)).findElement(id);
    }

    /** Whether the stand-in has logged the record (e.g. "<- [1056, 4, 10001]") since the last look. */
    boolean heard(String record) throws Exception {
        for (String line; standIn.log.ready() && (line = standIn.log.readLine()) != null; )
            if (line.contains(record))
                return true;
        return false;
    }

    static String text(GridWidget grid, int item) {
        return grid.getItem(item) == null ? "" : grid.getItem(item).getText();
    }

    @Test
    public void aFriendRequestToTheSecondPlayerPutsHimInTheFriendsList() throws Exception {
        Unit other = enter();
        assertEquals(NAME, other.getName());
        act(other, "\u52a0\u53cb");
        until("his private line", 10000, () -> ActionHandler.getInstance().countActiveItems() == 1);
        AppState.openTab(null, 0);  // 社交关系→好友仇人
        GridWidget friends = grid(12, 12004);
        until("him in the list", 10000, () -> text(friends, 0).equals(NAME));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        choose("\u5220\u9664");
        key(KeyEvent.KEYCODE_DPAD_CENTER);  // the dialog's 确定
        until("an empty list", 10000, () -> text(friends, 0).equals(""));
        AppState.confirmPanel12(ScreenStack.findByKind(12));  // confirm on the emptied row
        assertEquals("no actions offered", null, ScreenStack.findByKind(28));
    }

    @Test
    public void aPrivateLineToHimIsAnsweredAndHeBecomesAPartner() throws Exception {
        act(enter(), "\u79c1\u804a");
        Play.answerForm(Play.Compositor.HOLDER, new String[] {"\u4f60\u597d"}, true);
        until("his answer", 10000, () -> ActionHandler.getInstance().countActiveItems() == 1);
        ActionHandler.getInstance().buildPartnerPicker("\u79c1\u804a");  // 聊天交流 with unread lines
        GridWidget partners = grid(17, 17005);
        assertEquals(NAME, text(partners, 0));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        choose("\u5220\u9664");
        assertEquals(0, ActionHandler.getInstance().countActiveItems());
        assertEquals("", text(partners, 0));
    }

    /** His target menu holds eleven entries in two columns: a tap on the empty cell after the last one selects nothing. */
    @Test
    public void aTapOnTheEmptyCellOfHisMenusLastRowSelectsNothing() throws Exception {
        MapUnit.setSelected(enter());
        ActionHandler.handleCommand();
        ItemList menu = (ItemList) until("his menu", 5000, () -> ScreenStack.findByKind(28)).findElement(28001);
        assertEquals(11, menu.itemCount);
        WorldTest.tap(menu.itemX(11) + menu.itemWidth / 2, menu.itemY(11) + menu.itemHeight / 2);
        until("the tap taken", 5000, () -> GameView.actionState / 10 == 0);   // a frame has given it to the menu (GameView.endTouch)
        assertEquals(0, menu.getSelectedIndex());
    }

    /** Opens the trade with him and locks the offer (确定交易): silver if money is set, else the bag's first item (金创药 x5). */
    void offer(String money) throws Exception {
        act(enter(), "\u4ea4\u6613");
        GridWidget his = grid(20, 20005);
        assertEquals("\u5929\u738b\u62a4\u5fc3\u4e39", text(his, 1));
        if (money != null) {
            key(KeyEvent.KEYCODE_DPAD_CENTER);  // the money row
            until("the amount dialog", 3000, () -> ScreenStack.findByKind(1)).setFieldText(1003, money);
            key(KeyEvent.KEYCODE_MENU);
            until("the money in the offer", 3000, () -> text(grid(20, 20004), 1).equals(money));
        } else {
            key(KeyEvent.KEYCODE_DPAD_DOWN);  // below the money row: the picker
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            grid(93, 93005);
            key(KeyEvent.KEYCODE_DPAD_CENTER);  // the bag's first item
            GridWidget mine = grid(20, 20004);
            assertEquals("\u91d1\u521b\u836f", text(mine, mine.getColumnCount() + 1));
        }
        ScreenStack.findByKind(20).focus(20006);
        key(KeyEvent.KEYCODE_DPAD_CENTER);  // 确定交易
    }

    /** His confirmation (panel 21) is confirmed; the trade ends. */
    static void confirmHis() throws Exception {
        until("his confirmation", 10000, () -> ScreenStack.currentKind() == 21);
        key(KeyEvent.KEYCODE_DPAD_CENTER);  // 确定交易
        until("the trade to end", 10000, () -> ScreenStack.findByKind(21) == null && ScreenStack.findByKind(20) == null);
    }

    @Test
    public void aTradeAsksHowManyInPanel22AndSwapsTheOffersOnPanel21() throws Exception {
        offer(null);
        GameScene amount = until("the amount", 10000, () -> ScreenStack.findByKind(22));
        assertEquals("5", amount.findElement(22001).getText());
        amount.setFieldText(22001, "");
        MyMidlet.view.onKeyDown(KeyEvent.KEYCODE_2, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));   // 2 on the keypad, held over frames
        int frames = Play.Compositor.HOLDER.frames;
        until("frames", 5000, () -> Play.Compositor.HOLDER.frames > frames + 4);
        MyMidlet.view.onKeyUp(KeyEvent.KEYCODE_2, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_2));
        assertEquals("2", amount.findElement(22001).getText());   // one 2 a press
        key(KeyEvent.KEYCODE_DPAD_CENTER);  // 1303/11
        confirmHis();
        until("his item in the bag", 3000, () -> GameState.findEntryByKey(3, GameState.bagItems) != null);
        assertEquals(3, GameState.findEntryByKey(1, GameState.bagItems).scaleX);
    }

    @Test
    public void theMoneyPutIntoTheTradeGoesToHim() throws Exception {
        offer("1000");
        confirmHis();
        until("the money left", 3000, () -> GameState.localPlayer.getProp(15) == 49000);
        until("his item in the bag", 3000, () -> GameState.findEntryByKey(3, GameState.bagItems) != null);   // 3012 comes after the money's 3010
    }

    /** A sum beyond the int range is more than the role's money: the tip says so. */
    @Test
    public void aSumBeyondTheIntRangeGetsTheTipOfTooLittleMoney() throws Exception {
        act(enter(), "\u4ea4\u6613");
        grid(20, 20005);
        key(KeyEvent.KEYCODE_DPAD_CENTER);  // the money row
        until("the amount dialog", 3000, () -> ScreenStack.findByKind(1)).setFieldText(1003, "9999999999");
        until("the welcome tip to close", 15000, () -> ScreenStack.findByKind(50) == null);
        key(KeyEvent.KEYCODE_MENU);
        until("the tip", 5000, () -> ScreenStack.findByKind(50));
    }

    @Test
    public void aDuelReachesHimAsADuelAndBackOnTheTradeCancelsIt() throws Exception {
        Unit other = enter();
        act(other, "\u5207\u78cb");  // 1056 sub 2 with his id
        until("the duel", 10000, () -> heard("<- [1056, 2, 20001]"));
        act(other, "\u4ea4\u6613");
        grid(20, 20004);
        key(KeyEvent.KEYCODE_BACK);  // 1056 sub 4 with the own id
        until("the cancel", 10000, () -> heard("<- [1056, 4, 10001]") && ScreenStack.findByKind(20) == null);
    }

    @Test
    public void heJoinsTheTeamAndTheTeamPanelListsBothUntilOneLeaves() throws Exception {
        act(enter(), "\u7ec4\u961f");
        AppState.openTeamPanel();  // 队伍查看
        GridWidget team = grid(43, 43015);
        until("two members", 10000, () -> text(team, team.getColumnCount() + 1).equals(NAME));
        key(KeyEvent.KEYCODE_DPAD_CENTER);  // the own row: 离队
        choose("\u79bb\u961f");
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        until("the leave", 10000, () -> ScreenStack.findByKind(43) == null && heard("<- [1023, 11, 10001]"));
    }

    /** A chat line that the notice box trims (ScrollList.trimToHeight) to as many lines as it has keeps them and its height. */
    @Test
    public void aChatLineTrimmedToAllItsLinesKeepsItsHeight() {
        PageLayout line = PageLayout.parse("\u4f60\u597d", 320, false, false);
        line.keepLastLines(1);
        assertEquals(1, line.getLineCount());
        assertEquals(PageLayout.lineHeight, line.getContentHeight());
    }

    @Test
    public void heTakesThePlayerAsApprenticeAndTheMasterListShowsHim() throws Exception {
        act(enter(), "\u62dc\u5e08");  // level 5 is under the cap: 拜师 (1132/4)
        GameMenu.openSection(0);  // 社交关系→师徒关系
        GridWidget list = grid(41, 41005);
        until("the master", 10000, () -> text(list, 0).equals(NAME));
    }

    @Test
    public void theNearbyPlayersListHimAndConfirmWalksToHim() throws Exception {
        Unit other = enter();
        AppState.getInstance().selectChannel(0);  // 系统菜单→周围玩家
        grid(39, 39003);
        GameScene p = ScreenStack.findByKind(39);
        for (int i = 0; i < 5 && !GameScene.findChild(p, 39003, 1000).getText().equals(NAME); i++)
            key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        until("the walk", 3000, () -> ScreenStack.findByKind(39) == null && GameState.lastTarget == other);
    }

    @Test
    public void theElderListsThePlayersAroundAndConfirmShowsAProfile() throws Exception {
        enter();
        Protocol.sendNpcAction(300100, (byte) 8, (byte) 4);  // talking to 村长
        ItemList choices = (ItemList) until("his form", 15000, () -> ScreenStack.findByKind(6) != null && ScreenStack.findByKind(6).isVisible() ? ScreenStack.findByKind(6) : null).findElement(6004);
        assertTrue(choices.selectLabel(choices.labels.indexOf("\u961f\u4f0d\u5217\u8868")));  // 队伍列表
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        GridWidget players = grid(25, 25015);
        until("him in the list", 10000, () -> text(players, 0).equals(NAME));
        key(KeyEvent.KEYCODE_DPAD_UP);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);  // the filter: 未组队
        until("the filtered page", 10000, () -> heard("<- [1023, 1, 0, "));
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        GridWidget profile = grid(8, 8008);
        until("his profile", 10000, () -> text(profile, 1).equals(NAME));
    }

    @Test
    public void hisAchievementsFromHisTargetMenuAreHis() throws Exception {
        act(enter(), "\u6210\u5c31");                             // 成就
        GridWidget list = grid(26, 26005);
        until("the request names him", 10000, () -> heard("<- [1510, 7, 20001, 0, "));
        until("学以致用 done, as he has learned skills", 10000, () -> text(list, 5).equals("\u5df2\u8fbe\u6210"));
    }

    @Test
    public void aReportOfHimIsAnswered() throws Exception {
        act(enter(), "\u4e3e\u62a5");
        until("the reasons", 3000, () -> ScreenStack.findByKind(1));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        until("the report", 10000, () -> heard("<- [1701, 1, 20001, 1]"));
    }
}
