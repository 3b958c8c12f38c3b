/*
 * Hosts four tabbed child activities (camera, album, transmit list, account) in a TabHost and
 * keeps a static reference so other screens can switch to the transmit tab or update its
 * pending-count badge. On creation it reads the user id from shared preferences, builds the views
 * and tabs, wires the upload and shooting popups, and asks the server for upload tokens that it
 * stores back into the same preferences. A photo is captured through the system camera into
 * picPath, and a video through RecorderVideoActivity. onActivityResult turns each capture into a
 * saved LoadInfoForDB row carrying the stored tokens, switches to the transmit tab and sends a
 * local broadcast. Every resume requests a start of UploadService.
 */
package com.quaravik.camera.activity;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.quaravik.camera.R;
import com.quaravik.camera.application.AppConfig;
import com.quaravik.camera.data.LoadInfoForDB;
import com.quaravik.camera.service.UploadService;
import com.quaravik.camera.util.CommonUtils;
import com.quaravik.camera.util.HttpUtil;
import com.quaravik.camera.util.PermissionConstants;
import com.quaravik.camera.util.ResponseCallback;
import com.quaravik.camera.util.TokenUtil;
import com.quaravik.camera.view.popup.PhoneShootPopup;
import com.quaravik.camera.view.popup.UploadTypePopup;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;

/**
 * 主界面-四个tab
 */
public class MainTabActivity extends TabActivity implements View.OnClickListener {

	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no instance
	 * is alive and callers must check for it.
	 */
	private static MainTabActivity instance;

	/**
	 * Index of the shown tab, 0 to 3, kept in step with tabHost and with the selected state of the
	 * four item views.
	 */
	private int currentTab = 0;

	private TabHost tabHost;
	/**
	 * Item views from the activity layout, separate from the indicator views built in
	 * addTabWithLabel; clicks on these drive tab switching.
	 */
	private View tabItem0;
	private View tabItem1;
	private View tabItem2;
	private View tabItem3;

	private LinearLayout uploadLayout;

	private Context context;

	/**
	 * Set just before the camera is launched and read back when request 111 returns.
	 */
	private String picPath = "";
	/**
	 * Filled from the recorder's result extra; if the result carries no data it keeps its previous
	 * value.
	 */
	private String videoPath = "";

