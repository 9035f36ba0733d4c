package work.mainjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;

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
            key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        return until("panel " + panel, 5000, () -> ScreenStack.findByKind(panel));
    }

    /** Types n into the open dialog's field and confirms it. */
    static void confirmAmount(String n) throws Exception {
        GameScene dialog = until("the amount dialog", 3000, () -> ScreenStack.findByKind(1));
        ((TextInput) dialog.findElement(1003)).setText(n);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    @Test
    public void theDrugstoreSellsForSilverAndTheBagGetsTheItems() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            PagedListTest.connect();
            GameScene shop = choose(300200, 12, 10, 0, 40);      // 药店老板 → 购买药品
            GridWidget grid = (GridWidget) shop.findElement(40014);
            until("the goods", 5000, () -> grid.getItem(0) != null && grid.getItem(0).getText().equals("\u91d1\u521b\u836f"));
            assertEquals("20", grid.getItem(3).getText());
            key(KeyEvent.KEYCODE_DPAD_CENTER);                    // 购买 in the popup
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            confirmAmount("2");
            until("two in the bag", 5000, () -> GameState.findEntryByKey(1, GameState.buffList) != null
                    && GameState.findEntryByKey(1, GameState.buffList).scaleX == 7);
            until("the stock after the sale", 5000, () -> grid.getItem(3).getText().equals("18"));
        }
    }
}
