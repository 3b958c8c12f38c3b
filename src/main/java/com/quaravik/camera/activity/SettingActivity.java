/*
 * Drives the settings screen. onCreate reads stored preferences and launch extras, binds the
 * views, then gives each row a click handler that opens another screen, shows a confirm dialog, or
 * writes a preference and redraws its indicator. State is shared through mPreferences: the dialogs
 * and toggle write it, and the label and icon methods read it back, so the sound and skin labels
 * are refreshed from it when their pickers return RESULT_OK. Clearing data needs a storage
 * permission grant and then runs on a background thread, which deletes the app's internal and
 * external file and cache folders plus some database rows before the UI thread resets the size
 * label.
 */
package com.quaravik.camera.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import core.cloud.album.manager.FileManager;
import core.cloud.cache.CacheManager;

import com.quaravik.camera.R;
import com.quaravik.camera.application.AppConfig;
import com.quaravik.camera.data.LoadInfoForDB;
import com.quaravik.camera.util.CommonUtils;
import com.quaravik.camera.util.FileUtils;
import com.quaravik.camera.util.PermissionConstants;
import com.quaravik.camera.util.UpdateChecker;
import com.quaravik.camera.view.popup.RecycleBinPopup;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.io.File;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 设置
 */

public class SettingActivity extends BaseActivityForPrivacy {

	/**
	 * Rows bound in findById; each one gets its listener in onClickListener, so findById must run
	 * first or the setOnClickListener calls would hit null fields.
	 */
	private RelativeLayout	changeAppnameLayout, soundLayout, skinLayout,
			clearCacheLayout, uploadDelPicLayout, updateLayout,aboutLayout,
			agreementLayout,privacyPolicyLayout,cancelAccountLayout,
			praiseLayout, shareLayout, logoutLayout,
			recycleBinLayout;
	private TextView		soundTipText, skinTipText, versionText, cacheText;
	private ImageView 		uploadDelPicImage,changeAppnameTipImage;
	/**
	 * In-memory copy of the "is_del_pic" preference, loaded in onCreate; both toggle paths change
	 * the field and the preference together and then call updateDeletePicIcon.
	 */
	private boolean			deletePicsEnabled;
	private RecycleBinPopup recycleBinPopup;
	/**
	 * Shown on the UI thread when clearing starts and dismissed from runOnUiThread once
	 * clearAllData has returned.
	 */
	private Dialog			progressDialog;
	/**
	 * shareText is built once in onCreate and is the only text the share row sends; shareUrl is
	 * used only to build it.
	 */
	private String			shareText, shareUrl;

	/**
	 * Also uses the toolbar fields from the base class and fills the version and cache labels;
	 * updateCacheSize is called after the lookups because it writes into cacheText.
	 */
	private void findById() {
		toolbar_title.setText(R.string.setting);
		toolbar_iv_left.setVisibility(View.VISIBLE);
		changeAppnameLayout = (RelativeLayout) findViewById(R.id.rl_change_appname);
		soundLayout = (RelativeLayout) findViewById(R.id.rl_sound);
		skinLayout = (RelativeLayout) findViewById(R.id.rl_skin);
		clearCacheLayout = (RelativeLayout) findViewById(R.id.rl_clear_cache);
		uploadDelPicLayout = (RelativeLayout) findViewById(R.id.rl_upload_del_pic);
		updateLayout = (RelativeLayout) findViewById(R.id.rl_update);
		aboutLayout = (RelativeLayout) findViewById(R.id.rl_abount);
		agreementLayout = (RelativeLayout) findViewById(R.id.rl_agreement);
		privacyPolicyLayout = (RelativeLayout) findViewById(R.id.rl_privacy_policy);
		cancelAccountLayout = (RelativeLayout) findViewById(R.id.rl_cancel_account);
		praiseLayout = (RelativeLayout) findViewById(R.id.rl_praise);
		shareLayout = (RelativeLayout) findViewById(R.id.rl_share);
		logoutLayout = (RelativeLayout) findViewById(R.id.rl_logout);
		recycleBinLayout = (RelativeLayout) findViewById(R.id.rl_recycle_bin);
		soundTipText = (TextView) findViewById(R.id.tv_sound_tip);
		skinTipText = (TextView) findViewById(R.id.tv_skin_tip);
		versionText = (TextView) findViewById(R.id.tv_current_version);
		cacheText = (TextView) findViewById(R.id.tv_cache);
		uploadDelPicImage = (ImageView) findViewById(R.id.iv_upload_del_pic);
		changeAppnameTipImage = (ImageView) findViewById(R.id.iv_change_appname_tip);
		versionText.setText("V" + CommonUtils.getVersionName(mContext));
		updateCacheSize();
		// The tip image stays visible until "change_app_click" is true; the click handler below
		// hides it only for this screen instance and writes no preference here.
		if(!mPreferences.getBoolean("change_app_click", false)) {
			changeAppnameTipImage.setVisibility(View.VISIBLE);
		}else{
			changeAppnameTipImage.setVisibility(View.GONE);
		}
	}

