/*
 * Shows a full-screen advertising image from "intent_adv_pic" and closes itself without a
 * transition. Glide loads the image scaled to the screen size. If loading fails the page finishes;
 * if it succeeds a fade-in starts and the image and skip area become clickable. The page ends when
 * the fade-in ends, when skip is tapped, or when the image is tapped, which also opens
 * WebViewActivity with "intent_url".
 */
package com.quaravik.camera.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quaravik.camera.R;
import com.quaravik.camera.util.CommonUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class GuideActivity extends BaseActivityForPrivacy {
	private ImageView guideImage;
	private LinearLayout skipLayout;
	private String advPicUrl;
	private String targetUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Together with the fullscreen flag, this lets the window extend beyond the normal screen
		// limits so the image can fill the display.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		setContentView(R.layout.activity_guide);
		guideImage = (ImageView) findViewById(R.id.iv_guide);
		skipLayout = (LinearLayout) findViewById(R.id.ll_skip_adv);
		advPicUrl = getIntent().getStringExtra("intent_adv_pic");
		targetUrl = getIntent().getStringExtra("intent_url");

		// Skips starting a Glide load when the activity is already finishing.
		if (!isFinishing()) {
			com.bumptech.glide.BitmapTypeRequest<String> imageTypeRequest = Glide.with(mContext).load(advPicUrl).asBitmap();
			imageTypeRequest.centerCrop();
			imageTypeRequest.dontAnimate();
			imageTypeRequest.override(CommonUtils.getScreenWidth(mContext), CommonUtils.getScreenHeight(mContext));
			imageTypeRequest.listener(new RequestListener<String, Bitmap>() {

				@Override
				public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
					finishWithoutAnimation();
					// Returning false leaves Glide's default failure handling in place after the
					// page is closed.
					return false;
				}

				@Override
				public boolean onResourceReady(final Bitmap resource, String model,
                        Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
					startFadeIn();
					// The click listeners are attached only after the image has loaded, so taps
					// before it appears do nothing.
					guideImage.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The page finishes first, but startActivity still runs in the same
							// click, so the web page opens.
							finishWithoutAnimation();
							Intent intent = new Intent(mContext, WebViewActivity.class);
							intent.putExtra("intent_url", targetUrl);
							startActivity(intent);
						}
					});

					skipLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							finishWithoutAnimation();
						}
					});
					// Returning false lets Glide put the bitmap into guideImage itself.
					return false;
				}
			});
			imageTypeRequest.into(guideImage);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes every key, including back, so the page can only end through the load, tap, skip
		// and animation paths.
		return true;
	}

	private void startFadeIn() {
		Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.guide_fade_in);
		guideImage.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The page closes as soon as the fade-in ends, so the ad stays on screen only as
				// long as guide_fade_in runs.
				finishWithoutAnimation();
			}
		});
	}

	private void finishWithoutAnimation() {
		GuideActivity.this.finish();
		// Called right after finish, this suppresses the exit transition.
		this.overridePendingTransition(0, 0);
	}
}
