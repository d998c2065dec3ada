/*
 * Loads every game sound into one SoundPool and plays a random variant from a chosen sound type.
 * The constructor reads two parallel resource arrays, sound names and variant counts, loads each
 * variant from the raw resources, and records its sample id under the key type*10+variant. Loading
 * finishes asynchronously. The completion listener marks each sample and, once all are marked,
 * sets isLoaded and sends GAME_AFTER_INIT to the game handler. The play helpers pick sound types
 * by game event, and release() frees the pool.
 */
package tw.com.norsatia.circlegame;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;

class SoundPlay {

    private static final String TAG = "SoundPlay";
    private static final boolean debug = true;
    private static final String resSoundType = "raw";
    /**
     * These values are passed straight through as the SoundPool loop count: 0 plays once, n
     * repeats n more times, and -1 repeats until the stream is stopped.
     */
    static final int LOOP_ONCE = 0;
    static final int LOOP_TWICE = 1;
    static final int LOOP_THRICE = 2;
    static final int LOOP_FOREVER = -1;
    /**
     * Becomes true only in the load callback, after every sample has reported completion.
     */
    boolean isLoaded = false;
    /**
     * Variant count per sound type, indexed by the type constants at the bottom of the class; it
     * must line up with the sound_name array.
     */
    private final int[] soundAmountArray;
    private SoundPool soundPool;
    private float volume;
    /**
     * Maps the key type*10+variant to the sample id returned by SoundPool.load.
     */
    private SparseIntArray soundArray;
    /**
     * One flag per loaded sample, sized to the total of all variant counts.
     */
    private boolean[] loaded;
    private AudioManager audioManager;

    SoundPlay(Context context, final Handler gameHandler) {
        Log.d(TAG, "SoundResources constructed!");

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A ratio in 0..1 taken from the system stream, for example level 5 of max 15 gives 0.333;
        // it is used for both the left and right channels.
        volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) / audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
        soundAmountArray = context.getResources().getIntArray(R.array.sound_amount);

        loaded = new boolean[Tools.GetSum(soundAmountArray)];
        for (int index = 0; index < loaded.length; index++) loaded[index] = false;

        SoundPool.Builder soundBuilder = new SoundPool.Builder();
        soundBuilder.setMaxStreams(context.getResources().getInteger(R.integer.sound_max_streams));

        AudioAttributes.Builder soundAudioAttributes = new AudioAttributes.Builder();
        soundAudioAttributes.setUsage(AudioAttributes.USAGE_GAME);
        soundAudioAttributes.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
        soundBuilder.setAudioAttributes(soundAudioAttributes.build());
        soundPool = soundBuilder.build();

