/*
 * Plays a video in a landscape, title-less, full-screen window with the navigation bar hidden.
 * Callers store the URL, thumbnail, title and start state in static fields through startWithState
 * or startFullScreen, which then launch the activity with a bare Intent. onCreate reads those
 * fields back to set up the player. While started, the activity listens on the EventBus and closes
 * on finish events; on pause it releases the player unless keepPlayingOnPause is set.
 */
package com.quaravik.camera.view.jcvideoplayer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.quaravik.camera.R;
import com.quaravik.camera.activity.BaseActivityForPrivacy;

public class FullScreenActivity extends BaseActivityForPrivacy {

    /**
     * Read by onCreate and passed to player.setState; being static, it keeps the last value set by
     * either start method.
     */
    public static int playState = -1;

    public static String videoUrl;
    public static String videoThumb;
    public static String videoTitle;
    public static boolean keepPlayingOnPause;

    static boolean autoFullScreen;
    JCVideoPlayer player;

    protected static VideoParams sharedParams;

    /**
     * Opens the player in the given state without auto-starting, because autoFullScreen is
     * cleared.
     */
    static void startWithState(Context context, int state, String url, String thumb, String title){
        playState = state;
        videoUrl = url;
        videoThumb = thumb;
        videoTitle = title;
        autoFullScreen = false;
        context.startActivity(new Intent(context, FullScreenActivity.class));
    }

    @Override
    public void forPrivact() {
        super.forPrivact();
        // Runs the pause logic directly, so unless keepPlayingOnPause is set the player is
        // released here as well.
        onPause();
    }

    @Override
    public void onBackPressed() {
        player.backPress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        setContentView(R.layout.activity_fullscreen);

        player = (JCVideoPlayer) findViewById(R.id.jcvideoplayer);

        if(sharedParams != null){
            player.setSkin(
                    sharedParams.titleColor,
                    sharedParams.timeColor,
                    sharedParams.seekDrawable,
                    sharedParams.bottomBackground,
                    sharedParams.enlargeIcon,
                    sharedParams.shrinkIcon
            );
        }
        player.setUp(videoUrl, videoThumb, videoTitle);
        player.setState(playState);
        MediaManager.getInstance().setCurrentPlayerId(player.playerId);
        // Cleared on each creation so a value left over from earlier does not stop the next pause
        // from releasing the player.
        keepPlayingOnPause = false;

        if(autoFullScreen){
            // Posted so the click runs once the view is attached; startFullScreen sets the flag,
            // so playback begins without a tap.
            player.post(new Runnable() {
                @Override
                public void run() {
                    player.startButton.performClick();
                }
            });
        }
    }

    /**
     * EventBus calls this on the main thread because of the method name; both finish events close
     * the activity, and all other types are ignored.
     */
    public void onEventMainThread(PlayerEvent event) {
        switch (event.type) {
            case PlayerEvent.FINISH_FULLSCREEN:
            case PlayerEvent.FINISH_COMPLETE:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!keepPlayingOnPause) {
            JCVideoPlayer.clickedFullscreen = false;
            player.release();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so events arrive only while the activity is
        // started.
        de.greenrobot.event.EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        de.greenrobot.event.EventBus.getDefault().unregister(this);
    }

    public static void startFullScreen(Context context, String url, String thumb, String title){
        playState = JCVideoPlayer.STATE_NORMAL;
        videoUrl = url;
        videoThumb = thumb;
        videoTitle = title;
        autoFullScreen = true;
        context.startActivity(new Intent(context, FullScreenActivity.class));
    }
}
