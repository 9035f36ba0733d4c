package work.mainjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;

import app.util.IntValue;
import work.common.GameStrings;
import work.widget.GameScene;
import work.widget.GridWidget;
import work.widget.ItemList;
import work.widget.ScreenStack;

/** Issue 15: the main menu's character panels against the stand-in. */
public class CharacterTest extends GameRun {

    /** Enters the game with the stand-in's role over the HTTP transport; the HUD shows. */
    private static void enter() throws Exception {
        PagedListTest.connect();
        Packet.send(1007, new IntValue(10001));
        // a HUD that an earlier test left is no sign of the new map: its welcome tip is
        until("the welcome tip", 15000, () -> ScreenStack.findByKind(50) != null && ScreenStack.findByKind(61) == null);
        until("the welcome tip to close", 15000, () -> ScreenStack.findByKind(50) == null);
    }

    /** Enters the game, picks the labels of the main menu and waits for the panel kind. */
    private static GameScene open(int kind, String... labels) throws Exception {
        enter();
        menu(labels);
        return until("panel " + kind, 3000, () -> ScreenStack.findByKind(kind));
    }

    /** Opens the main menu and picks each label in turn. */
    private static void menu(String... labels) throws Exception {
        until("the main menu", 8000, () -> {  // pressed again while the player is busy
            if (ScreenStack.findByKind(28) == null)
                key(KeyEvent.KEYCODE_MENU);
            return ScreenStack.findByKind(28);
        });
        for (int i = 0; i < labels.length; i++)
            pick(28 + i, labels[i]);
    }

