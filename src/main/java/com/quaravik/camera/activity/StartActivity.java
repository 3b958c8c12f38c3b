/*
 * Launch screen: after a package check it records the launcher component it was started through,
 * builds an agreement line with two tappable spans that open WebViewActivity, and offers two
 * buttons, one to CalcActivity with intent_type 0 and one to PhoneNumActivity with intent_type 2.
 * When a non-empty value is stored under AppConfig.localPwdKey, it goes straight to CalcActivity
 * and finishes. While alive it exposes itself through a static instance.
 */
package com.quaravik.camera.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.quaravik.camera.R;
import com.quaravik.camera.application.AppConfig;
import com.quaravik.camera.openudid.DeviceIdUtil;
import com.quaravik.camera.util.PackageChecker;

public class StartActivity extends BaseActivity {
	private TextView userAgreementView;
	private TextView loginView;
	private TextView newUserView;

	/**
	 * Set only after the package check passes and cleared in onDestroy, so getInstance returns
	 * null before that point and after destruction.
	 */
	private static StartActivity instance;
	private String token;

	public static StartActivity getInstance() {
		return instance;
	}

	private void findById() {
		loginView = (TextView) findViewById(R.id.tv_login);
		newUserView = (TextView) findViewById(R.id.tv_new_user);
		userAgreementView = (TextView) findViewById(R.id.tv_user_agreement);

		SpannableStringBuilder sp = new SpannableStringBuilder();
		sp.append(getResources().getString(R.string.start_user_agreement));
		ClickableSpan first = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(mContext, WebViewActivity.class);
				intent.putExtra("intent_url", "http://app-terms.example/rule_yh.html");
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
		ClickableSpan second = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(mContext, WebViewActivity.class);
				intent.putExtra("intent_url", "http://app-terms.example/rule_ys.html");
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
		// Both spans count back from the end of the string resource: the first covers the last
		// four characters and the second the four ending seven before the end; for a 30-character
		// string that is [26,30) and [19,23). The resource must be at least 11 characters long or
		// setSpan throws.
		sp.setSpan(first, sp.length() - 4, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sp.setSpan(second, sp.length() - 11, sp.length() - 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Without LinkMovementMethod, the TextView would not deliver taps to the ClickableSpans.
		userAgreementView.setMovementMethod(LinkMovementMethod.getInstance());
		userAgreementView.setText(sp);
	}

	private void onClickListener() {
		newUserView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, CalcActivity.class);
				intent.putExtra("intent_type", 0);
				startActivity(intent);
			}
		});

		loginView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, PhoneNumActivity.class);
				intent.putExtra("intent_type", 2);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		mIsStatusBar = false;
		com.githang.statusbar.StatusBarCompat.setStatusBarColor(this, Color.TRANSPARENT);
		setContentView(R.layout.activity_start);

		// On failure, the screen finishes before instance or token is set.
		if (!PackageChecker.check(this, getPackageName())) {
			finish();
			return;
		}
		instance = this;
		token = mPreferences.getString(AppConfig.localPwdKey, "");
		// Stores the launcher entry (StartActivity or an alias) this screen was started through.
		mPreferences.edit().putString("launcher_classname", getIntent().getComponent().getClassName()).commit();
		findById();
		onClickListener();
		DeviceIdUtil.init(mContext);

		// The views and listeners are already built by this point; a stored value skips past them
		// by opening CalcActivity with no extras and finishing this screen.
		if (!TextUtils.isEmpty(token)) {
			Intent intent = new Intent(mContext, CalcActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
	}
}
