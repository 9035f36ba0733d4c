package work.mainjt;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import work.game.GameState;
import work.game.ItemRecord;
import work.widget.Element;
import work.widget.GameScene;
import work.widget.GridWidget;
import work.widget.ItemList;
import work.widget.ScreenStack;

/** Issue 17: the guild menu's panels against the stand-in's guild, which its role leads. */
public class GuildTest extends GameRun {

    private ProtocolTest.StandIn standIn;

    /** Connects over HTTP to a fresh stand-in and enters the game with its role: the HUD opens. */
    @Before
    public void enter() throws Exception {
        standIn = new ProtocolTest.StandIn();
        enterWorld(standIn);
    }

    @After
    public void stop() {
        standIn.close();
    }

    /** The main menu key (again while a notice takes it), then the labels as in choose. */
    private static void menu(String... labels) throws Exception {
        for (int tries = 0; ScreenStack.findByKind(28) == null && tries < 5; tries++) {
            until("no notice", 6000, () -> ScreenStack.findByKind(50) == null);
            key(KeyEvent.KEYCODE_MENU);
        }
        choose(labels);
    }

    /** The menu's labels, then the panel of that kind they open. */
    private static GameScene open(int kind, String... labels) throws Exception {
        menu(labels);
        return until("panel " + kind, 5000, () -> ScreenStack.findByKind(kind));
    }

    /** Each label in turn in the top popup, as a tap on it and the fire key. */
    private static void choose(String... labels) throws Exception {
        for (String label : labels) {
            until("the popup with " + label, 3000, () -> {
                GameScene p = ScreenStack.findByKind(ScreenStack.findByKind(30) != null ? 30 : ScreenStack.findByKind(29) != null ? 29 : 28);
                ItemList list = p == null ? null : (ItemList) p.findElement(28001);
                for (int i = 0; list != null && i < list.itemCount && !list.getText().equals(label); i++)
                    list.onKey(i);
                return list != null && list.getText().equals(label);
            });
            key(KeyEvent.KEYCODE_DPAD_CENTER);
        }
    }

    private static String cell(GameScene p, int grid, int i) {
        Element e = ((GridWidget) p.findElement(grid)).getItem(i);
        return e == null ? "" : e.getText();
    }

    /** The stand-in's log from the line that starts so: that line and the next (its answer). */
    private String logged(String start) throws Exception {
        String line = standIn.log.readLine();
        while (!line.startsWith(start))
            line = standIn.log.readLine();
        return line + " " + standIn.log.readLine();
    }

    private static int count(int typeId) {
        ItemRecord item = GameState.findEntryByKey(typeId, GameState.bagItems);
        return item == null ? 0 : item.scaleX;
    }

    @Test
    public void aRoleThatLeavesSeesJoinAndTheGuilds() throws Exception {
        menu("帮派信息", "退出帮派");
        until("no guild", 5000, () -> GameState.localPlayer.getCost() == 0);
        GameScene p = open(31, "帮派信息", "加入帮派");
        until("the guilds", 5000, () -> cell(p, 31005, 0).equals("逍遥帮"));
        assertEquals("2人", cell(p, 31005, 2));                 // its members, now without the role
        assertEquals("铁剑门", cell(p, 31005, 6));
    }

    @Test
    public void theTitlesListTheMembersByTheirTitle() throws Exception {
        GameScene p = open(43, "帮派信息", "帮派功称");
        until("the titles", 5000, () -> cell(p, 43015, 0).equals("帮主"));
        assertEquals("侠客", cell(p, 43015, 1));               // the role
        assertEquals("张三", cell(p, 43015, 4));               // 副帮主, the next row
    }

    @Test
    public void territoriesShowAllThenTheGuildsOwn() throws Exception {
        GameScene p = open(42, "帮派信息", "领地信息");
        until("all territories", 5000, () -> cell(p, 42005, 4).equals("青云帮"));
        key(KeyEvent.KEYCODE_DPAD_RIGHT);                         // 本帮领地
        until("the guild's own", 5000, () -> cell(p, 42005, 4).equals(""));
        assertEquals("逍遥帮", cell(p, 42005, 1));
    }

    @Test
    public void theTreasuryGivesOutAndTakesIn() throws Exception {
        GameScene list = open(105, "帮派信息", "帮派宝库");        // the treasury's list over the deposit panel 104
        until("its item", 3000, () -> cell(list, 105006, 1).equals("天王护心丹"));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        choose("取出");
        key(KeyEvent.KEYCODE_DPAD_CENTER);                        // the dialog's confirm
        until("it in the bag", 5000, () -> count(3) == 2);
        until("an empty treasury", 5000, () -> cell(list, 105006, 1).equals(""));
        until("the tip to close", 6000, () -> ScreenStack.findByKind(50) == null);
        key(KeyEvent.KEYCODE_BACK);
        GameScene bank = ScreenStack.findByKind(104);
        assertEquals("2000", cell(bank, 104012, 1));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        choose("放入");
        until("the picker", 3000, () -> ScreenStack.findByKind(93));
        key(KeyEvent.KEYCODE_DPAD_CENTER);                        // the bag's first item
        until("it in the deposit", 3000, () -> cell(bank, 104009, 1).equals("金创药"));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        choose("存放");
        GameScene again = until("the treasury again", 5000, () -> ScreenStack.findByKind(105));
        until("what was stored", 5000, () -> cell(again, 105006, 1).equals("金创药"));
        assertEquals(0, count(1));
    }

    @Test
    public void aRecruitGoesOutByTheTypedId() throws Exception {
        GameScene dialog = open(1, "帮派信息", "招收成员");     // the dialog asks for a player's ID
        AppState.setText(dialog, 1003, "20001");                // what InputForm types into 1003: 云游侠's ID, his alone
        key(KeyEvent.KEYCODE_MENU);                               // 确定
        assertEquals("<- [1107, 40, 0, 20001] -> [3001, 0, 已向云游侠发出入帮邀请]", logged("<- [1107"));
    }

    @Test
    public void managementTakesAnApplicantIn() throws Exception {
        GameScene p = open(33, "帮派信息", "帮派管理");
        until("the applicant", 5000, () -> cell(p, 33005, 10).equals("申请入帮"));
        for (int i = 0; i < 3; i++)
            key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        choose("加入");
        GameScene question = until("the question", 3000, () -> ScreenStack.findByKind(1));
        assertEquals("加入王五?", question.getValue(6).toString());   // the applicant's name, not his rank
        key(KeyEvent.KEYCODE_DPAD_CENTER);                        // the dialog's confirm
        assertEquals("<- [1107, 30, 20003] -> [3001, 0, 王五加入了本帮]", logged("<- [1107, 30"));
    }

    @Test
    public void aRecipeIsMadeFromTheMaterialsItTakes() throws Exception {
        GameScene recipes = open(56, "帮派信息", "帮派秘术", "学习");
        until("the recipes", 5000, () -> cell(recipes, 56003, 0).equals("大还丹"));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        choose("制作");
        GameScene p = until("panel 57", 3000, () -> ScreenStack.findByKind(57));
        until("the materials", 5000, () -> cell(p, 57004, 1).equals("2/5"));
        key(KeyEvent.KEYCODE_DPAD_RIGHT);                         // 2个
        until("for two", 5000, () -> cell(p, 57004, 1).equals("4/5"));
        assertEquals("2", cell(p, 57004, 8));                    // the count row
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        key(KeyEvent.KEYCODE_DPAD_CENTER);                        // the dialog's confirm: 1107/44
        until("two made", 5000, () -> count(6) == 2);
        assertEquals(1, count(1));
        assertEquals(1, count(2));
    }
}
