/*
 * Shows the photos or videos of one private folder in a grid and lets the user select items to
 * download, move to another folder or delete, or start an upload into the folder. onCreate reads
 * the folder id, title and type from the intent, builds the views and listeners, shows the
 * folder's database rows, then asks the server for page 0. Each server page is written back to the
 * local LitePal database on a background thread and handed to the adapter. Edit mode,
 * selectedCount and the select flags on the adapter's FileInfo items are shared state: taps,
 * select-all and toggleEditMode change them, and updateOperationButtons and updateSelectAllButton
 * repaint from them. Move and delete gather the selected file ids into selectedIds before calling
 * the server, and on success update the database, clear the selection and reload page 0.
 */
package com.quaravik.camera.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import album.adapter.PrivacyPicAdapter;

import com.quaravik.camera.R;
import com.quaravik.camera.application.AppConfig;
import com.quaravik.camera.data.FileInfo;
import com.quaravik.camera.data.LoadInfoForDB;
import com.quaravik.camera.data.UserInfo;
import com.quaravik.camera.service.DownloadService;
import com.quaravik.camera.util.CommonUtils;
import com.quaravik.camera.util.HttpUtil;
import com.quaravik.camera.util.PermissionConstants;
import com.quaravik.camera.util.ResponseCallback;
import com.quaravik.camera.util.TokenUtil;
import com.quaravik.camera.view.jcvideoplayer.FullScreenActivity;
import com.quaravik.camera.view.popup.DeletePopup;
import com.quaravik.camera.view.popup.DownloadPopup;
import com.alibaba.fastjson.JSON;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

//隐私图片详情
public class PrivacyPicDetailActivity extends BaseActivityForPrivacy{

    /**
     * Last item tapped in the grid; the video download prompt and its dialogs set or clear its
     * select flag, so it must be assigned before showDownloadPrompt runs.
     */
    private FileInfo selectedFile;
    private String folderTitle;

    private TextView selectAllButton; //全选
    private TextView loadButton; //下载
    private TextView moveButton; //移动
    private TextView deleteButton; //删除

    private LinearLayout operationPanel;
    private GridView gridPics;
    private PrivacyPicAdapter fileAdapter;

    private boolean editMode; //是否为编辑模式
    private boolean allSelected; //是否全选
    /**
     * Number of items whose select flag is on; item taps change it by one and selectAllItems
     * resets it to 0 or to the list size, and it drives the toolbar count and whether the action
     * buttons are enabled.
     */
    private int selectedCount = 0;

    /**
     * Folder shown by this screen, from the "intent_folderid" extra (0 when absent); every
     * database query and server request is scoped to it.
     */
    private int folderId;
    private int fileType = 0; // type=0为照片，type=1为视频，默认为照片
    /**
     * Zero-based server page; page 0 replaces the adapter list and higher pages are appended to
     * it.
     */
    private int pageNum = 0;

    /**
     * File ids collected when move or delete is pressed; the server callbacks read it again to
     * update the local database, so it must still hold the same ids when the reply arrives.
     */
    private List<Integer> selectedIds = new ArrayList<>();
    /**
     * Holds either the folder's database rows or the latest server page, whichever was loaded
     * last; it is still null when findById builds the adapter, and loadFilesFromDb supplies the
     * list right after.
     */
    private List<FileInfo> fileList;

    /**
     * Copied into each new download record, separating "download to app" from "download to album".
     */
    private boolean onlyAppCache;  //是否只应用内部缓存
    /**
     * Set when a tapped video has to be downloaded before it can play; startDownload then switches
     * the main screen to the transfer tab and closes this activity.
     */
    private boolean playAfterDownload; //是否下载完成后边播放的

    /**
     * Built once at the end of onClickListener, so it exists before the download button can be
     * pressed.
     */
    private DownloadPopup bottomMenu;
    /**
     * Rebuilt on every press of the delete button.
     */
    private DeletePopup deleteMenu;