	private void onClickListener() {
		toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds a back key-down event and passes it to onKeyDown, so the toolbar arrow
				// goes through the same key handling as the hardware back key.
				KeyEvent	keyEvent	= new KeyEvent(
						KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
			}
		});
		changeAppnameLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent changeAppnameIntent = new Intent(mContext,
						ChangeAppnameActivity.class);
				startActivity(changeAppnameIntent);
				changeAppnameTipImage.setVisibility(View.GONE);
			}
		});
		soundLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent soundIntent = new Intent(mContext,
						SoundSelectActivity.class);
				// Request code 108 is matched in onActivityResult to refresh the sound label.
				startActivityForResult(soundIntent, 108);
			}
		});
		skinLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent skinIntent = new Intent(mContext,
						SkinSelectActivity.class);
				// Request code 109 is matched in onActivityResult to recolour the skin tip.
				startActivityForResult(skinIntent, 109);
			}
		});
		clearCacheLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showClearCacheDialog();
			}
		});
		uploadDelPicLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turning the option on needs confirmation through a dialog; turning it off takes
				// effect at once without one.
				if (!deletePicsEnabled) {
					showUploadDelPicDialog();
				} else {
					deletePicsEnabled = false;
					mPreferences
							.edit()
							.putBoolean(
									"is_del_pic",
									deletePicsEnabled)
							.commit();
					updateDeletePicIcon();
				}
			}
		});

		aboutLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The about, agreement and privacy rows all open WebViewActivity, passing the page
				// address in the "intent_url" extra.
				Intent	intent	= new Intent(mContext, WebViewActivity.class);
				intent.putExtra("intent_url","http://www.vendor.example/our.html");
				startActivity(intent);
			}
		});

		agreementLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent	intent	= new Intent(mContext, WebViewActivity.class);
				intent.putExtra("intent_url","http://www.vendor.example/rule_yh.html");
				startActivity(intent);
			}
		});

		privacyPolicyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent	intent	= new Intent(mContext, WebViewActivity.class);
				intent.putExtra("intent_url","http://www.vendor.example/rule_ys.html");
				startActivity(intent);
			}
		});

		cancelAccountLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent	intent	= new Intent(mContext, AdviceActivity.class);
				intent.putExtra("intent_type",1);
				startActivity(intent);
			}
		});

		praiseLayout.setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View v) {
				//跳到手机上的应用市场
				try {
					// Builds a market URI for this app's own package; startActivity throws when no
					// installed app handles the market scheme, and the catch only logs it, so the
					// click then does nothing instead of crashing.
					Uri	uri	= Uri.parse("market://details?id=" +
							getPackageName());
					Intent	marketIntent	= new Intent(
							Intent.ACTION_VIEW, uri);
					marketIntent.addFlags(
							Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(marketIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		shareLayout.setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View v) {
				//分享内容
				Intent	shareIntent	= new Intent(
						Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_SUBJECT,
						getResources()
								.getString(R.string.share));
				shareIntent.putExtra(Intent.EXTRA_TEXT,
						shareText);
				shareIntent.setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(
						shareIntent, getResources()
								.getString(R.string.share_to)));
			}
		});

		updateLayout.setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View v) {
				//检查最新版本
				new UpdateChecker(true, mContext).checkUpdate();
			}
		});

		logoutLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLogoutDialog();
			}
		});
		recycleBinLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new popup is created on each click; its listener dismisses the popup first and
				// then routes by the tapped view id. Both entries open PicRecoverActivity, with
				// intent_type 0 for the picture row and 1 for the video row, and any other id does
				// nothing.
				recycleBinPopup = new RecycleBinPopup(mContext,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (recycleBinPopup != null) {
									recycleBinPopup.dismiss();
								}
								Intent recoverIntent = new Intent();
								switch (v.getId()) {
									case R.id.ll_pic_recycle_bin:
										recoverIntent.setClass(mContext,
												PicRecoverActivity.class);
										recoverIntent.putExtra(
												"intent_type", 0);
										startActivity(recoverIntent);
										break;

									case R.id.ll_video_recycle_bin:
										recoverIntent.setClass(mContext,
												PicRecoverActivity.class);
										recoverIntent.putExtra(
												"intent_type", 1);
										startActivity(recoverIntent);
										break;

									default:
										break;
								}
							}
						});
				// Shown anchored to the bottom centre with no offset.
				recycleBinPopup.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK refreshes a label, so a picker closed without a choice leaves the current
		// text and colour in place.
		switch (requestCode) {
		case 108:
			if (resultCode == RESULT_OK) {
				updateSoundText();
			}
			break;

		case 109: {
			if (resultCode == RESULT_OK) {
				applySkinColor();
			}
		}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		// Read before findById so that updateDeletePicIcon draws the stored state.
		deletePicsEnabled = mPreferences.getBoolean("is_del_pic",
				false);
		shareText = getIntent().getStringExtra("ShareSubject");
		shareUrl = getIntent().getStringExtra("ShareUrl");
		// Example: ShareSubject "Try this" with ShareUrl "u" gives "Try this  u" with two spaces;
		// a missing or empty subject uses the fixed default text whatever the URL is.
		if (!TextUtils.isEmpty(shareText)) {
			shareText = shareText + "  " + shareUrl;
		} else {
			shareText = "云朵私密相册 - 伪装成计算器的私人云盘";
		}
		// Order matters: the views must be found before the icon, sound and skin methods write
		// into them, and before listeners are attached.
		findById();
		updateDeletePicIcon();
		onClickListener();
		updateSoundText();
		applySkinColor();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Runs on the worker thread started in showClearCacheDialog. It deletes the four app folders,
	 * removes the matching LoadInfoForDB rows, clears both in-memory managers and raises
	 * TransmitActivity's static needsRefresh flag.
	 */
	private void clearAllData() {
		clearCacheDir(mContext);
		clearFilesDir(mContext);
		clearExternalCacheDir(mContext);
		clearExternalFilesDir(mContext);
		// Only rows whose status column equals "6" are deleted; rows with other statuses stay.
		DataSupport.deleteAll(LoadInfoForDB.class, " status = ?", "6");
		FileManager.getInstance().clear();
		CacheManager.getInstance().clear();
		TransmitActivity.needsRefresh = true;
	}

	private void applySkinColor() {
		// Falls back to btn_operation_color when no "skinSelectColor" has been stored.
		skinTipText.setBackgroundColor(mPreferences.getInt(
				"skinSelectColor",
				getResources().getColor(R.color.btn_operation_color)));
	}

	private void updateSoundText() {
		// Defaults to 1 when unset. Values 0 to 7 each map to one string shown in parentheses, for
		// example 5 gives "(" plus the dingding string plus ")"; any other value leaves the label
		// as it was.
		int soundType = mPreferences.getInt("soundType", 1);
		if (soundType == 0) {
			soundTipText.setText("("
					+ getResources().getString(R.string.sound_none) + ")");
		} else if (soundType == 1) {
			soundTipText.setText("("
					+ getResources().getString(R.string.sound1) + ")");
		} else if (soundType == 2) {
			soundTipText.setText("("
					+ getResources().getString(R.string.sound2) + ")");
		} else if (soundType == 3) {
			soundTipText.setText("("
					+ getResources().getString(R.string.sound3) + ")");
		} else if (soundType == 4) {
			soundTipText.setText("("
					+ getResources().getString(R.string.sound4) + ")");
		} else if (soundType == 5) {
			soundTipText.setText("("
					+ getResources().getString(R.string.dingding) + ")");
		} else if (soundType == 6) {
			soundTipText.setText("("
					+ getResources().getString(R.string.tata) + ")");
		} else if (soundType == 7) {
			soundTipText.setText("("
					+ getResources().getString(R.string.piano) + ")");
		}
	}

	private void updateDeletePicIcon() {
		if (deletePicsEnabled) {
			uploadDelPicImage.setImageResource(R.drawable.ico_turn_on);
		} else {
			uploadDelPicImage.setImageResource(R.drawable.ico_turn_off);
		}
	}

	private void showClearCacheDialog() {
		AlertDialog.Builder builder = CommonUtils.createAlertDialogBuilder(mContext);
		builder.setMessage(R.string.dialog_clear_cache)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Storage permissions are requested through Acp before anything is
								// deleted; onDenied is empty, so a refusal deletes nothing and
								// shows no loading dialog.
								Acp acp = Acp.getInstance(mContext);
								AcpOptions.Builder build = new AcpOptions.Builder()
										.setPermissions(PermissionConstants.STORAGE_PERMISSIONS).setDeniedMessage(mContext.getString
												(R.string.denied_msg_storage))
										.setRationalMessage(mContext.getString(R.string
												.ration_msg_storage));
								acp.request(build.build(), new AcpListener() {
									@Override
									public void onGranted() {
										// The loading dialog is shown on the UI thread before the
										// worker starts, so it covers the whole deletion.
										progressDialog = CommonUtils.showLoadingDialog(mContext);
										new Thread(new Runnable() {
											@Override
											public void run() {
												clearAllData();
												// Views may only be touched on the UI thread, so the
												// dialog, toast and label are handled here; the
												// label is blanked rather than measured again.
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														CommonUtils.dismissDialog(progressDialog, SettingActivity.this);
														CommonUtils.showToastById(SettingActivity.this,R.string.clear_complete);
														cacheText.setText("");
													}
												});
											}
										}).start();
									}

									@Override
									public void onDenied(List<String> permissions) {

									}
								});
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
				.setCancelable(false);
		builder.create().show();
	}

	private void showUploadDelPicDialog() {
		AlertDialog.Builder builder = CommonUtils.createAlertDialogBuilder(mContext);
		builder.setMessage(R.string.upload_del_pic_tip)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Confirming enables the option; commit writes it synchronously
								// before the icon is redrawn.
								deletePicsEnabled = true;
								mPreferences.edit()
										.putBoolean("is_del_pic",
												deletePicsEnabled).commit();
								updateDeletePicIcon();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
				.setCancelable(false);
		builder.create().show();
	}

	private void showLogoutDialog() {
		AlertDialog.Builder builder = CommonUtils.createAlertDialogBuilder(mContext);
		builder.setMessage(R.string.dialog_logout)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Only the user id, local password and fake password keys are
								// blanked; every other preference survives logout.
								SharedPreferences.Editor	edit	= mPreferences.edit();
								edit.putString(AppConfig.userIdKey, "");
								edit.putString(AppConfig.localPwdKey, "");
								edit.putString(AppConfig.localFakePwdKey,
										"");
								edit.commit();
								// The main tab screen is finished through its static instance when
								// one exists, then this screen, and the launch intent with
								// CLEAR_TOP starts the app again from its entry activity.
								if (null != MainTabActivity.getInstance()) {
									MainTabActivity.getInstance().finish();
								}
								finish();
								//重启应用
								Intent i = getPackageManager()
										.getLaunchIntentForPackage(getPackageName());
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
				.setCancelable(false);
		builder.create().show();
	}

	/**
	 * <功能描述>清除缓存
	 * 
	 * @param context
	 */
	public void clearExternalFilesDir(Context context) {
		// External storage is touched only when it is mounted; otherwise this folder is left
		// alone.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			CommonUtils.deleteRecursively(
					context.getExternalFilesDir(null), mContext);
		}
	}

	/**
	 * <功能描述>清除缓存
	 * 
	 * @param context
	 */
	public void clearFilesDir(Context context) {
		// Deletes the app's internal files folder through CommonUtils.deleteRecursively.
		CommonUtils.deleteRecursively(context.getFilesDir(), mContext);
	}

	/**
	 * <功能描述>清除缓存
	 * 
	 * @param context
	 */
	public void clearCacheDir(Context context) {
		// Deletes the app's internal cache folder through CommonUtils.deleteRecursively.
		CommonUtils.deleteRecursively(context.getCacheDir(), mContext);
	}

	/**
	 * Adds up the internal files and cache folders, plus the external cache and files folders when
	 * storage is mounted. A total of 0 shows an empty label rather than a formatted zero; for
	 * example 1024 bytes plus 0 bytes is passed to formatFileSize as 1024.
	 */
	private void updateCacheSize() {
		long folderSize = 0;
		File filesDir = mContext.getFilesDir();
		File cacheDir = mContext.getCacheDir();
		folderSize += FileUtils.getFolderSize(filesDir);
		folderSize += FileUtils.getFolderSize(cacheDir);
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File externalCacheDir = mContext.getExternalCacheDir();
			folderSize += FileUtils.getFolderSize(externalCacheDir);
			File externalFilesDir = mContext.getExternalFilesDir(null);
			folderSize += FileUtils.getFolderSize(externalFilesDir);
		}
		if (folderSize > 0) {
			String formatSize = FileUtils.formatFileSize(folderSize);
			cacheText.setText(formatSize);
		} else {
			cacheText.setText("");
		}
	}

	/**
	 * <功能描述>清除缓存
	 * 
	 * @param context
	 */
	public void clearExternalCacheDir(Context context) {
		// Same mount check as clearExternalFilesDir, so the same conditions decide which external
		// folders are cleared here and counted in updateCacheSize.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			CommonUtils.deleteRecursively(
					context.getExternalCacheDir(), mContext);
		}
	}
}
