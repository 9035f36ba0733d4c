package work.mainjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import app.util.ByteValue;
import app.util.IntValue;
import app.util.StringValue;
import work.widget.GridWidget;
import work.widget.ScreenStack;

/** Issue 6: the mall page that answers 1508, and the tip that holds hints back. */
public class MarketTest extends GameRun {

    @Test
    public void mallReplyFillsTheTabOnShow() throws Exception {
        // what the main menu's "buy" does before it asks for page 1 (1508 b1)
        AppState.getInstance().shopPages = new Vector[] {new Vector(), new Vector(), new Vector(), new Vector()};
        ActionHandler.getInstance().showPanel(null, 2, 1);
        GridWidget grid = (GridWidget) until("the mall", 3000, () -> ScreenStack.findByKind(145)).findElement(145005);
        // the reply: byte 1 (the request's action), byte tab, then (id, type, name, price) per row
        GameSession.getInstance().readFrom(ProtocolTest.batch(ProtocolTest.record(1508, new ByteValue((byte) 1), new ByteValue((byte) 0),
                new IntValue(71), new IntValue(102206), new StringValue("\u91d1\u521b\u836f"), new IntValue(30))));
        until("the first row", 3000, () -> grid.getItem(1) != null && !grid.getItem(1).getText().equals(""));
        assertEquals("\u91d1\u521b\u836f", grid.getItem(1).getText());
        assertEquals("30", grid.getItem(3).getText());
        assertEquals(71, grid.getItem(0).right);
    }

    @Test
    public void aTipHoldsHintsBackUntilItClosesByItself() throws Exception {
        ScreenStack.showTip("\u4ea4\u6613\u680f\u5df2\u6ee1\uff01");
        assertFalse(GameMenu.getInstance().canPoll);
        until("the tip to close", 6000, () -> ScreenStack.findByKind(50) == null);
        assertTrue(GameMenu.getInstance().canPoll);
    }
}
