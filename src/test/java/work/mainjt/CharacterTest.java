package work.mainjt;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.junit.Test;

import app.util.IntValue;
import work.common.GameStrings;
import work.game.GameState;
import work.widget.GameScene;
import work.widget.GridWidget;
import work.widget.ItemList;
import work.widget.ScreenStack;

/** Issue 15: the main menu's character panels against the stand-in. */
public class CharacterTest extends GameRun {

    /** Enters the game with the stand-in's role over the HTTP transport; the HUD shows. */
    private static void enter() throws Exception {
        PagedListTest.connect();
        ConstantPool.send(1007, new IntValue(10001));
        until("the HUD", 8000, () -> ScreenStack.findByKind(3) != null && GameState.localPlayer != null && ScreenStack.findByKind(61) == null);
        until("the welcome tip to close", 8000, () -> ScreenStack.findByKind(50) == null);
    }

    /** Opens the main menu and picks each label in turn. */
    private static void menu(String... labels) throws Exception {
        key(KeyEvent.KEYCODE_MENU);
        for (int i = 0; i < labels.length; i++) {
            int depth = i;
            ItemList list = (ItemList) until(labels[i], 3000, () -> ScreenStack.findByKind(28 + depth)).findElement(28001);
            for (int k = 0; !list.getText().equals(labels[i]); k++)
                list.selectLabel(k);
            key(KeyEvent.KEYCODE_DPAD_CENTER);
        }
    }

    private static String text(GameScene p, int grid, int cell) {
        return ((GridWidget) p.findElement(grid)).getItem(cell) == null ? "" : ((GridWidget) p.findElement(grid)).getItem(cell).getText();
    }

    @Test
    public void attributesShowTheRolesValuesAndTakeItsPoints() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            enter();
            menu(GameStrings.actionLabels[63], GameStrings.actionLabels[107]);   // 角色信息→角色属性
            GameScene p = until("panel 7", 3000, () -> ScreenStack.findByKind(7));
            until("the attributes", 5000, () -> text(p, 7008, 4).equals("\u529b\u91cf"));
            key(KeyEvent.KEYCODE_DPAD_DOWN);
            key(KeyEvent.KEYCODE_DPAD_DOWN);                 // 力量, the first attribute
            assertEquals("5", ((work.widget.MenuItem) p.findElement(7006)).getText());
            key(KeyEvent.KEYCODE_DPAD_CENTER);               // the amount
            GameScene amount = until("the amount dialog", 3000, () -> ScreenStack.findByKind(1));
            amount.setFieldText(1003, "2");
            key(KeyEvent.KEYCODE_MENU);                      // 确定
            until("力量 12", 5000, () -> text(p, 7008, 5).equals("12"));
            assertEquals("3", text(p, 7008, 3));
        }
    }
}
