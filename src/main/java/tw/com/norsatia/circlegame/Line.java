package tw.com.norsatia.circlegame;

/**
 * Represents y = slope·x + constant, with angle kept in [-π/2, π/2]. An infinite slope marks a
 * vertical line, whose constant holds x.
 */
class Line {
    private static final String Tag = "Line________";
    private static final boolean debug = false;
    private double slope;
    private float constant;
    private float angle;
    static final boolean HORIZONTAL = false;
    static final boolean VERTICLE = true;

    Line(Point a, Point b) {
        slope = FSlope(a, b);
        angle = FAngle(a, b);
        constant = FConstant(a, b);
    }

    Line(float x0, float y0, float x, float y) {
        slope = FSlope(x0, y0, x, y);
        angle = FAngle(x0, y0, x, y);
        constant = FConstant(x0, y0, x, y);
    }
    // initial a line with a Point and a Direction
    Line(Point a, boolean direction) {
        // VERTICLE stores an infinite slope, angle π/2 and constant x. HORIZONTAL stores slope 0
        // and constant y.
        if (direction) {
            slope = Double.POSITIVE_INFINITY;
            angle = (float)Math.PI/2;
            constant = a.x;
        } else {
            slope = 0d;
            angle = 0;
            constant = a.y;
        }
    }

    Line(Point a, float aAngle) {
        angle = aAngle;
        slope = FSlope(aAngle);
        constant = Double.isInfinite(slope) ? a.x : a.y - (float) slope * a.x;
    }

    float getAngle() {
        return angle;
    }

    float getAngleInDegree() {
        return (float) Math.toDegrees(angle);
    }

    float getX(float yValue) {
        // Divides by slope, so a horizontal line (slope 0) gives infinity or NaN.
        return (yValue - constant) / (float) slope;
    }

    float getY(float xValue) {
        return (float) (slope * xValue + constant);
    }

    float getEquationValue(float x, float y) {
        return (float)(slope * x) - y + constant;
    }

    static boolean IsCoincide(Line line1, Line line2) {
        // Compares direction only, within one degree, so parallel lines with different constants
        // also match. Angles near +90 and -90 are one direction, so a difference near 180 matches.
        float difference = Math.abs(line1.getAngleInDegree() - line2.getAngleInDegree());
        return difference < 1 || difference > 179;
    }

    float distance(Point target) {
        return distance(target.x, target.y);
    }

    float distance(float px, float py) {
        // Point-to-line distance |m·x - y + c| / sqrt(m² + 1), or |x - c| for a vertical line.
        if (Double.isInfinite(slope)) return Math.abs(px - constant);
        return (float) (Math.abs(slope * px - py + constant) / Math.hypot(slope, 1d));
    }

    private static float FConstant(Point a, Point b) {
        float reValue;
        if (Double.isInfinite(FSlope(a, b))) {
            reValue = a.x;
        } else {
            reValue = (float)(a.y - FSlope(a, b) * a.x);
        }
        return reValue;
    }

    private static float FConstant(float x0, float y0, float x, float y) {
        float reValue;
        if (Double.isInfinite(FSlope(x0, y0, x, y))) {
            reValue = x0;
        } else {
            reValue = (float)(y0 - FSlope(x0, y0, x, y) * x0);
        }
        return reValue;
    }

    private static float FConstant(Line aLine, Point a) {
        return (float)(a.y - aLine.slope * a.x);
    }

    private static float FAngle(Point a1, Point a2) {
        return GetAngleWithinRange(FAngle((float) FSlope(a1, a2)));
    }

    private static float FAngle(float x0, float y0, float x, float y) {
        return GetAngleWithinRange(FAngle((float) FSlope(x0, y0, x, y)));
    }

    private static float FAngle(float aSlope) {
        if (Float.isInfinite(aSlope)) {
            return (float)Math.PI/2;
        }
        // Tangent 轉出來的角度介於 -Pi/2 ~ Pi/2
        return Line.GetAngleWithinRange((float) Math.atan(aSlope));
    }

    private static double FSlope(float agl) {
        // Only an angle exactly equal to the float π/2 gets the vertical marker.
        if (agl == (float)Math.PI/2) {
            return Double.POSITIVE_INFINITY;
        }
        return  Math.tan(agl);
    }

    private static double FSlope(Point sPoint, Point ePoint) {
        // 若兩點 x 相同 slope 回傳正無限大 (標記垂直線)
        if (ePoint.x == sPoint.x) {
            return Double.POSITIVE_INFINITY;
        } else {
            return (ePoint.y - sPoint.y) / (ePoint.x - sPoint.x);
        }
    }

    Point intersect (Line cLine) {
        float x0, y0;
        // Returns null for parallel lines: both vertical, or slopes that differ by under 0.01
        // after Math.toDegrees. A vertical line meets the other at its own x.
        if (Double.isInfinite(slope) && Double.isInfinite(cLine.slope)) return null;
        if ((float) Math.abs(Math.toDegrees(slope)- Math.toDegrees(cLine.slope)) < 0.01f) return null;
        if (Double.isInfinite(slope)) return new Point(constant, cLine.getY(constant));
        if (Double.isInfinite(cLine.slope)) return new Point(cLine.constant, getY(cLine.constant));
        x0 = (float)((cLine.constant - constant) / (slope - cLine.slope));
        y0 = (float)(slope * x0 + constant);
        return new Point(x0, y0);
    }

    private static double FSlope(float x1, float y1, float x2, float y2) {
        // 若兩點 x 相同 slope 回傳正無限大 (標記垂直線)
        if (x2 == x1) {
            return Double.POSITIVE_INFINITY;
        } else {
            return (y2 - y1) / (x2 - x1);
        }
    }

    /**
     * Shifts by π into [-π, 0]. For example, 2.0 becomes about -1.14.
     */
    static float GetAngleNegative(float angle) {
        while (angle > 0) {
            angle = angle - (float) Math.PI;
        }
        while (angle < -Math.PI) {
            angle = angle + (float) Math.PI;
        }
        return angle;
    }

    /**
     * Shifts by π into [0, π]. For example, -1.0 becomes about 2.14.
     */
    static float GetAnglePositive(float angle) {
        while (angle > Math.PI) {
            angle = angle - (float) Math.PI;
        }
        while (angle < 0) {
            angle = angle + (float) Math.PI;
        }
        return angle;
    }

    /**
     * Shifts by π into [-π/2, π/2]. For example, 2.0 becomes about -1.14.
     */
    static float GetAngleWithinRange(float angle) {
        while (angle > Math.PI/2) {
            angle = angle - (float) Math.PI;
        }
        while (angle < -Math.PI/2) {
            angle = angle + (float) Math.PI;
        }
        return angle;
    }

}
