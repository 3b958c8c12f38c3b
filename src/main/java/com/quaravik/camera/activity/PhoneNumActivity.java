/*
 * Runs a screen that either logs in with a phone number and SMS code (intent type 2) or binds or
 * changes the user's phone number (any other type). onCreate reads the intent extras before
 * findById, which sets up the widgets for the chosen mode and builds the clickable agreement text.
 * onClickListener then wires the input watchers, buttons and the shared countdown. Typing formats
 * the number and enables the buttons. Get-code calls requestCode, which starts the countdown on
 * success, and submit calls verifyCode or bindPhone. Each server callback parses "code" and "des"
 * the same way and shows a toast or dialog on failure.
 */
package com.quaravik.camera.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quaravik.camera.R;
import com.quaravik.camera.openudid.DeviceIdUtil;
import com.quaravik.camera.util.CommonUtils;
import com.quaravik.camera.util.CountdownTimer;
import com.quaravik.camera.util.FileNameUtil;
import com.quaravik.camera.util.HttpUtil;
import com.quaravik.camera.util.ResponseCallback;
import com.quaravik.camera.util.TokenUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*  PhoneNumActivity，手机登录或绑定手机
 */
@SuppressLint("NewApi")
public class PhoneNumActivity extends BaseActivityForPrivacy {
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before creation and
     * after destruction.
     */
    private static PhoneNumActivity instance;

    /**
     * Read from the "intent_type" extra with default 0; only the value 2 switches the screen into
     * login mode, and every other value means binding.
     */
    private int intentType = 0;//2:登录，其他:绑定或更改手机号


    private EditText phoneEdit, codeEdit;
    private Button submitButton, getCodeButton;
    private TextView deviceLoginView, agreementView;

    /**
     * Filled at click time with the spaces removed, because requestCode, bindPhone and verifyCode
     * read these fields rather than the edit texts.
     */
    private String phoneNum = "", smsCode = "";
    /**
     * Only chooses the toolbar title; it is null when the extra is absent, which TextUtils.isEmpty
     * treats as empty.
     */
    private String oldPhoneNum = "";

    /**
     * Sent as "otype" by requestCode and set in findById from intentType.
     */
    private int operationType = 0;//验证码类型，0：绑定或更改手机号，1：登录

    /**
     * Obtained from CountdownTimer.getInstance; its listener is set in onClickListener and removed
     * in onDestroy, and its isStopped state gates the get-code button.
     */
    private CountdownTimer countdown;

    /**
     * Length of the countdown passed to countdown.start after a code is sent successfully.
     */
    private static long resendSeconds = 30;

