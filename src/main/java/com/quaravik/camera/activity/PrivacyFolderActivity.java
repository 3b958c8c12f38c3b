/*
 * Shows the user's private picture folders (type 0) or video folders (type 1) as a list under an
 * optional banner, and lets the user add, rename, delete folders and set a folder's cover image.
 * Each change is a request through HttpUtil; on success, loadFolderList fetches the list again,
 * copies it into the local LitePal table and refreshes the adapter. Setting a cover runs pick,
 * then crop, then a background JPEG compress and FileCipher encryption, then a Qiniu upload, then
 * editFolder("pic"). State is shared through fields: selectedFolder and selectedFolderId are set
 * by a long press or the ll_down button, and folderName by the folder-name dialog. Both must be
 * set before the menu or dialog actions that read them.
 */
package com.quaravik.camera.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import album.adapter.PrivacyFolderAdapter;
import album.adapter.base.BaseListAdapter;

import com.quaravik.camera.R;
import com.quaravik.camera.application.AppConfig;
import com.quaravik.camera.data.FolderInfo;
import com.quaravik.camera.util.BitmapUtil;
import com.quaravik.camera.util.CommonUtils;
import com.quaravik.camera.util.FileCipher;
import com.quaravik.camera.util.HttpUtil;
import com.quaravik.camera.util.PermissionConstants;
import com.quaravik.camera.util.ResponseCallback;
import com.quaravik.camera.util.TokenUtil;
import com.quaravik.camera.util.UnicodeEscaper;
import com.quaravik.camera.view.popup.FolderOperationPopup;
import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class PrivacyFolderActivity extends BaseActivityForPrivacy {

    private View headerView;
    private ImageView bannerImage;
    private ListView folderListView;
    private PrivacyFolderAdapter folderAdapter;
    private List<FolderInfo> folders;
    private AlertDialog folderDialog;
    private FolderOperationPopup folderMenu;
    /**
     * Folder that the operations menu acts on; set by a long press or the ll_down child click
     * before the popup opens.
     */
    private FolderInfo selectedFolder;
    private int selectedFolderId;
    private RelativeLayout picFolderLayout, videoFolderLayout;
    private TextView picFolderText, videoFolderText;
    private ImageView picUnderline, videoUnderline;
    /**
     * Name passed between showFolderDialog and addFolder or editFolder; the rename menu fills it
     * first so the dialog opens pre-filled.
     */
    private String folderName;
    /**
     * Set by a successful add so that the next list load scrolls to the last row, then cleared
     * there.
     */
    private boolean folderAdded;
    /**
     * Public static flags that ask onResume to reload the list for the matching type; a successful
     * load clears both.
     */
    public static boolean picNeedRefresh, videoNeedRefresh;

    /**
     * 0 selects picture folders and 1 selects video folders; it is sent as the "type" parameter
     * and used as the local pictype.
     */
    private int folderType = 0;
    /**
     * Storage key of the last uploaded cover, sent as value1 when editFolder is called with "pic".
     */
    private String picUrl;

    private ProgressDialog progressDialog = null;
    private UploadManager uploadManager;

    /**
     * picPath is the cropped image file, deleted after a successful upload; uploadToken is read
     * from preferences for the current folder type.
     */
    private String picPath, uploadToken;

    /**
     * Binds views and creates the adapter; it must run before onClickListener, which attaches
     * listeners to these views.
     */
    private void findById() {

        // title
        toolbar_title.setText(R.string.tab_album);
        toolbar_iv_right.setImageResource(R.drawable.ico_folder);
        toolbar_iv_right.setVisibility(View.VISIBLE);

        // folder
        folderListView = (ListView) findViewById(R.id.lv_folder);
        // The banner header sits at ListView position 0, so the item click handlers subtract 1 to
        // get the adapter index.
        headerView = LayoutInflater.from(mContext).inflate(R.layout.view_folder_adv, null);
        bannerImage = (ImageView) headerView.findViewById(R.id.iv_adv);
        folderListView.addHeaderView(headerView);
        // When called from onCreate, folders is still null here; onCreate sets the real list right
        // after.
        folderAdapter = new PrivacyFolderAdapter(mContext, folders);
        folderListView.setAdapter(folderAdapter);


        // header
        picFolderLayout = (RelativeLayout) findViewById(R.id.rl_folder_pic);
        videoFolderLayout = (RelativeLayout) findViewById(R.id.rl_folder_video);
        picFolderText = (TextView) findViewById(R.id.tv_folder_pic);
        videoFolderText = (TextView) findViewById(R.id.tv_folder_video);
        picUnderline = (ImageView) findViewById(R.id.iv_folder_pic_underline);
        videoUnderline = (ImageView) findViewById(R.id.iv_folder_video_underline);
    }

    /**
     * Wires the toolbar add button, the two type tabs, the row clicks and long presses, and the
     * row's ll_down button.
     */
    private void onClickListener() {
        toolbar_iv_right.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                showFolderDialog(false);
            }

        });

        picFolderLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicking the tab that is already active does nothing, so the list is not cleared
                // and fetched again for no change.
                if (folderType == 0)
                    return;
                // The token is switched before loading so that later cover uploads use the picture
                // token; folderType is set before loadFolderList so the request carries the new
                // type.
                uploadToken = mPreferences.getString(AppConfig.uptokenPicKey, "");
                folderType = 0;
                folderAdapter.setList(null);
                videoFolderText.setTextColor(getResources().getColor(R.color.text_color_gray));
                picFolderText.setTextColor(getResources().getColor(R.color.text_yellow));
                videoFolderText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                picFolderText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                videoUnderline.setVisibility(View.GONE);
                picUnderline.setVisibility(View.VISIBLE);
                loadFolderList();
            }
        });

        videoFolderLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (folderType == 1)
                    return;
                uploadToken = mPreferences.getString(AppConfig.uptokenVideoKey, "");
                folderType = 1;
                folderAdapter.setList(null);
                videoFolderText.setTextColor(getResources().getColor(R.color.text_yellow));
                picFolderText.setTextColor(getResources().getColor(R.color.text_color_gray));
                videoFolderText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                picFolderText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                videoUnderline.setVisibility(View.VISIBLE);
                picUnderline.setVisibility(View.GONE);
                loadFolderList();
            }
        });

        // Opens the folder detail screen with request code 101, whose OK result reloads the list.
        folderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // The stored value comes from ext5 of the picture-folder response; when it equals
                // 1, a tap shows the prompt dialog instead of opening the folder.
                promptMode = mPreferences.getInt(AppConfig.vipExpireKey, 0);
                if (promptMode == 1) {
                    showPromptDialog(promptTitle, promptContent, promptButtonText);
                } else {
                    // Position 0 is the banner header, so index -1 is ignored.
                    int index = position - 1;
                    if (index < 0)
                        return;
                    FolderInfo folder = folderAdapter.getList().get(index);
                    Intent intent = new Intent();
                    intent.setClass(mContext, PrivacyPicDetailActivity.class);
                    intent.putExtra("intent_title", folder.getFolderName());
                    intent.putExtra("intent_folderid", folder.getFolderID());
                    intent.putExtra("intent_type", folderType);
                    startActivityForResult(intent, 101);
                }
            }
        });

        folderListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long arg3) {
                // Returning true even for the header consumes the long press, so no normal click
                // follows.
                int index = position - 1;
                if (index < 0)
                    return true;
                selectedFolder = folderAdapter.getList().get(index);
                selectedFolderId = selectedFolder.getFolderID();
                folderMenu = new FolderOperationPopup(MainTabActivity.getInstance(), selectedFolder.getIsDefault(), menuClickListener);
                folderMenu.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                return true;
            }
        });

        folderAdapter.setOnItemChildClickListener(R.id.ll_down, new BaseListAdapter.OnItemChildClickListener() {

            @Override
            public void onItemChildClick(View v, View itemView, Integer position, Object model) {
                // The adapter reports its own list index here, which has no header offset, so no 1
                // is subtracted as it is in the ListView handlers.
                selectedFolder = folderAdapter.getList().get(position);
                selectedFolderId = selectedFolder.getFolderID();
                folderMenu = new FolderOperationPopup(MainTabActivity.getInstance(), selectedFolder.getIsDefault(), menuClickListener);
                folderMenu.showAtLocation(itemView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }

        });
    }

    /**
     * Handles the buttons of FolderOperationPopup; each action reads selectedFolder or
     * selectedFolderId set when the popup was opened.
     */
    private OnClickListener menuClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (folderMenu != null)
                folderMenu.dismiss();
            int id = v.getId();
            switch (id) {
                case R.id.ll_folder_pic:
                    // Picking a cover needs storage permission; on grant the album grid opens with
                    // code 103, and on denial nothing happens.
                    Acp.getInstance(mContext).request(new AcpOptions.Builder().setPermissions(PermissionConstants.STORAGE_PERMISSIONS).setDeniedMessage(mContext.getString(R.string.denied_msg_storage))
                            .setRationalMessage(mContext.getString(R.string.ration_msg_storage)).build(), new AcpListener() {

                        @Override
                        public void onGranted() {
                            Intent intent = new Intent(mContext, AlbumImageGridActivity.class);
                            startActivityForResult(intent, 103);
                        }

                        @Override
                        public void onDenied(List<String> deniedPermissions) {

                        }
                    });
                    break;
                // Copies the current name into the field so the dialog opens in rename mode with
                // that text.
                case R.id.ll_edit_foldername:
                    folderName = selectedFolder.getFolderName();
                    showFolderDialog(true);
                    break;
                case R.id.ll_folder_delete:
                    deleteFolder();
                    break;
            }
        }
    };

    /**
     * Chains the results: 103 (picked image) starts the crop screen with 107, 107 (cropped path)
     * starts the upload, and 101 reloads the list. Results other than RESULT_OK are ignored.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 101:
                    loadFolderList();
                    break;
                case 103:
                    // Without extras there is no path, so the chain stops silently.
                    if(data != null && data.getExtras() != null){
                        String path = data.getExtras().getString("intent_image");
                        Intent intent = new Intent(mContext, ImageFilterCropActivity.class);
                        intent.putExtra("intent_path", path);
                        startActivityForResult(intent, 107);
                    }
                    break;
                case 107:
                    if(data != null && data.getExtras() != null){
                        picPath = data.getExtras().getString("intent_path");
                        uploadFolderPic();
                    }
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_folder);

        // The caller chooses which tab opens; without the extra, picture folders (0) are shown.
        folderType = getIntent().getIntExtra("intent_type", 0);

        findById();
        onClickListener();
        // Shows the locally cached folders of this type at once, before the network list arrives.
        folders = DataSupport.where("pictype = ?", folderType + "").find(FolderInfo.class);
        folderAdapter.setList(folders);
        loadFolderList();
        // Uploads go to the server's host:port, as in UploadService; the SDK's statistics upload is off.
        com.qiniu.android.collect.Config.isUpload = false;
        uploadManager = new UploadManager(new com.qiniu.android.storage.Configuration.Builder().zone(new com.qiniu.android.common.FixedZone(
                new String[]{android.net.Uri.parse(HttpUtil.getBaseUrl()).getAuthority()})).build());
        // Only types 0 and 1 get a token; any other value leaves uploadToken null.
        if (folderType == 0)
            uploadToken = mPreferences.getString(AppConfig.uptokenPicKey, "");
        else if (folderType == 1)
            uploadToken = mPreferences.getString(AppConfig.uptokenVideoKey, "");
        // The banner is requested only when mUserVip is 0; otherwise the header stays empty.
        if (mUserVip == 0)
            loadBanner();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads only when another screen has flagged the active type as stale.
        if (folderType == 0 && picNeedRefresh)
            loadFolderList();
        else if (folderType == 1 && videoNeedRefresh)
            loadFolderList();
    }

    /**
     * The dialog is created on the calling thread; decoding, compressing and encrypting run on a
     * new thread, and uploadPicture's callback later dismisses the dialog.
     */
    private void uploadFolderPic() {
        progressDialog = CommonUtils.createProgressDialog(mContext, getResources().getString(R.string.upload_folder_pic), false);
        new Thread(new Runnable() {

            @Override
            public void run() {
                // If the file cannot be decoded, the dialog is dismissed and nothing is uploaded.
                Bitmap bm = BitmapUtil.decodeBitmap(picPath);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                if (bm == null) {
                    CommonUtils.dismissDialog(progressDialog, PrivacyFolderActivity.this);
                    return;
                }
                // Quality 60 JPEG; the compressed bytes are encrypted with FileCipher before
                // upload, so the stored object is not a plain JPEG.
                bm.compress(Bitmap.CompressFormat.JPEG, 60, baos);
                byte[] upBytes = baos.toByteArray();
                byte[] encryptedBytes = FileCipher.encrypt(upBytes);
                uploadPicture(encryptedBytes);
            }
        }).start();
    }

    /**
     * Sends folderName as a new folder of the current type. The token is built from the same
     * timestamp string that is sent as "timestamp".
     */
    private void addFolder() {
        long time = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("timestamp", time + "");
        params.put("userid", mUserId);
        params.put("type", folderType + "");
        params.put("foldername", UnicodeEscaper.escapeSurrogates(folderName));
        params.put("token", TokenUtil.makeToken(time + "", mUserId));
        HttpUtil.request(mContext, "XMAddFolder.ashx", params, new ResponseCallback() {

            @Override
            public void onResponse(String content) {
                try {
                    // -999 stays only when the body is not valid JSON; a JSON body without "code"
                    // counts as 1, which is success.
                    int code = -999;
                    String des = "";
                    try {
                        JSONObject jObject = new JSONObject(content);
                        code = jObject.optInt("code", 1);
                        des = jObject.optString("des");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Success marks folderAdded so the reload scrolls to the new folder; the
                    // server's des text is shown as a toast in every case.
                    if (code > 0) {
                        folderAdded = true;
                        loadFolderList();
                    } else if (code == -999) {
                        CommonUtils.showToastById(mContext, R.string.connct_error);
                    }

                    if (!TextUtils.isEmpty(des)) {
                        CommonUtils.showToast(mContext, des);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Deletes the server folder selectedFolderId; on success, the local row is removed by its
     * local ID, not by folderID.
     */
    private void deleteFolder() {
        long time = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("timestamp", time + "");
        params.put("userid", mUserId);
        params.put("type", folderType + "");
        params.put("folderid", selectedFolderId + "");
        params.put("token", TokenUtil.makeToken(time + "", mUserId));
        HttpUtil.request(mContext, "XMDelFolder.ashx", params, new ResponseCallback() {

            @Override
            public void onResponse(String content) {
                try {
                    int code = -999;
                    String des = "";
                    try {
                        JSONObject jObject = new JSONObject(content);
                        code = jObject.optInt("code", 1);
                        des = jObject.optString("des");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (code > 0) {
                        DataSupport.delete(FolderInfo.class, selectedFolder.getID());
                        loadFolderList();
                    } else if (code == -999) {
                        CommonUtils.showToastById(mContext, R.string.connct_error);
                    } else if (!TextUtils.isEmpty(des)) {
                        showMessageDialog(des);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });
    }

    /**
     * Fetches one banner image and link for the current type; any failure leaves the header
     * without an image.
     */
    private void loadBanner() {
        long time = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("timestamp", time + "");
        params.put("userid", mUserId);
        params.put("type", folderType + "");
        params.put("token", TokenUtil.makeToken(time + "", mUserId));
        HttpUtil.request(mContext, "XMGetBanner.ashx", params, new ResponseCallback() {

            @Override
            public void onResponse(String content) {
                try {
                    int code = -999;
                    String url = "", pic = "";
                    try {
                        JSONObject jObject = new JSONObject(content);
                        code = jObject.optInt("code", 1);
                        // If "result" is missing, optJSONObject returns null and the
                        // NullPointerException is caught by the outer catch, so no banner is set.
                        pic = jObject.optJSONObject("result").optString("Pic");
                        url = jObject.optJSONObject("result").optString("Url");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (code > 0) {
                        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) bannerImage.getLayoutParams();
                        // Height is one sixth of the screen width, for example 1080 / 6 = 180 px.
                        param.height = CommonUtils.getScreenWidth(mContext) * 1 / 6;
                        bannerImage.setLayoutParams(param);
                        com.bumptech.glide.BitmapTypeRequest<String> request = Glide.with(mContext).load(pic).asBitmap();
                        request.centerCrop();
                        request.dontAnimate();
                        request.into(bannerImage);
                        final String finalUrl = url;
                        bannerImage.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                Intent i = new Intent(mContext, WebViewActivity.class);
                                i.putExtra("intent_url", finalUrl);
                                startActivity(i);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private String promptContent, promptTitle, promptButtonText;
    private int promptMode;
    // true until the prompt has been shown automatically once after loading the list
    private boolean promptPending = true;

    /**
     * Fetches the folder list of folderType along with the prompt texts. On success it copies the
     * list into the local table and shows it; on failure it falls back to the cached rows.
     */
    private void loadFolderList() {
        long time = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("timestamp", time + "");
        params.put("userid", mUserId);
        params.put("type", folderType + "");
        params.put("token", TokenUtil.makeToken(time + "", mUserId));
        params.put("versionid", CommonUtils.getVersionName(mContext));
        HttpUtil.request(mContext, "DDAXMGetFolderList.ashx", params, new ResponseCallback() {

            @Override
            public void onResponse(String content) {
                try {
                    int code = -999;
                    try {
                        JSONObject jObject = new JSONObject(content);
                        // As in the other calls, a missing "code" defaults to 1, and invalid JSON
                        // leaves -999, which takes the local-cache branch.
                        code = jObject.optInt("code", 1);
                        promptContent = jObject.optString("ext");
                        promptTitle = jObject.optString("ext1");
                        promptButtonText = jObject.optString("ext2");
                        // The value read by the item click handler is refreshed only from
                        // picture-folder responses.
                        if (folderType == 0)
                            mPreferences.edit().putInt(AppConfig.vipExpireKey, jObject.optInt("ext5")).commit();
                        folders = JSON.parseArray(jObject.optString("result"), FolderInfo.class);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (code > 0) {
                        picNeedRefresh = false;
                        videoNeedRefresh = false;
                        // Shows the prompt automatically at most once per activity, and only on
                        // the picture tab and when ext text is present.
                        if (!TextUtils.isEmpty(promptContent) && folderType == 0 && promptPending) {
                            promptPending = false;
                            showPromptDialog(promptTitle, promptContent, promptButtonText);
                        }

                        // Upserts by server folderID. An existing row keeps its local ID and is
                        // updated in place; a new one is tagged with the current pictype and
                        // saved. For example, folderID 12 already stored with local ID 3 updates
                        // row 3.
                        for (FolderInfo folder : folders) {
                            FolderInfo one = DataSupport.where("folderid = ?", folder.getFolderID() + "").findFirst(FolderInfo.class);
                            if (one != null) {
                                folder.setID(one.getID());
                                folder.update(one.getID());
                            } else {
                                folder.setPicType(folderType);
                                folder.save();
                            }
                        }
                        folderAdapter.setList(folders);
                        // Scrolls to the last row because this code assumes a new folder appears
                        // at the end of the server list.
                        if (folderAdded) {
                            folderAdded = false;
                            folderListView.setSelection(folderAdapter.getCount() - 1);
                        }

                        // Runs after setList because it scans the adapter's new list.
                        saveDefaultFolder();
                    } else {
                        // Network or server failure: shows whatever is cached locally for this
                        // type.
                        folders = DataSupport.where("pictype = ?", folderType + "").find(FolderInfo.class);
                        folderAdapter.setList(folders);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Keeps the preferred folder ID and name for the current type valid against the freshly loaded
     * list, and falls back to a default folder when the stored one is gone.
     */
    private void saveDefaultFolder() {
        boolean folderExists = false;
        int folderId = 0, defaultFolderId = 0;
        String folderName = "", defaultFolderName = "";
        if (folderType == 0)
            folderId = mPreferences.getInt("pic_folderid", 0);
        else if (folderType == 1)
            folderId = mPreferences.getInt("video_folderid", 0);
        // Stops at the stored ID and takes its current name, so a rename is picked up. Otherwise
        // the fallback is the last folder with isDefault 1; for example, stored 7 with list [3
        // default, 5] gives 3. If no folder is marked default, the result is ID 0 and an empty
        // name.
        for (FolderInfo info : folderAdapter.getList()) {
            if (info.getFolderID() == folderId) {
                folderExists = true;
                folderName = info.getFolderName();
                break;
            } else if (info.getIsDefault() == 1) {
                defaultFolderId = info.getFolderID();
                defaultFolderName = info.getFolderName();
            }
        }
        if (!folderExists) {
            folderId = defaultFolderId;
            folderName = defaultFolderName;
        }
        SharedPreferences.Editor editor = mPreferences.edit();
        if (folderType == 0) {
            editor.putInt("pic_folderid", folderId);
            editor.putString("pic_foldername", folderName);
        } else if (folderType == 1) {
            editor.putInt("video_folderid", folderId);
            editor.putString("video_foldername", folderName);
        }
        editor.commit();
    }

    /**
     * key "foldername" sends the escaped folderName and key "pic" sends picUrl; any other key
     * sends no value1. Both use selectedFolderId.
     */
    private void editFolder(String key) {
        long time = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        params.put("timestamp", time + "");
        params.put("userid", mUserId);
        params.put("type", folderType + "");
        params.put("folderid", selectedFolderId + "");
        params.put("key", key);
        if (key.equals("foldername"))
            params.put("value1", UnicodeEscaper.escapeSurrogates(folderName));
        else if (key.equals("pic"))
            params.put("value1", picUrl);
        params.put("token", TokenUtil.makeToken(time + "", mUserId));
        HttpUtil.request(mContext, "XMEditFolder.ashx", params, new ResponseCallback() {

            @Override
            public void onResponse(String content) {
                try {
                    int code = -999;
                    String des = "";
                    try {
                        JSONObject jObject = new JSONObject(content);
                        code = jObject.optInt("code", 1);
                        des = jObject.optString("des");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (code > 0) {
                        loadFolderList();
                    } else if (code == -999) {
                        CommonUtils.showToastById(mContext, R.string.connct_error);
                    }

                    // The server message is shown on both success and failure whenever it is
                    // present.
                    if (!TextUtils.isEmpty(des)) {
                        CommonUtils.showToast(mContext, des);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * One dialog serves both add and rename; isUpdate decides the title, the prefill and which
     * request confirm sends.
     */
    private void showFolderDialog(boolean isUpdate) {
        AlertDialog.Builder builder = CommonUtils.createAlertDialogBuilder(mContext);
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_custom_dlg, null);
        builder.setView(view);
        builder.setCancelable(false);
        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        final EditText et_message = (EditText) view.findViewById(R.id.et);
        TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
        final TextView tv_confirm = (TextView) view.findViewById(R.id.tv_confirm);
        // Confirm starts disabled and is enabled only while the trimmed text is non-empty, so
        // whitespace-only names cannot be submitted.
        tv_confirm.setEnabled(false);
        tv_confirm.setTextColor(getResources().getColor(R.color.text_color_gray));
        et_message.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s.toString().trim())) {
                    tv_confirm.setEnabled(false);
                    tv_confirm.setTextColor(getResources().getColor(R.color.text_color_gray));
                } else {
                    tv_confirm.setEnabled(true);
                    tv_confirm.setTextColor(getResources().getColor(R.color.main_text_color));
                }

            }
        });
        // Rename mode puts the cursor after the pre-filled name.
        if (isUpdate) {
            et_message.setText(folderName);
            et_message.setSelection(et_message.length());
            tv_title.setText(R.string.update_folder);
            et_message.setHint(R.string.add_folder_hint);
        } else {
            tv_title.setText(R.string.add_folder);
            et_message.setHint(R.string.add_folder_hint);
        }
        tv_cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                folderDialog.dismiss();
            }
        });
        tv_confirm.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                folderName = et_message.getText().toString();
                // The untrimmed text is sent, so leading or trailing spaces are kept in the name.
                if (TextUtils.isEmpty(folderName)) {
                    CommonUtils.showToastById(mContext, R.string.please_input_folder_name);
                    return;
                }
                folderDialog.dismiss();
                if (isUpdate)
                    editFolder("foldername");
                else
                    addFolder();
            }
        });
        folderDialog = builder.create();
        folderDialog.show();
        CommonUtils.showKeyboard(et_message);
    }

    private void showMessageDialog(String message) {
        AlertDialog.Builder builder = CommonUtils.createAlertDialogBuilder(mContext);
        builder.setMessage(message).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private AlertDialog promptDialog;

    /**
     * A non-null promptDialog means one is already open, so repeated taps or loads do not stack
     * dialogs; both buttons reset the field.
     */
    private void showPromptDialog(String title, String content, String buttonText) {
        if (promptDialog != null)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.dialog_translucent);
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_prompt_dlg, null);
        builder.setView(view);
        builder.setCancelable(false);
        promptDialog = builder.create();
        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
        TextView tv_confirm = (TextView) view.findViewById(R.id.tv_confirm1);
        ImageView iv_close = (ImageView) view.findViewById(R.id.iv_close);
        LinearLayout ll_prompt_panel = (LinearLayout) view.findViewById(R.id.ll_prompt_panel);
        ViewGroup.LayoutParams params = ll_prompt_panel.getLayoutParams();
        // The panel is sized from the screen, for example 1920 x 1080 gives 1280 px tall and 810
        // px wide.
        params.height = CommonUtils.getScreenHeight(mContext) * 2 / 3;
        params.width = CommonUtils.getScreenWidth(mContext) * 3 / 4;
        tv_title.setText(title);
        tv_content.setText(content);
        tv_confirm.setText(buttonText);

        tv_confirm.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                promptDialog.dismiss();
                promptDialog = null;
                // The confirm button opens VIPCenterFragmentActivty with buy type 2.
                Intent intent = new Intent(mContext, VIPCenterFragmentActivty.class);
                intent.putExtra("intent_buy_type", 2);
                startActivity(intent);
            }
        });
        iv_close.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                promptDialog.dismiss();
                promptDialog = null;
            }
        });
        promptDialog.show();
    }

    /**
     * Uploads the encrypted bytes under a new unique key with the token for the current type; the
     * final null means no upload options.
     */
    private void uploadPicture(byte[] data) {

        String key = "DD." + CommonUtils.generateUniqueId() + ".jpg";

        uploadManager.put(data, key, uploadToken, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject res) {
                CommonUtils.dismissDialog(progressDialog, PrivacyFolderActivity.this);
                // The progress dialog is closed whatever the outcome; only a successful upload
                // records the key as the cover and calls editFolder("pic").
                if (info.isOK()) {
                    picUrl = key;
                    editFolder("pic");
                    // The cropped local file is removed only after success, so a failed upload
                    // leaves it in place.
                    new File(picPath).delete();
                }
            }
        }, null);
    }
}
