package work.mainjt;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import java.util.Arrays;

import org.junit.Test;

import work.common.ImageCache;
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

    /**
     * Images asked for together, as a frame's sprites ask ImageCache for theirs, all load in the
     * loader's next cycle (TaskLoop), not only the first of them.
     */
    @Test
    public void imagesAskedForTogetherAllLoad() throws Exception {
        int[] digits = {8000, 8001, 8002, 8003};
        for (int id : digits) {
            ImageCache.removeFromCache(id);
            ImageCache.getCachedImage(id);
        }
        until("the four digits", 3000, () -> Arrays.stream(digits).allMatch(id -> ImageCache.cache.get(id) != null));
    }

    /** The surface shown again (back from the background) starts a new game loop, and the old loop ends. */
    @Test
    public void aSurfaceShownAgainLeavesOneGameLoop() throws Exception {
        Play.Holder holder = Play.Compositor.HOLDER;
        Thread old = GameView.gameThread;
        holder.create(GameView.screenWidth, GameView.screenHeight);
        until("the old loop to end", 3000, () -> !old.isAlive());
        int frames = holder.frames;
        until("frames of the new loop", 5000, () -> holder.frames > frames + 1);
    }

    /**
     * While the surface gives no canvas (lockCanvas null, as before it is created or after it is
     * destroyed), the loop's frames still run their timers: the pending records are sent each second.
     */
    @Test
    public void framesWithoutACanvasStillRunTheirTimers() throws Exception {
        Play.Holder holder = Play.Compositor.HOLDER;
        Bitmap back = holder.back;
        holder.back = null;
        try {
            long flushed = GameSession.sequenceId;
            until("the next flush", 3000, () -> GameSession.sequenceId != flushed);
        } finally {
            holder.back = back;
        }
    }
}