	/**
	 * Holds the user id, the three upload tokens and the pic_name_num and video_name_num counters.
	 */
	protected SharedPreferences preferences;
	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maintab);
		instance = this;
		context = this;
		preferences = getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
		// Defaults to an empty string when no user id is stored, and is then sent as is in the
		// token request.
		userId = preferences.getString(AppConfig.userIdKey, "");
		// Order matters: initViews assigns tabHost and uploadLayout, which setupTabs and
		// setupClickListeners use.
		initViews();
		setupTabs();
		setupClickListeners();
		// Asynchronous, so a capture saved before the response arrives gets empty token strings.
		fetchUploadTokens();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		//启动后台上传服务
		Intent intent = new Intent(context, UploadService.class);
		// Runs on every resume, so a service start is requested each time this screen returns to
		// the foreground.
		CommonUtils.startServiceCompat(context, intent);
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		// TabActivity requires the layout to contain a TabHost with the platform tabhost id.
		tabHost = getTabHost();
		tabItem0 = findViewById(R.id.view_item0);
		tabItem1 = findViewById(R.id.view_item1);
		tabItem2 = findViewById(R.id.view_item2);
		tabItem3 = findViewById(R.id.view_item3);
		uploadLayout = (LinearLayout) findViewById(R.id.ll_upload);

		((ImageView) tabItem0.findViewById(R.id.tab_item_icon)).setImageResource(R.drawable.tab_first_selector);
		((TextView) tabItem0.findViewById(R.id.tab_item_name)).setText(R.string.tab_pic);
		((ImageView) tabItem1.findViewById(R.id.tab_item_icon)).setImageResource(R.drawable.tab_second_selector);
		((TextView) tabItem1.findViewById(R.id.tab_item_name)).setText(R.string.tab_album);
		((ImageView) tabItem2.findViewById(R.id.tab_item_icon)).setImageResource(R.drawable.tab_third_selector);
		((TextView) tabItem2.findViewById(R.id.tab_item_name)).setText(R.string.tab_transmission);
		((ImageView) tabItem3.findViewById(R.id.tab_item_icon)).setImageResource(R.drawable.tab_forth_selector);
		((TextView) tabItem3.findViewById(R.id.tab_item_name)).setText(R.string.tab_account);

		//监听
		tabItem0.setOnClickListener(this);
		tabItem1.setOnClickListener(this);
		tabItem2.setOnClickListener(this);
		tabItem3.setOnClickListener(this);
		//切换选中状态
		selectTab(currentTab);
		//统计数据库中状态不为6的文件
		List<LoadInfoForDB> loadList =  DataSupport.where("status <> ?", "6").find(LoadInfoForDB.class);
		updateRedTip(loadList.size());
	}

	public static MainTabActivity getInstance() {
		return instance;
	}

	/**************************** 上传 *******************************/

	/**
	 * 获取上传所需的三个值（图片、视频、ID）
	 */
	private void fetchUploadTokens() {
		// Milliseconds since the epoch, sent as a decimal string and also mixed with userId by
		// makeToken.
		Long timestamp = new Date().getTime();
		Map<String, String> params = new HashMap<>();
		params.put("userid", userId);
		params.put("timestamp", "" + timestamp);
		params.put("token", TokenUtil.makeToken("" + timestamp, userId));
		// A missing "code" counts as success because optInt defaults to 1; any code above 0 reads
		// "result". Bad JSON or a missing result throws, the error is printed and previously
		// stored tokens stay.
		HttpUtil.request(context, "DDXMGetToken.ashx", params, new ResponseCallback() {
			@Override
			public void onResponse(String json) {
				try {
					JSONObject jsonObject = new JSONObject(json);
					int code = jsonObject.optInt("code", 1);
					if (code > 0) {
						JSONObject result = jsonObject.getJSONObject("result");
						String tokenPic = result.optString("UpTokenPic");
						String tokenVideo = result.optString("UpTokenVideo");
						String tokenID = result.optString("UpTokenID");
						SharedPreferences.Editor editor = preferences.edit();
						// The picture and video tokens pass through convertToken before storage,
						// while the ID token is stored unchanged.
						editor.putString(AppConfig.uptokenPicKey, TokenUtil.convertToken(tokenPic));
						editor.putString(AppConfig.uptokenVideoKey, TokenUtil.convertToken(tokenVideo));
						editor.putString(AppConfig.uptokenIdKey, tokenID);
						// commit writes synchronously, so the tokens are readable right after this
						// line.
						editor.commit();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**************************** Tab *******************************/

	//拍摄菜单
	private PhoneShootPopup cameraMenu;
	//上传栏
	private UploadTypePopup uploadMenu;
	/**
	 * 初始化tab
	 */
	private void setupTabs() {
		// Tab order fixes the indices used by currentTab and selectTab: camera 0, album 1, upload
		// 2, account 3. selectTransmitTab relies on upload being index 2.
		addTab("camera", R.string.tab_camera, new Intent(this, CameraOperationActivity.class), R.drawable.tab_first_selector);
		Intent i = new Intent(this, PrivacyFolderActivity.class);
		i.putExtra("intent_type", 0);
		addTab("album", R.string.tab_album, i, R.drawable.tab_second_selector);
		addTab("upload", R.string.tab_transmission, new Intent(this, TransmitActivity.class), R.drawable.tab_third_selector);
		addTab("account", R.string.tab_account, new Intent(this, AccountActivity.class), R.drawable.tab_forth_selector);
		tabHost.setCurrentTab(currentTab);
	}

	/**
	 * 添加tab项
	 * @param labelId
	 * @param drawableId
	 * @param intent
	 */
	private void addTab(String tag, int labelId, Intent intent, int drawableId) {
		addTabWithLabel(tag, getResources().getString(labelId), intent, drawableId);
	}

	/**
	 * 添加tab项
	 * @param label
	 * @param intent
	 * @param drawableId
	 */
	private void addTabWithLabel(String tag, String label, Intent intent, int drawableId) {
		// Inflated with no parent, so each tab gets its own indicator view.
		View view = LayoutInflater.from(this).inflate(R.layout.view_main_tab_item, null);
		((ImageView) view.findViewById(R.id.tab_item_icon)).setImageResource(drawableId);
		((TextView) view.findViewById(R.id.tab_item_name)).setText(label);
		// setContent with an intent makes the TabHost start that child activity inside the tab.
		TabHost.TabSpec spec = tabHost.newTabSpec(tag).setIndicator(view).setContent(intent);
		tabHost.addTab(spec);
	}
	//传输列表文件个数提示tip
	public void updateRedTip(int count) {
		// Looked up under the transmit item; the method returns silently if the layout has no
		// badge view.
		final TextView tipView = (TextView) tabItem2.findViewById(R.id.tv_tip_red);
		if (tipView == null)
			return;
		// Posting through runOnUiThread lets background callers update the badge; on the UI thread
		// it runs at once.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A count of 3 shows "3"; a count of 0 or below clears and hides the badge.
				if (count > 0) {
					tipView.setText(count + "");
					tipView.setVisibility(View.VISIBLE);
				} else {
					tipView.setText("");
					tipView.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * 设置Tab按钮监听器
	 */
	private void setupClickListeners() {
		cameraMenu = new PhoneShootPopup(context, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is dismissed before branching on the clicked option.
				if (cameraMenu != null) {
					cameraMenu.dismiss();
				}
				Intent intent = new Intent();
				switch (v.getId()) {
					case R.id.ll_take_pic://拍摄
						// Acp asks for the camera permission, showing the rationale or denied
						// message as needed; capture runs only in onGranted, and a denial does
						// nothing.
						Acp.getInstance(context).request(new AcpOptions.Builder().setPermissions(
								new String[]{CAMERA}).setDeniedMessage(context.getString(R.string.denied_msg_camera)).
								setRationalMessage(context.getString(R.string.ration_msg_camera)).build(),
								new AcpListener() {
									@Override
									public void onGranted() {
										// The mkdirs result is not checked; the later exists check
										// on the file decides whether capture goes ahead.
										File fileDir = new File(AppConfig.imageDir);
										if (!fileDir.exists()) {
											fileDir.mkdirs();
										}
										// The name is built from the current milliseconds, and
										// imageDir is joined without a separator, so it must end
										// with one.
										String name = "pic_" + System.currentTimeMillis() + ".jpg";
										picPath = AppConfig.imageDir + name;
										Uri uri = null;
										File file = new File(picPath);
										// Pre-creates the empty target file; if creation fails and
										// the file is absent, the camera is not launched.
										try {
											file.createNewFile();
										} catch (Exception e) {
										}
										if (file.exists()) {
											Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
											// From Android N on, file URIs passed to other apps
											// raise FileUriExposedException, so a FileProvider URI
											// is used; its authority must match the provider
											// declared for this package.
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
												uri = FileProvider.getUriForFile(context, getPackageName() + ".fileprovider", file);
											} else {
												uri = Uri.fromFile(file);
											}
											intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
											startActivityForResult(intent, 111);

											// Stays true while the camera app is in front and is
											// cleared 500 ms after request 111 returns.
											BaseActivity.mIsPausePrivate = true;
										}
									}

									@Override
									public void onDenied(List<String> list) {
									}
								});
						break;
					// Video needs both the camera and record-audio permissions.
					case R.id.ll_take_video://录像
						Acp.getInstance(context).request(new AcpOptions.Builder().setPermissions(
								CAMERA, RECORD_AUDIO).setDeniedMessage(context.getString(R.string.denied_msg_camera_audio)).
								setRationalMessage(context.getString(R.string.ration_msg_camera_audio)).build(),
								new AcpListener() {
									@Override
									public void onGranted() {
										// The recorder returns its file path in the intent_path
										// extra under request 112.
										Intent intent = new Intent(context, RecorderVideoActivity.class);
										startActivityForResult(intent, 112);
									}

									@Override
									public void onDenied(List<String> list) {
									}
								});
						break;
				}
			}
		});

		uploadLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new popup is built on each click, and its listener reads the field that now
				// points to it.
				uploadMenu = new UploadTypePopup(context, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (uploadMenu != null) {
							uploadMenu.dismiss();
						}
						// One intent is shared by all branches and captured by the permission
						// listeners.
						Intent intent = new Intent();
						switch (v.getId()) {
							case R.id.ll_upload_pic://上传图片
								Acp.getInstance(context).request(new AcpOptions.Builder().setPermissions(PermissionConstants.STORAGE_PERMISSIONS).
										setDeniedMessage(context.getString(R.string.denied_msg_storage)).
										setRationalMessage(context.getString(R.string.ration_msg_storage)).build(),
										new AcpListener() {
											@Override
											public void onGranted() {
												// intent_type is 0 here and 1 in the video branch;
												// request 103 returning RESULT_OK switches to the
												// transmit tab.
												intent.setClass(context, AlbumImageGridActivity.class);
												intent.putExtra("intent_is_upload", true);
												intent.putExtra("intent_type", 0);
												startActivityForResult(intent, 103);
											}

											@Override
											public void onDenied(List<String> list) {
											}
										});
								break;
							case R.id.ll_upload_video://上传视频
								Acp.getInstance(context).request(new AcpOptions.Builder().setPermissions(PermissionConstants.STORAGE_PERMISSIONS).
										setDeniedMessage(context.getString(R.string.denied_msg_storage)).
										setRationalMessage(context.getString(R.string.ration_msg_storage)).build(),
										new AcpListener() {
											@Override
											public void onGranted() {
												intent.setClass(context, AlbumImageGridActivity.class);
												intent.putExtra("intent_is_upload", true);
												intent.putExtra("intent_type", 1);
												startActivityForResult(intent, 103);
											}

											@Override
											public void onDenied(List<String> list) {
											}
										});
								break;
							case R.id.ll_phone_shoot://拍摄
								// The shooting popup opens anchored to the clicked option at
								// bottom centre.
								cameraMenu.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
								break;
							case R.id.ll_record_sound://语音录制
								// Sound recording starts without a result, so nothing is saved
								// here for it.
								intent.setClass(context, RecordSoundActivity.class);
								startActivity(intent);
								break;
						}
					}
				});
				uploadMenu.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.view_item0: {
				if (currentTab == 0)
					return;

				currentTab = 0;
				tabHost.setCurrentTab(currentTab);
				selectTab(currentTab);
				break;
			}
			case R.id.view_item1: {
				if (currentTab == 1)
					return;

				currentTab = 1;
				tabHost.setCurrentTab(currentTab);
				selectTab(currentTab);
				break;
			}
			case R.id.view_item2: {
				if (currentTab == 2)
					return;

				currentTab = 2;
				tabHost.setCurrentTab(currentTab);
				selectTab(currentTab);
				break;
			}
			case R.id.view_item3: {
				if (currentTab == 3)
					return;

				currentTab = 3;
				tabHost.setCurrentTab(currentTab);
				selectTab(currentTab);
				break;
			}
		}
	}

	/**
	 * Switches to tab 2 without checking the current tab; used after uploads are queued and
	 * reachable from outside through getInstance.
	 */
	public void selectTransmitTab() {
		currentTab = 2;
		tabHost.setCurrentTab(currentTab);
		selectTab(currentTab);
	}

	/**
	 * @param index 选中索引[0~3]
	 */
	private void selectTab(int index) {
		if (index == 0) { // => 拍摄
			tabItem0.setSelected(true);
			tabItem1.setSelected(false);
			tabItem2.setSelected(false);
			tabItem3.setSelected(false);
		} else if (index == 1) { // => 相册
			tabItem0.setSelected(false);
			tabItem1.setSelected(true);
			tabItem2.setSelected(false);
			tabItem3.setSelected(false);
		} else if (index == 2) { // => 传送
			tabItem0.setSelected(false);
			tabItem1.setSelected(false);
			tabItem2.setSelected(true);
			tabItem3.setSelected(false);
		} else if (index == 3) { // => 我
			tabItem0.setSelected(false);
			tabItem1.setSelected(false);
			tabItem2.setSelected(false);
			tabItem3.setSelected(true);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back key-down opens CalcActivity and is consumed, so the default back handling never
		// sees it; other events go to super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			//返回键打开计算器界面
			Intent intent = new Intent(context, CalcActivity.class);
			startActivity(intent);
			return true;
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes: 103 album upload, 111 photo capture, 112 video capture.
		switch (requestCode) {
			case 103:
				if (resultCode == RESULT_OK) {
					//跳转传输列表
					selectTransmitTab();
				}
				break;
			case 111://Tab camera
				//延时恢复隐私暂停标记
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						BaseActivity.mIsPausePrivate = false;
					}
				}, 500);
				if (resultCode == RESULT_OK) {
					LoadInfoForDB loadDB = new LoadInfoForDB();
					// The counter gives the row's display name: a stored 4 becomes 5.jpg and 5 is
					// saved back. It is separate from the pic_ file name on disk.
					int num = preferences.getInt("pic_name_num", 0) + 1;
					loadDB.setFileName(num + ".jpg");
					preferences.edit().putInt("pic_name_num", num).commit();
					loadDB.setFolderID(0);
					loadDB.setFilePath(picPath);
					loadDB.setLoadType(1);
					loadDB.setPicType(0);
					loadDB.setStatus(1);
					File file = new File(picPath);
					// File.length gives 0 if the file is missing.
					loadDB.setSize(file.length());
					loadDB.setCreateTime(new Date().getTime());

					loadDB.setIsMustDelLocalPath(true);
					// Tokens are copied from preferences at save time and are empty strings if the
					// fetch has not yet succeeded.
					loadDB.setUpTokenPic(preferences.getString(AppConfig.uptokenPicKey, ""));
					loadDB.setUpTokenVideo(preferences.getString(AppConfig.uptokenVideoKey, ""));
					loadDB.setUpTokenID(preferences.getString(AppConfig.uptokenIdKey, ""));
					loadDB.save();
					selectTransmitTab();
					// Sent only within this process, to receivers registered for this action
					// string.
					Intent intent = new Intent("com.quaravik.camera .load");
					intent.putExtra("intent_broadcast", 0);
					LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				}
				break;
			case 112://videoCamera
				if (resultCode == RESULT_OK) {
					if (data != null) {
						videoPath = data.getStringExtra("intent_path");
					}
					LoadInfoForDB loadDB = new LoadInfoForDB();
					int num = preferences.getInt("video_name_num", 0) + 1;
					loadDB.setFileName(num + ".mp4");
					preferences.edit().putInt("video_name_num", num).commit();
					loadDB.setFolderID(0);
					loadDB.setFilePath(videoPath);
					loadDB.setLoadType(1);
					// Video rows differ from photo rows only in picType, name, path and the added
					// duration.
					loadDB.setPicType(1);
					loadDB.setStatus(1);
					File file = new File(videoPath);
					loadDB.setSize(file.length());
					loadDB.setCreateTime(new Date().getTime());
					loadDB.setIsMustDelLocalPath(true);

					loadDB.setUpTokenPic(preferences.getString(AppConfig.uptokenPicKey, ""));
					loadDB.setUpTokenVideo(preferences.getString(AppConfig.uptokenVideoKey, ""));
					loadDB.setUpTokenID(preferences.getString(AppConfig.uptokenIdKey, ""));
					// prepare reads the file to find its length in milliseconds; on IOException
					// the duration stays unset, and the finally block releases the player either
					// way.
					MediaPlayer mp = new MediaPlayer();
					try {
						mp.setDataSource(videoPath);
						mp.prepare();
						loadDB.setDuration(mp.getDuration());
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						mp.release();
					}

					// Saved only after the duration is known, so the row is written once with all
					// its fields.
					loadDB.save();
					selectTransmitTab();
					Intent intent = new Intent("com.quaravik.camera .load");
					intent.putExtra("intent_broadcast", 0);
					LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				}
				break;
		}
	}
}
