/*
 * Holds a width and height with their halves precomputed; the no-argument form is all zeros.
 */
package tw.com.norsatia.circlegame;

class Size {
    int width;
    int height;
    float halfWidth;
    float halfHeight;

    Size (int w, int h) {
        width = w;
        halfWidth = (float) w * 0.5f;
        height = h;
        halfHeight = (float) h * 0.5f;
    }
    Size() {
        width = 0;
        height = 0;
        halfWidth = 0f;
        halfHeight = 0f;
    }
}
