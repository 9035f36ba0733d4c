package work.mainjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.KeyEvent;

import org.junit.Test;

import app.util.GameUtil;
import work.highwnd.InputForm;
import work.mainjt.JtAct.R;
import work.widget.GameScene;
import work.widget.ScreenStack;

/** Issue 4, login on panel 2: what is refused before sending, and the saved account. */
public class LoginTest extends GameRun {

    @Test
    public void emptyAccountIsRefusedAndNothingIsSent() throws Exception {
        GameScene login = loginPanel();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        until("the refusal notice", 3000, () -> ScreenStack.findByKind(50));
        assertEquals(2003, login.right);
        assertNull(GameSession.getInstance().primaryConn);
        assertNull(GameSession.getInstance().secondaryConn);
    }

    /** The login form left with back leaves no login layout behind: the next form, 账号注册's account, has one field. */
    @Test
    public void theFormAfterALoginFormLeftWithBackHasOneField() throws Exception {
        GameScene login = loginPanel();
        AccountTest.move(login, KeyEvent.KEYCODE_DPAD_UP, 2004);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        Play.answerForm(Play.Compositor.HOLDER, null, null);
        assertNotNull(InputForm.instance.findViewById(R.id.EditText02));   // the login layout
        AccountTest.move(login, KeyEvent.KEYCODE_DPAD_DOWN, 2015, 2008);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        until("panel 114", 3000, () -> ScreenStack.findByKind(114));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        Play.answerForm(Play.Compositor.HOLDER, new String[] {"newbie"}, true);
        assertNull(InputForm.instance.findViewById(R.id.EditText02));
    }

    @Test
    public void savedAccountFillsTheFieldsWhenPanel2OpensAgain() throws Exception {
        // what confirmLoginPanel saves for an accepted account (record store PET_OL_Login_A)
        GameUtil.reportEvent("hero7", "pass77", "2024-05-01", "");
        endGame();
        // a new process knows only the record
        AppState.getInstance().savedAccount = null;
        AppState.getInstance().savedPassword = null;
        startGame();
        GameScene login = ScreenStack.findByKind(2);
        assertEquals("hero7", login.findElement(2003).getText());
        assertEquals("pass77", login.findElement(2004).getText());
        assertEquals("\u4e0a\u6b21\u767b\u5f55\uff1a2024-05-01", login.findElement(2006).getText());
    }
}
