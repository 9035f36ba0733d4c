package work.mainjt;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.KeyEvent;

import org.junit.Test;

import work.mainjt.JtAct.MyMidlet;
import work.widget.GameScene;
import work.widget.ScreenStack;

/** Issue 8, the start: MyMidlet → GameView → ScreenStack → panel 2, and back leaves. */
public class StartTest extends GameRun {

    @Test
    public void startOpensPanel2AndBackLeavesTheProgram() throws Exception {
        GameScene login = ScreenStack.findByKind(2);
        for (int id : new int[] {2003, 2004, 2005, 2006, 2007, 2015, 2016, 2021})
            assertNotNull("child " + id, login.findElement(id));
        loginPanel();
        // soft key 0 is Android BACK through keys.o: panel 2 calls MyMidlet.openUrlAndExit
        key(KeyEvent.KEYCODE_BACK);
        until("the activity to finish", 5000, () -> controller.get().isFinishing());
        assertNull(MyMidlet.view);
    }
}
