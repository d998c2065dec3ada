/*
 * Models one ball: its rank sets radius, mass (radius squared) and color from resource arrays, and
 * its speed moves it one step per move call. Boundaries from setBoundary limit where its center
 * may sit; fixBorderPosition and fixEdgePosition push it back inside them, fixBorderPosition also
 * recording the hit in isHitBorder and hitBorder, and both save the prior position in oldx and
 * oldy. Two circles either merge through annex, which sums ranks and per-axis energies, or bounce,
 * which returns the other circle's new speed and feeds this circle's change into blastSpeed.
 * bornAt places a circle at a random board spot or at a growing distance from a parent circle.
 */
package tw.com.norsatia.circlegame;

import android.content.Context;
import android.graphics.Paint;

import androidx.core.content.ContextCompat;

/**
 * A ball on the board. Positions and boundaries use a fixed 1080 by 1920 coordinate space:
 * Tools.DefaultGameScreenWidth and DefaultGameScreenHeight.
 */
class Circle {
    // 顯示Circle class 的 Log Tag
    private static final String TAG = "Circle_____";
    private static final boolean debug = false;
    // ************************************************************ Circle States
    // Circle 現在是否為 blasting 狀態 (new circl born from touched)
    boolean isBlasting;
    // Circle 是否與其他 circle 碰撞
    boolean isHitCircle;
    // Circle 是否為類型1當中正在與 border 碰撞
    boolean hitFlag;
    // Circle 是否正在與 border 碰撞 ( 類型1 & 類型2 都在碰撞狀態時即為 true )
    boolean isHitBorder;
    /**
     * Which border the last fix step hit, as one of the HIT_ constants; the int default 0 equals
     * HIT_NONE, so the second constructor also starts at HIT_NONE.
     */
    int hitBorder;
    static final int HIT_NONE = 0;
    static final int HIT_TOP_WALL = 1;
    static final int HIT_BOTTOM_WALL = 2;
    static final int HIT_LEFT_WALL = 3;
    static final int HIT_RIGHT_WALL = 5;
    static final int HIT_LEFT_EDGE = 6;
    static final int HIT_RIGHT_EDGE = 7;
    static final int HIT_TOP_LEFT_WALLS = 8;
    static final int HIT_TOP_RIGHT_WALLS = 9;
    static final int HIT_BOTTOM_LEFT_WALLS = 10;
    static final int HIT_BOTTOM_RIGHT_WALLS = 11;
    /**
     * Signed distance used by bornAt(Circle): each child placed from this circle raises its
     * magnitude by 0.1 while keeping its sign, and clone copies it.
     */
    float range = 0f;
    Line hitLine = null;
    // 與牆壁碰撞時的 ball speed
    Speed hitShiftSpeed = new Speed();
    // 與牆壁碰撞時的 ball position
    Point shiftPoint = new Point();
    // *********************************************************** Circle Members
    private Context context;
    // Circle 的 id
    int id;
    // 移動前的位置
    float oldx;
    /**
     * oldx and oldy are written by bornAt(Circle) and by both fix methods before they move the
     * center.
     */
    float oldy;
    float x;
    float y;
    // Circle 的階層,最小為1
    int rank;
    // Circle 的半徑,依 rank 由資源陣列取得
    float radius;
    // Circle 的顏色,共 7 階 ( 紫 > 靛 > 藍 > 綠 > 黃 > 橙 > 紅 )
    int color;
    // Circle 的重量,為半徑的平方
    float mass;
    // Circle 的速度向量
    Speed speed;
    // 與牆壁碰撞時的移動向量
    Speed hitDirection;
    // 碰撞時累加的速度
    Speed blastSpeed = new Speed();
    int hitIndex;
    // Circle 構成材質
    Paint paint;
    final static int BaseRadius = 40;
    final static int BaseSpeed = 6;
    final static int MaxRank = 16;
    // ********************************************************** Board Boundary
    private float topBoundary;
    private float bottomBoundary;
    private float leftBoundary;
    private float rightBoundary;

    /**
     * Picks a random direction at a fixed speed: r is uniform in [-6, 6) and s = sqrt(36 - r²), so
     * (r, s) has length BaseSpeed; both are then halved and s gets a random sign. For r = 3.6, s =
     * 4.8 and speed is (1.8, ±2.4), length 3.
     */
    Circle(Context Ctx, int index, int cRank) {
        context = Ctx;
        isBlasting = false;
        isHitCircle = false;
        hitFlag = false;
        isHitBorder = false;
        hitBorder = HIT_NONE;
        id = index;
        rank = cRank;
        radius = getRadius();
        mass = getMass();
        float r = 2 * (float) Math.random() - 1;
        r = r * BaseSpeed;
        float s = BaseSpeed * BaseSpeed - r * r;
        s = (float) Math.sqrt(s);
        if (Math.random() > 0.5)
            speed = new Speed(0.5f * r, 0.5f * s);
        else
            speed = new Speed(0.5f * r, -(0.5f * s));
        setPaint();
    }

