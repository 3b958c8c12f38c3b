package com.quaravik.camera.view.jcvideoplayer;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quaravik.camera.R;
import com.quaravik.camera.util.CommonUtils;

import java.util.UUID;

import de.greenrobot.event.EventBus;

/**
 * Plays one URL through MediaManager's MediaPlayer on a SurfaceView: a title on top, a start/pause
 * button in the middle, time and seek bar at the bottom. Back and the end of playback post a
 * PlayerEvent, on which FullScreenActivity finishes.
 */
public class JCVideoPlayer extends FrameLayout implements View.OnClickListener, SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Only setState changes state. PREPARING and PLAYING hide the start button.
     */
    public static final int STATE_PREPARING = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_PAUSE = 2;
    public static final int STATE_OVER = 3;
    public static final int STATE_NORMAL = 4;
    public static final int STATE_ERROR = 5;

    /** Set by a fullscreen toggle; this player is always full screen, so it is only reset (FullScreenActivity.onPause). */
    public static boolean clickedFullscreen;

    /**
     * Random for each instance. It is compared with MediaManager.currentPlayerId to decide whether
     * this view owns the shared player.
     */
    public String playerId = UUID.randomUUID().toString();
    public ImageView startButton;

    private SurfaceView surfaceView;
    private TextView titleView;
    private TextView timeView;
    private SeekBar seekBar;
    private LinearLayout bottomBar;
    private boolean surfaceReady;
    private String url;
    private int state = STATE_NORMAL;

    /**
     * Reposts itself every 500 ms, and stops on its own once this view no longer owns the player
     * or is not PLAYING.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            MediaPlayer mp = ownPlayer();
            if (mp == null || state != STATE_PLAYING)
                return;
            int duration = mp.getDuration();
            int position = mp.getCurrentPosition();
            // Progress is a percent to match the seek bar's max of 100. Example: 30000 of 120000
            // ms gives 25. The 100L product avoids int overflow past about 21.4 million ms. An
            // unknown duration (0 or less) leaves the bar as it is.
            if (duration > 0)
                seekBar.setProgress((int) (100L * position / duration));
            timeView.setText(CommonUtils.formatDuration(position / 1000) + " / " + CommonUtils.formatDuration(duration / 1000));
            postDelayed(this, 500);
        }
    };

    public JCVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        int pad = (int) (10 * getResources().getDisplayMetrics().density);

        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        // The surface is added first so the title, button and bar draw above it.
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setPadding(pad, pad, pad, pad);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        startButton = new ImageView(context);
        startButton.setImageResource(R.drawable.i_play);
        startButton.setOnClickListener(this);
        addView(startButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        bottomBar = new LinearLayout(context);
        bottomBar.setGravity(Gravity.CENTER_VERTICAL);
        bottomBar.setPadding(pad, pad, pad, pad);
        timeView = new TextView(context);
        timeView.setTextColor(Color.WHITE);
        bottomBar.addView(timeView);
        seekBar = new SeekBar(context);
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(this);
        bottomBar.addView(seekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(bottomBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // a tap on the picture pauses
        setOnClickListener(this);
    }

    /** thumb is the cover the callers pass along; it is not shown. */
    public void setUp(String url, String thumb, String title) {
        // Only stores the URL; nothing opens until the start button is tapped.
        this.url = url;
        titleView.setText(title);
    }

    public void setState(int state) {
        this.state = state;
        startButton.setImageResource(state == STATE_PLAYING ? R.drawable.i_pause : R.drawable.i_play);
        startButton.setVisibility(state == STATE_PLAYING || state == STATE_PREPARING ? View.GONE : View.VISIBLE);
    }

    /** All arguments are resource ids; the enlarge/shrink icons belong to a fullscreen toggle this player lacks. */
    public void setSkin(int titleColor, int timeColor, int seekDrawable, int bottomBackground, int enlargeIcon, int shrinkIcon) {
        titleView.setTextColor(getResources().getColor(titleColor));
        timeView.setTextColor(getResources().getColor(timeColor));
        seekBar.setProgressDrawable(getResources().getDrawable(seekDrawable));
        bottomBar.setBackgroundResource(bottomBackground);
    }

    // the MediaPlayer, if this player owns it
    private MediaPlayer ownPlayer() {
        // Null when another player has claimed the manager or the player was released.
        MediaManager manager = MediaManager.getInstance();
        return playerId.equals(manager.currentPlayerId) ? manager.mediaPlayer : null;
    }

    @Override
    public void onClick(View v) {
        // A tap anywhere pauses while playing. Only the start button resumes or starts. Taps
        // during PREPARING do nothing, so no second prepare starts.
        MediaPlayer mp = ownPlayer();
        if (state == STATE_PLAYING && mp != null) {
            mp.pause();
            setState(STATE_PAUSE);
        } else if (v == startButton && state == STATE_PAUSE && mp != null) {
            mp.start();
            setState(STATE_PLAYING);
            post(progressUpdater);
        } else if (v == startButton && state != STATE_PREPARING) {
            prepare();
        }
    }

    private void prepare() {
        MediaManager manager = MediaManager.getInstance();
        // The id is claimed before opening, so the previous owner's ownPlayer returns null from
        // now on.
        manager.setCurrentPlayerId(playerId);
        try {
            MediaPlayer mp = manager.open(getContext(), url);
            mp.setOnPreparedListener(this);
            mp.setOnCompletionListener(this);
            mp.setOnErrorListener(this);
            // If the surface is not created yet, surfaceCreated attaches it later.
            if (surfaceReady)
                mp.setDisplay(surfaceView.getHolder());
            mp.prepareAsync();
            setState(STATE_PREPARING);
        } catch (Exception e) {
            manager.release();
            setState(STATE_ERROR);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        fitVideo(mp.getVideoWidth(), mp.getVideoHeight());
        mp.start();
        setState(STATE_PLAYING);
        post(progressUpdater);
    }

    // keeps the video's aspect ratio inside the view
    private void fitVideo(int videoWidth, int videoHeight) {
        // Zero sizes (no video track, or the view not laid out) keep the full-size surface.
        if (videoWidth <= 0 || videoHeight <= 0 || getWidth() == 0 || getHeight() == 0)
            return;
        // Example: a 1920x1080 video in a 1080x1920 view gets scale min(0.5625, 1.78) = 0.5625, so
        // the surface is 1080x607.
        float scale = Math.min((float) getWidth() / videoWidth, (float) getHeight() / videoHeight);
        surfaceView.setLayoutParams(new LayoutParams((int) (videoWidth * scale), (int) (videoHeight * scale), Gravity.CENTER));
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setState(STATE_OVER);
        EventBus.getDefault().post(new PlayerEvent(PlayerEvent.FINISH_COMPLETE));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        MediaManager.getInstance().release();
        setState(STATE_ERROR);
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    public void backPress() {
        // The player is freed before the event is posted, on which FullScreenActivity finishes.
        release();
        EventBus.getDefault().post(new PlayerEvent(PlayerEvent.FINISH_FULLSCREEN));
    }

    /** Stops and frees the MediaPlayer if this player owns it. */
    public void release() {
        // Pending progress updates are dropped first.
        removeCallbacks(progressUpdater);
        // Only an owned player is freed, so another view's playback keeps running.
        if (ownPlayer() != null)
            MediaManager.getInstance().release();
        setState(STATE_NORMAL);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        MediaPlayer mp = ownPlayer();
        if (mp != null)
            mp.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        MediaPlayer mp = ownPlayer();
        if (mp != null)
            mp.setDisplay(null);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        MediaPlayer mp = ownPlayer();
        if (mp != null && (state == STATE_PLAYING || state == STATE_PAUSE))
            mp.seekTo((int) ((long) seekBar.getProgress() * mp.getDuration() / 100));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }
}
