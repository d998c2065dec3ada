/*
 * Carries a score popup's text, how many frames it stays shown, its paint, and its position set
 * afterwards through setXY.
 */
package tw.com.norsatia.circlegame;

import android.graphics.Paint;

class ScoreGet {
    float x;
    float y;
    String scoreGetText; // 記分牌顯示字串
    int frames; // 記分牌顯示時間 (畫格長度)
    Paint paint;

    ScoreGet(String text, int frames, Paint paint) {
        this.scoreGetText = text;
        this.frames = frames;
        this.paint = paint;
    }

    void setXY(float cx, float cy) {
        x = cx;
        y = cy;
    }
}
