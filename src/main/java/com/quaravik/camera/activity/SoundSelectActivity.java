/*
 * Lets the user choose one of eight tap-sound options (silent or one of seven tones) and turn
 * vibration on or off, keeping the choices in the "pre_calc" shared preferences under "soundType"
 * and "is_vibrate". onCreate reads both keys into fields, binds the rows and icons, paints the
 * current state, wires the tap handlers and loads the tones into a SoundPool. A tap on a row sets
 * the field first, previews the tone or vibration where the row has one, repaints the icons,
 * commits the new value and sets the activity result to RESULT_OK. The SoundPool is created in
 * loadSounds and released in onDestroy, and previews share one stream, so each new preview cuts
 * off the last.
 */
package com.quaravik.camera.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quaravik.camera.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 提示音与振动设置
 */
public class SoundSelectActivity extends BaseActivityForPrivacy {

    // 提示音类型
    private int soundType = 0;
    /**
     * Mirrors the "is_vibrate" preference and is false when that key has never been written.
     */
    private boolean vibrateOn;
    /**
     * Opened in onCreate before any listener is registered, so every handler can write through it.
     */
    private SharedPreferences preferences;

    /**
     * Tappable rows, one per option; findById fills these and the icons below before anything
     * reads them.
     */
    private RelativeLayout soundNoneLayout;
    private RelativeLayout sound1Layout;
    private RelativeLayout sound2Layout;
    private RelativeLayout sound3Layout;
    private RelativeLayout sound4Layout;
    private RelativeLayout sound5Layout;
    private RelativeLayout sound6Layout;
    private RelativeLayout sound7Layout;
    private RelativeLayout vibrateLayout;

    /**
     * Checkmark icons; for soundType 0 to 7, updateSoundChecks gives ico_checked to the matching
     * one and ico_unchecked to the other seven.
     */
    private ImageView soundNoneCheck;
    private ImageView sound1Check;
    private ImageView sound2Check;
    private ImageView sound3Check;
    private ImageView sound4Check;
    private ImageView sound5Check;
    private ImageView sound6Check;
    private ImageView sound7Check;
    private ImageView vibrateIcon;

    private SoundPool soundPool;// 音效池
    /**
     * Keyed by raw resource ID and valued by SoundPool sound ID; it holds six entries for seven
     * tones because tones 3 and 4 both use R.raw.one.
     */
    private Map<Integer, Integer> soundIds;// raw资源ID与音效ID的映射
    /**
     * Stream returned by the last play call, kept so playSound can stop it before the next
     * preview; it is 0 until the first play.
     */
    private int streamId;// 当前播放的流ID

    /**
     * Must run before updateSoundChecks and onClickListener, which dereference every field
     * assigned here.
     */
    private void findById() {
        toolbar_iv_left.setVisibility(View.VISIBLE);
        toolbar_title.setText(R.string.sound_open);

        soundNoneLayout = (RelativeLayout) findViewById(R.id.rl_sound_none);
        sound1Layout = (RelativeLayout) findViewById(R.id.rl_sound1);
        sound2Layout = (RelativeLayout) findViewById(R.id.rl_sound2);
        sound3Layout = (RelativeLayout) findViewById(R.id.rl_sound3);
        sound4Layout = (RelativeLayout) findViewById(R.id.rl_sound4);
        sound5Layout = (RelativeLayout) findViewById(R.id.rl_sound5);
        sound6Layout = (RelativeLayout) findViewById(R.id.rl_sound6);
        sound7Layout = (RelativeLayout) findViewById(R.id.rl_sound7);
        vibrateLayout = (RelativeLayout) findViewById(R.id.rl_vibrate);

        soundNoneCheck = (ImageView) findViewById(R.id.iv_sound_none_checked);
        sound1Check = (ImageView) findViewById(R.id.iv_sound1_checked);
        sound2Check = (ImageView) findViewById(R.id.iv_sound2_checked);
        sound3Check = (ImageView) findViewById(R.id.iv_sound3_checked);
        sound4Check = (ImageView) findViewById(R.id.iv_sound4_checked);
        sound5Check = (ImageView) findViewById(R.id.iv_sound5_checked);
        sound6Check = (ImageView) findViewById(R.id.iv_sound6_checked);
        sound7Check = (ImageView) findViewById(R.id.iv_sound7_checked);
        vibrateIcon = (ImageView) findViewById(R.id.iv_vibrate);
    }

