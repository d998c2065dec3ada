/*
 * Plays the game end to end through a GameStart host and checks each job a player meets: loading,
 * the guide tap, blasting, lightning, moving and merging, the level and final windows, pausing and
 * saved scores. Before every test, launch() and finishLoading() leave the board in guide mode with
 * the level-one circle. Private view fields are read and set by reflection. place() puts circles
 * with exact positions and speeds straight into the view's SparseArray. frames() then runs a tick
 * and a draw, so each assertion follows a known number of ticks.
 */
package tw.com.norsatia.circlegame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.SparseArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The game's jobs, played through CircleGame in Robolectric with the start example as host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameStart.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameJobsTest {
    /**
     * Values of view.screenState. A fresh launch shows GameView.SCREEN_WAIT before any of these.
     */
    private static final int GAME = 1;
    private static final int LEVEL_SCORE = 2;
    private static final int FINAL = 3;
    /**
     * The level and final windows share one button, at the centre of the 1080-wide screen and 86%
     * down the 1920-high one, which is y 1651.2.
     */
    private static final float BUTTON_X = 540;
    private static final float BUTTON_Y = 1920 * 0.86f;

    /**
     * JUnit makes a new instance for each test, so each test gets its own host and launch.
     */
    private final GameStart game = new GameStart();

    @Before
    public void launch() throws InterruptedException {
        game.launch();
        game.finishLoading();
    }

    /**
     * T is fixed by the caller's target type and the cast is unchecked, so a wrong type fails
     * where the value is used.
     */
    private <T> T get(String field) {
        return ReflectionHelpers.getField(game.view, field);
    }

    private SparseArray<Circle> circles() {
        return get("circleSparseArray");
    }

    /** Puts a circle of the given rank and speed on the board, as popupCircle builds one. */
    private Circle place(int rank, float x, float y, float vx, float vy) {
        // The id comes from the view's own getCircleId, so the circle keys circleSparseArray the
        // way the game's circles do.
        Circle circle = new Circle(game.activity, (Integer) ReflectionHelpers.callInstanceMethod(game.view, "getCircleId"), rank);
        // Gives the circle the view's wall and gap bounds, so it clamps and bounces like circles
        // the game makes.
        circle.setBoundary(game.view.topWallY, game.view.halfWallWidth,
                game.activity.getResources().getInteger(R.integer.wall_width));
        circle.setPosition(x, y);
        // The tick moves a circle by its speed once per frame: (300, 1000) at speed (2, 1) is at
        // (302, 1001) after one frame.
        circle.speed = new Speed(vx, vy);
        // The circle is keyed by its id, so circles().get(id) returns null once the game removes
        // it.
        circles().put(circle.id, circle);
        return circle;
    }

    /**
     * Any first tap only ends guide mode, as firstTapDismissesGuideAndStartsTimer checks.
     */
    private void dismissGuide() {
        game.tap(540, 1800);
    }

    /** Leaves one still rank-1 circle on the board, with none to come, and taps it: the level ends. */
    private void clearLevel() {
        circles().clear();
        // With levelBornCircles at 99 no more circles come, so the tap that removes the only
        // circle leaves the board empty.
        ReflectionHelpers.setField(game.view, "levelBornCircles", 99);
        place(1, 300, 1500, 0, 0);
        game.tap(300, 1500);
        // Two frames let the game act on the empty board and open the level score window.
        game.frames(2);
    }

    /**
     * Blasting keeps the total of ranks, so a rank-16 circle split by a tap still sums to 16.
     */
    private int sumOfRanks() {
        int sum = 0;
        for (int i = 0; i < circles().size(); i++) {
            sum += circles().valueAt(i).rank;
        }
        return sum;
    }

    @Test
    public void launchShowsLoadingThenLevelOneCircle() throws InterruptedException {
        // A fresh host is used because @Before has already finished loading its own.
        GameStart fresh = new GameStart();
        fresh.launch();
        assertEquals(GameView.SCREEN_WAIT, fresh.view.screenState);
        Bitmap loading = fresh.draw();
        // The loading draw must differ between a corner pixel and the screen centre.
        assertNotEquals("spinner at the centre", loading.getPixel(10, 10), loading.getPixel(540, 960));
        fresh.finishLoading();
        assertEquals(GAME, fresh.view.screenState);
        SparseArray<Circle> circles = ReflectionHelpers.getField(fresh.view, "circleSparseArray");
        assertEquals(1, circles.size());
        assertEquals(16, circles.valueAt(0).rank);
    }

    @Test
    public void firstTapDismissesGuideAndStartsTimer() {
        assertTrue((Boolean) get("guideMode"));
        Circle circle = circles().valueAt(0);
        game.tap(circle.x, circle.y);
        game.frames(1);
        assertFalse((Boolean) get("guideMode"));
        assertTrue(game.view.isPlayerStart);
        assertNotEquals(0L, (long) (Long) get("timerStart"));
        // The circle count is unchanged at 1, so the tap only ended the guide.
        assertEquals("the guide tap blasts nothing", 1, circles().size());
    }

    @Test
    public void tapBlastsCircleIntoItsRanksAndRankOneScoresSixteen() {
        dismissGuide();
        circles().clear();
        place(16, 540, 1000, 0, 0);
        // The tap is 100 px right of the centre of the rank-16 circle.
        game.tap(640, 1000); // ring 3
        game.frames(1);
        assertTrue(circles().size() > 1);
        assertEquals(16, sumOfRanks());
        // Going by the message, 1 comes from the circle's colour and 3 from the ring.
        assertEquals("purple (1) plus ring 3", 4, (int) get("score"));

        circles().clear();
        Circle smallest = place(1, 300, 1500, 0, 0);
        game.tap(300, 1500);
        game.frames(1);
        assertNull(circles().get(smallest.id));
        // A rank-1 circle is removed rather than split and adds 16, which takes the score from 4
        // to 20.
        assertEquals(4 + 16, (int) get("score"));
    }

    @Test
    public void centreTapFiresLightningThatScoresCircleInGap() {
        dismissGuide();
        circles().clear();
        // The speed of 3 makes the circle move during the frame.
        place(16, 540, 1000, 3, 0);
        // The rank-1 circle sits at x 540 on the top wall line, which is the gap the lightning
        // reaches.
        Circle inGap = place(1, 540, game.view.topWallY, 0, 0);
        // A tap 10 px from the centre of the big circle sets isLightning before any frame runs.
        game.tap(550, 1000);
        assertTrue(game.view.isLightning);
        game.frames(1);
        assertNull("removed by the lightning", circles().get(inGap.id));
        // 82 is 2 for the blast plus 80 for the lightning, (1 + 7) × 10.
        assertEquals("blast 1 + 1, lightning (1 + 7) * 10", 82, (int) get("score"));
        // The count starts at five times the base and the shot used one.
        assertEquals(5 * GameView.BASE_LIGHTNING_COUNT - 1, game.view.lightningCount);
    }

    @Test
    public void tickMovesBouncesMergesAndPopsIn() {
        circles().clear();
        Circle mover = place(4, 300, 1000, 2, 1);
        // At x 62 with speed -3 the circle would reach 59. It is held at 60 instead and its x
        // speed flips to +3.
        Circle walled = place(1, 62, 1200, -3, 1);
        // The rank-2 and rank-3 circles are 90 px apart, so they touch and merge into rank 5 under
        // the rank-2 circle's id, leaving 3 circles.
        Circle merging = place(2, 700, 1400, 0, 0);
        place(3, 790, 1400, 0, 0);
        game.frames(1);
        assertEquals(302, mover.x, 0.001f);
        assertEquals(1001, mover.y, 0.001f);
        assertEquals("clamped to the left wall", 60, walled.x, 0.001f);
        assertEquals(3, walled.speed.x, 0.001f);
        assertEquals(3, circles().size());
        assertEquals(5, merging.rank);
        assertEquals(merging, circles().get(merging.id));

        game.view.resetGame(); // level 2: a rank-16 circle, then a rank-4 one
        // The loop waits at most 60 frames for the second circle to pop in and stops as soon as
        // two circles are on the board.
        for (int i = 0; i < 60 && circles().size() < 2; i++) {
            game.frames(1);
        }
        assertEquals(2, circles().size());
        assertEquals(4, circles().valueAt(1).rank);
    }

    @Test
    public void levelOverSavesBestAndContinueStartsNextLevel() {
        dismissGuide();
        clearLevel();
        assertEquals(LEVEL_SCORE, game.view.screenState);
        // Level 0's best is stored under the key with suffix 0, and here it is the 16 scored by
        // tapping the rank-1 circle.
        assertEquals(16, game.view.preferences.getInt(GameView.KEY_LEVEL_SCORE + 0, 0));
        // A tap off the button must change neither the window nor the saved best.
        game.tap(BUTTON_X, 300); // beside the button
        assertEquals(LEVEL_SCORE, game.view.screenState);
        assertEquals(16, game.view.preferences.getInt(GameView.KEY_LEVEL_SCORE + 0, 0));
        game.tap(BUTTON_X, BUTTON_Y);
        // Levels count from 0, so 1 is the second level, and it also opens with a rank-16 circle.
        assertEquals(1, game.view.current_level);
        assertEquals(GAME, game.view.screenState);
        game.frames(1);
        assertEquals(16, circles().valueAt(0).rank);
    }

    @Test
    public void finalWindowRanksEachRunWithItsOwnTimeAndReplayStartsLevelOne() {
        dismissGuide();
        // Starting on the highest level makes the button open the final window.
        game.view.current_level = game.view.highest_level;
        // The timer is moved back 65 s, which the leaderboard time then shows as 01:05.
        ReflectionHelpers.setField(game.view, "timerStart", System.currentTimeMillis() - 65_000);
        clearLevel();
        game.tap(BUTTON_X, BUTTON_Y);
        assertEquals(FINAL, game.view.screenState);
        // The first run, with a total of 16, takes leaderboard slot 3 and its keys end in 3.
        assertEquals(3, game.view.currentRanking);
        assertEquals(16, game.view.preferences.getInt("key_leaderboard_rank_score3", 0));
        assertEquals("01:05", game.view.preferences.getString("key_leaderboard_rank_time3", ""));

        game.tap(BUTTON_X, BUTTON_Y); // Replay
        assertEquals(0, game.view.current_level);
        assertEquals(GAME, game.view.screenState);
        game.view.current_level = game.view.highest_level;
        // The second run has the same total of 16 but takes 5 s, so it lands below the first run
        // in slot 4.
        ReflectionHelpers.setField(game.view, "timerStart", System.currentTimeMillis() - 5_000);
        clearLevel();
        game.tap(BUTTON_X, BUTTON_Y);
        assertEquals("a tie keeps the earlier run above", 4, game.view.currentRanking);
        assertEquals("00:05", game.view.preferences.getString("key_leaderboard_rank_time4", ""));
    }

    @Test
    public void pauseSavesBestAndStopsTicksUntilResume() {
        dismissGuide();
        Circle circle = circles().valueAt(0);
        // The tap is 60 px right of the circle's centre.
        game.tap(circle.x + 60, circle.y); // ring 2
        game.frames(1);
        int score = get("score");
        game.controller.pause();
        assertEquals(score, game.view.preferences.getInt(GameView.KEY_LEVEL_SCORE + 0, 0));
        Circle any = circles().valueAt(0);
        float x = any.x;
        float y = any.y;
        // The delta is zero, so five paused frames must not move the circle at all.
        game.frames(5);
        assertEquals(x, any.x, 0f);
        assertEquals(y, any.y, 0f);
        game.controller.resume();
        game.frames(5);
        // The coordinates are compared as one string, so a change in either one passes.
        assertNotEquals(x + "," + y, any.x + "," + any.y);
    }

    @Test
    public void savedScoresAreReadOnNextLaunch() throws InterruptedException {
        dismissGuide();
        // Level 0 is cleared for 16 points, then the game jumps to the second-to-last level.
        // Continuing leads to the last level, and clearing it adds 16 more before the final
        // window, for a total of 32.
        clearLevel();
        game.view.current_level = game.view.highest_level - 1;
        game.tap(BUTTON_X, BUTTON_Y);
        clearLevel();
        game.tap(BUTTON_X, BUTTON_Y);
        int[] leaderboard = get("highestTotalScoreArray");
        // The activity is paused, stopped and destroyed before a new launch reads the saved
        // preferences.
        game.controller.pause().stop().destroy();

        GameStart next = new GameStart();
        next.launch();
        assertArrayEquals(leaderboard, (int[]) ReflectionHelpers.getField(next.view, "highestTotalScoreArray"));
        assertEquals(32, leaderboard[3]);
        // The new launch takes level 0's best of 16 as its current level high score.
        assertEquals(16, (int) (Integer) ReflectionHelpers.getField(next.view, "current_level_highscore"));
    }

    @Test
    public void plainBounceOffCircleOnBottomWallStaysNearContact() {
        circles().clear();
        // Moving down at 3 against the bottom wall makes this circle the pressed one.
        Circle pressed = place(16, 540, 1739, 0, 3);
        Circle mover = place(1, 739, 1775, -1.93f, -2.3f);
        game.frames(1);
        assertTrue("pressed on the bottom wall", pressed.isHitCircle);
        // The tolerance of 3 × 3 is 9 px, which is three steps at speed 3.
        assertEquals(540, pressed.x, 3 * 3);
        assertEquals(1740, pressed.y, 3 * 3);
        assertEquals(737, mover.x, 3 * 3);
        assertEquals(1773, mover.y, 3 * 3);
    }

    @Test
    public void moverBouncesOffPressedCircleOnTheSideItCameFrom() {
        // Each row holds the pressed circle's x, y, vx, vy, then the mover's. The pressed circle
        // is pushed down against the bottom wall or right against the right wall.
        float[][] pressedThenMover = {
            {540, 1739, 0, 3, 720, 1820, -3, -1},
            {540, 1739, 0, 3, 380, 1640, 3, 1.5f},
            {899, 1000, 3, 0, 714, 1080, 2.5f, -1.5f},
            {899, 1000, 3, 0, 714, 920, 2.5f, 1},
            {540, 1739, 0, 3, 440, 1565, 0, 3}, // straight down
        };
        for (float[] c : pressedThenMover) {
            circles().clear();
            Circle pressed = place(16, c[0], c[1], c[2], c[3]);
            Circle mover = place(1, c[4], c[5], c[6], c[7]);
            game.frames(1);
            float dx = mover.x - pressed.x;
            float dy = mover.y - pressed.y;
            // The distance between centres must equal the sum of radii within 3 px.
            assertEquals("touching, or one step off", pressed.radius + mover.radius, (float) Math.hypot(dx, dy), 3);
            // A positive dot product of the new offset with the starting offset means the mover
            // stayed on its starting side.
            assertTrue("on the side it came from", dx * (c[4] - c[0]) + dy * (c[5] - c[1]) > 0);
            // A positive dot product of the speed with the offset means the mover is heading away.
            assertTrue("moving away", mover.speed.x * dx + mover.speed.y * dy > 0);
        }
    }
}
