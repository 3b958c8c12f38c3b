package com.quaravik.camera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.SoundPool;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.quaravik.camera.Jobs;
import com.quaravik.camera.R;
import com.quaravik.camera.data.LoadInfoForDB;
import com.quaravik.camera.util.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import standin.BackendServer;

/** The settings jobs against the backend stand-in: key sound, skin, launcher name, cache, update check, share and pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private BackendServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        prefs = Jobs.prefs();
        Jobs.signUp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static SettingActivity settings() {
        // The share test expects these two extras joined as "相册  u".
        return Jobs.open(SettingActivity.class, new Intent().putExtra("ShareSubject", "相册").putExtra("ShareUrl", "u"));
    }

    /** Taps a row and returns the screen it opened for a result, checking the request code. */
    private static ShadowActivity.IntentForResult tap(Activity a, int id, int requestCode) {
        a.findViewById(id).performClick();
        ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(requestCode, next.requestCode);
        return next;
    }

    private static Intent tap(Activity a, int id) {
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * The duration of the latest vibration in milliseconds.
     */
    private static long vibrated() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class)).getMilliseconds();
    }

    private static int keyColor(Activity calc) {
        return ((ColorDrawable) calc.findViewById(R.id.btn_calc_equal).getBackground()).getColor();
    }

    @Test
    public void keySoundAndVibrationReachTheCalculator() {
        SettingActivity settings = settings();
        ShadowActivity.IntentForResult pick = tap(settings, R.id.rl_sound, 108);
        SoundSelectActivity sound = Jobs.open(SoundSelectActivity.class, pick.intent);
        sound.findViewById(R.id.rl_sound5).performClick();
        sound.findViewById(R.id.rl_vibrate).performClick();
        // Choosing vibration plays a 100 ms sample; a calculator key press later vibrates for 50
        // ms.
        assertEquals(100, vibrated());
        assertEquals(Activity.RESULT_OK, shadowOf(sound).getResultCode());
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, null);
        assertEquals("(叮叮)", Jobs.text(settings, R.id.tv_sound_tip));

        CalcActivity calc = Jobs.open(CalcActivity.class, new Intent());
        Jobs.type(calc, "1");
        // The calculator's sound pool is a private field, read by reflection.
        SoundPool pool = ReflectionHelpers.getField(calc, "soundPool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.dingding));
        assertEquals(50, vibrated());
    }

    @Test
    public void skinCustomColourAndPickerReachTheCalculator() {
        SettingActivity settings = settings();
        ShadowActivity.IntentForResult pick = tap(settings, R.id.rl_skin, 109);
        SkinSelectActivity skin = Jobs.open(SkinSelectActivity.class, pick.intent);
        skin.findViewById(R.id.rl_skin2).performClick();
        int red = skin.getResources().getColor(R.color.btn_operation_color2);
        assertEquals(red, prefs.getInt("skinSelectColor", 0));
        // No custom colour yet: the custom row opens the picker; white from the wheel's centre.
        ShadowActivity.IntentForResult picker = tap(skin, R.id.rl_skin_custom, 110);
        PickColorActivity colors = Jobs.open(PickColorActivity.class, picker.intent);
        // The third slot is chosen, so the colour is saved under "skinPickColor3".
        colors.findViewById(R.id.tv_pick_color3).performClick();
        View wheel = colors.findViewById(R.id.cpv_pick_color);
        // The centre of the wheel is white, 0xFFFFFFFF.
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        colors.findViewById(R.id.toolbar_tv_right).performClick();
        assertTrue(colors.isFinishing());
        assertEquals(0xFFFFFFFF, prefs.getInt("skinPickColor3", 0));
        shadowOf(skin).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        assertEquals(R.drawable.ico_checked, Jobs.icon(skin, R.id.iv_skin_custom_checked));
        GradientDrawable swatch = (GradientDrawable) skin.findViewById(R.id.tv_skin_custom).getBackground();
        assertEquals(0xFFFFFFFF, swatch.getColor().getDefaultColor());
        assertEquals(0xFFFFFFFF, prefs.getInt("skinSelectColor", 0));
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, null);
        assertEquals(0xFFFFFFFF, ((ColorDrawable) settings.findViewById(R.id.tv_skin_tip).getBackground()).getColor());
        assertEquals(0xFFFFFFFF, keyColor(Jobs.open(CalcActivity.class, new Intent())));
        // Back to a preset and to the saved custom colour, which is chosen at once.
        skin.findViewById(R.id.rl_skin1).performClick();
        // Cleared so the null check below sees only what the custom-row tap starts.
        shadowOf(skin).clearNextStartedActivities();
        assertEquals(skin.getResources().getColor(R.color.btn_operation_color1), keyColor(Jobs.open(CalcActivity.class, new Intent())));
        skin.findViewById(R.id.rl_skin_custom).performClick();
        // A saved custom colour is selected directly; the picker does not open again.
        assertNull(shadowOf(skin).getNextStartedActivityForResult());
        assertEquals(99, prefs.getInt("skinType", 0));
        assertEquals(0xFFFFFFFF, prefs.getInt("skinSelectColor", 0));
    }

    @Test
    public void launcherNameAndIconChange() {
        SettingActivity settings = settings();
        // The tip shows until the rename screen has been opened once, and stays hidden on a new
        // settings screen.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.iv_change_appname_tip).getVisibility());
        ChangeAppnameActivity change = Jobs.open(ChangeAppnameActivity.class, tap(settings, R.id.rl_change_appname));
        assertEquals(View.GONE, settings.findViewById(R.id.iv_change_appname_tip).getVisibility());
        ListView list = (ListView) change.findViewById(R.id.lv_change_appname);
        assertEquals(14, list.getAdapter().getCount());
        View save = change.findViewById(R.id.toolbar_tv_right);
        assertFalse(save.isEnabled());
        // Position 3 picks LuncherActivity4; the assertions below check it becomes the launch
        // entry and that the other aliases checked are disabled.
        list.performItemClick(null, 3, 3);
        save.performClick();
        Jobs.confirm();
        assertTrue(change.isFinishing());
        PackageManager pm = change.getPackageManager();
        String chosen = "com.quaravik.camera.activity.LuncherActivity4";
        assertEquals(chosen, prefs.getString("launcher_classname", ""));
        assertEquals(chosen, pm.getLaunchIntentForPackage(change.getPackageName()).getComponent().getClassName());
        for (String name : new String[]{"StartActivity", "LuncherActivity", "LuncherActivity14"}) {
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    pm.getComponentEnabledSetting(new ComponentName(change, "com.quaravik.camera.activity." + name)));
        }
        assertEquals(View.GONE, settings().findViewById(R.id.iv_change_appname_tip).getVisibility());
    }

    @Test
    public void clearCacheEmptiesCachesAndFinishedTransfers() throws Exception {
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "c.tmp");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            // 4096 bytes so the cache size shown is not empty.
            out.write(new byte[4096]);
        }
        // One finished and one paused transfer; clearing the cache removes only the finished one.
        for (int status : new int[]{LoadInfoForDB.STATUS_COMPLETE, LoadInfoForDB.STATUS_PAUSE}) {
            LoadInfoForDB row = new LoadInfoForDB();
            row.setStatus(status);
            row.save();
        }
        SettingActivity settings = settings();
        assertFalse(Jobs.text(settings, R.id.tv_cache).isEmpty());
        // Without the storage permission the user is told why and nothing is cleared.
        settings.findViewById(R.id.rl_clear_cache).performClick();
        // Confirms the clear; the missing permission is reported only afterwards.
        Jobs.confirm();
        Jobs.waitUntil(() -> settings.getString(R.string.denied_msg_storage).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(cached.exists());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        settings.findViewById(R.id.rl_clear_cache).performClick();
        Jobs.confirm();
        Jobs.waitUntil(() -> "清除完成".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cached.exists());
        assertEquals("", Jobs.text(settings, R.id.tv_cache));
        List<LoadInfoForDB> rows = DataSupport.where().find(LoadInfoForDB.class);
        assertEquals(1, rows.size());
        assertEquals(LoadInfoForDB.STATUS_PAUSE, rows.get(0).getStatus());
        // The transfer screen is flagged to reload its list.
        assertTrue(TransmitActivity.needsRefresh);
    }

    @Test
    public void deleteAfterUploadToggle() {
        SettingActivity settings = settings();
        settings.findViewById(R.id.rl_upload_del_pic).performClick();
        // Turning the option on asks for confirmation.
        Jobs.confirm();
        assertTrue(prefs.getBoolean("is_del_pic", false));
        assertEquals(R.drawable.ico_turn_on, Jobs.icon(settings, R.id.iv_upload_del_pic));
        // A new settings screen reads the saved value.
        assertEquals(R.drawable.ico_turn_on, Jobs.icon(settings(), R.id.iv_upload_del_pic));
        // Turning it off needs no confirmation.
        ShadowAlertDialog.reset();
        settings.findViewById(R.id.rl_upload_del_pic).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(prefs.getBoolean("is_del_pic", true));
        assertEquals(R.drawable.ico_turn_off, Jobs.icon(settings, R.id.iv_upload_del_pic));
    }

    @Test
    public void recycleBinEntriesOpenPicturesAndVideos() {
        SettingActivity settings = settings();
        for (int type = 0; type < 2; type++) {
            settings.findViewById(R.id.rl_recycle_bin).performClick();
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            popup.getContentView().findViewById(type == 0 ? R.id.ll_pic_recycle_bin : R.id.ll_video_recycle_bin).performClick();
            // Choosing an entry closes the popup.
            assertFalse(popup.isShowing());
            Intent recover = shadowOf(settings).getNextStartedActivity();
            assertEquals(PicRecoverActivity.class.getName(), recover.getComponent().getClassName());
            assertEquals(type, recover.getIntExtra("intent_type", -1));
        }
    }

    @Test
    public void updateCheckOffersOnlyANewerVersion() {
        SettingActivity settings = settings();
        int current = CommonUtils.getVersionCode(settings);
        // The same version code as the installed app gives no offer; only a higher code shows a
        // dialog titled with the version name and carrying the notes.
        server.setVersion(current, "1.0.0");
        settings.findViewById(R.id.rl_update).performClick();
        Jobs.waitUntil(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        server.setVersion(current + 1, "1.1.0", "修复问题");
        settings.findViewById(R.id.rl_update).performClick();
        Jobs.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("发现新版本 1.1.0", dialog.getTitle().toString());
        assertEquals("修复问题", dialog.getMessage().toString());
    }

    @Test
    public void shareOffersTheSubjectAndLink() {
        Intent chooser = tap(settings(), R.id.rl_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Subject and link are joined by two spaces; the share subject is always "分享".
        assertEquals("相册  u", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("分享", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void rateOpensTheStorePage() {
        Intent market = tap(settings(), R.id.rl_praise);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.quaravik.camera", market.getDataString());
    }

    @Test
    public void aboutAgreementAndPrivacyPagesOpen() {
        SettingActivity settings = settings();
        int[] rows = {R.id.rl_abount, R.id.rl_agreement, R.id.rl_privacy_policy};
        String[] pages = {"our.html", "rule_yh.html", "rule_ys.html"};
        for (int i = 0; i < rows.length; i++) {
            Intent page = tap(settings, rows[i]);
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            // Each row opens the web screen on the matching page.
            assertTrue(page.getStringExtra("intent_url").endsWith("/" + pages[i]));
        }
    }
}