    /**
     * The speed is copied into a new Speed, so later changes to either circle's speed do not
     * affect the other. The boolean flags keep their false defaults.
     */
    Circle(Context Ctx, int index, int cRank, Speed cSpeed) {
        context = Ctx;
        id = index;
        rank = cRank;
        radius = getRadius();
        speed = new Speed(cSpeed.x, cSpeed.y);
        mass = getMass();
        setPaint();
    }

    /**
     * Copies only id, rank, speed, position and range. Flags, blastSpeed and boundaries are not
     * carried over, so call setBoundary on the copy before any border check.
     */
    static Circle clone(Context Ctx, Circle c) {
        Circle ChildCircle = new Circle(Ctx, c.id, c.rank, c.speed);
        ChildCircle.setPosition(c.x, c.y);
        ChildCircle.range = c.range;
        return ChildCircle;
    }

    /**
     * Example with radius 40 and wallSize 20: leftBoundary = 60 and rightBoundary = 1080 - 20 - 40
     * = 1020.
     */
    void setBoundary(float floorHeight, float underBarHeight, float wallSize) {
        topBoundary = floorHeight + underBarHeight + radius;
        bottomBoundary = Tools.DefaultGameScreenHeight - wallSize - radius;
        leftBoundary = wallSize + radius;
        rightBoundary = Tools.DefaultGameScreenWidth - wallSize - radius;
    }

    private float getRadius() {
        // The resource stores radii in hundredths, so an entry of 4000 gives 40.0. rank must be at
        // least 1 and within the array, or the index throws.
        return context.getResources().getIntArray(R.array.circle_rank_radius)[rank - 1] * 0.01f;
    }

    static float GetRadius(Context Ctx, int rank) {
        return Ctx.getResources().getIntArray(R.array.circle_rank_radius)[rank - 1] * 0.01f;
    }

    private float getMass() {
        return radius * radius;
    }

    static float GetMass(Context Ctx, int rank) {
        float radius = GetRadius(Ctx, rank);
        return radius * radius;
    }

    /**
     * Built from the current mass and speed, so annex calls it before replacing mass.
     */
    private Energy getEnergy() {
        return new Energy(mass, speed);
    }

    /**
     * Colors come from a second resource array indexed by rank; values 1 to 7 pick a color, and
     * any other value leaves the paint's color as Tools.GetNewPaint gave it.
     */
    private void setPaint() {
        paint = Tools.GetNewPaint(context, Tools.PAINT_CIRCLE);
        color = context.getResources().getIntArray(R.array.circle_rank_color)[rank - 1];
        switch (color) {
            case 1:
                paint.setColor(ContextCompat.getColor(context, R.color.purple));
                break;
            case 2:
                paint.setColor(ContextCompat.getColor(context, R.color.indigo));
                break;
            case 3:
                paint.setColor(ContextCompat.getColor(context, R.color.blue));
                break;
            case 4:
                paint.setColor(ContextCompat.getColor(context, R.color.green));
                break;
            case 5:
                paint.setColor(ContextCompat.getColor(context, R.color.yellow));
                break;
            case 6:
                paint.setColor(ContextCompat.getColor(context, R.color.orange));
                break;
            case 7:
                paint.setColor(ContextCompat.getColor(context, R.color.red));
                break;
        }
        // Set after setColor because Paint.setColor also replaces alpha with the color's own.
        paint.setAlpha(Tools.ALPHA_HALF_OPAQUE);
    }

    void setPosition(float px, float py) {
        x = px;
        y = py;
    }

    /**
     * One frame of motion; no boundary is checked here, the fix methods handle that separately.
     */
    void move() {
        x += speed.x;
        y += speed.y;
    }

    /**
     * Places this circle range away from originCircle along this circle's own speed, scaled by
     * speed.getValue(); each call first grows the parent's range by 0.1 in magnitude, so
     * successive children start farther out. A range of exactly 0 becomes -0.1, flipping the
     * offset's sign.
     */
    void bornAt(Circle originCircle) {
        isBlasting = true;
        if (originCircle.range > 0) {
            originCircle.range += 0.1f;
        } else {
            originCircle.range -= 0.1f;
        }
        oldx = originCircle.x;
        oldy = originCircle.y;
        x = originCircle.x + speed.x * originCircle.range / speed.getValue();
        y = originCircle.y + speed.y * originCircle.range / speed.getValue();
    }

