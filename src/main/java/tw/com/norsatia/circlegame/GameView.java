package tw.com.norsatia.circlegame;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextPaint;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Game state is shared between the main thread, which draws, handles touches and runs gameHandler,
 * and the play HandlerThread, which runs each PlayThread step; circleSparseArray doubles as the
 * lock both sides take while walking the circles.
 */
class GameView extends View {
	private static final String TAG = "GameView";
    /**
     * Compile-time switches; debug is read in buttonHit, where it makes a tap outside the button
     * wipe every saved preference.
     */
    private static final boolean debug = false;
    private static final boolean debugTimer = false;
    private static final boolean debugBlast = false;
    private static final boolean debugBounce = false;
    private static final boolean debugHitCircle = false;
    private static final boolean debugTouch = false;

    /**
     * Number of circle colours; it sizes colorCircleHit and both leaderboard arrays, and
     * drawScoreWindow draws one row per colour, so all of these stay the same length.
     */
    static final int Colors = 7;
    /**
     * Lightning lasts lightningLevel times this many physics steps; with the value 8, a lightning
     * level of 2 keeps lightning active for 16 steps (see circleHit).
     */
    static final int BASE_LIGHTNING_COUNT = 8;

    // Screen state using
    static final int SCREEN_WAIT = 0;
    /**
     * Values of screenState; onDraw and dispatchTouchEvent switch on them. SCREEN_WAIT draws only
     * the spinner because walls, paints and gap edges do not exist until initTask finishes.
     */
    private static final int SCREEN_GAME = 1;
    private static final int SCREEN_LEVEL_SCORE = 2;
    private static final int SCREEN_GG = 3;
    /**
     * Written by gameHandler, resetGame and initFinalWindow and read by onDraw, the touch handler
     * and the screenUpdate tick.
     */
    int screenState = SCREEN_WAIT;

    // Click down button
    private static final int BUTTON_NONE = -1;
    /**
     * buttonHit returns one of these; there is a single button, centred low on both the
     * level-score and the final window.
     */
    private static final int BUTTON_BOTTOM_CENTER = 0;
    /**
     * Button under the last ACTION_DOWN, kept so ACTION_UP can restore the button's opacity;
     * ACTION_CANCEL resets it to BUTTON_NONE.
     */
    private int buttonDown;

    // Handler using
    static final int GAME_AFTER_INIT = 2;
    /**
     * Message codes for gameHandler: GAME_PLAY is sent by every screen tick while isGameStart
     * holds, GAME_AFTER_INIT ends the loading screen, and LEVEL_OVER is sent by the physics step
     * once no circles remain.
     */
    private static final int GAME_PLAY = 1;
    private static final int LEVEL_OVER = 3;

    // Context
    private Context context;
    /**
     * Device size in pixels; the loading spinner, the level caption and the full-screen overlays
     * are centred on its half values.
     */
    Size screenSize;
    /**
     * Created on the constructing thread's looper and handed to SoundPlay; it turns the message
     * codes above into screen-state changes on that thread.
     */
    private Handler gameHandler;

    // Game screen
    float screenShiftX;
    /**
     * Together with screenShiftX, the letterbox offset in screen pixels set by getScreenRatio;
     * every game-unit coordinate is drawn at shift + value * screenRatio.
     */
    float screenShiftY;
    /**
     * Design screen size scaled by screenRatio, i.e. the pixel area the game occupies inside the
     * letterbox.
     */
    Size gameSize;
    private float screenRatio;
    /**
     * Scale-only matrix for screenRatio, used by getFitScreenBitmap to resize each bitmap once
     * when it is loaded.
     */
    Matrix screenRatioMatrix;
    /**
     * Set on the main thread by initTask.onPostExecute; GAME_AFTER_INIT starts play only when this
     * and sounds.isLoaded both hold.
     */
    private boolean isInitialized = false;
    /**
     * Gates circleBlast inside the physics step and makes each screen tick send GAME_PLAY;
     * LEVEL_OVER clears it.
     */
    private boolean isGameStart = false;
    /**
     * Becomes true on the first accepted tap; until then every tap goes through the branch that
     * dismisses the guide and restarts the timer.
     */
    boolean isPlayerStart = false;
    /**
     * Set by a centre hit in circleHit; while true each physics step runs lightning(), which
     * counts lightningCount down and clears this flag once the count is used up.
     */
    boolean isLightning = false;
    int lightningCount = 0;

    // Game data
    private SparseArray<Circle> circleSparseArray = new SparseArray<>();
    /**
     * Floating "+n" labels keyed by PlayThread.scoreGetId; drawGame fades each over showFrames
     * frames and deletes it when its frames reach zero.
     */
    private SparseArray<ScoreGet> scoreGetArray = new SparseArray<>();
    private Matrix buttonBottomCenterMatrix = new Matrix();
    /**
     * Stretches scoreWindowBitmap over the whole screen; built in the constructor and used for the
     * guide overlay and the final window backdrop.
     */
    private Matrix fullScreenMatrix = new Matrix();
    /**
     * Only compared with the summed ranks in checkCircles' log line; resetGame sets it back to 0.
     */
    int initTotalRanks = 0;
    /**
     * Last circle id handed out; getCircleId pre-increments, so after each reset ids start at 1
     * and 0 is never issued. Failed popups and the score window's sample circles also take ids.
     */
    private int circleArrayIdIndex = 0;
    /**
     * Children already emitted for the blast in progress; getAllRank1Angle and getBlastShiftAngle
     * derive each child's angle from it, and blastCircles returns it to 0 once all are out.
     */
    private int blastedCirclesAmount = 0;
    /**
     * Clones of circles removed by lightning, keyed by id and kept only so drawGame can fade them
     * out.
     */
    private SparseArray<Circle> lightningArray = new SparseArray<>();

    // Thread
    private long runcount = 0;

    // Handler thread
    private Handler playHandler;
    /**
     * Looper thread for physics steps; gamePlay creates a new one on every resume and pauseGame
     * quits it.
     */
    private HandlerThread playHandlerThread;
    /**
     * The step most recently posted, kept so pauseGame can remove it if it is still queued.
     */
    private PlayThread playThread;

    // Ad
	private InterstitialAd interstitialAd;
    
    // Level
    String[] level_highscore_array;
    /**
     * Display strings for the final window, filled by initFinalWindow and read by drawFinalWindow.
     */
    String highestTotalScoreText;
    String totalTimeString;
    String totalScoreText;
    String personalLeaderboard;
    String totalScoreLabel;
    String highScoreLabel;

    /**
     * Zero-based level: shown as current_level + 1, appended to KEY_LEVEL_SCORE to form each
     * level's high-score key, and used to index the per-level resource arrays.
     */
    int current_level;
    /**
     * Preferences file name and key prefixes; the rank keys get the row index appended, so
     * KEY_LEADERBOARD_RANK_SCORE + 2 holds the third row.
     */
    static final String SAVENAME = "circlegame";
    static final String KEY_CURRENT_LEVEL = "key_current_level";
    static final String KEY_LEVEL_SCORE = "key_level_score";
    /**
     * Index of the last level; resetGame keeps playing while current_level <= highest_level, so
     * the per-level resource arrays are read at indices 0 to highest_level.
     */
    final int highest_level;
    private final String levelLabel;
    private final String text_hits;
    /**
     * Stored best score of current_level, refreshed by saveLevelHighScore and shown by
     * drawScoreWindow.
     */
    private int current_level_highscore;
    /**
     * Best run total, kept apart from the leaderboard rows.
     */
    private int highestTotalScore;
    static final String KEY_HIGHEST_TOTALSCORE = "key_highest_totalscore";
    private static final String  KEY_LEADERBOARD_RANK_SCORE = "key_leaderboard_rank_score";
    private static final String KEY_LEADERBOARD_RANK_TIME = "key_leaderboard_rank_time";
    /**
     * Circles to be born this level, from circles_amount_level_list; the physics step keeps
     * calling popupCircle until levelBornCircles reaches it, and only successful births count.
     */
    private int maxCircles;
    private int levelBornCircles;
    /**
     * Rank of every circle popped in after the level's first, which initCircles makes
     * Circle.MaxRank.
     */
    int secondCircleRank;
    /**
     * Points of the current level; LEVEL_OVER adds them to totalScore, which only replayGame
     * clears.
     */
    private int score;
    private int totalScore;
    /**
     * Taps per colour, indexed by color - 1; grey circles (color 0) are not counted.
     */
    private int [] colorCircleHit;
    /**
     * Controls the "Level n" caption in drawGame; set for each new level and cleared on the final
     * window.
     */
    boolean isLevelShow;
    /**
     * Milliseconds summed from timerStart at each LEVEL_OVER and formatted by ToTimeString for the
     * final window.
     */
    private long totalTime;
    /**
     * Top-score table, best first, with totalTimeStringArray as its parallel time column; both
     * have Colors rows and initFinalWindow rewrites all of them to preferences.
     */
    private int [] highestTotalScoreArray;
    private String [] totalTimeStringArray;
    /**
     * Row of this run in the table, drawn in yellow; it is only assigned when the run beats a row.
     */
    int currentRanking;
    SharedPreferences preferences;
    /**
     * Rank used for the circles born after the first, one entry per level.
     */
    private int [] secondCircleRankArray;

    // Wall
    private Path foreTopWall;
    private Path rearTopWall;
    private Path leftWall;
    private Path bottomWall;
    private Path rightWall;
    /**
     * topWallY and halfWallWidth are in game units, unlike the wall Paths above, which are built
     * in screen pixels.
     */
    float topWallY;
    float halfWallWidth;

    // Edge
    Point leftEdge;
    /**
     * leftEdge and rightEdge are the ends of the gap in the top wall, in game units; circles cross
     * the wall only between them, and both act as round caps of radius halfWallWidth.
     */
    Point rightEdge;

    // Timer
    private Long timerStart = 0L;
    /**
     * While true, updateTimer refreshes gameTimer and reposts itself every second; once false (and
     * timerZeroFlag is off) the chain ends at its next run.
     */
    private boolean timerFlag = false;
    private boolean timerZeroFlag = false; // for UI not to add up before timer start
    /**
     * Text drawn in the timer slot, as mm:ss.
     */
    private String gameTimer = "00:00";
    /**
     * timerHandler and updateTimer are made once by setTimer; runTimer removes before posting so a
     * single chain is pending.
     */
    Handler timerHandler;
    Runnable updateTimer;

    // Loading
    private Bitmap loadingBitmap;
    /**
     * Spinner angle in degrees and a frame counter, both advanced by onDraw while in SCREEN_WAIT.
     */
    float loadingDegree = 0;
    int loadingCount = 0;
    /**
     * Degrees added per spinner step, read from an integer resource.
     */
    private float waitingRotateDegree;

    // Property
    private float wallWidth;
    /**
     * Width of the top-wall gap and of every wall, in game units from integer resources;
     * halfGapWidth places leftEdge and rightEdge.
     */
    private float gapWidth;
    float halfGapWidth;
    /**
     * Space above the top wall, a percentage resource of the design height; initGame copies it
     * into topWallY.
     */
    private float topSpaceHeight;

    // Click variables
    private int pointerId = -1;
    /**
     * Circle chosen by circleHit on the main thread and consumed by circleBlast on the play
     * thread; -1 means no tap is pending.
     */
    private int tappedCircleId = -1;
    /**
     * Screen position of the last hit tap; blastReset clears it together with the pending tap.
     */
    private Point tappedPoint;
    /**
     * Screen position of the tap that started play.
     */
    private Point originTapPoint;
    /**
     * hitPoint1 and hitPoint2 are the endpoints computed by drawLine.
     */
    Point hitPoint1;
    Point hitPoint2;
    /**
     * True while the first-level guide overlay is up; the first tap dismisses it without hitting a
     * circle.
     */
    private boolean guideMode;

    // Ratio
    final float blastEnergyRatio;
    /**
     * blastEnergyRatio and expandEnergyRatio come from percent resources, so 25 becomes 0.25; both
     * are multiplied by 6 where they are used.
     */
    final float expandEnergyRatio;

    // Math
    final float fullCircle;

    // Draw
    private Handler screenHandler;
    /**
     * Self-reposting main-thread tick, every Tools.GameSPF ms, built by screenPlay.
     */
    private Runnable screenUpdate;

    // Score get fade out
    int showFrames;
    /**
     * showFrames is how many draws a score label lives, half of Tools.GameFPS rounded down (30 at
     * 60); alphaGone is the alpha lost per draw, rounded up, so an ALPHA_OPAQUE of 255 over 30
     * frames gives ceil(8.5) = 9.
     */
    int alphaGone;

    // Boom!
    private Circle blastCircle;
    /**
     * blastCircle is the circle being split inside a physics step; blastedCircle is a clone left
     * for drawGame to fade, which nulls it once faint enough.
     */
    private Circle blastedCircle;

    // Float window
    Paint paintScreen;
    /**
     * Paint for full-screen overlays; scoreWindowBitmap is already scaled by screenRatio.
     */
    Bitmap scoreWindowBitmap;
    private Paint paintButtonText;
    /**
     * Button centre in screen pixels, at the horizontal middle and 86% down the game area.
     */
    private int buttonBottomCenterX;
    private int buttonBottomCenterY;
    private Bitmap buttonBottomCenterBitmap;
    private Paint paintButtonBottomCenter;
    private Paint paintHighScoreText;
    private Paint paintHighScore;
    private String levelHighScoreLabel;
    /**
     * Label and value columns of the score window in screen pixels, set by initScoreWindow;
     * drawFinalWindow reuses them.
     */
    private int levelHighScoreLabelX;
    private int levelHighScoreLabelY;
    private int levelHighScoreX;
    private int levelHighScoreY;

    // Paints
    private Paint paintScore;
    private Paint paintTimer;
    private Paint paintHWalls;
    private Paint paintTopWalls;
    private Paint paintVWalls;
    private Paint paintScoreGet;
    private Paint paintLightning;
    private Paint paintLight;
    private TextPaint paintGuide;
    private Paint paintLevel;
    private Paint paintDebug;
    private Paint paintDebugText;
    private Paint paintGame;

    // Positions
    private float scoreX;
    /**
     * Text anchors in screen pixels set by initGame: score at a quarter of the game width, timer
     * at three quarters, both at half of the top space plus one text height.
     */
    private float scoreY;
    private float timerX;
    private float timerY;
    /**
     * The gap between leftEdge and rightEdge in screen pixels, where the lightning line is drawn.
     */
    private float lightningStartX;
    private float lightningStartY;
    private float lightningEndX;
    private float lightningEndY;

    // Blast amounts
    private int[] blastRank1Amount;
    /**
     * blastRank1Amount is the count of rank-1 children, blast2ndRank the rank of the second group
     * and blastRank2ndAmount its size; all three share the index rankIndex[rank - 1] + hitIndex -
     * 1.
     */
    private int[] blast2ndRank;
    private int[] blastRank2ndAmount;

    // Index
    private int [] rankIndex;

    // Sound
    private SoundPlay sounds;

    /**
     * Result of the latest popupCircle; checkCircles skips its jump test on such frames.
     */
    boolean isPopupFrame; // debug test use

    /**
     * Does everything that needs no layout work: resources, saved scores and the leaderboard,
     * bitmap scaling, gameHandler and the timer, then starts initTask for walls, sounds and the
     * first circle. screenRatio has to be set before the first getFitScreenBitmap call, which is
     * why getScreenRatio runs ahead of the bitmap loading.
     */
    public GameView(Context tx, InterstitialAd ad, Size size) {
        super(tx);
        Log.d(TAG, "GameView constructed! ----------------------------");
        context = tx;
        interstitialAd = ad;
        screenSize = size;
        paintGame = Tools.GetNewPaint(context, Tools.PAINT_TEXT_CENTER);
        paintDebug = Tools.GetNewPaint(context, Tools.PAINT_DEBUG);
        paintDebugText = Tools.GetNewPaint(context, Tools.PAINT_DEBUG_TEXT);
        secondCircleRankArray = context.getResources().getIntArray(R.array.second_circle_rank_level_list);
        blastEnergyRatio = context.getResources().getInteger(R.integer.blast_energy_ratio) * 0.01f;
        expandEnergyRatio = context.getResources().getInteger(R.integer.expand_energy_ratio) * 0.01f;
        fullCircle = (float) Math.PI * 2;
        showFrames = (int) Math.floor(0.5 * Tools.GameFPS);
        alphaGone = (int) Math.ceil(Tools.ALPHA_OPAQUE / (float) showFrames);
        highestTotalScoreArray = new int[Colors];
        totalTimeStringArray = new String[Colors];

        // Every read and write of saved progress goes through this one private preferences file.
        preferences = context.getSharedPreferences(SAVENAME, Context.MODE_PRIVATE);
        current_level = 0;
        // current_level is 0 here, so this reads level 0's stored best.
        current_level_highscore = preferences.getInt(KEY_LEVEL_SCORE + current_level, 0);
        highestTotalScore = preferences.getInt(KEY_HIGHEST_TOTALSCORE, 0);
        // Rows 0 to 2 fall back to default scores and times from resources when nothing is stored;
        // later rows default to 0 and "00:00".
        for (int i=0; i<highestTotalScoreArray.length; i++) {
            switch (i) {
                case 0:
                    int default_first_score = context.getResources().getInteger(R.integer.default_first_score);
                    highestTotalScoreArray[i] = preferences.getInt(KEY_LEADERBOARD_RANK_SCORE +i, default_first_score);
                    String default_first_score_time = context.getResources().getString(R.string.default_first_score_time);
                    totalTimeStringArray[i] = preferences.getString(KEY_LEADERBOARD_RANK_TIME +i, default_first_score_time);
                    break;
                case 1:
                    int default_second_score = context.getResources().getInteger(R.integer.default_second_score);
                    highestTotalScoreArray[i] = preferences.getInt(KEY_LEADERBOARD_RANK_SCORE +i, default_second_score);
                    String default_second_score_time = context.getResources().getString(R.string.default_second_score_time);
                    totalTimeStringArray[i] = preferences.getString(KEY_LEADERBOARD_RANK_TIME +i, default_second_score_time);
                    break;
                case 2:
                    int default_third_score = context.getResources().getInteger(R.integer.default_third_score);
                    highestTotalScoreArray[i] = preferences.getInt(KEY_LEADERBOARD_RANK_SCORE +i, default_third_score);
                    String default_third_score_time = context.getResources().getString(R.string.default_third_score_time);
                    totalTimeStringArray[i] = preferences.getString(KEY_LEADERBOARD_RANK_TIME +i, default_third_score_time);
                    break;
                default:
                    highestTotalScoreArray[i] = preferences.getInt(KEY_LEADERBOARD_RANK_SCORE +i, 0);
                    totalTimeStringArray[i] = preferences.getString(KEY_LEADERBOARD_RANK_TIME +i, "00:00");
            }
        }

        levelLabel = context.getResources().getString(R.string.level_label);
        text_hits = context.getResources().getString(R.string.hits_text);
        highest_level = context.getResources().getInteger(R.integer.highest_level);
        // Level-0 values; resetGame reloads both for every later level.
        maxCircles = context.getResources().getIntArray(R.array.circles_amount_level_list)[current_level];
        levelBornCircles = 0;
        secondCircleRank = secondCircleRankArray[current_level];
        score = 0;
        totalScore = 0;
        colorCircleHit = new int[Colors];
        isLevelShow = true;
        for (int j=0; j<colorCircleHit.length; j++) {
            colorCircleHit[j] = 0;
        }

        // Also sets screenShiftX/Y and gameSize, which the wall and text layout read later.
        screenRatio = getScreenRatio(screenSize);
        screenRatioMatrix = Tools.GetScreenRatioMatrix(screenRatio);
        loadingBitmap = Tools.GetBitmapFromDrawable(context, R.drawable.loading);
        // The scaled copy replaces the source bitmap.
        loadingBitmap = getFitScreenBitmap(loadingBitmap);

        waitingRotateDegree = context.getResources().getInteger(R.integer.screen_waiting_rotate_degree);
        paintScreen = Tools.GetNewPaint(context, Tools.PAINT_SHADOW);
        scoreWindowBitmap = Tools.GetBitmapFromDrawable(context, R.drawable.score_window);
        scoreWindowBitmap = getFitScreenBitmap(scoreWindowBitmap);
        // setConcat applies its second matrix first: the bitmap is stretched about its own centre
        // to the full screen size, then Tools.DrawMatrix is given that centre and the screen
        // centre to place it.
        fullScreenMatrix.setConcat(Tools.DrawMatrix(scoreWindowBitmap.getWidth() * 0.5f, scoreWindowBitmap.getHeight() * 0.5f, screenSize.halfWidth, screenSize.halfHeight),
                Tools.ScaleMatrix((float) screenSize.width / scoreWindowBitmap.getWidth(), (float) screenSize.height / scoreWindowBitmap.getHeight(),
                        scoreWindowBitmap.getWidth() * 0.5f, scoreWindowBitmap.getHeight() * 0.5f));

        // Handles the three message codes on the looper of the thread that builds the view.
        gameHandler = new Handler(new Handler.Callback() {
            // main thread
            @Override
            public boolean handleMessage(Message msg) {
                Log.i(TAG, "    Get gameHandler message: " + msg.what + " !!!!!!");
                switch(msg.what) {
                    // A new PlayThread object is built every tick and only posted as a Runnable to
                    // the play looper; locking playHandler needs gamePlay to have run first.
                    case GAME_PLAY:
                        synchronized (playHandler) {
                            playThread = new PlayThread();
                            playHandler.post(playThread);
                        }
                        break;
                    // Play starts only once initTask has finished and the sounds report loaded; a
                    // message arriving before both hold changes nothing, so one has to come after
                    // the later of the two.
                    case GAME_AFTER_INIT:
                        if (isInitialized && sounds.isLoaded) {
                            isGameStart = true;
                            screenState = SCREEN_GAME;
                        }
                        break;
                    // Ends a level: stop the screen tick so no further GAME_PLAY is sent, fold
                    // score and elapsed time into the run totals, stop the timer and lightning,
                    // and save the level best, which also refreshes the value the score window
                    // shows.
                    case LEVEL_OVER:
                        screenState = SCREEN_LEVEL_SCORE;
                        screenHandler.removeCallbacks(screenUpdate);
                        Log.i(TAG, "    level end!!!!!!");
                        totalScore += score;
                        // Time since the last startTimer, e.g. started at 10 000 ms and ended at
                        // 95 000 ms adds 85 000 ms.
                        totalTime += (System.currentTimeMillis() - timerStart);
                        stopTimer();
                        isGameStart = false;
                        isLightning = false;
                        lightningCount = 0;
                        sounds.play(SoundPlay.LEVEL_SCORE, SoundPlay.LOOP_ONCE);
                        saveLevelHighScore();
                        initScoreWindow();
                        break;
                }
                // Returning false also lets the Handler's own handleMessage run, which does
                // nothing for a plain Handler.
                return false;
            }
        });

        // The timer runnable must exist before resetGame or the first tap calls startTimer.
        setTimer();

        // AsyncTask runs initGame off the main thread; onPostExecute reports back with
        // GAME_AFTER_INIT.
        new initTask().execute();
    }

