package com.quaravik.camera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaravik.camera.Jobs;
import com.quaravik.camera.R;
import com.quaravik.camera.application.AppConfig;
import com.quaravik.camera.application.CrashHandler;
import com.quaravik.camera.data.CaptureInfoDB;
import com.quaravik.camera.data.UserInfo;
import com.quaravik.camera.openudid.DeviceIdUtil;
import com.quaravik.camera.util.CountdownTimer;
import com.quaravik.camera.util.FileNameUtil;
import com.quaravik.camera.util.TokenUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import standin.BackendServer;

/** The start and account jobs against the backend stand-in: lock, login, phone, account and safety, logout, crash log. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private static final String PHONE = "13800138000";
    private BackendServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        prefs = Jobs.prefs();
        // A screen of the app is already showing (no lock on the first screen a test opens),
        // and no resend countdown is running.
        AppConfig.mode = 1;
        // Static fields outlive a single test in the same JVM. Clearing the countdown singleton by
        // reflection stops a timer started earlier from carrying into this test.
        Field countdown = CountdownTimer.class.getDeclaredField("instance");
        countdown.setAccessible(true);
        countdown.set(null, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A new account; the main screen its sign-up opened is left out of the started screens. */
    private static String signUp() {
        String userId = Jobs.signUp();
        // Sign-up starts the main screen. Clearing the started list keeps Jobs.next returning only
        // the screens that the test's own steps start.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return userId;
    }

    private static SensorManager accelerometer() {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // Without a registered accelerometer, getDefaultSensor returns null and nothing can listen
        // for shakes.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        return sensors;
    }

    @Test
    public void landingOpensAgreementsAndLogin() {
        StartActivity start = Jobs.open(StartActivity.class, new Intent());
        Spanned agreement = (Spanned) ((TextView) start.findViewById(R.id.tv_user_agreement)).getText();
        StringBuilder links = new StringBuilder();
        // Each clickable span is clicked in text order and must start a WebViewActivity. The
        // expected string records each span's text and URL, each pair ended by ';'.
        for (ClickableSpan link : agreement.getSpans(0, agreement.length(), ClickableSpan.class)) {
            link.onClick(start.findViewById(R.id.tv_user_agreement));
            Intent page = Jobs.next(start);
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            links.append(agreement.subSequence(agreement.getSpanStart(link), agreement.getSpanEnd(link)))
                    .append(' ').append(page.getStringExtra("intent_url")).append(';');
        }
        assertEquals("用户协议 http://app-terms.example/rule_yh.html;隐私政策 http://app-terms.example/rule_ys.html;",
                links.toString());
        start.findViewById(R.id.tv_login).performClick();
        Intent login = Jobs.next(start);
        assertEquals(PhoneNumActivity.class.getName(), login.getComponent().getClassName());
        // This is the same intent_type the login tests open PhoneNumActivity with.
        assertEquals(2, login.getIntExtra("intent_type", -1));
    }

    @Test
    public void realPasswordLeavesFakeAccount() {
        String real = signUp();
        // Sets a second password, 1357. Entering it at the lock signs in to an account other than
        // the real one.
        CalcActivity setFake = Jobs.open(CalcActivity.class, new Intent().putExtra("intent_type", 2));
        Jobs.type(setFake, "1357=1357=");
        Jobs.waitUntil(setFake::isFinishing);
        // A bare intent opens the lock. There one entry ended by '=' is enough, unlike the
        // set-password screens that need it twice.
        CalcActivity lock = Jobs.open(CalcActivity.class, new Intent());
        Jobs.type(lock, "1357=");
        Jobs.waitUntil(lock::isFinishing);
        assertEquals(MainTabActivity.class.getName(), Jobs.next(lock).getComponent().getClassName());
        String fake = prefs.getString(AppConfig.userIdKey, "");
        // The fake account keeps its own user id under the same preference key.
        assertNotEquals(real, fake);

        // The app is started again: the launcher goes to the lock, the real password opens the real account.
        StartActivity start = Jobs.open(StartActivity.class, new Intent());
        // With an account stored, StartActivity finishes at once and starts the lock. Its next
        // intent is therefore opened as a CalcActivity.
        assertTrue(start.isFinishing());
        CalcActivity relock = Jobs.open(CalcActivity.class, Jobs.next(start));
        Jobs.type(relock, "2468=");
        Jobs.waitUntil(relock::isFinishing);
        assertEquals(MainTabActivity.class.getName(), Jobs.next(relock).getComponent().getClassName());
        assertEquals(real, prefs.getString(AppConfig.userIdKey, ""));
        // After switching back, the stored UserInfo is marked as the real account's.
        assertEquals(1, DataSupport.findFirst(UserInfo.class).getIsReal());
    }

    @Test
    public void captureRecordsViewDeleteAndClear() throws Exception {
        File[] files = new File[3];
        // Three files with times 0, 1 and 2. The list shows the newest first, so row 0 is
        // capture_2.
        for (int i = 0; i < 3; i++) {
            files[i] = new File(AppConfig.captureDir, "capture_" + i + ".jpg");
            files[i].getParentFile().mkdirs();
            assertTrue(files[i].createNewFile());
            CaptureInfoDB record = new CaptureInfoDB();
            record.setName(files[i].getName());
            record.setPath(files[i].getPath());
            record.setTime(i);
            record.save();
        }
        CaptureRecordActivity records = Jobs.open(CaptureRecordActivity.class, new Intent());
        // The title carries the record count in full-width brackets. It loses the count once no
        // records remain, as the end of this test checks.
        assertEquals("闯入记录（3）", Jobs.text(records, R.id.toolbar_title));
        ListView list = records.findViewById(R.id.lv_capture_record);
        // ListView rows exist only after populateItems. Without it, getChildAt(0) below is null.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        Intent view = Jobs.next(records);
        assertEquals(GestureImagePagerActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(files[2].getPath(), view.getStringArrayExtra("intent_images")[0]);

        // Deletes row 0, which is capture_2, after the confirm dialog. Its file goes and the count
        // falls to 2.
        list.getChildAt(0).findViewById(R.id.iv_del).performClick();
        Jobs.confirm();
        assertFalse(files[2].exists());
        assertTrue(files[1].exists());
        assertEquals("闯入记录（2）", Jobs.text(records, R.id.toolbar_title));

        // The toolbar's right text clears every record: the files and the database rows.
        records.findViewById(R.id.toolbar_tv_right).performClick();
        Jobs.confirm();
        assertFalse(files[0].exists() || files[1].exists());
        assertNull(DataSupport.findFirst(CaptureInfoDB.class));
        assertEquals("闯入记录", Jobs.text(records, R.id.toolbar_title));
    }

    @Test
    public void smsLogin() {
        PhoneNumActivity login = Jobs.open(PhoneNumActivity.class, new Intent().putExtra("intent_type", 2));
        EditText phone = login.findViewById(R.id.et_phonenum);
        TextView getCode = login.findViewById(R.id.btn_get_code);
        // Ten digits keep the button disabled. The eleventh enables it, and the field groups the
        // number 3-4-4.
        for (char c : PHONE.substring(0, 10).toCharArray()) {
            phone.append("" + c);
        }
        assertFalse(getCode.isEnabled());
        phone.append(PHONE.substring(10));
        assertEquals("138 0013 8000", phone.getText().toString());
        assertTrue(getCode.isEnabled());
        getCode.performClick();
        // The wait ends once the countdown label reads 29. The button stays disabled while the
        // countdown runs.
        Jobs.waitUntil(() -> getCode.getText().toString().equals("重新发送29\""));
        assertFalse(getCode.isEnabled());

        EditText code = login.findViewById(R.id.et_code);
        // The appended '0' makes the code one digit too long, so the server refuses it and the
        // reply shows as a dialog.
        code.setText(server.lastSmsCode(PHONE) + "0");
        login.findViewById(R.id.btn_change_phonenum).performClick();
        Jobs.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("验证码错误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        code.setText(server.lastSmsCode(PHONE));
        login.findViewById(R.id.btn_change_phonenum).performClick();
        Jobs.waitUntil(login::isFinishing);

        Intent setPassword = Jobs.next(login);
        // A successful login leads to setting the lock password, typed twice like sign-up.
        assertEquals(1, setPassword.getIntExtra("intent_type", -1));
        CalcActivity calc = Jobs.open(CalcActivity.class, setPassword);
        Jobs.type(calc, "2468=2468=");
        Jobs.waitUntil(calc::isFinishing);
        // The account that the login stored is bound to the phone on the server.
        assertEquals(PHONE, server.account(prefs.getString(AppConfig.userIdKey, "")).phone);
    }

    @Test
    public void deviceLoginFindsTheDevicesAccount() {
        String userId = signUp();
        prefs.edit().clear().commit(); // the app's data is gone, the device keeps its account
        PhoneNumActivity login = Jobs.open(PhoneNumActivity.class, new Intent().putExtra("intent_type", 2));
        // No phone or code is entered. The server finds the account belonging to this device, so
        // the same user id comes back.
        login.findViewById(R.id.tv_device_login).performClick();
        Intent setPassword = Jobs.next(login);
        assertEquals(1, setPassword.getIntExtra("intent_type", -1));
        CalcActivity calc = Jobs.open(CalcActivity.class, setPassword);
        Jobs.type(calc, "1111=1111=");
        Jobs.waitUntil(calc::isFinishing);
        assertEquals(userId, prefs.getString(AppConfig.userIdKey, ""));
        // The new lock password is stored locally exactly as typed.
        assertEquals("1111", prefs.getString(AppConfig.localPwdKey, ""));
    }

    @Test
    public void forgotPasswordOpensSignedPage() {
        PhoneNumActivity login = Jobs.open(PhoneNumActivity.class, new Intent().putExtra("intent_type", 2));
        login.findViewById(R.id.toolbar_tv_right).performClick();
        Intent page = Jobs.next(login);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        Uri url = Uri.parse(page.getStringExtra("intent_url"));
        // The page must match the base URL once its query is removed. The query carries IMEI,
        // timestamp and token.
        assertEquals("http://app-site.example/safe.html", url.buildUpon().clearQuery().build().toString());
        String imei = url.getQueryParameter("IMEI");
        assertEquals(FileNameUtil.normalize(DeviceIdUtil.getDeviceId()), imei);
        // The token is recomputed from the URL's own timestamp and IMEI, so any timestamp passes
        // as long as the token matches that pair.
        assertEquals(TokenUtil.makeToken(url.getQueryParameter("timestamp"), imei), url.getQueryParameter("token"));
    }

    @Test
    public void bindThenChangePhone() {
        String userId = signUp();
        AccountAndSafeActivity safe = Jobs.open(AccountAndSafeActivity.class, new Intent());
        safe.findViewById(R.id.rl_phonenum).performClick();
        // The bind screen is started for result. Its result is handed back by hand with
        // receiveResult below.
        ShadowActivity.IntentForResult request = shadowOf(safe).getNextStartedActivityForResult();
        PhoneNumActivity bind = Jobs.open(PhoneNumActivity.class, request.intent);
        assertEquals("绑定手机号", Jobs.text(bind, R.id.toolbar_title));
        ((EditText) bind.findViewById(R.id.et_phonenum)).setText(PHONE);
        bind.findViewById(R.id.btn_get_code).performClick();
        Jobs.waitUntil(() -> server.lastSmsCode(PHONE) != null);
        ((EditText) bind.findViewById(R.id.et_code)).setText(server.lastSmsCode(PHONE));
        bind.findViewById(R.id.btn_change_phonenum).performClick();
        Jobs.waitUntil(bind::isFinishing);
        shadowOf(safe).receiveResult(request.intent, shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
        // The bound number is masked in its middle four digits: 13800138000 shows as 138****8000.
        assertEquals("138****8000", Jobs.text(safe, R.id.tv_phonenum));
        // The safety tip hides once a phone is bound. accountOverviewShowsSpaceVipAndPrompt checks
        // it is visible while none is.
        assertEquals(View.GONE, safe.findViewById(R.id.iv_account_safe_tip).getVisibility());
        assertEquals(PHONE, server.account(userId).phone);

        safe.findViewById(R.id.rl_phonenum).performClick();
        PhoneNumActivity change = Jobs.open(PhoneNumActivity.class, Jobs.next(safe));
        assertEquals("更换手机号", Jobs.text(change, R.id.toolbar_title));
    }

    @Test
    public void accountOverviewShowsSpaceVipAndPrompt() {
        String userId = signUp();
        // 256 MB used of a 1 GB space. The label shows 256.0MB of 1.0GB, the bar shows 25
        // (256/1024 = 25%), and 768 MB (786432 KB) stays available.
        server.account(userId).usedKb = 256 * 1024;
        AccountActivity account = Jobs.open(AccountActivity.class, new Intent());
        Jobs.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("已用 256.0MB / 共 1.0GB", Jobs.text(account, R.id.tv_des2));
        assertEquals(25, ((ProgressBar) account.findViewById(R.id.pb_progress)).getProgress());
        assertEquals(768 * 1024, DataSupport.findFirst(UserInfo.class).getAvailable());
        assertEquals(View.VISIBLE, account.findViewById(R.id.iv_banner).getVisibility());
        assertEquals(View.VISIBLE, account.findViewById(R.id.iv_account_safe_tip).getVisibility());
        // The one-time prompt offers to bind the phone.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.findViewById(R.id.tv_confirm2).performClick();
        ShadowActivity.IntentForResult bind = shadowOf(account).getNextStartedActivityForResult();
        assertEquals(PhoneNumActivity.class.getName(), bind.intent.getComponent().getClassName());
        assertEquals(106, bind.requestCode);

        server.account(userId).vip = 1;
        AccountActivity vip = Jobs.open(AccountActivity.class, new Intent());
        // A VIP account shows the VIP capacity label, hides the banner and stores vip 1 in the
        // preferences.
        Jobs.waitUntil(() -> Jobs.text(vip, R.id.tv_space_capacity).equals("VIP空间 1.0GB"));
        assertEquals(View.GONE, vip.findViewById(R.id.iv_banner).getVisibility());
        assertEquals(1, prefs.getInt(AppConfig.userVipKey, 0));
        // The second screen shows no new dialog, so the prompt appears only once.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void accountAndSafetyChangesPasswords() {
        signUp();
        AccountAndSafeActivity safe = Jobs.open(AccountAndSafeActivity.class,
                new Intent().putExtra("intent_has_fake_account", true));
        safe.findViewById(R.id.rl_real_pwd).performClick();
        CalcActivity real = Jobs.open(CalcActivity.class, Jobs.next(safe));
        // Mismatched entries show a toast and keep the screen open. A matching pair finishes it at
        // once, with no wait for the server.
        Jobs.type(real, "1111=2222=");
        assertEquals("两次输入的密码不一致，请重新设置", ShadowToast.getTextOfLatestToast());
        Jobs.type(real, "1111=1111=");
        assertTrue(real.isFinishing());
        assertEquals("1111", prefs.getString(AppConfig.localPwdKey, ""));

        safe.findViewById(R.id.rl_fake_pwd).performClick();
        CalcActivity fake = Jobs.open(CalcActivity.class, Jobs.next(safe));
        // Setting the fake password waits on the server, which creates the fake account's id
        // checked below.
        Jobs.type(fake, "3579=3579=");
        Jobs.waitUntil(fake::isFinishing);
        assertEquals("3579", prefs.getString(AppConfig.localFakePwdKey, ""));
        assertFalse(prefs.getString(AppConfig.userIdFakeKey, "").isEmpty());
    }

    @Test
    public void accountAndSafetyTogglesCaptureAndShake() {
        SensorManager sensors = accelerometer();
        AccountAndSafeActivity safe = Jobs.open(AccountAndSafeActivity.class, new Intent());
        // Without the camera permission capture stays off.
        safe.findViewById(R.id.rl_intrusion_capture).performClick();
        // Each default is the opposite of the expected value, so a missing key fails the assert.
        assertFalse(prefs.getBoolean("intent_is_capture", true));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        safe.findViewById(R.id.rl_intrusion_capture).performClick();
        assertTrue(prefs.getBoolean("intent_is_capture", false));
        assertEquals(R.drawable.ico_turn_on, Jobs.icon(safe, R.id.iv_intrusion_capture));

        safe.findViewById(R.id.rl_shake_to_calc).performClick();
        assertTrue(prefs.getBoolean("shake_to_calc", false));
        assertEquals(R.drawable.ico_turn_on, Jobs.icon(safe, R.id.iv_shake_to_calc));
        // Turning shake on registers the screen as an accelerometer listener. Turning it off
        // unregisters it.
        assertTrue(shadowOf(sensors).hasListener(safe));
        safe.findViewById(R.id.rl_shake_to_calc).performClick();
        assertFalse(shadowOf(sensors).hasListener(safe));
        assertEquals(R.drawable.ico_turn_off, Jobs.icon(safe, R.id.iv_shake_to_calc));
    }

    @Test
    public void locksOnReturnAndOnShake() throws Exception {
        prefs.edit().putString(AppConfig.userIdKey, "7").putBoolean("shake_to_calc", true).commit();
        SensorManager sensors = accelerometer();
        // Mode is set back from the setUp value so that returning to a screen can lock again.
        AppConfig.mode = 0;
        // The screen the user came from stops once the next one has started: no lock then.
        ActivityController<CalcActivity> previous = Robolectric.buildActivity(CalcActivity.class).setup();
        ActivityController<AccountAndSafeActivity> screen = Robolectric.buildActivity(AccountAndSafeActivity.class).setup();
        previous.pause().stop();
        assertNull(Jobs.next(screen.get()));
        screen.pause().stop().restart().resume(); // to the background and back
        assertEquals(CalcActivity.class.getName(), Jobs.next(screen.get()).getComponent().getClassName());

        Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A reading at rest, then 150 ms later a jolt of 30 on x and y. The change counts as a
        // shake and starts the lock. The sleep puts real time between the two readings.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[]{0, 0, 9.8f}).build());
        Thread.sleep(150);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[]{30, 30, 9.8f}).build());
        assertEquals(CalcActivity.class.getName(), Jobs.next(screen.get()).getComponent().getClassName());

        // 修改密码 of 帐号与安全 locks as well on the way back
        ActivityController<CalcActivity> change = Robolectric.buildActivity(CalcActivity.class,
                new Intent().putExtra("intent_type", 3)).setup();
        screen.pause().stop();
        change.pause().stop().restart().resume();
        Intent lock = Jobs.next(change.get());
        assertEquals(CalcActivity.class.getName(), lock.getComponent().getClassName());
        // The lock started on return carries no intent_type (default -1). It is the plain lock,
        // not the change-password screen again.
        assertEquals(-1, lock.getIntExtra("intent_type", -1));
    }

    @Test
    public void logoutReturnsToLanding() {
        signUp();
        SettingActivity setting = Jobs.open(SettingActivity.class, new Intent());
        setting.findViewById(R.id.rl_logout).performClick();
        Jobs.confirm();
        // Each key is read with the default "x". The joined string is empty only if all three are
        // stored as empty strings, not removed.
        assertEquals("", prefs.getString(AppConfig.userIdKey, "x") + prefs.getString(AppConfig.localPwdKey, "x")
                + prefs.getString(AppConfig.localFakePwdKey, "x"));
        assertTrue(setting.isFinishing());
        StartActivity start = Jobs.open(StartActivity.class, Jobs.next(setting));
        // With no account left, StartActivity stays as the landing screen and starts nothing.
        assertFalse(start.isFinishing());
        assertNull(Jobs.next(start));
    }

    @Test
    public void crashReportReachesCrashLog() throws Exception {
        CrashHandler handler = CrashHandler.getInstance();
        // The app installs CrashHandler as the default handler while it starts.
        assertEquals(handler, Thread.getDefaultUncaughtExceptionHandler());
        // What uncaughtException does before it ends the process: collect and post.
        handler.collectDeviceInfo(RuntimeEnvironment.getApplication());
        // collectCrashInfo is private, so it is called by reflection. This posts the report
        // without going through uncaughtException, which ends the process.
        Method report = CrashHandler.class.getDeclaredMethod("collectCrashInfo", Throwable.class);
        report.setAccessible(true);
        report.invoke(handler, new IllegalStateException("boom"));
        Jobs.waitUntil(() -> !server.crashReports().isEmpty());
        String error = server.crashReports().get(0);
        assertTrue(error, error.contains("java.lang.IllegalStateException: boom"));
        // The report carries the stack trace and the device fields collected just before.
        assertTrue(error, error.contains("versionName=") && error.contains("MODEL="));
    }
}
