/*
 * Crops an image file and returns the path of the saved crop. onCreate sets up the toolbar and
 * listeners, then loadImage decodes the file named by "intent_path"; if it cannot be read, the
 * page shows a toast and cancels. Confirm shows a progress dialog and saves the crop on a
 * background thread. That thread then signals handler on the main thread, which returns the new
 * path as "intent_path" with RESULT_OK. Back, from the toolbar or the key, asks for confirmation
 * before cancelling.
 */
package com.quaravik.camera.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.quaravik.camera.R;
import com.quaravik.camera.util.BitmapUtil;
import com.quaravik.camera.util.CommonUtils;
import com.quaravik.camera.view.cropper.CropImageView;

@SuppressLint({"NewApi", "HandlerLeak"})
public class ImageFilterCropActivity extends BaseActivityForPrivacy {
	private CropImageView cropView;
	// imagePath first holds the source path and after a save holds the output path. fileName is
	// replaced with a new timestamped name on each save.
	private String imagePath, fileName = "pic.jpg";

	private Bitmap bitmap;
	private ProgressDialog progressDialog = null;

	private void initListeners() {

		toolbar_iv_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
			}
		});

		toolbar_tv_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				progressDialog = CommonUtils.createProgressDialog(mContext, mContext.getResources()
						.getString(R.string.being_save), false);

				new Thread(new Runnable() {
					@Override
					public void run() {
						// The timestamped name makes each save write a new file.
						fileName = "crop" + System.currentTimeMillis() + ".jpg";
						// The result of saveBitmap overwrites imagePath, so the returned path is
						// the cropped file's path, not the source's.
						imagePath = BitmapUtil.saveBitmap(cropView.getCropImage(), 60, fileName);
						// The dialog and the result must be handled on the main thread, so this
						// thread only sends message 0 to handler.
						handler.sendEmptyMessage(0);
					}
				}).start();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_image_filter_crop);
		initViews();
		initListeners();
		loadImage();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 means only the first key-down of a press opens the dialog; held-key
		// repeats go to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			showCancelDialog();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void showCancelDialog() {
		AlertDialog.Builder builder = CommonUtils.createAlertDialogBuilder(mContext);
		builder.setTitle(getResources().getString(R.string.tip));
		builder.setMessage(getResources().getString(R.string.dialog_edit_cancel));
		builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				setResult(RESULT_CANCELED);
				finish();
			}

		});

		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling only closes the dialog, and the user stays on the crop page.
				dialog.cancel();
			}
		});

		builder.create().show();
	}

	private void initViews() {
		toolbar_iv_left.setVisibility(View.VISIBLE);
		toolbar_tv_right.setVisibility(View.VISIBLE);
		toolbar_title.setText(getResources().getString(R.string.edit));
		toolbar_tv_right.setText(getResources().getString(R.string.confirm));
		cropView = (CropImageView) findViewById(R.id.imagefilter_crop_display);
	}

	private void loadImage() {
		imagePath = getIntent().getStringExtra("intent_path");
		try {
			bitmap = BitmapUtil.decodeBitmap(imagePath);
			// A null decode and a thrown exception end the same way: a toast, RESULT_CANCELED, and
			// finish.
			if (bitmap == null) {
				CommonUtils.showToast(this, getResources().getString(R.string.image_not_found));
				setResult(RESULT_CANCELED);
				finish();
			} else {
				showCropImage(bitmap);
			}

		} catch (Exception e) {
			CommonUtils.showToast(this, getResources().getString(R.string.image_not_found));
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void showCropImage(Bitmap bitmap) {
		Drawable drawable = new BitmapDrawable(this.bitmap);
		cropView.setDrawable(drawable, 320, 320);
	}

	// This handler is created while the activity is constructed, so it runs on that thread. It
	// treats any message as "save finished".
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			Intent data = new Intent();
			data.putExtra("intent_path", imagePath);
			setResult(RESULT_OK, data);
			finish();
			// The decoded source bitmap is recycled only after the result has been set and finish
			// has been called.
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
	};
}
