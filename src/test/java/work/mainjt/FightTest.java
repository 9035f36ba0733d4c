package work.mainjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import app.util.ByteValue;
import app.util.IntValue;
import app.util.ShortValue;
import app.util.StringValue;
import graphics.compat.canvas.Image;
import work.common.GameStrings;
import work.common.PageLayout;
import work.game.GameState;
import work.game.Item;
import work.game.ItemRecord;
import work.game.Monster;
import work.game.TileMap;
import work.game.MapUnit;
import work.mainjt.JtAct.MyMidlet;
import work.widget.MenuItem;
import work.widget.ScreenStack;

/** Issue 14: the stand-in's 野狼 (601, hostile group) next to the role's start, fought with the fire key. */
public class FightTest extends GameRun {

    /** Enters the world with the stand-in's role (1007) and waits for the wolf to be the selected target. */
    private static Monster enterNextToTheWolf() throws Exception {
        GameSession session = GameSession.getInstance();
        GameSession.connectionType = 0;
        session.reconnect();
        new Protocol(session);
        Packet.send(1007, new IntValue(10001));
        Monster wolf = until("the wolf", 15000, () -> GameState.findMapObject(601));
        until("the wolf as target", 5000, () -> MapUnit.getSelected() == wolf);
        return wolf;
    }

    private static final Pattern STOCK = Pattern.compile("^-> \\[(?:1126, 1, |3012, .*\u91d1\u521b\u836f, )(\\d+)");

    private static String reply(ProtocolTest.StandIn standIn, String start) throws Exception {
        for (String line = standIn.log.readLine(); line != null; line = standIn.log.readLine())
            if (line.startsWith(start))
                return line;
        return null;
    }

