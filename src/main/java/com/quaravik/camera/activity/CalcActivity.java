package com.quaravik.camera.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.quaravik.camera.R;
import com.quaravik.camera.application.AppConfig;
import com.quaravik.camera.application.MyApplication;
import com.quaravik.camera.data.CaptureInfoDB;
import com.quaravik.camera.data.UserInfo;
import com.quaravik.camera.openudid.DeviceIdUtil;
import com.quaravik.camera.util.FileNameUtil;
import com.quaravik.camera.util.HttpUtil;
import com.quaravik.camera.util.ResponseCallback;
import com.quaravik.camera.util.TokenUtil;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashMap;
import java.util.Map;

/**
 * The calculator the private side hides behind. Without intent_type it is the lock: the real
 * password followed by "=" opens the real account, the fake password the fake one. intent_type
 * 0/1 set the password (typed twice) and log in to this device's account, 2/4 set the fake
 * password (and its account), 3 changes the real password.
 */
public class CalcActivity extends BaseActivity {
    /**
     * Indexed by the soundType preference. Index 0 is silence and is never loaded, 3 and 4 use the
     * same clip, and 4 plays at 1.5x rate.
     */
    private static final int[] SOUNDS = {0, R.raw.tap, R.raw.touch, R.raw.one, R.raw.one,
            R.raw.dingding, R.raw.tata, R.raw.piano_0};