    @Override
    public void forPrivact(){
        // The base class privacy step runs only in binding mode and is skipped on the login
        // screen.
        if (intentType != 2){
            super.forPrivact();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phonenum);
        instance = this;

        // Must be read before findById, which branches on intentType to pick titles, visibility
        // and operationType.
        intentType = getIntent().getIntExtra("intent_type", 0);
        oldPhoneNum = getIntent().getStringExtra("intent_phonenum");

        //查找View
        findById();
        //设置监听器
        onClickListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
        // Removes the listener so later ticks or finish calls from the countdown no longer touch
        // this screen's buttons.
        countdown.setListener(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first press is handled, since the repeat count must be 0. With both fields
        // blank the screen closes at once; otherwise the user must confirm. Returning true
        // consumes the event, so the default back behaviour never runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))//点击了返回键
        {
            if (TextUtils.isEmpty(phoneEdit.getText().toString().trim()) && TextUtils.isEmpty(codeEdit.getText().toString().trim())){
                finish();
            }else {
                confirmCancel();
            }
            // The keyboard is hidden on both paths, whether the screen closes or a dialog opens.
            CommonUtils.hideKeyboard(this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void findById(){

        toolbar_iv_left.setVisibility(View.VISIBLE);
        toolbar_tv_right.setText(R.string.forget_pwd);

        // The countdown must be assigned here because the watchers and listener set up in
        // onClickListener dereference it.
        countdown = CountdownTimer.getInstance();

        phoneEdit = findViewById(R.id.et_phonenum);
        codeEdit = findViewById(R.id.et_code);
        submitButton = findViewById(R.id.btn_change_phonenum);
        getCodeButton = findViewById(R.id.btn_get_code);
        deviceLoginView = findViewById(R.id.tv_device_login);
        agreementView = findViewById(R.id.tv_user_agreement);

        // Both buttons start disabled, and only the text watchers enable them once the inputs are
        // valid.
        getCodeButton.setEnabled(false);
        submitButton.setEnabled(false);
        if (intentType == 2){
            toolbar_title.setText(R.string.login);
            submitButton.setText(R.string.login);
            toolbar_tv_right.setVisibility(View.VISIBLE);
            deviceLoginView.setVisibility(View.VISIBLE);
            agreementView.setVisibility(View.VISIBLE);
            operationType = 1;
        }else {
            // The keyboard opens automatically only in binding mode.
            CommonUtils.showKeyboard(phoneEdit);
            operationType = 0;
            if (!TextUtils.isEmpty(oldPhoneNum)){
                toolbar_title.setText(R.string.change_phonenum);
            }else{
                toolbar_title.setText(R.string.bind_phonenum);
            }
            submitButton.setText(R.string.confirm);
            toolbar_tv_right.setVisibility(View.GONE);
            deviceLoginView.setVisibility(View.GONE);
            agreementView.setVisibility(View.GONE);
        }

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(getResources().getString(R.string.login_user_agreement));//形成句子

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(mContext, WebViewActivity.class);
                intent.putExtra("intent_url", "http://app-site.example/rule_yh.html");
                startActivity(intent);
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);  //设置下划线
                ds.setFakeBoldText(true);//设置 为粗体
                ds.setColor(mContext.getResources().getColor(R.color.text_color_blue));  //设置颜色
            }
        };

        ClickableSpan clickableSpanPrivacy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(mContext, WebViewActivity.class);
                intent.putExtra("intent_url", "http://app-site.example/rule_ys.html");
                startActivity(intent);
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
                ds.setFakeBoldText(true);
                ds.setColor(mContext.getResources().getColor(R.color.text_color_blue));
            }
        };
        // The user agreement link covers the last 4 characters of the resource string. For a
        // 20-character string that is indices 16 to 19. These offsets are tied to that string's
        // wording and length.
        spannableStringBuilder.setSpan(clickableSpan, spannableStringBuilder.length() - 4, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//在句子中找到具体位置，设置clickspan
        // The privacy link covers 4 characters ending 7 before the end. For a 20-character string
        // that is indices 9 to 12.
        spannableStringBuilder.setSpan(clickableSpanPrivacy, spannableStringBuilder.length() - 11, spannableStringBuilder.length() - 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//在句子中找到具体位置，设置clickspan
        // Without LinkMovementMethod, taps on the TextView would not reach the ClickableSpan
        // onClick handlers.
        agreementView.setMovementMethod(LinkMovementMethod.getInstance());
        agreementView.setText(spannableStringBuilder);
    }

    private void onClickListener(){
        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String strCode = s.toString();

                // Here the phone field only needs to be non-empty, spaces included, while the
                // phone watcher also requires 11 digits before enabling submit.
                if (!TextUtils.isEmpty(strCode) && !TextUtils.isEmpty(phoneEdit.getText().toString())){
                    submitButton.setEnabled(true);
                }else{
                    submitButton.setEnabled(false);
                }
            }
        });
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Inserts spaces to give a 3-4-4 layout. When a single character is typed and the
                // text reaches length 4, "1380" becomes "138 0" with the cursor at 5. At length 9,
                // "138 00001" becomes "138 0000 1" with the cursor at 10. The nested setText
                // reports the whole new text as changed, so count is neither 1 nor 0 and this
                // branch does not re-enter.
                if (count == 1){
                    if (s.length() == 4){
                        phoneEdit.setText(s.subSequence(0, 3) + " " + s.charAt(3));
                        phoneEdit.setSelection(5);
                    }
                    if (s.length() == 9){
                        phoneEdit.setText(s.subSequence(0, 8) + " " + s.charAt(8));
                        phoneEdit.setSelection(10);
                    }
                }else if (count == 0){
                    if (s.length() == 4){
                        phoneEdit.setText(s.subSequence(0, s.length() - 1));
                        phoneEdit.setSelection(3);
                    }
                    if (s.length() == 9){
                        phoneEdit.setText(s.subSequence(0, s.length() - 1));
                        phoneEdit.setSelection(8);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Spaces are stripped before the check, so "138 0000 1234" counts as 11 digits.
                // Get-code is enabled only if the countdown is stopped, so editing the number
                // during the countdown cannot re-enable it.
                String strPhone = s.toString().replace(" ", "").trim();
                if (!TextUtils.isEmpty(strPhone) && strPhone.length() == 11){
                    if(countdown.isStopped()){
                        getCodeButton.setEnabled(true);
                    }else {
                        getCodeButton.setEnabled(false);
                    }
                }else {
                    getCodeButton.setEnabled(false);
                }

                if (!TextUtils.isEmpty(strPhone) && strPhone.length() == 11 && !TextUtils.isEmpty(codeEdit.getText().toString())){
                    submitButton.setEnabled(true);
                }else{
                    submitButton.setEnabled(false);
                }
            }
        });

        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar arrow reuses the back-key path. A freshly built KeyEvent has a
                // repeat count of 0, so it passes the check in onKeyDown.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });

        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // phoneNum must be stored here because requestCode reads the field.
                phoneNum = phoneEdit.getText().toString().replace(" ","");
                if (TextUtils.isEmpty(phoneNum.trim())){
                    CommonUtils.showToastById(mContext, R.string.input_phonenum);
                }else {
                    requestCode();
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneNum = phoneEdit.getText().toString().replace(" ", "");
                if (TextUtils.isEmpty(phoneNum.trim())) {
                    CommonUtils.showToastById(mContext, R.string.input_phonenum);
                } else {
                    smsCode = codeEdit.getText().toString();
                    if (TextUtils.isEmpty(smsCode.trim())) {
                        CommonUtils.showToastById(mContext, R.string.input_code);
                    } else {
                        // Login mode verifies the code and signs in; every other mode binds the
                        // number to mUserId.
                        if (intentType == 2) {
                            verifyCode();
                        } else {
                            bindPhone();
                        }
                    }
                }
            }
        });

        deviceLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens CalcActivity with type 1, the same target verifyCode opens after a
                // successful login.
                Intent intent = new Intent(mContext, CalcActivity.class);
                intent.putExtra("intent_type", 1);
                startActivity(intent);
            }
        });

        toolbar_tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The forgot-password page gets the normalized device id, the current time in
                // milliseconds and a token made from both.
                long timestamp = new Date().getTime();//毫秒数
                String strIMEI = FileNameUtil.normalize(DeviceIdUtil.getDeviceId());
                String token = TokenUtil.makeToken("" + timestamp, strIMEI);

                String forgetPwdUrl = "http://app-site.example/safe.html" + "?IMEI=" + strIMEI + "&timestamp=" + timestamp + "&token=" + token;
                Intent intent = new Intent(mContext, WebViewActivity.class);
                intent.putExtra("intent_url", forgetPwdUrl);
                startActivity(intent);
            }
        });

        countdown.setListener(new CountdownTimer.CountdownListener() {
            @Override
            public void onTick(final long second) {
                // View updates are posted with runOnUiThread, so they run on the UI thread
                // whatever thread the timer calls from.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The label is the "send again" text followed by the remaining seconds and
                        // a double quote, for example 30". The button stays disabled on every
                        // tick.
                        getCodeButton.setText(getResources().getString(R.string.send_again) + second + "\"");
                        getCodeButton.setEnabled(false);
                    }
                });
            }

            @Override
            public void onFinish() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getCodeButton.setText(getResources().getString(R.string.get_code));
                        // The button is re-enabled here even if the phone field no longer holds 11
                        // digits; the phone watcher only re-checks on the next edit.
                        getCodeButton.setEnabled(true);
                    }
                });
            }
        });
    }

    public static PhoneNumActivity getInstance() {
        return instance;
    }

    private void requestCode(){
        // The token is built from the timestamp and the phone number, and "otype" tells the server
        // whether the code is for login (1) or binding (0).
        long timestamp = new Date().getTime();//毫秒数
        final Map<String, String> params = new HashMap<>();
        params.put("imei", FileNameUtil.normalize(DeviceIdUtil.getDeviceId()));
        params.put("userid", mUserId);
        params.put("timestamp", "" + timestamp);
        params.put("phone", phoneNum);
        params.put("otype", "" + operationType);
        String strToken = TokenUtil.makeToken("" + timestamp, phoneNum);
        params.put("token", strToken);

        HttpUtil.request(mContext, "XMSetMobileCode.ashx", params, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    int respCode;
                    String respDes = "";
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // optInt defaults to 1, so a JSON reply without "code" counts as success.
                        // Unparseable text sets -999, which is shown as a connection error toast.
                        respCode = jsonObject.optInt("code", 1);
                        respDes = jsonObject.optString("des");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        respCode = -999;
                    }

                    // On success the button is disabled and the 30-second countdown starts. onTick
                    // keeps the button disabled and onFinish re-enables it.
                    if (respCode > 0) {
                        getCodeButton.setEnabled(false);
                        countdown.start(resendSeconds);
                    }else{
                        if (respCode == -999){
                            CommonUtils.showToastById(mContext, R.string.connct_error);
                        }else{
                            // For any other non-positive code, a dialog appears only when "des" is
                            // non-empty; otherwise the failure shows nothing.
                            if (!TextUtils.isEmpty(respDes)){
                                showMessage(respDes);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception raised while updating the UI is logged and swallowed, so the
                    // callback never propagates it.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Asks before discarding input. Confirm closes the screen, and cancel only dismisses the
     * dialog.
     */
    private void confirmCancel(){
        AlertDialog.Builder builder = CommonUtils.createAlertDialogBuilder(mContext);
        builder.setMessage(R.string.dialog_register_cancel)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void bindPhone(){
        // Unlike the other requests, the token here is built from the timestamp and mUserId rather
        // than the phone number.
        long timestamp = new Date().getTime();//毫秒数
        final Map<String, String> params = new HashMap<>();
        params.put("timestamp", "" + timestamp);
        params.put("userid", mUserId);
        params.put("phone", phoneNum);
        params.put("code", smsCode);
        String strToken = TokenUtil.makeToken("" + timestamp, mUserId);
        params.put("token", strToken);

        HttpUtil.request(mContext, "XMBindMobile.ashx", params, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    int respCode;
                    String respDes = "";
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        respCode = jsonObject.optInt("code", 1);
                        respDes = jsonObject.optString("des");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        respCode = -999;
                    }

                    if (respCode > 0) {
                        // Returns the new number to the caller under the same "intent_phonenum"
                        // key this screen reads its old number from.
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("intent_phonenum", phoneNum);
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    }else{
                        if (respCode == -999){
                            CommonUtils.showToastById(mContext, R.string.connct_error);
                        }else{
                            if (!TextUtils.isEmpty(respDes)){
                                showMessage(respDes);
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void verifyCode(){
        // The token combines the timestamp, the phone number and the device id. Client brand,
        // model, SDK level and app version name are sent along with it.
        long timestamp = new Date().getTime();//毫秒数
        final  Map<String, String> params = new HashMap<>();
        params.put("timestamp", "" + timestamp);
        params.put("phone", phoneNum);
        params.put("code", smsCode);
        String imei = FileNameUtil.normalize(DeviceIdUtil.getDeviceId());
        params.put("imei", imei);
        params.put("userid", mUserId);
        String strToken = TokenUtil.makeToken("" + timestamp, phoneNum, imei);
        params.put("token", strToken);
        params.put("clientid", "2");
        params.put("clientbrand", Build.BRAND);
        params.put("clientmodel", Build.MODEL);
        params.put("os", "" + Build.VERSION.SDK_INT);
        params.put("versionid", CommonUtils.getVersionName(mContext));
        HttpUtil.request(mContext, "XMVailCode.ashx", params, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    int respCode;
                    String respDes = "";
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        respCode = jsonObject.optInt("code", 1);
                        respDes = jsonObject.optString("des");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        respCode = -999;
                    }

                    // On a successful login, CalcActivity opens and this screen finishes, so back
                    // does not return to it.
                    if (respCode > 0) {
                        Intent intent = new Intent(mContext, CalcActivity.class);
                        intent.putExtra("intent_type", 1);
                        startActivity(intent);
                        finish();
                    }else{
                        if (respCode == -999){
                            CommonUtils.showToastById(mContext, R.string.connct_error);
                        }else{
                            if (!TextUtils.isEmpty(respDes)){
                                showMessage(respDes);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Shows the server's "des" text in a dialog whose only button dismisses it.
     */
    private void showMessage(String message){
        AlertDialog.Builder builder = CommonUtils.createAlertDialogBuilder(mContext);
        builder.setMessage(message)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

}