    /**
     * Requests the next interstitial; called after init and whenever a level starts, so showAd
     * finds an ad loaded if the request has finished.
     */
    void loadAd() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Without a loaded ad the next level starts at once; otherwise only the ad is shown here.
     */
    void showAd() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            // ad not load, start next level
            resetGame();
        }
    }
    
    /**
     * Fits the design screen into the device keeping its aspect ratio: the smaller axis ratio wins
     * and the spare pixels on the other axis are split evenly into screenShiftX or screenShiftY.
     * With widthRatio 1.5 and heightRatio 1.2 the ratio is 1.2, and (1.5 - 1.2) * width * 0.5 is
     * half of the screen width the scaled game leaves unused.
     */
    private float getScreenRatio(Size screen) {
        float ratio;
        float widthRatio = (float) screen.width / Tools.DefaultGameScreenWidth;
        float heightRatio = (float) screen.height / Tools.DefaultGameScreenHeight;
        if (widthRatio > heightRatio) {
            ratio = heightRatio;
            screenShiftX = (widthRatio - ratio) * Tools.DefaultGameScreenWidth * 0.5f;
            screenShiftY = 0;
        } else {
            ratio = widthRatio;
            screenShiftX = 0;
            screenShiftY = (heightRatio - ratio) * Tools.DefaultGameScreenHeight * 0.5f;
        }
        gameSize = new Size((int) (Tools.DefaultGameScreenWidth * ratio), (int) (Tools.DefaultGameScreenHeight * ratio));
        return ratio;
    }

    /**
     * Starting at -1 lets resetGame's increment land on level 0; run totals are cleared here
     * because resetGame only clears per-level data.
     */
    void replayGame() {
        Log.i(TAG, "Replay! ------------------------------ replay");
        current_level = -1;
        totalScore = 0;
        totalTime = 0;
        resetGame();
    }

    /**
     * Advances to the next level and either rebuilds its state or, past highest_level, shows the
     * final window; totalScore and totalTime carry over. With highest_level 4, the call made while
     * on level 4 moves to 5 and ends the run.
     */
    void resetGame() {
        // level up
        Log.i(TAG, "Game data reset! current level= " + current_level + " ------------------------------ game data reset");
        current_level += 1;
        if (current_level <= highest_level) {
            secondCircleRank = secondCircleRankArray[current_level];
            maxCircles = context.getResources().getIntArray(R.array.circles_amount_level_list)[current_level];
            levelBornCircles = 0;
            score = 0;
            for (int j=0; j<colorCircleHit.length; j++) {
                colorCircleHit[j] = 0;
            }
            // Physics state is cleared before initCircles so the new first circle is not tested
            // against leftovers and receives id 1.
            circleSparseArray.clear();
            circleArrayIdIndex = 0;
            scoreGetArray.clear();
            lightningArray.clear();
            isGameStart = true;
            screenState = SCREEN_GAME;
            initTotalRanks = 0;
            isLevelShow = true;
            guideMode = false;
            pointerId = -1;
            initCircles();
            showTimerZero();
            startTimer();
            // Removing before posting keeps one screenUpdate chain; LEVEL_OVER had removed it.
            screenHandler.removeCallbacks(screenUpdate);
            screenHandler.postDelayed(screenUpdate, Tools.GameSPF);
            loadAd();
        } else {
            // game finish!
            screenState = SCREEN_GG;
            initFinalWindow();
            sounds.play(SoundPlay.TOTAL_SCORE, SoundPlay.LOOP_ONCE);
        }
    }

    /**
     * Starts a fresh looper thread for physics steps at maximum priority; playHandler must exist
     * before any GAME_PLAY message is handled.
     */
    void gamePlay() {
        Log.i(TAG, "Game handler start! ------------------------------ game handler start");
        playHandlerThread = new HandlerThread("PlayHandlerThread");
        playHandlerThread.setPriority(Thread.MAX_PRIORITY);
        playHandlerThread.start();
        playHandler = new Handler(playHandlerThread.getLooper());
    }

    /**
     * Restart order: timer flag, screen tick, then the play thread; the tick is posted with a
     * delay, so playHandler exists by its first GAME_PLAY.
     */
    void resumeGame() {
        Log.i(TAG, "Game resume! ------------------------------ game resume");
        resumeTimer();
        screenPlay();
        gamePlay();
    }

    /**
     * Saves the level best, clears the timer flag, drops a queued physics step, lets the play
     * looper finish and quit, and stops the screen tick.
     */
    void pauseGame() {
        Log.i(TAG, "Game pause! ------------------------------ game pause");
        saveLevelHighScore();
        pauseTimer();
        if (playHandler != null) {
            playHandler.removeCallbacks(playThread);
        }
        if (playHandlerThread != null) {
            // quitSafely runs messages already due before the looper stops; a later gamePlay
            // builds a new thread.
            playHandlerThread.quitSafely();
        }
        if (screenHandler != null) {
            screenHandler.removeCallbacks(screenUpdate);
        }
    }


    /**
     * sounds stays null until initTask has run, hence the check.
     */
    void releaseResources() {
        if (sounds != null) {
            sounds.release();
        }
    }

    // Save current level
    private void saveCurrentLevel() {
        writeGameState(KEY_CURRENT_LEVEL, current_level);
    }

    /**
     * Only a strictly higher score overwrites the stored best, so a tie keeps the old one; either
     * way current_level_highscore ends up holding the level's best for drawScoreWindow.
     */
    private void saveLevelHighScore() {
        current_level_highscore = preferences.getInt(KEY_LEVEL_SCORE + current_level, 0);
        if (score > current_level_highscore) {
            current_level_highscore = score;
            writeGameState(KEY_LEVEL_SCORE + current_level, score);
        }
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    private void writeGameState(String key, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * String counterpart of the int writer, used for leaderboard times.
     */
    private void writeGameState(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Builds the final window: format the run totals, insert them into the leaderboard, save every
     * row and the best total, read each level's stored best, and lay out the replay button.
     */
    private void initFinalWindow() {
        screenState = SCREEN_GG;
        isLevelShow = false;
        totalScoreLabel = context.getResources().getString(R.string.total_Score_label);
        totalScoreText = "" + totalScore;
        totalTimeString = ToTimeString(totalTime);

        personalLeaderboard = context.getResources().getString(R.string.hightest_total_Score_label);
        // Insertion into the sorted table: the first row the run strictly beats takes the run, and
        // that row and all below move down one place, dropping the last. Rows 500, 400, 300, 0 and
        // a total of 350 give 500, 400, 350, 300; a total equal to a row lands below it.
        for (short b=0; b<highestTotalScoreArray.length; b++) {
            if (totalScore > highestTotalScoreArray[b]) {
                // shift lower ranks down by one
                for (short c=(short)(highestTotalScoreArray.length-1); c>b; c--) {
                    // Copying from the bottom up moves each row before it is overwritten.
                    highestTotalScoreArray[c] = highestTotalScoreArray[c -1];
                    totalTimeStringArray[c] = totalTimeStringArray[c -1];
                }
                currentRanking = b;
                highestTotalScoreArray[b] = totalScore;
                totalTimeStringArray[b] = totalTimeString;
                break;
            }
        }
        // All rows are rewritten even when nothing moved.
        for (int k=0; k<highestTotalScoreArray.length; k++) {
            writeGameState(KEY_LEADERBOARD_RANK_SCORE +k, highestTotalScoreArray[k]);
            writeGameState(KEY_LEADERBOARD_RANK_TIME +k, totalTimeStringArray[k]);
        }
        if (totalScore > highestTotalScore) {
            highestTotalScore = totalScore;
            writeGameState(KEY_HIGHEST_TOTALSCORE, highestTotalScore);
        }
        highScoreLabel = context.getResources().getString(R.string.high_score_label);
        // Holds the stored best of levels 0 to highest_level - 1.
        level_highscore_array = new String[highest_level];
        for (int z=0; z<highest_level; z++) {
            int level_score = preferences.getInt(KEY_LEVEL_SCORE + z, 0);
            level_highscore_array[z] = "" + level_score;
        }

        paintButtonText = Tools.GetNewPaint(context, Tools.PAINT_TEXT_CENTER);
        paintButtonText.setTextSize(64 * screenRatio);
        // Same button layout as initScoreWindow: centred horizontally, 86% down the game area.
        buttonBottomCenterX = (int) (screenShiftX + gameSize.halfWidth);
        buttonBottomCenterY = (int) (screenShiftY + gameSize.height * 0.86f);
        paintButtonBottomCenter = Tools.GetNewPaint(context, Tools.PAINT_BLACK_OPAQUE);
        buttonBottomCenterBitmap = Tools.GetBitmapFromDrawable(context, R.drawable.button_center);
        buttonBottomCenterBitmap = getFitScreenBitmap(buttonBottomCenterBitmap);
        buttonBottomCenterMatrix = Tools.DrawMatrix(buttonBottomCenterBitmap.getWidth() * 0.5f,
                buttonBottomCenterBitmap.getHeight() * 0.5f, buttonBottomCenterX, buttonBottomCenterY);
        // postInvalidate may be called from any thread; the new screenState shows on the next
        // draw.
        postInvalidate();
    }

    /**
     * Lays out the level-score window in screen pixels: a label column at design x 270 plus two
     * wall widths, a value column at design x 810 minus two wall widths, the first row one text
     * height below the top wall, and the shared bottom button.
     */
    private void initScoreWindow() {
        paintHighScoreText = Tools.GetNewPaint(context, Tools.PAINT_TEXT_CENTER);
        paintHighScoreText.setTextSize(64 * screenRatio);
        paintHighScore = Tools.GetNewPaint(context, Tools.PAINT_TEXT_CENTER);
        paintHighScore.setTextSize(64 * screenRatio);
        levelHighScoreLabel = context.getResources().getString(R.string.high_score_label);
        levelHighScoreLabelX = (int) (screenShiftX + (270 + wallWidth * 2) * screenRatio);
        levelHighScoreLabelY = (int) (screenShiftY + (topSpaceHeight + wallWidth * 2) * screenRatio + paintHighScoreText.getTextSize());
        levelHighScoreX = (int) (screenShiftX + (810.0f - wallWidth * 2) * screenRatio);
        levelHighScoreY = levelHighScoreLabelY;

        paintButtonText = Tools.GetNewPaint(context, Tools.PAINT_TEXT_CENTER);
        paintButtonText.setTextSize(64 * screenRatio);
        buttonBottomCenterX = (int) (screenShiftX + gameSize.halfWidth);
        buttonBottomCenterY = (int) (screenShiftY + gameSize.height * 0.86f);
        paintButtonBottomCenter = Tools.GetNewPaint(context, Tools.PAINT_BLACK_OPAQUE);
        buttonBottomCenterBitmap = Tools.GetBitmapFromDrawable(context, R.drawable.button_center);
        buttonBottomCenterBitmap = getFitScreenBitmap(buttonBottomCenterBitmap);
        buttonBottomCenterMatrix = Tools.DrawMatrix(buttonBottomCenterBitmap.getWidth() * 0.5f,
                buttonBottomCenterBitmap.getHeight() * 0.5f, buttonBottomCenterX, buttonBottomCenterY);
        postInvalidate();
    }

    /**
     * Returns a copy scaled by screenRatio with filtering off; callers keep only the copy.
     */
    private Bitmap getFitScreenBitmap(Bitmap src) {
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(),
                src.getHeight(), screenRatioMatrix, false);
    }

    /**
     * A level starts with one circle of the largest rank, born at the top wall height.
     */
    private void initCircles() {
        Log.i(TAG, "    init level first circle! --------------- init");
        popupCircle(topWallY, Circle.MaxRank);
    }

    /**
     * Tries to add one circle born at topY; a birth overlapping any live circle is dropped and
     * false returned. levelBornCircles counts only successes, so the physics step simply tries
     * again next tick, though the id is used up either way.
     */
    private boolean popupCircle(float topY, int circleRank) {
        boolean popUpSuccess = false;
        int circleId = getCircleId();
        Circle circle = new Circle(context, circleId, circleRank);
        circle.setBoundary(topWallY, halfWallWidth, wallWidth);
        circle.bornAt(gameSize, topY);
        // Linear scan against every live circle; with an empty array the birth succeeds.
        for (int i=0; i<circleSparseArray.size(); i++) {
            Circle circleFore = circleSparseArray.valueAt(i);
            if (circle.isCollide(circleFore)) {
                Log.i(TAG, "  Popup circle collide!!! id= " + circle.id + " radius= " + circle.radius + " @" + circle.x + "," + circle.y + " collide fore circle id= " + circleFore.id + " radius= " + circleFore.radius + " @" + circleFore.x + "," + circleFore.y);
                circle = null;
                break;
            }
        }
        if (circle != null) {
            Log.i(TAG, "  Popup circle success! id= " + circleId + " radius= " + circle.radius + " @" + circle.x + "," + circle.y + " speed= " + circle.speed.x + "," + circle.speed.y);
            circleSparseArray.put(circleId, circle);
            levelBornCircles++;
            popUpSuccess = true;
        }
        isPopupFrame = popUpSuccess; // debug test use
        return popUpSuccess;
    }

    private int getCircleId() {
        return ++circleArrayIdIndex;
    }

    /**
     * Builds the main-thread tick that reposts itself every Tools.GameSPF ms: during play it
     * requests a physics step, while loading it only redraws the spinner, and in other states it
     * just reposts.
     */
    void screenPlay() {
        screenHandler = new Handler();
        screenUpdate = new Runnable() {
            @Override
            public synchronized void run() {
                runcount++;
                if (isGameStart) {
                    gameHandler.sendEmptyMessage(GAME_PLAY);
                } else if (screenState == SCREEN_WAIT) {
                    postInvalidate();
                }
                screenHandler.postDelayed(screenUpdate, Tools.GameSPF);
            }
        };
        screenHandler.removeCallbacks(screenUpdate);
        screenHandler.postDelayed(screenUpdate, Tools.GameSPF);
    }

    /**
     * The level-score window is drawn over the frozen game, while the final window replaces the
     * game and keeps only the walls.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        switch (screenState) {
            case SCREEN_WAIT:
                // The spinner rotates about its own centre, placed at the screen centre.
                Matrix matrix = Tools.DrawMatrix(loadingDegree, loadingBitmap.getWidth() * 0.5f,
                        loadingBitmap.getHeight() * 0.5f, screenSize.halfWidth, screenSize.halfHeight);
                canvas.drawBitmap(loadingBitmap, matrix, paintGame);
                // rotate the loading icon every few frames
                if (loadingCount > 2) {
                    // loadingCount runs 0, 1, 2, 3 and the angle advances on the fourth draw, so
                    // the icon turns by waitingRotateDegree every four frames.
                    loadingDegree += waitingRotateDegree;
                    loadingCount = 0;
                } else {
                    loadingCount += 1;
                }
                break;
            case SCREEN_GAME:
                drawGame(canvas);
                break;
            case SCREEN_LEVEL_SCORE:
                drawGame(canvas);
                drawScoreWindow(canvas);
                break;
            case SCREEN_GG:
                drawWalls(canvas);
                drawFinalWindow(canvas);
                break;
        }
    }

    /**
     * The wall Paths are already in screen pixels; the top wall is two Paths with the gap between
     * them.
     */
    private void drawWalls(Canvas canvas) {
        canvas.drawPath(foreTopWall, paintTopWalls);
        canvas.drawPath(rearTopWall, paintTopWalls);
        canvas.drawPath(leftWall, paintVWalls);
        canvas.drawPath(bottomWall, paintHWalls);
        canvas.drawPath(rightWall, paintVWalls);
    }

    /**
     * Draws one game frame: walls, live circles under the array lock, the fading blasted clone,
     * fading lightning victims and score labels, the lightning line, the gap edges, texts and the
     * optional guide. Circle positions are game units mapped as shift + value * screenRatio.
     */
    private void drawGame(Canvas canvas) {
        drawWalls(canvas);
        // The play thread adds and deletes circles while holding the array.
        synchronized (circleSparseArray) {
            for (int i=0; i<circleSparseArray.size(); i++) {
                Circle circle = circleSparseArray.valueAt(i);
                float radius = circle.radius * screenRatio;
                canvas.drawCircle(screenShiftX + circle.x * screenRatio, screenShiftY + circle.y * screenRatio, radius, circle.paint);
            }
        }
        // The field is copied to a local before the null check and used as the lock.
        Circle blasted = blastedCircle;
        if (blasted != null) {
            synchronized (blasted) {
                // fade out the blasted circle
                float x = screenShiftX + blastedCircle.x * screenRatio;
                float y = screenShiftY + blastedCircle.y * screenRatio;
                // Alpha drops by ALPHA_LIGHTER per draw; the clone is released once it is no more
                // than one step from invisible.
                blastedCircle.paint.setAlpha(blastedCircle.paint.getAlpha() - Tools.ALPHA_LIGHTER);
                canvas.drawCircle(x, y, blastedCircle.radius * screenRatio, blastedCircle.paint);
                if (blastedCircle.paint.getAlpha() <= Tools.ALPHA_LIGHTER) {
                    blastedCircle = null;
                }
            }
        }
        if (screenState == SCREEN_GAME) {
            // Finished fades are collected and removed after the loop so deletion does not shift
            // the indices being walked.
            SparseIntArray deleteArray = new SparseIntArray();
            for (int i=0; i<lightningArray.size(); i++) {
                Circle circle = lightningArray.valueAt(i);
                float x = screenShiftX + circle.x * screenRatio;
                float y = screenShiftY + circle.y * screenRatio;
                circle.paint.setAlpha(circle.paint.getAlpha() - Tools.ALPHA_LIGHTEST);
                canvas.drawCircle(x, y, circle.radius * screenRatio, circle.paint);
                if (circle.paint.getAlpha() <= Tools.ALPHA_LIGHTEST) {
                    deleteArray.put(deleteArray.size(), circle.id);
                }
            }
            deleteLightningCircles(deleteArray);
        }
        if (screenState == SCREEN_GAME) {
            for (int i=0; i<scoreGetArray.size(); i++) {
                ScoreGet scoreGet = scoreGetArray.valueAt(i);
                int key = scoreGetArray.keyAt(i);
                if (scoreGet.frames > 0) {
                    // Alpha is the frames left times alphaGone, e.g. 10 frames with alphaGone 9
                    // gives 90, falling linearly toward 0.
                    scoreGet.paint.setAlpha(scoreGet.frames * alphaGone);
                    canvas.drawText(scoreGet.scoreGetText, scoreGet.x, scoreGet.y, scoreGet.paint);
                    scoreGet.frames--;
                } else {
                    scoreGetArray.delete(key);
                }
            }
        }
        // Two paints stroke the same segment across the gap while lightning lasts.
        if (isLightning) {
            canvas.drawLine(lightningStartX, lightningStartY, lightningEndX, lightningEndY, paintLightning);
            canvas.drawLine(lightningStartX, lightningStartY, lightningEndX, lightningEndY, paintLight);
        }
        // Small dots at the gap edges in the lightning paint, drawn every frame.
        canvas.drawCircle(screenShiftX + leftEdge.x * screenRatio, screenShiftY + leftEdge.y * screenRatio, 2.0f, paintLightning);
        canvas.drawCircle(screenShiftX + rightEdge.x * screenRatio, screenShiftY + rightEdge.y * screenRatio, 2.0f, paintLightning);
        if (isLevelShow) {
            canvas.drawText(levelLabel + " " + (current_level + 1), screenSize.halfWidth,
                    screenShiftY + paintLevel.getTextSize() * 1.3f, paintLevel);
        }
        canvas.drawText("" + score, scoreX, scoreY, paintScore);
        canvas.drawText(gameTimer, timerX, timerY, paintTimer);
        // The guide is only shown while at least one circle exists.
        if (guideMode && circleSparseArray.size() != 0) {
            canvas.drawBitmap(scoreWindowBitmap, fullScreenMatrix, paintScreen);
            drawLineFeedText(canvas, context.getResources().getString(R.string.guide_text), screenSize.halfWidth,
                    screenSize.halfHeight - paintGuide.getTextSize() * 0.4f, paintGuide);
        }
    }

    /**
     * deleteArray works as a list: keys 0..n-1 in insertion order, values are circle ids.
     */
    private void deleteLightningCircles(SparseIntArray deleteArray) {
        for (int j=0; j<deleteArray.size(); j++) {
            lightningArray.delete(deleteArray.get(j));
        }
    }

    /**
     * Each line is drawn at the same x, moving down by the text size plus 1.5 descents.
     */
    private void drawLineFeedText(Canvas canvas, String text, float x, float y, Paint paint) {
        String[] lines = text.split("\n");
        for (String line : lines) {
            canvas.drawText(line, x, y, paint);
            y = (float) (y + (paint.getTextSize() + paint.descent() * 1.5));
        }
    }

    /**
     * Samples the line at game x 0 and 1920 and scales by screenRatio without the letterbox shift;
     * the endpoints are kept in hitPoint1 and hitPoint2.
     */
    private void drawLine(Canvas canvas, Line line, Paint paint) {
        hitPoint1 = new Point(0.0f, line.getY(0.0f));
        hitPoint2 = new Point(1920.0f, line.getY(1920.0f));
        canvas.drawLine(hitPoint1.x * screenRatio, hitPoint1.y * screenRatio, hitPoint2.x * screenRatio,
                hitPoint2.y * screenRatio, paint);
    }

    /**
     * Draws the level's best score, then one row per colour: a sample circle of that colour's rank
     * and this level's tap count beside it, each row lower by the text size plus 80 design units.
     * The sample circles are built anew on every draw and each takes a circle id.
     */
    private void drawScoreWindow(Canvas canvas) {
        canvas.drawText(levelHighScoreLabel, levelHighScoreLabelX, levelHighScoreLabelY, paintHighScoreText);
        canvas.drawText("" + current_level_highscore, levelHighScoreX, levelHighScoreY, paintHighScore);
        int y = levelHighScoreLabelY - 40;
        // Walking k from Colors down to 1 puts the last colour on the top row.
        for (int k=Colors; k>0; k--) {
            int[] colorRank = context.getResources().getIntArray(R.array.circle_color_rank);
            int rank = colorRank[k - 1];
            Circle circle = new Circle(context, getCircleId(), rank);
            y = (int) (y + (circle.paint.getTextSize() + 80) * screenRatio);
            circle.setPosition(levelHighScoreLabelX, y);
            canvas.drawCircle(circle.x, circle.y, Circle.BaseRadius * screenRatio, circle.paint);
            canvas.drawText(colorCircleHit[k - 1] + " " + text_hits, levelHighScoreX - 16,
                    circle.y + circle.paint.getTextSize() * 0.5f, paintHighScore);
        }
        canvas.drawBitmap(buttonBottomCenterBitmap, buttonBottomCenterMatrix, paintButtonBottomCenter);
        canvas.drawText(context.getResources().getString(R.string.continue_text), buttonBottomCenterX,
                buttonBottomCenterY + paintButtonText.getTextSize() / 2.5f, paintButtonText);
    }

    /**
     * Draws the full-screen backdrop, the run total, a leaderboard title and one row per stored
     * rank (place, time, score), with the run's own row in yellow.
     */
    private void drawFinalWindow(Canvas canvas) {
        canvas.drawBitmap(scoreWindowBitmap, fullScreenMatrix, paintScreen);
        canvas.drawText(totalScoreLabel, levelHighScoreLabelX, scoreY, paintScore);
        canvas.drawText(totalScoreText, timerX, timerY, paintScore);
        // A new paint on each draw, replacing the field the score window used.
        paintHighScore = Tools.GetNewPaint(context, Tools.PAINT_TEXT_CENTER);
        paintHighScore.setTextSize(80 * screenRatio);
        canvas.drawText(personalLeaderboard, screenSize.halfWidth, levelHighScoreLabelY, paintHighScore);
        paintHighScore.setTextSize(64 * screenRatio);
        int rowY = levelHighScoreLabelY;
        for (int k=0; k<highestTotalScoreArray.length; k++) {
            if (currentRanking == k) {
                paintHighScore.setColor(ContextCompat.getColor(context, R.color.yellow));
            } else {
                paintHighScore.setColor(ContextCompat.getColor(context, R.color.white));
            }
            // Each row sits two text heights plus half a wall width below the previous one.
            rowY = (int) (rowY + (paintHighScore.getTextSize() * 2 + halfWallWidth * screenRatio));
            canvas.drawText("" + (k + 1), scoreX, rowY, paintHighScore);
            canvas.drawText(totalTimeStringArray[k], screenSize.halfWidth, rowY, paintHighScore);
            canvas.drawText("" + highestTotalScoreArray[k], timerX, rowY, paintHighScore);
        }
        canvas.drawBitmap(buttonBottomCenterBitmap, buttonBottomCenterMatrix, paintButtonBottomCenter);
        canvas.drawText(context.getResources().getString(R.string.replay_text), buttonBottomCenterX,
                buttonBottomCenterY + paintButtonText.getTextSize() / 2.5f, paintButtonText);
    }

    /**
     * Finds the first circle, in array order, whose on-screen disc contains the touch, records it
     * in tappedCircleId for the next physics step and sets its hitIndex and hitDirection; returns
     * false when no circle was touched.
     */
    private boolean circleHit(int x, int y) {
        float touchX = x;
        float touchY = y;
        boolean isHit = false;
        synchronized (circleSparseArray) {
            for (int i=0; i<circleSparseArray.size(); i++) {
                Circle circle = circleSparseArray.valueAt(i);
                synchronized (circle) {
                    float circleX = screenShiftX + circle.x * screenRatio;
                    float circleY = screenShiftY + circle.y * screenRatio;
                    if (!circle.isCollideScreen(touchX, touchY, circleX, circleY)) {
                        continue;
                    }
                    tappedCircleId = circle.id;
                    tappedPoint = new Point(touchX, touchY);
                    // hitIndex is the ring touched, counted in BaseRadius steps from the centre: a
                    // touch 0.4 BaseRadius out gives ceil(0.4) = 1, one at 2.3 gives 3.
                    circle.hitIndex = (int) Math.ceil(tappedPoint.getDistance(circleX, circleY) / Circle.BaseRadius);
                    if (circle.hitIndex == 1) {
                        // center hit starts the lightning
                        isLightning = true;
                        // Faster circles and earlier levels give more lightning: speed 3,
                        // highest_level 9 and current_level 4 give floor(3 / 6 * 10 / 5) = 1, so 8
                        // steps. Level 0 still sets isLightning, but with a zero count the next
                        // step clears it, and no sound plays.
                        int lightningLevel = (int) Math.floor(circle.speed.getValue() / 6.0f * (highest_level + 1) / (current_level + 1));
                        lightningCount = lightningLevel * BASE_LIGHTNING_COUNT;
                        if (lightningLevel > 0) {
                            sounds.play(SoundPlay.LIGHTNING, lightningLevel);
                        }
                    }
                    sounds.soundTapHit(circle.hitIndex);
                    // Direction from the circle centre to the touch; dividing by distance times
                    // screenRatio gives a vector of length 1 / screenRatio, a unit vector at ratio
                    // 1.
                    float hypot = (float) Math.hypot(tappedPoint.x - circleX, tappedPoint.y - circleY) * screenRatio;
                    circle.hitDirection = new Speed((tappedPoint.x - circleX) / hypot, (tappedPoint.y - circleY) / hypot);
                    isHit = true;
                }
                // Misses continue, so this break is reached only after a hit: the first touched
                // circle wins.
                break;
            }
        }
        return isHit;
    }

    /**
     * Consumes every touch. During play pointerId is held from ACTION_DOWN until that pointer's
     * ACTION_UP, and a down while it is set hits nothing. On the score and final windows the
     * button acts on ACTION_DOWN; ACTION_UP only restores its opacity.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int eventPointerId = event.getPointerId(event.getActionIndex());
        switch (screenState) {
            case SCREEN_GAME:
                if (action == MotionEvent.ACTION_DOWN) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    // Touches with y above topWallY + halfWallWidth are consumed without a hit.
                    if (y < topWallY + halfWallWidth) {
                        return true;
                    }
                    if (pointerId == -1) {
                        // Normal play: a tap hits only when no earlier tap is still waiting for
                        // circleBlast.
                        if (isPlayerStart && tappedCircleId == -1) {
                            circleHit(x, y);
                        } else {
                            // Taken for the first tap and for a tap while one is pending: the
                            // guide is dismissed (the tap that dismisses it hits nothing), play is
                            // marked started and the timer restarts from now.
                            originTapPoint = new Point(x, y);
                            if (!guideMode) {
                                circleHit(x, y);
                            }
                            isPlayerStart = true;
                            guideMode = false;
                            startTimer();
                        }
                    }
                    pointerId = eventPointerId;
                } else if (action == MotionEvent.ACTION_UP && eventPointerId == pointerId) {
                    pointerId = -1;
                }
                break;
            case SCREEN_LEVEL_SCORE:
                if (action == MotionEvent.ACTION_DOWN) {
                    buttonDown = buttonHit((int) event.getX(), (int) event.getY());
                    if (buttonDown == BUTTON_BOTTOM_CENTER) {
                        Log.i(TAG, "Click down BUTTON_BOTTOM_CENTER!");
                        paintButtonBottomCenter.setAlpha(Tools.ALPHA_HALF);
                        sounds.play(SoundPlay.CLICK, SoundPlay.LOOP_ONCE);
                        // The button acts on press: it shows the ad or starts the next level
                        // straight away.
                        showAd();
                    }
                    postInvalidate();
                } else if (action == MotionEvent.ACTION_UP) {
                    if (buttonDown == BUTTON_BOTTOM_CENTER) {
                        Log.i(TAG, "Click up BUTTON_BOTTOM_CENTER!");
                        paintButtonBottomCenter.setAlpha(Tools.ALPHA_OPAQUE);
                    }
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    buttonDown = BUTTON_NONE;
                }
                break;
            case SCREEN_GG:
                if (action == MotionEvent.ACTION_DOWN) {
                    buttonDown = buttonHit((int) event.getX(), (int) event.getY());
                    if (buttonDown == BUTTON_BOTTOM_CENTER) {
                        Log.i(TAG, "Click down BUTTON_BOTTOM_CENTER!");
                        paintButtonBottomCenter.setAlpha(Tools.ALPHA_HALF);
                        sounds.play(SoundPlay.CLICK, SoundPlay.LOOP_ONCE);
                        // The replay starts on press.
                        replayGame();
                    }
                    postInvalidate();
                } else if (action == MotionEvent.ACTION_UP) {
                    if (buttonDown == BUTTON_BOTTOM_CENTER) {
                        Log.i(TAG, "Click up BUTTON_BOTTOM_CENTER!");
                        paintButtonBottomCenter.setAlpha(Tools.ALPHA_OPAQUE);
                    }
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    buttonDown = BUTTON_NONE;
                }
                break;
        }
        return true;
    }

    /**
     * Returns BUTTON_BOTTOM_CENTER when the point lies inside the button bitmap's box centred on
     * the button centre.
     */
    private int buttonHit(int x, int y) {
        int button;
        if (isHit((int) (buttonBottomCenterX - buttonBottomCenterBitmap.getWidth() * 0.5f),
                (int) (buttonBottomCenterY - buttonBottomCenterBitmap.getHeight() * 0.5f), buttonBottomCenterBitmap, x, y)) {
            button = BUTTON_BOTTOM_CENTER;
        } else {
            if (debug) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.clear();
                editor.commit();
            }
            button = BUTTON_NONE;
        }
        return button;
    }

    /**
     * Strict comparisons exclude the box's border pixels; with left 100 and width 50, x must be
     * 101 to 149.
     */
    private boolean isHit(int left, int top, Bitmap bitmap, int x, int y) {
        int right = bitmap.getWidth() + left;
        int bottom = bitmap.getHeight() + top;
        return x > left && x < right && y > top && y < bottom;
    }

    /**
     * Builds the one-second timer runnable once: it formats time since timerStart while timerFlag
     * holds, writes a zero time once when only timerZeroFlag is set, and otherwise lets its chain
     * end.
     */
    private void setTimer() {
        timerHandler = new Handler();
        updateTimer = new Runnable() {
            Long minutes;
            Long passedTime;
            Long seconds;

            @Override
            public synchronized void run() {
                if (timerFlag) {
                    passedTime = System.currentTimeMillis() - timerStart;
                    gameTimer = ToTimeString(passedTime);
                    timerHandler.postDelayed(this, 1000);
                } else if (timerZeroFlag) {
                    minutes = 0L;
                    seconds = 0L;
                    gameTimer = minutes + ":0" + seconds;
                    timerHandler.postDelayed(this, 1000);
                    timerZeroFlag = false;
                }
            }
        };
    }

    /**
     * Formats milliseconds as zero-padded mm:ss with seconds truncated: 125 000 ms is 125 s, 2 min
     * 5 s, "02:05"; 754 999 ms gives "12:34". Minutes are not capped, so 100 minutes prints as
     * "100:00".
     */
    static String ToTimeString(long time) {
        long totalSeconds = time / 1000;
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        if (seconds < 10) {
            return (minutes < 10) ? "0" + minutes + ":0" + seconds : minutes + ":0" + seconds;
        }
        return (minutes < 10) ? "0" + minutes + ":" + seconds : minutes + ":" + seconds;
    }

    /**
     * Restarts the clock from now; called for each new level and for the taps that start play, so
     * the shown time counts from the latest of these.
     */
    private void startTimer() {
        timerFlag = true;
        timerZeroFlag = false;
        timerStart = System.currentTimeMillis();
        runTimer();
    }

    /**
     * removeCallbacks before postDelayed keeps at most one pending timer run; the first refresh
     * comes one second later.
     */
    private void runTimer() {
        timerHandler.removeCallbacks(updateTimer);
        timerHandler.postDelayed(updateTimer, 1000);
    }

    /**
     * Resets only the text; the clock itself restarts in startTimer.
     */
    private void showTimerZero() {
        gameTimer = "00:00";
    }

    /**
     * The chain stops at its next run; timerStart is left unchanged.
     */
    void pauseTimer() {
        timerFlag = false;
    }

    /**
     * Sets the flag back but posts nothing itself.
     */
    void resumeTimer() {
        timerFlag = true;
    }

    /**
     * Drops a pending timer run; the flags keep their values.
     */
    void stopTimer() {
        if (timerHandler != null) {
            timerHandler.removeCallbacks(updateTimer);
        }
    }

    /**
     * One physics step, posted to the play looper each tick and run there rather than started as
     * its own thread. turnRightorLeft is written by the hit* helpers and read by
     * circleBounceOnHitBorderCircle in the same call to pick the sign of the turn; scoreGetId
     * numbers the labels this step adds.
     */
    private class PlayThread extends Thread {
        static final boolean LEFT = true;
        static final boolean RIGHT = false;
        private boolean turnRightorLeft;
        private String TAG = "PlayThread!";
        int scoreGetId = 0;

        PlayThread() {
            Log.i(TAG, "Play thread created!");
        }

        /**
         * Step order: apply a pending tap, move, resolve walls and gap edges, run lightning,
         * resolve circle contacts, maybe spawn a circle, then clear per-step flags. Moving first
         * lets wall and contact tests see this step's positions, and circlesReset follows them
         * because it applies blast shifts and clears the flags they read. An empty array at the
         * end ends the level.
         */
        @Override
        public synchronized void run() {
            Log.i(TAG, "Play thread run start! ---------------------------start: " + runcount);
            // The screen draws and taps read the array on the main thread, so a tick holds it.
            synchronized (circleSparseArray) {
                if (isGameStart) {
                    circleBlast();
                }
                circlesMove();
                circlesBounceWalls();
                if (isLightning) {
                    lightning();
                }
                circlesHitCircle();
                // Spawning continues until the level's quota is born; a failed birth retries next
                // step.
                if (levelBornCircles < maxCircles) {
                    popupCircle(topWallY, secondCircleRank);
                }
                circlesReset();
                if (circleSparseArray.size() == 0) {
                    gameHandler.sendEmptyMessage(LEVEL_OVER);
                }
                Log.i(TAG, "Play thread run end! ---------------------------end, circles: " + circleSparseArray.size() + " " + runcount);
            }
            // Outside the lock; the main thread then draws this step's results.
            postInvalidate();
        }

        /**
         * Logs each circle and flags states that look out of place: a centre past the side or
         * bottom limits, touching a gap edge, sitting in the wall band outside the gap, or moving
         * more than twice its speed in one step except right after a popup. isPauseGame only feeds
         * the final log line.
         */
        private void checkCircles() { // debug test use

            Log.d(TAG, "Check circles!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! check circles: " + runcount);
            int totalRanks = 0;
            boolean isPauseGame = false;
            Circle circle;
            for (int i=0; i<circleSparseArray.size(); i++) {
                circle = circleSparseArray.valueAt(i);
                totalRanks += circle.rank;

                if (circle.y > topWallY + halfWallWidth + circle.radius) {
                    if (circle.x < (wallWidth + circle.radius)) {
                        Log.e(TAG, " circle#" + circle.id + " rank= " + circle.rank + " too left!");
                        isPauseGame = true;
                    } else if (circle.x > (Tools.DefaultGameScreenWidth - wallWidth - circle.radius)) {
                        Log.e(TAG, " circle#" + circle.id + " rank= " + circle.rank + " too right!");
                        isPauseGame = true;
                    }
                }
                if (circle.y < (topWallY + halfWallWidth + circle.radius) &&
                        circle.y > (topWallY - halfWallWidth - circle.radius)) {
                    if (rightEdge.getDistance(circle.x, circle.y) < (circle.radius + halfWallWidth - 0.1f)) {
                        Log.e(TAG, " circle#" + circle.id + " rank= " + circle.rank + " hit right edge@" + rightEdge.x + "," + rightEdge.y + " distance= " + rightEdge.getDistance(circle.x, circle.y));
                        isPauseGame = true;
                    } else if (leftEdge.getDistance(circle.x, circle.y) < (circle.radius + halfWallWidth - 0.1f)) {
                        Log.e(TAG, " circle#" + circle.id + " rank= " + circle.rank + " hit left edge@" + leftEdge.x + "," + leftEdge.y + " distance= " + leftEdge.getDistance(circle.x, circle.y));
                        isPauseGame = true;
                    }
                    if (circle.x < leftEdge.x || circle.x > rightEdge.x) {
                        Log.e(TAG, " circle#" + circle.id + " rank= " + circle.rank + " too high!");
                        isPauseGame = true;
                    }
                } else if (circle.y > (Tools.DefaultGameScreenHeight - wallWidth - circle.radius)) {
                    Log.e(TAG, " circle#" + circle.id + " rank= " + circle.rank + " too low!");
                    isPauseGame = true;
                }

                Log.d(TAG, "    circle#" + circle.id + " rank= " + circle.rank + " @" + circle.x + "," + circle.y + " speed= " + circle.speed.x + "," + circle.speed.y);

                float jumpDistance = (float) Math.hypot(circle.x - circle.oldx, circle.y - circle.oldy);
                if (jumpDistance > circle.speed.getValue() * 2 && !isPopupFrame) {
                    Log.e(TAG, " circle#" + circle.id + " jump! rank= " + circle.rank + " old@" + circle.oldx + "," + circle.oldy + " speed value= " + circle.speed.getValue());
                    isPauseGame = true;
                }

                if (circle.isBlasting) {
                    Log.d(TAG, " circle#" + circle.id + " isBlasting= " + circle.isBlasting);
                }

                if (circle.isHitBorder) {
                    Log.d(TAG, "    circle#" + circle.id + " isHitBorder= " + circle.isHitBorder);
                }
            }
            isPauseGame = totalRanks > initTotalRanks || isPauseGame;
            Log.d(TAG, " total ranks= " + totalRanks + " init total ranks= " + initTotalRanks + " circles: " + circleSparseArray.size() + " isPauseGame= " + isPauseGame);
        }

        /**
         * End-of-step cleanup. A wall contact plays its sound here, once per circle per step.
         * isHitCircle lasts one extra step: a contact sets hitFlag, this pass clears it, and the
         * next pass without a new contact clears isHitCircle. An active blastSpeed is taken back
         * out of the speed, the accumulated shiftPoint applied, and the circle pushed back inside
         * the borders.
         */
        private void circlesReset() {
            for (int i=0; i<circleSparseArray.size(); i++) {
                Circle circle = circleSparseArray.valueAt(i);
                if (circle.isBlasting) {
                    circle.isBlasting = false;
                }
                if (circle.isHitBorder) {
                    sounds.soundHit(circle.color);
                }
                circle.isHitBorder = false;
                if (circle.hitFlag) {
                    circle.hitFlag = false;
                } else {
                    circle.isHitCircle = false;
                }
                if (circle.blastSpeed.isActive) {
                    circle.speed = circle.speed.minus(circle.blastSpeed);
                    circle.blastSpeed.stop();
                    circle.blastSpeed.isActive = false;
                    circle.setPosition(circle.x + circle.shiftPoint.x, circle.y + circle.shiftPoint.y);
                    circle.fixBorderPosition(topWallY, halfWallWidth, wallWidth, rightEdge, leftEdge);
                    circle.shiftPoint = new Point();
                }
            }
        }

        /**
         * While lightningCount is positive, every circle whose centre lies in the gap's x range
         * and within its own radius of the top wall line is scored, copied for the fade and
         * removed, and the count drops by one. The step after it reaches zero clears isLightning.
         */
        void lightning() {
            if (lightningCount > 0) {
                SparseIntArray deleteArray = new SparseIntArray();
                for (int i=0; i<circleSparseArray.size(); i++) {
                    Circle circle = circleSparseArray.valueAt(i);
                    if ((circle.x > leftEdge.x) && (circle.x < rightEdge.x) && (Math.abs(circle.y - topWallY) < circle.radius)) {
                        // in lightning range
                        drawScoreGet(circle, lightningScore(circle.rank, circle.color));
                        lightningArray.put(circle.id, Circle.clone(context, circle));
                        deleteArray.put(deleteArray.size(), circle.id);
                        sounds.play(SoundPlay.EXPLODE, SoundPlay.LOOP_ONCE);
                    }
                }
                lightningCount -= 1;
                deleteCircles(deleteArray);
            } else {
                isLightning = false;
            }
        }

        /**
         * Applies a pending tap: counts it for its colour, then removes a rank-1 circle for 16
         * points, or scores a larger one by colour and ring and splits it into children.
         */
        private void circleBlast() {
            if (tappedCircleId == -1) {
                return;
            }

            Log.i(TAG, "Circle blast! ---------------------------blast circle#" + tappedCircleId);
            blastCircle = circleSparseArray.get(tappedCircleId);
            synchronized (blastCircle) {
                // Grey circles (color 0, as circlesMove sets above the top wall) are not counted.
                if (blastCircle.color != 0) {colorCircleHit[blastCircle.color -1] += 1;}
                if (blastCircle.rank == 1) {
                    // getScore(16, 0) takes the rank + hitset path, giving 16 + 0 = 16.
                    int blastScore = getScore(16, 0);
                    drawScoreGet(blastCircle, blastScore);
                    blastReset();
                } else {
                    // Colour plus ring, e.g. colour 3 hit on ring 2 gives 5; a grey circle takes
                    // the rank 0 path, so ring 2 gives 2 * 10 + 16 = 36.
                    int blastScore = getScore(blastCircle.color, blastCircle.hitIndex);
                    drawScoreGet(blastCircle, blastScore);
                    boolean isSplitSuccess = blastCircles();
                    Log.i(TAG, "  circle blast: " + isSplitSuccess + ", total circles: " + circleSparseArray.size());
                }
            }
        }

        /**
         * Removes the tapped circle and clears the pending tap so circleHit accepts the next one.
         */
        private void blastReset() {
            circleSparseArray.delete(blastCircle.id);
            tappedCircleId = -1;
            blastCircle = null;
            tappedPoint = null;
        }

        /**
         * Splits blastCircle in one call: looks up how many children of which rank this rank and
         * ring give, sets each child's speed from the rotated hit direction scaled by the blast
         * energy, places it with bornAt and adds it to the array; then leaves a clone for the fade
         * and removes the parent.
         */
        private boolean blastCircles() {
            // Tables run rank by rank, one entry per ring; with rankIndex {0, 1, 3}, rank 3 hit on
            // ring 2 reads entry 3 + 2 - 1 = 4.
            int index = rankIndex[blastCircle.rank -1] + blastCircle.hitIndex -1;
            int rank1_amount = blastRank1Amount[index];
            int second_rank = blast2ndRank[index];
            int rank2nd_amount = blastRank2ndAmount[index];
            int total_amount = rank1_amount + rank2nd_amount;
            // energy = mass * (6 * blastEnergyRatio)^2, and each child's speed is scaled by
            // sqrt(energy / childMass), i.e. 6 * ratio * sqrt(parentMass / childMass); with ratio
            // 0.25 and a parent four times the child's mass the factor is 3.
            float energy = blastCircle.mass * (float) Math.pow(blastEnergyRatio * 6, 2);

            Circle child;
            int hit_level = blastCircle.hitIndex;
            // Ring 2 picks a layout: rank-2 parents use case 5 (two opposite rank-1 children),
            // others case 3; rings 1, 3, 4 and 5 use the case of their own number.
            if (hit_level == 2) {
                if (blastCircle.rank == 2) {
                    hit_level = 5;
                } else {
                    hit_level = 3;
                }
            }
            // Emits every child before returning, since the counter starts at 0 for each blast.
            while (blastedCirclesAmount < total_amount) {
                switch (hit_level) {
                    case 1:
                        // all children are rank 1, spread around the full circle
                        float all_rank1_angle = getAllRank1Angle(rank1_amount);
                        double d1cos = Math.cos(all_rank1_angle);
                        double d1sin = Math.sin(all_rank1_angle);
                        // Standard 2-D rotation of hitDirection by the chosen angle.
                        Speed speed1 = new Speed((float)(d1cos * blastCircle.hitDirection.x - d1sin * blastCircle.hitDirection.y),
                                (float)(d1sin * blastCircle.hitDirection.x + d1cos * blastCircle.hitDirection.y));
                        child = new Circle(context, getCircleId(), 1, speed1);
                        child.setBoundary(topWallY, halfWallWidth, wallWidth);
                        float factor1 = (float) Math.sqrt(energy / child.mass);
                        child.speed.setXY(child.speed.x * factor1, child.speed.y * factor1);
                        // range is the ring distance at which n circles of the child radius touch
                        // their neighbours: the chord 2 * range * sin(pi / n) equals 2 * radius,
                        // so n = 6 gives range = 2 * radius.
                        blastCircle.range = (child.radius) / (float) Math.sin(fullCircle / rank1_amount / 2);
                        child.bornAt(blastCircle);
                        child.fixBorderPosition(topWallY, halfWallWidth, wallWidth, rightEdge, leftEdge);
                        break;
                    case 3:
                        // The first rank1_amount children are rank 1; the rest take the table's
                        // second rank.
                        int split_rank = getBlastRank(rank1_amount, index);
                        float blast_shift_angle = getBlastShiftAngle(rank1_amount, rank2nd_amount, split_rank);
                        double cos = Math.cos(blast_shift_angle);
                        double sin = Math.sin(blast_shift_angle);
                        Speed speed3 = new Speed((float)(cos * blastCircle.hitDirection.x - sin * blastCircle.hitDirection.y),
                                (float)(sin * blastCircle.hitDirection.x + cos * blastCircle.hitDirection.y));
                        // The second group is fired opposite the hit direction.
                        if (blastedCirclesAmount >= rank1_amount) speed3.setXY(-speed3.x, -speed3.y);
                        child = new Circle(context, getCircleId(), split_rank, speed3);
                        child.setBoundary(topWallY, halfWallWidth, wallWidth);
                        float factor3 = (float) Math.sqrt(energy / child.mass);
                        child.speed.setXY(child.speed.x * factor3, child.speed.y * factor3);
                        // Children start around the parent's own radius.
                        blastCircle.range = blastCircle.radius;
                        child.bornAt(blastCircle);
                        child.fixBorderPosition(topWallY, halfWallWidth, wallWidth, rightEdge, leftEdge);
                        break;
                    case 4:
                        // Two children along the hit line, rank 1 forward and second_rank
                        // backward, each placed total_radius * otherMass / (r1^2 + r2^2) from the
                        // parent centre.
                        float total_radius = Circle.GetRadius(context, 1) + Circle.GetRadius(context, second_rank);
                        double radius2 = Math.pow(Circle.GetRadius(context, 1), 2) + Math.pow(Circle.GetRadius(context, second_rank), 2);
                        if (blastedCirclesAmount == 0) {
                            child = new Circle(context, getCircleId(), 1, blastCircle.hitDirection);
                            child.setBoundary(topWallY, halfWallWidth, wallWidth);
                            float factor4_0 = (float) Math.sqrt(energy / child.mass);
                            child.speed.setXY(child.speed.x * factor4_0, child.speed.y * factor4_0);
                            float mass1 = Circle.GetMass(context, second_rank);
                            blastCircle.range = (float) (total_radius * mass1 / radius2);
                        } else {
                            child = new Circle(context, getCircleId(), second_rank, blastCircle.hitDirection);
                            child.setBoundary(topWallY, halfWallWidth, wallWidth);
                            float factor2 = (float) Math.sqrt(energy / child.mass);
                            child.speed.setXY(- child.speed.x * factor2, - child.speed.y * factor2);
                            float mass2 = Circle.GetMass(context, 1);
                            blastCircle.range = (float) (total_radius * mass2 / radius2);
                        }
                        child.bornAt(blastCircle);
                        child.fixBorderPosition(topWallY, halfWallWidth, wallWidth, rightEdge, leftEdge);
                        break;
                    case 5:
                        // Two rank-1 children, the first along the hit direction and the second
                        // opposite.
                        if (blastedCirclesAmount == 0) {
                            child = new Circle(context, getCircleId(), 1, blastCircle.hitDirection);
                            child.setBoundary(topWallY, halfWallWidth, wallWidth);
                            float factor5_0 = (float) Math.sqrt(energy / child.mass);
                            child.speed.setXY(child.speed.x * factor5_0, child.speed.y * factor5_0);
                        } else {
                            child = new Circle(context, getCircleId(), 1, blastCircle.hitDirection);
                            child.setBoundary(topWallY, halfWallWidth, wallWidth);
                            float factor5 = (float) Math.sqrt(energy / child.mass);
                            child.speed.setXY(- child.speed.x * factor5, - child.speed.y * factor5);
                        }
                        blastCircle.range = blastCircle.radius;
                        child.bornAt(blastCircle);
                        child.fixBorderPosition(topWallY, halfWallWidth, wallWidth, rightEdge, leftEdge);
                        break;
                    default: child = null; break;
                }
                // The parent's velocity is passed to each child's speed.
                child.speed.plus(blastCircle.speed);
                circleSparseArray.put(child.id, child);
                blastedCirclesAmount += 1;
                Log.i(TAG, "  Split circle success! blastedCirclesAmount= " + blastedCirclesAmount + " circle array size= " + circleSparseArray.size() + " blastCircle.range= " + blastCircle.range + " id= #" + child.id + " rank= " + child.rank + " radius= " + child.radius + " @" + child.x + "," + child.y + " speed= " + child.speed.x + "," + child.speed.y);
            }
            if (blastedCirclesAmount >= total_amount) {
                // After the loop the clone keeps the parent visible for drawGame's fade while the
                // original is removed.
                blastedCircle = Circle.clone(context, blastCircle);
                blastedCirclesAmount = 0;
                blastReset();
            }
            return true;
        }

        /**
         * Spreads n rank-1 children around the circle, alternating sides of the hit direction. Odd
         * n steps by 360/n degrees: n = 5 gives 0, -72, +72, -144, +144. Even n uses half-step
         * offsets: n = 4 gives +45, -45, +135, -135.
         */
        private float getAllRank1Angle(int child_amount) {
            float angle;
            int angle_count = blastedCirclesAmount + 1;
            if (child_amount % 2 == 1) {
                int numerator = (int) Math.floor(angle_count * 0.5f);
                angle = (angle_count % 2 == 1)? numerator * (fullCircle / child_amount) : - numerator * (fullCircle / child_amount);
            } else {
                int numerator = (int) Math.floor(blastedCirclesAmount * 0.5f);
                angle = (angle_count % 2 == 1)? (numerator * 2f + 1f) * (fullCircle / child_amount * 0.5f) : - (numerator * 2f + 1f) * (fullCircle / child_amount * 0.5f);
            }
            return angle;
        }

        /**
         * Angle of the next split child in steps of a = asin(childRadius / 2 / parentRadius).
         * Children are numbered within their group (rank 1 first, then the second rank) and
         * alternate sides: an odd group gives 0, -4a, +4a; an even rank-1 group +2a, -2a, +6a; an
         * even second group +a, -a, +5a, -5a. The result is offset by one radian.
         */
        private float getBlastShiftAngle(int rank1_amount, int rank2nd_amount, int split_rank) {
            float angle;
            int angle_count = blastedCirclesAmount + 1;
            if (angle_count > rank1_amount) {
                int n_count = angle_count - rank1_amount;
                if (rank2nd_amount % 2 == 1) {
                    int numerator = (int) Math.floor(n_count * 0.5f);
                    angle = (n_count % 2 == 1)? numerator * 4 * (float) Math.asin(Circle.GetRadius(context, split_rank) * 0.5f / blastCircle.radius) : -numerator * 4 * (float) Math.asin(Circle.GetRadius(context, split_rank) * 0.5f / blastCircle.radius);
                } else {
                    int numerator = (int) Math.floor((n_count-1) * 0.5f);
                    angle = (n_count % 2 == 1)? (numerator * 4f + 1f) * (float) Math.asin(Circle.GetRadius(context, split_rank) * 0.5f / blastCircle.radius) : -(numerator * 4f + 1f) * (float) Math.asin(Circle.GetRadius(context, split_rank) * 0.5f / blastCircle.radius);
                }
            } else {
                if (rank1_amount % 2 == 1) {
                    int numerator = (int) Math.floor(angle_count * 0.5f);
                    angle = (angle_count % 2 == 1)? numerator * 4 * (float) Math.asin(Circle.GetRadius(context, split_rank) * 0.5f / blastCircle.radius) : -numerator * 4 * (float) Math.asin(Circle.GetRadius(context, split_rank) * 0.5f / blastCircle.radius);
                } else {
                    int numerator = (int) Math.floor(blastedCirclesAmount * 0.5f);
                    angle = (angle_count % 2 == 1)? (numerator * 4f + 2f) * (float) Math.asin(Circle.GetRadius(context, split_rank) * 0.5f / blastCircle.radius) : -(numerator * 4f + 2f) * (float) Math.asin(Circle.GetRadius(context, split_rank) * 0.5f / blastCircle.radius);
                }
            }
            return angle + 1;
        }

        /**
         * Central angle of a chord: 2 * asin(distance / radius).
         */
        private float getCircleAngle(float radius, float distance) {
            return (float) Math.asin(distance / radius) * 2;
        }

        /**
         * True when circle overlaps any circle in the array, stopping at the first overlap.
         */
        private boolean checkCollide(Circle circle) {
            boolean isCollide = false;
            for (int j=0; j<circleSparseArray.size(); j++) {
                Circle mate = circleSparseArray.valueAt(j);
                if (circle.isCollide(mate)) {
                    Log.i(TAG, "  Popup circle collide!!! id= " + circle.id + " radius= " + circle.radius + " @" + circle.x + "," + circle.y + " collide fore circle id= " + mate.id + " radius= " + mate.radius + " @" + mate.x + "," + mate.y + " distance= " + mate.distance(circle.x, circle.y));
                    isCollide = true;
                    break;
                }
            }
            return isCollide;
        }

        /**
         * Variant taking a base angle: the first rank1_amount children alternate sides in
         * multiples of it (half steps for an even count), and later children are numbered from
         * angle_count - rank2nd_amount and scaled by second_rank.
         */
        private float getBlastShiftAngle(int rank1_amount, int rank2nd_amount, int second_rank, float angle) {
            int angle_count = blastedCirclesAmount + 1;
            if (angle_count > rank1_amount) {
                int n_count = angle_count - rank2nd_amount;
                int numerator = (int) Math.ceil((float) n_count * second_rank * 0.5f);
                if (rank2nd_amount % 2 == 0) {
                    return ((n_count % 2 == 0)? -numerator : numerator) * second_rank * angle * 0.5f;
                }
                return ((n_count % 2 == 0)? -numerator : numerator - 1) * second_rank * angle;
            } else {
                int numerator = (int) Math.ceil(angle_count * 0.5f);
                if (rank1_amount % 2 == 0) {
                    return ((angle_count % 2 != 0)? numerator : -numerator) * angle * 0.5f;
                }
                return ((angle_count % 2 == 0)? -numerator : numerator - 1) * angle;
            }
        }

        /**
         * Children before rank1_amount are rank 1; after that the table's second rank.
         */
        private int getBlastRank(int rank1_amount, int index) {
            return (blastedCirclesAmount < rank1_amount)? 1 : blast2ndRank[index];
        }

        /**
         * Adds the points to the level score and queues a "+n" label starting just above the
         * circle's top, in screen pixels, for showFrames frames.
         */
        private void drawScoreGet(Circle circle, int hitscore) {
            score += hitscore;
            String scoreGetText = "+" + hitscore;
            ScoreGet scoreGet = new ScoreGet(scoreGetText, showFrames, paintScoreGet);
            Log.i(TAG, "  Score get: " + scoreGetText);
            float staticX = screenShiftX + circle.x * screenRatio;
            float staticY = screenShiftY + circle.y * screenRatio;
            float radius = circle.radius * screenRatio;
            staticY = staticY - radius - paintScoreGet.getTextSize() * 0.5f; // to icon top
            scoreGet.setXY(staticX, staticY);
            scoreGetArray.put(scoreGetId, scoreGet);
            scoreGetId += 1;
        }

        // most important
        private void circlesHitCircle() {
            // Pairwise contact pass. Both loops run from the end so deleting circle0, the higher
            // index, after a merge keeps every lower index valid; the inner loop breaks at once
            // because circle0 is gone. Pairs whose ranks sum to at most Circle.MaxRank merge;
            // otherwise the bounce depends on which of the two is pressed against a border.
            Log.i(TAG, "Circles hit each other? ---------------------------circles hit");
            if (circleSparseArray.size() == 1) {
                return;
            }

            Circle circle0;
            Circle circle1;
            float distanceX;
            float distanceY;
            float two_radius;
            boolean isContact;

            for (int i=circleSparseArray.size()-1; i>0; i--) {
                circle0 = circleSparseArray.valueAt(i);
                for (int j=i-1; j>=0; j--) {
                    circle1 = circleSparseArray.valueAt(j);
                    distanceX = circle0.x - circle1.x;
                    distanceY = circle0.y - circle1.y;
                    two_radius = circle0.radius + circle1.radius;
                    // Contact means centres closer than the sum of radii; exactly touching does
                    // not count.
                    isContact = (Math.hypot(distanceX, distanceY) < two_radius);

                    if (isContact) {
                        if ((circle0.rank + circle1.rank) <= Circle.MaxRank) {
                            // expand circle range
                            circle1.annex(circle0, topWallY, halfWallWidth, wallWidth);
                            // Sound index from the rank gap, e.g. a gap of 5 gives ceil(5 / 4) =
                            // 2.
                            sounds.soundAnnex((int) Math.ceil(Math.abs(circle1.rank - circle0.rank) / 4.0f));
                            circleAnnexed(circle1, two_radius);
                            circleSparseArray.delete(circle0.id);
                            break;
                        } else {
                            if (circle0.isHitBorder && circle1.isHitBorder) {
                                // both hit border
                                bothHit(circle1, circle0);
                            } else if (circle0.isHitBorder) {
                                // hit on border
                                circleBounceOnHitBorderCircle(circle1, circle0, distanceX, distanceY);
                                sounds.soundHit(circle1.color);
                            } else if (circle1.isHitBorder) {
                                // hit on border
                                circleBounceOnHitBorderCircle(circle0, circle1, distanceX, distanceY);
                                sounds.soundHit(circle0.color);
                            } else {
                                // Free pair; the pair is passed in swapped order.
                                circlesNormalBounce(circle1, circle0, two_radius, distanceX, distanceY);
                                sounds.soundHit(circle0.color);
                                sounds.soundHit(circle1.color);
                            }
                        }
                    }
                }
            }
        }

        /**
         * After a merge the grown circle may poke through a border; fixBorderPosition pushes it
         * back, and its change from oldx/oldy becomes extra speed: effect * displacement /
         * two_radius_before on the wall's normal axis, both axes for edges and corners. Ratio 0.5
         * gives effect 3, and 10 units over radii summing to 60 adds 0.5.
         */
        private void circleAnnexed(Circle circle1, float two_radius_before) {
            float effect = expandEnergyRatio * 6;
            circle1.fixBorderPosition(topWallY, halfWallWidth, wallWidth, rightEdge, leftEdge);
            switch (circle1.hitBorder) {
                case Circle.HIT_TOP_WALL:
                    circle1.speed.y += effect * (circle1.y - circle1.oldy) / two_radius_before;
                    break;
                case Circle.HIT_BOTTOM_WALL:
                    circle1.speed.y += effect * (circle1.y - circle1.oldy) / two_radius_before;
                    break;
                case Circle.HIT_LEFT_WALL:
                    circle1.speed.x += effect * (circle1.x - circle1.oldx) / two_radius_before;
                    break;
                case Circle.HIT_RIGHT_WALL:
                    circle1.speed.x += effect * (circle1.x - circle1.oldx) / two_radius_before;
                    break;
                case Circle.HIT_LEFT_EDGE:
                    expandWallSpeed(circle1, effect, two_radius_before);
                    break;
                case Circle.HIT_RIGHT_EDGE:
                    expandWallSpeed(circle1, effect, two_radius_before);
                    break;
                case Circle.HIT_TOP_LEFT_WALLS:
                    expandWallSpeed(circle1, effect, two_radius_before);
                    break;
                case Circle.HIT_TOP_RIGHT_WALLS:
                    expandWallSpeed(circle1, effect, two_radius_before);
                    break;
                case Circle.HIT_BOTTOM_LEFT_WALLS:
                    expandWallSpeed(circle1, effect, two_radius_before);
                    break;
                case Circle.HIT_BOTTOM_RIGHT_WALLS:
                    expandWallSpeed(circle1, effect, two_radius_before);
                    break;
                default: break;
            }
            circle1.isHitCircle = true;
            circle1.hitFlag = true;
        }

        /**
         * Both-axes form used for gap edges and corners.
         */
        private void expandWallSpeed(Circle circle1, float effect, float two_radius_before) {
            circle1.speed.x += (circle1.x - circle1.oldx) * effect / two_radius_before;
            circle1.speed.y += effect * (circle1.y - circle1.oldy) / two_radius_before;
        }

        /**
         * Separates and bounces an overlapping pair. If circle1 is still blasting, neither is
         * rewound: circle0 gets a pending shiftPoint (averaged with any earlier one, applied in
         * circlesReset) and circle1 is pushed along the separation, each push weighted by the
         * other's size and mass share. Otherwise both move back along their speeds by the fraction
         * n of a step at which they just touched.
         */
        private void circlesNormalBounce(Circle circle0, Circle circle1, float two_radius, float distanceX, float distanceY) {
            float fix_x1;
            float fix_y1;

            if (circle1.isBlasting) {
                float n = two_radius / circle0.distance(circle1);
                float mass_ratio1 = circle1.mass / (circle0.mass + circle1.mass);
                float radius_ratio1 = circle1.radius / two_radius;
                float shiftX = - distanceX * radius_ratio1 * n * mass_ratio1;
                float shiftY = - distanceY * radius_ratio1 * n * mass_ratio1;
                if (circle0.shiftPoint.x == 0) {
                    circle0.shiftPoint.x = shiftX;
                } else {
                    circle0.shiftPoint.x = (circle0.shiftPoint.x + shiftX) * 0.5f;
                }
                if (circle0.shiftPoint.y == 0) {
                    circle0.shiftPoint.y = shiftY;
                } else {
                    circle0.shiftPoint.y = (circle0.shiftPoint.y + shiftY) * 0.5f;
                }
                float mass_ratio0 = circle0.mass / (circle0.mass + circle1.mass);
                float radius_ratio0 = circle0.radius / two_radius;
                fix_x1 = circle1.x + distanceX * radius_ratio0 * n * mass_ratio0;
                fix_y1 = circle1.y + distanceY * radius_ratio0 * n * mass_ratio0;
            } else {
                // move back to the position of prepared to hit
                Point oldPoint0 = new Point(circle0.x - circle0.speed.x, circle0.y - circle0.speed.y);
                Point oldPoint1 = new Point(circle1.x - circle1.speed.x, circle1.y - circle1.speed.y);
                float before_distance = oldPoint0.getDistance(oldPoint1);
                float circle_distance = circle0.distance(circle1);
                // n = overlap / approach this step: 2r = 40, now 30 apart and 50 apart a step
                // earlier gives (40 - 30) / (50 - 30) = 0.5, half a step back.
                float n = (two_radius - circle_distance) / (before_distance - circle_distance);
                Speed speed0 = circle0.speed;
                Speed speed1 = circle1.speed;
                float fix_x0 = speed0.x * -n;
                float fix_y0 = -n * speed0.y;
                circle0.setPosition(circle0.x + fix_x0, circle0.y + fix_y0);
                circle0.fixBorderPosition(topWallY, halfWallWidth, wallWidth, rightEdge, leftEdge);
                fix_x1 = circle1.x - speed1.x * n;
                fix_y1 = circle1.y - n * speed1.y;
            }

            // Circle.bounce returns the new speed for circle1, which is then moved to its
            // corrected spot.
            Speed speed = circle0.bounce(circle1);
            circle1.setPosition(fix_x1, fix_y1);
            circle1.fixBorderPosition(topWallY, halfWallWidth, wallWidth, rightEdge, leftEdge);
            circle1.speed = speed;
            // Setting both flags lets circlesReset keep isHitCircle through the next step.
            circle0.isHitCircle = true;
            circle0.hitFlag = true;
            circle1.isHitCircle = true;
            circle1.hitFlag = true;
        }

        /**
         * Both circles rest on borders: the same wall trades speed along it, one on a gap edge and
         * one on the top wall lets the edge circle bounce the other, one on each gap edge trades x
         * speeds, and any other mix goes to the corner rules.
         */
        private void bothHit(Circle circleFore, Circle circleBack) {
            float madd = circleFore.mass + circleBack.mass;
            if (circleBack.hitBorder == circleFore.hitBorder) {
                bothHitWall(circleFore, circleBack, madd);
            } else if ((circleBack.hitBorder == Circle.HIT_LEFT_EDGE && circleFore.hitBorder == Circle.HIT_TOP_WALL) ||
                    (circleBack.hitBorder == Circle.HIT_RIGHT_EDGE && circleFore.hitBorder == Circle.HIT_TOP_WALL) ||
                    (circleFore.hitBorder == Circle.HIT_LEFT_EDGE && circleBack.hitBorder == Circle.HIT_TOP_WALL) ||
                    (circleFore.hitBorder == Circle.HIT_RIGHT_EDGE && circleBack.hitBorder == Circle.HIT_TOP_WALL)) {
                oneHitEdge(circleFore, circleBack);
            } else if ((circleBack.hitBorder == Circle.HIT_LEFT_EDGE && circleFore.hitBorder == Circle.HIT_RIGHT_EDGE) ||
                    (circleBack.hitBorder == Circle.HIT_RIGHT_EDGE && circleFore.hitBorder == Circle.HIT_LEFT_EDGE)) {
                bothHitEdge(circleFore, circleBack, madd);
            } else {
                oneHitCorner(circleFore, circleBack, madd);
            }
        }

        /**
         * x speeds are traded with the 1-D elastic-collision form (v1(m1 - m2) + 2 m2 v2) / (m1 +
         * m2); y speeds are untouched.
         */
        private void bothHitEdge(Circle circleFore, Circle circleBack, float madd) {
            // both hit edges, no corner smash
            circleBack.speed.x = (circleBack.speed.x * (circleBack.mass - circleFore.mass) + circleFore.mass * 2.0f * circleFore.speed.x) / madd;
            circleFore.speed.x = (circleFore.speed.x * (circleFore.mass - circleBack.mass) + circleBack.mass * 2.0f * circleBack.speed.x) / madd;
        }

        /**
         * The circle on a gap edge acts as bouncer and the other, on the top wall, gets the speed
         * Circle.bounce returns.
         */
        private void oneHitEdge(Circle circleFore, Circle circleBack) {
            if (circleFore.hitBorder == Circle.HIT_LEFT_EDGE) {
                circleBack.speed = circleFore.bounce(circleBack);
            } else if (circleFore.hitBorder == Circle.HIT_RIGHT_EDGE) {
                circleBack.speed = circleFore.bounce(circleBack);
            } else if (circleBack.hitBorder == Circle.HIT_LEFT_EDGE) {
                circleFore.speed = circleBack.bounce(circleFore);
            } else if (circleBack.hitBorder == Circle.HIT_RIGHT_EDGE) {
                circleFore.speed = circleBack.bounce(circleFore);
            }
        }

        /**
         * Two circles on the same wall trade the speed component along it: x for top and bottom, y
         * for the side walls; shared gap edges or corner codes are left unchanged.
         */
        private void bothHitWall(Circle circleFore, Circle circleBack, float madd) {
            switch (circleBack.hitBorder) {
                case Circle.HIT_TOP_WALL: bothHitSeesawSpeed(circleFore, circleBack, madd);
                    break;
                case Circle.HIT_BOTTOM_WALL: bothHitSeesawSpeed(circleFore, circleBack, madd);
                    break;
                case Circle.HIT_LEFT_WALL: bothHitLeftRightSpeed(circleFore, circleBack, madd);
                    break;
                case Circle.HIT_RIGHT_WALL: bothHitLeftRightSpeed(circleFore, circleBack, madd);
                    break;
                default: break;
            }
        }

        /**
         * Same exchange as bothHitEdge, along the top or bottom wall.
         */
        private void bothHitSeesawSpeed(Circle circleFore, Circle circleBack, float madd) {
            circleBack.speed.x = (circleBack.speed.x * (circleBack.mass - circleFore.mass) + circleFore.mass * 2.0f * circleFore.speed.x) / madd;
            circleFore.speed.x = (circleFore.speed.x * (circleFore.mass - circleBack.mass) + circleBack.mass * 2.0f * circleBack.speed.x) / madd;
        }

        /**
         * Same exchange on y, along a side wall.
         */
        private void bothHitLeftRightSpeed(Circle circleFore, Circle circleBack, float madd) {
            circleBack.speed.y = (circleBack.speed.y * (circleBack.mass - circleFore.mass) + circleFore.mass * 2.0f * circleFore.speed.y) / madd;
            circleFore.speed.y = (circleFore.speed.y * (circleFore.mass - circleBack.mass) + circleBack.mass * 2.0f * circleBack.speed.y) / madd;
        }

        /**
         * One circle in a corner, the other on one of that corner's walls: the corner circle picks
         * up momentum along the wall and the other reflects. The outer switch covers circleFore in
         * the corner, the nested one circleBack, swapping arguments so the corner circle comes
         * first in the helpers.
         */
        private void oneHitCorner(Circle circleFore, Circle circleBack, float madd) {
            switch (circleFore.hitBorder) {
                case Circle.HIT_TOP_LEFT_WALLS:
                    if (circleBack.hitBorder == Circle.HIT_TOP_WALL) {
                        hitSeesawSpeed(circleFore, circleBack, madd);
                    } else if (circleBack.hitBorder == Circle.HIT_LEFT_WALL) {
                        hitLeftRightSpeed(circleFore, circleBack, madd);
                    }
                    break;
                case Circle.HIT_TOP_RIGHT_WALLS:
                    if (circleBack.hitBorder == Circle.HIT_TOP_WALL) {
                        hitSeesawSpeed(circleFore, circleBack, madd);
                    } else if (circleBack.hitBorder == Circle.HIT_RIGHT_WALL) {
                        hitLeftRightSpeed(circleFore, circleBack, madd);
                    }
                    break;
                case Circle.HIT_BOTTOM_LEFT_WALLS:
                    if (circleBack.hitBorder == Circle.HIT_BOTTOM_WALL) {
                        hitSeesawSpeed(circleFore, circleBack, madd);
                    } else if (circleBack.hitBorder == Circle.HIT_LEFT_WALL) {
                        hitLeftRightSpeed(circleFore, circleBack, madd);
                    }
                    break;
                case Circle.HIT_BOTTOM_RIGHT_WALLS:
                    if (circleBack.hitBorder == Circle.HIT_BOTTOM_WALL) {
                        hitSeesawSpeed(circleFore, circleBack, madd);
                    } else if (circleBack.hitBorder == Circle.HIT_RIGHT_WALL) {
                        hitLeftRightSpeed(circleFore, circleBack, madd);
                    }
                    break;
                default:
                    switch (circleBack.hitBorder) {
                        case Circle.HIT_TOP_LEFT_WALLS:
                            if (circleFore.hitBorder == Circle.HIT_TOP_WALL) {
                                hitSeesawSpeed(circleBack, circleFore, madd);
                            } else if (circleFore.hitBorder == Circle.HIT_LEFT_WALL) {
                                hitLeftRightSpeed(circleBack, circleFore, madd);
                            }
                            break;
                        case Circle.HIT_TOP_RIGHT_WALLS:
                            if (circleFore.hitBorder == Circle.HIT_TOP_WALL) {
                                hitSeesawSpeed(circleBack, circleFore, madd);
                            } else if (circleFore.hitBorder == Circle.HIT_RIGHT_WALL) {
                                hitLeftRightSpeed(circleBack, circleFore, madd);
                            }
                            break;
                        case Circle.HIT_BOTTOM_LEFT_WALLS:
                            if (circleFore.hitBorder == Circle.HIT_BOTTOM_WALL) {
                                hitSeesawSpeed(circleBack, circleFore, madd);
                            } else if (circleFore.hitBorder == Circle.HIT_LEFT_WALL) {
                                hitLeftRightSpeed(circleBack, circleFore, madd);
                            }
                            break;
                        case Circle.HIT_BOTTOM_RIGHT_WALLS:
                            if (circleFore.hitBorder == Circle.HIT_BOTTOM_WALL) {
                                hitSeesawSpeed(circleBack, circleFore, madd);
                            } else if (circleFore.hitBorder == Circle.HIT_RIGHT_WALL) {
                                hitLeftRightSpeed(circleBack, circleFore, madd);
                            }
                            break;
                        default: break;
                    }
                    break;
            }
        }

        /**
         * The corner circle gains the other's y momentum share m / (m1 + m2); the other reverses
         * both components and then gains the corner circle's new y share.
         */
        private void hitLeftRightSpeed(Circle circleFore, Circle circleBack, float madd) {
            circleFore.speed.y += circleBack.speed.y * circleBack.mass / madd;
            circleBack.speed.x = - circleBack.speed.x;
            circleBack.speed.y = - circleBack.speed.y + circleFore.speed.y * circleFore.mass / madd;
        }

        /**
         * The corner circle gains the other's x momentum share; the other reverses both components
         * and then gains the corner circle's new x share on x.
         */
        private void hitSeesawSpeed(Circle circleFore, Circle circleBack, float madd) {
            circleFore.speed.x += circleBack.speed.x * circleBack.mass / madd;
            circleBack.speed.x = - circleBack.speed.x + circleFore.speed.x * circleFore.mass / madd;
            circleBack.speed.y = - circleBack.speed.y;
        }

        /**
         * Deflects circle around hitborder, which rests on a border and is treated as fixed. alpha
         * = asin(d / R), d being the distance from hitborder's centre to circle's line of motion
         * and R the sum of radii; theta = pi - 2 * alpha is the turn, so head-on gives 180
         * degrees, d = R / 2 gives 120 and grazing gives 0. A helper per border type finds the
         * contact point and turn side, or returns null after handling the pair itself.
         */
        private void circleBounceOnHitBorderCircle(Circle circle, Circle hitborder, float distanceX, float distanceY) {

            // get new move line
            Line moveLine = new Line(circle.x, circle.y, circle.x + circle.speed.x, circle.y + circle.speed.y);

            // circle get round
            Point round = new Point(hitborder.x, hitborder.y); // point as a circle

            float radius = circle.radius + hitborder.radius;
            float alpha = (float) Math.asin(moveLine.distance(hitborder.x, hitborder.y) / radius);
            float theta = (float) Math.PI - 2 * alpha; // theta is the total turn angle

            Point xyPoint; // xyPoint is the point where circle will hit on when collide
            switch (hitborder.hitBorder) {
                case Circle.HIT_TOP_WALL: xyPoint = hitTopWall(hitborder, round, circle, moveLine, alpha, radius, distanceX, distanceY);
                    break;
                case Circle.HIT_BOTTOM_WALL: xyPoint = hitBottomWall(hitborder, round, circle, moveLine, alpha, radius, distanceX, distanceY);
                    break;
                case Circle.HIT_LEFT_WALL: xyPoint = hitLeftWall(hitborder, round, circle, moveLine, alpha, radius, distanceX, distanceY);
                    break;
                case Circle.HIT_RIGHT_WALL: xyPoint = hitRightWall(hitborder, round, circle, moveLine, alpha, radius, distanceX, distanceY);
                    break;
                case Circle.HIT_LEFT_EDGE: xyPoint = hitLeftEdge(hitborder, round, circle, moveLine, alpha, radius, distanceX, distanceY);
                    break;
                case Circle.HIT_RIGHT_EDGE: xyPoint = hitRightEdge(hitborder, round, circle, moveLine, alpha, radius, distanceX, distanceY);
                    break;
                case Circle.HIT_TOP_LEFT_WALLS: xyPoint = hitTopLeftWall(hitborder, round, circle, moveLine, alpha, radius);
                    break;
                case Circle.HIT_TOP_RIGHT_WALLS: xyPoint = hitTopRightWall(hitborder, round, circle, moveLine, alpha, radius);
                    break;
                case Circle.HIT_BOTTOM_LEFT_WALLS: xyPoint = hitBottomLeftWall(hitborder, round, circle, moveLine, alpha, radius);
                    break;
                case Circle.HIT_BOTTOM_RIGHT_WALLS: xyPoint = hitBottomRightWall(hitborder, round, circle, moveLine, alpha, radius);
                    break;
                default: xyPoint = null; break;
            }
            // turnRightorLeft was set by the helper just called.
            if (!turnRightorLeft) {
                theta = -theta;
            }
            if (xyPoint == null) {
                return;
            }
            circle.setPosition(xyPoint.x, xyPoint.y);
            circle.fixEdgePosition(topWallY, halfWallWidth, rightEdge, leftEdge);
            // Rotates the velocity by theta with the same formula bounceOnLeft uses.
            circle.speed.setXY(circle.speed.x * (float) Math.cos(theta) + circle.speed.y * (float) Math.sin(theta),
                - (circle.speed.x * (float) Math.sin(theta) - circle.speed.y * (float) Math.cos(theta)));
            // The resting circle receives the push the helper stored in hitShiftSpeed.
            hitborder.speed.plus(hitborder.hitShiftSpeed);
        }

        /**
         * hitborder rests on the left gap edge. offsetAngle is perpendicular to its hit line;
         * circle's contact line through the border centre is its motion line turned by plus or
         * minus alpha, the side set by where the motion line meets the hit line and the sign of
         * speed.x. A contact line below offsetAngle is handed to the normal bounce; otherwise the
         * border's push comes from hitShiftSpeed with factor cos(alpha) * cos(angle1).
         */
        private Point hitLeftEdge (Circle border, Point point, Circle circle, Line moveline, float alpha, float radius, float distanceX, float distanceY) {
            float offsetAngle = Line.GetAngleWithinRange(border.hitLine.getAngle() + (float) Math.PI/2);
            Point intersect = moveline.intersect(border.hitLine);
            float mass = circle.mass + border.mass;
            float turnAngle = 0;
            Point xyPoint = null;
            if (circle.speed.x == 0) {
                circle.hitLine = new Line(point, moveline.getAngle());
                float lineAngle = circle.hitLine.getAngle();
                if (isNormalBounce(offsetAngle, lineAngle, border, circle, radius, distanceX, distanceY)) {
                    return null;
                }
                xyPoint = interPoint(circle.hitLine, moveline);
                // Vertical motion parallel to the contact line has no intersection, so the circle
                // is placed straight below the border circle.
                if (xyPoint == null) {
                    turnRightorLeft = false;
                    xyPoint = new Point(border.x, border.y + border.radius + circle.radius);
                } else if (xyPoint.x > point.x) {
                    turnRightorLeft = false;
                    turnAngle = alpha;
                } else {
                    turnRightorLeft = true;
                    turnAngle = -alpha;
                }
                float angle1 = offsetAngle - lineAngle;
                border.hitShiftSpeed = hitShiftSpeed(circle, (float) (Math.cos(alpha) * Math.cos(angle1)), turnAngle + angle1, mass);
            } else if (circle.speed.x < 0) {
                float lineAngle;
                if (intersect.x > point.x) {
                    turnRightorLeft = false;
                    circle.hitLine = new Line(point, moveline.getAngle() + alpha);
                    lineAngle = circle.hitLine.getAngle();
                    if (isNormalBounce(offsetAngle, lineAngle, border, circle, radius, distanceX, distanceY)) {
                        return null;
                    }
                    xyPoint = interPoint(circle.hitLine, moveline);
                    turnAngle = -alpha;
                } else {
                    turnRightorLeft = true;
                    circle.hitLine = new Line(point, moveline.getAngle() - alpha);
                    lineAngle = circle.hitLine.getAngle();
                    if (isNormalBounce(offsetAngle, lineAngle, border, circle, radius, distanceX, distanceY)) {
                        return null;
                    }
                    xyPoint = interPoint(circle.hitLine, moveline);
                    turnAngle = alpha;
                }
                float angle1 = offsetAngle - lineAngle;
                border.hitShiftSpeed = hitShiftSpeed(circle, (float) (Math.cos(alpha) * Math.cos(angle1)), turnAngle + angle1, mass);
            } else if (circle.speed.x > 0) {
                float lineAngle;
                if (intersect.x > point.x) {
                    turnRightorLeft = true;
                    circle.hitLine = new Line(point, moveline.getAngle() - alpha);
                    lineAngle = circle.hitLine.getAngle();
                    if (isNormalBounce(offsetAngle, lineAngle, border, circle, radius, distanceX, distanceY)) {
                        return null;
                    }
                    xyPoint = interPoint(circle.hitLine, moveline);
                    turnAngle = alpha;
                } else {
                    turnRightorLeft = false;
                    circle.hitLine = new Line(point, moveline.getAngle() + alpha);
                    lineAngle = circle.hitLine.getAngle();
                    if (isNormalBounce(offsetAngle, lineAngle, border, circle, radius, distanceX, distanceY)) {
                        return null;
                    }
                    xyPoint = interPoint(circle.hitLine, moveline);
                    turnAngle = -alpha;
                }
                float angle1 = offsetAngle - lineAngle;
                border.hitShiftSpeed = hitShiftSpeed(circle, (float) (Math.cos(alpha) * Math.cos(angle1)), turnAngle + angle1, mass);
            }
            return xyPoint;
        }

        /**
         * Mirror of hitLeftEdge for the right gap edge; the side test uses intersect.x < point.x.
         */
        private Point hitRightEdge (Circle border, Point point, Circle circle, Line moveline, float alpha, float radius, float distanceX, float distanceY) {
            float offsetAngle = Line.GetAngleWithinRange(border.hitLine.getAngle() + (float) Math.PI/2);
            Point intersect = moveline.intersect(border.hitLine);
            float mass = circle.mass + border.mass;
            float turnAngle = 0;
            Point xyPoint = null;
            if (circle.speed.x == 0) {
                circle.hitLine = new Line(point, moveline.getAngle());
                float lineAngle = circle.hitLine.getAngle();
                if (isNormalBounce(offsetAngle, lineAngle, border, circle, radius, distanceX, distanceY)) {
                    return null;
                }
                xyPoint = interPoint(circle.hitLine, moveline);
                if (xyPoint == null) {
                    turnRightorLeft = false;
                    xyPoint = new Point(border.x, border.y + border.radius + circle.radius);
                } else if (xyPoint.x > point.x) {
                    turnRightorLeft = false;
                    turnAngle = alpha;
                } else {
                    turnRightorLeft = true;
                    turnAngle = -alpha;
                }
                float angle1 = offsetAngle - lineAngle;
                border.hitShiftSpeed = hitShiftSpeed(circle, (float) (Math.cos(alpha) * Math.cos(angle1)), turnAngle + angle1, mass);
            } else if (circle.speed.x < 0) {
                float lineAngle;
                if (intersect.x < point.x) {
                    turnRightorLeft = false;
                    circle.hitLine = new Line(point, moveline.getAngle() + alpha);
                    lineAngle = circle.hitLine.getAngle();
                    if (isNormalBounce(offsetAngle, lineAngle, border, circle, radius, distanceX, distanceY)) {
                        return null;
                    }
                    xyPoint = interPoint(circle.hitLine, moveline);
                    turnAngle = -alpha;
                } else {
                    turnRightorLeft = true;
                    circle.hitLine = new Line(point, moveline.getAngle() - alpha);
                    lineAngle = circle.hitLine.getAngle();
                    if (isNormalBounce(offsetAngle, lineAngle, border, circle, radius, distanceX, distanceY)) {
                        return null;
                    }
                    xyPoint = interPoint(circle.hitLine, moveline);
                    turnAngle = alpha;
                }
                float angle1 = offsetAngle - lineAngle;
                border.hitShiftSpeed = hitShiftSpeed(circle, (float) (Math.cos(alpha) * Math.cos(angle1)), turnAngle + angle1, mass);
            } else if (circle.speed.x > 0) {
                float lineAngle;
                if (intersect.x < point.x) {
                    turnRightorLeft = true;
                    circle.hitLine = new Line(point, moveline.getAngle() - alpha);
                    lineAngle = circle.hitLine.getAngle();
                    if (isNormalBounce(offsetAngle, lineAngle, border, circle, radius, distanceX, distanceY)) {
                        return null;
                    }
                    xyPoint = interPoint(circle.hitLine, moveline);
                    turnAngle = -alpha;
                } else {
                    turnRightorLeft = false;
                    circle.hitLine = new Line(point, moveline.getAngle() + alpha);
                    lineAngle = circle.hitLine.getAngle();
                    if (isNormalBounce(offsetAngle, lineAngle, border, circle, radius, distanceX, distanceY)) {
                        return null;
                    }
                    xyPoint = interPoint(circle.hitLine, moveline);
                    turnAngle = alpha;
                }
                float angle1 = offsetAngle - lineAngle;
                border.hitShiftSpeed = hitShiftSpeed(circle, (float) (Math.cos(alpha) * Math.cos(angle1)), turnAngle + angle1, mass);
            }
            return xyPoint;
        }

        /**
         * Falls back to circlesNormalBounce when the contact line lies below offsetAngle; the
         * caller then returns null.
         */
        private boolean isNormalBounce(float offsetAngle, float lineAngle, Circle circle0, Circle circle1, float two_radius, float distanceX, float distanceY) {
            if (lineAngle < offsetAngle) {
                // the hit line hits the border circle directly
                circlesNormalBounce(circle0, circle1, two_radius, distanceX, distanceY);
                return true;
            }
            return false;
        }

        /**
         * Rotates the circle's velocity by angle and scales it by factor times its mass share;
         * factor 1 and equal masses hand over half the speed.
         */
        private Speed hitShiftSpeed(Circle circle, float factor, float angle, float mass) {
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            return new Speed((float) ((circle.speed.x * cos + circle.speed.y * sin) * factor * circle.mass / mass),
                    - (float) ((circle.speed.x * sin - circle.speed.y * cos) * factor * circle.mass / mass));
        }

        /**
         * Contact point for a circle meeting one lodged in the bottom-right corner. Purely
         * vertical or horizontal motion uses the motion line itself, and if that misses the circle
         * is placed one sum of radii above or left of the border centre. Otherwise the side of the
         * vertical through the border centre where the motion line crosses sets the turn and
         * whether the contact line is the motion line plus or minus alpha.
         */
        private Point hitBottomRightWall (Circle border, Point point, Circle circle, Line moveline, float alpha, float radius) {
            Point xyPoint;
            if (circle.speed.x == 0) {
                circle.hitLine = new Line(point, moveline.getAngle());
                xyPoint = interPoint(circle.hitLine, moveline);
                if (xyPoint == null) {
                    turnRightorLeft = false;
                    xyPoint = new Point(border.x, border.y - radius);
                } else if (xyPoint.x < point.x) {
                    turnRightorLeft = false;
                } else {
                    turnRightorLeft = true;
                }
            } else if (circle.speed.y == 0) {
                circle.hitLine = new Line(point, moveline.getAngle());
                xyPoint = interPoint(circle.hitLine, moveline);
                if (xyPoint == null) {
                    turnRightorLeft = false;
                    xyPoint = new Point(border.x - radius, border.y);
                } else if (xyPoint.y < point.y) {
                    turnRightorLeft = false;
                } else {
                    turnRightorLeft = true;
                }
            } else {
                Line wallVertical = new Line(point, Line.VERTICLE);
                Point hitwall = moveline.intersect(wallVertical);
                if (circle.speed.x < 0) {
                    if (hitwall.y < point.y) {
                        turnRightorLeft = false;
                        circle.hitLine = new Line(point, moveline.getAngle() - alpha);
                        xyPoint = interPoint(circle.hitLine, moveline);
                    } else {
                        turnRightorLeft = true;
                        circle.hitLine = new Line(point, moveline.getAngle() + alpha);
                        xyPoint = interPoint(circle.hitLine, moveline);
                    }
                } else if (circle.speed.x > 0) {
                    if (hitwall.y < point.y) {
                        turnRightorLeft = true;
                        circle.hitLine = new Line(point, moveline.getAngle() + alpha);
                        xyPoint = interPoint(circle.hitLine, moveline);
                    } else {
                        turnRightorLeft = false;
                        circle.hitLine = new Line(point, moveline.getAngle() - alpha);
                        xyPoint = interPoint(circle.hitLine, moveline);
                    }
                } else {
                    xyPoint = null;
                }
            }
            return xyPoint;
        }

        /**
         * Same as hitBottomRightWall for the bottom-left corner; the fallbacks sit above or to the
         * right of the border centre.
         */
        private Point hitBottomLeftWall (Circle border, Point point, Circle circle, Line moveline, float alpha, float radius) {
            Point xyPoint;
            if (circle.speed.x == 0) {
                circle.hitLine = new Line(point, moveline.getAngle());
                xyPoint = interPoint(circle.hitLine, moveline);
                if (xyPoint == null) {
                    turnRightorLeft = false;
                    xyPoint = new Point(border.x, border.y - radius);
                } else if (xyPoint.x < point.x) {
                    turnRightorLeft = false;
                } else {
                    turnRightorLeft = true;
                }
            } else if (circle.speed.y == 0) {
                circle.hitLine = new Line(point, moveline.getAngle());
                xyPoint = interPoint(circle.hitLine, moveline);
                if (xyPoint == null) {
                    turnRightorLeft = false;
                    xyPoint = new Point(border.x + radius, border.y);
                } else if (xyPoint.y < point.y) {
                    turnRightorLeft = false;
                } else {
                    turnRightorLeft = true;
                }
            } else {
                Line wallVertical = new Line(point, Line.VERTICLE);
                Point hitwall = moveline.intersect(wallVertical);
                if (circle.speed.x < 0) {
                    if (hitwall.y < point.y) {
                        turnRightorLeft = false;
                        circle.hitLine = new Line(point, moveline.getAngle() - alpha);
                        xyPoint = interPoint(circle.hitLine, moveline);
                    } else {
                        turnRightorLeft = true;
                        circle.hitLine = new Line(point, moveline.getAngle() + alpha);
                        xyPoint = interPoint(circle.hitLine, moveline);
                    }
                } else if (circle.speed.x > 0) {
                    if (hitwall.y < point.y) {
                        turnRightorLeft = true;
                        circle.hitLine = new Line(point, moveline.getAngle() + alpha);
                        xyPoint = interPoint(circle.hitLine, moveline);
                    } else {
                        turnRightorLeft = false;
                        circle.hitLine = new Line(point, moveline.getAngle() - alpha);
                        xyPoint = interPoint(circle.hitLine, moveline);
                    }
                } else {
                    xyPoint = null;
                }
            }
            return xyPoint;
        }

        /**
         * Same scheme for the top-right corner; the fallbacks sit below or to the left of the
         * border centre.
         */
        private Point hitTopRightWall (Circle border, Point point, Circle circle, Line moveline, float alpha, float radius) {
            Point xyPoint;
            if (circle.speed.x == 0) {
                circle.hitLine = new Line(point, moveline.getAngle());
                xyPoint = interPoint(circle.hitLine, moveline);
                if (xyPoint == null) {
                    turnRightorLeft = false;
                    xyPoint = new Point(border.x, border.y + radius);
                } else if (xyPoint.x < point.x) {
                    turnRightorLeft = false;
                } else {
                    turnRightorLeft = true;
                }
            } else if (circle.speed.y == 0) {
                circle.hitLine = new Line(point, moveline.getAngle());
                xyPoint = interPoint(circle.hitLine, moveline);
                if (xyPoint == null) {
                    turnRightorLeft = false;
                    xyPoint = new Point(border.x - radius, border.y);
                } else if (xyPoint.y < point.y) {
                    turnRightorLeft = false;
                } else {
                    turnRightorLeft = true;
                }
            } else {
                Line wallVertical = new Line(point, Line.VERTICLE);
                Point hitwall = moveline.intersect(wallVertical);
                if (circle.speed.x < 0) {
                    if (hitwall.y < point.y) {
                        turnRightorLeft = false;
                        circle.hitLine = new Line(point, moveline.getAngle() - alpha);
                        xyPoint = interPoint(circle.hitLine, moveline);
                    } else {
                        turnRightorLeft = true;
                        circle.hitLine = new Line(point, moveline.getAngle() + alpha);
                        xyPoint = interPoint(circle.hitLine, moveline);
                    }
                } else if (circle.speed.x > 0) {
                    if (hitwall.y < point.y) {
                        turnRightorLeft = true;
                        circle.hitLine = new Line(point, moveline.getAngle() + alpha);
                        xyPoint = interPoint(circle.hitLine, moveline);
                    } else {
                        turnRightorLeft = false;
                        circle.hitLine = new Line(point, moveline.getAngle() - alpha);
                        xyPoint = interPoint(circle.hitLine, moveline);
                    }
                } else {
                    xyPoint = null;
                }
            }
            return xyPoint;
        }

        /**
         * Same scheme for the top-left corner; the fallbacks sit below or to the right of the
         * border centre.
         */
        private Point hitTopLeftWall (Circle border, Point point, Circle circle, Line moveline, float alpha, float radius) {
            Point xyPoint;
            if (circle.speed.x == 0) {
                circle.hitLine = new Line(point, moveline.getAngle());
                xyPoint = interPoint(circle.hitLine, moveline);
                if (xyPoint == null) {
                    turnRightorLeft = false;
                    xyPoint = new Point(border.x, border.y + radius);
                } else if (xyPoint.x < point.x) {
                    turnRightorLeft = false;
                } else {
                    turnRightorLeft = true;
                }
            } else if (circle.speed.y == 0) {
                circle.hitLine = new Line(point, moveline.getAngle());
                xyPoint = interPoint(circle.hitLine, moveline);
                if (xyPoint == null) {
                    turnRightorLeft = false;
                    xyPoint = new Point(border.x + radius, border.y);
                } else if (xyPoint.y < point.y) {
                    turnRightorLeft = false;
                } else {
                    turnRightorLeft = true;
                }
            } else {
                Line wallVertical = new Line(point, Line.VERTICLE);
                Point hitwall = moveline.intersect(wallVertical);
                if (circle.speed.x < 0) {
                    if (hitwall.y < point.y) {
                        turnRightorLeft = false;
                        circle.hitLine = new Line(point, moveline.getAngle() - alpha);
                        xyPoint = interPoint(circle.hitLine, moveline);
                    } else {
                        turnRightorLeft = true;
                        circle.hitLine = new Line(point, moveline.getAngle() + alpha);
                        xyPoint = interPoint(circle.hitLine, moveline);
                    }
                } else if (circle.speed.x > 0) {
                    if (hitwall.y < point.y) {
                        turnRightorLeft = true;
                        circle.hitLine = new Line(point, moveline.getAngle() + alpha);
                        xyPoint = interPoint(circle.hitLine, moveline);
                    } else {
                        turnRightorLeft = false;
                        circle.hitLine = new Line(point, moveline.getAngle() - alpha);
                        xyPoint = interPoint(circle.hitLine, moveline);
                    }
                } else {
                    xyPoint = null;
                }
            }
            return xyPoint;
        }

        /**
         * hitborder rests on the top wall. On vertical motion, or when the motion line crosses the
         * border's vertical above its centre, a contact point above the centre with downward
         * motion goes to circlesNormalBounce and null is returned; otherwise the circle rolls
         * around it and bounceSeesawSpeed may push the border sideways. Vertical motion with no
         * intersection places the circle straight below the border.
         */
        private Point hitTopWall(Circle border, Point point, Circle circle, Line moveline, float alpha, float radius, float distanceX, float distanceY) {
            Line wallVertical = new Line(point, Line.VERTICLE);
            Point hitwall = moveline.intersect(wallVertical);
            Point xyPoint = null;
            if (circle.speed.x == 0) {
                circle.hitLine = new Line(point, moveline.getAngle());
                xyPoint = interPoint(circle.hitLine, moveline);
                if (xyPoint == null) {
                    turnRightorLeft = false;
                    xyPoint = new Point(border.x, border.y + border.radius + circle.radius);
                } else {
                    if (xyPoint.y < point.y && circle.speed.y > 0) {
                        circlesNormalBounce(border, circle, radius, distanceX, distanceY);
                        return null;
                    }
                    if (xyPoint.x < point.x) {
                        turnRightorLeft = false;
                    } else {
                        turnRightorLeft = true;
                    }
                    bounceSeesawSpeed(circle, border, xyPoint);
                }
            } else if (circle.speed.x < 0) {
                if (hitwall.y < point.y) {
                    turnRightorLeft = false;
                    circle.hitLine = new Line(point, moveline.getAngle() - alpha);
                    xyPoint = interPoint(circle.hitLine, moveline);
                    if (xyPoint.y < point.y && circle.speed.y > 0) {
                        circlesNormalBounce(border, circle, radius, distanceX, distanceY);
                        return null;
                    }
                    bounceSeesawSpeed(circle, border, xyPoint);
                } else {
                    turnRightorLeft = true;
                    circle.hitLine = new Line(point, moveline.getAngle() + alpha);
                    xyPoint = interPoint(circle.hitLine, moveline);
                }
            } else if (circle.speed.x > 0) {
                if (hitwall.y < point.y) {
                    turnRightorLeft = true;
                    circle.hitLine = new Line(point, moveline.getAngle() + alpha);
                    xyPoint = interPoint(circle.hitLine, moveline);
                    if (xyPoint.y < point.y && circle.speed.y > 0) {
                        circlesNormalBounce(border, circle, radius, distanceX, distanceY);
                        return null;
                    }
                    bounceSeesawSpeed(circle, border, xyPoint);
                } else {
                    turnRightorLeft = false;
                    circle.hitLine = new Line(point, moveline.getAngle() - alpha);
                    xyPoint = interPoint(circle.hitLine, moveline);
                }
            }
            return xyPoint;
        }

        /**
         * Mirror of hitTopWall for a circle resting on the bottom wall: a contact point below the
         * border centre with upward motion is handed to the normal bounce.
         */
        private Point hitBottomWall(Circle border, Point point, Circle circle, Line moveline, float alpha, float radius, float distanceX, float distanceY) {
            Line wallVertical = new Line(point, Line.VERTICLE);
            Point hitwall = moveline.intersect(wallVertical);
            Point xyPoint = null;
            if (circle.speed.x == 0) {
                circle.hitLine = new Line(point, moveline.getAngle());
                xyPoint = interPoint(circle.hitLine, moveline);
                if (xyPoint == null) {
                    turnRightorLeft = false;
                    xyPoint = new Point(border.x, border.y - border.radius - circle.radius);
                } else {
                    if (xyPoint.y > point.y && circle.speed.y < 0) {
                        circlesNormalBounce(border, circle, radius, distanceX, distanceY);
                        return null;
                    }
                    if (xyPoint.x < point.x) {
                        turnRightorLeft = false;
                    } else {
                        turnRightorLeft = true;
                    }
                    bounceSeesawSpeed(circle, border, xyPoint);
                }
            } else if (circle.speed.x < 0) {
                if (hitwall.y < point.y) {
                    turnRightorLeft = false;
                    circle.hitLine = new Line(point, moveline.getAngle() - alpha);
                    xyPoint = interPoint(circle.hitLine, moveline);
                    if (xyPoint.y > point.y && circle.speed.y < 0) {
                        circlesNormalBounce(border, circle, radius, distanceX, distanceY);
                        return null;
                    }
                    bounceSeesawSpeed(circle, border, xyPoint);
                } else {
                    turnRightorLeft = true;
                    circle.hitLine = new Line(point, moveline.getAngle() + alpha);
                    xyPoint = interPoint(circle.hitLine, moveline);
                }
            } else if (circle.speed.x > 0) {
                if (hitwall.y < point.y) {
                    turnRightorLeft = true;
                    circle.hitLine = new Line(point, moveline.getAngle() + alpha);
                    xyPoint = interPoint(circle.hitLine, moveline);
                    if (xyPoint.y > point.y && circle.speed.y < 0) {
                        circlesNormalBounce(border, circle, radius, distanceX, distanceY);
                        return null;
                    }
                    bounceSeesawSpeed(circle, border, xyPoint);
                } else {
                    turnRightorLeft = false;
                    circle.hitLine = new Line(point, moveline.getAngle() - alpha);
                    xyPoint = interPoint(circle.hitLine, moveline);
                }
            }
            return xyPoint;
        }

        /**
         * Only x moves a circle lying on the top or bottom wall: contact right of its centre with
         * leftward motion, or left of it with rightward motion, sets the border's x push to m_c *
         * v / (m_c + m_b); masses 1 and 3 with v = -4 give -1.
         */
        private void bounceSeesawSpeed(Circle circle, Circle border, Point xyPoint) {
            if (xyPoint.x > border.x) {
                if (circle.speed.x < 0) {
                    border.hitShiftSpeed.x = (circle.mass * circle.speed.x) / (circle.mass + border.mass);
                }
            } else {
                if (circle.speed.x > 0) {
                    border.hitShiftSpeed.x = (circle.mass * circle.speed.x) / (circle.mass + border.mass);
                }
            }
        }

        /**
         * Counterpart of hitTopWall for a circle resting on the right wall, working on y:
         * horizontal motion tests the motion line itself, otherwise the crossing with the
         * horizontal through the border centre picks the side, and a contact right of the centre
         * with leftward motion goes to the normal bounce.
         */
        private Point hitRightWall(Circle border, Point point, Circle circle, Line moveline, float alpha, float radius, float distanceX, float distanceY) {
            Line wallHorizontal = new Line(point, Line.HORIZONTAL);
            Point hitwall = moveline.intersect(wallHorizontal);
            Point xyPoint = null;
            if (circle.speed.y == 0) {
                circle.hitLine = new Line(point, moveline.getAngle());
                xyPoint = interPoint(circle.hitLine, moveline);
                if (xyPoint == null) {
                    turnRightorLeft = false;
                    xyPoint = new Point(border.x - border.radius - circle.radius, border.y);
                } else {
                    if (xyPoint.x > point.x && circle.speed.x < 0) {
                        circlesNormalBounce(border, circle, radius, distanceX, distanceY);
                        return null;
                    }
                    if (xyPoint.y < point.y) {
                        turnRightorLeft = false;
                    } else {
                        turnRightorLeft = true;
                    }
                    bounceSideSpeed(circle, border, xyPoint);
                }
            } else if (circle.speed.y < 0) {
                if (hitwall.x < point.x) {
                    turnRightorLeft = true;
                    circle.hitLine = new Line(point, moveline.getAngle() + alpha);
                    xyPoint = interPoint(circle.hitLine, moveline);
                    if (xyPoint.x > point.x && circle.speed.x < 0) {
                        circlesNormalBounce(border, circle, radius, distanceX, distanceY);
                        return null;
                    }
                    bounceSideSpeed(circle, border, xyPoint);
                } else {
                    turnRightorLeft = false;
                    circle.hitLine = new Line(point, moveline.getAngle() - alpha);
                    xyPoint = interPoint(circle.hitLine, moveline);
                }
            } else if (circle.speed.y > 0) {
                if (hitwall.x < point.x) {
                    turnRightorLeft = false;
                    circle.hitLine = new Line(point, moveline.getAngle() - alpha);
                    xyPoint = interPoint(circle.hitLine, moveline);
                    if (xyPoint.x > point.x && circle.speed.x < 0) {
                        circlesNormalBounce(border, circle, radius, distanceX, distanceY);
                        return null;
                    }
                    bounceSideSpeed(circle, border, xyPoint);
                } else {
                    turnRightorLeft = true;
                    circle.hitLine = new Line(point, moveline.getAngle() + alpha);
                    xyPoint = interPoint(circle.hitLine, moveline);
                }
            }
            return xyPoint;
        }

        /**
         * Same for the left wall: a contact left of the centre with rightward motion goes to the
         * normal bounce.
         */
        private Point hitLeftWall(Circle border, Point point, Circle circle, Line moveline, float alpha, float radius, float distanceX, float distanceY) {
            Line wallHorizontal = new Line(point, Line.HORIZONTAL);
            Point hitwall = moveline.intersect(wallHorizontal);
            Point xyPoint = null;
            if (circle.speed.y == 0) {
                circle.hitLine = new Line(point, moveline.getAngle());
                xyPoint = interPoint(circle.hitLine, moveline);
                if (xyPoint == null) {
                    turnRightorLeft = false;
                    xyPoint = new Point(border.x + border.radius + circle.radius, border.y);
                } else {
                    if (xyPoint.x < point.x && circle.speed.x > 0) {
                        circlesNormalBounce(border, circle, radius, distanceX, distanceY);
                        return null;
                    }
                    if (xyPoint.y < point.y) {
                        turnRightorLeft = false;
                    } else {
                        turnRightorLeft = true;
                    }
                    bounceSideSpeed(circle, border, xyPoint);
                }
            } else if (circle.speed.y < 0) {
                if (hitwall.x < point.x) {
                    turnRightorLeft = true;
                    circle.hitLine = new Line(point, moveline.getAngle() + alpha);
                    xyPoint = interPoint(circle.hitLine, moveline);
                    if (xyPoint.x < point.x && circle.speed.x > 0) {
                        circlesNormalBounce(border, circle, radius, distanceX, distanceY);
                        return null;
                    }
                    bounceSideSpeed(circle, border, xyPoint);
                } else {
                    turnRightorLeft = false;
                    circle.hitLine = new Line(point, moveline.getAngle() - alpha);
                    xyPoint = interPoint(circle.hitLine, moveline);
                }
            } else if (circle.speed.y > 0) {
                if (hitwall.x < point.x) {
                    turnRightorLeft = false;
                    circle.hitLine = new Line(point, moveline.getAngle() - alpha);
                    xyPoint = interPoint(circle.hitLine, moveline);
                    if (xyPoint.x < point.x && circle.speed.x > 0) {
                        circlesNormalBounce(border, circle, radius, distanceX, distanceY);
                        return null;
                    }
                    bounceSideSpeed(circle, border, xyPoint);
                } else {
                    turnRightorLeft = true;
                    circle.hitLine = new Line(point, moveline.getAngle() + alpha);
                    xyPoint = interPoint(circle.hitLine, moveline);
                }
            }
            return xyPoint;
        }

        /**
         * y-axis form of bounceSeesawSpeed for circles resting on a side wall.
         */
        private void bounceSideSpeed(Circle circle, Circle border, Point xyPoint) {
            if (xyPoint.y > border.y) {
                if (circle.speed.y < 0) {
                    border.hitShiftSpeed.y = (circle.mass * circle.speed.y) / (circle.mass + border.mass);
                }
            } else {
                if (circle.speed.y > 0) {
                    border.hitShiftSpeed.y = (circle.mass * circle.speed.y) / (circle.mass + border.mass);
                }
            }
        }

        /**
         * Resolves walls and gap edges for every circle after it moved. A circle in the top-wall
         * band outside the gap is put back under the wall at the x its path reaches there, with y
         * speed reversed; inside the gap only the rounded edges can bounce it. Side walls are
         * checked only strictly between yTop and yBottom, and a side hit in the same step as a top
         * or bottom hit becomes a corner code.
         */
        private void circlesBounceWalls() {
            for (int i=0; i<circleSparseArray.size(); i++) {
                Circle circle = circleSparseArray.valueAt(i);
                // Screen y grows downward, so yTop is the smallest y a circle under the top wall
                // may have and yBottom the largest above the bottom wall.
                float yTop = topWallY + halfWallWidth + circle.radius;
                float yBottom = Tools.DefaultGameScreenHeight - wallWidth - circle.radius;
                float xLeft = wallWidth + circle.radius;
                float xRight = Tools.DefaultGameScreenWidth - wallWidth - circle.radius;
                float hitEdgeRadius = circle.radius + halfWallWidth;
                float oldx = circle.x;
                float oldy = circle.y;
                float x;
                int bounceType = 0;

                circle.hitBorder = Circle.HIT_NONE;
                // The band where the disc overlaps the top wall line, from radius plus half a wall
                // above it down to yTop.
                if ((circle.y < yTop) && (circle.y > (topWallY - halfWallWidth - circle.radius))) {
                    if ((circle.x < (leftEdge.x + 0.1f)) || (circle.x > (rightEdge.x - 0.1f))) {
                        circle.y = topWallY + halfWallWidth + circle.radius;
                        bounceType = 1;
                        // x where the path from the old position reaches the new y: old (100,
                        // 420), speed (3, -6) and y moved to 400 give 100 + (3 / -6) * (400 - 420)
                        // = 110, then kept inside the side limits.
                        x = Tools.GetXinBoundary(((circle.speed.x/circle.speed.y)*(circle.y-oldy)+oldx), xLeft, xRight);
                        circle.x = (x < xLeft)? xLeft : ((x > xRight)? xRight : x);
                        circle.speed.y = - circle.speed.y;
                        circle.isHitBorder = true;
                        circle.hitBorder = Circle.HIT_TOP_WALL;
                    } else {
                        if (leftEdge.getDistance(circle.x, circle.y) < hitEdgeRadius) {
                            bounce(i, Circle.HIT_LEFT_EDGE);
                            circle.isHitBorder = true;
                            circle.hitBorder = Circle.HIT_LEFT_EDGE;
                        } else if (rightEdge.getDistance(circle.x, circle.y) < hitEdgeRadius) {
                            bounce(i, Circle.HIT_RIGHT_EDGE);
                            circle.isHitBorder = true;
                            circle.hitBorder = Circle.HIT_RIGHT_EDGE;
                        }
                    }
                } else if (circle.y > yBottom) {
                    circle.y = Tools.DefaultGameScreenHeight - wallWidth - circle.radius;
                    bounceType = 2;
                    circle.x = Tools.GetXinBoundary(((circle.speed.x/circle.speed.y)*(circle.y-oldy)+oldx), xLeft, xRight);
                    circle.speed.y = - circle.speed.y;
                    circle.isHitBorder = true;
                    circle.hitBorder = Circle.HIT_BOTTOM_WALL;
                }
                // Strict bounds: a circle exactly at yTop or yBottom skips the side checks this
                // step.
                if (circle.y > yTop && circle.y < yBottom) {
                    if (circle.x > (Tools.DefaultGameScreenWidth - wallWidth - circle.radius)) {
                        circle.x = Tools.DefaultGameScreenWidth - wallWidth - circle.radius;
                        setBounceY(bounceType, i, oldx, oldy, yTop, yBottom);
                        circle.speed.x = - circle.speed.x;
                        circle.isHitBorder = true;
                        if (circle.hitBorder == Circle.HIT_BOTTOM_WALL) {
                            circle.hitBorder = Circle.HIT_BOTTOM_RIGHT_WALLS;
                        } else if (circle.hitBorder == Circle.HIT_TOP_WALL) {
                            circle.hitBorder = Circle.HIT_TOP_RIGHT_WALLS;
                        } else if (circle.hitBorder == Circle.HIT_NONE) {
                            circle.hitBorder = Circle.HIT_RIGHT_WALL;
                        }
                    } else if (circle.x < (wallWidth + circle.radius)) {
                        circle.x = wallWidth + circle.radius;
                        setBounceY(bounceType, i, oldx, oldy, yTop, yBottom);
                        circle.speed.x = - circle.speed.x;
                        circle.isHitBorder = true;
                        if (circle.hitBorder == Circle.HIT_BOTTOM_WALL) {
                            circle.hitBorder = Circle.HIT_BOTTOM_LEFT_WALLS;
                        } else if (circle.hitBorder == Circle.HIT_TOP_WALL) {
                            circle.hitBorder = Circle.HIT_TOP_LEFT_WALLS;
                        } else if (circle.hitBorder == Circle.HIT_NONE) {
                            circle.hitBorder = Circle.HIT_LEFT_WALL;
                        }
                    }
                }
            }
        }

        /**
         * Recomputes y after a side-wall hit: with no top or bottom hit this step, y is taken
         * where the path reaches the new x; after a top or bottom hit y stays pinned to that wall.
         */
        private void setBounceY(int bounceType, int i, float oldx, float oldy, float yTop, float yBottom) {
            Circle circle = circleSparseArray.valueAt(i);
            switch (bounceType) {
                case 0:
                    circle.y = Tools.GetYinBoundary(((circle.speed.y/circle.speed.x)*(circle.x-oldx)+oldy), yTop, yBottom);
                    break;
                case 1:
                    circle.y = bounceTopY(circle.radius);
                    break;
                case 2: circle.y = Tools.DefaultGameScreenHeight - wallWidth - circle.radius; break;
                default:
                    break;
            }
        }

        private float bounceTopY(float radius) {
            return topWallY + halfWallWidth + radius;
        }

        /**
         * x on the circle's path at its current y, measured from currentPoint.
         */
        private float bounceTopX(Circle circle, Point currentPoint) {
            return (((circle.speed.x/circle.speed.y) * (circle.y - currentPoint.y)) + currentPoint.x);
        }

        /**
         * index is the circle's position in circleSparseArray, as in bounceOnLeft and
         * bounceOnRight.
         */
        private void bounce(int index, int position) {
            // The gap segment between the edges is the reference line, and each edge is a round
            // cap of radius halfWallWidth, so contact happens at circle radius + halfWallWidth.
            Log.i(TAG, "Circle bounce on edge! ---------------------------bounce edge");
            Line bottom = new Line(leftEdge, rightEdge);
            Circle circle = circleSparseArray.valueAt(index);
            Line moveline = new Line(circle.x, circle.y, circle.x + circle.speed.x, circle.y +circle.speed.y);
            float radius = circle.radius + halfWallWidth;

            float leftDistance = moveline.distance(leftEdge);
            float rightDistance = moveline.distance(rightEdge);
            switch (position) {
                case Circle.HIT_LEFT_EDGE: bounceOnLeft(index, moveline, bottom, radius, leftDistance);
                    break;
                case Circle.HIT_RIGHT_EDGE: bounceOnRight(index, moveline, bottom, radius, rightDistance);
                    break;
                default: break;
            }
        }

        /**
         * Bounce off the left gap edge with alpha from the miss distance and theta = pi - 2 *
         * alpha as the turn; the contact line through the edge is the gap line turned by alpha,
         * its side set by where the motion line crosses the gap line and whether the circle moves
         * up. A contact point left of the edge is treated as a top-wall hit; otherwise the circle
         * moves there, nudged 0.1 on each axis, and its velocity is rotated by theta.
         */
        private void bounceOnLeft(int index, Line moveline, Line bottom, float radius, float edgeDistance) {
            Circle circle = circleSparseArray.valueAt(index);
            Point intersect = interPointEdge(circle, moveline, bottom);
            float alpha = getAlpha(edgeDistance, radius);
            float theta = (float) Math.PI - 2 * alpha;
            if (intersect.x < leftEdge.x) {
                // moveLine meets leftEdge bottom intersection
                circle.hitLine = hitMinusLine(bottom, alpha, leftEdge);
            } else {
                if (circle.speed.y < 0) {
                    circle.hitLine = hitPlusLine(bottom, alpha, leftEdge);
                    theta = -theta;
                } else {
                    circle.hitLine = hitMinusLine(bottom, alpha, leftEdge);
                }
            }
            Point hitPoint = interPoint(circle.hitLine, moveline);
            if (hitPoint.x < leftEdge.x) {
                circle.y = bounceTopY(circle.radius);
                circle.x = bounceTopX(circle, hitPoint);
                circle.speed.y = - circle.speed.y;
            } else {
                circle.setPosition(hitPoint.x + 0.1f, hitPoint.y + 0.1f);
                circle.fixEdgePosition(topWallY, halfWallWidth, rightEdge, leftEdge);
                circle.speed.setXY(circle.speed.x * (float) Math.cos(theta) + circle.speed.y * (float) Math.sin(theta),
                        - (circle.speed.x * (float) Math.sin(theta) - circle.speed.y * (float) Math.cos(theta)));
            }

        }

        /**
         * Mirror of bounceOnLeft for the right edge; the contact point is nudged 0.1 left and 0.1
         * down.
         */
        private void bounceOnRight(int index, Line moveline, Line bottom, float radius, float edgeDistance) {
            Circle circle = circleSparseArray.valueAt(index);
            Point intersect = interPointEdge(circle, moveline, bottom);
            float alpha = getAlpha(edgeDistance, radius);
            float theta = (float) Math.PI - 2 * alpha;
            if (intersect.x > rightEdge.x) {
                // moveLine meets rightEdge bottom intersection
                circle.hitLine = hitPlusLine(bottom, alpha, rightEdge);
                theta = -theta;
            } else {
                if (circle.speed.y < 0) {
                    circle.hitLine = hitMinusLine(bottom, alpha, rightEdge);
                } else {
                    circle.hitLine = hitPlusLine(bottom, alpha, rightEdge);
                    theta = -theta;
                }
            }
            Point hitPoint = interPoint(circle.hitLine, moveline);
            if (hitPoint.x > rightEdge.x) {
                circle.y = bounceTopY(circle.radius);
                circle.x = bounceTopX(circle, hitPoint);
                circle.speed.y = - circle.speed.y;
            } else {
                circle.setPosition(hitPoint.x - 0.1f, hitPoint.y + 0.1f);
                circle.fixEdgePosition(topWallY, halfWallWidth, rightEdge, leftEdge);
                circle.speed.setXY(circle.speed.x * (float) Math.cos(theta) + circle.speed.y * (float) Math.sin(theta),
                        - (circle.speed.x * (float) Math.sin(theta) - circle.speed.y * (float) Math.cos(theta)));
            }
        }

        /**
         * A motion line parallel to the gap gives no intersection; the gap midpoint at the
         * circle's height is used instead.
         */
        private Point interPointEdge (Circle circle, Line moveline, Line bottom) {
            Point intersect = moveline.intersect(bottom);
            if (intersect == null) {
                intersect = new Point((leftEdge.x + rightEdge.x)* 0.5f, circle.y);
            }
            return intersect;
        }

        private Point interPoint (Line bounceHitLine, Line moveline) {
            return moveline.intersect(bounceHitLine);
        }

        /**
         * Contact line through the edge at the gap line's angle turned by alpha, normalised by
         * Line.GetAngleWithinRange; hitMinusLine turns the other way.
         */
        private Line hitPlusLine(Line bottom, float alpha, Point edge) {
            float bottomAngle = Line.GetAngleWithinRange(-bottom.getAngle() + alpha);
            return new Line(edge, -bottomAngle);
        }

        private Line hitMinusLine(Line bottom, float alpha, Point edge) {
            float bottomAngle = Line.GetAngleWithinRange(-bottom.getAngle() - alpha);
            return new Line(edge, -bottomAngle);
        }

        /**
         * Equals asin(distance / radius), since pi/2 - acos(x) = asin(x); a distance half the
         * radius gives 30 degrees, so theta = 120 degrees.
         */
        private float getAlpha(float distance, float radius) {
            return (float) Math.PI/2 - (float) Math.acos(distance/radius);
        }

        /**
         * Stores each circle's start position, moves it unless still or blasting, greys out
         * circles above the top wall, and removes those that left through the top or sides by more
         * than their radius.
         */
        private void circlesMove() {
            Log.i(TAG, "Circles move! ---------------------------move ");
            SparseIntArray deleteArray = new SparseIntArray();
            for (int i=0; i<circleSparseArray.size(); i++) {
                Circle circle = circleSparseArray.valueAt(i);
                // oldx/oldy feed the path interpolation, the merge push and the jump check later
                // in this step.
                circle.oldx = circle.x;
                circle.oldy = circle.y;
                if (circle.speed.getValue() != 0 && !circle.isBlasting) {
                    circle.move();
                }
                if (circle.y < topWallY) {
                    // circle not yet release
                    circle.paint.setColor(ContextCompat.getColor(context, R.color.deepgray));
                    circle.color = 0;
                }
                // Only circles gone off the top, left or right are removed; ids are gathered first
                // so deletion does not disturb the loop.
                if (circle.y < -circle.radius || circle.x < -circle.radius ||circle.x > circle.radius + Tools.DefaultGameScreenWidth) {
                    deleteArray.put(deleteArray.size(), circle.id);
                }
            }
            deleteCircles(deleteArray);
        }

        private void deleteCircles(SparseIntArray deleteArray) {
            for (int j=0; j<deleteArray.size(); j++) {
                circleSparseArray.delete(deleteArray.get(j));
            }
        }

        /**
         * rank 0 marks grey circles: hitset * 10 + 16, so ring 1 gives 26; otherwise rank +
         * hitset.
         */
        private int getScore(int rank, int hitset) {
            if (rank == 0) {
                return hitset * 10 + 16;
            }
            return rank + hitset;
        }

        /**
         * (rank + color) * 10, e.g. rank 3 and colour 2 give 50.
         */
        private int lightningScore(int rank, int color) {
            return (rank + color) * 10;
        }
    }

    // for init
    class initTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "    Init task start...");
        }

        /**
         * Runs on a background thread: builds SoundPlay with gameHandler, then the game geometry;
         * the game starts using these only after isInitialized is set on the main thread.
         */
        @Override
        protected String doInBackground(Void... v) {
            sounds = new SoundPlay(context, gameHandler);
            initGame();
            return "end!";
        }

        /**
         * Back on the main thread; the flag is set before GAME_AFTER_INIT because its handler
         * checks it.
         */
        @Override
        protected void onPostExecute(String s) {
            Log.i(TAG, "    Init task " + s);
            isInitialized = true;
            gameHandler.sendEmptyMessage(GAME_AFTER_INIT);
            loadAd();
        }

        /**
         * Start offset of each rank in the blast tables: each rank takes one slot per ring, the
         * ring count being its radius resource times 0.01 divided by BaseRadius, rounded up. Ring
         * counts 1, 2, 3 give offsets 0, 1, 3.
         */
        private int [] getIndexArray() {
            int [] index = new int[Circle.MaxRank];
            index[0] = 0;
            for (int j=0; j<Circle.MaxRank - 1; j++) {
                float radius = context.getResources().getIntArray(R.array.circle_rank_radius)[j];
                radius = (float) Math.ceil(radius * 0.01f / Circle.BaseRadius);
                int new_index = (int) (index[j] + radius);
                index[j+1] = new_index;
            }
            return index;
        }

        /**
         * Geometry and paints that need screenRatio: wall Paths in screen pixels, gap edges and
         * topWallY in game units, text anchors, the guide paint, blast tables and the first
         * circle. The first circle reads topWallY, the wall widths and gameSize, so initCircles
         * stays after them.
         */
        private void initGame() {
            // set wall property
            topSpaceHeight =  context.getResources().getInteger(R.integer.screen_top_space_height_ratio) * 0.01f * Tools.DefaultGameScreenHeight;
            gapWidth = context.getResources().getInteger(R.integer.gap_width);
            wallWidth = context.getResources().getInteger(R.integer.wall_width);
            Log.d(TAG, "    topSpaceHeight= " + topSpaceHeight + " gapWidth= " + gapWidth + " wallWidth= " + wallWidth);
            float topSpaceOnScreen = topSpaceHeight * screenRatio;
            float halfGapOnScreen = gapWidth * 0.5f * screenRatio;
            halfWallWidth = wallWidth * 0.5f;
            float halfWallOnScreen = halfWallWidth * screenRatio;
            paintTopWalls = Tools.GetNewPaint(context, Tools.PAINT_WALL);
            paintTopWalls.setStrokeCap(Paint.Cap.ROUND);
            paintTopWalls.setStrokeWidth(wallWidth * screenRatio);
            paintHWalls = Tools.GetNewPaint(context, Tools.PAINT_WALL);
            paintHWalls.setStrokeWidth(wallWidth * screenRatio);
            paintHWalls.setStrokeCap(Paint.Cap.BUTT);
            paintVWalls = Tools.GetNewPaint(context, Tools.PAINT_WALL);
            paintVWalls.setStrokeWidth(wallWidth * screenRatio);
            paintVWalls.setStrokeCap(Paint.Cap.BUTT);
            foreTopWall = new Path();
            // Each wall is stroked along its centre line, so lines sit half a wall width inside
            // the game area; the two top pieces stop half a gap either side of the horizontal
            // centre.
            foreTopWall.moveTo(screenShiftX + halfWallOnScreen, screenShiftY + topSpaceOnScreen);
            foreTopWall.lineTo(screenShiftX + gameSize.halfWidth - halfGapOnScreen, screenShiftY + topSpaceOnScreen);
            rearTopWall = new Path();
            rearTopWall.moveTo(screenShiftX + gameSize.halfWidth + halfGapOnScreen, screenShiftY + topSpaceOnScreen);
            rearTopWall.lineTo(screenShiftX + gameSize.width - halfWallOnScreen, screenShiftY + topSpaceOnScreen);
            leftWall = new Path();
            leftWall.moveTo(screenShiftX + halfWallOnScreen, screenShiftY + topSpaceOnScreen);
            leftWall.lineTo(screenShiftX + halfWallOnScreen, screenShiftY + gameSize.height);
            bottomWall = new Path();
            bottomWall.moveTo(screenShiftX, screenShiftY + gameSize.height - halfWallOnScreen);
            bottomWall.lineTo(screenShiftX + gameSize.width, screenShiftY + gameSize.height - halfWallOnScreen);
            rightWall = new Path();
            rightWall.moveTo(screenShiftX + gameSize.width - halfWallOnScreen, screenShiftY + gameSize.height);
            rightWall.lineTo(screenShiftX + gameSize.width - halfWallOnScreen, screenShiftY + topSpaceOnScreen);
            topWallY = topSpaceHeight;
            halfGapWidth = gapWidth * 0.5f;
            // Gap centre in game units; leftEdge and rightEdge lie half a gap either side of it on
            // the top wall line.
            float center = 540;
            leftEdge = new Point(center - halfGapWidth, topWallY);
            rightEdge = new Point(center + halfGapWidth, topWallY);

            paintLevel = Tools.GetNewPaint(context, Tools.PAINT_TEXT_CENTER);
            paintLevel.setTextSize(64 * screenRatio);

            paintScoreGet = Tools.GetNewPaint(context, Tools.PAINT_SCORE);
            paintScoreGet.setTextSize(64 * screenRatio);

            paintScore = Tools.GetNewPaint(context, Tools.PAINT_SCORE);
            paintScore.setTextSize(96 * screenRatio);
            scoreX = screenShiftX + gameSize.halfWidth * 0.5f;
            float y = paintScore.getTextSize() + topSpaceOnScreen;
            scoreY = screenShiftY + y * 0.5f;
            // current_level is still 0 when the constructor starts this task, so the guide is set
            // up for the first level.
            if (current_level == 0) {
                guideMode = true;
                paintGuide = new TextPaint();
                paintGuide.setAntiAlias(true);
                paintGuide.setColor(Color.YELLOW);
                paintGuide.setTextAlign(Paint.Align.CENTER);
                paintGuide.setStyle(Paint.Style.FILL_AND_STROKE);
                paintGuide.setTextSize(80 * screenRatio);
            } else {
                guideMode = false;
            }

            blastRank1Amount = context.getResources().getIntArray(R.array.first_blast_amount);
            blast2ndRank = context.getResources().getIntArray(R.array.second_blast_rank);
            blastRank2ndAmount = context.getResources().getIntArray(R.array.second_blast_amount);
            rankIndex = getIndexArray();

            initCircles();

            paintLightning = Tools.GetNewPaint(context, Tools.PAINT_LIGHTNING);
            paintLight = Tools.GetNewPaint(context, Tools.PAINT_WHITE_OPAQUE);
            lightningStartX = leftEdge.x * screenRatio + screenShiftX;
            lightningStartY = leftEdge.y * screenRatio + screenShiftY;
            lightningEndX = rightEdge.x * screenRatio + screenShiftX;
            lightningEndY = rightEdge.y * screenRatio + screenShiftY;

            paintTimer = Tools.GetNewPaint(context, Tools.PAINT_TEXT_CENTER);
            paintTimer.setTextSize(96 * screenRatio);
            // Mirror of the score anchor, at three quarters of the game width.
            timerX = screenShiftX + gameSize.halfWidth * 1.5f;
            timerY = screenShiftY + (topSpaceOnScreen + paintTimer.getTextSize()) * 0.5f;
        }
    }
}
