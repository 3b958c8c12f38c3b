package com.quaravik.camera.view.jcvideoplayer;

/**
 * Skin for JCVideoPlayer.setSkin; all values are resource ids.
 */
public class VideoParams {
    public int titleColor;
    public int timeColor;
    public int seekDrawable;
    public int bottomBackground;
    /**
     * setSkin accepts these two icons but does not apply them.
     */
    public int enlargeIcon;
    public int shrinkIcon;
}
