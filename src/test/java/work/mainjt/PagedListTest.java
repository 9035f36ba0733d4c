/*
 * Exercises two server-filled panels over the HTTP mode connection made by connect. The first
 * opens the notice list, waits for each page to arrive after the page keys 35 and 42, and reads
 * the panel's slots. The second asks for the guide with request 1531, steps twice into its entries
 * and backs out three times, checking which elements are visible at each level. StandIn is opened
 * in a try-with-resources before each connection, so the connection made by connect reaches it.
 */
package work.mainjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;

import app.util.ByteValue;
import work.widget.GameScene;
import work.widget.GridWidget;
import work.widget.ScreenStack;

/** Issue 11: pages of a list and the guide, as the stand-in answers them over the HTTP transport. */
public class PagedListTest extends GameRun {

    /** The game connection in the HTTP mode (Wap低速), which the stand-in's proxy setting reaches. */
    static void connect() {
        // connectionType 0 is the mode under which HttpTransportTest finds secondaryConn to be an
        // HttpTransport; it is set before connect so connect picks it up.
        GameSession.connectionType = 0;
        GameSession.getInstance().connect();
        GameSession.getInstance().reconnect();
    }

    @Test
    public void aPagedListFillsFromItsReplyAndPagesForwardAndBack() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            connect();
            AppState.openRecords(null, 1, 0);                    // 系统功能→系统公告: twelve notices
            GameScene p = until("panel 15", 3000, () -> ScreenStack.findByKind(15));
            GridWidget grid = (GridWidget) p.findElement(15005);
            until("the first page", 5000, () -> grid.getItem(0) != null && grid.getItem(0).getText().startsWith("\u516c\u544a1\uff1a"));
            // Twelve notices, with the second page opening at notice 11, means ten per page, and
            // slot 1 reads 2 here.
            assertEquals(2, p.getSlot(1).intValue());
            key(35);                                             // the page-forward key
            until("the second page", 5000, () -> grid.getItem(0).getText().startsWith("\u516c\u544a11"));
            // The second page holds notices 11 and 12 only, so rows 0 and 1 are filled and the
            // first cell of row 2 is empty.
            assertEquals("", grid.getItem(2 * grid.getColumnCount()).getText());
            // Called directly rather than by key, so the false return for a forward move from the
            // last page is seen at once.
            assertFalse("no third page", p.changePage(1));
            key(42);                                             // back a page
            until("the first page again", 5000, () -> grid.getItem(0).getText().startsWith("\u516c\u544a1\uff1a"));
            assertEquals(0, p.getSlot(1002).intValue());
        }
    }

    @Test
    public void theGuideOpensWithTheServersEntriesAndStepsBack() throws Exception {
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            connect();
            // The request itself, with byte 7, is what opens panel 118 once the reply arrives.
            Packet.send(1531, new ByteValue((byte) 7));   // 系统菜单→江湖指南
            GameScene p = until("panel 118", 5000, () -> ScreenStack.findByKind(118));
            GridWidget list = (GridWidget) p.findElement(118002);
            // The entries arrive over HTTP after the panel opens, so this wait is longer than the
            // one for the panel.
            until("the guide's entries", 15000, () -> list.getItem(0) != null);
            assertEquals("\u65b0\u624b\u6751", list.getItem(0).getText());
            key(KeyEvent.KEYCODE_DPAD_CENTER);                   // 新手村: its places
            // The places view is told apart from the list by 118001 being hidden and 118004 shown.
            until("the village's places", 5000, () -> !p.findElement(118001).isVisible() && p.findElement(118004).isVisible());
            assertEquals("\u6751\u957f", list.getItem(0).getText());
            key(KeyEvent.KEYCODE_DPAD_CENTER);                   // 村长: where he stands
            until("the entry", 5000, () -> p.findElement(118003).isVisible() && !p.findElement(118002).isVisible());
            assertEquals(1, GameMenu.getInstance().pendingTargets.size());
            key(KeyEvent.KEYCODE_BACK);                          // back to the places, then to the list
            // The first back is checked at once, with no wait, while the second waits for 118001
            // to show again and the third closes panel 118.
            assertTrue(list.isVisible() && !p.findElement(118003).isVisible());
            key(KeyEvent.KEYCODE_BACK);
            until("the list", 5000, () -> p.findElement(118001).isVisible() && list.isVisible());
            key(KeyEvent.KEYCODE_BACK);
            assertEquals(null, ScreenStack.findByKind(118));
        }
    }
}
