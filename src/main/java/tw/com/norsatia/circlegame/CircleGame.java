/*
 * Sets up a full-screen portrait window, starts the Mobile Ads SDK, measures the display and
 * builds a GameView of that size together with an interstitial ad. The ad listener ties ads to the
 * game: a loaded ad is shown only while GameView reports screenState 0 and isPlayerStart, closing
 * the ad resets the game, and a failed load resets it under the same state check. Pause, resume
 * and destroy are passed on to the view, with destroy pausing before releasing resources.
 */
package tw.com.norsatia.circlegame;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class CircleGame extends Activity {
    // 顯示CircleGame class 的 Log Tag
    protected static final String TAG = "GameActivity";
    private static final boolean debug = true;
    private GameView gView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "GameActivity onCreate! -----------------------------------");
        // getter the contents ---------------------------------------------------------------
        requestWindowFeature(Window.FEATURE_NO_TITLE); // hide title bar
        // set window full screen (hide status bar)
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN); // parameter 1 = flags , 2 = mask
        // set window portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The title and full-screen requests come before setContentView because
        // requestWindowFeature must be called before content is added.
        setContentView(R.layout.activity_circle_game);
        // ---------------------------------------------------------------------------------
        // Initialize admobs
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                if (debug) Log.i(TAG, "Ads initialized! ****************************");
            }
        });
        // The measured display size sets both the GameView's layout size and the size the view is
        // built with.
        Display display = getWindowManager().getDefaultDisplay();
        android.graphics.Point sPoint = new android.graphics.Point();
        display.getSize(sPoint);
        Size screenSize = new Size(sPoint.x, sPoint.y);
        if (debug)
            Log.d(TAG, "    Mobile device screen= (" + screenSize.width + "," + screenSize.height + ") ");
        // ------------------------------------------------------------ Admob processes
        // Add the listener implementation to InterstitialAd Ad Listener
        final InterstitialAd mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // The callbacks read the gView field when they fire, so they act on the view created
        // further down.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                if (debug) Log.d(TAG, "    Ad Loaded!");
                // An ad that loads outside this state is not shown here.
                if (gView.screenState == 0 &&
                        gView.isPlayerStart) gView.showAd();
            }
            @Override
            public void onAdClosed() {
                if (debug) Log.d(TAG, "    Ad Closed!");
                gView.resetGame();
            }
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                if (debug) Log.d(TAG, "    Ad Failed to Load!");
                // On failure the same state check resets the game directly, so play continues
                // without an ad.
                if (gView.screenState == 0 &&
                        gView.isPlayerStart) gView.resetGame();
            }
        });
        // ------------------------------------------------------------ Adview Process
        gView = new GameView(this, mInterstitialAd, screenSize);
        gView.setKeepScreenOn(true);// set Screen NEVER OFF
        gView.setBackground(ContextCompat.getDrawable(this, R.drawable.background)); // set Game background
        gView.setFocusable(true);
        // setWillNotDraw(false) lets the view's onDraw run.
        gView.setWillNotDraw(false);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenSize.width,
                screenSize.height);
        params.gravity = Gravity.CENTER;
        // addContentView adds the view over the inflated layout rather than replacing it, centered
        // by the gravity above.
        addContentView(gView, params);
    }

    // ***************************************************************************** Events
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(TAG, "Configuration changed!");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "GameActivity pausing");
        gView.pauseGame();
    }

    @Override
    protected void onResume () {
        super.onResume();
        Log.i(TAG, "GameActivity onResume! ----------------------------");
        gView.resumeGame();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "GameActivity onDestroy! ----------------------------");
        // The view is paused before its resources are released.
        gView.pauseGame();
        gView.releaseResources();
    }

}
