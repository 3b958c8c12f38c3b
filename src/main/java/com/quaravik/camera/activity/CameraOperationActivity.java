/*
 * Camera tab screen whose entries start photo capture, video recording, sound recording, the
 * secret-operation screen and album uploads. Photo and video results come back through
 * onActivityResult, which saves a LoadInfoForDB record for the new file, switches MainTabActivity
 * to its transmit tab and sends a local broadcast. Photo capture sets the shared mIsPausePrivate
 * flag before handing off to the camera app and clears it shortly after the result arrives, so the
 * privacy redirect does not fire in between. Album uploads use request code 103, photos 111 and
 * videos 112, and the very first launch also shows a one-time prompt dialog.
 */
package com.quaravik.camera.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaravik.camera.R;
import com.quaravik.camera.application.AppConfig;
import com.quaravik.camera.data.LoadInfoForDB;
import com.quaravik.camera.util.CommonUtils;
import com.quaravik.camera.util.PermissionConstants;
import com.quaravik.camera.view.popup.PhoneShootPopup;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

public class CameraOperationActivity extends BaseActivityForPrivacy {
    private TextView phoneShootView;
    private TextView recordSoundView;
    private TextView secretOperationView;
    private TextView uploadPicView;
    private TextView uploadVideoView;
    private PhoneShootPopup popupWindow;
    private AlertDialog promptDialog;
    /**
     * Path of the file the camera writes to; it is filled just before capture starts and read when
     * request 111 returns, so it must keep its value between the two.
     */
    private String picPath = "";
    /**
     * Set from the recorder's "intent_path" extra when request 112 returns; when the result
     * carries no data, the previous value is used again.
     */
    private String videoPath = "";

    private void findById() {
        // toolbar_title is bound only inside setContentView, so this must run after that call in
        // onCreate.
        toolbar_title.setText(R.string.tab_camera);
        phoneShootView = (TextView) findViewById(R.id.tv_phone_shoot);
        recordSoundView = (TextView) findViewById(R.id.tv_record_sound);
        secretOperationView = (TextView) findViewById(R.id.tv_secret_operation);
        uploadPicView = (TextView) findViewById(R.id.tv_upload_pic);
        uploadVideoView = (TextView) findViewById(R.id.tv_upload_video);

    }

