/*
 * Holds per-axis m·v² values that keep the sign of each velocity component; mass 4 with x speed -3
 * gives -36.
 */
package tw.com.norsatia.circlegame;

class Energy {
    float x;
    float y;

    Energy(float m, Speed s) {
        if (s.x < 0) {
            x = -m * s.x * s.x;
        } else {
            x = s.x * m * s.x;
        }
        if (s.y < 0) {
            y = -m * s.y * s.y;
        } else {
            y = s.y * m * s.y;
        }
    }

    void setXY(float newx, float newy) {
        x = newx;
        y = newy;
    }
}
