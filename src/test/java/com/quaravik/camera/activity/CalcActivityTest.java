package com.quaravik.camera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.quaravik.camera.R;
import com.quaravik.camera.Jobs;
import com.quaravik.camera.application.AppConfig;
import com.quaravik.camera.data.CaptureInfoDB;
import com.quaravik.camera.data.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class CalcActivityTest {
    private BackendServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        prefs = Jobs.prefs();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits for the server's reply to be handled and returns the activity started then. */
    private static Intent nextStarted(Activity a) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(a).getNextStartedActivity();
            if (next != null || a.isFinishing()) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void newUserSetsPasswordAndOpensAccount() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.tv_new_user).performClick();
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(0, intent.getIntExtra("intent_type", -1));

        CalcActivity calc = Robolectric.buildActivity(CalcActivity.class, intent).setup().get();
        Jobs.type(calc, "2468=2468=");
        Intent next = nextStarted(calc);
        assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
        String userId = prefs.getString(AppConfig.userIdKey, "");
        assertFalse(userId.isEmpty());
        assertEquals(userId, prefs.getString(AppConfig.userIdTrueKey, ""));
        assertEquals("2468", prefs.getString(AppConfig.localPwdKey, ""));
        assertEquals(userId, DataSupport.findFirst(UserInfo.class).getUserID());
    }

    @Test
    public void wrongPasswordIsRefusedAndCaptured() throws Exception {
        prefs.edit().putString(AppConfig.localPwdKey, "1234").putString(AppConfig.userIdTrueKey, "7")
                .putString(AppConfig.userIdKey, "7").putBoolean("intent_is_capture", true).commit();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);

        CalcActivity calc = Robolectric.buildActivity(CalcActivity.class).setup().get();
        Jobs.type(calc, "5678=");
        assertNull(nextStarted(calc));
        assertEquals("5678", ((TextView) calc.findViewById(R.id.tv_calc_display)).getText().toString());
        assertEquals("7", prefs.getString(AppConfig.userIdKey, ""));
        assertTrue(new File(DataSupport.findFirst(CaptureInfoDB.class).getPath()).exists());
        // Back does not uncover what lies under the lock.
        calc.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(calc.isFinishing());
    }
}
