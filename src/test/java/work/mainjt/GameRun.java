package work.mainjt;

import static org.junit.Assert.fail;

import android.view.KeyEvent;

import java.util.concurrent.Callable;

import app.util.IntValue;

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

    /**
     * Presses and releases an Android key, as Play's "key" step does. The press is made again while
     * the view drops keys (GameView.setNetworkFlags: connecting or syncing), and a mapped key is
     * waited on until a frame has taken it (at most 2 s: a loop that restarts keeps a key it never
     * sees), so that the next press cannot overwrite it on a slow machine.
     */
    static void key(int code) throws Exception {
        GameView view = MyMidlet.view;
        until("the key " + code + " taken", 30000, () -> {
            view.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
            return GameView.actionState % 10 != 0;
        });
        boolean mapped = GameView.lastKey != 0;
        Play.idle(150);
        view.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        for (long end = System.currentTimeMillis() + 2000; mapped && GameView.actionState % 10 != 0 && System.currentTimeMillis() < end; )
            Play.idle(20);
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

    /** Enters the stand-in's world with its role, as the role list's confirm does (1007), once its welcome is shown. */
    static GameScene enterWorld(ProtocolTest.StandIn standIn) throws Exception {
        PagedListTest.connect();
        ConstantPool.send(1007, new IntValue(10001));
        logged(standIn, "-> [3001, 0, \u6b22\u8fce\u6765\u5230\u65b0\u624b\u6751\uff0c\u4fa0\u5ba2]");
        until("the map loaded", 30000, () -> ScreenStack.findByKind(50) != null && ScreenStack.findByKind(61) == null);
        return ScreenStack.findByKind(3);
    }

    /** Waits for the stand-in to log line (a record it got, "<- [...]", or sent, "-> [...]"). */
    static void logged(ProtocolTest.StandIn standIn, String line) throws Exception {
        until(line, 15000, () -> {
            while (standIn.log.ready())
                if (standIn.log.readLine().equals(line))
                    return true;
            return false;
        });
    }
}