    private void vibrate() {
        Vibrator mVibrator = (Vibrator) mContext
                .getSystemService(Context.VIBRATOR_SERVICE);
        // One fixed 100 ms pulse gives tactile feedback for the vibration toggle.
        mVibrator.vibrate(100);
    }

    private void onClickListener() {
        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a synthetic back key-down and passes it to onKeyDown, so the toolbar
                // arrow uses the same back handling as the hardware key.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });

        // 无声音
        soundNoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The silent option only repaints and saves; nothing is played.
                soundType = 0;
                updateSoundChecks();
                // commit writes synchronously, so the new value is stored before the handler
                // returns.
                preferences.edit().putInt("soundType", soundType).commit();
                // Only the result code is set, with no data Intent, on every change.
                setResult(RESULT_OK);
            }
        });

        // 音调1
        sound1Layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // soundType must be set before playSound, which reads it to choose the playback
                // rate.
                soundType = 1;
                playSound(R.raw.tap);
                updateSoundChecks();
                preferences.edit().putInt("soundType", soundType).commit();
                setResult(RESULT_OK);
            }
        });

        // 音调2
        sound2Layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                soundType = 2;
                playSound(R.raw.touch);
                updateSoundChecks();
                preferences.edit().putInt("soundType", soundType).commit();
                setResult(RESULT_OK);
            }
        });

        // 音调3
        sound3Layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                soundType = 3;
                playSound(R.raw.one);
                updateSoundChecks();
                preferences.edit().putInt("soundType", soundType).commit();
                setResult(RESULT_OK);
            }
        });

        // 音调4
        sound4Layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tone 4 plays the same file as tone 3; because soundType is already 4 here,
                // playSound plays it at 1.5x.
                soundType = 4;
                playSound(R.raw.one);
                updateSoundChecks();
                preferences.edit().putInt("soundType", soundType).commit();
                setResult(RESULT_OK);
            }
        });

        // 音调5
        sound5Layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                soundType = 5;
                playSound(R.raw.dingding);
                updateSoundChecks();
                preferences.edit().putInt("soundType", soundType).commit();
                setResult(RESULT_OK);
            }
        });

        // 音调6
        sound6Layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                soundType = 6;
                playSound(R.raw.tata);
                updateSoundChecks();
                preferences.edit().putInt("soundType", soundType).commit();
                setResult(RESULT_OK);
            }
        });

        // 音调7
        sound7Layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                soundType = 7;
                playSound(R.raw.piano_0);
                updateSoundChecks();
                preferences.edit().putInt("soundType", soundType).commit();
                setResult(RESULT_OK);
            }
        });

        // The vibration row is independent of the sound choice and writes only "is_vibrate".
        vibrateLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flips the stored flag. vibrate runs on every tap, so the device buzzes when the
                // switch is turned off as well.
                vibrateOn = !vibrateOn;
                vibrate();
                updateVibrateIcon();
                preferences.edit().putBoolean("is_vibrate", vibrateOn).commit();
                setResult(RESULT_OK);
            }
        });
    }

    /**
     * Order matters: preferences are read before the views are painted, findById precedes every
     * step that touches views, and loadSounds fills soundPool and soundIds, which playSound and
     * onDestroy rely on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_select);
        preferences = getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
        // Defaults to 1, so on a first visit tone 1 shows as checked.
        soundType = preferences.getInt("soundType", 1);
        vibrateOn = preferences.getBoolean("is_vibrate", false);
        findById();
        updateSoundChecks();
        onClickListener();
        loadSounds();
        updateVibrateIcon();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pool is created unconditionally in onCreate, so it is not null here; releasing it
        // frees the loaded samples.
        soundPool.release();
    }

    private void loadSounds() {
        soundIds = new HashMap<Integer, Integer>();
        // One concurrent stream on the system audio stream; the last argument is the
        // sample-rate-converter quality.
        soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 100);
        // load is asynchronous and returns the sound ID at once, so a tap immediately after the
        // screen opens may play nothing until loading finishes.
        soundIds.put(R.raw.tap,
                soundPool.load(this, R.raw.tap, 1));
        soundIds.put(R.raw.touch,
                soundPool.load(this, R.raw.touch, 1));
        // Loaded once and shared by tones 3 and 4.
        soundIds.put(R.raw.one,
                soundPool.load(this, R.raw.one, 1));
        soundIds.put(R.raw.dingding,
                soundPool.load(this, R.raw.dingding, 1));
        soundIds.put(R.raw.tata,
                soundPool.load(this, R.raw.tata, 1));
        soundIds.put(R.raw.piano_0,
                soundPool.load(this, R.raw.piano_0, 1));
    }

    /**
     * Called once in onCreate and again after every toggle, so the switch icon always reflects
     * vibrateOn.
     */
    private void updateVibrateIcon() {
        if (vibrateOn) {
            vibrateIcon.setImageResource(R.drawable.turn_on);
        } else {
            vibrateIcon.setImageResource(R.drawable.turn_off);
        }
    }

    /**
     * Rewrites all eight icons so only the matching one is checked; a soundType outside 0 to 7
     * matches no branch and leaves the icons as they were.
     */
    private void updateSoundChecks() {
        if (soundType == 0) {// 无声音
            soundNoneCheck.setImageResource(R.drawable.ico_checked);
            sound1Check.setImageResource(R.drawable.ico_unchecked);
            sound2Check.setImageResource(R.drawable.ico_unchecked);
            sound3Check.setImageResource(R.drawable.ico_unchecked);
            sound4Check.setImageResource(R.drawable.ico_unchecked);
            sound5Check.setImageResource(R.drawable.ico_unchecked);
            sound6Check.setImageResource(R.drawable.ico_unchecked);
            sound7Check.setImageResource(R.drawable.ico_unchecked);
        } else if (soundType == 1) {// 音调1
            soundNoneCheck.setImageResource(R.drawable.ico_unchecked);
            sound1Check.setImageResource(R.drawable.ico_checked);
            sound2Check.setImageResource(R.drawable.ico_unchecked);
            sound3Check.setImageResource(R.drawable.ico_unchecked);
            sound4Check.setImageResource(R.drawable.ico_unchecked);
            sound5Check.setImageResource(R.drawable.ico_unchecked);
            sound6Check.setImageResource(R.drawable.ico_unchecked);
            sound7Check.setImageResource(R.drawable.ico_unchecked);
        } else if (soundType == 2) {// 音调2
            soundNoneCheck.setImageResource(R.drawable.ico_unchecked);
            sound1Check.setImageResource(R.drawable.ico_unchecked);
            sound2Check.setImageResource(R.drawable.ico_checked);
            sound3Check.setImageResource(R.drawable.ico_unchecked);
            sound4Check.setImageResource(R.drawable.ico_unchecked);
            sound5Check.setImageResource(R.drawable.ico_unchecked);
            sound6Check.setImageResource(R.drawable.ico_unchecked);
            sound7Check.setImageResource(R.drawable.ico_unchecked);
        } else if (soundType == 3) {// 音调3
            soundNoneCheck.setImageResource(R.drawable.ico_unchecked);
            sound1Check.setImageResource(R.drawable.ico_unchecked);
            sound2Check.setImageResource(R.drawable.ico_unchecked);
            sound3Check.setImageResource(R.drawable.ico_checked);
            sound4Check.setImageResource(R.drawable.ico_unchecked);
            sound5Check.setImageResource(R.drawable.ico_unchecked);
            sound6Check.setImageResource(R.drawable.ico_unchecked);
            sound7Check.setImageResource(R.drawable.ico_unchecked);
        } else if (soundType == 4) {// 音调4
            soundNoneCheck.setImageResource(R.drawable.ico_unchecked);
            sound1Check.setImageResource(R.drawable.ico_unchecked);
            sound2Check.setImageResource(R.drawable.ico_unchecked);
            sound3Check.setImageResource(R.drawable.ico_unchecked);
            sound4Check.setImageResource(R.drawable.ico_checked);
            sound5Check.setImageResource(R.drawable.ico_unchecked);
            sound6Check.setImageResource(R.drawable.ico_unchecked);
            sound7Check.setImageResource(R.drawable.ico_unchecked);
        } else if (soundType == 5) {// 音调5
            soundNoneCheck.setImageResource(R.drawable.ico_unchecked);
            sound1Check.setImageResource(R.drawable.ico_unchecked);
            sound2Check.setImageResource(R.drawable.ico_unchecked);
            sound3Check.setImageResource(R.drawable.ico_unchecked);
            sound4Check.setImageResource(R.drawable.ico_unchecked);
            sound5Check.setImageResource(R.drawable.ico_checked);
            sound6Check.setImageResource(R.drawable.ico_unchecked);
            sound7Check.setImageResource(R.drawable.ico_unchecked);
        } else if (soundType == 6) {// 音调6
            soundNoneCheck.setImageResource(R.drawable.ico_unchecked);
            sound1Check.setImageResource(R.drawable.ico_unchecked);
            sound2Check.setImageResource(R.drawable.ico_unchecked);
            sound3Check.setImageResource(R.drawable.ico_unchecked);
            sound4Check.setImageResource(R.drawable.ico_unchecked);
            sound5Check.setImageResource(R.drawable.ico_unchecked);
            sound6Check.setImageResource(R.drawable.ico_checked);
            sound7Check.setImageResource(R.drawable.ico_unchecked);
        } else if (soundType == 7) {// 音调7
            soundNoneCheck.setImageResource(R.drawable.ico_unchecked);
            sound1Check.setImageResource(R.drawable.ico_unchecked);
            sound2Check.setImageResource(R.drawable.ico_unchecked);
            sound3Check.setImageResource(R.drawable.ico_unchecked);
            sound4Check.setImageResource(R.drawable.ico_unchecked);
            sound5Check.setImageResource(R.drawable.ico_unchecked);
            sound6Check.setImageResource(R.drawable.ico_unchecked);
            sound7Check.setImageResource(R.drawable.ico_checked);
        }
    }

    /**
     * 播放音效
     *
     * @param resId
     *            raw下的音乐文件资源ID
     */
    protected void playSound(int resId) {
        // 如果是静音，则直接返回
        if (resId == 0) {
            return;
        }
        // A resource that was never loaded gives null and is ignored; otherwise the previous
        // preview stream is stopped first so quick taps do not overlap.
        if (soundIds.get(resId) != null) {// 如果存在这一个音效
            soundPool.stop(streamId);
            // 播放该音效
            float playRate = 1;
            // Only tone 4 changes speed; for example, a tap on tone 4 plays R.raw.one at rate 1.5,
            // while tone 3 plays the same sample at rate 1.
            if (soundType == 4) {
                playRate = 1.5f;
            }
            // Plays at full left and right volume with priority 0 and loop 0, so it plays once;
            // the returned ID replaces streamId for the next stop.
            streamId = soundPool.play(soundIds.get(resId), 1, 1, 0, 0,
                    playRate);
        }
    }

}
