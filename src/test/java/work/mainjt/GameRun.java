package work.mainjt;

import static org.junit.Assert.fail;

import android.view.KeyEvent;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import work.mainjt.JtAct.MyMidlet;
import work.widget.GameScene;
import work.widget.ScreenStack;

/**
 * Starts MyMidlet through Play's host before each test and ends its game loop after it, the way
 * leaving the program does (GameSession.disconnect), so that the next start begins afresh.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Play.Compositor.class)
public abstract class GameRun {
    ActivityController<MyMidlet> controller;
    private GameView view;

    /** Starts the program and waits for its loop to draw the panel 2 it opened (not an old one). */
    @Before
    public void startGame() throws Exception {
        GameScene old = ScreenStack.findByKind(2);
        controller = Robolectric.buildActivity(MyMidlet.class);
        Play.Holder holder = Play.start(controller);
        view = MyMidlet.view;
        until("a new panel 2", 5000, () -> ScreenStack.findByKind(2) != old && ScreenStack.findByKind(2) != null);
        int frames = holder.frames;
        until("frames", 5000, () -> holder.frames > frames + 1);
    }

    @After
    public void endGame() throws InterruptedException {
        Thread loop = GameView.gameThread;
        GameSession.getInstance().disconnect();
        if (loop != null)
            loop.join(5000);
        Play.Compositor.HOLDER.removeCallback(view);
    }

    /** Presses and releases an Android key, as Play's "key" step does. */
    static void key(int code) throws InterruptedException {
        GameView view = MyMidlet.view;
        view.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        Play.idle(150);
        view.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        Play.idle(300);
    }

    /** Waits up to ms for a non-null, non-false answer and returns it. */
    static <T> T until(String what, long ms, Callable<T> answer) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            T t = answer.call();
            if (t != null && !Boolean.FALSE.equals(t))
                return t;
            Play.idle(50);
        } while (System.currentTimeMillis() < end);
        fail("timed out waiting for " + what);
        return null;
    }

    /** Waits for the splash to end and leaves the title with a key: the login widgets show. */
    static GameScene loginPanel() throws Exception {
        GameScene login = ScreenStack.findByKind(2);
        until("the end of the splash", 15000, () -> !GameSession.splashActive);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        until("focus on 2007", 3000, () -> login.right == 2007);
        return login;
    }
}