    /**
     * Picks a spot in the middle half of the width and the middle half of the height below
     * underHeight. For halfWidth 540, x falls in [270, 810); for height 1920 and underHeight 320,
     * y falls in [720, 1520).
     */
    void bornAt(Size BoardSize, float underHeight) {
        x = BoardSize.halfWidth * 0.5f + (BoardSize.halfWidth * (float) Math.random());
        y = underHeight + (BoardSize.height - underHeight) * 0.5f * 0.5f +
                (BoardSize.height - underHeight) * 0.5f * (float) Math.random();
    }

    /**
     * Puts a circle that has crossed a wall back onto it, moving along its current path rather
     * than straight back, and records the side in hitBorder. Side walls are checked only when y
     * lies between topBoundary and the bottom limit, and the bottom check then uses the y possibly
     * already changed. isHitBorder is only set here, never cleared.
     */
    void fixBorderPosition(float floorHeight, float underBarHeight, float wallSize, Point
            topLeft, Point topRight) {
        // distinguish a circle which should directly hit to board's border or to the edge
        float originalX = oldx = x;
        float originalY = oldy = y;
        if (y > topBoundary && y < Tools.DefaultGameScreenHeight - wallSize - radius) {
            if (originalX < wallSize + radius) {
                x = wallSize + radius;
                // equalScaling gives the y on the line through the original point with slope
                // speed.y / speed.x at the new x; Tools.GetYinBoundary then gets the top and
                // bottom limits.
                y = Tools.GetYinBoundary(equalScaling(originalY, x, originalX, speed.y, speed.x),
                        topBoundary, bottomBoundary);
                isHitBorder = true;
                hitBorder = HIT_LEFT_WALL;
            } else if (originalX > Tools.DefaultGameScreenWidth - wallSize - radius) {
                x = Tools.DefaultGameScreenWidth - wallSize - radius;
                y = Tools.GetYinBoundary(equalScaling(originalY, x, originalX, speed.y, speed.x),
                        topBoundary, bottomBoundary);
                isHitBorder = true;
                hitBorder = HIT_RIGHT_WALL;
            }
        }
        if (y > Tools.DefaultGameScreenHeight - wallSize - radius) {
            y = Tools.DefaultGameScreenHeight - wallSize - radius;
            x = Tools.GetXinBoundary(equalScaling(originalX, y, originalY, speed.x, speed.y),
                    leftBoundary, rightBoundary);
            isHitBorder = true;
            hitBorder = HIT_BOTTOM_WALL;
        } else if (y < topBoundary && y > floorHeight - underBarHeight - radius) {
            float dTopLeft = topLeft.getDistance(x, y);
            float dTopRight = topRight.getDistance(x, y);
            float scaleRadius = radius + underBarHeight;
            // push the circle away from the edge point until it just touches
            if (dTopLeft < scaleRadius - 0.1f) {
                float scale = scaleRadius / dTopLeft - 1;
                x -= (topLeft.x - x) * scale;
                y -= (topLeft.y - y) * scale;
                isHitBorder = true;
                // The corner near topLeft is recorded as HIT_RIGHT_EDGE and the one near topRight
                // as HIT_LEFT_EDGE.
                hitBorder = HIT_RIGHT_EDGE;
            } else if (dTopRight < scaleRadius - 0.1f) {
                float scale = scaleRadius / dTopRight - 1;
                x -= (topRight.x - x) * scale;
                y -= (topRight.y - y) * scale;
                isHitBorder = true;
                hitBorder = HIT_LEFT_EDGE;
            }
            // Outside the x span between topRight.x and topLeft.x, the circle is put on
            // topBoundary and slid along its path; this overrides any corner push above, so
            // hitBorder ends as HIT_TOP_WALL.
            if (x < topRight.x || x > topLeft.x) {
                y = topBoundary;
                x = Tools.GetXinBoundary(equalScaling(originalX, y, originalY, speed.x, speed.y),
                        leftBoundary, rightBoundary);
                isHitBorder = true;
                hitBorder = HIT_TOP_WALL;
            }
        }
    }

