/*
 * Static helpers shared by the game: reference screen size and frame-rate constants, alpha and
 * font sizes, and preset Paint objects picked by id. It also clamps coordinates and computes sums.
 * Screen-scale factors become Matrix objects for scaling, rotating and positioning sprites, and
 * bitmaps are decoded from drawable resources at their pixel size.
 */
package tw.com.norsatia.circlegame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import androidx.core.content.ContextCompat;

class Tools {

    private static final String TAG = "Tools";
    private static final boolean debug = false;
// game setting ---------------------------------------------------------------------
    static final int DefaultGameScreenWidth = 1080;
    /**
     * Reference resolution for layout; GetScreenRatio scales from it to the real screen.
     */
    static final int DefaultGameScreenHeight = 1920;
    static final int GameFPS = 60;
    static final int GameSPF = 17;
    static final int DefaultGameFPS = 30;

// final game setting ---------------------------------------------------------------------
    static final float MinDiffDegree = 1.0f;
    static final float MinFloat = 0.1f;
    static final float MinRadian = 0.01f;
    static final int ALPHA_OPAQUE = 255;
    static final int ALPHA_HALF_OPAQUE = 192;
    static final int ALPHA_HALF = 128;
    static final int ALPHA_SHADOW = 96;
    static final int ALPHA_HALF_TRANSPARENT = 64;
    static final int ALPHA_LIGHTER = 32;
    static final int ALPHA_LIGHTEST = 8;
    static final int ALPHA_TRANSPARENT = 0;
    static final int FONT_LARGE = 128;
    static final int FONT_ML = 96;
    static final int FONT_MML = 80;
    static final int FONT_MIDIUM = 64;
    static final int FONT_SMALL = 32;
    static final int FONT_VSMALL = 16;
    static final int LIGHTNING_THICKNESS = 7;

    // static game resources
    static final int PAINT_WALL = 71;
    /**
     * Preset ids for GetNewPaint; they must stay distinct, since each is a case label in its
     * switch.
     */
    static final int PAINT_CIRCLE = 7;
    static final int PAINT_SHADOW = 81;
    static final int PAINT_WHITE_OPAQUE = 31;
    static final int PAINT_BLACK_OPAQUE = 32;
    static final int PAINT_TEXT_RIGHT = 21;
    static final int PAINT_TEXT_CENTER = 22;
    static final int PAINT_TEXT_LEFT = 23;
    static final int PAINT_SCORE = 11;
    static final int PAINT_DEBUG = 91;
    static final int PAINT_DEBUG_TEXT = 92;
    static final int PAINT_LIGHTNING = 101;

    public Tools() {}

    /**
     * Each call builds a new Paint. An unknown id returns the plain FILL paint created first.
     */
    static Paint GetNewPaint(Context context, int paintListName) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        switch (paintListName) {
            case PAINT_LIGHTNING: {
                // A fresh Paint replaces the one above, then gets its own stroke style and a blue
                // glow with radius 16.
                paint = new Paint();
                paint.setAntiAlias(true);
                paint.setARGB(ALPHA_HALF_OPAQUE, 0, 0, 255);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(LIGHTNING_THICKNESS);
                paint.setShadowLayer(16, 0, 0, context.getColor(R.color.blue));
                break;
            }
            case PAINT_WALL: {
                paint.setAntiAlias(true);
                paint.setColor(ContextCompat.getColor(context, R.color.lightgray));
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setStrokeMiter(0);
                break;
            }
            // No colour is set here, only style, alignment and text size.
            case PAINT_CIRCLE: {
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(FONT_MIDIUM);
                break;
            }
            case PAINT_SHADOW: {
                paint.setAntiAlias(true);
                paint.setColor(Color.WHITE);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setAlpha(ALPHA_HALF);
                break;
            }
            case PAINT_WHITE_OPAQUE: {
                paint.setAntiAlias(true);
                paint.setColor(Color.WHITE);
                paint.setTextAlign(Paint.Align.CENTER);
                break;
            }
            case PAINT_BLACK_OPAQUE: {
                paint.setAntiAlias(true);
                paint.setColor(Color.BLACK);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setTextSize(FONT_LARGE);
                break;
            }
            case PAINT_TEXT_RIGHT: {
                paint.setAntiAlias(true);
                paint.setColor(Color.WHITE);
                paint.setTextAlign(Paint.Align.RIGHT);
                paint.setTextSize(FONT_SMALL);
                break;
            }
            case PAINT_TEXT_CENTER: {
                paint.setAntiAlias(true);
                paint.setColor(Color.WHITE);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(FONT_SMALL);
                break;
            }
            case PAINT_TEXT_LEFT: {
                paint.setAntiAlias(true);
                paint.setColor(Color.WHITE);
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setTextSize(FONT_SMALL);
                break;
            }
            case PAINT_SCORE: {
                paint.setAntiAlias(true);
                paint.setColor(Color.YELLOW);
                paint.setTextAlign(Paint.Align.CENTER);
                break;
            }
            case PAINT_DEBUG: {
                paint.setAntiAlias(true);
                paint.setColor(Color.YELLOW);
                paint.setStyle(Paint.Style.STROKE);
                // setColor resets alpha, so alpha is set after the colour; the second setAlpha
                // below wins, leaving 64.
                paint.setAlpha(ALPHA_HALF_OPAQUE);
                paint.setStrokeWidth(2);
                paint.setTextSize(FONT_SMALL);
                paint.setFakeBoldText(true);
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setAlpha(ALPHA_HALF_TRANSPARENT);
                break;
            }
            case PAINT_DEBUG_TEXT: {
                paint.setAntiAlias(true);
                paint.setColor(Color.YELLOW);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setAlpha(ALPHA_HALF_OPAQUE);
                paint.setStrokeWidth(2);
                paint.setTextSize(FONT_SMALL);
                paint.setFakeBoldText(true);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setAlpha(ALPHA_HALF_TRANSPARENT);
                break;
            }
            default: {
                break;
            }
        }

