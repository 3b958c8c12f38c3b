package com.quaravik.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaravik.camera.activity.CalcActivity;
import com.quaravik.camera.application.AppConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/** Steps the job tests share: an account made through the calculator, and waiting for replies. */
public final class Jobs {
    private Jobs() {
    }

    public static SharedPreferences prefs() {
        // The app's own preferences file. Mode 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("pre_calc", 0);
    }

    /** Presses the calculator's keys: digits and '='. */
    public static void type(Activity calc, String keys) {
        for (char c : keys.toCharArray()) {
            // Keys map to view ids by name, so '5' finds btn_calc_5. A character with no such id
            // gives id 0, findViewById returns null and the click throws.
            int id = c == '=' ? R.id.btn_calc_equal
                    : calc.getResources().getIdentifier("btn_calc_" + c, "id", calc.getPackageName());
            calc.findViewById(id).performClick();
        }
    }

    /** Runs the main looper until the condition holds (server replies arrive on other threads). */
    public static void waitUntil(BooleanSupplier condition) {
        // At most 400 rounds of 25 ms sleep, about 10 s plus idling time, before the wait fails.
        for (int i = 0; i < 400; i++) {
            // Idling before each check runs the callbacks that replies have posted to the main
            // looper.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** A new user sets the password 2468 on the calculator; returns the new account's user id. */
    public static String signUp() {
        // The id stored before sign-up is kept so the wait ends on a change, not on an id that was
        // already there.
        String before = prefs().getString(AppConfig.userIdKey, "");
        CalcActivity calc = Robolectric.buildActivity(CalcActivity.class,
                new Intent().putExtra("intent_type", 0)).setup().get();
        // The password is typed twice, each entry ended by '=': once to set it and once to confirm
        // it.
        type(calc, "2468=2468=");
        waitUntil(() -> !prefs().getString(AppConfig.userIdKey, "").equals(before));
        return prefs().getString(AppConfig.userIdKey, "");
    }

    /** Builds and sets up the screen an intent names (or the given one for a bare intent). */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        if (intent.getComponent() != null) {
            // An intent that names a component must name the requested class, so a screen other
            // than the one the app started cannot be opened by mistake.
            assertEquals(type.getName(), intent.getComponent().getClassName());
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The screen the activity started last (taken off the started list). */
    public static Intent next(Activity a) {
        // The intent is removed from the list, so the next call returns the one after it, or null.
        return shadowOf(a).getNextStartedActivity();
    }

    /** A TextView's text. */
    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the positive button of the AlertDialog shown last, then idles the main looper. */
    public static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The drawable resource an ImageView shows. */
    public static int icon(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Taps an item of the popup window shown last. */
    public static void popup(int item) {
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
    }
}