    /**
     * Same corner push as in fixBorderPosition, without setting hit flags; it reads topBoundary,
     * so setBoundary must have run first.
     */
    void fixEdgePosition(float floorHeight, float underBarHeight, Point Top_Left, Point Top_Right) {
        float originalX = oldx = x;
        float originalY = oldy = y;
        if (y < topBoundary && y > floorHeight - underBarHeight - radius) {
            float dTopLeft = Top_Left.getDistance(originalX, originalY);
            float dTopRight = Top_Right.getDistance(x, y);
            float scaleRadius = radius + underBarHeight;
            if (dTopLeft < scaleRadius - 0.1f) {
                float scale = scaleRadius / dTopLeft - 1;
                x -= (Top_Left.x - x) * scale;
                y -= (Top_Left.y - y) * scale;
            } else if (dTopRight < scaleRadius - 0.1f) {
                float scale = scaleRadius / dTopRight - 1;
                x -= (Top_Right.x - x) * scale;
                y -= (Top_Right.y - y) * scale;
            }
        }
    }

    /**
     * Merges hitCircle into this one; callers must keep the summed rank within the radius and
     * color arrays. Boundaries and paint are refreshed for the new radius right away.
     */
    void annex(Circle hitCircle, float floorHeight, float underBarHeight, float wallSize) {
        rank = rank + hitCircle.rank;
        radius = getRadius();
        setBoundary(floorHeight, underBarHeight, wallSize);
        setPaint();
        float newMass = getMass();
        // The old masses weight the position and the energies, so mass is replaced only after
        // them.
        float newx = (x * mass + hitCircle.x * hitCircle.mass) / newMass;
        float newy = (y * mass + hitCircle.y * hitCircle.mass) / newMass;
        setPosition(newx, newy);
        Energy newEnergy = getEnergy();
        Energy c2Energy = hitCircle.getEnergy();
        // Energies add per axis with their signs, so opposite motions along an axis cancel;
        // Speed.GetSpeed turns the total back into a speed for the new mass.
        newEnergy.setXY((newEnergy.x + c2Energy.x), (newEnergy.y + c2Energy.y));
        mass = newMass;
        speed = Speed.GetSpeed(mass, newEnergy);
    }

    /**
     * Elastic collision: returns hitCircle's new speed without changing hitCircle, and hands this
     * circle's change, the term subtracted from Va in the formula, to blastSpeed instead of speed.
     * Equal masses head on, A at (0,0) with speed (2,0) and B at (10,0) at rest: w1 = 1·(-20)/100
     * = -0.2, so A's term is (2,0), A would end at rest, and the returned speed is (2,0).
     */
    Speed bounce(Circle hitCircle) {
        float M = mass + hitCircle.mass;
        // elastic collision of two circles ... M : mA + mB , m : mass
        // Va = Va - { 2 * mB ÷ M } * { (Va - Vb)·(A - B) ÷ |A - B|^2 } * ( A - B )
        // Vb = Vb - { 2 * mA ÷ M } * { (Vb - Va)·(B - A) ÷ |B - A|^2 } * ( B - A )
        Speed v = speed.minus(hitCircle.speed);
        Speed u = hitCircle.speed.minus(speed);
        Speed l = new Speed(x - hitCircle.x, y - hitCircle.y);
        Speed m = new Speed(hitCircle.x - x, hitCircle.y - y);
        float base1 = 2 * hitCircle.mass / M;
        float w1 = v.getInnerProduct(l);
        w1 = base1 * w1 / ((float) Math.pow(l.x, 2) + (float) Math.pow(l.y, 2));
        blastSpeed.isActive = true; // enable the member of Class for adding the Speed to Ball
        blastSpeed.plus(new Speed(w1 * l.x, w1 * l.y));
        float base2 = 2 * mass / M;
        float w2 = u.getInnerProduct(m);
        w2 = base2 * w2 / ((float) Math.pow(m.x, 2) + (float) Math.pow(m.y, 2));
        return hitCircle.speed.minus(new Speed(w2 * m.x, w2 * m.y));
    }

    // whether the two circles overlap
    boolean isCollide(Circle hitCircle) {
        // Strict comparison, so circles exactly touching do not collide.
        return (distance(hitCircle) < (radius + hitCircle.radius));
    }

    // whether the point (screenx, screeny) lies within radius of (ax, ay)
    boolean isCollideScreen(float screenx, float screeny, float ax, float ay) {
        // Uses only this circle's radius, not its position.
        return ((Math.hypot((screenx - ax), (screeny - ay))) < (radius));
    }

    float distance(Circle hitCircle) {
        return (float) Math.hypot((x - hitCircle.x), (y - hitCircle.y));
    }

    float distance(float px, float py) {
        return (float) Math.hypot((x - px), (y - py));
    }

    /**
     * Shifts a along a line of slope d / e by the change from c to b. Example: y 500, x moving
     * from 30 to 60 with speed (-3, 4) gives 500 + 30·(4 / -3) = 460.
     */
    private float equalScaling(float a, float b, float c, float d, float e) {
        return (a + (b - c) * (d / e));
    }
}
