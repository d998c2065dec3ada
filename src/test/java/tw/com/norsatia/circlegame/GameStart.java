package tw.com.norsatia.circlegame;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of starting Circle Game: Robolectric stands in for the device. It builds the
 * activity on a 1080 x 1920 screen, lets the init task and the sounds finish loading, runs the
 * game in 17 ms frames, sends taps as touch events and writes screenshots to target/screens.
 * Taps come from -Dtaps: "x,y" taps there, "+n" runs n frames, entries split by ';'. When -Dtaps
 * names a file, its lines are read as they are written, up to a line "quit".
 * Tests use the same host through an instance of this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameStart.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStart {
    static final String SCREEN = "w1080dp-h1920dp-port-mdpi";
    static final int FRAMES_AFTER_TAP = 30;

    ActivityController<CircleGame> controller;
    CircleGame activity;
    GameView view;
    private Bitmap screen;
    private int shots;

    @Test
    public void play() throws Exception {
        launch();
        shot("loading");
        finishLoading();
        frames(FRAMES_AFTER_TAP);
        shot("loaded");
        String taps = System.getProperty("taps", "");
        if (new File(taps).isFile()) {
            try (BufferedReader in = new BufferedReader(new FileReader(taps))) {
                for (String line = in.readLine(); !"quit".equals(line); line = in.readLine()) {
                    if (line == null) {
                        Thread.sleep(200);
                    } else {
                        entry(line.trim());
                    }
                }
            }
        } else {
            for (String entry : taps.split(";")) {
                entry(entry.trim());
            }
        }
    }

    private void entry(String entry) throws IOException {
        if (entry.startsWith("+")) {
            frames(Integer.parseInt(entry.substring(1)));
            shot("frames");
        } else if (!entry.isEmpty()) {
            String[] xy = entry.split(",");
            tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
            frames(FRAMES_AFTER_TAP);
            shot("tap-" + xy[0] + "-" + xy[1]);
        }
    }

    /** Builds and resumes CircleGame, as Android does when it is launched. */
    void launch() {
        controller = Robolectric.buildActivity(CircleGame.class).setup();
        activity = controller.get();
        view = ReflectionHelpers.getField(activity, "gView");
        screen = Bitmap.createBitmap(view.screenSize.width, view.screenSize.height, Bitmap.Config.ARGB_8888);
    }

    /** Waits for the init task's background work, then reports every sound as loaded. */
    void finishLoading() throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!(Boolean) ReflectionHelpers.getField(view, "isInitialized")) {
            if (System.nanoTime() > deadline) throw new IllegalStateException("init task did not finish");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        SoundPool pool = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "sounds"), "soundPool");
        for (int resId : soundResources(activity)) {
            shadowOf(pool).notifyResourceLoaded(resId, true);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The raw resource of every sound variant that SoundPlay loads. */
    static List<Integer> soundResources(Context context) {
        List<Integer> resources = new ArrayList<>();
        String[] names = context.getResources().getStringArray(R.array.sound_name);
        int[] amounts = context.getResources().getIntArray(R.array.sound_amount);
        for (int type = 0; type < names.length; type++) {
            for (int variant = 0; variant < amounts[type]; variant++) {
                resources.add(context.getResources().getIdentifier(names[type] + variant, "raw",
                        context.getPackageName()));
            }
        }
        return resources;
    }

    /** Runs n frames: the main looper's due work, then the play thread's tick, then a draw. */
    void frames(int n) {
        for (int i = 0; i < n; i++) {
            ShadowLooper.idleMainLooper(Tools.GameSPF, TimeUnit.MILLISECONDS);
            // pauseGame quits the play looper on this thread; idling a quitting looper throws.
            Handler play = ReflectionHelpers.getField(view, "playHandler");
            if (play != null && !(Boolean) ReflectionHelpers.getField(play.getLooper().getQueue(), "mQuitting")) {
                shadowOf(play.getLooper()).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            draw();
        }
    }

    /** A finger down and up at screen pixel (x, y), through the window as Android delivers it. */
    void tap(float x, float y) {
        View decor = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    Bitmap draw() {
        view.draw(new Canvas(screen));
        return screen;
    }

    void shot(String name) throws IOException {
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", ++shots, name));
        try (OutputStream out = new FileOutputStream(file)) {
            draw().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