    @Test
    public void theFireKeyAttacksAHostileUnitAndItsHpFallsByWhatTheReplySays() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            Monster wolf = enterNextToTheWolf();
            // the 1144 of the map lists the wolf's group as hostile; the village chief's is not
            until("the wolf hostile on its next tick", 15000, () -> wolf.getKindCode() == 0);
            assertEquals(1, GameState.findMapObject(501).getKindCode());
            until("the hit", 20000, () -> {
                if (wolf.getCurrentHealth() == 200)        // no press once the hit is in: it would strike again
                    key(KeyEvent.KEYCODE_DPAD_CENTER);
                return wolf.getCurrentHealth() < 200;
            });
            // the stand-in's result list: -> [3013, key, 4, wolf, code, -damage, HP left, ...]
            String[] row = reply(standIn, "-> [3013").split(", ");
            assertEquals(200 + Integer.parseInt(row[5]), wolf.getCurrentHealth());
            assertEquals(Integer.parseInt(row[6]), wolf.getCurrentHealth());
            // the damage shows in digits (sheet 10000, images 3000-3009): the red of their boxes
            until("a damage number on the screen", 5000, () -> onScreen(0xD71C18));
        }
    }

    /** Whether the last frame posted has a pixel of the colour (RGB). */
    static boolean onScreen(int rgb) {
        Bitmap frame = Play.Compositor.HOLDER.lastFrame();
        int[] pixels = new int[frame.getWidth() * frame.getHeight()];
        frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        for (int p : pixels)
            if ((p & 0xFFFFFF) == rgb)
                return true;
        return false;
    }

    @Test
    public void aKilledUnitLeavesADropThatIsPickedUpIntoTheBag() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            Monster wolf = enterNextToTheWolf();
            // a killed wolf keeps 0 HP until the frame that removes it, which also drops it as target; the fire key
            // with no target opens the nearby list (panel 39), which takes the tap below: so it is pressed only at
            // a wolf that is the target and still has HP
            until("the wolf's death", 40000, () -> {
                inputOnTop();                                  // (a tip may stand while the wolf dies)
                if (MapUnit.getSelected() == wolf && wolf.getCurrentHealth() > 0)
                    key(KeyEvent.KEYCODE_DPAD_CENTER);
                return GameState.findMapObject(601) == null;
            });
            Item drop = until("its drop", 5000, () -> GameState.tradeList.isEmpty() ? null : (Item) GameState.tradeList.firstElement());
            // a tap on the drop selects it, the fire key picks it up (1127 b0, the drop's id)
            TileMap map = TileMap.getInstance();
            until("the drop as target", 15000, () -> {
                if (ScreenStack.findByKind(50) == null)       // a tip on top takes the tap
                    tap(map.toScreenX(drop.pixelX), map.toScreenY(drop.pixelY) - 10);
                return MapUnit.getSelected() == drop || !GameState.tradeList.contains(drop);
            });
            // the stand-in's count of 金创药 (type 1) as its replies give it, in their order: a bag row (3012) "金创药, n",
            // a use (1126) "1126, 1, n". The default auto-use takes one at each use while HP is below full, the picked one
            // too, and a use in flight when the client's bag is read would put it one off: so the bag is checked against these
            int[] stock = {-1, -1};   // the count now and before its last change
            boolean[] picked = {false};
            until("one more 金创药 in the bag", 20000, () -> {
                if (!picked[0])
                    key(KeyEvent.KEYCODE_DPAD_CENTER);
                while (standIn.log.ready()) {
                    String line = standIn.log.readLine();
                    Matcher count = STOCK.matcher(line);
                    if (count.find()) {
                        stock[1] = stock[0];
                        stock[0] = Integer.parseInt(count.group(1));
                    }
                    if (line.startsWith("-> [1127, " + drop.getId() + ", \u62fe\u53d6\u4e86")) {   // 拾取了: the pick-up's row came just before
                        assertEquals(stock[1] + 1, stock[0]);
                        picked[0] = true;
                    }
                }
                return picked[0] && GameState.findEntryByKey(1, GameState.bagItems).scaleX == stock[0];
            });
            assertEquals(0, GameState.tradeList.size());
        }
    }

    @Test
    public void aKilledPlayerTakesTheFirstReviveChoiceWithTheFireKey() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            enterNextToTheWolf();
            // as the server sends a killing blow (the wolf on the player: 500 damage, 0 HP left) and the choices
            int id = GameState.localPlayer.getId();
            GameSession.getInstance().readFrom(ProtocolTest.batch(
                    ProtocolTest.record(3013, new ShortValue((short) 9), new ShortValue((short) 4), new IntValue(id), new IntValue(221), new IntValue(-500), new IntValue(0)),
                    ProtocolTest.record(1041, new IntValue(1001), new IntValue(601), new IntValue(id), new IntValue(900031)),
                    ProtocolTest.record(1049, new ByteValue((byte) 0), new StringValue("\u4f60\u88ab\u6253\u5012\u4e86"), new StringValue("a"), new StringValue("b"))));
            until("the choices", 5000, () -> GameState.localPlayer.isBlocked(false) && MainScene.getInstance().right == 3012);
            // with their title above them, in the frame 3010
            assertTrue(MainScene.getInstance().findElement(3010).isVisible() && MainScene.getInstance().findElement(3011).isVisible());
            // choice 0 (revive here) goes out as 1049 s1 b0 and the stand-in's answer revives with full HP
            until("the revive", 20000, () -> {
                if (GameState.localPlayer.isBlocked(false))   // no press once revived: it would attack the wolf
                    key(KeyEvent.KEYCODE_DPAD_CENTER);
                return !GameState.localPlayer.isBlocked(false);
            });
            assertEquals(GameState.localPlayer.getMaxHealth(), GameState.localPlayer.getCurrentHealth());
            assertFalse(MainScene.getInstance().findElement(3012).isVisible());
        }
    }

    /**
     * The revive title is parsed as its list (3011) prepends it (ScrollList.insertItem): a link that
     * wraps inside its text is selected by its first piece with its title, repeated images (an
     * upper-case count) take no number, and a link without its closing '+' ends the parse.
     */
    @Test
    public void theReviveTitleNumbersItsLinksAndAWrappedLinkKeepsItsTitle() throws Exception {
        int w = GameStrings.font.stringWidth("\u56fd");
        // 你被打倒了 then 回城复活: on a line of 7 characters 回 ends the first line, on one of 6 the whole link starts the second
        for (int chars = 6; chars <= 7; chars++) {
            PageLayout.reset();
            PageLayout wrapped = PageLayout.parse("\u4f60\u88ab\u6253\u5012\u4e86*(\u56de\u57ce\u590d\u6d3b)1|\u56de\u57ce" + chars + "+", chars * w, true, true);
            assertEquals(2, wrapped.getLineCount());
            assertEquals("\u56de\u57ce" + chars, selectedTitle(wrapped));
        }
        // #(5,3C): three images of one kind, then one link: the numbers go down by one only
        PageLayout.reset();
        PageLayout.parse("#(5,3C)*(\u56de\u57ce)1|\u56de\u57ce+", 320, true, true);
        assertEquals(-1, PageLayout.baseIndex);
        // 原地 without its closing '+'
        PageLayout.reset();
        FutureTask<PageLayout> parse = new FutureTask<>(() -> PageLayout.parse("*(\u539f\u5730)1|\u539f\u5730", 320, true, true));
        Thread parser = new Thread(parse);
        parser.setDaemon(true);
        parser.start();
        until("the parse", 2000, parse::isDone);
        assertEquals("\u539f\u5730", selectedTitle(parse.get()));
    }

    /** Selects the block's first link as its list does (ScrollList.moveSelection) and returns the title its drawing publishes. */
    private static String selectedTitle(PageLayout block) {
        PageLayout.selectItem(block.findIndex(1, 0));
        block.draw(Image.createImage(320, 100).getGraphics(), 0, 0, 320, true, 0, 0);
        return PageLayout.getHitText();
    }

    /** A tap on a revive title sent empty finds nothing in it: the list goes on below its one line. */
    @Test
    public void aTapOnAnEmptyReviveTitleGoesOnBelowIt() {
        assertEquals(PageLayout.lineHeight, PageLayout.parse("", 320, true, true).hitTest(0, 0, 5, 5));
    }

    @Test
    public void aSkillSlotCastsItsSkillOnTheWolfAndASecondPressInItsCooldownSendsNothing() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            Monster wolf = enterNextToTheWolf();
            // the bag's two items fill slots 1 and 2, the skills 普通攻击 and 重击 slots 3 and 4
            MenuItem slot = (MenuItem) ScreenStack.findByKind(3).findElement(3031);
            until("重击 on slot 4", 5000, () -> slot.value == 52);
            until("the wolf hostile", 15000, () -> wolf.getKindCode() == 0);
            int mp = GameState.localPlayer.getCurrentMana();
            until("the cast", 20000, () -> {
                key(KeyEvent.KEYCODE_4);
                return GameState.localPlayer.getCurrentMana() < mp;
            });
            // <- [1041, action, caster, mode, target, mode, skill, level, x, y]: skill 52 on the wolf, 10 MP
            String[] cast = reply(standIn, "<- [1041, 1, ").split(", ");
            assertEquals("601", cast[4]);
            assertEquals("52", cast[6]);
            assertEquals(mp - 10, GameState.localPlayer.getCurrentMana());
            // inside its 5 s cooldown (code 37 of the outcome) the slot sends nothing: the next 1041 is the fire key's
            until("the cooldown", 5000, () -> GameState.findRowByType(52, GameState.skillRows)[13].intValue() == 5000);
            int hp = wolf.getCurrentHealth();
            key(KeyEvent.KEYCODE_4);
            until("the basic attack", 20000, () -> {
                key(KeyEvent.KEYCODE_DPAD_CENTER);
                return wolf.getCurrentHealth() < hp;
            });
            assertEquals("51", reply(standIn, "<- [1041, 1, ").split(", ")[6]);
        }
    }

    @Test
    public void aHitBelowTheAutoUseThresholdUsesAnHpPotion() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            Monster wolf = enterNextToTheWolf();
            until("the wolf hostile", 15000, () -> wolf.getKindCode() == 0);
            ItemRecord potion = GameState.findEntryByKey(1, GameState.bagItems);   // 金创药 x5
            // the default auto-use: any HP potion below 100%; the wolf strikes back at each attack
            until("a hit and the potion it sets off", 20000, () -> {
                key(KeyEvent.KEYCODE_DPAD_CENTER);
                return potion.scaleX < 5;
            });
            // <- [1041, 2, role, mode, target, mode, the potion's serial, ...]: its action row, answered with one fewer
            assertEquals(String.valueOf(potion.serial), reply(standIn, "<- [1041, 2, ").split(", ")[6]);
            assertTrue(reply(standIn, "-> [1126, 1, 4, ") != null);
        }
    }

    private static void tap(int x, int y) throws InterruptedException {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
            MyMidlet.view.onTouchEvent(e);
            e.recycle();
            Play.idle(200);
        }
    }
}
