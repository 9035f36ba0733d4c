package work.mainjt;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowView;

import work.highwnd.InputForm;
import work.mainjt.JtAct.MyMidlet;
import work.mainjt.JtAct.R;

/**
 * The start: plays the Android host's part for MyMidlet under Robolectric, and nothing more.
 * Android's compositor is supplied by {@link Compositor}, a SurfaceView shadow whose holder hands
 * out a Canvas over a bitmap of the screen size and keeps each posted frame. A script of user
 * steps comes from -Dplay, separated by ';':
 * wait MS | tap X Y | drag X1 Y1 X2 Y2 | key CODE | text ACCOUNT[|PASSWORD] | cancel | shot NAME.
 * "text" and "cancel" answer the next InputForm the game starts (typed into its EditTexts, then
 * button2 or button3). Frames are saved as target/play/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Play.Compositor.class)
public class Play {

    /** SurfaceView as Android's compositor gives it: a holder with a canvas of the view's size. */
    @Implements(SurfaceView.class)
    public static class Compositor extends ShadowView {
        static final Holder HOLDER = new Holder();

        @Implementation
        protected SurfaceHolder getHolder() {
            return HOLDER;
        }
    }

    /** The frame buffer: lockCanvas draws into a bitmap, unlockCanvasAndPost keeps it. */
    public static class Holder implements SurfaceHolder {
        final List<Callback> callbacks = new ArrayList<>();
        Bitmap back;
        Bitmap frame;
        int frames;

        void create(int w, int h) {
            synchronized (this) {
                back = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            for (Callback c : new ArrayList<>(callbacks)) {
                c.surfaceCreated(this);
                c.surfaceChanged(this, 0, w, h);
            }
        }

        synchronized Bitmap lastFrame() {
            return frame == null ? null : frame.copy(Bitmap.Config.ARGB_8888, false);
        }

        @Override public void addCallback(Callback callback) { callbacks.add(callback); }
        @Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        @Override public Canvas lockCanvas() { return back == null ? null : new Canvas(back); }
        @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        @Override public synchronized void unlockCanvasAndPost(Canvas canvas) {
            frame = back.copy(Bitmap.Config.ARGB_8888, false);
            frames++;
        }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, back.getWidth(), back.getHeight()); }
        @Override public android.view.Surface getSurface() { return null; }
    }

    private ActivityController<MyMidlet> controller;
    private final File out = new File("target/play");

    /** Starts MyMidlet as Android does and shows its surface; returns the frame buffer. */
    static Holder start(ActivityController<MyMidlet> controller) {
        controller.setup();
        Holder holder = Compositor.HOLDER;
        holder.create(GameView.screenWidth, GameView.screenHeight);
        return holder;
    }

    @Test
    public void play() throws Exception {
        out.mkdirs();
        controller = Robolectric.buildActivity(MyMidlet.class);
        Holder holder = start(controller);
        String script = System.getProperty("play", "wait 3000; shot start");
        String[] pendingText = null;
        for (String step : script.split(";")) {
            String[] a = step.trim().split("\\s+", 2);
            String arg = a.length > 1 ? a[1] : "";
            switch (a[0]) {
                case "wait":
                    idle(Long.parseLong(arg.trim()));
                    break;
                case "tap": {
                    int[] p = ints(arg);
                    touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
                    idle(100);
                    touch(MotionEvent.ACTION_UP, p[0], p[1]);
                    break;
                }
                case "drag": {
                    int[] p = ints(arg);
                    touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
                    for (int i = 1; i <= 5; i++) {
                        idle(40);
                        touch(MotionEvent.ACTION_MOVE, p[0] + (p[2] - p[0]) * i / 5, p[1] + (p[3] - p[1]) * i / 5);
                    }
                    touch(MotionEvent.ACTION_UP, p[2], p[3]);
                    break;
                }
                case "key": {
                    int code = Integer.parseInt(arg.trim());
                    // The key goes up on the view it went down on: leaving the game drops MyMidlet.view.
                    GameView view = MyMidlet.view;
                    view.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
                    idle(150);
                    view.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
                    break;
                }
                case "text":
                    answerForm(holder, arg.split("\\|", -1), true);
                    break;
                case "cancel":
                    answerForm(holder, null, false);
                    break;
                case "shot":
                    shot(holder, arg.trim());
                    break;
                default:
                    if (!a[0].isEmpty()) throw new IllegalArgumentException("unknown step: " + step);
            }
        }
        System.out.println("play: " + holder.frames + " frames posted; finishing=" + controller.get().isFinishing());
    }

    /** Waits for the game's own thread while the main looper runs what is posted to it. */
    static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        MyMidlet.view.onTouchEvent(e);
        e.recycle();
    }

    /**
     * Android launches the InputForm the game started, the user types and presses a button (confirm
     * null: the back key instead), the form finishes and MyMidlet's surface is shown again.
     */
    static void answerForm(Holder holder, String[] texts, Boolean confirm) throws InterruptedException {
        Intent intent = null;
        for (int i = 0; i < 600 && intent == null; i++) {
            intent = Shadows.shadowOf(MyMidlet.activity).getNextStartedActivity();
            if (intent == null) idle(50);
        }
        if (intent == null) throw new IllegalStateException("no InputForm was started");
        ActivityController<InputForm> form = Robolectric.buildActivity(InputForm.class, intent).setup();
        if (texts != null) {
            ((EditText) form.get().findViewById(R.id.EditText01)).setText(texts[0]);
            EditText second = form.get().findViewById(R.id.EditText02);
            if (second != null && texts.length > 1) second.setText(texts[1]);
        }
        if (confirm == null)
            form.get().onBackPressed();
        else
            form.get().findViewById(confirm ? R.id.button2 : R.id.button3).performClick();
        form.pause().stop().destroy();
        int frames = holder.frames;
        holder.create(GameView.screenWidth, GameView.screenHeight);
        // the surface starts a new game loop (GameView.surfaceCreated), which clears the keys as it begins: wait for its frames
        for (long end = System.currentTimeMillis() + 60000; holder.frames < frames + 2 && System.currentTimeMillis() < end; )
            idle(20);
    }

    private void shot(Holder holder, String name) throws Exception {
        Bitmap frame = holder.lastFrame();
        if (frame == null) throw new IllegalStateException("no frame posted yet");
        try (FileOutputStream f = new FileOutputStream(new File(out, name + ".png"))) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("play: saved target/play/" + name + ".png");
    }

    private static int[] ints(String s) {
        String[] p = s.trim().split("\\s+");
        int[] r = new int[p.length];
        for (int i = 0; i < p.length; i++) r[i] = Integer.parseInt(p[i]);
        return r;
    }
}