        return paint;
    }

    /**
     * Clamps X to [minX, maxX] and logs any change, e.g. X=-5 with range 0..100 returns 0; if minX
     * exceeds maxX, a low X returns minX.
     */
    static float GetXinBoundary(float X, float minX, float maxX) {
        if (X < minX) {
            Log.i(TAG, " x: " + X + " -> " + minX);
            X = minX;
        } else if (X > maxX) {
            Log.i(TAG, " x: " + X + " -> " + maxX);
            X = maxX;
        }
        return X;
    }

    static float GetYinBoundary(float Y, float minY, float maxY) {
        if (Y < minY) {
            Log.i(TAG, " y: " + Y + " -> " + minY);
            Y = minY;
        } else if (Y > maxY) {
            Log.i(TAG, " y: " + Y + " -> " + maxY);
            Y = maxY;
        }
        return Y;
    }

    /**
     * Sum 1+2+…+n, e.g. n=4 gives 5*4/2 = 10. The product of consecutive integers is even, so the
     * division is exact.
     */
    static int GetSequenceIntSum(int n) {
        return (n + 1) * n / 2;
    }

    /**
     * An empty array gives 0.
     */
    static int GetSum(int[] numArray) {
        int sum = 0;
        for (int i : numArray) {
            sum += i;
        }
        return sum;
    }

    /**
     * Takes the smaller axis ratio so the whole 1080x1920 layout fits, e.g. 720x1600 gives
     * min(0.667, 0.833) = 0.667.
     */
    static float GetScreenRatio(Size screenSize) {
        return Math.min((float) screenSize.width / Tools.DefaultGameScreenWidth, (float) screenSize.height / Tools.DefaultGameScreenHeight);
    }

    static Matrix GetScreenRatioMatrix(float screenRatio) {
        return Tools.ScaleMatrix(screenRatio, 0, 0);
    }

    /**
     * Uniform scale about pivot (x, y), which stays fixed.
     */
    static Matrix ScaleMatrix(float ratio, float x, float y) {
        Matrix result = new Matrix();
        //noinspection SuspiciousNameCombination
        result.setScale(ratio, ratio, x, y);
        return result;
    }

    static Matrix ScaleMatrix(float ratioX, float ratioY, float x, float y) {
        Matrix result = new Matrix();
        result.setScale(ratioX, ratioY, x, y);
        return result;
    }

    /**
     * Rotates by degree about the pivot, then translates so the pivot lands on (transX, transY);
     * e.g. pivot (10,10) and target (100,50) shift by (90,40).
     */
    static Matrix DrawMatrix(float degree, float pivotX, float pivotY, float transX, float transY) {
        Matrix result = new Matrix();
        result.setRotate(degree, pivotX, pivotY);
        result.postTranslate(transX - pivotX, transY - pivotY);
        return result;
    }

    /**
     * Translation only: moves point (x, y) onto (transX, transY).
     */
    static Matrix DrawMatrix(float x, float y, float transX, float transY) {
        Matrix result = new Matrix();
        result.postTranslate(transX - x, transY - y);
        return result;
    }

    /**
     * Looks the drawable up by name; getIdentifier returns 0 when no resource has that name.
     */
    static Bitmap GetBitmapFromDrawable(Context context, String drawableName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Turns off density scaling so the bitmap keeps the file's pixel size, and makes it
        // mutable so it can be drawn on.
        options.inScaled = false;
        options.inMutable = true;
        int resId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }

    static Bitmap GetBitmapFromDrawable(Context context, int drawableId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inMutable = true;
        return BitmapFactory.decodeResource(context.getResources(), drawableId, options);
    }
}
