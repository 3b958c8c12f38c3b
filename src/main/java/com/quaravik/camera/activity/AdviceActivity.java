/*
 * Serves two flows chosen by the "intent_type" extra: 0 sends user feedback with an optional
 * contact number, and 1 sends a fixed account-cancellation request through the same feedback call
 * after a confirmation dialog. onCreate reads the type first, then findById lays out the screen
 * for it and onClickListener wires the toolbar submit and back buttons. Both flows end in
 * submitAdvice, whose server reply leads either to a toast or to showResultDialog. On a successful
 * cancellation that dialog wipes the stored login and relaunches the app; otherwise it returns
 * RESULT_OK to the caller.
 */
package com.quaravik.camera.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaravik.camera.R;
import com.quaravik.camera.application.AppConfig;
import com.quaravik.camera.application.MyApplication;
import com.quaravik.camera.util.CommonUtils;
import com.quaravik.camera.util.HttpUtil;
import com.quaravik.camera.util.ResponseCallback;
import com.quaravik.camera.util.TokenUtil;
import com.quaravik.camera.util.UnicodeEscaper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AdviceActivity extends BaseActivityForPrivacy{
	/**
	 * Copied from the two inputs on each submit tap, so submitAdvice sends what was on screen at
	 * that moment.
	 */
	private String content = "";
	private String contact = "";
	private LinearLayout phonePanel;
	private EditText contentEdit;
	private EditText contactEdit;
	private TextView cancelAccountTip;
	private int type;
	//1-注销账户，0-反馈意见
	private void findById(){
		toolbar_iv_left.setVisibility(View.VISIBLE);
		toolbar_tv_right.setText(R.string.submit);
		toolbar_tv_right.setVisibility(View.VISIBLE);

		phonePanel=(LinearLayout)findViewById(R.id.ll_phone_panel);
		contentEdit=(EditText)findViewById(R.id.et_content);
		contactEdit=(EditText)findViewById(R.id.et_contact);
		cancelAccountTip=(TextView)findViewById(R.id.tv_cancel_account_tip);

		// Cancellation mode shows fixed text, so submit is enabled up front; feedback mode starts
		// disabled until the text watcher sees input.
		if(type == 1) {
			phonePanel.setVisibility(View.GONE);
			cancelAccountTip.setVisibility(View.VISIBLE);
			toolbar_tv_right.setEnabled(true);
			toolbar_title.setText(R.string.cancel_account);
			contentEdit.setText(R.string.apply_cancel_account);
			// Clearing focusability and the key listener makes the preset request read-only.
			contentEdit.setFocusable(false);
			contentEdit.setFocusableInTouchMode(false);
			contentEdit.setKeyListener(null);
		}else{
			phonePanel.setVisibility(View.VISIBLE);
			cancelAccountTip.setVisibility(View.GONE);
			toolbar_tv_right.setEnabled(false);
			toolbar_title.setText(R.string.advice);
			contentEdit.setHint(R.string.advice_hint);
		}
	}

	private void onClickListener(){
		contentEdit.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
                 
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
 
			}

			@Override
			public void afterTextChanged(Editable s) {
                // Only the content field gates submit; the contact field may stay empty.
                if(!TextUtils.isEmpty(s.toString())) {
                	toolbar_tv_right.setEnabled(true);
				}else{
					toolbar_tv_right.setEnabled(false);
				}
			}});

		toolbar_tv_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				content=contentEdit.getText().toString();
				contact=contactEdit.getText().toString();
				// Cancellation needs an explicit confirmation first; feedback is sent straight
				// away.
				if(type==1){
					showCancelConfirm();
				}else {
					submitAdvice();
				}
			}

		});

		toolbar_iv_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Feeds a synthetic back key-down into onKeyDown, so the toolbar arrow behaves
				// like the hardware back key.
				KeyEvent e = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, e);
			}

		});
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advice);
		// The type must be known before findById, which lays out the screen by it; the text
		// watcher is attached afterwards, so the preset cancellation text set in findById does not
		// pass through it.
		type=getIntent().getIntExtra("intent_type",0);
		findById();
		onClickListener();
	}
	private void submitAdvice(){
		long time=new Date().getTime();
		Map<String, String> params=new HashMap<String, String>();
		params.put("userid", mUserId+"");
		params.put("timestamp", time+"");
		params.put("content", UnicodeEscaper.escapeSurrogates(content));
		params.put("phone", UnicodeEscaper.escapeSurrogates(contact));
		// The token is built from the same timestamp string sent as "timestamp", so both come from
		// the one time value.
		params.put("token",TokenUtil.makeToken(time+"", mUserId));
		HttpUtil.request(mContext, "XMAddUserAdvice.ashx",  params, new ResponseCallback(){

			@Override
			public void onResponse(String response) {
				// -999 survives only when the reply is not valid JSON, and then the
				// connection-error toast is shown; a JSON reply without a code field counts as 1,
				// which is treated as success.
				int code = -999;
				String des = "";
				try {
					JSONObject json=new JSONObject(response);
					code = json.optInt("code",1);
					des = json.optString("des");
					// A positive code means success: cancellation always shows its own success
					// text, and feedback shows the server's des only when it is non-empty. A code
					// of 0 shows nothing at all.
					if(code>0){
						if(type==1){
							showResultDialog(getResources().getString(R.string.cancel_account_success));
						}else if(!TextUtils.isEmpty(des)) {
							showResultDialog(des);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Other negative codes show the server's des as a toast when it has one.
				if (code < 0) {
					if(code==-999){
						CommonUtils.showToastById(mContext, R.string.connct_error);
					}else if(!TextUtils.isEmpty(des)) {
						CommonUtils.showToast(mContext, des);
					}
				}
			}

		});
	}

	private void showCancelConfirm() {
		AlertDialog.Builder builder = CommonUtils.createAlertDialogBuilder(mContext);
		builder.setMessage(R.string.dialog_cancel_account)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						submitAdvice();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void showResultDialog(String msg){
		CommonUtils.hideKeyboard(this);
		AlertDialog.Builder builder = CommonUtils.createAlertDialogBuilder(mContext);
		builder.setMessage(msg)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Cancellation clears the saved user id and both password entries,
						// finishes the main tab screen if an instance exists, and starts again
						// from the package's launch intent.
						if(type==1){
							// 清空帐号SP
							SharedPreferences.Editor Editor = mPreferences.edit();
							Editor.putString(AppConfig.userIdKey, "");
							Editor.putString(AppConfig.localPwdKey, "");
							Editor.putString(AppConfig.localFakePwdKey, "");
							Editor.commit();
							//重启app
							MyApplication.getInstance().onTerminate();
							if (MainTabActivity.getInstance()!=null){
								MainTabActivity.getInstance().finish();
							}
							Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}else{
							// Feedback mode reports RESULT_OK so the caller learns the advice was
							// accepted.
							setResult(RESULT_OK);
							finish();
						}
					}
				}).setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
