/*
 * Checks the parts the game is built from one at a time: Line geometry, Energy and Speed, Circle
 * wall clamping, merging and bouncing, Tools helpers, time strings, the leaderboard when a total
 * beats no entry, and sound loading. circle() gives every circle the same bounds: the top wall at
 * y 192, half wall width 10 and wall width 20. The gap edge points sit on that wall at x 440 and
 * 640. Only the leaderboard test launches a game, through a GameStart host.
 */
package tw.com.norsatia.circlegame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/**
 * The rules that the jobs rest on, part by part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameStart.SCREEN)
public class RulesTest {
    /**
     * Pi is held as a float so expected angles match the float results.
     */
    private static final float PI = (float) Math.PI;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The two gap edges lie on the top wall, 200 apart and centred on x 540.
     */
    private final Point rightEdge = new Point(640, 192);
    private final Point leftEdge = new Point(440, 192);

    /**
     * Every circle gets id 1. Position is set before the bounds.
     */
    private Circle circle(int rank, float x, float y, float vx, float vy) {
        Circle circle = new Circle(context, 1, rank, new Speed(vx, vy));
        circle.setPosition(x, y);
        circle.setBoundary(192, 10, 20);
        return circle;
    }

    @Test
    public void lineSlopesMarkersIntersectionsAndAngles() {
        // Through (0, 1) and (2, 5) the slope is 2 and the constant is 1, so y at 3 is 7 and x at
        // 7 is 3.
        Line line = new Line(0, 1, 2, 5);
        assertEquals(7, line.getY(3), 1e-5f);
        assertEquals(3, line.getX(7), 1e-5f);
        assertEquals(90, new Line(3, 0, 3, 10).getAngleInDegree(), 1e-4f);
        assertEquals("slope -1 is not vertical", -PI / 4, new Line(0, 0, 1, -1).getAngle(), 1e-6f);

        // Two lines of slope 1 never meet, and neither do two vertical lines, so both give null.
        assertNull("parallel", new Line(0, 0, 1, 1).intersect(new Line(0, 5, 1, 6)));
        assertNull("both vertical", new Line(3, 0, 3, 10).intersect(new Line(new Point(5, 0), Line.VERTICLE)));
        // The lines y = x and y = 4 - 2x meet where 3x = 4.
        Point crossing = new Line(0, 0, 1, 1).intersect(new Line(0, 4, 1, 2));
        assertEquals(4 / 3f, crossing.x, 1e-5f);
        assertEquals(4 / 3f, crossing.y, 1e-5f);
        // The lines y = 1 + x and y = 1 + 2x share the constant 1, so they cross at x 0.
        assertEquals("same constant", 0, new Line(0, 1, 1, 2).intersect(new Line(0, 1, 1, 3)).x, 1e-5f);

        Line slanted = new Line(0, 1, 1, 2);
        // A vertical line at x 3 is built three ways: from two points, with VERTICLE, and with the
        // angle π/2. Each one must meet y = x + 1 at y 4 in either call order and lie 2 px across
        // from x 5 and from x 1.
        for (Line vertical : new Line[] {new Line(3, 0, 3, 10), new Line(new Point(3, 0), Line.VERTICLE),
                new Line(new Point(3, 0), PI / 2)}) {
            assertEquals(4, slanted.intersect(vertical).y, 1e-5f);
            assertEquals(4, vertical.intersect(slanted).y, 1e-5f);
            assertEquals(2, vertical.distance(5, 7), 1e-5f);
            assertEquals(2, vertical.distance(new Point(1, 7)), 1e-5f);
        }

        // Going by these results, 2 radians folds down by π to 2 - π, and -1 rises by π to π - 1.
        assertEquals(2 - PI, Line.GetAngleWithinRange(2), 1e-5f);
        assertEquals(PI - 1, Line.GetAnglePositive(-1), 1e-5f);
        assertEquals(2 - PI, Line.GetAngleNegative(2), 1e-5f);
    }

    @Test
    public void energyKeepsSignPerAxisAndTurnsBackIntoSpeed() {
        // Each axis is mass × speed², signed as the speed is: 4 × 9 = 36 with a minus sign, and 4
        // × 4 = 16. GetSpeed reverses this.
        Energy energy = new Energy(4, new Speed(-3, 2));
        assertEquals(-36, energy.x, 0f);
        assertEquals(16, energy.y, 0f);
        Speed speed = Speed.GetSpeed(4, energy);
        assertEquals(-3, speed.x, 1e-6f);
        assertEquals(2, speed.y, 1e-6f);
    }

    @Test
    public void circleClampsToWallAndIsPushedOffGapEdge() {
        // At x 50 moving (-2, 4), the circle is pushed 10 px right to 60. Going back along its
        // path, that is 5 steps of (2, -4), so y drops from 1000 to 980.
        Circle walled = circle(1, 50, 1000, -2, 4);
        walled.fixBorderPosition(192, 10, 20, rightEdge, leftEdge);
        assertEquals(60, walled.x, 1e-4f);
        assertEquals("slid back along its path", 980, walled.y, 1e-4f);
        assertEquals(Circle.HIT_LEFT_WALL, walled.hitBorder);

        // The point (600, 200) is about 40.8 px from the right edge, so the circle is pushed out
        // to 50 px.
        Circle edged = circle(1, 600, 200, 1, -1);
        edged.fixBorderPosition(192, 10, 20, rightEdge, leftEdge);
        assertEquals("just touching", 50, rightEdge.getDistance(edged.x, edged.y), 1e-3f);
        assertEquals(Circle.HIT_RIGHT_EDGE, edged.hitBorder);
    }

    @Test
    public void annexAddsRanksKeepingMassCentreAndEnergy() {
        Circle small = circle(1, 100, 100, 1, 0);
        Circle other = circle(3, 200, 100, 0, 0);
        float mass = small.mass + other.mass;
        float centre = (small.x * small.mass + other.x * other.mass) / mass;
        // With energy at mass × speed², the merged speed is the square root of energy over the
        // total mass.
        float energy = small.mass * 1 * 1;
        small.annex(other, 192, 10, 20);
        assertEquals(4, small.rank);
        assertEquals(mass, small.mass, 1f);
        assertEquals(centre, small.x, 0.05f);
        assertEquals("energy is kept", (float) Math.sqrt(energy / mass), small.speed.x, 1e-3f);
    }

    @Test
    public void bounceSwapsEqualHeadOnSpeeds() {
        Circle left = circle(1, 100, 100, 2, 0);
        Circle right = circle(1, 180, 100, -2, 0);
        // Two rank-1 circles meet head-on at ±2. The returned speed is (2, 0), and left's
        // blastSpeed is armed with x 4.
        Speed after = left.bounce(right);
        assertEquals(2, after.x, 1e-5f);
        assertEquals(0, after.y, 1e-5f);
        assertTrue(left.blastSpeed.isActive);
        assertEquals("left is turned round at the tick's end", 4, left.blastSpeed.x, 1e-5f);
    }

    @Test
    public void toolsClampBoundsFitScreenAndPaintBlack() {
        // Values below the range go to the minimum and values above it to the maximum, while 15
        // stays as it is.
        assertEquals(10, Tools.GetXinBoundary(5, 10, 20), 0f);
        assertEquals(20, Tools.GetYinBoundary(25, 10, 20), 0f);
        assertEquals(15, Tools.GetXinBoundary(15, 10, 20), 0f);
        // Both results equal the width over 1080.
        assertEquals(1f, Tools.GetScreenRatio(new Size(1080, 2400)), 0f);
        assertEquals(0.5f, Tools.GetScreenRatio(new Size(540, 1920)), 0f);
        assertEquals(Color.BLACK, Tools.GetNewPaint(context, Tools.PAINT_BLACK_OPAQUE).getColor());
    }

    @Test
    public void timeStringPadsMinutesAndSeconds() {
        // 75 000 ms is 1 min 15 s. Minutes are not capped, so 6 000 000 ms gives 100:00.
        assertEquals("01:15", GameView.ToTimeString(75_000));
        assertEquals("00:05", GameView.ToTimeString(5_000));
        assertEquals("10:00", GameView.ToTimeString(600_000));
        assertEquals("100:00", GameView.ToTimeString(6_000_000));
    }

    @Test
    public void totalThatBeatsNoneLeavesLeaderboard() {
        GameStart game = new GameStart();
        game.launch();
        int[] board = ReflectionHelpers.getField(game.view, "highestTotalScoreArray");
        // A total of 400 is below all seven entries of 500.
        Arrays.fill(board, 500);
        game.view.currentRanking = 2;
        ReflectionHelpers.setField(game.view, "totalScore", 400);
        ReflectionHelpers.callInstanceMethod(game.view, "initFinalWindow");
        assertArrayEquals(new int[] {500, 500, 500, 500, 500, 500, 500}, board);
        // The ranking keeps the value 2 that was set before the call.
        assertEquals(2, game.view.currentRanking);
    }

    @Test
    public void soundsSignalOnceAllLoadAndPlayEachTypesOwnSound() {
        List<Integer> messages = new ArrayList<>();
        // The handler records each message's what value.
        SoundPlay sounds = new SoundPlay(context, new Handler(Looper.getMainLooper(), message -> {
            messages.add(message.what);
            return true;
        }));
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(sounds, "soundPool"));
        List<Integer> resources = GameStart.soundResources(context);
        // Every sound but the last is reported loaded, which is not yet enough to set isLoaded or
        // send a message.
        for (int resId : resources.subList(0, resources.size() - 1)) {
            pool.notifyResourceLoaded(resId, true);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sounds.isLoaded);
        assertTrue(messages.isEmpty());
        pool.notifyResourceLoaded(resources.get(resources.size() - 1), true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sounds.isLoaded);
        // Exactly one GAME_AFTER_INIT message arrives once the last sound loads.
        assertEquals(List.of(GameView.GAME_AFTER_INIT), messages);

        // Each call plays only its own type's first sound, so the explode sound is never played.
        sounds.play(SoundPlay.LIGHTNING, SoundPlay.LOOP_ONCE);
        sounds.soundHit(0);
        assertTrue(pool.wasResourcePlayed(R.raw.lightning0));
        assertTrue(pool.wasResourcePlayed(R.raw.circle_escape_hit0));
        assertFalse(pool.wasResourcePlayed(R.raw.explode0));
    }
}
