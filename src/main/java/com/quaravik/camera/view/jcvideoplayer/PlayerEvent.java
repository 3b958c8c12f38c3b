package com.quaravik.camera.view.jcvideoplayer;

/**
 * Posted through EventBus by JCVideoPlayer; FullScreenActivity finishes on either type.
 */
public class PlayerEvent {

    /** The user left full screen (back). */
    public static final int FINISH_FULLSCREEN = 366006;
    /** Playback reached the end. */
    public static final int FINISH_COMPLETE = 366007;

    /**
     * FINISH_FULLSCREEN or FINISH_COMPLETE, as posted by JCVideoPlayer.
     */
    public int type;

    public PlayerEvent(int type) {
        this.type = type;
    }
}
