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
            loop.join(30000);
        Play.Compositor.HOLDER.removeCallback(view);
    }

    /**
     * Presses and releases an Android key, as Play's "key" step does, once the panel on top takes
     * keys (inputOnTop). The press is made again while the view drops keys (GameView.setNetworkFlags:
     * connecting or syncing), and a mapped key is released as soon as a frame has taken it (the key
     * phase 1 has become 4, or the program has cleared the key): held longer, the frames would take
     * it again as a repeat, on whatever panel the first press opened.
     */
    static void key(int code) throws Exception {
        GameView view = MyMidlet.view;
        inputOnTop();
        until("the key " + code + " taken", 30000, () -> {
            view.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
            return GameView.actionState % 10 != 0;
        });
        until("a frame to take the key " + code, 10000, () -> GameView.actionState % 10 != 1 || GameView.lastKey == 0 && GameView.dirKey == 0);
        view.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        Play.idle(300);
    }

    /** Waits until the panel on top takes input (ScreenStack.updateElements gives it the keys and taps): no tip (50) or loading panel (61). */
    static void inputOnTop() throws Exception {
        until("a panel on top that takes input", 30000, () -> {
            int top = WorldTest.top();
            return top != 0 && top != 50 && top != 61;
        });
    }

    /**
     * Waits for a non-null, non-false answer and returns it. ms is what the wait takes at most on a
     * quiet machine; it is given five times that, as the CI machine may be busy and that much
     * slower (the wait ends as soon as the answer holds, so the margin costs a passing test nothing).
     */
    static <T> T until(String what, long ms, Callable<T> answer) throws Exception {
        long end = System.currentTimeMillis() + 5 * ms;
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
        Packet.send(1007, new IntValue(10001));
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
