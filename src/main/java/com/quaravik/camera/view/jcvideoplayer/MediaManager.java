package com.quaravik.camera.view.jcvideoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * Holds the one MediaPlayer of the app and the id of the JCVideoPlayer that owns it.
 */
public class MediaManager {

    /**
     * Created on first use; synchronized, so concurrent first calls share one instance.
     */
    private static MediaManager instance;

    /**
     * Package-private, read by JCVideoPlayer.ownPlayer; null while no player is open.
     */
    MediaPlayer mediaPlayer;
    String currentPlayerId;

    public static synchronized MediaManager getInstance() {
        if (instance == null)
            instance = new MediaManager();
        return instance;
    }

    public void setCurrentPlayerId(String playerId) {
        currentPlayerId = playerId;
    }

    /** Releases the previous player and opens url ("file://", a plain path or http) in a new one. */
    MediaPlayer open(Context context, String url) throws IOException {
        // Releasing first keeps at most one MediaPlayer alive.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(context, Uri.parse(url));
        return mediaPlayer;
    }

    void release() {
        // Safe to call twice; the field is null afterwards.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
