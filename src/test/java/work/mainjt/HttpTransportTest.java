package work.mainjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.io.BufferedReader;

import org.junit.Test;

import app.util.HttpTransport;
import work.widget.GameScene;
import work.widget.ItemList;
import work.widget.ScreenStack;

/** Issue 7, HTTP: with Wap低速 chosen in the login panel's network dialog, the login goes over HttpTransport. */
public class HttpTransportTest extends GameRun {

    @Test
    public void theLoginGoesOverHttpAndItsReplyReachesOnLoginReply() throws Exception {
        // the POST goes to connect_b.o's 127.0.0.1:13012; the proxy setting takes it to this stand-in
        try (ProtocolTest.StandIn standIn = new ProtocolTest.StandIn()) {
            BufferedReader log = standIn.log;
            GameScene login = loginPanel();
            key(KeyEvent.KEYCODE_DPAD_RIGHT);                // 2007 -> 2021, the network mode
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            GameScene dialog = until("the mode dialog", 3000, () -> ScreenStack.findByKind(1));
            ItemList modes = (ItemList) dialog.findElement(1006);
            until("Wap\u4f4e\u901f", 3000, () -> {
                if (modes.getSelectedIndex() != 2)
                    key(KeyEvent.KEYCODE_DPAD_DOWN);
                return modes.getSelectedIndex() == 2;
            });
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(0, GameSession.connectionType);
            until("the mode's tip to close", 8000, () -> ScreenStack.findByKind(50) == null);
            key(KeyEvent.KEYCODE_DPAD_LEFT);                 // 2021 -> 2007
            key(KeyEvent.KEYCODE_DPAD_UP);                   // 2007 -> 2004: the login form
            assertEquals(2004, login.right);
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            Play.answerForm(Play.Compositor.HOLDER, new String[] {"test", "123456"}, true);
            until("focus on 2007", 5000, () -> {             // 2004 -> 2007, once the form has returned
                key(KeyEvent.KEYCODE_DPAD_DOWN);
                return login.right == 2007;
            });
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(GameSession.getInstance().secondaryConn instanceof HttpTransport);
            // onLoginReply asks for the server list, and its reply opens panel 4
            until("the server list", 5000, () -> ScreenStack.findByKind(4));
            assertEquals("<- [1001, test, 123456, 0]", log.readLine());
            log.readLine();
            assertEquals("<- [1002, 0]", log.readLine());
        }
    }
}
