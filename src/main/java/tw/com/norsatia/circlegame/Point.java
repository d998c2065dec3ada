/*
 * A mutable 2D position, at the origin by default, that gives its straight-line distance to a
 * coordinate pair or another Point.
 */
package tw.com.norsatia.circlegame;

class Point {
    float x;
    float y;

    Point() {
        x = 0.0f;
        y = 0.0f;
    }

    Point(float px, float py) {
        x = px;
        y = py;
    }

    float getDistance(float px, float py) {
        return (float) Math.hypot(x - px, y - py);
    }

    float getDistance(Point other) {
        return getDistance(other.x, other.y);
    }
}