    /**
     * The steps run in order: views must exist before updateOperationButtons and the listeners
     * touch them, the adapter must exist before loadFilesFromDb fills it, and local rows are shown
     * first so the grid is not empty while the server request is pending.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_pic_detail);
        folderTitle = getIntent().getStringExtra("intent_title");
        folderId = getIntent().getIntExtra("intent_folderid",0);
        fileType = getIntent().getIntExtra("intent_type",0);
        findById();
        updateOperationButtons();
        onClickListener();
        loadFilesFromDb();
        requestFileList();
    }
    /**
     * Sets up the toolbar roles: the left text is the title, the right image enters edit mode, the
     * right "cancel" text leaves it, and the second right image starts an upload.
     */
    private void findById(){
        toolbar_tv_left.setVisibility(View.VISIBLE);
        toolbar_tv_right.setText(R.string.cancel);
        toolbar_tv_right.getPaint().setFakeBoldText(true);
        toolbar_iv_right.setImageResource(R.drawable.ico_add_select);
        toolbar_iv_right1.setImageResource(R.drawable.ico_upload);
        toolbar_iv_right1.setVisibility(View.VISIBLE);
        operationPanel = (LinearLayout) findViewById(R.id.ll_operation_panel);
        selectAllButton = (TextView) findViewById(R.id.tv_select_all);
        loadButton = (TextView) findViewById(R.id.tv_load);
        moveButton = (TextView) findViewById(R.id.tv_move);
        deleteButton = (TextView) findViewById(R.id.tv_delete);
        gridPics = (GridView) findViewById(R.id.gv_pic_detail);
        // fileList is still null here; the list is set later through setList.
        fileAdapter = new PrivacyPicAdapter(mContext,fileList,fileType);
        gridPics.setAdapter(fileAdapter);
    }
    private void onClickListener(){
        toolbar_tv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Entering and leaving edit mode both run through toggleEditMode; the caller sets editMode
        // first because toggleEditMode reads it.
        toolbar_iv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editMode = true;
                toggleEditMode();
            }
        });
        toolbar_tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editMode = false;
                toggleEditMode();
            }
        });
        toolbar_iv_right1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Upload needs storage permission; only after it is granted is the image picker
                // opened.
                Acp acp = Acp.getInstance(mContext);
                AcpOptions.Builder options = new AcpOptions.Builder();
                options.setPermissions(PermissionConstants.STORAGE_PERMISSIONS)
                        .setDeniedMessage(mContext.getString(R.string.denied_msg_storage))
                        .setRationalMessage(mContext.getString(R.string.ration_msg_storage));
                acp.request(options.build(), new AcpListener() {
                    @Override
                    public void onGranted() {
                        SharedPreferences.Editor editor = mPreferences.edit();
                        // Remembers this folder under a photo or video key, chosen by fileType;
                        // any other type writes nothing but still opens the picker.
                        if (fileType == 0) {
                            editor.putInt("pic_folderid", folderId);
                            editor.putString("pic_foldername", folderTitle);
                        } else if (fileType == 1) {
                            editor.putInt("video_folderid", folderId);
                            editor.putString("video_foldername", folderTitle);
                        }
                        editor.commit();
                        Intent intent = new Intent(mContext, AlbumImageGridActivity.class);
                        intent.putExtra("intent_is_upload", true);
                        intent.putExtra("intent_type", fileType);
                        // Request code 103 comes back to onActivityResult, which closes this
                        // screen and switches the main screen to the transfer tab.
                        startActivityForResult(intent, 103);
                    }

                    // On denial nothing is started and the screen stays as it is.
                    @Override
                    public void onDenied(List<String> permissions) {

                    }
                });
            }
        });
        //文件列表
        gridPics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                selectedFile = fileAdapter.getList().get(position);
                // In edit mode a tap only toggles the item's selection; outside it the tap opens
                // the file.
                if(editMode){
                    //勾选
                    selectedFile.setSelect(!selectedFile.isSelect());
                    fileAdapter.setItem(position,selectedFile);
                    if(selectedFile.isSelect()){
                        selectedCount++;
                    }else {
                        selectedCount--;
                    }
                    updateOperationButtons();
                    // For example, with 3 items, tapping the third unselected one makes
                    // selectedCount 3, which equals the count, so the button switches to "unselect
                    // all".
                    allSelected = selectedCount == fileAdapter.getCount();
                    updateSelectAllButton();
                } else {
                    //为了防止数据库中文件信息未同步，从数据库中重新获取一次
                    FileInfo fi = DataSupport.where("folderid = ? and fileid= ?",
                            "" + folderId, "" + selectedFile.getFileID()).findFirst(FileInfo.class);
                    // The default local name is the server name with its size suffix removed; a
                    // stored path from the database replaces it only when that file really exists
                    // on disk, and the row id is copied so update writes back to the same row.
                    String fileNameNew = selectedFile.getFileNameNew();
                    selectedFile.setSaveLocalName(CommonUtils.removeSizeSuffix(fileNameNew));
                    if (fi != null) {
                        //假如本地路径文件存在，就可以取用
                        if (fi.getSaveLocalName() != null && new File(fi.getSaveLocalName()).exists()) {
                            selectedFile.setSaveLocalName(fi.getSaveLocalName());
                        }
                        if (fi.getDownloadPath() != null && new File(fi.getDownloadPath()).exists()) {
                            selectedFile.setDownloadPath(fi.getDownloadPath());
                        }
                        selectedFile.setID(fi.getID());
                        selectedFile.update(fi.getID());
                    }

                    if (fileType == 0) { //图片
                        Intent intent = new Intent(mContext, GestureImagePagerActivity.class);
                        Bundle bundle = new Bundle();
                        // The pager gets the local names of every item in adapter order plus the
                        // tapped position; only the tapped item was refreshed from the database
                        // just above, the rest keep the names set when the list was loaded.
                        String[] latestFile = new String[fileAdapter.getList().size()];
                        for (int i = 0; i < latestFile.length; i++) {
                            latestFile[i] = fileAdapter.getList().get(i).getSaveLocalName();
                        }
                        bundle.putStringArray("intent_images", latestFile);
                        bundle.putInt("intent_position", position);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else if (fileType == 1) { //视频
                        // Videos are resolved in order: the external download path, then the saved
                        // local file, then either a download-first prompt or direct playback of
                        // the name as a server address.
                        final String mediaLocalPath = selectedFile.getDownloadPath();
                        if (mediaLocalPath != null && new File(mediaLocalPath).exists()) { //外部存储文件有效
                            String url = "file://" + mediaLocalPath;
                            FullScreenActivity.startFullScreen(mContext, url, selectedFile.getPicNew(),selectedFile.getLocalName());
                        } else { //外部文件不存在，看看有没有已经保存在内部文件
                            final String internalFilePath = selectedFile.getSaveLocalName();
                            // With no local name there is nothing to play, so the tap does
                            // nothing.
                            if (internalFilePath == null) {
                                return;
                            }
                            if (new File(internalFilePath).exists()) { //内部文件存在
                                String url = "file://" + internalFilePath;
                                FullScreenActivity.startFullScreen(mContext, url, selectedFile.getPicNew(),selectedFile.getLocalName());
                            } else {
                                // A name containing "DD." has to be downloaded first: the item is
                                // marked selected so startDownload includes it, and
                                // playAfterDownload makes startDownload close this screen once it
                                // is queued.
                                if (internalFilePath.contains("DD.")) { //需先下载再播放
                                    selectedFile.setSelect(true);
                                    playAfterDownload = true;
                                    showDownloadPrompt();
                                    return;
                                } else { //从服务端播放
                                    if (!CommonUtils.isNetworkAvailable(mContext)) {
                                        CommonUtils.showNoNetworkDialog(mContext);
                                        return;
                                    }

                                    // Any other name is handed to the player as is, so a network
                                    // connection is checked first.
                                    FullScreenActivity.startFullScreen(mContext,internalFilePath,selectedFile.getPicNew(),selectedFile.getLocalName());
                                }
                            }
                        }
                    }
                }
            }
        });
        //翻页：最后一格显示且上次返回满一页(100)时加载下一页
        gridPics.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // pageNum is raised before the request, so later scroll events see a higher target
                // and do not request the same page twice. Example: with 100 items at the bottom,
                // page 1 is requested; if it returns 40 items the total is 140, not 200, and
                // loading stops.
                if (visibleItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount
                        && totalItemCount == (pageNum + 1) * 100) {
                    pageNum++;
                    requestFileList();
                }
            }
        });
        //全选
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped first so that selectAllItems applies the new state and
                // resets selectedCount before updateOperationButtons reads it.
                allSelected = !allSelected;
                updateSelectAllButton();
                selectAllItems();
                updateOperationButtons();
            }
        });
        //下载
        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomMenu.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
        moveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //移动操作
                selectedIds.clear();
                List<FileInfo> list = fileAdapter.getList();
                for(FileInfo fi : list){
                    if(fi.isSelect()){
                        selectedIds.add(fi.getFileID());
                    }
                }
                //移动
                if(selectedIds.size() > 0){
                    Intent intent = new Intent(mContext, ChooseFolderActivity.class);
                    intent.putExtra("intent_type",fileType);
                    // Request code 104 returns the chosen target folder to onActivityResult, which
                    // starts the move.
                    startActivityForResult(intent,104);
                }
            }
        });
        //删除
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteMenu = new DeletePopup(mContext, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(deleteMenu != null){
                            deleteMenu.dismiss();
                        }
                        int id = v.getId();
                        // Only the confirm row deletes; any other view in the popup just closes
                        // it.
                        if(id == R.id.ll_delete){  //删除
                            selectedIds.clear();
                            List<FileInfo> list = fileAdapter.getList();
                            for(FileInfo fi : list){
                                if(fi.isSelect()){
                                    selectedIds.add(fi.getFileID());
                                }
                            }
                            //删除
                            if(selectedIds.size() > 0){
                                deleteSelectedFiles();
                            }
                        }
                    }
                });
                deleteMenu.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,0);
            }
        });

        //下载菜单
        bottomMenu = new DownloadPopup(mContext, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(bottomMenu != null){
                    bottomMenu.dismiss();
                }
                int id = v.getId();
                switch (id){
                    // Both menu choices go through the same checks and differ only in
                    // onlyAppCache; off Wi-Fi the download starts only when AppConfig.enabled
                    // allows mobile data, otherwise showNoWifiDialog asks first.
                    case R.id.ll_download_to_app:
                        onlyAppCache = true;
                        // Menu downloads never close the screen afterwards, unlike the
                        // play-after-download path.
                        playAfterDownload = false;
                        if (!CommonUtils.isNetworkAvailable(mContext)) { //没有网络
                            CommonUtils.showNoNetworkDialog(mContext);
                        } else {
                            if (!CommonUtils.isWifiConnected(mContext) && !AppConfig.enabled) {
                                //没有开启上传流量
                                showNoWifiDialog();
                            } else { //WiFi或已开启流量
                                startDownload();
                            }
                        }
                        break;
                    case R.id.ll_download_album:
                        onlyAppCache = false;
                        playAfterDownload = false;
                        if (!CommonUtils.isNetworkAvailable(mContext)) { //没有网络
                            CommonUtils.showNoNetworkDialog(mContext);
                        } else {
                            if (!CommonUtils.isWifiConnected(mContext) && !AppConfig.enabled) {
                                //没有开启上传流量
                                showNoWifiDialog();
                            } else { //WiFi或已开启流量
                                startDownload();
                            }
                        }
                        break;
                }
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored for both request codes.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 103:
                    finish();
                    MainTabActivity mainTabActivity = MainTabActivity.getInstance();
                    if (mainTabActivity != null) {
                        mainTabActivity.selectTransmitTab();
                    }
                    break;
                case 104:
                    if(data != null){
                        // Choosing the folder the files are already in sends no move request.
                        int fid = data.getIntExtra("intent_folderid",0);
                        //判斷相同文件夾
                        if(fid != folderId){
                            //移动
                            moveSelectedFiles(fid);
                        }
                    }
                break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is handled; held-key repeats go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            //编辑模式下先退出编辑
            if (editMode) {
                // Leaving edit mode goes through the cancel view's listener, so the selection is
                // cleared the same way as a tap on cancel.
                toolbar_tv_right.performClick();
            } else {
                finish();
            }
            // Returning true consumes the back key so the default handling does not close the
            // activity as well.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /*
     * 是否全部选择
     */
    private void updateSelectAllButton() {
        Drawable drawable;
        if (allSelected) {
            selectAllButton.setText(R.string.unselect_all);
            drawable = mContext.getResources().getDrawable(R.drawable.ico_unall);
            // setCompoundDrawables draws with the bounds already set on the drawable, so they are
            // set to its minimum size first.
            drawable.setBounds(0,0,drawable.getMinimumWidth(),
                    drawable.getMinimumHeight());
        } else {
            selectAllButton.setText(R.string.select_all);
            drawable = mContext.getResources().getDrawable(R.drawable.ico_all);
            drawable.setBounds(0,0,drawable.getMinimumWidth(),
                    drawable.getMinimumHeight());
        }
        selectAllButton.setCompoundDrawables(null,drawable,null,null);
    }

    /**
     * Outside edit mode the title is the folder name; in edit mode it is a count string, for
     * example selectedCount 4 gives the photo or video string formatted with 4.
     */
    private void updateOperationButtons(){
        if (editMode) { //编辑模式
            //标题
            if(fileType == 0){ //照片
                toolbar_tv_left.setText(getResources().getString(R.string.choose_pic_with_count, selectedCount));
            } else if(fileType == 1){ //视频
                toolbar_tv_left.setText(getResources().getString(R.string.choose_video_with_count, selectedCount));
            }
        } else {
            toolbar_tv_left.setText(folderTitle);
        }

        // The three actions need at least one selected item; otherwise they are disabled and drawn
        // at half opacity.
        if(selectedCount > 0){
            loadButton.setEnabled(true);
            moveButton.setEnabled(true);
            deleteButton.setEnabled(true);
            loadButton.setTextColor(getResources().getColor(R.color.text_color_blue));
            moveButton.setTextColor(getResources().getColor(R.color.text_color_blue));
            deleteButton.setTextColor(getResources().getColor(R.color.text_color_blue));
            loadButton.setAlpha(1);
            moveButton.setAlpha(1);
            deleteButton.setAlpha(1);
        }else {
            loadButton.setEnabled(false);
            moveButton.setEnabled(false);
            deleteButton.setEnabled(false);
            loadButton.setTextColor(getResources().getColor(R.color.text_color_blue_05));
            moveButton.setTextColor(getResources().getColor(R.color.text_color_blue_05));
            deleteButton.setTextColor(getResources().getColor(R.color.text_color_blue_05));
            loadButton.setAlpha(0.5f);
            moveButton.setAlpha(0.5f);
            deleteButton.setAlpha(0.5f);
        }
    }
    /*
     * 切换编辑模式
     */
    private void toggleEditMode() {
        // Entering edit mode shows the cancel text and action panel and hides the add-select and
        // upload icons; leaving reverses this.
        if (editMode) {
            toolbar_tv_right.setVisibility(View.VISIBLE);
            toolbar_iv_right.setVisibility(View.GONE);
            operationPanel.setVisibility(View.VISIBLE);
            toolbar_iv_right1.setVisibility(View.GONE);
        } else {
            toolbar_tv_right.setVisibility(View.GONE);
            toolbar_iv_right.setVisibility(View.VISIBLE);
            operationPanel.setVisibility(View.GONE);
            toolbar_iv_right1.setVisibility(View.VISIBLE);
            // Leaving edit mode clears every selection, so selectedCount is back at 0 before
            // updateOperationButtons refreshes the title.
            allSelected = false;
            updateSelectAllButton();
            selectAllItems();
        }
        fileAdapter.setSelectMode(editMode);
        updateOperationButtons();
    }

    /*
     * 选择全部
     */
    private void selectAllItems() {
        List<FileInfo> list = fileAdapter.getList();
        selectedCount = 0;
        for (FileInfo fi : list) {
            fi.setSelect(allSelected);
            if(allSelected) selectedCount++;
        }
        fileAdapter.setList(list);
    }

    //提示视频下载
    private void showDownloadPrompt() {
        AlertDialog.Builder builder = CommonUtils.createAlertDialogBuilder(mContext);
        builder.setMessage(R.string.dialog_load_file)
                .setPositiveButton(R.string.video_play, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Uses the same network and mobile-data checks as the download menu, but
                        // always into the app cache; playAfterDownload stays true, so
                        // startDownload then closes this screen.
                        onlyAppCache = true;
                        if (!CommonUtils.isNetworkAvailable(mContext)) { //没有网络
                            CommonUtils.showNoNetworkDialog(mContext);
                        } else {
                            if (!CommonUtils.isWifiConnected(mContext) && !AppConfig.enabled) {
                                //没有开启上传流量
                                showNoWifiDialog();
                            } else { //WiFi或已开启流量
                                startDownload();
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Unmarks the item that was selected only so the download would include
                        // it, so later downloads, moves or deletes skip it.
                        selectedFile.setSelect(false);
                    }
                });
        builder.create().show();
    }

    private void showNoWifiDialog() {
        AlertDialog.Builder builder = CommonUtils.createAlertDialogBuilder(mContext);
        builder.setMessage(R.string.dialog_upload_no_wifi)
                .setPositiveButton(R.string.continue_upload, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Setting the static flag lets later downloads on mobile data skip this
                        // dialog for as long as the flag stays set.
                        AppConfig.enabled = true;
                        startDownload();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Only the play-after-download path marked selectedFile itself; a
                        // selection made from the download menu is kept.
                        if (playAfterDownload) {
                            selectedFile.setSelect(false);
                        }
                    }
                });
        builder.create().show();
    }

    /*
     * 开始下载
     */
    private void startDownload() {
        List<LoadInfoForDB> list = new ArrayList<>();
        List<FileInfo> files = fileAdapter.getList();
        for(FileInfo fi : files){
            if(fi.isSelect()){
                //检查该文件是否已在下载列表中
                LoadInfoForDB info = DataSupport.where("folderid = ? and fileid= ? and status <> ?",
                       "" + folderId, "" + fi.getFileID(), "6")
                        .findFirst(LoadInfoForDB.class);
                if(info == null){
                    //保存下载文件信息
                    LoadInfoForDB fd = new LoadInfoForDB();
                    fd.setOnlyAppCache(onlyAppCache);
                    fd.setFolderID(folderId);
                    fd.setFileID(fi.getFileID());
                    fd.setFileName(fi.getLocalName());
                    String localPath = fi.getSaveLocalName();
                    // An existing local file is used as the path; otherwise the server name
                    // without its size suffix is stored.
                    if (localPath != null && new File(localPath).exists()) {
                        fd.setFilePath(localPath); //本地路径
                    } else {
                        fd.setFilePath(CommonUtils.removeSizeSuffix(fi.getFileNameNew()));
                    }
                    fd.setLoadType(2);
                    // An item of type 1 gets picture type 2; every other item takes this screen's
                    // fileType.
                    if (fi.getType() == 1) {
                        fd.setPicType(2);
                    } else {
                        fd.setPicType(fileType);
                    }
                    fd.setStatus(1);
                    fd.setDurationStr(fi.getFileSec());
                    fd.setVideoPicPath(fi.getPicNew());
                    // The size is multiplied as a long; for example 350 becomes 358400.
                    fd.setSize(fi.getFileSize() * 1024L);
                    fd.setCreateTime(new Date().getTime());
                    list.add(fd);
                }
            }
        }
        // If every selected item was already queued nothing happens, and edit mode and the
        // selection stay as they are.
        if(list.size() > 0){
            DataSupport.saveAll(list);
            //启动下载服务
            Intent intent = new Intent(mContext, DownloadService.class);
            CommonUtils.startServiceCompat(mContext, intent);
            // Leaves edit mode through the cancel view, which also clears the selection.
            toolbar_tv_right.performClick();
            CommonUtils.showToastById(mContext, R.string.has_add_transmit);
            //发送本地广播
            Intent refreshIntent = new Intent("com.quaravik.camera .load");
            refreshIntent.putExtra("intent_broadcast", 0);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(refreshIntent);
            // After a play-after-download request, the main screen switches to the transfer tab
            // and this screen closes.
            if (playAfterDownload && MainTabActivity.getInstance() != null) {
                MainTabActivity.getInstance().selectTransmitTab();
                finish();
            }

        }
    }

    /*
     * 读取本地数据库信息
     */
    private void loadFilesFromDb() {
        // Rows for this folder with the highest file id first.
        fileList = DataSupport.order("fileid desc").where("folderid = ?",
                "" + folderId).find(FileInfo.class);
        fileAdapter.setList(fileList);
        // The edit controls appear only when there is something to select; which one shows depends
        // on edit mode.
        if (fileAdapter.getCount() > 0) {
            if (editMode) {
                toolbar_iv_right.setVisibility(View.GONE);
                toolbar_tv_right.setVisibility(View.VISIBLE);
            } else {
                toolbar_iv_right.setVisibility(View.VISIBLE);
                toolbar_tv_right.setVisibility(View.GONE);
            }
        } else {
            toolbar_iv_right.setVisibility(View.GONE);
            toolbar_tv_right.setVisibility(View.GONE);
        }
    }

    //服务器数据
    private void requestFileList() {
        // The token is built from the same timestamp sent in the request, so the two always go out
        // as a pair.
        final long time = new Date().getTime();
        Map<String, String> map = new HashMap<>();
        map.put("timestamp", ""+time);
        map.put("userid", mUserId);
        map.put("pagenum", "" + pageNum);
        map.put("ispage","1");
        map.put("folderid", "" + folderId);
        map.put("token",TokenUtil.makeToken(""+ time,mUserId));
        String action = "";
        // Videos and photos are listed by different server actions; every fileType other than 1
        // uses the photo list.
        if(fileType == 1){
            action = "DDAXMGetVideoList.ashx";
        }else {
            action = "DDAXMGetPicList.ashx";
        }
        HttpUtil.request(mContext,action, map, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    // The code stays -999 only when the reply is not valid JSON; a reply without a
                    // "code" key counts as 1, that is success.
                    int code = -999;
                    try {
                        JSONObject object = new JSONObject(response);
                        code = object.optInt("code", 1);
                        fileList = JSON.parseArray(object.optString("result"),FileInfo.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (code > 0) {
                        // Each server item is matched to its database row by folder and file id; a
                        // match gets the row id, any stored paths that still exist on disk, and an
                        // update, while a new file is saved with this folder id.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    for (FileInfo fi : fileList) {
                                        //为了防止数据库中文件信息未同步，此处需要重新获取一次文件路径
                                        FileInfo fileInfo = DataSupport.where("folderid = ? and fileid= ?",
                                                "" + folderId, "" + fi.getFileID()).findFirst(FileInfo.class);
                                        String fileNameNew = fi.getFileNameNew();
                                        fi.setSaveLocalName(CommonUtils.removeSizeSuffix(fileNameNew));
                                        if (fileInfo != null) {
                                            fi.setID(fileInfo.getID());
                                            if (fileInfo.getSaveLocalName() != null && new File(fileInfo.getSaveLocalName()).exists()) {
                                                fi.setSaveLocalName(fileInfo.getSaveLocalName());
                                            }
                                            if (fileInfo.getDownloadPath() != null && new File(fileInfo.getDownloadPath()).exists()) {
                                                fi.setDownloadPath(fileInfo.getDownloadPath());
                                            }
                                            fi.update(fileInfo.getID());
                                        } else {
                                            fi.setFolderID(folderId);
                                            fi.save();
                                        }
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                        //更新列表
                        if(pageNum == 0){
                            fileAdapter.setList(fileList);
                        }else {
                            fileAdapter.addList(fileList);
                        }
                        //检测是否全选
                        allSelected = selectedCount > 0 && selectedCount == fileAdapter.getCount();
                        updateSelectAllButton();
                        //显示编辑按钮
                        if (fileAdapter.getCount() > 0) {
                            if (editMode) {
                                toolbar_iv_right.setVisibility(View.GONE);
                                toolbar_tv_right.setVisibility(View.VISIBLE);
                            } else {
                                toolbar_iv_right.setVisibility(View.VISIBLE);
                                toolbar_tv_right.setVisibility(View.GONE);
                            }
                        } else {
                            toolbar_iv_right.setVisibility(View.GONE);
                            toolbar_tv_right.setVisibility(View.GONE);
                        }

                    } else { //假如服务器没有从本地加载
                        loadFilesFromDb();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    //删除
    private void deleteSelectedFiles(){
        // Callers must only call this with at least one id; with none, the substring end would be
        // -1 and throw.
        final long time = new Date().getTime();
        Map<String, String> map = new HashMap<>();
        StringBuffer sb = new StringBuffer();
        for(int i : selectedIds) {
            sb.append(i + ",");
        }
        // Drops the trailing comma, so ids 12 and 15 become "12,15".
        String ids = sb.substring(0, sb.length() - 1);

        map.put("timestamp", ""+time);
        map.put("userid", mUserId);
        map.put("type",""+fileType);
        map.put("folderid", "" + folderId);
        map.put("id",ids);
        map.put("token",TokenUtil.makeToken(""+ time,mUserId));
        String action = "XMDelFile.ashx";
        HttpUtil.request(mContext,action, map, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    int code = -999;
                    String des = "";
                    long availableSize = 0;
                    String token = null;
                    try {
                        JSONObject object = new JSONObject(response);
                        code = object.optInt("code", 1);
                        des = object.optString("des");
                        // If "result" is absent, optJSONObject returns null and this throws; the
                        // space then stays unread and the reply's code and text still count.
                        availableSize = object.optJSONObject("result").optLong("Available");
                        token = object.optJSONObject("result").optString("AvailableToken");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // On success the local rows go first, so the page-0 reload that follows no
                    // longer shows the deleted files from the database.
                    if (code > 0) {
                        //删除
                        for (int id : selectedIds){
                            DataSupport.deleteAll(FileInfo.class,"folderid = ? and fileid = ?","" + folderId,"" + id);
                        }
                        //重新刷新列表
                        allSelected = true;
                        selectAllButton.performClick();
                        pageNum = 0;
                        requestFileList();
                        //更新可用的空间
                        String afterToken = TokenUtil.makeToken(mUserId,""+ availableSize);
                        if(afterToken.equals(token)){
                            UserInfo userInfo = DataSupport.findFirst(UserInfo.class);
                            userInfo.setAvailable(availableSize);
                            userInfo.update(userInfo.getID());
                        }

                        // RESULT_OK lets the screen that opened this one know the folder contents
                        // changed.
                        setResult(Activity.RESULT_OK);
                    } else if (code == -999) { //网络问题
                        CommonUtils.showToastById(mContext, R.string.connct_error);
                    }
                    // The server's text is shown whenever it is present, after success and after
                    // failure alike.
                    if (!TextUtils.isEmpty(des)) {
                        CommonUtils.showToast(mContext, des);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    //移动
    private void moveSelectedFiles(final int targetFolderId){
        // Joins the ids the same way as deleteSelectedFiles and has the same need for at least one
        // id.
        final long time = new Date().getTime();
        Map<String, String> map = new HashMap<>();
        StringBuffer sb = new StringBuffer();
        for(int i : selectedIds) {
            sb.append(i + ",");
        }
        String ids = sb.substring(0, sb.length() - 1);

        map.put("timestamp", ""+time);
        map.put("userid", mUserId);
        map.put("type",""+fileType);
        map.put("idfrom", "" + folderId);
        map.put("idto", "" + targetFolderId);
        map.put("id",ids);
        map.put("token",TokenUtil.makeToken(""+ time,mUserId));
        String action = "XMMoveFile.ashx";
        HttpUtil.request(mContext,action, map, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    int code = -999;
                    String des = "";
                    try {
                        JSONObject object = new JSONObject(response);
                        code = object.optInt("code", 1);
                        des = object.optString("des");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (code > 0) {
                        //移动
                        for (int id : selectedIds){
                            // The update matches rows by file id alone and only sets the folder id
                            // to the target.
                            FileInfo fi = new FileInfo();
                            fi.setFolderID(targetFolderId);
                            fi.updateAll("fileid = ?","" + id);
                        }
                        //重新刷新列表
                        allSelected = true;
                        selectAllButton.performClick();
                        pageNum = 0;
                        requestFileList();
                        setResult(Activity.RESULT_OK);
                    } else if (code == -999) { //网络问题
                        CommonUtils.showToastById(mContext, R.string.connct_error);
                    }
                    if (!TextUtils.isEmpty(des)) {
                        CommonUtils.showToast(mContext, des);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
}
