/*
 * Holds app-wide constants: preference key names, two mutable flags, a few plain-string key names
 * and storage directory paths. Every static field is set when the class is first loaded, and
 * several call MyApplication.getInstance(). So MyApplication.onCreate must already have assigned
 * the instance before any code touches AppConfig.
 */
package com.quaravik.camera.application;

import android.os.Environment;

import com.quaravik.camera.util.FileNameUtil;

public class AppConfig {
    /**
     * These key names go through FileNameUtil.encodeName rather than being used as literal
     * strings. MyApplication and CrashHandler read the user id under userIdKey from the pre_calc
     * preferences.
     */
    public final static String localPwdKey = FileNameUtil.encodeName("local_pwd");
    public final static String localFakePwdKey = FileNameUtil.encodeName("local_fake_pwd");
    public final static String userVipKey = FileNameUtil.encodeName("uservip");
    public final static String userIdKey = FileNameUtil.encodeName("userid");
    public final static String userIdTrueKey = FileNameUtil.encodeName("userid_true");
    public final static String userIdFakeKey = FileNameUtil.encodeName("userid_fake");
    /**
     * Evaluated once at class load, so it carries whatever user id was stored at that moment; a
     * later change of stored id does not alter this key. With no stored id the suffix is empty.
     */
    public final static String spaceTypeKey = "space_type" + MyApplication.getInstance().getCurrentUserId();
    public static String uptokenPicKey = "key_uptokenpic";
    public static String uptokenVideoKey = "key_uptokenvideo";
    public static String uptokenIdKey = "key_uptokenid";
    public static String firstStartKey = "key_first_start";

    public static String vipExpireKey = "key_vip_expire";
    public static String wxAppIdKey="key_wx_app_id";

    public static boolean enabled = false;

    public static int mode = 0;

    /**
     * The public DCIM camera folder. The four directories below sit under the app-specific
     * external files directory instead, and each path ends in a slash so callers can append a file
     * name directly.
     */
    public final static String cameraDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera/";
    public final static String imageDir = MyApplication.getInstance().getExternalFilesDir(null) + "/Image/";
    public final static String videoDir = MyApplication.getInstance().getExternalFilesDir(null) + "/Video/";
    public final static String recordDir = MyApplication.getInstance().getExternalFilesDir(null) + "/Record/";
    public final static String captureDir = MyApplication.getInstance().getExternalFilesDir(null) + "/Image/Captrue/";


}
