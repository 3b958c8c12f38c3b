/*
 * Shows the account-and-safety settings. It is seeded from the fake-account flag and phone number
 * that AccountActivity passes as extras, and from two preference flags. The phone, real-password
 * and fake-account rows open other screens after a network check. The phone row always waits for
 * result 106, and the fake-account row waits for 105 only when no fake account exists;
 * onActivityResult updates the labels from OK results. The intrusion-capture and shake rows are
 * toggles: each keeps its state in a field, commits it to preferences, and redraws its icon
 * through the matching refresh method.
 */
package com.quaravik.camera.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaravik.camera.R;
import com.quaravik.camera.util.CommonUtils;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.util.List;

/**
 * 帐号与安全界面
 */
public class AccountAndSafeActivity extends BaseActivityForPrivacy {

    //手机号、真实密码、伪装帐号、入侵抓拍、闯入记录、摇一摇计算器
    private RelativeLayout phoneNumLayout, realPwdLayout, fakePwdLayout, intrusionCaptureLayout, intrusionRecordLayout, shakeToCalcLayout;
    private TextView phoneNumLabel, phoneNumText, fakePwdText;
    private ImageView intrusionCaptureSwitch, accountSafeTip, shakeToCalcSwitch;

    /**
     * These are set in onCreate before findById runs. findById reads hasFakeAccount and phoneNum
     * to choose the initial labels.
     */
    private boolean hasFakeAccount, intrusionCaptureEnabled, shakeToCalcEnabled;
    private String phoneNum;

    private void findById() {
        // The toolbar views belong to the base activity. Here the back arrow is shown and the
        // title is set.
        toolbar_iv_left.setVisibility(View.VISIBLE);
        toolbar_title.setText(R.string.account_safe);

        //手机号
        phoneNumLayout = (RelativeLayout) findViewById(R.id.rl_phonenum);
        //真实密码
        realPwdLayout = (RelativeLayout) findViewById(R.id.rl_real_pwd);
        //伪装帐号
        fakePwdLayout = (RelativeLayout) findViewById(R.id.rl_fake_pwd);
        //入侵抓拍
        intrusionCaptureLayout = (RelativeLayout) findViewById(R.id.rl_intrusion_capture);
        //闯入记录
        intrusionRecordLayout = (RelativeLayout) findViewById(R.id.rl_intrusion_capture_record);
        //摇一摇计算器
        shakeToCalcLayout = (RelativeLayout) findViewById(R.id.rl_shake_to_calc);

        phoneNumLabel = (TextView) findViewById(R.id.tv_phonenum_text);
        phoneNumText = (TextView) findViewById(R.id.tv_phonenum);
        fakePwdText = (TextView) findViewById(R.id.tv_fake_pwd_text);
        intrusionCaptureSwitch = (ImageView) findViewById(R.id.iv_intrusion_capture);
        accountSafeTip = (ImageView) findViewById(R.id.iv_account_safe_tip);
        shakeToCalcSwitch = (ImageView) findViewById(R.id.iv_shake_to_calc);

        if(!hasFakeAccount) {
            fakePwdText.setText(R.string.set_fake_account);
        } else {
            fakePwdText.setText(R.string.edit_fake_pwd);
        }

        if(!TextUtils.isEmpty(phoneNum)) {
            phoneNumLabel.setText(R.string.change_phonenum);
            // The middle of the number is masked, keeping the first three and last four
            // characters. For example, 12345678901 shows as 123****8901.
            phoneNumText.setText(phoneNum.substring(0,3) +"****"+ phoneNum.substring(phoneNum.length() - 4));
            phoneNumText.setVisibility(View.VISIBLE);
            accountSafeTip.setVisibility(View.GONE);
        } else {
            phoneNumLabel.setText(R.string.bind_phonenum);
            phoneNumText.setVisibility(View.GONE);
            accountSafeTip.setVisibility(View.VISIBLE);
        }
    }