        // listen for loading complete
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                                                @Override
                                                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                                                    // SparseIntArray keeps keys sorted, so this is the
                                                    // sample's position in key order, which is also its
                                                    // slot in loaded, whatever order the loads finish
                                                    // in.
                                                    int sampleIndex = soundArray.indexOfValue(sampleId);
                                                    loaded[sampleIndex] = true;
                                                    Log.i(TAG, "    Sound #" + sampleIndex + " loaded!");
                                                    // Only the callback for the last outstanding sample
                                                    // finds every flag set, so the handler message goes
                                                    // out once.
                                                    if (checkLoaded()) {
                                                        isLoaded = true;
                                                        gameHandler.sendEmptyMessage(GameView.GAME_AFTER_INIT);
                                                    }
                                                }
                                            }
        );

        // init sound
        soundArray = new SparseIntArray();

        // soundArray is created before any load call, so the listener can look up ids; the i-th
        // name pairs with the i-th entry of soundAmountArray.
        String[] soundNameArray = context.getResources().getStringArray(R.array.sound_name);
        for (int soundType = 0; soundType < soundNameArray.length; soundType++) {
            String soundName = soundNameArray[soundType];
            int soundAmount = soundAmountArray[soundType];
            for (int soundOfType = 0; soundOfType < soundAmount; soundOfType++) {
                String fileName = soundName + soundOfType;
                // For example, type 2 variant 3 gives key 23. A type with more than ten variants
                // would reach the next type's keys.
                int soundKey = soundType * 10 + soundOfType;
                // The resource name is the type name followed by the variant number, e.g. name "x"
                // and variant 1 look up raw resource "x1".
                int resId = context.getResources().getIdentifier(fileName, resSoundType, context.getPackageName());
                if (debug)
                    Log.d(TAG, "      Load sound: " + fileName + " as " + soundKey);
                // load returns the sample id at once; the sound is usable only after the
                // completion listener fires for that id.
                soundArray.put(soundKey, soundPool.load(context, resId, 1));
            }
        }
    }

    /**
     * Returns true only when each of the first soundArray.size() flags is set, which is one flag
     * per sample put in the map.
     */
    private boolean checkLoaded() {
        boolean ifLoaded = true;
        for (int index = 0; index < soundArray.size(); index++) {
            if (!loaded[index] || !ifLoaded) {
                ifLoaded = false;
            }
        }
        return ifLoaded;
    }

    // ------------------------------------------------------------------------
    // from the resource list, select one sound from the selected group at random
    int play(int soundType, int loopTime) {
        // Re-read on every call, so changes to the system volume apply to the next sound.
        volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) / audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);

        int soundTypeKey = soundType * 10;
        // Gives a value from 0 to amount-1, for example amount 3 yields 0, 1 or 2.
        int soundOfTypeOffset = (int) Math.floor(Math.random() * soundAmountArray[soundType]);

        int streamId = soundPool.play(soundArray.get(soundTypeKey + soundOfTypeOffset), volume, volume, 1, loopTime, 1f);
        // SoundPool returns 0 when the sound could not be played.
        if (debug)
            if (streamId != 0)
                Log.i(TAG, "Sound streamId! #" + streamId);
            else
                Log.e(TAG, "Sound no streamId! #" + streamId);

        return streamId;
    }

    /**
     * Called once the sounds are no longer needed; it frees the whole pool.
     */
    void release() {
        Log.i(TAG, "Rrelease sounds!");
        soundPool.release();
    }

    // ------------------------------------------------------------------------
    void soundAnnex(int annexAmount) {
        // Only amounts 1 to 4 have a sound; any other value plays nothing.
        switch (annexAmount) {
            case 1: {
                play(CIRCLE_1_ANNEX, LOOP_ONCE);
                break;
            }
            case 2: {
                play(CIRCLE_2_ANNEX, LOOP_ONCE);
                break;
            }
            case 3: {
                play(CIRCLE_3_ANNEX, LOOP_ONCE);
                break;
            }
            case 4: {
                play(CIRCLE_4_ANNEX, LOOP_ONCE);
                break;
            }

        }
    }

    void soundHit(int circleType) {
        // Colours 1 to 7 have their own sound; every other value falls to the escape sound.
        switch (circleType) {
            case 1: {
                play(CIRCLE_COLOR_1_HIT, LOOP_ONCE);
                break;
            }
            case 2: {
                play(CIRCLE_COLOR_2_HIT, LOOP_ONCE);
                break;
            }
            case 3: {
                play(CIRCLE_COLOR_3_HIT, LOOP_ONCE);
                break;
            }
            case 4: {
                play(CIRCLE_COLOR_4_HIT, LOOP_ONCE);
                break;
            }
            case 5: {
                play(CIRCLE_COLOR_5_HIT, LOOP_ONCE);
                break;
            }
            case 6: {
                play(CIRCLE_COLOR_6_HIT, LOOP_ONCE);
                break;
            }
            case 7: {
                play(CIRCLE_COLOR_7_HIT, LOOP_ONCE);
                break;
            }
            default: {
                play(CIRCLE_ESCAPE_HIT, LOOP_ONCE);
            }
        }
    }

    void soundTapHit(int tapAmount) {
        // Amounts 1 to 4 add a tap sound; the blast below plays for every amount, including
        // unmatched ones.
        switch (tapAmount) {
            case 1: {
                play(TAP_1_HIT, LOOP_ONCE);
                break;
            }
            case 2: {
                play(TAP_2_HIT, LOOP_ONCE);
                break;
            }
            case 3: {
                play(TAP_3_HIT, LOOP_ONCE);
                break;
            }
            case 4: {
                play(TAP_4_HIT, LOOP_ONCE);
                break;
            }
        }
        play(CIRCLE_BLAST, LOOP_ONCE);
    }

    // static sound resources
    static final int CLICK = 0;
    /**
     * Sound-type indices: each one is the position of its entry in the sound_name and sound_amount
     * resource arrays, so the order here must follow the resource order.
     */
    static final int LEVEL_SCORE = 1;
    static final int TOTAL_SCORE = 2;
    static final int TAP_NOTHING = 3;
    private static final int TAP_1_HIT = 4;
    private static final int TAP_2_HIT = 5;
    private static final int TAP_3_HIT = 6;
    private static final int TAP_4_HIT = 7;
    private static final int CIRCLE_BLAST = 8;
    private static final int CIRCLE_1_ANNEX = 9;
    private static final int CIRCLE_2_ANNEX = 10;
    private static final int CIRCLE_3_ANNEX = 11;
    private static final int CIRCLE_4_ANNEX = 12;
    private static final int CIRCLE_COLOR_1_HIT = 13;
    private static final int CIRCLE_COLOR_2_HIT = 14;
    private static final int CIRCLE_COLOR_3_HIT = 15;
    private static final int CIRCLE_COLOR_4_HIT = 16;
    private static final int CIRCLE_COLOR_5_HIT = 17;
    private static final int CIRCLE_COLOR_6_HIT = 18;
    private static final int CIRCLE_COLOR_7_HIT = 19;
    private static final int CIRCLE_ESCAPE_HIT = 20;
    static final int LIGHTNING = 21;
    static final int EXPLODE = 22;
}
