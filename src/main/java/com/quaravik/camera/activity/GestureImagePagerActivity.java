/*
 * Full-screen, swipeable viewer for an array of image URLs that opens at a chosen page. It reads
 * "intent_images" and "intent_position" from the intent extras and gives the URLs to an
 * ImagePagerAdapter on the pager. A dot indicator is tied to the same pager. A single back press
 * finishes the page.
 */
package com.quaravik.camera.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import album.app.ui.adapter.ImagePagerAdapter;

import com.quaravik.camera.R;
import com.quaravik.camera.view.viewpagerindicator.CirclePageIndicator;
import com.quaravik.camera.view.viewpagerindicator.HackyViewPager;

public class GestureImagePagerActivity extends BaseActivityForPrivacy {

	private HackyViewPager pager;
	private CirclePageIndicator indicator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_gesture_img_paper);

		// getExtras must not return null, so callers must pass extras that include
		// "intent_images". The position defaults to 0.
		Bundle bundle = getIntent().getExtras();
		String[] imgUrls = bundle.getStringArray("intent_images");
		int pagerPosition = bundle.getInt("intent_position", 0);

		pager = (HackyViewPager) findViewById(R.id.pager);
		ImagePagerAdapter adapter = new ImagePagerAdapter(imgUrls, this);
		pager.setAdapter(adapter);
		pager.setCurrentItem(pagerPosition);

		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		// The indicator is set to the same start page so its dots match the pager.
		indicator.setCurrentItem(pagerPosition);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) { // 代表按下的是返回键，且只按一次
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
