/*
 * Adds a "my feedback" toolbar button and a feedback bar on top of WebViewActivity. The toolbar
 * text opens MyFeedBackActivity and the feedback bar opens AdviceActivity.
 */
package com.quaravik.camera.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.quaravik.camera.R;

/**
 * 帮助与反馈
 */
public class HelpAndFeedbackActivity extends WebViewActivity {
	private LinearLayout feedbackLayout;

	private void findById() {
		toolbar_tv_right.setText(R.string.my_feedback);
		toolbar_tv_right.setVisibility(View.VISIBLE);
		feedbackLayout = (LinearLayout) findViewById(R.id.ll_add_feedback);
		feedbackLayout.setVisibility(View.VISIBLE);
	}

	private void onClickListener() {
		toolbar_tv_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, MyFeedBackActivity.class);
				startActivity(intent);
			}
		});

		feedbackLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, AdviceActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This class sets no layout of its own, so findById relies on super.onCreate having
		// already set a content view that holds ll_add_feedback and the toolbar.
		super.onCreate(savedInstanceState);
		findById();
		onClickListener();
	}
}
