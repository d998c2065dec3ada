/*
 * A mutable 2D vector used as a velocity, with in-place add, subtraction into a new vector, dot
 * product, magnitude, and conversion from per-axis energy.
 */
package tw.com.norsatia.circlegame;

class Speed {

    boolean isActive = false;
    float x;
    float y;

    Speed() {
        x = 0.0f;
        y = 0.0f;
    }

    Speed(float mx, float my) {
        x = mx;
        y = my;
    }

    void setXY(float mx, float my) {

        x = mx;
        y = my;
    }

    void stop() {
        x = 0.0f;
        y = 0.0f;
    }

    /**
     * Changes this vector in place, unlike minus, which returns a new one.
     */
    void plus(Speed diffR) {
        x += diffR.x;
        y += diffR.y;
    }

    Speed minus(Speed diffR) {
        return new Speed(x - diffR.x, y - diffR.y);
    }

    float getInnerProduct(Speed diffR) {
        return x * diffR.x + y * diffR.y;
    }

    /**
     * Inverts E = m·v² per axis, keeping the sign: v = sign(E)·sqrt(|E|/m), e.g. m=2, E.x=-8 gives
     * x=-2.
     */
    static Speed GetSpeed(float subjectM, Energy energy) {
        Speed result = new Speed();
        if (energy.x < 0) {
            result.x = -(float) Math.sqrt(-energy.x / subjectM);
        } else {
            result.x = (float) Math.sqrt(energy.x / subjectM);
        }
        if (energy.y < 0) {
            result.y = -(float) Math.sqrt(-energy.y / subjectM);
        } else {
            result.y = (float) Math.sqrt(energy.y / subjectM);
        }
        return result;
    }

    float getValue() {
        return (float) Math.hypot(x, y);
    }
}
