/*
 * Lists the device's images or videos from MediaStore, newest file first. It serves either to pick
 * one picture or, in upload mode, to select several items and queue them for upload to a chosen
 * folder. onCreate reads the mode and media type from the intent, fills picList with loadImages or
 * loadVideos, sorts it, then builds the grid and listeners. A receiver registered in onResume
 * repeats the same load and sort whenever storage mount or scanner events arrive. The target
 * folder is stored in SharedPreferences under separate keys for pictures and videos, and
 * startUpload saves the selected items as LoadInfoForDB rows before starting UploadService.
 */
package com.quaravik.camera.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import base.album.ui.adapter.PicAdapter;

import com.quaravik.camera.R;
import com.quaravik.camera.application.AppConfig;
import com.quaravik.camera.data.LoadInfoForDB;
import com.quaravik.camera.data.PicInfo;
import com.quaravik.camera.service.UploadService;
import com.quaravik.camera.util.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.litepal.crud.DataSupport;
import org.litepal.crud.callback.SaveCallback;

/**
 * 相册里的图片列表
 */
@SuppressLint({ "ShowToast", "NewApi" })
public class AlbumImageGridActivity extends BaseActivityForPrivacy {

 
	private GridView gridView;

	// Shared with the adapter; loadImages and loadVideos clear and refill this same list in place.
	private ArrayList<PicInfo> picList = new ArrayList<>();
	private PicAdapter adapter;
	private BroadcastReceiver mediaReceiver = null;

	private TextView folderLabel,uploadButton;
	private LinearLayout folderPanel;
	// 0 means no folder has been chosen, and the upload button refuses to proceed with it.
	private int folderId;
	private String folderName;
	private boolean uploadMode;
	// Kept in step with selection toggles and reset when the list is reloaded; it drives
	// updateUploadButton.
	private int selectedCount;
	private int picType=0; // 全部图片 0 ，视频1


	private class ModifiedTimeComparator implements Comparator<PicInfo> {
		@Override
		public int compare(PicInfo arg0, PicInfo arg1) {
			// Sorts newest first. If arg0 was modified at 100 and arg1 at 200, it returns 1 and
			// arg0 goes after arg1. File.lastModified gives 0 for a missing file, so such entries
			// land at the end.
			if (new File(arg0.getLocalPath()).lastModified() < new File(arg1.getLocalPath()).lastModified())
				return 1;
			else if (new File(arg0.getLocalPath()).lastModified() == new File(arg1.getLocalPath()).lastModified())
				return 0;
			else
				return -1;
		}
	}