    private void onClickListener() {
        // The popup is built with MainTabActivity's instance as its host, and its single listener
        // handles both the photo row and the video row.
        popupWindow = new PhoneShootPopup(MainTabActivity.getInstance(), new OnClickListener() {

            @Override
            public void onClick(View view) {
                // The popup is closed before the chosen action runs, whichever row was tapped.
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                Intent intent = new Intent();
                switch (view.getId()) {
                    case R.id.ll_take_pic:
                        // Camera permission is requested first; if it is denied, nothing happens.
                        Acp.getInstance(mContext).request(new AcpOptions.Builder().
                                        setPermissions(Manifest.permission.CAMERA).setDeniedMessage(mContext.getString(R.string.denied_msg_camera)).setRationalMessage(mContext.getString(R.string.ration_msg_camera)).build(),
                                new AcpListener() {
                                    @Override
                                    public void onGranted() {

                                        File path = new File(AppConfig.imageDir);
                                        if (!path.exists()) {
                                            path.mkdirs();
                                        }
                                        // 拍照获得图片
                                        String name = "pic_" + System.currentTimeMillis() + ".jpg";
                                        picPath = AppConfig.imageDir + name;
                                        File file = new File(picPath);
                                        // The empty file is created in advance as the camera's
                                        // target; any failure is swallowed, and the exists check
                                        // below then skips the launch.
                                        try {
                                            file.createNewFile();
                                        } catch (Exception e) {
                                        }
                                        if (file.exists()) {
                                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                            //7.0权限适配
                                            Uri uri;
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                uri = FileProvider.getUriForFile(mContext, getPackageName() + ".fileprovider", file);
                                            } else {
                                                uri = Uri.fromFile(file);
                                            }
                                            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                                            startActivityForResult(intent, 111);
                                            // Set only once the camera intent has been sent, so
                                            // forPrivact ignores the app leaving and regaining the
                                            // foreground during capture; the result for 111 clears
                                            // it.
                                            BaseActivity.mIsPausePrivate = true;
                                        }
                                    }

                                    @Override
                                    public void onDenied(List<String> deniedPermissions) {
                                    }
                                });
                        break;
                    case R.id.ll_take_video:

                        // Video needs both camera and audio permission; the outer intent is reused
                        // and pointed at RecorderVideoActivity.
                        Acp.getInstance(mContext).request(new AcpOptions.Builder().
                                        setPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                                        .setDeniedMessage(mContext.getString(R.string.denied_msg_camera_audio)).setRationalMessage(mContext.getString(R.string.ration_msg_camera_audio)).build(),
                                new AcpListener() {
                                    @Override
                                    public void onGranted() {
                                        intent.setClass(mContext, RecorderVideoActivity.class);
                                        // The recorder's result comes back as request 112 and is
                                        // expected to carry the clip path in "intent_path".
                                        startActivityForResult(intent, 112);
                                    }

                                    @Override
                                    public void onDenied(List<String> deniedPermissions) {
                                    }
                                });
                        break;
                    default:
                        break;
                }
            }
        });
        phoneShootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown anchored at the bottom centre of the window.
                popupWindow.showAtLocation(v,
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
        recordSoundView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, RecordSoundActivity.class);
                startActivity(intent);
            }
        });
        secretOperationView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SecretOperationActivity.class);
                startActivity(intent);
            }
        });
        uploadPicView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Photo and video uploads share request code 103 and the same grid screen;
                // intent_type 0 selects images and 1 selects videos.
                Acp.getInstance(mContext).request(new AcpOptions.Builder().
                                setPermissions(PermissionConstants.STORAGE_PERMISSIONS).setDeniedMessage(mContext.getString(R.string.denied_msg_storage)).setRationalMessage(mContext.getString(R.string.ration_msg_storage)).build(),
                        new AcpListener() {
                            @Override
                            public void onGranted() {

                                Intent intent1 = new Intent(mContext, AlbumImageGridActivity.class);
                                intent1.putExtra("intent_is_upload", true);
                                intent1.putExtra("intent_type", 0);
                                startActivityForResult(intent1, 103);
                            }

                            @Override
                            public void onDenied(List<String> deniedPermissions) {

                            }
                        });
            }
        });
        uploadVideoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Acp.getInstance(mContext).request(new AcpOptions.Builder().
                                setPermissions(PermissionConstants.STORAGE_PERMISSIONS).setDeniedMessage(mContext.getString(R.string.denied_msg_storage)).setRationalMessage(mContext.getString(R.string.ration_msg_storage)).build(),
                        new AcpListener() {
                            @Override
                            public void onGranted() {

                                Intent intent1 = new Intent(mContext, AlbumImageGridActivity.class);
                                intent1.putExtra("intent_is_upload", true);
                                intent1.putExtra("intent_type", 1);
                                startActivityForResult(intent1, 103);
                            }

                            @Override
                            public void onDenied(List<String> deniedPermissions) {

                            }
                        });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Any successful upload from the grid switches to the transmit tab; MainTabActivity
            // may not exist, hence the null check.
            case 103:
                // 上传完成，跳转到传输列表
                if (resultCode == RESULT_OK) {
                    if (MainTabActivity.getInstance() != null) {
                        MainTabActivity.getInstance().selectTransmitTab();
                    }
                }
                break;
            case 111:
                // The flag is cleared 500 ms later whatever the result code, so privacy checks
                // inside that window still return early.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BaseActivity.mIsPausePrivate = false;

                    }
                }, 500L);
                switch (resultCode) {
                    case RESULT_OK:
                        LoadInfoForDB loadInfo = new LoadInfoForDB();
                        // The local name comes from a counter in preferences, not from the capture
                        // file name. Example: a stored 4 gives "5.jpg" and stores 5. commit writes
                        // synchronously, before the record is saved.
                        int nameNum = mPreferences.getInt("pic_name_num", 0);
                        nameNum += 1;
                        loadInfo.setFileName(nameNum + ".jpg");
                        mPreferences.edit().putInt("pic_name_num", nameNum).commit();
                        // A new photo gets folder 0, load type 1, pic type 0 (the video branch
                        // uses 1), status 1, a size read from the file now on disk, and a flag
                        // marking the local file for deletion.
                        loadInfo.setFolderID(0);
                        loadInfo.setFilePath(picPath);
                        loadInfo.setLoadType(1);
                        loadInfo.setPicType(0);
                        loadInfo.setStatus(1);
                        loadInfo.setSize(new File(picPath).length());
                        loadInfo.setCreateTime(new Date().getTime());
                        loadInfo.setIsMustDelLocalPath(true);

                        loadInfo.save();

                        if (MainTabActivity.getInstance() != null) {
                            MainTabActivity.getInstance().selectTransmitTab();
                        }
                        // Receivers must use this exact action string, space included; every
                        // capture result here sends extra value 0.
                        Intent intent = new Intent("com.quaravik.camera .load");
                        intent.putExtra("intent_broadcast", 0);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                        break;
                    default:
                        break;
                }
                break;
            case 112:
                switch (resultCode) {
                    case RESULT_OK:
                        // Without result data, videoPath keeps its last value, which may still be
                        // the initial empty string.
                        if (data != null) {
                            videoPath = data.getStringExtra("intent_path");
                        }

                        // Same counter scheme as photos, with a separate "video_name_num" key and
                        // an .mp4 suffix.
                        LoadInfoForDB loadInfo1 = new LoadInfoForDB();
                        int nameNum = mPreferences.getInt("video_name_num", 0);
                        nameNum += 1;
                        loadInfo1.setFileName(nameNum + ".mp4");
                        mPreferences.edit().putInt("video_name_num", nameNum).commit();
                        loadInfo1.setFolderID(0);
                        loadInfo1.setFilePath(videoPath);
                        loadInfo1.setLoadType(1);
                        loadInfo1.setPicType(1);
                        loadInfo1.setStatus(1);
                        loadInfo1.setSize(new File(videoPath).length());
                        loadInfo1.setCreateTime(new Date().getTime());
                        loadInfo1.setIsMustDelLocalPath(true);
                        // MediaPlayer is used only to read the clip length in milliseconds; if
                        // preparing throws an IOException the duration is left unset, and the
                        // player is released either way.
                        MediaPlayer mp = new MediaPlayer();
                        try {
                            mp.setDataSource(videoPath);
                            mp.prepare();

                            loadInfo1.setDuration(mp.getDuration());
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            mp.release();
                        }
                        loadInfo1.save();

                        if (MainTabActivity.getInstance() != null) {
                            MainTabActivity.getInstance().selectTransmitTab();
                        }
                        Intent intent1 = new Intent("com.quaravik.camera .load");
                        intent1.putExtra("intent_broadcast", 0);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent1);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_operation);
        findById();
        onClickListener();
        // firstStartKey defaults to true, so the prompt appears only on the first launch; the flag
        // is written false right after the dialog is shown, before the user closes it.
        if (mPreferences.getBoolean(AppConfig.firstStartKey, true)) {
            // 首次启动
            showPromptDialog(mContext.getString(R.string.fist_start_tip_title), mContext.getString(R.string.fist_start_tip_content), mContext.getString(R.string.fist_start_tip_buttontext));
            mPreferences.edit().putBoolean(AppConfig.firstStartKey, false).commit();
        }
    }

    /**
     * 显示提示弹窗
     */
    private void showPromptDialog(String title, String content, String btnText) {
        // Built with cancelling turned off, so only the confirm text or the close icon can dismiss
        // it.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.dialog_translucent);
        View dialogView = LayoutInflater.from(mContext).inflate(R.layout.view_prompt_dlg, null);
        builder.setView(dialogView);
        builder.setCancelable(false);
        TextView titleView = (TextView) dialogView.findViewById(R.id.tv_title);
        TextView contentView = (TextView) dialogView.findViewById(R.id.tv_content);
        TextView confirmBtn = (TextView) dialogView.findViewById(R.id.tv_confirm1);
        ImageView closeBtn = (ImageView) dialogView.findViewById(R.id.iv_close);

        LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.ll_prompt_panel);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        // The panel is sized from the screen with integer division: a 1920 by 1080 pixel screen
        // gives a height of 1280 and a width of 810.
        params.height = CommonUtils.getScreenHeight(mContext) * 2 / 3;
        params.width = CommonUtils.getScreenWidth(mContext) * 3 / 4;

        titleView.setText(title);
        contentView.setText(content);
        confirmBtn.setText(btnText);
        // Both listeners read promptDialog only when clicked, which happens after it is assigned
        // below.
        confirmBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                promptDialog.dismiss();
            }
        });
        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                promptDialog.dismiss();
            }
        });
        promptDialog = builder.create();
        promptDialog.show();
    }
}
