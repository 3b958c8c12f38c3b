package com.quaravik.camera.openudid;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.quaravik.camera.application.MyApplication;

import java.util.UUID;

/**
 * The device id, kept where OpenUDID_service reads it (prefs "openudid_prefs", key "openudid").
 */
public class DeviceIdUtil {
    private static final String PREFS = "openudid_prefs";
    private static final String KEY = "openudid";

    /**
     * Stores an id on first use: the system's ANDROID_ID, or a random one when there is none.
     */
    public static void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // An id already stored is never replaced, so it stays the same until the app's data is
        // cleared.
        if (prefs.getString(KEY, null) != null) {
            return;
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            // A random UUID without dashes gives 32 hex characters.
            id = UUID.randomUUID().toString().replace("-", "");
        }
        // commit writes synchronously, so getDeviceId can read the id right after.
        prefs.edit().putString(KEY, id).commit();
    }

    public static String getDeviceId() {
        Context context = MyApplication.getInstance();
        init(context);
        // The "" default applies only if the id could not be stored.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "");
    }
}
