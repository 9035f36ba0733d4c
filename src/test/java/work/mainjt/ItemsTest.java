package work.mainjt;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.junit.Test;

import app.util.IntValue;
import app.util.ShortValue;
import app.util.StringValue;
import work.game.GameState;
import work.game.ItemRecord;
import work.game.MapUnit;
import work.widget.GridWidget;
import work.widget.ScreenStack;

/** Issue 5: the settings panel and the bag, as the program opens and fills them. */
public class ItemsTest extends GameRun {

    @Test
    public void settingsPanelSavesWhatTheNextStartReads() throws Exception {
        ActionHandler.openOptions(null);
        until("panel 23", 3000, () -> ScreenStack.findByKind(23));
        int palette = MapUnit.paletteIndex;
        // confirm on the first row (palette) changes it; back closes the panel and saves
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals((palette + 1) % 3, MapUnit.paletteIndex);
        key(KeyEvent.KEYCODE_BACK);
        until("panel 23 to close", 3000, () -> ScreenStack.findByKind(23) == null);
        endGame();
        MapUnit.paletteIndex = palette;
        startGame();
        assertEquals((palette + 1) % 3, MapUnit.paletteIndex);
    }

    @Test
    public void bagListsTheItemsTheServerSent() throws Exception {
        // a reply with the bag: (typeId, serial, name, count, flags, text) for each item
        GameSession.getInstance().readFrom(ProtocolTest.batch(ProtocolTest.record(3012,
                new IntValue(11), new IntValue(102366), new StringValue("\u836f"), new ShortValue((short) 5), new ShortValue((short) 0x80), new StringValue(""),
                new IntValue(12), new IntValue(102367), new StringValue("x"), new ShortValue((short) 1), new ShortValue((short) 0), new StringValue(""))));
        until("the bag entries", 3000, () -> GameState.bagItems.size() == 2);
        // the main menu's bag
        ActionHandler.getInstance().showPanel(null, 0, 0);
        GridWidget grid = (GridWidget) until("panel 145", 3000, () -> ScreenStack.findByKind(145)).findElement(145005);
        int cols = grid.getColumnCount();
        assertEquals("\u836f", grid.getItem(1).getText());
        assertEquals("5", grid.getItem(2).getText());
        assertEquals("x", grid.getItem(cols + 1).getText());
        assertEquals("1", grid.getItem(cols + 2).getText());
    }

    /** A kind's name reads back as that kind: 临时, the name of 2097152, is 2097152 again. */
    @Test
    public void aKindsNameReadsBackAsItsKind() {
        assertEquals(2097152, ItemRecord.parseFlag(ItemRecord.flagName(2097152)));
    }
}
