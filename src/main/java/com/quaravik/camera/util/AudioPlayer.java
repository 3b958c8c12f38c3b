package com.quaravik.camera.util;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays one audio file at a time. The listener is called on the main thread; onProgress every
 * 100 ms while playing.
 */
public class AudioPlayer {
    /**
     * Ticks every 100 ms, so progress moves in steps of about that size.
     */
    private static final int TICK_MS = 100;

    private MediaPlayer player;
    private PlaybackListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface PlaybackListener {
        void onProgress(int progress);

        void onStop();

        void onComplete();

        void onPause();
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * Posts itself again after each run. It stops when the player is null, so a post left over
     * after release() ends without calling the listener.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (player == null) {
                return;
            }
            if (listener != null) {
                listener.onProgress(player.getCurrentPosition());
            }
            handler.postDelayed(this, TICK_MS);
        }
    };

    /**
     * Releases any loaded file and returns a prepared player for path.
     */
    public MediaPlayer load(String path) {
        // Frees the previous player and ends its tick loop first, so an earlier file never keeps
        // reporting progress.
        release();
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion ends the ticks and reports onComplete, not onStop. The player stays
                // loaded.
                handler.removeCallbacks(tick);
                if (listener != null) {
                    listener.onComplete();
                }
            }
        });
        // An IOException is only logged. The player is returned and kept either way.
        try {
            player.setDataSource(path);
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return player;
    }

    public void start() {
        if (player == null) {
            return;
        }
        player.start();
        // Removes any pending tick before posting, so repeated start() calls never run two tick
        // loops.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void pause() {
        if (player == null) {
            return;
        }
        player.pause();
        handler.removeCallbacks(tick);
        if (listener != null) {
            listener.onPause();
        }
    }

    /**
     * Stops and releases the loaded file; does nothing when none is loaded.
     */
    public void stop() {
        if (player == null) {
            return;
        }
        player.stop();
        // Released before onStop, so the listener sees no loaded file.
        release();
        if (listener != null) {
            listener.onStop();
        }
    }

    private void release() {
        handler.removeCallbacks(tick);
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