    private TextView displayView;
    private TextView tipView;
    private int type;
    private String input = "";
    private double acc;
    private String op = "";
    private String firstPwd;
    private SoundPool soundPool;
    private int soundId;
    private float soundRate = 1;
    private boolean vibrate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calc);
        displayView = (TextView) findViewById(R.id.tv_calc_display);
        tipView = (TextView) findViewById(R.id.tv_calc_tip);
        type = getIntent().getIntExtra("intent_type", -1);
        // Nothing to unlock without a password: set one up instead.
        if (type == -1 && TextUtils.isEmpty(mPreferences.getString(AppConfig.localPwdKey, ""))) {
            type = 0;
        }
        setTip(firstTip());
        int color = mPreferences.getInt("skinSelectColor", getResources().getColor(R.color.btn_operation_color));
        bindKeys((ViewGroup) findViewById(R.id.ll_calc_keys), color);
        int sound = mPreferences.getInt("soundType", 1);
        if (sound > 0 && sound < SOUNDS.length) {
            // With one stream, a new tap cuts off the sound still playing.
            soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 100);
            soundId = soundPool.load(this, SOUNDS[sound], 1);
            soundRate = sound == 4 ? 1.5f : 1;
        }
        vibrate = mPreferences.getBoolean("is_vibrate", false);
        show();
    }

    private void bindKeys(ViewGroup group, int color) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof ViewGroup) {
                bindKeys((ViewGroup) v, color);
            } else if (v instanceof Button) {
                // Operation keys wear the skin colour.
                if ("+−×÷=".contains(((Button) v).getText())) {
                    v.setBackgroundColor(color);
                }
                v.setOnClickListener(keyListener);
            }
        }
    }

    private final View.OnClickListener keyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (soundPool != null) {
                soundPool.play(soundId, 1, 1, 0, 0, soundRate);
            }
            if (vibrate) {
                ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
            }
            onKey(((Button) v).getText().toString());
        }
    };

    private void onKey(String key) {
        if (key.equals("C")) {
            input = "";
            op = "";
            acc = 0;
        } else if (key.equals("←")) {
            if (input.length() > 0) {
                input = input.substring(0, input.length() - 1);
            }
        } else if (key.equals(".")) {
            // Allows one decimal point at most; a leading "." becomes "0.".
            if (!input.contains(".")) {
                input = input.isEmpty() ? "0." : input + ".";
            }
        } else if (key.equals("=")) {
            // A password is 4 or more digits with no pending operator. For example "1234=" counts,
            // while "12+34=" is arithmetic.
            boolean isPwd = op.isEmpty() && input.matches("\\d{4,}");
            if (isPwd && onPassword(input)) {
                return;
            }
            // In setup modes, anything other than a password is rejected and cleared. calculate
            // then finds no input and only the operator is dropped.
            if (!isPwd && type != -1) {
                toast(R.string.calc_pwd_short);
                input = "";
                acc = 0;
            }
            calculate();
            op = "";
        } else if ("+−×÷".contains(key)) {
            calculate();
            op = key;
        } else if (input.length() < 15) {
            input += key;
        }
        show();
    }

    /** Folds the typed number into acc with the pending operation. */
    private void calculate() {
        if (input.isEmpty() || input.equals(".")) {
            input = "";
            return;
        }
        // A trailing dot parses as a whole number, e.g. "5." becomes 5.0.
        double value = Double.parseDouble(input);
        input = "";
        if (op.equals("+")) acc += value;
        else if (op.equals("−")) acc -= value;
        else if (op.equals("×")) acc *= value;
        else if (op.equals("÷")) acc /= value;
        else acc = value;
    }

    private void show() {
        // Dividing by zero gives Infinity, or NaN for 0÷0. The error is shown and the calculator
        // resets.
        if (Double.isNaN(acc) || Double.isInfinite(acc)) {
            acc = 0;
            op = "";
            displayView.setText(R.string.calc_error);
            return;
        }
        // Rounded to 12 significant digits, so 0.1+0.2 shows 0.3 and 1÷3 shows 0.333333333333.
        String number = new BigDecimal(acc).round(new MathContext(12)).stripTrailingZeros().toPlainString();
        // Shows the typed number alone, the result alone, or a pending sum such as "12+3".
        displayView.setText(op.isEmpty() && !input.isEmpty() ? input : op.isEmpty() ? number : number + op + input);
    }

    /** A number of 4+ digits followed by "="; returns true when it was taken as a password. */
    private boolean onPassword(String pwd) {
        String realPwd = mPreferences.getString(AppConfig.localPwdKey, "");
        String fakePwd = mPreferences.getString(AppConfig.localFakePwdKey, "");
        // In lock mode, a wrong number is not consumed. It may trigger a picture, and "=" then
        // evaluates it as arithmetic.
        if (type == -1) {
            if (pwd.equals(realPwd) || pwd.equals(fakePwd)) {
                // The real password is checked first. Setup refuses a fake password equal to the
                // real one.
                unlock(pwd.equals(realPwd));
                return true;
            }
            if (mPreferences.getBoolean("intent_is_capture", false)) {
                capture();
            }
            return false;
        }
        input = "";
        acc = 0;
        // Types 2 and 4 set the fake password; 0, 1 and 3 set the real one.
        boolean fake = type == 2 || type == 4;
        if (firstPwd == null) {
            // The first entry must differ from the other password, and the second entry must
            // repeat the first.
            if (pwd.equals(fake ? realPwd : fakePwd)) {
                toast(fake ? R.string.calc_pwd_same_real : R.string.calc_pwd_same_fake);
            } else {
                firstPwd = pwd;
                setTip(R.string.calc_pwd_again);
            }
        } else if (!pwd.equals(firstPwd)) {
            toast(R.string.calc_pwd_not_same);
            restart();
        } else if (type == 3) {
            mPreferences.edit().putString(AppConfig.localPwdKey, pwd).commit();
            toast(R.string.calc_pwd_set);
            finish();
        } else {
            // The password is stored only after the server returns a user id, in onLogin.
            login(!fake, pwd);
        }
        show();
        return true;
    }

    private void restart() {
        firstPwd = null;
        setTip(firstTip());
    }

    /** Signs in to this device's real (isreal 1) or fake (0) account, created when missing. */
    private void login(final boolean real, final String pwd) {
        final String imei = FileNameUtil.normalize(DeviceIdUtil.getDeviceId());
        String timestamp = String.valueOf(System.currentTimeMillis());
        Map<String, String> params = new HashMap<>();
        params.put("imei", imei);
        params.put("isreal", real ? "1" : "0");
        params.put("timestamp", timestamp);
        params.put("token", TokenUtil.makeToken(timestamp, imei));
        HttpUtil.request(mContext, "DDXMLogin.ashx", params, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                UserInfo user = null;
                String des = "";
                try {
                    JSONObject json = new JSONObject(response);
                    des = json.optString("des");
                    // A missing code counts as success because of the default of 1.
                    if (json.optInt("code", 1) > 0) {
                        user = JSON.parseObject(json.optString("result"), UserInfo.class);
                    }
                } catch (Exception e) {
                    // Any parse failure reports a connection error and leaves user null.
                    des = getString(R.string.connct_error);
                }
                onLogin(real, pwd, user, des);
            }
        });
    }

    private void onLogin(boolean real, String pwd, UserInfo user, String des) {
        // A null pwd marks a sign-in from unlock, not from setup.
        if (pwd == null) {
            // Unlock: the account is entered even when its details could not be refreshed.
            if (user != null) {
                saveUser(user);
            }
            enter();
        } else if (user == null || TextUtils.isEmpty(user.getUserID())) {
            if (!TextUtils.isEmpty(des)) {
                Toast.makeText(mContext, des, Toast.LENGTH_SHORT).show();
            }
            restart();
        } else if (real) {
            mPreferences.edit().putString(AppConfig.localPwdKey, pwd)
                    .putString(AppConfig.userIdTrueKey, user.getUserID())
                    .putString(AppConfig.userIdKey, user.getUserID()).commit();
            saveUser(user);
            enter();
        } else {
            // Setting the fake password does not switch the active account (userIdKey).
            mPreferences.edit().putString(AppConfig.localFakePwdKey, pwd)
                    .putString(AppConfig.userIdFakeKey, user.getUserID()).commit();
            toast(R.string.calc_pwd_set);
            setResult(RESULT_OK);
            finish();
        }
    }

    private void saveUser(UserInfo user) {
        // Only one UserInfo row is kept, the current account's.
        DataSupport.deleteAll(UserInfo.class);
        user.save();
    }

    private void unlock(boolean real) {
        String userId = mPreferences.getString(real ? AppConfig.userIdTrueKey : AppConfig.userIdFakeKey, "");
        // The active account is switched before any sign-in, so it already applies if sign-in
        // fails.
        mPreferences.edit().putString(AppConfig.userIdKey, userId).commit();
        if (userId.equals(mUserId) && MainTabActivity.getInstance() != null) {
            // Same account: uncover the screens under the lock.
            finish();
        } else {
            login(real, null);
        }
    }

    /** Opens the private side afresh, dropping the screens of the previous account as logout does. */
    private void enter() {
        MyApplication.getInstance().onTerminate();
        if (MainTabActivity.getInstance() != null) {
            MainTabActivity.getInstance().finish();
        }
        startActivity(new Intent(mContext, MainTabActivity.class));
        finish();
    }

    /** Wrong password: a front-camera picture of whoever typed it. */
    private void capture() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing != Camera.CameraInfo.CAMERA_FACING_FRONT) {
                continue;
            }
            Camera camera = null;
            try {
                // Only the first front camera is tried. Any failure releases it and no picture is
                // taken; with no front camera nothing happens.
                camera = Camera.open(i);
                // Preview needs a target before takePicture. An off-screen texture serves because
                // no preview is on screen.
                camera.setPreviewTexture(new SurfaceTexture(0));
                camera.startPreview();
                camera.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera c) {
                        // The camera is released before saving, so it is freed even when writing
                        // fails.
                        c.release();
                        savePicture(data);
                    }
                });
            } catch (Exception e) {
                if (camera != null) {
                    camera.release();
                }
            }
            return;
        }
    }

    private void savePicture(byte[] data) {
        long time = System.currentTimeMillis();
        // The name comes from the capture time in milliseconds, e.g. capture_<millis>.jpg.
        File file = new File(AppConfig.captureDir, "capture_" + time + ".jpg");
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(data);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed write leaves no record in the capture list.
            return;
        }
        CaptureInfoDB record = new CaptureInfoDB();
        record.setName(file.getName());
        record.setPath(file.getPath());
        record.setTime(time);
        record.save();
    }

    private int firstTip() {
        return type == 2 || type == 4 ? R.string.calc_set_fake_pwd : type == 3 ? R.string.calc_change_pwd : R.string.calc_set_pwd;
    }

    private void setTip(int resId) {
        // The tip is hidden in lock mode so the screen looks like a plain calculator.
        tipView.setVisibility(type == -1 ? View.GONE : View.VISIBLE);
        tipView.setText(resId);
    }

    private void toast(int resId) {
        Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
    }

    /** Back from the background, the calculators of 帐号与安全 (types 2-4) lock as the private screens do. */
    @Override
    public void forPrivact() {
        if (type > 1) {
            startActivity(new Intent(mContext, CalcActivity.class));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While locked, back hides the app instead of uncovering the private screens.
        if (keyCode == KeyEvent.KEYCODE_BACK && type == -1) {
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (soundPool != null) {
            soundPool.release();
        }
    }
}
