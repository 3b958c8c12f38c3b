/*
 * Base for the app's activities. On create it registers itself with MyApplication's activity list
 * and reads the stored user id and VIP level from the "pre_calc" preferences; on destroy it
 * unregisters. A shared start counter in AppConfig.mode goes up in onStart and down in onStop, so
 * forPrivact runs only when an activity starts while no other is started, and subclasses override
 * that hook. Overriding setContentView binds the shared toolbar views and tints the status bar, so
 * subclasses must call setContentView before they touch any toolbar field.
 */
package com.quaravik.camera.activity;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaravik.camera.R;
import com.quaravik.camera.application.AppConfig;
import com.quaravik.camera.application.MyApplication;
import com.githang.statusbar.StatusBarCompat;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class BaseActivity extends FragmentActivity {
    protected ImageView toolbar_iv_left;
    protected ImageView toolbar_iv_right;
    protected ImageView toolbar_iv_right1;
    protected TextView toolbar_title;
    protected TextView toolbar_tv_left;
    protected TextView toolbar_tv_right;
    protected TextView toolbar_tv_right1;
    /**
     * Static, so one value covers every activity; while it is true the privacy subclass skips its
     * redirect, and the camera capture flow sets it for that reason.
     */
    public static boolean mIsPausePrivate;
    protected Context mContext;
    protected SharedPreferences mPreferences;
    protected String mUserId;
    protected int mUserVip;
    /**
     * Set this to false before calling setContentView to leave the status bar colour alone,
     * because setToolBar reads it at that moment.
     */
    protected boolean mIsStatusBar = true;

    /**
     * 判断当前应用程序处于前台
     */

    public boolean isAppOnForeground() {
        // Returns true only when a running process named exactly like this package has
        // IMPORTANCE_FOREGROUND; a null process list counts as background.
        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        for (RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 28 and later the window is allowed to draw into the short-edge display cutout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        mContext = this;
        //将activity加入Application中统一管理
        MyApplication.getInstance().addActivity(this);
        // mUserId defaults to an empty string and mUserVip to 0 when nothing is stored; both are
        // read once here and are not refreshed on resume.
        mPreferences = getSharedPreferences("pre_calc", MODE_PRIVATE);
        mUserId = mPreferences.getString(AppConfig.userIdKey, "");
        mUserVip = (int) mPreferences.getInt(AppConfig.userVipKey, 0);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //移除这个activity在Application中
        MyApplication.getInstance().removeActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event of a back press finishes the activity and consumes the event;
        // repeats from a held key go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            finish();

            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

    }

    // startactivity 为0，启动时立即进入隐私模式
    @Override
    protected void onStart() {
        super.onStart();
        // A new activity normally starts before the previous one stops, so moving between screens
        // keeps the count above zero, and it reaches zero only when every started activity has
        // stopped. Example: the app comes back from the background with mode 0, so forPrivact runs
        // and mode becomes 1. Clamping a negative value to 0 keeps the count usable if stops ever
        // outnumber starts.
        if (AppConfig.mode <= 0) {
            AppConfig.mode = 0;
            forPrivact();
        }
        AppConfig.mode++;

    }
    /**
     * Hook run when an activity starts from a count of zero; empty here and overridden by the
     * privacy subclass.
     */
    public void forPrivact(){

    }
    @Override
    protected void onStop() {
        super.onStop();
        AppConfig.mode--;
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        // Binding here refreshes the toolbar fields for every layout set by resource id; a layout
        // without those ids leaves the matching fields null.
        setToolBar();

    }

    protected void setToolBar() {
        toolbar_iv_left = (ImageView) findViewById(R.id.toolbar_iv_left);
        toolbar_iv_right = (ImageView) findViewById(R.id.toolbar_iv_right);
        toolbar_iv_right1 = (ImageView) findViewById(R.id.toolbar_iv_right1);
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_tv_left = (TextView) findViewById(R.id.toolbar_tv_left);
        toolbar_tv_right = (TextView) findViewById(R.id.toolbar_tv_right);
        toolbar_tv_right1 = (TextView) findViewById(R.id.toolbar_tv_right1);
        if (mIsStatusBar) {
            StatusBarCompat.setStatusBarColor(this,
                    getResources().getColor(R.color.colorPrimaryDark));
        }
    }

}