    private void onClickListener() {
        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow builds a back key-down event and passes it to onKeyDown, so it
                // takes the same path as the hardware back key.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK,keyEvent);
            }
        });
        //手机号
        phoneNumLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!CommonUtils.isNetworkAvailable(mContext)) {
                    CommonUtils.showNoNetworkDialog(mContext);
                    return;
                }
                Intent intent = new Intent(mContext, PhoneNumActivity.class);
                intent.putExtra("intent_phonenum", phoneNum);
                // onActivityResult matches 106 and reads the new number from the intent_phonenum
                // extra of the result.
                startActivityForResult(intent, 106);
            }
        });

        //真实密码
        realPwdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!CommonUtils.isNetworkAvailable(mContext)) {
                    CommonUtils.showNoNetworkDialog(mContext);
                    return;
                }
                Intent intent = new Intent(mContext, CalcActivity.class);
                // Each row sends CalcActivity its own intent_type. This row does not wait for a
                // result.
                intent.putExtra("intent_type", 3);
                startActivity(intent);
            }
        });

        //伪装帐号
        fakePwdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!CommonUtils.isNetworkAvailable(mContext)) {
                    CommonUtils.showNoNetworkDialog(mContext);
                    return;
                }
                Intent intent = new Intent(mContext, CalcActivity.class);
                // With no fake account, the set-up screen is opened for result 105 so that an OK
                // return sets hasFakeAccount. With one, the edit screen is started without a
                // result.
                if(!hasFakeAccount) {
                    intent.putExtra("intent_type", 2);
                    startActivityForResult(intent, 105);
                } else {
                    intent.putExtra("intent_type", 4);
                    startActivity(intent);
                }
            }
        });

        //入侵抓拍
        intrusionCaptureLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning capture off needs no permission and is saved at once. Turning it on
                // depends on camera access.
                if(intrusionCaptureEnabled) {
                    intrusionCaptureEnabled = false;
                    mPreferences.edit().putBoolean("intent_is_capture", intrusionCaptureEnabled).commit();
                    refreshCaptureSwitch();
                } else {
                    // Android 6.0 及以上需要动态申请相机权限
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The body of onGranted() turns capture on and onDenied(List) turns it off. Both persist
                        // the flag and redraw the switch.
                        Acp acp = Acp.getInstance(mContext);
                        AcpOptions.Builder options = new AcpOptions.Builder();
                        options.setPermissions(new String[]{"android.permission.CAMERA"});
                        options.setDeniedMessage(mContext.getString(R.string.denied_msg_camera));
                        options.setRationalMessage(mContext.getString(R.string.ration_msg_camera));
                        acp.request(options.build(), new AcpListener() {
                            @Override
                            public void onGranted() {
                                intrusionCaptureEnabled = true;
                                mPreferences.edit().putBoolean("intent_is_capture", intrusionCaptureEnabled).commit();
                                refreshCaptureSwitch();
                            }

                            @Override
                            public void onDenied(List<String> permissions) {
                                intrusionCaptureEnabled = false;
                                mPreferences.edit().putBoolean("intent_is_capture", intrusionCaptureEnabled).commit();
                                refreshCaptureSwitch();
                            }
                        });
                    } else {
                        // Below Marshmallow, camera access is probed by opening the camera and
                        // releasing it at once. A RuntimeException, such as when the camera is in
                        // use, leaves capture off.
                        Camera c = null;
                        try {
                            c = Camera.open();
                            c.release();
                            intrusionCaptureEnabled = true;
                        } catch (RuntimeException e) {
                            intrusionCaptureEnabled = false;
                        }
                        mPreferences.edit().putBoolean("intent_is_capture", intrusionCaptureEnabled).commit();
                        refreshCaptureSwitch();
                    }
                }
            }
        });

        //摇一摇计算器
        shakeToCalcLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shake toggle needs no permission, so the flipped value is committed before
                // the icon is redrawn.
                shakeToCalcEnabled = !shakeToCalcEnabled;
                mPreferences.edit().putBoolean("shake_to_calc", shakeToCalcEnabled).commit();
                refreshShakeSwitch();
                onResume();
            }
        });

        //闯入记录
        intrusionRecordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, CaptureRecordActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only OK results are applied. Cancelled returns leave the labels as they were.
        if(resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 105:
                hasFakeAccount = true;
                fakePwdText.setText(R.string.edit_fake_pwd);
                break;
            case 106:
                // phoneNum is overwritten even when the returned value is empty, which changes
                // what the next tap passes. The row display changes only for a non-empty number.
                if(data != null) {
                    phoneNum = data.getStringExtra("intent_phonenum");
                    if(!TextUtils.isEmpty(phoneNum)) {
                        phoneNumText.setText(phoneNum.substring(0,3) +"****"+ phoneNum.substring(phoneNum.length() - 4));
                        phoneNumLabel.setText(R.string.change_phonenum);
                        phoneNumText.setVisibility(View.VISIBLE);
                        accountSafeTip.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_and_safe);
        // When AccountActivity's extras are absent, the defaults are no fake account and a null
        // number. findById shows these as the set-up and bind labels.
        hasFakeAccount = getIntent().getBooleanExtra("intent_has_fake_account", false);
        phoneNum = getIntent().getStringExtra("intent_phonenum");
        intrusionCaptureEnabled = mPreferences.getBoolean("intent_is_capture", false);
        shakeToCalcEnabled = mPreferences.getBoolean("shake_to_calc", false);
        findById();
        onClickListener();
        // The switch icons are drawn from the preference values loaded above.
        refreshCaptureSwitch();
        refreshShakeSwitch();
    }

    /**
     * Only redraws the icon. Callers update and commit intrusionCaptureEnabled before calling it.
     */
    private void refreshCaptureSwitch() {
        if(intrusionCaptureEnabled) {
            intrusionCaptureSwitch.setImageResource(R.drawable.ico_turn_on);
        } else {
            intrusionCaptureSwitch.setImageResource(R.drawable.ico_turn_off);
        }
    }

    private void refreshShakeSwitch() {
        if(shakeToCalcEnabled) {
            shakeToCalcSwitch.setImageResource(R.drawable.ico_turn_on);
        } else {
            shakeToCalcSwitch.setImageResource(R.drawable.ico_turn_off);
        }
    }
}