	private void findById() {
 
		gridView = (GridView) findViewById(R.id.myGrid);
		// The adapter is given picList; the media receiver later hands it the reloaded list
		// through setList.
		adapter = new PicAdapter(this, picList, picType);

		gridView.setAdapter(adapter);

		toolbar_iv_left.setVisibility(View.VISIBLE);
		folderPanel=(LinearLayout)findViewById(R.id.ll_folder_panel);
		folderLabel=(TextView)findViewById(R.id.tv_choose_folder);
		uploadButton=(TextView)findViewById(R.id.tv_upload);

		// Folder choice and upload only appear in upload mode; otherwise the screen is a plain
		// picker titled as the album.
		if(uploadMode) {
			folderPanel.setVisibility(View.VISIBLE);
			if(picType==0) {
				toolbar_title.setText(R.string.choose_pic);
			}else if(picType==1) {
				toolbar_title.setText(R.string.choose_video);
			}
		}else{
			folderPanel.setVisibility(View.GONE);
			toolbar_title.setText(R.string.album);
		}
		updateFolderLabel();
		updateUploadButton();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 104 is the request code used when the folder label opens ChooseFolderActivity.
		if (Activity.RESULT_OK == resultCode && requestCode == 104 && data != null) {
			folderId = data.getIntExtra("intent_folderid", 0);
			folderName = data.getStringExtra("intent_foldername");
			SharedPreferences.Editor mEditor = mPreferences.edit();
			if(picType==0) {
				mEditor.putInt("pic_folderid", folderId);
				mEditor.putString("pic_foldername", folderName);
			}else if(picType==1){
				mEditor.putInt("video_folderid", folderId);
				mEditor.putString("video_foldername", folderName);
			}
			// The choice is written under the media type's own keys, and updateFolderLabel reads
			// them back, so folderId and folderName end up as the stored values.
			mEditor.commit();
			updateFolderLabel();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_image);
		uploadMode = getIntent().getBooleanExtra("intent_is_upload", false);
		if (uploadMode) {
			// Outside upload mode the type stays 0, so the picker lists images only.
			picType=getIntent().getIntExtra("intent_type",0);
		}
		if(picType==0) {
			loadImages();
		}else if(picType==1){
			loadVideos();
		}
		// 按照修改时间排序
		Collections.sort(picList, new ModifiedTimeComparator());

		findById();
		setListeners();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the list and grid only when something was loaded; with an empty list the
		// references are kept.
		if (gridView != null && picList.size() > 0) {
			picList.clear();
			adapter.notifyDataSetChanged();
			gridView = null;
			picList = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so the receiver is only active while the
		// screen is in the foreground.
		if (mediaReceiver != null) {
			unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 增加mediaReceiver 监控多媒体的挂载状态
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		// The media actions carry file: URIs, and an IntentFilter without a matching data scheme
		// would not match them.
		filter.addDataScheme("file");
		mediaReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					if(picType==0) {
						loadImages();
					}else if(picType==1){
						loadVideos();
					}
					// 按照修改时间排序
					Collections.sort(picList, new ModifiedTimeComparator());
					adapter.setList(picList);
					// The reloaded list has nothing selected.
					selectedCount = 0;
					updateUploadButton();
				} catch (Exception e) {
					// A failure while reloading is reported with the same no-SD-card toast that
					// the loaders use.
					e.printStackTrace();
					CommonUtils.showToastById(mContext, R.string.no_sdcard);
				}
			}
		};
		registerReceiver(mediaReceiver, filter);
	}

	private void updateFolderLabel(){
		if(picType==0) {
			folderId = mPreferences.getInt("pic_folderid", 0);
			folderName = mPreferences.getString("pic_foldername", "");
		}else if(picType==1){
			folderId = mPreferences.getInt("video_folderid", 0);
			folderName = mPreferences.getString("video_foldername", "");
		}
		// Without a stored folder name the label shows the plain prompt instead of a folder.
		if(!TextUtils.isEmpty(folderName)) {
			folderLabel.setText(getResources().getString(R.string.upload_to_with_str, folderName));
		}else{
			folderLabel.setText(R.string.upload_to);
		}
	}

	/**
	 * 初始化图片
	 * 
	 */
	private void loadImages() {
		picList.clear();
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
					null, null, null);

			// A null cursor or a failed query leaves picList empty and shows the no-SD-card toast.
			if (cursor == null) {
				CommonUtils.showToastById(mContext, R.string.no_sdcard);
				return;
			}

		} catch (Exception e) {
			if(cursor!=null){
				cursor.close();
			}
			CommonUtils.showToastById(mContext, R.string.no_sdcard);
			return;
		}

		if (cursor != null && cursor.moveToFirst()) {
			do {
				// 获取图片的信息
				int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
				String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
				// 返回当前列表的图片
				if(new File(filePath).exists() && !new File(filePath).isDirectory()) {
					PicInfo item = new PicInfo(id, filePath, size, 0);
					picList.add(item);
				}
			} while (cursor.moveToNext());
		}
		if(cursor!=null){
			cursor.close();
		}
	}

	/**
	 * 初始化视频
	 * 
	 */
	private void loadVideos() {
		picList.clear();
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
					null, null, null);

			if (cursor == null) {
				CommonUtils.showToastById(mContext, R.string.no_sdcard);
				return;
			}

		} catch (Exception e) {
			if(cursor!=null){
				cursor.close();
			}
			CommonUtils.showToastById(mContext, R.string.no_sdcard);
			return;
		}

		if (cursor != null && cursor.moveToFirst()) {
			do {
				// 获取视频的信息
				int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
				String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
				int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
				long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
				// Video rows are added without a file check and carry their duration; images get
				// duration 0.
				PicInfo item = new PicInfo(id, filePath, size, duration);
				// 返回当前列表的视频
				picList.add(item);
			} while (cursor.moveToNext());
		}
		if(cursor!=null){
			cursor.close();
		}
	}

	private void setListeners() {
		toolbar_iv_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				KeyEvent e = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, e);
			}

		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
									int position, long id) {
				// Items come from the adapter's list, which after a reload is the freshly loaded
				// picList.
				PicInfo item = adapter.getList().get(position);
				if(uploadMode) {
					// In upload mode a tap toggles the selection and moves selectedCount by one.
					// Otherwise the tapped path is returned to the caller as "intent_image".
					item.setSelect(!item.isSelect());
					adapter.setItem(position,item);
					if(item.isSelect()){
						selectedCount++;
					}else{
						selectedCount--;
					}
					updateUploadButton();
				}else{
					Intent intent=new Intent();
					intent.putExtra("intent_image", item.getLocalPath());
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		});

		folderLabel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ChooseFolderActivity.class);
				intent.putExtra("intent_type", picType);
				startActivityForResult(intent, 104);
			}
		});

		uploadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The checks run in order: a chosen folder, then any network, then Wi-Fi or
				// earlier consent to mobile uploads.
				if(folderId==0){
					CommonUtils.showToastById(mContext, R.string.please_choose_folder);
					return;
				}
				if(!CommonUtils.isNetworkAvailable(mContext)){
					CommonUtils.showNoNetworkDialog(mContext);
					return;
				}
				// Once the user has agreed in showWifiWarning, AppConfig.enabled lets later
				// uploads run over mobile data without asking again.
				if(CommonUtils.isWifiConnected(mContext) || AppConfig.enabled){
					startUpload();
				}else {
					showWifiWarning();
				}
			}
		});
	}

	private void updateUploadButton(){
		// The button stays disabled while nothing is selected, so startUpload is only reached with
		// at least one selection.
		if(selectedCount>0) {
			uploadButton.setText(getResources().getString(R.string.upload_with_count, selectedCount));
			uploadButton.setEnabled(true);
		}else{
			uploadButton.setText(R.string.upload);
			uploadButton.setEnabled(false);
		}
	}


	private void showWifiWarning() {
		AlertDialog.Builder builder = CommonUtils.createAlertDialogBuilder(mContext);
		builder.setMessage(R.string.dialog_upload_no_wifi)
				.setPositiveButton(R.string.continue_upload, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						//允许移动网络上传
						AppConfig.enabled = true;
						startUpload();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	// Each selected item becomes one upload row carrying the folder, the media type, status 1 and
	// the upload tokens stored in preferences.
	private void startUpload(){
		ArrayList<LoadInfoForDB> pendingUploads = new ArrayList<>();
		for(PicInfo info:adapter.getList()){
			if(info.isSelect()){
				LoadInfoForDB dbinfo=new LoadInfoForDB();
				dbinfo.setFileName(info.getFileName());
				dbinfo.setFolderID(folderId);
				dbinfo.setFilePath(info.getLocalPath());
				dbinfo.setLoadType(1);//上传
				dbinfo.setPicType(picType);
				dbinfo.setStatus(1);
				// A size of 0 from MediaStore is replaced by the file's length on disk.
				if(info.getSize()==0){
					dbinfo.setSize((new File(info.getLocalPath())).length());
				}else {
					dbinfo.setSize(info.getSize());
				}
				dbinfo.setDuration(info.getDuration());
				dbinfo.setCreateTime(new Date().getTime());
				dbinfo.setUpTokenPic(mPreferences.getString(AppConfig.uptokenPicKey, ""));
				dbinfo.setUpTokenVideo(mPreferences.getString(AppConfig.uptokenVideoKey, ""));
				dbinfo.setUpTokenID(mPreferences.getString(AppConfig.uptokenIdKey,""));
				pendingUploads.add(dbinfo);
			}
		}
		if (pendingUploads.size() > 0) {
			// The service is started and the local broadcast is sent once the batch save finishes,
			// whatever its success flag.
			DataSupport.saveAllAsync(pendingUploads).listen(new SaveCallback() {
				@Override
				public void onFinish(boolean success) {
					Intent serviceIntent = new Intent(mContext, UploadService.class);
					CommonUtils.startServiceCompat(mContext, serviceIntent);
					Intent intent = new Intent("com.quaravik.camera .load");
					intent.putExtra("intent_broadcast", 0);
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
				}
			});
			// The screen closes right after the save starts, without waiting for it; the callback
			// uses only mContext.
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

}