    /** Picks a label of the open popup of that kind (28 the first level). */
    private static void pick(int kind, String label) throws Exception {
        ItemList list = (ItemList) until(label, 3000, () -> ScreenStack.findByKind(kind)).findElement(28001);
        for (int k = 0; !list.getText().equals(label); k++)
            list.selectLabel(k);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** Confirms the open dialog (1), with an amount when given. */
    private static void confirm(String amount) throws Exception {
        GameScene dialog = until("a dialog", 3000, () -> ScreenStack.findByKind(1));
        if (amount != null)
            dialog.setFieldText(1003, amount);
        key(KeyEvent.KEYCODE_MENU);
    }

    /** Waits for the tip that a reply shows. */
    private static void tip(String what) throws Exception {
        until(what, 5000, () -> ScreenStack.findByKind(50));
    }

    private static String text(GameScene p, int grid, int cell) {
        work.widget.Element e = ((GridWidget) p.findElement(grid)).getItem(cell);
        return e == null ? "" : e.getText();
    }

    @Test
    public void attributesShowTheRolesValuesAndTakeItsPoints() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            GameScene p = open(7, GameStrings.actionLabels[63], GameStrings.actionLabels[107]);  // 角色信息→角色属性
            until("the attributes", 5000, () -> text(p, 7008, 4).equals("\u529b\u91cf"));
            key(KeyEvent.KEYCODE_DPAD_DOWN);
            key(KeyEvent.KEYCODE_DPAD_DOWN);  // 力量, the first attribute
            assertEquals("5", ((work.widget.MenuItem) p.findElement(7006)).getText());
            key(KeyEvent.KEYCODE_DPAD_CENTER);  // the amount
            confirm("2");
            until("力量 12", 5000, () -> text(p, 7008, 5).equals("12"));
            assertEquals("3", text(p, 7008, 3));
            key(KeyEvent.KEYCODE_DPAD_CENTER);  // an amount beyond the int range: the tip to enter a right one
            confirm("9999999999");
            tip("the refusal");
        }
    }

    @Test
    public void skillsListTheRolesSkillsAndOneIsLearnt() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            GameScene p = open(36, GameStrings.actionLabels[63], GameStrings.menuLabels[48]);  // 角色信息→武学招式
            until("the skills", 5000, () -> text(p, 36005, 0).equals("\u521d\u7ea7\u62f3\u6cd5"));
            assertEquals("0\u7ea7", text(p, 36005, 1));
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            pick(28, GameStrings.actionLabels[26]);  // 学习
            confirm(null);
            until("level 1", 5000, () -> text(p, 36005, 1).equals("1\u7ea7"));
        }
    }

    @Test
    public void questsShowWhereTheyLeadAndOneIsGivenUp() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            GameScene p = open(66, GameStrings.actionLabels[31], GameStrings.menuLabels[103]);  // 任务活动→任务详情
            until("the quests", 5000, () -> text(p, 66006, 0).equals("\u6751\u957f\u7684\u59d4\u6258"));
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            pick(28, GameStrings.actionLabels[2]);  // 查看
            GameScene d = until("panel 67", 3000, () -> ScreenStack.findByKind(67));
            until("the countdown", 5000, () -> ((work.widget.MenuItem) d.findElement(67009)).getText().startsWith("8639"));
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            pick(28, GameStrings.actionLabels[65]);  // 遗忘
            confirm(null);
            until("the quest given up", 5000, () -> ScreenStack.findByKind(67) == null && text(p, 66006, 0).equals("\u7ba1\u5bb6\u7684\u53e3\u4fe1"));
        }
    }

    /** 侍卫坐骑 with the role's pets listed, and confirm on the first, 小白虎: its options. */
    private static void confirmOnTheFirstPet() throws Exception {
        GameScene p = open(146, GameStrings.menuLabels[52]);
        until("the pets", 3000, () -> text(p, 146005, 1).equals("\u5c0f\u767d\u864e"));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    @Test
    public void petsShowTheRolesPetsAndOneGoesOut() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            confirmOnTheFirstPet();
            pick(28, GameStrings.messages[141]);  // 出战
            tip("the notice");
        }
    }

    @Test
    public void aPetIsLookedAt() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            confirmOnTheFirstPet();
            pick(28, GameStrings.actionLabels[2]);  // 查看
            logged(standIn, "-> [3001, 0, \u5c0f\u767d\u864e \u7b49\u7ea73 \u5f85\u547d]");  // 小白虎 等级3 待命
        }
    }

    @Test
    public void achievementsShowWhatTheRoleHasDone() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            GameScene p = open(26, GameStrings.actionLabels[63], GameStrings.menuLabels[12]);  // 角色信息→成就
            until("the achievements", 5000, () -> text(p, 26005, 2).equals("\u5341\u7ea7\u9ad8\u624b"));
            assertEquals("\u672a\u8fbe\u6210", text(p, 26005, 3));
        }
    }

    @Test
    public void strengthListsTheRolesAndShowsOnesProfile() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            GameScene p = open(35, GameStrings.actionLabels[63], GameStrings.menuLabels[66]);  // 角色信息→角色实力
            until("the roles", 5000, () -> text(p, 35005, 1).equals("\u4fa0\u5ba2"));
            assertEquals("540", text(p, 35005, 2));
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            pick(28, GameStrings.actionLabels[2]);  // 查看: the profile 8
            GameScene profile = until("panel 8", 3000, () -> ScreenStack.findByKind(8));
            until("its name", 5000, () -> text(profile, 8008, 1).equals("\u4fa0\u5ba2"));
        }
    }

    @Test
    public void farmAndTeachingShowTheServersTexts() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            GameScene p = open(38, GameStrings.actionLabels[115], GameStrings.menuLabels[159]);  // 社交关系→农场庄园
            until("the farm", 5000, () -> p.findElement(38004).getText().equals("\u4fa0\u5ba2\u7684\u5e84\u56ed"));
            key(KeyEvent.KEYCODE_BACK);
            menu(GameStrings.actionLabels[115], GameStrings.menuLabels[86]);  // 社交关系→高人点化
            GameScene q = until("panel 38 again", 3000, () -> ScreenStack.findByKind(38) != p ? ScreenStack.findByKind(38) : null);
            until("the teaching", 10000, () -> q.findElement(38004).getText().equals(GameStrings.menuLabels[86]));
        }
    }

    /** Enters the game, talks to 村长 and takes the choice of his form with that label; waits for the panel kind. */
    private static GameScene errand(String label, int kind) throws Exception {
        enter();
        return talk(label, kind);
    }

    /** Talks to 村长 and takes the choice with that label; waits for the panel kind. */
    private static GameScene talk(String label, int kind) throws Exception {
        Protocol.sendNpcAction(300100, (byte) 8, (byte) 4);  // talking to 村长
        ItemList choices = (ItemList) until("his form", 15000, () -> ScreenStack.findByKind(6) != null && ScreenStack.findByKind(6).isVisible() ? ScreenStack.findByKind(6) : null).findElement(6004);
        assertTrue(choices.selectLabel(choices.labels.indexOf(label)));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        return until("panel " + kind, 5000, () -> ScreenStack.findByKind(kind));
    }

    @Test
    public void aFormChoiceOpensTimedRewardsThatAreClaimedWhenTheyRunOut() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            GameScene p = errand("\u9650\u65f6\u5956\u52b1", 90);   // 限时奖励, after his trading choices and errands
            assertEquals("\u5956\u52b12", p.findElement(90016).getText());
            tip("the claim");  // the first, after two seconds
            // the claimed reward had the focus: it goes on to the next, and the arrows move it both ways
            until("the first reward gone", 5000, () -> !p.findElement(90006).isVisible());
            assertEquals(90016, p.right);
            AccountTest.move(p, KeyEvent.KEYCODE_DPAD_DOWN, 90026);
            AccountTest.move(p, KeyEvent.KEYCODE_DPAD_UP, 90016);
        }
    }

    @Test
    public void theItemKindsOpenWithTheBagAndATabShowsItsKind() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            GameScene p = errand("\u7269\u54c1\u56fe\u9274", 45);   // 物品图鉴
            until("the bag's items", 5000, () -> text(p, 45003, 1).equals("\u91d1\u521b\u836f"));
            assertEquals(5, ((ItemList) p.findElement(45004)).itemCount);   // 全部 装备 任务 道具 材料
            key(KeyEvent.KEYCODE_DPAD_RIGHT);
            key(KeyEvent.KEYCODE_DPAD_RIGHT);                       // 任务: none of the bag's
            until("the kind's items", 3000, () -> text(p, 45003, 1).equals(""));
        }
    }

    @Test
    public void theBracketAndTheNoticeBoardFillFromTheirPages() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            GameScene p = errand("\u6bd4\u6b66\u5bf9\u9635", 32);   // 比武对阵
            until("the entrants", 5000, () -> text(p, 32001, 12).equals(SocialTest.NAME));
            assertEquals("\u4fa0\u5ba2", text(p, 32001, 0));       // the role, 侠客
            key(KeyEvent.KEYCODE_BACK);
            until("panel 32 closed", 3000, () -> ScreenStack.findByKind(32) == null);
            Protocol.sendNpcAction(300100, (byte) 8, (byte) 4);  // talking to 村长 again
            ItemList choices = (ItemList) until("his form", 15000, () -> ScreenStack.findByKind(6) != null && ScreenStack.findByKind(6).isVisible() ? ScreenStack.findByKind(6) : null).findElement(6004);
            assertTrue(choices.selectLabel(choices.labels.indexOf("\u544a\u793a\u724c")));   // 告示牌
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            GameScene board = until("panel 103", 5000, () -> ScreenStack.findByKind(103));
            until("the notices", 5000, () -> text(board, 103008, 0).equals("\u6c5f\u6e56\u8bd5\u70bc"));   // 江湖试炼
        }
    }

    @Test
    public void trainingPagesItsTextAndIsSpedUp() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            GameScene p = errand("\u95ed\u5173\u4fee\u70bc", 9);   // 闭关修炼
            until("its text in two pages", 5000, () -> p.getSlot(1).intValue() == 2);
            assertTrue(p.getSlot(1003).toString().contains("\u7ecf\u9a8c100"));   // 经验100, at the role's level 5
            assertEquals(GameStrings.menuLabels[193], p.findElement(9009).getText());   // 加速修炼
            key(35);  // the next page, paged here
            assertEquals(1, p.getSlot(1002).intValue());
            key(KeyEvent.KEYCODE_DPAD_CENTER);  // 加速修炼: 1132 s 30, answered by the text again
            until("the speed doubled", 5000, () -> p.getSlot(1003).toString().contains("\u7ecf\u9a8c200"));
        }
    }

    @Test
    public void itemsPickedForHandingInLeaveTheBag() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            GameScene p = errand("\u4e0a\u4ea4\u7269\u54c1", 122);   // 上交物品
            key(KeyEvent.KEYCODE_DPAD_CENTER);  // the picker on the empty grid
            until("the picker", 3000, () -> ScreenStack.findByKind(93));
            key(KeyEvent.KEYCODE_DPAD_CENTER);  // its first item, 金创药
            until("it picked", 3000, () -> ScreenStack.findByKind(93) == null && text(p, 122005, 1).equals("\u91d1\u521b\u836f"));
            key(KeyEvent.KEYCODE_DPAD_CENTER);  // hand it in
            confirm(null);
            until("it gone from the bag and the grid", 5000, () -> work.game.GameState.findEntryByKey(1, work.game.GameState.bagItems) == null && text(p, 122005, 1).equals(""));
        }
    }

    @Test
    public void handingInStartsWithNothingPicked() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            GameScene p = errand("\u4e0a\u4ea4\u7269\u54c1", 122);   // 上交物品
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            until("the picker", 3000, () -> ScreenStack.findByKind(93));
            key(KeyEvent.KEYCODE_DPAD_CENTER);  // 金创药 picked, then 122 is left
            until("it picked", 3000, () -> text(p, 122005, 1).equals("\u91d1\u521b\u836f"));
            key(KeyEvent.KEYCODE_BACK);
            until("122 closed", 3000, () -> ScreenStack.findByKind(122) == null);
            GameScene again = talk("\u4e0a\u4ea4\u7269\u54c1", 122);
            assertEquals("", text(again, 122005, 1));
            key(KeyEvent.KEYCODE_DPAD_CENTER);  // nothing to hand in: the picker, not the question
            until("the picker", 3000, () -> ScreenStack.findByKind(93));
            assertEquals(null, ScreenStack.findByKind(1));
        }
    }

    @Test
    public void theOpinionBooksAnswerShows() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            GameScene p = errand("\u610f\u89c1\u7c3f", 106);   // 意见簿
            p.setFieldText(106001, "\u591a\u5f00\u5730\u56fe");   // 多开地图
            until("no tip", 5000, () -> ScreenStack.findByKind(50) == null);
            key(KeyEvent.KEYCODE_MENU);
            logged(standIn, "-> [1178, 0, \u5df2\u6536\u5230\uff1a\u591a\u5f00\u5730\u56fe]");   // 已收到：多开地图
            tip("the answer");
        }
    }
}
